package ixbenor;

/**
 * Motion controller for simple "go to a point" motion.
 * MotionSimulator is used to choose turn and distance
 * toward the designated destination.
 * Will not move if mode option is {@link RobotMode#NoMove}.
 * @see MotionSimulator
 */
public class MoveGoTo extends HitTracker {
    Vec2 destination = null;

    public MoveGoTo(ModularRobot robot) {
        super(robot);
    }

    @Override
    public void onTick(Target target) {
        // With no destination set, no movement commands are issued at all.
        if (destination == null) {
            return;
        }

        // The destination is drawn before the NoMove check, so it still shows when movement is
        // off.
        if (log.isEnabled(2)) {
            log.drawCircle(destination, MathUtil.BOT_RADIUS, 1);
        }

        if (ModularRobot.getMode() == RobotMode.NoMove) {
            return; // nothing to do here
        }

        // let the simulator work out how far to go and how much to turn
        MotionSimulator sim = new MotionSimulator(state);
        // A fresh simulator from the current state picks distance and turn toward the destination
        // each tick.
        sim.moveToward(destination);
        if (log.isEnabled(6)) {
            log.print("MoveGoTo: accel=" + sim.acceleration +
                    " ahead=" + sim.distanceAhead + " turn=" +
                    sim.turnAngle + " dx=" + sim.getX() +
                    " dy=" + sim.getY() + " v=" + sim.velocity +
                    " h=" + sim.heading + " m=" + sim.targetVelocity);
        }
        // These set calls only queue the move; the robot carries it out when it next executes.
        robot.setAhead(sim.distanceAhead);
        robot.setTurnRight(sim.turnAngle);

        if (log.isEnabled(2)) {
            log.drawCircle(sim.getPosition(), MathUtil.BOT_RADIUS / 2, 1);
        }
    }
}
