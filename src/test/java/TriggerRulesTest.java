/*
 * Walks a new game's hero round the companion to (8, 5), beside the boss, while the party is still
 * one. It then checks that FIRE there gives screen state 6 with pendingEvent still -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TriggerRulesTest extends GameTest {

	@Test
	public void bossWaitsForTheCompanionsFlag() throws Exception {
		newGame();
		toSceneOne();
		// Round the companion's place, to the boss's left.
		int[] path = {UP, UP, UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, RIGHT};
		for (int key : path) {
			step(key);
		}
		assertAt(8, 5);
		assertEquals(1, num("partySize"));
		press(FIRE);
		assertEquals(6, num("screenState"));
		assertEquals(-1, num("pendingEvent"));
	}

}
