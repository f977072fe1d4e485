package ixbenor;

/** Per-target statistics: a name and several eight-slot count histories. */
public final class TargetStats {
	protected String name = null;
	/**
	 * Each history holds eight counts that start at zero; the gun argument is not stored.
	 */
	protected long[] hits = new long[8];
	protected long[] shots = new long[8];
	protected long[] realShots = new long[8];
	protected long[] realHits = new long[8];

	public TargetStats(Gun gun, String name)
	{
		this.name = name;
	}
}
