/*
 * The companion's heal, cast from the bag outside battle, raises the hero from 5 to 11 HP and uses
 * 5 MP, leaving 37.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HealTest extends GameTest {

	@Test
	public void companionHealsTheHeroOutsideBattle() throws Exception {
		newGame();
		joinCompanion();
		assertEquals(2, num("partySize"));
		stats()[2] = 5;
		press(SOFT_LEFT, DOWN, DOWN, FIRE);
		assertEquals(6, num("subState"));
		press(RIGHT, DOWN);
		assertEquals(10, num("selectedItem"));
		press(FIRE);
		assertEquals(7, num("subState"));
		press(FIRE);
		// A fifth of 30 max HP, for 5 MP.
		assertEquals(11, stats()[2]);
		assertEquals(37, stats()[14]);
		assertEquals(6, num("subState"));
	}

}
