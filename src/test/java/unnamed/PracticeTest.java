package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.DOWN;
import static unnamed.Play.FIRE;
import static unnamed.Play.RIGHT;
import static unnamed.Play.SOFT_A;
import static unnamed.Play.UP;
import static unnamed.Play.num;

import org.junit.Test;

/**
 * Practice's targeted actions 6 (launched at a marker) and 28 (a strike from the sky): each is
 * recorded when used and the unit goes on to open the grid again; with the other 34 recorded the
 * second one completes the set.
 */
public class PracticeTest {
	/** Opens the grid, moves to the cell, picks it and sets the target point off to the right. */
	private static void target(int... keys) throws Exception {
		Play.toHumanTurn(10000);
		Game.press(SOFT_A);
		assertEquals("weapon grid", 4, num("currentPhase"));
		Play.press(keys);
		Game.press(FIRE);
		assertTrue("target cursor", Play.until("currentPhase", 3, 3000));
		Play.hold(RIGHT, 300);
		Game.press(FIRE);
	}

	private static long mask() throws Exception {
		return (Long) Play.get("practicedActionMask");
	}

	@Test
	public void actionsSixAndTwentyEightAreRecordedAndTheUnitActsOn() throws Exception {
		Game.toMainMenu();
		Game.choose(8);
		Game.choose(10);
		assertTrue("level load", Play.until("currentMode", 7, 10000));
		Play.set("practicedActionMask", (1L << 36) - 1 & ~(1L << 6 | 1L << 28));
		target(DOWN);
		assertTrue("aiming at the marker", Play.until("currentPhase", 2, 3000));
		Play.set("windSpeed", 0);
		Play.hold(FIRE, 2000);
		Play.expect("cell 6 counted", () -> (mask() & 1L << 6) != 0, 5000);
		target(UP, UP, RIGHT, RIGHT, RIGHT, RIGHT);
		Play.expect("achievement 10 shown", () -> num("currentMode") == 14, 5000);
		assertTrue("unlocked", (num("triggeredMask") & 1 << 10) != 0);
		Game.press(FIRE);
		assertEquals("practice resumes", 7, num("currentMode"));
		Play.toHumanTurn(20000);
		Game.press(SOFT_A);
		assertEquals("weapon grid", 4, num("currentPhase"));
	}
}
