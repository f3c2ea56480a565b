/*
 * Tests the Pick one scene by driving the game held in QuizTest.game. Each test lands the player
 * on a family cell and overwrites the three cup labels before the swaps start. It then follows the
 * swapped x positions to the cup holding a chosen label, picks it, and checks the board once the
 * turn returns. Tests run in name order on one shared game, each starting where the last one left
 * it, so the game-over test, which ends the game, sorts last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** "Pick one!" (scene 19): three labels under three cups that swap; the picked label applies. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PickOneTest {
	/**
	 * Label values the tests put into itemType or look for in it.
	 */
	static final int BROOM_UP = 12, GAMEOVER = 16;

	@BeforeClass
	public static void startGame() throws Exception {
		QuizTest.game = QuizTest.newGame();
	}

	static int[] labels() throws Exception {
		return (int[]) QuizTest.get("itemType");
	}

	/** Lands on a family cell, puts the labels (when given) under the cups and waits for the swaps to end. */
	static void toCups(int[] put) throws Exception {
		QuizTest.land(QuizTest.cell(0x2000, 0));
		QuizTest.game.waitFor("scene", Byte.valueOf((byte) 19), 20000);
		// labels() returns the game's own itemType array, so this copy changes it in place. It is
		// done after scene 19 opens and before FIRE starts the swaps, so the cups carry these
		// labels through the swaps.
		if (put != null) System.arraycopy(put, 0, labels(), 0, 3);
		QuizTest.game.press(QuizTest.FIRE);
		// lastState 4 is what these tests treat as the end of the swaps. pickLabel needs it
		// because it reads the final x positions.
		QuizTest.game.waitFor("lastState", Byte.valueOf((byte) 4), 30000);
	}

	/** Moves the pointer with RIGHT to the cup that holds the label, then picks it with FIRE. */
	static void pickLabel(int label) throws Exception {
		// item is the cup index in itemType that holds the label. The label must be present,
		// because indexOf's -1 would make the itemX lookup throw.
		int item = Arrays.asList(new Integer[] { Integer.valueOf(labels()[0]), Integer.valueOf(labels()[1]),
				Integer.valueOf(labels()[2]) }).indexOf(Integer.valueOf(label));
		int[] centres = (int[]) QuizTest.get("columnCenters");
		// binarySearch needs columnCenters in ascending order and itemX[item] exactly equal to one
		// entry, which the family-cell test checks. For example, centres {40,120,200} with itemX
		// 200 give column 2.
		int column = Arrays.binarySearch(centres, ((int[]) QuizTest.get("itemX"))[item]);
		// One RIGHT per column, so the pointer must be at column 0 when this is called.
		for (int i = 0; i < column; i++) QuizTest.game.press(QuizTest.RIGHT);
		assertEquals(column, QuizTest.getInt("activeIndex"));
		QuizTest.game.press(QuizTest.FIRE);
		// After FIRE, activeIndex holds the picked cup's item index rather than its column.
		assertEquals(item, QuizTest.getInt("activeIndex"));
	}

	static void backOnBoard() throws Exception {
		QuizTest.game.waitFor("scene", Byte.valueOf((byte) 5), 30000);
		QuizTest.game.waitFor("actionLocked", Boolean.FALSE, 30000);
		// The turn is over when the board scene is up, actions are unlocked and entityKind[0]
		// reads 1. The last of these is polled by hand for up to 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (QuizTest.first("entityKind") != 1 && System.currentTimeMillis() < end) Thread.sleep(50);
		assertEquals("turn ended", 1, QuizTest.first("entityKind"));
	}

	static boolean broomsFull() throws Exception {
		// Calls the canvas's isBroomCountFull with no arguments and unboxes the Boolean it
		// returns.
		return ((Boolean) Calls.call(QuizTest.game.canvas, "isBroomCountFull", new Object[0])).booleanValue();
	}

	@Test
	public void broomUpAddsABroomAndIsNotOfferedOnceEveryBroomSlotIsUsed() throws Exception {
		// The test needs the game to be exactly one broom short of full, since a single BROOM_UP
		// pick must fill it.
		assertFalse(broomsFull());
		int brooms = ((int[]) QuizTest.get("animIndex")).length;
		toCups(new int[] { 0, BROOM_UP, 15 });
		pickLabel(BROOM_UP);
		backOnBoard();
		// The length of animIndex serves as the broom count here.
		assertEquals(brooms + 1, ((int[]) QuizTest.get("animIndex")).length);
		assertTrue(broomsFull());
		// The labels are drawn as the board's family cells ask (codes 8193, 8195, 8196, 8197).
		toCups(null);
		int[] codes = { 8193, 8195, 8196, 8197 };
		// 200 redraws cycling through the four codes make it unlikely that a draw able to offer
		// BROOM_UP goes unseen.
		for (int i = 0; i < 200; i++) {
			Calls.call(QuizTest.game.canvas, "setupLevel", new Object[] { Integer.valueOf(codes[i % 4]) });
			for (int slot = 0; slot < 3; slot++) assertTrue(labels()[slot] != BROOM_UP);
		}
		// Zeroing every label means whichever cup FIRE picks at the pointer gives label 0, so the
		// turn simply ends.
		System.arraycopy(new int[] { 0, 0, 0 }, 0, labels(), 0, 3);
		QuizTest.game.press(QuizTest.FIRE);
		QuizTest.game.waitFor("lastState", Byte.valueOf((byte) 4), 30000);
		QuizTest.game.press(QuizTest.FIRE);
		backOnBoard();
	}

	@Test
	public void familyCellSwapsThreeCupsAndThePickedPointsApply() throws Exception {
		QuizTest.game.waitFor("scene", Byte.valueOf((byte) 5), 30000);
		((int[]) QuizTest.get("scores"))[0] = 750;
		toCups(new int[] { 0, 5, 15 });
		assertEquals(QuizTest.getInt("blinkFrames"), QuizTest.getInt("cycleIndex"));
		// Sorting a copy of itemX and matching it to columnCenters shows that each cup ends
		// centred on a different column.
		int[] at = (int[]) ((int[]) QuizTest.get("itemX")).clone();
		Arrays.sort(at);
		assertTrue(Arrays.equals((int[]) QuizTest.get("columnCenters"), at));
		// The arrows move the pointer over the three cups, wrapping.
		QuizTest.game.press(QuizTest.LEFT);
		// LEFT from cup 0 wraps to 2, and RIGHT from 2 wraps back to 0, leaving the pointer where
		// pickLabel expects it.
		assertEquals(2, QuizTest.getInt("activeIndex"));
		QuizTest.game.press(QuizTest.RIGHT);
		assertEquals(0, QuizTest.getInt("activeIndex"));
		pickLabel(5);
		backOnBoard();
		// The score was set to 750 before the cups, and picking label 5 leaves it at 1500.
		assertEquals(1500, QuizTest.first("scores"));
	}

	@Test
	public void moveLabelMovesThePlayerThatManyCells() throws Exception {
		toCups(new int[] { 7, 0, 15 });
		int step = QuizTest.first("playerSpells");
		pickLabel(7);
		backOnBoard();
		// playerSpells is the step count that land set. Label 7 adds 2 to it, and pickOneAction is
		// back at 0 afterwards.
		assertEquals(step + 2, QuizTest.first("playerSpells"));
		assertEquals(0, QuizTest.getInt("pickOneAction"));
	}

	@Test
	public void threeWrongAnswersStartPickOneAndGameOverEndsTheGame() throws Exception {
		// failCounts at 2 makes the single wrong answer below the third one. QuizTest's @Before
		// reset does not run for this class.
		MidletHarness.set(QuizTest.game.canvas, "failCounts", new int[] { 2 });
		QuizTest.toAnswers(QuizTest.cell(0x1000, 0));
		// (right + 1) mod 4 is always a wrong slot among the four answers; for example, right 3
		// gives slot 0.
		QuizTest.pick((QuizTest.right() + 1) % 4);
		QuizTest.game.waitFor("scene", Byte.valueOf((byte) 19), 20000);
		// After the third wrong answer, the game puts GAMEOVER under the middle cup and labels
		// from 13 to 15 under the other two.
		assertEquals(GAMEOVER, labels()[1]);
		assertTrue(labels()[0] >= 13 && labels()[0] <= 15 && labels()[2] >= 13 && labels()[2] <= 15);
		QuizTest.game.press(QuizTest.FIRE);
		QuizTest.game.waitFor("lastState", Byte.valueOf((byte) 4), 30000);
		pickLabel(GAMEOVER);
		// Picking GAMEOVER leads to scene 21 instead of back to the board.
		QuizTest.game.waitFor("scene", Byte.valueOf((byte) 21), 20000);
	}
}
