/*
 * Runs the play board of a tile-swapping puzzle on an 8-by-8 grid kept entirely in static fields,
 * so only one board exists at a time. Each cell is an int whose low byte is its type and whose
 * higher bits are flags, stored at index row * 8 + column. updateBoardInput is the per-frame input
 * step for the idle board: it replays tutorial taps, snapshots the board for undo, checks for
 * completion, and turns keys or touches into a group selection or a cell pick. When no move is
 * left it switches to state 17. updateShuffle re-rolls cells with staggered flip animations until
 * findMoves reports a move, then returns the board to state 0.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Random;

import javax.microedition.androidwrapper.y;
import javax.microedition.androidwrapper.z;

/**
 * All members are static, so every method below reads and writes the same single board; nothing
 * here is safe to run for two boards at once.
 */
public final class GameScreen extends GameEngine {
    private static int redrawFlags;
    private static int selectionCount;
    private static long lastTime;
    private static y boardLayer;
    private static y effectLayer;
    private static boolean soundPlayed;
    private static z layerContext;
    /**
     * hintIndex, levelNumber and the other static fields are shared by every method; a field is
     * only meaningful while the state that writes it is active.
     */
    private static int hintIndex;
    private static int levelNumber;
    private static int screenState;
    private static short[][] tutorialScripts;
    private static short[][] tutorialSteps;
    private static short boardVariant;
    private static int shuffleResult;
    private static AnimatedSprite selectionMarker;
    private static int cursorCol;
    private static int score;
    /**
     * Compared against 1800000 in several places; above that value the shuffle switches to its
     * alternative mode and updateBoardInput forces state 17.
     */
    private static int playTime;
    private static int boardX;
    private static int boardY;
    /**
     * Board state codes used here: 0 is idle input, 1 is a picked cell awaiting a swap, 6 is
     * completion, 49 is the special group route, and 17, 50 are reached for shuffling.
     */
    private static int boardState;
    /**
     * Counts calls in updateShuffle but accumulates frameDelta in updateBoardInput, so its unit
     * depends on which state is active.
     */
    private static int stateTimer;
    /**
     * Countdown by frameDelta that ends updateShuffle even if cell animations are still running.
     */
    private static int shuffleTimer;
    private static int gameType;
    private static int cursorRow;
    private static int selectedCol;
    private static int selectedRow;
    private static boolean swapStarted;
    private static boolean swapFinished;
    private static int specialValue;
    private static boolean levelComplete;
    private static int hintFrom;
    private static int hintTo;
    private static int hintBonus;
    private static int moveLimit;
    private static int moveCount;
    private static int selectedValue;
    private static int selectedIndex;
    private static int targetIndex;
    private static int comboCount;
    private static int repeatDelay;
    private static int repeatKey;
    private static int goalTotal;
    private static int goalStage;
    private static int goalProgress;
    private static int goalTarget;
    private static byte[] levelsCleared;
    private static int undoTop;
    private static int undoCount;
    private static boolean undoPending;
    private static int touchPhase;
    private static int touchStart;
    private static int touchLimit;
    private static int touchDuration;
    private static boolean soundEnabled;
    private static int keysHeld;
    private static int keysPressed;
    private static int pointerX;
    private static int pointerY;
    private static SpriteSheet[] sprites;
    private static boolean paused = false;
    private static boolean resumed = false;
    private static int frameCount = 0;
    private static short[][][] animFrames = null;
    private static int[] frameOffsets = null;
    private static SpriteSheet[] fontSprites = null;
    private static byte[] resourceData = null;
    private static int fadeSpeed = 40;
    private static int[] tempValues;
    private static int scrollX;
    private static int scrollY;
    private static int scrollWidth;
    private static int scrollHeight;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int blinkTimer;
    private static int flashTimer;
    private static int pulseTimer;
    private static int[] matchBuffer;
    private static int[] dropBuffer;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragDistance;
    private static int selectedMenuItem;
    private static int[] menuItems;
    private static int menuId;
    private static int fallingCount;
    private static byte[] tutorialSeen;
    private static int[] tutorialParams;
    private static int[] columnOffsets;
    private static int[] rowOffsets;
    private static int boardWidth;
    private static int boardHeight;
    /**
     * Packed cell values indexed (row << 3) + column; the low byte is the type, 0x80000 marks a
     * cell inside its 640-unit flip phase, 0x400000 excludes a cell from re-rolling, and 0x1000 is
     * tested by the long-play scan.
     */
    private static int[] cells;
    /**
     * During a shuffle -1 means unchanged; otherwise it holds the value on the other side of the
     * flip (the original while rolling, the replacement after the final swap).
     */
    private static int[] previousCells;
    /**
     * Nonzero entries block touch selection and re-rolling of that cell.
     */
    private static byte[] lockedCells;
    /**
     * Per-cell countdowns in frameDelta units: first the stagger delay, then one 640-unit flip
     * phase.
     */
    private static int[] cellTimers;
    /**
     * The low six bits give a group number used to index groupFlags; 0 means the cell belongs to
     * no group.
     */
    private static byte[] cellGroups;
    /**
     * Low six bits are set to 1 when a group is selected; bits 0x180 route the selection to state
     * 49 and 0x200 blocks selection entirely.
     */
    private static int[] groupFlags;
    private static int[] hintScores;
    private static int tutorialIndex;
    private static int tutorialStep;
    private static AnimatedSprite swapMarker;
    private static AnimatedSprite[] arrowMarkers;
    private static boolean boardChanged;
    private static boolean timerRunning;
    private static int[] highlightCells;
    /**
     * Five counters that updateGoalTimers decrements in game type 0.
     */
    private static int[] goalCounters;
    private static int pendingBombs;
    private static boolean shuffleRequested;
    private static boolean forcedHint;
    private static boolean needsRedraw;
    private static int specialValueCount;
    /**
     * One bit per direction for each cell: bit 0 from the left neighbour, bit 1 to the right, bit
     * 2 from above, bit 3 to below, bit 4 in place.
     */
    private static int[] hintMoves;
    private static boolean hintsEnabled;
    private static int moveOptions;
    private static int hintTimer;
    private static boolean hintHorizontal;
    private static boolean hintInPlace;
    private static boolean autoHint;
    private static boolean dragMode;
    private static int inputLock;
    private static int redrawLayer;
    private static AnimatedSprite tutorialCursor;
    private static int[] specialValues;
    private static int currentLevel;
    private static int[] colorCounts;
    private static int[] colorGoals;
    private static int levelScore;
    private static int bonusPoints;
    private static int comboPoints;
    private static int movesLeft;
    private static int movesUsed;
    private static int bestCombo;
    private static int chainCount;
    private static int clearedCount;
    private static int specialCount;
    private static int bombCount;
    /**
     * Undo snapshots of all 64 cells, written at undoTop after it is incremented.
     */
    private static int[][] undoBoards;
    /**
     * Per snapshot: slots 0 to 13 hold the score and move counters, 14 to 19 colorGoals and 20 to
     * 25 colorCounts.
     */
    private static int[][] undoStats;
    private static int animatingCount;
    private static Random random;
    private static boolean vibrationEnabled;
    /**
     * A 32-entry ring of keys; keyQueueHead points one past the newest entry and keyQueueCount
     * says how many are unread.
     */
    private static int[] keyQueue;
    private static int keyQueueHead;
    private static int keyQueueCount;

