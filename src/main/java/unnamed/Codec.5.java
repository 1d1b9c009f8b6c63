/*
 * Holds the static state of a menu system and draws its screens: a stack of screens with their
 * saved cursors, per-screen item arrays whose flag bits hide or disable rows, and a three-row
 * scroll window. openMenu loads a screen's item array from menus, calls updateMenuItems to set
 * visibility flags from game state, places the cursor, and derives scrollTop, visibleCount and
 * rowsShown. popMenuState pops the stack, reopens that screen through openMenu, then restores the
 * saved cursor and re-scrolls so it is on screen. Each drawing helper points TileGraphic and
 * DataTable at the target Painter before drawing, and tile sets 14 and 15 are loaded on first use.
 */
package unnamed;

public final class Codec implements Updatable, GameListener {
	private static Image backgroundImage;
	private static Image frameImage;
	private static Image overlayImage;
	static int[] valueTable;
	private static short lastChoice = 0;
	/**
	 * Used as a 0-based difficulty: drawDifficultyScreen handles 0 to 3, and stage lookups compute
	 * difficulty * 6 + stage.
	 */
	static short difficulty = -1;
	private static Camera camera;
	public static int frameCounter;
	private static int playMode;
	private static boolean running;
	private static int[] stackMarks = new int[4];
	/**
	 * Set back to true when screen 6 opens; drawSlotIcon clears it whenever it draws a locked
	 * item.
	 */
	private static boolean allItemsUnlocked = true;
	private static boolean menuFlag = false;
	private static byte[] byteParams = new byte[4];
	private static int currentMenu = 0;
	private static int cursor;
	/**
	 * Aliases menus[currentMenu], so flag edits made here persist in menus between openings; the
	 * last two entries go to setHighlight.
	 */
	private static short[] menuItems;
	private static int scrollTop = 0;
	private static int visibleCount;
	private static int rowsShown;
	private static int stackDepth;
	/**
	 * screenStack and cursorStack are parallel; entry i of each holds one saved screen and its
	 * cursor, and stackDepth counts the live entries.
	 */
	private static int[] screenStack = new int[32];
	private static int[] cursorStack = new int[32];
	private static int promptTextId = 124;
	private static int dialogY;
	private static int dialogWidth;
	private static PackedString promptText;
	private static short[] promptLines;
	private static int promptPage;
	private static int promptLineCount;
	private static int linesPerPage;
	private static int visibleLines;
	private static int settingsMode = 0;
	/**
	 * Nine equipped item ids; drawSlotIcon maps slot ids 72 to 77, 87, 105 and 106 onto these
	 * entries.
	 */
	private static short[] equippedItems = {107, 82, 58, 51, 78, 79, 115, 92, 100};
	static Painter graphics;
	private static int entryCount;
	private static int savedCursor = -1;
	public static PackedString scratchText = null;
	public static PackedString numberText;
	/**
	 * Reused as the line buffer for wrapped text; element 0 holds the line count, as
	 * promptLines[0] does in initPrompt.
	 */
	private static short[] menuOptions = new short[128];
	private static Object bodyFont;
	public static Object titleFont;
	private static Object labelFont;
	private static Object smallFont;
	/**
	 * Positions of the two copies of a scrolling label relative to x 18; marqueeLimit is the
	 * negated text width.
	 */
	private static int marqueeX1 = 0;
	private static int marqueeLimit = 0;
	private static int marqueeX2 = 0;
	static TileGraphic[] tileSets;
	static int[] counters = new int[4];
	static int[] positions = new int[2];
	public static int[] settings = new int[3];
	static boolean sessionActive = false;
	private static int menuTimer = 0;
	private static short[][] menus;
	/**
	 * Indexed by difficulty * 6 + stage - 1; drawStageEntry reads columns 3 to 6.
	 */
	static short[][] stageRecords;
	/**
	 * Bits 0 to 7 unlock items 115 to 122, bits 9 to 16 items 92 to 99, bits 18 to 22 items 100 to
	 * 104, and bit 24 item 86.
	 */
	private static int unlockBits;

