/*
 * Starts a new game from the title: FIRE shows the intro, state 4, and the next FIRE opens chapter
 * 0 with two scenes, the hero alone at (2, 5) and 100 money.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameTest {

	@Test
	public void introThenChapterZeroAtTheStart() throws Exception {
		toTitle();
		press(FIRE);
		assertEquals(4, num("screenState"));
		press(FIRE);
		waitFor("chapter 0", () -> num("screenState") == 6);
		assertEquals(0, num("chapter"));
		assertEquals(2, num("levelCount"));
		assertEquals(0, num("currentLevel"));
		assertAt(2, 5);
		assertEquals(1, num("partySize"));
		assertEquals(100, num("money"));
	}

}
