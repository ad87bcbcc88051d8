package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader implements GameConstants, IndexTable, ShortConstants, Constants, ItemCodes, ResourceTables, DataConstants
{
	/** Creates a ResourceLoader with an unused parameter. */
	public ResourceLoader(final String unused)
	{
	}

	/** Creates a ResourceLoader with an empty parameter. */
	public ResourceLoader()
	{
		this("");
	}

	/** Returns a lookup value from the table at the given index. */
	public static final int lookupInt(final int index)
	{
		return ResourceTables.sizes[index];
	}

	/** Returns the classpath resource path at the given table index. */
	public static final String getResourcePath(final int index)
	{
		return ResourceTables.resourcePaths[index];
	}

	/** Loads an image from a resource path, with memory management hints. */
	public final Image loadImage(final int index)
	{
		try
		{
			final byte[] buffer = new byte[15000];
			buffer[14999] = 1;
			final InputStream stream = openResource(index);
			System.gc();
			try
			{
				Thread.sleep(16L);
			}
			catch (final InterruptedException ignored)
			{
			}
			final Image image = Image.createImage(stream);
			return image;
		}
		catch (final OutOfMemoryError oom)
		{
			/* discard */
		}
		catch (final Throwable error)
		{
			/* discard */
		}

		return null;
	}

	/** Opens a resource stream by its index. */
	public final InputStream openResource(final int index)
	{
		final InputStream stream = getClass().getResourceAsStream(getResourcePath(index));
		return stream;
	}

	/** Returns an entry of the index table, eight entries per row. */
	public final short getShort(final int major, final int minor)
	{
		return IndexTable.indices[(major << 3) + minor];
	}
}
