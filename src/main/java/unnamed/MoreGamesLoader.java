package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

public final class MoreGamesLoader
{
	/**
	 * The array is static, so every loader shares it. A successful load rewrites all 30 entries.
	 */
	public static final String[] entries = new String[30];

	/** What opens the catalog's addresses: the MIDlet (MOHApp.getContext). */
	public Object context;

	public final void setContext(Object context)
	{
		this.context = context;
	}
	
	public final boolean load(String code)
	{
		// Only the first 1024 characters are read, and the rest of the file is ignored.
		char[] data = new char[0x400];
		
		String path = "/moregames/" + code + ".txt";
		
		try
		{
			InputStream stream;
			if((stream = getClass().getResourceAsStream(path)) == null)
				return false;
			
			InputStreamReader reader = new InputStreamReader(stream);
			// a read may return fewer characters than the file holds
			int length = 0, count;
			while(length < data.length && (count = reader.read(data, length, data.length - length)) > 0)
				length += count;
			reader.close();
			
			int offset = 0, position = 0;
			for(int i = 0; i < 0x1E; i++)
			{
				while(position < length && data[position] != '\r' && data[position] != '\n')
					position++;
				
				entries[i] = new String(data, offset, position - offset);

				// skip the line break, CR LF or LF alone; lines past the end are empty
				if(position < length && data[position] == '\r')
					position++;
				if(position < length && data[position] == '\n')
					position++;
				offset = position;
			}
			
			return true;
		}
		catch(Exception e) {}
		
		// A failed read can leave the entries partly overwritten.
		return false;
	}
}
