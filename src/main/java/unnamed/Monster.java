/*
 * Runs a non-player soldier as a state machine kept in Sprite.state: spawn resets it for a type,
 * and loadStats then fills its tuning from a 30-short block chosen by statBlock. update, called
 * every frame with the elapsed milliseconds, works out sight and range to the current target and
 * drives the current state. Every state change goes through onTick, which sets the animation
 * column, visibility and side effects such as firing or reload time, then calls refreshSprite to
 * pick frames from frameTable. Movement always heads for the goal in lastX/lastY, which is fed by
 * patrol path nodes, by TileMap.findPath routes from searchTarget and planRoute, or by short steps
 * from chooseAttackPoint. Damage arrives through onCollide and ends in flinch or dying states.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite supplies state, stateTime, position, health, facing and world; positions are 16.16 fixed
 * point, so << 16 turns pixels into world units.
 */
public final class Monster extends Sprite {

    /**
     * Row of frameTable used by refreshSprite; the row starts at look * 22.
     */
    private short look;
    /**
     * Behaviour bits read in this class: 1 scales damage by distance and throws four impacts with
     * no trail, 2 aims through beam states 15 and 16, 8 keeps a playing shot sound from
     * restarting, 0x20 makes a flinch end in idle, and 0x100 turns off patrolling and moves by
     * searchTarget.
     */
    private short flags;
    /**
     * Firing range in pixels, shifted left 16 for fixed-point range checks. It is also the falloff
     * length in fireAtTarget, the base of the distance bands in chooseAttackPoint and a spawner's
     * wake distance.
     */
    private short fireRange;
    /**
     * Sight range in pixels; pickBestTarget compares squared pixel distances against its square.
     */
    private short sightRange;
    /**
     * Percent chance that a shot hits, rolled as randomInt(0, 99) < hitChance. In spawner state 25
     * it is read instead as a pixel distance to the player that holds off summoning.
     */
    private short hitChance;
    private short hitDamage;
    /**
     * Base pause in milliseconds put into pauseTimer after each shot and between spawner summons;
     * burstPauseSpread is its jitter for addRandomJitter.
     */
    private short burstPause;
    private short burstPauseSpread;
    /**
     * Damage that must pile up in fleeCounter over several hits before a hit that leaves the actor
     * alive makes it flinch.
     */
    private short flinchDamage;
    /**
     * Milliseconds spent in state 18 before the flinch is resolved.
     */
    private short flinchTime;
    /**
     * Health below which a flinch turns into fall-back state 19; isBusy also checks it during
     * state 17.
     */
    private short fallBackHealth;
    private short fallBackTime;
    private short fallBackSpread;
    /**
     * Base and jitter for the pause stored in lookTimer when a patrol walker reaches a path end.
     */
    private short patrolEndPause;
    private short patrolEndSpread;
    /**
     * Base and jitter that onIdleTick uses to start wakeTimer instead of starting the search at
     * once.
     */
    private short wakeDelay;
    private short wakeSpread;
    /**
     * Base and jitter for repathInterval, the time between repositioning moves.
     */
    private short repositionTime;
    private short repositionSpread;
    /**
     * Movement speed; updateMoving scales it by deltaTime / 1000, so it is a distance per second.
     */
    private short moveSpeed;
    /**
     * Aim time in milliseconds before the first shot of a burst; a value of zero makes tryAttack
     * fire at once.
     */
    private short firstAimTime;
    /**
     * Aim time before each later shot of the same burst.
     */
    private short nextAimTime;
    public short baseFacing;
    /**
     * Divisor of the knockback push in onCollide, so heavier bodies move less.
     */
    private short bodyMass;
    /**
     * Number of shots since the last reload after which state 13 switches to reload state 14.
     */
    private short shotsBeforeReload;
    /**
     * Shots allowed in one burst; burstShots is compared with it before firing again.
     */
    private short shotsPerBurst;
    /**
     * Picks the effect spawned by fireProjectile when the actor dies with dead set: values 1 to 4
     * map to effects -7 to -10, and any other value spawns nothing.
     */
    private short drop;
    /**
     * Soldier type that a spawner summons in state 25.
     */
    private short sentType;
    /**
     * Milliseconds until the next shot may start. update lowers it only in state 0, and spawner
     * state 25 lowers it itself as its summon interval.
     */
    private short pauseTimer;
    /**
     * Length of fall-back state 19 in milliseconds, rolled when that state is entered.
     */
    private short alertTimer;
    /**
     * While above zero, it blocks the next patrol step in state 0.
     */
    private short lookTimer;
    /**
     * Wake countdown. Once it runs out it is always negative, and tickAi then calls resetSearch,
     * which sets it back to 0.
     */
    private short wakeTimer;
    /**
     * Shots since the last reload; entering state 14 and resetSearch reset it.
     */
    private short shotsSinceReload;
    private short burstShots;
    /**
     * Misses in a row, reset by a hit; tickAi uses it to trigger retreat searches and forced
     * repositioning.
     */
    private short idleCounter;
    /**
     * Coin flips made in loadStats and toggled on each use, so the hit animation (alternateLeft)
     * and the shot animation (alternateRight) alternate between two columns.
     */
    private boolean alternateLeft;
    private boolean alternateRight;
    /**
     * Set when the selected actor is hit by the player; the hit and the death then use frame
     * column 5.
     */
    private boolean forceAttack;
    /**
     * Column of the look row in frameTable that refreshSprite plays for the body.
     */
    private short animState;
    /**
     * Second animator, drawn under the body; it is advanced, chosen and drawn only while visible
     * is true.
     */
    private Animator legs;
    private byte facingDir; // facing direction (0-7)
    private boolean flipped; // half-step between two facing directions
    /**
     * Milliseconds a gun nest has spent turning in state 12; turnToward spends it in 250 ms half
     * steps.
     */
    private short turnCounter;
    /**
     * Whether the facing matched the requested direction at the last turnToward; a shot can hit
     * only while this is true.
     */
    private boolean turned;
    /**
     * Whether the legs animator is shown; onTick turns it off for the radio, hit, fall-back and
     * dying states.
     */
    private boolean visible;
    /**
     * Set by moving states 2 to 5; picks the running rows of the legs.
     */
    private boolean chasing;
    /**
     * Picks the alternative running frames. With no target it copies chasing; with a target it
     * needs chasing plus a followed route or an escort type.
     */
    private boolean preferFlee;
    /**
     * When true, non-moving states turn to face a seen target every frame.
     */
    private boolean idleFlag;
    private boolean seesTarget;
    public boolean canAttack;
    /**
     * Pending attack request. State 4 sets it, and state 0 then attacks or repositions and clears
     * it; it also makes a flinch end in startFollow when the player is the target.
     */
    private boolean pendingAttack;
    /**
     * Number of chooseAttackPoint moves that tickAi will still make; above 2, those moves use a
     * random longer step.
     */
    private short blockedCounter;
    /**
     * Direction slot of the last chooseAttackPoint move, or -1. The slot that reverses it is
     * skipped next time, so the actor does not step back and forth.
     */
    private short lastSlot;
    /**
     * Set by steerBy when the slide hit something; a death then uses frame column 7.
     */
    private boolean blockedFlag;
    /**
     * Aim point in 16.16, set by aimAtTarget and moved by the beam sweep and by a miss from a gun
     * nest that is still turning.
     */
    private int targetX;
    private int targetY;
    /**
     * Time reached in beam state 15. It lets tryAttack resume the sweep and lets state 15 read the
     * previous frame's progress.
     */
    private int savedWait;
    /**
     * Movement goal in 16.16, written by setTarget; updateMoving walks toward it.
     */
    private int lastX;
    private int lastY;
    private short pathIndex; // current path point index
    private short pathDirection; // +1 forward, -1 backward
    /**
     * Damage taken since the last flinch; small hits add up here until they reach flinchDamage.
     */
    private short fleeCounter;
    /**
     * Reload length in milliseconds, set on entering state 14.
     */
    private short attackWait;
    /**
     * Timer in milliseconds with three uses: escorts count up to a 300 ms replan, 0x100 types
     * count a radio call up to 8000 ms, and other types keep it at 0.
     */
    private short aggroTimer;
    /**
     * Time since the last repositioning, compared with the jittered interval that must pass before
     * the next one.
     */
    private short repathTimer;
    private short repathInterval;
    /**
     * Milliseconds since the last target choice; update picks a target again once this passes 500.
     */
    private short thinkTimer;
    /**
     * Current index into the route pairs, or -1 when no route is followed.
     */
    private short waypointIndex;
    /**
     * Set when the actor is killed during the player's knockback; dying then spawns the drop.
     */
    private boolean dead;
    /**
     * Hitbox offset and size in pixels relative to the position, used for tile collision in
     * updateMoving, steerBy and chooseAttackPoint.
     */
    public int drawOffsetX;
    public int drawOffsetY;
    public int hitboxWidth;
    public int hitboxHeight;
    /**
     * Gun-nest anchor offset read from the renderer point of the facing frame; it shifts the
     * bounds and the aim offsets.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Grid path from TileMap.findPath stored as flat column, row pairs; its last pair is the goal
     * cell that isOccupied treats as claimed.
     */
    private int[] route;
    /**
     * When set, the movement goal snaps to the current position as soon as the player is within
     * one cell, which stops a direct chase close to the player.
     */
    private boolean resetLastPos;
    /**
     * Whether the current move is a route to a chosen cover or escort cell; escorts replan when it
     * is off.
     */
    private boolean followingRoute;
    /**
     * Set when planRoute had to settle for a fallback cell; it stays set until the player moves or
     * turns.
     */
    private boolean routeStale;
    /**
     * Player direction and fixed-point position recorded at the last planRoute, used to tell
     * whether the player has moved since.
     */
    private int lastTargetType;
    private int lastTargetX;
    private int lastTargetY;
    /**
     * Current target: -2 is the player, -1 is none, and any other value is a soldier id resolved
     * by getTarget.
     */
    public int targetSlot;

    // 22 entries per row, the row is picked by look
    // column 16 (state 11, the radio call) held -1, which getShort cannot look up: it plays the reload (column 14)
    private static final short[] frameTable = {
            14, 14, 5, 7, 7, 15, 15, 15, 15, 15, 3, 5, 4, 18, 9, -1, 9, -1, 0, 1, 2, 16,
            24, 24, 25, 26, 26, 30, 28, 29, 29, 29, 25, 31, 31, 32, 27, -1, 27, -1, 0, 1, 1, 16,
            50, 50, 51, 52, 52, 29, 54, 29, 29, 29, 51, 55, 55, 56, 53, -1, 53, -1, 0, 1, 2, 16,
            24, 24, 33, 34, 34, 29, 28, 29, 29, 29, 33, 36, 36, 37, 35, -1, 35, -1, 0, 1, 2, 16,
            43, 43, 44, 45, 45, 48, 47, 48, 48, 48, 44, 49, 49, 32, 46, -1, 46, -1, 0, 1, 2, 16,
            24, 24, 38, 39, 39, 29, 28, 29, 29, 29, 38, 41, 41, 42, 40, -1, 40, -1, 0, 1, 2, 16
    };

    // Direction remapping tables for types 17 and 18
    public final short[] dirTableA = {7, 0, 1, 2, 5, 6, 7, 0};
    /**
     * Indexed by the player's direction: planRoute uses dirTableA for type 17 and this table for
     * type 18, so the two escorts pick different sides. For example, direction 4 gives 5 and 3.
     */
    public final short[] dirTableB = {1, 2, 3, 4, 3, 4, 5, 6};
    // Cell offset tables: 13 and 14 (x, y) pairs
    public final short[] stepTableA =
            {2, 0, 2, -1, 2, 1, 1, -2, 1, 2, 0, -2, 0, 2, 1, -1, 1, 1, 1, 0, 0, -1, 0, 1, -1, 0};
    /**
     * Cell offsets tried around the player's cell in order: this 14-pair table for odd directions,
     * stepTableA with 13 pairs for even ones. planRoute rotates each pair for the direction.
     */
    public final short[] stepTableB =
            {2, 2, 2, 1, 1, 2, 2, 0, 0, 2, 2, -1, -1, 2, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, 0, -1, -1, 0};

