import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class BewitchedCanvas extends GameCanvas implements Runnable, PlayerListener {

    private Vector itemList;

    public static int frameCounter2;
    public static int boardRows;

    public static int[] rowOffsets = new int[]{8, 20, 29, 41, 53, 65, 77, 89, 101, 113, 0};
    public static int gameStateFlag;

    public static int cardCount;
    public static int[][] tileMap;
    public static int[] columnHeights;
    public static int[] bonusSizes;
    public static int[] columnCenters;
    public static int comboCount;
    public static int blinkFrames;
    public static int frameCounter;

    private int activeIndex2;
    private int playerCount;
    public byte soundVolume;
    public byte bgType;
    public byte fgType;
    private int[] playerPositionsX;
    private int[] failCounts;
    private int[] scores;
    private int[] playerSpells;
    private int[] playerLives;
    public boolean isMuted;

    public Image backgroundImage;
    public Image iconImage;
    public Image bigNumberImage;
    public Image buttonImage;
    public Image bulletImage;
    public Image buttonImage2;
    public Image hintImage;
    public Image arrowImage;
    public Image backgroundImage4;
    public int screenWidth;
    public int screenHeight;

    private boolean finished;
    private StringBuffer lineBuffer;
    public static int[] arrowOffsets;
    public static int[][] brickSizes;
    public static int gridRows;
    public static int dotStartX;
    public static int colorMode;
    public static int footerHeight;
    public static int fieldLimit;
    public static int fieldOrigin;
    public static int[][] cardRanges;
    public static int[][][] cardFrames;
    public static int[] cardSize;
    public static int cardSpacing;
    public static int cardColumns;
    public static int[][] cardRects;
    private boolean hasBonus;
    private int backgroundIndex = 0;
    private int entryIndex = 0;
    private int confirmSelected, lockTimer;
    private static byte[][] answerOrder;
    private int finishScore, finishTick;
    public String[][][] choices;
    private int countdown, capValue, dialogChoiceCount;
    private boolean paused;
    private boolean[] facingLeft;
    private boolean[] hasVariant, doneFlags2;
    private boolean hideHud, endFlag;
    private int animationPhase;
    private int[] ceilingTiles, targetX2, holdTimes, endTimes;
    private int[] targetY;
    private int[] lastFrameTick;
    private int[] bobPhase, playerRanks, childIndex;
    private int[] entityKind, entitySubStates, bodyWidths, moveDirection;
    private static final int[] backgroundColors;
    private int baseTick, currentTick, lastTick, breathTimer, mapIndex, currentValue;
    private static final int[][] knockbackOffsets;
    private int[] diceQueue;
    private boolean actionLocked;
    private int[][] bodyTargets;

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
        if (frame < frameCounter2) {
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

    private void drawBoardTiles(Graphics graphics) {
        int selected = this.confirmSelected;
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
            x = fieldLimit - cardColumns;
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
        this.deleteSaveGame2();
        this.currentTick = 0;
        this.clearUsedSlots();
        this.randomizeSlots();
        this.mapIndex = this.randomInt(6);
        this.buildMap();
        this.initDice();
        this.dumpArray(this.diceQueue, "==  Array _diceQ  ==", true);
        this.activeIndex2 = 0;
        this.initRoundArrays();
        this.initArrowOffsets();
        this.loadArrows();
        this.initBullets();
        this.initHints();
        // All timers are copied from currentTick after the init calls, so they start from the same
        // tick.
        this.baseTick = this.currentTick;
        this.initAirBubbles(12);
        this.capValue = this.currentTick;
        this.animationPhase = this.currentTick;
        this.lastTick = this.currentTick;
        this.breathTimer = this.currentTick;
        this.initBackgroundImage();
        this.finished = true;
        this.playSound((byte) 5, this.soundVolume);
    }

    private void resumeLevel() {
        // When endFlag is set nothing is reloaded, but the sound below still plays.
        if (!this.endFlag) {
            this.currentTick = 0;
            // Unlike startNewGame, the map, dice and round arrays are not rebuilt here. Only
            // slots, arrows, bullets and timers are reset around reading the save.
            this.clearUsedSlots();
            this.randomizeSlots();
            this.loadSaveGame2();
            this.initArrowOffsets();
            this.loadArrows();
            this.initBullets();
            this.baseTick = this.currentTick;
            this.initAirBubbles(12);
            this.capValue = this.currentTick;
            this.animationPhase = this.currentTick;
            this.lastTick = this.currentTick;
            this.breathTimer = this.currentTick;
            // Map images are numbered from 1, so mapIndex 0 loads /map1.png.
            this.backgroundImage = this.loadImage(String.valueOf(new StringBuffer("/map").append(this.mapIndex + 1).append(".png")));
        }
        this.playSound((byte) 5, this.soundVolume);
    }

    private void initRoundArrays() {
        this.paused = false;
        this.hideHud = false;
        this.countdown = 0;
        this.dialogChoiceCount = 0;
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
        this.doneFlags2 = new boolean[this.playerCount];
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
            this.doneFlags2[i] = false;
            this.childIndex[i] = 0;
            this.endTimes[i] = this.currentTick;
            this.scores[i] = 0;
            // ceilingTiles run in reverse player order; for example, three players get 2, 1, 0.
            this.ceilingTiles[i] = this.playerCount - (i + 1);
            // bodyWidths must be set before pickSpell and the bodyTargets lookups that index with
            // it.
            this.bodyWidths[i] = 0;
            this.playerSpells[i] = this.pickSpell(this.bodyWidths[i]);
            // moveDirection[i] = i selects a row of knockbackOffsets, so that table needs a row
            // per player. Each target is the shared start cell plus that player's own offset.
            this.moveDirection[i] = i;
            this.targetX2[i] = this.bodyTargets[this.bodyWidths[i]][0] + BewitchedCanvas.knockbackOffsets[this.moveDirection[i]][0];
            this.targetY[i] = this.bodyTargets[this.bodyWidths[i]][1] + BewitchedCanvas.knockbackOffsets[this.moveDirection[i]][1];
            this.facingLeft[i] = true;
            ++i;
        }
    }
}
