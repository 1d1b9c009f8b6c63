/*
 * Keeps the whole level as static state. Terrain is either generated from a seed or read as
 * control points from a packed resource. Generation runs an anchor layout through
 * midpoint-displaced control points, then traces a cubic B-spline into a one-bit collision mask
 * that is filled by parity. setupWorld then places sprites and fills the per-team action and
 * colour tables in Codec. Each frame, tick moves the cursor and camera, scrolls a ring buffer of 5
 * by 6 tiles of 48 pixels held in Codec.activePanel, repaints the dirty rectangle, updates sprites
 * and fires queued script actions; renderGame then blits that ring and the visible sprites to the
 * 176x220 view. The collision mask is shared by generation, tile classification, tile drawing,
 * carveHole and every sprite placement test, and its index is taken relative to offsetX and
 * offsetY, which load zeroes and prepareTileGrid sets to 144.
 */
package unnamed;

public final class GameWorld implements Tables {

    // ========== THINGS SHARED ACROSS A GAME RUN ==========

    // number of teams whose total is nonzero, counted in setupWorld
    static int activeCount = 2;

    // time accumulated since the level was loaded
    private static int elapsedTicks;

    // timestamp of the previous tick
    private static long lastTickTime;

    // per-slot flags, cleared when a saved level slot is loaded
    private static int[] slotFlags = new int[24];

    // bottom boundary of the level (mapHeight - 48)
    static int bottomLimit;

    // resource of the loaded level slot; its events are read from the next resource
    private static int slotResource;

    // set by a script event; team totals and the countdown are not updated while set
    static boolean freezeActive;

    // when set, carveHole does nothing
    private static boolean mapLocked;

    // set by a script event
    static boolean wallFlag;

    // set by a script event
    static boolean hideSprites;

    // set by a script event
    static boolean showHud;

    // set by a script event
    static boolean lockedCamera;

    // set on level load when Codec.isBlocked() reports true
    static boolean hasPlayer;

    // set once the fixed item drop of stage 5 was handed out
    static boolean bonusGiven = false;

    // first team sprite index, copied at the end of setupWorld
    static int firstIndex = -1;

    // set by Codec.loadStage for practice, cleared for every other stage and when a quick or
    // custom match starts; while set, Codec opens the action menu in phase 2 even with actions
    // left (its phase 2 calls it world.menuAllowed)
    static boolean practiceMode;

    // while set, Codec does not open the action menu in phase 2
    static boolean menuBlocked;

    // while set, Codec ignores the gameplay action key in phase 2
    static boolean actionRunning;

    // ========== CAMERA / VIEW ==========

    // top-left corner of the visible part of the map
    public static int cameraX;
    /**
     * clampCamera keeps these within 0..mapWidth-176 and 0..mapHeight-220, so the 176x220 view
     * stays on the map; on the padded 1008x480 map that is 0..832 and 0..260.
     */
    public static int cameraY;

    // 0 = follow the view point with a margin, 1 = pan to a target, 2 = centered on the view point, 3 = follow a sprite
    public static int cameraMode;

    // pan target
    private static int targetX;
    /**
     * setCameraTarget only clamps these at 0. clampCamera mode 1 enforces the far map edges after
     * each step, and mode 3 clamps the target on all four sides before moving.
     */
    private static int targetY;

    // set when the camera already sat on its target
    public static boolean cameraSnap = false;

    // pan speed and per-frame cap
    private static int panSpeed = 0;
    /**
     * Zero means no cap. Otherwise moveCameraTowardTarget scales an oversized step down so its x
     * plus y movement is maxPanStep pixels; resetCamera sets it back to 0.
     */
    static int maxPanStep = 0;

    // upper limit of panSpeed
    static int panLimit = 22;

    // offset of the view point from the camera, kept during a pan
    private static int panDX;
    /**
     * clampCamera modes 1 and 3 add this offset back after each step, so the cursor travels with
     * the camera and keeps its place on screen.
     */
    private static int panDY;

    // view point (cursor) in world coordinates
    public static int viewX = 88;
    /**
     * 88 and 110 are half of the 176x220 view, so with the camera at 0,0 the cursor starts in the
     * middle of the screen; clampCamera mode 2 and setCameraState use the same offsets.
     */
    public static int viewY = 110;

    // cursor velocity from the direction keys
    private static int swipeX;
    /**
     * Range -19..19. A held key first zeroes a speed of the opposite sign and then adds 9 per
     * tick, giving 9, 18, 19, 19 pixels per tick. When neither key of an axis is held, that axis
     * stops at once.
     */
    private static int swipeY;

    // index of the sprite the camera follows in mode 3
    public static int followIndex = -1;

    // cleared when leaving camera mode 4
    public static boolean pauseRequested = false;

    // ========== TILE STREAMING ==========

    // per-cell tile state: 8 = solid, 16 = partly carved, 32 = empty
    private static byte[] tileGrid;

    // foreground tileset, 16-20
    private static int foreTileSet = -1;

    // background tileset matching foreTileSet (21-25, 16 otherwise)
    private static int backTileSet = -1;

    // grid width. includes padding area around the real map
    private static int tileStride;

    // total rows in tile grid
    private static int tileRows;

    // forces a full rebuild of the tile window
    static boolean resetPending;

    // padding columns of the tile grid, both sides together
    private static int tilePadX = 0;

    // cache of populated tile pixel buffers keyed by tileset quadrant
    private static int[][] tileCache;

    // scratch buffer for working on a single 48x48 tile (2304 ints)
    private static int[] tileBuffer = new int[48 * 48];

    // bounding box of stuff that moved, used to limit redraws. {leftX, topY, rightX, bottomY}
    private static int[] dirtyRect = new int[5];

    // when set, updateDirtyRegions redraws dirtyRect once and clears the flag
    private static boolean dirtyFlag = true;

    // top-left tile coordinate currently loaded in window
    private static int tileColStart;
    /**
     * The world tile shown by the ring's logical first column and row. The ring holds 5 columns by
     * 6 rows, a 240x288 pixel buffer, which leaves 64 and 68 pixels of slack around the 176x220
     * view.
     */
    private static int tileRowStart;

    // ring buffer offset of the tile window
    private static int tileColShift;
    /**
     * The buffer column (or row) that holds logical column 0 (or row 0) of the ring: 0..4 for
     * columns, 0..5 for rows. World x is drawn at buffer x = x - tileColStart*48 +
     * tileColShift*48, wrapping at 240; y works the same way and wraps at 288.
     */
    private static int tileRowShift;

    // ========== PATH DATA ==========

    // anchorPoints = waypoints of the chosen layout
    // pathPoints = spline control points that carve the terrain

    // number of anchor waypoints used
    private static int pathCount;

    // up to 16 waypoints, each [x,y]
    private static int[][] anchorPoints = new int[16][2];

    // how many control points were written
    private static int pointCount;

    // all control points of the path
    static int[][] pathPoints;

    // ========== PATH GENERATION ==========

    // rng state seeded from an input value
    private static int randomState;

    // which terrain shape to use (0-3), picks anchor layout
    private static int variant;

    // displacement scale for short and long segments
    private static int curveA;
    /**
     * 16.16 factors from 0.5 to 2.5, built in load from the seed's low 16 bits. subdividePath
     * blends from curveA for short pieces to curveB for pieces as long as the terrain width.
     */
    private static int curveB;

    // random scale factor per axis, makes wobble x/y feel different
    private static int wobbleX;
    /**
     * 16.16 factors, wobbleX in 1.0..2.0 and wobbleY in 1.0..1.5, that stretch the perpendicular
     * midpoint offset on each axis.
     */
    private static int wobbleY;

    // size of the map including padding
    static int mapWidth = 720;
    /**
     * 720x288 after load. prepareTileGrid adds 144 pixels of padding left, right and top plus a
     * 48-pixel bottom border, giving 1008x480, which is 21 by 10 tiles.
     */
    static int mapHeight = 288;

    // size of the carved terrain area
    private static int baseWidth = 720;
    /**
     * The collision mask covers exactly this area at one bit per pixel: 720*288 = 207360 bits =
     * 25920 bytes, row-major, 90 bytes per row.
     */
    private static int baseHeight = 288;

    // co-ordinates of last crossing found by traceSegment
    private static int crossX;
    /**
     * 16.16 world coordinates of the most recent change in the solid count during a non-marking
     * traceSegment call.
     */
    private static int crossY;

    // first crossing found by traceSegment
    static int firstCrossX;
    /**
     * hits restarts at 0 on every call, so this is the first change of the latest non-marking
     * trace that found one. A trace with no change leaves the previous values.
     */
    static int firstCrossY;

    // all sprites currently in the level, flat array of 150
    static Sprite[] sprites;

    // same sprites grouped by draw layer. 7 layers
    private static Sprite[][] spritesByLayer;

    // how many sprites are on each layer this frame
    private static int[] layerCounts;

    // type 7 sprite created in setupWorld; random spawn spots are tested against it
    static Sprite focusSprite;

    // 0 = free slot, 1 = in use
    static byte[] spriteActive;

    // index of the first team sprite
    static int firstSpriteIndex = -1;

    // how many team sprites were spawned
    static int spriteTotal;

    // block of type 12 sprites
    static int guardStart;
    /**
     * guardStart is the slot of the first placed type 12 sprite and guardCount how many were kept.
     * spawnWave checks distances over the slot range guardStart .. guardStart+guardCount-1.
     */
    static int guardCount;

    // block of type 13 sprites
    static int patrolStart;
    /**
     * The same bookkeeping for placed type 13 sprites, whose spacing is checked over patrolStart
     * .. patrolStart+patrolCount-1.
     */
    static int patrolCount;

    // number of type 19 sprites allocated
    static int spawnedCount = 0;

    // index of the first path marker sprite
    static int firstMarkerIndex;

    // how many path sprites were set up in spawnPathSprites
    static int markerCount = 0;

    // time mark taken by script event 86
    static int lastFrame = -1;

    // one past the highest used sprite slot
    static int spriteSlots;

    // set in setupWorld and by script event 86, cleared for busy mode 1
    static boolean needRedraw = true;

    // ========== COLLISION ==========

    // one bit per terrain pixel, set = solid
    private static byte[] collisionMask = new byte[25921];

    // padding of the terrain inside the map
    static int offsetX = 0;
    /**
     * World pixel x, y maps to mask bit (x - offsetX) + (y - offsetY) * baseWidth. Both are 0
     * after load and 144 after prepareTileGrid. Outside the 720x288 area, mask reads give 0 and
     * writes do nothing.
     */
    static int offsetY = 0;

    // bottom margin in pixels
    static int borderSize = 0;

    // ========== TIMERS ==========

    // time left on whatever countdown is running
    public static long timeoutLeft;

    // GameCanvas time when a phase started
    private static long phaseStart;

    // how long a phase is supposed to last (ms)
    private static long phaseDuration = 46000L;

    // how much time was paused out. added back in so timers dont jump
    public static long pauseOffset = 0L;

    // 0 = stopped, 1 = waiting, 2 = counting
    public static int timerState;

    // set when state started
    public static long stateStart;

    // how long this state should last before expiring
    public static long stateTimeout;

    // cleared on level load
    public static boolean bonusActive = false;

    // ========== EVENT ARRAYS ==========

    // number of trigger events (types 60-65)
    private static int triggerCount;

    // number of action events (types 80-96)
    private static int actionCount;

    // trigger events from the level stream
    private static MapObject[] triggerEvents;

    // action events from the level stream
    private static MapObject[] actionEvents;

    // frees the event queues, the tile cache and all sprites
    static void resetState() {
        // The counts are zeroed before the arrays are dropped, so tick, findEventByTag and the
        // trigger loops iterate over nothing instead of reaching a null array.
        actionCount = 0;
        triggerCount = 0;
        triggerEvents = null;
        actionEvents = null;
        System.gc();
        // drawTile rebuilds the cache lazily from the foreground set in use the next time it needs
        // a tile.
        tileCache = null;
        cameraX = 0;
        cameraY = 0;
        System.gc();
        // Runs removeSprite on all 150 slots. This also clears the collision pixels under types 1,
        // 9 and 12 and marks each sprite removed.
        removeAllSprites();
        Codec.isBusy = false;
        System.gc();
    }

    // builds the whole level. two sources - procedural generation if new, or loading packed terrain data
    static void load(boolean isNew, int slot, int level, int seed) {
        // Stays 0 for a generated level, so setupWorld later reads no saved events from
        // slotResource.
        int loadedResource = 0;
        // Restarts the tick clock so elapsedTicks counts from this load; tick adds the gap between
        // successive GameCanvas.getElapsedTime readings.
        lastTickTime = GameCanvas.getElapsedTime();
        elapsedTicks = 0;
        resetCamera();
        // A start of -1 means no block has been recorded yet. setupWorld, spawnWave and
        // loadEventsFromResource set each start from the first sprite of that kind they allocate.
        guardStart = -1;
        guardCount = 0;
        firstSpriteIndex = -1;
        spriteTotal = 0;
        patrolStart = -1;
        patrolCount = 0;
        spawnedCount = 0;
        Sprite.resetFlag = 0;
        Codec.isBusy = false;
        Sprite.lockFlag = false;
        Sprite.clickFlag = false;
        Sprite.holdFlag = false;
        Codec.cursorState = 4;
        Codec.fillInts(Codec.teamLastUnit, 0);
        Codec.fillInts(Codec.teamUnitCounts, 0);
        Codec.fillInts(Codec.savedC, 0);
        freezeActive = false;
        mapLocked = false;
        wallFlag = false;
        hideSprites = false;
        showHud = false;
        hasPlayer = false;
        lockedCamera = false;

        if (Codec.isBlocked()) {
            hasPlayer = true;
        }

        // Creates the 150-sprite pool on first use and frees every slot on each load, so the
        // allocations below start from slot 0.
        ensureSpritePool();

        actionCount = 0;
        triggerCount = 0;
        // Both queues hold a fixed 250 preallocated entries. loadEventsFromResource ignores
        // anything past that count.
        triggerEvents = new MapObject[250];
        actionEvents = new MapObject[250];
        // The entries are created once per load. loadEventsFromResource reuses them in order
        // through triggerCount and actionCount.
        for (int k = 0; k < 250; k++) {
            triggerEvents[k] = new MapObject();
        }

        for (int k = 0; k < 250; k++) {
            actionEvents[k] = new MapObject();
        }

        Codec.eventIndex = 0;
        Codec.turnCount = 0;
        Codec.unitsSpawned = 0;
        // The old tile grid is released here. prepareTileGrid allocates a new one only when it
        // is null.
        tileGrid = null;
        System.gc();
        // Generation runs in unpadded 720x288 coordinates with zero offsets, so the anchor
        // positions and the mask index agree until prepareTileGrid adds padding.
        mapWidth = 720;
        offsetX = 0;
        mapHeight = 288;
        offsetY = 0;
        borderSize = 0;
        // With the default 288 map height this gives 240. prepareTileGrid raises it to 432
        // after adding padding.
        bottomLimit = mapHeight - 48;
        Codec.maxWindSpeed = 32768;
        Codec.mustReload = false;
        Codec.isTooltipShown = false;
        Codec.activeLabel = null;
        Codec.dialogText = null;
        Codec.pauseSound = false;
        bonusActive = false;
        // 240x288 is the size of the 5 by 6 tile ring buffer drawn into activePanel.
        Codec.activePanel.setClip(0, 0, 240, 288);

        // A level of -1 picks one of the four layouts at random, and a seed of -1 draws a fresh
        // seed; any other values make the terrain repeatable.
        if (isNew) {
            int pathSeed = seed;
            int layout = level;
            if (level == -1) {
                layout = Codec.randomBelow(4);
            }
            // randomState is reseeded from Codec.random only to draw the seed. It is set to
            // pathSeed below, so the rest of generation depends on pathSeed alone.
            if (pathSeed == -1) {
                randomState = Codec.random.nextInt();
                pathSeed = nextRandom();
            }
            offsetX = 0;
            // Only the low 16 bits choose the curve factors. Example: low bits 5000 give 5000 %
            // 101 = 51 and 5000 / 101 % 101 = 49, so curveA = 3342336 / 50 + 32768 = 99614 (about
            // 1.52) and curveB = 64225 + 32768 = 96993 (about 1.48).
            int mixed = pathSeed & 0xFFFF;
            curveA = mixed % 101;
            curveB = mixed / 101 % 101;
            randomState = pathSeed;
            variant = layout;
            curveA = (curveA << 16) / 50 + 32768;
            curveB = (curveB << 16) / 50 + 32768;
            // These are the first two draws after reseeding, so the same seed yields the same
            // wobble and the same later midpoint seeds.
            wobbleX = 65536 + (nextRandom() & 0xFFFF);
            wobbleY = 65536 + (nextRandom() & 0xFFFF) / 2;

            // Anchors are 16.16 pixels at sixteenths of the 720x288 area, 45 pixels across and 18
            // down per step. For layout 0 they run (45, 287), (90, 108), (630, 108), (675, 287),
            // so the path starts and ends on the bottom row.
            switch (variant) {
                // 4 different path layout shapes
                default:
                    break;

                case 0:
                    pathCount = 4;
                    anchorPoints[0][0] = 1 * baseWidth / 16 << 16;
                    anchorPoints[0][1] = 16 * baseHeight / 16 - 1 << 16;
                    anchorPoints[1][0] = 2 * baseWidth / 16 << 16;
                    anchorPoints[1][1] = 6 * baseHeight / 16 << 16;
                    anchorPoints[2][0] = 14 * baseWidth / 16 << 16;
                    anchorPoints[2][1] = 6 * baseHeight / 16 << 16;
                    anchorPoints[3][0] = 15 * baseWidth / 16 << 16;
                    anchorPoints[3][1] = 16 * baseHeight / 16 - 1 << 16;
                    break;

                case 1:
                    pathCount = 4;
                    anchorPoints[0][0] = 1 * baseWidth / 16 << 16;
                    anchorPoints[0][1] = 16 * baseHeight / 16 - 1 << 16;
                    anchorPoints[1][0] = 2 * baseWidth / 16 << 16;
                    anchorPoints[1][1] = 12 * baseHeight / 16 << 16;
                    anchorPoints[2][0] = 14 * baseWidth / 16 << 16;
                    anchorPoints[2][1] = 12 * baseHeight / 16 << 16;
                    anchorPoints[3][0] = 15 * baseWidth / 16 << 16;
                    anchorPoints[3][1] = 16 * baseHeight / 16 - 1 << 16;
                    break;

                case 2:
                    pathCount = 5;
                    anchorPoints[0][0] = 1 * baseWidth / 16 << 16;
                    anchorPoints[0][1] = 16 * baseHeight / 16 - 1 << 16;
                    anchorPoints[1][0] = 2 * baseWidth / 16 << 16;
                    anchorPoints[1][1] = 4 * baseHeight / 16 << 16;
                    anchorPoints[2][0] = 8 * baseWidth / 16 << 16;
                    anchorPoints[2][1] = 16 * baseHeight / 16 - 1 << 16;
                    anchorPoints[3][0] = 14 * baseWidth / 16 << 16;
                    anchorPoints[3][1] = 4 * baseHeight / 16 - 1 << 16;
                    anchorPoints[4][0] = 15 * baseWidth / 16 << 16;
                    anchorPoints[4][1] = 16 * baseHeight / 16 - 1 << 16;
                    break;

                case 3:
                    pathCount = 8;
                    anchorPoints[0][0] = 1 * baseWidth / 16 << 16;
                    anchorPoints[0][1] = 16 * baseHeight / 16 - 1 << 16;
                    anchorPoints[1][0] = 2 * baseWidth / 16 << 16;
                    anchorPoints[1][1] = 6 * baseHeight / 16 << 16;
                    anchorPoints[2][0] = 5 * baseWidth / 16 << 16;
                    anchorPoints[2][1] = 6 * baseHeight / 16 << 16;
                    anchorPoints[3][0] = 6 * baseWidth / 16 << 16;
                    anchorPoints[3][1] = 16 * baseHeight / 16 << 16;
                    anchorPoints[4][0] = 10 * baseWidth / 16 << 16;
                    anchorPoints[4][1] = 16 * baseHeight / 16 << 16;
                    anchorPoints[5][0] = 11 * baseWidth / 16 << 16;
                    anchorPoints[5][1] = 6 * baseHeight / 16 << 16;
                    anchorPoints[6][0] = 14 * baseWidth / 16 << 16;
                    anchorPoints[6][1] = 6 * baseHeight / 16 << 16;
                    anchorPoints[7][0] = 15 * baseWidth / 16 << 16;
                    anchorPoints[7][1] = 16 * baseHeight / 16 - 1 << 16;
                    break;
            }

            // Layout 1 stops subdividing at 138 pixels instead of 64, which gives fewer, longer
            // pieces. Its shape value 1 also makes subdividePath lower the high control points.
            if (variant == 1) {
                buildPath(variant, 138);
            } else {
                buildPath(variant, 64);
            }
        } else {
            Codec.matchVariant = 0;
            // Slot n reads resource 77 + 2n; for example, slot 3 reads 83. setupWorld later reads
            // that slot's events and sprites from the next resource, 84.
            int resource = 77;

            for (int k = 0; k < slot; k++) {
                resource += 2;
            }

            slotFlags[slot] = 0;
            loadedResource = resource;
            pointCount = 0;
            try {
                PackedResourceStream stream = null;

                try {
                    stream = new PackedResourceStream(resource);

                    while (stream.available() > 0) {
                        // Blocks repeat until the stream is empty. Each is a little-endian 16-bit
                        // count followed by that many points, each two little-endian signed 16-bit
                        // values, x then y, stored as 16.16.
                        int count = (stream.read() & 255) + ((stream.read() & 255) << 8);

                        for (int k = 0; k < count; k++) {
                            // The short cast sign-extends, so a stored 65535 becomes -1 pixel.
                            pathPoints[pointCount][0] = (short) ((stream.read() & 255) + ((stream.read() & 255) << 8)) << 16;
                            pathPoints[pointCount][1] = (short) ((stream.read() & 255) + ((stream.read() & 255) << 8)) << 16;
                            pointCount++;
                        }
                    }
                } catch (Exception ignored) {
                }

                stream.close();
                PackedResourceStream.closeCached();
                System.gc();
            } catch (Exception ignored) {
            }

            // buildCurvePath toggles bits, so the mask must start empty.
            Codec.fillBytes(collisionMask, (byte) 0);
            buildCurvePath();
        }

        // Stays 0 for a generated level. For a saved slot, setupWorld reads events from this
        // resource plus one.
        slotResource = loadedResource;
    }

