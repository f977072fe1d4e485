/*
 * Tests that pin down the bullet power chosen from distance and energy, the WeightedTargeter's
 * choice of gun as virtual and real shots resolve, the neural net's training, and the guess-factor
 * gun's bins. Each test first calls TestRobot.start() to reset the shared static state, then scans
 * and ticks so a Target exists in ModularRobot.hub before any gun reads it. The helpers shot and
 * resolvedShot build a power-2 TargetedShot from a gun's current inputs, and resolvedShot also
 * fires it, lets it pass and trains the gun on it.
 */
package ixbenor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Bullet power, the choice of gun, and learning from virtual shots. */
class GunTest {
    @Test
    void bulletPowerFollowsTheDistanceAndEnergyRules() {
        TestRobot robot = TestRobot.start();
        DistanceSelector power = new DistanceSelector(robot, 100);
        robot.scan("e", 400, 400, 50, 0, 0);
        robot.tick(0);
        // The power checks below all run with context.target set to this one scanned enemy.
        ModularRobot.context.target = ModularRobot.hub.closestTarget;
        // The robot sits at (400, 300), so this enemy is 100 away and gets full power; the next
        // scan puts it 300 away, which gives 2.0.
        assertEquals(3.0, power.getBulletPower());
        robot.scan("e", 400, 600, 50, 0, 0);
        robot.tick(1);
        assertEquals(2.0, power.getBulletPower());
        // With the same 300 distance, low own energy lowers the power: 4 energy gives 1.0 and 1
        // energy gives 0.2.
        robot.energy = 4;
        robot.tick(2);
        assertEquals(1.0, power.getBulletPower());
        robot.energy = 1;
        robot.tick(3);
        assertEquals(0.2, power.getBulletPower());
        // An enemy with no energy left gets no bullet at all, yet the NoMove mode below still
        // returns full power.
        robot.scan("e", 400, 600, 0, 0, 0);
        robot.tick(4);
        assertEquals(0.0, power.getBulletPower());
        ModularRobot.mode = RobotMode.NoMove;
        assertEquals(3.0, power.getBulletPower());
    }

    /** A virtual shot of power 2 from gun at target, along aim. */
    private static TargetedShot shot(TestRobot robot, Gun gun, Target target, double aim) {
        // One aim and one row of inputs: the gun's current inputs.
        return new TargetedShot(robot, target, 2, 5, new double[] { aim }, new double[][] { gun.inputs }, true);
    }

    /** A shot from gun at target, fired for real, resolved once it has passed. */
    private static TargetedShot resolvedShot(TestRobot robot, Gun gun, Target target, double aim, long time) {
        TargetedShot shot = shot(robot, gun, target, aim);
        shot.fire();
        // At power 2 a bullet moves 14 a tick, so 30 ticks carry it 420, past a target 300 away.
        robot.tick(time + 30);
        assertFalse(shot.update());
        assertTrue(shot.isValid());
        gun.trainNet(target, shot, aim, gun.inputs, true, shot.getSpread());
        return shot;
    }

    @Test
    void weightedTargeterUsesTheFirstGunUntilItHasShotThenTheGunThatHits() {
        TestRobot robot = TestRobot.start();
        robot.scan("e", 400, 600, 100, 0, 0);
        robot.tick(0);
        Target target = ModularRobot.hub.closestTarget;
        Gun misses = new HeadOnStrategy();
        Gun hits = new HeadOnGun();
        ArrayList<Gun> guns = new ArrayList<Gun>(Arrays.asList(misses, hits));
        WeightedTargeter chooser = new WeightedTargeter();
        for (Gun gun : guns) {
            gun.updateAim(ModularRobot.state, target, 2);
        }
        chooser.choose(target, guns);
        // No shot has resolved yet, so no gun is chosen and the index is -1.
        assertEquals(-1, chooser.chosenIndex);

        // The target stands still straight ahead, so an aim of 30 misses it.
        resolvedShot(robot, misses, target, 30, 0);
        // a hit of a shot not fired is a virtual hit alone, and enough to choose a gun with no real shots
        TargetedShot unfired = shot(robot, hits, target, 0);
        // Thirty ticks after the unfired shot was made, it has passed the target too.
        robot.tick(60);
        assertFalse(unfired.update());
        hits.trainNet(target, unfired, 0, hits.inputs, true, unfired.getSpread());
        assertEquals(0, hits.getHitCount(target));
        // The chooser is reset before each choice.
        chooser.reset();
        chooser.choose(target, guns);
        assertEquals(1, chooser.chosenIndex);

        resolvedShot(robot, hits, target, 0, 60);
        // Repeated so that a choice that changed between calls would fail.
        for (int i = 0; i < 20; i++) {
            chooser.reset();
            chooser.choose(target, guns);
            assertEquals(1, chooser.chosenIndex);
        }
        assertEquals(1, hits.getHitCount(target));
        assertEquals(0, misses.getHitCount(target));
    }

