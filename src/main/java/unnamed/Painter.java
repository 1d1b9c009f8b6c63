package unnamed;

/** Painting abstraction over the engine. */
public final class Painter {
	public Engine engine;
	public boolean enabled;

	/**
	 * Draws a line from (x1, y1) to (x2, y2) in the current color.
	 */
	public final void drawRectangle(int x1, int y1, int x2, int y2) {
		engine.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Draws a section of a source image.
	 */
	public final void drawImage(ImageBox res, int x, int y, int w, int h, int color, int sx, int sy, int sw) {
		engine.drawImage(res.content.getPixels(), x, y, w, h, color, sx, sy, sw);
	}

	/**
	 * Passes the whole image size, color 0, the position as sx and sy, and flags in the sw slot.
	 */
	public final void drawSprite(ImageBox res, int x, int y, int flags) {
		drawImage(res, 0, 0, ((ImageData) res.content).width, res.content.height, 0, x, y, flags);
	}

	/**
	 * Copies a section of a source buffer.
	 */
	public final void drawPixels(int[] src, int scanLength, int srcX, int srcY, int destX, int destY) {
		engine.drawPixels(src, 0, srcX, srcY, destX, destY, scanLength, true);
	}

	/**
	 * Sweeps the full 360 degrees, giving a filled ellipse in the bounding box.
	 */
	public final void fillEllipse(int x, int y, int w, int h) {
		engine.fillArc(x, y, w, h, 0, 360);
	}

	public final void fillArc(int x, int y, int w, int h, int from, int to) {
		engine.fillArc(x, y, w, h, from, to);
	}

	public final void strokeRect(int x, int y, int w, int h) {
		engine.fillRect(x, y, w, h);
	}

	public final void strokeArc(int x, int y, int w, int h, int from, int to) {
		engine.fillRoundRect(x, y, w, h, from, to);
	}

	public final int getColor() {
		return engine.getColor();
	}

	public final int getClipX() {
		return engine.getClipX();
	}

	public final int getClipY() {
		return engine.getClipY();
	}

	public final int getClipWidth() {
		return engine.getClipWidth();
	}

	public final int getClipHeight() {
		return engine.getClipHeight();
	}

	public final void setClip(int x, int y, int w, int h) {
		engine.setClip(x, y, w, h);
	}

	public final void setColor(int color) {
		engine.setColor(color);
	}

	/**
	 * Binds a new engine to the image content and makes its target the engine-wide target.
	 */
	public Painter(ImageBox res) {
		enabled = true;
		engine = Engine.create(res.content);
		Engine.setTarget(engine.getTarget());
	}

	/**
	 * Leaves engine null; painting calls fail until one is assigned.
	 */
	public Painter() {
	}
}
