/*
 * Resolves and animates cells on an 8x8 board whose cells are 60 pixels square, placed at
 * boardX/boardY and indexed as (row << 3) + col. interactCell applies a triggered cell's effect
 * according to its flag bits, and reaches further cells by calling itself with later timestamps.
 * updateCells moves each cell toward its target position every frame and settles dropping pieces
 * when they land. handleDrag turns horizontal pointer movement into single steps of -1 or 1. All
 * state is static and shared through parallel per-cell arrays, which these methods and the
 * rendering and scheduling helpers they call all read and write.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;
import java.util.Random;

public final class GameEngine extends GameCanvasBase {
private static int storedValue;
private static long storedTime;
/**
 * Start time of the running column sweep, or -1 when no sweep is running; interactCell tests for
 * -1 before starting a new sweep.
 */
private static int attackDelayA;
/**
 * Estimated time at which the running sweep has covered its last target column; while a sweep runs
 * it is only ever raised.
 */
private static int attackDelayB;
/**
 * Direction of the sweep, 1 for rightward and -1 for leftward, fixed when the sweep starts.
 */
private static int bossDirection;
/**
 * Pixel x of the column centre where the sweep started; later calls rebuild the sweep's current
 * position from it.
 */
private static int bossX;
/**
 * Nesting depth of the 0x2000 handling in interactCell; each level uses 1 << floodDepth as its own
 * mark bit in boardBackup.
 */
private static int floodDepth;
private static int cursorCol;
private static int cursorRow3;
private static int blockCount;
private static int boardX;
private static int boardY;
private static boolean needsRefill;
/**
 * interactCell adds this value to scoreAccum unless it equals 5; updateCells holds it at 5 while
 * it clears a cell under a dropping piece.
 */
private static int fxTimer;
private static int scoreAccum;
private static int turnStamp;
private static int touchX;
private static int dragX;
private static int touchState;
private static SpriteSheet sprites[];
private static SpriteSheet boardSprite;
private static short levelData[][][] = null;
private static int buttonXs[];
private static int dirtyCount;
/**
 * Set while the pointer is inside the drag area; handleDrag clears it after reporting a step, so
 * each swipe yields at most one step.
 */
private static boolean cursorMoved;
private static int colOffsets2[];
private static int rowOffsets[];
private static int gridCols;
private static int gridRows;
/**
 * Per-cell flags: the low byte is the cell kind and higher bits select its behaviour in
 * interactCell; cleared cells are set to 25.
 */
private static int cellFlags3[];
/**
 * Per-cell mark bits for interactCell: bit 0 means done or excluded, and bit 1 << floodDepth means
 * reached at that depth.
 */
private static int boardBackup[];
private static int tileMarks[];
/**
 * Time in milliseconds a cell waits before it starts moving; counted down by frameTime in
 * updateCells.
 */
private static int cellCooldown[];
private static byte cellBlocked[];
private static byte cellOccupied[];
private static int cellTurn[];
private static int boardTimers[];
private static byte cellMarks[];
private static byte crossableCells[];
private static byte cellTimer[];
/**
 * Cleared at the start of each updateCells pass and set to 1 for a column in which a dropping
 * piece reached its target.
 */
private static byte rowHit[];
private static SoundManager cursorSprite3;
private static boolean boardChanged;
private static int moveCount;
private static int cellOwner[];
/**
 * Current cell positions relative to the board, in 1/256 pixel units; the value shifted right by 8
 * gives pixels.
 */
private static int posX2[];
private static int posY2[];
/**
 * Target positions that posX2 and posY2 move toward, in the same fixed-point units.
 */
private static int posX3[];
private static int posY3[];
private static boolean hitSwitch;
private static boolean paused6;
private static boolean allowPassThrough;
/**
 * runStarts, runLengths and pieceType together describe blockCount runs of cells; each run starts
 * at a cell index and covers that many cells.
 */
private static int runLengths[];
private static int runStarts[];
/**
 * A run of pieceType 2 steps by 1 along a row; any other value steps by 8 down a column.
 */
private static byte pieceType[];
private static boolean gameOver3;
private static int xOffsets[];
private static int yOffsets[];
private static int coinCount;
private static int gemCount;
private static int bombCount2;
/**
 * Offset tables for a straight walk; interactCell swaps and negates the dirX and dirY pairs to
 * rotate the walk into four directions.
 */
