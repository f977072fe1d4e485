/*
 * Follows one opponent by name. onScanned only copies a matching scan, and the next update()
 * applies it: turn rate, acceleration and energy change are derived from the previous scan, and an
 * EnemyWave is raised when a fresh drop fits a bullet. Ticks without a scan project the position
 * one tick past now. update() is meant to run once per tick; it also derives lateral-motion
 * counters, keeps a newest-first history of at most 20 states, settles our pending shots, and
 * prunes their waves while noting the nearest. Target death or round end resets tracking until a
 * new scan.
 */
package ixbenor;

import java.util.ArrayList;
import java.util.Iterator;

import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;

public final class TargetTracker extends RobotListener {
    // links to global objects
    private ModularRobot robot;
    private Battlefield field;
    private DebugLog log;

    /**
     * Set once at construction; every event handler ignores events for other names.
     */
    private String targetName = null;
    /**
     * Held until the next update(); a second matching scan before then replaces it, so only the
     * latest is applied.
     */
    private ScannedRobotEvent lastScan = null;
    private Location position = null;
    private double heading = 0;
    private double velocity = 0;
    private double energy = 0;
    /**
     * -1 means not tracking. updateScan sets it to 0, and the end of update() sets it to time -
     * scanTime + 1, so on a scan tick it leaves update() as 1.
     */
    private long ticksSinceScan = -1;
    private long scanTime = 0;
    private double angularVelocity = 0;
    private double accel = 0;
    private double energyDrop = 0;
    private long elapsedTicks = 0;
    /**
     * Equals the scanned position on a scan tick, otherwise the projected one; bearing, absBearing
     * and distance follow it.
     */
    private Location predictedPos = null;
    private double absBearing = 0;
    private double bearing = 0;
    private double distance = 0;
    private double speed = 0;
    private double headingDirection = 0;
    private double signedVelocity = 0;
    private double headingOffset = 0;
    private double lastX = 0;
    /**
     * Last update's speed components from fromPolar, kept so the next scan tick can difference
     * them.
     */
    private double lastY = 0;
    private boolean reversed = false;
    private double xVelocity = 0;
    private double yVelocity = 0;
    private long noAccelTicks = 0;
    private long noTurnTicks = 0;
    private long noXAccelTicks = 0;
    private long noYVelTicks = 0;
    private long sameDirTicks = 0;
    /**
     * RobotState snapshots, newest at index 0, trimmed to 20.
     */
    private ArrayList history = new ArrayList(20);

    /**
     * Trackers for our bullets at this target, settled and dropped in update().
     */
    private ArrayList pendingShots = new ArrayList(100);
    private int shotsFired = 0;
    private int hits = 0;
    private int misses = 0;
    private int hitByBullets = 0;
    private int wavesCreated = 0;

    // for wave detection
    private double pendingDamage = 0;
    /**
     * Their live waves, also registered through ModularRobot.addWave; update() prunes them and
     * picks the nearest.
     */
    private ArrayList waves = new ArrayList(100);
    private EnemyWave nearestWave = null;
    /**
     * Set by onBulletHit and cleared at the end of every update(), so a hit offsets only a scan
     * applied in that same update().
     */
    private boolean hitThisTick = false;
    private double lastBulletPower = 0;

    // watch their position over time, record stats about their motion
    // predict future positions, and track their bullet waves
    public TargetTracker(ScannedRobotEvent e, ModularRobot r) {
        // ticksSinceScan is still -1 here, so the first scan yields no motion deltas and no wave.
        r.addListener(this);
        attach(r);
        position = new Location(0, 0);
        predictedPos = new Location(0, 0);
        targetName = e.getName();
        updateScan(e);
    }

    /**
     * Also used to re-link the tracker to the global battlefield and log.
     */
    public final void attach(ModularRobot r) {
        robot = r;
        field = ModularRobot.field;
        log = r.log;
    }

    /**
     * Copies the event so the values can be applied later from update().
     */
    @Override
    public final void onScanned(ScannedRobotEvent e) {
        if (e.getName().equals(targetName)) {
            lastScan = new ScannedRobotEvent(e.getName(), e.getEnergy(), e.getBearingRadians(), e.getDistance(), e.getHeadingRadians(), e.getVelocity());
        }
    }

