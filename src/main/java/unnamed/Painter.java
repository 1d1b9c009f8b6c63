package unnamed;

/** Painting abstraction over the engine. */
public final class Painter {
	public Engine engine;
	public boolean enabled;

	/**
	 * Draws a line from (x1, y1) to (x2, y2) in the current color.
	 */
	public final void drawLineSegment(int x1, int y1, int x2, int y2) {
		engine.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Draws a section of a source image.
	 */
	public final void drawImage(ImageBox res, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		engine.drawImage(res.content.getPixels(), srcX, srcY, width, height, transform, x, y, anchor);
	}

	/**
	 * Draws the whole image at (x, y) with transform 0 and the given anchor.
	 */
	public final void drawSprite(ImageBox res, int x, int y, int anchor) {
		drawImage(res, 0, 0, res.content.width, res.content.height, 0, x, y, anchor);
	}

	/**
	 * Draws a pixel array of width by height at (x, y), with alpha.
	 */
	public final void drawPixels(int[] src, int scanLength, int x, int y, int width, int height) {
		engine.drawPixels(src, 0, x, y, width, height, scanLength, true);
	}

	/**
	 * Sweeps the full 360 degrees, giving a filled ellipse in the bounding box.
	 */
	public final void fillEllipse(int x, int y, int w, int h) {
		engine.fillArc(x, y, w, h, 0, 360);
	}

	public final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		engine.fillArc(x, y, w, h, startAngle, arcAngle);
	}

	public final void fillRectangle(int x, int y, int w, int h) {
		engine.fillRect(x, y, w, h);
	}

	public final void fillRoundRectangle(int x, int y, int w, int h, int arcWidth, int arcHeight) {
		engine.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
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
