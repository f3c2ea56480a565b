/*
 * Tests the quiz as a player reaches it from the board, using one MidletHarness kept in the static
 * game field that PickOneTest also uses. Helpers read and write the canvas's fields by name and
 * press keys. cell finds a board cell by the group in its code, land waits for an idle turn and
 * places the player there so the clue opens, toAnswers goes on to the answers, and pick moves the
 * cursor and chooses. Tests run in name order on the same game and mostly end by answering right,
 * so the next test starts on the board; @Before clears the counters each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The quiz (scenes 6 clue, 7 answers, 8 result) as a player reaches it from the board. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizTest {
	/**
	 * Key codes passed to game.press.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static MidletHarness game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = newGame();
	}

	/** Starts the MIDlet and a new game from the menu; with Tutor off the intro leads to the board. */
	static MidletHarness newGame() throws Exception {
		// Scene 3 is the main menu; FIRE takes its selected entry, which starts a new game, and
		// scene 5 is the board. Each wait allows up to 60 s.
		MidletHarness g = MidletHarness.start();
		g.waitFor("scene", Byte.valueOf((byte) 3), 60000);
		g.press(FIRE);
		g.waitFor("scene", Byte.valueOf((byte) 5), 60000);
		return g;
	}

	/** Each test starts with no right and no wrong answers counted. */
	@Before
	public void clearCounts() throws Exception {
		// playerPositionsX[0] counts right answers and failCounts[0] counts wrong ones, as the
		// tests below check. A new one-element array replaces each.
		MidletHarness.set(game.canvas, "playerPositionsX", new int[] { 0 });
		MidletHarness.set(game.canvas, "failCounts", new int[] { 0 });
	}

	/**
	 * Returns the live field value, so writing into a returned array changes the running game.
	 */
	static Object get(String name) throws Exception {
		return MidletHarness.get(game.canvas, name);
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	/**
	 * Reads element 0 of an int array field, where many of the player's values are kept.
	 */
	static int first(String name) throws Exception {
		return ((int[]) get(name))[0];
	}

	/** The first board cell at or after index from whose code is in the group (0x1000 category, 0x2000 family). */
	static int cell(int group, int from) throws Exception {
		// Each cell row holds its code at index 2. The top four bits give the group and the low
		// byte minus one gives the category, so code 0x1003 is a category cell of category 2.
		int[][] cells = (int[][]) get("bodyTargets");
		for (int i = from; i < cells.length; i++) {
			if ((cells[i][2] & 0xf000) == group) return i;
		}
		// Fails the test when no such cell exists from the given index onward. cellOf relies on
		// this to stop its search.
		throw new AssertionError("no cell of group " + group);
	}

	/** Waits for the turn to be back on the board, then puts the player on a cell as the end of a move does. */
	static void land(int cell) throws Exception {
		game.waitFor("scene", Byte.valueOf((byte) 5), 30000);
		// Polls for up to 30 s until entityKind[0] is not 8, actions are unlocked and airBubbles
		// is 12, which this helper treats as an idle turn. On timeout it reports all of these
		// values.
		long end = System.currentTimeMillis() + 30000;
		while (first("entityKind") == 8 || ((Boolean) get("actionLocked")).booleanValue() || getInt("airBubbles") != 12) {
			if (System.currentTimeMillis() > end) throw new AssertionError("turn did not end " + first("entityKind") + " " + get("actionLocked") + " " + getInt("airBubbles") + " scene " + game.scene());
			Thread.sleep(50);
		}
		((int[]) get("bodyWidths"))[0] = cell;
		((int[]) get("playerSpells"))[0] = ((Integer) Calls.call(game.canvas, "countStepsBefore", new Object[] { Integer.valueOf(cell) })).intValue();
		// The player's cell (bodyWidths[0]) and step count (playerSpells[0], from
		// countStepsBefore) are written first, so the state that setPlayerState starts finds the
		// new position.
		Calls.call(game.canvas, "setPlayerState", new Object[] { Integer.valueOf(0), Integer.valueOf(7), Integer.valueOf(6) });
	}

	/** Lands on a category cell and opens the answers with Answer (FIRE). */
	static void toAnswers(int cell) throws Exception {
		land(cell);
		// Landing on a category cell leads to clue scene 6. FIRE, with the soft label on Answer,
		// opens answers scene 7.
		game.waitFor("scene", Byte.valueOf((byte) 6), 20000);
		game.press(FIRE);
		game.waitFor("scene", Byte.valueOf((byte) 7), 5000);
	}

	static int right() throws Exception {
		// answerOrder is indexed by category (backgroundIndex) and question (entryIndex) and gives
		// the slot of the right answer.
		return ((byte[][]) get("answerOrder"))[getInt("backgroundIndex")][getInt("entryIndex")];
	}

	/** Moves the answer cursor down from slot 0 and picks the slot with FIRE. */
	static void pick(int slot) throws Exception {
		// Assumes the cursor is at slot 0, where scene 7 opens. Slot 4 is Back to Clue.
		for (int i = 0; i < slot; i++) game.press(DOWN);
		assertEquals(slot, getInt("cursorSlot"));
		game.press(FIRE);
	}

	static boolean locked(int bg, int entry) throws Exception {
		// cellLocked marks questions that have already been asked, so they are not asked again.
		return ((boolean[][]) get("cellLocked"))[bg][entry];
	}

	@Test
	public void clueShowsAnUnaskedQuestionOfTheCellsCategoryScrollsAndOffersAnswerOrMenu() throws Exception {
		int cell = cell(0x1000, 0);
		land(cell);
		game.waitFor("scene", Byte.valueOf((byte) 6), 20000);
		int bg = getInt("backgroundIndex"), entry = getInt("entryIndex");
		// The question's category is the cell code's low byte minus one, and it lies in the same
		// band of ten as the player's step count; for example, 23 steps give an entry from 20 to
		// 29.
		assertEquals((((int[][]) get("bodyTargets"))[cell][2] & 0xff) - 1, bg);
		assertEquals(first("playerSpells") / 10, entry / 10);
		assertFalse(locked(bg, entry));
		String[][] texts = (String[][]) get("entryTexts");
		game.waitFor("currentText", texts[bg][entry], 2000);
		// A short clue does not scroll.
		game.press(DOWN);
		// finishTick holds the scroll offset, and a short clue keeps it at 0.
		assertEquals(0, getInt("finishTick"));
		// A clue longer than the screen (six times a clue) scrolls down and back up a line (15 px) a press.
		String text = texts[bg][entry];
		// Six copies make the text long enough to scroll. The 300 ms pause lets the game take up
		// the new text, after which hasBonus is true.
		texts[bg][entry] = text + " " + text + " " + text + " " + text + " " + text + " " + text;
		Thread.sleep(300);
		assertTrue(((Boolean) get("hasBonus")).booleanValue());
		game.press(DOWN);
		game.press(DOWN);
		// Two DOWN presses give -30 and one UP gives -15. Three UP presses from -30 stop at 0, so
		// the offset never goes above the top.
		assertEquals(-30, getInt("finishTick"));
		game.press(UP);
		assertEquals(-15, getInt("finishTick"));
		game.press(UP);
		game.press(UP);
		assertEquals(0, getInt("finishTick"));
		// Restoring the text keeps later steps and tests on the normal clue.
		texts[bg][entry] = text;
		// Left and right switch the soft label between Answer (0) and Menu (1); Menu opens the menu.
		game.press(RIGHT);
		assertEquals(1, getInt("choiceIndex"));
		game.press(LEFT);
		assertEquals(0, getInt("choiceIndex"));
		// A second LEFT from Answer wraps to Menu, so FIRE opens the menu.
		game.press(LEFT);
		game.press(FIRE);
		game.waitFor("scene", Byte.valueOf((byte) 3), 5000);
		// The menu opens on entry 0, which FIRE uses to return to the clue.
		assertEquals(0, getInt("keyRepeat"));
		game.press(FIRE);
		game.waitFor("scene", Byte.valueOf((byte) 6), 5000);
		// Answer opens the four answers and "Back to Clue", from the first one.
		game.press(FIRE);
		game.waitFor("scene", Byte.valueOf((byte) 7), 5000);
		assertEquals(0, getInt("cursorSlot"));
		game.press(UP);
		// UP from slot 0 wraps to slot 4, Back to Clue.
		assertEquals(4, getInt("cursorSlot"));
		game.press(FIRE);
		game.waitFor("scene", Byte.valueOf((byte) 6), 5000);
		game.press(FIRE);
		game.waitFor("scene", Byte.valueOf((byte) 7), 5000);
		// A right answer returns the game to the board for the next test.
		pick(right());
		game.waitFor("scene", Byte.valueOf((byte) 5), 20000);
	}

	@Test
	public void rightAnswerIsTheOneAnswerOrderNamesAndAdds500Once() throws Exception {
		toAnswers(cell(0x1000, 0));
		int bg = getInt("backgroundIndex"), entry = getInt("entryIndex"), score = first("scores");
		int rights = first("playerPositionsX"), wrongs = first("failCounts");
		pick(right());
		game.waitFor("scene", Byte.valueOf((byte) 8), 5000);
		assertTrue(((Boolean) get("answerCorrect")).booleanValue());
		assertTrue(locked(bg, entry));
		game.waitFor("scene", Byte.valueOf((byte) 5), 20000);
		// Waiting for actions to unlock lets the result be fully applied before the score is read,
		// so a second +500 would show up.
		game.waitFor("actionLocked", Boolean.FALSE, 20000);
		assertEquals(score + 500, first("scores"));
		assertEquals(rights + 1, first("playerPositionsX"));
		assertEquals(wrongs, first("failCounts"));
	}

	@Test
	public void failingAnswerTakes500OnceAndThenShowsTheCorrectAnswer() throws Exception {
		toAnswers(cell(0x1000, 0));
		int bg = getInt("backgroundIndex"), entry = getInt("entryIndex"), score = first("scores");
		int rights = first("playerPositionsX");
		// The right answer's text, which the result scene must spell out after the wrong pick.
		String correct = ((String[][][]) get("choices"))[bg][entry][right()];
		pick((right() + 1) % 4);
		game.waitFor("scene", Byte.valueOf((byte) 8), 5000);
		assertFalse(((Boolean) get("answerCorrect")).booleanValue());
		assertEquals(0, getInt("finishScore"));
		game.waitFor("finishScore", Integer.valueOf(1), 5000);
		StringBuffer shown = new StringBuffer();
		java.util.Vector lines = (java.util.Vector) get("itemList");
		for (int i = 3; i < lines.size(); i++) shown.append(i > 3 ? " " : "").append(lines.elementAt(i));
		assertEquals(correct, shown.toString());
		game.waitFor("scene", Byte.valueOf((byte) 5), 20000);
		game.waitFor("actionLocked", Boolean.FALSE, 20000);
		assertEquals(score - 500, first("scores"));
		// @Before reset failCounts to 0, so one wrong answer gives 1.
		assertEquals(1, first("failCounts"));
		assertEquals(rights, first("playerPositionsX"));
	}

	@Test
	public void backToClueIsNoAnswer() throws Exception {
		toAnswers(cell(0x1000, 0));
		int bg = getInt("backgroundIndex"), entry = getInt("entryIndex"), score = first("scores");
		int rights = first("playerPositionsX"), wrongs = first("failCounts");
		pick(4);
		game.waitFor("scene", Byte.valueOf((byte) 6), 5000);
		// The half-second pause lets any late score or lock change appear before the checks that
		// nothing changed.
		Thread.sleep(500);
		assertFalse(locked(bg, entry));
		assertFalse(((Boolean) get("actionLocked")).booleanValue());
		assertEquals(score, first("scores"));
		assertEquals(rights, first("playerPositionsX"));
		assertEquals(wrongs, first("failCounts"));
		// The same question is still the one to answer.
		game.press(FIRE);
		game.waitFor("scene", Byte.valueOf((byte) 7), 5000);
		assertEquals(entry, getInt("entryIndex"));
		pick(right());
		game.waitFor("scene", Byte.valueOf((byte) 5), 20000);
	}

	@Test
	public void anAnsweredQuestionIsNotAskedAgain() throws Exception {
		int cell = cell(0x1000, 0);
		toAnswers(cell);
		int bg = getInt("backgroundIndex"), asked = getInt("entryIndex");
		pick(right());
		game.waitFor("scene", Byte.valueOf((byte) 5), 20000);
		assertTrue(locked(bg, asked));
		// The same category cell again: another question, unasked, from the player's band.
		for (int round = 0; round < 3; round++) {
			land(cell);
			game.waitFor("scene", Byte.valueOf((byte) 6), 20000);
			int entry = getInt("entryIndex");
			// Each round's question differs from the one just asked and is not locked, whether
			// that earlier question was answered right or wrong.
			assertTrue(entry != asked);
			assertFalse(locked(bg, entry));
			assertEquals(first("playerSpells") / 10, entry / 10);
			game.press(FIRE);
			game.waitFor("scene", Byte.valueOf((byte) 7), 5000);
			pick(round < 2 ? (right() + 1) % 4 : right());
			game.waitFor("scene", Byte.valueOf((byte) 5), 20000);
			asked = entry;
		}
	}

	@Test
	public void threeRightAnswersStartTheCategoryMinigame() throws Exception {
		// With two right answers already counted, this one is the third. It opens scene 9 for the
		// cell's category and resets the count to 0.
		MidletHarness.set(game.canvas, "playerPositionsX", new int[] { 2 });
		toAnswers(cell(0x1000, 0));
		int bg = getInt("backgroundIndex");
		pick(right());
		game.waitFor("scene", Byte.valueOf((byte) 9), 20000);
		assertEquals(bg, ((Number) get("highlightIndex")).intValue());
		assertEquals(0, first("playerPositionsX"));
	}

	static int category(int cell) throws Exception {
		return (((int[][]) get("bodyTargets"))[cell][2] & 0xff) - 1;
	}

	/** The first category cell of the map whose category is bg. */
	static int cellOf(int bg) throws Exception {
		// Starts at the first category cell and moves past each cell of another category. cell()
		// throws if bg has no cell.
		int cell = cell(0x1000, 0);
		while (category(cell) != bg) cell = cell(0x1000, cell + 1);
		return cell;
	}

	@Test
	public void whereAnswerOrderNamesTheRightAnswerInASecondGameToo() throws Exception {
		// newGameFromTheMenu starts a fresh game. Its map may differ, which is why the second
		// lookup goes through cellOf.
		game.newGameFromTheMenu();
		int bg = category(cell(0x1000, 0));
		// Filling the category's answerOrder row with 1 makes slot 1 the right answer for every
		// question in it.
		Arrays.fill(((byte[][]) get("answerOrder"))[bg], (byte) 1);
		toAnswers(cell(0x1000, 0));
		int entry = getInt("entryIndex");
		String right = ((String[][][]) get("choices"))[bg][entry][1];
		pick(1);
		game.waitFor("scene", Byte.valueOf((byte) 5), 20000);
		game.newGameFromTheMenu();
		// The row is filled again because the new game need not keep the first fill. entryIndex is
		// set so the same question comes up, and the checks show that slot 1 still holds the same
		// right text.
		Arrays.fill(((byte[][]) get("answerOrder"))[bg], (byte) 1);
		MidletHarness.set(game.canvas, "entryIndex", Integer.valueOf(entry));
		toAnswers(cellOf(bg));
		assertEquals(entry, getInt("entryIndex"));
		assertEquals(right, ((String[][][]) get("choices"))[bg][entry][1]);
	}
}
