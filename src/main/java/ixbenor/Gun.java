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
    protected String name = "abstract";
    protected int enemyDistance = 0;
    protected double aimAngle = 0;
    protected double guessFactor = 0;
    protected double peakValue = 0;
    protected double[] inputs = null;

    /**
     * Per-target stats keyed by name, created on first use.
     */
    private HashMap stats = new HashMap(10);
    // result flags of the last recorded wave
    private boolean hit = false;
    private boolean flagged = false;
    private boolean reverseFlagged = false;
    private boolean reverseHit = false;
    public Gun() {
    }

    public final void attach(ModularRobot mft) {
        log = mft.log;
    }

    public final void setShotCount(int i) {
        enemyDistance = i;
    }

    public final double aim() {
        return aimAngle;
    }

    public final double getHits() {
        return guessFactor;
    }

    public final double getLastAngle() {
        return peakValue;
    }

    public final double[] getAngles() {
        return inputs;
    }

    private TargetStats statsFor(Target e) {
        TargetStats ts = null;
        String key = e.getName();
        if ((ts = (TargetStats) stats.get(key)) == null) {
            ts = new TargetStats(this, key);
            stats.put(key, ts);
        }
        return ts;
    }
    /**
     * Clamps distance to 100..800 and maps it to buckets 0..7: 349 gives round(3.49) - 1 = 2, and
     * 360 gives 3. Stats arrays need at least 8 entries.
     */
    private static int bucketIndex(double distance) {
        return (int)Math.round(MathHelper.clamp(distance, 100, 800) / 100.0 - 1.0);
    }

    /**
     * Real shots, in the target's distance bucket: aims made as a bullet of ours was fired.
     */
    public final long getShotCount(Target e) {
        return statsFor(e).flagShots[bucketIndex(e.getDistance())];
    }

    public final long getHitCount(Target e) {
        return statsFor(e).flagHits[bucketIndex(e.getDistance())];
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

    /**
     * 0 for a bucket with no recorded shots.
     */
    public final double getHitRate(Target e) {
        TargetStats ts = statsFor(e);
        int index = bucketIndex(e.getDistance());
        if (ts.shots[index] < 1) {
            return 0;
        }
        return (double)ts.hits[index] / (double)ts.shots[index];
    }

    public final double getFlagRate(Target e) {
        TargetStats ts = statsFor(e);
        int index = bucketIndex(e.getDistance());
        if (ts.flagShots[index] < 1) {
            return 0;
        }
        return (double)ts.flagHits[index] / (double)ts.flagShots[index];
    }

    public abstract void updateAim(BotState f1, Target f2, double d);
    public void trainNet(Target opp, TargetedShot ew, double ban, double[] first, boolean ir, double cot) {
        recordOutcome(opp, ew, ban, ir, cot);
    }
    public final void recordOutcome(Target opp, TargetedShot ew, double ban, boolean irr, double cot) {
        // A hit or flag counts when its bearing is within cot of ban. An invalid wave adds nothing
        // to the stats and clears the reverse flags.
        hit = Math.abs(Vec2.normalizeAngle(ew.getDistanceFactor() - ban)) <= cot;
        flagged = Math.abs(Vec2.normalizeAngle(ew.getFlagBearing() - ban)) <= cot;
        if (ew.isValid()) {
            TargetStats ts = statsFor(opp);
            int index = bucketIndex(ew.getTargetDistance());
            ts.shots[index]++;
            if (flagged)
                ts.flagShots[index]++;
            reverseHit = hit;
            reverseFlagged = (irr && flagged && hit);
            if (reverseHit)
                ts.hits[index]++;
            if (reverseFlagged)
                ts.flagHits[index]++;
        } else {
            reverseHit = false;
            reverseFlagged = false;
        }
    }

    public final void decay(double retention) {
        Iterator i = stats.keySet().iterator();
        while (i.hasNext()) {
            TargetStats ts = (TargetStats)stats.get(i.next());
            for (int j = 0; j < ts.shots.length; j++) {
                // Only shots and hits are scaled; flag counts are left as they are. At retention
                // 0.9, 15 shots becomes round(13.5) = 14.
                ts.shots[j] = Math.round(retention * ts.shots[j]);
                ts.hits[j] = Math.round(retention * ts.hits[j]);
            }
        }
    }


    public final void printTargeting() {
        Iterator i = stats.keySet().iterator();
        DecimalFormat df = new DecimalFormat("0.00");
        TargetStats ts = null;
        while (i.hasNext()) {
            ts = (TargetStats)stats.get(i.next());
            StringBuffer line = new StringBuffer("");
            log.print("Targeting Stats for " + ts.name + " using (" + enemyDistance + ") " + name);
            for (int j = 0; j < ts.shots.length; j++) {
                line.append(" " + ts.flagHits[j] + "/" + ts.flagShots[j] + " (" +
                            df.format(((double)ts.flagHits[j] / (double)ts.flagShots[j]) * 100.0) + "%/" +
                            df.format(((double)ts.hits[j] / (double)ts.shots[j]) * 100.0) + "%) ");
            }
            log.print(line.toString());
        }
    }

    public void paintNet(Graphics2D g) {
    }
    /**
     * Single-entry caches keyed on the last inputs. They are static, so all guns share them.
     */
    private static double lastBulletVelocity = -1;
    private static double maxEscapeAngle = 0;
    public static double maxEscapeAngle(double bv) {
        if (bv != lastBulletVelocity) {
            lastBulletVelocity = bv;
            // Degrees from asin(8 / bullet speed). If bulletSpeed returns 11, this gives about
            // 46.7.
            maxEscapeAngle = Math.toDegrees(Math.asin(8.0 / MathUtil.bulletSpeed(bv)));
        }
        return maxEscapeAngle;
    }
    private static double lastDiff = Double.POSITIVE_INFINITY;
    private static double lastEscapeSpeed = -1;
    private static double escapeAngle = 0;
    private static boolean lastEscapeReverse = false;
    public static double actualGuessFactor(double from, double to, boolean reverse, double bulletPower) {
        double diff = to - from;
        // The cache compares the raw difference before normalising. The result is a fraction of
        // the max escape angle: 20 of 40 degrees gives 0.5, negated when reversed.
        if (diff != lastDiff || reverse != lastEscapeReverse || bulletPower != lastEscapeSpeed) {
            lastDiff = diff;
            lastEscapeReverse = reverse;
            lastEscapeSpeed = bulletPower;
            diff = Vec2.normalizeAngle(diff);
            diff *= (reverse) ? -1.0 : 1.0;
            escapeAngle = diff / Gun.maxEscapeAngle(bulletPower);
        }
        return escapeAngle;
    }

    private static double lastBase = Double.POSITIVE_INFINITY;
    private static double lastOffset = Double.POSITIVE_INFINITY;
    private static boolean lastOffsetReverse = false;
    private static double lastOffsetSpeed = -1;
    private static double offsetAngle = 0;
    public static double aimAngleFor(double base, double offset, boolean reverse, double bulletPower) {
        if (base != lastBase || offset != lastOffset || reverse != lastOffsetReverse || bulletPower != lastOffsetSpeed) {
            lastBase = base;
            lastOffset = offset;
            lastOffsetReverse = reverse;
            lastOffsetSpeed = bulletPower;
            // Inverse of getEscapeAngle: base 90, offset 0.5 and max 40 give 110, or 70 when
            // reversed.
            offsetAngle = offset * Gun.maxEscapeAngle(bulletPower);
            offsetAngle *= (reverse) ? -1.0 : 1.0;
            offsetAngle = Vec2.normalizeAngle(base + offsetAngle);
        }
        return offsetAngle;
    }
    // given an angle, find max escape angle in that direction
    private static double hitAngleEscape = 0;
    /**
     * Overwritten on every computeEscapeAngles call.
     */
    public static double hitAngle = 0;
    private static double missAngleEscape = 0;
    public static double missAngle = 0;
    /**
     * Aims at offset dir, no farther than the target or a wall. The target is stepped toward that
     * point until a bullet from us would have covered its distance, and the resulting fraction is
     * returned, limited to dir.
     */
    protected static double guessFactorLimit(BotState f, Target opp, double dir, double bulletPower) {
        Vec2 myLoc, fp;
        myLoc = f.getPosition();
        fp = myLoc.copy();
        double offsetAngle = Gun.aimAngleFor(opp.getAbsoluteBearing(), dir, opp.isMovingForward(), bulletPower);
        double bearDistance = Math.min(opp.getDistance(), f.wallDistance(myLoc, offsetAngle));
        fp.add(Vec2.fromPolar(bearDistance, offsetAngle));
        if (f.robot.log.isEnabled(3)) f.robot.log.drawCircle(fp, 18, (dir < 0) ? 2 : 1);
        MotionSimulator path = new MotionSimulator(opp, f.getFieldSize());
        double d=0;
        // Squared distances avoid a square root on each step.
        while (d*d < path.distanceSq(myLoc)) {
            path.moveToward(fp);
            d += MathUtil.bulletSpeed(bulletPower);
        }
        if (f.robot.log.isEnabled(3)) f.robot.log.drawCircle(path, 18, (dir < 0) ? 2 : 1);
        double escapeAngle = Gun.actualGuessFactor(opp.getAbsoluteBearing(), path.angleFrom(myLoc), opp.isMovingForward(), bulletPower);
        if (dir < 0) {
            return Math.max(dir, escapeAngle);
        }
        return Math.min(dir, escapeAngle);
    }
    public static double[] computeEscapeAngles(BotState f, Target opp, double bulletPower) {
        // Half the robot width as a fraction of the max escape angle widens both ends. With 18 at
        // 300 that is atan(0.06), about 3.4 degrees; with a max of 40 that is about 0.086.
        double aimer = Math.abs(Math.toDegrees(Math.atan(MathUtil.BOT_RADIUS / opp.getPredictedPosition().distance(f.getPosition()))));
        double ba = Gun.maxEscapeAngle(bulletPower);
        aimer /= ba;
        missAngle = guessFactorLimit(f, opp, 1.0, bulletPower) + aimer;
        hitAngle = guessFactorLimit(f, opp, -1.0, bulletPower) - aimer;
        missAngleEscape = Gun.aimAngleFor(opp.getAbsoluteBearing(), missAngle, opp.isMovingForward(), bulletPower);
        hitAngleEscape = Gun.aimAngleFor(opp.getAbsoluteBearing(), hitAngle, opp.isMovingForward(), bulletPower);
        // Absolute bearings come first, then the fractions; the hit side uses dir -1.
        return new double[] {hitAngleEscape, missAngleEscape, hitAngle, missAngle};
    }
}
