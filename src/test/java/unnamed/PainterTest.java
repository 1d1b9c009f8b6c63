/*
 * Draws through the Painter onto a new screen image and reads single pixels back. Each test checks
 * that fills, lines, image regions, RGB arrays and ellipses land where expected, and that
 * neighbouring pixels stay white.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PainterTest {
	private static final int RED = 0xFF0000;
	private static final int GREEN = 0x00FF00;

	private ImageBox box;
	private Painter painter;

	@Before
	public void setUp() {
		Emulator.start();
		box = DataTable.createScreenImage();
		painter = box.getGraphics();
	}

	private int pixel(int x, int y) {
		int[] rgb = new int[1];
		((BitmapImage) box.content).image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off the alpha byte so pixels compare with plain 0xRRGGBB constants.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void strokeRectFillsTheRectangle() {
		painter.setColor(RED);
		painter.fillRectangle(10, 10, 20, 5);
		assertEquals(RED, pixel(10, 10));
		assertEquals(RED, pixel(20, 12));
		assertEquals(RED, pixel(29, 14));
		// A width of 20 from x 10 covers columns 10 through 29, so column 30 stays white.
		assertEquals(0xFFFFFF, pixel(30, 12));
	}

	@Test
	public void drawRectangleDrawsALineBetweenItsEndPoints() {
		painter.setColor(RED);
		painter.drawLineSegment(0, 0, 40, 40);
		assertEquals(RED, pixel(20, 20));
		// Pixel 20,10 lies off the diagonal from 0,0 to 40,40, so it stays white.
		assertEquals(0xFFFFFF, pixel(20, 10));
	}

	@Test
	public void drawImageDrawsARegionOfTheSource() {
		Image source = Image.createImage(8, 8);
		Graphics g = source.getGraphics();
		g.setColor(GREEN);
		g.fillRect(4, 0, 4, 8);
		ImageBox sourceBox = new ImageBox();
		((BitmapImage) sourceBox.content).image = source;
		// Copies the 4 by 8 region at source x 4, which is all green, to 50,60; destination column
		// 54 lies past that width.
		painter.drawImage(sourceBox, 4, 0, 4, 8, 0, 50, 60, Graphics.TOP | Graphics.LEFT);
		assertEquals(GREEN, pixel(50, 60));
		assertEquals(GREEN, pixel(53, 67));
		assertEquals(0xFFFFFF, pixel(54, 60));
	}

	@Test
	public void drawPixelsDrawsTheRgbArray() {
		int[] rgb = { 0xFFFF0000, 0xFF00FF00, 0xFF00FF00, 0xFFFF0000 };
		painter.drawPixels(rgb, 2, 100, 100, 2, 2);
		assertEquals(RED, pixel(100, 100));
		assertEquals(GREEN, pixel(101, 100));
		assertEquals(GREEN, pixel(100, 101));
		assertEquals(RED, pixel(101, 101));
	}

	@Test
	public void fillEllipseFillsTheMiddleOfItsBox() {
		painter.setColor(RED);
		painter.fillEllipse(0, 0, 40, 40);
		assertEquals(RED, pixel(20, 20));
		assertEquals(0xFFFFFF, pixel(1, 1));
	}
}
