/*
 * Tests of target tracking: each scanned enemy gets its own Target in ModularRobot.hub, positions
 * are predicted between scans, dead enemies and a new round clear targets, and TargetSelector
 * keeps its target unless another is closer by a margin. Scans and ticks from TestRobot drive the
 * hub, and selectTarget is called after each tick.
 */
package ixbenor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import robocode.RobotDeathEvent;

/** A Target per enemy, predicted between scans, and the choice of target. */
class TrackingTest {
    @Test
    void eachEnemyGetsATargetThatIsPredictedBetweenScansAndCleared() {
        TestRobot robot = TestRobot.start();
        robot.scan("a", 400, 500, 100, 90, 8);
        robot.scan("b", 100, 300, 100, 0, 0);
        robot.tick(0);
        assertEquals(2, ModularRobot.hub.targets.size());
        Target a = ModularRobot.hub.targets.get("a");
        // No scan comes in on these ticks, so a's position can only be predicted: 400 + 4 * 8 =
        // 432.
        for (long t = 1; t <= 3; t++) {
            robot.tick(t);
        }
        // four ticks of 8 east: the ticks since the scan and one more
        assertEquals(432, a.getPredictedPosition().getX(), 1e-6);
        assertEquals(500, a.getPredictedPosition().getY(), 1e-6);
        // a at (400, 500) is 200 away and b at (100, 300) is 300 away, so a is the closest.
        assertSame(ModularRobot.hub.targets.get("a"), ModularRobot.hub.closestTarget);

        robot.onRobotDeath(new RobotDeathEvent("a"));
        robot.tick(4);
        assertFalse(a.isTracked());
        assertEquals("b", ModularRobot.hub.closestTarget.getName());
        // Broadcasting the round start to every module leaves no target to choose after the next
        // tick.
        ModularRobot.hub.broadcast(m -> m.onRoundStart());
        robot.tick(5);
        assertNull(ModularRobot.hub.closestTarget);
    }

    @Test
    void selectorKeepsItsTargetUnlessAnotherIsCloserBy15PercentOfTheShortSide() {
        TestRobot robot = TestRobot.start();
        TargetSelector selector = new TargetSelector(robot);
        // far at (400, 580) is 280 away from the robot at (400, 300).
        robot.scan("far", 400, 580, 100, 0, 0);
        robot.tick(0);
        selector.selectTarget();
        assertEquals("far", selector.getTarget().getName());

        // 280 away against 200 away: less than 90 (15% of 600) closer, so it stays
        robot.scan("near", 600, 300, 100, 0, 0);
        robot.tick(1);
        selector.selectTarget();
        assertEquals("far", selector.getTarget().getName());

        // Now 180 away against 280: 100 closer, more than the margin of 90, so the selector
        // switches.
        robot.scan("near", 580, 300, 100, 0, 0);
        robot.tick(2);
        selector.selectTarget();
        assertEquals("near", selector.getTarget().getName());
    }
}
