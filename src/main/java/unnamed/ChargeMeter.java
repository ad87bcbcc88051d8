package unnamed;

/** The game's sound (GameCanvas.sound). */
public final class ChargeMeter
{
	public boolean enabled = true;

	private final boolean[] playing = new boolean[16];

	public final void prepare(int sound, int loops, int volume)
	{
	}

	public final void play(int sound)
	{
		playing[sound] = enabled;
	}

	public final void stop(int sound)
	{
		playing[sound] = false;
	}

	public final boolean isPlaying(int sound)
	{
		return playing[sound];
	}

	public final void stopAll()
	{
		for (int i = 0; i < playing.length; i++)
		{
			stop(i);
		}
	}

	public final void setRate(int rate)
	{
	}

	public final void setCharge(int charge)
	{
	}

	/** A Timeline marker: its value is the sound to play. */
	public final void handleMarker(int value)
	{
		play(value);
	}
}
