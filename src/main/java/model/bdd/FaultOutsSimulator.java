/*
 * Extends single-fault simulation to report, per test vector, which node faults change each
 * individual output, and can also keep parity signatures for each node and output. Each run first
 * simulates the fault-free model to get the reference outputs and the passed nodes. Then it forces
 * each passed node to the constant opposite to its current value, re-simulates and compares the
 * outputs. The parity arrays are XOR accumulators over all vectors simulated since construction,
 * stored with output order reversed.
 */
package model.bdd;

import model.base.ModelException;
import model.base.Vector;

public class FaultOutsSimulator extends FaultSimulator
{
  private boolean[] corrSign;
  private boolean[][] realSign0, realSign1, realResp0, realResp1;
  private int outCount, nodCount;
  public FaultOutsSimulator()
  {
  }

  public FaultOutsSimulator(BDDModel bdd, boolean isDialityEnabled)
  {
    super(bdd);
    outCount=bdd.getOutputCount();
    nodCount=bdd.getNodeCount();
    // The arrays exist only when this flag is true, so the simulation methods must be called with
    // the same flag; with false they stay null.
    if (isDialityEnabled)
    {
      corrSign=new boolean[outCount];
      for (int j=0; j<outCount; j++)
      {
        corrSign[j]=false;
      }
      // Rows are node indexes and columns are reversed output indexes; the Sign arrays XOR outputs
      // together, and the Resp arrays record whether any vector's fault flipped that output.
      realSign0=new boolean [nodCount][outCount];
      realSign1=new boolean [nodCount][outCount];
      realResp0=new boolean [nodCount][outCount];
      realResp1=new boolean [nodCount][outCount];
      for (int i=0; i<nodCount; i++)
      {
        for (int j=0; j<outCount; j++)
        {
          realSign0[i][j]=false;
          realSign1[i][j]=false;
          realResp0[i][j]=false;
          realResp1[i][j]=false;
        }
      }

    }
  }

  /**
   * Simulates each vector with all faults removed and records every node's value XOR its inversion
   * flag, one Vector per test vector.
   */
  public Vector[] getNodeValueTable(Vector[] testvectors) throws ModelException
{
   Vector[] nodValues=new Vector[testvectors.length];
    for (int i=0; i<testvectors.length; i++)
     {
       setInputVector(testvectors[i]);
       bdd.removeAllFaults();
       simulate();
       nodValues[i]=new Vector(nodCount);
       for (int j=0; j<nodCount; j++)
       {
         if (bdd.nods[j].isInverted)
         {nodValues[i].set(j,!bdd.nods[j].computeValue());}
         else {nodValues[i].set(j,bdd.nods[j].computeValue());}
       }
     }
   return nodValues;
}

 public FaultVector[][] simulFaultsGetOuts(Vector[] vectors, boolean isDialityEnabled) throws ModelException
 {
   FaultVector[][] outputs=new FaultVector[vectors.length][bdd.getOutputCount()+1];

   for (int i=0; i<vectors.length; i++)
   {
    outputs[i]=simulFaultsGetOuts(vectors[i], isDialityEnabled);
   }
   return outputs;
 }

 /**
  * Exclusive OR: accumulating true, false, true from false gives true, true, false.
  */
 private boolean mod2 (boolean add1, boolean add2)
 {
   return add1==add2?false:true;
 }

 public FaultVector[] simulFaultsGetOuts(Vector testVector, boolean isDialityEnabled) throws ModelException
  {
        // The fault-free run comes first: saveCriticalPath marks the passed nodes, and outputs
        // keeps the reference values that every faulted run is compared against.
        setInputVector(testVector);
        bdd.removeAllFaults();
        simulate();
        boolean[] criticalPath=new boolean[bdd.statNods];
        bdd.saveCriticalPath(criticalPath);
        boolean[] outputs=new boolean[bdd.statOuts];
        for (int i=0; i<bdd.statOuts; i++)
         {
          outputs[i]=bdd.outs[i].getValue();
          // stored from last to first output
          if (isDialityEnabled) corrSign[bdd.statOuts-i-1]=mod2(corrSign[bdd.statOuts-i-1],outputs[i]);
         }
        boolean[] nods=bdd.getNodsInvertedState();

    // Fault Table for every output, the last entry holds the total
     FaultVector[] outsFaultTable = new FaultVector[bdd.getOutputCount()+1];
        for (int i=0; i<bdd.getOutputCount()+1; i++)
        {
            // Each table starts with every node undetected; a fault seen at several outputs
            // appears in each of those tables.
            outsFaultTable[i]=new FaultVector(bdd.statNods);
        }

   for (int i=0; i<bdd.statNods; i++)
   {
    if (criticalPath[i])
     {
         // setFault restores the previous node before forcing this one, so one fault is active per
         // simulate call; the last one stays set until the next removeAllFaults.
         bdd.setFault(i, nods[i]);
         simulate();
      for (int j=0; j<outputs.length; j++)
        {
            if (isDialityEnabled)
            {
              // For a stuck-at-1 fault realSign1 takes the faulty output and realSign0 the
              // fault-free one; the else branch mirrors this for stuck-at-0.
              if (nods[i])
          {
            realSign1[i][outputs.length-j-1]=mod2(realSign1[i][outputs.length-j-1], bdd.outs[j].getValue());
            realSign0[i][outputs.length-j-1]=mod2(realSign0[i][outputs.length-j-1], outputs[j]);
            realResp1[i][outputs.length-j-1]=realResp1[i][outputs.length-j-1] || mod2(outputs[j], bdd.outs[j].getValue());
          }
          else
            {
              realSign0[i][outputs.length-j-1]=mod2(realSign0[i][outputs.length-j-1],bdd.outs[j].getValue());
          realSign1[i][outputs.length-j-1]=mod2(realSign1[i][outputs.length-j-1], outputs[j]);
          realResp0[i][outputs.length-j-1]=realResp0[i][outputs.length-j-1] || mod2(outputs[j], bdd.outs[j].getValue());

            }
            }                                                                       // i - index of node, j - index of output, outs[j] - real sign
             // update the fault table of the affected output
      if ( bdd.outs[j].getValue()!=outputs[j])
            {
        // Output j goes to table outputs.length-j-1, so with 3 outputs, output 0 is recorded in
        // table 2.
        outsFaultTable[outputs.length-j-1].addFault(i, nods[i]);
        outsFaultTable[bdd.getOutputCount()].addFault(i, nods[i]);
            }
        }
     }

    // these nodes are not in critical path
    else
              if (isDialityEnabled)
        {
        // Nodes off the passed path are not simulated; both signatures take the fault-free output
        // as if the fault had no effect.
        for (int j=0; j<outputs.length; j++)
        {                   // for i - index of node, j - index of output, outs[j] - real sign
          realSign0[i][j]=mod2(realSign0[i][j], outputs[outputs.length-j-1]);
          realSign1[i][j]=mod2(realSign1[i][j], outputs[outputs.length-j-1]);
        }
        }
   }

  // WE COLLECT RESULTS
  faults.or(outsFaultTable[bdd.getOutputCount()]);                                // total faults for a test vector.
                                                               // faults is a class field in FaultSimulator
  return outsFaultTable;
  }

