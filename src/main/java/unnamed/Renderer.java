package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the animations and draws them (GameCanvas.ui, GameScreen.resources).
 * An animation resource is text: "image N" names its image resource, then each line
 * "ids = frames" (ids: numbers and ranges a-b; a frame: ms,x,y,w,h[,pointX,pointY]); # starts a comment line.
 */
public final class Renderer
{
	/** Ints a frame takes: time, x, y, w, h in the image, point count, point x, point y. */
	static final int STRIDE = 8;

	/** Loaded resources: resource index -> Hashtable of animation id -> Object[] { Image, int[] frames }. */
	private final Hashtable loaded = new Hashtable();

	/** The animations the renderer runs itself (playAnim), by id. */
	private final Hashtable running = new Hashtable();

	public final Animator newAnimator()
	{
		return new Animator(this);
	}

	/** Loads an animation resource; false while it cannot be read yet, so that LoadingScreen tries again. */
	public final boolean loadResource(ResourceLoader pack, int resource)
	{
		// Built aside and stored only once the whole resource has parsed, so a failed read leaves
		// loaded as it was.
		Hashtable anims = new Hashtable();
		Image image = null;
		try
		{
			String[] lines = pack.readLines(resource);
			for (int l = 0; l < lines.length; l++)
			{
				String line = lines[l].trim();
				// An empty line gives eq of -1, so charAt(0) below is never reached on it.
				int eq = line.indexOf('=');
				// Each definition takes the image of the last "image" line above it.
				if (line.startsWith("image "))
				{
					image = pack.loadImage(Integer.parseInt(line.substring(6).trim()));
				}
				else if (eq > 0 && line.charAt(0) != '#')
				{
					// One definition shared by every id the line names
					Vector frames = words(line.substring(eq + 1));
					Object[] def = { image, parseFrames(frames) };
					Vector ids = words(line.substring(0, eq));
					for (int i = 0; i < ids.size(); i++)
					{
						String id = (String)ids.elementAt(i);
						int dash = id.indexOf('-');
						// An id is a single number or an inclusive range: "3-5" stores the same
						// definition under 3, 4 and 5.
						int first = Integer.parseInt(dash < 0 ? id : id.substring(0, dash));
						int last = dash < 0 ? first : Integer.parseInt(id.substring(dash + 1));
						for (int a = first; a <= last; a++)
						{
							// An id named again, in this or a later line, replaces the earlier
							// definition.
							anims.put(new Integer(a), def);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any read or number error drops the whole resource.
			return false;
		}
		// A resource without an "image" line is not stored.
		if (image == null)
		{
			return false;
		}
		loaded.put(new Integer(resource), anims);
		return true;
	}

	private static Vector words(String s)
	{
		Vector words = new Vector();
		for (int start = 0, end; start < s.length(); start = end + 1)
		{
			// Splits on single spaces; the empty words that runs of spaces leave are dropped, so
			// "1  2" gives "1" and "2".
			end = s.indexOf(' ', start);
			if (end < 0)
			{
				end = s.length();
			}
			if (end > start)
			{
				words.addElement(s.substring(start, end));
			}
		}
		return words;
	}

	private static int[] parseFrames(Vector words)
	{
		int[] frames = new int[words.size() * STRIDE];
		for (int i = 0; i < words.size(); i++)
		{
			String word = (String)words.elementAt(i);
			int n = 0;
			for (int start = 0, end; start < word.length(); start = end + 1, n++)
			{
				end = word.indexOf(',', start);
				if (end < 0)
				{
					end = word.length();
				}
				// The point count sits between the rectangle and the point
				frames[i * STRIDE + (n < 5 ? n : n + 1)] = Integer.parseInt(word.substring(start, end));
			}
			// Values after the rectangle are point pairs: "100,0,0,16,24,8,20" gives
			// 100,0,0,16,24,1,8,20; five values give 0 points.
			frames[i * STRIDE + 5] = (n - 5) >> 1;
		}
		return frames;
	}

	/** Drops the loaded resources whose resourceTable flags meet the mask. */
	public final void unload(int mask)
	{
		short[] table = GameCanvas.resourceTable;
		for (int i = 0; i < table.length; i += 2)
		{
			// resourceTable holds pairs: a resource index, then its flags.
			if ((table[i + 1] & mask) != 0)
			{
				loaded.remove(new Integer(table[i]));
			}
		}
	}

	private Object[] find(int anim)
	{
		Integer key = new Integer(anim);
		// Every loaded resource is searched; where two define the same id, Hashtable order decides
		// which one is found.
		for (Enumeration e = loaded.elements(); e.hasMoreElements();)
		{
			Object def = ((Hashtable)e.nextElement()).get(key);
			if (def != null)
			{
				return (Object[])def;
			}
		}
		return null;
	}

	/** An animation's frames, STRIDE ints each; null where it is not loaded. */
	final int[] frames(int anim)
	{
		Object[] def = find(anim);
		return def == null ? null : (int[])def[1];
	}

	/** Draws an animator's frame with its bottom centre on the feet at x, y. */
	public final void drawSprite(Graphics g, Animator animator, int x, int y)
	{
		draw(g, animator.pose, animator.frame, animator.mirrored, x, y, false);
	}

	public final void drawLayer(Graphics g, int anim, int frame, int x, int y)
	{
		draw(g, anim, frame, false, x, y, false);
	}

	/** Draws an icon's frame centred on x, y. */
	public final void drawIcon(Graphics g, int id, int frame, int x, int y)
	{
		draw(g, id, frame, false, x, y, true);
	}

	/** Draws a frame centred on x, or on x, y where centred, else standing on y; TOP|LEFT as MicroEmulator misplaces the others. */
	private void draw(Graphics g, int anim, int frame, boolean mirrored, int x, int y, boolean centred)
	{
		Object[] def = find(anim);
		if (def == null)
		{
			return;
		}
		int[] f = (int[])def[1];
		int i = frame * STRIDE;
		int w = f[i + 3];
		int h = f[i + 4];
		g.drawRegion((Image)def[0], f[i + 1], f[i + 2], w, h,
			mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
			x - (w >> 1), centred ? y - (h >> 1) : y - h, Graphics.TOP | Graphics.LEFT);
	}

	/** Non-zero where the frame has a point. */
	public final int hasPoint(int anim, int frame)
	{
		int[] f = frames(anim);
		return f == null ? 0 : f[frame * STRIDE + 5];
	}

	/** The frame's point from the feet; the data holds one point a frame, so point is 0. */
	public final int pointX(int anim, int frame, int point)
	{
		return frames(anim)[frame * STRIDE + 6];
	}

	public final int pointY(int anim, int frame, int point)
	{
		return frames(anim)[frame * STRIDE + 7];
	}

	public final void playAnim(int anim, boolean restart, boolean loop)
	{
		Integer key = new Integer(anim);
		// One Animator per id: playing an id already running reuses its Animator and passes
		// restart to it.
		Animator animator = (Animator)running.get(key);
		if (animator == null)
		{
			animator = newAnimator();
			running.put(key, animator);
		}
		animator.playFrame(anim, restart, loop);
	}

	public final void stopAnim(int anim)
	{
		// Stops both its advancing in tick and its drawing in paintRunning.
		running.remove(new Integer(anim));
	}

	/** Advances the animations started by playAnim; GameScreen calls it each frame. */
	public final void tick(int ms)
	{
		for (Enumeration e = running.elements(); e.hasMoreElements();)
		{
			((Animator)e.nextElement()).advance(ms);
		}
	}

	/** Draws the animations started by playAnim at x, y. */
	public final void paintRunning(Graphics g, int x, int y)
	{
		for (Enumeration e = running.elements(); e.hasMoreElements();)
		{
			drawSprite(g, (Animator)e.nextElement(), x, y);
		}
	}
}
