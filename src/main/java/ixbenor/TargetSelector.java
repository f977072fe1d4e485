package ixbenor;

/** Use this targeter if you want your robot to choose a single enemy to attack, and follow
* that one. */
public final class TargetSelector extends TargetingBase {
	private Target target = null;
	/**
	 * A negative value means not yet computed; it is set on the first call to selectTarget().
	 */
	private double threshold = -1;	// computed on first use
	private double minDistance = MathUtil.ROBOT_SIZE * 2;

	/** Public constructor. */
	public TargetSelector(ModularRobot robot)
	{
		super(robot);
	}

	/** Constructor for setting evaluation period. */
	public TargetSelector(ModularRobot robot, double evaluationPeriod)
	{
		super(robot, evaluationPeriod);
	}

	/** Picks the closest target, but sticks with the current one while it is tracked,
	* beyond the minimum distance and not much farther away than the closest one. */
	@Override
	public final void selectTarget()
	{
		// find a spatial threshold for switching again
		if (this.threshold < 0)
			this.threshold = Math.min(BotState.getFieldHeight(),
				BotState.getFieldWidth()) * .15;

		// see who the event-listener reports is closest
		Target closest = this.tracker.closestTarget;

		// choose between our current target and the closest one --
		// don't change unless we gain at least "threshold" (15% of the battlefield's shortest side)
		if (this.target != null && closest != null && this.target != closest
			&& this.target.isTracked() && this.target.getDistance() > this.minDistance)
		{
			// For example, on an 800x600 field the threshold is 90, so a current target at 400 is
			// dropped only for one closer than 310.
			if (this.target.getDistance() > closest.getDistance() + this.threshold
				|| closest.getDistance() < this.minDistance)
				this.target = closest;

		}
		else if (closest != null)
			this.target = closest;

		// The current target is kept when there is no closest target.
		if (this.target != null && log.isEnabled(7))
		{
			log.print("Selected target " + this.target.getName());
		}
	}

	/** Returns the target we have decided to attack. */
	@Override
	public final Target getTarget()
	{
		return this.target;
	}
}
