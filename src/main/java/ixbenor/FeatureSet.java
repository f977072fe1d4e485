package ixbenor;

/**
 * Base class for a set of input features, each normalized to 0..1 using
 * per-feature bounds.
 */
public abstract class FeatureSet
{
    public abstract double[] computeValues(BotState battlefield, Target enemy);
    public abstract double[][][] getBounds();

    protected int dimension = -1;
    private int size = -1;
    protected double[] values = null;
    protected double[][][] bounds = null;

    // normalized values are cached for the current turn
    private long lastTick = -1;
    private double[] cachedValues = null;

    /**
     * Get size of feature set (total number of bound ranges over all features).
     *
     * @return number of normalized values
     */
    public final int getSize()
    {
        // since bounds are always the same, we can cache calculations
        if (this.size < 0)
        {
            // Example: three features with 2, 1 and 4 ranges give size 7.
            this.size = 0;

            double[][][] bounds = this.getBounds();
            for (int i=0; i < bounds.length; i++)
                this.size += bounds[i].length;
        }
        return this.size;
    }

    /**
     * Retrieve a set of feature values normalized to the range 0..1.
     * Reuses cached value if already called this battlefield turn.
     *
     * @param battlefield The active battlefield
     * @param target The target enemy
     * @param bulletPower The bullet power we're firing with
     * @return normalized input vector
     */
    public final double[] getNormalized(BotState battlefield, Target target, @SuppressWarnings("unused") double bulletPower)
    {
        // reuse cached values if we've already computed this turn
        if (BotState.getTime() == this.lastTick)
            return this.cachedValues;
        // The same array is returned for the whole turn and is overwritten on the next one, so
        // callers must not keep it across turns.
        this.lastTick = BotState.getTime();

        // lazy init
        int size = getSize();
        if (this.cachedValues == null)
            this.cachedValues = new double[size];

        // first compute raw values
        double[] rawValues = this.computeValues(battlefield, target);

        // normalize each value against each of its bounds to range 0..1 (clipped)
        int nextValue = 0;
        // Normalization reads the bounds field, while getSize uses getBounds(), so both must
        // describe the same ranges.
        for (int i=0; i < this.bounds.length; i++)
        {
            for (int j=0; j < this.bounds[i].length; j++)
            {
                // Example: raw 5 in range [0,10] gives 0.5, and raw 15 clamps to 1.
                this.cachedValues[nextValue] =
                    MathHelper.clamp(
                            (rawValues[i] - this.bounds[i][j][0]) / (this.bounds[i][j][1] - this.bounds[i][j][0]),
                            0,
                            1);
                nextValue++;
            }
        }

        return this.cachedValues;
    }

}