    /**
     * State 22 is dead, 21 is dying and 23 is removed; update moves state 21 on to 22.
     */
    public final boolean isDead() {
        return super.state == 22;
    }

    public final boolean isDying() {
        return super.state == 21;
    }

    /**
     * True in fall-back, while dying, or when hit while below fallBackHealth. onCollide then skips
     * the small-hit shortcut, so the hit is handled as a flinch or a death.
     */
    public final boolean isBusy() {
        return (super.state == 19 ||
                (super.state == 17 && super.health < fallBackHealth)) || isDying();
    }

    /**
     * Reload length, which has meaning only while reloading; it is 0 in every other state.
     */
    public final int getAttackWait() {
        return super.state == 14 ? attackWait : 0;
    }

    public final boolean isRemoved() {
        return super.state == 23;
    }

    // Maps an actor type to its stat block index
    private static int statBlock(int actorType) {
        switch (actorType) {
            case 3:
                return 1;
            case 4:
            case 62:
            case 63:
                return 2;
            case 5:
                return 3;
            case 6:
            case 50:
            case 51:
            case 52:
            case 53:
                return 4;
            case 7:
            case 54:
            case 55:
            case 56:
            case 57:
                return 5;
            case 8:
            case 58:
            case 59:
            case 60:
            case 61:
                return 6;
            case 9:
                return 7;
            case 10:
                return 8;
            case 11:
            case 12:
            case 13:
                return 9;
            case 14:
            case 15:
            case 68:
            case 69:
                return 10;
            case 16:
            case 70:
            case 71:
                return 11;
            case 17:
            case 18:
                return 12;
            case 19:
            case 21:
                return 13;
            case 20:
                return 14;
            case 22:
                return 15;
            case 23:
                return 16;
            case 24:
                return 17;
            case 25:
                return 18;
            case 26:
                return 19;
            case 27:
                return 20;
            case 28:
                return 21;
            default:
                return 0;
        }
    }

    /**
     * Types 17 and 18 escort the player and move through planRoute.
     */
    public final boolean isEscort() {
        return type == 17 || type == 18;
    }

    /**
     * A patrol walker bounces between the ends of its path for as long as it patrols; flag 0x100
     * types and escorts never patrol.
     */
    public final boolean canPatrol() {
        return (super.path != -1) && super.wakeStage == -1 && !isEscort() && (flags & 0x100) == 0;
    }

    /**
     * A path with a wake stage is a one-shot walk: resetSearch starts it at node 0, and it is
     * dropped at its last node.
     */
    public final boolean hasPath() {
        return super.path != -1 && super.wakeStage != -1;
    }

    /**
     * The actor stays inactive until spawn and loadStats set it up.
     */
    public Monster() {
        super.alive = false;
    }

    // Initialize actor for the given type
    public final void spawn(int actorType) {
        // Must run before loadStats, which looks up the stat block from type; spawners start in
        // state 24 and not alive.
        this.type = (short) actorType;
        super.state = isSpawner() ? 24 : 0;
        super.stateTime = 0;
        // Both animators are created fresh, so a respawn through recover also starts new
        // animations.
        super.sequencer = world.resources.newAnimator();
        legs = world.resources.newAnimator();
        aimOffsetX = 0;
        super.aimOffsetY = -(25 << 16); // -25 pixels in fixed point
        super.alive = !isSpawner();
        idleFlag = true;
        pauseTimer = 0;
        alertTimer = 0;
        lookTimer = 0;
        wakeTimer = 0;
        fleeCounter = 0;
        canAttack = false;
        seesTarget = false;
        chasing = false;
        pendingAttack = false;
        blockedCounter = 0;
        lastSlot = -1;
        blockedFlag = false;
        facingDir = super.facing;
        offsetX = 0;
        offsetY = 0;

        setHeightOffset(0);

        targetSlot = -1;
        targetX = -(1 << 16); // -1 in fixed point
        targetY = -(1 << 16);
        pathIndex = -1;
        pathDirection = 1;
        burstShots = 0;
        idleCounter = 0;
        shotsSinceReload = 0;
        thinkTimer = 0;
        aggroTimer = 0;
        repathTimer = 0;
        waypointIndex = -1;
        route = null;
        resetLastPos = false;
        followingRoute = false;
        routeStale = false;
        lastTargetType = -1;
        lastTargetX = -1;
        lastTargetY = -1;
        // Only a turning gun nest ever sets turned to false, so other types keep it true and can
        // always hit.
        turned = true;
        turnCounter = 0;
        super.path = -1;
        super.wakeStage = -1;
        dead = false;
        // Default box of 12 by 28 above the feet; onTick and refreshSprite replace it depending on
        // the state.
        setBounds(-6, -28, 12, 12 + 16);
        drawOffsetX = -7;
        drawOffsetY = -4;
        hitboxWidth = 14;
        hitboxHeight = 10;
    }

    // Load stat block from static data array
    public final void loadStats(short[] stats) {
        // Reads 30 shorts in a fixed order, from look at +0 to sentType at +29; for block 4 that
        // covers offsets 120 to 149.
        int offset = statBlock(type) * 30; // 30 shorts per stat block

        // assign in order of appearance to preserve unpack order
        look = stats[offset++];
        flags = stats[offset++];
        // Health starts full.
        super.maxHealth = stats[offset++];
        super.health = super.maxHealth;
        fireRange = stats[offset++];
        sightRange = stats[offset++];
        hitChance = stats[offset++];
        hitDamage = stats[offset++];

        burstPause = stats[offset++];
        burstPauseSpread = stats[offset++];
        flinchDamage = stats[offset++];
        flinchTime = stats[offset++];
        fallBackHealth = stats[offset++];
        fallBackTime = stats[offset++];
        fallBackSpread = stats[offset++];
        patrolEndPause = stats[offset++];
        patrolEndSpread = stats[offset++];
        wakeDelay = stats[offset++];
        wakeSpread = stats[offset++];
        repositionTime = stats[offset++];
        repositionSpread = stats[offset++];
        moveSpeed = stats[offset++];
        // Start direction from the stat block, which the switch below replaces for the listed
        // types.
        short dir = stats[offset++];        // overridden by some types below

        // These types get a fixed direction of 2, 6, 0 or 4, whatever their stat block says.
        switch (type) {
            case 46:
            case 50:
            case 54:
            case 58:
                dir = 2;
                break;
            case 47:
            case 51:
            case 55:
            case 59:
                dir = 6;
                break;
            case 48:
            case 52:
            case 56:
            case 60:
            case 62:
            case 68:
            case 70:
                dir = 0;
                break;
            case 49:
            case 53:
            case 57:
            case 61:
            case 63:
            case 69:
            case 71:
                dir = 4;
                break;
            default:
                break;
        }

        firstAimTime = stats[offset++];
        nextAimTime = stats[offset++];
        baseFacing = stats[offset++];
        bodyMass = stats[offset++];
        shotsBeforeReload = stats[offset++];
        shotsPerBurst = stats[offset++];
        drop = stats[offset++];
        sentType = stats[offset];

        // The first repositioning interval is rolled now, so tickAi has a limit before any search
        // runs.
        repathInterval = (short) addRandomJitter(repositionTime, repositionSpread);
        savedWait = 0;

        alternateLeft = ((Scene) world).game.randomInt(0, 1) == 0;
        alternateRight = ((Scene) world).game.randomInt(0, 1) == 0;
        forceAttack = false;
        visible = true;

        // Starting in a cover cell shows crouch column 13, and the legs are shown only for allies.
        if (isInCoverCell()) {
            visible = isAlly();
            animState = 13;
        } else {
            animState = 10;
        }

        // A type 15 with a wake path starts hidden in state 1 and not alive; leaving state 1
        // through onTick makes it alive.
        if ((type == 15) && hasPath()) {
            super.state = 1;
            idleFlag = false;
            super.alive = false;
        }

        // Both facings are seeded one step off, so that setFacingDir and setFacing below both see
        // a change and call refreshSprite. For example, dir 7 seeds 0 and then sets 7.
        facingDir = (byte) ((dir + 1) % 8);
        super.facing = facingDir;
        flipped = false;
        setFacingDir((byte) dir);
        setFacing((byte) dir);
        refreshSprite();

        // Gun nests get a height offset of 30.
        if (isGunNest()) {
            setHeightOffset(30);
        }

        // The goal starts at the spawn point, so updateMoving has nothing to cover until a goal is
        // set.
        lastX = super.x;
        lastY = super.y;

        // Type 21 calls in a type 2 helper on load and takes that helper as its target.
        if (type == 21) {
            summonHelper(2);
        }

        super.active = true;
    }

    // Deactivate: pauses the actor
    public final void deactivate() {
        super.active = false;
    }

