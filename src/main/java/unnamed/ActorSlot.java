package unnamed;

import javax.microedition.lcdui.Graphics;

/** A thing in the world that is not a soldier: pickups, grenades, impacts, markers (GameScreen.statics). */
public final class ActorSlot extends Sprite
{
	public Animator animator;

	public int strikeTimer = -1;

	public final void launch(int vx, int vy, int angle, int duration, int height)
	{
	}

	public final void onTick(int delta)
	{
	}

	public final void draw(Graphics graphics)
	{
	}

	public final boolean isDead()
	{
		return !alive;
	}

	public final boolean canMove()
	{
		return false;
	}

	public final boolean isHittable()
	{
		return false;
	}

	public final void onCollide(int x, int y, Sprite other)
	{
	}
}
