/*
 * Holds up to two TileMap sprites, each created hidden in the first empty slot. paint draws slots
 * 0 to count-1, which assumes slots are filled in order from 0; findFreeSlot and clear preserve
 * that order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteManager
{
	public TileMap[] sprites = new TileMap[2];
	
	private int count;
	
	public SpriteManager()
	{
		for(int i = 0; i < sprites.length; i++)
			sprites[i] = null;
		
		count = 0;
	}
	
	public final int addSprite(int id, Image source)
	{
		try
		{
			int slot;
			
			// Returns -1 when every slot is taken, and also when creating the TileMap throws.
			if((slot = findFreeSlot()) < 0 || slot >= sprites.length)
				return -1;
			
			sprites[slot] = new TileMap(id, source);
			sprites[slot].setVisible(false);
			
			count++;
			
			return slot;
		}
		
		catch(Exception e)
		{
		}
		
		return -1;
	}
	
	public final void paint(Graphics g)
	{
		for(int i = 0; i < count; i++)
			paintSprite(g, i);
	}
	
	public final void paintSprite(Graphics g, int id)
	{
		if(id >= 0 && id < count)
		{
			sprites[id].paint(g);
		}
	}
	
	private int findFreeSlot()
	{
		int i;
        for(i = 0; i < sprites.length; i++)
        {
            if(sprites[i] == null)
                return i;
        }

        return -1;
	}
	
	public final void clear()
	{
		if(sprites.length > 0)
		{
	        for(int i = 0; i < sprites.length; i++)
	        {
	            if(sprites[i] != null)
	                sprites[i] = null;
	        }
	    }
        
        // Nulling the slots first lets the garbage collector reclaim the sprites and their images.
        System.gc();
        count = 0;
	}
}
