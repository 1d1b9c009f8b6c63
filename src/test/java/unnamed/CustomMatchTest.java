package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.DOWN;
import static unnamed.Play.FIRE;
import static unnamed.Play.LEFT;
import static unnamed.Play.RIGHT;
import static unnamed.Play.UP;
import static unnamed.Play.num;

import org.junit.Test;

/**
 * A custom match set up on screens 30 and 31 (values cycled sideways, locked values refused, one
 * team screen per human team) and played hot-seat: each human team's turn starts with the
 * hand-over screen (phase 15).
 */
public class CustomMatchTest {
	private static short[] codes() throws Exception {
		return (short[]) Play.get("settingValues");
	}

	private static boolean hidden(int command) throws Exception {
		for (short item : (short[]) Play.get("menuItems")) {
			if ((item & ~0x6000) == command) {
				return (item & 0x6000) != 0;
			}
		}
		throw new AssertionError("no entry " + command);
	}

	/** Waits for the paint that marks the values shown as locked or not. */
	private static boolean unlocked() throws Exception {
		Thread.sleep(200);
		return num("allItemsUnlocked") == 1;
	}

	@Test
	public void aHotSeatMatchIsSetUpAndHandsOverBetweenTheHumanTeams() throws Exception {
		Game.toMainMenu();
		Game.choose(13);
		Game.choose(35);
		assertEquals("custom match", 30, num("menuIndex"));
		assertArrayEquals(new short[] {107, 82, 58, 51, 78, 79, 115, 92, 100}, codes());
		assertFalse("against the CPU: CPU settings shown", hidden(77));

		// Themes cycle in their list's order; the last one is locked until unlocked, so the
		// match cannot start with it; one more step wraps to the first.
		Game.press(DOWN);
		for (int code : new int[] {84, 83, 85, 86}) {
			Game.press(RIGHT);
			assertEquals(code, codes()[1]);
		}
		assertFalse("locked", unlocked());
		Game.press(FIRE);
		assertEquals("locked values do not start", 30, num("menuIndex"));
		Game.press(RIGHT);
		assertEquals(82, codes()[1]);
		assertTrue(unlocked());

		// Rule 108 allows no CPU team: team setup 51 (one CPU team) becomes 50 (two humans).
		Game.press(UP);
		Game.press(LEFT);
		Game.press(LEFT);
		assertEquals(109, codes()[0]);
		assertEquals(50, codes()[3]);
		assertTrue("no CPU settings", hidden(77) && hidden(87));
		Game.press(RIGHT);
		Game.press(RIGHT);
		assertEquals(107, codes()[0]);
		assertEquals(51, codes()[3]);
		Game.press(DOWN);
		Game.press(DOWN);
		Game.press(DOWN);
		Game.press(RIGHT);
		Game.press(RIGHT);
		assertEquals("two human teams", 50, codes()[3]);

		// One team screen per human team; a locked value there does not go on either.
		Game.press(FIRE);
		assertEquals(31, num("menuIndex"));
		assertEquals("team 1", 0, num("setupTeam"));
		Game.press(RIGHT);
		assertFalse("locked", unlocked());
		Game.press(FIRE);
		assertEquals(0, num("setupTeam"));
		Game.press(LEFT);
		assertTrue(unlocked());
		Game.press(FIRE);
		assertEquals("team 2", 1, num("setupTeam"));
		Game.press(FIRE);
		assertTrue("level load", Play.until("currentMode", 7, 10000));
		assertEquals("custom", 2, num("gameMode"));
		assertEquals("hot-seat", 50, num("hotSeatCode"));
		assertEquals(0, num("matchVariant"));
		assertEquals("theme 82", 16, num("themeTileSet"));

		// Both teams are human; each turn after the first starts with the hand-over.
		Play.toHumanTurn(30000);
		int team = Codec.activeUnit.attributes[3];
		Play.timeUp();
		Play.expect("hand-over", () -> num("currentPhase") == 15, 20000);
		assertTrue("the other team", Codec.activeUnit.attributes[3] != team && Codec.activeUnit.attributes[12] == 1);
		Game.press(FIRE);
		Play.expect("its turn", () -> num("currentPhase") == 1 || num("currentPhase") == 2 || num("currentPhase") == 7, 3000);
	}
}