    // Per-frame AI update
    public final void update(int deltaTime) {
        TileMap map = world.levelSet.sprites[world.levelIndex];

        super.stateTime += deltaTime;

        // Spawners skip the timers, targeting and animation here and only run states 24 and 25
        // below.
        if (!isSpawner()) {
            // pauseTimer runs down only while idle, so time spent moving does not use up the pause
            // between shots.
            if ((pauseTimer > 0) && (super.state == 0)) {
                pauseTimer -= deltaTime;
            }
            if (lookTimer > 0) {
                lookTimer -= deltaTime;
            }
            if (wakeTimer > 0) {
                wakeTimer -= deltaTime;
                // An exact zero becomes -1; tickAi treats any negative value as woken.
                if (wakeTimer == 0) {
                    wakeTimer = -1;
                }
            }

            Sprite target = getTarget();

            // The target is chosen again every 500 ms, but not while aiming in states 12 and 15,
            // so a shot is not switched to another target halfway.
            if (thinkTimer <= 500) {
                thinkTimer += deltaTime;
            }
            if ((thinkTimer > 500) && (super.state != 0x0c) && (super.state != 0x0f)) {
                thinkTimer = 0;
                boolean hadTarget = target != null;
                pickBestTarget();
                target = getTarget();
                // In walking state 2 the sprite is refreshed when a target appears or is lost,
                // because the running frames depend on preferFlee.
                if (hadTarget != (target != null) && super.state == 2) {
                    refreshSprite();
                }
            }

            if (target == null) {
                seesTarget = false;
                canAttack = false;
                preferFlee = chasing;
            } else {
                // Seeing needs the target within sightRange and a clear line. Attacking also needs
                // it within fireRange and, for a gun nest, inside the firing arc.
                seesTarget = hasLineOfSightWithin(target, sightRange << 16) &&
                        hasLineOfSight(target);
                if (seesTarget && (!isGunNest() || isInFiringArc(target.x, target.y))) {
                    canAttack = hasLineOfSightWithin(target, fireRange << 16);
                } else {
                    canAttack = false;
                }
                preferFlee = chasing && ((followingRoute || isEscort()));
            }

            // Outside moving states 2 to 5, the actor turns to a seen target only when idleFlag
            // allows it. In states 3 to 5 a seen target sets facingDir while faceTowards takes the
            // goal; otherwise, including state 2, the body turns toward the movement goal.
            if ((super.state != 2) && (super.state != 3) &&
                    (super.state != 4) && (super.state != 5)) {
                if (idleFlag && seesTarget) {
                    faceTarget(target);
                    setFacing(facingDir);
                }
            } else if (seesTarget && (super.state != 2)) {
                faceTarget(target);
                faceTowards(lastX, lastY);
            } else {
                turnToward(lastX, lastY);
                setFacing(facingDir);
            }

            super.sequencer.advance(deltaTime);
            if (visible) {
                legs.advance(deltaTime);
            }
        }

        // A gun nest leaves the nest through recover when the player is within 64 pixels
        // (0x400000) and the nest is not covered from the player; it does nothing else that frame.
        if (isGunNest()) {
            Sprite player = world.player;
            if (hasLineOfSightWithin(player, 0x400000) && !isCoveredFrom(player.x, player.y)) {
                recover();
                return;
            }
        }

        switch (super.state) {
            case 0: {
                Sprite target = getTarget();
                // A pending attack or an unfinished one-shot path is handled first. With no path
                // of either kind, or with a target other than the player in airdrop mode, a
                // pending attack fires if possible or repositions. Otherwise the walker rejoins
                // its path at the nearest node more than 15 pixels (225 squared) away.
                if (pendingAttack || (hasPath() && pathIndex != -1)) {
                    if ((!canPatrol() && !hasPath()) ||
                            ((target != null) && ((target.type != 1) || !world.isAirdropMode()))) {
                        if (pendingAttack) {
                            if (canAttack) {
                                tryAttack();
                            } else {
                                chooseAttackPoint();
                            }
                            pendingAttack = false;
                            return;
                        }
                    } else {
                        int pointCount = map.pointCount(super.path);
                        int bestDistSq = -1;
                        int bestCandidate = -1;
                        for (int i = 0; i < pointCount; i++) {
                            int dx = (super.x >> 16) - map.pointX(super.path, i);
                            int dy = (super.y >> 16) - map.pointY(super.path, i);
                            int distSq = dx * dx + dy * dy;
                            if (((bestDistSq == -1) || (distSq < bestDistSq)) && (distSq > 225)) {
                                bestDistSq = distSq;
                                bestCandidate = i;
                            }
                        }
                        if (bestCandidate != -1) {
                            selectPathNode(bestCandidate);
                            onTick(3);
                            pendingAttack = false;
                            return;
                        }
                    }
                }

                // tickAi may start a move or a search; a true result means the state has already
                // changed.
                if (tickAi(deltaTime, true)) {
                    return;
                }

                // A patrol step is taken once the end pause is over and no target is within 80
                // pixels; the direction flips at either end. From pathIndex -1 the step goes to
                // node 0, because pathDirection starts at 1.
                if ((canPatrol() && (lookTimer <= 0)) && ((target == null) ||
                        !hasLineOfSightWithin(target, (80 << 16)))) {
                    if (pathIndex == 0) {
                        pathDirection = 1;
                    } else if (pathIndex == (map.pointCount(super.path) - 1)) {
                        pathDirection = -1;
                    }
                    selectPathNode(pathIndex + pathDirection);
                    onTick(2);
                    return;
                }

                // Shooting waits for pauseTimer, which fireAtTarget sets after every shot.
                if (canAttack && (pauseTimer <= 0)) {
                    tryAttack();
                    return;
                }
                break;
            }

            // State 1 is the hidden start: only tickAi runs, and it can wake the actor through
            // wakeTimer.
            case 1:
                tickAi(deltaTime, true);
                return;

            case 2:
            case 3:
            case 4:
            case 5:
                updateMoving(deltaTime);
                return;

            // Radio call state 11 is driven by updateWaiting.
            case 11:
                return;

            case 12: {
                boolean hasTarget = getTarget() != null;
                // For a gun nest, turnCounter grows only while a target exists and the facing has
                // not caught up, which gives turnToward time for its half steps.
                if (isGunNest()) {
                    if (!hasTarget || (turned)) {
                        turnCounter = 0;
                    } else {
                        turnCounter += deltaTime;
                    }
                }
                // The first shot of a burst uses firstAimTime and later ones use nextAimTime. Once
                // that time passes the actor fires, or goes idle if the target is gone.
                short limit = (burstShots == 0) ? firstAimTime : nextAimTime;

                if (super.stateTime > limit) {
                    if (hasTarget) {
                        onTick(13);
                        return;
                    }
                    onTick(0);
                    return;
                }

                if (hasTarget) {
                    aimAtTarget();
                    return;
                }

                onTick(0);
                return;
            }

            case 13:
                // While sequencer.finished is false, the next step is chosen: reload after
                // shotsBeforeReload shots, fire again while the burst has room and canAttack
                // holds, or else an AI move or idle. Otherwise tickAi runs with attackOnly false,
                // so moves that need attackOnly are skipped.
                if (!super.sequencer.finished) {
                    if (shotsSinceReload >= shotsBeforeReload) {
                        onTick(14);
                        return;
                    }
                    if ((burstShots < shotsPerBurst) && canAttack) {
                        tryAttack();
                        return;
                    }
                    if (tickAi(deltaTime, true)) {
                        return;
                    }
                    onTick(0);
                } else if (tickAi(deltaTime, false)) {
                    return;
                }
                break;

            case 14:
                // Reload lasts attackWait milliseconds; only after that may tickAi make moves
                // gated on attackOnly, or the actor return to idle.
                if (super.stateTime >= attackWait) {
                    if (tickAi(deltaTime, true)) return;
                    onTick(0);
                } else {
                    if (tickAi(deltaTime, false)) return;
                }
                break;

            case 15:
            case 16: {
                // Beam aim: windUp is three quarters of the aim time, and half is the point after
                // which cover breaks the aim. For an aim time of 800 ms, windUp is 600 and half is
                // 400.
                short limit = ((burstShots == 0) ? firstAimTime : nextAimTime);
                int windUp = (limit * 3) / 4;

                // elapsed is the time reached on the previous frame, read from savedWait before
                // state 15 overwrites it.
                int elapsed = savedWait;
                int half = (limit >> 1);

                if (super.state == 15) {
                    savedWait = super.stateTime;
                    Sprite target = getTarget();
                    if (target == null) {
                        savedWait = 0;
                        onTick(0);
                        return;
                    }
                    // The aim breaks into state 16 when attacking is no longer possible, or after
                    // half the aim time when the target takes cover; the pause before the next try
                    // is rolled here.
                    if (!canAttack || ((elapsed > half) && target.takesCoverFrom(super.x, super.y))) {
                        pauseTimer = (short) addRandomJitter(burstPause, burstPauseSpread);
                        onTick(16);
                        return;
                    }
                    aimAtTarget();
                    if (super.stateTime > limit) {
                        savedWait = 0;
                        onTick(13);
                        return;
                    }
                } else if (super.stateTime > 500) {
                    savedWait = 0;
                    onTick(0);
                    return;
                }
                int beamSize;
                int beamAngle;
                // During windUp the aim point moves the smoothStep fraction of the way from the
                // muzzle toward its current value, the beam grows from 4 to 24, and its angle
                // turns from 0 to -pi. For example, elapsed 300 of 600 gives size 14. After windUp
                // the size shrinks from 24 toward 12 at angle pi.
                if (elapsed < windUp) {
                    if (super.state == 15) {
                        int originX = super.x + aimOffsetX;
                        int originY = super.y + super.aimOffsetY;
                        int dx = targetX - originX;
                        int dy = targetY - originY;
                        int progress = FixedMath.smoothStep(0, windUp, super.stateTime);

                        targetX = originX + FixedMath.mul(dx, progress);
                        targetY = originY + FixedMath.mul(dy, progress);
                    }
                    beamSize = 4 + (20 * elapsed) / windUp;
                    beamAngle = -(205887 * elapsed / windUp); // pi in fixed point
                } else {
                    beamSize = 24 - (12 * (elapsed - windUp)) / (limit - windUp);
                    beamAngle = 205887;
                }

                // In state 16 the size is negated and moves toward 35 over 500 ms while the angle
                // falls to 0. At 250 ms a size of 12 becomes -(12 + 23 * 250 / 500) = -23.
                if (super.state == 16) {
                    beamSize = -(beamSize + (35 - beamSize) * super.stateTime / 500);
                    beamAngle -= beamAngle * super.stateTime / 500;
                }
                // The beam is drawn at the aim point, in whole pixels, on every frame of both
                // states.
                world.addBeam(beamSize, beamAngle, targetX >> 16, targetY >> 16);
                return;
            }

            // Fall-back lasts alertTimer milliseconds, then the actor returns to idle.
            case 19:
                if (super.stateTime > alertTimer) {
                    onTick(0);
                }
                // falls through

            case 17:
                // A hit with no health left starts dying; otherwise flinch state 18 follows.
                if (!super.sequencer.finished) {
                    if (super.health <= 0) {
                        onTick(21);
                        return;
                    }
                    onTick(18);
                    return;
                }
                break;

            case 18:
                // After flinchTime the actor chases the player if an attack was pending, or falls
                // back when health is below fallBackHealth. Flag 0x20 types go idle, with a shot
                // pause if in cover from the target; 0x100 types not at their goal resume walking;
                // all others go idle.
                if (super.stateTime >= flinchTime) {
                    if (pendingAttack && (targetSlot == -2)) {
                        startFollow();
                        return;
                    }
                    if (super.health < fallBackHealth) {
                        onTick(19);
                        return;
                    }
                    if ((flags & 0x20) != 0) {
                        Sprite target = getTarget();
                        if (target != null && takesCoverFrom(target.x, target.y)) {
                            pauseTimer = (short) addRandomJitter(burstPause, burstPauseSpread);
                        }
                        onTick(0);
                        return;
                    }
                    if (((flags & 0x100) != 0) &&
                            ((lastX != super.x) || (lastY != super.y))) {
                        onTick(2);
                        return;
                    }
                    onTick(0);
                    return;
                }
                break;

            case 20: {
                // This state is bound to the player's stun. A knockback kills the actor and makes
                // it drop its item. When the stun ends, the actor enters fall-back with stateTime
                // already at alertTimer, so it goes idle on the next frame.
                Player player = world.player;
                if (player.isKnockedBack()) {
                    dead = true;
                    onTick(21);
                    return;
                }
                if (!player.isStunned()) {
                    onTick(19);
                    super.stateTime = alertTimer;
                    return;
                }
                break;
            }

            case 21:
                // When sequencer.finished is false the actor moves to state 22, whose onTick entry
                // reports it destroyed and deactivates it.
                if (!super.sequencer.finished) {
                    onTick(22);
                    return;
                }
                break;

            case 22:
                return;

            case 23:
                return;

            case 24:
                // A spawner with no wake stage wakes into state 25 once the player is within
                // fireRange; type 21 never wakes this way.
                if ((super.wakeStage == -1) && hasLineOfSightWithin(world.player, fireRange << 16) && type != 21) {
                    onTick(25);
                }
                break;

            case 25: {
                // Out of range the spawner sleeps again. It holds off while its count is used up,
                // while the helper it targets is active, or while the player is within hitChance
                // pixels.
                if ((super.wakeStage == -1) && !hasLineOfSightWithin(world.player, fireRange << 16)) {
                    onTick(24);
                    return;
                }

                Sprite target = getTarget();
                if ((super.health != -1 && super.health <= 0) || ((target != null) && target.active)
                        || hasLineOfSightWithin(world.player, hitChance << 16)) {
                    break;
                }
                // Each elapsed pause summons one sentType helper and spends one health. Health -1
                // never runs out; health 3 gives three summons and then state 22.
                if (pauseTimer <= 0) {
                    pauseTimer = (short) addRandomJitter(burstPause, burstPauseSpread);
                    summonHelper(sentType);

                    if (super.health != -1) {
                        super.health--;
                    }
                    if (super.health == 0) {
                        onTick(22);
                        return;
                    }
                    break;
                }
                // Spawners skip the timers in update, so the summon pause runs down here.
                pauseTimer -= deltaTime;
                return;
            }

            default:
                break;
        }
    }

    // Tick while in the summoning state: when the animation ends, idle specials summon helpers
    public final void updateWaiting(int deltaTime) {
        // Called apart from update, and acts only in radio state 11.
        if (super.state == 11) {
            super.sequencer.advance(deltaTime);
            if (visible) {
                legs.advance(deltaTime);
            }
            // When sequencer.finished is false, each active type 21 special with no target summons
            // a random helper from the list. The world target is then cleared and this actor goes
            // idle.
            if (!super.sequencer.finished) {
                int[] helperTypes = {2, 2, 3, 3, 6, 8};
                Monster[] specials = world.specials;
                for (int i = 0; i < specials.length; i++) {
                    Monster sp = specials[i];
                    if (sp.active && sp.type == 21 && sp.getTarget() == null) {
                        sp.summonHelper(helperTypes[((Scene) world).game.randomInt(0, 5)]);
                    }
                }
                world.onTargetChosen((Sprite) null);
                onTick(0);
            }
        }
    }

