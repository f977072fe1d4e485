/*
 * Subclasses decide when the bullet reaches us and set elapsed and timeRemaining. update() also
 * keeps the age and the sticky done flag.
 */
package ixbenor;

/**
 * A bullet fired at us from source by a shooter, followed tick by tick until it has reached our
 * position.
 */
public abstract class Projectile {
    protected ModularRobot robot;
    protected Target shooter;
    /** Where the bullet was fired from. */
    protected Vec2 source;
    protected double speed;
    protected long fireTime;
    protected long age = 0;
    /** Set by isExpired(): ticks flown, and ticks left until it reaches us. */
    protected long elapsed = 0;
    protected long timeRemaining = 0;
    private boolean done = false;

    protected Projectile(ModularRobot robot, Target shooter, Vec2 source, double speed) {
        this.robot = robot;
        this.shooter = shooter;
        // The start point is copied because Vec2 can be changed, so later changes to the caller's
        // point cannot move it.
        this.source = source.copy();
        this.speed = speed;
        // The fire time is the tick on which this object is built.
        fireTime = BotState.getTime();
    }

    /** True once the bullet has reached our current position. */
    protected abstract boolean isExpired();

    /** Brings the bullet up to the current tick; may be called more than once a tick. */
    public final void update() {
        // The age is worked out from the clock, so calling this more than once in a tick gives the
        // same value.
        age = BotState.getTime() - fireTime;
        // Once set, done stays true even if isExpired() later returns false.
        done = done || isExpired();
    }

    public final boolean isDone() {
        return done;
    }

    /** True when its shooter is no longer tracked. */
    public final boolean isDiscarded() {
        return !shooter.isTracked();
    }

    public final long getTimeToImpact() {
        return timeRemaining;
    }

    public final String getShooterName() {
        return shooter.getName();
    }

    public final double getSpeed() {
        return speed;
    }

    public final long getAge() {
        return age;
    }

    /** The firing point. */
    public final Vec2 getOrigin() {
        return source;
    }
}
