/*
 * Drives Menu's static tab state directly with Canvas game actions, without the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

	@Test
	public void leftAndRightMoveWithinTheTabs() {
		Menu.open(0, new String[]{"a", "b", "c"}, null);
		assertEquals(0, Menu.selected);
		// At the first tab LEFT changes nothing and returns false.
		assertFalse(Menu.handleKey(Canvas.LEFT));
		assertTrue(Menu.handleKey(Canvas.RIGHT));
		assertTrue(Menu.handleKey(Canvas.RIGHT));
		assertEquals(2, Menu.selected);
		assertFalse(Menu.handleKey(Canvas.RIGHT));
		assertEquals(2, Menu.selected);
		assertFalse(Menu.handleKey(Canvas.FIRE));
		assertFalse(Menu.handleKey(Canvas.UP));
		// -6 matches neither LEFT nor RIGHT, so it is ignored.
		assertFalse(Menu.handleKey(-6));
		assertTrue(Menu.handleKey(Canvas.LEFT));
		assertEquals(1, Menu.selected);
		// Opening again resets the selection to 0, with or without icons.
		Menu.open(1, new String[]{"a", "b"}, new int[]{22, 23});
		assertEquals(0, Menu.selected);
	}

}