    // per-frame update: cursor, camera, tiles, sprites and the action events
    static void tick() {
        long now = GameCanvas.getElapsedTime();
        elapsedTicks = (int) (elapsedTicks + (now - lastTickTime));
        lastTickTime = now;

        try {
            // The cursor moves only in camera modes 0 and 2, and not while scene 7 is in phase 11,
            // 4 or 7.
            if ((Codec.getScene() != 7 || Codec.currentPhase != 11 && Codec.currentPhase != 4 && Codec.currentPhase != 7) && (cameraMode == 2 || cameraMode == 0)) {
                // The first isPressed mask drives swipeX negative and the second positive; the
                // vertical pair below does the same for swipeY.
                if (GameCanvas.isPressed(2052)) {
                    if (swipeX > 0) {
                        swipeX = 0;
                    }

                    swipeX -= 9;
                    if (swipeX < -19) {
                        swipeX = -19;
                    }
                } else if (GameCanvas.isPressed(8200)) {
                    if (swipeX < 0) {
                        swipeX = 0;
                    }

                    swipeX += 9;
                    if (swipeX > 19) {
                        swipeX = 19;
                    }
                } else {
                    swipeX = 0;
                }

                if (GameCanvas.isPressed(513)) {
                    if (swipeY > 0) {
                        swipeY = 0;
                    }

                    swipeY -= 9;
                    if (swipeY < -19) {
                        swipeY = -19;
                    }
                } else if (GameCanvas.isPressed(32770)) {
                    if (swipeY < 0) {
                        swipeY = 0;
                    }

                    swipeY += 9;
                    if (swipeY > 19) {
                        swipeY = 19;
                    }
                } else {
                    swipeY = 0;
                }

                // x is kept between 11 and mapWidth - 11, which is 11..997 on the padded map. Each
                // limit is applied only in the direction of travel.
                if (swipeX > 0) {
                    viewX += swipeX;
                    if (viewX > mapWidth - 11) {
                        viewX = mapWidth - 11;
                    }
                } else if (swipeX < 0) {
                    viewX += swipeX;
                    if (viewX < 11) {
                        viewX = 11;
                    }
                }

                // y is kept at most bottomLimit - 7 (425 on the padded map) and at least -55, so
                // the cursor may go above the map top. The lower bound rises to 18 in scene 17,
                // and in scene 7 for the listed active-unit actions.
                if (swipeY > 0) {
                    viewY += swipeY;
                    if (viewY > bottomLimit - 7) {
                        viewY = bottomLimit - 7;
                    }
                } else if (swipeY < 0) {
                    viewY += swipeY;
                    int minY = -55;
                    if (Codec.getScene() == 7
                            && (Codec.activeUnit.attributes[15] == 14 || Codec.activeUnit.attributes[15] == 28 || Codec.activeUnit.attributes[15] == 17 || Codec.activeUnit.attributes[15] == 6 || Codec.activeUnit.attributes[15] == 17
                            || Codec.activeUnit.attributes[15] == 5 || Codec.activeUnit.attributes[15] == 11)
                            || Codec.getScene() == 17) {
                        minY = 18;
                    }

                    if (viewY < minY) {
                        viewY = minY;
                    }
                }
            }

            // Order matters here. The camera follows the new cursor, the tile ring is scrolled to
            // the new camera, the dirty rectangle is repainted into that ring, and only then do
            // sprites update.
            clampCamera();
            scrollTileWindow();
            updateDirtyRegions();
            updateSprites();

            // Each active action event is a countdown. coords[0] rises by one per tick until it
            // reaches coords[1]; then the event is deactivated and its action runs once.
            for (int idx = 0; idx < actionCount; idx++) {
                MapObject ev;
                if ((ev = actionEvents[idx]).active) {
                    // Event 82 only sets active and does not reset the counter, so an event that
                    // already ran and is reactivated runs again on the next tick.
                    if (ev.coords[0] < ev.coords[1]) {
                        ev.coords[0]++;
                    } else {
                        ev.active = false;

                        switch (ev.type) {
                            default:
                                break;

                            // findSpriteById also matches removed sprites, so this can bring back
                            // one removed earlier.
                            case 80: {
                                Sprite target;
                                if ((target = findSpriteById(ev.coords[2])) != null) {
                                    activateSprite(target.index);
                                }
                                break;
                            }

                            case 81:
                                // If the active unit's attribute 12 is 1, its action is reset
                                // before Codec.issueCommand runs. A params[2] above 0 also sets
                                // needsReload.
                                if (Codec.activeUnit != null && Codec.activeUnit.attributes[12] == 1) {
                                    Codec.activeUnit.setAction((byte) 0);
                                }

                                Codec.issueCommand(ev.coords[2], -1, ev.params[1]);
                                if (ev.params[2] > 0) {
                                    Codec.needsReload = true;
                                }
                                break;

                            case 82:
                                // Turns on up to seven events by tag from coords[2..8], skipping
                                // -1. Each tag must name a loaded event: findEventByTag returns
                                // null otherwise, and the exception ends this tick's update
                                // through the outer catch.
                                for (int k = 2; k <= 8; k++) {
                                    if (ev.coords[k] != -1) {
                                        findEventByTag(ev.coords[k]).active = true;
                                    }
                                }
                                break;

                            case 83:
                                // Turns off up to six tagged events from coords[2..7], under the
                                // same rule.
                                for (int k = 2; k <= 7; k++) {
                                    if (ev.coords[k] != -1) {
                                        findEventByTag(ev.coords[k]).active = false;
                                    }
                                }
                                break;

                            // Only one held sprite exists at a time: the old one is removed before
                            // a new type 5 sprite is placed on the target.
                            case 84: {
                                Sprite target;
                                if ((target = findSpriteById(ev.coords[2])) != null) {
                                    if (Sprite.heldSprite != null) {
                                        removeSprite(Sprite.heldSprite.index);
                                        Sprite.heldSprite = null;
                                    }

                                    Sprite held;
                                    (held = allocSprite(5)).init(5, target.posX, target.posY);
                                    held.setMode(5);
                                    held.attributes[0] = ev.params[0];
                                    held.attributes[1] = ev.params[1];
                                    // params[1] is the alternative animation. It is used only when
                                    // it is set and the target's attribute 5 is 1; otherwise
                                    // params[0] is used.
                                    if (held.attributes[1] != -1 && target.attributes[5] == 1) {
                                        held.setAnim(held.attributes[1]);
                                    } else {
                                        held.setAnim(held.attributes[0]);
                                    }

                                    // -65 is ~64, so this clears flag 64 on the held sprite.
                                    held.flags &= -65;
                                    Sprite.heldSprite = held;
                                }
                                break;
                            }

                            case 85:
                                if (findSpriteById(ev.coords[2]) != null && Sprite.heldSprite != null) {
                                    removeSprite(Sprite.heldSprite.index);
                                    Sprite.heldSprite = null;
                                }
                                break;

                            case 86:
                                // Every flag is rewritten on each run; a param of 0 or less turns
                                // its flag off.
                                freezeActive = ev.params[0] > 0;
                                mapLocked = ev.params[1] > 0;
                                wallFlag = ev.params[2] > 0;
                                hideSprites = ev.params[3] > 0;
                                showHud = ev.params[4] > 0;
                                lockedCamera = ev.params[5] > 0;
                                // Showing sprites again requests a redraw and stamps the frame
                                // counter into lastFrame.
                                if (!hideSprites) {
                                    needRedraw = true;
                                    lastFrame = Codec.getFrameCounter();
                                }
                                break;

                            // coords[4] is the sprite id and coords[2], coords[3] the pixel spot.
                            // The sprite is reactivated and fully reset before it is placed.
                            case 87: {
                                Sprite target;
                                if ((target = findSpriteById(ev.coords[4])) != null) {
                                    short sx = ev.coords[2];
                                    short sy = ev.coords[3];

                                    activateSprite(target.index);
                                    target.kind = 1;
                                    target.subType = 0;
                                    target.setTarget(-1);
                                    target.params[5] = 32768;
                                    target.hitPoints = target.attributes[11];
                                    target.setAnim(7);
                                    target.reset();
                                    target.attributes[18] = 0;
                                    Sprite.nextOrder = 0;
                                    target.triggered = false;
                                    target.setAction((byte) 16);
                                    target.attributes[10] = 0;
                                    target.setAnim(48);
                                    target.flags |= 64;
                                    // The y is whatever target.probe returns for the spot, not
                                    // coords[3] itself.
                                    target.setPosition(sx << 16, target.probe(sx, sy, false) << 16);
                                    // While the freeze is on, Codec.turnTimer is also zeroed.
                                    if (freezeActive) {
                                        Codec.turnTimer = 0;
                                    }
                                }
                                break;
                            }

                            case 88: {
                                Sprite target;
                                if ((target = findSpriteById(ev.coords[2])) != null) {
                                    target.attributes[15] = ev.params[0];
                                }
                                break;
                            }

                            case 89: {
                                Sprite target;
                                if ((target = findSpriteById(ev.coords[2])) != null) {
                                    // A value of -1 wipes the whole action row of the target's
                                    // team (attribute 3) and clears its chosen action. Any other
                                    // value zeroes that one entry, and deselects it only when the
                                    // active unit is the target and holds that action.
                                    if (ev.params[0] == -1) {
                                        Codec.fillInts(Codec.actionTable[target.attributes[3]], 0);
                                        target.attributes[15] = -1;
                                        target.setAction((byte) 1);
                                    } else {
                                        Codec.actionTable[target.attributes[3]][ev.params[0]] = 0;
                                        if (Codec.activeUnit != null && Codec.activeUnit == target && Codec.activeUnit.attributes[15] == ev.params[0]) {
                                            Codec.activeUnit.attributes[15] = -1;
                                            target.setAction((byte) 1);
                                        }
                                    }
                                }
                                break;
                            }

                            // Subtracting 88 and 110 pans so the point lands in the middle of the
                            // 176x220 view; for example, point 300,200 gives target 212,90.
                            // coords[4] is kept in Codec.pendingTarget.
                            case 90:
                                setCameraTarget(ev.coords[2] - 88, ev.coords[3] - 110);
                                Codec.setScreen(11);
                                Codec.pendingTarget = ev.coords[4];
                                break;

                            case 91: {
                                Sprite target;
                                if ((target = findSpriteById(ev.coords[2])) != null) {
                                    // Flags 8 and 16 (value 24) are the removal bits that
                                    // removeSprite also sets. A type 19 sprite also frees its
                                    // collision box.
                                    target.flags |= 24;
                                    if (target.type == 19) {
                                        clearSpriteArea(target);
                                    }
                                }
                                break;
                            }

                            case 92:
                                Codec.bonusTimer = 0;
                                Codec.setScreen(12);
                                break;

                            case 93: {
                                Sprite target;
                                if ((target = findSpriteById(ev.coords[2])) != null) {
                                    Codec.actionTable[target.attributes[3]][ev.params[0]] = ev.params[1];
                                }
                                break;
                            }

                            // A type 1 sprite not marked removed teleports when params[0] is 1 and
                            // glides otherwise. A type 19 sprite gets a new goal in params 0 and
                            // 1, with its kind restored afterwards. Any other sprite, including a
                            // removed one, is moved directly.
                            case 94: {
                                Sprite target;
                                if ((target = findSpriteById(ev.coords[4])) != null) {
                                    short sx = ev.coords[2];
                                    short sy = ev.coords[3];
                                    if (target.type == 1 && (target.flags & 24) == 0) {
                                        if (ev.params[0] == 1) {
                                            target.teleportTo(sx << 16, sy << 16);
                                        } else {
                                            target.glideTo(sx << 16, sy << 16);
                                        }
                                    } else if (target.type == 19 && (target.flags & 24) == 0) {
                                        int savedKind = target.kind;
                                        target.setMode(1);
                                        target.targetIndex = -1;
                                        target.setAnim(target.attributes[1]);
                                        target.params[0] = sx << 16;
                                        target.params[1] = sy << 16;
                                        target.attributes[0] = 1;
                                        target.setMode(savedKind);
                                    } else {
                                        target.posX = sx << 16;
                                        target.posY = sy << 16;
                                    }
                                }
                                break;
                            }

                            case 95:
                                // Pops selections until Codec.hoverIndex is negative, so
                                // popSelection must lower it on each call.
                                while (Codec.hoverIndex >= 0) {
                                    Codec.popSelection(1);
                                }

                                Codec.dialogText = null;
                                break;

                            case 96:
                                if (ev.params[0] == 0) {
                                    Codec.pauseSound = true;
                                } else {
                                    Codec.pauseSound = false;
                                }
                        }
                    }
                }
            }

            // Any exception ends the whole frame update quietly; events later in the queue wait
            // for the next tick.
            return;
        } catch (Exception ignored) {
        }
    }

    // draw the 176x220 viewport. collects visible sprites, draws terrain then sprites by layer.
    static void renderGame(Painter canvas) {
        try {
            canvas.setClip(0, 0, 176, 220); // viewport
            collectVisibleSprites();
            // With true, drawWorld blits the tile ring and repaints the dirty rectangle before it
            // draws sprites.
            drawWorld(canvas, true);
            return;
        } catch (Exception ignored) {
        }
    }

    // keeps the previous team totals and recomputes them, then sets up the per-step change
    static void recountTeamTotals() {
        // While frozen, the old totals, the new totals and the step sizes are all left as they
        // were.
        if (freezeActive) {
            return;
        }

        // The previous totals are kept in slotCurrent so the display can step from the old values to
        // the new ones.
        System.arraycopy(Codec.slotMax, 0, Codec.slotCurrent, 0, 5);
        Codec.fillInts(Codec.slotMax, 0);

        // Sums hit points per team (attribute 3) over in-play type 1 sprites, within the team
        // block only.
        for (int idx = firstSpriteIndex; idx < firstSpriteIndex + spriteTotal; idx++) {
            if (sprites[idx].type == 1 && !sprites[idx].isOutOfPlay()) {
                Codec.slotMax[sprites[idx].attributes[3]] = Codec.slotMax[sprites[idx].attributes[3]] + sprites[idx].hitPoints;
            }
        }

        Codec.isTooltipShown = true;

        for (int team = 0; team < 5; team++) {
            // divide the gap into 20 steps
            Codec.slotDelta[team] = (Codec.slotCurrent[team] - Codec.slotMax[team]) / 20;
            // The extra 2, with the sign of the step, keeps the step from being 0. Example: old
            // 300 and new 240 give 60 / 20 = 3, then 5; an unchanged total gives 0, then -2.
            Codec.slotDelta[team] = Codec.slotDelta[team] + ((Codec.slotDelta[team] > 0 ? 1 : -1) << 1);
        }

        Codec.tooltipStartTime = GameCanvas.getElapsedTime();
    }

