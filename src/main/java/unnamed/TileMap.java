package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level map: its cells, markers, paths, blocks, stage bounds, spawns and camera, read from a plain text
 * resource. Cell flags: 1 solid (stops moving, and sight unless 0x20 too); 4 a screen (sandbags, bushes) that
 * stops the sight lines asked with 4 (spotting and shots); 0x20 low (sight passes over it, and nobody counts
 * as in cover on it); 0x40 a passage (doorway) where soldiers do not stop. Markers: kind 26 cover (0 where a
 * cell gives cover), kind 2 a guard spot's facing 0..7; -1 where none.
 */
public final class TileMap
{
	/** The cell characters of the map text and, by the same index, their tile, flags and cover. */
	private static final String CELLS = ".#=c~hd";

	/**
	 * 'c' looks like '.' and differs only by giving cover.
	 */
	private static final byte[] TILE = { 0, 1, 2, 0, 3, 4, 5 };

	/**
	 * '=' is solid, a screen and low: it stops moving, and stops sight only when asked with 4; '~'
	 * stops moving but not sight.
	 */
	private static final byte[] FLAGS = { 0, 1, 0x25, 0, 0x21, 4, 0x40 };

	private static final boolean[] COVER = { false, false, true, true, false, false, false };

	/** Drawn where the tileset image holds no such tile (a one-colour placeholder). */
	private static final int[] COLOURS = { 0x7a8a50, 0x505050, 0xa08850, 0x3060a0, 0x306030, 0x806040 };

	/**
	 * Right, down, left, up; findPath moves only in these four.
	 */
	private static final int[] STEP_COL = { 1, 0, -1, 0 };

	private static final int[] STEP_ROW = { 0, 1, 0, -1 };

	/** Size in cells. */
	public int width;

	public int height;

	/** A cell's side in pixels. */
	public int cellSize = 16;

	/** Camera position (16.16): the map point at the view's top-left. */
	public int originX;

	public int originY;

	/** The view's size in pixels. */
	public int viewWidth;

	public int viewHeight;

	/** Where the view's top-left is drawn on the screen. */
	public int drawOffsetX;

	public int drawOffsetY;

	/** Objective blocks, 7 shorts each: left, top, right, bottom (pixels), flag (0: reach it), stage, 0. */
	public short[] blocks = new short[0];

	/** Stage bounds, 11 shorts each: left, top, right, bottom (pixels), then 0s. */
	public short[] bounds = new short[0];

	/** The player's start, in pixels. */
	public int startX;

	public int startY;

	/** Soldiers and statics to spawn, 6 shorts each: type, x, y (pixels), id, path, wake stage. */
	public short[] spawns = new short[0];

	/** Patrol paths: x, y pairs in pixels. */
	private short[][] paths = new short[0][];

	/** Each cell's index in CELLS, its facing marker and its path finding mark. */
	private byte[] cells;

	private byte[] facing;

	private boolean[] marks;

	private boolean visible;

	private final Image tiles;

