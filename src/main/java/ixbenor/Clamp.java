/*
 * Bounds a value between limit1 and limit2; the upper limit2 is tested first.
 */
package ixbenor;

public final class Clamp {
    public static final double clamp(double value, double limit1, double limit2) {
        if (value > limit2) {
            return limit2;
        }
        if (value < limit1) {
            return limit1;
        }
        return value;
    }
}
