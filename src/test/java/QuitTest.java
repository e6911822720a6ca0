/*
 * Selects the fourth title entry and waits until the game thread is gone and MicroEmulator no
 * longer runs MainMidlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends GameTest {

	@Test
	public void quitFromTheTitleEndsTheMidlet() throws Exception {
		toTitle();
		press(DOWN, DOWN);
		assertEquals(3, num("titleIndex"));
		press(FIRE);
		waitFor("the MIDlet to end", () -> gameThread() == null && MIDletBridge.getCurrentMIDlet() != MainMidlet.midlet);
	}

}
