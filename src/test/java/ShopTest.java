/*
 * Buys two cheap items from the merchant and sells one back: item 1 costs 3 and sells for 1, and
 * item 2 costs 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest extends GameTest {

	@Test
	public void buyingAndSellingChangeMoneyAndCounts() throws Exception {
		newGame();
		toMerchant();
		press(FIRE, FIRE);
		assertEquals(9, num("subState"));
		assertEquals(0, num("menuIndex"));
		press(FIRE);
		assertEquals(97, num("money"));
		assertEquals(1, items()[1]);
		press(DOWN, FIRE);
		assertEquals(91, num("money"));
		assertEquals(1, items()[2]);
		// Leaving the weapon shop goes on to the selling shop.
		press(SOFT_RIGHT);
		assertEquals(4, num("menuIndex"));
		press(FIRE);
		assertEquals(92, num("money"));
		assertEquals(0, items()[1]);
		press(SOFT_RIGHT);
		assertEquals(0, num("subState"));
		// Leaving the selling shop ends the merchant's event and returns to the map.
		assertEquals(-1, num("pendingEvent"));
	}

	/** From the start to (6, 3), facing the merchant. */
	static void toMerchant() throws Exception {
		// From (2, 5), four steps east and two north reach (6, 3).
		for (int i = 0; i < 4; i++) {
			step(RIGHT);
		}
		step(UP);
		step(UP);
	}

}
