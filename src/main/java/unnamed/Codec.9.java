/*
 * Draws the in-game HUD and drives the change from one unit's turn to the next. The HUD parts are
 * the drag indicator, the side panel frame, the turn countdown, the per-slot score bars and the
 * minimap with its view box. resetState picks the next team and unit, stores the sprite index in
 * boardHeight and the unit in playerState, then prepares that unit. updateTargetAction acts only
 * while playerState is still the unit at boardHeight. beginAction ends the turn by clearing
 * boardHeight to -1 and recording the team in activeSlot, boardOffset and slotTimes. The drawing
 * methods read this shared static state, plus the slot arrays, every frame.
 */
package unnamed;

// Draws the side panel, the HUD, the timer, the minimap and the score bars,
// and keeps the turn and menu state that goes with them
public final class Codec implements Updatable, GameListener
{
    private static ResourceTable dialogCache;
    private static int[] pathBuffer = new int[3];
    static int[] activeCounts;
    static int[] healthBars = new int[5];
    static int[] columnCounts = new int[5];
    private static int[] buildQueue = new int[24];
    /**
     * resetState uses this as the base of the random range for lastIndex; mouseOffsetY plays the
     * same part for attackerUnitId.
     */
    private static short lastKey = 0;
    private static short mouseOffsetY = 0;
    /**
     * Set by resetState for a unit whose attributes[12] is 0: a random magnitude from the lastKey
     * range, kept positive when odd and negated when even.
     */
    static int lastIndex = -1;
    static int attackerUnitId = -1;
    static short difficulty = -1;
    static int maxScore = 25000;
    /**
     * Drives every blink and animation phase in the drawing code by modulo, so it must keep
     * counting up each frame.
     */
    public static int frameCounter;
    public static int pendingAction;
    private static long lastFrameTime;
    static int currentPhase; // current mode/state value
    static boolean endTurnRequested;
    private static boolean actionLocked;
    private static boolean debugMode2 = false;
    private static short[] currentMenu;
    private static boolean active = false;
    private static boolean isConnected = false;
    private static TextBuffer activeWidget;
    public static TextBuffer currentMenu2 = null;
    public static TextBuffer chatBox;
    private static short[] bodySizes = new short[128];
    public static Object backgroundImage;
    private static Object countLabel;
    static GfxImage[] sprites;
    static int[] pairBuffer = new int[2];
    static boolean isDragging = false;
    static Unit playerState; // current player-facing unit
    public static int gameMode;
    public static int difficulty2;
    public static int difficulty3;
    public static int levelIndex2 = 0;
    static boolean autoBattle = false;
    private static boolean disabled = false;
    private static boolean bonusActive = false;
    private static int halfFixedOne = 16384;
    /**
     * Time base for isTooltipShown: drawHud hides the score bars once more than 2000 ms have
     * passed since this value.
     */
    static long deadline = 0L;
    static boolean isTooltipShown = false;
    static boolean isHintVisible = false;
    private static boolean isSelecting = false;
    static int boardWidth = -1;
    /**
     * Index into GameWorld.sprites of the unit whose turn it is; beginAction sets it back to -1,
     * which also stops updateTargetAction.
     */
    static int boardHeight = -1;
    static int activeTargetCount;
    static int currentLevel;
    /**
     * Team (attributes[3]) of the unit whose turn beginAction just ended; it indexes slotTimes, so
     * it must lie in 0..4.
     */
    static int activeSlot = -1;
    /**
     * Round-robin position: resetState starts its search for the next team at boardOffset + 1.
     */
    private static int boardOffset;
    /**
     * Per-team value that resetState tests; a team whose entry is 0 or less is skipped.
     */
    static int[] slotCosts = new int[5];
    static int[] slotTimes = new int[5];
    static int actionsLeft = 0;
    static boolean isFlagged = false;
    static boolean isBusy = false;
    /**
     * Signed drag amount; its size against viewHalfWidth picks the indicator level in drawHud, and
     * its sign picks the direction.
     */
    static int dragDelta = 0;
    private static int dragFrame = 0;
    static int viewHalfWidth = 32768;
    /**
     * slotMax is the target value of each score bar, slotCurrent the value being shown, and
     * slotDelta the step by which slotCurrent moves toward slotMax each frame.
     */
    static int[] slotMax = new int[5];
    static int[] slotCurrent = new int[5];
    static int[] slotDelta = new int[5];
    static int totalCurrent = 0;
    /**
     * Indexed as [team][item], with the team from attributes[3] and the item from attributes[15].
     */
    static int[][] itemCounts = new int[5][36];
    static int idleTicks = 0;
    /**
     * Vertical slide of the minimap panel: 0 when fully shown, -52 when hidden, changed by 13 per
     * call of updatePanelSlide.
     */
    private static int panelOffset = 0;
    static int[] panelBackground;
    /**
     * panelDragX and panelDragY give the width and height of the minimap view box in panel pixels.
     */
    private static int panelDragX = 0;
    private static int panelDragY = 0;
    static int panelHeightOffset = 0;
    static boolean cancelPending = false;
    private static boolean holdFlag = false;
    static Unit pendingObject = null;
    /**
     * The hint icon line sits 18 above this value, and drawHud draws the hint only when the value
     * is 187 or less.
     */
    private static int panelBottom = 205;
    static boolean isRedrawNeeded = false;
    /**
     * -1 means drawHud has no panel entry to show; any other value is passed to drawPanel as the
     * entry index.
     */
    private static int pendingX;
    private static boolean isClickPending;
    private static long lastActionTime;
    static boolean isLeaving;
    private static int lastCursorX;
    static TextBuffer dialogCanvas;
    static boolean dragging;
    static int hoverIndex;

