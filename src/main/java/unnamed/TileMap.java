package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The level map: its cells, markers, paths, blocks, stage bounds and camera. */
public final class TileMap
{
	/** Size in cells. */
	public int width;

	public int height;

	/** A cell's side in pixels. */
	public int cellSize = 16;

	/** Camera position (16.16) and size in pixels. */
	public int originX;

	public int originY;

	public int viewWidth;

	public int viewHeight;

	/** Where the map's origin is drawn on the screen. */
	public int drawOffsetX;

	public int drawOffsetY;

	/** Objective blocks, 7 shorts each: left, top, right, bottom, flag, ... */
	public short[] blocks = new short[0];

	/** Stage bounds, 11 shorts each: left, top, right, bottom, ... */
	public short[] bounds = new short[11];

	/** The player's start (pixels) and the spawns, 6 shorts each: type, x, y, id, path, node. */
	public int startX;

	public int startY;

	public short[] spawns = new short[0];

	private boolean visible;

	private final Image tiles;

	public TileMap(int id, Image tiles)
	{
		this.tiles = tiles;
	}

	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public final void paint(Graphics g)
	{
	}

	public final int toCell(int pixel)
	{
		return pixel / cellSize;
	}

	public final int toPixel(int cell)
	{
		return cell * cellSize;
	}

	public final int cellIndex(int col, int row)
	{
		return row * width + col;
	}

	public final int tileFlags(int col, int row)
	{
		return 0;
	}

	public final boolean collides(int x, int y, int w, int h, int mask)
	{
		return false;
	}

	public final boolean slide(int[] out, int toX, int toY, int fromX, int fromY, int offX, int offY, int w, int h, int mask)
	{
		out[0] = toX;
		out[1] = toY;
		return false;
	}

	public final boolean hasLineOfSight(int x1, int y1, int x2, int y2, int mask)
	{
		return true;
	}

	public final boolean hasLineOfSightWithin(int x1, int y1, int x2, int y2, int range)
	{
		return true;
	}

	public final int cellValue(int col, int row, int kind)
	{
		return -1;
	}

	public final int lookupTile(int px, int py, int kind)
	{
		return cellValue(toCell(px), toCell(py), kind);
	}

	public final int traceLine(int x1, int y1, int x2, int y2, int kind)
	{
		return -1;
	}

	public final boolean isReachable(int cell, int result)
	{
		return false;
	}

	public final void clearMarks()
	{
	}

	public final void markCell(int col, int row)
	{
	}

	public final int[] findPath(int col0, int row0, int col1, int row1)
	{
		return null;
	}

	public final int directionTo(int x1, int y1, int x2, int y2)
	{
		return 0;
	}

	public final int pointCount(int path)
	{
		return 0;
	}

	public final int pointX(int path, int index)
	{
		return 0;
	}

	public final int pointY(int path, int index)
	{
		return 0;
	}

	public final int countBlocks()
	{
		return blocks.length / 7;
	}
}
