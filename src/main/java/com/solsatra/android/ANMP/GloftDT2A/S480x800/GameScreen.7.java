/*
 * Starts a new match-three round on a fixed 8×8 board and resets the shared per-type tile
 * counters. newGame clears the static state from the previous round, fills every cell with a color
 * (randomly or from levelLayout) and removes ready-made matches until a move exists. It then
 * scatters three items, enables the mode modifiers, sets the tiles' starting fall positions,
 * builds the title and reads HUD positions from layout 8. Every board array is a 64-entry table
 * indexed by (row << 3) + col, and all of them are static fields shared by the drawing and update
 * code.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;
import java.util.Random;

import javax.microedition.androidwrapper.Graphics;

public final class GameScreen extends GameCanvasBase {
    private static Graphics surface;
    private static String[] texts;
    private static int tickCount;
    private static int hudTop;
    private static int layoutY1;
    private static int layoutY7;
    private static int layoutY14;
    private static int layoutY13;
    private static int layoutY15;
    private static int layoutY10;
    private static short levelKind;
    private static int startTime;
    private static int tileCount;
    private static int visibleCols;
    private static int visibleRows;
    private static int boardWidth;
    private static int boardHeight;
    private static int boardHalfWidth;
    private static int themeIndex;
    private static int selectedCell;
    private static AnimationActor[] effectActors;
    private static int markedX;
    private static int markedY;
    private static AnimationActor swapActor;
    private static AnimationActor comboActor;
    private static int lastCell;
    private static int pendingCell;
    private static int lockedCount;
    private static int effectActorCount;
    private static int comboCount;
    private static int chainLength;
    private static int bonusPoints;
    private static int idleDelay;
    private static int hintTimer;
    private static int scrollX;
    private static int scrollY;
    private static int bonusStep;
    private static int lastMatchType;
    private static int timeLeft;
    private static int timeShown;
    private static int initialTileCount;
    private static int dropCount;
    private static boolean dropping;
    private static int matchedCount;
    private static int hintCooldown;
    private static int tipCooldown;
    private static int comboCooldown;
    private static boolean levelWon;
    private static boolean levelLost;
    private static int boardX;
    private static int boardY;
    private static int gameState;
    private static int savedGameState;
    private static int bonusLevel;
    private static int touchCol;
    private static int touchRow;
    private static int matchSize;
    private static int specialCount;
    private static int moveCount;
    private static int savedLevel;
    private static int comboScore;
    private static int comboBonus;
    private static int fallSpeed;
    private static boolean inputEnabled;
    private static int stateTimer;
    private static int nextEventTime;
    private static int eventTimer;
    private static int eventCol;
    private static int eventRow;
    private static int eventCount;
    private static boolean paused;
    private static boolean needsRedraw;
    private static int collectedTotal;
    private static int score;
    private static int displayedScore;
    private static int currentHints;
    private static int messageTime;
    private static int touchX;
    private static int touchY;
    private static int touchTime;
    private static boolean levelComplete;
    private static int levelScore;
    private static int bonusScore;
    private static int animFrame;
    private static int animStep;
    private static int pressedX;
    private static int pressedY;
    /**
     * Sprite sheets indexed by fixed slot; newGame takes slots 9 and 10 as the frame sets of the
     * two arrow actors.
     */
    private static SpriteSheet[] sprites;
    private static int currentScreen;
    private static int previousScreen;
    private static int[] clipValues = null;
    private static int targetFPS = 40;
    private static int[] columnOffsets;
    private static int[] rowOffsets;
    private static int[] scratchValues;
    private static int scratchIndex;
    private static int[] themeFrames;
    private static int bonusTimer;
    private static boolean randomBoard;
    private static int[] levelLayout;
    private static int levelNumber;
    private static int[] pendingEffects;
    private static int[] cellXPositions;
    private static int[] cellYPositions;
    private static int boardCols;
    private static int boardRows;
    /**
     * Board contents, one int per cell at (row << 3) + col; the low byte is the tile type, 0–5 are
     * plain colors and 25 marks an empty or unused cell.
     */
    private static int[] cells;
    private static int[] matchMask;
    private static int[] matchMarks;
    private static int[] fallDelays;
    private static int[] cellItems;
    private static byte[] cellFixed;
    private static byte[] cellFlags;
    private static byte[] cellVisible;
    private static byte[] cellMarks;
    private static byte[] cellStates;
    private static byte[] levelMask;
    private static int[] cellTimers;
    private static int[] cellFrames;
    private static byte[] cellBonus;
    private static int[] cellLinks;
    private static int[] cellHits;
    private static AnimationActor selectionActor;
    private static AnimationActor arrowActor1;
    private static AnimationActor arrowActor2;
    private static AnimationActor highlightActor;
    private static byte[] effectCounted;
    private static int[] effectStates;
    private static boolean hintShown;
    private static AnimationActor bonusActor;
    private static AnimationActor[] sparkActors;
    private static boolean swapping;
    private static boolean hintActive;
    private static boolean boardFrozen;
    private static boolean gameOverShown;
    private static boolean canInteract;
    private static boolean timeUp;
    private static boolean noMoves;
    private static int[] initialCells;
    private static int[] cellPhases;
    /**
     * Current and target cell positions are fixed point with 8 fractional bits, so a pixel value p
     * is stored as p << 8.
     */
    private static int[] cellPosX;
    private static int[] cellPosY;
    private static int[] cellTargetX;
    private static int[] cellTargetY;
    private static int comboLevel;
    private static boolean dragging;
    private static boolean swapPending;
    private static boolean swapBack;
    private static boolean touching;
    private static boolean released;
    private static boolean timedMode;
    private static boolean puzzleMode;
    private static boolean fixedLayoutMode;
    private static boolean challengeMode;
    private static boolean survivalMode;
    private static boolean startBonus;
    private static boolean bombMode;
    private static boolean lockMode;
    private static boolean iceMode;
    private static boolean bonusReady;
    private static boolean bonusUsed;
    private static int[] rect;
    private static int colorCount;
    private static boolean shuffled;
    private static int possibleMoves;
    private static int[] cellScores;
    private static boolean bonusActive;
    private static AnimationActor bannerActor;
    private static String title;
    /**
     * Permutation of the six color ids that random fills pick from, so the same random index maps
     * to a different color each round.
     */
    private static int[] colorOrder;
    private static int[] typeCounts;
    private static int[] typeMatched;
    private static int[] typeCollected;
    private static int[] typeGoals;
    private static int maxHints;
    private static int moveTimer;
    private static int activeEffectCount;
    private static int elapsed;
    private static Random random;

    private static void newGame() {
        // Shuffle the color order
        for (int i = 0; i < 6; i++) {
            colorOrder[i] = i;
        }
        // 100 random position swaps; a swap where from equals to changes nothing.
        for (int i = 0; i < 100; i++) {
            int firstRnd = random.nextInt();
            if (firstRnd < 0) {
                firstRnd = -firstRnd;
            }
            int from = firstRnd % 6;
            int secondRnd = random.nextInt();
            if (secondRnd < 0) {
                secondRnd = -secondRnd;
            }
            int to = secondRnd % 6;
            int swap = colorOrder[from];
            colorOrder[from] = colorOrder[to];
            colorOrder[to] = swap;
        }
        System.gc();
        elapsed = 0;
        touchCol = -1;
        touchRow = -1;
        touching = false;
        released = false;
        resetKeys(true);
        pressedX = -1;
        pressedY = -1;
        // savedLevel survives only when the game is started from screen 17.
        if (currentScreen != 17) {
            savedLevel = -1;
        }
        moveCount = 0;
        moveTimer = 0;
        animStep = 0;
        touchX = 0;
        touchY = 0;
        touchTime = 0;
        comboLevel = 0;
        paused = false;
        dragging = false;
        swapPending = false;
        swapBack = false;
        hintActive = false;
        swapping = false;
        gameOverShown = false;
        canInteract = true;
        animFrame = 0;
        selectedCell = -1;
        hintTimer = 0;
        lastCell = -1;
        // Both the running and the displayed timer begin at the level's start time.
        timeShown = timeLeft = startTime;
        idleDelay = 30;
        // Clean up existing effect actors
        for (int i = 0; i < effectActorCount; i++) {
            if (effectCounted[i] == 1) {
                activeEffectCount--;
            }
            effectActors[i].reset();
            effectStates[i] = 0;
        }
        effectActorCount = 0;

        // Reset the arrow and selection actors
        arrowActor1.setFrameSet(sprites[9]);
        arrowActor2.setFrameSet(sprites[10]);
        // Both arrows are set playing with -1 arguments before being positioned below.
        arrowActor1.play(-1, -1);
        arrowActor2.play(-1, -1);
        highlightActor.setFrameSet(null);
        selectionActor.setFrameSet(null);
        markedX = -1;
        markedY = -1;
        swapActor.reset();
        bonusActor.reset();
        for (int i = 0; i < 4; i++) {
            sparkActors[i].reset();
        }
        comboActor.reset();
        bannerActor.reset();
        for (int i = 0; i < 64; i++) {
            cellScores[i] = 0;
        }

        // Place both arrows at the layout position of element 5
        short arrowX = getLayoutValue(8, 5, 2);
        short arrowY = getLayoutValue(8, 5, 3);
        arrowActor1.offsetX = arrowX;
        arrowActor1.offsetY = arrowY;
        arrowActor2.offsetX = arrowX;
        arrowActor2.offsetY = arrowY;
        eventCol = -1;
        eventRow = -1;
        eventTimer = 0;
        int eventRnd = random.nextInt();
        // The next random event is scheduled 14000 to 16999 time units ahead, since the remainder
        // is 0–2999.
        nextEventTime = (eventRnd < 0 ? -eventRnd : eventRnd) % 3000 + 14000;
        eventCount = 0;
        dropCount = 0;
        dropping = false;
        resetCellCounts();
        levelWon = false;
        levelLost = false;
        boardCols = 8;
        boardRows = 8;
        // Puts the cursor in the middle of the board, at column 4 and row 4.
        moveCursorTo(boardCols / 2, boardRows / 2);
        needsRedraw = true;
        stateTimer = 0;
        comboCount = 0;
        lastMatchType = -1;
        comboScore = 0;
        comboBonus = 0;
        inputEnabled = true;
        fallSpeed = 14;
        specialCount = 0;
        // The hint stock is refilled to maxHints at every new game.
        currentHints = maxHints;
        bonusStep = 0;
        bonusReady = false;
        bonusUsed = false;
        chainLength = 0;
        scrollX = 0;
        scrollY = 0;
        bonusPoints = 0;
        pendingCell = -1;
        timeUp = false;
        noMoves = false;
        hintCooldown = 5000;
        tipCooldown = 5000;
        comboCooldown = 5000;
        bonusTimer = 0;
        bonusActive = false;
        hintShown = false;
        levelComplete = false;
        stateTimer = 0;
        colorCount = 6;
        bonusLevel = 0;
        // The round starts in state 53; savedGameState is taken from gameState only after all
        // setup is done.
        setGameState(53);
        setOverlayVisible(false);
        clearEffects();
        // Clears items and per-cell flags for all 64 cells so nothing from the last round carries
        // over.
        for (int i = 0; i < 64; i++) {
            cellItems[i] = -1;
            cellFixed[i] = 0;
            cellFlags[i] = 0;
            cellBonus[i] = 0;
            cellMarks[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            // typeCounts is zeroed again here because resetCellCounts above counted the previous
            // board's cells.
            typeCounts[i] = 0;
        }

        // Fill the board, randomly or from the level layout
        int cell = 0;
        for (int row = 0; row < 8; row++) {
            int col = 0;
            while (col < 8) {
                // In puzzle or fixed-layout mode only cells whose layout value is 31 get a tile;
                // all others become 25. In other modes every cell inside the 8×8 board is filled.
                if (col < boardCols && row < boardRows && (!(puzzleMode | fixedLayoutMode) || levelLayout[cell] == 31)) {
                    if (cellItems[cell] == 26) {
                        cells[cell] = 26;
                    } else {
                        if (randomBoard) {
                            int colorRnd = random.nextInt();
                            if (colorRnd < 0) {
                                colorRnd = -colorRnd;
                            }
                            // With colorCount 6 the index ranges 0–5, so any of the six shuffled
                            // colors can be drawn.
                            cells[cell] = colorOrder[colorRnd % colorCount];
                        } else {
                            cells[cell] = levelLayout[cell];
                        }
                        // typeCounts tracks how many tiles of each color are on the board; it is
                        // decremented when a ready-made match is removed below.
                        typeCounts[cells[cell] % colorCount]++;
                    }
                } else {
                    cells[cell] = 25;
                }
                // Because && binds tighter than ||, a cell is fixed either in puzzle mode when its
                // mask entry is 0, or in any mode when its layout value is 32 or 31.
                if (puzzleMode && levelMask[cell] == 0 || levelLayout[cell] == 32 || levelLayout[cell] == 31) {
                    cellFixed[cell] = 1;
                }
                col++;
                cell++;
            }
        }

        // Remove ready-made matches until the board has none and at least one possible move
        while (true) {
            // matchMarks is rebuilt on every pass; a cell can be marked by more than one match, so
            // it holds counts, not flags.
            for (int i = 0; i < 64; i++) {
                matchMarks[i] = 0;
            }
            matchedCount = 0;
            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardCols; col++) {
                    // Cells already marked are skipped as starting points, so one run is not found
                    // again from each of its cells.
                    if (matchMarks[(row << 3) + col] == 0 && findMatchAt(col, row, false, false)) {
                        matchedCount += matchSize;
                        for (int i = 0; i < 64; i++) {
                            matchMarks[i] += matchMask[i];
                        }
                    }
                }
            }
            for (int i = 0; i < 64; i++) {
                // Matched cells become empty (25) and leave the color count, except type 24 cells,
                // which stay in place.
                if (matchMarks[i] != 0 && (cells[i] & 0xff) != 24) {
                    typeCounts[cells[i] % colorCount]--;
                    cells[i] = 25;
                }
            }
            if (!(puzzleMode | fixedLayoutMode)) {
                // Only random-style modes refill the holes; puzzle and fixed layouts keep their
                // gaps.
                refillEmptyCells();
            }
            // As long as a pass removed something, the board is checked again, since refilled
            // cells may form new matches.
            if (matchedCount != 0 && !(puzzleMode | fixedLayoutMode)) {
                continue;
            }
            countPossibleMoves();
            // A random board with no possible move is fully re-rolled and the loop runs again. In
            // puzzle or fixed-layout mode the loop ends after one pass whatever the result.
            if (possibleMoves == 0 && randomBoard) {
                for (int i = 0; i < 6; i++) {
                    typeCounts[i] = 0;
                }
                int index = 0;
                for (int row = 0; row < 8; row++) {
                    int col = 0;
                    while (col < 8) {
                        int colorRnd = random.nextInt();
                        if (colorRnd < 0) {
                            colorRnd = -colorRnd;
                        }
                        cells[index] = colorOrder[colorRnd % colorCount];
                        typeCounts[cells[index] % colorCount]++;
                        col++;
                        index++;
                    }
                }
            }
            if (possibleMoves != 0 || puzzleMode | fixedLayoutMode) {
                break;
            }
        }
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int pos = (row << 3) + col;
                // Current and target positions start equal, so by default a tile is already
                // resting in its cell.
                cellPosX[pos] = cellXPositions[col] << 8;
                cellPosY[pos] = cellYPositions[row] << 8;
                cellTargetX[pos] = cellXPositions[col] << 8;
                cellTargetY[pos] = cellYPositions[row] << 8;
            }
        }
        for (int i = 0; i < 16; i++) {
            pendingEffects[i] = -1;
        }
        tileCount = 0;
        for (int i = 0; i < 64; i++) {
            initialCells[i] = cells[i];
            cellPhases[i] = 2;
            fallDelays[i] = 0;
            cellStates[i] = 0;
            cellTimers[i] = 0;
            cellFrames[i] = 0;
            cellLinks[i] = -1;
            // Counts cells that hold a tile (neither 25 nor 28). In puzzle mode the test uses the
            // level layout rather than the board, because puzzle boards keep holes.
            if (!puzzleMode && cells[i] != 25 && cells[i] != 28 || puzzleMode && levelLayout[i] != 25 && levelLayout[i] != 28) {
                tileCount++;
            }
            // The visibility, hit and frozen resets are skipped when gameState is 17. In puzzle
            // and fixed-layout modes the board starts frozen.
            if (gameState != 17) {
                cellVisible[i] = 1;
                cellHits[i] = 0;
                boardFrozen = puzzleMode | fixedLayoutMode;
                lockedCount = 0;
            }
        }
        if (gameState != 17 && startBonus) {
            evaluateBoard(true);
        }
        // The starting tile total is kept so later progress can be measured against it.
        initialTileCount = tileCount;
        shuffled = false;
        possibleMoves = 0;

        // Drop three items on random cells
        int colRnd = random.nextInt();
        // Cell index is col + row * 8. For example col 3 and row 5 give 3 + 40 = 43.
        int itemCol = (colRnd < 0 ? -colRnd : colRnd) % boardCols;
        int rowRnd = random.nextInt();
        int itemCell = itemCol + ((rowRnd < 0 ? -rowRnd : rowRnd) % boardRows << 3);
        // An item is placed only on a cell without one. If two draws hit the same cell the later
        // item is dropped, so fewer than three items may be placed.
        if (cellItems[itemCell] == -1) {
            cellItems[itemCell] = 256;
        }
        colRnd = random.nextInt();
        itemCol = (colRnd < 0 ? -colRnd : colRnd) % boardCols;
        rowRnd = random.nextInt();
        itemCell = itemCol + ((rowRnd < 0 ? -rowRnd : rowRnd) % boardRows << 3);
        if (cellItems[itemCell] == -1) {
            cellItems[itemCell] = 512;
        }
        colRnd = random.nextInt();
        itemCol = (colRnd < 0 ? -colRnd : colRnd) % boardCols;
        rowRnd = random.nextInt();
        itemCell = itemCol + ((rowRnd < 0 ? -rowRnd : rowRnd) % boardRows << 3);
        if (cellItems[itemCell] == -1) {
            cellItems[itemCell] = 768;
        }
        // levelKind 2, timed, challenge and survival are exclusive, checked in that order. The
        // puzzle, fixed-layout, bomb, lock and ice modifiers are added on top independently.
        if (levelKind == 2) {
            enableModifier(2);
        } else if (timedMode) {
            enableModifier(1);
        } else if (challengeMode) {
            enableModifier(3);
        } else if (survivalMode) {
            enableModifier(4);
        }
        if (puzzleMode) {
            enableModifier(9);
        }
        if (fixedLayoutMode) {
            enableModifier(6);
        }
        if (bombMode) {
            enableModifier(5);
        }
        if (lockMode) {
            enableModifier(7);
        }
        if (iceMode) {
            enableModifier(8);
        }
        for (int i = 0; i < 64; i++) {
            // Prepares every cell's tile type, empty markers included.
            prepareTile(cells[i]);
        }
        score = 0;
        displayedScore = 0;
        bonusScore = 0;
        levelScore = 0;
        setScoreCounter(0);
        // With 8 columns and 60-pixel cells the board is 480 wide, so boardX = 240 − 240 = 0.
        // boardY = 478 − 240 = 238, centering the board vertically on y 478.
        boardX = 240 - boardCols * 60 / 2;
        boardY = 478 - boardRows * 60 / 2;
        if (!(puzzleMode | fixedLayoutMode)) {
            // Start the tiles above the board so that they fall in
            int index = 0;
            for (int row = 0; row < boardRows; row++) {
                int col = 0;
                while (col < 8) {
                    // Every tile starts 240 pixels above the top (−61440 >> 8 = −240). Fall delays
                    // go from 640 for row 0 down to 80 for row 7, so lower rows start falling
                    // first.
                    cellPosY[index] = -61440;
                    fallDelays[index] = (8 - row) * 80;
                    col++;
                    index++;
                }
            }
            // Each column gets a random offset of 0–59 pixels, scaled by distance from the bottom.
            // With offset 10, row 0 starts 80 pixels higher still and row 7 only 10.
            for (int col = 0; col < 8; col++) {
                int offsetRnd = random.nextInt();
                if (offsetRnd < 0) {
                    offsetRnd = -offsetRnd;
                }
                int offset = offsetRnd % 60;
                for (int row = 0; row < boardRows; row++) {
                    cellPosY[(row << 3) + col] -= (8 - row) * offset << 8;
                }
            }
            for (int i = 0; i < 64; i++) {
                int type = cells[i] & 0xff;
                // Tiles of type 31 or 32 do not fall; they are put straight back into their cell
                // with current and target positions equal.
                if (type == 32 || type == 31) {
                    cellPosX[i] = cellXPositions[i & 7] << 8;
                    cellPosY[i] = cellYPositions[i / 8] << 8;
                    cellTargetX[i] = cellPosX[i];
                    cellTargetY[i] = cellPosY[i];
                }
            }
        }
        savedGameState = gameState;
        visibleCols = boardCols;
        visibleRows = boardRows;
        boardWidth = visibleCols * 60;
        boardHeight = visibleRows * 60;
        // boardHalfWidth is half of boardWidth; with 8 columns that is 480 >> 1 = 240.
        boardHalfWidth = boardWidth >> 1;
        messageTime = 10;
        if (randomBoard) {
            title = texts[186];
        } else if (levelKind == 2) {
            title = texts[183];
        } else if (timedMode) {
            title = texts[182];
        } else if (challengeMode) {
            title = texts[184];
        } else if (survivalMode) {
            title = texts[185];
        } else {
            // Put the level number in place of the '*' in the label
            int starIndex = texts[181].indexOf(42);
            title = new StringBuffer().append(texts[181].substring(0, starIndex)).append(formatNumber(levelNumber))
                    .append(texts[181].substring(starIndex + 1)).toString();
        }
        setGameState(53);
        pressedX = -1;
        pressedY = -1;
        // Layout 8 is loaded and the theme applied before the layout values and flags below are
        // set on it.
        loadLayout(8);
        loadTheme(themeIndex, true);
        // Layout value set to 1 unless in challenge or survival mode, which get 0.
        setLayoutValue(8, 10, 10, !challengeMode && !survivalMode ? 1 : 0);
        setLayoutValue(8, 7, 8, themeFrames[themeIndex]);
        setLayoutMask(65536, 8, 7, 15);
        applyLayout(65536, 8, true);
        applyLayout(65536, 4, true);
        setLayoutFlag(8, 7, 10, true);
        setLayoutValue(8, 7, 6, 2);
        setLayoutFlag(8, 5, 10, true);
        applyLayout(65536, 4, true);
        hudTop = 0;
        getLayoutRect(rect, 8, 1);
        // hudTop becomes the larger of rect[3] and 800 minus rect[1]. For example rect[1] = 700
        // and rect[3] = 90 give 100.
        hudTop = (hudTop = rect[3]) > 800 - rect[1] ? hudTop : 800 - rect[1];
        // These layout Y values are cached in fields for later use, after the layout has been
        // applied.
        layoutY1 = getLayoutValue(8, 1, 3);
        layoutY7 = getLayoutValue(8, 7, 3);
        layoutY14 = getLayoutValue(8, 14, 3);
        layoutY13 = getLayoutValue(8, 13, 3);
        layoutY15 = getLayoutValue(8, 15, 3);
        layoutY10 = getLayoutValue(8, 10, 3);
    }

    /**
     * Zeroes all four per-type tables (count, matched, collected, goal) and the collected total,
     * then recounts only the plain colored tiles now in cells.
     */
    private static void resetCellCounts() {
        for (int i = 0; i < 6; i++) {
            typeCounts[i] = 0;
            typeMatched[i] = 0;
            typeCollected[i] = 0;
            typeGoals[i] = 0;
        }
        // Count the plain colored tiles of each type
        for (int i = 0; i < 64; i++) {
            // Only the low byte is the type. Types 6 and above, including empty cells (25), are
            // not counted.
            if ((cells[i] & 0xff) < 6) {
                typeCounts[cells[i] & 0xff]++;
            }
        }
        collectedTotal = 0;
    }
}
