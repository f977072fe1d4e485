package ixbenor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import robocode.Bullet;
import robocode.HitByBulletEvent;

/**
 * Tracks bullet waves fired at this bot, records the guess factors of
 * bullets that hit it per enemy, and predicts where the nearest
 * wave is aimed so movement can try to avoid it.
 */
public final class BulletHitTracker extends EventAdapter {
    /** Current state data for owning robot. */
    private BotState state;

    /** Standard logging widget. */
    private DebugLog log;

    /** All currently detected "live" bullet waves. */
    private ArrayList<Wave> waves = new ArrayList<Wave>(100);

    /** Nearest wave still on its way. */
    private Wave nearestWave = null;

    /** Last bullet that hit us, matched against waves on update. */
    private Bullet hitBullet = null;

    /** Predicted aim point of the nearest wave. */
    private Vec2 aimPoint = null;

    /**
     * Map from bot name to Guess Factor stats per bot
     * so we don't corrupt stats when opponents change.
     */
    private HashMap<String,GuessFactorStats> statsByEnemy = new HashMap<String,GuessFactorStats>(10);

    public BulletHitTracker(ModularRobot robot) {
        super();
        robot.addModule(this);
        setRobot(robot);
    }

    /**
     * Refresh internal reference data and clear all waves.
     */
    public final void setRobot(ModularRobot robot) {
        // Waves are cleared, but statsByEnemy is kept, so stats for each enemy carry over.
        state = ModularRobot.state;
        log = robot.log;
        waves.clear();
    }

    /**
     * Remember the last bullet that hit us so it can be matched
     * to its wave on the next update.
     */
    @Override
    public final void onHitByBullet(HitByBulletEvent e) {
        // Only the latest hit is kept; updateWaves clears it on every run.
        hitBullet = e.getBullet();
    }

    @Override
    public final void onEnemyWave(Wave wave) {
        waves.add(wave);
    }

    /**
     * Update all waves, record hits, drop finished waves and
     * predict the aim point of the nearest remaining wave.
     */
    public final void updateWaves() {
        nearestWave = null;
        long best = Long.MAX_VALUE;
        for (Iterator<Wave> waveIter = waves.listIterator(); waveIter.hasNext(); ) {
            Wave wave = waveIter.next();
            wave.update();
            long ticksLeft = wave.getTimeToImpact();
            // A wave counts as the hit when it arrives this tick or last tick and its shooter
            // fired the bullet that hit us.
            if (ticksLeft < 1 && ticksLeft > -2 && hitBullet != null && hitBullet.getName().equals(wave.getShooterName())) {
                // create or update the tracking statistics for enemy
                GuessFactorStats gf = statsByEnemy.get(wave.getShooterName());
                if (gf == null) {
                    gf = new GuessFactorStats(this);
                    statsByEnemy.put(wave.getShooterName(), gf);
                }
                // calculate hit position relative to fire position
                double angleToHit = Vec2.normalizeAngle(BotState.getPosition().angleFrom(wave.getOrigin())
                        - wave.getTargetPosition().angleFrom(wave.getOrigin()));
                // adjust the angle sign for the orbit direction
                double orbitDir = Vec2.normalizeAngle(wave.getReferenceAngle()
                        - wave.getTargetPosition().angleFrom(wave.getOrigin()));
                if (orbitDir < 0) {
                    angleToHit = -angleToHit;
                }

                // Maximum escape angle is asin(8 / speed) in degrees, e.g. speed 14 gives
                // asin(0.571) ≈ 34.8.
                double guessFactor = angleToHit / Math.toDegrees(Math.asin(MathUtil.MAX_VELOCITY / wave.getSpeed()));
                gf.addHit(guessFactor);
	        if (log.isEnabled(5)) {
	            log.print("Recorded hit @ " + guessFactor + " (ang=" + angleToHit +
	                            " dir=" + orbitDir + ")");
	        }

	        if (wave == nearestWave) {
	            nearestWave = null;
	        }
                // do not consider this wave any further since it hit us
                waveIter.remove();
            } else if (wave == null || wave.isDone() || wave.isDiscarded()) {
                waveIter.remove();
            } else {
                // keep the wave and pick the one arriving soonest
                if (wave != nearestWave && ticksLeft > 0
                        && ticksLeft < best) {
                    best = ticksLeft;
                    nearestWave = wave;
                }
            }
        }

        // predict the aim point of the chosen wave from stored stats
        if (nearestWave != null) {
            GuessFactorStats gf = statsByEnemy.get(nearestWave.getShooterName());
            if (gf == null) {
                gf = new GuessFactorStats(this);
                statsByEnemy.put(nearestWave.getShooterName(), gf);
            }
            // Escape angle used to turn the stored guess factor back into an angle.
            double maxEscapeAngle = Math.toDegrees(Math.asin(MathUtil.MAX_VELOCITY / nearestWave.getSpeed()));
	         double guessFactor = gf.peakFactor(
                Math.toDegrees(Math.atan(MathUtil.BOT_RADIUS / nearestWave.getOrigin().distance(BotState.getPosition())))
                       / maxEscapeAngle);

	        double angle = guessFactor * maxEscapeAngle;
	        double orbitDir = Vec2.normalizeAngle(nearestWave.getReferenceAngle()
                    - nearestWave.getTargetPosition().angleFrom(nearestWave.getOrigin()));
	        // adjust the angle sign for the orbit direction
	        if (orbitDir < 0) {
	            angle = -angle;
	        }
            // project the wave's current distance from its origin along the predicted angle
            double interceptHeading = nearestWave.getTargetPosition().angleFrom(nearestWave.getOrigin()) + angle;
            Vec2 bulletPosition = new Vec2(nearestWave.getOrigin().getX(), nearestWave.getOrigin().getY());

            interceptHeading = Vec2.normalizeAngle(interceptHeading);
            bulletPosition.add(Vec2.fromPolar(nearestWave.getSpeed() * nearestWave.getAge(),
                                           interceptHeading));

            if (log.isEnabled(2)) {
                log.drawCircle(bulletPosition, 5.0, 0);
            }
	        aimPoint = bulletPosition;
        } else {
            aimPoint = null;
        }

        // Cleared every update so a hit can match at most once.
        hitBullet = null;
    }