    // Move toward lastX/lastY
    public final void updateMoving(int deltaTime) {
        TileMap map = world.levelSet.sprites[world.levelIndex];
        int newX = 0;
        int newY = 0;

        Sprite target = getTarget();

        // A walker on its path in state 2 that sees the player switches to a direct chase if three
        // things hold: it cannot attack, or the player is beyond 80 pixels (5 << 20) or within 40
        // pixels (0x280 << 12); and the map line to the player is clear.
        if (((hasPath() || canPatrol())) && (super.state == 2) &&
                seesTarget && (target != null) && (target.type == 1) &&
                ((!canAttack) || !hasLineOfSightWithin(target, (5 << 20)) ||
                        hasLineOfSightWithin(target, (0x280 << 12))) &&
                map.hasLineOfSight(super.x, super.y, target.x, target.y, 0)) {
            startFollow();
            return;
        }

        // After 200 ms, a chase in state 4 turns into firing run state 5, which shoots on entry,
        // if attacking is possible.
        if ((super.state == 4) &&
                (super.stateTime > 200) && canAttack) {
            onTick(5);
        }

        // Within one cell of the player (48 pixels for enemies, 16 for others), a flagged chase
        // stops by taking the current position as its goal.
        int cellSize = isEnemy() ? 48 : 16;

        if (resetLastPos && hasLineOfSightWithin(world.player, ((cellSize - 1) << 16))) {
            resetLastPos = false;
            lastX = super.x;
            lastY = super.y;
        }

        int goalX = lastX;
        int goalY = lastY;
        boolean reachedGoal = false;
        boolean blocked = false;
        // Offsets are reduced to 8 fractional bits to give magnitude room; 0x100 is then one
        // pixel, and anything that close snaps onto the goal.
        int dx = (goalX - super.x) >> 8;
        int dy = (goalY - super.y) >> 8;
        int dist = FixedMath.magnitude(dx, dy);

        if (dist <= 0x100) {
            newX = goalX;
            newY = goalY;
            reachedGoal = true;

        } else {
            int dirX = FixedMath.div((dx << 8), (dist << 8));
            int dirY = FixedMath.div((dy << 8), (dist << 8));
            short speed = moveSpeed;
            // The step is direction times speed times deltaTime / 1000, so it scales with frame
            // time; a step past the goal on either axis is clamped to the goal.
            int stepX = FixedMath.div((dirX * deltaTime * speed), (1000 << 16));
            int stepY = FixedMath.div((dirY * deltaTime * speed), (1000 << 16));

            int curX = super.x;
            int curY = super.y;
            newX = curX + stepX;
            newY = curY + stepY;

            if (((dirX < 0) && (newX < goalX)) ||
                    (dirX > 0) && ((newX > goalX))) {
                newX = goalX;
            }
            if (((dirY < 0) && (newY < goalY)) ||
                    (dirY > 0) && ((newY > goalY))) {
                newY = goalY;
            }

            if ((newX == goalX) && (newY == goalY)) {
                reachedGoal = true;
            }

            // Another actor in the way, or the hitbox hitting a solid tile, cancels the step,
            // which then counts as arriving blocked.
            if (!reachedGoal && (world.findNearestHitDir(newX, newY, this) != 0)) {
                newX = curX;
                newY = curY;
                reachedGoal = true;
                blocked = true;
            }

            if (!reachedGoal && (!blocked) && map.collides((newX >> 16) + drawOffsetX,
                    (newY >> 16) + drawOffsetY,
                    hitboxWidth, hitboxHeight, 1)) {
                newX = curX;
                newY = curY;
                reachedGoal = true;
                blocked = true;
            }
        }

        setPosition(newX, newY);
        blockedFlag = false;

        // On a route, each reached waypoint leads to the next one, except that escorts replan at
        // every waypoint. When blocked or at the last point, the route is dropped.
        if (((reachedGoal) || (blocked))) {
            if (waypointIndex != -1) {
                int pointTotal = route.length >> 1;
                if (!blocked && (waypointIndex < (pointTotal - 1))) {
                    if (isEscort()) {
                        planRoute();
                        return;
                    }
                    selectRoutePoint(waypointIndex + 1);
                    return;
                }
                waypointIndex = -1;
                route = null;
                // At the end of its route, a flag 0x100 type shoots if the burst allows it (only
                // 25% of the time after a non-retreat route). Otherwise it searches again when not
                // in cover, or goes idle.
                if ((flags & 0x100) != 0) {
                    if ((burstShots < shotsPerBurst) && canAttack &&
                            (!followingRoute || ((Scene) world).game.randomInt(0, 99) < 25)) {
                        tryAttack();
                        return;
                    }
                    if (!isInCoverCell()) {
                        searchTarget(false);
                        return;
                    }
                    onTick(0);
                    return;
                }
                onTick(0);
                return;
            } else if ((pathIndex != -1) && (!pendingAttack)) {
                if (hasPath() && (((pathDirection > 0) && (pathIndex < (map.pointCount(super.path) - 1))) ||
                        ((pathDirection < 0) && (pathIndex > 0)))) {
                    selectPathNode(pathIndex + pathDirection);
                    return;
                }

                if (hasPath()) {
                    super.path = -1;
                    super.wakeStage = -1;
                    pathIndex = -1;
                } else if (canPatrol()) {
                    lookTimer = (short) addRandomJitter(patrolEndPause, patrolEndSpread);
                }
                onTick(0);
            } else {
                // A blocked one-shot path with no pending attack is dropped without leaving the
                // moving state; any other arrival goes idle.
                if (!hasPath() || !blocked || pendingAttack) {
                    onTick(0);
                } else {
                    super.path = -1;
                    super.wakeStage = -1;
                    pathIndex = -1;
                }
            }
        }
    }

    // Render: draws the marker frames and then the animations
    public final void draw(Graphics graphics) {
        // A removed actor draws nothing.
        if (super.state == 23) {
            return;
        }
        TileMap map = world.levelSet.sprites[world.levelIndex];
        // The screen position is the world position in pixels, minus the map origin, plus the
        // map's draw offset.
        int camX = map.originX >> 16;
        int camY = map.originY >> 16;
        int px = super.x;
        int py = super.y;
        int screenX = (px >> 16) - camX + map.drawOffsetX;
        int screenY = (py >> 16) - camY + map.drawOffsetY;

        Renderer renderer = world.resources;

        // Layer 364 goes under every non-dying actor that is not a gun nest. Layer 336 marks an
        // enemy that can shoot the uncovered player while world.dirty is set.
        if (!isDying() && !isGunNest()) {
            renderer.drawLayer(graphics, 364, 0, screenX, screenY);
        }
        if ((world.dirty && !isDying() && isEnemy() &&
                canAttack && (targetSlot == -2) &&
                !getTarget().takesCoverFrom(super.x, super.y))) {
            renderer.drawLayer(graphics, 336, 0, screenX, screenY);
        }

        // The legs are drawn before the body, so the body sits on top.
        if (visible) {
            renderer.drawSprite(graphics, legs, screenX, screenY);
        }
        renderer.drawSprite(graphics, super.sequencer, screenX, screenY);
    }

    // Load sprite frames/directions for the current state
    public final void refreshSprite() {
        // Spawners have no sprite.
        if (isSpawner()) {
            return;
        }
        // Each look owns 22 frame columns.
        int base = look * 22;
        ResourceLoader res = ((Scene) world).game.pack;

        short frame;
        int dir;

        // Gun nests use column 22, or 23 while firing, and hide the legs. Their anchor comes from
        // the renderer point of the facing frame, which then shifts the bounds and aim offsets.
        if (isGunNest()) {
            visible = false;
            switch (super.state) {
                case 13:
                    frame = flipped ? (short) 23 : (short) 23;
                    break;
                default:
                    frame = flipped ? (short) 22 : (short) 22;
                    break;
            }
            dir = 0;

            short frameIndex = res.getShort(22, facingDir);
            Renderer renderer = world.resources;
            if (renderer.hasPoint(frameIndex, dir) != 0) {
                offsetX = renderer.pointX(frameIndex, dir, 0);
                offsetY = renderer.pointY(frameIndex, dir, 0);
            } else {
                offsetX = 0;
                offsetY = 0;
            }

            setBounds(-6 + offsetX, -28 + offsetY, 12, 28);
            aimOffsetX = 0 + (offsetX << 16);
            super.aimOffsetY = -(25 << 16) + (offsetY << 16);
        } else {
            // A running actor (column 11) with preferFlee plays column 12 instead.
            if (animState == 0x0b) {
                if (preferFlee) {
                    frame = frameTable[base + 12];
                } else {
                    frame = frameTable[base + animState];
                }
            } else {
                frame = frameTable[base + animState];
            }
        }
        short spriteIndex = res.getShort(frame, facingDir);
        // States 1, 18, 22 and 23 keep the current animation. The listed action states play with
        // the first playFrame flag set, and all other states with the second.
        switch (super.state) {
            case 1:
            case 18:
            case 22:
            case 23:
                break;
            case 5:
            case 11:
            case 13:
            case 14:
            case 17:
            case 20:
            case 21:
                super.sequencer.playFrame(spriteIndex, true, false);
                break;
            default:
                super.sequencer.playFrame(spriteIndex, false, true);
                break;
        }

        if (visible) {
            int row;
            boolean mirrored;
            // When the body and legs face 3 to 5 steps apart, the legs use the opposite direction,
            // mirrored. For example, facing 1 and facingDir 5 differ by 4, so the legs use
            // direction 5 mirrored.
            int diff = Math.abs(super.facing - facingDir);
            int newFrame = super.facing;
            mirrored = ((diff >= 3) && (diff <= 5));

            if (mirrored) {
                newFrame = (((newFrame + 4)) % 8);
                legs.mirrored = true;
            } else {
                legs.mirrored = false;
            }

            // Legs rows: 21 when crouched or a nest, 19 when running or 20 when running with
            // preferFlee, and 18 otherwise.
            if (((animState == 13) || isGunNest())) {
                row = 21;
            } else {
                if (chasing) {
                    if (preferFlee) {
                        row = 20;
                    } else {
                        row = 19;
                    }
                } else {
                    row = 18;
                }
            }
            short shadowIndex = res.getShort(frameTable[base + row], newFrame);
            legs.playFrame(shadowIndex, false, true);
        }
    }

    /**
     * True in idle state 0, for any gun nest, and during a flag 0x20 flinch in state 17 or 18.
     */
    public final boolean isIdle() {
        return !((super.state != 0) && !isGunNest() &&
                (((flags & 0x20) == 0) ||
                        ((super.state != 17) && (super.state != 18))));
    }

    // Set facing if changed
    public final void setFacing(byte dir) {
        // super.facing is the legs direction; changing it reloads the sprites.
        if (super.facing == dir) {
            return;
        }
        super.facing = dir;
        refreshSprite();
    }

    /**
     * Setting the body direction also clears the gun-nest half step.
     */
    public final void setFacingDir(byte dir) {
        if (facingDir == dir) {
            return;
        }
        flipped = false;
        facingDir = dir;
        refreshSprite();
    }

