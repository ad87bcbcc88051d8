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
}
