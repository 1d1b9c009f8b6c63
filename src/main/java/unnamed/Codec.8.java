/*
 * Runs one frame of a turn-based battle screen, with every piece of state kept in static fields
 * that all instances share. updateFrame first handles the dialog that can be dismissed and the
 * forced switch to phase 7. It then branches on currentPhase, reading held input masks through
 * GameCanvas.isHeld and driving playerState, the Sprite statics and world. setScreen moves the
 * flow to another phase, and that phase's case runs from the next frame on. Cases that break fall
 * into a shared tail that ticks world, slides the panels and checks the global menu mask, while
 * cases that return skip that tail. recordCombo keeps a separate 36-bit progress mask that only
 * grows during autoBattle.
 */
package unnamed;

/**
 * Every field is static, so separate Codec instances read and write the same battle state.
 */
public final class Codec implements Updatable, GameListener {
    private static GameFont dialogCache;
    private static GameFont centerPiece;
    static int cpuA = -1;
    /**
     * pathBuffer is declared but not used in updateFrame or recordCombo.
     */
    private static int[] pathBuffer = new int[3];
    static int[] activeCounts;
    static int[] healthBars = new int[5];
    static int[] totals = new int[5];
    static int[] colCounts = new int[5];
    static int[] cellValues = new int[36];
    static int[] cellData = new int[36];
    private static int[] buildQueue = new int[24];
    /**
     * Holds one bit for each value of optionTable[optionIndex][10], so that the turn-end request
     * in phase 14 fires at most once per value.
     */
    private static int comboMask = 0;
    static int lastIndex = -1;
    static int attackerUnitId = -1;
    /**
     * The value -1 makes phase 16 go straight on to phase 9. Any other value offsets the queued
     * action ids by ten per step, and the value also takes part in the every-fifth-round test in
     * phase 5.
     */
    static short difficulty = -1;
    private static boolean paused = false;
    static int maxScore = 25000;
    private static ScreenManager hud;
    public static int frameCounter;
    public static int action;

    /**
     * When this is 17 or 18, several held-input branches are ignored.
     */
    private static int currentMode;

    private static long lastFrameTime;
    private static boolean finished = false;
    /**
     * Selects the case in updateFrame that runs each frame.
     */
    static int currentPhase;
    /**
     * The phase that phases 4 and 7 return to when they leave by something other than the plain
     * return to phase 2.
     */
    private static int defaultState;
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
    private static boolean debugMode2 = false;
    private static byte[] keyBuffer = new byte[4];

    private static short[] currentMenu;

    private static boolean active = false;
    static int currentRound = 1;

    private static boolean isConnected = false;

    private static TextBuffer activeWidget;

    private static short[] cardIndices;
    static GameFont activeCanvas;

    public static TextBuffer currentMenu2 = null;

    private static short[] bodySizes = new short[128];

    private static Object countLabel;
    private static Object buttonImageB;

    static int[] colorTable = new int[4];
    static int[] pairBuffer = new int[2];
    /**
     * In phase 5, together with a gameMode other than 0 or 2, this sends the end of the pass to
     * phase 16 instead of phase 9.
     */
    static boolean isDragging = false;
    /**
     * The unit that menu and targeting input acts on. Phase 14 resets it to the first sprite in
     * the world.
     */
    static Sprite playerState;

    /**
     * Together with cursorPhase, this picks which action id phase 16 queues.
     */
    static boolean dialogOpen = true;
    static byte cursorPhase = 0;

    private static long lastInputTime;
    /**
     * Milliseconds that phase 16 waits after lastInputTime before it moves on to phase 9.
     */
    private static int frameDelay = 2500;

    public static int gameMode;
    public static int difficulty2;
    public static int difficulty3;

    public static int levelIndex2 = 0;
    static boolean autoBattle = false;
    private static boolean disabled = false;

    private static boolean bonusActive = false;
    /**
     * Passed to GameCanvas.isHeld as an input mask and not used in any arithmetic.
     */
    private static int fixedOne = 65536;

    /**
     * Start time of the hint panel's 6000 ms display window.
     */
    static long lastTurnTime = 0L;
    /**
     * Start time of the 2000 ms tooltip window used in phases 9 and 10.
     */
    static long deadline = 0L;
    static boolean isTooltipShown = false;

    static boolean isHintVisible = false;
    /**
     * Set once phase 13 commits a target, which blocks any further input in phase 13.
     */
    static boolean inputLocked = false;

    private static boolean isSelecting = false;

    static int optionIndex = -1;
    static int selectedIndex = -1;
    static int firstUnit;
    static int currentLevel;

