/*
 * Plays one quick match end to end inside the running emulator, one JUnit method per step.
 * Name-ascending order makes step1 through step6 run in sequence on the same match after a single
 * boot. Each step waits for a human or CPU turn, then reads or edits the statics of Codec,
 * GameWorld and Sprite under Engine.renderLock through onGame. It drives the keypad with
 * Game.press or hold and polls with until. Positions are 16.16 fixed point, so >> 16 gives pixels.
 * The helpers at the end read and write the terrain's collision mask pixel by pixel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One quick match in the running game, a step per test on the same match: the generated level
 * loads through mode 6 into play, a human unit walks and jumps, fires the weapon picked in the
 * grid, a CPU unit takes its turn, a targeted action goes through the target cursor, and a turn
 * that runs out passes on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
	/**
	 * Key codes go straight to the game's canvas: negative values for the arrows, fire and the
	 * left soft key, and the character code of 9 for the jump.
	 */
	private static final int UP = -1;
	private static final int DOWN = -2;
	private static final int LEFT = -3;
	private static final int RIGHT = -4;
	private static final int FIRE = -5;
	private static final int SOFT_A = -6;
	private static final int JUMP = '9';

	/**
	 * Static, so the emulator boots once for all six steps.
	 */
	@BeforeClass
	public static void bootToTheMainMenu() throws Exception {
		Game.toMainMenu();
	}

	@Test
	public void step1QuickMatchLoadsAGeneratedLevelThroughModeSixIntoPlay() throws Exception {
		Game.choose(13);
		Game.choose(34);
		assertTrue("level load", until(() -> codec("currentMode") == 6, 1000));
		assertTrue("gameplay", until(() -> codec("currentMode") == 7, 20000));
		assertEquals("intro flyover", 14, Codec.currentPhase);
		onGame(() -> {
			int solid = 0;
			// Counts solid pixels inside the side margins, from offsetY down to bottomLimit. More
			// than 10000 shows the generated terrain reached the mask.
			for (int x = GameWorld.offsetX; x < GameWorld.mapWidth - GameWorld.offsetX; x++) {
				for (int y = GameWorld.offsetY; y < GameWorld.bottomLimit; y++) {
					solid += GameWorld.getCollisionBit(x, y);
				}
			}
			assertTrue("terrain in the collision mask: " + solid, solid > 10000);
			// Indexed by the team number in attributes[3]; any team number above 4 would throw
			// here.
			int[] perTeam = new int[5];
			for (int i = GameWorld.firstSpriteIndex; i < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; i++) {
				Sprite unit = GameWorld.sprites[i];
				assertEquals(1, unit.type);
				assertEquals("team 0 plays by hand, team 1 is the CPU", unit.attributes[3] == 0 ? 1 : 0, unit.attributes[12]);
				perTeam[unit.attributes[3]]++;
			}
			assertTrue("two teams", perTeam[0] > 0 && perTeam[1] > 0);
			// the hidden units count into the team totals
			assertEquals(2, GameWorld.activeCount);
			// Each team's slotMax is 100 per unit with hidden units counted, so three units give
			// 300.
			assertEquals(100 * perTeam[0], Codec.slotMax[0]);
			assertEquals(100 * perTeam[1], Codec.slotMax[1]);
			return null;
		});
		humanTurn();
		onGame(() -> {
			// activeUnit must be the very sprite at activeUnitIndex, not only an equal one.
			assertEquals(Codec.activeUnit, GameWorld.sprites[codec("activeUnitIndex")]);
			for (int i = GameWorld.firstSpriteIndex; i < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; i++) {
				Sprite unit = GameWorld.sprites[i];
				assertTrue("unit " + i + " stands on the terrain", unit.isOutOfPlay() || standsOnGround(unit));
			}
			return null;
		});
	}

	@Test
	public void step2HumanUnitWalksUpAStepStopsAtAWallAndJumpsDown() throws Exception {
		humanTurn();
		Sprite unit = Codec.activeUnit;
		// a floor in the sky over the unit, with a 3-pixel step from +20 and a 12-pixel wall at +45
		int[] origin = onGame(() -> {
			int x0 = unit.posX >> 16;
			int top = GameWorld.mapHeight;
			for (int x = x0 - 80; x <= x0 + 80; x++) {
				top = Math.min(top, groundBelow(x, GameWorld.offsetY));
			}
			int floor = top - 30;
			assertTrue("room above the terrain", floor - 40 > GameWorld.offsetY);
			// The whole box from floor-40 to floor+5 is cleared first. Then the code lays a 6-row
			// slab from floor to floor+5, a 3-row step from x0+20 on, and a 6-column wall from
			// x0+45 to x0+50, 12 rows high.
			solid(x0 - 80, floor - 40, x0 + 80, floor + 5, false);
			solid(x0 - 80, floor, x0 + 80, floor + 5, true);
			solid(x0 + 20, floor - 3, x0 + 80, floor - 1, true);
			solid(x0 + 45, floor - 12, x0 + 50, floor - 1, true);
			// The feet go on floor-1, the free row right above the slab.
			unit.setPosition(x0 << 16, (floor - 1) << 16);
			return new int[] {x0, floor};
		});
		int x0 = origin[0];
		int floor = origin[1];
		// Held long enough that the unit ends against the wall; the asserts below pin where it
		// stops.
		hold(RIGHT, 3500);
		onGame(() -> {
			assertEquals("faces right", 1, unit.attributes[5]);
			// the body's right column (x + 3) stops one pixel short of the wall
			assertEquals("x", x0 + 41, unit.posX >> 16);
			// floor-4 is the free row above the step, whose top row is floor-3.
			assertEquals("up the step", floor - 4, unit.posY >> 16);
			return null;
		});
		// A short press to face left; beforeX is read after it, so any step taken here is not
		// counted as jump distance.
		hold(LEFT, 150);
		assertEquals("faces left", -1, unit.attributes[5]);
		int beforeX = unit.posX >> 16;
		Game.press(JUMP);
		assertTrue("takes off", until(() -> unit.subType == 17, 1000));
		assertTrue("lands", until(() -> unit.subType != 17 && standsOnGround(unit), 5000));
		onGame(() -> {
			// Ending left of x0+20 means the unit left the step and came down on the lower floor.
			assertTrue("jumped left", unit.posX >> 16 < x0 + 20 && unit.posX >> 16 < beforeX - 20);
			assertEquals("on the floor below the step", floor - 1, unit.posY >> 16);
			return null;
		});
	}

	@Test
	public void step3WeaponPickedInTheGridCarvesTheTerrainAndKillsAUnitInItsBlast() throws Exception {
		humanTurn();
		Sprite shooter = Codec.activeUnit;
		Sprite target = onGame(() -> {
			// an enemy with little health left, 40 pixels in front of the shooter on the floor
			Sprite enemy = null;
			// The loop ends only when it finds a sprite of another team that is still in play.
			for (int i = GameWorld.firstSpriteIndex; enemy == null; i++) {
				if (GameWorld.sprites[i].attributes[3] != shooter.attributes[3] && !GameWorld.sprites[i].isOutOfPlay()) {
					enemy = GameWorld.sprites[i];
				}
			}
			// attributes[5] is the facing, 1 or -1 as step2 shows, so the enemy lands 40 pixels in
			// front.
			int x = (shooter.posX >> 16) + shooter.attributes[5] * 40;
			enemy.setPosition(x << 16, shooter.posY);
			// Only 20 health, so a single blast can kill it.
			enemy.hitPoints = 20;
			return enemy;
		});
		int hitX = target.posX >> 16;
		int hitY = target.posY >> 16;
		// Solid pixels in the 64x64 box around the target before the shot, compared with the count
		// after the blast.
		int solidBefore = onGame(() -> solidAround(hitX, hitY));
		Game.press(SOFT_A);
		assertTrue("weapon grid", until(() -> Codec.currentPhase == 4, 1000));
		assertEquals("cursor on cell 0", 0, codec("menuCursor"));
		Game.press(FIRE);
		dismissHints();
		assertEquals("selected action", 0, shooter.attributes[15]);
		assertEquals("aiming", 3, shooter.subType);
		// held fire charges the shot; at full power it leaves by itself
		hold(FIRE, 2000);
		// Either phase 5 or any phase above 8 counts as the shot having been released.
		assertTrue("the damage phase", until(() -> Codec.currentPhase == 5 || Codec.currentPhase > 8, 3000));
		assertTrue("dies", until(() -> target.subType == 15, 15000));
		onGame(() -> {
			assertEquals("health", 0, target.hitPoints);
			assertTrue("out of play", target.isOutOfPlay());
			assertEquals("the shooter is outside the blast", 100, shooter.hitPoints);
			assertEquals(0, shooter.params[9]);
			assertTrue("terrain carved", solidAround(hitX, hitY) < solidBefore);
			assertEquals("one action used", 1, codec("actionsUsed"));
			return null;
		});
	}

	@Test
	public void step4CpuUnitPlansAndTakesItsTurnByItself() throws Exception {
		// Waits for phase 2 with a CPU unit (attributes[12] is 0) as the active unit.
		assertTrue("a CPU turn", until(() -> Codec.currentPhase == 2 && Codec.activeUnit != null && Codec.activeUnit.attributes[12] == 0, 30000));
		Sprite cpu = Codec.activeUnit;
		// plan is private and is read by reflection. The read happens under the lock, so it sees
		// one frame's value.
		Field planField = Sprite.class.getDeclaredField("plan");
		planField.setAccessible(true);
		SearchNode plan = onGame(() -> (SearchNode) planField.get(cpu));
		assertNotNull("a plan from event 50", plan);
		onGame(() -> {
			assertEquals("the planned action is selected", plan.plannedAction, cpu.attributes[15]);
			// targetSprite is an index into GameWorld.sprites.
			assertFalse("aims at the other team", GameWorld.sprites[plan.targetSprite].attributes[3] == cpu.attributes[3]);
			return null;
		});
		assertTrue("acts", until(() -> codec("actionsUsed") > 0, 30000));
		assertEquals("its taunt is the computer's", 1, Play.num("attackByComputer"));
		// Needs both a different unit and a set index, so the -1 seen between turns does not
		// count.
		assertTrue("the turn passes on", until(() -> Codec.activeUnit != cpu && codec("activeUnitIndex") != -1, 60000));
	}

	@Test
	public void step5TargetedActionMovesTheUnitToTheCursorAndItFalls() throws Exception {
		humanTurn();
		Sprite unit = Codec.activeUnit;
		Game.press(SOFT_A);
		assertTrue("weapon grid", until(() -> Codec.currentPhase == 4, 1000));
		// cell 14, the teleport: two right, two down
		Game.press(RIGHT);
		Game.press(RIGHT);
		Game.press(DOWN);
		Game.press(DOWN);
		assertEquals(14, codec("menuCursor"));
		Game.press(FIRE);
		dismissHints();
		assertTrue("target cursor", until(() -> Codec.currentPhase == 3, 1000));
		assertEquals(14, unit.attributes[15]);
		// Holding up moves the target cursor, whose position is then read from viewX and viewY.
		hold(UP, 1500);
		int[] cursor = onGame(() -> new int[] {GameWorld.viewX, GameWorld.viewY});
		// More than 20 free rows below the cursor, so the unit must fall after the teleport.
		assertTrue("cursor in the sky", groundBelow(cursor[0], cursor[1]) > cursor[1] + 20);
		Game.press(FIRE);
		// Only x is matched here; y is checked after the fall, once it is more than 20 rows below
		// the cursor.
		assertTrue("moved to the cursor", until(() -> unit.posX >> 16 == cursor[0], 2000));
		assertTrue("falls and lands", until(() -> standsOnGround(unit) && unit.posY >> 16 > cursor[1] + 20, 5000));
	}

	@Test
	public void step6ATurnThatRunsOutPassesToTheNextUnit() throws Exception {
		humanTurn();
		Sprite unit = Codec.activeUnit;
		onGame(() -> {
			// the turn's 46 seconds are spent
			Field phaseStart = GameWorld.class.getDeclaredField("phaseStart");
			phaseStart.setAccessible(true);
			// Moving phaseStart 46000 ms back makes the turn timer expire at its next check,
			// without any waiting.
			phaseStart.setLong(null, phaseStart.getLong(null) - 46000L);
			return null;
		});
		assertTrue("time out", until(() -> Codec.currentPhase == 5, 2000));
		// timeoutLeft above 30000 ms shows the next unit got a fresh timer.
		assertTrue("the next unit with a new timer",
				until(() -> Codec.activeUnit != unit && codec("activeUnitIndex") != -1 && GameWorld.timeoutLeft > 30000L, 20000));
	}

	// ---- driving the running game ----

	/** Runs on the game's state between two frames. */
	private static <T> T onGame(Callable<T> action) throws Exception {
		// Every read and write of game state in these tests, including each poll in until, is made
		// while holding Engine.renderLock.
		synchronized (Engine.renderLock) {
			return action.call();
		}
	}

	/**
	 * Polls every 20 ms and returns true as soon as the condition holds, or false once millis have
	 * passed. Exceptions from the condition, such as failed asserts, propagate.
	 */
	private static boolean until(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (onGame(condition)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Like Game.press but with a chosen hold time, followed by the same 150 ms pause after
	 * release.
	 */
	private static void hold(int key, long millis) throws Exception {
		Engine.gameView.keyPressed(key);
		Thread.sleep(millis);
		Engine.gameView.keyReleased(key);
		Thread.sleep(150);
	}

	private static int codec(String name) throws Exception {
		return Game.codec(name);
	}

	/** Dismisses the tips (phase 7) the game shows on first use of things. */
	private static void dismissHints() throws Exception {
		// Each tip gets a 300 ms wait, so every call costs at least 300 ms. The loop ends at the
		// first wait with no phase 7, and closes at most ten tips.
		for (int i = 0; i < 10 && until(() -> Codec.currentPhase == 7, 300); i++) {
			Game.press(FIRE);
		}
	}

	/** Waits until a human unit has the turn and can be moved. */
	private static void humanTurn() throws Exception {
		// Repeats rounds of closing tips and a 500 ms poll, for up to 60 s.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			dismissHints();
			// The turn is ready in phase 2, with a human unit (attributes[12] is 1) matching
			// activeUnitIndex, in subType 1 or 3, standing on ground.
			if (until(() -> Codec.currentPhase == 2 && Codec.activeUnit != null && Codec.activeUnit.attributes[12] == 1
					&& Codec.activeUnit.index == codec("activeUnitIndex") && (Codec.activeUnit.subType == 1 || Codec.activeUnit.subType == 3)
					&& standsOnGround(Codec.activeUnit), 500)) {
				return;
			}
		}
		throw new AssertionError("no human turn");
	}

	// ---- the collision mask ----

	/** Feet on a free row with solid ground right under the box. */
	private static boolean standsOnGround(Sprite unit) {
		int x = unit.posX >> 16;
		int y = unit.posY >> 16;
		boolean ground = false;
		// Checks the row below the feet over the columns strictly inside bounds[0] and bounds[2];
		// any solid one counts. For example, bounds -3 and 4 scan dx from -2 to 3.
		for (int dx = unit.bounds[0] + 1; dx < unit.bounds[2]; dx++) {
			ground |= GameWorld.getCollisionBit(x + dx, y + 1) != 0;
		}
		// The feet pixel itself must be free, so a unit sunk into the terrain does not count as
		// standing.
		return ground && GameWorld.getCollisionBit(x, y) == 0;
	}

	/** The last free row above the ground, going down from y. */
	private static int groundBelow(int x, int y) {
		// Stops on the row above the first solid pixel, or at mapHeight if the column has nothing
		// solid below y.
		while (GameWorld.getCollisionBit(x, y + 1) == 0 && y < GameWorld.mapHeight) {
			y++;
		}
		return y;
	}

	/** Sets or clears the collision mask over a box, corners included. */
	private static void solid(int x0, int y0, int x1, int y1, boolean set) throws Exception {
		// setCollisionBit is private, so it is reached by reflection; it takes x, y and a byte of
		// 0 or 1.
		Method setBit = GameWorld.class.getDeclaredMethod("setCollisionBit", int.class, int.class, byte.class);
		setBit.setAccessible(true);
		// Both bounds are included, so x0-80 to x0+80 spans 161 columns.
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				setBit.invoke(null, x, y, (byte) (set ? 1 : 0));
			}
		}
	}

	private static int solidAround(int cx, int cy) {
		int count = 0;
		// A half-open box from c-32 to c+31 on each axis: 64x64, or 4096 pixels.
		for (int x = cx - 32; x < cx + 32; x++) {
			for (int y = cy - 32; y < cy + 32; y++) {
				count += GameWorld.getCollisionBit(x, y);
			}
		}
		return count;
	}
}
