import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class BewitchedCanvas extends GameCanvas implements Runnable, PlayerListener
{
  public static int rowCount;
  
  public static int frameCounter2;
  
  public static int lives = 3;
  
  public static int frameCounter4;
  
  public static int[][] mapLayout;
  
  public static int[] columnHeights;
  
  public static int[][] bannerFrames;
  
  public static int[][] bannerRects;
  
  public static int[] bonusSizes;
  
  public static int[] buttonOffsets;
  
  public static int[] animFrames2;
  
  public static int[][] animFrames;
  
  private int activeIndex2;
  
  private int playerCount;
  
  public byte soundFlag;
  
  private int[] scores;
  
  private int[] playerSpells;
  
  public Image backgroundImage;
  
  public Image iconImage;
  
  public Image bigNumberImage;
  
  public Image backgroundImage3;
  
  public Image bulletImage;
  
  public Image buttonImage2;
  
  public Image arrowImage2;
  
  private int keyRepeat;
  
  private boolean finished;
  
  public static int cellPadding;
  
  public static int brickCount;
  
  public static int cellCount;
  
  public static int brickHeight;
  
  public static int[][] brickSizes;
  
  public static int[] brickCenterX;
  
  public static int baseY;
  
  public static int cellSize2;
  
  public static int hintId;
  
  public static int[][] cellPositions;
  
  private int rewardCount;
  
  private int laneX;
  
  private boolean paused;
  
  private static final int[] angleTable;
  
  private static final int[][] frameRects;
  
  private static final int[] distanceTable;
  
  private static final int[] bobOffsets;
  
  private int[] bobPhase;
  
  private static final int[] baseFrames;
  
  private static final int[][] hitOffsets;
  
  private int[] holdTimes;
  
  private boolean[] hasVariant;
  
  private static final int[][] childFrames;
  
  private static final int[][] childOffsets;
  
  private boolean[] doneFlags2;
  
  private int[] childIndex;
  
  private int clipX;
  
  private int clipY;
  
  private int viewWidth;
  
  private int viewHeight;
  
  private int cameraX;
  
  private int cameraY;
  
  private int[] entityKind;
  
  private int[] ceilingTiles;
  
  private int[] targetX2;
  
  private int[] targetY;
  
  private boolean blinkOn;
  
  private static final int[] backgroundColors;
  
  private int diveDepth;
  
  private int airBubbles;
  
  private int currentTick;
  
  private int lastTick;
  
  private boolean[] facingLeft;
  
  private int breathLimit;
  
  private boolean bulletVisible;
  
  private boolean bulletBlink;
  
  private int bulletTarget;
  
  private int bulletPrevious;
  
  private static final int[][][] characterFrames;
  
  private static final int[][] colorHighlightRects;
  
  private static final int[][] colorHighlightOffsets;
  
  private boolean[] animActive;
  
  private int[] altIndex;
  
  private static final int[][] castRects;
  
  private static final int[][] anchorTable;
  
  private static final int[] castOffsets;
  
  private static final int[] anchorOffsets;
  
  private static final int[][] castFrames;
  
  private static final int[][] aunRects;
  
  private static final int[][] aunHighlightRects;
  
  private static final int[] aunHighlightOffset;
  
  private static final int[] aunFrames;
  
  private static final int[][] aunAltFrames;
  
  private static final int[][] burstRects;
  
  private static final int[][] burstBounds;
  
  private static final int[] barrelTable;
  
  private static final int[] burstDelays;
  
  private static final int[][] burstFrames;
  
  private static final int[][] endoraRects;
  
  private static final int[][] droneTable;
  
  private static final int[] endoraHighlightOffset;
  
  private static final int[] beamTable;
  
  private static final int[][] endoraAltFrames;
  
  private static final int[] beeTable;
  
  private static final int[] antTable;
  
  private boolean[] antAlive;
  
  private boolean[] antHungry;
  
  private int[] animStep;
  
  private static final int[][] beetleTable;
  
  private static final int[] crackOffsets;
  
  private static final int[][] bubbleRects;
  
  private static final int[] bubbleOffsets;
  
  private static final int[][] enemyFrameIds;
  
  private static final int[][][] enemyFrameSprites;
  
  private int[] broomStates;
  
  private int[] broomFrames;
  
  private int[] animIndex;
  
  private static final int[][] broomRects;
  
  private static final int[][] broomHighlightRects;
  
  private static final int[][] antennaTable;
  
  private static final int[][] broomHighlightOffsets;
  
  private static final int[][][] bodyFrames;
  
  private static final int[] broomFrameCounts;
  
  private int mapIndex;
  
  /**
   * Each row holds world x, world y and a tag, where -1 marks an empty entry. The last row is the
   * object tested by isObjectVisible and drawn by drawBonus.
   */
  private int[][] bodyTargets;
  
  private int[] bodyWidths;
  
  private static final int[][] heartRects;
  
  private static final int[] heartFramesMenu1;
  
  private static final int[] heartFramesMenu2;
  
  private static final int[] heartOffset;
  
  private static final int[] heartOffsetMenu;
  
  private int diceSides;
  
  private int bonusKind;
  
  private static final int[][] introRects;
  
  private boolean hasItems;
  
  private boolean hideHud;
  
  private boolean endFlag;
  
  private int aboutPage;
  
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
    if (this.doneFlags2[i]) {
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
                graphics.drawImage(this.arrowImage2, hx - colorHighlightRects[key][0], hy - colorHighlightRects[key][1], 20);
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
                    graphics.drawImage(this.arrowImage2, hx - anchorTable[frameIndex][0], hy - anchorTable[frameIndex][1], 20);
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
                    graphics.drawImage(this.arrowImage2, hx - aunHighlightRects[frameIndex][0], hy - aunHighlightRects[frameIndex][1], 20);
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
                    graphics.drawImage(this.arrowImage2, hx - burstBounds[frameIndex][0], hy - burstBounds[frameIndex][1], 20);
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
                    graphics.drawImage(this.arrowImage2, hx - droneTable[frameIndex][0], hy - droneTable[frameIndex][1], 20);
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
                graphics.drawImage(this.arrowImage2, hx - bubbleRects[frameIndex][0], hy - bubbleRects[frameIndex][1], 20);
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
                graphics.drawImage(this.arrowImage2, hx - broomHighlightRects[frameIndex][0], hy - broomHighlightRects[frameIndex][1], 20);
              } 
              graphics.setClip(x2, y2, width, height);
              graphics.drawImage(this.bigNumberImage, x2 - broomRects[frameIndex][0], y2 - broomRects[frameIndex][1], 20);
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
              graphics.drawImage(this.backgroundImage3, x2 - heartRects[8][0], y2 - heartRects[8][1], 20);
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
    // bonusKind 9 draws one fixed frame, and 1 to 3 pick a frame by diceSides. Any other value
    // draws nothing.
    if (this.bonusKind == 9) {
      int width = beeTable[2];
      int height = beeTable[3];
      int fx = x + antTable[0];
      int fy = y + antTable[1];
      graphics.setClip(fx, fy, width, height);
      graphics.drawImage(this.bulletImage, fx - beeTable[0], fy - beeTable[1], 20);
      return;
    } 
    if (this.bonusKind >= 1 && this.bonusKind <= 3) {
      int index = -1;
      switch (this.diceSides) {
        case 4:
          index = heartFramesMenu1[this.bonusKind - 1];
          break;
        case 7:
          index = heartFramesMenu2[this.bonusKind - 1];
          break;
      } 
      int width = heartRects[index][2];
      int height = heartRects[index][3];
      int hx = x + heartOffsetMenu[0];
      int hy = y + heartOffsetMenu[1];
      graphics.setClip(hx, hy, width, height);
      graphics.drawImage(this.backgroundImage3, hx - heartRects[index][0], hy - heartRects[index][1], 20);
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
    paintScoreDigits(graphics);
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
        chopW = this.buttonImage2.getWidth();
      } 
      frame = introRects[left][3];
    } 
    // left is reused as the strip's y offset, so the image sits on the bottom edge of the view.
    left = this.viewHeight - this.buttonImage2.getHeight();
    graphics.setClip(this.clipX + chopX, this.clipY + left, chopW, frame);
    graphics.drawImage(this.buttonImage2, this.clipX, this.clipY + this.viewHeight - this.buttonImage2.getHeight(), 20);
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
    playSound((byte)17, this.soundFlag);
  }
  
  private void startMenu() {
    // keyRepeat is 0 when hasItems is set and 1 otherwise.
    this.keyRepeat = this.hasItems ? 0 : 1;
    recordScore();
    playSound((byte)18, this.soundFlag);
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
    graphics.drawImage(this.backgroundImage3, x - heartRects[8][0], y - heartRects[8][1], 20);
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
    playSound((byte)20, this.soundFlag);
  }
  
  private void updateEnding() {
    // aboutPage holds the page last loaded, so lines are reloaded only when animSpeed moves to a
    // different page.
    if (this.aboutPage != this.animSpeed) {
      this.aboutPage = this.animSpeed;
      loadAboutLines();
    } 
  }
}
