/*
 * Holds the game's shared static state and runs two state machines: setState moves currentMode and
 * setScreen moves currentPhase, each first running exit actions for the value being left, then
 * entry actions for the new one, with the old value kept in lastInputCode or defaultState. The bit
 * set idleCounter, tested through the one-based isBitSet, is read by onUpdateRoundByRest and
 * drawBoard to pick screens and hint rows, and entering mode 9 counts its 24 low bits to set
 * finished. drawBoard paints the board screen from lastInput, gameMode, difficulty and the
 * cellValues and cursor fields that mode 9 updates, through the drawCell, drawHintRow, drawSlotRow
 * and drawFooter helpers. The trailing helpers read currentMenu, whose last entries hold trailer
 * values, and push menu position pairs onto dataTable and columnBuffer.
 */
package unnamed;

public final class Codec implements Tables, Listener {

    private static ImageBox fontBold;
    private static ImageBox dialogCache;
    private static ImageBox centerPiece;
    private static long savedFrameTime;
    /**
     * Cell index into cellValues and cellData; setState checks it against 0..35 before writing, so
     * while it holds its starting 36 those writes are skipped.
     */
    private static int cursorX2 = 36;
    /**
     * Multiplied by 1 + buildQueue[boardWidth] when mode 9 stores a value into
     * cellValues[cursorX2].
     */
    private static int baseScore = 0;
    private static int cursorY2 = 36;
    /**
     * Copied into cellValues[cursorY2] on entering mode 9 when cursorY2 differs from cursorX2.
     */
    private static int bonusLevel = 0;
    static int[] activeCounts;
    static int[] healthBars = new int[5];
    static int[] colCounts = new int[5];
    static int[] columnCounts = new int[5];
    /**
     * Goes from 0 to 1 the first time mode 9 finds finished set; nothing shown here resets it.
     */
    private static int clearedState = 0;
    /**
     * Per-cell values for 36 cells; drawBoard shows a cell row only when the value is nonzero, and
     * decrementCellData leaves cellData alone for a cell holding -1.
     */
    static int[] cellValues = new int[36];
    /**
     * Per-cell counters that decrementCellData lowers by one but never below zero; mode 9 zeroes a
     * cell whose itemCounts[0] entry is negative.
     */
    static int[] cellData = new int[36];
    /**
     * One bit per boardWidth value, set on entering mode 9.
     */
    private static int filledMask = 0;
    /**
     * Per-boardWidth counter that mode 9 raises by one up to a cap of 5.
     */
    private static int[] buildQueue = new int[24];
    /**
     * Selects which four-bit group of idleCounter drawBoard tests for hint rows; only 0 to 3 match
     * a case.
     */
    static short difficulty = -1;
    private static GameCanvasCamera hud;
    public static int frameCounter;
    public static int pendingAction;
    private static int lastInputCode;
    /**
     * Mode last set by setState; it is assigned only after the entry actions run, so those actions
     * still see the old mode here.
     */
    private static int currentMode;
    private static long lastFrameTime;
    private static boolean finished = false;
    /**
     * Phase last set by setState's blocked path or setScreen, which stores the previous one in
     * defaultState.
     */
    static int currentPhase;
    private static int defaultState;
    private static int screenTimer;
    private static boolean hintShown;
    static boolean endTurnRequested;
    private static boolean actionLocked;
    private static boolean debugMode2 = false;
    private static int menuIndex = 0;
    /**
     * Position inside currentMenu used by loadStageData and pushHistory; onUpdateRoundByRest sets
     * it to 1, 2 or 3 when it loads screen 24.
     */
    private static int cursorIndex2;
    private static short[] currentMenu;
    /**
     * Depth of the history stack formed by dataTable and columnBuffer; both hold 32 entries.
     */
    private static int historyCount;
    private static int[] dataTable = new int[32];
    private static int[] columnBuffer = new int[32];
    static int currentRound = 1;
    /**
     * Bit set read by isBitSet, where argument n tests bit n - 1; mode 9 treats all of bits 0..23
     * set as finished.
     */
    private static int idleCounter = 0;
    private static short[] cardIndices;
    /**
     * Entering mode 6 picks a random value between glyphMin and glyphMax and turns 127 into 126;
     * entering mode 11 puts it back to 124.
     */
    private static int glyphCode = 124;
    private static int glyphMax;
    private static int glyphMin;
    private static PackedText activeMenu;
    private static short[] bannerIds;
    private static int cursorIndex = 0;
    private static int dataOffset;
    /**
     * Indexed by cursorIndex, which loadStageData sets to 0..8, one entry per case it handles.
     */
    private static short[] keyCodes = {107, 82, 58, 51, 78, 79, 115, 92, 100};
    static Painter activePanel;
    private static int loadStep;
    private static int loadTotal;
    private static int headerChecksum;
    public static PackedText currentMenu2 = null;
    private static Object backBuffer;
    private static Object buttonImageB;
    static TileGraphic[] sprites;
    private static int[] flagTable = new int[91];
    static int[] pairBuffer = new int[2];
    static Sprite playerState;
    private static long lastInputTime;
    public static int gameMode;
    public static int difficulty3;
    public static int levelIndex2 = 0;
    static boolean autoBattle = false;
    private static boolean bonusActive = false;
    /**
     * Elapsed-time value set 2001 ms ahead on entering phase 4.
     */
    static long deadline = 0L;
    static boolean isTooltipShown = false;
    static boolean inputLocked = false;
    /**
     * Set to 65535 on every setState call, even one that keeps the same mode.
     */
    private static int dirtyFlags = 0;
    /**
     * -1 means none; otherwise an index into buildQueue and a bit position in filledMask.
     */
    static int boardWidth = -1;
    /**
     * -1 means none; otherwise a sprite slot in GameWorld.sprites that phase 2 marks with frame 3.
     */
    static int boardHeight = -1;
    static int actionsLeft = 0;
    /**
     * drawBoard reads -2, 0 and any other value as three different layouts, and uses it to index
     * colCounts, so values other than -2 must be 0..4.
     */
    static int lastInput;
    /**
     * Mode 9 sets it to 16384; entering phase 2 calls activateAbility(1) whenever it is nonzero.
     */
    static int dragDelta = 0;
    /**
     * Five rows of 36 cells; mode 9 reads row 0 to decide which cellData entries to zero.
     */
    static int[][] itemCounts = new int[5][36];
    static boolean cancelPending = false;
    static boolean isCompactLayout = false;
    private static int offsetY = 0;
    private static boolean confirmFlag = false;
    static Sprite pendingObject = null;
    private static byte menuCursor;
    static boolean isLeaving;
    private static boolean hideButtons = false;
    /**
     * lastCursorX and lastCursorY are copied into pendingLeft and pendingRight when setState
     * leaves mode 7, 17 or 18.
     */
    private static int lastCursorX;
    private static int lastCursorY;
    private static int pendingLeft;
    private static int pendingRight;
    private static SoundPlayer soundPlayer;
    /**
     * Frame lists frameA to frameI; loadStageData points currentFrames at one of them.
     */
    private static short[] frameA;
    private static short[] frameB;
    private static short[] frameC;
    private static short[] frameD;
    private static short[] frameE;
    private static short[] frameF;
    private static short[] frameG;
    private static short[] frameH;
    private static short[] frameI;
    private static short[] currentFrames;
    private static int[] spriteIds;
    static int currentCommand;
    private static int lastY;
    private static int lastRow;
    private static PackedText commandLabel;
    static PackedText activeLabel;
    static boolean dragging;
    private static int lastColumn;
    static int hoverIndex;
    /**
     * minRow, selectedRow and rowCursor are reset together when entering modes 12, 13 and 14;
     * minRow is also set by mode 9.
     */
    private static int minRow;
    /**
     * Collects mask on entering modes 13 and 14, before saveState runs.
     */
    private static int achievedMask;
    static int mask;
    private static int selectedRow;
    private static int rowCursor;
    public static boolean exitRequested;