    // goes through all active sprites and checks which ones overlap the camera rect.
    // only the ones visible get added to the layer arrays for drawing
    static void collectVisibleSprites() {
        // Counts are rebuilt every frame, and sprite.layer must be 0..6 to index the seven layer
        // lists.
        Codec.fillInts(layerCounts, 0);

        for (int idx = 0; idx < spriteSlots; idx++) {
            if (spriteActive[idx] == 1) {
                Sprite sprite;
                // The test rectangle is the view grown by 75 pixels on each side and 60 above and
                // below (326 = 176 + 150, 340 = 220 + 120). The active unit is kept even when it
                // is far away.
                int layer = (sprite = sprites[idx]).layer;

                // expanded rect so sprites at the edge dont pop in/out
                if (Codec.rectOverlaps(cameraX - 75, cameraY - 60, 326, 340, (sprite.posX >> 16) + sprite.bounds[0], (sprite.posY >> 16) + sprite.bounds[1], sprite.bounds[2] - sprite.bounds[0],
                        sprite.bounds[3] - sprite.bounds[1]) || sprite == Codec.activeUnit) {
                    // Within a layer, sprites keep slot order, which is the order drawWorld draws
                    // them in.
                    spritesByLayer[layer][layerCounts[layer]] = sprites[idx];
                    layerCounts[layer]++;
                }
            }
        }
    }

    // gamemode/stage determines what this level runs. team sprites, action wheel layout, team colors
    public static void setupWorld(boolean isNew, int unused) {
        // Forces scrollTileWindow to rebuild the whole ring on its next call.
        resetPending = true;
        int savedResource = 0;
        if (!isNew) {
            savedResource = slotResource;
        }

        // The type 7 sprite is allocated before anything else; spawnWave and spawnEnemy test
        // candidate spots for overlap with it.
        focusSprite = allocSprite(7);
        if (isNew) {
            int[] unitCounts = Codec.teamSizes;
            firstSpriteIndex = -1;
            int placed = 0;

            // randomRange continues the path generator's state, so the same seed and team sizes
            // put the units on the same spots.
            for (int team = 0; team < unitCounts.length; team++) {
                for (int n = 0; n < unitCounts[team]; n++) {
                    int prevPlaced = placed;
                    int x = 0;
                    int groundY = 0;
                    Sprite sprite = allocSprite(1);
                    int ok = 0;

                    while (ok == 0) {
                        x = randomRange(244, 764);
                        int randY = randomRange(144, 432);
                        sprite.posX = x << 16;
                        sprite.posY = randY << 16;
                        // When checkFit passes, the ground found by probe must lie between 17 and
                        // bottomLimit; otherwise only the bottomLimit check applies. Failing spots
                        // are redrawn with no limit on attempts.
                        if (sprite.checkFit(x << 16, randY << 16)) {
                            if ((groundY = sprite.probe(x, randY, true)) <= 17 || groundY >= bottomLimit) {
                                continue;
                            }

                            ok = 1;
                        } else {
                            if ((groundY = sprite.probe(x, randY, false)) >= bottomLimit) {
                                continue;
                            }

                            ok = 1;
                        }

                        // Rejects a spot within 22 pixels of any unit placed so far, measured as
                        // the larger of |dx| and |dy|; a unit 10 across and 30 down is far enough.
                        // The check walks slots from firstSpriteIndex on, so the units are taken
                        // to be in consecutive slots.
                        if (ok != 0 && firstSpriteIndex != -1) {
                            for (int idx = firstSpriteIndex; idx < firstSpriteIndex + prevPlaced; idx++) {
                                if ((Math.abs((sprites[idx].posX >> 16) - x) > Math.abs((sprites[idx].posY >> 16) - groundY) ? Math.abs((sprites[idx].posX >> 16) - x)
                                        : Math.abs((sprites[idx].posY >> 16) - groundY)) < 22) {
                                    ok = 0;
                                    break;
                                }
                            }
                        }
                    }

                    sprite.setPosition(x << 16, groundY << 16);
                    if (firstSpriteIndex == -1) {
                        firstSpriteIndex = sprite.index;
                    }

                    placed++;
                    sprite.setSlot(team);
                    // Flag 16 is set on every unit unless Codec.isBlocked reports true.
                    if (!Codec.isBlocked()) {
                        sprite.flags |= 16;
                    }

                    if (Codec.gameMode == 1) {
                        // A level table hit-point value of 1 gives every team sprite 100 hit points and forces
                        // stage 3. Otherwise each team reads its hit points from columns 1, 13 and 14.
                        if (Codec.optionTable[Codec.stageRow][1] == 1) {
                            sprite.hitPoints = 100;
                            Codec.matchVariant = 3;
                        } else if (sprite.attributes[3] == 0) {
                            sprite.hitPoints = Codec.optionTable[Codec.stageRow][1];
                        } else if (sprite.attributes[3] == 1) {
                            sprite.hitPoints = Codec.optionTable[Codec.stageRow][13];
                        } else if (sprite.attributes[3] == 2) {
                            sprite.hitPoints = Codec.optionTable[Codec.stageRow][14];
                        }
                    }

                    // These per-team counts feed Codec.teamUnitCounts; loadEventsFromResource
                    // fills them the same way for saved levels.
                    Codec.teamUnitCounts[team]++;
                }
            }

            spriteTotal = placed;
            // Type 12 sprites are placed first because spawnWave keeps type 13 sprites at least 4
            // pixels from the type 12 block.
            spawnWave(3, 12);
            spawnWave(3, 13);
        } else {
            // Saved levels get their events and sprites from the next resource, and every active
            // type 62 trigger fires at once.
            loadEventsFromResource(savedResource + 1);
            triggerEventsOfType((short) 62, null, false);
        }

        PackedResourceStream.closeCached();
        System.gc();
        resetCamera();
        // These are the starting totals per team. In match variant 1 of game mode 2, every unit is
        // first set to 200 hit points.
        if (!freezeActive) {
            Codec.fillInts(Codec.slotMax, 0);

            for (int idx = firstSpriteIndex; idx < firstSpriteIndex + spriteTotal; idx++) {
                if (sprites[idx].type == 1 && !sprites[idx].isOutOfPlay()) {
                    if (Codec.matchVariant == 1 && Codec.gameMode == 2) {
                        sprites[idx].hitPoints = 200;
                    }

                    Codec.slotMax[sprites[idx].attributes[3]] = Codec.slotMax[sprites[idx].attributes[3]] + sprites[idx].hitPoints;
                }
            }

            // totalCurrent is the largest team total at the start. It stays unset while frozen.
            Codec.totalCurrent = Codec.slotMax[0];

            // Example: slotMax 300, 450, 0, 0, 0 gives totalCurrent 450.
            for (int team = 1; team < Codec.slotMax.length; team++) {
                if (Codec.totalCurrent < Codec.slotMax[team]) {
                    Codec.totalCurrent = Codec.slotMax[team];
                }
            }
        }

        needRedraw = true;

        // Team 0's row is zeroed first, then baseTable gets its fixed starting entries before it
        // is copied per team.
        for (int k = 0; k < 36; k++) {
            Codec.actionTable[0][k] = 0;
        }

        Codec.baseTable[0] = -1;
        Codec.baseTable[1] = -1;
        Codec.baseTable[2] = 2;
        Codec.baseTable[3] = -1;
        Codec.baseTable[4] = 2;
        Codec.baseTable[14] = 2;
        Codec.baseTable[15] = 1;
        Codec.baseTable[33] = -1;
        Codec.baseTable[34] = -1;
        Codec.baseTable[35] = -1;
        Codec.baseTable[12] = 3;
        Codec.baseTable[8] = 3;

        // In modes 0 and 2, each of the five teams gets a row. Variants 1, 4, 5 and 2 of mode 2
        // set fixed rows starting from zero; every other case copies baseTable and adds
        // Codec.cellData entry by entry.
        if (Codec.gameMode == 0 || Codec.gameMode == 2) {
            for (int team = 0; team < 5; team++) {
                if (Codec.matchVariant == 1 && Codec.gameMode == 2) {
                    for (int k = 0; k < 36; k++) {
                        Codec.actionTable[team][k] = 0;
                    }

                    Codec.actionTable[team][0] = -1;
                    Codec.actionTable[team][1] = -1;
                    Codec.actionTable[team][3] = -1;
                    Codec.actionTable[team][26] = 3;
                    Codec.actionTable[team][14] = 4;
                    Codec.actionTable[team][20] = 3;
                    Codec.actionTable[team][33] = -1;
                    Codec.actionTable[team][34] = -1;
                    Codec.actionTable[team][35] = -1;
                } else if (Codec.matchVariant == 4 && Codec.gameMode == 2) {
                    for (int k = 0; k < 36; k++) {
                        Codec.actionTable[team][k] = 0;
                    }

                    Codec.actionTable[team][0] = -1;
                    Codec.actionTable[team][1] = -1;
                    Codec.actionTable[team][3] = -1;
                    Codec.actionTable[team][31] = 3;
                    Codec.actionTable[team][7] = 3;
                    Codec.actionTable[team][8] = 3;
                    Codec.actionTable[team][9] = 3;
                    Codec.actionTable[team][12] = 3;
                    Codec.actionTable[team][14] = 3;
                    Codec.actionTable[team][17] = 1;
                    Codec.actionTable[team][21] = 3;
                    Codec.actionTable[team][30] = 1;
                    Codec.actionTable[team][33] = -1;
                    Codec.actionTable[team][34] = -1;
                    Codec.actionTable[team][35] = -1;
                } else if (Codec.matchVariant == 5 && Codec.gameMode == 2) {
                    for (int k = 0; k < 36; k++) {
                        Codec.actionTable[team][k] = 0;
                    }

                    Codec.actionTable[team][3] = -1;
                    Codec.actionTable[team][15] = 1;
                    Codec.actionTable[team][9] = -1;
                    Codec.actionTable[team][21] = 4;
                    Codec.actionTable[team][27] = 3;
                    Codec.actionTable[team][32] = 2;
                    Codec.actionTable[team][2] = 2;
                    Codec.actionTable[team][20] = 2;
                    Codec.actionTable[team][14] = 3;
                    Codec.actionTable[team][8] = -1;
                    Codec.actionTable[team][26] = 4;
                    Codec.actionTable[team][33] = -1;
                    Codec.actionTable[team][34] = -1;
                    Codec.actionTable[team][35] = -1;
                } else if (Codec.matchVariant == 2 && Codec.gameMode == 2) {
                    for (int k = 0; k < 36; k++) {
                        Codec.actionTable[team][k] = 0;
                    }

                    Codec.actionTable[team][0] = -1;
                    Codec.actionTable[team][2] = -1;
                    Codec.actionTable[team][8] = -1;
                } else {
                    System.arraycopy(Codec.baseTable, 0, Codec.actionTable[team], 0, 36);

                    for (int k = 0; k < 36; k++) {
                        Codec.actionTable[team][k] += Codec.cellData[k];
                    }
                }
            }
        } else if (Codec.gameMode == 1) {
            // Mode 1 fills only team 0's row, and a practice stage locks every entry to -1.
            if (!Codec.practiceStage) {
                System.arraycopy(Codec.baseTable, 0, Codec.actionTable[0], 0, 36);

                for (int k = 0; k < 36; k++) {
                    Codec.actionTable[0][k] += Codec.cellData[k];
                }
            } else {
                for (int k = 0; k < 36; k++) {
                    Codec.actionTable[0][k] = -1;
                }
            }

            if (Codec.isBlocked()) {
                needRedraw = false;
            }
        }

        // Entries 33 to 35 end as -1 for every team, whatever the branch above did.
        for (int team = 0; team < 5; team++) {
            Codec.actionTable[team][33] = -1;
            Codec.actionTable[team][34] = -1;
            Codec.actionTable[team][35] = -1;
        }

        activeCount = 0;

        // Counts teams with a nonzero starting total. With the freeze on, slotMax keeps its earlier
        // values.
        for (int team = 0; team < 5; team++) {
            if (Codec.slotMax[team] != 0) {
                activeCount++;
            }
        }

        // pick the team colors
        pickColors:
        {
            // Mode 1 takes colours from the stage row. Mode 2 with hotSeatCode 0 draws random
            // distinct colours for teams 1 and 2. Mode 0 uses index 0 for team 0 and difficulty +
            // 1 for team 1. Mode 2 with another hotSeatCode, and any other mode, leaves the
            // colours unchanged.
            if (Codec.gameMode != 0 && (Codec.gameMode != 2 || Codec.hotSeatCode != 0)) {
                if (Codec.gameMode == 1) {
                    Codec.teamColors[0] = Codec.indexOrder[0];
                    Codec.colCounts[0] = Codec.codeValues[0];
                    Codec.columnCounts[0] = Codec.typeOrder[0];
                    // With a stage row and no block, team 1 uses the colour at column 10 plus one.
                    // Team 2 uses the one at column 12 plus one, and only when columns 11 and 12
                    // differ.
                    if (Codec.stageRow != -1 && !Codec.isBlocked()) {
                        Codec.teamColors[1] = Codec.indexOrder[Codec.optionTable[Codec.stageRow][10] + 1];
                        Codec.colCounts[1] = Codec.codeValues[Codec.optionTable[Codec.stageRow][10] + 1];
                        Codec.columnCounts[1] = Codec.typeOrder[Codec.optionTable[Codec.stageRow][10] + 1];
                        if (Codec.optionTable[Codec.stageRow][11] != Codec.optionTable[Codec.stageRow][12]) {
                            Codec.teamColors[2] = Codec.indexOrder[Codec.optionTable[Codec.stageRow][12] + 1];
                            Codec.colCounts[2] = Codec.codeValues[Codec.optionTable[Codec.stageRow][12] + 1];
                            Codec.columnCounts[2] = Codec.typeOrder[Codec.optionTable[Codec.stageRow][12] + 1];
                        }
                    }
                }
            } else {
                if (Codec.gameMode != 0) {
                    // Copying team 0's colour into teams 1 and 2 makes the distinctness test fail,
                    // so at least one draw happens; team 0 keeps its colour.
                    Codec.teamColors[1] = Codec.teamColors[0];
                    Codec.teamColors[2] = Codec.teamColors[0];
                    // draw two random colors until all three teams differ
                    while (true) {
                        // Only the teamColors values are compared when deciding that the three colors
                        // differ.
                        if (Codec.teamColors[0] != Codec.teamColors[1] && Codec.teamColors[1] != Codec.teamColors[2] && Codec.teamColors[0] != Codec.teamColors[2]) {
                            break pickColors;
                        }

                        // Redraws both teams until the three colours differ, with no attempt
                        // limit. The break leaves the block, so the mode 0 assignments below are
                        // skipped.
                        int first = Codec.randomInRangeExclusive(0, 4);
                        int second = Codec.randomInRangeExclusive(0, 4);
                        Codec.teamColors[1] = Codec.indexOrder[first];
                        Codec.colCounts[1] = Codec.codeValues[first];
                        Codec.columnCounts[1] = Codec.typeOrder[first];
                        Codec.teamColors[2] = Codec.indexOrder[second];
                        Codec.colCounts[2] = Codec.codeValues[second];
                        Codec.columnCounts[2] = Codec.typeOrder[second];
                    }
                }

                Codec.teamColors[0] = Codec.indexOrder[0];
                Codec.colCounts[0] = Codec.codeValues[0];
                Codec.columnCounts[0] = Codec.typeOrder[0];
                Codec.teamColors[1] = Codec.indexOrder[Codec.difficulty + 1];
                Codec.colCounts[1] = Codec.codeValues[Codec.difficulty + 1];
                Codec.columnCounts[1] = Codec.typeOrder[Codec.difficulty + 1];
            }
        }

        // Applies each team colour, chosen by attribute 3, to every active type 1 sprite.
        for (int idx = 0; idx < spriteSlots; idx++) {
            if (spriteActive[idx] == 1 && sprites[idx].type == 1) {
                sprites[idx].setTeamColour(Codec.teamColors[sprites[idx].attributes[3]]);
            }
        }

        firstIndex = firstSpriteIndex;
        Sprite.sortDirty = true;
        int slot = 0;

        // Always the four consecutive slots starting at firstSpriteIndex, whatever spriteTotal is.
        for (int idx = firstSpriteIndex; slot < 4; idx++) {
            Sprite.slotIndices[slot] = idx;
            slot++;
        }

        for (int k = 0; k < 4; k++) {
            Tables.counterA[k] = 0;
            Tables.counterB[k] = 0;
        }
    }

