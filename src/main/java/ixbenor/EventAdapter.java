package ixbenor;

import java.awt.Graphics2D;

import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;

/** Base class for event listeners. Methods are implemented
* as no-operation blank methods, so that subclasses only need to implement
* the ones they care about. */
public class EventAdapter {
	/**
	 * Each handler is a no-op, so a call to a handler that is not overridden does nothing.
	 */
	public void onStart() {}
	public void onRobotDeath(RobotDeathEvent e) {}
	public void onBulletHit(BulletHitEvent e) {}
	public void onHitByBullet(HitByBulletEvent e) {}
	public void onHitWall() {}
	public void onHitRobot(HitRobotEvent e) {}
	public void onScannedRobot(ScannedRobotEvent e) {}
	public void onPaint(Graphics2D g) {}
	public void onRoundEnd() {}
	
	public void onBulletFired(FiredBullet e) {}		// these are custom events
	public void onEnemyWave(Wave e) {}
	public void onRoundStart() {}
	public void printStats(int time) {}
}
