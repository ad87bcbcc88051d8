package unnamed;

import javax.microedition.lcdui.Graphics;

/** The mission: the map LoadingScreen built, the player, the soldiers and the statics. */
public final class GameScreen extends Scene
{
	public Player player;

	public Renderer resources;

	/** The level's maps (GameCanvas.settings) and the one in play. */
	public SpriteManager levelSet;

	public int levelIndex;

	public Monster[] soldiers = new Monster[0];

	public Monster[] specials = new Monster[0];

	public ActorSlot[] statics = new ActorSlot[0];

	/** The soldier that called onTargetChosen. */
	public Sprite target;

	/** While set, the player takes no hits. */
	public Sprite targetOwner;

	public boolean dirty;

	public int activeCount;

	/** At or above 0 while an airstrike runs. */
	public int airstrikeTimer = -1;

	public int hitCount;

	public int shotCount;

	public int missCount;

	public int soldierKills;

	/** The stage in play: its row of TileMap.bounds. */
	public int stageIndex;

	/** A facing for statics spawned by soldiers. */
	public byte unitData;

	public GameScreen(GameCanvas game)
	{
		super(game);
	}

	public final void load()
	{
		resources = game.ui;
		levelSet = game.settings;
		levelIndex = 0;
		game.select(3, 0);
	}

	public final void unload()
	{
	}

	public final void update()
	{
	}

	public final void onKey(int elapsed)
	{
	}

	public final void onPointer(int keys, int action)
	{
		if ((keys & GameCanvas.KEY_BACK) != 0 || action == 3)
		{
			game.resetInput();
			game.select(0, 0);
			game.pendingScreen = 0;
		}
	}

