package ixbenor;

// must implement a move() method in every subclass
// contains helpers for selector logic

public abstract class MovementBase {
    protected ModularRobot robot;
    protected BotState state;
    protected RobotContext context;
    protected DebugLog log;
    private double range = 100;

    /**
     * attach pulls the shared state and context from ModularRobot's statics. range defaults to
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
        state = ModularRobot.state;
        context = ModularRobot.context;
        log = r.log;
    }

    public abstract void move();

    public Target getTarget() {
        return context.target;
    }

    // suitable for use in most situations - override to select differently
    public double getBulletPower() {
        // without movement, only limited by our energy
        if (ModularRobot.getMode() == RobotMode.NoMove) {
            return Math.min(3, state.getEnergy());
        }
        // Starts at 3 and falls linearly past range: range 100 at distance 500 gives 3 * (1 -
        // 400/800) = 1.5. The floor of 0.1 is reached about 773 beyond range, and the energy caps
        // below apply last.
        double power = 3;
        Target target = getTarget();
        if (target != null) {
            double d = target.getDistance();
            // scale down for targets beyond range
            if (d > range) {
                power = Math.max(power * (1 - (d - range) / 800), 0.1);
            }
        }
        // cap when our energy is low
        if (state.getEnergy() < 2) {
            power = Math.min(power, 0.2);
        } else if (state.getEnergy() < 5) {
            power = Math.min(power, 1.0);
        }
        return power;
    }
}
