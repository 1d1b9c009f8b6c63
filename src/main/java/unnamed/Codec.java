/*
 * Holds the game's shared state in static fields and fixed lookup tables, and answers lifecycle
 * callbacks through the Updatable and GameListener interfaces. The static initializer fills the
 * configuration, weight and spawn tables and builds codeSets from thirty-two short code lists, so
 * every table is ready before any instance exists. Construction installs a MainScreen as hud.
 * onStart resets the state with setState(0) and allocates a fresh coordinate table on GameEngine.
 * onStop raises every dirty flag and, depending on currentMode, calls playCursorSound or records a
 * timestamp, while onUpdate forces some modes into state 5 with menu 9 before calling
 * soundPlayer.stopPlayback().
 */
package unnamed;
import java.util.Random;

/**
 * Declared final, so no subclass can replace the lifecycle hooks. Because every field is static,
 * all Codec instances read and write one shared copy of the state.
 */
public final class Codec implements Updatable, GameListener {

    private static GameFont fontBold;
    private static GameFont dialogCache;
    private static GameFont centerPiece;
    private static long lastTickTime;
    /**
     * cursorX and cursorY start at -1 rather than Java's default 0, like selectedIndex,
     * pendingCode, lastIndex, attackerUnitId, selectedSlot and selectionY further down.
     */
    private static int cursorX = -1;
    private static int cursorY = -1;
    static int selectedIndex = -1;
    private static int pendingCode = -1;
    private static int cursorX2 = 36;
    private static int baseScore = 0;
    private static int cursorY2 = 36;
    private static int bonusLevel = 0;
    /**
     * Three slots, the same length as tableA, tableB, spriteIds and levelCounts.
     */
    private static int[] pathBuffer = new int[3];
    static int[] activeCounts;
    private static int levelIndex;
    private static int spriteLimit;
    /**
     * healthBars, colCounts and columnCounts have five slots each. That matches slotCosts,
     * slotTimes, slotMax, slotCurrent, slotDelta, the first dimension of itemCounts, and the five
     * entries of indexOrder, codeValues and typeOrder.
     */
    static int[] healthBars = new int[5];
    static int[] colCounts = new int[5];
    static int[] columnCounts = new int[5];
    private static int clearedState = 0;
    /**
     * cellValues and cellData have 36 entries. That is one per row of configTable and groupTable,
     * and one per column of itemCounts.
     */
    static int[] cellValues = new int[36];
    static int[] cellData = new int[36];
    private static int filledMask = 0;
    private static int[] buildQueue = new int[24];
    private static int comboMask = 0;
    static byte[] byteBuffer = null;
    static byte[] altImageData = null;
    private static short lastKey = 0;
    private static short mouseOffsetY = 0;
    static int lastIndex = -1;
    static int attackerUnitId = -1;
    static short difficulty = -1;
    private static short debugMode = 0;
    private static boolean paused = false;
    static int maxScore = 25000;
    private static ScreenManager hud;
    public static int frameCounter;
    public static int pendingAction;
    private static int lastInputCode;
    private static int currentMode;
    private static long lastFrameTime;
    private static boolean finished = false;
    static int currentPhase;
    private static int defaultState;
    private static int screenTimer;
    private static boolean hintShown;
    static boolean endTurnRequested;
    private static boolean actionLocked;
    private static int[] scratchInts = new int[4];
    private static boolean animRunning = true;
    private static boolean debugMode2 = false;
    private static byte[] keyBuffer = new byte[4];
    private static int menuIndex = 0;
    private static int cursorIndex2;
    private static short[] currentMenu;
    private static int scrollOffset = 0;
    private static int remainingSteps;
    private static int visibleRows;
    private static int historyCount;
    private static int[] dataTable = new int[32];
    private static int[] columnBuffer = new int[32];
    private static boolean active = false;
    static int currentRound = 1;
    private static int idleCounter = 0;
    private static boolean isConnected = false;
    private static TextBuffer activeWidget;
    private static short[] cardIndices;
    private static int cardCursor;
    private static int cardLimit;
    private static int cardCount;
    private static int glyphCode = 124;
    private static int glyphMax;
    private static int glyphMin;
    private static int currentPage = 1;
    private static int pageCount = 24;
    private static TextBuffer activeMenu;
    private static short[] bannerIds;
    private static int bannerCursor;
    private static int bannerLimit;
    private static int slotHeight;
    private static int bannerCount;
    private static int selectionY = -1;
    private static int cursorIndex = 0;
    private static int dataOffset;
    /**
     * Each value here is the first code of a list built in the static block: codeSetP (107),
     * codeSetQ (82), codeSetR (58), codeSetS (51), codeSetT (78), then 79, which is the second
     * code of codeSetT, then codeSetV (115), codeSetW (92) and codeSetX (100). Nine entries, the
     * same count as offsetTable.
     */
    private static short[] keyCodes = {107, 82, 58, 51, 78, 79, 115, 92, 100};
    static GameFont activeCanvas;
    static BoardState activePanel;
    private static int loadStep;
    private static int loadTotal;
    private static int headerChecksum;
    private static int selectedSlot = -1;
    public static TextBuffer currentMenu2 = null;
    public static TextBuffer chatBox;
    private static short[] bodySizes = new short[128];
    private static Object backBuffer;
    public static Object listener;
    public static Object headerLabel;
    public static Object stringC;
    public static Object backgroundImage;
    private static Object clipHandle;
    private static Object stringF;
    private static Object cachedObject;
    private static Object attackPending;
    private static Object buttonImageB;
    private static GameFont[] imageTiles;
    private static int leftScroll;
    private static int leftTarget;
    private static int rightScroll;
    static Sprite[] sprites;
    static Random random = new Random();
    static int[] colorTable = new int[4];
    private static int[] flagTable = new int[91];
    static int[] pairBuffer = new int[2];
    static boolean isDragging = false;
    static PlayerState playerState;
    static boolean dialogOpen = true;
    static byte cursorPhase = 0;
    private static long lastInputTime;
    private static int frameDelay = 2500;
    public static int gameMode;
    public static int difficulty2;
    public static int difficulty3;
    private static int extraFlags = 0;
    public static int[] levelCounts = new int[3];
    public static int levelIndex2 = 0;
    static boolean autoBattle = false;
    private static boolean disabled = false;
    private static boolean bonusActive = false;
    /**
     * 65536 is 1 << 16, and halfFixedOne's 16384 is 1 << 14, one quarter of fixedOne. The same
     * 65536 and 16384, along with 32768, appear in columns 4 and 5 of configTable.
     */
    private static int fixedOne = 65536;
    private static int halfFixedOne = 16384;
    static long lastTurnTime = 0L;
    static long deadline = 0L;
    static boolean isTooltipShown = false;
    static boolean isHintVisible = false;
    static boolean inputLocked = false;
    private static boolean isSelecting = false;
    private static int dirtyFlags = 0;
    static int boardWidth = -1;
    static int boardHeight = -1;
    static int activeTargetCount;
    static int firstUnit;
    static int pendingTarget = 0;
    static int currentLevel;
    static int activeSlot = -1;
    private static int boardOffset;
    static int[] slotCosts = new int[5];
    static int[] slotTimes = new int[5];
    static int actionsLeft = 0;
    static int idleTurns = 0;
    private static int stalledTurns = 0;
    static int lastInput;
    static boolean isFlagged = false;
    static boolean isBusy = false;
    static boolean skipUpdate = false;
    static int dragDelta = 0;
    private static int dragFrame = 0;
    /**
     * 32768 is 1 << 15, half of fixedOne.
     */
    static int viewHalfWidth = 32768;
    static int[] slotMax = new int[5];
    static int[] slotCurrent = new int[5];
    static int[] slotDelta = new int[5];
    static int totalCurrent = 0;
    /**
     * Five rows of 36 counters each. Java zero-fills them.
     */
    static int[][] itemCounts = new int[5][36];
    static int idleTicks = 0;
    private static int panelOffset = 0;
    static int[] scratchIndices;
    private static int panelDragX = 0;
    private static int panelDragY = 0;
    static int panelHeightOffset = 0;
    static boolean cancelPending = false;
    private static boolean holdFlag = false;
    static boolean dropFlag = false;
    static boolean isCompactLayout = false;
    private static int offsetY = 0;
    private static boolean confirmFlag = false;
    static PlayerState pendingObject = null;
    static PlayerState hoverUnit = null;
    private static int windowSize = 205;
    static int baseOffset = 0;
    static PlayerState selectedItem = null;
    static int scrollX = 0;
    static int scrollY = 0;
    static int scrollDX = 0;
    static int scrollDY = 0;
    static int pressCount = 0;
    static int rollCount = 0;
    static int tempCount = 0;
    static int unitsSpawned = 0;
    private static PlayerState pendingAttacker = null;
    static int lastMoveRow = 0;
    static boolean mapReady = false;
    static boolean isRedrawNeeded = false;
    private static byte menuCursor;
    static int bitsSet = 0;
    static long unlockMask = 0L;
    private static int pendingX;
    private static boolean isClickPending;
    private static long lastActionTime;
    static boolean isLeaving;
    static int lastHighlighted = -1;
    private static int holdCounter;
    private static int pendingIndex;
    static int endTurnTicks;
    private static boolean hideButtons = false;
    private static int lastCursorX;
    private static int lastCursorY;
    private static int pendingLeft;
    private static int pendingRight;
    /**
     * Fixed 450-byte buffer. Any write through saveOffset must stay below 450, or the array access
     * throws.
     */
    private static byte[] saveData = new byte[450];
    private static int saveOffset = 0;
    private static SoundPlayer soundPlayer;
    /**
     * The final modifier on these tables only stops reassignment of the references after the
     * static block. The array contents stay writable by any code in the package.
     */
    static final int[][] configTable;
    static final int[][] groupTable;
    static final int[] dirWeights;
    static final int[] kindWeights;
    static final int[] spawnKinds;
    static final int[] spawnCounts;
    private static short[] codeSetA;
    private static short[] codeSetB;
    private static short[] codeSetC;
    private static short[] codeSetD;
    private static short[] codeSetE;
    private static short[] codeSetF;
    private static short[] codeSetG;
    private static short[] codeSetH;
    private static short[] codeSetI;
    private static short[] codeSetJ;
    private static short[] codeSetK;
    private static short[] codeSetL;
    private static short[] codeSetM;
    private static short[] codeSetN;
    private static short[] codeSetO;
    private static short[] codeSetP;
    private static short[] codeSetQ;
    private static short[] codeSetR;
    private static short[] codeSetS;
    private static short[] codeSetT;
    private static short[] codeSetU;
    private static short[] codeSetV;
    private static short[] codeSetW;
    private static short[] codeSetX;
    private static short[] codeSetY;
    private static short[] codeSetZ;
    private static short[] codeSetAa;
    private static short[] codeSetAb;
    private static short[] codeSetAc;
    private static short[] codeSetAd;
    private static short[] codeSetAe;
    private static short[] codeSetAf;
    /**
     * Assigned once in the static block to all thirty-two code lists, in an order that differs
     * from the letter order of the fields.
     */
    private static short[][] codeSets;
    /**
     * Points to the very same array as codeSetP, so a change made through either field is visible
     * through the other.
     */
    private static short[] codeSetAlias;
    static final int[] offsetTable;
    /**
     * Cached from offsetTable.length in the static block, so it is 9 and stays correct only while
     * offsetTable is never reassigned.
     */
    static final int offsetCount;
    private static int[] tableA;
    private static int[] tableB;
    private static int[] rowLimits;
    static int[] indexOrder;
    static int[] codeValues;
    static int[] typeOrder;
    private static int[] spriteIds;
    private static int[] columnLimits;
    static int panelCount;
    private static int layoutWidth;
    private static int layoutHeight;
    private static TextBuffer infoText;
    private static TextBuffer titleText;
    private static TextBuffer footerText;
    static TextBuffer messageText;
    static TextBuffer statusText;
    private static long lastUpdateTime;
    static boolean needsRefresh;
    private static int queueLength;
    private static int lastY;
    static int lastRow;
    private static int[] stackItems;
    static short[][] glyphTable;
    static int unitTotal;
    private static int minRow;
    private static int achievedMask;
    static int stepCount;
    private static int markerX;
    private static int markerY;
    public static int viewLeft;
    public static int viewTop;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean exitRequested;
    private static int extraCounter;