    /**
     * Ticks the clock only while timerRunning is set. In game type 0 each goal counter above 1
     * drops by one but never reaches 0, so levelComplete can be cleared only by a counter that was
     * already 0. For example, counters {3, 1, 0, 2, 5} become {2, 1, 0, 1, 4}, and the third one
     * leaves levelComplete false.
     */
    private static void updateGoalTimers() {
        if (timerRunning) {
            updateClock();
            if (gameType == 0) {
                levelComplete = true;
                for (int goal = 0; goal < 5; goal++) {
                    if (goalCounters[goal] > 1) {
                        goalCounters[goal]--;
                    }
                    if (goalCounters[goal] == 0) {
                        levelComplete = false;
                    }
                }
            }
        }
    }

    /**
     * True only on screen 4 while the engine is not busy, the board is not in state 6, 8, 17 or
     * 21, and the level is not complete.
     */
    private static boolean canAcceptInput() {
        return screenState != 4 ? false : isBusy() ? false : boardState != 8 && boardState != 17 && boardState != 21 ? boardState != 6 && !levelComplete : false;
    }

    /**
     * Switches to menu screen 6 with id 11 and no item selected (-1); it always reports that the
     * event was handled.
     */
    private static boolean openMenu() {
        menuItems = null;
        menuId = 11;
        changeScreen(6);
        setSoftKeys(71);
        selectedMenuItem = -1;
        new StringBuffer().append("currentSelectedMenucurrentSelectedMenucurrentSelectedMenuv").append(selectedMenuItem).toString();
        return true;
    }

    /**
     * Replays this frame's queued keys oldest first and then drives auto-repeat for the last one.
     */
    private static boolean processKeyQueue() {
        for (int n = 0; n < keyQueueCount; n++) {
            repeatDelay = 14;
            // The slot is (head - count + n + 32) & 31, because + binds tighter than &. With head
            // 3 and count 5 it reads slots 30, 31, 0, 1, 2. Each key resets the repeat delay to
            // 14, so only the final key keeps repeating.
            handleKey(repeatKey = keyQueue[keyQueueHead - keyQueueCount + n + 32 & 0x1f]);
        }
        // Auto-repeat the last key while it is held
        if (repeatKey != 0) {
            // Repeat stops as soon as the key is released; otherwise the first repeat comes 14
            // calls after the press and the following ones every 2 calls.
            if ((keysHeld & repeatKey) == 0) {
                repeatKey = 0;
            } else if (--repeatDelay == 0) {
                repeatDelay = 2;
                handleKey(repeatKey);
            }
        }
        // The queue is always emptied here, so unread keys never carry into the next frame; the
        // method always returns false.
        keyQueueHead = 0;
        keyQueueCount = 0;
        return false;
    }

