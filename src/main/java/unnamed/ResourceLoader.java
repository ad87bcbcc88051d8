package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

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
			// Any Throwable, including OutOfMemoryError or a missing resource, makes this return
			// null instead of propagating.
			final Image image = Image.createImage(stream);
			stream.close();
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
		// Rows are eight entries wide, so major 2 with minor 3 reads entry 19. minor must stay in
		// 0..7, or the read lands in another row.
		return IndexTable.indices[(major << 3) + minor];
	}

	/** Reads a text resource, one entry a line. */
	public final String[] readLines(final int resource)
	{
		Vector lines = new Vector();
		try
		{
			InputStream stream = openResource(resource);
			StringBuffer line = new StringBuffer();
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int read;
			while ((read = stream.read(buffer)) > 0)
			{
				bytes.write(buffer, 0, read);
			}
			stream.close();
			// The whole file is decoded at once, so a multi-byte UTF-8 character split across two
			// 1024-byte reads stays intact.
			String all = new String(bytes.toByteArray(), "UTF-8");
			for (int i = 0; i < all.length(); i++)
			{
				char c = all.charAt(i);
				// Dropping '\r' makes CRLF and LF files split alike. A last line without a newline
				// is still kept.
				if (c == '\n')
				{
					lines.addElement(line.toString());
					line.setLength(0);
				}
				else if (c != '\r')
				{
					line.append(c);
				}
			}
			if (line.length() > 0)
			{
				lines.addElement(line.toString());
			}
		}
		catch (Exception e)
		{
		}
		// If the resource is missing or a read fails, the lines collected so far are returned,
		// possibly none.
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The signed whole numbers of a line, up to a '#' that starts a comment; any other character parts them. */
	public static final int[] numbers(final String line)
	{
		// Each number takes at least one character, so line.length() slots always suffice.
		final int[] found = new int[line.length()];
		int count = 0;
		for (int at = 0; at < line.length() && line.charAt(at) != '#'; at++)
		{
			final char c = line.charAt(at);
			if (c >= '0' && c <= '9')
			{
				// A '-' counts only right before the first digit, so "a-12 3#7" gives {-12, 3}.
				// Long digit runs overflow int silently.
				final boolean negative = at > 0 && line.charAt(at - 1) == '-';
				int value = 0;
				for (; at < line.length() && line.charAt(at) >= '0' && line.charAt(at) <= '9'; at++)
				{
					value = value * 10 + line.charAt(at) - '0';
				}
				// Steps back so the loop's increment lands on the first non-digit, which is then
				// checked for '#'.
				at--;
				found[count++] = negative ? -value : value;
			}
		}
		final int[] result = new int[count];
		System.arraycopy(found, 0, result, 0, count);
		return result;
	}
}
