package unnamed;

import java.io.IOException;

/**
 * One pooled entity of a level: team units, projectiles, drops, obstacles, scripted movers, path
 * markers, target markers, helpers and effects. GameWorld owns the pool of 150 and ticks every
 * active sprite through update(); the battle screens drive the current unit through setAction,
 * readInput, tryOrder and handleEvent. Positions and velocities are 16.16 fixed point; posY is the
 * pixel row of the feet, the last free row above the ground.
 *
 * Unit states (subType, set through setAction): 0 idle, 1 ready (may walk), 2 walking, 3 aiming,
 * 4 charging or executing the selected action, 7 turn over (stored as 0), 11 knocked by a hit,
 * 12 dying, 15 dead, 16 dropping in, 17 jumping, 18/20/24 performing action 2/8/19 (the blast of
 * those actions skips its performer), 26 cheering at the round end, 29 striking a chosen unit.
 *
 * Sheets: units and objects draw groups of sheet 1 (0 stand, 1 walk, 2/3 drop, 4 aim, 5 jump,
 * 6 flying, 7 pre-drop, 8 grave, 9 dying, 10 cheer, 12 guard, 13 patrol, 14 object, 48 drop-in,
 * 65 mover entry, 78 poisoned); projectiles, explosions and particles draw groups of sheet 5
 * (projectile group = groupTable[action][0], 32 explosion, 33 flash, 34 rocket); sheet 6 holds the
 * crosshair (row 1), the current-unit arrow (row 2) and the target markers (rows 3 + team).
 *
 * Level sprite record, read by init(stream, type) after the type byte, little-endian:
 *   s16 id, s16 x, s16 y      position in base-area pixels; the world offset is added
 *   u8  team                  attributes[3]
 *   u8  control               bit 0 human, bit 1 faces left, bit 2 starts removed (flags 8|16)
 *   u8  health                0..127, also the health restored on drop-in (attributes[11])
 *   u8  attr0, u8 attr1       attributes[0] and [1]; a type 19 mover keeps its animation in attr1
 * 11 bytes per record.
 */
public final class Sprite implements Tables {

    // ========== STATE CODES ==========

    private static final int IDLE = 0;
    private static final int READY = 1;
    private static final int WALK = 2;
    private static final int AIM = 3;
    private static final int CHARGE = 4;
    private static final int DONE = 7;
    private static final int HIT = 11;
    private static final int DYING = 12;
    private static final int DEAD = 15;
    private static final int DROP = 16;
    private static final int JUMP = 17;
    private static final int CHEER = 26;
    private static final int STRIKE = 29;

    // ========== SHEETS AND ANIMATIONS ==========

    private static final int SHEET_UNITS = 1;
    private static final int SHEET_FX = 5;
    private static final int SHEET_MARKS = 6;
    private static final int SHEET_ICONS = 10;

    private static final int ANIM_STAND = 0;
    private static final int ANIM_WALK = 1;
    private static final int ANIM_AIM = 4;
    private static final int ANIM_JUMP = 5;
    private static final int ANIM_FLY = 6;
    private static final int ANIM_GRAVE = 8;
    private static final int ANIM_DYING = 9;
    private static final int ANIM_CHEER = 10;
    private static final int ANIM_GUARD = 12;
    private static final int ANIM_PATROL = 13;
    private static final int ANIM_OBJECT = 14;
    private static final int ANIM_DROP_IN = 48;
    private static final int ANIM_POISONED = 78;

    private static final int FX_EXPLOSION = 32;
    private static final int FX_FLASH = 33;
    private static final int FX_ROCKET = 34;

    // updates per animation frame
    private static final int ANIM_TICKS = 2;

    // ========== PHYSICS (16.16) ==========

    private static final int GRAVITY = 22938;
    private static final int MAX_FALL = 8 << 16;
    private static final int WALK_SPEED = 49152;
    private static final int PATROL_SPEED = 24576;
    private static final int JUMP_VX = 2 << 16;
    private static final int JUMP_VY = -(4 << 16);
    // A drop comes down from y 37 while the turn's timer runs (phase 6 waits for it to land), so
    // it takes about five seconds to reach ground 300 pixels below.
    private static final int PARACHUTE_SPEED = 3 << 16;
    private static final int GLIDE_STEP = 3;
    private static final int STRIKE_SPEED = 8 << 16;

    // highest step a walker climbs, and the deepest it steps down without falling
    private static final int CLIMB = 4;

    // rows below bottomLimit before a sprite counts as sunk
    private static final int WATER_DEPTH = 10;

    // aim step per frame: 2 degrees in the half-turn scale of params[5] (65536 = 180 degrees)
    private static final int AIM_STEP = 728;
    private static final int AIM_LIMIT = 32768;
    private static final int CHARGE_STEP = 2048;

    // frames of a fused projectile (about 3 seconds) and of any projectile at most
    private static final int FUSE_FRAMES = 60;
    private static final int FRAMES_PER_SECOND = 20;
    private static final int MAX_LIFE = 300;

    // frames during which a projectile passes through its own shooter
    private static final int OWNER_GRACE = 8;

    // frames before a homing projectile turns to the marker
    private static final int HOMING_DELAY = 10;

    private static final int MUZZLE = 8;
    private static final int CROSSHAIR = 20;
    private static final int HITSCAN_RANGE = 320;
    private static final int HELPER_LIFE = 24;
    private static final int PERFORM_FRAMES = 10;

    // configTable row used when a unit, an obstacle or a counted-down sprite blows up
    private static final int DEATH_BLAST = 30;

    // ========== INPUT BITS OF commandFlags ==========

    private static final int KEY_LEFT = 1;
    private static final int KEY_RIGHT = 2;
    private static final int KEY_UP = 4;
    private static final int KEY_DOWN = 8;
    private static final int KEY_FIRE = 16;

    // set by the battle screen when fire is released while charging
    private static final int KEY_RELEASE = 32;

    // dismisses the dialog shown by the battle screen
    private static final int KEY_DISMISS = 0x200;

    // ========== COMPUTER PLAYER ==========

    // horizontal reach of a path marker's neighbours, and the step height between them
    private static final int NEIGHBOR_DX = 96;
    private static final int NEIGHBOR_DY = 24;

    // farthest stand spot a computer unit walks to
    private static final int MOVE_RANGE = 80;

    // extra score for a hit that takes all health
    private static final int KILL_BONUS = 50;

    private static final int THINK_FRAMES = 8;
    private static final int BLOCKED_FRAMES = 10;

    // ========== SHARED STATE ==========

    // the single held sprite created by script event 84
    static Sprite heldSprite;

    // unit whose turn it is; findNextTarget measures from it
    static Sprite player;

    // unit first picked as target when the unit cursor opens
    static Sprite firstActor;

    // unit picked by cycling the unit cursor
    static Sprite selectedUnit;

    // type 4 marker placed at the chosen target point
    static Sprite markerSprite;

    // chosen target point
    static int targetX;
    static int targetY;

    // screen anchor of the held graphic, written by TileGraphic while drawing
    static int spriteX;
    static int spriteY;

    // input bits of the current frame (KEY_* above)
    static int commandFlags;

    // set while a target is being chosen for the selected action
    static boolean paused;

    // battle flags read by the battle screens; windSettingOpen is set while the practice wind is being
    // set (mode 18)
    static boolean windSettingOpen;
    static boolean fastForward;

    // set while an attack is under way; the pause menu stays closed meanwhile
    static boolean hasPendingAttack;

    // set by command 9, which asks for the practice wind setting (updateWindSetting)
    static boolean windSettingRequested;

    // unit placements done in the placement mode, at most 5
    static int placementsDone;

    // +1 or -1, chosen with left and right at the target cursor; -1 draws flipped
    static int direction = 1;

    // wind saved by command 9, brought back when its setting is left with back
    static int savedWind;

    // helper-tile style (0..3) of teams 1 and 2
    static int team1Style;
    static int team2Style;

    // reset by GameWorld on level load and camera changes
    static boolean clickFlag;
    static boolean lockFlag;
    static boolean holdFlag;
    static int resetFlag;
    static int nextOrder;
    static boolean sortDirty;
    static int[] slotIndices = new int[4];

    // per-turn state of the current unit, cleared by the battle screens
    static boolean actionPending;
    static boolean targetPending;
    static boolean aiming;
    static boolean attackPending = true;
    static boolean hasPlan;
    static boolean isMoving;
    static long startTime;
    static boolean timerRunning;
    static int attempts;
    static int failedMoves;
    static int unitsLost;
    static int hitTotal;

    // last colour given to each team by setTeamColour
    private static int[] teamColours = new int[5];

    // text buffer for numbers drawn over sprites
    private static PackedText numberText = new PackedText();

    // results of sweep and simulateShot
    private static int sweepX;
    private static int sweepY;
    private static int hitX;
    private static int hitY;

    private static final int HIT_NONE = 0;
    private static final int HIT_TERRAIN = 1;
    private static final int HIT_SPRITE = 2;

    // ========== PER SPRITE ==========

    // slot in GameWorld.sprites
    int index;

    // entity type, set by GameWorld.allocSprite
    int type;

    // sub-mode: 1 unit in play or active mover, 3 results-screen particle, 4 effect, 5 held sprite,
    // 6 target marker, 12 falling drop
    int kind;

    // level-defined id that script events refer to; -1 when none
    int id;

    // draw layer 0..6; layer 0 is never drawn
    int layer;

    int posX;
    int posY;
    int velX;
    int velY;

    // height of the info badge above the feet
    int z;

    // box {left, top, right, bottom} relative to the pixel position
    int[] bounds;

    // 8|16 removed, 16 not yet revealed, 8 frozen, 32 drop, 64 dropping in, 1024 terrain changed,
    // 0x8000 results-screen flyer
    int flags;

