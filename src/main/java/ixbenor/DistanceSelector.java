package ixbenor;

// picks a value from the target's state and our own energy

public final class DistanceSelector extends SelectorBase {
    public DistanceSelector(ModularRobot r, double dist) {
        super(r, dist);
    }

    /**
     * Rules apply in priority order: 3 with no movement, 0 against a disabled last opponent, 0.2
     * or 1.0 when our energy is low, 3 inside 120, otherwise 2.
     */
    @Override
    public final double getDistance() {
        if (ModularRobot.moveMode() == MoveMode.NoMove) {
            return 3.0;
        }
        TargetTracker te = getTarget();
        // ram when they're dead
        if (te != null && te.getEnergy() < 0.0001d && Battlefield.others() <= 1) {
            return 0.0;
        }
        if (Battlefield.myEnergy() < 2) {
            return 0.2;
        }
        if (Battlefield.myEnergy() < 5) {
            return 1.0;
        }
        if (te != null) {
            double d = te.getDistance();
            if (d < 120) {
                return 3.0;
            }
        }
        return 2.0;
    }
}
