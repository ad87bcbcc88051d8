package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.Host;
import game.MOHApp;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

public class GameCatalogTest
{
	/**
	 * The emulator in place before a test, put back after it.
	 */
	private MicroEmulator real;

	/** The JAD attributes the MIDlet reads, given through MicroEmulator's own bridge. */
	private final Hashtable jad = new Hashtable();

	/**
	 * The last address passed to platformRequest; null if none was asked for.
	 */
	private String requested;

	private MOHApp app;

	/** Builds the catalog as MOHApp does, on these attributes. */
	private GameCatalog catalog(String impl, String products) throws Exception
	{
		app = Host.start();
		real = MIDletBridge.getMicroEmulator();
		jad.put("MG_Impl", impl);
		jad.put("MG_PRODUCTS", products);
		// App properties come from jad and platformRequest is recorded; everything else passes
		// through to the real emulator.
		MIDletBridge.setMicroEmulator(new MicroEmulator()
		{
			public String getAppProperty(String name) { return (String)jad.get(name); }
			// Returning false tells the MIDlet it need not exit for the request.
			public boolean platformRequest(String uri) { requested = uri; return false; }
			public RecordStoreManager getRecordStoreManager() { return real.getRecordStoreManager(); }
			public Launcher getLauncher() { return real.getLauncher(); }
			public InputStream getResourceAsStream(String name) { return real.getResourceAsStream(name); }
			public void notifyDestroyed(MIDletContext context) { real.notifyDestroyed(context); }
			public void destroyMIDletContext(MIDletContext context) { real.destroyMIDletContext(context); }
			public int checkPermission(String permission) { return real.checkPermission(permission); }
		});
		// The catalog reads the attributes when built, so jad must be filled before this.
		return new GameCatalog(app);
	}

	/** Display.setCurrent is served on MicroEmulator's event thread: wait for it. */
	private void awaitShown(Displayable screen) throws Exception
	{
		// Up to 100 waits of 20 ms, about two seconds.
		for (int i = 0; i < 100 && app.display.getCurrent() != screen; i++)
		{
			Thread.sleep(20);
		}
		assertSame(screen, app.display.getCurrent());
	}

	@After
	public void restore()
	{
		MIDletBridge.setMicroEmulator(real);
		// the catalog's statics back to the game's own attributes, and the game back at its menu
		new GameCatalog(app);
		// The shared instance points at the game's own catalog, not the one just built.
		GameCatalog.instance = app.catalog;
		app.canvas.showMenu();
	}

	/** Only products the game knows are kept; in "wap" a product with no address is disabled and not listed. */
	@Test
	public void keepsKnownProductsAndDisablesThoseWithoutAddress() throws Exception
	{
		// Only TET gets a catalog address; SMC has none and XXX is unknown.
		jad.put("MG_CATURI_TET", "http://localhost/catalog/TET");
		GameCatalog catalog = catalog("wap", "TET,XXX,SMC");
		assertArrayEquals(new String[] { "TET", "SMC" }, catalog.productIds);
		assertTrue(GameCatalog.enabled[0]);
		assertFalse(GameCatalog.enabled[1]);
		catalog.show();
		// One entry: the disabled SMC is left out.
		assertEquals(1, catalog.catalogScreen.size());
	}

	/** Each product is listed by the name and description read from its file; Back returns to the menu. */
	@Test
	public void listsEntriesFromFilesAndBackReturns() throws Exception
	{
		GameCatalog catalog = catalog("static", "TET,FNR,SMC");
		app.canvas.showMenu();
		catalog.show();
		List screen = catalog.catalogScreen;
		// currentScreen changes at once; the display follows later on the event thread.
		assertSame(screen, MOHApp.currentScreen);
		awaitShown(screen);
		assertEquals(3, screen.size());
		assertEquals("FNR (placeholder)\nA racing game: placeholder description.", screen.getString(1));
		screen.setSelectedIndex(2, true);
		// In "static" a selection shows the product's text in an Alert and asks for no address.
		catalog.catalogScreen.commandAction(List.SELECT_COMMAND, screen);
		Alert text = (Alert)app.display.getCurrent();
		assertEquals("SMC (placeholder)", text.getTitle());
		assertTrue(text.getString().startsWith("An action game"));
		assertNull(requested);
		catalog.catalogScreen.commandAction(new Command("Back", Command.BACK, 1), screen);
		assertSame(app.canvas.menu, MOHApp.currentScreen);
		awaitShown(app.canvas.menu);
	}

	/** In "wap" the buy address is opened; without one, the catalog address. */
	@Test
	public void wapOpensBuyElseCatalogAddress() throws Exception
	{
		jad.put("MG_BUYURI_TET", "http://localhost/buy/TET");
		jad.put("MG_CATURI_TET", "http://localhost/catalog/TET");
		jad.put("MG_CATURI_SMC", "http://localhost/catalog/SMC");
		GameCatalog catalog = catalog("wap", "TET,SMC");
		catalog.show();
		catalog.catalogScreen.setSelectedIndex(0, true);
		catalog.catalogScreen.commandAction(List.SELECT_COMMAND, catalog.catalogScreen);
		// TET's buy address wins over its catalog address.
		assertEquals("http://localhost/buy/TET", requested);
		catalog.catalogScreen.setSelectedIndex(1, true);
		catalog.catalogScreen.commandAction(List.SELECT_COMMAND, catalog.catalogScreen);
		// SMC has no buy address, so its catalog address is opened.
		assertEquals("http://localhost/catalog/SMC", requested);
	}

	/** A file of a few lines ended by LF alone is read line by line, and the entries past its end are empty. */
	@Test
	public void readsShortFilesWithLineFeeds() throws Exception
	{
		GameCatalog catalog = catalog("static", "TET");
		catalog.show();
		MoreGamesLoader loader = catalog.catalogStore;
		assertTrue(loader.load("TET"));
		assertTrue(loader.load("LF"));
		// entries is static, so these checks see what the last load put there.
		assertEquals("LF game", MoreGamesLoader.entries[0]);
		assertEquals("Its description.", MoreGamesLoader.entries[1]);
		assertEquals("", MoreGamesLoader.entries[3]);
	}
}
