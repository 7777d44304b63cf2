package model.bdd;

import model.base.ModelException;
import model.base.Vector;

/**
 * Класс логического симулятора графа
 * Расчёту не подлежат любые моменты на графе,
 * опрелялемые переменными, не относящимся к 
 * ортодоксальным.
 * 
 * Порядок работы симулятора следующий:
 * Сначала всем переменным разрешаются зависимости,
 * если это не было сделано, то при вызове расчётов
 * однократно это будет выполнено.
 * Затем моделирование выглядит следующим образом:
 * 1. Получение входного тестового вектора
 * 2. Моделирование графа
 * 3а. Получение результата
 * 3б. Получение следующего исходного вектора
 * 4. goto 2.
 */
public class Simulator 
{
   /**
    * The simulator works directly on this model and changes its variables' values.
    */
   protected
               BDDModel bdd; // модель графа

	// флаг разрешения зависимостей
   private boolean isDependenciesResolved = false;

   // конструкторы
   public
   Simulator()
   { this(new BDDModel()); }   
   /**
    * The model is shared, not copied.
    */
   public
   Simulator(BDDModel g)
   { bdd = g; }
   
   // простое моделирование
   public
   TestVector simulate(Vector vect)
   throws ModelException
   {
      // установка входного вектора
      setInputVector(vect);
      // запуск моделирования
      simulate();
      // возврат результата
      return getSimulationResult();
   }
   
   /**
    * Vectors are applied in array order to the same model; result[i] belongs to vect[i]. An
    * exception stops the whole batch.
    */
   public
   TestVector[] simulate(Vector[] vect)
   throws ModelException
   {
      TestVector result[] = new TestVector[vect.length];
      for(int i=0; i<vect.length; i++)
         result[i] = simulate(vect[i]);
      return result;
   }
   
   // разрешение зависимостей
   public
   void resolveDependencies()
   throws ModelException
   {
      // The flag is only set after resolution succeeds, so a failed attempt is retried on the next
      // simulate().
      bdd.resolveDependencies();
      isDependenciesResolved = true;
   }
   
   // получение размера вектора
   public
   int getInputVectorLength()
   { return bdd.statInps; }
   
   public
   int getTestVectorLength()
   { return bdd.statVars; }
   
   // получение результата моделирования
   public
   TestVector getSimulationResult()
   {
      // The result covers every statVars variable, and each element is coded as input, output or
      // ordinary by TestVector.set.
      TestVector result = new TestVector(bdd.statVars); // создание результирующего вектора
      for(int i=0; i < bdd.statVars; i++)
         result.set(i, bdd.vars[i]);
      return result;
   }
   
   public
   BDDModel getBDDModel()
   { return bdd; }
   
   // моделирование
   protected
   void simulate()
   throws ModelException
   {
      // ЕСЛИ зависимости не разрешены, ТО:
      if(!isDependenciesResolved)
         resolveDependencies(); // разрешаем их
      // в порядке убывания происходит опрос переменных
      // с целью чтения 
      /*
         На примере К-триггера
         1. V1 = T
         2. V3 = V1 + V4 = T
         3. V4 = (!V1 + V2)*V3 = S
         С увеличением индекса увеличивается вложенность переменных
         В случае запроса переменной опрос происходит от меньшего
         к большему, так как большее не мождет реализовать меньшее
         мы получаем актуальный результат
      */
      for(int i=bdd.statVars-1; i >= 0; i--)
         bdd.vars[i].cycle();
      // переход по логическим элементам
      for(int i=0; i<bdd.statVars; i++)
         bdd.vars[i].compute();
   }
   
   // установка значений входов
   protected
   void setInputVector(Vector vect)
   throws ModelException
   {
      // проверка размеров векторов
      if(vect.length() != bdd.statInps)
         throw new ModelException("number of elements in test vector and number of inputs are not equal");
      
      // The length check above guarantees exactly statInps values are assigned.
      for(int i=0; i<bdd.statInps; i++)
         bdd.inps[i].setValue(vect.getBoolean(i));
   }
}
