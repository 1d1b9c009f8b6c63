package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

// Reads entries packed into the "/dfN_M" resource files.
// The "/index" resource maps every entry to its df file, start offset and length.
public final class PackedResourceStream extends InputStream {

	// ---- Index data (shared across all instances) ----
	private static boolean initialized = false;
	private static int fileCount;            // number of df files
	private static int flagCount;             // number of per-entry flag bits
	private static int[] lastEntryIds;        // per df file: last entry id stored in it
	private static int[][] fileOffsetTables; // per df file: offset table, first value is the file's end offset
	private static int blockCount;            // number of entries
	private static boolean[][] presence;      // per entry: flag bits
	private static int[] blockOffsets;        // per entry: start offset in its df file
	private static int[][] blockValues;       // per entry: values for the set flag bits

	// ---- Stream kept open by the last close() for reuse ----
	private static InputStream cachedStream = null;
	private static int cachedFileNumber = -1;
	private static int cachedEnd = -1;
	private static int cachedVariant = -1;

	// PNG palette chunk tag "PLTE"
	private static final byte[] paletteTag = {80, 76, 84, 69};

	// ---- Instance fields ----
	private InputStream stream;
	private int position = 0;
	private int start;          // byte offset in df file
	private int length;         // byte length of entry
	private int fileNumber;     // df file number
	private int variant;        // df file suffix
	private String resourcePath;

	// ---- Little-endian integer reader ----
	private static int readLittleEndian(InputStream s, int byteCount) throws IOException {
		int result = 0;
		// Bytes are assembled least significant first, so with byteCount 2 the bytes 0x34, 0x12
		// give 0x1234; at end of stream read() returns -1, which the mask turns into 0xFF.
		int shift = byteCount << 3;
		for (int i = 0; i < shift; i += 8)
			result |= (s.read() & 0xFF) << i;
		return result;
	}

	// ---- Parse the "/index" file ----
	// Loaded once via loadIndex(), stores per-file and per-entry offsets.
	private static void loadIndex() {
		InputStream s = SDKMIDlet.instance.getClass()
				.getResourceAsStream("/index");
		try {
			readLittleEndian(s, 1);   // unused header byte
			fileCount = readLittleEndian(s, 2);
			int offsetBytes = readLittleEndian(s, 1);
			flagCount = readLittleEndian(s, 1);
			int files = fileCount;
			int flags = flagCount;

			lastEntryIds = new int[files];
			fileOffsetTables = new int[files][flags + 1];
			for (int i = 0; i < files; i++) {
				lastEntryIds[i] = readLittleEndian(s, 2);
				for (int j = 0; j < flags + 1; j++)
					fileOffsetTables[i][j] = readLittleEndian(s, offsetBytes);
				readLittleEndian(s, offsetBytes);   // skipped
			}

			// Entries
			blockCount = readLittleEndian(s, 2);
			int extraBits = flags % 8;
			// The flag bitfield is rounded up to whole bytes, so 9 flags take 2 bytes and 8
			// flags take 1.
			int bitfieldBytes = flags / 8;
			if (extraBits > 0) bitfieldBytes++;

			presence = new boolean[blockCount][flags];
			blockOffsets = new int[blockCount];
			blockValues = new int[blockCount][];
			for (int i = 0; i < blockCount; i++) {
				int bits = readLittleEndian(s, bitfieldBytes);
				int valuesCount = 0;
				for (int j = 0; j < flags; j++) {
					// Bit j of the field sets flag j, and every set flag is followed by one value
					// in the index, read in order of j.
					presence[i][j] = (bits & (1 << j)) != 0;
					if (presence[i][j]) valuesCount++;
				}
				blockOffsets[i] = readLittleEndian(s, offsetBytes);
				blockValues[i] = new int[valuesCount];
				int sub = 0;
				for (int j = 0; j < flags; j++) {
					if (presence[i][j]) {
						blockValues[i][sub++] = readLittleEndian(s, offsetBytes);
					}
				}
			}
		} catch (IOException e) {}
		try {
			s.close();
		} catch (IOException e) {}
		initialized = true;
	}

	// ---- Locate an entry in the index ----
	// Returns {dfFileIndex, startOffset, length, variant}.
	// The length runs up to the next entry's start, or to the file's end for its last entry.
	private static int[] locate(int entryIndex) {
		int sectionStart = blockOffsets[entryIndex];
		int fileIndex = 0;
		// This picks the first df file whose range (previous last id, own last id] holds the
		// entry; entries at or below lastEntryIds[0] never match and stay in file 0.
		for (int i = 0; i < fileCount; i++) {
			if (lastEntryIds[i] >= entryIndex && i > 0
					&& lastEntryIds[i - 1] < entryIndex) {
				fileIndex = i;
				break;
			}
		}
		int len;
		// The last entry of a df file runs to that file's end offset, not to the next entry, which
		// starts in another file.
		if (entryIndex == lastEntryIds[fileIndex]) {
			len = fileOffsetTables[fileIndex][0] - sectionStart;
		} else {
			int nextIdx = entryIndex + 1;
			len = nextIdx < blockCount
					? blockOffsets[nextIdx] - sectionStart : 0;
		}
		int[] result = new int[4];
		result[0] = fileIndex;
		result[1] = sectionStart;
		result[2] = len;
		// The variant is always 0, so every entry is read from a "/dfN_0" resource.
		result[3] = 0;
		return result;
	}

	// ---- Cache management ----
	public static void closeCached() {
		if (cachedStream != null) {
			// Close failures are ignored; the reference is dropped either way.
			try { cachedStream.close(); } catch (IOException e) {}
			cachedStream = null;
		}
	}

	// ---- Convenience loaders ----