    /**
     * Compared with playerState.maxActions(). Phases 2 and 3 open the menu only when it is 0, and
     * phase 9 keeps the turn going while it is below the maximum.
     */
    static int actionsLeft = 0;

    /**
     * Counts frames in phase 5. The scan runs on every frame after the second and is reset when a
     * sprite gets focus.
     */
    static int idleTurns = 0;
    /**
     * Counts phase 5 scans that found no sprite to focus. At 10 the phase may end.
     */
    private static int stalledTurns = 0;

    static boolean isFlagged = false;
    static boolean skipUpdate = false;
    /**
     * Frames without qualifying input in phase 2. Above 200 it triggers bumpLimit(1) and starts
     * again at 0.
     */
    static int idleTicks = 0;

    /**
     * While set, the menu confirm in phase 4 treats the action type as 37 whatever attributes[15]
     * holds.
     */
    static boolean cancelPending = false;

    /**
     * Vertical offset of the menu panel, kept from 0 to 168 in steps of 33.
     */
    private static int panelBottom = 0;
    private static boolean confirmFlag = false;
    /**
     * Y position of the hint panel, between 187 (shown) and 205 (hidden).
     */
    private static int hintPanelY = 205;

    private static Sprite pendingAttacker = null;

    /**
     * Index of a menu cell in a 6x6 grid, 0 to 35, where row = cursor / 6 and column = cursor % 6.
     */
    private static byte menuCursor;

    /**
     * Number of bits set in unlockMask, recounted from scratch on each recordCombo call.
     */
    static int bitsSet = 0;
    static long unlockMask = 0L;

    private static boolean isClickPending;
    private static long lastActionTime;

    /**
     * Index of the sprite being processed in the phase 5 damage pass. -1 means the pass starts
     * again at world.firstSpriteIndex.
     */
    static int lastHighlighted = -1;
    /**
     * frameCounter value taken when the current sprite first qualified in the damage pass. 0 means
     * none has been taken yet.
     */
    private static int holdCounter;
    /**
     * Number of frames phase 11 waits, compared with screenTimer, before it returns to phase 2.
     */
    static int endTurnTicks;

    private static int lastY;

    static TextBuffer dialogCanvas;

    private static long dragStartTime;
    static boolean dragging;
    /**
     * Once more than 50 frames have passed since this frame count, levelIndex2 is cleared on each
     * frame.
     */
    private static int lastScrollTime;
    /**
     * Any value of 0 or more forces phase 7 at the start of every frame.
     */
    private static int lastColumn;

    /**
     * Depth of the selection stack. The drain loop in phase 2 keeps calling popSelection(1) while
     * it is 0 or more.
     */
    static int hoverIndex;
    static short[][] optionTable;

