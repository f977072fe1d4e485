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

        Vec2 p = destination;
        MoveGoTo mover = this;
        if (ModularRobot.getMode() == RobotMode.NoMove) {
            return; // nothing to do here
        }

        // let the simulator work out how far to go and how much to turn
        MotionSimulator sim = new MotionSimulator(mover.state);
        // A fresh simulator from the current state picks distance and turn toward p each tick.
        sim.moveToward(p);
        if (mover.log.isEnabled(6)) {
            mover.log.print("MoveGoTo: accel=" + sim.turnRate +
                    " ahead=" + sim.travelled + " turn=" +
                    sim.turnAngle + " dx=" + sim.getX() +
                    " dy=" + sim.getY() + " v=" + sim.velocity +
                    " h=" + sim.heading + " m=" + sim.targetHeading);
        }
        // These set calls only queue the move; the robot carries it out when it next executes.
        mover.robot.setAhead(sim.travelled);
        mover.robot.setTurnRight(sim.turnAngle);

        if (mover.log.isEnabled(2)) {
            mover.log.drawCircle(sim.getPosition(), MathUtil.BOT_RADIUS / 2, 1);
        }
    }
}
