/*
 * Runs the game's menu screens and the tile colour choice for an 8x8 board, with all state held in
 * static fields shared by every method. The board is the flat array selectedCell, where a cell
 * sits at row*8+column. chooseTileColor and chooseTileFallback try random colours, tracking the
 * ones already tried in a bitmask, until a colour leaves a line of the target length one move from
 * complete. paintMenu draws each frame in layers, composing into the back buffer through
 * canvasGraphics when doubleBuffered is set and straight onto the screen otherwise. updateMenu
 * consumes nextMenuId, pendingAction and selectedOption to switch menus, start or end games and
 * persist state.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.util.Random;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so the whole game shares one copy of this state and callers
 * must not expect separate instances.
 */
public final class GameScreen extends GameCanvasBase {
    private static Image backgroundImage;
    private static int stageTimer;
    private static Image backBuffer;
    private static Graphics canvasGraphics;
    private static Graphics graphics;
    private static String[] strings;
    private static short[] textWidths;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int dialogIndex;
    private static int panelX;
    private static int panelY;
    private static short[] diffTable;
    private static short[][] levelData;
    private static boolean classicMode;
    private static int stageIndex;
    private static int currentStage;
    private static int progress;
    public static SoundManager currentDialog;
    private static int selectedIndex;
    private static int gameMode;
    private static int score;
    private static int touchX;
    private static int touchY;
    private static int touchState;
    private static boolean touchPressed;
    private static boolean audioReady;
    private static boolean menuActive;
    private static int combo;
    private static boolean confirmVisible;
    private static int selectedItem;
    private static int redrawFlag;
    private static SpriteSheet[] fonts;
    private static int gameState;
    /**
     * Starts null; stays null until assigned elsewhere.
     */
    private static short[][][] animFrames = null;
    private static SpriteSheet[] spriteSheets = null;
    /**
     * Starts at 40; not read by the methods shown.
     */
    private static int frameDelay = 40;
    private static int[] levelScores;
    private static int[][] menuLayout;
    private static int boardMoves;
    private static boolean firstLaunch;
    private static int collectionCount;
    private static byte[] collectionUnlocked;
    private static boolean redrawAll;
    private static boolean onlineLaunched;
    private static boolean hasBackground;
    private static boolean doubleBuffered;
    private static boolean popupActive;
    private static boolean showDialog;
    private static int titleId;
    private static int titleOffset;
    private static int dialogFlags;
    private static boolean restartRequested;
    private static int language;
    private static boolean inSettings;
    private static boolean choosingLanguage;
    private static int[] dialogTextIds;
    private static int menuId;
    /**
     * A value of -1 means no menu change is pending; updateMenu opens the menu with this id and
     * then resets it to -1.
     */
    private static int nextMenuId;
    private static int achievementMask;
    private static byte[] levelUnlocked;
    private static byte[] levelUnlockedTimed;
    private static int totalScore;
    private static byte[] stageUnlocked;
    private static int savedProgress;
    private static boolean timedMode;
    /**
     * Board cells, eight per row, indexed row*8+column; colour tests compare only the low byte of
     * each entry.
     */
    private static int[] selectedCell;
    /**
     * Per-cell flag words; clearDialogFrameSet clears the low six bits of the selected cell's
     * entry.
     */
    private static int[] cellFlags;
    private static boolean effectsOn;
    private static boolean musicOn;
    private static boolean returnToMain;
    /**
     * Used as the number of tile colours; the tried-colour mask is full when it equals (1 <<
     * animCount) - 1, for example 31 with five colours.
     */
    private static int animCount;
    private static int bestScore;
    private static int scrollOffset;
    private static Random random4;
    private static boolean bonusMode;
    private static boolean active;
    private static boolean cheatUnlockA;
    private static int loadStep;
    /**
     * -1 means no action; 0 to 3 request the same start-game, continue, timed and mode-select
     * actions as main menu options and are handled at the top of updateMenu.
     */
    private static int pendingAction;
    private static int selectedOption;
    /**
     * Each entry gives the left and top of a 120x120 touch square, checked in array order by the
     * sequence in updateMenu.
     */
    private static int[][] hotspots;
    /**
     * Index of the next hotspot expected; -1 means idle, and the next press only re-arms it to 0
     * without counting as a hit.
     */
    private static int sequenceStep;
    private static int lastHotspot;
    private static boolean cheatsEnabled;