	public final void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, game.getWidth(), game.getHeight());
		game.paintSoftKeys(g);
	}

	// ── For Player ──────────────────────────────────────────────────────

	public final int getHorizontalInput()
	{
		return 0;
	}

	public final int getVerticalInput()
	{
		return 0;
	}

	public final boolean isPlaying()
	{
		return true;
	}

	public final int findNearestHitDir(int x, int y, Sprite self)
	{
		return 0;
	}

	public final void checkCompletion(int block)
	{
	}

	public final void playSoundForKey(int kind)
	{
	}

	public final void requestRedraw(byte parts)
	{
	}

	public final void requestRecenter()
	{
	}

	public final void setChargeTimer()
	{
	}

	public final void clearChain()
	{
	}

	public final boolean hasChain()
	{
		return false;
	}

	public final Sprite getSelectedActor()
	{
		return null;
	}

	public final boolean hasSelection()
	{
		return getSelectedActor() != null;
	}

	public final int spawnStaticAt(int type, int x, int y)
	{
		return -1;
	}

	public final void setAmmoCount(int index)
	{
	}

	public final void decrementAmmo(Sprite actor)
	{
	}

	public final void spawnAirStrike(int kind)
	{
	}

	// ── For Monster ─────────────────────────────────────────────────────

	public final Monster spawnSoldier(int type, int x, int y, int path, int node)
	{
		return null;
	}

	public final void spawnStatic(int type, int x, int y)
	{
		spawnStaticAt(type, x, y);
	}

	public final int findSoldierByIndex(int id)
	{
		return -1;
	}

	public final boolean lineBlocked(int x1, int y1, int x2, int y2, Sprite self)
	{
		return false;
	}

	public final void addBeam(int size, int angle, int x, int y)
	{
	}

	public final void addTrail(int x1, int y1, int x2, int y2)
	{
	}

	public final void onActorDestroyed(Monster monster)
	{
	}

	public final void onTargetChosen(Sprite sprite)
	{
		target = sprite;
	}

	public final boolean isAirdropMode()
	{
		return false;
	}

	// ── Airstrike ───────────────────────────────────────────────────────

	/** The strike built from the table (resource 1); its triggers and markers are reset for each strike. */
	public Timeline strike;

	/** The marker the strike falls on: trigger places are from it. */
	private ActorSlot strikeMarker;

	/** One Animator for each bomb (trigger). */
	private Animator[] strikeBombs;

	/** The table's p line: the plane's anim, a bomb's damage and radius; then base and limit from the marker. */
	private final int[] strikeFigures = new int[7];

	/** The shake now added to the map's draw offset. */
	private int strikeShake;

	/** The marker has landed: the strike starts over it, one strike at a time. */
	public final void startAirstrike(ActorSlot marker)
	{
		if (airstrikeTimer >= 0)
		{
			return;
		}
		if (strike == null)
		{
			loadStrike();
		}
		strike.resetFlags();
		strikeMarker = marker;
		int x = marker.x >> 16;
		int y = marker.y >> 16;
		strike.setBase(x + strikeFigures[3], y + strikeFigures[4]);
		strike.setLimits(x + strikeFigures[5], y + strikeFigures[6]);
		airstrikeTimer = 0;
		marker.strikeTimer = 0;
	}

	/** Reads the table, the plainest text: each line a tag, then its numbers. */
	private void loadStrike()
	{
		String[] lines = game.readLines(1);
		Timeline t = new Timeline();
		t.initSegments(lines.length);
		t.initTriggers(lines.length);
		t.initRamps(lines.length);
		t.initMarkers(lines.length);
		int[] v = new int[9];
		int end = 0;
		int path = 0;
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			for (int k = 0, n = -1, sign = 1, at = 1; at <= line.length(); at++)
			{
				char c = at < line.length() ? line.charAt(at) : ' ';
				if (c >= '0' && c <= '9')
				{
					if (k == 0)
					{
						v[++n] = 0;
						k = 1;
					}
					v[n] = v[n] * 10 + sign * (c - '0');
				}
				else
				{
					sign = c == '-' ? -1 : 1;
					k = 0;
				}
			}
			switch (line.length() > 0 ? line.charAt(0) : ' ')
			{
			case 'p':
				System.arraycopy(v, 0, strikeFigures, 0, 3);
				break;
			case 'b':
				strikeFigures[3] = v[0];
				strikeFigures[4] = v[1];
				break;
			case 'l':
				strikeFigures[5] = v[0];
				strikeFigures[6] = v[1];
				break;
			case 's':
				t.addSegment(v[0], v[1], v[2], v[3]);
				path += v[2] + v[3];
				end = Math.max(end, path);
				break;
			case 't':
				t.addTrigger(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]);
				end = Math.max(end, v[5] + v[6] + v[7]);
				break;
			case 'r':
				t.addRamp(v[0], v[1], v[2], v[3], v[4], v[5]);
				end = Math.max(end, v[1] + v[2] + v[3] + v[4]);
				break;
			case 'm':
				t.addMarker(v[0], v[1]);
				end = Math.max(end, v[1] + 1);
				break;
			}
		}
		// canTrigger keeps a trigger that lasts to offsetY drawn: offsetY is the strike's end
		t.offsetY = end;
		strikeBombs = new Animator[t.triggerCount];
		for (int i = 0; i < strikeBombs.length; i++)
		{
			strikeBombs[i] = resources.newAnimator();
		}
		strike = t;
	}

	/** One frame of the strike: bombs, sounds and shake at its time; the end gives airstrikeTimer -1 again. */
	public final void runAirstrike(int elapsed)
	{
		if (airstrikeTimer < 0)
		{
			return;
		}
		Timeline t = strike;
		int time = airstrikeTimer += elapsed;
		strikeMarker.strikeTimer = time;
		for (int i = 0; i < t.triggerCount; i++)
		{
			strikeBombs[i].advance(elapsed);
			if (!t.isTriggerFired(i) && t.fireTrigger(strikeBombs[i], i, time))
			{
				bomb((strikeMarker.x >> 16) + t.sampleTriggerX(i, time), (strikeMarker.y >> 16) + t.sampleTriggerY(i, time));
			}
		}
		t.fireMarkers(time, elapsed, game.sound);
		int shake = t.rampValueAt(time);
		if ((time / 50 & 1) != 0)
		{
			shake = -shake;
		}
		if (time >= t.offsetY)
		{
			shake = 0;
			airstrikeTimer = -1;
			strikeMarker.alive = false;
		}
		levelSet.sprites[levelIndex].drawOffsetY += shake - strikeShake;
		strikeShake = shake;
	}

	/** A bomb falls at x, y (pixels): the soldiers within its radius are hit. */
	private void bomb(int x, int y)
	{
		int r = strikeFigures[2];
		for (int i = 0; i < soldiers.length; i++)
		{
			Monster m = soldiers[i];
			if (m != null && !m.isDead())
			{
				int dx = (m.x >> 16) - x;
				int dy = (m.y >> 16) - y;
				if (dx * dx + dy * dy <= r * r)
				{
					m.onCollide(strikeFigures[1], 5, player);
				}
			}
		}
	}

	/** The plane over everything, and the bombs that still burn. */
	public final void paintAirstrike(Graphics g)
	{
		if (airstrikeTimer < 0)
		{
			return;
		}
		Timeline t = strike;
		int time = airstrikeTimer;
		TileMap map = levelSet.sprites[levelIndex];
		int x = map.drawOffsetX - (map.originX >> 16);
		int y = map.drawOffsetY - (map.originY >> 16);
		for (int i = 0; i < t.triggerCount; i++)
		{
			if (t.canTrigger(i, time))
			{
				resources.drawSprite(g, strikeBombs[i], x + (strikeMarker.x >> 16) + t.sampleTriggerX(i, time), y + (strikeMarker.y >> 16) + t.sampleTriggerY(i, time));
			}
		}
		resources.drawLayer(g, strikeFigures[0], 0, x + t.sampleX(time), y + t.sampleY(time));
	}
}
