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
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class Codec implements Updatable, GameListener {
    /**
     * Splash bitmaps loaded at boot and set to null when mode 16 moves on to the resource loader.
     */
    private static Bitmap splashFirst;
    private static Bitmap splashSecond;
    private static Bitmap splashThird;
    /**
     * Start of the current timed splash; modes 1 and 2 move on 3000 ms after it and reset it to
     * the tick time.
     */
    private static long lastTickTime;
    /**
     * On the board load path both coordinates go to GameWorld.load; on the pendingCode path only
     * cursorX is passed and -1 takes the place of cursorY.
     */
    private static int cursorX = -1;
    private static int cursorY = -1;
    /**
     * Passed to GameWorld.applySelection on level-load step 17.
     */
    static int selectedIndex = -1;
    /**
     * A value of -1 sends a playMode 1 level load down the boardWidth path; any other value is
     * handed to GameWorld.load and finishLoad instead.
     */
    private static int pendingCode = -1;
    private static int[] colorValues = new int[3];
    static int[] frameTable;
    static int[] scoreDigits = new int[5];
    static int[] timeDigits = new int[5];
    static int[] bonusDigits = new int[5];
    private static int stageType = 0;
    static int[] levelFlags = new int[36];
    /**
     * All 36 entries are zeroed during boot.
     */
    static int[] levelMarks = new int[36];
    /**
     * Bit i is tested against row i of optionTable while the options are loaded in mode 3.
     */
    private static int filledMask = 0;
    static byte[] saveData = null;
    private static short saveVersion = 0;
    static int lastSlot = -1;
    static short difficulty = -1;
    private static boolean modeChanged = false;
    private static MoreGamesMenu moreGames;
    /**
     * Both counters rise by one on every tick, before the mode dispatch.
     */
    public static int frameCounter;
    public static int pendingAction;
    /**
     * Decides where the banner viewer (mode 11) returns on exit: mode 4 when this equals 4, mode 5
     * otherwise.
     */
    private static int returnMode;
    /**
     * Mode dispatched by onTick; its value at the start of the tick is compared with its value at
     * the end to set modeChanged.
     */
    private static int currentMode;
    private static long lastFrameTime;
    /**
     * Chooses title code 64 over 49 in modes 9 and 13 when lastInput is neither -2 nor 0.
     */
    private static boolean finished = false;
    static int levelIndex;
    static boolean endTurnRequested;
    private static boolean musicOn;
    private static boolean animRunning = true;
    private static boolean hintsShown = false;
    private static byte[] keyBuffer = new byte[4];
    /**
     * In the menu modes, 0 selects the slot picker and 8 the card scroller; any other value uses
     * the general menu handling, where isValidKey decides whether confirm is limited to input 32.
     */
    private static int menuIndex = 0;
    /**
     * Index into currentMenu of the highlighted entry.
     */
    private static int cursorIndex2;
    /**
     * Entries carry flag bits: vertical moves step past 0x4000 entries, moves in the two-column
     * table are undone onto 0x2000 entries, and 0x2000 entries don't count toward the scroll
     * window. runState gets an entry with both bits cleared. The last two entries hold back
     * targets, with -1 meaning none.
     */
    private static short[] currentMenu;
    /**
     * First visible entry; kept so the cursor stays inside a window of visibleRows entries out of
     * remainingSteps.
     */
    private static int scrollOffset = 0;
    private static int remainingSteps;
    private static int visibleRows;
    private static int[] eventCodes = new int[32];
    private static int[] eventParams = new int[32];
    private static boolean paused = false;
    private static boolean fromPauseMenu = false;
    private static Layer overlay;
    private static short[] menuBuffer;
    /**
     * Card scroller position; moving up snaps to 1 once it no longer exceeds cardCount, and moving
     * down stops at cardLimit - cardCount + 1.
     */
    private static int cardCursor;
    private static int cardLimit;
    private static int cardCount;
    /**
     * Starts at 124 and is set back to it when the banner viewer closes; steps between glyphMin
     * and glyphMax, and neither direction ever moves onto 127.
     */
    private static int glyphCode = 124;
    private static int glyphMax;
    private static int glyphMin;
    /**
     * Page number that moves by one with each glyph step and resets to 1 on exit.
     */
    private static int currentPage = 1;
    private static int bannerCursor;
    private static int bannerLimit;
    private static int bannerCount;
    private static int cursorIndex = 0;
    /**
     * Currently chosen value while cycling an option; it is written into keyCodes at cursorIndex.
     */
    private static int dataOffset;
    /**
     * Nine editable values; entries 0 and 3 are adjusted together whenever either one changes in
     * the option menus.
     */
    private static short[] keyCodes = {107, 82, 58, 51, 78, 79, 115, 92, 100};
    static Bitmap screenBuffer;
    static DrawContext screenContext;
    /**
     * Step counter for the incremental loaders in modes 3 and 6, which do one unit of work per
     * tick until loadStepCount is reached.
     */
    private static int loadStep;
    private static int loadStepCount;
    private static int headerId;
    /**
     * A value of -1 means no saved slot; boot replaces it with the result of Renderer.readSlot.
     */
    private static int selectedSlot = -1;
    public static Layer activePanel = null;
    private static short[] historyBuffer = new short[128];
    private static Object fontNumbers;
    public static Object fontAlt;
    public static Object fontTitle;
    public static Object fontSmall;
    public static Object fontMain;
    private static Object fontText;
    private static Object fontButton;
    private static Object fontHighlight;
    private static Object fontMenu;
    private static Object fontTemp;
    private static Bitmap[] fontImages;
    private static int leftScroll = 0;
    private static int leftTarget = 0;
    private static int rightScroll = 0;
    static Entity[] entities;
    static int[] edgeValues = new int[4];
    /**
     * Holds 91 ints read from packed resource 3 at boot; if reading fails, the remaining entries
     * stay zero.
     */
    private static int[] headerValues = new int[91];
    static int[] lastTouch = new int[2];
    static Unit playerState;
    public static int playMode;
    public static int difficulty2;
    public static int difficulty3;
    public static int[] modeSettings = new int[3];
    public static int menuLevel = 0;
    static boolean autoBattle = false;
    private static boolean introShown = false;
    private static boolean bonusActive = false;
    /**
     * Redraw flags: a cursor move sets 0x400, and a scroll change or a slot load sets all low 16
     * bits.
     */
    private static int dirtyFlags = 0;
    /**
     * Board size handed to GameWorld on the board load path; boardHeight is set back to -1
     * whenever a level finishes loading.
     */
    static int boardWidth = -1;
    static int boardHeight = -1;
    /**
     * Set at the end of each level load: 0 normally, -1 when difficulty3 is 50 or 53.
     */
    private static int boardOffset;
    static int actionsLeft = 0;
    static int lastInput;
    private static int panelOffset = 0;
    /**
     * Minimap pixels, 118 wide by 52 high (6136 in all); allocated once and cleared on every level
     * load.
     */
    static int[] panelBackground;
    /**
     * Map-to-minimap scale factors, recomputed at the end of each level load.
     */
    private static int panelDragX = 0;
    private static int panelDragY = 0;
    /**
     * Becomes 5 when the map's top offset exceeds 48, which cuts the minimap from 52 to 47 rows.
     */
    static int panelHeightOffset = 0;
    static boolean disabled = false;
    private static boolean holdFlag = false;
    static boolean cancelPending = false;
    static Unit selectedItem = null;
    /**
     * Saved and restored together with unlockMask around the screen change in mode 17.
     */
    static int bitsSet = 0;
    static long unlockMask = 0L;
    /**
     * Set to true, and lastActionTime restarted, at the end of every level load.
     */
    private static boolean isClickPending;
    private static long lastActionTime;
    private static SoundPlayer soundPlayer;
    private static short[] introTable;
    private static short[] titleTable;
    private static short[] optionsTable;
    private static short[] helpTable;
    private static short[] aboutTable;
    private static short[] scoresTable;
    private static short[] levelTable;
    private static short[] creditsTable;
    private static short[] extrasTable;
    private static short[] startupTable;
    private static short[] tableK;
    private static short[] tableL;
    private static short[] tableM;
    /**
     * Ordered list of the values an option can take; sideways moves cycle dataOffset through it.
     */
    private static short[] currentFrames;
    /**
     * Pixel counts for the bottom rows of the minimap: entry 0 applies to row 51, and each
     * following entry to the row above, cleared at both ends.
     */
    private static int[] columnLimits;
    private static int[] fontFrameData;
    /**
     * Holds 24 rows filled from packed resource 76 during the mode 3 load; each row needs at least
     * 19 columns.
     */
    static short[][] optionTable;
    static int loadedRows;
    /**
     * Lowest row the mode 12 cursor and the mode 13 search may reach; the upper bound is 13 in
     * mode 12 and 14 in mode 13.
     */
    private static int minRow;
    private static int selectedRow;
    private static int rowCursor;
    public static boolean exitRequested;

    /**
     * Runs one frame. Each case does a bounded piece of work and breaks, so long jobs such as
     * loading are spread over successive ticks through loadStep.
     */
    public final void onTick(long now) {
        lastFrameTime = now;
        // Cleared first, so that it reports only a mode switch made during this tick.
        modeChanged = false;
        frameCounter++;
        pendingAction++;
        // Mode at entry, compared at the end of the tick to set modeChanged.
        int gameMode = currentMode;
        switch (currentMode) {
            case 0:
                {
                    try {
                        // Reads exactly headerValues.length ints; any exception leaves the rest at
                        // zero and boot goes on.
                        PackedResourceStream stream = new PackedResourceStream(3);
                        for (int i = 0; i < headerValues.length; i++) {
                            headerValues[i] = stream.readInt();
                        }
                        stream.close();
                    } catch (Exception e) {}
                    // Creates the off-screen buffer and keeps its drawing context in
                    // screenContext.
                    screenContext = (screenBuffer = Renderer.createBuffer()).getContext();
                    initData();
                    entities = new Entity[26];
                    // Fixed 1024-byte buffer; a single read fills at most that much, and if the
                    // read fails, parseHeader sees the untouched zeros.
                    byte[] header = new byte[1024];
                    try {
                        InputStream in;
                        (in = getClass().getResourceAsStream("/hdr")).read(header);
                        in.close();
                    } catch (IOException e) {}
                    headerId = Renderer.parseHeader(header);
                    // Glyph widths for font resource 6. The first bitmap becomes fontMain, and the
                    // next three are derived while fontMain is the font in use each time.
                    byte[] mainWidths = PackedResourceStream.readBytes(5);
                    Renderer.useFont(fontMain = Renderer.createFontWithWidths(
                            (fontImages = PackedResourceStream.loadBitmaps(6, fontFrameData))[0], mainWidths));
                    fontAlt = Renderer.deriveFont(fontImages[1]);
                    Renderer.useFont(fontMain);
                    fontTitle = Renderer.deriveFont(fontImages[2]);
                    Renderer.useFont(fontMain);
                    fontSmall = Renderer.deriveFont(fontImages[3]);
                    fontMenu = fontMain;
                    // Number font built from widths resource 10 and bitmap 11; fontTemp holds it
                    // only briefly before it is pointed at fontMain.
                    byte[] numberWidths = PackedResourceStream.readBytes(10);
                    fontNumbers = fontTemp = Renderer.createFontWithWidths(
                            PackedResourceStream.loadBitmap(11), numberWidths);
                    fontText = fontTemp = fontMain;
                    fontButton = fontMain;
                    fontHighlight = fontTitle;
                    (soundPlayer = SoundPlayer.getInstance()).init();
                    soundPlayer.setListener(new SoundListener());
                    soundPlayer.setEnabled(false);
                    soundPlayer.prepare();
                    for (int i = 0; i < 36; i++) {
                        levelMarks[i] = 0;
                    }
                    setHighlight(-1, -1);
                    initMenus();
                    // A negative result means there is no saved slot.
                    selectedSlot = Renderer.readSlot(selectedSlot);
                    Renderer.preload(1);
                    Renderer.preload(2);
                    Renderer.preload(3);
                    splashFirst = PackedResourceStream.loadBitmap(0);
                    splashSecond = PackedResourceStream.loadBitmap(1);
                    splashThird = PackedResourceStream.loadBitmap(2);
                    // no saved slot yet: go straight to the menu
                    if (selectedSlot < 0) {
                        selectedSlot = 0;
                        setState(4);
                        resetMenuStack();
                        updateStage();
                        loadScreen(0);
                        loadScreen(0);
                    } else {
                        // With a saved slot, buffers for it are built and the timed splash chain
                        // begins; modes 1, 2 and 16 each wait 3000 ms before handing on.
                        initBuffers(selectedSlot);
                        setState(1);
                    }
                    // Five icon fonts for the more-games menu, all fontButton except index 2.
                    Object[] icons = new Object[5];
                    for (int i = 0; i < 5; i++) {
                        icons[i] = fontButton;
                    }
                    icons[2] = fontHighlight;
                    moreGames.setIcons(icons);
                    try {
                        try {
                            InputStream in;
                            int size;
                            // The buffer is sized by available(), so only what the stream reports
                            // at once is passed to setData; any failure leaves moreGames without
                            // data.
                            byte[] temp = new byte[size = (in = "".getClass()
                                    .getResourceAsStream("/moregames")).available()];
                            in.read(temp, 0, size);
                            moreGames.setData(temp);
                            in.close();
                        } catch (Exception e) {}
                    } catch (Exception e) {}
                    PackedResourceStream.releaseCache();
                    PackedResourceStream.releaseCache();
                    // The menu source tables are dropped once boot ends; nothing later in onTick
                    // reads them.
                    introTable = null;
                    titleTable = null;
                    optionsTable = null;
                    helpTable = null;
                    aboutTable = null;
                    scoresTable = null;
                    levelTable = null;
                    creditsTable = null;
                    extrasTable = null;
                    startupTable = null;
                    break;
                }
            case 1:
                // After 3000 ms move on and restart the timer from this tick.
                if (now - lastTickTime >= 3000L) {
                    setState(2);
                    lastTickTime = now;
                }
                break;
            case 2:
                // Same 3000 ms wait as mode 1, leading to mode 16.
                if (now - lastTickTime >= 3000L) {
                    setState(16);
                    lastTickTime = now;
                }
                break;
            case 3:
                try {
                    // Step 1 registers sound tracks 66 to 75.
                    if (loadStep == 1) {
                        for (int i = 0; i < 10; i++) {
                            soundPlayer.addTrack(i + 66);
                        }
                        PackedResourceStream.releaseCache();
                    } else if (loadStep == 3) {
                        try {
                            // For each row, one byte and one field are skipped, then 16 bytes fill
                            // columns 0-10 and 12-16; column 11 copies column 10 and column 18 is
                            // zeroed. The byte cast keeps values signed, so a read of 200 is
                            // stored as -56.
                            PackedResourceStream filestream = new PackedResourceStream(76);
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
                                if ((filledMask & 1 << i) != 0) {
                                    optionTable[i][18] = 0;
                                }
                                loadedRows++;
                            }
                            filestream.close();
                        } catch (Exception p) {
                            p.printStackTrace();
                        }
                    }
                    // Each step below loadStepCount makes sure of one sprite, indexed by the step
                    // number.
                    if (loadStep < loadStepCount) {
                        ensureSprite(0 + loadStep);
                    }
                    // Once the count is reached, the cache is released and menu mode 4 opens on
                    // screen 1.
                    if (loadStep >= loadStepCount) {
                        PackedResourceStream.releaseCache();
                        System.gc();
                        setState(4);
                        loadScreen(1);
                    }
                    // An exception thrown before this line leaves loadStep unchanged, so the same
                    // step runs again on the next tick.
                    loadStep++;
                } catch (Exception p) {}
                System.gc();
                break;
            case 4:
            case 5:
                {
                    if (menuIndex == 0) {
                        boolean temp_b = false;
                        // temp_b is true unless the screen on top of the stack is 7; it decides
                        // whether confirm starts the splash chain and whether back is allowed.
                        if (peekStackScreen() != 7) {
                            temp_b = true;
                            setHighlight(-1, 376);
                        }
                        // Confirm stores the picked slot in keyBuffer[0] and in selectedSlot,
                        // saves, rebuilds the buffers and forces a full redraw.
                        if (Input.isPressed(4112)) {
                            keyBuffer[0] = (byte) cursorIndex2;
                            selectedSlot = cursorIndex2;
                            saveState();
                            initBuffers(cursorIndex2);
                            dirtyFlags |= 0xffff;
                            if (temp_b) {
                                setState(1);
                            }
                            break;
                        }
                        if (Input.isHeld(33283)) {
                            int temp_page = getPageCount();
                            int temp_direction = Input.isHeld(513) ? -1 : 1;
                            int temp_cursor = cursorIndex2;
                            // Adding the page count before the modulo keeps the result
                            // non-negative: with 3 entries, moving up from 0 gives (-1 + 0 + 3) %
                            // 3 = 2, a wrap, so the window jumps to the far end.
                            cursorIndex2 = (temp_direction + cursorIndex2 + temp_page) % temp_page;
                            // wrapped around: jump the view to the other end
                            if (cursorIndex2 < temp_cursor && temp_direction > 0
                                    || cursorIndex2 > temp_cursor && temp_direction < 0) {
                                scrollOffset = remainingSteps - visibleRows;
                            }
                            dirtyFlags |= 0x400;
                            // Keeps the cursor in view: the window scrolls up to the cursor if it
                            // is above, or one row down once the cursor sits visibleRows or more
                            // below the top. Example: visibleRows 4, scrollOffset 0, cursor 4
                            // gives 0 <= 0, so scrollOffset becomes 1.
                            int temp_offset = scrollOffset;
                            if (cursorIndex2 < scrollOffset) {
                                scrollOffset = cursorIndex2;
                            }
                            if (scrollOffset <= cursorIndex2 - visibleRows) {
                                scrollOffset++;
                            }
                            if (scrollOffset != temp_offset) {
                                dirtyFlags |= 0xffff;
                            }
                            break;
                        }
                        // This second confirm input acts only when temp_b is true.
                        if (Input.isPressed(32) && temp_b) {
                            keyBuffer[0] = (byte) cursorIndex2;
                            selectedSlot = cursorIndex2;
                            saveState();
                            initBuffers(cursorIndex2);
                            dirtyFlags |= 0xffff;
                            setState(1);
                            break;
                        }
                        short temp_pagenumber;
                        // Back reads one of the menu's last two entries, the final one when input
                        // 32 is held and the one before it otherwise, and runs it unless it is -1.
                        if (Input.isPressed(8912992) && !temp_b
                                && (temp_pagenumber = currentMenu[currentMenu.length - (Input.isHeld(32) ? 1 : 2)]) != -1) {
                            runState(temp_pagenumber);
                        }
                        break;
                    }
                    if (menuIndex == 8) {
                        setHighlight(375, -1);
                        if (Input.isPressed(8912960)) {
                            popMenuState();
                            break;
                        }
                        // Moving up decrements only while the cursor exceeds cardCount; otherwise
                        // it snaps to 1.
                        if (Input.isHeld(513)) {
                            if (cardCursor > cardCount) {
                                cardCursor--;
                                break;
                            }
                            cardCursor = 1;
                            break;
                        }
                        if (Input.isHeld(32770) && cardCursor <= cardLimit - cardCount) {
                            cardCursor++;
                        }
                        break;
                    }
                    // Confirm does nothing while animRunning is false. When isValidKey accepts
                    // menuIndex, only input 32 acts, and it always runs state 384; otherwise the
                    // highlighted entry runs with bits 0x6000 cleared, so an entry of 0x2005 runs
                    // state 5.
                    if (Input.isPressed(4144)) {
                        if (animRunning) {
                            if (isValidKey(menuIndex)) {
                                if (Input.isPressed(32)) {
                                    runState(384);
                                }
                                break;
                            }
                            runState(currentMenu[cursorIndex2] & ~0x6000);
                        }
                        break;
                    }
                    if (Input.isHeld(33283)) {
                        // Any vertical move resets the three scroll values.
                        leftScroll = 0;
                        leftTarget = 0;
                        rightScroll = 0;
                        if (currentMenu == tableK) {
                            // two-column menu: move between columns
                            if ((Input.isHeld(513) ? -1 : 1) == -1) {
                                // Steps of 2 keep the same parity, so the cursor stays on its side
                                // of the pair; only indices 0 to 3 are reached, and the move is
                                // undone if the target has bit 0x2000.
                                if (cursorIndex2 > 1) {
                                    cursorIndex2 -= 2;
                                    if ((currentMenu[cursorIndex2] & 0x2000) != 0) {
                                        cursorIndex2 += 2;
                                    }
                                }
                            } else if (cursorIndex2 <= 1) {
                                cursorIndex2 += 2;
                                if ((currentMenu[cursorIndex2] & 0x2000) != 0) {
                                    cursorIndex2 -= 2;
                                }
                            }
                        } else {
                            int temp4 = getPageCount();
                            int temp8 = Input.isHeld(513) ? -1 : 1;
                            int temp_lastselected = cursorIndex2;
                            // skip hidden entries
                            do {
                                // Wraps the same way as the slot picker, then keeps stepping in
                                // the same direction past entries flagged 0x4000.
                                cursorIndex2 = (temp8 + cursorIndex2 + temp4) % temp4;
                            } while ((currentMenu[cursorIndex2] & 0x4000) != 0);
                            // A wrap jumps the window to the far end only when the menu is longer
                            // than the window; with autoBattle the window sits one row further
                            // down.
                            if (remainingSteps > visibleRows
                                    && (cursorIndex2 < temp_lastselected && temp8 > 0
                                    || cursorIndex2 > temp_lastselected && temp8 < 0)) {
                                scrollOffset = remainingSteps - visibleRows;
                                if (autoBattle) {
                                    scrollOffset = remainingSteps - visibleRows + 1;
                                }
                            }
                            dirtyFlags |= 0x400;
                            // When the cursor lands on a 0x2000 entry, the scroll window is left
                            // as it is.
                            if ((currentMenu[cursorIndex2] & 0x2000) != 0) {
                                break;
                            }
                            int temp6 = scrollOffset;
                            if (cursorIndex2 < scrollOffset) {
                                scrollOffset = cursorIndex2;
                            }
                            // Entries flagged 0x2000 between the window top and the cursor take up
                            // no visible rows, so the window scrolls only after visibleRows plus
                            // their count. Example: visibleRows 4, scrollOffset 0, cursor 5 with
                            // one such entry gives 0 <= 0, and the top advances.
                            int unselectableItems = 0;
                            for (int i = scrollOffset; i < cursorIndex2; i++) {
                                if ((currentMenu[i] & 0x2000) != 0) {
                                    unselectableItems++;
                                }
                            }
                            if (scrollOffset <= cursorIndex2 - visibleRows - unselectableItems) {
                                // Advances the top by one and then past any further 0x2000
                                // entries.
                                while (++scrollOffset < temp4 && (currentMenu[scrollOffset] & 0x2000) != 0) {}
                            }
                            if (scrollOffset != temp6) {
                                dirtyFlags |= 0xffff;
                            }
                        }
                        // Only tableL and tableM reload stage data after a vertical move.
                        if (currentMenu != tableL && currentMenu != tableM) {
                            break;
                        }
                        loadStageData();
                        break;
                    }
                    if (Input.isHeld(10252)) {
                        if (currentMenu == tableL || currentMenu == tableM) {
                            loadStageData();
                            // A sideways move cycles dataOffset through currentFrames. Right takes
                            // the value after the current one and wraps to the first when the
                            // current value is last or not in the list; left takes the value
                            // before it and wraps to the last when it is first or not found.
                            if ((Input.isHeld(2052) ? -1 : 1) == 1) {
                                int i;
                                for (i = 0; i < currentFrames.length - 1; i++) {
                                    if (dataOffset == currentFrames[i]) {
                                        dataOffset = currentFrames[i + 1];
                                        break;
                                    }
                                }
                                if (i == currentFrames.length - 1) {
                                    dataOffset = currentFrames[0];
                                }
                            } else {
                                int i;
                                for (i = currentFrames.length - 1; i > 0; i--) {
                                    if (dataOffset == currentFrames[i]) {
                                        dataOffset = currentFrames[i - 1];
                                        break;
                                    }
                                }
                                if (i == 0) {
                                    dataOffset = currentFrames[currentFrames.length - 1];
                                }
                            }
                            keyCodes[cursorIndex] = (short) dataOffset;
                            // Keeps entries 0 and 3 consistent: setting entry 0 to 108, 109 or 110
                            // turns an entry 3 of 51 or 52 into 50, while setting entry 0 to 107,
                            // 40 or 41 forces entry 3 to 51.
                            if (cursorIndex == 0) {
                                if (keyCodes[0] != 108 && keyCodes[0] != 109 && keyCodes[0] != 110) {
                                    if (keyCodes[0] == 107 || keyCodes[0] == 40 || keyCodes[0] == 41) {
                                        keyCodes[3] = 51;
                                    }
                                } else if (keyCodes[3] == 51 || keyCodes[3] == 52) {
                                    keyCodes[3] = 50;
                                }
                            }
                            // While entry 0 is 108 to 110, editing entry 3 maps 51 to 50 and 52 to
                            // 53, so neither of those two values stays there.
                            if (cursorIndex == 3 && (keyCodes[0] == 108 || keyCodes[0] == 109 || keyCodes[0] == 110)) {
                                if (keyCodes[3] == 51) {
                                    keyCodes[3] = 50;
                                }
                                if (keyCodes[3] == 52) {
                                    keyCodes[3] = 53;
                                }
                            }
                            updateScreenFlags();
                        }
                        // In tableK a sideways move flips between the even and odd index of a
                        // pair, and is undone when the target has bit 0x2000.
                        if (currentMenu == tableK) {
                            int temp_direction;
                            if ((temp_direction = Input.isHeld(2052) ? -1 : 1) == -1) {
                                if (cursorIndex2 % 2 != 0) {
                                    cursorIndex2--;
                                    if ((currentMenu[cursorIndex2] & 0x2000) != 0) {
                                        cursorIndex2++;
                                    }
                                }
                                break;
                            }
                            if (temp_direction == 1 && cursorIndex2 % 2 == 0) {
                                cursorIndex2++;
                                if ((currentMenu[cursorIndex2] & 0x2000) != 0) {
                                    cursorIndex2--;
                                }
                            }
                        }
                        break;
                    }
                    short temp_pagenumber;
                    // Same back handling as the slot picker, without the temp_b condition.
                    if (Input.isPressed(8912992)
                            && (temp_pagenumber = currentMenu[currentMenu.length - (Input.isHeld(32) ? 1 : 2)]) != -1) {
                        runState(temp_pagenumber);
                    }
                    break;
                }
            case 6:
                if (loadStep == 1) {
                    GameWorld.reset();
                    // playMode 0 or 2, or playMode 1 with no pendingCode, loads by board size with
                    // both cursor coordinates; every other case loads by pendingCode. finishLoad
                    // below uses the same test.
                    if (playMode != 0 && playMode != 2 && (playMode != 1 || pendingCode != -1)) {
                        GameWorld.load(false, pendingCode, cursorX, -1);
                    } else {
                        GameWorld.load(true, boardWidth, cursorX, cursorY);
                    }
                }
                // Steps 2 to 16 load parts 0 to 14, one per tick; step 17 applies the selection.
                if (loadStep >= 2 && loadStep < 17) {
                    GameWorld.loadPart(loadStep - 2);
                }
                if (loadStep == 17) {
                    GameWorld.applySelection(selectedIndex);
                }
                // Final step: resets per-level state and builds the minimap before switching to
                // gameplay.
                if (loadStep >= loadStepCount) {
                    if (playMode != 0 && playMode != 2 && (playMode != 1 || pendingCode != -1)) {
                        GameWorld.finishLoad(false, pendingCode);
                    } else {
                        GameWorld.finishLoad(true, boardWidth);
                    }
                    exitRequested = false;
                    bonusActive = false;
                    boardHeight = -1;
                    Unit.actionPending = false;
                    Unit.targetPending = false;
                    selectedItem = null;
                    actionsLeft = 0;
                    if (difficulty3 != 50 && difficulty3 != 53) {
                        boardOffset = 0;
                    } else {
                        boardOffset = -1;
                    }
                    // Only playMode 1 with difficulty 0 sets the wall flag.
                    if (playMode == 1 && difficulty == 0) {
                        GameWorld.wallFlag = true;
                    } else {
                        GameWorld.wallFlag = false;
                    }
                    endTurnRequested = false;
                    GameWorld.bonusGiven = false;
                    playerState = null;
                    panelOffset = -52;
                    panelHeightOffset = 0;
                    if (panelBackground == null) {
                        panelBackground = new int[6136];
                    }
                    // Cleared on every load because the array is reused from level to level.
                    fillIntArray(panelBackground, 0);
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
                    int temp_line = 51;
                    for (int i = 0; i < columnLimits.length; i++) {
                        for (int j = 0; j < columnLimits[i]; j++) {
                            // index walks in from the left edge of the row and index2 in from the
                            // right edge, so each row loses columnLimits[i] pixels at both ends.
                            int index = temp_line * 118 + j;
                            int index2 = (temp_line + 1) * 118 - j - 1;
                            panelBackground[index] = 0;
                            panelBackground[index2] = 0;
                        }
                        temp_line--;
                    }
                    // Integer-truncated scale factors: a playable width of 720 gives 20768 / 720 =
                    // 28, and a playable height of 440 with 52 rows gives 220 * 52 / 440 = 26.
                    panelDragX = 20768 / (GameWorld.mapWidth - 2 * GameWorld.offsetX);
                    panelDragY = 220 * (52 - panelHeightOffset)
                            / (GameWorld.mapHeight - GameWorld.offsetY - GameWorld.borderSize);
                    GameWorld.setCameraState(1);
                    if (isBlocked()) {
                        holdFlag = false;
                        cancelPending = false;
                    }
                    // playMode 1 with isBlocked hands control to auto play, showing screen 1
                    // unless difficulty2 is 2 and resetting state unless autoBattle is on; every
                    // other case starts on screen 14 with a placed camera.
                    if (playMode == 1 && isBlocked()) {
                        if (!autoBattle) {
                            resetState();
                        }
                        if (difficulty2 != 2) {
                            setScreen(1);
                        }
                        GameWorld.beginAutoPlay();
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
                    lastActionTime = Input.currentTime();
                    Unit.startTime = 0L;
                    Unit.timerRunning = false;
                    PackedResourceStream.releaseCache();
                    System.gc();
                    setState(7);
                    if (!autoBattle && !isBlocked()) {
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
                    int temp_challengetitle;
                    if (lastInput == -2) {
                        temp_challengetitle = 46;
                    } else if (lastInput == 0) {
                        temp_challengetitle = 48;
                    } else if (finished) {
                        temp_challengetitle = 64;
                    } else {
                        temp_challengetitle = 49;
                    }
                    // True when any of rows 0 to 14 is triggered; confirm then leads to mode 13,
                    // and back is ignored.
                    boolean temp_console = false;
                    for (int i = 0; i <= 14; i++) {
                        if (isTriggered(i)) {
                            temp_console = true;
                            break;
                        }
                    }
                    // True for codes 48 and 64, and for 49 when difficulty3 is 50 or 53; 46 never
                    // qualifies. The result picks both the highlight pair and where confirm leads.
                    if (temp_challengetitle != 49 && temp_challengetitle != 46
                            || temp_challengetitle != 46 && (difficulty3 == 50 || difficulty3 == 53)) {
                        if (temp_console) {
                            setHighlight(-1, 381);
                        } else {
                            setHighlight(378, 381);
                        }
                    } else if (temp_console) {
                        setHighlight(-1, 381);
                    } else {
                        setHighlight(378, 380);
                    }
                    // Aiming, effects and the menu stack are reset on every tick this mode runs.
                    Unit.aiming = false;
                    GameWorld.stopEffects();
                    resetMenuStack();
                    if (Input.isPressed(4144)) {
                        // In playMode 1 the world is reset before leaving.
                        if (playMode == 1) {
                            GameWorld.reset();
                        }
                        if (temp_challengetitle != 49 && temp_challengetitle != 46
                                || temp_challengetitle != 46 && (difficulty3 == 50 || difficulty3 == 53)) {
                            if (temp_console) {
                                setState(13);
                            } else {
                                setState(4);
                                // advanceStage runs only when paused is set and stageType isn't 1;
                                // otherwise screen 6 loads.
                                if (paused && stageType != 1) {
                                    advanceStage();
                                } else {
                                    loadScreen(6);
                                }
                            }
                        } else if (temp_console) {
                            setState(13);
                        } else {
                            // Codes that fail the test above restart the level on confirm.
                            restartLevel();
                        }
                    }
                    // Back acts only when no row is triggered: codes other than 46 and 49 load
                    // menu screen 5, and for those two, paused returns through playLevelTheme
                    // while otherwise screen 5 loads as well.
                    if (Input.isPressed(8912960) && !temp_console) {
                        if (temp_challengetitle != 49 && temp_challengetitle != 46) {
                            setState(4);
                            updateStage();
                            loadScreen(5);
                            break;
                        }
                        setState(4);
                        if (paused) {
                            playLevelTheme();
                            break;
                        }
                        updateStage();
                        loadScreen(5);
                    }
                    break;
                }
            case 11:
                setHighlight(375, -1);
                if (Input.isHeld(513)) {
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
                if (Input.isHeld(32770)) {
                    if (bannerCursor + 2 * bannerCount - 1 < bannerLimit) {
                        bannerCursor++;
                        break;
                    }
                    bannerCursor = bannerLimit - bannerCount + 1;
                    break;
                }
                if (Input.isPressed(8200)) {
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
                        drawStatus();
                    }
                    break;
                }
                if (Input.isPressed(2052)) {
                    if (glyphCode > glyphMin) {
                        currentPage--;
                        if (glyphCode == 128) {
                            glyphCode = 126;
                        } else if (glyphCode != 126 && glyphCode != 127) {
                            glyphCode--;
                        } else {
                            glyphCode = 125;
                        }
                        drawStatus();
                    }
                    break;
                }
                // Exit restores the first glyph and page, then returns to mode 4 or 5 according to
                // returnMode.
                if (Input.isPressed(8912960)) {
                    glyphCode = 124;
                    currentPage = 1;
                    if (returnMode == 4) {
                        setState(4);
                        popMenuState();
                        break;
                    }
                    setState(5);
                    popMenuState();
                }
                break;
            case 12:
                setHighlight(375, -1);
                // rowCursor stays within minRow to 13, and selectedRow follows it.
                if (Input.isHeld(2052)) {
                    if (--rowCursor < minRow) {
                        rowCursor = minRow;
                    }
                    selectedRow = rowCursor;
                } else if (Input.isHeld(8200)) {
                    if (++rowCursor >= 14) {
                        rowCursor = 13;
                    }
                    selectedRow = rowCursor;
                }
                if (Input.isPressed(8912960)) {
                    // fromPauseMenu decides whether closing returns to mode 4 or mode 5.
                    if (fromPauseMenu) {
                        setState(4);
                    } else {
                        setState(5);
                    }
                    popMenuState();
                }
                break;
            case 13:
                {
                    int temp_challengetitle;
                    if (lastInput == -2) {
                        temp_challengetitle = 46;
                    } else if (lastInput == 0) {
                        temp_challengetitle = 48;
                    } else if (finished) {
                        temp_challengetitle = 64;
                    } else {
                        temp_challengetitle = 49;
                    }
                    // Same title mapping and test as mode 9; here the left highlight is always
                    // shown.
                    if (temp_challengetitle != 49 && temp_challengetitle != 46
                            || temp_challengetitle != 46 && (difficulty3 == 50 || difficulty3 == 53)) {
                        setHighlight(378, 381);
                    } else {
                        setHighlight(378, 380);
                    }
                    // Up moves to the nearest earlier triggered row not below minRow, and down to
                    // the nearest later triggered row up to 14; with no such row, selectedRow
                    // stays where it is.
                    if (Input.isHeld(2052)) {
                        for (int i = selectedRow - 1; i >= minRow; i--) {
                            if (isTriggered(i)) {
                                selectedRow = i;
                                break;
                            }
                        }
                    } else if (Input.isHeld(8200)) {
                        int temp_lastselected = 0;
                        for (int i = selectedRow + 1; i <= 14; i++) {
                            if (isTriggered(i)) {
                                temp_lastselected++;
                            }
                        }
                        if (temp_lastselected >= 1) {
                            for (int i = selectedRow + 1; i <= 14; i++) {
                                if (isTriggered(i)) {
                                    selectedRow = i;
                                    break;
                                }
                            }
                        }
                    }
                    resetMenuStack();
                    if (Input.isPressed(4144)) {
                        // Confirm stops playback before anything else.
                        soundPlayer.stopPlayback();
                        // Qualifying codes return to the menu, advancing the stage only when
                        // paused is set and stageType isn't 1; all other codes restart the level.
                        if (temp_challengetitle != 49 && temp_challengetitle != 46
                                || temp_challengetitle != 46 && (difficulty3 == 50 || difficulty3 == 53)) {
                            setState(4);
                            if (paused) {
                                if (stageType == 1) {
                                    loadScreen(6);
                                    break;
                                }
                                advanceStage();
                                break;
                            }
                            loadScreen(6);
                            break;
                        }
                        restartLevel();
                        break;
                    }
                    // Back: codes other than 46 and 49 reset the game; for those two, paused
                    // returns through playLevelTheme and otherwise the game resets too.
                    if (Input.isPressed(8912960)) {
                        if (temp_challengetitle != 49 && temp_challengetitle != 46) {
                            resetGame();
                            break;
                        }
                        setState(4);
                        if (paused) {
                            playLevelTheme();
                            break;
                        }
                        resetGame();
                    }
                    break;
                }
            case 14:
                setHighlight(-1, 381);
                // Confirm resumes gameplay and runs one frame on the same tick.
                if (Input.isPressed(4144)) {
                    setState(7);
                    updateFrame();
                }
                break;
            case 15:
                // Stays in this mode while the more-games menu is open, then returns to menu
                // screen 5.
                if (moreGames.isOpen()) {
                    moreGames.update();
                    break;
                }
                setState(4);
                loadScreen(5);
                break;
            case 16:
                // After 3000 ms the resource loader starts and the three splash bitmaps are
                // released.
                if (now - lastTickTime >= 3000L) {
                    setState(3);
                    splashFirst = null;
                    splashSecond = null;
                    splashThird = null;
                }
                break;
            case 17:
                // Input 4112 hands the tick to playerState.confirm and returns at once, so
                // modeChanged keeps the false value set at the start.
                if (Input.isPressed(4112)) {
                    playerState.confirm();
                    return;
                }
                if (Input.isPressed(32)) {
                    Unit.aiming = false;
                    GameWorld.hideSprites = false;
                    // keep the unlock state across the screen change
                    long temp_dc = unlockMask;
                    int temp_de = bitsSet;
                    setScreen(5);
                    unlockMask = temp_dc;
                    bitsSet = temp_de;
                    setState(7);
                    disabled = false;
                    break;
                }
                updateFrame();
                break;
            case 18:
                // The frame update is skipped while input 4112 is pressed, but units update on
                // every tick.
                if (!Input.isPressed(4112)) {
                    updateFrame();
                }
                Unit.updateAll();
                break;
            default:
                break;
        }
        // Reports whether this tick switched modes; the early return in mode 17 skips this line.
        modeChanged = currentMode != gameMode;
    }
}
