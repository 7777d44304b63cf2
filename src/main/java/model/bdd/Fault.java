/*
 * Injects a stuck-at value at one node by replacing the node's dependentVariable with const0 or
 * const1, and keeps the replaced variable in savedVar so that deactivate can restore it.
 */
package model.bdd;

class Fault
{
	Variable const0, const1, savedVar;
	Node atNode;

	
	Fault(Variable const0, Variable const1)
	{
		this.const0=const0;
		this.const1=const1;
	}
	
	void set(Node atNode, boolean type)
	{
	 	// Restores the previously faulted node first, so only one node is altered at a time.
	 	deactivate();
		this.atNode=atNode;
		activate(type);
	}
	
	void remove()
	{
	 	deactivate();
		atNode=null;
		savedVar=null;
	}
	
	boolean getFaultType()
	{
	 	if (atNode.dependentVariable==const1)
			return true;
		else
			return false;
	}
	
	boolean isFaultSet()
	{
	 	if (atNode!=null)
			return true;
		else
			return false;
	}
	
	private void activate(boolean type)
	{
	 	savedVar=atNode.dependentVariable;
		if (type)
			atNode.dependentVariable=const1;
		else
			atNode.dependentVariable=const0;
	}
	
	private void deactivate()
	{
	 	if (atNode!=null)
			atNode.dependentVariable=savedVar;
	}
}
