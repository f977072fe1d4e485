/*
 * Tests of enemy waves: an enemy energy drop becomes a wave, a hit on us records a guess factor,
 * and our own bullet damage is taken out of the drop. BulletHitTracker turns waves into
 * predictMiss values and prints the guess factor of a hit, which the test parses from console
 * output. The second test gathers the waves broadcast to an added module and checks their speed.
 */
package ixbenor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;

/** Enemy waves from energy drops, the guess factor of a hit, the predicted aim point. */
class WaveTest {
    @Test
    void anEnergyDropMakesAWaveAndAHitOnUsRecordsItsGuessFactor() {
        TestRobot robot = TestRobot.start();
        // The robot sits at (400, 100), heading 90 at 8, so it drives east.
        robot.x = 400;
        robot.y = 100;
        robot.heading = 90;
        robot.velocity = 8;
        BulletHitTracker tracker = new BulletHitTracker(robot);
        // Log level 5 lets the wave and hit messages print.
        robot.log.level = 5;
        robot.scan("e", 400, 500, 100, 0, 0);
        robot.tick(0);
        tracker.updateWaves();
        // With no wave in the air, predictMiss returns infinity.
        assertTrue(Double.isInfinite(tracker.predictMiss(new MotionSimulator(ModularRobot.state))));

        // a drop of 2: a bullet of power 2 (speed 14) fired at us, 400 away
        robot.scan("e", 400, 500, 98, 0, 0);
        String waves = TestRobot.console(() -> robot.tick(1));
        assertTrue(waves.contains("WAVE: delta=-2.0"), waves);
        tracker.updateWaves();
        // The wave now gives predictMiss a finite value.
        assertFalse(Double.isInfinite(tracker.predictMiss(new MotionSimulator(ModularRobot.state))));

        // hit 100 east of where we were: atan(100 / 400) of an escape angle of asin(8 / 14)
        robot.x = 500;
        robot.tick(30);
        // The enemy's power-2 bullet hits us at (500, 100).
        robot.onHitByBullet(new HitByBulletEvent(0, new Bullet(180, 500, 100, 2, "e", "me", false, 1)));
        String hit = TestRobot.console(tracker::updateWaves);
        double expected = Math.atan(100.0 / 400) / Math.asin(8.0 / 14);
        assertTrue(hit.contains("Recorded hit @ "), hit);
        // Takes the number that follows "Recorded hit @ " in the output.
        double recorded = Double.parseDouble(hit.replaceAll("(?s).*Recorded hit @ (\\S+) .*", "$1"));
        // Only the size is checked, since the sign depends on the direction of travel.
        assertEquals(expected, Math.abs(recorded), 1e-6);
    }

    @Test
    void ourHitIsTakenOutOfTheEnergyDropOfTheEnemyItHitAlone() {
        TestRobot robot = TestRobot.start();
        ArrayList<Wave> waves = new ArrayList<Wave>();
        robot.addModule(new EventAdapter() {
            // Keeps every enemy wave the hub sends to its modules.
            @Override public void onEnemyWave(Wave w) { waves.add(w); }
        });
        robot.scan("a", 400, 500, 100, 0, 0);
        robot.scan("b", 100, 300, 100, 0, 0);
        robot.tick(0);

        // both fire power 2 as our power-1 bullet (damage 4) hits a
        robot.onBulletHit(new BulletHitEvent("a", 94, new Bullet(0, 400, 490, 1, "me", "a", false, 1)));
        // a drops 6, the 4 of our hit plus 2 fired, while b drops only the 2 it fired.
        robot.scan("a", 400, 500, 94, 0, 0);
        robot.scan("b", 100, 300, 98, 0, 0);
        robot.tick(1);
        assertEquals(2, waves.size());
        for (Wave w : waves) {
            // Both waves move at the speed of a power-2 bullet, 14.
            assertEquals(MathUtil.bulletSpeed(2), w.getSpeed(), 1e-9);
        }
    }
}
