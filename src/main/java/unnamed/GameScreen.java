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

	/** The HUD band's height above the map's view. */
	private static final int HUD = 16;

	private static final String[] WEAPONS = { "Rifle", "SMG", "Sniper", "MG", "Grenades", "Airstrike" };

	/** The input bits held this frame. */
	private int keys;

	/** Fire was held last frame; chain: a press that goes on firing while held, until cleared. */
	private boolean fireHeld;

	private boolean chain;

	/** The soldier aimed at this frame. */
	private Sprite selected;

	/** The last direction walked: where grenades go when no soldier is aimed at. */
	private int aimX = 1;

	private int aimY;

	/** All objectives reached. */
	private boolean complete;

	/** Time since the mission ended, won or lost. */
	private int endTimer;

	/** HUD parts to build again (requestRedraw) and the line built. */
	private byte hudParts = 127;

	private String hudLine = "";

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
		TileMap map = levelSet.sprites[levelIndex];
		// The map's view is the screen below the HUD band
		map.setView(0, HUD, game.getWidth(), game.getHeight() - HUD);
		map.setVisible(true);
		// 32 slots: once they are all taken, spawnStaticAt places nothing.
		statics = new ActorSlot[32];
		for (int i = 0; i < statics.length; i++)
		{
			statics[i] = new ActorSlot();
			statics[i].active = false;
		}
		// Picked weapons, grenades and airstrikes do not carry over from another mission
		for (int i = 1; i < 6; i++)
		{
			game.getSlot(i).clear();
		}
		player = new Player();
		player.world = this;
		player.initialize(0);
		// The map's start is in pixels; positions are 16.16.
		player.setPosition(map.startX << 16, map.startY << 16);
		player.updateTerrainFlags();
		short[] spawns = map.spawns;
		// A spawn is 6 shorts: type, x, y, id, path, wake stage. A short tail is skipped. Negative
		// types are statics; spawnSoldiers takes 2 and above.
		for (int i = 0; i + 5 < spawns.length; i += 6)
		{
			if (spawns[i] < 0)
			{
				spawnStaticAt(spawns[i], spawns[i + 1] << 16, spawns[i + 2] << 16);
			}
		}
		spawnSoldiers();
		// Centred before the first paint.
		centreCamera();
	}

	public final void unload()
	{
		game.sound.stopAll();
		// Drops the resources this mission's flags loaded.
		game.unloadResources(LoadingScreen.stageTable[game.slot][8]);
	}

	public final void update()
	{
	}

	/** The frame's tick: the player, the statics, the camera, and the end of the mission. */
	public final void tick(int elapsed)
	{
		// The target is found before the player ticks, so this frame's shots use it.
		selected = findTarget();
		// Read before the tick: only a shot the tick itself restarts is fired here.
		boolean firing = player.state == 3;
		player.tick(elapsed);
		// Player's state 3 starts the next shot of a held burst by setting its stateTime back to 0
		if (firing && player.state == 3 && player.stateTime == 0)
		{
			// Each shot of a held burst spends its ammunition here; HUD part 16 is built again.
			player.activeSlot.useUp();
			requestRedraw((byte)16);
			fireShot();
		}
		// Pickups are taken only in player states 0 and 1.
		boolean free = player.state == 0 || player.state == 1;
		for (int i = 0; i < statics.length; i++)
		{
			ActorSlot s = statics[i];
			if (!s.active)
			{
				continue;
			}
			s.onTick(elapsed);
			if (free && s.isPickup() && player.isInRange(s))
			{
				s.active = false;
				player.pickUp(s.type);
				requestRedraw((byte)127);
			}
		}
		runSoldiers(elapsed);
		runAirstrike(elapsed);
		resources.tick(elapsed);
		centreCamera();
		// endTimer grows only once the mission is over; 2.5 s later the menu returns.
		if (!isPlaying() && (endTimer += elapsed) > 2500)
		{
			game.pendingScreen = 0;
		}
	}

	/** The frame's input: back, fire, weapon switch and the direction keys. */
	public final void handleInput(int keys, int softAction)
	{
		this.keys = keys;
		// Soft id 3 is the "Back" label this screen set in load().
		if ((keys & GameCanvas.KEY_BACK) != 0 || softAction == 3)
		{
			game.resetInput();
			game.select(0, 0);
			game.pendingScreen = 0;
			return;
		}
		boolean fire = (keys & GameCanvas.KEY_FIRE) != 0;
		// A fresh press sets chain, and holding fire keeps it. Once clearChain runs, a held key
		// cannot set it again: fire must be released and pressed anew.
		chain = fire && (chain || !fireHeld);
		// Updated even when the mission is over, so a press then does not count as fresh later.
		fireHeld = fire;
		if (!isPlaying() || (player.state != 0 && player.state != 1))
		{
			return;
		}
		if ((keys & (GameCanvas.KEY_ZERO | GameCanvas.KEY_POUND)) != 0)
		{
			// Cleared so that holding 0 or # switches weapons once.
			game.clearBits(GameCanvas.KEY_ZERO | GameCanvas.KEY_POUND);
			player.selectNextSlot();
		}
		int h = getHorizontalInput();
		int v = getVerticalInput();
		if (h != 0 || v != 0)
		{
			// Only a pressed direction changes the aim, so the aim keeps the last direction walked
			// (right at first).
			aimX = h;
			aimY = v;
		}
		if (selected != null)
		{
			player.faceTarget(selected);
		}
		else
		{
			player.faceToward(player.x + (aimX << 16), player.y + (aimY << 16));
		}
		if (chain)
		{
			Slot slot = player.activeSlot;
			if (slot.kind == 4 || slot.kind == 5)
			{
				// Grenades and the airstrike's marker go to the soldier aimed at, or 64 pixels ahead
				clearChain();
				// aimX << 22 is aimX * 64 in 16.16: 64 pixels ahead.
				int gx = selected != null ? selected.x : player.x + (aimX << 22);
				int gy = selected != null ? selected.y : player.y + (aimY << 22);
				// Grenades are always thrown; a marker only while no strike runs.
				if (slot.kind == 4 || airstrikeTimer < 0)
				{
					// -3 is a grenade and -20 a strike marker (ActorSlot.land).
					player.startAction(slot.kind == 4 ? -3 : -20, gx, gy);
				}
			}
			else if (slot.remaining > 0 && !player.isReloading())
			{
				player.startWindup();
				fireShot();
			}
		}
		// Firing may have moved the player out of states 0 and 1, and then he does not walk.
		if (player.state != 0 && player.state != 1)
		{
			return;
		}
		if (h != 0 || v != 0)
		{
			player.faceTowards(player.x + (h << 16), player.y + (v << 16));
			player.onTick(1);
		}
		else
		{
			player.onTick(0);
		}
	}

	public final void paint(Graphics g)
	{
		int w = game.getWidth();
		int h = game.getHeight();
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		TileMap map = levelSet.sprites[levelIndex];
		// Map and actors are clipped below the HUD band.
		g.setClip(0, HUD, w, h - HUD);
		map.paint(g);
		for (int i = 0; i < statics.length; i++)
		{
			if (statics[i].active)
			{
				statics[i].draw(g);
			}
		}
		// Soldiers are drawn over the statics, the player over the soldiers, and the strike over
		// all.
		drawSoldiers(g);
		player.draw(g);
		paintAirstrike(g);
		g.setClip(0, 0, w, h);
		paintHud(g, w);
		// The airstrike's own animations (playAnim while it is the weapon) show at the HUD's right end
		resources.paintRunning(g, w - 10, HUD - 2);
		if (!isPlaying())
		{
			game.getFont(0).draw(g, complete ? "Mission complete" : "Killed in action", w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		game.paintSoftKeys(g);
	}

	/** The HUD band: a health bar, the weapon and its ammunition. */
	private void paintHud(Graphics g, int w)
	{
		// Built again only when parts are asked for; hudParts starts at 127, so the first paint
		// builds it.
		if (hudParts != 0)
		{
			Slot slot = player.activeSlot;
			// For example "Rifle 12/48", "SMG 30/-" when endless, or only "Grenades 3" for kinds 4
			// and 5.
			hudLine = WEAPONS[slot.kind] + " " + slot.remaining + (slot.kind >= 4 ? "" : slot.endless ? "/-" : "/" + slot.reserve) + (player.isReloading() ? " reloading" : "");
			hudParts = 0;
		}
		g.setColor(0x303030);
		g.fillRect(0, 0, w, HUD);
		g.setColor(0x800000);
		g.fillRect(2, 4, 50, HUD - 8);
		g.setColor(0xFF2020);
		// The bar is 50 pixels scaled to health: 30 of 100 gives 15; a negative health shows none.
		g.fillRect(2, 4, 50 * Math.max(0, player.health) / player.maxHealth, HUD - 8);
		g.setColor(0xFFFFFF);
		game.getFont(0).draw(g, hudLine, 56, HUD >> 1, Graphics.LEFT | Graphics.VCENTER);
	}

	/** Keeps the player in the middle of the view, inside the map. */
	private void centreCamera()
	{
		levelSet.sprites[levelIndex].follow(player.x, player.y);
	}

	/** The nearest live enemy in range and in sight of the player, or null. */
	private Sprite findTarget()
	{
		Sprite best = null;
		// A range of 120 pixels, squared; a strictly nearer soldier wins, so on a tie the earlier
		// one stays.
		int bestDist = 120 * 120;
		for (int i = 0; i < soldiers.length; i++)
		{
			Monster m = soldiers[i];
			if (!m.active || !m.alive || m.isDying() || m.isDead() || !Sprite.isEnemyType(m.type))
			{
				continue;
			}
			int dx = (m.x - player.x) >> 16;
			int dy = (m.y - player.y) >> 16;
			// The cheap distance test comes before the line-of-sight test.
			if (dx * dx + dy * dy < bestDist && player.hasLineOfSightWithin(m, 120 << 16))
			{
				bestDist = dx * dx + dy * dy;
				best = m;
			}
		}
		return best;
	}

	/** One shot of the active weapon: it hits the soldier aimed at, or strikes the ground ahead. */
	private void fireShot()
	{
		Slot slot = player.activeSlot;
		game.sound.play(0);
		if (selected != null)
		{
			selected.onCollide(slot.power, slot.kind, player);
		}
		else
		{
			// A miss leaves an impact (-1) 80 pixels ahead in the aim's direction.
			spawnStaticAt(-1, player.x + aimX * (80 << 16), player.y + aimY * (80 << 16));
		}
	}

	// ── Input, objectives and statics ────────────────────────────────────

	public final int getHorizontalInput()
	{
		return (keys & GameCanvas.KEY_LEFT) != 0 ? -1 : (keys & GameCanvas.KEY_RIGHT) != 0 ? 1 : 0;
	}

	public final int getVerticalInput()
	{
		return (keys & GameCanvas.KEY_UP) != 0 ? -1 : (keys & GameCanvas.KEY_DOWN) != 0 ? 1 : 0;
	}

	/** True while the mission runs: the player is not dead and the objectives are not all reached. */
	public final boolean isPlaying()
	{
		// A dying player keeps the mission running until his death sequence ends.
		return !complete && !player.isDead() && !(player.isDying() && !player.sequencer.finished);
	}

	/** Non-zero where the point lies in a nest a gunner has left (Monster.recover): nobody walks through it. */
	public final int findNearestHitDir(int x, int y, Sprite self)
	{
		for (int i = 0; i < statics.length; i++)
		{
			ActorSlot s = statics[i];
			// The point is 16.16 and the box is in pixels, so the point is shifted and tested as 1
			// by 1.
			if (s.active && s.type == -16 && s.isPointInBox(x >> 16, y >> 16, 1, 1))
			{
				return 1;
			}
		}
		return 0;
	}

	/** The player stands in an objective block: it is done, and once its stage has none left the next begins. */
	public final void checkCompletion(int block)
	{
		TileMap map = levelSet.sprites[levelIndex];
		short[] blocks = map.blocks;
		// A block is 7 shorts: [4] is its done flag and [5] its stage; blocks of other stages are
		// ignored.
		if (blocks[block * 7 + 5] != stageIndex)
		{
			return;
		}
		blocks[block * 7 + 4] = 1;
		for (int b = 0; b < blocks.length; b += 7)
		{
			if (blocks[b + 4] == 0 && blocks[b + 5] == stageIndex)
			{
				return;
			}
		}
		// A stage is 11 shorts of bounds; once the last stage is done the mission is complete.
		if (stageIndex + 1 < map.bounds.length / 11)
		{
			stageIndex++;
		}
		else
		{
			complete = true;
		}
	}

	/** A reload starts (the weapon's kind) or ends (-1). */
	public final void playReloadSound(int kind)
	{
		game.sound.play(kind < 0 ? 2 : 1);
	}

	public final void requestRedraw(byte parts)
	{
		// Parts add up until paintHud builds the line.
		hudParts |= parts;
	}

	public final void requestRecenter()
	{
		centreCamera();
	}

	/** The weapon changed. */
	public final void onWeaponChanged()
	{
		requestRedraw((byte)56);
	}

	public final void clearChain()
	{
		chain = false;
	}

	public final boolean hasChain()
	{
		return chain;
	}

	public final Sprite getSelectedActor()
	{
		return selected;
	}

	public final boolean hasSelection()
	{
		return getSelectedActor() != null;
	}

	/** Puts a thing of a type in a free slot of statics; its index, or -1 where all are taken. */
	public final int spawnStaticAt(int type, int x, int y)
	{
		for (int i = 0; i < statics.length; i++)
		{
			if (!statics[i].active)
			{
				statics[i].place(this, type, x, y);
				return i;
			}
		}
		// With every slot taken, the thing is dropped.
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

	// ── Soldiers ────────────────────────────────────────────────────────

	/** The soldier stats (resource 9, "/i"): 22 blocks of 30 shorts, one for each Monster statBlock. */
	private static short[] soldierStats;

	/** Tracers: x1, y1, x2, y2 (16.16) and age in ms, each shown for TRAIL_MS after its shot. */
	private static final int TRAIL_MS = 80;

	/**
	 * Room for 8 tracers of 5 ints.
	 */
	private final int[] trails = new int[5 * 8];

	private int trailCount;

	/** This frame's aiming marks (Monster states 15, 16): size, angle, x, y. */
	private final int[] beams = new int[4 * 8];

	private int beamCount;

	/** The id the next soldier a spawner sends takes: above every map id, so that ids stay unique. */
	private int nextSoldierId;

	/** The stage whose waiting soldiers were woken last. */
	private int wokenStage;

	private Monster[] drawOrder = new Monster[0];

	/** Spawns the map's soldiers and spawners (TileMap.spawns entries of type 2 and above). */
	public final void spawnSoldiers()
	{
		short[] spawns = levelSet.sprites[levelIndex].spawns;
		soldiers = new Monster[0];
		specials = new Monster[0];
		target = null;
		trailCount = 0;
		// -1 means stage 0 is woken on the first frame.
		wokenStage = -1;
		nextSoldierId = 0;
		for (int i = 0; i + 5 < spawns.length; i += 6)
		{
			// Worked out before any soldier is added, so spawned ids never clash with map ids.
			nextSoldierId = Math.max(nextSoldierId, spawns[i + 3] + 1);
		}
		for (int i = 0; i + 5 < spawns.length; i += 6)
		{
			if (spawns[i] >= 2)
			{
				addSoldier(spawns[i], spawns[i + 1] << 16, spawns[i + 2] << 16, spawns[i + 3], spawns[i + 4], spawns[i + 5]);
			}
		}
	}

	/** One frame of the soldiers: wakes those that wait for this stage, runs the active ones, ages the tracers. */
	public final void runSoldiers(int elapsed)
	{
		beamCount = 0;
		// Waiters are woken once, when the stage changes.
		if (wokenStage != stageIndex)
		{
			// A spawn's wake stage is the stage at which it sets off: its path, or a spawner's soldiers
			wokenStage = stageIndex;
			wake(soldiers);
			wake(specials);
		}
		// The arrays may grow while this runs (spawners send soldiers): read their length each time
		for (int i = 0; i < soldiers.length; i++)
		{
			Monster m = soldiers[i];
			if (m.active)
			{
				// The soldier calling in reinforcements (state 11, world.target) waits on its radio instead of fighting
				if (m.state == 11)
				{
					m.updateWaiting(elapsed);
				}
				else
				{
					if (m == target)
					{
						// Its call was cut short: another may call
						target = null;
					}
					m.update(elapsed);
				}
			}
		}
		for (int i = 0; i < specials.length; i++)
		{
			if (specials[i].active)
			{
				specials[i].update(elapsed);
			}
		}
		int kept = 0;
		// Kept in order; kept never passes i, so no unread tracer is overwritten.
		for (int i = 0; i < trailCount; i++)
		{
			int age = trails[i * 5 + 4] + elapsed;
			if (age < TRAIL_MS)
			{
				System.arraycopy(trails, i * 5, trails, kept * 5, 4);
				trails[kept++ * 5 + 4] = age;
			}
		}
		trailCount = kept;
		// The player is exposed (Player.facingRight false) while an enemy has him in its sights and he has no cover from it
		boolean safe = true;
		for (int i = 0; i < soldiers.length; i++)
		{
			Monster m = soldiers[i];
			safe &= !(m.active && m.canAttack && m.targetSlot == -2 && !player.takesCoverFrom(m.x, m.y));
		}
		player.facingRight = safe;
	}

	/** Draws the soldiers, lowest on the screen last, then the tracers and aiming marks. */
	public final void drawSoldiers(Graphics g)
	{
		int n = soldiers.length;
		// Reused unless the number of soldiers changed.
		if (drawOrder.length != n)
		{
			drawOrder = new Monster[n];
		}
		for (int i = 0; i < n; i++)
		{
			Monster m = soldiers[i];
			int j = i;
			// An insertion sort on screenY: equal ones keep their order, and the larger screenY is
			// drawn later, on top.
			for (; j > 0 && drawOrder[j - 1].screenY > m.screenY; j--)
			{
				drawOrder[j] = drawOrder[j - 1];
			}
			drawOrder[j] = m;
		}
		for (int i = 0; i < n; i++)
		{
			// Not drawn: one that has not come out yet (alive false while still active); the dead stay as bodies
			if (drawOrder[i].alive || !drawOrder[i].active)
			{
				drawOrder[i].draw(g);
			}
		}
		TileMap map = levelSet.sprites[levelIndex];
		int dx = map.drawOffsetX - (map.originX >> 16);
		int dy = map.drawOffsetY - (map.originY >> 16);
		g.setColor(0xFFE080);
		for (int i = 0; i < trailCount * 5; i += 5)
		{
			g.drawLine((trails[i] >> 16) + dx, (trails[i + 1] >> 16) + dy, (trails[i + 2] >> 16) + dx, (trails[i + 3] >> 16) + dy);
		}
		g.setColor(0xFF2020);
		for (int i = 0; i < beamCount * 4; i += 4)
		{
			// A cross turned by the angle, its arms the size: it closes in while the sniper aims
			int r = Math.abs(beams[i]) << 16;
			// Marks are in pixels, unlike the tracers' 16.16.
			int cx = beams[i + 2] + dx;
			int cy = beams[i + 3] + dy;
			int ax = FixedMath.mul(FixedMath.cos(beams[i + 1]), r) >> 16;
			int ay = FixedMath.mul(FixedMath.sin(beams[i + 1]), r) >> 16;
			g.drawLine(cx - ax, cy - ay, cx + ax, cy + ay);
			// The second arm is the first turned a quarter turn: (ax, ay) becomes (-ay, ax).
			g.drawLine(cx + ay, cy - ax, cx - ay, cy + ax);
		}
	}

	private void wake(Monster[] list)
	{
		for (int i = 0; i < list.length; i++)
		{
			if (list[i].active && list[i].wakeStage == stageIndex)
			{
				list[i].onIdleTick();
			}
		}
	}

	/** Makes a soldier in the order Monster needs: its type, then place, id and path, then its stats. */
	private Monster addSoldier(int type, int x, int y, int id, int path, int wakeStage)
	{
		Monster m = new Monster();
		m.world = this;
		m.spawn(type);
		m.setPosition(x, y);
		m.id = id;
		m.path = path;
		m.wakeStage = wakeStage;
		if (m.isSpawner())
		{
			specials = append(specials, m);
		}
		else
		{
			soldiers = append(soldiers, m);
		}
		// Stats are loaded after the soldier joins its array.
		m.loadStats(soldierStats());
		return m;
	}

	private static Monster[] append(Monster[] list, Monster m)
	{
		// Each addition makes a new array, which is why runSoldiers reads the length each time
		// round.
		Monster[] grown = new Monster[list.length + 1];
		System.arraycopy(list, 0, grown, 0, list.length);
		grown[list.length] = m;
		return grown;
	}

	/** Reads the stats table once: every number in the text, in order; '#' starts a comment. */
	private short[] soldierStats()
	{
		// Static: read once per run and shared by every mission.
		if (soldierStats == null)
		{
			String[] lines = game.pack.readLines(9);
			// 660 shorts: fewer numbers leave zeros, and more overflow the array and throw.
			short[] stats = new short[22 * 30];
			int n = 0;
			for (int i = 0; i < lines.length; i++)
			{
				int[] v = ResourceLoader.numbers(lines[i]);
				for (int k = 0; k < v.length; k++)
				{
					stats[n++] = (short)v[k];
				}
			}
			soldierStats = stats;
		}
		return soldierStats;
	}

	public final Monster spawnSoldier(int type, int x, int y, int path, int wakeStage)
	{
		// The id is taken, then the counter moves on.
		return addSoldier(type, x, y, nextSoldierId++, path, wakeStage);
	}

	public final void spawnStatic(int type, int x, int y)
	{
		spawnStaticAt(type, x, y);
	}

	public final int findSoldierByIndex(int id)
	{
		for (int i = 0; i < soldiers.length; i++)
		{
			if (soldiers[i].id == id)
			{
				return i;
			}
		}
		// An index into soldiers, not an id.
		return -1;
	}

	/** True where the map or another living soldier stands between the two points (16.16). */
	public final boolean lineBlocked(int x1, int y1, int x2, int y2, Sprite self)
	{
		// The map is tested first, then the soldiers.
		if (!levelSet.sprites[levelIndex].hasLineOfSight(x1, y1, x2, y2, 4))
		{
			return true;
		}
		// Longs keep the squared products from overflowing.
		long ax = x1 >> 16;
		long ay = y1 >> 16;
		long lx = (x2 >> 16) - ax;
		long ly = (y2 >> 16) - ay;
		long length2 = lx * lx + ly * ly;
		for (int i = 0; i < soldiers.length; i++)
		{
			Monster m = soldiers[i];
			if (m == self || !m.active || !m.alive)
			{
				continue;
			}
			long px = (m.x >> 16) - ax;
			long py = (m.y >> 16) - ay;
			long along = px * lx + py * ly;
			long across = px * ly - py * lx;
			// Between the ends, and its body (half width 6) on the line
			if (along > 0 && along < length2 && across * across < 36 * length2)
			{
				return true;
			}
		}
		return false;
	}

	public final void addBeam(int size, int angle, int x, int y)
	{
		// Marks past 8 are dropped for this frame.
		if (beamCount < 8)
		{
			int i = beamCount++ * 4;
			beams[i] = size;
			beams[i + 1] = angle;
			beams[i + 2] = x;
			beams[i + 3] = y;
		}
	}

	public final void addTrail(int x1, int y1, int x2, int y2)
	{
		// Tracers past 8 are dropped until old ones age out.
		if (trailCount < 8)
		{
			int i = trailCount++ * 5;
			trails[i] = x1;
			trails[i + 1] = y1;
			trails[i + 2] = x2;
			trails[i + 3] = y2;
			trails[i + 4] = 0;
		}
	}

	/** A soldier's death has ended (Monster state 22): it drops its pickup and stays as a body. */
	public final void onActorDestroyed(Monster monster)
	{
		monster.fireProjectile();
	}

	public final void onTargetChosen(Sprite sprite)
	{
		target = sprite;
	}

	/** While an airstrike runs, patrolling soldiers keep to their paths rather than go for the player. */
	public final boolean isAirdropMode()
	{
		return airstrikeTimer >= 0;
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
		// A marker that lands during a strike is removed, and no airstrike is spent.
		if (airstrikeTimer >= 0)
		{
			marker.active = false;
			return;
		}
		// The table is read at the first strike.
		if (strike == null)
		{
			loadStrike();
		}
		strike.resetFlags();
		strikeMarker = marker;
		int x = marker.x >> 16;
		int y = marker.y >> 16;
		// The table's b and l offsets are added to the marker's place in pixels.
		strike.setBase(x + strikeFigures[3], y + strikeFigures[4]);
		strike.setLimits(x + strikeFigures[5], y + strikeFigures[6]);
		airstrikeTimer = 0;
		marker.strikeTimer = 0;
		// One airstrike is spent; Player goes back to the rifle once none is left
		game.getSlot(5).useUp();
		requestRedraw((byte)16);
	}

	/** Reads the table, the plainest text: each line a tag, then its numbers. */
	private void loadStrike()
	{
		String[] lines = game.pack.readLines(1);
		Timeline t = new Timeline();
		// Each kind is sized to the line count, an upper bound for any kind.
		t.initSegments(lines.length);
		t.initTriggers(lines.length);
		t.initRamps(lines.length);
		t.initMarkers(lines.length);
		int end = 0;
		int path = 0;
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			int[] v = ResourceLoader.numbers(line);
			// An empty line has no tag and is skipped.
			switch (line.length() > 0 ? line.charAt(0) : ' ')
			{
			case 'p':
				// The p line needs 3 numbers.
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
				// Segments follow one another, so the path's end is their sum.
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
				// A marker fires in the frame whose span holds its time: the strike lasts past it
				end = Math.max(end, v[1] + 1);
				break;
			}
		}
		// The strike ends at endTime: runAirstrike stops it there
		t.endTime = end;
		// One animator per trigger, made once the count is known.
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
		// The time since the marker landed.
		int time = airstrikeTimer += elapsed;
		strikeMarker.strikeTimer = time;
		for (int i = 0; i < t.triggerCount; i++)
		{
			strikeBombs[i].advance(elapsed);
			// A trigger fires at most once per strike; resetFlags clears it for the next strike.
			if (!t.isTriggerFired(i) && t.fireTrigger(strikeBombs[i], i, time))
			{
				bomb((strikeMarker.x >> 16) + t.sampleTriggerX(i, time), (strikeMarker.y >> 16) + t.sampleTriggerY(i, time));
			}
		}
		t.fireMarkers(time, elapsed, game.sound);
		// The ramp is the shake's size; its sign flips every 50 ms
		int shake = t.rampValueAt(time);
		// Positive during 0..49 ms, negative during 50..99, and so on.
		if ((time / 50 & 1) != 0)
		{
			shake = -shake;
		}
		// On the last frame the shake is zero, so the offset returns to where it was.
		if (time >= t.endTime)
		{
			shake = 0;
			airstrikeTimer = -1;
			strikeMarker.active = false;
		}
		// Only the change is added, so the map's own offset is left as it was once the shake ends.
		levelSet.sprites[levelIndex].drawOffsetY += shake - strikeShake;
		strikeShake = shake;
	}

	/** A bomb falls at x, y (pixels): the soldiers within its radius are hit, as by a grenade, from the marker. */
	private void bomb(int x, int y)
	{
		// The radius is in pixels and includes its edge, unlike a grenade's.
		int r = strikeFigures[2];
		for (int i = 0; i < soldiers.length; i++)
		{
			Monster m = soldiers[i];
			if (m.active && m.alive)
			{
				int dx = (m.x >> 16) - x;
				int dy = (m.y >> 16) - y;
				if (dx * dx + dy * dy <= r * r)
				{
					// Hit as kind 5, from the marker.
					m.onCollide(strikeFigures[1], 5, strikeMarker);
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
		// The plane is the table's p anim, drawn at the path's place for this time.
		resources.drawLayer(g, strikeFigures[0], 0, x + t.sampleX(time), y + t.sampleY(time));
	}
}
