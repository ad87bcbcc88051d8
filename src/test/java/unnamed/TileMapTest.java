/*
 * Builds mission maps through SpriteManager.addSprite and checks how TileMap answers game queries:
 * box collision and sliding, sight lines with and without sandbags, cover cells, and grid paths
 * that honour walls, a door and marked cells. Pixel arguments are sometimes plain and sometimes
 * shifted left by 16, as each call requires. A last group checks FixedMath's sine and cosine.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first mission's map (resource 12, "/l"), built as LoadingScreen builds it. */
public final class TileMapTest
{
	private static TileMap map(int id)
	{
		SpriteManager settings = new SpriteManager();
		// A fresh manager must put the map in slot 0, which is where the next line reads it.
		assertEquals(0, settings.addSprite(id, null));
		return settings.sprites[0];
	}

	@Test
	public void everyMissionStartsAndSpawnsOnFreeGround()
	{
		for (int id = 12; id <= 17; id++)
		{
			TileMap map = map(id);
			assertFalse(map.collides(map.startX - 4, map.startY - 4, 8, 8, 1));
			assertTrue(map.bounds.length >= 11 && map.countBlocks() > 0);
			// Spawn entries are six ints apiece; entries 1 and 2 are pixel coordinates, turned
			// into cells so bit 1 of the cell flags, the blocking bit the path test also checks,
			// can be read.
			for (int i = 0; i < map.spawns.length; i += 6)
			{
				assertEquals(0, map.tileFlags(map.toCell(map.spawns[i + 1]), map.toCell(map.spawns[i + 2])) & 1);
			}
		}
	}

	@Test
	public void aBoxSlidesAlongTheWallAtABuildingsCorner()
	{
		TileMap map = map(12);
		// The building's top-left wall cell is (7, 5), pixels 112..127, 80..95.
		assertFalse(map.collides(100, 70, 8, 8, 1));
		// At 108, 76 the 8-pixel box reaches 115, 83, inside the wall cell.
		assertTrue(map.collides(108, 76, 8, 8, 1));
		int[] out = new int[2];
		assertTrue(map.slide(out, 116 << 16, 86 << 16, 100 << 16, 70 << 16, 0, 0, 8, 8, 1));
		// x keeps its target of 116, but y stops at 72, so the box's bottom edge lies at 79, just
		// above wall row 80.
		assertArrayEquals(new int[] { 116 << 16, 72 << 16 }, out);
		// Outside the map is solid.
		assertTrue(map.collides(-4, 20, 8, 8, 1));
	}

	@Test
	public void wallsStopSightAndSandbagsOnlyTheSightLinesAskedWith4()
	{
		TileMap map = map(12);
		assertFalse(map.hasLineOfSight(56 << 16, 120 << 16, 328 << 16, 120 << 16, 0));
		assertTrue(map.hasLineOfSight(56 << 16, 168 << 16, 328 << 16, 168 << 16, 4));
		// The points are 272 pixels apart, so a range of 280 allows the sight line and 200 refuses
		// it.
		assertTrue(map.hasLineOfSightWithin(56, 168, 328, 168, 280));
		assertFalse(map.hasLineOfSightWithin(56, 168, 328, 168, 200));
		// Across the sandbags in row 11: seen over them, not at crouch height.
		assertTrue(map.hasLineOfSight(72 << 16, 152 << 16, 72 << 16, 200 << 16, 0));
		assertFalse(map.hasLineOfSight(72 << 16, 152 << 16, 72 << 16, 200 << 16, 4));
	}

	@Test
	public void aCoverCellCoversFromTheSandbagsSideOnly()
	{
		TileMap map = map(12);
		int cell = map.cellIndex(4, 12);
		// Pixel 72, 200 lies in cell 4, 12, the cover cell.
		assertEquals(0, map.lookupTile(72, 200, 26));
		// A trace from above, the sandbags' side, ends beside the cover cell; one from below does
		// not.
		assertTrue(map.isNextTo(cell, map.traceLine(72 << 16, 120 << 16, 72 << 16, 200 << 16, 26)));
		assertFalse(map.isNextTo(cell, map.traceLine(72 << 16, 280 << 16, 72 << 16, 200 << 16, 26)));
		assertEquals(6, map.cellValue(4, 12, 2));
		assertEquals(-1, map.cellValue(5, 13, 2));
	}

	@Test
	public void aPathGoesRoundTheWallsThroughTheDoorAndNoneIntoTheSealedRoom()
	{
		TileMap map = map(12);
		map.clearMarks();
		int[] route = map.findPath(5, 7, 10, 7);
		assertNotNull(route);
		// The route holds x, y cell pairs without the start, so its first pair is one step away.
		assertEquals(1, Math.abs(route[0] - 5) + Math.abs(route[1] - 7));
		assertEquals(10, route[route.length - 2]);
		boolean door = false;
		for (int i = 0; i < route.length; i += 2)
		{
			assertEquals(0, map.tileFlags(route[i], route[i + 1]) & 1);
			if (i > 0)
			{
				assertEquals(1, Math.abs(route[i] - route[i - 2]) + Math.abs(route[i + 1] - route[i - 1]));
			}
			door |= route[i] == 11 && route[i + 1] == 5;
		}
		assertTrue(door);
		// No route exists into the sealed room, so null comes back.
		assertNull(map.findPath(5, 7, 18, 3));
	}

	@Test
	public void aMarkedCellIsAvoidedUnlessItIsTheGoal()
	{
		TileMap map = map(12);
		map.clearMarks();
		// Marks stay on the map until cleared, as the last path shows; marking the door cell shuts
		// the only way in.
		map.markCell(11, 5);
		assertNull(map.findPath(5, 7, 10, 7));
		assertNotNull(map.findPath(5, 7, 11, 5));
		map.clearMarks();
		assertNotNull(map.findPath(5, 7, 10, 7));
	}

	/** An angle counted as directionTo counts it (0 east, pi/2 south) gives x by cos and y by sin: sin(0) is 0, cos(0) one, and sin keeps its sign. */
	@Test
	public void sinAndCosOfAnAngle()
	{
		assertEquals(0, FixedMath.sin(0));
		assertEquals(FixedMath.FIXED_ONE, FixedMath.cos(0));
		assertEquals(-FixedMath.FIXED_ONE, FixedMath.sin(-FixedMath.FIXED_HALF_PI));
	}
}
