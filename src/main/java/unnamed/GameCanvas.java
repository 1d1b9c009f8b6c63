/*
 * A Canvas that turns platform key events into bit masks. Events pass through Engine.mapKey and
 * setKeyState, which sets bits in keyState, heldKeys and releasedKeys. The static queries read
 * these masks from the current app's renderer, not from this instance. A press also calls the
 * current app's view with onKey. While lockCount is above 0, every key event is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	/**
	 * Bits of keys that are down now: set on press, cleared on release.
	 */
	public int keyState;
	/**
	 * Set on each press; nothing in this class clears these bits.
	 */
	public int heldKeys;
	public int releasedKeys;
	public int lockCount; // don't answer keys if counter is greater than 0
	public Painter painter = new Painter();

	public static boolean isPressed(int key) {
		return (Engine.currentApp().renderer.keyState & key) != 0;
	}

	public static boolean isHeld(int key) {
		return (Engine.currentApp().renderer.heldKeys & key) != 0;
	}

	/** Gets whether a key is considered held. */
	public static boolean isActive(int key) {
		if (isHeld(key) || (0 & key) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 0x1010 is bit 16 plus bit 4096, which setKeyState gives to engine codes 7 and 22.
	 */
	public static boolean isFireReleased(int code) {
		return (Engine.currentApp().renderer.releasedKeys & 0x1010) != 0;
	}

	public static long getElapsedTime() {
		return Engine.currentTime() - Engine.currentApp().elapsedTime;
	}

	/** Returns canvas width. */
	public final int getWidth() {
		return Engine.widthOf(Engine.getDisplay());
	}

	/** Returns canvas height. */
	public final int getHeight() {
		return Engine.heightOf(Engine.getDisplay());
	}

	/** Called when a key is pressed. */
	public final void keyPressed(int key) {
		setKeyState(Engine.mapKey(key), true);
	}

	/** Called when a key is released. */
	public final void keyReleased(int key) {
		setKeyState(Engine.mapKey(key), false);
	}

	public final void keyRepeated(int key) {
	}

	public GameCanvas() {
		Engine.initPlatform();
		Engine.initPlatform();
	}

	public final void paint(Graphics g) {
	}

	/** Sets key pressed state. */
	public final void setKeyState(int code, boolean pressed) {
		// Returns before any mask changes or listener call.
		if (lockCount > 0) {
			return;
		}

		// map the engine key code to its bit in the key masks
		int bit = 0;
		// For example, code 3 gives bit 4 and code 8 gives 1048576. Codes 5, 6, anything above 26
		// and anything below 1 leave bit at 0.
		switch (code) {
			case 1:
				bit = 1;
				break;
			case 2:
				bit = 2;
				break;
			case 3:
				bit = 4;
				break;
			case 4:
				bit = 8;
				break;
			case 7:
				bit = 16;
				break;
			case 8:
				bit = 1048576;
				break;
			case 9:
				bit = 524288;
				break;
			case 10:
				bit = 8388608;
				break;
			case 11:
				bit = 2097152;
				break;
			case 12:
				bit = 4194304;
				break;
			case 13:
				bit = 32;
				break;
			case 14:
				bit = 64;
				break;
			case 15:
				bit = 262144;
				break;
			case 16:
				bit = 131072;
				break;
			case 17:
				bit = 128;
				break;
			case 18:
				bit = 256;
				break;
			case 19:
				bit = 512;
				break;
			case 20:
				bit = 1024;
				break;
			case 21:
				bit = 2048;
				break;
			case 22:
				bit = 4096;
				break;
			case 23:
				bit = 8192;
				break;
			case 24:
				bit = 16384;
				break;
			case 25:
				bit = 32768;
				break;
			case 26:
				bit = 65536;
				break;
			default:
				break;
		}
		// Unmapped codes never change the masks.
		if (bit == 0) {
			if (Engine.actionFor(code) != 0) {
				getElapsedTime();
			}
			return;
		}
		getElapsedTime();
		Listener l = Engine.currentApp().view;
		// The listener gets the mask bit, not the raw key code. A release does not notify it.
		if (pressed) {
			heldKeys |= bit;
			keyState |= bit;
			l.onKey(bit);
			return;
		}
		releasedKeys |= bit;
		keyState &= ~bit;
	}
}
