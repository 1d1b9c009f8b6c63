package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start-up prompts' other answers, the language choice and saved progress across restarts. A
 * restart runs the game's own boot (mode 0) again in this JVM, so it reads the same MicroEmulator
 * record store the first run wrote.
 */
public class SavedProgressTest {
	private static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static void setAppProperty(String name, String value) throws Exception {
		Field jad = MIDletBridge.getMicroEmulator().getClass().getDeclaredField("jad");
		jad.setAccessible(true);
		Attributes attributes = ((java.util.jar.Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
		if (value == null) {
			attributes.remove(new Attributes.Name(name));
		} else {
			attributes.putValue(name, value);
		}
	}

	/** Has the game run its boot (mode 0) again on its next tick; the caller holds the render lock. */
	private static void restart() throws Exception {
		Play.set("currentMode", 0);
		Play.set("menuIndex", -1);
	}

	private static String text(int id) {
		return DataTable.textForIndex(id, null).toString();
	}

	@Test
	public void choicesAndProgressSurviveARestart() throws Exception {
		// First run: nothing saved and no locale preset, so the boot asks for the language; the
		// second one is picked and saved. Then "no" to sound turns it off, and "yes" to the tutorial
		// starts stage 0 in tutorial mode.
		Game.start();
		assertTrue("language screen", Game.waitFor("currentMode", 4, 30000) && Game.waitFor("menuIndex", 0, 2000));
		Game.press(DOWN);
		Game.press(FIRE);
		assertEquals(1, Game.codec("localeIndex"));
		assertEquals("texts of the second locale", "Sound", text(18));
		assertEquals("language saved", 1, RecordStore.openRecordStore("save", false).getRecord(1)[0]);
		assertTrue("then the sound prompt", Game.waitFor("menuIndex", 1, 15000));
		Game.press(SOFT_RIGHT);
		assertEquals(1, ((byte[]) Play.get("optionBytes"))[1]);
		assertFalse("sound off", SoundPlayer.getInstance().isEnabled());
		assertTrue("tutorial offer", Game.waitFor("menuIndex", 2, 2000));
		Game.press(SOFT_LEFT);
		assertTrue("tutorial loads", Game.waitFor("currentMode", 6, 2000));
		assertTrue("tutorial mode", (Boolean) Play.get("tutorialStage"));
		assertEquals(0, Game.codec("packedLevelId"));

		// The next start reads the language back and does not ask again.
		synchronized (Engine.renderLock) {
			Play.set("localeIndex", 0);
			restart();
		}
		assertTrue("sound prompt, no language question", Game.waitFor("menuIndex", 1, 30000));
		assertEquals(1, Game.codec("localeIndex"));
		Game.press(SOFT_LEFT);
		assertTrue("main menu", Game.waitFor("menuIndex", 5, 2000));

		// With two locales options shows "language" (30): it opens on the saved one, switches on
		// fire and stays, and back returns to options.
		Game.choose(24);
		Game.choose(30);
		assertTrue("language from options", Game.waitFor("menuIndex", 0, 2000));
		assertEquals(1, Game.codec("menuSelection"));
		Game.press(UP);
		Game.press(FIRE);
		assertEquals(0, Game.codec("localeIndex"));
		Game.press(DOWN);
		Game.press(FIRE);
		assertEquals(1, Game.codec("localeIndex"));
		assertEquals(0, Game.codec("menuIndex"));
		Game.press(SOFT_RIGHT);
		assertTrue("back to options", Game.waitFor("menuIndex", 7, 2000));

		// Progress as won matches leave it, then a change of option 19, which saves.
		synchronized (Engine.renderLock) {
			Play.set("clearedStageMask", 0x30F);
			((int[]) Play.get("cellValues"))[7] = 30;
			Play.set("achievedMask", 1 << 13 | 1 << 0);
			Play.set("bestLines", 120);
			Play.set("attackCount", 40);
			Play.set("bestMoves", 7);
			Play.set("bestCombo", 3);
			Play.set("itemUnlockMask", 0x80 | 0x402);
		}
		Game.choose(19);
		assertEquals(1, ((byte[]) Play.get("optionBytes"))[3]);

		// The next start reads it all back: no language question, no tutorial offer.
		synchronized (Engine.renderLock) {
			Play.set("localeIndex", 0);
			((byte[]) Play.get("optionBytes"))[3] = 0;
			Play.set("clearedStageMask", 0);
			((int[]) Play.get("cellValues"))[7] = 0;
			Play.set("achievedMask", 0);
			Play.set("bestLines", 0);
			Play.set("attackCount", 0);
			Play.set("bestMoves", 0);
			Play.set("bestCombo", 0);
			Play.set("itemUnlockMask", 0);
			restart();
		}
		assertTrue("sound prompt, no language question", Game.waitFor("menuIndex", 1, 30000));
		assertEquals(1, Game.codec("localeIndex"));
		Game.press(SOFT_LEFT);
		assertTrue("no tutorial offer", Game.waitFor("menuIndex", 5, 2000));
		assertEquals(1, ((byte[]) Play.get("optionBytes"))[3]);
		assertEquals(0x30F, Game.codec("clearedStageMask"));
		assertEquals(30, ((int[]) Play.get("cellValues"))[7]);
		assertEquals(1 << 13 | 1 << 0, Game.codec("achievedMask"));
		assertEquals(120, Game.codec("bestLines"));
		assertEquals(40, Game.codec("attackCount"));
		assertEquals(7, Game.codec("bestMoves"));
		assertEquals(3, Game.codec("bestCombo"));
		assertEquals(0x80 | 0x402, Game.codec("itemUnlockMask"));

		// How a start with nothing saved picks the locale: Force-Locale, then microedition.locale.
		synchronized (Engine.renderLock) {
			assertEquals("a saved choice stands", 1, DataTable.selectLocale(1));
			assertEquals("no preset: ask", -1, DataTable.selectLocale(-1));
			System.setProperty("microedition.locale", "de-DE");
			assertEquals("the phone's locale", 1, DataTable.selectLocale(-1));
			setAppProperty("Force-Locale", "menu");
			assertEquals("menu: ask", -2, DataTable.selectLocale(-1));
			setAppProperty("Force-Locale", "en");
			assertEquals("a forced locale", 0, DataTable.selectLocale(-1));
			System.setProperty("microedition.locale", "fr-FR");
			setAppProperty("Force-Locale", "auto-de");
			assertEquals("auto: the phone's, else the given one", 1, DataTable.selectLocale(-1));
			setAppProperty("Force-Locale", null);
			System.clearProperty("microedition.locale");
		}
	}
}