private static int dirX[];
private static int dirY[];
private static Random random4;
private static boolean audioReady;
private static int currentLevel2;

/**
 * Applies the effect of the cell at index, which sits at (col, row), starting at the given time;
 * mode fixes the orientation for 0x1000 cells. Flags are tested in a fixed priority order, and the
 * first match handles the cell and returns true. It returns false when no handled flag is set.
 */
private static boolean interactCell(int index, int col, int row, int time, int mode,
        int owner, int extra) {
    // A set 0x40000 flag or a running cellTimer takes priority over every other flag.
    if ((cellFlags3[index] & 0x40000) != 0 || cellTimer[index] > 0) {
        placeUnit(col, row, time, owner, false, 0);
        return true;
    }
    if ((cellFlags3[index] & 0x1000) != 0) {
        boolean flip;
        switch (mode) {
            default:
                int r = random4.nextInt();
                // Parity of a random int picks the orientation; taking the absolute value keeps
                // the remainder non-negative, and Integer.MIN_VALUE stays negative but still gives
                // 0, so flip is false for it.
                flip = (r < 0 ? -r : r) % 2 != 0;
                break;
            case 1:
            case 2:
                flip = false;
                break;
            case 3:
            case 4:
                flip = true;
                break;
        }
        markCellMoves(col, row, flip, time, owner, extra);
        return true;
    }
    if ((cellFlags3[index] & 0x2000) != 0) {
        // Depth starts at 1 for the outermost call, so bit is 2, 4 and so on, and never clashes
        // with bit 0, which marks cells as done.
        floodDepth++;
        // cellMarks is not written here, so every hit on a cell whose low two bits are clear is
        // counted; the 25th count calls showScreen.
        if ((cellMarks[(row << 3) + col] & 3) == 0) {
            boardChanged = true;
            if (++coinCount == 25) {
                showScreen(0x10000);
            }
        }
        int bit = 1 << floodDepth;
        int cell = (row << 3) + col;
        if (!paused6) {
            if (fxTimer != 5) {
                scoreAccum += fxTimer;
            }
        }
        // Effects on the cells this one reaches start 1080 time units after the trigger.
        int spawnTime = time + 270 * 4;
        int step = 0;
        int bestLen = -1;
        int bestDir = 0;
        // Pick the direction with the longest free run from the cell.
        for (int dir = 1; dir <= 4; dir++) {
            // len starts at -1 so that the first pass tests the origin cell itself; len ends as
            // the number of in-board, unblocked offset cells before the first one that fails.
            // Example: the origin and offsets 0 and 1 pass, offset 2 leaves the board, so len is
            // 2.
            int len = -1;
            int r = row, c = col;
            // ORing c, r, 7 - c and 7 - r gives a non-negative result only when both c and r are
            // in 0..7, so one sign test checks all four bounds.
            while ((c | r | 7 - c | 7 - r) >= 0 && (cellBlocked[(r << 3) + c] == 0 || (allowPassThrough
                    && crossableCells[(r << 3) + c] != 0))) {
                len++;
                switch (dir) {
                    case 1:
                        c = col + dirY[len];
                        r = row - dirX[len];
                        break;
                    case 2:
                        c = col - dirY[len];
                        r = row + dirX[len];
                        break;
                    default:
                    case 3:
                        c = col + dirX[len];
                        r = row + dirY[len];
                        break;
                    case 4:
                        c = col - dirX[len];
                        r = row - dirY[len];
                        break;
                }
            }
            // The strict comparison keeps the lowest-numbered direction when two runs are equally
            // long.
            if (len > bestLen) {
                bestLen = len;
                bestDir = dir;
            }
        }
        // Clears this depth's bit and the done bit on all 64 cells, so marks left over from
        // earlier calls do not block this one.
        for (int k = 0; k < 64; k++) {
            boardBackup[k] &= ~(bit | 1);
        }
        // Mark every run that touches a marked cell, until nothing changes.
        int changed;
        // Repeats until stable: a run that holds both marked and unmarked cells gets every cell
        // marked. The origin counts as marked even without its bit. Each pass that reports a
        // change marks at least one new cell, so the loop ends within 64 passes.
        do {
            changed = 0;
            for (int s = 0; s < blockCount; s++) {
                int p = runStarts[s];
                boolean freeFound = false;
                boolean busyFound = false;
                for (int n = 0; n < runLengths[s]; n++, p += pieceType[s] == 2 ? 1 : 8) {
                    if ((boardBackup[p] & bit) == 0 && p != cell) {
                        freeFound = true;
                    } else {
                        busyFound = true;
                    }
                }
                if (busyFound && freeFound) {
                    changed = 1;
                    int q = runStarts[s];
                    for (int m = 0; m < runLengths[s]; m++, q += pieceType[s] == 2 ? 1 : 8) {
                        boardBackup[q] |= bit;
                    }
                }
            }
        } while (changed != 0);
        // Cells in runs that the spread never reached get the done bit, so neither pass below
        // touches them.
        for (int s = 0; s < blockCount; s++) {
            int p = runStarts[s];
            for (int n = 0; n < runLengths[s]; n++, p += pieceType[s] == 2 ? 1 : 8) {
                if ((boardBackup[p] & bit) == 0) {
                    boardBackup[p] |= 1;
                }
            }
        }
        int tick = spawnTime;
        // Walks the best direction, cell by cell, until it leaves the board or meets a blocked
        // cell that cannot be passed through.
        while (step < dirX.length) {
            int c = col, r = row;
            switch (bestDir) {
                case 1:
                    c = col + dirY[step];
                    r = row - dirX[step];
                    break;
                case 2:
                    c = col - dirY[step];
                    r = row + dirX[step];
                    break;
                default:
                case 3:
                    c = col + dirX[step];
                    r = row + dirY[step];
                    break;
                case 4:
                    c = col - dirX[step];
                    r = row - dirY[step];
                    break;
            }
            step++;
            if (c < 0 || c >= 8 || r < 0 || r >= 8) {
                break;
            }
            if (cellBlocked[(r << 3) + c] != 0 && (!allowPassThrough
                    || crossableCells[(r << 3) + c] == 0)) {
                break;
            }
            int idx = (r << 3) + c;
            // Cells of value 25, special tiles, and cells already marked at this depth or done are
            // skipped, but the effect sprite is still drawn on them.
            if (cellFlags3[idx] != 25 && !isSpecialTile(cellFlags3[idx])
                    && (boardBackup[idx] & (bit | 1)) == 0) {
                if (cellTurn[idx] == 0) {
                    collectSprite(idx);
                }
                // A cell's timer is set only when it has none, or when it is a plain kind below 6
                // whose timer is later than tick; an earlier timer is never pushed back.
                if (cellOccupied[idx] == 0 && (boardTimers[idx] == 0
                        || (boardTimers[idx] > tick &&
                        (cellFlags3[idx] & 0xff) < 6))) {
                    boardTimers[idx] = tick;
                    showBonusText(idx, tick);
                }
                // The cell takes the current turnStamp unless it already holds an earlier one. It
                // is then triggered in turn, 100 units later and with mode 0, so a 0x1000 cell
                // reached this way gets a random orientation.
                if (cellTurn[idx] == 0 || cellTurn[idx] > turnStamp) {
                    cellTurn[idx] = turnStamp;
                    requestReset();
                    tileMarks[idx] = 2;
                    if (c != col || r != row) {
                        interactCell(idx, c, r, tick + 100, 0, owner, 0);
                    }
                }
                // Marks the cell as done so the second pass below does not handle it again.
                boardBackup[idx] |= 1;
            }
            int x = boardX + c * 60 + 30;
            int y = boardY + r * 60 + 30;
            addCell(sprites[22], x, y, 0, 1, true, 0, -1, tick, 1);
            // Each step along the walk is 80 units later: the first cell at spawnTime, the second
            // at spawnTime + 80, the third at spawnTime + 160.
            tick += 80;
        }
        // Second pass: cells that the spread reached (depth bit set, done bit clear) but the walk
        // did not visit are all handled at spawnTime, without bonus text.
        for (int k = 0; k < 64; k++) {
            if ((boardBackup[k] & (bit | 1)) == bit && cellFlags3[k] != 25
                    && !isSpecialTile(cellFlags3[k])) {
                if (cellTurn[k] == 0) {
                    collectSprite(k);
                }
                if (cellOccupied[k] == 0 && (boardTimers[k] == 0 || (boardTimers[k] > spawnTime
                        && (cellFlags3[k] & 0xff) < 6))) {
                    boardTimers[k] = spawnTime;
                }
                if (cellTurn[k] == 0 || cellTurn[k] > turnStamp) {
                    cellTurn[k] = turnStamp;
                    requestReset();
                    tileMarks[k] = 2;
                    if (k != cell) {
                        interactCell(k, k & 7, k / 8, spawnTime + 100, 0, owner, 0);
                    }
                }
            }
        }
        // Restores the depth so that the caller's mark bit is in use again.
        floodDepth--;
        return true;
    }
    if ((cellFlags3[index] & 0x4000) != 0) {
        drawAnim(col, row, time, 2, owner);
        return true;
    }
    if ((cellFlags3[index] & 0x8000) != 0) {
        hitSwitch = true;
        if ((cellMarks[col + (row << 3)] & 3) == 0) {
            boardChanged = true;
            if (++bombCount2 == 25) {
                showScreen(0x40000);
            }
        }
        return true;
    }
    // Starts a sweep across the board or advances the one already running, and schedules
    // activateCell for every cell in the columns that hold owner pieces.
    if ((cellFlags3[index] & 0x10000) != 0) {
        if (!paused6 && fxTimer != 5) {
            scoreAccum += fxTimer;
        }
        // The assignment replaces the whole mark byte with 4, so each cell adds to gemCount once;
        // the 30th count calls showScreen.
        if ((cellMarks[(row << 3) + col] & 4) == 0) {
            cellMarks[(row << 3) + col] = 4;
            boardChanged = true;
            if (++gemCount == 30) {
                showScreen(0x80000);
            }
        }
        if (attackDelayA == -1) {
            time += 800;
        }
        // leftMost stays at 0xffff when no free, unblocked cell of the owner's kind exists, and
        // every test below reads that as "no targets".
        int rightMost = -1;
        int rowI = 0;
        int leftMost = 0xffff;
        for (int rowBase = 0; rowI < gridRows; rowI++, rowBase += 8) {
            int colI = 0;
            int cellI = rowBase;
            while (colI < gridCols) {
                if ((cellFlags3[cellI] & 0xff) == owner && tileMarks[cellI] == 0
                        && cellBlocked[cellI] == 0) {
                    if (colI > rightMost) {
                        rightMost = colI;
                    }
                    if (colI < leftMost) {
                        leftMost = colI;
                    }
                }
                colI++;
                cellI++;
            }
        }
        if (attackDelayA == -1 || leftMost <= 8) {
            moveCount++;
            int dirSign;
            int scrollX;
            if (attackDelayA == -1) {
                // Undoes the 800 added above, so the sweep's start is the original trigger time.
                attackDelayA = time - 800;
                // Heads toward the far side: columns 0 to 3 go left and columns 4 to 7 go right.
                // It turns back when no target lies ahead in that direction.
                dirSign = col - 4 < 0 ? -1 : 1;
                bossDirection = dirSign;
                if (dirSign == 1 && col >= rightMost) {
                    dirSign = bossDirection = -1;
                }
                if (dirSign == -1 && col <= leftMost) {
                    dirSign = bossDirection = 1;
                }
                // With no targets, the sweep is given a fixed 800 units after its start.
                if (leftMost > 8) {
                    attackDelayB = attackDelayA + (1 << 3) * 100;
                } else {
                    if (bossDirection == 1) {
                        if (leftMost >= col) {
                            // End estimate at 240 units per column. Example: heading right from
                            // col 5 with leftMost 2, the else branch gives (8 - 3 + 8 - 6) * 240 =
                            // 1680 units after time.
                            attackDelayB = (rightMost - col) * 240 + time;
                        } else {
                            attackDelayB = (8 - (leftMost + 1) + (8 - (col + 1))) * 240 + time;
                        }
                    } else if (rightMost <= col) {
                        attackDelayB = (col - leftMost) * 240 + time;
                    } else {
                        attackDelayB = (rightMost + col) * 240 + time;
                    }
                }
                bossX = boardX + col * 60 + 30;
                scrollX = time;
            } else {
                // Later triggers are never scheduled earlier than 800 units after the sweep
                // started.
                if (attackDelayA > time - 800) {
                    time = attackDelayA + 800;
                }
                int sweepX = bossX;
                int segment;
                if (bossDirection == 1) {
                    // Time to reach the edge column's centre at 64 pixels per 256 units; the
                    // division truncates. Example: from the centre of column 3 heading right, the
                    // distance is 240 pixels, and 240 / 64 = 3 gives 768.
                    segment = (boardX + 420 + 30 - sweepX) / 64 << 8;
                } else {
                    segment = (sweepX - boardX - 30) / 64 << 8;
                }
                int edge = attackDelayA + 800;
                dirSign = bossDirection;
                // Bounce between the board edges until the sweep reaches the current time.
                while (edge + segment < time) {
                    edge += segment;
                    int flip;
                    dirSign = flip = -dirSign;
                    sweepX = (flip == 1 ? boardX + 30 : boardX + 420 + 30);
                    segment = 3 * 512;
                }
                // Pixels covered equal the elapsed units times 64 / 256; 400 units past the last
                // edge gives 100 pixels in the current direction.
                int pos = (time - edge << 6 >> 8) * dirSign + sweepX;
                col = (pos - boardX - 30) / 60;
                // scrollX is when this column's activation starts, adjusted by how far the sweep
                // has moved into the column; a negative result clamps time to 0.
                scrollX = time + ((pos - boardX - col * 60) * dirSign / 64 << 8);
                if (scrollX < 0) {
                    time = 0;
                } else {
                    time = scrollX;
                }
                // Recomputes the end estimate from the sweep's current column and keeps whichever
                // end time is later.
                if (bossDirection == 1) {
                    if (leftMost >= col) {
                        attackDelayB = attackDelayB > (rightMost - col) * 240 + scrollX ?
                                attackDelayB : (rightMost - col) * 240 + scrollX;
                    } else {
                        attackDelayB = attackDelayB > (8 - (leftMost + 1) + (8 - (col + 1))) * 240 + scrollX
                                ? attackDelayB : (8 - (leftMost + 1) + (8 - (col + 1))) * 240 + scrollX;
                    }
                } else if (rightMost <= col) {
                    attackDelayB = attackDelayB > (col - leftMost) * 240 + scrollX ?
                            attackDelayB : (col - leftMost) * 240 + scrollX;
                } else {
                    attackDelayB = attackDelayB > (rightMost + col) * 240 + scrollX ?
                            attackDelayB : (rightMost + col) * 240 + scrollX;
                }
            }
            // Activates the columns from col to the far target in the sweep direction, 240 units
            // apart, then the columns behind col for the return pass.
            if (dirSign == 1) {
                for (int colA = col; colA <= rightMost; colA++) {
                    int k = 0;
                    int idx = colA;
                    while (k < gridRows) {
                        activateCell(idx, scrollX, owner);
                        k++;
                        idx += 8;
                    }
                    scrollX += 240;
                }
                // The return pass starts after the sweep reaches the edge and comes back. Example:
                // col 5 gives (2 * 2 + 1) * 240 = 1200 units after time.
                int startY = ((8 - (col + 1) << 1) + 1) * 240 + time;
                if (col > 0) {
                    for (int colB = col - 1; colB >= leftMost; colB--) {
                        int k = 0;
                        int idx = colB;
                        while (k < gridRows) {
                            activateCell(idx, startY, owner);
                            k++;
                            idx += 8;
                        }
                        startY += 240;
                    }
                }
            } else {
                for (int colA = col; colA >= leftMost; colA--) {
                    int k = 0;
                    int idx = colA;
                    while (k < gridRows) {
                        activateCell(idx, scrollX, owner);
                        k++;
                        idx += 8;
                    }
                    scrollX += 240;
                }
                // Mirror of the rightward case. Example: col 2 gives (4 + 1) * 240 = 1200 units
                // after time before columns 3 onward are activated.
                int startY = ((col << 1) + 1) * 240 + time;
                if (col < 7) {
                    for (int colB = col + 1; colB <= rightMost; colB++) {
                        int k = 0;
                        int idx = colB;
                        while (k < gridRows) {
                            activateCell(idx, startY, owner);
                            k++;
                            idx += 8;
                        }
                        startY += 240;
                    }
                }
            }
        }
        return true;
    }
    return false;
}

