package ixbenor;

/**
 * A central repository for all state information known about this robot.
 */
public final class BotState {
    /**
     * The robot to which this BotState applies.
     * Hold the reference to avoid passing the robot instance around.
     */
    protected static ModularRobot robot;

    // basic robot state information
    private static Vec2 position = new Vec2(0, 0);
    /**
     * Angles are stored as the robot reports them; bodyHeading below derives the direction of
     * travel from heading.
     */
    private static double heading = 0;
    private static double gunHeading = 0;
    private static double radarHeading = 0;
    private static double gunHeat = 0;
    private static double energy = 0;
    private static double velocity = 0;
    /**
     * Last non-zero velocity, so the direction of travel survives a stop.
     */
    private static double signedVelocity = 0;
    private static double speed = 0;
    private static double bodyHeading = 0;

    // general environment state information
    private static long time = -1;
    private static int roundNum = 0;
    private static int others = 0;
    private static int maxOthers = 0;
    private static double fieldWidth = 0;
    private static double fieldHeight = 0;

    // convenience variables
    private static Vec2 fieldSize = null;
    private static double gunCoolingRate = 0;

    public static Vec2 getPosition() { return position; }
    public static double getX() { return position.getX(); }
    public static double getY() { return position.getY(); }
    public static double getHeading() { return heading; }
    public static double getGunHeading() { return gunHeading; }
    public static double getRadarHeading() { return radarHeading; }
    /**
     * Ticks until the gun is cool, e.g. heat 1.2 at rate 0.1 gives 12. The rate stays 0 until
     * update() has run once.
     */
    public static double getGunHeatRatio() { return gunHeat / gunCoolingRate; }
    public static double getEnergy() { return energy; }
    public static double getVelocity() { return velocity; }
    public static double getBodyHeading() { return bodyHeading; }
    public static int getOthers() { return others; }
    public static int getMaxOthers() { return maxOthers; }
    public static long getTime() { return time; }
    public static double getFieldWidth() { return fieldWidth; }
    public static double getFieldHeight() { return fieldHeight; }
    public static Vec2 getFieldSize() { return fieldSize; }
    public static int getRoundNum() { return roundNum; }

    public static boolean isGunReady() {
        // Small thresholds absorb floating point residue; with no energy the gun is never reported
        // ready.
        return gunHeat < 0.0001 && energy > 0.0001;
    }

    /**
     * Construct with reference to the robot to use.
     * @param robot
     */
    public BotState(ModularRobot robot) {
	setRobot(robot);
    }

    /**
     * Set which robot this stats applies to.
     * @param robot
     */
    public final void setRobot(ModularRobot robot) {
	// The field is static, so the last BotState constructed decides which robot every static
	// getter reads.
	BotState.robot = robot;
    }

    /**
     * Update the status for the current tick.
     */
    public static void update() {
	position.set(robot.getX(), robot.getY());
	heading = robot.getHeading();
	gunHeading = robot.getGunHeading();
	radarHeading = robot.getRadarHeading();
	gunHeat = robot.getGunHeat();
	energy = robot.getEnergy();
	velocity = robot.getVelocity();
	speed = Math.abs(velocity);
	// Below 0.001 the previous sign is kept, so a stopped robot does not flip its body heading.
	signedVelocity = (speed > 0.001) ? velocity : signedVelocity;
	// When reversing, the body heading is turned 180 degrees to point along travel, e.g. heading
	// 30 gives normalizeAngle(-150).
	bodyHeading = (signedVelocity < 0) ? (Vec2.normalizeAngle(heading-180.0)) : heading;

	time = robot.getTime();
	// The robot's round number starts at 0; it is stored starting at 1.
	roundNum = robot.getRoundNum() + 1;
	others = robot.getOthers();
	// High-water mark of opponents, normally the count at round start.
	maxOthers = (others > maxOthers) ? others : maxOthers;

	// A null fieldSize marks the first update; width, height and size are set together.
	if (fieldSize == null) {
	    // battlefield has fixed size so only call getter methods once
	    fieldWidth = robot.getBattleFieldWidth();
	    fieldHeight = robot.getBattleFieldHeight();
	    fieldSize = new Vec2(fieldWidth, fieldHeight);
	}

	gunCoolingRate = robot.getGunCoolingRate();
    }

    /**
     * Wall distance from pos along angle a. Needs fieldSize, so update() must have run first.
     */
    public static double wallDistance(Vec2 pos, double a) {
        return MathUtil.wallDistance(pos, a, fieldSize);
    }

    /** The field's four corners. */
    public static Vec2[] corners() {
        return new Vec2[] { new Vec2(0, 0), new Vec2(0, fieldHeight),
            new Vec2(fieldWidth, fieldHeight), new Vec2(fieldWidth, 0) };
    }

    /** Moves pos to at least margin from every wall, and returns it. */
    public static Vec2 clampToField(Vec2 pos, double margin) {
        pos.set(MathHelper.clamp(pos.x, margin, fieldWidth - margin),
            MathHelper.clamp(pos.y, margin, fieldHeight - margin));
        return pos;
    }

    /** Absolute bearing of the current target, or 0 without one. */
    public static double targetBearing() {
        Target target = ModularRobot.context.target;
        return (target == null) ? 0 : target.getAbsoluteBearing();
    }
}
