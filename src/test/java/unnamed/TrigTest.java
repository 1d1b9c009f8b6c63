package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Codec's whole-degree sine and cosine, read from the game's sine table once it has booted. */
public class TrigTest {
	@Test
	public void sineAndCosineHoldInEachQuadrantAndForNegativeAngles() throws Exception {
		Game.start();
		assertTrue("booted", Game.waitFor("currentMode", 4, 30000));
		for (int angle : new int[] {30, 120, 210, 300, -60, -150}) {
			double r = Math.toRadians(angle);
			assertEquals("sin " + angle, Math.sin(r) * 65536, Codec.sinFixed(angle), 2);
			assertEquals("cos " + angle, Math.cos(r) * 65536, Codec.cosFixed(angle), 2);
		}
	}
}
