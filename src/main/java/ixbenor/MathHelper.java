package ixbenor;

public final class MathHelper
{
    /**
     * Clamp a value betwen limits (including min and max if value is outside).
     * 
     * @param value value to clamp
     * @param min lower limit
     * @param max upper limit
     * @return modified value
     */
    public static final double clamp(double value, double min, double max)
    {
        // There is no check that min <= max. A NaN value is returned unchanged, since both
        // comparisons are false.
        if      (value > max) return max;
        else if (value < min) return min;
        else                  return value;
    }
    
    /**
     * Splits a double value into positive and negative components.
     * 
     * @param value The value to split
     * @return An array containing the positive and negative components (which are 0 if not relevant)
     */
    public static final double[] splitSign(double value)
    {
        // Example: -2.5 gives {0, 2.5}; 0 gives {0, 0}.
        return new double[] { (value>0?value:0), (value<0?-value:0) };
    }
}
