import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
/**
 * The canvas is registered as the listener on every player it creates, so playerUpdate receives
 * events from each song player.
 */
public final class BewitchedCanvas extends GameCanvas implements Runnable,
		PlayerListener {
	public static int textTop;

	public static int boardRows;

	public static int lives = 3;

	public static int gridCols;

	public static int gameStateFlag;

	public static int pickColumnSpacing;

	public static int halfColumnSpacing;

	public static int outerSwapArcHeight;

	public static int innerSwapArcHeight;

	public static int[][] swapEllipse;

	public static int outerSwapStep;

	public static int innerSwapStep;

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

	public static int activeClue;

	public static int edgeMargin;

	public static int recordScore;

	public static String[] commandLabels;

	public static int[][] animFrames;

	public static int comboCount;

	public static int buttonCount;

	public static int blinkFrames;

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

	public static int gridCellCount;

	public static int cellSize;

	public static int cellPadding;

	public static int brickCount;

	public static int brickHeight;

	public static int[][] brickSizes;

	public static int buttonWidth;

	public static int buttonHeight;

	public static int bounceBallSpeed;

	public static int[] buttonOrder;

	public static int gridRows;

	public static int projectileCount;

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

	// [style 0/1][ch - '!'][x, y, w, h] in fontImage; [0] == -1 means no glyph
	public static int[][][] glyphs;

	// [item 0-5][0 selected, 1 not][x, y, w, h] in menuItemsImage
	public static int[][][] menuItemFrames;

	static {
		int[] spriteWidths = { 74, 48, 64, 50, 42, 36 };
		gridCols = 5;
		gameStateFlag = 20;
		pickColumnSpacing = 60;
		// These derived values depend on pickColumnSpacing and outerSwapArcHeight being assigned first.
		// Statics are 0 before their assignment, so reordering these lines would change the
		// results. Here 60 >> 1 = 30.
		halfColumnSpacing = pickColumnSpacing >> 1;
		outerSwapArcHeight = 16;
		// 16 >> 1 = 8.
		innerSwapArcHeight = outerSwapArcHeight >> 1;
		// Each row holds a squared value, a squared count, and their product. Row 0 is {3600, 256,
		// 921600} and row 1 is {900, 64, 57600}.
		swapEllipse = new int[][] {
				new int[] { pickColumnSpacing * pickColumnSpacing, outerSwapArcHeight * outerSwapArcHeight,
						pickColumnSpacing * pickColumnSpacing * outerSwapArcHeight * outerSwapArcHeight },
				new int[] { halfColumnSpacing * halfColumnSpacing, innerSwapArcHeight * innerSwapArcHeight,
						halfColumnSpacing * halfColumnSpacing * innerSwapArcHeight * innerSwapArcHeight } };
		outerSwapStep = 40;
		// 40 >> 1 = 20.
		innerSwapStep = outerSwapStep >> 1;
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
		itemOffsetY = 15;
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
		pointerSwing = 5;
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
		gridCellCount = 9;
		cellSize = 40;
		cellPadding = 10;
		brickCount = 4;
		brickHeight = 30;
		brickSizes = new int[][] { { 143, 167, 25, 23 },
				{ 121, 159, 21, 31 }, { 113, 93, 35, 26 }, { 149, 93, 19, 28 } };
		buttonWidth = 50;
		buttonHeight = 5;
		paddleMoveStep = 16;
		bounceBallSpeed = 5;
		buttonOrder = new int[] { 33, 0, 45, 46 };
		gridRows = 3;
		projectileCount = 20;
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
		// Glyphs of both styles stand in rows of 16, 6 px apart, in fonts.png.
		glyphs = new int[2][94][];
		for (int style = 0; style < 2; style++) {
			for (int c = 0; c < 94; c++) {
				glyphs[style][c] = new int[] { (c % 16) * 6, style * 48 + (c / 16) * 8, 5, 8 };
			}
		}
		menuItemFrames = new int[6][2][];
		for (int item = 0; item < 6; item++) {
			menuItemFrames[item][0] = new int[] { 0, item * 14, 90, 14 };
			menuItemFrames[item][1] = new int[] { 90, item * 14, 90, 14 };
		}
		menuItemHeight = 14;
		menuYOffset = 14;
		panelRects = new int[][] { { 0, 0, 176, 20 }, { 0, 0, 176, 20 } };
		patternRect = new int[] { 0, 0, 0, 0 };
		playerFrame = new int[] { 0, 0, 16, 16 };
		knockbackOffsets = new int[][] { { 0, 0 }, { 0, 0 } };
	}

	/**
	 * The music is stopped before the scene changes. Phase 2 is set only here, because updatePhase
	 * yields only 0 or 1.
	 */
	public final void pause() {
		this.keyRepeat = 0;
		this.helpShown = true;
		stopMusic();
		this.phase = 2;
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
			this.phase = 0;
			break;
		default:
			this.phase = 1;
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


    // Answer choices per category, four per question
    public String[][][] choices;
    // Question texts per category
    public String[][] entryTexts;

    /**
     * Builds both tables from scratch on each call and replaces whatever arrays the fields held
     * before; a reference to an older array taken earlier still points at the old data. Afterwards
     * entryTexts.length and choices.length are both 4, and each category holds 40 questions,
     * giving 160 questions and 640 option strings in all. Question q of category c is
     * entryTexts[c][q], and its options are choices[c][q][0] to choices[c][q][3].
     */
    private void loadQuestions() {
        entryTexts = new String[][] {
                { "Mozart wrote a famous opera about a magic one of these instruments",
                        "Some people believe the word Abracadabra is derived from the word Hab'rakah meaning \"the Blessing\" in this language",
                        "In folklore silver bullets are the traditional way to kill this type of magical creature",
                        "Elizabeth Montgomery also played this tragic character from history in a 1975 TV movie",
                        "On \"Bewitched\" we're pretty sure Sam never had to practice this French term for \"sleight of hand\"",
                        "Agnes Moorehead's first movie was this 1941 film for which Orson Welles won a writing Oscar",
                        "A coven of witches is usually a gathering of this many according to the American Heritage Dictionary",
                        "This is the name of the funny guy who created the TV series \"Bewitched\"",
                        "The \"Bewitched\" TV episode entitled \"My Friend Ben\" included this historical figure in the storyline",
                        "Adam West who famously portrayed this superhero, played a lovesick artist named Kermit in a 1964 \"Bewitched\" episode",
                        "In some folk magic a black one of these eaten every morning between 2 slices of bread can bring power & strength",
                        "In ancient times, one of these fortunetellers lived in Delphi and gave advice",
                        "According to Encarta, the magic square, a mathematical puzzle, was invented in this country near the end of the first century",
                        "Compiled by 2 Dominican inquisitors, this book also known as the \"Hammer of the Witches\" is considered a classic witch-hunting text",
                        "Don't tell Sam that this 2nd book of the Bible says that \"Thou shalt not suffer a witch to live.\"",
                        "This is a type of magical divination using stones as a medium",
                        "This Afro-Caribbean religion is similar to voodoo and includes the worship of Catholic saints",
                        "The irrational fear of Halloween is referred to as",
                        "From the Latin for \"warm\", it's the big pot witches stereotypically made potions in",
                        "This legendary sorceress demon of Jewish culture is credited with being the first wife of Adam",
                        "The only choice listed which was not commonly used in days of yore to ward off witches from the home",
                        "In the lore of witches a \"witch's mark\" equaled an extra one of these body parts",
                        "Except for one man who was pressed to death; all the victims of the Salem Witch Trials who died did so in this manner",
                        "A \"witches' broom\" would typically affect one of these",
                        "In the 17th CY. The witch-hunting book \"Malleus Maleficarum\" was second only to this book in sales",
                        "Though it sounds like something you might do with a donut, this method of extracting information from witches was used in the 17th century in the U.S.",
                        "Sycorax was a witch and the mother of Caliban in this William Shakespeare play",
                        "Increase and Cotton were a father/son ministerial team in New England who warned of the danger of witches in colonial times & they had this last name",
                        "Witches uses a wand or their hands to cast spells but Sam in \"Bewitched\" uses",
                        "Sam may have read this Jacqueline Susann novel that epitomized the 1960s",
                        "The year \"Bewitched\" debuted in 1964, this current senator broke his back in a plane crash",
                        "The song \"Witchy Woman\" was a big hit for this group",
                        "This English new wave heavy metal band produced one of the \"seminal\" works of the 1980's",
                        "The Witches of Eastwick was a 1984 novel by this American author",
                        "This football team won more Super Bowls during the 60s than any other",
                        "In one 1969 \"Bewitched\" episode, Endora is upset that Sam & Tabitha are trick-or-treating for this children's charity",
                        "Both Dick York & Dick Sergeant guest starred on this popular TV show that featured Mr. Rourke",
                        "Salem, the site of the witch trials of the 17th century, shares a name with the capital of this state",
                        "This team won more World Series during the 50's than other",
                        "Craven Walker is credited with the design of this groovy item that still illuminates our lives today with the help of a little Borosilicate love"
                },
                { "This witch-like \"woman of the faeries\" in Gaelic and Welsh lore screamed and foretold the death of those who heard it",
                        "These winged creatures were supposedly swallowed by witches so that they could withstand torture during the Inquisition",
                        "When scribed on an amulet, the phrase \"abracadabra\" was believed to fight off this condition in medieval times",
                        "Witches usually use this type of ware to brew their spells",
                        "This 3-lettered Greek woodsy god is recognized by witches as an aspect of the Horned God",
                        "This popular author is the creator of the \"Witch World\" series of novels",
                        "Jimmy Stewart witch flick or a Roman Catholic phrase from an excommunication ritual also associated with witches",
                        "In December 1987, Charles Arnold helped this religious \"organization\" gain legal recognition in Canada",
                        "This Moon Goddess' daughter, Aradia, was folklorically sent to earth to establish and teach witchcraft",
                        "This fabled island where King Arthur was spirited away to upon his death by three fairies was ruled by Morgan Le Fay",
                        "Werewolves has a weakness to this",
                        "This Egyptian symbol for life & immortality is sported by witches and non-witches alike",
                        "The line \"Double, double toil and trouble; Fire burn, and cauldron bubble\" is spoken in unison by 3 witches in this popular Shakespeare play",
                        "This day can be either October 31 or November 1 and is considered a day of celebration for Wiccans and pagans alike",
                        "This 1967 Ira Levin novel dealt with witches and their intention to bring forth the Antichrist",
                        "From \"Wizard of Oz\" fame, Glenda was the Good Witch from this compass direction",
                        "This type of sea witch used to \"charm\" sailors to their doom",
                        "The word warlock's etymology comes from the Old English for this",
                        "Sometimes occultists will put this letter at the end of the word magic",
                        "This Arthur Miller play dealing with the persecution of witches in Colonial times, actually was a potshot at McCarthyism",
                        "Lasher was a popular literary offering regarding witches by this prolific author",
                        "The White Witch is the antagonist in this British author's popular \"Chronicles of Narnia\"",
                        "This type of spherical object are often used as a medium to foretell a future",
                        "Wolfsbane is known to have this type of magical ability",
                        "These types of small flying humans are associated with much magical folk lore",
                        "A grimoire, whose original purpose was to conjure and control demons, is a type of this used by witches",
                        "Many witches respect and worship this \"Mother Earth\" goddess, who in Greek mythology was the mother of the Titans",
                        "The Fortress of Dumbarton in Scotland was reputedly created by a coven of angry witches in pursuit of this Saint",
                        "This word can be a West African wooden doll possessed of magical powers or a fixation",
                        "A magical circular grouping of these in the middle of a forest could be referred to as a fairy ring",
                        "When a witch wishes you harm they usually cast a",
                        "When you break a mirror you will have bad luck for this amount of years",
                        "This specifically is the witchy art of conjuring the dead for divination",
                        "Circe was a witch who turned this sailor/warrior's men into swine for a time",
                        "This character from literature was spirited away by a witch to live in a tower with no stairs or doors but one window",
                        "A cat, an owl or a toad could be considered one of these to a witch --an assistant or focus of the witch's power",
                        "W. Somerset Maugham reportedly based his novel \"The Magician\" on this famous magus",
                        "The English word witch comes from a root implying\u2026",
                        "This fictitious book was the idea of the famed horror writer H.P. Love craft",
                        "This niece of the witch Circe was quite a witch in her own right; her spells helped Jason win the Golden Fleece"
                },
                { "When \"Bewitched\" debuted in 1964, this band leader called the shots for Johnny Carson on \"The Tonight Show\"",
                        "This structure constructed by Eero Saarinen was all the rage when completed in 1965",
                        "California surfers famously took to these pop conveyances in the 60's as a way to keep in shape out of season",
                        "Name of the \"Brain\"-y kingdom created by Hart/ Parker for a 1960's comic strip",
                        "JFK's time as president was informally known as this legendary place",
                        "He was Chief Justice of the Supreme Court throughout most of the 1960's",
                        "When \"Bewitched\" debuted in 1964 there were this many states in the U.S.A.",
                        "Chubby Checker introduced this dance sensation in 1961",
                        "Created during \"Bewitched\"'s run, the 1968 film code set out by the MPAA did not include which of the following as a possible rating for films",
                        "Samantha might've read this Betty Friedan classic in the 60's as women's liberation was blossoming",
                        "Reportedly, the average salary in the 1960's was just short of this amount of money in the U.S.",
                        "This future Presidential candidate stirred the 60's up with his book \"Unsafe at any Speed\"",
                        "He made the \"pop culture\" world spin with his souped up art offerings on subjects like Mao and Elvis",
                        "The year before \"Bewitched\" debuted this athlete broke Babe Ruth's single season home run record",
                        "Elvis finished his run in this arm of the military in 1960",
                        "James Bond came to life in Samantha & Darrin's time with this first film in the series",
                        "The only one listed below that was not a dance craze of the 1960's",
                        "Sammy Davis Jr. reportedly owned 200 of these jackets named for the Prime Minister of India during the 60's",
                        "Leslie Hornby was the real name of this 60's model that inspired fashion on TV and film",
                        "This man became the subject of many water cooler gatherings (maybe even at ad agencies) after he became the first to orbit the Earth in 1962",
                        "This author's ideas on communication and a \"global village\" in the 60's were very pop",
                        "The only show more popular than \"Bewitched\" during 1964 was this western",
                        "When \"Bewitched\" debuted in 1964 Samantha & Darrin could probably have tuned in to watch the Summer Olympics in this city",
                        "Fess Parker's turn as this true life hero in 1964 (the same year \"Bewitched\" debuted!) inspired fashion and critical raves",
                        "The 1968 \"Bewitched\" episode \"I Confess\" was interrupted for news coverage of the assassination of this man",
                        "An engineer for General Electric, James Wright, accidentally created this kitschy product when trying to create a synthetic rubber",
                        "Introduced in 1950, Samantha probably would have had one of these first credit cards",
                        "Of the men listed, the only not to die in a tragic plane crash on Feb. 3, 1959",
                        "In 1956 Marilyn Monroe married this famous playwright",
                        "With fashions that inspired even Samantha, this First Lady was inducted into the Fashion Hall of Fame in 1966",
                        "The Beatles began to sport hairstyles by this new stylist sending shock waves through the hair world",
                        "The year \"Bewitched\" debuted, a 100th anniversary party for this denomination of money was held in NYC & attended by Chief John Big Tree one of its original models",
                        "Dummies everywhere rejoice that \"Bewitched\" is still on the air & these are installed in cars for the first time",
                        "Faye Dunaway's fashion turns in this watershed movie of the 60's inspired women to dress a little more masculine",
                        "Not Samantha, but in 1969 Johnny Cash had a sure hit with this song, \"A Boy Named...\"",
                        "This first TV newsmagazine premiered in 1968 and immediately cast its spell upon the viewing audience",
                        "This type of pants developed by Levi Strauss in the 19th century really came into their widespread casualness in the 60's",
                        "In 1968 this car reached record sales in the United States and became a ubiquitous symbol of the decade",
                        "This groundbreaking doctor was tried for his role in attempting to hinder the military draft in the 1960's",
                        "Maureen McCormick who played Marcia on this TV show played a young Endora on one episode of \"Bewitched\" in 1965"
                },
                { "When \"Bewitched\" is aired in this foreign country it's known as \"Verliebt in Eine Hexe\"",
                        "Bewitched the televison series originally aired on this network",
                        "Like many popular sitcoms, \"Bewitched\" spent most of its initial run airing on this night of the week",
                        "This actor not only chortled his way through the part of Uncle Arthur, he also played Sam's driving instructor in one episode",
                        "Most of the female witch characters in \"Bewitched\" have first names that end in this letter",
                        "Although also played by Elizabeth Montgomery, Sam's cousin Serena was listed as being played by this person",
                        "After she had Tabitha, Samantha gave birth to a son with this name",
                        "During the second season, the role of this character was played by 5 different actors",
                        "During the early years of the \"Bewitched\" series many of the cars were from this Detroit sponsor",
                        "This was Darrin and Samantha's last name",
                        "Samantha, Darrin & the family lived on this street named for a flower",
                        "In the lyrics to the \"Bewitched\" theme, this word is mentioned more than the others",
                        "This actor was the first choice to play the role of Darrin that eventually went to Dick York",
                        "When Endora threatened Maurice with an ectoplasmic interlocutory, she was threatening him with this",
                        "Reportedly Jim Backus turned down the role Abner Kravitz because he was already working on this show",
                        "In the episode \"Twitch or Treat\" this \"Say Hey\" Giants outfielder played himself",
                        "A 2-part episode of \"Bewitched\" is entitled \"How Not to Lose Your Head to...\"",
                        "Samantha popularly exclaimed this line whenever she was vexed", "This was Mrs. Kravitz' first name",
                        "Uncle Arthur was played by this talented comic",
                        "The original shooting title of the \"Bewitched\" TV series was...",
                        "This ruler of long ago was summoned up by Endora when Sam asked her to make a salad",
                        "Bernard Fox appeared in one episode as a witch-hunter before getting more screen time in this recurring role",
                        "The opening animation for \"Bewitched\" was produced by this animation studio",
                        "On a trip to Scotland, Samantha finds out that this legendary figure is actually a warlock named Bruce",
                        "Tabitha famously conjures this fictional character to life who then invades Sam's dinner party",
                        "There were just over this number of \"Bewitched\" episodes produced during the run of the show",
                        "Hagatha, Minerva and Enchantra were all this relation to Sam on \"Bewitched\"",
                        "James Doohan who played a feisty engineer on this show, chewed some scenery in the \"A Strange Little Visitor\" episode of \"Bewitched\" in '65",
                        "Appropriately a painting entitled \"A Girl with a Broom\" by this famous Dutch artist is prominently displayed in the Stephen's home",
                        "Larry Tate's partner on the \"Bewitched\" TV show was this man",
                        "This was the name of the only spin-off from \"Bewitched\" the TV series",
                        "Elizabeth Montgomery was married to this director/producer of the show",
                        "Agnes Moorehead who played Endora lost a 1971 Emmy to this \"Mary Tyler Moore Show\" cast member",
                        "This actress who won an Oscar for her work in \"All the King's Men\" played a witch named Carlotta in an episode of \"Bewitched\"",
                        "Henry Gibson famously played this leader in one episode in which a dessert was supposed to be summoned by Uncle Arthur",
                        "Darrin gave this type of tree to Samantha after Tabitha was born & in 1 episode Dr. Bombay tries to help the tree because it's sick",
                        "Larry Tate's wife has this first name",
                        "In one November episode of \"Bewitched\" Aunt Clara zaps the Stephens family back to this city circa the 17th century",
                        "Elizabeth Montgomery was magical in a TV biopic as this western outlaw after \"Bewitched\"s run ended"
                } };

        // Each row pairs by position with entryTexts, so choices[c][q] holds the four options for
        // entryTexts[c][q]. Both arrays must keep the same four categories of 40 questions in the
        // same order. Inserting or dropping a question in only one of them shifts every later
        // pairing in that category, and the mismatch shows up only as wrong options on screen.
        // Every innermost array holds exactly four strings. In the rows as written, index 0 is the
        // option the question text is written to match. For example, entryTexts[0][0] asks for
        // Mozart's magic instrument and choices[0][0][0] is "A flute", so reordering a row moves
        // that answer to another slot. Many source lines carry two rows, so count by braces rather
        // than lines: the first category has 40 rows on 34 lines. Numeric options such as "13",
        // "50" and "250" are stored as text. The four salary options in choices[2][10] each end
        // with a space, so an exact string match against one of them must include it.
        choices = new String[][][] {
                { { "A flute", "A piano", "A guitar", "A violin" },
                        { "Hebrew", "Latin", "Swedish", "French" },
                        { "A werewolf", "A vampire", "A mummy", "A yeti" },
                        { "Lizzie Borden", "Joan of Arc", "Anne Boleyn", "Mary Magdalene" },
                        { "Legerdemain", "Prestidigitation", "Profonde", "Topit" },
                        { "Citizen Kane", "The Magnificent Ambersons", "Othello", "Touch of Evil" }, { "13", "7", "9", "3" },
                        { "Sol Saks", "Carl Reiner", "Sidney Sheldon", "Garry Marshall" },
                        { "Ben Franklin", "Benjamin Disraeli", "Ben Hur", "Benjamin Harrison" },
                        { "Batman", "Superman", "Flash Gordon", "Spiderman" }, { "A spider", "An olive", "A stone", "A bird" },
                        { "Oracle", "Pugilist", "Raconteur", "Dryad" }, { "China", "Persia", "Germany", "Egypt" },
                        { "Malleus Maleficarum", "The Necronomicon", "The Pilgrim's Progress", "The Book of the Dead" },
                        { "Exodus", "Deuteronomy", "Genesis", "Numbers" },
                        { "Lithomancy", "Heraldry", "Angioplasty", "Palmistry" },
                        { "Santeria", "Zoroastrianism", "Sikhism", "Anglicanism" },
                        { "Samhainophobia", "Triskaidekaphobia", "Gourdophobia", "Mysticaphobia" },
                        { "A cauldron", "A sarcophagus", "A humidor", "A Jeroboam" }, { "Lilith", "Rebeccah", "Bathsheba", "Ruth" },
                        { "Witch beers", "Witch bottles", "Witch balls", "Witch boxes" },
                        { "A nipple", "A finger", "A tooth", "An eye" }, { "Hanged", "Burned", "Stoned", "Drowned" },
                        { "A tree", "A swimming pool", "A horse", "A fish" },
                        { "The Bible", "The Canterbury Tales", "The Prince", "The Pilgrim's Progress" },
                        { "Dunking", "Glazing", "Frosting", "Crumbling" },
                        { "The Tempest", "The Merchant of Venice", "Othello", "Julius Caesar" },
                        { "Mather", "Wallace", "Irving", "Sanders" }, { "A nose twitch", "A nod", "A jump", "A sneeze" },
                        { "Valley of the Dolls", "Goldfinger", "Silent Spring", "Catch 22" },
                        { "Ted Kennedy", "Joe Biden", "Orrin Hatch", "Trent Lott" },
                        { "The Eagles", "The Doors", "Foreigner", "Fleetwood Mac" },
                        { "Angel Witch", "Dark Witch", "Black Witch", "White Witch" },
                        { "John Updike", "Steven King", "Peter Straub", "Frank Gorshin" },
                        { "The Packers", "The Chiefs", "The Lions", "The Bears" },
                        { "UNICEF", "NOW", "NAFTA", "Rainbow Trust" },
                        { "Fantasy Island", "Love Boat", "Hart to Hart", "Charlie's Angels" },
                        { "Oregon", "Washington", "Connecticut", "Louisiana" },
                        { "The New York Yankees", "The Milwaukee Braves", "The Philadelphia Athletics", "The New York Giants" },
                        { "Lava Lamps", "Tiki Torches", "Glow Sticks", "Neon lights" } },
                {
                        { "A banshee", "A brownie", "A nymph", "A harpy" }, { "Bees", "Bats", "Hummingbirds", "Dragonflies" },
                        { "The Bubonic Plague", "Scurvy", "Smallpox", "Drunkenness" },
                        { "Cauldron", "Glass", "Bottle", "Pitcher" }, { "Pan", "Set", "Tyr", "Ito" },
                        { "Andre Norton", "Isaac Asimov", "Anne Rice", "Edgar Rice Burroughs" },
                        { "Bell, Book & Candle", "The Big Sleep", "Shenandoah", "The Rare Breed" },
                        { "Wicca", "Paganism", "Satanism", "Zoroastrianism" }, { "Diana", "Artemis", "Hera", "Athena" },
                        { "Avalon", "Elba", "Camelot", "St. Ives" }, { "Silver", "Gold", "Diamond", "Mint" },
                        { "Ankh", "Crucifix", "Caduceus", "Sphinx" },
                        { "Macbeth", "Hamlet", "Julius Caesar", "The Merchant of Venice" },
                        { "Samhain", "Sabbath", "Pentecost", "Whitsunday" },
                        { "Rosemary's Baby", "The Coven", "The Amityville Horror", "The Omen" },
                        { "North", "South", "East", "West" }, { "Sirens", "Fairies", "Succubus", "Harpy" },
                        { "Oath-breaker", "Magic-man", "Fire breather", "Conjurer" }, { "K", "Z", "T", "L" },
                        { "The Crucible", "Death of a Salesman", "After the Fall", "Elegy for a Lady" },
                        { "Anne Rice", "Stephen King", "Dean Koontz", "Norman Mailer" },
                        { "C.S. Lewis", "J.R.R. Tolkien", "Jonathan Swift", "Oscar Wilde" },
                        { "Crystal ball", "Baseball", "Ball of Yarn", "Fireball" },
                        { "Reverse Shape shifting", "Sleep Effect", "Poison Humans", "Turn to Stone" },
                        { "Fairies", "Owls", "Nymphs", "Bats" }, { "Book", "Familiar", "Broom", "Crystal ball" },
                        { "Gaia", "Hera", "Hippolyta", "Clytemnestra" },
                        { "St. Patrick", "St. Ignatius Loyola", "St. Joan of Arc", "St. Bartholomew" },
                        { "A fetish", "A compulsion", "A foible", "A vagary" },
                        { "Mushrooms", "Flowers", "Shrubs", "Sticks" }, { "Curse", "Line", "Word", "Book" },
                        { "7", "8", "9", "6" }, { "Necromancy", "Prestidigitation", "Sorcery", "Abjuration" },
                        { "Odysseus", "Jason", "Hercules", "Pericles" }, { "Rapunzel", "Snow White", "Cinderella", "Goldilocks" },
                        { "A familiar", "A curio", "An ersatz", "Porridge" },
                        { "Aleister Crowley", "A.E. Waite", "Dion Fortune", "Eliphas Levi" },
                        { "Wisdom", "Warlord", "War", "Evil" },
                        { "The Necronomicon", "The Fey Runebook", "The Black Grimoire", "The Book of the Dead" },
                        { "Medea", "Persephone", "Medusa", "Electra" } },
                {
                        { "Skitch Henderson", "Doc Severinsen", "Tommy Newsom", "Milton Delugg" },
                        { "The Memorial Arch of St. Louis", "The Washington Monument", "Mount Rushmore", "The Astrodome" },
                        { "Skateboards", "Snowshoes", "Yo-yos", "Scooters" }, { "Id", "Ego", "Smartz", "Oddz" },
                        { "Camelot", "Shangri-La", "Xanadu", "Utopia" },
                        { "Earl Warren", "Joseph Martin", "Henry Kissinger", "Robert Taft" }, { "50", "49", "48", "51" },
                        { "The Twist", "The Macarena", "The Curly Shuffle", "The Locomotion" }, { "PG", "X", "G", "R" },
                        { "The Feminine Mystique", "I Am Woman", "The Other Half", "It's About Time" },
                        { "$5,000 ", "$10,000 ", "$20,000 ", "$100,000 " }, { "Ralph Nader", "Al Gore", "Bob Dole", "Ross Perot" },
                        { "Andy Warhol", "Jasper Johns", "David Hockney", "Robert Rauschenberg" },
                        { "Roger Maris", "Mickey Mantle", "Joe DiMaggio", "Fidel Castro" },
                        { "The Army", "The Marines", "The Navy", "The Air Force" },
                        { "Dr. No", "Casino Royale", "Goldfinger", "Live and Let Die" },
                        { "The Mail Carrier", "The Hitch Hike", "The Block", "The Dog" },
                        { "Nehru jacket", "Gandhi jacket", "Madras jacket", "Bengali jacket" },
                        { "Twiggy", "Sunny", "Pebbles", "Marmalade" },
                        { "John Glenn", "Neil Armstrong", "Gus Grissolm", "Alan Shepard" },
                        { "Marshall McLuhan", "Gore Vidal", "Noam Chomsky", "Kurt Vonnegut" },
                        { "Bonanza", "Gunsmoke", "The Virginian", "Rawhide" },
                        { "Tokyo", "Melbourne", "Mexico City", "Los Angeles" },
                        { "Daniel Boone", "Davey Crockett", "Flash Gordon", "Abe Lincoln" },
                        { "Martin Luther King, Jr.", "John F. Kennedy", "Robert Kennedy", "John Lennon" },
                        { "Silly Putty", "Super-Glue", "Liquid Paper", "Tupperware" },
                        { "Diner's Club", "American Express", "Visa", "Discover" },
                        { "Marvin Gaye", "Ritchie Valens", "Buddy Holly", "The Big Bopper" },
                        { "Arthur Miller", "Tennessee Williams", "Neil Simon", "Clifford Odets" },
                        { "Jacqueline Kennedy", "Pat Nixon", "Eleanor Roosevelt", "Mamie Eisenhower" },
                        { "Vidal Sassoon", "Andre Courreges", "Robert Venturi", "Rudi Gernreich" },
                        { "The nickel", "The quarter", "The penny", "The dime" },
                        { "Air bags", "Seat belts", "Horns", "Bullet proof glass" },
                        { "Bonnie & Clyde", "Chinatown", "The Thomas Crown Affair", "The Three Musketeers" },
                        { "Sue", "Jack", "Phyllis", "Gladys" }, { "60 Minutes", "Nightline", "Dateline", "Meet the Press" },
                        { "Blue Jeans", "Sans-a-Belt", "Lederhosen", "Bloomers" },
                        { "VW Beetle", "Ford Maverick", "AMC Hornet", "Chevy Camaro" },
                        { "Dr. Spock", "Leonard Boudin", "Dr. Seuss", "Rachel Carson" },
                        { "The Brady Bunch", "Happy Days", "My Three Sons", "Little House on the Prairie" } },
                {
                        { "Germany", "France", "Russia", "Canada" }, { "ABC", "NBC", "CBS", "PBS" },
                        { "Thursday", "Monday", "Friday", "Sunday" },
                        { "Paul Lynde", "David White", "George Tobias", "Charles Nelson Reilly" }, { "A", "O", "U", "I" },
                        { "Pandora Spocks", "Athena Fellows", "Cuddles Holloway", "Suzy Queue" },
                        { "Adam", "Alex", "James", "Mortimer" }, { "Tabitha", "Darrin", "Esmerelda", "Mrs. Kravitz" },
                        { "Chevrolet", "Ford", "Toyota", "Honda" }, { "Stephens", "Samuels", "St. John", "Shetland" },
                        { "Morning Glory Circle", "Rose Lane", "Magnolia Parkway", "Heather Avenue" },
                        { "Bewitched", "Spell", "Magic", "Witch" },
                        { "Dick Sergeant", "Tim Conway", "Harvey Korman", "Gene Hackman" },
                        { "A divorce", "Imprisonment", "Castration", "A lawsuit" },
                        { "Gilligan's Island", "Petticoat Junction", "Green Acres", "The Brady Bunch" },
                        { "Willie Mays", "Joe Dimaggio", "Willie Stargell", "Bobby Bonds" },
                        { "Henry VIII", "Louis XIV", "Ferdinand I", "Richard III" },
                        { "Oh, my stars!", "Flibbertigibbit", "Shazam!", "Fo' shizzle" }, { "Gladys", "Mary", "Jennifer", "Agnes" },
                        { "Paul Lynde", "Burgess Meredith", "Rich Little", "Charles Nelson Reilly" },
                        { "The Witch of Westport", "Suburban Magic", "Abra Cadabra", "Salem" },
                        { "Julius Caesar", "Alexander the Great", "Genghis Khan", "Ivan the Terrible" },
                        { "Dr. Bombay", "Uncle Arthur", "Larry Tate", "Abner Kravitz" },
                        { "Hanna-Barbera", "Disney", "Friz Freleng", "Warner Brothers" },
                        { "The Loch Ness Monster", "King Arthur", "Beowulf", "The Abominable Snowman" },
                        { "Prince Charming", "The Wizard of Oz", "Humpty Dumpty", "Humbert Humbert" },
                        { "250", "500", "150", "750" }, { "Aunts", "Sisters", "Nieces", "Sisters-In-Law" },
                        { "Star Trek", "Battlestar Galactica", "Operation Petticoat", "McHale's Navy" },
                        { "Rembrandt", "Van Gogh", "Matisse", "Hans Holbein" },
                        { "Howard McMahon", "Peter Abernathy", "Phillip Drummond", "John Whitcomb" },
                        { "Tabitha", "Sabrina the Teenage Witch", "Esmerelda", "Witchboard" },
                        { "William Asher", "Peter Bonerz", "Bernard Slade", "Howard Greenfield" },
                        { "Valerie Harper", "Betty White", "Cloris Leachman", "Georgia Engel" },
                        { "Mercedes McCambridge", "Shelley Winters", "Eve Arden", "Eva Marie Saint" },
                        { "Napoleon", "Alexander the Great", "Julius Caesar", "Charlemagne" }, { "Willow", "Oak", "Pine", "Larch" },
                        { "Louise", "Linda", "Mary", "Antoinette" }, { "Plymouth", "Moscow", "Havana", "London" },
                        { "Belle Starr", "Annie Oakley", "Ma Kettle", "Bonnie Parker" } } };
    }


	private int creditsPage;

	private Vector itemList;

	private Graphics bufferGraphics;

	public static int[] meterSteps = {8, 20, 29, 41, 53, 65, 77, 89, 101, 113, 0};

	public static int meterMax = 190;

	public static int livesCopy = 3;

	public static int posX,
			posY,
			sizeX,
			sizeY;

	public static int[][] grid;

	public static int[] columnCenters;		//Catcher bar 3 column positions

	private int	itemX[],			//Top square current X
			itemY[],			//Top square current Y
			frameIndexes[],			//Animaton frame
			spawnX[],			//Starting X
			spawnY[],			//Starting Y
			targetX[],			//Target X
			itemType[],
			itemColumn[],
			drawOrder[],			//Order squares are drawn in [2] is drawn on top
			colorIndexes[];

	private int playerCount;                    //Number of players

	public byte sceneId,				//Current front screen type
			bgType,				//Current background type
			fgType;				//Forground graphic type 

	private int[] playerLives;

	public boolean isMuted;

	public Image backgroundImage,
			ballImage,
			broomImage,
			buttonImage,
			backdropImage,
			ScreenImage,
			Accelerometer,
			endoraImage,
			fontImage,
			bossImage,
			itemImage,
			questionWords,
			buttonImage3,
			hintImage,
			bossImage2,
			arrowImage,
			fieldTarget,
			backgroundImage4;

	public boolean busy;				//Game is waiting on other condition before continuing

	public int		//Canvas size
			screenWidth, 
			screenHeight,
			iteratorCount;

	private boolean finished;

	public Bewitched midlet;					/*---- Main Class ----*/

	private StringBuffer logBuffer,
			lineBuffer;

	private int messageIndex;

	private Random random;

	private int animTimer;

	private boolean isSaveDirty,
			confirmOpen;

	private int[] anchorX,
			anchorY,
			anchorBase;

	private boolean[] keyPressed;

	private int[] keyHoldTimes;

	private StringBuffer dialogText,
			enteredCode;

	public static int bounceTileCount;//Tiles along the top of Bounce

	public static int[][] panelRects;

	public static int[] brickCenterX;

	public static int scoreBarY,
			scoreFontY,
			upperTileRowY,
			cellCount2,
			lowerTileRowY;

	public static int[][] cellPositions;

	public static int bottomY;

	private boolean[] brickAlive,
			cellFilled;

	public static int[] patternRect;

	public static int[][] buttonGrid;		//Square button locations

	public static int dotStartX;

	private int[] projX,
			projY,
			projKind,
			projDir;

	private boolean[] doneFlags;

	private int[] answerValues,
			answerBuffer;

	public static int introPages,
			activePlayer,
			introLine,
			roundNumber;

	public static String[][] helpTextPages,
			descTable;

	private boolean startFlag;

	public static int bottomBarY;

	private boolean answerRevealed;

	private int clipX,
			clipY,
			clipWidth,
			clipHeight,
			cameraX,
			cameraY,
			viewWidth,
			viewHeight;

	private int mapIndex;

	private boolean hasItems,
			endFlag,
			isAnimating;

        /**
         * @param midlet
         */
        public BewitchedCanvas(Bewitched midlet) {
            // true suppresses key events for the game keys. Those keys are then read through the
            // key state.
            super(true);

            setFullScreenMode(true);

            bufferGraphics = getGraphics();				//Create Graphics
            soundPosition = 100;
            soundEnabled = true;
            // A starting scene pair that no switch in setScene handles.
            bgType = 111;     
            scene = 14;
            isMuted = true;
            
            this.midlet = midlet;						//Main Screen
            finished = false;
            startFlag = true;
            // Read after switching to full screen, so the size includes the area full screen mode
            // adds.
            screenWidth = getWidth();
            screenHeight = getHeight();
            clipX = 0;
            clipY = 0;
            clipWidth = screenWidth;
            clipHeight = screenHeight;
            viewWidth = screenWidth;
            viewHeight = screenHeight;
            cameraX = 0;
            cameraY = 0;
            // the map images are as large as the screen the data assumes
            contentWidth = 176;
            contentHeight = 208;

            System.out.println("canvasW: " + screenWidth + " ,canvasH: " + screenHeight);
        }

	public final void loadImages() {
		// One failed image stops the rest of this block from loading. Sprites and music still
		// start after it.
		try {
                        backgroundImage = Image.createImage("/sonyLogo.png");
                        iconImage = Image.createImage("/ball.png");
                        broomImage = Image.createImage("/broom.png");
			buttonImage = Image.createImage("/button.png");
			// iteratorCount counts loading steps as they finish.
			iteratorCount++;
			headerImage = Image.createImage("/card_00.png");
                        footerImage    = Image.createImage("/city.png");
                        diceImage = Image.createImage("/dice.png");
			castSprites  = Image.createImage("/endora.png");
			iteratorCount++;
			fontImage 	= Image.createImage("/fonts.png");
		} catch (IOException e) {
			System.out.println("Can't open image: " + (Object) e);
		}
		loadSongs();							//Cache and create animations
		playSong(0);
		iteratorCount++;
	}

	public final void loadMenuImages() {
		// Questions are loaded before the menu images.
		loadQuestions();

		try {
                    homeImage = Image.createImage("/home.png");                
                    bulletImage = Image.createImage("/item.png");
                    lineWaveImage = Image.createImage("/lineWave.png");
                    iteratorCount++;
                    menuBackgroundImage   = Image.createImage("/menu.png");
                    menuItemsImage        =Image.createImage("/menufont.png");
                    targetImage       = Image.createImage("/target.png");
                    heroSprites       = Image.createImage("/sam.png");
                    iteratorCount++;
                    titleImage     = Image.createImage("/menulogo.png");
                    menuSamanthaImage = Image.createImage("/menuSamantha.png");
		} catch (IOException e) {
			System.out.println("Can't open image: " + (Object) e);
		}	
	}  

	/**
	 * Initialize Game for 1 player
	 */
	public final void initGame() {
		playerCount=1;

		busy = false;
		musicPlaying = false;		
		answerRevealed = false;
        	helpShown = false;
        	soundPosition = 100;
        	soundEnabled = true;

		// Seeded from the clock, so each game gets a different sequence.
		random = new Random(System.currentTimeMillis());	//Initilize random
		// Called here and again at the end of initLayout. The second call uses the screen-based
		// anchors.
		initCardRows();

		logBuffer = new StringBuffer(); 
		lineBuffer = new StringBuffer();
		dialogText = new StringBuffer();
		enteredCode = new StringBuffer();
		
		itemList = new Vector();
		// Whether a saved game exists decides keyRepeat below: 0 with a save, 1 without.
		hasItems = recordStoreExists("BewitchedSaveGame1");
		endFlag = false;
		isAnimating = false;

		// read the configuration information
		if (recordStoreExists("BewitchedConfig1")) {
			loadConfiguration();
		}
		keyRepeat = hasItems ? 0 : 1;

		initLayout();						//Initilize Screen Layout and Create help
	}

	/**
	 * Splits the help texts into lines that fit the screen width
	 * and groups the lines into pages.
	 */
	private void buildHelpText() {
		try {
                    String tmp[] = {
                        "Sam's mother, Endora, is at it again, causing trouble between Samantha and Darrin. She has cast a spell to pull Darrin away from Sam. Help guide Samantha to Darrin through trials of intellect and skills. To Start Press 5 or the OK key to spin the heart. \n \n The entire game can be played by using the joystick and the action button. \n \n Keypad Controls \n 5: Spins Heart \n 2,8: Scrolls up and down in answer screens \n 4,6: Scrolls left and right in question screens \n 0: Pause the game \n \n If you answer 3 right or 3 wrong, you will play a mini-game. You might advance Samantha on the board, win points or possibly earn a penalty. Be sure to read the title of the mini-game as it is your only clue as to how to play it! \n \n You will notice there are non-color spaces on the board. Some are members of Samantha's family, others are brooms and clouds. Land on them for some fun surprises! \n \n There are four trivia categories: Television, Pop Culture, Magic, and Potpourri. \n Each mini-game is tied to a category. All prizes are random unless you see the prizes. \n Television - Match 3 \n Pop Culture - Bounce \n Magic - Traffic \n Potpourri - Follow the Light \n \n Match 3 \n \n The goal is to match 3 pieces that are alike. You will have 3 chances to find the correct sequence. You will have a few seconds of preview. Use the joystick to navigate through the board and the ok button to select your choices. \n \n Bounce \n \n Bounce the ball to try and hit one of the heads.  Use the joystick to move left and right to angle the ball to the heads. \n \n Traffic \n \n Fly Samantha through oncoming and down pouring board pieces. Collect Darrin heads for more points. Use the joystick to move up, down, left, right to dodge all the pieces. \n \n Follow the Light \n \n A series of lights with sound will play. To win, use the joystick and action key to select the right sequence that was shown to you. \n \n If you resume the game after exiting you will be taken back to the Main Board. \n",
                        "For more help press '*' \n Do you wish to display this tutorial next time you play? \n Yes No \n"
                    };
			
			Vector v = new Vector(); 
			StringBuffer strBuf = new StringBuffer();
			Font.getFont(0, 1, 8);

                        int tp, tpLine = 0, tpPNo = 0, ind = 0, talkIndex = 10, talkLine;
                        String word;
                        for (int j = 0; j < tmp.length; j++) {
				ind = 0;
				talkLine = textTop;
				tpPNo = 0;
				tpLine = 0;
				talkIndex = 10;
				int newLineCount = 0, count;
				String line = tmp[j];
				while (ind < line.length()) {
					int spaceInd = line.indexOf(" ", ind);
					if (spaceInd == -1) {
						spaceInd = line.length();
					}
					word = line.substring(ind, spaceInd);
					ind = spaceInd + 1;
                                        // The texts put spaces around every "\n", so a line break
                                        // arrives as its own token with zero width.
                                        if (word.equals("\n")) {
						newLineCount++;
                                                tp = 0;
					} else {
                                            tp = measureTextWidth(word, (byte) 1); //*---Measure word width---*
                                        }
					// Wraps when the word would pass screenWidth - 12. At 176 px wide, a 30 px
					// word starting at x 150 moves to a new line, which then starts at x 10 + 30 +
					// 5 = 45. Newline tokens are left out here so they reach the flush branch
					// below.
					if (talkIndex + tp > (screenWidth - 10) - 2 && !word.endsWith("\n")) {
						v.addElement(strBuf.toString());
						strBuf.delete(0, strBuf.length());
                                                strBuf.append(word);
                                                strBuf.append(" ");
						talkIndex = 10 + tp + 5;
						talkLine += 15;
                                                tpLine++;
					} else if (word.endsWith("\n")) {
						strBuf.append(word);			
						v.addElement(strBuf.toString());
						strBuf.delete(0, strBuf.length());
						talkIndex = 10;
						talkLine += 15;
                                                tpLine++;
					} else {
						strBuf.append(word);
						strBuf.append(" ");
						talkIndex += tp + 5;
					}
					
					// Lines are 15 px apart. Once the next line would start below screenHeight -
					// 30, a new page begins at the top line textTop.
					if (talkLine > (screenHeight - 30)) {
						talkLine = textTop;
						tpPNo++;
						tpLine = 0;
					}
					if (j == 0) {
						// Records the page and line reached at the 11th line break of the first
						// text. The values keep updating until the 12th break.
						if (newLineCount == 11) {
							introPages=tpPNo+1;
							introLine = tpLine + 1;
						}
					} else {
						// For the second text, keeps the line index reached at its 2nd line break.
						if (newLineCount == 2) {
							roundNumber = tpLine;
                                                }
					}
				}
				if (j == 0) {
					// Rows per page = (screenHeight - (textTop + 15)) / 15. At height 208
					// with textTop 40 that is (208 - 55) / 15 = 10. Slots past the wrapped
					// lines are filled with "".
					descTable = new String[tpPNo + 1][(screenHeight - ((textTop - 15) + 30)) / 15];
					count = 0;
					for (int s = 0; s < descTable.length; s++) {
						for (int t = 0; t < descTable[s].length; t++) {
							descTable[s][t] = (count > v.size() - 1 ? "" : (String) v.elementAt(count));
							count++;
						}
					}
					
				} else {
					// Total page count: the intro pages plus the pages of this second text.
					activePlayer = introPages + tpPNo + 1;
					helpTextPages = new String[tpPNo + 1][(screenHeight - ((textTop - 15) + 30)) / 15];
					count = 0;
					for (int q = 0; q < helpTextPages.length; q++) {
						for (int w = 0; w < helpTextPages[q].length; w++) {
							helpTextPages[q][w] = (count > v.size() - 1 ? "" : (String) v.elementAt(count));
							count++;
						}
					}
				}
				// Cleared so the next text's lines start at index 0.
				v.removeAllElements();
			}

		} catch (Exception ex) {
			System.out.println("--------------- init help");
			ex.printStackTrace();
		} 
	}

	/**
	 * Create Layout for differnet game modes
	 */
	private void initLayout() {
		scoreBarY = panelRects[1][3];
		scoreFontY = scoreBarY + 5;			//Score font Y position
		// The two rows of Bounce tiles sit 15 px apart, below the score font line, which is 5 px
		// under the score bar.
		upperTileRowY = scoreFontY + 15;
		cellCount2 = upperTileRowY;
		lowerTileRowY = cellCount2 + 15;

		boardRows = screenHeight - footerHeight - 15;
		// textTop is the top line of the help pages and must be set before buildHelpText()
		// runs at the end of this method.
		textTop = fieldHeight + glyphs[0][32][3] + 3 + 3;
		bannerY = 3 * screenHeight / 5;
		// Two rows of 15 px tiles across the width. At 176 px that is 11 per row, 22 in all.
		bounceTileCount = (screenWidth / 15) << 1;
                bottomY = screenHeight - 20;
		bottomBarY = boardRows + 15;

		//Set Screen Content Positions
		columnCenters = new int[3];
		brickCenterX = new int[brickCount];
		cellPositions = new int[bounceTileCount][2];
		buttonGrid=new int[gridCellCount][2];
		
		columnCenters[1] = screenWidth >> 1;
		columnCenters[0] = columnCenters[1] - pickColumnSpacing;
		columnCenters[2] = columnCenters[1] + pickColumnSpacing;
		
		// Places bricks starting from the left edge of a span three bricks wide, centred on the
		// screen.
		int t = 0, k = (screenWidth - 3 * brickHeight) >> 1;
		while (t < brickCount) {
			brickCenterX[t++] = k;
			k += brickHeight;
		}
		// Layout the Bounce tiles in two rows
		int s = (bounceTileCount >> 1);
		iteratorCount++;
		// Centres a row. At 176 px: (176 - 11 * 15) / 2 = 5.
		int rowStartX = (screenWidth - s * 15) >> 1;
		int lX = 0;
		
		for (int i1 = 0; i1 < bounceTileCount; i1++) {
			// Indexes 0 and s each start a row again at rowStartX. The first s tiles go on the
			// upper row and the rest on the lower one.
			if (i1 == s || i1 == 0) {
				lX = rowStartX;
			} else {
				lX += 15;
			}			
			cellPositions[i1][0] = lX;
			cellPositions[i1][1] = i1 < s ? upperTileRowY : lowerTileRowY;
		}
		//Layout buttons in a grid of 3 columns
		int gridX = ((screenWidth + patternRect[2]) >> 1) - cellSize;
		int gridY = (screenHeight >> 1) - (cellSize << 1);
		int jX = gridX, jY = gridY;
		for (int i2 = 0; i2 < gridCellCount; i2++) {
			// jY grows before the first button is placed, so the top grid row sits at gridY +
			// cellSize, not gridY.
			if (i2 % 3 == 0) {
				jX = gridX;
				jY += cellSize;
			}
			buttonGrid[i2][0] = jX;
			buttonGrid[i2][1] = jY;
			jX += cellSize;
		}

		dotStartX = buttonGrid[0][0];
		
		anchorPoints[0][1] = screenHeight - animTable[0][0][3] + 10;
		anchorPoints[1][0] = screenWidth - buttonOrder[0] + 33;
		anchorPoints[3][0] = screenWidth - buttonOrder[0] + 44;

		//Shrink tiles while they do not fit the screen
		while (bestCombo * 4 > screenWidth - 8 && bestCombo * 4 > screenHeight - 20) {
			bestCombo -= 2;
		}

		if (bestCombo < 15) {
			bestCombo = 15;
		}
		buildHelpText();	//init the help text for use when needed.
		// Runs again after the anchorPoints above have been set from the screen size, so the
		// anchors match it.
		initCardRows();
	}
	
	/**
	 * Sets the starting anchor positions
	 */
	private void initCardRows() {
		anchorBase = new int[4];
		anchorX = new int[5];
		anchorY = new int[5];

		anchorX[1] = anchorPoints[1][0];
		anchorY[1] = anchorPoints[1][1];
		// Anchor 2 is placed relative to anchor 1 and moved left by the width of frame 0 of
		// character 2.
		anchorX[2] = anchorX[1] + anchorPoints[2][0] - animTable[2][0][2];
		anchorY[2] = anchorY[1] + anchorPoints[2][1];
		anchorX[0] = anchorPoints[0][0] + 0;
		anchorY[0] = anchorPoints[0][1];
		
		// Off-screen starting position.
		anchorX[3] = -50;
		anchorY[3] = -50;

		// Measured from the right edge so it stays in place on any screen width.
		anchorX[4] = screenWidth - buttonOrder[0];
		anchorY[4] = buttonOrder[1];
	}

	/**
	 * Create game arrays
	 */
	private void allocateArrays() {
		itemX = new int[3];                     //Top square current X
		itemY = new int[3];                     //Top square current Y
		frameIndexes = new int[3];          //Animaton frame
		spawnX = new int[3];                   //Starting X
		spawnY = new int[3];                   //Starting Y
		targetX = new int[3];                 //Target X
		itemType = new int[3];
		itemColumn = new int[3];
		drawOrder = new int[3];                       //Order squares are drawn in [2] is drawn on top
		colorIndexes = new int[2];

		playerLives=new int[playerCount];

               dialogOffsets =new int[5];

		// Sizes come from shared counts. bounceTileCount is set in initLayout, so this must run after
		// it.
		brickAlive = new boolean[brickCount];
                cellFilled = new boolean[bounceTileCount];

		projX =new int[projectileCount];
		projY =new int[projectileCount];
		projKind=new int[projectileCount];
		projDir =new int[projectileCount];

		doneFlags=new boolean[16];
		answerValues=new int[16];
		answerBuffer=new int[3];

		keyPressed = new boolean[tileCount];
		keyHoldTimes = new int[16];  
	}

	/*--------------*/
	/* GAMELOOP     */
	/*--------------*/

	/**
	 * Main game loop
	 */
	public final void run() {
		// Loops only while isMuted is true; the constructor sets it, so clearing it ends the
		// thread after the current frame.
		while (isMuted) {
			long start = System.currentTimeMillis();

                    processKeys();

                    switch (phase) {
                    // Phase 0 has no break and falls into case 1, so it runs tick() and then
                    // drawScreen(). Phase 1 only draws. Any other phase skips both but still
                    // flushes the buffer.
                    case 0:
			tick();
                    case 1:
			drawScreen();
			break;
                    default:
			break;
                    }
                    flushGraphics();

                    // make sure each iteration runs for minimum 100 ms
                    start = System.currentTimeMillis() - start;

                    // Each frame is padded to at least 100 ms, so about 10 frames per second at
                    // most. A frame that already took 100 ms or more is not slowed further.
                    if (start < 100) {
                        try {
                            Thread.sleep(100 - start);
                        } catch (InterruptedException ie) {
                            System.out.println("Error thread sleep: " + ie);
                        }
                    }
		}
	}       

	/**
	 * Set the current screen type and change image frame if needed
	 *
	 * @param sceneId Current front screen type
	 * 
	 * @param bgType Current background type
	 * 
	 */
	private void setScene(byte sceneId, byte bgType) {
		try {
		    // only screens 3 and 12 update the foreground type
		    boolean updateForeground = false;

                    // Scenes 3 and 12 only mark the foreground for update. Scene 5 loads "/map" +
                    // (mapIndex + 1), so mapIndex 0 gives "/map1.png".
                    switch (sceneId) {
                        case 0:
                            backgroundImage = Image.createImage("/sonyLogo.png");
                            break;
                        case 1:
                            backgroundImage = Image.createImage("/logo.png");
                            break;
                        case 2:
			    backgroundImage = Image.createImage("/splash.png");
			    break;
                        case 3:
                            updateForeground = true;
                            break;
                        case 5:
                            backgroundImage = Image.createImage("/map" + (mapIndex + 1) + ".png");
                            break;
                        case 10:
                            confirmOpen = false;
                            isSaveDirty = true;
                            messageIndex = 0;
                            break;
                        case 12:
                            animTimer = 0;
                            updateForeground = true;
                            break;
                        case 15:
                            animTimer = 0;
                            break;
			case 16:
                            creditsPage=0;
                            break;
                        default:
                            break;
		    }

		    if (updateForeground) {
			// fgType changes only for background types 4 to 9 and 19. Other types leave it as it
			// was.
			switch (bgType) {
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 19:
				fgType = bgType;
				break;
                            default:
				break;
			}
		    }
		    
		} catch (IOException ex) {
			System.out.println("Can't open image from imageChanger : " + ex);
		}

		// Saved even when an image load above failed, so the scene still changes without its new
		// background.
		this.bgType = bgType;
		this.scene = sceneId;
	}


    static {
        // Eleven entries: 8, 20 and 29, then steps of 12 from 41 to 113 (41 + 6 * 12 = 113), with
        // a closing 0.
        int[] initialRowOffsets = new int[11];
        initialRowOffsets[0] = 8;
        initialRowOffsets[1] = 20;
        initialRowOffsets[2] = 29;
        initialRowOffsets[3] = 41;
        initialRowOffsets[4] = 53;
        initialRowOffsets[5] = 65;
        initialRowOffsets[6] = 77;
        initialRowOffsets[7] = 89;
        initialRowOffsets[8] = 101;
        initialRowOffsets[9] = 113;
        initialRowOffsets[10] = 0;
        rowOffsets = initialRowOffsets;
    }

    // Advances the current scene by one frame.
    private void tick() {
        // Once currentTick passes Integer.MAX_VALUE the increment wraps it negative, and
        // resetCounters runs instead of the count going on from a negative value.
        if (++currentTick < 0) {
            resetCounters();
        }
        // Scenes with no case here (10, 12, 13, 15, 16 and any other value) do nothing per tick;
        // drawScreen still paints several of them.
        switch (scene) {
            case 0:
            case 1:
            case 2:
                // Post-increment: the test sees 30 on the 31st tick, so the step fires once every
                // 31 ticks and the counter then restarts at 0.
                if (frameCounter3++ >= 30) {
                    frameCounter3 = 0;
                    playSound((byte)(scene + 1), scene);

                    // This is read after playSound returns, so it sees any scene change that call
                    // makes, not only the value that entered this branch.
                    switch (scene) {
                        case 1: {
                            backgroundImage = loadImage("/logo.png");
                            break;
                        }
                        case 2: {
                            backgroundImage = loadImage("/splash.png");
                            break;
                        }
                        case 3: {
                            if (soundEnabled) {
                                playSongLoop(-1);
                            }
                            break;
                        }
                    }
                }
                break;
            case 3:
                break;
            case 4: {
                // blinkPhase flips at the end of every tick, so the intro script moves on one
                // frame every other tick.
                if (blinkPhase) {
                    if (frameCounter3 <= 19) {
                        // Frames 0 to 19 read characters 0 to 79, so the encoded string needs at
                        // least 80 characters.
                        int nextChar = frameCounter3 * 4;
                        char[] opcode = getLevelPattern((byte)0).toCharArray();

                        // Each intro frame holds four characters, one per sprite slot; 'X' hides the sprite.
                        for (int slot = 0; slot < 4; slot++, nextChar++) {
                            switch (opcode[nextChar]) {
                                case 'X': {
                                    anchorBase[slot] = -1;
                                    break;
                                }
                                default: {
                                    // Any character other than 'X' must be a single digit;
                                    // anything else makes parseInt throw, and nothing in this case
                                    // catches it.
                                    anchorBase[slot] = Integer.parseInt("" + opcode[nextChar]);

                                    switch (slot) {
                                        case 1:
                                            // Slot 1 timeline: frames 0 to 9 sit at its anchor
                                            // point, 10 to 15 nudge x by one pixel, and 16 to 19
                                            // drop it down.
                                            if (frameCounter3 <= 9) {
                                                anchorX[slot] = anchorPoints[slot][0];
                                                anchorY[slot] = anchorPoints[slot][1];
                                            } else if (frameCounter3 > 9 && frameCounter3 < 16) {
                                                // Once x is 124 or 125 it alternates between the
                                                // two, 124 to 125 to 124; from any other value it
                                                // drifts left by one pixel a frame.
                                                anchorX[slot] = anchorX[slot] + (anchorX[slot] == 124 ? 1 : -1);
                                                anchorY[slot] = anchorPoints[slot][1];
                                            } else {
                                                anchorX[slot] = anchorPoints[slot][0];
                                                // Drops 30 pixels per frame: frame 16 is 30 below
                                                // the anchor point and frame 19 is 120 below it.
                                                anchorY[slot] = anchorPoints[slot][1] + (frameCounter3 - 15) * 30;
                                            }
                                            break;
                                        case 0:
                                            // Frames 1 to 4 slide slot 0 right by 16 pixels a
                                            // frame, 64 at frame 4; other frames leave its last
                                            // position as it was.
                                            if (frameCounter3 > 0 && frameCounter3 < 5) {
                                                anchorX[slot] = anchorPoints[slot][0] + (frameCounter3 << 4);
                                                anchorY[slot] = anchorPoints[slot][1];
                                            }
                                            break;
                                        case 2:
                                            // Slot 2 is placed relative to slot 1, which the loop
                                            // has already updated this frame. Animation frame 2
                                            // gets the same +19, -2 offset the game over screen
                                            // uses for animTable[2][2], so keep the two in step.
                                            int middleX = anchorX[1] + anchorPoints[slot][0] + (anchorBase[slot] == 2 ? 19 : 0) - animTable[slot][anchorBase[slot]][2];
                                            int middleY = anchorY[1] + anchorPoints[slot][1] + (anchorBase[slot] == 2 ? -2 : 0);
                                            anchorX[slot] = middleX;
                                            anchorY[slot] = middleY;
                                            break;
                                        case 3:
                                            anchorX[slot] = anchorPoints[slot][0];
                                            anchorY[slot] = anchorPoints[slot][1];
                                            break;
                                    }
                                    break;
                                }
                            }
                        }
                        frameCounter3++;
                    }
                }
                // This also runs in the tick that takes the counter from 19 to 20, and after that
                // on every tick whatever the blinkPhase.
                if (frameCounter3 > 19) {
                    if (frameCounter3 <= 25) {
                        int startX = 17;
                        // Runs for counter values 20 to 25, six times, so slots 3 and 4 move 6 *
                        // 17 = 102 pixels right in total.
                        anchorX[3] += startX;
                        anchorX[4] += startX;
                    }
                    // Counter values 26 to 29 only wait. At 30 the intro ends and a new game
                    // starts.
                    if (frameCounter3++ >= 30) {
                        frameCounter3 = 0;
                        blinkPhase = false;
                        startNewGame();
                        beginIdle();
                    }
                }
                blinkPhase = !blinkPhase;
                break;
            }
            case 5: {
                // Any exception thrown in the game step is printed and the rest of the step,
                // camera included, is skipped for this frame; the next tick runs normally.
                try {
                    switch (entityKind[activeIndex2]) {
                        case 9: {
                            updateCast();
                            break;
                        }
                        case 1: {
                            updateIdle();
                            break;
                        }
                        case 5: {
                            updatePlayerMove();
                            break;
                        }
                        case 6: {
                            moveTowardTarget();
                            break;
                        }
                        case 7: {
                            switch (entitySubStates[activeIndex2]) {
                                case 3:
                                case 6: {
                                    handleBreathState();
                                    break;
                                }
                                case 5: {
                                    if (paused) {
                                        handleBreathState();
                                    } else {
                                        if (bgType == 19 && pickOneAction != 0) {
                                            pickOneAction = 0;
                                            clearDialog();
                                            setPlayerState(activeIndex2, 8, entityKind[activeIndex2]);
                                            switchPlayer();
                                        } else if (bgType == 9 && miniGameAction != 0) {
                                            miniGameAction = 0;
                                            clearDialog();
                                            setPlayerState(activeIndex2, 8, entityKind[activeIndex2]);
                                            switchPlayer();
                                        } else {
                                            handleBreathState();
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 8: {
                            if (entitySubStates[activeIndex2] != 9) {
                                break;
                            }
                            switchPlayer();
                            break;
                        }
                    }
                    // Units of kinds 5, 6 and 9 get no timer update; every other kind does,
                    // whether or not it is the active one.
                    for (int i = 0; i < playerCount; i++) {
                        switch (entityKind[i]) {
                            case 6:
                            case 9:
                            case 5: {
                                break;
                            }
                            default: {
                                updateUnitTimers(i);
                                break;
                            }
                        }
                    }
                    switch (breathLimit) {
                        case 16: {
                            blinkBullet();
                            break;
                        }
                    }
                    switch (diceSides) {
                        case 7: {
                            if (entityKind[activeIndex2] != 3) {
                                break;
                            }
                            updateCursorMove();
                            break;
                        }
                        case 4: {
                            rollDice();
                            break;
                        }
                    }
                    switch (airBubbles) {
                        case 11: {
                            updateSplashDown();
                            break;
                        }
                        case 10: {
                            updateSplashUp();
                            break;
                        }
                        case 13: {
                            if (entityKind[activeIndex2] != 8) {
                                break;
                            }
                            handleStoryState();
                            break;
                        }
                        case 12: {
                            if (entityKind[activeIndex2] == 8) {
                                switch (bgType) {
                                    case 9: {
                                        applyMiniGameAction();
                                        break;
                                    }
                                    case 19: {
                                        applyPickOneAction();
                                        break;
                                    }
                                    case 3:
                                    case 6:
                                    case 7:
                                    case 8: {
                                        switchPlayer();
                                        break;
                                    }
                                }
                            }
                            if (actionLocked) {
                                updateScore();
                            }
                            break;
                        }
                    }
                    updateAnts();
                    // updateBroomFrame takes a 1-based index while broomStates is 0-based, and
                    // broomStates must hold at least animIndex.length entries.
                    for (int i = 1; i <= animIndex.length; i++) {
                        switch (broomStates[i - 1]) {
                            case 17: {
                                updateBroomFrame(i);
                                break;
                            }
                        }
                    }
                    updateFlashes();

                    // Keep the active unit centred, clamped to the content bounds.
                    if (facingLeft[activeIndex2]) {
                        if (targetX2[activeIndex2] < cameraX + (viewWidth >> 1)) {
                            // Example: viewWidth 176 (half 88), cameraX 100, target 250 facing
                            // right gives cameraX 162. With contentWidth 300, 162 + 176 > 300, so
                            // it is clamped to 124.
                            cameraX += targetX2[activeIndex2] - (cameraX + (viewWidth >> 1));
                            if (cameraX < 0) {
                                cameraX = 0;
                            }
                        }
                    } else if (targetX2[activeIndex2] > cameraX + (viewWidth >> 1)) {
                        cameraX += targetX2[activeIndex2] - (cameraX + (viewWidth >> 1));
                        if (cameraX + viewWidth > contentWidth) {
                            cameraX = contentWidth - viewWidth;
                        }
                    }
                    // Vertically it recentres both ways, clamped at the bottom edge when moving
                    // down and at 0 otherwise.
                    if (targetY[activeIndex2] > cameraY + (viewHeight >> 1)) {
                        cameraY += targetY[activeIndex2] - (cameraY + (viewHeight >> 1));
                        if (cameraY + viewHeight > contentHeight) {
                            cameraY = contentHeight - viewHeight;
                        }
                    } else {
                        cameraY += targetY[activeIndex2] - (cameraY + (viewHeight >> 1));
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                    }
                } catch (Exception err) {
                    System.out.println("process -> ".concat(String.valueOf(err)));
                    System.out.println(" -player state => ".concat(String.valueOf(entityKind[activeIndex2])));
                }
                break;
            }
            case 6: {
                // Refreshed every tick so currentText follows backgroundIndex and entryIndex.
                currentText = entryTexts[backgroundIndex][entryIndex];
                break;
            }
            case 7: {
                finishScore = 0;
                answerFlag = true;
                break;
            }
            case 8: {
                // The result screen is staged by finishScore: stage 0 waits until resultTimer
                // passes 10 (11 ticks), then stage 1 waits until it passes 8 again before moving
                // on.
                resultTimer++;
                // Plays the loop once per reveal, because the flag is cleared right after.
                if (answerRevealed && soundEnabled) {
                    playSongLoop(1);
                    answerRevealed = false;
                }
                switch (finishScore) {
                    case 0: {
                        if (resultTimer > 10) {
                            resultTimer = 0;
                            finishScore = finishScore + 1;
                        }
                        break;
                    }
                    case 1: {
                        if (resultTimer <= 8) {
                            break;
                        }
                        switch (playerCount) {
                            case 2:
                                // With two players, locked cells are skipped. After 25 skips,
                                // cells 0 to 39 of the current background are unlocked so the loop
                                // can end; levelLimit restarts at 0 for the next pass.
                                while (cellLocked[backgroundIndex][entryIndex]) {
                                    selectQuestion();
                                    levelLimit++;
                                    if (levelLimit == 25) {
                                        for (int i = 0; i < 40; i++) {
                                            cellLocked[backgroundIndex][i] = false;
                                        }
                                    }
                                }
                                levelLimit = 0;
                                break;
                            case 1: {
                                // With one player there is no skip cap, so an unlocked cell must
                                // be reachable through selectQuestion or this loop never ends.
                                while (cellLocked[backgroundIndex][entryIndex]) {
                                    selectQuestion();
                                }
                                break;
                            }
                        }
                        // answerCorrect selects the branch that drawScreen scored as a gain. Three
                        // gains end the round through runScene, and three failures go to
                        // setupLevel; both return before the clue advances.
                        if (answerCorrect) {
                            if (playerPositionsX[activeIndex2] >= 3) {
                                runScene();
                                return;
                            }
                            setSplashState(11);
                            playSong(11);
                            playSound((byte)5, scene);
                        } else {
                            if (failCounts[activeIndex2] >= 3) {
                                setupLevel(8197);
                                return;
                            }
                            playSong(11);
                            setSplashState(11);
                            playSound((byte)5, scene);
                        }
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (highlightIndex) {
                    case 3: {
                        updateGrid();
                        break;
                    }
                    case 2: {
                        updateBricks();
                        break;
                    }
                    case 0: {
                        tickSequenceRound();
                        break;
                    }
                    case 1:
                        updateLanes();
                        break;
                }
                break;
            }
            case 11:
                break;
            case 14:
                // Raising the counter to 1 makes sure the loader thread is started only once. The
                // counter is reset only when midlet.loaded is seen.
                if (frameCounter3 == 0) {
                    frameCounter3++;
                    new Thread(midlet).start();
                }
                if (midlet.loaded) {
                    frameCounter3 = 0;
                    playSound((byte)0, scene);
                }
                break;
            case 17:
                updateSlide();
                helpShown = false;
                hasItems = false;
                keyRepeat = 1;
                break;
            case 18:
                if (frameCounter3++ >= 30) {
                    playSound((byte)11, scene);
                    frameCounter3 = 0;
                }
                break;
            case 19:
                updateStates();
                break;
            case 20:
                updateEnding();
                break;
            case 21:
                // Waits 31 ticks on the game over screen, then resets the per-game flags and music
                // before moving on.
                if (frameCounter3++ >= 30) {
                    helpShown = false;
                    hasItems = false;
                    keyRepeat = 1;
                    paused = false;
                    endFlag = false;
                    playSong(0);
                    addRankingEntry();

                    if (soundEnabled) {
                        playSongLoop(-1);
                    }
                    frameCounter3 = 0;
                    playSound((byte)18, scene);
                }
                break;
        }
    }
    public static int scoreDigitsY = 190;
    public static int buildHelpText;
    private String errorMessage = null;

    // Renders the current scene into the off-screen buffer.
    private void drawScreen() {
        // setClip followed by clipRect on the same rectangle leaves the clip as the full screen.
        this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        this.bufferGraphics.clipRect(0, 0, screenWidth, screenHeight);
        switch (phase) {
            case 0:
            case 1: {
                try {
                    switch (scene) {
                        case 0:
                        case 1:
                        case 2:
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the
                            // screen.
                            bufferGraphics.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
                            if (scene == 2) {
                                bufferGraphics.setColor(16777215);
                            }
                            break;
                        case 3:
                            paintMainMenu(bufferGraphics);
                            break;
                        case 4: {
                            // Anchor 20 is TOP | LEFT; 36, used further down, is BOTTOM | LEFT.
                            bufferGraphics.drawImage(homeImage, 0, 0, 20);
                            bufferGraphics.drawImage(menuSamanthaImage, anchorX[4], anchorY[4], 20);
                            for (int i = 0; i < 4; i++) {
                                if (anchorBase[i] != -1) {
                                    drawSpriteAligned(bufferGraphics, i == 0 ? heroSprites : castSprites, anchorX[i], anchorY[i],
                                            (byte)1, (byte)3, animTable[i][anchorBase[i]]);
                                }
                            }
                            drawWrappedText(bufferGraphics, "Menu", screenWidth - measureTextWidth("Menu", (byte)1) - 1, screenHeight - 1, 0, (byte)1);
                            break;
                        }
                        case 5:
                            drawPlayfield(bufferGraphics);
                            break;
                        case 6: {
                            String text = entryTexts[backgroundIndex][entryIndex];
                            fillBackgroundColor(bufferGraphics);
                            // finishTick shifts the text vertically from textTop. hasBonus is set
                            // when the text ends below screenHeight - footerHeight - 13.
                            int top = textTop + finishTick;
                            int bottom = drawWrappedText(bufferGraphics, text, 10, top, 10, (byte)0);
                            hasBonus = bottom > screenHeight - footerHeight - 13;
                            paintSky(bufferGraphics);
                            drawPointerMarker(bufferGraphics, top, bottom);
                            drawBoardTiles(bufferGraphics);
                            break;
                        }
                        case 7:
                            // repainting stays true only while this list is being drawn.
                            if (!paintLocked) {
                                repainting = true;
                                fillBackgroundColor(bufferGraphics);
                                int selected = this.cursorSlot;
                                int y = this.dropSpeed;

                                // Scroll the list so the selected choice stays inside the text area.
                                int choiceBottom = dialogOffsets[selected];
                                if (choiceBottom > boardRows) {
                                    y -= choiceBottom - boardRows;
                                    this.dropSpeed -= choiceBottom - boardRows;
                                } else if (selected != 0) {
                                    int prevBottom = dialogOffsets[selected - 1] + chainLength;
                                    if (prevBottom < textTop) {
                                        y += textTop - prevBottom;
                                        this.dropSpeed += textTop - prevBottom;
                                    }
                                } else {
                                    this.dropSpeed = textTop;
                                    y = textTop;
                                }
                                // Entries 0 to 3 are the clue's choices and entry 4 is the fixed
                                // "Back to Clue", so dialogOffsets needs five slots.
                                for (int i = 0; i < 5; i++) {
                                    if (i < 4) {
                                        currentText = choices[backgroundIndex][entryIndex][i];
                                    } else {
                                        currentText = "Back to Clue";
                                    }
                                    // The highlight is painted from just above the selected choice
                                    // down to the screen bottom. After the choice is drawn,
                                    // everything below it is repainted with the background colour,
                                    // so only the choice's band stays highlighted.
                                    if (i == selected) {
                                        int lineY = y - glyphs[0][32][3] - 5;
                                        setLevelColor(bufferGraphics);
                                        bufferGraphics.fillRect(0, lineY, screenWidth, 1);
                                        bufferGraphics.setColor(backgroundColors[backgroundIndex]);
                                        lineY++;
                                        bufferGraphics.fillRect(0, lineY, screenWidth, 1);
                                        setLevelColor(bufferGraphics);
                                        lineY++;
                                        bufferGraphics.fillRect(0, lineY, screenWidth, screenHeight - lineY);
                                    }
                                    fontStyle = 0;
                                    if (i < 4) {
                                        String number = String.valueOf(i + 1);
                                        drawWrappedText(bufferGraphics, number.concat("."), screenWidth >> 3, y, 10, fontStyle);
                                    }
                                    dialogOffsets[i] = drawWrappedText(bufferGraphics, "".concat(String.valueOf(currentText)),
                                            (screenWidth >> 3) + (i < 4 ? measureTextWidth("2. ", (byte)0) : 0), y, 10, fontStyle);
                                    y = dialogOffsets[i] + chainLength;
                                    if (i == selected) {
                                        int lineY = dialogOffsets[i] + 3;
                                        bufferGraphics.setColor(backgroundColors[backgroundIndex]);
                                        bufferGraphics.fillRect(0, lineY, screenWidth, screenHeight - lineY);
                                        setLevelColor(bufferGraphics);
                                        lineY++;
                                        bufferGraphics.fillRect(0, lineY, screenWidth, 1);
                                    }
                                }
                                // Repainting the top and bottom bars after the list hides any
                                // choice scrolled above fieldHeight or below bottomBarY.
                                bufferGraphics.setColor(backgroundColors[backgroundIndex]);
                                bufferGraphics.fillRect(0, 0, screenWidth, fieldHeight);
                                bufferGraphics.fillRect(0, bottomBarY, screenWidth, screenHeight - bottomBarY);
                                paintSky(bufferGraphics);
                                fontStyle = 0;
                                drawBoardTiles(bufferGraphics);
                                repainting = false;
                            }
                            break;
                        case 8:
                            try {
                                fillBackgroundColor(bufferGraphics);
                                fontStyle = 0;
                                if (resultTimer < 100) {
                                    currentText = choices[backgroundIndex][entryIndex][this.cursorSlot];
                                    // Scoring happens while drawing. answerFlag, set in the tick
                                    // for scene 7, makes each answer count only once: +500 and one
                                    // position step when answerCorrect, otherwise one failure and
                                    // -500.
                                    if (answerCorrect) {
                                        if (answerFlag) {
                                            playerPositionsX[activeIndex2]++;
                                            startScoreIncrease(scores[activeIndex2] + 500);
                                            answerFlag = false;
                                        }
                                    } else if (answerFlag) {
                                        failCounts[activeIndex2]++;
                                        startScoreIncrease(scores[activeIndex2] - 500);
                                        answerFlag = false;
                                    }
                                } else if (answerFlag) {
                                    failCounts[activeIndex2]++;
                                    startScoreIncrease(scores[activeIndex2] - 500);
                                    answerFlag = false;
                                }
                                drawEntityFrame(bufferGraphics, answerCorrect);
                                paintSky(bufferGraphics);
                                drawWrappedText(bufferGraphics, "Menu", screenWidth - measureTextWidth("Menu", (byte)0) - 1, screenHeight - 1, 0, (byte)0);
                            } catch (Exception err) {
                                System.out.println("method draw state( RESULT ): ".concat(String.valueOf(err)));
                            }
                            break;
                        case 9:
                            switch (highlightIndex) {
                                case 0:
                                    paintSequence(bufferGraphics);
                                    break;
                                case 1:
                                    paintBonusGame(bufferGraphics);
                                    break;
                                case 2:
                                    paintBricks(bufferGraphics);
                                    break;
                                case 3:
                                    paintGrid(bufferGraphics);
                                    break;
                            }
                            break;
                        case 10:
                            paintOptions(bufferGraphics);
                            break;
                        case 11:
                            paintHighScores(bufferGraphics);
                            break;
                        case 12:
                            paintInstructions(bufferGraphics, true);
                            break;
                        case 14: {
                            // With the counter capped at 8, the fill is at most 8 * 12 = 96
                            // pixels, exactly the bar width.
                            frameCounter3 = frameCounter3 > 8 ? 8 : frameCounter3;
                            // Shift binds looser than minus, so this is (screenHeight - 2 * h - 4)
                            // / 2; the same holds for every "a - b >> 1" below.
                            int top = screenHeight - (glyphs[1][43][3] << 1) - 4 >> 1;
                            int textY = top + glyphs[1][43][3];
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            bufferGraphics.setColor(16777215);
                            // Anchor 33 is BOTTOM | HCENTER, centring the text on the screen with
                            // its bottom at textY.
                            bufferGraphics.drawString("Loading...", screenWidth >> 1, textY, 33);
                            int barY = textY + glyphs[1][43][3];
                            bufferGraphics.drawRect(screenWidth - 96 >> 1, barY, 96, 4);
                            bufferGraphics.fillRect(screenWidth - 96 >> 1, barY, frameCounter3 * 12, 4);
                            break;
                        }
                        case 15:
                            paintInstructions(bufferGraphics, false);
                            break;
                        case 16:
                            paintCredits(bufferGraphics);
                            break;
                        case 17:
                            drawEnding(bufferGraphics);
                            break;
                        case 18: {
                            int width = homeImage.getWidth();
                            // An image wider than the screen gives a negative x, centring it as
                            // well. Example: screen 176 and image 240 give -32.
                            int x = width == screenWidth ? 0 : screenWidth - width >> 1;
                            bufferGraphics.drawImage(homeImage, x, screenHeight, 36);
                            bufferGraphics.drawImage(titleImage, 3, 1, 20);
                            String[] lines = {"You've Earned", "a New Rank:"};
                            int[] starFrame = {0, gridValues[3], 15, 15};
                            int firstWidth = measureTextWidth(lines[0], (byte)1);
                            int secondWidth = measureTextWidth(lines[1], (byte)1);
                            // Box width is the wider line or 83, whichever is larger, plus 16. The
                            // inner fill is inset by 2 pixels on each side.
                            int boxWidth = Math.max(Math.max(firstWidth, secondWidth), 83) + 16;
                            int boxHeight = 32 + (glyphs[1][32][3] << 1) + 15 + 4;
                            int boxY = screenHeight - boxHeight >> 1;
                            bufferGraphics.setColor(16777215);
                            bufferGraphics.fillRect(screenWidth - boxWidth >> 1, boxY, boxWidth, boxHeight);
                            bufferGraphics.setColor(1188714);
                            int innerY = boxY + 2;
                            bufferGraphics.fillRect(screenWidth - (boxWidth - 4) >> 1, innerY, boxWidth - 4, boxHeight - 4);
                            int lineY = innerY + (8 + glyphs[1][32][3]);
                            for (int i = 0; i < lines.length; i++) {
                                drawWrappedText(bufferGraphics, lines[i], screenWidth - (i == 0 ? firstWidth : secondWidth) >> 1, lineY, 0, (byte)1);
                                lineY += 8 + glyphs[1][32][3];
                            }
                            int starY = lineY - glyphs[1][32][3];
                            // Stars are 15 pixels wide with 2-pixel gaps, so 3 stars take 49
                            // pixels, centred; each star steps 17 to the right.
                            int starX = screenWidth - (rankCount[0] * 15 + (rankCount[0] - 1) * 2) >> 1;
                            for (int i = 0; i < rankCount[0]; i++) {
                                drawSpriteAligned(bufferGraphics, iconImage, starX, starY, (byte)1, (byte)3, starFrame);
                                starX += 17;
                            }
                            break;
                        }
                        case 19:
                            drawScene(bufferGraphics);
                            break;
                        case 20:
                            drawAbout(bufferGraphics);
                            break;
                        case 21: {
                            // These are fixed positions, not scaled to the screen size.
                            int[] xs = {29, 18, 34, 89};
                            int[] ys = {26, 9, 13, 64};
                            bufferGraphics.setColor(1188714);
                            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            bufferGraphics.drawImage(footerImage, 0, screenHeight, 36);
                            drawSpriteAligned(bufferGraphics, castSprites, xs[0], ys[0], (byte)1, (byte)3, animTable[1][0]);
                            drawSpriteAligned(bufferGraphics, castSprites, xs[0] + anchorPoints[2][0] + 19, ys[0] + anchorPoints[2][1] - 2,
                                    (byte)2, (byte)3, animTable[2][2]);
                            drawCharacter(bufferGraphics, xs[1], ys[1], 0);
                            drawSpriteAligned(bufferGraphics, castSprites, xs[2], ys[2], (byte)1, (byte)3, gameOverSprite);
                            drawWrappedText(bufferGraphics, "GAME OVER", xs[3], ys[3], 0, (byte)1);
                            break;
                        }
                        case 100:
                            bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
                            bufferGraphics.setColor(16777215);
                            bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);
                            bufferGraphics.setColor(0);
                            bufferGraphics.drawString(errorMessage, 20, 30, 20);
                            break;
                    }
                } catch (Exception err) {
                    System.out.println(String.valueOf(new StringBuffer("Exception in Draw ")
                            .append(scene).append(" : ").append(err)));
                }
                break;
            }
        }
        // The frame is flushed even when phase painted nothing.
        paintContinuePrompt(bufferGraphics);
    }

    private int activeIndex2;
    public byte sceneMode;
    private int[] playerPositionsX;
    private int[] failCounts;
    private int[] scores;
    public Image iconImage;
    public Image advanceIntro;
    public Image heroSprites;
    public Image panelImage;
    public Image frameImage;
    public Image homeImage;
    public Image castSprites;
    public Image borderImage;
    public boolean repainting;
    public boolean paintLocked;
    public int frameCounter3;
    public boolean musicReady;
    private int[] rankCount;
    private boolean blinkPhase;
    public static int menuIndex;
    public static int scrollOffset;
    public static int bonusPoints;
    public static int levelIndex;
    public static int timeLimit;
    private int[] dialogOffsets;
    private int dropSpeed;
    private boolean hasBonus;
    private boolean[][] cellLocked = null;
    private int backgroundIndex = 0;
    private int entryIndex = 0;
    private int cursorSlot = 0;
    private int levelLimit = 0;
    private int resultTimer;
    private byte fontStyle = 0;
    private String currentText = "";
    public boolean answerFlag;
    private int finishTick;
    private int finishScore;
    private boolean paused;
    private boolean answerCorrect;
    private int pickOneAction;
    private int miniGameAction;
    private int contentWidth;
    private int contentHeight;
    private int[] entityKind;
    private int[] entitySubStates;
    private int[] targetX2;
    private int[] targetY;
    private int airBubbles;
    private int currentTick;
    private boolean[] facingLeft;
    private int breathLimit;
    private int[] broomStates;
    private int[] animIndex;
    private int diceSides;
    private boolean actionLocked;


    private String lastKeyText = "";
    public static int globalState;
    public static int[] rowOffsets = {8, 20, 29, 41, 53, 65, 77, 89, 101, 113, 0};
    public static int lineHeight = 13;
    public static int counter;
    public static int total;
    public static int offset;
    public static int remaining;
    public static int step;
    private int pointerX;
    private int pointerY;
    private int pointerBaseY;
    private int activeIndex;
    private boolean confirmed;
    private byte lastState;
    public boolean started;
    private int messageOffset;
    private int[] rankingScores;
    private boolean confirmSelected;
    private boolean questionMode;
    private int gridCursor;
    private boolean hasPending;
    public static int paddleY;
    public static int ballStepX;
    public static int ballStepY;
    public static int paddleHeight;
    public static int paddleMoveStep;
    private int ballX;
    private int paddleX;
    private int rewardCount;
    private int laneX;
    private int combo;
    private int rotation;
    private boolean tutorEnabled;
    private int connectionState;
    private int lockTimer;
    private int choiceIndex;
    private static byte[][] answerOrder;
    private boolean hideHud;
    private int exitMode;
    private int aboutPage;

    // Key state bits from GameCanvas: 2 UP, 4 LEFT, 32 RIGHT, 64 DOWN, 256 FIRE, 2048 GAME_C, 4096 GAME_D.
    private void processKeys() {
        // Cleared on every poll, before any key is examined.
        this.currentText = "";
        // The previous poll's bits are kept so that each check below can act on a press edge: a
        // bit set now but clear last time. Checks without the "keyState" half act on every frame
        // the key is held.
        int keyState = this.connectionState;
        this.connectionState = getKeyStates();
        switch (this.phase) {
            case 0:
                if ((this.connectionState & 2048) != 0 && (keyState & 2048) == 0) {
                    switch (this.scene) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 19:
                            this.helpShown = true;
                            this.keyRepeat = 0;
                            this.animTimer = 0;
                            playSound((byte) 12, this.scene);
                            break;
                        default:
                            break;
                    }
                }
                if ((this.connectionState & 4096) != 0 && (keyState & 4096) == 0) {
                    this.soundEnabled = !this.soundEnabled;
                    this.isAnimating = true;
                    if (this.soundEnabled) {
                        switch (this.scene) {
                            case 3:
                            case 10:
                                playSongLoop(-1);
                                break;
                            case 5:
                                playSongLoop(1);
                                break;
                            case 9:
                                playSongLoop(2);
                                break;
                            default:
                                break;
                        }
                        // This break leaves the whole phase switch, so stopMusic runs only when
                        // the toggle has just turned sound off.
                        break;
                    }
                    stopMusic();
                }
                break;
            default:
                break;
        }
        // The label lets the scene 5 branch leave this whole switch from inside a nested switch.
        keyInput: switch (this.phase) {
            case 0:
                switch (this.scene) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 21:
                        if ((this.connectionState & 256) != 0 && (keyState & 256) == 0) {
                            this.frameCounter3 = 31;
                            return;
                        }
                        break;
                    case 3:
                        if (((this.connectionState & 2) != 0 && (keyState & 2) == 0) || ((this.connectionState & 32) != 0 && (keyState & 32) == 0)) {
                            if (!this.hideHud) {
                                // Moves the scene 3 menu selection back with wrap-around. The
                                // lowest item is 1 when no game is in progress and help is not
                                // shown, otherwise 0, so item 0 is offered only then. Example with
                                // no game: 1 goes to 5, and 3 goes to 2.
                                this.keyRepeat = this.keyRepeat == (!this.hasItems && !this.helpShown ? 1 : 0) ? 5 : this.keyRepeat - 1;
                            } else {
                                this.exitMode = wrapNext(this.exitMode, 2);
                            }
                        }
                        if (((this.connectionState & 64) != 0 && (keyState & 64) == 0) || ((this.connectionState & 4) != 0 && (keyState & 4) == 0)) {
                            if (!this.hideHud) {
                                // Moves the selection forward, wrapping from 5 back to that same
                                // lowest item (1 or 0), so both directions keep keyRepeat within
                                // the same range.
                                this.keyRepeat = this.keyRepeat == 5 ? (!this.hasItems && !this.helpShown ? 1 : 0) : this.keyRepeat + 1;
                            } else {
                                this.exitMode = wrapPrev(this.exitMode, 2);
                            }
                        }
                        if ((this.connectionState & 256) != 0 && (keyState & 256) == 0) {
                            if (!this.hideHud) {
                                switch (this.keyRepeat) {
                                    case 0:
                                        // busy stays set only while the resume or the scene switch
                                        // runs.
                                        this.busy = true;
                                        if (this.hasItems) {
                                            allocateArrays();
                                            playSong(11);
                                            resumeLevel();
                                            this.finished = true;
                                        } else {
                                            this.scene = this.fgType;
                                            // Entering scene 7 resets the first five
                                            // dialogOffsets, so the array needs at least 5
                                            // entries; slot 0 and dropSpeed both begin at
                                            // textTop. The same setup is repeated in the scene
                                            // 6 FIRE handler and in handleSoftKey, so keep all
                                            // three in step.
                                            if (this.scene == 7) {
                                                for (int i = 0; i < 5; i++) {
                                                    this.dialogOffsets[i] = 0;
                                                }
                                                this.dialogOffsets[0] = textTop;
                                                this.cursorSlot = 0;
                                                this.dropSpeed = textTop;
                                            } else if (this.scene == 9 && this.highlightIndex == 1 && this.soundEnabled) {
                                                playSongLoop(2);
                                            }
                                        }
                                        this.busy = false;
                                        this.helpShown = false;
                                        return;
                                    case 1:
                                        resetRoundState();
                                        this.playerCount = 1;
                                        allocateArrays();
                                        this.animTimer = 0;
                                        playSong(11);
                                        playSound(this.tutorEnabled ? (byte) 15 : (byte) 4, this.scene);
                                        return;
                                    case 2:
                                        playSound((byte) 10, this.scene);
                                        return;
                                    case 3:
                                        playSound((byte) 11, this.scene);
                                        return;
                                    case 4:
                                        this.animTimer = 0;
                                        playSound((byte) 12, this.scene);
                                        return;
                                    case 5:
                                        if (this.hideHud) {
                                            exitGame();
                                            return;
                                        }
                                        // Inside this branch hideHud is always false, so this
                                        // opens the exit choice; the next FIRE then reaches
                                        // exitGame through the hideHud branch.
                                        this.exitMode = 0;
                                        this.hideHud = true;
                                        return;
                                    default:
                                        return;
                                }
                            } else {
                                exitGame();
                                return;
                            }
                        }
                        break;
                    case 5:
                        // Only entities of kind 1 or 2 take FIRE here, and only while actionLocked
                        // is clear. Any other kind ends the poll.
                        switch (this.entityKind[this.activeIndex2]) {
                            case 1:
                            case 2:
                                if (!this.actionLocked && (this.connectionState & 256) != 0 && (keyState & 256) == 0) {
                                    if (this.soundEnabled) {
                                        playSongLoop(1);
                                    }
                                    finishMove();
                                    return;
                                }
                                break keyInput;
                            default:
                                return;
                        }
                    case 6:
                        // UP and DOWN move finishTick in steps of 15 and lockTimer in steps of 1
                        // in opposite directions. UP needs lockTimer above 0, while DOWN needs
                        // hasBonus.
                        if ((this.connectionState & 2) != 0 && (keyState & 2) == 0 && this.lockTimer > 0) {
                            this.finishTick += 15;
                            this.lockTimer--;
                        }
                        if (((this.connectionState & 4) != 0 && (keyState & 4) == 0) || ((this.connectionState & 32) != 0 && (keyState & 32) == 0)) {
                            // choiceIndex only ever toggles between 0 and 1, and it is reset to 0
                            // after FIRE.
                            this.choiceIndex = 1 - this.choiceIndex;
                        }
                        if ((this.connectionState & 64) != 0 && (keyState & 64) == 0 && this.hasBonus) {
                            this.finishTick -= 15;
                            this.lockTimer++;
                        }
                        if ((this.connectionState & 256) != 0 && (keyState & 256) == 0) {
                            if (this.choiceIndex == 0) {
                                resetRoundState();
                                for (int i2 = 0; i2 < 5; i2++) {
                                    this.dialogOffsets[i2] = 0;
                                }
                                this.dialogOffsets[0] = textTop;
                                this.cursorSlot = 0;
                                this.dropSpeed = textTop;
                                playSound((byte) 7, this.scene);
                            } else {
                                // Choice 1 behaves like the soft key -7.
                                handleSoftKey(-7);
                            }
                            this.choiceIndex = 0;
                            return;
                        }
                        break;
                    case 7:
                        if ((this.connectionState & 2) != 0 && (keyState & 2) == 0) {
                            // cursorSlot wraps within 0..4. Slots 0..3 are answers, and slot 4
                            // plays sound 6 instead of answering.
                            if (this.cursorSlot > 0) {
                                this.cursorSlot--;
                            } else {
                                this.cursorSlot = 4;
                            }
                        }
                        if (((this.connectionState & 4) != 0 && (keyState & 4) == 0) || ((this.connectionState & 32) != 0 && (keyState & 32) == 0)) {
                            this.choiceIndex = 1 - this.choiceIndex;
                        }
                        if ((this.connectionState & 64) != 0 && (keyState & 64) == 0) {
                            if (this.cursorSlot < 4) {
                                this.cursorSlot++;
                            } else {
                                this.cursorSlot = 0;
                            }
                        }
                        if ((this.connectionState & 256) != 0 && (keyState & 256) == 0) {
                            if (this.choiceIndex == 0) {
                                if (this.cursorSlot == 4) {
                                    playSound((byte) 6, this.scene);
                                } else {
                                    // The answer is right when the slot equals answerOrder for the
                                    // current cell. cellLocked starts null and must be allocated
                                    // before any answer is given here.
                                    if (this.cursorSlot == answerOrder[this.backgroundIndex][this.entryIndex]) {
                                        this.answerCorrect = true;
                                    } else {
                                        this.answerCorrect = false;
                                    }
                                    // Once answered, the cell is locked and resultTimer restarts
                                    // from 0.
                                    this.cellLocked[this.backgroundIndex][this.entryIndex] = true;
                                    this.resultTimer = 0;
                                    playSong(this.answerCorrect ? 9 : 3);
                                    this.answerRevealed = true;
                                    playSound((byte) 8, this.scene);
                                }
                            } else {
                                handleSoftKey(-7);
                            }
                            this.choiceIndex = 0;
                            return;
                        }
                        break;
                    case 9:
                        if ((this.connectionState & 4) != 0) {
                            switch (this.highlightIndex) {
                                case 0:
                                    if (this.fadeType == 2 && (keyState & 4) == 0) {
                                        if (this.gridCursor == -1) {
                                            this.gridCursor = 5;
                                        } else {
                                            // 3x3 grid with cells 1..9, where -1 means no cell yet
                                            // and the first press only places the cursor on 5.
                                            // Moving left from column 1 wraps to column 3 of the
                                            // same row, so 4 becomes 6 and 5 becomes 4.
                                            this.gridCursor -= this.gridCursor % 3 == 1 ? -2 : 1;
                                        }
                                        this.hasPending = false;
                                    }
                                    break;
                                case 1:
                                    if ((keyState & 4) == 0) {
                                        // combo indexes a 3x3 grid 0..8 that clamps instead of
                                        // wrapping: left stops at column 0. Every move reloads
                                        // rewardCount and laneX, so buttonGrid needs 9 rows with
                                        // at least 2 entries each.
                                        this.combo -= this.combo % 3 == 0 ? 0 : 1;
                                        this.rewardCount = buttonGrid[this.combo][0];
                                        this.laneX = buttonGrid[this.combo][1];
                                    }
                                    break;
                                case 2:
                                    switch (this.fadeType) {
                                        case 1:
                                            // The paddle moves on every frame the key is held, not
                                            // only on a press edge, and it is clamped so that it
                                            // never goes left of 0.
                                            this.paddleX = this.paddleX - paddleMoveStep >= 0 ? this.paddleX - paddleMoveStep : 0;
                                            // While fadeType is 1 the ball follows the
                                            // paddle's centre; for example, paddleX 40 with
                                            // buttonWidth 30 gives ballX 48.
                                            this.ballX = this.paddleX + (buttonWidth >> 1) - 7;
                                            break;
                                        case 2:
                                            this.paddleX = this.paddleX - paddleMoveStep >= 0 ? this.paddleX - paddleMoveStep : 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    if (this.fadeType == 2 && (keyState & 4) == 0) {
                                        // 4x4 grid with cells 1..16. Moving left from column 1
                                        // wraps to column 4, so 5 becomes 8.
                                        this.gridCursor -= this.gridCursor % 4 == 1 ? -3 : 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((this.connectionState & 32) != 0) {
                            switch (this.highlightIndex) {
                                case 0:
                                    if (this.fadeType == 2 && (keyState & 32) == 0) {
                                        if (this.gridCursor == -1) {
                                            this.gridCursor = 5;
                                        } else {
                                            // Moving right from column 3 wraps to column 1 of the
                                            // same row, so 6 becomes 4 and 8 becomes 9.
                                            this.gridCursor += this.gridCursor % 3 == 0 ? -2 : 1;
                                        }
                                        this.hasPending = false;
                                    }
                                    break;
                                case 1:
                                    if ((keyState & 32) == 0) {
                                        // Right stops at column 2, for example 5 stays 5 and 4
                                        // becomes 5.
                                        this.combo += this.combo % 3 == 2 ? 0 : 1;
                                        this.rewardCount = buttonGrid[this.combo][0];
                                        this.laneX = buttonGrid[this.combo][1];
                                    }
                                    break;
                                case 2:
                                    switch (this.fadeType) {
                                        case 1:
                                            // Clamped on the right so that the paddle's right edge
                                            // never passes screenWidth. Example: width 176 with
                                            // paddle 30 caps paddleX at 146.
                                            this.paddleX = this.paddleX + paddleMoveStep <= this.screenWidth - buttonWidth ? this.paddleX + paddleMoveStep : this.screenWidth - buttonWidth;
                                            this.ballX = this.paddleX + (buttonWidth >> 1) - 7;
                                            break;
                                        case 2:
                                            this.paddleX = this.paddleX + paddleMoveStep <= this.screenWidth - buttonWidth ? this.paddleX + paddleMoveStep : this.screenWidth - buttonWidth;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    if (this.fadeType == 2 && (keyState & 32) == 0) {
                                        // Moving right from column 4 wraps to column 1, so 8
                                        // becomes 5.
                                        this.gridCursor += this.gridCursor % 4 == 0 ? -3 : 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((this.connectionState & 2) != 0) {
                            switch (this.highlightIndex) {
                                case 0:
                                    if (this.fadeType == 2 && (keyState & 2) == 0) {
                                        if (this.gridCursor == -1) {
                                            this.gridCursor = 5;
                                        } else {
                                            // Moving up from the top row wraps to the bottom row,
                                            // so 2 becomes 8 and 5 becomes 2.
                                            this.gridCursor -= this.gridCursor <= 3 ? -6 : 3;
                                        }
                                        this.hasPending = false;
                                    }
                                    break;
                                case 1:
                                    if ((keyState & 2) == 0) {
                                        // Up stops at row 0, meaning combo values below 3 do not
                                        // move.
                                        this.combo -= this.combo < 3 ? 0 : 3;
                                        this.rewardCount = buttonGrid[this.combo][0];
                                        this.laneX = buttonGrid[this.combo][1];
                                    }
                                    break;
                                case 3:
                                    if (this.fadeType == 2 && (keyState & 2) == 0) {
                                        // Moving up from the top row wraps to the bottom row, so 3
                                        // becomes 15 and 7 becomes 3.
                                        this.gridCursor -= this.gridCursor <= 4 ? -12 : 4;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((this.connectionState & 64) != 0) {
                            switch (this.highlightIndex) {
                                case 0:
                                    if (this.fadeType == 2 && (keyState & 64) == 0) {
                                        if (this.gridCursor == -1) {
                                            this.gridCursor = 5;
                                        } else {
                                            // Moving down from the bottom row wraps to the top
                                            // row, so 8 becomes 2 and 4 becomes 7.
                                            this.gridCursor += this.gridCursor >= 7 ? -6 : 3;
                                        }
                                        this.hasPending = false;
                                    }
                                    break;
                                case 1:
                                    if ((keyState & 64) == 0) {
                                        // Down stops at row 2, meaning combo values from 6 upward
                                        // do not move.
                                        this.combo += this.combo >= 6 ? 0 : 3;
                                        this.rewardCount = buttonGrid[this.combo][0];
                                        this.laneX = buttonGrid[this.combo][1];
                                    }
                                    break;
                                case 3:
                                    if (this.fadeType == 2 && (keyState & 64) == 0) {
                                        if (this.gridCursor == -1) {
                                            this.gridCursor = 5;
                                            break;
                                        }
                                        // Moving down from the bottom row wraps to the top row, so
                                        // 14 becomes 2 and 6 becomes 10.
                                        this.gridCursor += this.gridCursor >= 13 ? -12 : 4;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((this.connectionState & 256) != 0) {
                            switch (this.highlightIndex) {
                                case 0:
                                    // Input is accepted only while fewer notes have been entered
                                    // than the pattern holds, so the buffer never grows longer
                                    // than dialogText.
                                    if (this.fadeType == 2 && (keyState & 256) == 0 && this.enteredCode.length() < this.dialogText.length()) {
                                        // The first FIRE with no cell chosen only places the
                                        // cursor on cell 5 and plays nothing.
                                        if (this.gridCursor == -1) {
                                            this.gridCursor = 5;
                                            return;
                                        }
                                        playSong(this.gridCursor);
                                        if (this.soundEnabled) {
                                            playSongLoop(1);
                                        }
                                        this.hasPending = true;
                                        // StringBuffer.append(int) writes the number in decimal,
                                        // so each cell 1..9 adds exactly one character and stays
                                        // aligned with one character of dialogText; for example,
                                        // entering cells 3 then 7 gives "37".
                                        this.enteredCode.append(this.gridCursor);
                                        // A wrong note anywhere in the entered sequence ends the round.
                                        for (int i3 = 0; i3 < this.enteredCode.length(); i3++) {
                                            if (this.enteredCode.charAt(i3) != this.dialogText.charAt(i3)) {
                                                this.fadeType = 3;
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    return;
                                case 2:
                                    if (this.fadeType == 1 && (keyState & 256) == 0) {
                                        this.frameCounter3 = 50;
                                        return;
                                    }
                                    break;
                                case 3:
                                    if (this.fadeType == 2 && (keyState & 256) == 0) {
                                        // Cells 1..16 map to indices 0..15 in doneFlags and
                                        // answerValues. Each cell can be picked only once, and
                                        // the third pick ends the round, so answerBuffer needs at
                                        // least 3 entries.
                                        int cell = this.gridCursor - 1;
                                        if (!this.doneFlags[cell]) {
                                            this.doneFlags[cell] = true;
                                            this.answerBuffer[this.rotation++] = this.answerValues[cell];
                                            if (this.rotation >= 3) {
                                                this.fadeType = 3;
                                                this.fadeAmount--;
                                                this.rotation = 0;
                                                return;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    return;
                            }
                        }
                        break;
                    case 10:
                        if ((this.connectionState & 2) != 0 && (keyState & 2) == 0) {
                            if (!this.confirmOpen) {
                                // messageOffset wraps within 0..4. While the confirmation is open,
                                // UP and DOWN flip the yes/no choice instead of moving.
                                this.messageOffset = this.messageOffset == 0 ? 4 : this.messageOffset - 1;
                                return;
                            }
                            this.confirmSelected = !this.confirmSelected;
                            return;
                        }
                        if ((this.connectionState & 64) != 0 && (keyState & 64) == 0) {
                            if (!this.confirmOpen) {
                                this.messageOffset = this.messageOffset == 4 ? 0 : this.messageOffset + 1;
                                return;
                            }
                            this.confirmSelected = !this.confirmSelected;
                            return;
                        }
                        if (((this.connectionState & 4) != 0 && (keyState & 4) == 0) || ((this.connectionState & 32) != 0 && (keyState & 32) == 0)) {
                            System.out.println("optionKey=".concat(String.valueOf(String.valueOf(this.messageOffset))));
                            switch (this.messageOffset) {
                                case 0:
                                    this.isAnimating = true;
                                    if (this.musicPlaying) {
                                        return;
                                    }
                                    break;
                                case 1:
                                    this.tutorEnabled = !this.tutorEnabled;
                                    this.isAnimating = true;
                                    return;
                                case 3:
                                    if (this.confirmOpen) {
                                        this.confirmSelected = !this.confirmSelected;
                                        return;
                                    }
                                    break;
                                default:
                                    return;
                            }
                            break;
                        }
                        if ((this.connectionState & 256) != 0 && (keyState & 256) == 0) {
                            switch (this.messageOffset) {
                                case 0:
                                    this.soundEnabled = !this.soundEnabled;
                                    this.isAnimating = true;
                                    if (this.soundEnabled) {
                                        return;
                                    }
                                    stopMusic();
                                    return;
                                case 1:
                                    this.tutorEnabled = !this.tutorEnabled;
                                    this.isAnimating = true;
                                    return;
                                case 2:
                                    if (!this.confirmOpen) {
                                        // The first FIRE only opens the confirmation. A second
                                        // FIRE with yes selected zeroes all five scores and levels
                                        // before saving, and either answer closes it.
                                        this.confirmOpen = true;
                                        return;
                                    }
                                    if (this.confirmSelected) {
                                        for (int i4 = 0; i4 < 5; i4++) {
                                            this.rankingScores[i4] = 0;
                                            this.rankCount[i4] = 0;
                                        }
                                        saveRanking(false);
                                    }
                                    this.confirmOpen = false;
                                    return;
                                case 3:
                                    resetEnding();
                                    return;
                                case 4:
                                    playSound((byte) 16, this.scene);
                                    return;
                                default:
                                    return;
                            }
                        }
                        break;
                    case 12:
                    case 16:
                        if ((this.connectionState & 256) != 0 && (keyState & 256) == 0) {
                            handleSoftKey(-6);
                            return;
                        }
                        break;
                    case 15:
                        if ((this.connectionState & 256) != 0 && (keyState & 256) == 0) {
                            // There is no return here, so LEFT or RIGHT pressed on the same frame
                            // is still handled below.
                            handleSoftKey(-6);
                        }
                        if (((this.connectionState & 4) != 0 && (keyState & 4) == 0) || ((this.connectionState & 32) != 0 && (keyState & 32) == 0)) {
                            this.isAnimating = true;
                            this.tutorEnabled = !this.tutorEnabled;
                            return;
                        }
                        break;
                    case 19:
                        switch (this.lastState) {
                            case 0:
                                if ((this.connectionState & 256) != 0 && (keyState & 256) == 0) {
                                    this.frameCounter3 = 20;
                                    return;
                                }
                                break;
                            case 4:
                                if (!this.confirmed) {
                                    if (((this.connectionState & 2) != 0 && (keyState & 2) == 0) || ((this.connectionState & 32) != 0 && (keyState & 32) == 0)) {
                                        // activeIndex cycles over three columns 0..2, and pointerX
                                        // follows the chosen column's centre.
                                        this.activeIndex = this.activeIndex == 2 ? 0 : this.activeIndex + 1;
                                        this.pointerX = columnCenters[this.activeIndex] - recordScore;
                                        this.pointerY = this.pointerBaseY;
                                    }
                                    if (((this.connectionState & 64) != 0 && (keyState & 64) == 0) || ((this.connectionState & 4) != 0 && (keyState & 4) == 0)) {
                                        this.activeIndex = this.activeIndex == 0 ? 2 : this.activeIndex - 1;
                                        this.pointerX = columnCenters[this.activeIndex] - recordScore;
                                        this.pointerY = this.pointerBaseY;
                                    }
                                    if ((this.connectionState & 256) != 0 && (keyState & 256) == 0) {
                                        // Once confirmed, this state takes no more input, and
                                        // activeIndex then holds whatever findItemIndex returns
                                        // for the chosen column.
                                        this.confirmed = true;
                                        this.activeIndex = findItemIndex(this.activeIndex);
                                        System.out.println(this.activeIndex);
                                        return;
                                    }
                                }
                                break;
                            default:
                                return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 1:
                // While paused, any key state resumes the game.
                if (this.connectionState != 0) {
                    this.phase = 0;
                    resumeMusic();
                    // Clearing the saved bits means a key still held on the next poll reads as a
                    // fresh press, since its previous bit is then 0.
                    this.connectionState = 0;
                }
                break;
            default:
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        // Key codes are matched as decimal strings. The negative codes are device soft keys, not
        // Canvas constants; 48 is Canvas.KEY_NUM0.
        this.lastKeyText = String.valueOf(keyCode);
        switch (this.phase) {
            case 0:
                if (this.lastKeyText.equalsIgnoreCase("-6")) {
                    handleSoftKey(-6);
                    return;
                }
                if (this.lastKeyText.equalsIgnoreCase("-7")) {
                    handleSoftKey(-7);
                    return;
                }
                if (this.lastKeyText.equalsIgnoreCase("-11")) {
                    handleSelect();
                    return;
                }
                if (this.lastKeyText.equalsIgnoreCase("48")) {
                    stopMusic();
                    // KEY_NUM0 pauses the game: music stops and phase 1 waits for any key.
                    this.phase = 1;
                    return;
                }
                break;
            case 1:
                this.phase = 0;
                // In phase 1 any key resumes, the same as in processKeys.
                resumeMusic();
                break;
            default:
                break;
        }
    }

    private void handleSelect() {
        switch (this.scene) {
            case 3:
                this.exitMode = 0;
                this.hideHud = true;
                return;
            case 4:
                this.helpShown = true;
                this.keyRepeat = 0;
                break;
            case 5:
                this.keyRepeat = 0;
                this.helpShown = true;
                stopMusic();
                playSound((byte) 3, this.scene);
                return;
            case 7:
                playSound((byte) 6, this.scene);
                return;
            case 10:
                break;
            case 11:
                playSound((byte) 3, this.scene);
                return;
            case 12:
            case 15:
                if (this.animTimer > 0) {
                    this.animTimer--;
                    return;
                }
                playSound((byte) 3, this.scene);
                return;
            case 16:
                if (this.creditsPage > 0) {
                    this.creditsPage--;
                    return;
                }
                playSound((byte) 10, this.scene);
                return;
            case 20:
                if (this.aboutPage == 0) {
                    playSound((byte) 10, this.scene);
                    return;
                }
                // After stepping back, this falls through to the default return, so the trailing
                // sound below runs only for scenes 4 and 10.
                previousMenuIndex();
                // falls through
            default:
                return;
        }
        // Reached only by the cases that break out of the switch, which are scenes 4 and 10.
        playSound((byte) 3, this.scene);
    }

    private void handleSoftKey(int key) {
        // Soft keys are ignored while paused.
        if (this.phase == 0) {
            switch (this.scene) {
                case 4:
                case 5:
                case 8:
                case 9:
                case 19:
                    if (key == -7) {
                        this.keyRepeat = 0;
                        this.helpShown = true;
                        stopMusic();
                        playSound((byte) 3, this.scene);
                        return;
                    }
                    break;
                case 6:
                    switch (key) {
                        case -7:
                            this.keyRepeat = 0;
                            this.helpShown = true;
                            playSound((byte) 3, this.scene);
                            return;
                        case -6:
                            resetRoundState();
                            for (int i = 0; i < 5; i++) {
                                this.dialogOffsets[i] = 0;
                            }
                            this.dialogOffsets[0] = textTop;
                            this.cursorSlot = 0;
                            this.dropSpeed = textTop;
                            playSound((byte) 7, this.scene);
                            return;
                        default:
                            return;
                    }
                case 7:
                    switch (key) {
                        case -7:
                            this.keyRepeat = 0;
                            this.helpShown = true;
                            // The literal 7 equals the scene here, so this matches playSound(3,
                            // scene).
                            playSound((byte) 3, (byte) 7);
                            return;
                        case -6:
                            if (this.cursorSlot == 4) {
                                playSound((byte) 6, this.scene);
                                return;
                            }
                            // This answer path must match the scene 7 FIRE handler in processKeys.
                            if (this.cursorSlot == answerOrder[this.backgroundIndex][this.entryIndex]) {
                                this.answerCorrect = true;
                            } else {
                                this.answerCorrect = false;
                            }
                            this.cellLocked[this.backgroundIndex][this.entryIndex] = true;
                            this.resultTimer = 0;
                            playSong(this.answerCorrect ? 9 : 3);
                            this.answerRevealed = true;
                            playSound((byte) 8, (byte) 7);
                            return;
                        default:
                            return;
                    }
                case 10:
                    if (key == -7) {
                        playSound((byte) 3, this.scene);
                        // Leaving the options menu resets the selection to item 0 when sound is on
                        // and to item 1 when it is off.
                        this.messageOffset = this.soundEnabled ? 0 : 1;
                        return;
                    }
                    break;
                case 11:
                    switch (key) {
                        case -7:
                            playSound((byte) 3, this.scene);
                            return;
                        default:
                            return;
                    }
                case 12:
                    switch (key) {
                        case -7:
                            playSound((byte) 3, this.scene);
                            return;
                        case -6:
                            // Pages advance up to descTable.length - 1; on the last page the key
                            // does nothing.
                            if (this.animTimer < descTable.length - 1) {
                                this.animTimer++;
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                    break;
                case 15:
                    switch (key) {
                        case -7:
                            this.questionMode = false;
                            endQuestions();
                            updatePhase();
                            return;
                        case -6:
                            // Pages advance up to activePlayer - 1; on the last page the key plays
                            // sound 4 instead.
                            if (this.animTimer < activePlayer - 1) {
                                this.animTimer++;
                                return;
                            }
                            playSound((byte) 4, this.scene);
                            return;
                        default:
                            return;
                    }
                case 16:
                    switch (key) {
                        case -7:
                            playSound((byte) 3, this.scene);
                            return;
                        case -6:
                            // Credits pages range over 0..2, and the previous-page key in
                            // handleSelect steps back down to 0.
                            if (this.creditsPage < 2) {
                                this.creditsPage++;
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                    break;
                case 20:
                    if (key == -6) {
                        nextMenuIndex();
                        return;
                    }
                    if (key == -7) {
                        playSound((byte) 3, this.scene);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private int randomInt(int bound) {
        // bound must be positive, because zero throws ArithmeticException. The remainder is taken
        // before Math.abs, so every draw lands in 0..bound-1.
        return Math.abs(this.random.nextInt() % bound);
    }

    private void drawSpriteAligned(Graphics g, Image sprite, int x, int y, byte anchor, byte position, int[] frameRect) {
        int drawX = 0;
        int drawY = 0;
        switch (anchor) {
            case 0:
                // frameRect holds the frame's x, y, width and height inside the sprite sheet.
                // Anchor 0 centres the frame on x, 1 puts its left edge at x, and 2 puts its right
                // edge at x. Example: x 100 with width 24 and anchor 0 gives drawX 88. Any other
                // anchor leaves drawX at 0.
                drawX = x - (frameRect[2] >> 1);
                break;
            case 1:
                drawX = x;
                break;
            case 2:
                drawX = x - frameRect[2];
                break;
        }
        switch (position) {
            case 0:
                // Position 0 centres the frame on y, 3 puts its top at y, and 4 puts its bottom at
                // y. Any other value leaves drawY at 0.
                drawY = y - (frameRect[3] >> 1);
                break;
            case 3:
                drawY = y;
                break;
            case 4:
                drawY = y - frameRect[3];
                break;
        }
        // Only frames starting past the right or bottom edge are skipped; frames starting left of
        // or above the screen are still drawn and clipped.
        if (drawX < this.screenWidth && drawY < this.screenHeight) {
            // Clipping to the frame rectangle and then shifting the sheet by the frame's offset
            // shows just that one frame. 20 is Graphics.TOP | Graphics.LEFT.
            g.setClip(drawX, drawY, frameRect[2], frameRect[3]);
            g.clipRect(drawX, drawY, frameRect[2], frameRect[3]);
            g.drawImage(sprite, drawX - frameRect[0], drawY - frameRect[1], 20);
            // The clip is reset to the full screen, not to whatever the caller had set, so callers
            // cannot rely on their own clip surviving this call.
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.clipRect(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    // Character 0 is Samantha; the others come from the cast sheet, as in the intro.
    private void drawCharacter(Graphics g, int x, int y, int character) {
        drawSpriteAligned(g, character == 0 ? heroSprites : castSprites, x, y, (byte) 1, (byte) 3, animTable[character][0]);
    }

	public static int tickA;
	public static int tickB;
	public static int digitSpacing = 11;
	public static int boardSize = 13;
	public static int unitWidth;
	private byte soundFlag;
	public static int bannerY;
	public static int itemOffsetY;
	public static int pointerSwing;
    private int pairMidX;
    private int curveBase;
	private int cursorX, cursorY;
    private int cycleIndex;
	private int nextStage;
	private int bannerIndex;
	private int idleTicks;
	public Image diceImage;
	public Image bulletImage;
    private int currentValue;
  
  /**
   * Draws text from x, wrapping back to that x when a word would pass screenWidth minus the right
   * margin.
   */
  private int drawWrappedText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, byte paramByte)
  {
    int i = paramInt1;
    
    String[] arrayOfString = splitWords(paramString);
    
    for (int wordIndex = 0; wordIndex < arrayOfString.length; wordIndex++)
    {
      String str = arrayOfString[wordIndex];
      int j = str.length();
      char[] arrayOfChar;
      // Tokens from splitWords are whole runs and never empty, so the first character tells
      // whether the whole token is whitespace.
      if (isWhitespace((arrayOfChar = str.toCharArray())[0]))
      {
        for (int m = 0; m < j; m++) {
          switch (arrayOfChar[m])
          {
          case ' ': 
            if (paramInt1 < this.screenWidth - paramInt3) {
              paramInt1 += 5;
            }
            break;
          case '\t': 
            for (int k = 0; k < 3; k++) {
              if (paramInt1 < this.screenWidth - paramInt3) {
                paramInt1 += 5;
              } else {
                paramInt1 = i + 5;paramInt2 += 15;
              }
            }
            break;
          case '\n': 
            paramInt1 = i;paramInt2 += 15;
            break;
          }
        }
      }
      else
      {
        // A word that would pass the right margin moves to a new line as a whole. A word wider
        // than a full line is still drawn on one line.
        if (wouldOverflow(str, paramInt1, paramInt3, paramByte))
        {
          paramInt1 = i;
          paramInt2 += 15;
        }
        for (int n = 0; n < j; n++) {
          if (arrayOfChar[n] == '\n')
          {
            paramInt1 = i;
            paramInt2 += 15;
          }
          else if (glyphs[paramByte][(arrayOfChar[n] - '!')][0] != -1)
          {
            drawSpriteAligned(paramGraphics, this.fontImage, paramInt1, paramInt2 + getCharBaselineOffset(arrayOfChar[n]), (byte)1, (byte)4, glyphs[paramByte][(arrayOfChar[n] - '!')]);
            
            // Advance is the glyph width plus one pixel of spacing. Glyphs marked -1 are skipped
            // and take no room.
            paramInt1 += glyphs[paramByte][(arrayOfChar[n] - '!')][2] + 1;
          }
        }
      }
    }
    paramGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    
    paramGraphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
    // Returns the y of the last line; lines are 15 pixels apart.
    return paramInt2;
  }
  
  private boolean wouldOverflow(String paramString, int paramInt1, int paramInt2, byte paramByte)
  {
    int i = paramString.length();
    char[] arrayOfChar = paramString.toCharArray();
    
    boolean bool = false;
    for (int j = 0; j < i; j++) {
      if ((arrayOfChar[j] != '\n') && (glyphs[paramByte][(arrayOfChar[j] - '!')][0] != -1))
      {
        // Width is checked before the 1-pixel gap is added, so the last glyph may end exactly on
        // the margin.
        paramInt1 += glyphs[paramByte][(arrayOfChar[j] - '!')][2];
        if (paramInt1 > this.screenWidth - paramInt2) {
          return true;
        }
        paramInt1++;
      }
    }
    return bool;
  }
  
  // Splits the text into alternating runs of whitespace and non-whitespace characters.
  private String[] splitWords(String paramString)
  {
    int i = 0;int j = 0;
    
    char[] arrayOfChar = paramString.toCharArray();
    int m = arrayOfChar.length;
    
    String str = "<$>";
    
    // logBuffer is shared scratch space and is cleared here. The text must not contain the "<$>"
    // marker, or tokens are cut at it.
    this.logBuffer.delete(0, this.logBuffer.length());
    while (i < m)
    {
      while ((i < m) && (isWhitespace(arrayOfChar[i])))
      {
        this.logBuffer.append(arrayOfChar[i]);
        i++;
      }
      // Only the first pass can find no whitespace, because every later pass starts right after a
      // non-whitespace run. So this test never emits an empty token. Example: "ab cd" gives "ab",
      // " ", "cd".
      if (i > 0)
      {
        j++;
        this.logBuffer.append(str);
      }
      if (i < m)
      {
        while ((i < m) && (!isWhitespace(arrayOfChar[i]))) {
          this.logBuffer.append(arrayOfChar[(i++)]);
        }
        j++;
        this.logBuffer.append(str);
      }
    }
    String[] arrayOfString = new String[j];
    String joined = this.logBuffer.toString();
    int start = 0;
    for (int k = 0; k < j; k++)
    {
      int n = joined.indexOf(str, start);
      int i1 = n < 0 ? joined.length() : n;
      
      arrayOfString[k] = joined.substring(start, i1);
      
      start = i1 + str.length();
    }
    return arrayOfString;
  }
  
  private static boolean isWhitespace(char paramChar)
  {
    switch (paramChar)
    {
    case ' ': 
    case '\n': 
    case '\t': 
      return true;
    }
    return false;
  }
  
  /**
   * Pushes descender glyphs lower so their bodies line up with the other characters.
   */
  private static int getCharBaselineOffset(char paramChar)
  {
    switch (paramChar)
    {
    case 'q': 
    case 'y': 
    case 'p': 
    case 'j': 
    case 'g': 
      return 3;
    case '$': 
    case 'Q': 
      return 2;
    case ':': 
    case ';': 
    case ',': 
      return 1;
    }
    return 0;
  }
  
  private static int measureTextWidth(String paramString, byte paramByte)
  {
    char[] arrayOfChar = paramString.toCharArray();int i = 0;
    try
    {
      for (int j = 0; j < arrayOfChar.length; j++) {
        switch (arrayOfChar[j])
        {
        case ' ': 
          i += 5;
          break;
        case '\t': 
          i += 15;
          break;
        default: 
          // A character below '!' other than space or tab indexes outside the glyph table. The
          // catch then stops measuring and returns the width reached so far.
          i += glyphs[paramByte][(arrayOfChar[j] - '!')][2] + 1;
        }
      }
    }
    catch (Exception localException) {}
    // Drops the gap after the last glyph, so an empty string gives -1. A tab counts 15, the same
    // as the three 5-pixel steps in drawWrappedText.
    return i - 1;
  }
	
	/**
	 * Only the first paramInt entries are searched.
	 */
	private static boolean containsValue(int paramInt, int[] values, int target) {
		boolean bool = false;
		for (int i = 0; i < paramInt; i++) {
			if (target == values[i]) {
				bool = true;
				break;
			}
		}
		return bool;
	}
	
	private void setupLevel(int paramInt)
	{
		this.frameCounter3 = 0;
		this.lastState = 0;
		this.pickOneAction = 0;
		for (int i = 0; i < 3; i++)
		{
			this.itemX[i] = columnCenters[i];
			this.itemY[i] = animFrames[i][0];
			this.spawnX[i] = columnCenters[i];
			this.spawnY[i] = animFrames[i][0];
			this.targetX[i] = 0;
			this.itemColumn[i] = -1;
			this.itemType[i] = 0;
			this.frameIndexes[i] = 0;
		}
		for (int i = 0; i < 2; i++) {
			this.colorIndexes[i] = 0;
		}
		this.pairMidX = 0;
		this.curveBase = 0;
		this.cursorX = 0;
		this.cursorY = 0;
		this.cycleIndex = 0;
		this.pointerX = 0;
		this.pointerY = 0;
		this.pointerBaseY = 0;
		this.nextStage = -1;
		this.activeIndex = 0;
		this.idleTicks = 1;
		this.confirmed = false;
		switch (paramInt)
		{
		case 8195: 
		case 8193: 
			// Slot 0 draws from the combo range and slot 2 from the range after it. Slot 1 may be
			// any label that differs from both and, in hard mode, is not 12.
			this.itemType[0] = randomInt(comboCount - (isBroomCountFull() ? 1 : 0));
			this.itemType[2] = (comboCount + randomInt(buttonCount - 1));
			do
			{
				this.itemType[1] = randomInt(commandLabels.length);
			} while ((this.itemType[1] == this.itemType[2]) || (this.itemType[1] == this.itemType[0]) || (this.itemType[1] == (isBroomCountFull() ? 12 : -1)));
			// soundFlag selects the instruction text shown in state 0.
			this.soundFlag = 5;
			break;
		case 8196: 
			this.itemType[0] = randomInt(comboCount - (isBroomCountFull() ? 1 : 0));
			do
			{
				// These loops need at least three distinct values in the range, or they never end.
				this.itemType[1] = randomInt(comboCount - (isBroomCountFull() ? 1 : 0));
			} while (this.itemType[1] == this.itemType[0]);
			do
			{
				this.itemType[2] = randomInt(comboCount - (isBroomCountFull() ? 1 : 0));
			} while ((this.itemType[2] == this.itemType[1]) || (this.itemType[2] == this.itemType[0]));
			this.soundFlag = 7;
			break;
		case 8197: 
			this.itemType[0] = (comboCount + randomInt(buttonCount - 1));
			do
			{
				this.itemType[2] = (comboCount + randomInt(buttonCount - 1));
			} while (this.itemType[2] == this.itemType[0]);
			// Slot 1 always gets the last label, which state 6 handles without advancing the
			// round.
			this.itemType[1] = (commandLabels.length - 1);
			this.soundFlag = 6;
		}
		playSound((byte)19, this.scene);
	}
	
	private void updateStates()
	{
		switch (this.lastState)
		{
	    // STATE 0
		case 0: 
			// This is a post-increment, so the switch happens on the 21st frame.
			if (this.frameCounter3++ >= 20)
			{
				this.lastState = 1;
				this.frameCounter3 = 0;
			}
			break;
			
	    // STATE 1
		case 1: 
			// Labels descend first, clamped to bannerY - edgeMargin. Slot 2 is the one watched to
			// tell when they have all landed.
			if (this.spawnY[2] < bannerY - edgeMargin) {
				for (int i = 0; i < 3; i++) {
					if (this.spawnY[i] < bannerY - edgeMargin)
					{
						this.spawnY[i] = (this.spawnY[i] + activeClue + edgeMargin > bannerY ? bannerY - edgeMargin : this.spawnY[i] + activeClue);
					}
				}
			} else {
				int j = bannerRects[(bannerRects.length - 1)][3] >> 1;
				// Next the items drop to the rest line, which is bannerY plus half the last banner's
				// height, minus itemOffsetY.
				if (this.itemY[2] + itemOffsetY < bannerY + j) {
					for (int i = 0; i < 3; i++)
					{
						if (this.itemY[i] + itemOffsetY < bannerY + j)
						{
							this.itemY[i] = (this.itemY[i] + activeClue + itemOffsetY > bannerY + j ? bannerY + j - itemOffsetY : this.itemY[i] + activeClue);
						}
						this.itemColumn[i] = getLaneIndex(i);
					}
					sortDrawOrder();
				} else {
					if (this.frameCounter3++ >= 5)
					{
						this.colorIndexes = (pickNextPair());
						startSwap();
						this.frameCounter3 = 0;
						this.lastState = 2;
						System.out.println(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(this.spawnY[0]))).append(", ").append(this.spawnY[1]).append(", ").append(this.spawnY[2]))));
					}
				}
			}
			break;
			
		// STATE 2
		case 2: 
			int local1 = bannerRects[(bannerRects.length - 1)][3] >> 1;
			int k = bannerY + local1 - itemOffsetY;
			int m = 0;
			for (int i = 0; i < this.colorIndexes.length; i++)
			{
				m = this.colorIndexes[i];
				this.itemX[m] += this.targetX[m];
				int n = (this.pairMidX - this.itemX[m]) * (this.pairMidX - this.itemX[m]);
				int i1 = (this.curveBase - this.cursorY * n) / this.cursorX;
				// Height follows a parabola around pairMidX: with dx the distance to the midpoint
				// it is (curveBase - cursorY*dx*dx)/cursorX, so cursorX must not be zero. With
				// idleTicks positive the item moving right rises and the other sinks, so the pair
				// pass on opposite arcs.
				this.itemY[m] = (this.targetX[m] > 0 ? k - roundedSqrt(i1, 3) * this.idleTicks : k + roundedSqrt(i1, 3) * this.idleTicks);
			}
			sortDrawOrder();
			// The swap ends only when the first item's y equals the rest line exactly, so swapEllipse
			// rows and outerSwapStep/innerSwapStep must bring the arc back to zero on a whole step;
			// otherwise state 2 never exits.
			if (this.itemY[this.colorIndexes[0]] == bannerY + local1 - itemOffsetY) {
				this.lastState = 3;
			}
			break;
			
		// STATE 3
		case 3: 
			if (this.frameCounter3++ >= 5)
			{
				this.colorIndexes = (pickNextPair());
				startSwap();
				this.frameCounter3 = 0;
				if (++this.cycleIndex >= blinkFrames)
				{
					// After blinkFrames swaps, the pointer appears left of column 0 and the labels
					// are re-anchored under the final item positions.
					this.pointerX = (columnCenters[0] - recordScore);
					this.pointerY = (bannerY - mapLayout[0][3] - columnHeights[3]);
					this.pointerBaseY = this.pointerY;
					for (int i = 0; i < 3; i++)
					{
						this.spawnX[i] = this.itemX[i];
						this.spawnY[i] = (bannerY - edgeMargin);
					}
					this.lastState = 4;
				}
				else
				{
					this.lastState = 2;
				}
			}
			break;
			
		// STATE 4
		case 4: 
			// The pointer bobs between pointerBaseY - pointerSwing and pointerBaseY + pointerSwing, reversing
			// its step at each bound.
			if ((this.pointerY >= this.pointerBaseY + pointerSwing) || (this.pointerY <= this.pointerBaseY - pointerSwing)) {
				this.nextStage = (0 - this.nextStage);
			}
			this.pointerY += this.nextStage;
			if ((this.confirmed) && (this.frameCounter3++ >= 5))
			{
				this.frameCounter3 = 0;
				this.lastState = 5;
			}
			break;
			
		// STATE 5
		case 5: 
			boolean bool = false;
			if (this.itemY[this.activeIndex] + itemOffsetY > 0)
			{
				this.itemY[this.activeIndex] -= activeClue;
				this.itemColumn[this.activeIndex] = getLaneIndex(this.activeIndex);
			}
			else
			{
				bool = true;
			}
			// The other two items step through mapLayout every third frame. Slot activeIndex+1
			// stands for both, since they advance together.
			if ((this.frameCounter3++ >= 2) && (this.frameIndexes[((this.activeIndex + 1) % 3)] < mapLayout.length))
			{
				this.frameCounter3 = 0;
				for (int i = 0; i < 3; i++) {
					if (i != this.activeIndex) {
						this.frameIndexes[i] += 1;
					}
				}
			}
			// While the other two still animate, the counter is reset every third frame, so this
			// 10-frame wait only starts once their frame index has reached mapLayout.length and
			// they are no longer drawn.
			if ((bool) && (this.frameIndexes[((this.activeIndex + 1) % 3)] >= mapLayout.length - 1) && (this.frameCounter3 >= 10))
			{
				this.frameCounter3 = 0;
				this.spawnX[this.activeIndex] = (this.screenWidth >> 1);
				this.spawnY[this.activeIndex] = (this.screenHeight >> 1);
				this.lastState = 6;
			}
			break;
			
		// STATE 6 - ITEM
		case 6: 
			if (this.frameCounter3++ >= 15)
			{
				applyCommand();
				// The last label ends the round differently: the round is not advanced and
				// finished is cleared.
				if (this.itemType[this.activeIndex] != commandLabels.length - 1)
				{
					setSplashState(11);
					playSong(11);
					playSound((byte)5, this.scene);
				}
				else
				{
					this.frameCounter3 = 0;
					this.finished = false;
					playSound((byte)21, this.scene);
				}
			}
			break;
		}
	}
	
	private void drawScene(Graphics paramGraphics)
	{
	    // GRAPHICS PAINT
		paramGraphics.setColor(0);
		paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		switch (this.lastState)
		{
		case 0: 
			drawInstructions(paramGraphics, this.soundFlag);
			break;
		case 5: 
		case 1: 
			for (int i = 0; i < 3; i++)
			{
				int j = bannerRects[(bannerRects.length - 1)][3] >> 1;
				// A banner is drawn only while its item is above the rest line and not yet
				// animating.
				if ((this.itemColumn[i] >= 0) && (this.itemY[i] < bannerY + j - itemOffsetY) && (this.frameIndexes[i] == 0)) {
					drawSpriteAligned(paramGraphics, this.bulletImage, this.itemX[i], bannerY, (byte)0, (byte)0, bannerRects[this.itemColumn[i]]);
				}
			}
			for (int i = 0; i < 3; i++) {
				if (this.frameIndexes[i] == 0) {
					drawItem(paramGraphics, this.itemType[i], this.spawnX[i], this.spawnY[i], i);
				}
			}
			// falls through: the items are drawn over the labels
		case 3: 
		case 2: 
			for (int k = 0; k < 3; k++) {
				if (this.frameIndexes[this.drawOrder[k]] < mapLayout.length) {
					drawSpriteAligned(paramGraphics, this.bulletImage, this.itemX[this.drawOrder[k]], this.itemY[this.drawOrder[k]] + itemOffsetY, (byte)0, (byte)4, mapLayout[this.frameIndexes[this.drawOrder[k]]]);
				}
			}
			break;
		case 4: 
			for (int m = 0; m < 3; m++) {
				drawSpriteAligned(paramGraphics, this.bulletImage, this.itemX[this.drawOrder[m]], this.itemY[this.drawOrder[m]] + itemOffsetY, (byte)0, (byte)4, mapLayout[0]);
			}
			drawSpriteAligned(paramGraphics, this.bulletImage, this.pointerX, this.pointerY, (byte)1, (byte)3, columnHeights);
			break;
		case 6: 
			drawChoice(paramGraphics, this.itemType[this.activeIndex]);
		}
		// "Menu" is right-aligned one pixel in from the bottom-right corner.
		drawWrappedText(paramGraphics, "Menu", this.screenWidth - measureTextWidth("Menu", (byte)1) - 1, this.screenHeight - 1, 0, (byte)1);
	}
	
	private void drawItem(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		int i = 0;
		int j = 0;
		int m = 0;
		if ((paramInt1 <= 5) || (paramInt1 >= 14))
		{
			if ((paramInt1 == 14) || (paramInt1 == 15))
			{
				if (this.lastState != 6)
				{
					j = bannerFrames[0][3];
					i = bannerFrames[0][2];
					drawSpriteAligned(paramGraphics, this.bulletImage, paramInt2, paramInt3, (byte)0, (byte)4, bannerFrames[0]);
				}
				else
				{
					i = measureTextWidth(commandLabels[paramInt1], (byte)1);
					j = glyphs[1][15][3];
					m = paramInt2 - (i >> 1) + i > this.screenWidth ? this.screenWidth - i : paramInt2 - (i >> 1);
					
					m = m < 0 ? 0 : m;
					drawWrappedText(paramGraphics, commandLabels[paramInt1], m, paramInt3, 0, (byte)1);
					// Recentre x on the clamped text so the mask below covers what was drawn.
					paramInt2 = m + (i >> 1);
				}
			}
			else
			{
				i = measureTextWidth(commandLabels[paramInt1], (byte)1);
				j = glyphs[1][15][3];
				
				// Centre on x but keep the label inside the screen. Example: width 40 at x 170 on
				// a 176-wide screen starts at 136.
				m = paramInt2 - (i >> 1) + i > this.screenWidth ? this.screenWidth - i : paramInt2 - (i >> 1);
				
				m = m < 0 ? 0 : m;
				drawWrappedText(paramGraphics, commandLabels[paramInt1], m, paramInt3, 0, (byte)1);
				// Recentre x on the clamped text so the mask below covers what was drawn.
				paramInt2 = m + (i >> 1);
			}
		}
		else if (paramInt1 == 12)
		{
			drawSpriteAligned(paramGraphics, this.broomImage, paramInt2, paramInt3, (byte)0, (byte)4, backgroundRect);
			
			j = backgroundRect[3];
			i = backgroundRect[2];
		}
		else if ((paramInt1 == 13) && (this.lastState != 6))
		{
			j = bannerFrames[0][3];
			i = bannerFrames[0][2];
			drawSpriteAligned(paramGraphics, this.bulletImage, paramInt2, paramInt3, (byte)0, (byte)4, bannerFrames[0]);
		}
		else
		{
			m = paramInt2 - (bannerHeight >> 1);
			int k = paramInt3 - clueCount;
			j = clueCount;
			i = bannerHeight;
			
			// Labels for these types must parse as integers; the absolute value picks the
			// buttonSprites row.
			drawButton(paramGraphics, m, k, Math.abs(Integer.parseInt(commandLabels[paramInt1])));
			if (paramInt1 == 13)
			{
				paramGraphics.setColor(16777215);
				paramGraphics.fillRect(m + animFrames2[0], k + animFrames2[1], buttonOffsets[0], buttonOffsets[1]);
			}
		}
		// hide the part of the label that is still below the cup
		int n = this.spawnY[paramInt4] - j;int i1 = this.itemY[paramInt4] + itemOffsetY;
		if (n < i1)
		{
			int i2 = i1 - n;
			paramGraphics.setColor(0);
			paramGraphics.fillRect(paramInt2 - (i >> 1), n, i, i2);
		}
	}
	
	private void drawChoice(Graphics paramGraphics, int paramInt)
	{
		if (paramInt <= 12)
		{
			// + binds tighter than >>, so this is (screenHeight + height) / 2. An item of that
			// height ending at this y is centred; for example 208 and 20 give 114.
			int i = paramInt <= 5 ? this.screenHeight + glyphs[1][32][3] >> 1 : paramInt < 12 ? this.screenHeight + clueCount >> 1 : this.screenHeight + backgroundRect[3] >> 1;
			
			drawItem(paramGraphics, paramInt, this.screenWidth >> 1, i, this.activeIndex);
		}
		else
		{
			// Cycles through 1..length-1 once per paint, leaving entry 0 for the static banner
			// that drawItem uses.
			this.bannerIndex = (this.bannerIndex == bannerFrames.length - 1 ? 1 : this.bannerIndex + 1);
			int j = 0;
			int k = bannerFrames[(bannerFrames.length - 1)][3] + 5 + bonusSizes[3] + 5;
			
			j = paramInt == 13 ? clueCount : glyphs[1][32][3];
			// Top of a stack made of the animated banner, a 5-pixel gap, the bonus sprite, another
			// 5-pixel gap and the item, centred as a whole.
			int m = this.screenHeight - (k + j) >> 1;
			drawSpriteAligned(paramGraphics, this.bulletImage, this.screenWidth >> 1, m, (byte)0, (byte)3, bannerFrames[this.bannerIndex]);
			
			m += bannerFrames[(bannerFrames.length - 1)][3] + 5;
			drawSpriteAligned(paramGraphics, this.bulletImage, this.screenWidth >> 1, m, (byte)0, (byte)3, bonusSizes);
			
			m += bonusSizes[3] + 5 + j;
			drawItem(paramGraphics, paramInt, this.screenWidth >> 1, m, this.activeIndex);
		}
	}
	
	// Orders the three items by their vertical position for drawing.
	private void sortDrawOrder()
	{
		int i = this.itemY[0];
		int j = this.itemY[1];
		int k = this.itemY[2];
		// Ascending y: items higher on screen are drawn first and lower ones over them. Ties keep
		// the lower index first.
		if (i <= j)
		{
			if (i <= k)
			{
				this.drawOrder[0] = 0;
				if (j <= k)
				{
					this.drawOrder[1] = 1;
					this.drawOrder[2] = 2;
				}
				else
				{
					this.drawOrder[1] = 2;
					this.drawOrder[2] = 1;
				}
			}
			else
			{
				this.drawOrder[0] = 2;
				this.drawOrder[1] = 0;
				this.drawOrder[2] = 1;
			}
		}
		else if (i > k)
		{
			this.drawOrder[2] = 0;
			if (j <= k)
			{
				this.drawOrder[0] = 1;
				this.drawOrder[1] = 2;
			}
			else
			{
				this.drawOrder[0] = 2;
				this.drawOrder[1] = 1;
			}
		}
		else
		{
			this.drawOrder[0] = 1;
			this.drawOrder[1] = 0;
			this.drawOrder[2] = 2;
		}
	}
	
	// Picks a pair of items to swap, different from the last pair.
	private int[] pickNextPair()
	{
	    int[][] arrayOfInt;
	    int i;
		int j = (arrayOfInt = new int[][]{
				new int[]{0, 1},
				new int[]{0, 2},
				new int[]{1, 2}
				}).length;
		do
		{
			i = randomInt(j);
		} while ((arrayOfInt[i][0] == this.colorIndexes[0]) && (arrayOfInt[i][1] == this.colorIndexes[1]));
		
		return arrayOfInt[i];
	}
	
	private void startSwap()
	{
		int i = this.colorIndexes[0];
		int j = this.colorIndexes[1];
		this.pairMidX = (this.itemX[i] + this.itemX[j] >> 1);
		
		int k = 0;
		// Only a pair centred on the screen uses row 0 and outerSwapStep; every other pair uses row 1
		// and innerSwapStep.
		k = this.pairMidX == this.screenWidth >> 1 ? 0 : 1;
		
		int m = k == 0 ? outerSwapStep : innerSwapStep;
		this.cursorX = swapEllipse[k][0];
		this.cursorY = swapEllipse[k][1];
		this.curveBase = swapEllipse[k][2];
		if (this.itemX[i] < this.itemX[j])
		{
			this.targetX[i] = m;
			this.targetX[j] = (-m);
		}
		else
		{
			this.targetX[i] = (-m);
			this.targetX[j] = m;
		}
		// Flipped on every swap, so the arcs alternate sides from one swap to the next; setupLevel
		// starts it at 1.
		this.idleTicks = (0 - this.idleTicks);
	}
	
	private int getLaneIndex(int paramInt)
	{
		// Negative y means the item is above the screen; drawScene draws no banner for -1.
		if (this.itemY[paramInt] < 0) {
			return -1;
		}
		// This is the height of one lane. bannerY must be at least bannerRects.length, or it is zero
		// and the next division throws. Example: bannerY 120 with 6 rects gives 20-pixel lanes, and
		// y 130 maps to 6, clamped to 5.
		int i = bannerY / bannerRects.length;
		int j = this.itemY[paramInt] / i;
		
		j = j < bannerRects.length ? j : bannerRects.length - 1;
		return j;
	}
	
	private int findItemIndex(int paramInt)
	{
		int i = 0;int j = columnCenters[paramInt];
		// There is no bounds check: some item must sit exactly on that column centre, or the loop
		// runs past the array and throws.
		for (; this.itemX[i] != j; i++) {}
		return i;
	}
	
	private void applyCommand()
	{
		int m;
		switch (m = this.itemType[this.activeIndex])
		{
		case 0: 
		case 1: 
		case 2: 
		case 3: 
		case 4: 
		case 14: 
		{
			// The amount is the label without its first character; types 0-4 add it and 14
			// subtracts it.
			int i = Integer.parseInt(commandLabels[m].substring(1, commandLabels[m].length()));
			// With three or more fails, currentValue is used as the base instead of the player's
			// score. The reset at the end limits this to one command.
			if (this.failCounts[this.activeIndex2] >= 3) {
				startScoreIncrease(this.currentValue + (m <= 4 ? i : -i));
				break;
			}
			startScoreIncrease(this.scores[this.activeIndex2] + (m <= 4 ? i : -i));
			break;
		}
		case 5: 
			if (this.failCounts[this.activeIndex2] >= 3) {
				// A non-negative value doubles and a negative one flips sign: 6 gives 12, -6 gives
				// 6.
				startScoreIncrease(this.currentValue >= 0 ? this.currentValue << 1 : 0 - this.currentValue);
				break;
			}
			startScoreIncrease(this.scores[this.activeIndex2] >= 0 ? this.scores[this.activeIndex2] << 1 : 0 - this.scores[this.activeIndex2]);
			break;
		case 6: 
		case 7: 
		case 8: 
		case 9: 
		case 10: 
		case 11: 
		case 13: 
		{
			String str;
			// Label 13 drops its first character and is subtracted. drawItem parses it whole and
			// takes the absolute value.
			if (m == 13) {
				str = commandLabels[m].substring(1, commandLabels[m].length());
			} else {
				str = commandLabels[m];
			}
			int i = Integer.parseInt(str);
			this.pickOneAction += m == 13 ? -i : i;
			break;
		}
		case 12: 
			this.pickOneAction = 6;
			break;
		case 15: 
			if (this.failCounts[this.activeIndex2] >= 3) {
				// A non-negative value halves, rounding down, and a negative one doubles: 7 gives
				// 3, -5 gives -10.
				startScoreIncrease(this.currentValue >= 0 ? this.currentValue >> 1 : this.currentValue << 1);
				break;
			}
			startScoreIncrease(this.scores[this.activeIndex2] >= 0 ? this.scores[this.activeIndex2] >> 1 : this.scores[this.activeIndex2] << 1);
			break;
		case 16: 
			this.pickOneAction = 200;
			break;
		default: 
			break;
		}
		if (this.failCounts[this.activeIndex2] >= 3) {
			this.failCounts[this.activeIndex2] = 0;
		}
	}
	
	private void drawButton(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
	{
		int[] arrayOfInt = new int[] { buttonSprites[0][0], buttonSprites[0][1], bannerHeight, clueCount };
		
		drawSpriteAligned(paramGraphics, this.diceImage, paramInt1, paramInt2, (byte)1, (byte)3, arrayOfInt);
		// A value of 0 draws only the background. Other values must be below buttonSprites.length.
		if (paramInt3 > 0)
		{
			// The height is set before the copy, so a sprite row with fewer than four entries
			// keeps cellGap as its height; a four-entry row overrides it.
			arrayOfInt[(arrayOfInt.length - 1)] = cellGap;
			for (int i = 0; i < buttonSprites[paramInt3].length; i++) {
				arrayOfInt[i] = buttonSprites[paramInt3][i];
			}
			drawSpriteAligned(paramGraphics, this.diceImage, paramInt1, paramInt2 + buttonSpacing, (byte)1, (byte)3, arrayOfInt);
		}
	}
	
	/**
	 * A backgroundIndex above 3 resets nothing but still plays the sound.
	 */
	private void runScene()
	{
		this.highlightIndex = (byte)this.backgroundIndex;
		this.miniGameAction = 0;
		this.playerPositionsX[this.activeIndex2] = 0;
		switch (this.highlightIndex)
		{
		case 0: 
			resetSequence();
			break;
		case 1: 
			resetLanes();
			break;
		case 2: 
			resetBricks();
			break;
		case 3: 
			resetGrid();
		}
		playSound((byte)9, this.scene);
	}
	
	private void drawInstructions(Graphics paramGraphics, byte paramByte)
	{
		String[] arrayOfString;
		switch (paramByte)
		{
		case 0: 
			arrayOfString = new String[] {"Follow the Light!", "", "Follow the sequence,", "don't miss a step!" };
			break;
		case 1: 
			arrayOfString = new String[] {"Traffic!", "", "Avoid the dots.", "Pick up Darrin." };
			break;
		case 2: 
			arrayOfString = new String[] {"Bounce!", "", "Hit the heads", "to win a bonus" };
			break;
		case 3: 
			arrayOfString = new String[] {"Match 3!", "", "Find 3 matches", "to win a bonus" };
			break;
		case 5: 
			arrayOfString = new String[] {"Pick one!", "", "Watch carefully,", "avoid the penalty!" };
			break;
		case 6: 
			arrayOfString = new String[] {"Pick one!", "", "Avoid the 'Game Over'", "to stay in the game" };
			break;
		case 7: 
			arrayOfString = new String[] {"Pick one!", "", "Watch carefully,", "to win a bonus" };
			break;
		case 4: 
		default: 
			arrayOfString = new String[] {"Pick one!", "", "Watch carefully,", "avoid the penalty!" };
		}
		paramGraphics.setColor(0);
		paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		
		// 75 is five 15-pixel lines. y is advanced before each line is drawn, so the block starts
		// one line lower. Example: height 208 gives 66, with the header at 81.
		int i = (this.screenHeight - 75) >> 1;
		String str = "Get ready to play...";
		int j = (this.screenWidth - measureTextWidth(str, (byte)1)) >> 1;
		i += 15;drawWrappedText(paramGraphics, str, j, i, 0, (byte)1);
		for (int k = 0; k < arrayOfString.length; k++)
		{
			j = (this.screenWidth - measureTextWidth(arrayOfString[k], (byte)1)) >> 1;
			i += 15;drawWrappedText(paramGraphics, arrayOfString[k], j, i, 0, (byte)1);
		}
	}


    public Image targetImage;
    private byte fadeType;
    private int fadeAmount;
    private boolean isFading;
    private int cursorRow;
    private int cursorCol;
    private int dialogX;
    private int dialogWidth;
    private int dialogHeight;
    private boolean mistake;
    private int ballDx;
    private int ballDy;
    private int ballY;
    private int backgroundOffsetX;
    private int backgroundOffsetY;
    private int hitStreak;
    private int fireDelay;
    private int reloadTimer;
    private int spawnIndex;

    private void resetSequence() {
        cursorCol = 0;
        isFading = false;
        mistake = false;
        hasPending = false;
        fadeType = 0;
        dialogX = 0;
        gridCursor = -1;
        dialogWidth = 3;
        dialogText.delete(0, dialogText.length());
        enteredCode.delete(0, enteredCode.length());
        frameCounter3 = 0;
        // The tile won is chosen before play starts. When isBroomCountFull() is true, the last
        // tile is left out.
        cursorRow = randomInt(tileCount - (isBroomCountFull() ? 1 : 0));
        dialogHeight = 5;
        fadeAmount = 5;
        // Build the first sequence from distinct values
        int[] sequence = new int[dialogWidth];
        int spare = 0;
        for (int i = 0; i < sequence.length; i++) {
            int value;
            do {
                // Each value is read back later as one character, so values must stay within 1..9.
                // The retry loop also needs at least as many possible values as positions, because
                // the sequence grows to fadeAmount entries.
                value = randomInt(gridCellCount) + 1;
            } while (containsValue(i, sequence, value));
            sequence[i] = value;
            dialogText.append(value);
        }
    }

    private void tickSequenceRound() {
        switch (fadeType) {
            case 0:
                if (frameCounter3++ >= 20) {
                    frameCounter3 = 0;
                    fadeType = 1;
                    return;
                }
                break;
            case 1:
                // Play back the sequence one digit at a time
                if (frameCounter3++ >= dialogHeight) {
                    frameCounter3 = 0;
                    if (dialogX < dialogText.length()) {
                        hasPending = true;
                        // The left operand is evaluated first, so dialogX++ passes the old index
                        // and dialogX then reads the new one. This reads exactly one character;
                        // for dialogX 2 it is substring(2, 3).
                        gridCursor = Integer.parseInt(dialogText.toString().substring(dialogX++, dialogX));
                        playSong(gridCursor);
                        if (soundEnabled) {
                            playSongLoop(1);
                            return;
                        }
                        break;
                    }
                    gridCursor = 5;
                    fadeType = mistake ? (byte) 5 : (byte) 2;
                    hasPending = false;
                    return;
                }
                break;
            case 2:
                // Waits until the entered code is at least as long as the sequence, then another
                // dialogHeight ticks before checking it.
                if (enteredCode.length() >= dialogText.length() && frameCounter3++ >= dialogHeight) {
                    frameCounter3 = 0;
                    fadeType = 3;
                    gridCursor = -1;
                    return;
                }
                break;
            case 3:
                System.out.println("Simon  says: ".concat(String.valueOf(String.valueOf(dialogText.toString()))));
                System.out.println("Player says: ".concat(String.valueOf(String.valueOf(enteredCode.toString()))));
                if (enteredCode.toString().equals(dialogText.toString())) {
                    if (enteredCode.length() == fadeAmount) {
                        frameCounter3 = 0;
                        fadeType = 5;
                        isFading = true;
                        playSong(9);
                        if (soundEnabled) {
                            playSongLoop(1);
                            return;
                        }
                        break;
                    }
                    // Correct so far: extend the sequence by one value
                    cursorCol += 1000;
                    dialogText.delete(0, dialogText.length());
                    enteredCode.delete(0, enteredCode.length());
                    int[] sequence = new int[++dialogWidth];
                    int spare = 0;
                    for (int i = 0; i < dialogWidth; i++) {
                        int value;
                        do {
                            value = randomInt(gridCellCount) + 1;
                        } while (containsValue(i, sequence, value));
                        sequence[i] = value;
                        dialogText.append(value);
                    }
                    dialogX = 0;
                    fadeType = 4;
                    return;
                }
                frameCounter3 = 0;
                fadeType = 4;
                dialogX = 0;
                mistake = true;
                isFading = false;
                return;
            case 4:
                // After a mistake, wait 11 ticks before the result; after a correct round, replay
                // almost at once.
                if (frameCounter3++ >= (mistake ? 10 : 1)) {
                    frameCounter3 = 0;
                    fadeType = mistake ? (byte) 5 : (byte) 1;
                    return;
                }
                break;
            case 5:
                if (frameCounter3++ >= 7) {
                    endBonusGame();
                }
                break;
            default:
                break;
        }
    }

    private void paintSequence(Graphics graphics) {
        switch (fadeType) {
            case 0:
                drawInstructions(graphics, (byte) 0);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                {
                    int index = 0;
                    // Shift binds looser than minus, so this is (screenWidth - board) / 2. With
                    // width 176, cellSize 40 and cellPadding 4 it gives (176 - 128) >> 1 = 24.
                    int x = screenWidth - (cellSize * 3 + (cellPadding << 1)) >> 1;
                    int y = screenHeight - (cellSize * 3 + (cellPadding << 1)) >> 1;
                    paintPlainBackground(graphics);
                    int column = 0;
                    int frame = -1;
                    while (index < gridCellCount) {
                        frame = frame >= characterFrames.length - 1 ? 0 : frame + 1;
                        // gridCellCount / 3 cells per row; with 9 values this draws a 3 x 3 board. The
                        // centring above always assumes three columns.
                        if (column >= gridCellCount / 3) {
                            column = 0;
                            x = screenWidth - (cellSize * 3 + (cellPadding << 1)) >> 1;
                            y += cellSize + cellPadding;
                        }
                        // Values are 1-based, so gridCursor - 1 is the cell index. -1 highlights
                        // nothing.
                        graphics.setColor(index == gridCursor - 1 ? 16777215 : 0);
                        graphics.drawRoundRect(x, y, cellSize, cellSize, cellSize >> 2, cellSize >> 2);
                        if (hasPending && index == gridCursor - 1) {
                            drawSpriteAligned(graphics, targetImage, x + (cellSize >> 1) + 1, y + (cellSize >> 1), (byte) 0, (byte) 0, bonusRect);
                        }
                        // Offset 7 centres the 15-pixel figure in the cell.
                        drawClippedImage(graphics, x + (cellSize >> 1) - 7, y + (cellSize >> 1) - 7, 15, frame);
                        index++;
                        x += cellSize + cellPadding;
                        column++;
                    }
                    drawWrappedText(graphics, String.valueOf(cursorCol), 1, screenHeight - 1, 0, (byte) 1);
                    if (mistake) {
                        String text = "Incorrect Sequence";
                        drawWrappedText(graphics, text, screenWidth - measureTextWidth(text, (byte) 1) >> 1, screenHeight >> 1, 0, (byte) 1);
                    }
                    break;
                }
            case 5:
                paintBonusResult(graphics);
                break;
            default:
                break;
        }
        drawWrappedText(graphics, "Menu", screenWidth - measureTextWidth("Menu", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
    }

    private void resetBricks() {
        isFading = false;
        fadeType = 0;
        // ballY decreases by ballDy, so the negative ballDy starts the ball moving down.
        ballDx = bounceBallSpeed;
        ballDy = -bounceBallSpeed;
        paddleX = screenWidth - buttonWidth >> 1;
        ballX = screenWidth - 12 >> 1;
        ballY = bottomY - 12;
        frameCounter3 = 0;
        cursorCol = 0;
        cursorRow = -1;
        playSong(10);
        for (int i = 0; i < gridCellCount; i++) {
            keyHoldTimes[i] = -1;
        }
        for (int i = 0; i < tileCount; i++) {
            keyPressed[i] = true;
        }
        // Assign a distinct random tile to each brick
        for (int i = 0; i < brickSizes.length; i++) {
            int slot;
            do {
                slot = randomInt(tileCount - (isBroomCountFull() ? 1 : 0));
            } while (!keyPressed[slot]);
            keyPressed[slot] = false;
            keyHoldTimes[i] = slot;
        }
        for (int i = 0; i < brickCount; i++) {
            brickAlive[i] = true;
        }
        for (int i = 0; i < bounceTileCount; i++) {
            cellFilled[i] = true;
        }
    }

    private void updateBricks() {
        switch (fadeType) {
            case 0:
                if (frameCounter3++ >= 20) {
                    frameCounter3 = 0;
                    fadeType = 1;
                    return;
                }
                break;
            case 1:
                if (frameCounter3++ >= 50) {
                    frameCounter3 = 0;
                    fadeType = 2;
                    return;
                }
                break;
            case 2:
                {
                    int ballTop;
                    // The ball is a 12-pixel square; ballCenterX decides top and bottom hits.
                    int ballBottom = (ballTop = this.ballY) + 12;
                    int ballLeft;
                    int ballRight = (ballLeft = this.ballX) + 12;
                    int ballCenterX = ballLeft + 6;
                    int hit = 0;
                    // Above the lowest cell row the ball can only hit cells, bricks and the walls.
                    // Below it, only the side walls and the paddle apply.
                    if (ballTop <= cellPositions[bounceTileCount - 1][1]) {
                        int spare1 = 0;
                        int spare2 = 0;
                        int spare3 = 0;
                        int spare4 = 0;
                        // Check cells first, then bricks
                        for (int k = 0; k < bounceTileCount + brickCount; k++) {
                            int idx = k < bounceTileCount ? k : k - bounceTileCount;
                            if (k < bounceTileCount ? cellFilled[idx] : brickAlive[idx]) {
                                int left;
                                int right;
                                int bottomEdge;
                                int topEdge;
                                if (k < bounceTileCount) {
                                    // Cell positions hold the left x and the bottom y of a
                                    // 15-pixel square.
                                    right = (left = cellPositions[idx][0]) + 15;
                                    topEdge = (bottomEdge = cellPositions[idx][1]) - 15;
                                } else {
                                    // Bricks are centred on brickCenterX with width
                                    // brickSizes[i][2] and height brickSizes[i][3], standing on
                                    // baseY.
                                    left = brickCenterX[idx] - (brickSizes[idx][2] >> 1);
                                    right = brickCenterX[idx] + (brickSizes[idx][2] >> 1);
                                    bottomEdge = scoreFontY;
                                    topEdge = scoreFontY - brickSizes[idx][3];
                                }
                                if (ballTop <= bottomEdge && ballBottom >= topEdge) {
                                    if (ballCenterX >= left && ballCenterX <= right) {
                                        ballDy = 0 - ballDy;
                                        cursorCol += 100;
                                        hit = 1;
                                        if (k < bounceTileCount) {
                                            cellFilled[idx] = false;
                                            break;
                                        }
                                        brickAlive[idx] = false;
                                        break;
                                    }
                                    if (ballDx > 0) {
                                        if (ballCenterX < left && ballRight >= left) {
                                            if (k >= bounceTileCount) {
                                                cursorCol += 100;
                                                ballDx = 0 - ballDx;
                                                brickAlive[idx] = false;
                                                hit = 1;
                                                break;
                                            }
                                            // Side hits on a cell count only when the neighbouring
                                            // cell is already gone. Indices 0 and 11 are treated
                                            // as the first cells of a row and 10 and 21 as the
                                            // last, so this must follow the cell layout.
                                            if (idx != 0 && idx != 11 && !cellFilled[idx - 1]) {
                                                cursorCol += 100;
                                                ballDx = 0 - ballDx;
                                                cellFilled[idx] = false;
                                                hit = 1;
                                                break;
                                            }
                                        }
                                    } else if (ballCenterX > right && ballLeft <= right) {
                                        if (k >= bounceTileCount) {
                                            cursorCol += 100;
                                            ballDx = 0 - ballDx;
                                            brickAlive[idx] = false;
                                            hit = 1;
                                            break;
                                        }
                                        if (idx != 10 && idx != 21 && !cellFilled[idx + 1]) {
                                            cursorCol += 100;
                                            ballDx = 0 - ballDx;
                                            cellFilled[idx] = false;
                                            hit = 1;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (ballTop <= 0) {
                            ballDy = 0 - ballDy;
                            hit = 1;
                        }
                        if (ballLeft <= 0 || ballRight >= screenWidth) {
                            ballDx = 0 - ballDx;
                            hit = 1;
                        }
                        this.ballX += ballDx;
                        this.ballY -= ballDy;
                        if (this.ballX < 0 || this.ballX + 12 > screenWidth) {
                            this.ballX = this.ballX < 0 ? 0 : screenWidth - 12;
                        }
                        this.ballY = this.ballY < 0 ? 0 : this.ballY;
                    } else {
                        if (ballLeft <= 0 || ballRight >= screenWidth) {
                            ballDx = 0 - ballDx;
                            hit = 1;
                        }
                        // Bounce off the paddle
                        if (ballBottom >= bottomY && ballBottom <= bottomY + buttonHeight && ballRight >= paddleX && ballLeft <= paddleX + buttonWidth) {
                            ballDy = 0 - ballDy;
                            hit = 1;
                        }
                        this.ballX += ballDx;
                        this.ballY -= ballDy;
                        if (this.ballX < 0 || this.ballX + 12 > screenWidth) {
                            this.ballX = this.ballX < 0 ? 0 : screenWidth - 12;
                        }
                        if (this.ballY + 12 > bottomY) {
                            // Ball centre over the paddle: snap it back on top so it cannot sink
                            // into the paddle. Otherwise the round is lost and state 3 lets the
                            // ball fall off screen.
                            if (this.ballX + 6 >= paddleX && this.ballX + 6 <= paddleX + buttonWidth) {
                                this.ballY = bottomY - 12;
                            } else {
                                fadeType = 3;
                                isFading = false;
                            }
                        }
                    }
                    if (hit != 0 && soundEnabled) {
                        playSongLoop(1);
                    }
                    // The game ends as soon as any of bricks 0..3 is down, and only those four are
                    // checked. The scan below always stops because at least one of them is false,
                    // and the first fallen brick decides the tile won.
                    if (brickAlive[0] && brickAlive[1] && brickAlive[2] && brickAlive[3]) {
                        break;
                    }
                    isFading = true;
                    fadeType = 3;
                    int next;
                    for (next = 0; brickAlive[next]; next++) {}
                    cursorRow = keyHoldTimes[next];
                    return;
                }
            case 3:
                if (!isFading) {
                    // After a loss the ball keeps its last motion until it leaves the screen at
                    // the bottom or a side.
                    if (this.ballY <= screenHeight && this.ballX <= screenWidth && this.ballX + 12 >= 0) {
                        this.ballX += ballDx;
                        this.ballY -= ballDy;
                        return;
                    }
                    fadeType = 4;
                    return;
                }
                fadeType = 4;
                return;
            case 4:
                fadeType = 5;
                if (isFading) {
                    playSong(9);
                    if (soundEnabled) {
                        playSongLoop(1);
                        return;
                    }
                }
                break;
            case 5:
                if (frameCounter3++ >= 7) {
                    endBonusGame();
                }
                break;
            default:
                break;
        }
    }

    private void paintBricks(Graphics graphics) {
        switch (fadeType) {
            case 0:
                drawInstructions(graphics, (byte) 2);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                {
                    paintPlainBackground(graphics);
                    for (int i = 0; i < brickCount; i++) {
                        if (brickAlive[i]) {
                            drawSpriteAligned(graphics, bulletImage, brickCenterX[i], scoreFontY, (byte) 0, (byte) 4, brickSizes[i]);
                        }
                    }
                    int frame = -1;
                    for (int i = 0; i < bounceTileCount; i++) {
                        frame = frame >= characterFrames.length - 1 ? 0 : frame + 1;
                        if (cellFilled[i]) {
                            // Cell y is the bottom edge, so draw 15 pixels higher.
                            drawClippedImage(graphics, cellPositions[i][0], cellPositions[i][1] - 15, 15, frame);
                        }
                    }
                    drawClippedImage(graphics, ballX, ballY, 12, highlightIndex);
                    graphics.setColor(16777215);
                    graphics.fillRect(paddleX, bottomY, buttonWidth, buttonHeight);
                    drawWrappedText(graphics, String.valueOf(cursorCol), 1, screenHeight - 1, 0, (byte) 1);
                    break;
                }
            case 5:
                paintBonusResult(graphics);
                break;
            default:
                break;
        }
        drawWrappedText(graphics, "Menu", screenWidth - measureTextWidth("Menu", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
    }

    private void resetGrid() {
        fadeType = 0;
        gridCursor = -1;
        frameCounter3 = 0;
        // Three picks are allowed before the round is lost.
        fadeAmount = 3;
        rotation = 0;
        isFading = false;
        cursorRow = -1;
        cursorCol = 0;
        for (int i = 0; i < 16; i++) {
            doneFlags[i] = false;
        }
        // Shuffle the 16 cells, three of each value
        for (int i = 0; i < 16; i++) {
            int pick;
            do {
                pick = randomInt(16);
            } while (doneFlags[pick]);
            // answerValues maps a cell to a value; keyHoldTimes maps a value to the tile it wins.
            answerValues[pick] = i / 3;
            doneFlags[pick] = true;
        }
        for (int i = 0; i < 3; i++) {
            answerBuffer[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            keyHoldTimes[i] = -1;
        }
        for (int i = 0; i < tileCount; i++) {
            keyPressed[i] = true;
        }
        for (int i = 0; i < gridValues.length; i++) {
            int pick;
            do {
                pick = randomInt(tileCount - (isBroomCountFull() ? 1 : 0));
            } while (!keyPressed[pick]);
            keyPressed[pick] = false;
            keyHoldTimes[i] = pick;
        }
    }

    private void updateGrid() {
        switch (fadeType) {
            case 0:
                if (frameCounter3++ >= 20) {
                    frameCounter3 = 0;
                    fadeType = 1;
                    return;
                }
                break;
            case 1:
                if (frameCounter3++ >= 20) {
                    frameCounter3 = 0;
                    // Hide every icon once the preview time is over; from here on only picked
                    // cells are drawn.
                    for (int i = 0; i < 16; i++) {
                        doneFlags[i] = false;
                    }
                    fadeType = 2;
                    // The selection is 1-based: gridCursor 1 marks cell 0.
                    gridCursor = 1;
                    return;
                }
                break;
            case 2:
                return;
            case 3:
                // A matched triple wins the tile tied to that value. Otherwise, while picks
                // remain, isFading stays false and state 4 goes back to picking.
                if (isTriple()) {
                    isFading = true;
                    cursorRow = keyHoldTimes[answerBuffer[0]];
                } else if (fadeAmount <= 0) {
                    isFading = false;
                }
                fadeType = 4;
                return;
            case 4:
                if (frameCounter3++ >= 5) {
                    if (!isFading && fadeAmount > 0) {
                        for (int i = 0; i < 16; i++) {
                            doneFlags[i] = false;
                        }
                        frameCounter3 = 0;
                        fadeType = 2;
                        gridCursor = 1;
                        return;
                    }
                    frameCounter3 = 0;
                    fadeType = 5;
                    if (isFading) {
                        playSong(9);
                        if (soundEnabled) {
                            playSongLoop(1);
                            return;
                        }
                    }
                }
                break;
            case 5:
                if (frameCounter3++ >= 7) {
                    endBonusGame();
                }
                break;
            default:
                break;
        }
    }

    private void paintGrid(Graphics graphics) {
        switch (fadeType) {
            case 0:
                drawInstructions(graphics, (byte) 3);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                {
                    paintPlainBackground(graphics);
                    // Centres the 4 x 4 board: with width 176 and bestCombo 30, (176 - 120) >> 1 =
                    // 28.
                    int gridX = screenWidth - bestCombo * 4 >> 1;
                    int gridY = screenHeight - bestCombo * 4 >> 1;
                    graphics.setColor(0);
                    int vLine = 0;
                    while (vLine <= 4) {
                        graphics.drawLine(gridX, gridY, gridX, gridY + bestCombo * 4);
                        vLine++;
                        gridX += bestCombo;
                    }
                    int hGridX = screenWidth - bestCombo * 4 >> 1;
                    int hGridY = screenHeight - bestCombo * 4 >> 1;
                    int hLine = 0;
                    while (hLine <= 4) {
                        graphics.drawLine(hGridX, hGridY, hGridX + bestCombo * 4, hGridY);
                        hLine++;
                        hGridY += bestCombo;
                    }
                    int rowY = screenHeight - bestCombo * 4 >> 1;
                    int row = 0;
                    int cell = 0;
                    while (row < 4) {
                        int cellX = screenWidth - bestCombo * 4 >> 1;
                        int col = 0;
                        while (col < 4) {
                            if (doneFlags[cell]) {
                                // Source rect: 15 x 15 at x 0, with y taken from gridValues for
                                // the cell's value.
                                int[] sprite = {0, gridValues[answerValues[cell]], 15, 15};
                                // Centres the icon in the cell; with bestCombo 25 the offset is 5.
                                int drawX = cellX + (bestCombo - 15 >> 1);
                                int drawY = rowY + (bestCombo - 15 >> 1);
                                drawSpriteAligned(graphics, iconImage, drawX, drawY, (byte) 1, (byte) 3, sprite);
                            }
                            if (gridCursor == cell + 1) {
                                graphics.setColor(16777215);
                                graphics.drawRect(cellX, rowY, bestCombo, bestCombo);
                            }
                            col++;
                            cellX += bestCombo;
                            cell++;
                        }
                        row++;
                        rowY += bestCombo;
                    }
                    drawButton(graphics, screenWidth - bannerHeight, 0, fadeAmount);
                    break;
                }
            case 5:
                paintBonusResult(graphics);
                break;
            default:
                break;
        }
        drawWrappedText(graphics, "Menu", screenWidth - measureTextWidth("Menu", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
    }

    private boolean isTriple() {
        // True when all three picks share a value. A freshly zeroed buffer also reads as a match,
        // so it must be refilled before state 3.
        if (answerBuffer[0] == answerBuffer[1] && answerBuffer[0] == answerBuffer[2] && answerBuffer[1] == answerBuffer[2]) {
            return true;
        }
        return false;
    }

    private void resetLanes() {
        isFading = false;
        rewardCount = 0;
        // Play starts at buttonGrid[3]. laneX bobs within gridRows of that point's y, turning when
        // it reaches either bound, and hitStreak holds the +1 or -1 step.
        combo = 3;
        laneX = buttonGrid[combo][1];
        hitStreak = 1;
        fadeType = 0;
        frameCounter3 = 0;
        spawnIndex = 0;
        fireDelay = 6;
        backgroundOffsetX = screenWidth;
        backgroundOffsetY = screenWidth;
        cursorRow = -1;
        cursorCol = 0;
        for (int i = 0; i < projectileCount; i++) {
            // -100 in projX marks a free slot; every check below relies on it.
            projX[i] = -100;
            projY[i] = -100;
            projKind[i] = -100;
        }
        for (int i = 0; i < gridCellCount; i++) {
            keyHoldTimes[i] = -1;
        }
        for (int i = 0; i < tileCount; i++) {
            keyPressed[i] = true;
        }
        for (int i = 0; i < gridCellCount; i++) {
            int pick;
            do {
                pick = randomInt(tileCount - (isBroomCountFull() ? 1 : 0));
            } while (!keyPressed[pick]);
            keyPressed[pick] = false;
            keyHoldTimes[i] = pick;
        }
        reloadTimer = 13;
        // Twenty projectiles must pass before the round is won.
        fadeAmount = 20;
    }

    private void updateLanes() {
        switch (fadeType) {
            case 0:
                if (frameCounter3++ >= 20) {
                    frameCounter3 = 0;
                    fadeType = 1;
                    playSong(0);
                    if (soundEnabled) {
                        playSongLoop(2);
                        return;
                    }
                }
                break;
            case 1:
                // Grows by 8 per tick and is clamped to exactly dotStartX, so the equality test
                // below is reached.
                rewardCount = rewardCount + 8 >= dotStartX ? dotStartX : rewardCount + 8;
                if (rewardCount == dotStartX) {
                    fadeType = 2;
                    return;
                }
                break;
            case 2:
                // The scroll offset moves 4 pixels per tick and wraps to screenWidth - 4 instead
                // of going negative.
                backgroundOffsetX = backgroundOffsetX - 4 < 0 ? screenWidth - 4 : backgroundOffsetX - 4;
                if (laneX <= buttonGrid[combo][1] - gridRows || laneX >= buttonGrid[combo][1] + gridRows) {
                    hitStreak = 0 - hitStreak;
                }
                laneX += hitStreak;
                // Spawn a projectile in a free slot, and a bonus every third count
                if (frameCounter3++ >= reloadTimer) {
                    int slot = 0;
                    int kind = 0;
                    for (; slot < projectileCount && projX[slot] != -100; slot++) {}
                    if (slot < projectileCount) {
                        frameCounter3 = 0;
                        // Lanes 0..2 drop from the top at buttonGrid[kind][0] and move down. Lanes
                        // 3 and up enter from the right at row buttonGrid[(kind - 3) * 3][1] and
                        // move left, so lane 4 uses buttonGrid[3].
                        if ((kind = randomInt(laneCount)) < 3) {
                            projX[slot] = buttonGrid[kind][0] - (buttonOrder[2] >> 1) - 7;
                            projY[slot] = -15 - fireDelay;
                            projDir[slot] = 0;
                        } else {
                            projX[slot] = screenWidth + fireDelay;
                            projY[slot] = buttonGrid[(kind - 3) * 3][1] - 7;
                            projDir[slot] = 1;
                        }
                        projKind[slot] = spawnIndex;
                        // Regular projectiles cycle through the character frames. A kind below 4
                        // is treated as a 15-pixel projectile and 4 as the bonus.
                        spawnIndex = spawnIndex == characterFrames.length - 1 ? 0 : spawnIndex + 1;
                    }
                    // The search resumes at the current slot instead of restarting at 0, so the
                    // bonus takes the next free slot after the one just filled.
                    for (; slot < projectileCount && projX[slot] != -100; slot++) {}
                    // A bonus spawns only on ticks when the remaining count is a multiple of 3.
                    if (slot < projectileCount && fadeAmount % 3 == 0) {
                        int spare = 0;
                        int other;
                        // This lane must differ from the first spawn's lane, so laneCount must be
                        // at least 2 or the loop never ends. When no first spawn happened, kind
                        // stays 0 and lane 0 is avoided.
                        while ((other = randomInt(laneCount)) == kind) {}
                        if (other < 3) {
                            projX[slot] = buttonGrid[other][0] - (buttonOrder[2] >> 1) - (bonusSizes[2] >> 1);
                            projY[slot] = 0 - bonusSizes[2] - fireDelay;
                            projDir[slot] = 0;
                        } else {
                            projX[slot] = screenWidth + fireDelay;
                            projY[slot] = buttonGrid[(other - 3) * 3][1] - (bonusSizes[3] >> 1);
                            projDir[slot] = 1;
                        }
                        projKind[slot] = 4;
                    }
                }
                for (int i = 0; i < projectileCount; i++) {
                    if (projX[i] != -100) {
                        switch (projDir[i]) {
                            case 0:
                                projY[i] += fireDelay;
                                break;
                            case 1:
                                projX[i] -= fireDelay;
                                break;
                            default:
                                break;
                        }
                        int width = projKind[i] < 4 ? 15 : bonusSizes[2];
                        if (projX[i] + width <= 0 || projY[i] >= screenHeight) {
                            projX[i] = -100;
                            projY[i] = -100;
                            projKind[i] = -100;
                            // fadeAmount counts projectiles that still have to leave the screen;
                            // reaching 0 is the win. Bonuses that are not caught count too, and
                            // caught bonuses do not.
                            fadeAmount--;
                        }
                    }
                }
                for (int i = 0; i < projectileCount; i++) {
                    if (projX[i] != -100) {
                        int width = projKind[i] < 4 ? 15 : bonusSizes[2];
                        int height = projKind[i] < 4 ? 15 : bonusSizes[3];
                        // Collision uses the projectile's centre and size. A regular projectile
                        // ends the round lost; a bonus scores 100 and frees its slot.
                        if (hitsPlayer(projX[i] + (width >> 1), projY[i] + (height >> 1), width, height)) {
                            if (projKind[i] < 4) {
                                fadeType = 3;
                                frameCounter3 = 0;
                                isFading = false;
                            } else {
                                cursorCol += 100;
                                projX[i] = -100;
                                projY[i] = -100;
                                projKind[i] = -100;
                            }
                        }
                    }
                }
                if (fadeAmount <= 0) {
                    isFading = true;
                    fadeType = 3;
                    cursorRow = keyHoldTimes[combo];
                    return;
                }
                break;
            case 3:
                if (!isFading) {
                    fadeType = 4;
                    return;
                }
                // Win animation: slide the banner in 5 pixels per tick, then grow rewardCount by 8
                // up to the screen width.
                if (backgroundOffsetY > screenWidth - bannerHeight) {
                    backgroundOffsetY -= 5;
                    return;
                }
                if (rewardCount + 8 < screenWidth) {
                    rewardCount += 8;
                    return;
                }
                rewardCount = screenWidth;
                fadeType = 4;
                return;
            case 4:
                if (frameCounter3++ >= 10) {
                    frameCounter3 = 0;
                    fadeType = 5;
                    stopMusic();
                    if (isFading) {
                        playSong(9);
                        if (soundEnabled) {
                            playSongLoop(1);
                            return;
                        }
                    }
                }
                break;
            case 5:
                if (frameCounter3++ >= 7) {
                    endBonusGame();
                }
                break;
            default:
                break;
        }
    }

    public static int instructionTextBottom;
    // how much narrower the "1" and the minus sign are than the other glyphs
    public static int slotCount = 3;
    public static int menuYOffset;
    public static int menuItemHeight;
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int layoutGap;
    public static int prizeColumn;
    public static int prizeRow;
    public static int[][] prizeTable;
    public static int[] prizeWeights;
    public static int bonusAreaLeft;
    public static int bonusAreaTop;
    public static int bonusAreaRight;
    public static int bonusAreaBottom;
    public Image headerImage;
    public Image footerImage;
    public Image decorImage;
    public Image menuBackgroundImage;
    public Image menuItemsImage;
    public Image titleImage;
    public Image menuSamanthaImage;
    private RecordStore rankingStore;
    public static int[] playerFrame;
    private int questionStep = 0;
    private int retryCount = 0;
    private int questionTimer;
    private int[][] bodyTargets;
    private int[] bodyWidths;

    private void paintBonusGame(Graphics graphics) {
        switch (fadeType) {
        case 0:
            drawInstructions(graphics, (byte) 1);
            break;
        case 1:
        case 2:
        case 3:
        case 4: {
            graphics.setColor(1188714);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Two copies of the footer meet at backgroundOffsetX, one anchored bottom-right and one
            // bottom-left, so moving backgroundOffsetX scrolls a continuous strip.
            graphics.drawImage(footerImage, backgroundOffsetX, screenHeight, 40);
            graphics.drawImage(footerImage, backgroundOffsetX, screenHeight, 36);
            int row = 0;
            int rowY = buttonGrid[0][1];
            // Three card rows 40 px apart start from the first lane's y, with each card centred
            // vertically on its row. Cards are skipped once backgroundOffsetY reaches the right edge.
            while (row < 3) {
                if (backgroundOffsetY < screenWidth) {
                    drawButton(graphics, backgroundOffsetY, rowY - (clueCount >> 1), 0);
                }
                row++;
                rowY += 40;
            }
            drawSpriteAligned(graphics, bulletImage, rewardCount, laneX, (byte) 2, (byte) 0, playerFrame);
            // Projectiles are no longer drawn once the bonus is won.
            if (!isFading) {
                for (int i = 0; i < projectileCount; i++) {
                    // A projX of -100 marks an empty projectile slot.
                    if (projX[i] != -100) {
                        // Kinds 0 to 3 come from the icon sheet; higher kinds use the bullet
                        // sprite.
                        if (projKind[i] < 4) {
                            drawClippedImage(graphics, projX[i], projY[i], 15, projKind[i]);
                        } else {
                            drawSpriteAligned(graphics, bulletImage, projX[i], projY[i], (byte) 1, (byte) 3, bonusSizes);
                        }
                    }
                }
            }
            drawWrappedText(graphics, String.valueOf(cursorCol), 1, screenHeight - 1, 0, (byte) 1);
            break;
        }
        case 5:
            paintBonusResult(graphics);
            break;
        default:
            break;
        }
        // The "Menu" label is drawn in every bonus state.
        drawWrappedText(graphics, "Menu", screenWidth - measureTextWidth("Menu", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
    }

    // Whether a box centred at (x, y) overlaps the player's sprite
    private boolean hitsPlayer(int x, int y, int width, int height) {
        // The player box extends playerFrame[2] to the left of rewardCount and is centred on laneX.
        // Edges count, so touching boxes hit. With rewardCount 100 and width 20 the box spans x 80 to
        // 100.
        int left = rewardCount - playerFrame[2];
        int right = rewardCount;
        int top = laneX - (playerFrame[3] >> 1);
        int bottom = laneX + (playerFrame[3] >> 1);
        if (y + (height >> 1) >= top && y - (height >> 1) <= bottom && x + (width >> 1) >= left && x - (width >> 1) <= right) {
            return true;
        }
        return false;
    }

    private void endBonusGame() {
        frameCounter3 = 0;
        // applyBonusPrize reads cursorCol, isFading and cursorRow, so it runs before
        // clearBonusGame.
        applyBonusPrize();
        clearBonusGame();
        setSplashState(11);
        setScene((byte) 5, scene);
    }

    private void clearBonusGame() {
        cursorCol = 0;
        isFading = false;
        cursorRow = 0;
        fadeType = 0;
    }

    private void applyBonusPrize() {
        // Bonus points and the round score are added whether or not a prize was won. Without a
        // win, miniGameAction keeps its previous value.
        startScoreIncrease(cursorCol + currentValue);
        if (isFading) {
            switch (cursorRow) {
            // Prizes 0 to 4 add the number after the label's first character plus currentValue
            // again, so a label "+500" adds 500 + currentValue. Integer.parseInt throws if the rest
            // is not plain digits.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // point prizes carry a leading sign character
                startScoreIncrease(Integer.parseInt(commandLabels[cursorRow].substring(1, commandLabels[cursorRow].length())) + currentValue);
                break;
            case 5:
                // For currentValue 40 this adds 80; for -30 it adds 30.
                startScoreIncrease(currentValue >= 0 ? currentValue << 1 : 0 - currentValue);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Prizes 6 to 11 carry a number as their label, which becomes miniGameAction.
                // paintBonusResult draws the same number as a card.
                miniGameAction = Integer.parseInt(commandLabels[cursorRow]);
                break;
            case 12:
                miniGameAction = 6;
                break;
            default:
                break;
            }
        }
        System.out.println("miniGameAction => " + miniGameAction);
    }

    private void paintPlainBackground(Graphics graphics) {
        graphics.setColor(1188714);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(footerImage, screenWidth, screenHeight, 40);
    }

    private void drawClippedImage(Graphics g, int x, int y, int frames, int infix) {
        int index = 0;
        // frames picks the characterFrames column: 12 selects column 0, 15 column 2, and anything
        // else column 0.
        switch (frames) {
        case 12:
            index = 0;
            break;
        case 15:
            index = 2;
            break;
        default:
            break;
        }
        // Clips to the 15 x 15 cell, then draws the whole icon sheet shifted so the chosen frame's
        // top-left corner lands at (x, y).
        g.setClip(x, y, 15, 15);
        g.clipRect(x, y, 15, 15);
        g.drawImage(iconImage, x - characterFrames[infix][index][0], y - characterFrames[infix][index][1], 20);

        // Restores the full-screen clip; otherwise later drawing would stay cut to the cell.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
    }

    private void paintBonusResult(Graphics graphics) {
        paintPlainBackground(graphics);
        int lineHeight = glyphs[1][56][3];
        if (isFading) {
            // Here a + b >> 1 parses as (a + b) >> 1. With lineHeight 10 and screenHeight 200,
            // bottom is 240 and a text prize sits at (240 + 10) >> 1 = 125.
            int bottom = (lineHeight << 1) + screenHeight + 20;
            String[] lines = {"You Have Won!", "Congratulations"};
            int y;
            // Prizes up to 5 are shown as their label, 6 to 11 as the card numbered by their
            // label, and 12 as the prize sprite.
            if (cursorRow <= 5) {
                int prizeY = bottom + lineHeight >> 1;
                drawWrappedText(graphics, commandLabels[cursorRow], screenWidth - measureTextWidth(commandLabels[cursorRow], (byte) 1) >> 1, prizeY, 0, (byte) 1);
                y = prizeY - (lineHeight + 10);
            } else if (cursorRow < 12) {
                int prizeY = bottom + clueCount >> 1;
                drawButton(graphics, screenWidth - bannerHeight >> 1, prizeY - clueCount, Integer.parseInt(commandLabels[cursorRow]));
                y = prizeY - (clueCount + 10);
            } else {
                int prizeY = bottom + backgroundRect[3] >> 1;
                drawSpriteAligned(graphics, broomImage, screenWidth >> 1, prizeY, (byte) 0, (byte) 4, backgroundRect);
                y = prizeY - (backgroundRect[3] + 10);
            }
            // lines are drawn upwards, above the prize
            int line = 0;
            while (line < lines.length) {
                drawWrappedText(graphics, lines[line], screenWidth - measureTextWidth(lines[line], (byte) 1) >> 1, y, 0, (byte) 1);
                line++;
                y -= lineHeight + 10;
            }
        } else {
            String[] lines = {"Sorry!", "", "You didn't win", "a bonus prize."};
            int y = screenHeight - 60 >> 1;
            y += 15;
            for (int line = 0; line < lines.length; line++) {
                int x = screenWidth - measureTextWidth(lines[line], (byte) 1) >> 1;
                drawWrappedText(graphics, lines[line], x, y, 0, (byte) 1);
                y += 15;
            }
        }
    }

    private void paintScore(Graphics graphics) {
        // frame is {x, y, width, height} in bulletImage and is reused for every glyph.
        int[] frame = {0, scoreDigitsY, digitSpacing, boardSize};
        boolean negative = scores[activeIndex2] < 0;
        String digits = String.valueOf(Math.abs(scores[activeIndex2]));
        int x = clipX + 3;
        int y = clipY + viewHeight - 2;
        if (negative) {
            // the minus sign sits at x = 0 of the glyph row
            frame[2] -= slotCount;
            drawSpriteAligned(graphics, bulletImage, x, y, (byte) 1, (byte) 4, frame);
            x += frame[2];
        }
        for (int i = 0; i < digits.length(); i++) {
            int digit = Integer.parseInt(digits.substring(i, i + 1));
            frame[0] = rowOffsets[digit];
            frame[2] = digit != 1 ? digitSpacing : digitSpacing - slotCount;
            drawSpriteAligned(graphics, bulletImage, x, y, (byte) 1, (byte) 4, frame);
            // Each glyph advances x by its own width. With digitSpacing 11 and slotCount 3, a
            // score of -15 takes 8 + 8 + 11 = 27 px.
            x += frame[2];
        }
    }

    private void paintMainMenu(Graphics graphics) {
        graphics.drawImage(menuBackgroundImage, 0, 0, 20);
        graphics.drawImage(titleImage, 0, 0, 20);
        graphics.drawImage(menuSamanthaImage, screenWidth - buttonOrder[0], buttonOrder[1], 20);
        for (int sprite = 1; sprite < 3; sprite++) {
            // Sprite 2 is placed relative to sprite 1 and moved left by its own width.
            drawSpriteAligned(graphics, castSprites,
                    anchorPoints[sprite][0] + (sprite == 2 ? anchorPoints[sprite - 1][0] - animTable[sprite][0][2] : 0),
                    anchorPoints[sprite][1] + (sprite == 2 ? anchorPoints[sprite - 1][1] : 0), (byte) 1, (byte) 3, animTable[sprite][0]);
        }
        // the first item is only shown when there is a game to go back to
        int y = !hasItems && !helpShown ? 80 + menuItemHeight + 2 : 80;
        for (int item = !hasItems && !helpShown ? 1 : 0; item <= 5; item++) {
            // The selected item uses frame 0, the others frame 1.
            int frame = item == keyRepeat ? 0 : 1;
            // Items 1 and 3 are nudged up by 2 and 3 px.
            drawSpriteAligned(graphics, menuItemsImage, 54, y + menuYOffset + (item == 1 ? -2 : item == 3 ? -3 : 0), (byte) 0, (byte) 4, menuItemFrames[item][frame]);
            y += menuItemHeight + 2;
        }
        if (hideHud) {
            drawExitDialog(graphics);
        }
    }

    private void paintOptions(Graphics graphics) {
        graphics.drawImage(menuBackgroundImage, 0, 0, 20);
        graphics.drawImage(titleImage, 0, 0, 20);
        graphics.drawImage(menuSamanthaImage, screenWidth - buttonOrder[0], buttonOrder[1], 20);
        int y = titleImage.getHeight() + glyphs[1][32][3];
        drawWrappedText(graphics, "OPTIONS", screenWidth - measureTextWidth("OPTIONS", (byte) 1) >> 1, y, 0, (byte) 1);
        y += 20;
        // Rows 0 to 4 match messageOffset; the selected row passes 1 to drawWrappedText and the others
        // 0.
        drawWrappedText(graphics, "SOUND : ", 5, y, 0, messageOffset == 0 ? (byte) 1 : (byte) 0);
        drawWrappedText(graphics, soundEnabled ? "On" : "Off", 5 + measureTextWidth("SOUND : ", (byte) 1), y, 0, messageOffset == 0 ? (byte) 1 : (byte) 0);
        y += 15;
        drawWrappedText(graphics, "TUTOR : ", 5, y, 0, messageOffset == 1 ? (byte) 1 : (byte) 0);
        drawWrappedText(graphics, tutorEnabled ? "On" : "Off", 5 + measureTextWidth("TUTOR : ", (byte) 1), y, 0, messageOffset == 1 ? (byte) 1 : (byte) 0);
        y += 15;
        drawWrappedText(graphics, "CLEAR SCORES", 5, y, 0, messageOffset == 2 ? (byte) 1 : (byte) 0);
        y += 15;
        drawWrappedText(graphics, "ABOUT", 5, y, 0, messageOffset == 3 ? (byte) 1 : (byte) 0);
        y += 15;
        drawWrappedText(graphics, "CREDITS", 5, y, 0, messageOffset == 4 ? (byte) 1 : (byte) 0);
        if (confirmOpen) {
            // The confirm box is 40 x 40 with a 1 px white border, centred on screen.
            int boxX = screenWidth - 40 >> 1;
            int boxY = screenHeight - 40 >> 1;
            graphics.setColor(16777215);
            graphics.fillRect(boxX - 1, boxY - 1, 42, 42);
            graphics.setColor(1188714);
            graphics.fillRect(boxX, boxY, 40, 40);
            int yesX = screenWidth - measureTextWidth("Yes", (byte) 1) >> 1;
            int textY = boxY + 20;
            drawWrappedText(graphics, "Yes", yesX, textY, 0, confirmSelected ? (byte) 1 : (byte) 0);
            int noX = screenWidth - measureTextWidth("No", (byte) 1) >> 1;
            textY += 15;
            drawWrappedText(graphics, "No", noX, textY, 0, confirmSelected ? (byte) 0 : (byte) 1);
        }
        drawWrappedText(graphics, "MENU", screenWidth - measureTextWidth("MENU", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
    }

    private void paintCredits(Graphics graphics) {
        String[][] pages = {{"-Acme Film Co-", "", "Producer :", " Alex Carter", "", "QA Lead :", " Jordan Reyes"},
                {"QA Testers :", " Morgan Blake", " Casey Lin", " Taylor Quinn", " Riley Stone", " Drew Parker",
                " Sam Ortiz"},
                {"-Bluebird Games-", "Producers :", " Pat Kim", " Lee Moran", "", "Programmers :",
                " Robin Hale", " Chris Vale", "", "Graphic :", " Dana Wells"}};
        int y = glyphs[1][32][3] + 10;
        // creditsPage is clamped to the three pages, 0 to 2.
        int page = creditsPage < 0 ? 0 : creditsPage;
        page = page > 2 ? 2 : page;
        graphics.setColor(1188714);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(footerImage, screenWidth, screenHeight, 40);
        drawWrappedText(graphics, "CREDITS", screenWidth - measureTextWidth("CREDITS", (byte) 1) >> 1, y, 0, (byte) 1);
        y += 20;
        int line = 0;
        while (line < pages[page].length) {
            drawWrappedText(graphics, pages[page][line], 5, y, 5, (byte) 1);
            line++;
            y += 15;
        }
        drawWrappedText(graphics, "Done", screenWidth - measureTextWidth("Done", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
        // "More" appears only before the last page.
        if (page < 2) {
            drawWrappedText(graphics, "More", 1, screenHeight - 1, 0, (byte) 1);
        }
    }

    private void paintHighScores(Graphics graphics) {
        paintPlainBackground(graphics);
        int titleX = screenWidth - measureTextWidth("HIGHSCORES", (byte) 1) >> 1;
        drawWrappedText(graphics, "HIGHSCORES", titleX, 15, 0, (byte) 1);
        drawWrappedText(graphics, "Your final score is", 0, 30, 0, (byte) 1);
        // The top line repeats slot 0, the latest game.
        drawWrappedText(graphics, String.valueOf(rankingScores[0]), 5, 45, 0, (byte) 1);
        int starX = screenWidth - 5;
        int star = 0;
        // Stars are drawn right to left from screenWidth - 5, one per star stored for that slot.
        while (star < rankCount[0]) {
            drawSpriteAligned(graphics, iconImage, starX, 45, (byte) 2, (byte) 4, characterFrames[1][0]);
            star++;
            starX -= characterFrames[1][0][3] + 1;
        }
        drawWrappedText(graphics, "Last 5 games", 0, 60, 0, (byte) 1);
        int y = 77;
        for (int entry = 0; entry < 5; entry++) {
            drawWrappedText(graphics, String.valueOf(rankingScores[entry]), 5, y, 0, (byte) 1);
            int entryStarX = screenWidth - 5;
            int entryStar = 0;
            while (entryStar < rankCount[entry]) {
                drawSpriteAligned(graphics, iconImage, entryStarX, y, (byte) 2, (byte) 4, characterFrames[1][0]);
                entryStar++;
                entryStarX -= characterFrames[1][0][3] + 1;
            }
            y += 15;
        }
        drawWrappedText(graphics, "Menu", screenWidth - measureTextWidth("Menu", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
    }

    private void paintContinuePrompt(Graphics graphics) {
        if (phase == 1) {
            String[] lines = new String[]{"Press any Key", "to Continue"};
            int firstWidth = measureTextWidth(lines[0], (byte) 1);
            int secondWidth = measureTextWidth(lines[1], (byte) 1);
            int maxWidth = Math.max(firstWidth, secondWidth);
            // The box is the wider line plus 20 px wide and two line heights plus 28 px tall. It
            // is centred, with a 2 px white border.
            int boxHeight = 28 + (glyphs[1][32][3] << 1);
            int boxWidth = 20 + maxWidth;
            int boxY = screenHeight - boxHeight >> 1;
            int boxX = screenWidth - boxWidth >> 1;
            graphics.setColor(16777215);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(1188714);
            int innerY = boxY + 2;
            graphics.fillRect(boxX + 2, innerY, boxWidth - 4, boxHeight - 4);
            int y = innerY + (8 + glyphs[1][32][3]);
            int line = 0;
            while (line < lines.length) {
                drawWrappedText(graphics, lines[line], screenWidth - (line == 0 ? firstWidth : secondWidth) >> 1, y, 0, (byte) 1);
                line++;
                y += 8 + glyphs[1][32][3];
            }
        }
    }

    // instructionsOnly: show the plain instruction pages without the tutorial pages
    private void paintInstructions(Graphics graphics, boolean instructionsOnly) {
        int page = this.animTimer;
        int y = textTop;
        int lineHeight = glyphs[1][32][3];
        int lastPage = descTable.length - 1;
        paintPlainBackground(graphics);
        if (!instructionsOnly && this.animTimer >= introPages) {
            // Tutorial pages are indexed from introPages, so page introPages shows
            // helpTextPages[0].
            for (int line = 0; line < helpTextPages[page - introPages].length; line++) {
                // On the last page the choice line becomes a Yes/No pair that reflects
                // tutorEnabled.
                if (page == activePlayer - 1 && line == roundNumber) {
                    int yesWidth = measureTextWidth("Yes", (byte) 1);
                    int noWidth = measureTextWidth("No", (byte) 1);
                    int x = screenWidth - yesWidth - noWidth - 10 >> 1;
                    drawWrappedText(graphics, "Yes", x, y, 0, tutorEnabled ? (byte) 1 : (byte) 0);
                    y = drawWrappedText(graphics, "No", x + yesWidth + 10, y, 0, tutorEnabled ? (byte) 0 : (byte) 1);
                } else {
                    int nextY = drawWrappedText(graphics, helpTextPages[page - introPages][line], 10, y, 5, (byte) 1);
                    // drawWrappedText returns the next y. When y does not move, as for an empty line, it
                    // still advances 15 px.
                    y = nextY == y ? y + 15 : nextY;
                }
            }
        } else {
            // Unless instructionsOnly is set, the page just before the tutorial shows only its
            // first introLine lines.
            for (int line = 0; line < (!instructionsOnly && this.animTimer >= introPages - 1 ? introLine : descTable[page].length); line++) {
                int nextY = drawWrappedText(graphics, descTable[page][line], 10, y, 5, (byte) 1);
                y = nextY == y ? y + 15 : nextY;
            }
        }
        // cover text that scrolled above the text area
        graphics.setColor(1188714);
        graphics.fillRect(0, 0, screenWidth, textTop - 15 + 1);
        drawWrappedText(graphics, "INSTRUCTIONS", screenWidth - measureTextWidth("INSTRUCTIONS", (byte) 1) >> 1, lineHeight + 10, 0, (byte) 1);
        drawWrappedText(graphics, "Done", screenWidth - measureTextWidth("Done", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
        // Whether "More" appears depends only on the descTable count.
        if (page < lastPage) {
            drawWrappedText(graphics, "More", 1, screenHeight - 1, 0, (byte) 1);
        }
    }

    private static String getLevelPattern(byte level) {
        // Only level 0 has a pattern; every other level gives an empty string.
        switch (level) {
        case 0:
            return "X00X000X000X000X000X100X000X100X000X100X011X112X011X1000011011200110100000X01XX0";
        case 1:
            return "";
        default:
            return "";
        }
    }

    // Integer square root, refined in fixed point (x1000) and rounded to the nearest integer
    private static int roundedSqrt(int value, int iterations) {
        // Precondition: value * 1000000 must fit an int, so value can be at most 2147. Zero or
        // negative values return 0. With value 10 the loops below give 3, the first averaging step
        // gives (3000 + 3333) >> 1 = 3166, one Newton step gives 3162, and the result rounds to 3.
        int root;
        // Doubles root until its square reaches value; for value 10 this stops at 4.
        for (root = 1; root * root < value; root <<= 1) {}
        // Steps back down to the integer floor of the root, so 4 becomes 3.
        for (; root * root > value; root--) {}
        if (root > 0) {
            // From here root is kept in thousandths, and the first step averages root with value /
            // root.
            int scaled = value * 1000;
            int quotient = scaled / root;
            root = root * 1000 + quotient >> 1;
            int scaledSquare = scaled * 1000;
            // Each further pass is a Newton step in thousandths, so iterations below 2 leave only
            // the first averaging step.
            for (int step = 0; step < iterations - 1; step++) {
                root = root + scaledSquare / root >> 1;
            }
        }
        // Rounds the thousandths half up: 3162 gives 3, 3500 would give 4.
        return root / 1000 + (root % 1000 >= 500 ? 1 : 0);
    }

    public final void loadRanking() {
        try {
            // The store is created if absent, and an empty store gets a zeroed ranking as its
            // first record. Any exception is swallowed.
            rankingStore = RecordStore.openRecordStore("BewitchedRanking", true);
            if (rankingStore.getNumRecords() == 0) {
                rankCount = new int[5];
                rankingScores = new int[5];
                for (int i = 0; i < 5; i++) {
                    rankCount[i] = 0;
                    rankingScores[i] = 0;
                }
                saveRanking(true);
                return;
            }
            readRanking();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void saveRanking(boolean create) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            // Record layout is five star counts, then five scores, each a 4-byte int (40 bytes);
            // readRanking reads them in the same order.
            for (int i = 0; i < 5; i++) {
                output.writeInt(rankCount[i]);
            }
            for (int i = 0; i < 5; i++) {
                output.writeInt(rankingScores[i]);
            }
            output.flush();
            byte[] record = stream.toByteArray();
            if (create) {
                // The first record added to a new store gets ID 1, which setRecord and readRanking
                // use later.
                rankingStore.addRecord(record, 0, record.length);
            } else {
                rankingStore.setRecord(1, record, 0, record.length);
            }
            output.close();
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void readRanking() {
        // The arrays start zeroed, so a failed or short read leaves the remaining entries at 0.
        rankCount = new int[5];
        rankingScores = new int[5];
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(rankingStore.getRecord(1));
            DataInputStream input = new DataInputStream(stream);
            for (int i = 0; i < 5; i++) {
                rankCount[i] = input.readInt();
            }
            for (int i = 0; i < 5; i++) {
                rankingScores[i] = input.readInt();
            }
            input.close();
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void addRankingEntry() {
        int score = scores[activeIndex2];
        int rank = scores[activeIndex2] / 5000;
        // One star per 5000 points, clamped to 1 to 5: 12000 gives 2, 3000 or any negative score
        // gives 1, and 40000 gives 5.
        int stars = rank >= 1 && rank <= 5 ? rank : rank < 1 ? 1 : 5;
        // Every stored game has at least one star, so a zero count in slot 0 means nothing is
        // stored yet and nothing is shifted.
        if (rankCount[0] == 0) {
            rankCount[0] = stars;
            rankingScores[0] = score;
        } else {
            // Slot 0 is the newest game; shifting drops the oldest, slot 4.
            for (int i = 4; i > 0; i--) {
                rankCount[i] = rankCount[i - 1];
                rankingScores[i] = rankingScores[i - 1];
            }
            rankCount[0] = stars;
            rankingScores[0] = score;
        }
        saveRanking(false);
    }

    private byte[] readResource(String name) {
        // A missing resource makes getResourceAsStream return null. The resulting exception is
        // caught, and a one-byte array comes back instead of the data.
        InputStream input = getClass().getResourceAsStream(name);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] data = new byte[1];
        try {
            int read;
            while ((read = input.read()) != -1) {
                stream.write(read);
            }
            data = stream.toByteArray();
            input.close();
            stream.close();
        } catch (Exception e) {
            System.out.println(e);
        }
        return data;
    }

    private void fillBackgroundColor(Graphics graphics) {
        graphics.setColor(backgroundColors[backgroundIndex]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void paintSky(Graphics graphics) {
        // Each background index 0 to 3 has its own vertical offset into the header image, and the
        // clip limits it to the top 50 px.
        int[] skyOffsets = {-50, -151, -100, 0};
        graphics.setColor(backgroundColors[backgroundIndex]);
        graphics.fillRect(0, 0, screenWidth, fieldHeight);
        graphics.setClip(0, 0, screenWidth, 50);
        graphics.clipRect(0, 0, screenWidth, 50);
        graphics.drawImage(headerImage, 0, skyOffsets[backgroundIndex], 20);
        // Restores the full-screen clip for later drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(0, 0, screenWidth, screenHeight);
    }

    private void clearUsedEntries() {
        // Holds one flag per entry, 40 entries for each of 4 backgrounds; nextQuestion indexes it
        // by backgroundIndex and entryIndex.
        cellLocked = new boolean[4][40];
        for (int i = 0; i < cellLocked.length; i++) {
            for (int j = 0; j < cellLocked[i].length; j++) {
                cellLocked[i][j] = false;
            }
        }
    }

    private void randomizeAnswerOrder() {
        // Uses the same 4 x 40 shape as cellLocked.
        answerOrder = new byte[4][40];
        for (int i = 0; i < answerOrder.length; i++) {
            for (int j = 0; j < answerOrder[i].length; j++) {
                answerOrder[i][j] = (byte) randomInt(4);
            }
        }
    }

    private void nextQuestion() {
        // Column 2 of the level row holds a 1-based background number stored as a byte. Masking
        // reads it unsigned, so 1 to 4 become indexes 0 to 3 into cellLocked, backgroundColors and
        // the sky offsets.
        backgroundIndex = (bodyTargets[bodyWidths[activeIndex2]][2] & 0xff) - 1;
        questionStep = 0;
        questionTimer = 0;
        switch (playerCount) {
        case 1:
            // This keeps drawing until an unlocked entry turns up, so at least one of the 40
            // entries of this background must be free or the loop never ends.
            while (cellLocked[backgroundIndex][entryIndex]) {
                selectQuestion();
            }
            break;
        case 2:
            while (cellLocked[backgroundIndex][entryIndex]) {
                selectQuestion();
                retryCount++;
                System.out.println("usessss:" + retryCount);
                // after too many misses, free every entry of this background again
                if (retryCount == 25) {
                    System.out.println("already use");
                    for (int entry = 0; entry < 40; entry++) {
                        cellLocked[backgroundIndex][entry] = false;
                    }
                }
            }
            // The count restarts only once a free entry is found, so the 25-draw limit applies per
            // question.
            retryCount = 0;
            break;
        default:
            break;
        }
        wrapAnswerText();
        swapAnswerOrder();
        setScene((byte) 6, scene);
    }

    private int[] playerSpells;
    public Image lineWaveImage;
    private int capValue;
    private boolean[] hasVariant, overlayPlaying;
    private int animationPhase;
    private int[] ceilingTiles, holdTimes, endTimes;
    private int[] lastFrameTick;
    private int[] bobPhase, playerRanks, childIndex;
    private int[] moveDirection;
    private int baseTick, lastTick, breathTimer;
    private static final int[][] knockbackOffsets;
    private int[] diceQueue;

    private void wrapAnswerText() {
        int lineWidth = 0;
        int spare = 0;
        int pos = 0;
        int spare2 = 0;
        // Slot 0 of the current entry is the text presented as the correct answer.
        String text = choices[backgroundIndex][entryIndex][0];
        Object placeholder = null;
        this.itemList.removeAllElements();
        this.lineBuffer.delete(0, this.lineBuffer.length());
        this.itemList.addElement("The correct");
        this.itemList.addElement("answer is...");
        this.itemList.addElement("");
        while (pos < text.length()) {
            int indexOf;
            // indexOf returns -1 for the last word, which then runs to the end of the text.
            // Consecutive spaces yield empty words.
            int wordEnd = (indexOf = text.indexOf(" ", pos)) == -1 ? text.length() : indexOf;
            String word = text.substring(pos, wordEnd);
            pos = wordEnd + 1;
            int wordWidth = this.measureTextWidth(word, (byte) 0);
            // Lines are kept within screenWidth - 10, for example 166 pixels on a 176-pixel
            // screen.
            if (lineWidth + wordWidth > this.screenWidth - 10) {
                // drop the trailing space of the finished line, if one was added
                if (this.lineBuffer.length() > 0 && this.lineBuffer.charAt(this.lineBuffer.length() - 1) == ' ') {
                    this.lineBuffer.deleteCharAt(this.lineBuffer.length() - 1);
                }
                this.itemList.addElement(this.lineBuffer.toString());
                this.lineBuffer.delete(0, this.lineBuffer.length());
                lineWidth = 0;
            }
            this.lineBuffer.append(word);
            lineWidth += wordWidth;
            // A space counts as 5 pixels and is added only between words, never after the last
            // one.
            if (pos < text.length() && lineWidth + 5 < this.screenWidth - 10) {
                this.lineBuffer.append(" ");
                lineWidth += 5;
            }
        }
        // The last line is always added, so empty text still yields the three header lines plus
        // one empty line.
        this.itemList.addElement(this.lineBuffer.toString());
    }

    private void swapAnswerOrder() {
        byte swapIndex;
        // answerOrder holds the slot to exchange with slot 0, and 0 means no exchange. The
        // exchange is its own inverse, so a second call with the same indices restores the order.
        if ((swapIndex = answerOrder[backgroundIndex][entryIndex]) == 0) {
            return;
        }
        String temp = this.choices[backgroundIndex][entryIndex][0];
        this.choices[backgroundIndex][entryIndex][0] = this.choices[backgroundIndex][entryIndex][swapIndex];
        this.choices[backgroundIndex][entryIndex][swapIndex] = temp;
    }

    private void selectQuestion() {
        // The spell is rounded down to a multiple of ten before randomInt(10) is added. For
        // example, spell 37 gives 30 + randomInt(10).
        this.entryIndex = this.playerSpells[this.activeIndex2] / 10 * 10 + this.randomInt(10);
        System.out.println(new StringBuffer().append("Question -> ").append(this.entryIndex));
    }

    private void setLevelColor(Graphics graphics) {
        switch (this.backgroundIndex) {
            case 0: {
                graphics.setColor(254, 85, 205);
                return;
            }
            case 1: {
                graphics.setColor(96, 242, 31);
                return;
            }
            case 2: {
                graphics.setColor(255, 223, 16);
                return;
            }
            case 3: {
                // This case falls into default, which only breaks. Any other backgroundIndex
                // leaves the colour unchanged.
                graphics.setColor(0, 153, 255);
            }
            default:
                break;
        }
    }

    private void drawPointerMarker(Graphics graphics, int frame, int state) {
        int top = this.screenHeight - footerHeight - 12;
        // Both triangles centre on column (screenWidth >> 1) - 1. With screenWidth 176 the upper
        // one runs from x 87 width 1 down to x 83 width 9, and the lower one from x 83 width 9
        // down to x 87 width 1.
        int midX = (this.screenWidth >> 1) - 1;
        int halfW = 1;
        graphics.setColor(backgroundColors[this.backgroundIndex]);
        // The footer strip and the 12 pixels above it are repainted in the level colour first, so
        // a marker hidden this frame does not leave last frame's marker on screen.
        graphics.fillRect(0, top, this.screenWidth, footerHeight + 12);
        graphics.setColor(0);
        if (frame < textTop) {
            int row = 0;
            while (row < 5) {
                // Each row is two pixels wider and one pixel lower, so the five rows form a
                // triangle pointing up.
                graphics.fillRect(midX, top, halfW, 1);
                ++row;
                --midX;
                ++top;
                halfW += 2;
            }
        }
        int baseX = (this.screenWidth >> 1) - 5;
        int segmentW = 9;
        int baseY = this.screenHeight - footerHeight - 6;
        if (state > this.screenHeight - footerHeight - 13) {
            int rowB = 0;
            while (rowB < 5) {
                // Rows shrink by two pixels while moving down, so the tip of this downward
                // triangle ends at screenHeight - footerHeight - 2.
                graphics.fillRect(baseX, baseY, segmentW, 1);
                ++rowB;
                ++baseX;
                ++baseY;
                segmentW -= 2;
            }
        }
    }

    private void drawEntityFrame(Graphics graphics, boolean flag) {
        int rawCount;
        // The count is capped at 3 to match the three labels and icons. It must be at least 1,
        // because labels[shown - 1] is out of range for 0.
        int shown = (rawCount = flag ? this.playerPositionsX[this.activeIndex2] : this.failCounts[this.activeIndex2]) > 3 ? 3 : rawCount;
        if (flag) {
            String[] labels = new String[]{"Two More", "One More", "Mini Game:"};
            String[] miniGames = new String[]{"Follow the Light!", "Traffic!", "Bounce!", "Match 3!"};
            // Shift binds looser than subtraction, so the whole leftover height is halved. The
            // block is 15 pixels per text line plus an icon row of bonusSizes[3] + 4.
            int y = this.screenHeight - 15 * (shown >= 3 ? 3 : 2) - bonusSizes[3] - 4 >> 1;
            int x = this.screenWidth - this.measureTextWidth("Correct!", (byte) 0) >> 1;
            y += 15;
            this.drawWrappedText(graphics, "Correct!", x, y, 0, (byte) 0);
            y += 15;
            int labelX = this.screenWidth - this.measureTextWidth(labels[shown - 1], (byte) 0) >> 1;
            this.drawWrappedText(graphics, labels[shown - 1], labelX, y, 0, (byte) 0);
            if (shown >= 3) {
                y += 15;
                // miniGames has four entries, so backgroundIndex must be 0 to 3 here.
                int miniX = this.screenWidth - this.measureTextWidth(miniGames[this.backgroundIndex], (byte) 0) >> 1;
                this.drawWrappedText(graphics, miniGames[this.backgroundIndex], miniX, y, 0, (byte) 0);
            }
            int iconY = y + (bonusSizes[3] + 4);
            // Three icons with two 8-pixel gaps make a row 3 * bonusSizes[2] + 16 wide, centred on
            // screen.
            int iconX = this.screenWidth - (16 + bonusSizes[2] * 3) >> 1;
            int iconIndex = 0;
            while (iconIndex < 3) {
                if (iconIndex < shown) {
                    this.drawSpriteAligned(graphics, this.bulletImage, iconX, iconY, (byte) 1, (byte) 4, bonusSizes);
                }
                // Every slot gets its frame, shifted by one pixel, but only the first shown slots
                // also get the filled icon.
                this.drawSpriteAligned(graphics, this.bulletImage, iconX - 1, iconY + 1, (byte) 1, (byte) 4, cardRects[0]);
                ++iconIndex;
                iconX += bonusSizes[2] + 8;
            }
        } else {
            int baseY = 0;
            int baseX = 0;
            switch (finishScore) {
                case 0: {
                    String[] labels = new String[]{"1 Wrong", "2 Wrong", "3 Wrong"};
                    int textY = this.screenHeight - 15 - brickSizes[0][3] - 8 >> 1;
                    int textX = this.screenWidth - this.measureTextWidth(labels[shown - 1], (byte) 0) >> 1;
                    textY += 15;
                    this.drawWrappedText(graphics, labels[shown - 1], textX, textY, 0, (byte) 0);
                    int iconY2 = textY + 8;
                    int iconX2 = this.screenWidth - (brickSizes[0][2] * 3 + 16) >> 1;
                    int iconIndex2 = 0;
                    while (iconIndex2 < 3) {
                        if (iconIndex2 < shown) {
                            this.drawSpriteAligned(graphics, this.bulletImage, iconX2, iconY2, (byte) 1, (byte) 3, brickSizes[0]);
                        }
                        this.drawSpriteAligned(graphics, this.bulletImage, iconX2 - 1, iconY2 - 1, (byte) 1, (byte) 3, cardRects[1]);
                        ++iconIndex2;
                        iconX2 += brickSizes[0][2] + 8;
                    }
                    break;
                }
                case 1: {
                    // This case shows the lines built by wrapAnswerText, centred vertically at 15
                    // pixels per line.
                    int size = this.itemList.size();
                    int lineY = this.screenHeight - size * 15 >> 1;
                    lineY += 15;
                    int lineIndex = 0;
                    while (lineIndex < size) {
                        int lineX = this.screenWidth - this.measureTextWidth((String) this.itemList.elementAt(lineIndex), (byte) 0) >> 1;
                        this.drawWrappedText(graphics, (String) this.itemList.elementAt(lineIndex), lineX, lineY, 0, (byte) 0);
                        ++lineIndex;
                        lineY += 15;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void resetRoundState() {
        this.lockTimer = 0;
        this.hasBonus = false;
        this.finishTick = 0;
    }

    // Drops whatever reward is left over from a minigame or "Pick one!".
    private void clearDialog() {
        this.pickOneAction = 0;
        this.miniGameAction = 0;
    }

    // Leaves the tutorial for the intro, which then starts a new game.
    private void endQuestions() {
        this.setScene((byte) 4, this.scene);
    }

    private void initBackgroundImage() {
        // Map images are numbered from 1, so mapIndex 0 loads /map1.png.
        this.backgroundImage = this.loadImage(String.valueOf(new StringBuffer("/map").append(this.mapIndex + 1).append(".png")));
    }

    private void drawBoardTiles(Graphics graphics) {
        int selected = this.choiceIndex;
        int x = 0;
        int index = 0;
        while (index < colorMode) {
            int clipX = x - cardColumns;
            int clipY = this.screenHeight - footerHeight;
            graphics.setClip(clipX, clipY, fieldLimit, footerHeight);
            // clipRect intersects with the clip just set, so the effective clip is exactly this
            // rectangle.
            graphics.clipRect(clipX, clipY, fieldLimit, footerHeight);
            // The whole sheet is drawn shifted by the frame's offset so only the wanted region
            // shows through the clip. Anchor 20 is TOP | LEFT.
            graphics.drawImage(this.buttonImage, clipX - fieldOrigin, clipY - cardRanges[this.backgroundIndex][selected], 20);
            int cardW = cardSize[index];
            int spacing = cardSpacing;
            int contentX = clipX + (fieldLimit - cardW >> 1);
            int contentY = clipY + (footerHeight - spacing >> 1);
            // The first tile's clip is two pixels taller than the others.
            graphics.setClip(contentX, contentY, cardW, spacing + (index == 0 ? 2 : 0));
            graphics.clipRect(contentX, contentY, cardW, spacing + (index == 0 ? 2 : 0));
            graphics.drawImage(this.buttonImage, contentX - cardFrames[index][selected][0], contentY - cardFrames[index][selected][1], 20);
            x += fieldLimit - cardColumns;
            ++index;
            // Adjacent tiles alternate between frame sets 0 and 1, so selected must start as 0 or
            // 1 to stay a valid index into cardRanges and cardFrames.
            selected = 1 - selected;
        }
        // The full-screen clip is restored so later drawing is not cut to the last tile.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
    }

    // ========================================================================
    // Level Management
    // ========================================================================
    private void startNewGame() {
        // The old save is removed before any new state is built.
        this.deleteSaveGame();
        this.currentTick = 0;
        this.clearUsedEntries();
        // Asking a question exchanges its answers in place, so each game starts from the
        // questions as written, in step with its new answerOrder.
        this.loadQuestions();
        this.randomizeAnswerOrder();
        this.mapIndex = this.randomInt(6);
        this.buildMap();
        this.initDice();
        this.dumpArray(this.diceQueue, "==  Array _diceQ  ==", true);
        this.activeIndex2 = 0;
        this.initRoundArrays();
        this.initAnts();
        this.initFlashes();
        this.resetBullet();
        this.initBrooms();
        // All timers are copied from currentTick after the init calls, so they start from the same
        // tick.
        this.baseTick = this.currentTick;
        this.setSplashState(12);
        this.capValue = this.currentTick;
        this.animationPhase = this.currentTick;
        this.lastTick = this.currentTick;
        this.breathTimer = this.currentTick;
        this.initBackgroundImage();
        this.finished = true;
        this.playSound((byte) 5, this.scene);
    }

    private void resumeLevel() {
        // When endFlag is set nothing is reloaded, but the sound below still plays.
        if (!this.endFlag) {
            this.currentTick = 0;
            // Unlike startNewGame, the map, dice and round arrays are not rebuilt here. Only
            // slots, arrows, bullets and timers are reset around reading the save.
            this.clearUsedEntries();
            this.randomizeAnswerOrder();
            this.loadSaveGame();
            this.initAnts();
            this.initFlashes();
            this.resetBullet();
            this.baseTick = this.currentTick;
            this.setSplashState(12);
            this.capValue = this.currentTick;
            this.animationPhase = this.currentTick;
            this.lastTick = this.currentTick;
            this.breathTimer = this.currentTick;
            this.initBackgroundImage();
        }
        this.playSound((byte) 5, this.scene);
    }

    private void initRoundArrays() {
        this.paused = false;
        this.hideHud = false;
        this.pickOneAction = 0;
        this.miniGameAction = 0;
        this.currentValue = 0;
        this.actionLocked = false;
        // Every per-player array is reallocated with playerCount entries. With zero players they
        // are empty and the loop does nothing.
        this.playerLives = new int[this.playerCount];
        this.targetX2 = new int[this.playerCount];
        this.targetY = new int[this.playerCount];
        this.playerPositionsX = new int[this.playerCount];
        this.failCounts = new int[this.playerCount];
        this.entityKind = new int[this.playerCount];
        this.entitySubStates = new int[this.playerCount];
        this.ceilingTiles = new int[this.playerCount];
        this.lastFrameTick = new int[this.playerCount];
        this.bobPhase = new int[this.playerCount];
        this.playerRanks = new int[this.playerCount];
        this.holdTimes = new int[this.playerCount];
        this.hasVariant = new boolean[this.playerCount];
        this.endTimes = new int[this.playerCount];
        this.childIndex = new int[this.playerCount];
        this.overlayPlaying = new boolean[this.playerCount];
        this.scores = new int[this.playerCount];
        this.playerSpells = new int[this.playerCount];
        this.bodyWidths = new int[this.playerCount];
        this.moveDirection = new int[this.playerCount];
        this.facingLeft = new boolean[this.playerCount];
        int i = 0;
        while (i < this.playerCount) {
            this.playerPositionsX[i] = 0;
            this.failCounts[i] = 0;
            this.setPlayerState(i, 8, 14);
            this.bobPhase[i] = 0;
            this.lastFrameTick[i] = this.currentTick;
            this.hasVariant[i] = false;
            this.holdTimes[i] = 0;
            this.playerRanks[i] = this.currentTick;
            this.overlayPlaying[i] = false;
            this.childIndex[i] = 0;
            this.endTimes[i] = this.currentTick;
            this.scores[i] = 0;
            // ceilingTiles run in reverse player order; for example, three players get 2, 1, 0.
            this.ceilingTiles[i] = this.playerCount - (i + 1);
            // bodyWidths must be set before countStepsBefore and the bodyTargets lookups that index with
            // it.
            this.bodyWidths[i] = 0;
            this.playerSpells[i] = this.countStepsBefore(this.bodyWidths[i]);
            // moveDirection[i] = i selects a row of knockbackOffsets, so that table needs a row
            // per player. Each target is the shared start cell plus that player's own offset.
            this.moveDirection[i] = i;
            this.targetX2[i] = this.bodyTargets[this.bodyWidths[i]][0] + BewitchedCanvas.knockbackOffsets[this.moveDirection[i]][0];
            this.targetY[i] = this.bodyTargets[this.bodyWidths[i]][1] + BewitchedCanvas.knockbackOffsets[this.moveDirection[i]][1];
            this.facingLeft[i] = true;
            ++i;
        }
    }


    private int antCount;

    public static int magic;
    private int diceValue;

    public static int[] tagMap;

    private int[] animSlots;

    private int[][] bodyPoints = null;
    private int scaleY;

    private int checkInterval;

    /**
     * Path points of a map as { x, y, item code }; -1 marks a point without an item.
     */
    private void loadMapPoints( int aMapNo ){
        if( aMapNo == 0 ){
            // Each path ends at a point carrying 0x5000.
            bodyPoints = new int[][]{
                 {145,190,-1},
                 {138,190,-1},
                 {130,191,-1},
                 {123,191,-1},
                 {117,191,-1},
                 {110,190, 0x1300},
                 {101,189,-1},
                 {93,188,-1},
                 {83,187, 0x1300},
                 {74,185,-1},
                 {66,184,-1},
                 {57,181, 0x1300},
                 {49,179,-1},
                 {43,177,-1},
                 {35,173, 0x1300},
                 {29,170,-1},
                 {24,165,-1},
                 {21,160, 0x1300},
                 {26,156,-1},
                 {32,154,-1},
                 {41,153, 0x1300},
                 {50,154,-1},
                 {57,156,-1},
                 {66,156, 0x1300},
                 {75,158,-1},
                 {82,158,-1},
                 {89,156,-1},
                 {94,148, 0x1300},
                 {94,142,-1},
                 {91,138,-1},
                 {86,135,-1},
                 {79,132,-1},
                 {70,130, 0x1200},
                 {62,130,-1},
                 {54,130,-1},
                 {49,130,-1},
                 {43,129, 0x2000},
                 {36,129,-1},
                 {29,129,-1},
                 {23,128,-1},
                 {16,125, 0x1200},
                 {11,121,-1},
                 {10,116,-1},
                 {13,111,-1},
                 {18,108,-1},
                 {24,106, 0x1200},
                 {32,106,-1},
                 {39,107,-1},
                 {48,108, 0x1200},
                 {55,110,-1},
                 {61,111,-1},
                 {66,112,-1},
                 {73,114, 0x1200},
                 {81,115,-1},
                 {87,116,-1},
                 {96,117, 0x1200},
                 {103,119,-1},
                 {109,121,-1},
                 {116,122, 0x4001},
                 {123,123,-1},
                 {129,123,-1},
                 {136,124, 0x1200},
                 {144,124,-1},
                 {150,123,-1},
                 {156,120, 0x1200},
                 {162,118,-1},
                 {166,115,-1},
                 {169,111,-1},
                 {169,106,-1},
                 {168,101,-1},
                 {165,97, 0x1200},
                 {160,93,-1},
                 {156,90,-1},
                 {151,88,-1},
                 {146,86, 0x1200},
                 {139,84,-1},
                 {133,84,-1},
                 {128,84,-1},
                 {121,84, 0x1200},
                 {114,84,-1},
                 {108,84,-1},
                 {102,84,-1},
                 {95,85, 0x1200},
                 {87,85,-1},
                 {81,85,-1},
                 {73,86, 0x1200},
                 {66,85,-1},
                 {60,85,-1},
                 {52,85, 0x1200},
                 {45,84,-1},
                 {39,83,-1},
                 {32,81, 0x1200},
                 {26,78,-1},
                 {21,75,-1},
                 {18,72, 0x1200},
                 {20,67,-1},
                 {22,62,-1},
                 {25,57, 0x1200},
                 {31,55,-1},
                 {37,53,-1},
                 {43,52, 0x1200},
                 {51,52,-1},
                 {58,52,-1},
                 {65,52, 0x1200},
                 {73,52,-1},
                 {82,53,-1},
                 {92,52, 0x3001},
                 {101,56,-1},
                 {108,59,-1},
                 {115,61,-1},
                 {122,62, 0x1200},
                 {129,62,-1},
                 {135,62,-1},
                 {142,63, 0x1100},
                 {149,62,-1},
                 {155,60,-1},
                 {160,57, 0x1100},
                 {165,54,-1},
                 {169,49,-1},
                 {170,44,-1},
                 {169,39,-1},
                 {166,34,-1},
                 {163,30, 0x4002},
                 {156,27,-1},
                 {150,25,-1},
                 {143,24, 0x1100},
                 {136,24,-1},
                 {131,24,-1},
                 {125,25,-1},
                 {120,25, 0x2000},
                 {113,25,-1},
                 {108,25,-1},
                 {103,25,-1},
                 {98,26, 0x1100},
                 {91,27,-1},
                 {85,28,-1},
                 {79,28, 0x1100},
                 {73,29,-1},
                 {67,30,-1},
                 {60,30, 0x1100},
                 {53,31,-1},
                 {48,31,-1},
                 {42,31, 0x1100},
                 {36,31,-1},
                 {31,31,-1},
                 {27,28,-1},
                 {25,24,-1},
                 {25,23, 0x5000}
            };
        }
        else if( aMapNo == 1 || aMapNo == 2 ){
            // Maps 1 and 2 share this path.
            bodyPoints = new int[][]{
                 {130,191,-1},
                 {123,193,-1},
                 {115,194,-1},
                 {108,194,-1},
                 {102,194,-1},
                 {95,194, 0x1300},
                 {86,195,-1},
                 {81,195,-1},
                 {75,194,-1},
                 {67,191, 0x1300},
                 {59,190,-1},
                 {54,188,-1},
                 {48,186,-1},
                 {43,182, 0x1300},
                 {36,178,-1},
                 {33,175,-1},
                 {30,172,-1},
                 {25,166, 0x1300},
                 {20,159,-1},
                 {18,155,-1},
                 {16,151,-1},
                 {12,143, 0x1300},
                 {10,131,-1},
                 {9,122, 0x1300},
                 {7,115,-1},
                 {7,110,-1},
                 {7,105,-1},
                 {8,97, 0x1300},
                 {8,89,-1},
                 {9,83,-1},
                 {10,78,-1},
                 {12,71, 0x1300},
                 {14,64,-1},
                 {18,57,-1},
                 {23,49, 0x1200},
                 {30,43,-1},
                 {36,38,-1},
                 {43,33, 0x1200},
                 {50,30,-1},
                 {56,27,-1},
                 {63,23,-1},
                 {70,24, 0x1200},
                 {77,22,-1},
                 {85,21,-1},
                 {93,21,-1},
                 {102,23, 0x1200},
                 {110,25,-1},
                 {118,27,-1},
                 {126,30,-1},
                 {134,34, 0x1200},
                 {139,40,-1},
                 {144,45,-1},
                 {150,51,-1},
                 {156,57, 0x1200},
                 {159,64,-1},
                 {162,71,-1},
                 {166,82, 0x1200},
                 {167,91,-1},
                 {168,100,-1},
                 {167,109, 0x1200},
                 {166,117,-1},
                 {164,122,-1},
                 {162,126,-1},
                 {158,134, 0x4001},
                 {153,141,-1},
                 {149,146,-1},
                 {145,150,-1},
                 {141,154, 0x1200},
                 {135,159,-1},
                 {129,163,-1},
                 {123,167,-1},
                 {116,170, 0x1200},
                 {108,172,-1},
                 {102,173,-1},
                 {95,174,-1},
                 {87,174, 0x1200},
                 {80,172,-1},
                 {74,170,-1},
                 {67,166,-1},
                 {62,163, 0x2000},
                 {54,156,-1},
                 {49,151,-1},
                 {45,146,-1},
                 {41,139, 0x1200},
                 {37,133,-1},
                 {35,127,-1},
                 {32,120,-1},
                 {31,114, 0x1200},
                 {29,107,-1},
                 {29,101,-1},
                 {29,95,-1},
                 {31,89, 0x1200},
                 {33,82,-1},
                 {35,76,-1},
                 {38,71,-1},
                 {42,66, 0x1200},
                 {46,60,-1},
                 {51,55,-1},
                 {56,51,-1},
                 {62,48, 0x1200},
                 {68,45,-1},
                 {74,43,-1},
                 {84,42,-1},
                 {95,44, 0x2000},
                 {102,47,-1},
                 {110,49,-1},
                 {117,52,-1},
                 {124,56, 0x1200},
                 {129,62,-1},
                 {133,68,-1},
                 {135,73,-1},
                 {135,80, 0x1200},
                 {137,85,-1},
                 {137,92,-1},
                 {137,100,-1},
                 {135,107, 0x1200},
                 {134,114,-1},
                 {132,121,-1},
                 {128,128,-1},
                 {124,133,-1},
                 {120,135, 0x3001},
                 {116,143,-1},
                 {111,147,-1},
                 {105,150,-1},
                 {98,152,-1},
                 {89,149, 0x1100},
                 {81,146,-1},
                 {75,143,-1},
                 {69,139,-1},
                 {63,133, 0x1100},
                 {59,127,-1},
                 {55,121,-1},
                 {53,115,-1},
                 {52,110,-1},
                 {50,104, 0x4002},
                 {50,98,-1},
                 {50,91,-1},
                 {52,83,-1},
                 {55,77, 0x1100},
                 {59,72,-1},
                 {64,68,-1},
                 {70,64,-1},
                 {78,62, 0x1100},
                 {85,62,-1},
                 {92,62,-1},
                 {100,65,-1},
                 {106,67, 0x1100},
                 {111,73,-1},
                 {116,79,-1},
                 {118,87,-1},
                 {118,93, 0x1100},
                 {118,100,-1},
                 {116,106,-1},
                 {112,112,-1},
                 {108,117,-1},
                 {103,120, 0x1100},
                 {97,124,-1},
                 {91,124,-1},
                 {85,122,-1},
                 {80,117,-1},
                 {76,111, 0x1100},
                 {73,103,-1},
                 {74,98,-1},
                 {78,93,-1},
                 {84,92,-1},
                 {91,94, 0x5000}
            };
        }
        else if( aMapNo == 3 || aMapNo == 5 ){
            // Maps 3 and 5 share this path.
            bodyPoints = new int[][]{
                 {162,192,-1},
                 {155,193,-1},
                 {148,194,-1},
                 {141,195,-1},
                 {134,196,-1},
                 {127,196, 0x1300},
                 {120,195,-1},
                 {114,193,-1},
                 {107,191,-1},
                 {100,189, 0x1300},
                 {92,188,-1},
                 {86,187,-1},
                 {81,186,-1},
                 {75,185, 0x1300},
                 {68,185,-1},
                 {62,185,-1},
                 {57,184,-1},
                 {49,182, 0x1300},
                 {41,182,-1},
                 {36,182,-1},
                 {31,181,-1},
                 {25,179, 0x1300},
                 {19,176,-1},
                 {16,172,-1},
                 {14,167,-1},
                 {13,161, 0x1300},
                 {16,155,-1},
                 {20,152,-1},
                 {25,150,-1},
                 {32,150, 0x1300},
                 {38,150,-1},
                 {42,151,-1},
                 {46,151,-1},
                 {51,152,-1},
                 {57,153, 0x1300},
                 {63,154,-1},
                 {69,155,-1},
                 {74,156,-1},
                 {82,157, 0x1200},
                 {88,159,-1},
                 {93,160,-1},
                 {99,161,-1},
                 {106,162, 0x1200},
                 {112,163,-1},
                 {117,164,-1},
                 {122,164,-1},
                 {130,164, 0x1200},
                 {137,162,-1},
                 {141,158,-1},
                 {143,154,-1},
                 {144,149,-1},
                 {144,143, 0x1200},
                 {140,138,-1},
                 {137,135,-1},
                 {133,133,-1},
                 {129,131,-1},
                 {122,130, 0x1200},
                 {115,130,-1},
                 {110,129,-1},
                 {105,129,-1},
                 {100,129, 0x1200},
                 {94,129,-1},
                 {89,129,-1},
                 {84,129,-1},
                 {79,129, 0x4001},
                 {72,129,-1},
                 {66,129,-1},
                 {58,129, 0x1200},
                 {51,129,-1},
                 {44,129,-1},
                 {37,128, 0x1200},
                 {30,127,-1},
                 {25,125,-1},
                 {20,122,-1},
                 {16,116, 0x2000},
                 {13,110,-1},
                 {14,104,-1},
                 {18,100,-1},
                 {23,95,-1},
                 {33,94, 0x1200},
                 {41,93,-1},
                 {46,93,-1},
                 {52,93,-1},
                 {58,95, 0x1200},
                 {64,95,-1},
                 {70,96,-1},
                 {76,97,-1},
                 {84,99, 0x1200},
                 {91,101,-1},
                 {96,102,-1},
                 {102,103,-1},
                 {109,104,-1},
                 {115,105, 0x2000},
                 {122,106,-1},
                 {129,107,-1},
                 {136,107, 0x1200},
                 {145,107,-1},
                 {151,106,-1},
                 {157,104, 0x1200},
                 {162,99,-1},
                 {164,95,-1},
                 {165,90,-1},
                 {165,84, 0x1200},
                 {161,79,-1},
                 {157,76,-1},
                 {151,74,-1},
                 {145,74, 0x1200},
                 {137,74,-1},
                 {131,74,-1},
                 {125,74,-1},
                 {118,74, 0x1200},
                 {112,75,-1},
                 {107,76,-1},
                 {101,76,-1},
                 {93,77, 0x1200},
                 {85,78,-1},
                 {80,79,-1},
                 {74,79,-1},
                 {67,79, 0x1200},
                 {59,80,-1},
                 {54,80,-1},
                 {48,80,-1},
                 {41,78, 0x1200},
                 {34,75,-1},
                 {30,72,-1},
                 {27,68,-1},
                 {24,62, 0x1100},
                 {27,55,-1},
                 {30,51,-1},
                 {35,47,-1},
                 {42,44, 0x1100},
                 {49,43,-1},
                 {54,42,-1},
                 {61,42,-1},
                 {69,43, 0x1100},
                 {78,43,-1},
                 {84,44,-1},
                 {90,45,-1},
                 {98,46,-1},
                 {105,46, 0x3001},
                 {112,47,-1},
                 {119,48,-1},
                 {125,48,-1},
                 {131,48,-1},
                 {137,48, 0x1100},
                 {144,48,-1},
                 {151,46,-1},
                 {155,43,-1},
                 {159,37, 0x4002},
                 {156,31,-1},
                 {152,27,-1},
                 {147,24,-1},
                 {142,23,-1},
                 {135,22, 0x1100},
                 {128,22,-1},
                 {121,22,-1},
                 {114,22,-1},
                 {106,22, 0x1100},
                 {98,23,-1},
                 {92,24,-1},
                 {86,24,-1},
                 {79,25, 0x1100},
                 {71,26,-1},
                 {65,27,-1},
                 {60,27,-1},
                 {53,27, 0x1100},
                 {43,28,-1},
                 {35,27,-1},
                 {30,24,-1},
                 {25,21,-1},
                 {25,21, 0x5000}
            };
        }
        else if( aMapNo == 4 ){
            bodyPoints = new int[][]{
                 {140,184,-1},
                 {148,178,-1},
                 {153,172,-1},
                 {157,166,-1},
                 {161,159,-1},
                 {161,151, 0x1300},
                 {161,143,-1},
                 {162,137,-1},
                 {162,131,-1},
                 {162,124, 0x1300},
                 {161,117,-1},
                 {161,111,-1},
                 {161,106,-1},
                 {160,100, 0x1300},
                 {159,93,-1},
                 {157,87,-1},
                 {156,82,-1},
                 {155,75, 0x1300},
                 {152,68,-1},
                 {150,63,-1},
                 {148,58,-1},
                 {145,54, 0x1300},
                 {141,49,-1},
                 {136,44,-1},
                 {132,39,-1},
                 {129,35, 0x2000},
                 {123,33,-1},
                 {117,31,-1},
                 {111,30,-1},
                 {104,30, 0x1300},
                 {97,29,-1},
                 {91,29,-1},
                 {85,29,-1},
                 {78,30, 0x1300},
                 {71,31,-1},
                 {65,33,-1},
                 {60,35,-1},
                 {54,38, 0x1300},
                 {46,41,-1},
                 {41,44,-1},
                 {37,48,-1},
                 {33,54, 0x1200},
                 {27,61,-1},
                 {23,67,-1},
                 {20,75, 0x1200},
                 {18,82,-1},
                 {16,88,-1},
                 {15,94,-1},
                 {14,100, 0x1200},
                 {14,108,-1},
                 {14,115,-1},
                 {14,122, 0x4001},
                 {16,129,-1},
                 {18,136,-1},
                 {21,145, 0x1200},
                 {24,152,-1},
                 {27,157,-1},
                 {30,162,-1},
                 {35,168, 0x1200},
                 {41,174,-1},
                 {46,178,-1},
                 {52,181,-1},
                 {57,183, 0x1200},
                 {63,185,-1},
                 {70,186,-1},
                 {76,187,-1},
                 {83,187, 0x1200},
                 {91,187,-1},
                 {97,185,-1},
                 {103,183,-1},
                 {110,180, 0x1200},
                 {116,177,-1},
                 {120,173,-1},
                 {125,168,-1},
                 {129,163, 0x1200},
                 {132,157,-1},
                 {133,151,-1},
                 {134,146,-1},
                 {135,140, 0x1200},
                 {136,133,-1},
                 {136,127,-1},
                 {136,122,-1},
                 {136,116, 0x1200},
                 {136,109,-1},
                 {135,103,-1},
                 {133,97,-1},
                 {129,92, 0x1200},
                 {124,89,-1},
                 {117,92,-1},
                 {114,99,-1},
                 {114,107, 0x1200},
                 {112,114,-1},
                 {112,120,-1},
                 {112,128, 0x1200},
                 {111,135,-1},
                 {109,141,-1},
                 {107,148, 0x1200},
                 {104,153,-1},
                 {100,157,-1},
                 {96,160,-1},
                 {90,161, 0x1200},
                 {82,161,-1},
                 {76,161,-1},
                 {70,160, 0x2000},
                 {65,158,-1},
                 {61,155,-1},
                 {57,151,-1},
                 {53,146,-1},
                 {48,141, 0x1200},
                 {44,135,-1},
                 {42,131,-1},
                 {41,127,-1},
                 {39,121, 0x1200},
                 {38,114,-1},
                 {38,107,-1},
                 {38,100, 0x1200},
                 {39,93,-1},
                 {41,86,-1},
                 {44,80, 0x1100},
                 {48,74,-1},
                 {53,69,-1},
                 {58,64, 0x1100},
                 {63,59,-1},
                 {68,56,-1},
                 {73,55,-1},
                 {78,55, 0x1100},
                 {85,54,-1},
                 {91,54,-1},
                 {97,55,-1},
                 {103,57,-1},
                 {109,60, 0x3001},
                 {110,66,-1},
                 {109,72,-1},
                 {105,77,-1},
                 {100,81,-1},
                 {92,82, 0x1100},
                 {84,82,-1},
                 {78,83,-1},
                 {71,86, 0x1100},
                 {65,91,-1},
                 {61,96,-1},
                 {58,103, 0x4002},
                 {58,109,-1},
                 {59,116,-1},
                 {62,122, 0x1100},
                 {68,125,-1},
                 {75,125,-1},
                 {82,123, 0x1100},
                 {85,118,-1},
                 {88,112,-1},
                 {91,107, 0x1100},
                 {86,100,-1},
                 {81,94,-1},
                 {74,87,-1},
                 {69,81,-1},
                 {64,76,-1},
                 {60,70,-1},
                 {56,64,-1},
                 {51,58,-1},
                 {48,51,-1},
                 {44,44,-1},
                 {40,36,-1},
                 {36,30,-1},
                 {32,27,-1},
                 {28,23, 0x5000}
            };
        }
        else bodyPoints = null;
        // A new array is built on each call, so every y is shifted by 12 exactly once. The first
        // point of map 0, (145,190), ends at (145,202).
        if( bodyPoints != null ) for( int i =0 ; i < bodyPoints.length; i++ ) bodyPoints[ i ][ 1 ] += 12;
    }

    /**
     * Resolves the item codes of the current map's path into __tmpParts, fills animSlots and
     * animIndex, and returns animSlots. Throws IllegalArgumentException when the faces run out or
     * when a 0x40nn item's position is not found in bonusTable.
     */
    private int[] buildMap() throws IllegalArgumentException{

        int[] map = new int[]{ 0x1001,0x1002,0x1003,0x1004 };
        for( int j = 0; j < map.length; j++ ){
            int r;
            while( ( r = randomInt( map.length ) ) == j );

            int tmp = map[ j ];
            map[ j ] = map[ r ];
            map[ r ] = tmp;
        }

        int[] asset_faces = new int[]{ 0x2001,0x2003,0x2004,0x2005 };
        Vector aFaces = new Vector( asset_faces.length );

        // The four face codes that 0x2000 items draw from.
        for( int i = 0; i < asset_faces.length; i++ )
            aFaces.addElement( new Integer( asset_faces[ i ] ) );

        Vector aStrips  = new Vector();
        Vector episodes = new Vector();
        Vector indexes  = new Vector();

        int   counter =0;
        // Reset so that antCount counts only the 0x3000 items of this map.
        antCount = 0;

        loadMapPoints( mapIndex );
        // The copy lets item codes be rewritten without changing bodyPoints. mapIndex must be 0 to
        // 5, since loadMapPoints leaves bodyPoints null for any other number.
        bodyTargets = new int[ bodyPoints.length ][];

        // running index over the points that carry an item
        int itemIndex = 0;

        for( int i =0 ; i < bodyTargets.length; i++ ){
            bodyTargets[ i ] = new int[ bodyPoints[ i ].length ];
            System.arraycopy( bodyPoints[ i ],0, bodyTargets[ i ],0, bodyTargets[ i ].length );

            if( bodyTargets[ i ][ 2 ] != -1 ){
                int m = maskHighNibble( bodyTargets[ i ][ 2 ] );

                switch( m ){
                    case 0x1000 :
                        bodyTargets[ i ][ 2 ] = m | maskMidNibble( bodyTargets[ i ][ 2 ] ) | map[ counter ];
                        // counter picks the map entry for the next 0x1000 item and must stay below
                        // map.length.
                        counter = wrapNext( counter, map.length );
                    break;
                    // Each 0x2000 item takes a face code at random and removes it, so no face
                    // repeats on a map. A map with more than four such items throws.
                    case 0x2000 : {
                        if( aFaces.size() == 0 )
                            throw new IllegalArgumentException("FACE bullet exhaustion for map !!");
                        int r = randomInt( aFaces.size() );
                        Integer  fd = (Integer )aFaces.elementAt( r );
                        aFaces.removeElementAt( r );
                        aStrips.addElement( fd );
                        bodyTargets[ i ][ 2 ] = m | fd.intValue();
                    break;
                    }
                    // 0x3000 items are only counted; their code is kept as written.
                    case 0x3000 :
                        antCount++;
                    break;
                    // Stores the item's position and its raw code as a pair; the pairs are
                    // resolved against bonusTable after the loop.
                    case 0x4000 :
                        episodes.addElement( new Integer( itemIndex ) );
                        episodes.addElement( new Integer( bodyTargets[ i ][ 2 ] ) );
                    break;
                    default:
                    break;
                }
                // itemIndex and indexes grow together, so itemIndex is the position this item gets
                // in _map.
                itemIndex++;
                // Holds the code after the switch, so _map carries the resolved codes.
                indexes.addElement( new Integer( bodyTargets[ i ][ 2 ] ) );
            }
        }

        int[] _map = new int[ indexes.size() ];

        for( int  i =0; i < _map.length; i++ )
            _map[ i ] = ((Integer )indexes.elementAt( i )).intValue();

        dumpArray( _map , "==  Array _map  ==", true );

        // Face codes in the order they were drawn along the path.
        animSlots =new int[ aStrips.size() ];

        for( int i =0; i < animSlots.length; i++ )
            animSlots[ i ] = ((Integer )aStrips.elementAt( i )).intValue();

        // episodes holds pairs, so the slot count is half its size. Each map carries one 0x4001
        // and one 0x4002 point, which gives two slots. Each 0x40nn code must map to a distinct
        // slot below that count.
        animIndex = new int[ episodes.size() >> 1 ];

        for( int i  = 0; i < episodes.size(); i+= 2 ){

            int animID    = ((Integer )episodes.elementAt( i     )).intValue();
            int monsterID = ((Integer )episodes.elementAt( i + 1 )).intValue();

            int m = getLowByte( monsterID ) -1;

            // -1 marks "not found", so the check below can tell a missing position apart from slot
            // 0.
            animIndex[ m ] = -1;

            // animIndex[m] becomes the index within this list at which the item's path position
            // appears.
            int[] epis = bonusTable[ mapIndex ][ m ];

            for( int j= 0; j < epis.length; j++ ){
                if( animID == epis[ j ] ){
                    animIndex[ m ] = j;
                    break;
                }
            }

            // A position absent from the table stops the build with an exception rather than
            // leaving -1 in animIndex.
            if( animIndex[ m ] < 0 ){
                String e
                 = "method initialMap( ): can't initial index of broom position for BROOM-ID: "+( m +1 );
                System.out.println( e );
                throw new IllegalArgumentException( e );
            }
        }
        return animSlots;
    }

    /**
     * Only 4, 7 and 14 are accepted. Any other value is printed and leaves diceSides unchanged.
     */
    private void setDiceState( int aState){
        switch( aState ){
            case 4:
            case 7:
            case 14:
                diceSides = aState;
            return;
            default:
                System.out.println("dice not support state -> "+aState );
            return;
        }
    }

    private void initDice(){

        // 9 never occurs in the queue, which holds only 1 to 3, so the first rollDice accepts its
        // first draw.
        diceValue = 9;
        // The queue is allocated once and refilled on each call.
        if( diceQueue == null )
            diceQueue = new int[ 90 ];

        for( int i  =0 ; i < diceQueue.length; i++ )
            diceQueue[ i ] =-1;

        // each of the three values is placed at most 30 times
        int[] len ={ 0,0,0 };
        for( int i = 0; i < diceQueue.length; i++ ){

            if( diceQueue[ i ] != -1 )
                continue;
            int r;
            // A value is redrawn once it has been placed 30 times. With 90 slots and three values,
            // each of 1, 2 and 3 ends up exactly 30 times, in random order.
            do  r = randomInt( len.length ); while( ++len[ r ] > 30 );

            diceQueue[ i ]= ( r +1 );
        }
        setDiceState( 14 );
    }

    /**
     * Allows 15 ticks before rollDice may move on to state 7.
     */
    private void startWaiting(){
        checkInterval = 15;
        // Starts the interval that rollDice measures.
        lastTick      = currentTick;
        setDiceState( 4 );
    }

    private void rollDice(){

        // The loop below redraws until the value differs from the previous one, so the same kind
        // never comes twice in a row. It ends only because the queue holds more than one distinct
        // value.
        int r;
        while(( r = diceQueue[ randomInt( diceQueue.length ) ] ) == diceValue );
        diceValue = r;

        // Switches to state 7 once checkInterval ticks have passed since lastTick. With lastTick
        // 100 and an interval of 15, that happens at currentTick 115 or later, and lastTick
        // restarts from there.
        if( currentTick - lastTick >= checkInterval ){
            lastTick = currentTick;
            setDiceState( 7 );
        }
    }

    /**
     * Starts stepping scores[activeIndex2] toward aFrozenScore, one step per updateScore call.
     */
    private void startScoreIncrease( int aFrozenScore ){
        currentValue  = aFrozenScore;
        // Integer division truncates, so the ramp takes about six updates: 100 to 160 gives a step
        // of 10. An upward gap under 6 gives a step of 0, and the first update then snaps to the
        // target.
        scaleY         = ( currentValue - scores[ activeIndex2 ] ) / 6;
        System.out.println("increaseScorePerLoop => "+scaleY );
        // Stays true until updateScore reaches the target.
        actionLocked     = true;
    }

    private void updateScore(){
        scores[ activeIndex2 ] += scaleY;
        // Clamps the overshoot. Going from 100 to 165 in steps of 10 reaches 170 on the seventh
        // update, which is then set to 165.
        if(( scaleY > 0 && scores[ activeIndex2 ] >= currentValue )
              || ( scaleY <= 0 && scores[ activeIndex2 ] <= currentValue )){
            scores[ activeIndex2 ] = currentValue;
            // Cleared so that a finished ramp leaves no pending target.
            currentValue = 0;
            // Only reaching the target clears the lock set in startScoreIncrease.
            actionLocked    = false;
        }
    }

   public static int globalSubState;
   public static int levelNumber;
   public boolean drawingMenu;
   private int baseTarget;
   private int dialogTick;
   private boolean isCapped;
   private int ladderX;
   private int ladderY;
   private int ladderTop;
   private int ladderBottom;
   private boolean blinkOn;
   private boolean chargeReady;
   private int blinkCount;
   private int blinkTick;
   private int blinkPeriod;
   private int diveDepth;
   private boolean bulletVisible;
   private boolean bulletBlink;
   private int bulletTarget;
   private int bulletPrevious;
   private int bulletTick;
   private boolean[] animActive;
   private int[] altIndex;
   private int[] animTick;
   private boolean[] antAlive;
   private boolean[] antHungry;
   private int[] animStep;
   private int[] antTargets;
   private int[] broomPrevStates;
   private int[] broomFrames;
   private int[] broomTicks;
   private int bodyMinY;
   private int bodyMaxY;

   /**
    * Only states 10 to 13 are stored; any other value is printed and airBubbles keeps its old
    * state.
    */
   private void setSplashState(int state) {
      switch (state) {
         case 10:
         case 11:
         case 12:
         case 13:
            this.airBubbles = state;
            break;
         default:
            System.out.println("splash not support state -> " + String.valueOf(state));
      }
   }

   private void startSplash() {
      this.diveDepth = 20;
      this.baseTick = this.currentTick;
      this.setSplashState(10);
   }

   /**
    * Grows diveDepth by 30 per tick until it covers both view sides. From the start value 20 with
    * a 176 by 208 view, that takes 7 ticks and ends at 230.
    */
   private void updateSplashUp() {
      if (this.currentTick - this.baseTick >= 1) {
         this.diveDepth += 30;
         if (this.diveDepth >= this.viewWidth && this.diveDepth >= this.viewHeight) {
            this.setSplashState(13);
         }

         this.baseTick = this.currentTick;
      }

   }

   private void finishSplash() {
      this.setSplashState(12);
   }

   /**
    * Shrinks by 30 per tick and switches to state 12 once below 20. From 230 that takes 8 ticks
    * and ends at -10, so diveDepth can go negative.
    */
   private void updateSplashDown() {
      if (this.currentTick - this.baseTick >= 1) {
         this.diveDepth -= 30;
         if (this.diveDepth < 20) {
            this.setSplashState(12);
         }

         this.baseTick = this.currentTick;
      }

   }

   /**
    * A paused game restarts the intro. Otherwise the code group of the active player's cell
    * decides: 4096 starts the level, 8192 hands the full code to setupLevel, and other groups do
    * nothing.
    */
   private void handleStoryState() {
      if (this.paused) {
         resetIntro();
      } else {
         switch (maskHighNibble(this.bodyTargets[this.bodyWidths[this.activeIndex2]][2])) {
            case 4096:
               nextQuestion();
               break;
            case 8192:
               setupLevel(this.bodyTargets[this.bodyWidths[this.activeIndex2]][2]);
         }
      }
   }

   private void initAnts() {
      this.antAlive = new boolean[this.antCount];
      this.antHungry = new boolean[this.antCount];
      this.animStep = new int[this.antCount];
      this.antTargets = new int[this.antCount];

      // Ant numbers are 1-based, as killAnt and spawnAnt take them; the slot is the number minus
      // 1.
      for (int ant = 1; ant <= this.antCount; ant++) {
         this.spawnAnt(ant);
      }
   }

   private void spawnAnt(int ant) {
      int slot = ant - 1;
      this.antAlive[slot] = true;
      this.antHungry[slot] = false;
      this.animStep[slot] = 0;
      this.antTargets[slot] = this.currentTick;
   }

   private void killAnt(int ant) {
      this.antAlive[ant - 1] = false;
   }

   /**
    * Each live ant idles for enemyFrameDelays ticks, then plays its enemyFrameSprites frames, each
    * held for the matching enemyFrameTimings entry. It returns to idle when the step wraps to 0.
    * All three tables are indexed by mapIndex and slot, so each map needs at least antCount rows.
    */
   private void updateAnts() {
      for (int slot = 0; slot < this.antCount; slot++) {
         if (this.antAlive[slot]) {
            if (this.antHungry[slot]) {
               if (this.currentTick - this.antTargets[slot] >= enemyFrameTimings[this.mapIndex][slot][this.animStep[slot]]) {
                  this.animStep[slot] = wrapNext(this.animStep[slot], enemyFrameSprites[this.mapIndex][slot].length);
                  if (this.animStep[slot] == 0) {
                     this.antHungry[slot] = false;
                  }

                  this.antTargets[slot] = this.currentTick;
               }
            } else if (this.currentTick - this.antTargets[slot] >= enemyFrameDelays[this.mapIndex][slot]) {
               this.animStep[slot] = 0;
               this.antHungry[slot] = true;
               this.antTargets[slot] = this.currentTick;
            }
         }
      }

   }

   /**
    * The broom count follows animIndex.length, and broom numbers are 1-based like the ants.
    */
   private void initBrooms() {
      int count = this.animIndex.length;
      this.broomStates = new int[count];
      this.broomPrevStates = new int[count];
      this.broomFrames = new int[count];
      this.broomTicks = new int[count];

      for (int broom = 1; broom <= count; broom++) {
         // Seeded with 14 so that resetBroom can pass it as the previous state. setBroomState
         // accepts only 14 or 17 there, and the array's default 0 would be rejected, leaving the
         // broom without state 17.
         this.broomStates[broom - 1] = 14;
         this.resetBroom(broom);
      }
   }

   /**
    * Both states must be 14 or 17; anything else is printed and the broom keeps its state.
    */
   private void setBroomState(int broom, int state, int previousState) {
      switch (state) {
         case 14:
         case 17:
            switch (previousState) {
               case 14:
               case 17:
                  this.broomPrevStates[broom - 1] = previousState;
                  this.broomStates[broom - 1] = state;
                  break;
               default:
                  System.out.println("broom not support previous state -> " + String.valueOf(previousState));
            }
            break;
         default:
            System.out.println("broom not support state -> " + String.valueOf(state));
      }

   }

   private void resetBroom(int broom) {
      int slot = broom - 1;
      this.broomFrames[slot] = 0;
      this.broomTicks[slot] = this.currentTick;
      this.setBroomState(broom, 17, this.broomStates[slot]);
   }

   /**
    * The frame count is the length of broomFrameCounts, the same for every broom and map; only the
    * delay varies by map and slot.
    */
   private void updateBroomFrame(int broom) {
      int slot = broom - 1;
      if (this.currentTick - this.broomTicks[slot] >= broomDelays[this.mapIndex][slot]) {
         this.broomFrames[slot] = wrapNext(this.broomFrames[slot], broomFrameCounts.length);
         this.broomTicks[slot] = this.currentTick;
      }

   }

   /**
    * True when this map's bonusTable has as many rows as there are brooms.
    */
   private boolean isBroomCountFull() {
      if (bonusTable[this.mapIndex].length == this.animIndex.length) {
         return true;
      }

      return false;
   }

   private void initFlashes() {
      this.animActive = new boolean[this.animSlots.length];
      this.altIndex = new int[this.animSlots.length];
      this.animTick = new int[this.animSlots.length];

      for (int slot = 0; slot < this.animSlots.length; slot++) {
         this.animActive[slot] = false;
         this.altIndex[slot] = 0;
         this.animTick[slot] = this.currentTick;
      }

   }

   /**
    * Same idle-then-play cycle as the ants, with tables chosen by the slot code 8193, 8195, 8196
    * or 8197 and indexed by mapIndex. The timing row is read at the current frame, so it needs an
    * entry for every frame of the matching frame row.
    */
   private void updateFlashes() {
      for (int slot = 0; slot < this.animSlots.length; slot++) {
         int idleDelay = -1;
         int frameDelay = -1;
         int frameCount = -1;
         switch (this.animSlots[slot]) {
            case 8193:
               idleDelay = castDurations[this.mapIndex];
               frameDelay = castTimings[this.mapIndex][this.altIndex[slot]];
               frameCount = castFrames[this.mapIndex].length;
               break;
            case 8195:
               idleDelay = flashDurations[this.mapIndex];
               frameDelay = flashTimings[this.mapIndex][this.altIndex[slot]];
               frameCount = aunAltFrames[this.mapIndex].length;
               break;
            case 8196:
               idleDelay = burstDurations[this.mapIndex];
               frameDelay = burstTimings[this.mapIndex][this.altIndex[slot]];
               frameCount = burstFrames[this.mapIndex].length;
               break;
            case 8197:
               idleDelay = pulseTable[this.mapIndex];
               frameDelay = shakeFrameDelays[this.mapIndex][this.altIndex[slot]];
               frameCount = endoraAltFrames[this.mapIndex].length;
         }

         if (this.animActive[slot]) {
            if (this.currentTick - this.animTick[slot] >= frameDelay) {
               this.altIndex[slot] = wrapNext(this.altIndex[slot], frameCount);
               if (this.altIndex[slot] == 0) {
                  this.animActive[slot] = false;
               }

               this.animTick[slot] = this.currentTick;
            }
         } else if (this.currentTick - this.animTick[slot] >= idleDelay) {
            this.altIndex[slot] = 0;
            this.animActive[slot] = true;
            this.animTick[slot] = this.currentTick;
         }
      }

   }

   /**
    * Both the new and the previous state must be 1, 2, 3, 5, 6, 7, 8, 9 or 14; otherwise a message
    * is printed and neither array changes. Callers pass the current entityKind, so entitySubStates
    * keeps the state that was left.
    */
   private void setPlayerState(int player, int state, int previousState) {
      switch (state) {
         case 1:
         case 2:
         case 3:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 14:
            switch (previousState) {
               case 1:
               case 2:
               case 3:
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 14:
                  this.entityKind[player] = state;
                  this.entitySubStates[player] = previousState;
                  break;
               default:
                  System.out.println("player not support previousState -> " + String.valueOf(previousState));
            }
            break;
         default:
            System.out.println("player not support state -> " + String.valueOf(state));
      }

   }

   /**
    * The stamp starts the 100-tick wait in updateIdle.
    */
   private void beginIdle() {
      this.animationPhase = this.currentTick;
      this.setPlayerState(this.activeIndex2, 1, this.entityKind[this.activeIndex2]);
   }

   /**
    * The turn passes to the next player, wrapping at playerCount. ceilingTiles drops its first
    * entry and gets the new active index appended, so it needs at least playerCount slots and
    * playerCount must be at least 1.
    */
   private void switchPlayer() {
      this.activeIndex2 = wrapNext(this.activeIndex2, this.playerCount);

      for (int i = 0; i < this.playerCount - 1; i++) {
         this.ceilingTiles[i] = this.ceilingTiles[i + 1];
      }

      this.ceilingTiles[this.playerCount - 1] = this.activeIndex2;
      this.beginIdle();
   }

   /**
    * While hideHud is set, the start stamp is pushed forward each call, holding the 100-tick wait
    * still. Otherwise the move starts by itself after 100 ticks.
    */
   private void updateIdle() {
      if (this.hideHud) {
         this.animationPhase++;
      } else if (this.currentTick - this.animationPhase >= 100) {
         this.startMoving();
      }

   }

   private void startMoving() {
      this.setPlayerState(this.activeIndex2, 2, this.entityKind[this.activeIndex2]);
   }

   private void drawHelpDialog(Graphics g) {
      String[] lines = new String[]{"Press 5", "to move Samantha"};
      int maxWidth = 0;
      int lineOffset = 0;

      for (int i = 0; i < lines.length; i++) {
         int width = measureTextWidth(lines[i], (byte) 0);
         if (maxWidth < width) {
            maxWidth = width;
         }
      }

      // 15 pixels per line plus a 2-pixel gap, with 10 pixels of padding on each side. Two lines
      // give a 32-pixel text block and a 52-pixel box.
      int textHeight = 15 * lines.length + 2 * (lines.length - 1);
      int boxWidth = maxWidth + 20;
      int boxHeight = textHeight + 20;
      int boxX = this.clipX + (this.viewWidth - boxWidth >> 1);
      int boxY = this.clipY + (this.viewHeight - boxHeight >> 1);
      g.setClip(this.clipX, this.clipY, this.viewWidth, this.viewHeight);
      g.setColor(16396844);
      g.fillRect(boxX, boxY, boxWidth, boxHeight);
      g.setColor(16777215);
      // drawRect covers width + 1 pixels, so 1 is taken off to keep the white outline on the
      // filled box's edge.
      g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);

      for (int i = 0; i < lines.length; i++) {
         drawWrappedText(g, lines[i], boxX + (boxWidth - measureTextWidth(lines[i], (byte) 1) >> 1), boxY + 10 + lineOffset + 15, 0, (byte) 1);
         lineOffset += 17;
      }

   }

   private void finishMove() {
      this.startWaiting();
      this.setPlayerState(this.activeIndex2, 3, this.entityKind[this.activeIndex2]);
   }

   /**
    * A move is started only once. It then ends only when the bob animation is on a frame with
    * offset 0, so the sprite leaves from its rest position.
    */
   private void updateCursorMove() {
      this.getLastIndex();
      switch (this.diceValue) {
         case 1:
         case 2:
         case 3:
            if (!this.isCapped) {
               this.advanceCursor(this.diceValue);
            }

            if (this.isCapped && bobOffsets[this.bobPhase[this.activeIndex2]] == 0) {
               this.endPlayerMove();
            }
            break;
         default:
            if (!this.isCapped) {
               this.advanceCursor(this.diceValue);
            }

            if (this.isCapped && bobOffsets[this.bobPhase[this.activeIndex2]] == 0) {
               this.endPlayerMove();
            }
      }

   }

   /**
    * Picks the destination of a move of steps numbered cells from the active player's index. Cells
    * whose code is -1 are passed without counting, so steps 3 from index 5 with index 7 at -1
    * lands on 9. With steps 0 nothing is set, isCapped stays false, and the caller tries again on
    * the next update.
    */
   private void advanceCursor(int steps) {
      this.bodyMinY = this.bodyWidths[this.activeIndex2];
      if (steps == 0) {
         this.bodyMaxY = this.bodyMinY;
      } else {
         int remaining = steps;
         int index = this.bodyMinY;
         if (steps < 0) {
            while (remaining < 0 && index > 0) {
               if (this.bodyTargets[--index][2] != -1) {
                  remaining++;
               }
            }
         } else {
            int lastIndex = this.getLastIndex();

            while (remaining > 0 && index < lastIndex) {
               if (this.bodyTargets[++index][2] != -1) {
                  remaining--;
               }
            }

            // Reaching the last index pauses the game even if steps were left over, which makes
            // handleStoryState call resetIntro.
            if (lastIndex == index) {
               this.paused = true;
            }
         }

         this.bodyMaxY = index;
         this.aimBullet(this.bodyMaxY);
         // An ant on the destination is removed for the trip, and updatePlayerMove spawns it again
         // on arrival. getLowByte of the code gives the 1-based ant number.
         switch (maskHighNibble(this.bodyTargets[this.bodyMaxY][2])) {
            case 12288:
               this.killAnt(getLowByte(this.bodyTargets[this.bodyMaxY][2]));
         }

         this.isCapped = true;
      }

   }

   private void endPlayerMove() {
      if (this.isCapped) {
         if (this.bodyMaxY > this.bodyMinY) {
            this.faceTowardNext();
         } else if (this.bodyWidths[this.activeIndex2] > 0) {
            this.facingLeft[this.activeIndex2] = this.bodyTargets[this.bodyWidths[this.activeIndex2]][0] > this.bodyTargets[this.bodyWidths[this.activeIndex2] - 1][0];
         }

         this.capValue = this.currentTick;
         this.setPlayerState(this.activeIndex2, 5, this.entityKind[this.activeIndex2]);
      }

   }

   /**
    * Steps one board index per tick toward bodyMaxY, adding or taking one from playerSpells only
    * on numbered cells. Arrival is handled in the call that makes the last step. The switch to
    * state 7 waits for the next call, which finds the index already equal to bodyMaxY.
    */
   private void updatePlayerMove() {
      if (this.bodyWidths[this.activeIndex2] == this.bodyMaxY) {
         this.faceTowardNext();
         this.resetBreath();
      } else if (this.currentTick - this.capValue >= 1) {
         this.bodyWidths[this.activeIndex2] += this.bodyMaxY > this.bodyMinY ? 1 : -1;
         this.targetX2[this.activeIndex2] = this.bodyTargets[this.bodyWidths[this.activeIndex2]][0];
         this.targetY[this.activeIndex2] = this.bodyTargets[this.bodyWidths[this.activeIndex2]][1];
         if (this.bodyTargets[this.bodyWidths[this.activeIndex2]][2] != -1) {
            this.playerSpells[this.activeIndex2] += this.bodyMaxY > this.bodyMinY ? 1 : -1;
         }

         if (this.bodyWidths[this.activeIndex2] == this.bodyMaxY) {
            // The final cell gets a direction slot, so players sharing it are drawn apart by
            // knockbackOffsets.
            this.moveDirection[this.activeIndex2] = this.getDirection(this.bodyWidths[this.activeIndex2]);
            this.targetX2[this.activeIndex2] += knockbackOffsets[this.moveDirection[this.activeIndex2]][0];
            this.targetY[this.activeIndex2] += knockbackOffsets[this.moveDirection[this.activeIndex2]][1];
            this.isCapped = false;
            this.clearBullet();
            switch (maskHighNibble(this.bodyTargets[this.bodyMaxY][2])) {
               case 12288:
                  this.spawnAnt(getLowByte(this.bodyTargets[this.bodyMaxY][2]));
            }
         }

         if (this.bodyMaxY > this.bodyMinY) {
            this.faceTowardNext();
         } else if (this.bodyWidths[this.activeIndex2] > 0) {
            this.facingLeft[this.activeIndex2] = this.bodyTargets[this.bodyWidths[this.activeIndex2]][0] > this.bodyTargets[this.bodyWidths[this.activeIndex2] - 1][0];
         }

         this.capValue = this.currentTick;
      }

   }

   /**
    * Slides the active player along a line from (ladderX, ladderTop) to (ladderY, ladderBottom),
    * 15 pixels every 2 ticks, clamped at the end point. The arrival call scores and relocates; the
    * next call finds the end point reached and moves on to state 7.
    */
   private void moveTowardTarget() {
      if (this.targetX2[this.activeIndex2] == this.ladderY && this.targetY[this.activeIndex2] == this.ladderBottom) {
         this.faceTowardNext();
         this.resetBreath();
      } else {
         if (this.currentTick - this.breathTimer >= 2) {
            int distanceX = Math.abs(this.ladderX - this.ladderY);
            int distanceY = Math.abs(this.ladderTop - this.ladderBottom);
            // Straight vertical or horizontal runs are handled on their own, which also keeps the
            // ratio divisions below from dividing by zero.
            if (distanceX == 0) {
               if (this.ladderTop > this.ladderBottom) {
                  this.targetY[this.activeIndex2] -= 15;
                  if (this.targetY[this.activeIndex2] <= this.ladderBottom) {
                     this.targetY[this.activeIndex2] = this.ladderBottom;
                  }
               } else {
                  this.targetY[this.activeIndex2] += 15;
                  if (this.targetY[this.activeIndex2] >= this.ladderBottom) {
                     this.targetY[this.activeIndex2] = this.ladderBottom;
                  }
               }
            } else if (distanceY == 0) {
               if (this.ladderX > this.ladderY) {
                  this.targetX2[this.activeIndex2] -= 15;
                  if (this.targetX2[this.activeIndex2] <= this.ladderY) {
                     this.targetX2[this.activeIndex2] = this.ladderY;
                  }
               } else {
                  this.targetX2[this.activeIndex2] += 15;
                  if (this.targetX2[this.activeIndex2] >= this.ladderY) {
                     this.targetX2[this.activeIndex2] = this.ladderY;
                  }
               }
            } else {
               int ratio;
               int offset;
               // Diagonal: step 15 along the longer axis and derive the other axis from the slope
               // scaled by 100. From (10, 100) to (70, 70) the ratio is 60*100/30 = 200. The first
               // step puts x at 25 and y at 100 - 15*100/200 = 100 - 7 = 93.
               if (distanceX > distanceY) {
                  ratio = distanceX * 100 / distanceY;
                  if (this.ladderX > this.ladderY) {
                     this.targetX2[this.activeIndex2] -= 15;
                     if (this.targetX2[this.activeIndex2] <= this.ladderY) {
                        this.targetX2[this.activeIndex2] = this.ladderY;
                     }
                  } else {
                     this.targetX2[this.activeIndex2] += 15;
                     if (this.targetX2[this.activeIndex2] >= this.ladderY) {
                        this.targetX2[this.activeIndex2] = this.ladderY;
                     }
                  }

                  offset = Math.abs(this.targetX2[this.activeIndex2] - this.ladderX) * 100 / ratio;
                  if (this.ladderTop > this.ladderBottom) {
                     this.targetY[this.activeIndex2] = this.ladderTop - offset;
                     if (this.targetY[this.activeIndex2] <= this.ladderBottom) {
                        this.targetY[this.activeIndex2] = this.ladderBottom;
                     }
                  } else {
                     this.targetY[this.activeIndex2] = this.ladderTop + offset;
                     if (this.targetY[this.activeIndex2] >= this.ladderBottom) {
                        this.targetY[this.activeIndex2] = this.ladderBottom;
                     }
                  }
               } else {
                  ratio = distanceY * 100 / distanceX;
                  if (this.ladderTop > this.ladderBottom) {
                     this.targetY[this.activeIndex2] -= 15;
                     if (this.targetY[this.activeIndex2] <= this.ladderBottom) {
                        this.targetY[this.activeIndex2] = this.ladderBottom;
                     }
                  } else {
                     this.targetY[this.activeIndex2] += 15;
                     if (this.targetY[this.activeIndex2] >= this.ladderBottom) {
                        this.targetY[this.activeIndex2] = this.ladderBottom;
                     }
                  }

                  offset = Math.abs(this.targetY[this.activeIndex2] - this.ladderTop) * 100 / ratio;
                  if (this.ladderX > this.ladderY) {
                     this.targetX2[this.activeIndex2] = this.ladderX - offset;
                     if (this.targetX2[this.activeIndex2] <= this.ladderY) {
                        this.targetX2[this.activeIndex2] = this.ladderY;
                     }
                  } else {
                     this.targetX2[this.activeIndex2] = this.ladderX + offset;
                     if (this.targetX2[this.activeIndex2] >= this.ladderY) {
                        this.targetX2[this.activeIndex2] = this.ladderY;
                     }
                  }
               }
            }

            if (this.targetX2[this.activeIndex2] == this.ladderY && this.targetY[this.activeIndex2] == this.ladderBottom) {
               // On arrival, raise the score target by 1000, jump the board index to bodyMaxY and
               // recount the step number from that index.
               this.startScoreIncrease(this.scores[this.activeIndex2] + 1000);
               this.bodyWidths[this.activeIndex2] = this.bodyMaxY;
               this.playerSpells[this.activeIndex2] = this.countStepsBefore(this.bodyWidths[this.activeIndex2]);
               this.clearBullet();
            }

            this.breathTimer = this.currentTick;
         }

      }
   }

   private void resetBreath() {
      this.lastTick = this.currentTick;
      this.resetPlayer();
      this.setPlayerState(this.activeIndex2, 7, this.entityKind[this.activeIndex2]);
   }

   /**
    * Codes in groups 4096, 8192 and 20480 start the splash once 11 ticks have passed and
    * actionLocked is clear. Groups 12288 and 16384 start a cast and switch the game to state 11,
    * and other groups wait here.
    */
   private void handleBreathState() {
      switch (maskHighNibble(this.bodyTargets[this.bodyWidths[this.activeIndex2]][2])) {
         case 4096:
         case 8192:
         case 20480:
            if (!this.actionLocked && this.currentTick - this.lastTick >= 11) {
               this.startSplash();
               this.setPlayerState(this.activeIndex2, 8, this.entityKind[this.activeIndex2]);
               this.lastTick = this.currentTick;
            }
            break;
         case 12288:
         case 16384:
            this.startCast();
            this.setSplashState(11);
      }

   }

   /**
    * Code group 12288 takes randomInt(5) + 1 as the power, negated when randomInt(2) returns 0,
    * and keeps the score target. Group 16384 reads the power from beetleFrames at this item's
    * current frame and moves the score target 1000 in the power's sign. Any other group leaves the
    * destination on the current cell.
    */
   private void startCast() {
      this.blinkOn = false;
      this.chargeReady = false;
      this.blinkCount = 0;
      this.blinkTick = 0;
      this.blinkPeriod = 4;
      this.bodyMinY = this.bodyWidths[this.activeIndex2];
      this.bodyMaxY = this.bodyWidths[this.activeIndex2];

      switch (maskHighNibble(this.bodyTargets[this.bodyMaxY][2])) {
         case 12288:
         case 16384:
            int itemIndex = getLowByte(this.bodyTargets[this.bodyMaxY][2]) - 1;
            int power;
            if (maskHighNibble(this.bodyTargets[this.bodyMaxY][2]) == 12288) {
               this.baseTarget = this.scores[this.activeIndex2];
               power = this.randomInt(5) + 1;
               if (this.randomInt(2) == 0) {
                  power = -power;
               }

               System.out.println("Thunder power => " + String.valueOf(power));
            } else {
               power = beetleFrames[this.mapIndex][itemIndex][this.animIndex[itemIndex]];
               this.baseTarget = this.scores[this.activeIndex2] + (power < 0 ? -1000 : 1000);
            }

            // The step number the player will hold once finishCast applies the move.
            this.dialogTick = this.playerSpells[this.activeIndex2] + power;

            // walk the target index until |power| numbered cells have been passed
            int passed = 0;
            while (passed < Math.abs(power)) {
               // Relies on at least |power| numbered cells lying beyond the start in that
               // direction. A power of 0 leaves bodyMaxY where it is.
               this.bodyMaxY += power < 0 ? -1 : 1;
               if (this.bodyTargets[this.bodyMaxY][2] != -1) {
                  passed++;
               }
            }
            break;
         default:
            break;
      }

      this.aimBullet(this.bodyMaxY);
      this.setPlayerState(this.activeIndex2, 9, this.entityKind[this.activeIndex2]);
   }

   /**
    * Applies what startCast worked out: score target, step number and index, then the direction
    * slot offset and the facing.
    */
   private void finishCast() {
      this.startScoreIncrease(this.baseTarget);
      this.playerSpells[this.activeIndex2] = this.dialogTick;
      this.bodyWidths[this.activeIndex2] = this.bodyMaxY;
      this.moveDirection[this.activeIndex2] = this.getDirection(this.bodyWidths[this.activeIndex2]);
      this.targetX2[this.activeIndex2] = this.bodyTargets[this.bodyWidths[this.activeIndex2]][0] + knockbackOffsets[this.moveDirection[this.activeIndex2]][0];
      this.targetY[this.activeIndex2] = this.bodyTargets[this.bodyWidths[this.activeIndex2]][1] + knockbackOffsets[this.moveDirection[this.activeIndex2]][1];
      this.faceTowardNext();
   }

   private void updateCast() {
      if (this.chargeReady) {
         // Once charged, a 5-tick pause measured on currentTick passes before the cast result is
         // applied.
         if (this.currentTick - this.lastTick >= 5) {
            this.finishCast();
            this.clearBullet();
            this.blinkOn = false;
            this.lastTick = this.currentTick;
            this.resetPlayer();
            this.setPlayerState(this.activeIndex2, 8, this.entityKind[this.activeIndex2]);
         }
      } else if (++this.blinkTick % this.blinkPeriod == 0) {
         this.blinkOn = !this.blinkOn;
         this.blinkTick = 0;
         if (this.blinkOn && --this.blinkPeriod < 1) {
            this.blinkPeriod = 1;
            if (++this.blinkCount >= 7) {
               this.chargeReady = true;
               this.lastTick = this.currentTick;
            }
         }
      }

   }

   private void resetBullet() {
      this.bulletVisible = false;
      this.bulletBlink = false;
      this.bulletTarget = -1;
      this.bulletPrevious = -1;
      this.setBulletState(2);
   }

   /**
    * Only 2, 15 and 16 are stored in breathLimit; anything else is printed and ignored.
    */
   private void setBulletState(int state) {
      switch (state) {
         case 2:
         case 15:
         case 16:
            this.breathLimit = state;
            break;
         default:
            System.out.println("bullet not support state -> " + String.valueOf(state));
      }

   }

   /**
    * Marks the destination cell. It starts hidden, and blinkBullet then toggles it every 3 ticks.
    */
   private void aimBullet(int target) {
      this.bulletVisible = false;
      this.bulletTarget = target;
      this.bulletTick = this.currentTick;
      this.setBulletState(16);
   }

   /**
    * Unlike resetBullet, this leaves bulletBlink and bulletPrevious as they are.
    */
   private void clearBullet() {
      this.bulletVisible = false;
      this.bulletTarget = -1;
      this.setBulletState(2);
   }

   private void blinkBullet() {
      if (this.currentTick - this.bulletTick >= 3) {
         this.bulletVisible = !this.bulletVisible;
         this.bulletTick = this.currentTick;
      }

   }

   private void drawExitDialog(Graphics g) {
      String[] lines = new String[]{"Exit the Game ?", "Yes", "No"};
      int[] widths = new int[lines.length];

      for (int i = 0; i < widths.length; i++) {
         widths[i] = measureTextWidth(lines[i], (byte) 1);
      }

      int titleWidth = widths[0];
      // Yes and No share one row at least 10 pixels apart, with No right-aligned in that row.
      int choicesWidth = widths[1] + 10 + widths[2];
      int boxWidth;
      if (titleWidth < choicesWidth) {
         boxWidth = choicesWidth;
      } else {
         boxWidth = titleWidth;
      }

      boxWidth += 20;
      int boxX = this.clipX + (this.viewWidth - boxWidth >> 1);
      // 52 is two 15-pixel lines, a 2-pixel gap and 10 pixels of padding above and below.
      int boxY = this.clipY + (this.viewHeight - 52 >> 1);
      g.setClip(this.clipX, this.clipY, this.viewWidth, this.viewHeight);
      g.setColor(1056870);
      g.fillRect(boxX, boxY, boxWidth, 52);
      g.setColor(16777215);
      g.drawRect(boxX, boxY, boxWidth - 1, 51);
      drawWrappedText(g, lines[0], boxX + (boxWidth - titleWidth >> 1), boxY + 10 + 0 + 15, 0, (byte) 1);
      // exitMode picks which choice is drawn with style 1: 0 for Yes, 1 for No.
      drawWrappedText(g, lines[1], boxX + (boxWidth - choicesWidth >> 1), boxY + 10 + 17 + 15, 0, this.exitMode == 0 ? (byte) 1 : (byte) 0);
      drawWrappedText(g, lines[2], boxX + (boxWidth - choicesWidth >> 1) + (choicesWidth - widths[2]), boxY + 10 + 17 + 15, 0, this.exitMode == 1 ? (byte) 1 : (byte) 0);
   }

   /**
    * Restarts all three of the active player's animation loops from the current tick, on frame 0
    * and idle.
    */
   private void resetPlayer() {
      this.lastFrameTick[this.activeIndex2] = this.currentTick;
      this.bobPhase[this.activeIndex2] = 0;
      this.playerRanks[this.activeIndex2] = this.currentTick;
      this.holdTimes[this.activeIndex2] = 0;
      this.hasVariant[this.activeIndex2] = false;
      this.endTimes[this.activeIndex2] = this.currentTick;
      this.childIndex[this.activeIndex2] = 0;
      this.overlayPlaying[this.activeIndex2] = false;
   }

   /**
    * Runs three loops per player. The bob frame cycles without pause every animDelay ticks. The
    * hitOffsets and childFrames sequences each wait idleDelays or landTable ticks, then play once
    * at colorTable or jumpTable ticks per frame and stop on frame 0. Per-player tables need
    * playerCount entries, and frame rows are picked by facing, 0 for left.
    */
   private void updateUnitTimers(int player) {
      int facing = this.facingLeft[player] ? 0 : 1;
      if (this.currentTick - this.lastFrameTick[player] >= animDelay[player]) {
         this.bobPhase[player] = wrapNext(this.bobPhase[player], bobOffsets.length);
         this.lastFrameTick[player] = this.currentTick;
      }

      if (this.hasVariant[player]) {
         if (this.currentTick - this.playerRanks[player] >= colorTable[player]) {
            this.holdTimes[player] = wrapNext(this.holdTimes[player], hitOffsets[facing].length);
            if (this.holdTimes[player] == 0) {
               this.hasVariant[player] = false;
            }

            this.playerRanks[player] = this.currentTick;
         }
      } else if (this.currentTick - this.playerRanks[player] >= idleDelays[player]) {
         this.hasVariant[player] = true;
         this.holdTimes[player] = 0;
         this.playerRanks[player] = this.currentTick;
      }

      if (this.overlayPlaying[player]) {
         if (this.currentTick - this.endTimes[player] >= jumpTable[player]) {
            this.childIndex[player] = wrapNext(this.childIndex[player], childFrames[facing].length);
            if (this.childIndex[player] == 0) {
               this.overlayPlaying[player] = false;
            }

            this.endTimes[player] = this.currentTick;
         }
      } else if (this.currentTick - this.endTimes[player] >= landTable[player]) {
         this.overlayPlaying[player] = true;
         this.childIndex[player] = 0;
         this.endTimes[player] = this.currentTick;
      }

   }

   /**
    * Board index of the step-th numbered cell, counted from 0; returns -1 when the board has fewer
    * numbered cells.
    */
   private int findTileIndex(int step) {
      int lastIndex = this.getLastIndex();
      int counted = -1;

      for (int index = 0; index <= lastIndex; index++) {
         if (this.bodyTargets[index][2] != -1 && ++counted == step) {
            return index;
         }
      }

      return -1;
   }

   // Position of a board index among the numbered cells, counted from whichever end is closer (40 numbered cells).
   private int countStepsBefore(int index) {
      int lastIndex = this.getLastIndex();
      int cursor = index;
      int steps;
      // The start-side count begins at -1, so a numbered index 0 gives step 0. The end side
      // assumes 40 numbered cells, so the last numbered cell counts 1 and gives 39. Ties go to the
      // end side.
      if (index - 0 < lastIndex - cursor) {
         steps = -1;

         do {
            if (this.bodyTargets[cursor--][2] != -1) {
               steps++;
            }
         } while (cursor >= 0);
      } else {
         int remaining = 0;

         do {
            if (this.bodyTargets[cursor++][2] != -1) {
               remaining++;
            }
         } while (cursor <= lastIndex);

         steps = 40 - remaining;
      }

      return steps;
   }

   /**
    * Faces toward the next cell. On the last cell, which has no next, it keeps the heading from
    * the previous cell, so the board needs at least two indices.
    */
   private void faceTowardNext() {
      int lastIndex = this.getLastIndex();
      if (this.bodyWidths[this.activeIndex2] < lastIndex) {
         this.facingLeft[this.activeIndex2] = this.bodyTargets[this.bodyWidths[this.activeIndex2]][0] > this.bodyTargets[this.bodyWidths[this.activeIndex2] + 1][0];
      } else {
         this.facingLeft[this.activeIndex2] = this.bodyTargets[this.bodyWidths[this.activeIndex2]][0] < this.bodyTargets[this.bodyWidths[this.activeIndex2] - 1][0];
      }

   }

   /**
    * Slot 0 or 1 follows the board's heading at index. When another player already stands there,
    * the slot after theirs is used, wrapped by playerCount, and only the first such player is
    * looked at. knockbackOffsets needs a row for every slot this can return.
    */
   private int getDirection(int index) {
      for (int player = 0; player < this.playerCount; player++) {
         if (player != this.activeIndex2 && this.bodyWidths[player] == index) {
            return wrapNext(this.moveDirection[player], this.playerCount);
         }
      }

      if (index < this.getLastIndex()) {
         return this.bodyTargets[index][0] > this.bodyTargets[index + 1][0] ? 0 : 1;
      } else {
         return this.bodyTargets[index][0] > this.bodyTargets[index - 1][0] ? 1 : 0;
      }
   }

  public static int rowCount;
  
  public static int hintId;
  
  private int animSpeed;
  
  private int[] animOffsets;
  
  private int animPhase;
  
  private int animLength;
  
  private static int[] resizeArray(int[] array, int length)
  {
    // A null array or an unchanged length returns the same instance, not a copy.
    if (array == null || array.length == length)
      return array; 
    // A negative length gives null instead of throwing.
    if (length < 0)
      return null; 
    int[] newArray = new int[length];
    // Only the shorter of the two lengths is copied, so when growing, the new tail is zeros.
    System.arraycopy(array, 0, newArray, 0, (array.length < newArray.length) ? array.length : newArray.length);
    return newArray;
  }
  
  private void drawPlayfield(Graphics graphics)
  {
    // Any exception here is only logged, so the remaining layers of that frame are skipped.
    try {
      // Layers go back to front: background and map, then bonus, entities, help dialog and HUD,
      // with the dot on top.
      drawBackground(graphics);
      switch (this.diceSides) {
        case 4:
        case 7:
        case 14:
          if (!this.paused)
            drawBonus(graphics); 
          break;
      } 
      // Entities draw in ceilingTiles order, so later ones overlap earlier ones. Only the first
      // playerCount are drawn.
      for (int i = 0; i < this.playerCount; i++)
        drawEntity(graphics, this.ceilingTiles[i]); 
      if (!this.hideHud && this.entityKind[this.activeIndex2] == 2)
        drawHelpDialog(graphics); 
      drawHud(graphics);
      switch (this.airBubbles) {
        case 10:
        case 11:
        case 13:
          drawDot(graphics);
          break;
      } 
    } catch (Exception e) {
      System.out.println("drawOnPlay -> " + e);
    } 
  }
  
  private void drawEntity(Graphics graphics, int i) {
    // flip2 is 0 when facing left and 1 otherwise, and it selects the row of every direction table
    // below.
    int flip2 = this.facingLeft[i] ? 0 : 1;
    int dx = getOffsetX();
    int dy = getOffsetY();
    switch (this.entityKind[i]) {
      // Kinds 5, 6 and 9 use one fixed frame with no bob and no overlay, and are not drawn while
      // blinkOn is set.
      case 6:
      case 9:
      case 5:
        {
          int index = distanceTable[flip2];
          int width = frameRects[index][2];
          int height = frameRects[index][3];
          int x = dx + this.targetX2[i] + angleTable[0];
          int y = dy + this.targetY[i] + angleTable[1];
          // The clip limits output to one frame, and the sheet is shifted back by that frame's
          // sheet origin so the frame lands at (x, y). A 16×20 frame at sheet (40, 10) drawn at
          // (100, 50) places the sheet at (60, 40) and shows only 100..116 by 50..70. Anchor 20 is
          // Graphics.TOP | Graphics.LEFT.
          graphics.setClip(x, y, width, height);
          if (!this.blinkOn)
            graphics.drawImage(this.bulletImage, x - frameRects[index][0], y - frameRects[index][1], 20);  
          return;
        }
    } 
    int frameRef1;
    // holdTimes picks the frame only when hasVariant is set, and it must stay within that
    // hitOffsets row.
    if (this.hasVariant[i]) {
      frameRef1 = hitOffsets[flip2][this.holdTimes[i]];
    } else {
      frameRef1 = baseFrames[flip2];
    } 
    int width = frameRects[frameRef1][2];
    int height = frameRects[frameRef1][3];
    int x = dx + this.targetX2[i] + angleTable[0];
    // Body and overlay add the same bob offset so they move together.
    int y = dy + this.targetY[i] + angleTable[1] + bobOffsets[this.bobPhase[i]];
    graphics.setClip(x, y, width, height);
    graphics.drawImage(this.bulletImage, x - frameRects[frameRef1][0], y - frameRects[frameRef1][1], 20);
    if (this.overlayPlaying[i]) {
      int index = childFrames[flip2][this.childIndex[i]];
      // A negative child frame means this step has no overlay.
      if (index < 0)
        return; 
      int childWidth = frameRects[index][2];
      int childHeight = frameRects[index][3];
      int childX = dx + this.targetX2[i] + childOffsets[flip2][0] + angleTable[0];
      int childY = dy + this.targetY[i] + childOffsets[flip2][1] + angleTable[1] + bobOffsets[this.bobPhase[i]];
      graphics.setClip(childX, childY, childWidth, childHeight);
      graphics.drawImage(this.bulletImage, childX - frameRects[index][0], childY - frameRects[index][1], 20);
    } 
  }
  
  private void drawBackground(Graphics graphics) {
    int dx = getOffsetX();
    int dy = getOffsetY();
    // The clip is reset to the whole view first, because every sprite narrows it and the
    // background must not inherit an earlier clip.
    graphics.setClip(this.clipX, this.clipY, this.viewWidth, this.viewHeight);
    // Screen position is clipX + world x − cameraX, and likewise for y.
    graphics.drawImage(this.backgroundImage, dx, dy, 20);
    drawGround(graphics);
    int lastIndex = getLastIndex();
    // index of the next character entry among the 8192 group
    int characterIndex = 0;
    // sprite frame, kept across entries
    int frameIndex = 0;
    for (int i = 0; i <= lastIndex; i++) {
      // An entry tagged -1 is skipped entirely, so it also does not advance characterIndex.
      if (this.bodyTargets[i][2] != -1) {
        switch (maskHighNibble(this.bodyTargets[i][2])) {
          case 4096:
            // Each tag case has its own catch, so a bad table index skips only that entry and the
            // rest of the list still draws.
            try {
              // Tag values count from 1, so 1 is subtracted to index the tables.
              int kind = getLowByte(this.bodyTargets[i][2]) - 1;
              int key = getMidNibble(this.bodyTargets[i][2]) - 1;
              int width = characterFrames[kind][key][2];
              int height = characterFrames[kind][key][3];
              // Characters are centred on their point: a 30-pixel-wide frame at world x 100 starts
              // at dx + 85.
              int x2 = dx + this.bodyTargets[i][0] - (width >> 1);
              int y2 = dy + this.bodyTargets[i][1] - (height >> 1);
              // The highlight is drawn before the sprite so the sprite covers it. When breathLimit
              // is 16 only the current target is marked. When it is 15 the previous target is also
              // marked while bulletBlink is set.
              if ((this.breathLimit == 16 && this.bulletVisible && this.bulletTarget == i) || (this.breathLimit == 15 && ((this.bulletBlink && this.bulletPrevious == i) || (this.bulletVisible && this.bulletTarget == i)))) {
                int hx = x2 + colorHighlightOffsets[key][0];
                int hy = y2 + colorHighlightOffsets[key][1];
                graphics.setClip(hx, hy, colorHighlightRects[key][2], colorHighlightRects[key][3]);
                graphics.drawImage(this.targetImage, hx - colorHighlightRects[key][0], hy - colorHighlightRects[key][1], 20);
              } 
              graphics.setClip(x2, y2, width, height);
              graphics.drawImage(this.iconImage, x2 - characterFrames[kind][key][0], y2 - characterFrames[kind][key][1], 20);
            } catch (Exception e) {
              System.out.println("COLOR exception -> " + e);
            } 
            break;
          
          case 8192:
            switch (this.bodyTargets[i][2]) {
              case 8193:
                try {
                  if (this.animActive[characterIndex]) {
                    frameIndex = castFrames[this.mapIndex][this.altIndex[characterIndex]];
                  } else {
                    frameIndex = anchorOffsets[this.mapIndex];
                  } 
                  int width = castRects[frameIndex][2];
                  int height = castRects[frameIndex][3];
                  int x2 = dx + this.bodyTargets[i][0] - (width >> 1);
                  int y2 = dy + this.bodyTargets[i][1] - (height >> 1);
                  if (this.breathLimit == 16 && this.bulletVisible && this.bulletTarget == i && this.breathLimit == 16) {
                    int hx = x2 + castOffsets[0];
                    int hy = y2 + castOffsets[1];
                    graphics.setClip(hx, hy, anchorTable[frameIndex][2], anchorTable[frameIndex][3]);
                    graphics.drawImage(this.targetImage, hx - anchorTable[frameIndex][0], hy - anchorTable[frameIndex][1], 20);
                  } 
                  graphics.setClip(x2, y2, width, height);
                  graphics.drawImage(this.bulletImage, x2 - castRects[frameIndex][0], y2 - castRects[frameIndex][1], 20);
                } catch (Exception e) {
                  System.out.println("MAURICE exception -> " + e);
                } 
                break;
              
              case 8195:
                try {
                  if (this.animActive[characterIndex]) {
                    frameIndex = aunAltFrames[this.mapIndex][this.altIndex[characterIndex]];
                  } else {
                    frameIndex = aunFrames[this.mapIndex];
                  } 
                  int width = aunRects[frameIndex][2];
                  int height = aunRects[frameIndex][3];
                  int x2 = dx + this.bodyTargets[i][0] - (width >> 1);
                  int y2 = dy + this.bodyTargets[i][1] - (height >> 1);
                  if (this.breathLimit == 16 && this.bulletVisible && this.bulletTarget == i && this.breathLimit == 16) {
                    int hx = x2 + aunHighlightOffset[0];
                    int hy = y2 + aunHighlightOffset[1];
                    graphics.setClip(hx, hy, aunHighlightRects[frameIndex][2], aunHighlightRects[frameIndex][3]);
                    graphics.drawImage(this.targetImage, hx - aunHighlightRects[frameIndex][0], hy - aunHighlightRects[frameIndex][1], 20);
                  } 
                  graphics.setClip(x2, y2, width, height);
                  graphics.drawImage(this.bulletImage, x2 - aunRects[frameIndex][0], y2 - aunRects[frameIndex][1], 20);
                } catch (Exception e) {
                  System.out.println("AUN_CLARA exception -> " + e);
                } 
                break;
              
              case 8196:
                try {
                  if (this.animActive[characterIndex]) {
                    frameIndex = burstFrames[this.mapIndex][this.altIndex[characterIndex]];
                  } else {
                    frameIndex = burstDelays[this.mapIndex];
                  } 
                  int width = burstRects[frameIndex][2];
                  int height = burstRects[frameIndex][3];
                  int x2 = dx + this.bodyTargets[i][0] - (width >> 1);
                  int y2 = dy + this.bodyTargets[i][1] - (height >> 1);
                  if (this.breathLimit == 16 && this.bulletVisible && this.bulletTarget == i && this.breathLimit == 16) {
                    int hx = x2 + barrelTable[0];
                    int hy = y2 + barrelTable[1];
                    graphics.setClip(hx, hy, burstBounds[frameIndex][2], burstBounds[frameIndex][3]);
                    graphics.drawImage(this.targetImage, hx - burstBounds[frameIndex][0], hy - burstBounds[frameIndex][1], 20);
                  } 
                  graphics.setClip(x2, y2, width, height);
                  graphics.drawImage(this.bulletImage, x2 - burstRects[frameIndex][0], y2 - burstRects[frameIndex][1], 20);
                } catch (Exception e) {
                  System.out.println("DR_BOMBAY exception -> " + e);
                } 
                break;
              
              case 8197:
                try {
                  if (this.animActive[characterIndex]) {
                    frameIndex = endoraAltFrames[this.mapIndex][this.altIndex[characterIndex]];
                  } else {
                    frameIndex = beamTable[this.mapIndex];
                  } 
                  int width = endoraRects[frameIndex][2];
                  int height = endoraRects[frameIndex][3];
                  int x2 = dx + this.bodyTargets[i][0] - (width >> 1);
                  int y2 = dy + this.bodyTargets[i][1] - (height >> 1);
                  if (this.breathLimit == 16 && this.bulletVisible && this.bulletTarget == i && this.breathLimit == 16) {
                    int hx = x2 + endoraHighlightOffset[0];
                    int hy = y2 + endoraHighlightOffset[1];
                    graphics.setClip(hx, hy, droneTable[frameIndex][2], droneTable[frameIndex][3]);
                    graphics.drawImage(this.targetImage, hx - droneTable[frameIndex][0], hy - droneTable[frameIndex][1], 20);
                  } 
                  graphics.setClip(x2, y2, width, height);
                  graphics.drawImage(this.bulletImage, x2 - endoraRects[frameIndex][0], y2 - endoraRects[frameIndex][1], 20);
                } catch (Exception e) {
                  System.out.println("ENDORA exception -> " + e);
                } 
                break;
            } 
            // Counts every 8192-tagged entry, whatever its exact tag and even when its drawing
            // failed, so animActive and altIndex are indexed by the order these entries appear in
            // bodyTargets.
            characterIndex++;
            break;
          
          case 12288:
            try {
              int key = getLowByte(this.bodyTargets[i][2]) - 1;
              // The still frame is used unless the entry is both alive and hungry; only then does
              // animStep pick the frame.
              if (!this.antAlive[key] || !this.antHungry[key]) {
                frameIndex = enemyFrameIds[this.mapIndex][key];
              } else {
                frameIndex = enemyFrameSprites[this.mapIndex][key][this.animStep[key]];
              } 
              int width = beetleTable[frameIndex][2];
              int height = beetleTable[frameIndex][3];
              // Unlike the centred kinds, this one is placed by the fixed crackOffsets from its
              // point.
              int x2 = dx + this.bodyTargets[i][0] + crackOffsets[0];
              int y2 = dy + this.bodyTargets[i][1] + crackOffsets[1];
              if (this.breathLimit == 16 && this.bulletVisible && this.bulletTarget == i) {
                int hx = x2 + bubbleOffsets[0];
                int hy = y2 + bubbleOffsets[1];
                graphics.setClip(hx, hy, bubbleRects[frameIndex][2], bubbleRects[frameIndex][3]);
                graphics.drawImage(this.targetImage, hx - bubbleRects[frameIndex][0], hy - bubbleRects[frameIndex][1], 20);
              } 
              graphics.setClip(x2, y2, width, height);
              graphics.drawImage(this.bulletImage, x2 - beetleTable[frameIndex][0], y2 - beetleTable[frameIndex][1], 20);
            } catch (Exception e) {
              System.out.println("THUNDER exception -> " + e);
            } 
            break;
          
          case 16384:
            try {
              int broom = getLowByte(this.bodyTargets[i][2]) - 1;
              int lift = 0;
              if (this.breathLimit == 2) {
                switch (this.broomStates[broom]) {
                  case 17:
                    frameIndex = bodyFrames[this.mapIndex][broom][this.animIndex[broom]];
                    lift = broomFrameCounts[this.broomFrames[broom]];
                    break;
                } 
              } else if (this.breathLimit == 16) {
                switch (this.broomStates[broom]) {
                  case 17:
                    frameIndex = bodyFrames[this.mapIndex][broom][this.animIndex[broom]];
                    lift = broomFrameCounts[this.broomFrames[broom]];
                    break;
                } 
              } else if (this.breathLimit == 15) {
                switch (this.broomStates[broom]) {
                  case 17:
                    frameIndex = bodyFrames[this.mapIndex][broom][this.animIndex[broom]];
                    lift = broomFrameCounts[this.broomFrames[broom]];
                    break;
                } 
              } 
              int width = broomRects[frameIndex][2];
              int height = broomRects[frameIndex][3];
              int x2 = dx + this.bodyTargets[i][0] + antennaTable[frameIndex][0];
              // lift is 0 except for a broom in state 17 while breathLimit is 2, 15 or 16. In that
              // case broomFrameCounts gives the vertical offset.
              int y2 = dy + this.bodyTargets[i][1] + antennaTable[frameIndex][1] + lift;
              if ((this.breathLimit == 16 && this.bulletVisible && this.bulletTarget == i) || (this.breathLimit == 15 && ((this.bulletBlink && this.bulletPrevious == i) || (this.bulletVisible && this.bulletTarget == i)))) {
                int hx = x2 + broomHighlightOffsets[frameIndex][0];
                int hy = y2 + broomHighlightOffsets[frameIndex][1];
                graphics.setClip(hx, hy, broomHighlightRects[frameIndex][2], broomHighlightRects[frameIndex][3]);
                graphics.drawImage(this.targetImage, hx - broomHighlightRects[frameIndex][0], hy - broomHighlightRects[frameIndex][1], 20);
              } 
              graphics.setClip(x2, y2, width, height);
              graphics.drawImage(this.broomImage, x2 - broomRects[frameIndex][0], y2 - broomRects[frameIndex][1], 20);
            } catch (Exception e) {
              System.out.println("BROOM exception -> " + e);
            } 
            break;
          
          case 20480:
            try {
              // While this entry is the highlighted target with breathLimit 16, it is not drawn at
              // all.
              if (this.breathLimit == 16 && this.bulletVisible && this.bulletTarget == i && this.breathLimit == 16) {
                break;
              }
              frameIndex = 8;
              int width = heartRects[8][2];
              int height = heartRects[8][3];
              int originX;
              int originY;
              // If the whole object fits in the camera view it scrolls with the world. Otherwise
              // it is pinned relative to the view's top-left corner.
              if (isObjectVisible()) {
                originX = dx;
                originY = dy;
              } else {
                originX = this.clipX;
                originY = this.clipY;
              } 
              int x2 = originX + this.bodyTargets[i][0] + heartOffset[0];
              int y2 = originY + this.bodyTargets[i][1] + heartOffset[1];
              graphics.setClip(x2, y2, width, height);
              graphics.drawImage(this.diceImage, x2 - heartRects[8][0], y2 - heartRects[8][1], 20);
            } catch (Exception e) {
              System.out.println("HEART exception -> " + e);
            } 
            break;
        } 
      } 
    } 
  }
  
  private void drawBonus(Graphics graphics) {
    int lastIndex = getLastIndex();
    int dx = getOffsetX();
    int dy = getOffsetY();
    // This follows the same rule as the 20480 map entry: it scrolls with the world when fully
    // visible and is pinned to the view corner otherwise.
    if (isObjectVisible()) {
      dx = getOffsetX();
      dy = getOffsetY();
    } else {
      dx = this.clipX;
      dy = this.clipY;
    } 
    int x = dx + this.bodyTargets[lastIndex][0] + heartOffset[0];
    int y = dy + this.bodyTargets[lastIndex][1] + heartOffset[1];
    // diceValue 9 draws one fixed frame, and 1 to 3 pick a frame by diceSides. Any other value
    // draws nothing.
    if (this.diceValue == 9) {
      int width = beeTable[2];
      int height = beeTable[3];
      int fx = x + antTable[0];
      int fy = y + antTable[1];
      graphics.setClip(fx, fy, width, height);
      graphics.drawImage(this.bulletImage, fx - beeTable[0], fy - beeTable[1], 20);
      return;
    } 
    if (this.diceValue >= 1 && this.diceValue <= 3) {
      int index = -1;
      switch (this.diceSides) {
        case 4:
          index = heartFramesMenu1[this.diceValue - 1];
          break;
        case 7:
          index = heartFramesMenu2[this.diceValue - 1];
          break;
      } 
      int width = heartRects[index][2];
      int height = heartRects[index][3];
      int hx = x + heartOffsetMenu[0];
      int hy = y + heartOffsetMenu[1];
      graphics.setClip(hx, hy, width, height);
      graphics.drawImage(this.diceImage, hx - heartRects[index][0], hy - heartRects[index][1], 20);
    } 
  }
  
  private void drawDot(Graphics graphics) {
    int dot;
    // While paused the dot uses a fixed colour. Otherwise a 4096-tagged target takes its colour
    // from backgroundColors, and any other tag gives black.
    if (this.paused) {
      dot = 16396844;
    } else {
      switch (maskHighNibble(this.bodyTargets[this.bodyWidths[this.activeIndex2]][2])) {
        case 4096:
          dot = backgroundColors[getLowByte(this.bodyTargets[this.bodyWidths[this.activeIndex2]][2]) - 1];
          break;
        default:
          dot = 0x0;
          break;
      } 
    } 
    int dx = getOffsetX();
    int dy = getOffsetY();
    // The dot is a filled circle of radius diveDepth centred on the target. With diveDepth 6, its
    // 12×12 box starts 6 pixels left of and above the point.
    int dotX = dx + this.bodyTargets[this.bodyWidths[this.activeIndex2]][0] - this.diveDepth;
    int dotY = dy + this.bodyTargets[this.bodyWidths[this.activeIndex2]][1] - this.diveDepth;
    graphics.setClip(this.clipX, this.clipY, this.viewWidth, this.viewHeight);
    graphics.setColor(dot);
    graphics.fillArc(dotX, dotY, this.diveDepth << 1, this.diveDepth << 1, 0, 360);
  }
  
  private void drawHud(Graphics graphics) {
    graphics.setClip(this.clipX, this.clipY, this.viewWidth, this.viewHeight);
    String.valueOf(this.scores[this.activeIndex2]);
    paintScore(graphics);
  }
  
  private void drawGround(Graphics graphics) {
    // A negative spell count draws no ground.
    if (this.playerSpells[this.activeIndex2] < 0)
      return; 
    int left;
    int chopX;
    int chopW;
    int frame;
    if (this.playerSpells[this.activeIndex2] < introRects.length) {
      left = this.playerSpells[this.activeIndex2];
      chopX = introRects[left][0];
      chopW = introRects[left][2];
      frame = introRects[left][3];
    } else {
      left = introRects.length - 1;
      // Past the last introRects row the strip widens by 5 pixels per step while its right edge
      // stays put. With 10 rows and a count of 12, addW is (12 − 9) × 5 = 15. From 40 upward the
      // whole image width shows.
      if (this.playerSpells[this.activeIndex2] < 40) {
        int addW = (this.playerSpells[this.activeIndex2] - left) * 5;
        chopX = introRects[left][0] - addW;
        chopW = introRects[left][2] + addW;
      } else {
        chopX = 0;
        chopW = this.lineWaveImage.getWidth();
      } 
      frame = introRects[left][3];
    } 
    // left is reused as the strip's y offset, so the image sits on the bottom edge of the view.
    left = this.viewHeight - this.lineWaveImage.getHeight();
    graphics.setClip(this.clipX + chopX, this.clipY + left, chopW, frame);
    graphics.drawImage(this.lineWaveImage, this.clipX, this.clipY + this.viewHeight - this.lineWaveImage.getHeight(), 20);
  }
  
  private boolean isObjectVisible() {
    int lastIndex = getLastIndex();
    // The test uses world coordinates against the camera rectangle and the size of heart frame 8.
    // Touching an edge still counts as inside.
    int endX = this.bodyTargets[lastIndex][0] + heartOffset[0];
    int endY = this.bodyTargets[lastIndex][1] + heartOffset[1];
    int endW = heartRects[8][2], endH = heartRects[8][3];
    if (endX < this.cameraX || endX + endW > this.cameraX + this.viewWidth || endY < this.cameraY || endY + endH > this.cameraY + this.viewHeight)
      return false; 
    return true;
  }
  
  private int getOffsetX() {
    return this.clipX - this.cameraX;
  }
  
  private int getOffsetY() {
    return this.clipY - this.cameraY;
  }
  
  /**
   * Steps cyclically, so wrapPrev(0, n) gives n − 1.
   */
  private static int wrapPrev(int index, int size) {
    return (index - 1 < 0) ? (size - 1) : (index - 1);
  }
  
  /**
   * Steps cyclically, so wrapNext(n − 1, n) gives 0.
   */
  private static int wrapNext(int index, int count) {
    return (index + 1 < count) ? (index + 1) : 0;
  }
  
  private int getLastIndex() {
    // A null bodyTargets is only logged; reading length still throws NullPointerException.
    if (this.bodyTargets == null)
      System.out.println("NULLLLLL"); 
    return this.bodyTargets.length - 1;
  }
  
  private void playSound(byte id, byte repeats) {
    setScene(id, repeats);
  }
  
  private void resetIntro() {
    this.finished = false;
    this.paused = false;
    this.endFlag = false;
    // These positions are computed on the first call only, so later changes to the view size do
    // not move them.
    if (this.animOffsets == null) {
      this.animOffsets = new int[2];
      // Shift binds looser than minus, so this is (viewWidth − 20) >> 1, e.g. 78 for a width of
      // 176.
      int x = this.viewWidth - 20 >> 1;
      this.animOffsets[0] = x - (heartRects[8][2] + heartOffset[0]);
      this.animOffsets[1] = this.viewHeight >> 1;
      // animPhase is where the slide stops: x + 20 + |angleTable[0]|.
      this.animPhase = x + 20 + Math.abs(angleTable[0]);
    } 
    // The slider starts 20 pixels past the right edge of the view.
    this.rewardCount = this.viewWidth + 20;
    this.laneX = this.animOffsets[1];
    this.animLength = 0;
    // The wait in updateSlide counts from this call.
    this.lastTick = this.currentTick;
    playSound((byte)17, this.scene);
  }
  
  private void startMenu() {
    // keyRepeat is 0 when hasItems is set and 1 otherwise.
    this.keyRepeat = this.hasItems ? 0 : 1;
    addRankingEntry();
    playSound((byte)18, this.scene);
  }
  
  private void updateSlide() {
    this.animLength = wrapNext(this.animLength, bobOffsets.length);
    // The slider moves 3 pixels left per update and is clamped at animPhase. From 196 to 98 that
    // takes 33 updates.
    if (this.rewardCount > this.animPhase) {
      this.rewardCount -= 3;
      if (this.rewardCount <= this.animPhase) {
        this.rewardCount = this.animPhase;
        this.lastTick = this.currentTick;
      } 
    } else if (this.currentTick - this.lastTick >= 50) {
      startMenu();
      this.lastTick = this.currentTick;
    } 
  }
  
  private void drawEnding(Graphics graphics) {
    graphics.setClip(this.clipX, this.clipY, this.viewWidth, this.viewHeight);
    graphics.setColor(16396844);
    graphics.fillRect(this.clipX, this.clipY, this.viewWidth, this.viewHeight);
    int width = heartRects[8][2];
    int height = heartRects[8][3];
    int x = this.clipX + this.animOffsets[0] + heartOffset[0];
    int y = this.clipY + this.animOffsets[1] + heartOffset[1];
    String the_end = "\"The End\"";
    graphics.setClip(this.clipX, this.clipY, this.viewWidth, this.viewHeight);
    // The text is centred as (viewWidth − text width) >> 1, with the shift again applied after the
    // minus, and its line sits 25 pixels below the top.
    drawWrappedText(graphics, the_end, this.clipX + (this.viewWidth - measureTextWidth(the_end, (byte)0) >> 1), this.clipY + 15 + 10, 0, (byte)0);
    graphics.setClip(x, y, width, height);
    graphics.drawImage(this.diceImage, x - heartRects[8][0], y - heartRects[8][1], 20);
    // The bee frame is placed relative to the heart and drawn after it, so it lies on top.
    int widthf = beeTable[2];
    int heightf = beeTable[3];
    int xf = x + antTable[0];
    int yf = y + antTable[1];
    graphics.setClip(xf, yf, widthf, heightf);
    graphics.drawImage(this.bulletImage, xf - beeTable[0], yf - beeTable[1], 20);
    int index = distanceTable[0];
    int width2 = frameRects[index][2];
    int height2 = frameRects[index][3];
    // The slider uses the same rewardCount, laneX and animLength that updateSlide advances.
    x = this.clipX + this.rewardCount + angleTable[0];
    y = this.clipY + this.laneX + angleTable[1] + bobOffsets[this.animLength];
    graphics.setClip(x, y, width2, height2);
    graphics.drawImage(this.bulletImage, x - frameRects[index][0], y - frameRects[index][1], 20);
  }
  
  private void resetEnding() {
    this.aboutPage = 0;
    this.animSpeed = 0;
    loadAboutLines();
    playSound((byte)20, this.scene);
  }
  
  private void updateEnding() {
    // aboutPage holds the page last loaded, so lines are reloaded only when animSpeed moves to a
    // different page.
    if (this.aboutPage != this.animSpeed) {
      this.aboutPage = this.animSpeed;
      loadAboutLines();
    } 
  }


	private String errOutMsg_ = null;
	public static int[][] tileLayout;
	public static int[] tileIds;
	public static int[] tileFrames;
	public static int[] tileFlags;
	public static int[][] tileTable;
	public static int dotStartY;
	private int moveTick;

	private String[] aboutLines;
	
	private void nextMenuIndex() {
		animSpeed++;
		// animSpeed stays within 0 to 3; previousMenuIndex holds the lower bound.
		if (animSpeed>=4) animSpeed = 3;
	}
	
	private void previousMenuIndex() {
		animSpeed--;
		if (animSpeed<0) animSpeed = 0;
	}

	private void loadAboutLines()
	{
		// Only pages 0 to 3 exist, and any other value falls back to the first page.
		if (aboutPage < 0 || aboutPage > 3) {
			aboutPage = 0;
		}

		if (aboutPage == 0) {
			aboutLines = new String[]{ "Bewitched V.1.1.0", "", "2004 Northwind Films","Group, Ltd. All Rights","Reserved.","","2004 Acme Media,","Labs Ltd., All Rights","Reserved.","","Published By, Acme","Handheld"};
		} else if (aboutPage == 1) {
			aboutLines = new String[]{ "", "Developed By Blue Pond", "Studio", "", "For more great games,", "visit www.acme-handheld", ".example/games","","For Support, contact:", "game_support", "@acme-handheld.example" };
		} else if (aboutPage == 2) {
			aboutLines = new String[]{ "", "The Acme Handheld", "logo is a trademark of", "Acme Media Labs Ltd.", "", "Bewitched and the", "Bewitched logo are", "trademarks and/or", "registered trademark of", "Northwind Films" };
		} else if (aboutPage == 3) {
			aboutLines = new String[]{ "", "Group, Ltd. in the", "United States and other", "countries.", "", "Blue Pond Studio is a", "logo trademark of", "Reelview Co." };
		}
	}
	
	private void drawAbout(Graphics g)
	{
		g.setColor(0x12236a);
		g.fillRect(clipX, clipY, viewWidth, viewHeight);
		g.drawImage(footerImage, screenWidth, screenHeight, Graphics.BOTTOM|Graphics.RIGHT);

		String title = "ABOUT";
        int aboutY = 3;
		drawWrappedText(g, title, clipX + ((viewWidth - measureTextWidth(title, (byte) 1)) >> 1), clipY + 3 + 15, 0, (byte) 1);
		// Text lines start 30 px below the first baseline at 3, so at y = 33, and each line adds
		// 15 px.
		aboutY += 30;
		for (int i=0;i<aboutLines.length;i++) {
			int dx = 5;
			// the copyright sign goes in front of the two copyright lines of the first page
			if (aboutPage == 0 && i == 2 || aboutPage == 0 && i == 6) {
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(0xffff4f);
				g.drawString("\u00A9", 5, aboutY+1, Graphics.BOTTOM|Graphics.LEFT);
				// The line's text is shifted 10 px right to make room for the sign.
				dx += 10;
			}
			drawWrappedText(g, aboutLines[i], dx, aboutY, 0, (byte) 1);
			aboutY += 15;
		}
		title = "Done";
		drawWrappedText(g, title, screenWidth - measureTextWidth(title, (byte) 1) - 1, screenHeight -1 , 0, (byte) 1);
		// "More" appears only while a later page exists, on pages 0 to 2.
		if (aboutPage < 3) {
			title = "More";
			drawWrappedText(g, title, 1, screenHeight -1 , 0, (byte) 1);
		}
	}

	private void resetCounters()
	{
		currentTick = 0;
		moveTick = 0;
		animationPhase = 0;
		baseTick = 0; 
		lastTick = 0;
		breathTimer = 0;
		bulletTick = 0; 
		// The per-player arrays are cleared only once they exist. playerRanks and endTimes must
		// then hold at least playerCount entries.
		if (lastFrameTick != null) {
			for (int i = 0; i < playerCount; i++) {
				lastFrameTick[i] = 0;
				playerRanks[i] = 0;
				endTimes[i] = 0;
			}
		}
		
		// antTargets, broomTicks and animTick must be allocated before this is called.
		for (int i = 0; i < antTargets.length; i++) {
			antTargets[i] = 0;
		}
		for (int i = 0; i < broomTicks.length; i++) {
			broomTicks[i] = 0;
		}
		for (int i = 0; i < animTick.length; i++) {
			animTick[i] = 0;
		}
	}

    private Image loadImage(String fileName)
    {
        try
        {
        	Image img;
            img = Image.createImage(fileName);
            return img;
        }
        catch (IOException e)
        {
			errOutMsg_ = "loadImage | " + scene + " | " + fileName;
       		playSound((byte) 100, scene);
            String ex = "Can't load image: " + fileName;
    		System.out.println(ex);
            // The checked IOException becomes an unchecked exception, so callers need no try
            // block; the name is logged first.
            throw new IllegalArgumentException(ex);
        }
    }

	private static void dumpArray(int[] ar, String name, boolean hex) {
		System.out.println(name);
		System.out.println("{");
		for (int i=0;i<ar.length;i++) {
			// Prints eight values per line, breaking before index 8, 16 and so on.
			if (i%8 == 0 && i != 0) System.out.println();
			if (hex) {
				System.out.print(Integer.toHexString(ar[i]));
			} else {
				System.out.print(ar[i]);
			}
			if (i < ar.length - 1) System.out.print(",");
		}
		System.out.println("}\n");
	}
	
	/**
	 * Keeps bits 12 to 15 in place; 0x1A37 gives 0x1000.
	 */
	private static int maskHighNibble(int val) { return (val & 0xf000); }
	private static int maskMidNibble(int val) { return (val & 0x0f00); }
	/**
	 * Example: 0x1A37 gives 0x0A, that is 10; getLowByte of the same value gives 0x37, that is 55.
	 */
	private static byte getMidNibble(int val) { return (byte)((val & 0x0f00) >> 8); }
	private static int getLowByte(int val) { return (val & 0xff); }
    private void exitGame()
    {
    	// Only exitMode 0 ends the application; any other mode just turns the HUD back on.
    	if (exitMode == 0) {
            try
            {
                midlet.destroyApp( true );
                midlet.notifyDestroyed();
            }
            catch (MIDletStateChangeException mide)
            {
				System.out.println("Can't Exit properly: " + mide);
            }
    	}
    	else hideHud = false;
    }

	private void applyMiniGameAction()
	{
		if (miniGameAction == 0) {
			switchPlayer();
		} else if (miniGameAction == 6) {
			// A choice of 6 adds one broom. Every parallel broom array grows by one so that they
			// keep the same length, and the new one starts in state 14.
			int broomCount = animIndex.length;
			broomCount++;
			animIndex = resizeArray(animIndex, broomCount);
			animIndex[broomCount - 1] = 0;
			broomPrevStates = resizeArray(broomPrevStates, broomCount);
			broomStates = resizeArray(broomStates, broomCount);
			broomStates[broomCount - 1] = 14;
			broomFrames = resizeArray(broomFrames, broomCount);
			broomTicks = resizeArray(broomTicks, broomCount);
			// bonusTable for the current map must hold at least broomCount entries, or this
			// throws.
			int bx = bonusTable[mapIndex][broomCount - 1][0];
			int idx = findTileIndex(bx);
			// The new broom's body entry is tagged with bit 16384 plus its 1-based count; for a
			// third broom that is 16384|3 = 16387.
			bodyTargets[idx][2] = 16384|broomCount;
			resetBroom(broomCount);
			miniGameAction = 0;
			switchPlayer();
		} else {
			if (!isCapped) advanceCursor(miniGameAction);
			if (bobOffsets[bobPhase[activeIndex2]] == 0) endPlayerMove();
		}
	}
	
	private void applyPickOneAction()
	{
		if (pickOneAction == 0) {
			switchPlayer();
		} else if (pickOneAction == 6) {
			int broomCount = animIndex.length;
			broomCount++;
			animIndex = resizeArray(animIndex, broomCount);
			animIndex[broomCount - 1] = 0;
			broomPrevStates = resizeArray(broomPrevStates, broomCount);
			broomStates = resizeArray(broomStates, broomCount);
			broomStates[broomCount - 1] = 14;
			broomFrames = resizeArray(broomFrames, broomCount);
			broomTicks = resizeArray(broomTicks, broomCount);
			int bx = bonusTable[mapIndex][broomCount - 1][0];
			int idx = findTileIndex(bx);
			bodyTargets[idx][2] = 16384|broomCount;
			resetBroom(broomCount);
			pickOneAction = 0;
			switchPlayer();
		} else {
			if (!isCapped) advanceCursor(pickOneAction);
			if (bobOffsets[bobPhase[activeIndex2]] == 0) endPlayerMove();
		}
	}

	private static boolean recordStoreExists(String storeName)
	{
		// Record store names are limited to 32 characters, so a longer name cannot exist.
		if (storeName.length() > 32) return false;
		
		boolean ret = true;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, false);
		} catch (RecordStoreNotFoundException rsnfe) {
			ret = false;
			System.out.println("method recordStoreExist( ) -> " + rsnfe);
		} catch (Exception err) {
			// any other failure still counts as existing
		} finally {
			try {
				// recordStore is still null when opening failed; the empty catch absorbs that
				// case.
				recordStore.closeRecordStore();
			} catch (Exception e) {}
		}
		System.out.println("recordStoreExist( ) " + ret);
		return ret; 
	}
	
	private static void deleteConfiguration()
	{
		try {
			RecordStore.deleteRecordStore("BewitchedConfig1");
		} catch (Exception err) {
			System.out.println("method deleteConfiguration( ) -> " + err);
		}
	}

	private void loadConfiguration()
	{
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			recordStore = RecordStore.openRecordStore("BewitchedConfig1", false);
			System.out.print("-- loading Sound setting ");
			
			bais = new ByteArrayInputStream(recordStore.getRecord(1));
			dis = new DataInputStream(bais);
			// On any read failure these fields keep whatever values they had before.
			soundPosition = 					dis.readInt();
			soundEnabled =						dis.readBoolean();
			tutorEnabled =							dis.readBoolean();
			System.out.println( "[ OK ] = "+ soundPosition );
		} catch (Exception ex) {
			System.out.println("[ FAIL ]");
			System.out.println("method loadConfiguration( ) -> " + ex);
		} finally {
			try {
				if (bais != null)
					bais.close();
				if (dis != null)
					dis.close();
				if(recordStore != null)
					recordStore.closeRecordStore();
			}
			catch(Exception ex) {}
		}
	}

	private void saveConfiguration()
	{
		// The store is dropped first so the single record is added as id 1, the id
		// loadConfiguration reads.
		deleteConfiguration();
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			recordStore = RecordStore.openRecordStore("BewitchedConfig1", true);
			System.out.print("-- saving Sound setting ");

			baos.reset();

			// Record layout: int, boolean, boolean, which is 4 + 1 + 1 = 6 bytes.
			// loadConfiguration reads it in the same order.
			dos.writeInt(soundPosition);
			dos.writeBoolean(soundEnabled);
			dos.writeBoolean(tutorEnabled);
			dos.flush();

			byte[] data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			System.out.println("[ OK ]");
		} catch(Exception ex) {
			System.out.println("[ FAIL ]");
			System.out.println("method saveConfiguration( ) -> " + ex);
		} finally {
			try {
				dos.close();
				if(recordStore != null)
					recordStore.closeRecordStore();
			}
			catch(Exception ex) {}
		}
	}
	
	private void deleteSaveGame()
	{
		try {
			RecordStore.deleteRecordStore("BewitchedSaveGame1");
		} catch (Exception err) {
			System.out.println("method deleteSaveGame( ) -> " + err);
		}
		
		hasItems = false;
		endFlag = false;
	}

	
	private void loadSaveGame()
	{
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			// The reader takes records 1 to 4 in the order saveGame adds them. A new store hands
			// out ids from 1, so the map, dice, question and player sections must keep that order.
			recordStore = RecordStore.openRecordStore("BewitchedSaveGame1", false);
			System.out.print("-- loading Map ");
			bais = new ByteArrayInputStream(recordStore.getRecord(1));
			dis = new DataInputStream(bais);

			mapIndex =							dis.readInt();
			loadMapPoints(mapIndex);
			
			bodyTargets = new int[bodyPoints.length][];
			for (int i=0;i<bodyTargets.length;i++) {
				bodyTargets[i] = new int[bodyPoints[i].length];
				System.arraycopy(bodyPoints[i], 0, bodyTargets[i], 0, bodyTargets[i].length);
				// Only entries whose template value in bodyPoints is not -1 get a stored int,
				// matching saveGame, which skips entries whose current value is -1. An entry that
				// starts as -1 must therefore stay -1 in play, or every later field shifts.
				if (bodyTargets[i][2] != -1) {
					bodyTargets[i][2] = 					dis.readInt();
				}
			}
			animSlots = new int[dis.readInt()];
			for (int i=0;i<animSlots.length;i++) {
				animSlots[i] = 						dis.readInt();
			}
			antCount=								 dis.readInt();
			animIndex = new int[dis.readInt()];
			for (int i=0;i<animIndex.length;i++) {
				animIndex[i] = 						dis.readInt();
			}
			initBrooms();
			// No length precedes these two arrays in the record, so they must be rebuilt here at
			// the same length they had when saved.
			for (int i=0;i<broomPrevStates.length;i++) {
				broomPrevStates[i] =						dis.readInt();
			}
			for (int i=0;i<broomStates.length;i++) {
				broomStates[i] =							dis.readInt();
			}
			
			System.out.println( "[ OK ]" );

			System.out.print("-- loading Dice ");
			bais = new ByteArrayInputStream(recordStore.getRecord(2));
			dis = new DataInputStream(bais);

			diceValue  =				dis.readInt();
			diceSides =					dis.readInt();
			diceQueue = new int[dis.readInt()];
			for (int i=0;i<diceQueue.length;i++) {
				diceQueue[i] =					dis.readInt();
			}
			
			System.out.println( "[ OK ]" );
			
			System.out.print("-- loading Question ");
			bais = new ByteArrayInputStream(recordStore.getRecord(3));
			dis = new DataInputStream(bais);
			// The cell grid may be ragged: each row is stored with its own length before its
			// values.
			cellLocked = new boolean[dis.readInt()][];
			for (int i=0;i<cellLocked.length;i++) {
				cellLocked[i] = new boolean[dis.readInt()];
				for (int j=0;j<cellLocked[i].length;j++) {
					cellLocked[i][j] = 					dis.readBoolean();
				}
			}
			System.out.println( "[ OK ]" );

			System.out.print("-- loading Player ");
			bais = new ByteArrayInputStream(recordStore.getRecord(4));
			dis = new DataInputStream(bais);

			activeIndex2 =					dis.readInt();
			playerCount =						dis.readInt();
			initRoundArrays();
			// Each player costs twelve ints and one boolean, in exactly the order saveGame writes
			// them; adding a field means changing both methods.
			for (int i=0;i<playerCount;i++) {
				playerPositionsX[i] =			dis.readInt();
				failCounts[i] =				dis.readInt();
				scores[i] =					dis.readInt();
				playerSpells[i] =				dis.readInt();
				playerLives[i] =			dis.readInt();
				entityKind[i] =				dis.readInt();
				entitySubStates[i] =		dis.readInt();
				ceilingTiles[i] =			dis.readInt();
				targetX2[i] =				dis.readInt();
				targetY[i] =				dis.readInt();
				facingLeft[i] =				dis.readBoolean();
				moveDirection[i] =			dis.readInt();
				bodyWidths[i] =				dis.readInt();
			}

			System.out.println( "[ OK ]" );
		} catch (final Exception ex) {
			System.out.println("[ FAIL ]");
			System.out.println("method loadSaveGame( ) -> " + ex);
		} finally {
			try {
				if (bais != null)
					bais.close();
				if (dis != null)
					dis.close();
				if(recordStore != null)
					recordStore.closeRecordStore();
			}
			catch(Exception ex) {}
		}
		// a saved game is removed once it has been loaded
		deleteSaveGame();
	}

	/**
	 * Writes four records: map, dice, question cells and players. The record layout is shared with
	 * loadSaveGame.
	 */
	private void saveGame()
	{
		// The store is removed first, so the records get ids 1 to 4 even where an old store is left.
		deleteSaveGame();
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			recordStore = RecordStore.openRecordStore("BewitchedSaveGame1",  true);
			System.out.print("-- saving Map ");
			baos.reset();
			dos.writeInt(mapIndex);
			for (int i=0;i<bodyTargets.length;i++) {
				if (bodyTargets[i][2] == -1) continue;
				dos.writeInt(bodyTargets[i][2]);
			}
			dos.writeInt(animSlots.length);
			for (int i=0;i<animSlots.length;i++) {
				dos.writeInt(animSlots[i]);
			}
			dos.writeInt(antCount);
			
			dos.writeInt(animIndex.length);
			for (int i=0;i<animIndex.length;i++) {
				dos.writeInt(animIndex[i]);
			}
			for (int i=0;i<broomPrevStates.length;i++) {
				dos.writeInt(broomPrevStates[i]);
			}
			for (int i=0;i<broomStates.length;i++) {
				dos.writeInt(broomStates[i]);
			}
			dos.flush();
			byte[] data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			System.out.println( "[ OK ]" );

			System.out.print("-- saving Dice ");
			baos.reset();
			dos.writeInt(diceValue);
			dos.writeInt(diceSides);
			dos.writeInt(diceQueue.length);
			for (int i=0;i<diceQueue.length;i++) {
				dos.writeInt(diceQueue[i]);
			}
			dos.flush();
			data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			System.out.println( "[ OK ]" );

			System.out.print("-- saving Question ");
			baos.reset();
			dos.writeInt(cellLocked.length);
			for (int i=0;i<cellLocked.length;i++) {
				dos.writeInt(cellLocked[i].length);
				for (int j=0;j<cellLocked[i].length;j++) {
					dos.writeBoolean(cellLocked[i][j]);
				}
			}
			dos.flush();
			data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			System.out.println( "[ OK ]" );

			System.out.print("-- saving Player ");
			baos.reset();
			dos.writeInt(activeIndex2);
			dos.writeInt(playerCount);
			for (int i=0;i<playerCount;i++) {
				dos.writeInt(playerPositionsX[i]);
				dos.writeInt(failCounts[i]);
				dos.writeInt(scores[i]);
				dos.writeInt(playerSpells[i]);
				dos.writeInt(playerLives[i]);
				dos.writeInt(entityKind[i]);
				dos.writeInt(entitySubStates[i]);
				dos.writeInt(ceilingTiles[i]);
				dos.writeInt(targetX2[i]);
				dos.writeInt(targetY[i]);
				dos.writeBoolean(facingLeft[i]);
				dos.writeInt(moveDirection[i]);
				dos.writeInt(bodyWidths[i]);
			}
			dos.flush();
			data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			System.out.println( "[ OK ]" );
		} catch (final Exception ex) {
			System.out.println("[ FAIL ]");
			System.out.println("method saveGame( ) -> " + ex);
		} finally {
			try {
				dos.close();
				if(recordStore != null)
					recordStore.closeRecordStore();
			}
			catch(Exception ex) {}
		}
		hasItems = true;
		endFlag = true;
	}

	public final void processPendingSaves()
	{
		if (helpShown) {
			helpShown = false;
		}
		// Entity kinds are all set to 1 before saveGame runs, so the saved game holds that value.
		if (finished) {
			for (int i=0;i<playerCount;i++) entityKind[i] = 1;
		}
		// Settings are saved only while isAnimating is set, and the game only when finished is
		// set.
		if (isAnimating) saveConfiguration();
		if (finished) saveGame();
	}

}
