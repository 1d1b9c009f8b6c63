/*
 * Starts the game and walks the start-up prompts in order, sending each key press only after the
 * previous prompt's menu index appears, ending at the main menu.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
	@Test
	public void bootGoesThroughTheStartUpPromptsToTheMainMenu() throws Exception {
		Game.start();
		// Boot gets up to 30 seconds to reach the menus mode, far more than the later two-second
		// prompt waits.
		assertTrue("menus", Game.waitFor("currentMode", 4, 30000));
		assertTrue("language list", Game.waitFor("menuIndex", 0, 2000));
		Game.press(-5);
		assertTrue("sound prompt", Game.waitFor("menuIndex", 1, 15000));
		Game.press(-6);
		assertTrue("tutorial offer", Game.waitFor("menuIndex", 2, 2000));
		Game.press(-7);
		assertTrue("main menu", Game.waitFor("menuIndex", 5, 2000));
	}
}