    @Override
    public final void onRobotDeath(RobotDeathEvent e) {
        if (e.getName().equals(targetName)) {
            reset();
        }
    }

    @Override
    public final void onRoundEnd() {
        reset();
    }

    /**
     * Our shots are counted only while tracking; each becomes a tracker that update() settles.
     */
    @Override
    public final void onObservation(ShotEvent obs) {
        if (isTracking() && obs.getName().equals(targetName)) {
            pendingShots.add(obs.createTracker(robot));
            shotsFired++;
        }
    }

    @Override
    public final void onBulletHit(BulletHitEvent e) {
        // The flag and power let updateScan add our hit back to their energy change, so damage we
        // dealt is not read as them firing. A hit on another robot is not theirs.
        if (!e.getName().equals(targetName))
            return;
        hitThisTick = true;
        lastBulletPower = e.getBullet().getPower();
        // When the hit left them at about zero, credit is capped at the energy last seen, so no
        // more than they had is counted.
        if (e.getEnergy() > 0.0001) {
            pendingDamage += Physics.bulletDamage(lastBulletPower);
        } else {
            pendingDamage += Math.min(Physics.bulletDamage(lastBulletPower), energy);
        }
    }

    @Override
    public final void onHitByBullet(HitByBulletEvent e) {
        if (e.getName().equals(targetName)) {
            hitByBullets++;
        }
    }

    @Override
    public final void printStats(int indent) {
        // Settled shots are hits plus misses; shotsFired minus that is shown as still unsettled. 7
        // hits of 20 prints round(350) / 10 = 35.0.
        int shots = hits + misses;
        if (shots > 0) {
            log.print(0, "STATS versus " + targetName + ": shots=" +
                  shots + " (" + (shotsFired - shots) + ") " +
                  " hits=" + hits + " misses=" + misses + " percent=" +
                  (Math.round(((double)hits / shots) * 1000) / 10.0));
        } else {
            log.print(0, "STATS versus " + targetName + ": shots=" + shotsFired);
        }
    }

    public final String getName() {
        return targetName;
    }

    public final Location getPredictedPos() {
        return predictedPos;
    }

    public final double getBearing() {
        return bearing;
    }

    public final double getAbsBearing() {
        return absBearing;
    }

    public final double getDistance() {
        return distance;
    }

    public final double getHeading() {
        return heading;
    }

    public final double getVelocity() {
        return velocity;
    }

    public final double getEnergy() {
        return energy;
    }

    public final double getSpeed() {
        return speed;
    }

    public final double getHeadingDirection() {
        return headingDirection;
    }

    public final double getLastX() {
        return lastX;
    }

    public final double getLastY() {
        return lastY;
    }

    public final boolean isReversed() {
        return reversed;
    }

    public final double getAngularVelocity() {
        return angularVelocity;
    }

    public final double getXVelocity() {
        return xVelocity;
    }

    public final long getNoAccelTicks() {
        return noAccelTicks;
    }

    public final long getSameDirTicks() {
        return sameDirTicks;
    }

    public final long getTicksSinceScan() {
        return ticksSinceScan;
    }

    public final boolean isTracking() {
        if (ticksSinceScan > -1) {
            return true;
        }
        return false;
    }

    /**
     * Distance from the predicted position to the snapshot at history index 10, or to the oldest
     * one if fewer are kept; 0 with empty history.
     */
    public final double getDistanceBack(int ticksBack) {
        if (history.size() < 1) {
            return 0;
        }
        RobotState pa = null;
        int pos = (history.size() - 1 < 10) ? history.size() - 1 : 10;
        pa = (RobotState)history.get(pos);
        return pa.distance(predictedPos);
    }

    public final long getNearestWaveFlightTime() {
        if (nearestWave != null) {
            // Returns -1 when no wave is in flight.
            return nearestWave.getTicksLeft();
        }
        return -1;
    }

