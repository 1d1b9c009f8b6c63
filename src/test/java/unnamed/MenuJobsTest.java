package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The menu jobs a player runs from the main menu, in one boot, driven by the keypad. */
public class MenuJobsTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static byte[] savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("save", false);
		return store.getRecord(1);
	}

	private static void screen(String what, int mode, int menu) throws Exception {
		assertTrue(what, Game.waitFor("currentMode", mode, 2000));
		assertTrue(what, Game.waitFor("menuIndex", menu, 2000));
	}

	@Test
	public void thePlayerRunsEachMenuJobFromTheMainMenu() throws Exception {
		// Start-up prompts: "yes" to sound turns sound on; declining the tutorial opens the main menu.
		Game.toMainMenu();
		assertEquals(0, ((byte[]) Play.get("optionBytes"))[1]);
		assertTrue("sound on", SoundPlayer.getInstance().isEnabled());

		// Navigation: seven entries in a three-row window, wrapping both ways.
		assertEquals(0, Game.codec("menuSelection"));
		Game.press(UP);
		assertEquals("wraps to the last entry", 6, Game.codec("menuSelection"));
		assertEquals("window shows the last three", 4, Game.codec("scrollOffset"));
		Game.press(DOWN);
		assertEquals("wraps to the first entry", 0, Game.codec("menuSelection"));
		assertEquals(0, Game.codec("scrollOffset"));
		for (int i = 0; i < 3; i++) {
			Game.press(DOWN);
		}
		assertEquals(3, Game.codec("menuSelection"));
		assertEquals("window follows the cursor", 1, Game.codec("scrollOffset"));

		// Options: one press of fire opens the screen and does not also toggle its first entry.
		Game.choose(24);
		screen("options", 4, 7);
		assertEquals(1, Game.codec("stackDepth"));
		assertEquals(18, Game.entry());
		assertTrue("one press runs one command", SoundPlayer.getInstance().isEnabled());
		Game.press(FIRE);
		assertEquals(1, ((byte[]) Play.get("optionBytes"))[1]);
		assertFalse("sound off", SoundPlayer.getInstance().isEnabled());
		Game.press(FIRE);
		assertEquals(0, ((byte[]) Play.get("optionBytes"))[1]);
		assertTrue("sound on again", SoundPlayer.getInstance().isEnabled());
		Game.press(DOWN);
		Game.press(FIRE);
		assertEquals("second toggle", 1, ((byte[]) Play.get("optionBytes"))[3]);
		assertEquals("the second toggle's byte is saved", 1, savedRecord()[1]);
		// With two locales the language entry shows before "reset data".
		Game.press(DOWN);
		assertEquals(30, Game.entry());
		Game.press(DOWN);
		assertEquals(3, Game.codec("menuSelection"));
		assertEquals(66, Game.entry());

		// Wipe: 66 asks on screen 22; "yes" clears the saved progress and returns to options.
		synchronized (Engine.renderLock) {
			Play.set("clearedStageMask", 0x3F);
			Play.set("achievedMask", 1 << 13);
			Play.set("bestLines", 120);
			Play.set("itemUnlockMask", 0x80);
		}
		Game.press(FIRE);
		screen("wipe confirm", 4, 22);
		Game.press(SOFT_LEFT);
		screen("options after the wipe", 4, 7);
		assertEquals(0, Game.codec("clearedStageMask"));
		assertEquals(0, Game.codec("achievedMask"));
		assertEquals(0, Game.codec("bestLines"));
		assertEquals(0, Game.codec("itemUnlockMask"));
		byte[] record = savedRecord();
		assertEquals("cleared stages saved as none", 0, record[2] | record[3] | record[4] | record[5]);

		// Back returns through the history to the entry that opened options.
		Game.press(SOFT_RIGHT);
		screen("main menu", 4, 5);
		assertEquals(0, Game.codec("stackDepth"));
		assertEquals(24, Game.entry());
		assertEquals(2, Game.codec("scrollOffset"));

		// Help: opens on page 124 (1 / 24); right and left turn pages, skipping text 127; back leaves.
		Game.choose(16);
		assertTrue("help", Game.waitFor("currentMode", 11, 2000));
		assertEquals(124, Game.codec("glyphCode"));
		assertEquals(1, Game.codec("currentPage"));
		Game.press(RIGHT);
		Game.press(RIGHT);
		Game.press(RIGHT);
		assertEquals(128, Game.codec("glyphCode"));
		assertEquals(4, Game.codec("currentPage"));
		Game.press(LEFT);
		assertEquals(126, Game.codec("glyphCode"));
		assertEquals(3, Game.codec("currentPage"));
		// The shipped pages are one line long; a page of 12 lines with 5 shown stands in for a long
		// one: down steps while a whole page lies below, then jumps to the end; up mirrors it.
		synchronized (Engine.renderLock) {
			Play.set("bannerLimit", 12);
			Play.set("bannerCount", 5);
		}
		Game.press(DOWN);
		Game.press(DOWN);
		assertEquals(3, Game.codec("bannerCursor"));
		Game.press(DOWN);
		assertEquals(8, Game.codec("bannerCursor"));
		Game.press(UP);
		assertEquals(7, Game.codec("bannerCursor"));
		Game.press(SOFT_RIGHT);
		screen("main menu after help", 4, 5);
		assertEquals(16, Game.entry());
		assertEquals(124, Game.codec("glyphCode"));

		// About: text 45 formatted with the JAD's MIDlet-Version.
		Game.choose(22);
		screen("about", 4, 8);
		assertEquals("About|Version 1.0.0|Line 3|Line 4|Line 5|Line 6", Play.get("cardText").toString());
		// An escape that names no argument (\1, with the version as the only one) stays plain text.
		assertEquals("Version \\1", new PackedText("Version \\1").formatWith("1.0.0").toString());
		// The page's lines, drawn as screen 8 draws them each frame, are all in the wrapped text.
		synchronized (Engine.renderLock) {
			DataTable.drawLines((PackedText) Play.get("cardText"), (short[]) Play.get("cardIndices"),
					Play.num("cardCursor"), Play.num("cardCount"), 88, 111, 1);
		}
		Game.press(SOFT_RIGHT);
		screen("main menu after about", 4, 5);

		// Achievements: the list runs over entries 0..14 (rows -1..13); locked entries show progress.
		synchronized (Engine.renderLock) {
			Play.set("attackCount", 40);
			Play.set("bestMoves", 7);
			Play.set("achievedMask", 1 << 12);
		}
		Game.choose(21);
		assertTrue("achievements", Game.waitFor("currentMode", 12, 2000));
		assertEquals(-1, Game.codec("selectedRow"));
		for (int i = 0; i < 16; i++) {
			Game.press(RIGHT);
		}
		assertEquals("stops on entry 14", 13, Game.codec("selectedRow"));
		assertEquals("entry 14 counts bestMoves", "T185 : 7/10", Play.get("captionText").toString());
		Game.press(LEFT);
		Game.press(LEFT);
		Game.press(LEFT);
		assertEquals(10, Game.codec("selectedRow"));
		assertEquals("entry 11 counts bestLines", "T185 : 0/300", Play.get("captionText").toString());
		for (int i = 0; i < 16; i++) {
			Game.press(LEFT);
		}
		assertEquals("stops on entry 0", -1, Game.codec("selectedRow"));
		Game.press(SOFT_RIGHT);
		screen("main menu after achievements", 4, 5);

		// The unlock rule the list and the saved counters agree with: attackCount >= 100 unlocks
		// entry 12, bestMoves >= 10 unlocks entry 14 (the pause-menu checks use the same rule).
		Method check = Codec.class.getDeclaredMethod("checkAchievements");
		check.setAccessible(true);
		synchronized (Engine.renderLock) {
			Play.set("achievedMask", 0);
			Play.set("triggeredMask", 0);
			Play.set("attackCount", 100);
			Play.set("bestMoves", 9);
			check.invoke(null);
			assertEquals("attackCount 100 unlocks entry 12 only", 1 << 12, Game.codec("triggeredMask"));
			Play.set("triggeredMask", 0);
			Play.set("attackCount", 99);
			Play.set("bestMoves", 10);
			check.invoke(null);
			assertEquals("bestMoves 10 unlocks entry 14 only", 1 << 14, Game.codec("triggeredMask"));
		}

		// Exit: "no" returns to the main menu, "yes" ends the MIDlet and its loop.
		Game.press(SOFT_RIGHT);
		screen("exit confirm", 4, 20);
		Game.press(SOFT_RIGHT);
		screen("main menu after no", 4, 5);
		Game.press(SOFT_RIGHT);
		screen("exit confirm", 4, 20);
		Game.press(SOFT_LEFT);
		GameMidlet midlet = (GameMidlet) Engine.activeMidlet;
		assertTrue("destroyed", midlet.destroyed);
		int frame = Game.codec("frameCounter");
		Thread.sleep(300);
		assertEquals("the loop has stopped", frame, Game.codec("frameCounter"));
	}

}
