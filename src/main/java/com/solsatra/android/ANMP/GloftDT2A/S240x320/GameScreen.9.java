/*
 * Rebuilds the 8x8 match board for a new level and resets the session state held in static fields
 * shared with the GameEngine methods. resetGame shuffles the colour order, clears counters, actors
 * and per-cell arrays, then fills the grid from the level layout or with random colours. It then
 * strips ready-made matches, and on random boards rerolls, until a move exists. After that it lays
 * out cell positions, the drop-in animation, power-ups, tips, status text and HUD metrics. Cells
 * are indexed as (row << 3) + col throughout.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;
import java.util.Random;

import javax.microedition.androidwrapper.y;

/**
 * All state lives in static fields, so only one board exists at a time and the methods below read
 * and write it directly, with no instance.
 */
public final class GameScreen extends GameEngine {
    private static y mainGraphics;
    private static y backGraphics2;
    private static int hudIntroDistance;
    private static int hudSlotA;
    private static int hudSlotB;
    private static int hudSlotC;
    private static int hudSlotF;
    private static int hudSlotD;
    private static int hudSlotE;
    private static boolean hudIntroFlag;
    private static int boardCols2;
    private static int boardRows;
    private static int boardPixelWidth;
    private static int boardPixelHeight;
    private static int boardHalfWidth;
    private static int levelIndex;
    private static short gameMode2;
    private static int pickupCount;
    private static int cellCount2;
    private static int bonusState;
    private static SoundMixer[] actors;
    private static int pathStartX;
    private static int alarmTimer;
    private static SoundMixer cursor;
    private static SoundMixer cursorSprite;
    private static int idleTicks;
    private static int boardX;
    private static int actorCount;
    private static int comboCount2;
    private static int bonusCounter;
    private static int effectTicks;
    private static int frameDelay;
    private static int lastLevelKey;
    private static int pendingB;
    private static int fadeLevel;
    private static int bonusX;
    private static int bonusY;
    private static int scoreTimer;
    private static int originX;
    private static int originY;
    private static int gameState;
    private static int lastGameState;
    private static int stateTicks;
    private static boolean gameOver;
    private static boolean redraw;
    private static int animFrameA;
    private static int animFrameB;
    private static int secondInterval;
    private static boolean hintActive;
    private static int counter;
    private static int comboA;
    private static int comboB;
    private static int dragStartCol;
    private static int dragStartRow;
    private static int moveCounter;
    private static int startCell;
    private static int cursorRow2;
    private static int cellStepY;
    private static int moveCount;
    private static int cellsCleared;
    private static int lastKey2;
    private static int lifeB;
    private static int countA;
    private static int countB;
    private static int accumulatedScore;
    private static boolean isMoving;
    private static int matchCount;
    private static int timerA;
    private static int timerB;
    private static int timerC;
    private static int currentBestScore;
    private static int statusDelay;
    private static boolean hasSpecialMove;
    private static int bonusTotal;
    private static int countC;
    private static int effectTimerB;
    private static int effectTimerC;
    private static int effectTimerD;
    private static int maxTileValue;
    private static int bonusValue;
    private static int chainTotal;
    private static boolean boardDirty;
    private static boolean bonusFlag;
    private static int highlightX;
    private static int effectPending;
    private static int bonusScore;
    private static int currentLevel3;
    private static int subState;
    private static int counter3 = 0;
    private static int[] layerIds = null;
    private static int delayTicks = 40;
    private static int centerX;
    private static int centerY;
    private static int menuIndex;
    private static int[] animFrames;
    private static int[] animTimes;
    private static int[] animFlags;
    private static int loadStep;
    private static int[] itemTypes;
    private static int frameStepB;
    private static boolean randomBoard;
    private static int[] cellIds;
    private static int levelNumber;
    private static int[] entityHealth;
    private static int[] colOffsets2;
    private static int[] rowOffsets;
    private static int boardCols;
    private static int rows;
    /**
     * Per-cell tile type for the 64 cells, indexed (row << 3) + col; type 25 is written for cells
     * outside the board or removed during match stripping.
     */
    private static int[] cellTypes3;
    private static int[] cellDirty;
    /**
     * Besides its name, resetGame reuses this array as a per-cell marker that sums the cellDirty
     * marks of every match found in one pass.
     */
    private static int[] entityVelY;
    private static int[] animDelay2;
    private static int[] cellPowerup;
    private static byte[] cellBlocked;
    private static byte[] cellClearPending;
    private static byte[] cellSpin;
    private static byte[] cellFrozen;
    private static byte[] cellExplodeFlags;
    private static byte[] cellGroup;
    private static int[] cellCounter;
    private static int[] cellSpeeds;
    private static byte[] cellMarks;
    private static int[] cellTarget;
    private static int[] cellBlend;
    private static SoundMixer animator;
    private static SoundMixer playerSprite;
    private static byte[] bubbleKinds;
    private static int[] bubbleDelays;
    private static boolean isAiMode;
    private static SoundMixer cursorSprite2;
    private static SoundMixer[] animalSprites;
    private static boolean animating2;
    private static boolean busy;
    private static boolean chainEnabled;
    private static boolean hasLockedCell;
    private static boolean canMove;
    private static boolean pausePending;
    private static boolean resumePending;
    private static int[] cellTypeMirror;
    private static int[] cellMoveState;
    /**
     * Cell positions are kept in fixed point with 8 fractional bits, so a pixel value p is stored
     * as p << 8.
     */
    private static int[] cellPosX;
    private static int[] cellPosY;
    private static int[] gridPosX;
    private static int[] gridPosY;
    private static int comboCount3;
    private static boolean hasHint;
    private static boolean hasBonus;
    private static boolean hasCombo;
    private static boolean autoShuffle;
    private static boolean isReplay;
    private static boolean hasChallenge;
    private static boolean fixedLayout;
    private static boolean fixedGoals;
    private static boolean hasPickup;
    private static boolean fullscreen;
    private static boolean fillMode;
    private static boolean hasKey;
    private static boolean hasTrap;
    private static boolean hasBeacon;
    private static boolean hasSound;
    private static boolean hasVibrate;
    private static int[] textBounds;
    private static int colorCount;
    private static boolean hintFlag;
    private static int hintCount;
    private static int[] slotBuffer;
    private static boolean mapHidden;
    private static String statusText;
    /**
     * Maps a random pick in 0..colorCount-1 to an actual colour, so random boards draw colours in
     * a shuffled order; needs at least six entries.
     */
    private static int[] colorPermutation;
    /**
     * Per-colour tile tallies; resetGame indexes them by type % colorCount, resetColorCounts by
     * the type's low byte.
     */
    private static int[] typeCounts;
    private static int[] colorBuckets;
    private static int[] colorStarts;
    private static int[] colorEnds;
    private static int bestScore2;
    private static int scoreDelta;
    private static int bubbleCount;
    private static int startMinutes;
    /**
     * Source of every random choice below; it must exist before resetGame runs.
     */
    private static Random random2;

