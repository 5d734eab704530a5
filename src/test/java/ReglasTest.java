/*
 * Calls cGame.rank directly with no emulator. 39 gives the lowest rank and 40 the next one, and of
 * the values tried only 100 gives CORONEL.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Static rules of cGame that need no host.
 */
public class ReglasTest {

	@Test
	public void rankGrowsWithTheScoreAndAPerfectScoreGetsTheBest() {
		assertEquals("SOLDADO", cGame.rank(39, 0));
		assertEquals("CABO", cGame.rank(40, 0));
		assertEquals("TENIENTE", cGame.rank(79, 0));
		assertEquals("CAPITAN", cGame.rank(99, 0));
		assertEquals("CORONEL", cGame.rank(100, 0));
	}
}
