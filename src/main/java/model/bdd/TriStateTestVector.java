package model.bdd;

import model.base.TriStateVector;
import model.base.Vector;

/**
 * Класс тестового вектора с поддержкой состояния
 * Кроме установки стандартных логических состояний, при помощи собственных функций,
 * позволяет считывать и добавлять тестам информацию о выходах индивидуального графа
 */
public class TriStateTestVector extends TriStateVector
{
  
   // конструкторы
   public TriStateTestVector()
   {   }
   
   public TriStateTestVector(int len)
   { super(len); }
   
   public TriStateTestVector(int len, byte b)
   { super(len, b); }
   
   public TriStateTestVector(String str)
   { super(str); }
   
   public TriStateTestVector(Vector v)
   { super(v); }
   
   // возвращает входной тестовый вектор из первых значимых элементов
   public TriStateVector getTriStateInputVector()
   {
      // находим номер первого не входного тестового вектора
      int i = 0;
      // The prefix rule is the same as TestVector.getInputVector, but it is checked with
      // TriStateVector.checkByte. Bytes are copied raw, and the result is empty if the first byte
      // is changed by the check.
      while((i < vector.length) && (super.checkByte(vector[i]) == vector[i]))
         i++;
      // формирование соответствующего подвектора
      TriStateVector result = new TriStateVector(i);
      for(int j=0; j<i; j++)
         result.set(j, vector[j]);
      return result;
   }
   
  

}
