package unnamed;

import javax.microedition.lcdui.Graphics;

/** A thing in the world that is not a soldier: pickups, grenades, impacts, markers (GameScreen.statics). */
public final class ActorSlot extends Sprite
{
	public Animator animator;

	/**
	 * Stays -1 until this marker's strike starts; runAirstrike then writes the strike's time here
	 * on every frame.
	 */
	public int strikeTimer = -1;

	/** The flight: speed (16.16 pixels a millisecond), time left and in all, top height, height now. */
	private int speedX;

	private int speedY;

	private int flight;

	private int duration;

	private int height;

	private int lift;

	private int age;

	/** Puts this free slot in the world as a thing of a type (GameScreen.spawnStaticAt). */
	public final void place(GameScreen screen, int kind, int px, int py)
	{
		world = screen;
		type = (short)kind;
		setPosition(px, py);
		animator = screen.resources.newAnimator();
		strikeTimer = -1;
		flight = 0;
		lift = 0;
		age = 0;
		// The nest a gunner leaves is a box the others read the height of (Monster.recover)
		if (kind == -16)
		{
			setBounds(-8, -16, 16, 16);
		}
		else
		{
			setBounds(-4, -4, 8, 8);
		}
		alive = true;
		active = true;
	}

	/** Throws it from where it is: it moves at the speed for the duration, rising to the height and back. */
	public final void launch(int vx, int vy, int angle, int duration, int height)
	{
		speedX = vx;
		speedY = vy;
		flight = duration;
		this.duration = duration;
		this.height = height;
	}

	/** Its lifetime, by type: flights land, grenades burst, impacts fade, pickups and markers wait. */
	public final void onTick(int delta)
	{
		animator.advance(delta);
		age += delta;
		if (flight > 0)
		{
			// The last step is cut to the flight left, so the thing lands on its target even after
			// a long frame.
			int step = Math.min(delta, flight);
			flight -= step;
			// The speed is 16.16 pixels a millisecond, so the step's milliseconds give the move in
			// 16.16.
			setPosition(x + speedX * step, y + speedY * step);
			// The height rises and falls as a parabola, zero at both ends and the full height
			// halfway. With height 20, duration 400 and flight 200: 4*20*200/400*200/400 = 20.
			lift = 4 * height * (duration - flight) / duration * flight / duration;
			if (flight == 0)
			{
				land();
			}
		}
		else if ((type == -1 || type == -2 || type == -6) && age > 300)
		{
			active = false;
		}
	}

	private void land()
	{
		age = 0;
		if (type == -20)
		{
			world.startAirstrike(this);
		}
		if (type != -3)
		{
			return;
		}
		// A grenade bursts where it lands and hurts the soldiers near it
		Monster[] soldiers = world.soldiers;
		int power = world.game.getSlot(4).power;
		for (int i = 0; i < soldiers.length; i++)
		{
			Monster m = soldiers[i];
			// Positions are 16.16, so the shift gives pixels and the burst reaches 40 pixels.
			int dx = (m.x - x) >> 16;
			int dy = (m.y - y) >> 16;
			if (m.active && dx * dx + dy * dy < 40 * 40)
			{
				m.onCollide(power, 1, this);
			}
		}
		// It becomes an impact: onTick fades it 300 ms after landing.
		type = -2;
	}

	public final void draw(Graphics g)
	{
		TileMap map = world.levelSet.sprites[world.levelIndex];
		// The origin is 16.16 and the draw offset is in pixels, so the origin is shifted first.
		int sx = (x >> 16) - (map.originX >> 16) + map.drawOffsetX;
		int sy = (y >> 16) - (map.originY >> 16) + map.drawOffsetY - lift;
		if (animator.pose >= 0)
		{
			world.resources.drawSprite(g, animator, sx, sy);
			return;
		}
		// Placeholder marks: pickups yellow, bursts and hits orange, the rest grey
		g.setColor(isPickup() ? 0xFFD800 : type == -2 ? 0xFF6000 : 0xC0C0C0);
		g.fillRect(sx + boundLeft, sy + boundTop, boundWidth, boundHeight);
	}

	public final boolean isIdle()
	{
		return !alive;
	}

	public final boolean isDead()
	{
		return false;
	}

	public final boolean isDying()
	{
		return false;
	}

	public final void onCollide(int x, int y, Sprite other)
	{
	}
}
