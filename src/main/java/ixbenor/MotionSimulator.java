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
    private double turnAngleBase = 0;
    
    // values computed by moveToward
    private double lateralOffset = 0;
    double travelled = 0;
    /**
     * moveToward stores the acceleration in turnRate and the desired velocity in targetHeading.
     */
    double turnAngle = 0;
    double turnRate = 0;
    double targetHeading = 0;
    
    // battlefield size used for wall checks
    private Vec2 target = null;
    private double distanceToTarget = 0;
    private boolean distanceCached = false;
    
    // robot tracks whether it is "on a wall" or not
    boolean hitWall = false;
    
    // a planned drive: whether it reached its point, and the top speed on the way
    boolean finished = false;
    double maxVelocity = 0;
    
    // position cache (keep high-res point to maximize precision)
    private double lastHeading = 0;
    private double lastVelocity = 0;
    private Vec2 lastPosition = null;
    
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
    public MotionSimulator(double newX, double newY, double angle, double vel, Vec2 dest)
    {
        this(newX, newY, angle, vel);
        
        this.target = dest;
    }
    
    /**
     * Constructor.
     */
    public MotionSimulator(Target t, Vec2 dest)
    {
        this(t.getPredictedPosition().getX(), t.getPredictedPosition().getY(), t.getHeading(), t.getVelocity(), dest);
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
        // The copy does not carry hitWall, the caches or turnAngleBase, so at zero velocity it
        // counts as moving forward.
        return new MotionSimulator(x, y, heading, velocity, target);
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
        this.turnAngleBase = (this.speed > 0.001) ?
            this.velocity :
            this.turnAngleBase;
        
        // adjust heading for negative velocity
        if (this.turnAngleBase < 0)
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
        if (this.target == null)
        {
            // Without field bounds there is no wall limit and 0 is returned.
            return 0;
        }
        else if (!this.distanceCached)
        {
            // ensure all basic position values normalized first
            this.normalize();
            // The speed argument is added only when the cache is filled; later calls return the
            // cached value until advance clears it.
            this.distanceToTarget = MathUtil.wallDistance(this, this.normalizedHeading, this.target) + speed;
        }
        this.distanceCached = true;
        return this.distanceToTarget;
    }
    
    /**
     * Public interface to compute distance until wall reached,
     * less the current speed.
     */
    public final double getDistanceRemaining()
    {
        // ensure all values normalized first
        if (!this.distanceCached)
        {
            this.normalize();
            this.computeDistanceRemaining(this.speed);
        }
        // The result is the plain wall distance when the cache was filled here, but wall distance
        // minus speed when advance filled it with 0.
        return this.distanceToTarget - this.speed;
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
            this.distanceCached = false;
            
            // The margin of 18 plus speed leaves room for the robot's half width and this tick's
            // move.
            if (this.target != null
                && !MathUtil.isClearOfWalls(this, this.target, 18 + this.speed))
            {
                // compute distance to wall
                this.computeDistanceRemaining(0);
                
                // stop at the wall if it would be reached this tick
                if (this.speed > this.distanceToTarget - 0.0001)
                {
                    this.speed = this.distanceToTarget;
                    this.velocity = Math.signum(this.velocity) * this.speed;
                
                    this.hitWall = true;
                }
            }
            
            // The stored vector is reused only when velocity and heading are exactly unchanged.
            if (this.lastPosition != null
                && this.lastVelocity == this.velocity
                && this.lastHeading == this.heading)
            {
                // reuse previous (high-res) movement vector
                this.add(this.lastPosition);
            }
            else
            {
                // compute new movement vector
                this.lastPosition = Vec2.fromPolar(this.velocity, this.heading);
        
                this.lastHeading = this.heading;
                this.lastVelocity = this.velocity;
                
                // add movement to position
                this.add(this.lastPosition);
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
        double maxTurn = MathUtil.stopDistance(this.velocity);
        
        // turn needed to face the waypoint, driving backwards if it is behind us
        this.lateralOffset = Vec2.normalizeAngle(bearing - this.heading);
        this.travelled = dist;
        // A waypoint more than 90 degrees off is approached in reverse. An offset of 120 becomes
        // -60 with negative travel.
        if (this.lateralOffset > 90)
        {
            this.lateralOffset = this.lateralOffset - 180;
            this.travelled = -this.travelled;
        }
        else if (this.lateralOffset < -90)
        {
            this.lateralOffset = this.lateralOffset + 180;
            this.travelled = -this.travelled;
        }
        
        this.turnAngle = MathUtil.limitTurn(this.lateralOffset, this.velocity);
        double normNextHeading = Vec2.normalizeAngle(this.normalizedHeading + this.turnAngle);
        
        // limit movement based on wall proximity
        if (this.target != null
            && !MathUtil.isClearOfWalls(this, this.target, (maxTurn + 26)))
        {
            double distanceToWall = MathUtil.wallDistance(
                this,
                this.normalizedHeading, this.target) - maxTurn;
            double nextWallDistance = MathUtil.wallDistance(
                this,
                normNextHeading, this.target) - maxTurn;
            
            // if the current heading has room but the new one does not, then don't turn
            if (nextWallDistance < 0 && distanceToWall > 0)
            {
                this.turnAngle = 0;
                
                nextWallDistance = distanceToWall;
            }
            
            // clamp value between -maxD and +maxD
            this.travelled = MathHelper.clamp(
                this.travelled,
                -nextWallDistance,
                nextWallDistance);
        }
        
        // if the movement direction is opposite to the current one, then brake
        if ((this.travelled < 0 && !this.headingReversed)
            || (this.travelled > 0 && this.headingReversed))
        {
            // Braking uses an acceleration of 2 against the current direction when the wanted
            // direction is opposite.
            this.turnRate = MathUtil.limitAcceleration(2.0 * (this.headingReversed ? 1 : -1), this.velocity);
            this.targetHeading = this.velocity + this.turnRate;
        }
        else
        {
            this.targetHeading = MathUtil.targetVelocity(this.velocity, dist);
            this.turnRate = MathUtil.limitAcceleration(this.targetHeading - this.velocity, this.velocity);
        }
        
        // Only one tick is simulated per call.
        this.advance(this.turnAngle, this.turnRate, 1);
    }
}
