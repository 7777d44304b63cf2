/*
 * Measures which single stuck-at node faults a test vector detects. The fault-free run sets the
 * reference outputs and the passed nodes, then each passed node is forced to the opposite of its
 * value and re-simulated. Detected faults for each vector are returned and also ORed into the
 * coverage vector faults until resetFaultVector.
 */
package model.bdd;

import model.base.ModelException;
import model.base.Vector;

// WARNING: FaultSimulator class uses method 
// bdd.getNodsInvertedState, which uses absolute
// indexes of nodes
public class FaultSimulator extends Simulator
{
	/**
	 * Field initializers run after the super constructor, so super.bdd already holds the FaultBDD
	 * passed to it and this cast succeeds.
	 */
	protected FaultBDD bdd=(FaultBDD)super.bdd;
	protected FaultVector faults;

	public FaultSimulator()
	{
	 	this(new FaultBDD());
	}
	
	public FaultSimulator(BDDModel bdd)
	{
		super(new FaultBDD(bdd));
		resetFaultVector();
	}

	// Resets coverage information
	public void resetFaultVector()
	{
	 	faults=new FaultVector(bdd.statNods);
	}
	
        public FaultVector simulateFaults(Vector testVector) throws ModelException
	{
		setInputVector(testVector);
		bdd.removeAllFaults();
		simulate();
		boolean[] criticalPath=new boolean[bdd.statNods];
		bdd.saveCriticalPath(criticalPath);
		boolean[] outputs=new boolean[bdd.statOuts];
		for (int i=0; i<bdd.statOuts; i++)
			outputs[i]=bdd.outs[i].getValue();
		// saving the inverted state for every node
	 	boolean[] nods=bdd.getNodsInvertedState();
	 	FaultVector faults=new FaultVector(bdd.statNods);
	 	for (int i=0; i<bdd.statNods; i++)
		{
		 	// Only passed nodes are tried; the others stay undetected for this vector.
		 	if (criticalPath[i])
			{
			 	bdd.setFault(i, nods[i]);
				simulate();
				if (faultDetected(outputs))
					faults.addFault(i, nods[i]);
			}
		}
		this.faults.or(faults);
		return faults;
	}
	
	public FaultVector[] simulateFaults(Vector[] vectors) throws ModelException
	{
	 	FaultVector[] faults=new FaultVector[vectors.length];
		for (int i=0; i<vectors.length; i++)
		 	faults[i]=simulateFaults(vectors[i]);
		return faults;
	}
	
	public FaultVector getFaultVector()
	{
	 	return new FaultVector(faults);
	}
	
	public int getCoverage()
	{
	 	return faults.getCoverage();	
	}
	
	public int getFaultVectorLength()
	{
	 	return bdd.statNods;
	}
	
	// compares outputs with current values of the model outputs
	protected boolean faultDetected(boolean[] outputs)
	{
		// Compares every output in order and stops at the first one that differs from the
		// reference.
		for (int i=0; i<outputs.length; i++)
		 	if (bdd.outs[i].getValue()!=outputs[i])
				return true;
		return false;
	}
	
	protected void includeDetectedFaults(FaultVector faults)
	{
		this.faults.or(faults);
	}
}
