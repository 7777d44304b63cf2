package model.bdd;

import model.base.Vector;

// Stores detection status of faults in a BDD compatible model
public class FaultVector extends Vector
{
	/**
	 * These codes sit beside '0' and '1', which mark a fault detected in that state only.
	 */
	public static final byte UN=88;//not detected
	public static final byte AL=38;//detected in both states
	
	public FaultVector()
	{
	 	super();
	}
	
	public FaultVector(int n)
	{
		this(n, UN);
	}
	
	public FaultVector(int n, byte b)
	{
		super(n, b);
	}
	
	public FaultVector(String s)
	{
		super(s);
	}
	
	public FaultVector(Vector v)
	{
		super(v);
	}
	
	// adds a fault found in the state specified by a boolean
	// only 0->? 1->? combinations are considered
	public void addFault(int index, boolean b)
	{
	 	// The first detection stores the state. Detection in the opposite state gives AL.
	 	// Repeating the same state changes nothing.
	 	if (vector[index]==UN)
			set(index, b);
		else
		if (vector[index]=='0' && b)
			vector[index]=AL;
		else
		if (vector[index]=='1' && !b)
			vector[index]=AL;
	}
	
	// returns number of detected faults in the vector
	public int getCoverage()
	{
		// Each node has two faults, so AL counts 2. With AL,'0',UN,'1' the coverage is 4 of 8,
		// which is 50%.
		int coverage=0;
		for (int i=0; i<vector.length; i++)
		 	if (vector[i]==AL)
				coverage+=2;
			else
			if (vector[i]!=UN)
				coverage++;
		return coverage;	
	}
	
	// returns percent of the detected faults
	public double getPercent()
	{
	 	// An empty vector gives 0/0, i.e. NaN.
	 	return (getCoverage()*100.0)/(vector.length*2);
	}
	
	// checks, whether this vector implicates a specified one, 
	// i.e. if every known bit in the specified vector
	// is implied by this vector
	public boolean implicates(FaultVector v)
	{
	 	if (vector.length!=v.vector.length) return false;
		for (int i=0; i<vector.length; i++)
		{
		 	// AL implies anything. Otherwise this entry must match, or the other must be UN.
		 	if (vector[i]!=AL && vector[i]!=v.vector[i]
				&& v.vector[i]!=UN)
				return false;
		}
		return true;
	}

	@Override
	protected byte checkByte(byte b)
	{
		switch (b)
		{
			case UN:
			case AL:
				return b;
			default:
				return super.checkByte(b);
		}
	}
	
	@Override
	protected boolean toBoolean(byte b)
	{
	 	if (b==UN)
			return false;
		else
			return true;
	}

	@Override
	protected byte not(byte b)
	{
	 	if (b==UN) return AL;
		else
		if (b==AL) return UN;
		else
			return super.not(b);
	}
	
	@Override
	protected byte and(byte b1, byte b2)
	{
	 	// Differing entries give UN. In or, UN is neutral and two different detected states merge
	 	// into AL.
	 	if (b1==b2)
			return b1;
		else
			return UN;
	}
	
	@Override
	protected byte or(byte b1, byte b2)
	{
	 	if (b1==UN)
			return b2;
		else
		if (b2==UN)
			return b1;
		else
		if (b1==b2)
			return b1;
		else
			return AL;
	}
}
