package unnamed;

import game.MOHApp;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * The game's Canvas: its loop, its menu, the scene it ticks and paints, and
 * the services (input, texts, fonts, soft keys, resources, sound) that scenes call.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	// Input bits, as the scenes read them: a direction key or its number key
	public static final int KEY_UP = 0x2004;
	/**
	 * Each direction is two bits. KEY_LEFT 0x8010 is 0x8000 (key 4) plus 0x10 (game action LEFT),
	 * so a test with & matches either key.
	 */
	public static final int KEY_LEFT = 0x8010;
	public static final int KEY_RIGHT = 0x10040;
	public static final int KEY_DOWN = 0x20100;
	public static final int KEY_FIRE = 0x1000;
	public static final int KEY_BACK = 0x80000;
	public static final int KEY_STAR = 0x100000;
	public static final int KEY_POUND = 0x200000;
	public static final int KEY_ZERO = 0x400000;

	/**
	 * clearBits widens a mask to both bits of each direction it touches.
	 */
	private static final int[] DIRECTIONS = { KEY_UP, KEY_LEFT, KEY_RIGHT, KEY_DOWN };

	/** The texts' resource (ResourceTables index): one text a line, its line number its id. */
	public static final int TEXTS = 0;

	/**
	 * Pairs of a resource index and the mission flag bits (LoadingScreen.stageTable[slot][8]) it loads for:
	 * 3 "/c" the animations, whose image is 4 "/d"; every mission needs them.
	 */
	public static final short[] resourceTable =
	{
		3, 0x7FFF
	};

	/** Soft-key label text ids; a scene's select(left, right) picks them, and pressing one hands its id on. */
	private static final String[] SOFT_LABELS = { "", "OK", "Start", "Back" };

	/**
	 * 40 ms a frame aims at 25 frames a second.
	 */
	private static final int FRAME_MS = 40;

	private static final int FADE_MS = 320;

	public final MOHApp app;

	public final ResourceLoader pack = new ResourceLoader();

	public final Renderer ui = new Renderer();

	public final SpriteManager settings = new SpriteManager();

	public final ChargeMeter sound = new ChargeMeter();

	/**
	 * The count of index and flag pairs: 1 here.
	 */
	public final int itemTotal = resourceTable.length >> 1;

	/** Line count of the text that measureText wrapped last. */
	public int itemCount;

	/** Set by a scene to ask for the next one: 0 the menu, 1 the mission; -1 none. */
	public byte pendingScreen = -1;

	/** The mission chosen in the menu, a row of LoadingScreen.stageTable. */
	public int slot;

	public byte lastChoice;

	public boolean fading;

	/** While true the player takes no damage. */
	public boolean loaded;

	public Scene scene;

	public List menu;

	private final Slot[] slots = new Slot[6];

	private final BitmapFont[] fonts = { new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)) };

	private final Random random = new Random();

	private String[] texts;

	private String[] wrapped = new String[0];

	private int keyBits;

	private int softAction;

	private int softLeft;

	private int softRight;

	private int fadeTime;

	/**
	 * Written by stop() on the MIDlet's thread and read by the loop's thread.
	 */
	private volatile boolean running;

	private Thread thread;

	public GameCanvas(MOHApp app)
	{
		this.app = app;
		setFullScreenMode(true);
		for (int i = 0; i < slots.length; i++)
		{
			slots[i] = new Slot(i);
		}
		// The texts are read here, before start(), because the menu's titles come from them.
		texts = pack.readLines(TEXTS);
	}

	/** Starts the loop on its own thread and opens the menu. */
	public final void start()
	{
		running = true;
		thread = new Thread(this);
		thread.start();
		showMenu();
	}

	public final void stop()
	{
		running = false;
		sound.stopAll();
	}

	public final void run()
	{
		long last = System.currentTimeMillis();
		while (running)
		{
			long now = System.currentTimeMillis();
			// Each tick gets the wall-clock time since the last one, so a slow frame gives a
			// larger step.
			int elapsed = (int)(now - last);
			last = now;
			tick(elapsed);
			repaint();
			// Waits for the paint to finish, so the frame's time includes it and no tick overlaps
			// a paint.
			serviceRepaints();
			long spent = System.currentTimeMillis() - now;
			try
			{
				// At least 1 ms, so the loop still yields when a frame runs past 40 ms.
				Thread.sleep(Math.max(1, FRAME_MS - spent));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** One frame: ticks the scene, hands it the input, then opens the scene it asked for. */
	public final void tick(int elapsed)
	{
		// A local copy, because the menu's commands can change scene from another thread during
		// the frame.
		Scene current = scene;
		if (current == null)
		{
			return;
		}
		// fadeTime counts down; the fade ends once it reaches 0.
		if (fading && (fadeTime -= elapsed) <= 0)
		{
			fading = false;
		}
		current.tick(elapsed);
		int action = softAction;
		// Cleared once read, so a soft-key press acts in one frame only.
		softAction = 0;
		current.handleInput(keyBits, action);
		current.update();
		byte next = pendingScreen;
		if (next >= 0)
		{
			pendingScreen = -1;
			// Only a LoadingScreen asking for 1 opens the mission; any other request goes back to
			// the menu.
			if (next == 1 && current instanceof LoadingScreen)
			{
				open(new GameScreen(this));
			}
			else
			{
				showMenu();
			}
		}
	}

	/** Makes a scene the current one and shows the canvas. */
	public final void open(Scene next)
	{
		if (scene != null)
		{
			scene.unload();
		}
		// Keys held in the old scene do not act in the new one.
		resetInput();
		scene = next;
		next.restart();
		MOHApp.currentScreen = this;
		app.display.setCurrent(this);
	}

	/** The menu: the six missions by their titles, "More games" where the catalog has games, and Exit. */
	public final void showMenu()
	{
		if (scene != null)
		{
			scene.unload();
			scene = null;
		}
		sound.stopAll();
		// The menu is built once and reused.
		if (menu == null)
		{
			menu = new List("Missions", Choice.IMPLICIT);
			for (int i = 0; i < LoadingScreen.stageTable.length; i++)
			{
				menu.append(getTextString(LoadingScreen.stageTable[i][3]), null);
			}
			// "More games" shows only if the catalog had games when the menu was first built.
			if (app.catalog.hasGames)
			{
				menu.append("More games", null);
			}
			menu.append("Exit", null);
			menu.setCommandListener(this);
		}
		MOHApp.currentScreen = menu;
		app.display.setCurrent(menu);
	}

	public final void commandAction(Command command, Displayable shown)
	{
		int chosen = menu.getSelectedIndex();
		if (command != List.SELECT_COMMAND || chosen < 0)
		{
			return;
		}
		// Missions come first and Exit last, so any index between them is "More games".
		if (chosen < LoadingScreen.stageTable.length)
		{
			slot = chosen;
			open(new LoadingScreen(this));
		}
		else if (chosen == menu.size() - 1)
		{
			app.exit();
		}
		else
		{
			app.catalog.show();
		}
	}

	protected final void paint(Graphics g)
	{
		Scene current = scene;
		// A scene is painted only while busy is set; otherwise the screen is cleared to black.
		if (current != null && current.busy)
		{
			current.paint(g);
		}
		else
		{
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (fading)
		{
			// The fade-in is a black curtain that rises as the fade runs out
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0);
			// At 160 of 320 ms the top half is still black.
			g.fillRect(0, 0, getWidth(), getHeight() * Math.max(0, fadeTime) / FADE_MS);
		}
	}

	// ── Input ───────────────────────────────────────────────────────────

	protected final void keyPressed(int keyCode)
	{
		// -6 hands on the left label's id and -7 the right's; both still go through bitsFor.
		if (keyCode == -6)
		{
			softAction = softLeft;
		}
		else if (keyCode == -7)
		{
			softAction = softRight;
		}
		keyBits |= bitsFor(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		// Only the bits this key set are cleared, so the arrow and the number key of one direction
		// are held apart.
		keyBits &= ~bitsFor(keyCode);
	}

	private int bitsFor(int keyCode)
	{
		switch (keyCode)
		{
		// A number key gives its own half of the direction's two bits.
		case KEY_NUM2:
			return 0x2000;
		case KEY_NUM4:
			return 0x8000;
		case KEY_NUM5:
			return KEY_FIRE;
		case KEY_NUM6:
			return 0x10000;
		case KEY_NUM8:
			return 0x20000;
		case KEY_NUM0:
			return KEY_ZERO;
		case Canvas.KEY_STAR:
			return KEY_STAR;
		case Canvas.KEY_POUND:
			return KEY_POUND;
		case -8:
		case -11:
			return KEY_BACK;
		}
		int action = 0;
		try
		{
			// getGameAction throws for a code that stands for no key; such a code maps to no bit.
			action = getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
		}
		switch (action)
		{
		case UP:
			return 0x4;
		case DOWN:
			return 0x100;
		case LEFT:
			return 0x10;
		case RIGHT:
			return 0x40;
		case FIRE:
			return KEY_FIRE;
		}
		return 0;
	}

	/** Clears bits so that a held key acts once. */
	public final void clearBits(int mask)
	{
		// A direction stands under two bits (arrow, number key): clearing one must clear both, or the other repeats
		for (int i = 0; i < DIRECTIONS.length; i++)
		{
			// clearBits(0x4) becomes 0x2004, so key 2 held down does not go on acting as up.
			if ((mask & DIRECTIONS[i]) != 0)
			{
				mask |= DIRECTIONS[i];
			}
		}
		keyBits &= ~mask;
	}

	public final void resetInput()
	{
		keyBits = 0;
		softAction = 0;
	}

	// ── Soft keys and fade ──────────────────────────────────────────────

	/** Sets the soft-key labels; 0 hides one. */
	public final void select(int left, int right)
	{
		softLeft = left;
		softRight = right;
	}

	public final void paintSoftKeys(Graphics g)
	{
		Font font = fonts[0].font;
		g.setFont(font);
		g.setColor(0xFFFFFF);
		// The label ids index SOFT_LABELS, so only 0..3 are valid.
		g.drawString(SOFT_LABELS[softLeft], 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(SOFT_LABELS[softRight], getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void fadeIn()
	{
		fadeTime = FADE_MS;
		fading = true;
	}

	/** The frame that the screens draw inside: a dark band at the top and the bottom. */
	public final void paintBackground(Graphics g)
	{
		g.setColor(5788209);
		g.fillRect(0, 0, getWidth(), 20);
		g.fillRect(0, getHeight() - 20, getWidth(), 20);
	}

	public final int getHalfWidth()
	{
		return getWidth() >> 1;
	}

	// ── Texts ───────────────────────────────────────────────────────────

	public final String getTextString(int id)
	{
		// An id out of range, or no texts at all, gives "" rather than throwing.
		return texts != null && id >= 0 && id < texts.length ? texts[id] : "";
	}

	public final byte[] encodeText(String text)
	{
		// Uses the platform's default encoding, which drawLines decodes with again.
		return text.getBytes();
	}

	public final byte[] intToDigits(int value)
	{
		return String.valueOf(value).getBytes();
	}

	public final BitmapFont getFont(int index)
	{
		return fonts[index];
	}

	/** Wraps a text to a width; itemCount becomes its line count. */
	public final void measureText(int textId, BitmapFont font, int width)
	{
		Vector lines = new Vector();
		String text = getTextString(textId);
		String line = "";
		int start = 0;
		// The <= takes the word after the last space. For "a b": "a" from 0 to 1, then "b" from 2
		// to 3, then start 4 ends the loop. An empty text gives one empty line.
		while (start <= text.length())
		{
			int end = text.indexOf(' ', start);
			if (end < 0)
			{
				end = text.length();
			}
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			// A line always takes at least one word, so a word wider than the width stands alone
			// and is not broken.
			if (line.length() > 0 && font.stringWidth(joined) > width)
			{
				lines.addElement(line);
				line = word;
			}
			else
			{
				line = joined;
			}
			start = end + 1;
		}
		lines.addElement(line);
		wrapped = new String[lines.size()];
		lines.copyInto(wrapped);
		itemCount = wrapped.length;
	}

	/** Draws count wrapped lines from first, lineHeight apart. */
	public final void drawRepeatedRange(Graphics g, BitmapFont font, int lineHeight, int x, int y, int anchor, int first, int count)
	{
		// Stops at the end of the wrapped lines even if count asks for more.
		for (int i = first; i < first + count && i < wrapped.length; i++)
		{
			font.draw(g, wrapped[i], x, y, anchor);
			y += lineHeight;
		}
	}

	/** Draws the parts as one line. */
	public final void drawLines(Graphics g, byte[][] parts, BitmapFont font, int x, int y, int anchor)
	{
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < parts.length; i++)
		{
			line.append(new String(parts[i]));
		}
		font.draw(g, line.toString(), x, y, anchor);
	}

	public final void drawText(Graphics g, int id, BitmapFont font, int x, int y, int anchor)
	{
		font.draw(g, getTextString(id), x, y, anchor);
	}

	// ── Resources, sound and chance ─────────────────────────────────────

	/** Drops the loaded resources whose flags meet the mask. */
	public final void unloadResources(int mask)
	{
		ui.unload(mask);
	}

	/** The player's weapon slot of a kind, 0..5. */
	public final Slot getSlot(int kind)
	{
		// kind outside 0..5 throws.
		return slots[kind];
	}

	public final void vibrate()
	{
		app.display.vibrate(200);
	}

	/** A random number from lo to hi, both included. */
	public final int randomInt(int lo, int hi)
	{
		// The span is a long, so hi - lo + 1 cannot overflow; the mask keeps the draw
		// non-negative.
		long span = (long)hi - lo + 1;
		return lo + (int)((random.nextInt() & 0x7FFFFFFFL) % span);
	}
}