    // picks a tileset pair and classifies each 48x48 cell of the collision mask as solid, empty or mixed.
    static void prepareTileGrid(int slot) {
        // The previous background set is released before a new pair is chosen.
        if (backTileSet != -1) {
            Codec.releaseSprite(backTileSet);
        }

        // Saved slots use the theme's foreground set; -1 picks one of sets 16 to 20.
        if (slot != -1) {
            foreTileSet = Codec.themeTileSet;
        } else {
            foreTileSet = Codec.randomBelow(5) + 16;
        }

        try {
            Codec.ensureSprite(foreTileSet);
            int backId;

            switch (foreTileSet) {
                default:
                    backId = 16;
                    break;

                case 17:
                    backId = 22;
                    break;

                case 18:
                    backId = 23;
                    break;

                case 19:
                    backId = 24;
                    break;

                case 20:
                    backId = 25;
                    break;

                case 16:
                    backId = 21;
            }

            backTileSet = backId;
            Codec.ensureSprite(backId);
        } catch (Exception ignored) {
        }

        // Padding is 144 pixels (3 tiles) left, right and top plus a 48-pixel bottom border. That
        // gives tilePadX 6, tileStride 21, tileRows 10, a 1008x480 map and bottomLimit 432.
        offsetX = 144;
        offsetY = 144;
        borderSize = 48;
        tilePadX = 2 * offsetX / 48;
        tileStride = 15 + tilePadX;
        tileRows = 6 + (offsetY + borderSize) / 48;
        mapWidth = 720 + 2 * offsetX;
        bottomLimit = (mapHeight = 288 + offsetY + borderSize) - 48;
        if (tileGrid == null) {
            // The grid is kept across calls once allocated; load clears it, so each level gets a
            // fresh grid.
            tileGrid = new byte[tileStride * tileStride];
        }

        // Every cell starts empty, so padding cells stay 32 and only the 90 terrain cells are
        // classified.
        Codec.fillBytes(tileGrid, (byte) 32);

        // The 90 cells are the 15 by 6 tiles of the 720x288 terrain.
        for (int cell = 0; cell < 90; cell++) {
            int hasFree = 0;
            int hasWall = 0;
            int code = -1;
            int col = cell % 15;
            int row = cell / 15;

            for (int line = 0; line < 48; line++) {
                for (int b = 0; b < 8; b++) {
                    int byteIndex;
                    // A mask row is 90 bytes, so a band of 48 rows is 4320 bytes and a tile column
                    // is 6 bytes. Bytes past the end of the mask count as empty.
                    if ((byteIndex = row * 4320 + line * 90 + col * 6 + b) < collisionMask.length) {
                        byte maskByte = collisionMask[byteIndex];
                        // Whole bytes are tested: all ones count as solid, zero as empty, and any
                        // mixed byte marks the cell partly carved at once.
                        if (maskByte == -1) {
                            hasWall = 1;
                        } else {
                            if (maskByte != 0) {
                                code = 16;
                                break;
                            }

                            hasFree = 1;
                        }
                    } else {
                        hasFree = 1;
                    }
                }

                if (code == 16) {
                    break;
                }

                // After each line the code is recomputed from everything seen so far, so the final
                // value is 8 if only full bytes were seen, 32 if only empty ones, and 16 if both.
                if (hasFree != 0 && hasWall != 0) {
                    code = 16;
                } else if (hasFree != 0) {
                    code = 32;
                } else {
                    code = 8;
                }
            }

            // Shifts the terrain cell by the padding: 3 columns plus 3 rows of 21. Example: cell
            // 16 (column 1, row 1) goes to 16 + 3 + 6 + 63 = 88, which is column 4, row 4.
            int gridIndex = cell + tilePadX / 2 + cell / 15 * tilePadX + offsetY / 48 * tileStride;
            tileGrid[gridIndex] = (byte) code;
        }
    }

    // camera back to its start values
    public static void resetCamera() {
        // cameraMode is not touched, so a pan or follow in progress goes on from the reset
        // position.
        panLimit = 22;
        panSpeed = 6;
        maxPanStep = 0;
        cameraSnap = false;
        viewX = 88;
        viewY = 110;
        cameraX = 0;
        cameraY = 0;
    }

    // pans the camera to the given top-left position
    public static void setCameraTarget(int x, int y) {
        // Only negative values are clamped here; clampCamera handles the far edges. If the camera
        // is already in mode 1, the mode stays the same but the new target and pan speed still
        // apply.
        targetX = x < 0 ? 0 : x;
        targetY = y < 0 ? 0 : y;
        panDX = viewX - cameraX;
        panDY = viewY - cameraY;
        panSpeed = 6;
        setCameraState(1);
    }

    // follows the sprite with the given index
    public static void followSprite(int action) {
        // The argument is a sprite slot. findSpriteByIndex reads its low 16 bits, and an invalid
        // or inactive slot leaves the camera still.
        followIndex = action;
        panSpeed = 6;
        setCameraState(3);
    }

    // switches the camera mode, undoing what the old mode set up
    static void setCameraState(int newMode) {
        // Only a real mode change runs the clean-up for the old mode.
        if (cameraMode == newMode) {
            return;
        }

        switch (cameraMode) {
            default:
                break;

            case 0:
                Sprite.clickFlag = false;
                break;

            case 2:
                // Leaving mode 2 puts the cursor back at the centre of the current view.
                viewX = cameraX + 88;
                viewY = cameraY + 110;
                break;

            case 3:
                followIndex = -1;
                break;

            case 4:
                pauseRequested = false;
        }

        cameraMode = newMode;
    }

    // moves the camera according to the current mode and keeps it inside the map
    static void clampCamera() {
        int blocked;

        switch (cameraMode) {
            default:
                break;

            // The camera moves only when the cursor comes within 60 pixels of a view edge.
            // Example: viewX 300 with cameraX 0 gives 300 + 60 - 176 = 184, so the camera jumps to
            // 184, clamped to mapWidth - 176.
            case 0:
                // Each clamp runs only right after its matching move, inside the same condition.
                if (cameraX > viewX - 60 && (cameraX = viewX - 60) < 0) {
                    cameraX = 0;
                }

                if (cameraX < viewX + 60 - 176 && (cameraX = viewX + 60 - 176) > mapWidth - 176) {
                    cameraX = mapWidth - 176;
                }

                if (cameraY > viewY - 60 && (cameraY = viewY - 60) < 0) {
                    cameraY = 0;
                }

                if (cameraY + 220 < viewY + 60 && (cameraY = viewY + 60 - 220) > mapHeight - 220) {
                    cameraY = mapHeight - 220;
                }
                break;

            case 1:
                // The pan speeds up by 3 per frame from its start of 6 until it reaches panLimit:
                // 9, 12, 15, 18, 21, 22.
                blocked = 0;
                if ((panSpeed += 3) > panLimit) {
                    panSpeed = panLimit;
                }

                // Reaching the target, or being clamped against a map edge, counts as blocked and
                // ends the pan by switching to mode 2.
                if (moveCameraTowardTarget()) {
                    if (cameraX < 0) {
                        cameraX = 0;
                        blocked = 1;
                    }

                    if (cameraX > mapWidth - 176) {
                        cameraX = mapWidth - 176;
                        blocked = 1;
                    }

                    if (cameraY < 0) {
                        cameraY = 0;
                        blocked = 1;
                    }

                    if (cameraY > mapHeight - 220) {
                        cameraY = mapHeight - 220;
                        blocked = 1;
                    }
                } else {
                    if (cameraX < 0) {
                        cameraX = 0;
                    }

                    if (cameraX > mapWidth - 176) {
                        cameraX = mapWidth - 176;
                    }

                    if (cameraY < 0) {
                        cameraY = 0;
                    }

                    if (cameraY > mapHeight - 220) {
                        cameraY = mapHeight - 220;
                    }

                    blocked = 1;
                }

                // The cursor keeps the screen offset it had when the pan started.
                viewX = cameraX + panDX;
                viewY = cameraY + panDY;
                if (blocked != 0) {
                    setCameraState(2);
                }
                break;

            case 2:
                // The camera is centred on the cursor and then clamped to the map.
                cameraX = viewX - 88;
                cameraY = viewY - 110;
                if (cameraX < 0) {
                    cameraX = 0;
                }

                if (cameraX > mapWidth - 176) {
                    cameraX = mapWidth - 176;
                }

                if (cameraY < 0) {
                    cameraY = 0;
                }

                if (cameraY > mapHeight - 220) {
                    cameraY = mapHeight - 220;
                }
                break;

            case 3:
                Sprite target;
                // Nothing moves when the followed slot is invalid or inactive.
                if ((target = findSpriteByIndex(followIndex)) != null) {
                    if ((panSpeed += 3) > panLimit) {
                        panSpeed = panLimit;
                    }

                    int extraY = 0;
                    // In scene 7 with a dialog open and Codec.isBlocked true, the sprite is framed
                    // 30 pixels lower on screen.
                    if (Codec.getScene() == 7 && Codec.dialogText != null && Codec.isBlocked()) {
                        extraY = 30;
                    }

                    if (target.type == 1 && target == Codec.activeUnit && !Codec.playerHeld && Sprite.canSelect(target.attributes[15])) {
                        targetX = (target.posX >> 16) - 88;
                    } else {
                        targetX = (target.posX >> 16) - 88;
                    }

                    targetY = (target.posY >> 16) - 110 - extraY;
                    panDX = viewX - cameraX;
                    panDY = viewY - cameraY;
                    // The target is clamped to the map here, so the camera never needs clamping
                    // after it moves.
                    if (targetX < 0) {
                        targetX = 0;
                    }

                    if (targetX > mapWidth - 176) {
                        targetX = mapWidth - 176;
                    }

                    if (targetY < 0) {
                        targetY = 0;
                    }

                    if (targetY > mapHeight - 220) {
                        targetY = mapHeight - 220;
                    }

                    moveCameraTowardTarget();
                    viewX = cameraX + panDX;
                    viewY = cameraY + panDY;
                }
        }
    }

    // slides camera toward target each frame by speed amount. returns false when already there
    private static boolean moveCameraTowardTarget() {
        // Distance is |dx| + |dy|. At 0 the camera snaps and the method reports false; within
        // panSpeed it jumps to the target and reports true.
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int dist = absX + absY;
        cameraSnap = false;
        if (dist <= 0) {
            cameraX = targetX;
            cameraY = targetY;
            cameraSnap = true;
            return false;
        }

        if (dist <= panSpeed) {
            cameraX = targetX;
            cameraY = targetY;
            cameraSnap = false;
            return true;
        }

        // Steps are in 1/64 pixel, scaled so the longer axis moves panSpeed pixels. Example: dx
        // 100, dy 50 and speed 6 give stepX = 100 * 6 * 64 / 100 = 384 (6 px) and stepY = 192 (3
        // px).
        int major = absX > absY ? absX : absY;
        int stepX = (dx * panSpeed << 6) / major;
        int stepY = (dy * panSpeed << 6) / major;
        int stepLen;
        if (maxPanStep != 0 && (stepLen = Math.abs(stepX) + Math.abs(stepY)) > maxPanStep) {
            stepX = (stepX * maxPanStep << 6) / stepLen;
            stepY = (stepY * maxPanStep << 6) / stepLen;
        }

        // The camera is stored in whole pixels, so fractions are dropped each frame; the
        // arithmetic shift rounds negative moves toward minus infinity.
        cameraX = (cameraX << 6) + stepX >> 6;
        cameraY = (cameraY << 6) + stepY >> 6;
        return true;
    }

    // which of the four tileset tiles (2x2 pattern) a grid cell uses
    private static int tileQuadrant(int tile) {
        // Column parity plus twice the row parity gives 0..3, so cells repeat a 2 by 2 tile
        // pattern. Example: with stride 21, cell 89 is column 5, row 4, giving 1.
        return tile % tileStride % 2 + (tile / tileStride % 2 << 1);
    }

    // redraw the region we touched this frame. only touches tiles that are actually on screen by converting world space rect to tile space.
    static void updateDirtyRegions() {
        if (dirtyFlag) {
            dirtyFlag = false;
            // dirtyRect holds world pixels. It is clipped to the 240x288 area the ring covers,
            // starting at tileColStart*48, tileRowStart*48.
            int rx = dirtyRect[0];
            int ry = dirtyRect[1];
            int rw = dirtyRect[2] - dirtyRect[0];
            int rh = dirtyRect[3] - dirtyRect[1];
            // fromX and fromY are the clipped left and top edges.
            int fromX = rx;
            int fromY = ry;
            int endX = rx + rw;
            int endY = ry + rh;
            int tileX0 = tileColStart * 48;
            int tileY0 = tileRowStart * 48;
            int shiftX = tileColShift * 48;
            int shiftY = tileRowShift * 48;
            if (rx < tileX0) {
                fromX = tileX0;
            }

            if (endX > tileX0 + 240) {
                endX = tileX0 + 240;
            }

            if (endX - fromX > 0) {
                if (ry < tileY0) {
                    fromY = tileY0;
                }

                if (endY > tileY0 + 288) {
                    endY = tileY0 + 288;
                }

                if (endY - fromY > 0) {
                    int leftA;
                    int leftB;
                    // Buffer positions wrap at 240. leftA is where the first part lands and widthA
                    // how much fits before the buffer edge; the rest, widthB, goes to buffer x
                    // leftB from world x splitX. Example: tileColStart 2, tileColShift 3 and dirty
                    // x 150..250 give leftA 198, widthA 42, widthB 58 and splitX 192.
                    if ((leftB = (leftA = fromX + shiftX - tileX0) - 240) < 0) {
                        leftB = 0;
                    }

                    int spanX = endX - fromX;
                    int widthA;
                    if ((widthA = 240 - leftA) > spanX) {
                        widthA = spanX;
                    }

                    int widthB;
                    // split into 4 quadrants since pixels might wrap in both directions
                    if ((widthB = spanX - widthA) > spanX) {
                        widthB = spanX;
                    }

                    int splitX = fromX + spanX - widthB;
                    int topA;
                    int topB;
                    // Rows wrap the same way, at 288.
                    if ((topB = (topA = fromY + shiftY - tileY0) - 288) < 0) {
                        topB = 0;
                    }

                    int spanY = endY - fromY;
                    int heightA;
                    if ((heightA = 288 - topA) > spanY) {
                        heightA = spanY;
                    }

                    int heightB;
                    if ((heightB = spanY - heightA) > spanY) {
                        heightB = spanY;
                    }

                    int splitY = fromY + spanY - heightB;
                    if (widthA > 0) {
                        if (heightA > 0) {
                            // top-left quadrant
                            repaintArea(leftA, topA, widthA, heightA, fromX, fromY, false);
                        }

                        if (heightB > 0) {
                            // bottom-left
                            repaintArea(leftA, topB, widthA, heightB, fromX, splitY, false);
                        }
                    }

                    if (widthB > 0) {
                        if (heightA > 0) {
                            // top-right quadrant
                            repaintArea(leftB, topA, widthB, heightA, splitX, fromY, false);
                        }

                        if (heightB > 0) {
                            // bottom-right
                            repaintArea(leftB, topB, widthB, heightB, splitX, splitY, false);
                        }
                    }
                }
            }

            Codec.resetBounds(dirtyRect);
        }
    }

    // figure out if the camera moved to a different tile axis. if it has, shift the window and redraw.
    static void scrollTileWindow() {
        if (!resetPending) {
            int dxTile;
            // dxTile is the camera's offset from the ring's first column. Values of 0..64 need no
            // change, because the 176-pixel view fits in the 240-pixel ring.
            if ((dxTile = cameraX - tileColStart * 48) < 0) {
                // moved left off the edge
                int cols;
                // This is the number of columns needed on the left, rounded up: dxTile -10 gives
                // (47 + 10) / 48 = 1. Five or more means the whole ring changes, so it is rebuilt
                // instead.
                if ((cols = (47 - dxTile) / 48) >= 5) {
                    // jumped too many tiles - just rebuild the whole window
                    resetPending = true;
                } else {
                    tileColShift -= cols;
                    tileColStart -= cols;
                    // When the shift goes negative, the new columns straddle the ring start. wrap
                    // of them are drawn from buffer column 0, and the rest at the end, once the
                    // shift is moved back into 0..4.
                    if (tileColShift < 0) {
                        int wrap;
                        if ((wrap = cols + tileColShift) != 0) {
                            scrollColumnBand(0, wrap, tileColStart - tileColShift);
                        }

                        scrollColumnBand(tileColShift += 5, cols - wrap, tileColStart);
                    } else {
                        scrollColumnBand(tileColShift, cols, tileColStart);
                    }
                }
            } else if (dxTile > 64) {
                int cols;
                // This is the number of columns needed on the right, where the ring's edge must
                // stay 64 pixels past dxTile 0. Example: dxTile 70 gives (6 + 47) / 48 = 1.
                if ((cols = (dxTile - 64 + 47) / 48) >= 5) {
                    resetPending = true;
                } else {
                    int wrap;
                    // New columns are drawn where the old leftmost ones were, starting at buffer
                    // column tileColShift and wrapping to column 0 when they run past column 4.
                    if ((wrap = tileColShift + cols - 5) >= 0) {
                        scrollColumnBand(tileColShift, 5 - tileColShift, tileColStart + 5);
                        if (wrap != 0) {
                            scrollColumnBand(0, wrap, tileColStart + 5 + 5 - tileColShift);
                        }

                        tileColShift = wrap;
                    } else {
                        scrollColumnBand(tileColShift, cols, tileColStart + 5);
                        tileColShift += cols;
                    }

                    tileColStart += cols;
                }
            }
        }

        if (!resetPending) {
            int dyTile;
            if ((dyTile = cameraY - tileRowStart * 48) < 0) {
                int rows;
                // Rows follow the same rules, with 6 rows and 68 pixels of slack (288 - 220).
                if ((rows = (47 - dyTile) / 48) >= 6) {
                    resetPending = true;
                } else {
                    tileRowShift -= rows;
                    tileRowStart -= rows;
                    if (tileRowShift < 0) {
                        int wrap;
                        if ((wrap = rows + tileRowShift) != 0) {
                            scrollRowBand(0, wrap, tileRowStart - tileRowShift);
                        }

                        scrollRowBand(tileRowShift += 6, rows - wrap, tileRowStart);
                    } else {
                        scrollRowBand(tileRowShift, rows, tileRowStart);
                    }
                }
            } else if (dyTile > 68) {
                int rows;
                if ((rows = (dyTile - 68 + 47) / 48) >= 6) {
                    resetPending = true;
                } else {
                    int wrap;
                    if ((wrap = tileRowShift + rows - 6) >= 0) {
                        scrollRowBand(tileRowShift, 6 - tileRowShift, tileRowStart + 6);
                        if (wrap != 0) {
                            scrollRowBand(0, wrap, tileRowStart + 6 + 6 - tileRowShift);
                        }

                        tileRowShift = wrap;
                    } else {
                        scrollRowBand(tileRowShift, rows, tileRowStart + 6);
                        tileRowShift += rows;
                    }

                    tileRowStart += rows;
                }
            }
        }

        if (resetPending) {
            resetPending = false;
            // A rebuild starts the ring at the camera's tile. It is clamped so the 5 by 6 window
            // stays inside the grid (at most column 16 and row 4 on the padded map), and all 30
            // cells are redrawn.
            if ((tileColStart = cameraX / 48) > tileStride - 5) {
                tileColStart = tileStride - 5;
            }

            if ((tileRowStart = cameraY / 48) > tileRows - 6) {
                tileRowStart = tileRows - 6;
            }

            tileColShift = 0;
            tileRowShift = 0;
            repaintRegion(0, 0, 5, 6, tileColStart, tileRowStart);
        }
    }

