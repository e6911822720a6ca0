/*
 * Continuing from a save with byte 109 shows the error screen, state 5, which FIRE leaves in place
 * and SOFT_RIGHT leaves for the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MissingChapterTest extends GameTest {

	@Test
	public void missingChapterEndsOnTheErrorScreen() throws Exception {
		toTitle();
		writeSave(109);
		press(DOWN, FIRE);
		assertEquals(5, num("screenState"));
		press(FIRE);
		assertEquals(5, num("screenState"));
		press(SOFT_RIGHT);
		assertEquals(1, num("screenState"));
	}

}
