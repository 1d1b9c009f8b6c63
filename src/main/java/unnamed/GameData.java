package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

public final class GameData {
	public int dataOffset;
	public byte layer;
	public int flagBits;
	public short[] indexTable;
	public short[] widthTable;
	public StringBuffer textBuffer;
	public byte[][] frameTables;
	public short[][] spriteData;
	public short[][] cellData;
	public short[] sortedKeys;
	public byte[][] rowData;
	public short[] frameIndices;
	/** Maps the character codes 128..255 of the loaded charset to 16-bit codes. */
	public short[] charMap = new short[128];

	public int[] offsetPair = null;
	public int[] rectBuffer = null;

	public byte[] stateBytes;
	public byte[] colors;
	public byte[] glyphData;
	public byte[] indexBytes;
	public byte[] scratch;
	public DataTable tables = new DataTable(6);

	public byte currentIndex;
	public byte subIndex;
	public byte variant;
	public byte mode;
	public boolean needsRedraw;
	public boolean isReady;

	public SoundPlayer soundManager;
	public Painter painter;

	/**
	 * Copies text between buffers. When the modes differ, single-byte characters are
	 * widened to two bytes, codes above 127 going through the charset map.
	 */
	public final int copyMapped(byte[] src, int offset, byte[] dst, int dstPos, short length, int srcMode, int dstMode) {
		// In mode 0 the destination holds two bytes per character, so 5 characters give 10 bytes;
		// the returned count is in destination bytes.
		int byteLen = dstMode == 0 ? length << 1 : length;
		// A raw copy is made when the modes match or a mode 1 source goes to a non-zero mode; only
		// a copy into mode 0 from another mode widens.
		if (srcMode == dstMode || (srcMode == 1 && dstMode != 0)) {
			System.arraycopy(src, offset, dst, dstPos, byteLen);
		} else {
			for (int i = offset; i < offset + length; i++) {
				short ch = (short) (src[i] & 0xFF);
				// Byte values 128..255 index charMap at 0..127, e.g. 200 reads charMap[72].
				if (ch > 127) {
					ch = charMap[ch - 128];
				}
				// Each character is written high byte first.
				dst[dstPos++] = (byte) (ch >> 8);
				dst[dstPos++] = (byte) ch;
			}
		}
		return byteLen;
	}

	/** Resolves a glyph's offset; -1 selects the base entry of the header. */
	public final int getGlyphOffset(short index) {
		// Offsets are unsigned bytes read from the header and glyph index, so the result lies in
		// 0..510.
		int base = tables.header[6] & 0xFF;
		if (index == -1) {
			return base + (tables.header[5] & 0xFF);
		}
		// The index is taken unsigned, so negative shorts other than -1 address entries from 32768
		// up.
		return base + (tables.glyphData[index & 0xFFFF] & 0xFF);
	}

	/**
	 * Looks up a glyph index.
	 *
	 * @param key  character key
	 * @param mode 0 to search the key table, otherwise the charset tag that codes from 128 up must match
	 */
	public final short lookupGlyph(short key, int mode) {
		int count = tables.glyphOffsets.length;
		switch (mode) {
			case 0:
				// The key table is searched over its whole range and the found position selects
				// the value.
				return tables.codeTable[Engine.searchIndex(tables.glyphOffsets, key, 0, count - 1, count, this)];
			default:
				// Codes from 128 up were remapped for one charset only; another tag gets -1
				// instead of a glyph from the wrong map.
				if (key >= 128 && mode != tables.header[11]) {
					return -1;
				}
				// Lookup entries are read unsigned before indexing the values.
				return tables.codeTable[tables.charIndex[key] & 0xFFFF];
		}
	}

	/** Moves a position by step in the direction stored in the table header. */
	public final void advanceScroll(int[] pos, int step) {
		// Only the values 1, 4, 2 and 8 move the position; any other value leaves it unchanged.
		byte dir = tables.header[8];
		if (dir == 1) {
			pos[0] += step;
		} else if (dir == 4) {
			pos[0] -= step;
		} else if (dir == 2) {
			pos[1] += step;
		} else if (dir == 8) {
			pos[1] -= step;
		}
	}

	/** Loads a character set into current map */
	public final void loadCharset(byte code) {
		int skip = 0;
		// Each charset whose flag bit is set below the requested code takes one 256-byte block of
		// the resource, so that many blocks are skipped.
		for (short i = 1; i < code; i++) {
			if ((flagBits & (1 << i)) != 0) {
				skip++;
			}
		}
		byte[] pair = new byte[2];
		try {
			InputStream is = SDKMIDlet.instance.getClass().getResourceAsStream("/charmap");
			// Block size is 128 entries of two bytes, hence the shift by 8.
			is.skip(skip << 8);
			for (int i = 0; i < 128; i++) {
				pair[0] = (byte) is.read();
				pair[1] = (byte) is.read();
				charMap[i] = Engine.readShort(pair, 0);
			}
			is.close();
		} catch (IOException ioe) {
		}
		// remap the lookup entries of the upper character codes, if the table is used
		if (tables.font != null && (tables.header[10] & 4) == 0) {
			int count = tables.glyphOffsets.length;
			for (short i = 128; i < 256; i++) {
				tables.charIndex[i] = (short) Engine.searchIndex(tables.glyphOffsets, charMap[i - 128], 0, count - 1, count, this);
			}
			// Records which charset the remapped lookup entries belong to, checked by lookupGlyph.
			tables.header[11] = stateBytes[currentIndex];
		}
	}

	public GameData() {
		// Scratch arrays are allocated once here and reused by callers.
		offsetPair = new int[2];
		rectBuffer = new int[4];
		currentIndex = 0;
	}
}
