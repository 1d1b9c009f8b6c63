package unnamed;

/**
 * Minimal cross-promotion ("more games") screen with only what the game calls: it is available
 * once it has been handed its data, opens on load, draws through the subclass's paint while open,
 * and closes on a back or soft key.
 */
public abstract class BaseScreen {
	protected final int width;
	protected final int height;
	private Object[] icons;
	private byte[] data;
	private boolean open;

	public BaseScreen(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public abstract void paint(Painter g);

	public final void setIcons(Object[] icons) {
		this.icons = icons;
	}

	public final void setData(byte[] data) {
		this.data = data;
	}

	public final boolean isAvailable() {
		return data != null && data.length > 0;
	}

	public final void load(String section) {
		open = isAvailable();
	}

	public final boolean isOpen() {
		return open;
	}

	public final void update() {
	}

	public final boolean isActive() {
		return open;
	}

	public final void render(Painter g) {
		paint(g);
	}

	/** Back (8912960) and the left soft key (0x20) close the screen. */
	public final void onKey(int key) {
		if ((key & 8912992) != 0) {
			open = false;
		}
	}
}