    /**
     * Per-frame step of the shuffle. The first call (stateTimer 1) re-rolls the board and
     * schedules animations, later calls run the cell flips, and the state ends once every
     * animation is done or shuffleTimer runs out.
     */
    private static void updateShuffle() {
        stateTimer++;
        shuffleTimer -= GameEngine.frameDelta;
        // Variant 2 boards are never re-rolled: any cell whose type is neither 25 nor 28 ends the
        // shuffle with result 1; otherwise the board moves to state 50.
        if (boardVariant == 2) {
            for (int cell = 0; cell < 64; cell++) {
                if ((cells[cell] & 0xff) != 25 && (cells[cell] & 0xff) != 28) {
                    stateTimer = 0;
                    shuffleResult = 1;
                    finishShuffle();
                    return;
                }
            }
            stateTimer = 0;
            setBoardState(50);
            return;
        }
        // A forced hint skips the re-roll and finishes with result 0, and a pending shuffle
        // request hands over to state 50, both before any cell changes.
        if (forcedHint) {
            stateTimer = 0;
            shuffleResult = 0;
            finishShuffle();
        } else if (shuffleRequested) {
            stateTimer = 0;
            setBoardState(50);
        } else {
            int animating;
            // From the second call on, every cell whose type is not 32 and that has a running
            // timer counts down. Its first expiry swaps in the value held in previousCells and
            // starts a flagged 640-unit phase; its second expiry clears the flag and the timer.
            if (stateTimer > 1) {
                animating = 0;
                for (int cell = 0; cell < 64; cell++) {
                    if ((cells[cell] & 0xff) != 32 && cellTimers[cell] > 0) {
                        animating = 1;
                        cellTimers[cell] -= GameEngine.frameDelta;
                        if (cellTimers[cell] <= 0) {
                            if ((cells[cell] & 0x80000) == 0) {
                                cells[cell] = previousCells[cell] | 0x80000;
                                cellTimers[cell] += 640;
                            } else {
                                cells[cell] &= ~0x80000;
                                cellTimers[cell] = 0;
                            }
                        }
                    }
                }
            } else {
                animating = 0;
            }
            // The re-roll runs only once, on the first call after entry, because stateTimer is
            // reset to 0 when the state ends.
            if (stateTimer == 1) {
                // Marks every cell as unchanged before any attempt.
                for (int cell = 0; cell < 64; cell++) {
                    previousCells[cell] = -1;
                }
                int done;
                // Outer attempts repeat until findMoves reports at least one possible move.
                do {
                    done = 1;
                    boardChanged = false;
                    int changed = 0;
                    int candidates = 0;
                    // Each inner pass first undoes the previous pass by restoring changed cells
                    // from previousCells, so every attempt starts from the original board.
                    do {
                        for (int cell = 0; cell < 64; cell++) {
                            if (cellTimers[cell] > 0) {
                                cells[cell] = previousCells[cell];
                            }
                            cellTimers[cell] = 0;
                            cells[cell] &= ~0x80000;
                        }
                        int delay = 0;
                        int row = 0;
                        int rowStart = 0;
                        while (row < boardHeight) {
                            int index = rowStart;
                            int col = 0;
                            while (col < boardWidth) {
                                if ((cells[index] & 0x400000) == 0) {
                                    // In long-play mode, once one cell has changed every later
                                    // cell is skipped, so at most one cell changes per pass.
                                    if (playTime > 1800000 && boardChanged) {
                                        break;
                                    }
                                    int type;
                                    // A cell changed in an earlier attempt is judged by its
                                    // original type, not by the value it was given.
                                    if (previousCells[index] != -1) {
                                        type = previousCells[index] & 0xff;
                                    } else {
                                        type = cells[index] & 0xff;
                                    }
                                    // Only unlocked cells with a type below 6 can be re-rolled; if
                                    // none exist the shuffle gives up further down.
                                    if (type < 6 && lockedCells[index] == 0) {
                                        candidates = 1;
                                        int replace;
                                        // Long-play mode first scans the cell's column from the
                                        // top for a type-24 cell with the 0x1000 bit, and notes
                                        // any cell exactly equal to 29. If nothing is found it
                                        // scans the cell's row for any 0x1000 bit.
                                        if (playTime > 1800000) {
                                            int rowOfCell = index / 8;
                                            int step = 0;
                                            int blocker = 0;
                                            int scan = index & 7;
                                            int found;
                                            while (true) {
                                                if (step >= 8) {
                                                    found = 0;
                                                    break;
                                                }
                                                if ((cells[scan] & 0xff) == 24 && (cells[scan] & 0x1000) != 0) {
                                                    found = 1;
                                                    break;
                                                }
                                                if (cells[scan] == 29) {
                                                    blocker = 1;
                                                }
                                                step++;
                                                scan += 8;
                                            }
                                            if (found == 0) {
                                                int rowScan = rowOfCell << 3;
                                                int count = 0;
                                                while (count < 8) {
                                                    if ((cells[rowScan] & 0x1000) != 0) {
                                                        found = 1;
                                                        break;
                                                    }
                                                    if (cells[rowScan] == 29) {
                                                        blocker = 1;
                                                    }
                                                    count++;
                                                    rowScan++;
                                                }
                                            }
                                            // A cell is replaced only when neither scan found a
                                            // match, a 29 was seen, and a draw of 0 to 124 lands
                                            // at 50 or below (51 of 125 outcomes).
                                            replace = found == 0 && abs(random.nextInt()) % 125 <= 50 ? blocker : 0;
                                        } else {
                                            // Normal mode starts at 850 per mille and subtracts
                                            // 100 minus the squared distance for every other cell
                                            // of the same type. On an 8-by-8 board the squared
                                            // distance is at most 98, so each such cell lowers the
                                            // chance by 2 to 99.
                                            int cellCol = index & 7;
                                            int cellRow = index / 8;
                                            int cellType = cells[index] & 0xff;
                                            int scanRow = 0;
                                            int chance = 850;
                                            int scanRowStart = 0;
                                            // Cells of the same type close by lower the chance of replacement
                                            while (scanRow < boardHeight) {
                                                int scanCol = 0;
                                                int other = scanRowStart;
                                                while (scanCol < boardWidth) {
                                                    if ((cells[other] & 0xff) == cellType && other != index) {
                                                        int dx = cellCol - scanCol;
                                                        int dy = cellRow - scanRow;
                                                        chance -= 100 - (dx * dx + dy * dy);
                                                    }
                                                    scanCol++;
                                                    other++;
                                                }
                                                scanRow++;
                                                scanRowStart += 8;
                                            }
                                            // Example: same-type cells at distance 1 (minus 99)
                                            // and at dx 2, dy 1 (minus 95) leave 656, a 65.6%
                                            // chance. Once the chance is zero or below, only a
                                            // 1-in-1000 draw replaces the cell.
                                            replace = chance > 0 ? abs(random.nextInt()) % 1000 < chance ? 1 : 0
                                                    : abs(random.nextInt()) % 1000 == 0 ? 1 : 0;
                                        }
                                        if (replace != 0) {
                                            changed = 1;
                                            boardChanged = true;
                                            // The original value is recorded only on the first
                                            // change, so retries never overwrite it with an
                                            // earlier roll.
                                            if (previousCells[index] == -1) {
                                                previousCells[index] = cells[index];
                                            }
                                            if (playTime <= 1800000) {
                                                // Asks pickGem for a value with a random third
                                                // argument from 3 to 5. The result is kept only if
                                                // it differs from the old type and is not -1.
                                                cells[index] = pickGem(col, row, abs(random.nextInt()) % 3 + 3);
                                                int valid;
                                                if (cells[index] != type && cells[index] != -1) {
                                                    valid = 1;
                                                } else {
                                                    valid = 0;
                                                }
                                                // While the candidate forms a match at its position
                                                // (hasMatchAt), it is replaced by a random type from
                                                // 0 to 5 and checked again.
                                                while (true) {
                                                    if (valid != 0) {
                                                        if (!hasMatchAt(col, row)) {
                                                            break;
                                                        }
                                                        valid = 0;
                                                    } else {
                                                        cells[index] = abs(random.nextInt()) % 6;
                                                        valid = 1;
                                                    }
                                                }
                                            } else {
                                                // 4120 is 0x1018, whose low byte 24 and 0x1000 bit
                                                // are exactly what the column scan above looks for.
                                                cells[index] = 4120;
                                            }
                                            // The first replacement in a pass flips at once. Each
                                            // later one waits a delay that grows by 10 to 59 per
                                            // replacement, so the second waits 10 to 59 units and
                                            // the third up to 118, which staggers the animation.
                                            if (delay > 0) {
                                                cellTimers[index] = delay;
                                            } else {
                                                cells[index] |= 0x80000;
                                                cellTimers[index] = 640;
                                            }
                                            delay += abs(random.nextInt()) % 50 + 10;
                                        }
                                    }
                                }
                                col++;
                                index++;
                            }
                            row++;
                            rowStart += 8;
                        }
                    } while ((((playTime > 1800000 ? 1 : 0) | changed) ^ candidates) != 0);
                    // No re-rollable cell anywhere means no re-roll is possible, so the shuffle
                    // finishes with result 1.
                    if (candidates == 0) {
                        stateTimer = 0;
                        shuffleResult = 1;
                        finishShuffle();
                        return;
                    }
                    findMoves();
                    if (moveOptions == 0) {
                        done = 0;
                    }
                } while (done == 0);
                // For every scheduled cell, the old value goes back on the board and the
                // replacement moves into previousCells, so the change becomes visible only when
                // the cell's timer expires above. Cells that flip at once instead show the
                // replacement with the flag set.
                for (int cell = 0; cell < 64; cell++) {
                    if (cellTimers[cell] > 0) {
                        int swapped = cells[cell];
                        cells[cell] = previousCells[cell];
                        previousCells[cell] = swapped;
                        if ((swapped & 0x80000) != 0) {
                            cells[cell] |= 0x80000;
                        }
                        // Cells are 30 pixels square, so +15 is the cell centre; column 2 on a
                        // board at x 10 gives 10 + 60 + 15 = 85.
                        int x = boardX + (cell & 7) * 30 + 15;
                        int y = boardY + cell / 8 * 30 + 15;
                        int newType = cells[cell] & 0xff;
                        int oldType = previousCells[cell] & 0xff;
                        int startDelay;
                        if ((cells[cell] & 0x80000) == 0) {
                            startDelay = cellTimers[cell] + 0;
                        } else {
                            cells[cell] = previousCells[cell] | 0x80000;
                            startDelay = 0;
                        }
                        // Two effects are queued at the cell centre, both given the replacement
                        // value; the second starts 320 units after the first.
                        addSwapEffect(previousCells[cell], newType, x, y, startDelay, false, false);
                        int value = previousCells[cell];
                        startDelay += 320;
                        addSwapEffect(value, oldType, x, y, startDelay, true, true);
                    }
                }
            }
            // The shuffle ends when its deadline passes, or when nothing is animating, falling or
            // flipping. Leftover flip flags are cleared so no cell stays mid-animation.
            if (shuffleTimer <= 0 || animatingCount == 0 && fallingCount == 0 && animating == 0) {
                for (int cell = 0; cell < 64; cell++) {
                    cells[cell] &= ~0x80000;
                }
                // A board that really changed costs 10000 points, floored at 0; leaving long-play
                // mode resets playTime so the mode does not re-trigger at once.
                if (boardChanged) {
                    score -= 10000;
                    score = score < 0 ? 0 : score;
                }
                if (playTime > 1800000) {
                    playTime = 0;
                }
                stateTimer = 0;
                boardState = 0;
            }
            // A redraw is requested on every call, including the one that ends the state.
            redrawLayer = 1;
            invalidate(768);
        }
    }