    /**
     * Picks a screen from the six-round block of currentRound: rounds 1-5 give chapter 1 and
     * screen 25, round 7 gives 7 / 6 + 1 = 2 and screen 26, and round 24 gives 5, which the
     * one-step decrement turns into 4 and screen 28.
     */
    private static void playLevelTheme() {
        updateScreenFlags();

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
     * Picks a screen for currentRound from which four-bit groups of idleCounter are complete, so
     * the highest complete group wins because each later test overwrites chapter.
     */
    private static void onUpdateRoundByRest() {
        int chapter = 1;
        // With groups 1-4 and 7-10 both complete, chapter ends as 3, so rounds 1-6 fall through to
        // screen 25 rather than screen 24.
        if (isBitSet(1) && isBitSet(2) && isBitSet(3) && isBitSet(4)) {
            chapter = 2;
        }

        if (isBitSet(7) && isBitSet(8) && isBitSet(9) && isBitSet(10)) {
            chapter = 3;
        }

        if (isBitSet(13) && isBitSet(14) && isBitSet(15) && isBitSet(16)) {
            chapter = 4;
        }

        // In each six-round block, when the next group is the highest complete one, every round
        // except the block's fifth (5, 11, 17) loads screen 24 and stores the block number in
        // cursorIndex2; otherwise the block's usual screen loads.
        if (currentRound >= 1 && currentRound <= 6) {
            if (chapter == 2) {
                if (currentRound == 5) {
                    loadScreen(25);
                } else {
                    loadScreen(24);
                    // The returned time is not stored here.
                    GameCanvas.getElapsedTime();
                    cursorIndex2 = 1;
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
                    cursorIndex2 = 2;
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
                    cursorIndex2 = 3;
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
     * Paints the board screen for the current lastInput: the world, a caption, then one of several
     * bottom layouts, always ending with drawHud2 on every return path.
     */
    private void drawBoard(Painter painter) {
        Painter graphics = painter;
        int titleId;
        // Caption text id: 46 for lastInput -2, 48 for 0, 49 for anything else.
        if (lastInput == -2) {
            titleId = 46;
        } else if (lastInput == 0) {
            titleId = 48;
        } else {
            titleId = 49;
        }
        commandLabel.clear();
        // In difficulty3 50 or 53 the caption is text 47 formatted with prefix 113, a space and
        // lastInput + 1, so lastInput 2 shows the number 3.
        if ((difficulty3 == 50 || difficulty3 == 53) && lastInput != -2) {
            PackedText text = DataTable.glyphForIndex(47, null);
            PackedText prefix = DataTable.glyphForIndex(113, null);
            commandLabel.append(prefix);
            commandLabel.append(" ");
            commandLabel.append(lastInput + 1);
            PackedText formatted = text.formatWith(commandLabel);
            // commandLabel is both the argument and the target, so the formatted text is kept in a
            // separate PackedText before commandLabel is cleared and refilled.
            commandLabel.clear();
            commandLabel.append(formatted);
        } else {
            PackedText title = DataTable.glyphForIndex(titleId, null);
            commandLabel.append(title);
        }

        // caption refers to the same object as commandLabel, not a copy.
        PackedText caption = commandLabel;
        drawBackground(graphics);
        GameWorld.collectVisibleSprites();

        GameWorld.drawWorld(graphics, false);

        sprites[15].drawRow(2, 88, 0, 0);

        measureCanvasWithLabel(caption, 88, 10, 176, 3, backBuffer);
        // Layout for -2: two animated tiles at x 33 and 143, a panel and one text line, then
        // return before any footer code runs.
        if (lastInput == -2) {
            int frames = sprites[1].groupSize(52);
            sprites[1].drawGroupTile(52, frameCounter % frames, 33, 117, 0);
            frames = sprites[1].groupSize(52);
            sprites[1].drawGroupTile(52, frameCounter % frames, 143, 117, 0);
            drawPanelRegion(activePanel, -1090186718, 0, 150, 176, 50);
            measureTextLine(192, 88, 175, 176, 3, buttonImageB);
            drawHud2(graphics);
            return;
        }

        if (gameMode == 1) {
            if (lastInput == 0 || finished) {
                if (lastInput == 0 || finished || difficulty3 == 50 || difficulty3 == 53) {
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
                        particle.setStage(3);
                        particle.setFrame(spriteIds[spriteIndex]);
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
                        flyer.mode = 0;
                        flyer.velX = velX;
                        flyer.velY = velY;
                        flyer.init(2, startX << 16, startY << 16);
                        flyer.flags |= 0x8000;
                    }
                }

                if (hideButtons) {
                    drawFooter();
                } else {
                    // shown works as a flag: it turns 1 when any row is drawn, and rowY moves 30
                    // pixels down per row starting at 82.
                    int shown = 0;
                    int rowY = 82;

                    // Both cursor cells must hold nonzero values and boardWidth must be set; when
                    // both cursors point to the same cell it is drawn once, leaving rowY at 112
                    // instead of 142.
                    if (cellValues[cursorX2] != 0 && cellValues[cursorY2] != 0 && boardWidth != -1) {
                        shown = 1;
                        if (cursorX2 != cursorY2) {
                            drawCell(82, cursorX2);
                            rowY += 30;
                            drawCell(112, cursorY2);
                            rowY += 30;
                        } else {
                            drawCell(82, cursorX2);
                            rowY += 30;
                        }
                    }

                    if (lastInput == 0) {
                        switch (difficulty) {
                            case 0:
                                // Each difficulty tests its own group: the first four bits set and
                                // the next two clear, for example bits 1-4 set and 5-6 clear for
                                // difficulty 0.
                                if (isBitSet(1) && isBitSet(2) && isBitSet(3) && isBitSet(4) && !isBitSet(5) && !isBitSet(6)) {
                                    shown = 1;
                                    drawHintRow(rowY);
                                    rowY += 30;
                                    drawSlotRow(rowY, difficulty);
                                }
                                break;
                            case 1:
                                if (isBitSet(7) && isBitSet(8) && isBitSet(9) && isBitSet(10) && !isBitSet(11) && !isBitSet(12)) {
                                    shown = 1;
                                    drawHintRow(rowY);
                                    rowY += 30;
                                    drawSlotRow(rowY, difficulty);
                                }
                                break;
                            case 2:
                                if (isBitSet(13) && isBitSet(14) && isBitSet(15) && isBitSet(16) && !isBitSet(17) && !isBitSet(18)) {
                                    shown = 1;
                                    drawHintRow(rowY);
                                    rowY += 30;
                                    drawSlotRow(rowY, difficulty);
                                }
                                break;
                            case 3:
                                // Difficulty 3 draws only the hint row, with no slot row.
                                if (isBitSet(19) && isBitSet(20) && isBitSet(21) && isBitSet(22) && !isBitSet(23) && !isBitSet(24)) {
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
                        measureTextLine(86, 70, rowY, 176, 2, buttonImageB);
                    }

                    // Any row drawn gets a header panel; with no rows the animated footer is drawn
                    // instead.
                    if (shown != 0) {
                        drawPanelRegion(activePanel, 0, 0, 42, 176, 26);
                        drawPanelRegion(activePanel, 14512640, 0, 44, 176, 22);
                        measureTextLine(181, 88, 55, 176, 3, backBuffer);
                    }

                    if (shown == 0) {
                        drawFooter();
                    }

                    // The finished panel is painted last, over the same 150..200 band that
                    // drawFooter fills when not finished.
                    if (finished) {
                        drawPanelRegion(activePanel, -1090186718, 0, 150, 176, 50);
                        measureTextLine(64, 88, 175, 176, 3, backBuffer);
                    }
                }
            }

            // gameMode 1 with lastInput 0 stops here; any other lastInput falls through to the
            // shared bottom layout.
            if (lastInput == 0) {
                drawHud2(graphics);
                return;
            }
        } else {
            // For any gameMode other than 1, difficulty3 50 or 53 or lastInput 0 gets the footer;
            // everything else reaches the shared bottom layout.
            if (difficulty3 == 50 || difficulty3 == 53) {
                drawFooter();
                drawHud2(graphics);
                return;
            }

            if (lastInput == 0) {
                drawFooter();
                drawHud2(graphics);
                return;
            }
        }

        // Shared bottom layout: the columnCounts[0] group animates at half the frame rate in the
        // middle, with a text line at the foot.
        int group = columnCounts[0];
        int frames = sprites[7].groupSize(group);
        sprites[7].drawGroupTile(group, frameCounter / 2 % frames, 88, 127, 0);
        drawPanelRegion(activePanel, -1090186718, 0, 150, 176, 50);
        measureTextLine(191, 88, 175, 176, 3, buttonImageB);

        drawHud2(graphics);
    }

    /**
     * Draws the cell's sprite row and its text, whose id is the cell index plus 295, so cell 3
     * shows text 298.
     */
    private static void drawCell(int y, int index) {
        sprites[10].drawRow(index, 15, y, 0);
        measureTextLine(index + 295, 30, y, 176, 2, buttonImageB);
    }

    private static void drawHintRow(int y) {
        sprites[15].drawRow(29, 15, y, 0);
        measureTextLine(182, 30, y, 176, 2, buttonImageB);
    }

    /**
     * Text id is slotIndex + 89; drawBoard passes difficulty 0 to 2, giving texts 89 to 91.
     */
    private static void drawSlotRow(int y, int slotIndex) {
        sprites[15].drawRow(29, 15, y, 0);
        measureTextLine(slotIndex + 89, 30, y, 176, 2, buttonImageB);
    }

    /**
     * Draws four copies of the colCounts[lastInput] group, advancing one frame every two ticks;
     * drawBoard has already returned for lastInput -2 before any call here, so the index is not
     * -2.
     */
    private static void drawFooter() {
        int group = colCounts[lastInput];
        int frames = sprites[1].groupSize(group);

        sprites[1].drawGroupTile(group, frameCounter / 2 % frames, 33, 127, 0); //左
        sprites[1].drawGroupTile(group, frameCounter / 2 % frames, 143, 127, 0); // 右
        sprites[1].drawGroupTile(group, frameCounter / 2 % frames, 88, 87, 0);
        sprites[1].drawGroupTile(group, frameCounter / 2 % frames, 88, 117, 0);
        if (!finished) {
            drawPanelRegion(activePanel, -1090186718, 0, 150, 176, 50);
            measureTextLine(190, 88, 175, 176, 3, buttonImageB);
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
    static int getMoveCount() {
        return frameCounter;
    }

    static int getCurrentState() {
        return currentMode;
    }

    /**
     * Switches currentMode: records the old mode in lastInputCode, runs exit actions for it, runs
     * entry actions for the new one, then stores the new mode and clears pendingAction.
     */
    static void setState(int state) {
        // Set before the same-mode check, so even a call that changes nothing marks the screen
        // dirty.
        dirtyFlags = 65535;
        if (currentMode == state) {
            return;
        } else {
            lastInputCode = currentMode;
            switch (currentMode) {
                case 7:
                case 17:
                case 18:
                    pendingLeft = lastCursorX;
                    pendingRight = lastCursorY;
                    break;
                case 9:
                    GameWorld.resetSpritePool();
                    break;
                default:
                    break;
            }

            // Any highlight from the old mode is cleared before entry actions set a new one.
            setHighlight(-1, -1);
            switch (state) {
                case 1:
                    savedFrameTime = lastFrameTime;
                    break;
                case 3:
                    loadStep = 0;
                    loadTotal = 16;
                    // Mode 3 clears a 240 by 288 area, while the other modes clip to 176 by 220.
                    activePanel.setClip(0, 0, 240, 288);
                    activePanel.setColor(0);
                    activePanel.strokeRect(0, 0, 240, 288);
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
                            && (GameWorld.timerState == 1 || pendingObject != null)) {
                        GameWorld.resumeFromPause();
                        GameWorld.bonusActive = true;
                    }
                    break;
                case 6:
                    soundPlayer.stopPlayback();
                    currentCommand = -1;
                    lastY = -1;
                    lastRow = -1;
                    lastColumn = -1;
                    hoverIndex = -1;
                    // When blocked, currentPhase is set to 14 directly, so setScreen's exit and
                    // entry actions for the phase do not run.
                    if (isBlocked()) {
                        lastColumn = -1;
                        activeLabel = null;
                        currentPhase = 14;
                        lastInputCode = 14;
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
                    GameWorld.sceneActive = true;
                    if (currentMode == 5 && GameWorld.bonusActive) {
                        GameWorld.accumulatePause();
                        GameWorld.bonusActive = false;
                    }
                    break;
                case 9:
                    minRow = -1;

                    // Cell updates happen only in gameMode 1 with boardWidth set and its
                    // buildQueue count at 5 or less, and only when lastInput is 0 or difficulty3
                    // is 50 or 53.
                    if (lastInput == 0 || difficulty3 == 50 || difficulty3 == 53) {
                        if (!exitRequested) {
                            unlock(13);
                            saveState();
                        }

                        if (gameMode == 1 && boardWidth != -1 && buildQueue[boardWidth] <= 5) {
                            if (!hideButtons) {
                                for (int cell = 0; cell < 36; ++cell) {
                                    if (itemCounts[0][cell] < 0) {
                                        cellData[cell] = 0;
                                    }
                                }

                                filledMask |= 1 << boardWidth;
                                if (cursorX2 >= 0 && cursorX2 < 36 && boardWidth > -1) {
                                    if (!isBlocked() && !autoBattle) {
                                        // Value grows with the board's count: baseScore 10 with
                                        // buildQueue[boardWidth] 2 stores 30, after which the
                                        // count becomes 3.
                                        cellValues[cursorX2] = baseScore * (1 + buildQueue[boardWidth]);
                                    }

                                    minRow = 0;
                                }

                                if (cursorY2 != cursorX2 && cursorY2 >= 0 && cursorY2 < 36) {
                                    cellValues[cursorY2] = bonusLevel;
                                    minRow = 0;
                                }

                                // The count stops at 5, so the fifth and later entries keep
                                // multiplying baseScore by 6.
                                if (boardWidth != -1 && buildQueue[boardWidth] < 5) {
                                    ++buildQueue[boardWidth];
                                }

                                saveState();
                            }

                            // Counts set bits 0..23 of idleCounter; only all 24 set marks the game
                            // finished.
                            int cleared = 0;
                            for (int bit = 0; bit < 24; ++bit) {
                                if ((idleCounter & 1 << bit) != 0) {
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
                    dragDelta = 16384;
                    GameWorld.cameraX = 0;
                    GameWorld.cameraY = 0;
                    GameWorld.clearAllSprites();
                    break;
                case 11:
                    activePanel.setClip(0, 0, 176, 220);
                    setHighlight(375, -1);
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

                    achievedMask |= mask;
                    saveState();
                    break;
                case 14:
                    minRow = 10;
                    selectedRow = 10;
                    rowCursor = minRow;
                    achievedMask |= mask;
                    saveState();
                    break;
                default:
                    break;
            }

            // Assigned after the switches so both exit and entry code could compare against the
            // old mode.
            currentMode = state;
            pendingAction = -1;
        }
    }

    /**
     * Switches currentPhase: stores the old phase in defaultState, runs exit actions for it, then
     * entry actions for the new phase; unlike setState, currentPhase already holds the new phase
     * while entry actions run.
     */
    public static void setScreen(int phase) {
        if (currentPhase == phase) {
            return;
        } else {
            defaultState = currentPhase;
            currentPhase = phase;
            screenTimer = -1;
            // Leaving phase 7 pops the selection and accumulates the pause, pairing with
            // resumeFromPause when entering phase 7.
            if (defaultState == 7 && currentPhase != 7) {
                popSelection(0);
            }

            setHighlight(-1, -1);
            switch (defaultState) {
                case 7:
                    GameWorld.accumulatePause();
                    break;
                case 13:
                    inputLocked = false;
                    break;
                case 14:
                    cancelPending = false;
                    GameWorld.maxPanStep = 0;
                    break;
                default:
                    break;
            }
            int index;
            switch (phase) {
                case 1:
                    setHighlight(386, -1);
                    break;
                case 2:
                    // The second highlight appears only when a visible player exists with
                    // attribute 9 not 1 and attribute 12 not 0, and either no actions remain or
                    // boardWidth is 0.
                    if (!GameWorld.hideSprites && playerState != null && playerState.attributes[9] != 1 && playerState.attributes[12] != 0 && (actionsLeft <= 0 || boardWidth == 0)) {
                        setHighlight(386, 387);
                    } else {
                        setHighlight(386, -1);
                    }

                    if (defaultState == 3) {
                        cancelPending = false;
                    }

                    if (dragDelta != 0) {
                        activateAbility(1);
                    }

                    // While a pause is requested the target is written straight to
                    // GameWorld.pendingAction and the camera state set to 4, instead of going
                    // through setPendingAction.
                    if (GameWorld.pauseRequested) {
                        GameWorld.pendingAction = boardHeight;
                        GameWorld.setCameraState(4);
                    } else {
                        GameWorld.setPendingAction(boardHeight);
                    }

                    // Every active kind-1 sprite gets frame 2, or 1 for subType 15, then the
                    // sprite at boardHeight gets 3; boardHeight must be -1 or a valid slot.
                    for (int slot = GameWorld.firstSpriteIndex; slot < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; ++slot) {
                        if (GameWorld.sprites[slot] != null && GameWorld.spriteActive[slot] == 1 && GameWorld.sprites[slot].kind == 1) {
                            if (GameWorld.sprites[slot].subType != 15) {
                                GameWorld.sprites[slot].frame = 2;
                            } else {
                                GameWorld.sprites[slot].frame = 1;
                            }
                        }

                    }

                    if (boardHeight != -1) {
                        GameWorld.sprites[boardHeight].frame = 3;
                    }
                    break;
                case 3:
                    // The view centre is the camera position plus 88 and 110, half of the 176 by
                    // 220 clip used elsewhere.
                    GameWorld.viewX = GameWorld.cameraX + 88;
                    GameWorld.viewY = GameWorld.cameraY + 110;
                    // For subType 17 or attribute 15 equal to 14 the camera aims 80 pixels above
                    // its current position; otherwise it stays where it is.
                    if (playerState != null && (playerState.subType == 17 || playerState.attributes[15] == 14)) {
                        GameWorld.setCameraTarget(GameWorld.cameraX, GameWorld.cameraY - 80);
                        if (actionsLeft == 0) {
                            setHighlight(386, 387);
                        } else {
                            setHighlight(386, -1);
                        }
                    } else {
                        if (Sprite.paused) {
                            setHighlight(386, 387);
                        } else if (actionsLeft == 0) {
                            setHighlight(386, -1);
                        }

                        GameWorld.setCameraTarget(GameWorld.cameraX, GameWorld.cameraY);
                    }

                    if (!Sprite.paused) {
                        cancelPending = true;
                    }
                    break;
                case 4:
                    // Deadline is 2001 ms after the current elapsed time.
                    deadline = GameCanvas.getElapsedTime() + 2000L + 1L;
                    isTooltipShown = false;
                    cancelPending = false;
                    setHighlight(386, 375);
                    if (playerState != null && playerState.subType == 17) {
                        playerState.setAction((byte) 3);
                    }

                    menuCursor = 0;
                    offsetY = 168;
                    confirmFlag = true;
                    break;
                case 5:
                    GameWorld.applyBonusEffect();
                    if (GameWorld.freezeActive) {
                        // playerState is read without a null check in this phase, so it must be
                        // set before phase 5 is entered.
                        if (playerState.attributes[15] == 6 || playerState.attributes[15] == 28) {
                            playerState.attributes[15] = -1;
                            playerState.setAction((byte) 0);
                        }

                        playerState.attributes[9] = 0;
                        Sprite.paused = false;
                    }

                    setHighlight(386, -1);
                    recordCombo(playerState.attributes[15]);
                    break;
                case 6:
                case 11:
                    setHighlight(386, -1);
                    break;
                case 7:
                    GameWorld.resumeFromPause();
                    setHighlight(386, -1);
                    break;
                case 9:
                    setHighlight(386, -1);
                    GameWorld.removeDeadSprites();
                    if (autoBattle && playerState.attributes[15] != 32) {
                        resetUnitFlags();
                        playerState.visible = true;
                        playerState.selected = true;
                    }

                    if (isLeaving || playerState != null && playerState.kind == 1 && playerState.intParams[9] > 0) {
                        playCursorSound(-1);
                    }
                    break;
                case 12:
                    // Each active kind-1 sprite that is not busy gets action 26; the last such
                    // slot becomes the pending action, or firstSpriteIndex if none qualifies.
                    int lastSlot = GameWorld.firstSpriteIndex;
                    cancelPending = false;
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
                                && GameWorld.sprites[index].kind == 1
                                && !GameWorld.sprites[index].isBusy()) {
                            GameWorld.sprites[index].setAction((byte) 26);
                            lastSlot = index;
                        }
                    }

                    GameWorld.setPendingAction(lastSlot);
                    break;
                case 13:
                    setHighlight(386, 387);
                    // Other subtypes search for a target with argument 0, then with 1 if none is
                    // found; subType 17 takes the player sprite nearest the view centre, shifted
                    // into the same 16-bit scale as positions.
                    if (playerState.subType != 17) {
                        Sprite.firstActor = playerState;
                        Sprite.firstActor = GameWorld.findNextTarget(0);
                        if (Sprite.firstActor == null) {
                            Sprite.firstActor = playerState;
                            Sprite.firstActor = GameWorld.findNextTarget(1);
                        }
                    } else {
                        playerState.setAction((byte) 1);
                        index = GameWorld.nearestPlayerSprite(GameWorld.viewX << 16, GameWorld.viewY << 16, 1);
                        Sprite.firstActor = GameWorld.sprites[index];
                    }

                    // firstActor must be non-null here, since its index and position are read
                    // without a check.
                    GameWorld.setPendingAction(Sprite.firstActor.index);
                    Sprite.targetX = Sprite.firstActor.posX;
                    Sprite.targetY = Sprite.firstActor.posY;
                    break;
                case 14:
                    cancelPending = true;

                    Sprite unit;
                    for (index = GameWorld.firstSpriteIndex; index < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; ++index) {
                        if (GameWorld.spriteActive[index] == 1) {
                            unit = GameWorld.sprites[index];
                            // In gameMode 1 when not blocked, units with nonzero attribute 3 lose
                            // their attribute 15 and switch to mode 32.
                            if (unit.kind == 1
                                    && unit.attributes[3] != 0
                                    && gameMode == 1
                                    && !isBlocked()) {
                                unit.attributes[15] = -1;
                                unit.setMode(32);
                            }
                        }
                    }

                    if (gameMode == 1 && !isBlocked()) {
                        // Command argument is 88 plus Sprite.frameCounter2.
                        int len = 88 + Sprite.frameCounter2;
                        issueCommand(112, len, 1);
                        dragging = true;
                    }

                    hintShown = false;
                    GameWorld.panLimit = 6;
                    GameWorld.maxPanStep = 6;
                    endTurnRequested = false;
                    actionLocked = false;
                    resetTimer(-1);
                    break;
                case 16:
                    setHighlight(386, -1);
                    break;
                default:
                    break;
            }

        }
    }

    private static void loadStageData() {
        // Matches the stage code at cursorIndex2 with the bits cleared by the -24577 mask removed,
        // so a flagged code still hits its case; the mapping is not in order, since 76 gives index
        // 6 and frameG while 77 gives 4 and frameE.
        switch (currentMenu[cursorIndex2] & -24577) {
            case 72:
                cursorIndex = 0;
                currentFrames = frameA;
                break;
            case 73:
                cursorIndex = 1;
                currentFrames = frameB;
                break;
            case 74:
                cursorIndex = 2;
                currentFrames = frameC;
                break;
            case 75:
                cursorIndex = 3;
                currentFrames = frameD;
                break;
            case 76:
                cursorIndex = 6;
                currentFrames = frameG;
                break;
            case 77:
                cursorIndex = 4;
                currentFrames = frameE;
                break;
            case 87:
                cursorIndex = 5;
                currentFrames = frameF;
                break;
            case 105:
                cursorIndex = 7;
                currentFrames = frameH;
                break;
            case 106:
                cursorIndex = 8;
                currentFrames = frameI;
        }

        // A code matching no case keeps the previous cursorIndex and frames, so dataOffset then
        // repeats the old keyCodes entry; code 76 gives keyCodes[6], which is 115.
        dataOffset = keyCodes[cursorIndex];
    }

    /**
     * One-based test: subtraction binds tighter than the shift, so isBitSet(1) checks bit 0 and
     * isBitSet(24) checks bit 23.
     */
    private static boolean isBitSet(int bitIndex) {
        if ((idleCounter & 1 << bitIndex - 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Menu 0 takes its count from headerChecksum; other menus count all entries except the last
     * three.
     */
    private static int getPageCount() {
        return menuIndex == 0 ? headerChecksum : currentMenu.length - 3;
    }

    /**
     * A -1 entry is returned unmasked because masking would turn -1 into -24577 and the sentinel
     * would be lost.
     */
    private static int getStageValue() {
        return currentMenu[currentMenu.length - 3] == -1 ? currentMenu[currentMenu.length - 3] : currentMenu[currentMenu.length - 3] & -24577;
    }

    private static int getSlotValue() {
        return currentMenu[currentMenu.length - 4];
    }

    /**
     * Returns the first slot whose masked entry equals value; a missing value also returns 0, the
     * same as a match in slot 0.
     */
    private static int findSlot(int value) {
        int count = getPageCount();

        for (int slot = 0; slot < count; ++slot) {
            if ((currentMenu[slot] & -24577) == value) {
                return slot;
            }
        }

        return 0;
    }

    /**
     * Saves menuIndex and cursorIndex2 at the same depth in the two arrays; historyCount must stay
     * below 32, their length.
     */
    private static void pushHistory() {
        dataTable[historyCount] = menuIndex;
        columnBuffer[historyCount] = cursorIndex2;
        ++historyCount;
    }

}
