/*
 * Holds a shift register's starting fill, its current state and its feedback configuration as
 * three bit arrays of one length, fixed at construction. init() copies a fill and a configuration
 * in, then calls reset(), which copies the fill into the state. Whole-array getters hand out
 * copies, while the index setters write in place. No stepping method is declared here.
 */
package model.bdd;

/**
 * Абстрактная модель линейного регистра 
 * обратной связи
 */
public abstract class LFSR
{
   protected
               boolean init[]; // начальная инициализация
   protected boolean state[]; // текущее состояние LFSR
   protected boolean[] polynomial; // конфигурация линейного регистра
   
   public LFSR(int length)
   {
      init = new boolean[length];
      state = new boolean[length];
      polynomial = new boolean[length];
   }
   
   public LFSR(boolean init[], boolean p[])
   {
      // The length comes from init, so p must have at least init.length entries or arraycopy
      // throws.
      this(init.length);
      init(init, p);
   }
   
   public LFSR(LFSR lfsr)
   { this(lfsr.init, lfsr.polynomial); }
   
   // инициализация
   public void init(boolean[] init, boolean[] polynomial)
   {
      // Copies exactly this register's length: a longer source is truncated, and a shorter one
      // makes arraycopy throw IndexOutOfBoundsException.
      System.arraycopy(init, 0, this.init, 0, this.init.length);
      System.arraycopy(polynomial, 0, this.polynomial, 0, this.polynomial.length);
      // Without this the state would keep the previous fill rather than the new one.
      reset();
   }
   
   // получение размера LFSR
   public int length()
   { return this.state.length; }
   
   // сброс LFSR к начальной инициализации
   public void reset()
   { System.arraycopy(this.init, 0, this.state, 0, this.init.length); }
   
   // работа с начальной инициализацией
   public boolean[] getInit()
   {
      boolean[] init = new boolean[this.init.length];
      System.arraycopy(this.init, 0, init, 0, this.init.length);
      return init;
   }
   
   public boolean getInit(int index)
   { return init[index]; }
      
   /**
    * Changing the fill does not touch the current state until reset() is called.
    */
   public void setInit(int index, boolean value)
   { init[index] = value; }
   
   public void setInit(boolean[] value)
   { System.arraycopy(value, 0, this.init, 0, this.init.length); }
   
   // работа с состоянием   
   public boolean[] getState()
   {
      boolean state[] = new boolean[this.state.length];
      System.arraycopy(this.state, 0, state, 0, this.state.length);
      return state;
   }
   
   public int getStateValue()
   { return computeValue(this.state); }
   
   public boolean getState(int index)
   { return this.state[index]; }
   
   public void setState(int index, boolean value)
   { this.state[index] = value; }
   
   // работа с полиномом
   public boolean[] getPolynomial()
   {
      boolean[] polynomial = new boolean[this.polynomial.length];
      System.arraycopy(this.polynomial, 0, polynomial, 0, this.polynomial.length);
      return polynomial;
   }
   
   public int getPolynomialValue()
   { return computeValue(this.polynomial); }
      
   public boolean getPolynomial(int index)
   { return polynomial[index]; }
   
   public void setPolynomial(int index, boolean value)
   { polynomial[index] = value; }
   
   public void setPolynomial(boolean[] value)
   { System.arraycopy(value, 0, polynomial, 0, polynomial.length); }
   
   /**
    * Вычисление значения
    */
   protected int computeValue(boolean[] input)
   {
      // Element 0 is the least significant bit, so {true,false,true} gives 1 + 4 = 5.
      int result = 0;
      for(int i = 0, power = 1; 
          i < input.length; 
          i++, power <<= 1)
      {
         if(input[i] == true)
            result += power;
      }
      
      return result;
   }
}
