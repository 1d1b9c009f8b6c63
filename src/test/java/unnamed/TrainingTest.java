package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.FIRE;
import static unnamed.Play.SOFT_A;
import static unnamed.Play.num;

import org.junit.Test;

/**
 * Training from the main menu: the tutorial (packed stage 0) runs its script to the end and offers
 * practice; practice (packed stage 1) counts the weapons used and unlocks achievement 10 once all
 * 36 have been used.
 */
public class TrainingTest {
	private static void message(int text) throws Exception {
		assertTrue("message " + text, Play.until(() -> num("currentPhase") == 7 && num("currentCommand") == text, 5000));
		Game.press(FIRE);
		assertTrue("dismissed", Play.until(() -> num("currentPhase") != 7, 2000));
	}

	/** Opens the weapon grid with the soft key and picks the cell under its cursor (cell 0). */
	private static void pick() throws Exception {
		Play.toHumanTurn(10000);
		Game.press(SOFT_A);
		assertEquals("weapon grid", 4, num("currentPhase"));
		assertEquals(0, num("menuCursor"));
		Game.press(FIRE);
	}

	/**
	 * Fires the picked weapon: fire held charges the shot to full power, which lets it go. The wind
	 * is calmed first, so the shot lands far from the unit.
	 */
	private static void fire() throws Exception {
		assertTrue("aiming", Play.until(() -> num("currentPhase") == 2 && Codec.activeUnit.subType == 3, 3000));
		Play.set("windSpeed", 0);
		Play.hold(FIRE, 2000);
		assertTrue("shot", Play.until("currentPhase", 5, 5000));
	}

	@Test
	public void theTutorialRunsToItsEndAndPracticeUnlocksAllWeaponsUsed() throws Exception {
		Game.toMainMenu();
		Game.choose(8);
		assertEquals("training", 4, num("menuIndex"));
		Game.choose(20);
		assertTrue("level load", Play.until("currentMode", 7, 10000));
		assertTrue("tutorial", num("gameMode") == 1 && num("tutorialStage") == 1 && num("packedLevelId") == 0);
		assertEquals("two units loaded", 2, GameWorld.spriteTotal);

		// The start triggers show a message and make the unit ready with three uses of cell 0.
		message(340);
		assertEquals(3, ((int[][]) Play.get("actionTable"))[0][0]);
		// Picking cell 0 triggers the next message; its dismissal readies the unit again.
		pick();
		message(341);
		pick();
		fire();
		// After the shot the turn goes to the CPU team, then the tutorial ends once one team is
		// left (here the CPU unit is beaten), and offers practice.
		Play.expect("CPU turn", () -> Codec.activeUnit.attributes[3] == 1 || num("currentPhase") == 12, 30000);
		Play.beat(1);
		Play.expect("practice offer", () -> num("currentMode") == 4 && num("menuIndex") == 3, 30000);

		Game.press(SOFT_A);
		assertTrue("level load", Play.until("currentMode", 7, 10000));
		assertTrue("practice", num("gameMode") == 1 && num("practiceStage") == 1 && num("packedLevelId") == 1);
		Play.set("practicedActionMask", 0L);
		pick();
		fire();
		assertEquals("cell 0 counted", 1L, ((Long) Play.get("practicedActionMask")).longValue());
		// With the other 35 used before, cell 0 completes the set.
		Play.set("practicedActionMask", (1L << 36) - 2);
		pick();
		fire();
		Play.expect("achievement 10 shown, mask " + Play.get("practicedActionMask"), () -> num("currentMode") == 14, 3000);
		assertTrue("unlocked", (num("triggeredMask") & 1 << 10) != 0);
		Game.press(FIRE);
		assertEquals("play resumes", 7, num("currentMode"));
	}
}
