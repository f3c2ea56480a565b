import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that runs a pick-one round as a state machine in lastState and draws text with its own
 * glyph tables.
 */
public final class BewitchedCanvas
  extends GameCanvas
  implements Runnable, PlayerListener
{
	public static int tickA;
	public static int tickB;
	public static int[] rowOffsets = {8, 20, 29, 41, 53, 65, 77, 89, 101, 113, 0};
	public static int fieldHeight2 = 0xbe;
	public static int digitSpacing = 11;
	public static int boardSize = 13;
	public static int unitWidth;
	private byte soundFlag;
	public static int limit;
	public static int[][] tileMap;
	public static int stepCenter;
	public static int stepSide;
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
	public static int itemOffsetY;
	public static int activeClue;
	public static int edgeMargin;
	public static int recordScore;
	public static String[] commandLabels;
	public static int[][] animFrames;
	public static int[] columnCenters;
	public static int comboCount;
	public static int buttonCount;
	public static int blinkFrames;
	public static int pointerSwing;
    private int []itemX;
    private int []itemY;
    private int []frameIndexes;
    private int []spawnX;
    private int []spawnY;
    private int[] targetX;
    private int []itemType;
    private int[] itemColumn;
    private int[] drawOrder;
    private int[] colorIndexes;
    private int pairMidX;
    private int curveBase;
	private int cursorX, cursorY;
    private int cycleIndex;
	private int dragY;
	private int hoverIndex;
	private int baseY2;
	private int nextStage;
	private int activeIndex;
	private int bannerIndex;
	private int idleTicks;
	private boolean confirmed;
    private int activeIndex2;
	public byte mode;
	private byte lastState;
    private int[] playerPositionsX;
	private int[] failCounts;
    private int[] scores;
	public Image bigNumberImage;
	public Image backgroundImage3;
	public Image fontImage;
	public Image bulletImage;
	public Image bossImage2;
	public int screenWidth;
	public int screenHeight;
	public int frameCounter3;
	private boolean finished;
	private StringBuffer logBuffer;
	private Random random;
	private byte highlightIndex;
	private int backgroundIndex = 0;
	private int countdown;
	private int dialogChoiceCount;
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
		this.countdown = 0;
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
		this.dragY = 0;
		this.hoverIndex = 0;
		this.baseY2 = 0;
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
			this.itemType[0] = randomInt(comboCount - (isHardMode() ? 1 : 0));
			this.itemType[2] = (comboCount + randomInt(buttonCount - 1));
			do
			{
				this.itemType[1] = randomInt(commandLabels.length);
			} while ((this.itemType[1] == this.itemType[2]) || (this.itemType[1] == this.itemType[0]) || (this.itemType[1] == (isHardMode() ? 12 : -1)));
			// soundFlag selects the instruction text shown in state 0.
			this.soundFlag = 5;
			break;
		case 8196: 
			this.itemType[0] = randomInt(comboCount - (isHardMode() ? 1 : 0));
			do
			{
				// These loops need at least three distinct values in the range, or they never end.
				this.itemType[1] = randomInt(comboCount - (isHardMode() ? 1 : 0));
			} while (this.itemType[1] == this.itemType[0]);
			do
			{
				this.itemType[2] = randomInt(comboCount - (isHardMode() ? 1 : 0));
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
		playSound((byte)19, this.mode);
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
			// Labels descend first, clamped to limit - edgeMargin. Slot 2 is the one watched to
			// tell when they have all landed.
			if (this.spawnY[2] < limit - edgeMargin) {
				for (int i = 0; i < 3; i++) {
					if (this.spawnY[i] < limit - edgeMargin)
					{
						this.spawnY[i] = (this.spawnY[i] + activeClue + edgeMargin > limit ? limit - edgeMargin : this.spawnY[i] + activeClue);
					}
				}
			} else {
				int j = bannerRects[(bannerRects.length - 1)][3] >> 1;
				// Next the items drop to the rest line, which is limit plus half the last banner's
				// height, minus itemOffsetY.
				if (this.itemY[2] + itemOffsetY < limit + j) {
					for (int i = 0; i < 3; i++)
					{
						if (this.itemY[i] + itemOffsetY < limit + j)
						{
							this.itemY[i] = (this.itemY[i] + activeClue + itemOffsetY > limit + j ? limit + j - itemOffsetY : this.itemY[i] + activeClue);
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
			int k = limit + local1 - itemOffsetY;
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
				this.itemY[m] = (this.targetX[m] > 0 ? k - scaleDown(i1, 3) * this.idleTicks : k + scaleDown(i1, 3) * this.idleTicks);
			}
			sortDrawOrder();
			// The swap ends only when the first item's y equals the rest line exactly, so tileMap
			// rows and stepCenter/stepSide must bring the arc back to zero on a whole step;
			// otherwise state 2 never exits.
			if (this.itemY[this.colorIndexes[0]] == limit + local1 - itemOffsetY) {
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
					this.dragY = (columnCenters[0] - recordScore);
					this.hoverIndex = (limit - mapLayout[0][3] - columnHeights[3]);
					this.baseY2 = this.hoverIndex;
					for (int i = 0; i < 3; i++)
					{
						this.spawnX[i] = this.itemX[i];
						this.spawnY[i] = (limit - edgeMargin);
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
			// The pointer bobs between baseY2 - pointerSwing and baseY2 + pointerSwing, reversing
			// its step at each bound.
			if ((this.hoverIndex >= this.baseY2 + pointerSwing) || (this.hoverIndex <= this.baseY2 - pointerSwing)) {
				this.nextStage = (0 - this.nextStage);
			}
			this.hoverIndex += this.nextStage;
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
					advanceRound();
					playSong(11);
					playSound((byte)5, this.mode);
				}
				else
				{
					this.frameCounter3 = 0;
					this.finished = false;
					playSound((byte)21, this.mode);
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
				if ((this.itemColumn[i] >= 0) && (this.itemY[i] < limit + j - itemOffsetY) && (this.frameIndexes[i] == 0)) {
					drawSpriteAligned(paramGraphics, this.bulletImage, this.itemX[i], limit, (byte)0, (byte)0, bannerRects[this.itemColumn[i]]);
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
			drawSpriteAligned(paramGraphics, this.bulletImage, this.dragY, this.hoverIndex, (byte)1, (byte)3, columnHeights);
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
			drawSpriteAligned(paramGraphics, this.bigNumberImage, paramInt2, paramInt3, (byte)0, (byte)4, backgroundRect);
			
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
		// Only a pair centred on the screen uses row 0 and stepCenter; every other pair uses row 1
		// and stepSide.
		k = this.pairMidX == this.screenWidth >> 1 ? 0 : 1;
		
		int m = k == 0 ? stepCenter : stepSide;
		this.cursorX = tileMap[k][0];
		this.cursorY = tileMap[k][1];
		this.curveBase = tileMap[k][2];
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
		// This is the height of one lane. limit must be at least bannerRects.length, or it is zero
		// and the next division throws. Example: limit 120 with 6 rects gives 20-pixel lanes, and
		// y 130 maps to 6, clamped to 5.
		int i = limit / bannerRects.length;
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
				setScore(this.currentValue + (m <= 4 ? i : -i));
				break;
			}
			setScore(this.scores[this.activeIndex2] + (m <= 4 ? i : -i));
			break;
		}
		case 5: 
			if (this.failCounts[this.activeIndex2] >= 3) {
				// A non-negative value doubles and a negative one flips sign: 6 gives 12, -6 gives
				// 6.
				setScore(this.currentValue >= 0 ? this.currentValue << 1 : 0 - this.currentValue);
				break;
			}
			setScore(this.scores[this.activeIndex2] >= 0 ? this.scores[this.activeIndex2] << 1 : 0 - this.scores[this.activeIndex2]);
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
			this.countdown += m == 13 ? -i : i;
			break;
		}
		case 12: 
			this.countdown = 6;
			break;
		case 15: 
			if (this.failCounts[this.activeIndex2] >= 3) {
				// A non-negative value halves, rounding down, and a negative one doubles: 7 gives
				// 3, -5 gives -10.
				setScore(this.currentValue >= 0 ? this.currentValue >> 1 : this.currentValue << 1);
				break;
			}
			setScore(this.scores[this.activeIndex2] >= 0 ? this.scores[this.activeIndex2] >> 1 : this.scores[this.activeIndex2] << 1);
			break;
		case 16: 
			this.countdown = 200;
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
		
		drawSpriteAligned(paramGraphics, this.backgroundImage3, paramInt1, paramInt2, (byte)1, (byte)3, arrayOfInt);
		// A value of 0 draws only the background. Other values must be below buttonSprites.length.
		if (paramInt3 > 0)
		{
			// The height is set before the copy, so a sprite row with fewer than four entries
			// keeps cellGap as its height; a four-entry row overrides it.
			arrayOfInt[(arrayOfInt.length - 1)] = cellGap;
			for (int i = 0; i < buttonSprites[paramInt3].length; i++) {
				arrayOfInt[i] = buttonSprites[paramInt3][i];
			}
			drawSpriteAligned(paramGraphics, this.backgroundImage3, paramInt1, paramInt2 + buttonSpacing, (byte)1, (byte)3, arrayOfInt);
		}
	}
	
	/**
	 * A backgroundIndex above 3 resets nothing but still plays the sound.
	 */
	private void runScene()
	{
		this.highlightIndex = (byte)this.backgroundIndex;
		this.dialogChoiceCount = 0;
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
		playSound((byte)9, this.mode);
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

}
