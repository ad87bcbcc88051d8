package unnamed;

import game.MOHApp;

import java.util.Vector;

/**
 * Central controller for the external game catalog.
 *
 * <p>Loads a list of game product IDs from the JAD at startup, and
 * creates a single reusable {@link CatalogScreen} and
 * {@link MoreGamesLoader} shared by all callers.
 * Use {@link #show()} to launch the catalog menu from the game UI.
 *
 * <h3>JAD attributes (optional)</h3>
 * <ul>
 *   <li><code>MG_Impl</code>     — "off" | "wap" | "static" | "wapstatic"</li>
 *   <li><code>MG_PRODUCTS</code> — comma-separated product IDs (TET,FNR,SMC)</li>
 *   <li><code>MG_BUYURI_&lt;id&gt;</code> / <code>MG_CATURI_&lt;id&gt;</code> — buy/catalog URIs</li>
 * </ul>
 */
public final class GameCatalog
{
	/** The single shared catalog list screen. */
	public CatalogScreen  catalogScreen;

	/** The single shared catalog loader. */
	public MoreGamesLoader  catalogStore;

	public MOHApp     app;

	// ── Config ──────────────────────────────────────────────────────────

	public String productIds[];

	public String buyUris[];

	public String catUris[];

	public static boolean enabled[];

	public boolean     hasGames;

	public byte implMode;

	private static final int IMPL_NONE      = 0;

	private static final int IMPL_STATIC    = 1;

	private static final int IMPL_WAP       = 2;

	private static final int IMPL_WAPSTATIC = 3;

	// ── Active instance (for external callers) ──────────────────────────

	public static GameCatalog instance;

	public static int game_count = 0;

	// ── Construction ────────────────────────────────────────────────────

	public GameCatalog(MOHApp midlet)
	{
		hasGames = false;

		catalogScreen = null;

		catalogStore = null;

		app = null;

		productIds = null;

		buyUris = null;

		catUris = null;

		implMode = IMPL_NONE;

		instance = this;

		app = midlet;

		loadConfig();
	}

	/**
	 * Clears only the product lists. hasGames, implMode, enabled and game_count keep their values.
	 */
	public final void reset()
	{
		productIds = null;

		buyUris = null;

		catUris = null;
	}

	// ── Configuration ───────────────────────────────────────────────────

	/**
	 * Reads catalog-related JAD attributes.
	 */
	private void loadConfig()
	{
		String attr;
		// A missing MG_Impl, or exactly "off", leaves implMode at IMPL_NONE and hasGames false.
		// The other modes are matched case-insensitively.
		if ((attr = app.getAttribute("MG_Impl")) != null && !attr.equals("off"))
		{
			// Determine implementation mode.
			if (attr.toLowerCase().equals("static"))
			{
				implMode = IMPL_STATIC;
			}
			else if (attr.toLowerCase().equals("wap"))
			{
				implMode = IMPL_WAP;
			}
			else if (attr.toLowerCase().equals("wapstatic"))
			{
				implMode = IMPL_WAPSTATIC;
			}
			else
			{
				// An unrecognized mode returns before any product list is read, so hasGames stays
				// false.
				return;
			}

			// Read and filter declared product IDs.
			productIds = filterKnownGames(app.getAttribute("MG_PRODUCTS"));
			// A zero-length result, where MG_PRODUCTS names no known game, counts as no games.
			if (productIds != null && productIds.length > 0)
			{
				game_count = productIds.length;
				System.out.println("NUMBER OF GAMES: " + game_count);
				hasGames = true;
				buyUris = new String[productIds.length];
				catUris = new String[productIds.length];
				// enabled and game_count are static, so each instance that finds games overwrites
				// the values left by an earlier one.
				enabled = new boolean[productIds.length];

				for (int i = 0; i < productIds.length; i++)
				{
					buyUris[i] = app.getAttribute("MG_BUYURI_" + productIds[i]);
					catUris[i] = app.getAttribute("MG_CATURI_" + productIds[i]);

					// In "wap" mode, disable products that have neither URI.
					if (buyUris[i] == null && catUris[i] == null && attr.toLowerCase().equals("wap"))
					{
						enabled[i] = false;
					}
					else
					{
						enabled[i] = true;
					}
				}
			}
			else
			{
				hasGames = false;
			}
		}
	}

	/**
	 * Filters a raw comma-separated product list, keeping only entries
	 * found in the compiled-in list "TET,FNR,SMC".
	 *
	 * @param raw Comma-separated product IDs from JAD.
	 * @return Filtered array of product IDs, or null.
	 */
	private String[] filterKnownGames(String raw)
	{
		// Null or empty input gives null. Anything else gives an array, which may be empty.
		if (raw != null && !raw.equals(""))
		{
			String temp = null;

			Vector list = new Vector();
			String found = null;

			do
			{
				if (raw.indexOf(',') != -1)
				{
					found = raw.substring(0, raw.indexOf(','));

					// Both sides are wrapped in commas so only whole entries match, and "TE" or
					// "TETX" is rejected. Entries are not trimmed, so " TET" and empty entries are
					// dropped. Duplicates are kept in order.
					if (",TET,FNR,SMC,".indexOf("," + found + ",") != -1)
					{
						list.addElement(found);
					}

					raw = raw.substring(raw.indexOf(',') + 1);
				}
				else
				{
					found = raw;

					if (",TET,FNR,SMC,".indexOf("," + found + ",") != -1)
					{
						list.addElement(found);
					}

					raw = null;
				}
			} while (raw != null);

			String result[];
			result = new String[list.size()];

			for (int i = 0; i < result.length; i++)
			{
				result[i] = (String)list.elementAt(i);
			}

			list = null;
			return result;
		}

		return null;
	}

	// ── Show catalog ────────────────────────────────────────────────────

	/**
	 * Launch the catalog screen from the game UI.
	 * Creates the loader and screen lazily on first call,
	 * then reuses them on every subsequent call.
	 */
	public final void show()
	{	
		if (catalogStore == null)
		{
			catalogStore = new MoreGamesLoader();
		}

		if (catalogScreen == null)
		{
			catalogScreen = new CatalogScreen();
		}

		// The context is passed on every call, not only when the loader is first created.
		catalogStore.setContext(app.getContext());

		catalogScreen.refresh();

		// The screen shown before is saved so the catalog can return to it.
		catalogScreen.previous = MOHApp.currentScreen;
		MOHApp.currentScreen = catalogScreen;
		app.display.setCurrent(catalogScreen);
	}
}
