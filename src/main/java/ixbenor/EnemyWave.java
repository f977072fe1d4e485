/*
 * Models an opponent's bullet wave. The power-only constructor starts it at the shooter's
 * predicted position, aims it at our current location and bearing, and derives speed and damage
 * from the power. Arrival is judged against our position at each call, not against the stored
 * target position.
 */
package ixbenor;

public final class EnemyWave extends Wave {
    private double damage = 0;
    private double power = 0;
    private Location targetPos = null;
    private double targetBearing = 0;

    public EnemyWave(ModularRobot r, TargetTracker shooter, Location source, Location target, double speed) {
        super(r, shooter, source, speed);
        targetPos = target.copy();
        fireTime--;
    }

    public EnemyWave(ModularRobot r, TargetTracker shooter, double power) {
        this(r, shooter, shooter.getPredictedPos(), Battlefield.myLocation(), Physics.bulletSpeed(power));
        this.damage  = Physics.bulletDamage(power);
        this.power = power;
        targetBearing = Battlefield.targetBearing();
    }

    public final double getDamage() {
        return damage;
    }

    public final double getPower() {
        return power;
    }

    public final Location getTargetPos() {
        return targetPos;
    }

    public final double getHitDistance() {
        return targetPos.distance(origin);
    }

    @Override
    protected final boolean hasArrived() {
        elapsed = Battlefield.time() - fireTime;
        // Whole ticks still needed to cover our current distance from the origin: 100 away at
        // speed 14 after 5 ticks gives (long)7.14 - 5 = 2.
        ticksLeft = (long)(origin.distance(Battlefield.myLocation()) / speed) - elapsed;
        if (ticksLeft < 1) {
            return true;
        }
        return false;
    }
}
