package model.bdd;

import model.base.ModelException;

public class FaultBDD extends BDDModel
{
	/**
	 * The two constants take indexes statVars and statVars+1, after the model's own variables; a
	 * faulted node is bound to one of them.
	 */
	protected Variable const0=new Variable(statVars, "FaultBDD_Const0", false);
	protected Variable const1=new Variable(statVars+1, "FaultBDD_Const1", true);
	/**
	 * Only nodes of GraphVariable graphs are stored; any other absolute index stays null.
	 */
	protected Node[] nods=new Node[statNods];//Indexed by absolute index
	private Variable[] nodGraphVars=new Variable[statNods];
	protected Fault fault;
	protected Fault[] faults;

	public FaultBDD()
	{
	 	this(new BDDModel());
	}
	
	public FaultBDD(BDDModel bdd)
	{
		super(bdd);
		// Create the arrays of nodes and of their graph variables
		for (int i=0; i<statVars; i++)
		{
			if (vars[i] instanceof GraphVariable)
			{
			 	Graph graph=((GraphVariable)vars[i]).graph;
				for (int j=0; j<graph.nods.length; j++)
				{
				 	Node node=graph.nods[j];
					nods[node.absIndex]=node;
					nodGraphVars[node.absIndex]=vars[i];
				}
			}
		}
		faults=new Fault[0];
		fault=new Fault(const0, const1);
	}
	
	public void setFault(int nodeIndex, boolean type)
	{
	 	fault.set(nods[nodeIndex], type);
	}
	
	public void removeFault()
	{
	 	fault.remove();
	}
	
	public boolean isFaultSet()
	{
	 	return fault.isFaultSet();
	}
	
	public void removeAllFaults()
	{
	 	fault.remove();
		for (int i=0; i<faults.length; i++)
		 	faults[i].remove();
	}
	
	// saves in the boolean array criticalPath critical path
	// for the current values of inputs
	public void saveCriticalPath(boolean[] criticalPath)
	{
	 	// A node is on the critical path when it was passed in the last evaluation and its value
	 	// (after inversion) equals its graph's value.
	 	for (int i=0; i<nods.length; i++)
			criticalPath[i]=
			 	nods[i]!=null && nods[i].isPassed && (nods[i].dependentVariable.value^nods[i].isInverted)==nodGraphVars[i].value;
	}
	
	public void addToCriticalPath(boolean[] criticalPath)
	{
	 	for (int i=0; i<nods.length; i++)
			criticalPath[i]|=
			 	nods[i]!=null && nods[i].isPassed && (nods[i].dependentVariable.value^nods[i].isInverted)==nodGraphVars[i].value;
	}
	
	/**
	 * Each entry is the opposite of the node's current value after inversion. It is used as the
	 * fault type, so forcing that constant flips the node. An index with no node stays false.
	 */
	protected boolean[] getNodsInvertedState() throws ModelException
	{
	 	boolean[] nods=new boolean[statNods];
	 	for (int i=0; i<nods.length; i++)
			if (this.nods[i]==null)
				continue;
			else if (this.nods[i].isInverted)
				nods[i]=this.nods[i].computeValue();
			else
				nods[i]=!this.nods[i].computeValue();
		return nods;
	}
}
