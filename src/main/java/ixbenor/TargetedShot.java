package ixbenor;

/** A targeted shot, a virtual Shot, with angular offset information. */
public final class TargetedShot extends Shot {
	private double power = 0;
	private double spread = 0;
	private double[] offsets = null;
	private double[][] offsetMatrix = null;
	private boolean fired = false;
	private double targetDistance = 0;
	private double targetBearing = 0;
	private boolean targetMovingCounterClockwise = false;

	private TargetedShot(ModularRobot robot, Target target, Vec2 gunPosition, double gunHeat)
	{
		super(robot, target, gunPosition, gunHeat);
		this.fireMode = 1;	// hold-fire
	}

	/** Creates a new targeted shot.
	* @param robot The robot that fired this shot
	* @param target The target this is aimed at
	* @param power The power used for this shot
	* @param spread The angular size of the error margin
	* @param offsets Offset values: aim angles, in degrees
	* @param offsetMatrix Offset matrix; rows may be null
	* @param targetAlive Not used; the shot keeps the target's bearing and direction instead */
	public TargetedShot(ModularRobot robot, Target target, double power, double spread,
		double[] offsets, double[][] offsetMatrix, boolean targetAlive)
	{
		// The origin and gun heat are fixed when the shot is created: the position comes from
		// BotState and the heat from the shot power.
		this(robot, target, BotState.getPosition(), MathUtil.getGunHeat(power));
		this.power = power;
		this.spread = spread;
		this.targetDistance = target.getDistance();
		this.targetBearing = target.getAbsoluteBearing();
		this.targetMovingCounterClockwise = target.isMovingCounterClockwise();

		// copy the offsets
		this.offsets = new double[offsets.length];
		// Copying means later changes to the caller's arrays do not affect this shot.
		System.arraycopy(offsets, 0, this.offsets, 0, offsets.length);
		// copy the actual matrix
		this.offsetMatrix = new double[offsetMatrix.length][];
		// The outer array and each non-null row are copied separately, so the rows are not shared
		// with the caller.
		for (int i = 0; i < offsetMatrix.length; i++)
		{
			// rows that were never initialized stay null
			if (offsetMatrix[i] != null)
			{
				this.offsetMatrix[i] = new double[offsetMatrix[i].length];
				System.arraycopy(offsetMatrix[i], 0, this.offsetMatrix[i], 0, offsetMatrix[i].length);
			}
		}

		// The shot stays held until fire() is called.
		this.autoFire = false;	// don't fire automatically
	}

	/** Allows firing. */
	public final void fire()
	{
		// This switches the shot from hold-fire to mode 2 and enables automatic firing.
		this.fired = true;
		this.fireMode = 2;
		this.autoFire = true;
	}

	/** Sets a new spread value.
	* @param spread Total offset angle to use */
	public final void setSpread(double spread)
	{
		this.spread = spread;
	}

	public final double getPower()
	{
		return this.power;
	}

	public final double getSpread()
	{
		return this.spread;
	}

	public final boolean isFired()
	{
		return this.fired;
	}

	public final double[] getOffsets()
	{
		// This returns the internal copy, so changes made by a caller affect this shot.
		return this.offsets;
	}

	public final double[][] getOffsetMatrix()
	{
		return this.offsetMatrix;
	}

	public final double getTargetDistance()
	{
		return this.targetDistance;
	}

	public final double getTargetBearing()
	{
		return this.targetBearing;
	}

	public final boolean isTargetMovingCounterClockwise()
	{
		return this.targetMovingCounterClockwise;
	}

	/** @return Bearing from this shot's origin to where its target is now */
	public final double getCurrentTargetBearing()
	{
		return this.target.getPredictedPosition().angleFrom(this.origin);
	}

	/** @return True once the shot has passed its target while the target was tracked */
	public final boolean isValid()
	{
		return !this.active && !isDiscarded();
	}

	/** @return The shot's aim if it was fired; NaN, within no tolerance of any aim, if it was not */
	public final double getFiredAim()
	{
		return this.fired ? this.offsets[0] : Double.NaN;
	}

	/** Updates the position of the bullet. */
	@Override
	public final boolean update()
	{
		// already updated this turn
		if (this.lastUpdateTime >= BotState.getTime())
			return this.active;

		// Because of the early return above, the base update runs at most once per turn.
		super.update();

		// only once the shot may fire
		if (this.autoFire && this.log.isEnabled(3))
		{
			// draw crosshairs where the shot(s) will go
			Vec2 shot = new Vec2(0, 0);
			// Draws one circle per offset, at the distance velocity * flightTime from the origin
			// along that offset's angle.
			for (int i = 0; i < this.offsets.length; i++)
			{
				shot.copyFrom(this.origin);
				shot.add(Vec2.fromPolar(this.velocity * this.flightTime, this.offsets[i]));
				this.log.drawCircle(shot, 5.0, i);
			}
		}

		return this.active;
	}
}