    /**
     * False while not tracking, since ticksSinceScan is then -1.
     */
    public final boolean isScannedWithin(long t) {
        if (ticksSinceScan >= 0 && ticksSinceScan < t) {
            return true;
        }
        return false;
    }

    /**
     * Clears per-life data only; shot and hit counters survive, so printStats totals span rounds.
     */
    private void reset() {
        lastScan = null;
        ticksSinceScan = -1;
        history.clear();
        pendingShots.clear();
        waves.clear();
        nearestWave = null;
        pendingDamage = 0;
    }

    private void updateScan(ScannedRobotEvent e) {
        // update predicted position
        if (ModularRobot.profiling)
            ModularRobot.profiler.start("Target.scanned (" + targetName + ")");
        // Absolute bearing is the scan's relative bearing plus our heading; the position is placed
        // that far from our location.
        double abs = Location.normalizeRelative(e.getBearing() + field.myHeading());
        Location pos = Location.fromPolar(e.getDistance(), abs);
        pos.add(field.myLocation());
        // The first scan after construction or reset skips this, as there is no earlier scan to
        // compare.
        if (ticksSinceScan > -1) {
            elapsedTicks = ticksSinceScan;
            if (elapsedTicks > 0) {
                double headDif = e.getHeading() - heading;
                // The normalized heading change, spread evenly over the gap since the last scan.
                angularVelocity = Location.normalizeRelative(headDif) / elapsedTicks;
                accel = (e.getVelocity() - velocity) / elapsedTicks;
                energyDrop = e.getEnergy() - energy;
            }
            // Our hit's damage is added back: if they fired 1.0 while our hit took D, energyDrop
            // is -(1.0 + D) and change is -1.0. Only drops between about 0.1 and 3 are accepted.
            double change = energyDrop;
            if (hitThisTick)
                change += Physics.bulletDamage(lastBulletPower);
            if ((change <= -0.0999) && (change >= -3.0001)) {
                // if the energy change was within tolerance of fired bullet power, then it's probably them
                // they've probably just fired,
                // don't accept waves years old
                if ((elapsedTicks < 2)) {
                    if (log.isEnabled(5))
                        log.print("WAVE: delta=" + change + " just_hit=" + hitThisTick + " hit_power=" + lastBulletPower);
                    // A shot costs its power in energy, so a change of -1.5 gives power 1.5. With
                    // update() every tick, elapsedTicks is 1 only when the previous scan came on
                    // the previous tick.
                    EnemyWave wave = new EnemyWave(robot, this, -1.0 * change);
                    // Registered globally and kept locally, so this tracker can find its nearest
                    // wave.
                    ModularRobot.addWave(wave);
                    waves.add(wave);
                    wavesCreated++;
                }
            }
        }
        // The scan overwrites the projection, so predictedPos restarts from the seen position.
        position.copyFrom(pos);
        heading = e.getHeading();
        velocity = e.getVelocity();
        energy = e.getEnergy();
        predictedPos.copyFrom(position);
        absBearing = abs;
        bearing = e.getBearing();
        distance = e.getDistance();
        // 0 tells update() this is a fresh scan; scanTime anchors later counts.
        ticksSinceScan = 0;
        scanTime = field.time();
        if (ModularRobot.profiling)
            ModularRobot.profiler.stop("Target.scanned (" + targetName + ")");
    }

