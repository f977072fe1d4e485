/*
 * The real-bullet constructor leaves target null, and then update() only reflects Robocode's
 * bullet. The virtual constructor sets target, so update() compares the wave's radius with the
 * distance from the origin to the target's predicted position. Until update() runs, active is
 * true, so isHit and isMissed mean something only after the first update.
 */
package ixbenor;

import robocode.Bullet;

/**
 * A shot of ours in flight: either a real bullet fired at a named enemy, or a virtual bullet
 * (see TargetedShot) whose wave is followed until it passes its target.
 */
public class Shot {
    protected ModularRobot robot;
    protected DebugLog log;
    protected Target target;
    protected Vec2 origin;
    protected double velocity;
    protected long fireTime;
    protected long flightTime = 0;
    /**
     * -1 until the first update.
     */
    protected long lastUpdateTime = -1;
    protected boolean active = true;
    protected int fireMode = 0;
    protected boolean autoFire = true;

    private String targetName;
    private Bullet bullet;

    /** A real bullet fired at targetName; a null bullet means no bullet left the gun. */
    public Shot(ModularRobot robot, String targetName, Bullet bullet) {
        this.robot = robot;
        this.log = robot.log;
        this.targetName = targetName;
        this.bullet = bullet;
    }

    /** A virtual bullet fired now from origin at target; the gun heat it costs gives its power. */
    public Shot(ModularRobot robot, Target target, Vec2 origin, double gunHeat) {
        // The bullet is null and the target is set, which is what makes the shot virtual.
        this(robot, target.getName(), null);
        this.target = target;
        this.origin = origin.copy();
        // Heat 1.6 gives power (1.6 - 1) × 5 = 3, so the speed is 11.
        this.velocity = MathUtil.bulletSpeed((gunHeat - 1) * 5);
        this.fireTime = BotState.getTime();
    }

    /** Brings the shot up to the current tick; returns true while it is still in flight. */
    public boolean update() {
        lastUpdateTime = BotState.getTime();
        flightTime = lastUpdateTime - fireTime;
        if (target == null) {
            // A null bullet, which means nothing was fired, turns inactive on the first update.
            active = bullet != null && bullet.isActive();
        } else {
            // The shot stays in flight while the wave's radius is short of the target. At speed 11
            // after 30 ticks the radius is 330, so a target 400 away is still ahead.
            active = target.isTracked()
                && velocity * flightTime < origin.distance(target.getPredictedPosition());
        }
        return active;
    }

    public final double getBulletSpeed() {
        return velocity;
    }

    public final boolean isHit() {
        return !active && bullet != null && targetName.equals(bullet.getVictim());
    }

    public final boolean isMissed() {
        return !active && bullet != null && !targetName.equals(bullet.getVictim());
    }

    public final boolean isCancelled() {
        // This is true only for a real-bullet shot made with a null bullet.
        return bullet == null && target == null;
    }

    public final boolean isDone() {
        return !active;
    }

    /** True for a virtual bullet whose target is no longer tracked. */
    public final boolean isDiscarded() {
        return target != null && !target.isTracked();
    }
}