    // Picks a random colour for the cell that completes a line of the target length,
    // allowing one gap on either side; falls back to the best line found.
    private static int chooseTileColor(int column, int row, int targetLength) {
        // Row is shifted by 3 because rows are 8 cells wide; for example column 3, row 2 gives
        // index 19.
        int cellIndex = (row << 3) + column;
        // bestColor and bestLength remember the longest line seen over all tried colours, used
        // only when no colour reaches the target exactly.
        int bestColor = -1;
        int bestLength = 0;
        int triedMask = 0;
        search: while (true) {
            int colorCount = animCount;
            int nextInt = random4.nextInt();
            if (nextInt < 0) {
                nextInt = -nextInt;
            }
            // Reduces the absolute random value into the range 0 to animCount-1.
            int color = nextInt % colorCount;
            // A colour drawn again is skipped while untried colours remain; once every bit is set,
            // repeats are let through so the loop can finish.
            if ((1 << color & triedMask) != 0 && triedMask != (1 << animCount) - 1) {
                continue;
            }
            triedMask |= 1 << color;
            // The colour is placed only for the scoreGroup call and the old value is restored at
            // once, so a rejected colour leaves the board unchanged.
            int savedCell = selectedCell[cellIndex];
            selectedCell[cellIndex] = color;
            int groupScore = scoreGroup(column, row, -999);
            selectedCell[cellIndex] = savedCell;
            // A colour that scoreGroup rates above 3 at this cell is rejected, unless it is the
            // last colour left to try.
            if (groupScore > 3 && triedMask != (1 << animCount) - 1) {
                continue;
            }
            int previousCell = selectedCell[cellIndex];
            // The cell holds the candidate colour during both scans, and previousCell is written
            // back before every exit from this attempt.
            selectedCell[cellIndex] = color;
            int horizontalLength = 1;
            // On pass 0 the one allowed gap may fall on the left side of the cell, on pass 1 on
            // the right side; the gap cell is counted in the length.
            for (int gapSide = 0; gapSide <= 1; gapSide++) {
                int leftIndex = cellIndex - 1;
                horizontalLength = 1;
                int gapUsed = 0;
                for (int x = column - 1; x >= 0; x--) {
                    if ((selectedCell[leftIndex] & 0xff) == (color & 0xff)) {
                        horizontalLength++;
                    } else {
                        // The first mismatch on the allowed side becomes the gap; any later
                        // mismatch, or any mismatch on the other side, ends the scan.
                        if (gapSide != 0 || gapUsed != 0) {
                            break;
                        }
                        horizontalLength++;
                        gapUsed = 1;
                    }
                    leftIndex--;
                }
                int rightIndex = cellIndex + 1;
                // Trace with column 3, target 4 and colour c: cells 0..2 are c, x, c. The left
                // scan counts column 2 (2), takes column 1 as the gap (3) and counts column 0 (4);
                // if column 4 is not c the right scan stops, giving 4 with a gap.
                for (int x = column + 1; x < 8; x++) {
                    if ((selectedCell[rightIndex] & 0xff) == (color & 0xff)) {
                        horizontalLength++;
                    } else {
                        if (gapSide != 1 || gapUsed != 0) {
                            break;
                        }
                        horizontalLength++;
                        gapUsed = 1;
                    }
                    rightIndex++;
                }
                if (horizontalLength > bestLength) {
                    bestColor = color;
                    bestLength = horizontalLength;
                }
                // Returns only when a gap was used, so the chosen colour forms a line that one
                // more matching tile would complete rather than a line already complete.
                if (gapUsed != 0 && horizontalLength == targetLength) {
                    selectedCell[cellIndex] = previousCell;
                    return color;
                }
            }
            int gapSide = 0;
            while (true) {
                if (gapSide <= 1) {
                    // The vertical passes repeat the horizontal logic with a step of 8 cells per
                    // row.
                    int upIndex = cellIndex - 8;
                    int verticalLength = 1;
                    int gapUsed = 0;
                    for (int y = row - 1; y >= 0; y--) {
                        if ((selectedCell[upIndex] & 0xff) == (color & 0xff)) {
                            verticalLength++;
                        } else {
                            if (gapSide != 0 || gapUsed != 0) {
                                break;
                            }
                            verticalLength++;
                            gapUsed = 1;
                        }
                        upIndex -= 8;
                    }
                    int downIndex = cellIndex + 8;
                    for (int y = row + 1; y < 8; y++) {
                        if ((selectedCell[downIndex] & 0xff) == (color & 0xff)) {
                            verticalLength++;
                        } else {
                            if (gapSide != 1 || gapUsed != 0) {
                                break;
                            }
                            verticalLength++;
                            gapUsed = 1;
                        }
                        downIndex += 8;
                    }
                    if (verticalLength > bestLength) {
                        bestColor = color;
                        bestLength = verticalLength;
                    }
                    if (gapUsed != 0 && verticalLength == targetLength) {
                        selectedCell[cellIndex] = previousCell;
                        // Leaves the inner loop with color still set, so the return below hands
                        // back this colour.
                        break;
                    }
                    gapSide++;
                    continue;
                }
                // Both vertical passes missed; the board is restored before deciding whether to
                // try another colour.
                selectedCell[cellIndex] = previousCell;
                if (triedMask == (1 << animCount) - 1) {
                    // Once every colour has been tried, the best colour is returned only if its
                    // line, gap included, reached 3; otherwise -1.
                    color = bestLength >= 3 ? bestColor : -1;
                    break;
                }
                continue search;
            }
            return color;
        }
    }

