package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

/** The "more games" list that GameCatalog.show brings up. */
public final class CatalogScreen extends List
{
	public CatalogScreen()
	{
		super("More games", Choice.IMPLICIT);
	}

	/** Lists the catalog's products again. */
	public final void refresh()
	{
	}
}
