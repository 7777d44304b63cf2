package model.bdd;

import model.base.ModelException;

/**
 * Класс переменной графа
 */
public class GraphVariable extends Variable
{
   protected
                Graph graph; // моделируемый граф
   /**
    * Set while this variable's graph is being evaluated; if compute() is entered again before it
    * is cleared, the graph depends on this variable's own value.
    */
   protected boolean isComputing = false; // признак запущенного процесса вычисления ребра (для поиска бесконечных циклов)
   
   
   public GraphVariable(Variable v, Graph g)
   {
      super(v);
      // Each variable keeps its own copy of the graph, so later changes to g do not reach it.
      graph = new Graph(g);
   }
   
   public GraphVariable(GraphVariable v)
   {
      this(v, v.graph);
   }
   
   public Graph getGraph()
   { return new Graph(graph); }
   
   public int getNodeCount()
   { return graph.nods.length; }
   
   public int getGraphIndex()
   { return graph.index; }
   
   public int getGraphStartIndex()
   { return graph.startIndex; }
   
   // вычисление переменной
   public void compute()
   throws ModelException
   {
      // A delay variable is recomputed on every call even when ready.
      if(isReady && !isDelay) // если переменная уже вычислена...
         return; // вычислять её значение не имеет смысла
      
      // вычисление попало в бесконечный цикл
      boolean result;
      try
      {
         if(isComputing)
            throw new ModelException("endless loop");
         isComputing = true;
         // получение результата на выходе графа
         result = graph.computeValue();
      }
      catch(ModelException e)
      {
         isComputing = false;
         throw new ModelException(index, "can't compute variable value: "+ e.getMessage());
      }
      
      // For a delay variable, value keeps the old result for the current cycle and the new one is
      // only held in newValue.
      if(isDelay) // если переменная - защёлка...
         newValue = result; // то на текущем цикле моделирования изменению она ещё не подлежит
      else
         value = result; // в противном случае изменения мгновенно вступают в силу

      isReady = true;
      isComputing = false;
   }
   
   public String toString()
   {   
      String string = super.toString() +"\n";
      string += graph;
      return string;
   }
   
   // разрешение зависимостей
   protected void resolveDependencies(Variable[] vars)
   throws ModelException
   {
      try
      { graph.resolveDependencies(vars); }
      catch(ModelException e)
      { throw new ModelException("Can't resolve dependencies in VAR# "+ index); }
   }
}