    static {
        byte[] defaultPair = {1, 1};
        // Thirty-six rows of seven ints each. In every row, column 0 is at most column 1 and
        // column 2 is at most column 3. Columns 4 and 5 hold only 0, 16384, 32768 or 65536, and
        // column 6 is 0 or 1. Row 2, for example, is {30, 30, 6, 15, 0, 0, 0}.
        configTable = new int[][]{{1, 45, 16, 24, 65536, 65536, 0}, {1, 45, 16, 24, 65536, 0, 1}, {30, 30, 6, 15, 0, 0, 0},
                {1, 45, 16, 24, 65536, 65536, 1}, {1, 30, 16, 24, 0, 0, 0}, {1, 45, 16, 24, 32768, 65536, 0},
                {5, 16, 28, 42, 65536, 0, 1}, {1, 16, 16, 24, 65536, 0, 0}, {30, 30, 6, 20, 0, 0, 0},
                {1, 65, 32, 48, 65536, 0, 1}, {25, 25, 8, 8, 0, 0, 0}, {15, 25, 16, 24, 65536, 0, 1},
                {5, 5, 0, 20, 0, 0, 0}, {30, 30, 6, 24, 16384, 0, 0}, {30, 30, 6, 24, 0, 0, 0},
                {1, 75, 16, 24, 65536, 0, 1}, {30, 30, 0, 15, 0, 0, 0}, {20, 30, 28, 42, 65536, 0, 1},
                {1, 30, 28, 42, 65536, 0, 0}, {10, 10, 0, 0, 0, 0, 0}, {10, 10, 7, 7, 0, 0, 0},
                {50, 80, 6, 24, 32768, 0, 0}, {5, 50, 32, 32, 65536, 0, 0}, {8, 8, 7, 7, 0, 0, 0},
                {1, 65, 32, 32, 0, 0, 1}, {5, 5, 8, 8, 0, 0, 0}, {40, 40, 0, 0, 0, 0, 0}, {40, 40, 0, 0, 0, 0, 0},
                {1, 50, 16, 24, 65536, 65536, 0}, {25, 25, 16, 24, 0, 0, 0}, {25, 25, 16, 16, 0, 0, 0},
                {10, 10, 7, 7, 65536, 0, 0}, {30, 90, 7, 7, 65536, 0, 0}, {5, 50, 16, 24, 65536, 65536, 0},
                {10, 50, 16, 24, 0, 0, 0}, {8, 8, 7, 7, 0, 0, 0}};
        // Thirty-six single-element rows, one per configTable row, with values between 0 and 31.
        // Row 12 holds 25, for example, and row 28 holds 31.
        groupTable = new int[][]{{0}, {1}, {0}, {2}, {3}, {0}, {0}, {6}, {0}, {8}, {9}, {0}, {25}, {1}, {0}, {12}, {9}, {0},
                {14}, {15}, {0}, {16}, {9}, {9}, {0}, {17}, {19}, {20}, {31}, {0}, {23}, {24}, {0}, {0}, {0}, {0}};
        int[] blankRowA = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        int[] blankRowB = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        int[] rowDefaults = {-1, -1, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, -1, -1, -1};
        byte[] stepSizes = {1, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        dirWeights = new int[]{3, 1, 1, 2, 2, 1};
        kindWeights = new int[]{6, 6, 1, 1, 1, 2};
        spawnKinds = new int[]{0, 3, 0, 0, 2, 0, 6, 0, 1, 1, 0, 0, 0, 2, 1, 0, 1};
        spawnCounts = new int[]{3, 3, 9, 8, 3, 3, 2, 5, 3, 3, 5, 3, 2, 3, 5, 2, 2};
        // Each list is built in the local codes and then stored in its field. Pointing codes at a
        // new array afterwards leaves the stored reference alone, so every codeSet field ends up
        // owning a separate array.
        short[] codes = {
                24618, 375, 376
        };

        codeSetA = codes;
        codes = new short[]{
                13, 8, 29, 21, 24, 16, 22, 11, 379, 376
        };
        codeSetB = codes;
        codes = new short[]{
                17, 70, 69, 34, 35, 13, 375, 376
        };
        codeSetC = codes;
        codes = new short[]{
                20, 10, 8, 375, 376
        };
        codeSetD = codes;
        codes = new short[]{
                18, 19, 30, 66, 24, 375, 376
        };
        codeSetE = codes;
        // codeSetF and codeSetI end in 375 followed by -1, while most other lists end in 375
        // followed by 376 or 377.
        codes = new short[]{
                45, 375, -1
        };
        codeSetF = codes;
        codes = new short[]{
                14, 32, 21, 6, 7, 9, 24, 16, 11, 33, 375, 376
        };
        codeSetG = codes;
        // codeSetH, codeSetJ, codeSetK and codeSetL share the same six leading codes, 388 through
        // 393. They differ only in the seventh code (88, 89, 90 or 91), and codeSetM lists those
        // same four codes.
        codes = new short[]{
                388, 389, 390, 391, 392, 393, 88, 375, 376
        };
        codeSetH = codes;
        codes = new short[]{
                179, 17, 375, -1
        };
        codeSetI = codes;
        codes = new short[]{
                388, 389, 390, 391, 392, 393, 89, 375, 376
        };
        codeSetJ = codes;
        codes = new short[]{
                388, 389, 390, 391, 392, 393, 90, 375, 376
        };
        codeSetK = codes;
        codes = new short[]{
                388, 389, 390, 391, 392, 393, 91, 375, 376
        };
        codeSetL = codes;
        codes = new short[]{
                88, 89, 90, 91, 17, 375, 376
        };
        codeSetM = codes;
        codes = new short[]{
                72, 73, 74, 75, 77, 87, 35, 375, 377
        };
        codeSetN = codes;
        codes = new short[]{
                76, 105, 106, 123, 375, 377
        };
        codeSetO = codes;
        codes = new short[]{
                107, 40, 41, 108, 109, 110
        };
        codeSetP = codes;
        codes = new short[]{
                82, 84, 83, 85, 86
        };
        codeSetQ = codes;
        codes = new short[]{
                58, 59, 60, 61
        };
        codeSetR = codes;
        codes = new short[]{
                51, 52, 50, 53
        };
        codeSetS = codes;
        // codeSetT and codeSetU hold identical values but are distinct arrays. Writing to one
        // leaves the other unchanged, unlike codeSetAlias and codeSetP.
        codes = new short[]{
                78, 79, 80, 81
        };
        codeSetT = codes;
        codes = new short[]{
                78, 79, 80, 81
        };
        codeSetU = codes;
        codes = new short[]{
                115, 116, 117, 118, 119, 120, 121, 122
        };
        codeSetV = codes;
        codes = new short[]{
                92, 93, 94, 95, 96, 97, 98, 99
        };
        codeSetW = codes;
        codes = new short[]{
                100, 101, 102, 103, 104
        };
        codeSetX = codes;
        // codeSetY through codeSetAf all end in 23, 383, 384. The six codeSetAa through codeSetAf
        // also begin with 384, 383 and differ only in their third code.
        codes = new short[]{
                27, 23, 383, 384
        };
        codeSetY = codes;
        codes = new short[]{
                62, 23, 383, 384
        };
        codeSetZ = codes;
        codes = new short[]{
                384, 383, 28, 23, 383, 384
        };
        codeSetAa = codes;
        codes = new short[]{
                384, 383, 25, 23, 383, 384
        };
        codeSetAb = codes;
        codes = new short[]{
                384, 383, 67, 23, 383, 384
        };
        codeSetAc = codes;
        codes = new short[]{
                384, 383, 71, 23, 383, 384
        };
        codeSetAd = codes;
        codes = new short[]{
                384, 383, 26, 23, 383, 384
        };
        codeSetAe = codes;
        codes = new short[]{
                384, 383, 354, 23, 383, 384
        };
        codeSetAf = codes;
        // Indexes into codeSets follow this order, not the field letters. codeSets[1] is codeSetY,
        // codeSets[4] is codeSetD and codeSets[10] is codeSetP. Each of the thirty-two lists
        // appears exactly once.
        short[][] sets = new short[][]{
                codeSetA, codeSetY, codeSetAe, codeSetAf, codeSetD, codeSetB, codeSetC, codeSetE, codeSetF, codeSetG, codeSetP, codeSetQ, codeSetR, codeSetS, codeSetT, codeSetU, codeSetV, codeSetW,
                codeSetX, codeSetAa, codeSetAb, codeSetZ, codeSetAc, codeSetAd, codeSetM, codeSetH, codeSetJ, codeSetK, codeSetL, codeSetI, codeSetN, codeSetO
        };
        codeSets = sets;
        codeSetAlias = codeSetP;
        int[] table = new int[]{
                19, 25, 27, 18, 16, 6, 10, 23, 5
        };
        offsetTable = table;
        // Taken from the array itself, so adding or removing an entry above keeps the count in
        // step.
        offsetCount = table.length;
        table = new int[]{
                4, 4, 0
        };
        tableA = table;
        table = new int[]{
                4, 4, 4
        };
        tableB = table;
        // Six non-increasing limits that sum to 14 (5 + 3 + 2 + 2 + 1 + 1).
        table = new int[]{
                5, 3, 2, 2, 1, 1
        };
        rowLimits = table;
        // An identity order over the five slots: entry i holds i.
        table = new int[]{
                0, 1, 2, 3, 4
        };
        indexOrder = table;
        table = new int[]{
                61, 79, 69, 80, 70
        };
        codeValues = table;
        // Five entries, the same length as indexOrder and codeValues.
        table = new int[]{
                1, 3, 0, 6, 5
        };
        typeOrder = table;
        table = new int[]{
                0, 5, 5
        };
        spriteIds = table;
        // The leading -1 sets entry 0 apart from entries 1 to 3, which hold 7, 8 and 9.
        table = new int[]{
                -1, 7, 8, 9
        };
        columnLimits = table;
        // The counters restart at 0 here, but lastY, lastRow and minRow start at -1. Dropping
        // those three assignments would leave them at Java's default 0.
        queueLength = 0;
        lastY = -1;
        lastRow = -1;
        stackItems = new int[20];
        // Twenty-four rows of nineteen shorts each, all zero until written.
        glyphTable = new short[24][19];
        unitTotal = 0;
        minRow = -1;
        achievedMask = 0;
        stepCount = 0;
        exitRequested = false;
        extraCounter = 0;
    }

    /**
     * Each construction replaces the shared static hud with a new MainScreen. Whichever Codec was
     * built last decides the screen that all code sees.
     */
    public Codec(Clock clock) {
        hud = new MainScreen();
    }

    public final void onStart() {
        // setState(0) runs before GameEngine.coordPairs is replaced, so the new array exists only
        // after the state call returns.
        setState(0);
        // Every start allocates a new zero-filled 4096-by-2 array, so any pairs stored in
        // GameEngine.coordPairs before this call are dropped.
        GameEngine.coordPairs = new int[4096][2];
    }

    public final void onStop() {
        // 65535 sets all sixteen low bits of dirtyFlags at once.
        dirtyFlags = 65535;
        GameEngine.flagReady = true;
        // && binds tighter than ||, so mode 4 always reaches playCursorSound(0), while modes 11
        // and 12 reach it only when menuIndex is not 9. With currentMode 12 and menuIndex 9 no
        // call happens, but with currentMode 4 and menuIndex 9 the call still runs.
        if (currentMode == 4 || (currentMode == 11 || currentMode == 12) && menuIndex != 9) {
            playCursorSound(0);
        }
        // Only modes 1, 2 and 16 refresh lastTickTime from Clock.now(). In every other mode the
        // previous timestamp is kept.
        if (currentMode == 1 || currentMode == 2 || currentMode == 16) {
            lastTickTime = Clock.now();
        }
    }

    public final void onUpdate() {
        // currentMode is tested before setState(5) runs, so the check uses the mode in force when
        // onUpdate was entered.
        if (currentMode == 7 || currentMode == 17 || currentMode == 18) {
            setState(5);
            openMenu(9);
        }
        // Runs on every onUpdate, whether or not the mode switch above took place, and after that
        // switch when it did.
        soundPlayer.stopPlayback();
    }
}