    /**
     * Returns at once unless the selected unit is still the one at boardHeight and its
     * attributes[12] is nonzero.
     */
    private static void updateTargetAction() {
        if (playerState == null || (playerState.index != boardHeight) || (playerState.attributes[12] == 0))
            return;

        // Clearing first makes sure command flags from the previous frame never carry into this
        // one.
        Unit.clearFlags();

        switch (playerState.subType) {
        case 1:
        case 2:
        case 3:
        case 5:
        case 23:
        case 24:
        case 25:
        case 27:
        case 34:
            playerState.readInput();
            break;
        case 4: {
            // Subtype 4 reads no input of its own; it gets only the fire flag, and only in phase 2
            // while the fire input is held.
            if (currentPhase == 2 && GameCanvas.isFireHeld(4112)) {
                Unit.commandFlags |= 32; // fire flag
            }
            break;
        }
        }
    }

    /**
     * Ends the current unit's turn. It does nothing when the match is decided (getCommonTeam is
     * not -1), unless autoBattle is on or the game is blocked. It also does nothing when
     * processPendingUnit fails.
     */
    public static void beginAction() {
        if (getCommonTeam() != -1 && !autoBattle && !isBlocked())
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

        // boardOffset moves only for a nonzero team or a nonzero difficulty3, so team 0 turns
        // never shift the round-robin position. Example: team 2 ends, boardOffset becomes 2, and
        // the next search starts at 3.
        if ((activeSlot = playerState.attributes[3]) != 0 || difficulty3 != 0)
        {
            boardOffset = activeSlot;
        }
        slotTimes[activeSlot] = boardHeight; // remember the last selected unit of this team
        Unit.paused = false;

        playerState.attributes[15] = 0;

        if (Unit.selectedUnit != null) {
            GameWorld.removeSprite(Unit.selectedUnit.index); // remove the selected unit
            Unit.selectedUnit = null;
        }
        if (currentPhase != 2) {
            setScreen(2);
        }

        // An idle unit of kind 1 is given action 7 with attributes[15] cleared to -1 before it
        // loses the selection.
        if (playerState != null && playerState.kind == 1 && !playerState.isBusy()) {
            Unit.clearFlags();
            playerState.attributes[15] = -1;
            playerState.setAction((byte) 7);
        }

        boardHeight = -1; // clear the last selected unit
        GameWorld.resetTimerIdle();
    }

    static boolean canAct() {
        return ((difficulty3 == 50) || (difficulty3 == 53) || autoBattle || isBlocked());
    }