    /**
     * Assumes currentDialog is not null. Only acts when a frame set is attached: it clears the
     * selected cell's low flag bits, detaches the frame set and redraws that cell.
     */
    private static void clearDialogFrameSet() {
        if (currentDialog.frameSet != null) {
            cellFlags[selectedIndex] &= ~0x3f;
            currentDialog.setFrameSet(null);
            refreshCell(selectedIndex, true);
        }
    }

    /**
     * Stores x in diffTable at code - 5, so code must lie between 5 and diffTable.length + 4.
     */
    private static void decodeBitTree(int code, int x) {
        diffTable[code - 5] = (short) x;
    }

    /**
     * Passes width, x and y to drawFrame with 15 for both of its last two arguments.
     */
    private static void drawCentered(int width, int x, int y, int align) {
        drawFrame(width, x, y, 15, 15);
    }

    private static void paintMenu(Graphics screen) {
        // drawEntries(true) here and drawEntries(false) at the end bracket all drawing for the
        // frame.
        drawEntries(true);
        // Read once so the whole frame uses one target even if doubleBuffered changes while
        // painting.
        boolean buffered = doubleBuffered;
        // In buffered mode the back buffer is recomposed only when redrawFlag is set; otherwise
        // the previous composition is blitted unchanged.
        if (!buffered || redrawFlag != 0) {
            if (dialogIndex == -1) {
                dialogIndex = 0;
            }
            if (doubleBuffered) {
                if (hasBackground) {
                    drawBackground(buffered ? canvasGraphics : screen);
                } else {
                    screen.drawImage(backgroundImage, 0, 0, 20);
                }
            } else if (gameState != 11) {
                // Without a back buffer the scene is redrawn in full, with redrawAll forced true
                // for the call and then restored; state 11 skips this.
                boolean savedRedrawAll = redrawAll;
                redrawAll = true;
                redrawScene();
                redrawAll = savedRedrawAll;
            }
            drawMenu(menuId, buffered, 0, 0);
            // Pass 1 draws the dialog into the composed layer; pass 2 below draws again onto the
            // screen after the blit, so dialog parts marked for pass 2 stay above it.
            if (showDialog) {
                // A text id of -1, or an active popup, draws the dialog frame without text.
                if (dialogTextIds[0] == -1) {
                    drawDialog(buffered ? canvasGraphics : screen, panelX, panelY, false, null, 1);
                } else if (popupActive) {
                    drawDialog(buffered ? canvasGraphics : screen, panelX, panelY, false, null, 1);
                } else {
                    Graphics target = buffered ? canvasGraphics : screen;
                    int textId = dialogTextIds[0];
                    drawDialog(target, panelX, panelY, true, strings[textId], dialogFlags | 1);
                }
            }
            if (titleId != -1) {
                SpriteSheet font = fonts[0];
                Graphics target = buffered ? canvasGraphics : screen;
                // Title text wraps at width 240 and is shifted by titleOffset plus panelX.
                font.drawWrapped(target, strings[titleId], textWidths, 240, titleOffset + panelX, 0, 10, 17, -1);
            }
            if (menuId == 2) {
                int fontHeight = fonts[0].getHeight();
                // On menu 2 a line of text is centred at x 240 along the bottom edge, its top at
                // 800 minus the font height.
                fonts[0].drawString(buffered ? canvasGraphics : screen, strings[387], 240, 800 - fontHeight, 17);
            }
            // Cleared so the next buffered frame reuses this composition.
            redrawFlag = 0;
        }
        if (buffered) {
            // Menu 2 blits backgroundImage rather than backBuffer.
            if (menuId == 2) {
                screen.drawImage(backgroundImage, 0, 0, 20);
            } else {
                screen.drawImage(backBuffer, 0, 0, 0);
            }
        }
        if (showDialog) {
            if (dialogTextIds[0] == -1) {
                drawDialog(screen, panelX, panelY, false, null, 2);
            } else if (popupActive) {
                int textId = dialogTextIds[0];
                // The popup text is laid out again every frame before the second dialog pass.
                layoutText(strings[textId], 20, 150);
                drawDialog(screen, panelX, panelY, false, null, 2);
            } else {
                int textId = dialogTextIds[0];
                drawDialog(screen, panelX, panelY, true, strings[textId], dialogFlags | 2);
            }
        }
        drawSoftKeys();
        // Three 120x200 black boxes at x 24, 168 and 312 match the touch areas that updateMenu
        // tests when cheatsEnabled is set.
        if (cheatsEnabled && menuId == 2) {
            screen.setColor(0);
            screen.fillRect(24, 40, 120, 200);
            fonts[0].drawString(screen, "UNLCK_LVL", 84, 140, 3);
            screen.setColor(0);
            screen.fillRect(168, 40, 120, 200);
            fonts[0].drawString(screen, "UNLCK_COLL", 228, 140, 3);
            screen.setColor(0);
            screen.fillRect(312, 40, 120, 200);
            fonts[0].drawString(screen, "UNLCK_ACH", 372, 140, 3);
        }
        // The confirmation is drawn after everything except drawEntries(false), so it covers the
        // menu.
        if (confirmVisible) {
            drawConfirmation(screen);
        }
        drawEntries(false);
    }

