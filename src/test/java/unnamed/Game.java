package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** The game started the way a phone starts it: GameMidlet from its JAD, in MicroEmulator, no window. */
final class Game {
	private Game() {
	}

	static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Game, , unnamed.GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: unnamed\n"
				+ "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: game.jar\nMicroEdition-Profile: MIDP-2.0\n"
				+ "MicroEdition-Configuration: CLDC-1.1\n");
		out.close();
		Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "unnamed.GameMidlet"});
	}

	/** A static field of Codec, read as the running game holds it. */
	static int codec(String name) throws Exception {
		Field field = Codec.class.getDeclaredField(name);
		field.setAccessible(true);
		return ((Number) field.get(null)).intValue();
	}

	/** Waits up to the given time for Codec field name to hold value. */
	static boolean waitFor(String name, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (Engine.gameView != null && codec(name) == value) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Presses and releases a key on the game's canvas, as the phone's keypad does. */
	static void press(int keyCode) throws Exception {
		Engine.gameView.keyPressed(keyCode);
		Thread.sleep(150);
		Engine.gameView.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** The command of the main menu entry under the cursor, without its flag bits. */
	static int entry() throws Exception {
		Field items = Codec.class.getDeclaredField("menuItems");
		items.setAccessible(true);
		return ((short[]) items.get(null))[codec("menuSelection")] & ~0x6000;
	}

	/** Boots to the main menu the way a first run does: the first language, sound on, tutorial declined. */
	static void toMainMenu() throws Exception {
		start();
		if (!waitFor("currentMode", 4, 30000) || !waitFor("menuIndex", 0, 2000)) {
			throw new AssertionError("no language list");
		}
		press(-5);
		if (!waitFor("menuIndex", 1, 15000)) {
			throw new AssertionError("no sound prompt");
		}
		press(-6);
		waitFor("menuIndex", 2, 2000);
		press(-7);
		if (!waitFor("menuIndex", 5, 2000)) {
			throw new AssertionError("no main menu");
		}
	}

	/** Moves the cursor down the current menu to the entry with the given command and fires it. */
	static void choose(int command) throws Exception {
		for (int i = 0; i < 16 && entry() != command; i++) {
			press(-2);
		}
		if (entry() != command) {
			throw new AssertionError("no entry " + command);
		}
		press(-5);
	}
}
