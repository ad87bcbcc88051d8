package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A font for GameCanvas's text calls, drawn with lcdui's Font. */
public final class BitmapFont
{
	public final Font font;

	public BitmapFont(Font font)
	{
		this.font = font;
	}

	public final int stringWidth(String text)
	{
		return font.stringWidth(text);
	}

	/** Draws a line; a vertical centre in the anchor, which drawString refuses, is worked out here. */
	public final void draw(Graphics g, String text, int x, int y, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
		{
			// Half the font height up, then anchored at the top: with a height of 14, the line's
			// middle lands on y at y - 7.
			y -= font.getHeight() >> 1;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}
		// drawString takes an anchor of 0 or with one horizontal and one vertical bit. A missing
		// half is filled in so that an anchor with only one half does not throw.
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0)
		{
			anchor |= Graphics.LEFT;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
		{
			anchor |= Graphics.TOP;
		}
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}
}
