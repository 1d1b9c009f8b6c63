/*
 * Keeps the game's shared static state and the helpers that drive a turn: drawing the trail,
 * footer, popup, HUD icons and text panels, reading input, queueing commands and labels, playing
 * sounds, and saving progress. Commands enter through issueCommand. Mode 0 pushes onto stackItems
 * and shows commandLabel, and popSelection pops it. Mode 1 fills dialogCanvas, and resetTimer arms
 * or clears the pending timer. saveState and loadState share saveData and saveOffset and must read
 * and write fields in the same order. Most methods dereference world, sprites, chatBox,
 * soundPlayer and the labels, so those must be set up before any call.
 */
package unnamed;

public final class Codec implements Tables, Listener {
    private static ImageBox cachedImage;
    private static ImageBox spareImage;
    private static int[] pathBuffer = new int[3];
    static int[] colCounts = new int[5];
    static int[] columnTotals = new int[5];
    private static int clearedState = 0;
    static int[] cellValues = new int[36];
    static int[] cellData = new int[36];
    private static int filledMask = 0;
    private static int[] buildQueue = new int[24];
    private static int comboMask = 0;
    static byte[] byteBuffer = null;
    private static boolean paused = false;
    public static int frameCounter;
    private static int currentMode;
    private static boolean finished = false;
    static int currentPhase;
    private static boolean actionLocked;
    private static int[] scratchInts = new int[4];
    private static boolean ninjaState = false;
    private static byte[] keyBuffer = new byte[4];
    private static int[] dataTable = new int[32];
    private static int[] columnBuffer = new int[32];
    private static boolean active = false;
    static int currentRound = 1;
    /**
     * One bit per round, set by tickInput as 1 << (currentRound - 1), so round 1 uses bit 0; it is
     * persisted by saveState.
     */
    private static int idleCounter = 0;
    private static PackedText activeWidget;
    private static short[] cardIndices;
    private static PackedText activeMenu;
    private static short[] bannerIds;
    static ImageBox activeCanvas;
    static Painter activePanel;
    /**
     * Saved as a single byte, so loadState's signed read returns -1 unchanged, but values outside
     * -128..127 do not survive a save.
     */
    private static int selectedSlot = -1;
    public static PackedText currentMenu2 = null;
    public static PackedText chatBox;
    private static short[] bodySizes = new short[128];
    public static Object listener;
    public static Object backgroundImage;
    private static Object clipHandle;
    private static Object cachedObject;
    private static Object buttonImageB;
    private static ImageBox[] imageTiles;
    static TileGraphic[] sprites;
    private static int[] flagTable = new int[91];
    static int[] pairBuffer = new int[2];
    static Sprite playerState;
    public static int gameMode;
    public static int difficulty2;
    public static int difficulty3;
    private static int extraFlags = 0;
    /**
     * Per-index counters that bumpLimit raises only while they are at most 3, so each stops at 4.
     */
    public static int[] levelCounts = new int[3];
    /**
     * Bit mask filled by bumpLimit; showPopup only shows its popup while bit 0 is clear.
     */
    public static int levelIndex2 = 0;
    static boolean autoBattle = false;
    private static boolean disabled = false;
    private static boolean bonusActive = false;
    private static int dirtyFlags = 0;
    static int boardWidth = -1;
    static int boardHeight = -1;
    static int activeTargetCount;
    static int firstUnit;
    static int currentLevel;
    static int lastInput;
    static int dragDelta = 0;
    /**
     * Upper bound on the magnitude of dragDelta chosen in updateWindSpeed.
     */
    static int viewHalfWidth = 32768;
    /**
     * scrollX/scrollY are the trail's start and scrollDX/scrollDY its per-segment step; drawTrail
     * compares them after >> 16, so they are 16.16 fixed point.
     */
    static int scrollX = 0;
    static int scrollY = 0;
    static int scrollDX = 0;
    static int scrollDY = 0;
    static int unitsSpawned = 0;
    private static Sprite pendingAttacker = null;
    static int bitsSet = 0;
    /**
     * Only bits 0..35 are counted into bitsSet on load, though all 64 bits are saved.
     */
    static long unlockMask = 0L;
    private static int pendingX;
    private static boolean isClickPending;
    private static long lastActionTime;
    private static int holdCounter;
    private static int pendingIndex;
    private static boolean hideButtons = false;
    private static int lastCursorX;
    private static int lastCursorY;
    private static int pendingLeft;
    private static int pendingRight;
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
    static int currentCommand;
    private static int lastY;
    private static int lastRow;
    private static PackedText selectionLabel;
    private static PackedText queueLabel;
    private static PackedText commandLabel;
    static PackedText activeLabel;
    static PackedText dialogCanvas;
    private static long dragStartTime;
    static boolean dragging;
    private static int lastScrollTime;
    private static int lastColumn;
    static int hoverIndex;
    /**
     * Stack of command ids with lastColumn as its top index; issueCommand mode 0 pushes and
     * popSelection(0) pops.
     */
    private static int[] stackItems;
    private static int achievedMask;
    public static int attackCount;
    public static int bestLines;
    public static int bestMoves;
    public static int bestCombo;
    private static int extraCounter;

