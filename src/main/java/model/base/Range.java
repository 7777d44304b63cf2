/*
 * Bit range from MSB down to LSB, built from two ints or parsed from text such as "<7:0>", with a
 * mask prepared at construction so fit can cut a field out of an int. Both bounds are non-negative
 * and MSB is never below LSB; every constructor checks this and then calls computeMask.
 */
package model.base;

public class Range
{
    public Range()
    {
        this(0, 0);
    }

    public Range(int MSB, int LSB)
    {
        // The default constructor passes through here and builds the one-bit range <0:0>.
        if (LSB < 0 || MSB < 0 || MSB < LSB)
            throw new IllegalArgumentException("invalid range arguments (msb=" + MSB + ", lsb=" + LSB + ")");

        this.LSB = LSB;
        this.MSB = MSB;
        computeMask();
    }

    public Range(Range r)
    {
        this(r.MSB, r.LSB);
    }

    public Range(String rangeStr) throws ModelFormatException
    {
        rangeStr = rangeStr.trim();

        int n = rangeStr.length();                      // range string length
        int iColon = rangeStr.indexOf(':');             // index of ':'

        // Strings shorter than two characters are replaced by blanks so the next check rejects
        // them: either no colon was found, or the first character is a blank and not '<'.
        if (n < 2)
            rangeStr = "  ";
            
        if (iColon < 0 || rangeStr.charAt(0) != '<' || rangeStr.charAt(n - 1) != '>')
            throw new ModelFormatException("invalid range fromat");

        try
        {
            // Both bounds are parsed unsigned, so "<7:0>" gives MSB 7 and LSB 0; a negative bound
            // or MSB < LSB is rethrown with an "invalid range:" prefix.
            MSB = ModelReader.parseInt(rangeStr.substring(1, iColon), false);
            LSB = ModelReader.parseInt(rangeStr.substring(iColon + 1, n - 1), false);
            if (MSB < LSB)
                throw new ModelFormatException("MSB < LSB");
        }
         
        catch (ModelFormatException ex)
        {
            throw new ModelFormatException("invalid range: " + ex.getMessage()); 
        }
        
        computeMask();
    }

    public int MSB()
    {
        return MSB;
    }

    public int LSB()
    {
        return LSB;
    }

    public int length()
    {
        return MSB - LSB + 1;
    }

    /**
     * Fits input <code>value</code> into the range.
     *
     * @param value - <code>int</code> value to be fitted in the range
     * @return value with zeros to the left of MSB,
     *  shifted to the right by LSB bits
     */
    public int fit(int value)
    {
        // For <5:2> the mask is 63, so fit(0xFF) gives (0xFF & 63) >>> 2 = 15, the four bits 5..2.
        return (value & mask) >>> LSB;
    }

    public String toString()
    {
        return "<" + MSB + ":" + LSB + ">";
    }

    private void computeMask()
    {
        mask = 0;

        // Sets bits 0 through MSB, so <3:1> gives mask 15; bits below LSB are removed later by the
        // shift in fit, not by the mask.
        for (int i = 0, v = 1; i <= MSB; i++, v <<= 1)
            mask |= v;
    }

    private int MSB, LSB, mask;
}
