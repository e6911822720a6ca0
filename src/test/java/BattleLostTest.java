/*
 * Plays a random battle in scene 1 with the hero at 1 HP until the battle screen closes, and
 * expects a loss that returns to the map with HP still at 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleLostTest extends GameTest {

	@Test
	public void lossReturnsToTheMapWithOneHp() throws Exception {
		newGame();
		toSceneOne();
		toBattle();
		stats()[2] = 1;
		while (num("screenState") == 7) {
			press(FIRE);
		}
		assertEquals(1, num("battleResult"));
		assertEquals(1, stats()[2]);
		assertEquals(0, num("subState"));
		assertEquals(1, num("currentLevel"));
	}

}
