import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class BewitchedCanvas extends GameCanvas implements Runnable, PlayerListener {
    private int creditsPage;
    public static int instructionTextTop;
    public static int instructionTextBottom;
    // x offsets of the digit glyphs 0-9 in the sprite sheet
    public static int[] rowOffsets = {8, 20, 29, 41, 53, 65, 77, 89, 101, 113, 0};
    // y offset, width and height of the digit glyphs in the sprite sheet
    public static int fieldHeight2 = 190;
    public static int digitSpacing = 11;
    public static int boardSize = 13;
    // how much narrower the "1" and the minus sign are than the other glyphs
    public static int slotCount = 3;
    public static int menuYOffset;
    public static int menuItemHeight;
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int layoutGap;
    public static int[] bonusSizes;
    public static int cardWidth;
    public static int cardHeight;
    public static int[] prizeFrame;
    public static int prizeColumn;
    public static int prizeRow;
    public static String[] prizeLabels;
    public static int[][] prizeTable;
    public static int[] prizeWeights;
    public static int bonusAreaLeft;
    public static int bonusAreaTop;
    public static int bonusAreaRight;
    public static int bonusAreaBottom;
    private int activeIndex2;
    private int gameMode;
    public byte sceneMode;
    private int[] scores;
    public Image iconImage;
    public Image prizeImage;
    public Image headerImage;
    public Image footerImage;
    public Image decorImage;
    public Image bulletImage;
    public Image menuBackgroundImage;
    public Image menuItemsImage;
    public Image titleImage;
    public Image menuSpriteImage;
    public Image cornerImage;
    public int screenWidth;
    public int screenHeight;
    public int stateCounter;
    private int menuSelection;
    private boolean canResume;
    public boolean soundEnabled;
    private int optionSelection;
    private int instructionPage;
    private RecordStore rankingStore;
    private int[] rankCount;
    private int[] rankingScores;
    private boolean confirmYes;
    private boolean confirmOpen;
    public static int[][][] menuSpriteFrames;
    public static int[][] menuSpritePositions;
    public static int[] cornerImageOffset;
    private byte bonusState;
    private boolean bonusWon;
    private int bonusPrize;
    private int bonusPoints;
    public static int[] playerFrame;
    public static int[][] laneOrigins;
    public static int projectileCount;
    private int playerX;
    private int playerY;
    private int footerX;
    private int cardX;
    private int[] laserX;
    private int[] laserY;
    private int[] laserKind;
    private byte promptState;
    public static int tutorialPageStart;
    public static int instructionPageCount;
    public static int tutorialIntroLines;
    public static int tutorialChoiceLine;
    public static String[][] tutorialPages;
    public static String[][] instructionPages;
    private boolean tutorEnabled;
    public static int skyHeight;
    private boolean[][] cellLocked = null;
    private int backgroundIndex = 0;
    private int entryIndex = 0;
    private int questionStep = 0;
    private int retryCount = 0;
    private int questionTimer;
    private static byte[][] answerOrder;
    private int bonusAction;
    private int clipX;
    private int clipY;
    private int viewHeight;
    private static final int[] backgroundColors;
    private static final int[][][] characterFrames;
    private int[][] levelTable;
    private int[] playerLevels;
    private int roundScore;
    private boolean gameInProgress;
    private boolean menuPopupVisible;

    private void paintBonusGame(Graphics graphics) {
        switch (bonusState) {
        case 0:
            paintBonusIntro(graphics, (byte) 1);
            break;
        case 1:
        case 2:
        case 3:
        case 4: {
            graphics.setColor(1188714);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Two copies of the footer meet at footerX, one anchored bottom-right and one
            // bottom-left, so moving footerX scrolls a continuous strip.
            graphics.drawImage(footerImage, footerX, screenHeight, 40);
            graphics.drawImage(footerImage, footerX, screenHeight, 36);
            int row = 0;
            int rowY = laneOrigins[0][1];
            // Three card rows 40 px apart start from the first lane's y, with each card centred
            // vertically on its row. Cards are skipped once cardX reaches the right edge.
            while (row < 3) {
                if (cardX < screenWidth) {
                    drawCard(graphics, cardX, rowY - (cardHeight >> 1), 0);
                }
                row++;
                rowY += 40;
            }
            drawSpriteAligned(graphics, bulletImage, playerX, playerY, (byte) 2, (byte) 0, playerFrame);
            // Projectiles are no longer drawn once the bonus is won.
            if (!bonusWon) {
                for (int i = 0; i < projectileCount; i++) {
                    // A laserX of -100 marks an empty projectile slot.
                    if (laserX[i] != -100) {
                        // Kinds 0 to 3 come from the icon sheet; higher kinds use the bullet
                        // sprite.
                        if (laserKind[i] < 4) {
                            drawClippedImage(graphics, laserX[i], laserY[i], 15, laserKind[i]);
                        } else {
                            drawSpriteAligned(graphics, bulletImage, laserX[i], laserY[i], (byte) 1, (byte) 3, bonusSizes);
                        }
                    }
                }
            }
            drawText(graphics, String.valueOf(bonusPoints), 1, screenHeight - 1, 0, (byte) 1);
            break;
        }
        case 5:
            paintBonusResult(graphics);
            break;
        default:
            break;
        }
        // The "Menu" label is drawn in every bonus state.
        drawText(graphics, "Menu", screenWidth - textWidth("Menu", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
    }

    // Whether a box centred at (x, y) overlaps the player's sprite
    private boolean hitsPlayer(int x, int y, int width, int height) {
        // The player box extends playerFrame[2] to the left of playerX and is centred on playerY.
        // Edges count, so touching boxes hit. With playerX 100 and width 20 the box spans x 80 to
        // 100.
        int left = playerX - playerFrame[2];
        int right = playerX;
        int top = playerY - (playerFrame[3] >> 1);
        int bottom = playerY + (playerFrame[3] >> 1);
        if (y + (height >> 1) >= top && y - (height >> 1) <= bottom && x + (width >> 1) >= left && x - (width >> 1) <= right) {
            return true;
        }
        return false;
    }

    private void endBonusGame() {
        stateCounter = 0;
        // applyBonusPrize reads bonusPoints, bonusWon and bonusPrize, so it runs before
        // clearBonusGame.
        applyBonusPrize();
        clearBonusGame();
        changeState(11);
        changeScene((byte) 5, sceneMode);
    }

    private void applyBonusPrize() {
        // Bonus points and the round score are added whether or not a prize was won. Without a
        // win, bonusAction keeps its previous value.
        addScore(bonusPoints + roundScore);
        if (bonusWon) {
            switch (bonusPrize) {
            // Prizes 0 to 4 add the number after the label's first character plus roundScore
            // again, so a label "+500" adds 500 + roundScore. Integer.parseInt throws if the rest
            // is not plain digits.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // point prizes carry a leading sign character
                addScore(Integer.parseInt(prizeLabels[bonusPrize].substring(1, prizeLabels[bonusPrize].length())) + roundScore);
                break;
            case 5:
                // For roundScore 40 this adds 80; for -30 it adds 30.
                addScore(roundScore >= 0 ? roundScore << 1 : 0 - roundScore);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Prizes 6 to 11 carry a number as their label, which becomes bonusAction.
                // paintBonusResult draws the same number as a card.
                bonusAction = Integer.parseInt(prizeLabels[bonusPrize]);
                break;
            case 12:
                bonusAction = 6;
                break;
            default:
                break;
            }
        }
        System.out.println("miniGameAction => " + bonusAction);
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
        int lineHeight = fontFrames[1][56][3];
        if (bonusWon) {
            // Here a + b >> 1 parses as (a + b) >> 1. With lineHeight 10 and screenHeight 200,
            // bottom is 240 and a text prize sits at (240 + 10) >> 1 = 125.
            int bottom = (lineHeight << 1) + screenHeight + 20;
            String[] lines = {"You Have Won!", "Congratulations"};
            int y;
            // Prizes up to 5 are shown as their label, 6 to 11 as the card numbered by their
            // label, and 12 as the prize sprite.
            if (bonusPrize <= 5) {
                int prizeY = bottom + lineHeight >> 1;
                drawText(graphics, prizeLabels[bonusPrize], screenWidth - textWidth(prizeLabels[bonusPrize], (byte) 1) >> 1, prizeY, 0, (byte) 1);
                y = prizeY - (lineHeight + 10);
            } else if (bonusPrize < 12) {
                int prizeY = bottom + cardHeight >> 1;
                drawCard(graphics, screenWidth - cardWidth >> 1, prizeY - cardHeight, Integer.parseInt(prizeLabels[bonusPrize]));
                y = prizeY - (cardHeight + 10);
            } else {
                int prizeY = bottom + prizeFrame[3] >> 1;
                drawSpriteAligned(graphics, prizeImage, screenWidth >> 1, prizeY, (byte) 0, (byte) 4, prizeFrame);
                y = prizeY - (prizeFrame[3] + 10);
            }
            // lines are drawn upwards, above the prize
            int line = 0;
            while (line < lines.length) {
                drawText(graphics, lines[line], screenWidth - textWidth(lines[line], (byte) 1) >> 1, y, 0, (byte) 1);
                line++;
                y -= lineHeight + 10;
            }
        } else {
            String[] lines = {"Sorry!", "", "You didn't win", "a bonus prize."};
            int y = screenHeight - 60 >> 1;
            y += 15;
            for (int line = 0; line < lines.length; line++) {
                int x = screenWidth - textWidth(lines[line], (byte) 1) >> 1;
                drawText(graphics, lines[line], x, y, 0, (byte) 1);
                y += 15;
            }
        }
    }

    private void paintScore(Graphics graphics) {
        // frame is {x, y, width, height} in bulletImage and is reused for every glyph.
        int[] frame = {0, fieldHeight2, digitSpacing, boardSize};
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
        graphics.drawImage(cornerImage, screenWidth - cornerImageOffset[0], cornerImageOffset[1], 20);
        for (int sprite = 1; sprite < 3; sprite++) {
            // Sprite 2 is placed relative to sprite 1 and moved left by its own width.
            drawSpriteAligned(graphics, menuSpriteImage,
                    menuSpritePositions[sprite][0] + (sprite == 2 ? menuSpritePositions[sprite - 1][0] - menuSpriteFrames[sprite][0][2] : 0),
                    menuSpritePositions[sprite][1] + (sprite == 2 ? menuSpritePositions[sprite - 1][1] : 0), (byte) 1, (byte) 3, menuSpriteFrames[sprite][0]);
        }
        // the first item is only shown when there is a game to go back to
        int y = !gameInProgress && !canResume ? 80 + menuItemHeight + 2 : 80;
        for (int item = !gameInProgress && !canResume ? 1 : 0; item <= 5; item++) {
            // The selected item uses frame 0, the others frame 1.
            int frame = item == menuSelection ? 0 : 1;
            // Items 1 and 3 are nudged up by 2 and 3 px.
            drawSpriteAligned(graphics, menuItemsImage, 54, y + menuYOffset + (item == 1 ? -2 : item == 3 ? -3 : 0), (byte) 0, (byte) 4, menuItemFrames[item][frame]);
            y += menuItemHeight + 2;
        }
        if (menuPopupVisible) {
            paintMenuPopup(graphics);
        }
    }

    private void paintOptions(Graphics graphics) {
        graphics.drawImage(menuBackgroundImage, 0, 0, 20);
        graphics.drawImage(titleImage, 0, 0, 20);
        graphics.drawImage(cornerImage, screenWidth - cornerImageOffset[0], cornerImageOffset[1], 20);
        int y = titleImage.getHeight() + fontFrames[1][32][3];
        drawText(graphics, "OPTIONS", screenWidth - textWidth("OPTIONS", (byte) 1) >> 1, y, 0, (byte) 1);
        y += 20;
        // Rows 0 to 4 match optionSelection; the selected row passes 1 to drawText and the others
        // 0.
        drawText(graphics, "SOUND : ", 5, y, 0, optionSelection == 0 ? (byte) 1 : (byte) 0);
        drawText(graphics, soundEnabled ? "On" : "Off", 5 + textWidth("SOUND : ", (byte) 1), y, 0, optionSelection == 0 ? (byte) 1 : (byte) 0);
        y += 15;
        drawText(graphics, "TUTOR : ", 5, y, 0, optionSelection == 1 ? (byte) 1 : (byte) 0);
        drawText(graphics, tutorEnabled ? "On" : "Off", 5 + textWidth("TUTOR : ", (byte) 1), y, 0, optionSelection == 1 ? (byte) 1 : (byte) 0);
        y += 15;
        drawText(graphics, "CLEAR SCORES", 5, y, 0, optionSelection == 2 ? (byte) 1 : (byte) 0);
        y += 15;
        drawText(graphics, "ABOUT", 5, y, 0, optionSelection == 3 ? (byte) 1 : (byte) 0);
        y += 15;
        drawText(graphics, "CREDITS", 5, y, 0, optionSelection == 4 ? (byte) 1 : (byte) 0);
        if (confirmOpen) {
            // The confirm box is 40 x 40 with a 1 px white border, centred on screen.
            int boxX = screenWidth - 40 >> 1;
            int boxY = screenHeight - 40 >> 1;
            graphics.setColor(16777215);
            graphics.fillRect(boxX - 1, boxY - 1, 42, 42);
            graphics.setColor(1188714);
            graphics.fillRect(boxX, boxY, 40, 40);
            int yesX = screenWidth - textWidth("Yes", (byte) 1) >> 1;
            int textY = boxY + 20;
            drawText(graphics, "Yes", yesX, textY, 0, confirmYes ? (byte) 1 : (byte) 0);
            int noX = screenWidth - textWidth("No", (byte) 1) >> 1;
            textY += 15;
            drawText(graphics, "No", noX, textY, 0, confirmYes ? (byte) 0 : (byte) 1);
        }
        drawText(graphics, "MENU", screenWidth - textWidth("Menu", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
    }

    private void paintCredits(Graphics graphics) {
        String[][] pages = {{"-Acme Film Co-", "", "Producer :", " Alex Carter", "", "QA Lead :", " Jordan Reyes"},
                {"QA Testers :", " Morgan Blake", " Casey Lin", " Taylor Quinn", " Riley Stone", " Drew Parker",
                " Sam Ortiz"},
                {"-Bluebird Games-", "Producers :", " Pat Kim", " Lee Moran", "", "Programmers :",
                " Robin Hale", " Chris Vale", "", "Graphic :", " Dana Wells"}};
        int y = fontFrames[1][32][3] + 10;
        // creditsPage is clamped to the three pages, 0 to 2.
        int page = creditsPage < 0 ? 0 : creditsPage;
        page = page > 2 ? 2 : page;
        graphics.setColor(1188714);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(footerImage, screenWidth, screenHeight, 40);
        drawText(graphics, "CREDITS", screenWidth - textWidth("CREDITS", (byte) 1) >> 1, y, 0, (byte) 1);
        y += 20;
        int line = 0;
        while (line < pages[page].length) {
            drawText(graphics, pages[page][line], 5, y, 5, (byte) 1);
            line++;
            y += 15;
        }
        drawText(graphics, "Done", screenWidth - textWidth("Done", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
        // "More" appears only before the last page.
        if (page < 2) {
            drawText(graphics, "More", 1, screenHeight - 1, 0, (byte) 1);
        }
    }

    private void paintHighScores(Graphics graphics) {
        paintPlainBackground(graphics);
        int titleX = screenWidth - textWidth("HIGHSCORES", (byte) 1) >> 1;
        drawText(graphics, "HIGHSCORES", titleX, 15, 0, (byte) 1);
        drawText(graphics, "Your final score is", 0, 30, 0, (byte) 1);
        // The top line repeats slot 0, the latest game.
        drawText(graphics, String.valueOf(rankingScores[0]), 5, 45, 0, (byte) 1);
        int starX = screenWidth - 5;
        int star = 0;
        // Stars are drawn right to left from screenWidth - 5, one per star stored for that slot.
        while (star < rankCount[0]) {
            drawSpriteAligned(graphics, iconImage, starX, 45, (byte) 2, (byte) 4, characterFrames[1][0]);
            star++;
            starX -= characterFrames[1][0][3] + 1;
        }
        drawText(graphics, "Last 5 games", 0, 60, 0, (byte) 1);
        int y = 77;
        for (int entry = 0; entry < 5; entry++) {
            drawText(graphics, String.valueOf(rankingScores[entry]), 5, y, 0, (byte) 1);
            int entryStarX = screenWidth - 5;
            int entryStar = 0;
            while (entryStar < rankCount[entry]) {
                drawSpriteAligned(graphics, iconImage, entryStarX, y, (byte) 2, (byte) 4, characterFrames[1][0]);
                entryStar++;
                entryStarX -= characterFrames[1][0][3] + 1;
            }
            y += 15;
        }
        drawText(graphics, "Menu", screenWidth - textWidth("Menu", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
    }

    private void paintContinuePrompt(Graphics graphics) {
        if (promptState == 1) {
            String[] lines = new String[]{"Press any Key", "to Continue"};
            int firstWidth = textWidth(lines[0], (byte) 1);
            int secondWidth = textWidth(lines[1], (byte) 1);
            int maxWidth = Math.max(firstWidth, secondWidth);
            // The box is the wider line plus 20 px wide and two line heights plus 28 px tall. It
            // is centred, with a 2 px white border.
            int boxHeight = 28 + (fontFrames[1][32][3] << 1);
            int boxWidth = 20 + maxWidth;
            int boxY = screenHeight - boxHeight >> 1;
            int boxX = screenWidth - boxWidth >> 1;
            graphics.setColor(16777215);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(1188714);
            int innerY = boxY + 2;
            graphics.fillRect(boxX + 2, innerY, boxWidth - 4, boxHeight - 4);
            int y = innerY + (8 + fontFrames[1][32][3]);
            int line = 0;
            while (line < lines.length) {
                drawText(graphics, lines[line], screenWidth - (line == 0 ? firstWidth : secondWidth) >> 1, y, 0, (byte) 1);
                line++;
                y += 8 + fontFrames[1][32][3];
            }
        }
    }

    // instructionsOnly: show the plain instruction pages without the tutorial pages
    private void paintInstructions(Graphics graphics, boolean instructionsOnly) {
        int page = this.instructionPage;
        int y = instructionTextTop;
        int lineHeight = fontFrames[1][32][3];
        int lastPage = instructionPages.length - 1;
        paintPlainBackground(graphics);
        if (!instructionsOnly && this.instructionPage >= tutorialPageStart) {
            // Tutorial pages are indexed from tutorialPageStart, so page tutorialPageStart shows
            // tutorialPages[0].
            for (int line = 0; line < tutorialPages[page - tutorialPageStart].length; line++) {
                // On the last page the choice line becomes a Yes/No pair that reflects
                // tutorEnabled.
                if (page == instructionPageCount - 1 && line == tutorialChoiceLine) {
                    int yesWidth = textWidth("Yes", (byte) 1);
                    int noWidth = textWidth("No", (byte) 1);
                    int x = screenWidth - yesWidth - noWidth - 10 >> 1;
                    drawText(graphics, "Yes", x, y, 0, tutorEnabled ? (byte) 1 : (byte) 0);
                    y = drawText(graphics, "No", x + yesWidth + 10, y, 0, tutorEnabled ? (byte) 0 : (byte) 1);
                } else {
                    int nextY = drawText(graphics, tutorialPages[page - tutorialPageStart][line], 10, y, 5, (byte) 1);
                    // drawText returns the next y. When y does not move, as for an empty line, it
                    // still advances 15 px.
                    y = nextY == y ? y + 15 : nextY;
                }
            }
        } else {
            // Unless instructionsOnly is set, the page just before the tutorial shows only its
            // first tutorialIntroLines lines.
            for (int line = 0; line < (!instructionsOnly && this.instructionPage >= tutorialPageStart - 1 ? tutorialIntroLines : instructionPages[page].length); line++) {
                int nextY = drawText(graphics, instructionPages[page][line], 10, y, 5, (byte) 1);
                y = nextY == y ? y + 15 : nextY;
            }
        }
        // cover text that scrolled above the text area
        graphics.setColor(1188714);
        graphics.fillRect(0, 0, screenWidth, instructionTextTop - 15 + 1);
        drawText(graphics, "INSTRUCTIONS", screenWidth - textWidth("INSTRUCTIONS", (byte) 1) >> 1, lineHeight + 10, 0, (byte) 1);
        drawText(graphics, "Done", screenWidth - textWidth("Done", (byte) 1) - 1, screenHeight - 1, 0, (byte) 1);
        // Whether "More" appears depends only on the instructionPages count.
        if (page < lastPage) {
            drawText(graphics, "More", 1, screenHeight - 1, 0, (byte) 1);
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
        graphics.fillRect(0, 0, screenWidth, skyHeight);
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
        backgroundIndex = (levelTable[playerLevels[activeIndex2]][2] & 0xff) - 1;
        questionStep = 0;
        questionTimer = 0;
        switch (gameMode) {
        case 1:
            // This keeps drawing until an unlocked entry turns up, so at least one of the 40
            // entries of this background must be free or the loop never ends.
            while (cellLocked[backgroundIndex][entryIndex]) {
                pickEntry();
            }
            break;
        case 2:
            while (cellLocked[backgroundIndex][entryIndex]) {
                pickEntry();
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
        prepareQuestion();
        prepareAnswers();
        changeScene((byte) 6, sceneMode);
    }
}
