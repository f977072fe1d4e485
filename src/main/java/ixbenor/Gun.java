/*
 * Aims at a target and keeps per-opponent, per-distance-bucket hit statistics for one aiming
 * method. A subclass's updateAim fills aimAngle, guessFactor and peakValue. recordOutcome later
 * scores each aim against where the target went, counting virtual results for every aim and real
 * ones tied to the fired aim. decay shrinks only the virtual counts. The static helpers convert
 * between absolute bearings and guess factors (fractions of the maximum escape angle) and estimate
 * the escape actually reachable before walls; each memoizes its last inputs in static fields
 * shared by every gun.
 */
package ixbenor;

import java.awt.Graphics2D;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;

// use to keep track of stats and aim weapon based on targeting algorithm

public abstract class Gun {
    /**
     * The robot's log.
     */
    protected DebugLog log = null;
    /**
     * Shown in printTargeting's header; subclasses set name, as HeadOnGun does.
     */
    protected String name = "abstract";
    protected int slot = 0;
    /**
     * Results of the last updateAim: absolute aim bearing in degrees, its guess factor, and a
     * strength value (HeadOnGun stores its hit rate).
     */
    protected double aimAngle = 0;
    protected double guessFactor = 0;
    protected double peakValue = 0;
    protected double[] inputs = null;

    /**
     * Keyed by opponent name; entries are created on first lookup by statsFor.
     */
    private HashMap<String, TargetStats> stats = new HashMap<String, TargetStats>(10);
    // result flags of the last recorded shot
    private boolean hit = false;
    private boolean realShot = false;
    private boolean recordedRealHit = false;
    private boolean recordedHit = false;
    public Gun() {
    }

    /**
     * log stays null until this runs, and printTargeting writes to it.
     */
    public final void attach(ModularRobot robot) {
        log = robot.log;
    }

    public final void setSlot(int i) {
        slot = i;
    }

    public final double aim() {
        return aimAngle;
    }

    public final double getGuessFactor() {
        return guessFactor;
    }

    public final double getPeakValue() {
        return peakValue;
    }

    public final double[] getInputs() {
        return inputs;
    }

    /**
     * Creates stats the first time a name is seen, so every getter works for an opponent not yet
     * recorded.
     */
    private TargetStats statsFor(Target e) {
        TargetStats ts = null;
        String key = e.getName();
        if ((ts = stats.get(key)) == null) {
            ts = new TargetStats(this, key);
            stats.put(key, ts);
        }
        return ts;
    }
    /**
     * Distance to bucket 0..7: clamp to 100..800, divide by 100, subtract 1, round. 149 gives
     * round(0.49) = 0, 150 gives round(0.5) = 1, and 1000 gives 7.
     */
    private static int bucketIndex(double distance) {
        return (int)Math.round(MathHelper.clamp(distance, 100, 800) / 100.0 - 1.0);
    }

    /**
     * Real shots, in the target's distance bucket: aims made as a bullet of ours was fired.
     */
    public final long getShotCount(Target e) {
        // Reads the bucket for the target's current distance, while recordOutcome files each shot
        // by its distance at firing, so a count can come from a different bucket than a shot was
        // stored in.
        return statsFor(e).realShots[bucketIndex(e.getDistance())];
    }

    public final long getHitCount(Target e) {
        return statsFor(e).realHits[bucketIndex(e.getDistance())];
    }

    /**
     * Virtual shots, in the target's distance bucket: every aim of this gun, fired or not.
     */
    public final long getVirtualShotCount(Target e) {
        return statsFor(e).shots[bucketIndex(e.getDistance())];
    }

    public final long getVirtualHitCount(Target e) {
        return statsFor(e).hits[bucketIndex(e.getDistance())];
    }

    public final double getHitRate(Target e) {
        TargetStats ts = statsFor(e);
        int index = bucketIndex(e.getDistance());
        // An empty bucket returns 0 instead of dividing by zero; 3 hits over 12 shots gives 0.25.
        if (ts.shots[index] < 1) {
            return 0;
        }
        return (double)ts.hits[index] / ts.shots[index];
    }

    public final double getRealHitRate(Target e) {
        TargetStats ts = statsFor(e);
        int index = bucketIndex(e.getDistance());
        if (ts.realShots[index] < 1) {
            return 0;
        }
        return (double)ts.realHits[index] / ts.realShots[index];
    }

