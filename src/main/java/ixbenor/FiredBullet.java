/*
 * A small value that names an enemy and holds a bullet, so any module can follow that bullet as a
 * Shot.
 */
package ixbenor;

import robocode.Bullet;

/** Event sent to the modules when we fire a bullet at an enemy. */
public final class FiredBullet {
    private final String targetName;
    private final Bullet bullet;

    public FiredBullet(String targetName, Bullet bullet) {
        this.targetName = targetName;
        this.bullet = bullet;
    }

    public String getTargetName() {
        return targetName;
    }

    /** A Shot that follows this bullet for the given robot. */
    public Shot createShot(ModularRobot robot) {
        // Each call makes a new Shot, so several modules can each follow the same bullet.
        return new Shot(robot, targetName, bullet);
    }
}