	// Rows flagged 0x2000 cannot hold the cursor; 0x6000 removes an item from the visible list.
	private static void popMenuState() {
		// Does nothing when the stack is empty. openMenu resets cursor and scrollTop, so the saved
		// cursor is restored after it and the window is recomputed here.
		if (stackDepth > 0) {
			--stackDepth;
			openMenu(screenStack[stackDepth]);
			cursor = cursorStack[stackDepth];
			int selectable = 0;
			int skipped = 0;
			int top = 0;

			// Counts selectable rows from the window top through the cursor. Example: scrollTop 0,
			// cursor 5, no flagged rows gives 6.
			for (int index = scrollTop; index <= cursor; ++index) {
				if ((menuItems[index] & 0x2000) == 0) {
					++selectable;
				}
			}

			// With more selectable rows than fit, the top moves so the cursor lands on the last
			// shown row; 6 against 3 rows gives top 3, showing rows 3, 4 and 5.
			if (selectable > rowsShown) {
				top = scrollTop + (selectable - rowsShown);
			}

			// Disabled rows in the skipped span take no screen space, so the top is pushed past
			// one row for each of them.
			for (int index = scrollTop; index <= top; ++index) {
				if ((menuItems[index] & 0x2000) != 0) {
					++skipped;
				}
			}

			scrollTop = top + skipped;

			// The window never starts on a disabled row; this relies on an unflagged row existing
			// at or after scrollTop.
			while ((menuItems[scrollTop] & 0x2000) != 0) {
				++scrollTop;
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
		fillArray(stackMarks, 0);
	}

	private static void initPrompt() {
		dialogWidth = 124;
		dialogY = 148;
		promptText = DataTable.glyphForIndex(promptTextId, null);
		// The wrapped result stores its line count in element 0, which gives promptLineCount.
		promptLines = DataTable.wrapText(promptText, null, 156, (short) 124);
		promptLineCount = promptLines[0];
		DataTable.applyFontState(titleFont);
		// titleFont is applied first so the line height is the one the prompt is drawn with.
		// Example: a line height of 15 gives 10 lines per page, so a 4-line prompt shows all 4.
		linesPerPage = 150 / DataTable.getLineHeight();
		visibleLines = promptLineCount < linesPerPage ? promptLineCount : linesPerPage;
		promptPage = 1;
	}

	static void clearScreen(Painter painter) {
		painter.setColor(-16481052);
		painter.fillRect(0, 0, 176, 220);
	}

	private static void drawBackdrop() {
		// Loads tile set 14 on first use; a load error is printed rather than thrown. x 88 is the
		// horizontal centre of the 176-pixel screen.
		if (tileSets[14] == null) {
			try {
				loadTileGraphic(14);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		TileGraphic.setCanvas(graphics);
		DataTable.setRenderer(graphics);
		tileSets[14].drawRow(1, 88, 30, 0);
	}

	private static void drawMarker(int kind, int x, int y) {
		if (tileSets[15] == null) {
			try {
				loadTileGraphic(15);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The x argument is not used; kind 1 draws row 0 and kind 2 draws row 1, both centred at x
		// 88, and any other kind draws nothing.
		switch (kind) {
			case 1:
				if (tileSets[15] != null) {
					tileSets[15].drawRow(0, 88, y, 0);
					return;
				}
				break;
			case 2:
				if (tileSets[15] != null) {
					tileSets[15].drawRow(1, 88, y, 0);
				}
				break;
			default:
				break;
		}
	}

	private static void drawHeader(int y) {
		try {
			DataTable.applyFontState(bodyFont);
			// scratchText is handed back to glyphForIndex for reuse; any exception while drawing
			// is printed and the header is skipped.
			scratchText = DataTable.glyphForIndex(headerTextId(), scratchText);
			DataTable.drawText(scratchText, 88, y, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void drawHeaderAndFooter() {
		DataTable.applyFontState(bodyFont);
		scratchText = DataTable.glyphForIndex(headerTextId(), scratchText);
		DataTable.drawText(scratchText, 88, 70, 1);
		DataTable.applyFontState(titleFont);
		scratchText = DataTable.glyphForIndex(footerTextId(), scratchText);
		// Wrapping happens after titleFont is applied, so line breaks at width 146 are measured in
		// the font the footer is drawn with.
		menuOptions = DataTable.wrapText(scratchText, menuOptions, 146, (short) 124);
		measureCanvas(scratchText, 88, 143, 146, 3);
	}

	private static void drawMenuLabel(Painter painter, int itemId, int x, int y, int width, boolean selected) {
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

		PackedString label = textFor(itemId);
		if (selected) {
			tileSets[15].drawRow(45, 88, y + 1, 0);
		}

		measureCanvas(label, 88, y, 151, 3);
	}

	private static void drawScrollingLabel(Painter painter, int itemId, int x, int y, int width, boolean selected) {
		TileGraphic.setCanvas(painter);
		DataTable.setRenderer(painter);
		DataTable.applyFontState(titleFont);
		PackedString label = textFor(itemId);
		if (selected) {
			tileSets[15].drawRow(46, 88, y, 0);
		}

		if (selected) {
			// Only the selected row scrolls. Labels narrower than the 80-pixel strip are drawn
			// still at x 18.
			marqueeLimit = -DataTable.getTextWidth(label);
			if (DataTable.getTextWidth(label) < 80) {
				measureCanvas(label, 18, y, 176, 2);
				return;
			}

			// Long labels scroll as two copies inside a clipped strip.
			menuOptions = DataTable.wrapText(label, menuOptions, 176, (short) 124);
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
			DataTable.drawLines(label, menuOptions, 1, menuOptions[0], 18 + marqueeX1, y, 2);
			DataTable.drawLines(label, menuOptions, 1, menuOptions[0], 18 + marqueeX2, y, 2);
			painter.setClip(clip[0], clip[1], clip[2], clip[3]);
			return;
		}

		measureCanvas(label, 18, y, 176, 2);
	}

	private static void drawSlotIcon(Painter painter, int slot, int x, int y) {
		TileGraphic.setCanvas(painter);
		DataTable.setRenderer(painter);
		boolean unlocked = false;
		// Slot ids stand for equipment positions and are swapped for the equipped item id; other
		// ids are drawn as item ids directly.
		switch (slot) {
			case 72:
				slot = equippedItems[0];
				break;
			case 73:
				slot = equippedItems[1];
				break;
			case 74:
				slot = equippedItems[2];
				break;
			case 75:
				slot = equippedItems[3];
				break;
			case 76:
				slot = equippedItems[6];
				break;
			case 77:
				slot = equippedItems[4];
				break;
			case 87:
				slot = equippedItems[5];
				break;
			case 105:
				slot = equippedItems[7];
				break;
			case 106:
				slot = equippedItems[8];
				break;
			default:
				break;
		}

		// These bits are set on every call, so items 115, 92 and 100, the first of each group,
		// always count as unlocked.
		unlockBits |= 1;
		unlockBits |= 0x200;
		unlockBits |= 0x40000;
		int frame;
		// Each group maps onto its own bit range. Example: item 95 checks bit 95 + 9 - 92 = 12. A
		// locked item draws frame 0 and clears allItemsUnlocked.
		if (slot >= 115 && slot <= 122) {
			unlocked = false;
			if ((unlockBits & 1 << slot - 115) != 0) {
				frame = iconFrame(slot);
				unlocked = true;
			} else {
				allItemsUnlocked = false;
				frame = 0;
			}
		} else if (slot >= 92 && slot <= 99) {
			unlocked = false;
			if ((unlockBits & 1 << slot + 9 - 92) != 0) {
				frame = iconFrame(slot);
				unlocked = true;
			} else {
				allItemsUnlocked = false;
				frame = 0;
			}
		} else if (slot >= 100 && slot <= 104) {
			unlocked = false;
			if ((unlockBits & 1 << slot + 18 - 100) != 0) {
				frame = iconFrame(slot);
				unlocked = true;
			} else {
				allItemsUnlocked = false;
				frame = 0;
			}
		} else if (slot == 86) {
			unlocked = false;
			if ((unlockBits & 0x1000000) != 0) {
				frame = iconFrame(slot);
				unlocked = true;
			} else {
				allItemsUnlocked = false;
				frame = 0;
			}
		} else {
			frame = iconFrame(slot);
		}

		// Matching is by item id, so any id equal to equippedItems[6], [7] or [8] gets the backing
		// tile 57 and an icon from tile set 4, 7 or 1 when unlocked, or from set 14 when locked.
		if (slot == equippedItems[6]) {
			if (tileSets[15] != null) {
				tileSets[15].drawRow(57, 130, y, 0);
			}

			if (unlocked) {
				tileSets[4].drawRow(frame, 130, y, 0);
			} else {
				tileSets[14].drawRow(frame, 130, y, 0);
			}
		} else if (slot == equippedItems[7]) {
			if (tileSets[15] != null) {
				tileSets[15].drawRow(57, 130, y, 0);
			}

			if (unlocked) {
				tileSets[7].drawRow(frame, 130, y, 0);
			} else {
				tileSets[14].drawRow(frame, 130, y, 0);
			}
		} else if (slot == equippedItems[8]) {
			if (tileSets[15] != null) {
				tileSets[15].drawRow(57, 130, y, 0);
			}

			if (unlocked) {
				tileSets[1].drawRow(frame, 130, y, 0);
			} else {
				tileSets[14].drawRow(frame, 130, y, 0);
			}
		} else if (slot != equippedItems[4] && slot != equippedItems[5]) {
			if (tileSets[15] != null) {
				if (slot == 86 && !unlocked) {
					tileSets[15].drawRow(57, 130, y, 0);
					tileSets[14].drawRow(frame, 130, y, 0);
				} else {
					tileSets[15].drawRow(frame, 130, y, 0);
				}
			}
		} else {
			if (tileSets[15] != null) {
				tileSets[15].drawRow(57, 130, y, 0);
			}

			tileSets[1].drawRow(frame, 130, y, 0);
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

		if (tileSets[15] != null) {
			tileSets[15].drawRow(frame, x, y, 0);
			tileSets[13].drawRow(overlay, x, y, 0);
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

		tileSets[15].drawRow(frame, x, y, 0);
		tileSets[13].drawRow(overlay, x, y, 0);
		// An outer 110 by 18 panel and an inner 106 by 14 one leave a 2-pixel border, and both
		// centre on x 88 (33 + 55 and 35 + 53).
		drawPanelRegionAlt(painter, 6694, 33, 160, 110, 18);
		drawPanelRegionAlt(painter, 11070, 35, 162, 106, 14);
		drawCanvasWithLabel(textFor(difficultyId), 88, 161, 3, smallFont);
	}

	private static void drawDifficultyScreen() {
		TileGraphic.setCanvas(graphics);
		DataTable.setRenderer(graphics);
		DataTable.applyFontState(bodyFont);
		graphics.setColor(679052);
		graphics.fillEllipse(47, 75, 100, 100);
		graphics.setColor(945829);
		graphics.fillEllipse(56, 96, 80, 80);
		if (tileSets[13] != null) {
			// Difficulty d draws overlay row 2 * d; values outside 0 to 3 draw no overlay.
			switch (difficulty) {
				case 0:
					tileSets[13].drawRow(0, 88, 160, 0);
					break;
				case 1:
					tileSets[13].drawRow(2, 88, 160, 0);
					break;
				case 2:
					tileSets[13].drawRow(4, 88, 160, 0);
					break;
				case 3:
					tileSets[13].drawRow(6, 88, 160, 0);
					break;
				default:
					break;
			}
		}

		drawPanelRegionAlt(graphics, 6694, 33, 160, 110, 18);
		drawPanelRegionAlt(graphics, 11070, 35, 162, 106, 14);
		// Text ids 88 to 91 line up with difficulties 0 to 3, the same ids drawDifficultyOption
		// takes.
		drawTextLineWithLabel(88 + difficulty, 88, 161, 3, smallFont);
		DataTable.applyFontState(titleFont);
		// Text 179 is formatted with text 87 + difficulty. Example: difficulty 2 draws label 90
		// and formats with 89.
		measureCanvas(DataTable.glyphForIndex(179, null).formatWith(DataTable.glyphForIndex(88 + difficulty - 1, null)), 88, 84, 136, 3);
	}

	private static void drawStageEntry(Painter painter, int index, int x, int y, boolean selected) {
		TileGraphic.setCanvas(painter);
		DataTable.setRenderer(painter);
		if (selected) {
			if ((menuItems[index] & 0x2000) == 0) {
				// index is the 0-based row and stage the 1-based number within this difficulty.
				// Example: difficulty 2, index 3 gives stage 4, global stage 16 and record 15.
				int stage = index + 1;
				if (isStageCleared(difficulty * 6 + stage)) {
					if (tileSets[15] != null) {
						// frameCounter / 3 % 3 steps through group tiles 0, 1 and 2, changing
						// every third frame.
						tileSets[15].drawGroupTile(0, frameCounter / 3 % 3, x, y, 0);
					}
				} else if (tileSets[15] != null) {
					int record = difficulty * 6 + stage - 1;
					if (stageRecords[record][4] > 0) {
						tileSets[15].drawRow(58, x + 10, y, 0);
					}

					tileSets[15].drawGroupTile(1, frameCounter / 3 % 3, x, y, 0);
					// Column 6 being positive shows two values, from columns 3 and 5, at x + 25
					// and x + 55; otherwise a positive column 4 shows column 3 alone at x + 42.
					if (stageRecords[record][6] > 0) {
						tileSets[10].drawRow(stageRecords[record][3], x + 25, y, 0);
						tileSets[10].drawRow(stageRecords[record][5], x + 55, y, 0);
					} else if (stageRecords[record][4] > 0) {
						tileSets[10].drawRow(stageRecords[record][3], x + 42, y, 0);
					}
				}
			} else if (tileSets[15] != null) {
				tileSets[15].drawRow(34, x, y, 0);
			}
		} else if ((menuItems[index] & 0x2000) == 0) {
			if (isStageCleared(difficulty * 6 + (index + 1))) {
				if (tileSets[15] != null) {
					tileSets[15].drawRow(25, x, y, 0);
				}
			} else if (tileSets[15] != null) {
				tileSets[15].drawRow(29, x, y, 0);
			}
		} else if (tileSets[15] != null) {
			tileSets[15].drawRow(33, x, y, 0);
		}

		DataTable.applyFontState(bodyFont);
		// numberText is reused, so it is cleared before the 1-based row number is appended.
		numberText.clear();
		numberText.append(index + 1);
		measureCanvas(numberText, x, y, 176, 3);
	}

	private static void openMenu(int screen) {
		// currentMenu must be set before updateMenuItems, which branches on it.
		currentMenu = screen;
		menuItems = menus[screen];
		updateMenuItems();
		cursor = 0;
		if (screen != 25 && screen != 26 && screen != 27 && screen != 28) {
			while ((menuItems[cursor] & 0x2000) != 0) {
				++cursor;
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
							cursor = stage - 1;
							break;
						}
					}
					break;
				case 26:
					for (int stage = 7; stage <= 12; ++stage) {
						if (!isStageCleared(stage)) {
							cursor = stage - 6 - 1;
							break;
						}
					}
					break;
				case 27:
					for (int stage = 13; stage <= 18; ++stage) {
						if (!isStageCleared(stage)) {
							cursor = stage - 12 - 1;
							break;
						}
					}
					break;
				case 28:
					for (int stage = 19; stage <= 24; ++stage) {
						if (!isStageCleared(stage)) {
							cursor = stage - 18 - 1;
							break;
						}
					}
					break;
				default:
					break;
			}
		}

		// Opening screen 6 re-arms the flag so the next drawSlotIcon pass can recompute it.
		if (screen == 6) {
			allItemsUnlocked = true;
		}

		setHighlight(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
		int count = itemCount();
		scrollTop = -1;
		visibleCount = 0;
		// Menu 0 restores savedCursor and scrolls so the cursor is the third shown row. Example:
		// savedCursor 5 gives scrollTop 3, and a result below 0 is clamped.
		if (currentMenu == 0) {
			if (savedCursor >= entryCount) {
				cursor = 0;
				scrollTop = 0;
				visibleCount = entryCount;
			} else {
				cursor = savedCursor;
				scrollTop = cursor - 3 + 1;
				visibleCount = entryCount;
			}

			if (scrollTop < 0) {
				scrollTop = 0;
			}
		} else if (screen != 25 && screen != 26 && screen != 27 && screen != 28) {
			// The window starts at the first item without 0x6000 bits, and visibleCount counts
			// every such item.
			for (int index = 0; index < count; ++index) {
				if ((menuItems[index] & 0x6000) == 0) {
					if (scrollTop < 0) {
						scrollTop = index;
					}

					++visibleCount;
				}
			}
		} else {
			for (int index = 0; index < count; ++index) {
				if ((menuItems[index] & 0x6000) == 0) {
					if (scrollTop < 0) {
						scrollTop = index;
					}

					++visibleCount;
				}
			}

			// Stage lists also scroll so that a cursor at row 3 or lower sits on the third shown
			// row. Example: cursor 4 shifts the top by 2.
			if (cursor >= 3) {
				int shift = cursor - 3 + 1;
				scrollTop += shift;
			}
		}

		// rowsShown is visibleCount capped at 3, the fixed height of the scroll window.
		rowsShown = visibleCount > 3 ? 3 : visibleCount;
		menuTimer = 65535;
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
		if (currentMenu == 24) {
			menuItems[indexOfItem(89)] &= ~0x6000;
			menuItems[indexOfItem(90)] &= ~0x6000;
			menuItems[indexOfItem(91)] &= ~0x6000;
		} else if (currentMenu == 25) {
			// Items 392 and 393 are hidden first and shown again only when the first four stages
			// of this list are cleared.
			menuItems[indexOfItem(392)] |= 0x6000;
			menuItems[indexOfItem(393)] |= 0x6000;
			if (isStageCleared(1) && isStageCleared(2) && isStageCleared(3) && isStageCleared(4)) {
				menuItems[indexOfItem(392)] &= ~0x6000;
				menuItems[indexOfItem(393)] &= ~0x6000;
			}
		} else if (currentMenu == 26) {
			menuItems[indexOfItem(392)] |= 0x6000;
			menuItems[indexOfItem(393)] |= 0x6000;
			if (isStageCleared(7) && isStageCleared(8) && isStageCleared(9) && isStageCleared(10)) {
				menuItems[indexOfItem(392)] &= ~0x6000;
				menuItems[indexOfItem(393)] &= ~0x6000;
			}
		} else if (currentMenu == 27) {
			menuItems[indexOfItem(392)] |= 0x6000;
			menuItems[indexOfItem(393)] |= 0x6000;
			if (isStageCleared(13) && isStageCleared(14) && isStageCleared(15) && isStageCleared(16)) {
				menuItems[indexOfItem(392)] &= ~0x6000;
				menuItems[indexOfItem(393)] &= ~0x6000;
			}
		} else if (currentMenu == 28) {
			menuItems[indexOfItem(392)] |= 0x6000;
			menuItems[indexOfItem(393)] |= 0x6000;
			if (isStageCleared(19) && isStageCleared(20) && isStageCleared(21) && isStageCleared(22)) {
				menuItems[indexOfItem(392)] &= ~0x6000;
				menuItems[indexOfItem(393)] &= ~0x6000;
			}
		} else {
			// Without an active session, item 21 is shown and 9, 6 and 7 are hidden. With one, 21
			// is hidden, 9 shown, 7 shown only when Sprite.defaultMode is not 0, and 6 shown only
			// when it is below 5.
			if (currentMenu == 9) {
				if (!sessionActive) {
					menuItems[indexOfItem(21)] &= ~0x6000;
					menuItems[indexOfItem(9)] |= 0x6000;
					menuItems[indexOfItem(6)] |= 0x6000;
					menuItems[indexOfItem(7)] |= 0x6000;
					return;
				}

				menuItems[indexOfItem(21)] |= 0x6000;
				menuItems[indexOfItem(9)] &= ~0x6000;
				menuItems[indexOfItem(7)] |= 0x6000;
				if (Sprite.defaultMode != 0) {
					menuItems[indexOfItem(7)] &= ~0x6000;
				}

				if (Sprite.defaultMode < 5) {
					menuItems[indexOfItem(6)] &= ~0x6000;
				} else {
					menuItems[indexOfItem(6)] |= 0x6000;
				}
			} else if (currentMenu == 5) {
				if (!camera.isAvailable()) {
					menuItems[indexOfItem(29)] |= 0x6000;
				} else {
					menuItems[indexOfItem(29)] &= ~0x6000;
				}

				menuItems[indexOfItem(21)] &= ~0x6000;
			} else if (currentMenu == 7) {
				// Play mode 5 hides items 30 and 66. The entryCount test runs afterwards, so with
				// one entry or none, item 30 stays hidden in every mode.
				if (playMode == 5) {
					menuItems[indexOfItem(30)] |= 0x6000;
					menuItems[indexOfItem(66)] |= 0x6000;
				} else {
					menuItems[indexOfItem(30)] &= ~0x6000;
					menuItems[indexOfItem(66)] &= ~0x6000;
				}

				if (entryCount <= 1) {
					menuItems[indexOfItem(30)] |= 0x6000;
				}
			} else if (currentMenu == 0) {
				// Both branches force the third-from-last entry to 42; the cursor is reset only
				// when the screen saved on top of the stack is not 7.
				if (peekStackScreen() != 7) {
					menuItems[menuItems.length - 3] = 42;
					cursor = 0;
				} else {
					menuItems[menuItems.length - 3] = 42;
				}
			} else if (currentMenu == 6) {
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
			} else if (currentMenu == 30) {
				// Equipped item 108 to 110 in position 0 hides 77 and 87. With 107, 40 or 41
				// there, position 3 decides: 50 or 53 hides both, 51 shows only 77, and 52 shows
				// both. Any other combination leaves the flags as they were.
				if (settingsMode == 0) {
					if (equippedItems[0] != 108 && equippedItems[0] != 109 && equippedItems[0] != 110) {
						if (equippedItems[0] == 107 || equippedItems[0] == 40 || equippedItems[0] == 41) {
							if (equippedItems[3] != 50 && equippedItems[3] != 53) {
								if (equippedItems[3] == 51) {
									menuItems[indexOfItem(77)] &= ~0x6000;
									menuItems[indexOfItem(87)] |= 0x6000;
									visibleCount = itemCount() - 1;
								} else if (equippedItems[3] == 52) {
									menuItems[indexOfItem(77)] &= ~0x6000;
									menuItems[indexOfItem(87)] &= ~0x6000;
									visibleCount = itemCount();
								}
							} else {
								menuItems[indexOfItem(77)] |= 0x6000;
								menuItems[indexOfItem(87)] |= 0x6000;
								visibleCount = itemCount() - 2;
							}
						}
					} else {
						menuItems[indexOfItem(77)] |= 0x6000;
						menuItems[indexOfItem(87)] |= 0x6000;
						visibleCount = itemCount() - 2;
					}
				}

				// Mode 3 applies the same table as mode 0 but tests position 3 first. Each matched
				// case returns before the unmatched pairs, which keep the flags already stored.
				if (settingsMode == 3) {
					if (equippedItems[3] == 50 || equippedItems[3] == 53) {
						menuItems[indexOfItem(77)] |= 0x6000;
						menuItems[indexOfItem(87)] |= 0x6000;
						visibleCount = itemCount() - 2;
						return;
					}

					if (equippedItems[3] == 51) {
						if (equippedItems[0] == 108 || equippedItems[0] == 109 || equippedItems[0] == 110) {
							menuItems[indexOfItem(77)] |= 0x6000;
							menuItems[indexOfItem(87)] |= 0x6000;
							visibleCount = itemCount() - 2;
							return;
						}

						if (equippedItems[0] == 107 || equippedItems[0] == 40 || equippedItems[0] == 41) {
							menuItems[indexOfItem(77)] &= ~0x6000;
							menuItems[indexOfItem(87)] |= 0x6000;
							visibleCount = itemCount() - 1;
							return;
						}
					} else if (equippedItems[3] == 52) {
						if (equippedItems[0] == 108 || equippedItems[0] == 109 || equippedItems[0] == 110) {
							menuItems[indexOfItem(77)] |= 0x6000;
							menuItems[indexOfItem(87)] |= 0x6000;
							visibleCount = itemCount() - 2;
							return;
						}

						if (equippedItems[0] == 107 || equippedItems[0] == 40 || equippedItems[0] == 41) {
							menuItems[indexOfItem(77)] &= ~0x6000;
							menuItems[indexOfItem(87)] &= ~0x6000;
							visibleCount = itemCount();
						}
					}
				}
			}
		}
	}
}