	public static byte[] readBytes(int entryIndex) {
		try {
			PackedResourceStream s = new PackedResourceStream(entryIndex);
			byte[] data = new byte[s.length];
			// A single read is assumed to fill the whole array; a short read leaves trailing
			// zeros.
			s.read(data);
			s.close();
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	public static ImageBox readImage(int entryIndex) {
		try {
			PackedResourceStream s = new PackedResourceStream(entryIndex);
			byte[] buffer = new byte[s.length];
			s.read(buffer, 0, s.length);
			ImageBox image = new ImageBox(buffer, 0, buffer.length);
			s.close();
			return image;
		} catch (Throwable e) {
			return null;
		}
	}

	// Palette-swap loader: reads base entry 6, then for each other slot overwrites
	// the base image's palette chunk with that entry's data and parses the result.
	public static final ImageBox[] loadPaletteSwaps(int baseIndex, int[] splitIndices) {
		try {
			// The base entry is always 6; baseIndex is never read.
			PackedResourceStream baseStream = new PackedResourceStream(6);
			byte[] base = new byte[baseStream.length];
			baseStream.read(base);
			baseStream.close();

			ImageBox[] result = new ImageBox[splitIndices.length];

			// The first -1 slot gets the unmodified base image
			for (int i = 0; i < result.length; i++) {
				if (splitIndices[i] == -1) {
					// Only the first -1 slot gets an image; any later -1 slots stay null.
					result[i] = DataTable.parseImage(base, base.length);
					break;
				}
			}

			for (int i = 0; i < result.length; i++) {
				if (splitIndices[i] == -1) continue;
				PackedResourceStream s = new PackedResourceStream(splitIndices[i]);
				byte[] overlay = new byte[s.length];
				s.read(overlay);
				s.close();

				// Find the "PLTE" tag in base
				int tagPos;
				// If no tag is found, tagPos ends at base.length - 4 and the copy below still
				// writes there.
				for (tagPos = 0; tagPos < base.length - 4; tagPos++) {
					if (base[tagPos] == paletteTag[0] && base[tagPos + 1] == paletteTag[1]
							&& base[tagPos + 2] == paletteTag[2] && base[tagPos + 3] == paletteTag[3])
						break;
				}

				// Overwrite the chunk, starting at its length field, with the overlay data
				System.arraycopy(overlay, 0, base, tagPos - 4, overlay.length);

				result[i] = DataTable.parseImage(base, base.length);
			}
			return result;
		} catch (IOException e) {
			return null;
		}
	}

	// ---- Constructor: open stream at the given entry ----
	public PackedResourceStream(int entryIndex) throws IOException {
		if (!initialized) loadIndex();
		int[] loc = locate(entryIndex);

		fileNumber = loc[0];
		start = loc[1];
		length = loc[2];
		variant = loc[3];

		resourcePath = new StringBuffer().append("/df").append(fileNumber).append("_")
				.append(variant).toString();

		// The cached stream is reused only for the same df file and a start at or after where it
		// stopped, since streams can only be skipped forward.
		if (cachedStream != null && fileNumber == cachedFileNumber
				&& cachedVariant == variant && cachedEnd <= start) {
			stream = cachedStream;
			// The stream is taken out of the cache so that two instances never share it.
			cachedStream = null;
			// skip may stop short (a buffered stream skips only what it holds), so it repeats.
			for (long left = start - cachedEnd, n; left > 0 && (n = stream.skip(left)) > 0; left -= n) {
			}
		} else {
			stream = SDKMIDlet.instance.getClass().getResourceAsStream(resourcePath);
			if (start > 0)
				stream.skip(start);
		}
		position = 0;
	}

	// ---- Close and cache ----
	public final void close() throws IOException {
		// The previous cached stream is closed unless it is this one, so at most one stream stays
		// open.
		if (cachedStream != null && cachedStream != stream)
			cachedStream.close();
		cachedStream = stream;
		cachedFileNumber = fileNumber;
		// Recording start + position lets the next open of a later entry in the same file skip
		// just the gap.
		cachedEnd = start + position;
		cachedVariant = variant;
	}

	// ---- Read single byte ----
	public final int read() throws IOException {
		if (position >= length) return -1;
		position++;
		return stream.read();
	}

	// ---- Read into buffer ----
	public final int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	public final int read(byte[] buf, int off, int len) throws IOException {
		if (position >= length) return -1;
		int toRead = len;
		// Reads are clipped to the entry, so a buffer longer than the entry never reads into the
		// next one.
		if (position + len > length)
			toRead = length - position;
		int read = stream.read(buf, off, toRead);
		if (read != -1) position += read;
		return read;
	}

	// ---- Read int16 (little-endian) ----
	public final short readShort() throws IOException {
		int b1 = read() & 0xFF;
		int b2 = read() & 0xFF;
		return (short)(b1 | (b2 << 8));
	}

	// ---- Skip one int16 field ----
	public final void skipField() throws IOException {
		readShort();
	}

	// ---- Read int32 (little-endian) ----
	public final int readInt() throws IOException {
		int b1 = read();
		int b2 = read();
		int b3 = read();
		int b4 = read();
		// End of entry gives -1 bytes that are not masked, so a short read yields -1 bits in the
		// upper bytes.
		return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
	}

	// ---- Available ----
	public final int available() {
		return length - position;
	}

	// ---- Skip ----
	public final long skip(long n) throws IOException {
		// Skips are not limited to the entry length, so position can pass length.
		long skipped = stream.skip(n);
		if (skipped > 0) position += skipped;
		return skipped;
	}

	// ---- Reset to beginning ----
	public final void reset() throws IOException {
		// The old stream is closed before it is replaced.
		stream.close();
		stream = SDKMIDlet.instance.getClass().getResourceAsStream(resourcePath);
		stream.skip(start);
		position = 0;
	}
}
