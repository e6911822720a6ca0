/*
 * Buys 伏魔棍 until the money runs short, then sells both and a cheap item from the selling list,
 * checking that the shop refuses the purchase and that the shortened list still works.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapRulesTest extends GameTest {

	@Test
	public void shopRefusesWhatTheMoneyCannotPayAndSellsTheLastRow() throws Exception {
		newGame();
		ShopTest.toMerchant();
		// 伏魔棍 costs 40: two of them leave 20, too little for a third.
		press(FIRE, FIRE, DOWN, DOWN, DOWN, FIRE, FIRE, FIRE);
		assertEquals(20, num("money"));
		assertEquals(2, items()[4]);
		press(UP, UP, UP, FIRE, SOFT_RIGHT);
		// Selling out the last row leaves a shorter list that can still be sold from.
		press(DOWN, FIRE, FIRE);
		assertEquals(0, items()[4]);
		press(FIRE);
		assertEquals(0, items()[1]);
		// 17 is left after item 1 is bought for 3; adding 20 for each 伏魔棍 and 1 for item 1 gives
		// 58.
		assertEquals(58, num("money"));
		press(SOFT_RIGHT);
		// The merchant's event can run again.
		press(FIRE);
		assertEquals(1, num("pendingEvent"));
	}

}
