/*
 * Checks that LogStore keeps only the newest fifty entries. Adding sixty leaves entries 11 to 60,
 * oldest first, in the newline-separated dump.
 */
package co.uk.gallevan.fixmywifi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LogStoreTest {

	@Test
	public void keepsTheNewestFiftyEntriesInOrder() {
		LogStore store = new LogStore();
		for (int i = 1; i <= 60; i++) {
			store.add("entry " + i);
		}
		// dump joins entries with "\n"; split counts the lines kept.
		String[] lines = store.dump().split("\n");
		assertEquals(50, lines.length);
		assertEquals("entry 11", lines[0]);
		assertEquals("entry 60", lines[49]);
	}
}
