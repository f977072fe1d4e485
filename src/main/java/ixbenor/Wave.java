package ixbenor;

/**
 * An enemy bullet wave detected from a drop in the enemy's energy.
 */
public final class Wave extends Projectile
{
    private double referenceAngle = 0;
    private Vec2 targetPosition = null;
    
    private Wave(ModularRobot robot, Target shooter, Vec2 source, Vec2 targetPosition, double speed)
    {
        super(robot, shooter, source, speed);
        
        // detected waves start without an age
        age = 0;

        // keep a copy of our own position at detection time
        this.targetPosition = targetPosition.copy();
        
        // the bullet was fired one tick before the energy drop was seen
        fireTime -= 1;
    }
    
    /**
     * Constructor.
     * 
     * @param robot Owner of this wave
     * @param shooter Enemy that sent this wave
     * @param power Estimated bullet power (based on shooter's energy drop)
     */
    public Wave(ModularRobot robot, Target shooter, double power)
    {
        // waves originate at the enemy's predicted location
        this(
            robot,
            shooter,
            shooter.getPredictedPosition(),
            BotState.getPosition(),
            MathUtil.bulletSpeed(power));
        
        // The reference heading is captured once, at detection time.
        referenceAngle = BotState.getBodyHeading();
    }
    
    public final double getReferenceAngle()
    {
        return this.referenceAngle;
    }
    
    public final Vec2 getTargetPosition()
    {
        return this.targetPosition;
    }
    
    /**
     * Check if this wave has reached our current position.
     */
    @Override
    protected final boolean isExpired()
    {
        // ticks since the wave was fired
        elapsed = (BotState.getTime() - fireTime);
        
        // ticks left until the wave reaches our current position
        timeRemaining = (long) (source.distance(BotState.getPosition()) / speed) - elapsed;
        // The wave expires once less than one whole tick remains.
        if (timeRemaining < 1)
            return true;
        
        return false;
    }
}
