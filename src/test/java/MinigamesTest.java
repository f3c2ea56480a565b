/*
 * Shares one MIDlet across its tests and, for each, sets up a minigame by writing canvas fields
 * and calling private methods by name. It then plays with tapped or held keys while polling the
 * minigame state in fadeType. The bots read the game's own fields (the shown sequence, tile
 * positions, the ball, the hidden icons) to choose each key, so they win or lose on purpose.
 * result collects the outcome: the prize from cursorRow when isFading is set, and the points from
 * cursorCol. assertPrizeOnBoard then checks how the board answers that prize through its label in
 * commandLabels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The four minigames of scene 9, reached as three right answers reach them: a new game on the
 * board, then runScene() for the category (0 Follow the Light, 1 Traffic, 2 Bounce, 3 Match 3)
 * with the player standing on the category cell (state 8) and the +500 of the third answer
 * pending. Played with the keys the game reads; the result and the board afterwards are read
 * from the canvas.
 */
public class MinigamesTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static MidletHarness game;
	/**
	 * held is the key hold keeps down, 0 for none; points is the last minigame's score, which
	 * result sets.
	 */
	static int held, points;

	@BeforeClass
	public static void startAtTheMenu() throws Exception {
		game = MidletHarness.start();
		game.waitFor("scene", Byte.valueOf((byte) 3), 60000);
	}

	static Object call(String name, Object... args) throws Exception {
		return Calls.call(game.canvas, name, args);
	}

	static Object get(String name) throws Exception {
		return MidletHarness.get(game.canvas, name);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static int first(String name) throws Exception {
		return ((int[]) get(name))[0];
	}

	static boolean won() throws Exception {
		return ((Boolean) get("isFading")).booleanValue();
	}

	/**
	 * A 150 ms tap, quicker than the harness's press.
	 */
	static void key(int code) throws Exception {
		game.access().getDisplayAccess().keyPressed(code);
		Thread.sleep(150);
		game.access().getDisplayAccess().keyReleased(code);
		Thread.sleep(150);
	}

	/**
	 * Keeps at most one key down: switching releases the old key before pressing the new one, and
	 * 0 releases it.
	 */
	static void hold(int code) throws Exception {
		if (code == held) return;
		if (held != 0) game.access().getDisplayAccess().keyReleased(held);
		if (code != 0) game.access().getDisplayAccess().keyPressed(code);
		held = code;
	}

	static void waitUntil(String what, long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(30);
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** A new game from the menu (the phone's pause leads there), then the minigame of the category. */
	static void startMinigame(int category) throws Exception {
		game.newGameFromTheMenu();
		waitUntil("the first turn", 60000, new Check() {
			public boolean ok() throws Exception { return game.scene() == 5 && first("entityKind") == 1; }
		});
		// runScene reads backgroundIndex, so the category is written first.
		MidletHarness.set(game.canvas, "backgroundIndex", Integer.valueOf(category));
		call("runScene");
		call("setPlayerState", 0, 8, first("entityKind"));
		call("startScoreIncrease", 500);
		assertEquals(9, game.scene());
		// highlightIndex is a byte holding the chosen category.
		assertEquals(category, ((Byte) get("highlightIndex")).intValue());
		assertEquals("Get ready", 0, num("fadeType"));
	}

	static void waitForState(final int state, long ms) throws Exception {
		waitUntil("minigame state " + state, ms, new Check() {
			public boolean ok() throws Exception { return num("fadeType") == state; }
		});
	}

	/** Waits for the result screen and back to the board; returns the prize, -1 for "Sorry!". */
	static int result(long ms) throws Exception {
		// Releases any held key so it does not carry over onto the board.
		hold(0);
		waitForState(5, ms);
		// cursorRow is the prize only when the game was won; a loss gives -1.
		int prize = won() ? num("cursorRow") : -1;
		points = num("cursorCol");
		waitUntil("the board", 10000, new Check() {
			public boolean ok() throws Exception { return game.scene() == 5; }
		});
		assertEquals(9, ((Byte) get("bgType")).intValue());
		// A loss or a prize above 5 adds no points, so the score settles at the minigame points
		// plus the pending 500; prizes 0-5 are checked by assertPrizeOnBoard.
		if (prize < 0 || prize > 5) waitForScore(points + 500);
		return prize;
	}

	static void waitForScore(final int score) throws Exception {
		waitUntil("score " + score, 20000, new Check() {
			public boolean ok() throws Exception { return first("scores") == score; }
		});
	}

	/** The prize as the board shows it: points more, the score doubled, moves, or one broom more. */
	static void assertPrizeOnBoard(int prize) throws Exception {
		String[] labels = (String[]) get("commandLabels");
		if (prize < 5) {
			// The label's first character is skipped, and the rest is parsed as the points added.
			waitForScore(points + 500 + Integer.parseInt(labels[prize].substring(1)));
		} else if (prize == 5) {
			// Shift binds weaker than +, so this is (points + 500) * 2; for example, 200 points
			// give 1400.
			waitForScore(points + 500 << 1);
		} else if (prize < 12) {
			// Prizes 6-11 are labelled with a step count, and the player ends on the entry that
			// many numbered cells from the start.
			final int cell = countCellsTo(Integer.parseInt(labels[prize]));
			waitUntil("the move to cell " + cell, 20000, new Check() {
				public boolean ok() throws Exception { return first("bodyWidths") == cell; }
			});
		} else {
			// Broom Up adds a third broom slot to animIndex.
			assertEquals(3, ((int[]) get("animIndex")).length);
		}
	}

	/** The board index reached by that many steps from the start, skipping unused entries. */
	static int countCellsTo(int steps) throws Exception {
		int[][] board = (int[][]) get("bodyTargets");
		int index = 0;
		while (steps > 0) {
			// Pre-incrementing means entry 0 never counts, and -1 entries are skipped; codes 0,
			// -1, x, y and 2 steps give index 3.
			if (board[++index][2] != -1) steps--;
		}
		return index;
	}

	// ---- Follow the Light ----

	/** Plays the note cells: to the wanted cell with the arrows (rows wrap), then FIRE. */
	static void enterSequence(boolean mistake) throws Exception {
		// fadeType 2 is the input phase, and the loop ends when the game leaves it.
		while (num("fadeType") == 2) {
			String shown = get("dialogText").toString();
			int at = get("enteredCode").toString().length();
			int cur = num("gridCursor");
			// The whole shown sequence is already entered, so it waits for the game to move on.
			if (at >= shown.length()) {
				Thread.sleep(30);
				continue;
			}
			// Cells 1-9 form a 3x3 grid, with row (cell - 1) / 3.
			int want = shown.charAt(at) - '0';
			// A mistake swaps the wanted cell for 1, or for 2 when 1 was wanted.
			if (mistake) want = want == 1 ? 2 : 1;
			// With no cursor (-1) FIRE comes first. After that it fixes the row, then the column:
			// from 5 to 1 it presses UP to 2, LEFT to 1, then FIRE.
			if (cur == -1) key(FIRE);
			else if ((cur - 1) / 3 != (want - 1) / 3) key((cur - 1) / 3 < (want - 1) / 3 ? DOWN : UP);
			else if (cur != want) key(cur < want ? RIGHT : LEFT);
			else key(FIRE);
		}
	}

	@Test
	public void followTheLightPlaysTheSequenceAndAWrongCellLoses() throws Exception {
		startMinigame(0);
		String shown = get("dialogText").toString();
		// The first round shows three cells.
		assertEquals(3, shown.length());
		waitForState(1, 10000);
		// the sequence lights its cells one after another
		StringBuffer lit = new StringBuffer();
		while (num("fadeType") == 1) {
			int cell = num("gridCursor");
			// Records each newly lit cell once, skipping repeats of the last one and out-of-range
			// values, up to three cells.
			if (cell > 0 && cell < 10 && lit.length() < 3 && !lit.toString().endsWith("" + cell)) lit.append(cell);
			Thread.sleep(20);
		}
		assertEquals(shown, lit.toString());
		assertEquals(2, num("fadeType"));
		assertEquals("the cursor starts on the middle cell", 5, num("gridCursor"));
		enterSequence(true);
		assertEquals(-1, result(20000));
		// A loss leaves miniGameAction 0 and still two broom slots.
		assertEquals(0, num("miniGameAction"));
		assertEquals(2, ((int[]) get("animIndex")).length);
	}

	@Test
	public void followTheLightWonGivesBroomUpAndThenBroomUpIsLeftOut() throws Exception {
		startMinigame(0);
		// Forces prize 12, Broom Up, before play starts.
		MidletHarness.set(game.canvas, "cursorRow", Integer.valueOf(12));
		waitForState(2, 20000);
		// Each round adds one cell, from 3 to 5, and winning round 5 ends the game.
		for (int round = 3; round <= 5; round++) {
			assertEquals(round, get("dialogText").toString().length());
			enterSequence(false);
			if (round < 5) waitForState(2, 20000);
		}
		assertEquals(12, result(20000));
		assertEquals("Broom Up", ((String[]) get("commandLabels"))[12]);
		assertPrizeOnBoard(12);
		// every broom slot of the map is used now: no game offers "Broom Up" any more
		int[][][] slots = (int[][][]) get("bonusTable");
		// The broom slots in use now match bonusTable's count for this map.
		assertEquals(slots[num("mapIndex")].length, ((int[]) get("animIndex")).length);
		// Category and prize-count pairs: category 1 with 9 prizes, 2 with 4, 3 with 6.
		int[] offered = {1, 9, 2, 4, 3, 6};
		// Twenty draws make an accidental pass unlikely.
		for (int k = 0; k < 20; k++) {
			MidletHarness.set(game.canvas, "backgroundIndex", Integer.valueOf(0));
			call("runScene");
			assertTrue(num("cursorRow") < 12);
		}
		for (int k = 0; k < offered.length; k += 2) {
			MidletHarness.set(game.canvas, "backgroundIndex", Integer.valueOf(offered[k]));
			call("runScene");
			int[] prizes = (int[]) get("keyHoldTimes");
			for (int p = 0; p < offered[k + 1]; p++) {
				assertTrue(prizes[p] >= 0 && prizes[p] < 12);
			}
		}
	}

	// ---- Traffic ----

	/** Ticks until a tile (not a bonus) covers grid point spot, 99 if none within 25. */
	static int danger(int spot) throws Exception {
		// Steps each live tile (x of -100 is a free slot, kind 4 and up is a bonus) 6 px per tick,
		// leftward for dir 1 and downward for dir 0.
		int[][] grid = (int[][]) get("buttonGrid");
		int[] x = (int[]) get("projX"), y = (int[]) get("projY"), kind = (int[]) get("projKind"), dir = (int[]) get("projDir");
		int best = 99;
		for (int p = 0; p < x.length; p++) {
			if (x[p] == -100 || kind[p] >= 4) continue;
			for (int t = 0; t < 25 && t < best; t++) {
				int px = x[p] - (dir[p] == 1 ? 6 * t : 0), py = y[p] + (dir[p] == 0 ? 6 * t : 0);
				// Returns the first tick at which the tile's box overlaps the area around the
				// spot.
				if (px + 17 >= grid[spot][0] - 16 && px - 2 <= grid[spot][0] && py + 17 >= grid[spot][1] - 12 && py - 2 <= grid[spot][1] + 12) best = t;
			}
		}
		return best;
	}

	@Test
	public void trafficMovesBetweenTheGridPointsAndAHitLoses() throws Exception {
		startMinigame(1);
		waitForState(2, 20000);
		int[][] grid = (int[][]) get("buttonGrid");
		// combo is the grid point, row * 3 + column: from 3, RIGHT gives 4 and UP gives 1.
		assertEquals(3, num("combo"));
		key(RIGHT);
		key(UP);
		assertEquals(1, num("combo"));
		// rewardCount holds the player's x, equal to the point's x.
		assertEquals(grid[1][0], num("rewardCount"));
		key(UP);
		assertEquals("clamped at the top row", 1, num("combo"));
		// standing still, a tile soon hits
		assertEquals(-1, result(120000));
		assertTrue(num("fadeAmount") > 0);
	}

	@Test
	public void trafficDodgedToTheEndWinsThePrizeOfTheSpot() throws Exception {
		startMinigame(1);
		waitForState(2, 20000);
		int spot = -1;
		long end = System.currentTimeMillis() + 180000;
		while (num("fadeType") == 2 && System.currentTimeMillis() < end) {
			int cur = num("combo");
			// Stays put while no tile reaches the spot within 10 ticks.
			if (danger(cur) > 10) {
				Thread.sleep(20);
				continue;
			}
			int[] keys = {UP, DOWN, LEFT, RIGHT};
			// Neighbours on the 3x3 grid, -1 where the move would leave it; the move whose danger
			// comes latest is chosen.
			int[] to = {cur < 3 ? -1 : cur - 3, cur >= 6 ? -1 : cur + 3, cur % 3 == 0 ? -1 : cur - 1, cur % 3 == 2 ? -1 : cur + 1};
			int best = 0, far = -1;
			for (int k = 0; k < 4; k++) {
				if (to[k] >= 0 && danger(to[k]) > far) {
					far = danger(to[k]);
					best = keys[k];
				}
			}
			key(best);
		}
		spot = num("combo");
		// keyHoldTimes maps each spot to its prize.
		int expected = ((int[]) get("keyHoldTimes"))[spot];
		int prize = result(60000);
		assertEquals(expected, prize);
		assertPrizeOnBoard(prize);
	}

	@Test
	public void trafficWithEveryTileSlotTakenGoesOn() throws Exception {
		startMinigame(1);
		waitForState(2, 20000);
		// phase 1 pauses the game so the arrays can be filled between ticks.
		MidletHarness.set(game.canvas, "phase", Byte.valueOf((byte) 1));
		Thread.sleep(300);
		int[] x = (int[]) get("projX"), dir = (int[]) get("projDir"), kind = (int[]) get("projKind");
		for (int p = 0; p < x.length; p++) {
			// No slot has the free marker -100, so a spawn finds none.
			x[p] = 1000;
			dir[p] = 2;
			kind[p] = 0;
		}
		MidletHarness.set(game.canvas, "phase", Byte.valueOf((byte) 0));
		waitUntil("the game to tick past a spawn with no free slot", 10000, new Check() {
			// frameCounter3 passing reloadTimer + 1 shows that a spawn time went by with no free
			// slot and the game kept ticking.
			public boolean ok() throws Exception { return num("frameCounter3") > num("reloadTimer") + 1; }
		});
		// the slots are freed, so the next spawn resets the counter that the intro reads next
		for (int p = 0; p < x.length; p++) x[p] = -100;
		waitUntil("a spawn", 10000, new Check() {
			public boolean ok() throws Exception { return num("frameCounter3") <= num("reloadTimer"); }
		});
	}

	// ---- Bounce ----

	@Test
	public void bounceFollowsThePaddleUntilFireAndAMissedBallLoses() throws Exception {
		startMinigame(2);
		waitForState(1, 10000);
		int paddle = num("paddleX");
		hold(LEFT);
		Thread.sleep(400);
		hold(0);
		assertTrue(num("paddleX") < paddle);
		// Before FIRE the ball rides the paddle at paddleX + 18.
		assertEquals("the ball sits on the paddle", num("paddleX") + 25 - 7, num("ballX"));
		key(FIRE);
		waitForState(2, 2000);
		// the paddle goes to the far right, and the ball comes back beside it
		hold(RIGHT);
		Thread.sleep(600);
		assertEquals(-1, result(60000));
	}

	@Test
	public void bounceKeptUpUntilAHeadIsHitWinsItsPrize() throws Exception {
		startMinigame(2);
		waitForState(1, 10000);
		key(FIRE);
		waitForState(2, 2000);
		long end = System.currentTimeMillis() + 400000;
		while (num("fadeType") == 2 && System.currentTimeMillis() < end) {
			// Compares centres (paddle + 25, ball + 6) and holds a key only while they differ by
			// more than 10 px.
			int paddle = num("paddleX") + 25, ball = num("ballX") + 6;
			hold(ball > paddle + 10 ? RIGHT : ball < paddle - 10 ? LEFT : 0);
			Thread.sleep(20);
		}
		hold(0);
		assertTrue("tiles were knocked out", num("cursorCol") > 0);
		boolean[] heads = (boolean[]) get("brickAlive");
		// The first head that is no longer alive picks the prize from keyHoldTimes.
		int down = 0;
		while (heads[down]) down++;
		int expected = ((int[]) get("keyHoldTimes"))[down];
		int prize = result(20000);
		assertEquals(expected, prize);
		assertPrizeOnBoard(prize);
	}

	// ---- Match 3 ----

	/** Picks an unpicked cell that matches (or not) the picks so far: arrows (wrapping), FIRE. */
	static void pick(boolean match) throws Exception {
		// answerValues holds each cell's icon, answerBuffer the picks of this try and rotation
		// their count; doneFlags marks the open cells.
		int[] value = (int[]) get("answerValues"), picked = (int[]) get("answerBuffer");
		boolean[] open = (boolean[]) get("doneFlags");
		int made = num("rotation"), cell = 0;
		for (; cell < 16; cell++) {
			// For a match the first pick avoids icon 5, and every pick must equal all earlier
			// picks; for a miss, each must differ from them.
			boolean ok = !open[cell] && !(match && made == 0 && value[cell] == 5);
			for (int q = 0; q < made; q++) if ((value[cell] == picked[q]) != match) ok = false;
			if (ok) break;
		}
		// A 4x4 grid with the cursor on 1-16; the row is fixed first, then the column.
		for (int cur; (cur = num("gridCursor")) != cell + 1; ) {
			if ((cur - 1) / 4 != cell / 4) key((cur - 1) / 4 < cell / 4 ? DOWN : UP);
			else key(cur < cell + 1 ? RIGHT : LEFT);
		}
		key(FIRE);
	}

	@Test
	public void match3ShowsTheIconsThenThreeMissedTriesLose() throws Exception {
		startMinigame(3);
		waitForState(1, 10000);
		boolean[] shown = (boolean[]) get("doneFlags");
		int[] count = new int[6];
		for (int c = 0; c < 16; c++) {
			assertTrue(shown[c]);
			count[((int[]) get("answerValues"))[c]]++;
		}
		// Exactly three cells show icon 0.
		assertEquals(3, count[0]);
		waitForState(2, 10000);
		for (int c = 0; c < 16; c++) assertFalse("hidden", shown[c]);
		for (int tries = 3; tries > 0; tries--) {
			// fadeAmount counts the tries left.
			assertEquals(tries, num("fadeAmount"));
			for (int k = 0; k < 3; k++) pick(false);
			if (tries > 1) waitForState(2, 10000);
		}
		assertEquals(-1, result(20000));
	}

	@Test
	public void match3ThreeMatchingPicksWinTheirPrize() throws Exception {
		startMinigame(3);
		int[] prizes = (int[]) get("keyHoldTimes");
		// All six prizes are set to 8, so any match wins prize 8.
		for (int v = 0; v < 6; v++) prizes[v] = 8;
		waitForState(2, 20000);
		// Three non-matching picks spend one try.
		pick(false);
		pick(false);
		pick(false);
		waitForState(2, 10000);
		assertEquals("one try used", 2, num("fadeAmount"));
		for (int k = 0; k < 3; k++) pick(true);
		assertEquals(8, result(20000));
		assertPrizeOnBoard(8);
	}
}
