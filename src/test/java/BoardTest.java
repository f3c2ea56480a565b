/*
 * Drives one emulated game, started once for the whole class, through play on the board by
 * pressing keys and by reading and writing private canvas fields through reflection. Each test
 * first calls newGame, which backs out to the main menu from whatever scene the previous test left
 * and starts a fresh board. The tests therefore share the MIDlet but not their board state. The
 * helpers place, stepOf and loadHeart rig the next turn by writing the walk position and the
 * heart's queue directly, so a single FIRE lands on a chosen cell. Waits poll the canvas against a
 * deadline because the game advances on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game, a turn on the board, the end of a game and game over, played through the keys. */
public class BoardTest {
	/**
	 * Key codes as the emulator's display passes them: the negative ones are navigation and soft
	 * keys, and the positive ones are character codes of digit keys, so 48 is '0', 49 is '1' and
	 * 55 is '7'.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4, RIGHT_SOFT = -7, GAME_C = 55, ZERO = 48, ANY = 49;
	/**
	 * Shared by every test. JUnit fixes no test order, so each test starts from newGame or toMenu
	 * rather than from the scene the previous test ended in.
	 */
	static MidletHarness game;

	interface Cond {
		boolean ok() throws Exception;
	}

	@BeforeClass
	public static void startToTheMenu() throws Exception {
		game = MidletHarness.start();
		// Scene 3 is the main menu, as toMenu and newGame treat it.
		game.waitFor("scene", Byte.valueOf((byte) 3), 60000);
	}

	static Object get(MidletHarness g, String name) throws Exception {
		return MidletHarness.get(g.canvas, name);
	}

	static int num(MidletHarness g, String name) throws Exception {
		return ((Number) get(g, name)).intValue();
	}

	static int[] ints(MidletHarness g, String name) throws Exception {
		return (int[]) get(g, name);
	}

	/**
	 * The condition is checked before the deadline, so one that is already true returns at once.
	 * Otherwise it is re-polled every 20 ms, and a timeout fails with the given description.
	 */
	static void until(String what, long millis, Cond c) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Presses the key until the canvas field holds the value, as a player steps through a menu. */
	static void select(MidletHarness g, String field, int value, int key) throws Exception {
		// Gives up after nine presses, so a key that cannot reach the value (for example in the
		// wrong scene) fails instead of looping forever. The message names the scene where it got
		// stuck.
		for (int i = 0; num(g, field) != value; i++) {
			if (i > 8) throw new AssertionError(field + " stays " + num(g, field) + " in scene " + g.scene());
			g.press(key);
		}
	}

	static void scene(MidletHarness g, int scene) throws Exception {
		until("scene " + scene, 30000, () -> g.scene() == scene);
	}

	static void toMenu(MidletHarness g) throws Exception {
		until("the menu", 60000, () -> {
			// Presses the right soft key only while the menu is not yet showing and re-checks
			// after each press, so nested screens are left one level at a time for up to a minute.
			if (g.scene() != 3) g.press(RIGHT_SOFT);
			return g.scene() == 3;
		});
	}

	/** From wherever the last test left the game: to the main menu, New game, through the intro to the board. */
	static void newGame(MidletHarness g) throws Exception {
		toMenu(g);
		// keyRepeat is the highlighted main-menu item; 1 is New Game, the item MenuTest finds
		// preselected.
		select(g, "keyRepeat", 1, DOWN);
		g.press(FIRE);
		// Scene 15 is the tutorial shown while Tutor is on. The soft key leads to the intro, and
		// FIRE answers the intro's wait for a key.
		if (g.scene() == 15) {
			g.press(RIGHT_SOFT);
			g.press(FIRE);
		}
		scene(g, 4);
		g.press(FIRE);
		// Scene 5 is the board.
		scene(g, 5);
		// entityKind[0] == 1 marks the board waiting for the player's turn, the state every turn
		// test starts from.
		until("the first turn", 10000, () -> ints(g, "entityKind")[0] == 1);
	}

	/** Puts Samantha on the numbered cell of that step, as if she had walked there. */
	static void place(MidletHarness g, int step) throws Exception {
		// In bodyTargets, column 2 of each entry holds the cell code; -1 marks an entry that is
		// not a numbered cell.
		int[][] cells = (int[][]) get(g, "bodyTargets");
		// n starts at -1 and is pre-incremented only on numbered cells, so the first numbered cell
		// is step 0.
		for (int i = 0, n = -1; i < cells.length; i++) {
			if (cells[i][2] != -1 && ++n == step) {
				// Writes the entry index as the board position and the step as the step count, the
				// two values a walk leaves behind.
				ints(g, "bodyWidths")[0] = i;
				ints(g, "playerSpells")[0] = step;
			}
		}
	}

