/*
 * Scene that, after load(), brings in one stage's assets across several ticks: first a background
 * image, then its registration as a sprite, then the resource-table entries whose flags match the
 * stage mask, with progress drawn as a bar. The current slot picks a row of stageTable that drives
 * the mask, text ids and sound. The fire key only works once progress reaches 100 and sets the
 * pending screen to 1. Back releases the stage's resources and sets it to 0. Its sound is
 * restarted whenever sound is enabled and that sound has stopped.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Scene
{
	/** Time left before the next loading step. */
	private int cooldown;
	/** Holds the current loading progress percentage. */
	private int progress;
	/** Holds cached label lines for the loading screen. */
	private byte[][] labels;
	/** Holds cached page indicator lines for the loading screen. */
	private byte[][] hints;
	/** Holds the current page index. */
	private byte pageIndex;
	/** Holds the total page count. */
	private byte pageCount;
	/** Background image, loaded before the other resources. */
	private Image background;
	/** Tracks the next resource entry to load. */
	private int scanIndex;
	/** Sound started while this screen is shown. */
	private int focusIndex;
	/** Sound started on the previous tick, or -1. */
	private int lastFocus;
	/** Set to 100 when the screen loads. */
	private int timer;

	public LoadingScreen(final GameCanvas game)
	{
		super(game);
		cooldown = 0;
		progress = 0;
		lastFocus = -1;
		
	}

	/** Loading parameters per slot. */
	public static final int[][] stageTable = 
	{
					{
									95, 112, 12, 111, 103, 0, 0, 0, 579, 112, 4
					}
					, 
					{
									96, 111, 13, 113, 104, 0, 6, 0, 13334, 2, 4
					}
					, 
					{
									97, 111, 14, 115, 105, 0, 0, 0, 9270, 16, 4
					}
					, 
					{
									98, 112, 15, 117, 106, 0, 2, 0, 8755, 956, 4
					}
					, 
					{
									101, 113, 16, 123, 109, 0, 6, 0, 12850, 1, 4
					}
					,
					{
									102, 113,
									17,
									125,
									110, 0, 6,
									0,
									10770,
									1,
									4
					}
		
	};
	
	public final void load()
	{
		final ChargeMeter soundMgr;
		(soundMgr = game.sound).stopAll();
		soundMgr.prepare(5, 1, 99);
		focusIndex = 5;
		game.settings.clear();
		// Frees resources before loading, so each stage starts from the same state.
		game.unloadResources(0x00FFFFFF);
		final int[] stage;
		final int font;
		stage = stageTable[game.slot];
				font = stage[4];
		game.measureText(font, game.getFont(0), ((Displayable)game).getWidth() - 50);
		// Ceiling division by eight items per page: itemCount 17 gives 16 / 8 + 1 = 3, and
		// itemCount 0 still gives 1 because -1 / 8 truncates to 0.
		pageCount = (byte)((game.itemCount - 1) / 8 + 1);
		pageIndex = (byte)0;
		game.select(3, 0);
		labels = new byte[][]
						{
										game.getTextString(65).getBytes(), game.encodeText(" "), game.intToDigits(game.slot + 1), game.getTextString(66).getBytes()
						};
		hints = new byte[][]
						{
										game.getTextString(68).getBytes(), game.encodeText(" "), game.intToDigits(pageIndex + 1)
						};
		scanIndex = 0;
		timer = 100;
		// Painting only happens while this flag is set.
		super.busy = true;
		game.fadeIn();
	}

	public final void update()
	{
	
	}

	public final void unload()
	{
		clearFocus();
	}

	public final void paint(final Graphics g)
	{
		if (super.busy)
		{
			g.setClip(0, 0, ((Displayable)game).getWidth(), ((Displayable)game).getHeight());
			g.setColor(11835746);
			g.fillRect(0, 0, ((Displayable)game).getWidth(), ((Displayable)game).getHeight());
			final Renderer renderer = game.ui;
			final BitmapFont titleFont = game.getFont(0);
			final BitmapFont bodyFont = game.getFont(0);
			final int frameWidth = ((Displayable)game).getWidth() - 16 - 16;
			final int frameHeight = ((Displayable)game).getHeight() - 36 - 31 - 25;
			final int titleTextId = stageTable[game.slot][3];
			final int titleX = 16 + (frameWidth >> 1);
			final int arrowY = 49 + frameHeight + 12 + 5;
			final int hintY = arrowY - 1;
			game.paintBackground(g);
			game.paintSoftKeys(g);
			game.drawLines(g, labels, titleFont, 20, 7, 6);
			game.drawText(g, titleTextId, bodyFont, titleX, 33, 3);
			g.setColor(5788209);
			g.drawRect(16, 49, frameWidth - 1, frameHeight - 1);
			final int progressX = ((Displayable)game).getWidth() - 100 >> 1;
			final int borderWidth = ((Displayable)game).getHeight() - 18 - 25 + 5;
			// Multiplying by 41 and shifting by 12 is close to dividing by 100, so the bar is
			// about as wide in pixels as the percentage: progress 100 gives 410000 >> 12 = 100,
			// and progress 50 gives 50.
			final int barWidth = 100 * progress * 41 >> 12;
			g.drawRect(progressX - 2, borderWidth - 2, 103, 6);
			g.fillRect(progressX, borderWidth, barWidth, 3);
			game.drawRepeatedRange(g, game.getFont(0), 12, 26, 56, 20, pageIndex * 8, 8);
			game.drawLines(g, hints, game.getFont(0), game.getHalfWidth(), hintY, 3);
			renderer.drawIcon(g, 233, pageIndex > 0 ? 0 : 1, game.getHalfWidth() - 28, arrowY);
			renderer.drawIcon(g, 234, pageIndex < pageCount - 1 ? 0 : 1, game.getHalfWidth() + 28, arrowY);
		}
	}

	public final void tick(final int deltaTime)
	{
		
		if (super.game.fading)
		{
			return;
		}
		// Once progress reaches 100, cooldown is set to its maximum, so later ticks only count it
		// down and no loading step runs again.
		if (cooldown > 0 || progress >= 100)
		{
			cooldown -= deltaTime;
		}
		else
		{
			final int[] stage;
			stage = stageTable[game.slot];
			// The background is loaded first, then the resources flagged for this stage.
			if (super.game.settings.sprites[0] == null)
			{
				try
				{
					Thread.sleep(32L);
				}
				catch (final Exception e)
				{
				}
				// The image is loaded on one tick and added as a sprite on a later one. A null
				// image leaves background unset, so the load is tried again on the next step.
				if (background == null)
				{
					if ((background = super.game.pack.loadImage(stage[1])) != null)
					{
						progress = 6;
					}
				}
				else
				{
					int result;
					if ((result = super.game.settings.addSprite(stage[2], background)) >= 0)
					{
						progress = 15;
					}
					System.gc();
				}
			}
			else {
				int loaded = 0;
				// Entries whose flags miss the stage mask are passed over within this call, but at
				// most one matching resource loads per call. A failed load leaves scanIndex in
				// place, so that entry is tried again.
				while (loaded < 1 && scanIndex < game.itemTotal)
				{
					// resourceTable stores two values per entry, the id followed by its flags.
					final int idx2 = scanIndex << 1;
					final int resourceId = (GameCanvas.resourceTable[idx2 + 0]);
					final int resourceFlags = (GameCanvas.resourceTable[idx2 + 1]);
					boolean skip = false;
					if ((resourceFlags & stage[8]) != 0)
					{
						if (game.ui.loadResource(game.pack, resourceId))
						{
							skip = false;
							loaded++;
						}
						else
						{
							skip = true;
						}
					}
					// Scales scanned entries into the range 15 to 100. For example, with itemTotal
					// 40, scanIndex 19 and loaded 1, the result is 15 + 85 * 20 / 40 = 57. Passing
					// the last entry gives exactly 100.
					progress = 15 + 85 * (loaded + scanIndex) / game.itemTotal;
					if (!skip)
					{
						scanIndex++;
					}
				}
			}
			if (progress >= 100)
			{
				cooldown = 0x7FFFFFFF;
				game.select(3, 2);
			}
			else
			{
				cooldown = 64;
			}
		}
		// Runs on every unfaded tick, including cooldown ticks, so the sound resumes if it stops.
		syncFocus();
	}

	/** Keeps this screen's sound playing while sound is enabled. */
	public final void syncFocus()
	{
		if (!game.sound.enabled)
		{
			clearFocus();
			return;
		}
		// Stops the previous sound when the requested one has changed.
		if (lastFocus != focusIndex)
		{
			clearFocus();
		}
		if (focusIndex != -1 && !game.sound.isPlaying(focusIndex))
		{
			game.sound.play(focusIndex);
		}
		lastFocus = focusIndex;
	}

	/** Stops the sound started by this screen. */
	public final void clearFocus()
	{
		if (lastFocus != -1 && game.sound.isPlaying(lastFocus))
		{
			game.sound.stop(lastFocus);
		}
	}

	public final void handleInput(final int keys, final int softAction)
	{
		if ((keys & GameCanvas.KEY_LEFT) != 0 && pageIndex > 0)
		{
			game.clearBits(32768);
			if (!(pageIndex != 0))
			{
				return;
			}
			pageIndex--;
			hints[2] = game.intToDigits(pageIndex + 1);
		}
		else
		{
			if ((keys & GameCanvas.KEY_RIGHT) != 0 && pageIndex < pageCount - 1)
			{
				game.clearBits(65536);
				if (pageIndex < pageCount - 1)
				{
					pageIndex++;
					hints[2] = game.intToDigits(pageIndex + 1);
				}
			}
			else
			{
				// Fire is accepted only after loading finishes, whereas soft action 2 proceeds at
				// once. If neither applies, only back or soft action 3 reaches the exit branch.
				if (!(softAction == 2) && !((keys & GameCanvas.KEY_FIRE) != 0 && progress >= 100))
				{
					if (!((keys & GameCanvas.KEY_BACK) != 0) && !(softAction == 3))
					{
						return;
					}
					game.clearBits(GameCanvas.KEY_BACK);
					game.resetInput();
					game.select(0, 0);
					game.lastChoice = 8;
					// Unloads with the same stage mask used to choose what to load.
					game.unloadResources(stageTable[game.slot][8]);
					game.pendingScreen = 0;
					return;
				}
				else
				{
					game.clearBits(GameCanvas.KEY_FIRE);
					game.resetInput();
					game.select(0, 0);
					game.pendingScreen = 1;
				}
			}
		}
	}
}
