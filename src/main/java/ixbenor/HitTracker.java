package ixbenor;

import robocode.HitRobotEvent;

/**
 * Abstract base class for movement strategies.
 * <p>
 * Tracks wall and robot hits and reports them in
 * {@link #printStats(int)}.
 */
public abstract class HitTracker extends EventAdapter {
    /** The robot being controlled. */
    protected ModularRobot robot;

    /** Robot state tracker for owner. */
    protected BotState state;

    /** Common log interface. */
    protected DebugLog log;

    /** Reported by printStats. */
    private long wallHits = 0;
    /** Reported by printStats. */
    private long botHits = 0;

    public HitTracker(ModularRobot r) {
        super();
        // Registers with the robot before robot, state and log are set.
        r.addModule(this);
        setRobot(r);
    }

    /** @param r */
    public void setRobot(ModularRobot r) {
        robot = r;
        // The shared static state, the same for every module.
        state = ModularRobot.state;
        log = r.log;
    }

    /** Bookkeeping for wall hits. */
    @Override
    public final void onHitWall() {
        // Each onHitWall call counts as one wall hit.
        wallHits++;
        log.print(2, "WALL HIT!");
    }

    @Override
    public final void onHitRobot(HitRobotEvent e) {
        botHits++;
        if (log.isEnabled(2)) {
            log.print("FENDER-BENDER with " + e.getName());
        }
    }

    /**
     * Report the wall and robot hit status.
     */
    @Override
    public void printStats(int time) {
        // Counters are only reported here and never reset.
        if (log.isEnabled(2)) {
            log.print("WALL HITS = "  + wallHits);
            log.print("BOT HITS  = "  + botHits);
        }
    }

    public abstract void onTick(Target target);
}
