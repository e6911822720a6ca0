/*
 * Checks edge rules of battle in one run: an item chosen with none held, an enemy spell with only
 * the hero in the party, and a win at level 16 followed by the stats screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BattleRulesTest extends GameTest {

	@Test
	public void emptyItemsSpellsOnOneHeroAndTheLevelCap() throws Exception {
		newGame();
		toSceneOne();
		toBattle();
		// No herbs: confirming in the item list does nothing.
		press(LEFT, FIRE, FIRE);
		assertEquals(2, num("battleState"));
		assertEquals(30, stats()[2]);
		// An enemy whose spell is above 22 hits no absent companion.
		press(SOFT_RIGHT);
		set("enemyId", (byte) 7);
		// With 300 HP the hero survives, so the loop ends on a win and not a loss.
		stats()[2] = 300;
		while (num("screenState") == 7 && num("battleState") != 4) {
			press(UP, FIRE);
		}
		assertEquals(0, num("battleResult"));
		assertEquals(42, stats()[12]);
		// At level 16 a win and the stats screen still work.
		press(FIRE);
		stats()[0] = 16;
		stats()[30] = 10482;
		toBattle();
		while (num("screenState") == 7 && num("battleState") != 4) {
			press(UP, FIRE);
		}
		// A live game thread shows that run did not end during the level 16 win.
		assertNotNull(gameThread());
		assertEquals(16, stats()[0]);
		press(FIRE, SOFT_LEFT, FIRE);
		assertEquals(3, num("subState"));
		// The paint has to run without throwing on the screen reached at subState 3.
		canvas.paint(Image.createImage(176, 208).getGraphics());
	}

}