    /**
     * Script rows hold the seen-flag index at slot 0 and step ids from slot 2 on; the returned id
     * indexes tutorialSteps and is negative for no further step.
     */
    private static int currentTutorialStep() {
        return tutorialScripts[tutorialIndex][tutorialStep + 2];
    }

    /**
     * Steps through at most 8 entries. Step kinds 1 and 2 copy 16 parameters from step[3] onward
     * and place the cursor on the cell at column step[1], row step[2], with that cell's type as
     * the cursor variant.
     */
    private static void advanceTutorial() {
        if (++tutorialStep < 8 && currentTutorialStep() >= 0) {
            short[] step = tutorialSteps[currentTutorialStep()];
            if (step[0] == 1 || step[0] == 2) {
                for (int n = 0; n < 16; n++) {
                    tutorialParams[n] = step[n + 3];
                }
                if (tutorialCursor == null) {
                    tutorialCursor = new AnimatedSprite();
                }
                short[] target = tutorialSteps[currentTutorialStep()];
                int type = cells[(target[2] << 3) + target[1]] & 0xff;
                tutorialCursor.setSprite(sprites[8]);
                tutorialCursor.variant = type;
                int x = boardX + target[1] * 30 + 15;
                int originY = boardY;
                int y = target[2] * 30 + originY + 15;
                AnimatedSprite cursor = tutorialCursor;
                cursor.x = x;
                cursor.y = y;
                tutorialCursor.setAnimation(4, -1);
            }
        } else {
            // Past the last step, or at a negative id, the tutorial is marked seen, progress is
            // saved, and the default soft keys return.
            tutorialSeen[tutorialScripts[tutorialIndex][0]] = 1;
            saveProgress(true);
            tutorialIndex = -1;
            setSoftKeys(71);
        }
    }

