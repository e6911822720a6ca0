/*
 * Opens the chest two steps north of the start and checks that it gives one herb and 50 money,
 * shows the open chest tile, and gives nothing the second time.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ChestTest extends GameTest {

	@Test
	public void givesItsHerbAndMoneyOnce() throws Exception {
		newGame();
		step(UP);
		step(UP);
		press(FIRE);
		assertEquals(1, items()[20]);
		assertEquals(150, num("money"));
		assertEquals(9, stage(0).objectTiles[0]);
		// The open chest is drawn: tile (2, 2) with the view centred on the hero at (2, 3).
		Image screen = Image.createImage(176, 208);
		stage(0).draw(screen.getGraphics(), (byte) 2, (byte) 2, (byte) 3);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 88, 88, 1, 1);
		assertEquals(0x664422, pixel[0] & 0xFFFFFF);
		assertEquals(2, num("pendingEvent"));
		// The first FIRE closes the chest's text; the second finds nothing more to give.
		press(FIRE);
		assertEquals(-1, num("pendingEvent"));
		press(FIRE);
		assertEquals(1, items()[20]);
		assertEquals(150, num("money"));
	}

}