    // [0],[1] animations or projectile owner and fuse, [2] projectile, [3] team, [5] facing,
    // [9] acted this turn, [11] health on drop-in, [12] human, [15] selected action,
    // [17] launched, [19] popup done, [20] reveal countdown, [22] popup charges
    byte[] attributes;

    // [0],[1] move target or drop content or shown number, [5] aim angle (65536 = 180 degrees,
    // negative is up), [7] controlled sprite, [9] pending damage
    int[] params;

    // [0] action of a projectile
    short[] scripts;

    // unit state, see the class comment
    int subType;

    // health
    int hitPoints;

    long lastActionTime;

    // sprite index the unit acts on; -1 none
    int targetIndex;

    int animIndex;

    // name tag look: 3 current unit, 2 other units, 1 none
    int tagLook;

    boolean visible;
    boolean selected;

    // action 2 hits a unit only once while set
    boolean hitOnce;

    // freshly poisoned: the next poison tick shows the unit
    boolean newlyPoisoned;

    // poisoned
    boolean isPoisoned;

    boolean triggered;

    // team colour of the health bar
    private int colour;

    private int animFrame;
    private int animTick;
    private boolean animDone;

    private boolean airborne;
    private boolean settle;
    private boolean moving;
    private boolean gliding;
    private int glideX;
    private int glideY;
    private int walkFrac;

    // state to return to after a jump
    private int jumpReturn;

    private int power;
    private int fuse;
    private int life;
    private int actionTimer;

    // keys read by readInput for this frame's update
    private int input;

    // plan of a computer unit
    private SearchNode plan;
    private int planPower;
    private int thinkDelay;
    private int blockedFor;

    Sprite(int index) {
        this.index = index;
        clearState();
    }

    // ========== LIFE CYCLE ==========

    // blank state for a free pool slot; shared references to this sprite are dropped
    void clearState() {
        if (this == markerSprite) {
            markerSprite = null;
        }

        if (this == selectedUnit) {
            selectedUnit = null;
        }

        if (this == firstActor) {
            firstActor = null;
        }

        if (this == player) {
            player = null;
        }

        if (this == Codec.shotInFlight) {
            Codec.shotInFlight = null;
        }

        type = 0;
        kind = 0;
        id = -1;
        layer = 0;
        posX = 0;
        posY = 0;
        z = 0;
        flags = 0;
        // Path markers swap in arrays of other sizes, so the standard ones are made again.
        if (attributes == null || attributes.length != 23) {
            attributes = new byte[23];
        } else {
            Codec.fillBytes(attributes, (byte) 0);
        }

        if (params == null || params.length != 10) {
            params = new int[10];
        } else {
            Codec.fillInts(params, 0);
        }

        if (scripts == null || scripts.length != 2) {
            scripts = new short[2];
        } else {
            scripts[0] = 0;
            scripts[1] = 0;
        }

        if (bounds == null) {
            bounds = new int[4];
        } else {
            Codec.fillInts(bounds, 0);
        }

        subType = IDLE;
        hitPoints = 0;
        lastActionTime = 0L;
        targetIndex = -1;
        animIndex = 0;
        tagLook = 0;
        visible = false;
        selected = false;
        newlyPoisoned = false;
        isPoisoned = false;
        triggered = false;
        colour = 0;
        plan = null;
        input = 0;
        reset();
    }

    // stops motion and restarts the animation
    void reset() {
        velX = 0;
        velY = 0;
        airborne = false;
        settle = true;
        moving = false;
        gliding = false;
        walkFrac = 0;
        animFrame = 0;
        animTick = 0;
        animDone = false;
        power = 0;
        fuse = 0;
        life = 0;
        actionTimer = 0;
        hitOnce = false;
    }

    // per-type layer, box, health and look, after allocSprite has set the type
    void initDefaults() {
        switch (type) {
            case 1:
                layer = 3;
                setBounds(-4, -13, 4, 0);
                hitPoints = 100;
                attributes[11] = 100;
                attributes[15] = -1;
                attributes[5] = 1;
                kind = 1;
                tagLook = 2;
                animIndex = ANIM_STAND;
                break;

            case 2:
                layer = 6;
                setBounds(-3, -3, 3, 3);
                animIndex = FX_ROCKET;
                break;

            case 4:
                layer = 4;
                setBounds(-6, -6, 6, 6);
                break;

            case 5:
            case 10:
                layer = 6;
                setBounds(-8, -8, 8, 8);
                break;

            case 7:
            case 200:
                layer = 0;
                setBounds(0, 0, 0, 0);
                break;

            case 9:
                layer = 2;
                setBounds(-6, -12, 6, 0);
                hitPoints = 20;
                break;

            case 12:
                layer = 2;
                setBounds(-7, -14, 7, 0);
                hitPoints = 40;
                animIndex = ANIM_GUARD;
                break;

            case 13:
                layer = 2;
                setBounds(-5, -10, 5, 0);
                hitPoints = 20;
                animIndex = ANIM_PATROL;
                attributes[5] = (byte) (Codec.randomBelow(2) == 0 ? 1 : -1);
                break;

            case 17:
                layer = 5;
                setBounds(-2, -2, 2, 2);
                break;

            case 19:
                layer = 3;
                setBounds(-5, -13, 5, 0);
                hitPoints = 100;
                attributes[5] = 1;
                kind = 1;
                break;

            default:
                layer = 2;
                setBounds(-6, -12, 6, 0);
                hitPoints = 30;
                animIndex = ANIM_OBJECT;
        }

        z = -bounds[1] + 6;
    }

    private void setBounds(int left, int top, int right, int bottom) {
        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = right;
        bounds[3] = bottom;
    }

    // places a new sprite of the given type; velocities set before the call are kept
    void init(int type, int x, int y) {
        this.type = type;
        posX = x;
        posY = y;
        lastActionTime = 0L;

        switch (type) {
            case 2:
                // The results screen passes screen coordinates. Anchoring them to the camera lets
                // the flyer be collected and drawn like any world sprite.
                posX += GameWorld.cameraX << 16;
                posY += GameWorld.cameraY << 16;
                setAnim(FX_ROCKET);
                break;

            case 4:
                kind = 6;
                if (Codec.activeUnit != null) {
                    attributes[3] = Codec.activeUnit.attributes[3];
                }
                break;

            case 5:
                kind = 4;
                setAnim(FX_EXPLOSION);
                break;

            case 10:
            case 17:
                life = 0;
                fuse = 0;
                break;
        }
    }

    // reads one level record; the layout is given in the class comment
    void init(PackedResourceStream in, int type) throws IOException {
        this.type = type;
        id = in.readShort();
        int x = in.readShort() + GameWorld.offsetX;
        int y = in.readShort() + GameWorld.offsetY;
        attributes[3] = (byte) in.read();
        int control = in.read();
        hitPoints = in.read();
        attributes[11] = (byte) hitPoints;
        attributes[0] = (byte) in.read();
        attributes[1] = (byte) in.read();
        attributes[12] = (byte) (control & 1);
        attributes[5] = (byte) ((control & 2) != 0 ? -1 : 1);
        posX = x << 16;
        posY = y << 16;
        if ((control & 4) != 0) {
            flags |= 24;
        }

        if (type == 19) {
            attributes[0] = 0;
            setAnim(attributes[1]);
        }
    }

