/*
 * The planner is made once and re-attached each round. update() must run at least once before
 * evaluate(), because the wave tracker is created there. evaluate() moves the given simulator
 * forward itself, so the caller gets it back at its new state.
 */
package ixbenor;

/**
 * Scores the points that a movement may drive to against the enemy waves on their way to us, and
 * keeps the point being driven to.
 */
public final class PathPlanner {
    private static final int MAX_TICKS = 10;

    private ModularRobot robot;
    /** Made on the first update, so that a planner that is never used registers nothing. */
    private BulletHitTracker waves = null;
    /**
     * This field is cleared on every attach; nothing shown here sets it.
     */
    Vec2 destination = null;

    public PathPlanner(ModularRobot robot) {
        attach(robot);
    }

    public void attach(ModularRobot robot) {
        this.robot = robot;
        destination = null;
        // Once created, the tracker lasts across rounds and is only pointed at the new robot.
        if (waves != null) {
            waves.setRobot(robot);
        }
    }

    /** Brings the waves up to this tick. */
    public void update() {
        if (waves == null) {
            waves = new BulletHitTracker(robot);
        }
        waves.updateWaves();
    }

    public Vec2 getDestination() {
        return destination;
    }

    /**
     * Drives path toward pos for up to MAX_TICKS ticks, then returns how far from the nearest
     * wave's bullet it can still get: higher is safer.
     */
    public double evaluate(MotionSimulator path, Vec2 pos) {
        // The simulation stops after MAX_TICKS ticks, on arrival or on a wall hit, whichever comes
        // first.
        for (int t = 0; t < MAX_TICKS && !path.finished && !path.hitWall; t++) {
            path.moveToward(pos);
            // Coming within 1 pixel of the point counts as arrival.
            if (path.distance(pos) < 1) {
                path.finish();
            }
        }
        return waves.predictMiss(path);
    }
}
