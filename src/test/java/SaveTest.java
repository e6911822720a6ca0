/*
 * Saves after the chest and the companion, plays a new game, then continues and checks that the
 * scene, position, party, money, items, stats and each scene's changes come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends GameTest {

	@Test
	public void continueRestoresSceneAndParty() throws Exception {
		newGame();
		openChest();
		joinCompanion();
		press(SOFT_LEFT, DOWN, DOWN, DOWN, DOWN, FIRE);
		// A new game in between, so that continue has to restore everything.
		press(SOFT_LEFT, UP, FIRE);
		newGame();
		assertEquals(1, num("partySize"));
		press(SOFT_LEFT, UP, FIRE);
		// DOWN moves the title cursor to continue, entry 1.
		press(DOWN);
		assertEquals(1, num("titleIndex"));
		press(FIRE);
		assertEquals(6, num("screenState"));
		assertEquals(1, num("currentLevel"));
		assertAt(4, 4);
		assertEquals(2, num("partySize"));
		assertEquals(150, num("money"));
		assertEquals(1, items()[20]);
		assertEquals(10, stats()[30]);
		// Scene 0's open chest and spent event, and scene 1's hidden object, are restored from the
		// save too.
		assertEquals(9, stage(0).objectTiles[0]);
		assertEquals(-1, stage(0).eventFlags[2]);
		assertEquals(0, stage(1).stateBytes[0]);
		assertTrue(((boolean[]) get("flags"))[11]);
	}

}
