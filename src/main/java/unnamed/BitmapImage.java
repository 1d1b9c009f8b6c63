/*
 * Adapts a MIDP Image to ImageData and records its size in the inherited short fields.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/** Image content backed by a MIDP Image. */
public final class BitmapImage extends ImageData {
	public Image image;

	public BitmapImage() {
	}

	public BitmapImage(Image image) {
		this.image = image;
		// Sizes above 32767 wrap when cast to short.
		width = (short) image.getWidth();
		height = (short) image.getHeight();
	}

	public final Image getPixels() {
		return image;
	}
}
