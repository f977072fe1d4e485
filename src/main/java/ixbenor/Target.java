package ixbenor;

import java.util.ArrayList;
import java.util.Iterator;

import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;

/**
 * Maintains (x,y) position and other info on an enemy robot.
 */
public final class Target extends EventAdapter
{
    // our associated robot
    private ModularRobot robot;
    private BotState battlefield;
    private DebugLog log;
    
    // target name is fixed given robot scan event
    private String targetName = null;
    
    // changes for every event
    private ScannedRobotEvent lastEvent = null;
    private Vec2 position = null;
    private double heading = 0;
    private double velocity = 0;
    private double energy = 0;
    
    // time tracking info
    private long ticksSinceScan = -1;
    private long timeOfScan = 0;
    
    // calculated per-tick changes and derived values
    private double headingChange = 0;
    private double velocityChange = 0;
    private double energyChange = 0;
    private long elapsedTicks = 0;
    private Vec2 predictedPosition = null;
    private double absoluteBearing = 0;
    private double bearing = 0;
    private double distance = 0;
    private double absVelocity = 0;
    private double absHeading = 0;
    private double signedVelocity = 0;
    private double lateralAngle = 0;
    private double lastX = 0;
    private double lastY = 0;
    private boolean movingCounterClockwise = false;
    private double lateralSpeed = 0;
    private double advanceSpeed = 0;
    private long ticksSinceVelocityChange = 0;
    private long ticksSinceHeadingChange = 0;
    private long ticksSinceLateralChange = 0;
    private long ticksSinceAdvanceChange = 0;
    private long ticksSinceDirectionChange = 0;
    
    // our bullet bookkeeping
    private ArrayList shots = new ArrayList(100);
    private int shotsFired = 0;
    private int hits = 0;
    private int misses = 0;
    
    // incoming bullet bookkeeping
    private int hitsTaken = 0;
    
    // enemy wave counting/statistics
    private int wavesCreated = 0;
    private double energyLostToBullets = 0;
    private ArrayList waves = new ArrayList(100);
    private Wave nearestWave = null;
    private boolean bulletHitPending = false;
    private double bulletPower = 0;
     
    /**
     * Constructor.
     * 
     * @param event First scan of this target
     * @param robot This is our "owner" robot
     */
    public Target(ScannedRobotEvent event, ModularRobot robot)
    {
        // Registration comes before attach, and attach runs before update because update reads log
        // and battlefield.
        robot.addModule(this);
        attach(robot);
        
        // Both vectors must exist before the first update, since update and updateState copy into
        // them in place.
        position = new Vec2(0, 0);
        predictedPosition = new Vec2(0, 0);
        
        targetName = event.getName();
        
        // finalize its creation
        update(event);
    }
    
    /**
     * Attach this listener to a new owner/robot.
     * 
     * @param robot The new owner/robot to attach to
     */
    public final void attach(ModularRobot robot)
    {
        // set up references
        this.robot = robot;
        this.battlefield = ModularRobot.state;
        this.log = robot.log;
    }
    
    /**
     * @see robocode.ScannedRobotEvent
     */
    @Override
    public final void onScannedRobot(ScannedRobotEvent event)
    {
        // Each Target follows one enemy by name, so scans of any other robot are ignored.
        if (!event.getName().equals(targetName))
            return;
        
        // make our own copy, applied on the next state update
        lastEvent = new ScannedRobotEvent(
            event.getName(),
            event.getEnergy(),
            event.getBearingRadians(),
            event.getDistance(),
            event.getHeadingRadians(),
            event.getVelocity());
    }
    
    /**
     * @see robocode.RobotDeathEvent
     */
    @Override
    public final void onRobotDeath(RobotDeathEvent event)
    {
        // if death event is for our target, then clear out the old scan info
        if (event.getName().equals(targetName))
            clearTarget();
    }
    
    @Override
    public final void onRoundStart()
    {
        // Only the scan and shot/wave state is cleared here; the hit, miss and fired totals carry
        // over.
        clearTarget();
    }
    
    @Override
    public final void onBulletFired(FiredBullet event)
    {
        // Shots are recorded only while the target is tracked, so shotsFired never counts shots
        // taken before the first scan.
        if (!isTracked() || !event.getTargetName().equals(targetName))
            return;
        
        // keep track of our shots vs this target
        shots.add(event.createShot(robot));
        shotsFired++;
    }
    
