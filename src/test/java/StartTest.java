/*
 * Checks that the game opens on screen state 0 with a splash image, and that once toTitle returns
 * the title index is 0 and more than two seconds have passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameTest {

	@Test
	public void splashThenTitleWithoutAKey() throws Exception {
		assertEquals(0, num("screenState"));
		assertNotNull(get("splashImage"));
		long start = System.currentTimeMillis();
		toTitle();
		assertEquals(0, num("titleIndex"));
		// The title comes by itself after the splash's thirty ticks.
		org.junit.Assert.assertTrue(System.currentTimeMillis() - start > 2000);
	}

}
