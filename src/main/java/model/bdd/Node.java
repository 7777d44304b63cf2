package model.bdd;

import model.base.ModelException;
import model.base.ModelFormatException;
import model.base.ModelReader;

/**
 * Класс ребра
 */
public class Node
{
   
   protected  
               int absIndex; // абсолютный индекс ребра
   protected int relIndex; // индекс ребра внутри графа
   protected boolean isInverted = false; // признак инверсии пеменной, вычисляемой узлом
   protected  String name; // имя, как оно пришло из потока
   protected int varIndex; // индекс вычисляемой переменной
   protected Variable dependentVariable = null; // ссылка на вычисляемую переменную
   protected int successor1; // 0-й потомок
   protected int successor2; // 1-й потомок
   protected boolean isPassed = false;
   
   /**
    * Out-of-range arguments are clamped to 0 rather than rejected: a negative abs, a rel that is
    * negative or larger than abs, and negative successors.
    */
   public
   Node(int abs, int rel, String name, String flags, int var, int node0, int node1)
   {
      // проверка границ и их установка
      if(abs < 0) absIndex = 0; // неизвестное ребро является сиротой
      else        absIndex = abs;
      // проверка границ и их установка
      if((rel < 0) || (abs < rel)) relIndex = 0;
      else                         relIndex = rel;
      this.name = name;
      setFlags(flags);
      varIndex = var;
      // проверка границ и их установка
      if(node0 < 0) successor1 = 0;
      else          successor1 = node0;
      // проверка границ и их установка
      if(node1 < 0) successor2 = 0;
      else          successor2 = node1;
   }
   
   /**
    * Expected line form: abs rel: (flags) (succ0 succ1) expression "name". Each delimiter is
    * searched from the previous one, so the parts must appear in this order.
    */
   public
   Node(String line)
   throws ModelFormatException
   {
      line = line.trim();
      // abs and rel are split at the first space, or at the first tab if the line has no space.
      int abs_end = line.indexOf(' '); // граница между абсолютным индексом и относительным индексом
      if(abs_end < 0)
         abs_end = line.indexOf('\t');
      int rel_end = line.indexOf(':', abs_end); // граница между относительным индексом и значением ребра
      int flag_start = line.indexOf('(', rel_end); // признаки ребра
      int flag_end = line.indexOf(')', flag_start);
      int expr_start = line.indexOf('(', flag_end); // потомки ребра
      int expr_end = line.indexOf(')', expr_start);
      // The name is the last pair of quotes on the line, so the expression must not end with a
      // quote.
      int name_end = line.lastIndexOf('"');
      int name_start = line.lastIndexOf('"', name_end-1);
      
      if((abs_end < 0) || (rel_end < 0) || // проверка на корректность
         (flag_start < 0) || (flag_end < 0) ||
         (expr_start < 0) || (expr_end < 0) ||
         (name_start < 0) || (name_end < 0))
      {
         throw new ModelFormatException("node format is invalid"); // в случае некорректности сообщаем об ошибке
      }
      
      try
      {
         absIndex = Integer.parseInt(line.substring(0, abs_end).trim());
         relIndex = Integer.parseInt(line.substring(abs_end, rel_end).trim());
         // Both indexes must be non-negative, and abs must not be smaller than rel.
         if( (absIndex < 0) || 
             (relIndex < 0) || 
             (absIndex < relIndex) )
            throw new NumberFormatException();
      }
      catch(NumberFormatException e)
      { throw new ModelFormatException("node indexes are invalid"); }
      
      setFlags(line.substring(flag_start+1, flag_end)); // узнаём, есть ли маска инверсии
      
      // разбираем дочерние ребра
      String successors = line.substring(expr_start+1, expr_end).trim();
      // разделение соответствующих выражений
      try
      {
         // The successors are split at the first space, or tab; pos < 1 means there is no
         // separator or the first field is empty.
         int pos = successors.indexOf(' '); // граница между потомками ребра
         if(pos < 0)
            pos = successors.indexOf('\t');
         if(pos < 1) throw new NumberFormatException(); // ничего нет, по крайней мере, одного выражения
         successor1 = Integer.parseInt(successors.substring(0, pos).trim());
         successor2 = Integer.parseInt(successors.substring(pos).trim());
         if( (successor1 < 0) || 
             (successor2 < 0) )
            throw new NumberFormatException();
      }
      catch(NumberFormatException e)
      { throw new ModelFormatException("node successors are invalid"); }
      
      name = line.substring(name_start+1, name_end);
      // разбираем выражение для ребра
      line = line.substring(expr_end+1, name_start);
      // The expression is the text between the successors' closing parenthesis and the name's
      // opening quote.
      varIndex = ModelReader.parseEquString("V", line, false);
   }
   
