package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.DOWN;
import static unnamed.Play.FIRE;
import static unnamed.Play.LEFT;
import static unnamed.Play.RIGHT;
import static unnamed.Play.SOFT_A;
import static unnamed.Play.UP;
import static unnamed.Play.num;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A unit's turn in a quick match, as the flow around the unit runs it: the camera goes to the
 * unit, the turn clock and the wind, the 6x6 weapon grid, the target cursor, the shot, the next
 * team's unit; the minimap toggle; and the one-time hints, shown once, dismissed and remembered.
 */
public class TurnTest {
	private static final int MINIMAP = '7';

	private static int cursor() throws Exception {
		return num("menuCursor");
	}

	@Test
	public void aTurnRunsFromTheCameraToTheNextTeam() throws Exception {
		Game.toMainMenu();
		Game.choose(13);
		Game.choose(34);
		assertTrue("level load", Play.until("currentMode", 7, 10000));
		Play.expect("flyover", () -> num("currentPhase") == 14, 5000);
		Game.press(FIRE);

		// The camera goes to the first unit (phase 1) before its turn starts.
		Play.expect("camera to the unit", () -> num("activeUnitIndex") >= 0, 3000);
		assertEquals("team 0 starts", 0, Codec.activeUnit.attributes[3]);
		Play.expect("camera on it", () -> GameWorld.followIndex == num("activeUnitIndex") && GameWorld.cameraSnap, 5000);
		// With wind, the one-time wind hint shows as the turn starts.
		Play.set("windSpeed", 5000);
		Play.set("shownTipMask", 0);
		Play.expect("wind hint", () -> num("currentPhase") == 7 && num("currentCommand") == 202, 6000);
		Game.press(FIRE);
		assertEquals("remembered", 1, num("shownTipMask") & 1);
		Play.expect("turn", () -> num("currentPhase") == 2, 2000);

		// The turn clock runs down from 46 s.
		long left = GameWorld.timeoutLeft;
		Thread.sleep(1000);
		assertTrue("clock " + left + " then " + GameWorld.timeoutLeft, left <= 46000 && left > 40000 && GameWorld.timeoutLeft < left - 500);

		// A unit left idle for 200 frames gets the hurry bubble.
		Play.set("idleTicks", 200);
		Play.expect("hurry bubble", () -> (num("bubbleMask") & 2) != 0, 1000);

		// The minimap slides in and out with its key.
		Game.press(MINIMAP);
		Play.expect("minimap shown", () -> num("panelOffset") == 0, 1000);
		Game.press(MINIMAP);
		Play.expect("minimap hidden", () -> num("panelOffset") == -52, 1000);

		// The weapon grid: the soft key opens it, the arrows move and wrap, the soft key closes it.
		Game.press(SOFT_A);
		assertEquals("grid", 4, num("currentPhase"));
		assertEquals(0, cursor());
		int[] moves = {RIGHT, 1, DOWN, 7, LEFT, 6, UP, 0, LEFT, 5, UP, 35, DOWN, 5};
		for (int i = 0; i < moves.length; i += 2) {
			Game.press(moves[i]);
			assertEquals(moves[i + 1], cursor());
		}
		Game.press(SOFT_A);
		Play.expect("grid closed", () -> num("currentPhase") == 2, 2000);

		// Cell 14 is aimed at a point: the target cursor (phase 3) starts at the view's centre,
		// moves with the arrows, and fire takes its place as the target.
		Game.press(SOFT_A);
		Play.press(DOWN, DOWN, RIGHT, RIGHT);
		assertEquals(14, cursor());
		Game.press(FIRE);
		// The first targeted pick also shows its one-time hint over the cursor.
		assertEquals("targeting hint", 196, num("currentCommand"));
		Game.press(FIRE);
		assertEquals("target cursor", 3, num("currentPhase"));
		Play.expect("cursor mode", () -> GameWorld.cameraMode == 2, 3000);
		int x = GameWorld.viewX;
		Play.hold(LEFT, 400);
		assertTrue("cursor moved", GameWorld.viewX < x);
		int targetX = GameWorld.viewX;
		Game.press(FIRE);
		assertEquals(targetX, Sprite.targetX);
		Play.expect("shot", () -> num("currentPhase") == 5, 5000);

		// The next turn goes to the other team's unit, with a new clock and wind, and the camera
		// follows it.
		Play.expect("next team", () -> Codec.activeUnit != null && Codec.activeUnit.attributes[3] == 1
				&& (num("currentPhase") == 1 || num("currentPhase") == 2), 30000);
		assertEquals(1, num("currentTeam"));
		int wind = Math.abs(num("windSpeed"));
		assertTrue("wind " + wind, wind == 0 || wind >= 3276 && wind < 32768);
		Play.expect("camera follows", () -> GameWorld.followIndex == num("activeUnitIndex"), 5000);

		// The hint is not shown again, and it is saved with the progress at the match's end.
		Play.beat(1);
		Play.set("windSpeed", 5000);
		Play.toResult(60000);
		assertEquals(0, num("winningTeam"));
		byte[] record = RecordStore.openRecordStore("save", false).getRecord(1);
		assertEquals("saved", 1, record[331] & 1);
	}
}