    private static void updateMenu(boolean force) {
        // The popup is updated before any menu change so it sees the menu of the previous frame.
        if (popupActive) {
            updatePopup();
        }
        if (nextMenuId >= 0) {
            // force reopens the current menu even when the pending id equals menuId; the request
            // is dropped either way.
            if (force || nextMenuId != menuId) {
                openMenu(nextMenuId);
            }
            nextMenuId = -1;
        }
        if (cheatsEnabled && menuId == 2) {
            // Same rectangles as the boxes drawn in paintMenu. Twelve levels in both level arrays
            // and 120 stages are set to 1, then stage 0 is set to 2.
            if (isTouchInRect(24, 40, 120, 200, false)) {
                for (int i = 0; i < 12; i++) {
                    levelUnlocked[i] = 1;
                    levelUnlockedTimed[i] = 1;
                }
                for (int i = 0; i < 120; i++) {
                    stageUnlocked[i] = 1;
                }
                stageUnlocked[0] = 2;
            }
            if (isTouchInRect(168, 40, 120, 200, false)) {
                for (int i = 0; i < collectionCount; i++) {
                    collectionUnlocked[i] = 1;
                }
            }
            if (isTouchInRect(312, 40, 120, 200, false)) {
                // -1 sets every bit of the mask.
                achievementMask = -1;
            }
        }
        if (!confirmVisible) {
            // Soft keys are not processed while a confirmation is shown.
            updateSoftKeys();
        }
        updateScroll();
        // Touching the hotspots in order toggles the unlock buttons on the main menu
        if (menuId == 2 && touchPressed) {
            if (sequenceStep != -1) {
                // Finds the first hotspot whose 120x120 square contains the touch, borders
                // included; hit ends as -1 if none does.
                int hit = 0;
                while (true) {
                    if (hit >= hotspots.length) {
                        hit = -1;
                        break;
                    }
                    int left = hotspots[hit][0];
                    int top = hotspots[hit][1];
                    boolean inside = touchX >= left && touchX <= left + 120
                            && touchY >= top && touchY <= top + 120;
                    if (inside) {
                        break;
                    }
                    hit++;
                }
                // The expected hotspot advances the sequence. Touching the last hit hotspot again
                // is ignored, touching empty space clears lastHotspot, and a wrong hotspot aborts
                // to -1. With three hotspots the presses are arm, 0, 1, 2.
                if (hit == sequenceStep) {
                    lastHotspot = hit;
                    sequenceStep++;
                } else if (hit != lastHotspot) {
                    if (hit == -1) {
                        lastHotspot = -1;
                    } else {
                        sequenceStep = -1;
                    }
                }
                // A full sequence flips cheatsEnabled and returns to idle.
                if (sequenceStep == hotspots.length) {
                    cheatsEnabled = !cheatsEnabled;
                    sequenceStep = -1;
                }
            } else {
                sequenceStep = 0;
            }
        }
        if (pendingAction == 0) {
            // The first pass only shows the confirmation; pendingAction stays 0, and the pass that
            // finds confirmVisible already set clears it and starts the game.
            if (confirmVisible) {
                pendingAction = -1;
                classicMode = true;
                timedMode = false;
                // 129 is the option that selects bonus mode, so the last selected option decides
                // bonusMode here.
                bonusMode = selectedOption == 129;
                startGame();
            } else {
                confirmVisible = true;
            }
            touchState = 0;
        } else if (pendingAction == 1) {
            // With saved progress the overwrite prompt, menu 40, is shown instead of starting, and
            // the action is dropped.
            if (savedProgress != 0) {
                setFocusElement(40);
                pendingAction = -1;
            } else if (confirmVisible) {
                pendingAction = -1;
                classicMode = true;
                timedMode = false;
                savedProgress = 0;
                persistState(true);
                startGame();
            } else {
                confirmVisible = true;
            }
            bonusMode = false;
            touchState = 0;
        } else if (pendingAction == 2) {
            classicMode = false;
            timedMode = true;
            // Timed mode always starts at progress 75 and stage 0.
            progress = 75;
            currentStage = 0;
            bonusMode = false;
            getKeyMapping(13);
            pendingAction = -1;
        } else if (pendingAction == 3) {
            classicMode = false;
            timedMode = false;
            bonusMode = false;
            getKeyMapping(9);
            touchState = 0;
            pendingAction = -1;
        }
        // Nearly every menu branch returns, so the shared switch at the end runs only for menu 37,
        // for unlisted menus and for the default main-menu options.
        switch (menuId) {
            case 4:
                trackSelection(4, selectedOption);
                switch (selectedOption) {
                    case 5:
                        setFocusElement(32);
                        touchState = 0;
                        return;
                    case 7:
                        getKeyMapping(15);
                        touchState = 0;
                        return;
                    case 17:
                        setFocusElement(37);
                        touchState = 0;
                        return;
                    case 61:
                    case 65541:
                        persistState(true);
                        setFocusElement(2);
                        touchState = 0;
                        return;
                    case 392:
                        setFocusElement(44);
                        touchState = 0;
                        return;
                    case 65537:
                        // 65537 and 65538 rotate the inner ring in opposite directions and stay on
                        // this menu.
                        rotateInnerRing(false);
                        touchState = 0;
                        return;
                    case 65538:
                        rotateInnerRing(true);
                        touchState = 0;
                        return;
                    default:
                        return;
                }
            case 11:
                switch (selectedOption) {
                    case 6:
                        setFocusElement(12);
                        touchState = 0;
                        return;
                    case 30:
                        getKeyMapping(17);
                        return;
                    case 31:
                        getKeyMapping(20);
                        return;
                    case 33:
                        // menuActive is cleared before the external link opens; any exception from
                        // openUrl is ignored.
                        menuActive = false;
                        try {
                            GameCanvasBase.midlet.openUrl("http://ingameads.vendor.example/redir/?from=DT2A&op=ANMP&ctg=SUPPORT");
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    case 34:
                        setFocusElement(36);
                        touchState = 0;
                        return;
                    case 46:
                        setFocusElement(23);
                        touchState = 0;
                        return;
                    case 178:
                        setFocusElement(35);
                        touchState = 0;
                        return;
                    case 65551:
                        // On first launch leaving this menu goes to mapping 21, the sound
                        // question, and clears firstLaunch; later it returns to the main menu with
                        // returnToMain set.
                        if (firstLaunch) {
                            firstLaunch = false;
                            getKeyMapping(21);
                        } else {
                            returnToMain = true;
                            menuActive = false;
                            getKeyMapping(2);
                        }
                        touchState = 0;
                        playSound(19);
                        return;
                    default:
                        return;
                }
            case 12:
                trackSelection(12, selectedOption);
                switch (selectedOption) {
                    case 61:
                    case 65541:
                        persistState(true);
                        setFocusElement(11);
                        touchState = 0;
                        return;
                    default:
                        return;
                }
            case 20:
                switch (selectedOption) {
                    case 37:
                        // Saves, stops all sound and sets restartRequested with requestedState -1;
                        // menu 35 option 37 does the same.
                        persistState(true);
                        SoundManager.stopAll();
                        loadStep = 0;
                        restartRequested = true;
                        GameCanvasBase.requestedState = -1;
                        return;
                    case 38:
                        setFocusElement(2);
                        touchState = 0;
                        return;
                    case 61:
                    case 65541:
                        setFocusElement(2);
                        touchState = 0;
                        return;
                    default:
                        return;
                }
            case 21:
                switch (selectedOption) {
                    case 18:
                        // 18 enables audio and plays sound 19, 19 disables it; every handled
                        // option then returns to menu 11.
                        audioReady = true;
                        playSound(19);
                        break;
                    case 19:
                        audioReady = false;
                        SoundManager.stopAll();
                        loadStep = 0;
                        break;
                    case 61:
                    case 65541:
                        break;
                    default:
                        return;
                }
                setFocusElement(11);
                touchState = 0;
                return;
            case 22:
                switch (selectedOption) {
                    case 61:
                    case 65541:
                        setFocusElement(11);
                        touchState = 0;
                        return;
                    case 123:
                        setFocusElement(11);
                        // Options 123, 124 and 125 set effectsOn and musicOn to the pairs
                        // false/true, true/false and true/true.
                        effectsOn = false;
                        musicOn = true;
                        touchState = 0;
                        return;
                    case 124:
                        setFocusElement(11);
                        effectsOn = true;
                        musicOn = false;
                        touchState = 0;
                        return;
                    case 125:
                        setFocusElement(11);
                        effectsOn = true;
                        musicOn = true;
                        touchState = 0;
                        return;
                    default:
                        return;
                }
            case 23:
                switch (selectedOption) {
                    case 37:
                        if (confirmVisible) {
                            // Quitting needs two presses. In gameMode 6 the score is added to
                            // totalScore and raises bestScore before saving; for example score 500
                            // with bestScore 400 gives bestScore 500 and totalScore up by 500.
                            if (gameMode == 6) {
                                totalScore += score;
                                if (score > bestScore) {
                                    bestScore = score;
                                }
                                persistState(true);
                            }
                            getKeyMapping(4);
                            return;
                        }
                        confirmVisible = true;
                        return;
                    case 38:
                        setFocusElement(11);
                        touchState = 0;
                        return;
                    default:
                        return;
                }
            case 29:
                switch (selectedOption) {
                    case 54:
                        // Restart: score and combo are zeroed, the board reset, and redrawFlag set
                        // to -1 so the next paint recomposes everything.
                        score = 0;
                        combo = 0;
                        resetBoard();
                        getKeyMapping(2);
                        selectedItem = -1;
                        redrawFlag = -1;
                        restartLevel();
                        return;
                    case 55:
                        if (confirmVisible) {
                            if (gameMode == 6) {
                                totalScore += score;
                                if (score > bestScore) {
                                    bestScore = score;
                                }
                                persistState(true);
                            }
                            endSession();
                            getKeyMapping(4);
                            return;
                        }
                        confirmVisible = true;
                        return;
                    default:
                        return;
                }
            case 30:
                switch (selectedOption) {
                    case 57:
                        active = true;
                        cheatUnlockA = true;
                        audioReady = true;
                        if (1 != 0) {
                            // Sets active, cheatUnlockA and audioReady, then calls resetPending(0,
                            // 3) before returning to the main menu.
                            resetPending(0, 3);
                        }
                        setFocusElement(2);
                        touchState = 0;
                        return;
                    case 58:
                        active = false;
                        cheatUnlockA = false;
                        audioReady = false;
                        setFocusElement(2);
                        touchState = 0;
                        return;
                    default:
                        return;
                }
            case 31:
                switch (selectedOption) {
                    case 46:
                        if (confirmVisible) {
                            if (gameMode == 6) {
                                totalScore += score;
                                if (score > bestScore) {
                                    bestScore = score;
                                }
                                persistState(true);
                            }
                            endSession();
                            getKeyMapping(4);
                            return;
                        }
                        confirmVisible = true;
                        return;
                    case 128:
                        classicMode = false;
                        timedMode = false;
                        bonusMode = false;
                        getKeyMapping(9);
                        touchState = 0;
                        return;
                    case 172:
                        // progress is incremented first, then divided by 10 for the stage; for
                        // example 19 becomes 20, giving stage 2.
                        currentStage = stageIndex = ++progress / 10;
                        restartLevel();
                        loadStage();
                        return;
                    case 175:
                        score = 0;
                        combo = 0;
                        resetBoard();
                        getKeyMapping(2);
                        selectedItem = -1;
                        redrawFlag = -1;
                        restartLevel();
                        return;
                    default:
                        return;
                }
            case 32:
                switch (selectedOption) {
                    case 15:
                        getKeyMapping(16);
                        touchState = 0;
                        return;
                    case 61:
                    case 65541:
                        setFocusElement(4);
                        touchState = 0;
                        return;
                    case 120:
                        getKeyMapping(14);
                        touchState = 0;
                        return;
                    default:
                        return;
                }
            case 35:
                switch (selectedOption) {
                    case 37:
                        persistState(true);
                        SoundManager.stopAll();
                        loadStep = 0;
                        restartRequested = true;
                        GameCanvasBase.requestedState = -1;
                        return;
                    case 38:
                        setFocusElement(11);
                        touchState = 0;
                        return;
                    default:
                        return;
                }
            case 36:
                switch (selectedOption) {
                    case 51:
                        score = 0;
                        combo = 0;
                        resetBoard();
                        getKeyMapping(2);
                        selectedItem = -1;
                        redrawFlag = -1;
                        restartLevel();
                        return;
                    case 52:
                        setFocusElement(11);
                        touchState = 0;
                        return;
                    default:
                        return;
                }
            case 37:
                break;
            case 40:
                switch (selectedOption) {
                    case 40:
                        if (confirmVisible) {
                            classicMode = true;
                            timedMode = false;
                            savedProgress = 0;
                            persistState(true);
                            startGame();
                            return;
                        }
                        confirmVisible = true;
                        return;
                    case 41:
                        setFocusElement(2);
                        touchState = 0;
                        return;
                    case 61:
                    case 65541:
                        setFocusElement(2);
                        touchState = 0;
                        return;
                    default:
                        return;
                }
            case 44:
                // -1 means nothing was selected this frame.
                if (selectedOption != -1) {
                    int previousLanguage = language;
                    switch (selectedOption) {
                        // Options 393 to 403 map in order to languages 0 to 10, except that 401
                        // gives 9 and 402 gives 8.
                        case 393:
                            language = 0;
                            break;
                        case 394:
                            language = 1;
                            break;
                        case 395:
                            language = 2;
                            break;
                        case 396:
                            language = 3;
                            break;
                        case 397:
                            language = 4;
                            break;
                        case 398:
                            language = 5;
                            break;
                        case 399:
                            language = 6;
                            break;
                        case 400:
                            language = 7;
                            break;
                        case 401:
                            language = 9;
                            break;
                        case 402:
                            language = 8;
                            break;
                        case 403:
                            language = 10;
                            break;
                        case 65537:
                            cycleLanguage(false);
                            touchState = 0;
                            break;
                        case 65538:
                            cycleLanguage(true);
                            touchState = 0;
                            break;
                        case 65541:
                            setFocusElement(4);
                            touchState = 0;
                            break;
                        case 65543:
                            setFocusElement(2);
                            touchState = 0;
                            break;
                        default:
                            break;
                    }
                    // The arrow options only cycle the language and never leave this menu.
                    if (selectedOption != 65537 && selectedOption != 65538) {
                        // In the first-run language choice, strings reload only if the language
                        // changed, then mapping 23 follows and the choice flag is cleared.
                        if (choosingLanguage && !inSettings) {
                            if (previousLanguage != language) {
                                reloadStrings();
                            }
                            getKeyMapping(23);
                            touchState = 0;
                            choosingLanguage = false;
                            return;
                        }
                        // In settings a changed language reloads strings and resets scrollOffset
                        // to -120; the back option 65541 skips both.
                        if (selectedOption != 65541 && previousLanguage != language) {
                            reloadStrings();
                            scrollOffset = -120;
                        }
                        return;
                    }
                }
                return;
            default:
                switch (selectedOption) {
                    // The main menu repeats the pendingAction 1 logic; ids from 65539 up act as
                    // second ids for the same actions.
                    case 2:
                        if (savedProgress != 0) {
                            setFocusElement(40);
                        } else if (confirmVisible) {
                            classicMode = true;
                            timedMode = false;
                            savedProgress = 0;
                            persistState(true);
                            startGame();
                        } else {
                            confirmVisible = true;
                        }
                        bonusMode = false;
                        touchState = 0;
                        break;
                    case 6:
                        setFocusElement(4);
                        touchState = 0;
                        break;
                    case 8:
                    case 65540:
                        setFocusElement(20);
                        touchState = 0;
                        break;
                    case 12:
                        classicMode = false;
                        timedMode = true;
                        progress = 75;
                        currentStage = 0;
                        bonusMode = false;
                        getKeyMapping(13);
                        break;
                    case 30:
                    case 65539:
                        getKeyMapping(17);
                        touchState = 0;
                        break;
                    case 67:
                    case 129:
                        if (confirmVisible) {
                            classicMode = true;
                            timedMode = false;
                            bonusMode = selectedOption == 129;
                            startGame();
                        } else {
                            confirmVisible = true;
                        }
                        touchState = 0;
                        break;
                    case 71:
                        getKeyMapping(19);
                        SoundManager.stopAll();
                        loadStep = 0;
                        // onlineLaunched is set and state saved before the portal opens with
                        // string 346 and the current language.
                        onlineLaunched = true;
                        persistState(true);
                        OnlinePortal.open(strings[346], language);
                        break;
                    case 128:
                        classicMode = false;
                        timedMode = false;
                        bonusMode = false;
                        getKeyMapping(9);
                        touchState = 0;
                        break;
                    case 381:
                        getKeyMapping(19);
                        SoundManager.stopAll();
                        loadStep = 0;
                        persistState(true);
                        OnlinePortal.openDefault();
                        break;
                    case 65545:
                        if (confirmVisible) {
                            classicMode = true;
                            timedMode = false;
                            bonusMode = selectedOption == 129;
                            startGame();
                        } else {
                            confirmVisible = true;
                        }
                        touchState = 0;
                        break;
                    case 65546:
                        if (savedProgress != 0) {
                            setFocusElement(40);
                        } else if (confirmVisible) {
                            classicMode = true;
                            timedMode = false;
                            savedProgress = 0;
                            persistState(true);
                            startGame();
                        } else {
                            confirmVisible = true;
                        }
                        bonusMode = false;
                        touchState = 0;
                        break;
                    case 65547:
                        classicMode = false;
                        timedMode = false;
                        bonusMode = false;
                        getKeyMapping(9);
                        touchState = 0;
                        break;
                    case 65548:
                        classicMode = false;
                        timedMode = true;
                        progress = 75;
                        currentStage = 0;
                        bonusMode = false;
                        getKeyMapping(13);
                        break;
                    case 65549:
                        getKeyMapping(19);
                        SoundManager.stopAll();
                        loadStep = 0;
                        onlineLaunched = true;
                        persistState(true);
                        OnlinePortal.open(strings[346], language);
                        break;
                    case 65550:
                        setFocusElement(4);
                        touchState = 0;
                        break;
                    default:
                        break;
                }
                break;
        }
        // Options shared by several menus: 40 goes to mapping 22, 41 to menu 4, and 61 saves first
        // and then goes to menu 4.
        switch (selectedOption) {
            case 40:
                getKeyMapping(22);
                touchState = 0;
                break;
            case 41:
                setFocusElement(4);
                touchState = 0;
                break;
            case 61:
                persistState(true);
                setFocusElement(4);
                touchState = 0;
                break;
            default:
                break;
        }
    }

    // Picks a random colour for the cell so that a neighbouring swap can form a line of the target length.
    private static int chooseTileFallback(int column, int row, int targetLength) {
        // Same board indexing as chooseTileColor; here bestColor starts at 0, but the return still
        // gives -1 when no line reached 3.
        int cellIndex = (row << 3) + column;
        int bestColor = 0;
        int triedMask = 0;
        int bestLength = 0;
        while (true) {
            int colorCount = animCount;
            int nextInt = random4.nextInt();
            if (nextInt < 0) {
                nextInt = -nextInt;
            }
            int color = nextInt % colorCount;
            if ((1 << color & triedMask) != 0 && triedMask != (1 << animCount) - 1) {
                continue;
            }
            triedMask |= 1 << color;
            int savedCell = selectedCell[cellIndex];
            selectedCell[cellIndex] = color;
            int groupScore = scoreGroup(column, row, -999);
            selectedCell[cellIndex] = savedCell;
            // A stricter filter than chooseTileColor: colours rated 2 or more by scoreGroup are
            // rejected while untried colours remain.
            if (groupScore >= 2 && triedMask != (1 << animCount) - 1) {
                continue;
            }
            // Candidate positions lie within targetLength - 2 cells; for target 4 that is 2.
            int reach = targetLength - 2;
            // The dx range is clipped to the board. At column 1 with reach 2, dx runs from -1 to
            // 2; at column 6 it runs from -2 to 1, since maxDx becomes 8-6-1.
            int maxDx = reach < 8 - column ? reach : 8 - column - 1;
            int length = 0;
            for (int dx = reach <= column ? -reach : -column; dx <= maxDx; dx++) {
                for (int dy = -reach; dy <= reach; dy++) {
                    // Keeps only positions in the same row or column, inside the rows of the
                    // board; dx != dy then excludes only the cell itself.
                    if (row + dy >= 0 && row + dy < 8 && dx != dy && (dx == 0 || dy == 0)) {
                        int previousCell = selectedCell[cellIndex];
                        selectedCell[cellIndex] = color;
                        // The candidate colour is placed only while bestSwapValue measures that
                        // position, then removed again.
                        length = bestSwapValue(column + dx, row + dy, color);
                        selectedCell[cellIndex] = previousCell;
                        if (length > bestLength) {
                            bestLength = length;
                            bestColor = color;
                        }
                        if (length == targetLength) {
                            break;
                        }
                    }
                }
                if (length == targetLength) {
                    break;
                }
            }
            if (length > bestLength) {
                bestLength = length;
                bestColor = color;
            }
            // Stops on an exact match, or once every colour is tried, returning the best colour
            // only if its length reached 3.
            if (length == targetLength || triedMask == (1 << animCount) - 1) {
                return length == targetLength ? color : bestLength >= 3 ? bestColor : -1;
            }
        }
    }

    /**
     * index is 1-based, so index 1 reads element 0 of the level's row.
     */
    private static short getLevelValue(int level, int index) {
        return levelData[level][index - 1];
    }
}
