package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The airstrike on a shipped map, picked up, called in and run by GameScreen as a mission does. */
public class AirstrikeTest
{
	/** Picked up and thrown, the marker lands; the plane flies over it, each bomb and sound comes once at its time, the screen shakes, and the soldier on the marker is hit by the middle bomb alone. */
	@Test
	public void aStrikeFliesOverItsMarkerAndHitsTheSoldierThere() throws Exception
	{
		GameCanvas canvas = game.Host.start().canvas;
		// Steps by two, so only every other resourceTable entry is passed to loadResource.
		for (int i = 0; i < GameCanvas.resourceTable.length; i += 2)
		{
			canvas.ui.loadResource(canvas.pack, GameCanvas.resourceTable[i]);
		}
		canvas.slot = 0;
		canvas.settings.clear();
		canvas.settings.addSprite(LoadingScreen.stageTable[0][2], Image.createImage(16, 16));
		GameScreen screen = new GameScreen(canvas);
		canvas.open(screen);
		// Drops any menu request left by a mission another test ended.
		canvas.pendingScreen = -1;
		Player player = screen.player;
		// Spawned on the player so the next ticks pick it up.
		screen.spawnStaticAt(-11, player.x, player.y);
		// Waits up to 3 s of game time for slot kind 5 to be active and the player back in state
		// 0.
		for (int t = 0; t < 3000 && (player.activeSlot.kind != 5 || player.state != 0); t += 50)
		{
			canvas.tick(50);
		}
		assertEquals(1, canvas.getSlot(5).getCount());
		canvas.keyPressed(Canvas.KEY_NUM5);
		canvas.tick(50);
		canvas.keyReleased(Canvas.KEY_NUM5);
		for (int t = 0; t < 3000 && screen.airstrikeTimer < 0; t += 50)
		{
			// Stopping sound 3 before each tick means isPlaying afterwards shows only what that
			// tick started.
			canvas.sound.stop(3);
			canvas.tick(50);
		}
		String fired = canvas.sound.isPlaying(3) ? " s3@" + screen.airstrikeTimer : "";
		ActorSlot marker = null;
		for (int i = 0; i < screen.statics.length; i++)
		{
			if (screen.statics[i].active && screen.statics[i].type == -20)
			{
				marker = screen.statics[i];
			}
		}
		assertEquals(screen.airstrikeTimer, marker.strikeTimer);
		int mx = marker.x >> 16;
		int my = marker.y >> 16;
		Monster m = screen.soldiers[1];
		int health = m.health;
		Timeline strike = screen.strike;
		TileMap map = screen.levelSet.sprites[0];
		int rest = map.drawOffsetY;
		boolean shook = false;
		for (int t = 0; t < 5000 && screen.airstrikeTimer >= 0; t += 50)
		{
			int time = screen.airstrikeTimer;
			// Time, x, y triples: at 300 the plane is 320 pixels left of and 40 below the marker,
			// at 1300 over it.
			int[] plane = { 300, mx - 320, my + 40, 1300, mx, my };
			for (int i = 0; i < plane.length; i += 3)
			{
				if (time == plane[i])
				{
					assertEquals(plane[i + 1], strike.sampleX(time));
					assertEquals(plane[i + 2], strike.sampleY(time));
				}
			}
			// Keeps the soldier on the marker each frame, so only bomb timing decides which bomb
			// hits him.
			m.setPosition(marker.x, marker.y);
			canvas.sound.stop(3);
			canvas.sound.stop(4);
			canvas.tick(50);
			shook |= map.drawOffsetY != rest;
			// Once the strike ends the timer reads -1, so this frame's time is taken as the last
			// time plus 50.
			time = screen.airstrikeTimer < 0 ? time + 50 : screen.airstrikeTimer;
			fired += canvas.sound.isPlaying(3) || canvas.sound.isPlaying(4) ? " s" + (canvas.sound.isPlaying(3) ? 3 : 4) + "@" + time : "";
			for (int i = 0; i < strike.triggerCount; i++)
			{
				// Trigger i is logged only before its time plus 50 (1150, 1300, 1450), so each
				// shows once.
				fired += strike.isTriggerFired(i) && time < 1150 + 150 * i + 50 ? " t" + i + "@" + time : "";
			}
		}
		// A bomb falls in the frame that reaches its time; a sound comes in the frame whose span holds its time
		assertEquals(" s3@50 t0@1150 s4@1200 t1@1300 s4@1350 t2@1450 s4@1500", fired);
		assertEquals(mx + 320, strike.sampleX(2300));
		assertEquals(my - 40, strike.sampleY(2300));
		assertTrue(shook);
		assertEquals(rest, map.drawOffsetY);
		// 60 is the damage of the middle bomb alone.
		assertEquals(health - 60, m.health);
		assertEquals(-1, screen.airstrikeTimer);
		assertTrue(!marker.active);
		assertEquals(0, canvas.getSlot(5).getCount());
		canvas.showMenu();
	}

	/** A fired bomb is drawn for its duration and tail, then no more, whatever the timeline's offsets. */
	@Test
	public void aFiredBombEndsWithItsWindow()
	{
		Timeline strike = new Timeline();
		strike.initTriggers(1);
		strike.addTrigger(285, 0, 0, 0, 0, 1150, 400, 50, 0);
		// Fired at 1150 with 400 and 50 after it, it can still trigger at 1150 + 400 + 50 = 1600,
		// not at 1650.
		assertTrue(strike.fireTrigger(new Animator(null), 0, 1150));
		assertTrue(strike.canTrigger(0, 1600));
		assertFalse(strike.canTrigger(0, 1650));
	}
}