    @Test
    void theNetTrainsOnTheOutputsOfItsLatestInputs() {
        NeuralNet net = new NeuralNet(new int[] { 2, 3, 2 }, 0.5, 0, 0);
        net.setInputs(new double[] { 1, -1 });
        double[] outs = net.getOutputs();
        net.setInputs(new double[] { -1, 1 });
        net.getOutputs();
        net.setInputs(new double[] { 1, -1 });
        // The inputs are set back to those that produced outs, so training toward outs has no
        // error and leaves the outputs alone; had train used the outputs of the {-1, 1} inputs,
        // the weights would move and the check below would fail.
        net.train(outs);
        assertArrayEquals(outs, net.getOutputs(), 1e-12);
    }

    @Test
    void theTopBinOfANetOfTheSizeAskedForAimsAtGuessFactorOne() {
        TestRobot robot = TestRobot.start();
        robot.scan("e", 400, 500, 100, 90, 8);
        robot.tick(0);
        Target target = ModularRobot.hub.closestTarget;
        GFNeuralGun gun = new GFNeuralGun(new FeatureSet2(), 0.2, 0.1);
        gun.attach(robot);
        // The net of this target is sized to 11 output bins before the first aim creates it.
        gun.resetOutputBins(11);
        gun.updateAim(ModularRobot.state, target, 2);
        NeuralNet net = gun.getNet(target);
        // A training target of -1 in every bin but +1 in the last one, index 10.
        double[] top = new double[11];
        Arrays.fill(top, -1);
        top[10] = 1;
        for (int i = 0; i < 300; i++) {
            net.setInputs(gun.inputs);
            net.train(top);
        }
        gun.updateAim(ModularRobot.state, target, 2);
        assertEquals(11, net.getOutputs().length);
        // With 11 bins, bin i stands for the guess factor i / 10 * 2 - 1, so bin 10 is 1.
        assertEquals(1.0, gun.getGuessFactor(), 1e-9);
    }

    @Test
    void aResolvedShotYieldsTheGuessFactorThatWouldHaveHitAndTheNetLearnsIt() {
        TestRobot robot = TestRobot.start();
        // The enemy is 300 east of the robot and drives north at 6, across the line of fire.
        robot.scan("e", 700, 300, 100, 0, 6);
        robot.tick(0);
        Target target = ModularRobot.hub.closestTarget;
        GFNeuralGun gun = new GFNeuralGun(new FeatureSet2(), 0.2, 0.1);
        gun.attach(robot);
        gun.updateAim(ModularRobot.state, target, 2);
        TargetedShot shot = shot(robot, gun, target, gun.aim());
        // Ticks until the shot stops needing updates, or up to time 29.
        for (long t = 1; t < 30 && shot.update(); t++) {
            robot.tick(t);
        }
        assertTrue(shot.isValid());

        // the guess factor, aimed from where we fired, points at where the target is now
        double gf = Gun.actualGuessFactor(shot.getTargetBearing(), shot.getCurrentTargetBearing(), shot.isTargetMovingCounterClockwise(), 2);
        assertTrue(Math.abs(gf) > 0.5 && Math.abs(gf) <= 1, "gf " + gf);
        assertEquals(shot.getCurrentTargetBearing(), Gun.aimAngleFor(shot.getTargetBearing(), gf, shot.isTargetMovingCounterClockwise(), 2), 1e-6);

        // Repeated training on the shot's own offset and input row moves the net's peak toward the
        // bin of gf.
        for (int i = 0; i < 200; i++) {
            gun.trainNet(target, shot, shot.getOffsets()[0], shot.getOffsetMatrix()[0], false, shot.getSpread());
        }
        NeuralNet net = gun.getNet(target);
        net.setInputs(shot.getOffsetMatrix()[0]);
        double[] outs = net.getOutputs();
        int peak = 0;
        for (int i = 0; i < outs.length; i++) {
            peak = outs[i] > outs[peak] ? i : peak;
        }
        // The peak must fall within one bin of gf's bin: with 11 bins, gf 0.8 gives (0.8 + 1) / 2
        // * 10 = 9.
        assertEquals((gf + 1) / 2 * (outs.length - 1), peak, 1.0);
    }
}