    /**
     * Starts the next turn: it resets the drag and turn flags, clears attributes[19] on every
     * active kind 1 sprite, chooses the next team and unit, and prepares that unit together with
     * the Unit per-turn counters.
     */
    private static void resetState() {
        isDragging = false;
        actionsLeft = 0;

        if (playerState != null) {
            playerState.attributes[15] = -1;
            playerState.attributes[21] = 0;

            if (playerState.subType == 25) {
                playerState.intParams[7] = 0;
                playerState.setAction((byte) 7);
                Unit.clearFlags();
            }
        }

        isFlagged = false;
        isSelecting = false;
        dragDelta = 0;
        resetTimer(-1);

        for (int spriteIndex = GameWorld.firstSpriteIndex;
                spriteIndex < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; spriteIndex++) {
            if (GameWorld.spriteActive[spriteIndex] == 1) {
                Unit sprite = GameWorld.sprites[spriteIndex];
                if (!(sprite.kind == 1)) {
                    continue;
                }

                sprite.attributes[19] = 0;
            }
        }

        resetUnitFlags();

        // When blocked, a true result from tickInput stops the turn change before a new unit is
        // chosen.
        if (isBlocked()) {
            if (tickInput()) {
                return;
            }
        }

        if ((getCommonTeam() != -1) && !autoBattle && !isBlocked()) {
            return;
        }

        // Team 0 is left out of the wrap-around unless difficulty3 is nonzero. Example:
        // boardOffset 4 gives 5, which wraps to 1.
        int startIndex = 1;
        if (difficulty3 != 0) {
            startIndex = 0;
        }

        // pick the next team that still has units
        if (activeSlot == 0 || difficulty3 != 0) {
            currentLevel = boardOffset + 1;
            if (currentLevel >= 5) {
                currentLevel = startIndex;
            }

            if (!autoBattle) {
                // Teams with a count of 0 or less are skipped. At least one entry from startIndex
                // to 4 must be positive for this loop to end.
                while (slotCosts[currentLevel] <= 0) {
                    if (++currentLevel >= 5) {
                        currentLevel = startIndex;
                    }
                }
            } else {
                currentLevel = 0;
            }
        } else {
            currentLevel = 0;
        }

        boardHeight = GameWorld.nextSpriteIndex();

        if ((playerState != null) && playerState.kind == 1) {
            if (!playerState.isBusy()) {
                boolean isAutoMoveUnit = playerState.subType == 45 ||
                        playerState.subType == 8 ||
                        playerState.subType == 44 ||
                        playerState.subType == 2 ||
                        playerState.subType == 3 ||
                        playerState.subType == 39 ||
                        playerState.subType == 4 ||
                        playerState.subType == 27 ||
                        playerState.subType == 5 ||
                        playerState.subType == 38 ||
                        playerState.subType == 41 ||
                        playerState.subType == 40 ||
                        playerState.subType == 17;

                if (isAutoMoveUnit) {
                    Unit.clearFlags();
                    playerState.setAction((byte) 1);
                }
            }
        }

        // The new unit starts with frame 3, a cleared attributes[9], and is made visible and
        // selected.
        playerState = GameWorld.sprites[boardHeight];
        playerState.frame = 3;

        playerState.attributes[9] = 0;
        // make the new unit visible and selected
        playerState.visible = true;
        playerState.selected = true;

        isFlagged = false;
        isBusy = false;
        isLeaving = false;

        updateWindSpeed();

        GameWorld.startPhase();
        GameWorld.resetTimerIdle();

        // In difficulty3 modes 50 and 53 with active targets, screen 15 is shown in place of a
        // normal turn start.
        if ((difficulty3 == 50 || difficulty3 == 53) && activeTargetCount > 0) {
            setScreen(15);
        } else {
            startTurn();
        }

        isRedrawNeeded = false;

        if (difficulty2 == 5)
        {
            playerState.tryOrder((byte) 3);
        }

        if (!autoBattle && !isBlocked()) {
            Unit.updateNeighbors();
        }

        // A unit with attributes[12] at 0 gets action 1, a fixed 45000 ms timeout (shown as 45 by
        // the timer), and random lastIndex and attackerUnitId values.
        if (playerState.attributes[12] == 0)
        {
            Unit.clearFlags();
            playerState.setAction((byte) 1);
            GameWorld.timeoutLeft = 45000L;

            // The span is measured to 100 at or above 80 and to 80 below it. Example: lastKey 60
            // gives span 20 and a call with 10 and 20; lastKey 90 gives span 10 and a call with 5
            // and 10.
            if (lastKey >= 80) {
                short span;
                lastIndex = randomInRangeInclusive((span = (short) (100 - lastKey)) / 2, span);
            } else {
                short span;
                lastIndex = randomInRangeInclusive((span = (short) (80 - lastKey)) / 2, span);
            }
            // Parity sets the sign: 15 stays 15, while 14 becomes -14.
            if ((lastIndex % 2) != 1) {
                lastIndex = 0 - lastIndex;
            }

            if (mouseOffsetY >= 80) {
                short span;
                attackerUnitId = randomInRangeInclusive((span = (short) (100 - mouseOffsetY)) / 2, span);
            } else {
                short span;
                attackerUnitId = randomInRangeInclusive((span = (short) (80 - mouseOffsetY)) / 2, span);
            }
            if ((attackerUnitId % 2) != 1) {
                attackerUnitId = 0 - attackerUnitId;
            }
        }

        if (playerState.attributes[12] == 1
                && !isBlocked() && difficulty2 != 5) {
            playerState.attributes[15] = 0;
            playerState.setAction((byte) 3);
        }

        // Clears the Unit per-turn counters so that no attempts, hits or kills from the previous
        // turn carry over.
        Unit.isReady = false;
        Unit.attackPending = true;
        Unit.startTime = 0L;
        Unit.isMoving = false;
        Unit.attempts = 0;
        Unit.failedMoves = 0;
        Unit.killCount2 = 0;
        Unit.hitTotal = 0;

        playerState.velX = 0;
        playerState.velY = 0;
    }

