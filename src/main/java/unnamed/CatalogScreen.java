package unnamed;

import game.MOHApp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The "more games" list that GameCatalog.show brings up.
 * A product's file (/moregames/code.txt, 30 lines) reads: line 0 its name, line 1 a one-line
 * description (both shown in the list), lines 2..29 the rest of its text (shown in "static" mode; blank lines skipped).
 */
public final class CatalogScreen extends List implements CommandListener
{
	/** The screen shown before GameCatalog.show: Back returns there. */
	public Displayable previous;

	/** The product index (GameCatalog.productIds) of each list item: only enabled products are listed. */
	private int[] products;

	public CatalogScreen()
	{
		super("More games", Choice.IMPLICIT);
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}

	/** Lists the catalog's products again. */
	public final void refresh()
	{
		GameCatalog catalog = GameCatalog.instance;
		// Items are rebuilt from empty, so products and the list stay in step.
		deleteAll();
		// Sized for every product; only the first size() entries are used.
		products = new int[catalog.productIds.length];
		for (int i = 0; i < products.length; i++)
		{
			if (GameCatalog.enabled[i])
			{
				// Before the append, size() is the index the new item will take, so products[item]
				// names its product.
				products[size()] = i;
				// a product whose file cannot be read still shows, under its code
				append(catalog.catalogStore.load(catalog.productIds[i])
						? MoreGamesLoader.entries[0] + "\n" + MoreGamesLoader.entries[1] : catalog.productIds[i], null);
			}
		}
	}

	public final void commandAction(Command command, Displayable shown)
	{
		GameCatalog catalog = GameCatalog.instance;
		if (command != List.SELECT_COMMAND)
		{
			// Back is the only other command
			MOHApp.currentScreen = previous;
			catalog.app.display.setCurrent(previous);
			return;
		}
		int chosen = getSelectedIndex();
		// An empty list has no selection.
		if (chosen < 0)
		{
			return;
		}
		int product = products[chosen];
		// A buy address is preferred over the catalog address.
		String uri = catalog.buyUris[product] != null ? catalog.buyUris[product] : catalog.catUris[product];
		// implMode 2 "wap", 3 "wapstatic" open the address; "static", or no address, show the text instead
		if (catalog.implMode >= 2 && uri != null)
		{
			try
			{
				((MIDlet)catalog.catalogStore.context).platformRequest(uri);
			}
			catch (Exception e)
			{
				// an address the device cannot open leaves the list as it was
			}
			return;
		}
		String title = catalog.productIds[product];
		// A product whose file cannot be read shows its code as the title over an empty text.
		String text = "";
		if (catalog.catalogStore.load(title))
		{
			title = MoreGamesLoader.entries[0];
			for (int i = 1; i < MoreGamesLoader.entries.length; i++)
			{
				if (MoreGamesLoader.entries[i].length() > 0)
				{
					text += MoreGamesLoader.entries[i] + "\n";
				}
			}
		}
		Alert alert = new Alert(title, text, null, null);
		alert.setTimeout(Alert.FOREVER);
		// dismissing the text comes back to this list
		catalog.app.display.setCurrent(alert, this);
	}
}