    // repaints a column band; when the row ring is wrapped it is drawn in two parts.
    private static void scrollColumnBand(int startCol, int count, int baseCol) {
        // A column band covers all six logical rows. When the row ring is shifted, buffer rows 0
        // to tileRowShift - 1 hold the later world rows starting at tileRowStart + 6 -
        // tileRowShift, and the rest hold rows from tileRowStart.
        if (tileRowShift > 0) {
            repaintRegion(startCol, 0, count, tileRowShift, baseCol, tileRowStart + 6 - tileRowShift);
            repaintRegion(startCol, tileRowShift, count, 6 - tileRowShift, baseCol, tileRowStart);
        } else {
            repaintRegion(startCol, 0, count, 6, baseCol, tileRowStart);
        }
    }

    // same but for rows.
    private static void scrollRowBand(int startRow, int count, int baseRow) {
        // Same split for a row band when the column ring is shifted.
        if (tileColShift > 0) {
            repaintRegion(0, startRow, tileColShift, count, tileColStart + 5 - tileColShift, baseRow);
            repaintRegion(tileColShift, startRow, 5 - tileColShift, count, tileColStart, baseRow);
        } else {
            repaintRegion(0, startRow, 5, count, tileColStart, baseRow);
        }
    }

    // redraw col, row region by drawing each tile one at a time
    private static void repaintRegion(int col, int row, int cols, int rows, int baseCol, int baseRow) {
        // col and row are buffer positions in tiles, and baseCol, baseRow the world tile drawn at
        // the first of them. Tiles are taken from tileGrid left to right and top to bottom; the
        // three loops are the same walk, with the single-column and single-row cases separated.
        int px; // pixels
        px = col * 48;
        int py = row * 48;
        int pw = cols * 48;
        int ph = rows * 48;
        Codec.activePanel.setClip(px, py, pw, ph);
        TileGraphic.setCanvas(Codec.activePanel);
        if (cols == 1) {
            int endY = py + ph;
            int tileIdx = baseCol + baseRow * tileStride;

            for (int curY = py; curY < endY; tileIdx += tileStride) {
                drawTile(tileIdx, px, curY);
                curY += 48;
            }
        } else if (rows == 1) {
            int endX = px + pw;
            int tileIdx = baseCol + baseRow * tileStride;

            for (int curX = px; curX < endX; tileIdx++) {
                drawTile(tileIdx, curX, py);
                curX += 48;
            }
        } else {
            int endX = px + pw;
            int endY = py + ph;
            int tileIdx = baseCol + baseRow * tileStride;

            while (py < endY) {
                int rowIdx = tileIdx;

                for (int curX = px; curX < endX; rowIdx++) {
                    drawTile(rowIdx, curX, py);
                    curX += 48;
                }

                py += 48;
                tileIdx += tileStride;
            }
        }
    }

    // recursively split the dirty region until each piece is small enough to just draw directly.
    private static void repaintArea(int x, int y, int w, int h, int destX, int destY, boolean split) {
        // Areas over 46080 pixels (240x192) are halved along the longer side: the first half
        // recursively, the rest by looping. Example: 240x288 = 69120 splits into two 240x144
        // halves of 34560.
        while (w * h > 46080) {
            if (w > h) {
                repaintArea(x, y, w >> 1, h, destX, destY, split);
                int nx = x + (w >> 1);
                destX += w >> 1;
                w -= w >> 1;
                x = nx;
            } else {
                repaintArea(x, y, w, h >> 1, destX, destY, split);
                int ny = y + (h >> 1);
                destY += h >> 1;
                h -= h >> 1;
                y = ny;
            }
        }

        TileGraphic.renderPass = 0;
        TileGraphic.setCanvas(Codec.activePanel);
        // The walk starts at the world tile containing destX, destY. offX and offY are 0 to -47:
        // how far that tile's corner lies before the area's corner.
        int tileCol = destX / 48;
        int tileRow = destY / 48;
        int tileIdx = tileCol + tileRow * tileStride;
        int offX = tileCol * 48 - destX;

        int offY = tileRow * 48 - destY;

        while (offY < h) {
            int cellIdx = tileIdx;

            for (int cellX = offX; cellX < w; cellIdx++) {
                drawTile(cellIdx, cellX, offY);
                cellX += 48;
            }

            offY += 48;
            tileIdx += tileStride;
        }

        int savedX = cameraX;
        int savedY = cameraY;
        cameraX = destX;
        cameraY = destY;
        cameraX = savedX;
        cameraY = savedY;
        TileGraphic.renderPass = 0;
    }

    // solid fill color for cells without tile graphics, per background tileset.
    private static int paletteColor(boolean light) {
        // Flat colours per background set 21 to 24, with one pair shared by every other set. light
        // fills the rows above the background band and dark fills the rows below it.
        if (backTileSet == 21) {
            if (light) {
                return 16233761;
            } else {
                return 5466672;
            }
        } else if (backTileSet == 22) {
            if (light) {
                return 1057072;
            } else {
                return 9743419;
            }
        } else if (backTileSet == 23) {
            if (light) {
                return 1120536;
            } else {
                return 11902210;
            }
        } else if (backTileSet == 24) {
            if (light) {
                return 42470;
            } else {
                return 12759605;
            }
        } else if (light) {
            return 14397077;
        } else {
            return 7568331;
        }
    }

    // draw one 48x48 cell: background first, then the terrain tile, masked by the collision bits where it was carved.
    private static void drawTile(int tile, int destX, int destY) {
        if (tile < 0) {
            return;
        } else {
            Codec.activePanel.setClip(destX, destY, 48, 48);
            TileGraphic.setCanvas(Codec.activePanel);
            // Rows from tileRows - 6 down get a background. The first two of them (rows 4 and 5 on
            // the padded grid) show the background set image, and the rest a dark fill; rows above
            // get a light fill.
            if (tile / tileStride >= tileRows - 6) {
                // The background image repeats every 4 columns and 2 rows. It is drawn shifted
                // left by (column % 4) * 48 and up by (row % 2) * 48 so the part for this cell
                // shows.
                int qx = tile % tileStride % 4 * 48;
                int qy = tile / tileStride % 2 * 48;
                if (tile / tileStride >= tileRows - 4) {
                    Codec.activePanel.setColor(paletteColor(false));
                    Codec.activePanel.fillRectangle(destX, destY, 48, 48);
                } else {
                    Codec.sprites[backTileSet].drawRow(0, destX - qx, destY - qy, 0);
                }
            } else {
                Codec.activePanel.setColor(paletteColor(true));
                Codec.activePanel.fillRectangle(destX, destY, 48, 48);
            }

            int quadrant;
            // A cell whose pattern slot is beyond the set's tile count gets no terrain.
            if ((quadrant = tileQuadrant(tile)) < 0 || quadrant >= Codec.sprites[foreTileSet].tileCount) {
                return;
            }

            // Solid cells (8) draw the whole tile, partly carved ones (16) are masked pixel by
            // pixel, and empty ones (32) show only the background.
            if ((tileGrid[tile] & 8) != 0) {
                TileGraphic.renderPass = 0;
                Codec.sprites[foreTileSet].drawRow(quadrant, destX, destY, 0);
            } else if ((tileGrid[tile] & 16) != 0) {
                Painter painter = Codec.activePanel;
                Codec.fillInts(tileBuffer, 0);
                int col = tile % tileStride;
                int row = tile / tileStride;
                int[] drawBuf;
                if (col >= tilePadX / 2 && col < 15 + tilePadX / 2) {
                    if (row >= offsetY / 48 && row < 6 + offsetY / 48) {
                        if (tileGrid[tile] == 16) {
                            int cacheIdx = tileQuadrant(tile);
                            // Each tile of the pattern is decoded once and kept in tileCache,
                            // keyed by the same pattern slot; later draws copy it into the scratch
                            // buffer.
                            if (tileCache == null) {
                                tileCache = new int[Codec.sprites[foreTileSet].tileCount][];
                            }

                            if (tileCache[cacheIdx] == null) {
                                tileCache[cacheIdx] = new int[2304];
                                System.arraycopy(Codec.sprites[foreTileSet].decodeTile(cacheIdx, 0, 0), 0, tileCache[cacheIdx], 0, 2304);
                            }

                            System.arraycopy(tileCache[cacheIdx], 0, tileBuffer, 0, 2304);
                            // Pixels whose mask bit is clear, or that lie outside the terrain, are
                            // zeroed in the scratch copy; filled counts the pixels kept.
                            int filled = 0;
                            int baseX = tile % tileStride * 48;
                            int baseY = tile / tileStride * 48;

                            int px;
                            for (px = 0; px < 48; px++) {
                                for (int py = 0; py < 48; py++) {
                                    int wx = baseX + px;
                                    int wy = baseY + py;
                                    int bit;
                                    if (wx < baseWidth + offsetX && wy < baseHeight + offsetY && wx >= offsetX && wy >= offsetY) {
                                        int bitPos;
                                        int bytePos = (bitPos = wx - offsetX + (wy - offsetY) * baseWidth) >> 3;
                                        if ((collisionMask[bytePos] & 1 << (bitPos & 7)) != 0) {
                                            bit = 1;
                                        } else {
                                            bit = 0;
                                        }
                                    } else {
                                        bit = 0;
                                    }

                                    int cell = px + py * 48;
                                    if (bit < 1) {
                                        tileBuffer[cell] = 0;
                                    } else {
                                        filled++;
                                    }
                                }
                            }

                            // A cell with no solid pixel left becomes empty, so later draws skip
                            // the masking.
                            if (filled == 0) {
                                tileGrid[tile] = 32;
                            }
                        }

                        drawBuf = tileBuffer;
                    } else {
                        drawBuf = tileBuffer;
                    }
                } else {
                    drawBuf = tileBuffer;
                }

                painter.drawPixels(drawBuf, 48, destX, destY, 48, 48);
            }

        }
    }

    // cubic B-spline point at fixed-point t on the segment starting at control point seg
    private static int[] interpolateCurve(int t, int seg) {
        int[] weights = new int[4];
        // t is 16.16 in 0..1. The square and cube go through long so the products cannot overflow
        // before the shift.
        int t2 = (int) ((long) t * t >> 16);
        int t3 = (int) ((long) t * t2 >> 16);
        // These are the uniform cubic B-spline weights times 6. At t = 0 they are 1, 4, 1, 0 (sum
        // 6.0), so the division by 6 below normalises them and the point is (P0 + 4*P1 + P2) / 6.
        weights[0] = -t3 + t2 * 3 - t * 3 + 65536;
        weights[1] = t3 * 3 - t2 * 6 + 262144;
        weights[2] = t3 * -3 + t2 * 3 + t * 3 + 65536;
        weights[3] = t3;
        int[] result = new int[2];

        for (int c = 0; c < 2; c++) {
            // Uses control points seg to seg + 3, so seg + 3 must be a valid index.
            result[c] = ((int) ((long) weights[0] * pathPoints[seg][c] >> 16) + (int) ((long) weights[1] * pathPoints[seg + 1][c] >> 16) + (int) ((long) weights[2] * pathPoints[seg + 2][c] >> 16)
                    + (int) ((long) weights[3] * pathPoints[seg + 3][c] >> 16)) / 6;
        }

        return result;
    }

    // one marker sprite per path control point
    static void spawnPathSprites() {
        // 9437184 is 144 << 16, the padding prepareTileGrid adds, so markers sit at the points'
        // padded world positions.
        int startX = 9437184;
        int startY = 9437184;
        markerCount = pointCount;

        for (int n = 0; n < pointCount; n++) {
            Sprite sprite;
            (sprite = allocSprite(200)).reset();
            if (n == 0) {
                firstMarkerIndex = sprite.index;
            }

            // Each marker gets fresh arrays of its own.
            sprite.scripts = new short[20];
            sprite.params = new int[20];
            sprite.attributes = new byte[10];
            sprite.posX = pathPoints[n][0] + startX;
            sprite.posY = pathPoints[n][1] + startY;
        }

        Sprite.resetAll();
    }

    // builds the collision mask by flipping pixels along the sampled curve. odd/even line crossing trick.
    private static void buildCurvePath() {
        int prevX = 0;
        int prevY = 0;
        int first = 1;

        // Samples each segment at t = 0, 0.2, 0.4, 0.6 and 0.8 (steps of 13107 in 16.16).
        // Consecutive samples are joined with straight lines, across segment boundaries too. The
        // first sample only sets the previous point.
        for (int seg = 0; seg < pointCount - 4; seg++) {
            for (int t = 0; t < 65536; t += 13107) {
                int[] point;
                if (first != 0) {
                    first = 0;
                    point = interpolateCurve(t, seg);
                } else {
                    point = interpolateCurve(t, seg);
                    // Shifting by 8 turns 16.16 into 24.8. The endpoints are swapped, together
                    // with their y values, so lo is the left one.
                    int prevXs = prevX >> 8;
                    int curXs = point[0] >> 8;
                    int hiY = point[1] >> 8;
                    int hi;
                    int loY = prevY >> 8;
                    int lo = prevXs;
                    if (prevXs > (hi = curXs)) {
                        int tmp = lo;
                        lo = hi;
                        hi = tmp;
                        int tmpY = loY;
                        loY = hiY;
                        hiY = tmpY;
                    }

                    // Column c's centre is c*256 + 128 in 24.8. loCol is the first column whose
                    // centre is at or right of lo, and the line crosses columns loCol to hiCol -
                    // 1. Example: lo 10.3 px and hi 13.6 px give loCol 10 and hiCol 14, four
                    // columns. Each line covers centres in [lo, hi), so a column through a shared
                    // endpoint is not counted twice.
                    int loCol = lo + 128 - 1 >> 8;
                    int hiCol = hi + 128 - 1 >> 8;
                    if (loCol != hiCol) {
                        int y0 = loY << 8;
                        int y1 = hiY << 8;
                        int slope = (y1 - y0) / (hi - lo);
                        int yStart = y0 + slope * ((loCol << 8) + 128 - lo);
                        int yEnd = y1 + slope * ((hiCol << 8) + 128 - hi);
                        // y is tracked in 16.16 with half a pixel added, so the shift rounds to
                        // the nearest row.
                        int yCur = yStart + 32768;
                        int cols = hiCol - loCol;
                        int step = (yEnd - yCur) / cols;

                        while (cols-- > 0) {
                            int py = yCur >> 16;
                            int colX = loCol++;
                            // Crossings above the top are kept on row 0, so the crossing count per
                            // column stays right.
                            if (py < 0) {
                                py = 0;
                            }

                            // Toggling one bit per crossed column leaves an odd/even count per
                            // column. fillCollisionBand turns that count into filled runs.
                            setCollisionBit(colX, py, (byte) (getCollisionBit(colX, py) ^ 1));
                            yCur += step;
                        }
                    }
                }

                prevX = point[0];
                prevY = point[1];
            }
        }
    }

    // fills the runs between crossings, top to bottom, in one 48-pixel column band
    static void fillCollisionBand(int band) {
        int bitPos = 0;

        // x is a world pixel column in the band. y runs from 0 to baseHeight - 1 and is mapped
        // through offsetY, like x through offsetX.
        for (int x = band * 48; x < (band + 1) * 48; x++) {
            byte inside = 0;

            for (int y = 0; y < baseHeight; y++) {
                if (x < baseWidth + offsetX && y < baseHeight + offsetY && x >= offsetX && y >= offsetY) {
                    int byteIdx = (bitPos = x - offsetX + (y - offsetY) * baseWidth) >> 3;
                    // Each set bit flips inside, and while inside the pixel is set. Each pixel is
                    // read before it is written, so filled pixels do not flip the state. Example:
                    // set bits at y 100 and 150 fill rows 100 to 149, and row 150 keeps its own
                    // bit.
                    if ((collisionMask[byteIdx] & 1 << (bitPos & 7)) != 0) {
                        inside ^= 1;
                    } else {
                        inside = (byte) inside;
                    }
                } else {
                    inside = (byte) inside;
                }

                if (inside != 0 && x < baseWidth + offsetX && y < baseHeight + offsetY && x >= offsetX && y >= offsetY) {
                    int byteIdx = bitPos >> 3;
                    int bitIdx = bitPos & 7;
                    if (inside != 0) {
                        collisionMask[byteIdx] = (byte) (collisionMask[byteIdx] | 1 << bitIdx);
                    } else {
                        collisionMask[byteIdx] = (byte) (collisionMask[byteIdx] & ~(1 << bitIdx));
                    }
                }
            }
        }

    }

    // linear congruential generator
    static int nextRandom() {
        // Linear congruential step; int overflow supplies the mod 2^32 wrap.
        return randomState = randomState * 1664525 + 1013904223;
    }

    /**
     * Gives lo..hi-1 from the remainder of the next draw, so hi must exceed lo. Example: 244, 764
     * give 244 plus a remainder of 0..519.
     */
    static int randomRange(int lo, int hi) {
        return lo + Math.abs(nextRandom()) % (hi - lo);
    }

    // turns the anchor layout into spline control points and carves the terrain from them
    private static void buildPath(int shape, int minLen) {
        pointCount = 0;

        int n;
        // Three copies of the first anchor here and four of the last at the end make the spline
        // begin exactly on the first anchor and close in on the last, since (P + 4P + P) / 6 = P.
        for (n = 0; n < 3; n++) {
            pathPoints[pointCount][0] = anchorPoints[0][0];
            pathPoints[pointCount][1] = anchorPoints[0][1];
            pointCount++;
        }

        int prev = 0;

        // The straight anchor lines are marked into the mask first, so subdividePath can reject a
        // displaced midpoint whose new lines would cross another part of the path.
        for (n = 1; n < pathCount; n++) {
            traceSegment(anchorPoints[prev][0], anchorPoints[prev][1], anchorPoints[n][0], anchorPoints[n][1], true, 1);
            prev = n;
        }

        int prevB = 0;

        for (n = 1; n < pathCount; n++) {
            // Each anchor pair gets its own seed from the generator, and its pieces are appended
            // in path order.
            subdividePath(anchorPoints[prevB][0], anchorPoints[prevB][1], anchorPoints[n][0], anchorPoints[n][1], minLen, nextRandom(), shape);
            prevB = n;
        }

        for (n = 0; n < 4; n++) {
            pathPoints[pointCount][0] = anchorPoints[pathCount - 1][0];
            pathPoints[pointCount][1] = anchorPoints[pathCount - 1][1];
            pointCount++;
        }

        // The guide lines used for the crossing tests are wiped before the real outline is traced.
        Codec.fillBytes(collisionMask, (byte) 0);
        buildCurvePath();
    }

