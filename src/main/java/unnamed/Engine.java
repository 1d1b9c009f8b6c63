package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The platform layer over MIDP: frames and events, drawing, keys, sound and saved data. */
public final class Engine {
	public static FrameHolder frames;
	public static Engine engine;
	public static GameApp gameApp;
	public static GameView gameView;
	public static GameMidlet activeMidlet;
	public static boolean redrawNeeded;
	public static final Object renderLock = new Object();
	public static int frameDelay = 50;
	public static int slotCount = 1;
	public static final KeyTable keyBindings = new KeyTable();

	private static final String STORE_NAME = "save";
	private static final Status status = new Status();
	private static Image target;
	private static RecordStore store;
	private static short nodeCount;

	public Graphics graphics;
	public int clearCount;
	public int[] clearRect;
	private final Image image;

	/** Key code to action bindings shared by the engine. */
	public static final class KeyTable {
		public final int[] table = new int[33];
	}

	public static final class Status {
		public final LoadFlag loadFlag = new LoadFlag();
	}

	public Engine(Image image) {
		this.image = image;
		graphics = image.getGraphics();
		clearRect = new int[] { 0, 0, image.getWidth(), image.getHeight() };
	}

	// ---- Frames and events ----

	public static GameApp currentApp() {
		return (GameApp) frames.activeTimer;
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/** Queues an event as type << 48 | hi << 32 | lo << 16; events past the eight slots are dropped. */
	public static void postEvent(short type, short hi, short lo, GameMidlet midlet) {
		synchronized (midlet.eventQueue) {
			if (midlet.eventCount < midlet.eventQueue.length) {
				midlet.eventQueue[midlet.eventCount++] = (long) type << 48 | (long) (hi & 0xFFFF) << 32 | (long) (lo & 0xFFFF) << 16;
			}
		}
	}

	/** Freezes the elapsed time at the first pause and queues the pause event. */
	public static void pauseGame(GameMidlet midlet) {
		if (midlet.pausedAt == -1L) {
			midlet.pausedAt = System.currentTimeMillis();
		}
		midlet.resumeRequested = true;
		postEvent((short) 5, (short) 0, (short) 0, midlet);
	}

	public static void onKeyPressed(int keyCode) {
		currentApp().renderer.keyPressed(keyCode);
	}

	public static void onKeyReleased(int keyCode) {
		currentApp().renderer.keyReleased(keyCode);
	}

	/** Starts the repeat timer for a held level, or clears it on release. */
	public static void setTimerLevel(int level, boolean release, GameTimer timer) {
		if (release) {
			timer.counter = 0;
		} else {
			timer.counter = level;
			timer.index = Integer.MAX_VALUE;
		}
	}

	public static void requestRedraw() {
		redrawNeeded = true;
	}

	/** A dirty resume clears the whole screen once before the next paint. */
	public static void applyDirty(boolean dirty) {
		if (dirty) {
			engine.clearCount++;
		}
	}

	public static void finishLoad(GameMidlet midlet) {
		Display.getDisplay(midlet).setCurrent(gameView);
	}

	public static void registerSlot(int code, int action, GameTimer timer) {
		timer.levelsA[code] = (short) action;
	}

	public static void bindKey(int code, int action, int[] table) {
		table[code] = action;
	}

	public static int actionFor(int code) {
		return keyBindings.table[code];
	}

	/** Starts the app's clock. */
	public static void init(GameApp app) {
		app.elapsedTime = currentTime();
	}

	public static Status getStatus() {
		return status;
	}

	public static void initPlatform() {
	}

	// ---- Keys ----

	/**
	 * Maps a MIDP key code to an engine code: 1 to 4 up, down, left, right, 7 fire, 13 and 14 the
	 * left and right soft keys, 17 to 26 the digits 0 to 9; 0 for any other key.
	 */
	public static int mapKey(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9') {
			return 17 + keyCode - '0';
		}
		switch (keyCode) {
			case -6:
				return 13;
			case -7:
				return 14;
			default:
				break;
		}
		switch (currentApp().renderer.getGameAction(keyCode)) {
			case Canvas.UP:
				return 1;
			case Canvas.DOWN:
				return 2;
			case Canvas.LEFT:
				return 3;
			case Canvas.RIGHT:
				return 4;
			case Canvas.FIRE:
				return 7;
			default:
				return 0;
		}
	}

	// ---- Drawing ----

	public static Image createBuffer(int width, int height) {
		target = Image.createImage(width, height);
		return target;
	}

	public static Engine create(ImageData data) {
		return new Engine(data.getPixels());
	}

	public final Image getTarget() {
		return image;
	}

	public static void setTarget(Image image) {
		target = image;
	}

	public static Image getDisplay() {
		return target;
	}

	public static int widthOf(Image display) {
		return display.getWidth();
	}

