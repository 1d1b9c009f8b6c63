package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Drives a match the way a player does, and reads or pokes the game's state under its lock. */
final class Play {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_A = -6, BACK = -7;

	private Play() {
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A static field of Codec (name) or of another class ("GameWorld.name"), as last written. */
	static Object get(String name) throws Exception {
		int dot = name.indexOf('.');
		Class<?> owner = dot < 0 ? Codec.class : Class.forName("unnamed." + name.substring(0, dot));
		return field(owner, name.substring(dot + 1)).get(null);
	}

	static int num(String name) throws Exception {
		Object value = get(name);
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}

	static void set(String name, Object value) throws Exception {
		int dot = name.indexOf('.');
		Class<?> owner = dot < 0 ? Codec.class : Class.forName("unnamed." + name.substring(0, dot));
		synchronized (Engine.renderLock) {
			field(owner, name.substring(dot + 1)).set(null, value);
		}
	}

	/** The flow state, for failure messages. */
	static String state() throws Exception {
		return "mode " + num("currentMode") + " phase " + num("currentPhase") + " menu " + num("menuIndex") + " unit " + num("activeUnitIndex")
				+ " team " + num("currentTeam") + " result " + num("winningTeam");
	}

	/** The active sprites, for failure messages. */
	static String sprites() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < GameWorld.spriteSlots; i++) {
			Sprite s = GameWorld.sprites[i];
			if (GameWorld.spriteActive[i] == 1) {
				text.append("\n ").append(i).append(": type ").append(s.type).append(" sub ").append(s.subType).append(" flags ")
						.append(s.flags).append(" team ").append(s.attributes[3]).append(" hp ").append(s.hitPoints).append(" dmg ")
						.append(s.params[9]).append(" anim ").append(s.animIndex).append(" at ").append(s.posX >> 16).append(',')
						.append(s.posY >> 16).append(" class ").append(s.getPriorityClass());
			}
		}
		return text.toString();
	}

	/**
	 * Waits until the condition holds. It reads without the render lock, so a game stuck in a
	 * frame fails the wait instead of blocking it.
	 */
	static boolean until(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Fails with the flow state and the sprites when the condition does not come to hold. */
	static void expect(String what, Callable<Boolean> condition, long millis) throws Exception {
		if (!until(condition, millis)) {
			throw new AssertionError(what + ": " + state() + sprites());
		}
	}

	static boolean until(String name, int value, long millis) throws Exception {
		return until(() -> num(name) == value, millis);
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			Game.press(key);
		}
	}

	/** Holds a key down for the given time. */
	static void hold(int key, long millis) throws Exception {
		Engine.gameView.keyPressed(key);
		Thread.sleep(millis);
		Engine.gameView.keyReleased(key);
		Thread.sleep(150);
	}

	/**
	 * Plays on from a loading level to a human unit's turn (phase 2): the intro flyover is skipped
	 * with fire and the messages met on the way are dismissed with fire.
	 */
	static void toHumanTurn(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			int mode = num("currentMode");
			int phase = num("currentPhase");
			if (mode == 7 && phase == 2 && Codec.activeUnit != null && Codec.activeUnit.attributes[12] == 1
					&& Codec.activeUnit.index == num("activeUnitIndex")) {
				return;
			}
			if (mode == 7 && (phase == 14 || phase == 7 || phase == 15)) {
				Game.press(FIRE);
			} else {
				Thread.sleep(50);
			}
		}
		throw new AssertionError("no human turn: " + state() + sprites());
	}

	/** Boots to the main menu and plays into campaign tier 1 stage 1, up to a human unit's turn. */
	static void toFirstCampaignTurn() throws Exception {
		Game.toMainMenu();
		Game.choose(13);
		Game.choose(17);
		expect("tier grid", () -> num("menuIndex") == 24, 3000);
		Game.press(FIRE);
		expect("stage list", () -> num("menuIndex") == 25, 3000);
		Game.press(FIRE);
		expect("level load", () -> num("currentMode") == 7, 10000);
		toHumanTurn(30000);
	}

	/** Takes every unit of the team out of the fight: with no health left each one dies. */
	static void beat(int team) throws Exception {
		synchronized (Engine.renderLock) {
			for (int i = GameWorld.firstSpriteIndex; i < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; i++) {
				Sprite unit = GameWorld.sprites[i];
				if (unit.type == 1 && unit.attributes[3] == team) {
					unit.hitPoints = 0;
				}
			}
		}
	}

	/** Lets the current turn's clock run out at once. */
	static void timeUp() throws Exception {
		synchronized (Engine.renderLock) {
			field(GameWorld.class, "phaseStart").setLong(null, GameCanvas.getElapsedTime() - 100000L);
		}
	}

	/** Plays on, dismissing messages, until the match shows its result (mode 9). */
	static void toResult(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && num("currentMode") != 9) {
			if (num("currentMode") == 7 && num("currentPhase") == 7) {
				Game.press(FIRE);
			}
			timeUp();
			Thread.sleep(50);
		}
		if (num("currentMode") != 9) {
			throw new AssertionError("no result: " + state() + sprites());
		}
	}
}
