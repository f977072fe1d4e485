package ixbenor;

/**
 * Data holding object for the robot, its state, event hub and target.
 */
public final class RobotContext {
    /** Robot which owns this context. */
    ModularRobot robot;

    /** Current robot state data. */
    private BotState state;

    /** Event broadcasting service. */
    EventHub hub;

    /** Current target. */
    Target target = null;

    /**
     * Initialize for the given robot.
     * @param robot Robot which owns this context
     */
    public RobotContext(ModularRobot robot) {
        reset(robot);
    }

    /**
     * Changes robot owner of this context, forcing a complete reset.
     * @param robot new Robot
     */
    public final void reset(ModularRobot robot) {
        this.robot = robot;
        // State and hub come from ModularRobot's static fields, not from the robot argument.
        state = ModularRobot.state;
        hub = ModularRobot.hub;
	// A reset always drops the current target.
	target = null;
    }
}