/**
 * Moves every cell one frame toward its target and returns true while any cell is still moving or
 * waiting out its cooldown. Rows are scanned from bottom to top and columns from right to left, so
 * cells lower down settle before the cells above them. The flag parameter is never read.
 */
private static boolean updateCells(int frames, boolean flag) {
    boolean landed = false;
    // Step in 1/256 pixel units; the integer division truncates. Example: frames 3 and frameTime
    // 50 give 150 / 75 = 2.
    int moveStep = frames * GameCanvasBase.frameTime / 75;
    for (int k = 0; k < 8; k++) {
        rowHit[k] = 0;
    }
    int row = gridRows - 1;
    int rowBase = (gridRows - 1) << 3;
    boolean moved = false;
    while (row >= 0) {
        int col = gridCols - 1;
        int index = gridCols + rowBase - 1;
        while (col >= 0) {
            int startX = posX2[index];
            int startY = posY2[index];
            update: {
                // A cell waiting on its cooldown does not move this frame but still counts as
                // moving.
                if (cellCooldown[index] > 0) {
                    cellCooldown[index] -= GameCanvasBase.frameTime;
                    if (cellCooldown[index] < 0) {
                        cellCooldown[index] = 0;
                    }
                    moved = true;
                } else {
                    int curX = posX2[index];
                    int targetX = posX3[index];
                    if (curX != targetX) {
                        int dx = curX - targetX;
                        if (dx < 0) {
                            dx = -dx;
                        }
                        // A cell closer to its target than one step snaps onto it; only the moves
                        // that do not reach the target set moved.
                        if (dx < moveStep) {
                            posX2[index] = targetX;
                        } else {
                            moved = true;
                            if (curX < targetX) {
                                posX2[index] += moveStep;
                            } else {
                                posX2[index] -= moveStep;
                            }
                        }
                    }
                    int curY = posY2[index];
                    int targetY = posY3[index];
                    if (curY != targetY) {
                        int dy = curY - targetY;
                        if (dy < 0) {
                            dy = -dy;
                        }
                        // Cells of value 25 snap straight to their target height instead of
                        // sliding.
                        if (dy < moveStep || cellFlags3[index] == 25) {
                            posY2[index] = targetY;
                        } else {
                            moved = true;
                            if (curY < targetY) {
                                posY2[index] += moveStep;
                                moved = true;
                            } else {
                                posY2[index] -= moveStep;
                            }
                        }
                    }
                    // Samples points at fixed offsets around the cell's current position, and
                    // clears the owner of every kind 0x20 cell they fall in; px holds the y-based
                    // value that gives the row.
                    for (int k = 0; k < xOffsets.length; k++) {
                        int px = (posY2[index] >> 8) + yOffsets[k];
                        int oy = (posX2[index] >> 8) + xOffsets[k];
                        int r = px / 60;
                        int c = oy / 60;
                        if (c >= 0 && c < 8 && r >= 0 && r < 8) {
                            int n = (r << 3) + c;
                            if ((cellFlags3[n] & 0xff) == 0x20) {
                                cellOwner[n] = -1;
                            }
                        }
                    }
                    // A cell flagged 0x100000 that has reached its target height lands and acts on
                    // the cell below it.
                    if (posY2[index] == targetY && (cellFlags3[index] & 0x100000) != 0) {
                        int below = index + 8;
                        int px = boardX + col * 60 + 30;
                        int py = boardY + row * 60 + 30;
                        rowHit[col] = 1;
                        // A piece in the bottom row, or one resting on a kind 0x20 cell, clears
                        // itself. Leaving the labeled block skips the cursor update and the landed
                        // check below, so landed stays true until the next cell visited.
                        if (below >= 64) {
                            collectSprite(index);
                            dumpArray(cellFlags3);
                            cellFlags3[index] = 25;
                            drawSpriteFrame(sprites[3], px, py, 0, 1, true, 0, -1);
                            applyGravity();
                            selectNearbyCell(startX >> 8, startY >> 8, posX2[index] >> 8, posY2[index] >> 8);
                            landed = true;
                            break update;
                        } else if ((cellFlags3[below] & 0xff) == 0x20) {
                            collectSprite(index);
                            dumpArray(cellFlags3);
                            cellFlags3[index] = 25;
                            drawSpriteFrame(sprites[3], px, py, 0, 1, true, 0, -1);
                            applyGravity();
                            selectNearbyCell(startX >> 8, startY >> 8, posX2[index] >> 8, posY2[index] >> 8);
                            landed = true;
                            break update;
                        } else {
                            // fxTimer is 5 while the cell below is cleared, so any scoring in
                            // interactCell is skipped during these calls; it is set to 10
                            // afterwards.
                            fxTimer = 5;
                            collectSprite(below);
                            int kind = cellFlags3[below] & 0xff;
                            boardTimers[below] = 0;
                            if (kind < 6) {
                                py += 60;
                                drawSpriteFrame(boardSprite, px, py, 0, 1, true, 0, kind);
                                cellFlags3[below] = 25;
                                applyGravity();
                                // The flag is set again on the index below after gravity runs, so
                                // the drop continues there on a later frame.
                                cellFlags3[below] |= 0x100000;
                                needsRefill = true;
                                playSound2(32);
                            } else if (kind == 28) {
                                collectSprite(index);
                                cellFlags3[index] = 25;
                                drawSpriteFrame(sprites[3], px, py, 0, 1, true, 0, -1);
                                cellFlags3[below] = 25;
                                py += 60;
                                drawSpriteFrame(sprites[3], px, py, 0, 1, true, 0, -1);
                                applyGravity();
                            } else {
                                py += 60;
                                drawSpriteFrame(sprites[3], px, py, 0, 1, true, 0, -1);
                                cellFlags3[below] = 25;
                                applyGravity();
                            }
                            fxTimer = 10;
                        }
                    }
                }
                // Keeps the cursor sprite on the cell it is attached to while that cell moves.
                if (col == cursorCol && row == cursorRow3) {
                    SoundManager cursor = cursorSprite3;
                    int x = boardX + (posX2[index] >> 8) + 30;
                    int y = boardY + (posY2[index] >> 8) + 30;
                    cursor.offsetX = x;
                    cursor.offsetY = y;
                }
                // A kind 28 cell, or a landing left over from an earlier cell, calls
                // selectNearbyCell once; the landing flag is then cleared.
                if ((cellFlags3[index] & 0xff) == 28 || landed) {
                    selectNearbyCell(startX >> 8, startY >> 8, posX2[index] >> 8, posY2[index] >> 8);
                    landed = false;
                }
            }
            col--;
            index--;
        }
        row--;
        rowBase -= 8;
    }
    return moved;
}

