package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Soldiers on the shipped maps, spawned and run by GameScreen as a mission does. */
public class MonsterTest
{
	private GameCanvas canvas;

	private GameScreen screen;

	/** Mission `slot` as LoadingScreen leaves it: its animations and map loaded; then its GameScreen. */
	private void open(int slot) throws Exception
	{
		canvas = game.Host.start().canvas;
		for (int i = 0; i < GameCanvas.resourceTable.length; i += 2)
		{
			canvas.ui.loadResource(canvas.pack, GameCanvas.resourceTable[i]);
		}
		canvas.slot = slot;
		canvas.settings.clear();
		// Only the map's stageTable entry matters to these tests; the image is blank.
		canvas.settings.addSprite(LoadingScreen.stageTable[slot][2], Image.createImage(16, 16));
		screen = new GameScreen(canvas);
		canvas.open(screen);
		// A mission another test ended may have asked for the menu
		canvas.pendingScreen = -1;
	}

	@After
	public void leave()
	{
		canvas.showMenu();
	}

	/** The last mission: the soldier its radio post sends at the start walks up, sees the player and shoots. */
	@Test
	public void anEnemyThatSeesThePlayerFiresAndHealthDrops() throws Exception
	{
		open(5);
		Player player = screen.player;
		int t = 0;
		// Up to 20 s of game time in 40 ms ticks, until the first hit lands.
		for (; t < 20000 && player.health == player.maxHealth; t += 40)
		{
			canvas.tick(40);
		}
		assertTrue(player.health < player.maxHealth);
	}

	/** Hit for all its health, a rifleman of the first mission dies, drops his -7 and stays as a body. */
	@Test
	public void anEnemyShotToZeroDiesAndDropsItsPickup() throws Exception
	{
		open(0);
		Monster m = screen.soldiers[1];
		// Damage equal to its health brings it to exactly zero.
		m.onCollide(m.health, 0, screen.player);
		// The soldier stays active while dying, for up to 5 s here.
		for (int t = 0; t < 5000 && m.active; t += 40)
		{
			canvas.tick(40);
		}
		assertFalse(m.active);
		assertFalse(m.alive);
		boolean dropped = false;
		for (int i = 0; i < screen.statics.length; i++)
		{
			ActorSlot s = screen.statics[i];
			// The pickup must lie at the body's exact fixed-point position.
			dropped |= s.active && s.type == -7 && s.x == m.x && s.y == m.y;
		}
		assertTrue(dropped);
	}

	/** Mission 2's rifleman in the east building runs to a cover spot of his path outside it, by the door. */
	@Test
	public void anEnemyRoutesAroundAWallToItsGoal() throws Exception
	{
		open(1);
		TileMap map = screen.levelSet.sprites[0];
		// Pixel position (280, 296), shifted to 16.16 fixed point.
		screen.player.setPosition(280 << 16, 296 << 16);
		Monster m = screen.soldiers[3];
		int x = m.x;
		int y = m.y;
		boolean arrived = false;
		for (int t = 0; t < 20000 && !arrived; t += 40)
		{
			canvas.tick(40);
			// The soldier's cell must never have flag bit 1 set at any frame of the route.
			assertEquals(0, map.tileFlags(map.toCell(m.x >> 16), map.toCell(m.y >> 16)) & 1);
			// Points 0..2 of path 1 lie outside, south of the building's wall
			for (int i = 0; i < 3; i++)
			{
				// Arrival means an exact fixed-point match with one of those points.
				arrived |= m.x == map.pointX(1, i) << 16 && m.y == map.pointY(1, i) << 16;
			}
		}
		assertTrue(arrived);
		// Start and goal have no line of sight, so he must have gone around.
		assertFalse(map.hasLineOfSight(x, y, m.x, m.y, 0));
	}

	/** The ally of mission 3 picks an enemy as its target, never the player. */
	@Test
	public void anAllyTargetsAnEnemyAndNeverThePlayer() throws Exception
	{
		open(2);
		Monster ally = screen.soldiers[0];
		assertTrue(Sprite.isAllyType(ally.type));
		boolean enemy = false;
		// Runs the full 30 s, since the player must never be the target at any frame.
		for (int t = 0; t < 30000; t += 40)
		{
			canvas.tick(40);
			// -2 is the target value this test takes as the player.
			assertTrue(ally.targetSlot != -2);
			// A negative result means the target is no soldier and is skipped.
			int i = screen.findSoldierByIndex(ally.targetSlot);
			enemy |= i >= 0 && Sprite.isEnemyType(screen.soldiers[i].type);
		}
		assertTrue(enemy);
	}
}
