/*
 * Exercises the record store helpers after the emulator starts: an empty record 1 reports length
 * -1, written bytes come back unchanged, and a second write replaces the first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SavedDataTest {

	@Before
	public void setUp() {
		Emulator.start();
	}

	@Test
	public void anEmptyStoreHasNoRecord() {
		assertTrue(DataTable.isStoreEmpty(1));
		assertEquals(-1, Engine.recordLength(1, Engine.openStore()));
	}

	@Test
	public void aWrittenRecordIsReadBack() {
		byte[] saved = { 3, 1, 4, 1, 5 };
		Engine.writeRecord(1, saved, saved.length, Engine.openStore());
		// The array is sized from the stored length, so the comparison also checks that the length
		// was kept.
		byte[] read = new byte[Engine.recordLength(1, Engine.openStore())];
		Engine.readRecord(1, read);
		assertArrayEquals(saved, read);
	}

	@Test
	public void aSecondWriteReplacesTheRecord() {
		Engine.writeRecord(1, new byte[] { 1, 2, 3 }, 3, Engine.openStore());
		Engine.writeRecord(1, new byte[] { 9, 8 }, 2, Engine.openStore());
		byte[] read = new byte[Engine.recordLength(1, Engine.openStore())];
		Engine.readRecord(1, read);
		// Only two bytes come back, so the first write's third byte is not left behind.
		assertArrayEquals(new byte[] { 9, 8 }, read);
	}

	@Test
	public void savedStateIsReadBackThroughDataTable() {
		byte[] saved = { 7, 0, -1, 42 };
		DataTable.saveToStore(saved);
		assertFalse(DataTable.isStoreEmpty(1));
		assertArrayEquals(saved, DataTable.readFromStore(1));
	}
}