  // Methods for Pass/Fail mode - does not give FaultVersionTable
  // However, both diality and coverage capabilities are the same
  public FaultVector simulateFaults(Vector testVector, boolean isDialityEnabled) throws ModelException
  {
    // Same per-node loop as above, but it keeps only the union of detected faults and adds it to
    // the coverage field.
    setInputVector(testVector);
    bdd.removeAllFaults();
    simulate();
    boolean[] criticalPath=new boolean[bdd.statNods];
    bdd.saveCriticalPath(criticalPath);
    boolean[] outputs=new boolean[bdd.statOuts];
    for (int i=0; i<bdd.statOuts; i++)
     {
   outputs[i]=bdd.outs[i].getValue();
      // stored from last to first output
          if (isDialityEnabled) corrSign[bdd.statOuts-i-1]=mod2(corrSign[bdd.statOuts-i-1],outputs[i]);
     }
          boolean[] nods=bdd.getNodsInvertedState();
    FaultVector faults=new FaultVector(bdd.statNods);
          for (int i=0; i<bdd.statNods; i++)
    {
     if (criticalPath[i])
      {
     bdd.setFault(i, nods[i]);
           simulate();
           for (int j=0; j<outputs.length; j++)
      {
             if (isDialityEnabled)
             {
  if (nods[i])
      {
     realSign1[i][outputs.length-j-1]=mod2(realSign1[i][outputs.length-j-1], bdd.outs[j].getValue());
     realSign0[i][outputs.length-j-1]=mod2(realSign0[i][outputs.length-j-1], outputs[j]);
     realResp1[i][outputs.length-j-1]=realResp1[i][outputs.length-j-1] || mod2(outputs[j], bdd.outs[j].getValue());
        }
  else
      {
        realSign0[i][outputs.length-j-1]=mod2(realSign0[i][outputs.length-j-1],bdd.outs[j].getValue());
  realSign1[i][outputs.length-j-1]=mod2(realSign1[i][outputs.length-j-1], outputs[j]);
  realResp0[i][outputs.length-j-1]=realResp0[i][outputs.length-j-1] || mod2(outputs[j], bdd.outs[j].getValue());
        }
             }                                                                       // i - index of node, j - index of output, outs[j] - real sign

      }

      // faultDetected compares every output against the fault-free values, so one differing output
      // is enough.
      if (faultDetected(outputs))
              faults.addFault(i, nods[i]);
      }
          // these nodes are not in critical path
          else
          if (isDialityEnabled)
     for (int j=0; j<outputs.length; j++)
           {                   // for i - index of node, j - index of output, outs[j] - real sign
        realSign0[i][j]=mod2(realSign0[i][j],outputs[outputs.length-j-1]);
        realSign1[i][j]=mod2(realSign1[i][j], outputs[outputs.length-j-1]);
          }
    }
    this.faults.or(faults);
    return faults;
  }

  protected void detectOutsEffectedByFault(boolean[] outputs)
  {
   }

   /**
    * Returns the live array, so later simulations keep updating what the caller holds.
    */
   public boolean[] getCorrectSign()
   {
    return corrSign;
   }

  public boolean[][]  getRealSign0()
  {
    return realSign0;
   }

  public boolean[][] getRealSign1()
  {
    return realSign1;
  }

  public boolean[][]  getRealResp0()
  {
    return realResp0;
   }

  public boolean[][]  getRealResp1()
  {
    return realResp1;
  }
}
