package unnamed;

import javax.microedition.lcdui.Image;

/** Image content held by an ImageBox. */
public abstract class ImageData {
	public short width;
	public short height;

	public abstract Image getPixels();
}
