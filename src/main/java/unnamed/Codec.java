/*
 * Holds the game's shared state in static fields and fixed lookup tables, and answers lifecycle
 * callbacks through the Tables and Listener interfaces. The static initializer fills the
 * configuration, weight and spawn tables and builds codeSets from thirty-two short code lists, so
 * every table is ready before any instance exists. Construction installs a MainScreen as hud.
 * onStart resets the state with setState(0) and allocates a fresh coordinate table on GameWorld.
 * onStop raises every dirty flag and, depending on currentMode, calls playCursorSound or records a
 * timestamp, while onUpdate forces some modes into state 5 with menu 9 before calling
 * soundPlayer.stopPlayback().
 */
package unnamed;
import com.ea.sdk.SDKMIDlet;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Declared final, so no subclass can replace the lifecycle hooks. Because every field is static,
 * all Codec instances read and write one shared copy of the state.
 */
public final class Codec implements Tables, Listener {
    /**
     * Image drawn centred on the otherwise black screen while currentMode is 1.
     */
    /**
     * Splash bitmaps loaded at boot and set to null when mode 16 moves on to the resource loader.
     */
    private static ImageBox splashFirst;
    /**
     * Image drawn centred on the otherwise black screen while currentMode is 2.
     */
    private static ImageBox splashSecond;
    /**
     * Image drawn with its anchor at the top-left corner while currentMode is 16.
     */
    private static ImageBox splashThird;
    /**
     * Start of the current timed splash; modes 1 and 2 move on 3000 ms after it and reset it to
     * the tick time.
     */
    private static long splashStartTime;
    /**
     * terrainVariant and terrainSeed start at -1 rather than Java's default 0, like themeTileSet,
     * packedLevelId, team1AimError, team2AimError, localeIndex and selectionY further down.
     */
    /**
     * On the board load path both coordinates go to GameWorld.load; on the packedLevelId path only
     * terrainVariant is passed and -1 takes the place of terrainSeed.
     */
    /**
     * terrainVariant is taken from column 2 of the stage row; terrainSeed is reset to -1 on every stage load.
     */
    private static int terrainVariant = -1;
    private static int terrainSeed = -1;
    /**
     * Passed to GameWorld.prepareTileGrid on level-load step 17.
     */
    /**
     * 16 after a practiceStage or tutorialStage load, otherwise 16 plus column 10 of the stage row.
     */
    static int themeTileSet = -1;
    /**
     * A value of -1 sends a playMode 1 level load down the stageRow path; any other value is
     * handed to GameWorld.load and setupWorld instead.
     */
    /**
     * Holds the stage number after a practiceStage or tutorialStage load, and -1 after a table-driven
     * load.
     */
    private static int packedLevelId = -1;
    /**
     * Cell index into cellValues and cellData; setState checks it against 0..35 before writing, so
     * while it holds its starting 36 those writes are skipped.
     */
    /**
     * Start at 36 and are set back to 36 each time case 34 or the custom-match cases prepare a
     * stage.
     */
    /**
     * rewardCell and bonusCell come from columns 3 and 5; when both are -1, drawScreen's
     * triggered-only list draws no entry.
     */
    private static int rewardCell = 36;
    /**
     * Multiplied by 1 + stageRewardCounts[stageRow] when mode 9 stores a value into
     * cellValues[rewardCell].
     */
    /**
     * rewardBase and bonusCellValue come from columns 4 and 6 of the stage row.
     */
    private static int rewardBase = 0;
    private static int bonusCell = 36;
    /**
     * Copied into cellValues[bonusCell] on entering mode 9 when bonusCell differs from rewardCell.
     */
    private static int bonusCellValue = 0;
    /**
     * Three slots, the same length as tableA, tableB, spriteIds and bubbleShowCounts.
     */
    /**
     * pathBuffer is declared but not used in updateFrame or recordCombo.
     */
    /**
     * Filled from columns 7 to 9 of the stage row; teamSizes then refers to this same array, so
     * a later write through either name shows in both.
     */
    private static int[] stageTeamSizes = new int[3];
    static int[] teamSizes;
    private static int setupTeam;
    private static int setupTeamCount;
    /**
     * teamColors, colCounts and columnCounts have five slots each. That matches teamUnitCounts,
     * teamLastUnit, slotMax, slotCurrent, slotDelta, the first dimension of actionTable, and the five
     * entries of indexOrder, codeValues and typeOrder.
     */
    /**
     * Five slots, like colCounts and the first dimension of actionTable.
     */
    static int[] teamColors = new int[5];
    static int[] colCounts = new int[5];
    static int[] columnCounts = new int[5];
    /**
     * Goes from 0 to 1 the first time mode 9 finds finished set; nothing shown here resets it.
     */
    private static int clearedState = 0;
    /**
     * cellValues and cellData have 36 entries. That is one per row of configTable and groupTable,
     * and one per column of actionTable.
     */
    /**
     * Per-cell values for 36 cells; drawBoard shows a cell row only when the value is nonzero, and
     * decrementCellData leaves cellData alone for a cell holding -1.
     */
    /**
     * One value per board cell. setupGrid and clearGrid zero every cell and then set ten fixed
     * cells (0 to 4, 12, 15 and 33 to 35) to -1.
     */
    static int[] cellValues = new int[36];
    /**
     * All 36 entries are zeroed during boot.
     */
    /**
     * Per-cell counters that decrementCellData lowers by one but never below zero; mode 9 zeroes a
     * cell whose actionTable[0] entry is negative.
     */
    /**
     * 36 entries, the same count as the inventory grid cells.
     */
    static int[] cellData = new int[36];
    /**
     * Bit i is tested against row i of optionTable while the options are loaded in mode 3.
     */
    /**
     * One bit per stageRow value, set on entering mode 9.
     */
    private static int rewardedStageMask = 0;
    /**
     * Per-stageRow counter that mode 9 raises by one up to a cap of 5.
     */
    /**
     * Twenty-four entries; both grid resets zero all of them.
     */
    private static int[] stageRewardCounts = new int[24];
    /**
     * Holds one bit for each value of optionTable[optionIndex][10], so that the turn-end request
     * in phase 14 fires at most once per value.
     */
    private static int comboMask = 0;
    /**
     * Piece-code table picked by column 10 of the stage row and by the stage's pair (1-2, 3-4 or
     * 5-6).
     */
    static byte[] team1PieceCodes = null;
    /**
     * Assigned only for stages 5 and 6 whose row has column 9 greater than zero.
     */
    static byte[] team2PieceCodes = null;
    /**
     * startNextTurn uses this as the base of the random range for team1AimError; team2AimQuality plays the
     * same part for team2AimError.
     */
    /**
     * Column 15 of the stage row; it sets the spread used to roll team1AimError.
     */
    private static short team1AimQuality = 0;
    /**
     * Column 16 of the stage row; it sets the spread used to roll team2AimError, and is read only
     * when column 9 is positive.
     */
    private static short team2AimQuality = 0;
    /**
     * Set by startNextTurn for a unit whose attributes[12] is 0: a random magnitude from the team1AimQuality
     * range, kept positive when odd and negated when even.
     */
    /**
     * Signed result of the team1AimQuality roll: an odd positive roll keeps its sign, any other roll is
     * negated.
     */
    static int team1AimError = -1;
    static int team2AimError = -1;
    /**
     * Selects which four-bit group of clearedStageMask drawBoard tests for hint rows; only 0 to 3 match
     * a case.
     */
	/**
	 * Used as a 0-based difficulty: drawDifficultyScreen handles 0 to 3, and stage lookups compute
	 * difficulty * 6 + stage.
	 */
    /**
     * The value -1 makes phase 16 go straight on to phase 9. Any other value offsets the queued
     * action ids by ten per step, and the value also takes part in the every-fifth-round test in
     * phase 5.
     */
    /**
     * -1 until the first table-driven load; loadStage uses it to find the row and then replaces it
     * with that row's column 10, so the next load reads a row chosen by the new value.
     */
    static short difficulty = -1;
    private static short debugStage = 0;
    /**
     * While true, onPaint returns at once and the previous frame stays on screen.
     */
    private static boolean modeChanged = false;
    static int longCountdownMs = 25000;
    private static MainScreen hud;
    /**
     * Drives the blink used for arrows and the level counter: frameCounter % 11 <= 5 is on for 6
     * of every 11 frames, e.g. counts 0 to 5 on and 6 to 10 off.
     */
    /**
     * Both counters rise by one on every tick, before the mode dispatch.
     */
    /**
     * Drives every blink and animation phase in the drawing code by modulo, so it must keep
     * counting up each frame.
     */
    public static int frameCounter;
    public static int modeTicks;
    /**
     * Decides where the banner viewer (mode 11) returns on exit: mode 4 when this equals 4, mode 5
     * otherwise.
     */
    private static int resumeState;
    /**
     * Selects the branch of the onPaint switch. Values with no case (for example 8) draw nothing.
     */
    /**
     * Mode dispatched by onTick; its value at the start of the tick is compared with its value at
     * the end to set modeChanged.
     */
    /**
     * Mode last set by setState; it is assigned only after the entry actions run, so those actions
     * still see the old mode here.
     */
    /**
     * When this is 17 or 18, several held-input branches are ignored.
     */
    private static int currentMode;
    private static long lastFrameTime;
    /**
     * Chooses title code 64 over 49 in modes 9 and 13 when winningTeam is neither -2 nor 0.
     */
    private static boolean finished = false;
    /**
     * Phase last set by setState's blocked path or setScreen, which stores the previous one in
     * previousPhase.
     */
    /**
     * Selects the case in updateFrame that runs each frame.
     */
    static int currentPhase;
    /**
     * The phase that phases 4 and 7 return to when they leave by something other than the plain
     * return to phase 2.
     */
    private static int previousPhase;
    /**
     * Counts frames. Phase 11 compares it with endTurnTicks and phase 12 compares it with 120.
     */
    private static int screenTimer;
    /**
     * Set in phase 14 once no active sprite remains to the right of the focused one, and from then
     * on the camera heads for the fixed hint position.
     */
    private static boolean hintShown;
    static boolean endTurnRequested;
    private static boolean actionLocked;
    private static int[] stackMarks = new int[4];
	/**
	 * Set back to true when screen 6 opens; drawSlotIcon clears it whenever it draws a locked
	 * item.
	 */
    private static boolean allItemsUnlocked = true;
    private static boolean gameStarted = false;
    /**
     * Persisted option bytes. Index 0 holds the entry picked on menu 0, index 1 the sound toggle
     * (0 means on) and index 3 the volume toggle (0 means full volume); each changes only together
     * with a saveState call.
     */
    private static byte[] optionBytes = new byte[4];
    /**
     * Selects the sub-layout of modes 4 and 5. 8 is the scrolling text screen, 24 the four-slot
     * grid, 29 the summary, 30 a list whose header comes from getTitleCode, and 0 a list indexed
     * directly rather than through menuItems.
     */
    /**
     * In the menu modes, 0 selects the slot picker and 8 the card scroller; any other value uses
     * the general menu handling, where isValidKey decides whether confirm is limited to input 32.
     */
    private static int menuIndex = 0;
    /**
     * Index into menuItems, or into the plain item range when menuIndex is 0, of the highlighted
     * entry.
     */
    /**
     * Index into menuItems of the highlighted entry.
     */
    /**
     * Position inside menuItems used by loadStageData and pushHistory; openStageListOrChapterGrid sets
     * it to 1, 2 or 3 when it loads screen 24.
     */
    private static int menuSelection;
    /**
     * Menu entries. Bit 0x2000 marks an entry as hidden: it is neither drawn nor counted as a row.
     * Before an entry is passed on, the mask 0xFFFF9FFF clears bits 0x2000 and 0x4000 and keeps
     * the sign-extended upper bits.
     */
    /**
     * Entries carry flag bits: vertical moves step past 0x4000 entries, moves in the two-column
     * table are undone onto 0x2000 entries, and 0x2000 entries don't count toward the scroll
     * window. runState gets an entry with both bits cleared. The last two entries hold back
     * targets, with -1 meaning none.
     */
	/**
	 * Aliases codeSets[menuIndex], so flag edits made here persist in codeSets between openings; the
	 * last two entries go to setSoftkeyLabels.
	 */
    /**
     * Command codes of the entries on the current screen. Bits 0x6000 mark an entry as flagged;
     * such an entry is never dispatched, because its code then exceeds every case label in
     * runState.
     */
    private static short[] menuItems;
    /**
     * First entry index the list loops start from, so entries before it are scrolled out of view.
     */
    /**
     * First visible entry; kept so the cursor stays inside a window of visibleRows entries out of
     * listEntryCount.
     */
    private static int scrollOffset = 0;
    /**
     * Compared with visibleRows, or with 3 on plain lists, to decide whether the up and down
     * arrows are shown.
     */
    private static int listEntryCount;
    /**
     * Most rows a list draws in one frame. The phase B branch sets it to 4; the plain list reuses
     * whatever value it last held.
     */
    private static int visibleRows;
    /**
     * Depth of the history stack formed by screenStack and savedCursors; both hold 32 entries.
     */
    private static int stackDepth;
	/**
	 * screenStack and cursorStack are parallel; entry i of each holds one saved screen and its
	 * cursor, and stackDepth counts the live entries.
	 */
    private static int[] screenStack = new int[32];
    private static int[] savedCursors = new int[32];
    private static boolean inCampaign = false;
    /**
     * One-based stage number: stageIndex plus one.
     */
    static int currentRound = 1;
    /**
     * Bit set read by isStageCleared, where argument n tests bit n - 1; mode 9 treats all of bits 0..23
     * set as finished.
     */
    /**
     * One bit per round, set by checkRoundOver as 1 << (currentRound - 1), so round 1 uses bit 0; it is
     * persisted by saveState.
     */
    private static int clearedStageMask = 0;
    private static boolean returnsToMainMenu = false;
    private static PackedText cardText;
    /**
     * Row ids passed to DataTable.drawLines for the menuIndex 8 text screen.
     */
    private static short[] cardIndices;
    /**
     * First shown row of cardIndices, starting at 1. Values above 1 show the up arrow.
     */
    /**
     * Card scroller position; moving up snaps to 1 once it no longer exceeds cardCount, and moving
     * down stops at cardLimit - cardCount + 1.
     */
    private static int cardCursor;
    /**
     * Total row count. The down arrow shows while cardCursor + cardCount - 1 < cardLimit, e.g.
     * cursor 1, count 5, limit 8 gives 5 < 8, so it shows.
     */
    private static int cardLimit;
    /**
     * Number of rows shown at once on the menuIndex 8 screen.
     */
    private static int cardCount;
    /**
     * Compared with glyphMin and glyphMax in mode 11 to decide whether the left and right arrows
     * appear.
     */
    /**
     * Starts at 124 and is set back to it when the banner viewer closes; steps between glyphMin
     * and glyphMax, and neither direction ever moves onto 127.
     */
    /**
     * Entering mode 6 picks a random value between glyphMin and glyphMax and turns 127 into 126;
     * entering mode 11 puts it back to 124.
     */
    private static int glyphCode = 124;
    private static int glyphMax;
    private static int glyphMin;
    /**
     * Printed with pageCount as "current / total" in mode 11, e.g. "1 / 24" with the initial
     * values.
     */
    /**
     * Page number that moves by one with each glyph step and resets to 1 on exit.
     */
    private static int currentPage = 1;
    private static int pageCount = 24;
    private static PackedText bannerText;
    /**
     * Row ids for the banner text in modes 6, 10 and 11. Cursor, limit and count follow the same
     * arrow rule as the card fields.
     */
    private static short[] bannerIds;
    private static int bannerCursor;
    private static int bannerLimit;
    private static int linesPerPage;
    private static int bannerCount;
    /**
     * Vertical position of the highlighted row in the phase B list. The left and right arrows are
     * drawn at this height. It stays -1 until the first phase B highlight is drawn.
     */
    private static int selectionY = -1;
    /**
     * Index into settingValues of the entry whose value label heads the phase B screen.
     */
    private static int cursorIndex = 0;
    /**
     * Currently chosen value while cycling an option; it is written into settingValues at cursorIndex.
     */
    private static int optionValue;
    /**
     * Each value here is the first code of a list built in the static block: codeSetP (107),
     * codeSetQ (82), codeSetR (58), codeSetS (51), codeSetT (78), then 79, which is the second
     * code of codeSetT, then codeSetV (115), codeSetW (92) and codeSetX (100). Nine entries, the
     * same count as dropItemPool.
     */
    /**
     * Nine key values. Entry 3 decides whether the level counter is shown, and cursorIndex picks
     * the entry shown as the header label.
     */
    /**
     * Nine editable values; entries 0 and 3 are adjusted together whenever either one changes in
     * the option menus.
     */
    /**
     * Indexed by cursorIndex, which loadStageData sets to 0..8, one entry per case it handles.
     */
	/**
	 * Nine equipped item ids; drawSlotIcon maps slot ids 72 to 77, 87, 105 and 106 onto these
	 * entries.
	 */
    /**
     * Nine option slots for a custom match, each holding a code taken from its own range (slot 3
     * from 50 to 53, slots 4 and 5 from 78 to 81). The initial values here are restored by case 35
     * before the setup screen opens.
     */
    private static short[] settingValues = {107, 82, 58, 51, 78, 79, 115, 92, 100};
    /**
     * Off-screen image that modes 4, 5, 9 and 11 build and then copy to the screen at the origin.
     */
    static ImageBox activeCanvas;
    /**
     * Painter for activeCanvas. The helpers draw into it once TileGraphic and DataTable have been
     * pointed at it.
     */
    static Painter activePanel;
    /**
     * Progress of the loading bar in modes 3, 6 and 10. The bar is drawn only while loadStep <=
     * loadTotal.
     */
    /**
     * Step counter for the incremental loaders in modes 3 and 6, which do one unit of work per
     * tick until loadTotal is reached.
     */
    private static int loadStep;
    private static int loadTotal;
    /**
     * Item count for the menuIndex 0 list: rows run from scrollOffset up to but not including this
     * value.
     */
    private static int localeCount;
    /**
     * A value of -1 means no saved slot; boot replaces it with the result of Renderer.readSlot.
     */
    /**
     * Saved as a single byte, so loadState's signed read returns -1 unchanged, but values outside
     * -128..127 do not survive a save.
     */
    private static int localeIndex = -1;
    /**
     * Shared glyph buffer that the text helpers overwrite on each lookup.
     */
    /**
     * Holds the last text fetched through DataTable.textForIndex, and is passed back in as the
     * second argument on each later fetch.
     */
    public static PackedText glyphText = null;
    /**
     * Reused text buffer, cleared before each use, for the level number and the countdown digit.
     */
    /**
     * Scratch text for counts and captions; it is cleared before each use.
     */
    /**
     * Cleared and rebuilt as "label : value/target" each time a locked entry is drawn.
     */
    public static PackedText captionText;
	/**
	 * Reused as the line buffer for wrapped text; element 0 holds the line count, as
	 * promptLines[0] does in loadBannerPage.
	 */
    /**
     * Receives the result of DataTable.wrapText for the entry's description.
     */
    private static short[] bodySizes = new short[128];
    // font tokens handed to DataTable.applyFontState
    private static Object numberFont;
    public static Object fontAlt;
    public static Object labelFont2;
    public static Object fontSmall;
    public static Object mainFont;
    private static Object labelFont;
    private static Object countLabel;
    private static Object fontHighlight;
    private static Object fontMenu;
    private static Object textFont;
    private static ImageBox[] fontImages;
	/**
	 * Positions of the two copies of a scrolling label relative to x 18; marqueeLimit is the
	 * negated text width.
	 */
    private static int marqueeX1;
    private static int marqueeLimit;
    private static int marqueeX2;
    /**
     * Sprite sheets by slot. Slots 0 and 14 are loaded here on demand through ensureSprite, slot
     * 13 is checked for null, and the other slots are indexed directly.
     */
    static TileGraphic[] sprites;
    static Random random = new Random();
    static int[] scratchRect = new int[4];
    /**
     * Holds 91 ints read from packed resource 3 at boot; if reading fails, the remaining entries
     * stay zero.
     */
    
    // sine of 0..90 degrees in 16.16 fixed point
    private static int[] sineTable = new int[91];
    /**
     * Two-element scratch array.
     */
    static int[] vector = new int[2];
    /**
     * In phase 5, together with a gameMode other than 0 or 2, this sends the end of the pass to
     * phase 16 instead of phase 9.
     */
    static boolean tauntPending = false;
    /**
     * The unit that menu and targeting input acts on. Phase 14 resets it to the first sprite in
     * the world.
     */
    static Sprite activeUnit;
    /**
     * Together with attackOutcome, this picks which action id phase 16 queues.
     */
    static boolean attackByComputer = true;
    static byte attackOutcome = 0;
    private static long tauntStartTime;
    /**
     * Milliseconds that phase 16 waits after tauntStartTime before it moves on to phase 9.
     */
    private static int tauntDurationMs = 2500;
    public static int gameMode;
    public static int matchVariant;
    public static int hotSeatCode;
    private static int shownTipMask = 0;
    /**
     * Per-index counters that showHintBubble raises only while they are at most 3, so each stops at 4.
     */
    public static int[] bubbleShowCounts = new int[3];
    /**
     * Bit mask filled by showHintBubble; showPopup only shows its popup while bit 0 is clear.
     */
    public static int bubbleMask = 0;
    static boolean practiceStage = false;
    private static boolean tutorialStage = false;
    private static boolean bonusActive = false;
    /**
     * Passed to GameCanvas.isHeld as an input mask and not used in any arithmetic.
     */
    private static int nineKeyMask = 65536;
    private static int sevenKeyMask = 16384;
    /**
     * Start time of the hint panel's 6000 ms display window.
     */
    static long hintStartTime = 0L;
    /**
     * Elapsed-time value set 2001 ms ahead on entering phase 4.
     */
    /**
     * Start time of the 2000 ms tooltip window used in phases 9 and 10.
     */
    /**
     * Time base for isTooltipShown: drawHud hides the score bars once more than 2000 ms have
     * passed since this value.
     */
    static long tooltipStartTime = 0L;
    static boolean isTooltipShown = false;
    static boolean isHintVisible = false;
    /**
     * Set once phase 13 commits a target, which blocks any further input in phase 13.
     */
    static boolean inputLocked = false;
    private static boolean damagePassActive = false;
    /**
     * Set to 1 before the first drawSoftkeyIcons call of a menu frame and to 0 before the second, so
     * drawSoftkeyIcons can tell the two passes apart.
     */
    /**
     * Redraw flags: a cursor move sets 0x400, and a scroll change or a slot load sets all low 16
     * bits.
     */
    /**
     * Set to 65535 on every setState call, even one that keeps the same mode.
     */
    /**
     * Set to 0xffff after every option change or face selection in runState.
     */
    private static int dirtyFlags = 0;
    /**
     * Board size handed to GameWorld on the board load path; activeUnitIndex is set back to -1
     * whenever a level finishes loading.
     */
    /**
     * -1 means none; otherwise an index into stageRewardCounts and a bit position in rewardedStageMask.
     */
    /**
     * Holds the stageIndex of the last table-driven load, and -1 until one happens.
     */
    static int stageRow = -1;
    /**
     * -1 means none; otherwise a sprite slot in GameWorld.sprites that phase 2 marks with frame 3.
     */
    /**
     * Index into GameWorld.sprites of the unit whose turn it is; endTurn sets it back to -1,
     * which also stops readUnitInput.
     */
    static int activeUnitIndex = -1;
    static int turnCount;
    static int actionsRemaining;
    static int pendingTarget = 0;
    static int currentTeam;
    /**
     * Team (attributes[3]) of the unit whose turn endTurn just ended; it indexes teamLastUnit, so
     * it must lie in 0..4.
     */
    static int lastTurnTeam = -1;
    /**
     * Set at the end of each level load: 0 normally, -1 when hotSeatCode is 50 or 53.
     */
    /**
     * Round-robin position: startNextTurn starts its search for the next team at rotationTeam + 1.
     */
    private static int rotationTeam;
    /**
     * Per-team value that startNextTurn tests; a team whose entry is 0 or less is skipped.
     */
    static int[] teamUnitCounts = new int[5];
    static int[] teamLastUnit = new int[5];
    /**
     * Compared with activeUnit.maxActions(). Phases 2 and 3 open the menu only when it is 0, and
     * phase 9 keeps the turn going while it is below the maximum.
     */
    static int actionsUsed = 0;
    /**
     * Counts frames in phase 5. The scan runs on every frame after the second and is reset when a
     * sprite gets focus.
     */
    static int idleTurns = 0;
    /**
     * Counts phase 5 scans that found no sprite to focus. At 10 the phase may end.
     */
    private static int stalledTurns = 0;
    /**
     * drawBoard reads -2, 0 and any other value as three different layouts, and uses it to index
     * colCounts, so values other than -2 must be 0..4.
     */
    static int winningTeam;
    static boolean playerHeld = false;
    static boolean isBusy = false;
    static boolean skipUpdate = false;
    /**
     * Mode 9 sets it to 16384; entering phase 2 calls showMessageOnce(1) whenever it is nonzero.
     */
    /**
     * Signed drag amount; its size against maxWindSpeed picks the indicator level in drawHud, and
     * its sign picks the direction.
     */
    static int windSpeed = 0;
    private static int windFrame = 0;
    /**
     * Upper bound on the magnitude of windSpeed chosen in updateWindSpeed.
     */
    static int maxWindSpeed = 32768;
    /**
     * slotMax is the target value of each score bar, slotCurrent the value being shown, and
     * slotDelta the step by which slotCurrent moves toward slotMax each frame.
     */
    static int[] slotMax = new int[5];
    static int[] slotCurrent = new int[5];
    static int[] slotDelta = new int[5];
    static int totalCurrent = 0;
    /**
     * Five rows of 36 counters each. Java zero-fills them.
     */
    /**
     * Five rows of 36 cells; mode 9 reads row 0 to decide which cellData entries to zero.
     */
    /**
     * Indexed as [team][item], with the team from attributes[3] and the item from attributes[15].
     */
    /**
     * Rows 1 to 4 are zeroed for all 36 columns on every stage load; row 0 is never cleared here.
     */
    static int[][] actionTable = new int[5][36];
    /**
     * Frames without qualifying input in phase 2. Above 200 it triggers showHintBubble(1) and starts
     * again at 0.
     */
    static int idleTicks = 0;
    /**
     * Compared against -52 to decide whether the minimap is drawn.
     */
    /**
     * Vertical slide of the minimap panel: 0 when fully shown, -52 when hidden, changed by 13 per
     * call of updatePanelSlide.
     */
    private static int panelOffset = 0;
    /**
     * Minimap pixels, 118 wide by 52 high (6136 in all); allocated once and cleared on every level
     * load.
     */
    static int[] panelBackground;
    /**
     * Map-to-minimap scale factors, recomputed at the end of each level load.
     */
    /**
     * minimapViewWidth and minimapViewHeight give the width and height of the minimap view box in panel pixels.
     */
    private static int minimapViewWidth = 0;
    private static int minimapViewHeight = 0;
    /**
     * Becomes 5 when the map's top offset exceeds 48, which cuts the minimap from 52 to 47 rows.
     */
    static int panelHeightOffset = 0;
    /**
     * While set, the menu confirm in phase 4 treats the action type as 37 whatever attributes[15]
     * holds.
     */
    static boolean minimapOpen = false;
    private static boolean holdFlag = false;
    static boolean dropFlag = false;
    static boolean isCompactLayout = false;
    /**
     * Vertical offset of the menu panel, kept from 0 to 168 in steps of 33.
     */
    private static int panelBottom = 0;
    private static boolean confirmFlag = false;
    static Sprite shotInFlight = null;
    static Sprite infoSprite = null;
    /**
     * Y position of the hint panel, between 187 (shown) and 205 (hidden).
     */
    /**
     * The hint icon line sits 18 above this value, and drawHud draws the hint only when the value
     * is 187 or less.
     */
    private static int hintPanelY = 205;
    static int baseOffset = 0;
    static Sprite selectedItem = null;
    /**
     * trailOriginX/trailOriginY are the trail's start and trailStepX/trailStepY its per-segment step; drawTrail
     * compares them after >> 16, so they are 16.16 fixed point.
     */
    static int trailOriginX = 0;
    static int trailOriginY = 0;
    static int trailStepX = 0;
    static int trailStepY = 0;
    static int pressCount = 0;
    static int rollCount = 0;
    static int tempCount = 0;
    static int unitsSpawned = 0;
    private static Sprite pendingAttacker = null;
    static int lastMoveRow = 0;
    static boolean mapReady = false;
    static boolean bonusEffectApplied = false;
    
    /**
     * Selected grid cell, from 0 to 35; it also indexes actionTable.
     */
    /**
     * Index of a menu cell in a 6x6 grid, 0 to 35, where row = cursor / 6 and column = cursor % 6.
     */
    private static byte menuCursor;
    /**
     * Saved and restored together with practicedActionMask around the screen change in mode 17.
     */
    /**
     * Number of bits set in practicedActionMask, recounted from scratch on each recordCombo call.
     */
    /**
     * Shown as the progress of entry 10, against a target of 36.
     */
    static int practicedActionCount = 0;
    /**
     * Only bits 0..35 are counted into practicedActionCount on load, though all 64 bits are saved.
     */
    static long practicedActionMask = 0L;
    /**
     * -1 means drawHud has no panel entry to show; any other value is passed to drawPanel as the
     * entry index.
     */
    private static int pendingX;
    /**
     * Set to true, and lastActionTime restarted, at the end of every level load.
     */
    private static boolean isClickPending;
    private static long lastActionTime;
    static boolean isLeaving;
    /**
     * Index of the sprite being processed in the phase 5 damage pass. -1 means the pass starts
     * again at world.firstSpriteIndex.
     */
    static int damageSpriteIndex = -1;
    /**
     * frameCounter value taken when the current sprite first qualified in the damage pass. 0 means
     * none has been taken yet.
     */
    private static int stampedFrame;
    private static int pendingIndex;
    /**
     * Number of frames phase 11 waits, compared with screenTimer, before it returns to phase 2.
     */
    static int endTurnTicks;
    private static boolean replayedRound = false;
    /**
     * leftSoftkeyLabel and rightSoftkeyLabel are copied into savedLeftSoftkeyLabel and savedRightSoftkeyLabel when setState
     * leaves mode 7, 17 or 18.
     */
    private static int leftSoftkeyLabel;
    private static int rightSoftkeyLabel;
    private static int savedLeftSoftkeyLabel;
    private static int savedRightSoftkeyLabel;
    /**
     * Fixed 450-byte buffer. Any write through saveOffset must stay below 450, or the array access
     * throws.
     */
    /**
     * Fixed-size record buffer; the writers skip any field that does not fit, and the readers
     * return 0 for it.
     */
    private static byte[] saveData = new byte[450];
    /**
     * Cursor shared by every read/write helper; saveState and loadState each reset it to 0 before
     * walking the layout.
     */
    private static int saveOffset = 0;
    private static SoundPlayer soundPlayer;
    /**
     * The final modifier on these tables only stops reassignment of the references after the
     * static block. The array contents stay writable by any code in the package.
     */
    static final int[][] configTable;
    static final int[][] groupTable;
    static final int[] paramSizes60;
    static final int[] coordSizes60;
    static final int[] paramSizes80;
    static final int[] coordSizes80;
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
    private static short[] tierMenu;
    private static short[] matchSetupMenu;
    private static short[] teamSetupMenu;
    /**
     * Value lists codeSetP to codeSetX; loadStageData points optionChoices at one of them.
     */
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
    /**
     * Ordered list of the values an option can take; sideways moves cycle optionValue through it.
     */
    private static short[] optionChoices;
    static final int[] dropItemPool;
    /**
     * Cached from dropItemPool.length in the static block, so it is 9 and stays correct only while
     * dropItemPool is never reassigned.
     */
    static final int dropItemPoolSize;
    private static int[] twoTeamSizes;
    private static int[] threeTeamSizes;
    /**
     * Pixel counts for the bottom rows of the minimap: entry 0 applies to row 51, and each
     * following entry to the row above, cleared at both ends.
     */
    private static int[] columnLimits;
    static int[] indexOrder;
    static int[] codeValues;
    static int[] typeOrder;
    private static int[] spriteIds;
    private static int[] fontFrameData;
    static int currentCommand;
    private static int dialogTextId;
    private static int dialogSuffixId;
    private static PackedText selectionLabel;
    private static PackedText queueLabel;
    private static PackedText commandLabel;
    static PackedText activeLabel;
    static PackedText dialogText;
    private static long dialogShownTime;
    static boolean dialogPinned;
    /**
     * Once more than 50 frames have passed since this frame count, bubbleMask is cleared on each
     * frame.
     */
    private static int bubbleFrame;
    /**
     * Any value of 0 or more forces phase 7 at the start of every frame.
     */
    private static int commandStackTop;
    /**
     * Depth of the selection stack. The drain loop in phase 2 keeps calling popSelection(1) while
     * it is 0 or more.
     */
    static int hoverIndex;
    /**
     * Stack of command ids with commandStackTop as its top index; issueCommand mode 0 pushes and
     * popSelection(0) pops.
     */
    private static int[] commandStack;
    /**
     * Holds 24 rows filled from packed resource 76 during the mode 3 load; each row needs at least
     * 19 columns.
     */
	/**
	 * Indexed by difficulty * 6 + stage - 1; drawStageEntry reads columns 3 to 6.
	 */
    /**
     * One row per stage, found at difficulty*6+stage-1; this class reads columns 2 to 10, 12, 15
     * and 16.
     */
    static short[][] optionTable;
    static int stageRowCount;
    /**
     * Lowest row the mode 12 cursor and the mode 13 search may reach; the upper bound is 13 in
     * mode 12 and 14 in mode 13.
     */
    /**
     * minRow, selectedRow and rowCursor are reset together when entering modes 12, 13 and 14;
     * minRow is also set by mode 9.
     */
    /**
     * In the full list (drawScreen id 0), the up arrow shows only while numRow is above this
     * value.
     */
    private static int minRow;
    /**
     * Collects triggeredMask on entering modes 13 and 14, before saveState runs.
     */
    /**
     * Bit n set means entry n counts as achieved; this class only reads it.
     */
    private static int achievedMask;
    /**
     * Bit n set means entry n is listed in the triggered-only view; unlock sets the bits.
     */
    static int triggeredMask;
    /**
     * Scroll position of the entry lists; drawScreen draws starting from this row.
     */
    private static int selectedRow;
    /**
     * Reset to -1 whenever the triggered-only list is drawn.
     */
    private static int rowCursor;
    /**
     * attackCount, bestLines, bestMoves and bestCombo are compared with 100, 300, 10 and 5 in
     * checkAchievements and shown as progress by drawStatRow.
     */
    public static int attackCount;
    public static int bestLines;
    public static int bestMoves;
    public static int bestCombo;
    public static boolean exitRequested;
	/**
	 * Bits 0 to 7 unlock items 115 to 122, bits 9 to 16 items 92 to 99, bits 18 to 22 items 100 to
	 * 104, and bit 24 item 86.
	 */
    /**
     * Bitmask that unlock ORs into: three bits on every allowed call, plus bits that depend on the
     * id.
     */
    private static int itemUnlockMask;
    /**
     * Default count per action (36 entries, -1 for unlimited), built in the static block.
     * GameWorld.setupWorld sets a few counts in it, then copies it into the actionTable rows and
     * adds cellData.
     */
    static int[] baseTable;
    /**
     * Five per-team slots that GameWorld zeroes on every level load, together with teamLastUnit and
     * teamUnitCounts.
     */
    static int[] savedC = new int[5];
    /**
     * Zeroed by GameWorld on every level load.
     */
    static int eventIndex;
    /**
     * Trail tile that GameWorld draws through drawTrail while infoSprite is shown.
     */
    static int infoMode;
    /**
     * From 12 on, GameWorld also draws the badge of infoSprite.
     */
    static int infoTimer;
    /**
     * Value shown on the badge of infoSprite.
     */
    static int infoValue;
    /**
     * Set to 4 by GameWorld on every level load.
     */
    static int cursorState;
    /**
     * Zeroed by GameWorld when a team unit drops in (event 87) while the world is frozen.
     */
    static int turnTimer;
    /**
     * Zeroed by GameWorld before script event 92 switches to phase 12.
     */
    static int bonusTimer;
    /**
     * Cleared by GameWorld on every level load.
     */
    static boolean mustReload;
    /**
     * Set by GameWorld when a message event (81) has its third parameter above zero.
     */
    static boolean needsReload;
    /**
     * Set and cleared by script event 96, and cleared on every level load.
     */
    static boolean pauseSound;
    /**
     * Ends GameWorld's hold on the player (playerHeld) before the hold times out.
     */
    static boolean forceDone;
    /**
     * While set, GameWorld keeps holding the player (playerHeld) after the hold has timed out or
     * was forced.
     */
    static boolean blockedState;

    /**
     * Number of board cells; it equals the length of cellValues and cellData, and both grid resets
     * loop over exactly this many entries.
     */
    private static final int BOARD_AREA = 36;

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
        baseTable = new int[]{-1, -1, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, -1, -1, -1};
        byte[] stepSizes = {1, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        paramSizes60 = new int[]{3, 1, 1, 2, 2, 1};
        coordSizes60 = new int[]{6, 6, 1, 1, 1, 2};
        paramSizes80 = new int[]{0, 3, 0, 0, 2, 0, 6, 0, 1, 1, 0, 0, 0, 2, 1, 0, 1};
        coordSizes80 = new int[]{3, 3, 9, 8, 3, 3, 2, 5, 3, 3, 5, 3, 2, 3, 5, 2, 2};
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
        // 393. They differ only in the seventh code (88, 89, 90 or 91), and tierMenu lists those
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
        tierMenu = codes;
        codes = new short[]{
                72, 73, 74, 75, 77, 87, 35, 375, 377
        };
        matchSetupMenu = codes;
        codes = new short[]{
                76, 105, 106, 123, 375, 377
        };
        teamSetupMenu = codes;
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
        // leaves the other unchanged, unlike optionChoices and codeSetP.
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
        codeSets = new short[][]{
                codeSetA, codeSetY, codeSetAe, codeSetAf, codeSetD, codeSetB, codeSetC, codeSetE, codeSetF, codeSetG, codeSetP, codeSetQ, codeSetR, codeSetS, codeSetT, codeSetU, codeSetV, codeSetW,
                codeSetX, codeSetAa, codeSetAb, codeSetZ, codeSetAc, codeSetAd, tierMenu, codeSetH, codeSetJ, codeSetK, codeSetL, codeSetI, matchSetupMenu, teamSetupMenu
        };
        optionChoices = codeSetP;
        int[] table = new int[]{
                19, 25, 27, 18, 16, 6, 10, 23, 5
        };
        dropItemPool = table;
        // Taken from the array itself, so adding or removing an entry above keeps the count in
        // step.
        dropItemPoolSize = table.length;
        table = new int[]{
                4, 4, 0
        };
        twoTeamSizes = table;
        table = new int[]{
                4, 4, 4
        };
        threeTeamSizes = table;
        // Six non-increasing limits that sum to 14 (5 + 3 + 2 + 2 + 1 + 1).
        table = new int[]{
                5, 3, 2, 2, 1, 1
        };
        columnLimits = table;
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
        fontFrameData = table;
        // The counters restart at 0 here, but commandStackTop, hoverIndex and minRow start at -1. Dropping
        // those three assignments would leave them at Java's default 0.
        bubbleFrame = 0;
        commandStackTop = -1;
        hoverIndex = -1;
        commandStack = new int[20];
        // Twenty-four rows of nineteen shorts each, all zero until written.
        optionTable = new short[24][19];
        stageRowCount = 0;
        minRow = -1;
        achievedMask = 0;
        triggeredMask = 0;
        exitRequested = false;
        itemUnlockMask = 0;
    }

    /**
     * Each construction replaces the shared static hud with a new MainScreen. Whichever Codec was
     * built last decides the screen that all code sees.
     */
    public Codec(GameCanvas clock) {
        hud = new MainScreen();
    }

    public final void onStart() {
        // setState(0) runs before GameWorld.pathPoints is replaced, so the new array exists only
        // after the state call returns.
        setState(0);
        // Every start allocates a new zero-filled 4096-by-2 array, so any pairs stored in
        // GameWorld.pathPoints before this call are dropped.
        GameWorld.pathPoints = new int[4096][2];
    }

    public final void onStop() {
        // 65535 sets all sixteen low bits of dirtyFlags at once.
        dirtyFlags = 65535;
        GameWorld.needRedraw = true;
        // && binds tighter than ||, so mode 4 always reaches playCursorSound(0), while modes 11
        // and 12 reach it only when menuIndex is not 9. With currentMode 12 and menuIndex 9 no
        // call happens, but with currentMode 4 and menuIndex 9 the call still runs.
        if (currentMode == 4 || (currentMode == 11 || currentMode == 12) && menuIndex != 9) {
            playCursorSound(0);
        }
        // Only modes 1, 2 and 16 refresh splashStartTime from GameCanvas.getElapsedTime(). In every
        // other mode the previous timestamp is kept.
        if (currentMode == 1 || currentMode == 2 || currentMode == 16) {
            splashStartTime = GameCanvas.getElapsedTime();
        }
    }

    public final void onUpdate() {
        // currentMode is tested before setState(5) runs, so the check uses the mode in force when
        // onUpdate was entered.
        if (currentMode == 7 || currentMode == 17 || currentMode == 18) {
            setState(5);
            loadScreen(9);
        }
        // Runs on every onUpdate, whether or not the mode switch above took place, and after that
        // switch when it did.
        SoundPlayer.getInstance().stopPlayback();
    }

    /*
     * Draws the current screen on each repaint, choosing the layout from currentMode. Some screens
     * draw straight onto the Painter passed in. Others draw onto the off-screen activePanel and then
     * copy activeCanvas to the origin in one call, so the visible frame never shows half-drawn work.
     * All screens share static state that other code sets: menuIndex, the cursor and scroll positions,
     * the row lists for text panels, and menuItems, whose entries carry a hidden flag. Helpers are
     * called only after TileGraphic and DataTable point at the target Painter, and any exception ends
     * the frame early.
     */


    /**
     * Points TileGraphic at g first, so that cases which never switch to activePanel draw straight
     * onto the screen.
     */
    public final void onPaint(Painter g) {
        // Checked before any canvas setup, so a paused frame changes no renderer state.
        if (modeChanged) {
            return;
        }
        TileGraphic.setCanvas(g);
        try {
            switch (currentMode) {
                case 0: {
                    // Mode 0 only fills the 176x220 screen with colour 0.
                    g.setClip(0, 0, 176, 220);
                    g.setColor(0);
                    g.fillRectangle(0, 0, 176, 220);
                    return;
                }
                case 1: {
                    TileGraphic.setCanvas(g);
                    DataTable.setRenderer(g);
                    g.setColor(0);
                    g.fillRectangle(0, 0, 176, 220);
                    // Anchor 3 at (88, 110) centres the image on the 176x220 screen. Mode 2 below
                    // does the same with its own image.
                    g.drawSprite(splashFirst, 88, 110, 3);
                    return;
                }
                case 2: {
                    TileGraphic.setCanvas(g);
                    DataTable.setRenderer(g);
                    g.setColor(0);
                    g.fillRectangle(0, 0, 176, 220);
                    g.drawSprite(splashSecond, 88, 110, 3);
                    return;
                }
                // Loading screens. Mode 3 shows only a centred title. Modes 6 and 10 add a banner
                // panel. All three draw the same progress bar at the bottom.
                case 3: 
                case 6: 
                case 10: {
                    // Sprite 0 is needed for the bar marker. If loading it fails, the trace is
                    // printed and the frame carries on, falling back to the plain bar below.
                    if (Codec.sprites[0] == null) {
                        try {
                            Codec.ensureSprite(0);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    TileGraphic.setCanvas(g);
                    DataTable.setRenderer(g);
                    g.setClip(0, 0, 176, 220);
                    Codec.drawBackground(g);
                    DataTable.applyFontState(mainFont);
                    // The previous PackedText is passed back in, so the text for entry 43 may
                    // reuse it. The result is stored for the next frame.
                    glyphText = DataTable.textForIndex(43, glyphText);
                    DataTable.getTextWidth(glyphText);
                    // Only modes 6 and 10 reach this block, so the title moves to y 20 to make
                    // room for the banner panel between y 40 and 195.
                    if (currentMode != 3) {
                        Codec.loadBannerPage();
                        Codec.drawTextLine(43, 88, 20, 17);
                        Codec.drawPanelRegion(g, 1996507548, 0, 40, 176, 155);
                        Codec.resetPanelClip();
                        DataTable.applyFontState(mainFont);
                        DataTable.drawLines(bannerText, bannerIds, bannerCursor, bannerCount, 88, 114, 3);
                    } else {
                        Codec.drawTextLine(43, 88, 110, 17);
                    }
                    // Once loadStep passes loadTotal, the bar and marker are no longer drawn.
                    if (loadStep > loadTotal) break;
                    g.setColor(43263);
                    g.fillRectangle(0, 210, 176, 10);
                    // The bar width scales the step over the screen width, e.g. step 3 of 12 gives
                    // 3 * 176 / 12 = 44 pixels.
                    int barW = Codec.loadStep * 176 / Codec.loadTotal;
                    // Without sprite 0 a solid 7-pixel bar stands in for the animated marker.
                    if (Codec.sprites[0] == null) {
                        g.setColor(10201);
                        g.fillRectangle(0, 211, barW, 7);
                        break;
                    }
                    // At step 0 or below nothing is drawn over the frame outline.
                    if (Codec.loadStep <= 0) break;
                    if (currentMode == 3) {
                        // Only mode 3 shows the extra sprite 14 graphic, loaded on first use like
                        // sprite 0.
                        if (Codec.sprites[14] == null) {
                            try {
                                Codec.ensureSprite(14);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        Codec.sprites[14].drawRow(1, 88, 30, 0);
                    }
                    // The tile cycles through 4 frames as the step advances and sits at the bar's
                    // right end, e.g. step 6 uses frame 2 at x = barW.
                    Codec.sprites[0].drawGroupTile(0, Codec.loadStep % 4, barW, 216, 1);
                    break;
                }
                // Menu screens. Everything is drawn onto activePanel, the highlight and arrows are
                // layered on top, and the frame is copied to g at the end.
                case 4: 
                case 5: {
                    g.setClip(0, 0, 176, 220);
                    // menuIndex 8 is a standalone scrolling text screen with its own arrows. It
                    // returns before the shared list and highlight code.
                    if (menuIndex == 8) {
                        TileGraphic.setCanvas(activePanel);
                        DataTable.setRenderer(activePanel);
                        Codec.drawBackground(activePanel);
                        Codec.drawHeader();
                        Codec.drawCursor(2, 88, 129);
                        TileGraphic.setCanvas(activePanel);
                        DataTable.setRenderer(activePanel);
                        Codec.resetPanelClip();
                        Codec.drawWrappedGlyph(22, 88, 70, 176, 1, numberFont);
                        DataTable.applyFontState(mainFont);
                        // The pressed state picks the other of the two arrow frames, giving visual
                        // feedback while the key is held.
                        if (cardCursor > 1) {
                            sprites[15].drawRow(GameCanvas.isPressed(513) ? 48 : 47, 88, 104, 0);
                        }
                        if (cardCursor + cardCount - 1 < cardLimit) {
                            sprites[15].drawRow(GameCanvas.isPressed(32770) ? 50 : 49, 88, 178, 0);
                        }
                        DataTable.drawLines(cardText, cardIndices, cardCursor, cardCount, 88, 111, 1);
                        Codec.drawSoftkeyIcons(activePanel);
                        g.drawSprite(activeCanvas, 0, 0, 0);
                        return;
                    }
                    // A break to menuList skips the list rows but still runs the HUD, highlight
                    // and arrow code from the dirtyFlags line on.
                    menuList: if (isCustomMatchMenu()) {
                        TileGraphic.setCanvas(activePanel);
                        DataTable.setRenderer(activePanel);
                        // 1 on six of every eleven frames, used to blink the level counter.
                        int blink = frameCounter % 11 <= 5 ? 1 : 0;
                        // Upper bound for the entry loop, read once per frame.
                        int listLength = getEntryCount();
                        DataTable.applyFontState(numberFont);
                        Codec.drawBackground(activePanel);
                        Codec.drawCursor(1, 88, 102);
                        if (menuIndex == 30) {
                            Codec.drawTextLineWithLabel(getTitleCode(), 88, 18, 17, numberFont);
                        } else {
                            Codec.drawTextLineWithLabel(188, 33, 18, 20, numberFont);
                            // The level counter shows only when settingValues[3] holds 53 or 50.
                            // Otherwise the sprite is drawn in its steady frame.
                            if (settingValues[3] == 53 || settingValues[3] == 50) {
                                sprites[15].drawRow(blink != 0 ? 61 : 62, 138, 28, 0);
                                captionText.clear();
                                captionText.append("");
                                // setupTeam counts from zero, so index 0 is shown as 1.
                                captionText.append(setupTeam + 1);
                                Codec.drawTextInFont(captionText, 138, 22, 1, mainFont);
                            } else {
                                sprites[15].drawRow(62, 138, 28, 0);
                            }
                        }
                        Codec.loadStageData();
                        Codec.drawTextInFont(entryLabel(settingValues[cursorIndex]), 88, 54, 17, textFont);
                        // The phase B list always shows up to 4 rows, and this value is also used
                        // later by the arrow test.
                        visibleRows = 4;
                        int itemY = 82;
                        // Reset before the row loop. setSoftkeyLabels gets -1 only if something called
                        // in between has cleared it.
                        allItemsUnlocked = true;
                        int rowsDrawn = 0;
                        int i = scrollOffset;
                        // Hidden entries are skipped without using up a row or advancing y. For
                        // example, with scrollOffset 0, entry 1 hidden and 4 rows, entries 0, 2, 3
                        // and 4 are drawn at 82, 82+p, 82+2p and 82+3p, where p is
                        // rowSpacingFor(menuIndex).
                        while (i < listLength && rowsDrawn < visibleRows) {
                            if ((Codec.menuItems[i] & 0x2000) == 0) {
                                ++rowsDrawn;
                                Codec.drawSelectedItem(activePanel, menuItems[i] & 0xFFFF9FFF, 18, itemY, 0, false);
                                Codec.drawOptionIcon(activePanel, menuItems[i] & 0xFFFF9FFF, 130, itemY);
                                itemY += Codec.rowSpacingFor(menuIndex);
                            }
                            ++i;
                        }
                        if (!allItemsUnlocked) {
                            Codec.setSoftkeyLabels(375, -1);
                        } else {
                            Codec.setSoftkeyLabels(375, 377);
                        }
                    } else if (isStageSelectMenu()) {
                        TileGraphic.setCanvas(activePanel);
                        DataTable.setRenderer(activePanel);
                        DataTable.applyFontState(numberFont);
                        Codec.drawBackground(activePanel);
                        Codec.drawCursor(1, 88, 102);
                        if (menuIndex == 24) {
                            Codec.drawStatus(18);
                            // Each group of four set bits unhides one grid slot by clearing its
                            // flag bits in menuItems itself. The change lasts beyond this frame,
                            // and later frames and the highlight code see the slot as visible.
                            if (isStageCleared(1) && isStageCleared(2) && isStageCleared(3) && isStageCleared(4)) {
                                Codec.menuItems[Codec.indexOfItem(89)] &= 0xFFFF9FFF;
                            }
                            if (isStageCleared(7) && isStageCleared(8) && isStageCleared(9) && isStageCleared(10)) {
                                Codec.menuItems[Codec.indexOfItem(90)] &= 0xFFFF9FFF;
                            }
                            if (isStageCleared(13) && isStageCleared(14) && isStageCleared(15) && isStageCleared(16)) {
                                Codec.menuItems[Codec.indexOfItem(91)] &= 0xFFFF9FFF;
                            }
                            // The grid is 2 by 2, with columns at x 56 and 120 and rows at y 79
                            // and 134. Each slot is drawn only while its entry is not hidden.
                            if ((Codec.menuItems[Codec.indexOfItem(88)] & 0x2000) == 0) {
                                Codec.drawDifficultyIcon(activePanel, menuItems[Codec.indexOfItem(88)] & 0xFFFF9FFF, 56, 79);
                            }
                            if ((Codec.menuItems[Codec.indexOfItem(89)] & 0x2000) == 0) {
                                Codec.drawDifficultyIcon(activePanel, menuItems[Codec.indexOfItem(89)] & 0xFFFF9FFF, 120, 79);
                            }
                            if ((Codec.menuItems[Codec.indexOfItem(90)] & 0x2000) == 0) {
                                Codec.drawDifficultyIcon(activePanel, menuItems[Codec.indexOfItem(90)] & 0xFFFF9FFF, 56, 134);
                            }
                            if ((Codec.menuItems[Codec.indexOfItem(91)] & 0x2000) == 0) {
                                Codec.drawDifficultyIcon(activePanel, menuItems[Codec.indexOfItem(91)] & 0xFFFF9FFF, 120, 134);
                            }
                        } else if (menuIndex == 29) {
                            Codec.drawStatus(18);
                            Codec.drawSummary();
                        } else {
                            Codec.drawTextLineWithLabel(17, 88, 18, 1, numberFont);
                            activePanel.setColor(679052);
                            activePanel.fillEllipse(47, 75, 100, 100);
                            activePanel.setColor(945829);
                            activePanel.fillEllipse(56, 96, 80, 80);
                            // The difficulty picks every other sprite row, so row = 2 * difficulty
                            // for 0 to 3. Any other value, including the initial -1, draws no
                            // emblem.
                            if (sprites[13] != null) {
                                switch (difficulty) {
                                    case 0: {
                                        sprites[13].drawRow(0, 88, 160, 0);
                                        break;
                                    }
                                    case 1: {
                                        sprites[13].drawRow(2, 88, 160, 0);
                                        break;
                                    }
                                    case 2: {
                                        sprites[13].drawRow(4, 88, 160, 0);
                                        break;
                                    }
                                    case 3: {
                                        sprites[13].drawRow(6, 88, 160, 0);
                                    }
                                }
                            }
                            // The six options sit on a fixed arc whose x positions mirror around y
                            // 106. The same coordinates are repeated when the selected option is
                            // redrawn below.
                            for (int j = 0; j < 6; ++j) {
                                switch (j) {
                                    case 0: {
                                        Codec.drawOption(activePanel, j, 62, 62, false);
                                        break;
                                    }
                                    case 1: {
                                        Codec.drawOption(activePanel, j, 42, 74, false);
                                        break;
                                    }
                                    case 2: {
                                        Codec.drawOption(activePanel, j, 32, 94, false);
                                        break;
                                    }
                                    case 3: {
                                        Codec.drawOption(activePanel, j, 32, 118, false);
                                        break;
                                    }
                                    case 4: {
                                        Codec.drawOption(activePanel, j, 42, 138, false);
                                        break;
                                    }
                                    case 5: {
                                        Codec.drawOption(activePanel, j, 62, 150, false);
                                    }
                                }
                            }
                            // A darker box with a lighter box 2 pixels inside it forms a framed
                            // strip for the stage value label.
                            Codec.drawPanelRegionAlt(activePanel, 6694, 33, 160, 110, 18);
                            Codec.drawPanelRegionAlt(activePanel, 11070, 35, 162, 106, 14);
                            Codec.drawTextLineWithLabel(getTitleCode(), 88, 161, 3, textFont);
                        }
                    } else {
                        // Default centre for the plain list. Menus without a header keep 102, and
                        // header menus move it to 138.
                        int listCentreY = 102;
                        TileGraphic.setCanvas(activePanel);
                        DataTable.setRenderer(activePanel);
                        activePanel.setClip(0, 0, 176, 220);
                        Codec.drawBackground(activePanel);
                        switch (menuIndex) {
                            case 0: 
                            case 4: 
                            case 5: 
                            case 6: 
                            case 7: 
                            case 9: {
                                Codec.drawHeader();
                                Codec.drawCursor(2, 88, 129);
                                Codec.drawStatus(70);
                                listCentreY = 138;
                                break;
                            }
                            // These menus show only the info panel, so the break skips the row
                            // loop. The highlight block later skips them too through break
                            // cursorRow.
                            case 1: {
                                Codec.drawHeader();
                                Codec.drawCursor(2, 88, 129);
                                Codec.drawInfoPanel();
                                break menuList;
                            }
                            case 2: 
                            case 3: 
                            case 19: 
                            case 20: 
                            case 21: 
                            case 22: 
                            case 23: {
                                Codec.drawHeader();
                                Codec.drawCursor(2, 88, 129);
                                Codec.drawInfoPanel();
                                break menuList;
                            }
                        }
                        int listLength = getEntryCount();
                        // The block of rows is centred on listCentreY. For example, listCentreY
                        // 138 with 4 rows and a step of 16 starts at 138 - 3 * 16 / 2 = 114.
                        int itemY = listCentreY - (visibleRows - 1) * rowSpacingFor(menuIndex) / 2;
                        DataTable.applyFontState(labelFont);
                        int rowsDrawn = 0;
                        // The menuIndex 0 list draws item indices directly with no hidden check.
                        // Every other list reads ids from menuItems and skips hidden entries.
                        if (menuIndex == 0) {
                            int i = scrollOffset;
                            while (i < localeCount && rowsDrawn < visibleRows) {
                                ++rowsDrawn;
                                Codec.drawItem(activePanel, i, 88, itemY, 0, false);
                                itemY += rowSpacingFor(menuIndex);
                                ++i;
                            }
                        } else {
                            int i = scrollOffset;
                            while (i < listLength && rowsDrawn < visibleRows) {
                                if ((Codec.menuItems[i] & 0x2000) == 0) {
                                    ++rowsDrawn;
                                    Codec.drawItem(activePanel, menuItems[i] & 0xFFFF9FFF, 88, itemY, 0, false);
                                    itemY += rowSpacingFor(menuIndex);
                                }
                                ++i;
                            }
                        }
                    }
                    // The HUD is drawn once under the highlight and arrows and again on top of
                    // them, with dirtyFlags telling the passes apart.
                    Codec.dirtyFlags = 1;
                    Codec.drawSoftkeyIcons(activePanel);
                    // A break to cursorRow skips the highlighted row and goes straight to the
                    // arrow code.
                    cursorRow: if (menuIndex != 0 && isCustomMatchMenu()) {
                        int rowsAbove = 0;
                        int i = scrollOffset;
                        // Counts the visible entries between the scroll position and the cursor,
                        // so the highlight lands on the row the list loop drew for it.
                        while (i < menuSelection) {
                            if ((Codec.menuItems[i] & 0x2000) == 0) {
                                ++rowsAbove;
                            }
                            ++i;
                        }
                        // 62 + 20 equals the list's starting y of 82. For example, 2 visible rows
                        // above with a step of 20 puts the highlight at 122.
                        int highlightY = 62 + rowsAbove * rowSpacingFor(menuIndex) + 20;
                        selectionY = highlightY;
                        if ((Codec.menuItems[menuSelection] & 0x2000) == 0) {
                            Codec.drawSelectedItem(activePanel, menuItems[menuSelection] & 0xFFFF9FFF, 18, highlightY, 0, true);
                            Codec.drawOptionIcon(activePanel, menuItems[menuSelection] & 0xFFFF9FFF, 130, highlightY);
                        }
                    } else if (menuIndex != 0 && isStageSelectMenu()) {
                        if (menuIndex == 24) {
                            if ((Codec.menuItems[menuSelection] & 0x2000) == 0) {
                                // Cursor positions 0 to 3 map to the same grid coordinates as the
                                // slot loop above. The final argument true draws the selected
                                // style.
                                switch (menuSelection) {
                                    case 0: {
                                        Codec.drawDifficultyOption(activePanel, menuItems[menuSelection] & 0xFFFF9FFF, 56, 79, true);
                                        break;
                                    }
                                    case 1: {
                                        Codec.drawDifficultyOption(activePanel, menuItems[menuSelection] & 0xFFFF9FFF, 120, 79, true);
                                        break;
                                    }
                                    case 2: {
                                        Codec.drawDifficultyOption(activePanel, menuItems[menuSelection] & 0xFFFF9FFF, 56, 134, true);
                                        break;
                                    }
                                    case 3: {
                                        Codec.drawDifficultyOption(activePanel, menuItems[menuSelection] & 0xFFFF9FFF, 120, 134, true);
                                    }
                                }
                            }
                        } else if (menuIndex == 29) {
                            Codec.drawSummary();
                        } else if ((Codec.menuItems[menuSelection] & 0x2000) == 0) {
                            // Redraws the selected option over its ring position in the selected
                            // style, using the same coordinates as the option loop.
                            switch (menuSelection) {
                                case 0: {
                                    Codec.drawOption(activePanel, menuSelection, 62, 62, true);
                                    break;
                                }
                                case 1: {
                                    Codec.drawOption(activePanel, menuSelection, 42, 74, true);
                                    break;
                                }
                                case 2: {
                                    Codec.drawOption(activePanel, menuSelection, 32, 94, true);
                                    break;
                                }
                                case 3: {
                                    Codec.drawOption(activePanel, menuSelection, 32, 118, true);
                                    break;
                                }
                                case 4: {
                                    Codec.drawOption(activePanel, menuSelection, 42, 138, true);
                                    break;
                                }
                                case 5: {
                                    Codec.drawOption(activePanel, menuSelection, 62, 150, true);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Plain-list highlight. It uses the same centre and centring formula as
                        // the row loop, so the selected row redraws exactly over its normal copy.
                        int highlightCentreY = 102;
                        Painter g2 = activePanel;
                        int rowsAbove = 0;
                        switch (menuIndex) {
                            case 0: 
                            case 4: 
                            case 5: 
                            case 6: 
                            case 7: 
                            case 9: {
                                highlightCentreY = 138;
                                break;
                            }
                            case 1: 
                            case 2: 
                            case 3: 
                            case 19: 
                            case 20: 
                            case 21: 
                            case 22: 
                            case 23: {
                                break cursorRow;
                            }
                        }
                        // For menuIndex 0 every index counts as a row, matching the row loop that
                        // skips nothing there.
                        for (int k = scrollOffset; k < menuSelection; ++k) {
                            if (menuIndex != 0 && (Codec.menuItems[k] & 0x2000) != 0) continue;
                            ++rowsAbove;
                        }
                        int highlightRowY = highlightCentreY - (visibleRows - 1) * rowSpacingFor(menuIndex) / 2 + rowsAbove * rowSpacingFor(menuIndex);
                        // The clamp comes after the row count. With a negative cursor the count
                        // loop has not run, so rowsAbove is 0 and the highlight goes on the first
                        // row.
                        if (menuSelection < 0) {
                            menuSelection = 0;
                        }
                        if (menuIndex == 0) {
                            Codec.drawItem(g2, menuSelection, 88, highlightRowY, 0, true);
                        } else if ((Codec.menuItems[menuSelection] & 0x2000) == 0) {
                            Codec.drawItem(g2, menuItems[menuSelection] & 0xFFFF9FFF, 88, highlightRowY, 0, true);
                        }
                    }
                    // Arrows are drawn only when isValidKey rejects the current menuIndex.
                    if (!isValidKey(menuIndex)) {
                        // On blink frames every arrow moves 2 pixels away from the item, so the
                        // arrows pulse outward.
                        int blink = frameCounter % 11 <= 5 ? 1 : 0;
                        int leftShift = 0;
                        int rightShift = 0;
                        int upShift = 0;
                        int downShift = 0;
                        if (blink != 0) {
                            leftShift = -2;
                            rightShift = 2;
                            upShift = -2;
                            downShift = 2;
                        }
                        if (isStageSelectMenu()) {
                            if (menuIndex == 24) {
                                // Each grid slot shows arrows towards its neighbours: slot 0 right
                                // and down, slot 1 left and down, slot 2 up and right, slot 3 up
                                // and left. Some of these arrows appear only when the neighbour is
                                // not hidden.
                                switch (menuSelection) {
                                    case 0: {
                                        if ((Codec.menuItems[menuSelection + 1] & 0x2000) == 0) {
                                            sprites[15].drawRow(GameCanvas.isPressed(8200) ? 51 : 52, rightShift + 88, 79, 0);
                                        }
                                        if ((Codec.menuItems[menuSelection + 2] & 0x2000) == 0) {
                                            sprites[15].drawRow(GameCanvas.isPressed(32770) ? 49 : 50, 58, downShift + 109, 0);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        sprites[15].drawRow(GameCanvas.isPressed(2052) ? 53 : 54, leftShift + 88, 79, 0);
                                        if ((Codec.menuItems[menuSelection + 2] & 0x2000) == 0) {
                                            sprites[15].drawRow(GameCanvas.isPressed(32770) ? 49 : 50, 118, downShift + 109, 0);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        sprites[15].drawRow(GameCanvas.isPressed(513) ? 47 : 48, 58, upShift + 109, 0);
                                        if ((Codec.menuItems[menuSelection + 1] & 0x2000) == 0) {
                                            sprites[15].drawRow(GameCanvas.isPressed(8200) ? 51 : 52, rightShift + 88, 139, 0);
                                        }
                                        break;
                                    }
                                    case 3: {
                                        sprites[15].drawRow(GameCanvas.isPressed(513) ? 47 : 48, 118, upShift + 109, 0);
                                        sprites[15].drawRow(GameCanvas.isPressed(2052) ? 53 : 54, leftShift + 88, 139, 0);
                                        break;
                                    }
                                }
                            }
                        } else if (isCustomMatchMenu()) {
                            // The vertical arrows appear when more entries remain than fit, or
                            // when the list is already scrolled. The horizontal arrows always
                            // flank the highlighted row at selectionY.
                            if (listEntryCount > Codec.visibleRows || scrollOffset > 0) {
                                sprites[15].drawRow(GameCanvas.isPressed(513) ? 48 : 47, 88, 51, 0);
                                sprites[15].drawRow(GameCanvas.isPressed(32770) ? 50 : 49, 88, 177, 0);
                            }
                            sprites[15].drawRow(GameCanvas.isPressed(2052) ? 54 : 53, 103, Codec.selectionY, 0);
                            sprites[15].drawRow(GameCanvas.isPressed(8200) ? 52 : 51, 158, Codec.selectionY, 0);
                        } else if (menuIndex != 9 && menuIndex != 5) {
                            // Plain lists show vertical arrows only when more than 3 steps remain.
                            // Menus 9 and 5 always show them.
                            if (Codec.listEntryCount > 3) {
                                sprites[15].drawRow(GameCanvas.isPressed(513) ? 48 : 47, 88, 104, 0);
                                sprites[15].drawRow(GameCanvas.isPressed(32770) ? 50 : 49, 88, 178, 0);
                            }
                        } else {
                            sprites[15].drawRow(GameCanvas.isPressed(513) ? 48 : 47, 88, 104, 0);
                            sprites[15].drawRow(GameCanvas.isPressed(32770) ? 50 : 49, 88, 178, 0);
                        }
                    }
                    // The second HUD pass goes above the arrows. Then the finished off-screen
                    // frame replaces the screen in one copy.
                    Codec.dirtyFlags = 0;
                    Codec.drawSoftkeyIcons(activePanel);
                    g.drawSprite(activeCanvas, 0, 0, 0);
                    return;
                }
                case 7: {
                    drawScreen(g);
                    return;
                }
                case 9: {
                    // The clip is set on the off-screen painter before the board is drawn, and on
                    // g before the copy.
                    Codec.activePanel.setClip(0, 0, 176, 220);
                    TileGraphic.setCanvas(activePanel);
                    DataTable.setRenderer(activePanel);
                    drawBoard(activePanel);
                    g.setClip(0, 0, 176, 220);
                    g.drawSprite(activeCanvas, 0, 0, 0);
                    return;
                }
                // A text browser. It shows the banner rows, up and down arrows for scrolling, left
                // and right arrows bounded by glyphMin and glyphMax, and a page counter.
                case 11: {
                    TileGraphic.setCanvas(activePanel);
                    DataTable.setRenderer(activePanel);
                    Codec.drawBackground(activePanel);
                    Codec.drawPanelRegion(activePanel, 1996507548, 0, 40, 176, 155);
                    Codec.resetPanelClip();
                    Codec.drawWrappedGlyph(16, 88, 20, 176, 3, numberFont);
                    DataTable.applyFontState(mainFont);
                    if (bannerCursor > 1) {
                        sprites[15].drawRow(GameCanvas.isPressed(513) ? 48 : 47, 88, 44, 0);
                    }
                    if (bannerCursor + bannerCount - 1 < bannerLimit) {
                        sprites[15].drawRow(GameCanvas.isPressed(32770) ? 50 : 49, 88, 190, 0);
                    }
                    if (glyphCode > glyphMin) {
                        sprites[15].drawRow(GameCanvas.isPressed(2052) ? 54 : 53, 13, 57, 0);
                    }
                    if (glyphCode < glyphMax) {
                        sprites[15].drawRow(GameCanvas.isPressed(8200) ? 52 : 51, 163, 57, 0);
                    }
                    // A new PackedText is built every frame from the page fields, e.g. currentPage
                    // 3 of 24 gives "3 / 24".
                    Codec.drawWrappedText(new PackedText(new StringBuffer().append(currentPage).append(" / ").append(pageCount).toString()), 88, 57, 176, 3);
                    DataTable.drawLines(bannerText, bannerIds, bannerCursor, bannerCount, 88, 114, 3);
                    Codec.setSoftkeyLabels(375, -1);
                    Codec.drawSoftkeyIcons(activePanel);
                    g.drawSprite(activeCanvas, 0, 0, 0);
                    return;
                }
                case 12: {
                    // Modes 12 to 14 pass 0, 1 and 2 to drawModeScreen. Only 13 and 14 set the
                    // clip on g first.
                    Codec.drawModeScreen(0, g);
                    return;
                }
                case 13: {
                    g.setClip(0, 0, 176, 220);
                    Codec.drawModeScreen(1, g);
                    return;
                }
                case 14: {
                    g.setClip(0, 0, 176, 220);
                    Codec.drawModeScreen(2, g);
                    return;
                }
                case 15: {
                    DataTable.setRenderer(g);
                    // The camera view is drawn only while it reports itself active. Otherwise the
                    // screen keeps its last contents.
                    if (hud.isActive()) {
                        hud.render(g);
                    }
                    return;
                }
                case 16: {
                    TileGraphic.setCanvas(g);
                    DataTable.setRenderer(g);
                    g.setColor(0);
                    g.fillRectangle(0, 0, 176, 220);
                    g.drawSprite(splashThird, 0, 0, 20);
                    return;
                }
                case 17: {
                    // Clears Sprite.paused on every frame of this mode before the scene is drawn.
                    Sprite.paused = false;
                    drawScreen(g);
                    g.setColor(0x00FF0000);
                    captionText.clear();
                    // Shows a countdown of 5 - Sprite.placementsDone, e.g. 3 when placementsDone is 2.
                    // It is placed 12 pixels above the view point, converted to screen space by
                    // subtracting the camera position.
                    captionText.append(5 - Sprite.placementsDone);
                    DataTable.applyFontState(labelFont2);
                    DataTable.drawText(captionText, GameWorld.viewX - GameWorld.cameraX, GameWorld.viewY - GameWorld.cameraY - 12, 33);
                    captionText.clear();
                    // A direction of -1 selects the flipped sprite drawing.
                    int flip = Sprite.direction == -1 ? 1 : 0;
                    int frame = 0;
                    // Frame 4 is used when the 8 by 9 box just above the view point, from viewX -
                    // 4 and viewY - 13, is blocked in the world.
                    if (GameWorld.hasBlockedRect(GameWorld.viewX - 4, GameWorld.viewY - 13, 8, 9)) {
                        frame = 4;
                    }
                    sprites[6].drawRow(frame, GameWorld.viewX - GameWorld.cameraX, GameWorld.viewY - GameWorld.cameraY, flip);
                    Codec.drawBadge(g, 385, 0);
                    return;
                }
                case 18: {
                    drawScreen(g);
                    // Mode 18 draws the same scene as mode 7 plus a badge whose second value is
                    // 382 rather than the 0 used in mode 17.
                    Codec.drawBadge(g, 385, 382);
                    return;
                }
            }
        }
        catch (Exception ex) {
            // a frame that fails to paint is skipped
        }
    }

    /*
     * Runs a frame-driven mode machine: onTick stamps the time, bumps the frame counters and
     * dispatches on currentMode, and the cases pass control to one another through setState. Boot
     * (mode 0) reads headers, fonts, sound, splash art and menus in a single tick, then either opens
     * the menu or starts a chain of 3-second splash modes (1, 2, 16) that leads to an incremental
     * resource load (3) ending in menu mode 4. Menu modes 4 and 5 move a cursor over short-array menus
     * whose entries carry flag bits, and a level load (mode 6) runs over many ticks before gameplay
     * (mode 7). All state lives in static fields shared with the helper methods, and modeChanged
     * records whether a tick switched modes.
     */


    /**
     * Runs one frame. Each case does a bounded piece of work and breaks, so long jobs such as
     * loading are spread over successive ticks through loadStep.
     */
    public final void onTick(long now) {
        lastFrameTime = now;
        // Cleared first, so that it reports only a mode switch made during this tick.
        modeChanged = false;
        frameCounter++;
        modeTicks++;
        // Mode at entry, compared at the end of the tick to set modeChanged.
        int startMode = currentMode;
        switch (currentMode) {
            case 0:
                {
                    try {
                        // Reads exactly sineTable.length ints; any exception leaves the rest at
                        // zero and boot goes on.
                        PackedResourceStream stream = new PackedResourceStream(3);
                        for (int i = 0; i < sineTable.length; i++) {
                            sineTable[i] = stream.readInt();
                        }
                        stream.close();
                    } catch (Exception e) {}
                    // Creates the off-screen buffer and keeps its drawing context in
                    // activePanel.
                    activePanel = (activeCanvas = DataTable.createScreenImage()).getGraphics();
                    loadState();
                    sprites = new TileGraphic[26];
                    // Fixed 1024-byte buffer; a single read fills at most that much, and if the
                    // read fails, DataTable.loadFontData sees the untouched zeros.
                    byte[] header = new byte[1024];
                    try {
                        InputStream in;
                        (in = getClass().getResourceAsStream("/hdr")).read(header);
                        in.close();
                    } catch (IOException e) {}
                    localeCount = DataTable.loadFontData(header);
                    // Glyph widths for font resource 6. The first bitmap becomes mainFont,
                    // and the next three are derived while mainFont is the font in use
                    // each time.
                    byte[] mainWidths = PackedResourceStream.readBytes(5);
                    DataTable.applyFontState(mainFont = DataTable.buildFontState(
                            (fontImages = PackedResourceStream.loadPaletteSwaps(6, fontFrameData))[0], mainWidths));
                    fontAlt = DataTable.captureFontState(fontImages[1]);
                    DataTable.applyFontState(mainFont);
                    labelFont2 = DataTable.captureFontState(fontImages[2]);
                    DataTable.applyFontState(mainFont);
                    fontSmall = DataTable.captureFontState(fontImages[3]);
                    fontMenu = mainFont;
                    // Number font built from widths resource 10 and bitmap 11; textFont holds
                    // it only briefly before it is pointed at mainFont.
                    byte[] numberWidths = PackedResourceStream.readBytes(10);
                    numberFont = textFont = DataTable.buildFontState(
                            PackedResourceStream.readImage(11), numberWidths);
                    labelFont = textFont = mainFont;
                    countLabel = mainFont;
                    fontHighlight = labelFont2;
                    soundPlayer = SoundPlayer.getInstance();
                    soundPlayer.setLevel(new Level());
                    soundPlayer.setEnabled(false);
                    soundPlayer.lock();
                    for (int i = 0; i < BOARD_AREA; i++) {
                        cellData[i] = 0;
                    }
                    setSoftkeyLabels(-1, -1);
                    // A negative result means there is no saved slot.
                    localeIndex = DataTable.selectLocale(localeIndex);
                    DataTable.loadTextGroup(1);
                    DataTable.loadTextGroup(2);
                    DataTable.loadTextGroup(3);
                    splashFirst = PackedResourceStream.readImage(0);
                    splashSecond = PackedResourceStream.readImage(1);
                    splashThird = PackedResourceStream.readImage(2);
                    // no saved slot yet: go straight to the menu
                    if (localeIndex < 0) {
                        localeIndex = 0;
                        setState(4);
                        resetMenuStack();
                        loadScreen(0);
                        loadScreen(0);
                    } else {
                        // With a saved slot, buffers for it are built and the timed splash chain
                        // begins; modes 1, 2 and 16 each wait 3000 ms before handing on.
                        initBuffers(localeIndex);
                        setState(1);
                    }
                    // Five icon fonts for the more-games menu, all countLabel except index 2.
                    Object[] icons = new Object[5];
                    for (int i = 0; i < 5; i++) {
                        icons[i] = countLabel;
                    }
                    icons[2] = fontHighlight;
                    hud.setIcons(icons);
                    try {
                        try {
                            InputStream in;
                            int size;
                            // The buffer is sized by available(), so only what the stream reports
                            // at once is passed to setData; any failure leaves hud without
                            // data.
                            byte[] moreGamesData = new byte[size = (in = getClass()
                                    .getResourceAsStream("/moregames")).available()];
                            in.read(moreGamesData, 0, size);
                            hud.setData(moreGamesData);
                            in.close();
                        } catch (Exception e) {}
                    } catch (Exception e) {}
                    PackedResourceStream.closeCached();
                    PackedResourceStream.closeCached();
                    // The menu source tables are dropped once boot ends; nothing later in onTick
                    // reads them.
                    codeSetA = null;
                    codeSetB = null;
                    codeSetC = null;
                    codeSetD = null;
                    codeSetE = null;
                    codeSetF = null;
                    codeSetG = null;
                    codeSetH = null;
                    codeSetI = null;
                    codeSetJ = null;
                    break;
                }
            case 1:
                // After 3000 ms move on and restart the timer from this tick.
                if (now - splashStartTime >= 3000L) {
                    setState(2);
                    splashStartTime = now;
                }
                break;
            case 2:
                // Same 3000 ms wait as mode 1, leading to mode 16.
                if (now - splashStartTime >= 3000L) {
                    setState(16);
                    splashStartTime = now;
                }
                break;
            case 3:
                try {
                    // Step 1 registers sound tracks 66 to 75.
                    if (loadStep == 1) {
                        for (int i = 0; i < 10; i++) {
                            soundPlayer.addTrack(i + 66);
                        }
                        PackedResourceStream.closeCached();
                    } else if (loadStep == 3) {
                        loadStageTable(76);
                    }
                    // Each step below loadTotal makes sure of one sprite, indexed by the step
                    // number.
                    if (loadStep < loadTotal) {
                        ensureSprite(0 + loadStep);
                    }
                    // Once the count is reached, the cache is released and menu mode 4 opens on
                    // screen 1.
                    if (loadStep >= loadTotal) {
                        PackedResourceStream.closeCached();
                        System.gc();
                        setState(4);
                        loadScreen(1);
                    }
                    // An exception thrown before this line leaves loadStep unchanged, so the same
                    // step runs again on the next tick.
                    loadStep++;
                } catch (Exception e) {}
                System.gc();
                break;
            case 4:
            case 5:
                {
                    if (menuIndex == 0) {
                        boolean confirmStartsSplash = false;
                        // confirmStartsSplash is true unless the screen on top of the stack is 7;
                        // it decides whether confirm starts the splash chain and whether back is
                        // allowed.
                        if (peekStackScreen() != 7) {
                            confirmStartsSplash = true;
                            setSoftkeyLabels(-1, 376);
                        }
                        // Confirm stores the picked slot in optionBytes[0] and in localeIndex,
                        // saves, rebuilds the buffers and forces a full redraw.
                        // The menus act on a key's press (isHeld: pressed this frame), not on the
                        // key being down, so one press runs one command and does not carry over to
                        // the screen it opens.
                        if (GameCanvas.isHeld(4112)) {
                            optionBytes[0] = (byte) menuSelection;
                            localeIndex = menuSelection;
                            saveState();
                            initBuffers(menuSelection);
                            dirtyFlags |= 0xffff;
                            if (confirmStartsSplash) {
                                setState(1);
                            }
                            break;
                        }
                        if (GameCanvas.isHeld(33283)) {
                            int entryTotal = getEntryCount();
                            int moveDir = GameCanvas.isHeld(513) ? -1 : 1;
                            int previousCursor = menuSelection;
                            // Adding the page count before the modulo keeps the result
                            // non-negative: with 3 entries, moving up from 0 gives (-1 + 0 + 3) %
                            // 3 = 2, a wrap, so the window jumps to the far end.
                            menuSelection = (moveDir + menuSelection + entryTotal) % entryTotal;
                            // wrapped around: jump the view to the other end
                            if (menuSelection < previousCursor && moveDir > 0
                                    || menuSelection > previousCursor && moveDir < 0) {
                                scrollOffset = listEntryCount - visibleRows;
                            }
                            dirtyFlags |= 0x400;
                            // Keeps the cursor in view: the window scrolls up to the cursor if it
                            // is above, or one row down once the cursor sits visibleRows or more
                            // below the top. Example: visibleRows 4, scrollOffset 0, cursor 4
                            // gives 0 <= 0, so scrollOffset becomes 1.
                            int previousScroll = scrollOffset;
                            if (menuSelection < scrollOffset) {
                                scrollOffset = menuSelection;
                            }
                            if (scrollOffset <= menuSelection - visibleRows) {
                                scrollOffset++;
                            }
                            if (scrollOffset != previousScroll) {
                                dirtyFlags |= 0xffff;
                            }
                            break;
                        }
                        // This second confirm input acts only when confirmStartsSplash is true.
                        if (GameCanvas.isHeld(32) && confirmStartsSplash) {
                            optionBytes[0] = (byte) menuSelection;
                            localeIndex = menuSelection;
                            saveState();
                            initBuffers(menuSelection);
                            dirtyFlags |= 0xffff;
                            setState(1);
                            break;
                        }
                        short backTarget;
                        // Back reads one of the menu's last two entries, the final one when input
                        // 32 is held and the one before it otherwise, and runs it unless it is -1.
                        if (GameCanvas.isHeld(8912992) && !confirmStartsSplash
                                && (backTarget = menuItems[menuItems.length - (GameCanvas.isHeld(32) ? 1 : 2)]) != -1) {
                            runState(backTarget);
                        }
                        break;
                    }
                    if (menuIndex == 8) {
                        setSoftkeyLabels(375, -1);
                        if (GameCanvas.isHeld(8912960)) {
                            popMenuState();
                            break;
                        }
                        // Moving up decrements only while the cursor exceeds cardCount; otherwise
                        // it snaps to 1.
                        if (GameCanvas.isHeld(513)) {
                            if (cardCursor > cardCount) {
                                cardCursor--;
                                break;
                            }
                            cardCursor = 1;
                            break;
                        }
                        if (GameCanvas.isHeld(32770) && cardCursor <= cardLimit - cardCount) {
                            cardCursor++;
                        }
                        break;
                    }
                    // Confirm does nothing while allItemsUnlocked is false. When isValidKey accepts
                    // menuIndex, only input 32 acts, and it always runs state 384; otherwise the
                    // highlighted entry runs with bits 0x6000 cleared, so an entry of 0x2005 runs
                    // state 5.
                    if (GameCanvas.isHeld(4144)) {
                        if (allItemsUnlocked) {
                            if (isValidKey(menuIndex)) {
                                if (GameCanvas.isHeld(32)) {
                                    runState(384);
                                }
                                break;
                            }
                            runState(menuItems[menuSelection] & ~0x6000);
                        }
                        break;
                    }
                    if (GameCanvas.isHeld(33283)) {
                        // Any vertical move resets the three scroll values.
                        marqueeX1 = 0;
                        marqueeLimit = 0;
                        marqueeX2 = 0;
                        if (menuItems == tierMenu) {
                            // two-column menu: move between columns
                            if ((GameCanvas.isHeld(513) ? -1 : 1) == -1) {
                                // Steps of 2 keep the same parity, so the cursor stays on its side
                                // of the pair; only indices 0 to 3 are reached, and the move is
                                // undone if the target has bit 0x2000.
                                if (menuSelection > 1) {
                                    menuSelection -= 2;
                                    if ((menuItems[menuSelection] & 0x2000) != 0) {
                                        menuSelection += 2;
                                    }
                                }
                            } else if (menuSelection <= 1) {
                                menuSelection += 2;
                                if ((menuItems[menuSelection] & 0x2000) != 0) {
                                    menuSelection -= 2;
                                }
                            }
                        } else {
                            int entryTotal = getEntryCount();
                            int moveDir = GameCanvas.isHeld(513) ? -1 : 1;
                            int previousCursor = menuSelection;
                            // skip hidden entries
                            do {
                                // Wraps the same way as the slot picker, then keeps stepping in
                                // the same direction past entries flagged 0x4000.
                                menuSelection = (moveDir + menuSelection + entryTotal) % entryTotal;
                            } while ((menuItems[menuSelection] & 0x4000) != 0);
                            // A wrap jumps the window to the far end only when the menu is longer
                            // than the window; with practiceStage the window sits one row further
                            // down.
                            if (listEntryCount > visibleRows
                                    && (menuSelection < previousCursor && moveDir > 0
                                    || menuSelection > previousCursor && moveDir < 0)) {
                                scrollOffset = listEntryCount - visibleRows;
                                if (practiceStage) {
                                    scrollOffset = listEntryCount - visibleRows + 1;
                                }
                            }
                            dirtyFlags |= 0x400;
                            // When the cursor lands on a 0x2000 entry, the scroll window is left
                            // as it is.
                            if ((menuItems[menuSelection] & 0x2000) != 0) {
                                break;
                            }
                            int previousScroll = scrollOffset;
                            if (menuSelection < scrollOffset) {
                                scrollOffset = menuSelection;
                            }
                            // Entries flagged 0x2000 between the window top and the cursor take up
                            // no visible rows, so the window scrolls only after visibleRows plus
                            // their count. Example: visibleRows 4, scrollOffset 0, cursor 5 with
                            // one such entry gives 0 <= 0, and the top advances.
                            int unselectableItems = 0;
                            for (int i = scrollOffset; i < menuSelection; i++) {
                                if ((menuItems[i] & 0x2000) != 0) {
                                    unselectableItems++;
                                }
                            }
                            if (scrollOffset <= menuSelection - visibleRows - unselectableItems) {
                                // Advances the top by one and then past any further 0x2000
                                // entries.
                                while (++scrollOffset < entryTotal && (menuItems[scrollOffset] & 0x2000) != 0) {}
                            }
                            if (scrollOffset != previousScroll) {
                                dirtyFlags |= 0xffff;
                            }
                        }
                        // Only matchSetupMenu and teamSetupMenu reload stage data after a vertical move.
                        if (menuItems != matchSetupMenu && menuItems != teamSetupMenu) {
                            break;
                        }
                        loadStageData();
                        break;
                    }
                    if (GameCanvas.isHeld(10252)) {
                        if (menuItems == matchSetupMenu || menuItems == teamSetupMenu) {
                            loadStageData();
                            // A sideways move cycles optionValue through optionChoices. Right takes
                            // the value after the current one and wraps to the first when the
                            // current value is last or not in the list; left takes the value
                            // before it and wraps to the last when it is first or not found.
                            if ((GameCanvas.isHeld(2052) ? -1 : 1) == 1) {
                                int i;
                                for (i = 0; i < optionChoices.length - 1; i++) {
                                    if (optionValue == optionChoices[i]) {
                                        optionValue = optionChoices[i + 1];
                                        break;
                                    }
                                }
                                if (i == optionChoices.length - 1) {
                                    optionValue = optionChoices[0];
                                }
                            } else {
                                int i;
                                for (i = optionChoices.length - 1; i > 0; i--) {
                                    if (optionValue == optionChoices[i]) {
                                        optionValue = optionChoices[i - 1];
                                        break;
                                    }
                                }
                                if (i == 0) {
                                    optionValue = optionChoices[optionChoices.length - 1];
                                }
                            }
                            settingValues[cursorIndex] = (short) optionValue;
                            // Keeps entries 0 and 3 consistent: setting entry 0 to 108, 109 or 110
                            // turns an entry 3 of 51 or 52 into 50, while setting entry 0 to 107,
                            // 40 or 41 forces entry 3 to 51.
                            if (cursorIndex == 0) {
                                if (settingValues[0] != 108 && settingValues[0] != 109 && settingValues[0] != 110) {
                                    if (settingValues[0] == 107 || settingValues[0] == 40 || settingValues[0] == 41) {
                                        settingValues[3] = 51;
                                    }
                                } else if (settingValues[3] == 51 || settingValues[3] == 52) {
                                    settingValues[3] = 50;
                                }
                            }
                            // While entry 0 is 108 to 110, editing entry 3 maps 51 to 50 and 52 to
                            // 53, so neither of those two values stays there.
                            if (cursorIndex == 3 && (settingValues[0] == 108 || settingValues[0] == 109 || settingValues[0] == 110)) {
                                if (settingValues[3] == 51) {
                                    settingValues[3] = 50;
                                }
                                if (settingValues[3] == 52) {
                                    settingValues[3] = 53;
                                }
                            }
                            updateMenuItems();
                        }
                        // In tierMenu a sideways move flips between the even and odd index of a
                        // pair, and is undone when the target has bit 0x2000.
                        if (menuItems == tierMenu) {
                            int moveDir;
                            if ((moveDir = GameCanvas.isHeld(2052) ? -1 : 1) == -1) {
                                if (menuSelection % 2 != 0) {
                                    menuSelection--;
                                    if ((menuItems[menuSelection] & 0x2000) != 0) {
                                        menuSelection++;
                                    }
                                }
                                break;
                            }
                            if (moveDir == 1 && menuSelection % 2 == 0) {
                                menuSelection++;
                                if ((menuItems[menuSelection] & 0x2000) != 0) {
                                    menuSelection--;
                                }
                            }
                        }
                        break;
                    }
                    short backTarget;
                    // Same back handling as the slot picker, without the confirmStartsSplash
                    // condition.
                    if (GameCanvas.isHeld(8912992)
                            && (backTarget = menuItems[menuItems.length - (GameCanvas.isHeld(32) ? 1 : 2)]) != -1) {
                        runState(backTarget);
                    }
                    break;
                }
            case 6:
                if (loadStep == 1) {
                    GameWorld.resetState();
                    // gameMode 0 or 2, or gameMode 1 with no packedLevelId, loads by board size with
                    // both cursor coordinates; every other case loads by packedLevelId. setupWorld
                    // below uses the same test.
                    if (gameMode != 0 && gameMode != 2 && (gameMode != 1 || packedLevelId != -1)) {
                        GameWorld.load(false, packedLevelId, terrainVariant, -1);
                    } else {
                        GameWorld.load(true, stageRow, terrainVariant, terrainSeed);
                    }
                }
                // Steps 2 to 16 load parts 0 to 14, one per tick; step 17 applies the selection.
                if (loadStep >= 2 && loadStep < 17) {
                    GameWorld.fillCollisionBand(loadStep - 2);
                }
                if (loadStep == 17) {
                    GameWorld.prepareTileGrid(themeTileSet);
                }
                // Final step: resets per-level state and builds the minimap before switching to
                // gameplay.
                if (loadStep >= loadTotal) {
                    if (gameMode != 0 && gameMode != 2 && (gameMode != 1 || packedLevelId != -1)) {
                        GameWorld.setupWorld(false, packedLevelId);
                    } else {
                        GameWorld.setupWorld(true, stageRow);
                    }
                    exitRequested = false;
                    bonusActive = false;
                    activeUnitIndex = -1;
                    Sprite.actionPending = false;
                    Sprite.targetPending = false;
                    selectedItem = null;
                    actionsUsed = 0;
                    if (hotSeatCode != 50 && hotSeatCode != 53) {
                        rotationTeam = 0;
                    } else {
                        rotationTeam = -1;
                    }
                    // Only gameMode 1 with difficulty 0 sets the wall flag.
                    if (gameMode == 1 && difficulty == 0) {
                        GameWorld.wallFlag = true;
                    } else {
                        GameWorld.wallFlag = false;
                    }
                    endTurnRequested = false;
                    GameWorld.bonusGiven = false;
                    activeUnit = null;
                    panelOffset = -52;
                    panelHeightOffset = 0;
                    if (panelBackground == null) {
                        panelBackground = new int[6136];
                    }
                    // Cleared on every load because the array is reused from level to level.
                    fillInts(panelBackground, 0);
                    if (GameWorld.offsetY > 48) {
                        panelHeightOffset = 5;
                    }
                    // scale the collision map down into the 118-pixel-wide minimap
                    for (int i = GameWorld.offsetX; i < GameWorld.mapWidth - GameWorld.offsetX; i++) {
                        for (int j = GameWorld.offsetY; j < GameWorld.mapHeight - GameWorld.borderSize; j++) {
                            if (GameWorld.getCollisionBit(i, j) != 0) {
                                // Columns scale x by 118/720, so an x 360 pixels past offsetX
                                // lands in column 59. The row is scaled on its own and truncated
                                // before the 118-pixel stride is applied: with 52 rows and a
                                // playable height of 220, a y offset of 110 gives row 26, index 26
                                // * 118 + column.
                                int column = (i - GameWorld.offsetX) * 118 / 720;
                                int index = (j - GameWorld.offsetY) * (52 - panelHeightOffset)
                                        / (GameWorld.mapHeight - GameWorld.offsetY - GameWorld.borderSize) * 118 + column;
                                panelBackground[index] = -1340987549;
                            }
                        }
                    }
                    // clear the rounded corners along the bottom rows
                    int cornerRow = 51;
                    for (int i = 0; i < columnLimits.length; i++) {
                        for (int j = 0; j < columnLimits[i]; j++) {
                            // leftIndex walks in from the left edge of the row and rightIndex in
                            // from the right edge, so each row loses columnLimits[i] pixels at both
                            // ends.
                            int leftIndex = cornerRow * 118 + j;
                            int rightIndex = (cornerRow + 1) * 118 - j - 1;
                            panelBackground[leftIndex] = 0;
                            panelBackground[rightIndex] = 0;
                        }
                        cornerRow--;
                    }
                    // Integer-truncated scale factors: a playable width of 720 gives 20768 / 720 =
                    // 28, and a playable height of 440 with 52 rows gives 220 * 52 / 440 = 26.
                    minimapViewWidth = 20768 / (GameWorld.mapWidth - 2 * GameWorld.offsetX);
                    minimapViewHeight = 220 * (52 - panelHeightOffset)
                            / (GameWorld.mapHeight - GameWorld.offsetY - GameWorld.borderSize);
                    GameWorld.setCameraState(1);
                    if (isBlocked()) {
                        holdFlag = false;
                        dropFlag = false;
                    }
                    // gameMode 1 with isBlocked hands control to auto play, showing screen 1
                    // unless matchVariant is 2 and resetting state unless practiceStage is on; every
                    // other case starts on screen 14 with a placed camera.
                    if (gameMode == 1 && isBlocked()) {
                        if (!practiceStage) {
                            startNextTurn();
                        }
                        if (matchVariant != 2) {
                            setScreen(1);
                        }
                        GameWorld.startAutoPhase();
                    } else {
                        // The camera starts 88 left of the playable area and centred on a 220-high
                        // view: with a playable height of 500, cameraY = offsetY + 140 and viewY =
                        // offsetY + 250, the middle of that area; viewX equals offsetX.
                        GameWorld.cameraX = GameWorld.offsetX - 88;
                        GameWorld.cameraY = GameWorld.offsetY
                                + (GameWorld.mapHeight - GameWorld.offsetY - GameWorld.borderSize - 220) / 2;
                        GameWorld.viewX = GameWorld.cameraX + 88;
                        GameWorld.viewY = GameWorld.cameraY + 110;
                        setScreen(14);
                        updateWindSpeed();
                        GameWorld.setTimerState(0);
                    }
                    GameWorld.clampCamera();
                    isClickPending = true;
                    // The action timer restarts at the end of loading, and the unit timer is
                    // stopped and zeroed.
                    lastActionTime = GameCanvas.getElapsedTime();
                    Sprite.startTime = 0L;
                    Sprite.timerRunning = false;
                    PackedResourceStream.closeCached();
                    System.gc();
                    setState(7);
                    if (!practiceStage && !isBlocked()) {
                        GameWorld.spawnPathSprites();
                    }
                }
                // loadStep advances on every tick of this mode, including the final one.
                loadStep++;
                break;
            case 7:
                updateFrame();
                break;
            case 9:
                {
                    // Title code from the result: -2 gives 46, 0 gives 48, and otherwise finished
                    // picks 64 over 49. Mode 13 uses the same mapping.
                    int titleCode;
                    if (winningTeam == -2) {
                        titleCode = 46;
                    } else if (winningTeam == 0) {
                        titleCode = 48;
                    } else if (finished) {
                        titleCode = 64;
                    } else {
                        titleCode = 49;
                    }
                    // True when any of rows 0 to 14 is triggered; confirm then leads to mode 13,
                    // and back is ignored.
                    boolean anyTriggered = false;
                    for (int i = 0; i <= 14; i++) {
                        if (isTriggered(i)) {
                            anyTriggered = true;
                            break;
                        }
                    }
                    // True for codes 48 and 64, and for 49 when hotSeatCode is 50 or 53; 46 never
                    // qualifies. The result picks both the highlight pair and where confirm leads.
                    if (titleCode != 49 && titleCode != 46
                            || titleCode != 46 && (hotSeatCode == 50 || hotSeatCode == 53)) {
                        if (anyTriggered) {
                            setSoftkeyLabels(-1, 381);
                        } else {
                            setSoftkeyLabels(378, 381);
                        }
                    } else if (anyTriggered) {
                        setSoftkeyLabels(-1, 381);
                    } else {
                        setSoftkeyLabels(378, 380);
                    }
                    // Aiming, effects and the menu stack are reset on every tick this mode runs.
                    Sprite.aiming = false;
                    GameWorld.removeProjectiles();
                    resetMenuStack();
                    if (GameCanvas.isPressed(4144)) {
                        // In gameMode 1 the world is reset before leaving.
                        if (gameMode == 1) {
                            GameWorld.resetState();
                        }
                        if (titleCode != 49 && titleCode != 46
                                || titleCode != 46 && (hotSeatCode == 50 || hotSeatCode == 53)) {
                            if (anyTriggered) {
                                setState(13);
                            } else {
                                setState(4);
                                // openStageListOrChapterGrid runs only when inCampaign is set and
                                // clearedState isn't 1; otherwise screen 6 loads.
                                if (inCampaign && clearedState != 1) {
                                    openStageListOrChapterGrid();
                                } else {
                                    loadScreen(6);
                                }
                            }
                        } else if (anyTriggered) {
                            setState(13);
                        } else {
                            // Codes that fail the test above restart the level on confirm.
                            restartLevel();
                        }
                    }
                    // Back acts only when no row is triggered: codes other than 46 and 49 load
                    // menu screen 5, and for those two, inCampaign returns through
                    // openRoundStageList while otherwise screen 5 loads as well.
                    if (GameCanvas.isPressed(8912960) && !anyTriggered) {
                        if (titleCode != 49 && titleCode != 46) {
                            setState(4);
                            resetMenuStack();
                            loadScreen(5);
                            break;
                        }
                        setState(4);
                        if (inCampaign) {
                            openRoundStageList();
                            break;
                        }
                        resetMenuStack();
                        loadScreen(5);
                    }
                    break;
                }
            case 11:
                setSoftkeyLabels(375, -1);
                if (GameCanvas.isHeld(513)) {
                    // Up steps back while the cursor exceeds bannerCount, otherwise snaps to 1;
                    // down steps while cursor + 2 * bannerCount - 1 is below bannerLimit,
                    // otherwise pins to bannerLimit - bannerCount + 1. Example: count 3, limit 10,
                    // down from 5 checks 10 < 10, fails, and the cursor becomes 8.
                    if (bannerCursor > bannerCount) {
                        bannerCursor--;
                        break;
                    }
                    bannerCursor = 1;
                    break;
                }
                if (GameCanvas.isHeld(32770)) {
                    if (bannerCursor + 2 * bannerCount - 1 < bannerLimit) {
                        bannerCursor++;
                        break;
                    }
                    bannerCursor = bannerLimit - bannerCount + 1;
                    break;
                }
                // Page turns and back act once per press, like the menus (isHeld).
                if (GameCanvas.isHeld(8200)) {
                    // Forward goes 125 to 126 and 126 or 127 to 128; backward goes 128 to 126 and
                    // 126 or 127 to 125. From 124, forward steps give 125, 126, 128, 129.
                    if (glyphCode < glyphMax) {
                        currentPage++;
                        if (glyphCode == 125) {
                            glyphCode = 126;
                        } else if (glyphCode != 126 && glyphCode != 127) {
                            glyphCode++;
                        } else {
                            glyphCode = 128;
                        }
                        loadBannerPage();
                    }
                    break;
                }
                if (GameCanvas.isHeld(2052)) {
                    if (glyphCode > glyphMin) {
                        currentPage--;
                        if (glyphCode == 128) {
                            glyphCode = 126;
                        } else if (glyphCode != 126 && glyphCode != 127) {
                            glyphCode--;
                        } else {
                            glyphCode = 125;
                        }
                        loadBannerPage();
                    }
                    break;
                }
                // Exit restores the first glyph and page, then returns to mode 4 or 5 according to
                // resumeState.
                if (GameCanvas.isHeld(8912960)) {
                    glyphCode = 124;
                    currentPage = 1;
                    if (resumeState == 4) {
                        setState(4);
                        popMenuState();
                        break;
                    }
                    setState(5);
                    popMenuState();
                }
                break;
            case 12:
                setSoftkeyLabels(375, -1);
                // rowCursor stays within minRow to 13, and selectedRow follows it.
                if (GameCanvas.isHeld(2052)) {
                    if (--rowCursor < minRow) {
                        rowCursor = minRow;
                    }
                    selectedRow = rowCursor;
                } else if (GameCanvas.isHeld(8200)) {
                    if (++rowCursor >= 14) {
                        rowCursor = 13;
                    }
                    selectedRow = rowCursor;
                }
                if (GameCanvas.isHeld(8912960)) {
                    // returnsToMainMenu decides whether closing returns to mode 4 or mode 5.
                    if (returnsToMainMenu) {
                        setState(4);
                    } else {
                        setState(5);
                    }
                    popMenuState();
                }
                break;
            case 13:
                {
                    int titleCode;
                    if (winningTeam == -2) {
                        titleCode = 46;
                    } else if (winningTeam == 0) {
                        titleCode = 48;
                    } else if (finished) {
                        titleCode = 64;
                    } else {
                        titleCode = 49;
                    }
                    // Same title mapping and test as mode 9; here the left highlight is always
                    // shown.
                    if (titleCode != 49 && titleCode != 46
                            || titleCode != 46 && (hotSeatCode == 50 || hotSeatCode == 53)) {
                        setSoftkeyLabels(378, 381);
                    } else {
                        setSoftkeyLabels(378, 380);
                    }
                    // Up moves to the nearest earlier triggered row not below minRow, and down to
                    // the nearest later triggered row up to 14; with no such row, selectedRow
                    // stays where it is.
                    if (GameCanvas.isHeld(2052)) {
                        for (int i = selectedRow - 1; i >= minRow; i--) {
                            if (isTriggered(i)) {
                                selectedRow = i;
                                break;
                            }
                        }
                    } else if (GameCanvas.isHeld(8200)) {
                        int laterTriggered = 0;
                        for (int i = selectedRow + 1; i <= 14; i++) {
                            if (isTriggered(i)) {
                                laterTriggered++;
                            }
                        }
                        if (laterTriggered >= 1) {
                            for (int i = selectedRow + 1; i <= 14; i++) {
                                if (isTriggered(i)) {
                                    selectedRow = i;
                                    break;
                                }
                            }
                        }
                    }
                    resetMenuStack();
                    // Acts on the press (isHeld), like the menus: the key still down from the
                    // press that left the result (mode 9) must not confirm this screen too.
                    if (GameCanvas.isHeld(4144)) {
                        // Confirm stops playback before anything else.
                        soundPlayer.stopPlayback();
                        // Qualifying codes return to the menu, advancing the stage only when
                        // inCampaign is set and clearedState isn't 1; all other codes restart the level.
                        if (titleCode != 49 && titleCode != 46
                                || titleCode != 46 && (hotSeatCode == 50 || hotSeatCode == 53)) {
                            setState(4);
                            if (inCampaign) {
                                if (clearedState == 1) {
                                    loadScreen(6);
                                    break;
                                }
                                openStageListOrChapterGrid();
                                break;
                            }
                            loadScreen(6);
                            break;
                        }
                        restartLevel();
                        break;
                    }
                    // Back: codes other than 46 and 49 reset the game; for those two, inCampaign
                    // returns through openRoundStageList and otherwise the game resets too.
                    if (GameCanvas.isPressed(8912960)) {
                        if (titleCode != 49 && titleCode != 46) {
                            resetGame();
                            break;
                        }
                        setState(4);
                        if (inCampaign) {
                            openRoundStageList();
                            break;
                        }
                        resetGame();
                    }
                    break;
                }
            case 14:
                setSoftkeyLabels(-1, 381);
                // Confirm resumes gameplay and runs one frame on the same tick. It takes a new
                // press (isHeld): the fire key still held from the shot does not skip the popup.
                if (GameCanvas.isHeld(4144)) {
                    setState(7);
                    updateFrame();
                }
                break;
            case 15:
                // Stays in this mode while the more-games menu is open, then returns to menu
                // screen 5.
                if (hud.isOpen()) {
                    hud.update();
                    break;
                }
                setState(4);
                loadScreen(5);
                break;
            case 16:
                // After 3000 ms the resource loader starts and the three splash bitmaps are
                // released.
                if (now - splashStartTime >= 3000L) {
                    setState(3);
                    splashFirst = null;
                    splashSecond = null;
                    splashThird = null;
                }
                break;
            case 17:
                // Input 4112 hands the tick to activeUnit.confirm and returns at once, so
                // modeChanged keeps the false value set at the start.
                if (GameCanvas.isHeld(4112)) {
                    activeUnit.confirm();
                    return;
                }
                // Leaving ends what command 6 started: back opens the pause menu again.
                if (GameCanvas.isHeld(32)) {
                    Sprite.hasPendingAttack = false;
                    Sprite.aiming = false;
                    GameWorld.hideSprites = false;
                    // keep the unlock state across the screen change
                    long savedUnlockMask = practicedActionMask;
                    int savedBitsSet = practicedActionCount;
                    setScreen(5);
                    practicedActionMask = savedUnlockMask;
                    practicedActionCount = savedBitsSet;
                    setState(7);
                    minimapOpen = false;
                    break;
                }
                updateFrame();
                break;
            case 18:
                // The frame update is skipped on a press of input 4112: Sprite.updateWindSetting, run on
                // every tick, takes it (the practice wind setting of command 9).
                if (!GameCanvas.isHeld(4112)) {
                    updateFrame();
                }
                Sprite.updateWindSetting();
                break;
            default:
                break;
        }
        // Reports whether this tick switched modes; the early return in mode 17 skips this line.
        modeChanged = currentMode != startMode;
    }

    /*
     * Holds the game's shared static state and runs two state machines: setState moves currentMode and
     * setScreen moves currentPhase, each first running exit actions for the value being left, then
     * entry actions for the new one, with the old value kept in resumeState or previousPhase. The bit
     * set clearedStageMask, tested through the one-based isStageCleared, is read by
     * openStageListOrChapterGrid and drawBoard to pick screens and hint rows, and entering mode 9
     * counts its 24 low bits to set finished. drawBoard paints the board screen from winningTeam,
     * gameMode, difficulty and the cellValues and cursor fields that mode 9 updates, through the
     * drawCell, drawHintRow, drawSlotRow and drawFooter helpers. The trailing helpers read
     * menuItems, whose last entries hold trailer values, and push menu position pairs onto
     * screenStack and savedCursors.
     */


    /**
     * Picks a screen from the six-round block of currentRound: rounds 1-5 give chapter 1 and
     * screen 25, round 7 gives 7 / 6 + 1 = 2 and screen 26, and round 24 gives 5, which the
     * one-step decrement turns into 4 and screen 28.
     */
    private static void openRoundStageList() {
        updateMenuItems();

        int chapter = currentRound / 6 + 1;
        // Only one step is taken off, so a round of 30 or more still yields 5 or above, which
        // matches no case and loads nothing.
        if (chapter > 4) {
            --chapter;
        }

        switch (chapter) {
            case 1:
                loadScreen(25);
                break;
            case 2:
                loadScreen(26);
                break;
            case 3:
                loadScreen(27);
                break;
            case 4:
                loadScreen(28);
        }
    }

    /**
     * Picks a screen for currentRound from which four-bit groups of clearedStageMask are complete, so
     * the highest complete group wins because each later test overwrites chapter.
     */
    private static void openStageListOrChapterGrid() {
        int chapter = 1;
        // With groups 1-4 and 7-10 both complete, chapter ends as 3, so rounds 1-6 fall through to
        // screen 25 rather than screen 24.
        if (isStageCleared(1) && isStageCleared(2) && isStageCleared(3) && isStageCleared(4)) {
            chapter = 2;
        }

        if (isStageCleared(7) && isStageCleared(8) && isStageCleared(9) && isStageCleared(10)) {
            chapter = 3;
        }

        if (isStageCleared(13) && isStageCleared(14) && isStageCleared(15) && isStageCleared(16)) {
            chapter = 4;
        }

        // In each six-round block, when the next group is the highest complete one, every round
        // except the block's fifth (5, 11, 17) loads screen 24 and stores the block number in
        // menuSelection; otherwise the block's usual screen loads.
        if (currentRound >= 1 && currentRound <= 6) {
            if (chapter == 2) {
                if (currentRound == 5) {
                    loadScreen(25);
                } else {
                    loadScreen(24);
                    // The returned time is not stored here.
                    GameCanvas.getElapsedTime();
                    menuSelection = 1;
                }
            } else {
                loadScreen(25);
            }
        } else if (currentRound >= 7 && currentRound <= 12) {
            if (chapter == 3) {
                if (currentRound == 11) {
                    loadScreen(26);
                } else {
                    loadScreen(24);
                    GameCanvas.getElapsedTime();
                    menuSelection = 2;
                }
            } else {
                loadScreen(26);
            }
        } else if (currentRound >= 13 && currentRound <= 18) {
            if (chapter == 4) {
                if (currentRound == 17) {
                    loadScreen(27);
                } else {
                    loadScreen(24);
                    GameCanvas.getElapsedTime();
                    menuSelection = 3;
                }
            } else {
                loadScreen(27);
            }
        } else if (currentRound >= 19 && currentRound <= 24) {
            // Rounds 19-24 always load screen 28, whatever bits are set; rounds outside 1-24 load
            // nothing.
            loadScreen(28);
        }

    }

    /**
     * Keys are passed on to the camera HUD only while currentMode is 15; in every other mode they
     * are dropped here.
     */
    public final void onKey(int keyCode) {
        if (currentMode == 15) {
            hud.onKey(keyCode);
        }
    }

    /**
     * Paints the board screen for the current winningTeam: the world, a caption, then one of several
     * bottom layouts, always ending with drawSoftkeyIcons on every return path.
     */
    private void drawBoard(Painter painter) {
        int titleId;
        // Caption text id: 46 for winningTeam -2, 48 for 0, 49 for anything else.
        if (winningTeam == -2) {
            titleId = 46;
        } else if (winningTeam == 0) {
            titleId = 48;
        } else {
            titleId = 49;
        }
        commandLabel.clear();
        // In hotSeatCode 50 or 53 the caption is text 47 formatted with prefix 113, a space and
        // winningTeam + 1, so winningTeam 2 shows the number 3.
        if ((hotSeatCode == 50 || hotSeatCode == 53) && winningTeam != -2) {
            PackedText text = DataTable.textForIndex(47, null);
            commandLabel.append(DataTable.textForIndex(113, null));
            commandLabel.append(" ");
            commandLabel.append(winningTeam + 1);
            PackedText formatted = text.formatWith(commandLabel);
            // commandLabel is both the argument and the target, so the formatted text is kept in a
            // separate PackedText before commandLabel is cleared and refilled.
            commandLabel.clear();
            commandLabel.append(formatted);
        } else {
            commandLabel.append(DataTable.textForIndex(titleId, null));
        }

        // caption refers to the same object as commandLabel, not a copy.
        PackedText caption = commandLabel;
        drawBackground(painter);
        GameWorld.collectVisibleSprites();

        GameWorld.drawWorld(painter, false);

        sprites[15].drawRow(2, 88, 0, 0);

        measureCanvasWithLabel(caption, 88, 10, 176, 3, numberFont);
        // Layout for -2: two animated tiles at x 33 and 143, a panel and one text line, then
        // return before any footer code runs.
        if (winningTeam == -2) {
            int frames = sprites[1].groupSize(52);
            sprites[1].drawGroupTile(52, frameCounter % frames, 33, 117, 0);
            frames = sprites[1].groupSize(52);
            sprites[1].drawGroupTile(52, frameCounter % frames, 143, 117, 0);
            drawPanelRegion(activePanel, -1090186718, 0, 150, 176, 50);
            drawWrappedGlyph(192, 88, 175, 176, 3, textFont);
            drawSoftkeyIcons(painter);
            return;
        }

        if (gameMode == 1) {
            if (winningTeam == 0 || finished) {
                if (winningTeam == 0 || finished || hotSeatCode == 50 || hotSeatCode == 53) {
                    // One sprite frame is chosen per call, so all particles spawned in this pass
                    // share it.
                    int spriteIndex = randomBelow(spriteIds.length);

                    // the number of particles is drawn again on every pass
                    for (int count = 0; count < randomBelow(3); ++count) {
                        // Positions fall in 20..155 by 20..169 pixels and are shifted left 16 bits
                        // before init, the same shift used for every position passed to init here.
                        int x = randomBelow(136) + 20;
                        int y = randomBelow(150) + 20;
                        Sprite particle = GameWorld.allocSprite(5);
                        particle.init(5, x << 16, y << 16);
                        particle.setMode(3);
                        particle.setAnim(spriteIds[spriteIndex]);
                    }

                    // Every 20th frame one flyer starts at the left edge (x 1) or, half the time,
                    // the right edge (x 175); the horizontal speed is negated on the right so it
                    // always moves inward, and the vertical speed is never positive.
                    if (frameCounter % 20 == 0) {
                        int startX = 1;
                        // 851968 is 13 << 16, the same shift that is applied to positions.
                        int velX = randomBelow(851968);
                        if (randomBelow(2) == 0) {
                            startX = 175;
                            velX = -velX;
                        }

                        int velY = -randomBelow(851968);
                        int startY = randomInRangeExclusive(73, 132);
                        Sprite flyer = GameWorld.allocSprite(2);
                        flyer.kind = 0;
                        flyer.velX = velX;
                        flyer.velY = velY;
                        flyer.init(2, startX << 16, startY << 16);
                        flyer.flags |= 0x8000;
                    }
                }

                if (replayedRound) {
                    drawFooter();
                } else {
                    // shown works as a flag: it turns 1 when any row is drawn, and rowY moves 30
                    // pixels down per row starting at 82.
                    int shown = 0;
                    int rowY = 82;

                    // Both cursor cells must be board cells (0..35, as mode 9 checks) holding nonzero
                    // values and stageRow must be set; when both cursors point to the same cell it
                    // is drawn once, leaving rowY at 112 instead of 142.
                    if (rewardCell >= 0 && rewardCell < BOARD_AREA && bonusCell >= 0 && bonusCell < BOARD_AREA
                            && cellValues[rewardCell] != 0 && cellValues[bonusCell] != 0 && stageRow != -1) {
                        shown = 1;
                        if (rewardCell != bonusCell) {
                            drawCell(82, rewardCell);
                            rowY += 30;
                            drawCell(112, bonusCell);
                            rowY += 30;
                        } else {
                            drawCell(82, rewardCell);
                            rowY += 30;
                        }
                    }

                    if (winningTeam == 0) {
                        switch (difficulty) {
                            case 0:
                                // Each difficulty tests its own group: the first four bits set and
                                // the next two clear, for example bits 1-4 set and 5-6 clear for
                                // difficulty 0.
                                if (isStageCleared(1) && isStageCleared(2) && isStageCleared(3) && isStageCleared(4) && !isStageCleared(5) && !isStageCleared(6)) {
                                    shown = 1;
                                    drawHintRow(rowY);
                                    rowY += 30;
                                    drawSlotRow(rowY, difficulty);
                                }
                                break;
                            case 1:
                                if (isStageCleared(7) && isStageCleared(8) && isStageCleared(9) && isStageCleared(10) && !isStageCleared(11) && !isStageCleared(12)) {
                                    shown = 1;
                                    drawHintRow(rowY);
                                    rowY += 30;
                                    drawSlotRow(rowY, difficulty);
                                }
                                break;
                            case 2:
                                if (isStageCleared(13) && isStageCleared(14) && isStageCleared(15) && isStageCleared(16) && !isStageCleared(17) && !isStageCleared(18)) {
                                    shown = 1;
                                    drawHintRow(rowY);
                                    rowY += 30;
                                    drawSlotRow(rowY, difficulty);
                                }
                                break;
                            case 3:
                                // Difficulty 3 draws only the hint row, with no slot row.
                                if (isStageCleared(19) && isStageCleared(20) && isStageCleared(21) && isStageCleared(22) && !isStageCleared(23) && !isStageCleared(24)) {
                                    shown = 1;
                                    drawHintRow(rowY);
                                    rowY += 30;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    if (finished) {
                        shown = 1;
                        sprites[15].drawRow(19, 35, rowY, 0);
                        drawWrappedGlyph(86, 70, rowY, 176, 2, textFont);
                    }

                    // Any row drawn gets a header panel; with no rows the animated footer is drawn
                    // instead.
                    if (shown != 0) {
                        drawPanelRegion(activePanel, 0, 0, 42, 176, 26);
                        drawPanelRegion(activePanel, 14512640, 0, 44, 176, 22);
                        drawWrappedGlyph(181, 88, 55, 176, 3, numberFont);
                    }

                    if (shown == 0) {
                        drawFooter();
                    }

                    // The finished panel is painted last, over the same 150..200 band that
                    // drawFooter fills when not finished.
                    if (finished) {
                        drawPanelRegion(activePanel, -1090186718, 0, 150, 176, 50);
                        drawWrappedGlyph(64, 88, 175, 176, 3, numberFont);
                    }
                }
            }

            // gameMode 1 with winningTeam 0 stops here; any other winningTeam falls through to the
            // shared bottom layout.
            if (winningTeam == 0) {
                drawSoftkeyIcons(painter);
                return;
            }
        } else {
            // For any gameMode other than 1, hotSeatCode 50 or 53 or winningTeam 0 gets the footer;
            // everything else reaches the shared bottom layout.
            if (hotSeatCode == 50 || hotSeatCode == 53) {
                drawFooter();
                drawSoftkeyIcons(painter);
                return;
            }

            if (winningTeam == 0) {
                drawFooter();
                drawSoftkeyIcons(painter);
                return;
            }
        }

        // Shared bottom layout: the columnCounts[0] group animates at half the frame rate in the
        // middle, with a text line at the foot.
        int group = columnCounts[0];
        int frames = sprites[7].groupSize(group);
        sprites[7].drawGroupTile(group, frameCounter / 2 % frames, 88, 127, 0);
        drawPanelRegion(activePanel, -1090186718, 0, 150, 176, 50);
        drawWrappedGlyph(191, 88, 175, 176, 3, textFont);

        drawSoftkeyIcons(painter);
    }

    /**
     * Draws the cell's sprite row and its text, whose id is the cell index plus 295, so cell 3
     * shows text 298.
     */
    private static void drawCell(int y, int index) {
        sprites[10].drawRow(index, 15, y, 0);
        drawWrappedGlyph(index + 295, 30, y, 176, 2, textFont);
    }

    private static void drawHintRow(int y) {
        sprites[15].drawRow(29, 15, y, 0);
        drawWrappedGlyph(182, 30, y, 176, 2, textFont);
    }

    /**
     * Text id is slotIndex + 89; drawBoard passes difficulty 0 to 2, giving texts 89 to 91.
     */
    private static void drawSlotRow(int y, int slotIndex) {
        sprites[15].drawRow(29, 15, y, 0);
        drawWrappedGlyph(slotIndex + 89, 30, y, 176, 2, textFont);
    }

    /**
     * Draws four copies of the colCounts[winningTeam] group, advancing one frame every two ticks;
     * drawBoard has already returned for winningTeam -2 before any call here, so the index is not
     * -2.
     */
    private static void drawFooter() {
        int group = colCounts[winningTeam];
        int frames = sprites[1].groupSize(group);

        sprites[1].drawGroupTile(group, frameCounter / 2 % frames, 33, 127, 0); // left
        sprites[1].drawGroupTile(group, frameCounter / 2 % frames, 143, 127, 0); // right
        sprites[1].drawGroupTile(group, frameCounter / 2 % frames, 88, 87, 0);
        sprites[1].drawGroupTile(group, frameCounter / 2 % frames, 88, 117, 0);
        if (!finished) {
            drawPanelRegion(activePanel, -1090186718, 0, 150, 176, 50);
            drawWrappedGlyph(190, 88, 175, 176, 3, textFont);
        }
    }

    /**
     * Lowers the cell's counter by one only when the sprite's attribute 12 is 1, the counter is
     * above zero and the cell value is not -1; otherwise nothing changes.
     */
    static void decrementCellData(Sprite sprite, int cell) {
        if (sprite.attributes[12] != 1) {
            return;
        }

        if (cellData[cell] <= 0) {
            return;
        }

        if (cellValues[cell] == -1) {
            return;
        }

        --cellData[cell];
    }

    /**
     * Returns frameCounter, the tick drawBoard and drawFooter use to choose animation frames.
     */
    static int getFrameCounter() {
        return frameCounter;
    }

    static int getScene() {
        return currentMode;
    }

    /**
     * Switches currentMode: records the old mode in resumeState, runs exit actions for it, runs
     * entry actions for the new one, then stores the new mode and sets action to -1.
     */
    static void setState(int state) {
        // Set before the same-mode check, so even a call that changes nothing marks the screen
        // dirty.
        dirtyFlags = 65535;
        if (currentMode == state) {
            return;
        } else {
            resumeState = currentMode;
            switch (currentMode) {
                case 7:
                case 17:
                case 18:
                    savedLeftSoftkeyLabel = leftSoftkeyLabel;
                    savedRightSoftkeyLabel = rightSoftkeyLabel;
                    break;
                case 9:
                    GameWorld.resetSpritePool();
                    break;
                default:
                    break;
            }

            // Any highlight from the old mode is cleared before entry actions set a new one.
            setSoftkeyLabels(-1, -1);
            switch (state) {
                case 1:
                    splashStartTime = lastFrameTime;
                    break;
                case 3:
                    loadStep = 0;
                    loadTotal = 16;
                    // Mode 3 clears a 240 by 288 area, while the other modes clip to 176 by 220.
                    activePanel.setClip(0, 0, 240, 288);
                    activePanel.setColor(0);
                    activePanel.fillRectangle(0, 0, 240, 288);
                    break;
                case 4:
                    if (activePanel != null)
                        activePanel.setClip(0, 0, 176, 220);
                    break;
                case 5:
                    soundPlayer.stopPlayback();
                    Sprite.commandFlags = 0;
                    dirtyFlags = 65535;
                    activePanel.setClip(0, 0, 176, 220);
                    checkAchievements();
                    // currentMode still holds the old mode here; coming from play modes 7, 17 or
                    // 18 with a running timer or a pending object, play is resumed and bonusActive
                    // set, and entering a play mode from 5 later consumes that flag.
                    if ((currentMode == 7 || currentMode == 17 || currentMode == 18)
                            && (GameWorld.timerState == 1 || shotInFlight != null)) {
                        GameWorld.resumeFromPause();
                        GameWorld.bonusActive = true;
                    }
                    break;
                case 6:
                    // A level, a restart too, starts with the units' shared turn state cleared,
                    // the flags of commands 6 and 9 among it (practice and the tutorial spawn no
                    // path markers, whose spawn clears it as well).
                    Sprite.resetAll();
                    soundPlayer.stopPlayback();
                    // A match starts with nothing triggered: mode 13 lists only its own unlocks.
                    triggeredMask = 0;
                    currentCommand = -1;
                    dialogTextId = -1;
                    dialogSuffixId = -1;
                    commandStackTop = -1;
                    hoverIndex = -1;
                    // When blocked, currentPhase is set to 14 directly, so setScreen's exit and
                    // entry actions for the phase do not run.
                    if (isBlocked()) {
                        commandStackTop = -1;
                        activeLabel = null;
                        currentPhase = 14;
                        resumeState = 14;
                    }

                    loadStep = 0;
                    loadTotal = 18;
                    glyphMin = 124;
                    glyphMax = 148;
                    glyphCode = randomInRangeExclusive(glyphMin, glyphMax);
                    if (glyphCode == 127) {
                        glyphCode = 126;
                    }
                    break;
                case 7:
                case 17:
                case 18:
                    GameWorld.resetPending = true;
                    if (currentMode == 5 && GameWorld.bonusActive) {
                        GameWorld.accumulatePause();
                        GameWorld.bonusActive = false;
                    }
                    break;
                case 9:
                    minRow = -1;

                    // Cell updates happen only in gameMode 1 with stageRow set and its
                    // stageRewardCounts count at 5 or less, and only when winningTeam is 0 or hotSeatCode
                    // is 50 or 53.
                    if (winningTeam == 0 || hotSeatCode == 50 || hotSeatCode == 53) {
                        if (!exitRequested) {
                            unlock(13);
                            saveState();
                        }

                        if (gameMode == 1 && stageRow != -1 && stageRewardCounts[stageRow] <= 5) {
                            if (!replayedRound) {
                                for (int cell = 0; cell < BOARD_AREA; ++cell) {
                                    if (actionTable[0][cell] < 0) {
                                        cellData[cell] = 0;
                                    }
                                }

                                rewardedStageMask |= 1 << stageRow;
                                if (rewardCell >= 0 && rewardCell < BOARD_AREA && stageRow > -1) {
                                    if (!isBlocked() && !practiceStage) {
                                        // Value grows with the board's count: rewardBase 10 with
                                        // stageRewardCounts[stageRow] 2 stores 30, after which the
                                        // count becomes 3.
                                        cellValues[rewardCell] = rewardBase * (1 + stageRewardCounts[stageRow]);
                                    }

                                    minRow = 0;
                                }

                                if (bonusCell != rewardCell && bonusCell >= 0 && bonusCell < BOARD_AREA) {
                                    cellValues[bonusCell] = bonusCellValue;
                                    minRow = 0;
                                }

                                // The count stops at 5, so the fifth and later entries keep
                                // multiplying rewardBase by 6.
                                if (stageRow != -1 && stageRewardCounts[stageRow] < 5) {
                                    ++stageRewardCounts[stageRow];
                                }

                                saveState();
                            }

                            // Counts set bits 0..23 of clearedStageMask; only all 24 set marks the game
                            // finished.
                            int cleared = 0;
                            for (int bit = 0; bit < 24; ++bit) {
                                if ((clearedStageMask & 1 << bit) != 0) {
                                    ++cleared;
                                }
                            }

                            if (cleared == 24) {
                                finished = true;
                            }

                            if (finished && clearedState == 0) {
                                clearedState = 1;
                            }
                        }

                        playCursorSound(8);
                    } else {
                        playCursorSound(9);
                    }

                    // Resets the world to a fixed 176 by 220 view at the origin and drops all
                    // sprites after the updates above.
                    GameWorld.mapWidth = 176;
                    GameWorld.mapHeight = 220;
                    GameWorld.bottomLimit = 220;
                    windSpeed = 16384;
                    GameWorld.cameraX = 0;
                    GameWorld.cameraY = 0;
                    GameWorld.ensureSpritePool();
                    break;
                case 11:
                    activePanel.setClip(0, 0, 176, 220);
                    setSoftkeyLabels(375, -1);
                    glyphCode = 124;
                    break;
                case 12:
                    activePanel.setClip(0, 0, 176, 220);
                    minRow = -1;
                    selectedRow = -1;
                    rowCursor = minRow;
                    break;
                case 13:
                    minRow = 0;
                    selectedRow = 0;
                    rowCursor = minRow;

                    // rowCursor moves to the first row 0..14 that isTriggered reports, and stays
                    // at 0 if none does.
                    for (int row = minRow; row <= 14; ++row) {
                        if (isTriggered(row)) {
                            selectedRow = row;
                            rowCursor = row;
                            break;
                        }
                    }

                    achievedMask |= triggeredMask;
                    saveState();
                    break;
                case 14:
                    minRow = 10;
                    selectedRow = 10;
                    rowCursor = minRow;
                    achievedMask |= triggeredMask;
                    saveState();
                    break;
                default:
                    break;
            }

            // Assigned after the switches so both exit and entry code could compare against the
            // old mode.
            currentMode = state;
            modeTicks = -1;
        }
    }

    /**
     * Switches currentPhase: stores the old phase in previousPhase, runs exit actions for it, then
     * entry actions for the new phase; unlike setState, currentPhase already holds the new phase
     * while entry actions run.
     */
    public static void setScreen(int phase) {
        if (currentPhase == phase) {
            return;
        } else {
            previousPhase = currentPhase;
            currentPhase = phase;
            screenTimer = -1;
            // Leaving phase 7 pops the selection and accumulates the pause, pairing with
            // resumeFromPause when entering phase 7.
            if (previousPhase == 7 && currentPhase != 7) {
                popSelection(0);
            }

            setSoftkeyLabels(-1, -1);
            switch (previousPhase) {
                case 7:
                    GameWorld.accumulatePause();
                    break;
                case 13:
                    inputLocked = false;
                    break;
                case 14:
                    minimapOpen = false;
                    GameWorld.maxPanStep = 0;
                    break;
                default:
                    break;
            }
            int index;
            switch (phase) {
                case 1:
                    setSoftkeyLabels(386, -1);
                    break;
                case 2:
                    // The second highlight appears only when a visible player exists with
                    // attribute 9 not 1 and attribute 12 not 0, and either no actions remain or
                    // stageRow is 0.
                    if (!GameWorld.hideSprites && activeUnit != null && activeUnit.attributes[9] != 1 && activeUnit.attributes[12] != 0 && (actionsUsed <= 0 || stageRow == 0)) {
                        setSoftkeyLabels(386, 387);
                    } else {
                        setSoftkeyLabels(386, -1);
                    }

                    if (previousPhase == 3) {
                        minimapOpen = false;
                    }

                    if (windSpeed != 0) {
                        showMessageOnce(1);
                    }

                    // While a pause is requested the target is written straight to
                    // GameWorld.followIndex and the camera state set to 4, instead of going
                    // through followSprite.
                    if (GameWorld.pauseRequested) {
                        GameWorld.followIndex = activeUnitIndex;
                        GameWorld.setCameraState(4);
                    } else {
                        GameWorld.followSprite(activeUnitIndex);
                    }

                    // Every active kind-1 sprite gets frame 2, or 1 for subType 15, then the
                    // sprite at activeUnitIndex gets 3; activeUnitIndex must be -1 or a valid slot.
                    for (int slot = GameWorld.firstSpriteIndex; slot < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; ++slot) {
                        if (GameWorld.sprites[slot] != null && GameWorld.spriteActive[slot] == 1 && GameWorld.sprites[slot].type == 1) {
                            if (GameWorld.sprites[slot].subType != 15) {
                                GameWorld.sprites[slot].tagLook = 2;
                            } else {
                                GameWorld.sprites[slot].tagLook = 1;
                            }
                        }

                    }

                    if (activeUnitIndex != -1) {
                        GameWorld.sprites[activeUnitIndex].tagLook = 3;
                    }
                    break;
                case 3:
                    // The view centre is the camera position plus 88 and 110, half of the 176 by
                    // 220 clip used elsewhere.
                    GameWorld.viewX = GameWorld.cameraX + 88;
                    GameWorld.viewY = GameWorld.cameraY + 110;
                    // For subType 17 or attribute 15 equal to 14 the camera aims 80 pixels above
                    // its current position; otherwise it stays where it is.
                    if (activeUnit != null && (activeUnit.subType == 17 || activeUnit.attributes[15] == 14)) {
                        GameWorld.setCameraTarget(GameWorld.cameraX, GameWorld.cameraY - 80);
                        if (actionsUsed == 0) {
                            setSoftkeyLabels(386, 387);
                        } else {
                            setSoftkeyLabels(386, -1);
                        }
                    } else {
                        if (Sprite.paused) {
                            setSoftkeyLabels(386, 387);
                        } else if (actionsUsed == 0) {
                            setSoftkeyLabels(386, -1);
                        }

                        GameWorld.setCameraTarget(GameWorld.cameraX, GameWorld.cameraY);
                    }

                    if (!Sprite.paused) {
                        minimapOpen = true;
                    }
                    break;
                case 4:
                    // Deadline is 2001 ms after the current elapsed time.
                    tooltipStartTime = GameCanvas.getElapsedTime() + 2000L + 1L;
                    isTooltipShown = false;
                    minimapOpen = false;
                    setSoftkeyLabels(386, 375);
                    if (activeUnit != null && activeUnit.subType == 17) {
                        activeUnit.setAction((byte) 3);
                    }

                    menuCursor = 0;
                    panelBottom = 168;
                    confirmFlag = true;
                    break;
                case 5:
                    GameWorld.applyBonusEffect();
                    if (GameWorld.freezeActive) {
                        // activeUnit is read without a null check in this phase, so it must be
                        // set before phase 5 is entered.
                        if (activeUnit.attributes[15] == 6 || activeUnit.attributes[15] == 28) {
                            activeUnit.attributes[15] = -1;
                            activeUnit.setAction((byte) 0);
                        }

                        activeUnit.attributes[9] = 0;
                        Sprite.paused = false;
                    }

                    setSoftkeyLabels(386, -1);
                    recordCombo(activeUnit.attributes[15]);
                    break;
                case 6:
                case 11:
                    setSoftkeyLabels(386, -1);
                    break;
                case 7:
                    GameWorld.resumeFromPause();
                    setSoftkeyLabels(386, -1);
                    break;
                case 9:
                    setSoftkeyLabels(386, -1);
                    GameWorld.removeProjectiles();
                    if (practiceStage && activeUnit != null && activeUnit.attributes[15] != 32) {
                        resetUnitFlags();
                        activeUnit.visible = true;
                        activeUnit.selected = true;
                    }

                    if (isLeaving || activeUnit != null && activeUnit.type == 1 && activeUnit.params[9] > 0) {
                        playCursorSound(-1);
                    }
                    break;
                case 12:
                    // Each active kind-1 sprite that is not busy gets action 26; the last such
                    // slot becomes the pending action, or firstSpriteIndex if none qualifies.
                    int lastSlot = GameWorld.firstSpriteIndex;
                    minimapOpen = false;
                    if (isBlocked()) {
                        Sprite.hasPendingAttack = false;
                        Sprite.paused = false;
                    } else {
                        Sprite.hasPendingAttack = true;
                        Sprite.paused = true;
                        isCompactLayout = true;
                    }

                    for (index = GameWorld.firstSpriteIndex; index < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; ++index) {
                        if (GameWorld.spriteActive[index] == 1
                                && GameWorld.sprites[index].type == 1
                                && !GameWorld.sprites[index].isOutOfPlay()) {
                            GameWorld.sprites[index].setAction((byte) 26);
                            lastSlot = index;
                        }
                    }

                    GameWorld.followSprite(lastSlot);
                    break;
                case 13:
                    setSoftkeyLabels(386, 387);
                    // Other subtypes search for a target with argument 0, then with 1 if none is
                    // found; subType 17 takes the player sprite nearest the view centre, shifted
                    // into the same 16-bit scale as positions.
                    if (activeUnit.subType != 17) {
                        Sprite.firstActor = activeUnit;
                        Sprite.firstActor = GameWorld.findNextTarget(0);
                        if (Sprite.firstActor == null) {
                            Sprite.firstActor = activeUnit;
                            Sprite.firstActor = GameWorld.findNextTarget(1);
                        }
                    } else {
                        activeUnit.setAction((byte) 1);
                        index = GameWorld.nearestPlayerSprite(GameWorld.viewX << 16, GameWorld.viewY << 16, 1);
                        Sprite.firstActor = GameWorld.sprites[index];
                    }

                    // firstActor must be non-null here, since its index and position are read
                    // without a check.
                    GameWorld.followSprite(Sprite.firstActor.index);
                    Sprite.targetX = Sprite.firstActor.posX;
                    Sprite.targetY = Sprite.firstActor.posY;
                    break;
                case 14:
                    minimapOpen = true;

                    Sprite unit;
                    for (index = GameWorld.firstSpriteIndex; index < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; ++index) {
                        if (GameWorld.spriteActive[index] == 1) {
                            unit = GameWorld.sprites[index];
                            // In gameMode 1 when not blocked, units with nonzero attribute 3 lose
                            // their attribute 15 and switch to mode 32.
                            if (unit.type == 1
                                    && unit.attributes[3] != 0
                                    && gameMode == 1
                                    && !isBlocked()) {
                                unit.attributes[15] = -1;
                                unit.setAnim(32);
                            }
                        }
                    }

                    if (gameMode == 1 && !isBlocked()) {
                        // Command argument is 88 plus Sprite.team2Style.
                        issueCommand(112, 88 + Sprite.team2Style, 1);
                        dialogPinned = true;
                    }

                    hintShown = false;
                    GameWorld.panLimit = 6;
                    GameWorld.maxPanStep = 6;
                    endTurnRequested = false;
                    actionLocked = false;
                    resetTimer(-1);
                    break;
                case 16:
                    setSoftkeyLabels(386, -1);
                    break;
                default:
                    break;
            }

        }
    }

    private static void loadStageData() {
        // Matches the stage code at menuSelection with the bits cleared by the -24577 mask removed,
        // so a flagged code still hits its case; the mapping is not in order, since 76 gives index
        // 6 and codeSetV while 77 gives 4 and codeSetT.
        switch (menuItems[menuSelection] & -24577) {
            case 72:
                cursorIndex = 0;
                optionChoices = codeSetP;
                break;
            case 73:
                cursorIndex = 1;
                optionChoices = codeSetQ;
                break;
            case 74:
                cursorIndex = 2;
                optionChoices = codeSetR;
                break;
            case 75:
                cursorIndex = 3;
                optionChoices = codeSetS;
                break;
            case 76:
                cursorIndex = 6;
                optionChoices = codeSetV;
                break;
            case 77:
                cursorIndex = 4;
                optionChoices = codeSetT;
                break;
            case 87:
                cursorIndex = 5;
                optionChoices = codeSetU;
                break;
            case 105:
                cursorIndex = 7;
                optionChoices = codeSetW;
                break;
            case 106:
                cursorIndex = 8;
                optionChoices = codeSetX;
        }

        // A code matching no case keeps the previous cursorIndex and frames, so optionValue then
        // repeats the old settingValues entry; code 76 gives settingValues[6], which is 115.
        optionValue = settingValues[cursorIndex];
    }

    /**
     * One-based test: subtraction binds tighter than the shift, so isStageCleared(1) checks bit 0 and
     * isStageCleared(24) checks bit 23.
     */
    private static boolean isStageCleared(int bitIndex) {
        if ((clearedStageMask & 1 << bitIndex - 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Menu 0 takes its count from localeCount; other menus count all entries except the last
     * three.
     */
    private static int getEntryCount() {
        return menuIndex == 0 ? localeCount : menuItems.length - 3;
    }

    /**
     * A -1 entry is returned unmasked because masking would turn -1 into -24577 and the sentinel
     * would be lost.
     */
    private static int getTitleCode() {
        return menuItems[menuItems.length - 3] == -1 ? menuItems[menuItems.length - 3] : menuItems[menuItems.length - 3] & -24577;
    }

    private static int getConfirmCode() {
        return menuItems[menuItems.length - 4];
    }

    /**
     * Returns the first slot whose masked entry equals value; a missing value also returns 0, the
     * same as a match in slot 0.
     */
    private static int indexOfItem(int value) {
        int count = getEntryCount();

        for (int slot = 0; slot < count; ++slot) {
            if ((menuItems[slot] & -24577) == value) {
                return slot;
            }
        }

        return 0;
    }

    /**
     * Saves menuIndex and menuSelection at the same depth in the two arrays; stackDepth must stay
     * below 32, their length.
     */
    private static void pushHistory() {
        screenStack[stackDepth] = menuIndex;
        savedCursors[stackDepth] = menuSelection;
        ++stackDepth;
    }

    /*
     * Holds the static state of a menu system and draws its screens: a stack of screens with their
     * saved cursors, per-screen item arrays whose flag bits hide or disable rows, and a three-row
     * scroll window. loadScreen loads a screen's item array from menus, calls updateMenuItems to set
     * visibility flags from game state, places the cursor, and derives scrollOffset, listEntryCount and
     * visibleRows. popMenuState pops the stack, reopens that screen through loadScreen, then restores the
     * saved cursor and re-scrolls so it is on screen. Each drawing helper points TileGraphic and
     * DataTable at the target Painter before drawing, and tile sets 14 and 15 are loaded on first use.
     */


	// Rows flagged 0x2000 cannot hold the cursor; 0x6000 removes an item from the visible list.
	private static void popMenuState() {
		// Does nothing when the stack is empty. loadScreen resets cursor and scrollOffset, so the saved
		// cursor is restored after it and the window is recomputed here.
		if (stackDepth > 0) {
			--stackDepth;
			loadScreen(screenStack[stackDepth]);
			menuSelection = savedCursors[stackDepth];
			int selectable = 0;
			int skipped = 0;
			int top = 0;

			// Counts selectable rows from the window top through the cursor. Example: scrollOffset 0,
			// cursor 5, no flagged rows gives 6.
			for (int index = scrollOffset; index <= menuSelection; ++index) {
				if ((menuItems[index] & 0x2000) == 0) {
					++selectable;
				}
			}

			// With more selectable rows than fit, the top moves so the cursor lands on the last
			// shown row; 6 against 3 rows gives top 3, showing rows 3, 4 and 5.
			if (selectable > visibleRows) {
				top = scrollOffset + (selectable - visibleRows);
			}

			// Disabled rows in the skipped span take no screen space, so the top is pushed past
			// one row for each of them.
			for (int index = scrollOffset; index <= top; ++index) {
				if ((menuItems[index] & 0x2000) != 0) {
					++skipped;
				}
			}

			scrollOffset = top + skipped;

			// The window never starts on a disabled row; this relies on an unflagged row existing
			// at or after scrollOffset.
			while ((menuItems[scrollOffset] & 0x2000) != 0) {
				++scrollOffset;
			}
		}
	}

	private static int peekStackScreen() {
		// Returns the screen saved most recently, or -1 when nothing is saved.
		return stackDepth > 0 ? screenStack[stackDepth - 1] : -1;
	}

	private static void resetMenuStack() {
		// Only the depth is reset; old entries stay in the arrays but are overwritten by later
		// pushes.
		stackDepth = 0;
		fillInts(stackMarks, 0);
	}

	/**
	 * Opens help on its first page, text 124, before mode 11 is entered.
	 */
	private static void openHelp() {
		glyphCode = 124;
		currentPage = 1;
		loadBannerPage();
	}

	private static void loadBannerPage() {
		glyphMin = 124;
		glyphMax = 148;
		bannerText = DataTable.textForIndex(glyphCode, null);
		// The wrapped result stores its line count in element 0, which gives bannerLimit.
		bannerIds = DataTable.wrapText(bannerText, null, 156, (short) 124);
		bannerLimit = bannerIds[0];
		DataTable.applyFontState(mainFont);
		// mainFont is applied first so the line height is the one the prompt is drawn with.
		// Example: a line height of 15 gives 10 lines per page, so a 4-line prompt shows all 4.
		linesPerPage = 150 / DataTable.getLineHeight();
		bannerCount = bannerLimit < linesPerPage ? bannerLimit : linesPerPage;
		bannerCursor = 1;
	}

	static void drawBackground(Painter painter) {
		painter.setColor(-16481052);
		painter.fillRectangle(0, 0, 176, 220);
	}

	private static void drawHeader() {
		// Loads tile set 14 on first use; a load error is printed rather than thrown. x 88 is the
		// horizontal centre of the 176-pixel screen.
		if (sprites[14] == null) {
			try {
				ensureSprite(14);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		TileGraphic.setCanvas(activePanel);
		DataTable.setRenderer(activePanel);
		sprites[14].drawRow(1, 88, 30, 0);
	}

	private static void drawCursor(int kind, int x, int y) {
		if (sprites[15] == null) {
			try {
				ensureSprite(15);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The x argument is not used; kind 1 draws row 0 and kind 2 draws row 1, both centred at x
		// 88, and any other kind draws nothing.
		switch (kind) {
			case 1:
				if (sprites[15] != null) {
					sprites[15].drawRow(0, 88, y, 0);
					return;
				}
				break;
			case 2:
				if (sprites[15] != null) {
					sprites[15].drawRow(1, 88, y, 0);
				}
				break;
			default:
				break;
		}
	}

	private static void drawStatus(int y) {
		try {
			DataTable.applyFontState(numberFont);
			// glyphText is handed back to textForIndex for reuse; any exception while drawing
			// is printed and the header is skipped.
			glyphText = DataTable.textForIndex(getTitleCode(), glyphText);
			DataTable.drawText(glyphText, 88, y, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void drawInfoPanel() {
		DataTable.applyFontState(numberFont);
		glyphText = DataTable.textForIndex(getTitleCode(), glyphText);
		DataTable.drawText(glyphText, 88, 70, 1);
		DataTable.applyFontState(mainFont);
		glyphText = DataTable.textForIndex(getConfirmCode(), glyphText);
		// Wrapping happens after mainFont is applied, so line breaks at width 146 are measured in
		// the font the footer is drawn with.
		bodySizes = DataTable.wrapText(glyphText, bodySizes, 146, (short) 124);
		drawWrappedText(glyphText, 88, 143, 146, 3);
	}

	private static void drawItem(Painter painter, int itemId, int x, int y, int width, boolean selected) {
		TileGraphic.setCanvas(painter);
		DataTable.setRenderer(painter);
		// Item 29 gets a filled 120 by 15 panel behind its label; it spans x 28 to 148, centred on
		// 88, and y - 7 centres it vertically on y.
		if (itemId == 29) {
			DataTable.applyFontState(labelFont);
			drawPanelRegion(painter, -16473347, 28, y - 7, 120, 15);
		} else {
			DataTable.applyFontState(labelFont);
		}

		PackedText label = entryLabel(itemId);
		if (selected) {
			sprites[15].drawRow(45, 88, y + 1, 0);
		}

		drawWrappedText(label, 88, y, 151, 3);
	}

	private static void drawSelectedItem(Painter painter, int itemId, int x, int y, int width, boolean selected) {
		TileGraphic.setCanvas(painter);
		DataTable.setRenderer(painter);
		DataTable.applyFontState(mainFont);
		PackedText label = entryLabel(itemId);
		if (selected) {
			sprites[15].drawRow(46, 88, y, 0);
		}

		if (selected) {
			// Only the selected row scrolls. Labels narrower than the 80-pixel strip are drawn
			// still at x 18.
			marqueeLimit = -DataTable.getTextWidth(label);
			if (DataTable.getTextWidth(label) < 80) {
				drawWrappedText(label, 18, y, 176, 2);
				return;
			}

			// Long labels scroll as two copies inside a clipped strip.
			bodySizes = DataTable.wrapText(label, bodySizes, 176, (short) 124);
			// When the first copy sits at 0, the second is placed width + 50 to its right.
			// Example: width 100 gives limit -100 and copies at 0 and 150.
			if (marqueeX1 == 0) {
				marqueeX2 = marqueeX1 - marqueeLimit + 50;
			}

			// Both copies move 2 pixels left per call. One that has passed -width, and so has left
			// the strip, is moved to trail the other by width + 50, which keeps the copies 150
			// apart in the example.
			if (marqueeX1 > marqueeLimit) {
				marqueeX1 -= 2;
			} else {
				marqueeX1 = marqueeX2 - marqueeLimit + 50;
			}

			if (marqueeX2 > marqueeLimit) {
				marqueeX2 -= 2;
			} else {
				marqueeX2 = marqueeX1 - marqueeLimit + 50;
			}

			// The current clip is saved and restored so that only these two copies are cut to the
			// strip from x 18 to 98.
			int[] clip = new int[4];
			clip[0] = painter.getClipX();
			clip[1] = painter.getClipY();
			clip[2] = painter.getClipWidth();
			clip[3] = painter.getClipHeight();
			painter.setClip(18, 0, 80, 220);
			DataTable.drawLines(label, bodySizes, 1, bodySizes[0], 18 + marqueeX1, y, 2);
			DataTable.drawLines(label, bodySizes, 1, bodySizes[0], 18 + marqueeX2, y, 2);
			painter.setClip(clip[0], clip[1], clip[2], clip[3]);
			return;
		}

		drawWrappedText(label, 18, y, 176, 2);
	}

	private static void drawOptionIcon(Painter painter, int slot, int x, int y) {
		TileGraphic.setCanvas(painter);
		DataTable.setRenderer(painter);
		boolean unlocked = false;
		// Slot ids stand for equipment positions and are swapped for the equipped item id; other
		// ids are drawn as item ids directly.
		switch (slot) {
			case 72:
				slot = settingValues[0];
				break;
			case 73:
				slot = settingValues[1];
				break;
			case 74:
				slot = settingValues[2];
				break;
			case 75:
				slot = settingValues[3];
				break;
			case 76:
				slot = settingValues[6];
				break;
			case 77:
				slot = settingValues[4];
				break;
			case 87:
				slot = settingValues[5];
				break;
			case 105:
				slot = settingValues[7];
				break;
			case 106:
				slot = settingValues[8];
				break;
			default:
				break;
		}

		// These bits are set on every call, so items 115, 92 and 100, the first of each group,
		// always count as unlocked.
		itemUnlockMask |= 1;
		itemUnlockMask |= 0x200;
		itemUnlockMask |= 0x40000;
		int frame;
		// Each group maps onto its own bit range. Example: item 95 checks bit 95 + 9 - 92 = 12. A
		// locked item draws frame 0 and clears allItemsUnlocked.
		if (slot >= 115 && slot <= 122) {
			unlocked = false;
			if ((itemUnlockMask & 1 << slot - 115) != 0) {
				frame = iconFrameFor(slot);
				unlocked = true;
			} else {
				allItemsUnlocked = false;
				frame = 0;
			}
		} else if (slot >= 92 && slot <= 99) {
			unlocked = false;
			if ((itemUnlockMask & 1 << slot + 9 - 92) != 0) {
				frame = iconFrameFor(slot);
				unlocked = true;
			} else {
				allItemsUnlocked = false;
				frame = 0;
			}
		} else if (slot >= 100 && slot <= 104) {
			unlocked = false;
			if ((itemUnlockMask & 1 << slot + 18 - 100) != 0) {
				frame = iconFrameFor(slot);
				unlocked = true;
			} else {
				allItemsUnlocked = false;
				frame = 0;
			}
		} else if (slot == 86) {
			unlocked = false;
			if ((itemUnlockMask & 0x1000000) != 0) {
				frame = iconFrameFor(slot);
				unlocked = true;
			} else {
				allItemsUnlocked = false;
				frame = 0;
			}
		} else {
			frame = iconFrameFor(slot);
		}

		// Matching is by item id, so any id equal to settingValues[6], [7] or [8] gets the backing
		// tile 57 and an icon from tile set 4, 7 or 1 when unlocked, or from set 14 when locked.
		if (slot == settingValues[6]) {
			if (sprites[15] != null) {
				sprites[15].drawRow(57, 130, y, 0);
			}

			if (unlocked) {
				sprites[4].drawRow(frame, 130, y, 0);
			} else {
				sprites[14].drawRow(frame, 130, y, 0);
			}
		} else if (slot == settingValues[7]) {
			if (sprites[15] != null) {
				sprites[15].drawRow(57, 130, y, 0);
			}

			if (unlocked) {
				sprites[7].drawRow(frame, 130, y, 0);
			} else {
				sprites[14].drawRow(frame, 130, y, 0);
			}
		} else if (slot == settingValues[8]) {
			if (sprites[15] != null) {
				sprites[15].drawRow(57, 130, y, 0);
			}

			if (unlocked) {
				sprites[1].drawRow(frame, 130, y, 0);
			} else {
				sprites[14].drawRow(frame, 130, y, 0);
			}
		} else if (slot != settingValues[4] && slot != settingValues[5]) {
			if (sprites[15] != null) {
				if (slot == 86 && !unlocked) {
					sprites[15].drawRow(57, 130, y, 0);
					sprites[14].drawRow(frame, 130, y, 0);
				} else {
					sprites[15].drawRow(frame, 130, y, 0);
				}
			}
		} else {
			if (sprites[15] != null) {
				sprites[15].drawRow(57, 130, y, 0);
			}

			sprites[1].drawRow(frame, 130, y, 0);
		}
	}

	private static void drawDifficultyIcon(Painter painter, int difficultyId, int x, int y) {
		TileGraphic.setCanvas(painter);
		DataTable.setRenderer(painter);
		int frame = 0;
		int overlay = 0;
		// Ids 88 to 91 give frames 7 to 10 and overlays 9 to 12; any other id draws frame 0 with
		// overlay 0. Only tile set 15 is checked before both layers are drawn.
		switch (difficultyId) {
			case 88:
				frame = 7;
				overlay = 9;
				break;
			case 89:
				frame = 8;
				overlay = 10;
				break;
			case 90:
				frame = 9;
				overlay = 11;
				break;
			case 91:
				frame = 10;
				overlay = 12;
				break;
			default:
				break;
		}

		if (sprites[15] != null) {
			sprites[15].drawRow(frame, x, y, 0);
			sprites[13].drawRow(overlay, x, y, 0);
		}
	}

	private static void drawDifficultyOption(Painter painter, int difficultyId, int x, int y, boolean selected) {
		TileGraphic.setCanvas(painter);
		DataTable.setRenderer(painter);
		DataTable.applyFontState(labelFont);
		int frame = 0;
		int overlay = 0;
		// Same id mapping as drawDifficultyIcon, but with the larger frames 11 to 14.
		switch (difficultyId) {
			case 88:
				frame = 11;
				overlay = 9;
				break;
			case 89:
				frame = 12;
				overlay = 10;
				break;
			case 90:
				frame = 13;
				overlay = 11;
				break;
			case 91:
				frame = 14;
				overlay = 12;
				break;
			default:
				break;
		}

		sprites[15].drawRow(frame, x, y, 0);
		sprites[13].drawRow(overlay, x, y, 0);
		// An outer 110 by 18 panel and an inner 106 by 14 one leave a 2-pixel border, and both
		// centre on x 88 (33 + 55 and 35 + 53).
		drawPanelRegionAlt(painter, 6694, 33, 160, 110, 18);
		drawPanelRegionAlt(painter, 11070, 35, 162, 106, 14);
		drawTextInFont(entryLabel(difficultyId), 88, 161, 3, textFont);
	}

	private static void drawSummary() {
		TileGraphic.setCanvas(activePanel);
		DataTable.setRenderer(activePanel);
		DataTable.applyFontState(numberFont);
		activePanel.setColor(679052);
		activePanel.fillEllipse(47, 75, 100, 100);
		activePanel.setColor(945829);
		activePanel.fillEllipse(56, 96, 80, 80);
		if (sprites[13] != null) {
			// Difficulty d draws overlay row 2 * d; values outside 0 to 3 draw no overlay.
			switch (difficulty) {
				case 0:
					sprites[13].drawRow(0, 88, 160, 0);
					break;
				case 1:
					sprites[13].drawRow(2, 88, 160, 0);
					break;
				case 2:
					sprites[13].drawRow(4, 88, 160, 0);
					break;
				case 3:
					sprites[13].drawRow(6, 88, 160, 0);
					break;
				default:
					break;
			}
		}

		drawPanelRegionAlt(activePanel, 6694, 33, 160, 110, 18);
		drawPanelRegionAlt(activePanel, 11070, 35, 162, 106, 14);
		// Text ids 88 to 91 line up with difficulties 0 to 3, the same ids drawDifficultyOption
		// takes.
		drawTextLineWithLabel(88 + difficulty, 88, 161, 3, textFont);
		DataTable.applyFontState(mainFont);
		// Text 179 is formatted with text 87 + difficulty. Example: difficulty 2 draws label 90
		// and formats with 89.
		drawWrappedText(DataTable.textForIndex(179, null).formatWith(DataTable.textForIndex(88 + difficulty - 1, null)), 88, 84, 136, 3);
	}

	private static void drawOption(Painter painter, int index, int x, int y, boolean selected) {
		TileGraphic.setCanvas(painter);
		DataTable.setRenderer(painter);
		if (selected) {
			if ((menuItems[index] & 0x2000) == 0) {
				// index is the 0-based row and stage the 1-based number within this difficulty.
				// Example: difficulty 2, index 3 gives stage 4, global stage 16 and record 15.
				int stage = index + 1;
				if (isStageCleared(difficulty * 6 + stage)) {
					if (sprites[15] != null) {
						// frameCounter / 3 % 3 steps through group tiles 0, 1 and 2, changing
						// every third frame.
						sprites[15].drawGroupTile(0, frameCounter / 3 % 3, x, y, 0);
					}
				} else if (sprites[15] != null) {
					int record = difficulty * 6 + stage - 1;
					if (optionTable[record][4] > 0) {
						sprites[15].drawRow(58, x + 10, y, 0);
					}

					sprites[15].drawGroupTile(1, frameCounter / 3 % 3, x, y, 0);
					// Column 6 being positive shows two values, from columns 3 and 5, at x + 25
					// and x + 55; otherwise a positive column 4 shows column 3 alone at x + 42.
					if (optionTable[record][6] > 0) {
						sprites[10].drawRow(optionTable[record][3], x + 25, y, 0);
						sprites[10].drawRow(optionTable[record][5], x + 55, y, 0);
					} else if (optionTable[record][4] > 0) {
						sprites[10].drawRow(optionTable[record][3], x + 42, y, 0);
					}
				}
			} else if (sprites[15] != null) {
				sprites[15].drawRow(34, x, y, 0);
			}
		} else if ((menuItems[index] & 0x2000) == 0) {
			if (isStageCleared(difficulty * 6 + (index + 1))) {
				if (sprites[15] != null) {
					sprites[15].drawRow(25, x, y, 0);
				}
			} else if (sprites[15] != null) {
				sprites[15].drawRow(29, x, y, 0);
			}
		} else if (sprites[15] != null) {
			sprites[15].drawRow(33, x, y, 0);
		}

		DataTable.applyFontState(numberFont);
		// captionText is reused, so it is cleared before the 1-based row number is appended.
		captionText.clear();
		captionText.append(index + 1);
		drawWrappedText(captionText, x, y, 176, 3);
	}

	private static void loadScreen(int screen) {
		// menuIndex must be set before updateMenuItems, which branches on it.
		menuIndex = screen;
		menuItems = codeSets[screen];
		updateMenuItems();
		menuSelection = 0;
		if (screen != 25 && screen != 26 && screen != 27 && screen != 28) {
			while ((menuItems[menuSelection] & 0x2000) != 0) {
				++menuSelection;
			}
		} else {
			// Stage lists start on the first stage that is not cleared.
			switch (screen) {
				case 25:
					// If all six stages are cleared, no break happens and the cursor stays on row
					// 0. Example: on screen 27 with stages 13 and 14 cleared, the cursor becomes
					// 15 - 12 - 1 = 2.
					for (int stage = 1; stage <= 6; ++stage) {
						if (!isStageCleared(stage)) {
							menuSelection = stage - 1;
							break;
						}
					}
					break;
				case 26:
					for (int stage = 7; stage <= 12; ++stage) {
						if (!isStageCleared(stage)) {
							menuSelection = stage - 6 - 1;
							break;
						}
					}
					break;
				case 27:
					for (int stage = 13; stage <= 18; ++stage) {
						if (!isStageCleared(stage)) {
							menuSelection = stage - 12 - 1;
							break;
						}
					}
					break;
				case 28:
					for (int stage = 19; stage <= 24; ++stage) {
						if (!isStageCleared(stage)) {
							menuSelection = stage - 18 - 1;
							break;
						}
					}
					break;
				default:
					break;
			}
		}

		// Opening screen 6 re-arms the flag so the next drawOptionIcon pass can recompute it.
		if (screen == 6) {
			allItemsUnlocked = true;
		}

		setSoftkeyLabels(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
		int count = getEntryCount();
		scrollOffset = -1;
		listEntryCount = 0;
		// Menu 0 restores localeIndex and scrolls so the cursor is the third shown row. Example:
		// localeIndex 5 gives scrollOffset 3, and a result below 0 is clamped.
		if (menuIndex == 0) {
			if (localeIndex >= localeCount) {
				menuSelection = 0;
				scrollOffset = 0;
				listEntryCount = localeCount;
			} else {
				menuSelection = localeIndex;
				scrollOffset = menuSelection - 3 + 1;
				listEntryCount = localeCount;
			}

			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
		} else if (screen != 25 && screen != 26 && screen != 27 && screen != 28) {
			// The window starts at the first item without 0x6000 bits, and listEntryCount counts
			// every such item.
			for (int index = 0; index < count; ++index) {
				if ((menuItems[index] & 0x6000) == 0) {
					if (scrollOffset < 0) {
						scrollOffset = index;
					}

					++listEntryCount;
				}
			}
		} else {
			for (int index = 0; index < count; ++index) {
				if ((menuItems[index] & 0x6000) == 0) {
					if (scrollOffset < 0) {
						scrollOffset = index;
					}

					++listEntryCount;
				}
			}

			// Stage lists also scroll so that a cursor at row 3 or lower sits on the third shown
			// row. Example: cursor 4 shifts the top by 2.
			if (menuSelection >= 3) {
				scrollOffset += menuSelection - 3 + 1;
			}
		}

		// visibleRows is listEntryCount capped at 3, the fixed height of the scroll window.
		visibleRows = listEntryCount > 3 ? 3 : listEntryCount;
		dirtyFlags = 65535;
		// Screen 5 also plays cursor sound 0 and sets the Level view to the full 176 by 220
		// screen.
		if (screen == 5) {
			playCursorSound(0);
			Level.viewWidth = 176;
			Level.viewHeight = 220;
		}
	}

	// Shows or hides menu items according to the current game state.
	private static void updateMenuItems() {
		// Setting 0x6000 hides an item and clearing it shows it again. Rows are found by item id
		// through indexOfItem, so their order in the array does not matter.
		if (menuIndex == 24) {
			menuItems[indexOfItem(89)] &= ~0x6000;
			menuItems[indexOfItem(90)] &= ~0x6000;
			menuItems[indexOfItem(91)] &= ~0x6000;
		} else if (menuIndex == 25) {
			// Items 392 and 393 are hidden first and shown again only when the first four stages
			// of this list are cleared.
			menuItems[indexOfItem(392)] |= 0x6000;
			menuItems[indexOfItem(393)] |= 0x6000;
			if (isStageCleared(1) && isStageCleared(2) && isStageCleared(3) && isStageCleared(4)) {
				menuItems[indexOfItem(392)] &= ~0x6000;
				menuItems[indexOfItem(393)] &= ~0x6000;
			}
		} else if (menuIndex == 26) {
			menuItems[indexOfItem(392)] |= 0x6000;
			menuItems[indexOfItem(393)] |= 0x6000;
			if (isStageCleared(7) && isStageCleared(8) && isStageCleared(9) && isStageCleared(10)) {
				menuItems[indexOfItem(392)] &= ~0x6000;
				menuItems[indexOfItem(393)] &= ~0x6000;
			}
		} else if (menuIndex == 27) {
			menuItems[indexOfItem(392)] |= 0x6000;
			menuItems[indexOfItem(393)] |= 0x6000;
			if (isStageCleared(13) && isStageCleared(14) && isStageCleared(15) && isStageCleared(16)) {
				menuItems[indexOfItem(392)] &= ~0x6000;
				menuItems[indexOfItem(393)] &= ~0x6000;
			}
		} else if (menuIndex == 28) {
			menuItems[indexOfItem(392)] |= 0x6000;
			menuItems[indexOfItem(393)] |= 0x6000;
			if (isStageCleared(19) && isStageCleared(20) && isStageCleared(21) && isStageCleared(22)) {
				menuItems[indexOfItem(392)] &= ~0x6000;
				menuItems[indexOfItem(393)] &= ~0x6000;
			}
		} else {
			// Without an active session, item 21 is shown and 9, 6 and 7 are hidden. With one, 21
			// is hidden, 9 shown, 7 shown only when Sprite.placementsDone is not 0, and 6 shown only
			// when it is below 5.
			if (menuIndex == 9) {
				if (!practiceStage) {
					menuItems[indexOfItem(21)] &= ~0x6000;
					menuItems[indexOfItem(9)] |= 0x6000;
					menuItems[indexOfItem(6)] |= 0x6000;
					menuItems[indexOfItem(7)] |= 0x6000;
					return;
				}

				menuItems[indexOfItem(21)] |= 0x6000;
				menuItems[indexOfItem(9)] &= ~0x6000;
				menuItems[indexOfItem(7)] |= 0x6000;
				if (Sprite.placementsDone != 0) {
					menuItems[indexOfItem(7)] &= ~0x6000;
				}

				if (Sprite.placementsDone < 5) {
					menuItems[indexOfItem(6)] &= ~0x6000;
				} else {
					menuItems[indexOfItem(6)] |= 0x6000;
				}
			} else if (menuIndex == 5) {
				if (!hud.isAvailable()) {
					menuItems[indexOfItem(29)] |= 0x6000;
				} else {
					menuItems[indexOfItem(29)] &= ~0x6000;
				}

				menuItems[indexOfItem(21)] &= ~0x6000;
			} else if (menuIndex == 7) {
				// Play mode 5 hides items 30 and 66. The localeCount test runs afterwards, so with
				// one entry or none, item 30 stays hidden in every mode.
				if (currentMode == 5) {
					menuItems[indexOfItem(30)] |= 0x6000;
					menuItems[indexOfItem(66)] |= 0x6000;
				} else {
					menuItems[indexOfItem(30)] &= ~0x6000;
					menuItems[indexOfItem(66)] &= ~0x6000;
				}

				if (localeCount <= 1) {
					menuItems[indexOfItem(30)] |= 0x6000;
				}
			} else if (menuIndex == 0) {
				// Both branches force the third-from-last entry to 42; the cursor is reset only
				// when the screen saved on top of the stack is not 7.
				if (peekStackScreen() != 7) {
					menuItems[menuItems.length - 3] = 42;
					menuSelection = 0;
				} else {
					menuItems[menuItems.length - 3] = 42;
				}
			} else if (menuIndex == 6) {
				// Item 17 is shown only while none of stages 1 to 4 is cleared; once any is
				// cleared, 69 and 70 replace it.
				if (!isStageCleared(1) && !isStageCleared(2) && !isStageCleared(3) && !isStageCleared(4)) {
					menuItems[indexOfItem(17)] &= ~0x6000;
					menuItems[indexOfItem(70)] |= 0x6000;
					menuItems[indexOfItem(69)] |= 0x6000;
				} else {
					menuItems[indexOfItem(70)] &= ~0x6000;
					menuItems[indexOfItem(69)] &= ~0x6000;
					menuItems[indexOfItem(17)] |= 0x6000;
				}
			} else if (menuIndex == 30) {
				// Equipped item 108 to 110 in position 0 hides 77 and 87. With 107, 40 or 41
				// there, position 3 decides: 50 or 53 hides both, 51 shows only 77, and 52 shows
				// both. Any other combination leaves the flags as they were.
				if (cursorIndex == 0) {
					if (settingValues[0] != 108 && settingValues[0] != 109 && settingValues[0] != 110) {
						if (settingValues[0] == 107 || settingValues[0] == 40 || settingValues[0] == 41) {
							if (settingValues[3] != 50 && settingValues[3] != 53) {
								if (settingValues[3] == 51) {
									menuItems[indexOfItem(77)] &= ~0x6000;
									menuItems[indexOfItem(87)] |= 0x6000;
									listEntryCount = getEntryCount() - 1;
								} else if (settingValues[3] == 52) {
									menuItems[indexOfItem(77)] &= ~0x6000;
									menuItems[indexOfItem(87)] &= ~0x6000;
									listEntryCount = getEntryCount();
								}
							} else {
								menuItems[indexOfItem(77)] |= 0x6000;
								menuItems[indexOfItem(87)] |= 0x6000;
								listEntryCount = getEntryCount() - 2;
							}
						}
					} else {
						menuItems[indexOfItem(77)] |= 0x6000;
						menuItems[indexOfItem(87)] |= 0x6000;
						listEntryCount = getEntryCount() - 2;
					}
				}

				// Mode 3 applies the same table as mode 0 but tests position 3 first. Each matched
				// case returns before the unmatched pairs, which keep the flags already stored.
				if (cursorIndex == 3) {
					if (settingValues[3] == 50 || settingValues[3] == 53) {
						menuItems[indexOfItem(77)] |= 0x6000;
						menuItems[indexOfItem(87)] |= 0x6000;
						listEntryCount = getEntryCount() - 2;
						return;
					}

					if (settingValues[3] == 51) {
						if (settingValues[0] == 108 || settingValues[0] == 109 || settingValues[0] == 110) {
							menuItems[indexOfItem(77)] |= 0x6000;
							menuItems[indexOfItem(87)] |= 0x6000;
							listEntryCount = getEntryCount() - 2;
							return;
						}

						if (settingValues[0] == 107 || settingValues[0] == 40 || settingValues[0] == 41) {
							menuItems[indexOfItem(77)] &= ~0x6000;
							menuItems[indexOfItem(87)] |= 0x6000;
							listEntryCount = getEntryCount() - 1;
							return;
						}
					} else if (settingValues[3] == 52) {
						if (settingValues[0] == 108 || settingValues[0] == 109 || settingValues[0] == 110) {
							menuItems[indexOfItem(77)] |= 0x6000;
							menuItems[indexOfItem(87)] |= 0x6000;
							listEntryCount = getEntryCount() - 2;
							return;
						}

						if (settingValues[0] == 107 || settingValues[0] == 40 || settingValues[0] == 41) {
							menuItems[indexOfItem(77)] &= ~0x6000;
							menuItems[indexOfItem(87)] &= ~0x6000;
							listEntryCount = getEntryCount();
						}
					}
				}
			}
		}
	}

    /*
     * Dispatches menu and game-flow commands and keeps the static state they share. runState takes a
     * command code and, through one large switch, starts a stage (loadStage), moves between menu
     * screens (pushHistory, then loadScreen, or popMenuState to go back), flips the sound and volume
     * options stored in optionBytes and saves them, checks score thresholds for unlocks, or builds a
     * custom match from the option codes in settingValues. The menu command 376 reads the code stored under
     * the cursor in menuItems and loops back into the same switch, so menu entries and direct
     * commands share one dispatcher. The remaining helpers reset the 36-cell board, map option codes
     * to indexes, build the label text for menu entries, and create the text buffers that entryLabel
     * needs.
     */


    /**
     * Runs one command. Most cases change some static state and then do one of three things: load
     * a screen after pushHistory, go back with popMenuState, or call setState or loadStage. The
     * loop around the switch exists only for case 376, which replaces state with the code of the
     * menu entry under the cursor and continues so that the entry's command runs in the same call.
     * Codes with no case return without doing anything.
     */
    private static void runState(int state) {
        while (true) {
            switch (state) {
                // Enters play state 17 on screen 3. The sprite is set back to action 0 only when
                // its subType is 17 or 21.
                case 6:
                    Sprite.hasPendingAttack = true;
                    GameWorld.needRedraw = true;
                    confirmFlag = false;
                    if (activeUnit.subType == 17 || activeUnit.subType == 21) {
                        activeUnit.setAction((byte) 0);
                    }
                    setScreen(3);
                    setState(17);
                    return;
                // Resets the sprite mode and health-bar colour, then calls setState(7) and
                // syncSelection. The same pair ends cases 14 and 375, which both resume play.
                case 7:
                    Sprite.placementsDone = 0;
                    Sprite.setHealthBarColor();
                    setState(7);
                    syncSelection();
                    return;
                case 8:
                    pushHistory();
                    loadScreen(4);
                    return;
                case 9:
                    Sprite.windSettingRequested = true;
                    confirmFlag = false;
                    Sprite.hasPendingAttack = true;
                    Sprite.savedWind = windSpeed;
                    // Only sprites whose attribute 15 is one of 5, 6, 11, 14 or 24 get mode 0 and
                    // action 7 before the world is put into mode 4 and state 18.
                    if (activeUnit.attributes[15] == 5 || activeUnit.attributes[15] == 6
                            || activeUnit.attributes[15] == 11 || activeUnit.attributes[15] == 14
                            || activeUnit.attributes[15] == 24) {
                        activeUnit.setAnim(0);
                        activeUnit.setAction((byte) 7);
                    }
                    setScreen(1);
                    GameWorld.setCameraState(4);
                    setState(18);
                    return;
                // Starts stage 1 with practiceStage on and stageRow 1. Case 354 under command 384
                // sets up exactly the same stage start.
                case 10:
                    practiceStage = true;
                    tutorialStage = false;
                    Sprite.placementsDone = 0;
                    stageRowCount = 0;
                    GameWorld.ensureSpritePool();
                    loadStageTable(76);
                    stageRow = 1;
                    gameMode = 1;
                    loadStage(1);
                    return;
                case 11:
                    pushHistory();
                    loadScreen(19);
                    return;
                case 13:
                    pushHistory();
                    loadScreen(6);
                    return;
                // Returns to the play state recorded in resumeState: 18 or 17 if it holds that
                // value, otherwise 7.
                case 14:
                    if (resumeState == 18) {
                        setState(18);
                    } else if (resumeState == 17) {
                        setState(17);
                    } else {
                        setState(7);
                    }
                    syncSelection();
                    return;
                // openHelp runs before the history push and the move to state 11.
                case 16:
                    openHelp();
                    pushHistory();
                    setState(11);
                    return;
                // Codes 17 and 70 lead to the same screen, 24.
                case 17:
                case 70:
                    pushHistory();
                    loadScreen(24);
                    return;
                // The toggle runs only when the entry under the cursor, with its flag bits
                // removed, is 18 or 19, because toggleLabelIndex returns -1 for every other code. The
                // inner switch masks state as well, but state is already 18 or 19 here.
                case 18:
                case 19:
                    // bits 0x6000 of a menu entry are flags, not part of its code
                    if (toggleLabelIndex(menuItems[menuSelection] & ~0x6000) != -1) {
                        int changed = 0;
                        switch (state & ~0x6000) {
                            case 18:
                                changed = 2;
                                // Flips between 0 and 1: a value of 0 gives (0 + 3) % 2 = 1, and a
                                // value of 1 gives (1 + 3) % 2 = 0.
                                optionBytes[1] = (byte) ((optionBytes[1] + 1 + 2) % 2);
                                // The player is enabled only while the byte is 0. Turning sound on
                                // also starts theme 1; turning it off stops playback.
                                soundPlayer.setEnabled(optionBytes[1] == 0);
                                if (optionBytes[1] == 0) {
                                    playCursorSound(1);
                                    break;
                                }
                                soundPlayer.stopPlayback();
                                break;
                            case 19:
                                changed = 2;
                                // A value of 0 restores volume 100 through playEffect; a value of
                                // 1 sets the player volume to 0.
                                optionBytes[3] = (byte) ((optionBytes[3] + 1 + 2) % 2);
                                if (optionBytes[3] == 0) {
                                    playEffect(100);
                                    break;
                                }
                                soundPlayer.setVolume(0);
                                break;
                            default:
                                break;
                        }
                        // Only a real flip is saved. dirtyFlags is set to 0xffff on both paths, so
                        // the menu redraws even when nothing changed.
                        if (changed > 0) {
                            saveState();
                            dirtyFlags = 65535;
                        }
                    }
                    dirtyFlags |= 0xffff;
                    return;
                // Starts stage 0 with the tutorialStage flag set and difficulty reset to -1. Cases 111
                // and 26 (under 384) repeat this setup.
                case 20:
                    practiceStage = false;
                    tutorialStage = true;
                    Sprite.placementsDone = 0;
                    stageRowCount = 0;
                    GameWorld.ensureSpritePool();
                    difficulty = -1;
                    loadStageTable(76);
                    stageRow = 0;
                    gameMode = 1;
                    loadStage(0);
                    return;
                // Unlock checks run only when mode 5 is shown on menu 9; any other path marks the
                // session as connected. Both paths then push history and move to state 12.
                case 21:
                    if (currentMode == 5 && menuIndex == 9) {
                        // The && short-circuits, so unlock is called only once its threshold is
                        // reached (10 moves, 300 lines, a combo of 5, 100 attacks). Each
                        // successful unlock ORs triggeredMask into achievedMask and saves at once.
                        if (bestMoves >= 10 && unlock(14)) {
                            achievedMask |= triggeredMask;
                            saveState();
                        }
                        if (bestLines >= 300 && unlock(11)) {
                            achievedMask |= triggeredMask;
                            saveState();
                        }
                        if (bestCombo >= 5 && unlock(9)) {
                            achievedMask |= triggeredMask;
                            saveState();
                        }
                        if (attackCount >= 100 && unlock(12)) {
                            achievedMask |= triggeredMask;
                            saveState();
                        }
                        returnsToMainMenu = false;
                    } else {
                        returnsToMainMenu = true;
                    }
                    pushHistory();
                    setState(12);
                    return;
                // Builds a text page from glyph 45 formatted with the trimmed MIDlet-Version
                // property, which is read through SDKMIDlet.getProperty. The page is wrapped to the width
                // 136, and the result is printed to the console before screen 8 opens.
                case 22:
                    {
                        String version = SDKMIDlet.getProperty("MIDlet-Version").trim();
                        DataTable.applyFontState(mainFont);
                        // The first element of the wrap result becomes cardLimit. Reading
                        // therefore starts at index 1, which is why cardCursor is set to 1 below.
                        cardLimit = (cardIndices = DataTable.wrapText(
                                cardText = DataTable.textForIndex(45, null).formatWith(version), null, 136,
                                (short) 124))[0];
                        // The number of lines that fit in 63 units. For example, a line height of
                        // 9 gives 7 lines per page.
                        cardCount = 63 / DataTable.getLineHeight();
                        System.out.println(new StringBuffer().append(cardIndices[0]).append("   ")
                                .append(cardText.toString()).toString());
                        cardCursor = 1;
                        pushHistory();
                        loadScreen(8);
                        return;
                    }
                case 24:
                    pushHistory();
                    loadScreen(7);
                    return;
                // Stops the current sound and loads the clip named "mnu" before moving to state
                // 15.
                case 29:
                    soundPlayer.stopPlayback();
                    hud.load("mnu");
                    setState(15);
                    return;
                case 30:
                    pushHistory();
                    loadScreen(0);
                    return;
                case 32:
                    pushHistory();
                    loadScreen(21);
                    return;
                // Starts a random quick match. The difficulty and the piece table both come from
                // random rolls, limited by what is unlocked.
                case 34:
                    {
                        practiceStage = false;
                        tutorialStage = false;
                        GameWorld.practiceMode = false;
                        inCampaign = false;
                        Sprite.placementsDone = 0;
                        // The inner loop stops at the first locked cell, so count goes up once for
                        // each row whose cells row*6+1 to row*6+3 are all unlocked. For row 1
                        // those are cells 7, 8 and 9. count therefore ranges from 1 to 4.
                        int count = 1;
                        for (int row = 1; row < 4; row++) {
                            for (int col = 1; col <= 4 && isStageCleared(col + row * 6); col++) {
                                if (col == 3) {
                                    count++;
                                }
                            }
                        }
                        // Any roll above 3 is clamped to 3, because the switches below handle only
                        // difficulties 0 to 3.
                        if ((difficulty = (short) GameWorld.randomRange(0, count)) > 3) {
                            difficulty = 3;
                        }
                        int baseQuality = 0;
                        switch (difficulty) {
                            case 0:
                                baseQuality = 30;
                                break;
                            case 1:
                                baseQuality = 50;
                                break;
                            case 2:
                                baseQuality = 70;
                                break;
                            case 3:
                                baseQuality = 90;
                                break;
                            default:
                                break;
                        }
                        // The range is half of base up to base, where base is 100 or 80 minus the
                        // quality value. For example, difficulty 0 with team1AimQuality 80 or more gives
                        // base 50 and a range of 25 to 50.
                        if (team1AimQuality >= 80) {
                            short base;
                            team1AimError = randomInRangeInclusive((base = (short) (100 - baseQuality)) / 2, base);
                        } else {
                            short base;
                            team1AimError = randomInRangeInclusive((base = (short) (80 - baseQuality)) / 2, base);
                        }
                        // In Java a negative odd number % 2 gives -1, so only positive odd values
                        // keep their sign. For example, 26 becomes -26 and 27 stays 27.
                        if (team1AimError % 2 != 1) {
                            team1AimError = 0 - team1AimError;
                        }
                        // Each difficulty has three piece tables, and each table is chosen by two
                        // roll values. A roll outside 1 to 6 leaves team1PieceCodes as it was.
                        int pieceRoll = GameWorld.randomRange(1, 6);
                        switch (difficulty) {
                            case 0:
                                switch (pieceRoll) {
                                    case 1:
                                    case 2:
                                        team1PieceCodes = Tables.pieceCodesA;
                                        break;
                                    case 3:
                                    case 4:
                                        team1PieceCodes = Tables.pieceCodesB;
                                        break;
                                    case 5:
                                    case 6:
                                        team1PieceCodes = Tables.pieceCodesC;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch (pieceRoll) {
                                    case 1:
                                    case 2:
                                        team1PieceCodes = Tables.pieceCodesD;
                                        break;
                                    case 3:
                                    case 4:
                                        team1PieceCodes = Tables.pieceCodesE;
                                        break;
                                    case 5:
                                    case 6:
                                        team1PieceCodes = Tables.pieceCodesF;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch (pieceRoll) {
                                    case 1:
                                    case 2:
                                        team1PieceCodes = Tables.pieceCodesG;
                                        break;
                                    case 3:
                                    case 4:
                                        team1PieceCodes = Tables.pieceCodesH;
                                        break;
                                    case 5:
                                    case 6:
                                        team1PieceCodes = Tables.pieceCodesI;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                switch (pieceRoll) {
                                    case 1:
                                    case 2:
                                        team1PieceCodes = Tables.pieceCodesJ;
                                        break;
                                    case 3:
                                    case 4:
                                        team1PieceCodes = Tables.pieceCodesK;
                                        break;
                                    case 5:
                                    case 6:
                                        team1PieceCodes = Tables.pieceCodesL;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        gameMode = 0;
                        stageRow = -1;
                        // state is 34 here, and mapKeyToIndex has no case for 34, so matchVariant
                        // is always 0 on this path.
                        matchVariant = mapKeyToIndex(state);
                        // terrainVariant is 1 only for difficulty 0; every other difficulty leaves it at
                        // -1.
                        if (difficulty == 0) {
                            terrainVariant = 1;
                        } else {
                            terrainVariant = -1;
                        }
                        terrainSeed = -1;
                        // Maps difficulty 0 to 3 onto themeTileSet 16 to 19.
                        themeTileSet = 16 + difficulty;
                        rewardCell = 36;
                        bonusCell = 36;
                        teamSizes = twoTeamSizes;
                        hotSeatCode = 0;
                        setState(6);
                        return;
                    }
                // Resets every custom-match slot to its default code before screen 30 opens.
                case 35:
                    practiceStage = false;
                    tutorialStage = false;
                    GameWorld.practiceMode = false;
                    inCampaign = false;
                    settingValues[0] = 107;
                    settingValues[1] = 82;
                    settingValues[2] = 58;
                    settingValues[3] = 51;
                    settingValues[4] = 78;
                    settingValues[5] = 79;
                    settingValues[6] = 115;
                    settingValues[7] = 92;
                    settingValues[8] = 100;
                    pushHistory();
                    loadScreen(30);
                    // After loadScreen(30), entry 77 is unflagged and entry 87 is flagged, so case
                    // 376 will dispatch 77 but ignore 87.
                    menuItems[indexOfItem(77)] &= ~0x6000;
                    menuItems[indexOfItem(87)] |= 0x6000;
                    // One less than the number of pages returned by getEntryCount.
                    listEntryCount = getEntryCount() - 1;
                    return;
                case 66:
                    pushHistory();
                    loadScreen(22);
                    return;
                case 69:
                    pushHistory();
                    loadScreen(23);
                    return;
                // Turns the chosen option codes into match settings. Each slot is stored as a
                // code, and subtracting the base of its range gives the value actually used.
                case 72:
                case 73:
                case 74:
                case 75:
                case 77:
                case 87:
                    Sprite.placementsDone = 0;
                    gameMode = 2;
                    stageRow = -1;
                    matchVariant = mapKeyToIndex(settingValues[0]);
                    terrainVariant = -1;
                    terrainSeed = -1;
                    themeTileSet = -1;
                    rewardCell = 36;
                    bonusCell = 36;
                    // Code 82 gives themeTileSet 16 and code 58 gives terrainVariant 0. The -1 written
                    // to themeTileSet just above is always overwritten here.
                    themeTileSet = 16 + (settingValues[1] - 82);
                    terrainVariant = settingValues[2] - 58;
                    // Slot 3 sets hotSeatCode, the counts array and setupTeamCount, which is the number
                    // of times case 76 takes per-level settings. For example, 53 selects
                    // threeTeamSizes with 3 passes, while 51 selects twoTeamSizes with 1 pass.
                    switch (settingValues[3]) {
                        case 50:
                            hotSeatCode = 50;
                            teamSizes = twoTeamSizes;
                            setupTeamCount = 2;
                            break;
                        case 51:
                            hotSeatCode = 0;
                            teamSizes = twoTeamSizes;
                            setupTeamCount = 1;
                            break;
                        case 52:
                            hotSeatCode = 0;
                            teamSizes = threeTeamSizes;
                            setupTeamCount = 1;
                            break;
                        case 53:
                            hotSeatCode = 53;
                            teamSizes = threeTeamSizes;
                            setupTeamCount = 3;
                            break;
                        default:
                            break;
                    }
                    setupTeam = 0;
                    // Slot 4, codes 78 to 81, sets Sprite.team1Style to 0 to 3 and the
                    // matching piece table. Any other code leaves both unchanged.
                    switch (settingValues[4]) {
                        case 78:
                            Sprite.team1Style = 0;
                            team1PieceCodes = Tables.pieceCodesC;
                            break;
                        case 79:
                            Sprite.team1Style = 1;
                            team1PieceCodes = Tables.pieceCodesF;
                            break;
                        case 80:
                            Sprite.team1Style = 2;
                            team1PieceCodes = Tables.pieceCodesI;
                            break;
                        case 81:
                            Sprite.team1Style = 3;
                            team1PieceCodes = Tables.pieceCodesM;
                            break;
                        default:
                            break;
                    }
                    // Slot 5 uses the same four codes to set Sprite.team2Style and
                    // team2PieceCodes.
                    switch (settingValues[5]) {
                        case 78:
                            Sprite.team2Style = 0;
                            team2PieceCodes = Tables.pieceCodesC;
                            break;
                        case 79:
                            Sprite.team2Style = 1;
                            team2PieceCodes = Tables.pieceCodesF;
                            break;
                        case 80:
                            Sprite.team2Style = 2;
                            team2PieceCodes = Tables.pieceCodesI;
                            break;
                        case 81:
                            Sprite.team2Style = 3;
                            team2PieceCodes = Tables.pieceCodesM;
                            break;
                        default:
                            break;
                    }
                    // Clears the flag bits on every entry of teamSetupMenu before screen 31 is shown.
                    for (int i = 0; i < teamSetupMenu.length; i++) {
                        teamSetupMenu[i] &= ~0x6000;
                    }
                    pushHistory();
                    loadScreen(31);
                    syncSelection();
                    return;
                case 76:
                case 105:
                case 106:
                    {
                        teamColors[setupTeam] = Tables.fileOrder[settingValues[6] - 115];
                        colCounts[setupTeam] = Tables.codeLetters[settingValues[8] - 100];
                        columnCounts[setupTeam] = Tables.order[settingValues[7] - 92];
                        // Screen 31 reopens until setupTeamCount levels have been filled in. With
                        // setupTeamCount 3, the screen comes back after levels 0 and 1, and the third
                        // confirmation calls setState(6).
                        if (++setupTeam < setupTeamCount) {
                            pushHistory();
                            loadScreen(31);
                            syncSelection();
                            return;
                        }
                        setState(6);
                        return;
                    }
                // Each of the codes 88 to 91 records a difficulty from 0 to 3. The three higher
                // ones open their own screen only when the four unlock ids of the previous tier
                // are all set; otherwise they open screen 29.
                case 88:
                    pushHistory();
                    loadScreen(25);
                    difficulty = 0;
                    return;
                case 89:
                    if (isStageCleared(1) && isStageCleared(2) && isStageCleared(3) && isStageCleared(4)) {
                        pushHistory();
                        loadScreen(26);
                        difficulty = 1;
                        return;
                    }
                    pushHistory();
                    loadScreen(29);
                    difficulty = 1;
                    return;
                case 90:
                    if (isStageCleared(7) && isStageCleared(8) && isStageCleared(9) && isStageCleared(10)) {
                        pushHistory();
                        loadScreen(27);
                        difficulty = 2;
                        return;
                    }
                    pushHistory();
                    loadScreen(29);
                    difficulty = 2;
                    return;
                case 91:
                    if (isStageCleared(13) && isStageCleared(14) && isStageCleared(15) && isStageCleared(16)) {
                        pushHistory();
                        loadScreen(28);
                        difficulty = 3;
                        return;
                    }
                    pushHistory();
                    loadScreen(29);
                    difficulty = 3;
                    return;
                // Clears the sprite pool, then pops the menu before stage 0 loads.
                case 111:
                    GameWorld.resetSpritePool();
                    practiceStage = false;
                    tutorialStage = true;
                    Sprite.placementsDone = 0;
                    stageRowCount = 0;
                    GameWorld.ensureSpritePool();
                    loadStageTable(76);
                    stageRow = 0;
                    gameMode = 1;
                    popMenuState();
                    loadStage(0);
                    return;
                // Handles the back command. Mode 5 on menu 9 resumes play the same way case 14
                // does. Menu 24 empties the menu stack and returns to screen 6. With an empty
                // history, some menus jump to a fixed screen instead of popping.
                case 375:
                    if (currentMode == 5 && menuIndex == 9) {
                        if (resumeState == 18) {
                            setState(18);
                        } else if (resumeState == 17) {
                            setState(17);
                        } else {
                            setState(7);
                        }
                        syncSelection();
                        return;
                    }
                    if (menuIndex == 24) {
                        resetMenuStack();
                        setState(4);
                        loadScreen(6);
                        return;
                    }
                    if (stackDepth == 0) {
                        switch (menuIndex) {
                            case 6:
                                loadScreen(5);
                                return;
                            case 24:
                                setState(4);
                                loadScreen(6);
                                return;
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                                setState(4);
                                loadScreen(24);
                                return;
                            default:
                                break;
                        }
                    }
                    // Going back from screen 31 undoes one per-level step: setupTeam drops by one
                    // and listEntryCount is set to 4.
                    switch (menuIndex) {
                        case 31:
                            listEntryCount = 4;
                            setupTeam--;
                            break;
                        default:
                            break;
                    }
                    popMenuState();
                    return;
                // Selects the entry under the cursor. A flagged entry (bits 0x6000) becomes a code
                // with no matching case, so selecting it does nothing.
                case 376:
                    if (menuIndex != 0) {
                        // dispatch the command of the entry under the cursor
                        state = menuItems[menuSelection];
                        continue;
                    }
                    // On menu 0 the cursor position itself is the choice. It is saved in
                    // optionBytes[0] and localeIndex, and initBuffers builds the text buffers from
                    // it.
                    optionBytes[0] = (byte) menuSelection;
                    localeIndex = menuSelection;
                    saveState();
                    initBuffers(menuSelection);
                    dirtyFlags |= 0xffff;
                    // Moves to state 1 unless the current state is 7.
                    if (getScene() != 7) {
                        setState(1);
                        return;
                    }
                    return;
                case 379:
                    pushHistory();
                    loadScreen(20);
                    return;
                // Command 27 mutes sound, and commands 354 and 26 go back to screen 5. Any other
                // command breaks out of the switch and only pops the menu.
                case 383:
                    {
                        int command;
                        if ((command = getConfirmCode()) == 27) {
                            optionBytes[1] = 1;
                            soundPlayer.setEnabled(false);
                            soundPlayer.stopPlayback();
                            setState(4);
                            if (!gameStarted) {
                                loadScreen(2);
                                return;
                            }
                            loadScreen(5);
                            return;
                        }
                        if (command == 354) {
                            popMenuState();
                            setState(4);
                            loadScreen(5);
                            pushHistory();
                            loadScreen(5);
                            return;
                        }
                        if (command == 26) {
                            popMenuState();
                            setState(4);
                            loadScreen(5);
                            return;
                        }
                        break;
                    }
                // Runs the command that getConfirmCode gives. Codes without a case return
                // without doing anything.
                case 384:
                    switch (getConfirmCode()) {
                        case 25:
                            SDKMIDlet.stopLoop();
                            return;
                        case 26:
                            practiceStage = false;
                            tutorialStage = true;
                            Sprite.placementsDone = 0;
                            stageRowCount = 0;
                            GameWorld.ensureSpritePool();
                            difficulty = -1;
                            loadStageTable(76);
                            stageRow = 0;
                            gameMode = 1;
                            loadStage(0);
                            return;
                        case 27:
                            optionBytes[1] = 0;
                            soundPlayer.setEnabled(true);
                            setState(4);
                            if (!gameStarted) {
                                loadScreen(2);
                            } else {
                                loadScreen(5);
                            }
                            playCursorSound(0);
                            return;
                        // Checks the same four unlock thresholds as case 21, then resets the game.
                        case 28:
                            if (bestMoves >= 10 && unlock(14)) {
                                achievedMask |= triggeredMask;
                                saveState();
                            }
                            if (bestLines >= 300 && unlock(11)) {
                                achievedMask |= triggeredMask;
                                saveState();
                            }
                            if (bestCombo >= 5 && unlock(9)) {
                                achievedMask |= triggeredMask;
                                saveState();
                            }
                            if (attackCount >= 100 && unlock(12)) {
                                achievedMask |= triggeredMask;
                                saveState();
                            }
                            resetGame();
                            return;
                        case 62:
                            restartLevel();
                            return;
                        case 67:
                            clearGrid();
                            popMenuState();
                            return;
                        // Resets the board, keeping unlocks and best scores, then opens screen 24.
                        case 71:
                            setupGrid();
                            pushHistory();
                            loadScreen(24);
                            return;
                        case 354:
                            practiceStage = true;
                            tutorialStage = false;
                            Sprite.placementsDone = 0;
                            stageRowCount = 0;
                            GameWorld.ensureSpritePool();
                            loadStageTable(76);
                            stageRow = 1;
                            gameMode = 1;
                            loadStage(1);
                            return;
                        default:
                            return;
                    }
                // Codes 388 to 393 set debugStage to 1 to 6, and runSafely then loads the stage
                // with that number.
                case 388:
                    debugStage = 1;
                    runSafely();
                    return;
                case 389:
                    debugStage = 2;
                    runSafely();
                    return;
                case 390:
                    debugStage = 3;
                    runSafely();
                    return;
                case 391:
                    debugStage = 4;
                    runSafely();
                    return;
                case 392:
                    debugStage = 5;
                    runSafely();
                    return;
                case 393:
                    debugStage = 6;
                    runSafely();
                    return;
                default:
                    return;
            }
            // Reached only through the break in case 383.
            popMenuState();
            return;
        }
    }

    /**
     * Clears world state, camera and sprites and saves before rebuilding the menus. Screen 5 is
     * loaded, then history is pushed and screen 5 is loaded again, the same push-then-load order
     * used for every forward step in runState.
     */
    private static void resetGame() {
        practiceStage = false;
        GameWorld.resetState();
        saveState();
        windSpeed = 0;
        GameWorld.resetCamera();
        GameWorld.ensureSpritePool();
        endTurnRequested = false;
        resetMenuStack();
        setState(4);
        loadScreen(5);
        pushHistory();
        loadScreen(5);
    }

    /**
     * Only codes 40, 41 and 108 to 110 give a non-zero index; every other code gives 0.
     */
    private static int mapKeyToIndex(int code) {
        return switch (code) {
            case 40 -> 3;
            case 41 -> 4;
            case 108 -> 1;
            case 109 -> 2;
            case 110 -> 5;
            default -> 0;
        };
    }

    /**
     * Gives the index of the value label for toggle entries: 38 plus the toggle byte, so 38 when
     * the option is on and 39 when it is off. Any other entry gives -1, which runState uses to
     * tell that an entry is not a toggle.
     */
    private static int toggleLabelIndex(int code) {
        switch (code) {
            case 18: {
                return 38 + optionBytes[1];
            }
            case 19: {
                return 38 + optionBytes[3];
            }
        }
        return -1;
    }

    /**
     * Returns the label text for a menu entry. glyphText is reused as the output buffer, and
     * toggle entries return the shared captionText, so a caller must use the result before the next
     * call.
     */
    private static PackedText entryLabel(int code) {
        if (menuIndex == 0) {
            // On menu 0, codes above localeCount leave glyphText unchanged, so the previous
            // text is returned.
            if (code <= localeCount) {
                glyphText = DataTable.glyphInRange(code, 2, glyphText);
            }
        } else {
            // Toggle entries join the option name and its value with a space, for example glyph 18
            // followed by glyph 38 while sound is on. captionText must already exist, so initBuffers
            // has to run first.
            switch (code) {
                case 18:
                case 19: {
                    glyphText = DataTable.textForIndex(code, glyphText);
                    captionText.clear();
                    captionText.append(glyphText);
                    captionText.append(" ");
                    glyphText = DataTable.textForIndex(toggleLabelIndex(code), glyphText);
                    captionText.append(glyphText);
                    return captionText;
                }
            }
            glyphText = DataTable.textForIndex(code, glyphText);
        }
        return glyphText;
    }

    /**
     * Resets the board and the build queue and saves. Unlike clearGrid, it keeps the best scores,
     * achievedMask, practicedActionMask, itemUnlockMask and practicedActionCount.
     */
    private static void setupGrid() {
        finished = false;
        rewardedStageMask = 0;
        clearedState = 0;
        clearedStageMask = 0;
        for (int j = 0; j < BOARD_AREA; j++) {
            cellData[j] = 0;
        }
        for (int j = 0; j < BOARD_AREA; j++) {
            cellValues[j] = 0;
            cellData[j] = 0;
        }
        // These ten cells start at -1 after every reset; all the other cells start at 0.
        cellValues[0] = -1;
        cellValues[1] = -1;
        cellValues[2] = -1;
        cellValues[3] = -1;
        cellValues[4] = -1;
        cellValues[15] = -1;
        cellValues[33] = -1;
        cellValues[34] = -1;
        cellValues[35] = -1;
        cellValues[12] = -1;
        shownTipMask = 0;
        comboMask = 0;
        for (int j = 0; j < 24; j++) {
            stageRewardCounts[j] = 0;
        }
        saveState();
    }

    /**
     * Does the same reset as setupGrid and also wipes all progress: best scores, attack count,
     * achievedMask, practicedActionMask, itemUnlockMask and practicedActionCount. The cleared values are then saved.
     */
    private static void clearGrid() {
        finished = false;
        rewardedStageMask = 0;
        clearedState = 0;
        clearedStageMask = 0;
        itemUnlockMask = 0;
        practicedActionCount = 0;
        for (int j = 0; j < BOARD_AREA; j++) {
            cellData[j] = 0;
        }
        for (int j = 0; j < BOARD_AREA; j++) {
            cellValues[j] = 0;
            cellData[j] = 0;
        }
        cellValues[0] = -1;
        cellValues[1] = -1;
        cellValues[2] = -1;
        cellValues[3] = -1;
        cellValues[4] = -1;
        cellValues[15] = -1;
        cellValues[33] = -1;
        cellValues[34] = -1;
        cellValues[35] = -1;
        cellValues[12] = -1;
        shownTipMask = 0;
        achievedMask = 0;
        bestLines = 0;
        attackCount = 0;
        bestMoves = 0;
        bestCombo = 0;
        practicedActionMask = 0L;
        comboMask = 0;
        for (int j = 0; j < 24; j++) {
            stageRewardCounts[j] = 0;
        }
        saveState();
    }

    /**
     * Maps an option code to the icon frame drawOptionIcon draws for it. Several codes share a
     * result (for example 51 and 116 both give 36), and unknown codes give 57.
     */
    private static int iconFrameFor(int code) {
        return switch (code) {
            case 40 -> 40;
            case 41 -> 41;
            case 50 -> 35;
            case 51 -> 36;
            case 52 -> 38;
            case 53 -> 37;
            case 58 -> 21;
            case 59 -> 24;
            case 60 -> 22;
            case 61 -> 23;
            case 78 -> 310;
            case 79 -> 309;
            case 80 -> 308;
            case 81 -> 311;
            case 82 -> 15;
            case 83 -> 17;
            case 84 -> 18;
            case 85 -> 16;
            case 86 -> 19;
            case 92 -> 38;
            case 93 -> 39;
            case 94 -> 40;
            case 95 -> 41;
            case 96 -> 42;
            case 97 -> 43;
            case 98 -> 44;
            case 99 -> 45;
            case 100 -> 307;
            case 101 -> 304;
            case 102 -> 303;
            case 103 -> 305;
            case 104 -> 306;
            case 107 -> 39;
            case 108 -> 42;
            case 109 -> 43;
            case 110 -> 44;
            case 115 -> 35;
            case 116 -> 36;
            case 117 -> 32;
            case 118 -> 37;
            case 119 -> 33;
            case 120 -> 34;
            case 121 -> 38;
            case 122 -> 39;
            default -> 57;
        };
    }

    /**
     * Row spacing in pixels for a menu, as the menu drawing code uses it: menus 30 and 31 give
     * 25; any other menu gives 18.
     */
    private static int rowSpacingFor(int menuId) {
        return switch (menuId) {
            case 30, 31 -> 25;
            default -> 18;
        };
    }

    /**
     * True for menus 24 to 29, the screens that case 17 and cases 88 to 91 open.
     */
    private static boolean isStageSelectMenu() {
        switch (menuIndex) {
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                return true;
        }
        return false;
    }

    /**
     * True for menus 30 and 31, the custom-match setup screens opened by case 35 and the cases
     * from 72 on.
     */
    private static boolean isCustomMatchMenu() {
        switch (menuIndex) {
            case 30:
            case 31:
                return true;
        }
        return false;
    }

    /**
     * Accepts only keys 1, 2, 3 and 19 to 23.
     */
    private static boolean isValidKey(int key) {
        switch (key) {
            case 19:
            case 20:
            case 22:
            case 2:
            case 3:
            case 23:
            case 21:
            case 1: {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets play state 6, the same state that cases 34 and 76 use to start a match.
     */
    static void restartLevel() {
        Sprite.placementsDone = 0;
        setState(6);
    }

    /**
     * Loads the stage numbered by debugStage. Any exception is printed and otherwise ignored, so
     * the caller always returns normally.
     */
    private static void runSafely() {
        practiceStage = false;
        tutorialStage = false;
        try {
            loadStage(debugStage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The face must be selected before glyph 43 is read, because that glyph's encoding sizes both
     * buffers: 1024 for captionText and 512 for commandLabel.
     */
    private static void initBuffers(int face) {
        DataTable.selectFace(face);
        glyphText = DataTable.textForIndex(43, glyphText);
        captionText = new PackedText(1024, glyphText.getEncoding());
        commandLabel = new PackedText(512, glyphText.getEncoding());
    }

    /*
     * Draws the game screen for each phase and offers the shared number and geometry helpers that
     * drawing and game logic use. drawScreen starts from currentPhase, renders the world, then
     * overlays the minimap, HUD, panels, inventory grid or speech bubbles, and finally clears
     * dirtyFlags. The text helpers share the scratch buffers glyphText, captionText and bodySizes, so
     * any text taken from them is only valid until the next helper call. The trigonometry works in
     * fixed point: sinFixed and cosFixed use whole degrees and a 16.16 sine table, while atan2Fixed
     * maps a full turn to 0..0xffff.
     */


    private static void drawTextLine(int index, int x, int y, int anchor)
    {
        // Looks up the glyph text for index into the shared glyphText buffer, which is
        // overwritten each call, then draws it at (x, y) with the given anchor.
        glyphText = DataTable.textForIndex(index, glyphText);
        DataTable.drawText(glyphText, x, y, anchor);
    }

    private static void drawTextLineWithLabel(int index, int x, int y, int anchor, Object labelOrFontToken)
    {
        // The font state must be applied before the glyph lookup and draw, so that both use the
        // font given by the token.
        DataTable.applyFontState(labelOrFontToken);
        glyphText = DataTable.textForIndex(index, glyphText);
        DataTable.drawText(glyphText, x, y, anchor);
    }

    public static void drawCanvasAt(PackedText pkTxt, int x, int y, int anchor)
    {
        DataTable.drawText(pkTxt, x, y, 17);
    }

    public static void drawTextInFont(PackedText pkTxt, int x, int y, int anchor, Object labelOrFontToken)
    {
        DataTable.applyFontState(labelOrFontToken);
        DataTable.drawText(pkTxt, x, y, anchor);
    }


    private static int drawWrappedGlyph(int index, int x, int y, int width, int anchor, Object labelOrFontToken)
    {
        // x, y and anchor are passed straight through to drawLines.
        glyphText = DataTable.textForIndex(index, glyphText);

        return measureCanvasWithLabel(glyphText, x, y, width, anchor, labelOrFontToken);
    }

    private static int measureCanvasWithLabel(PackedText pktxt, int x, int y, int width, int anchor, Object labelOrFontToken)
    {
        DataTable.applyFontState(labelOrFontToken);
        return drawWrappedText(pktxt, x, y, width, anchor);
    }

    // Wraps the text to the given width, draws its lines and returns the height they take.
    public static int drawWrappedText(PackedText pktxt, int x, int y, int width, int anchor)
    {
        // bodySizes is reused and may be replaced by wrapText. After this call, element 0 holds
        // the number of wrapped lines.
        bodySizes = DataTable.wrapText(pktxt, bodySizes, width, (short) 124);
        DataTable.drawLines(pktxt, bodySizes, 1, bodySizes[0], x, y, anchor);
        // The height is the number of lines times the line height of the current font; for
        // example, 3 lines at 12 px return 36.
        return bodySizes[0] * DataTable.getLineHeight();
    }

    // -- Sprites --

    public static void ensureSprite(int n)
    {
        // Creates the sprite on first use only. n must be a valid index into sprites, and
        // releaseSprite resets the slot so it can be created again.
        if (sprites[n] == null)
            sprites[n] = new TileGraphic(n);
    }

    private static void resetPanelClip()
    {
        // Does nothing when no panel is active; otherwise sets a 240x288 clip.
        if (activePanel != null)
            activePanel.setClip(0, 0, 240, 288);
    }

    public static void fillInts(int a[], int value)
    {
        // Fills the array with value using doubling copies: each pass copies the filled prefix onto
        // the next stretch, so only about log2(length) copies are made.
        int k = a.length;
        if (k > 0)
            a[0] = value;
        // With length 5, the copies cover 1 element, then 2, then the last 1, with j going 1, 2,
        // 4.
        for (int j = 1; j < k; j += j)
            System.arraycopy(a, 0, a, j, k - j >= j ? j : k - j);
    }

    public static void fillBytes(byte a[], byte value)
    {
        // Writes value once, then doubles the filled region the same way as fillInts; an empty
        // array is left untouched.
        int k = a.length;
        if (k > 0)
            a[0] = value;
        for (int j = 1; j < k; j += j)
            System.arraycopy(a, 0, a, j, k - j >= j ? j : k - j);
    }

    private static void drawPanelRegion(Painter painter, int color, int x, int y, int width, int height)
    {
        int savedHeight;
        savedHeight = painter.getClipHeight();
        // Calls fillRectangle in the given colour; the colours passed here carry a top byte of 0xbf
        // or 0xff.
        painter.setColor(color);
        painter.fillRectangle(x, y, width, height);
        painter.setColor(savedHeight);
    }
    
    private static void drawPanelRegionAlt(Painter painter, int color, int x, int y, int width, int height)
    {
        int savedHeight;
        savedHeight = painter.getClipHeight();
        // Same as drawPanelRegion, but draws with fillRoundRectangle and a corner size of 10 by 10.
        painter.setColor(color);
        painter.fillRoundRectangle(x, y, width, height, 10, 10);
        painter.setColor(savedHeight);
    }
    
    public static int[] setRect(int[] rect, int x, int y, int width, int height)
    {
        // Stores edges, not size: slots 2 and 3 hold right and bottom. For example, (5, 5, 10, 20)
        // becomes {5, 5, 15, 25}. The same array is returned.
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + width;
        rect[3] = y + height;
        return rect;
    }

    public static void unionRect(int[] rectOut, int[] rectA, int[] rectB)
    {
        // Each output slot reads only the same slot of both inputs, so rectOut may be the same
        // array as rectA or rectB.
        rectOut[0] = Math.min(rectA[0], rectB[0]);
        rectOut[1] = Math.min(rectA[1], rectB[1]);
        rectOut[2] = Math.max(rectA[2], rectB[2]);
        rectOut[3] = Math.max(rectA[3], rectB[3]);
    }

    public static short[] readShorts(PackedResourceStream in, int count, short[] data, int length) throws IOException
    {
        // Reads count shorts into a new array; when count is zero or less, data is
        // returned unchanged and nothing is read.
        if (count > 0)
        {
            data = new short[count];
            for (int i = 0; i < count; i++)
                data[i] = in.readShort();

        }
        return data;
    }

    public static void releaseSprite(int n)
    {
        if (sprites[n] == null)
        {
            return;
        } else
        {
            // Frees the sprite's arrays before clearing the slot. A slot that is already empty is
            // left alone.
            sprites[n].releaseArrays();
            sprites[n] = null;
            return;
        }
    }


    public static int sinFixed(int angle)
    {
        // Wraps negative degrees into range: -30 % 360 is -30, so the angle becomes 330.
        if (angle < 0)
        {
            angle = 360 + angle % 360;
        }
        if (angle > 360)
        {
            angle %= 360;
        }
        // Folds each quadrant onto the 0..90 table by symmetry: for example, 120 reads entry 60
        // and 200 reads entry 20 negated. Exactly 360 reads entry 0.
        if (angle <= 90)
        {
            return sineTable[angle];
        }
        if (angle <= 180)
        {
            return sineTable[180 - angle];
        }
        if (angle <= 270)
        {
            return -sineTable[angle - 180];
        } else
        {
            return -sineTable[360 - angle];
        }
    }

    public static int cosFixed(int angle)
    {
        if (angle < 0)
        {
            // For negative angles, 360 minus a negative remainder exceeds 360, so the next step
            // reduces it; -30 becomes 390 and then 30, which gives the same cosine because cosine
            // is even.
            angle = 360 - angle % 360;
        }
        if (angle > 360)
        {
            angle %= 360;
        }
        // Cosine reads the sine table shifted by 90: for example, 30 reads entry 60 and 300 reads
        // entry 30.
        if (angle <= 90)
        {
            return sineTable[90 - angle];
        }
        if (angle <= 180)
        {
            return -sineTable[angle - 90];
        }
        if (angle <= 270)
        {
            return -sineTable[270 - angle];
        } else
        {
            return sineTable[angle - 270];
        }
    }

    public static final int randomBelow(int i)
    {
        // i must be nonzero, or the modulo throws ArithmeticException.
        return Math.abs(random.nextInt()) % i;
    }

    public static int randomInRangeInclusive(int min, int max)
    {
        if (max == min)
        {
            return min;
        } else
        {
            // Both ends are included, so the span is max - min + 1: with min 2 and max 4, the
            // result is 2, 3 or 4.
            return min + Math.abs(random.nextInt()) % ((max - min) + 1);
        }
    }

    public static int randomInRangeExclusive(int min, int max)
    {
        if (max == min)
        {
            return min;
        } else
        {
            // max itself is never returned: with min 2 and max 4, the result is 2 or 3. max must
            // not be below min.
            return min + Math.abs(random.nextInt()) % (max - min);
        }
    }

    public static void resetBounds(int minMax[])
    {
        // Sets the minimums high and the maximums low, so the first point compared replaces all
        // four. The layout is {minX, minY, maxX, maxY}, matching setRect.
        minMax[0] = 1024;
        minMax[1] = 1024;
        minMax[2] = -1024;
        minMax[3] = -1024;
    }

    public static int clampToMax(int value, int max)
    {
        // Limits value to 0..max; for example, -3 gives 0 and 12 with max 10 gives 10.
        if (value < 0)
        {
            return 0;
        }
        if (value > max)
        {
            return max;
        } else
        {
            return value;
        }
    }

    // Normalizes a 16.16 fixed-point vector in place and returns its former length.
    public static int normalizeVector(int v[])
    {
        int x = v[0];
        int y = v[1];
        int mag;
        // Only the integer parts are used for the length, so the integer parts must keep x*x + y*y
        // within int range.
        x >>= 16;
        y >>= 16;
        // For example, (3<<16, 4<<16) gives sqrt(25) = 5 and mag = 5<<16. Each component then
        // becomes (c<<16)/mag, so x becomes 39321 (0.6). The function returns 327680.
        mag = sqrtInt(x * x + y * y) << 16;
        // A zero length leaves the vector unchanged and returns 0.
        if (mag != 0)
        {
            v[0] = (int) (((long) v[0] << 16) / mag);
            v[1] = (int) (((long) v[1] << 16) / mag);
        }
        return mag;
    }

    public static int vectorLength(int x, int y)
    {
        // Squares in long, so components up to int range do not overflow; the result is the
        // integer root from sqrtLong.
        return (int) sqrtLong((long) x * (long) x + (long) y * (long) y);
    }

    // Newton iteration; stops once the estimate no longer converges.
    public static long sqrtLong(long x)
    {
        if (x == 0L)
            return 0L;
        // Starts from half of x and returns as soon as a step fails to shrink the change. For x =
        // 10, the guess goes 5, then 3, then 3 with a change of 0, and the next change of 0 is not
        // smaller, so it returns 3.
        long guess = x + 1L >> 1;
        long lastDelta = guess;
        while (true)
        {
            // Keeps the division from seeing a zero guess when x is 1.
            if (guess == 0L)
                guess = 1L;
            long next = guess + x / guess >> 1;
            long delta = Math.abs(next - guess);
            if (delta >= lastDelta)
                return guess;
            lastDelta = delta;
            guess = next;
        }
    }

    public static int sqrtInt(int x)
    {
        if (x == 0)
            return 0;
        // Same Newton loop as sqrtLong, but in int arithmetic.
        int guess = x + 1 >> 1;
        long lastDelta = guess;
        while (true)
        {
            if (guess == 0)
                guess = 1;
            int next = guess + x / guess >> 1;
            int delta = Math.abs(next - guess);
            if (delta >= lastDelta)
                return guess;
            lastDelta = delta;
            guess = next;
        }
    }

    public static int angleOf(int x, int y)
    {
        // A zero x skips the hypotenuse and returns 0 for y of zero or more, and 180 otherwise.
        if (x == 0)
        {
            if (y >= 0)
            {
                return 0;
            } else
            {
                return 180;
            }
        }
        // The arguments are swapped into approxHypot, which does not matter because it is
        // symmetric. The ratio y/h below is a 16.16 fraction passed to findAngleIndex.
        int h = approxHypot(y, x);
        if (h == 0)
            return 0;
        // The signs of x and y choose the quadrant: the first branch returns plus or minus the
        // table angle, and the lower half is offset from 180 or -180.
        if (y >= 0)
        {
            if (x > 0)
                return findAngleIndex(Math.abs((y << 16) / h));
            else
                return -findAngleIndex(Math.abs((y << 16) / h));
        }
        if (x > 0)
            return 180 - findAngleIndex(Math.abs((y << 16) / h));
        else
            return findAngleIndex(Math.abs((y << 16) / h)) - 180;
    }

    // Approximates sqrt(x*x + y*y) with shifts only.
    public static int approxHypot(int x, int y)
    {
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        int a;
        int b;
        if (x < y)
        {
            a = y;
            b = x;
        } else
        {
            a = x;
            b = y;
        }
        // Weights the larger side by (256+8-16-2)/256 = 246/256 and the smaller by
        // (128-32+8-2)/256 = 102/256. For example, (3, 4) gives (984 + 306) >> 8 = 5.
        return (a << 8) + (a << 3) - (a << 4) - (a << 1) + (b << 7) - (b << 5) + (b << 3) - (b << 1) >> 8;
    }

    private static int findAngleIndex(long x)
    {
        // Ratios of 1.0 or more give 0 and ratios of zero or less give 90; anything else is
        // matched against the neighbours of each table entry, and -1 is returned when no entry
        // matches.
        if (x >= 65536L)
            return 0;
        if (x <= 0L)
            return 90;
        int len = sineTable.length - 1;
        for (int i = 1; i < len; i++)
            if (sineTable[i - 1] > x && sineTable[i + 1] < x)
                return i;

        return -1;
    }

    public static boolean circleIntersectsRect(int rectX, int rectY, int rectWidth, int rectHeight, int circleCenterX, int circleCenterY, int circleRadius)
    {
        // Adds the squared distance along each axis from the circle centre to the rectangle, using
        // zero when the centre lies within that axis span.
        int separation = 0;

        int rectRight = rectX + rectWidth;
        int deltaFromLeft = circleCenterX - rectX;
        if (circleCenterX > rectRight)
        {
            int deltaFromRight = deltaFromLeft - rectWidth;
            separation = separation + deltaFromRight * deltaFromRight;
        } else if (circleCenterX < rectX)
        {
            separation = separation + deltaFromLeft * deltaFromLeft;
        }

        int rectBottom = rectY + rectHeight;
        int deltaFromTop = circleCenterY - rectY;
        if (circleCenterY > rectBottom)
        {
            int deltaFromBottom = deltaFromTop - rectHeight;
            separation += deltaFromBottom * deltaFromBottom;
        } else if (circleCenterY < rectY)
        {
            separation += deltaFromTop * deltaFromTop;
        }

        // The result is true when the squared separation is at most the squared radius, that is,
        // when the centre is within circleRadius of the rectangle. For example, with radius 2 a
        // centre 1 right of the right edge and 1 below the bottom adds 1 + 1 = 2, which returns true.
        if (separation <= circleRadius * circleRadius)
            return true;
        else
            return false;
    }


    public static boolean rectOverlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
    {
        // Edges that only touch do not count: a = (0, 0, 10, 10) and b = (10, 0, 5, 5) return
        // false because 0 + 10 <= 10.
        if (ay + ah <= by)
        {
            return false;
        }
        if (ay >= by + bh)
        {
            return false;
        }
        if (ax + aw <= bx)
        {
            return false;
        }
        if (ax >= bx + bw)
        {
            return false;
        }
        return true;
    }

    // Returns the angle of (x, y) with a full turn mapped to 0..0xffff.
    static int atan2Fixed(int x, int y)
    {
        // Vectors very near the origin return 0 instead of an unstable ratio.
        if (Math.abs(x) + Math.abs(y) < 6)
        {
            return 0;
        }
        int result;
        // Divides the smaller component by the larger so the ratio stays within plus or minus 1.
        // The other quadrants are offset by 0x4000 (a quarter turn) or 0x8000 (a half turn).
        if (y >= 0)
        {
            if (Math.abs(y) >= Math.abs(x))
            {
                result = atanFixed((int) (((long) x << 16L) / y));
            } else
            {
                result = -atanFixed((int) (((long) y << 16L) / x)) + (x >= 0 ? 0x4000 : -0x4000);
            }
        } else if (Math.abs(y) >= Math.abs(x))
        {
            result = atanFixed((int) (((long) x << 16L) / y)) + 0x8000;
        } else
        {
            result = -atanFixed((int) (((long) y << 16L) / x)) + (x >= 0 ? 0x4000 : -0x4000);
        }
        // Masking wraps negative results into 0..0xffff; for example, -0x4000 becomes 0xc000.
        return result & 0xffff;
    }

    private static int atanFixed(int fixedRatio)
    {
        int result;
        // Ratios beyond plus or minus 1.0 use atan(r) = ±quarter turn - atan(1/r), where
        // 0x100000000 / r is 1/r in 16.16.
        if (fixedRatio > 65536)
        {
            result = 0x4000 - atanPolynomial((int) (0x100000000L / fixedRatio));
        } else if (fixedRatio < -65536)
        {
            result = -16384 - atanPolynomial((int) (0x100000000L / fixedRatio));
        } else
        {
            result = atanPolynomial(fixedRatio);
        }
        return result & 0xffff;
    }

    // Polynomial approximation of atan for a 16.16 fixed-point ratio in [-1, 1].
    private static int atanPolynomial(int fixed)
    {
        // Horner evaluation in x squared, with every product shifted back down by 16 bits.
        int squared = (int) (((long) fixed * (long) fixed) >> 16L);
        int poly = (int) ((1363L * (long) squared) >> 16L);
        poly -= 5577;
        poly = (int) (((long) poly * (long) squared) >> 16L);
        poly += 11803;
        poly = (int) (((long) poly * (long) squared) >> 16L);
        poly -= 21639;
        poly = (int) (((long) poly * (long) squared) >> 16L);
        poly += 65522;
        // The coefficients sum to about 51472, roughly pi/4 in 16.16. Dividing radians by 411774,
        // about 2*pi in 16.16, converts them to a fraction of a turn, so a ratio of 1.0 gives
        // about 0x2000, an eighth of a turn.
        poly = (int) (((long) (int) (((long) poly * (long) fixed) >> 16L) << 16L) / 411774L);
        return poly;
    }
    
    private void drawScreen(Painter g)
    {
        // Phases listed together share the world render and overlays; phases 4 and 14 have their
        // own layouts. Every phase then reaches drawSoftkeyIcons and the clearing of dirtyFlags.
        switch (currentPhase)
        {
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 15:
        case 16:
            GameWorld.renderGame(g);
            // Mode 17 shows the world alone, with no overlays.
            if (currentMode == 17)
            {
                break;
            }

            // The minimap is drawn while a cancel is pending or while panelOffset is at -52 or
            // above.
            if (minimapOpen || (!minimapOpen && panelOffset >= -52))
            {
                drawMinimap(g);
            }
            // The compact layout draws two 30 px black fillRectangle bars at the top and bottom of
            // the 176x220 screen instead of the HUD.
            if (isCompactLayout)
            {
                g.setColor(0);
                g.fillRectangle(0, 0, 176, 30);
                g.fillRectangle(0, 190, 176, 30);
            } else
            {
                drawHud(g);
            }
            if (currentPhase == 7 && activeLabel != null)
            {
                drawPanel(g, activeLabel, pendingX, 5, 110, false);
            }
            if (currentPhase == 13 && activeUnit.attributes[15] == 24 && Sprite.paused && Sprite.firstActor != null)
            {
                // Target coordinates are 16.16 and are shifted down to pixels, then made relative
                // to the camera.
                sprites[6].drawRow(3 + Sprite.firstActor.attributes[3], (Sprite.targetX >> 16) - GameWorld.cameraX, (Sprite.targetY >> 16) - GameWorld.cameraY, 0);
            }
            if (currentPhase == 15)
            {
                DataTable.applyFontState(mainFont);
                int lineHeight = DataTable.getLineHeight();

                // The info box is 80 px plus one line tall, starting at y 63, and the last text
                // line is placed one line above its bottom.
                int infoHeight = lineHeight + 80;
                drawPanelRegion(g, 0xbf051222, 0, 63, 176, infoHeight);
                drawWrappedGlyph(212, 88, 103, 163, 3, numberFont);
                drawWrappedGlyph(12, 88, (infoHeight + 63) - lineHeight, 163, 3, mainFont);

                DataTable.applyFontState(mainFont);
                // Glyph 114 is drawn twice, followed by the 1-based lastTurnTeam and then the
                // 1-based currentTeam, built in captionText.
                glyphText = DataTable.textForIndex(114, glyphText);
                captionText.clear();
                captionText.append(glyphText);
                captionText.append(" ");
                captionText.append(lastTurnTeam + 1);
                DataTable.drawText(captionText, 88, 83, 3);
                captionText.clear();
                captionText.append(glyphText);
                captionText.append(" ");
                captionText.append(currentTeam + 1);
                DataTable.drawText(captionText, 88, 113, 3);
            }
            if (currentPhase == 2)
            {
                int canvasX = 0;
                int canvasY = 0;
                DataTable.applyFontState(mainFont);
                // Each set bit i of bubbleMask shows bubble i, which uses glyph 208 + i. Bit 2 is
                // also skipped while windSpeed is 0.
                for (int i = 0; i < 3; i++)
                {
                    if ((bubbleMask & 1 << i) == 0 || (i == 1 && currentPhase == 12) || (i == 2 && windSpeed == 0))
                    {
                        continue;
                    }
                    switch (i)
                    {
                    case 0:
                        // Bubble 0 follows the player: its 16.16 position is made relative to the
                        // camera and lifted 42 px above it.
                        canvasX = (activeUnit.posX >> 16) - GameWorld.cameraX;
                        canvasY = (activeUnit.posY >> 16) - GameWorld.cameraY - 17 - 25;
                        break;

                    case 1:
                        canvasX = 138;
                        canvasY = 190;
                        break;

                    case 2:
                        canvasX = 88;
                        canvasY = 200;
                        break;
                    }
                    glyphText = DataTable.textForIndex(i + 208, glyphText);
                    int textWidth = DataTable.getTextWidth(glyphText);
                    bodySizes = DataTable.wrapText(glyphText, bodySizes, 100, (short) 124);
                    // The box height is the wrapped text height plus 22 px of padding, and the box
                    // sits directly above canvasY.
                    int textHeight = bodySizes[0] * DataTable.getLineHeight();
                    int boxHeight = textHeight + 22;
                    int boxY = canvasY - boxHeight;

                    // keep the bubble inside the 176x220 screen
                    if (textWidth < 100)
                    {
                        // A narrow bubble is centred on its own text width: for example, canvasX
                        // 10 with width 60 gives 10 - 30 < 0, so canvasX becomes 30.
                        if (canvasX - textWidth / 2 < 0)
                        {
                            canvasX = textWidth / 2;
                        }
                        if (boxY - textHeight / 2 < 0)
                        {
                            boxY = textHeight / 2;
                        }
                        if (canvasX - textWidth / 2 + textWidth > 176)
                        {
                            canvasX = 176 - textWidth / 2;
                        }
                        if (boxY - textHeight / 2 + boxHeight > 220)
                        {
                            boxY = 220 + textHeight / 2 - boxHeight;
                        }

                        drawWrappedText(glyphText, canvasX, boxY + 5, 100, 3);
                        // The tail sprite is placed two lines plus 5 px below the box top.
                        canvasY = boxY + (2 * DataTable.getLineHeight() + 5);
                        sprites[9].drawRow(51, canvasX, canvasY, 0);
                    } else
                    {
                        // Wide text wraps at 100 px, so the bubble is treated as 100 wide and
                        // centred between 50 and 126.
                        if (canvasX - 50 < 0)
                        {
                            canvasX = 50;
                        }
                        if (boxY - textHeight / 2 < 0)
                        {
                            boxY = textHeight / 2;
                        }
                        if (canvasX - 50 + 100 > 176)
                        {
                            canvasX = 126;
                        }
                        if (boxY - textHeight / 2 + boxHeight > 220)
                        {
                            boxY = 220 + textHeight / 2 - boxHeight;
                        }

                        drawWrappedText(glyphText, canvasX, boxY + 5, 100, 3);
                        canvasY = boxY + (textHeight + 11);
                        sprites[9].drawRow(51, canvasX, canvasY, 0);
                    }
                }

            }
            break;
            
        case 4:
        {
            GameWorld.renderGame(g);
            int x = 0;
            int y = 0;
            g.setColor(0x054f77);
            g.fillRectangle(0, 0, 176, 220);
            g.setColor(0x0788ff);
            g.fillRoundRectangle(3, 3, 170, 214, 5, 5);
            sprites[9].drawRow(56, 88, 0, 0);
            // Draws a 6x6 grid of 27 px cells with 1 px gaps, starting at (17, 37): item 7 sits in
            // column 1, row 1, at (45, 65).
            for (int i = 0; i <= 35; i++)
            {
                int cellX = 17 + i % 6 * 27 + i % 6;
                int cellY = 37 + (i / 6) * 27 + (i / 6);
                
                sprites[10].drawRow(36, cellX, cellY, 0);
                if (menuCursor == i)
                {
                    x = cellX;
                    y = cellY;
                }
                // Cells with a nonzero count show their icon. The count is printed only when it is
                // positive, and while the player's subType is 25 only items passing isSpecialKey
                // are shown.
                if (actionTable[currentTeam][i] != 0)
                {
                    if (activeUnit == null || activeUnit.subType != 25 || isSpecialKey((byte) i))
                    {
                        sprites[10].drawRow(i, cellX, cellY, 0);
                        captionText.clear();
                        captionText.append(" x");
                        if (actionTable[currentTeam][i] > 0)
                        {
                            captionText.append(actionTable[currentTeam][i]);
                            drawTextInFont(captionText, cellX - 20, cellY - 18, 0, countLabel);
                        }
                    }
                    if (menuCursor == i)
                    {
                        captionText.clear();
                        // The selected item's label is written centred along the top edge.
                        captionText.append(getLabel(i));
                        drawTextInFont(captionText, 88, 0, 3, labelFont);
                    }
                }
            }

            // the selected cell is drawn again on top
            if (actionTable[currentTeam][menuCursor] != 0)
            {
                // The selected cell gets a frame drawn over it, using frame 37 when the cell holds
                // items and frame 38 when it is empty.
                sprites[10].drawRow(37, x, y, 0);
                sprites[10].drawRow(menuCursor, x, y, 0);
                captionText.clear();
                captionText.append(" x");
                if (actionTable[currentTeam][menuCursor] > 0)
                {
                    captionText.append(actionTable[currentTeam][menuCursor]);
                    drawTextInFont(captionText, x - 20, y - 18, 0, countLabel);
                }
            } else
            {
                sprites[10].drawRow(38, x, y, 0);
            }
            
            drawHud(g);
            break;
        }

        case 14:
        {
            GameWorld.renderGame(g);
            // While an end turn is requested, bars are drawn over the top and bottom 55 px and the
            // sprite of the pending action is drawn clipped to the band between them.
            if (endTurnRequested)
            {
                drawPanelRegion(g, 0xff051222, 0, 0, 176, 55);
                drawPanelRegion(g, 0xff051222, 0, 165, 176, 55);
            }
            drawWrappedGlyph(12, 88, 211, 163, 3, mainFont);
            
            if (endTurnRequested)
            {
                Sprite sprite;

                sprite = GameWorld.sprites[GameWorld.followIndex];
                g.setClip(0, 55, 176, 110);
                sprite.draw(g);
                // The clip is restored to the full 176x220 screen so that later drawing is not
                // cut.
                g.setClip(0, 0, 176, 220);
               
                DataTable.getTextWidth(glyphText);
                
                captionText.clear();
                captionText.append(" ");
                // The caption glyph steps with Sprite.team2Style, starting from index 88.
                glyphText = DataTable.textForIndex(88 + Sprite.team2Style, glyphText);
                captionText.append(glyphText);

                drawTextInFont(captionText, 88, 55, 36, labelFont2);
            } else
            {
                if (minimapOpen || (!minimapOpen && panelOffset >= -52))
                {
                    drawMinimap(g);
                }
                // The dialog box shows only when auto battle is off and dialog text is set.
                if (!practiceStage && dialogText != null)
                {
                    drawPanelRegion(g, 0xbf051222, 0, 150, 176, 40);
                    DataTable.applyFontState(textFont);
                    drawWrappedText(dialogText, 88, 170, 161, 3);
                }
            }
            break;
        }
        }
        
        // The second HUD layer is drawn for every phase, including phases that match no case.
        drawSoftkeyIcons(g);    
        // Marks the screen as redrawn.
        dirtyFlags = 0;
    }

    /*
     * Runs one frame of a turn-based battle screen, with every piece of state kept in static fields
     * that all instances share. updateFrame first handles the dialog that can be dismissed and the
     * forced switch to phase 7. It then branches on currentPhase, reading held input masks through
     * GameCanvas.isHeld and driving activeUnit, the Sprite statics and world. setScreen moves the
     * flow to another phase, and that phase's case runs from the next frame on. Cases that break fall
     * into a shared tail that ticks world, slides the panels and checks the global menu mask, while
     * cases that return skip that tail. recordCombo keeps a separate 36-bit progress mask that only
     * grows during practiceStage.
     */


    /**
     * Called once per frame. The shared tail at the end runs only for cases that break, because
     * phases 1, 3 and 14 can return early.
     */
    private void updateFrame() {
        screenTimer++;

        // Checked again every frame, so phase 7 stays forced for as long as commandStackTop is not
        // negative.
        if (commandStackTop >= 0 && currentPhase != 7) {
            setScreen(7);
        }

        if (dialogText != null) {
            // Command flag bit 0x200 dismisses the dialog and resets the hover row, the last Y and
            // the timer.
            if ((Sprite.commandFlags & 0x200) != 0) {
                dialogText = null;
                hoverIndex = -1;
                dialogTextId = -1;
                resetTimer(-1);
            }
            // After 3500 ms with no drag, one selection is popped on its own. The dialogText
            // check is repeated because the branch above may have just cleared it.
            if (GameCanvas.getElapsedTime() - dialogShownTime > 3500L && !dialogPinned && dialogShownTime != 0L && dialogText != null) {
                popSelection(1);
            }
        }

        // Cleared on every frame, so only a phase 5 focus change leaves it set, and then only for
        // the rest of that frame.
        skipUpdate = false;
        switch (currentPhase) {

            case 1: {

                // While the camera is not ready, phase 1 does nothing. Once it is ready, a focus
                // that differs from themeTileSet first moves the camera there and returns.
                if (GameWorld.cameraSnap) {
                    if (GameWorld.followIndex != activeUnitIndex) {
                        GameWorld.setCameraState(4);
                        GameWorld.cameraSnap = false;
                        GameWorld.followSprite(activeUnitIndex);
                        return;
                    }
                    GameWorld.startPhase();
                    GameWorld.startAutoPhase();

                    // Because isClickPending is true in the second term, this returns only when
                    // nothing blocks, a click is pending and no more than 3500 ms have passed
                    // since lastActionTime. For example, with lastActionTime 1000, an elapsed time
                    // of 4000 stays here and 4600 goes on to phase 2.
                    if (!isBlocked() && isClickPending && (!isClickPending || GameCanvas.getElapsedTime() - lastActionTime <= 3500L))
                        return;

                    resetTimer(-1);

                    setScreen(2);

                    // A kind-1 player whose attributes[12] is 0 gets event 50 on the way into
                    // phase 2.
                    if (activeUnit != null && activeUnit.type == 1 && activeUnit.attributes[12] == 0) {
                        activeUnit.handleEvent((byte) 50);
                    }
                }
                break;
            }

            case 2: {
                // Phase 2 stands still while Sprite.windSettingOpen or Sprite.fastForward is set.
                if (Sprite.windSettingOpen || Sprite.fastForward)
                    break;

                resetTimer(-1);

                if (activeUnitIndex == -1) {
                    startNextTurn();
                }

                // Counts the frames of this phase without input (every key handler below resets
                // it); after 200 the hurry bubble shows.
                if (++idleTicks > 200) {
                    showHintBubble(1);
                    idleTicks = 0;
                }

                readUnitInput();

                if (playerHeld)
                    break;

                // The nineKeyMask acts only for a live, unpaused player with attributes[12]
                // equal to 1, no world action running, and currentMode not 17.
                if (GameCanvas.isHeld(nineKeyMask) && !Sprite.paused && activeUnit != null && activeUnit.attributes[12] == 1 && !GameWorld.actionRunning && currentMode != 17) {
                    idleTicks = 0;

                    // When blocked, event type 63 fires and the whole selection stack is emptied
                    // before the dialog is cleared.
                    if (isBlocked()) {
                        GameWorld.triggerEventsOfType((short) 63, activeUnit, true);
                        while (hoverIndex >= 0) {
                            popSelection(1);
                        }
                        dialogText = null;
                    }

                    // Subtypes 34 and 27 always take action 17. Subtypes 1 and 3 take it only
                    // while actionsUsed is below maxActions().
                    if (activeUnit.subType == 34 || activeUnit.subType == 27 ||
                            (actionsUsed < activeUnit.maxActions() && (activeUnit.subType == 1 || activeUnit.subType == 3))) {
                        activeUnit.setAction((byte) 17);
                    }
                }

                if (GameCanvas.isHeld(32)) {
                    idleTicks = 0;

                    // Subtype 17 opens the menu only when no actions are left. Every subtype also
                    // needs either actionsUsed at 0 or practice (GameWorld.practiceMode), where the
                    // unit keeps its turn and tries one action after another.
                    if (!GameWorld.menuBlocked && (activeUnit.subType == 1 || activeUnit.subType == 3
                            || activeUnit.subType == 27 || activeUnit.subType == 34
                            || (activeUnit.subType == 17 && actionsUsed == 0))
                            && (actionsUsed == 0 || GameWorld.practiceMode) &&
                            activeUnit.attributes[12] == 1) {
                        setScreen(4);
                    }
                }
                break;
            }

            case 3: {

                if (playerHeld) {
                    readUnitInput();
                    break;
                }
                // Confirming with mask 4112 copies the world view position into the Sprite target
                // fields.
                if (GameCanvas.isHeld(4112)) {
                    if (activeUnit != null && activeUnit.type == 1) {
                        Sprite.targetX = GameWorld.viewX;
                        Sprite.targetY = GameWorld.viewY;
                        if (activeUnit.attributes[15] == 6) {
                            // The marker is created only once and placed at the target converted
                            // to 16.16 fixed point with << 16.
                            if (Sprite.markerSprite == null) {
                                Sprite.markerSprite = GameWorld.allocSprite(4);
                                Sprite.markerSprite.init(4, Sprite.targetX << 16, Sprite.targetY << 16);
                                Sprite.markerSprite.setMode(6);
                                Sprite.paused = false;
                                Sprite.clearFlags();
                            }
                        }

                        if (activeUnit.subType == 17) {
                            // posX and posY are 16.16 fixed point, so >> 16 gives pixels. For
                            // example, target (100, 50) against a player at pixel (150, 120) gives
                            // distances of 50 and 70, inside the 88 by 110 box, so a pause is
                            // requested.
                            if (Math.abs(Sprite.targetX - (activeUnit.posX >> 16)) < 88 &&
                                    Math.abs(Sprite.targetY - (activeUnit.posY >> 16)) < 110) {
                                GameWorld.pauseRequested = true;
                                setScreen(2);
                            } else {
                                GameWorld.pauseRequested = false;
                                setScreen(2);
                            }
                            return;
                        }

                        // attributes[15] equal to 6 picks action 3, and every other value picks
                        // action 4.
                        if (activeUnit.attributes[15] == 6)
                            activeUnit.setAction((byte) 3);
                        else
                            activeUnit.setAction((byte) 4);

                        // Types 14, 17 and 28 stay in phase 3 after the action is set.
                        if (activeUnit.attributes[15] != 14 && activeUnit.attributes[15] != 17 && activeUnit.attributes[15] != 28)
                            setScreen(2);
                        return;
                    }
                } else if (GameCanvas.isHeld(2052) || GameCanvas.isHeld(8200)) {
                    // Only subtype 3 takes a direction. Types 28, 17, 14 and 6 always face 1, and
                    // the rest follow whichever of the two masks is held.
                    if (activeUnit.subType == 3) {
                        if (activeUnit.attributes[15] == 28 || activeUnit.attributes[15] == 17
                                || activeUnit.attributes[15] == 14 ||
                                activeUnit.attributes[15] == 6) {
                            Sprite.direction = 1;
                        } else {
                            if (GameCanvas.isHeld(2052)) {
                                Sprite.direction = 1;
                            } else if (GameCanvas.isHeld(8200)) {
                                Sprite.direction = -1;
                            }
                        }
                    }
                }

                // Leaving back to phase 2 needs the nineKeyMask without mask 256 or 1024 held at
                // the same time.
                if (GameCanvas.isHeld(nineKeyMask) && !Sprite.paused && activeUnit != null && (activeUnit.attributes[12] == 1) && !GameCanvas.isHeld(256) && !GameCanvas.isHeld(1024) &&
                        currentMode != 17) {
                    idleTicks = 0;
                    setScreen(2);
                    minimapOpen = false;
                } else if (GameCanvas.isHeld(32) && (!isBlocked() || activeUnit.subType != 17) && currentMode != 18 && currentMode != 17) {
                    idleTicks = 0;
                    if (actionsUsed == 0) {
                        if (activeUnit != null && activeUnit.type == 1 && activeUnit.attributes[12] == 1 && !Sprite.fastForward) {
                            setScreen(4);
                        }
                    }
                }
                break;
            }

            case 4: {
                isHintVisible = false;
                if (playerHeld)
                    break;
                // confirmFlag slides the panel toward 0. Otherwise it slides toward 168 and the
                // menu closes once it arrives. For example, 0, 33, 66, 99, 132 and 165 take six
                // frames, then 198 reaches the limit and leads to phase 2.
                if (panelBottom > 0 && confirmFlag) {
                    panelBottom -= 33;
                    if (panelBottom < 0)
                        panelBottom = 0;
                } else if (panelBottom < 168 && !confirmFlag) {
                    panelBottom += 33;
                    if (panelBottom >= 168)
                        setScreen(2);
                }

                if (GameCanvas.isHeld(2052)) {
                    // In column 0, moving left wraps to column 5 of the same row, so cell 6 goes
                    // to 11. Any other cell goes down by one, so 8 goes to 7.
                    if (menuCursor % 6 == 0)
                        menuCursor += 5;
                    else menuCursor--;
                } else if (GameCanvas.isHeld(8200)) {
                    if (menuCursor % 6 != 0) {
                        // For cell 6r+c, the expression is 5r+c, which divides by 5 only when c is
                        // 5 because column 0 goes to the outer else. The last column therefore
                        // wraps to column 0, for example 11 to 6, and column 0 steps to 1.
                        if ((menuCursor - (menuCursor / 6)) % 5 == 0)
                            menuCursor -= 5;
                        else menuCursor++;
                    } else menuCursor++;
                } else if (GameCanvas.isHeld(32770)) {
                    // Vertical moves change the cell by a whole row of 6, and the wrap below
                    // brings the result back into 0 to 35.
                    menuCursor += 6;
                } else if (GameCanvas.isHeld(513)) {
                    menuCursor -= 6;
                }

                // the cursor wraps around the 36 menu cells
                if (menuCursor < 0)
                    menuCursor += 36;
                else if (menuCursor >= 36)
                    menuCursor -= 36;
                if (GameCanvas.isHeld(4112)) {
                    idleTicks = 0;
                    if (activeUnit.subType == 25) {
                        // Subtype 25 sends the cell through tryCommand, and the others use
                        // tryOrder. currentPhase is checked again so that phase 2 is set only if
                        // the phase is still 4 after the call.
                        if (activeUnit.tryCommand(menuCursor)) {
                            if (currentPhase == 4)
                                setScreen(2);
                        }
                    } else if (activeUnit.tryOrder(menuCursor)) {
                        if (currentPhase == 4) {
                            // Some cells also set GameWorld.pauseRequested before the return to
                            // phase 2.
                            if (menuCursor == 5 || menuCursor == 14 || menuCursor == 102 || menuCursor == 24)
                                GameWorld.pauseRequested = true;
                            setScreen(2);
                        }
                        // After a successful order, subtypes 27 and 34 take action 1 unless
                        // attributes[15] is already 34 or 35 respectively.
                        if ((activeUnit.subType == 27 && activeUnit.attributes[15] != 34) || (activeUnit.subType == 34 && activeUnit.attributes[15] != 35))
                            activeUnit.setAction((byte) 1);
                    }
                    if (activeUnit != null && isTypeFlagged(menuCursor)) {
                        activeUnit.attributes[22] = 40;
                    }
                    if (activeUnit != null) {
                        byte type = activeUnit.attributes[15];

                        // The effect type is attributes[15], but subtype 17 always counts as 33
                        // and a pending cancel counts as 37.
                        if (activeUnit.subType == 17)
                            type = 33;
                        else if (minimapOpen)
                            type = 37;
                        switch (type) {
                            case 0:
                                showHintBubble(2);
                                break;
                            case 1:
                                showMessageOnce(4);
                                break;
                            case 2:
                                showMessageOnce(512);
                                break;
                            case 5:
                                showMessageOnce(256);
                                break;
                            case 7:
                            case 25:
                                showMessageOnce(8);
                                break;
                            case 8:
                                showHintBubble(2);
                                break;
                            case 20:
                            case 26:
                                showMessageOnce(128);
                                break;
                            case 33:
                                showMessageOnce(64);
                                break;
                            case 37:
                                showMessageOnce(32);
                                break;
                            default:
                                break;
                        }
                        // Types that isSpecialType accepts also call showHintBubble(0), on top of any
                        // case above.
                        if (isSpecialType(type)) {
                            showHintBubble(0);
                        }
                    }
                } else if (GameCanvas.isHeld(32)) {
                    // Clearing confirmFlag makes the panel slide shut on the next frames.
                    confirmFlag = false;
                    // Types 14, 5, 11, 24, 17, 28 and 6 return to previousPhase, and all others
                    // return to phase 2.
                    if (activeUnit != null && activeUnit.attributes[15] != 14
                            && activeUnit.attributes[15] != 5 && activeUnit.attributes[15] != 11
                            && activeUnit.attributes[15] != 24 && activeUnit.attributes[15] != 17
                            && activeUnit.attributes[15] != 28 && activeUnit.attributes[15] != 6) {
                        setScreen(2);
                    } else
                        setScreen(previousPhase);
                }
                break;
            }

            case 5: {
                readUnitInput();

                // The scan runs only from the third frame of the idle count on.
                if (++idleTurns > 2) {

                    int lowestClass = 200;
                    int lowestIndex = 0;
                    int priorityClass = 0;

                    for (int i = 0; i < GameWorld.spriteSlots; i++) {
                        if ((GameWorld.sprites[i].flags & 0x18) != 0) continue;

                        // Finds the lowest priority class at or below 200 among sprites with
                        // neither flag bit 0x08 nor 0x10. Because equal values still replace it,
                        // the later index wins a tie: classes [3, 3] give lowestIndex 1.
                        if ((priorityClass = GameWorld.sprites[i].getPriorityClass()) > lowestClass) continue;
                        lowestClass = priorityClass;
                        lowestIndex = i;
                    }

                    // The damage pass runs only when no scanned sprite has a class below 6.
                    if (lowestClass >= 6) damagePassActive = true;
                    else damagePassActive = false;
                    boolean damageSettled = false;
                    if (damagePassActive) {
                        if (damageSpriteIndex == -1) {
                            damageSpriteIndex = GameWorld.firstSpriteIndex;
                        }
                        // A sprite qualifies when it is visible, kind 1, not busy and has pending
                        // damage in params[9].
                        if ((GameWorld.sprites[damageSpriteIndex].flags & 0x18) == 0 &&
                                GameWorld.sprites[damageSpriteIndex].type == 1
                                && GameWorld.sprites[damageSpriteIndex].params[9] > 0 && !GameWorld.sprites[damageSpriteIndex].isOutOfPlay()) {

                            // On the first qualifying frame, stampedFrame is stamped and frame 3 is
                            // shown. The damage lands once more than 5 frames have passed.
                            if (stampedFrame == 0) {
                                stampedFrame = frameCounter;
                                GameWorld.sprites[damageSpriteIndex].tagLook = 3;
                            } else {
                                if (frameCounter - stampedFrame > 5) {
                                    // matchVariant equal to 3 kills outright. In gameMode 1 so does
                                    // every fifth round counted from difficulty: round 11 with
                                    // difficulty 1 gives 10 % 5 == 0.
                                    if (matchVariant == 3 || ((currentRound - difficulty) % 5 == 0 && gameMode == 1))
                                        GameWorld.sprites[damageSpriteIndex].hitPoints = 0;
                                    else
                                        GameWorld.sprites[damageSpriteIndex].hitPoints -= GameWorld.sprites[damageSpriteIndex].params[9];

                                    if (GameWorld.sprites[damageSpriteIndex].hitPoints <= 0) {
                                        GameWorld.sprites[damageSpriteIndex].hitPoints = 0;
                                    } else {
                                        if (GameWorld.sprites[damageSpriteIndex].attributes[17] == 1) {
                                            GameWorld.sprites[damageSpriteIndex].attributes[17] = 0;
                                        }
                                    }
                                    // The helper is placed at the sprite's pixel position and
                                    // carries the damage amount, and then the pending damage is
                                    // cleared so the sprite stops qualifying.
                                    Sprite sprite = GameWorld.createHelper((byte) 1,
                                            GameWorld.sprites[damageSpriteIndex].posX >> 16, GameWorld.sprites[damageSpriteIndex].posY >> 16);
                                    sprite.params[0] = GameWorld.sprites[damageSpriteIndex].params[9];
                                    GameWorld.sprites[damageSpriteIndex].params[9] = 0;
                                }
                            }
                        } else {
                            // A sprite that stops qualifying is passed over more than 10 frames
                            // after stampedFrame. When stampedFrame is 0 this happens as soon as
                            // frameCounter exceeds 10, so sprites that never qualified are skipped
                            // at once.
                            if (frameCounter - stampedFrame > 10) {
                                if (GameWorld.sprites[damageSpriteIndex].subType != 15)
                                    GameWorld.sprites[damageSpriteIndex].tagLook = 2;
                                else
                                    GameWorld.sprites[damageSpriteIndex].tagLook = 1;
                                damageSpriteIndex++;
                                stampedFrame = 0;
                            }
                        }
                        // after the last sprite, check whether any sprite still has damage pending
                        if (damageSpriteIndex >= GameWorld.firstSpriteIndex + GameWorld.spriteTotal) {
                            damageSpriteIndex = -1;
                            // damageSettled becomes true only on the frame the pass wraps, and only
                            // if no kind-1 sprite with pending damage is still idle.
                            damageSettled = true;
                            for (int i = GameWorld.firstSpriteIndex; i < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; i++) {
                                if ((GameWorld.sprites[i].flags & 0x18) != 0 || GameWorld.sprites[i].type != 1
                                        || GameWorld.sprites[i].params[9] <= 0)
                                    continue;
                                if (!GameWorld.sprites[i].isOutOfPlay()) {
                                    damageSettled = false;
                                    break;
                                }
                            }
                        }
                    }
                    // lowestIndex 0 counts as no candidate, just like lowestClass staying at 200. In
                    // either case the stall counter advances.
                    if (!(lowestClass >= 200 || lowestIndex == 0)) {
                        GameWorld.followSprite(lowestIndex);
                        idleTurns = 0;
                        skipUpdate = true;
                        stalledTurns = 0;
                    } else {
                        if (++stalledTurns >= 10) {
                            if (damageSettled && !playerHeld) {
                                // tauntStartTime is stamped so that phase 16 can time out after
                                // tauntDurationMs.
                                if (tauntPending && gameMode != 0 && gameMode != 2) {
                                    tauntStartTime = GameCanvas.getElapsedTime();
                                    setScreen(16);
                                    break;
                                }
                                setScreen(9);
                            }
                        }
                    }
                }
                break;
            }

            case 6: {
                boolean done;
                if (GameWorld.cameraSnap) {
                    if (pendingAttacker != null) {
                        // Clears flag bit 0x08 on the attacker once the camera is ready.
                        pendingAttacker.flags &= ~8;
                    }
                }

                // The target position is one pixel lower, since 65536 is 1 << 16 in 16.16 fixed
                // point.
                done = pendingAttacker != null && pendingAttacker.overlaps(GameWorld.focusSprite, pendingAttacker.posX,
                        pendingAttacker.posY + 65536);
                if (pendingAttacker != null && done) {
                    pendingAttacker = null;
                    // Remaining actions continue the turn in phase 2, and otherwise the flow goes
                    // back to phase 1.
                    if (actionsUsed > 0) {
                        GameWorld.enterPhaseTwo();
                        setScreen(2);
                    } else {
                        setScreen(1);
                    }
                }
                break;
            }
            case 7: {

                minimapOpen = false;

                // Confirming returns to previousPhase.
                if (GameCanvas.isHeld(4112) && currentPhase == 7) {
                    setScreen(previousPhase);
                }

                break;
            }

            case 9: {
                // Team totals are recounted only while no tooltip shows and practiceStage is off, and
                // only on the phase's first frame: the HUD paint also hides the bars after 2000 ms,
                // and a recompute then would restart them, so a blocked game would never leave
                // phase 9.
                if (!isTooltipShown && !practiceStage && screenTimer == 0) {
                    GameWorld.recountTeamTotals();
                }

                if (GameCanvas.getElapsedTime() - tooltipStartTime > 2000L) {
                    isTooltipShown = false;
                }

                // && binds tighter than ||, so the right-hand side, including the checkRoundOver call,
                // is evaluated only when practiceStage is on or something blocks.
                if (!practiceStage && !isBlocked() || !checkRoundOver() && !isTooltipShown) {
                    // A kind-1 player that can still act, with time left, no pending damage, not
                    // busy and active in the world, keeps the turn. Otherwise the flow goes to
                    // phase 10.
                    if (actionsUsed < activeUnit.maxActions() && GameWorld.timeoutLeft > 0L
                            && activeUnit != null && activeUnit.type == 1 &&
                            activeUnit.params[9] == 0 && !activeUnit.isOutOfPlay()
                            && GameWorld.spriteActive[activeUnit.index] == 1) {
                        if (!checkRoundOver()) {
                            GameWorld.enterPhaseTwo();
                            setScreen(2);
                        }
                        break;
                    }
                    setScreen(10);
                    endTurn();
                }
                break;
            }

            case 10: {

                // Each frame waits until processPendingUnit returns true.
                if (!processPendingUnit())
                    break;
                endTurn();
                if (GameCanvas.getElapsedTime() - tooltipStartTime > 2000L) {
                    checkRoundOver();
                }
                break;
            }
            case 11: {

                // Returns to phase 2 only once the camera is ready and more than endTurnTicks
                // frames have passed.
                if (GameWorld.cameraSnap && screenTimer > endTurnTicks) {
                    endTurnTicks = 0;
                    setScreen(2);
                }
                break;
            }

            case 12: {

                minimapOpen = false;

                // After 120 frames a block opens state 4 with menu 3 and saves history. Otherwise
                // the flow goes to state 9.
                if (screenTimer > 120) {
                    if (isBlocked()) {
                        setState(4);
                        pushHistory();
                        loadScreen(3);
                    } else {
                        setState(9);
                    }
                }
                break;
            }
            case 13: {
                if (!inputLocked) {

                    // When the world timer runs out, endTurn is called on each such frame
                    // unless practiceStage is on.
                    if (GameWorld.timeoutLeft <= 0L && !practiceStage)
                        endTurn();

                    if (GameCanvas.isHeld(8200)) {
                        Sprite unit;
                        // The two masks cycle through targets with findNextTarget(0) and
                        // findNextTarget(1), moving the focus and the Sprite target to the unit
                        // that is found.
                        if ((unit = GameWorld.findNextTarget(0)) != null) {
                            Sprite.selectedUnit = unit;
                            Sprite.targetX = unit.posX;
                            Sprite.targetY = Sprite.selectedUnit.posY;
                            GameWorld.followSprite(Sprite.selectedUnit.index);
                        }
                    } else if (GameCanvas.isHeld(2052)) {
                        Sprite unit;
                        if ((unit = GameWorld.findNextTarget(1)) != null) {
                            Sprite.selectedUnit = unit;
                            Sprite.targetX = unit.posX;
                            Sprite.targetY = Sprite.selectedUnit.posY;
                            GameWorld.followSprite(Sprite.selectedUnit.index);
                        }
                    } else if (GameCanvas.isHeld(4112)) {
                        if (activeUnit != null && (activeUnit.type == 1)) {

                            // Committing releases the old target, starts action 29 and locks input
                            // so this phase takes no more keys.
                            activeUnit.releaseTarget();
                            activeUnit.setAction((byte) 29);
                            inputLocked = true;
                            GameWorld.followSprite(activeUnit.index);
                        }
                        Sprite.paused = false;
                    } else if (GameCanvas.isHeld(32) && !Sprite.fastForward) {
                        minimapOpen = false;
                        setScreen(4);
                    }
                }
                break;
            }

            case 14: {

                if (practiceStage) {
                    endTurnRequested = false;
                    actionLocked = true;
                }

                if (endTurnRequested) {
                    Sprite focusedUnit = null;
                    if (GameWorld.followIndex != -1)
                        focusedUnit = GameWorld.sprites[GameWorld.followIndex];
                    if (focusedUnit != null)
                        focusedUnit.update();
                    if (GameCanvas.isHeld(4112)) {
                        endTurnRequested = false;
                    }
                    GameWorld.scrollTileWindow();
                    GameWorld.updateDirtyRegions();
                    return;
                }

                // Called here as well as in the tail because this case always returns before the
                // tail runs.
                updatePanelSlide();

                // Skipping reveals every unit that has bit 0x10 without bit 0x08, then switches
                // the camera to mode 22 with the first sprite as player.
                if (GameCanvas.isHeld(4144)
                        || practiceStage) {
                    for (int i = GameWorld.firstSpriteIndex; i < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; i++) {
                        if ((GameWorld.sprites[i].flags & 0x18) == 16) {
                            GameWorld.sprites[i].flags &= ~0x10;
                        }
                    }
                    GameWorld.cameraMode = 22;
                    activeUnit = GameWorld.sprites[GameWorld.firstSpriteIndex];
                    startNextTurn();
                    return;
                }

                for (int i = GameWorld.firstSpriteIndex; i < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; i++) {
                    Sprite unit;
                    if (GameWorld.spriteActive[i] == 1 && (unit = GameWorld.sprites[i]) != null && unit.type == 1) {
                        // The focused hidden unit starts a countdown of 6 once it is on screen.
                        // The same frame lowers it to 5, so the unit is released five frames later
                        // and marked -1 so that the countdown never starts again.
                        if (i == GameWorld.followIndex && (unit.flags & 0x18) == 16) {
                            if (unit.isInViewport() && unit.attributes[20] == 0)
                                unit.attributes[20] = 6;
                        }
                        // countdown before the unit is released
                        if (unit.attributes[20] > 1) {
                            unit.attributes[20]--;
                        } else if (unit.attributes[20] == 1) {
                            unit.flags &= ~0x10;
                            unit.setAnim(48);
                            unit.attributes[20] = -1;
                        }
                    }

                }

                // The focus moves on when nothing is focused or the camera has reached the focused
                // unit.
                if (!hintShown && (GameWorld.followIndex == -1 || GameWorld.cameraSnap)) {

                    // Starting at 0 makes the first pick the leftmost active sprite with a
                    // positive posX.
                    int position = 0;
                    if (GameWorld.followIndex != -1) {
                        Sprite selected = GameWorld.sprites[GameWorld.followIndex];
                        position = selected.posX;
                        if (gameMode == 1 && !actionLocked) {
                            if (selected.attributes[3] != 0 && stageRow != -1 && (comboMask & 1 << optionTable[stageRow][10]) == 0) {
                                endTurnRequested = true;
                                actionLocked = true;
                                comboMask |= (1 << optionTable[stageRow][10]);
                                return;
                            }
                        }
                    }
                    // nearest active sprite to the right of the current one
                    int next = -1;
                    for (int i = GameWorld.firstSpriteIndex; i < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; i++) {
                        if (GameWorld.spriteActive[i] == 1 &&
                                GameWorld.sprites[i].posX > position) {
                            if (next == -1 || GameWorld.sprites[i].posX - position <
                                    GameWorld.sprites[next].posX - position) {
                                next = i;
                            }
                        }
                    }

                    Sprite currentUnit = null;
                    if (GameWorld.followIndex != -1)
                        currentUnit = GameWorld.sprites[GameWorld.followIndex];

                    if (next != -1) {
                        // The focus moves only if there is no current unit, or if it is visible
                        // (no 0x10) and either not in animation 48 or ready.
                        if (currentUnit == null || (currentUnit.animIndex != 48 || currentUnit.isAnimDone())
                                && (currentUnit.flags & 0x10) == 0) {
                            GameWorld.followSprite(next);
                        }
                    } else {
                        // With no sprite to the right, the focus is cleared and hintShown starts
                        // the final camera move.
                        GameWorld.followIndex = -1;
                        GameWorld.cameraSnap = false;
                        hintShown = true;
                    }
                }

                if (hintShown) {
                    // x sits 88 pixels inside the right margin, and y centres a 220-pixel-high box
                    // in the space between the margins. For example, height 320 with margins of 20
                    // gives (320 - 20 - 20 - 220) / 2 = 30, so y = 50.
                    GameWorld.setCameraTarget(GameWorld.mapWidth - GameWorld.offsetX - 88, GameWorld.offsetY + (GameWorld.mapHeight - GameWorld.offsetY - GameWorld.borderSize - 220) / 2);
                }
                // This case ticks the world itself because it returns before the shared tail.
                GameWorld.tick();

                if (hintShown && GameWorld.cameraSnap) {
                    GameWorld.cameraMode = 22;
                    startNextTurn();
                    popSelection(1);
                }

                return;
            }

            case 15: {

                minimapOpen = false;

                if (GameCanvas.isHeld(4112)) {
                    if (!checkRoundOver()) {
                        startTurn();
                    }
                }
                break;
            }

            case 16: {
                // An unset difficulty skips straight to phase 9.
                if (difficulty == -1) {
                    setScreen(9);
                    break;
                }

                if (attackByComputer) {
                    switch (attackOutcome) {
                        case 1: {
                            // Action ids are a base plus ten per difficulty step, for example 215
                            // + 2 * 10 = 235. The call repeats on every frame spent in this phase.
                            queueAction(215 + difficulty * 10);
                            break;
                        }
                        case 2: {
                            queueAction(224 + difficulty * 10);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    switch (attackOutcome) {
                        case 0: {
                            queueAction(220 + difficulty * 10);
                            break;
                        }
                        case 1: {
                            queueAction(217 + difficulty * 10);
                            break;
                        }
                        case 2: {
                            queueAction(223 + difficulty * 10);
                            break;
                        }
                        default:
                            break;
                    }
                }

                // With tauntDurationMs at 2500, the phase ends 2500 ms after the stamp taken in phase
                // 5.
                if (GameCanvas.getElapsedTime() - tauntStartTime > tauntDurationMs) {
                    setScreen(9);
                }
                break;
            }
            default:
                break;
        }

        // Shared tail, reached only by cases that break.
        GameWorld.tick();
        updatePanelSlide();

        if (isHintVisible) {
            // During the first 6000 ms the panel rises 5 pixels a frame to 187, for example 205,
            // 200, 195, 190 and then 185 clamped to 187. After that it sinks back to 205 and
            // hides.
            if (GameCanvas.getElapsedTime() - hintStartTime > 6000L) {
                hintPanelY += 5;
                if (hintPanelY > 205) {
                    hintPanelY = 205;
                    isHintVisible = false;
                }
            } else {
                hintPanelY -= 5;
                if (hintPanelY < 187) hintPanelY = 187;
            }
        }

        GameWorld.updateTimers();

        if (frameCounter - bubbleFrame > 50) {
            bubbleMask = 0;
        }

        // Mask 8912960 opens state 5 with menu 9 on any frame that reaches the tail, unless
        // currentMode is 18 or an attack is pending.
        if (GameCanvas.isHeld(8912960) && currentMode != 18 && !Sprite.hasPendingAttack) {
            setState(5);
            loadScreen(9);
        }
    }

    // Sets the combo's bit; once all 36 bits are set, unlocks entry 10 and switches to state 14.
    public static void recordCombo(int index) {
        // Progress is recorded only during practiceStage.
        if (!practiceStage) return;

        // Once isAchieved(10) holds, further indices are ignored.
        if (isAchieved(10)) return;

        // Index n sets bit n for 0 to 35, and any other index sets no bit. The long literal 1L is
        // needed because an int 1 << 32 would wrap around to 1.
        switch (index) {
            case 0:
                practicedActionMask |= 1L;
                break;
            case 1:
                practicedActionMask |= 1L << 1;
                break;
            case 2:
                practicedActionMask |= 1L << 2;
                break;
            case 3:
                practicedActionMask |= 1L << 3;
                break;
            case 4:
                practicedActionMask |= 1L << 4;
                break;
            case 5:
                practicedActionMask |= 1L << 5;
                break;
            case 6:
                practicedActionMask |= 1L << 6;
                break;
            case 7:
                practicedActionMask |= 1L << 7;
                break;
            case 8:
                practicedActionMask |= 1L << 8;
                break;
            case 9:
                practicedActionMask |= 1L << 9;
                break;
            case 10:
                practicedActionMask |= 1L << 10;
                break;
            case 11:
                practicedActionMask |= 1L << 11;
                break;
            case 12:
                practicedActionMask |= 1L << 12;
                break;
            case 13:
                practicedActionMask |= 1L << 13;
                break;
            case 14:
                practicedActionMask |= 1L << 14;
                break;
            case 15:
                practicedActionMask |= 1L << 15;
                break;
            case 16:
                practicedActionMask |= 1L << 16;
                break;
            case 17:
                practicedActionMask |= 1L << 17;
                break;
            case 18:
                practicedActionMask |= 1L << 18;
                break;
            case 19:
                practicedActionMask |= 1L << 19;
                break;
            case 20:
                practicedActionMask |= 1L << 20;
                break;
            case 21:
                practicedActionMask |= 1L << 21;
                break;
            case 22:
                practicedActionMask |= 1L << 22;
                break;
            case 23:
                practicedActionMask |= 1L << 23;
                break;
            case 24:
                practicedActionMask |= 1L << 24;
                break;
            case 25:
                practicedActionMask |= 1L << 25;
                break;
            case 26:
                practicedActionMask |= 1L << 26;
                break;
            case 27:
                practicedActionMask |= 1L << 27;
                break;
            case 28:
                practicedActionMask |= 1L << 28;
                break;
            case 29:
                practicedActionMask |= 1L << 29;
                break;
            case 30:
                practicedActionMask |= 1L << 30;
                break;
            case 31:
                practicedActionMask |= 1L << 31;
                break;
            case 32:
                practicedActionMask |= 1L << 32;
                break;
            case 33:
                practicedActionMask |= 1L << 33;
                break;
            case 34:
                practicedActionMask |= 1L << 34;
                break;
            case 35:
                practicedActionMask |= 1L << 35;
                break;
            default:
                break;
        }
        // Recounting the whole mask means that repeated indices never raise the count.
        practicedActionCount = 0;
        for (int i = 0; i < 36; i++) {
            // Bits 32 to 35 are reachable only because of the long shift.
            if ((practicedActionMask & 1L << i) != 0L) {
                practicedActionCount++;
            }
        }
        if (practicedActionCount == 36) {
            unlock(10);
            setState(14);
        }

    }

    /*
     * Draws the in-game HUD and drives the change from one unit's turn to the next. The HUD parts are
     * the drag indicator, the side panel frame, the turn countdown, the per-slot score bars and the
     * minimap with its view box. startNextTurn picks the next team and unit, stores the sprite index in
     * activeUnitIndex and the unit in activeUnit, then prepares that unit. readUnitInput acts only
     * while activeUnit is still the unit at activeUnitIndex. endTurn ends the turn by clearing
     * activeUnitIndex to -1 and recording the team in lastTurnTeam, rotationTeam and teamLastUnit. The drawing
     * methods read this shared static state, plus the slot arrays, every frame.
     */


    /**
     * Returns at once unless the selected unit is still the one at activeUnitIndex and its
     * attributes[12] is nonzero.
     */
    private static void readUnitInput() {
        if (activeUnit == null || (activeUnit.index != activeUnitIndex) || (activeUnit.attributes[12] == 0))
            return;

        // Clearing first makes sure command flags from the previous frame never carry into this
        // one.
        Sprite.clearFlags();

        switch (activeUnit.subType) {
        case 1:
        case 2:
        case 3:
        case 5:
        case 23:
        case 24:
        case 25:
        case 27:
        case 34:
            activeUnit.readInput();
            break;
        case 4: {
            // Subtype 4 reads no input of its own; it gets only the fire flag, and only in phase 2
            // while the fire input is held.
            if (currentPhase == 2 && GameCanvas.isFireReleased(4112)) {
                Sprite.commandFlags |= 32; // fire flag
            }
            break;
        }
        }
    }

    /**
     * Ends the current unit's turn. It does nothing when the match is decided (getCommonTeam is
     * not -1), unless practiceStage is on or the game is blocked. It also does nothing when
     * processPendingUnit fails.
     */
    public static void endTurn() {
        if (getCommonTeam() != -1 && !practiceStage && !isBlocked())
            return;
        if (!processPendingUnit())
            return;

        // While the world is frozen, only the screen switch happens; the turn state stays as it
        // was.
        if (GameWorld.freezeActive)
        {
            if (currentPhase != 2) {
                setScreen(2);
            }
            return;
        }

        GameWorld.enterPhaseTwo();

        isClickPending = true;
        lastActionTime = GameCanvas.getElapsedTime();

        // rotationTeam moves only for a nonzero team or a nonzero hotSeatCode, so team 0 turns
        // never shift the round-robin position. Example: team 2 ends, rotationTeam becomes 2, and
        // the next search starts at 3.
        if ((lastTurnTeam = activeUnit.attributes[3]) != 0 || hotSeatCode != 0)
        {
            rotationTeam = lastTurnTeam;
        }
        teamLastUnit[lastTurnTeam] = activeUnitIndex; // remember the last selected unit of this team
        Sprite.paused = false;

        activeUnit.attributes[15] = 0;

        if (Sprite.selectedUnit != null) {
            GameWorld.removeSprite(Sprite.selectedUnit.index); // remove the selected unit
            Sprite.selectedUnit = null;
        }
        if (currentPhase != 2) {
            setScreen(2);
        }

        // An idle unit of kind 1 is given action 7 with attributes[15] cleared to -1 before it
        // loses the selection.
        if (activeUnit != null && activeUnit.type == 1 && !activeUnit.isOutOfPlay()) {
            Sprite.clearFlags();
            activeUnit.attributes[15] = -1;
            activeUnit.setAction((byte) 7);
        }

        activeUnitIndex = -1; // clear the last selected unit
        GameWorld.resetTimerIdle();
    }

    static boolean canAct() {
        return ((hotSeatCode == 50) || (hotSeatCode == 53) || practiceStage || isBlocked());
    }

    /**
     * Starts the next turn: it resets the drag and turn flags, clears attributes[19] on every
     * active kind 1 sprite, chooses the next team and unit, and prepares that unit together with
     * the Unit per-turn counters.
     */
    private static void startNextTurn() {
        tauntPending = false;
        attackOutcome = 0;
        actionsUsed = 0;

        if (activeUnit != null) {
            activeUnit.attributes[15] = -1;
            activeUnit.attributes[21] = 0;

            if (activeUnit.subType == 25) {
                activeUnit.params[7] = 0;
                activeUnit.setAction((byte) 7);
                Sprite.clearFlags();
            }
        }

        playerHeld = false;
        damagePassActive = false;
        windSpeed = 0;
        resetTimer(-1);

        for (int spriteIndex = GameWorld.firstSpriteIndex;
                spriteIndex < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; spriteIndex++) {
            if (GameWorld.spriteActive[spriteIndex] == 1) {
                Sprite sprite = GameWorld.sprites[spriteIndex];
                if (!(sprite.type == 1)) {
                    continue;
                }

                sprite.attributes[19] = 0;
            }
        }

        resetUnitFlags();

        // When blocked, a true result from checkRoundOver stops the turn change before a new unit is
        // chosen.
        if (isBlocked()) {
            if (checkRoundOver()) {
                return;
            }
        }

        if ((getCommonTeam() != -1) && !practiceStage && !isBlocked()) {
            return;
        }

        // Team 0 is left out of the wrap-around unless hotSeatCode is nonzero. Example:
        // rotationTeam 4 gives 5, which wraps to 1.
        int startIndex = 1;
        if (hotSeatCode != 0) {
            startIndex = 0;
        }

        // pick the next team that still has units
        if (lastTurnTeam == 0 || hotSeatCode != 0) {
            currentTeam = rotationTeam + 1;
            if (currentTeam >= 5) {
                currentTeam = startIndex;
            }

            if (!practiceStage) {
                // Teams with a count of 0 or less are skipped. At least one entry from startIndex
                // to 4 must be positive for this loop to end.
                while (teamUnitCounts[currentTeam] <= 0) {
                    if (++currentTeam >= 5) {
                        currentTeam = startIndex;
                    }
                }
            } else {
                currentTeam = 0;
            }
        } else {
            currentTeam = 0;
        }

        activeUnitIndex = GameWorld.nextSpriteIndex();

        if ((activeUnit != null) && activeUnit.type == 1) {
            if (!activeUnit.isOutOfPlay()) {
                boolean isAutoMoveUnit = activeUnit.subType == 45 ||
                        activeUnit.subType == 8 ||
                        activeUnit.subType == 44 ||
                        activeUnit.subType == 2 ||
                        activeUnit.subType == 3 ||
                        activeUnit.subType == 39 ||
                        activeUnit.subType == 4 ||
                        activeUnit.subType == 27 ||
                        activeUnit.subType == 5 ||
                        activeUnit.subType == 38 ||
                        activeUnit.subType == 41 ||
                        activeUnit.subType == 40 ||
                        activeUnit.subType == 17;

                if (isAutoMoveUnit) {
                    Sprite.clearFlags();
                    activeUnit.setAction((byte) 1);
                }
            }
        }

        // The new unit starts with frame 3, a cleared attributes[9], and is made visible and
        // selected.
        activeUnit = GameWorld.sprites[activeUnitIndex];
        activeUnit.tagLook = 3;

        activeUnit.attributes[9] = 0;
        // make the new unit visible and selected
        activeUnit.visible = true;
        activeUnit.selected = true;

        playerHeld = false;
        isBusy = false;
        isLeaving = false;

        updateWindSpeed();

        GameWorld.startPhase();
        GameWorld.resetTimerIdle();

        // In hotSeatCode modes 50 and 53 with active targets, screen 15 is shown in place of a
        // normal turn start.
        if ((hotSeatCode == 50 || hotSeatCode == 53) && turnCount > 0) {
            setScreen(15);
        } else {
            startTurn();
        }

        bonusEffectApplied = false;

        if (matchVariant == 5)
        {
            activeUnit.tryOrder((byte) 3);
        }

        if (!practiceStage && !isBlocked()) {
            Sprite.updateNeighbors();
        }

        // A unit with attributes[12] at 0 gets action 1, a fixed 45000 ms timeout (shown as 45 by
        // the timer), and random team1AimError and team2AimError values.
        if (activeUnit.attributes[12] == 0)
        {
            Sprite.clearFlags();
            activeUnit.setAction((byte) 1);
            GameWorld.timeoutLeft = 45000L;

            // The span is measured to 100 at or above 80 and to 80 below it. Example: team1AimQuality 60
            // gives span 20 and a call with 10 and 20; team1AimQuality 90 gives span 10 and a call with 5
            // and 10.
            if (team1AimQuality >= 80) {
                short span;
                team1AimError = randomInRangeInclusive((span = (short) (100 - team1AimQuality)) / 2, span);
            } else {
                short span;
                team1AimError = randomInRangeInclusive((span = (short) (80 - team1AimQuality)) / 2, span);
            }
            // Parity sets the sign: 15 stays 15, while 14 becomes -14.
            if ((team1AimError % 2) != 1) {
                team1AimError = 0 - team1AimError;
            }

            if (team2AimQuality >= 80) {
                short span;
                team2AimError = randomInRangeInclusive((span = (short) (100 - team2AimQuality)) / 2, span);
            } else {
                short span;
                team2AimError = randomInRangeInclusive((span = (short) (80 - team2AimQuality)) / 2, span);
            }
            if ((team2AimError % 2) != 1) {
                team2AimError = 0 - team2AimError;
            }
        }

        if (activeUnit.attributes[12] == 1
                && !isBlocked() && matchVariant != 5) {
            activeUnit.attributes[15] = 0;
            activeUnit.setAction((byte) 3);
        }

        // Clears the Unit per-turn counters so that no attempts, hits or kills from the previous
        // turn carry over.
        Sprite.hasPlan = false;
        Sprite.attackPending = true;
        Sprite.startTime = 0L;
        Sprite.isMoving = false;
        Sprite.attempts = 0;
        Sprite.failedMoves = 0;
        Sprite.unitsLost = 0;
        Sprite.hitTotal = 0;

        activeUnit.velX = 0;
        activeUnit.velY = 0;
    }

    // Returns the team shared by all active units,
    // -1 if opposing teams remain, -2 if there is none
    private static int getCommonTeam() {
        byte common = -1;

        for (int spriteIndex = 0; spriteIndex < GameWorld.spriteSlots; spriteIndex++) {
            if (((GameWorld.sprites[spriteIndex].flags & ((1 << 3) | (1 << 4))) == 0) &&
                    ((GameWorld.sprites[spriteIndex].type == 1) || (GameWorld.sprites[spriteIndex].type == 19)) &&
                    !GameWorld.sprites[spriteIndex].isOutOfPlay()) {
                byte team = GameWorld.sprites[spriteIndex].attributes[3];

                if (common == -1) {
                    common = team;
                } else if (Sprite.isOpposingTeam(common, team)) {
                    return -1;
                }
            }
        }

        if (common == -1) {
            return -2;
        } else {
            return common;
        }
    }

    // per-type value in 16.16 fixed point
    static int actionSpeedMax(int typeId) {
        switch (typeId) {
            case 0:
            case 6:
                return 851968;
            case 1:
                return 786432;
            case 4:
            case 31:
                return 0;
            case 7:
                return 786432;
            case 12:
            case 30:
                return 196608;
            case 13:
                return 786432;
            case 18:
                return 1441792;
            case 19:
                return 851968;
            case 25:
                return 851968;
            default:
                return 65536;
        }
    }

    static boolean isTypeFlagged(byte type) {
        return ((type == 1) || (type == 13) || (type == 7) ||
                (type == 25) || (type == 31));
    }

    static boolean isSpecialType(int type) {
        return ((type == 0) || (type == 13) || (type == 1) ||
                (type == 7) || (type == 25) ||
                (type == 19) || (type == 6));
    }

    /**
     * True for every type not listed, so -1 and the listed types give false.
     */
    static boolean isNonAnimated(byte type) {
        return !((type == -1) || (type == 10) ||
                (type == 22) ||
                (type == 27) ||
                (type == 16) ||
                (type == 3) ||
                (type == 11) ||
                (type == 5) ||
                (type == 11) ||
                (type == 24) ||
                (type == 102) ||
                (type == 14) ||
                (type == 17) ||
                (type == 28) ||
                (type == 15) ||
                (type == 20) ||
                (type == 9) ||
                (type == 31) ||
                (type == 4) ||
                (type == 2) || (type == 8) ||
                (type == 29));
    }

    // Draws the drag indicator, the side panel, the timer and the score bars
    private static void drawHud(Painter painter) {
        // Example: windSpeed 20000 gives 80000 / 32768 = 2.
        int stepLevel = Math.abs(windSpeed << 2) / 32768; // levels 0-1-2-3-4

        sprites[9].reset();

        int direction = (windSpeed > 0) ? 1 : -1;

        // Paces the indicator animation: level 0 advances every 8th modeTicks value, level 1
        // every 4th, level 2 every 2nd and level 3 every value. The level here is read before the
        // bump below.
        if ((modeTicks % (1 << (3 - stepLevel))) == 0) {
            windFrame++;
        }

        int rowY = 205;
        int baseX = 88;

        if (Sprite.windSettingOpen) {
            rowY = 102;
        }

        int barY = rowY;
        // The second indicator sprite sits at x 86 for a positive drag and at x 108 for a negative
        // one.
        baseX += (direction == 1) ? (-2) : (10 + 10);

        // A small drag of at least a tenth of maxWindSpeed (3276 with the default 32768) still
        // shows as level 1.
        if ((stepLevel == 0) && (Math.abs(windSpeed) >= (maxWindSpeed / 10)))
        {
            stepLevel = 1;
        }

        if (stepLevel != 0) {
            // The moving arrow uses tiles 3 + level to the right and 6 + level to the left. In
            // both cases its frame count comes from group level + 3.
            int frameCount = sprites[9].groupSize(stepLevel + 4 - 1);
            int startTile = (direction == 1) ? 4 : 7;
            sprites[9].drawGroupTile(
                    startTile + stepLevel - 1, frameCounter % frameCount, 88, rowY, 0);

            frameCount = sprites[9].groupSize(stepLevel + 1 - 1);
            final int flip = (direction == 1) ? 0 : 1;
            sprites[9].drawGroupTile(
                    stepLevel + 1 - 1, windFrame % frameCount, baseX - 2, barY, flip);
        } else {
            sprites[9].drawRow(0, 88, rowY, 0);
        }

        if (Sprite.windSettingOpen) {
            // An arrow stays on each side until windSpeed comes within 20 of that side's limit.
            if (windSpeed > (-maxWindSpeed + 20)) {
                sprites[15].drawRow(53, 38, 102, 0);
            }

            if (windSpeed < (maxWindSpeed - 20)) {
                sprites[15].drawRow(51, 138, 102, 0);
            }
            return;
        }

        DataTable.applyFontState(countLabel);

        int labelY = hintPanelY - 18;

        // The marker blinks at 4 of every 8 frames during the first 120 frames after
        // GameWorld.lastFrame.
        boolean showMarker = ((currentTeam == 0) && !GameWorld.hideSprites) || hotSeatCode != 0;
        if (showMarker) {
            // blink during the first 120 frames
            if ((frameCounter - GameWorld.lastFrame) < 120 && (frameCounter % 8) < 4) {
                showMarker = false;
            }
        } else if ((currentTeam == 0) && (GameWorld.hideSprites && GameWorld.needRedraw)) {
            showMarker = true;
        }

        if (showMarker && ((leftSoftkeyLabel != -1) || practiceStage)) {
            sprites[9].drawRow(24, 21, 205, 0);
        }

        if (!practiceStage && dialogText != null && currentPhase != 7) {
            int panelY = 149;

            if (isBlocked()) {
                if (dialogText == null) {
                    pendingX = -1;
                } else {
                    pendingX = -1;
                    panelY = 45;
                }
            }

            int pendingIndex;
            // When blocked, the panel is always drawn at y 45 with pendingX forced to -1;
            // otherwise it is drawn at y 149 only for a pending entry, with the last argument
            // true.
            if (((pendingIndex = pendingX) != -1) || isBlocked()) {
                if (isBlocked()) {
                    drawPanel(painter, dialogText, pendingIndex, 5, panelY, false);
                } else {
                    drawPanel(painter, dialogText, pendingIndex, 5, panelY, true);
                }
            }
        }

        boolean canShowHudInfo = ((hotSeatCode == 50) || (hotSeatCode == 53) || currentTeam == 0) &&
                (pendingX == -1);

        if (canShowHudInfo) {
            if (activeUnit != null && !GameWorld.hideSprites && (leftSoftkeyLabel != -1 || practiceStage) &&
                    activeUnit.attributes[12] == 1 &&
                    activeUnit.attributes[12] == 1 && isHintVisible && hintPanelY <= 187
            ) {
                if (activeUnit.subType == 17) {
                    sprites[10].drawRow(33, 21, labelY, 0);
                } else if (activeUnit.attributes[15] != -1 &&
                        actionTable[activeUnit.attributes[3]][activeUnit.attributes[15]] != 0) {
                    sprites[10].drawRow(activeUnit.attributes[15], 21, labelY, 0);
                }
            }
        }
        sprites[9].reset();
        sprites[9].drawRow(20, 146, 205, 0);

        // remaining time of the turn or of the pending build
        timer:
        if (!GameWorld.showHud && !practiceStage)
        {
            DataTable.setRenderer(painter);
            int secondsLeft;
            if ((GameWorld.followIndex != -1) &&
                    ((GameWorld.sprites[GameWorld.followIndex].type == 11) ||
                            (GameWorld.sprites[GameWorld.followIndex].type == 20))) {
                // A pending build has 10000 ms, or longCountdownMs when shotInFlight has attributes[2]
                // at 1. Example: start 5000, no pause, now 8500 gives (10000 + 5000 - 8500) / 1000
                // = 6.
                int budget = 10000;

                if ((shotInFlight != null) && (shotInFlight.attributes[2] == 1)) {
                    budget = longCountdownMs;
                }

                secondsLeft = (int) ((budget + GameWorld.sprites[GameWorld.followIndex].lastActionTime +
                        GameWorld.pauseOffset - GameCanvas.getElapsedTime()) / 1000L);
            } else if (GameWorld.timerState == 0) // stop state
            {
                break timer;
            } else if (!playerHeld) // no timeout value
            {
                secondsLeft = (int) (GameWorld.timeoutLeft / 1000L);
            } else // has timeout value
            {
                // The time left is stateTimeout minus the time since stateStart, with stateStart
                // moved later by pauseOffset.
                secondsLeft = (int) ((GameWorld.stateTimeout -
                        (GameCanvas.getElapsedTime() - (GameWorld.stateStart + GameWorld.pauseOffset))) / 1000L);
            }

            // Negative values and values above three digits are not drawn.
            if ((secondsLeft >= 0) && (secondsLeft <= 999)) {
                captionText.clear();
                captionText.append(secondsLeft);

                boolean willDraw = false;
                // Below 6 seconds the number is shown on 11 of every 20 frames (frameCounter % 20
                // from 0 to 10).
                if (secondsLeft >= 6) {
                    DataTable.applyFontState(countLabel);
                    willDraw = true;
                } else if ((frameCounter % 20) <= 10) // blink in the last seconds
                {
                    DataTable.applyFontState(countLabel);
                    willDraw = true;
                }

                if (willDraw) {
                    drawWrappedText(captionText, 144, 205, 176, 10);
                }
            }
        }

        // The bars hide themselves 2000 ms after tooltipStartTime.
        if (isTooltipShown) {
            if (GameCanvas.getElapsedTime() - tooltipStartTime > 2000L) {
                isTooltipShown = false;
            }
        }

        if (isTooltipShown && !isBlocked())
        {
            drawPanelFrame(0);

            // Slots run up to GameWorld.activeCount; the slot arrays hold 5 entries, so that is the most
            // this loop can index.
            for (int slot = 0; slot < GameWorld.activeCount; slot++) {
                int barX = 145;
                int slotY = 5 + (slot << 4);

                int bars = 0;
                sprites[9].reset();

                int tile = 3 + (slot * 3);

                if (totalCurrent > 0) {
                    // Example: slotCurrent 300 out of totalCurrent 1000 gives 15 ticks. A slot
                    // with a positive slotMax that rounds to 0 still gets 2, and the length is
                    // capped at 50.
                    bars = (slotCurrent[slot] * 50) /
                            totalCurrent;

                    if ((slotMax[slot] > 0) && (bars == 0)) {
                        bars = 2;
                    }
                }

                if (bars > 50) {
                    bars = 50;
                }

                if (bars != 0) {
                    sprites[9].drawRow(2 + (slot * 3), 145, slotY, 0);
                }

                // animating count
                if ((slotCurrent[slot] > (slotMax[slot] + slotDelta[slot])) && (slotDelta[slot] > 0)) {
                    slotCurrent[slot] -= slotDelta[slot];
                } else if ((slotCurrent[slot] < (slotMax[slot] + slotDelta[slot])) && (slotDelta[slot] < 0)) {
                    slotCurrent[slot] -= slotDelta[slot];
                } else {
                    slotCurrent[slot] = slotMax[slot];
                }

                // Each tick moves barX one to the left from 145; the cap tile is then
                // drawn 2 further on.
                for (int tick = 0; tick < bars; tick++) {
                    barX--;
                    sprites[9].drawRow(tile, barX, slotY, 0);
                }

                barX -= 2;
                if (bars != 0) {
                    sprites[9].drawRow(1 + (slot * 3), barX, slotY, 0);
                }

                int textId = 0;
                // In game mode 1, slot 0 uses text 331, slots 1 and 2 add difficulty or
                // Unit.team1Style plus 1, and other slots keep textId 0. Other modes show
                // glyph 113 followed by the 1-based slot number.
                if (gameMode == 1) {
                    switch (slot) {
                        case 0:
                            textId = 331;
                            break;
                        case 1:
                            textId = (331) + (difficulty) + 1;
                            break;
                        case 2:
                            textId = (331) + (Sprite.team1Style) + 1;
                            break;
                        default:
                            break;
                    }

                    DataTable.applyFontState(mainFont);
                    drawTextLine(textId, 31, slotY, 6);
                } else {
                    DataTable.applyFontState(mainFont);
                    glyphText = DataTable.textForIndex(113, glyphText);
                    captionText.clear();
                    captionText.append(glyphText);
                    captionText.append(" ");
                    captionText.append(slot + 1);
                    drawWrappedText(captionText, 31, slotY + 5, 88, 6);
                }
            }
        }
    }

    /**
     * Draws the badge box with the symbol for text 385. When extraBadgeId is nonzero it also draws
     * a second box, with that id's symbol if toSymbolCode does not return -1.
     */
    private static void drawBadge(Painter painter, int badgeId, int extraBadgeId) {
        DataTable.setRenderer(painter);
        TileGraphic.setCanvas(painter);
        DataTable.applyFontState(mainFont);

        // box
        sprites[15].drawRow(6, 0, 220, 0);

        int badgeSymbol;

        if ((badgeSymbol = toSymbolCode(385)) != -1) {
            sprites[15].drawRow(badgeSymbol, 10, 213, 0);
        }

        DataTable.applyFontState(mainFont);

        if ((extraBadgeId) != 0) {
            sprites[15].drawRow(4, 176, 220, 0);
            int extraSymbol;
            if ((extraSymbol = toSymbolCode(extraBadgeId)) != -1) {
                sprites[15].drawRow(extraSymbol, 162, 213, 0);
            }
        }
    }

    /**
     * Each call moves panelOffset 13 toward 0 while minimapOpen is set, or toward -52 otherwise,
     * so a full slide takes 4 calls. A held input outside phase 14, while the camera is unlocked,
     * resets idleTicks and flips minimapOpen.
     */
    private static void updatePanelSlide() {
        if ((minimapOpen) && (panelOffset < 0)) {
            panelOffset += 52 / 4;
            if (panelOffset > 0) {
                panelOffset = 0;
            }
        } else if ((!minimapOpen) && (panelOffset > -(52))) {
            panelOffset -= 52 / 4;
            if (panelOffset <= -(52)) {
                panelOffset = -(52);
            }
        }

        if ((currentPhase != 14) &&
                GameCanvas.isHeld(sevenKeyMask) && !GameWorld.lockedCamera) {
            idleTicks = 0;

            // holdFlag, cleared when a blocked level loads, makes the blocked-state action run only
            // once per load, both the command issued with a shown panel and the clearing of
            // selections.
            if (isBlocked() && !holdFlag) {
                if (minimapOpen) {
                    activeUnit.setAction((byte) 0);
                    issueCommand(345, -1, 1);

                    dialogPinned = true;

                    resetTimer(5);
                    GameWorld.hasPlayer = false;
                    holdFlag = true;
                } else if (!holdFlag) {
                    // Relies on popSelection lowering hoverIndex, or this loop does not end.
                    while (hoverIndex >= 0) {
                        popSelection(1);
                    }

                    dialogText = null;
                }
            }

            minimapOpen = !minimapOpen;

            // An open dialog always keeps the panel sliding away, whatever the toggle above did.
            if (dialogText != null) {
                minimapOpen = false;
            }
        }
    }

    // draws the panel frame
    private static void drawPanelFrame(int yOffset) {
        int tileX = 13 + 9;
        sprites[9].reset();
        sprites[9].drawRow(13, 13 + 9, yOffset, 0);
        tileX += 10;

        for (int row = 0; row < 16; row++) {
            sprites[9].drawRow(12, tileX, yOffset, 0);
            tileX += 7;
        }

        sprites[9].drawRow(11, tileX, yOffset, 0);
    }

    private static void drawMinimap(Painter painter)
    {
        // Nothing is drawn while the camera is locked, or while a dialog is open outside phase 14.
        if (GameWorld.lockedCamera ||
                (dialogText != null && (currentPhase != 14))
        ) {
            return;
        }
        int mapLeft = isBlocked() ? 32 : 22;

        // The frame follows the panel while it slides; the map contents are drawn only when the
        // panel is fully open.
        if (panelOffset > -(52) && !isTooltipShown)
        {
            drawPanelFrame(panelOffset);

            if (panelOffset == 0)
            {
                painter.drawPixels(panelBackground,
                        118, mapLeft + (7), (panelOffset + panelHeightOffset), (118), ((52) - panelHeightOffset));
                // Clips unit dots to the map area; the clip is set back to the full 176 by 220
                // screen at the end.
                painter.setClip(22, 0, 128, 52);
                for (int unit = 0; unit < GameWorld.spriteSlots; unit++) {
                    if ((GameWorld.sprites[unit].type == 1 || GameWorld.sprites[unit].type == 19) &&
                            !GameWorld.sprites[unit].isOutOfPlay()) {
                        int icon = (14 + GameWorld.sprites[unit].attributes[3]);

                        // Positions are converted from 16.16 fixed point to whole units, then
                        // scaled to 118 pixels. Example: mapWidth 1000, offsetX 100, x 550 gives
                        // (450 * 118) / 800 = 66 plus mapLeft.
                        int dotX = mapLeft +
                                (((GameWorld.sprites[unit].posX >> 16) - GameWorld.offsetX) *
                                        (118) / ((GameWorld.mapWidth - (2 * GameWorld.offsetX))));

                        int dotY = (((GameWorld.sprites[unit].posY >> 16) - GameWorld.offsetY) *
                                ((52) - panelHeightOffset) / ((GameWorld.mapHeight -
                                        GameWorld.offsetY) - GameWorld.borderSize));

                        sprites[9].reset();
                        sprites[9].drawRow(icon, dotX, dotY + (panelHeightOffset), 0);

                        // mark the selected unit
                        if (unit == activeUnitIndex) {
                            // The selected unit's dot cycles through tiles 17, 18 and 19, three
                            // frames each.
                            int blinkFrame;
                            if (((blinkFrame = (frameCounter % 9) / 3) > 2)) {
                                blinkFrame = 2;
                            }
                            blinkFrame += 17;

                            sprites[9].drawRow(blinkFrame, dotX, dotY + (panelHeightOffset), 0);
                        }
                    }
                }

                // view box
                if (currentPhase != 2) {
                    int viewLeft = mapLeft +
                            (((GameWorld.cameraX - GameWorld.offsetX) * (118) /
                            ((GameWorld.mapWidth -
                            (2 * GameWorld.offsetX)))) + 7);

                    int viewTop = (
                            ((GameWorld.cameraY - GameWorld.offsetY) * (52) /
                                    ((GameWorld.mapHeight - GameWorld.offsetY) - GameWorld.borderSize)));
                    int boxLeft = viewLeft;
                    int boxTop = viewTop;
                    int boxRight = viewLeft + minimapViewWidth;
                    int boxBottom = viewTop + minimapViewHeight;

                    if (boxLeft < 29) {
                        boxLeft = 29;
                    }
                    if (boxTop < 0) {
                        boxTop = 0;
                    }
                    if (boxRight > 146) {
                        boxRight = 146;
                    }
                    if (boxBottom > 52) {
                        boxBottom = 52;
                    }

                    painter.setColor(0xffffff);
                    painter.drawLineSegment(boxLeft, boxTop, boxRight, boxTop);

                    // Near the bottom-left or bottom-right corner, the box's lower edges are drawn
                    // with a 5 pixel offset at that corner instead of a plain rectangle.
                    if (((boxLeft < mapLeft + 5)) && (boxBottom > 52 - 5))
                    {
                        painter.drawLineSegment(boxLeft, boxTop, boxLeft, boxBottom - (boxBottom - 52 + 5));
                        painter.drawLineSegment(boxLeft + (mapLeft + 5 - boxLeft), boxBottom, boxRight, boxBottom);
                        painter.drawLineSegment(boxRight, boxTop, boxRight, boxBottom);
                        painter.drawLineSegment(boxLeft, boxBottom - (boxBottom - 52 + 5),
                            boxLeft + (mapLeft + 5 - boxLeft), boxBottom);
                    }
                    else if (((boxRight >= mapLeft + 118 - 5)) && (boxBottom > 52 - 5))
                    {
                        painter.drawLineSegment(boxLeft, boxTop, boxLeft, boxBottom);
                        painter.drawLineSegment(boxRight, boxTop, boxRight, boxBottom - 5);
                        painter.drawLineSegment(boxLeft, boxBottom, boxRight - 5, boxBottom);
                        painter.drawLineSegment(boxRight, boxBottom - 5, boxRight - 5, boxBottom);
                    } else {
                        painter.drawLineSegment(boxLeft, boxTop, boxLeft, boxBottom);
                        painter.drawLineSegment(boxLeft, boxBottom, boxRight, boxBottom);
                        painter.drawLineSegment(boxRight, boxTop, boxRight, boxBottom); // bottom
                    }
                }
            }
        }

        painter.setClip(0, 0, 176, 220);
    }

    /*
     * Keeps the game's shared static state and the helpers that drive a turn: drawing the trail,
     * footer, popup, HUD icons and text panels, reading input, queueing commands and labels, playing
     * sounds, and saving progress. Commands enter through issueCommand. Mode 0 pushes onto commandStack
     * and shows commandLabel, and popSelection pops it. Mode 1 fills dialogText, and resetTimer arms
     * or clears the pending timer. saveState and loadState share saveData and saveOffset and must read
     * and write fields in the same order. Most methods dereference world, sprites, captionText,
     * soundPlayer and the labels, so those must be set up before any call.
     */


    // Draws the trail segment by segment, stepping along the dominant axis in 8.8 fixed point.
    static void drawTrail(Painter painter, int tileIndex) {
        painter.setColor(0xFFFFFF);
        int trailX = trailOriginX;
        int trailY = trailOriginY;
        // One segment per 22 map units, each advanced by (trailStepX, trailStepY); a map width under
        // 22 draws nothing.
        int segments = GameWorld.mapWidth / 22;
        for (int i = 0; i < segments; i++) {
            // A segment is drawn if either endpoint lies strictly inside the 176x220 view after
            // subtracting the camera, so one partly off-screen is still drawn.
            if ((trailX + trailStepX >> 16) - GameWorld.cameraX > 0 && (trailX + trailStepX >> 16) - GameWorld.cameraX < 176 && (trailY + trailStepY >> 16) - GameWorld.cameraY > 0
                    && (trailY + trailStepY >> 16) - GameWorld.cameraY < 220 || (trailX >> 16) - GameWorld.cameraX > 0 && (trailX >> 16) - GameWorld.cameraX < 176
                    && (trailY >> 16) - GameWorld.cameraY > 0 && (trailY >> 16) - GameWorld.cameraY < 220) {
                // Shifting the 16.16 positions by 8 leaves 8.8 values, which the stepping below
                // works in.
                int startX = trailX >> 8;
                int startY = trailY >> 8;
                int endX = trailX + trailStepX >> 8;
                int endY = trailY + trailStepY >> 8;
                if (Math.abs(trailStepX) > Math.abs(trailStepY)) {
                    // Adding 127 before >> 8 rounds to the nearest pixel with halves rounding
                    // down: 0x1280 (18.5) gives 18, 0x1281 gives 19.
                    int first = startX + 128 - 1 >> 8;
                    int last = endX + 128 - 1 >> 8;
                    // Equal end columns mean nothing to draw; it also guarantees endX != startX,
                    // so the division below never divides by zero.
                    if (first != last) {
                        int fromY = startY << 8;
                        int toY = endY << 8;
                        // fromY/toY are 16.16 and the x run is 8.8, so slope is the 16.16 y change
                        // per 1/256 pixel of x.
                        int slope = (toY - fromY) / (endX - startX);
                        // (first << 8) + 128 is the centre of column first in 8.8; its offset from
                        // startX times slope gives y at that column centre, and posEnd does the
                        // same for column last.
                        int posStart = fromY + slope * ((first << 8) + 128 - startX);
                        int posEnd = toY + slope * ((last << 8) + 128 - endX);
                        int steps = last - first;
                        int span = posEnd - posStart;
                        int count = Math.abs(steps);
                        int direction = steps < 0 ? -1 : 1;
                        // Adding half a pixel (32768 in 16.16) makes the later >> 16 round to the
                        // nearest row instead of truncating.
                        int pos = posStart + 32768;
                        int step = span / count;
                        // Draws count tiles, from column first toward last but not including last,
                        // with y interpolated linearly by step each column.
                        while (count-- > 0) {
                            sprites[5].drawRow(tileIndex, first - GameWorld.cameraX, (pos >> 16) - GameWorld.cameraY, 0);
                            first += direction;
                            pos += step;
                        }
                    }
                } else {
                    // Steep case: the same rounding and interpolation with the roles of x and y
                    // swapped, stepping one row at a time.
                    int first = startY + 128 - 1 >> 8;
                    int last = endY + 128 - 1 >> 8;
                    if (first != last) {
                        int fromX = startX << 8;
                        int toX = endX << 8;
                        int slope = (toX - fromX) / (endY - startY);
                        int posStart = fromX + slope * ((first << 8) + 128 - startY);
                        int span = toX + slope * ((last << 8) + 128 - endY) - posStart;
                        int steps;
                        int count = Math.abs(steps = last - first);
                        int direction = steps < 0 ? -1 : 1;
                        int pos = posStart + 32768;
                        int step = span / count;
                        while (count-- > 0) {
                            sprites[5].drawRow(tileIndex, (pos >> 16) - GameWorld.cameraX, first - GameWorld.cameraY, 0);
                            first += direction;
                            pos += step;
                        }
                    }
                }
            }
            trailX += trailStepX;
            trailY += trailStepY;
        }
    }

    static void drawFooter(Painter painter) {
        // Screen y of the world's bottom limit; when it is below the 220-pixel view the footer is
        // skipped.
        int top = GameWorld.bottomLimit - GameWorld.cameraY;
        if (220 < top) {
            return;
        }

        int y = top + 10;
        int panelColor = -1308591128;
        drawPanelRegion(painter, panelColor, 0, y, 176, 48);
        // frameCounter / 3 % 3 cycles frames 0, 1, 2, changing every third frame.
        sprites[11].drawGroupTile(0, frameCounter / 3 % 3, 0, top, 0);
    }

    static void showPopup(int popupTile, int posX, int posY) {
        // The popup appears only for flagged types, only while the world's pending action equals
        // activeUnitIndex (the value startTurn sets), and only while bit 0 of bubbleMask is clear.
        if (!isTypeFlagged((byte) popupTile)) {
            return;
        }

        if (GameWorld.followIndex != activeUnitIndex) {
            return;
        }

        if ((bubbleMask & 1) == 0 && (activeUnit == null || activeUnit.attributes[19] != 1)) {
            if (activeUnit != null && activeUnit.attributes[22] > 0) {
                // Each popup shown uses one charge of attributes[22]; with none left nothing is
                // drawn.
                activeUnit.attributes[22]--;

                DataTable.applyFontState(mainFont);
                captionText.clear();
                captionText.append(" ");
                captionText.append(actionsRemaining);
                captionText.append(" ");
                captionText.append(DataTable.textForIndex(214, glyphText));
                int textWidth = DataTable.getTextWidth(captionText);

                // Width never goes under 30, so a short string still gets a box of that width
                // centred on posX.
                if (textWidth < 30) { // minimum width
                    textWidth = 30;
                }

                int boxHeight = 30 + DataTable.getLineHeight();
                // The box is centred on posX and its top is posY - 63; these four clamps keep it
                // inside 176x220, e.g. posX 5 with width 40 becomes 20. Right and bottom are
                // checked last, so they win when the box is larger than the screen.
                if (posX - textWidth / 2 < 0) {
                    posX = 0 + textWidth / 2;
                }

                if (posY - 63 < 0) {
                    // Equivalent to posY = 63, putting the box top at 0.
                    posY = posY - (posY - 63);
                }

                if (posX - textWidth / 2 + textWidth > 176) {
                    posX = 176 + textWidth / 2 - textWidth;
                }

                if (posY - 63 + boxHeight > 220) {
                    posY = posY - (posY - 63 + boxHeight - 220);
                }

                sprites[10].drawRow(popupTile, posX, posY - 48, 0);
                measureCanvasWithLabel(captionText, posX, posY - 63 + 30, 176, 3, mainFont);
                return;
            }
        }
    }

    /**
     * Returns true when no unit is waiting (or the world is frozen), false while one is being
     * processed. A qualifying sprite has flag bits 8 and 16 clear and a positive lastActionTime.
     * On the first visit it becomes the pending action and the frame is stamped. After more than 5
     * frames its count drops by one, and at zero it spawns an effect, is removed, and screen 5 is
     * set. pendingIndex is only advanced here.
     */
    private static boolean processPendingUnit() {
        if (GameWorld.freezeActive) {
            return true;
        }
        for (int i = pendingIndex; i < GameWorld.spriteSlots; ++i) {
            if ((GameWorld.sprites[i].flags & 24) == 0 && GameWorld.sprites[i].lastActionTime > 0L) {
                // stampedFrame 0 means the current sprite has not yet been stamped.
                if (stampedFrame == 0) {
                    GameWorld.followSprite(i);
                    stampedFrame = frameCounter;
                    pendingIndex = i;
                    return false;
                }

                if (frameCounter - stampedFrame > 5) {
                    GameWorld.sprites[i].lastActionTime -= 1L;
                    stampedFrame = 0;
                    if (GameWorld.sprites[i].lastActionTime == 0L) {
                        Sprite.spawn(GameWorld.sprites[i].posX, GameWorld.sprites[i].posY, 0, 0, (byte) 30, true);
                        GameWorld.removeSprite(i);
                        setScreen(5);
                    }

                    ++pendingIndex;
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Indices 0..35 map to glyph 295 + index (3 gives 298), reusing glyphText as the buffer;
     * any other index returns the cleared captionText.
     */
    static PackedText getLabel(int index) {
        if (index >= 0 && index < 36) {
            glyphText = DataTable.textForIndex(index + 295, glyphText);
            return glyphText;
        } else {
            captionText.clear();
            return captionText;
        }
    }

    static boolean isBlocked() {
        return gameMode == 1 && tutorialStage;
    }

    private static boolean checkRoundOver() {
        // Input is ignored during auto battle, freeze or fast forward.
        if (!practiceStage && !GameWorld.freezeActive && !Sprite.fastForward) {
            // A result of 0 while inCampaign records the round: if its bit is already set the buttons
            // are hidden, otherwise the bit is set. Progress is saved either way.
            if ((winningTeam = getCommonTeam()) == 0 && inCampaign) {
                if (isStageCleared(currentRound)) {
                    replayedRound = true;
                } else {
                    clearedStageMask |= 1 << (currentRound - 1);
                    replayedRound = false;
                }
                saveState();
            }
            // Every result other than -1 ends the round, including 0: -2 switches to state 9,
            // anything else to screen 12, after which achievements are checked.
            if (winningTeam != -1) {
                if (winningTeam == -2) {
                    setState(9);
                } else {
                    setScreen(12);
                }

                checkAchievements();
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    private static void resetUnitFlags() {
        Sprite unit;
        // Only active slots in the range firstSpriteIndex..firstSpriteIndex + spriteTotal - 1
        // whose kind is 1 are reset.
        for (int i = GameWorld.firstSpriteIndex; i < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; ++i) {
            if (GameWorld.spriteActive[i] == 1 && (unit = GameWorld.sprites[i]).type == 1) {
                unit.visible = false;
                unit.selected = false;
                unit.attributes[13] = 0;
                unit.attributes[14] = 0;
                unit.attributes[18] = 0;
                // subType 15 rests on frame 1, every other unit on frame 2.
                if (unit.subType != 15) {
                    unit.tagLook = 2;
                } else {
                    unit.tagLook = 1;
                }
            }
        }

    }

    private static void updateWindSpeed() {
        // A random sign times a magnitude from randomInRangeExclusive(0, maxWindSpeed).
        windSpeed = (randomBelow(2) == 1 ? 1 : -1) * randomInRangeExclusive(0, maxWindSpeed);
        // Zeroed when wallFlag is set or the magnitude is under a tenth of maxWindSpeed, e.g.
        // below 3276 with the default 32768.
        if (GameWorld.wallFlag || Math.abs(windSpeed) < maxWindSpeed / 10) {
            windSpeed = 0;
        }
    }

    static boolean isSpecialKey(byte key) {
        return key == 0 || key == 7 || key == 25 || key == 19 || key == 31 || key == 4 || key == 23 || key == 10;
    }

    private static void startTurn() {
        // Clears any dialog, hover and queued action left from the previous turn.
        dialogText = null;
        hoverIndex = -1;
        dialogTextId = -1;
        int roll = randomBelow(101);

        // Check if a spawn is triggered
        if ((unitsSpawned <= 4 && turnCount >= 2 && roll < 50 || matchVariant == 2) && !practiceStage && matchVariant != 1 && matchVariant != 4) {
            Sprite attacker = GameWorld.spawnEnemy();
            pendingAttacker = attacker;
            // Flag 8 makes processPendingUnit skip this attacker.
            attacker.flags = attacker.flags | 8;
            ++unitsSpawned;
            setScreen(6);
        } else {
            // Pending action activeUnitIndex is the value showPopup waits for.
            GameWorld.followSprite(activeUnitIndex);
            // Only on the very first turn is the click timer armed with the current time.
            if (turnCount == 0) {
                isClickPending = true;
                lastActionTime = GameCanvas.getElapsedTime();
            }

            setScreen(1);
        }

        resetTimer(-1);
        ++turnCount;
        // bonusActive makes this intro message one-shot: auto battle gets one message, and
        // gameMode 2 gets one picked by matchVariant, none for other values.
        if (!bonusActive) {
            bonusActive = true;
            if (practiceStage) {
                issueCommand(355, -1, 0);
                return;
            }

            if (gameMode == 2) {
                switch (matchVariant) {
                    case 0:
                        issueCommand(356, -1, 0);
                        break;
                    case 1:
                        issueCommand(360, -1, 0);
                        break;
                    case 2:
                        issueCommand(359, -1, 0);
                        return;
                    case 3:
                        issueCommand(357, -1, 0);
                        return;
                    case 4:
                        issueCommand(358, -1, 0);
                        return;
                    case 5:
                        issueCommand(361, -1, 0);
                        return;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Copies the pending pair into the cursor without setting dirtyFlags, unlike setSoftkeyLabels.
     */
    private static void syncSelection() {
        leftSoftkeyLabel = savedLeftSoftkeyLabel;
        rightSoftkeyLabel = savedRightSoftkeyLabel;
    }

    /**
     * Parameter order is (rightLabel, leftLabel) with leftLabel stored in leftSoftkeyLabel; bit 0 of
     * dirtyFlags is set only when either value changes.
     */
    static void setSoftkeyLabels(int rightLabel, int leftLabel) {
        if (leftLabel == leftSoftkeyLabel && rightLabel == rightSoftkeyLabel) {
            return;
        }
        dirtyFlags |= 1;
        leftSoftkeyLabel = leftLabel;
        rightSoftkeyLabel = rightLabel;
    }

    // Maps a label id to a HUD icon frame, or -1 when it has none.
    private static int toSymbolCode(int code) {
        switch (code) {
            case 375:
                return 67;
            case 376:
            case 384:
            case 385:
                return 63;
            case 377:
                return 66;
            case 378:
                return 68;
            case 379:
                return 69;
            case 380:
                return 65;
            case 381:
                return 63;
            case 382:
            case 383:
                return 64;
        }
        return -1;
    }

    private static void drawSoftkeyIcons(Painter painter) {
        // Modes 7, 17 and 18 draw no HUD icons.
        if (currentMode != 7 && currentMode != 17 && currentMode != 18) {
            DataTable.setRenderer(painter);
            TileGraphic.setCanvas(painter);
            DataTable.applyFontState(mainFont);

            int symbol;

            // A value of -1 hides the corner; otherwise the base tile is drawn, with an overlay
            // only when toSymbolCode finds a frame for the id. leftSoftkeyLabel drives the left corner
            // and rightSoftkeyLabel the right.
            if (leftSoftkeyLabel != -1) {
                sprites[15].drawRow(5, 0, 220, 0);
                symbol = toSymbolCode(leftSoftkeyLabel);
                if (symbol != -1) {
                    sprites[15].drawRow(symbol, 10, 213, 0);
                }
            }

            DataTable.applyFontState(mainFont);
            if (rightSoftkeyLabel != -1) {
                sprites[15].drawRow(3, 176, 220, 0);
                symbol = toSymbolCode(rightSoftkeyLabel);
                if (symbol != -1) {
                    sprites[15].drawRow(symbol, 162, 213, 0);
                }
            }

        }
    }

    //  Save/Load state
    private static void saveState() {
        // Layout: slot byte, sound byte, round bits, 36 cellValues, 36 cellData, five ints, 8-byte
        // practicedActionMask, two ints, a flag byte, shownTipMask: 335 bytes in all, within the 450-byte
        // buffer. loadState reads the same order, so any change must be made in both.
        saveOffset = 0;

        writeByte((byte) localeIndex);
        writeByte(optionBytes[3]);
        writeInt(clearedStageMask);

        for (int i = 0; i < BOARD_AREA; ++i) {
            writeInt(cellValues[i]);
        }

        for (int i = 0; i < BOARD_AREA; ++i) {
            writeInt(cellData[i]);
        }

        writeInt(achievedMask);
        writeInt(bestLines);
        writeInt(attackCount);
        writeInt(bestMoves);
        writeInt(bestCombo);
        long unlockBits = practicedActionMask;
        // Needs more than 8 bytes free, matching the check in loadState so both skip or include
        // the mask together.
        if (saveOffset + 8 < saveData.length) {
            // little-endian, low byte first
            for (int i = 0; i < 8; ++i) {
                saveData[saveOffset++] = (byte) ((int) (unlockBits & 255L));
                unlockBits >>= 8;
            }
        }
        writeInt(itemUnlockMask);
        writeInt(clearedState);
        if (saveOffset < saveData.length) {
            saveData[saveOffset++] = 1;
        }
        writeInt(shownTipMask);
        DataTable.saveToStore(saveData);
    }

    private static void loadState() {
        saveOffset = 0;
        // With no stored record only the masks and localeIndex are reset; every other field keeps
        // its current value.
        if (DataTable.isStoreEmpty(1)) {
            rewardedStageMask = 0;
            achievedMask = 0;
            comboMask = 0;
            localeIndex = -1;
        } else {
            byte[] stored = DataTable.readFromStore(1);
            // The stored record must be no longer than saveData or arraycopy throws.
            System.arraycopy(stored, 0, saveData, 0, stored.length);
            localeIndex = readByte();
            optionBytes[3] = readByte();
            clearedStageMask = readInt();

            for (int i = 0; i < BOARD_AREA; ++i) {
                cellValues[i] = readInt();
            }

            // These cells are forced to -1 after loading, overriding whatever the record held.
            cellValues[0] = -1;
            cellValues[1] = -1;
            cellValues[2] = -1;
            cellValues[3] = -1;
            cellValues[4] = -1;
            cellValues[15] = -1;
            cellValues[33] = -1;
            cellValues[34] = -1;
            cellValues[35] = -1;
            cellValues[12] = -1;

            for (int i = 0; i < BOARD_AREA; ++i) {
                cellData[i] = readInt();
            }

            achievedMask = readInt();
            bestLines = readInt();
            attackCount = readInt();
            bestMoves = readInt();
            bestCombo = readInt();

            long unlockBits;
            if (saveOffset + 8 >= saveData.length) {
                unlockBits = 0L;
            } else {
                unlockBits = 0L;

                for (int i = 0; i < 8; ++i) {
                    // The bytes occupy disjoint bit ranges, so adding them equals OR-ing them; &
                    // 255 stops sign extension.
                    unlockBits += ((long) (saveData[saveOffset++] & 255)) << (i << 3);
                }
            }

            practicedActionMask = unlockBits;
            practicedActionCount = 0;

            for (int i = 0; i < 36; ++i) {
                if ((practicedActionMask & 1L << i) != 0L) {
                    ++practicedActionCount;
                }
            }

            itemUnlockMask = readInt();
            clearedState = readInt();
            // A missing byte at the end of the record reads as false.
            gameStarted = saveOffset < saveData.length && saveData[saveOffset++] == 1;
            shownTipMask = readInt();
        }

    }

    /**
     * Little-endian: 0x01020304 is stored as 04 03 02 01. More than 4 free bytes are required, so
     * an int is dropped whole rather than truncated and the offset does not advance.
     */
    private static void writeInt(int value) {
        if (saveOffset + 4 >= saveData.length) {
            return;
        }

        for (int i = 0; i < 4; i++) {
            saveData[saveOffset++] = (byte) value;
            value >>= 8;
        }
    }

    private static void writeByte(byte value) {
        if (saveOffset >= saveData.length) {
            return;
        }
        saveData[saveOffset++] = value;
    }

    /**
     * Mirrors writeInt's bounds check, so a field skipped on write reads as 0 and later fields
     * stay aligned. Bytes FF FF FF FF come back as -1.
     */
    private static int readInt() {
        if (saveOffset + 4 >= saveData.length) {
            return 0;
        }

        int value = 0;
        for (int i = 0; i < 4; i++) {
            value += (saveData[saveOffset++] & 0xFF) << (i << 3);
        }
        return value;
    }

    private static byte readByte() {
        if (saveOffset >= saveData.length) {
            return 0;
        }

        return saveData[saveOffset++];
    }

    static void playCursorSound(int index) {
        // Indices 0..9 map to tracks 66..75; index 0 is played with volume -1, the rest with 1.
        if (soundPlayer.isEnabled() && index >= 0 && index < 10) {
            soundPlayer.setVolume(index == 0 ? -1 : 1);
            soundPlayer.playTrack(index + 66);
        }
    }

    public static void stopPlayback() {
        soundPlayer.stopPlayback();
    }

    public static void playEffect(int mode) {
        // Needs optionBytes[3] at 0 (that byte is saved and restored) and a positive mode.
        if (optionBytes[3] == 0 && mode > 0) {
            soundPlayer.setLoopMode(mode);
        }
    }

    static void popSelection(int action) {
        // Type-65 events fire before either action.
        GameWorld.triggerEventsOfType((short) 65, null, false);
        switch (action) {
            case 0:
                // Pops the stack: if entries remain, the new top becomes currentCommand and its
                // label (unless it is -1). If the stack empties, the label is cleared and the
                // timer disarmed.
                if (commandStackTop >= 0) {
                    if (--commandStackTop >= 0) {
                        currentCommand = commandStack[commandStackTop];
                        if (currentCommand != -1) {
                            activeLabel = selectionLabel = DataTable.textForIndex(currentCommand, selectionLabel);
                        }
                    } else {
                        currentCommand = -1;
                        activeLabel = null;
                        resetTimer(-1);
                    }
                } else {
                    currentCommand = -1;
                    activeLabel = null;
                }
                break;
            case 1:
                // Clears the mode-1 dialog set by issueCommand.
                dialogText = null;
                dialogShownTime = 0L;
                dialogTextId = -1;
                resetTimer(-1);
                break;
            default:
                break;
        }

    }

    private static void queueAction(int action) {
        if (currentPhase == 7) {
            return;
        }

        int variant;
        // Bases 215, 225, 235 and 245 pick a variant 0..1; ids 223, 224, 233, 234, 243, 244, 253,
        // 254 always use 0; everything else picks 0..2.
        if (action != 215 && action != 225 && action != 235 && action != 245) {
            if (action != 223 && action != 224 && action != 233 && action != 234 && action != 243 && action != 244 && action != 253 && action != 254) {
                variant = randomBelow(3);
            } else {
                variant = 0;
            }
        } else {
            variant = randomBelow(2);
        }

        boolean alreadyQueued = false;

        // Skips the request when the dialog already shows action, action + 1 or action + 2, so a
        // variant is not replaced by another.
        for (int i = 0; i < 3; ++i) {
            if (dialogTextId == action + i) {
                alreadyQueued = true;
                break;
            }
        }

        if (!alreadyQueued) {
            int group;
            // Each ten-id block from 215 splits into two timer groups; ids outside 215..254 use
            // group -1, which disarms the timer. The group comes from the base action, so 227 with
            // variant 2 issues 229 under group 3.
            switch (action) {
                default:
                    group = -1;
                    break;
                case 215:
                case 216:
                case 224:
                    group = 0;
                    break;
                case 217:
                case 218:
                case 219:
                case 220:
                case 221:
                case 222:
                case 223:
                    group = 1;
                    break;
                case 225:
                case 226:
                case 234:
                    group = 2;
                    break;
                case 227:
                case 228:
                case 229:
                case 230:
                case 231:
                case 232:
                case 233:
                    group = 3;
                    break;
                case 235:
                case 236:
                case 244:
                    group = 4;
                    break;
                case 237:
                case 238:
                case 239:
                case 240:
                case 241:
                case 242:
                case 243:
                    group = 5;
                    break;
                case 245:
                case 246:
                case 254:
                    group = 6;
                    break;
                case 247:
                case 248:
                case 249:
                case 250:
                case 251:
                case 252:
                case 253:
                    group = 7;
            }

            resetTimer(group);
            issueCommand(action + variant, -1, 1);
        }
    }

    static void issueCommand(int command, int secondary, int mode) {
        switch (mode) {
            case 0: {
                currentCommand = command;
                // -1 clears currentCommand and returns before the push below, so nothing is
                // stacked.
                if (command == -1) {
                    return;
                }

                commandLabel.clear();
                PackedText text = DataTable.textForIndex(command, null);
                commandLabel.append(text);
                // The label is the command text, the separator "||" and glyph 12.
                PackedText suffix = DataTable.textForIndex(12, null);
                commandLabel.append("||");
                commandLabel.append(suffix);
                activeLabel = commandLabel;
                break;
            }
            case 1:
                dialogShownTime = GameCanvas.getElapsedTime();
                // dialogTextId holds the shown dialog id; queueAction compares it to suppress repeats.
                dialogTextId = command;
                dialogSuffixId = secondary;
                if (dialogTextId != -1) {
                    if (dialogSuffixId == -1) {
                        dialogText = queueLabel = DataTable.textForIndex(dialogTextId, queueLabel);
                    } else {
                        // A second id appends its text to the first; ids 215..254 then replace
                        // either form with their own plain text.
                        PackedText text = DataTable.textForIndex(dialogTextId, null).append(DataTable.textForIndex(dialogSuffixId, null));
                        commandLabel.clear();
                        commandLabel.append(text);
                        dialogText = commandLabel;
                    }

                    if (command >= 215 && command <= 254) {
                        PackedText text = DataTable.textForIndex(command, null);
                        commandLabel.clear();
                        commandLabel.append(text);
                        dialogText = commandLabel;
                    }
                    dialogPinned = false;
                }
                break;
            default:
                break;
        }

        switch (mode) {
            case 0:
                // Only mode 0 pushes; commandStack must have room for one more entry above
                // commandStackTop.
                ++commandStackTop;
                commandStack[commandStackTop] = currentCommand;
                if (currentPhase != 7) {
                    setScreen(7);
                }
                break;
            default:
                break;
        }

    }

    static void showMessageOnce(int flag) {
        // Each flag bit fires once, and shownTipMask is saved, so it stays spent across sessions. It
        // is only taken when the world is not frozen and currentTeam is 0.
        if ((shownTipMask & flag) == 0) {
            if (!GameWorld.freezeActive && currentTeam == 0) {
                shownTipMask |= flag;
                switch (flag) {
                    case 1:
                        issueCommand(202, -1, 0);
                        break;
                    case 2:
                        // Flag 2 is the only one shown as a mode-1 dialog rather than a stacked
                        // label.
                        issueCommand(201, -1, 1);
                        break;
                    case 4:
                        issueCommand(199, -1, 0);
                        break;
                    case 8:
                        issueCommand(197, -1, 0);
                        break;
                    case 16:
                        issueCommand(200, -1, 0);
                        break;
                    case 32:
                        issueCommand(196, -1, 0);
                        break;
                    case 64:
                        issueCommand(195, -1, 0);
                        break;
                    case 128:
                        issueCommand(194, -1, 0);
                        break;
                    case 256:
                        issueCommand(198, -1, 0);
                        break;
                    case 512:
                        issueCommand(207, -1, 0);
                }

                // A flag with no message case still sets its bit and disarms the timer.
                resetTimer(-1);
            }

        }
    }

    static void showHintBubble(int index) {
        // Only counts at most 3 are raised, so the counter tops out at 4; nothing changes while
        // frozen or while a dialog or label is shown.
        if (bubbleShowCounts[index] <= 3) {
            if (!GameWorld.freezeActive) {
                if (dialogText == null) {
                    if (activeLabel == null) {
                        bubbleMask |= 1 << index;
                        bubbleFrame = frameCounter;
                        bubbleShowCounts[index]++;
                    }
                }
            }
        }
    }

    private static void drawPanel(Painter painter, PackedText text, int tile, int x, int y, boolean rightAligned) {
        DataTable.applyFontState(mainFont);
        int contentHeight = 0;
        int textWidth;
        // Text width is 118 when an icon is drawn and 161 when not, or when blocked.
        if (!isBlocked() && tile != -1) {
            textWidth = 118;
        } else {
            textWidth = 161;
        }

        if (text != null) {
            // bodySizes[0] holds the line count; height is 10 plus one line height per line, at
            // least 43.
            bodySizes = DataTable.wrapText(text, bodySizes, textWidth, (short) 124);
            contentHeight = 10 + bodySizes[0] * DataTable.getLineHeight();
            if (contentHeight < 43) {
                contentHeight = 43;
            }

            // If the panel top would be above y = 4, y is set to contentHeight so the top lands at
            // 0, e.g. y 30 with height 43 becomes 43.
            if (y - contentHeight < 4) {
                y -= y - contentHeight;
            }

            drawPanelRegion(painter, -1090186718, 0, y - contentHeight, 176, contentHeight);
        }

        int textX;
        if (!isBlocked() && tile != -1) {
            // Text is centred in its field: x 112 beside an icon, 90 without one.
            textX = 53 + textWidth / 2;
        } else {
            textX = 10 + textWidth / 2;
        }

        if (rightAligned) {
            // Right alignment puts the icon at x 133 and centres the text at 64, or 42 when no
            // icon is drawn.
            textX = 171 - (48 + textWidth / 2);
            x = 133;
        }

        if (tile != -1 && !isBlocked()) {
            sprites[13].drawRow(tile, x, y, 0);
        }

        if (text != null) {
            drawWrappedText(text, textX, y - contentHeight / 2, textWidth, 3);
        }
    }

    static void resetTimer(int timer) {
        // -1 disarms the pending click; any other value, a timer group from queueAction, stamps
        // both lastActionTime and dialogShownTime with the current time.
        pendingX = timer;
        if (pendingX == -1) {
            isClickPending = false;
        } else {
            lastActionTime = GameCanvas.getElapsedTime();
            dialogShownTime = GameCanvas.getElapsedTime();
            isClickPending = true;
        }
    }

    /*
     * Loads one stage's settings from a row of optionTable into shared static fields, and draws a list
     * of fifteen unlockable entries (0 to 14) with each one's locked or achieved look and its
     * progress. loadStage computes the row as difficulty*6+stage-1, copies the row's columns into the
     * fields, picks a piece-code table, rolls two signed random offsets and finally calls setState(6).
     * drawModeScreen draws one entry per screen through drawStatRow, with up and down arrows when
     * more entries lie before or after it. drawStatRow reads achievedMask and the progress counters.
     * checkAchievements compares those counters and isStageCleared results with fixed thresholds, calls
     * unlock for each entry that passes (unlock records it in triggeredMask and itemUnlockMask), and then
     * calls saveState.
     */


    /**
     * Reads the stage table, 24 rows, from packed entry entry into optionTable; stageRowCount counts
     * the rows read. Boot reads it, and scripted stages read it again after clearing stageRowCount.
     */
    static void loadStageTable(int entry) {
        try {
            // For each row, one byte and one field are skipped, then 16 bytes fill
            // columns 0-10 and 12-16; column 11 copies column 10 and column 18 is
            // zeroed. The byte cast keeps values signed, so a read of 200 is
            // stored as -56.
            PackedResourceStream filestream = new PackedResourceStream(entry);
            for (int i = 0; i < 24; i++) {
                filestream.read();
                filestream.skipField();
                optionTable[i][0] = (byte) filestream.read();
                optionTable[i][1] = (byte) filestream.read();
                optionTable[i][2] = (byte) filestream.read();
                optionTable[i][3] = (byte) filestream.read();
                optionTable[i][4] = (byte) filestream.read();
                optionTable[i][5] = (byte) filestream.read();
                optionTable[i][6] = (byte) filestream.read();
                optionTable[i][7] = (byte) filestream.read();
                optionTable[i][8] = (byte) filestream.read();
                optionTable[i][9] = (byte) filestream.read();
                optionTable[i][10] = (byte) filestream.read();
                optionTable[i][11] = optionTable[i][10];
                optionTable[i][12] = (byte) filestream.read();
                optionTable[i][13] = (byte) filestream.read();
                optionTable[i][14] = (byte) filestream.read();
                optionTable[i][15] = (byte) filestream.read();
                optionTable[i][16] = (byte) filestream.read();
                optionTable[i][18] = 0;
                if ((rewardedStageMask & 1 << i) != 0) {
                    optionTable[i][18] = 0;
                }
                stageRowCount++;
            }
            filestream.close();
        } catch (Exception p) {
            p.printStackTrace();
        }
    }

    /**
     * The practiceStage or tutorialStage path records only the stage and skips the table. Otherwise every
     * setting comes from optionTable[stageIndex]. Both paths clear rows 1 to 4 of actionTable first
     * and end with setState(6).
     */
    private static void loadStage(int stage)
    {
        final int stageIndex;
        int spread;
        // Example: difficulty 2 and stage 3 give stageIndex 2*6+3-1 = 14 and currentRound 15. This
        // uses the old difficulty, before it is overwritten from the row's column 10 below.
        currentRound=(stageIndex=difficulty*6+stage-1)+1;
        // Row 0 is left out because the inner loop starts at 1.
        for(int col=0;col<36;col++)
        {
            for(int row=1;row<5;row++)
            {
                actionTable[row][col]=0;
            }
        }
        // Either flag skips all table reads, so none of the fields that come from optionTable
        // change on this path.
        if(practiceStage||tutorialStage)
        {
            themeTileSet=16;
            packedLevelId=stage;
            terrainSeed=-1;
        }
        else
        {
            rewardCell = optionTable[stageIndex][3];
            rewardBase = optionTable[stageIndex][4];
            bonusCell = optionTable[stageIndex][5];
            bonusCellValue = optionTable[stageIndex][6];
            terrainSeed = -1;
            stageTeamSizes[0] = optionTable[stageIndex][7];
            stageTeamSizes[1] = optionTable[stageIndex][8];
            stageTeamSizes[2] = optionTable[stageIndex][9];
            // Assigns a reference, not a copy: teamSizes and stageTeamSizes are now the same
            // array.
            teamSizes = stageTeamSizes;
            // From here on, difficulty holds the row's column 10, which is also the case value of
            // the switch below.
            difficulty = (byte) optionTable[stageIndex][10];
            GameWorld.freezeActive = false;
            gameMode = 1;
            stageRow = stageIndex;
            inCampaign = true;
            hotSeatCode = 0;
            terrainVariant=optionTable[stageIndex][2];
            // Column 10 picks the group and the stage picks the table within it: stages 1-2, 3-4
            // and 5-6 each get their own. For example, column 10 equal to 1 with stage 4 selects
            // pieceCodesE. A column value outside 0 to 3, or a stage outside 1 to 6, leaves
            // team1PieceCodes as it was.
            switch(optionTable[stageIndex][10])
            {
                case 0:
                    switch(stage)
                    {
                        case 1:
                        case 2:
                            team1PieceCodes=Tables.pieceCodesA;
                            break;
                            
                        case 3:
                        case 4:
                            team1PieceCodes=Tables.pieceCodesB;
                            break;
                            
                        case 5:
                        case 6:
                            team1PieceCodes=Tables.pieceCodesC;
                            // Only stages 5 and 6 look at column 9 here; when it is positive they
                            // also set team2PieceCodes, which the other stages never assign.
                            if(optionTable[stageIndex][9]>0)
                            {
                                team2PieceCodes=Tables.pieceCodesD;
                            }
                            break;
                    }
                    break;
                    
                case 1:
                    switch(stage)
                    {
                        case 1:
                        case 2:
                            team1PieceCodes=Tables.pieceCodesD;
                            break;
                            
                        case 3:
                        case 4:
                            team1PieceCodes=Tables.pieceCodesE;
                            break;
                            
                        case 5:
                        case 6:
                            team1PieceCodes=Tables.pieceCodesF;
                            if(optionTable[stageIndex][9]>0)
                            {
                                team2PieceCodes=Tables.pieceCodesG;
                            }
                            break;
                    }
                    break;
                    
                case 2:
                    switch(stage)
                    {
                        case 1:
                        case 2:
                            team1PieceCodes=Tables.pieceCodesG;
                            break;
                            
                        case 3:
                        case 4:
                            team1PieceCodes=Tables.pieceCodesH;
                            break;
                            
                        case 5:
                        case 6:
                            team1PieceCodes=Tables.pieceCodesI;
                            if(optionTable[stageIndex][9]>0)
                            {
                                team2PieceCodes=Tables.pieceCodesJ;
                            }
                            break;
                    }
                    break;
                    
                case 3:
                    switch(stage)
                    {
                        case 1:
                        case 2:
                            team1PieceCodes=Tables.pieceCodesJ;
                            break;
                            
                        case 3:
                        case 4:
                            team1PieceCodes=Tables.pieceCodesK;
                            break;
                            
                        case 5:
                        case 6:
                            team1PieceCodes=Tables.pieceCodesL;
                            if(optionTable[stageIndex][9]>0)
                            {
                                team2PieceCodes=Tables.pieceCodesI;
                            }
                            break;
                    }

                    break;
            }
            // Values of 80 and above measure the spread from 100, lower values from 80. For
            // example, 90 gives a spread of 10 and 70 also gives 10. A value above 100 gives a
            // negative spread.
            team1AimQuality = optionTable[stageIndex][15];
            if (team1AimQuality>=80)
            {
                spread=(short)(100-team1AimQuality);
            }
            else
            {
                spread=(short)(80-team1AimQuality);
            }
            // The roll is requested between half the spread and the full spread; with a spread of
            // 10, the bounds passed are 5 and 10.
            team1AimError = randomInRangeInclusive(spread/2,spread);
            // Java's % keeps the dividend's sign, so a negative odd roll gives -1 here and is
            // negated as well. A roll of 7 stays 7, and a roll of 6 becomes -6.
            if (team1AimError%2!=1)
            {
                team1AimError=0-team1AimError;
            }
            
            // The second offset is rolled only when column 9 is positive, using the same spread
            // and sign rules with column 16.
            if (optionTable[stageIndex][9]>0)
            {
                team2AimQuality = optionTable[stageIndex][16];
                if (team2AimQuality>=80)
                {
                    spread=(short)(100-team2AimQuality);
                }
                else
                {
                    spread=(short)(80-team2AimQuality);
                }
                team2AimError = randomInRangeInclusive(spread/2,spread);
                if (team2AimError%2!=1)
                {
                    team2AimError=0-team2AimError;
                }
            }
            // Column 10 values 0 to 3 give themeTileSet 16 to 19.
            themeTileSet=16+optionTable[stageIndex][10];
            packedLevelId=-1;
            Sprite.team1Style=optionTable[stageIndex][10];
            // Sprite.team2Style is taken from column 12 only when column 9 is positive;
            // otherwise it is set to -1.
            if(optionTable[stageIndex][9]>0)
            {
                Sprite.team2Style=optionTable[stageIndex][12];
            }
            else
            {
                Sprite.team2Style=-1;
            }
        }
        // Both paths restart stateTimer before switching to state 6, so the new state starts
        // counting from zero.
        bubbleMask = 0;
        // Practice (practiceStage) is the only stage mode that reopens the action menu.
        GameWorld.practiceMode = practiceStage;
        setState(6);
    }
    
    /**
     * id 0 lists all fifteen entries, id 1 lists only the entries whose bit in triggeredMask is set,
     * and id 2 shows only entry 10. Whatever the id, the loop draws at most one entry, starting at
     * selectedRow. The arrows tell whether more entries lie above or below it.
     */
    private static void drawModeScreen(int id,Painter painter)
    {
        // max limits how many rows the loop may scan, count is used for the full list's down
        // arrow, and first is the lowest row at which the up arrow is hidden.
        int max=0;
        int count=0;
        int first=minRow;
        // The clip covers the whole 176 by 220 drawing area, so a narrower clip left by earlier
        // drawing cannot cut off this screen.
        painter.setClip(0,0,176,220);
        switch (id)
        {
            case 0:
                max=14;
                count=14;
                break;
                
            case 1:
                // For the triggered-only list, first becomes the lowest triggered entry. For
                // example, with bits 3 and 7 set in triggeredMask, first is 3 and count is 2. If no bit
                // is set, first stays -1.
                first=-1;
                rowCursor=-1;
                max=14;
                for (int entry=0;entry<=14;entry++)
                {
                    if (isTriggered(entry))
                    {
                        if (first==-1)
                        {
                            first=entry;
                        }
                        count++;
                    }
                }
                break;
                
            case 2:
                // Fixing first at 10 hides the up arrow unless selectedRow is above 10.
                first=10;
                max=1;
                break;
        }
        
        // Both helpers are given the painter before any drawing starts, and every draw call below
        // goes through them.
        TileGraphic.setCanvas(painter);
        DataTable.setRenderer(painter);
        drawBackground(painter);
        sprites[0x0F].drawRow(2,88,0,0);
        drawWrappedGlyph(21,88,10,176,3,numberFont);
        // The up arrow uses a different frame (54 rather than 53) while the key test for 2052
        // passes.
        if (selectedRow>first)
        {
            sprites[0x0F].drawRow(GameCanvas.isPressed(2052)?54:53,8,47,0);
        }

        // found counts the entries drawn; the loop stops as soon as one has been drawn, so each
        // call shows a single entry.
        int found=0;
        for (int step=0;step<max && found<1;step++)
        {
            int row=selectedRow+step;
            switch (id)
            {
                case 0:
                    // in this list each row shows the entry that follows it
                    switch(row+1)
                    {
                        case 0:
                            drawStatRow(164,149,0,painter);
                            break;
                            
                        case 1:
                            drawStatRow(165,150,1,painter);
                            break;
                            
                        case 2:
                            drawStatRow(166,151,2,painter);
                            break;
                            
                        case 3:
                            drawStatRow(167,152,3,painter);
                            break;
                            
                        case 4:
                            drawStatRow(168,153,4,painter);
                            break;
                            
                        case 5:
                            drawStatRow(169,154,5,painter);
                            break;
                            
                        case 6:
                            drawStatRow(170,155,6,painter);
                            break;
                            
                        case 7:
                            drawStatRow(171,156,7,painter);
                            break;
                            
                        case 8:
                            drawStatRow(172,157,8,painter);
                            break;
                            
                        case 9:
                            drawStatRow(173,158,9,painter);
                            break;
                            
                        case 10:
                            drawStatRow(174,159,10,painter);
                            break;
                            
                        case 11:
                            drawStatRow(175,160,11,painter);
                            break;
                            
                        case 12:
                            drawStatRow(176,161,12,painter);
                            break;
                            
                        case 13:
                            drawStatRow(177,162,13,painter);
                            break;
                            
                        case 14:
                            drawStatRow(178,163,14,painter);
                            break;
                    }
                    // The count is raised even when row+1 is past 14 and nothing was drawn, so the
                    // full list always stops after its first step.
                    found++;
                    break;
                    
                case 1:
                    // This break leaves only the inner switch; the loop then tries the next row,
                    // so the list skips forward past entries that are not triggered until it draws
                    // one or reaches max.
                    if (((rewardCell==-1&&bonusCell==-1))
                    ||(!isTriggered(row)))
                    {
                        break;
                    }
                    switch (row)
                    {
                        case 0:
                            drawStatRow(164,149,0,painter);
                            break;
                            
                        case 1:
                            drawStatRow(165,150,1,painter);
                            break;
                            
                        case 2:
                            drawStatRow(166,151,2,painter);
                            break;
                            
                        case 3:
                            drawStatRow(167,152,3,painter);
                            break;
                            
                        case 4:
                            drawStatRow(168,153,4,painter);
                            break;
                            
                        case 5:
                            drawStatRow(169,154,5,painter);
                            break;
                            
                        case 6:
                            drawStatRow(170,155,6,painter);
                            break;
                            
                        case 7:
                            drawStatRow(171,156,7,painter);
                            break;
                            
                        case 8:
                            drawStatRow(172,157,8,painter);
                            break;
                            
                        case 9:
                            drawStatRow(173,158,9,painter);
                            break;
                            
                        case 10:
                            drawStatRow(174,159,10,painter);
                            break;
                            
                        case 11:
                            drawStatRow(175,160,11,painter);
                            break;
                            
                        case 12:
                            drawStatRow(176,161,12,painter);
                            break;
                            
                        case 13:
                            drawStatRow(177,162,13,painter);
                            break;
                            
                        case 14:
                            drawStatRow(178,163,14,painter);
                            break;
                    }

                    found++;
                    break;
                    
                case 2:
                    // Entry 10 is drawn only when its bit in triggeredMask is set; otherwise this
                    // screen shows no entry.
                    if (isTriggered(10))
                    {
                        drawStatRow(174,159,10,painter);
                        found++;
                    }
                    break;
            }
        }

        switch (id)
        {
            case 0:
                // In the full list count is 14, so the down arrow shows while selectedRow+1 is
                // below 14, for example at selectedRow 12 but not at 13.
                if (selectedRow+1<count)
                {
                    sprites[0x0F].drawRow(GameCanvas.isPressed(8200)?52:51,168,47,0);
                }
                break;
                
            case 1:
                found=0;
                // The down arrow in the triggered-only list appears only when at least one
                // triggered entry lies after selectedRow.
                for (int entry=selectedRow+1;entry<=14;entry++)
                {
                    if (isTriggered(entry))
                    {
                        found++;
                    }
                }
                if (found>=1)
                {
                    sprites[0x0F].drawRow(GameCanvas.isPressed(8200)?52:51,168,47,0);
                }
                break;
        }
        
        // The HUD is drawn last, after the entry and the arrows.
        drawSoftkeyIcons(painter);
    }
    
        /**
         * Callers pass ids in pairs, titleId = 164+index and textId = 149+index. For example,
         * entry 10 uses 174 and 159.
         */
        private static void drawStatRow(int titleId,int textId,int index,Painter painter)
        {
            // The font state is set before the text is fetched and wrapped, and the wrap uses a
            // width of 176.
            DataTable.applyFontState(mainFont);
            glyphText=DataTable.textForIndex(textId,glyphText);
            bodySizes=DataTable.wrapText(glyphText,bodySizes,176,(short)124);
            drawWrappedGlyph(titleId,88,47,176,3,labelFont);
            drawWrappedGlyph(textId,5,62,176,20,mainFont);
            drawPanelRegion(painter,-1090186718,0,117,176,75);
            drawPanelRegion(painter,0,0,120,176,26);
            // The entry's bit in achievedMask decides the look: achieved entries get one panel and
            // icon frame (55), locked entries get another (56) plus an extra frame (60) at the
            // bottom.
            if (isAchieved(index))
            {
                drawPanelRegion(painter,14512640,0,122,176,22);
                sprites[0x0F].drawRow(55,13,136,0);
                sprites[0x0F].drawRow(55,163,136,0);
            }
            else
            {
                drawPanelRegion(painter,7237230,0,122,176,22);
                sprites[0x0F].drawRow(56,13,136,0);
                sprites[0x0F].drawRow(56,163,136,0);
                sprites[0x0F].drawRow(60,88,181,0);
            }
            drawWrappedGlyph(180,88,133,176,3,numberFont);
            // Achieved entries show an icon; most animate by choosing frame frameCounter modulo
            // the group size. For example, frameCounter 10 with a group of 4 frames shows frame 2.
            // The group size must be positive, or the modulo throws ArithmeticException.
            switch (index)
            {
                case 0:
                    if (isAchieved(0))
                    {
                        int size=sprites[7].groupSize(3);
                        sprites[7].drawGroupTile(3,frameCounter%size,58,181,0);
                        sprites[4].drawRow(44,118,181,0);
                    }
                    break;
                    
                case 1:
                    if (isAchieved(1))
                    {
                        int size=sprites[1].groupSize(79);
                        sprites[1].drawGroupTile(79,frameCounter%size,88,181,0);
                    }
                    break;
                    
                case 2:
                    if (isAchieved(2))
                    {
                        int size=sprites[7].groupSize(0);
                        sprites[7].drawGroupTile(0,frameCounter%size,58,181,0);
                        sprites[4].drawRow(40,118,181,0);
                    }
                    break;
                    
                case 3:
                    if (isAchieved(3))
                    {
                        int size=sprites[1].groupSize(69);
                        sprites[1].drawGroupTile(69,frameCounter%size,88,181,0);
                    }
                    break;
                    
                case 4:
                    if (isAchieved(4))
                    {
                        int size=sprites[7].groupSize(6);
                        sprites[7].drawGroupTile(6,frameCounter%size,58,181,0);
                        sprites[4].drawRow(45,118,181,0);
                    }
                    break;
                    
                case 5:
                    if (isAchieved(5))
                    {
                        int size=sprites[1].groupSize(80);
                        sprites[1].drawGroupTile(80,frameCounter%size,88,181,0);
                    }
                    break;
                    
                case 6:
                    if (isAchieved(6))
                    {
                        int size=sprites[7].groupSize(5);
                        sprites[7].drawGroupTile(5,frameCounter%size,58,181,0);
                        sprites[4].drawRow(41,118,181,0);
                    }
                    break;
                    
                case 7:
                    if (isAchieved(7))
                    {
                        int size=sprites[1].groupSize(70);
                        sprites[1].drawGroupTile(70,frameCounter%size,88,181,0);
                    }
                    break;
                    
                case 8:
                    if (isAchieved(8))
                    {
                        sprites[0x0f].drawRow(20,88,181,0);
                    }
                    break;
                    
                case 9:
                    if (isAchieved(9))
                    {
                        int size=sprites[7].groupSize(4);
                        sprites[7].drawGroupTile(4,frameCounter%size,88,181,0);
                    }
                    break;

                case 10:
                    if (isAchieved(10))
                    {
                        sprites[4].drawRow(42,88,181,0);
                    }
                    break;
                    
                case 11:
                    if (isAchieved(11))
                    {
                        sprites[4].drawRow(46,88,181,0);
                    }
                    break;
                    
                case 12:
                    if (isAchieved(12))
                    {
                        int size=sprites[7].groupSize(7);
                        sprites[7].drawGroupTile(7,frameCounter%size,88,181,0);
                    }
                    break;
                    
                case 13:
                    if (isAchieved(13))
                    {
                        sprites[4].drawRow(47,88,181,0);
                    }
                    break;
                    
                case 14:
                    if (isAchieved(14))
                    {
                        int size=sprites[7].groupSize(2);
                        sprites[7].drawGroupTile(2,frameCounter%size,88,181,0);
                    }
                    break;
            }
            // Locked entries instead show "label : value/target", with the value taken from the
            // progress bits or the best counters.
            if(!isAchieved(index))
            {
                // progress towards the locked entry
                int val=0;
                switch(index)
                {
                    case 0:
                        // Entries 0 and 1 count bits 1 to 4 and bits 1 to 6, matching
                        // checkAchievements. Entries 2 to 7 do the same with bases 7, 13 and 19.
                        for(int j=0;j<=3;j++)
                        {
                            if (isStageCleared(1+j))
                            {
                                val++;
                            }
                        }
                        break;

                    case 1:
                        for(int j=0;j<=5;j++)
                        {
                            if (isStageCleared(1+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 2:
                        for(int j=0;j<=3;j++)
                        {
                            if (isStageCleared(7+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 3:
                        for(int j=0;j<=5;j++)
                        {
                            if (isStageCleared(7+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 4:
                        for(int j=0;j<=3;j++)
                        {
                            if (isStageCleared(13+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 5:
                        for(int j=0;j<=5;j++)
                        {
                            if (isStageCleared(13+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 6:
                        for(int j=0;j<=3;j++)
                        {
                            if (isStageCleared(19+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 7:
                        for(int j=0;j<=5;j++)
                        {
                            if (isStageCleared(19+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 8:
                        // Counts every progress bit from 1 to 24; the target shown below is 24.
                        for(int j=0;j<24;j++)
                        {
                            if (isStageCleared(1+j))
                            {
                                val++;
                            }
                        }
                        break;
                        
                    case 9:
                        // Counter entries show the raw value, so a value above the target is
                        // printed as it is, for example 7/5.
                        val=bestCombo;
                        break;
                        
                    case 10:
                        val=practicedActionCount;
                        break;
                        
                    case 11:
                        val=bestLines;
                        break;
                        
                    case 12:
                        val=attackCount;
                        break;
                        
                    case 14:
                        val=bestMoves;
                        break;
                }
                // The box is emptied first so that text from a previously drawn entry does not
                // remain.
                captionText.clear();
                drawTextInFont(captionText,88,18,17,numberFont);
                switch(index)
                {
                    case 0:
                        // Entries whose progress is a count of bits use label 183; entries 9, 11,
                        // 12 and 14 use labels 186, 185, 187 and 185.
                        glyphText=DataTable.textForIndex(183,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/4");
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 1:
                        glyphText=DataTable.textForIndex(183,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/6");
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 2:
                        glyphText=DataTable.textForIndex(183,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/4");
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 3:
                        glyphText=DataTable.textForIndex(183,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/6");
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 4:
                        glyphText=DataTable.textForIndex(183,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/4");
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 5:
                        glyphText=DataTable.textForIndex(183,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/6");
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 6:
                        glyphText=DataTable.textForIndex(183,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/4");
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 7:
                        glyphText=DataTable.textForIndex(183,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/6");
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 8:
                        glyphText=DataTable.textForIndex(183,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/");
                        captionText.append(24);
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 9:
                        glyphText=DataTable.textForIndex(186,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/");
                        captionText.append(5);
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 10:
                        glyphText=DataTable.textForIndex(183,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/36");
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 11:
                        glyphText=DataTable.textForIndex(185,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/");
                        captionText.append(300);
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 12:
                        glyphText=DataTable.textForIndex(187,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/");
                        captionText.append(100);
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 13:
                        glyphText=DataTable.textForIndex(183,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        // Entry 13 always shows the fixed text "0/1", since it has no progress
                        // source here.
                        captionText.append("0/1");
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                        
                    case 14:
                        glyphText=DataTable.textForIndex(185,glyphText);
                        captionText.append(glyphText);
                        captionText.append(" : ");
                        captionText.append(val);
                        captionText.append("/");
                        captionText.append(10);
                        measureCanvasWithLabel(captionText,88,197,176,3,labelFont2);
                        break;
                }
            }
        }
        
        /**
         * Java masks an int shift count to its low five bits, so an id of 32 would test bit 0;
         * valid ids here are 0 to 14.
         */
        private static boolean isAchieved(int id)
        {
            if ((achievedMask&(1<<id))!=0)
            {
                return true;
            }
            return false;
        }
        
        /**
         * Same bit test as isAchieved, applied to triggeredMask instead of achievedMask.
         */
        private static boolean isTriggered(int id)
        {
            if ((triggeredMask&(1<<id))!=0)
            {
                return true;
            }
            return false;
        }
        
        /**
         * Each threshold is tested on every call, so an entry that already passed is passed to
         * unlock again. The state is saved once, after all tests.
         */
        private static void checkAchievements()
        {

            // The thresholds are the targets drawStatRow prints: 10, 300, 5 and 100.
            if (bestMoves>=10)
            {
                unlock(14);
            }
            if (bestLines>=300)
            {
                unlock(11);
            }
            if (bestCombo>=5)
            {
                unlock(9);
            }
            if (attackCount>=100)
            {
                unlock(12);
            }
            // Entries 0 to 7 come in pairs over the progress bits: the first of a pair needs four
            // consecutive bits and the second needs six. For example, entry 0 needs bits 1 to 4
            // and entry 1 needs bits 1 to 6.
            if (isStageCleared(1)&&isStageCleared(2)&&isStageCleared(3)&&isStageCleared(4))
            {
                unlock(0);
            }
            if (isStageCleared(1)&&isStageCleared(2)&&isStageCleared(3)&&isStageCleared(4)&&isStageCleared(5)&&isStageCleared(6))
            {
                unlock(1);
            }
            if (isStageCleared(7)&&isStageCleared(8)&&isStageCleared(9)&&isStageCleared(10))
            {
                unlock(2);
            }
            if (isStageCleared(7)&&isStageCleared(8)&&isStageCleared(9)&&isStageCleared(10)&&isStageCleared(11)&&isStageCleared(12))
            {
                unlock(3);
            }
            if (isStageCleared(13)&&isStageCleared(14)&&isStageCleared(15)&&isStageCleared(16))
            {
                unlock(4);
            }
            if (isStageCleared(13)&&isStageCleared(14)&&isStageCleared(15)&&isStageCleared(16)&&isStageCleared(17)&&isStageCleared(18))
            {
                unlock(5);
            }
            if (isStageCleared(19)&&isStageCleared(20)&&isStageCleared(21)&&isStageCleared(22))
            {
                unlock(6);
            }
            if (isStageCleared(19)&&isStageCleared(20)&&isStageCleared(21)&&isStageCleared(22)&&isStageCleared(23)&&isStageCleared(24))
            {
                unlock(7);
            }
            // Entry 8 needs the last two bits of each group of six: 5, 6, 11, 12, 17, 18, 23 and
            // 24.
            if (isStageCleared(5)&&isStageCleared(6)&&isStageCleared(11)&&isStageCleared(12)&&isStageCleared(17)&&isStageCleared(18)&&isStageCleared(23)&&isStageCleared(24))
            {
                unlock(8);
            }
            saveState();
        }
        
        
        // marks the entry as triggered unless it was already achieved
        private static boolean unlock(int id)
        {
            // When isBlocked() returns true, nothing changes: neither itemUnlockMask nor triggeredMask is
            // touched.
            if (isBlocked())
            {
                return false;
            }
            // These three bits are set on every allowed call, whatever the id; ids with no case
            // below get only these.
            itemUnlockMask|=0x01;
            itemUnlockMask|=0x200;
            itemUnlockMask|=0x40000;
            switch (id)
            {
                case 0:
                    itemUnlockMask|=0x02;
                    itemUnlockMask|=0x400;
                    break;
                    
                case 1:
                    itemUnlockMask|=0x80000;
                    break;
                    
                case 2:
                    itemUnlockMask|=0x04;
                    itemUnlockMask|=0x800;
                    break;
                    
                case 3:
                    itemUnlockMask|=0x100000;
                    break;
                    
                case 4:
                    itemUnlockMask|=0x08;
                    itemUnlockMask|=0x1000;
                    break;
                    
                case 5:
                    itemUnlockMask|=0x200000;
                    break;
                    
                case 6:
                    itemUnlockMask|=0x10;
                    itemUnlockMask|=0x2000;
                    break;
                    
                case 7:
                    itemUnlockMask|=0x400000;
                    break;
                    
                case 8:
                    itemUnlockMask|=0x1000000;
                    break;
                    
                case 9:
                    itemUnlockMask|=0x4000;
                    break;
                    
                case 11:
                    itemUnlockMask|=0x40;
                    break;
                    
                case 12:
                    itemUnlockMask|=0x8000;
                    break;
                    
                case 13:
                    itemUnlockMask|=0x80;
                    break;
                    
                case 14:
                    itemUnlockMask|=0x10000;
                    break;
                    
                case 10:
                    itemUnlockMask|=0x20;
                    break;
            }
            // itemUnlockMask has already been updated even if this check fails. The method returns
            // true whenever the achievedMask bit is clear, even if the triggeredMask bit was set by an
            // earlier call.
            if ((achievedMask&(1<<id))==0)
            {
                triggeredMask|=(1<<id);
                return true;
            }
            return false;
        }
}