    // walks a line through the collision mask. with mark set it writes value along the line,
    // otherwise it counts the solid pixels crossed and records the crossing points.
    static int traceSegment(int x1, int y1, int x2, int y2, boolean mark, int value) {
        // Inputs are 16.16 pixels, reduced to 24.8 for stepping.
        int ax = x1 >> 8;
        int bx = x2 >> 8;
        int ay = y1 >> 8;
        int by = y2 >> 8;
        int result;

        // step along the major axis
        if (Math.abs(bx - ax) >= Math.abs(by - ay)) {
            // mostly horizontal
            int endY = by;
            int endX = bx;
            int startY = ay;
            int startX = ax;
            int hits = 0;
            // Columns crossed follow the same centre rule as buildCurvePath, in either direction;
            // a line from x 20.0 to 17.0 px steps columns 20, 19 and 18.
            int colA = startX + 128 - 1 >> 8;
            int colB = endX + 128 - 1 >> 8;
            int res;
            if (colA == colB) {
                res = 0;
            } else {
                int sy = startY << 8;
                int ey = endY << 8;
                // This divides by a span of at least 1, because colA != colB ensures the endpoints
                // differ by more than the rounding.
                int slope = (ey - sy) / (endX - startX);
                int yA = sy + slope * ((colA << 8) + 128 - startX);
                int yB = ey + slope * ((colB << 8) + 128 - endX);
                int steps = colB - colA;
                int dy = yB - yA;
                int absSteps = Math.abs(steps);
                int dir = steps < 0 ? -1 : 1;
                int yCur = yA + 32768;
                int stepDy = dy / absSteps;
                int prevAcc;
                int cy;
                int acc;
                // Marking writes value at one pixel per crossed column.
                if (mark) {
                    // just mark everything it goes through
                    while (absSteps-- > 0) {
                        setCollisionBit(colA, yCur >> 16, (byte) value);
                        colA += dir;
                        yCur += stepDy;
                    }

                    res = 0;
                } else {
                    // count transitions to see if there's anything blocking the path
                    acc = 0;

                    // Counting adds the pixel at the current row and, when the step moves into
                    // another row, the pixel at that new row too, so a steep line cannot slip
                    // between diagonal pixels. Every rise in the count is a crossing; the total is
                    // returned, and 0 means nothing solid was met.
                    while (absSteps-- > 0) {
                        prevAcc = acc;
                        cy = yCur >> 16;
                        acc += getCollisionBit(colA, cy);
                        if ((yCur += stepDy) >> 16 != cy) {
                            acc += getCollisionBit(colA, yCur >> 16);
                        }

                        if (acc != prevAcc) {
                            ++hits;
                            crossX = colA << 16;
                            crossY = yCur;
                            if (hits == 1) {
                                firstCrossX = crossX;
                                firstCrossY = crossY;
                            }
                        }

                        colA += dir;
                    }

                    res = acc;
                }
            }

            result = res;
        } else {
            // mostly vertical, same logic swapped
            int endY = by;
            int endX = bx;
            int startY = ay;
            int startX = ax;
            int hits = 0;
            // Rows are stepped with the same centre rule, and x is sampled in each row.
            int rowA = startY + 128 - 1 >> 8;
            int rowB = endY + 128 - 1 >> 8;
            int res;
            if (rowA == rowB) {
                res = 0;
            } else {
                int sx = startX << 8;
                int ex = endX << 8;
                int slope = (ex - sx) / (endY - startY);
                int xA = sx + slope * ((rowA << 8) + 128 - startY);
                int dx = ex + slope * ((rowB << 8) + 128 - endY) - xA;
                int steps;
                int absSteps = Math.abs(steps = rowB - rowA);
                int dir = steps < 0 ? -1 : 1;
                int xCur = xA + 32768;
                int stepX = dx / absSteps;
                int prevAcc;
                int cx;
                int acc;
                if (mark) {
                    while (absSteps-- > 0) {
                        setCollisionBit(xCur >> 16, rowA, (byte) value);
                        rowA += dir;
                        xCur += stepX;
                    }

                    res = 0;
                } else {
                    acc = 0;

                    while (absSteps-- > 0) {
                        prevAcc = acc;
                        cx = xCur >> 16;
                        acc += getCollisionBit(cx, rowA);
                        if ((xCur += stepX) >> 16 != cx) {
                            acc += getCollisionBit(xCur >> 16, rowA);
                        }

                        if (acc != prevAcc) {
                            ++hits;
                            crossX = xCur;
                            crossY = rowA << 16;
                            if (hits == 1) {
                                firstCrossX = crossX;
                                firstCrossY = crossY;
                            }
                        }

                        rowA += dir;
                    }

                    res = acc;
                }
            }

            result = res;
        }

        return result;
    }

    // midpoint displacement between two anchors; appends the end point of each piece to pathPoints
    private static void subdividePath(int x1, int y1, int x2, int y2, int minLen, int seed, int shape) {
        while (true) {
            // Each pass splits the current piece at its midpoint. The first half is handled
            // recursively and the second by looping, so points are appended in path order.
            Codec.vector[0] = x2 - x1;
            Codec.vector[1] = y2 - y1;
            int len;
            // The length Codec.normalizeVector returns is compared here in 16.16; pieces shorter
            // than minLen pixels stop splitting.
            if ((len = Codec.normalizeVector(Codec.vector)) >> 16 < minLen) {
                break;
            }

            // The piece's own straight line is erased from the mask first, so the crossing tests
            // below do not hit it.
            traceSegment(x1, y1, x2, y2, true, 0);
            int midX = (x1 + x2) >> 1;
            int midY = (y1 + y2) >> 1;
            // Only midpoints at least 16 pixels inside the terrain are displaced.
            if (midX >> 16 >= 16 && midY >> 16 >= 16 && midX >> 16 < baseWidth - 16 && midY >> 16 < baseHeight - 16) {
                // scale is the piece length over the terrain width, capped at 1.0; the factor runs
                // from curveA at scale 0 to curveB at scale 1. Example: a 360 px piece gives scale
                // 0.5, so with curveA 1.0 and curveB 2.0 the amplitude is 1.5 * 360 = 540 px.
                int scale = Codec.clampToMax(len / baseWidth, 65536);
                int amp = (int) (((long) (curveA + (int) (((long) (curveB - curveA) * scale) >> 16)) * len) >> 16);
                int vx = Codec.vector[0];
                int vy = Codec.vector[1];
                // The seed's low 16 bits pick an offset between -amp/2 and amp/2 across the piece.
                // Example: low bits 36864 with amp 540 give 4096 * 540 / 65536, about 33.75 px.
                // For a horizontal piece (vx 1.0, vy 0) with wobbleY 1.25, the midpoint moves
                // about 42 px down.
                int off = (int) (((long) ((seed & 65535) - 32768) * amp) >> 16);
                midX -= (int) (((long) (int) (((long) vy * off) >> 16) * wobbleX) >> 16);
                midY += (int) (((long) (int) (((long) vx * off) >> 16) * wobbleY) >> 16);
                // A displaced midpoint that is too close to the edge, or whose two new lines cross
                // anything marked, falls back to the plain midpoint.
                if (midX >> 16 < 16 || midY >> 16 < 16 || midX >> 16 >= baseWidth - 16 || midY >> 16 >= baseHeight - 16
                        || traceSegment(x1, y1, midX, midY, false, 0) != 0 || traceSegment(midX, midY, x2, y2, false, 0) != 0) {
                    midX = (x1 + x2) >> 1;
                    midY = (y1 + y2) >> 1;
                }
            }

            // Both halves are marked so later tests see them.
            traceSegment(x1, y1, midX, midY, true, 1);
            traceSegment(midX, midY, x2, y2, true, 1);
            // The two halves get seeds from two different steps of the seed, so they do not share
            // offsets.
            subdividePath(x1, y1, midX, midY, minLen, (int) (seed * 1664525 + 1013904223L), shape);
            seed = (int) (seed * 1164525 + 1013904223L + 2000000000L);
            y1 = midY;
            x1 = midX;
        }

        // Only a piece that is not split further appends a point, and it appends its start. Its
        // end is the start of the next piece, or for the last piece the final anchor added by
        // buildPath.
        pathPoints[pointCount][0] = x1;
        // Shape 1 lowers control points: those above y 68 by 138 pixels (9043968 = 138 << 16), and
        // those in 68..137 by 103 pixels (6750208 = 103 << 16). The mask lines already drawn keep
        // their places.
        if (shape == 1) {
            if (y1 >> 16 < 68) {
                pathPoints[pointCount][1] = y1 + 9043968;
            } else if (y1 >> 16 < 138 && y1 >> 16 >= 68) {
                pathPoints[pointCount][1] = y1 + 6750208;
            } else {
                pathPoints[pointCount][1] = y1;
            }
        } else {
            pathPoints[pointCount][1] = y1;
        }

        ++pointCount;
    }

    // carves a round hole into the terrain: clears the collision mask and the minimap,
    // marks touched tiles as carved, repaints them and flags the team sprites.
    static void carveHole(int cx, int cy, int radius) {
        if (mapLocked) {
            return;
        }

        // The disk is built in a grid of bytes 2r+1 wide, and 4*(r+1)^2 bytes are enough for its
        // (2r+1)^2 cells; r is in pixels. Example: r 2 gives diam 5 and 36 bytes.
        byte[] disk = new byte[4 * (radius + 1) * (radius + 1)];
        int center = radius;
        int dErr = 1 - radius;
        int dx = 1;
        int dyStep = radius * -2;
        int yy = 0;
        int xx = radius;
        int diam = (radius << 1) + 1;
        // The midpoint circle starts with the centre row filled end to end. Each step then fills
        // the four spans at rows centre +/- xx and centre +/- yy.
        disk[center + (xx + radius) * diam] = 1;
        disk[center + 0] = 1;
        disk[center + radius + xx * diam] = 1;
        disk[0 + xx * diam] = 1;
        int rowBase = xx * diam;

        for (int k = 0; k <= center + radius; k++) {
            disk[k + rowBase] = 1;
        }

        // dErr decides when xx shrinks, and dx and dyStep are the circle's running second
        // differences.
        while (yy < xx) {
            if (dErr >= 0) {
                --xx;
                dErr += dyStep += 2;
            }

            ++yy;
            dErr += dx += 2;
            int rA = (center + xx) * diam;

            int k;
            for (k = radius - yy; k <= radius + yy; k++) {
                disk[k + rA] = 1;
            }

            int rB = (center - xx) * diam;

            for (k = radius - yy; k <= radius + yy; k++) {
                disk[k + rB] = 1;
            }

            int rC = (center + yy) * diam;

            for (k = radius - xx; k <= radius + xx; k++) {
                disk[k + rC] = 1;
            }

            int rD = (center - yy) * diam;

            for (k = radius - xx; k <= radius + xx; k++) {
                disk[k + rD] = 1;
            }
        }

        int span = radius << 1;
        int baseX = cx - radius;
        int baseY = cy - radius;

        // clear pixels inside the disk from the collision mask
        for (int ox = 0; ox < span; ox++) {
            for (int oy = 0; oy < span; oy++) {
                if (disk[ox + oy * (span + 1)] != 0) {
                    int wx = baseX + ox;
                    int wy = baseY + oy;
                    // Only terrain pixels are cleared, while the minimap below is updated for
                    // every disk pixel that maps inside it.
                    if (wx < baseWidth + offsetX && wy < baseHeight + offsetY && wx >= offsetX && wy >= offsetY) {
                        int bi = wx - offsetX + (wy - offsetY) * baseWidth;
                        collisionMask[bi >> 3] = (byte) (collisionMask[bi >> 3] & ~(1 << (bi & 7)));
                    }

                    // The minimap is 118 wide, with rows panelHeightOffset..51. World pixels are scaled from
                    // the unpadded map size onto it.
                    int gx = (baseX + ox - offsetX) * 118 / (mapWidth - 2 * offsetX);
                    int gy = (baseY + oy - offsetY) * (52 - Codec.panelHeightOffset) / (mapHeight - offsetY - borderSize);
                    // Example for the minimap: on the padded map, world x 504 maps to (504 - 144)
                    // * 118 / 720 = 59.
                    if (gx >= 0 && gx < 118 && gy >= 0 + Codec.panelHeightOffset && gy < 52) {
                        Codec.panelBackground[gy * 118 + gx] = 0;
                    }
                }
            }
        }

        // Walks the 48-pixel cells that overlap the hole's box. The grid index is the world tile
        // column plus the row times tileStride, limited to rows above the bottom border (index
        // below 21 * 9 = 189 on the padded map).
        int tileX0 = baseX / 48 * 48;
        int tileY0 = baseY / 48 * 48;

        for (int tx = tileX0; tx < baseX + span; tx += 48) {
            for (int ty = tileY0; ty < baseY + span; ty += 48) {
                int tIdx;
                if ((tIdx = tx / 48 + ty / 48 * tileStride) >= 0 && tIdx < tileStride * (tileRows - borderSize / 48)) {
                    // A solid cell becomes partly carved so drawTile masks it; an empty cell needs
                    // no repaint.
                    if (tileGrid[tIdx] == 8) {
                        tileGrid[tIdx] = 16;
                    } else if (tileGrid[tIdx] == 32) {
                        continue;
                    }

                    int cellX = tx / 48;
                    int cellY = ty / 48;
                    int endCellX = (tx + 48 - 1) / 48 + 1;
                    int endCellY = (ty + 48 - 1) / 48 + 1;
                    // The cell is repainted only where it lies inside the tile ring. It uses the
                    // same wrap split as updateDirtyRegions, in tile units of 5 columns and 6
                    // rows.
                    if (cellX < tileColStart) {
                        cellX = tileColStart;
                    }

                    if (endCellX > tileColStart + 5) {
                        endCellX = tileColStart + 5;
                    }

                    if (endCellX - cellX > 0) {
                        if (cellY < tileRowStart) {
                            cellY = tileRowStart;
                        }

                        if (endCellY > tileRowStart + 6) {
                            endCellY = tileRowStart + 6;
                        }

                        if (endCellY - cellY > 0) {
                            int colA;
                            int colB;
                            if ((colB = (colA = cellX + tileColShift - tileColStart) - 5) < 0) {
                                colB = 0;
                            }

                            int spanCols = endCellX - cellX;
                            int wA;
                            if ((wA = 5 - colA) > spanCols) {
                                wA = spanCols;
                            }

                            int wB;
                            if ((wB = spanCols - wA) > spanCols) {
                                wB = spanCols;
                            }

                            int splitCol = cellX + spanCols - wB;
                            int rowA;
                            int rowB;
                            if ((rowB = (rowA = cellY + tileRowShift - tileRowStart) - 6) < 0) {
                                rowB = 0;
                            }

                            int spanRows = endCellY - cellY;
                            int hA;
                            if ((hA = 6 - rowA) > spanRows) {
                                hA = spanRows;
                            }

                            int hB;
                            if ((hB = spanRows - hA) > spanRows) {
                                hB = spanRows;
                            }

                            int splitRow = cellY + spanRows - hB;
                            if (wA > 0) {
                                if (hA > 0) {
                                    repaintRegion(colA, rowA, wA, hA, cellX, cellY);
                                }

                                if (hB > 0) {
                                    repaintRegion(colA, rowB, wA, hB, cellX, splitRow);
                                }
                            }

                            if (wB > 0) {
                                if (hA > 0) {
                                    repaintRegion(colB, rowA, wB, hA, splitCol, cellY);
                                }

                                if (hB > 0) {
                                    repaintRegion(colB, rowB, wB, hB, splitCol, splitRow);
                                }
                            }
                        }
                    }
                }
            }
        }

        // After any carve, every active team sprite gets flag 1024.
        for (int idx = firstSpriteIndex; idx < firstSpriteIndex + spriteTotal; idx++) {
            if (spriteActive[idx] == 1 && sprites[idx].type == 1) {
                sprites[idx].flags |= 1024;
            }
        }
    }

    /**
     * Sprite objects are created once and reused across levels. Each layer list holds 150 entries,
     * so one layer can take every sprite.
     */
    static void ensureSpritePool() {
        if (sprites == null) {
            sprites = new Sprite[150];
            spriteActive = new byte[150];

            for (int idx = 0; idx < 150; idx++) {
                sprites[idx] = new Sprite(idx);
            }

            spritesByLayer = new Sprite[7][150];
            layerCounts = new int[7];
        }

        resetSpritePool();
    }

    /**
     * Clears state and frees every slot. With spriteSlots at 0, loops over used slots do nothing
     * until the next allocation.
     */
    static void resetSpritePool() {
        for (int idx = 0; idx < 150; idx++) {
            if (sprites[idx] != null) {
                sprites[idx].clearState();
                spriteActive[idx] = 0;
            }
        }

        spriteSlots = 0;
        focusSprite = null;
    }

