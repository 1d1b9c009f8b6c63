package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.BACK;
import static unnamed.Play.FIRE;
import static unnamed.Play.RIGHT;
import static unnamed.Play.SOFT_A;
import static unnamed.Play.UP;
import static unnamed.Play.num;

import org.junit.Test;

/**
 * Practice's pause entries: 6 places the unit once a fire press (mode 17) until the soft key
 * leaves, 7 then resets the placements, 9 sets the wind (mode 18), which back leaves with the old
 * wind and fire with the new one; after each, back opens the pause menu again.
 */
public class PracticeEntriesTest {
	private static void pause(int entry) throws Exception {
		Play.toHumanTurn(10000);
		Game.press(BACK);
		assertTrue("pause menu", Play.until(() -> num("currentMode") == 5 && num("menuIndex") == 9, 2000));
		Game.choose(entry);
	}

	@Test
	public void entries6To9AreUsedAndLeft() throws Exception {
		Game.toMainMenu();
		Game.choose(8);
		Game.choose(10);
		assertTrue("level load", Play.until("currentMode", 7, 10000));

		pause(6);
		assertEquals("placement mode", 17, num("currentMode"));
		assertEquals("the choosing press places nothing", 0, num("Sprite.placementsDone"));
		Game.press(UP);
		Game.press(FIRE);
		assertEquals("one placement a press", 1, num("Sprite.placementsDone"));
		Game.press(FIRE);
		assertEquals(2, num("Sprite.placementsDone"));
		Game.press(SOFT_A);
		assertEquals(7, num("currentMode"));

		pause(7);
		assertEquals("placements reset", 0, num("Sprite.placementsDone"));

		Play.set("windSpeed", 0);
		pause(9);
		assertEquals("wind setting", 18, num("currentMode"));
		Game.press(RIGHT);
		assertEquals(3276, num("windSpeed"));
		Game.press(BACK);
		assertEquals("back leaves", 7, num("currentMode"));
		assertEquals("with the old wind", 0, num("windSpeed"));
		pause(9);
		Game.press(RIGHT);
		Game.press(FIRE);
		assertEquals("fire leaves", 7, num("currentMode"));
		assertEquals("with the new wind", 3276, num("windSpeed"));
		pause(14);
		assertEquals("resumed", 7, num("currentMode"));
	}
}
