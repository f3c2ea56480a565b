import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas that drives every scene from sceneState: tick advances the current scene's logic and
 * drawScreen paints it into bufferGraphics before flushFrame.
 */
public final class BewitchedCanvas extends GameCanvas implements Runnable, PlayerListener {
    public static int textTop;
    public static int textBottom;
    public static int[] rowOffsets;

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
        switch (sceneState) {
            case 0:
            case 1:
            case 2:
                // Post-increment: the test sees 30 on the 31st tick, so the step fires once every
                // 31 ticks and the counter then restarts at 0.
                if (frameCounter3++ >= 30) {
                    frameCounter3 = 0;
                    playSound((byte)(sceneState + 1), sceneState);

                    // This is read after playSound returns, so it sees any scene change that call
                    // makes, not only the value that entered this branch.
                    switch (sceneState) {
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
                        char[] opcode = getEncodedString((byte)0).toCharArray();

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
                        nextPhase();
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
                            updateFloat();
                            break;
                        }
                        case 1: {
                            updateIdle();
                            break;
                        }
                        case 5: {
                            updateFall();
                            break;
                        }
                        case 6: {
                            updateSpin();
                            break;
                        }
                        case 7: {
                            switch (entitySubStates[activeIndex2]) {
                                case 3:
                                case 6: {
                                    updateWait();
                                    break;
                                }
                                case 5: {
                                    if (paused) {
                                        updateWait();
                                    } else {
                                        if (bgType == 19 && countdown != 0) {
                                            countdown = 0;
                                            clearDialog();
                                            setPlayerState(activeIndex2, 8, entityKind[activeIndex2]);
                                            advanceDialog();
                                        } else if (bgType == 9 && dialogChoiceCount != 0) {
                                            dialogChoiceCount = 0;
                                            clearDialog();
                                            setPlayerState(activeIndex2, 8, entityKind[activeIndex2]);
                                            advanceDialog();
                                        } else {
                                            updateWait();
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
                            advanceDialog();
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
                            updateBreath();
                            break;
                        }
                    }
                    switch (diceSides) {
                        case 7: {
                            if (entityKind[activeIndex2] != 3) {
                                break;
                            }
                            tickDice();
                            break;
                        }
                        case 4: {
                            rollDice();
                            break;
                        }
                    }
                    switch (airBubbles) {
                        case 11: {
                            updateTimers();
                            break;
                        }
                        case 10: {
                            updateBubbles();
                            break;
                        }
                        case 13: {
                            if (entityKind[activeIndex2] != 8) {
                                break;
                            }
                            updateAir();
                            break;
                        }
                        case 12: {
                            if (entityKind[activeIndex2] == 8) {
                                switch (bgType) {
                                    case 9: {
                                        advanceStateA();
                                        break;
                                    }
                                    case 19: {
                                        advanceStateB();
                                        break;
                                    }
                                    case 3:
                                    case 6:
                                    case 7:
                                    case 8: {
                                        advanceDialog();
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
                    updateEntities();
                    // updateBroom takes a 1-based index while broomStates is 0-based, and
                    // broomStates must hold at least animIndex.length entries.
                    for (int i = 1; i <= animIndex.length; i++) {
                        switch (broomStates[i - 1]) {
                            case 17: {
                                updateBroom(i);
                                break;
                            }
                        }
                    }
                    updateCamera();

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
                // The result screen is staged by finishScore: stage 0 waits until dwellTimer
                // passes 10 (11 ticks), then stage 1 waits until it passes 8 again before moving
                // on.
                dwellTimer++;
                // Plays the loop once per reveal, because the flag is cleared right after.
                if (answerRevealed && soundEnabled) {
                    playSongLoop(1);
                    answerRevealed = false;
                }
                switch (finishScore) {
                    case 0: {
                        if (dwellTimer > 10) {
                            dwellTimer = 0;
                            finishScore = finishScore + 1;
                        }
                        break;
                    }
                    case 1: {
                        if (dwellTimer <= 8) {
                            break;
                        }
                        switch (playerCount) {
                            case 2:
                                // With two players, locked cells are skipped. After 25 skips,
                                // cells 0 to 39 of the current background are unlocked so the loop
                                // can end; levelLimit restarts at 0 for the next pass.
                                while (cellLocked[backgroundIndex][entryIndex]) {
                                    advanceRow();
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
                                // be reachable through advanceRow or this loop never ends.
                                while (cellLocked[backgroundIndex][entryIndex]) {
                                    advanceRow();
                                }
                                break;
                            }
                        }
                        // dialogClosed selects the branch that drawScreen scored as a gain. Three
                        // gains end the round through runScene, and three failures go to
                        // setupLevel; both return before the clue advances.
                        if (dialogClosed) {
                            if (playerPositionsX[activeIndex2] >= 3) {
                                runScene();
                                return;
                            }
                            advanceClue();
                            playSong(11);
                            playSound((byte)5, sceneState);
                        } else {
                            if (failCounts[activeIndex2] >= 3) {
                                setupLevel(8197);
                                return;
                            }
                            playSong(11);
                            advanceClue();
                            playSound((byte)5, sceneState);
                        }
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (subScene) {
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
                    playSound((byte)0, sceneState);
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
                    playSound((byte)11, sceneState);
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
                    recordScore();

                    if (soundEnabled) {
                        playSongLoop(-1);
                    }
                    frameCounter3 = 0;
                    playSound((byte)18, sceneState);
                }
                break;
        }
    }
    public static int fieldHeight2 = 190;
    public static int gridCols;
    public static int gameStateFlag;
    public static int buildHelpText;
    public static int cellSize3;
    public static int cardRowTop;
    public static int allocateArrays;
    public static int cardCount;
    public static int[][] tileMap;
    public static int coinCount;
    public static int[][] mapLayout;
    public static int[] buttonOffsets;
    public static int[] animFrames2;
    public static int[][] buttonSprites;
    public static int clueCount;
    public static int cellGap;
    public static int activeClue;
    public static int[][] animFrames;
    private Graphics bufferGraphics;
    private String errorMessage = null;

    // Renders the current scene into the off-screen buffer.
    private void drawScreen() {
        // setClip followed by clipRect on the same rectangle leaves the clip as the full screen.
        this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        this.bufferGraphics.clipRect(0, 0, screenWidth, screenHeight);
        switch (renderMode) {
            case 0:
            case 1: {
                try {
                    switch (sceneState) {
                        case 0:
                        case 1:
                        case 2:
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the
                            // screen.
                            bufferGraphics.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
                            if (sceneState == 2) {
                                bufferGraphics.setColor(16777215);
                            }
                            break;
                        case 3:
                            drawMainMenu(bufferGraphics);
                            break;
                        case 4: {
                            // Anchor 20 is TOP | LEFT; 36, used further down, is BOTTOM | LEFT.
                            bufferGraphics.drawImage(titleBackground, 0, 0, 20);
                            bufferGraphics.drawImage(introOverlay, anchorX[4], anchorY[4], 20);
                            for (int i = 0; i < 4; i++) {
                                if (anchorBase[i] != -1) {
                                    drawSprite(bufferGraphics, i == 0 ? heroSprites : castSprites, anchorX[i], anchorY[i],
                                            (byte)1, (byte)3, animTable[i][anchorBase[i]]);
                                }
                            }
                            drawText(bufferGraphics, "Menu", screenWidth - textWidth("Menu", (byte)1) - 1, screenHeight - 1, 0, (byte)1);
                            break;
                        }
                        case 5:
                            drawGame(bufferGraphics);
                            break;
                        case 6: {
                            String text = entryTexts[backgroundIndex][entryIndex];
                            drawClueBackground(bufferGraphics);
                            // finishTick shifts the text vertically from textTop. hasBonus is set
                            // when the text ends below screenHeight - footerHeight - 13.
                            int top = textTop + finishTick;
                            int bottom = drawText(bufferGraphics, text, 10, top, 10, (byte)0);
                            hasBonus = bottom > screenHeight - footerHeight - 13;
                            drawClueFrame(bufferGraphics);
                            drawScrollIndicator(bufferGraphics, top, bottom);
                            drawSoftKeys(bufferGraphics);
                            break;
                        }
                        case 7:
                            // repainting stays true only while this list is being drawn.
                            if (!paintLocked) {
                                repainting = true;
                                drawClueBackground(bufferGraphics);
                                int selected = this.selectedChoice;
                                int y = this.dropSpeed;

                                // Scroll the list so the selected choice stays inside the text area.
                                int choiceBottom = dialogOffsets[selected];
                                if (choiceBottom > textBottom) {
                                    y -= choiceBottom - textBottom;
                                    this.dropSpeed -= choiceBottom - textBottom;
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
                                        int lineY = y - fontMetrics[0][32][3] - 5;
                                        setHighlightColor(bufferGraphics);
                                        bufferGraphics.fillRect(0, lineY, screenWidth, 1);
                                        bufferGraphics.setColor(backgroundColors[backgroundIndex]);
                                        lineY++;
                                        bufferGraphics.fillRect(0, lineY, screenWidth, 1);
                                        setHighlightColor(bufferGraphics);
                                        lineY++;
                                        bufferGraphics.fillRect(0, lineY, screenWidth, screenHeight - lineY);
                                    }
                                    fontStyle = 0;
                                    if (i < 4) {
                                        String number = String.valueOf(i + 1);
                                        drawText(bufferGraphics, number.concat("."), screenWidth >> 3, y, 10, fontStyle);
                                    }
                                    dialogOffsets[i] = drawText(bufferGraphics, "".concat(String.valueOf(currentText)),
                                            (screenWidth >> 3) + (i < 4 ? textWidth("2. ", (byte)0) : 0), y, 10, fontStyle);
                                    y = dialogOffsets[i] + chainLength;
                                    if (i == selected) {
                                        int lineY = dialogOffsets[i] + 3;
                                        bufferGraphics.setColor(backgroundColors[backgroundIndex]);
                                        bufferGraphics.fillRect(0, lineY, screenWidth, screenHeight - lineY);
                                        setHighlightColor(bufferGraphics);
                                        lineY++;
                                        bufferGraphics.fillRect(0, lineY, screenWidth, 1);
                                    }
                                }
                                // Repainting the top and bottom bars after the list hides any
                                // choice scrolled above fieldHeight or below bottomBarY.
                                bufferGraphics.setColor(backgroundColors[backgroundIndex]);
                                bufferGraphics.fillRect(0, 0, screenWidth, fieldHeight);
                                bufferGraphics.fillRect(0, bottomBarY, screenWidth, screenHeight - bottomBarY);
                                drawClueFrame(bufferGraphics);
                                fontStyle = 0;
                                drawSoftKeys(bufferGraphics);
                                repainting = false;
                            }
                            break;
                        case 8:
                            try {
                                drawClueBackground(bufferGraphics);
                                fontStyle = 0;
                                if (dwellTimer < 100) {
                                    currentText = choices[backgroundIndex][entryIndex][this.selectedChoice];
                                    // Scoring happens while drawing. answerFlag, set in the tick
                                    // for scene 7, makes each answer count only once: +500 and one
                                    // position step when dialogClosed, otherwise one failure and
                                    // -500.
                                    if (dialogClosed) {
                                        if (answerFlag) {
                                            playerPositionsX[activeIndex2]++;
                                            setScore(scores[activeIndex2] + 500);
                                            answerFlag = false;
                                        }
                                    } else if (answerFlag) {
                                        failCounts[activeIndex2]++;
                                        setScore(scores[activeIndex2] - 500);
                                        answerFlag = false;
                                    }
                                } else if (answerFlag) {
                                    failCounts[activeIndex2]++;
                                    setScore(scores[activeIndex2] - 500);
                                    answerFlag = false;
                                }
                                drawResult(bufferGraphics, dialogClosed);
                                drawClueFrame(bufferGraphics);
                                drawText(bufferGraphics, "Menu", screenWidth - textWidth("Menu", (byte)0) - 1, screenHeight - 1, 0, (byte)0);
                            } catch (Exception err) {
                                System.out.println("method draw state( RESULT ): ".concat(String.valueOf(err)));
                            }
                            break;
                        case 9:
                            switch (subScene) {
                                case 0:
                                    drawSequenceRound(bufferGraphics);
                                    break;
                                case 1:
                                    drawLanes(bufferGraphics);
                                    break;
                                case 2:
                                    drawBricks(bufferGraphics);
                                    break;
                                case 3:
                                    drawGrid(bufferGraphics);
                                    break;
                            }
                            break;
                        case 10:
                            drawInstructions(bufferGraphics);
                            break;
                        case 11:
                            drawScoreScreen(bufferGraphics);
                            break;
                        case 12:
                            drawOptionsScreen(bufferGraphics, true);
                            break;
                        case 14: {
                            // With the counter capped at 8, the fill is at most 8 * 12 = 96
                            // pixels, exactly the bar width.
                            frameCounter3 = frameCounter3 > 8 ? 8 : frameCounter3;
                            // Shift binds looser than minus, so this is (screenHeight - 2 * h - 4)
                            // / 2; the same holds for every "a - b >> 1" below.
                            int top = screenHeight - (fontMetrics[1][43][3] << 1) - 4 >> 1;
                            int textY = top + fontMetrics[1][43][3];
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            bufferGraphics.setColor(16777215);
                            // Anchor 33 is BOTTOM | HCENTER, centring the text on the screen with
                            // its bottom at textY.
                            bufferGraphics.drawString("Loading...", screenWidth >> 1, textY, 33);
                            int barY = textY + fontMetrics[1][43][3];
                            bufferGraphics.drawRect(screenWidth - 96 >> 1, barY, 96, 4);
                            bufferGraphics.fillRect(screenWidth - 96 >> 1, barY, frameCounter3 * 12, 4);
                            break;
                        }
                        case 15:
                            drawOptionsScreen(bufferGraphics, false);
                            break;
                        case 16:
                            drawAboutScreen(bufferGraphics);
                            break;
                        case 17:
                            drawSlide(bufferGraphics);
                            break;
                        case 18: {
                            int width = titleBackground.getWidth();
                            // An image wider than the screen gives a negative x, centring it as
                            // well. Example: screen 176 and image 240 give -32.
                            int x = width == screenWidth ? 0 : screenWidth - width >> 1;
                            bufferGraphics.drawImage(titleBackground, x, screenHeight, 36);
                            bufferGraphics.drawImage(rankBanner, 3, 1, 20);
                            String[] lines = {"You've Earned", "a New Rank:"};
                            int[] starFrame = {0, gridValues[3], 15, 15};
                            int firstWidth = textWidth(lines[0], (byte)1);
                            int secondWidth = textWidth(lines[1], (byte)1);
                            // Box width is the wider line or 83, whichever is larger, plus 16. The
                            // inner fill is inset by 2 pixels on each side.
                            int boxWidth = Math.max(Math.max(firstWidth, secondWidth), 83) + 16;
                            int boxHeight = 32 + (fontMetrics[1][32][3] << 1) + 15 + 4;
                            int boxY = screenHeight - boxHeight >> 1;
                            bufferGraphics.setColor(16777215);
                            bufferGraphics.fillRect(screenWidth - boxWidth >> 1, boxY, boxWidth, boxHeight);
                            bufferGraphics.setColor(1188714);
                            int innerY = boxY + 2;
                            bufferGraphics.fillRect(screenWidth - (boxWidth - 4) >> 1, innerY, boxWidth - 4, boxHeight - 4);
                            int lineY = innerY + (8 + fontMetrics[1][32][3]);
                            for (int i = 0; i < lines.length; i++) {
                                drawText(bufferGraphics, lines[i], screenWidth - (i == 0 ? firstWidth : secondWidth) >> 1, lineY, 0, (byte)1);
                                lineY += 8 + fontMetrics[1][32][3];
                            }
                            int starY = lineY - fontMetrics[1][32][3];
                            // Stars are 15 pixels wide with 2-pixel gaps, so 3 stars take 49
                            // pixels, centred; each star steps 17 to the right.
                            int starX = screenWidth - (rankCount[0] * 15 + (rankCount[0] - 1) * 2) >> 1;
                            for (int i = 0; i < rankCount[0]; i++) {
                                drawSprite(bufferGraphics, iconImage, starX, starY, (byte)1, (byte)3, starFrame);
                                starX += 17;
                            }
                            break;
                        }
                        case 19:
                            drawStatesScreen(bufferGraphics);
                            break;
                        case 20:
                            drawEnding(bufferGraphics);
                            break;
                        case 21: {
                            // These are fixed positions, not scaled to the screen size.
                            int[] xs = {29, 18, 34, 89};
                            int[] ys = {26, 9, 13, 64};
                            bufferGraphics.setColor(1188714);
                            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            bufferGraphics.drawImage(gameOverImage, 0, screenHeight, 36);
                            drawSprite(bufferGraphics, castSprites, xs[0], ys[0], (byte)1, (byte)3, animTable[1][0]);
                            drawSprite(bufferGraphics, castSprites, xs[0] + anchorPoints[2][0] + 19, ys[0] + anchorPoints[2][1] - 2,
                                    (byte)2, (byte)3, animTable[2][2]);
                            drawCharacter(bufferGraphics, xs[1], ys[1], 0);
                            drawSprite(bufferGraphics, castSprites, xs[2], ys[2], (byte)1, (byte)3, gameOverFrame);
                            drawText(bufferGraphics, "GAME OVER", xs[3], ys[3], 0, (byte)1);
                            break;
                        }
                        case 100:
                            bufferGraphics.setClip(0, 0, viewHeight, viewWidth);
                            bufferGraphics.setColor(16777215);
                            bufferGraphics.fillRect(0, 0, viewHeight, viewWidth);
                            bufferGraphics.setColor(0);
                            bufferGraphics.drawString(errorMessage, 20, 30, 20);
                            break;
                    }
                } catch (Exception err) {
                    System.out.println(String.valueOf(new StringBuffer("Exception in Draw ")
                            .append(sceneState).append(" : ").append(err)));
                }
                break;
            }
        }
        // The frame is flushed even when renderMode painted nothing.
        flushFrame(bufferGraphics);
    }

    private int activeIndex2;
    private int playerCount;
    public byte sceneState;
    public byte bgType;
    public byte sceneMode;
    private int[] playerPositionsX;
    private int[] failCounts;
    private int[] scores;
    public Image backgroundImage;
    public Image iconImage;
    public Image backdropImage;
    public Image advanceIntro;
    public Image heroSprites;
    public Image panelImage;
    public Image gameOverImage;
    public Image frameImage;
    public Image titleBackground;
    public Image rankBanner;
    public Image castSprites;
    public Image borderImage;
    public Image introOverlay;
    public boolean repainting;
    public boolean paintLocked;
    public int screenWidth;
    public int screenHeight;
    public int frameCounter3;
    private int keyRepeat;
    private boolean helpShown;
    public Bewitched midlet;
    public Player musicPlayer;
    public boolean musicReady;
    public boolean soundEnabled;
    public VolumeControl volumeControl;
    private Random random;
    private static int[] gameOverFrame;
    private int[] rankCount;
    public static int[][][] animTable;
    public static int[][] anchorPoints;
    private int[] anchorX;
    private int[] anchorY;
    private int[] anchorBase;
    private boolean blinkPhase;
    public static int ballSpeed;
    private byte subScene;
    public static int menuIndex;
    public static int scrollOffset;
    public static int bonusPoints;
    public static int roundNumber;
    public static int levelIndex;
    public static int timeLimit;
    public static int[] gridValues;
    private byte renderMode;
    public static int fieldHeight;
    public static int bottomBarY;
    public static int chainLength;
    public static int footerHeight;
    private int[] dialogOffsets;
    private int dropSpeed;
    private boolean hasBonus;
    private boolean answerRevealed;
    private boolean[][] cellLocked = null;
    private int backgroundIndex = 0;
    private int entryIndex = 0;
    private int selectedChoice = 0;
    private int levelLimit = 0;
    private int dwellTimer;
    private byte fontStyle = 0;
    private String currentText = "";
    public boolean answerFlag;
    private int finishTick;
    private int finishScore;
    public String[][] entryTexts;
    public String[][][] choices;
    private boolean paused;
    private boolean dialogClosed;
    private int countdown;
    private int dialogChoiceCount;
    private int viewWidth;
    private int viewHeight;
    private int cameraX;
    private int cameraY;
    private int contentWidth;
    private int contentHeight;
    private int[] entityKind;
    private int[] entitySubStates;
    private int[] targetX2;
    private int[] targetY;
    private static final int[] backgroundColors;
    private int airBubbles;
    private int currentTick;
    private boolean[] facingLeft;
    private int breathLimit;
    private int[] broomStates;
    private int[] animIndex;
    private int diceSides;
    private boolean actionLocked;
    private boolean hasItems;
    private boolean endFlag;

}