    /**
     * With full set, blits the tile ring image Codec.activeCanvas, handling its wrap, and repaints
     * the dirty rectangle. Then it draws the info trail, the sprites of layers 1 to 6, the caption
     * and the footer.
     */
    static void drawWorld(Painter canvas, boolean full) {
        TileGraphic.setCanvas(canvas);
        if (full) {
            Painter target = canvas;
            // ox, oy are where the view's corner falls in the ring buffer.
            int ox = cameraX - (tileColStart - tileColShift) * 48;
            int oy = cameraY - (tileRowStart - tileRowShift) * 48;
            int negX = 0 - ox;
            int negY = 0 - oy;
            int rightW;
            // The view is 176 wide and the buffer 240, so once ox passes 64 the right part of the
            // view wraps to the buffer start; rightW is that width. Example: ox 100 draws buffer
            // 100..239 on screen 0..139 and buffer 0..35 on screen 140..175.
            if ((rightW = -64 - negX) > 0) {
                int rightX = negX + 240;
                int botH;
                // botH works the same way for height, 288 against 220, once oy passes 68.
                if ((botH = -68 - negY) > 0) {
                    int bottomY = negY + 288;
                    target.setClip(0, 0, rightX, bottomY);
                    target.drawSprite(Codec.activeCanvas, negX, negY, 0);
                    target.setClip(0, bottomY, rightX, botH);
                    target.drawSprite(Codec.activeCanvas, negX, bottomY, 0);
                    target.setClip(rightX, 0, rightW, 220);
                    target.drawSprite(Codec.activeCanvas, rightX, negY, 0);
                    target.setClip(rightX, bottomY, rightW, botH);
                    target.drawSprite(Codec.activeCanvas, rightX, bottomY, 0);
                } else {
                    target.setClip(0, 0, rightX, 220);
                    target.drawSprite(Codec.activeCanvas, negX, negY, 0);
                    target.setClip(rightX, 0, rightW, 220);
                    target.drawSprite(Codec.activeCanvas, rightX, negY, 0);
                }
            } else {
                int botH;
                if ((botH = -68 - negY) > 0) {
                    int bottomY = negY + 288;
                    target.setClip(0, 0, 176, bottomY);
                    target.drawSprite(Codec.activeCanvas, negX, negY, 0);
                    target.setClip(0, bottomY, 176, botH);
                    target.drawSprite(Codec.activeCanvas, negX, bottomY, 0);
                } else {
                    target.setClip(0, 0, 176, 220);
                    target.drawSprite(Codec.activeCanvas, negX, negY, 0);
                }
            }

            target.setClip(0, 0, 176, 220);
            updateDirtyRegions();
        }

        if (Codec.infoSprite != null && (Codec.infoSprite.flags & 24) == 0) {
            Codec.drawTrail(canvas, Codec.infoMode);
            if (Codec.infoTimer >= 12) {
                Sprite.drawBadge(Codec.infoSprite.posX, Codec.infoSprite.posY, Codec.infoSprite.z, Codec.infoValue);
            }
        }

        // Layer 0 is collected but not drawn here; layer 6 is drawn last, on top.
        for (int layer = 1; layer < 6; layer++) {
            for (int n = 0; n < layerCounts[layer]; n++) {
                spritesByLayer[layer][n].draw(canvas);
            }
        }

        for (int n = 0; n < layerCounts[6]; n++) {
            spritesByLayer[6][n].draw(canvas);
        }

        // caption above the player
        if (Codec.activeUnit != null && Codec.activeUnit.subType == 3
                && (Codec.activeUnit.attributes[15] == 1 || Codec.activeUnit.attributes[15] == 7 || Codec.activeUnit.attributes[15] == 19 || Codec.activeUnit.attributes[15] == 25)) {
            int cx = 0 + (Codec.activeUnit.posX >> 16) - cameraX;
            int cy = 0 + (Codec.activeUnit.posY >> 16) - cameraY;
            Codec.showPopup(Codec.activeUnit.attributes[15], cx, cy - 30);
        }

        if (Codec.getScene() == 7 || Codec.getScene() == 17 || Codec.getScene() == 18) {
            Codec.drawFooter(canvas);
        }

    }

    // tick every active sprite.
    static void updateSprites() {
        // spriteSlots is reread on each step, so sprites removed or added during updates change
        // how far the loop goes.
        for (int idx = 0; idx < spriteSlots; idx++) {
            if (spriteActive[idx] == 1) {
                sprites[idx].update();
            }
        }
    }

