package ixbenor;

/**
 * Tracks a robot's simulated position, heading, velocity, etc. over time.
 */
public final class MotionSimulator extends Vec2
{
    // robot heading in degrees
    double heading = 0;
    
    // speed/velocity
    //   - use absolute value of velocity for speed
    //   - reverse heading if velocity < 0
    double velocity = 0;
    private boolean headingReversed = false;
    double normalizedHeading = 0;
    double speed = 0;
    /**
     * This holds the last velocity whose magnitude exceeded 0.001; its sign decides whether the
     * heading is reversed.
     */
    private double signedVelocity = 0;
    
    // values computed by moveToward
    private double bearingOffset = 0;
    double distanceAhead = 0;
    double turnAngle = 0;
    double acceleration = 0;
    double targetVelocity = 0;
    
    // battlefield size used for wall checks
    private Vec2 fieldSize = null;
    private double wallDistance = 0;
    private boolean wallDistanceCached = false;
    
    // robot tracks whether it is "on a wall" or not
    boolean hitWall = false;
    
    // a planned drive: whether it reached its point, and the top speed on the way
    boolean finished = false;
    double maxVelocity = 0;
    
    // movement cache (keep high-res step to maximize precision)
    private double lastHeading = 0;
    private double lastVelocity = 0;
    private Vec2 lastStep = null;
    
    /**
     * Empty constructor.
     */
    public MotionSimulator()
    {
    }
    
    /**
     * @param newX
     * @param newY
     * @param angle
     * @param vel
     */
    private MotionSimulator(double newX, double newY, double angle, double vel)
    {
        super(newX, newY);
        
        this.heading = angle;
        this.velocity = vel;
        
        normalize();
    }
    
    /**
     * Constructor.
     */
    public MotionSimulator(double newX, double newY, double angle, double vel, Vec2 fieldSize)
    {
        this(newX, newY, angle, vel);
        
        this.fieldSize = fieldSize;
    }
    
    /**
     * Constructor.
     */
    public MotionSimulator(Target t, Vec2 fieldSize)
    {
        this(t.getPredictedPosition().getX(), t.getPredictedPosition().getY(), t.getHeading(), t.getVelocity(), fieldSize);
    }
    
    /**
     * Constructor.
     */
    public MotionSimulator(BotState b)
    {
        this(BotState.getX(), BotState.getY(), BotState.getHeading(), BotState.getVelocity(), BotState.getFieldSize());
    }
    
    /**
     * Return a point representing the final location.
     */
    public final Vec2 getPosition()
    {
        // A new vector is returned, so later advances do not move it.
        return new Vec2(this.x, this.y);
    }
    
    /**
     * Make a copy of the current simulation state.
     */
    @Override
    public final MotionSimulator copy()
    {
        // The copy does not carry hitWall, the caches or signedVelocity, so at zero velocity it
        // counts as moving forward.
        return new MotionSimulator(x, y, heading, velocity, fieldSize);
    }
    
    /**
     * Normalize reversed heading setting and angles.
     */
    private void normalize()
    {
        // keep the last non-zero velocity to decide on direction
        this.speed = Math.abs(this.velocity);
        // Example: velocity -4 gives speed 4 and a reversed heading; at velocity 0 the previous
        // direction stays.
        this.signedVelocity = (this.speed > 0.001) ?
            this.velocity :
            this.signedVelocity;
        
        // adjust heading for negative velocity
        if (this.signedVelocity < 0)
        {
            // This can drop below -180, which the check below wraps.
            this.normalizedHeading = this.heading - 180;
            this.headingReversed = true;
        }
        else
        {
            this.normalizedHeading = this.heading;
            this.headingReversed = false;
        }
        
        // normalize angles within -180..180
        if (this.heading > 180 || this.heading < -180)
            this.heading = Vec2.normalizeAngle(this.heading);
        if (this.normalizedHeading > 180 || this.normalizedHeading < -180)
            this.normalizedHeading = Vec2.normalizeAngle(this.normalizedHeading);
    }
    
    /**
     * Calculate the distance until wall reached along the normalized heading.
     * 
     * @param speed Value added to the wall distance.
     * @return Distance until wall reached.
     */
    private double computeDistanceRemaining(double speed)
    {
        if (this.fieldSize == null)
        {
            // Without field bounds there is no wall limit and 0 is returned.
            return 0;
        }
        else if (!this.wallDistanceCached)
        {
            // ensure all basic position values normalized first
            this.normalize();
            // The speed argument is added only when the cache is filled; later calls return the
            // cached value until advance clears it.
            this.wallDistance = MathUtil.wallDistance(this, this.normalizedHeading, this.fieldSize) + speed;
        }
        this.wallDistanceCached = true;
        return this.wallDistance;
    }
    
    /**
     * Public interface to compute distance until wall reached,
     * less the current speed.
     */
    public final double getDistanceRemaining()
    {
        // ensure all values normalized first
        if (!this.wallDistanceCached)
        {
            this.normalize();
            this.computeDistanceRemaining(this.speed);
        }
        // The result is the plain wall distance when the cache was filled here, but wall distance
        // minus speed when advance filled it with 0.
        return this.wallDistance - this.speed;
    }
    