    public abstract void updateAim(BotState state, Target target, double bulletPower);
    /**
     * The base version only records the outcome; since it is not final, a subclass can override it
     * to also use shotInputs.
     */
    public void trainNet(Target target, TargetedShot shot, double aim, double[] shotInputs, boolean fired, double tolerance) {
        recordOutcome(target, shot, aim, fired, tolerance);
    }
    public final void recordOutcome(Target target, TargetedShot shot, double aim, boolean fired, double tolerance) {
        // A hit, or a real shot, counts when its bearing is within tolerance of aim. An invalid shot
        // adds nothing to the stats and clears the recorded flags.
        hit = Math.abs(Vec2.normalizeAngle(shot.getCurrentTargetBearing() - aim)) <= tolerance;
        realShot = Math.abs(Vec2.normalizeAngle(shot.getFiredAim() - aim)) <= tolerance;
        if (shot.isValid()) {
            TargetStats ts = statsFor(target);
            // Filed under the distance when the shot was taken, not the target's current distance.
            int index = bucketIndex(shot.getTargetDistance());
            ts.shots[index]++;
            // realShots grows whenever the aim agreed with the fired aim, while a real hit also
            // needs the shot to have been fired and to have hit.
            if (realShot)
                ts.realShots[index]++;
            recordedHit = hit;
            recordedRealHit = (fired && realShot && hit);
            if (recordedHit)
                ts.hits[index]++;
            if (recordedRealHit)
                ts.realHits[index]++;
        } else {
            recordedHit = false;
            recordedRealHit = false;
        }
    }

    /**
     * A count of 1 at retention 0.4 rounds to 0, so a rarely used bucket can empty out, after
     * which getHitRate returns 0 for it.
     */
    public final void decay(double retention) {
        Iterator i = stats.keySet().iterator();
        while (i.hasNext()) {
            TargetStats ts = stats.get(i.next());
            for (int j = 0; j < ts.shots.length; j++) {
                // Only shots and hits are scaled; real counts are left as they are. At retention
                // 0.9, 15 shots becomes round(13.5) = 14.
                ts.shots[j] = Math.round(retention * ts.shots[j]);
                ts.hits[j] = Math.round(retention * ts.hits[j]);
            }
        }
    }


    /**
     * Prints one header and one line per opponent; each bucket shows real hits over real shots,
     * then the real and virtual hit percentages.
     */
    public final void printTargeting() {
        Iterator i = stats.keySet().iterator();
        DecimalFormat df = new DecimalFormat("0.00");
        TargetStats ts = null;
        while (i.hasNext()) {
            ts = stats.get(i.next());
            StringBuffer line = new StringBuffer("");
            log.print("Targeting Stats for " + ts.name + " using (" + slot + ") " + name);
            for (int j = 0; j < ts.shots.length; j++) {
                line.append(" " + ts.realHits[j] + "/" + ts.realShots[j] + " (" +
                            df.format(((double)ts.realHits[j] / ts.realShots[j]) * 100.0) + "%/" +
                            df.format(((double)ts.hits[j] / ts.shots[j]) * 100.0) + "%) ");
            }
            log.print(line.toString());
        }
    }

    public void paintNet(Graphics2D g) {
    }
    /**
     * The memo starts at -1, which is no valid bullet power, so the first call computes.
     */
    private static double lastMaxEscapePower = -1;
    private static double maxEscapeAngle = 0;
    /**
     * Angle in degrees is asin of top robot speed over bullet speed, the widest bearing a
     * full-speed target can reach before the bullet arrives; a ratio of 0.5 gives 30.
     */
    public static double maxEscapeAngle(double bulletPower) {
        if (bulletPower != lastMaxEscapePower) {
            lastMaxEscapePower = bulletPower;
            maxEscapeAngle = Math.toDegrees(Math.asin(MathUtil.MAX_VELOCITY / MathUtil.bulletSpeed(bulletPower)));
        }
        return maxEscapeAngle;
    }
    private static double lastDiff = Double.POSITIVE_INFINITY;
    private static double lastEscapePower = -1;
    private static double lastGuessFactor = 0;
    private static boolean lastEscapeReverse = false;
    /**
     * Normalized bearing change, negated when reverse, divided by the max escape angle: a change
     * of 20 with a maximum of 40 gives 0.5, or -0.5 reversed. The memo compares the raw
     * difference, so (10, 30) and (50, 70) reuse one result.
     */
    public static double actualGuessFactor(double from, double to, boolean reverse, double bulletPower) {
        double diff = to - from;
        if (diff != lastDiff || reverse != lastEscapeReverse || bulletPower != lastEscapePower) {
            lastDiff = diff;
            lastEscapeReverse = reverse;
            lastEscapePower = bulletPower;
            diff = Vec2.normalizeAngle(diff);
            diff *= (reverse) ? -1.0 : 1.0;
            lastGuessFactor = diff / Gun.maxEscapeAngle(bulletPower);
        }
        return lastGuessFactor;
    }

