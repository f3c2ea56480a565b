import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class BewitchedCanvas extends GameCanvas implements Runnable, PlayerListener {

	private int creditsPage;

	private Vector itemList;

	private Graphics bufferGraphics;

	public static int frameCounter2,		//Top line of the help text pages
			boardRows;

	public static int[] meterSteps = {8, 20, 29, 41, 53, 65, 77, 89, 101, 113, 0};

	public static int meterMax = 190;

	public static int livesCopy = 3;

	public static int posX,
			fieldHeight2,
			cellSize3,
			posY,
			sizeX,
			sizeY;

	public static int[][] grid;

	public static int gridIndex;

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
			bigNumberImage,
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

	private int keyRepeat;

	private boolean helpShown,
			finished;

	public Bewitched midlet;					/*---- Main Class ----*/

	public boolean musicPlaying,
			soundEnabled;

	private int soundPosition;

	private StringBuffer logBuffer,
			lineBuffer;

	private int messageIndex;

	private Random random;

	private int animTimer;

	private boolean isSaveDirty,
			confirmOpen;

	public static int[][][] characterFrames;

	public static int[][] anchorPoints;

	public static int[] buttonOrder;

	private int[] anchorX,
			anchorY,
			xFadeTarget;

	public static int tileCount;

	private boolean[] keyPressed;

	private int[] keyHoldTimes;

	public static int ballSpeed,
			cellSize;

	private StringBuffer dialogText,
			enteredCode;

	public static int brickCount,
			cellCount,				//Tiles on main board
			brickHeight;

	public static int[][] panelRects;

	public static int[] brickCenterX;

	public static int scoreBarY,
			scoreFontY,
			cellSize2,
			cellCount2,
			lastScore;

	public static int[][] cellPositions;

	public static int bottomY;

	private boolean[] brickAlive,
			cellFilled;

	public static int[] patternRect;

	public static int[][] buttonGrid;		//Square button locations

	public static int dotStartX,
			focusButton;

	private int[] projX,
			projY,
			projKind,
			projDir;

	public static int bestCombo;

	private boolean[] doneFlags;

	private int[] answerValues,
			answerBuffer;

	private byte phase;

	public static int introPages,
			activePlayer,
			introLine,
			roundNumber;

	public static String[][] helpTextPages,
			descTable;

	private boolean startFlag;

	public static int fieldHeight,
			bottomBarY,
			footerHeight;

	private int[] rowOffsets;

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
            bgType = (byte) 111;     
            sceneId = 14;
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

            System.out.println("canvasW: " + screenWidth + " ,canvasH: " + screenHeight);
        }

	public final void loadImages() {
		// One failed image stops the rest of this block from loading. Sprites and music still
		// start after it.
		try {
                        backgroundImage = Image.createImage("/sonyLogo.png");
                        ballImage = Image.createImage("/ball.png");
                        bigNumberImage = Image.createImage("/broom.png");
			buttonImage = Image.createImage("/button.png");
			// iteratorCount counts loading steps as they finish.
			iteratorCount++;
			backdropImage = Image.createImage("/card_00.png");
                        ScreenImage    = Image.createImage("/city.png");
                        Accelerometer = Image.createImage("/dice.png");
			endoraImage  = Image.createImage("/endora.png");
			iteratorCount++;
			fontImage 	= Image.createImage("/fonts.png");
		} catch (IOException e) {
			System.out.println("Can't open image: " + (Object) e);
		}
		loadSprites();							//Cache and create animations
		playSong(0);
		iteratorCount++;
	}

	public final void loadMenuImages() {
		// Questions are loaded before the menu images.
		loadQuestions();

		try {
                    bossImage = Image.createImage("/home.png");                
                    itemImage = Image.createImage("/item.png");
                    questionWords = Image.createImage("/lineWave.png");
                    iteratorCount++;
                    buttonImage3   = Image.createImage("/menu.png");
                    hintImage        =Image.createImage("/menufont.png");
                    fieldTarget       = Image.createImage("/target.png");
                    arrowImage       = Image.createImage("/sam.png");
                    iteratorCount++;
                    bossImage2     = Image.createImage("/menulogo.png");
                    backgroundImage4 = Image.createImage("/menuSamantha.png");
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
			loadConfiguration2();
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
				talkLine = frameCounter2;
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
					// 30, a new page begins at the top line frameCounter2.
					if (talkLine > (screenHeight - 30)) {
						talkLine = frameCounter2;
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
					// Rows per page = (screenHeight - (frameCounter2 + 15)) / 15. At height 208
					// with frameCounter2 40 that is (208 - 55) / 15 = 10. Slots past the wrapped
					// lines are filled with "".
					descTable = new String[tpPNo + 1][(screenHeight - ((frameCounter2 - 15) + 30)) / 15];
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
					helpTextPages = new String[tpPNo + 1][(screenHeight - ((frameCounter2 - 15) + 30)) / 15];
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
		// The two rows of board tiles sit 15 px apart, below the score font line, which is 5 px
		// under the score bar.
		cellSize2 = scoreFontY + 15;
		cellCount2 = cellSize2;
		lastScore = cellCount2 + 15;

		boardRows = screenHeight - footerHeight - 15;
		// frameCounter2 is the top line of the help pages and must be set before buildHelpText()
		// runs at the end of this method.
		frameCounter2 = fieldHeight + frameTable[0][32][3] + 3 + 3;
		fieldHeight2 = 3 * screenHeight / 5;
		// Two rows of 15 px tiles across the width. At 176 px that is 11 per row, 22 in all.
		cellCount = (screenWidth / 15) << 1;				//Tiles on main board
                bottomY = screenHeight - 20;
		bottomBarY = boardRows + 15;

		//Set Screen Content Positions
		columnCenters = new int[3];
		brickCenterX = new int[brickCount];
		cellPositions = new int[cellCount][2];			//Tile on main board
		buttonGrid=new int[ballSpeed][2];
		
		columnCenters[1] = screenWidth >> 1;
		columnCenters[0] = columnCenters[1] - cellSize3;
		columnCenters[2] = columnCenters[1] + cellSize3;
		
		// Places bricks starting from the left edge of a span three bricks wide, centred on the
		// screen.
		int t = 0, k = (screenWidth - 3 * brickHeight) >> 1;
		while (t < brickCount) {
			brickCenterX[t++] = k;
			k += brickHeight;
		}
		// Layout main board cells in two rows
		int s = (cellCount >> 1);
		iteratorCount++;
		// Centres a row. At 176 px: (176 - 11 * 15) / 2 = 5.
		int rowStartX = (screenWidth - s * 15) >> 1;
		int lX = 0;
		
		for (int i1 = 0; i1 < cellCount; i1++) {                     //Tile position on main board
			// Indexes 0 and s each start a row again at rowStartX. The first s tiles go on the
			// upper row and the rest on the lower one.
			if (i1 == s || i1 == 0) {
				lX = rowStartX;
			} else {
				lX += 15;
			}			
			cellPositions[i1][0] = lX;
			cellPositions[i1][1] = i1 < s ? cellSize2 : lastScore;
		}
		//Layout buttons in a grid of 3 columns
		int gridX = ((screenWidth + patternRect[2]) >> 1) - cellSize;
		int gridY = (screenHeight >> 1) - (cellSize << 1);
		int jX = gridX, jY = gridY;
		for (int i2 = 0; i2 < ballSpeed; i2++) {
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
		
		anchorPoints[0][1] = screenHeight - characterFrames[0][0][3] + 10;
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
		xFadeTarget = new int[4];
		anchorX = new int[5];
		anchorY = new int[5];

		anchorX[1] = anchorPoints[1][0];
		anchorY[1] = anchorPoints[1][1];
		// Anchor 2 is placed relative to anchor 1 and moved left by the width of frame 0 of
		// character 2.
		anchorX[2] = anchorX[1] + anchorPoints[2][0] - characterFrames[2][0][2];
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

               rowOffsets =new int[5];

		// Sizes come from shared counts. cellCount is set in initLayout, so this must run after
		// it.
		brickAlive = new boolean[brickCount];
                cellFilled = new boolean[cellCount];

		projX =new int[focusButton];
		projY =new int[focusButton];
		projKind=new int[focusButton];
		projDir =new int[focusButton];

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
		this.sceneId = sceneId;
	}
}
