package ixbenor;

import java.util.ArrayList;

/** Uses hit ratio information to weight each gun, raising the ratios to the fourth power,
* and then selects a gun at random according to those weights. */
public class WeightedTargeter {

	protected double lastAim = 0;
	protected int chosenIndex = -1;

	/** Clears everything (required before next iteration). */
	public final void reset()
	{
		// The next call to choose() draws a new gun.
		this.chosenIndex = -1;
	}

	/** Chooses a gun for the target and returns that gun's result. */
	public double choose(Target target, ArrayList<Gun> guns)
	{
		// don't need to weight guns if there's only one!
		if (guns.size() <= 1 || target.getEnergy() < .00001
			|| guns.get(0).getShotCount(target) < 1)
		{
			// With one gun, a target without energy, or no shots yet from the first gun, the first
			// gun is used and no gun is chosen.
			this.lastAim = guns.get(0).aim();
			return this.lastAim;
		}

		// calculate choice once (until the index is reset)
		if (this.chosenIndex < 0)
		{
			// If every weight is zero, z < sum never holds and chosenIndex stays 0.
			double total = 0;
			double[] weights = new double[guns.size()];
			this.chosenIndex = 0;
			for (int i = 0; i < weights.length; i++)
			{
				// get fourth-power weight for this gun
				Gun gun = guns.get(i);
				// For example, 3 hits in 10 real shots (30) plus 2 hits in 10 virtual shots (20)
				// give 50, and a weight of 50^4 = 6,250,000.
				double weight = gun.getRealHitRate(target) * 100;
				if (gun.getVirtualShotCount(target) >= 1)
					weight += 100 * (double)gun.getVirtualHitCount(target) / gun.getVirtualShotCount(target);
				double squared = weight * weight;
				weights[i] = squared * squared;
				total += weights[i];
			}

			// now choose one based on the final weights
			double z = Math.random() * total;
			double sum = 0;
			for (int i = 0; i < weights.length; i++)
			{
				sum += weights[i];
				if (z < sum)
				{
					// chosen one
					this.chosenIndex = i;
					break;
				}
			}
		}

		// use the chosen gun
		this.lastAim = guns.get(this.chosenIndex).aim();
		return this.lastAim;
	}
}
