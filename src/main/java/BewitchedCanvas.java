import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The canvas is registered as the listener on every player it creates, so playerUpdate receives
 * events from each song player.
 */
public final class BewitchedCanvas extends GameCanvas implements Runnable,
		PlayerListener {
	public static int frameCounter2;

	public static int boardRows;

	public static int lives = 3;

	public static int gridCols;

	public static int gameStateFlag;

	public static int cellSize3;

	public static int cardRowTop;

	public static int allocateArrays;

	public static int cardCount;

	public static int[][] tileMap;

	public static int frameCounter4;

	public static int coinCount;

	public static int[][] mapLayout;

	public static int[] columnHeights;

	public static int[][] bannerFrames;

	public static int[][] bannerRects;

	public static int[] bonusSizes;

	public static int[] buttonOffsets;

	public static int[] animFrames2;

	public static int[][] buttonSprites;

	public static int bannerHeight;

	public static int clueCount;

	public static int buttonSpacing;

	public static int cellGap;

	public static int[] backgroundRect;

	public static int bossHealth;

	public static int activeClue;

	public static int edgeMargin;

	public static int recordScore;

	public static String[] commandLabels;

	public static int[][] animFrames;

	public static int comboCount;

	public static int buttonCount;

	public static int blinkFrames;

	public static int frameCounter;

	public byte scene;

	private int keyRepeat;

	private boolean helpShown;

	public Player musicPlayer;

	public boolean musicPlaying;

	public boolean soundEnabled;

	/**
	 * This is the level passed to VolumeControl.setLevel, which clamps it to 0..100.
	 */
	private int soundPosition;

	public VolumeControl volumeControl;

	/**
	 * Entries are indexed by song number in the order listed in loadSongs, 0 through 11. Until
	 * loadSongs runs the array is empty, so playSong fails inside its try and creates no player.
	 */
	public byte[][] dataChunks = new byte[0][];

	private static int[] gameOverSprite;

	public static int[][][] animTable;

	public static int[][] anchorPoints;

	public static int[] arrowOffsets;

	public static int[] bonusRect;

	public static int tileCount;

	private byte highlightIndex;

	public static int ballSpeed;

	public static int cellSize;

	public static int cellPadding;

	public static int brickCount;

	public static int brickHeight;

	public static int[][] brickSizes;

	public static int buttonWidth;

	public static int buttonHeight;

	public static int endingStep;

	public static int ballSpeed2;

	public static int[] buttonOrder;

	public static int gridRows;

	public static int focusButton;

	public static int laneCount;

	public static int bestCombo;

	public static int[] gridValues;

	private byte phase;

	public static int fieldHeight;

	public static int chainLength;

	public static int colorMode;

	public static int footerHeight;

	public static int fieldLimit;

	public static int fieldOrigin;

	private static final int[] angleTable;

	private static final int[][] frameRects;

	public static int[][] cardRanges;

	public static int[][][] cardFrames;

	public static int[] cardSize;

	public static int cardSpacing;

	public static int cardColumns;

	public static int[][] cardRects;

	private static final int[] distanceTable;

	private static final int[] animDelay;

	private static final int[] bobOffsets;

	private static final int[] baseFrames;

	private static final int[][] hitOffsets;

	private static final int[] colorTable;

	private static final int[] idleDelays;

	private static final int[][] childFrames;

	private static final int[][] childOffsets;

	private static final int[] jumpTable;

	private static final int[] landTable;

	private static final int[] backgroundColors;

	private static final int[][] offsetPairs;

	private static final int[][][] characterFrames;

	private static final int[][] colorHighlightRects;

	private static final int[][] colorHighlightOffsets;

	private static final int[][] castRects;

	private static final int[][] anchorTable;

	private static final int[] castOffsets;

	private static final int[] anchorOffsets;

	private static final int[] castDurations;

	private static final int[][] castFrames;

	private static final int[][] castTimings;

	private static final int[][] aunRects;

	private static final int[][] aunHighlightRects;

	private static final int[] aunHighlightOffset;

	private static final int[] aunFrames;

	private static final int[] flashDurations;

	private static final int[][] aunAltFrames;

	private static final int[][] flashTimings;

	private static final int[][] burstRects;

	private static final int[][] burstBounds;

	private static final int[] barrelTable;

	private static final int[] burstDelays;

	private static final int[] burstDurations;

	private static final int[][] burstFrames;

	private static final int[][] burstTimings;

	private static final int[][] endoraRects;

	private static final int[][] droneTable;

	private static final int[] endoraHighlightOffset;

	private static final int[] beamTable;

	private static final int[] pulseTable;

	private static final int[][] endoraAltFrames;

	private static final int[][] shakeFrameDelays;

	private static final int[] beeTable;

	private static final int[] antTable;

	private static final int[][] beetleTable;

	private static final int[] crackOffsets;

	private static final int[][] bubbleRects;

	private static final int[] bubbleOffsets;

	private static final int[][] enemyFrameIds;

	private static final int[][] enemyFrameDelays;

	private static final int[][][] enemyFrameSprites;

	private static final int[][][] enemyFrameTimings;

	private static final int[][][] beetleFrames;

	private static final int[][][] bonusTable;

	private static final int[][] broomRects;

	private static final int[][] broomHighlightRects;

	private static final int[][] antennaTable;

	private static final int[][] broomHighlightOffsets;

	private static final int[][][] bodyFrames;

	private static final int[][] broomDelays;

	private static final int[] broomFrameCounts;

	private static final int[][] heartRects;

	private static final int[] heartFramesMenu1;

	private static final int[] heartFramesMenu2;

	private static final int[] heartOffset;

	private static final int[] heartOffsetMenu;

	private static final int[][] introRects;

	static {
		int[] spriteWidths = { 74, 48, 64, 50, 42, 36 };
		gridCols = 5;
		gameStateFlag = 20;
		cellSize3 = 60;
		// These derived values depend on cellSize3 and allocateArrays being assigned first.
		// Statics are 0 before their assignment, so reordering these lines would change the
		// results. Here 60 >> 1 = 30.
		cardRowTop = cellSize3 >> 1;
		allocateArrays = 16;
		// 16 >> 1 = 8.
		cardCount = allocateArrays >> 1;
		// Each row holds a squared value, a squared count, and their product. Row 0 is {3600, 256,
		// 921600} and row 1 is {900, 64, 57600}.
		tileMap = new int[][] {
				new int[] { cellSize3 * cellSize3, allocateArrays * allocateArrays,
						cellSize3 * cellSize3 * allocateArrays * allocateArrays },
				new int[] { cardRowTop * cardRowTop, cardCount * cardCount,
						cardRowTop * cardRowTop * cardCount * cardCount } };
		frameCounter4 = 40;
		// 40 >> 1 = 20.
		coinCount = frameCounter4 >> 1;
		mapLayout = new int[][] { { 0, 140, 54, 42 }, { 0, 93, 59, 47 },
				{ 54, 163, 36, 27 } };
		columnHeights = new int[] { 59, 93, 54, 52 };
		bannerFrames = new int[][] { { 0, 0, 33, 24 }, { 0, 24, 33, 34 },
				{ 0, 58, 33, 35 } };
		bannerRects = new int[][] { { 91, 153, 32, 6 }, { 133, 153, 35, 6 },
				{ 129, 198, 39, 5 }, { 126, 190, 42, 6 }, { 0, 183, 54, 7 } };
		bonusSizes = new int[] { 95, 162, 26, 28 };
		buttonOffsets = new int[] { 5, 2 };
		animFrames2 = new int[] { 10, 14 };
		buttonSprites = new int[][] { { 74, 40 }, { 0, 20 }, { 37, 20 },
				{ 74, 20 }, { 0, 40 }, { 37, 40 } };
		bannerHeight = 37;
		clueCount = 38;
		buttonSpacing = 6;
		cellGap = 20;
		backgroundRect = new int[] { 0, 0, 32, 32 };
		bossHealth = 15;
		activeClue = 37;
		edgeMargin = 5;
		recordScore = 40;
		commandLabels = new String[] { "+1000", "+2000", "+3000", "+4000", "+5000",
				"x2 Pts.", "1", "2", "3", "4", "5", "4", "Broom Up", "-5",
				"-5000", "1/2 Pts.", "GAMEOVER" };
		animFrames = new int[][] { new int[] { -107 }, new int[] { -37 },
				new int[] { -157 } };
		comboCount = 13;
		buttonCount = 4;
		blinkFrames = 5;
		frameCounter = 5;
		gameOverSprite = new int[] { 93, 93, 10, 33 };
		int[] iconRect = { 73, 145, 18, 18 };
		animTable = new int[][][] {
				new int[][] { { 0, 0, 63, 86 }, { 63, 0, 54, 86 } },
				new int[][] { { 46, 1, 45, 70 }, { 0, 1, 45, 70 } },
				new int[][] { { 106, 0, 49, 40 }, { 106, 40, 35, 60 },
						{ 0, 78, 57, 48 } },
				new int[][] { { 71, 80, 21, 31 } } };
		anchorPoints = new int[][] { { -63, 0 }, { 0, 77 }, { 18, 53 },
				{ 135, 13 } };
		arrowOffsets = new int[] { 85, -4 };
		bonusRect = new int[] { 132, 40, 24, 26 };
		tileCount = 13;
		ballSpeed = 9;
		cellSize = 40;
		cellPadding = 10;
		brickCount = 4;
		brickHeight = 30;
		brickSizes = new int[][] { { 143, 167, 25, 23 },
				{ 121, 159, 21, 31 }, { 113, 93, 35, 26 }, { 149, 93, 19, 28 } };
		buttonWidth = 50;
		buttonHeight = 5;
		endingStep = 16;
		ballSpeed2 = 5;
		buttonOrder = new int[] { 33, 0, 45, 46 };
		gridRows = 3;
		focusButton = 20;
		laneCount = 6;
		bestCombo = 35;
		gridValues = new int[] { 0, 17, 34, 51, 68, 85 };
		fieldHeight = 49;
		chainLength = 20;
		colorMode = 2;
		footerHeight = 20;
		fieldLimit = 91;
		fieldOrigin = 0;
		cardRanges = new int[][] { { 0, 20 }, { 40, 60 }, { 120, 140 },
				{ 80, 100 } };
		cardFrames = new int[][][] {
				new int[][] { { 31, 160 }, { 31, 172 } },
				new int[][] { { 0, 160 }, { 0, 171 } } };
		cardSize = new int[] { 51, 29 };
		cardSpacing = 10;
		cardColumns = 2;
		cardRects = new int[][] { { 113, 120, 28, 30 },
				{ 141, 122, 27, 25 } };
		angleTable = new int[] { -23, -29 };
		frameRects = new int[][] { { 33, 0, 45, 46 }, { 78, 0, 45, 46 },
				{ 123, 0, 45, 46 }, { 33, 47, 45, 46 }, { 78, 47, 45, 46 },
				{ 123, 47, 45, 46 }, { 73, 145, 18, 18 }, { 54, 145, 18, 18 } };
		distanceTable = new int[] { 3, 0 };
		animDelay = new int[] { 1, 2 };
		// This is a 20-step cycle that rises from 0 to 6, falls to -4, and returns toward 0, so
		// the index wraps cleanly modulo 20.
		bobOffsets = new int[] { 0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1, 0,
				-1, -2, -3, -4, -3, -2, -1 };
		baseFrames = new int[] { 3, 0 };
		hitOffsets = new int[][] { { 4, 5, 5, 4 }, { 1, 2, 2, 1 } };
		colorTable = new int[] { 3, 5 };
		idleDelays = new int[] { 20, 30 };
		childFrames = new int[][] { { 7, -1, -1, 7 }, { 6, -1, -1, 6 } };
		childOffsets = new int[][] { { 18, 0 }, { 9, 0 } };
		jumpTable = new int[] { 3, 5 };
		landTable = new int[] { 25, 30 };
		backgroundColors = new int[] { 16761569, 12123786, 16580492,
				3922431 };
		offsetPairs = new int[][] { { -2, 0 }, { 2, 0 } };
		characterFrames = new int[][][] {
				new int[][] { { 32, 18, 12, 12 }, { 17, 18, 13, 13 },
						{ 0, 17, 15, 15 } }, new int[][] { { 32, 52, 12, 12 },
						{ 17, 52, 13, 13 }, { 0, 51, 15, 15 } },
				new int[][] { { 32, 1, 12, 12 }, { 17, 1, 13, 13 },
						{ 0, 0, 15, 15 } }, new int[][] { { 32, 35, 12, 12 },
						{ 17, 35, 13, 13 }, { 0, 34, 15, 15 } } };
		colorHighlightRects = new int[][] { { 139, 70, 21, 23 },
				{ 111, 70, 23, 24 }, { 132, 40, 24, 26 } };
		colorHighlightOffsets = new int[][] { { -4, -6 }, { -5, -6 },
				{ -4, -6 } };
		castRects = new int[][] { { 121, 159, 21, 31 },
				{ 121, 159, 21, 31 } };
		anchorTable = new int[][] { { 45, 115, 29, 38 },
				{ 45, 115, 29, 38 } };
		castOffsets = new int[] { -4, -4 };
		anchorOffsets = new int[] { 0, 0, 0, 0, 0, 0 };
		castDurations = new int[] { 30, 30, 30, 30, 30, 30 };
		castFrames = new int[][] { new int[] { 1, 0, 1 }, new int[] { 1, 0, 1 },
				new int[] { 1, 0, 1 }, new int[] { 1, 0, 1 },
				new int[] { 1, 0, 1 }, new int[] { 1, 0, 1 } };
		castTimings = new int[][] { new int[] { 3, 6, 3 }, new int[] { 3, 6, 3 },
				new int[] { 3, 6, 3 }, new int[] { 3, 6, 3 },
				new int[] { 3, 6, 3 }, new int[] { 3, 6, 3 } };
		aunRects = new int[][] { { 113, 93, 35, 26 }, { 113, 93, 35, 26 } };
		aunHighlightRects = new int[][] { { 118, 94, 42, 35 },
				{ 118, 94, 42, 35 } };
		aunHighlightOffset = new int[] { -3, -5 };
		aunFrames = new int[] { 0, 0, 0, 0, 0, 0 };
		flashDurations = new int[] { 30, 30, 30, 30, 30, 30 };
		aunAltFrames = new int[][] { new int[] { 1, 0, 1 }, new int[] { 1, 0, 1 },
				new int[] { 1, 0, 1 }, new int[] { 1, 0, 1 },
				new int[] { 1, 0, 1 }, new int[] { 1, 0, 1 } };
		flashTimings = new int[][] { new int[] { 3, 6, 3 }, new int[] { 3, 6, 3 },
				new int[] { 3, 6, 3 }, new int[] { 3, 6, 3 },
				new int[] { 3, 6, 3 }, new int[] { 3, 6, 3 } };
		burstRects = new int[][] { { 149, 93, 19, 28 }, { 149, 93, 19, 28 } };
		burstBounds = new int[][] { { 0, 147, 28, 35 }, { 0, 147, 28, 35 } };
		barrelTable = new int[] { -4, -4 };
		burstDelays = new int[] { 0, 0, 0, 0, 0, 0 };
		burstDurations = new int[] { 30, 30, 30, 30, 30, 30 };
		burstFrames = new int[][] { new int[] { 1, 0, 1 }, new int[] { 1, 0, 1 },
				new int[] { 1, 0, 1 }, new int[] { 1, 0, 1 },
				new int[] { 1, 0, 1 }, new int[] { 1, 0, 1 } };
		burstTimings = new int[][] { new int[] { 3, 6, 3 }, new int[] { 3, 6, 3 },
				new int[] { 3, 6, 3 }, new int[] { 3, 6, 3 },
				new int[] { 3, 6, 3 }, new int[] { 3, 6, 3 } };
		endoraRects = new int[][] { { 143, 167, 25, 23 },
				{ 143, 167, 25, 23 } };
		droneTable = new int[][] { { 123, 129, 33, 33 },
				{ 123, 129, 33, 33 } };
		endoraHighlightOffset = new int[] { -4, -5 };
		beamTable = new int[] { 0, 0, 0, 0, 0, 0 };
		pulseTable = new int[] { 30, 30, 30, 30, 30, 30 };
		endoraAltFrames = new int[][] { new int[] { 1, 0, 1 }, new int[] { 1, 0, 1 },
				new int[] { 1, 0, 1 }, new int[] { 1, 0, 1 },
				new int[] { 1, 0, 1 }, new int[] { 1, 0, 1 } };
		shakeFrameDelays = new int[][] { new int[] { 3, 6, 3 }, new int[] { 3, 6, 3 },
				new int[] { 3, 6, 3 }, new int[] { 3, 6, 3 },
				new int[] { 3, 6, 3 }, new int[] { 3, 6, 3 } };
		beeTable = new int[] { 95, 162, 26, 28 };
		antTable = new int[] { 5, 2 };
		int[][] rowOffsets = { { -8 }, { -8 }, { -8 }, { -8 }, { -8 },
				{ -8 } };
		beetleTable = new int[][] { { 0, 0, 33, 24 }, { 0, 24, 33, 34 },
				{ 0, 58, 33, 35 } };
		crackOffsets = new int[] { -16, -15 };
		bubbleRects = new int[][] { { 78, 115, 40, 36 },
				{ 78, 115, 40, 36 }, { 78, 115, 40, 36 } };
		bubbleOffsets = new int[] { -3, -6 };
		enemyFrameIds = new int[][] { { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
				{ 0 } };
		enemyFrameDelays = new int[][] { { 30 }, { 30 }, { 30 }, { 30 },
				{ 30 }, { 30 } };
		enemyFrameSprites = new int[][][] { { { 1, 2 } }, { { 1, 2 } },
				{ { 1, 2 } }, { { 1, 2 } }, { { 1, 2 } }, { { 1, 2 } } };
		enemyFrameTimings = new int[][][] { { { 6, 3 } }, { { 6, 3 } },
				{ { 6, 3 } }, { { 6, 3 } }, { { 6, 3 } }, { { 6, 3 } } };
		beetleFrames = new int[][][] { { { 6 }, { -3 }, { 5 } },
				{ { 13 }, { -12 }, { 13 } }, { { 13 }, { -12 }, { 13 } },
				{ { 5 }, { -10 }, { 3 } }, { { 17 }, { -9 }, { 6 } },
				{ { 5 }, { -10 }, { 3 } } };
		bonusTable = new int[][][] { { { 15 }, { 33 }, { 22 } },
				{ { 16 }, { 33 }, { 18 } }, { { 16 }, { 33 }, { 18 } },
				{ { 14 }, { 35 }, { 28 } }, { { 12 }, { 36 }, { 18 } },
				{ { 14 }, { 35 }, { 28 } } };
		broomRects = new int[][] { { 0, 0, 32, 32 }, { 32, 0, 32, 32 },
				{ 64, 0, 32, 32 }, { 96, 0, 32, 32 }, { 0, 32, 38, 24 },
				{ 38, 32, 38, 24 }, { 76, 32, 38, 24 }, { 0, 56, 19, 38 },
				{ 19, 56, 19, 38 }, { 38, 56, 19, 38 }, { 57, 56, 19, 38 },
				{ 76, 56, 38, 24 } };
		broomHighlightRects = new int[][] { { 0, 0, 39, 40 },
				{ 39, 0, 41, 40 }, { 80, 0, 41, 40 }, { 121, 0, 39, 40 },
				{ 0, 40, 44, 30 }, { 44, 40, 44, 30 }, { 88, 40, 44, 30 },
				{ 0, 70, 28, 45 }, { 28, 70, 29, 45 }, { 57, 70, 27, 45 },
				{ 84, 70, 27, 45 }, { 0, 117, 44, 30 } };
		antennaTable = new int[][] { { -20, -20 }, { -20, -13 },
				{ -12, -19 }, { -12, -12 }, { -23, -13 }, { -23, -11 },
				{ -12, -12 }, { -10, -25 }, { -8, -12 }, { -7, -25 },
				{ -10, -14 }, { -13, -11 } };
		broomHighlightOffsets = new int[][] { { -3, -5 }, { -4, -3 }, { -5, -5 },
				{ -4, -3 }, { -3, -3 }, { -3, -3 }, { -3, -3 }, { -4, -4 },
				{ -5, -3 }, { -4, -4 }, { -4, -4 }, { -3, -3 } };
		bodyFrames = new int[][][] { { { 7 }, { 5 }, { 0 } },
				{ { 0 }, { 10 }, { 0 } }, { { 0 }, { 10 }, { 0 } },
				{ { 0 }, { 10 }, { 0 } }, { { 2 }, { 10 }, { 4 } },
				{ { 0 }, { 10 }, { 0 } } };
		broomDelays = new int[][] { { 1, 2, 3 }, { 1, 2, 3 },
				{ 1, 2, 3 }, { 1, 2, 3 }, { 1, 2, 3 }, { 1, 2, 3 } };
		// This is a 16-step cycle that swings between -2 and 2, starting and ending each half at
		// 0.
		broomFrameCounts = new int[] { 0, 1, 2, 1, 0, -1, -2, -1, 0, 1, 2,
				1, 0, -1, -2, -1 };
		int[] textColors = { 1122662, 0, 0, 0, 0, 0 };
		heartRects = new int[][] { { 0, 0, 37, 20 }, { 37, 0, 37, 20 },
				{ 74, 0, 37, 20 }, { 0, 20, 37, 20 }, { 37, 20, 37, 20 },
				{ 74, 20, 37, 20 }, { 0, 40, 37, 20 }, { 37, 40, 37, 20 },
				{ 74, 40, 37, 39 } };
		heartFramesMenu1 = new int[] { 0, 2, 1 };
		heartFramesMenu2 = new int[] { 3, 4, 5 };
		heartOffset = new int[] { -23, -19 };
		heartOffsetMenu = new int[] { 0, 6 };
		// There are 16 steps. The third value grows by 5 from 5 to 46, and then the fourth grows
		// by 5 from 9 to 43.
		introRects = new int[][] { { 128, 165, 5, 9 },
				{ 128, 165, 10, 9 }, { 128, 165, 15, 9 },
				{ 128, 165, 20, 9 }, { 128, 165, 25, 9 },
				{ 128, 165, 30, 9 }, { 128, 165, 35, 9 },
				{ 128, 165, 40, 9 }, { 128, 165, 46, 9 },
				{ 128, 165, 46, 14 }, { 128, 165, 46, 19 },
				{ 128, 165, 46, 24 }, { 128, 165, 46, 29 },
				{ 128, 165, 46, 34 }, { 128, 165, 46, 39 },
				{ 128, 165, 46, 43 } };
	}

	/**
	 * The music is stopped before the scene changes. Phase 2 is set only here, because updatePhase
	 * yields only 0 or 1.
	 */
	public final void start() {
		this.keyRepeat = 0;
		this.helpShown = true;
		stopMusic();
		this.phase = (byte) 2;
		setScene((byte) 3, this.scene);
		drawScreen();
		flushGraphics();
	}

	/**
	 * Only the listed scenes give phase 0. Every other scene value, including unlisted ones, gives
	 * phase 1.
	 */
	public final void updatePhase() {
		switch (this.scene) {
		case 0:
		case 1:
		case 3:
		case 10:
		case 11:
		case 12:
		case 14:
		case 16:
		case 20:
			this.phase = (byte) 0;
			break;
		default:
			this.phase = (byte) 1;
		}
	}

	/**
	 * Events are matched by reference against the PlayerListener constants, so a string with the
	 * same text but a different identity would not match. Events from any player other than
	 * musicPlayer are ignored.
	 */
	public final void playerUpdate(Player player, String data, Object value) {
		if ((player == this.musicPlayer)
				&& ((data == PlayerListener.END_OF_MEDIA)
						|| (data == PlayerListener.STOPPED))) {
			// Scene 9 jingle finished: restore the stored volume level
			if ((this.scene == 9) && (this.highlightIndex == 1)
					&& (data == PlayerListener.END_OF_MEDIA)) {
				this.musicPlaying = true;
				this.volumeControl.setLevel(this.soundPosition);
				return;
			}
			// In these scenes END_OF_MEDIA leaves musicPlaying true, and only STOPPED clears it.
			// Scenes 18 and 21 also loop in resumeMusic, but they are not listed here, so
			// END_OF_MEDIA clears the flag for them.
			switch (this.scene) {
			case 3:
			case 10:
			case 11:
			case 12:
			case 16:
			case 20:
				if (data == PlayerListener.END_OF_MEDIA) {
					this.musicPlaying = true;
					break;
				}
				this.musicPlaying = false;
				break;
			default:
				this.musicPlaying = false;
			}
		}
	}

	private void loadSongs() {
		String[] musicStreamData = { "/bw.mid", "/1.mid", "/2.mid", "/3.mid",
				"/4.mid", "/5.mid", "/6.mid", "/7.mid", "/8.mid", "/9.mid",
				"/bounce.mid", "/dice.mid" };
		// The array is sized to the list, so valid playSong indices are 0..11, and index 0 is
		// "/bw.mid".
		this.dataChunks = new byte[musicStreamData.length][];
		for (int i = 0; i < musicStreamData.length; i++) {
			this.dataChunks[i] = readResource(musicStreamData[i]);
		}
	}

	private void playSong(int index) {
		try {
			// The stream is built before the old player is closed. A bad index or a null chunk
			// throws here, and the current player stays as it was.
			ByteArrayInputStream stream = new ByteArrayInputStream(
					this.dataChunks[index]);
			if (this.musicPlayer != null) {
				// The old player is closed and the field cleared before creating the new one. If
				// createPlayer or realize then fails, musicPlayer is null or unstarted, and
				// playSongLoop returns early.
				this.musicPlayer.close();
				this.musicPlaying = false;
				this.musicPlayer = null;
			}
			// The player is realized and prefetched but not started. playSongLoop starts it.
			this.musicPlayer = Manager.createPlayer(stream, "audio/midi");
			this.musicPlayer.realize();
			this.musicPlayer.addPlayerListener(this);
			this.musicPlayer.prefetch();
			// The data has already been handed to the player, and closing a ByteArrayInputStream
			// has no effect.
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A looptime of -1 loops until stopped, and 2 plays the song twice. MMAPI rejects 0.
	 */
	private void playSongLoop(int looptime) {
		try {
			if (this.musicPlayer == null) {
				return;
			}
			// setLoopCount throws IllegalStateException on a started player, so the player must be
			// stopped first.
			this.musicPlayer.stop();
			// The control is fetched again for every new player because each player has its own
			// controls. It is null when the device does not support volume.
			this.volumeControl = ((VolumeControl) ((Controllable) this.musicPlayer)
					.getControl("VolumeControl"));
			if (this.volumeControl != null) {
				System.out.println(this.soundPosition);
				this.volumeControl.setLevel(this.soundPosition);
			}
			this.musicPlayer.setLoopCount(looptime);
			this.musicPlayer.start();
			// This is reached only if start() did not throw. A swallowed exception leaves the flag
			// unchanged.
			this.musicPlaying = true;
		} catch (Exception e) {
		}
	}

	private void stopMusic() {
		try {
			if (this.musicPlayer == null) {
				return;
			}
			// The player is only stopped, not closed, so it keeps its prefetched resources until
			// the next playSong closes it.
			this.musicPlayer.stop();

			this.musicPlaying = false;
		} catch (Exception e) {
		}
	}

	private void resumeMusic() {
		switch (this.scene) {
		case 3:
		case 10:
		case 11:
		case 12:
		case 16:
		case 18:
		case 20:
		case 21:
			// With sound disabled, no new player is created and the existing one is left as it is.
			if (this.soundEnabled) {
				playSong(0);
				playSongLoop(-1);
			}
			break;
		// Song 0 is prepared even when sound is disabled, but it is started only when soundEnabled
		// is true.
		case 9:
			if (this.highlightIndex == 1) {
				playSong(0);
				if (this.soundEnabled) {
					playSongLoop(2);
				}
			}
			break;
		}
	}
}
