/*
 * Paints the current game screen each frame and keeps the board's linked tile chains settled.
 * paintScreen2 branches on gameMode4. The result, experience, reward and item screens compose a
 * static panel into backgroundImage through backgroundGraphics once, on a frame where
 * effectPending is set, and later frames blit that image and add the animated parts. The play
 * modes redraw the board, hints and popups on every frame. checkSpecialRows walks chains of cells
 * in flagged groups, refills chain heads of type 25 and shifts tiles along each chain to close a
 * type-25 gap. All state is static and shared with the GameEngine helpers, so a screen's compose
 * step must set its layout fields before its refresh step reads them.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in static fields, so every method reads and writes one shared board and screen
 * state.
 */
public final class GameBoard extends GameEngine {
    private static int difficulty;
    private static Image backgroundImage;
    private static Graphics backgroundGraphics;
    private static Graphics mainGraphics;
    private static int progressStep;
    private static BitmapFont2 highlightFont;
    private static int labelTimer;
    private static short[] glyphWidths;
    /**
     * Makes startRound run only once in mode 53, rather than on every frame with effectPending
     * set.
     */
    private static boolean initialized3;
    private static int fieldY;
    private static int fieldX;
    /**
     * Rows are indexed by currentPathCell(). Element 0 picks the hint kind (0 text box, 1 arrow, 2
     * square), element 9 offsets the text id from 342, and the other elements give position, size
     * and alignment.
     */
    private static short[][] actionTable;
    private static boolean bonusRound;
    private static int levelSlot;
    private static int levelIndex2;
    private static byte mainCursorY;
    private static short gameMode2;
    private static int bonusState;
    private static SoundMixer cursorSprite;
    private static int idleTicks;
    private static int selectedItem;
    private static int menuIndex2;
    private static int originX;
    private static int originY;
    private static int gameMode4;
    private static int animTicks;
    private static int gameMode;
    private static int startCell;
    private static int combo;
    private static int lastKey2;
    private static int elapsed;
    private static int effectTimerD;
    private static int combo2;
    private static int potionUsed;
    private static boolean boardActive;
    private static int expTimer;
    private static int listTop;
    private static int maxCombo;
    /**
     * Holds the top y of the current summary panel, not a timer. Each compose step sets it and the
     * matching refresh step reuses it.
     */
    private static int rTimer;
    /**
     * Holds the summary panel's height, not a y coordinate. It is passed together with rTimer when
     * the panel is redrawn with flag 2.
     */
    private static int panelY;
    private static boolean overlayVisible;
    /**
     * Refresh request for the summary screens. It is set to -1 on any frame that sees
     * effectPending and cleared once a refresh has drawn, so those screens repaint only while it
     * is nonzero.
     */
    private static int highlightX;
    private static int effectPending;
    private static BitmapFont2[] fontSprites;
    private static int expLevel;
    private static BitmapFont2[] sprites;
    private static int subState;
    private static int screenMode;
    private static boolean stateFlag = false;
    private static boolean refreshFlag = false;
    private static int stepCounter = 0;
    private static short[][][] levelData = null;
    private static BitmapFont2[] tileSprites = null;
    private static byte[] saveBuffer = null;
    private static int scrollDelay = 40;
    private static boolean resourcesLoaded = false;
    private static int cellCount;
    private static int centerY;
    private static int pathLength;
    private static int stepValue;
    private static int roundTimer;
    private static int animalCount;
    private static int[] levelModeTable;
    private static int languageId;
    private static int coins;
    private static boolean raidMode;
    private static int[] cellIds;
    private static int[] columnOffsets;
    private static int[] rowOffsets;
    private static int boardWidth;
    private static int rows;
    private static int[] cellTypes3;
    private static byte[] cellGroup;
    private static byte[] cellLink;
    /**
     * Points one step back along a chain, toward its head. A value of -1 marks the head; in mode-1
     * groups, a neighbour that is not orthogonally adjacent also marks it.
     */
    private static byte[] cellNeighbors;
    private static int[] groupFlags;
    /**
     * Indexed by group, not by cell. Mode 0 lets a chain follow any link, and mode 1 only follows
     * steps whose index difference is 1 or 8.
     */
    private static byte[] cellMode;
    private static SoundMixer leftHitBox;
    private static int hintCooldown;
    private static boolean chainEnabled;
    private static boolean flagM;
    /**
     * Per-cell pixel offsets in 8.8 fixed point. A cell at rest holds columnOffsets[cell & 7] << 8
     * here and rowOffsets[cell / 8] << 8 in offsetY.
     */
    private static int[] offsetX;
    private static int[] offsetY;
    private static int[] slotValues;
    private static int[] slotKeys;
    private static boolean autoShuffle;
    private static boolean exitRequested2;
    private static int[] textBounds;
    private static SoundMixer tutorialArrow;
    private static String statusText;
    private static int[] colorStarts;
    private static int rowIndex;
    /**
     * Colour indices 0 to 5 ordered by their colorStarts count, highest first. Rebuilt each time
     * the results screen composes.
     */
    private static int[] rankOrder;
    private static int bannerIndex;
    private static String hintText;
    private static SoundMixer dialogSprite;
    static String messageText;

