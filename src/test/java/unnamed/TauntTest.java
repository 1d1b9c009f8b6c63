package unnamed;

import static unnamed.Play.FIRE;
import static unnamed.Play.SOFT_A;
import static unnamed.Play.num;

import org.junit.Test;

/**
 * The campaign opponent's taunt after an attack: a player's shot in which a unit dies ends its
 * damage pass in phase 16, which shows the tier's line for a kill and then leads on to the next unit.
 */
public class TauntTest {
	@Test
	public void aKillingShotDrawsTheOpponentsTaunt() throws Exception {
		Play.toFirstCampaignTurn();

		// An enemy unit is left with one point of health and a point of damage to take in the
		// shot's damage pass, wherever the shot lands.
		Sprite shooter = Codec.activeUnit;
		synchronized (Engine.renderLock) {
			for (int i = GameWorld.firstSpriteIndex; i < GameWorld.firstSpriteIndex + GameWorld.spriteTotal; i++) {
				Sprite enemy = GameWorld.sprites[i];
				if (enemy.type == 1 && enemy.attributes[3] != shooter.attributes[3] && !enemy.isOutOfPlay()) {
					enemy.hitPoints = 1;
					enemy.params[9] = 1;
					break;
				}
			}
		}
		Game.press(SOFT_A);
		Game.press(FIRE);
		while (Play.until(() -> num("currentPhase") == 7, 300)) {
			Game.press(FIRE);
		}
		Play.hold(FIRE, 2000);

		Play.expect("taunt", () -> num("currentPhase") == 16, 20000);
		Play.expect("tier 1's line for a player's kill", () -> num("dialogTextId") == 223, 1000);
		Play.expect("on to the next unit", () -> num("currentPhase") != 16, 4000);
	}
}
