/*
 * Base for every game object. It holds a 16.16 fixed-point position, a collision box placed
 * relative to its pixel position, a numeric type code and a state, and leaves ticking, drawing,
 * collision and life-cycle queries to subclasses. The static predicates sort type or state codes
 * into groups, and the instance variants apply them to type. The geometry and cover helpers read
 * the current level's TileMap through world.levelSet.sprites[world.levelIndex], so world must be
 * set before any of them is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
    public boolean active = false;
    
    public abstract void onTick(int delta);

    public abstract void draw(Graphics graphics);
    
    public abstract boolean isIdle();
    
    public abstract boolean isDead();
    
    public abstract boolean isDying();
    
    public abstract void onCollide(int x, int y, Sprite other);
    
    /**
     * Compares the whole-pixel position (x and y shifted down 16 bits) using strict inequalities,
     * so a sprite exactly on an edge counts as outside. The collision box is not used here.
     */
    public final boolean isInRect(int left, int top, int right, int bottom)
    {
        return (this.x >> 16) > left && (this.y >> 16) > top && (this.x >> 16) < right && (this.y >> 16) < bottom;
    }
    
    /**
     * Keeps screenY equal to heightOffset plus the pixel y. Writing y or heightOffset directly
     * leaves screenY stale until this method or setPosition is called.
     */
    public final void setHeightOffset(int heightOffset)
    {
        this.heightOffset = heightOffset;
        screenY = heightOffset + (y >> 16);
    }
    
    /**
     * Takes 16.16 coordinates, and screenY uses only the whole-pixel part: newY 0x00500000 with
     * heightOffset 10 gives screenY 80 + 10 = 90.
     */
    public final void setPosition(int newX, int newY)
    {
        x = newX;
        y = newY;
        screenY = heightOffset + (newY >> 16);
    }

    /**
     * Offsets are in pixels from the pixel position. The box spans x+left to x+left+width and
     * y+top to y+top+height, which is how isOnScreen and isPointInBox read it.
     */
    public final void setBounds(int left, int top, int width, int height)
    {
        boundLeft = left;
        boundTop = top;
        boundWidth = width;
        boundHeight = height;
    }
    
    public void setFacing(byte facing)
    {
        this.facing = facing;
    }

    /**
     * Accepts only the first two codes that isEnemyType also accepts.
     */
    public static final boolean isStateTwoOrThree(int state)
    {
        return state == 2 || state == 3;
    }

    /**
     * Every code accepted by isSpecialActionState, isItemType, isJumpType, isCombatType,
     * isProjectileType and isFinalType is also accepted here.
     */
    public static final boolean isSpecialState(int state)
    {
        return state == 29 || state == 72 || state == 31 || state == 32 || state == 30 || state == 33 || state == 34 || state == -22 || state == -21 || state == 64 || state == 65 || state == 35 || state == 45 || state == 36 || state == 37 || state == 39 || state == 38 || state == 41 || state == 40 || state == 42 || state == 43 || state == 44 || state == 66 || state == 67;
    }

    /**
     * A subset of isSpecialState: the four item codes plus 33, 34 and 44.
     */
    public static final boolean isSpecialActionState(int state)
    {
        return state == 29 || state == 72 || state == 31 || state == 32 || state == 33 || state == 34 || state == 44;
    }

    public static final boolean isPickupType(int state)
    {
        return state == -7 || state == -8 || state == -9 || state == -10 || state == -11 || state == -12;
    }

    public final boolean isPickup()
    {
        return isPickupType(type);
    }

    public final boolean isJumpType()
    {
        return type == 35 || type == 36 || type == 45 || type == 37;
    }

    public static final boolean isCombatType(int state)
    {
        return state == 39 || state == 38 || state == 41 || state == 40 || state == 42 || state == 43;
    }

    public final boolean isProjectileType()
    {
        return type == 33 || type == 34;
    }

    public final boolean hasCombatType()
    {
        return isCombatType(type);
    }

    public static final boolean isItemType(int state)
    {
        return state == 29 || state == 72 || state == 31 || state == 32;
    }

    public final boolean hasItemType()
    {
        return isItemType(type);
    }

    public final boolean isFinalType()
    {
        return type == 67;
    }

    public static final boolean isBossType(int state)
    {
        return state == -18 || state == -19;
    }

    public static final boolean isActionType(int state)
    {
        return isEnemyType(state) || isAllyType(state);
    }

    public static final boolean isEnemyType(int state)
    {
        return state == 2 || state == 3 || state == 4 || state == 5 || state == 6 || state == 7 || state == 8 || state == 9 || state == 10 || state == 11 || state == 12 || state == 13 || state == 46 || state == 47 || state == 48 || state == 49 || state == 50 || state == 51 || state == 52 || state == 53 || state == 54 || state == 55 || state == 56 || state == 57 || state == 58 || state == 59 || state == 60 || state == 61 || state == 62 || state == 63;
    }

    public static final boolean isAllyType(int state)
    {
        return state == 14 || state == 68 || state == 69 || state == 15 || state == 16 || state == 70 || state == 71 || state == 17 || state == 18;
    }

    public static final boolean isSpawnerType(int state)
    {
        return state == 19 || state == 21 || state == 20 || state == 22 || state == 23 || state == 24 || state == 25 || state == 26 || state == 27 || state == 28;
    }

    /**
     * Gives the same result as isEnemy.
     */
    public final boolean isOnTile()
    {
        return isEnemy();
    }

    public final boolean isEnemy()
    {
        return isEnemyType(type);
    }

    public final boolean isAlly()
    {
        return isAllyType(type);
    }

    public final boolean isGunNest()
    {
        return type == 12 || type == 13 || type == 11;
    }

    public final boolean isSpawner()
    {
        return isSpawnerType(type);
    }

    /**
     * True for enemy codes and for type 44, a code that isSpecialActionState also accepts.
     */
    public final boolean isInteractable()
    {
        return isEnemy() || type == 44;
    }
    
    public GameScreen world = null;
    
    public boolean alive;
    
    /**
     * 16.16 fixed point; the whole pixel is x >> 16, and the same holds for y.
     */
    public int x;
    
    public int y;
    
    // Where shots at it aim and its own shots start, from its feet (16.16)
    public int aimOffsetX;
    
    public int aimOffsetY;
    
    /**
     * Sorted into groups by the predicates above; the default -1 matches none of them.
     */
    public short type = -1;

    public byte facing = 0;
    
    public int id = -1;
    
    public int path = -1;
    
    // The stage at which it sets off on its path (-1: it patrols the path)
    public int wakeStage = -1;

    public int health = 0;

    public Animator sequencer;

    public int state = -1;
    
    public int pendingCount = 0;

    public int maxHealth = 0;

    /**
     * Starts alive, at the origin, with an empty box and no offsets.
     */
    public Sprite()
    {
        alive = true;
        boundLeft = boundTop = boundWidth = boundHeight = heightOffset = screenY = x = y = aimOffsetX = aimOffsetY = 0;
    }

    // Time in the current state, ms
    public int stateTime;
    
    /**
     * Passes the 16.16 positions unchanged to TileMap.hasLineOfSight, with 4 as the last argument.
     * hasLineOfSightWithin differs because it shifts every value to pixels.
     */
    public final boolean hasLineOfSight(Sprite sprite)
    {
        TileMap map = this.world.levelSet.sprites[this.world.levelIndex];
        return map.hasLineOfSight(this.x, this.y, sprite.x, sprite.y, 4);
    }

    /**
     * range is 16.16 like the positions, and all of them are shifted to whole pixels before the
     * TileMap test.
     */
    public final boolean hasLineOfSightWithin(Sprite sprite, int range)
    {
        TileMap map = this.world.levelSet.sprites[this.world.levelIndex];
        return map.hasLineOfSightWithin(x >> 16, y >> 16, sprite.x >> 16, sprite.y >> 16, range >> 16);
    }
    
    /**
     * Tests the collision box for overlap with the view, whose origin is 16.16 and whose size is
     * in pixels. The comparisons are strict, so a box that only touches a view edge counts as off
     * screen.
     */
    public final boolean isOnScreen()
    {
        TileMap map = this.world.levelSet.sprites[this.world.levelIndex];
        int left = (x >> 16) + this.boundLeft;
        int top = (y >> 16) + this.boundTop;
        int right = (x >> 16) + this.boundLeft + this.boundWidth;
        int bottom = (y >> 16) + this.boundTop + this.boundHeight;
        int viewLeft = map.originX >> 16;
        int viewTop = map.originY >> 16;
        int viewRight = (map.originX >> 16) + map.viewWidth;
        int viewBottom = (map.originY >> 16) + map.viewHeight;
        if (right > viewLeft && left < viewRight && bottom > viewTop && top < viewBottom)
        {
            return true;
        }
        return false;
    }
    
    // Maps the angle towards the point onto one of 8 facing directions.
    public final void faceTowards(int targetX, int targetY)
    {
        // A negative atan2 result is raised by 411775. 51472 is one eighth of that value (rounded)
        // and 25736 is half of 51472, so adding the half sector before dividing centres each of
        // the eight sectors on its direction. The & 7 folds the topmost result back to 0.
        int angle = FixedMath.atan2(targetY - this.y, targetX - this.x);
        if (angle < 0)
        {
            angle += 411775;
        }
        angle = FixedMath.div(angle + 25736, 51472);
        setFacing((byte) (angle >> 16 & 7));
    }
    
    /**
     * Tests the point against the box grown leftward by width and upward by height, with edges
     * included. With pixel x 100, boundLeft -8, boundWidth 16 and width 4, pointX passes from 88
     * to 108.
     */
    public final boolean isPointInBox(int pointX, int pointY, int width, int height)
    {
        return pointX - ((this.x >> 16) + this.boundLeft) < -width ? false : (pointX - ((this.x >> 16) + this.boundLeft) > this.boundWidth ? false : (pointY - ((this.y >> 16) + this.boundTop) < -height ? false : pointY - ((this.y >> 16) + this.boundTop) <= this.boundHeight));
    }
    
    /**
     * A non-idle sprite counts only if it is type 1 and, cast to Player, is walking, so type 1
     * must be a Player instance. Type 1 is also refused while world.dirty is set. Only after these
     * checks is the tile cover test applied.
     */
    public final boolean takesCoverFrom(int shooterX, int shooterY)
    {
        if (!isIdle())
        {
            if (this.type != 1)
            {
                return false;
            }
            if (!((Player) this).isWalking())
            {
                return false;
            }
        }
        if (this.type == 1)
        {
            if (this.world.dirty)
            {
                return false;
            }
        }
        return isCoveredFrom(shooterX, shooterY);
    }

    public final boolean isCoveredFrom(int shooterX, int shooterY)
    {
        return isCovered(shooterX, shooterY, this.x, this.y);
    }
    
    /**
     * All three tests must hold: the cell under the point lacks flag 0x20, lookupTile with 26
     * finds a tile there (not -1), and isNextTo accepts that cell and the traceLine result for the
     * shot from the shooter. The point is shifted to pixels for the cell lookups but is passed to
     * traceLine unshifted, alongside the shooter coordinates as given.
     */
    public final boolean isCovered(int shooterX, int shooterY, int atX, int atY)
    {
        TileMap map = this.world.levelSet.sprites[this.world.levelIndex];
        int cellX = map.toCell(atX >> 16);
        int cellY = map.toCell(atY >> 16);
        int cell = map.cellIndex(cellX, cellY);
        return ((map.tileFlags(cellX, cellY) & 0x20) == 0) && (map.lookupTile(atX >> 16, atY >> 16, 26) != -1) && (map.isNextTo(cell, map.traceLine(shooterX, shooterY, atX, atY, 26)));
    }
    
    /**
     * Repeats the second test of isCovered at the sprite's own position, ignoring any shooter.
     */
    public final boolean isInCoverCell()
    {
        TileMap map = this.world.levelSet.sprites[this.world.levelIndex];
        return map.lookupTile(this.x >> 16, this.y >> 16, 26) != -1;
    }

    /**
     * With a positive spread, adds the result of game.randomInt(-spread, spread); a zero spread
     * leaves value unchanged.
     */
    public final int addRandomJitter(int value, int spread)
    {
        return value + (spread > 0 ? ((Scene) this.world).game.randomInt(-spread, spread) : spread);
    }

    /**
     * Added to the pixel y to give screenY, which setPosition and setHeightOffset cache.
     */
    public int heightOffset;
    
    public int screenY;
    
    /**
     * Box offsets and size are in pixels and are set by setBounds.
     */
    public int boundLeft;
    
    public int boundTop;
    
    public int boundWidth;
    
    public int boundHeight;
}
