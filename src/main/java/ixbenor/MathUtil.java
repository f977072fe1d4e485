/*
 * These are static functions and constants, with no state. The robot and its movement and gun code
 * call them. Wall geometry assumes a robot's centre stays BOT_RADIUS inside the field.
 */
package ixbenor;

/**
 * Robocode's rules of movement, bullets and guns, and the field geometry built on them. Angles
 * are in degrees, as in Vec2.
 */
public final class MathUtil {
    /** Half the width of a robot: its centre never comes closer to a wall. */
    public static final double BOT_RADIUS = 18;
    public static final double ROBOT_SIZE = 36;
    public static final double MAX_VELOCITY = 8;

    /**
     * Distance that a robot's centre at pos can travel along angle a before its body meets a wall
     * of a field of the given size (negative when it is already closer).
     */
    public static double wallDistance(Vec2 pos, double a, Vec2 fieldSize) {
        Vec2 step = Vec2.fromPolar(1, a);
        // Each axis gives the distance along the ray to its inset wall, and an axis with no
        // movement gives infinity. From (100, 300) heading 270°, dx = (18 - 100) / -1 = 82. dy is
        // huge because cos 270° is almost 0, so the result is 82.
        double dx = step.x > 0 ? (fieldSize.x - BOT_RADIUS - pos.x) / step.x
                : step.x < 0 ? (BOT_RADIUS - pos.x) / step.x : Double.POSITIVE_INFINITY;
        double dy = step.y > 0 ? (fieldSize.y - BOT_RADIUS - pos.y) / step.y
                : step.y < 0 ? (BOT_RADIUS - pos.y) / step.y : Double.POSITIVE_INFINITY;
        return Math.min(dx, dy);
    }

    /** True if pos is at least margin from every wall. */
    public static boolean isClearOfWalls(Vec2 pos, Vec2 fieldSize, double margin) {
        return pos.x >= margin && pos.y >= margin
                && pos.x <= fieldSize.x - margin && pos.y <= fieldSize.y - margin;
    }

    public static double bulletSpeed(double power) {
        // Power 3 gives speed 11 and power 0.1 gives speed 19.7.
        return 20 - 3 * power;
    }

    public static double bulletDamage(double power) {
        // Power 1 gives damage 4, and power 3 gives 12 + 4 = 16.
        return 4 * power + Math.max(0, 2 * (power - 1));
    }

    public static double getGunHeat(double power) {
        // Power 3 gives heat 1.6. Shot inverts this formula to recover the power.
        return 1 + power / 5;
    }

    /** The most a robot moving at velocity may turn in one tick. */
    public static double limitTurn(double turn, double velocity) {
        // A stopped robot may turn 10°, but at speed 8 it may turn only 4°.
        double max = 10 - 0.75 * Math.abs(velocity);
        return MathHelper.clamp(turn, -max, max);
    }

    public static double limitVelocity(double velocity) {
        return MathHelper.clamp(velocity, -MAX_VELOCITY, MAX_VELOCITY);
    }

    /** A velocity change: up to 1 when speeding up, up to 2 when braking. */
    public static double limitAcceleration(double accel, double velocity) {
        // Opposite signs mean braking. At velocity 0 the product is 0, so the limit is 1.
        double max = (velocity * accel < 0) ? 2 : 1;
        return MathHelper.clamp(accel, -max, max);
    }

    /** Distance covered while braking to a stop from velocity. */
    public static double stopDistance(double velocity) {
        double distance = 0;
        // The sum starts at the speed left after the first braking tick. From speed 8 the speeds
        // are 6, 4 and 2, for a total of 12.
        for (double speed = Math.abs(velocity) - 2; speed > 0; speed -= 2) {
            distance += speed;
        }
        return distance;
    }

    /** The fastest velocity, signed like velocity, that can still stop within dist. */
    public static double targetVelocity(double velocity, double dist) {
        // braking by 2 a tick from speed v covers v + (v - 2) + ... = v (v + 2) / 4
        double speed = Math.min(MAX_VELOCITY, Math.sqrt(1 + 4 * Math.abs(dist)) - 1);
        return (velocity < 0) ? -speed : speed;
    }

    /** The fastest speed at which a robot may still turn by turnRate in one tick. */
    public static double maxVelocityFor(double turnRate) {
        // This undoes limitTurn's formula. A turn of 4° allows 6 / 0.75 = 8, and a turn of 10° or
        // more allows 0.
        return MathHelper.clamp((10 - Math.abs(turnRate)) / 0.75, 0, MAX_VELOCITY);
    }
}
