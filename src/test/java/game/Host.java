package game;

import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game once for all tests, as MicroEmulator's headless host does, on the tests' own classes. */
public final class Host
{
	private static MOHApp app;

	/** The running game, at its menu, with its loop stopped so that tests tick it themselves. */
	public static synchronized MOHApp start() throws Exception
	{
		if (app == null)
		{
			Headless.main(new String[] { "--usesystemclassloader", "game.MOHApp" });
			app = (MOHApp)MIDletBridge.getCurrentMIDlet();
			for (int i = 0; i < 100 && !(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof List); i++)
			{
				Thread.sleep(50);
			}
			app.canvas.stop();
			Thread.sleep(100);
		}
		return app;
	}
}
