package ixbenor;

/** Per-target statistics: a name and several eight-slot count histories. */
public final class TargetStats {
	protected String name = null;
	/**
	 * Each history holds eight counts that start at zero; the gun argument is not stored.
	 */
	protected long[] hitHistory = new long[8];
	protected long[] shotHistory = new long[8];
	protected long[] missHistory = new long[8];
	protected long[] chanceHistory = new long[8];

	public TargetStats(GunBase gun, String bot)
	{
		this.name = bot;
	}
}
