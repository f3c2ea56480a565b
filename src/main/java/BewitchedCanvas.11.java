import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class BewitchedCanvas extends GameCanvas implements Runnable, PlayerListener {
   public static int globalState;
   public static int globalSubState;
   public static int[] rowOffsets = new int[]{8, 20, 29, 41, 53, 65, 77, 89, 101, 113, 0};
   public static int fieldHeight2 = 190;
   public static int gridCols;
   public static int gameStateFlag;
   public static int slotCount;
   public static int cellSize3;
   public static int gridRows;
   public static int cardCount;
   public static int levelNumber;
   public static int[][] tileMap;
   public static int frameCounter4;
   public static int coinCount;
   public static int[][] mapLayout;
   public static int[] columnHeights;
   public static int[][] bannerFrames;
   public static int[][] bannerRects;
   public static int[] animFrames2;
   public static int buttonCount;
   private int activeIndex2;
   private int playerCount;
   private int[] scores;
   private int[] playerSpells;
   public Image buttonImage;
   public Image backgroundImage3;
   public Image advanceIntro;
   public Image fontImage;
   public Image bossImage;
   public Image bulletImage;
   public Image buttonImage2;
   public Image buttonImage3;
   public Image hintImage;
   public Image bossImage2;
   public Image arrowImage;
   public Image arrowImage2;
   public Image backgroundImage4;
   public boolean drawingMenu;
   public boolean busy;
   public int screenWidth;
   public int screenHeight;
   public int frameCounter3;
   public Bewitched midlet;
   public Player musicPlayer;
   public boolean musicPlaying;
   public boolean soundEnabled;
   public VolumeControl volumeControl;
   public byte[][] dataChunks = new byte[0][];
   public static int[][][] animTable;
   public static int[][] anchorPoints;
   public static int[] arrowOffsets;
   public static int[] bonusRect;
   public static int tileCount;
   public static int ballSpeed;
   public static int cellSize;
   public static int brickHeight;
   public static int[][] brickSizes;
   private int baseTarget;
   private int dialogTick;
   private boolean paused;
   private boolean isCapped;
   private int capValue;
   private static final int[] animDelay;
   private static final int[] bobOffsets;
   private int[] lastFrameTick;
   private int[] bobPhase;
   private static final int[][] hitOffsets;
   private static final int[] colorTable;
   private static final int[] idleDelays;
   private int[] holdTimes;
   private boolean[] hasVariant;
   private int[] playerRanks;
   private static final int[][] childFrames;
   private static final int[] jumpTable;
   private static final int[] landTable;
   private boolean[] doneFlags2;
   private int[] childIndex;
   private int[] endTimes;
   private int clipX;
   private int clipY;
   private int viewWidth;
   private int viewHeight;
   private int[] entityKind;
   private int[] entitySubStates;
   private int[] ceilingTiles;
   private int[] targetX2;
   private int[] targetY;
   private int ladderX;
   private int ladderY;
   private int ladderTop;
   private int ladderBottom;
   private int animationPhase;
   private boolean blinkOn;
   private boolean chargeReady;
   private int blinkCount;
   private int blinkTick;
   private int blinkPeriod;
   private int baseTick;
   private int diveDepth;
   private int airBubbles;
   private int currentTick;
   private int lastTick;
   private boolean[] facingLeft;
   private int breathTimer;
   private int breathLimit;
   private boolean bulletVisible;
   private boolean bulletBlink;
   private int bulletTarget;
   private int bulletPrevious;
   private int bulletTick;
   private static final int[][] knockbackOffsets;
   private int[] moveDirection;
   private int[] animSlots;
   private boolean[] animActive;
   private int[] altIndex;
   private int[] animTick;
   private static final int[] castDurations;
   private static final int[][] castFrames;
   private static final int[][] castTimings;
   private static final int[] flashDurations;
   private static final int[][] aunAltFrames;
   private static final int[][] flashTimings;
   private static final int[] burstDurations;
   private static final int[][] burstFrames;
   private static final int[][] burstTimings;
   private static final int[] pulseTable;
   private static final int[][] endoraAltFrames;
   private static final int[][] shakeFrameDelays;
   private int antCount;
   private boolean[] antAlive;
   private boolean[] antHungry;
   private int[] animStep;
   private int[] antTargets;
   private static final int[][] enemyFrameDelays;
   private static final int[][][] enemyFrameSprites;
   private static final int[][][] enemyFrameTimings;
   private int[] broomPrevStates;
   private int[] broomStates;
   private int[] broomFrames;
   private int[] broomTicks;
   private int[] animIndex;
   private static final int[][][] beetleFrames;
   private static final int[][][] bonusTable;
   private static final int[][] broomDelays;
   private static final int[] broomFrameCounts;
   private int mapIndex;
   private int[][] bodyTargets;
   private int[] bodyWidths;
   private int bodyMinY;
   private int bodyMaxY;
   private int bonusKind;
   private boolean actionLocked;
   private boolean hideHud;
   private int exitMode;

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
               startLevel();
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
      switch (this.bonusKind) {
         case 1:
         case 2:
         case 3:
            if (!this.isCapped) {
               this.advanceCursor(this.bonusKind);
            }

            if (this.isCapped && bobOffsets[this.bobPhase[this.activeIndex2]] == 0) {
               this.endPlayerMove();
            }
            break;
         default:
            if (!this.isCapped) {
               this.advanceCursor(this.bonusKind);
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
            this.setGameState(11);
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
      this.doneFlags2[this.activeIndex2] = false;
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

      if (this.doneFlags2[player]) {
         if (this.currentTick - this.endTimes[player] >= jumpTable[player]) {
            this.childIndex[player] = wrapNext(this.childIndex[player], childFrames[facing].length);
            if (this.childIndex[player] == 0) {
               this.doneFlags2[player] = false;
            }

            this.endTimes[player] = this.currentTick;
         }
      } else if (this.currentTick - this.endTimes[player] >= landTable[player]) {
         this.doneFlags2[player] = true;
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
}
