/*
 * Continues from a save in chapter 1, walks to its exit and expects chapter 2 to load, with an
 * autosave whose first byte is 102.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ChapterEndTest extends GameTest {

	@Test
	public void exitSavesAndLoadsTheNextChapter() throws Exception {
		toTitle();
		// The autosave made on leaving chapter 0.
		writeSave(101);
		press(DOWN, FIRE);
		assertEquals(1, num("chapter"));
		assertAt(5, 2);
		step(RIGHT);
		step(RIGHT);
		assertEquals(0, num("pendingEvent"));
		press(FIRE);
		assertEquals(2, num("chapter"));
		assertEquals(6, num("screenState"));
		assertAt(5, 2);
		RecordStore store = RecordStore.openRecordStore("save", false);
		assertEquals(102, store.getRecord(1)[0]);
		// The autosave rewrites the header in place, so the store still holds two records.
		assertEquals(2, store.getNumRecords());
		store.closeRecordStore();
	}

}
