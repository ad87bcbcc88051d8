package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** The game's sound (GameCanvas.sound): one media Player for each sound id, read from /sound/<id>.wav. */
public final class ChargeMeter implements PlayerListener
{
	/**
	 * Sound ids run 0..5; any other id throws on the arrays.
	 */
	private static final int SOUNDS = 6;

	public boolean enabled = true;

	/** Set once a player cannot be made (no audio device): from then on the game stays silent. */
	private boolean noDevice;

	private final Player[] players = new Player[SOUNDS];

	private final int[] loops = { 1, 1, 1, 1, 1, 1 };

	private final int[] volumes = { 100, 100, 100, 100, 100, 100 };

	/** What was asked: true from play() until stop() or the sound's end. */
	private final boolean[] playing = new boolean[SOUNDS];

	/** Readies a Player for a sound with its loop count and volume (0..100). */
	public final void prepare(int sound, int loopCount, int volume)
	{
		loops[sound] = loopCount;
		volumes[sound] = volume;
		if (!noDevice)
		{
			try
			{
				create(sound);
			}
			catch (Exception e)
			{
				// One failure here, even a single missing file, silences every sound from then on.
				noDevice = true;
			}
		}
	}

	private Player create(int sound) throws Exception
	{
		Player old = players[sound];
		// Cleared first so that the old player's last event is not taken for the new one's
		players[sound] = null;
		if (old != null)
		{
			old.close();
		}
		Player player = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + sound + ".wav"), "audio/x-wav");
		player.addPlayerListener(this);
		// Realized and prefetched now, so that play() starts at once.
		player.realize();
		player.prefetch();
		// A loop count of 1 is the Player default, so only other counts are set.
		if (loops[sound] != 1)
		{
			player.setLoopCount(loops[sound]);
		}
		VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
		// Without a VolumeControl the sound plays at the device's volume.
		if (volume != null)
		{
			volume.setLevel(volumes[sound]);
		}
		players[sound] = player;
		return player;
	}

	/** Plays a sound from its start. Without an audio device it only notes the wish, so callers do not retry. */
	public final void play(int sound)
	{
		// While disabled, a sound is not even marked as playing.
		if (!enabled)
		{
			return;
		}
		playing[sound] = true;
		if (noDevice)
		{
			// With no device no event ever clears the mark, so isPlaying stays true until stop().
			return;
		}
		try
		{
			Player player = players[sound];
			if (player != null && player.getState() != Player.CLOSED)
			{
				// Stopped and rewound so that a sound already playing starts again from the
				// beginning.
				player.stop();
				player.setMediaTime(0);
			}
			else
			{
				// MicroEmulator's players close themselves when they stop
				player = create(sound);
			}
			player.start();
		}
		catch (Exception e)
		{
			noDevice = true;
		}
	}

	public final void stop(int sound)
	{
		// Cleared even without a player, so isPlaying ends at once.
		playing[sound] = false;
		Player player = players[sound];
		if (player != null)
		{
			try
			{
				player.stop();
			}
			catch (Exception e)
			{
			}
		}
	}

	public final boolean isPlaying(int sound)
	{
		return playing[sound];
	}

	public final void stopAll()
	{
		for (int i = 0; i < SOUNDS; i++)
		{
			stop(i);
		}
	}

	/** The end of a sound (or its player's close) makes it stop playing, for that sound's current player only. */
	public final void playerUpdate(Player player, String event, Object data)
	{
		if (END_OF_MEDIA.equals(event) || CLOSED.equals(event) || ERROR.equals(event))
		{
			for (int i = 0; i < SOUNDS; i++)
			{
				// Compared by identity: events from a replaced player match no slot, because
				// create() cleared its place first.
				if (players[i] == player)
				{
					playing[i] = false;
				}
			}
		}
	}

	/** Player sets its weapon sound's rate; the placeholder sounds have no rate to change. */
	public final void setRate(int rate)
	{
	}

	/** Player resets its weapon sound's charge; the placeholder sounds have no charge to show. */
	public final void setCharge(int charge)
	{
	}

	/** A Timeline marker: its value is the sound to play. */
	public final void handleMarker(int value)
	{
		play(value);
	}
}
