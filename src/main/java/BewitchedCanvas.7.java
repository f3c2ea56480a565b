import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that runs several short minigames. Each keeps its phase in fadeType: 0 shows
 * instructions, the middle values run play and any end animation, and 5 shows the result and calls
 * startGame after eight ticks. isFading set to true marks a win and plays tune 9, cursorCol is the
 * shown score, and cursorRow holds the tile won, or -1 when none.
 */
public final class BewitchedCanvas extends GameCanvas implements Runnable, PlayerListener {
    public static int frameCounter2;
    public static int boardRows;
    public static int[] rowOffsets = {8, 20, 29, 41, 53, 65, 77, 89, 101, 113, 0};
    public static int digitSpacing = 11;
    public static int boardSize = 13;
    public static int[] bonusSizes;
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
    public Image iconImage;
    public Image bulletImage;
    public Image bossImage2;
    public Image arrowImage2;
    public int screenWidth;
    public int screenHeight;
    public int frameCounter3;
    public boolean soundEnabled;
    public static int[] bonusRect;
    public static int tileCount;
    private byte highlightIndex;
    private byte fadeType;
    private int fadeAmount;
    private boolean isFading;
    private boolean[] keyPressed;
    private int[] keyHoldTimes;
    private int cursorRow;
    private int cursorCol;
    public static int ballSpeed;
    public static int cellSize;
    public static int cellPadding;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private boolean digitPending;
    private boolean mistake;
    private StringBuffer dialogText;
    private StringBuffer enteredCode;
    public static int brickCount;
    public static int cellCount;
    public static int[][] brickSizes;
    public static int[] brickCenterX;
    public static int baseY;
    public static int[][] cellPositions;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int bottomY;
    public static int ballSpeed2;
    private boolean[] brickAlive;
    private boolean[] cellFilled;
    private int ballDx;
    private int ballDy;
    private int ballX;
    private int ballY;
    private int paddleX;
    public static int[] buttonOrder;
    public static int[][] buttonGrid;
    public static int gridRows;
    public static int dotStartX;
    public static int focusButton;
    public static int laneCount;
    private int rewardCount;
    private int laneX;
    private int backgroundOffsetX;
    private int backgroundOffsetY;
    private int hitStreak;
    private int gridIndex;
    private int fireDelay;
    private int reloadTimer;
    private int spawnIndex;
    private int[] projX;
    private int[] projY;
    private int[] projKind;
    private int[] projDir;
    public static int bestCombo;
    public static int[] gridValues;
    private boolean[] doneFlags;
    private int[] answerValues;
    private int[] answerBuffer;
    private int answerCount;
    private static final int[][][] characterFrames;

