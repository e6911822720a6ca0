/*
 * Opens help from the title and moves between tabs and lines: each tab shows its own lines,
 * changing tab resets the line index to 0, and SOFT_RIGHT returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HelpTest extends GameTest {

	@Test
	public void tabsSwitchAndScroll() throws Exception {
		toTitle();
		press(DOWN, FIRE);
		assertEquals(2, num("screenState"));
		assertEquals(0, Menu.selected);
		String[] about = (String[]) get("helpLines");
		press(RIGHT);
		assertEquals(1, Menu.selected);
		String[] keys = (String[]) get("helpLines");
		assertNotEquals(about[0], keys[0]);
		press(DOWN, DOWN);
		assertEquals(2, num("listIndex"));
		press(UP);
		assertEquals(1, num("listIndex"));
		press(RIGHT);
		assertEquals(2, Menu.selected);
		assertEquals(0, num("listIndex"));
		press(LEFT);
		assertEquals(1, Menu.selected);
		press(SOFT_RIGHT);
		assertEquals(1, num("screenState"));
	}

}
