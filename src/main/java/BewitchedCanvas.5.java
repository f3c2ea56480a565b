import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that polls key states each frame in processKeys and also receives raw key codes in
 * keyPressed. Behaviour is chosen by phase (0 running, 1 paused) and then by scene.
 */
public final class BewitchedCanvas extends GameCanvas implements Runnable, PlayerListener {
    private int creditsPage;
    private String lastKeyText = "";
    public static int startValue;
    public static int globalState;
    public static int[] rowOffsets = {8, 20, 29, 41, 53, 65, 77, 89, 101, 113, 0};
    public static int lineHeight = 13;
    public static int counter;
    public static int total;
    public static int offset;
    public static int remaining;
    public static int step;
    public static int recordScore;
    public static int[] columnCenters;
    private int dragY;
    private int hoverIndex;
    private int baseY2;
    private int activeIndex;
    private boolean confirmed;
    private int entityIndex;
    private int playerCount;
    public byte scene;
    public byte bgType;
    public byte fgType;
    private byte lastState;
    public boolean started;
    public boolean busy;
    public int screenWidth;
    public int screenHeight;
    public int frameCounter3;
    private int keyRepeat;
    private boolean helpShown;
    private boolean finished;
    public boolean musicPlaying;
    public boolean soundEnabled;
    private int messageOffset;
    private Random random;
    private int animTimer;
    private int[] bestScores;
    private int[] bestLevels;
    private boolean confirmSelected;
    private boolean confirmOpen;
    private boolean questionMode;
    private byte highlightIndex;
    private byte miniGameState;
    private int returnCount;
    private int gridCursor;
    private boolean hasPending;
    private StringBuffer notePattern;
    private StringBuffer pageBuff;
    public static int paddleY;
    public static int ballStepX;
    public static int ballStepY;
    public static int paddleWidth;
    public static int paddleHeight;
    public static int paddleMoveStep;
    private int ballX;
    private int paddleX;
    public static int[][] buttonGrid;
    public static int buttonCount;
    private int rewardCount;
    private int laneX;
    private int combo;
    private boolean[] doneFlags;
    private int[] dialogStrings;
    private int[] pickedValues;
    private int rotation;
    private byte phase;
    public static int activePlayer;
    public static String[][] descTable;
    private boolean blstDrawH;
    private int connectionState;
    private int[] dialogOffsets;
    private int dropSpeed;
    private boolean dialogClosed;
    private boolean answerRevealed;
    private int dwellTimer;
    private boolean[][] cellLocked = null;
    private int backgroundIndex = 0;
    private int entryIndex = 0;
    private int cursorSlot = 0;
    private int choiceIndex;
    private int resultTimer;
    private String currentText = "";
    private static byte[][] answerOrder;
    private int finishTick;
    private boolean answerCorrect;
    private int[] entityKind;
    private boolean actionLocked;
    private boolean gameInProgress;
    private boolean hideHud;
    private int exitMode;
    private boolean isAnimating;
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
                                this.keyRepeat = this.keyRepeat == (!this.gameInProgress && !this.helpShown ? 1 : 0) ? 5 : this.keyRepeat - 1;
                            } else {
                                this.exitMode = wrapNext(this.exitMode, 2);
                            }
                        }
                        if (((this.connectionState & 64) != 0 && (keyState & 64) == 0) || ((this.connectionState & 4) != 0 && (keyState & 4) == 0)) {
                            if (!this.hideHud) {
                                // Moves the selection forward, wrapping from 5 back to that same
                                // lowest item (1 or 0), so both directions keep keyRepeat within
                                // the same range.
                                this.keyRepeat = this.keyRepeat == 5 ? (!this.gameInProgress && !this.helpShown ? 1 : 0) : this.keyRepeat + 1;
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
                                        if (this.gameInProgress) {
                                            resetBoard();
                                            playSong(11);
                                            resumeLevel();
                                            this.finished = true;
                                        } else {
                                            this.scene = this.fgType;
                                            // Entering scene 7 resets the first five
                                            // dialogOffsets, so the array needs at least 5
                                            // entries; slot 0 and dropSpeed both begin at
                                            // startValue. The same setup is repeated in the scene
                                            // 6 FIRE handler and in handleSoftKey, so keep all
                                            // three in step.
                                            if (this.scene == 7) {
                                                for (int i = 0; i < 5; i++) {
                                                    this.dialogOffsets[i] = 0;
                                                }
                                                this.dialogOffsets[0] = startValue;
                                                this.cursorSlot = 0;
                                                this.dropSpeed = startValue;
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
                                        resetBoard();
                                        this.animTimer = 0;
                                        playSong(11);
                                        playSound(this.blstDrawH ? (byte) 15 : (byte) 4, this.scene);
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
                        switch (this.entityKind[this.entityIndex]) {
                            case 1:
                            case 2:
                                if (!this.actionLocked && (this.connectionState & 256) != 0 && (keyState & 256) == 0) {
                                    if (this.soundEnabled) {
                                        playSongLoop(1);
                                    }
                                    advanceStateA();
                                    return;
                                }
                                break keyInput;
                            default:
                                return;
                        }
                    case 6:
                        // UP and DOWN move finishTick in steps of 15 and dwellTimer in steps of 1
                        // in opposite directions. UP needs dwellTimer above 0, while DOWN needs
                        // dialogClosed.
                        if ((this.connectionState & 2) != 0 && (keyState & 2) == 0 && this.dwellTimer > 0) {
                            this.finishTick += 15;
                            this.dwellTimer--;
                        }
                        if (((this.connectionState & 4) != 0 && (keyState & 4) == 0) || ((this.connectionState & 32) != 0 && (keyState & 32) == 0)) {
                            // choiceIndex only ever toggles between 0 and 1, and it is reset to 0
                            // after FIRE.
                            this.choiceIndex = 1 - this.choiceIndex;
                        }
                        if ((this.connectionState & 64) != 0 && (keyState & 64) == 0 && this.dialogClosed) {
                            this.finishTick -= 15;
                            this.dwellTimer++;
                        }
                        if ((this.connectionState & 256) != 0 && (keyState & 256) == 0) {
                            if (this.choiceIndex == 0) {
                                prepareRound();
                                for (int i2 = 0; i2 < 5; i2++) {
                                    this.dialogOffsets[i2] = 0;
                                }
                                this.dialogOffsets[0] = startValue;
                                this.cursorSlot = 0;
                                this.dropSpeed = startValue;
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
                                    if (this.miniGameState == 2 && (keyState & 4) == 0) {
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
                                    switch (this.miniGameState) {
                                        case 1:
                                            // The paddle moves on every frame the key is held, not
                                            // only on a press edge, and it is clamped so that it
                                            // never goes left of 0.
                                            this.paddleX = this.paddleX - paddleMoveStep >= 0 ? this.paddleX - paddleMoveStep : 0;
                                            // While miniGameState is 1 the ball follows the
                                            // paddle's centre; for example, paddleX 40 with
                                            // paddleWidth 30 gives ballX 48.
                                            this.ballX = this.paddleX + (paddleWidth >> 1) - 7;
                                            break;
                                        case 2:
                                            this.paddleX = this.paddleX - paddleMoveStep >= 0 ? this.paddleX - paddleMoveStep : 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    if (this.miniGameState == 2 && (keyState & 4) == 0) {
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
                                    if (this.miniGameState == 2 && (keyState & 32) == 0) {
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
                                    switch (this.miniGameState) {
                                        case 1:
                                            // Clamped on the right so that the paddle's right edge
                                            // never passes screenWidth. Example: width 176 with
                                            // paddle 30 caps paddleX at 146.
                                            this.paddleX = this.paddleX + paddleMoveStep <= this.screenWidth - paddleWidth ? this.paddleX + paddleMoveStep : this.screenWidth - paddleWidth;
                                            this.ballX = this.paddleX + (paddleWidth >> 1) - 7;
                                            break;
                                        case 2:
                                            this.paddleX = this.paddleX + paddleMoveStep <= this.screenWidth - paddleWidth ? this.paddleX + paddleMoveStep : this.screenWidth - paddleWidth;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    if (this.miniGameState == 2 && (keyState & 32) == 0) {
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
                                    if (this.miniGameState == 2 && (keyState & 2) == 0) {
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
                                    if (this.miniGameState == 2 && (keyState & 2) == 0) {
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
                                    if (this.miniGameState == 2 && (keyState & 64) == 0) {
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
                                    if (this.miniGameState == 2 && (keyState & 64) == 0) {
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
                                    // than notePattern.
                                    if (this.miniGameState == 2 && (keyState & 256) == 0 && this.pageBuff.length() < this.notePattern.length()) {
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
                                        // aligned with one character of notePattern; for example,
                                        // entering cells 3 then 7 gives "37".
                                        this.pageBuff.append(this.gridCursor);
                                        // A wrong note anywhere in the entered sequence ends the round.
                                        for (int i3 = 0; i3 < this.pageBuff.length(); i3++) {
                                            if (this.pageBuff.charAt(i3) != this.notePattern.charAt(i3)) {
                                                this.miniGameState = 3;
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    return;
                                case 2:
                                    if (this.miniGameState == 1 && (keyState & 256) == 0) {
                                        this.frameCounter3 = 50;
                                        return;
                                    }
                                    break;
                                case 3:
                                    if (this.miniGameState == 2 && (keyState & 256) == 0) {
                                        // Cells 1..16 map to indices 0..15 in doneFlags and
                                        // dialogStrings. Each cell can be picked only once, and
                                        // the third pick ends the round, so pickedValues needs at
                                        // least 3 entries.
                                        int cell = this.gridCursor - 1;
                                        if (!this.doneFlags[cell]) {
                                            this.doneFlags[cell] = true;
                                            this.pickedValues[this.rotation++] = this.dialogStrings[cell];
                                            if (this.rotation >= 3) {
                                                this.miniGameState = 3;
                                                this.returnCount--;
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
                                    this.blstDrawH = !this.blstDrawH;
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
                                    this.blstDrawH = !this.blstDrawH;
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
                                            this.bestScores[i4] = 0;
                                            this.bestLevels[i4] = 0;
                                        }
                                        saveRecords(false);
                                    }
                                    this.confirmOpen = false;
                                    return;
                                case 3:
                                    openExtraScreen();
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
                            this.blstDrawH = !this.blstDrawH;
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
                                        // activeIndex cycles over three columns 0..2, and dragY
                                        // follows the chosen column's centre.
                                        this.activeIndex = this.activeIndex == 2 ? 0 : this.activeIndex + 1;
                                        this.dragY = columnCenters[this.activeIndex] - recordScore;
                                        this.hoverIndex = this.baseY2;
                                    }
                                    if (((this.connectionState & 64) != 0 && (keyState & 64) == 0) || ((this.connectionState & 4) != 0 && (keyState & 4) == 0)) {
                                        this.activeIndex = this.activeIndex == 0 ? 2 : this.activeIndex - 1;
                                        this.dragY = columnCenters[this.activeIndex] - recordScore;
                                        this.hoverIndex = this.baseY2;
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
                    this.phase = (byte) 0;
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
                    this.phase = (byte) 1;
                    return;
                }
                break;
            case 1:
                this.phase = (byte) 0;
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
                            prepareRound();
                            for (int i = 0; i < 5; i++) {
                                this.dialogOffsets[i] = 0;
                            }
                            this.dialogOffsets[0] = startValue;
                            this.cursorSlot = 0;
                            this.dropSpeed = startValue;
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
                            resumeGame();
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
        // bound must be positive, because zero throws ArithmeticException.
        // Math.abs(Integer.MIN_VALUE) stays negative, so that single draw gives a result of 0 or
        // below; every other draw lands in 0..bound-1.
        return Math.abs(this.random.nextInt()) % bound;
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
}