    // Rotate to face a world position (8 directions, or 16 half steps turned gradually for gun nests)
    public final void turnToward(int targetX, int targetY) {
        // The angle is moved into the range 0 to 2 pi and rounded by adding half a sector before
        // dividing: 51472, an eighth of 411775, gives 8 directions, and 25736 gives 16 half steps
        // for gun nests. For an angle of 102944, (102944 + 25736) / 51472 is 2.5, so the direction
        // is 2.
        int angle = FixedMath.atan2(targetY - super.y, targetX - super.x);
        if (angle < 0) {
            angle += 411775; // 2 pi in fixed point
        }

        int quantized;

        if (!isGunNest()) {
            quantized = FixedMath.div(angle + 25736, 51472);
        } else {
            quantized = FixedMath.div(angle + 12868, 25736);
        }

        boolean flipChosen = false;

        if (isGunNest()) {
            // For a gun nest, the lowest bit of the 16-step code is the half step kept in flipped,
            // and the rest is the direction.
            flipChosen = (quantized & 0x10000) != 0;
            quantized >>= 1;
        }

        int dirIdx = quantized >> 16;
        // Masking with 7 wraps a rounded 8 back to 0 for angles just under 2 pi.
        byte newDir = (byte) (dirIdx & 7);
        if ((newDir == facingDir) && (flipChosen == flipped)) {
            turned = true;
            return;
        }

        // A gun nest moves one half step per 250 ms of turnCounter, the short way round the 16
        // codes. For example, from code 2 toward 15 the gap is 13, so it steps down to code 1,
        // which is direction 0 flipped. Other types snap to the new direction at once.
        if (isGunNest()) {
            turned = false;
            if (turnCounter > 250) {
                turnCounter -= 250;

                int currentCode = (facingDir << 1) + (flipped ? 1 : 0);
                int desiredCode = (newDir << 1) + (flipChosen ? 1 : 0);

                int step;
                if (desiredCode < currentCode) {
                    step = ((currentCode - desiredCode) <= 8) ? -1 : 1;
                } else {
                    step = ((desiredCode - currentCode) <= 8) ? 1 : -1;
                }

                int nextCode = (currentCode + 16 + step) % 16;
                facingDir = (byte) (nextCode >> 1);
                flipped = (nextCode & 1) == 1;
                turned = facingDir == newDir && flipped == flipChosen;
            }

        } else {
            facingDir = newDir;
            flipped = flipChosen;
        }

        refreshSprite();
    }

    // Turn to face a target actor
    public final void faceTarget(Sprite target) {
        // A missing or inactive target leaves the facing unchanged.
        if (target == null || !target.active) {
            return;
        }
        turnToward(target.x, target.y);
    }

    // State transition handler
    public final void onTick(int state) {
        // Re-entering the same state does nothing, except for 17 and 13, so that repeated hits
        // restart the flinch and each shot fires again.
        if (super.state == state && state != 17 && state != 13)
            return;
        // Leaving hidden state 1 makes the actor alive.
        if (super.state == 1) super.alive = true;

        // These defaults apply to every state; each case below overrides only what it needs.
        visible = true;
        chasing = false;
        idleFlag = true;

        switch (state) {
            // Idle crouches in a cover cell and starts a new burst count.
            case 0:
                if (isInCoverCell()) {
                    visible = isAlly();
                    animState = 13;
                } else {
                    animState = 10;
                }
                burstShots = 0;
                break;
            case 2:
            case 3:
                chasing = true;
                animState = 11;
                break;
            case 4:
                chasing = true;
                pendingAttack = true;
                animState = 11;
                break;
            // Firing run: it targets the player, aims, and then shoots in the block after the
            // switch.
            case 5:
                chasing = true;
                animState = alternateRight ? (short) 3 : (short) 4;
                alternateRight = !alternateRight;
                targetSlot = -2;
                aimAtTarget();
                break;
            // Radio call: body column 16 with the legs hidden.
            case 0x0b:
                idleFlag = false;
                chasing = false;
                visible = false;
                animState = 16;
                break;
            case 0x0c:
            case 15:
            case 16:
                idleFlag = false;
                animState = 2;
                break;
            case 13:
                idleFlag = false;
                animState = alternateRight ? (short) 3 : (short) 4;
                alternateRight = !alternateRight;
                break;
            // Reload resets both shot counters; a gun nest keeps its legs hidden.
            case 14:
                shotsSinceReload = 0;
                burstShots = 0;
                idleFlag = false;
                visible = !isGunNest();
                animState = 14;
                break;
            // Hit: column 5 for a forced hit, otherwise alternating columns 0 and 1.
            case 17:
                idleFlag = false;
                visible = false;
                if (forceAttack) {
                    animState = 5;
                    break;
                }
                animState = alternateLeft ? (short) 0 : (short) 1;
                alternateLeft = !alternateLeft;
                break;
            case 18:
                idleFlag = false;
                visible = false;
                break;
            case 19:
                idleFlag = false;
                visible = false;
                animState = 6;
                alertTimer = (short) addRandomJitter(fallBackTime, fallBackSpread);
                break;
            case 20:
                break;
            // Dying sets health to -1. The death column is 5 when forced, 7 after a blocked
            // knockback, and otherwise a random 7, 8 or 9; when dead is set, the drop spawns now.
            case 0x15:
                idleFlag = false;
                visible = false;
                super.health = -1;
                if (forceAttack) {
                    animState = 5;
                } else if (blockedFlag) {
                    animState = 7;
                } else {
                    switch (((Scene) world).game.randomInt(0, 2)) {
                        case 1:
                            animState = 8;
                            break;
                        case 2:
                            animState = 9;
                            break;
                        default:
                            animState = 7;
                            break;
                    }
                }
                if (dead) {
                    fireProjectile();
                }
                break;
            case 0x16:
                idleFlag = false;
                visible = false;
                super.alive = false;
                break;
            case 0x17:
                idleFlag = false;
                visible = false;
                break;
            case 0x18:
                pauseTimer = 0;
                break;
            case 0x19:
                pauseTimer = (short) addRandomJitter(burstPause, burstPauseSpread);
                break;
            // Any other state, including 1, leaves the state unchanged.
            default:
                return;
        }
        super.state = state;
        refreshSprite();
        // Bounds for actors that are not gun nests follow the pose: idle in cover uses a 16 by 24
        // box with the aim 16 pixels up, and every other pose uses 12 by 28 with no aim offset.
        if (!isGunNest()) {
            if ((super.state == 0) && isInCoverCell()) {
                aimOffsetX = 0;
                super.aimOffsetY = -(16 << 16);
                setBounds(-8, -24, 16, 24);
            } else {
                aimOffsetX = 0;
                super.aimOffsetY = 0;
                setBounds(-6, -28, 12, 28);
            }
        }
        super.stateTime = 0;
        // Becoming dead reports the actor to the world and deactivates it.
        if (super.state == 0x16) {
            world.onActorDestroyed(this);
            deactivate();
            return;
        }

        // States 13 and 5 shoot on entry.
        if ((super.state == 13) || (super.state == 5)) {
            fireAtTarget();
            return;
        }
        // Reload waits 3000 ms for a gun nest, and otherwise the duration of the reload animation.
        if (super.state == 14) {
            if (isGunNest()) {
                attackWait = 3000;
                return;
            }
            attackWait = (short) super.sequencer.getDuration();
        }
    }

    // Damage callback
    public final void onCollide(int damage, int hitKind, Sprite attacker) {
        // Dying actors, and hidden ones in state 1, ignore damage. A gun nest is first turned back
        // into a soldier.
        if ((isDying()) || (super.state == 1)) {
            return;
        }
        if (isGunNest()) {
            recover();
        }
        super.health -= damage;
        // The damage is added both to the world tally and to fleeCounter.
        world.shotCount += damage;
        fleeCounter += damage;
        canAttack = false;
        int dx;
        int dy;
        int dist;
        boolean flag = false;

        // The selected actor, when hit by the player, dies at once with the forced animation.
        if (world.hasSelection() && (world.getSelectedActor() == this) && (attacker != null)) {
            if (attacker.type == 1) {
                flag = true;
                world.hitCount++;
                forceAttack = true;
                super.health = 0;
            }
        }

        // A hit that leaves health, keeps the damage total below flinchDamage and does not land
        // while busy only spawns a -2 effect near the actor. Its x offset is within half the
        // player's width either side; its y offset runs from two down to one third of the player's
        // height above. With boundHeight 30, the y offset is -20 to -11 pixels.
        if ((super.health > 0) && (fleeCounter < flinchDamage) && !isBusy()) {
            int spreadY = ((Sprite) world.player).boundHeight / 3;
            int spreadX = ((Sprite) world.player).boundWidth;
            world.spawnStaticAt(-2,
                    super.x + (((Scene) world).game.randomInt(0, Integer.MAX_VALUE) % spreadX - (spreadX >> 1) << 16),
                    super.y + (((Scene) world).game.randomInt(0, Integer.MAX_VALUE) % spreadY - spreadY * 2 << 16));
            return;
        }

        // The knockback comes from the player when there is no attacker, or for a type -3 attacker
        // within 8 pixels (squared distance under 64); otherwise it comes from the attacker. The
        // actor turns to face that source.
        if (attacker != null) {
            dx = super.x - attacker.x;
            dy = super.y - attacker.y;
            int distSq = ((dx >> 16) * (dx >> 16)) + ((dy >> 16) * (dy >> 16));
            if ((distSq < (8 << 3)) && (attacker.type == -3)) {
                dx = super.x - ((Sprite) world.player).x;
                dy = super.y - ((Sprite) world.player).y;
                faceTarget(world.player);
                setFacing(facingDir);
            } else {
                faceTarget(attacker);
                setFacing(facingDir);
            }
        } else {
            dx = super.x - ((Sprite) world.player).x;
            dy = super.y - ((Sprite) world.player).y;
            faceTarget(world.player);
            setFacing(facingDir);
        }

        // dist is in 8.8, so dividing the 16.16 offsets by it gives 256 times the unit vector, and
        // >> 8 brings that back to 16.16.
        dist = FixedMath.magnitude((dx >> 8), (dy >> 8));
        // The push applies only when the source is more than 8 pixels away, the hit is not an
        // instant kill, and isStateTwoOrThree(hitKind), hitKind 1 or an uncovered attacker allows
        // it.
        if ((dist > (8 << 8)) && !flag && ((isStateTwoOrThree(hitKind) ||
                (hitKind == 1) ||
                ((attacker != null) && !isCoveredFrom(attacker.x, attacker.y))))) {
            int sx = FixedMath.div(dx, dist) >> 8;
            int sy = FixedMath.div(dy, dist) >> 8;
            // The push is damage / bodyMass pixels along the unit vector, capped at 8 pixels per
            // axis. Damage 20 and bodyMass 5 straight along x push 4 pixels.
            int intensity = damage << 16;
            int mass = bodyMass << 16;
            int pushX = FixedMath.div(FixedMath.mul(sx, intensity), mass);
            int pushY = FixedMath.div(FixedMath.mul(sy, intensity), mass);

            steerBy(Math.abs(pushX) > (8 << 16) ? ((8 << 16) * ((pushX > 0) ? 1 : -1)) : pushX,
                    Math.abs(pushY) > (8 << 16) ? ((8 << 16) * ((pushY > 0) ? 1 : -1)) : pushY);
        }

        // The hit ends in dying or a flinch, and the small-hit tally restarts.
        if (super.health <= 0) {
            onTick(0x15);
        } else {
            onTick(0x11);
        }
        fleeCounter = 0;
    }

    /**
     * Sets the movement goal in 16.16 fixed point.
     */
    public final void setTarget(int x, int y) {
        lastX = x;
        lastY = y;
    }

    // Route to a specific path node
    public final void selectPathNode(int index) {
        // Path points are in pixels and are converted to fixed point here.
        TileMap map = world.levelSet.sprites[world.levelIndex];
        pathIndex = (short) index;
        setTarget(map.pointX(super.path, pathIndex) << 16, map.pointY(super.path, pathIndex) << 16);
    }

    // Route to a specific route waypoint (cell centre)
    public final void selectRoutePoint(int index) {
        // The goal is the centre of the route cell: its pixel position plus half a cell, shifted
        // to fixed point.
        TileMap map = world.levelSet.sprites[world.levelIndex];
        waypointIndex = (short) index;
        setTarget(map.toPixel(route[(waypointIndex << 1) + 0]) + (map.cellSize >> 1) << 16,
                map.toPixel(route[(waypointIndex << 1) + 1]) + (map.cellSize >> 1) << 16);
    }

