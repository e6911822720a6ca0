/*
 * Without a save, the cursor skips entry 1 in both directions and stops at 3; after
 * writeSave(101), DOWN from 0 lands on 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest extends GameTest {

	@Test
	public void continueIsSkippedUntilThereIsASave() throws Exception {
		toTitle();
		press(DOWN);
		assertEquals(2, num("titleIndex"));
		press(DOWN, DOWN);
		assertEquals(3, num("titleIndex"));
		press(UP, UP);
		assertEquals(0, num("titleIndex"));
		writeSave(101);
		press(DOWN);
		assertEquals(1, num("titleIndex"));
	}

}
