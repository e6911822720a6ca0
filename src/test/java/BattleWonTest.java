/*
 * Joins the companion, walks to the boss at (8, 5) and wins by pressing FIRE: experience goes from
 * 10 to 13, the level to 2, and money up by 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleWonTest extends GameTest {

	@Test
	public void bossBeatenGivesExperienceMoneyAndALevel() throws Exception {
		newGame();
		joinCompanion();
		assertEquals(10, stats()[30]);
		step(DOWN);
		for (int i = 0; i < 4; i++) {
			step(RIGHT);
		}
		assertAt(8, 5);
		int money = num("money");
		press(FIRE);
		assertEquals(7, num("screenState"));
		assertEquals(2, num("enemyId"));
		while (num("screenState") == 7 && num("battleState") != 4) {
			press(FIRE);
		}
		assertEquals(4, num("battleState"));
		assertEquals(0, num("battleResult"));
		assertEquals(13, stats()[30]);
		assertEquals(2, stats()[0]);
		assertEquals(money + 3, num("money"));
		assertEquals("胡天行升级", ((String[]) get("battleLines"))[1]);
		// The win opens the way east and waits on its pause.
		press(FIRE);
		assertEquals(6, num("screenState"));
		// Row 5, column 11 of scene 1 becomes ground tile 1, which has bit 3 clear, so that cell
		// no longer blocks.
		assertEquals(1, stage(1).tiles[5][11]);
		assertEquals(3, num("pendingEvent"));
	}

}
