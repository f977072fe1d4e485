/*
 * Tests of the corner movement, the MotionSimulator it plans with, the wall and ram counts printed
 * when a round ends, and that a dead robot ends its round only once. Each builds its robot on
 * TestRobot.start() and reads the robot's printed output through TestRobot.console.
 */
package ixbenor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import robocode.DeathEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RoundEndedEvent;

/** The corner movement, the simulator it rests on, the wall and ram counts, and the round's end. */
class MovementTest {
    @Test
    void cornerMovementTakesTheCornerNearTheEnemyAndDrivesToAPointOnTheField() {
        TestRobot robot = TestRobot.start();
        // The robot moves to (600, 300), with the enemy placed at (150, 450).
        robot.x = 600;
        CornerMovement movement = new CornerMovement(robot, new PathPlanner(robot));
        robot.scan("e", 150, 450, 100, 0, 0);
        robot.tick(0);
        String said = TestRobot.console(() -> movement.onTick(ModularRobot.hub.closestTarget));
        assertTrue(said.contains("CORNERING: Chose corner 1"), said);
        assertTrue(robot.ahead != 0);
        // The chosen destination keeps a margin of 72 from every wall of the 800 by 600 field.
        assertTrue(MathUtil.isClearOfWalls(movement.destination, BotState.getFieldSize(), 72));

        // One wall hit and one ram are counted before the round's end prints them.
        robot.onHitWall(new HitWallEvent(0));
        robot.onHitRobot(new HitRobotEvent("e", 0, 100, false));
        String stats = TestRobot.console(() -> robot.onRoundEnded(new RoundEndedEvent(0, 100, 100)));
        assertTrue(stats.contains("WALL HITS = 1") && stats.contains("BOT HITS  = 1"), stats);
        assertTrue(stats.contains("CORNERING: # escapes=0"), stats);
    }

    @Test
    void aRobotThatDiesEndsItsRoundOnceForItsOwnStatsToo() {
        // start() is called only to reset the shared static state; the robot under test is the
        // counting subclass below.
        TestRobot.start();
        int[] ends = { 0 };
        TestRobot robot = new TestRobot() {
            @Override protected void endRound() { super.endRound(); ends[0]++; }
        };
        // Death followed by the round's end must call endRound exactly once.
        robot.onDeath(new DeathEvent());
        robot.onRoundEnded(new RoundEndedEvent(0, 100, 100));
        assertEquals(1, ends[0]);
    }

    @Test
    void motionSimulatorStopsAtAWall() {
        // Starts at x 400, 40 above the bottom edge, heading 180 at 8, so it reaches that edge
        // within a few ticks.
        MotionSimulator sim = new MotionSimulator(400, 40, 180, 8, new Vec2(800, 600));
        sim.advance(0, 1, 10);
        // The robot stops with its centre one BOT_RADIUS from the wall, and x stays unchanged.
        assertEquals(MathUtil.BOT_RADIUS, sim.getY(), 1e-9);
        assertEquals(400, sim.getX(), 1e-9);
        assertEquals(0, sim.velocity);
        assertTrue(sim.hitWall);
    }
}
