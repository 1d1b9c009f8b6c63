/*
 * Wraps one BitmapImage as this box's ImageData and builds it from a blank image, from encoded
 * image bytes, from a named resource, or leaves it unloaded. getGraphics creates a single Painter
 * on its first call and returns that same Painter afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageBox
{
	public ImageData content;
	private Painter graphics = null;


	public final Painter getGraphics() { 
		if (graphics == null) {
			graphics = new Painter(this);
		}
	
		return graphics; 
	}

	
	public ImageBox(int width, int height)
	{
		content = new BitmapImage();			//assign the correct type of data
	
		((BitmapImage)content).image = Image.createImage (240, 288);
		content.width = 240;
		content.height =  288;	
	}
	
	
	public ImageBox(byte [] data, int offset, int size)
	{
		content = new BitmapImage();
		
		((BitmapImage)content).image = Image.createImage (data, 0, size);
		// Width and height come from the decoded image and are cast to short.
		content.width = (short)((BitmapImage)content).image.getWidth();
		content.height = (short)((BitmapImage)content).image.getHeight();
		
	}
	
	public ImageBox (String filename)
	{
		content = new BitmapImage(Engine.readResource(filename));
	}
	
	public ImageBox ()
	{
		content = new BitmapImage();
	}	
}
