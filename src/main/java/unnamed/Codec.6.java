/*
 * Dispatches menu and game-flow commands and keeps the static state they share. runState takes a
 * command code and, through one large switch, starts a stage (loadStage), moves between menu
 * screens (pushHistory, then loadScreen, or popMenuState to go back), flips the sound and volume
 * options stored in keyBuffer and saves them, checks score thresholds for unlocks, or builds a
 * custom match from the option codes in keyCodes. The menu command 376 reads the code stored under
 * the cursor in currentMenu and loops back into the same switch, so menu entries and direct
 * commands share one dispatcher. The remaining helpers reset the 36-cell board, map option codes
 * to indexes, build the label text for menu entries, and create the text buffers that drawValue
 * needs.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class Codec implements Tables, Listener {

    /**
     * Number of board cells; it equals the length of cellValues and cellData, and both grid resets
     * loop over exactly this many entries.
     */
    private static final int BOARD_AREA = 36;

    private static Graphic backgroundGraphic;
    private static Graphic frameGraphic;
    private static Graphic iconGraphic;
    private static long lastTickTime;
    private static int cursorX = -1;
    private static int cursorY = -1;
    static int selectedIndex = -1;
    /**
     * Start at 36 and are set back to 36 each time case 34 or the custom-match cases prepare a
     * stage.
     */
    private static int cursorX2 = 36;
    private static int cursorY2 = 36;
    static int[] activeCounts;
    private static int levelIndex;
    private static int spriteLimit;
    static int[] healthBars = new int[5];
    static int[] colCounts = new int[5];
    static int[] columnCounts = new int[5];
    private static int clearedState = 0;
    /**
     * One value per board cell. setupGrid and clearGrid zero every cell and then set ten fixed
     * cells (0 to 4, 12, 15 and 33 to 35) to -1.
     */
    static int[] cellValues = new int[36];
    static int[] cellData = new int[36];
    private static int filledMask = 0;
    /**
     * Twenty-four entries; both grid resets zero all of them.
     */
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
    private static boolean dialogActive = false;
    private static AudioClip audioClip;
    public static int activeCount;
    private static int resumeState;
    private static int currentMode;
    private static boolean finished = false;
    static int frameCounter;
    private static boolean active;
    static boolean endTurnRequested;
    private static boolean paused;
    private static int[] scratchValues = new int[4];
    private static boolean animRunning = true;
    private static boolean gameStarted = false;
    /**
     * Persisted option bytes. Index 0 holds the entry picked on menu 0, index 1 the sound toggle
     * (0 means on) and index 3 the volume toggle (0 means full volume); each changes only together
     * with a saveState call.
     */
    private static byte[] keyBuffer = new byte[4];
    private static int menuIndex = 0;
    private static int cursorIndex;
    /**
     * Command codes of the entries on the current screen. Bits 0x6000 mark an entry as flagged;
     * such an entry is never dispatched, because its code then exceeds every case label in
     * runState.
     */
    private static short[] currentMenu;
    private static int remainingSteps;
    private static int historyCount;
    private static int[] columnBuffer = new int[32];
    private static int[] dataTable = new int[32];
    private static boolean practiceHint = false;
    static int currentPhase = 1;
    private static int idleCounter = 0;
    private static boolean isConnected = false;
    private static PackedText activeWidget;
    private static short[] cardIndices;
    private static int cardCursor;
    private static int cardLimit;
    private static int cardCount;
    private static PackedText activeMenu;
    /**
     * Nine option slots for a custom match, each holding a code taken from its own range (slot 3
     * from 50 to 53, slots 4 and 5 from 78 to 81). The initial values here are restored by case 35
     * before the setup screen opens.
     */
    private static short[] keyCodes = {107, 82, 58, 51, 78, 79, 115, 92, 100};
    static Graphic overlayGraphic;
    private static int headerChecksum;
    private static int selectedSlot = -1;
    public static PackedText currentMenu2 = null;
    public static PackedText chatBox;
    public static Object dialogCache;
    private static Object cachedObject;
    static int[] colorTable = new int[4];
    static int[] pairBuffer = new int[2];
    static Sprite playerState;
    private static long collectTime;
    public static int gen2;
    public static int difficulty2;
    public static int modeCode;
    private static int extraFlags = 0;
    public static int[] levelCounts = new int[3];
    static boolean autoBattle = false;
    private static boolean disabled = false;
    /**
     * Set to 0xffff after every option change or face selection in runState.
     */
    private static int dirtyFlags = 0;
    static int statusIndex = -1;
    static int dragDelta = 0;
    private static boolean confirmFlag = false;
    static int bitsSet = 0;
    static long unlockMask = 0L;
    private static SoundPlayer soundPlayer;
    private static short[] frameG;
    private static int[] pcBitMask;
    private static int[] scratchInts;
    private static PackedText commandLabel;
    static int roundCount;
    private static int achievedMask;
    static int mask;
    public static int bestMoves;
    public static int bestLines;
    public static int attackCount;
    public static int bestCombo;
    private static int extraCounter;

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
                    GameWorld.needsRedraw = true;
                    confirmFlag = false;
                    if (playerState.subType == 17 || playerState.subType == 21) {
                        playerState.setAction((byte) 0);
                    }
                    setScreen(3);
                    setState(17);
                    return;
                // Resets the sprite mode and health-bar colour, then calls setState(7) and
                // applyState. The same pair ends cases 14 and 375, which both resume play.
                case 7:
                    Sprite.defaultMode = 0;
                    Sprite.setHealthBarColor();
                    setState(7);
                    applyState();
                    return;
                case 8:
                    pushHistory();
                    loadScreen(4);
                    return;
                case 9:
                    Sprite.reloadRequested = true;
                    confirmFlag = false;
                    Sprite.hasPendingAttack = true;
                    Sprite.dragOffset = dragDelta;
                    // Only sprites whose attribute 15 is one of 5, 6, 11, 14 or 24 get mode 0 and
                    // action 7 before the world is put into mode 4 and state 18.
                    if (playerState.attributes[15] == 5 || playerState.attributes[15] == 6
                            || playerState.attributes[15] == 11 || playerState.attributes[15] == 14
                            || playerState.attributes[15] == 24) {
                        playerState.setMode((byte) 0);
                        playerState.setAction((byte) 7);
                    }
                    setScreen(1);
                    GameWorld.setMode(4);
                    setState(18);
                    return;
                // Starts stage 1 with autoBattle on and statusIndex 1. Case 354 under command 384
                // sets up exactly the same stage start.
                case 10:
                    autoBattle = true;
                    disabled = false;
                    Sprite.defaultMode = 0;
                    roundCount = 0;
                    GameWorld.ensureSpritePool();
                    GameWorld.loadSpriteScript(76);
                    statusIndex = 1;
                    gen2 = 1;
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
                    applyState();
                    return;
                // endSession runs before the history push and the move to state 11.
                case 16:
                    endSession();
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
                // removed, is 18 or 19, because slotOffset returns -1 for every other code. The
                // inner switch masks state as well, but state is already 18 or 19 here.
                case 18:
                case 19:
                    // bits 0x6000 of a menu entry are flags, not part of its code
                    if (slotOffset(currentMenu[cursorIndex] & ~0x6000) != -1) {
                        int changed = 0;
                        switch (state & ~0x6000) {
                            case 18:
                                changed = 2;
                                // Flips between 0 and 1: a value of 0 gives (0 + 3) % 2 = 1, and a
                                // value of 1 gives (1 + 3) % 2 = 0.
                                keyBuffer[1] = (byte) ((keyBuffer[1] + 1 + 2) % 2);
                                // The player is enabled only while the byte is 0. Turning sound on
                                // also starts theme 1; turning it off stops playback.
                                soundPlayer.setEnabled(keyBuffer[1] == 0);
                                if (keyBuffer[1] == 0) {
                                    playTheme(1);
                                    break;
                                }
                                soundPlayer.stop();
                                break;
                            case 19:
                                changed = 2;
                                // A value of 0 restores volume 100 through applyVolume; a value of
                                // 1 sets the player volume to 0.
                                keyBuffer[3] = (byte) ((keyBuffer[3] + 1 + 2) % 2);
                                if (keyBuffer[3] == 0) {
                                    applyVolume(100);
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
                // Starts stage 0 with the disabled flag set and difficulty reset to -1. Cases 111
                // and 26 (under 384) repeat this setup.
                case 20:
                    autoBattle = false;
                    disabled = true;
                    Sprite.defaultMode = 0;
                    roundCount = 0;
                    GameWorld.ensureSpritePool();
                    difficulty = -1;
                    GameWorld.loadSpriteScript(76);
                    statusIndex = 0;
                    gen2 = 1;
                    loadStage(0);
                    return;
                // Unlock checks run only when mode 5 is shown on menu 9; any other path marks the
                // session as connected. Both paths then push history and move to state 12.
                case 21:
                    if (currentMode == 5 && menuIndex == 9) {
                        // The && short-circuits, so unlock is called only once its threshold is
                        // reached (10 attacks, 300 lines, a combo of 5, 100 moves). Each
                        // successful unlock ORs mask into achievedMask and saves at once.
                        if (attackCount >= 10 && unlock(14)) {
                            achievedMask |= mask;
                            saveState();
                        }
                        if (bestLines >= 300 && unlock(11)) {
                            achievedMask |= mask;
                            saveState();
                        }
                        if (bestCombo >= 5 && unlock(9)) {
                            achievedMask |= mask;
                            saveState();
                        }
                        if (bestMoves >= 100 && unlock(12)) {
                            achievedMask |= mask;
                            saveState();
                        }
                        isConnected = false;
                    } else {
                        isConnected = true;
                    }
                    pushHistory();
                    setState(12);
                    return;
                // Builds a text page from glyph 45 formatted with the trimmed MIDlet-Version
                // property, which is read through SDKMIDlet.a. The page is wrapped to the width
                // 136, and the result is printed to the console before screen 8 opens.
                case 22:
                    {
                        String version = SDKMIDlet.a("MIDlet-Version").trim();
                        DataTable.bindFont(dialogCache);
                        // The first element of the wrap result becomes cardLimit. Reading
                        // therefore starts at index 1, which is why cardCursor is set to 1 below.
                        cardLimit = (cardIndices = DataTable.wrapText(
                                activeWidget = DataTable.glyphForIndex(45, null).format(version), null, 136,
                                (short) 124))[0];
                        // The number of lines that fit in 63 units. For example, a line height of
                        // 9 gives 7 lines per page.
                        cardCount = 63 / DataTable.getLineHeight();
                        System.out.println(new StringBuffer().append(cardIndices[0]).append("   ")
                                .append(activeWidget.toString()).toString());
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
                    soundPlayer.stop();
                    audioClip.load("mnu");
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
                        autoBattle = false;
                        disabled = false;
                        GameWorld.practiceMode = false;
                        practiceHint = false;
                        Sprite.defaultMode = 0;
                        // The inner loop stops at the first locked cell, so count goes up once for
                        // each row whose cells row*6+1 to row*6+3 are all unlocked. For row 1
                        // those are cells 7, 8 and 9. count therefore ranges from 1 to 4.
                        int count = 1;
                        for (int row = 1; row < 4; row++) {
                            for (int col = 1; col <= 4 && isUnlocked(col + row * 6); col++) {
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
                        // quality value. For example, difficulty 0 with lastKey 80 or more gives
                        // base 50 and a range of 25 to 50.
                        if (lastKey >= 80) {
                            short base;
                            lastIndex = randomInRangeInclusive((base = (short) (100 - baseQuality)) / 2, base);
                        } else {
                            short base;
                            lastIndex = randomInRangeInclusive((base = (short) (80 - baseQuality)) / 2, base);
                        }
                        // In Java a negative odd number % 2 gives -1, so only positive odd values
                        // keep their sign. For example, 26 becomes -26 and 27 stays 27.
                        if (lastIndex % 2 != 1) {
                            lastIndex = 0 - lastIndex;
                        }
                        // Each difficulty has three piece tables, and each table is chosen by two
                        // roll values. A roll outside 1 to 6 leaves byteBuffer as it was.
                        int pieceRoll = GameWorld.randomRange(1, 6);
                        switch (difficulty) {
                            case 0:
                                switch (pieceRoll) {
                                    case 1:
                                    case 2:
                                        byteBuffer = Tables.pieceCodesA;
                                        break;
                                    case 3:
                                    case 4:
                                        byteBuffer = Tables.pieceCodesB;
                                        break;
                                    case 5:
                                    case 6:
                                        byteBuffer = Tables.pieceCodesC;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch (pieceRoll) {
                                    case 1:
                                    case 2:
                                        byteBuffer = Tables.pieceCodesD;
                                        break;
                                    case 3:
                                    case 4:
                                        byteBuffer = Tables.pieceCodesE;
                                        break;
                                    case 5:
                                    case 6:
                                        byteBuffer = Tables.pieceCodesF;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch (pieceRoll) {
                                    case 1:
                                    case 2:
                                        byteBuffer = Tables.pieceCodesG;
                                        break;
                                    case 3:
                                    case 4:
                                        byteBuffer = Tables.pieceCodesH;
                                        break;
                                    case 5:
                                    case 6:
                                        byteBuffer = Tables.pieceCodesI;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                switch (pieceRoll) {
                                    case 1:
                                    case 2:
                                        byteBuffer = Tables.pieceCodesJ;
                                        break;
                                    case 3:
                                    case 4:
                                        byteBuffer = Tables.pieceCodesK;
                                        break;
                                    case 5:
                                    case 6:
                                        byteBuffer = Tables.pieceCodesL;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        gen2 = 0;
                        statusIndex = -1;
                        // state is 34 here, and mapKeyToIndex has no case for 34, so difficulty2
                        // is always 0 on this path.
                        difficulty2 = mapKeyToIndex(state);
                        // cursorX is 1 only for difficulty 0; every other difficulty leaves it at
                        // -1.
                        if (difficulty == 0) {
                            cursorX = 1;
                        } else {
                            cursorX = -1;
                        }
                        cursorY = -1;
                        // Maps difficulty 0 to 3 onto selectedIndex 16 to 19.
                        selectedIndex = 16 + difficulty;
                        cursorX2 = 36;
                        cursorY2 = 36;
                        activeCounts = pcBitMask;
                        modeCode = 0;
                        setState(6);
                        return;
                    }
                // Resets every custom-match slot to its default code before screen 30 opens.
                case 35:
                    autoBattle = false;
                    disabled = false;
                    GameWorld.practiceMode = false;
                    practiceHint = false;
                    keyCodes[0] = 107;
                    keyCodes[1] = 82;
                    keyCodes[2] = 58;
                    keyCodes[3] = 51;
                    keyCodes[4] = 78;
                    keyCodes[5] = 79;
                    keyCodes[6] = 115;
                    keyCodes[7] = 92;
                    keyCodes[8] = 100;
                    pushHistory();
                    loadScreen(30);
                    // After loadScreen(30), entry 77 is unflagged and entry 87 is flagged, so case
                    // 376 will dispatch 77 but ignore 87.
                    currentMenu[findSlot(77)] &= ~0x6000;
                    currentMenu[findSlot(87)] |= 0x6000;
                    // One less than the number of pages returned by getPageCount.
                    remainingSteps = getPageCount() - 1;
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
                    Sprite.defaultMode = 0;
                    gen2 = 2;
                    statusIndex = -1;
                    difficulty2 = mapKeyToIndex(keyCodes[0]);
                    cursorX = -1;
                    cursorY = -1;
                    selectedIndex = -1;
                    cursorX2 = 36;
                    cursorY2 = 36;
                    // Code 82 gives selectedIndex 16 and code 58 gives cursorX 0. The -1 written
                    // to selectedIndex just above is always overwritten here.
                    selectedIndex = 16 + (keyCodes[1] - 82);
                    cursorX = keyCodes[2] - 58;
                    // Slot 3 sets modeCode, the counts array and spriteLimit, which is the number
                    // of times case 76 takes per-level settings. For example, 53 selects
                    // scratchInts with 3 passes, while 51 selects pcBitMask with 1 pass.
                    switch (keyCodes[3]) {
                        case 50:
                            modeCode = 50;
                            activeCounts = pcBitMask;
                            spriteLimit = 2;
                            break;
                        case 51:
                            modeCode = 0;
                            activeCounts = pcBitMask;
                            spriteLimit = 1;
                            break;
                        case 52:
                            modeCode = 0;
                            activeCounts = scratchInts;
                            spriteLimit = 1;
                            break;
                        case 53:
                            modeCode = 53;
                            activeCounts = scratchInts;
                            spriteLimit = 3;
                            break;
                        default:
                            break;
                    }
                    levelIndex = 0;
                    // Slot 4, codes 78 to 81, sets Sprite.alternateSound to 0 to 3 and the
                    // matching piece table. Any other code leaves both unchanged.
                    switch (keyCodes[4]) {
                        case 78:
                            Sprite.alternateSound = 0;
                            byteBuffer = Tables.pieceCodesC;
                            break;
                        case 79:
                            Sprite.alternateSound = 1;
                            byteBuffer = Tables.pieceCodesF;
                            break;
                        case 80:
                            Sprite.alternateSound = 2;
                            byteBuffer = Tables.pieceCodesI;
                            break;
                        case 81:
                            Sprite.alternateSound = 3;
                            byteBuffer = Tables.pieceCodesM;
                            break;
                        default:
                            break;
                    }
                    // Slot 5 uses the same four codes to set Sprite.frameCounter2 and
                    // altImageData.
                    switch (keyCodes[5]) {
                        case 78:
                            Sprite.frameCounter2 = 0;
                            altImageData = Tables.pieceCodesC;
                            break;
                        case 79:
                            Sprite.frameCounter2 = 1;
                            altImageData = Tables.pieceCodesF;
                            break;
                        case 80:
                            Sprite.frameCounter2 = 2;
                            altImageData = Tables.pieceCodesI;
                            break;
                        case 81:
                            Sprite.frameCounter2 = 3;
                            altImageData = Tables.pieceCodesM;
                            break;
                        default:
                            break;
                    }
                    // Clears the flag bits on every entry of frameG before screen 31 is shown.
                    for (int i = 0; i < frameG.length; i++) {
                        frameG[i] &= ~0x6000;
                    }
                    pushHistory();
                    loadScreen(31);
                    syncSelection();
                    return;
                case 76:
                case 105:
                case 106:
                    {
                        short flag = keyCodes[6];
                        healthBars[levelIndex] = Tables.fileOrder[flag - 115];
                        colCounts[levelIndex] = Tables.codeLetters[keyCodes[8] - 100];
                        columnCounts[levelIndex] = Tables.order[keyCodes[7] - 92];
                        // Screen 31 reopens until spriteLimit levels have been filled in. With
                        // spriteLimit 3, the screen comes back after levels 0 and 1, and the third
                        // confirmation calls setState(6).
                        if (++levelIndex < spriteLimit) {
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
                    if (isUnlocked(1) && isUnlocked(2) && isUnlocked(3) && isUnlocked(4)) {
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
                    if (isUnlocked(7) && isUnlocked(8) && isUnlocked(9) && isUnlocked(10)) {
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
                    if (isUnlocked(13) && isUnlocked(14) && isUnlocked(15) && isUnlocked(16)) {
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
                    autoBattle = false;
                    disabled = true;
                    Sprite.defaultMode = 0;
                    roundCount = 0;
                    GameWorld.ensureSpritePool();
                    GameWorld.loadSpriteScript(76);
                    statusIndex = 0;
                    gen2 = 1;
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
                        applyState();
                        return;
                    }
                    if (menuIndex == 24) {
                        resetMenuStack();
                        setState(4);
                        loadScreen(6);
                        return;
                    }
                    if (historyCount == 0) {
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
                    // Going back from screen 31 undoes one per-level step: levelIndex drops by one
                    // and remainingSteps is set to 4.
                    switch (menuIndex) {
                        case 31:
                            remainingSteps = 4;
                            levelIndex--;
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
                        state = currentMenu[cursorIndex];
                        continue;
                    }
                    // On menu 0 the cursor position itself is the choice. It is saved in
                    // keyBuffer[0] and selectedSlot, and initBuffers builds the text buffers from
                    // it.
                    keyBuffer[0] = (byte) cursorIndex;
                    selectedSlot = cursorIndex;
                    saveState();
                    initBuffers(cursorIndex);
                    dirtyFlags |= 0xffff;
                    // Moves to state 1 unless the current state is 7.
                    if (getState() != 7) {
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
                        if ((command = selectedCommand()) == 27) {
                            keyBuffer[1] = 1;
                            soundPlayer.setEnabled(false);
                            soundPlayer.stop();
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
                // Runs the command chosen through selectedCommand. Codes without a case return
                // without doing anything.
                case 384:
                    switch (selectedCommand()) {
                        case 25:
                            SDKMIDlet.a();
                            return;
                        case 26:
                            autoBattle = false;
                            disabled = true;
                            Sprite.defaultMode = 0;
                            roundCount = 0;
                            GameWorld.ensureSpritePool();
                            difficulty = -1;
                            GameWorld.loadSpriteScript(76);
                            statusIndex = 0;
                            gen2 = 1;
                            loadStage(0);
                            return;
                        case 27:
                            keyBuffer[1] = 0;
                            soundPlayer.setEnabled(true);
                            setState(4);
                            if (!gameStarted) {
                                loadScreen(2);
                            } else {
                                loadScreen(5);
                            }
                            resumeMusic();
                            return;
                        // Checks the same four unlock thresholds as case 21, then resets the game.
                        case 28:
                            if (attackCount >= 10 && unlock(14)) {
                                achievedMask |= mask;
                                saveState();
                            }
                            if (bestLines >= 300 && unlock(11)) {
                                achievedMask |= mask;
                                saveState();
                            }
                            if (bestCombo >= 5 && unlock(9)) {
                                achievedMask |= mask;
                                saveState();
                            }
                            if (bestMoves >= 100 && unlock(12)) {
                                achievedMask |= mask;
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
                            autoBattle = true;
                            disabled = false;
                            Sprite.defaultMode = 0;
                            roundCount = 0;
                            GameWorld.ensureSpritePool();
                            GameWorld.loadSpriteScript(76);
                            statusIndex = 1;
                            gen2 = 1;
                            loadStage(1);
                            return;
                        default:
                            return;
                    }
                // Codes 388 to 393 set debugMode to 1 to 6, and runSafely then loads the stage
                // with that number.
                case 388:
                    debugMode = 1;
                    runSafely();
                    return;
                case 389:
                    debugMode = 2;
                    runSafely();
                    return;
                case 390:
                    debugMode = 3;
                    runSafely();
                    return;
                case 391:
                    debugMode = 4;
                    runSafely();
                    return;
                case 392:
                    debugMode = 5;
                    runSafely();
                    return;
                case 393:
                    debugMode = 6;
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
        autoBattle = false;
        GameWorld.resetState();
        saveState();
        dragDelta = 0;
        GameWorld.resetCamera();
        GameWorld.clearAllSprites();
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
    private static int mapKeyToIndex(int stateA) {
        return switch (stateA) {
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
    private static int slotOffset(int slotId) {
        switch (slotId) {
            case 18: {
                return 38 + keyBuffer[1];
            }
            case 19: {
                return 38 + keyBuffer[3];
            }
        }
        return -1;
    }

    /**
     * Returns the label text for a menu entry. currentMenu2 is reused as the output buffer, and
     * toggle entries return the shared chatBox, so a caller must use the result before the next
     * call.
     */
    private static PackedText drawValue(int code) {
        if (menuIndex == 0) {
            // On menu 0, codes above headerChecksum leave currentMenu2 unchanged, so the previous
            // text is returned.
            if (code <= headerChecksum) {
                currentMenu2 = DataTable.glyphInRange(code, 2, currentMenu2);
            }
        } else {
            // Toggle entries join the option name and its value with a space, for example glyph 18
            // followed by glyph 38 while sound is on. chatBox must already exist, so initBuffers
            // has to run first.
            switch (code) {
                case 18:
                case 19: {
                    currentMenu2 = DataTable.glyphForIndex(code, currentMenu2);
                    chatBox.clear();
                    chatBox.append(currentMenu2);
                    chatBox.append(" ");
                    currentMenu2 = DataTable.glyphForIndex(slotOffset(code), currentMenu2);
                    chatBox.append(currentMenu2);
                    return chatBox;
                }
            }
            currentMenu2 = DataTable.glyphForIndex(code, currentMenu2);
        }
        return currentMenu2;
    }

    /**
     * Resets the board and the build queue and saves. Unlike clearGrid, it keeps the best scores,
     * achievedMask, unlockMask, extraCounter and bitsSet.
     */
    private static void setupGrid() {
        finished = false;
        filledMask = 0;
        clearedState = 0;
        idleCounter = 0;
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
        extraFlags = 0;
        comboMask = 0;
        for (int j = 0; j < 24; j++) {
            buildQueue[j] = 0;
        }
        saveState();
    }

    /**
     * Does the same reset as setupGrid and also wipes all progress: best scores, attack count,
     * achievedMask, unlockMask, extraCounter and bitsSet. The cleared values are then saved.
     */
    private static void clearGrid() {
        finished = false;
        filledMask = 0;
        clearedState = 0;
        idleCounter = 0;
        extraCounter = 0;
        bitsSet = 0;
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
        extraFlags = 0;
        achievedMask = 0;
        bestLines = 0;
        bestMoves = 0;
        attackCount = 0;
        bestCombo = 0;
        unlockMask = 0L;
        comboMask = 0;
        for (int j = 0; j < 24; j++) {
            buildQueue[j] = 0;
        }
        saveState();
    }

    /**
     * Maps an option code to another index. Several codes share a result (for example 51 and 116
     * both give 36), and unknown codes give 57.
     */
    private static int mapCodeToIndex(int keyCode) {
        return switch (keyCode) {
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
     * The parameter hides the static field of the same name, so only the argument is read. Values
     * 30 and 31 give 25; any other value gives 18.
     */
    private static int phaseFor(int selectedIndex) {
        return switch (selectedIndex) {
            case 30, 31 -> 25;
            default -> 18;
        };
    }

    /**
     * True for menus 24 to 29, the screens that case 17 and cases 88 to 91 open.
     */
    private static boolean isInPhaseA() {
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
    private static boolean isInPhaseB() {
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
        Sprite.defaultMode = 0;
        setState(6);
    }

    /**
     * Loads the stage numbered by debugMode. Any exception is printed and otherwise ignored, so
     * the caller always returns normally.
     */
    private static void runSafely() {
        autoBattle = false;
        disabled = false;
        try {
            loadStage(debugMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The face must be selected before glyph 43 is read, because that glyph's encoding sizes both
     * buffers: 1024 for chatBox and 512 for commandLabel.
     */
    private static void initBuffers(int now) {
        DataTable.selectFace(now);
        currentMenu2 = DataTable.glyphForIndex(43, currentMenu2);
        chatBox = new PackedText(1024, currentMenu2.getEncoding());
        commandLabel = new PackedText(512, currentMenu2.getEncoding());
    }

}
