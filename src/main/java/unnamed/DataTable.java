/*
 * Lays out, draws and loads game text for the engine, keeping its working state in the GameData
 * returned by Engine.current(). A font spec is either a platform Font or an eight-slot array built
 * by buildFontState and installed by applyFontState. Measuring, wrapping and drawing then either
 * delegate to that Font or blit glyph parts from the spec's image, depending on bit 0x4 of the
 * header's byte 10. loadFontData must parse the text index before loadTextGroup, textForIndex,
 * glyphInRange or selectFace can read the group tables and resources it describes. The file also
 * picks a locale index, wraps record-store and image helpers, and holds per-instance font fields.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DataTable {

	/**
	 * Builds the eight-slot spec that applyFontState unpacks. Bits 0x80 and 0x40 of data[0] are
	 * flags, bytes 1 to 7 form the header, and offset 8 starts the glyph count, the data-entry
	 * count and two arrays of glyph-count shorts, followed by the code bytes.
	 */
	public static Object buildFontState(ImageBox source, byte[] data) {

		GameData gameData = Engine.current();

		boolean varCharset = (data[0] & 0x80) != 0;
		boolean smallLines = (data[0] & 0x40) != 0;

		// Header bytes 0 to 6 come from data[1..7]. Byte 7 is zeroed, bytes 8 and 9 repeat bytes 0
		// and 1 as text and line direction, byte 10 holds flags, and byte 11 records the
		// stateBytes value the upper mapping was built for.
		byte[] header = new byte[12];

		System.arraycopy(data, 1, header, 0, 7);
		header[7] = 0;
		header[8] = header[0];
		header[9] = header[1];
		header[10] = (byte) ((varCharset) ? 2 : 1);
		if (smallLines) header[10] |= 0x80;

		// The header copy ends at data[7], so the two counts start at offset 8.
		int p = 8;
		int glyphs = Engine.readShort(data, p);
		p += 2;
		int dataEntries = Engine.readShort(data, p);
		p += 2;

		short[] glyphOffsets = new short[glyphs];
		for (int i = 0; i < glyphs; i++) {
			glyphOffsets[i] = Engine.readShort(data, p);
			p += 2;
		}

		// This array is one slot longer than the glyph count, and its last slot holds -1.
		short[] charIndex = new short[glyphs + 1];
		for (int i = 0; i < glyphs; i++) {
			charIndex[i] = Engine.readShort(data, p);
			p += 2;
		}
		charIndex[glyphs] = -1;

		// The size is six bytes per data entry plus two per glyph. For example, 10 entries and 20
		// glyphs copy 60 + 40 = 100 bytes from data starting at p.
		byte[] codeTable = new byte[dataEntries * 6 + (glyphs << 1)];
		System.arraycopy(data, p, codeTable, 0, codeTable.length);
		// Only slots 0 to 127 are filled, each with Engine.searchIndex over the whole glyphOffsets
		// range for that code; slots 128 to 255 stay zero.
		short[] glyphData = new short[256];
		for (short i = 0; i < 128; i++) {
			glyphData[i] = (short) Engine.searchIndex(glyphOffsets, i, 0, glyphs - 1, glyphOffsets.length, gameData);
		}

		// Marks the table as built for value 1, so applyFontState rebuilds the upper mapping only
		// for a locale whose stateBytes value is above 1.
		header[11] = 1;

		Object[] assets = new Object[6];
		assets[0] = header;
		assets[1] = glyphOffsets;
		assets[2] = glyphData;
		assets[3] = charIndex;
		assets[4] = codeTable;
		assets[5] = null;

		// Slot 0 is the source image, slots 1 to 6 are the assets in order, and slot 7 is the
		// current font number, -1 here.
		Object[] spec = new Object[8];
		spec[0] = source;
		spec[1] = assets[0];
		spec[2] = assets[1];
		spec[3] = assets[2];
		spec[4] = assets[3];
		spec[5] = assets[4];
		spec[6] = assets[5];
		spec[7] = new Integer(-1);
		return spec;
	}

	/**
	 * Clears every table field first, so a null spec leaves the tables empty with font null. A
	 * Font gets a synthetic header whose byte 10 is 4, the bit that sends line height, measuring,
	 * wrapping and drawing through the Font.
	 */
	public static void applyFontState(Object spec) {
		GameData gameData = Engine.current();

		gameData.tables.font = null;
		gameData.tables.header = null;
		gameData.tables.source = null;
		gameData.tables.glyphOffsets = null;
		gameData.tables.charIndex = null;
		gameData.tables.codeTable = null;
		gameData.tables.glyphData = null;
		gameData.tables.extra = null;

		if (spec != null) {
			if (spec instanceof Font) {
				gameData.tables.header = new byte[12];
				gameData.tables.header[0] = 1;
				gameData.tables.header[1] = 2;
				gameData.tables.header[7] = 0;
				gameData.tables.header[8] = 1;
				gameData.tables.header[9] = 2;
				gameData.tables.header[10] = 4;
				if (gameData.painter != null) {
					gameData.painter.engine.applyFont(spec);
				}
			} else {
				// The array slots are read in the same order captureFontState writes them, and
				// slot 7 holds an Integer.
				gameData.tables.source = ((Object[]) spec)[0];
				gameData.tables.header = (byte[]) ((Object[]) spec)[1];
				gameData.tables.currentFont = ((Integer) ((Object[]) spec)[7]).intValue();
				gameData.tables.glyphOffsets = (short[]) ((Object[]) spec)[2];
				gameData.tables.charIndex = (short[]) ((Object[]) spec)[3];
				gameData.tables.codeTable = (short[]) ((Object[]) spec)[4];
				gameData.tables.glyphData = (byte[]) ((Object[]) spec)[5];
				gameData.tables.extra = (int[]) ((Object[]) spec)[6];

				// The rebuild runs only when locale data is loaded, the current locale's value is
				// above 1 and differs from header[11]. Afterwards header[11] takes that value, so
				// applying the same spec again for the same locale skips the loop.
				if (gameData.stateBytes != null && gameData.tables.header[11] != gameData.stateBytes[gameData.currentIndex] && gameData.stateBytes[gameData.currentIndex] > 1) {
					int glyphCount = gameData.tables.glyphOffsets.length;
					for (short i = 128; i < 256; i++) {
						gameData.tables.charIndex[i] = (short) Engine.searchIndex(gameData.tables.glyphOffsets, gameData.charMap[i - 128], 0, glyphCount - 1, glyphCount, gameData);
					}
					gameData.tables.header[11] = gameData.stateBytes[gameData.currentIndex];
				}
			}
		}
		// Set last, so that the stored font is exactly what the header flags describe.
		gameData.tables.font = spec;
	}

	/**
	 * Clears the font slot, points the source at image and resets currentFont to -1. It then packs
	 * the live table fields into a new spec array, stores it as the font and returns that slot.
	 */
	public static Object captureFontState(ImageBox image) {
		GameData current = Engine.current();
		GameData gameData = Engine.current();

		gameData.tables.font = null;
		gameData.tables.source = image;
		gameData.tables.currentFont = -1;

		DataTable tables = gameData.tables;
		Object[] spec = new Object[8];
		spec[0] = gameData.tables.source;
		spec[1] = gameData.tables.header;
		spec[2] = gameData.tables.glyphOffsets;
		spec[3] = gameData.tables.charIndex;
		spec[4] = gameData.tables.codeTable;
		spec[5] = gameData.tables.glyphData;
		spec[6] = gameData.tables.extra;
		spec[7] = new Integer(gameData.tables.currentFont);
		tables.font = spec;

		return current.tables.font;
	}

	public static int getAscent() {
		// The value is a signed byte.
		return Engine.current().tables.header[2];
	}

	/**
	 * When byte 10 has bit 0x4, the Font's own height is used. Otherwise bytes 3 and 4 are added
	 * as unsigned values to signed byte 2; for example 10 + 2 + 1 gives 13.
	 */
	public static int getLineHeight() {
		GameData gameData;
		if (((gameData = Engine.current()).tables.header[10] & 0x4) != 0) {
			return ((Font) gameData.tables.font).getHeight();
		}

		return (gameData.tables.header[3] & 0xFF) + (gameData.tables.header[4] & 0xFF) + gameData.tables.header[2];
	}

	public static void drawText(PackedText text, int x, int y, int anchor) {
		drawTextRun(text, 0, text.length, x, y, anchor);
	}

	/**
	 * The Font path copies the run into a reused StringBuffer and hands it to the painter with the
	 * anchor unchanged. The bitmap path resolves the anchor into an offset, turns it to the text
	 * direction and draws each glyph's parts at an advancing pen.
	 */
	private static void drawTextRun(PackedText text, int index, int length, int x, int y, int anchor) {
		int i;
		char c;
		short code;
		int offsetX, offsetY;
		GameData gameData;
		if (((gameData = Engine.current()).tables.header[10] & 0x4) != 0) {
			if (gameData.textBuffer == null) {
				gameData.textBuffer = new StringBuffer();
			}
			gameData.textBuffer.setLength(0);
			for (i = index; i < index + length; i++) {
				// Code 173, the Unicode soft hyphen, is kept only when it is the run's last
				// character, so it shows only where a line ends on it.
				if ((c = text.charAt(i)) != 173 || i == index + length - 1) {
					gameData.textBuffer.append(c);
				}
			}
			gameData.painter.engine.drawString(gameData.textBuffer.toString(), x, y, anchor);
			return;
		}

		// Here the baseline offset is header[3] read unsigned, not the header[2] that getAscent
		// returns.
		int ascent = (gameData.tables.header[3] & 0xFF);
		int height = getLineHeight();
		int textDirection = gameData.tables.header[8];
		int lineDirection = gameData.tables.header[9];
		// buildFontState sets this bit when data[0] has bit 0x80.
		boolean skipParts = (gameData.tables.header[10] & 0x2) != 0;

		offsetX = 0;
		offsetY = 0;

		// RIGHT moves the start left by the full width, and HCENTER by half of it (a width of 51
		// gives 25). BASELINE moves it up by the ascent and BOTTOM by the line height, while LEFT
		// and TOP leave zero.
		if ((anchor & Graphics.RIGHT) != 0) {
			offsetX -= measureText(text, index, length);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			offsetX -= (measureText(text, index, length) >> 1);
		}
		if ((anchor & Graphics.BASELINE) != 0) {
			offsetY -= ascent;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			offsetY -= height;
		}

		// Direction 1 applies the offsets as they are and 4 negates both. Directions 2 and 8 swap
		// the axes, and 8 also negates the offset along the text; any other value ignores the
		// anchor.
		if (textDirection == 1) {
			x += offsetX;
			y += offsetY;
		} else if (textDirection == 4) {
			x -= offsetX;
			y -= offsetY;
		} else if (textDirection == 2) {
			x -= offsetY;
			y += offsetX;
		} else if (textDirection == 8) {
			x -= offsetY;
			y -= offsetX;
		}

		// offsetPair is the pen; advanceScroll moves it after each drawn code.
		gameData.offsetPair[0] = x;
		gameData.offsetPair[1] = y;

		// The low six bits select the mapping passed to lookupGlyph.
		int encoding = text.encoding & 0x3f;
		int xSlot, ySlot;
		// xSlot and ySlot pick which rectBuffer slot, 0 to 3, gives each part's x and y offsets
		// for the orientation. For textDirection 4, xSlot is 2, the -dx-w edge.
		if ((textDirection & 0x5) != 0) {
			xSlot = (textDirection & 0x4) >> 1;
		} else {
			xSlot = ((lineDirection & 0x1) << 1) + ((~lineDirection & 0x2) >> 1);
		}
		// For textDirection 2 ySlot is 0, and for 8 it is 2. For directions 1 and 4 it comes from
		// lineDirection: with 2, the value the Font branch sets, it is (2 & 2) + (~2 & 1) = 3.
		if ((textDirection & 0xA) != 0) {
			ySlot = (textDirection & 0x8) >> 2;
		} else {
			ySlot = ((lineDirection & 0x2) + (~lineDirection & 0x1));
		}

		short glyph;
		// Saved because a missing glyph's box changes the painter color, and restored after the
		// loop.
		int origColor = gameData.painter.engine.getColor();
		for (i = index; i < index + length; i++) {
			if ((code = text.shortAt(i)) != 173 || i == index + length - 1) {

				glyph = gameData.lookupGlyph(code, encoding);
				// This value is both the width of a missing glyph's box and the pen advance.
				offsetX = gameData.getGlyphOffset(glyph);

				// A missing non-space code is drawn as a green box crossed by two red diagonals,
				// while a missing space only advances the pen.
				if (glyph == -1) {
					if (code != 32) {
						gameData.painter.setColor(0xFF00);
						gameData.painter.fillRectangle(gameData.offsetPair[0], gameData.offsetPair[1], offsetX, height);
						gameData.painter.setColor(0xFF0000);
						gameData.painter.drawLineSegment(gameData.offsetPair[0], gameData.offsetPair[1], gameData.offsetPair[0] + offsetX, gameData.offsetPair[1] + height);
						gameData.painter.drawLineSegment(gameData.offsetPair[0], gameData.offsetPair[1] + height, gameData.offsetPair[0] + offsetX, gameData.offsetPair[1]);
					}
				} else {
					// glyph record: part count, then six bytes per part (tile x, tile y, dx, dy, w, h)
					int dataPos = glyph + 1;
					// The count byte sits one past the glyph's value, so the glyph is a byte
					// position in glyphData.
					int count = gameData.tables.glyphData[dataPos] & 0xFF;
					dataPos++;
					for (int rectIndex = 0; rectIndex < count; rectIndex++) {
						// When header[10] bit 0x2 is set, no parts are drawn and dataPos is
						// not stepped. Only the pen moves.
						if (!skipParts) {
							int w, h;
							int tileX = (gameData.tables.glyphData[dataPos] & 0xFF);
							int tileY = gameData.tables.glyphData[++dataPos] & 0xFF;

							int dx = gameData.tables.glyphData[++dataPos];
							int dy = gameData.tables.glyphData[++dataPos];

							w = gameData.tables.glyphData[++dataPos] & 0xFF;
							h = gameData.tables.glyphData[++dataPos] & 0xFF;

							// The four edges are relative to the pen. With dx 1, dy 3, w 5, h 7
							// and ascent 8, the buffer is {1, -5, -6, -2}, and xSlot and ySlot
							// pick two of these edges.
							gameData.rectBuffer[0] = dx;
							gameData.rectBuffer[1] = dy - ascent;
							gameData.rectBuffer[2] = -dx - w;
							gameData.rectBuffer[3] = ascent - dy - h;
							// Byte 7 of the header, which buildFontState sets to 0, is passed
							// through as the next argument.
							gameData.painter.drawImage((ImageBox) gameData.tables.source, tileX, tileY, w, h, gameData.tables.header[7], gameData.offsetPair[0] + gameData.rectBuffer[xSlot], gameData.offsetPair[1] + gameData.rectBuffer[ySlot], 0);

							// Steps past h to the next part's tile x.
							++dataPos;
						}
					}
				}
				// The pen also advances for missing glyphs and spaces.
				gameData.advanceScroll(gameData.offsetPair, offsetX);
			}
		}
		gameData.painter.setColor(origColor);
	}

	/**
	 * Draws lines as split by wrapText: offsets[0] is the line count, line n runs from offsets[n]
	 * to offsets[n+1], so firstLine starts at 1. For "ab|cd" the offsets are {2,0,3,5,'|'}, giving
	 * line 1 "ab" (the '|' is trimmed) and line 2 "cd".
	 */
	public static void drawLines(PackedText text, short[] offsets, int firstLine, int lineCount, int x, int y, int anchor) {
		GameData gameData = Engine.current();

		int height = getLineHeight();
		int stepX = 0, stepY = 0;

		// The shift uses offsets[0], the total line count, not lineCount. For 3 lines of height 12
		// and header[2] of 2, VCENTER gives (36 - 2) >> 1 = 17. The flag is then swapped for TOP,
		// so each line anchors at its top.
		int shift = 0;
		if ((anchor & Graphics.VCENTER) != 0) {
			shift = ((offsets[0] * height) - (gameData.tables.header[2])) >> 1;
			anchor ^= Graphics.VCENTER;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			shift = ((offsets[0] * height) - gameData.tables.header[2]);
			anchor ^= Graphics.BOTTOM;
		}
		anchor |= Graphics.TOP;

		// Byte 9 of the header sets how lines stack: 1 steps right, 4 steps left, 2 steps down,
		// and any other value steps up.
		if (gameData.tables.header[9] == 1) {
			x -= shift;
			stepX = height;
		} else if (gameData.tables.header[9] == 4) {
			x += shift;
			stepX = -height;
		} else if (gameData.tables.header[9] == 2) {
			y -= shift;
			stepY = height;
		} else {
			y += shift;
			stepY = -height;
		}

		int i = 0;
		// wrapText stores '|' in the slot after the end offset. With two lines it sits at index 4.
		short breakChar = offsets[2 + (offsets[0] & 0xFFFF)];
		for (int n = firstLine; n < firstLine + lineCount; n++) {

			i = offsets[n] & 0xFFFF;
			int length = (offsets[n + 1] & 0xFFFF) - i;
			// A trailing break character or space is left out of the drawn length.
			short last = text.shortAt((offsets[n + 1] & 0xFFFF) - 1);
			if ((last == breakChar || last == 32)) {
				length--;
			}
			drawTextRun(text, i, length, x, y, anchor);
			x += stepX;
			y += stepY;
		}
	}

	/**
	 * Returns the line-offset array that drawLines reads. When buffer is null, it fills the shared
	 * widthTable, growing it 50 slots at a time, and returns a copy trimmed to fit. A caller's
	 * buffer is never grown, so it must hold the line count plus 3 slots.
	 */
	public static short[] wrapText(PackedText text, short[] buffer, int width, short mode) {

		int len = text.length;
		boolean shared;

		GameData gameData;
		if (buffer == null) {
			if ((gameData = Engine.current()).widthTable == null) {
				gameData.widthTable = new short[50];
				gameData.dataOffset = 50;
			}
			buffer = gameData.widthTable;
			shared = true;
		} else {
			gameData = Engine.current();
			shared = false;
		}

		int lineWidth = 0;

		int sinceBreak = 0;
		int lastSpace = -1;
		// Line starts are written from slot 1 on, and slot 1 is always 0.
		int index = 2;
		buffer[1] = 0;
		int encoding = text.encoding & 0x3f;
		short c;
		int advance;
		for (int i = 0; i < len; i++) {
			c = text.shortAt(i);
			// Grows before writing while index + 3 reaches capacity, which keeps room for the end
			// offset and the break marker.
			if (shared && (index + 3) >= gameData.dataOffset) {
				gameData.widthTable = new short[gameData.dataOffset + 50];
				Engine.copyShorts(buffer, gameData.widthTable, gameData.dataOffset);
				buffer = gameData.widthTable;
				gameData.dataOffset += 50;
			}
			// A '|' ends its line and stays as that line's last character; drawLines trims it.
			if (c == 124) {
				buffer[index++] = (short) (i + 1);
				lastSpace = -1;
				lineWidth = sinceBreak = 0;
			} else {
				if ((gameData.tables.header[10] & 0x4) != 0) {
					advance = ((Font) gameData.tables.font).charWidth(text.charAt(i));
				} else {
					advance = gameData.getGlyphOffset(gameData.lookupGlyph(c, encoding));
				}
				lineWidth += advance;
				sinceBreak += advance;
				// On overflow with no earlier break point, the line breaks before the current
				// character, which then starts the new line. Otherwise it breaks after the last
				// space or code 173 and carries over sinceBreak, the width measured since that point.
				if (lineWidth > width) {
					if (lastSpace == -1) {
						lineWidth = advance;
						sinceBreak = 0;
						buffer[index++] = (short) i;
					} else {
						buffer[index++] = (short) (lastSpace + 1);
						lineWidth = sinceBreak;
						// When the overflowing character is itself a space or 173, it becomes the
						// next break point.
						if (c == 32 || c == 173) {
							lastSpace = i;
						} else {
							lastSpace = -1;
						}
						sinceBreak = 0;
					}
				} else {
					// sinceBreak restarts at each break point, so it measures only the width after
					// the last space.
					if (c == 32 || c == 173) {
						lastSpace = i;
						sinceBreak = 0;
					}
				}
			}
		}

		// Slots 1 to index - 1 hold line starts, so the count is index - 1. For "ab|cd" the starts
		// are 0 and 3, so index is 4 and the count is 2.
		buffer[0] = (short) (index - 1);
		buffer[index] = (short) len;
		buffer[index + 1] = (short) '|';

		// The shared array is copied to exactly index + 2 slots, so a later call that refills
		// widthTable does not change the returned result.
		if (shared) {
			short[] tmp = new short[index + 2];
			Engine.copyShorts(buffer, tmp, index + 2);
			buffer = tmp;
		}
		return buffer;
	}

	public static int getTextWidth(PackedText text) {
		return measureText(text, 0, text.length);
	}

	/**
	 * count is a number of characters, not an end index. The loop runs to start+count, matching the
	 * offset and length order of substringWidth.
	 */
	private static int measureText(PackedText text, int start, int count) {

		GameData gameData = Engine.current();

		int width = 0;

		// The Font path measures the text's string form. The bitmap path sums the glyph advances
		// and returns 0 for a count of 0.
		if ((gameData.tables.header[10] & 0x4) != 0) {
			width = ((Font) gameData.tables.font).substringWidth(text.toString(), start, count);
		} else {
			int encoding = text.encoding & 0x3f;
			for (int i = start; i < start + count; i++) {
				width += gameData.getGlyphOffset(gameData.lookupGlyph(text.shortAt(i), encoding));
			}
		}

		return width;
	}

	/**
	 * colors[id] is the storage slot of group id. The group counts as loaded only while that slot
	 * holds text and indexBytes names id, so groups that share a slot displace each other.
	 */
	private static boolean isGroupLoaded(int id) {
		GameData gameData;
		byte order = (gameData = Engine.current()).colors[id];
		return gameData.rowData[order] != null && gameData.indexBytes[order] == id;
	}

	/**
	 * Returns the group's entry count, frameIndices[group]. A loaded group is re-read only while
	 * isReady is set. Groups with bit 0x40 in scratch read locale 0's resource, and the others
	 * read the current locale's. Mode 0 uses one resource and skips earlier groups, while mode 1
	 * opens one resource per group by appending its number. An IOException is swallowed and the
	 * count is still returned.
	 */
	public static int loadTextGroup(int group) {
		GameData gameData = Engine.current();
		SDKMIDlet midlet = SDKMIDlet.instance;
		byte[] tmp = new byte[2];

		if (isGroupLoaded(group) && !gameData.isReady) {
			return gameData.frameIndices[group];
		}

		InputStream stream = null;
		try {
			int table = ((gameData.scratch[group] & 0x40) == 0) ? gameData.currentIndex : 0;
			if (gameData.mode == 0) {
				stream = midlet.getClass().getResourceAsStream("/t_" + new String(gameData.frameTables[table]).trim());
				for (int i = 1; i < group; i++) {
					if ((gameData.scratch[i] & 0x40) == 0 || table == 0) {
						// Each skipped group takes (count + 1) * 2 offset bytes plus its text
						// length; 4 entries with 30 text bytes skip 40 bytes. Bit-0x40 groups are
						// skipped only in locale 0's resource.
						stream.skip(((gameData.frameIndices[i] + 1) << 1) + (gameData.spriteData[table][i] & 0xFFFF));
					}
				}
			} else if (gameData.mode == 1) {
				stream = midlet.getClass().getResourceAsStream("/t_" + new String(gameData.frameTables[table]).trim() + group);
			}

			int order = gameData.colors[group];
			if (gameData.cellData[order] == null) {
				// indexTable holds the largest count + 1 among groups sharing this slot, so one
				// allocation fits any of them.
				gameData.cellData[order] = new short[gameData.indexTable[order]];
			}
			// Reads count + 1 offsets, two bytes each, through Engine.readShort.
			for (int i = 0; i < gameData.frameIndices[group] + 1; i++) {
				tmp[0] = (byte) stream.read();
				tmp[1] = (byte) stream.read();
				gameData.cellData[order][i] = Engine.readShort(tmp, 0);
			}
			if (gameData.rowData[order] == null) {
				// sortedKeys holds the longest text length among the slot's groups across all
				// locales.
				gameData.rowData[order] = new byte[gameData.sortedKeys[order] & 0xFFFF];
			}
			stream.read(gameData.rowData[order], 0, gameData.spriteData[table][group] & 0xFFFF);

			// Records the slot's occupant for isGroupLoaded.
			gameData.indexBytes[order] = (byte) group;
			stream.close();
		} catch (IOException e) {
		}
		return gameData.frameIndices[group];
	}

	/**
	 * Makes locale face the current one: loads its charset where it has one and reloads, in its
	 * texts, every text group that is loaded.
	 */
	public static void selectFace(int face) {
		GameData gameData = Engine.current();
		gameData.currentIndex = (byte) face;
		if (gameData.stateBytes[face] > 1) {
			gameData.loadCharset(gameData.stateBytes[face]);
		}
		// isReady makes loadTextGroup re-read groups that are already loaded. Group 0, the table
		// loaded by loadFontData, is not reloaded.
		gameData.isReady = true;
		for (int group = 1; group < gameData.layer; group++) {
			if (isGroupLoaded(group)) {
				loadTextGroup(group);
			}
		}
		gameData.isReady = false;
	}

	/**
	 * Parses the text index once; after needsRedraw is set, later calls only return the locale
	 * count. Byte 1 is the mode, bytes 2 to 4 form a 24-bit flag value, bytes 5 and 6 the preset
	 * count, byte 7 the locale count, and bytes 8 and 9 the slot and group counts minus one.
	 */
	public static int loadFontData(byte[] data) {

		GameData gameData = Engine.current();
		if (gameData.needsRedraw) {
			return gameData.subIndex;
		}

		gameData.mode = data[0x01];
		// Big-endian, so 0x01, 0x02, 0x03 give 0x010203.
		gameData.flagBits = (data[0x02] & 0xFF) << 16;
		gameData.flagBits |= ((data[0x03]) & 0xFF) << 8;
		gameData.flagBits |= (data[0x04]) & 0xFF;

		short preset = Engine.readShort(data, 5);
		gameData.subIndex = data[7];
		gameData.variant = (byte) ((data[8]) + 1);
		gameData.layer = (byte) ((data[9]) + 1);

		int i, l, k, p = 10;

		gameData.stateBytes = new byte[gameData.subIndex];
		gameData.frameTables = new byte[gameData.subIndex][];
		gameData.glyphData = new byte[gameData.subIndex];
		gameData.frameIndices = new short[gameData.layer];
		gameData.scratch = new byte[gameData.layer];
		gameData.colors = new byte[gameData.layer];
		gameData.spriteData = new short[gameData.subIndex][];
		gameData.sortedKeys = new short[gameData.layer];
		for (i = 0; i < gameData.sortedKeys.length; i++) {
			gameData.sortedKeys[i] = 0;
		}
		gameData.indexTable = new short[gameData.layer];
		for (i = 0; i < gameData.indexTable.length; i++) {
			gameData.indexTable[i] = 0;
		}
		gameData.indexBytes = new byte[gameData.layer];
		gameData.rowData = new byte[gameData.variant][];
		gameData.cellData = new short[gameData.variant][];
		for (i = 0; i < gameData.variant; i++) {
			gameData.cellData[i] = null;
		}
		gameData.frameIndices[0] = preset;
		for (i = 0; i < gameData.subIndex; i++) {
			gameData.spriteData[i] = new short[gameData.layer];
		}
		for (i = 0; i < gameData.variant; i++) {
			gameData.rowData[i] = null;
		}

		// Each locale record is a 5-byte name, a stateBytes value, a glyphData byte and, when
		// preset is above 0, preset + 1 offsets into slot 0.
		short stride = (short) (preset + 1);
		for (i = 0; i < gameData.subIndex; i++) {
			gameData.frameTables[i] = new byte[5];
			for (l = 0; l < 5; l++) {
				gameData.frameTables[i][l] = data[p++];
			}
			gameData.stateBytes[i] = data[p++];
			gameData.glyphData[i] = data[p++];

			if (preset > 0) {
				if (gameData.cellData[0] == null) {
					gameData.cellData[0] = new short[gameData.subIndex * stride];
				}
				for (k = 0; k < stride; k++) {
					gameData.cellData[0][i * stride + k] = Engine.readShort(data, p);
					p += 2;
				}
			}
		}
		if (preset > 0) {
			// The last offset of the last locale is the byte length of slot 0's text. With preset
			// 3 and 2 locales, stride is 4 and the length is cellData[0][7].
			k = gameData.cellData[0][gameData.subIndex * stride - 1];
			gameData.rowData[0] = new byte[k];
			Engine.copyBytes(gameData.rowData[0], data, p, k);
			p += k;
		}

		for (i = 1; i < gameData.layer; i++) {
			// Each group record is a byte whose top two bits are flags and whose low six bits give
			// the slot, then a count short and one text length per locale.
			gameData.scratch[i] = (byte) (data[p] & 0xC0);
			gameData.colors[i] = (byte) (data[p] & 0x3F);

			gameData.frameIndices[i] = Engine.readShort(data, p + 1);
			p += 3;
			// indexTable and sortedKeys keep the per-slot maxima used for allocation in
			// loadTextGroup.
			if (gameData.frameIndices[i] + 1 > gameData.indexTable[gameData.colors[i]]) {
				gameData.indexTable[gameData.colors[i]] = (short) (gameData.frameIndices[i] + 1);
			}
			for (k = 0; k < gameData.subIndex; k++) {
				gameData.spriteData[k][i] = Engine.readShort(data, p);
				if ((gameData.spriteData[k][i] & 0xFFFF) > (gameData.sortedKeys[gameData.colors[i]] & 0xFFFF)) {
					gameData.sortedKeys[gameData.colors[i]] = gameData.spriteData[k][i];
				}
				p += 2;
			}
		}
		// Follows the same charset rule as selectFace.
		if (gameData.stateBytes[gameData.currentIndex] > 1) {
			gameData.loadCharset(gameData.stateBytes[gameData.currentIndex]);
		}
		gameData.needsRedraw = true;
		return gameData.subIndex;
	}

	/**
	 * Maps a global entry number to its group by summing counts from group 0. With counts {3, 5},
	 * index 4 passes 3 and falls in group 1 as entry 4 - 3 = 1. The text then points into that
	 * group's slot between two adjacent offsets.
	 */
	public static PackedText textForIndex(int index, PackedText text) {
		GameData gameData = Engine.current();
		int i, runningSum = 0, j;

		int s = -1;
		for (i = 0; i < gameData.layer; i++) {
			runningSum += gameData.frameIndices[i];
			if (index < runningSum) {
				s = i;
				break;
			}
		}
		j = index - (runningSum - gameData.frameIndices[s]);

		byte order = gameData.colors[s];
		if (text == null) {
			text = new PackedText();
		} else if ((text.encoding & 0x40) != 0) {
			text.data = null;
			text.data = null;
		}

		text.data = gameData.rowData[order];
		text.offset = (char) (gameData.cellData[order][j] & 0xFFFF);
		text.length = (char) ((gameData.cellData[order][j + 1] & 0xFFFF) - (gameData.cellData[order][j] & 0xFFFF));
		byte encoding = gameData.stateBytes[gameData.currentIndex];
		// Any of the group's flag bits forces encoding 0, and encoding 0 stores two bytes per
		// character, so the byte length is halved.
		if ((gameData.scratch[s] & ~0x3e) != 0) {
			encoding = 0;
		}
		if (encoding == 0) {
			text.length = (char) (text.length >> 1);
		}
		text.encoding = encoding;
		text.capacity = text.length;
		return text;
	}

	public static PackedText glyphInRange(int s, int l, PackedText text) {
		GameData gameData = Engine.current();
		// With 2 or fewer preset entries, text is returned unchanged.
		if (2 >= gameData.frameIndices[0]) {
			return text;
		}
		// Picks entry 2 of locale s's block in slot 0; with preset 4 and s equal to 1, that is 2 +
		// 5 = 7.
		s = 2 + ((gameData.frameIndices[0] + 1) * s);
		byte order = 0;
		if (text == null) {
			text = new PackedText();
		} else if ((text.encoding & 0x40) != 0) {
			text.data = null;
			text.data = null;
		}
		text.data = gameData.rowData[order];

		text.offset = (char) gameData.cellData[order][s];
		// Two bytes per character, so the byte span is halved and the encoding is 0.
		text.length = (char) ((gameData.cellData[order][s + 1] - gameData.cellData[order][s]) >> 1);
		text.capacity = text.length;
		text.encoding = 0;
		return text;
	}

	public static void setRenderer(Painter renderer) {
		Engine.current().painter = renderer;
	}

	public static void saveToStore(byte[] data) {
		// Writes the data as record 1.
		Engine.writeRecord(1, data, data.length, Engine.openStore());
		Engine.openStore();
	}

	public static byte[] readFromStore(int index) {
		int length;
		// Returns null when Engine.recordLength reports -1, otherwise reads record 1 into an array
		// of that length.
		if ((length = Engine.recordLength(1, Engine.openStore())) == -1) return null;
		Engine.openStore();
		byte[] data;
		Engine.readRecord(1, data = new byte[length]);
		return data;
	}

	public static boolean isStoreEmpty(int index) { return Engine.recordMissing(1, Engine.openStore()); }

	/**
	 * An input of -1 asks for a choice, and any other input is returned unchanged. The
	 * Force-Locale property sets the type: missing or shorter than 2 uses the system locale,
	 * "menu" returns a system match as -1 - index, "auto-" tries the system locale and then the
	 * rest of the property, and any other value tries the property and then the system locale.
	 */
	public static int selectLocale(int preset) {
		if (Engine.current().frameTables.length == 1) {
			return 0;
		}

		String forced = SDKMIDlet.getProperty("Force-Locale");
		int count = Engine.current().frameTables.length;
		String[] locales = new String[count];
		for (int i = 0; i < count; i++) {
			locales[i] = new String(Engine.current().frameTables[i]);
		}

		if (preset == -1) {
			int type;
			if (forced == null) {
				type = 2;
			} else {
				forced = forced.toLowerCase().trim();
				if (forced.length() < 2) {
					type = 2;
				} else if (forced.equals("menu")) {
					type = 1;
				} else if (forced.startsWith("auto-")) {
					type = 3;
					forced = forced.substring(5);
				} else {
					type = 4;
				}
			}
			// A name longer than 2 whose first two letters no other name starts with is shortened
			// to those two, so a bare language code can match it.
			for (int i = 0; i < locales.length; i++) {
				if (locales[i].length() > 2) {
					String prefix = locales[i].substring(0, 2);
					boolean isUnique = true;
					for (int j = 0; j < locales.length; j++) {
						if (i != j) {
							if (locales[j].startsWith(prefix)) {
								isUnique = false;
								break;
							}
						}
					}
					if (isUnique) {
						locales[i] = prefix;
					}
				}
			}
			if (type == 2 || type == 3 || type == 1) {
				preset = matchLocale(locales);
				// A match at index 2 becomes -3, and no match stays -1.
				if (type == 1) {
					if (preset >= 0) {
						preset = -1 - preset;
					}
				}
			}

			if (type == 4 || (type == 3 && preset == -1)) {
				for (int i = 0; i < locales.length; i++) {
					if (forced.startsWith(locales[i])) {
						preset = i;
						break;
					}
				}
			}
			if (type == 4 && preset == -1) {
				preset = matchLocale(locales);
			}
		}
		return preset;
	}

	public static ImageBox createScreenImage() { return new ImageBox(240, 288); }

	public static ImageBox parseImage(byte[] source, int length) { return new ImageBox(source, 0, length); }

	public static ImageBox loadImage(String fileName) throws IOException {
		ImageBox image = new ImageBox(fileName);
		if (image.content.getPixels() == null) {
			throw new IOException("Error creating SDKImage from a file path.");
		}
		return image;
	}

	/**
	 * Compares the lowercased system locale with each pattern in order. A longer pattern that
	 * starts with the locale makes the result -1; otherwise the first pattern the locale starts
	 * with wins. For locale "en" with {"en_us", "en_gb"}, the result is -1.
	 */
	private static byte matchLocale(String[] patterns) {

		String locale = System.getProperty("microedition.locale");
		if (locale == null) {
			return -1;
		}

		int length;
		if ((length = (locale = locale.toLowerCase().trim()).length()) < 2) return -1;

		for (int i = 0; i < patterns.length; i++) {

			if ((patterns[i]).length() > length && (patterns[i]).startsWith(locale)) {
				return -1;
			}
			if (locale.startsWith(patterns[i])) {
				return (byte) i;
			}
		}
		return -1;
	}

	public short style;
	/**
	 * Byte 10 bit 0x4 means font is a Font, bit 0x2 turns off drawing of glyph parts, and byte 11
	 * records the built mapping.
	 */
	public byte[] header;

	private Object source;
	/**
	 * Holds either a Font or an eight-slot spec array, told apart by header byte 10.
	 */
	public Object font;
	public short[] glyphOffsets;
	public short[] charIndex;
	public short[] codeTable;
	public byte[] glyphData;
	private int[] extra;
	private int currentFont;

	public DataTable child;

	public LoadFlag helper;

	public DataTable() {}

	/**
	 * Stores id as style. Id 4 binds keys 7 and 13 to 5 and keys 9, 10 and 14 to 6, id 5 creates a
	 * child table of id 2, and ids outside 1 to 6 create a LoadFlag helper.
	 */
	public DataTable(int id) {
		style = (short)id;
		switch (id) {
			case 1:
			break;

			case 2:
			break;

			case 3:
			break;

			case 4:
			// Init the bitmap set.
			Engine.bindKey(7, 5, Engine.keyBindings.table);
			Engine.bindKey(13, 5, Engine.keyBindings.table);
			Engine.bindKey(9, 6, Engine.keyBindings.table);
			Engine.bindKey(10, 6, Engine.keyBindings.table);
			Engine.bindKey(14, 6, Engine.keyBindings.table);
			break;

			case 5:
			child = new DataTable(2);
			break;

			case 6:
			break;

			default:
			helper = new LoadFlag();
			break;
		}
	}

}
