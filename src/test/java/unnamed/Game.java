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
}