    // loads the events and sprites of a level resource
    static void loadEventsFromResource(int resource) {
        try {
            PackedResourceStream stream = null;
            try {
                stream = new PackedResourceStream(resource);

                // The stream is a run of records, each led by an op byte. Ops 60 to 65 add a
                // trigger event and 80 to 96 an action event, each reading its own data through
                // MapObject.load. Op 0 is skipped, and any other value creates a sprite of that
                // type that reads its own data.
                while (stream.available() > 0) {
                    int op;
                    MapObject event;
                    if ((op = stream.read() & 255) >= 60 && op <= 65) {
                        if (triggerCount >= 250) {
                            event = null;
                        } else {
                            MapObject created;
                            (created = triggerEvents[triggerCount++]).type = (byte) op;
                            // Entries are reused, so allocate runs before load for each record.
                            created.allocate();
                            event = created;
                        }

                        event.load(stream);
                    } else if (op >= 80 && op <= 96) {
                        if (actionCount >= 250) {
                            event = null;
                        } else {
                            MapObject created;
                            (created = actionEvents[actionCount++]).type = (byte) op;
                            created.allocate();
                            event = created;
                        }

                        event.load(stream);
                    } else if (op != 0) {
                        Sprite sprite;
                        (sprite = allocSprite(op)).init(stream, op);
                        // Team sprites (type 1) set firstSpriteIndex and spriteTotal, as
                        // setupWorld does for a generated level.
                        if (op == 1) {
                            if (firstSpriteIndex == -1) {
                                firstSpriteIndex = sprite.index;
                            }

                            spriteTotal++;
                            // Units per team, as setupWorld counts them for a generated level.
                            // Codec.startNextTurn skips teams whose count is 0 and loops forever if
                            // all are.
                            Codec.teamUnitCounts[sprite.attributes[3]]++;
                            if (!Codec.isBlocked()) {
                                sprite.flags |= 16;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            stream.close();
            PackedResourceStream.closeCached();
            System.gc();
            return;
        } catch (Exception ignored) {
        }
    }

    // find sprite with given sprite id
    private static Sprite findSpriteById(int id) {
        // Scans every used slot without checking spriteActive, so removed sprites are found too;
        // the first id match in slot order wins.
        for (int idx = 0; idx < spriteSlots; idx++) {
            if (sprites[idx].id == id) {
                return sprites[idx];
            }
        }

        return null;
    }

    /**
     * Only the low 16 bits select the slot, so 65541 means slot 5. A negative index or an inactive
     * slot gives null.
     */
    static Sprite findSpriteByIndex(int index) {
        if (index < 0) {
            return null;
        }

        int slot = index & 0xFFFF;
        if (spriteActive[slot] == 1) {
            return sprites[slot];
        }

        return null;
    }

    /**
     * Types 1, 9 and 12 clear their bounding box from the mask. Type 1 sprites keep their slot
     * marked active, and type 19 loses flag 32. Every sprite gets flags 24, and spriteSlots falls
     * to one past the highest active slot.
     */
    static void removeSprite(int index) {
        Sprite sprite;
        if ((sprite = sprites[index]).type == 12 || sprite.type == 9 || sprite.type == 1) {
            clearSpriteArea(sprite);
        }

        if (sprite.type != 1) {
            spriteActive[index] = 0;
        }

        if (sprite.type == 19) {
            sprite.flags &= -33;
        }

        int last;
        // Example: with slots 0 to 7 and 9 active, removing 9 leaves spriteSlots at 8.
        for (last = spriteSlots - 1; last >= 0 && spriteActive[last] != 1; last--) {
        }

        spriteSlots = last + 1;
        sprite.flags |= 24;
    }

    /**
     * -25 is ~24, so this clears the removal flags. A type 19 sprite is also restarted in mode 1
     * with animation 65 and flag 64.
     */
    private static void activateSprite(int index) {
        spriteActive[index] = 1;
        sprites[index].flags &= -25;
        if (sprites[index].type == 19) {
            sprites[index].setMode(1);
            sprites[index].targetIndex = -1;
            sprites[index].setAnim(sprites[index].attributes[1]);
            sprites[index].reset();
            sprites[index].setMode(1);
            sprites[index].setAnim(65);
            sprites[index].flags |= 64;
        }

    }

    /**
     * Takes the lowest free slot, so sprites allocated back to back land in consecutive slots only
     * when there are no gaps below. Returns null when all 150 slots are in use; type 23 skips
     * initDefaults.
     */
    static Sprite allocSprite(int type) {
        Sprite[] pool = sprites;
        Sprite sprite = null;
        int slot = 0;
        if (pool == sprites) {
            int k = 0;
            int found;

            while (true) {
                if (k >= 150) {
                    found = -1;
                    break;
                }

                if (spriteActive[k] == 0) {
                    found = k;
                    break;
                }

                ++k;
            }

            slot = found;
            if (found < 0) {
                return null;
            }

            sprite = sprites[slot];
            spriteActive[slot] = 1;
            if (type == 19) {
                spawnedCount++;
            }

            if (slot >= spriteSlots) {
                spriteSlots = slot + 1;
            }
        }

        sprite.clearState();
        sprite.type = type;
        sprite.index = slot;
        if (sprite.type != 23) {
            sprite.initDefaults();
        }

        return sprite;
    }

    /**
     * Returns null when the pool is full. Otherwise it returns a type 17 sprite with script 0,
     * attributes 0 and 1 taken from the arguments, and attribute 2 set to 1.
     */
    static Sprite spawnProjectile(short script, byte a0, byte a1, byte a2) {
        Sprite sprite;
        if ((sprite = allocSprite(17)) == null) {
            return null;
        } else {
            sprite.init(17, sprite.posX, sprite.posX);
            sprite.scripts[0] = script;
            sprite.attributes[0] = a0;
            sprite.attributes[1] = a1;
            sprite.attributes[2] = 1;
            sprite.lastActionTime = 0L;
            return sprite;
        }
    }

    // spawn an enemy or pickup.
    // picks random spots until one passes the overlap test against the focus sprite, then pins it to a fixed height
    static Sprite spawnEnemy() {
        Sprite sprite;
        (sprite = allocSprite(9)).kind = 12;
        sprite.setAnim(2);
        sprite.reset();
        sprite.flags |= 64;
        sprite.flags |= 32;
        sprite.posX = 0;
        int found = 0;

        // Unlike spawnWave, this keeps drawing until the spot overlaps focusSprite, with no
        // attempt limit. y is then fixed at 37 pixels (2424832 = 37 << 16).
        while (found == 0) {
            int randX = randomRange(244, 764);
            int randY = randomRange(144, 432);
            sprite.posX = randX << 16;
            sprite.posY = randY << 16;
            if (sprite.overlaps(focusSprite, sprite.posX, sprite.posY)) {
                found = 1;
                sprite.posY = 2424832;
            }
        }

        // The camera switches to following the new sprite.
        followSprite(sprite.index);
        sprite.kind = 12;
        sprite.flags |= 64;
        sprite.flags |= 32;
        // Outside variants 3 and 4, a draw of under 25 in 100 makes it empty (params[0] -1,
        // animation 3). Otherwise variant 5 gives item 24 while bonusGiven is clear and an empty
        // one after that, and other variants take a random entry of Codec.dropItemPool.
        if (Codec.matchVariant != 4 && Codec.matchVariant != 3 && Codec.randomBelow(100) < 25) {
            sprite.params[0] = -1;
            sprite.setAnim(3);
        } else if (Codec.matchVariant == 5) {
            if (!bonusGiven) {
                bonusGiven = true;
                sprite.params[0] = 24;
                sprite.setAnim(2);
            } else {
                sprite.params[0] = -1;
                sprite.setAnim(3);
            }
        } else {
            sprite.params[0] = Codec.dropItemPool[Codec.randomBelow(Codec.dropItemPoolSize)];
            sprite.setAnim(2);
        }

        return sprite;
    }

    // places three sprites of the given type on free ground, apart from each other and the team sprites
    private static void spawnWave(int count, int type) {
        // Places three sprites, each with up to 40 random tries over the terrain area. For types
        // 12 and 13, a spot that overlaps focusSprite is redrawn without using up a try.
        for (int n = 0; n < 3; n++) {
            Sprite sprite;
            (sprite = allocSprite(type)).reset();
            boolean placed = false;

            int tries = 0;
            while (!placed && tries < 40) {
                int wx = Codec.randomInRangeExclusive(offsetX, 720 + offsetX);
                int wy = Codec.randomInRangeExclusive(offsetY, 288 + offsetY);
                sprite.posX = wx << 16;
                sprite.posY = wy << 16;
                int probeY;
                // A spot clear of focusSprite must have its probed ground above bottomLimit.
                if (!sprite.overlaps(focusSprite, wx << 16, wy << 16)) {
                    if ((probeY = sprite.probe(wx, wy, false)) < bottomLimit) {
                        placed = true;
                    }
                } else {
                    if (type == 13 || type == 12) {
                        placed = false;
                        continue;
                    }

                    if ((probeY = sprite.probe(wx, wy, true)) > 1114112 && probeY < bottomLimit) {
                        placed = true;
                    }
                }

                // The sprite is moved to the probed ground on every counted try, whether or not
                // the spot is kept.
                sprite.setPosition(wx << 16, probeY << 16);
                if (placed && type == 13 && sprite.isBlockedAhead()) {
                    placed = false;
                }

                // A kept spot must also be 22 pixels from earlier sprites of the same type. Type
                // 13 must be at least 4 pixels from the type 12 block, and type 12 must be clear
                // of every in-play team sprite.
                if (placed) {
                    int from = -1;
                    int to = -1;
                    if (type == 12 && guardStart != -1) {
                        from = guardStart;
                        to = guardStart + guardCount;
                    } else if (type == 13 && patrolStart != -1) {
                        from = patrolStart;
                        to = patrolStart + patrolCount;
                    }

                    if (from != -1) {
                        placed = keepsDistance(sprite, from, to, 22);
                    }

                    if (type == 13 && placed && guardStart != -1) {
                        placed = keepsDistance(sprite, guardStart, guardStart + guardCount, 4);
                    }
                }

                if (placed && type == 12) {
                    for (int idx = firstSpriteIndex; idx < firstSpriteIndex + spriteTotal; idx++) {
                        if (spriteActive[idx] == 1 && sprites[idx].type == 1 && !sprites[idx].isOutOfPlay() && sprite.overlaps(sprites[idx], sprite.posX, sprite.posY)) {
                            placed = false;
                            break;
                        }
                    }
                }

                ++tries;
            }

            // A sprite with no valid spot is removed. If it had started the guard block,
            // guardStart goes back to -1.
            if (!placed) {
                if (guardStart == sprite.index) {
                    guardStart = -1;
                }

                removeSprite(sprite.index);
            } else {
                if (type == 12) {
                    // Placed type 12 sprites become solid in the mask; removeSprite clears the
                    // same box.
                    markSpriteArea(sprite, (byte) 1);
                    if (guardStart == -1) {
                        guardStart = sprite.index;
                    }

                    ++guardCount;
                }

                if (type == 13) {
                    if (patrolStart == -1) {
                        patrolStart = sprite.index;
                    }

                    ++patrolCount;
                }
            }
        }

    }

    /**
     * True when every sprite in slots from..to-1 is at least minDist pixels away, measured as the
     * larger of |dx| and |dy|. Example: dx 10, dy 25 passes a 22 test.
     */
    private static boolean keepsDistance(Sprite sprite, int from, int to, int minDist) {
        if (from < 0) {
            from = 0;
        }

        while (from < to) {
            int dist;
            if ((dist = Math.abs((sprites[from].posX >> 16) - (sprite.posX >> 16)) > Math.abs((sprites[from].posY >> 16) - (sprite.posY >> 16))
                    ? Math.abs((sprites[from].posX >> 16) - (sprite.posX >> 16)) : Math.abs((sprites[from].posY >> 16) - (sprite.posY >> 16))) < minDist) {
                return false;
            }

            ++from;
        }

        return true;
    }

    /**
     * Creates a type 10 sprite 18 pixels right of and 25 up from the pixel position x, y; kind
     * goes into attribute 0.
     */
    static Sprite createHelper(byte kind, int x, int y) {
        Sprite sprite;
        (sprite = allocSprite(10)).init(10, x + 18 << 16, y - 25 << 16);
        sprite.attributes[0] = kind;
        return sprite;
    }

    /**
     * Steps forward from the team's last unit through the team block, wrapping to its start. It
     * stops at an in-play type 1 unit of the current team without removal flags, so the team must
     * have one or the loop never ends. Example: with block 5..10 and last unit 10, it moves to 5.
     */
    public static int nextSpriteIndex() {
        int idx = Codec.teamLastUnit[Codec.currentTeam];

        do {
            ++idx;
            if (idx < firstSpriteIndex) {
                idx = firstSpriteIndex;
            }

            if (idx > firstSpriteIndex + spriteTotal - 1) {
                idx = firstSpriteIndex;
            }
        } while (sprites[idx].type != 1 || sprites[idx].isOutOfPlay() || sprites[idx].attributes[3] != Codec.currentTeam || (sprites[idx].flags & 24) != 0);

        return idx;
    }

    /**
     * Applies an area effect centred at x, y (16.16), radius in pixels, to every active sprite of
     * types 1, 9, 12, 13, 14, 19 and 27; radius 0 affects nothing. Codec.configTable[action] gives
     * the strength at the edge (entry 0) and at the centre (entry 1).
     */
    static void dispatchAction(int action, int radius, int x, int y) {
        int range = radius << 16;
        int low = Codec.configTable[action][0];
        int high = Codec.configTable[action][1];

        for (int idx = 0; idx < spriteSlots; idx++) {
            Sprite sprite;
            if (spriteActive[idx] == 1
                    && ((sprite = sprites[idx]).type == 1 || sprite.type == 12 || sprite.type == 13 || sprite.type == 9 || sprite.type == 14 || sprite.type == 19 || sprite.type == 27)) {
                if (range != 0) {
                    // These skips keep each action off the units it must not hit, mostly the
                    // active unit itself.
                    if (action == 8 && sprite.type == 1 && (sprite.subType == 20 || sprite == Codec.activeUnit)) {
                        continue;
                    }

                    if (action == 31 && sprite == Codec.activeUnit) {
                        continue;
                    }

                    if (action == 28 && sprite == Codec.activeUnit && sprite.subType == 24 && sprite.attributes[15] == 32) {
                        continue;
                    }

                    if ((action == 16 || action == 12) && sprite.type == 1 && sprite == Codec.activeUnit) {
                        continue;
                    }

                    if (action == 19 && sprite.type == 1 && sprite.subType == 24) {
                        continue;
                    }

                    if (action == 8 && sprite.type == 1 && sprite.attributes[13] == 1) {
                        continue;
                    }

                    // Action 34 resets two Codec timers for each team sprite it considers, before
                    // any distance test.
                    if (action == 34 && sprite.type == 1) {
                        Codec.resetTimer(-1);
                        Codec.resetTimer(2);
                    }

                    Codec.vector[0] = sprite.posX - x;
                    Codec.vector[1] = sprite.centerY() - y;
                    // Actions 31 and 2 replace the horizontal part with the active unit's
                    // attribute 5 times |dx|, so the push follows that unit's facing.
                    if (action == 31 || action == 2) {
                        Codec.vector[0] = Codec.activeUnit.attributes[5] * Math.abs(sprite.posX - x);
                    }

                    int dist;
                    if ((dist = Codec.normalizeVector(Codec.vector)) <= range) {
                        int weight;
                        if (action == 31) {
                            weight = 1966080;
                        } else {
                            // Strength falls linearly from high at the centre to low at the edge,
                            // in 16.16. Example: low 10, high 50, radius 40 and distance 10 give
                            // 10 + 40 * 30 / 40 = 40. Action 31 uses a fixed 30 (1966080 = 30 <<
                            // 16).
                            weight = (low << 16) + (int) (((long) (high - low << 16) * (int) ((((long) range - dist) << 16) / range)) >> 16);
                        }

                        // A strength under one whole unit does nothing.
                        if (weight >> 16 != 0) {
                            if (action == 2 && sprite.type == 1) {
                                // Action 2 hits each team sprite only once, tracked by hitOnce.
                                if (sprite.subType == 18 || sprite.hitOnce) {
                                    continue;
                                }

                                sprite.hitOnce = true;
                            }

                            // The push is the direction vector times the strength, divided by 3;
                            // the cases below replace it for actions 16, 12, 23 and 2.
                            int impX = (int) (((long) Codec.vector[0] * weight) >> 16) / 3;
                            int impY = (int) (((long) Codec.vector[1] * weight) >> 16) / 3;
                            if (action == 16 && sprite.type == 1) {
                                int ang;
                                // Action 16 pushes with magnitude 15 (983040 = 15 << 16) along the
                                // angle in the active unit's params[5], with the horizontal part
                                // multiplied by that unit's attribute 5.
                                int cosV = Codec.cosFixed(ang = Codec.activeUnit.params[5] * 180 >> 16);
                                int sinV = Codec.sinFixed(ang);
                                impX = Codec.activeUnit.attributes[5] * (int) (((long) cosV * 983040) >> 16);
                                impY = (int) (((long) sinV * 983040) >> 16);
                                sprite.attributes[17] = 1;
                            }

                            if (action == 12) {
                                impX = 0;
                                impY = 0;
                            }

                            // -131072 is -2 << 16, a fixed upward push.
                            if (action == 23) {
                                impY = -131072;
                            }

                            // Action 2 pushes 1 pixel sideways away from the centre and 9 pixels
                            // up (589824 = 9 << 16).
                            if (action == 2) {
                                impX = 65536 * (Codec.vector[0] > 0 ? 1 : -1);
                                impY = -589824;
                            }

                            int vx = (int) (((long) impX << 16) >> 16);
                            int vy = (int) (((long) impY << 16) >> 16);
                            // When Codec.isBlocked is true, sprites are hit but not moved.
                            if (Codec.isBlocked()) {
                                vx = 0;
                                vy = 0;
                            }

                            sprite.setVelocity(vx, vy);
                            if (sprite.type == 1) {
                                sprite.setAction((byte) 11);
                            }

                            sprite.applyHit(action, weight >> 16);
                        }
                    }
                }
            }
        }

    }

    /**
     * Measures Manhattan distance in 16.16 over active type 1 slots. Ties keep the lower slot, and
     * -1 is returned when there is none.
     */
    static int nearestPlayerSprite(int x, int y, int unused) {
        int found = 0;
        int bestDist = 0;
        int result = -1;

        for (int idx = 0; idx < spriteSlots; idx++) {
            if (spriteActive[idx] == 1 && sprites[idx].type == 1) {
                int dist = Math.abs(sprites[idx].posX - x) + Math.abs(sprites[idx].posY - y);
                if (found == 0 || dist < bestDist) {
                    bestDist = dist;
                    found = 1;
                    result = idx;
                }
            }
        }

        return result;
    }

    // removes type 5 sprites (kind 5, target 13) once 100 clock ticks have passed since their stamp
    static void resetTimerIdle() {
        // Scans every used slot without checking spriteActive; the 100 is in GameCanvas
        // elapsed-time units.
        for (int idx = 0; idx < spriteSlots; idx++) {
            if (sprites[idx].type == 5 && sprites[idx].kind == 5 && sprites[idx].targetIndex == 13 && GameCanvas.getElapsedTime() - sprites[idx].lastActionTime >= 100L) {
                removeSprite(idx);
            }
        }

    }

    /**
     * Removes every type 17 sprite in the used slots.
     */
    static void removeProjectiles() {
        for (int idx = 0; idx < spriteSlots; idx++) {
            if (sprites[idx].type == 17) {
                removeSprite(idx);
            }
        }
    }

    /**
     * Runs removeSprite on all 150 slots. Team sprites keep spriteActive 1, which only
     * resetSpritePool clears.
     */
    static void removeAllSprites() {
        if (sprites == null) {
            return;
        } else {
            for (int idx = 0; idx < 150; idx++) {
                removeSprite(idx);
            }

            Sprite.heldSprite = null;
        }
    }

    /**
     * dir 0 picks the nearest unit to the right of Sprite.player and any other dir the nearest to
     * the left, within 1000 pixels (65536000 = 1000 << 16). Candidates are active type 1 units
     * without flag 16, above bottomLimit + 17 pixels and more than 144 pixels in from the map
     * sides.
     */
    static Sprite findNextTarget(int dir) {
        int bestDist = 65536000;
        int best = -1;

        for (int idx = firstSpriteIndex; idx < firstSpriteIndex + spriteTotal; idx++) {
            if (idx != Sprite.player.index && (sprites[idx].flags & 16) != 16 && spriteActive[idx] == 1 && sprites[idx].type == 1 && sprites[idx].posY < (bottomLimit << 16) + 1114112
                    && sprites[idx].posY < mapHeight << 16 && sprites[idx].posX > 144 && sprites[idx].posX < mapWidth - 144 << 16 && sprites[idx].posX >> 16 > 144) {
                int delta = sprites[idx].posX - Sprite.player.posX;
                if (dir == 0) {
                    if (delta > 0 && delta < bestDist) {
                        bestDist = delta;
                        best = idx;
                    }
                } else if (delta < 0 && Math.abs(delta) < Math.abs(bestDist)) {
                    bestDist = delta;
                    best = idx;
                }
            }
        }

        // In a practice stage, the player itself is returned when nothing qualifies.
        if (Codec.practiceStage && best == -1) {
            best = Sprite.player.index;
        }

        if (best == -1) {
            return null;
        } else {
            return sprites[best];
        }
    }

    /**
     * Adds Codec.configTable[12][0] to params[9] of each poisoned team sprite. Newly poisoned ones
     * also get animation 78 and the camera, and the last of them keeps it.
     */
    static void applyBonusEffect() {
        if (Codec.matchVariant != 4 && !Codec.bonusEffectApplied) {
            for (int idx = firstSpriteIndex; idx < firstSpriteIndex + spriteTotal; idx++) {
                if (spriteActive[idx] == 1 && sprites[idx].isPoisoned && sprites[idx].type == 1) {
                    // Only applies once per phase. bonusEffectApplied blocks repeats, and stage 4 never
                    // applies it.
                    sprites[idx].params[9] += Codec.configTable[12][0];
                    if (sprites[idx].newlyPoisoned) {
                        followSprite(sprites[idx].index);
                        sprites[idx].setMode(1);
                        sprites[idx].setAnim(78);
                    }
                }
            }

            Codec.bonusEffectApplied = true;
        }
    }

    /**
     * Bits are packed least significant first; pixels outside the terrain are ignored. Example
     * with offsets of 144: x 150, y 145 gives bit 6 + 720 = 726, which is byte 90, bit 6.
     */
    private static void setCollisionBit(int x, int y, byte value) {
        if (x < baseWidth + offsetX && y < baseHeight + offsetY && x >= offsetX && y >= offsetY) {
            int bitPos;
            int bytePos = (bitPos = x - offsetX + (y - offsetY) * baseWidth) >> 3;
            int bit = bitPos & 7;
            if (value != 0) {
                collisionMask[bytePos] = (byte) (collisionMask[bytePos] | 1 << bit);
            } else {
                collisionMask[bytePos] = (byte) (collisionMask[bytePos] & ~(1 << bit));
            }

        }
    }

    /**
     * Outside the terrain it returns 0, so the padding reads as open space.
     */
    public static int getCollisionBit(int x, int y) {
        if (x < baseWidth + offsetX && y < baseHeight + offsetY && x >= offsetX && y >= offsetY) {
            int bitPos;
            int bytePos = (bitPos = x - offsetX + (y - offsetY) * baseWidth) >> 3;
            if ((collisionMask[bytePos] & 1 << (bitPos & 7)) != 0) {
                return 1;
            }

            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Tests the single pixel under x, y.
     */
    static boolean isFreeBelow(int x, int y) {
        if (0 == getCollisionBit(x, y + 1)) {
            return true;
        }

        return false;
    }

    /**
     * Sets every pixel of the sprite's bounding box to solid; the bounds are offsets from the
     * sprite's pixel position.
     */
    static void markSpriteArea(Sprite sprite, byte value) {
        int left = (sprite.posX >> 16) + sprite.bounds[0];
        int top = (sprite.posY >> 16) + sprite.bounds[1];
        int w = sprite.bounds[2] - sprite.bounds[0];
        int h = sprite.bounds[3] - sprite.bounds[1];

        for (int x = left; x < left + w; x++) {
            for (int y = top; y < top + h; y++) {
                setCollisionBit(x, y, (byte) 1);
            }
        }

    }

    /**
     * Clears the same box that markSpriteArea fills.
     */
    private static void clearSpriteArea(Sprite sprite) {
        int left = (sprite.posX >> 16) + sprite.bounds[0];
        int top = (sprite.posY >> 16) + sprite.bounds[1];
        int w = sprite.bounds[2] - sprite.bounds[0];
        int h = sprite.bounds[3] - sprite.bounds[1];

        for (int x = left; x < left + w; x++) {
            for (int y = top; y < top + h; y++) {
                setCollisionBit(x, y, (byte) 0);
            }
        }

    }

    /**
     * Samples only five points, the four corners and the centre of the w by h box at x, y, not
     * every pixel.
     */
    static boolean hasBlockedRect(int x, int y, int w, int h) {
        if (getCollisionBit(x, y) <= 0 && getCollisionBit(x + w, y) <= 0 && getCollisionBit(x, y + h) <= 0 && getCollisionBit(x + w / 2, y + h / 2) <= 0 && getCollisionBit(x + w, y + h) <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Samples the centre x, y and the four corners of the box reaching w and h to either side of
     * it.
     */
    static boolean hasBlockedCross(int x, int y, int w, int h) {
        if (getCollisionBit(x - w, y - h) <= 0 && getCollisionBit(x + w, y - h) <= 0 && getCollisionBit(x, y) <= 0 && getCollisionBit(x - w, y + h) <= 0 && getCollisionBit(x + w, y + h) <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * State 0 makes updateTimers return at once; states 1 and 2 both let it run.
     */
    static void setTimerState(int state) {
        if (timerState == state) {
            return;
        } else {

            timerState = state;
        }
    }

    static void updateTimers() {
        // A practice stage forces the freeze on every call.
        if (Codec.practiceStage) {
            freezeActive = true;
        }

        if (timerState == 0) {
            return;
        }

        if (Codec.playerHeld && !freezeActive) {
            // A hold ends once stateTimeout has passed since stateStart plus pauseOffset, or at
            // once when Codec.forceDone is set, unless Codec.blockedState keeps it.
            if (((GameCanvas.getElapsedTime() - (stateStart + pauseOffset) > stateTimeout) ? 1 : 0) != 0 || Codec.forceDone) {
                if (!Codec.blockedState) {
                    Codec.playerHeld = false;
                    setTimerState(0);
                    return;
                }
            }
        } else {
            if (freezeActive) {
                return;
            }

            if (Codec.matchVariant == 1 && Codec.gameMode == 2) {
                // Time left counts from phaseStart: 16 s in variant 1 of mode 2 and phaseDuration
                // (46 s) otherwise, plus paused time. Example: start 10000, now 50000 and
                // pauseOffset 2000 give 10000 + 46000 - 50000 + 2000 = 8000.
                timeoutLeft = phaseStart + 16000L - GameCanvas.getElapsedTime() + pauseOffset;
            } else {
                timeoutLeft = phaseStart + phaseDuration - GameCanvas.getElapsedTime() + pauseOffset;
            }

            // The hint shows once less than 6000 is left, while bubble bit 0 is clear.
            if (timeoutLeft < 6000L && (Codec.bubbleMask & 1) == 0) {
                Codec.showHintBubble(1);
            }

            // A turn that ran out ends in Codec.endTurn, which leaves phase 2 with no unit
            // (activeUnitIndex -1) and the old start time; the next frame picks the next unit, so
            // the spent time must not send that gap back to phase 5.
            if (Codec.activeUnitIndex == -1) {
                return;
            }

            // Running out in phase 2, 3 or 4 moves to screen 5, and an active unit of subtype 2
            // has its action reset.
            if (timeoutLeft <= 0L && (Codec.currentPhase == 2 || Codec.currentPhase == 4 || Codec.currentPhase == 3)) {
                Codec.setScreen(5);
                if (Codec.activeUnit != null && Codec.activeUnit.subType == 2) {
                    Codec.activeUnit.setAction((byte) 1);
                }
            }
        }

    }

    /**
     * Starts counting a fresh phase: paused time is cleared and phaseStart is stamped.
     */
    static void startPhase() {
        pauseOffset = 0L;
        phaseStart = GameCanvas.getElapsedTime();
        setTimerState(2);
    }

    /**
     * Clears paused time and runs the timer in state 1 without moving phaseStart.
     */
    static void startAutoPhase() {
        pauseOffset = 0L;
        setTimerState(1);
    }

    static void holdCurrentState() {
        // updateTimers ends a hold only while the world is not frozen (practice freezes it), and
        // phase 5 waits for the hold to end, so a frozen world takes none.
        if (freezeActive) {
            return;
        }

        // stateStart has pauseOffset subtracted because updateTimers adds it back.
        if (Codec.activeUnit != null && Codec.activeUnit.attributes[12] == 1) {
            Codec.playerHeld = true;
            stateStart = GameCanvas.getElapsedTime() - pauseOffset;
        }

        if (Codec.activeUnit != null && Codec.activeUnit.attributes[12] == 0) {
            setTimerState(0);
        }

    }

    static void stopTimer() {
        setTimerState(0);
    }

    static void enterPhaseTwo() {
        setTimerState(2);
    }

    /**
     * Works with accumulatePause to measure a pause. At time T1 with offset P, this stores T1 - P;
     * accumulatePause at T2 then turns it into P + (T2 - T1). Example: P 2000, T1 10000 and T2
     * 13000 give 8000, then 5000.
     */
    static void resumeFromPause() {
        pauseOffset = GameCanvas.getElapsedTime() - pauseOffset;
        setTimerState(0);
    }

    /**
     * Shifts the active unit's lastActionTime by now minus pauseOffset, taken before pauseOffset
     * changes. The conversion runs only when the timer is stopped, and it leaves the timer in
     * state 1.
     */
    static void accumulatePause() {
        if (Codec.activeUnit != null) {
            Codec.activeUnit.lastActionTime = Codec.activeUnit.lastActionTime + (GameCanvas.getElapsedTime() - pauseOffset);
        }

        if (timerState != 0) {
            return;
        } else {
            pauseOffset = GameCanvas.getElapsedTime() - pauseOffset;
            setTimerState(1);
        }
    }

    // counts for each area trigger how often the sprite entered its area; fires it once the count is reached.
    static void triggerHitEvents(Sprite sprite, int x, int y) {
        // x, y is the sprite's earlier position in 16.16. An entry is counted when the sprite's
        // current position is inside the area and the earlier one is not. A coords[5] of -1
        // accepts any sprite, and a threshold params[1] of 0 or less fires on every call.
        for (int idx = 0; idx < triggerCount; idx++) {
            if (triggerEvents[idx].type == 60) {
                MapObject ev = triggerEvents[idx];
                int py = y >> 16;
                int px = x >> 16;
                if (ev.active && (ev.coords[5] == -1 || sprite.id == ev.coords[5])) {
                    if (ev.contains(sprite.posX >> 16, sprite.posY >> 16) && !ev.contains(px, py)) {
                        ev.params[2]++;
                    }

                    if (ev.params[2] >= ev.params[1]) {
                        ev.activateLinked();
                        ev.params[2] = 0;
                    }
                }
            }
        }

    }

    // run all events of a given type to find if something happened in the world.
    static void triggerEventsOfType(short type, Sprite sprite, boolean flag) {
        // Only active triggers of the given type are checked; firing runs activateLinked.
        for (int idx = 0; idx < triggerCount; idx++) {
            if (triggerEvents[idx].type == type) {
                MapObject ev = triggerEvents[idx];
                if (ev.active) {
                    switch (ev.type) {
                        default:
                            break;

                        case 61:
                            // Type 61 fires when the sprite with id coords[5] stands inside the
                            // area. sprite must be non-null for it.
                            if (sprite.id == ev.coords[5] && ev.contains(sprite.posX >> 16, sprite.posY >> 16)) {
                                ev.activateLinked();
                            }
                            break;

                        case 62:
                            ev.activateLinked();
                            break;

                        // With flag set, type 63 fires only when params[1] is 33; otherwise it
                        // needs a sprite whose attribute 15 equals params[1].
                        case 63:
                            if (flag) {
                                if (ev.params[1] == 33) {
                                    ev.activateLinked();
                                }
                            } else if (sprite.attributes[15] == ev.params[1]) {
                                ev.activateLinked();
                            }
                            break;

                        case 64:
                            // Type 64 compares spawnedCount, the number of type 19 sprites
                            // allocated, with params[1].
                            if (spawnedCount == ev.params[1]) {
                                ev.activateLinked();
                            }
                            break;

                        case 65:
                            if (Codec.currentCommand == ev.coords[1]) {
                                ev.activateLinked();
                            }
                    }
                }
            }
        }

    }

    // look up an event by its objectId in both event arrays. returns null if not found.
    static MapObject findEventByTag(int tag) {
        // Triggers are searched before actions, so a tag used in both returns the trigger.
        for (int idx = 0; idx < triggerCount; idx++) {
            if (triggerEvents[idx].objectId == tag) {
                return triggerEvents[idx];
            }
        }

        for (int idx = 0; idx < actionCount; idx++) {
            if (actionEvents[idx].objectId == tag) {
                return actionEvents[idx];
            }
        }

        return null;
    }

}
