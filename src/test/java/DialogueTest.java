import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts a new game and reads the opening dialogue page by page; the last FIRE runs its actions,
 * which set the quest text, a learned skill and flag 10.
 */
public class DialogueTest extends GameTest {

	@Test
	public void openingPagesThenItsActions() throws Exception {
		toTitle();
		press(FIRE, FIRE);
		waitFor("the opening", () -> num("pendingEvent") == 0 && idle());
		assertEquals(0, num("subIndex"));
		// The same event stays pending while its page index moves on.
		press(FIRE);
		assertEquals(0, num("pendingEvent"));
		assertEquals(1, num("subIndex"));
		press(FIRE);
		assertEquals(-1, num("pendingEvent"));
		assertEquals("前往东边的林子", get("questText"));
		assertEquals(1, ((byte[]) get("learnedSkills"))[4]);
		assertTrue(((boolean[]) get("flags"))[10]);
		// A one-shot event does not run again.
		assertEquals(-1, stage(0).eventFlags[0]);
	}

}