    /**
     * Our own bullet hit this target.
     */
    @Override
    public final void onBulletHit(BulletHitEvent event)
    {
        // Only a hit on this target explains a drop in its energy.
        if (!event.getName().equals(targetName))
            return;
        
        // The next update uses this flag to tell our damage apart from a firing drop, and
        // updateState clears it at the end of the turn.
        bulletHitPending = true;
        bulletPower = event.getBullet().getPower();
        
        // Energy at or below 0.0001 counts as dead.
        if (event.getEnergy() > 0.0001)
        {
            // not dead, yet -- so subtract full damage
            energyLostToBullets += MathUtil.bulletDamage(bulletPower);
        }
        else
        {
            // dead! the target cannot have lost more than the energy it had left
            energyLostToBullets += Math.min(MathUtil.bulletDamage(bulletPower), energy);
        }
    }
    
    /**
     * This robot was hit by a bullet.
     */
    @Override
    public final void onHitByBullet(HitByBulletEvent event)
    {
        // make sure this event was sent by our target
        if (event.getName().equals(targetName))
            hitsTaken++;
    }
    
    /**
     * Print some basic hit statistics vs. this target.
     */
    @Override
    public final void printStats(int time)
    {
        // Example: 3 hits out of 7 gives round(428.57)/10 = 42.9 percent.
        int total = hits + misses;
                        
        // shots that were neither hits nor misses are shown in brackets
        if (total > 0)
        {
            // The bracketed count is shotsFired minus resolved shots, so it is the number still in
            // flight.
            log.print(0, "STATS versus " + targetName
                + ": shots=" + total + " (" + (shotsFired - total) + ") "
                + " hits=" + hits
                + " misses=" + misses
                + " percent=" + Math.round(((double)hits/total) * 1000)/10.0);
        }
        else
        {
            log.print(0, "STATS versus " + targetName + ": shots=" + shotsFired);
        }
    }
    
    /**
     * Returns robot's name.
     */
    public final String getName()
    {
        return targetName;
    }
    
    /**
     * Returns the predicted position of this target (in absolute coordinates).
     */
    public final Vec2 getPredictedPosition() {
        return predictedPosition;
    }

    /**
     * Returns the bearing (degrees) to the target relative to our heading.
     */
    public final double getBearing()
    {
        return bearing;
    }
    
    /**
     * Returns absolute bearing to the target.
     */
    public final double getAbsoluteBearing()
    {
        return absoluteBearing;
    }
    
    /**
     * Returns the currently estimated distance to the target.
     */
    public final double getDistance()
    {
        return distance;
    }
    
    /**
     * Returns the target heading in degrees as reported by the event.
     */
    public final double getHeading()
    {
        return heading;
    }
    
    /**
     * Returns target velocity.
     */
    public final double getVelocity()
    {
        return velocity;
    }
    
    /**
     * Returns target's energy level as of the last scan.
     */
    public final double getEnergy()
    {
        return energy;
    }
    
    /**
     * Returns the absolute velocity of the target.
     * Unlike velocity, will always be >= 0.
     */
    public final double getAbsVelocity()
    {
        return absVelocity;
    }
    
    /**
     * Returns absolute heading (taking negative velocity into account).
     */
    public final double getAbsHeading()
    {
        return absHeading;
    }
    
    /**
     * True if the target moves counter-clockwise around us: its lateral angle relative to us is
     * not negative.
     */
    public final boolean isMovingCounterClockwise()
    {
        return movingCounterClockwise;
    }
    
    /**
     * Returns the change in heading per tick from scan to scan.
     */
    public final double getHeadingChange()
    {
        return headingChange;
    }
    
    /**
     * Returns target's lateral velocity (estimated).
     */
    public final double getLateralSpeed()
    {
        return lateralSpeed;
    }
    
    /**
     * Returns target's advance velocity (estimated).
     */
    public final double getAdvanceSpeed()
    {
        return advanceSpeed;
    }
    
    /**
     * Returns the number of ticks since the velocity of this target changed.
     */
    public final long getTicksSinceVelocityChange()
    {
        return ticksSinceVelocityChange;
    }
    
    /**
     * Returns the number of ticks since the target changed direction.
     */
    public final long getTicksSinceDirectionChange()
    {
        return ticksSinceDirectionChange;
    }
    
    /**
     * Returns elapsed time between now and the time of the last scan event.
     */
    public final long getTicksSinceScan()
    {
        // Here -1 means untracked, 0 means scanned this tick, and anything higher is ticks since
        // the scan plus one.
        return ticksSinceScan;
    }
    
    /**
     * True if this Target is being actively tracked.
     */
    public final boolean isTracked()
    {
        // tracked = has been scanned at least once
        return (ticksSinceScan > -1);
    }
    
