package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.Host;

public class LoadingScreenTest
{
	private static int read(Object screen, String name) throws Exception
	{
		// Reads private fields by reflection; renaming one fails here with NoSuchFieldException.
		Field field = LoadingScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return ((Number)field.get(screen)).intValue();
	}

	private static void press(GameCanvas canvas, int keyCode)
	{
		canvas.keyPressed(keyCode);
		// One 40 ms tick between press and release, so the screen sees the key for a single frame.
		canvas.tick(40);
		canvas.keyReleased(keyCode);
	}

	/** The display takes the menu on its own event thread: waits for it. */
	private static boolean menuShown(GameCanvas canvas) throws Exception
	{
		for (int i = 0; i < 100 && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != canvas.menu; i++)
		{
			Thread.sleep(20);
		}
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == canvas.menu;
	}

	private static LoadingScreen show(GameCanvas canvas, int mission)
	{
		canvas.slot = mission;
		LoadingScreen screen = new LoadingScreen(canvas);
		canvas.open(screen);
		// It waits while the fade runs
		canvas.tick(1000);
		return screen;
	}

	/** Mission 1's briefing takes pages: right turns them and stops at the last, left turns back; fire starts only once loaded. */
	@Test
	public void pagesLoadsToFullAndStartsTheMission() throws Exception
	{
		GameCanvas canvas = Host.start().canvas;
		LoadingScreen screen = show(canvas, 0);
		press(canvas, Canvas.KEY_NUM5);
		assertSame("fire before the end of loading does nothing", screen, canvas.scene);
		int pages = read(screen, "pageCount");
		assertTrue(pages >= 3);
		// A held arrow turns one page, not one a frame
		int right = canvas.getKeyCode(Canvas.RIGHT);
		canvas.keyPressed(right);
		canvas.tick(40);
		canvas.tick(40);
		canvas.keyReleased(right);
		assertEquals(1, read(screen, "pageIndex"));
		// Starting from page 1, this many presses would pass the end; the index must stop at pages
		// - 1.
		for (int i = 0; i < pages; i++)
		{
			press(canvas, Canvas.KEY_NUM6);
		}
		assertEquals(pages - 1, read(screen, "pageIndex"));
		// Left turns back one page from the last.
		press(canvas, Canvas.KEY_NUM4);
		assertEquals(pages - 2, read(screen, "pageIndex"));

		// Up to 100 ticks of 100 ms, ten seconds of game time, for loading to reach 100.
		for (int i = 0; i < 100 && read(screen, "progress") < 100; i++)
		{
			canvas.tick(100);
		}
		assertEquals(100, read(screen, "progress"));
		// Loading has put the mission's map in settings slot 0.
		assertTrue(canvas.settings.sprites[0] != null);
		press(canvas, Canvas.KEY_NUM5);
		assertTrue(canvas.scene instanceof GameScreen);
		canvas.showMenu();
		assertTrue(menuShown(canvas));
	}

	/** The left soft key (back) returns to the menu at once and stops the screen's sound 5, which was asked for while it showed. */
	@Test
	public void backReturnsToTheMenu() throws Exception
	{
		GameCanvas canvas = Host.start().canvas;
		show(canvas, 3);
		// Mission 4's loading screen asks for sound 5 while it shows.
		assertTrue(canvas.sound.isPlaying(5));
		// Key code -6 is sent as the left soft key.
		press(canvas, -6);
		// The scene is cleared at once, with no fade to wait for.
		assertNull(canvas.scene);
		assertTrue(menuShown(canvas));
		assertTrue(!canvas.sound.isPlaying(5));
	}
}
