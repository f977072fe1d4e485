package ixbenor;

// picks a value from the target's state and our own energy

public final class DistanceSelector extends MovementBase {
    public DistanceSelector(ModularRobot r, double range) {
        super(r, range);
    }

    /** A bullet power selector has nothing to move. */
    @Override
    public final void move() {
    }

    /**
     * Rules apply in priority order: 3 with no movement, 0 against a disabled last opponent, 0.2
     * or 1.0 when our energy is low, 3 inside 120, otherwise 2.
     */
    @Override
    public final double getBulletPower() {
        if (ModularRobot.getMode() == RobotMode.NoMove) {
            return 3.0;
        }
        Target target = getTarget();
        // ram when they're dead
        if (target != null && target.getEnergy() < 0.0001d && BotState.getOthers() <= 1) {
            return 0.0;
        }
        if (BotState.getEnergy() < 2) {
            return 0.2;
        }
        if (BotState.getEnergy() < 5) {
            return 1.0;
        }
        if (target != null) {
            double d = target.getDistance();
            if (d < 120) {
                return 3.0;
            }
        }
        return 2.0;
    }
}
