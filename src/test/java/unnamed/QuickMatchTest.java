package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.BACK;
import static unnamed.Play.FIRE;
import static unnamed.Play.SOFT_A;
import static unnamed.Play.num;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * A quick match from the play menu: it loads with a random unlocked tier and CPU table, the pause
 * menu and its entries work, hiding the game or pausing the MIDlet pauses it with the paused time
 * left out of the clock, and a loss and a draw end the match as the result screen says: fire
 * plays a lost match again, back leaves for the main menu.
 */
public class QuickMatchTest {
	private static void pauseMenu() throws Exception {
		assertTrue("pause menu", Play.until(() -> num("currentMode") == 5 && num("menuIndex") == 9, 3000));
	}

	private static boolean hidden(int command) throws Exception {
		for (short item : (short[]) Play.get("menuItems")) {
			if ((item & ~0x6000) == command) {
				return (item & 0x6000) != 0;
			}
		}
		throw new AssertionError("no entry " + command);
	}

	/** Opens a pause-menu entry, checks where it leads, and comes back with the back key. */
	private static void visit(int command, int mode, int menu) throws Exception {
		Game.choose(command);
		assertTrue("entry " + command, Play.until(() -> num("currentMode") == mode && (menu < 0 || num("menuIndex") == menu), 3000));
		Game.press(BACK);
		pauseMenu();
	}

	private static void startQuickMatch() throws Exception {
		Game.choose(34);
		assertTrue("level load", Play.until("currentMode", 7, 10000));
		assertEquals("quick match", 0, num("gameMode"));
		assertEquals("only the first tier is unlocked", 0, num("difficulty"));
		Object table = Play.get("team1PieceCodes");
		assertTrue("a first-tier CPU table", table == Tables.pieceCodesA || table == Tables.pieceCodesB || table == Tables.pieceCodesC);
		Play.toHumanTurn(30000);
	}

	@Test
	public void aQuickMatchPausesResumesAndEndsInALossAndADraw() throws Exception {
		Game.toMainMenu();
		Game.choose(13);
		startQuickMatch();

		// Back opens the pause menu; its entries lead on and back returns to it.
		Game.press(BACK);
		pauseMenu();
		assertTrue("no special modes outside practice", hidden(6) && hidden(7) && hidden(9));
		visit(21, 12, -1);
		visit(24, 5, 7);
		visit(16, 11, -1);
		Game.choose(14);
		assertTrue("resumed", Play.until("currentMode", 7, 2000));

		// Hiding the game pauses it; the time it stays hidden is left out of the game clock.
		Display display = Display.getDisplay(Engine.activeMidlet);
		long before = GameCanvas.getElapsedTime();
		display.setCurrent(new Form("call"));
		pauseMenu();
		Thread.sleep(2000);
		display.setCurrent((Displayable) Engine.gameView);
		Thread.sleep(300);
		long during = GameCanvas.getElapsedTime() - before;
		assertTrue("clock ran " + during + " ms over 2.3 s", during < 1500);
		// So does pausing the MIDlet.
		int frame = num("frameCounter");
		before = GameCanvas.getElapsedTime();
		Engine.activeMidlet.pauseApp();
		Thread.sleep(1500);
		assertTrue("no frames while paused", num("frameCounter") - frame <= 1);
		Engine.activeMidlet.startApp();
		Thread.sleep(300);
		during = GameCanvas.getElapsedTime() - before;
		assertTrue("clock ran " + during + " ms over 1.8 s", during < 1000);
		assertTrue("running again", num("frameCounter") > frame + 1);
		pauseMenu();

		// Restart reloads the match after its confirmation.
		Game.choose(32);
		assertEquals(21, num("menuIndex"));
		Game.press(SOFT_A);
		assertEquals(6, num("currentMode"));
		assertTrue(Play.until("currentMode", 7, 10000));

		// A loss: fire on the result plays the match again.
		Play.toHumanTurn(30000);
		Play.beat(0);
		Play.toResult(30000);
		assertFalse("lost", num("winningTeam") == 0 || num("winningTeam") == -2);
		Game.press(FIRE);
		assertEquals(6, num("currentMode"));
		assertTrue(Play.until("currentMode", 7, 10000));

		// A draw: no unit is left; back leaves for the main menu.
		Play.toHumanTurn(30000);
		Play.beat(0);
		Play.beat(1);
		Play.toResult(30000);
		assertEquals("draw", -2, num("winningTeam"));
		Game.press(BACK);
		assertTrue("main menu", Play.until(() -> num("currentMode") == 4 && num("menuIndex") == 5, 3000));

		// Quit ends a match after its confirmation and goes to the main menu.
		Game.choose(13);
		startQuickMatch();
		Game.press(BACK);
		pauseMenu();
		Game.choose(11);
		assertEquals(19, num("menuIndex"));
		Game.press(SOFT_A);
		assertTrue("main menu", Play.until(() -> num("currentMode") == 4 && num("menuIndex") == 5, 3000));
	}
}
