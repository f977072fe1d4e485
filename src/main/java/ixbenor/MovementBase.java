package ixbenor;

// must implement a move() method in every subclass
// contains helpers for selector logic

public abstract class MovementBase {
    protected ModularRobot robot;
    protected BotState field;
    protected RobotContext context;
    protected DebugLog log;
    private double range = 100;

    /**
     * attach pulls the shared field and context from ModularRobot's statics. range defaults to
     * 100.
     */
    public MovementBase(ModularRobot r) {
        attach(r);
    }

    public MovementBase(ModularRobot r, double range) {
        attach(r);
        this.range = range;
    }

    public final void attach(ModularRobot r) {
        robot = r;
        field = ModularRobot.state;
        context = ModularRobot.context;
        log = r.log;
    }

    public abstract void move();

    public Target getTarget() {
        return context.target;
    }

    // suitable for use in most situations - override to select differently
    public double getDistance() {
        // without movement, only limited by our energy
        if (ModularRobot.getMode() == RobotMode.NoMove) {
            return Math.min(3, field.getEnergy());
        }
        // Starts at 3 and falls linearly past range: range 100 at distance 500 gives 3 * (1 -
        // 400/800) = 1.5. The floor of 0.1 is reached about 773 beyond range, and the energy caps
        // below apply last.
        double dist = 3;
        Target te = getTarget();
        if (te != null) {
            double d = te.getDistance();
            // scale down for targets beyond range
            if (d > range) {
                dist = Math.max(dist * (1 - (d - range) / 800), 0.1);
            }
        }
        // cap when our energy is low
        if (field.getEnergy() < 2) {
            dist = Math.min(dist, 0.2);
        } else if (field.getEnergy() < 5) {
            dist = Math.min(dist, 1.0);
        }
        return dist;
    }
}