    /**
     * effectPending is checked before the switch, so every case sees the same rebuild request.
     * Outside mode 53, every pending frame restarts the round; mode 53 restarts only once and
     * clears effectPending here rather than in its own case.
     */
    private static void paintScreen2(Graphics g) {
        if (effectPending != 0) {
            if (gameMode4 == 53) {
                if (!initialized3) {
                    startRound();
                    initialized3 = true;
                }
            } else {
                startRound();
            }
            // On a pending frame the scene is redrawn only when subState is 17 or difficulty is 2
            // or less.
            if (subState == 17 || difficulty <= 2) {
                drawScene();
            }
            highlightX = -1;
            if (gameMode4 == 53) {
                effectPending = 0;
            }
            // On every pending frame the five slots are reset to value 0 and key -1.
            for (int idx = 0; idx < 5; idx++) {
                slotValues[idx] = 0;
                slotKeys[idx] = -1;
            }
        }

        if ((effectPending != 0) && (subState != 17)) {
            lastKey2 = -1;
        }

        switch (gameMode4) {
            case 8:
                if (overlayVisible) {
                    drawOverlay(g);
                }
                if (flagM) {
                    if (effectPending != 0) {
                        effectPending = 0;

                        // The ranking restarts from colour order 0 to 5. The swap happens only on
                        // a strict less-than, so colours with equal counts keep that order.
                        for (int idx = 0; idx < 6; idx++) {
                            rankOrder[idx] = idx;
                        }

                        // Sort the colours by their counts, highest first.
                        boolean sorted;
                        // Bubble sort that repeats full passes until one makes no swap. Counts
                        // {3,0,7,7,2,0} give rankOrder {2,3,0,4,1,5}.
                        do {
                            sorted = true;
                            for (int idx = 0; idx < 5; idx++) {
                                if (colorStarts[rankOrder[idx]] < colorStarts[rankOrder[idx + 1]]) {
                                    sorted = false;
                                    int swap = rankOrder[idx];
                                    rankOrder[idx] = rankOrder[idx + 1];
                                    rankOrder[idx + 1] = swap;
                                }
                            }
                        } while (!sorted);

                        // Trims zero counts from the end of the ranking, which is where the sort
                        // puts them. With the example above maxCombo ends at 4; if every count is
                        // zero it ends at 0 and no columns are drawn.
                        maxCombo = 6;
                        while (maxCombo > 0 && colorStarts[rankOrder[maxCombo - 1]] == 0) {
                            maxCombo--;
                        }
                        drawBackground(backgroundGraphics);
                        int headerHeight;
                        int iconHeight;
                        // Outside raid mode, the header reserves the icon's measured height plus
                        // 26 pixels for the icon and its caption. In raid mode there is no header.
                        if (!raidMode) {
                            tileSprites[24].measureBoundsClipped(textBounds, mainCursorY, 0, 0, 0, false);
                            iconHeight = textBounds[3] - textBounds[1];
                            headerHeight = iconHeight + 26;
                        } else {
                            headerHeight = 0;
                            iconHeight = 0;
                        }

                        // The panel grows upward with the header while its bottom stays fixed. A
                        // 40-pixel icon gives headerHeight 66 and panelHeight 193; on a 320-high
                        // screen the top is 320 - 67 - 193 + 16 = 76, and the stored height is
                        // 218.
                        int panelHeight = headerHeight + 127;
                        int panelTop = rTimer = DisplayConstants.gameHeight - 67 - panelHeight + 16;
                        panelY = panelHeight + 25;
                        drawMessageWithFlags(backgroundGraphics, 30, 37, true, getString(148), 1);
                        drawMessageWithFlags(backgroundGraphics, panelTop, panelHeight + 25, false, null, 1);
                        // Stat rows are 13 pixels apart, starting at listTop. rowIndex counts the
                        // rows already used.
                        listTop = fieldX + 5 + headerHeight;
                        rowIndex = 0;

                        if (!raidMode) {
                            tileSprites[24].drawFrameAt(backgroundGraphics, mainCursorY, DisplayConstants.gameWidth >> 1, fieldX + 2 + (iconHeight >> 1), 0, 0, 0);
                            if (languageId == 10) {
                                fontSprites[2].setFrame(2);
                                fontSprites[2].drawString(backgroundGraphics, getString(mainCursorY + 214), DisplayConstants.gameWidth >> 1, fieldX + 5 + iconHeight, 17);
                            } else {
                                fontSprites[0].drawString(backgroundGraphics, getString(mainCursorY + 214), DisplayConstants.gameWidth >> 1, fieldX + 5 + iconHeight, 17);
                            }
                        }

                        if (bonusRound) {
                            drawHeaderAt(backgroundGraphics, 0, listTop + rowIndex * 13, 105, formatLabel(combo));
                            rowIndex++;
                        } else if (gameMode != 4) {
                            drawHeaderAt(backgroundGraphics, 0, listTop + rowIndex * 13, 105, formatLabel(combo));
                            rowIndex++;
                        }

                        if (bonusRound) {
                            if (languageId == 10) {
                                fontSprites[2].drawString(backgroundGraphics, getString(106), 10, listTop + rowIndex * 13, 20);
                                fontSprites[2].drawString(backgroundGraphics, formatLabel(coins), DisplayConstants.gameWidth - 10, listTop + rowIndex * 13, 24);
                            } else {
                                fontSprites[0].drawString(backgroundGraphics, getString(106), 10, listTop + rowIndex * 13, 20);
                                fontSprites[0].drawString(backgroundGraphics, formatLabel(coins), DisplayConstants.gameWidth - 10, listTop + rowIndex * 13, 24);
                            }
                        }
                        // rowIndex advances even when no coins row was drawn. Outside bonus rounds
                        // this leaves a blank 13-pixel row, so the rows below sit at the same y
                        // either way.
                        rowIndex++;

                        drawHeader(backgroundGraphics, listTop + rowIndex * 13, 104, GameEngine.formatNumber(elapsed, 0));
                        rowIndex++;
                        drawHeader(backgroundGraphics, listTop + rowIndex * 13, 107, GameEngine.formatNumber(potionUsed, 0));
                        rowIndex++;
                        drawHeader(backgroundGraphics, listTop + rowIndex * 13, 88, GameEngine.formatNumber(combo2, 0));
                        rowIndex++;
                        drawHeader(backgroundGraphics, listTop + rowIndex * 13, 89, GameEngine.formatNumber(effectTimerD, 0));
                        rowIndex++;

                        // Each count is centred in one of maxCombo + 1 equal divisions of the
                        // width. With gameWidth 240 and three colours, x is 60, 120 and 180.
                        for (int idx = 0; idx < maxCombo; idx++) {
                            int x = (idx + 1) * DisplayConstants.gameWidth / (maxCombo + 1);
                            int count = colorStarts[rankOrder[idx]];
                            fontSprites[0].drawString(backgroundGraphics, Integer.toString(count), x, listTop + 5 + 104 + 2, 17);
                        }
                    }

                    // Refresh step: blits the composed image, then redraws the panel with flag 2,
                    // using the top and height saved by the compose step.
                    if (highlightX != 0) {
                        highlightX = 0;
                        g.drawImage(backgroundImage, 0, 0, 0);
                        drawMessageWithFlags(g, rTimer, panelY, false, null, 2);

                        if (isProgressDone()) {
                            drawBlinkingLabel();
                        }

                        for (int idx = 0; idx < maxCombo; idx++) {
                            int x = (idx + 1) * DisplayConstants.gameWidth / (maxCombo + 1);
                            // animTicks % 20 plays frames 0 to 4 and then holds frame 4 for the
                            // remaining 15 ticks of each cycle. Icons are drawn at listTop + 96,
                            // above the counts at listTop + 111.
                            int frame = animTicks % 20;
                            sprites[(rankOrder[idx] & 0xff) + 27].drawAnimFrame(g, 1, frame < 5 ? frame : 4, x, listTop + 5 + 91, 0, 0, 0);
                        }
                        drawProgressScreen(g);
                    }
                }
                break;

            case 9:
                if (flagM) {
                    if (effectPending != 0) {
                        effectPending = 0;

                        drawBackground(backgroundGraphics);

                        // Centres a 127-pixel panel in the area below the top 67 pixels. The shift
                        // applies to the whole difference, so a 320-high screen gives (126 >> 1) +
                        // 67 = 130.
                        int panelTop = rTimer = (DisplayConstants.gameHeight - 67 - 127 >> 1) + 67;
                        panelY = 127;
                        drawMessageWithFlags(backgroundGraphics, 30, 37, true, getString(148), 1);
                        drawMessageWithFlags(backgroundGraphics, panelTop, 127, false, null, 1);
                        listTop = fieldX + 5;
                        new StringBuffer().append("_expLevelStart:").append(expLevel)
                                .append("    GetExpLevelUnlockType(_expLevelStart):").append(getEntryValue(expLevel));
                    }

                    if (highlightX != 0) {
                        highlightX = 0;
                        g.drawImage(backgroundImage, 0, 0, 0);
                        drawMessageWithFlags(g, rTimer, panelY, false, null, 2);

                        // The text blinks until expTimer reaches 1000: it shows while expTimer %
                        // 511 is at most 324, which is 325 of every 511 units. From 1000 on it
                        // stays visible.
                        if ((expTimer >= 1000) || ((expTimer % 511) <= 324)) {
                            // The unlock type of expLevel picks string 142, 143 or 144; any other
                            // value draws no text. The text wraps to 7/8 of the width and is
                            // centred at fieldX + fieldY / 2.
                            switch (getEntryValue(expLevel)) {
                                case 0:
                                    glyphWidths = fontSprites[0].wrapText(getString(142), DisplayConstants.gameWidth * 7 / 8, false);
                                    fontSprites[0].drawWrappedText(g, getString(142), glyphWidths, DisplayConstants.gameWidth >> 1, (fieldY >> 1) + fieldX, 0, 10, 3, -1);
                                    break;

                                case 1:
                                    glyphWidths = fontSprites[0].wrapText(getString(143), DisplayConstants.gameWidth * 7 / 8, false);
                                    fontSprites[0].drawWrappedText(g, getString(143), glyphWidths, DisplayConstants.gameWidth >> 1, (fieldY >> 1) + fieldX, 0, 10, 3, -1);
                                    break;

                                case 2:
                                    glyphWidths = fontSprites[0].wrapText(getString(144), DisplayConstants.gameWidth * 7 / 8, false);
                                    fontSprites[0].drawWrappedText(g, getString(144), glyphWidths, DisplayConstants.gameWidth >> 1, (fieldY >> 1) + fieldX, 0, 10, 3, -1);
                                    break;

                                default:
                                    break;
                            }
                        }

                        if (expTimer >= 1000) {
                            drawBlinkingLabel();
                        }
                        drawProgressScreen(g);
                    }
                }
                break;

            // Unlike the summary screens, this mode rebuilds the back buffer on every frame. The
            // status text and title are drawn between renderLayers(true) and renderLayers(false).
            case 17:
                drawBoard(backgroundGraphics);
                g.drawImage(backgroundImage, 0, 0, 0);
                renderLayers(true);
                drawStatusText();
                drawTitle(g);
                boardActive = true;
                renderLayers(false);
                updateSprites(g);
                if (screenMode == 2) {
                    handleTransition();
                }
                effectPending = 0;
                break;

            case 20:
                // The board goes into the back buffer only on a pending frame; later frames reuse
                // backgroundImage and draw the popup over it.
                if (effectPending != 0) {
                    drawBoard(backgroundGraphics);
                }
                effectPending = 0;
                g.drawImage(backgroundImage, 0, 0, 0);
                drawStatusText();
                drawTitle(g);
                updateSprites(g);

                if (screenMode == 2) {
                    String subtitle;
                    String title;
                    if (raidMode) {
                        title = getString(10);
                        subtitle = null;
                    } else {
                        // The subtitle number is levelIndex2 % 10 + 1, so it cycles through 1 to
                        // 10. A levelIndex2 of 23 shows 4.
                        title = getString(levelModeTable[levelSlot] + 248);
                        subtitle = "\\2" + getString(180) + " " + (levelIndex2 % 10 + 1);
                    }

                    // The popup is 87 high, with its top at (gameHeight - 62) >> 1. The text lines
                    // start 18 pixels below that top and step 13 pixels at a time.
                    drawMessage(g, (DisplayConstants.gameHeight - 62) >> 1, 87, false, null);
                    int y = ((DisplayConstants.gameHeight - 62) >> 1) + 5 + 13;
                    fontSprites[2].drawString(g, title, DisplayConstants.gameWidth / 2, y, 33);
                    y += 13;

                    if (!raidMode) {
                        fontSprites[0].drawString(g, subtitle, DisplayConstants.gameWidth / 2, y, 3);
                    }
                    y += 13;

                    fontSprites[0].setBufferObject(statusText, null);
                    glyphWidths = fontSprites[0].wrapText(statusText, DisplayConstants.gameWidth * 7 / 8, false);
                    fontSprites[0].drawWrappedText(g, statusText, glyphWidths, DisplayConstants.gameWidth >> 1, y, 0, 40, 17, -1);

                    drawBlinkingLabel();
                }
                break;

            case 21:
                if (flagM) {
                    if (effectPending != 0) {
                        effectPending = 0;
                        drawBackground(backgroundGraphics);

                        // Same centring as the experience screen, with a 179-pixel panel. On a
                        // 320-high screen the top is (74 >> 1) + 67 = 104.
                        int panelTop = rTimer = (DisplayConstants.gameHeight - 67 - 179 >> 1) + 67;
                        panelY = 179;
                        drawMessageWithFlags(backgroundGraphics, 30, 37, true, getString(148), 1);
                        drawMessageWithFlags(backgroundGraphics, panelTop, 179, false, null, 1);
                        listTop = fieldX + 5;

                        // The banner, its caption, string 183 and the hint text sit at 1/8, 3/8,
                        // 5/8 and 7/8 of fieldY below fieldX.
                        tileSprites[26].measureBoundsClipped(textBounds, bannerIndex + 1, 0, 0, 0, false);
                        tileSprites[26].drawFrameAt(backgroundGraphics, bannerIndex + 1, (DisplayConstants.gameWidth >> 1), fieldX + fieldY * 1 / 8, 0, 0, 0);
                        fontSprites[0].drawString(backgroundGraphics, getString(bannerIndex + 223), DisplayConstants.gameWidth >> 1, fieldX + fieldY * 3 / 8, 33);
                        fontSprites[2].drawString(backgroundGraphics, getString(183), DisplayConstants.gameWidth >> 1, (fieldX + fieldY * 5 / 8), 33);

                        glyphWidths = fontSprites[0].wrapText(hintText, DisplayConstants.gameWidth - 50, false);
                        fontSprites[0].drawWrappedText(backgroundGraphics, hintText, glyphWidths, (DisplayConstants.gameWidth >> 1), fieldX + fieldY * 7 / 8, 0, 3, 33, -1);
                    }

                    if (highlightX != 0) {
                        highlightX = 0;
                        g.drawImage(backgroundImage, 0, 0, 0);
                        drawMessageWithFlags(g, rTimer, panelY, false, null, 2);

                        // Both animated sprites are positioned at the banner's centre on every
                        // refresh, and are drawn over the blitted panel.
                        int centerX = (DisplayConstants.gameWidth >> 1);
                        int iconY = fieldX + fieldY * 1 / 8;
                        leftHitBox.offsetX = centerX;
                        leftHitBox.offsetY = iconY;
                        leftHitBox.draw();

                        dialogSprite.offsetX = centerX;
                        dialogSprite.offsetY = iconY;
                        dialogSprite.draw();

                        drawBlinkingLabel();
                        drawProgressScreen(g);
                    }
                }
                break;

            case 46:
                if (effectPending != 0) {
                    drawBoard(backgroundGraphics);
                }
                effectPending = 0;
                g.drawImage(backgroundImage, 0, 0, 0);
                drawTitle(g);
                drawStatusText();
                updateSprites(g);

                if (screenMode == 2) {
                    drawMessage(g, (DisplayConstants.gameHeight - 36) >> 1, 61, false, null);
                    int y = ((DisplayConstants.gameHeight - 36) >> 1) + 5 + 13;
                    if (raidMode) {
                        fontSprites[2].drawString(g, getString(146), DisplayConstants.gameWidth / 2, y, 3);
                    } else {
                        fontSprites[2].drawString(g, getString(147), DisplayConstants.gameWidth / 2, y, 3);
                    }
                    drawBlinkingLabel();
                }
                break;

            case 52:
                if (flagM) {
                    if (effectPending != 0) {
                        effectPending = 0;
                        drawBackground(backgroundGraphics);

                        int panelTop = rTimer = (DisplayConstants.gameHeight - 67 - 127 >> 1) + 67;
                        panelY = 127;
                        drawMessageWithFlags(backgroundGraphics, 30, 37, true, getString(148), 1);
                        drawMessageWithFlags(backgroundGraphics, panelTop, 127, false, null, 1);
                        listTop = fieldX + 5;

                        glyphWidths = fontSprites[0].wrapText(getString(173), DisplayConstants.gameWidth - 50, false);
                        fontSprites[0].drawWrappedText(backgroundGraphics, getString(173), glyphWidths, (DisplayConstants.gameWidth >> 1), fieldX + (fieldY >> 4), 0, 3, 17, -1);

                        // The item is drawn so that its measured height ends at three quarters of
                        // fieldY below fieldX. Its rating frame from getRatingLevel is drawn on
                        // that same line.
                        tileSprites[22].measureBoundsClipped(textBounds, selectedItem + 1, 0, 0, 0, false);
                        int itemHeight = textBounds[3] - textBounds[1];
                        new StringBuffer().append("collectableHeight:").append(itemHeight);

                        tileSprites[22].drawFrameAt(backgroundGraphics, selectedItem + 1, (DisplayConstants.gameWidth >> 1), fieldX + (fieldY * 3 >> 2) - itemHeight, 0, 0, 0);
                        tileSprites[31].drawFrameAt(backgroundGraphics, getRatingLevel(selectedItem), (DisplayConstants.gameWidth >> 1), fieldX + (fieldY * 3 >> 2), 0, 0, 0);
                    }

                    if (highlightX != 0) {
                        highlightX = 0;
                        g.drawImage(backgroundImage, 0, 0, 0);
                        drawMessageWithFlags(g, rTimer, panelY, false, null, 2);

                        if (isProgressDone()) {
                            drawBlinkingLabel();
                        }
                        drawProgressScreen(g);
                    }
                }
                break;

            // Draws all 64 cells on every frame, whatever rows and boardWidth hold. Cell n sits at
            // column n & 7 and row n / 8.
            case 53: {
                g.drawImage(backgroundImage, 0, 0, 0);
                prepareLayer(8, false, 0, 0);
                for (int cell = 0; cell < 64; cell++) {
                    drawCell(g, cell, originX + columnOffsets[cell & 7], originY + rowOffsets[cell / 8], false);
                }

                // gameHeight - bottomMargin reduces to originY + 240. The two 2-pixel-high,
                // full-width rectangles passed to g.c therefore sit at originY - 2 and at originY
                // + 240.
                int bottomMargin = DisplayConstants.gameHeight - (originY + 240);
                g.a(0);
                g.c(0, originY - 2, DisplayConstants.gameWidth, 2);
                g.c(0, DisplayConstants.gameHeight - bottomMargin, DisplayConstants.gameWidth, 2);
                drawTimer();
                refreshPanel(true);
                break;
            }

            // The remaining modes are play screens. Each frame rebuilds the board into the back
            // buffer and consumes effectPending here.
            default:
                drawAnimals();

                // In mode 47, the start cell's group is processed first when its low six state
                // bits equal 2, so drawBoard draws the result.
                if (gameMode4 == 47) {
                    int group = cellGroup[startCell] & 0x3f;
                    if ((groupFlags[group] & 0x3f) == 2) {
                        processGroup(group, false);
                    }
                }
                drawBoard(backgroundGraphics);
                drawScene();
                effectPending = 0;

                // Mode 47 blits the back buffer twice: once after g.d with a 288-high band centred
                // on centerY, and once after g.d with a rectangle from getLayoutValue. Mode 4 with
                // an exit request uses a single 244-high band. Each path ends by passing the whole
                // screen to g.d.
                if ((gameMode4 == 47) && (subState != 17)) {
                    g.d(0, centerY - 144, DisplayConstants.gameWidth, 288);
                    g.drawImage(backgroundImage, 0, 0, 0);
                    g.d(getLayoutValue(8, 8, 2), getLayoutValue(8, 8, 3), getLayoutValue(8, 9, 5), getLayoutValue(8, 9, 6));
                    g.drawImage(backgroundImage, 0, 0, 0);
                    g.d(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
                } else if ((gameMode4 == 4) && (exitRequested2) && (subState != 17)) {
                    g.d(0, centerY - 122, DisplayConstants.gameWidth, 244);
                    g.drawImage(backgroundImage, 0, 0, 0);
                    g.d(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
                } else {
                    g.drawImage(backgroundImage, 0, 0, 0);
                }

                drawStatusText();
                // While cursorSprite has a map and has not finished, the group at menuIndex2 is
                // processed on every frame.
                if ((cursorSprite.mapSource != null) && (!cursorSprite.isFinished())) {
                    processGroup(menuIndex2, false);
                }

                if (gameMode4 != 7) {
                    drawTitle(g);
                }

                renderLayers(true);

                switch (gameMode4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 14:
                    case 47:
                    case 48:
                    case 49:
                        boardActive = true;
                        break;

                    default:
                        boardActive = false;
                        break;
                }

                drawPanel(g);
                drawMenu(g);
                updateSprites(g);
                renderLayers(false);
                drawHelp(g);

                // Tutorial hints show only in play state while hintCooldown is non-negative. The
                // actionTable row for the current path cell chooses the kind.
                if ((isPlayState()) && (hintCooldown >= 0)) {
                    short[] action = actionTable[currentPathCell()];
                    switch (action[0]) {
                        case 0: {
                            // The box height adds one and a half font rows to action[4]; with a
                            // 12-pixel row that is 18 extra pixels. The hint text is string
                            // action[9] + 342, laid out with action[1] to action[4] and alignment
                            // action[7].
                            int boxOffset = fontSprites[0].getRowHeight() * 3 / 2;
                            drawMessage(mainGraphics, action[2], boxOffset + action[4], true, getString(61));
                            drawTextAligned(getString(action[9] + 342), action[1], action[2], action[3], action[4], 1, 1, action[7], -1, true, false);
                            drawBlinkingLabel();
                            break;
                        }

                        case 1:
                            mainGraphics.a(0xFF0000);
                            // The arrow advances by frameDelta in every play mode but is drawn
                            // only in mode 0, so its animation keeps running while hidden.
                            tutorialArrow.advance(GameEngine.frameDelta);
                            if (gameMode4 == 0) {
                                tutorialArrow.draw();
                            }
                            break;

                        case 2: {
                            mainGraphics.a(0xFFFFFF);
                            // action[1] is the column and action[2] the row of a 30-pixel cell, so
                            // (3, 5) puts the square at originX + 90, originY + 150.
                            int x = originX + action[1] * 30;
                            int y = originY + action[2] * 30;
                            mainGraphics.b(x, y, 30, 30);
                            break;
                        }

                        default:
                            break;
                    }
                }

                // In modes 0 and 1, cell 71 gets a tile from drawTileAt when hasSpecialRow(71) is
                // false. Its flag 4 is set again every frame: cleared in play state and set
                // otherwise.
                if ((gameMode4 == 0 || gameMode4 == 1) && hintCooldown >= 0) {
                    if (!hasSpecialRow(71)) {
                        drawTileAt(71, 8, 4, 15);
                    }

                    if (isPlayState()) {
                        setCellFlag(71, 4, false);
                    } else {
                        setCellFlag(71, 4, true);
                    }
                }

                if (screenMode == 2) {
                    if (gameMode4 == 7) {
                        drawMessageWithFlags(g, (DisplayConstants.gameHeight - 62) >> 1, 87, false, null, 4);

                        int y = ((DisplayConstants.gameHeight - 62) >> 1) + 5 + 13;
                        if (raidMode) {
                            fontSprites[2].drawString(g, getString(145), DisplayConstants.gameWidth / 2, y, 3);
                        } else {
                            fontSprites[2].drawString(g, getString(179), DisplayConstants.gameWidth / 2, y, 3);
                        }
                        y += 26;

                        // A bonusState of -1 is turned into 1 before the text is read, so it shows
                        // string 152, the same as state 1.
                        if (bonusState == -1) {
                            bonusState = 1;
                        }

                        String localizedValue = getString(bonusState + 151);
                        fontSprites[0].setBufferObject(localizedValue, null);
                        glyphWidths = fontSprites[0].wrapText(localizedValue, DisplayConstants.gameWidth * 7 / 8, false);
                        fontSprites[0].drawWrappedText(g, localizedValue, glyphWidths, DisplayConstants.gameWidth / 2, y, 0, 40, 3, -1);
                    }

                    if (gameMode4 == 51) {
                        drawMessageWithFlags(g, (DisplayConstants.gameHeight - 36) >> 1, 61, false, null, 4);

                        int y = ((DisplayConstants.gameHeight - 36) >> 1) + 5 + 13;
                        if (raidMode) {
                            fontSprites[2].drawString(g, getString(146), DisplayConstants.gameWidth / 2, y, 3);
                        } else {
                            fontSprites[2].drawString(g, getString(147), DisplayConstants.gameWidth / 2, y, 3);
                        }
                    }

                    // In these modes handleTransition runs on every screenMode 2 frame, after any
                    // popup has been drawn.
                    handleTransition();
                }
                break;
        }
    }

    // Cells are indexed as row * 8 + column.
    private static boolean isSameRowOrColumn(int cellA, int cellB) {
        // An XOR below 8 means bits 3 and up match, so the row is the same; otherwise equal low
        // three bits mean the same column. 19 and 23 give 4, same row; 19 and 51 give 32, and 32 &
        // 7 is 0, same column. A cell compared with itself gives 0 and counts as a match.
        int diff = cellA ^ cellB;
        return diff < 8 ? true : (diff & 7) == 0;
    }

    /**
     * Two passes over rows × boardWidth cells act on chains in groups whose flags have bit 0x200.
     * The first pass refills chain heads of type 25, and the second calls applyCellMove along a
     * chain to close a type-25 gap. Returns whether anything changed, and the second pass can
     * return early.
     */
    private static boolean checkSpecialRows(boolean flag) {
        int row = 0;
        boolean changed = false;
        int rowStart = 0;
        while (row < rows) {
            int col = 0;
            int cell = rowStart;
            while (col < boardWidth) {
                int group = cellGroup[cell] & 0x3f;
                // A head is a cell whose cellNeighbors is -1, or, in a mode-1 group, whose
                // neighbour is not orthogonally adjacent. This pass only acts on heads of type 25.
                if (group != 0 && (groupFlags[group] & 0x200) != 0
                        && (cellNeighbors[cell] == -1 || cellMode[group] == 1 && magnitude(cellNeighbors[cell] - cell) != 1 && magnitude(cellNeighbors[cell] - cell) != 8) && cellTypes3[cell] == 25) {
                    // When autoShuffle is on or gameMode2 is 2, qualifying heads are left as they
                    // are and changed is set to false.
                    if (!autoShuffle && gameMode2 != 2) {
                        if (chainEnabled) {
                            int chainLength = 0;
                            int tail = cell;
                            // Walks to the tail along cellLink and counts the links. Mode-0 groups
                            // follow links until -1; mode-1 groups continue only while each step
                            // has a difference of 1 or 8.
                            while (cellMode[group] == 0 && cellLink[tail] != -1
                                    || cellMode[group] == 1 && (magnitude(cellLink[tail] - tail) == 1 || magnitude(cellLink[tail] - tail) == 8)) {
                                tail = cellLink[tail];
                                chainLength++;
                            }
                            // Steps back from the tail at most idleTicks times, never more than
                            // the chain length, and stops at the head. With 3 links and idleTicks
                            // 2, the head takes the type of the cell two steps back from the tail.
                            // With idleTicks 5 the loop stops at steps 2 and nothing changes. With
                            // idleTicks 0 the tail's own type is copied.
                            int steps = idleTicks;
                            while (steps > 0 && chainLength > 0) {
                                steps--;
                                chainLength--;
                                tail = cellNeighbors[tail];
                                if (tail == cell) {
                                    break;
                                }
                            }
                            // changed is assigned here, not accumulated, so after this pass it
                            // holds the result for the last head handled. It is false when the
                            // walk ended on the head itself.
                            if (steps == 0) {
                                changed = tail != cell;
                                setTileType(cell, cellIds[tail]);
                            }
                        } else {
                            changed = true;
                            setTileType(cell, cellValueAt(cell & 7, cell / 8));
                        }
                        // The refilled head is snapped to its resting position in 8.8 fixed point,
                        // which drops any animation offset.
                        offsetX[cell] = columnOffsets[cell & 7] << 8;
                        offsetY[cell] = rowOffsets[cell / 8] << 8;
                    } else {
                        changed = false;
                    }
                }
                col++;
                cell++;
            }
            row++;
            // Each row starts 8 indices after the previous one whatever boardWidth is, so columns
            // at or past boardWidth are never visited.
            rowStart += 8;
        }

        int rowStart2 = 0;
        for (int y = 0; y < rows; y++) {
            int cell = rowStart2;
            for (int x = 0; x < boardWidth; x++) {
                int group = cellGroup[cell] & 0x3f;
                if (group != 0 && (groupFlags[group] & 0x200) != 0
                        && (cellNeighbors[cell] == -1 || cellMode[group] == 1 && magnitude(cellNeighbors[cell] - cell) != 1 && magnitude(cellNeighbors[cell] - cell) != 8)) {
                    // freeChain starts true only in mode-0 groups, which lets the walk pass over
                    // leading type-25 cells. After the first non-25 cell, the walk stops at the
                    // next type-25 cell. Mode-1 walks stop at the first type-25 cell, which may be
                    // the head.
                    boolean freeChain = cellMode[group] == 0;
                    int end;
                    // The walk also stops at a link of -1 or a link back to the head. For mode-1
                    // groups it further requires the head's own link to be adjacent or of type 25.
                    for (end = cell; (cellTypes3[end] != 25 || freeChain) && cellLink[end] != cell && cellLink[end] != -1
                            && (cellMode[group] != 1 || magnitude(cellLink[cell] - cell) == 1 || magnitude(cellLink[cell] - cell) == 8 || cellTypes3[cellLink[cell]] == 25); end = cellLink[end]) {
                        if (cellTypes3[end] != 25) {
                            freeChain = false;
                        }
                    }
                    // Only a walk that ended on a type-25 cell leads to any moves. If that cell is
                    // the head, the method returns at once with the changes so far and skips every
                    // remaining cell.
                    if (cellTypes3[end] == 25) {
                        if (end == cell) {
                            return changed | false;
                        }
                        // Calls applyCellMove(prev, end) from the gap back toward the head, moving
                        // one step at a time, until the head has been used as prev or prev has no
                        // neighbour. For chain 10→11→12 with 12 of type 25, the calls are (11, 12)
                        // and then (10, 11).
                        byte prev = cellNeighbors[end];
                        while (true) {
                            int distance = stepDistance(end - prev);
                            // A non-adjacent step stops the process in mode-1 groups. In mode-0
                            // groups the move still happens, end's offsets are snapped to rest,
                            // and for types below 6 an icon is drawn at the tile's pre-snap
                            // centre, which is its offset plus 15.
                            if (distance != 1 && distance != 8) {
                                if (cellMode[group] == 1) {
                                    break;
                                }
                                applyCellMove(prev, end, true, false);
                                int effectX = originX + (offsetX[end] >> 8) + 15;
                                int effectY = originY + (offsetY[end] >> 8) + 15;
                                offsetX[end] = columnOffsets[end & 7] << 8;
                                offsetY[end] = rowOffsets[end / 8] << 8;
                                int type = cellTypes3[end] & 0xff;
                                if (type < 6) {
                                    drawCellIcon(cellTypes3[end], type, effectX, effectY, 0, false, false);
                                }
                            } else {
                                applyCellMove(prev, end, true, false);
                            }
                            byte next = cellNeighbors[prev];
                            if (prev == cell || next == -1) {
                                break;
                            }
                            byte moved = prev;
                            prev = next;
                            end = moved;
                        }
                        // changed becomes true once any move was made, even if a non-adjacent step
                        // stopped the process early.
                        changed = true;
                    }
                }
                cell++;
            }
            rowStart2 += 8;
        }
        return changed;
    }
}