    // Triggers the spawner, or starts the search timer or the patrol
    public final void onIdleTick() {
        // A spawner waiting in state 24 starts summoning. Other actors either start a jittered
        // wake timer or begin searching now.
        if (isSpawner()) {
            if (super.state == 24) {
                onTick(25);
            }
        } else if (wakeDelay > 0) {
            wakeTimer = (short) addRandomJitter(wakeDelay, wakeSpread);
        } else {
            resetSearch();
        }
    }

    // Reset search state and start the patrol path if there is one
    public final void resetSearch() {
        // Clears the wake and shot counters; with a one-shot path, walking starts at node 0.
        wakeTimer = 0;
        shotsSinceReload = 0;
        burstShots = 0;
        if (hasPath()) {
            selectPathNode(0);
            onTick(2);
        }
    }

    // Picks a patrol point to move to, out of the target's line or in it, and routes there
    public final void searchTarget(boolean retreat) {
        // Restarts the repositioning timer with a new jittered interval, even when there is no
        // target.
        repathTimer = 0;
        repathInterval = (short) addRandomJitter(repositionTime, repositionSpread);
        Sprite target = getTarget();
        int targetX;
        int targetY;
        if (target == null) {
            return;
        }
        targetX = target.x;
        targetY = target.y;

        TileMap map = world.levelSet.sprites[world.levelIndex];
        int curX = super.x >> 16;
        int curY = super.y >> 16;
        int cellX = map.toCell(curX);
        int cellY = map.toCell(curY);

        int bestDistSq = -1;
        int fleeDistSq = -1;
        int bestIndex = -1;
        int fleeIndex = -1;

        // One search in four is a far pick: the point must be over 100 pixels from this actor and
        // need not lie on a layer-2 cell. minDistSq is also the closest a point may be to the
        // target: 100 pixels on a far pick, otherwise 35.
        boolean farPick = ((Scene) world).game.randomInt(0, 99) < 25;
        int minDistSq = farPick ? (100 * 100) : (35 * 35);
        int count = map.pointCount(super.path);

        for (int i = 0; i < count; i++) {
            // The current node is never picked again.
            if (i == pathIndex) {
                continue;
            }

            int px = map.pointX(super.path, i);
            int py = map.pointY(super.path, i);
            int pointX = px << 16;
            int pointY = py << 16;
            boolean pointReachable = map.cellValue(map.toCell(px), map.toCell(py), 2) != -1;

            if (pointReachable || retreat || farPick) {
                int dx = curX - px;
                int dy = curY - py;
                int distSq = dx * dx + dy * dy;

                // Only points within 240 pixels of this actor count.
                if ((distSq < (240 * 240)) && (!farPick || (distSq > minDistSq))) {
                    boolean targetBlocked;
                    // When retreating, a point is preferred if isCovered(point, target) is false.
                    // Otherwise it is preferred if isCovered(target, point) is true or the flag-4
                    // map line from the target is blocked.
                    if (retreat) {
                        targetBlocked = !isCovered(pointX, pointY, targetX, targetY);
                    } else {
                        targetBlocked = !(!isCovered(targetX, targetY, pointX, pointY)
                                && map.hasLineOfSight(targetX, targetY, pointX, pointY, 4));
                    }

                    int tdx = (targetX >> 16) - px;
                    int tdy = (targetY >> 16) - py;
                    // A point too close to the target is skipped if it is not preferred or this is
                    // a far pick; a preferred one is kept only as a fallback.
                    if ((tdx * tdx + tdy * tdy) <= minDistSq) {
                        if (!targetBlocked || farPick) {
                            continue;
                        }
                        targetBlocked = false;
                    }
                    // The nearest preferred point becomes the best. A best point that gets
                    // replaced can become the fallback, which is otherwise the nearest remaining
                    // point.
                    if (targetBlocked && (bestDistSq == -1 || distSq < bestDistSq)) {
                        if ((fleeDistSq == -1) || (bestDistSq < fleeDistSq)) {
                            fleeDistSq = bestDistSq;
                            fleeIndex = bestIndex;
                        }
                        bestDistSq = distSq;
                        bestIndex = i;
                    } else if ((fleeDistSq == -1) || (distSq < fleeDistSq)) {
                        fleeDistSq = distSq;
                        fleeIndex = i;
                    }
                }
            }
        }

        // The best point wins over the fallback. The target's cell is marked before findPath, and
        // the walk starts only if a route comes back; followingRoute is set only for non-retreat
        // searches.
        int pick = (bestIndex != -1) ? bestIndex : fleeIndex;
        if (pick != -1) {
            int goalCol = map.toCell(map.pointX(super.path, pick));
            int goalRow = map.toCell(map.pointY(super.path, pick));
            pathIndex = (short) pick;

            map.clearMarks();
            map.markCell(map.toCell(targetX >> 16), map.toCell(targetY >> 16));
            route = map.findPath(cellX, cellY, goalCol, goalRow);

            if (route != null && route.length > 0) {
                selectRoutePoint(0);
                followingRoute = !retreat;
                onTick(2);
            }
        }
    }

