package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameCatalog;

/**
 * The MIDlet: the program's start. It creates the game canvas and the
 * "more games" catalog, and hands the display to the canvas's menu.
 */
public final class MOHApp extends MIDlet
{
	/** The Displayable shown; GameCatalog.show sets it. */
	public static Displayable currentScreen;

	public Display display;

	public GameCanvas canvas;

	public GameCatalog catalog;

	protected final void startApp()
	{
		// startApp runs again after a pause: only the first call builds the game
		if (canvas == null)
		{
			// The display is taken before the canvas starts, since start() shows the menu through
			// app.display.
			display = Display.getDisplay(this);
			catalog = new GameCatalog(this);
			canvas = new GameCanvas(this);
			// The catalog must exist first: start() opens the menu, and the menu reads
			// catalog.hasGames.
			canvas.start();
		}
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
		if (canvas != null)
		{
			canvas.stop();
		}
	}

	/** A JAD attribute, or null where the JAD has none. */
	public final String getAttribute(String name)
	{
		return getAppProperty(name);
	}

	/** What MoreGamesLoader needs to open its files and addresses: the MIDlet. */
	public final Object getContext()
	{
		return this;
	}

	/** Ends the program from the menu's Exit. */
	public final void exit()
	{
		// Stops the loop and every sound before the platform is told the MIDlet is done.
		destroyApp(true);
		notifyDestroyed();
	}
}
