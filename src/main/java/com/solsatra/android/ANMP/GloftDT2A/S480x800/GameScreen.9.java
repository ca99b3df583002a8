/*
 * Holds the static state and per-frame routines for an 8x8 board game screen, a wrapping vertical
 * list and the end-of-level bookkeeping. All methods share the static fields, and the 64-entry
 * cell arrays are indexed by row * 8 + column. Touch handlers react only when touchState is 2, and
 * they move the game on through changeState. updateScroll moves and snaps the list offset that
 * drawColumns then draws. updateSpawns and updateEnemies advance timers by
 * GameCanvasBase.frameTime on each call. startLevel does its scoring and saving once per round,
 * because autoPlay2 guards it, and then hands control to updateGame.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.util.Date;
import java.util.Random;

import javax.microedition.androidwrapper.Graphics;

public final class GameScreen extends GameCanvasBase {
    private static Graphics graphics;
    private static String[] strings;
    private static short[] shortTable;
    private static int auxCount;
    private static int auxIndex;
    private static int auxOffset;
    private static int auxLimit;
    private static int frameCounter4;
    private static int hudOffsetY;
    private static int hudOffsetX;
    private static short difficulty3;
    private static boolean inLevel;
    private static int cursorRow2;
    private static int levelIndex2;
    private static int currentLevel;
    private static byte languageIndex;
    private static int bonusPoints;
    private static int startTime2;
    private static int nextDropTime;
    private static int dropAccum;
    private static int idleCounter;
    private static int activeIndex;
    private static int boardX;
    private static int boardY;
    private static int nextState;
    private static int stateTimer;
    private static int elapsedTicks2;
    private static boolean shouldReset;
    private static int turnStamp;
    private static int bonusB;
    private static int bonusA;
    private static int highScoreIndex;
    private static int touchX;
    private static int dragX;
    private static int touchState;
    private static int cellBaseX;
    private static int cellBaseY;
    private static int cellWidth3;
    private static int cellMarginX;
    private static int cellHeight4;
    private static int scrollBase;
    private static int moveCount2;
    private static int scrollAnchor;
    private static boolean hasHint;
    /**
     * Target offset that the snap animation in updateScroll settles on once bonusCount3 has
     * decayed to zero.
     */
    private static int scrollMax;
    /**
     * Remaining signed distance to the snap target, halved on every call to updateScroll.
     */
    private static int bonusCount3;
    private static int animScale;
    private static boolean adsEnabled;
    private static int totalPoints;
    private static int lastSavedScore;
    private static int frameIndex;
    private static int stageDone;
    private static int focusIndex2;
    private static int menuState;
    private static SpriteSheet[] fontSprites;
    private static SpriteSheet[] sprites;
    private static SpriteSheet boardSprite;
    private static short[][][] shortTable3D = null;
    private static SpriteSheet[] spriteSheets = null;
    private static int[] valueTable;
    private static int[] valueTable2;
    private static int workValue0;
    private static int workValue1;
    private static int workValue2;
    private static int workValue3;
    private static int workValue4;
    private static int workValue5;
    private static int workValue6;
    private static int workValue7;
    private static boolean bannerVisible;
    private static int difficulty;
    private static int[][] scoreTable;
    private static byte[] slotTypes;
    private static byte[] blobB;
    private static int scoreTotal;
    private static byte[] achievementFlags;
    private static byte[] bestScores;
    private static int comboCount;
    private static int comboMax;
    private static boolean autoPlay;
    private static int[] colOffsets2;
    private static int[] rowOffsets;
    private static int[] cellFlags3;
    private static byte[] cellBlocked;
    private static int[] cellCost;
    private static byte[] cellDeltaX;
    private static byte[] cellDeltaY;
    private static byte[] cellMarks;
    private static byte[] cellTimer;
    private static boolean hintMode;
    private static boolean gameOver;
    private static boolean isWaiting;
    private static boolean hasAnim;
    private static boolean boardChanged;
    private static int[] cellAnimState;
    private static boolean autoPlay2;
    private static boolean hadHit;
    private static boolean hasShield;
    private static boolean allowPassThrough;
    private static Date[] dates;
    private static int[] highScores;
    private static int activeCount5;
    private static Random random4;
    private static boolean audioReady;
    private static int exitCode2;
    private static int[] frameDurations;
    /**
     * One entry per list row: index 2 and 3 give the base sheet and frame, 4 and 5 an optional
     * second layer, 6 and 7 an optional third; -1 in the sheet slot means the layer is absent.
     */
    private static int[][] layoutRows;
    private static int columnCount;

    /**
     * Drag-scrolls the list while a drag is active, then eases the offset onto a whole row. The
     * offset is wrapped into 0..moveCount2 by a single add or subtract, so a jump larger than one
     * full period would stay out of range.
     */
    private static void updateScroll() {
        // A drag can start only when adsEnabled is false and the pointer is inside a horizontally
        // centred box of width cellMarginX, starting at cellBaseY with height cellWidth3.
        if (!adsEnabled) {
            int cx = (480 - cellMarginX) >> 1;
            int cy = cellBaseY;
            int cw = cellMarginX;
            int ch = cellWidth3;
            if (isPointerInside(cx, cy, cw, ch)) {
                hasHint = true;
                scrollAnchor = scrollBase;
            }
        }

        if (hasHint) {
            // The offset follows the finger from the value saved at drag start, so moving touchX
            // 30 pixels past dragX lowers scrollBase by 30.
            scrollBase = scrollAnchor - (touchX - dragX);
            if (scrollBase < 0) {
                scrollBase += moveCount2;
            } else if (scrollBase >= moveCount2) {
                scrollBase -= moveCount2;
            }
        } else if (bonusCount3 != 0) {
            // The eased value is set before halving, so with scrollMax 200 and bonusCount3 30 the
            // offsets run 230, 215, 207, 203, 201 and then exactly 200. Java division truncates
            // toward zero, so a negative remainder also reaches zero.
            scrollBase = scrollMax + bonusCount3;
            bonusCount3 /= 2;
            if (bonusCount3 == 0) {
                scrollBase = scrollMax;
            }
            if (scrollBase < 0) {
                scrollBase += moveCount2;
            } else if (scrollBase >= moveCount2) {
                scrollBase -= moveCount2;
            }
        }

        // Snap to grid
        if (touchState == 2) {
            hasHint = false;
            // With cellHeight4 100 and scrollBase 230, side is 30: below half a row, so the target
            // is 200 and the start offset +30. At 270 the target is 300 and the offset is -30. The
            // offset itself does not change until the next call.
            int side = scrollBase % cellHeight4;
            if (side != 0) {
                if (side < cellHeight4 >> 1) {
                    scrollMax = (scrollBase / cellHeight4) * cellHeight4;
                    bonusCount3 = side;
                } else {
                    scrollMax = (scrollBase / cellHeight4) * cellHeight4 + cellHeight4;
                    bonusCount3 = -(cellHeight4 - side);
                }
            }
        }

        // Rounds to the nearest row: (230 + 50) / 100 gives row 2. An index past the last row
        // wraps to 0.
        animScale = (scrollBase + (cellHeight4 >> 1)) / cellHeight4;
        if (animScale >= columnCount) {
            animScale = 0;
        }
    }

    /**
     * Draws the wrapping list. Row 0 is centred at y = 240 - scrollBase, and each row is
     * cellHeight4 tall.
     */
    private static void drawColumns() {
        int halfH = cellHeight4 >> 1;
        int drawY = 240 - scrollBase;

        // Walk back to the first row that reaches the top of the screen, wrapping the index
        int startIdx = 0;
        // Steps upward until a row's bottom edge is at or above the top of the screen. The index
        // wraps backward to the last row, so drawing can start partway through the list.
        while (drawY + halfH > 0) {
            drawY -= cellHeight4;
            startIdx--;
            if (startIdx < 0) {
                startIdx = columnCount - 1;
            }
        }
        // Steps forward again to the first row whose bottom edge is not above the screen.
        while (drawY + halfH < 0) {
            drawY += cellHeight4;
            startIdx++;
        }
        while (startIdx >= columnCount) {
            startIdx -= columnCount;
        }

        // Draws rows until a row's top edge reaches 480, wrapping the index after the last row so
        // the list repeats without a gap.
        while (drawY - halfH < 480) {
            int[] col = layoutRows[startIdx];
            spriteSheets[col[2]].drawFrame(graphics, col[3], drawY, cellBaseX, 0, 0, 0);
            if (col[4] != -1) {
                spriteSheets[col[4]].drawFrame(graphics, col[5], drawY, cellBaseX, 0, 0, 0);
                // The third layer is checked only inside the second, so a third layer with no
                // second is never drawn.
                if (col[6] != -1) {
                    spriteSheets[col[6]].drawFrame(graphics, col[7], drawY, cellBaseX, 0, 0, 0);
                }
            }
            drawY += cellHeight4;
            startIdx++;
            if (startIdx >= columnCount) {
                startIdx = 0;
            }
        }
    }

    /**
     * Blinks the label: it is drawn when frameCounter4 & 7 is 0 to 5 and hidden on 6 and 7, so it
     * shows six frames of every eight.
     */
    private static void drawBonusLabel() {
        if ((frameCounter4 & 7) < 6) {
            if (difficulty == 10) {
                fontSprites[1].drawString(graphics, strings[75], 240, hudOffsetX + hudOffsetY, 33);
            } else {
                fontSprites[0].drawString(graphics, strings[75], 240, hudOffsetX + hudOffsetY, 33);
            }
        }
    }

    /**
     * Intro sequence driven by stateTimer. The first call sets it to 29 and then raises it to 30.
     * It stays at 30 while updateCells(15360, false) returns true. Once that returns false it
     * counts from 31 to 37, and at 37 it marks all 64 cells with anim state 2 and switches to
     * state 20.
     */
    private static void updateIntro() {
        if (stateTimer == 0) {
            playSound2(23);
        }
        // In hint mode the intro is skipped and the state goes straight to 4.
        if (hintMode) {
            changeState(4);
        } else {
            if (stateTimer == 0) {
                stateTimer = 29;
            }
            if (stateTimer == 30) {
                if (!updateCells(15360, false)) {
                    stateTimer++;
                }
            } else {
                stateTimer++;
                if (stateTimer >= 37) {
                    for (int i = 0; i < 64; i++) {
                        cellAnimState[i] = 2;
                    }
                    changeState(20);
                    stateTimer = 0;
                    focusIndex2 = -1;
                    menuState = -1;
                }
            }
        }
    }

    /**
     * On a touch in state 2, plays the click sound, returns to state 0 and clears the touch and
     * timer so the same touch is not handled twice.
     */
    private static void resetToMenu() {
        if (touchState == 2) {
            playSound2(19);
            changeState(0);
            touchState = 0;
            stateTimer = 0;
        }
    }

    /**
     * End-of-round bookkeeping. Because autoPlay2 is set at once, everything in this block runs
     * one time, even if the method is called every frame until autoPlay2 is cleared elsewhere.
     * After that, every call only sets stateTimer and nextState and calls updateGame.
     */
    private static void startLevel() {
        if (!autoPlay2) {
            paintUnitIcons(bannerVisible);
            autoPlay2 = true;
            startTime2 = GameCanvasBase.totalElapsed;
            bannerVisible = true;
            bonusPoints = 25600;

            // Level numbers 6, 16, ... 76 each pass a different power-of-two flag to showScreen.
            if (inLevel) {
                switch (currentLevel) {
                    case 6: showScreen(32); break;
                    case 16: showScreen(64); break;
                    case 26: showScreen(128); break;
                    case 36: showScreen(256); break;
                    case 46: showScreen(512); break;
                    case 56: showScreen(1024); break;
                    case 66: showScreen(2048); break;
                    case 76: showScreen(4096); break;
                }
            }

            if (!boardChanged && hasAnim && !autoPlay) {
                showScreen(1048576);
            }

            // Checks whether every other level that isSpecialTile2 accepts already has flag 2. The
            // current level is skipped because it gets flag 2 further down.
            boolean alLUnlocked = true;
            for (int i = 0; i < 120; i++) {
                if (i != currentLevel && achievementFlags[i] != 2 && isSpecialTile2(i)) {
                    alLUnlocked = false;
                    break;
                }
            }
            if (alLUnlocked) {
                showScreen(2097152);
            }

            // In autoPlay only a tenth of the saved score counts toward the total, so 1234 adds
            // 123.
            if (autoPlay) {
                lastSavedScore /= 10;
            }
            totalPoints += lastSavedScore;

            updateRating();
            updateUnlocks();

            if (!autoPlay) {
                if (languageIndex > bestScores[currentLevel]) {
                    bestScores[currentLevel] = languageIndex;
                }
                if (!autoPlay) {
                    achievementFlags[currentLevel] = 2;
                }
                if (inLevel && !autoPlay) {
                    if (slotTypes[cursorRow2] == 0 || slotTypes[cursorRow2] == 3) {
                        slotTypes[cursorRow2] = 1;
                    }
                    if (blobB[cursorRow2] == 0) {
                        blobB[cursorRow2] = 1;
                    }
                    // After a level number ending in 6, comboMax becomes (levelIndex2 + 1) * 10
                    // unless it is already 76. After any other level it becomes the next level
                    // number.
                    if (currentLevel % 10 == 6) {
                        if (comboMax != 76) {
                            comboMax = (levelIndex2 + 1) * 10;
                        }
                    } else {
                        comboMax = currentLevel + 1;
                    }
                }
                if (comboCount > 120) {
                    comboCount = 120;
                }
            }

            // Inserts elapsedTicks2 into the five-entry table, which is sorted from highest to
            // lowest. With {50, 40, 30, 20, 10} and 35, pos is 2, entries 2 and 3 shift down, 10
            // drops out, and the result is {50, 40, 35, 30, 20}. An equal score does not displace
            // an entry. highScoreIndex is -1 when nothing is inserted.
            if (autoPlay) {
                int elapsed = elapsedTicks2;
                int pos = 5;
                int rank = -1;
                for (int i = 0; i < 5; i++) {
                    if (elapsed > highScores[i]) {
                        pos = i;
                        break;
                    }
                }
                if (pos < 5) {
                    for (int i = 4; i != pos; i--) {
                        dates[i] = dates[i - 1];
                        highScores[i] = highScores[i - 1];
                    }
                    dates[pos] = new Date();
                    highScores[pos] = elapsed;
                    rank = pos;
                }
                highScoreIndex = rank;
            }

            // Keeps the best value ever seen for each of the three per-level stats.
            scoreTable[currentLevel][0] = elapsedTicks2 > scoreTable[currentLevel][0] ? elapsedTicks2 : scoreTable[currentLevel][0];
            scoreTable[currentLevel][1] = bonusA > scoreTable[currentLevel][1] ? bonusA : scoreTable[currentLevel][1];
            scoreTable[currentLevel][2] = bonusB > scoreTable[currentLevel][2] ? bonusB : scoreTable[currentLevel][2];

            // The test uses stateTimer as it was on entry, before it is overwritten after this
            // block.
            if (stateTimer == 0) {
                if (inLevel) {
                    scoreTotal += elapsedTicks2;
                }
                updateRating();
            }

            // Completing level 76 in a level clears autoPlay and comboMax and saves, before the
            // general save that follows.
            if (inLevel && currentLevel == 76) {
                inLevel = true;
                autoPlay = false;
                comboMax = 0;
                persistState(true);
            }

            persistState(true);
        }

        // Set outside the guard, so every call leaves nextState at 4 and stateTimer at 1 or 0
        // depending on hasShield.
        stateTimer = hasShield ? 1 : 0;
        nextState = 4;
        updateGame();
    }

    /**
     * Enters state 51, stops all sound and, when audio is ready, plays one sound. Each
     * total-points threshold is checked on its own, so a high total can trigger all three
     * showScreen flags in one call.
     */
    private static void finishLevel() {
        changeState(51);
        SoundManager.stopAll();
        exitCode2 = 0;
        if (audioReady) {
            SoundManager.playSound(1, 9, 1, 100, 3);
        }
        // When difficulty3 is 1, unblocks every cell whose low byte in cellFlags3 is below 6.
        if (difficulty3 == 1) {
            for (int i = 0; i < 64; i++) {
                int cf7 = (cellFlags3[i] & 255);
                if (cf7 < 6) {
                    cellBlocked[i] = 0;
                }
            }
        }
        if (totalPoints >= frameDurations[28]) {
            showScreen(4);
        }
        if (totalPoints >= frameDurations[58]) {
            showScreen(8);
        }
        if (totalPoints >= frameDurations[98]) {
            showScreen(16);
        }
    }

    /**
     * Runs one spawn per scheduled drop time that dropAccum has passed. Each drop pushes the next
     * one 20 to 79 time units later, and dropAccum is never reset, so both values only grow.
     */
    private static void updateSpawns() {
        dropAccum += GameCanvasBase.frameTime;
        while (dropAccum > nextDropTime) {
            int prev = nextDropTime;
            int rand = random4.nextInt();
            if (rand < 0) rand = -rand;
            nextDropTime = prev + (rand % 60 + 20);

            // A cell is eligible unless its low byte is 25, 26, 31 or 32, or it is blocked without
            // a mark.
            int emptyCount = 0;
            for (int i = 0; i < 64; i++) {
                int cf8 = (cellFlags3[i] & 255);
                if (cf8 != 26 && cf8 != 25 && (cellBlocked[i] == 0 || cellMarks[i] != 0) && cf8 != 31 && cf8 != 32) {
                    emptyCount++;
                }
            }

            if (emptyCount > 0) {
                hadHit = true;
                // Scales bonusPoints by (n - 1) / n for n eligible cells: 25600 with 4 cells
                // becomes 19200, and taking the last cell makes it 0.
                bonusPoints = bonusPoints * (emptyCount - 1) / emptyCount;

                int rand2 = random4.nextInt();
                if (rand2 < 0) rand2 = -rand2;
                int spawnPos = rand2 % 64;
                int cf42 = (cellFlags3[spawnPos] & 255);

                // Linear probe forward from a random cell, wrapping past cell 63 back to 0. It
                // ends because at least one eligible cell exists.
                while (cf42 == 26 || cf42 == 25 || (cellBlocked[spawnPos] != 0 && cellMarks[spawnPos] == 0) || cf42 == 31 || cf42 == 32) {
                    spawnPos++;
                    spawnPos &= 63;
                    cf42 = (cellFlags3[spawnPos] & 255);
                }

                if (spawnPos >= 8) {
                    int rowCF = (cellFlags3[spawnPos - 8] & 255);
                    // Climbs one row (8 cells) at a time while the cell above is not of type 25,
                    // 26, 31 or 32 and the current cell is open, stopping at row 0.
                    while (spawnPos >= 8 && rowCF != 25 && rowCF != 26 && (cellBlocked[spawnPos] == 0 || cellMarks[spawnPos] != 0) && rowCF != 31 && rowCF != 32) {
                        spawnPos -= 8;
                        if (spawnPos < 8) break;
                        rowCF = (cellFlags3[spawnPos - 8] & 255);
                    }
                }

                int col = spawnPos & 7;
                int row = spawnPos / 8;
                // Cells are 60 pixels square, so adding 30 gives the cell centre: column 2, row 3
                // maps to boardX + 150, boardY + 210.
                int px = boardX + col * 60 + 30;
                int py = boardY + row * 60 + 30;

                drawSpriteSet(3, px, py, cf42, 0, -1, -1);

                // Types below 6 draw from the board sheet with that type. Higher types use sheet 3
                // and face left or right according to bit 4096 of the cell's flags.
                if (cf42 < 6) {
                    int r3 = random4.nextInt();
                    if (r3 < 0) r3 = -r3;
                    int atlas = r3 % 20;
                    drawSpriteFrame(boardSprite, px, py, 0, 1, true, atlas, cf42);
                } else {
                    int isRight = cellFlags3[spawnPos] & 4096;
                    int flip = isRight != 0 ? 0 : 1;
                    SpriteSheet heroSheet = sprites[3];
                    int r4 = random4.nextInt();
                    if (r4 < 0) r4 = -r4;
                    int atlas2 = r4 % 20;
                    drawSpriteFrame(heroSheet, px, py, flip, 1, true, atlas2, -1);
                }

                // Marks the chosen cell as type 25, which later scans treat as occupied.
                cellFlags3[spawnPos] = 25;
                cellMarks[spawnPos] = 0;
                cellTimer[spawnPos] = 0;

                // Taking the last open cell restarts the idle countdown that leads to state 46.
                if (emptyCount == 1) {
                    idleCounter = 0;
                }
                continue;
            }

            // emptyCount == 0
            if (idleCounter >= 1500) {
                if (activeCount5 == 0) {
                    hadHit = false;
                    changeState(46);
                    stateTimer = 0;
                }
                continue;
            } else {
                // Otherwise each marked cell gets a sheet-23 effect at its row and column offsets
                // and is unmarked. The break means the idle counter grows by at most one frame per
                // call.
                for (int i = 0; i < 64; i++) {
                    if (cellMarks[i] > 0) {
                        int capX = boardX + colOffsets2[i & 7];
                        int capY = boardY + rowOffsets[i / 8];
                        SpriteSheet capSheet = sprites[23];
                        addCell(capSheet, capX, capY, 1, 1, false, 0, allowPassThrough ? 1 : 0, 0, 0);
                        cellMarks[i] = 0;
                    }
                }
                idleCounter += GameCanvasBase.frameTime;
            }
            break;
        }
    }

    /**
     * Retry on touch: clears the game-over flag, resets the selection, enters state 8 and saves.
     * The scroll window is then set from the last saved score and the rest of the total minus
     * calcBonus for the active index.
     */
    private static void restartLevel() {
        if (touchState == 2) {
            playSound2(19);
            touchState = 0;
            gameOver = false;
            isWaiting = true;
            resetSelection();
            changeState(8);
            focusIndex2 = -1;
            menuState = -1;
            persistState(true);
            setScrollWindow(lastSavedScore, totalPoints - lastSavedScore - calcBonus(activeIndex));
            stageDone = frameIndex;
        }
    }

    private static void requestReset() {
        if (shouldReset) {
            turnStamp = 1;
        }
    }

    /**
     * Advances per-cell countdowns in cellCost. Thresholds at 800, 600, 350 and 200 split each
     * countdown into phases. Crossing a threshold calls stepUnitPosition, and the argument depends
     * on whether |dx| + |dy| is above 2. Returns true when any cell's countdown was positive at
     * the start of the call.
     */
    private static boolean updateEnemies() {
        boolean updated = false;
        for (int i = 0; i < 64; i++) {
            if (cellCost[i] > 0) {
                // Example: 810 minus a frame of 50 gives 760, crossing 800; a unit three cells
                // away steps with argument 4. A single long frame from above 800 to 200 or below
                // makes only this threshold's step plus the final one, skipping the middle phases.
                if (cellCost[i] > 800) {
                    cellCost[i] -= GameCanvasBase.frameTime;
                    if (cellCost[i] <= 800) {
                        int dx = cellDeltaX[i];
                        if (dx < 0) dx = -dx;
                        int dy = cellDeltaY[i];
                        if (dy < 0) dy = -dy;
                        if (dx + dy > 2) {
                            stepUnitPosition(i, false, 4);
                        } else {
                            stepUnitPosition(i, false, 10);
                        }
                    }
                    if (cellCost[i] <= 200) {
                        stepUnitPosition(i, true, 1);
                        updated = true;
                        continue;
                    }
                } else if (cellCost[i] > 600) {
                    cellCost[i] -= GameCanvasBase.frameTime;
                    if (cellCost[i] <= 600) {
                        int dx = cellDeltaX[i];
                        if (dx < 0) dx = -dx;
                        int dy = cellDeltaY[i];
                        if (dy < 0) dy = -dy;
                        if (dx + dy > 2) {
                            stepUnitPosition(i, true, 7);
                        } else {
                            stepUnitPosition(i, true, 1);
                        }
                    }
                    if (cellCost[i] <= 200) {
                        stepUnitPosition(i, true, 1);
                        updated = true;
                        continue;
                    }
                } else if (cellCost[i] > 350) {
                    cellCost[i] -= GameCanvasBase.frameTime;
                    if (cellCost[i] <= 350) {
                        int dx = cellDeltaX[i];
                        if (dx < 0) dx = -dx;
                        int dy = cellDeltaY[i];
                        if (dy < 0) dy = -dy;
                        // Between 600 and 350 only far units step; near units do nothing at this
                        // threshold.
                        if (dx + dy > 2) {
                            stepUnitPosition(i, false, 5);
                        }
                    }
                    if (cellCost[i] <= 200) {
                        stepUnitPosition(i, true, 1);
                        updated = true;
                        continue;
                    }
                } else if (cellCost[i] > 200) {
                    cellCost[i] -= GameCanvasBase.frameTime;
                    // At the 200 threshold only far units get the final step. Near units reach the
                    // last phase without a step call.
                    if (cellCost[i] <= 200) {
                        int dx = cellDeltaX[i];
                        if (dx < 0) dx = -dx;
                        int dy = cellDeltaY[i];
                        if (dy < 0) dy = -dy;
                        if (dx + dy > 2) {
                            stepUnitPosition(i, true, 1);
                            updated = true;
                            continue;
                        }
                    }
                } else {
                    // At 200 or below the countdown only runs down, with no further steps, until
                    // it is no longer positive.
                    cellCost[i] -= GameCanvasBase.frameTime;
                }
                updated = true;
            }
        }
        return updated;
    }

}