    /**
     * True if this Target has been scanned less than the given number of ticks ago.
     */
    public final boolean isScannedWithin(long cutoff)
    {
        // This is false for an untracked target, because ticksSinceScan is -1.
        return (ticksSinceScan >= 0) && (ticksSinceScan < cutoff);
    }
    
    /**
     * Clear previous target info.
     */
    private void clearTarget()
    {
        // Only the tracked state is reset; position, energy and heading keep their last values.
        lastEvent = null;
        ticksSinceScan = -1;
        
        // reset shot/wave bookkeeping info
        shots.clear();
        waves.clear();
        energyLostToBullets = 0;
    }
    
    /**
     * Target updates its own position and other info from a scan event,
     * and detects enemy waves from drops in its energy.
     * 
     * @param event ScannedRobotEvent of our target.
     */
    private void update(ScannedRobotEvent event)
    {
        if (ModularRobot.profiling)
            ModularRobot.profiler.start("Target.scanned (" + targetName + ")");
        
        // normalized absolute bearing of target
        double normBearing = event.getBearing() + BotState.getHeading();
        // This is our heading plus the relative bearing, giving the absolute angle from us to the
        // target.
        normBearing = Vec2.normalizeAngle(normBearing);
        
        // convert scan event into an absolute position
        Vec2 scanPos = Vec2.fromPolar(event.getDistance(), normBearing);
        scanPos.add(BotState.getPosition());
        
        // timing info is before we update it
        if (ticksSinceScan > -1)
        {
            // At this point ticksSinceScan holds the value set by the last updateState, which is
            // the tick gap between scans. Scans at T and T+3 give 3.
            elapsedTicks = ticksSinceScan;
            // This guards the divisions below; with a zero gap the previous change rates are kept.
            if (elapsedTicks > 0)
            {
                // compute changes in values per elapsed tick
                headingChange = Vec2.normalizeAngle(event.getHeading() - heading) / elapsedTicks;
                velocityChange = (event.getVelocity() - velocity) / elapsedTicks;
                // Unlike the other two, energyChange is the total over the gap, not a per-tick
                // value.
                energyChange = event.getEnergy() - energy;
            }
            
            // an energy drop not explained by our bullet hits suggests the target fired
            double waveEnergy = energyChange;
            // Adding back our bullet damage cancels the drop caused by our own hit. A -4 drop with
            // a power-1 hit (damage 4) nets 0.
            if (bulletHitPending)
                waveEnergy += MathUtil.bulletDamage(bulletPower);
            
            // Drops of 0.1..3 match legal bullet powers, and fewer than 2 ticks between scans
            // rules out drops spread over a longer gap.
            if (waveEnergy <= -0.0999 && waveEnergy >= -3.0001 && elapsedTicks < 2)
            {
                if (log.isEnabled(5))
                    log.print("WAVE: delta=" + waveEnergy + " just_hit=" + bulletHitPending + " hit_power=" + bulletPower);
                
                // looks like we may have a wave, create and register it
                Wave w = new Wave(robot, this, -1 * waveEnergy);
                // The wave is registered globally and is also kept in this target's list, which is
                // used for nearestWave.
                ModularRobot.addWave(w);
                
                // add to current list of waves
                waves.add(w);
                wavesCreated++;
            }
        }
        
        position.copyFrom(scanPos);
        
        // update scalar (rotational) values
        heading = event.getHeading();
        velocity = event.getVelocity();
        energy = event.getEnergy();
        
        // tentatively update virtual scan stats
        predictedPosition.copyFrom(position);
        absoluteBearing = normBearing;
        bearing = event.getBearing();
        distance = event.getDistance();
        
        // update timers last -- after all event-based calculations completed
        ticksSinceScan = 0;
        timeOfScan = battlefield.getTime();
         
        if (ModularRobot.profiling)
            ModularRobot.profiler.stop("Target.scanned (" + targetName + ")");
    }
    
