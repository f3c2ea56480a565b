/*
 * Starts a fresh MIDlet for each test and drives it from the main menu with key presses, checking
 * canvas fields after each step. Before each test System.out is copied into a buffer. After it,
 * the MIDlet is ended if it is still current, the harness waits for the emulator's launcher to
 * return, and the test fails if any painter reported an exception. Ranking and config records are
 * seeded and read straight from the emulator's record stores. These stay in memory across restarts
 * in one JVM, so a test can write a ranking, exit and start again to see it shown.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu and the screens behind it (options, about, credits, high scores, instructions),
 * the exit dialog and pause, reached with the keys a player presses.
 */
public class MenuTest {
	/**
	 * Negative codes are navigation and soft keys, with MORE and DONE the two soft keys and BACK
	 * the back key; 48 and 57 are the characters '0' and '9'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, MORE = -6, DONE = -7, BACK = -11, KEY0 = 48, KEY9 = 57;
	private MidletHarness game;
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private PrintStream out;

	@Before
	public void keepTheLog() {
		out = System.out;
		// Every byte goes both to the real stdout and to log; the true argument flushes on
		// println.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				log.write(b);
			}
		}, true));
	}

	@After
	public void endTheMidletAndCheckEveryScreenDrew() throws Exception {
		// Ends the MIDlet only if the test has not exited it already, with destroyApp first and
		// then notifyDestroyed.
		if (game != null && MIDletBridge.getCurrentMIDlet() == game.midlet) {
			game.access().destroyApp(true);
			game.midlet.notifyDestroyed();
		}
		// Keeps the next test's MIDlet from starting before the launcher is back.
		awaitTheLauncher();
		// Restores stdout before asserting, so a failure does not leave the copying stream
		// installed.
		System.setOut(out);
		// Any "Exception in Draw" in the output fails the test even when its own assertions
		// passed.
		assertFalse("a painter failed", log.toString().contains("Exception in Draw"));
	}

	private void menu() throws Exception {
		game = MidletHarness.start();
		game.waitFor("scene", (byte) 3, 60000);
	}

	/** The phone starts the MIDlet again; the RMS keeps its records. */
	private void nextStart() throws Exception {
		game = game.restart();
		game.waitFor("scene", (byte) 3, 60000);
	}

	private void is(String field, Object value) throws Exception {
		game.waitFor(field, value, 10000);
	}

	private void press(int... keys) throws Exception {
		for (int key : keys) game.press(key);
	}

	/** From the main menu: Exit, then Yes; the MIDlet ends. */
	private void exitWithYes() throws Exception {
		while (((Integer) get("keyRepeat")).intValue() != 5) press(UP);
		// keyRepeat 5 is Exit. FIRE opens the dialog, which sets hideHud.
		press(FIRE);
		is("hideHud", true);
		// Yes is preselected, so this FIRE ends the MIDlet; it is pressed on the display directly,
		// with no release.
		game.access().getDisplayAccess().keyPressed(FIRE);
		awaitTheLauncher();
	}

	/**
	 * Waits until the emulator's launcher replaces the ended MIDlet: a MIDlet started before that
	 * finds no current MIDlet to load its images through.
	 */
	private void awaitTheLauncher() throws Exception {
		// At most ten seconds; on timeout it returns without failing.
		long end = System.currentTimeMillis() + 10000;
		// Both the old MIDlet and no MIDlet at all count as not yet replaced.
		while (game != null && (MIDletBridge.getCurrentMIDlet() == game.midlet || MIDletBridge.getCurrentMIDlet() == null)
				&& System.currentTimeMillis() < end) Thread.sleep(50);
	}

