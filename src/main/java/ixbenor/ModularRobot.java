/*
 * Each round runs the same start-up order. First come the state and context, then the hub's
 * Targets, then the turn settings, then setUp, and then the round-start broadcasts. After that the
 * robot loops forever: clear the log, update the hub, tick, execute. setUp runs before the
 * broadcasts, so modules added there still get onRoundStart. Subclasses only fill in setUp and
 * tick.
 */
package ixbenor;

import java.awt.Graphics2D;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;

/**
 * A robot built of modules. Robocode makes a new robot object every round, so what must last the
 * battle is static here: the state, the context and the hub with its modules, which are handed
 * to each new robot object as its round starts. Robocode's events go to every module; the round
 * boundaries come as onRoundStart and onStart at a round's start, and printStats and
 * onRoundEnd at its end, which is when the robot dies or else when the round ends.
 */
public class ModularRobot extends AdvancedRobot {
    static BotState state = null;
    static RobotContext context = null;
    static final EventHub hub = new EventHub();
    static boolean profiling = false;
    static final Profiler profiler = new Profiler();
    static RobotMode mode = RobotMode.Normal;

    /** The log that every module of this robot uses. */
    final DebugLog log = new DebugLog();

    /**
     * This is a per-object field, so it starts false every round, and endRound runs once even if
     * both the death and round-end events arrive.
     */
    private boolean roundOver = false;

    public static RobotMode getMode() {
        return mode;
    }

    /** Tells every module of a wave fired at us. */
    public static void addWave(Wave wave) {
        hub.broadcast(m -> m.onEnemyWave(wave));
    }

    public final void addModule(EventAdapter module) {
        hub.modules.add(module);
    }

    @Override
    public void run() {
        if (state == null) {
            state = new BotState(this);
        } else {
            state.setRobot(this);
        }
        // The clock is read only after the state points at this round's robot.
        BotState.update();
        if (context == null) {
            context = new RobotContext(this);
        } else {
            context.reset(this);
        }
        hub.attach(this);
        // The gun and the radar turn on their own, which the radar sweep in Bot depends on.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        addCustomEvent(new FireCondition(this, "BotState", 99));
        setUp();
        hub.broadcast(m -> m.onRoundStart());
        hub.broadcast(m -> m.onStart());
        while (true) {
            // Clearing comes first so that a paint shows only this tick's shapes. Updating the hub
            // comes before tick() so the Targets are current when the subclass reads them.
            log.clear();
            hub.update();
            tick();
            execute();
        }
    }

    /** Creates the modules in the first round, hands them to this robot in the others. */
    protected void setUp() {
    }

    /** The robot's work in each tick, after the Targets are updated. */
    protected void tick() {
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent e) {
        // A scan goes through the hub rather than straight to a broadcast, so a new enemy gets its
        // Target.
        hub.onScannedRobot(e, this);
    }

    @Override
    public void onRobotDeath(RobotDeathEvent e) {
        hub.broadcast(m -> m.onRobotDeath(e));
    }

    @Override
    public void onBulletHit(BulletHitEvent e) {
        hub.broadcast(m -> m.onBulletHit(e));
    }

    @Override
    public void onHitByBullet(HitByBulletEvent e) {
        hub.broadcast(m -> m.onHitByBullet(e));
    }

    @Override
    public void onHitRobot(HitRobotEvent e) {
        hub.broadcast(m -> m.onHitRobot(e));
    }

    @Override
    public void onHitWall(HitWallEvent e) {
        // Modules learn that a wall was hit, but they get none of the event's data.
        hub.broadcast(m -> m.onHitWall());
    }

    @Override
    public void onPaint(Graphics2D g) {
        // The log's shapes are drawn before the modules paint.
        log.paint(g);
        hub.broadcast(m -> m.onPaint(g));
    }

    @Override
    public void onDeath(DeathEvent e) {
        if (!roundOver) endRound();
    }

    @Override
    public void onRoundEnded(RoundEndedEvent e) {
        if (!roundOver) endRound();
    }

    /** Tells the modules that this robot's round is over; called once a round, as it dies or the round ends. */
    protected void endRound() {
        roundOver = true;
        // The round's tick count is cast to int for the stats.
        hub.broadcast(m -> m.printStats((int) getTime()));
        hub.broadcast(m -> m.onRoundEnd());
    }
}
