package ixbenor;

/**
 * Tracks hit counts for guess factors (-1..1) in 41 bins.
 */
public final class GuessFactorStats
{
    /**
     * Bins are 0.05 apart and bin 20 is factor 0.
     */
    double[] bins = new double[41];
    
    public GuessFactorStats(BulletHitTracker tracker)
    {
        // initialize stats
        addHit(0);
    }
    
    public final void addHit(double guessFactor)
    {
        // Example: 0.5 maps to 10+20 = 30, and -1 maps to 0; out-of-range factors clamp to the end
        // bins.
        int bin = (int) Math.max(0, Math.min(bins.length - 1, Math.round(guessFactor * 20 + bins.length / 2)));
        bins[bin]++;
    }
    
    /**
     * Returns the guess factor (-1..1) at the centre of the window with the most hits.
     */
    public final double peakFactor(double window)
    {
        // The window is a width in bins. Example: 0.25 gives 5 bins, so w = 2 on each side.
        int rw = (int) (Math.ceil(window * 20) % 2 > 0 ? Math.ceil(window * 20) : Math.floor(window * 20));
        int w = (rw - 1) / 2;
        double topSum = 0;
        int topGF = 0;
        int flats = 0;
        for (int i = 0; i < bins.length; i++)
        {
            int gfSum = 0;
            for (int j = 0 - w; j < w + 1; j++)
            {
                // Positions past either end repeat the end bin.
                gfSum += (i + j) < 0 ? bins[0]
                     : (i + j) < bins.length ? bins[i+j]
                     : bins[bins.length - 1];
            }
            // Later equal sums move topGF forward, and flats counts the plateau length so its
            // middle is returned.
            if (gfSum > topSum - 0.001)
            {
                // count runs of equal sums to take the middle of a plateau
                if (topGF == i - 1 && gfSum < topSum + 0.001)
                    flats++;
                else
                    flats = 0;
                topSum = Math.max(gfSum, topSum);
                topGF = i;
            }
        }

        // Bin 20 maps to 0 and bin 40 maps to 1, clamped to -1..1.
        return Math.max(-1, Math.min(1, (topGF - (flats/2.0) - (bins.length / 2)) / ((bins.length - 1) / 2.0)));
    }
}
