package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class MOHAppTest
{
	/** Started as MicroEmulator's headless host starts it, the game opens its menu with the six missions. */
	@Test
	public void startsToTheMissionMenu() throws Exception
	{
		MOHApp app = Host.start();
		// The cast holds only if Host saw a List within its wait.
		List menu = (List)Host.shownAtStart;
		assertSame(app.canvas.menu, menu);
		assertEquals("Beach Landing", menu.getString(0));
		assertEquals("Final Push", menu.getString(5));
		// Exit stays last however many entries come before it.
		assertEquals("Exit", menu.getString(menu.size() - 1));
	}
}
