/*
 * Each round the robot attaches its modules, then runs the same loop every tick: choose a target,
 * steer the radar, train each gun on its finished virtual shots, move, then aim and maybe fire.
 * The modules live in static fields, so they and what they have learned last the whole battle.
 * Only the target selector is made again each round. The gun list and the shot lists are matched
 * by index. Training runs before aiming, so a shot is first checked on the tick after it is
 * recorded.
 */
package ixbenor;

import java.awt.Graphics2D;
import java.util.ArrayList;

import robocode.Bullet;

/**
 * The robot that Robocode loads. It makes its modules in the first round and hands them to the
 * robot object of every later round: a radar that keeps every enemy scanned, TargetSelector for the target,
 * DistanceSelector for bullet power, a neural guess factor gun and a head-on gun chosen between
 * by WeightedTargeter, and CornerMovement. Each tick every gun aims and leaves a virtual shot
 * (TargetedShot); the shots that pass their target train the gun that aimed them.
 */
public class Bot extends ModularRobot {
    /**
     * Being null here is also the first-round flag that setUp tests before building anything.
     */
    private static ArrayList<Gun> guns = null;
    /**
     * List i holds the virtual shots of gun i, and setUp also gives gun i the slot number i.
     */
    private static ArrayList<ArrayList<TargetedShot>> shots;
    private static WeightedTargeter chooser;
    private static DistanceSelector power;
    private static CornerMovement movement;
    private TargetSelector selector;

    @Override
    protected void setUp() {
        if (guns == null) {
            guns = new ArrayList<Gun>();
            guns.add(new GFNeuralGun(new FeatureSet2(), 0.2, 0.1));
            guns.add(new HeadOnGun());
            shots = new ArrayList<ArrayList<TargetedShot>>();
            chooser = new WeightedTargeter();
            power = new DistanceSelector(this, 100);
            movement = new CornerMovement(this, new PathPlanner(this));
            for (int i = 0; i < guns.size(); i++) {
                guns.get(i).setSlot(i);
                shots.add(new ArrayList<TargetedShot>());
            }
        }
        // The guns are attached to the new robot object every round, and the old shots are dropped
        // so nothing from the last round is trained on.
        for (int i = 0; i < guns.size(); i++) {
            guns.get(i).attach(this);
            shots.get(i).clear();
        }
        power.attach(this);
        movement.setRobot(this);
        selector = new TargetSelector(this);
    }

    @Override
    protected void tick() {
        // getTarget() only returns what selectTarget() chose, so the order of these two calls
        // matters.
        selector.selectTarget();
        Target target = selector.getTarget();
        context.target = target;
        turnRadar(target);
        for (int i = 0; i < guns.size(); i++) {
            train(guns.get(i), shots.get(i));
        }
        movement.onTick(target);
        // Nothing is aimed or recorded on a tick with no tracked target.
        if (target != null && target.isTracked()) {
            aimAndFire(target);
        }
    }

    /**
     * Against a last enemy seen lately, sweeps the radar across it so that it is scanned every
     * tick; otherwise keeps the radar turning, so that every enemy is scanned in turn.
     */
    private void turnRadar(Target target) {
        if (getOthers() == 1 && target != null && target.isScannedWithin(3)) {
            // Doubling the offset makes the radar sweep past the target. For example, a target 10°
            // right of the radar turns it 20°, so the beam crosses the enemy and scans it again.
            setTurnRadarRight(2 * Vec2.normalizeAngle(target.getAbsoluteBearing() - getRadarHeading()));
        } else {
            // An endless turn keeps the radar spinning until the lock branch gives it a new
            // command.
            setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
        }
    }

    /** Trains gun on its virtual shots that have passed their targets. */
    private void train(Gun gun, ArrayList<TargetedShot> gunShots) {
        // Going backwards lets remove(i) run without skipping the next shot.
        for (int i = gunShots.size() - 1; i >= 0; i--) {
            TargetedShot shot = gunShots.get(i);
            if (!shot.update()) {
                if (shot.isValid()) {
                    // Each shot holds one aim only, because aimAndFire builds one-element arrays,
                    // so index 0 is the whole record.
                    gun.trainNet(shot.target, shot, shot.getOffsets()[0], shot.getOffsetMatrix()[0],
                        shot.isFired(), shot.getSpread());
                }
                // A finished shot is dropped whether it was valid and trained on or not.
                gunShots.remove(i);
            }
        }
    }

    /** Aims every gun, turns to the chosen gun's aim and fires when the gun is cool and on target. */
    private void aimAndFire(Target target) {
        double bulletPower = power.getBulletPower();
        // This is the angle the enemy's body takes up, and it also serves as the gun-turn
        // tolerance. At distance 400 it is atan(18/400) ≈ 2.58°.
        double spread = Math.toDegrees(Math.atan(MathUtil.BOT_RADIUS / target.getDistance()));
        TargetedShot[] aims = new TargetedShot[guns.size()];
        for (int i = 0; i < guns.size(); i++) {
            Gun gun = guns.get(i);
            gun.updateAim(state, target, bulletPower);
            // A virtual shot is recorded every tick, even when no real bullet leaves, so the guns
            // keep training while the gun is cooling.
            aims[i] = new TargetedShot(this, target, bulletPower, spread, new double[] { gun.aim() },
                new double[][] { gun.inputs }, true);
            shots.get(i).add(aims[i]);
        }
        double aim = chooser.choose(target, guns);
        setTurnGunRight(Vec2.normalizeAngle(aim - getGunHeading()));
        // The gun fires only if the mode allows it, the power is at least Robocode's minimum of
        // 0.1, the gun is cool and the leftover turn is within the enemy's angular width.
        if (getMode() != RobotMode.NoFire && bulletPower >= 0.1 && BotState.isGunReady()
                && Math.abs(getGunTurnRemaining()) <= spread) {
            // Robocode returns null when no bullet could be fired, and FiredBullet and Shot allow
            // for that.
            Bullet bullet = setFireBullet(bulletPower);
            FiredBullet fired = new FiredBullet(target.getName(), bullet);
            hub.broadcast(m -> m.onBulletFired(fired));
            // Every gun's shot for this tick is marked as fired, not just the chosen gun's.
            for (TargetedShot shot : aims) {
                shot.fire();
            }
            chooser.reset();
        }
    }

    @Override
    public void onPaint(Graphics2D g) {
        super.onPaint(g);
        for (Gun gun : guns) {
            gun.paintNet(g);
        }
    }

    @Override
    protected void endRound() {
        // The super call marks the round over and prints the modules' stats before each gun prints
        // its targeting.
        super.endRound();
        for (Gun gun : guns) {
            gun.printTargeting();
        }
    }
}
