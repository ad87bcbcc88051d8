package unnamed;

import javax.microedition.lcdui.Graphics;

/** Loads the animations and draws them (GameCanvas.ui, GameScreen.resources). */
public final class Renderer
{
	public final Animator newAnimator()
	{
		return new Animator();
	}

	public final boolean loadResource(ResourceLoader pack, int resource)
	{
		return true;
	}

	/** Drops the resources whose flags meet the mask. */
	public final void unload(int mask)
	{
	}

	public final void drawSprite(Graphics g, Animator animator, int x, int y)
	{
	}

	public final void drawLayer(Graphics g, int anim, int frame, int x, int y)
	{
	}

	public final void drawIcon(Graphics g, int id, int frame, int x, int y)
	{
	}

	public final int hasPoint(int anim, int frame)
	{
		return 0;
	}

	public final int pointX(int anim, int frame, int point)
	{
		return 0;
	}

	public final int pointY(int anim, int frame, int point)
	{
		return 0;
	}

	public final void playAnim(int anim, boolean restart, boolean loop)
	{
	}

	public final void stopAnim(int anim)
	{
	}
}
