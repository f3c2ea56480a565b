/*
 * Starts a game, reaches the clue, marks one question as locked and records the map, the player's
 * cell and diceQueue, then ends the MIDlet with destroyApp. It checks that the save store exists
 * with four records, that a restarted MIDlet offers Continue first on the menu, and that
 * continuing restores those values and the turn and deletes the store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Ending the MIDlet with a game running saves it; the next start continues it and drops the save. */
public class SaveGameTest {
	static boolean saved() throws Exception {
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores returns null when no store exists, which counts as not saved.
		return stores != null && Arrays.asList(stores).contains("BewitchedSaveGame1");
	}

	@Test
	public void endingTheMidletSavesTheGameAndContinueRestoresItAndDeletesTheSave() throws Exception {
		MidletHarness g = MidletHarness.start();
		g.waitFor("scene", Byte.valueOf((byte) 3), 60000);
		BoardTest.newGame(g);
		g.press(BoardTest.FIRE);
		BoardTest.scene(g, 6);
		// a question answered earlier stays locked
		((boolean[][]) BoardTest.get(g, "cellLocked"))[2][7] = true;
		int map = BoardTest.num(g, "mapIndex");
		int cell = BoardTest.ints(g, "bodyWidths")[0];
		// Cloned so the expected values are kept apart from the game's live array.
		int[] heart = (int[]) BoardTest.ints(g, "diceQueue").clone();
		g.access().destroyApp(true);
		assertTrue(saved());
		assertEquals(4, RecordStore.openRecordStore("BewitchedSaveGame1", false).getNumRecords());

		MidletHarness next = g.restart();
		next.waitFor("scene", Byte.valueOf((byte) 3), 60000);
		assertEquals("Continue offered", 0, BoardTest.num(next, "keyRepeat"));
		next.press(BoardTest.FIRE);
		BoardTest.scene(next, 5);
		assertEquals(map, BoardTest.num(next, "mapIndex"));
		assertEquals(cell, BoardTest.ints(next, "bodyWidths")[0]);
		assertArrayEquals(heart, BoardTest.ints(next, "diceQueue"));
		assertTrue(((boolean[][]) BoardTest.get(next, "cellLocked"))[2][7]);
		assertEquals("her turn", 1, BoardTest.ints(next, "entityKind")[0]);
		assertFalse("the save is gone once loaded", saved());
	}
}