    /**
     * Advance the simulation by a number of ticks.
     * 
     * @param turnRate Requested turn rate
     * @param accel Requested acceleration
     * @param ticks Number of ticks to simulate
     */
    public final void advance(double turnRate, double accel, long ticks)
    {
        // advance (1 tick at a time)
        for (long i = 0; i < ticks; i++)
        {
            // The turn is limited by the velocity from before this tick's acceleration.
            this.heading += MathUtil.limitTurn(turnRate, this.velocity);
            
            this.velocity = MathUtil.limitVelocity(this.velocity + MathUtil.limitAcceleration(accel, this.velocity));
            
            this.normalize();
            
            // cached distance is no longer valid
            this.hitWall = false;
            // hitWall reflects only the most recent tick.
            this.wallDistanceCached = false;
            
            // The margin of 18 plus speed leaves room for the robot's half width and this tick's
            // move.
            if (this.fieldSize != null
                && !MathUtil.isClearOfWalls(this, this.fieldSize, MathUtil.BOT_RADIUS + this.speed))
            {
                // compute distance to wall
                this.computeDistanceRemaining(0);
                
                // stop at the wall if it would be reached this tick
                if (this.speed > this.wallDistance - 0.0001)
                {
                    this.speed = this.wallDistance;
                    this.velocity = Math.signum(this.velocity) * this.speed;
                
                    this.hitWall = true;
                }
            }
            
            // The stored vector is reused only when velocity and heading are exactly unchanged.
            if (this.lastStep != null
                && this.lastVelocity == this.velocity
                && this.lastHeading == this.heading)
            {
                // reuse previous (high-res) movement vector
                this.add(this.lastStep);
            }
            else
            {
                // compute new movement vector
                this.lastStep = Vec2.fromPolar(this.velocity, this.heading);
        
                this.lastHeading = this.heading;
                this.lastVelocity = this.velocity;
                
                // add movement to position
                this.add(this.lastStep);
            }
            
            this.maxVelocity = Math.max(this.maxVelocity, Math.abs(this.velocity));
            if (this.hitWall)
            {
                // The robot moves up to the wall on the wall tick and is stopped afterwards.
                this.velocity = 0;
                this.speed = 0;
            }
        }
    }
    
    /**
     * Marks a planned drive as having reached its point.
     */
    public final void finish()
    {
        this.finished = true;
    }
    
    /**
     * Advance one tick without turning, holding velocity v.
     */
    public final void coast(double v)
    {
        this.advance(0, v - this.velocity, 1);
    }
    
    /**
     * Advance one tick toward a waypoint.
     */
    public final void moveToward(Vec2 waypoint)
    {
        // normalize heading so trig functions will return correct results
        this.normalize();
        
        double dist = waypoint.distance(this);
        double bearing = waypoint.angleFrom(this);
        
        // stopping distance at the current velocity
        double brakingDistance = MathUtil.stopDistance(this.velocity);
        
        // turn needed to face the waypoint, driving backwards if it is behind us
        this.bearingOffset = Vec2.normalizeAngle(bearing - this.heading);
        this.distanceAhead = dist;
        // A waypoint more than 90 degrees off is approached in reverse. An offset of 120 becomes
        // -60 with negative travel.
        if (this.bearingOffset > 90)
        {
            this.bearingOffset = this.bearingOffset - 180;
            this.distanceAhead = -this.distanceAhead;
        }
        else if (this.bearingOffset < -90)
        {
            this.bearingOffset = this.bearingOffset + 180;
            this.distanceAhead = -this.distanceAhead;
        }
        
        this.turnAngle = MathUtil.limitTurn(this.bearingOffset, this.velocity);
        double normNextHeading = Vec2.normalizeAngle(this.normalizedHeading + this.turnAngle);
        
        // limit movement based on wall proximity
        if (this.fieldSize != null
            && !MathUtil.isClearOfWalls(this, this.fieldSize, (brakingDistance + 26)))
        {
            double distanceToWall = MathUtil.wallDistance(
                this,
                this.normalizedHeading, this.fieldSize) - brakingDistance;
            double nextWallDistance = MathUtil.wallDistance(
                this,
                normNextHeading, this.fieldSize) - brakingDistance;
            
            // if the current heading has room but the new one does not, then don't turn
            if (nextWallDistance < 0 && distanceToWall > 0)
            {
                this.turnAngle = 0;
                
                nextWallDistance = distanceToWall;
            }
            
            // clamp value between -maxD and +maxD
            this.distanceAhead = MathHelper.clamp(
                this.distanceAhead,
                -nextWallDistance,
                nextWallDistance);
        }
        
        // if the movement direction is opposite to the current one, then brake
        if ((this.distanceAhead < 0 && !this.headingReversed)
            || (this.distanceAhead > 0 && this.headingReversed))
        {
            // Braking uses an acceleration of 2 against the current direction when the wanted
            // direction is opposite.
            this.acceleration = MathUtil.limitAcceleration(2.0 * (this.headingReversed ? 1 : -1), this.velocity);
            this.targetVelocity = this.velocity + this.acceleration;
        }
        else
        {
            this.targetVelocity = MathUtil.targetVelocity(this.velocity, dist);
            this.acceleration = MathUtil.limitAcceleration(this.targetVelocity - this.velocity, this.velocity);
        }
        
        // Only one tick is simulated per call.
        this.advance(this.turnAngle, this.acceleration, 1);
    }
}
