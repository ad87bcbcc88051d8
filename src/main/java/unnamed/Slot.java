package unnamed;

/** One of the player's six weapon slots (GameCanvas.getSlot(kind)). */
public final class Slot
{
	/**
	 * The figures of each kind, a row each: clip, endless reserve (1/0), reserve rounds, reload ms, chain mode,
	 * loop mode, ms between shots, damage of a hit. Kind 0 is the rifle, 1..3 the weapons picked up (-7..-9:
	 * chain mode 1, one at a time), 4 the grenades and 5 the airstrike (their clip is their count), the
	 * airstrike spending itself (chain mode 2).
	 */
	private static final short[] FIGURES =
	{
		8, 1, 0, 1200, 0, -1, 350, 40,
		30, 0, 60, 1500, 1, 0, 110, 25,
		5, 0, 10, 2000, 1, -1, 900, 100,
		50, 0, 50, 2500, 1, 0, 90, 30,
		3, 0, 0, 0, 0, -1, 0, 80,
		1, 0, 0, 0, 2, -1, 0, 0
	};

	public final int kind;

	/** Rounds in the clip; for grenades and airstrikes, how many are carried. */
	public int remaining;

	public int maxCount;

	/** True where the reserve never runs out. */
	public boolean endless;

	/** Rounds in reserve. */
	public int reserve;

	/** The reload time: Player puts it in reloadTimer. */
	public int reloadTime;

	public int chainMode;

	public int loopMode;

	public int shotInterval;

	/** What one hit takes off a soldier. */
	public int power;

	private int savedRemaining;

	private int savedReserve;

	public Slot(int kind)
	{
		// Clip and reserve start empty; reset fills them.
		this.kind = kind;
		// Rows are 8 shorts: kind 2 starts at 16.
		int row = kind << 3;
		maxCount = FIGURES[row];
		endless = FIGURES[row + 1] != 0;
		reloadTime = FIGURES[row + 3];
		chainMode = FIGURES[row + 4];
		loopMode = FIGURES[row + 5];
		shotInterval = FIGURES[row + 6];
		power = FIGURES[row + 7];
	}

	/** Reloads: refills the clip from the reserve. */
	public final void reload()
	{
		int wanted = maxCount - remaining;
		// Nothing where the clip is full, or over the maximum after setCount.
		if (wanted <= 0)
		{
			return;
		}
		if (!endless)
		{
			// Example: max 30, clip 12, reserve 10 gives a clip of 22 and no reserve; an endless
			// reserve fills the clip to 30 and stays as it was.
			wanted = Math.min(wanted, reserve);
			reserve -= wanted;
		}
		remaining += wanted;
	}

	/** One shot, or one grenade or airstrike. */
	public final void useUp()
	{
		if (remaining > 0)
		{
			remaining--;
		}
	}

	public final int getCount()
	{
		return remaining;
	}

	public final void setCount(int n)
	{
		remaining = n;
	}

	public final void setMax(int n)
	{
		maxCount = n;
	}

	public final boolean hasAmmo()
	{
		return remaining > 0 || endless || reserve > 0;
	}

	/** A full clip and reserve, as when the weapon is picked up. */
	public final void reset()
	{
		remaining = maxCount;
		// Read from the table, as the full reserve is kept nowhere else.
		reserve = FIGURES[(kind << 3) + 2];
	}

	/** Empties the slot, as at a mission's start. */
	public final void clear()
	{
		remaining = 0;
		reserve = 0;
	}

	public final void snapshot()
	{
		// Only clip and reserve are saved; setMax and the other figures are not undone by restore.
		savedRemaining = remaining;
		savedReserve = reserve;
	}

	public final void restore()
	{
		remaining = savedRemaining;
		reserve = savedReserve;
	}
}
