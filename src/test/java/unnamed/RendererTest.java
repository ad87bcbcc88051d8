package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RendererTest
{
	private GameCanvas canvas;

	/** Loads the animations as LoadingScreen does, through the resourceTable entries. */
	private Renderer loaded() throws Exception
	{
		canvas = game.Host.start().canvas;
		// Steps by two over resourceTable, as LoadingScreen does; each load must succeed.
		for (int i = 0; i < GameCanvas.resourceTable.length; i += 2)
		{
			assertTrue(canvas.ui.loadResource(canvas.pack, GameCanvas.resourceTable[i]));
		}
		return canvas.ui;
	}

	/** Player's throw, played once, runs through its frames' time and ends on its last frame. */
	@Test
	public void oneShotEndsOnItsLastFrame() throws Exception
	{
		Animator animator = loaded().newAnimator();
		animator.playFrame(canvas.pack.getShort(11, 0), true, false);
		int duration = animator.getDuration();
		// finished is already true at duration - 1 and cleared one ms later.
		animator.advance(duration - 1);
		assertTrue(animator.finished);
		animator.advance(1);
		assertFalse(animator.finished);
		// The animation rests on frame lastFrame() - 1; another whole duration does not move it.
		assertEquals(animator.lastFrame() - 1, animator.frame);
		animator.advance(duration);
		assertEquals(animator.lastFrame() - 1, animator.frame);
	}

	/** A looping animation wraps to frame 0 and keeps running; played again without restart it keeps its frame. */
	@Test
	public void loopWrapsAndKeepsItsFrameUnlessRestarted() throws Exception
	{
		Animator animator = loaded().newAnimator();
		// Looping: after one whole duration it is finished and back at frame 0.
		int anim = canvas.pack.getShort(5, 3);
		animator.playFrame(anim, true, true);
		animator.advance(animator.getDuration());
		assertTrue(animator.finished);
		assertEquals(0, animator.frame);
		// Advancing duration / lastFrame() ms brings it to frame 1.
		animator.advance(animator.getDuration() / animator.lastFrame());
		animator.playFrame(anim, false, true);
		assertEquals(1, animator.frame);
		// With restart the frame goes back to 0.
		animator.playFrame(anim, true, true);
		assertEquals(0, animator.frame);
	}

	/** The throw point of frame 2 comes from the data; the gun nest's line overrides the shared one and has none. */
	@Test
	public void pointsComeFromTheData() throws Exception
	{
		Renderer ui = loaded();
		int a = canvas.pack.getShort(11, 2);
		assertTrue(ui.hasPoint(a, 2) != 0);
		// Point 2 of animation a lies at (6, -20).
		assertEquals(6, ui.pointX(a, 2, 0));
		assertEquals(-20, ui.pointY(a, 2, 0));
		assertEquals(0, ui.hasPoint(canvas.pack.getShort(22, 0), 0));
	}

	/** A soldier stands with its feet on x, y; a dimmed icon shows its grey frame; unloading drops the art. */
	@Test
	public void drawsFromTheFeetAndUnloadsByMask() throws Exception
	{
		Renderer ui = loaded();
		Image image = Image.createImage(40, 40);
		Graphics g = image.getGraphics();
		Animator animator = ui.newAnimator();
		animator.playFrame(canvas.pack.getShort(9, 0), true, true);
		// Feet at (20, 35): the soldier reaches 28 pixels up; 29 up is still the mutable image's
		// initial white.
		ui.drawSprite(g, animator, 20, 35);
		// The 1 draws icon 234 dimmed, which shows grey at (4, 4).
		ui.drawIcon(g, 234, 1, 4, 4);
		assertEquals(0x5A6B2F, pixel(image, 20, 35 - 28));
		assertEquals(0xFFFFFF, pixel(image, 20, 35 - 29));
		assertEquals(0x808080, pixel(image, 4, 4));
		// Unloading by mission 1's mask entry drops the art, so the animator's pose has no point.
		ui.unload(LoadingScreen.stageTable[0][8]);
		assertEquals(0, ui.hasPoint(animator.pose, 0));
		// Reloaded for the tests that share this game.
		loaded();
	}

	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB; the mask drops alpha.
		return rgb[0] & 0xFFFFFF;
	}
}
