/*
 * Loads one graphic set from two packed resource sections and draws its frames onto a shared
 * Painter. Pixel tiles hold sizes plus either atlas offsets or palettised pixel data. Rows list
 * positioned entries that each point at a tile, and groups list offset slots that each point at a
 * row, so drawGroupTile resolves a slot to a row and drawRow walks that row's entries to draw,
 * decode or measure each tile. Static state is shared by all instances: setCanvas must run before
 * a drawing pass, renderPass chooses between drawing (0) and bounds measuring (1), and currentId
 * and lastIndex steer the marker and helper sprite substitutions for kind 1. renderTile measures a
 * row's bounds into the shared scratchPoints buffer.
 */
package unnamed;

public final class TileGraphic
implements Tables {
    /**
     * Shared 4-int buffer: renderTile seeds it and pass 1 of drawRow grows it to a row's bounds,
     * while pass 0 uses its first two slots for a marker anchor point. renderTile returns this
     * same array, so a later call overwrites what an earlier caller holds.
     */
    private static int[] scratchPoints = new int[4];
    private static Painter canvas;
    /**
     * Passed to Sprite.spriteIndexOf to pick the marker row for kind-1 marker tiles; the values 12
     * and 30 also publish an anchor point to Sprite.spriteX and Sprite.spriteY.
     */
    static int currentId = -1;
    /**
     * Set through setLastIndex. At -1, kind-1 helper tiles draw nothing and stay inside the pass-1
     * bounds; otherwise it selects a block of four rows in sprite set 4.
     */
    private static int lastIndex = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Maps the 3-bit orientation flag to the transform code handed to drawImage; filled in the
     * static block.
     */
    private static int[] cornerOrder;
    /**
     * At 0 drawRow draws, and at 1 it only grows the bounds in scratchPoints; for any other value
     * it does nothing.
     */
    static int renderPass;
    /**
     * At 0, tiles are regions of one atlas image located by xOffsets and yOffsets; at 1, each tile
     * is decoded from pixelData through a palette. loadExtra reads the second section according to
     * this value.
     */
    private int format;
    /**
     * Number of pixel tiles; entryIndex values index the per-tile arrays sized by it.
     */
    int tileCount;
    private short[] xOffsets;
    private short[] yOffsets;
    private byte[] pixelWidths;
    private byte[] pixelHeights;
    private int rowCount;
    /**
     * Prefix sums with rowCount + 1 slots: row r owns entries rowStarts[r] up to, but not
     * including, rowStarts[r + 1].
     */
    private short[] rowStarts;
    private int entryCount;
    /**
     * Per-entry parallel arrays: offset from the row origin, tile index, and flags whose low 3
     * bits give the entry's own orientation.
     */
    private short[] entryX;
    private short[] entryY;
    private short[] entryIndex;
    private byte[] entryFlags;
    private int groupCount;
    /**
     * Prefix sums over the tile slot arrays, built like rowStarts: group g owns slots
     * groupStarts[g] up to groupStarts[g + 1].
     */
    private short[] groupStarts;
    private int tileTotal;
    /**
     * Per-slot group data: signed pixel offset, row number to draw, attribute byte returned by
     * tileFlag, and flags whose low 3 bits are the slot's orientation.
     */
    private byte[] tileDx;
    private byte[] tileDy;
    private short[] tileIds;
    private byte[] tileAttrs;
    private byte[] tileFlags;
    private int cursor;
    /**
     * Used in format 0: a single atlas image loaded by loadExtra.
     */
    private ImageBox[] frames;
    /**
     * Used in format 1: selects the pixel coding in decodeTile, where 17 to 24 are bit-packed and
     * 50 and 51 are run-length coded.
     */
    private int pixelEncoding;
    /**
     * Has tileCount + 1 offsets into pixelData, so the bytes of tile i start at pixelOffsets[i].
     */
    private int[] pixelOffsets;
    private byte[] pixelData;
    /**
     * One ARGB array per palette, all of the same length; decoded palette indices look colours up
     * here.
     */
    private int[][] colorTables;
    /**
     * Chooses the resource sections and turns on the kind-1 substitutions in drawRow.
     */
    private int kind;

    /**
     * Must be set before any pass-0 drawRow, which draws through it.
     */
    static void setCanvas(Painter painter) {
        canvas = painter;
    }

    TileGraphic() {
    }

    /**
     * Sections come in pairs: kind 1 reads its header from section 16 and its pixels from section
     * 17. loadHeader must run first, because loadExtra branches on format and sizes pixelOffsets
     * by tileCount.
     */
    TileGraphic(int kind) {
        this.kind = kind;
        this.loadHeader(14 + kind * 2);
        this.loadExtra(1 + (14 + kind * 2));
    }

    /**
     * Drops every loaded array. Drawing, decoding and the group lookups index these arrays, so
     * none of them may be called afterwards.
     */
    final void releaseArrays() {
        this.xOffsets = null;
        this.yOffsets = null;
        this.pixelWidths = null;
        this.pixelHeights = null;
        this.rowStarts = null;
        this.entryX = null;
        this.entryY = null;
        this.entryIndex = null;
        this.entryFlags = null;
        this.groupStarts = null;
        this.tileDx = null;
        this.tileDy = null;
        this.tileIds = null;
        this.tileAttrs = null;
        this.tileFlags = null;
        this.frames = null;
        this.pixelOffsets = null;
        this.pixelData = null;
        this.colorTables = null;
    }

    /**
     * Reads counts and tables in a fixed order. Any exception ends loading quietly, leaving the
     * fields read so far set and the rest null or zero.
     */
    private void loadHeader(int section) {
        try {
            PackedResourceStream stream = new PackedResourceStream(section);
            // Masking makes each read unsigned, so counts can't come out negative.
            this.format = stream.read() & 255;
            this.tileCount = stream.readShort() & 65535;
            // Atlas offsets exist only in format 0.
            if (this.format == 0) {
                this.xOffsets = Codec.readShorts(stream, this.tileCount, null, 0);
                this.yOffsets = Codec.readShorts(stream, this.tileCount, null, 0);
            }
            this.pixelWidths = new byte[this.tileCount];
            this.pixelHeights = new byte[this.tileCount];
            stream.read(this.pixelWidths, 0, this.tileCount);
            stream.read(this.pixelHeights, 0, this.tileCount);
            this.rowCount = stream.readShort() & 65535;
            // The extra slot holds the end of the last row.
            this.rowStarts = new short[this.rowCount + 1];
            this.rowStarts[0] = 0;
            int total = 0;
            int row = 1;
            while (row <= this.rowCount) {
                // Each byte is one row's entry count, summed into start offsets: counts 3 and 2
                // give rowStarts {0, 3, 5}. Because of the short cast, totals must stay below
                // 32768.
                total += stream.read() & 255;
                this.rowStarts[row] = (short)total;
                ++row;
            }
            this.entryCount = stream.readShort() & 65535;
            this.entryX = Codec.readShorts(stream, this.entryCount, null, 0);
            this.entryY = Codec.readShorts(stream, this.entryCount, null, 0);
            this.entryIndex = new short[this.entryCount];
            this.entryFlags = new byte[this.entryCount];
            int index = 0;
            while (index < this.entryCount) {
                // This holds only the low 8 bits of the tile index. The high bits come from the
                // flag bytes read next, so this loop must finish first.
                this.entryIndex[index] = (short)(stream.read() & 255);
                ++index;
            }
            stream.read(this.entryFlags, 0, this.entryCount);
            index = 0;
            while (index < this.entryCount) {
                // Flag bits 0x10, 0x40 and 0x80 are shifted up by 2 and added: index byte 5 with
                // flag 0x40 becomes 5 + 256 = 261. The low 3 flag bits stay free for orientation.
                this.entryIndex[index] += (this.entryFlags[index] & 208) << 2;
                ++index;
            }
            // Group counts build groupStarts exactly as row counts built rowStarts.
            this.groupCount = stream.readShort() & 65535;
            this.groupStarts = new short[this.groupCount + 1];
            this.groupStarts[0] = 0;
            total = 0;
            int group = 1;
            while (group <= this.groupCount) {
                total += stream.read() & 255;
                this.groupStarts[group] = (short)total;
                ++group;
            }
            // Total slot count across all groups; each per-slot array is read whole, one after
            // another.
            this.tileTotal = stream.readShort() & 65535;
            this.tileDx = new byte[this.tileTotal];
            this.tileDy = new byte[this.tileTotal];
            this.tileIds = new short[this.tileTotal];
            this.tileAttrs = new byte[this.tileTotal];
            this.tileFlags = new byte[this.tileTotal];
            stream.read(this.tileDx, 0, this.tileTotal);
            stream.read(this.tileDy, 0, this.tileTotal);
            index = 0;
            while (index < this.tileTotal) {
                this.tileIds[index] = (short)(stream.read() & 255);
                ++index;
            }
            stream.read(this.tileAttrs, 0, this.tileTotal);
            stream.read(this.tileFlags, 0, this.tileTotal);
            index = 0;
            while (index < this.tileTotal) {
                // The same high-bit merge as for entryIndex lets row numbers exceed 255.
                this.tileIds[index] += (this.tileFlags[index] & 208) << 2;
                ++index;
            }
            stream.close();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Format 1 reads palettes, per-tile byte counts and the packed pixels. Any other format loads
     * the section as one image, including a format left at 0 by a failed header read.
     */
    private void loadExtra(int section) {
        try {
            if (this.format == 1) {
                PackedResourceStream stream = new PackedResourceStream(section);
                this.pixelEncoding = stream.read() & 255;
                // Header bytes give the colour format, the palette count and the colours per
                // palette; each palette is read fully before the next.
                int colorFormat = stream.read() & 255;
                int palettes = stream.read() & 255;
                int colors = stream.read() & 255;
                this.colorTables = new int[palettes][];
                int pi = 0;
                while (pi < palettes) {
                    this.colorTables[pi] = new int[colors];
                    // Palettes in any other colour format are left all zero.
                    switch (colorFormat) {
                        case 5: {
                            short[] packed = Codec.readShorts(stream, colors, null, 0);
                            int ci = 0;
                            while (ci < colors) {
                                // The transparent key becomes 0x00FF00FF, whose alpha is 0, so the
                                // bit-packed decoder skips it because it writes only negative
                                // colours. Other values expand each channel by shifting: 0xFFFF
                                // gives 0xFFF8FCF8.
                                int value = packed[ci] & 65535;
                                // RGB565 to opaque ARGB; 0xF81F is the transparent key
                                this.colorTables[pi][ci] = value == 63519 ? 16711935 : -16777216 | (value & 63488) << 8 | (value & 2016) << 5 | (value & 31) << 3;
                                ++ci;
                            }
                            break;
                        }
                        case 129: {
                            int ci = 0;
                            while (ci < colors) {
                                // Format 129 stores ready ARGB ints of four bytes each.
                                this.colorTables[pi][ci] = stream.readInt();
                                ++ci;
                            }
                            break;
                        }
                    }
                    ++pi;
                }
                // Each tile's 16-bit byte count is summed into offsets: counts 10 and 4 give {0,
                // 10, 14}. The last slot holds the total, which sizes pixelData.
                this.pixelOffsets = new int[this.tileCount + 1];
                int total = 0;
                int index = 0;
                while (index < this.tileCount) {
                    this.pixelOffsets[index] = total;
                    total += stream.readShort() & 65535;
                    ++index;
                }
                this.pixelOffsets[this.tileCount] = total;
                this.pixelData = new byte[total];
                stream.read(this.pixelData, 0, total);
                stream.close();
            } else {
                // The array holds one atlas, and drawRow only uses frames[0].
                this.frames = new ImageBox[1];
                this.frames[0] = PackedResourceStream.readImage(section);
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    final void reset() {
        this.cursor = 0;
    }

    /**
     * Combines an entry's 3-bit orientation with an outer transform. Bit 1 flips x, bit 2 flips y,
     * and bit 4 is the quarter turn that drawRow applies after the flips. Without a turn in base,
     * the bits simply XOR. With one, an outer flip toggles the other flip bit, and two quarter
     * turns make a half turn: base 4 with transform 4 gives 4 ^ 7 = 3.
     */
    private static int transformFlags(int base, int transform) {
        if ((base & 4) == 0) {
            return base ^ transform;
        }
        if ((transform & 1) != 0) {
            base ^= 2;
        }
        if ((transform & 2) != 0) {
            base ^= 1;
        }
        if ((transform & 4) != 0) {
            base ^= 7;
        }
        return base;
    }

    /**
     * Resolves a group slot to its row and draws that row shifted by the slot's signed dx and dy,
     * combining the slot orientation with the caller's transform. dx and dy are added as stored,
     * whatever the transform.
     */
    final void drawGroupTile(int group, int offset, int baseX, int baseY, int transform) {
        int index = this.groupStarts[group] + offset;
        this.drawRow(this.tileIds[index] & 65535, baseX + this.tileDx[index], baseY + this.tileDy[index], TileGraphic.transformFlags(this.tileFlags[index] & 7, transform));
    }

    /**
     * Walks the entries of one row. With a nonzero transform, each entry is repositioned around
     * the row origin and its orientation combined with the transform before it is drawn or
     * measured.
     */
    final void drawRow(int row, int baseX, int baseY, int transform) {
        // Entry count comes from the prefix sums.
        int total = this.rowStarts[row + 1] - this.rowStarts[row];
        int i = 0;
        while (i < total) {
            int x = this.entryX[this.rowStarts[row] + i];
            int y = this.entryY[this.rowStarts[row] + i];
            int index = this.entryIndex[this.rowStarts[row] + i] & 65535;
            int entryFlag = this.entryFlags[this.rowStarts[row] + i] & 7;
            if ((transform & 7) != 0) {
                int extentX;
                int extentY;
                // An entry that is itself quarter-turned spans its tile's height horizontally.
                if ((entryFlag & 4) == 0) {
                    extentX = this.pixelWidths[index] & 255;
                    extentY = this.pixelHeights[index] & 255;
                } else {
                    extentX = this.pixelHeights[index] & 255;
                    extentY = this.pixelWidths[index] & 255;
                }
                if ((transform & 1) != 0) {
                    // Mirrors the entry's span about the origin: x = 4 with extent 8 covers 4..12
                    // and becomes -12, covering -12..-4.
                    x = -x - extentX;
                }
                if ((transform & 2) != 0) {
                    y = -y - extentY;
                }
                // Applied after the flips: with extentY 8, a point at (2, 3) moves to (-11, 2).
                if ((transform & 4) != 0) {
                    int tmp = x;
                    x = -y - extentY;
                    y = tmp;
                }
                entryFlag = TileGraphic.transformFlags(entryFlag, transform);
            }
            int flags = entryFlag;
            int drawY = baseY + y;
            int drawX = baseX + x;
            // Pass 0 draws. Kind-1 tiles that are markers, helpers or tile 184 are replaced by
            // other sprite sets and never drawn from the atlas.
            if (renderPass == 0) {
                int width = this.pixelWidths[index] & 255;
                int height = this.pixelHeights[index] & 255;
                if (this.format == 0) {
                    if (this.frames != null) {
                        ImageBox frame = this.frames[0];
                        int srcX = this.xOffsets[index] & 65535;
                        int srcY = this.yOffsets[index] & 65535;
                        if (this.kind == 1 && Sprite.isHelperTile(index)) {
                            // Helper tiles map to rows of sprite set 4 in blocks of four per
                            // lastIndex: tile 12 with lastIndex 2 draws row 1 + 8 = 9. With
                            // lastIndex -1, nothing is drawn.
                            int spriteIndex = lastIndex != -1 && Sprite.isHelperTile(index) ? 0 + (index - 11) + (lastIndex << 2) : -1;
                            if (spriteIndex >= 0) {
                                Codec.sprites[4].drawRow(spriteIndex, drawX, drawY, flags);
                            }
                            ++i;
                            continue;
                        }
                        if (this.kind == 1 && Sprite.isMarkerTile(index)) {
                            // A negative result means the tile has no marker under currentId, and
                            // nothing is drawn.
                            int markerIndex = Sprite.spriteIndexOf(index, currentId);
                            if (markerIndex >= 0) {
                                int offsetX = 0;
                                int offsetY = 0;
                                // Marker rows 79 to 81 sit 8 pixels lower and 10 pixels to the
                                // left, or 10 to the right when flipped horizontally.
                                if (markerIndex >= 79 && markerIndex < 82) {
                                    offsetX = -10;
                                    if ((flags & 1) != 0) {
                                        offsetX = 10;
                                    }
                                    offsetY = 8;
                                }
                                if (currentId == 12 || currentId == 30) {
                                    // The marker row's entry 3 serves as the anchor for id 12, and
                                    // entry 2 for id 30.
                                    int anchorNode = 3;
                                    if (currentId == 30) {
                                        anchorNode = 2;
                                    }
                                    TileGraphic spriteSet = Codec.sprites[2];
                                    int node = spriteSet.rowStarts[markerIndex] + anchorNode;
                                    // anchor point of the marker, mirrored when the tile is flipped horizontally
                                    scratchPoints[0] = spriteSet.entryX[node] + (drawX + offsetX);
                                    scratchPoints[1] = spriteSet.entryY[node] + (drawY + offsetY);
                                    if ((flags & 1) == 1) {
                                        // Reflects about the marker origin: origin 100 and anchor
                                        // 107 give 93.
                                        scratchPoints[0] = 2 * (drawX + offsetX) - scratchPoints[0];
                                    }
                                    Sprite.spriteX = scratchPoints[0];
                                    Sprite.spriteY = scratchPoints[1];
                                }
                                Codec.sprites[2].drawRow(markerIndex, drawX + offsetX, drawY + offsetY, flags);
                            }
                            ++i;
                            continue;
                        }
                        if (this.kind == 1 && index == 184) {
                            // Alternates slots 0 and 1 of group 19 in sprite set 5 with the parity
                            // of the frame counter.
                            int cycle = Codec.frameCounter % 2;
                            Codec.sprites[5].drawGroupTile(19, cycle, drawX, drawY, 0);
                            ++i;
                            continue;
                        }
                        if (frame != null) {
                            // Copies the tile's region from the atlas, turned by the cornerOrder
                            // code; 20 is the anchor code passed along with the target point.
                            canvas.drawImage(frame, srcX, srcY, width, height, cornerOrder[flags], drawX, drawY, 20);
                        }
                    }
                } else {
                    // Format 1 decodes a fresh pixel array with palette 0 on every draw. A
                    // quarter-turned tile swaps width and height, both as scan length and as size.
                    int[] pixels = this.decodeTile(index, flags, 0);
                    if ((flags & 4) == 0) {
                        canvas.drawPixels(pixels, width, drawX, drawY, width, height);
                    } else {
                        canvas.drawPixels(pixels, height, drawX, drawY, height, width);
                    }
                }
            } else if (renderPass != 2 && renderPass == 1) {
                int width = this.pixelWidths[index] & 255;
                int height = this.pixelHeights[index] & 255;
                // Bounds use the turned size.
                if ((flags & 4) != 0) {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }
                // Kind-1 entries that pass 0 would swap for a marker or helper sprite are left out
                // of the bounds.
                if (this.kind != 1 || (Codec.sprites[2] == null || Sprite.spriteIndexOf(index, currentId) < 0) && (!Sprite.isHelperTile(index) || lastIndex < 0)) {
                    Codec.unionRect(scratchPoints, scratchPoints, Codec.setRect(Codec.scratchRect, drawX, drawY, width, height));
                }
            }
            ++i;
        }
    }

    /**
     * A value of -1 turns helper tiles off.
     */
    static void setLastIndex(int value) {
        lastIndex = value;
    }

    /**
     * Measures a row's extent under an orientation without drawing. The pass is forced to 1 and
     * then restored, and the result is the shared scratchPoints, valid only until the next
     * measurement or marker draw.
     */
    final int[] renderTile(int row, int ignored, int orientation) {
        // Seeds the buffer with plus and minus 2^30 before the entries are unioned in.
        Codec.setRect(scratchPoints, 1073741824, 1073741824, -1073741824, -1073741824);
        int savedPass = renderPass;
        renderPass = 1;
        this.drawRow(row, 0, 0, orientation);
        renderPass = savedPass;
        return scratchPoints;
    }

    /**
     * Slot count of a group, from the prefix sums; group must be below groupCount.
     */
    final int groupSize(int group) {
        return this.groupStarts[group + 1] - this.groupStarts[group];
    }

    /**
     * Returns a slot's attribute byte as an unsigned value from 0 to 255.
     */
    final int tileFlag(int group, int offset) {
        return this.tileAttrs[this.groupStarts[group] + offset] & 255;
    }

    /**
     * Returns the row number that drawGroupTile would draw for this slot.
     */
    final int tileId(int group, int offset) {
        return this.tileIds[this.groupStarts[group] + offset] & 65535;
    }

    /**
     * Decodes one format-1 tile into a new ARGB array laid out in the output orientation, which is
     * height wide when bit 4 is set. Pixels the decoder doesn't write stay 0. The clip covers the
     * whole tile, so x1 and y1 are 0.
     */
    final int[] decodeTile(int idx, int orient, int paletteIndex) {
        int width = this.pixelWidths[idx] & 255;
        int height = this.pixelHeights[idx] & 255;
        int[] palette = this.colorTables[paletteIndex];
        int[] pixels = new int[width * height];
        int outW = width;
        int outH = height;
        if ((orient & 4) != 0) {
            outW = height;
            outH = width;
        }
        clipX = 0;
        clipY = 0;
        clipWidth = outW;
        clipHeight = outH;
        int x1 = 0;
        int y1 = 0;
        int x2 = outW;
        int y2 = outH;
        int mode = this.pixelEncoding;
        byte[] data = this.pixelData;
        int srcPos = this.pixelOffsets[idx];
        // A zero-sized tile returns the empty array untouched.
        if (x2 - x1 > 0 && y2 - y1 > 0) {
            int pos = 0;
            int dpos = 0;
            int spanLen = 0;
            int spanStep = 0;
            int rowSkip = 0;
            int srcSkip = 0;
            // Each case sets where writing starts (dpos), the step per source pixel (spanStep),
            // the correction after each source line (rowSkip), the number of source lines
            // (spanLen) and the source start. Because the clip spans the whole tile, pos and
            // srcSkip come out 0 in every case.
            switch (orient) {
                case 0: {
                    dpos = y1 * outW + x1;
                    spanStep = 1;
                    rowSkip = outW - (x2 - x1);
                    pos = y1 * width + x1;
                    srcSkip = width - (x2 - x1);
                    spanLen = y2 - y1;
                    break;
                }
                case 1: {
                    // For width 4 and height 2, the first line fills 3, 2, 1, 0; then dpos goes
                    // from -1 to -1 + 8 = 7 and the second line fills 7 down to 4.
                    dpos = y1 * outW + x1 + (x2 - x1) - 1;
                    spanStep = -1;
                    rowSkip = outW + (x2 - x1);
                    pos = y1 * width + width - x1 - (x2 - x1);
                    srcSkip = width - (x2 - x1);
                    spanLen = y2 - y1;
                    break;
                }
                case 2: {
                    dpos = (y1 + (y2 - y1) - 1) * outW + x1;
                    spanStep = 1;
                    rowSkip = -outW - (x2 - x1);
                    pos = (height - y1 - (y2 - y1)) * width + x1;
                    srcSkip = width - (x2 - x1);
                    spanLen = y2 - y1;
                    break;
                }
                case 3: {
                    dpos = (y1 + (y2 - y1) - 1) * outW + x1 + (x2 - x1) - 1;
                    spanStep = -1;
                    rowSkip = -outW + (x2 - x1);
                    pos = (height - y1 - (y2 - y1)) * width + width - x1 - (x2 - x1);
                    srcSkip = width - (x2 - x1);
                    spanLen = y2 - y1;
                    break;
                }
                case 4: {
                    dpos = y1 * outW + x1 + (x2 - x1) - 1;
                    spanStep = outW;
                    rowSkip = -(y2 - y1) * outW - 1;
                    pos = (height - x1 - (x2 - x1)) * width + y1;
                    srcSkip = width - (y2 - y1);
                    spanLen = x2 - x1;
                    break;
                }
                case 5: {
                    dpos = (y1 + (y2 - y1) - 1) * outW + x1 + (x2 - x1) - 1;
                    spanStep = -outW;
                    rowSkip = (y2 - y1) * outW - 1;
                    pos = (height - x1 - (x2 - x1)) * width + width - y1 - (y2 - y1);
                    srcSkip = width - (y2 - y1);
                    spanLen = x2 - x1;
                    break;
                }
                case 6: {
                    dpos = y1 * outW + x1;
                    spanStep = outW;
                    rowSkip = -(y2 - y1) * outW + 1;
                    pos = x1 * width + y1;
                    srcSkip = width - (y2 - y1);
                    spanLen = x2 - x1;
                    break;
                }
                case 7: {
                    dpos = (y1 + (y2 - y1) - 1) * outW + x1;
                    spanStep = -outW;
                    rowSkip = (y2 - y1) * outW + 1;
                    pos = x1 * width + width - y1 - (y2 - y1);
                    srcSkip = width - (y2 - y1);
                    spanLen = x2 - x1;
                }
            }
            // Source pixels per line, equal to width because srcSkip is 0.
            int hRun = width - srcSkip;
            switch (mode) {
                case 17: 
                case 18: 
                case 19: 
                case 20: 
                case 21: 
                case 22: 
                case 23: 
                case 24: {
                    // packed palette indices of 1 to 8 bits each
                    int bits = mode - 17 + 1;
                    // For example, mode 20 gives 4 bits and a mask of 15.
                    int mask = (1 << bits) - 1;
                    int bitOffset = pos * bits;
                    int srcPtr = srcPos + (bitOffset >> 3);
                    int bitPos = 8 - (bitOffset & 7);
                    int value = data[srcPtr++] << bitPos - bits;
                    int row = 0;
                    while (row < spanLen) {
                        for (int col = 0; col < hRun; ++col) {
                            int argb = value >> (bitPos -= bits) & mask;
                            // bitPos counts the bits of value still unread. When it goes negative,
                            // the next byte is appended and the index is read again.
                            if (bitPos < 0) {
                                bitPos += 8;
                                value = value << 8 | data[srcPtr++] & 255;
                                argb = value >> bitPos & mask;
                            }
                            argb = palette[argb];
                            // Only colours with the top alpha bit set are written, so a palette
                            // entry such as 0x00FF00FF leaves the pixel at 0.
                            if (argb < 0) {
                                pixels[dpos] = argb;
                            }
                            dpos += spanStep;
                        }
                        if (++row >= spanLen) break;
                        dpos += rowSkip;
                        // Skips the unused source pixels at the end of each line; since srcSkip is
                        // 0 here, this only realigns the bit reader.
                        if ((bitPos -= bits * srcSkip) >= 0) continue;
                        srcPtr += Math.abs(bitPos) >> 3;
                        bitPos = -(Math.abs(bitPos) & 7) + 8;
                        value = (data[srcPtr - 1] & 255) << 8 | data[srcPtr++] & 255;
                        value <<= bitPos - bits;
                    }
                    break;
                }
                case 50: {
                    // run-length encoded palette indices
                    int colorIndex = 0;
                    // run carries the remaining repeat count minus one across line ends; -1 means
                    // no run is pending.
                    int run = -1;
                    while (pos > 0) {
                        int value = data[srcPos++] & 255;
                        if ((value & 128) != 0) {
                            colorIndex = data[srcPos++] & 255;
                            int length = value & 127;
                            if (length + 1 > pos) {
                                run = length - pos;
                                pos = 0;
                                continue;
                            }
                            run = -1;
                            pos -= length + 1;
                            continue;
                        }
                        run = -1;
                        --pos;
                    }
                    int row = 0;
                    while (true) {
                        int col = hRun;
                        // Finishes a run that was split at the end of the previous line.
                        if (run >= 0) {
                            int count = run + 1;
                            if (count > hRun) {
                                run -= hRun;
                                count = hRun;
                                col = 0;
                            } else {
                                col = hRun - count;
                                run = -1;
                            }
                            int argb = palette[colorIndex];
                            while (count > 0) {
                                pixels[dpos] = argb;
                                --count;
                                dpos += spanStep;
                            }
                        }
                        while (col > 0) {
                            int value = data[srcPos++] & 255;
                            if ((value & 128) != 0) {
                                colorIndex = data[srcPos++] & 255;
                                int length = value & 127;
                                int count = length + 1;
                                // Splits a run at the line end: code 0x83 with colour 9 and 2
                                // columns left writes 2 pixels and leaves run at 1, so 2 more
                                // pixels start the next line.
                                if (count > col) {
                                    run = length - col;
                                    count = col;
                                    col = 0;
                                } else {
                                    col -= count;
                                    run = -1;
                                }
                                int argb = palette[colorIndex];
                                while (count > 0) {
                                    pixels[dpos] = argb;
                                    --count;
                                    dpos += spanStep;
                                }
                                continue;
                            }
                            pixels[dpos] = palette[value];
                            dpos += spanStep;
                            run = -1;
                            --col;
                        }
                        if (++row >= spanLen) break;
                        dpos += rowSkip;
                        // With srcSkip at 0 and run at least -1, skip is never positive, so no
                        // source bytes are skipped between lines.
                        int skip = srcSkip - (run + 1);
                        if (skip <= 0) {
                            run -= srcSkip;
                            continue;
                        }
                        do {
                            int value = data[srcPos++] & 255;
                            if ((value & 128) != 0) {
                                colorIndex = data[srcPos++] & 255;
                                int length = value & 127;
                                if (length + 1 > skip) {
                                    run = length - skip;
                                    skip = 0;
                                } else {
                                    run = -1;
                                    skip -= length + 1;
                                }
                            } else {
                                run = -1;
                                --skip;
                            }
                        } while (skip > 0);
                    }
                    break;
                }
                case 51: {
                    // run-length encoded palette indices mixed with literal runs
                    if (renderPass != 0) break;
                    int colorIndex = 0;
                    int run = -1;
                    // copy records whether a carried-over run is literal indices (1) or one
                    // repeated colour (0).
                    int copy = 0;
                    while (pos > 0) {
                        int value = data[srcPos++] & 255;
                        if ((value & 128) != 0) {
                            colorIndex = data[srcPos++] & 255;
                            int length = value & 127;
                            if (length + 1 > pos) {
                                run = length - pos;
                                pos = 0;
                                continue;
                            }
                            run = -1;
                            pos -= length + 1;
                            continue;
                        }
                        // A byte without the top bit announces value + 1 literal index bytes: byte
                        // 2 is followed by three indices.
                        if (value + 1 > pos) {
                            run = value - pos;
                            srcPos += pos;
                            pos = 0;
                            copy = 1;
                            continue;
                        }
                        run = -1;
                        pos -= value + 1;
                        srcPos += value + 1;
                    }
                    int row = 0;
                    while (true) {
                        int col = hRun;
                        if (run >= 0) {
                            int count = run + 1;
                            if (count > hRun) {
                                run -= hRun;
                                count = hRun;
                                col = 0;
                            } else {
                                col = hRun - count;
                                run = -1;
                            }
                            if (copy != 0) {
                                while (count > 0) {
                                    // The literal remainder is read straight from the source
                                    // stream.
                                    pixels[dpos] = palette[data[srcPos++] & 255];
                                    --count;
                                    dpos += spanStep;
                                }
                            } else {
                                int argb = palette[colorIndex];
                                while (count > 0) {
                                    pixels[dpos] = argb;
                                    --count;
                                    dpos += spanStep;
                                }
                            }
                        }
                        while (col > 0) {
                            int value = data[srcPos++] & 255;
                            if ((value & 128) != 0) {
                                colorIndex = data[srcPos++] & 255;
                                int length = value & 127;
                                int count = length + 1;
                                if (count > col) {
                                    run = length - col;
                                    count = col;
                                    col = 0;
                                } else {
                                    col -= count;
                                    run = -1;
                                }
                                int argb = palette[colorIndex];
                                while (count > 0) {
                                    pixels[dpos] = argb;
                                    --count;
                                    dpos += spanStep;
                                }
                                copy = 0;
                                continue;
                            }
                            copy = 1;
                            int count = value + 1;
                            if (count > col) {
                                run = value - col;
                                count = col;
                                col = 0;
                            } else {
                                col -= count;
                                run = -1;
                            }
                            while (count > 0) {
                                pixels[dpos] = palette[data[srcPos++] & 255];
                                --count;
                                dpos += spanStep;
                            }
                        }
                        if (++row >= spanLen) break;
                        dpos += rowSkip;
                        int skip = srcSkip - (run + 1);
                        if (skip <= 0) {
                            run -= srcSkip;
                            continue;
                        }
                        do {
                            int value = data[srcPos++] & 255;
                            if ((value & 128) != 0) {
                                colorIndex = data[srcPos++] & 255;
                                value &= 127;
                            }
                            if (value + 1 > skip) {
                                run = value - skip;
                                skip = 0;
                            } else {
                                run = -1;
                                skip -= value + 1;
                            }
                        } while (skip > 0);
                    }
                    break;
                }
            }
        }
        return pixels;
    }

    static {
        // Indexed by the 3-bit orientation. Entries 1 and 2 trade places, so flag 1 hands
        // drawImage code 2, and the quarter-turned entries 4 to 7 are reordered as well.
        cornerOrder = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
    }
}