	/** The step of the first numbered cell whose code is in that group. */
	static int stepOf(MidletHarness g, int group) throws Exception {
		int[][] cells = (int[][]) get(g, "bodyTargets");
		for (int i = 0, n = -1; i < cells.length; i++) {
			// A cell's group is the top nibble of its code. As these tests use them, 0x1000 is a
			// category, 0x2000 family, 0x3000 the cloud, 0x4000 a broom and 0x5000 the last cell.
			if (cells[i][2] != -1 && ++n >= 0 && (cells[i][2] & 0xf000) == group) return n;
		}
		return -1;
	}

	/**
	 * Loads the heart with two values it alternates between; a spin draws 15 times, so it stops on
	 * the value that differs from the last one shown.
	 */
	static void loadHeart(MidletHarness g, int value) throws Exception {
		int[] queue = ints(g, "diceQueue");
		// Even slots get the value and odd slots get value % 3 + 1, which always differs for 1..3
		// (1 gives 2, 2 gives 3, 3 gives 1).
		for (int i = 0; i < queue.length; i++) queue[i] = i % 2 == 0 ? value : value % 3 + 1;
		// For value 1 the queue reads 1,2,1,2,... and the heart shows 2.
		MidletHarness.set(g.canvas, "diceValue", Integer.valueOf(value % 3 + 1));
	}

	static int cellCode(MidletHarness g) throws Exception {
		// bodyWidths[0] is the entry index under the player, the value place writes.
		return ((int[][]) get(g, "bodyTargets"))[ints(g, "bodyWidths")[0]][2];
	}

