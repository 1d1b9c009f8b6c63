package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Play.num;

import org.junit.Test;

/** In a campaign stage the computer's unit plans with its CPU table and its own attack ends its turn. */
public class CampaignCpuTest {
	@Test
	public void aComputerUnitAttacksOnItsOwn() throws Exception {
		Play.toFirstCampaignTurn();
		assertEquals("campaign", 1, num("gameMode"));
		Play.timeUp();
		Play.expect("a CPU turn", () -> num("currentPhase") == 2 && Codec.activeUnit.attributes[12] == 0, 30000);
		Sprite cpu = Codec.activeUnit;
		Play.expect("its attack, within its turn", () -> num("actionsUsed") > 0 && Codec.activeUnit == cpu, 30000);
		assertEquals("the computer's", 1, num("attackByComputer"));
	}
}
