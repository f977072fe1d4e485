package ixbenor;

/** Nine-feature input set for target state. */
public final class FeatureSet2 extends FeatureSet {

    public FeatureSet2() {
	// Nine features; one array is filled on every call.
	dimension = 9;
	values = new double[dimension];
    }

    /**
     * Compute current feature values with no normalization.
     * @param target Current target to extract features for
     * @return inputValues Array of feature data
     */
    @Override
    public final double[] computeValues(BotState state, Target target) {
	// speed
	double[] signedLatV = MathHelper.splitSign(target.getLateralSpeed());
	// splitSign turns each signed speed into two entries, filling slots 2-3 and 4-5.
	double[] signedAdvV = MathHelper.splitSign(target.getAdvanceSpeed());
	values[0] = target.getDistance();
	values[1] = target.getAbsVelocity();
	values[2] = signedLatV[0];
	values[3] = signedLatV[1];
	values[4] = signedAdvV[0];
	values[5] = signedAdvV[1];
	values[6] = target.getTicksSinceVelocityChange();
	values[7] = target.getTicksSinceDirectionChange();

	// closeness to the wall along the target's heading, capped at 500
	values[8] = 500 - Math.min(BotState.wallDistance(target.getPredictedPosition(), target.getAbsHeading()), 500);
	
        // Returns the shared array, which the next call overwrites.
        return values;
    }

    /**
     * Feature bounds array is in same order as feature value data.
     * Each feature has a list of [min, max] ranges.
     * @return the bounds array of arrays of arrays of double
     */
    @Override
    public final double[][][] getBounds() {
	// Built once and cached in bounds.
	if (bounds == null) {
	    // One group of [min, max] ranges per feature, in computeValues order; distance uses
	    // 100-wide bands up to 800, then 800-1100. The wall feature's ranges end at 500, matching
	    // its cap.
	    bounds =
		new double[][][] {
		{ { 0, 100 },
		  { 100, 200 },
		  { 200, 300 },
		  { 300, 400 },
		  { 400, 500 },
		  { 500, 600 },
		  { 600, 700 },
		  { 700, 800 },
		  { 800, 1100 } },		
		{ { 0, 2 }, // velocity
		  { 2, 4 },
		  { 4, 6 },
		  { 6, 8 },
		},
		{ { 0, 0.5 }, // lateral speed part
		  { 0.5, 1.0 },
		  { 1.0, 1.5 },
		  { 1.5, 2 },
		},
		{ { 0, 0.5 }, // lateral speed part
		  { 0.5, 1.0 },
		  { 1.0, 1.5 },
		  { 1.5, 2 },
		},
		{ { 0, 0.5 }, // advance speed part
		  { 0.5, 1.0 },
		  { 1.0, 1.5 },
		  { 1.5, 2 },
		},
		{ { 0, 0.5 }, // advance speed part
		  { 0.5, 1.0 },
		  { 1.0, 1.5 },
		  { 1.5, 2 },
		},
		{ { 0, 1.0 }, // velocity time
		  { 1.0, 2 },
		  { 2, 4 },
		  { 4, 8 },
		  { 8, 16 },
		  { 16, 32 },
		},
		{ { 0, 1.0 }, // direction time
		  { 1.0, 2 },
		  { 2, 4 },
		  { 4, 8 },
		  { 8, 16 },
		  { 16, 32 },
		},
		{ { 0, 250 },
		  { 250, 340 },
		  { 340, 420 },
		  { 420, 500 } },
	    };
	}
	return bounds;
    }
}