    /**
     * Updates the state of the target for the current battlefield turn.
     * 
     * If a scan event is pending, then it will be applied first.
     * 
     * @return True if the update succeeded and enemy is still tracked
     */
    public final boolean updateState()
    {
        // check if we need to process a pending scan event
        if (lastEvent != null)
        {
            // The pending scan is applied first so the tracked check below sees it.
            update(lastEvent);
            lastEvent = null;
        }
        
        // if this enemy isn't yet tracked, then nothing to do
        if (ticksSinceScan < 0)
            return false;
        
        // update virtual position information if the scan is not from this tick
        if (ticksSinceScan > 0)
        {
            // delay is length of time since the event plus one more tick
            long delay = (ticksSinceScan + 1);
            
            // use simulator to calculate new predicted position
            Vec2 newPosition = position;
            // A dead target stays at its last scanned position.
            if (!(ticksSinceScan < 0 || energy < 0.0001))
            {
                MotionSimulator sim = new MotionSimulator(
                        position.getX(),
                        position.getY(),
                        heading,
                        velocity,
                        battlefield.getFieldSize());
                // Movement is extrapolated at the last measured turn rate with no acceleration.
                sim.advance(headingChange, 0, delay);
                newPosition = sim.getPosition();
            }
            // The vector is reused in place, so references returned by getPredictedPosition follow
            // every update.
            predictedPosition.copyFrom(newPosition);
            
            // keep absolute/relative bearings etc. up to date as well
            absoluteBearing = predictedPosition.angleFrom(battlefield.getPosition());
            bearing = Vec2.normalizeAngle(absoluteBearing - battlefield.getHeading());
            distance = predictedPosition.distance(battlefield.getPosition());
        }
        
        // update metrics
        absVelocity = Math.abs(velocity);
        // Near zero speed the previous sign is kept, so absHeading does not flip while the target
        // is stopped.
        signedVelocity = (absVelocity > 0.001) ? velocity : signedVelocity;
        if (signedVelocity < 0)
        {
             // reverse absolute heading when moving backwards
            absHeading = Vec2.normalizeHeading(heading - 180);
        }
        else
        {
            absHeading = heading;
        }
        // Here absoluteBearing - 180 is the direction from the target back to us.
        lateralAngle = Vec2.normalizeAngle(absHeading - (absoluteBearing - 180)); 
        boolean lastMovingCounterClockwise = movingCounterClockwise;
        movingCounterClockwise = (lateralAngle >= 0);
        Vec2 relVel = Vec2.fromPolar(absVelocity, lateralAngle);
        double curX = relVel.getX();
        double curY = relVel.getY();
        // Speeds change only on scan ticks, but lastX/lastY follow every tick.
        if (ticksSinceScan == 0 && elapsedTicks > 0)
        {
            // only update speed on actual events
            lateralSpeed = (curX - lastX) / elapsedTicks;
            advanceSpeed = (curY - lastY) / elapsedTicks;
        }
        lastX = curX;
        lastY = curY;
        
        // update ticks since last change in each value
        ticksSinceVelocityChange = (Math.abs(velocityChange) > 0.0001) ? 0 : ticksSinceVelocityChange + 1;
        ticksSinceHeadingChange = (Math.abs(headingChange) > 0.0001) ? 0 : ticksSinceHeadingChange + 1;
        ticksSinceLateralChange = (Math.abs(lateralSpeed) > 0.0001) ? 0 : ticksSinceLateralChange + 1;
        ticksSinceAdvanceChange = (Math.abs(advanceSpeed) > 0.0001) ? 0 : ticksSinceAdvanceChange + 1;
        ticksSinceDirectionChange = (movingCounterClockwise != lastMovingCounterClockwise) ? 0 : ticksSinceDirectionChange + 1;

        // update our shots at this target
        Iterator it = shots.listIterator();
        while (it.hasNext())
        {
            Shot s = (Shot) it.next();
            s.update();
            
            // update hit/miss stats
            if (s.isHit())
            {
                hits++;
            }
            else if (s.isMissed())
            {
                // Misses on an untracked target are taken off shotsFired instead of being counted.
                misses += isTracked() ? 1 : 0;
                shotsFired -= isTracked() ? 0 : 1;
            }
            else if (s.isCancelled())
            {
                // Cancelled shots do not count as fired.
                shotsFired--;
            }
            
            // remove shots that are finished
            if (s == null || s.isDone() || s.isDiscarded())
                it.remove();
        }
        
        it = waves.listIterator();
        nearestWave = null;
        while (it.hasNext())
        {
            Wave w = (Wave) it.next();
            w.update();
            
            // remove waves that are finished, remember the nearest remaining one
            if (w == null || w.isDone() || w.isDiscarded())
            {
                it.remove();
            }
            else
            {
                // nearestWave is the remaining wave with the smallest time to impact, or null if
                // none remain.
                if (nearestWave == null || w.getTimeToImpact() < nearestWave.getTimeToImpact())
                    nearestWave = w;
            }
        }
        
        // finalize the timing update
        ticksSinceScan = battlefield.getTime() - timeOfScan + 1;
        bulletHitPending = false;
        
        // DEBUG
        if (log.isEnabled(2))
            log.drawCircle(predictedPosition, MathUtil.BOT_RADIUS - 2, 2);
        
        return true;
    }
}