    /**
     * Resets the session and builds a new board; the order of steps matters because later steps
     * read arrays cleared or filled by earlier ones.
     */
    private static void resetGame() {
        // Shuffle the order in which colours are picked for random boards.
        for (int i = 0; i < 6; i++) {
            colorPermutation[i] = i;
        }
        for (int i = 0; i < 100; i++) {
            // absValue keeps the index non-negative, so each pick is 0..5; 100 random swaps of two
            // entries mix the identity order.
            int first = absValue(random2.nextInt()) % 6;
            int second = absValue(random2.nextInt()) % 6;
            int swap = colorPermutation[first];
            colorPermutation[first] = colorPermutation[second];
            colorPermutation[second] = swap;
        }
        System.gc();
        startMinutes = 0;
        startCell = -1;
        cursorRow2 = -1;
        autoShuffle = false;
        isReplay = false;
        syncRecordStore(true);
        highlightX = -1;
        effectPending = -1;
        // When subState is 17 the previous lastKey2 is kept across the reset.
        if (subState != 17) {
            lastKey2 = -1;
        }
        cellsCleared = 0;
        scoreDelta = 0;
        currentLevel3 = 0;
        maxTileValue = 0;
        bonusValue = 0;
        chainTotal = 0;
        comboCount3 = 0;
        hasSpecialMove = false;
        hasHint = false;
        hasBonus = false;
        hasCombo = false;
        busy = false;
        animating2 = false;
        hasLockedCell = false;
        canMove = true;
        bonusScore = 0;
        bonusState = -1;
        lastLevelKey = 0;
        pendingB = -1;
        // countA and lifeB both start from pickupCount.
        countA = lifeB = pickupCount;
        frameDelay = 30;
        // Runs before actorCount is zeroed so every live actor is reset, and bubbleCount drops
        // once for each actor of bubble kind 1, keeping it in step with the actors removed.
        for (int i = 0; i < actorCount; i++) {
            if (bubbleKinds[i] == 1) {
                bubbleCount--;
            }
            actors[i].reset();
            bubbleDelays[i] = 0;
        }
        actorCount = 0;
        playerSprite.setSource(null);
        animator.setSource(null);
        pathStartX = -1;
        alarmTimer = -1;
        cursor.reset();
        cursorSprite2.reset();
        for (int i = 0; i < 4; i++) {
            animalSprites[i].reset();
        }
        cursorSprite.reset();
        for (int i = 0; i < 64; i++) {
            slotBuffer[i] = 0;
        }
        dragStartCol = -1;
        dragStartRow = -1;
        comboB = 0;
        // Random value in 14000..16999.
        comboA = absValue(random2.nextInt()) % 3000 + 14000;
        moveCounter = 0;
        accumulatedScore = 0;
        isMoving = false;
        resetColorCounts();
        gameOver = false;
        redraw = false;
        // The board is always 8x8 here, so the view offset is set to the centre cell (4, 4).
        boardCols = 8;
        rows = 8;
        setViewOffset(boardCols / 2, rows / 2);
        boardDirty = true;
        counter = 0;
        comboCount2 = 0;
        boardX = -1;
        animFrameA = 0;
        animFrameB = 0;
        hintActive = true;
        secondInterval = 14;
        moveCount = 0;
        currentBestScore = bestScore2;
        scoreTimer = 0;
        hasSound = false;
        hasVibrate = false;
        bonusCounter = 0;
        bonusX = 0;
        bonusY = 0;
        effectTicks = 0;
        fadeLevel = -1;
        pausePending = false;
        resumePending = false;
        timerA = 5000;
        timerB = 5000;
        timerC = 5000;
        frameStepB = 0;
        mapHidden = false;
        isAiMode = false;
        bonusFlag = false;
        counter = 0;
        colorCount = 6;
        stateTicks = 0;
        changeState(53);
        enterState(false);
        resetBoard();
        // An empty power-up slot is -1; the power-up placement further down only fills cells still
        // holding -1.
        for (int i = 0; i < 64; i++) {
            cellPowerup[i] = -1;
            cellBlocked[i] = 0;
            cellClearPending[i] = 0;
            cellMarks[i] = 0;
            cellFrozen[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            typeCounts[i] = 0;
        }
        // Fill the board, either from the level layout or with random colours.
        int index = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++, index++) {
                // A cell is generated when it lies inside the board and, in fixed layout or fixed
                // goals mode, only when its level id is 31; for example with fixedGoals set and
                // cellIds[index] == 5 the cell gets type 25.
                if (col < boardCols && row < rows && (!(fixedLayout | fixedGoals) || cellIds[index] == 31)) {
                    if (cellPowerup[index] == 26) {
                        cellTypes3[index] = 26;
                    } else {
                        if (randomBoard) {
                            cellTypes3[index] = colorPermutation[absValue(random2.nextInt()) % colorCount];
                        } else {
                            cellTypes3[index] = cellIds[index];
                        }
                        // Tallies the colour of each generated tile so the counts match the filled
                        // board.
                        typeCounts[cellTypes3[index] % colorCount]++;
                    }
                } else {
                    cellTypes3[index] = 25;
                }
                // && binds tighter than ||, so a cell is blocked when it is in group 0 of a fixed
                // layout, or whenever its level id is 32 or 31.
                if (fixedLayout && cellGroup[index] == 0 || cellIds[index] == 32 || cellIds[index] == 31) {
                    cellBlocked[index] = 1;
                }
            }
        }
        // Remove ready-made matches and refill until the board has a possible move.
        while (true) {
            // Markers start at zero on each pass so only matches from this pass are removed.
            for (int i = 0; i < 64; i++) {
                entityVelY[i] = 0;
            }
            matchCount = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < boardCols; col++) {
                    // Cells already marked by an earlier match are skipped; each match found adds
                    // cellStepY to matchCount and merges its cellDirty marks into the markers.
                    if (entityVelY[(row << 3) + col] == 0 && tryActivateTile(col, row, false, false)) {
                        matchCount += cellStepY;
                        for (int i = 0; i < 64; i++) {
                            entityVelY[i] += cellDirty[i];
                        }
                    }
                }
            }
            for (int i = 0; i < 64; i++) {
                // Every marked cell except type 24 is removed: its colour tally drops and it
                // becomes type 25.
                if (entityVelY[i] != 0 && (cellTypes3[i] & 0xff) != 24) {
                    typeCounts[cellTypes3[i] % colorCount]--;
                    cellTypes3[i] = 25;
                }
            }
            // Only free-form boards let tiles settle into the emptied cells; fixed boards keep
            // their gaps.
            if (!(fixedLayout | fixedGoals)) {
                settleColumns();
            }
            // On free-form boards the pass repeats until settling creates no new match; fixed
            // boards do a single pass.
            if (matchCount != 0 && !(fixedLayout | fixedGoals)) {
                continue;
            }
            // computeHints sets hintCount, the number of possible moves, which decides whether the
            // board is kept.
            computeHints();
            // A random board with no possible move gets all 64 cells rerolled and goes through the
            // loop again.
            if (hintCount == 0 && randomBoard) {
                int refillIndex = 0;
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++, refillIndex++) {
                        cellTypes3[refillIndex] = colorPermutation[absValue(random2.nextInt()) % colorCount];
                    }
                }
            }
            if (hintCount != 0 || fixedLayout | fixedGoals) {
                break;
            }
        }
        // Both current and target positions start on the grid, e.g. colOffsets2[col] == 60 gives
        // 15360.
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int cell = (row << 3) + col;
                cellPosX[cell] = colOffsets2[col] << 8;
                cellPosY[cell] = rowOffsets[row] << 8;
                gridPosX[cell] = colOffsets2[col] << 8;
                gridPosY[cell] = rowOffsets[row] << 8;
            }
        }
        for (int i = 0; i < 16; i++) {
            entityHealth[i] = -1;
        }
        cellCount2 = 0;
        for (int i = 0; i < 64; i++) {
            cellTypeMirror[i] = cellTypes3[i];
            cellMoveState[i] = 2;
            animDelay2[i] = 0;
            cellExplodeFlags[i] = 0;
            cellCounter[i] = 0;
            cellSpeeds[i] = 0;
            cellTarget[i] = -1;
            // Counts playable cells, excluding types 25 and 28; a fixed layout is judged by its
            // level ids, any other board by the generated types.
            if (!fixedLayout && cellTypes3[i] != 25 && cellTypes3[i] != 28 || fixedLayout && cellIds[i] != 25 && cellIds[i] != 28) {
                cellCount2++;
            }
            // A reset from state 17 keeps the existing spin and blend values, chainEnabled and
            // idleTicks.
            if (gameState != 17) {
                cellSpin[i] = 1;
                cellBlend[i] = 0;
                chainEnabled = fixedLayout | fixedGoals;
                idleTicks = 0;
            }
        }
        // Group merging runs only in fill mode and not from state 17.
        if (gameState != 17 && fillMode) {
            mergeGroups(true);
        }
        // countB keeps the starting number of playable cells.
        countB = cellCount2;
        hintFlag = false;
        hintCount = 0;
        // Place three power-ups on random free cells.
        int powerupCell = absValue(random2.nextInt()) % boardCols + (absValue(random2.nextInt()) % rows << 3);
        if (cellPowerup[powerupCell] == -1) {
            cellPowerup[powerupCell] = 256;
        }
        powerupCell = absValue(random2.nextInt()) % boardCols + (absValue(random2.nextInt()) % rows << 3);
        if (cellPowerup[powerupCell] == -1) {
            cellPowerup[powerupCell] = 512;
        }
        powerupCell = absValue(random2.nextInt()) % boardCols + (absValue(random2.nextInt()) % rows << 3);
        if (cellPowerup[powerupCell] == -1) {
            cellPowerup[powerupCell] = 768;
        }
        // At most one tip from this first group is queued, by priority; the tips after it are
        // queued independently.
        if (gameMode2 == 2) {
            enqueueTip(2);
        } else if (hasChallenge) {
            enqueueTip(1);
        } else if (hasPickup) {
            enqueueTip(3);
        } else if (fullscreen) {
            enqueueTip(4);
        }
        if (fixedLayout) {
            enqueueTip(9);
        }
        if (fixedGoals) {
            enqueueTip(6);
        }
        if (hasKey) {
            enqueueTip(5);
        }
        if (hasTrap) {
            enqueueTip(7);
        }
        if (hasBeacon) {
            enqueueTip(8);
        }
        // Each cell's type is passed to triggerUnlock, including the empty type 25.
        for (int i = 0; i < 64; i++) {
            triggerUnlock(cellTypes3[i]);
        }
        countC = 0;
        effectTimerB = 0;
        effectTimerD = 0;
        effectTimerC = 0;
        resetState(0);
        // Centres the board on the screen centre with 30-pixel cells; 8 columns span 240 pixels,
        // so originX is centerX - 120.
        originX = centerX - boardCols * 30 / 2;
        originY = centerY - rows * 30 / 2;
        // Start the tiles above the board so they drop in, each column with its own delay.
        if (!(fixedLayout | fixedGoals)) {
            int dropIndex = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < 8; col++, dropIndex++) {
                    // -30720 is -120 pixels in 8.8 fixed point; the delay is larger for upper
                    // rows, from 880 on row 0 down to 110 on row 7.
                    cellPosY[dropIndex] = -30720;
                    animDelay2[dropIndex] = (8 - row) * 110;
                }
            }
            for (int col = 0; col < 8; col++) {
                // Each column gets a random 0..29 spread that lifts higher rows further, e.g.
                // offset 10 on row 0 raises the tile 80 more pixels.
                int offset = absValue(random2.nextInt()) % 30;
                for (int row = 0; row < rows; row++) {
                    cellPosY[(row << 3) + col] -= (8 - row) * offset << 8;
                }
            }
            // Tiles of type 32 or 31 are put straight at their final position so they do not drop.
            for (int i = 0; i < 64; i++) {
                int type = cellTypes3[i] & 0xff;
                if (type == 32 || type == 31) {
                    cellPosX[i] = colOffsets2[i & 7] << 8;
                    cellPosY[i] = colOffsets2[i / 8] << 8;
                    gridPosX[i] = cellPosX[i];
                    gridPosY[i] = cellPosY[i];
                }
            }
        }
        lastGameState = gameState;
        boardCols2 = boardCols;
        boardRows = rows;
        // Pixel size of the board at 30 pixels per cell.
        boardPixelWidth = boardCols2 * 30;
        boardPixelHeight = boardRows * 30;
        boardHalfWidth = boardPixelWidth >> 1;
        statusDelay = 10;
        // The status line follows the same mode priority as the tips, with random boards first and
        // the numbered level title as the fallback.
        if (randomBoard) {
            statusText = releaseChunk(189);
        } else if (gameMode2 == 2) {
            statusText = releaseChunk(186);
        } else if (hasChallenge) {
            statusText = releaseChunk(185);
        } else if (hasPickup) {
            statusText = releaseChunk(187);
        } else if (fullscreen) {
            statusText = releaseChunk(188);
        } else {
            // Replace the '*' placeholder with the level number.
            int indexOf = releaseChunk(184).indexOf(42);
            // Keeps the text on both sides of the '*' and inserts formatLabel(levelNumber) between
            // them.
            statusText = new StringBuffer().append(releaseChunk(184).substring(0, indexOf)).append(formatLabel(levelNumber))
                    .append(releaseChunk(184).substring(indexOf + 1)).toString();
        }
        // The state is set to 53 again after the board is built.
        changeState(53);
        hudIntroFlag = false;
        highlightX = -1;
        effectPending = -1;
        setLayer(8);
        setLocationBackground(levelIndex, true);
        // Cell 10 of page 8 gets 0 in pickup or fullscreen mode and 1 otherwise.
        setPageCell(8, 5, 10, hasPickup || fullscreen ? 0 : 1);
        drawTileAt(65536, 8, 3, 15);
        // Page 8 shows the item type listed for the current levelIndex.
        setPageCell(8, 3, 8, itemTypes[levelIndex]);
        setCellFlag(65536, 8, true);
        setCellFlag(65536, 4, true);
        setCellFlag(8, 3, 10, true);
        setPageCell(8, 3, 6, 2);
        setCellFlag(65536, 4, true);
        hudIntroDistance = 0;
        drawTile(textBounds, 8, 1);
        // drawTile fills textBounds; the intro distance is the larger of textBounds[3] and the
        // space below textBounds[1], e.g. 40 against 320 - 290 = 30 keeps 40.
        hudIntroDistance = textBounds[3];
        new StringBuffer().append("_hudIntroDistance 1:").append(hudIntroDistance);
        hudIntroDistance = (hudIntroDistance > GameConfig.screenHeight - textBounds[1]) ? hudIntroDistance : GameConfig.screenHeight - textBounds[1];
        new StringBuffer().append("_hudIntroDistance 2:").append(GameConfig.screenHeight - textBounds[1]);
        new StringBuffer().append("_hudIntroDistance final:").append(hudIntroDistance);
        // The HUD slot values come from setColorRgb on page 8 and are kept for later drawing.
        hudSlotA = setColorRgb(8, 1, 3);
        hudSlotB = setColorRgb(8, 3, 3);
        hudSlotF = setColorRgb(8, 7, 3);
        hudSlotD = setColorRgb(8, 9, 3);
        hudSlotE = setColorRgb(8, 5, 3);
        hudSlotC = setColorRgb(8, 8, 3);
    }

    /**
     * Clears the four per-colour arrays and bonusTotal, then recounts the colours on the board.
     */
    private static void resetColorCounts() {
        int i;
        i = 0;
        while (i < 6) {
            typeCounts[i] = 0;
            colorBuckets[i] = 0;
            colorStarts[i] = 0;
            colorEnds[i] = 0;
            ++i;
        }
        i = 0;
        while (i < 64) {
            // Only cells whose low byte is below 6 count as colours, so types such as 24 or 25 are
            // skipped; a type whose low byte is 3 adds to colour 3.
            if ((cellTypes3[i] & 0xFF) < 6) {
                ++typeCounts[cellTypes3[i] & 0xFF];
            }
            ++i;
        }
        bonusTotal = 0;
    }

}
