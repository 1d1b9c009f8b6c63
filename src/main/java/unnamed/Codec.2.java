/*
 * Draws the current screen on each repaint, choosing the layout from currentMode. Some screens
 * draw straight onto the Painter passed in. Others draw onto the off-screen activePanel and then
 * copy activeCanvas to the origin in one call, so the visible frame never shows half-drawn work.
 * All screens share static state that other code sets: menuIndex, the cursor and scroll positions,
 * the row lists for text panels, and currentMenu, whose entries carry a hidden flag. Helpers are
 * called only after TileGraphic and DataTable point at the target Painter, and any exception ends
 * the frame early.
 */
package unnamed;

// Paint routine for the game screens: it sets up the drawing surfaces and then lays out
// headers, item rows, panels and the status bars. The helpers it calls are declared
// elsewhere in the class.
public final class Codec
implements Tables, Listener {
    /**
     * Image drawn centred on the otherwise black screen while currentMode is 1.
     */
    private static ImageBox fontBold;
    /**
     * Image drawn centred on the otherwise black screen while currentMode is 2.
     */
    private static ImageBox dialogCache;
    /**
     * Image drawn with its anchor at the top-left corner while currentMode is 16.
     */
    private static ImageBox centerPiece;
    static int[] activeCounts;
    private static int levelIndex;
    static int[] colCounts = new int[5];
    static int[] cellValues = new int[36];
    private static short lastKey = 0;
    private static short mouseOffsetY = 0;
    static int attackerUnitId = -1;
    static short difficulty = -1;
    /**
     * While true, onPaint returns at once and the previous frame stays on screen.
     */
    private static boolean paused = false;
    private static Camera hud;
    /**
     * Drives the blink used for arrows and the level counter: frameCounter % 11 <= 5 is on for 6
     * of every 11 frames, e.g. counts 0 to 5 on and 6 to 10 off.
     */
    public static int frameCounter;
    /**
     * Selects the branch of the onPaint switch. Values with no case (for example 8) draw nothing.
     */
    private static int currentMode;
    private static boolean actionLocked;
    private static boolean animRunning = true;
    private static boolean debugMode2 = false;
    private static byte[] keyBuffer = new byte[4];
    /**
     * Selects the sub-layout of modes 4 and 5. 8 is the scrolling text screen, 24 the four-slot
     * grid, 29 the summary, 30 a list whose header comes from getStageValue, and 0 a list indexed
     * directly rather than through currentMenu.
     */
    private static int menuIndex = 0;
    /**
     * Index into currentMenu, or into the plain item range when menuIndex is 0, of the highlighted
     * entry.
     */
    private static int cursorIndex2;
    /**
     * Menu entries. Bit 0x2000 marks an entry as hidden: it is neither drawn nor counted as a row.
     * Before an entry is passed on, the mask 0xFFFF9FFF clears bits 0x2000 and 0x4000 and keeps
     * the sign-extended upper bits.
     */
    private static short[] currentMenu;
    /**
     * First entry index the list loops start from, so entries before it are scrolled out of view.
     */
    private static int scrollOffset = 0;
    /**
     * Compared with visibleRows, or with 3 on plain lists, to decide whether the up and down
     * arrows are shown.
     */
    private static int remainingSteps;
    /**
     * Most rows a list draws in one frame. The phase B branch sets it to 4; the plain list reuses
     * whatever value it last held.
     */
    private static int visibleRows;
    private static PackedText activeWidget;
    /**
     * Row ids passed to DataTable.drawLines for the menuIndex 8 text screen.
     */
    private static short[] cardIndices;
    /**
     * First shown row of cardIndices, starting at 1. Values above 1 show the up arrow.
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
    private static int glyphCode = 124;
    private static int glyphMax;
    private static int glyphMin;
    /**
     * Printed with pageCount as "current / total" in mode 11, e.g. "1 / 24" with the initial
     * values.
     */
    private static int currentPage = 1;
    private static int pageCount = 24;
    private static PackedText activeMenu;
    /**
     * Row ids for the banner text in modes 6, 10 and 11. Cursor, limit and count follow the same
     * arrow rule as the card fields.
     */
    private static short[] bannerIds;
    private static int bannerCursor;
    private static int bannerLimit;
    private static int bannerCount;
    /**
     * Vertical position of the highlighted row in the phase B list. The left and right arrows are
     * drawn at this height. It stays -1 until the first phase B highlight is drawn.
     */
    private static int selectionY = -1;
    /**
     * Index into keyCodes of the entry whose value label heads the phase B screen.
     */
    private static int cursorIndex = 0;
    /**
     * Nine key values. Entry 3 decides whether the level counter is shown, and cursorIndex picks
     * the entry shown as the header label.
     */
    private static short[] keyCodes = new short[]{107,82,58,51,78,79,115,92,100};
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
    private static int loadStep;
    private static int loadTotal;
    /**
     * Item count for the menuIndex 0 list: rows run from scrollOffset up to but not including this
     * value.
     */
    private static int headerChecksum;
    public static PackedText currentMenu2 = null;
    /**
     * Reused text buffer, cleared before each use, for the level number and the countdown digit.
     */
    public static PackedText chatBox;
    private static Object backBuffer;
    public static Object headerLabel;
    public static Object backgroundImage;
    private static Object clipHandle;
    private static Object buttonImageB;
    /**
     * Sprite sheets by slot. Slots 0 and 14 are loaded here on demand through ensureSprite, slot
     * 13 is checked for null, and the other slots are indexed directly.
     */
    static TileGraphic[] sprites;
    static int[] pairBuffer;
    public static int[] levelCounts;
    /**
     * Set to 1 before the first drawHud2 call of a menu frame and to 0 before the second, so
     * drawHud2 can tell the two passes apart.
     */
    private static int dirtyFlags;

    /**
     * Points TileGraphic at g first, so that cases which never switch to activePanel draw straight
     * onto the screen.
     */
    public final void onPaint(Painter g) {
        // Checked before any canvas setup, so a paused frame changes no renderer state.
        if (paused) {
            return;
        }
        TileGraphic.setCanvas(g);
        try {
            switch (currentMode) {
                case 0: {
                    // Mode 0 only fills the 176x220 screen with colour 0.
                    g.setClip(0, 0, 176, 220);
                    g.setColor(0);
                    g.strokeRect(0, 0, 176, 220);
                    return;
                }
                case 1: {
                    TileGraphic.setCanvas(g);
                    DataTable.setRenderer(g);
                    g.setColor(0);
                    g.strokeRect(0, 0, 176, 220);
                    // Anchor 3 at (88, 110) centres the image on the 176x220 screen. Mode 2 below
                    // does the same with its own image.
                    g.drawSprite(fontBold, 88, 110, 3);
                    return;
                }
                case 2: {
                    TileGraphic.setCanvas(g);
                    DataTable.setRenderer(g);
                    g.setColor(0);
                    g.strokeRect(0, 0, 176, 220);
                    g.drawSprite(dialogCache, 88, 110, 3);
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
                    DataTable.applyFontState(backgroundImage);
                    // The previous PackedText is passed back in, so the text for entry 43 may
                    // reuse it. The result is stored for the next frame.
                    currentMenu2 = DataTable.glyphForIndex(43, currentMenu2);
                    DataTable.getTextWidth(currentMenu2);
                    // Only modes 6 and 10 reach this block, so the title moves to y 20 to make
                    // room for the banner panel between y 40 and 195.
                    if (currentMode != 3) {
                        Codec.initLayout();
                        Codec.drawTextLine(43, 88, 20, 17);
                        Codec.drawPanelRegion(g, 1996507548, 0, 40, 176, 155);
                        Codec.redrawPanel();
                        DataTable.applyFontState(backgroundImage);
                        DataTable.drawLines(activeMenu, bannerIds, bannerCursor, bannerCount, 88, 114, 3);
                    } else {
                        Codec.drawTextLine(43, 88, 110, 17);
                    }
                    // Once loadStep passes loadTotal, the bar and marker are no longer drawn.
                    if (loadStep > loadTotal) break;
                    g.setColor(43263);
                    g.strokeRect(0, 210, 176, 10);
                    // The bar width scales the step over the screen width, e.g. step 3 of 12 gives
                    // 3 * 176 / 12 = 44 pixels.
                    int barW = Codec.loadStep * 176 / Codec.loadTotal;
                    // Without sprite 0 a solid 7-pixel bar stands in for the animated marker.
                    if (Codec.sprites[0] == null) {
                        g.setColor(10201);
                        g.strokeRect(0, 211, barW, 7);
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
                        Codec.redrawPanel();
                        Codec.drawTextLineWithLabel(22, 88, 70, 176, 1, backBuffer);
                        DataTable.applyFontState(backgroundImage);
                        // The pressed state picks the other of the two arrow frames, giving visual
                        // feedback while the key is held.
                        if (cardCursor > 1) {
                            sprites[15].drawRow(GameCanvas.isPressed(513) ? 48 : 47, 88, 104, 0);
                        }
                        if (cardCursor + cardCount - 1 < cardLimit) {
                            sprites[15].drawRow(GameCanvas.isPressed(32770) ? 50 : 49, 88, 178, 0);
                        }
                        DataTable.drawLines(activeWidget, cardIndices, cardCursor, cardCount, 88, 111, 1);
                        Codec.drawHud2(activePanel);
                        g.drawSprite(activeCanvas, 0, 0, 0);
                        return;
                    }
                    // A break to menuList skips the list rows but still runs the HUD, highlight
                    // and arrow code from the dirtyFlags line on.
                    menuList: if (isInPhaseB()) {
                        TileGraphic.setCanvas(activePanel);
                        DataTable.setRenderer(activePanel);
                        // 1 on six of every eleven frames, used to blink the level counter.
                        int blink = frameCounter % 11 <= 5 ? 1 : 0;
                        // Upper bound for the entry loop, read once per frame.
                        int stageCount_ = getPageCount();
                        DataTable.applyFontState(backBuffer);
                        Codec.drawBackground(activePanel);
                        Codec.drawCursor(1, 88, 102);
                        if (menuIndex == 30) {
                            Codec.drawLabelText(getStageValue(), 88, 18, 17, backBuffer);
                        } else {
                            Codec.drawLabelText(188, 33, 18, 20, backBuffer);
                            // The level counter shows only when keyCodes[3] holds 53 or 50.
                            // Otherwise the sprite is drawn in its steady frame.
                            if (keyCodes[3] == 53 || keyCodes[3] == 50) {
                                sprites[15].drawRow(blink != 0 ? 61 : 62, 138, 28, 0);
                                chatBox.clear();
                                chatBox.append("");
                                // levelIndex counts from zero, so index 0 is shown as 1.
                                chatBox.appendNumber(levelIndex + 1);
                                Codec.drawCanvasWithLabel(chatBox, 138, 22, 1, backgroundImage);
                            } else {
                                sprites[15].drawRow(62, 138, 28, 0);
                            }
                        }
                        Codec.loadStageData();
                        Codec.drawCanvasWithLabel(drawValue(keyCodes[cursorIndex]), 88, 54, 17, buttonImageB);
                        // The phase B list always shows up to 4 rows, and this value is also used
                        // later by the arrow test.
                        visibleRows = 4;
                        int y1 = 82;
                        // Reset before the row loop. setHighlight gets -1 only if something called
                        // in between has cleared it.
                        animRunning = true;
                        int rows2 = 0;
                        int i = scrollOffset;
                        // Hidden entries are skipped without using up a row or advancing y. For
                        // example, with scrollOffset 0, entry 1 hidden and 4 rows, entries 0, 2, 3
                        // and 4 are drawn at 82, 82+p, 82+2p and 82+3p, where p is
                        // phaseFor(menuIndex).
                        while (i < stageCount_ && rows2 < visibleRows) {
                            if ((Codec.currentMenu[i] & 0x2000) == 0) {
                                ++rows2;
                                Codec.drawSelectedItem(activePanel, currentMenu[i] & 0xFFFF9FFF, 18, y1, 0, false);
                                Codec.drawKeyIcon(activePanel, currentMenu[i] & 0xFFFF9FFF, 130, y1);
                                y1 += Codec.phaseFor(menuIndex);
                            }
                            ++i;
                        }
                        if (!animRunning) {
                            Codec.setHighlight(375, -1);
                        } else {
                            Codec.setHighlight(375, 377);
                        }
                    } else if (isInPhaseA()) {
                        TileGraphic.setCanvas(activePanel);
                        DataTable.setRenderer(activePanel);
                        DataTable.applyFontState(backBuffer);
                        Codec.drawBackground(activePanel);
                        Codec.drawCursor(1, 88, 102);
                        if (menuIndex == 24) {
                            Codec.drawStatus(18);
                            // Each group of four set bits unhides one grid slot by clearing its
                            // flag bits in currentMenu itself. The change lasts beyond this frame,
                            // and later frames and the highlight code see the slot as visible.
                            if (isBitSet(1) && isBitSet(2) && isBitSet(3) && isBitSet(4)) {
                                Codec.currentMenu[Codec.findSlot(89)] &= 0xFFFF9FFF;
                            }
                            if (isBitSet(7) && isBitSet(8) && isBitSet(9) && isBitSet(10)) {
                                Codec.currentMenu[Codec.findSlot(90)] &= 0xFFFF9FFF;
                            }
                            if (isBitSet(13) && isBitSet(14) && isBitSet(15) && isBitSet(16)) {
                                Codec.currentMenu[Codec.findSlot(91)] &= 0xFFFF9FFF;
                            }
                            // The grid is 2 by 2, with columns at x 56 and 120 and rows at y 79
                            // and 134. Each slot is drawn only while its entry is not hidden.
                            if ((Codec.currentMenu[Codec.findSlot(88)] & 0x2000) == 0) {
                                Codec.drawSlotPair(activePanel, currentMenu[Codec.findSlot(88)] & 0xFFFF9FFF, 56, 79);
                            }
                            if ((Codec.currentMenu[Codec.findSlot(89)] & 0x2000) == 0) {
                                Codec.drawSlotPair(activePanel, currentMenu[Codec.findSlot(89)] & 0xFFFF9FFF, 120, 79);
                            }
                            if ((Codec.currentMenu[Codec.findSlot(90)] & 0x2000) == 0) {
                                Codec.drawSlotPair(activePanel, currentMenu[Codec.findSlot(90)] & 0xFFFF9FFF, 56, 134);
                            }
                            if ((Codec.currentMenu[Codec.findSlot(91)] & 0x2000) == 0) {
                                Codec.drawSlotPair(activePanel, currentMenu[Codec.findSlot(91)] & 0xFFFF9FFF, 120, 134);
                            }
                        } else if (menuIndex == 29) {
                            Codec.drawStatus(18);
                            Codec.drawSummary();
                        } else {
                            Codec.drawLabelText(17, 88, 18, 1, backBuffer);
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
                            Codec.drawLabelText(getStageValue(), 88, 161, 3, buttonImageB);
                        }
                    } else {
                        // Default centre for the plain list. Menus without a header keep 102, and
                        // header menus move it to 138.
                        int y2 = 102;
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
                                y2 = 138;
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
                        int stageCount_ = getPageCount();
                        // The block of rows is centred on y2. For example, y2 138 with 4 rows and
                        // a step of 16 starts at 138 - 3 * 16 / 2 = 114.
                        int y3 = y2 - (visibleRows - 1) * phaseFor(menuIndex) / 2;
                        DataTable.applyFontState(clipHandle);
                        int rows2 = 0;
                        // The menuIndex 0 list draws item indices directly with no hidden check.
                        // Every other list reads ids from currentMenu and skips hidden entries.
                        if (menuIndex == 0) {
                            int i = scrollOffset;
                            while (i < headerChecksum && rows2 < visibleRows) {
                                ++rows2;
                                Codec.drawItem(activePanel, i, 88, y3, 0, false);
                                y3 += phaseFor(menuIndex);
                                ++i;
                            }
                        } else {
                            int i = scrollOffset;
                            while (i < stageCount_ && rows2 < visibleRows) {
                                if ((Codec.currentMenu[i] & 0x2000) == 0) {
                                    ++rows2;
                                    Codec.drawItem(activePanel, currentMenu[i] & 0xFFFF9FFF, 88, y3, 0, false);
                                    y3 += phaseFor(menuIndex);
                                }
                                ++i;
                            }
                        }
                    }
                    // The HUD is drawn once under the highlight and arrows and again on top of
                    // them, with dirtyFlags telling the passes apart.
                    Codec.dirtyFlags = 1;
                    Codec.drawHud2(activePanel);
                    // A break to cursorRow skips the highlighted row and goes straight to the
                    // arrow code.
                    cursorRow: if (menuIndex != 0 && isInPhaseB()) {
                        int rowsAbove = 0;
                        int i = scrollOffset;
                        // Counts the visible entries between the scroll position and the cursor,
                        // so the highlight lands on the row the list loop drew for it.
                        while (i < cursorIndex2) {
                            if ((Codec.currentMenu[i] & 0x2000) == 0) {
                                ++rowsAbove;
                            }
                            ++i;
                        }
                        // 62 + 20 equals the list's starting y of 82. For example, 2 visible rows
                        // above with a step of 20 puts the highlight at 122.
                        int y4 = 62 + rowsAbove * phaseFor(menuIndex) + 20;
                        selectionY = y4;
                        if ((Codec.currentMenu[cursorIndex2] & 0x2000) == 0) {
                            Codec.drawSelectedItem(activePanel, currentMenu[cursorIndex2] & 0xFFFF9FFF, 18, y4, 0, true);
                            Codec.drawKeyIcon(activePanel, currentMenu[cursorIndex2] & 0xFFFF9FFF, 130, y4);
                        }
                    } else if (menuIndex != 0 && isInPhaseA()) {
                        if (menuIndex == 24) {
                            if ((Codec.currentMenu[cursorIndex2] & 0x2000) == 0) {
                                // Cursor positions 0 to 3 map to the same grid coordinates as the
                                // slot loop above. The final argument true draws the selected
                                // style.
                                switch (cursorIndex2) {
                                    case 0: {
                                        Codec.drawSlotRow(activePanel, currentMenu[cursorIndex2] & 0xFFFF9FFF, 56, 79, true);
                                        break;
                                    }
                                    case 1: {
                                        Codec.drawSlotRow(activePanel, currentMenu[cursorIndex2] & 0xFFFF9FFF, 120, 79, true);
                                        break;
                                    }
                                    case 2: {
                                        Codec.drawSlotRow(activePanel, currentMenu[cursorIndex2] & 0xFFFF9FFF, 56, 134, true);
                                        break;
                                    }
                                    case 3: {
                                        Codec.drawSlotRow(activePanel, currentMenu[cursorIndex2] & 0xFFFF9FFF, 120, 134, true);
                                    }
                                }
                            }
                        } else if (menuIndex == 29) {
                            Codec.drawSummary();
                        } else if ((Codec.currentMenu[cursorIndex2] & 0x2000) == 0) {
                            // Redraws the selected option over its ring position in the selected
                            // style, using the same coordinates as the option loop.
                            switch (cursorIndex2) {
                                case 0: {
                                    Codec.drawOption(activePanel, cursorIndex2, 62, 62, true);
                                    break;
                                }
                                case 1: {
                                    Codec.drawOption(activePanel, cursorIndex2, 42, 74, true);
                                    break;
                                }
                                case 2: {
                                    Codec.drawOption(activePanel, cursorIndex2, 32, 94, true);
                                    break;
                                }
                                case 3: {
                                    Codec.drawOption(activePanel, cursorIndex2, 32, 118, true);
                                    break;
                                }
                                case 4: {
                                    Codec.drawOption(activePanel, cursorIndex2, 42, 138, true);
                                    break;
                                }
                                case 5: {
                                    Codec.drawOption(activePanel, cursorIndex2, 62, 150, true);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Plain-list highlight. It uses the same centre and centring formula as
                        // the row loop, so the selected row redraws exactly over its normal copy.
                        int y4 = 102;
                        Painter g2 = activePanel;
                        int rowsAbove = 0;
                        switch (menuIndex) {
                            case 0: 
                            case 4: 
                            case 5: 
                            case 6: 
                            case 7: 
                            case 9: {
                                y4 = 138;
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
                        for (int i3 = scrollOffset; i3 < cursorIndex2; ++i3) {
                            if (menuIndex != 0 && (Codec.currentMenu[i3] & 0x2000) != 0) continue;
                            ++rowsAbove;
                        }
                        int iy = y4 - (visibleRows - 1) * phaseFor(menuIndex) / 2 + rowsAbove * phaseFor(menuIndex);
                        // The clamp comes after the row count. With a negative cursor the count
                        // loop has not run, so rowsAbove is 0 and the highlight goes on the first
                        // row.
                        if (cursorIndex2 < 0) {
                            cursorIndex2 = 0;
                        }
                        if (menuIndex == 0) {
                            Codec.drawItem(g2, cursorIndex2, 88, iy, 0, true);
                        } else if ((Codec.currentMenu[cursorIndex2] & 0x2000) == 0) {
                            Codec.drawItem(g2, currentMenu[cursorIndex2] & 0xFFFF9FFF, 88, iy, 0, true);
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
                        if (isInPhaseA()) {
                            if (menuIndex == 24) {
                                // Each grid slot shows arrows towards its neighbours: slot 0 right
                                // and down, slot 1 left and down, slot 2 up and right, slot 3 up
                                // and left. Some of these arrows appear only when the neighbour is
                                // not hidden.
                                switch (cursorIndex2) {
                                    case 0: {
                                        if ((Codec.currentMenu[cursorIndex2 + 1] & 0x2000) == 0) {
                                            sprites[15].drawRow(GameCanvas.isPressed(8200) ? 51 : 52, rightShift + 88, 79, 0);
                                        }
                                        if ((Codec.currentMenu[cursorIndex2 + 2] & 0x2000) == 0) {
                                            sprites[15].drawRow(GameCanvas.isPressed(32770) ? 49 : 50, 58, downShift + 109, 0);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        sprites[15].drawRow(GameCanvas.isPressed(2052) ? 53 : 54, leftShift + 88, 79, 0);
                                        if ((Codec.currentMenu[cursorIndex2 + 2] & 0x2000) == 0) {
                                            sprites[15].drawRow(GameCanvas.isPressed(32770) ? 49 : 50, 118, downShift + 109, 0);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        sprites[15].drawRow(GameCanvas.isPressed(513) ? 47 : 48, 58, upShift + 109, 0);
                                        if ((Codec.currentMenu[cursorIndex2 + 1] & 0x2000) == 0) {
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
                        } else if (isInPhaseB()) {
                            // The vertical arrows appear when more entries remain than fit, or
                            // when the list is already scrolled. The horizontal arrows always
                            // flank the highlighted row at selectionY.
                            if (remainingSteps > Codec.visibleRows || scrollOffset > 0) {
                                sprites[15].drawRow(GameCanvas.isPressed(513) ? 48 : 47, 88, 51, 0);
                                sprites[15].drawRow(GameCanvas.isPressed(32770) ? 50 : 49, 88, 177, 0);
                            }
                            sprites[15].drawRow(GameCanvas.isPressed(2052) ? 54 : 53, 103, Codec.selectionY, 0);
                            sprites[15].drawRow(GameCanvas.isPressed(8200) ? 52 : 51, 158, Codec.selectionY, 0);
                        } else if (menuIndex != 9 && menuIndex != 5) {
                            // Plain lists show vertical arrows only when more than 3 steps remain.
                            // Menus 9 and 5 always show them.
                            if (Codec.remainingSteps > 3) {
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
                    Codec.drawHud2(activePanel);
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
                    Codec.redrawPanel();
                    Codec.drawTextLineWithLabel(16, 88, 20, 176, 3, backBuffer);
                    DataTable.applyFontState(backgroundImage);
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
                    Codec.measureCanvas(new PackedText(new StringBuffer().append(currentPage).append(" / ").append(pageCount).toString()), 88, 57, 176, 3);
                    DataTable.drawLines(activeMenu, bannerIds, bannerCursor, bannerCount, 88, 114, 3);
                    Codec.setHighlight(375, -1);
                    Codec.drawHud2(activePanel);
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
                    g.strokeRect(0, 0, 176, 220);
                    g.drawSprite(centerPiece, 0, 0, 20);
                    return;
                }
                case 17: {
                    // Clears Sprite.paused on every frame of this mode before the scene is drawn.
                    Sprite.paused = false;
                    drawScreen(g);
                    g.setColor(0x00FF0000);
                    chatBox.clear();
                    // Shows a countdown of 5 - Sprite.defaultMode, e.g. 3 when defaultMode is 2.
                    // It is placed 12 pixels above the view point, converted to screen space by
                    // subtracting the camera position.
                    chatBox.appendNumber(5 - Sprite.defaultMode);
                    DataTable.applyFontState(headerLabel);
                    DataTable.drawText(chatBox, GameWorld.viewX - GameWorld.cameraX, GameWorld.viewY - GameWorld.cameraY - 12, 33);
                    chatBox.clear();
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

    static {
        // Runs once when the class loads, giving pairBuffer two slots and levelCounts three before
        // any paint runs.
        pairBuffer = new int[2];
        levelCounts = new int[3];
        dirtyFlags = 0;
    }
}