    /**
     * Called once per frame. The shared tail at the end runs only for cases that break, because
     * phases 1, 3 and 14 can return early.
     */
    private void updateFrame() {
        screenTimer++;

        // Checked again every frame, so phase 7 stays forced for as long as lastColumn is not
        // negative.
        if (lastColumn >= 0 && currentPhase != 7) {
            setScreen(7);
        }

        if (dialogCanvas != null) {
            // Command flag bit 0x200 dismisses the dialog and resets the hover row, the last Y and
            // the timer.
            if ((Sprite.commandFlags & 0x200) != 0) {
                dialogCanvas = null;
                hoverIndex = -1;
                lastY = -1;
                resetTimer(-1);
            }
            // After 3500 ms with no drag, one selection is popped on its own. The dialogCanvas
            // check is repeated because the branch above may have just cleared it.
            if (GameCanvas.getElapsedTime() - dragStartTime > 3500L && !dragging && dragStartTime != 0L && dialogCanvas != null) {
                popSelection(1);
            }
        }

        // Cleared on every frame, so only a phase 5 focus change leaves it set, and then only for
        // the rest of that frame.
        skipUpdate = false;
        switch (currentPhase) {

            case 1: {

                // While the camera is not ready, phase 1 does nothing. Once it is ready, a focus
                // that differs from selectedIndex first moves the camera there and returns.
                if (world.cameraReady) {
                    if (world.pendingAction != selectedIndex) {
                        world.setCameraState(4);
                        world.cameraReady = false;
                        world.setPendingAction(selectedIndex);
                        return;
                    }
                    world.startPhase();
                    world.startAutoPhase();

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
                    if (playerState != null && playerState.kind == 1 && playerState.attributes[12] == 0) {
                        playerState.handleEvent((byte) 50);
                    }
                }
                break;
            }

            case 2: {
                // Phase 2 stands still while Sprite.isDead or Sprite.fastForward is set.
                if (Sprite.isDead || Sprite.fastForward)
                    break;

                resetTimer(-1);

                if (selectedIndex == -1) {
                    resetState();
                }

                if (idleTicks > 200) {
                    bumpLimit(1);
                    idleTicks = 0;
                }

                updateTargetAction();

                if (isFlagged)
                    break;

                // The fixedOne mask acts only for a live, unpaused player with attributes[12]
                // equal to 1, no world action running, and currentMode not 17.
                if (GameCanvas.isHeld(fixedOne) && !Sprite.paused && playerState != null && playerState.attributes[12] == 1 && !world.actionRunning && currentMode != 17) {
                    idleTicks = 0;

                    // When blocked, event type 63 fires and the whole selection stack is emptied
                    // before the dialog is cleared.
                    if (isBlocked()) {
                        world.triggerEventsOfType((short) 63, playerState, true);
                        while (hoverIndex >= 0) {
                            popSelection(1);
                        }
                        dialogCanvas = null;
                    }

                    // Subtypes 34 and 27 always take action 17. Subtypes 1 and 3 take it only
                    // while actionsLeft is below maxActions().
                    if (playerState.subType == 34 || playerState.subType == 27 ||
                            (actionsLeft < playerState.maxActions() && (playerState.subType == 1 || playerState.subType == 3))) {
                        playerState.setAction((byte) 17);
                    }
                }

                if (GameCanvas.isHeld(32)) {
                    idleTicks = 0;

                    // Subtype 17 opens the menu only when no actions are left. Every subtype also
                    // needs either actionsLeft at 0 or world.menuAllowed.
                    if (!world.menuBlocked && (playerState.subType == 1 || playerState.subType == 3
                            || playerState.subType == 27 || playerState.subType == 34
                            || (playerState.subType == 17 && actionsLeft == 0))
                            && (actionsLeft == 0 || world.menuAllowed) &&
                            playerState.attributes[12] == 1) {
                        setScreen(4);
                    }
                }
                break;
            }

            case 3: {

                if (isFlagged) {
                    updateTargetAction();
                    break;
                }
                // Confirming with mask 4112 copies the world view position into the Sprite target
                // fields.
                if (GameCanvas.isHeld(4112)) {
                    if (playerState != null && playerState.kind == 1) {
                        Sprite.targetX = world.viewX;
                        Sprite.targetY = world.viewY;
                        if (playerState.attributes[15] == 6) {
                            // The marker is created only once and placed at the target converted
                            // to 16.16 fixed point with << 16.
                            if (Sprite.markerSprite == null) {
                                Sprite.markerSprite = world.allocSprite(4);
                                Sprite.markerSprite.init(4, Sprite.targetX << 16, Sprite.targetY << 16);
                                Sprite.markerSprite.setStage(6);
                                Sprite.paused = false;
                                Sprite.clearFlags();
                            }
                        }

                        if (playerState.subType == 17) {
                            // posX and posY are 16.16 fixed point, so >> 16 gives pixels. For
                            // example, target (100, 50) against a player at pixel (150, 120) gives
                            // distances of 50 and 70, inside the 88 by 110 box, so a pause is
                            // requested.
                            if (Math.abs(Sprite.targetX - (playerState.posX >> 16)) < 88 &&
                                    Math.abs(Sprite.targetY - (playerState.posY >> 16)) < 110) {
                                world.pauseRequested = true;
                                setScreen(2);
                            } else {
                                world.pauseRequested = false;
                                setScreen(2);
                            }
                            return;
                        }

                        // attributes[15] equal to 6 picks action 3, and every other value picks
                        // action 4.
                        if (playerState.attributes[15] == 6)
                            playerState.setAction((byte) 3);
                        else
                            playerState.setAction((byte) 4);

                        // Types 14, 17 and 28 stay in phase 3 after the action is set.
                        if (playerState.attributes[15] != 14 && playerState.attributes[15] != 17 && playerState.attributes[15] != 28)
                            setScreen(2);
                        return;
                    }
                } else if (GameCanvas.isHeld(2052) || GameCanvas.isHeld(8200)) {
                    // Only subtype 3 takes a direction. Types 28, 17, 14 and 6 always face 1, and
                    // the rest follow whichever of the two masks is held.
                    if (playerState.subType == 3) {
                        if (playerState.attributes[15] == 28 || playerState.attributes[15] == 17
                                || playerState.attributes[15] == 14 ||
                                playerState.attributes[15] == 6) {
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

                // Leaving back to phase 2 needs the fixedOne mask without mask 256 or 1024 held at
                // the same time.
                if (GameCanvas.isHeld(fixedOne) && !Sprite.paused && playerState != null && (playerState.attributes[12] == 1) && !GameCanvas.isHeld(256) && !GameCanvas.isHeld(1024) &&
                        currentMode != 17) {
                    idleTicks = 0;
                    setScreen(2);
                    cancelPending = false;
                } else if (GameCanvas.isHeld(32) && (!isBlocked() || playerState.subType != 17) && currentMode != 18 && currentMode != 17) {
                    idleTicks = 0;
                    if (actionsLeft == 0) {
                        if (playerState != null && playerState.kind == 1 && playerState.attributes[12] == 1 && !Sprite.fastForward) {
                            setScreen(4);
                        }
                    }
                }
                break;
            }

            case 4: {
                isHintVisible = false;
                if (isFlagged)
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
                    if (playerState.subType == 25) {
                        // Subtype 25 sends the cell through tryCommand, and the others use
                        // tryOrder. currentPhase is checked again so that phase 2 is set only if
                        // the phase is still 4 after the call.
                        if (playerState.tryCommand(menuCursor)) {
                            if (currentPhase == 4)
                                setScreen(2);
                        }
                    } else if (playerState.tryOrder(menuCursor)) {
                        if (currentPhase == 4) {
                            // Some cells also set world.pauseRequested before the return to phase
                            // 2.
                            if (menuCursor == 5 || menuCursor == 14 || menuCursor == 102 || menuCursor == 24)
                                world.pauseRequested = true;
                            setScreen(2);
                        }
                        // After a successful order, subtypes 27 and 34 take action 1 unless
                        // attributes[15] is already 34 or 35 respectively.
                        if ((playerState.subType == 27 && playerState.attributes[15] != 34) || (playerState.subType == 34 && playerState.attributes[15] != 35))
                            playerState.setAction((byte) 1);
                    }
                    if (playerState != null && isTypeFlagged(menuCursor)) {
                        playerState.attributes[22] = 40;
                    }
                    if (playerState != null) {
                        byte type = playerState.attributes[15];

                        // The effect type is attributes[15], but subtype 17 always counts as 33
                        // and a pending cancel counts as 37.
                        if (playerState.subType == 17)
                            type = 33;
                        else if (cancelPending)
                            type = 37;
                        switch (type) {
                            case 0:
                                bumpLimit(2);
                                break;
                            case 1:
                                activateAbility(4);
                                break;
                            case 2:
                                activateAbility(512);
                                break;
                            case 5:
                                activateAbility(256);
                                break;
                            case 7:
                            case 25:
                                activateAbility(8);
                                break;
                            case 8:
                                bumpLimit(2);
                                break;
                            case 20:
                            case 26:
                                activateAbility(128);
                                break;
                            case 33:
                                activateAbility(64);
                                break;
                            case 37:
                                activateAbility(32);
                                break;
                            default:
                                break;
                        }
                        // Types that isSpecialType accepts also call bumpLimit(0), on top of any
                        // case above.
                        if (isSpecialType(type)) {
                            bumpLimit(0);
                        }
                    }
                } else if (GameCanvas.isHeld(32)) {
                    // Clearing confirmFlag makes the panel slide shut on the next frames.
                    confirmFlag = false;
                    // Types 14, 5, 11, 24, 17, 28 and 6 return to defaultState, and all others
                    // return to phase 2.
                    if (playerState != null && playerState.attributes[15] != 14
                            && playerState.attributes[15] != 5 && playerState.attributes[15] != 11
                            && playerState.attributes[15] != 24 && playerState.attributes[15] != 17
                            && playerState.attributes[15] != 28 && playerState.attributes[15] != 6) {
                        setScreen(2);
                    } else
                        setScreen(defaultState);
                }
                break;
            }

            case 5: {
                updateTargetAction();

                // The scan runs only from the third frame of the idle count on.
                if (++idleTurns > 2) {

                    int max = 200;
                    int tmp = 0;
                    int p = 0;

                    for (int i = 0; i < world.spriteSlots; i++) {
                        if ((world.sprites[i].flags & 0x18) != 0) continue;

                        // Finds the lowest priority class at or below 200 among sprites with
                        // neither flag bit 0x08 nor 0x10. Because equal values still replace it,
                        // the later index wins a tie: classes [3, 3] give tmp 1.
                        if ((p = world.sprites[i].getPriorityClass()) > max) continue;
                        max = p;
                        tmp = i;
                    }

                    // The damage pass runs only when no scanned sprite has a class below 6.
                    if (max >= 6) isSelecting = true;
                    else isSelecting = false;
                    boolean playerHits = false;
                    if (isSelecting) {
                        if (lastHighlighted == -1) {
                            lastHighlighted = world.firstSpriteIndex;
                        }
                        // A sprite qualifies when it is visible, kind 1, not busy and has pending
                        // damage in intParams[9].
                        if ((world.sprites[lastHighlighted].flags & 0x18) == 0 &&
                                world.sprites[lastHighlighted].kind == 1
                                && world.sprites[lastHighlighted].intParams[9] > 0 && !world.sprites[lastHighlighted].isBusy()) {

                            // On the first qualifying frame, holdCounter is stamped and frame 3 is
                            // shown. The damage lands once more than 5 frames have passed.
                            if (holdCounter == 0) {
                                holdCounter = frameCounter;
                                world.sprites[lastHighlighted].frame = 3;
                            } else {
                                if (frameCounter - holdCounter > 5) {
                                    // difficulty2 equal to 3 kills outright. In gameMode 1 so does
                                    // every fifth round counted from difficulty: round 11 with
                                    // difficulty 1 gives 10 % 5 == 0.
                                    if (difficulty2 == 3 || ((currentRound - difficulty) % 5 == 0 && gameMode == 1))
                                        world.sprites[lastHighlighted].health = 0;
                                    else
                                        world.sprites[lastHighlighted].health -= world.sprites[lastHighlighted].intParams[9];

                                    if (world.sprites[lastHighlighted].health <= 0) {
                                        world.sprites[lastHighlighted].health = 0;
                                    } else {
                                        if (world.sprites[lastHighlighted].attributes[17] == 1) {
                                            world.sprites[lastHighlighted].attributes[17] = 0;
                                        }
                                    }
                                    // The helper is placed at the sprite's pixel position and
                                    // carries the damage amount, and then the pending damage is
                                    // cleared so the sprite stops qualifying.
                                    Sprite sprite = world.createHelper((byte) 1,
                                            world.sprites[lastHighlighted].posX >> 16, world.sprites[lastHighlighted].posY >> 16);
                                    sprite.intParams[0] = world.sprites[lastHighlighted].intParams[9];
                                    world.sprites[lastHighlighted].intParams[9] = 0;
                                }
                            }
                        } else {
                            // A sprite that stops qualifying is passed over more than 10 frames
                            // after holdCounter. When holdCounter is 0 this happens as soon as
                            // frameCounter exceeds 10, so sprites that never qualified are skipped
                            // at once.
                            if (frameCounter - holdCounter > 10) {
                                if (world.sprites[lastHighlighted].subType != 15)
                                    world.sprites[lastHighlighted].frame = 2;
                                else
                                    world.sprites[lastHighlighted].frame = 1;
                                lastHighlighted++;
                                holdCounter = 0;
                            }
                        }
                        // after the last sprite, check whether any sprite still has damage pending
                        if (lastHighlighted >= world.firstSpriteIndex + world.spriteTotal) {
                            lastHighlighted = -1;
                            // playerHits becomes true only on the frame the pass wraps, and only
                            // if no kind-1 sprite with pending damage is still idle.
                            playerHits = true;
                            for (int i = world.firstSpriteIndex; i < world.firstSpriteIndex + world.spriteTotal; i++) {
                                if ((world.sprites[i].flags & 0x18) != 0 || world.sprites[i].kind != 1
                                        || world.sprites[i].intParams[9] <= 0)
                                    continue;
                                if (!world.sprites[i].isBusy()) {
                                    playerHits = false;
                                    break;
                                }
                            }
                        }
                    }
                    // tmp 0 counts as no candidate, just like max staying at 200. In either case
                    // the stall counter advances.
                    if (!(max >= 200 || tmp == 0)) {
                        world.setPendingAction(tmp);
                        idleTurns = 0;
                        skipUpdate = true;
                        stalledTurns = 0;
                    } else {
                        if (++stalledTurns >= 10) {
                            if (playerHits && !isFlagged) {
                                // lastInputTime is stamped so that phase 16 can time out after
                                // frameDelay.
                                if (isDragging && gameMode != 0 && gameMode != 2) {
                                    lastInputTime = GameCanvas.getElapsedTime();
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
                if (world.cameraReady) {
                    if (pendingAttacker != null) {
                        // Clears flag bit 0x08 on the attacker once the camera is ready.
                        pendingAttacker.flags &= ~8;
                    }
                }

                // The target position is one pixel lower, since 65536 is 1 << 16 in 16.16 fixed
                // point.
                done = pendingAttacker.init(world.focusSprite, pendingAttacker.posX,
                        pendingAttacker.posY + 65536);
                if (pendingAttacker != null && done) {
                    pendingAttacker = null;
                    // Remaining actions continue the turn in phase 2, and otherwise the flow goes
                    // back to phase 1.
                    if (actionsLeft > 0) {
                        world.nextAction();
                        setScreen(2);
                    } else {
                        setScreen(1);
                    }
                }
                break;
            }
            case 7: {

                cancelPending = false;

                // Confirming returns to defaultState.
                if (GameCanvas.isHeld(4112) && currentPhase == 7) {
                    setScreen(defaultState);
                }

                break;
            }

            case 9: {
                // Camera speed is recomputed only while no tooltip shows and autoBattle is off.
                if (!isTooltipShown && !autoBattle) {
                    world.computeCameraSpeed();
                }

                if (GameCanvas.getElapsedTime() - deadline > 2000L) {
                    isTooltipShown = false;
                }

                // && binds tighter than ||, so the right-hand side, including the tickInput call,
                // is evaluated only when autoBattle is on or something blocks.
                if (!autoBattle && !isBlocked() || !tickInput() && !isTooltipShown) {
                    // A kind-1 player that can still act, with time left, no pending damage, not
                    // busy and active in the world, keeps the turn. Otherwise the flow goes to
                    // phase 10.
                    if (actionsLeft < playerState.maxActions() && world.timeoutLeft > 0L
                            && playerState != null && playerState.kind == 1 &&
                            playerState.intParams[9] == 0 && !playerState.isBusy()
                            && world.spriteActive[playerState.index] == 1) {
                        if (!tickInput()) {
                            world.nextAction();
                            setScreen(2);
                        }
                        break;
                    }
                    setScreen(10);
                    beginAction();
                }
                break;
            }

            case 10: {

                // Each frame waits until processPendingUnit returns true.
                if (!processPendingUnit())
                    break;
                beginAction();
                if (GameCanvas.getElapsedTime() - deadline > 2000L) {
                    tickInput();
                }
                break;
            }
            case 11: {

                // Returns to phase 2 only once the camera is ready and more than endTurnTicks
                // frames have passed.
                if (world.cameraReady && screenTimer > endTurnTicks) {
                    endTurnTicks = 0;
                    setScreen(2);
                }
                break;
            }

            case 12: {

                cancelPending = false;

                // After 120 frames a block opens state 4 with menu 3 and saves history. Otherwise
                // the flow goes to state 9.
                if (screenTimer > 120) {
                    if (isBlocked()) {
                        setState(4);
                        pushHistory();
                        showMenu(3);
                    } else {
                        setState(9);
                    }
                }
                break;
            }
            case 13: {
                if (!inputLocked) {

                    // When the world timer runs out, beginAction is called on each such frame
                    // unless autoBattle is on.
                    if (world.timeoutLeft <= 0L && !autoBattle)
                        beginAction();

                    if (GameCanvas.isHeld(8200)) {
                        Sprite unit;
                        // The two masks cycle through targets with findNextTarget(0) and
                        // findNextTarget(1), moving the focus and the Sprite target to the unit
                        // that is found.
                        if ((unit = world.findNextTarget(0)) != null) {
                            Sprite.selectedUnit = unit;
                            Sprite.targetX = unit.posX;
                            Sprite.targetY = Sprite.selectedUnit.posY;
                            world.setPendingAction(Sprite.selectedUnit.index);
                        }
                    } else if (GameCanvas.isHeld(2052)) {
                        Sprite unit;
                        if ((unit = world.findNextTarget(1)) != null) {
                            Sprite.selectedUnit = unit;
                            Sprite.targetX = unit.posX;
                            Sprite.targetY = Sprite.selectedUnit.posY;
                            world.setPendingAction(Sprite.selectedUnit.index);
                        }
                    } else if (GameCanvas.isHeld(4112)) {
                        if (playerState != null && (playerState.kind == 1)) {

                            // Committing releases the old target, starts action 29 and locks input
                            // so this phase takes no more keys.
                            playerState.releaseTarget();
                            playerState.setAction((byte) 29);
                            inputLocked = true;
                            world.setPendingAction(playerState.index);
                        }
                        Sprite.paused = false;
                    } else if (GameCanvas.isHeld(32) && !Sprite.fastForward) {
                        cancelPending = false;
                        setScreen(4);
                    }
                }
                break;
            }

            case 14: {

                endTurnRequested = false;
                actionLocked = true;
                if (autoBattle) {
                    endTurnRequested = false;
                    actionLocked = true;
                }

                if (endTurnRequested) {
                    Sprite us = null;
                    if (world.pendingAction != -1)
                        us = world.sprites[world.pendingAction];
                    if (us != null)
                        us.update();
                    if (GameCanvas.isHeld(4112)) {
                        endTurnRequested = false;
                    }
                    world.scrollTileWindow();
                    world.updateDirtyRegions();
                    return;
                }

                // Called here as well as in the tail because this case always returns before the
                // tail runs.
                updatePanelSlide();

                // Skipping reveals every unit that has bit 0x10 without bit 0x08, then switches
                // the camera to mode 22 with the first sprite as player.
                if (GameCanvas.isHeld(4144)
                        || autoBattle) {
                    for (int i = world.firstSpriteIndex; i < world.firstSpriteIndex + world.spriteTotal; i++) {
                        if ((world.sprites[i].flags & 0x18) == 16) {
                            world.sprites[i].flags &= ~0x10;
                        }
                    }
                    world.cameraMode = 22;
                    playerState = world.sprites[world.firstSpriteIndex];
                    resetState();
                    return;
                }

                for (int i = world.firstSpriteIndex; i < world.firstSpriteIndex + world.spriteTotal; i++) {
                    Sprite unit;
                    if (world.spriteActive[i] == 1 && (unit = world.sprites[i]) != null && unit.kind == 1) {
                        // The focused hidden unit starts a countdown of 6 once it is on screen.
                        // The same frame lowers it to 5, so the unit is released five frames later
                        // and marked -1 so that the countdown never starts again.
                        if (i == world.pendingAction && (unit.flags & 0x18) == 16) {
                            if (unit.isInViewport() && unit.attributes[20] == 0)
                                unit.attributes[20] = 6;
                        }
                        // countdown before the unit is released
                        if (unit.attributes[20] > 1) {
                            unit.attributes[20]--;
                        } else if (unit.attributes[20] == 1) {
                            unit.flags &= ~0x10;
                            unit.setMode(48);
                            unit.attributes[20] = -1;
                        }
                    }

                }

                // The focus moves on when nothing is focused or the camera has reached the focused
                // unit.
                if (!hintShown && (world.pendingAction == -1 || world.cameraReady)) {

                    // Starting at 0 makes the first pick the leftmost active sprite with a
                    // positive posX.
                    int position = 0;
                    if (world.pendingAction != -1) {
                        Sprite selected = world.sprites[world.pendingAction];
                        position = selected.posX;
                        if (gameMode == 1 && !actionLocked) {
                            if (selected.attributes[3] != 0 && optionIndex != -1 && (comboMask & 1 << optionTable[optionIndex][10]) == 0) {
                                endTurnRequested = true;
                                actionLocked = true;
                                comboMask |= (1 << optionTable[optionIndex][10]);
                                return;
                            }
                        }
                    }
                    // nearest active sprite to the right of the current one
                    int next = -1;
                    for (int i = world.firstSpriteIndex; i < world.firstSpriteIndex + world.spriteTotal; i++) {
                        if (world.spriteActive[i] == 1 &&
                                world.sprites[i].posX > position) {
                            if (next == -1 || world.sprites[i].posX - position <
                                    world.sprites[next].posX - position) {
                                next = i;
                            }
                        }
                    }

                    Sprite currentUnit = null;
                    if (world.pendingAction != -1)
                        currentUnit = world.sprites[world.pendingAction];

                    if (next != -1) {
                        // The focus moves only if there is no current unit, or if it is visible
                        // (no 0x10) and either not in animation 48 or ready.
                        if (currentUnit == null || (currentUnit.animIndex != 48 || currentUnit.isReady())
                                && (currentUnit.flags & 0x10) == 0) {
                            world.setPendingAction(next);
                        }
                    } else {
                        // With no sprite to the right, the focus is cleared and hintShown starts
                        // the final camera move.
                        world.pendingAction = -1;
                        world.cameraReady = false;
                        hintShown = true;
                    }
                }

                if (hintShown) {
                    // x sits 88 pixels inside the right margin, and y centres a 220-pixel-high box
                    // in the space between the margins. For example, height 320 with margins of 20
                    // gives (320 - 20 - 20 - 220) / 2 = 30, so y = 50.
                    world.setCameraTarget(world.screenWidth - world.marginRight - 88, world.marginTop + (world.screenHeight - world.marginTop - world.marginBottom - 220) / 2);
                }
                // This case ticks the world itself because it returns before the shared tail.
                world.tick();

                if (hintShown && world.cameraReady) {
                    world.cameraMode = 22;
                    resetState();
                    popSelection(1);
                }

                return;
            }

            case 15: {

                cancelPending = false;

                if (GameCanvas.isHeld(4112)) {
                    if (!tickInput()) {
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

                if (dialogOpen) {
                    switch (cursorPhase) {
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
                    switch (cursorPhase) {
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

                // With frameDelay at 2500, the phase ends 2500 ms after the stamp taken in phase
                // 5.
                if (GameCanvas.getElapsedTime() - lastInputTime > frameDelay) {
                    setScreen(9);
                }
                break;
            }
            default:
                break;
        }

        // Shared tail, reached only by cases that break.
        world.tick();
        updatePanelSlide();

        if (isHintVisible) {
            // During the first 6000 ms the panel rises 5 pixels a frame to 187, for example 205,
            // 200, 195, 190 and then 185 clamped to 187. After that it sinks back to 205 and
            // hides.
            if (GameCanvas.getElapsedTime() - lastTurnTime > 6000L) {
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

        world.updateTimers();

        if (frameCounter - lastScrollTime > 50) {
            levelIndex2 = 0;
        }

        // Mask 8912960 opens state 5 with menu 9 on any frame that reaches the tail, unless
        // currentMode is 18 or an attack is pending.
        if (GameCanvas.isHeld(8912960) && currentMode != 18 && !Sprite.hasPendingAttack) {
            setState(5);
            showMenu(9);
        }
    }

    // Sets the combo's bit; once all 36 bits are set, unlocks entry 10 and switches to state 14.
    public static void recordCombo(int index) {
        // Progress is recorded only during autoBattle.
        if (!autoBattle) return;

        // Once maxScoreAchieved(10) holds, further indices are ignored.
        if (maxScoreAchieved(10)) return;

        // Index n sets bit n for 0 to 35, and any other index sets no bit. The long literal 1L is
        // needed because an int 1 << 32 would wrap around to 1.
        switch (index) {
            case 0:
                unlockMask |= 1L;
                break;
            case 1:
                unlockMask |= 1L << 1;
                break;
            case 2:
                unlockMask |= 1L << 2;
                break;
            case 3:
                unlockMask |= 1L << 3;
                break;
            case 4:
                unlockMask |= 1L << 4;
                break;
            case 5:
                unlockMask |= 1L << 5;
                break;
            case 6:
                unlockMask |= 1L << 6;
                break;
            case 7:
                unlockMask |= 1L << 7;
                break;
            case 8:
                unlockMask |= 1L << 8;
                break;
            case 9:
                unlockMask |= 1L << 9;
                break;
            case 10:
                unlockMask |= 1L << 10;
                break;
            case 11:
                unlockMask |= 1L << 11;
                break;
            case 12:
                unlockMask |= 1L << 12;
                break;
            case 13:
                unlockMask |= 1L << 13;
                break;
            case 14:
                unlockMask |= 1L << 14;
                break;
            case 15:
                unlockMask |= 1L << 15;
                break;
            case 16:
                unlockMask |= 1L << 16;
                break;
            case 17:
                unlockMask |= 1L << 17;
                break;
            case 18:
                unlockMask |= 1L << 18;
                break;
            case 19:
                unlockMask |= 1L << 19;
                break;
            case 20:
                unlockMask |= 1L << 20;
                break;
            case 21:
                unlockMask |= 1L << 21;
                break;
            case 22:
                unlockMask |= 1L << 22;
                break;
            case 23:
                unlockMask |= 1L << 23;
                break;
            case 24:
                unlockMask |= 1L << 24;
                break;
            case 25:
                unlockMask |= 1L << 25;
                break;
            case 26:
                unlockMask |= 1L << 26;
                break;
            case 27:
                unlockMask |= 1L << 27;
                break;
            case 28:
                unlockMask |= 1L << 28;
                break;
            case 29:
                unlockMask |= 1L << 29;
                break;
            case 30:
                unlockMask |= 1L << 30;
                break;
            case 31:
                unlockMask |= 1L << 31;
                break;
            case 32:
                unlockMask |= 1L << 32;
                break;
            case 33:
                unlockMask |= 1L << 33;
                break;
            case 34:
                unlockMask |= 1L << 34;
                break;
            case 35:
                unlockMask |= 1L << 35;
                break;
            default:
                break;
        }
        // Recounting the whole mask means that repeated indices never raise the count.
        bitsSet = 0;
        for (int i = 0; i < 36; i++) {
            // Bits 32 to 35 are reachable only because of the long shift.
            if ((unlockMask & 1L << i) != 0L) {
                bitsSet++;
            }
        }
        if (bitsSet == 36) {
            unlock(10);
            setState(14);
        }

    }


}
