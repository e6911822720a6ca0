/*
 * Feeds Stage.load a small hand-built scene and checks every table, the text split and where the
 * stream is left, then uses the same scene for canMove.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class StageTest {

	private static Stage read(ByteArrayInputStream in) throws Exception {
		Stage stage = new Stage();
		stage.load(in, (byte) 0);
		return stage;
	}

	private static ByteArrayInputStream scene() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The bytes give 2 rows by 3 columns of tiles, battle background 1, object (0, 1) with
		// tile 7 shown and object (2, 1) with tile 8 hidden, one encounter, one target, two
		// triggers, two actions, and one event with triggers 0, 1 and steps 1, 0.
		out.write(new byte[]{
			2, 3, 0, 9, 2, 3, 4, 5,
			1,
			2, 0, 1, 7, 1, 2, 1, 8, 0,
			1, 5, 4,
			1, 2, 0,
			2, 2, 0, 0, 1, 1, 4, 10, 1, 0, 0,
			2, 6, 1, 0, 0, 0, 13, 5, 4, 0, 0,
			1, 1, 2, 0, 1, 2, 1, 0
		});
		out.writeUTF("甲：一\n\n乙");
		// Two bytes after the scene mark where the next data would start.
		out.write(new byte[]{9, 9});
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	@Test
	public void sceneReadBackFromItsLayout() throws Exception {
		ByteArrayInputStream in = scene();
		Stage stage = read(in);
		assertEquals(2, stage.rows);
		assertEquals(3, stage.cols);
		assertArrayEquals(new byte[]{0, 9, 2}, stage.tiles[0]);
		assertArrayEquals(new byte[]{3, 4, 5}, stage.tiles[1]);
		assertEquals(1, stage.battleBackground);
		assertEquals(2, stage.objectCount);
		assertArrayEquals(new byte[]{7, 8}, stage.objectTiles);
		assertArrayEquals(new byte[]{1, 0}, stage.stateBytes);
		assertEquals(1, stage.encounterCount);
		assertEquals(5, stage.encounterEnemies[0]);
		assertEquals(4, stage.encounterFrames[0]);
		assertEquals(2, stage.targetX[0]);
		assertEquals(0, stage.targetY[0]);
		assertArrayEquals(new byte[]{2, 4}, stage.triggerKinds);
		assertArrayEquals(new byte[]{0, 10}, stage.minX);
		assertArrayEquals(new byte[]{1, 0}, stage.maxX);
		assertArrayEquals(new byte[]{6, 13}, stage.opcodes);
		assertArrayEquals(new byte[]{0, 4}, stage.argB);
		assertEquals(1, stage.eventCount);
		assertArrayEquals(new byte[]{1}, stage.eventFlags);
		assertArrayEquals(new byte[]{0, 1}, stage.triggerRefs[0]);
		assertArrayEquals(new byte[]{1, 0}, stage.eventSlots[0]);
		String[] texts = {"甲：一", "", "乙"};
		for (int i = 0; i < texts.length; i++) {
			// The inclusive end gives the empty middle text from start 4 and end 3.
			assertEquals(texts[i], stage.textData.substring(stage.textStart[i], stage.textEnd[i] + 1));
		}
		// The stream is left just after the scene, where the next one or the start begins.
		assertEquals(9, in.read());
	}

	@Test
	public void canMoveOnlyOnFreeCellsInsideTheMap() throws Exception {
		Stage stage = read(scene());
		assertTrue(stage.canMove(0, 0));
		assertTrue(stage.canMove(2, 0));
		// Bit 3 blocks, whatever the ground.
		assertFalse(stage.canMove(1, 0));
		assertFalse(stage.canMove(-1, 0));
		// x 3 and y 2 are one past cols and rows.
		assertFalse(stage.canMove(3, 0));
		assertFalse(stage.canMove(0, 2));
		// A shown object blocks its cell; a hidden one does not.
		assertFalse(stage.canMove(0, 1));
		// Object 1 at (2, 1) is hidden, so its cell is free.
		assertTrue(stage.canMove(2, 1));
		stage.stateBytes[0] = 0;
		assertTrue(stage.canMove(0, 1));
	}

}
