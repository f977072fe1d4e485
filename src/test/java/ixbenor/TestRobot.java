/*
 * A Robocode robot for tests that runs without the engine: getters return fields the test sets,
 * and setAhead and setTurnRight store the last order given. start() resets the static hub, mode,
 * state and context shared by every robot, so tests do not leak into each other. A test then calls
 * scan to feed ScannedRobotEvents and tick to move time on, which updates BotState and then the
 * hub's Targets in that order. console captures what runs print to System.out.
 */
package ixbenor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import robocode.ScannedRobotEvent;

/**
 * A robot for tests without the engine: the test sets where it is and what it has, and the
 * movement orders it is given are kept. start() sets up a fresh battle around it as
 * ModularRobot.run() does, without the tick loop.
 */
class TestRobot extends ModularRobot {
    /**
     * Defaults put the robot at (400, 300) in the middle of the 800 by 600 field, at rest with
     * full energy and a cool gun.
     */
    double x = 400, y = 300, heading = 0, velocity = 0, energy = 100, gunHeat = 0;
    long time = 0;
    int others = 1;
    /**
     * The last distance and turn ordered, for tests to read back.
     */
    double ahead = 0, turnRight = 0;

    /**
     * The hub's modules and targets are static and outlive a test, so they are cleared here before
     * a new robot is made.
     */
    static TestRobot start() {
        hub.modules.clear();
        hub.targets.clear();
        mode = RobotMode.Normal;
        TestRobot robot = new TestRobot();
        // The state must exist before the static BotState.update() reads it; the context is made
        // afterward.
        state = new BotState(robot);
        BotState.update();
        context = new RobotContext(robot);
        return robot;
    }

    /** Moves on to time t as a tick does: the state, then the Targets. */
    void tick(long t) {
        // Time is set first so that the state update and the Targets see the new tick.
        time = t;
        BotState.update();
        hub.update();
    }

    /** A scan of an enemy at (ex, ey), after the state has caught up as it does in a battle. */
    void scan(String name, double ex, double ey, double enemyEnergy, double enemyHeading, double enemyVelocity) {
        // Catches the state up first so that the scan is taken from where the robot is now.
        BotState.update();
        Vec2 me = new Vec2(x, y);
        Vec2 enemy = new Vec2(ex, ey);
        // The event wants a bearing relative to the robot's heading in radians, so the absolute
        // angle has the heading taken off, is normalised, and is converted from degrees.
        double bearing = Vec2.normalizeAngle(enemy.angleFrom(me) - heading);
        onScannedRobot(new ScannedRobotEvent(name, enemyEnergy, Math.toRadians(bearing), me.distance(enemy),
            Math.toRadians(enemyHeading), enemyVelocity));
    }

    /** What the robot prints while work runs. */
    static String console(Runnable work) {
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The print stream flushes on every println, so no text is left behind in a buffer.
        System.setOut(new PrintStream(text, true));
        try {
            work.run();
        } finally {
            // System.out is put back even when work throws.
            System.setOut(out);
        }
        return text.toString();
    }

    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getHeading() { return heading; }
    /**
     * The gun and radar always point at heading 0, and the round is always 0.
     */
    @Override public double getGunHeading() { return 0; }
    @Override public double getRadarHeading() { return 0; }
    @Override public double getGunHeat() { return gunHeat; }
    @Override public double getEnergy() { return energy; }
    @Override public double getVelocity() { return velocity; }
    @Override public long getTime() { return time; }
    @Override public int getRoundNum() { return 0; }
    @Override public int getOthers() { return others; }
    @Override public double getBattleFieldWidth() { return 800; }
    @Override public double getBattleFieldHeight() { return 600; }
    /**
     * The gun cools 0.1 a tick.
     */
    @Override public double getGunCoolingRate() { return 0.1; }
    @Override public void setAhead(double distance) { ahead = distance; }
    @Override public void setTurnRight(double degrees) { turnRight = degrees; }
}
