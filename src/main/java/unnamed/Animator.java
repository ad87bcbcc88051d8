package unnamed;

/** Runs one animation: its id (pose), frame and time, with the frame times of the Renderer that made it. */
public final class Animator
{
	/** The running animation id. */
	public int pose = -1;

	public int frame;

	/** True while the animation runs; false once a one-shot has ended on its last frame. */
	public boolean finished;

	public boolean mirrored;

	private final Renderer renderer;

	private boolean loop;

	/** Time spent on the current frame, ms. */
	private int time;

	Animator(Renderer renderer)
	{
		this.renderer = renderer;
	}

	/** Plays an animation; without restart the one already running keeps its frame and time. */
	public final void playFrame(int anim, boolean restart, boolean loop)
	{
		if (restart || anim != pose)
		{
			frame = 0;
			time = 0;
		}
		pose = anim;
		this.loop = loop;
		finished = true;
	}

	public final void advance(int ms)
	{
		// The frame table is flat: STRIDE ints to a frame, the first of them the frame's time in
		// ms.
		int[] f = renderer.frames(pose);
		if (f == null)
		{
			// Nothing to show: a one-shot has ended at once
			finished &= loop;
			return;
		}
		if (!finished)
		{
			return;
		}
		time += ms;
		// A long frame gap can pass several frames at once, so each whole frame time is spent in
		// turn.
		for (int t; time >= (t = f[frame * Renderer.STRIDE]);)
		{
			time -= t;
			// The next frame exists only while its first int still lies in the table.
			if ((frame + 1) * Renderer.STRIDE < f.length)
			{
				frame++;
			}
			else if (loop)
			{
				frame = 0;
			}
			else
			{
				// A one-shot stays on its last frame, with finished false.
				finished = false;
				return;
			}
		}
	}

	/** The frame count: Player puts frame at lastFrame() - 1 to hold the last frame. */
	public final int lastFrame()
	{
		int[] f = renderer.frames(pose);
		return f == null ? 0 : f.length / Renderer.STRIDE;
	}

	/** The time of one pass through the frames, ms. */
	public final int getDuration()
	{
		int[] f = renderer.frames(pose);
		int total = 0;
		for (int i = 0; f != null && i < f.length; i += Renderer.STRIDE)
		{
			// Each frame's time is at the start of its STRIDE block.
			total += f[i];
		}
		return total;
	}
}