    // Returns the team shared by all active units,
    // -1 if opposing teams remain, -2 if there is none
    private static int getCommonTeam() {
        byte common = -1;

        for (int spriteIndex = 0; spriteIndex < GameWorld.spriteSlots; spriteIndex++) {
            if (((GameWorld.sprites[spriteIndex].flags & ((1 << 3) | (1 << 4))) == 0) &&
                    ((GameWorld.sprites[spriteIndex].kind == 1) || (GameWorld.sprites[spriteIndex].kind == 19)) &&
                    !GameWorld.sprites[spriteIndex].isBusy()) {
                byte team = GameWorld.sprites[spriteIndex].attributes[3];

                if (common == -1) {
                    common = team;
                } else if (Unit.isOpposingTeam(common, team)) {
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
    static int getTypeMask(int typeId) {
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
        // Example: dragDelta 20000 gives 80000 / 32768 = 2.
        int stepLevel = Math.abs(dragDelta << 2) / 32768; // levels 0-1-2-3-4

        sprites[9].reset();

        int direction = (dragDelta > 0) ? 1 : -1;

        // Paces the indicator animation: level 0 advances every 8th pendingAction value, level 1
        // every 4th, level 2 every 2nd and level 3 every value. The level here is read before the
        // bump below.
        if ((pendingAction % (1 << (3 - stepLevel))) == 0) {
            dragFrame++;
        }

        int rowY = 205;
        int baseX = 88;

        if (Unit.isDead) {
            rowY = 102;
        }

        int barY = rowY;
        // The second indicator sprite sits at x 86 for a positive drag and at x 108 for a negative
        // one.
        baseX += (direction == 1) ? (-2) : (10 + 10);

        // A small drag of at least a tenth of viewHalfWidth (3276 with the default 32768) still
        // shows as level 1.
        if ((stepLevel == 0) && (Math.abs(dragDelta) >= (viewHalfWidth / 10)))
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
                    stepLevel + 1 - 1, dragFrame % frameCount, baseX - 2, barY, flip);
        } else {
            sprites[9].drawRow(0, 88, rowY, 0);
        }

        if (Unit.isDead) {
            // An arrow stays on each side until dragDelta comes within 20 of that side's limit.
            if (dragDelta > (-viewHalfWidth + 20)) {
                sprites[15].drawRow(53, 38, 102, 0);
            }

            if (dragDelta < (viewHalfWidth - 20)) {
                sprites[15].drawRow(51, 138, 102, 0);
            }
            return;
        }

        DataTable.applyFontState(countLabel);

        int labelY = panelBottom - 18;

        // The marker blinks at 4 of every 8 frames during the first 120 frames after
        // GameWorld.lastFrame.
        boolean showMarker = ((currentLevel == 0) && !GameWorld.hideSprites) || difficulty3 != 0;
        if (showMarker) {
            // blink during the first 120 frames
            if ((frameCounter - GameWorld.lastFrame) < 120 && (frameCounter % 8) < 4) {
                showMarker = false;
            }
        } else if ((currentLevel == 0) && (GameWorld.hideSprites && GameWorld.needRedraw)) {
            showMarker = true;
        }

        if (showMarker && ((lastCursorX != -1) || autoBattle)) {
            sprites[9].drawRow(24, 21, 205, 0);
        }

        Painter hudPainter = painter;
        if (!autoBattle && dialogCanvas != null && currentPhase != 7) {
            int labelX = 149;

            if (isBlocked()) {
                if (dialogCanvas == null) {
                    pendingX = -1;
                } else {
                    pendingX = -1;
                    labelX = 45;
                }
            }

            int pendingIndex;
            // When blocked, the panel is always drawn at x 45 with pendingX forced to -1;
            // otherwise it is drawn at x 149 only for a pending entry, with the last argument
            // true.
            if (((pendingIndex = pendingX) != -1) || isBlocked()) {
                if (isBlocked()) {
                    drawPanel(hudPainter, dialogCanvas, pendingIndex, 5, labelX, false);
                } else {
                    drawPanel(hudPainter, dialogCanvas, pendingIndex, 5, labelX, true);
                }
            }
        }

        boolean canShowHudInfo = ((difficulty3 == 50) || (difficulty3 == 53) || currentLevel == 0) &&
                (pendingX == -1);

        if (canShowHudInfo) {
            if (playerState != null && !GameWorld.hideSprites && (lastCursorX != -1 || autoBattle) &&
                    playerState.attributes[12] == 1 &&
                    playerState.attributes[12] == 1 && isHintVisible && panelBottom <= 187
            ) {
                if (playerState.subType == 17) {
                    sprites[10].drawRow(33, 21, labelY, 0);
                } else if (playerState.attributes[15] != -1 &&
                        itemCounts[playerState.attributes[3]][playerState.attributes[15]] != 0) {
                    sprites[10].drawRow(playerState.attributes[15], 21, labelY, 0);
                }
            }
        }
        sprites[9].reset();
        sprites[9].drawRow(20, 146, 205, 0);

        // remaining time of the turn or of the pending build
        timer:
        if (!GameWorld.showHud && !autoBattle)
        {
            DataTable.setRenderer(painter);
            int secondsLeft;
            if ((GameWorld.pendingAction != -1) &&
                    ((GameWorld.sprites[GameWorld.pendingAction].kind == 11) ||
                            (GameWorld.sprites[GameWorld.pendingAction].kind == 20))) {
                // A pending build has 10000 ms, or maxScore when pendingObject has attributes[2]
                // at 1. Example: start 5000, no pause, now 8500 gives (10000 + 5000 - 8500) / 1000
                // = 6.
                int budget = 10000;

                if ((pendingObject != null) && (pendingObject.attributes[2] == 1)) {
                    budget = maxScore;
                }

                secondsLeft = (int) ((budget + GameWorld.sprites[GameWorld.pendingAction].lastActionTime +
                        GameWorld.pauseOffset - GameCanvas.getElapsedTime()) / 1000L);
            } else if (GameWorld.timerState == 0) // stop state
            {
                break timer;
            } else if (!isFlagged) // no timeout value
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
                chatBox.clear();
                chatBox.append(secondsLeft);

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
                    measureCanvas(chatBox, 144, 205, 176, 10);
                }
            }
        }

        // The bars hide themselves 2000 ms after deadline.
        if (isTooltipShown) {
            if (GameCanvas.getElapsedTime() - deadline > 2000L) {
                isTooltipShown = false;
            }
        }

        if (isTooltipShown && !isBlocked())
        {
            drawGridLines(0);

            // Slots run up to GameWorld.zoom; the slot arrays hold 5 entries, so that is the most
            // this loop can index.
            for (int slot = 0; slot < GameWorld.zoom; slot++) {
                int rowY2 = 145;
                int x = 5 + (slot << 4);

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
                    sprites[9].drawRow(2 + (slot * 3), 145, x, 0);
                }

                // animating count
                if ((slotCurrent[slot] > (slotMax[slot] + slotDelta[slot])) && (slotDelta[slot] > 0)) {
                    slotCurrent[slot] -= slotDelta[slot];
                } else if ((slotCurrent[slot] < (slotMax[slot] + slotDelta[slot])) && (slotDelta[slot] < 0)) {
                    slotCurrent[slot] -= slotDelta[slot];
                } else {
                    slotCurrent[slot] = slotMax[slot];
                }

                // Each tick moves the drawing position down by one from 145; the cap tile is then
                // drawn 2 further on.
                for (int tick = 0; tick < bars; tick++) {
                    rowY2--;
                    sprites[9].drawRow(tile, rowY2, x, 0);
                }

                rowY2 -= 2;
                if (bars != 0) {
                    sprites[9].drawRow(1 + (slot * 3), rowY2, x, 0);
                }

                int textId = 0;
                // In game mode 1, slot 0 uses text 331, slots 1 and 2 add difficulty or
                // Unit.alternateSound plus 1, and other slots keep textId 0. Other modes show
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
                            textId = (331) + (Unit.alternateSound) + 1;
                            break;
                        default:
                            break;
                    }

                    DataTable.applyFontState(backgroundImage);
                    drawTextLine(textId, 31, x, 6);
                } else {
                    DataTable.applyFontState(backgroundImage);
                    currentMenu2 = DataTable.glyphForIndex(113, currentMenu2);
                    chatBox.clear();
                    chatBox.append(currentMenu2);
                    chatBox.append(" ");
                    chatBox.append(slot + 1);
                    measureCanvas(chatBox, 31, x + 5, 88, 6);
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
        GfxImage.setCanvas(painter);
        DataTable.applyFontState(backgroundImage);

        // box
        sprites[15].drawRow(6, 0, 220, 0);

        int symbolA;

        if ((symbolA = toSymbolCode(385)) != -1) {
            sprites[15].drawRow(symbolA, 10, 213, 0);
        }

        DataTable.applyFontState(backgroundImage);

        if ((extraBadgeId) != 0) {
            sprites[15].drawRow(4, 176, 220, 0);
            int extraSymbol;
            if ((extraSymbol = toSymbolCode(extraBadgeId)) != -1) {
                sprites[15].drawRow(extraSymbol, 162, 213, 0);
            }
        }
    }

