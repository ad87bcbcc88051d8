package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayerTest
{
	private GameCanvas canvas;

	private GameScreen screen;

	private Player player;

	@Before
	public void openMission() throws Exception
	{
		canvas = game.Host.start().canvas;
		// Each test starts on a fresh GameScreen for mission 1.
		open(0);
	}

	/** A mission's shipped map, as LoadingScreen leaves it, and its GameScreen. */
	private void open(int mission)
	{
		canvas.slot = mission;
		canvas.settings.clear();
		canvas.settings.addSprite(LoadingScreen.stageTable[mission][2], Image.createImage(16, 16));
		screen = new GameScreen(canvas);
		canvas.open(screen);
		player = screen.player;
	}

	/** Back to the menu, where the other tests expect the game. */
	@After
	public void leave()
	{
		canvas.showMenu();
	}

	private void run(int ms)
	{
		// Ticks in 40 ms frames; an ms not a multiple of 40 rounds up to one more frame.
		for (int t = 0; t < ms; t += 40)
		{
			canvas.tick(40);
		}
	}

	/** Mission 1 starts at (40, 344), 17 pixels right of its west wall: up-left goes to the wall, then up it. */
	@Test
	public void walkingIntoAWallSlidesAlongIt()
	{
		canvas.keyPressed(Canvas.KEY_NUM4);
		canvas.keyPressed(Canvas.KEY_NUM2);
		run(1000);
		canvas.keyReleased(Canvas.KEY_NUM4);
		canvas.keyReleased(Canvas.KEY_NUM2);
		// The hitbox's left edge rests on pixel 16, the wall's east side.
		assertEquals(16, (player.x >> 16) + player.hitboxOffsetX);
		// More than 60 pixels up while held against the wall.
		assertTrue((player.y >> 16) < 344 - 60);
	}

	@Test
	public void firingEmptiesTheClipAndAReloadRefillsIt()
	{
		Slot rifle = player.activeSlot;
		canvas.keyPressed(Canvas.KEY_NUM5);
		// 200 ms of holding fire spends exactly one round.
		run(200);
		assertEquals(rifle.maxCount - 1, rifle.remaining);
		// Enough time to fire the rest of the clip at shotInterval.
		run(rifle.shotInterval * rifle.maxCount);
		canvas.keyReleased(Canvas.KEY_NUM5);
		assertEquals(0, rifle.remaining);
		assertTrue(player.isReloading());
		// The extra 200 ms covers rounding to 40 ms ticks.
		run(rifle.reloadTime + 200);
		assertEquals(rifle.maxCount, rifle.remaining);
	}

	@Test
	public void walkingOverAGrenadePickupAddsAGrenade()
	{
		Slot grenades = canvas.getSlot(4);
		// A -10 pickup adds a grenade to slot 4.
		int index = screen.spawnStaticAt(-10, player.x, player.y);
		run(40);
		assertEquals(1, grenades.getCount());
		assertFalse(screen.statics[index].active);
	}

	/** With a grenade picked up, # switches to it as 0 does. */
	@Test
	public void poundSwitchesWeapon()
	{
		screen.spawnStaticAt(-10, player.x, player.y);
		run(40);
		canvas.keyPressed(Canvas.KEY_POUND);
		run(40);
		canvas.keyReleased(Canvas.KEY_POUND);
		assertEquals(4, player.activeSlot.kind);
	}

	@Test
	public void aHitLowersHealthWhichComesBackAfterTheCooldown()
	{
		// 100 damage from 1000 leaves 900.
		player.onCollide(100, 0, null);
		assertEquals(900, player.health);
		// No health comes back within 2.8 s of the hit; it is full again by 8.8 s.
		run(2800);
		assertEquals(900, player.health);
		run(6000);
		assertEquals(1000, player.health);
	}

	@Test
	public void deathAtZeroHealthEndsTheMission()
	{
		player.onCollide(1000, 0, null);
		assertTrue(player.isDying());
		// Play stops within 600 ms and the scene leaves within 3 s more.
		run(600);
		assertFalse(screen.isPlaying());
		run(3000);
		assertFalse(canvas.scene instanceof GameScreen);
	}

	/** Mission 6 has two stages: the second's objective counts only after the first's; then the mission is won. */
	@Test
	public void objectivesTakeTheMissionThroughItsStages()
	{
		open(5);
		// The second stage's objective; reached first, it must not count.
		player.setPosition(176 << 16, 64 << 16);
		run(40);
		assertEquals(0, screen.stageIndex);
		// The first stage's objective, which moves the mission to stage 1.
		player.setPosition(184 << 16, 262 << 16);
		run(40);
		assertEquals(1, screen.stageIndex);
		player.setPosition(176 << 16, 64 << 16);
		run(40);
		assertFalse(screen.isPlaying());
		run(3000);
		assertFalse(canvas.scene instanceof GameScreen);
	}
}
