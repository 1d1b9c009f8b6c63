/*
 * Draws the game screen for each phase and offers the shared number and geometry helpers that
 * drawing and game logic use. drawScreen starts from currentPhase, renders the world, then
 * overlays the minimap, HUD, panels, inventory grid or speech bubbles, and finally clears
 * dirtyFlags. The text helpers share the scratch buffers currentMenu2, chatBox and bodySizes, so
 * any text taken from them is only valid until the next helper call. The trigonometry works in
 * fixed point: sinFixed and cosFixed use whole degrees and a 16.16 sine table, while atan2Fixed
 * maps a full turn to 0..0xffff.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

// Screen drawing for menus, panels and the HUD, plus fixed-point trigonometry, square roots,
// random numbers and rectangle helpers. Members such as drawMinimap, drawHud, drawHud2,
// drawPanel, getLabel and isSpecialKey belong to this class but are declared elsewhere.
public final class Codec
    implements Tables, Listener
{

    private static void drawTextLine(int index, int x, int y, int col)
    {
        // Looks up the glyph text for index into the shared currentMenu2 buffer, which is
        // overwritten each call, then draws it at (x, y) with col as the last drawText argument.
        currentMenu2 = DataTable.glyphForIndex(index, currentMenu2);
        DataTable.drawText(currentMenu2, x, y, col);
    }

    private static void drawTextLineWithLabel(int index, int x, int y, int col, Object labelOrFontToken)
    {
        // The font state must be applied before the glyph lookup and draw, so that both use the
        // font given by the token.
        DataTable.applyFontState(labelOrFontToken);
        currentMenu2 = DataTable.glyphForIndex(index, currentMenu2);
        DataTable.drawText(currentMenu2, x, y, col);
    }

    public static void drawCanvasAt(PackedText pkTxt, int x, int y, int anchor)
    {
        DataTable.drawText(pkTxt, x, y, 17);
    }

    public static void drawCanvasWithLabel(PackedText pkTxt, int canvasHeight, int dumpRectIndex, int y, Object labelOrFontToken)
    {
        DataTable.applyFontState(labelOrFontToken);
        DataTable.drawText(pkTxt, canvasHeight, dumpRectIndex, y);
    }


    private static int measureTextLine(int index, int measureRectIndex, int x, int canvasWidth, int baseY, Object labelOrFontToken)
    {
        // The second and third arguments are passed straight through to drawLines. Callers pass
        // screen coordinates in them even though the parameter names differ.
        currentMenu2 = DataTable.glyphForIndex(index, currentMenu2);

        return measureCanvasWithLabel(currentMenu2, measureRectIndex, x, canvasWidth, baseY, labelOrFontToken);
    }

    private static int measureCanvasWithLabel(PackedText pktxt, int measureRectIndex, int x, int canvasWidth, int baseY, Object labelOrFontToken)
    {
        DataTable.applyFontState(labelOrFontToken);
        return measureCanvas(pktxt, measureRectIndex, x, canvasWidth, baseY);
    }

    // Wraps the text to the given width, draws its lines and returns the height they take.
    public static int measureCanvas(PackedText pktxt, int measureRectIndex, int x, int canvasWidth, int baseY)
    {
        // bodySizes is reused and may be replaced by wrapText. After this call, element 0 holds
        // the number of wrapped lines.
        bodySizes = DataTable.wrapText(pktxt, bodySizes, canvasWidth, (short) 124);
        DataTable.drawLines(pktxt, bodySizes, 1, bodySizes[0], measureRectIndex, x, baseY);
        // The height is the number of lines times the line height of the current font; for
        // example, 3 lines at 12 px return 36.
        return bodySizes[0] * DataTable.getLineHeight();
    }

    // -- Sprites --

    public static void ensureSprite(int n)
    {
        // Creates the sprite on first use only. n must be a valid index into sprites, and
        // releaseSprite resets the slot so it can be created again.
        if (sprites[n] == null)
            sprites[n] = new TileGraphic(n);
    }

    private static void redrawPanel()
    {
        // Does nothing when no panel is active; otherwise sets a 240x288 clip.
        if (activePanel != null)
            activePanel.setClip(0, 0, 240, 288);
    }

    public static void fillIntArray(int a[], int i)
    {
        // Fills the array with zero using doubling copies: each pass copies the filled prefix onto
        // the next stretch, so only about log2(length) copies are made.
        int k = a.length;
        if (k > 0)
            a[0] = 0;
        // With length 5, the copies cover 1 element, then 2, then the last 1, with j going 1, 2,
        // 4.
        for (int j = 1; j < k; j += j)
            System.arraycopy(a, 0, a, j, k - j >= j ? j : k - j);
    }

    public static void fillByteArray(byte a[], byte byte0)
    {
        // Writes byte0 once, then doubles the filled region the same way as fillIntArray; an empty
        // array is left untouched.
        int k = a.length;
        if (k > 0)
            a[0] = byte0;
        for (int j = 1; j < k; j += j)
            System.arraycopy(a, 0, a, j, k - j >= j ? j : k - j);
    }

    private static void drawPanelRegion(Painter painter, int color, int x, int y, int width, int height)
    {
        int savedHeight;
        savedHeight = painter.getClipHeight();
        // Calls strokeRect in the given colour; the colours passed here carry a top byte of 0xbf
        // or 0xff.
        painter.setColor(color);
        painter.strokeRect(x, y, width, height);
        painter.setColor(savedHeight);
    }
    
    private static void drawPanelRegionAlt(Painter painter, int color, int x, int y, int width, int height)
    {
        int savedHeight;
        savedHeight = painter.getClipHeight();
        // Same as drawPanelRegion, but draws with strokeArc and a corner size of 10 by 10.
        painter.setColor(color);
        painter.strokeArc(x, y, width, height, 10, 10);
        painter.setColor(savedHeight);
    }
    
    public static int[] setRect(int[] rect, int x, int y, int width, int height)
    {
        // Stores edges, not size: slots 2 and 3 hold right and bottom. For example, (5, 5, 10, 20)
        // becomes {5, 5, 15, 25}. The same array is returned.
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + width;
        rect[3] = y + height;
        return rect;
    }

    public static void unionRect(int[] rectOut, int[] rectA, int[] rectB)
    {
        // Each output slot reads only the same slot of both inputs, so rectOut may be the same
        // array as rectA or rectB.
        rectOut[0] = Math.min(rectA[0], rectB[0]);
        rectOut[1] = Math.min(rectA[1], rectB[1]);
        rectOut[2] = Math.max(rectA[2], rectB[2]);
        rectOut[3] = Math.max(rectA[3], rectB[3]);
    }

    public static short[] readShortArray(PackedResourceStream in, int swapInts, short[] dataParam, int length) throws IOException
    {
        // Reads swapInts shorts into a new array; when swapInts is zero or less, dataParam is
        // returned unchanged and nothing is read.
        if (swapInts > 0)
        {
            dataParam = new short[swapInts];
            for (int i = 0; i < swapInts; i++)
                dataParam[i] = in.readShort();

        }
        return dataParam;
    }

    public static void releaseSprite(int n)
    {
        if (sprites[n] == null)
        {
            return;
        } else
        {
            // Frees the sprite's arrays before clearing the slot. A slot that is already empty is
            // left alone.
            sprites[n].releaseArrays();
            sprites[n] = null;
            return;
        }
    }


    public static int sinFixed(int angle)
    {
        // Wraps negative degrees into range: -30 % 360 is -30, so the angle becomes 330.
        if (angle < 0)
        {
            angle = 360 + angle % 360;
        }
        if (angle > 360)
        {
            angle %= 360;
        }
        // Folds each quadrant onto the 0..90 table by symmetry: for example, 120 reads entry 60
        // and 200 reads entry 20 negated. Exactly 360 reads entry 0.
        if (angle <= 90)
        {
            return flagTable[angle];
        }
        if (angle <= 180)
        {
            return -flagTable[180 - angle];
        }
        if (angle <= 270)
        {
            return -flagTable[angle - 180];
        } else
        {
            return flagTable[360 - angle];
        }
    }

    public static int cosFixed(int angle)
    {
        if (angle < 0)
        {
            // For negative angles, 360 minus a negative remainder exceeds 360, so the next step
            // reduces it; -30 becomes 390 and then 30, which gives the same cosine because cosine
            // is even.
            angle = 360 - angle % 360;
        }
        if (angle > 360)
        {
            angle %= 360;
        }
        // Cosine reads the sine table shifted by 90: for example, 30 reads entry 60 and 300 reads
        // entry 30 negated.
        if (angle <= 90)
        {
            return flagTable[90 - angle];
        }
        if (angle <= 180)
        {
            return flagTable[angle - 90];
        }
        if (angle <= 270)
        {
            return -flagTable[270 - angle];
        } else
        {
            return -flagTable[angle - 270];
        }
    }

    public static final int randomBelow(int i)
    {
        // i must be nonzero, or the modulo throws ArithmeticException.
        return Math.abs(random.nextInt()) % i;
    }

    public static int randomInRangeInclusive(int min, int max)
    {
        if (max == min)
        {
            return min;
        } else
        {
            // Both ends are included, so the span is max - min + 1: with min 2 and max 4, the
            // result is 2, 3 or 4.
            return min + Math.abs(random.nextInt()) % ((max - min) + 1);
        }
    }

    public static int randomInRangeExclusive(int min, int max)
    {
        if (max == min)
        {
            return min;
        } else
        {
            // max itself is never returned: with min 2 and max 4, the result is 2 or 3. max must
            // not be below min.
            return min + Math.abs(random.nextInt()) % (max - min);
        }
    }

    public static void resetBounds(int minMax[])
    {
        // Sets the minimums high and the maximums low, so the first point compared replaces all
        // four. The layout is {minX, minY, maxX, maxY}, matching setRect.
        minMax[0] = 1024;
        minMax[1] = 1024;
        minMax[2] = -1024;
        minMax[3] = -1024;
    }

    public static int clampValue(int value, int max)
    {
        // Limits value to 0..max; for example, -3 gives 0 and 12 with max 10 gives 10.
        if (value < 0)
        {
            return 0;
        }
        if (value > max)
        {
            return max;
        } else
        {
            return value;
        }
    }

    // Normalizes a 16.16 fixed-point vector in place and returns its former length.
    public static int normalizeVector(int v[])
    {
        int x = v[0];
        int y = v[1];
        int mag;
        // Only the integer parts are used for the length, so the integer parts must keep x*x + y*y
        // within int range.
        x >>= 16;
        y >>= 16;
        // For example, (3<<16, 4<<16) gives sqrt(25) = 5 and mag = 5<<16. Each component then
        // becomes (c<<16)/mag, so x becomes 39321 (0.6). The function returns 327680.
        mag = sqrtInt(x * x + y * y) << 16;
        // A zero length leaves the vector unchanged and returns 0.
        if (mag != 0)
        {
            v[0] = (int) (((long) v[0] << 16) / mag);
            v[1] = (int) (((long) v[1] << 16) / mag);
        }
        return mag;
    }

    public static int vectorLength(int x, int y)
    {
        // Squares in long, so components up to int range do not overflow; the result is the
        // integer root from sqrtLong.
        return (int) sqrtLong((long) x * (long) x + (long) y * (long) y);
    }

    // Newton iteration; stops once the estimate no longer converges.
    public static long sqrtLong(long x)
    {
        if (x == 0L)
            return 0L;
        // Starts from half of x and returns as soon as a step fails to shrink the change. For x =
        // 10, the guess goes 5, then 3, then 3 with a change of 0, and the next change of 0 is not
        // smaller, so it returns 3.
        long guess = x + 1L >> 1;
        long lastDelta = guess;
        while (true)
        {
            // Keeps the division from seeing a zero guess when x is 1.
            if (guess == 0L)
                guess = 1L;
            long next = guess + x / guess >> 1;
            long delta = Math.abs(next - guess);
            if (delta >= lastDelta)
                return guess;
            lastDelta = delta;
            guess = next;
        }
    }

    public static int sqrtInt(int x)
    {
        if (x == 0)
            return 0;
        // Same Newton loop as sqrtLong, but in int arithmetic.
        int guess = x + 1 >> 1;
        long lastDelta = guess;
        while (true)
        {
            if (guess == 0)
                guess = 1;
            int next = guess + x / guess >> 1;
            int delta = Math.abs(next - guess);
            if (delta >= lastDelta)
                return guess;
            lastDelta = delta;
            guess = next;
        }
    }

    public static int angleOf(int x, int y)
    {
        // A zero x skips the hypotenuse and returns 0 for y of zero or more, and 180 otherwise.
        if (x == 0)
        {
            if (y >= 0)
            {
                return 0;
            } else
            {
                return 180;
            }
        }
        // The arguments are swapped into approxHypot, which does not matter because it is
        // symmetric. The ratio y/h below is a 16.16 fraction passed to findAngleIndex.
        int h = approxHypot(y, x);
        if (h == 0)
            return 0;
        // The signs of x and y choose the quadrant: the first branch returns plus or minus the
        // table angle, and the lower half is offset from 180 or -180.
        if (y >= 0)
        {
            if (x > 0)
                return findAngleIndex(Math.abs((y << 16) / h));
            else
                return -findAngleIndex(Math.abs((y << 16) / h));
        }
        if (x > 0)
            return 180 - findAngleIndex(Math.abs((y << 16) / h));
        else
            return findAngleIndex(Math.abs((y << 16) / h)) - 180;
    }

    // Approximates sqrt(x*x + y*y) with shifts only.
    public static int approxHypot(int x, int y)
    {
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        int a;
        int b;
        if (x < y)
        {
            a = y;
            b = x;
        } else
        {
            a = x;
            b = y;
        }
        // Weights the larger side by (256+8-16-2)/256 = 246/256 and the smaller by
        // (128-32+8-2)/256 = 102/256. For example, (3, 4) gives (984 + 306) >> 8 = 5.
        return (a << 8) + (a << 3) - (a << 4) - (a << 1) + (b << 7) - (b << 5) + (b << 3) - (b << 1) >> 8;
    }

    private static int findAngleIndex(long x)
    {
        // Ratios of 1.0 or more give 0 and ratios of zero or less give 90; anything else is
        // matched against the neighbours of each table entry, and -1 is returned when no entry
        // matches.
        if (x >= 65536L)
            return 0;
        if (x <= 0L)
            return 90;
        int len = flagTable.length - 1;
        for (int i = 1; i < len; i++)
            if (flagTable[i - 1] > x && flagTable[i + 1] < x)
                return i;

        return -1;
    }

    public static boolean circleIntersectsRect(int rectX, int rectY, int rectWidth, int rectHeight, int circleCenterX, int circleCenterY, int circleRadius)
    {
        // Adds the squared distance along each axis from the circle centre to the rectangle, using
        // zero when the centre lies within that axis span.
        int mSeparation = 0;

        int mRectRight = rectX + rectWidth;
        int mDeltaFromLeft = circleCenterX - rectX;
        if (circleCenterX > mRectRight)
        {
            int mDeltaFromRight = mDeltaFromLeft - rectWidth;
            mSeparation = mSeparation + mDeltaFromRight * mDeltaFromRight;
        } else if (circleCenterX < rectX)
        {
            mSeparation = mSeparation + mDeltaFromLeft * mDeltaFromLeft;
        }

        int mRectBottom = rectY + rectHeight;
        int mDeltaFromTop = circleCenterY - rectY;
        if (circleCenterY > mRectBottom)
        {
            int mDeltaFromBottom = mDeltaFromTop - rectHeight;
            mSeparation += mDeltaFromBottom * mDeltaFromBottom;
        } else if (circleCenterY < rectY)
        {
            mSeparation += mDeltaFromTop * mDeltaFromTop;
        }

        // The result is true when the squared separation is at most 4, that is, when the centre is
        // within 2 units of the rectangle. For example, a centre 1 right of the right edge and 1
        // below the bottom adds 1 + 1 = 2, which returns true.
        if (mSeparation <= 4)
            return true;
        else
            return false;
    }


    public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
    {
        // Edges that only touch do not count: a = (0, 0, 10, 10) and b = (10, 0, 5, 5) return
        // false because 0 + 10 <= 10.
        if (ay + ah <= by)
        {
            return false;
        }
        if (ay >= by + bh)
        {
            return false;
        }
        if (ax + aw <= bx)
        {
            return false;
        }
        if (ax >= bx + bw)
        {
            return false;
        }
        return true;
    }

    // Returns the angle of (x, y) with a full turn mapped to 0..0xffff.
    static int atan2Fixed(int x, int y)
    {
        // Vectors very near the origin return 0 instead of an unstable ratio.
        if (Math.abs(x) + Math.abs(y) < 6)
        {
            return 0;
        }
        int result;
        // Divides the smaller component by the larger so the ratio stays within plus or minus 1.
        // The other quadrants are offset by 0x4000 (a quarter turn) or 0x8000 (a half turn).
        if (y >= 0)
        {
            if (Math.abs(y) >= Math.abs(x))
            {
                result = atanFixed((int) (((long) x << 16L) / y));
            } else
            {
                result = -atanFixed((int) (((long) y << 16L) / x)) + (x >= 0 ? 0x4000 : -0x4000);
            }
        } else if (Math.abs(y) >= Math.abs(x))
        {
            result = atanFixed((int) (((long) x << 16L) / y)) + 0x8000;
        } else
        {
            result = -atanFixed((int) (((long) y << 16L) / x)) + (x >= 0 ? 0x4000 : -0x4000);
        }
        // Masking wraps negative results into 0..0xffff; for example, -0x4000 becomes 0xc000.
        return result & 0xffff;
    }

    private static int atanFixed(int fixedRatio)
    {
        int result;
        // Ratios beyond plus or minus 1.0 use atan(r) = ±quarter turn - atan(1/r), where
        // 0x100000000 / r is 1/r in 16.16.
        if (fixedRatio > 65536)
        {
            result = 0x4000 - atanPolynomial((int) (0x100000000L / fixedRatio));
        } else if (fixedRatio < -65536)
        {
            result = -16384 - atanPolynomial((int) (0x100000000L / fixedRatio));
        } else
        {
            result = atanPolynomial(fixedRatio);
        }
        return result & 0xffff;
    }

    // Polynomial approximation of atan for a 16.16 fixed-point ratio in [-1, 1].
    private static int atanPolynomial(int fixed)
    {
        // Horner evaluation in x squared, with every product shifted back down by 16 bits.
        int fp2 = (int) (((long) fixed * (long) fixed) >> 16L);
        int fp1 = (int) ((1363L * (long) fp2) >> 16L);
        fp1 -= 5577;
        fp1 = (int) (((long) fp1 * (long) fp2) >> 16L);
        fp1 += 11803;
        fp1 = (int) (((long) fp1 * (long) fp2) >> 16L);
        fp1 -= 21639;
        fp1 = (int) (((long) fp1 * (long) fp2) >> 16L);
        fp1 += 65522;
        // The coefficients sum to about 51472, roughly pi/4 in 16.16. Dividing radians by 411774,
        // about 2*pi in 16.16, converts them to a fraction of a turn, so a ratio of 1.0 gives
        // about 0x2000, an eighth of a turn.
        fp1 = (int) (((long) (int) (((long) fp1 * (long) fixed) >> 16L) << 16L) / 411774L);
        return fp1;
    }
    
    private void drawScreen(Painter g)
    {
        // Phases listed together share the world render and overlays; phases 4 and 14 have their
        // own layouts. Every phase then reaches drawHud2 and the clearing of dirtyFlags.
        switch (currentPhase)
        {
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 15:
        case 16:
            GameWorld.renderGame(g);
            // Mode 17 shows the world alone, with no overlays.
            if (currentMode == 17)
            {
                break;
            }

            // The minimap is drawn while a cancel is pending or while panelOffset is at -52 or
            // above.
            if (cancelPending || (!cancelPending && panelOffset >= -52))
            {
                drawMinimap(g);
            }
            // The compact layout draws two 30 px black strokeRect bars at the top and bottom of
            // the 176x220 screen instead of the HUD.
            if (isCompactLayout)
            {
                g.setColor(0);
                g.strokeRect(0, 0, 176, 30);
                g.strokeRect(0, 190, 176, 30);
            } else
            {
                drawHud(g);
            }
            if (currentPhase == 7 && activeLabel != null)
            {
                drawPanel(g, activeLabel, pendingX, 5, 110, false);
            }
            if (currentPhase == 13 && playerState.attributes[15] == 24 && Sprite.paused && Sprite.firstActor != null)
            {
                // Target coordinates are 16.16 and are shifted down to pixels, then made relative
                // to the camera.
                sprites[6].drawRow(3 + Sprite.firstActor.attributes[3], (Sprite.targetX >> 16) - GameWorld.cameraX, (Sprite.targetY >> 16) - GameWorld.cameraY, 0);
            }
            if (currentPhase == 15)
            {
                DataTable.applyFontState(backgroundImage);
                int lineHeightZ = DataTable.getLineHeight();

                // The info box is 80 px plus one line tall, starting at y 63, and the last text
                // line is placed one line above its bottom.
                int infoHeight = lineHeightZ + 80;
                drawPanelRegion(g, 0xbf051222, 0, 63, 176, infoHeight);
                measureTextLine(212, 88, 103, 163, 3, backBuffer);
                measureTextLine(12, 88, (infoHeight + 63) - lineHeightZ, 163, 3, backgroundImage);

                DataTable.applyFontState(backgroundImage);
                // Glyph 114 is drawn twice, followed by the 1-based activeSlot and then the
                // 1-based currentLevel, built in chatBox.
                currentMenu2 = DataTable.glyphForIndex(114, currentMenu2);
                chatBox.clear();
                chatBox.append(currentMenu2);
                chatBox.append(" ");
                chatBox.append(activeSlot + 1);
                DataTable.drawText(chatBox, 88, 83, 3);
                chatBox.clear();
                chatBox.append(currentMenu2);
                chatBox.append(" ");
                chatBox.append(currentLevel + 1);
                DataTable.drawText(chatBox, 88, 113, 3);
            }
            if (currentPhase == 2)
            {
                int canvasX = 0;
                int canvasY = 0;
                DataTable.applyFontState(backgroundImage);
                // Each set bit i of levelIndex2 shows bubble i, which uses glyph 208 + i. Bit 2 is
                // also skipped while dragDelta is 0.
                for (int i = 0; i < 3; i++)
                {
                    if ((levelIndex2 & 1 << i) == 0 || (i == 1 && currentPhase == 12) || (i == 2 && dragDelta == 0))
                    {
                        continue;
                    }
                    switch (i)
                    {
                    case 0:
                        // Bubble 0 follows the player: its 16.16 position is made relative to the
                        // camera and lifted 42 px above it.
                        canvasX = (playerState.posX >> 16) - GameWorld.cameraX;
                        canvasY = (playerState.posY >> 16) - GameWorld.cameraY - 17 - 25;
                        break;

                    case 1:
                        canvasX = 138;
                        canvasY = 190;
                        break;

                    case 2:
                        canvasX = 88;
                        canvasY = 200;
                        break;
                    }
                    currentMenu2 = DataTable.glyphForIndex(i + 208, currentMenu2);
                    int textWidth = DataTable.getTextWidth(currentMenu2);
                    bodySizes = DataTable.wrapText(currentMenu2, bodySizes, 100, (short) 124);
                    // The box height is the wrapped text height plus 22 px of padding, and the box
                    // sits directly above canvasY.
                    int lineHeightZ = bodySizes[0] * DataTable.getLineHeight();
                    int boxHeight = lineHeightZ + 22;
                    int boxY = canvasY - boxHeight;

                    // keep the bubble inside the 176x220 screen
                    if (textWidth < 100)
                    {
                        // A narrow bubble is centred on its own text width: for example, canvasX
                        // 10 with width 60 gives 10 - 30 < 0, so canvasX becomes 30.
                        if (canvasX - textWidth / 2 < 0)
                        {
                            canvasX = textWidth / 2;
                        }
                        if (boxY - lineHeightZ / 2 < 0)
                        {
                            boxY = lineHeightZ / 2;
                        }
                        if (canvasX - textWidth / 2 + textWidth > 176)
                        {
                            canvasX = 176 - textWidth / 2;
                        }
                        if (boxY - lineHeightZ / 2 + boxHeight > 220)
                        {
                            boxY = 220 + lineHeightZ / 2 - boxHeight;
                        }

                        measureCanvas(currentMenu2, canvasX, boxY + 5, 100, 3);
                        // The tail sprite is placed two lines plus 5 px below the box top.
                        canvasY = boxY + (2 * DataTable.getLineHeight() + 5);
                        sprites[9].drawRow(51, canvasX, canvasY, 0);
                    } else
                    {
                        // Wide text wraps at 100 px, so the bubble is treated as 100 wide and
                        // centred between 50 and 126.
                        if (canvasX - 50 < 0)
                        {
                            canvasX = 50;
                        }
                        if (boxY - lineHeightZ / 2 < 0)
                        {
                            boxY = lineHeightZ / 2;
                        }
                        if (canvasX - 50 + 100 > 176)
                        {
                            canvasX = 126;
                        }
                        if (boxY - lineHeightZ / 2 + boxHeight > 220)
                        {
                            boxY = 220 + lineHeightZ / 2 - boxHeight;
                        }

                        measureCanvas(currentMenu2, canvasX, boxY + 5, 100, 3);
                        canvasY = boxY + (lineHeightZ + 11);
                        sprites[9].drawRow(51, canvasX, canvasY, 0);
                    }
                }

            }
            break;
            
        case 4:
        {
            GameWorld.renderGame(g);
            int x = 0;
            int y = 0;
            g.setColor(0x054f77);
            g.strokeRect(0, 0, 176, 220);
            g.setColor(0x0788ff);
            g.strokeArc(3, 3, 170, 214, 5, 5);
            sprites[9].drawRow(56, 88, 0, 0);
            // Draws a 6x6 grid of 27 px cells with 1 px gaps, starting at (17, 37): item 7 sits in
            // column 1, row 1, at (45, 65).
            for (int i = 0; i <= 35; i++)
            {
                int cellX = 17 + i % 6 * 27 + i % 6;
                int cellY = 37 + (i / 6) * 27 + (i / 6);
                
                sprites[10].drawRow(36, cellX, cellY, 0);
                if (menuCursor == i)
                {
                    x = cellX;
                    y = cellY;
                }
                // Cells with a nonzero count show their icon. The count is printed only when it is
                // positive, and while the player's subType is 25 only items passing isSpecialKey
                // are shown.
                if (itemCounts[currentLevel][i] != 0)
                {
                    if (playerState == null || playerState.subType != 25 || isSpecialKey((byte) i))
                    {
                        sprites[10].drawRow(i, cellX, cellY, 0);
                        chatBox.clear();
                        chatBox.append(" x");
                        if (itemCounts[currentLevel][i] > 0)
                        {
                            chatBox.append(itemCounts[currentLevel][i]);
                            drawCanvasWithLabel(chatBox, cellX - 20, cellY - 18, 0, countLabel);
                        }
                    }
                    if (menuCursor == i)
                    {
                        chatBox.clear();
                        // The selected item's label is written centred along the top edge.
                        chatBox.append(getLabel(i));
                        drawCanvasWithLabel(chatBox, 88, 0, 3, clipHandle);
                    }
                }
            }

            // the selected cell is drawn again on top
            if (itemCounts[currentLevel][menuCursor] != 0)
            {
                // The selected cell gets a frame drawn over it, using frame 37 when the cell holds
                // items and frame 38 when it is empty.
                sprites[10].drawRow(37, x, y, 0);
                sprites[10].drawRow(menuCursor, x, y, 0);
                chatBox.clear();
                chatBox.append(" x");
                if (itemCounts[currentLevel][menuCursor] > 0)
                {
                    chatBox.append(itemCounts[currentLevel][menuCursor]);
                    drawCanvasWithLabel(chatBox, x - 20, y - 18, 0, countLabel);
                }
            } else
            {
                sprites[10].drawRow(38, x, y, 0);
            }
            
            drawHud(g);
            break;
        }

        case 14:
        {
            GameWorld.renderGame(g);
            // While an end turn is requested, bars are drawn over the top and bottom 55 px and the
            // sprite of the pending action is drawn clipped to the band between them.
            if (endTurnRequested)
            {
                drawPanelRegion(g, 0xff051222, 0, 0, 176, 55);
                drawPanelRegion(g, 0xff051222, 0, 165, 176, 55);
            }
            measureTextLine(12, 88, 211, 163, 3, backgroundImage);
            
            if (endTurnRequested)
            {
                Sprite sprite;

                sprite = GameWorld.sprites[GameWorld.pendingAction];
                g.setClip(0, 55, 176, 110);
                sprite.draw2(g);
                // The clip is restored to the full 176x220 screen so that later drawing is not
                // cut.
                g.setClip(0, 0, 176, 220);
               
                DataTable.getTextWidth(currentMenu2);
                
                chatBox.clear();
                chatBox.append(" ");
                // The caption glyph steps with Sprite.frameCounter2, starting from index 88.
                currentMenu2 = DataTable.glyphForIndex(88 + Sprite.frameCounter2, currentMenu2);
                chatBox.append(currentMenu2);

                drawCanvasWithLabel(chatBox, 88, 55, 36, headerLabel);
            } else
            {
                if (cancelPending || (!cancelPending && panelOffset >= -52))
                {
                    drawMinimap(g);
                }
                // The dialog box shows only when auto battle is off and dialog text is set.
                if (!autoBattle && dialogCanvas != null)
                {
                    drawPanelRegion(g, 0xbf051222, 0, 150, 176, 40);
                    DataTable.applyFontState(buttonImageB);
                    measureCanvas(dialogCanvas, 88, 170, 161, 3);
                }
            }
            break;
        }
        }
        
        // The second HUD layer is drawn for every phase, including phases that match no case.
        drawHud2(g);    
        // Marks the screen as redrawn.
        dirtyFlags = 0;
    }

    private static ImageBox dialogCache;
    private static ImageBox centerPiece;

    static int selectedIndex = -1;

    static int[] activeCounts;
    /**
     * Five slots, like colCounts and the first dimension of itemCounts.
     */
    static int[] healthBars = new int[5];
    static int[] colCounts = new int[5];
    /**
     * 36 entries, the same count as the inventory grid cells.
     */
    static int[] cellData = new int[36];
    static byte[] byteBuffer = null;
    static int lastIndex = -1;

    static short difficulty = -1;
    private static short debugMode = 0;
    private static Camera hud;

    public static int frameCounter;

    private static int currentMode;
    static int currentPhase;
    static boolean endTurnRequested;

    private static boolean actionLocked;
    private static boolean animRunning = true;
    private static boolean debugMode2 = false;

    private static short[] cardIndices;
    private static short[] bannerIds;

    static ImageBox activeCanvas;
    static Painter activePanel;

    /**
     * Shared glyph buffer that the text helpers overwrite on each lookup.
     */
    public static PackedText currentMenu2 = null;
    /**
     * Scratch text for counts and captions; it is cleared before each use.
     */
    public static PackedText chatBox;

    // line counts of the last wrapped text; element 0 holds the number of lines
    private static short bodySizes[] = new short[128];

    // font tokens handed to DataTable.applyFontState
    private static Object backBuffer;
    public static Object headerLabel;
    public static Object backgroundImage;
    private static Object clipHandle;
    private static Object countLabel;
    private static Object buttonImageB;

    static TileGraphic[] sprites;

    static Random random = new Random();
    static int[] colorTable = new int[4];
    
    // sine of 0..90 degrees in 16.16 fixed point
    private static int[] flagTable = new int[91];

    /**
     * Two-element scratch array.
     */
    static int[] pairBuffer = new int[2];

    static Sprite playerState;
    public static int levelIndex2 = 0;
    static boolean autoBattle = false;

    private static int dirtyFlags = 0;
   
    static int currentLevel;
    static int activeSlot = -1;
    static int dragDelta = 0;
    
    /**
     * Per-level item counts for the 36 grid cells, indexed by currentLevel and then by the cell.
     * Zero hides an item, and only positive counts are printed.
     */
    static int itemCounts[][] = new int[5][36];
    /**
     * Compared against -52 to decide whether the minimap is drawn.
     */
    private static int panelOffset = 0;

    static boolean cancelPending = false;
    static boolean isCompactLayout = false;
    
    /**
     * Selected grid cell, from 0 to 35; it also indexes itemCounts.
     */
    private static byte menuCursor;

    private static int pendingX;

    static PackedText activeLabel;
    static PackedText dialogCanvas;
}