    /**
     * Ends an active tutorial early the same way, also clears its visuals, and drops a pending
     * cell pick (state 1) back to idle. It does nothing when no tutorial is active.
     */
    private static void endTutorial() {
        if (tutorialIndex != -1) {
            tutorialSeen[tutorialScripts[tutorialIndex][0]] = 1;
            saveProgress(true);
            tutorialIndex = -1;
            setSoftKeys(71);
            clearTutorial();
            if (boardState == 1) {
                boardState = 0;
                stateTimer = 0;
            }
        }
    }

    /**
     * Per-frame idle-board logic, in this order: tutorial tap steps, undo snapshot and completion
     * check after a move, the no-move check, then drag handling or key and touch selection, then
     * the idle hint. Each selection path returns at once, so only one action happens per frame.
     */
    private static void updateBoardInput() {
        int noTutorial;
        if (tutorialIndex >= 0) {
            // A kind 0 tutorial step needs only a completed tap (touchPhase 2) to advance.
            if (touchPhase == 2 && tutorialSteps[currentTutorialStep()][0] == 0) {
                playSound(20);
                advanceTutorial();
                touchPhase = 0;
            }
            noTutorial = 0;
        } else {
            noTutorial = 1;
        }
        selectedIndex = -1;
        comboCount = 0;
        // The snapshot is taken once after a move is flagged. undoTop is incremented before
        // writing, so this path never fills slot 0.
        if (undoPending) {
            // Store a snapshot of the board and counters for undo
            undoTop++;
            for (int cell = 0; cell < 64; cell++) {
                undoBoards[undoTop][cell] = cells[cell];
            }
            undoStats[undoTop][0] = levelScore;
            undoStats[undoTop][1] = movesLeft;
            undoStats[undoTop][2] = movesUsed;
            undoStats[undoTop][3] = bonusPoints;
            undoStats[undoTop][4] = comboPoints;
            undoStats[undoTop][5] = bestCombo;
            undoStats[undoTop][6] = clearedCount;
            undoStats[undoTop][7] = specialCount;
            undoStats[undoTop][8] = bombCount;
            undoStats[undoTop][9] = goalTotal;
            undoStats[undoTop][10] = chainCount;
            undoStats[undoTop][11] = goalStage;
            undoStats[undoTop][12] = goalProgress;
            undoStats[undoTop][13] = goalTarget;
            for (int color = 0; color < 6; color++) {
                undoStats[undoTop][color + 14] = colorGoals[color];
                undoStats[undoTop][color + 20] = colorCounts[color];
            }
            undoCount = undoTop;
            undoPending = false;
            renderBoard(boardLayer);
            // The level counts as cleared only when every one of the 64 cells holds exactly 25 or
            // 26; the first other value stops the scan.
            int cell = 0;
            while (true) {
                int cleared;
                if (cell < 64) {
                    if (cells[cell] == 25 || cells[cell] == 26) {
                        cell++;
                        continue;
                    }
                    cleared = 0;
                } else {
                    cleared = 1;
                }
                if (cleared != 0) {
                    levelComplete = true;
                    showMessage(3, 300, 14, 13);
                    levelsCleared[currentLevel] = 1;
                }
                break;
            }
        }
        // Vibration is tried only when sound is enabled. Any running hint is cleared before the
        // board enters completion state 6.
        if (levelComplete) {
            if (soundEnabled) {
                playVictorySound();
                if (vibrationEnabled) {
                    AnimatedSprite.trigger(1, 10, 1, 100, 3);
                }
            }
            stateTimer = 0;
            if (hintTimer > 0) {
                clearHint();
            }
            setBoardState(6);
            showMessage(3, 300, 14, 13);
            if (gameType == 4) {
                renderBoard(boardLayer);
            }
        } else {
            // With hints disabled, moves are recounted on every frame here; with hints enabled,
            // moveOptions from an earlier count is used.
            if (!hintsEnabled) {
                findMoves();
            }
            // Outside game type 4, no move left or a very long play time sends the board to state
            // 17, which canAcceptInput rejects.
            if (gameType != 4 && hintsEnabled && (moveOptions == 0 || playTime > 1800000) && !levelComplete) {
                setBoardState(17);
                stateTimer = 0;
            } else {
                boolean dragging;
                // Holding the 0x80000 key bit selects drag mode; every switch between modes clears
                // all cell highlights.
                if ((keysHeld & 0x80000) != 0) {
                    dragging = true;
                } else {
                    dragging = false;
                }
                if (dragMode != dragging) {
                    dragMode = dragging;
                    for (int cell = 0; cell < 64; cell++) {
                        highlightCells[cell] = -1;
                    }
                }
                // In drag mode queued keys are thrown away so they cannot replay once drag mode
                // ends.
                if (dragMode) {
                    keyQueueHead = 0;
                    keyQueueCount = 0;
                    handleDrag();
                } else {
                    processKeyQueue();
                    // A touch released sooner than touchLimit on the cursor cell acts as a tap.
                    // During a tutorial it must match a kind 2 step at that column and row. Any
                    // other release restarts touchDuration from touchStart.
                    if (touchPhase == 0 && touchDuration < touchLimit) {
                        int column = touchColumn();
                        int row = touchRow();
                        if (column == cursorCol && row == cursorRow
                                && (noTutorial != 0 || tutorialSteps[currentTutorialStep()][0] == 2 && tutorialSteps[currentTutorialStep()][1] == column && tutorialSteps[currentTutorialStep()][2] == row)) {
                            int index = cursorCol + (cursorRow << 3);
                            int group = cellGroups[index] & 0x3f;
                            // Only a cell in a nonzero group, without the 0x200 block, and while
                            // canSelect allows it, can start a group selection.
                            if (group != 0 && canSelect() && (groupFlags[group] & 0x200) == 0) {
                                int selected = cursorCol + (cursorRow << 3);
                                chainCount = 0;
                                selectedValue = cells[selected];
                                selectedIndex = selected;
                                highlightCells[selected] = -1;
                                // Clears the group's low six bits and sets them to 1.
                                groupFlags[group] &= ~0x3f;
                                groupFlags[group]++;
                                selectGroup(group);
                                stateTimer = 0;
                                // Groups with bits 0x180 go to state 49; others start a normal
                                // selection and remember its column and row.
                                if ((groupFlags[group] & 0x180) != 0) {
                                    boardState = 49;
                                    playSound(26);
                                } else {
                                    beginSelection();
                                    selectedCol = cursorCol;
                                    selectedRow = cursorRow;
                                }
                                markGroup(group, true);
                                return;
                            }
                        } else {
                            touchDuration = touchStart;
                        }
                    }
                    int touchedCell;
                    // Touches above the board top or at x 0 are ignored. The row is (pointerY -
                    // boardY) / 30, so a pointer 95 pixels below the top is row 3.
                    if (isTouching() && inputLock == 0 && pointerX > 0 && pointerY > boardY) {
                        int column = touchColumn();
                        int row = (pointerY - boardY) / 30;
                        // The cursor moves only to an unlocked cell inside boardWidth by
                        // boardHeight. During a tutorial that cell must be the target of a kind 1
                        // step.
                        if (row >= 0 && row <= 7
                                && (noTutorial != 0 || tutorialSteps[currentTutorialStep()][0] == 1 && tutorialSteps[currentTutorialStep()][1] == column && tutorialSteps[currentTutorialStep()][2] == row) && column < boardWidth
                                && column >= 0 && row < boardHeight && row >= 0 && lockedCells[(row << 3) + column] == 0) {
                            cursorCol = column;
                            cursorRow = row;
                            touchedCell = 1;
                        } else {
                            touchedCell = 0;
                        }
                    } else {
                        touchedCell = 0;
                    }
                    int index = cursorCol + (cursorRow << 3);
                    int group = cellGroups[index] & 0x3f;
                    selection: {
                        // The 0x40000 key selects the group under the cursor directly, without the
                        // group-zero and 0x200 checks of the tap path.
                        if ((keysPressed & 0x40000) == 0) {
                            if (group != 0 && (groupFlags[group] & 0x200) == 0) {}
                        } else if (inputLock == 0) {
                            chainCount = 0;
                            selectedValue = cells[index];
                            selectedIndex = index;
                            highlightCells[index] = -1;
                            groupFlags[group] &= ~0x3f;
                            groupFlags[group]++;
                            selectGroup(group);
                            stateTimer = 0;
                            if ((groupFlags[group] & 0x180) != 0) {
                                boardState = 49;
                                playSound(26);
                                break selection;
                            }
                            beginSelection();
                            selectedCol = cursorCol;
                            selectedRow = cursorRow;
                            break selection;
                        }
                        // Keys 0x4020 or a touch that landed on a valid cell pick that cell for
                        // swapping.
                        if (((keysPressed & 0x4020) != 0 || isTouching() && touchedCell != 0) && inputLock == 0) {
                            chainCount = 0;
                            selectedValue = cells[index];
                            selectedIndex = index;
                            highlightCells[index] = -1;
                            if ((selectedValue & 0x10000) != 0) {
                                // Cells with the 0x10000 bit take a special value chosen by level:
                                // level 9 gives (9 - 1) / 4 = 2, then 2 modulo specialValueCount.
                                specialValue = specialValues[(levelNumber - 1) / 4 % specialValueCount];
                            }
                            // Non-short-circuit & means isMovable runs every time. A pick needs a
                            // movable cell, not exactly 25, and no running animations.
                            if (isMovable(selectedValue) & selectedValue != 25 & animatingCount == 0) {
                                int x = boardX + columnOffsets[index & 7];
                                int y = boardY + rowOffsets[index / 8];
                                // The marker is placed only when the cell's drawn offset lies
                                // inside the 240 by 240 board area.
                                if (x >= boardX && x < boardX + 240 && y >= boardY && y < boardY + 240) {
                                    x += 30;
                                    y += 30;
                                    // Snaps to the centre of the cell under the offset: an offset
                                    // of 37 on a board at 0 gives x 67, then 67 - 7 - 15 = 45, the
                                    // centre of column 1.
                                    int markerX = x - (x - boardX) % 30 - 15;
                                    int markerY = y - (y - boardY) % 30 - 15;
                                    if (sprites[8] != null) {
                                        selectionMarker.setSprite(sprites[8]);
                                        AnimatedSprite marker = selectionMarker;
                                        marker.x = markerX;
                                        marker.y = markerY;
                                        selectionMarker.setAnimation(1, 1);
                                    }
                                    // Direction arrows appear only when the pick starts from idle;
                                    // they are placed 30 pixels left, right, above and below,
                                    // given the neighbour's column and row.
                                    if (boardState == 0) {
                                        for (int arrow = 0; arrow < 4; arrow++) {
                                            arrowMarkers[arrow].reset();
                                        }
                                        int col = index & 7;
                                        int row = index / 8;
                                        x -= 15;
                                        y -= 15;
                                        placeArrow(0, col - 1, row, x - 30, y);
                                        placeArrow(1, col + 1, row, x + 30, y);
                                        placeArrow(2, col, row - 1, x, y - 30);
                                        placeArrow(3, col, row + 1, x, y + 30);
                                    }
                                }
                                swapMarker.reset();
                                int type = cells[index] & 0xff;
                                // Types 6 and above share sprite variant 6.
                                sprites[8].setVariant(type >= 6 ? 6 : type);
                                // State 1 waits for a swap target; targetIndex -1 and both swap
                                // flags say that no target is chosen yet.
                                boardState = 1;
                                playSound(25);
                                vibrate(50);
                                stateTimer = 0;
                                targetIndex = -1;
                                swapStarted = false;
                                swapFinished = false;
                                return;
                            }
                        }
                    }
                    // The idle clock counts only outside tutorials.
                    if (tutorialIndex < 0) {
                        stateTimer += GameEngine.frameDelta;
                    }
                    // Over the move limit or with bombs pending, the clamp keeps the clock at or
                    // below 5000, so the idle hint below can never fire.
                    if ((moveCount > moveLimit || pendingBombs > 0) && stateTimer > 5000) {
                        stateTimer = 5000;
                    }
                    // After a long idle time pick a random possible move as hint
                    if (autoHint && stateTimer > 5000) {
                        stateTimer = 0;
                        if (gameType != 4 && hintsEnabled && moveOptions > 0) {
                            int start = abs(random.nextInt()) % 64;
                            for (int offset = 0; offset < 64; offset++) {
                                int cell = start + offset & 0x3f;
                                int firstDirection = abs(random.nextInt()) % 5;
                                for (int attempt = 0; attempt < 5; attempt++) {
                                    int direction = (firstDirection + attempt) % 5;
                                    if ((hintMoves[cell] & 1 << direction) != 0) {
                                        hintTimer = 1600;
                                        hintHorizontal = true;
                                        hintInPlace = false;
                                        hintBonus = 0;
                                        // A forced hint on a cell with a positive score keeps only
                                        // the chosen direction bit and marks a single cell, using
                                        // -1 as the target.
                                        if (forcedHint && hintScores[cell] > 0) {
                                            hintMoves[cell] = 1 << direction;
                                            hintBonus = hintScores[cell];
                                            hintFrom = cell;
                                            hintTo = -1;
                                        } else {
                                            // The direction maps to a pair of cells, from then to:
                                            // bit 0 is the left neighbour to the cell, bit 1 the
                                            // cell to its right neighbour, bits 2 and 3 the
                                            // vertical pairs, and bit 4 the cell itself.
                                            switch (direction + 1) {
                                                case 1:
                                                    hintFrom = cell - 1;
                                                    hintTo = cell;
                                                    break;
                                                case 2:
                                                    hintFrom = cell;
                                                    hintTo = cell + 1;
                                                    break;
                                                case 3:
                                                    hintFrom = cell - 8;
                                                    hintTo = cell;
                                                    hintHorizontal = false;
                                                    break;
                                                case 4:
                                                    hintFrom = cell;
                                                    hintTo = cell + 8;
                                                    hintHorizontal = false;
                                                    break;
                                                case 5:
                                                    hintFrom = cell;
                                                    hintTo = cell;
                                                    hintInPlace = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // Setting both loop counters to their limits ends the
                                        // search after the first hit.
                                        attempt = 5;
                                        offset = 64;
                                    }
                                }
                            }
                        }
                    }
                    // needsRedraw stays set only if it was already set and invalidate also returns
                    // true.
                    redrawLayer = 3;
                    needsRedraw = invalidate(768) & needsRedraw;
                    updateSelection();
                }
            }
        }
    }
}