    // Check whether another soldier stands within 24 pixels of the point
    public final boolean isBlockedAt(int px, int py) {
        // Used by chooseAttackPoint; inactive soldiers and this actor itself are skipped.
        TileMap map = world.levelSet.sprites[world.levelIndex];
        Monster[] soldiers = world.soldiers;

        for (int i = 0; i < soldiers.length; i++) {
            Sprite soldier = soldiers[i];
            if (soldier.active && soldier.id != super.id) {
                if (map.hasLineOfSightWithin(soldier.x >> 16, soldier.y >> 16, px, py, 24)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Check whether a grid cell is taken or claimed as route end by another soldier
    public final boolean isOccupied(int col, int row) {
        // Used by planRoute: a cell counts as taken when another active soldier stands in it or
        // ends its route there.
        TileMap map = world.levelSet.sprites[world.levelIndex];
        Monster[] soldiers = world.soldiers;

        for (int i = 0; i < soldiers.length; i++) {
            Monster sp = soldiers[i];
            if (!sp.active || sp.id == super.id) {
                continue;
            }
            if ((map.toCell(sp.x >> 16) == col) && (map.toCell(sp.y >> 16) == row)) {
                return true;
            }
            int[] spRoute = sp.route;
            if ((spRoute != null) && (spRoute.length != 0) &&
                    (spRoute[spRoute.length - 2] == col) &&
                    (spRoute[spRoute.length - 1] == row)) {
                return true;
            }
        }
        return false;
    }

    // Scan all actors for the nearest hostile target
    public final void pickBestTarget() {
        // The candidates are the soldiers plus, for enemies only, the player as slot -2. Soldiers
        // must be alive and on the other side. No candidate may be dying or dead, and a gun nest
        // also needs the candidate inside its arc. The nearest within sightRange wins, the first
        // one on ties; if none is found, the slot becomes -1.
        Monster[] soldiers = world.soldiers;
        int attackRangeSq = sightRange * sightRange;
        int bestDistSq = -1;
        int bestSlot = -1;
        int candidateCount = soldiers.length + (isEnemy() ? 1 : 0);

        for (int i = 0; i < candidateCount; i++) {
            Sprite candidate;
            int slot;
            boolean underAttack;

            if (i == soldiers.length) {
                candidate = world.player;
                slot = -2;
                underAttack = true;
            } else {
                candidate = soldiers[i];
                slot = candidate.id;
                underAttack = candidate.isAlly() != isAlly();
            }

            if (!candidate.active) {
                continue;
            }
            if ((slot != -2) && !candidate.alive) {
                continue;
            }
            if (candidate.isDying() || candidate.isDead() || !underAttack) {
                continue;
            }

            int dx = (super.x - candidate.x) >> 16;
            int dy = (super.y - candidate.y) >> 16;
            boolean inBehind = (!isGunNest() || isInFiringArc(candidate.x, candidate.y));

            if (!inBehind) {
                continue;
            }
            int distSq = dx * dx + dy * dy;
            if ((distSq < attackRangeSq) && ((bestDistSq == -1) || (distSq < bestDistSq))) {
                bestDistSq = distSq;
                bestSlot = slot;
            }
        }
        targetSlot = bestSlot;
    }

    // Get actor by targetSlot
    public final Sprite getTarget() {
        // A target that is inactive, dead or dying is dropped and the slot cleared to -1, so
        // callers get either a usable target or null.
        Sprite target = null;
        if (targetSlot == -2) {
            target = world.player;
        } else if (targetSlot != -1) {
            int idx = world.findSoldierByIndex(targetSlot);
            Monster[] soldiers = world.soldiers;
            if ((idx >= 0) && (idx < soldiers.length)) {
                target = soldiers[idx];
            }
        }
        if ((target != null) && (!target.active || target.isDead() || target.isDying())) {
            target = null;
            targetSlot = -1;
        }
        return target;
    }

    // Attempt attack against current target
    public final void tryAttack() {
        // With no target the actor goes idle. A zero aim time fires at once; flag 2 starts the
        // beam and resumes from savedWait; otherwise the actor aims in state 12.
        Sprite target = getTarget();
        if (target != null) {
            aimAtTarget();
            if ((burstShots == 0) && (firstAimTime == 0) ||
                    ((burstShots > 0) && (nextAimTime == 0))) {
                onTick(0x0d);
                return;
            }
            if ((flags & 2) != 0) {
                onTick(0x0f);
                super.stateTime = savedWait;
                return;
            }
            onTick(12);
            return;
        }
        onTick(0);
    }

    // Set targetX/targetY from target + facing
    public final void aimAtTarget() {
        // Dereferences the target, so a target must exist when this is called. The aim point is
        // the target's position plus its aim offset.
        Sprite target = getTarget();
        targetX = target.x + target.aimOffsetX;
        targetY = target.y + target.aimOffsetY;
        faceTarget(target);
        setFacing(facingDir);
    }

    // Fires at the current target: hits it on a successful roll, spawns impact effects and plays the sound
    public final void fireAtTarget() {
        // Needs a current target. A hit requires a roll under hitChance, a target not taking cover
        // from this actor, an aim point inside the target's box, and turned. Against the player it
        // also needs the player not aiming and no block; a gun nest cannot hit an ally in state
        // 17.
        Sprite target;
        target = getTarget();
        Player player;
        player = world.player;

        boolean isAiming;
        isAiming = ((target.type == 1) && player.isAiming());

        boolean blocked = false;
        if (target.type == 1) {
            // Against the player, facingRight without world.dirty blocks the shot; otherwise the
            // world's line check decides.
            if ((player.facingRight && (!world.dirty))) {
                blocked = true;
            } else {
                blocked = world.lineBlocked(target.x, target.y, super.x, super.y, this);
            }
        }

        boolean sameGroup;
        sameGroup = ((isGunNest() && target.isAlly()) && (target.state == 0x11));

        boolean inHitReach;
        inHitReach = ((((Scene) world).game.randomInt(0, 99) < hitChance) && !target.takesCoverFrom(super.x, super.y) &&
                target.isPointInBox(targetX >> 16, targetY >> 16, 1, 1) &&
                !isAiming && !blocked && !sameGroup && (turned));

        boolean shouldMove;
        shouldMove = ((flags & 1) != 0);
        int moveDist = hitDamage;
        int distInPixels = 0;
        // The distance is needed for damage falloff (flag 1) and for a miss by a gun nest that is
        // still turning.
        if ((shouldMove && inHitReach) ||
                ((!inHitReach) && (isGunNest() && !turned))) {
            int dx = super.x - target.x >> 16;
            int dy = super.y - target.y >> 16;
            distInPixels = FixedMath.sqrt((dx * dx + dy * dy) << 8) >> 12;
        }

        if (inHitReach) {
            // With flag 1, damage falls with distance, capped one pixel short of fireRange.
            // hitDamage 30, fireRange 100 and distance 40 give 30 * 60 / 100 = 18; at 99 pixels it
            // rounds down to 0.
            if (shouldMove) {
                if (distInPixels >= fireRange) {
                    distInPixels = fireRange - 1;
                }
                moveDist = moveDist * (fireRange - distInPixels) / fireRange;
            }
            target.onCollide(moveDist, 0, this);
            idleCounter = 0;
        } else {
            ++idleCounter;
            // A gun nest that is still turning misses along its current facing at the target's
            // distance, with angle = half-step code times 25736.
            if (isGunNest() && !turned) {
                int angle = ((facingDir << 1) + (flipped ? 1 : 0)) * 25736;
                int length = distInPixels << 16;
                int offsetAlongX = FixedMath.mul(FixedMath.cos(angle), length);
                int offsetAlongY = FixedMath.mul(FixedMath.sin(angle), length);
                targetX = super.x + offsetAlongX;
                targetY = super.y + offsetAlongY;
            }
        }
        int randX = 0;
        int randY = 0;
        // A miss throws one -1 impact, and flag 1 types throw four, each within 12 pixels of the
        // aim point; a hit without flag 1 throws none.
        if (!inHitReach || shouldMove) {
            int loopCount = shouldMove ? 4 : 1;
            for (int i = 0; i < loopCount; ++i) {
                randX = ((Scene) world).game.randomInt(-12, 12) << 16;
                randY = ((Scene) world).game.randomInt(-12, 12) << 16;
                world.spawnStaticAt(-1, targetX + randX, targetY + randY);
            }
        }

        Renderer renderer;
        renderer = world.resources;
        int originX;
        int originY;
        originX = 0;
        originY = 0;

        int frame;
        frame = super.sequencer.frame;
        int pose;
        pose = super.sequencer.pose;
        // The muzzle is the renderer point of the current pose and frame, or 0,0 when the frame
        // has none. The trail to the aim point, plus the last impact jitter, is drawn only without
        // flag 1.
        if (renderer.hasPoint(pose, frame) != 0) {
            int frameX;
            frameX = renderer.pointX(pose, frame, 0);
            int frameY;
            frameY = renderer.pointY(pose, frame, 0);
            originX = (super.x >> 16) + frameX;
            originY = (super.y >> 16) + frameY;
        }
        if ((!shouldMove)) {
            world.addTrail(originX << 16, originY << 16,
                    targetX + randX, targetY + randY);
        }
        // The shot sound plays unless flag 8 is set and the sound is already playing.
        if ((!((Scene) world).game.sound.isPlaying(0)) || ((flags & 8) == 0)) {
            ((Scene) world).game.sound.play(0);
        }
        // Each shot sets the pause and counts toward both the burst and the reload.
        pauseTimer = (short) addRandomJitter(burstPause, burstPauseSpread);
        ++burstShots;
        ++shotsSinceReload;
    }

    // Pushes the actor by the given offset, sliding along obstacles
    public final void steerBy(int deltaX, int deltaY) {
        // map.slide writes the resolved position into the array and reports a hit, which is kept
        // in blockedFlag for the death animation.
        TileMap map;
        map = world.levelSet.sprites[world.levelIndex];

        int[] position;
        position = new int[]{0, 0};
        blockedFlag = map.slide(position, super.x + deltaX, super.y + deltaY,
                super.x, super.y, this.drawOffsetX, this.drawOffsetY,
                this.hitboxWidth, this.hitboxHeight, 1);
        setPosition(position[0], position[1]);
    }

    // Whether the point lies in the quadrant this type can fire into
    public final boolean isInFiringArc(int targetX, int targetY) {
        // dx and dy run from the target to this actor. Default types cover targets with larger or
        // equal x and y. Type 13 covers targets with smaller or equal x and larger or equal y.
        // Type 11 covers a 90-degree cone where the target's y gain is at least its x distance.
        int dx = super.x - targetX;
        int dy = super.y - targetY;
        switch (type) {
            case 11:
                return ((dx < 0) && (dy <= dx)) ||
                        ((dx == 0) && (dy <= 0)) ||
                        ((dx > 0) && (dy <= -dx));

            case 13:
                return (dx >= 0) && (dy <= 0);

            default:
                return (dx <= 0) && (dy <= 0);
        }
    }

    /**
     * When spawnStaticAt returns -1, nothing happens. Otherwise a type -16 static is left at the
     * spot, facing by nest type, and the actor moves up by the static's height. It then respawns
     * as type 5, keeping the values from loadStats, because spawn does not reload them.
     */
    public final void recover() {
        int index;
        index = world.spawnStaticAt(-16, super.x, super.y);

        if (index == -1) {
            return;
        }
        int dir = 2;
        switch (type) {
            case 12:
                dir = 1;
                break;
            case 13:
                dir = 3;
                break;
            default:
                break;
        }
        Sprite spawned;
        spawned = world.statics[index];
        spawned.setFacing((byte) dir);
        setPosition(super.x, super.y - (spawned.boundHeight << 16));
        setHeightOffset(0);
        setBounds(-6, -28, 12, 28);
        offsetX = 0;
        offsetY = -(25 << 16);
        spawn(5);
        setFacing(world.unitData);
    }

    public final void fireProjectile() {
        int effectType;
        effectType = -1;
        switch (drop) {
            case 1:
                effectType = -7;
                break;
            case 2:
                effectType = -8;
                break;
            case 3:
                effectType = -9;
                break;
            case 4:
                effectType = -10;
                break;
            default:
                break;
        }
        if (effectType != -1) {
            world.spawnStatic(effectType, super.x, super.y);
        }
    }

    /**
     * The helper shares this actor's path and gets wake stage 0, so hasPath holds when a path
     * exists and resetSearch starts it walking. This actor then targets the helper's id, which
     * spawner state 25 and the radio checks in tickAi read.
     */
    public final void summonHelper(int helperType) {
        Monster special = world.spawnSoldier(helperType, super.x, super.y, super.path, super.wakeStage);
        if (special != null) {
            ((Sprite) special).wakeStage = 0;
            special.resetSearch();
            targetSlot = ((Sprite) special).id;
        }
    }

    /**
     * If not blocked, the actor goes idle; if blocked, it goes to state 23, where update and draw
     * do nothing.
     */
    public final void onAlert(boolean isBlocked) {
        if (!isBlocked) {
            onTick(0);
            return;
        }
        onTick(0x17);
    }

    // Picks a nearby spot to step to, toward, away from or beside the target
    public final void chooseAttackPoint() {
        // Does nothing without a target.
        Sprite target;
        target = getTarget();

        if (target == null) {
            return;
        }
        TileMap map;
        map = world.levelSet.sprites[world.levelIndex];

        int currentX;
        currentX = super.x;
        int currentY;
        currentY = super.y;
        int bestX = currentX;
        int bestY = currentY;

        int dx;
        dx = target.x - currentX;
        int dy;
        dy = target.y - currentY;
        int dist;
        // dist is rebuilt in 16.16 from an 8.8 magnitude, and normDX and normDY form the unit
        // vector toward the target.
        dist = FixedMath.magnitude((dx >> 8), (dy >> 8)) << 8;
        int normDX;
        normDX = FixedMath.div(dx, dist);
        int normDY;
        normDY = FixedMath.div(dy, dist);
        int nearLimit = fireRange << 14;
        int farLimit = (fireRange * 3) / 4 << 16;
        boolean checkIter;
        boolean check2;
        if (dist < nearLimit) {
            checkIter = true;
            check2 = true;
        } else if (dist > farLimit) {
            checkIter = true;
            check2 = false;
        } else {
            checkIter = ((Scene) world).game.randomInt(0, 99) < 30;
            check2 = ((Scene) world).game.randomInt(0, 99) < 50;
        }
        boolean atPos = isInCoverCell();
        // Steps are 16 pixels long, or a random 16 to 64 pixels when more than two forced moves
        // remain and the actor is out of cover.
        int bias = (blockedCounter > 2) && !atPos ? ((Scene) world).game.randomInt(16, 64) << 16 : (1 << 20);
        int stepX = FixedMath.mul(normDX, bias);
        int stepY = FixedMath.mul(normDY, bias);

        short chosen = -1;

        // The four passes flip check2 on every pass and checkIter after the second, so all four
        // directions are tried, starting with the preferred one. slot packs them as bits 1 and 2,
        // and opposite flips bit 2, which is the reverse of that move.
        for (int pass = 0; pass < 4; ++pass) {
            int slot = (checkIter ? 1 : 0) | (check2 ? 2 : 0);
            int opposite = (checkIter ? 1 : 0) | (check2 ? 0 : 2);
            int xDelta;
            int yDelta;
            if (checkIter) {
                if (check2) {
                    xDelta = -stepX;
                    yDelta = -stepY;
                } else {
                    xDelta = stepX;
                    yDelta = stepY;
                }
            } else if (check2) {
                xDelta = stepY;
                yDelta = -stepX;
            } else {
                xDelta = -stepY;
                yDelta = stepX;
            }
            int[] setting = new int[]{0, 0};
            map.slide(setting, currentX + xDelta, currentY + yDelta,
                    currentX, currentY, this.drawOffsetX, this.drawOffsetY,
                    this.hitboxWidth, this.hitboxHeight, 1);
            int slideX = setting[0];
            int slideY = setting[1];
            // A try counts when the slide moves at least 4 pixels (1 << 18, summed over both axes)
            // and no soldier stands within 24 pixels. A step toward must also fail the nearLimit
            // sight check to the target, a step away must pass the farLimit check, and the move
            // must not reverse the last one.
            if ((Math.abs(currentX - slideX) + Math.abs(currentY - slideY) >= 1 << 18)
                    && !isBlockedAt(slideX >> 16, slideY >> 16)
                    && (!checkIter
                    || !check2 && !map.hasLineOfSightWithin(slideX >> 16, slideY >> 16,
                            target.x >> 16, target.y >> 16, nearLimit >> 16)
                    || check2 && map.hasLineOfSightWithin(slideX >> 16, slideY >> 16,
                            target.x >> 16, target.y >> 16, farLimit >> 16))
                    && (lastSlot != opposite)) {
                // The first valid spot is kept if it is on a layer-2 cell or the actor is out of
                // cover. The compound test below reduces to standable, so any standable spot is
                // taken and ends the search.
                boolean standable;
                standable = map.cellValue(map.toCell(slideX >> 16), map.toCell(slideY >> 16), 2) != -1;
                boolean flag5 = false;
                boolean exit = false;
                if ((bestX == currentX) && bestY == currentY && (standable || !atPos)) {
                    flag5 = true;
                }
                if ((standable || !seesTarget && map.hasLineOfSight(currentX, currentY, slideX, slideY, 4)
                        || !target.isCoveredFrom(slideX, slideY)) && standable) {
                    flag5 = true;
                    exit = true;
                }
                if (flag5) {
                    chosen = (short) slot;
                    bestX = slideX;
                    bestY = slideY;
                }
                if (exit) {
                    break;
                }
            }
            if (pass == 1) {
                checkIter = !checkIter;
            }
            check2 = !check2;
        }
        // If no spot is found, lastSlot is cleared; otherwise the move starts in state 3.
        if ((bestX == currentX) && bestY == currentY) {
            lastSlot = (short) -1;
            return;
        }
        lastSlot = chosen;
        setTarget(bestX, bestY);
        onTick(3);
    }

    // Direct movement toward target
    public final void startFollow() {
        // Chases the target's current position in state 4, which also sets pendingAttack;
        // resetLastPos stops the chase within one cell of the player.
        Sprite target = getTarget();
        if (target == null) {
            return;
        }
        resetLastPos = true;
        setTarget(target.x, target.y);
        onTick(4);
    }

    // AI tick: escorting, flanking and repositioning; returns true if the state changed
    public final boolean tickAi(int deltaTime, boolean attackOnly) {
        // A used-up wake timer is consumed here by resetSearch when attackOnly is set.
        int oldState = super.state;
        Sprite target = getTarget();
        if ((wakeTimer < 0) && attackOnly) {
            resetSearch();
        } else if (isEscort()) {
            Player player = world.player;
            int dx = (((Sprite) player).x - super.x) >> 16;
            int dy = (((Sprite) player).y - super.y) >> 16;
            int distSq = dx * dx + dy * dy;

            // The player counts as moved when its direction or fixed-point position differs from
            // the last planRoute.
            boolean playerMoved = ((lastTargetType != player.getDirection()) ||
                    (lastTargetX != ((Sprite) player).x) || (lastTargetY != ((Sprite) player).y));

            if (routeStale && playerMoved) {
                routeStale = false;
            }
            if (followingRoute && ((route == null) || (route.length == 0))) {
                followingRoute = false;
            }

            boolean onMap = isInCoverCell();
            // The escort's timer grows, up to 300 ms, while it is neither on a route nor stale and
            // is too far away without a target, within 16 pixels, out of a cover cell, or unable
            // to shoot a seen target. It also grows when targetless and out of cover after the
            // player moved, and when off screen. Any other frame resets it; at 300 ms an
            // attackOnly tick replans.
            if ((!followingRoute && !routeStale &&
                    ((distSq > (60 * 60) && target == null) || distSq < (16 * 16) || !onMap || (seesTarget && !canAttack)))
                    || (target == null && !onMap && playerMoved)
                    || !isOnScreen()) {
                if (aggroTimer < 300) {
                    aggroTimer += deltaTime;
                }
            } else {
                aggroTimer = 0;
            }
            if (attackOnly && (aggroTimer >= 300)) {
                aggroTimer = 0;
                planRoute();
            }
        } else if ((flags & 0x100) != 0) {
            if (repathTimer < repathInterval) {
                repathTimer += deltaTime;
            }
            if ((aggroTimer > 0) && (aggroTimer < (1000 * 8))) {
                aggroTimer += deltaTime;
            }
            if (followingRoute && ((route == null) || (route.length == 0))) {
                followingRoute = false;
            }

            // After twice shotsPerBurst misses and a due interval, the actor retreats. A due
            // interval, lost cover or an uncovered target makes it reposition instead.
            int limit = shotsPerBurst << 1;
            if (((attackOnly) && (repathTimer >= repathInterval) && (idleCounter >= limit))) {
                idleCounter = 0;
                searchTarget(true);
            } else if (attackOnly && ((repathTimer >= repathInterval) || !isInCoverCell() ||
                    ((target != null) && !isCoveredFrom(target.x, target.y)))) {
                searchTarget(false);
            } else if ((super.state != 11) && (aggroTimer == 0)) {
                Monster[] specials = world.specials;
                int slotCount = 0;
                int activeCount = 0;

                for (int i = 0; i < specials.length; i++) {
                    Monster sp = specials[i];
                    if (sp.active && (sp.type == 21)) {
                        slotCount++;
                        if (sp.getTarget() != null) {
                            activeCount++;
                        }
                    }
                }

                if ((slotCount >= 1) && (activeCount <= (slotCount == 1 ? 0 : 1))) {
                    aggroTimer = 1;
                }
            } else if (attackOnly && (aggroTimer >= (1000 * 8)) && (world.target == null)) {
                aggroTimer = 0;
                world.onTargetChosen(this);
                onTick(0x0b);
            }

        } else {
            // Types with no path, no patrol and no gun nest reposition through chooseAttackPoint.
            // Six misses with a target, with no moves pending and out of cover, force four moves.
            // Otherwise every jittered interval spent on screen grants two. Each attackOnly tick
            // uses one.
            if (!hasPath() && !canPatrol() && !isGunNest()) {
                if (idleCounter >= 6 && target != null) {
                    if (!((blockedCounter != 0) || isInCoverCell())) {
                        blockedCounter = 4;
                        lastSlot = -1;
                        idleCounter = 0;
                    }
                }
                aggroTimer = 0;
                if (isOnScreen()) {
                    if (repathTimer < repathInterval) {
                        repathTimer += deltaTime;
                    }
                } else {
                    repathTimer = 0;
                }
                if ((blockedCounter <= 0) && (repathTimer >= repathInterval)) {
                    repathInterval = (short) addRandomJitter(repositionTime, repositionSpread);
                    blockedCounter = 2;
                    repathTimer = 0;
                }
                if ((attackOnly) && (blockedCounter > 0)) {
                    chooseAttackPoint();
                    blockedCounter--;
                }
            }
        }
        // True when any branch changed the state; callers use it to skip their own step.
        return oldState != super.state;
    }

    // Routes to a free cell around the player, on the side picked from the player's direction
    public final void planRoute() {
        // context is the centre of the previous route's end cell, or 0,0 when there is no route.
        TileMap map = world.levelSet.sprites[world.levelIndex];
        int contextX = 0;
        int contextY = 0;
        if ((route != null) && (route.length > 0)) {
            contextX = map.toPixel(route[route.length - 2]) + (map.cellSize >> 1);
            contextY = map.toPixel(route[route.length - 1]) + (map.cellSize >> 1);
        }

        Player player = world.player;
        // sameTarget keeps the old goal while a route is followed; rerouteStale keeps a stale goal
        // when the player has neither moved nor turned.
        boolean sameTarget = ((followingRoute) && (route != null) &&
                (waypointIndex < (route.length >> 1)));
        boolean rerouteStale = ((routeStale) && (lastTargetType == player.getDirection())
                && (lastTargetX == ((Sprite) player).x) && (lastTargetY == ((Sprite) player).y));

        // All route state is cleared, and the player's direction and position are recorded, before
        // the new search.
        route = null;
        waypointIndex = -1;
        resetLastPos = false;
        followingRoute = false;
        routeStale = false;
        lastTargetType = player.getDirection();
        lastTargetX = ((Sprite) player).x;
        lastTargetY = ((Sprite) player).y;
        int startX = super.x >> 16;
        int startY = super.y >> 16;
        int px = startX;
        int py = startY;
        int playerX = ((Sprite) player).x >> 16;
        int playerY = ((Sprite) player).y >> 16;
        int goalCol = map.toCell(playerX);
        int goalRow = map.toCell(playerY);
        int whichLOS = lastTargetType;

        boolean firstEscort = (type == 17);
        boolean secondEscort = (type == 18);

        if (firstEscort) {
            whichLOS = dirTableA[whichLOS];
        }
        if (secondEscort) {
            whichLOS = dirTableB[whichLOS];
        }

        // Odd directions use the 14 pairs of stepTableB and even ones the 13 pairs of stepTableA.
        // The switch below rotates or mirrors each pair for the direction, and direction 0 takes
        // the pair as it is.
        boolean reverse = (whichLOS & 1) != 0;
        int stepCount1 = reverse ? 14 : 13;
        short[] steps = reverse ? stepTableB : stepTableA;
        int col = 0;
        int row = 0;
        int bestDx = 0;
        int bestDy = 0;
        // With a target, a cell qualifies only if its layer-2 value is the map direction to the
        // target or one step either side; for direction 0 that means 7, 0 or 1.
        int targetAngle = -1;
        int targetAngleAfter = -1;
        int targetAngleBefore = -1;
        Sprite target = getTarget();
        if (target != null) {
            targetAngle = map.directionTo(super.x, super.y, target.x, target.y);
            targetAngleAfter = (targetAngle + 8 + 1) % 8;
            targetAngleBefore = (targetAngle + 8 - 1) % 8;
        }
        // After the first scan of the statics, later steps scan again only if a projectile was
        // seen.
        boolean checkStatics = true;

        int i;
        for (i = 0; i < stepCount1; ++i) {
            int iX = i << 1;
            int iY = iX + 1;
            int dx;
            int dy;

            switch (whichLOS) {
                case 1:
                    dx = steps[iX];
                    dy = steps[iY];
                    break;
                case 2:
                    dx = steps[iY];
                    dy = steps[iX];
                    break;
                case 3:
                    dx = -steps[iX];
                    dy = steps[iY];
                    break;
                case 4:
                    dx = -steps[iX];
                    dy = steps[iY];
                    break;
                case 5:
                    dx = -steps[iX];
                    dy = -steps[iY];
                    break;
                case 6:
                    dx = steps[iY];
                    dy = -steps[iX];
                    break;
                case 7:
                    dx = steps[iX];
                    dy = -steps[iY];
                    break;
                default:
                    dx = steps[iX];
                    dy = steps[iY];
                    break;
            }
            if ((dx != 0) || dy != 0) {
                col = goalCol + dx;
                row = goalRow + dy;
                // Offsets are tried in table order around the player's cell, skipping cells taken
                // by other soldiers or outside the map.
                if (!isOccupied(col, row) &&
                        (col >= 0) &&
                        (row >= 0) &&
                        (col < map.width) &&
                        (row < map.height)) {
                    boolean entityblock = false;
                    if (checkStatics) {
                        checkStatics = false;
                        // keeps checking on later steps only while projectiles exist
                        for (int j = 0; j < world.statics.length && !entityblock; j++) {
                            Sprite item = world.statics[j];

                            if (item.active && item.isProjectileType()) {
                                checkStatics = true;
                                int probeCol = map.toCell(item.x >> 16);
                                int probeRow = map.toCell(item.y >> 16);
                                if ((col == probeCol) && (row == probeRow)) {
                                    entityblock = true;
                                }
                            }
                        }
                    }
                    if (!entityblock) {
                        int btype = map.tileFlags(col, row);
                        // The first cell without tile flag 1 becomes the fallback. The loop stops
                        // at the first cell with flags 1, 0x20 and 0x40 clear, a layer-2 value,
                        // and a matching direction.
                        if (((btype & 1) == 0) && bestDx == 0 && bestDy == 0) {
                            bestDx = dx;
                            bestDy = dy;
                        }
                        int cellDir = map.cellValue(col, row, 2);
                        if (((btype & 1) == 0) && ((btype & 0x20) == 0) && ((btype & 0x40) == 0)
                                && (cellDir != -1) && ((target == null) || (cellDir == targetAngle) ||
                                (cellDir == targetAngleAfter) ||
                                (cellDir == targetAngleBefore))) {
                            break;
                        }
                    }
                }
            }
        }

        // Goal priority: a found cell; then the previous end while still following a route; then
        // the previous end while stale with the player unchanged; then the player itself when no
        // fallback exists and the player is beyond 16 pixels; and otherwise the fallback, marked
        // stale.
        if (i < stepCount1) {
            px = map.toPixel(col) + (map.cellSize >> 1);
            py = map.toPixel(row) + (map.cellSize >> 1);
            followingRoute = true;
        } else if (sameTarget && (contextX != 0) && (contextY != 0)) {
            px = contextX;
            py = contextY;
            followingRoute = true;
        } else if (rerouteStale && (contextX != 0) && (contextY != 0)) {
            px = contextX;
            py = contextY;
            routeStale = true;
        } else if ((bestDx == 0) && bestDy == 0) {
            if (!hasLineOfSightWithin(player, 16 << 16)) {
                px = playerX;
                py = playerY;
                resetLastPos = true;
            }
        } else {
            px = map.toPixel(bestDx + goalCol) + (map.cellSize >> 1);
            py = map.toPixel(bestDy + goalRow) + (map.cellSize >> 1);
            routeStale = true;
        }

        // If nothing moved the goal off the start pixel, for example with the player within 16
        // pixels and no fallback, the actor goes idle.
        if ((px == startX) && (py == startY)) {
            onTick(0);
            return;
        }

        // The player's cell and each projectile's cell are marked for findPath.
        map.clearMarks();
        map.markCell(goalCol, goalRow);

        for (int j = 0; j < world.statics.length; j++) {
            Sprite item = world.statics[j];

            if (item.active && item.isProjectileType()) {
                map.markCell(map.toCell(item.x >> 16), map.toCell(item.y >> 16));
            }
        }

        route = map.findPath(map.toCell(startX), map.toCell(startY), map.toCell(px), map.toCell(py));

        // A route starts the walk in state 2; with no route, the actor goes idle.
        if (route != null && route.length > 0) {
            selectRoutePoint(0);
            onTick(2);
            return;
        }
        onTick(0);
    }

}
