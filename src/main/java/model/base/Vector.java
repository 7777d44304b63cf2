/*
 * Fixed-length bit vector stored as the character codes '0' and '1', so toString returns the bits
 * as text. Storage, the bulk not, and and or loops and the boolean conversions all go through
 * protected per-element hooks, which a subclass overrides to add states. Element 0 is the most
 * significant bit for set(int) and getValue.
 */
package model.base;

public class Vector 
{
    public Vector()
    {
        this(0);
    }

    public Vector(int length)
    {
        this(length, LO);
    }

    public Vector(int length, byte state)
    {
        vector = new byte[length];

        // Any state other than '1' is normalised, so Vector(3, (byte)'z') holds "000".
        state = checkByte(state);

        for (int i = 0; i < vector.length; i++)
            vector[i] = state;
    }
    
    public Vector(String bits)
    {
        this(bits.length());

        for (int i = 0; i < vector.length; i++)
            vector[i] = checkByte((byte)bits.charAt(i));
    }

    public Vector(Vector a)
    {
        vector = new byte[a.vector.length];

        for (int i = 0; i < vector.length; i++)
            vector[i] = checkByte(a.vector[i]);
    }

    public int length()
    {
        return vector.length;
    }

    public byte get(int i)
    {
        return vector[i];
    }

    public void set(int i, byte b)
    {
        vector[i] = checkByte(b);
    }

    public void set(int i, char c)
    {
        set(i, (byte)c);
    }

    public void set(int i, boolean b)
    {
        vector[i] = fromBoolean(b);
    }
  
    /**
     * Fills from the last element backwards with the low bits of value; with length 4, set(6)
     * gives "0110", and bits above the length are dropped.
     */
    public void set(int value)
    {
        for (int i = vector.length - 1; i >= 0; i--)
        {
            vector[i] = fromBoolean(((value & 1) != 0));
            value >>= 1;
        }
    }
    
    public void not()
    {
        for (int i = 0; i < vector.length; i++)
            vector[i] = not(vector[i]);
    }

    /**
     * The argument must be at least as long as this vector, or its missing elements raise
     * ArrayIndexOutOfBoundsException; extra elements are ignored.
     */
    public void and(Vector a)
    {
        for (int i = 0; i < vector.length; i++)
            vector[i] = and(vector[i], a.vector[i]);
    }

    public void or(Vector a)
    {
        for (int i = 0; i < vector.length; i++)
            vector[i] = or(vector[i], a.vector[i]);
    }

    public boolean[] getBoolean()
    {
        boolean[] a = new boolean[vector.length];

        for (int i = 0; i < a.length; i++)
            a[i] = toBoolean(vector[i]);

        return a;
    }

    public boolean getBoolean(int i)
    {
        return toBoolean(vector[i]);
    }

    /**
     * Reads element 0 as the most significant bit, so "0110" gives 6; beyond 32 elements the
     * earliest bits are shifted out of the int.
     */
    public int getValue()
    {
        int value = 0;

        for (int i = 0; i < vector.length; i++)
        {
            value <<= 1;
            if (toBoolean(vector[i]))
                value++;
        }

        return value;
    }

    public String toString()
    {
        return new String(vector);
    }
    
    public int[] toIntArray()
    {
        int[] vectorInt = new int[vector.length];
        // As in getValue, an element '1' becomes the int 1 and any other element 0.
        for (int i = 0; i < vectorInt.length; i++)
            vectorInt[i] = toBoolean(vector[i]) ? 1 : 0;
        
        return vectorInt;
    }

    /**
     * Every byte but '1' maps to '0', so the string "1a1" is stored as "101".
     */
    protected byte checkByte(byte b)
    {
        return (b == HI) ? HI : LO;
    }

    protected boolean toBoolean(byte b)
    {
        return (b == HI);
    }

    protected byte fromBoolean(boolean b)
    {
        return b ? HI : LO;
    }

    protected byte not(byte b)
    {
        return (b == LO) ? HI : LO;
    }

    /**
     * With only two states, equal inputs keep their value and differing ones give '0', which is
     * AND; or below gives '1' on a difference, which is OR.
     */
    protected byte and(byte b1, byte b2)
    {
        return (b1 == b2) ? b1 : LO;
    }

    protected byte or(byte b1, byte b2)
    {
        return (b1 == b2) ? b1 : HI;
    }

    /**
     * Holds character codes rather than booleans, so a subclass such as TriStateVector can store
     * extra states like 'x' in the same array.
     */
    protected byte[] vector;

    public static final byte LO = (byte)'0';
    public static final byte HI = (byte)'1';
}
