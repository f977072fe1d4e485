package ixbenor;

import robocode.Condition;

/** Condition that updates the bot state once per turn. */
final class FireCondition extends Condition {
	/** Sets up the name of the condition; the priority is always 99. */
	FireCondition(ModularRobot robot, String name, int priority)
	{
		// The priority argument is ignored.
		super(name, 99);
	}

	/** Updates the bot state; the condition itself never triggers. */
	public final boolean test()
	{
		BotState.update();
		// Returning false means the condition never fires; it is used only for the per-turn
		// update.
		return false;
	}
}
