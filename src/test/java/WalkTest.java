/*
 * A blocked step leaves the hero in place but turns him: facing 0 after LEFT and 2 after UP.
 * stage(0) holds the same position.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest extends GameTest {

	@Test
	public void stepsStopAtWallsAndObjects() throws Exception {
		newGame();
		assertAt(2, 5);
		step(LEFT);
		assertAt(1, 5);
		step(LEFT);
		assertAt(1, 5);
		assertEquals(0, num("playerFacing"));
		step(RIGHT);
		step(UP);
		step(UP);
		assertAt(2, 3);
		// The chest stands on (2, 2).
		step(UP);
		assertAt(2, 3);
		assertEquals(2, num("playerFacing"));
		assertEquals(2, stage(0).posX);
		assertEquals(3, stage(0).posY);
	}

}
