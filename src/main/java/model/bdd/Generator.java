/*
 * Steps an LFSR by one state: it XORs the state bits selected by polynomial, shifts all bits
 * toward index 0, and puts the feedback in the last bit.
 */
package model.bdd;

public class Generator extends LFSR
{
	public Generator(int n)
	{
	 	super(n);
	}
	
	public Generator(boolean[] init, boolean[] polynomial)
	{
	 	super(init, polynomial);
	}
	
	public Generator(Generator gen)
	{
	 	super(gen);
	}

	// Makes one cycle (while the LFSR advances one state)
	public void cycle()
	{
	 	boolean feedback=false;
		for (int i=0; i<state.length; i++)
			if (polynomial[i])
				feedback^=state[i];
		for (int i=1; i<state.length; i++)
			state[i-1]=state[i];
		state[state.length-1]=feedback;
	}
}
