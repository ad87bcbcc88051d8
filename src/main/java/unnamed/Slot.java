package unnamed;

/** One of the player's six weapon slots (GameCanvas.getSprite(kind)). */
public final class Slot
{
	public final int kind;

	public int remaining;

	public int maxCount;

	public boolean ready;

	public int delay;

	public int damage;

	public int chainMode;

	public int loopMode;

	public int windupTime;

	private int count;

	private int savedRemaining;

	private int savedCount;

	public Slot(int kind)
	{
		this.kind = kind;
	}

	public final void consume()
	{
	}

	public final void useUp()
	{
	}

	public final int getCount()
	{
		return count;
	}

	public final void setCount(int n)
	{
		count = n;
	}

	public final void setMax(int n)
	{
		maxCount = n;
	}

	public final boolean hasAmmo()
	{
		return kind == 0 || count > 0;
	}

	public final void reset()
	{
		remaining = maxCount;
	}

	public final void snapshot()
	{
		savedRemaining = remaining;
		savedCount = count;
	}

	public final void restore()
	{
		remaining = savedRemaining;
		count = savedCount;
	}
}