	/**
	 * Reads the map text: a line "width height cellSize", `height` rows of cell characters, then tagged lines:
	 * "start x y", "s" stage bounds, "b" a block, "p" a path's points, "f col row facing", "u" a spawn.
	 */
	public TileMap(int id, Image tiles)
	{
		this.tiles = tiles;
		String[] lines = new ResourceLoader().readLines(id);
		int row = -1;
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			if (line.length() == 0)
			{
				continue;
			}
			if (row < 0)
			{
				// The first non-blank line is the size; blank lines are skipped everywhere.
				int[] size = ResourceLoader.numbers(line);
				width = size[0];
				height = size[1];
				cellSize = size[2];
				cells = new byte[width * height];
				facing = new byte[width * height];
				marks = new boolean[width * height];
				row = 0;
			}
			else if (row < height)
			{
				for (int c = 0; c < width; c++)
				{
					// Each row needs width characters, each one of CELLS.
					cells[row * width + c] = (byte)CELLS.indexOf(line.charAt(c));
					// Every cell starts with no facing; the "f" lines, read only after all rows,
					// then set theirs.
					facing[row * width + c] = -1;
				}
				row++;
			}
			else
			{
				int[] v = ResourceLoader.numbers(line);
				// A tag needs a space after it.
				String tag = line.substring(0, line.indexOf(' '));
				if (tag.equals("start"))
				{
					startX = v[0];
					startY = v[1];
				}
				else if (tag.equals("s"))
				{
					bounds = append(bounds, v, 11);
				}
				else if (tag.equals("b"))
				{
					blocks = append(blocks, v, 7);
				}
				else if (tag.equals("u"))
				{
					spawns = append(spawns, v, 6);
				}
				else if (tag.equals("f"))
				{
					// Column first, then row.
					facing[v[1] * width + v[0]] = (byte)v[2];
				}
				else if (tag.equals("p"))
				{
					short[][] grown = new short[paths.length + 1][];
					System.arraycopy(paths, 0, grown, 0, paths.length);
					// A path keeps all its values: the stride is their count.
					grown[paths.length] = append(new short[0], v, v.length);
					paths = grown;
				}
			}
		}
	}

	/** The array with one entry of `stride` shorts added: the values, then 0s. */
	private static short[] append(short[] array, int[] values, int stride)
	{
		short[] grown = new short[array.length + stride];
		System.arraycopy(array, 0, grown, 0, array.length);
		// Extra values are dropped and missing ones stay 0: five values with stride 7 give two 0s.
		for (int i = 0; i < values.length && i < stride; i++)
		{
			grown[array.length + i] = (short)values[i];
		}
		return grown;
	}

	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/** Sets where the view is drawn on the screen and its size in pixels. */
	public final void setView(int x, int y, int w, int h)
	{
		drawOffsetX = x;
		drawOffsetY = y;
		viewWidth = w;
		viewHeight = h;
	}

	/** Centres the view on a point (16.16), kept inside the map. */
	public final void follow(int x, int y)
	{
		// Example: a 640-pixel map, a 240-pixel view and x at 600 give 480, held to 400; where the
		// map is narrower than the view, the origin stays 0.
		originX = Math.max(0, Math.min(width * cellSize - viewWidth, (x >> 16) - (viewWidth >> 1))) << 16;
		originY = Math.max(0, Math.min(height * cellSize - viewHeight, (y >> 16) - (viewHeight >> 1))) << 16;
	}

	public final void paint(Graphics g)
	{
		if (!visible)
		{
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The clip is narrowed to the view and the caller's clip restored after.
		g.setClip(drawOffsetX, drawOffsetY, viewWidth, viewHeight);
		int left = originX >> 16;
		int top = originY >> 16;
		// Only the cells the view shows are drawn.
		int lastCol = Math.min(width - 1, toCell(left + viewWidth - 1));
		int lastRow = Math.min(height - 1, toCell(top + viewHeight - 1));
		for (int r = Math.max(0, toCell(top)); r <= lastRow; r++)
		{
			for (int c = Math.max(0, toCell(left)); c <= lastCol; c++)
			{
				int tile = TILE[cells[r * width + c]];
				int x = drawOffsetX + toPixel(c) - left;
				int y = drawOffsetY + toPixel(r) - top;
				// Tile t is read from x = t * cellSize in one horizontal strip; a strip too short,
				// or no image, gives the colour instead.
				if (tiles != null && (tile + 1) * cellSize <= tiles.getWidth() && cellSize <= tiles.getHeight())
				{
					g.drawRegion(tiles, tile * cellSize, 0, cellSize, cellSize, 0, x, y, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.setColor(COLOURS[tile]);
					g.fillRect(x, y, cellSize, cellSize);
				}
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** The cell holding a pixel (rounding down, so that pixels left of or above the map fall outside it). */
	public final int toCell(int pixel)
	{
		// With cellSize 16: -1 and -16 give -1, -17 gives -2; plain division would put -1 in cell
		// 0.
		return pixel < 0 ? -1 - (-1 - pixel) / cellSize : pixel / cellSize;
	}

	public final int toPixel(int cell)
	{
		return cell * cellSize;
	}

	public final int cellIndex(int col, int row)
	{
		return row * width + col;
	}

	private boolean inside(int col, int row)
	{
		return col >= 0 && row >= 0 && col < width && row < height;
	}

	/** A cell's flags; outside the map is solid. */
	public final int tileFlags(int col, int row)
	{
		// Outside counting as solid keeps moving boxes and sight lines inside the map.
		return inside(col, row) ? FLAGS[cells[row * width + col]] : 1;
	}

	/** Whether a box (pixels) overlaps a cell with any of the mask's flags. */
	public final boolean collides(int x, int y, int w, int h, int mask)
	{
		// The last pixel is x + w - 1: with cellSize 16, a 16-wide box at 0 touches only cell 0.
		for (int r = toCell(y); r <= toCell(y + h - 1); r++)
		{
			for (int c = toCell(x); c <= toCell(x + w - 1); c++)
			{
				if ((tileFlags(c, r) & mask) != 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Moves a box from one position to another (16.16; the box is at position + offset, w by h pixels), first
	 * along x, then along y, stopping each against the cells with the mask's flags; out gets where it ends.
	 * Returns whether it was stopped. A box that starts inside a wall moves freely, so that it can get out.
	 */
	public final boolean slide(int[] out, int toX, int toY, int fromX, int fromY, int offX, int offY, int w, int h, int mask)
	{
		out[0] = toX;
		out[1] = toY;
		if (collides((fromX >> 16) + offX, (fromY >> 16) + offY, w, h, mask))
		{
			// out already holds the target, so the box moves there unchecked.
			return false;
		}
		out[0] = sweep(fromX, toX, fromY, true, offX, offY, w, h, mask);
		// The y move starts from where the x move ended.
		out[1] = sweep(fromY, toY, out[0], false, offX, offY, w, h, mask);
		return out[0] != toX || out[1] != toY;
	}

	/** Moves along one axis a cell at a time (so no wall is skipped), then a pixel at a time into the wall. */
	private int sweep(int from, int to, int other, boolean alongX, int offX, int offY, int w, int h, int mask)
	{
		// Whole-cell steps, so a fast move cannot pass through a one-cell wall.
		int step = to > from ? cellSize << 16 : -cellSize << 16;
		int at = from;
		while (at != to)
		{
			int next = Math.abs(to - at) <= Math.abs(step) ? to : at + step;
			if (boxAt(next, other, alongX, offX, offY, w, h, mask))
			{
				int pixel = at >> 16;
				int dir = step > 0 ? 1 : -1;
				// + binds before <<, so this tests the next whole pixel.
				while (pixel != next >> 16 && !boxAt(pixel + dir << 16, other, alongX, offX, offY, w, h, mask))
				{
					pixel += dir;
				}
				// Where not even one pixel is free, the start is kept with its fraction; else the
				// last whole pixel before the wall.
				return pixel == at >> 16 ? at : pixel << 16;
			}
			at = next;
		}
		return at;
	}

	private boolean boxAt(int pos, int other, boolean alongX, int offX, int offY, int w, int h, int mask)
	{
		return alongX ? collides((pos >> 16) + offX, (other >> 16) + offY, w, h, mask) : collides((other >> 16) + offX, (pos >> 16) + offY, w, h, mask);
	}

	/**
	 * Samples the line between two pixels every quarter cell, skipping both ends' cells. With kind < 0: 1 when a
	 * cell stops sight (solid and not low, or one of the mask's flags), else -1. Else: the index of the last cell
	 * with a marker of that kind, or -1.
	 */
	private int walk(int x1, int y1, int x2, int y2, int mask, int kind)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		// Example with cellSize 16: 40 pixels apart gives n 11 and samples at i 1..10, 4 pixels
		// apart; max(1, ...) keeps cells under 4 pixels from dividing by 0.
		int n = Math.max(Math.abs(dx), Math.abs(dy)) / Math.max(1, cellSize >> 2) + 1;
		int found = -1;
		for (int i = 1; i < n; i++)
		{
			int c = toCell(x1 + dx * i / n);
			int r = toCell(y1 + dy * i / n);
			// A cell holding either end never blocks the line or counts as its marker.
			if ((c == toCell(x1) && r == toCell(y1)) || (c == toCell(x2) && r == toCell(y2)))
			{
				continue;
			}
			if (kind < 0)
			{
				int flags = tileFlags(c, r);
				// Solid and not low.
				if ((flags & 0x21) == 1 || (flags & mask) != 0)
				{
					return 1;
				}
			}
			else if (cellValue(c, r, kind) != -1)
			{
				// Keeps the last one found, the one nearest the far end.
				found = cellIndex(c, r);
			}
		}
		return found;
	}

	/** Sight between two points (16.16); mask 4 adds the screens (sandbags, bushes) to the walls. */
	public final boolean hasLineOfSight(int x1, int y1, int x2, int y2, int mask)
	{
		return walk(x1 >> 16, y1 >> 16, x2 >> 16, y2 >> 16, mask, -1) < 0;
	}

	/** Two points (pixels) no further apart than range and in sight past the walls. */
	public final boolean hasLineOfSightWithin(int x1, int y1, int x2, int y2, int range)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		// Squared distances avoid a square root.
		return dx * dx + dy * dy <= range * range && walk(x1, y1, x2, y2, 0, -1) < 0;
	}

	/** A cell's marker of a kind (26 cover, 2 facing), -1 where none. */
	public final int cellValue(int col, int row, int kind)
	{
		if (!inside(col, row))
		{
			return -1;
		}
		if (kind == 26)
		{
			return COVER[cells[row * width + col]] ? 0 : -1;
		}
		return kind == 2 ? facing[row * width + col] : -1;
	}

	public final int lookupTile(int px, int py, int kind)
	{
		return cellValue(toCell(px), toCell(py), kind);
	}

	/*
	 * Cover (Sprite.isCovered): a sprite in a cover cell is covered from a shooter when the last cover cell
	 * that the line from the shooter (traceLine, 16.16 ends) passes before the sprite's cell is next to it
	 * (isNextTo): the shot comes across the sandbags the sprite crouches behind.
	 */
	public final int traceLine(int x1, int y1, int x2, int y2, int kind)
	{
		return walk(x1 >> 16, y1 >> 16, x2 >> 16, y2 >> 16, 0, kind);
	}

	public final boolean isNextTo(int cell, int other)
	{
		// False where no cover cell was found (-1); the same cell and the diagonals count as next
		// to it.
		return other >= 0 && Math.abs(cell % width - other % width) <= 1 && Math.abs(cell / width - other / width) <= 1;
	}

	public final void clearMarks()
	{
		for (int i = 0; i < marks.length; i++)
		{
			marks[i] = false;
		}
	}

	/** Marks a cell that findPath goes around. */
	public final void markCell(int col, int row)
	{
		if (inside(col, row))
		{
			marks[row * width + col] = true;
		}
	}

	/**
	 * The shortest way over free cells (not solid, not marked; the goal may be marked, as Monster marks the
	 * player's cell and may route to it) as col, row pairs from the cell after the start to the goal (none
	 * where they are one: Monster's followers plan again at each cell reached); null where none.
	 */
	public final int[] findPath(int col0, int row0, int col1, int row1)
	{
		// A goal outside the map counts as solid.
		if (!inside(col0, row0) || (tileFlags(col1, row1) & 1) != 0)
		{
			return null;
		}
		int goal = cellIndex(col1, row1);
		int[] from = new int[width * height];
		for (int i = 0; i < from.length; i++)
		{
			from[i] = -1;
		}
		int[] queue = new int[from.length];
		int tail = 0;
		queue[tail++] = cellIndex(col0, row0);
		// The start points to itself: the walk back stops there.
		from[queue[0]] = queue[0];
		for (int head = 0; head < tail; head++)
		{
			int at = queue[head];
			if (at == goal)
			{
				int count = 0;
				// The steps back to the start give the route length; a start equal to the goal
				// gives an empty route, not null.
				for (int i = at; i != from[i]; i = from[i])
				{
					count++;
				}
				int[] route = new int[count << 1];
				for (int i = at; count > 0; i = from[i])
				{
					count--;
					// Filled from the end, as the walk goes from the goal back.
					route[count << 1] = i % width;
					route[(count << 1) + 1] = i / width;
				}
				return route;
			}
			for (int d = 0; d < 4; d++)
			{
				int c = at % width + STEP_COL[d];
				int r = at / width + STEP_ROW[d];
				int next = cellIndex(c, r);
				// tileFlags is tested first: it is 1 outside the map, so from and marks are never
				// read with an outside index.
				if ((tileFlags(c, r) & 1) == 0 && from[next] == -1 && (!marks[next] || next == goal))
				{
					from[next] = at;
					queue[tail++] = next;
				}
			}
		}
		return null;
	}

	/** The facing 0..7 from one point to another (16.16), counted as Sprite.faceTowards counts. */
	public final int directionTo(int x1, int y1, int x2, int y2)
	{
		int angle = FixedMath.atan2(y2 - y1, x2 - x1);
		if (angle < 0)
		{
			angle += 411775;
		}
		// >> 16 binds before & 7, so the whole part is folded into 0..7.
		return FixedMath.div(angle + 25736, 51472) >> 16 & 7;
	}

	public final int pointCount(int path)
	{
		// A path index out of range, as -1, has no points.
		return path >= 0 && path < paths.length ? paths[path].length >> 1 : 0;
	}

	public final int pointX(int path, int index)
	{
		return paths[path][index << 1];
	}

	public final int pointY(int path, int index)
	{
		return paths[path][(index << 1) + 1];
	}

	public final int countBlocks()
	{
		return blocks.length / 7;
	}
}