    private static double lastBase = Double.POSITIVE_INFINITY;
    private static double lastOffset = Double.POSITIVE_INFINITY;
    private static boolean lastOffsetReverse = false;
    private static double lastOffsetPower = -1;
    private static double offsetAngle = 0;
    public static double aimAngleFor(double base, double offset, boolean reverse, double bulletPower) {
        // Recomputes only when one of the four inputs differs from the last call made by any gun.
        if (base != lastBase || offset != lastOffset || reverse != lastOffsetReverse || bulletPower != lastOffsetPower) {
            lastBase = base;
            lastOffset = offset;
            lastOffsetReverse = reverse;
            lastOffsetPower = bulletPower;
            // Inverse of actualGuessFactor: base 90, offset 0.5 and max 40 give 110, or 70 when
            // reversed.
            offsetAngle = offset * Gun.maxEscapeAngle(bulletPower);
            offsetAngle *= (reverse) ? -1.0 : 1.0;
            offsetAngle = Vec2.normalizeAngle(base + offsetAngle);
        }
        return offsetAngle;
    }
    // given an angle, find max escape angle in that direction
    private static double minGuessAngle = 0;
    /**
     * Public results of the latest computeEscapeAngles call, overwritten on every call.
     */
    public static double minGuessFactor = 0;
    private static double maxGuessAngle = 0;
    public static double maxGuessFactor = 0;
    /**
     * For dir 1 or -1 (full escape to one side), sets an aim point along that bearing, then
     * simulates the target driving toward it until our bullet's travel reaches the target. Returns
     * the guess factor where the target ended up, clipped so it never goes past dir; walls that
     * cut the run short give a smaller magnitude.
     */
    protected static double guessFactorLimit(BotState state, Target target, double dir, double bulletPower) {
        Vec2 myLoc, aimPoint;
        myLoc = state.getPosition();
        aimPoint = myLoc.copy();
        double offsetAngle = Gun.aimAngleFor(target.getAbsoluteBearing(), dir, target.isMovingCounterClockwise(), bulletPower);
        // Capped at the wall distance along that bearing, so the aim point stays inside the field.
        double aimDistance = Math.min(target.getDistance(), state.wallDistance(myLoc, offsetAngle));
        aimPoint.add(Vec2.fromPolar(aimDistance, offsetAngle));
        if (state.robot.log.isEnabled(3)) state.robot.log.drawCircle(aimPoint, MathUtil.BOT_RADIUS, (dir < 0) ? 2 : 1);
        MotionSimulator path = new MotionSimulator(target, state.getFieldSize());
        double bulletDistance=0;
        // Squared distances avoid a square root; each pass moves the target one step and the
        // bullet one tick of travel.
        while (bulletDistance*bulletDistance < path.distanceSq(myLoc)) {
            path.moveToward(aimPoint);
            bulletDistance += MathUtil.bulletSpeed(bulletPower);
        }
        if (state.robot.log.isEnabled(3)) state.robot.log.drawCircle(path, MathUtil.BOT_RADIUS, (dir < 0) ? 2 : 1);
        double reachedGuessFactor = Gun.actualGuessFactor(target.getAbsoluteBearing(), path.angleFrom(myLoc), target.isMovingCounterClockwise(), bulletPower);
        // For dir -1, max keeps the result at or above -1; for dir 1, min keeps it at or below 1.
        if (dir < 0) {
            return Math.max(dir, reachedGuessFactor);
        }
        return Math.min(dir, reachedGuessFactor);
    }
    /**
     * Each side's reachable factor is widened by the target's angular half-width, so the range
     * includes bearings that would still hit its edge.
     */
    public static double[] computeEscapeAngles(BotState state, Target target, double bulletPower) {
        // With BOT_RADIUS over distance at 0.1, atan gives about 5.71 degrees; a 40 degree max
        // escape then makes widthFactor about 0.143.
        double widthFactor = Math.abs(Math.toDegrees(Math.atan(MathUtil.BOT_RADIUS / target.getPredictedPosition().distance(state.getPosition()))));
        widthFactor /= Gun.maxEscapeAngle(bulletPower);
        maxGuessFactor = guessFactorLimit(state, target, 1.0, bulletPower) + widthFactor;
        minGuessFactor = guessFactorLimit(state, target, -1.0, bulletPower) - widthFactor;
        maxGuessAngle = Gun.aimAngleFor(target.getAbsoluteBearing(), maxGuessFactor, target.isMovingCounterClockwise(), bulletPower);
        minGuessAngle = Gun.aimAngleFor(target.getAbsoluteBearing(), minGuessFactor, target.isMovingCounterClockwise(), bulletPower);
        // Absolute bearings come first, then the fractions; the min side uses dir -1.
        return new double[] {minGuessAngle, maxGuessAngle, minGuessFactor, maxGuessFactor};
    }
}