    /**
     * Returns false, doing nothing further, while not tracking.
     */
    public final boolean update() {
        // apply pending updates from last scan
        if (lastScan != null) {
            updateScan(lastScan);
            lastScan = null;
        }

        // do nothing if we know nothing
        if (ticksSinceScan < 0) {
            return false;
        }

        // update predicted values for this tick
        if (ticksSinceScan > 0) {
            // Runs only on ticks without a fresh scan. The last scanned state is advanced over 1 +
            // ticksSinceScan ticks at the last turn rate; a target at about zero energy is kept
            // where it was seen.
            Location nextPos;
            if (ticksSinceScan >= 0 && !(energy < 0.0001)) {
                RobotState path = new RobotState(this.position.getX(),
                        this.position.getY(), this.heading, this.velocity,
                        field.fieldSize());
                path.advance(this.angularVelocity, 0, 1 + this.ticksSinceScan);
                nextPos = path.toPoint();
            } else {
                nextPos = this.position;
            }
            predictedPos.copyFrom(nextPos);
            // Bearings and distance are recomputed from the projected position against our current
            // location and heading.
            absBearing = predictedPos.bearingFrom(field.myLocation());
            bearing = Location.normalizeRelative(absBearing - field.myHeading());
            distance = predictedPos.distance(field.myLocation());
        }
        speed = Math.abs(velocity);
        // Keeps the last velocity above 0.001 in magnitude, so a stopped target keeps its last
        // direction; headingDirection turns the heading 180 when that velocity was backward.
        signedVelocity = (speed > 0.001) ? velocity : signedVelocity;
        headingDirection = (signedVelocity < 0) ? Location.normalizeAbsolute(heading - 180) : heading;
        // absBearing - 180 points from them back to us, so this is their movement direction
        // measured from that line; moving straight at us gives 0.
        headingOffset = Location.normalizeRelative(headingDirection - (absBearing - 180));
        boolean lastReversed = reversed;
        // The sign of the offset marks which side of that line they are moving toward;
        // sameDirTicks counts ticks since it last flipped.
        reversed = (headingOffset >= 0);
        Location pos = Location.fromPolar(speed, headingOffset);
        double x = pos.getX();
        double y = pos.getY();
        // Only on a scan tick, xVelocity and yVelocity become the change in these components since
        // the previous update, divided by the scan gap; between scans they keep their values.
        if (ticksSinceScan == 0 && elapsedTicks > 0) {
            xVelocity = (x - lastX) / elapsedTicks;
            yVelocity = (y - lastY) / elapsedTicks;
        }
        lastX = x;
        lastY = y;
        // accel and angularVelocity change only on scans, so between scans these counters keep
        // growing for a target last seen steady.
        noAccelTicks = (Math.abs(accel) > 0.0001d) ? 0 : noAccelTicks + 1;
        noTurnTicks = (Math.abs(angularVelocity) > 0.0001d) ? 0 : noTurnTicks + 1;
        noXAccelTicks = (Math.abs(xVelocity) > 0.0001) ? 0 : noXAccelTicks + 1;
        noYVelTicks = (Math.abs(yVelocity) > 0.0001) ? 0 : noYVelTicks + 1;
        sameDirTicks = (reversed != lastReversed) ? 0 : sameDirTicks + 1;

        // copy values into history
        history.add(0, new RobotState(this, field.fieldSize()));
        if (history.size() > 20)
            history.remove(20);

        // check pending shots for hits and misses
        Iterator i = pendingShots.listIterator();
        while (i.hasNext()) {
            ShotTracker shot = (ShotTracker)i.next();
            shot.update();
            if (shot.isHit()) {
                hits++;
            } else if (shot.isMiss()) {
                misses += (isTracking()) ? 1 : 0;
                shotsFired -= (isTracking()) ? 0 : 1;
            } else if (shot.isCancelled()) {
                shotsFired--;
            }
            if (shot == null || shot.isDone() || shot.isRemoved()) {
                i.remove();
            }
        }
        // update their waves, dropping finished ones
        i = waves.listIterator();
        EnemyWave nearest = null;
        while (i.hasNext()) {
            EnemyWave wave = (EnemyWave)i.next();
            wave.update();
            if (wave == null || wave.isDone() || wave.isRemoved()) {
                i.remove();
            } else if (nearest == null || wave.getTicksLeft() < nearest.getTicksLeft()) {
                nearest = wave;
            }
        }
        // track the nearest wave
        nearestWave = nearest;
        // With a scan at tick 100 this gives 1 at tick 100 and 3 at tick 102, so the prediction at
        // tick 103 advances 1 + 3 = 4 ticks, to tick 104.
        ticksSinceScan = field.time() - scanTime + 1;
        // Cleared even without a scan, so an unmatched hit never offsets a later energy change.
        hitThisTick = false;
        if (log.isEnabled(2))
            log.drawCircle(predictedPos, Physics.robotHalfWidth - 2, 2);
        return true;
    }
}