    /**
     * Each call moves panelOffset 13 toward 0 while cancelPending is set, or toward -52 otherwise,
     * so a full slide takes 4 calls. A held input outside phase 14, while the camera is unlocked,
     * resets idleTicks and flips cancelPending.
     */
    private static void updatePanelSlide() {
        if ((cancelPending) && (panelOffset < 0)) {
            panelOffset += 52 / 4;
            if (panelOffset > 0) {
                panelOffset = 0;
            }
        } else if ((!cancelPending) && (panelOffset > -(52))) {
            panelOffset -= 52 / 4;
            if (panelOffset <= -(52)) {
                panelOffset = -(52);
            }
        }

        if ((currentPhase != 14) &&
                GameCanvas.isHeld(halfFixedOne) && !GameWorld.lockedCamera) {
            idleTicks = 0;

            // holdFlag makes the blocked-state action run only once per hold, both the command
            // issued with a shown panel and the clearing of selections.
            if (isBlocked() && !holdFlag) {
                if (cancelPending) {
                    playerState.setAction((byte) 0);
                    issueCommand(345, -1, 1);

                    dragging = true;

                    resetTimer(5);
                    GameWorld.hasPlayer = false;
                    holdFlag = true;
                } else if (!holdFlag) {
                    // Relies on popSelection lowering hoverIndex, or this loop does not end.
                    while (hoverIndex >= 0) {
                        popSelection(1);
                    }

                    dialogCanvas = null;
                }
            }

            cancelPending = !cancelPending;

            // An open dialog always keeps the panel sliding away, whatever the toggle above did.
            if (dialogCanvas != null) {
                cancelPending = false;
            }
        }
    }

