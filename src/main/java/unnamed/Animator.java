package unnamed;

/** Runs one animation: its id (pose), frame and time. */
public final class Animator
{
	/** The running animation id. */
	public int pose = -1;

	public int frame;

	/** True while the animation runs. */
	public boolean finished;

	public boolean mirrored;

	public final void playFrame(int anim, boolean restart, boolean loop)
	{
		pose = anim;
		if (restart)
		{
			frame = 0;
		}
	}

	public final void advance(int ms)
	{
	}

	public final int lastFrame()
	{
		return 0;
	}

	public final int getDuration()
	{
		return 0;
	}
}
