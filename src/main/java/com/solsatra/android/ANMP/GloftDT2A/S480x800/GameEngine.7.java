/*
 * Keeps the whole play state of a board game on an 8-column cell grid in static fields and updates
 * it one frame at a time. buildLevelLinks reads levelData2 and ties cells into groups: lines and
 * rings that rotate, mirrors, and paired blocks. It fills per-cell link tables that are indexed by
 * (row << 3) + col. initPositions sets the start coordinates the cells animate in from. A
 * countdown value, elapsedMillis2, drives the timer text, the progress bar and a low-time warning.
 * changeState, updateFade, endTurn and drawHud move the game between numbered states and keep the
 * menus and HUD animations in step.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.util.Random;

import javax.microedition.androidwrapper.Graphics;

public final class GameEngine extends GameCanvasBase {

    private static boolean optionFlag;

    private static boolean modeFlag;

    private static int auxCounter;

    private static int auxOffset;

    private static int activeCount;

    private static Graphics canvasGraphics;

    private static int itemTimer;

    private static int fadeOffset;

    private static int hudTopY;

    private static int hudRightX;

    private static int hudBottomY;

    private static int hudMidY;

    private static int hudSideY;

    private static int hudBaseX;

    /**
     * One row per group record. Row i is read through getCellField(i, field), and its results are
     * stored at index i + 1 in the per-group arrays.
     */
    private static short[][] levelData2;

    private static int levelIndex2;

    private static AnimationPlayer currentDialog;

    private static int effectTimer;

    private static int selectedCell;

    private static int elapsedMillis2;

    private static int nextDropTime;

    private static int dropAccum;

    private static int cursorCol;

    private static int cursorRow3;

    private static int hitTargetA;

    private static int hitTargetB;

    private static int hitCharge;

    private static int boardX;

    private static int boardY;

    private static int nextState;

    private static int delayMillis;

    private static int cellIndex;

    private static int touchState;

    private static boolean dragCancelled;

    private static Sprite[] sprites;

    /**
     * Stays null until assigned elsewhere; nothing here reads it.
     */
    private static short[][][] shapeTable = null;

    private static int scratchValue;

    private static int[] cellTypes;

    private static boolean bannerVisible;

    private static int timeProgress;

    private static AnimationPlayer dialogMenu;

    private static boolean timeWarningPlayed;

    private static int activeSprites;

    /**
     * Bit set tested by isFlagSet.
     */
    private static int checksum;

    private static int timeLimit;

    private static int[] colOffsets2;

    private static int gridCols;

    private static int gridRows;

    /**
     * Packed per-cell flags. getCellType sorts each value into one of six kinds.
     */
    private static int[] cellFlags3;

    private static int[] cellData2;

    /**
     * Per cell, the number of the group the cell belongs to, written as level + 1 by
     * buildLevelLinks.
     */
    private static byte[] cellGroupIds;

    /**
     * Per cell, the index of the cell that follows it in its group, in the same (row << 3) + col
     * form. The cellLinkPrev field below holds the cell that precedes it.
     */
    private static byte[] cellLinkNext;

    private static byte[] cellLinkPrev;

    /**
     * Per group, at index level + 1: 1024 for lines and rings, 128 for mirrors, 256 for paired
     * blocks.
     */
    private static int[] groupFlags;

    private static byte[] groupAnimIn;

    private static byte[] groupAnimOut;

    private static int[] cellScreenX;

    private static int[] cellScreenY;

    private static int[] cellGroup;

    private static AnimationPlayer activeMenu;

    private static AnimationPlayer nextMenu;

    private static AnimationPlayer bottomPanel;

    /**
     * Start coordinates per cell in 8.8 fixed point (pixels << 8), filled by initPositions.
     */
    private static int[] posX3;

    private static int[] posY3;

    private static int bonusValue;

    private static boolean pendingEvent;

    private static boolean hasLives;

    private static boolean allSlotsFull;

    private static boolean animatingMatch;

    private static int activeTiles;

    private static boolean anyMatch;

    private static int activeCount3;

    private static int animLock;

    private static Random random4;

    private static boolean confirmPressed;

    private static boolean cancelPressed;

    /**
     * Rebuilds every group from levelData2. Pixel positions and sizes are snapped to cells: each
     * field is rounded to the nearest multiple of 54. For example, 80 gives (80 + 27) / 54 = 1 and
     * 108 gives 2. Cells then get group ids and next/prev links. Cells outside every group keep
     * whatever the link arrays held before.
     */
    private static void buildLevelLinks() {
        activeTiles = 0;
        anyMatch = false;
        int levelCount = levelData2.length;

        for (int level = 0; level < levelCount; ++level) {
            short type = getCellField(level, 5);
            int startX = (getCellField(level, 2) + 27) / 54;
            int startY = (getCellField(level, 3) + 27) / 54;
            int width = (getCellField(level, 6) + 27) / 54;
            int height = (getCellField(level, 7) + 27) / 54;
            short groupId = getCellField(level, 1);
            short linkedTo = getCellField(level, 8);
            // Plays one sound per group kind, once for each group record, before its layout is
            // built.
            switch (type) {
            case 0:
                playSound(10);
                break;
            case 1:
                playSound(11);
                break;
            case 2:
            case 3:
                playSound(12);
                break;
            case 4:
                playSound(13);
                break;
            default:
                break;
            }

            // Centres the board. With 60 pixels per cell and 8 columns, boardX = 240 - 240 = 0.
            // With 6 columns it is 60. With 8 rows, boardY = 478 - 240 = 238. These values do not
            // depend on the loop, so every pass computes the same result.
            boardX = 240 - gridCols * 60 / 2;
            boardY = 478 - gridRows * 60 / 2;
            // The screen origin of the group is the board origin plus the column offset for its
            // start cell. colOffsets2 is used for both axes and must cover every start index.
            cellScreenX[level + 1] = boardX + colOffsets2[startX];
            cellScreenY[level + 1] = boardY + colOffsets2[startY];
            switch (type) {
            case 0: {
                // line: each cell links to the next and previous cell, wrapping at the ends
                groupFlags[level + 1] = 1024;
                int animIn;
                int animOut;
                // The longer side picks the axis of movement. A square group (width == height) is
                // treated as vertical. Sizes outside 3..8 leave both animation ids at -1.
                if (width > height) {
                    switch (width) {
                    case 3:
                        animIn = 5;
                        animOut = 6;
                        break;
                    case 4:
                        animIn = 4;
                        animOut = 7;
                        break;
                    case 5:
                        animIn = 3;
                        animOut = 8;
                        break;
                    case 6:
                        animIn = 2;
                        animOut = 9;
                        break;
                    case 7:
                        animIn = 1;
                        animOut = 10;
                        break;
                    case 8:
                        animIn = 0;
                        animOut = 11;
                        break;
                    default:
                        animIn = -1;
                        animOut = -1;
                        break;
                    }
                } else {
                    switch (height) {
                    case 3:
                        animIn = 11;
                        animOut = 0;
                        break;
                    case 4:
                        animIn = 10;
                        animOut = 1;
                        break;
                    case 5:
                        animIn = 9;
                        animOut = 2;
                        break;
                    case 6:
                        animIn = 8;
                        animOut = 3;
                        break;
                    case 7:
                        animIn = 7;
                        animOut = 4;
                        break;
                    case 8:
                        animIn = 6;
                        animOut = 5;
                        break;
                    default:
                        animIn = -1;
                        animOut = -1;
                        break;
                    }
                }

                groupAnimIn[level + 1] = (byte) animIn;
                groupAnimOut[level + 1] = (byte) animOut;

                // cell is computed before prevX or prevY are changed, so the changes below only
                // affect the link target.
                for (int dx = 0; dx < width; ++dx) {
                    for (int dy = 0; dy < height; ++dy) {
                        int prevX = startX + dx;
                        int prevY = startY + dy;
                        int cell = (prevY << 3) + prevX;
                        cellGroupIds[cell] = (byte) (level + 1);
                        int nextX;
                        int nextY;
                        // Horizontal line: next is one column right and prev one column left, each
                        // wrapping around. For width 3 starting at column 2, the cells are 2, 3
                        // and 4. Cell 4's next is cell 2 and cell 2's prev is cell 4.
                        if (width > height) {
                            if (prevX < startX + width - 1) {
                                nextX = prevX + 1;
                            } else {
                                nextX = startX;
                            }

                            if (prevX > startX) {
                                nextY = prevY;
                                prevX--;
                            } else {
                                nextY = prevY;
                                prevX = startX + width - 1;
                            }
                        } else {
                            // Vertical line: the same wrap-around, applied down the column.
                            nextY = prevY < startY + height - 1 ? prevY + 1 : startY;
                            if (prevY > startY) {
                                nextX = prevX;
                                prevY--;
                            } else {
                                nextX = prevX;
                                prevY = startY + height - 1;
                            }
                        }

                        int next = (nextY << 3) + nextX;
                        int prev = (prevY << 3) + prevX;
                        cellLinkNext[cell] = (byte) next;
                        cellLinkPrev[cell] = (byte) prev;
                    }
                }
                break;
            }
            case 1: {
                // ring: the border cells, without the corners, link around the rectangle
                groupFlags[level + 1] = 1024;
                int animIn;
                int animOut;
                // Only widths 3 and 4 get animation ids. Any other width stores -1.
                switch (width) {
                case 3:
                    animIn = 60;
                    animOut = 12;
                    break;
                case 4:
                    animIn = 61;
                    animOut = 13;
                    break;
                default:
                    animIn = -1;
                    animOut = -1;
                    break;
                }

                groupAnimIn[level + 1] = (byte) animIn;
                groupAnimOut[level + 1] = (byte) animOut;

                for (int dx = 0; dx < width; ++dx) {
                    for (int dy = 0; dy < height; ++dy) {
                        int prevX = startX + dx;
                        int prevY = startY + dy;
                        int cell = (prevY << 3) + prevX;
                        // Keeps only border cells that are not one of the four corners.
                        if ((dx == 0 || dy == 0 || dx == width - 1 || dy == height - 1) && (dx != 0 || dy != 0) && (dx != 0 || dy != height - 1) && (dx != width - 1 || dy != 0) && (dx != width - 1 || dy != height - 1)) {
                            cellGroupIds[cell] = (byte) (level + 1);
                            int nextY;
                            // Links run clockwise on screen. The left column steps up, the right
                            // column down, the top row right and the bottom row left. prev is
                            // always the opposite step.
                            if (dx == 0) {
                                nextY = prevY - 1;
                                prevY++;
                            } else if (dx == width - 1) {
                                nextY = prevY + 1;
                                prevY--;
                            } else {
                                nextY = prevY;
                            }

                            int nextX;
                            if (dy == 0) {
                                nextX = prevX + 1;
                                prevX--;
                            } else if (dy == height - 1) {
                                nextX = prevX - 1;
                                prevX++;
                            } else {
                                nextX = prevX;
                            }

                            // The cells next to each corner would point at the skipped corner, so
                            // these checks reroute that link across it to the neighbouring side.
                            // In a 3x3 ring, the top middle cell (1,0) links next to the right
                            // middle cell (2,1) and prev to the left middle cell (0,1). This gives
                            // a 4-cell cycle.
                            if (dx == 1 && dy == 0) {
                                prevY = startY + 1;
                            }

                            if (dx == 1 && dy == height - 1) {
                                nextY = startY + height - 2;
                            }

                            if (dx == 0 && dy == 1) {
                                nextX = startX + 1;
                            }

                            if (dx == width - 1 && dy == 1) {
                                prevX = startX + width - 2;
                            }

                            if (dx == width - 2 && dy == 0) {
                                nextY = startY + 1;
                            }

                            if (dx == width - 2 && dy == height - 1) {
                                prevY = startY + height - 2;
                            }

                            if (dx == 0 && dy == height - 2) {
                                prevX = startX + 1;
                            }

                            if (dx == width - 1 && dy == height - 2) {
                                nextX = startX + width - 2;
                            }

                            int next = (nextY << 3) + nextX;
                            int prev = prevX + (prevY << 3);
                            cellLinkNext[cell] = (byte) next;
                            cellLinkPrev[cell] = (byte) prev;
                        }
                    }
                }
                break;
            }
            case 2: {
                // mirror: cells swap with their counterpart across the vertical axis
                groupFlags[level + 1] = 128;

                // Only the left half of the columns is walked, and each cell is paired with column
                // width - 1 - dx in the same row. For an odd width, such as 3, the middle column
                // is neither linked nor given a group id.
                for (int dx = 0; dx < width >> 1; ++dx) {
                    for (int dy = 0; dy < height; ++dy) {
                        int row = startY + dy;
                        int cell = startX + dx + (row << 3);
                        // A mirrored pair points at each other in both link arrays, so next and
                        // prev are the same cell.
                        int mirrored = (row << 3) + (width - 1 + startX - dx);
                        cellLinkNext[cell] = (byte) mirrored;
                        cellLinkPrev[cell] = (byte) mirrored;
                        cellLinkNext[mirrored] = (byte) cell;
                        cellLinkPrev[mirrored] = (byte) cell;
                        cellGroupIds[cell] = (byte) (level + 1);
                        cellGroupIds[mirrored] = (byte) (level + 1);
                    }
                }

                int animIn;
                int animOut;
                switch (width) {
                case 3:
                    animIn = 89;
                    animOut = 64;
                    break;
                case 4:
                    animIn = 89;
                    animOut = 64;
                    break;
                default:
                    animIn = -1;
                    animOut = -1;
                    break;
                }

                groupAnimIn[level + 1] = (byte) animIn;
                groupAnimOut[level + 1] = (byte) animOut;
                break;
            }
            case 3: {
                // mirror: cells swap with their counterpart across the horizontal axis
                groupFlags[level + 1] = 128;

                // Same as the vertical-axis case, with rows and columns swapped. For an odd
                // height, the middle row is left without a group.
                for (int dx = 0; dx < width; ++dx) {
                    for (int dy = 0; dy < height >> 1; ++dy) {
                        int col = startX + dx;
                        int cell = ((startY + dy) << 3) + col;
                        int mirrored = col + ((height - 1 + startY - dy) << 3);
                        cellLinkNext[cell] = (byte) mirrored;
                        cellLinkPrev[cell] = (byte) mirrored;
                        cellLinkNext[mirrored] = (byte) cell;
                        cellLinkPrev[mirrored] = (byte) cell;
                        cellGroupIds[cell] = (byte) (level + 1);
                        cellGroupIds[mirrored] = (byte) (level + 1);
                    }
                }

                int animIn;
                int animOut;
                switch (height) {
                case 3:
                    animIn = 90;
                    animOut = 68;
                    break;
                case 4:
                    animIn = 90;
                    animOut = 68;
                    break;
                default:
                    animIn = -1;
                    animOut = -1;
                    break;
                }

                groupAnimIn[level + 1] = (byte) animIn;
                groupAnimOut[level + 1] = (byte) animOut;
                break;
            }
            case 4:
                // paired: cells swap with the matching cells of the group whose id equals linkedTo
                groupFlags[level + 1] = 256;

                // Looks for every record whose group id (field 1) equals this record's field 8.
                for (int other = 0; other < levelCount; ++other) {
                    if (getCellField(other, 1) == linkedTo) {
                        // Links are written only from the side whose group id is at least
                        // linkedTo, so each pair is built once. Cells are matched by their offset
                        // from each block's start, so both blocks must be at least width x height
                        // in size. Each side keeps its own group number.
                        if (groupId >= linkedTo) {
                            int otherStartX = (getCellField(other, 2) + 27) / 54;
                            int otherStartY = (getCellField(other, 3) + 27) / 54;

                            for (int dx = 0; dx < width; ++dx) {
                                for (int dy = 0; dy < height; ++dy) {
                                    int cell = startX + dx + ((startY + dy) << 3);
                                    int otherCell = ((otherStartY + dy) << 3) + (otherStartX + dx);
                                    cellLinkNext[cell] = (byte) otherCell;
                                    cellLinkPrev[cell] = (byte) otherCell;
                                    cellLinkNext[otherCell] = (byte) cell;
                                    cellLinkPrev[otherCell] = (byte) cell;
                                    cellGroupIds[cell] = (byte) (level + 1);
                                    cellGroupIds[otherCell] = (byte) (other + 1);
                                }
                            }
                        }

                        // The animation ids are stored for every matching record, even when the id
                        // test above skips the linking.
                        int animIn;
                        int animOut;
                        switch (height) {
                        case 2:
                            animIn = 70;
                            animOut = 14;
                            break;
                        case 3:
                            animIn = 75;
                            animOut = 17;
                            break;
                        default:
                            animIn = -1;
                            animOut = -1;
                            break;
                        }

                        groupAnimIn[level + 1] = (byte) animIn;
                        groupAnimOut[level + 1] = (byte) animOut;
                    }
                }
                break;
            default:
                break;
            }
        }

    }

    /**
     * Runs each frame. It recomputes the time bar and switches to the low-time menu animation and
     * sound once the countdown value is between 0 and 30000 exclusive.
     */
    private static void updateProgress() {
        boolean timeRunningOut;
        if (elapsedMillis2 > 0 && elapsedMillis2 < 30000) {
            timeRunningOut = true;
        } else {
            timeRunningOut = false;
        }

        timeProgress = computeProgress();
        // The menu switches to sprites[16] only while no sprites are active. The frameSet check
        // stops play from restarting every frame.
        if (activeSprites == 0 && activeMenu.frameSet != sprites[16] && timeRunningOut) {
            activeMenu.setFrameSet(sprites[16]);
            activeMenu.play(0, -1);
        }

        // The warning sound waits until bottomPanel has no sequence (-1). If the panel is busy,
        // the check simply retries on a later call.
        if (timeRunningOut && !timeWarningPlayed && bottomPanel.sequenceId == -1) {
            playSound2(30);
            timeWarningPlayed = true;
        }

        // Clearing the flag above 30000 lets the warning play again if the value later drops back
        // under the threshold.
        if (elapsedMillis2 > 30000) {
            timeWarningPlayed = false;
        }

        // The bar value runs from 30 down to 0 while elapsedMillis2 stays within 0..timeLimit.
        drawRect(8, 5, 6, timeProgress);
    }

    private static boolean isFlagSet(int bit) {
        // Java masks shift counts to 5 bits, so bit 32 tests the same bit as bit 0.
        return (checksum & 1 << bit) != 0;
    }

    private static int computeProgress() {
        // Scales the remaining share of timeLimit to 0..30. For example, timeLimit 120000 and
        // elapsedMillis2 30000 give 30 * 90000 / 120000 = 22. timeLimit must be nonzero.
        return (30 * (timeLimit - elapsedMillis2)) / timeLimit;
    }

    /**
     * Requests a new game state and runs the entry work for states 7, 17 and 19. Both press flags
     * are cleared first, so a press from the old state cannot carry over.
     */
    private static void changeState(int newState) {
        confirmPressed = false;
        cancelPressed = false;
        // Compares the old nextState before it is overwritten, so this must stay above the
        // assignment. The level index steps through 1..7. For example, levelIndex2 6 gives 6 % 7 +
        // 1 = 7, and levelIndex2 7 gives 1.
        if (nextState == 20 && newState == 0) {
            setLevel((levelIndex2 % 7) + 1, true);
        }

        // While bonusValue is positive, a request for state 2 only raises pendingEvent and keeps
        // the current nextState.
        if (newState == 2 && bonusValue > 0) {
            pendingEvent = true;
        } else {
            nextState = newState;
        }

        if (newState == 7) {
            // Both drop timers start from the same global time, so the first drop interval is
            // measured from entering state 7.
            dropAccum = GameCanvasBase.totalElapsed;
            nextDropTime = GameCanvasBase.totalElapsed;
            cellIndex = 0;
            activeCount3 = 0;
            updateMenus(true);
        }

        if (newState == 17) {
            delayMillis = 2500;
        }

        // Writes the values for the results screen. The first value is 1 only when both hasLives
        // and allSlotsFull are false.
        if (newState == 19) {
            drawRect(8, 10, 10, !hasLives && !allSlotsFull ? 1 : 0);
            setTileBlocked(8, 7, 10, false);
            drawRect(8, 7, 8, cellTypes[levelIndex2]);
            setTileBlocked(8, 5, 10, false);
        }

    }

    /**
     * Draws the bands around the board while bannerVisible is set. Otherwise it refreshes the
     * viewport while effectTimer runs. It then keeps an active dialog animating until it finishes.
     */
    private static void drawHud() {
        int bottomHeight;
        if (bannerVisible) {
            // The space left below the board. With boardY 238 it is 800 - 718 = 82.
            bottomHeight = 800 - (boardY + 480);
            canvasGraphics.d(0, 0, 480, boardY);
            drawCellScripts(8, true, 0, 0);
            canvasGraphics.d(0, 800 - bottomHeight, 480, bottomHeight);
            drawCellScripts(8, true, 0, 0);
            canvasGraphics.d(0, 0, 480, 800);
            canvasGraphics.a(0);
            canvasGraphics.c(0, boardY - 4, 480, 4);
            canvasGraphics.c(0, 800 - bottomHeight, 480, 4);
        } else if (effectTimer > 0) {
            updateViewport(true, false);
        }

        // A finished dialog has its frame set cleared, so later calls skip this block.
        // computeUnitMoves still runs on the frame it finishes.
        if (currentDialog.frameSet != null) {
            if (currentDialog.isFinished()) {
                currentDialog.setFrameSet(null);
            }

            computeUnitMoves(selectedCell, true);
        }

    }

    // Moves the cursor one cell in the pressed direction, wrapping at the edges and skipping cells of type 26.
    private static void moveCursor(int keys) {
        // Each mask tests two key bits, so either key of a pair moves the cursor. Only the first
        // matching direction is used, so a diagonal press moves on one axis. The target row or
        // column must hold at least one cell whose cellData2 is not 26, or the loop never ends.
        if ((keys & 4112) != 0) {
            // left
            animLock = 2;

            do {
                cursorCol--;
                if (cursorCol < 0) {
                    moveCursorTo(gridCols - 1, cursorRow3);
                }

            } while (cellData2[cursorCol + (cursorRow3 << 3)] == 26);

        } else if ((keys & 8256) != 0) {
            // right
            animLock = 2;
            do {
                cursorCol++;
                if (cursorCol >= gridCols) {
                    moveCursorTo(0, cursorRow3);
                }
            } while (cellData2[cursorCol + (cursorRow3 << 3)] == 26);

        } else if ((keys & 1028) != 0) {
            // up
            animLock = 2;
            do {
                cursorRow3--;
                if (cursorRow3 < 0) {
                    moveCursorTo(cursorCol, gridRows - 1);
                }
            } while (cellData2[cursorCol + (cursorRow3 << 3)] == 26);

        } else if ((keys & 2304) != 0) {
            // down
            animLock = 2;
            do {
                cursorRow3++;
                if (cursorRow3 >= gridRows) {
                    moveCursorTo(cursorCol, 0);
                }
            } while (cellData2[cursorCol + (cursorRow3 << 3)] == 26);

        }

    }

    /**
     * Draws the turn-end frame: dialog, viewport, items, menu animations and timer. It then clears
     * bannerVisible, so drawHud draws the bands only on frames where something sets it again.
     */
    private static void endTurn() {
        dialogMenu.render();
        updateViewport(false, false);
        drawItems();
        // nextMenu is drawn only while activeMenu plays sequence 1.
        if (!activeMenu.isFinished()) {
            activeMenu.render();
            if (activeMenu.sequenceId == 1) {
                nextMenu.render();
            }

        } else if (activeMenu.frameSet != sprites[16]) {
            // When sequence 0 has finished, sequence 1 is started and nextMenu gets sprites[10].
            // Other finished sequences are left as they are.
            switch (activeMenu.sequenceId) {
            case 0:
                activeMenu.play(1, 3);
                nextMenu.setFrameSet(sprites[10]);
                activeMenu.render();
                break;
            default:
                break;
            }

        } else {
            // A finished low-time animation (sprites[16]) is replaced with sprites[9].
            activeMenu.setFrameSet(sprites[9]);
        }

        drawTimer();
        bannerVisible = false;
    }

    /**
     * Reports whether a cell is currently highlighted. Nothing is highlighted while activeCount3
     * is 0 or less. During a charged match, every cell in hitTargetA's cellGroup counts. Otherwise
     * only the two hit cells count.
     */
    private static boolean isTargetCell(int cell) {
        if (activeCount3 <= 0) {
            return false;
        } else if (animatingMatch && hitCharge > 0) {
            if (cellGroup[cell] == cellGroup[hitTargetA]) {
                return true;
            }

            return false;
        } else if (cell == hitTargetA || cell == hitTargetB) {
            return true;
        }

        return false;
    }

    private static void updateFade() {
        // Integer decay by a tenth per call. From 100 it goes 90, 81, 72, 64, and so on. Once the
        // value is below 10 it still drops by at least 1 (9 to 8, then 1 to 0), and truncation
        // toward zero does the same for negative values, so the loop always ends.
        fadeOffset = fadeOffset * 9 / 10;
        drawRect(8, 10, 3, hudBaseX - fadeOffset);
        drawRect(8, 1, 3, hudTopY - fadeOffset);
        drawRect(8, 14, 3, hudBottomY - fadeOffset);
        drawRect(8, 13, 3, hudMidY - fadeOffset);
        drawRect(8, 15, 3, hudSideY - fadeOffset);
        // The right element gets the offset added while the others have it subtracted, so it
        // slides in from the opposite side.
        drawRect(8, 7, 3, hudRightX + fadeOffset);
        // When the fade has reached 0, the results values are written and state 19 is entered.
        // changeState(19) writes the same four values again.
        if (fadeOffset <= 0) {
            drawRect(8, 10, 10, !hasLives && !allSlotsFull ? 1 : 0);
            setTileBlocked(8, 7, 10, false);
            drawRect(8, 7, 8, cellTypes[levelIndex2]);
            setTileBlocked(8, 5, 10, false);
            changeState(19);
        }

    }

    // Sets the 8x8 start positions (8.8 fixed point) of the cells for the given entry pattern.
    private static void initPositions(int pattern) {
        int cell;
        int row;
        int col;
        int rand;
        int value;
        switch (pattern) {
        case 0:
            for (cell = 0; cell < 64; ++cell) {
                rand = random4.nextInt();
                value = rand;
                if (rand < 0) {
                    value = -rand;
                }

                // The absolute random value modulo 1680, minus 600, spreads starts over -600..1079
                // pixels, so some cells begin off screen.
                posX3[cell] = (value % 1680 - 600) << 8;
                rand = random4.nextInt();
                value = rand;
                if (rand < 0) {
                    value = -rand;
                }

                posY3[cell] = (value % 1680 - 600) << 8;
            }
            break;
        case 1:
        case 3:
        case 5:
        case 7:
        case 9:
        case 11:
        case 13:
        case 15:
        case 17:
        case 19:
        case 21:
        default:
            for (row = 0; row < 8; ++row) {
                for (col = 0; col < 8; ++col) {
                    cell = (row << 3) + col;
                    posX3[cell] = (col * 60) << 8;
                    posY3[cell] = (row * 60) << 8;
                }
            }
            break;
        case 2:
            for (cell = 0; cell < 64; ++cell) {
                // Places all 64 cells along one diagonal line. Cell 32 lands at (210, 210), and
                // each step moves 60 pixels.
                posX3[cell] = ((cell - 32) * 60 + 210) << 8;
                posY3[cell] = ((cell - 32) * 60 + 210) << 8;
            }
            break;
        case 4:
            for (cell = 0; cell < 64; ++cell) {
                // 53760 is 210 << 8. All cells start from the same point.
                posX3[cell] = 53760;
                posY3[cell] = 53760;
            }
            break;
        case 6:
            for (row = 0; row < 8; ++row) {
                for (col = 0; col < 8; ++col) {
                    cell = (row << 3) + col;
                    // Rotates the grid by 45 degrees around its centre. Cell (row 0, col 0) starts
                    // at (210, 210), and cell (row 0, col 7) starts at (420, 0).
                    posX3[cell] = ((col - row + 8 - 1) * 60 / 2) << 8;
                    posY3[cell] = ((row - col + 8 - 1) * 60 / 2) << 8;
                }
            }
            break;
        case 8:
            for (row = 0; row < 8; ++row) {
                for (col = 0; col < 8; ++col) {
                    cell = (row << 3) + col;
                    // Both axes use col + row, so every cell on an anti-diagonal shares one start
                    // point on the main diagonal.
                    posX3[cell] = ((col + row) * 60 / 2) << 8;
                    posY3[cell] = ((col + row) * 60 / 2) << 8;
                }
            }
            break;
        case 10:
            for (row = 0; row < 8; ++row) {
                for (col = 0; col < 8; ++col) {
                    cell = (row << 3) + col;
                    // Double spacing shifted by -210, so the grid starts spread out around its
                    // final area.
                    posX3[cell] = ((col * 60 << 1) - 210) << 8;
                    posY3[cell] = ((row * 60 << 1) - 210) << 8;
                }
            }
            break;
        case 12:
            for (cell = 0; cell < 64; ++cell) {
                rand = random4.nextInt();
                value = rand;
                if (rand < 0) {
                    value = -rand;
                }

                // Random starts inside 0..419 on both axes.
                posX3[cell] = (value % 420) << 8;
                rand = random4.nextInt();
                value = rand;
                if (rand < 0) {
                    value = -rand;
                }

                posY3[cell] = (value % 420) << 8;
            }
            break;
        case 14:
            for (row = 0; row < 8; ++row) {
                for (col = 0; col < 8; ++col) {
                    cell = (row << 3) + col;
                    posX3[cell] = (col * 60) << 8;
                    // Columns keep their x positions and all rows start on the line y = 210. The
                    // next case does the same for x with rows.
                    posY3[cell] = 53760;
                }
            }
            break;
        case 16:
            for (row = 0; row < 8; ++row) {
                for (col = 0; col < 8; ++col) {
                    cell = (row << 3) + col;
                    posX3[cell] = 53760;
                    posY3[cell] = (row * 60) << 8;
                }
            }
            break;
        case 18:
            for (row = 0; row < 8; ++row) {
                for (col = 0; col < 8; ++col) {
                    cell = (row << 3) + col;
                    // The regular grid, shifted one screen width (480) to the right. The next case
                    // shifts it to the left.
                    posX3[cell] = ((col * 60) + 480) << 8;
                    posY3[cell] = (row * 60) << 8;
                }
            }
            break;
        case 20:
            for (row = 0; row < 8; ++row) {
                for (col = 0; col < 8; ++col) {
                    cell = (row << 3) + col;
                    posX3[cell] = ((col * 60) - 480) << 8;
                    posY3[cell] = (row * 60) << 8;
                }
            }
            break;
        case 22:
            for (row = 0; row < 8; ++row) {
                for (col = 0; col < 8; ++col) {
                    cell = (row << 3) + col;
                    // The grid rotated by 90 degrees: row becomes x and col becomes y. Case 23
                    // rotates it by 180 degrees and case 24 by 90 degrees the other way.
                    posX3[cell] = ((7 - row) * 60) << 8;
                    posY3[cell] = (col * 60) << 8;
                }
            }
            break;
        case 23:
            for (row = 0; row < 8; ++row) {
                for (col = 0; col < 8; ++col) {
                    cell = (row << 3) + col;
                    posX3[cell] = ((7 - col) * 60) << 8;
                    posY3[cell] = ((7 - row) * 60) << 8;
                }
            }
            break;
        case 24:
            for (row = 0; row < 8; ++row) {
                for (col = 0; col < 8; ++col) {
                    cell = (row << 3) + col;
                    posX3[cell] = (row * 60) << 8;
                    posY3[cell] = ((7 - col) * 60) << 8;
                }
            }
            break;
        }

    }

    /**
     * Sorts a cell's flags into kinds 0..5. The exact values 28 and 29 come first. Then any bit in
     * 0x7f000 gives 2. For example, 0x1002 gives 2. Otherwise a low byte of 0..5 gives 1 when bit
     * 0x400000 is set, so 0x400003 gives 1, and 0 when it is not. Any other low byte gives 5.
     */
    private static int getCellType(int cell) {
        int low = cellFlags3[cell] & 0xff;
        switch (cellFlags3[cell]) {
        case 28:
            return 3;
        case 29:
            return 4;
        default:
            return (0x7f000 & cellFlags3[cell]) != 0 ? 2 : (low >= 0 && low < 6 ? ((cellFlags3[cell] & 0x400000) != 0 ? 1 : 0) : 5);
        }
    }

    /**
     * Formats the countdown as minutes:seconds behind a fixed prefix. For example, 65000 gives
     * minutes 1 and seconds 5, shown as 1:05 with the zero pad.
     */
    private static void drawTimer() {
        int minutes = elapsedMillis2 / 60000;
        int seconds = elapsedMillis2 % 60000 / 1000;
        String text = (new StringBuffer()).append("\\2").append(minutes).toString() + ":";
        if (seconds < 10) {
            text = text + "0";
        }

        text = text + seconds;
        // The low 9 bits of activeCount cycle 0..511. While the value is between 0 and 30000
        // exclusive, the text is drawn only for counts below 320, so it is hidden for 192 of every
        // 512 counts.
        int blink = 0x1FF & activeCount;
        // while time is running out the timer blinks
        if (elapsedMillis2 <= 0 || elapsedMillis2 >= 30000 || blink < 320) {
            drawLevelText(text, 8, 14, false, 0, 0, false);
        }

    }

    /**
     * Clears the touch tracking so the next touch starts a fresh gesture.
     */
    private static void resetState() {
        touchState = 0;
        dragCancelled = false;
    }

}