    // Draws the trail segment by segment, stepping along the dominant axis in 8.8 fixed point.
    static void drawTrail(Painter painter, int tileIndex) {
        painter.setColor(0xFFFFFF);
        int trailX = scrollX;
        int trailY = scrollY;
        // One segment per 22 map units, each advanced by (scrollDX, scrollDY); a map width under
        // 22 draws nothing.
        int segments = world.mapWidth / 22;
        for (int i = 0; i < segments; i++) {
            // A segment is drawn if either endpoint lies strictly inside the 176x220 view after
            // subtracting the camera, so one partly off-screen is still drawn.
            if ((trailX + scrollDX >> 16) - world.cameraX > 0 && (trailX + scrollDX >> 16) - world.cameraX < 176 && (trailY + scrollDY >> 16) - world.cameraY > 0
                    && (trailY + scrollDY >> 16) - world.cameraY < 220 || (trailX >> 16) - world.cameraX > 0 && (trailX >> 16) - world.cameraX < 176
                    && (trailY >> 16) - world.cameraY > 0 && (trailY >> 16) - world.cameraY < 220) {
                // Shifting the 16.16 positions by 8 leaves 8.8 values, which the stepping below
                // works in.
                int startX = trailX >> 8;
                int startY = trailY >> 8;
                int endX = trailX + scrollDX >> 8;
                int endY = trailY + scrollDY >> 8;
                if (Math.abs(scrollDX) > Math.abs(scrollDY)) {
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
                            sprites[5].drawRow(tileIndex, first - world.cameraX, (pos >> 16) - world.cameraY, 0);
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
                            sprites[5].drawRow(tileIndex, (pos >> 16) - world.cameraX, first - world.cameraY, 0);
                            first += direction;
                            pos += step;
                        }
                    }
                }
            }
            trailX += scrollDX;
            trailY += scrollDY;
        }
    }

    static void drawFooter(Painter painter) {
        // Screen y of the world's bottom limit; when it is below the 220-pixel view the footer is
        // skipped.
        int top = world.bottomLimit - world.cameraY;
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
        // boardHeight (the value startTurn sets), and only while bit 0 of levelIndex2 is clear.
        if (!isTypeFlagged((byte) popupTile)) {
            return;
        }

        if (world.pendingAction != boardHeight) {
            return;
        }

        if ((levelIndex2 & 1) == 0 && (playerState == null || playerState.attributes[19] != 1)) {
            if (playerState.attributes[22] > 0) {
                // Each popup shown uses one charge of attributes[22]; with none left nothing is
                // drawn.
                playerState.attributes[22]--;

                DataTable.applyFontState(backgroundImage);
                chatBox.clear();
                chatBox.append(" ");
                chatBox.append(firstUnit);
                chatBox.append(" ");
                chatBox.append(DataTable.glyphForIndex(214, currentMenu2));
                int textWidth = DataTable.getTextWidth(chatBox);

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
                drawCanvasWithLabel(chatBox, posX, posY - 63 + 30, 176, 3, backgroundImage);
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
        if (world.freezeActive) {
            return true;
        }
        for (int i = pendingIndex; i < world.spriteSlots; ++i) {
            if ((world.sprites[i].flags & 24) == 0 && world.sprites[i].lastActionTime > 0L) {
                // holdCounter 0 means the current sprite has not yet been stamped.
                if (holdCounter == 0) {
                    world.setPendingAction(i);
                    holdCounter = frameCounter;
                    pendingIndex = i;
                    return false;
                }

                if (frameCounter - holdCounter > 5) {
                    world.sprites[i].lastActionTime -= 1L;
                    holdCounter = 0;
                    if (world.sprites[i].lastActionTime == 0L) {
                        Sprite.spawn(world.sprites[i].posX, world.sprites[i].posY, 0, 0, (byte) 30, true);
                        world.removeSprite(i);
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
     * Indices 0..35 map to glyph 295 + index (3 gives 298), reusing currentMenu2 as the buffer;
     * any other index returns the cleared chatBox.
     */
    static PackedText getLabel(int index) {
        if (index >= 0 && index < 36) {
            currentMenu2 = DataTable.glyphForIndex(index + 295, currentMenu2);
            return currentMenu2;
        } else {
            chatBox.clear();
            return chatBox;
        }
    }

    static boolean isBlocked() {
        return gameMode == 1 && disabled;
    }

    private static boolean tickInput() {
        // Input is ignored during auto battle, freeze or fast forward.
        if (!autoBattle && !world.freezeActive && !Sprite.fastForward) {
            // A result of 0 while active records the round: if its bit is already set the buttons
            // are hidden, otherwise the bit is set. Progress is saved either way.
            if ((lastInput = getCommonTeam()) == 0 && active) {
                if (isBitSet(currentRound)) {
                    hideButtons = true;
                } else {
                    idleCounter |= 1 << (currentRound - 1);
                    hideButtons = false;
                }
                saveState();
            }
            // Every result other than -1 ends the round, including 0: -2 switches to state 9,
            // anything else to screen 12, after which achievements are checked.
            if (lastInput != -1) {
                if (lastInput == -2) {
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
        for (int i = world.firstSpriteIndex; i < world.firstSpriteIndex + world.spriteTotal; ++i) {
            if (world.spriteActive[i] == 1 && (unit = world.sprites[i]).kind == 1) {
                unit.visible = false;
                unit.selected = false;
                unit.attributes[13] = 0;
                unit.attributes[14] = 0;
                unit.attributes[18] = 0;
                // subType 15 rests on frame 1, every other unit on frame 2.
                if (unit.subType != 15) {
                    unit.frame = 2;
                } else {
                    unit.frame = 1;
                }
            }
        }

    }

    private static void updateWindSpeed() {
        // A random sign times a magnitude from randomInRangeExclusive(0, viewHalfWidth).
        dragDelta = (randomBelow(2) == 1 ? 1 : -1) * randomInRangeExclusive(0, viewHalfWidth);
        // Zeroed when wallFlag is set or the magnitude is under a tenth of viewHalfWidth, e.g.
        // below 3276 with the default 32768.
        if (world.wallFlag || Math.abs(dragDelta) < viewHalfWidth / 10) {
            dragDelta = 0;
        }
    }

    static boolean isSpecialKey(byte key) {
        return key == 0 || key == 7 || key == 25 || key == 19 || key == 31 || key == 4 || key == 23 || key == 10;
    }

    private static void startTurn() {
        // Clears any dialog, hover and queued action left from the previous turn.
        dialogCanvas = null;
        hoverIndex = -1;
        lastY = -1;
        int roll = randomBelow(101);

        // Check if a spawn is triggered
        if ((unitsSpawned <= 4 && activeTargetCount >= 2 && roll < 50 || difficulty2 == 2) && !autoBattle && difficulty2 != 1 && difficulty2 != 4) {
            Sprite attacker = world.spawnEnemy();
            pendingAttacker = attacker;
            // Flag 8 makes processPendingUnit skip this attacker.
            attacker.flags = attacker.flags | 8;
            ++unitsSpawned;
            setScreen(6);
        } else {
            // Pending action boardHeight is the value showPopup waits for.
            world.setPendingAction(boardHeight);
            // Only on the very first turn is the click timer armed with the current time.
            if (activeTargetCount == 0) {
                isClickPending = true;
                lastActionTime = GameCanvas.getElapsedTime();
            }

            setScreen(1);
        }

        resetTimer(-1);
        ++activeTargetCount;
        // bonusActive makes this intro message one-shot: auto battle gets one message, and
        // gameMode 2 gets one picked by difficulty2, none for other values.
        if (!bonusActive) {
            bonusActive = true;
            if (autoBattle) {
                issueCommand(355, -1, 0);
                return;
            }

            if (gameMode == 2) {
                switch (difficulty2) {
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
     * Copies the pending pair into the cursor without setting dirtyFlags, unlike setHighlight.
     */
    private static void syncSelection() {
        lastCursorX = pendingLeft;
        lastCursorY = pendingRight;
    }

    /**
     * Parameter order is (y, row) with row stored in lastCursorX; bit 0 of dirtyFlags is set only
     * when either value changes.
     */
    static void setHighlight(int y, int row) {
        if (row == lastCursorX && y == lastCursorY) {
            return;
        }
        dirtyFlags |= 1;
        lastCursorX = row;
        lastCursorY = y;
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

    private static void drawHud2(Painter painter) {
        // Modes 7, 17 and 18 draw no HUD icons.
        if (currentMode != 7 && currentMode != 17 && currentMode != 18) {
            DataTable.setRenderer(painter);
            TileGraphic.setCanvas(painter);
            DataTable.applyFontState(backgroundImage);

            int symbol;

            // A value of -1 hides the corner; otherwise the base tile is drawn, with an overlay
            // only when toSymbolCode finds a frame for the id. lastCursorX drives the left corner
            // and lastCursorY the right.
            if (lastCursorX != -1) {
                sprites[15].drawRow(5, 0, 220, 0);
                symbol = toSymbolCode(lastCursorX);
                if (symbol != -1) {
                    sprites[15].drawRow(symbol, 10, 213, 0);
                }
            }

            DataTable.applyFontState(backgroundImage);
            if (lastCursorY != -1) {
                sprites[15].drawRow(3, 176, 220, 0);
                symbol = toSymbolCode(lastCursorY);
                if (symbol != -1) {
                    sprites[15].drawRow(symbol, 162, 213, 0);
                }
            }

        }
    }

    //  Save/Load state
    private static void saveState() {
        // Layout: slot byte, sound byte, round bits, 36 cellValues, 36 cellData, five ints, 8-byte
        // unlockMask, two ints, a flag byte, extraFlags: 335 bytes in all, within the 450-byte
        // buffer. loadState reads the same order, so any change must be made in both.
        saveOffset = 0;

        writeByte((byte) selectedSlot);
        writeByte(keyBuffer[3]);
        writeInt(idleCounter);

        for (int i = 0; i < 36; ++i) {
            writeInt(cellValues[i]);
        }

        for (int i = 0; i < 36; ++i) {
            writeInt(cellData[i]);
        }

        writeInt(achievedMask);
        writeInt(bestLines);
        writeInt(attackCount);
        writeInt(bestMoves);
        writeInt(bestCombo);
        long mask = unlockMask;
        // Needs more than 8 bytes free, matching the check in loadState so both skip or include
        // the mask together.
        if (saveOffset + 8 < saveData.length) {
            // little-endian, low byte first
            for (int i = 0; i < 8; ++i) {
                saveData[saveOffset++] = (byte) ((int) (mask & 255L));
                mask >>= 8;
            }
        }
        writeInt(extraCounter);
        writeInt(clearedState);
        if (saveOffset < saveData.length) {
            saveData[saveOffset++] = 1;
        }
        writeInt(extraFlags);
        DataTable.saveToStore(saveData);
    }

    private static void loadState() {
        saveOffset = 0;
        // With no stored record only the masks and selectedSlot are reset; every other field keeps
        // its current value.
        if (DataTable.isStoreEmpty(1)) {
            filledMask = 0;
            achievedMask = 0;
            comboMask = 0;
            selectedSlot = -1;
        } else {
            byte[] stored = DataTable.readFromStore(1);
            // The stored record must be no longer than saveData or arraycopy throws.
            System.arraycopy(stored, 0, saveData, 0, stored.length);
            selectedSlot = readByte();
            keyBuffer[3] = readByte();
            idleCounter = readInt();

            for (int i = 0; i < 36; ++i) {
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

            for (int i = 0; i < 36; ++i) {
                cellData[i] = readInt();
            }

            achievedMask = readInt();
            bestLines = readInt();
            attackCount = readInt();
            bestMoves = readInt();
            bestCombo = readInt();

            long mask;
            if (saveOffset + 8 >= saveData.length) {
                mask = 0L;
            } else {
                mask = 0L;

                for (int i = 0; i < 8; ++i) {
                    // The bytes occupy disjoint bit ranges, so adding them equals OR-ing them; &
                    // 255 stops sign extension.
                    mask += ((long) (saveData[saveOffset++] & 255)) << (i << 3);
                }
            }

            unlockMask = mask;
            bitsSet = 0;

            for (int i = 0; i < 36; ++i) {
                if ((unlockMask & 1L << i) != 0L) {
                    ++bitsSet;
                }
            }

            extraCounter = readInt();
            clearedState = readInt();
            // A missing byte at the end of the record reads as false.
            ninjaState = saveOffset < saveData.length && saveData[saveOffset++] == 1;
            extraFlags = readInt();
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
        // Needs keyBuffer[3] at 0 (that byte is saved and restored) and a positive mode.
        if (keyBuffer[3] == 0 && mode > 0) {
            soundPlayer.setLoopMode(mode);
        }
    }

    static void popSelection(int action) {
        // Type-65 events fire before either action.
        world.triggerEventsOfType((short) 65, null, false);
        switch (action) {
            case 0:
                // Pops the stack: if entries remain, the new top becomes currentCommand and its
                // label (unless it is -1). If the stack empties, the label is cleared and the
                // timer disarmed.
                if (lastColumn >= 0) {
                    if (--lastColumn >= 0) {
                        currentCommand = stackItems[lastColumn];
                        if (currentCommand != -1) {
                            activeLabel = selectionLabel = DataTable.glyphForIndex(currentCommand, selectionLabel);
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
                dialogCanvas = null;
                dragStartTime = 0L;
                lastY = -1;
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
            if (lastY == action + i) {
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
                PackedText text = DataTable.glyphForIndex(command, null);
                commandLabel.append(text);
                // The label is the command text, the separator "||" and glyph 12.
                PackedText suffix = DataTable.glyphForIndex(12, null);
                commandLabel.append("||");
                commandLabel.append(suffix);
                activeLabel = commandLabel;
                break;
            }
            case 1:
                dragStartTime = GameCanvas.getElapsedTime();
                // lastY holds the shown dialog id; queueAction compares it to suppress repeats.
                lastY = command;
                lastRow = secondary;
                if (lastY != -1) {
                    if (lastRow == -1) {
                        dialogCanvas = queueLabel = DataTable.glyphForIndex(lastY, queueLabel);
                    } else {
                        // A second id appends its text to the first; ids 215..254 then replace
                        // either form with their own plain text.
                        PackedText text = DataTable.glyphForIndex(lastY, null).concat(DataTable.glyphForIndex(lastRow, null));
                        commandLabel.clear();
                        commandLabel.append(text);
                        dialogCanvas = commandLabel;
                    }

                    if (command >= 215 && command <= 254) {
                        PackedText text = DataTable.glyphForIndex(command, null);
                        commandLabel.clear();
                        commandLabel.append(text);
                        dialogCanvas = commandLabel;
                    }
                    dragging = false;
                }
                break;
            default:
                break;
        }

        switch (mode) {
            case 0:
                // Only mode 0 pushes; stackItems must have room for one more entry above
                // lastColumn.
                ++lastColumn;
                stackItems[lastColumn] = currentCommand;
                if (currentPhase != 7) {
                    setScreen(7);
                }
                break;
            default:
                break;
        }

    }

    static void activateAbility(int flag) {
        // Each flag bit fires once, and extraFlags is saved, so it stays spent across sessions. It
        // is only taken when the world is not frozen and currentLevel is 0.
        if ((extraFlags & flag) == 0) {
            if (!world.freezeActive && currentLevel == 0) {
                extraFlags |= flag;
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

    static void bumpLimit(int index) {
        // Only counts at most 3 are raised, so the counter tops out at 4; nothing changes while
        // frozen or while a dialog or label is shown.
        if (levelCounts[index] <= 3) {
            if (!world.freezeActive) {
                if (dialogCanvas == null) {
                    if (activeLabel == null) {
                        levelIndex2 |= 1 << index;
                        lastScrollTime = frameCounter;
                        levelCounts[index]++;
                    }
                }
            }
        }
    }

    private static void drawPanel(Painter painter, PackedText text, int tile, int x, int y, boolean rightAligned) {
        DataTable.applyFontState(backgroundImage);
        int contentHeight = 0;
        int fieldHeight;
        // Text width is 118 when an icon is drawn and 161 when not, or when blocked.
        if (!isBlocked() && tile != -1) {
            fieldHeight = 118;
        } else {
            fieldHeight = 161;
        }

        if (text != null) {
            // bodySizes[0] holds the line count; height is 10 plus one line height per line, at
            // least 43.
            bodySizes = DataTable.wrapText(text, bodySizes, fieldHeight, (short) 124);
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
            textX = 53 + fieldHeight / 2;
        } else {
            textX = 10 + fieldHeight / 2;
        }

        if (rightAligned) {
            // Right alignment puts the icon at x 133 and centres the text at 64, or 42 when no
            // icon is drawn.
            textX = 171 - (48 + fieldHeight / 2);
            x = 133;
        }

        if (tile != -1 && !isBlocked()) {
            sprites[13].drawRow(tile, x, y, 0);
        }

        if (text != null) {
            measureCanvas(text, textX, y - contentHeight / 2, fieldHeight, 3);
        }
    }

    static void resetTimer(int timer) {
        // -1 disarms the pending click; any other value, a timer group from queueAction, stamps
        // both lastActionTime and dragStartTime with the current time.
        pendingX = timer;
        if (pendingX == -1) {
            isClickPending = false;
        } else {
            lastActionTime = GameCanvas.getElapsedTime();
            dragStartTime = GameCanvas.getElapsedTime();
            isClickPending = true;
        }
    }
}
