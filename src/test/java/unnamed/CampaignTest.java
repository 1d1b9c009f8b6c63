package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.BACK;
import static unnamed.Play.FIRE;
import static unnamed.Play.RIGHT;
import static unnamed.Play.num;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The campaign as a player runs it: play menu, tier grid, stage list, a stage loaded from the stage
 * table and won, its result, rewards and save, and the stages and tiers that open after it.
 */
public class CampaignTest {
	private static int savedRounds() throws Exception {
		byte[] record = RecordStore.openRecordStore("save", false).getRecord(1);
		return record[2] & 0xFF | (record[3] & 0xFF) << 8 | (record[4] & 0xFF) << 16 | record[5] << 24;
	}

	private static boolean hidden(int command) throws Exception {
		for (short item : (short[]) Play.get("menuItems")) {
			if ((item & ~0x6000) == command) {
				return (item & 0x6000) != 0;
			}
		}
		throw new AssertionError("no entry " + command);
	}

	private static void screen(int menu) throws Exception {
		assertTrue("screen " + menu, Play.until(() -> num("currentMode") == 4 && num("menuIndex") == menu, 3000));
	}

	/** Wins the stage under the stage list's cursor and comes back to the menus through its result. */
	private static void winStage(int round) throws Exception {
		Game.press(FIRE);
		playStage(round, 1);
	}

	/** Plays the stage that is loading until the given team is beaten, up to its result. */
	private static void playStage(int round, int beaten) throws Exception {
		assertTrue("level load", Play.until("currentMode", 7, 10000));
		assertEquals("campaign", 1, num("gameMode"));
		assertEquals(round, num("currentRound"));
		assertEquals("the stage's table row", round - 1, num("stageRow"));
		Play.toHumanTurn(30000);
		Play.beat(beaten);
		Play.toResult(30000);
		assertEquals("won or lost", beaten == 1 ? 0 : 1, num("winningTeam"));
	}

	@Test
	public void aStageIsChosenWonSavedAndOpensTheNextOnes() throws Exception {
		Game.toMainMenu();
		Game.choose(13);
		screen(6);
		assertTrue("new campaign hidden before any stage is cleared", hidden(69));
		Game.choose(17);
		screen(24);

		// The second tier is locked until stages 1-4 of the first are cleared.
		Game.press(RIGHT);
		assertEquals(89, Game.entry());
		Game.press(FIRE);
		screen(29);
		Game.press(BACK);
		screen(24);

		Game.press(-3);
		assertEquals(88, Game.entry());
		Game.press(FIRE);
		screen(25);
		assertEquals("cursor on the first uncleared stage", 388, Game.entry());
		assertTrue("stages 5 and 6 hidden", hidden(392) && hidden(393));

		// The flyover over the first stage of a tier stops at a computer unit for a close-up,
		// which fire closes.
		Game.press(FIRE);
		assertTrue("level load", Play.until("currentMode", 7, 10000));
		Play.expect("close-up", () -> num("endTurnRequested") == 1, 20000);
		Game.press(FIRE);
		assertEquals("closed", 0, num("endTurnRequested"));
		assertEquals("flyover", 14, num("currentPhase"));
		playStage(1, 1);

		// The stage is marked cleared and saved, and its two rewards are granted.
		assertEquals(1, num("clearedStageMask") & 1);
		assertEquals(1, savedRounds() & 1);
		int[] cells = (int[]) Play.get("cellValues");
		assertEquals("2 x (1 + 0 replays) of item 5", 2, cells[5]);
		assertEquals("3 of item 16", 3, cells[16]);

		// Fire leads through the new achievement (the first win) back to the stage list, on stage 2.
		Game.press(FIRE);
		assertEquals(13, num("currentMode"));
		Game.press(FIRE);
		screen(25);
		assertEquals(389, Game.entry());

		// A loss then has its own result, with nothing triggered: fire restarts the stage, back
		// leads to the stage list; a win that unlocks nothing new goes there too.
		Game.press(FIRE);
		playStage(2, 0);
		Game.press(FIRE);
		playStage(2, 0);
		Game.press(BACK);
		screen(25);
		winStage(2);
		Game.press(FIRE);
		screen(25);

		// With stages 2 and 3 cleared too, winning stage 4 opens the next tier and stages 5-6.
		Play.set("clearedStageMask", num("clearedStageMask") | 6);
		Game.choose(391);
		playStage(4, 1);
		assertEquals(15, savedRounds() & 15);
		Game.press(FIRE);
		assertEquals(13, num("currentMode"));
		Game.press(FIRE);
		screen(24);
		assertEquals("the grid's cursor moves to the new tier", 89, Game.entry());
		Game.press(FIRE);
		screen(26);
		assertEquals("tier 2", 1, num("difficulty"));
		Game.press(BACK);
		screen(24);
		Game.press(-3);
		Game.press(FIRE);
		screen(25);
		assertTrue("stages 5 and 6 shown", !hidden(392) && !hidden(393));
	}
}