/**
 * Turns a drag in the horizontal strip that starts at y with the given height into a step: -1, 0
 * or 1. The first and third parameters are never read.
 */
private static int handleDrag(int unusedA, int y, int unusedB, int height) {
    int dir;
    // A step is checked only once a touch has armed cursorMoved, while the pointer is still in the
    // strip or touchState is 2.
    if (cursorMoved && (touchState == 2 || isPointerArea(0, y, 480, height))) {
        int delta = touchX - dragX;
        // Dragging 30 pixels or more gives one step against the drag. Example: touchX 100 and
        // dragX 140 give a delta of -40 and return 1.
        if (delta >= 30) {
            dir = -1;
            cursorMoved = false;
        } else if (delta <= -30) {
            cursorMoved = false;
            dir = 1;
        } else {
            dir = 0;
        }
        if (touchState == 2) {
            cursorMoved = false;
        }
    } else {
        dir = 0;
    }
    // Arming happens after the check, so the first call of a touch always returns 0.
    if (isPointerInside(0, y, 480, height)) {
        cursorMoved = true;
    }
    return dir;
}

/**
 * Draws the highlight sprite for a plain tile of kind 0 to 5 at the cell's animated offset, using
 * the given shade.
 */
private static void drawTileAt(int col, int row, int shade) {
    int cell = (row << 3) + col;
    int flags = cellFlags3[cell];
    int kind = flags & 0xff;
    // Nothing is drawn after game over, on blocked cells, or on cells flagged 0x400000.
    if (kind >= 0 && kind < 6 && !gameOver3 && cellBlocked[cell] == 0
            && (0x400000 & flags) == 0) {
        int x = boardX + colOffsets2[col] + 30;
        int y = boardY + rowOffsets[row] + 30;
        drawSpriteFrame(sprites[kind + 30], x, y, 4, 1, false, shade, -1);
    }
}

private static void queueEffect(int first, int second, int third, int fourth, int fifth) {
    // Forwards the five values, with -1 for the two extra arguments.
    addSpriteEntry(first, second, third, fourth, fifth, -1, -1);
}

private static void drawSprite2(int first, int second, int third, int fourth, int fifth, int sixth, int seventh) {
    // The second and sixth parameters are ignored; 240 and 30 are passed in their place.
    queueSpawnDetailed(first, 3 * 80, third, fourth, fifth, 30, seventh, -1);
}

private static void setLevel(int level, boolean flag) {
    if (audioReady) {
        // The audio slot is updated only when audioReady is set, with 0 for a true flag and 1
        // otherwise; the level number is stored either way.
        trySetSlot(1, level, flag ? 0 : 1);
    }
    currentLevel2 = level;
}

}