   /**
    * Копизаторский конструктор
    */
   public Node(int startIndex, int relIndex, Node n)
   {
      // Renumbers the copied node into a new graph: startIndex 10 and relIndex 3 give absIndex 13.
      // Negative arguments count as 0.
      this(n);
      
      if(startIndex < 0)  startIndex = 0;
      if(relIndex < 0) relIndex = 0;
      
      absIndex = startIndex + relIndex; // смена индекса необходима потому, что вершины создаются для нового графа
      this.relIndex = relIndex;
   }
   
   public Node(Node n)
   {
      absIndex = n.absIndex; 
      relIndex = n.relIndex; 
      name = n.name;
      isInverted = n.isInverted;
      varIndex = n.varIndex;
      // A copied node must be resolved again before computeValue() is called.
      dependentVariable = null; // зависимость сбрасывается, считаем, что граф перемоделируется впоследствии
      successor1 = n.successor1;
      successor2 = n.successor2;
   }
   
   public
   boolean isInverted()
   { return isInverted; }
   
   public
   int getAbsIndex()
   { return absIndex; }
   
   public
   String getName()
   { return name; }
   
   public
   int getRelIndex()
   { return relIndex; }
   
   public
   int getVarIndex()
   { return varIndex; }
   
   public
   int getSuccessor1()
   { return successor1; }
   
   public
   int getSuccessor2()
   { return successor2; }
   
   // вычисление значения вершины
   
   public
   boolean computeValue()
   throws ModelException
   {
      // An unresolved node has a null dependentVariable; the resulting NullPointerException is
      // reported as a ModelException.
      try
      { if(!dependentVariable.isReady) dependentVariable.compute(); }
      catch(NullPointerException e)
      { throw new ModelException("dependencies are not resolved"); }
      
      // XOR with isInverted flips the variable's value for an inverted node.
      return dependentVariable.getValue() ^ isInverted;
   }
   
   // получение индекса следующей вершины
   public
   int computeNextNode()
   throws ModelException
   {
      // A false value follows successor1 and a true value follows successor2.
      return computeValue() ? successor2 : successor1;
   }
   
   public String toString()
   {
      String string = "   "+ absIndex +"   "+ relIndex;
      string += ":  ("+ getFlags() + ")\t"; // признаки ребра
      string += "(\t"+ successor1 +'\t'+ successor2 +")";
      string += "  V = "+ varIndex +"\t\""+ name +"\"";
      return string;
   }
   
   public 
   String getFlags()
   {
      // сформировать строку для записи
      char[] flags = { '_', '_', '_', '_', };
      // Four flag characters are written, and only the first is used: an inverted node prints
      // "I___".
      if(isInverted) flags[0] = 'I';
      
      return new String(flags);
   }
   
   protected void resolveDependence(Variable v)
   throws ModelException
   {
      // Matching is by the variable's own index, not by its position in any array.
      if(varIndex == v.index)
      {
         dependentVariable =v;
         return;
      }
      
      throw new ModelException("can't resolve dependencies in node "+ absIndex);
   }
   
   // разрешение зависимостей
   protected void resolveDependence(Variable[] vars)
   throws ModelException
   {
      // подходит ли в качестве вычисляемого значение вершины массив
      if(varIndex < vars.length)
      {
         // обращение по значению-индексу увенчалось успехом?
         try
         {
            // Fast path: the variable at position varIndex is tried first, and if its index
            // differs, the linear search below runs.
            resolveDependence(vars[varIndex]);
            return;
         }
         // нет, надо пробежаться по всем значениям в поисках соответствующей вершине
         catch(ModelException e)
         {   }
      }
      
      // If no variable matches, this returns without error and the node stays unresolved. If
      // several match, the last one wins.
      for(int i=0; i<vars.length; i++)
      {
         if(vars[i].index == varIndex)
            resolveDependence(vars[i]);
      }
   }
   
   private void setFlags(String flags)
   {
      // Only 'I' is recognised and other characters are ignored; the flag is only ever set here,
      // never cleared.
      for(int i = 0; i < flags.length(); i++)
         switch(flags.charAt(i))
         {
            case 'I':
               isInverted = true;
               break;
         }
   }
}