    // ========== PLACEMENT AND TERRAIN ==========

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
        velX = 0;
        velY = 0;
        airborne = false;
        gliding = false;
        settle = true;
    }

    void setVelocity(int vx, int vy) {
        // Guards are part of the collision mask and never move.
        if (type == 12) {
            return;
        }

        velX = vx;
        velY = vy;
        if (vx != 0 || vy != 0) {
            airborne = true;
            gliding = false;
        }
    }

    void teleportTo(int x, int y) {
        spawn(posX, centerY(), 0, 0, (byte) 14, false);
        setPosition(x, y);
        spawn(posX, centerY(), 0, 0, (byte) 14, false);
    }

    void glideTo(int x, int y) {
        glideX = x;
        glideY = y;
        gliding = true;
        airborne = false;
        velX = 0;
        velY = 0;
    }

    // true when the sprite's box placed at x,y touches solid terrain
    boolean checkFit(int x, int y) {
        return bodyBlocked(x >> 16, y >> 16);
    }

    // The type 7 focus sprite stands for the terrain; any other sprite is tested box against box.
    boolean overlaps(Sprite other, int x, int y) {
        if (other.type == 7) {
            return checkFit(x, y);
        }

        return Codec.rectOverlaps((x >> 16) + bounds[0], (y >> 16) + bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], (other.posX >> 16) + other.bounds[0],
                (other.posY >> 16) + other.bounds[1], other.bounds[2] - other.bounds[0], other.bounds[3] - other.bounds[1]);
    }

    // Scans the column at pixel x. Downwards it returns the last free row above the ground
    // (mapHeight when there is none); upwards, from inside the terrain, the first row with room
    // for the sprite's height (0 when there is none).
    int probe(int x, int y, boolean up) {
        if (up) {
            int height = -bounds[1];
            for (int py = y; py > 0; py--) {
                if (columnFree(x, py - height, py)) {
                    return py;
                }
            }

            return 0;
        }

        for (int py = y; py < GameWorld.mapHeight; py++) {
            if (GameWorld.getCollisionBit(x, py + 1) != 0) {
                return py;
            }
        }

        return GameWorld.mapHeight;
    }

    private static boolean columnFree(int x, int top, int bottom) {
        for (int py = top; py <= bottom; py++) {
            if (GameWorld.getCollisionBit(x, py) != 0) {
                return false;
            }
        }

        return true;
    }

    // solid terrain in front of the body, above the height a walker can climb
    boolean isBlockedAhead() {
        int px = posX >> 16;
        int py = posY >> 16;
        int ahead = attributes[5] > 0 ? px + bounds[2] : px + bounds[0] - 1;
        for (int row = py - CLIMB - 1; row > py + bounds[1]; row--) {
            if (GameWorld.getCollisionBit(ahead, row) != 0) {
                return true;
            }
        }

        return false;
    }

    int centerY() {
        return posY + ((bounds[1] + bounds[3]) << 15);
    }

    boolean isInViewport() {
        return Codec.rectOverlaps(GameWorld.cameraX, GameWorld.cameraY, 176, 220, (posX >> 16) + bounds[0], (posY >> 16) + bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
    }

    // samples the box at three columns and three rows; the feet row counts
    private boolean bodyBlocked(int px, int py) {
        int left = px + bounds[0] + 1;
        int right = px + bounds[2] - 1;
        int top = py + bounds[1] + 1;
        int mid = (py + top) >> 1;
        return GameWorld.getCollisionBit(left, py) != 0 || GameWorld.getCollisionBit(px, py) != 0 || GameWorld.getCollisionBit(right, py) != 0
                || GameWorld.getCollisionBit(left, mid) != 0 || GameWorld.getCollisionBit(px, mid) != 0 || GameWorld.getCollisionBit(right, mid) != 0
                || GameWorld.getCollisionBit(left, top) != 0 || GameWorld.getCollisionBit(px, top) != 0 || GameWorld.getCollisionBit(right, top) != 0;
    }

    // Ground right under the feet, at the same three columns bodyBlocked samples, so a sprite
    // that stands here overlaps the terrain one pixel lower.
    private boolean isSupported(int px, int py) {
        return !GameWorld.isFreeBelow(px, py) || !GameWorld.isFreeBelow(px + bounds[0] + 1, py) || !GameWorld.isFreeBelow(px + bounds[2] - 1, py);
    }

    // ground within the climb height one pixel ahead
    private boolean groundAhead(int dir) {
        int nx = (posX >> 16) + dir;
        int py = posY >> 16;
        for (int down = 0; down <= CLIMB; down++) {
            if (!GameWorld.isFreeBelow(nx, py + down)) {
                return true;
            }
        }

        return false;
    }

    // ========== ANIMATION AND MODES ==========

    void setMode(int mode) {
        kind = mode;
        if (type == 5 && mode == 3) {
            // Results-screen particles come in screen coordinates, like the flyers.
            posX += GameWorld.cameraX << 16;
            posY += GameWorld.cameraY << 16;
        }
    }

    void setAnim(int anim) {
        animIndex = anim;
        animFrame = 0;
        animTick = 0;
        animDone = false;
    }

    // the current animation has run through once
    boolean isAnimDone() {
        return animDone;
    }

    private static boolean isOneShot(int anim) {
        return anim == 7 || anim == ANIM_DYING || anim == 32 || anim == ANIM_DROP_IN || anim == 65 || anim == ANIM_POISONED;
    }

    private void stepAnim(int sheet, boolean loop) {
        if (++animTick < ANIM_TICKS) {
            return;
        }

        animTick = 0;
        int size = Codec.sprites[sheet].groupSize(animIndex);
        if (animFrame + 1 < size) {
            animFrame++;
        } else {
            animDone = true;
            animFrame = loop || size == 0 ? 0 : size - 1;
        }
    }

    void setTarget(int index) {
        targetIndex = index;
    }

    void setSlot(int team) {
        attributes[3] = (byte) team;
        // Team 0 is played by hand; in the hot-seat setups every team is.
        attributes[12] = (byte) (team == 0 || Codec.hotSeatCode == 50 || Codec.hotSeatCode == 53 ? 1 : 0);
        // Units start facing the middle of the map.
        attributes[5] = (byte) ((posX >> 16) < GameWorld.mapWidth / 2 ? 1 : -1);
    }

    // despite the name, the colour of the unit's team
    void setTeamColour(int value) {
        colour = value;
        teamColours[attributes[3]] = value;
    }

    static void setHealthBarColor() {
        for (int idx = 0; idx < GameWorld.spriteSlots; idx++) {
            Sprite sprite = GameWorld.sprites[idx];
            if (GameWorld.spriteActive[idx] == 1 && sprite.type == 1) {
                sprite.colour = teamColours[sprite.attributes[3]];
            }
        }
    }

    // ========== STATE MACHINE ==========

    void setAction(byte code) {
        // Only a script that sets the state directly brings a dead unit back.
        if (subType == DEAD || subType == DYING) {
            return;
        }

        switch (code) {
            case IDLE:
            case READY:
                walkFrac = 0;
                power = 0;
                subType = code;
                if (this == Codec.activeUnit) {
                    aiming = false;
                }
                break;

            case AIM:
                power = 0;
                subType = AIM;
                if (this == Codec.activeUnit) {
                    aiming = true;
                }
                break;

            case CHARGE:
                // Charged actions build power in update(); the others run there on the next frame.
                power = 0;
                subType = CHARGE;
                break;

            case DONE:
                power = 0;
                walkFrac = 0;
                plan = null;
                if (markerSprite != null) {
                    GameWorld.removeSprite(markerSprite.index);
                    markerSprite = null;
                }

                GameWorld.removeProjectiles();
                Codec.shotInFlight = null;
                hasPendingAttack = false;
                actionPending = false;
                targetPending = false;
                aiming = false;
                for (int idx = GameWorld.firstSpriteIndex; idx < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; idx++) {
                    GameWorld.sprites[idx].hitOnce = false;
                }

                subType = IDLE;
                break;

            case HIT:
                subType = HIT;
                break;

            case JUMP:
                if (!airborne) {
                    jumpReturn = subType == AIM || subType == CHARGE ? AIM : READY;
                    velX = attributes[5] * JUMP_VX;
                    velY = JUMP_VY;
                    airborne = true;
                    subType = JUMP;
                }
                break;

            case STRIKE:
                subType = STRIKE;
                break;

            default:
                subType = code;
        }
    }

    // event 50 starts the turn of a computer unit
    void handleEvent(byte event) {
        if (event == 50) {
            startComputerTurn();
        }
    }

    // per-frame tick
    void update() {
        // Removed (8|16), not yet revealed (16) and frozen (8) sprites wait.
        if ((flags & 24) != 0) {
            return;
        }

        switch (type) {
            case 1:
                updateUnit();
                break;

            case 5:
                // Results-screen particles advance while drawn.
                if (kind != 3) {
                    posX += velX;
                    posY += velY;
                    stepAnim(SHEET_FX, kind == 5);
                    if (kind == 4 && animDone) {
                        GameWorld.removeSprite(index);
                    }
                }
                break;

            case 9:
                updateDrop();
                break;

            case 10:
                posY -= 65536;
                if (++life >= HELPER_LIFE) {
                    GameWorld.removeSprite(index);
                }
                break;

            case 12:
                stepAnim(SHEET_UNITS, true);
                explodeWhenSpent();
                break;

            case 13:
                updatePatrol();
                break;

            case 17:
                updateProjectile();
                break;

            case 19:
                updateMover();
                break;

            case 2:
            case 4:
            case 7:
            case 200:
                break;

            default:
                updateObject();
        }
    }

    // ========== UNITS ==========

    private void updateUnit() {
        boolean current = this == Codec.activeUnit && index == Codec.activeUnitIndex;
        if (this == Codec.activeUnit) {
            player = this;
        }

        moving = false;
        if (gliding) {
            glide();
        } else if (airborne) {
            fall();
        } else if (settle || (flags & 1024) != 0) {
            // Ground is tested again only after a move or a carve.
            settle = false;
            flags &= -1025;
            if (!isSupported(posX >> 16, posY >> 16)) {
                airborne = true;
            }
        }

        if ((posY >> 16) > GameWorld.bottomLimit + WATER_DEPTH) {
            drown();
            return;
        }

        switch (subType) {
            case DEAD:
                break;

            case DYING:
                if (animIndex == ANIM_DYING && animDone) {
                    die();
                }
                break;

            case DROP:
                if (animIndex != ANIM_DROP_IN || animDone) {
                    flags &= -65;
                    subType = IDLE;
                }
                break;

            case 18:
            case 20:
            case 24:
                if (--actionTimer <= 0) {
                    subType = attackPending && current ? AIM : READY;
                }
                break;

            case CHARGE:
                charge(current);
                break;

            case STRIKE:
                fireAction();
                break;

            default:
                if (current && !airborne && !gliding) {
                    if (attributes[12] == 1) {
                        controlByInput();
                    } else if (Codec.currentPhase == 2) {
                        controlByPlan();
                    }
                }
        }

        input = 0;
        if (subType != DYING && subType != DEAD && hitPoints <= 0 && params[9] <= 0 && !airborne) {
            subType = DYING;
            setAnim(ANIM_DYING);
        }

        if (newlyPoisoned && animIndex == ANIM_POISONED && animDone) {
            newlyPoisoned = false;
        }

        pickUnitAnim();
        stepAnim(SHEET_UNITS, !isOneShot(animIndex));
    }

    private void pickUnitAnim() {
        if (isOneShot(animIndex) && !animDone && animIndex != ANIM_DYING) {
            return;
        }

        int want;
        if (subType == DEAD) {
            want = ANIM_GRAVE;
        } else if (subType == DYING) {
            want = ANIM_DYING;
        } else if (airborne || gliding) {
            want = subType == HIT ? ANIM_FLY : ANIM_JUMP;
        } else if (moving) {
            want = ANIM_WALK;
        } else if (subType == AIM || subType == CHARGE || subType == 18 || subType == 20 || subType == 24) {
            want = ANIM_AIM;
        } else if (subType == CHEER) {
            want = ANIM_CHEER;
        } else {
            want = ANIM_STAND;
        }

        if (animIndex != want) {
            setAnim(want);
        }
    }

    // keys of the human unit, read by readInput this frame
    private void controlByInput() {
        int keys = input;
        switch (subType) {
            case READY:
            case WALK:
            case AIM:
                if ((keys & KEY_LEFT) != 0) {
                    walk(-1);
                } else if ((keys & KEY_RIGHT) != 0) {
                    walk(1);
                }

                if (subType != AIM) {
                    subType = moving ? WALK : READY;
                } else {
                    if ((keys & KEY_UP) != 0) {
                        aimBy(-AIM_STEP);
                    }

                    if ((keys & KEY_DOWN) != 0) {
                        aimBy(AIM_STEP);
                    }
                }

                if ((keys & KEY_FIRE) != 0 && attackPending && attributes[15] >= 0) {
                    if (subType != AIM) {
                        setAction((byte) AIM);
                    } else if (needsTarget(attributes[15]) && !(attributes[15] == 6 && markerSprite != null)) {
                        // Action 6 is aimed once its marker is placed.
                        requestTarget(attributes[15]);
                    } else {
                        setAction((byte) CHARGE);
                    }
                }
                break;
        }
    }

    private void aimBy(int step) {
        params[5] += step;
        if (params[5] < -AIM_LIMIT) {
            params[5] = -AIM_LIMIT;
        }

        if (params[5] > AIM_LIMIT) {
            params[5] = AIM_LIMIT;
        }
    }

    private void charge(boolean current) {
        int action = attributes[15];
        if (action < 0) {
            subType = READY;
            return;
        }

        if (!isCharged(action)) {
            fireAction();
            return;
        }

        power += CHARGE_STEP;
        if (power > 65536) {
            power = 65536;
        }

        boolean release;
        if (attributes[12] == 0) {
            release = power >= planPower;
        } else {
            release = current && (commandFlags & KEY_RELEASE) != 0 || power >= 65536;
        }

        if (release) {
            commandFlags &= ~KEY_RELEASE;
            fireAction();
        }
    }

    // one frame of walking; turning round takes the frame
    private void walk(int dir) {
        if (attributes[5] != dir) {
            attributes[5] = (byte) dir;
            walkFrac = 0;
            return;
        }

        walkFrac += WALK_SPEED;
        if (walkFrac < 65536) {
            moving = true;
            return;
        }

        walkFrac -= 65536;
        moving = stepWalk(dir);
        if (moving && this == Codec.activeUnit) {
            isMoving = true;
        }
    }

    // moves one pixel, climbing or stepping down at most CLIMB rows; false when blocked
    private boolean stepWalk(int dir) {
        int px = posX >> 16;
        int py = posY >> 16;
        int nx = px + dir;
        if (nx < 4 || nx >= GameWorld.mapWidth - 4) {
            return false;
        }

        int ny = -1;
        for (int up = 0; up <= CLIMB; up++) {
            if (!bodyBlocked(nx, py - up)) {
                ny = py - up;
                break;
            }
        }

        if (ny < 0) {
            return false;
        }

        int down = 0;
        while (down < CLIMB && !isSupported(nx, ny)) {
            ny++;
            down++;
        }

        int oldX = posX;
        int oldY = posY;
        posX = nx << 16;
        posY = ny << 16;
        if (!isSupported(nx, ny)) {
            airborne = true;
        }

        afterMove(oldX, oldY);
        return true;
    }

    // area triggers and drops after a move
    private void afterMove(int oldX, int oldY) {
        if (type != 1 && type != 19) {
            return;
        }

        GameWorld.triggerHitEvents(this, oldX, oldY);
        GameWorld.triggerEventsOfType((short) 61, this, false);
        if (type == 1) {
            for (int idx = 0; idx < GameWorld.spriteSlots; idx++) {
                Sprite drop = GameWorld.sprites[idx];
                if (GameWorld.spriteActive[idx] == 1 && drop.type == 9 && (drop.flags & 24) == 0 && overlaps(drop, posX, posY)) {
                    collect(drop);
                }
            }
        }
    }

    // a unit takes the content of a drop
    private void collect(Sprite drop) {
        int item = drop.params[0];
        if (item >= 0 && item < 36 && Codec.actionTable[attributes[3]][item] != -1) {
            Codec.actionTable[attributes[3]][item]++;
        }

        Sprite helper = GameWorld.createHelper((byte) 2, drop.posX >> 16, drop.posY >> 16);
        if (helper != null) {
            helper.params[0] = item;
        }

        GameWorld.removeSprite(drop.index);
    }

    // falls and flies with gravity; x and y are stepped a pixel at a time
    private void fall() {
        velY += GRAVITY;
        if (velY > MAX_FALL) {
            velY = MAX_FALL;
        }

        if ((flags & 64) != 0 && type == 9 && velY > PARACHUTE_SPEED) {
            velY = PARACHUTE_SPEED;
        }

        int oldX = posX;
        int oldY = posY;
        int steps = (Math.max(Math.abs(velX), Math.abs(velY)) >> 16) + 1;
        int sx = velX / steps;
        int sy = velY / steps;
        for (int n = 0; n < steps; n++) {
            int cx = posX + sx;
            if (cx >> 16 != posX >> 16 && bodyBlocked(cx >> 16, posY >> 16)) {
                // A wall takes most of the sideways speed and turns it back.
                velX = -velX >> 2;
                sx = 0;
            } else {
                posX = cx;
            }

            int cy = posY + sy;
            if (sy >= 0) {
                if (cy >> 16 != posY >> 16 && isSupported(posX >> 16, posY >> 16)) {
                    land();
                    break;
                }

                posY = cy;
            } else if (cy >> 16 != posY >> 16 && bodyBlocked(posX >> 16, cy >> 16)) {
                velY = 0;
                sy = 0;
            } else {
                posY = cy;
            }
        }

        if (posX != oldX || posY != oldY) {
            afterMove(oldX, oldY);
        }
    }

    private void land() {
        velX = 0;
        velY = 0;
        airborne = false;
        settle = false;
        if (type == 1) {
            if (subType == JUMP) {
                subType = jumpReturn;
            } else if (subType == HIT) {
                // The unit whose turn it is goes on with it, as after its own action; only the
                // states READY and AIM take keys, the menu and a computer's next plan.
                subType = index != Codec.activeUnitIndex ? IDLE : attackPending ? AIM : READY;
            }
        } else if (type == 9) {
            // A landed drop stays until a unit walks into it (afterMove): phase 6 sends the
            // camera to it (phase 1) once it lands, and a camera aimed at a removed sprite never
            // arrives.
            flags &= -65;
            kind = 0;
        }
    }

    private void glide() {
        int dx = glideX - posX;
        int dy = glideY - posY;
        int len = Codec.vectorLength(dx >> 16, dy >> 16);
        if (len <= GLIDE_STEP) {
            int oldX = posX;
            int oldY = posY;
            setPosition(glideX, glideY);
            afterMove(oldX, oldY);
            return;
        }

        posX += dx / len * GLIDE_STEP;
        posY += dy / len * GLIDE_STEP;
    }

    // a unit below the water line is out of play
    private void drown() {
        hitPoints = 0;
        params[9] = 0;
        subType = DEAD;
        tagLook = 1;
        isPoisoned = false;
        newlyPoisoned = false;
        GameWorld.removeSprite(index);
        unitsLost++;
        Codec.attackOutcome = 2;
        endOwnTurn();
    }

    private void die() {
        subType = DEAD;
        tagLook = 1;
        hitPoints = 0;
        isPoisoned = false;
        newlyPoisoned = false;
        setAnim(ANIM_GRAVE);
        spawn(posX, centerY(), 0, 0, (byte) DEATH_BLAST, true);
        unitsLost++;
        Codec.attackOutcome = 2;
        endOwnTurn();
    }

    // the turn of a unit that is lost during its own turn moves on
    private void endOwnTurn() {
        if (this == Codec.activeUnit && Codec.currentPhase == 2) {
            GameWorld.stopTimer();
            Codec.setScreen(5);
        }
    }

    // ========== ACTIONS ==========

    // actions that need a target first: a point for the sky strikes, the homing launch and the
    // teleport, a unit for action 24
    private static boolean needsTarget(int action) {
        return action == 5 || action == 6 || action == 11 || action == 14 || action == 17 || action == 28 || action == 24;
    }

    private static boolean isSkyStrike(int action) {
        return action == 5 || action == 11 || action == 17 || action == 28;
    }

    // launched with aim and power from the unit
    private static boolean isCharged(int action) {
        if (isSkyStrike(action) || action == 14 || action == 24) {
            return false;
        }

        int[] row = Codec.configTable[action];
        int speedMax = Codec.actionSpeedMax(action);
        return speedMax != 0 && (row[4] != 0 || row[5] != 0 || speedMax != 65536);
    }

    // struck right in front of the unit
    private static boolean isMelee(int action) {
        int[] row = Codec.configTable[action];
        return !needsTarget(action) && row[4] == 0 && row[5] == 0 && Codec.actionSpeedMax(action) == 65536;
    }

    private static boolean isHittable(int type) {
        return type == 1 || type == 12 || type == 13 || type == 9 || type == 14 || type == 19 || type == 27;
    }

    // opens the target cursor (points) or the unit cursor (action 24)
    private void requestTarget(int action) {
        player = this;
        targetPending = true;
        if (action == 24) {
            paused = true;
            Codec.setScreen(13);
        } else {
            Codec.setScreen(3);
        }
    }

    // picks action cell 0..35; false when the team has none left
    boolean tryOrder(int cell) {
        // In a campaign stage a computer unit is ordered only to what makePlan found in its CPU table.
        if (cell < 0 || cell >= 36 || Codec.actionTable[attributes[3]][cell] == 0 && (attributes[12] == 1 || Codec.gameMode != 1)) {
            return false;
        }

        player = this;
        attributes[15] = (byte) cell;
        Codec.actionsRemaining = maxActions() - Codec.actionsUsed;
        GameWorld.triggerEventsOfType((short) 63, this, false);
        setAction((byte) AIM);
        // A picked action can be used: only practice reopens the menu after its turn's use, and
        // there the unit keeps its turn.
        attackPending = true;
        if (attributes[12] == 1) {
            // The HUD's panel rises with the picked action's icon for 6 s.
            Codec.isHintVisible = true;
            Codec.hintStartTime = GameCanvas.getElapsedTime();
        }

        if (attributes[12] == 1 && needsTarget(cell)) {
            requestTarget(cell);
        }

        return true;
    }

    // picks a cell while steering: the steered sprite is let go first
    boolean tryCommand(int cell) {
        params[7] = 0;
        return tryOrder(cell);
    }

    // fixes the unit chosen at the unit cursor as the target
    void releaseTarget() {
        Sprite target = selectedUnit != null ? selectedUnit : firstActor;
        targetIndex = target != null ? target.index : -1;
        selectedUnit = null;
    }

    // uses of the selected action in one turn
    int maxActions() {
        if (attributes[15] >= 0 && Codec.isTypeFlagged(attributes[15])) {
            return 2;
        }

        return 1;
    }

    // carries out the selected action
    private void fireAction() {
        int action = attributes[15];
        if (action < 0) {
            subType = READY;
            return;
        }

        int[] row = Codec.configTable[action];
        int facing = attributes[5];
        int ang = params[5] * 180 >> 16;
        int cos = cosOf(ang);
        int sin = sinOf(ang);
        int speedMax = Codec.actionSpeedMax(action);

        if (action == 14) {
            if (!GameWorld.hasBlockedRect(targetX - 4, targetY - 13, 8, 9)) {
                teleportTo(targetX << 16, targetY << 16);
            }
        } else if (isSkyStrike(action)) {
            // three bombs from the top of the map, spread 12 pixels apart in the chosen direction
            int fuseFrames = row[6] != 0 ? FUSE_FRAMES : 0;
            for (int k = -1; k <= 1; k++) {
                launch(action, (targetX + k * 12 * direction) << 16, 0, 0, 2 << 16, fuseFrames);
            }
        } else if (action == 24) {
            Sprite target = targetIndex >= 0 ? GameWorld.sprites[targetIndex] : null;
            if (target != null) {
                launch(action, target.posX, 0, 0, STRIKE_SPEED, 0);
            }

            paused = false;
        } else if (speedMax == 0 && row[4] == 0) {
            fireHitscan(action, facing, cos, sin);
        } else if (speedMax == 0) {
            // dropped in front of the unit
            launch(action, posX + facing * (6 << 16), posY - (4 << 16), 0, 0, row[6] != 0 ? FUSE_FRAMES : 0);
        } else if (isMelee(action)) {
            int reach = row[3];
            // The blast centre sits one reach plus 5 pixels ahead, so the unit is outside it.
            int hx = posX + facing * ((reach + 5) << 16);
            int hy = centerY();
            subType = action == 2 ? 18 : action == 8 ? 20 : action == 19 ? 24 : subType;
            actionTimer = PERFORM_FRAMES;
            if (row[2] > 0) {
                GameWorld.carveHole(hx >> 16, hy >> 16, row[2]);
            }

            GameWorld.dispatchAction(action, reach, hx, hy);
        } else {
            int v = (int) ((long) speedMax * power >> 16);
            int vx = facing * (int) ((long) cos * v >> 16);
            int vy = (int) ((long) sin * v >> 16);
            launch(action, posX + facing * cos * MUZZLE, centerY() + sin * MUZZLE, vx, vy, row[6] != 0 ? FUSE_FRAMES : 0);
        }

        afterAction(action);
    }

    private void fireHitscan(int action, int facing, int cos, int sin) {
        int x = posX + facing * cos * MUZZLE;
        int y = centerY() + sin * MUZZLE;
        int dx = facing * cos;
        for (int n = 0; n < HITSCAN_RANGE; n++) {
            x += dx;
            y += sin;
            int px = x >> 16;
            int py = y >> 16;
            if (GameWorld.getCollisionBit(px, py) != 0 || findTarget(px, py, this) != null) {
                break;
            }
        }

        spawn(x, y, 0, 0, (byte) action, true);
    }

    private Sprite launch(int action, int x, int y, int vx, int vy, int fuseFrames) {
        Sprite shot = GameWorld.spawnProjectile((short) action, (byte) index, (byte) (fuseFrames / FRAMES_PER_SECOND), (byte) 0);
        if (shot == null) {
            return null;
        }

        shot.posX = x;
        shot.posY = y;
        shot.velX = vx;
        shot.velY = vy;
        shot.fuse = fuseFrames;
        shot.attributes[3] = attributes[3];
        shot.setAnim(Codec.groupTable[action][0]);
        Codec.shotInFlight = shot;
        actionPending = true;
        hasPendingAttack = true;
        return shot;
    }

    // ammo, turn counters and the move to the damage phase
    private void afterAction(int action) {
        int team = attributes[3];
        if (Codec.actionTable[team][action] > 0) {
            Codec.actionTable[team][action]--;
        }

        Codec.decrementCellData(this, action);
        Codec.actionsUsed++;
        Codec.actionsRemaining = maxActions() - Codec.actionsUsed;
        // The damage pass that follows ends in a taunt: attackByComputer tells a computer unit's attack
        // from a player's, and attackOutcome how it went (0 missed, 1 hurt, 2 killed).
        Codec.tauntPending = true;
        Codec.attackByComputer = attributes[12] != 1;
        attributes[9] = 1;
        attributes[19] = 1;
        attackPending = Codec.actionsUsed < maxActions();
        targetPending = false;
        power = 0;
        plan = null;
        if (subType == CHARGE || subType == AIM || subType == STRIKE) {
            subType = attackPending ? AIM : READY;
        }

        GameWorld.holdCurrentState();
        Codec.setScreen(5);
        // Practice's damage phase clears actions 6 and 28 and idles the unit before it records
        // the action used, so they are recorded here and the unit goes on as after the others.
        if (GameWorld.freezeActive && attributes[15] < 0) {
            Codec.recordCombo(action);
            setAction((byte) (attackPending ? AIM : READY));
        }
    }

    // ========== PROJECTILES ==========

    private void updateProjectile() {
        int action = scripts[0];
        int[] row = Codec.configTable[action];
        life++;
        if (action == 6 && markerSprite != null && life > HOMING_DELAY) {
            // Homing: the velocity turns toward the marker while its length is kept.
            int speedNow = Codec.vectorLength(velX >> 8, velY >> 8) << 8;
            int dx = markerSprite.posX - posX;
            int dy = markerSprite.posY - posY;
            int len = Codec.vectorLength(dx >> 16, dy >> 16);
            if (len > 0) {
                velX = (velX + (int) ((long) dx / len * speedNow >> 16)) / 2;
                velY = (velY + (int) ((long) dy / len * speedNow >> 16)) / 2;
            }
        } else {
            velY += (int) ((long) GRAVITY * row[4] >> 16);
            velX += windAccel(row[5]);
        }

        Sprite owner = GameWorld.sprites[attributes[0] & 255];
        int hit = sweep(posX, posY, velX, velY, life < OWNER_GRACE ? owner : null);
        if (hit == HIT_NONE) {
            posX = sweepX;
            posY = sweepY;
        } else if (fuse > 0) {
            // A fused projectile bounces and keeps half its speed.
            posX = sweepX;
            posY = sweepY;
            boolean sideways = GameWorld.getCollisionBit(hitX >> 16, posY >> 16) != 0 || hit == HIT_SPRITE;
            boolean upright = GameWorld.getCollisionBit(posX >> 16, hitY >> 16) != 0;
            if (sideways || !upright) {
                velX = -velX / 2;
            }

            if (upright || !sideways) {
                velY = -velY / 2;
            }
        } else {
            explodeProjectile(hitX, hitY);
            return;
        }

        if (fuse > 0 && --fuse == 0) {
            explodeProjectile(posX, posY);
            return;
        }

        int px = posX >> 16;
        int py = posY >> 16;
        if (px < 0 || px >= GameWorld.mapWidth || py >= GameWorld.mapHeight || life > MAX_LIFE) {
            finishProjectile();
            return;
        }

        stepAnim(SHEET_FX, true);
    }

    // Sine and cosine of an aim angle in -90..90 degrees, negative up. Codec's table functions are
    // used for 0..90 only and the sign is applied here.
    private static int sinOf(int degrees) {
        return degrees >= 0 ? Codec.sinFixed(degrees) : -Codec.sinFixed(-degrees);
    }

    private static int cosOf(int degrees) {
        return Codec.cosFixed(degrees >= 0 ? degrees : -degrees);
    }

    private static int windAccel(int factor) {
        return (int) ((long) Codec.windSpeed * factor >> 16) >> 3;
    }

    private void explodeProjectile(int x, int y) {
        spawn(x, y, 0, 0, (byte) scripts[0], true);
        finishProjectile();
    }

    private void finishProjectile() {
        if (Codec.shotInFlight == this) {
            Codec.shotInFlight = null;
            actionPending = false;
            hasPendingAttack = false;
        }

        if (scripts[0] == 6 && markerSprite != null) {
            GameWorld.removeSprite(markerSprite.index);
            markerSprite = null;
        }

        GameWorld.removeSprite(index);
    }

    // Moves from x,y by vx,vy one pixel at a time. sweepX/sweepY get the last free point and
    // hitX/hitY the point that hit terrain or a sprite.
    private static int sweep(int x, int y, int vx, int vy, Sprite skip) {
        int steps = (Math.max(Math.abs(vx), Math.abs(vy)) >> 16) + 1;
        int sx = vx / steps;
        int sy = vy / steps;
        for (int n = 0; n < steps; n++) {
            int nx = x + sx;
            int ny = y + sy;
            int px = nx >> 16;
            int py = ny >> 16;
            int hit = HIT_NONE;
            if (GameWorld.hasBlockedCross(px, py, 1, 1)) {
                hit = HIT_TERRAIN;
            } else if (findTarget(px, py, skip) != null) {
                hit = HIT_SPRITE;
            }

            if (hit != HIT_NONE) {
                sweepX = x;
                sweepY = y;
                hitX = nx;
                hitY = ny;
                return hit;
            }

            x = nx;
            y = ny;
        }

        sweepX = x;
        sweepY = y;
        return HIT_NONE;
    }

    // a hittable sprite whose box holds the pixel
    private static Sprite findTarget(int px, int py, Sprite skip) {
        for (int idx = 0; idx < GameWorld.spriteSlots; idx++) {
            Sprite sprite = GameWorld.sprites[idx];
            if (GameWorld.spriteActive[idx] == 1 && sprite != skip && (sprite.flags & 24) == 0 && isHittable(sprite.type) && sprite.subType != DEAD) {
                int left = (sprite.posX >> 16) + sprite.bounds[0];
                int top = (sprite.posY >> 16) + sprite.bounds[1];
                if (px >= left && px < left + sprite.bounds[2] - sprite.bounds[0] && py >= top && py <= top + sprite.bounds[3] - sprite.bounds[1]) {
                    return sprite;
                }
            }
        }

        return null;
    }

    // an effect at x,y; with blast set it carves and hits with the action's configTable row
    static Sprite spawn(int x, int y, int vx, int vy, byte action, boolean blast) {
        Sprite effect = GameWorld.allocSprite(5);
        if (effect != null) {
            effect.velX = vx;
            effect.velY = vy;
            effect.init(5, x, y);
            effect.setAnim(blast ? FX_EXPLOSION : FX_FLASH);
        }

        if (blast) {
            int[] row = Codec.configTable[action];
            if (row[2] > 0) {
                GameWorld.carveHole(x >> 16, y >> 16, row[2]);
            }

            GameWorld.dispatchAction(action, row[3], x, y);
        }

        return effect;
    }

    // ========== DAMAGE ==========

    void applyHit(int action, int amount) {
        switch (type) {
            case 1:
                if (subType == DEAD || subType == DYING) {
                    return;
                }

                // Damage waits in params[9] until the damage phase shows it.
                params[9] += amount;
                if (action == 12) {
                    isPoisoned = true;
                    newlyPoisoned = true;
                }

                hitTotal += amount;
                if (Codec.attackOutcome == 0) {
                    Codec.attackOutcome = 1;
                }
                break;

            case 9:
            case 12:
            case 13:
            case 14:
            case 19:
            case 27:
                hitPoints -= amount;
                break;
        }
    }

    // A team unit out of play: removed (8|16) or dead. A unit not yet revealed (16 alone) is in
    // play: GameWorld counts it into the team totals and keeps guards off it while the level
    // loads, and tests the flags itself where hidden units must be left out.
    boolean isOutOfPlay() {
        return (flags & 8) != 0 || subType == DEAD;
    }

    // Below 6 something is still moving or about to blow up; 200 means nothing happens.
    int getPriorityClass() {
        if ((flags & 24) != 0) {
            return 200;
        }

        switch (type) {
            case 17:
                return 0;

            case 5:
                return kind == 4 ? 1 : 200;

            case 1:
                if (subType == DYING) {
                    return 2;
                }

                return airborne || gliding ? 3 : 200;

            case 9:
            case 12:
            case 13:
            case 14:
            case 19:
            case 27:
                if (hitPoints <= 0) {
                    return 2;
                }

                return airborne || (flags & 64) != 0 ? 4 : 200;

            default:
                return 200;
        }
    }

    // ========== OBJECTS ==========

    // obstacles, movers and drops blow up once their health is gone
    private boolean explodeWhenSpent() {
        if (hitPoints > 0) {
            return false;
        }

        spawn(posX, centerY(), 0, 0, (byte) DEATH_BLAST, true);
        GameWorld.removeSprite(index);
        return true;
    }

    private boolean sunk() {
        if ((posY >> 16) > GameWorld.bottomLimit + WATER_DEPTH) {
            GameWorld.removeSprite(index);
            return true;
        }

        return false;
    }

    private void updateObject() {
        if (explodeWhenSpent()) {
            return;
        }

        if (airborne) {
            fall();
        } else if (!isSupported(posX >> 16, posY >> 16)) {
            airborne = true;
        }

        if (!sunk()) {
            stepAnim(SHEET_UNITS, true);
        }
    }

    private void updateDrop() {
        if (explodeWhenSpent()) {
            return;
        }

        if (airborne || (flags & 64) != 0) {
            airborne = true;
            fall();
        } else if (!isSupported(posX >> 16, posY >> 16)) {
            airborne = true;
        }

        if (!sunk()) {
            stepAnim(SHEET_UNITS, true);
        }
    }

    // walks back and forth, turning at walls and edges
    private void updatePatrol() {
        if (explodeWhenSpent()) {
            return;
        }

        if (airborne) {
            fall();
        } else if (!isSupported(posX >> 16, posY >> 16)) {
            airborne = true;
        } else {
            walkFrac += PATROL_SPEED;
            if (walkFrac >= 65536) {
                walkFrac -= 65536;
                int dir = attributes[5];
                if (isBlockedAhead() || !groundAhead(dir) || !stepWalk(dir)) {
                    attributes[5] = (byte) -dir;
                }
            }
        }

        if (!sunk()) {
            stepAnim(SHEET_UNITS, true);
        }
    }

    // walks to the move target in params[0] while attributes[0] is 1
    private void updateMover() {
        if (explodeWhenSpent()) {
            return;
        }

        if (airborne) {
            fall();
        } else if (!isSupported(posX >> 16, posY >> 16)) {
            airborne = true;
        } else if (attributes[0] == 1) {
            int dx = (params[0] >> 16) - (posX >> 16);
            if (dx == 0) {
                attributes[0] = 0;
            } else {
                int dir = dx > 0 ? 1 : -1;
                attributes[5] = (byte) dir;
                walkFrac += WALK_SPEED;
                if (walkFrac >= 65536) {
                    walkFrac -= 65536;
                    if (!stepWalk(dir)) {
                        attributes[0] = 0;
                    }
                }
            }
        }

        if (sunk()) {
            return;
        }

        if (animIndex == 65 && animDone) {
            setAnim(attributes[1]);
        }

        stepAnim(SHEET_UNITS, !isOneShot(animIndex));
    }

    // ========== INPUT ==========

    // human control: keys into commandFlags for this frame
    void readInput() {
        int keys = 0;
        if (GameCanvas.isPressed(2052)) {
            keys |= KEY_LEFT;
        }

        if (GameCanvas.isPressed(8200)) {
            keys |= KEY_RIGHT;
        }

        if (GameCanvas.isPressed(513)) {
            keys |= KEY_UP;
        }

        if (GameCanvas.isPressed(32770)) {
            keys |= KEY_DOWN;
        }

        if (GameCanvas.isHeld(4112)) {
            keys |= KEY_FIRE | KEY_DISMISS;
        }

        commandFlags |= keys;
        input = keys;
    }

    static void clearFlags() {
        commandFlags = 0;
    }

    // placement mode: moves the unit to the cursor when the spot is free, five times at most
    void confirm() {
        if (placementsDone >= 5 || GameWorld.hasBlockedRect(GameWorld.viewX - 4, GameWorld.viewY - 13, 8, 9)) {
            return;
        }

        teleportTo(GameWorld.viewX << 16, GameWorld.viewY << 16);
        attributes[5] = (byte) (direction == -1 ? 1 : -1);
        placementsDone++;
    }

    // ========== COMPUTER PLAYER ==========

    private void startComputerTurn() {
        player = this;
        startTime = GameCanvas.getElapsedTime();
        timerRunning = true;
        attackPending = true;
        plan = makePlan(true);
        hasPlan = plan != null;
        if (plan == null) {
            // Nothing can be reached: the turn is passed.
            setAction((byte) READY);
            Codec.actionsUsed = maxActions();
            GameWorld.holdCurrentState();
            Codec.setScreen(5);
            return;
        }

        thinkDelay = THINK_FRAMES;
        blockedFor = 0;
        tryOrder(plan.plannedAction);
        if (plan.pathMarker >= 0) {
            subType = WALK;
            params[0] = plan.standX << 16;
        } else {
            beginAim();
        }
    }

    private void beginAim() {
        subType = AIM;
        // The stage's aim quality (rolled per turn) skews the planned power by that many percent;
        // team 2 uses the second roll.
        int error = attributes[3] == 2 ? Codec.team2AimError : Codec.team1AimError;
        planPower = plan.aimPower + plan.aimPower * error / 100;
        if (planPower < CHARGE_STEP) {
            planPower = CHARGE_STEP;
        }

        if (planPower > 65536) {
            planPower = 65536;
        }
    }

    private void controlByPlan() {
        if (plan == null) {
            // A second use of the action in the same turn is planned where the unit stands.
            if (subType == AIM && attackPending && Codec.actionsUsed > 0) {
                plan = makePlan(false);
                if (plan == null) {
                    setAction((byte) READY);
                    Codec.actionsUsed = maxActions();
                    GameWorld.holdCurrentState();
                    Codec.setScreen(5);
                    return;
                }

                tryOrder(plan.plannedAction);
                beginAim();
                thinkDelay = THINK_FRAMES;
            }
            return;
        }

        if (thinkDelay > 0) {
            thinkDelay--;
            return;
        }

        switch (subType) {
            case WALK: {
                int dx = (params[0] >> 16) - (posX >> 16);
                if (dx == 0 || blockedFor >= BLOCKED_FRAMES) {
                    if (dx != 0) {
                        failedMoves++;
                    }

                    // The shot is worked out again from where the unit stands.
                    SearchNode again = makePlan(false);
                    if (again != null) {
                        plan = again;
                        tryOrder(plan.plannedAction);
                    }

                    beginAim();
                    break;
                }

                int before = posX;
                walk(dx > 0 ? 1 : -1);
                // Frames without a whole-pixel step are counted; walking at WALK_SPEED never has
                // two in a row, so BLOCKED_FRAMES of them mean the way is blocked.
                blockedFor = posX == before ? blockedFor + 1 : 0;
                break;
            }

            case READY:
            case AIM: {
                subType = AIM;
                attributes[5] = (byte) plan.aimFacing;
                int want = (plan.aimAngle << 16) / 180;
                if (Math.abs(want - params[5]) <= AIM_STEP * 2) {
                    params[5] = want;
                    setAction((byte) CHARGE);
                } else {
                    aimBy(want > params[5] ? AIM_STEP * 2 : -AIM_STEP * 2);
                }
                break;
            }
        }
    }

    // Best shot of this unit as a SearchNode: plannedAction, aimAngle in degrees, aimPower,
    // aimFacing, standX/standY stand spot in pixels, pathMarker to walk to (-1 here),
    // targetSprite index.
    private SearchNode makePlan(boolean move) {
        int team = attributes[3];
        byte[] table = team == 1 ? Codec.team1PieceCodes : team == 2 ? Codec.team2PieceCodes : null;
        int count = table != null ? table.length : 33;
        // A campaign stage does not count the computer's uses (Codec.loadStage clears its rows):
        // its CPU table lists what it has.
        boolean listed = table != null && Codec.gameMode == 1 && !Codec.practiceStage && !Codec.isBlocked();
        int[] spotX = new int[4];
        int[] spotY = new int[4];
        int[] spotMarker = new int[4];
        int spots = 1;
        spotX[0] = posX >> 16;
        spotY[0] = posY >> 16;
        spotMarker[0] = -1;
        if (move) {
            spots = nearbySpots(spotX, spotY, spotMarker);
        }

        SearchNode best = null;
        for (int s = 0; s < spots; s++) {
            for (int k = 0; k < count; k++) {
                int action = table != null ? table[k] : k;
                if (action < 0 || action >= 36 || !listed && Codec.actionTable[team][action] == 0 || !isComputerAction(action)) {
                    continue;
                }

                for (int idx = GameWorld.firstSpriteIndex; idx < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; idx++) {
                    Sprite enemy = GameWorld.sprites[idx];
                    if (GameWorld.spriteActive[idx] != 1 || enemy.type != 1 || enemy.isOutOfPlay() || !isOpposingTeam((byte) team, enemy.attributes[3])) {
                        continue;
                    }

                    SearchNode node = evaluate(action, spotX[s], spotY[s], enemy);
                    if (node != null && node.state != -1 && node.compare(best) > 0) {
                        node.pathMarker = spotMarker[s];
                        best = node;
                    }
                }
            }
        }

        return best;
    }

    private static boolean isComputerAction(int action) {
        if (needsTarget(action)) {
            return false;
        }

        int[] row = Codec.configTable[action];
        int speedMax = Codec.actionSpeedMax(action);
        return isCharged(action) || speedMax == 0 && row[4] == 0 || isMelee(action) && row[3] > 0;
    }

    // stand spots of the path marker nearest the unit and of its neighbours
    private int nearbySpots(int[] spotX, int[] spotY, int[] spotMarker) {
        int px = posX >> 16;
        int py = posY >> 16;
        Sprite nearest = null;
        int nearestDist = 0;
        for (int idx = 0; idx < GameWorld.spriteSlots; idx++) {
            Sprite marker = GameWorld.sprites[idx];
            if (GameWorld.spriteActive[idx] == 1 && marker.type == 200 && marker.attributes[0] == 1) {
                int dist = Math.abs((marker.params[0] >> 16) - px) + Math.abs((marker.params[1] >> 16) - py);
                if (nearest == null || dist < nearestDist) {
                    nearest = marker;
                    nearestDist = dist;
                }
            }
        }

        int spots = 1;
        if (nearest == null) {
            return spots;
        }

        for (int n = -1; n < nearest.attributes[1] && spots < spotX.length; n++) {
            Sprite marker = n < 0 ? nearest : GameWorld.sprites[nearest.params[2 + n]];
            int mx = marker.params[0] >> 16;
            int my = marker.params[1] >> 16;
            if (Math.abs(mx - px) <= MOVE_RANGE && Math.abs(my - py) <= NEIGHBOR_DY && mx != px) {
                spotX[spots] = mx;
                spotY[spots] = my;
                spotMarker[spots] = marker.index;
                spots++;
            }
        }

        return spots;
    }

    // the best way to hit the enemy from the stand spot with one action
    private SearchNode evaluate(int action, int sx, int sy, Sprite enemy) {
        int facing = (enemy.posX >> 16) >= sx ? 1 : -1;
        int cy = (sy << 16) + ((bounds[1] + bounds[3]) << 15);
        int[] row = Codec.configTable[action];
        SearchNode best = null;

        if (isMelee(action)) {
            int reach = row[3];
            int hx = (sx << 16) + facing * ((reach + 5) << 16);
            SearchNode node = newNode(action, sx, sy, enemy, hx, cy, 1, facing, 0, 0);
            return node.enemyDamage > 0 ? node : null;
        }

        int speedMax = Codec.actionSpeedMax(action);
        for (int ang = -80; ang <= 40; ang += 10) {
            int cos = cosOf(ang);
            int sin = sinOf(ang);
            int mx = (sx << 16) + facing * cos * MUZZLE;
            int my = cy + sin * MUZZLE;
            if (speedMax == 0) {
                if (traceLine(mx, my, facing * cos, sin)) {
                    SearchNode node = newNode(action, sx, sy, enemy, hitX, hitY, 3, facing, ang, 0);
                    if (node.compare(best) > 0) {
                        best = node;
                    }
                }
                continue;
            }

            for (int level = 4; level <= 16; level += 2) {
                int shotPower = level << 12;
                int v = (int) ((long) speedMax * shotPower >> 16);
                int vx = facing * (int) ((long) cos * v >> 16);
                int vy = (int) ((long) sin * v >> 16);
                attempts++;
                if (simulateShot(action, mx, my, vx, vy)) {
                    SearchNode node = newNode(action, sx, sy, enemy, hitX, hitY, 0, facing, ang, shotPower);
                    if (node.compare(best) > 0) {
                        best = node;
                    }
                }
            }
        }

        return best;
    }

    private SearchNode newNode(int action, int sx, int sy, Sprite enemy, int x, int y, int kindOfMove, int facing, int ang, int shotPower) {
        SearchNode node = new SearchNode();
        node.state = 0;
        node.kind = kindOfMove;
        node.fromX = sx << 16;
        node.fromY = sy << 16;
        node.toX = enemy.posX;
        node.toY = enemy.posY;
        node.impactX = x;
        node.impactY = y;
        node.standX = sx;
        node.standY = sy;
        node.plannedAction = action;
        node.aimAngle = ang;
        node.aimPower = shotPower;
        node.aimFacing = facing;
        node.targetSprite = enemy.index;
        node.pathMarker = -1;
        estimate(action, x, y, attributes[3], node);
        return node;
    }

    // damage the action would deal at x,y (16.16): to enemies in enemyDamage, to the own team in teamDamage
    private static void estimate(int action, int x, int y, int team, SearchNode node) {
        int[] row = Codec.configTable[action];
        int range = row[3];
        if (range <= 0) {
            return;
        }

        for (int idx = GameWorld.firstSpriteIndex; idx < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; idx++) {
            Sprite unit = GameWorld.sprites[idx];
            if (GameWorld.spriteActive[idx] != 1 || unit.type != 1 || unit.isOutOfPlay()) {
                continue;
            }

            int dist = Codec.vectorLength((unit.posX - x) >> 16, (unit.centerY() - y) >> 16);
            if (dist > range) {
                continue;
            }

            // Same falloff as GameWorld.dispatchAction, high at the centre and low at the edge, and
            // kept in 16.16 like its weights.
            int weight = row[0] + (row[1] - row[0]) * (range - dist) / range;
            if (unit.attributes[3] == team) {
                node.teamDamage += weight << 16;
            } else {
                node.enemyDamage += weight << 16;
                if (weight >= unit.hitPoints) {
                    node.enemyDamage += KILL_BONUS << 16;
                }
            }
        }
    }

    // flight of a shot without wind changes; hitX/hitY get the impact
    private boolean simulateShot(int action, int x, int y, int vx, int vy) {
        int[] row = Codec.configTable[action];
        int gravity = (int) ((long) GRAVITY * row[4] >> 16);
        int wind = windAccel(row[5]);
        for (int n = 0; n < MAX_LIFE; n++) {
            vy += gravity;
            vx += wind;
            if (sweep(x, y, vx, vy, n < OWNER_GRACE ? this : null) != HIT_NONE) {
                return true;
            }

            x = sweepX;
            y = sweepY;
            if (x < 0 || x >> 16 >= GameWorld.mapWidth || y >> 16 >= GameWorld.mapHeight) {
                return false;
            }
        }

        return false;
    }

    // straight line up to the hitscan range; hitX/hitY get the end point
    private boolean traceLine(int x, int y, int dx, int dy) {
        for (int n = 0; n < HITSCAN_RANGE; n++) {
            x += dx;
            y += dy;
            int px = x >> 16;
            int py = y >> 16;
            if (GameWorld.getCollisionBit(px, py) != 0 || findTarget(px, py, this) != null) {
                hitX = x;
                hitY = y;
                return true;
            }
        }

        return false;
    }

    // ========== SHARED STATIC HELPERS ==========

    static boolean isOpposingTeam(byte a, byte b) {
        return a != b;
    }

    // actions aimed with the crosshair, for which the camera follows the unit
    static boolean canSelect(int action) {
        return action >= 0 && action < 36 && !needsTarget(action);
    }

    // Mode 18 runs this on every tick, a fire press too, which its frame update skips: the
    // practice wind setting that command 9 asks for. While it is on (windSettingOpen) the HUD shows the
    // wind with an arrow to each side it can still go, and the unit stands still. Left and right
    // move the wind a tenth of its range; confirm keeps it, back brings back the one saved in
    // savedWind, and either returns to play.
    static void updateWindSetting() {
        windSettingOpen = windSettingRequested;
        if (!windSettingOpen) {
            return;
        }

        int step = Codec.maxWindSpeed / 10;
        if (GameCanvas.isHeld(2052)) {
            Codec.windSpeed = Math.max(Codec.windSpeed - step, -Codec.maxWindSpeed);
        } else if (GameCanvas.isHeld(8200)) {
            Codec.windSpeed = Math.min(Codec.windSpeed + step, Codec.maxWindSpeed);
        }

        boolean back = GameCanvas.isHeld(8912960);
        if (back || GameCanvas.isHeld(4144)) {
            if (back) {
                Codec.windSpeed = savedWind;
            }

            windSettingRequested = false;
            windSettingOpen = false;
            hasPendingAttack = false;
            Codec.setState(7);
        }
    }

    // Path markers (type 200) stand on the terrain outline. Each gets its stand spot in
    // params[0..1] (attributes[0] = 1 when usable) and the markers a unit can walk to from there
    // in params[2..], with the count in attributes[1] and the distances in scripts[].
    static void updateNeighbors() {
        Sprite[] pool = GameWorld.sprites;
        for (int idx = 0; idx < GameWorld.spriteSlots; idx++) {
            if (GameWorld.spriteActive[idx] == 1 && pool[idx].type == 200) {
                pool[idx].settleMarker();
            }
        }

        for (int idx = 0; idx < GameWorld.spriteSlots; idx++) {
            Sprite marker = pool[idx];
            if (GameWorld.spriteActive[idx] != 1 || marker.type != 200) {
                continue;
            }

            int count = 0;
            if (marker.attributes[0] == 1) {
                for (int otherIdx = 0; otherIdx < GameWorld.spriteSlots && count < 18; otherIdx++) {
                    Sprite candidate = pool[otherIdx];
                    if (otherIdx == idx || GameWorld.spriteActive[otherIdx] != 1 || candidate.type != 200 || candidate.attributes[0] != 1) {
                        continue;
                    }

                    int dx = Math.abs((candidate.params[0] >> 16) - (marker.params[0] >> 16));
                    int dy = Math.abs((candidate.params[1] >> 16) - (marker.params[1] >> 16));
                    if (dx <= NEIGHBOR_DX && dy <= NEIGHBOR_DY) {
                        marker.params[2 + count] = otherIdx;
                        marker.scripts[count] = (short) dx;
                        count++;
                    }
                }
            }

            marker.attributes[1] = (byte) count;
        }
    }

    private void settleMarker() {
        int x = posX >> 16;
        int y = posY >> 16;
        int stand = GameWorld.getCollisionBit(x, y) != 0 ? probe(x, y, true) : probe(x, y, false);
        params[0] = x << 16;
        params[1] = stand << 16;
        attributes[0] = (byte) (stand > 17 && stand < GameWorld.bottomLimit ? 1 : 0);
    }

    // start of a level: the shared turn state is cleared and the path markers are settled
    static void resetAll() {
        player = null;
        firstActor = null;
        selectedUnit = null;
        markerSprite = null;
        targetX = 0;
        targetY = 0;
        commandFlags = 0;
        paused = false;
        windSettingOpen = false;
        fastForward = false;
        hasPendingAttack = false;
        windSettingRequested = false;
        actionPending = false;
        targetPending = false;
        aiming = false;
        attackPending = true;
        hasPlan = false;
        isMoving = false;
        unitsLost = 0;
        hitTotal = 0;
        updateNeighbors();
    }

    // ========== DRAWING ==========

    void draw(Painter g) {
        if ((flags & 16) != 0 || GameWorld.hideSprites) {
            return;
        }

        TileGraphic.setCanvas(g);
        int sx = (posX >> 16) - GameWorld.cameraX;
        int sy = (posY >> 16) - GameWorld.cameraY;

        switch (type) {
            case 1:
                drawUnit(g, sx, sy);
                break;

            case 2:
                Codec.sprites[SHEET_FX].drawGroupTile(animIndex, animFrame, sx, sy, velX < 0 ? 1 : 0);
                if ((flags & 0x8000) != 0) {
                    // The results screen runs no world tick, so the flyer moves as it is drawn.
                    stepAnim(SHEET_FX, true);
                    posX += velX;
                    posY += velY;
                    velY += GRAVITY;
                    if (sy > 240 || sx < -20 || sx > 196) {
                        GameWorld.removeSprite(index);
                    }
                }
                break;

            case 4:
                Codec.sprites[SHEET_MARKS].drawRow(3 + attributes[3], sx, sy, 0);
                break;

            case 5:
                Codec.sprites[SHEET_FX].drawGroupTile(animIndex, animFrame, sx, sy, 0);
                if (kind == 3) {
                    stepAnim(SHEET_FX, false);
                    if (animDone) {
                        GameWorld.removeSprite(index);
                    }
                }
                break;

            case 7:
            case 200:
                break;

            case 10:
                if (attributes[0] == 1) {
                    numberText.clear();
                    numberText.append(params[0]);
                    DataTable.setRenderer(g);
                    DataTable.applyFontState(Codec.labelFont2);
                    DataTable.drawText(numberText, sx, sy, 17);
                } else if (params[0] >= 0) {
                    Codec.sprites[SHEET_ICONS].drawRow(params[0], sx, sy, 0);
                }
                break;

            case 17:
                Codec.sprites[SHEET_FX].drawGroupTile(animIndex, animFrame, sx, sy, velX < 0 ? 1 : 0);
                break;

            default:
                Codec.sprites[SHEET_UNITS].drawGroupTile(animIndex, animFrame, sx, sy, attributes[5] > 0 ? 1 : 0);
        }
    }

    private void drawUnit(Painter g, int sx, int sy) {
        // The hand tile shows the selected action while aiming; the helper tiles show the team
        // style of the computer teams.
        TileGraphic.currentId = subType == AIM || subType == CHARGE ? attributes[15] : -1;
        TileGraphic.setLastIndex(attributes[3] == 1 ? team1Style : attributes[3] == 2 ? team2Style : -1);
        Codec.sprites[SHEET_UNITS].drawGroupTile(animIndex, animFrame, sx, sy, attributes[5] > 0 ? 1 : 0);
        TileGraphic.currentId = -1;
        TileGraphic.setLastIndex(-1);
        if (subType == DEAD || tagLook == 1) {
            return;
        }

        int top = sy + bounds[1] - 5;
        int health = hitPoints > 100 ? 100 : hitPoints < 0 ? 0 : hitPoints;
        g.setColor(colour);
        g.fillRectangle(sx - 8, top, health * 16 / 100, 2);
        if (tagLook == 3) {
            Codec.sprites[SHEET_MARKS].drawRow(2, sx, top - 4, 0);
        }

        if (this != Codec.activeUnit) {
            return;
        }

        if ((subType == AIM || subType == CHARGE) && canSelect(attributes[15])) {
            int ang = params[5] * 180 >> 16;
            int cx = sx + attributes[5] * (cosOf(ang) * CROSSHAIR >> 16);
            int cy = sy + ((bounds[1] + bounds[3]) >> 1) + (sinOf(ang) * CROSSHAIR >> 16);
            Codec.sprites[SHEET_MARKS].drawRow(1, cx, cy, 0);
            if (subType == CHARGE && power > 0) {
                g.setColor(0xFF0000);
                g.fillRectangle(sx - 10, top - 4, 20 * power >> 16, 2);
            }
        }

        if (attributes[22] > 0) {
            DataTable.setRenderer(g);
            Codec.showPopup(attributes[15], sx, sy);
        }
    }

    // number badge over the info sprite
    static void drawBadge(int x, int y, int z, int value) {
        numberText.clear();
        numberText.append(value);
        DataTable.applyFontState(Codec.labelFont2);
        DataTable.drawText(numberText, (x >> 16) - GameWorld.cameraX, (y >> 16) - GameWorld.cameraY - z, 33);
    }

    // Tiles 11..14 of the unit sheet are team helpers, drawn from set 4 in the team's style.
    static boolean isHelperTile(int tile) {
        return tile >= 11 && tile <= 14;
    }

    // Tile 15 of the unit sheet is the hand; it is drawn from set 2 as the held action's row.
    static boolean isMarkerTile(int tile) {
        return tile == 15;
    }

    static int spriteIndexOf(int tile, int id) {
        if (tile != 15 || id < 0 || id >= 36) {
            return -1;
        }

        return id;
    }
}
