/*
 * A point that can be changed: set, copyFrom and add change it in place, so code that keeps a
 * point must copy() it.
 */
package ixbenor;

/**
 * A point or offset on the battlefield. Angles are in degrees, Robocode's way: 0 is north and
 * they grow clockwise, so a distance d along angle a is (d sin a, d cos a).
 */
public class Vec2 {
    double x;
    double y;

    public Vec2() {
    }

    public Vec2(double x, double y) {
        set(x, y);
    }

    public Vec2 copy() {
        return new Vec2(x, y);
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Vec2 v) {
        set(v.x, v.y);
    }

    public final void add(Vec2 v) {
        set(x + v.x, y + v.y);
    }

    public final double distanceSq(Vec2 v) {
        double dx = x - v.x;
        double dy = y - v.y;
        return dx * dx + dy * dy;
    }

    public final double distance(Vec2 v) {
        return Math.sqrt(distanceSq(v));
    }

    /** Absolute angle of this point as seen from p (-180..180). */
    public final double angleFrom(Vec2 p) {
        // The x and y arguments of atan2 are swapped to get north-zero, clockwise angles. A point
        // at (1, 0) seen from (0, 0) is at 90°.
        return Math.toDegrees(Math.atan2(x - p.x, y - p.y));
    }

    /** Offset of length d along angle a. */
    public static Vec2 fromPolar(double d, double a) {
        double r = Math.toRadians(a);
        // fromPolar(1, 90) is about (1, 0), and fromPolar(1, 0) is (0, 1).
        return new Vec2(d * Math.sin(r), d * Math.cos(r));
    }

    /** The same angle within -180..180. */
    public static double normalizeAngle(double a) {
        a = normalizeHeading(a);
        return a > 180 ? a - 360 : a;
    }

    /** The same angle within 0..360. */
    public static double normalizeHeading(double a) {
        // Java's % keeps the sign, so -30 gives -30 here and then becomes 330. normalizeAngle then
        // turns 270 into -90 and leaves 180 as 180.
        a %= 360;
        return a < 0 ? a + 360 : a;
    }
}
