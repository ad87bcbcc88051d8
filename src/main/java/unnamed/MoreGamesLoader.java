package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

public final class MoreGamesLoader
{
	public static final String[] entries = new String[30];

	/** What opens the catalog's addresses: the MIDlet (MOHApp.getContext). */
	public Object context;

	public final void setContext(Object context)
	{
		this.context = context;
	}
	
	public final boolean load(String code)
	{
		char[] data = new char[0x400];
		
		String path = "/moregames/" + code + ".txt";
		
		try
		{
			InputStream stream;
			if((stream = getClass().getResourceAsStream(path)) == null)
				return false;
			
			InputStreamReader reader;
			(reader = new InputStreamReader(stream)).read(data, 0x0, 0x400);
			reader.close();
			
			int offset = 0, position = 0;
			for(int i = 0; i < 0x1E; i++)
			{
				while(position < data.length && data[position] != '\r')
					position++;
				
				entries[i] = new String(data, offset, position - offset);

				// skip the line break pair
				offset = (position += 0x2);
			}
			
			return true;
		}
		catch(Exception e) {}
		
		return false;
	}
}