    /**
     * Simulate moving both ways perpendicular to the nearest wave for up
     * to 15 ticks and return the larger of the two closest distances
     * to its predicted bullet position.
     * Returns Double.POSITIVE_INFINITY when no wave to avoid.
     */
    protected final double predictMiss(MotionSimulator path) {
        // squared safety distance around the bullet
        double r = MathUtil.BOT_RADIUS * 1.5;
        // Squared, to compare with distanceSq without a square root.
        double safety = r * r;

        // closest point of approach
        double cpa = Double.POSITIVE_INFINITY;

        if (aimPoint == null) {
            return cpa;
        }

	     // Two copies: index 0 steps forward at +2 and index 1 steps back at -2; path itself
	     // is not moved.
	     MotionSimulator[] sims = { path.copy(), path.copy() };

        // Bullet position starts at the predicted aim point and moves one tick along the aim
        // bearing.
        Vec2 pos = aimPoint.copy();
	Vec2 enemyPos = nearestWave == null ? null : nearestWave.getOrigin();
	double bulletSpeed = nearestWave == null ? 0 : nearestWave.getSpeed();
	double aimAngle = ((aimPoint == null || nearestWave == null)
			   ? 0 : aimPoint.angleFrom(nearestWave.getOrigin()));

        // bullet travel per tick
        Vec2 step = Vec2.fromPolar(bulletSpeed, aimAngle);
        pos.add(step);

        long t = 0;

        boolean[] hit = { false, false };
        boolean[] miss = { false, false };
        double bestDistSq[] = { Double.POSITIVE_INFINITY,
                                Double.POSITIVE_INFINITY };
        double originDistSq[] = { 0, 0 };
        double startDistance = pos.distance(enemyPos);
        double bulletDist = 0;
	// move perpendicular to the bullet path, on the side we are facing
	double normal = Vec2.normalizeAngle(aimAngle + 90.0);
	if (Math.abs(Vec2.normalizeAngle(normal - sims[0].heading)) > 90) {
	    normal = Vec2.normalizeAngle(normal - 180);
	}

        // Runs at most 16 ticks, t = 0 to 15.
        for (bulletDist = startDistance;
             t <= 15;
	     ++t) {
            bulletDist = startDistance + bulletSpeed * t;
            // The wave radius minus BOT_RADIUS, squared; once a simulated position is closer to
            // the origin than this, the bullet has passed it.
            double safeDistSq = (bulletDist - MathUtil.BOT_RADIUS) * (bulletDist - MathUtil.BOT_RADIUS);
            for (int dir = 0; dir <= 1; ++dir) {
                // skip directions already decided
                if (!hit[dir] && !miss[dir]) {
                    // Holds the closest approach until this direction is decided, or 0 on a hit.
                    bestDistSq[dir] = Math.min(bestDistSq[dir], pos.distanceSq(sims[dir]));
                    originDistSq[dir] = enemyPos.distanceSq(sims[dir]);
                    if (bestDistSq[dir] < safety) {
                        hit[dir] = true;
                        bestDistSq[dir] = 0;
                    } else if (safeDistSq > originDistSq[dir]) {
                        // bullet has passed us
                        miss[dir] = true;
                    }
                }
            }

            if (log.isEnabled(2)) {
                log.drawCircle(pos, MathUtil.BOT_RADIUS / 4.0, 2);
            }

            // stop now if both directions have hit or missed
            if ((hit[0] || miss[0])
                    && (hit[1] || miss[1])) {
                break;
            }
            sims[0].advance(Vec2.normalizeAngle(normal - sims[0].heading),
                                 2.0, 1);
            sims[1].advance(Vec2.normalizeAngle(normal - sims[1].heading),
                                 -2.0, 1);
            pos.add(step);
        }
        if (log.isEnabled(3)) {
            log.drawCircle(sims[0], MathUtil.BOT_RADIUS,
                    (hit[0] == true) ? 0 : 2);
            log.drawCircle(sims[1], MathUtil.BOT_RADIUS,
                    (hit[1] == true) ? 0 : 2);
        }

        // Larger of the two sides; a side that is hit contributes 0, so the result reflects the
        // better escape direction.
        return Math.sqrt(Math.max(bestDistSq[0], bestDistSq[1]));
    }
}