	static int[] ranking() throws Exception {
		// false means the store must already exist. Record 1 holds ten ints; these tests read
		// index 0 as the newest game's stars and index 5 as its score, so stars fill slots 0-4 and
		// scores slots 5-9, newest first.
		RecordStore store = RecordStore.openRecordStore("BewitchedRanking", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		int[] starsThenScores = new int[10];
		for (int i = 0; i < 10; i++) starsThenScores[i] = in.readInt();
		return starsThenScores;
	}

	@Test
	public void tutorialYesNoAndDoneLeadThroughTheScriptedIntroToANewBoard() throws Exception {
		MidletHarness g = game;
		toMenu(g);
		// Each new board draws the order of the four categories along its path anew.
		boolean drawn = false;
		// Rebuilds the map up to ten times and stops at the first build whose category cells are
		// not in the order 1, 2, 3, 4. A fixed order fails all ten tries.
		for (int build = 0; build < 10 && !drawn; build++) {
			Calls.call(g.canvas, "buildMap", new Object[0]);
			String order = "";
			// A category code's low byte is its number; the numbers are concatenated in board
			// order.
			for (int[] cell : (int[][]) get(g, "bodyTargets")) if ((cell[2] & 0xf000) == 0x1000) order += cell[2] & 0xff;
			drawn = !order.startsWith("1234");
		}
		assertTrue("categories always in the order 1, 2, 3, 4", drawn);
		// Item 2 opens Options, scene 10.
		select(g, "keyRepeat", 2, DOWN);
		g.press(FIRE);
		scene(g, 10);
		// messageOffset 1 is the Tutor line. FIRE toggles it, so FIRE is pressed only when Tutor
		// is off, whatever earlier tests left.
		select(g, "messageOffset", 1, DOWN);
		if (!((Boolean) get(g, "tutorEnabled")).booleanValue()) g.press(FIRE);
		assertEquals(Boolean.TRUE, get(g, "tutorEnabled"));
		g.press(RIGHT_SOFT);
		scene(g, 3);
		// Back at New Game; with Tutor on, FIRE opens the tutorial.
		select(g, "keyRepeat", 1, UP);
		g.press(FIRE);
		assertEquals("tutorial", 15, g.scene());
		// RIGHT answers No, which switches Tutor off for later games.
		g.press(RIGHT);
		assertEquals("No: no tutorial next time", Boolean.FALSE, get(g, "tutorEnabled"));
		g.press(RIGHT_SOFT);
		assertEquals("Done leads to the intro", 4, g.scene());
		// phase 1 holds the intro until a key arrives, and any key sets phase back to 0.
		assertEquals("which waits for a key", 1, num(g, "phase"));
		g.press(ANY);
		assertEquals(0, num(g, "phase"));
		// anchorBase[0] of -1 means the sprite has no anchor yet; the wait also lets more than
		// four intro frames pass before anchorY is read.
		until("Samantha in the intro", 10000, () -> num(g, "frameCounter3") > 4 && ints(g, "anchorBase")[0] != -1);
		int samanthaTop = ints(g, "anchorY")[0];
		assertTrue("Samantha (86 px) on screen, top at " + samanthaTop, samanthaTop + 43 < num(g, "screenHeight"));
		scene(g, 5);
		int[][] cells = (int[][]) get(g, "bodyTargets");
		int map = num(g, "mapIndex");
		assertTrue("one of six maps: " + map, map >= 0 && map < 6);
		// The last entry always carries the bare last-cell code 0x5000.
		assertEquals("Darrin on the last cell", 0x5000, cells[cells.length - 1][2]);
		assertEquals(0, ints(g, "bodyWidths")[0]);
		until("the first turn", 10000, () -> ints(g, "entityKind")[0] == 1);
	}

	@Test
	public void fireSpinsTheHeartAndSamanthaWalksItsValueToACategoryCellThatStartsTheQuiz() throws Exception {
		MidletHarness g = game;
		newGame(g);
		g.press(FIRE);
		// diceSides is 4 while the heart spins and 7 once it has stopped, as both waits use it.
		until("the heart spinning", 5000, () -> num(g, "diceSides") == 4);
		until("the heart stopping", 10000, () -> num(g, "diceSides") == 7);
		int shown = num(g, "diceValue");
		assertTrue("heart shows " + shown, shown >= 1 && shown <= 3);
		scene(g, 6);
		// Steps count from 0, so a heart showing v leaves v - 1; a 3 from the start lands on step
		// 2.
		assertEquals("walked as many numbered cells as the heart shows", shown - 1, ints(g, "playerSpells")[0]);
		assertEquals("a category cell", 0x1000, cellCode(g) & 0xf000);
	}

	@Test
	public void heartNeverShowsOneValueTwiceInARow() throws Exception {
		MidletHarness g = game;
		newGame(g);
		g.press(FIRE);
		until("the heart spinning", 5000, () -> num(g, "diceSides") == 4);
		// Key 0 pauses the game (phase 1), so the loop does not spin the heart while the test
		// calls rollDice directly.
		g.press(ZERO);
		assertEquals("paused", 1, num(g, "phase"));
		Method spin = BewitchedCanvas.class.getDeclaredMethod("rollDice");
		spin.setAccessible(true);
		// Each of the 500 results is compared with the one before, starting from the value the
		// paused spin left showing.
		for (int i = 0, last = num(g, "diceValue"); i < 500; i++) {
			spin.invoke(g.canvas);
			int shown = num(g, "diceValue");
			assertTrue(shown >= 1 && shown <= 3);
			assertNotEquals("spin " + i, last, shown);
			last = shown;
		}
		// Any key ends the pause.
		g.press(FIRE);
	}

	@Test
	public void thunderCloudBlinksAndMovesSamanthaKeepingTheScore() throws Exception {
		MidletHarness g = game;
		newGame(g);
		int cloud = stepOf(g, 0x3000);
		// One numbered cell before the cloud plus a heart of 1 makes FIRE walk exactly onto it.
		place(g, cloud - 1);
		loadHeart(g, 1);
		g.press(FIRE);
		// entityKind 9 while the cloud blinks.
		until("the cloud blinking", 10000, () -> ints(g, "entityKind")[0] == 9);
		assertEquals(0x3000, cellCode(g) & 0xf000);
		until("the next turn", 15000, () -> ints(g, "entityKind")[0] == 1);
		int moved = ints(g, "playerSpells")[0] - cloud;
		// The cloud moves the player by a nonzero number of steps, at most five in either
		// direction, and the score stays 0.
		assertTrue("moved " + moved, moved != 0 && Math.abs(moved) <= 5);
		assertEquals(0, ints(g, "scores")[0]);
	}

	@Test
	public void broomMovesByItsMapAmountAndTheScoreRampsToItsNewValue() throws Exception {
		MidletHarness g = game;
		newGame(g);
		int broom = stepOf(g, 0x4000);
		int[][][] powers = (int[][][]) MidletHarness.get(g.canvas, "beetleFrames");
		// The broom's move for this map is indexed by the map and by animIndex[0]; a negative
		// value moves the player back.
		int power = powers[num(g, "mapIndex")][0][ints(g, "animIndex")[0]];
		place(g, broom - 1);
		loadHeart(g, 1);
		g.press(FIRE);
		// A forward broom ramps the score to 1000 and a backward one to -1000.
		int target = power < 0 ? -1000 : 1000;
		boolean ramped = false;
		long end = System.currentTimeMillis() + 20000;
		// Loops until the turn is back, actionLocked is off and the score has reached the target.
		// Any score seen that is neither 0 nor the target proves the ramp passed through values in
		// between.
		while (ints(g, "entityKind")[0] != 1 || ((Boolean) get(g, "actionLocked")).booleanValue() || ints(g, "scores")[0] != target) {
			int score = ints(g, "scores")[0];
			ramped |= score != 0 && score != target;
			assertTrue("broom move timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		assertTrue("score ramped through values between", ramped);
		// The final step is the broom's step plus its move.
		assertEquals(broom + power, ints(g, "playerSpells")[0]);
	}

	@Test
	public void familyCellStartsPickOne() throws Exception {
		MidletHarness g = game;
		newGame(g);
		place(g, stepOf(g, 0x2000) - 1);
		loadHeart(g, 1);
		g.press(FIRE);
		// Scene 19 is pick one, the scene that the game-over test below jumps away from.
		scene(g, 19);
		assertEquals(0x2000, cellCode(g) & 0xf000);
		// Leaves pick one for the next test.
		g.press(RIGHT_SOFT);
	}

	@Test
	public void after100IdleTicksTheMoveHintShowsAndTheHelpKeyOpensTheHelp() throws Exception {
		MidletHarness g = game;
		newGame(g);
		// entityKind 2 is the move hint; the 40 s allow for 100 ticks at the game's tick rate.
		until("Press 5 to move Samantha", 40000, () -> ints(g, "entityKind")[0] == 2);
		// The difference between the current tick and animationPhase must have reached at least
		// the 100 idle ticks.
		assertTrue(num(g, "currentTick") - num(g, "animationPhase") >= 100);
		// Key 7 is the help key, and scene 12 is the help.
		g.press(GAME_C);
		assertEquals("help", 12, g.scene());
	}

	@Test
	public void aWalkPastTheLastCellEndsTheGameWithRankAndHighScoresAndRecordsIt() throws Exception {
		MidletHarness g = game;
		newGame(g);
		// 12000 points earn two stars, as asserted below.
		ints(g, "scores")[0] = 12000;
		// Step 38 plus a heart of 3 runs past the last cell, and the walk stops on that cell.
		place(g, 38);
		loadHeart(g, 3);
		g.press(FIRE);
		// Scenes 17, 18 and 11 follow in order: the end of the walk, the rank and the high scores.
		scene(g, 17);
		assertEquals("stopped on Darrin", ((int[][]) get(g, "bodyTargets")).length - 1, ints(g, "bodyWidths")[0]);
		scene(g, 18);
		assertEquals("two stars for 12000", 2, ints(g, "rankCount")[0]);
		scene(g, 11);
		int[] stored = ranking();
		// The newest game is at slot 0 for stars and slot 5 for score.
		assertEquals(2, stored[0]);
		assertEquals(12000, stored[5]);
	}

	@Test
	public void gameOverLeadsToTheRankAndTheHighScoresAndIsRecorded() throws Exception {
		MidletHarness g = game;
		newGame(g);
		ints(g, "scores")[0] = 3000;
		// Kept to show that the previous newest game moves down one slot.
		int[] before = ranking();
		// Pick one ends a game as its GAMEOVER prize does (updateStates).
		MidletHarness.set(g.canvas, "finished", Boolean.FALSE);
		MidletHarness.set(g.canvas, "frameCounter3", Integer.valueOf(0));
		Method setScene = BewitchedCanvas.class.getDeclaredMethod("setScene", byte.class, byte.class);
		setScene.setAccessible(true);
		// Jumps straight to scene 21 with 19 as the second argument; FIRE then leads on to the
		// rank.
		setScene.invoke(g.canvas, Byte.valueOf((byte) 21), Byte.valueOf((byte) 19));
		g.press(FIRE);
		scene(g, 18);
		scene(g, 11);
		int[] stored = ranking();
		// 3000 points earn one star.
		assertEquals(1, stored[0]);
		assertEquals(3000, stored[5]);
		// The previous newest score moves from slot 5 to slot 6.
		assertEquals("the older game moved down", before[5], stored[6]);
	}
}