    // draws the side panel frame
    private static void drawGridLines(int yOffset) {
        int rowY = 13 + 9;
        sprites[9].reset();
        sprites[9].drawRow(13, 13 + 9, yOffset, 0);
        rowY += 10;

        for (int row = 0; row < 16; row++) {
            sprites[9].drawRow(12, rowY, yOffset, 0);
            rowY += 7;
        }

        sprites[9].drawRow(11, rowY, yOffset, 0);
    }

    private static void drawMinimap(Painter painter)
    {
        // Nothing is drawn while the camera is locked, or while a dialog is open outside phase 14.
        if (GameWorld.lockedCamera ||
                (dialogCanvas != null && (currentPhase != 14))
        ) {
            return;
        }
        int mapLeft = isBlocked() ? 32 : 22;

        // The frame follows the panel while it slides; the map contents are drawn only when the
        // panel is fully open.
        if (panelOffset > -(52) && !isTooltipShown)
        {
            drawGridLines(panelOffset);

            if (panelOffset == 0)
            {
                painter.drawPixels(panelBackground,
                        118, mapLeft + (7), (panelOffset + panelHeightOffset), (118), ((52) - panelHeightOffset));
                // Clips unit dots to the map area; the clip is set back to the full 176 by 220
                // screen at the end.
                painter.setClip(22, 0, 128, 52);
                for (int unit = 0; unit < GameWorld.spriteSlots; unit++) {
                    if ((GameWorld.sprites[unit].kind == 1 || GameWorld.sprites[unit].kind == 19) &&
                            !GameWorld.sprites[unit].isBusy()) {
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
                        if (unit == boardHeight) {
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
                    int boxRight = viewLeft + panelDragX;
                    int boxBottom = viewTop + panelDragY;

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
                    painter.drawRectangle(boxLeft, boxTop, boxRight, boxTop);

                    // Near the bottom-left or bottom-right corner, the box's lower edges are drawn
                    // with a 5 pixel offset at that corner instead of a plain rectangle.
                    if (((boxLeft < mapLeft + 5)) && (boxBottom > 52 - 5))
                    {
                        painter.drawRectangle(boxLeft, boxTop, boxLeft, boxBottom - (boxBottom - 52 + 5));
                        painter.drawRectangle(boxLeft + (mapLeft + 5 - boxLeft), boxBottom, boxRight, boxBottom);
                        painter.drawRectangle(boxRight, boxTop, boxRight, boxBottom);
                        painter.drawRectangle(boxLeft, boxBottom - (boxBottom - 52 + 5),
                            boxLeft + (mapLeft + 5 - boxLeft), boxBottom);
                    }
                    else if (((boxRight >= mapLeft + 118 - 5)) && (boxBottom > 52 - 5))
                    {
                        painter.drawRectangle(boxLeft, boxTop, boxLeft, boxBottom);
                        painter.drawRectangle(boxRight, boxTop, boxRight, boxBottom - 5);
                        painter.drawRectangle(boxLeft, boxBottom, boxRight - 5, boxBottom);
                        painter.drawRectangle(boxRight, boxBottom - 5, boxRight - 5, boxBottom);
                    } else {
                        painter.drawRectangle(boxLeft, boxTop, boxLeft, boxBottom);
                        painter.drawRectangle(boxLeft, boxBottom, boxRight, boxBottom);
                        painter.drawRectangle(boxRight, boxTop, boxRight, boxBottom); // bottom
                    }
                }
            }
        }

        painter.setClip(0, 0, 176, 220);
    }

}