	public static int heightOf(Image display) {
		return display.getHeight();
	}

	public static Image readResource(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			return null;
		}
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	/** Draws a region of an image, as Graphics.drawRegion does. */
	public final void drawImage(Image source, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		graphics.drawRegion(source, srcX, srcY, width, height, transform, x, y, anchor);
	}

	/** Draws an RGB array, as Graphics.drawRGB does. */
	public final void drawPixels(int[] rgb, int offset, int x, int y, int width, int height, int scanLength, boolean alpha) {
		graphics.drawRGB(rgb, offset, scanLength, x, y, width, height, alpha);
	}

	public final int getColor() {
		return graphics.getColor();
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	public final int getClipX() {
		return graphics.getClipX();
	}

	public final int getClipY() {
		return graphics.getClipY();
	}

	public final int getClipWidth() {
		return graphics.getClipWidth();
	}

	public final int getClipHeight() {
		return graphics.getClipHeight();
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void applyFont(Object font) {
		graphics.setFont((Font) font);
	}

	public final void drawString(String text, int x, int y, int anchor) {
		graphics.drawString(text, x, y, anchor);
	}

	// ---- Sound ----

	public static int defaultRoot() {
		return 1;
	}

	public static TreeNode createNode(int type) {
		return new TreeNode(type);
	}

	public static short nextNodeCode(TreeNode node) {
		return ++nodeCount;
	}

	public static int volumeOf(TreeNode node) {
		return node.volumeLevel & 0xFF;
	}

	public static boolean isMuted(TreeNode node) {
		return volumeOf(node) == 0;
	}

	/** true makes the node's track loop until stopped. */
	public static void setNodeLooping(boolean loop, TreeNode node) {
		node.looping = loop;
	}

	/** Binds a track to the node; its player is created on the first bind. */
	public static void bindNode(MediaTrack track, TreeNode node) {
		node.boundTrack = track;
		if (track.player == null) {
			try {
				track.player = Manager.createPlayer(new ByteArrayInputStream(track.child.next.data), track.child.mimeType);
			} catch (IOException e) {
			} catch (MediaException e) {
			}
		}
	}

	/** Plays the node's track from the start. */
	public static void startNode(TreeNode node) {
		Player player = node.boundTrack.player;
		if (player != null) {
			try {
				player.prefetch();
				player.setLoopCount(node.looping ? -1 : 1);
				player.setMediaTime(0L);
				player.start();
			} catch (MediaException e) {
			}
		}
	}

	public static void stopNode(TreeNode node) {
		Player player = node.boundTrack.player;
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException e) {
			}
		}
	}

	public static Display activeDisplay() {
		return Display.getDisplay(activeMidlet);
	}

	/** Stops the vibrator. */
	public static void stopVibration(Display display) {
		display.vibrate(0);
	}

	/** Vibrates for the given milliseconds. */
	public static void startVibration(int duration, Display display) {
		display.vibrate(duration);
	}

	// ---- Saved data ----

	public static RecordStore openStore() {
		try {
			store = RecordStore.openRecordStore(STORE_NAME, true);
		} catch (RecordStoreException e) {
		}
		return store;
	}

	public static void writeRecord(int id, byte[] data, int length, RecordStore records) {
		try {
			if (recordMissing(id, records)) {
				records.addRecord(data, 0, length);
			} else {
				records.setRecord(id, data, 0, length);
			}
		} catch (RecordStoreException e) {
		}
	}

	/** Returns the record's size, or -1 if there is no such record. */
	public static int recordLength(int id, RecordStore records) {
		try {
			return records.getRecordSize(id);
		} catch (RecordStoreException e) {
			return -1;
		}
	}

	public static boolean recordMissing(int id, RecordStore records) {
		return recordLength(id, records) == -1;
	}

	public static void readRecord(int id, byte[] buffer) {
		try {
			store.getRecord(id, buffer, 0);
		} catch (RecordStoreException e) {
		}
	}

	// ---- Data helpers ----

	public static GameData current() {
		return currentApp().settings;
	}

	/** Returns the position of key in table[from..to], or count if it is not there. */
	public static int searchIndex(short[] table, short key, int from, int to, int count, GameData data) {
		for (int i = from; i <= to; i++) {
			if (table[i] == key) {
				return i;
			}
		}
		return count;
	}

	/**
	 * Big-endian signed: bytes 0x01 0x02 give 258, and 0xFF 0xFE give -2.
	 */
	public static short readShort(byte[] data, int offset) { return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); }

	public static void copyShorts(short[] src, short[] dst, int length) {
		System.arraycopy(src, 0, dst, 0, length);
	}

	public static void copyBytes(byte[] dst, byte[] src, int srcOffset, int length) {
		System.arraycopy(src, srcOffset, dst, 0, length);
	}
}
