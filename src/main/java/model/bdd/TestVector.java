package model.bdd;

import model.base.Vector;

/**
 * Класс тестового вектора
 * Кроме установки стандартных логических состояний, при помощи собственных функций,
 * позволяет считывать и добавлять тестам информацию о выходах индивидуального графа
 */
public class TestVector extends Vector
{
   // дополнительные маски
   static public final byte vHI = 104;
   /**
    * These are extra element codes besides '0' and '1': v* marks ordinary variables, o* marks
    * outputs. toVector maps vHI and oHI to '1', and vLO and oLO to '0'.
    */
   static public final byte vLO = 108;
   static public final byte oHI = 72;
   static public final byte oLO = 76;
   
   // конструкторы
   public TestVector()
   {   }
   
   public TestVector(int len)
   { super(len); }
   
   public TestVector(int len, byte b)
   { super(len, b); }
   
   public TestVector(String str)
   { super(str); }
   
   public TestVector(Vector v)
   { super(v); }
   
   // преобразование в вектор
   public Vector toVector()
   {
      // Every element is reduced to a plain '1' or '0', which drops the variable-kind markers.
      Vector v = new Vector(vector.length); // инициализация и преобразование к виду входного вектора
      for(int i=0; i<vector.length; i++)
         v.set(i, toVector(vector[i]));
      return v;
   }
   
   // возвращает входной тестовый вектор из первых значимых элементов
   public Vector getInputVector()
   {
      // находим номер первого не входного тестового вектора
      int i = 0;
      // The input prefix ends at the first byte that Vector.checkByte does not return unchanged.
      // Prefix bytes are copied as they are.
      while((i < vector.length) && (super.checkByte(vector[i]) == vector[i]))
         i++;
      // формирование соответствующего подвектора
      Vector result = new Vector(i);
      for(int j=0; j<i; j++)
         result.set(j, vector[j]);
      return result;
   }
   
   // возвращает выходной тестовый вектор из хвостовых значимых элементов
   public Vector getOutputVector()
   {
      // находим номер последнего не выходного элемента
      int i = vector.length-1;
      // Walks back over the trailing run of output codes: for [1, 0, vHI, oHI, oLO] it stops at 2,
      // so the result has 5 - 2 - 1 = 2 elements.
      while(i >= 0)
         if((vector[i] == oHI) || (vector[i] == oLO))
            i--;
         else
            break;
      // формирование соответствующего подвектора
      Vector result = new Vector(vector.length -i -1);
      // Output codes become '1'/'0'. If every element is an output, i ends at -1 and the whole
      // vector is copied.
      for(int j=0; j < result.length(); j++)
         result.set(j, toVector(vector[i+j+1]));
      return result;
   }
   
   // установка значений входным и выходным вершиным
   public void setInputValue(int index, boolean value)
   {
      // Inputs are stored as plain '1'/'0', which keeps them in the prefix found by
      // getInputVector.
      vector[index] = value ? (byte)'1' : (byte)'0';
   }
   public void setOrdinaryValue(int index, boolean value)
   {
      vector[index] = value ? vHI : vLO;
   }
   public void setOutputValue(int index, boolean value)
   {
      vector[index] = value ? oHI : oLO;
   }
   
   // установка значения в вектор согласно переменной
   protected void set(int index, Variable var)
   {
      // If a variable is flagged as both input and output, the input coding wins.
      if(var.isInput)
         setInputValue(index, var.getValue());
      else
         if(var.isOutput)
            setOutputValue(index, var.getValue());
         else
            setOrdinaryValue(index, var.getValue());
   }
   
   /*************************************************************************/
   
   // проверка для специальных значений
   protected byte checkByte(byte b)
   {
      // The four extra codes are valid as they are; everything else is left to the base check.
      switch(b)
      {
         case vHI:
         case vLO:
         case oHI:
         case oLO: return b;
         default:  return super.checkByte(b);
      }
   }
   
   // байтовое-логическое преобразование
   protected boolean toBoolean(byte b)
   { return super.toBoolean(toVector(b)); }
   
   // байтовое-векторное преобразование
   protected byte toVector(byte b)
   {
      // Any byte other than the two high codes and '1' maps to '0'.
      switch(b)
      {
         case vHI:
         case oHI:
         case '1': return '1';
         default:  return '0';
      }
   }
   
   /*************************************************************************/
   
   // не
   protected byte not(byte b)
   {
      // Negation keeps the element's kind: an ordinary value stays ordinary, and an output stays
      // an output.
      if(b == vHI) return vLO;
      if(b == vLO) return vHI;
      if(b == oHI) return oLO;
      if(b == oLO) return oHI;
      return super.not(b);
   }
   
   // и
   protected byte and(byte b1, byte b2)
   {
      // Operand bytes are returned unchanged, so the result keeps an operand's kind code. If the
      // values differ, the result is b2 when getBoolean(b1) is true, otherwise b1.
      if(toVector(b1) == toVector(b2)) // теже векторные значения
         return b1;
      // разные
      return getBoolean(b1) ? b2 : b1;
   }
   
   // или
   protected byte or(byte b1, byte b2)
   {
      // If the values differ, the result is b1 when getBoolean(b1) is true, otherwise b2.
      if(toVector(b1) == toVector(b2)) // теже векторные значения
         return b1;
      // разные
      return getBoolean(b1) ? b1 : b2;
   }
}