	private static byte[] ranking(int... values) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// DataOutputStream writes each int as four big-endian bytes, the layout BoardTest's
		// ranking reads back: five star counts, then five scores.
		for (int value : values) data.writeInt(value);
		return bytes.toByteArray();
	}

	// The stores stay open: MicroEmulator shares one open store, and closing it here would close
	// the game's too.
	private static byte[] record(String store) throws Exception {
		// false means the store must already exist; only record 1 is used.
		return RecordStore.openRecordStore(store, false).getRecord(1);
	}

	private static void seedRanking(byte[] record) throws Exception {
		// Overwrites record 1 with the whole array.
		RecordStore.openRecordStore("BewitchedRanking", false).setRecord(1, record, 0, record.length);
	}

	@Test
	public void mainMenuWrapsOverItsItemsWithoutContinueWhenThereIsNoSaveNorGame() throws Exception {
		menu();
		// New Game is preselected; Continue (item 0) is skipped both ways.
		is("keyRepeat", 1);
		press(UP);
		is("keyRepeat", 5);
		press(DOWN);
		is("keyRepeat", 1);
		// Two more DOWN presses reach item 3, the high scores (scene 11).
		press(DOWN, DOWN, FIRE);
		is("scene", (byte) 11);
		press(DONE);
		is("scene", (byte) 3);
	}

	@Test
	public void optionsToggleSoundAndTutor() throws Exception {
		menu();
		// In Options, FIRE on the first line toggles sound; the second line is Tutor.
		press(DOWN, FIRE);
		is("scene", (byte) 10);
		press(FIRE);
		is("soundEnabled", false);
		press(KEY9); // GAME_D
		is("soundEnabled", true);
		press(DOWN, FIRE);
		is("tutorEnabled", true);
		// LEFT toggles Tutor as FIRE does.
		press(LEFT);
		is("tutorEnabled", false);
		press(DONE);
		is("scene", (byte) 3);
	}

	@Test
	public void clearScoresZeroesTheRankingOnlyWhenAnsweredYes() throws Exception {
		menu();
		// Stars 3, 1, 2, 1, 1, then five scores.
		byte[] played = ranking(3, 1, 2, 1, 1, 15000, 2000, 10000, -500, 4000);
		seedRanking(played);
		// Options, then two lines down to clearing the scores.
		press(DOWN, FIRE, DOWN, DOWN, FIRE);
		is("confirmOpen", true);
		is("confirmSelected", false); // No
		// FIRE on No closes the dialog and leaves the record unchanged byte for byte.
		press(FIRE);
		is("confirmOpen", false);
		assertArrayEquals(played, record("BewitchedRanking"));
		// Reopens the dialog and moves to Yes.
		press(FIRE, UP); // Yes
		is("confirmSelected", true);
		press(FIRE);
		is("confirmOpen", false);
		// Yes writes ten zero ints, that is 40 zero bytes.
		assertArrayEquals(new byte[40], record("BewitchedRanking"));
	}

	@Test
	public void aboutCreditsAndInstructionsPageUpToTheirLastPageAndBackToTheirFirst() throws Exception {
		menu();
		// From Options, three lines down is About (scene 20).
		press(DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
		is("scene", (byte) 20);
		// Four MORE presses from page 0 stop at page 3, so paging never passes the last page.
		press(MORE, MORE, MORE, MORE);
		is("aboutPage", 3);
		// Three BACK presses return to page 0, and one more leaves to Options.
		press(BACK, BACK, BACK);
		is("aboutPage", 0);
		press(BACK);
		is("scene", (byte) 10);
		press(DOWN, FIRE);
		is("scene", (byte) 16);
		press(FIRE, MORE, MORE); // FIRE is More too
		// Credits stop at page 2.
		is("creditsPage", 2);
		press(BACK, BACK);
		is("creditsPage", 0);
		press(BACK);
		is("scene", (byte) 10);
		// Back on the menu at Options (item 2), two DOWN presses reach item 4, the instructions
		// (scene 12).
		press(DONE, DOWN, DOWN, FIRE);
		is("scene", (byte) 12);
		String[][] pages = (String[][]) get("descTable");
		assertEquals("Sam's", pages[0][0].substring(0, 5));
		press(MORE);
		// animTimer is the instructions page.
		is("animTimer", 1);
		press(BACK);
		is("animTimer", 0);
		// BACK on page 0 leaves to the menu, and FIRE reopens the instructions at page 0.
		press(BACK);
		is("scene", (byte) 3);
		press(FIRE);
		is("scene", (byte) 12);
		// As many MORE presses as there are pages end on the last page and stay in the
		// instructions.
		for (int page = 0; page < pages.length; page++) press(MORE);
		is("animTimer", pages.length - 1);
		is("scene", (byte) 12);
	}

	@Test
	public void exitAsksFirstAndNoKeepsTheGameRunning() throws Exception {
		menu();
		// UP wraps from New Game to Exit.
		press(UP, FIRE);
		is("hideHud", true);
		is("exitMode", 0); // Yes
		press(DOWN);
		is("exitMode", 1);
		// FIRE on No closes the dialog, and the MIDlet stays current.
		press(FIRE);
		is("hideHud", false);
		assertEquals(game.midlet, MIDletBridge.getCurrentMIDlet());
		exitWithYes();
		assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
		is("isMuted", false); // the game loop ends
	}

	@Test
	public void key0PausesUntilAnyKeyAndPauseAppThenStartAppLeaveTheGameForTheMenuWithContinue() throws Exception {
		menu();
		press(FIRE); // New Game; with Tutor off the intro leads to the board
		game.waitFor("scene", (byte) 5, 60000);
		// Key 0 sets phase 1, and any key (here DOWN) clears it.
		press(KEY0);
		is("phase", (byte) 1);
		press(DOWN);
		is("phase", (byte) 0);
		// pauseApp sets phase 2 and leaves for the main menu.
		game.access().pauseApp();
		is("phase", (byte) 2);
		is("scene", (byte) 3);
		// startApp clears the pause, and the game in progress is offered as Continue, item 0.
		game.access().startApp();
		is("phase", (byte) 0);
		is("helpShown", true);
		is("keyRepeat", 0); // Continue, offered and selected
		press(FIRE);
		is("scene", (byte) 5);
	}

	@Test
	public void highScoresShowTheLastFiveGamesOfTheRankingStore() throws Exception {
		menu();
		// Five stars and five scores, read back after an exit and a fresh start.
		seedRanking(ranking(2, 1, 5, 1, 3, 12000, 3000, 41000, -500, 15000));
		exitWithYes();
		nextStart();
		press(DOWN, DOWN, FIRE);
		is("scene", (byte) 11);
		assertArrayEquals(new int[] { 2, 1, 5, 1, 3 }, (int[]) get("rankCount"));
		assertArrayEquals(new int[] { 12000, 3000, 41000, -500, 15000 }, (int[]) get("rankingScores"));
	}

	@Test
	public void settingsSurviveARestartAndASavedGameOffersContinue() throws Exception {
		menu();
		// Options: FIRE turns sound off, DOWN FIRE turns Tutor on, DONE returns to the menu.
		press(DOWN, FIRE, FIRE, DOWN, FIRE, DONE);
		is("scene", (byte) 3);
		// An empty save store is enough for the next start to offer Continue.
		RecordStore.openRecordStore("BewitchedSaveGame1", true).closeRecordStore();
		exitWithYes();
		// The config record holds an int, the sound flag and the Tutor flag, in that order.
		DataInputStream config = new DataInputStream(new java.io.ByteArrayInputStream(record("BewitchedConfig1")));
		assertEquals(100, config.readInt());
		assertFalse(config.readBoolean()); // sound
		assertEquals(true, config.readBoolean()); // tutor
		nextStart();
		is("soundEnabled", false);
		is("tutorEnabled", true);
		// Continue is preselected on the next start.
		is("keyRepeat", 0);
		// Deleted so later tests start without a save.
		RecordStore.deleteRecordStore("BewitchedSaveGame1");
	}

	private Object get(String field) throws Exception {
		return MidletHarness.get(game.canvas, field);
	}
}
