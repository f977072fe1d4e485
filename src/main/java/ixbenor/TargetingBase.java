/*
 * Subclasses implement the two abstract methods. selectTarget() must run before getTarget() gives
 * that tick's choice.
 */
package ixbenor;

/** Base of the target choosers: picks one of the enemies that the hub tracks. */
public abstract class TargetingBase {
    protected final DebugLog log;
    /** The event-listener that tracks every enemy. */
    protected final EventHub tracker;
    /** The period between choices, as given. */
    protected final double evaluationPeriod;

    public TargetingBase(ModularRobot robot) {
        // The default period is 1.
        this(robot, 1);
    }

    public TargetingBase(ModularRobot robot, double evaluationPeriod) {
        this.log = robot.log;
        // Every chooser reads the same static hub that the robot updates each tick.
        this.tracker = ModularRobot.hub;
        this.evaluationPeriod = evaluationPeriod;
    }

    public abstract void selectTarget();

    public abstract Target getTarget();
}
