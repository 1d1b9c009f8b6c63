/*
 * Checks that menu entry 29 switches to mode 15, and that the back key (-7) then returns to mode 4
 * with menu 5.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest {
	@Test
	public void entry29OpensTheMoreGamesScreenAndBackReturnsToTheMainMenu() throws Exception {
		Game.toMainMenu();
		Game.choose(29);
		assertTrue("more games", Game.waitFor("currentMode", 15, 2000));
		Game.press(-7);
		assertTrue("menus", Game.waitFor("currentMode", 4, 2000));
		assertTrue("main menu", Game.waitFor("menuIndex", 5, 2000));
	}
}