    private void resetSequence() {
        cursorCol = 0;
        isFading = false;
        mistake = false;
        digitPending = false;
        fadeType = 0;
        dialogX = 0;
        dialogY = -1;
        dialogWidth = 3;
        dialogText.delete(0, dialogText.length());
        enteredCode.delete(0, enteredCode.length());
        frameCounter3 = 0;
        // The tile won is chosen before play starts. When isLastTileReserved() is true, the last
        // tile is left out.
        cursorRow = randomInt(tileCount - (isLastTileReserved() ? 1 : 0));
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
                value = randomInt(ballSpeed) + 1;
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
                        digitPending = true;
                        // The left operand is evaluated first, so dialogX++ passes the old index
                        // and dialogX then reads the new one. This reads exactly one character;
                        // for dialogX 2 it is substring(2, 3).
                        dialogY = Integer.parseInt(dialogText.toString().substring(dialogX++, dialogX));
                        playSong(dialogY);
                        if (soundEnabled) {
                            playSongLoop(1);
                            return;
                        }
                        break;
                    }
                    dialogY = 5;
                    fadeType = mistake ? (byte) 5 : (byte) 2;
                    digitPending = false;
                    return;
                }
                break;
            case 2:
                // Waits until the entered code is at least as long as the sequence, then another
                // dialogHeight ticks before checking it.
                if (enteredCode.length() >= dialogText.length() && frameCounter3++ >= dialogHeight) {
                    frameCounter3 = 0;
                    fadeType = 3;
                    dialogY = -1;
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
                            value = randomInt(ballSpeed) + 1;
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
                    startGame();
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
                    paintBackground(graphics);
                    int column = 0;
                    int frame = -1;
                    while (index < ballSpeed) {
                        frame = frame >= characterFrames.length - 1 ? 0 : frame + 1;
                        // ballSpeed / 3 cells per row; with 9 values this draws a 3 x 3 board. The
                        // centring above always assumes three columns.
                        if (column >= ballSpeed / 3) {
                            column = 0;
                            x = screenWidth - (cellSize * 3 + (cellPadding << 1)) >> 1;
                            y += cellSize + cellPadding;
                        }
                        // Values are 1-based, so dialogY - 1 is the cell index. -1 highlights
                        // nothing.
                        graphics.setColor(index == dialogY - 1 ? 16777215 : 0);
                        graphics.drawRoundRect(x, y, cellSize, cellSize, cellSize >> 2, cellSize >> 2);
                        if (digitPending && index == dialogY - 1) {
                            drawSpriteAligned(graphics, arrowImage2, x + (cellSize >> 1) + 1, y + (cellSize >> 1), (byte) 0, (byte) 0, bonusRect);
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
                paintResult(graphics);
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
        ballDx = ballSpeed2;
        ballDy = -ballSpeed2;
        paddleX = screenWidth - buttonWidth >> 1;
        ballX = screenWidth - 12 >> 1;
        ballY = bottomY - 12;
        frameCounter3 = 0;
        cursorCol = 0;
        cursorRow = -1;
        playSong(10);
        for (int i = 0; i < ballSpeed; i++) {
            keyHoldTimes[i] = -1;
        }
        for (int i = 0; i < tileCount; i++) {
            keyPressed[i] = true;
        }
        // Assign a distinct random tile to each brick
        for (int i = 0; i < brickSizes.length; i++) {
            int slot;
            do {
                slot = randomInt(tileCount - (isLastTileReserved() ? 1 : 0));
            } while (!keyPressed[slot]);
            keyPressed[slot] = false;
            keyHoldTimes[i] = slot;
        }
        for (int i = 0; i < brickCount; i++) {
            brickAlive[i] = true;
        }
        for (int i = 0; i < cellCount; i++) {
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
                    if (ballTop <= cellPositions[cellCount - 1][1]) {
                        int spare1 = 0;
                        int spare2 = 0;
                        int spare3 = 0;
                        int spare4 = 0;
                        // Check cells first, then bricks
                        for (int k = 0; k < cellCount + brickCount; k++) {
                            int idx = k < cellCount ? k : k - cellCount;
                            if (k < cellCount ? cellFilled[idx] : brickAlive[idx]) {
                                int left;
                                int right;
                                int bottomEdge;
                                int topEdge;
                                if (k < cellCount) {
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
                                    bottomEdge = baseY;
                                    topEdge = baseY - brickSizes[idx][3];
                                }
                                if (ballTop <= bottomEdge && ballBottom >= topEdge) {
                                    if (ballCenterX >= left && ballCenterX <= right) {
                                        ballDy = 0 - ballDy;
                                        cursorCol += 100;
                                        hit = 1;
                                        if (k < cellCount) {
                                            cellFilled[idx] = false;
                                            break;
                                        }
                                        brickAlive[idx] = false;
                                        break;
                                    }
                                    if (ballDx > 0) {
                                        if (ballCenterX < left && ballRight >= left) {
                                            if (k >= cellCount) {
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
                                        if (k >= cellCount) {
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
                    startGame();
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
                    paintBackground(graphics);
                    for (int i = 0; i < brickCount; i++) {
                        if (brickAlive[i]) {
                            drawSpriteAligned(graphics, bulletImage, brickCenterX[i], baseY, (byte) 0, (byte) 4, brickSizes[i]);
                        }
                    }
                    int frame = -1;
                    for (int i = 0; i < cellCount; i++) {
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
                paintResult(graphics);
                break;
            default:
                break;
        }
        drawWrappedText(graphics, "Menu", screenWidth - measureTextWidth("Menu", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
    }

    private void resetGrid() {
        fadeType = 0;
        dialogY = -1;
        frameCounter3 = 0;
        // Three picks are allowed before the round is lost.
        fadeAmount = 3;
        answerCount = 0;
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
                pick = randomInt(tileCount - (isLastTileReserved() ? 1 : 0));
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
                    // The selection is 1-based: dialogY 1 marks cell 0.
                    dialogY = 1;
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
                        dialogY = 1;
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
                    startGame();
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
                    paintBackground(graphics);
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
                            if (dialogY == cell + 1) {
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
                paintResult(graphics);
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
        gridIndex = 3;
        laneX = buttonGrid[gridIndex][1];
        hitStreak = 1;
        fadeType = 0;
        frameCounter3 = 0;
        spawnIndex = 0;
        fireDelay = 6;
        backgroundOffsetX = screenWidth;
        backgroundOffsetY = screenWidth;
        cursorRow = -1;
        cursorCol = 0;
        for (int i = 0; i < focusButton; i++) {
            // -100 in projX marks a free slot; every check below relies on it.
            projX[i] = -100;
            projY[i] = -100;
            projKind[i] = -100;
        }
        for (int i = 0; i < ballSpeed; i++) {
            keyHoldTimes[i] = -1;
        }
        for (int i = 0; i < tileCount; i++) {
            keyPressed[i] = true;
        }
        for (int i = 0; i < ballSpeed; i++) {
            int pick;
            do {
                pick = randomInt(tileCount - (isLastTileReserved() ? 1 : 0));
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
                if (laneX <= buttonGrid[gridIndex][1] - gridRows || laneX >= buttonGrid[gridIndex][1] + gridRows) {
                    hitStreak = 0 - hitStreak;
                }
                laneX += hitStreak;
                // Spawn a projectile in a free slot, and a bonus every third count
                if (frameCounter3++ >= reloadTimer) {
                    int slot = 0;
                    int kind = 0;
                    for (; slot < focusButton && projX[slot] != -100; slot++) {}
                    if (slot < cellCount) {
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
                    for (; slot < focusButton && projX[slot] != -100; slot++) {}
                    // A bonus spawns only on ticks when the remaining count is a multiple of 3.
                    if (slot < cellCount && fadeAmount % 3 == 0) {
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
                for (int i = 0; i < focusButton; i++) {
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
                for (int i = 0; i < focusButton; i++) {
                    if (projX[i] != -100) {
                        int width = projKind[i] < 4 ? 15 : bonusSizes[2];
                        int height = projKind[i] < 4 ? 15 : bonusSizes[3];
                        // Collision uses the projectile's centre and size. A regular projectile
                        // ends the round lost; a bonus scores 100 and frees its slot.
                        if (collidesWithTarget(projX[i] + (width >> 1), projY[i] + (height >> 1), width, height)) {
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
                    cursorRow = keyHoldTimes[gridIndex];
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
                    startGame();
                }
                break;
            default:
                break;
        }
    }
}
