/*
 * Vector whose elements may also hold the unknown state 'x' besides '0' and '1'. It overrides the
 * per-element hooks that Vector's loops and constructors call, so not, and and or carry 'x'
 * through, and checkByte keeps 'x' instead of turning it into '0'.
 */
package model.base;

public class TriStateVector extends Vector
{
    public TriStateVector()
    {
    }
    
    public TriStateVector(int length)
    {
        super(length);
    }
    
    public TriStateVector(int length, byte state)
    {
        super(length, state);
    }
    
    public TriStateVector(String bits)
    {
        super(bits);
    }

    public TriStateVector(Vector a)
    {
        super(a);
    }

    public TriStateVector(TriStateVector a)
    {
        vector = new byte[a.vector.length];

        for (int i = 0; i < vector.length; i++)
            vector[i] = checkByte(a.vector[i]);
    }
    
    protected byte checkByte(byte b)
    {
        return (b == X) ? X : super.checkByte(b);
    }

    protected byte not(byte b)
    {
        return (b == X) ? X : super.not(b);
    }

    /**
     * x with 1 stays unknown, x with x stays x, and x with 0 falls through to '0', since a 0 input
     * decides an AND.
     */
    protected byte and(byte b1, byte b2)
    {
        if ( b1 == X && b2 == HI
          || b1 == HI && b2 == X
        )
            return X;

        return (b1 == b2) ? b1 : LO;
    }

    /**
     * Dual of and: x with 0 stays unknown, x with 1 falls through to '1', and x with x stays x.
     */
    protected byte or(byte b1, byte b2)
    {
        if ( b1 == X && b2 == LO
          || b1 == LO && b2 == X
        )
            return X;

        return (b1 == b2) ? b1 : HI;
    }

    /**
     * Goes through this class's checkByte, so 'x' is stored and any other byte but '1' becomes
     * '0'.
     */
    public void set(int i, byte b)
    {
        vector[i] = checkByte(b);
    }

    public void set(int i, char c)
    {
        super.set(i, c);
    }

    public String toString()
    {
        return super.toString();
    }
    
	public static final byte X = (byte)'x';
}
