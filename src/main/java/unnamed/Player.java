/*
 * Drives the player sprite as a state machine whose numeric states are named by the is… queries:
 * tick advances animations, counts down reloads, regenerates charge, runs the per-state rules and
 * moves the sprite through moveAndCollide. Every state change goes through onTick, which resets
 * stateTime and then calls updateAnimationId followed by refreshAnimation, so the pose always
 * matches the new state. Weapon slots come from the game's slot table; activeSlot is the one in
 * use, defaultSlot is what emptying or revertSlot falls back to, and secondarySlot holds a
 * picked-up slot with a nonzero chainMode. Charge is kept as 16.16 fixed point in chargeLevel and
 * copied to health as its integer part.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player extends Sprite
{
	
	/**
	 * Reload countdown: -1 or 0 means no reload is running, any positive value counts down by dt
	 * in tick and finishes the reload when it reaches zero.
	 */
	public int reloadTimer;
	public Slot activeSlot;
	public int previousSlotType;
	
	/**
	 * Slot that activeSlot falls back to when it runs dry or revertSlot is called; initState sets
	 * it to slot 0.
	 */
	private Slot defaultSlot;
	public Slot secondarySlot;
	
	/**
	 * Copies taken by saveSlots and put back by restoreSlots, alongside each slot's own snapshot.
	 */
	private Slot savedSlot;
	private Slot savedDefaultSlot;
	private Slot savedSecondarySlot;
	
	private Animator indicator;
	private short animationId;
	/**
	 * Aim direction in eight steps (0 to 7), set by faceToward; it selects the pose column, while
	 * super.facing orients the indicator.
	 */
	private int facing2;
	private boolean indicatorVisible;
	private boolean flipped;
	
	public int hitboxOffsetX;
	public int hitboxOffsetY;
	public int hitboxWidth;
	public int hitboxHeight;
	
	public boolean charging;
	
	/**
	 * Charge in 16.16 fixed point; health is always rewritten as chargeLevel >> 16, so 1000 health
	 * is stored as 1000 << 16.
	 */
	private int chargeLevel;
	/**
	 * Time left before charge starts regenerating; onCollide sets it to 3000 after a survived hit.
	 */
	private int cooldownTimer;
	
	private boolean onTrack;
	
	public boolean facingRight;
	
	/**
	 * Fixed-point launch origin and per-step velocity computed by startAction and used when the
	 * throw spawns at frame 2.
	 */
	private int targetX;
	private int targetY;
	
	private int stepX;
	private int stepY;
	
	/**
	 * Action code saved by startAction; only -6, -3 and -20 are ever stored.
	 */
	private int pendingAction;
	
	/**
	 * While the indicator is shown the aim direction wins, otherwise the body facing is reported.
	 */
	public final int getDirection()
	{
		return indicatorVisible? facing2 : super.facing;
	}
	
	public final boolean isWalking()
	{
		return state == 1;
	}
	
	public final boolean isStunned()
	{
		return state == 5;
	}
	
	/**
	 * State 5 counts as knocked back only from animation frame 4 onward.
	 */
	public final boolean isKnockedBack()
	{
		return state == 5 && sequencer.frame >= 4;
	}
	
	public final boolean isDead()
	{
		return state == 9;
	}
	
	public final boolean isDying()
	{
		return state == 8;
	}
	
	public final boolean isIdle()
	{
		return state == 0;
	}
	
	public final boolean isAiming()
	{
		return state == 10;
	}
	
	public final boolean isReloading()
	{
		return reloadTimer > 0;
	}
	
	/**
	 * Sets the fixed sprite geometry: the draw bounds are 12 by 28 pixels above the position,
	 * while the collision hitbox is a smaller 14 by 10 box starting 7 pixels left of and 4 pixels
	 * above the position; aimOffsetY is stored in fixed point.
	 */
	public final void initialize(int unit) {
		Renderer res = world.resources;
		
		type = 1;
		sequencer = res.newAnimator();
		indicator = res.newAnimator();
		setHeightOffset(0);
		aimOffsetX = 0;
		aimOffsetY = -25 << 16;
		setBounds(-6, -28, 12, 28);
		hitboxOffsetX = -7;
		hitboxOffsetY = -4;
		hitboxWidth = 14;
		hitboxHeight = 10;
		savedSlot = null;
		savedSecondarySlot = null;
		savedDefaultSlot = null;
		initState();
	}
	
	/**
	 * Resets health, charge, slots and facing for a fresh life and enters idle through onTick.
	 */
	public final void initState() {
		maxHealth = 1000;
		health = maxHealth;
		chargeLevel = health << 16;
		cooldownTimer = 0;
		charging = false;
		
		super.alive = true;
		
		reloadTimer = -1;
		flipped = true;
		onTrack = false;
		facingRight = true;
		defaultSlot = ((Scene) world).game.getSlot(0);
		secondarySlot = null;
		activeSlot = defaultSlot;
		activeSlot.reset();
		((Scene) world).game.getSlot(4).setCount(0);
		// Setting state to -1 first makes onTick(0) below see a real change, and also clears a
		// previous dying or dead state that would otherwise make onTick return early.
		state = -1;
		stateTime = 0;
		setFacing( (byte) 0);
		setFacing2( (byte) 0);
		onTick(0);
		super.active = true;
	}
	
	/**
	 * Per-frame update in a fixed order: animation, reload countdown, empty-magazine handling,
	 * charge regeneration, the hit check, the per-state rules and finally the block check.
	 */
	public final void tick(int dt) {
		TileMap map = this.world.levelSet.sprites[this.world.levelIndex];
		// Frame before advancing, so state 4 can detect the single tick on which frame 2 is
		// entered.
		int oldFrame = this.sequencer.frame;
		this.sequencer.advance(dt);
		if (this.indicatorVisible)
			this.indicator.advance(dt);
		this.stateTime += dt;
		// When the countdown reaches zero the reload completes and the timer is left at or below
		// zero, so isReloading turns false.
		if (isReloading()) {
			this.reloadTimer -= dt;
			if (this.reloadTimer <= 0) {
				this.world.playReloadSound(-1);
				this.activeSlot.reload();
				updateAnimationId();
				refreshAnimation();
				this.world.requestRedraw((byte)16);
			}
		} else if ((this.state == 1 || this.state == 0) && this.activeSlot.remaining <= 0) {
			// Idle or walking with an empty magazine: with no endless supply and no reserve the
			// slot is dropped, otherwise a reload starts.
			this.world.clearChain();
			if (!this.activeSlot.endless && this.activeSlot.reserve <= 0) {
				this.previousSlotType = this.activeSlot.kind;
				this.world.onWeaponChanged();
				if (this.previousSlotType == 2)
					this.world.requestRecenter(); 
				// A chainMode 2 slot that runs dry triggers an air strike of its kind and makes
				// slot 0 the new default.
				if (this.activeSlot.chainMode == 2) {
					this.world.spawnAirStrike(this.activeSlot.kind);
					this.activeSlot = ((Scene) this.world).game.getSlot(0);
					this.defaultSlot = this.activeSlot;
				} else {
					this.activeSlot = this.defaultSlot;
				} 
			} else {
				this.reloadTimer = this.activeSlot.reloadTime;
				this.world.playReloadSound(this.activeSlot.kind);
				updateAnimationId();
				refreshAnimation();
			} 
			this.world.requestRedraw((byte)56);
		} 
		if (this.world.isPlaying()) {
			// Regeneration adds dt/50 of a health point per tick once the cooldown is over; for dt
			// = 100, chargeStep = (100 << 16) / 50 = 131072, exactly 2 health, clamped at
			// maxHealth; a charge of zero does not regenerate.
			int maxCharge = this.maxHealth << 16;
			// Regenerate charge once the cooldown after a hit has run out
			if (this.chargeLevel > 0 && this.chargeLevel < maxCharge)
				if (this.cooldownTimer > 0) {
					this.cooldownTimer -= dt;
				} else {
					int chargeStep = dt << 16;
					chargeStep /= 50;
					this.chargeLevel += chargeStep;
					if (this.chargeLevel > maxCharge)
						this.chargeLevel = maxCharge; 
					this.health = this.chargeLevel >> 16;
				}  
			// A nonzero hit direction at the current position switches straight to state 8,
			// skipping the rest of this tick.
			if (this.state != 8 && this.state != 9 && this.world.findNearestHitDir(this.x, this.y, null) != 0) {
				onTick(8);
				return;
			} 
			switch (this.state) {
			
			case 0:
				// After more than 3000 of idle time, a magazine that is not full is reloaded
				// automatically if the slot is endless or still has reserve.
				if (this.stateTime > 3000 && !isReloading() && this.activeSlot.remaining < this.activeSlot.maxCount && (this.activeSlot.endless || this.activeSlot.reserve > 0)) {
					this.reloadTimer = this.activeSlot.reloadTime;
					this.world.playReloadSound(this.activeSlot.kind);
					this.world.requestRedraw((byte)56);
					updateAnimationId();
					refreshAnimation();
				} 
				break;
			
			case 1:
				moveAndCollide(dt);
				break;
			
			case 2:
				if (this.stateTime > 200)
					onTick(0); 
				break;
			
			case 3:
				if (!this.sequencer.finished && this.activeSlot.kind == 1) {
					short pose = ((Scene) this.world).game.pack.getShort(5, this.facing2);
					this.sequencer.playFrame(pose, true, true);
				} 
				// Once shotInterval has passed: an empty reloadable slot goes idle, an active
				// chain keeps firing by restarting the timer, otherwise state 2 runs for 200
				// before idle.
				if (this.stateTime > this.activeSlot.shotInterval) {
					if (this.activeSlot.remaining <= 0 && this.activeSlot.reloadTime > 0) {
						onTick(0);
					} else if (this.world.hasChain()) {
						this.stateTime = 0;
						if (this.activeSlot.loopMode == -1)
							this.sequencer.frame = 0; 
					} else {
						onTick(2);
					} 
				} 
				break;
			
			case 4:
				// The projectile spawns only on the tick the animation enters frame 2, using the
				// origin and step prepared by startAction.
				if (oldFrame != 2 && this.sequencer.frame == 2) {
					int slot = this.world.spawnStaticAt(this.pendingAction, this.targetX, this.targetY);
					if (slot >= 0) {
						if (this.pendingAction == -6)
							this.world.setAmmoCount(slot); 
						ActorSlot actor = this.world.statics[slot];
						// stepX and stepY were computed as distance / 1000, matching the 1000
						// passed here; 180151 and 40 also appear in the launch offset of
						// startAction.
						actor.launch(this.stepX, this.stepY, 180151, 1000, 40);
						if (this.pendingAction == -20) {
							if (this.stepX < 0)
								actor.animator.mirrored = true; 
							actor.strikeTimer = this.world.airstrikeTimer;
						} 
						if (this.pendingAction == -3) {
							this.activeSlot.useUp();
							this.world.requestRedraw((byte)16);
						} 
					} 
					if (this.pendingAction == -6) {
						this.world.decrementAmmo(this.world.getSelectedActor());
					} 
				} 
				if (!this.sequencer.finished)
					if (this.pendingAction == -3 && !this.activeSlot.hasAmmo()) {
						revertSlot();
					} else {
						onTick(0);
					}  
				break;
			
			case 5:
				if (!this.sequencer.finished) {
					onTick(0);
					break;
				} 
				break;
			
			case 6:
			case 7:
				if (!this.sequencer.finished) {
					if (this.state == 6) {
						if (isReloading())
							this.activeSlot.reload(); 
						this.reloadTimer = 800;
					} 
					((Scene) this.world).game.sound.setRate(1);
					onTick(0);
					break;
				} 
				break;
			
			case 8:
				if (!this.sequencer.finished) {
					onTick(9);
					break;
				} 
				break;
			
			case 10:
				if (this.charging && this.stateTime > 1000) {
					this.charging = false;
					this.world.requestRedraw((byte)127);
				} 
				if (!this.sequencer.finished) {
					onTick(0);
					break;
				} 
				break;
			} 
			// Only idle or walking players trigger blocks: every block with a zero flag whose
			// rectangle overlaps the hitbox is reported by index to checkCompletion.
			if (this.state == 1 || this.state == 0) {
				// Each block takes 7 shorts: left, top, right, bottom, flag, ...
				short[] bounds = map.blocks;
				for (int bi = 0; bi < map.countBlocks(); bi++) {
					int b = bi * 7;
					if (bounds[b + 4] == 0)
						if (withinHitbox(bounds[b], bounds[b + 1], bounds[b + 2] - bounds[b], bounds[b + 3] - bounds[b + 1]))
							this.world.checkCompletion(bi); 
				} 
			} 
		} 
	}
	
	// Moves by the current input and slides around tile corners on collision
	private void moveAndCollide(int dt) {
		// Speed is fixed-point pixels per unit of dt; on a track it drops to 3735, three quarters
		// of 4980; for dt = 50, dist = 249000, about 3.8 pixels.
		int speed = 4980;
		if (this.onTrack) {
			speed = 3735;
		} else if (this.world.getSelectedActor() != null) {
			speed = 4980;
		} 
		int dirX = this.world.getHorizontalInput();
		int dirY = this.world.getVerticalInput();
		int dist = dt * speed;
		if (dist > 0 && (dirX != 0 || dirY != 0)) {
			TileMap map = this.world.levelSet.sprites[this.world.levelIndex];
			int oldX = this.x;
			int oldY = this.y;
			int nextX = oldX + dist * dirX;
			int nextY = oldY + dist * dirY;
			// Only a blocked target position needs resolving; otherwise the full step is kept.
			if (map.collides((nextX >> 16) + this.hitboxOffsetX, (nextY >> 16) + this.hitboxOffsetY, this.hitboxWidth, this.hitboxHeight, 1)) {
				int[] scratch = new int[2];
				int curTileX = nextX >> 16;
				int curTileY = nextY >> 16;
				// Purely vertical move: slide in y, then, if the hitbox plus slack spans two
				// columns, look at the solid bit of the cells ahead and behind in both columns to
				// nudge x around a corner.
				if (dirX == 0) {
					map.slide(scratch, oldX, nextY, oldX, oldY, this.hitboxOffsetX, this.hitboxOffsetY, this.hitboxWidth, this.hitboxHeight, 1);
					nextY = scratch[1];
					int slack = map.cellSize - this.hitboxWidth;
					int leftCol = map.toCell(curTileX + this.hitboxOffsetX - slack);
					int rightCol = map.toCell(curTileX + this.hitboxOffsetX + this.hitboxWidth + slack);
					if (leftCol != rightCol) {
						int row = map.toCell(curTileY + ((dirY < 0) ? this.hitboxOffsetY : (this.hitboxOffsetY + this.hitboxHeight)));
						// behind is the row one step back against the movement direction.
						int behind = row - dirY;
						boolean s1 = ((map.tileFlags(leftCol, row) & 0x1) != 0);
						boolean s2 = ((map.tileFlags(rightCol, row) & 0x1) != 0);
						boolean s3 = ((map.tileFlags(leftCol, behind) & 0x1) != 0);
						boolean s4 = ((map.tileFlags(rightCol, behind) & 0x1) != 0);
						int newX;
						// Both sides blocked keeps x; one blocked side nudges x by dist away from
						// it; with nothing decisive the hitbox centre picks the side, e.g. with
						// cellSize 16 a centre at offset 5 in its cell moves left.
						if ((s1 && s2) || (s3 && s4) || (s3 && s2) || (s1 && s4)) {
							newX = oldX;
						} else if (s1 && !s2 && !s4) {
							newX = nextX + dist;
						} else if (!s1 && !s3 && s2) {
							newX = nextX - dist;
						} else if (s3 && !s4 && !s2) {
							newX = nextX + dist;
						} else if (!s3 && !s1 && s4) {
							newX = nextX - dist;
						} else {
							int pos = curTileX + this.hitboxOffsetX + (this.hitboxWidth >> 1);
							int frac = pos % map.cellSize;
							if (frac < map.cellSize >> 1) {
								newX = nextX - dist;
							} else {
								newX = nextX + dist;
							} 
						} 
						// Shift binds after + and -, so each bound is a pixel sum shifted to fixed
						// point; minX acts as the upper limit and maxX as the lower one for newX.
						int minX = map.toPixel(rightCol) - this.hitboxOffsetX + 1 << 16;
						int maxX = map.toPixel(leftCol) + this.hitboxOffsetX + this.hitboxWidth << 16;
						if (newX >= minX) {
							newX = minX;
						} else if (newX <= maxX) {
							newX = maxX;
						} 
						map.slide(scratch, newX, oldY, oldX, oldY, this.hitboxOffsetX, this.hitboxOffsetY, this.hitboxWidth, this.hitboxHeight, 1);
						nextX = scratch[0];
					} 
				} else if (dirY == 0) {
					// Purely horizontal move mirrors the vertical case with rows and columns
					// swapped, nudging y around corners.
					map.slide(scratch, nextX, oldY, oldX, oldY, this.hitboxOffsetX, this.hitboxOffsetY, this.hitboxWidth, this.hitboxHeight, 1);
					nextX = scratch[0];
					int slack = map.cellSize - this.hitboxHeight;
					int topRow = map.toCell(curTileY + this.hitboxOffsetY - slack);
					int bottomRow = map.toCell(curTileY + this.hitboxOffsetY + this.hitboxHeight + slack);
					if (topRow != bottomRow) {
						int col = map.toCell(curTileX + ((dirX < 0) ? this.hitboxOffsetX : (this.hitboxOffsetX + this.hitboxWidth)));
						int behind = col - dirX;
						boolean s1 = ((map.tileFlags(col, topRow) & 0x1) != 0);
						boolean s2 = ((map.tileFlags(col, bottomRow) & 0x1) != 0);
						boolean s3 = ((map.tileFlags(behind, topRow) & 0x1) != 0);
						boolean s4 = ((map.tileFlags(behind, bottomRow) & 0x1) != 0);
						int newY;
						if ((s1 && s2) || (s3 && s4)) {
							newY = oldY;
						} else if (s1 && !s2) {
							newY = nextY + dist;
						} else if (!s1 && s2) {
							newY = nextY - dist;
						} else if (s3 && !s4) {
							newY = nextY + dist;
						} else if (!s3 && s4) {
							newY = nextY - dist;
						} else {
							int pos = curTileY + this.hitboxOffsetY + (this.hitboxHeight >> 1);
							int frac = pos % map.cellSize;
							if (frac < map.cellSize >> 1) {
								newY = nextY - dist;
							} else {
								newY = nextY + dist;
							} 
						} 
						int minY = map.toPixel(topRow) + this.hitboxOffsetY + this.hitboxHeight << 16;
						int maxY = map.toPixel(bottomRow) - this.hitboxOffsetY + 1 << 16;
						if (newY < minY) {
							newY = minY;
						} else if (newY > maxY) {
							newY = maxY;
						} 
						map.slide(scratch, oldX, newY, oldX, oldY, this.hitboxOffsetX, this.hitboxOffsetY, this.hitboxWidth, this.hitboxHeight, 1);
						nextY = scratch[1];
					} 
				} else {
					// Diagonal move resolves y first from the old x, then x using the resolved y,
					// so blocking on one axis still lets the other axis move.
					boolean ok1 = !map.collides((oldX >> 16) + this.hitboxOffsetX, ((oldY + dist * dirY) >> 16) + this.hitboxOffsetY, this.hitboxWidth, this.hitboxHeight, 1);
					if (ok1) {
						nextY = oldY + dist * dirY;
					} else {
						map.slide(scratch, oldX, nextY, oldX, oldY, this.hitboxOffsetX, this.hitboxOffsetY, this.hitboxWidth, this.hitboxHeight, 1);
						nextY = scratch[1];
					} 
					boolean ok2 = !map.collides(((oldX + dist * dirX) >> 16) + this.hitboxOffsetX, (nextY >> 16) + this.hitboxOffsetY, this.hitboxWidth, this.hitboxHeight, 1);
					if (ok2) {
						nextX = oldX + dist * dirX;
					} else {
						map.slide(scratch, nextX, nextY, oldX, nextY, this.hitboxOffsetX, this.hitboxOffsetY, this.hitboxWidth, this.hitboxHeight, 1);
						nextX = scratch[0];
					} 
				} 
			} 
			// If the new position reports a hit direction, the whole move is cancelled.
			if (this.world.findNearestHitDir(nextX, nextY, null) != 0) {
				nextX = oldX;
				nextY = oldY;
			} 
			// Clamp to the current stage's bounds (11 shorts per stage)
			short[] bounds = map.bounds;
			int base = this.world.stageIndex * 11;
			// Stage bounds are pixels; the hitbox offsets and size are subtracted so the hitbox,
			// not the position, stays inside, and right and bottom leave one pixel spare.
			int left = bounds[base] - this.hitboxOffsetX;
			int top = bounds[base + 1] - this.hitboxOffsetY;
			int right = bounds[base + 2] - this.hitboxOffsetX - this.hitboxWidth - 1;
			int bottom = bounds[base + 3] - this.hitboxOffsetY - this.hitboxHeight - 1;
			// Clamps in fixed point; left and top are reused to hold the final x and y.
			left = Math.max(left << 16, Math.min(right << 16, nextX));
			top = Math.max(top << 16, Math.min(bottom << 16, nextY));
			// Position and terrain flags are only updated when the clamped position differs from
			// the start.
			if (left != oldX || top != oldY) {
				setPosition(left, top);
				updateTerrainFlags();
			} 
		} 
	}
	
	/**
	 * Screen position is the world pixel position minus the map origin plus the map's draw offset.
	 */
	public final void draw(Graphics g) {
		TileMap map = this.world.levelSet.sprites[this.world.levelIndex];
		Renderer res = this.world.resources;
		int drawX = (this.x >> 16) - (map.originX >> 16);
		int drawY = (this.y >> 16) - (map.originY >> 16);
		drawX += map.drawOffsetX;
		drawY += map.drawOffsetY;
		if (!isDying() && !isDead()) {
			int bgLayer = 364;
			int fgLayer = 335;
			if (this.onTrack && (isIdle() || isWalking()) && this.world.getSelectedActor() != null) {
				fgLayer = 333;
				if (!this.facingRight)
					fgLayer = 334; 
			} else if (!this.facingRight) {
				fgLayer = 336;
			} 
			res.drawLayer(g, bgLayer, 0, drawX, drawY);
			res.drawLayer(g, fgLayer, 0, drawX, drawY);
			// During the first two frames of action -20, an extra layer is drawn at the
			// animation's point 0, only when both its coordinates are nonzero.
			if (this.state == 4 && this.sequencer.frame < 2 && this.pendingAction == -20) {
				int hx = 0;
				int hy = 0;
				int ai = this.sequencer.pose, fi = this.sequencer.frame;
				if (res.hasPoint(ai, fi) != 0) {
					hx = res.pointX(ai, fi, 0);
					hy = res.pointY(ai, fi, 0);
				} 
				if (hx != 0 && hy != 0) {
					res.drawLayer(g, 321, 0, drawX + hx, drawY + hy);
				} 
			}
		}
		// The indicator is drawn before the body, so the body sprite appears on top.
		if (this.indicatorVisible)
			res.drawSprite(g, this.indicator, drawX, drawY);
		res.drawSprite(g, this.sequencer, drawX, drawY);
	}
	
	/**
	 * Looks up the pose for animationId and facing2 and restarts the body animation, then the
	 * indicator animation; updateAnimationId must run first because this reads animationId.
	 */
	public final void refreshAnimation() {
		short pose = ((Scene) this.world).game.pack.getShort(this.animationId, this.facing2);
		// A reload, except on kind 4, always loops its pose whatever the state.
		if (isReloading() && this.activeSlot.kind != 4)
			this.sequencer.playFrame(pose, true, true);
		else {
			boolean looping = true;
			switch (this.state) {
			
			case 6:
			case 7:
				looping = false;
				this.indicatorVisible = false;
				break;
			
			case 4:
				looping = false;
				break;
			
			case 8:
			case 9:
			case 10:
				looping = false;
				break;
			
			case 5:
				looping = false;
				this.indicatorVisible = false;
				break;
			
			case 2:
				looping = false;
				break;
			
			case 3:
				looping = (this.activeSlot.kind == 3);
				break;
			} 
			this.sequencer.playFrame(pose, true, looping);
			// State 2 jumps to the second-to-last frame, so only the tail of the animation plays
			// before finishing.
			if (this.state == 2) {
				this.sequencer.frame = this.sequencer.lastFrame() - 1;
				this.sequencer.finished = false;
			} 
		} 
		if (this.indicatorVisible) {
			int dir = super.facing;
			// Facing values differ by 3 to 5 steps out of eight: the indicator turns half way,
			// (facing + 4) & 7, and is mirrored; e.g. facing 1 against facing2 5 gives diff 4 and
			// dir 5.
			int diff = Math.abs(super.facing - this.facing2);
			boolean flip = false;
			// Mirror the indicator when it points roughly opposite to the facing
			if (diff >= 3 && diff <= 5) {
				dir = super.facing + 4 & 0x7;
				flip = true;
			} 
			this.indicator.mirrored = flip;
			int anim = 0;
			if (!this.onTrack || this.state != 3 && this.state != 4 && this.state != 2 && !this.world.dirty) {
				if (this.onTrack) {
					anim = isWalking()? 17 : 16;
				} else if (isWalking()) {
					anim = (this.world.getSelectedActor() != null)? 1 : 2;
				} 
			} 
			pose = ((Scene) this.world).game.pack.getShort(anim, dir);
			this.indicator.playFrame(pose, true, true);
		} 
	}
	
	/**
	 * Picks animationId from reload status, state, slot kind, track and world flags; it shows the
	 * indicator by default and hides it for states 4, 8, 9 and 10.
	 */
	public final void updateAnimationId() {
		this.indicatorVisible = true;
		if (isReloading() && this.activeSlot.kind != 4) {
			this.animationId = this.onTrack ? (short)20 : 9;
			return;
		} 
		switch (this.state) {
		
		case 0:
			if (this.activeSlot.kind == 4 || this.activeSlot.kind == 5) {
				this.animationId = this.onTrack ? (short)21 : 10;
			} else {
				this.animationId = this.world.dirty ? (short)5 : (this.onTrack ? (short)18 : 3);
			} 
			break;
		
		case 1:
			if (this.activeSlot.kind == 4 || this.activeSlot.kind == 5) {
				this.animationId = this.onTrack ? (short)21 : 10;
			} else {
				this.animationId = this.onTrack ? (short)19 : ((this.world.getSelectedActor() != null) ? (short)5 : (short)4);
			} 
			break;
		
		case 2:
		case 3:
			if (this.activeSlot.kind == 1) {
				this.animationId = (this.state == 2) ? (short)5 : (short)6;
			} else if (this.activeSlot.kind == 3) {
				this.animationId = 8;
			} else {
				this.animationId = 7;
			} 
			break;
		
		case 4:
			this.indicatorVisible = false;
			this.animationId = 11;
			break;
		
		case 5:
			this.animationId = 12;
			break;
		
		case 6:
		case 7:
			this.animationId = 13;
			break;
		
		case 8:
		case 9:
			this.indicatorVisible = false;
			this.animationId = 15;
			break;
		
		case 10:
			this.indicatorVisible = false;
			this.animationId = 14;
			break;
		} 
	}
	
	/**
	 * Central state switch: ignored once dying or dead, when the state is unchanged, or for a
	 * value with no case; valid changes reset stateTime and refresh both animations.
	 */
	public final void onTick(int newState) {
		if (isDying() || isDead())
			return; 
		if (newState == this.state)
			return; 
		switch (this.state) {
		
		case 10:
			this.charging = false;
			this.world.requestRedraw((byte)127);
			break;
		} 
		// Leaving state 10 clears charging before the new state's entry effects, so entering state
		// 8 or 10 sets it again.
		switch (newState) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
			break;
		case 3:
			this.flipped = !this.flipped;
			break;
		case 8:
			this.charging = true;
			break;
		case 10:
			this.charging = true;
			((Scene) this.world).game.vibrate();
			break;
		default:
			return;
		} 
		this.state = newState;
		this.stateTime = 0;
		updateAnimationId();
		refreshAnimation();
	}
	
	/**
	 * Refreshes the animation only on an actual change, which avoids restarting the current pose.
	 */
	public final void setFacing(byte facing) {
		if (super.facing == facing)
			return; 
		super.facing = facing;
		refreshAnimation();
	}
	
	public final void setFacing2(byte dir) {
		if (this.facing2 == dir)
			return; 
		this.facing2 = dir;
		refreshAnimation();
	}
	
	// Converts the angle to the target into one of 8 directions (fixed point)
	public final void faceToward(int tx, int ty) {
		// FixedMath.atan2 takes y first; negative angles are lifted by 411775, one less than eight
		// sector widths of 51472.
		int angle = FixedMath.atan2(ty - this.y, tx - this.x);
		if (angle < 0)
			angle += 411775; 
		// Adding half a sector (25736) rounds to the nearest of eight sectors: angle 51472 gives
		// 77208, divided by 51472 yields 1.5 and direction 1; & 7 wraps the result.
		angle += 25736;
		angle = FixedMath.div(angle, 51472);
		setFacing2( (byte) ((angle >> 16) & 0x7) );
	}
	
	public final void faceTarget(Sprite target) {
		if (target == null || !target.active)
			return; 
		faceToward(target.x, target.y);
	}
	
	/**
	 * Cycles to the next usable slot: a running reload is finished immediately, then kinds are
	 * tried in order 0 to 5 with wrap-around.
	 */
	public final void selectNextSlot() {
		Renderer res = this.world.resources;
		if (this.reloadTimer > 0) {
			this.reloadTimer = 0;
			this.activeSlot.reload();
		} 
		this.world.clearChain();
		if (this.activeSlot.kind == 5) {
			res.stopAnim(14);
			res.stopAnim(285);
		} 
		GameCanvas game = ((Scene) this.world).game;
		Slot slot = this.activeSlot;
		int kind = slot.kind;
		// Kind 5 is skipped while any actor is active or an air strike timer is running.
		boolean noAirstrike = (this.world.activeCount >= 1 || this.world.airstrikeTimer >= 0);
		do {
			// From kind 5 the next candidate is (5 + 1) % 6 = 0.
			kind = (kind + 1) % 6;
			slot = game.getSlot(kind);
		} while (!slot.hasAmmo() 
			|| (slot.chainMode != 0 && slot != this.defaultSlot && slot != this.secondarySlot)
			|| (kind == 5 && noAirstrike));
		if (slot != null && slot != this.activeSlot) {
			this.previousSlotType = this.activeSlot.kind;
			this.activeSlot = slot;
			this.world.onWeaponChanged();
			if (this.previousSlotType == 2)
				this.world.requestRecenter(); 
		} 
		if (this.activeSlot.kind == 5) {
			res.playAnim(14, true, true);
			res.playAnim(285, true, true);
		} 
		if (this.state == 0)
			this.stateTime = 0; 
		updateAnimationId();
		refreshAnimation();
	}
	
	/**
	 * Drops back to defaultSlot, notifying the world of the change, and returns to idle.
	 */
	public final void revertSlot() {
		this.previousSlotType = this.activeSlot.kind;
		this.world.onWeaponChanged();
		if (this.previousSlotType == 2)
			this.world.requestRecenter(); 
		this.activeSlot = this.defaultSlot;
		onTick(0);
		this.world.requestRedraw((byte)56);
	}
	
	/**
	 * Applies a hit, ignored while a target owner exists, during state 4 or state 3 with kind 4,
	 * in states 5 to 7, or with no charge left.
	 */
	public final void onCollide(int damage, int direction, Sprite source) {
		if (this.world.targetOwner != null)
			return; 
		if (this.state == 3 && this.activeSlot.kind == 4 || this.state == 4)
			return; 
		if (this.state == 5 || this.state == 6 || this.state == 7)
			return; 
		if (this.chargeLevel <= 0)
			return; 
		this.world.clearChain();
		this.world.soldierKills++;
		this.world.missCount += damage;
		// When the game's loaded flag is set, the charge is not reduced, although the counters
		// above still change.
		if (!((Scene) this.world).game.loaded)
			this.chargeLevel -= damage << 16;
		this.health = this.chargeLevel >> 16;
		this.world.requestRedraw((byte)4);
		// A hit finishes any running reload immediately and stops the timer.
		if (isReloading()) {
			this.reloadTimer = -1;
			this.activeSlot.reload();
		} 
		// Zero charge starts dying (a kind 2 slot is reverted first); otherwise regeneration
		// pauses for 3000 and state 10 begins.
		if (this.chargeLevel <= 0) {
			if (this.activeSlot.kind == 2)
				revertSlot(); 
			onTick(8);
		} else {
			this.cooldownTimer = 3000;
			onTick(10);
		} 
	}
	
	/**
	 * Slots 4 and 5 gain one count, and slot 5 raises its maximum when exceeded; other slots are
	 * reset to full.
	 */
	public final void useSlot(int slot) {
		Slot s = ((Scene) this.world).game.getSlot(slot);
		if (slot == 4 || slot == 5) {
			int count = s.getCount() + 1;
			if (count > s.maxCount && slot == 5)
				s.setMax(count); 
			s.setCount(count);
		} else {
			s.reset();
		} 
		// A chainMode slot becomes secondarySlot; replacing a different one fires an air strike of
		// the old kind, and a kind 2 slot leaves defaultSlot active.
		if (s.chainMode != 0) {
			if (this.secondarySlot != null && this.secondarySlot != s)
				this.world.spawnAirStrike(this.secondarySlot.kind); 
			this.secondarySlot = s;
			if (this.secondarySlot.kind == 2) {
				this.activeSlot = this.defaultSlot;
			} else {
				this.activeSlot = this.secondarySlot;
			} 
		} 
		this.world.requestRedraw((byte)24);
	}
	
	/**
	 * Pairs with restoreSlots: snapshots all six slots and remembers which ones were active,
	 * default and secondary.
	 */
	public final void saveSlots() {
		this.savedSlot = this.activeSlot;
		this.savedSecondarySlot = this.secondarySlot;
		this.savedDefaultSlot = this.defaultSlot;
		for (int i = 0; i < 6; i++)
			((Scene) this.world).game.getSlot(i).snapshot(); 
	}
	
	public final void restoreSlots() {
		for (int i = 0; i < 6; i++)
			((Scene) this.world).game.getSlot(i).restore(); 
		this.activeSlot = this.savedSlot;
		this.secondarySlot = this.savedSecondarySlot;
		this.defaultSlot = this.savedDefaultSlot;
	}
	
	/**
	 * Adds to health, capped at maxHealth, and rebuilds chargeLevel from it so the two stay
	 * consistent.
	 */
	public final void addCharge(int amount) {
		this.health += amount;
		if (this.health > this.maxHealth)
			this.health = this.maxHealth; 
		this.chargeLevel = this.health << 16;
	}
	
	/**
	 * Converts the sprite's pixel bounds into a rectangle and tests it against the hitbox.
	 */
	public final boolean isInRange(Sprite sprite) {
		int left = (sprite.x >> 16) + sprite.boundLeft;
		int top = (sprite.y >> 16) + sprite.boundTop;
		int width = sprite.boundWidth;
		int height = sprite.boundHeight;
		return withinHitbox(left, top, width, height);
	}
	
	/**
	 * Overlap test between a pixel rectangle and the hitbox, edges included; e.g. hitbox left at
	 * 93 and width 14: a rectangle at fx = 80 with fw = 13 ends at 93 and still counts.
	 */
	public final boolean withinHitbox(int fx, int fy, int fw, int fh) {
		int x1 = super.x >> 16;
		int y1 = super.y >> 16;
		int x2 = this.hitboxOffsetX;
		int y2 = this.hitboxOffsetY;
		int x3 = this.hitboxWidth;
		int y3 = this.hitboxHeight;
		if (fx - (x1 + x2) < -fw)
			return false; 
		if (fx - (x1 + x2) > x3)
			return false; 
		if (fy - (y1 + y2) < -fh)
			return false; 
		if (fy - (y1 + y2) > y3)
			return false; 
		return true;
	}
	
	/**
	 * Starts a throw-style action: only -6, -3 and -20 are accepted, -3 needs a positive slot
	 * count, and a firing, recovering or throwing player ignores the call.
	 */
	public final void startAction(int action, int goalX, int goalY) {
		if (action != -6 && action != -3 && action != -20)
			return; 
		if (action == -3) {
			int count = this.activeSlot.getCount();
			if (0 >= count)
				return; 
		} 
		if (this.state == 3 || this.state == 2 || this.state == 4)
			return; 
		ResourceLoader ld = ((Scene) this.world).game.pack;
		// Animation 11 is the one updateAnimationId chooses for state 4, so its frame 2 point
		// matches the spawn tick in tick.
		short animId = ld.getShort(11, this.facing2);
		int offsetX = 0;
		int offsetY = 0;
		Renderer res = this.world.resources;
		// Launch point comes from frame 2 of the throw animation
		if (res.hasPoint(animId, 2) != 0) {
			offsetX = res.pointX(animId, 2, 0);
			offsetX <<= 16;
			offsetY = res.pointY(animId, 2, 0);
			offsetY <<= 16;
			offsetY += 40 * FixedMath.sin(180151);
		} 
		this.pendingAction = action;
		this.targetX = this.x + offsetX;
		this.targetY = this.y + offsetY;
		// Step is one thousandth of the fixed-point distance; a goal 100 pixels to the right gives
		// 6553600 / 1000 = 6553 per step.
		this.stepX = (goalX - this.targetX) / 1000;
		this.stepY = (goalY - this.targetY) / 1000;
		onTick(4);
	}
	
	/**
	 * Begins firing unless already in state 3: uses up ammo, zeroes the meter charge and rate,
	 * then enters state 3.
	 */
	public final void startWindup() {
		if (this.state != 3) {
			this.activeSlot.useUp();
			this.world.requestRedraw((byte)16);
			ChargeMeter meter = ((Scene) this.world).game.sound;
			meter.setCharge(0);
			meter.setRate(0);
			onTick(3);
		} 
	}
	
	/**
	 * Applies a pickup: a running reload completes and the timer is cleared; codes -7 to -9 end in
	 * state 6, and -10 to -12 or any other code end in state 7.
	 */
	public final void pickUp(int type) {
		if (isReloading())
			this.activeSlot.reload(); 
		this.reloadTimer = -1;
		boolean weapon = true;
		switch (type) {
		case -7:
			useSlot(1);
			break;
		case -8:
			useSlot(2);
			break;
		case -9:
			useSlot(3);
			break;
		case -10:
			weapon = false;
			useSlot(4);
			break;
		case -11:
			weapon = false;
			useSlot(5);
			break;
		case -12:
			weapon = false;
			addCharge(this.maxHealth);
			break;
		} 
		onTick(weapon ? 6 : 7);
	}
	
	/**
	 * Recomputes onTrack from the cell under the position: flag bit 32 forces it off, otherwise
	 * the cell's layer 26 value decides; animations refresh only when it changes.
	 */
	public final void updateTerrainFlags() {
		boolean wasOnTrack = this.onTrack;
		TileMap map = this.world.levelSet.sprites[this.world.levelIndex];
		int tileX = map.toCell(this.x >> 16);
		int tileY = map.toCell(this.y >> 16);
		if ((map.tileFlags(tileX, tileY) & 32) != 0) {
			this.onTrack = false;
		} else {
			int idx = map.cellValue(tileX, tileY, 26);
			this.onTrack = (idx != -1);
		} 
		if (this.onTrack != wasOnTrack) {
			updateAnimationId();
			refreshAnimation();
		} 
	}
	
}
