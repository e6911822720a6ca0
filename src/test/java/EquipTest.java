import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Buys two weapons, equips the first on the hero, has the second refused with an error, then uses
 * the chest's herb from the bag's fourth tab.
 */
public class EquipTest extends GameTest {

	@Test
	public void equipUseHerbAndRefuseTheOtherWeapon() throws Exception {
		newGame();
		openChest();
		ShopTest.toMerchant();
		press(FIRE, FIRE, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE, SOFT_RIGHT, SOFT_RIGHT);
		assertEquals(1, items()[1]);
		assertEquals(1, items()[5]);
		press(SOFT_LEFT, DOWN, FIRE);
		assertEquals(4, num("subState"));
		press(FIRE, FIRE);
		assertEquals(1, ((byte[]) get("equipSlots"))[0]);
		// Equipping moves the weapon out of the item counts and into the slot.
		assertEquals(0, items()[1]);
		assertEquals(4, num("subState"));
		// 流云剑 is 杨凤儿's.
		press(FIRE, FIRE);
		assertEquals(12, num("subState"));
		assertEquals("胡天行不能装备", get("equipError"));
		assertEquals(1, ((byte[]) get("equipSlots"))[0]);
		assertEquals(1, items()[5]);
		press(FIRE, SOFT_RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals(3, Menu.selected);
		stats()[2] = 25;
		press(FIRE, FIRE);
		assertEquals(30, stats()[2]);
		assertEquals(0, items()[20]);
	}

}
