/*
 * Runs the 8x8 board logic and the level drawing for a game canvas, with all state held in static
 * fields that the methods share. Cells are indexed as (row << 3) + column into flat 64-entry
 * arrays. The low byte of cellFlags3 holds a cell's value and the higher bits hold extra flags.
 * checkLineCaptures scans a cell's row and column for runs and writes them into the parallel match
 * arrays. markCellMoves sweeps a row or column to stamp delays and turn numbers, passing each
 * newly reached cell to interactCell, while computeUnitMoves marks the cells around a group and
 * stepUnitPosition moves unit positions in 8.8 fixed point.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import javax.microedition.androidwrapper.Graphics;

public final class GameEngine extends GameCanvasBase {
    private static int tickCount;
    private static long lastTimestamp;
    private static Graphics canvasGraphics;
    private static Graphics graphics;
    private static String[] strings;
    private static short difficulty3;
    private static AudioMixer currentDialog;
    private static int boardX;
    private static int boardY;
    private static int matchesFound;
    private static int matchedCells;
    private static int animRectDelay;
    private static int actionPulses;
    private static int minMatch;
    private static int maxMatch;
    private static int minTargetAccum;
    private static int maxTargetAccum;
    /**
     * Stamp written into cellTurn by markCellMoves; a cell is processed again only when its stored
     * stamp is 0 or larger than this value.
     */
    private static int turnStamp;
    /**
     * Per-layer lists of short entries: field 0 selects the entry kind in drawCellScripts, fields
     * 2 and 3 give its position, and fields 5 to 7 give the sheet, frame and flags of sprite
     * entries.
     */
    private static short[][][] levelData = null;
    /**
     * Indexed by entry field 5; a null slot makes the sprite helpers draw or play nothing.
     */
    private static SpriteSheet[] spriteSheets = null;
    private static int stepCount;
    private static int frameStateHigh;
    private static int frameStateMid;
    private static int[] colOffsets2;
    private static int[] rowOffsets;
    private static int moveDirection2;
    private static int moveDirection1;
    /**
     * One int per board cell: the low byte is the value compared by the match and sweep code, and
     * higher bits such as 0x20000 are kept through the value rewrites in checkLineCaptures.
     */
    private static int[] cellFlags3;
    private static int[] boardBackup;
    /**
     * checkLineCaptures ORs in 2 for cells of a horizontal run and 1 for a vertical run, and
     * writes 1 for a charged single cell; markCellMoves overwrites the entry with 2 or 1 depending
     * on the sweep axis.
     */
    private static int[] tileMarks;
    private static byte[] cellBlocked;
    private static byte[] hintCells;
    private static byte[] cellOccupied;
    private static int[] cellTurn;
    private static int[] boardTimers;
    private static byte[] cellCharge;
    /**
     * Bit 1 is set once markCellMoves has swept a cell's row and bit 2 once it has swept its
     * column; a cell with neither bit counts toward modeMultigame.
     */
    private static byte[] matchDirections;
    private static byte[] cellGroups;
    private static byte[] groupLinks;
    /**
     * The low six bits of each entry hold the group's remaining count, which computeUnitMoves
     * reads.
     */
    private static int[] groupFlags;
    private static int[] groupX;
    private static int[] groupY;
    private static byte[] stepX;
    private static byte[] stepY;
    private static int[] slideTimers;
    private static byte[] passableCells;
    private static boolean needsRefresh;
    private static boolean boardChanged;
    private static int[] cellOwner;
    private static int[] cellAnimState;
    /**
     * Unit positions in 8.8 fixed point, so a column offset of 60 is stored as 15360.
     */
    private static int[] posX3;
    private static int[] posY3;
    private static boolean objDataVal;
    private static boolean allowPassThrough;
    private static int[] matchLengths;
    private static int[] matchStartCells;
    private static byte[] matchKinds;
    private static int[] matchTypes;
    private static byte[] matchClosed;
    /**
     * Next free slot in the match record arrays; a negative value turns recording off while the
     * counters still advance.
     */
    private static int matchRecordCount;
    /**
     * Index deltas added to a cell index in computeUnitMoves; results outside 0..63, or off that
     * cell's row and column, are dropped.
     */
    private static int[] neighborOffsets;
    /**
     * Column and row steps for the four sides, used by checkLineCaptures to look up neighbouring
     * colours.
     */
    private static int[] adjacentDx;
    private static int[] adjacentDy;
    private static int modeMultigame;
    private static int animRectOld;
    /**
     * Each row holds a cell index at position 0 and a bit set at position 9 that setRowFlag edits.
     */
    private static int[][] activeItems;
    private static int activeCount6;

    /**
     * Scans the row and column through (x, y) for runs of at least three cells and records each
     * run it finds. dir is the starting value of the same-value counter on both axes, so a call
     * with -1 needs two matching neighbours and a call with 0 needs one. With seek set, unblocked
     * value-24 cells met during the scan become 27 so they can join a run. They turn into 23 (or
     * 22 when bit 0x20000 is set) if the run counts, and go back to 24 if it does not.
     */
    private static void checkLineCaptures(int x, int y, int dir, boolean seek, boolean chain) {
        boolean isCenter = dir == -1;
        // Off-board coordinates are ignored, so callers may pass neighbour positions without
        // checking them first.
        if (x < 0 || x >= 8 || y < 0 || y >= 8) {
            return;
        }
        int centerPos = (y << 3) + x;
        int centerVal = cellFlags3[centerPos] & 0xFF;
        // A value-29 cell only extends runs of equal values and never converts 24 cells, and its
        // runs are always recorded as open.
        if (centerVal == 29) {
            seek = false;
            isCenter = true;
        }
        if (cellBlocked[centerPos] != 0) {
            return;
        }
        if (centerVal == 24) {
            return;
        }
        // A value-22 cell reached from a direction scores only when its charge is full. It then
        // counts three matched cells and, when recording is on, adds a one-cell record of kind 0
        // and type -1.
        if (centerVal == 22 && dir != -1) {
            if (cellCharge[centerPos] == 127) {
                matchesFound++;
                tileMarks[centerPos] = 1;
                matchedCells += 3;
                if (matchRecordCount < 0) {
                    return;
                }
                matchStartCells[matchRecordCount] = centerPos;
                matchKinds[matchRecordCount] = 0;
                matchLengths[matchRecordCount] = 1;
                matchClosed[matchRecordCount] = 0;
                matchTypes[matchRecordCount++] = -1;
            }
            return;
        }
        if (centerVal == 23 || centerVal == 22) {
            // Retry the check with each distinct neighbouring colour placed in this cell
            int triedColors = 0;
            for (int side = 0; side < 4; side++) {
                int nx = adjacentDx[side] + x;
                int ny = adjacentDy[side] + y;
                // Sign-bit bounds check: the OR is negative exactly when nx or ny lies outside
                // 0..7.
                if ((nx | ny | (7 - nx | 7 - ny)) >= 0) {
                    int color = cellFlags3[nx + (ny << 3)] & 0xFF;
                    // The triedColors bit set keeps each colour from being tried twice, and only
                    // values 0 to 5 are tried. The recursive call therefore sees a plain colour
                    // and cannot loop, and restoring the saved value leaves the board unchanged on
                    // return.
                    if (color >= 0 && color < 6 && (1 << color & triedColors) == 0) {
                        int saved = cellFlags3[centerPos];
                        cellFlags3[centerPos] = color;
                        triedColors |= 1 << color;
                        checkLineCaptures(x, y, -1, seek, chain);
                        cellFlags3[centerPos] = saved;
                    }
                }
            }
            return;
        }
        if (centerVal == 28) {
            return;
        }

        // Becomes true when a 22, 23 or 27 cell is inside the horizontal span; such cells widen
        // the span without adding to the counter.
        boolean currentOpen = false;

        // Horizontal check
        int matchStart = dir;
        int leftBound;
        // leftBound ends on the first cell that stops the run, or on -1, so the run is the open
        // interval between the two bounds.
        for (leftBound = x - 1; leftBound >= 0; leftBound--) {
            int nodePos = (y << 3) + leftBound;
            int val = cellFlags3[nodePos] & 0xFF;
            if (seek && cellBlocked[nodePos] == 0 && val == 24) {
                cellFlags3[nodePos] = cellFlags3[nodePos] ^ 0x18 | 0x1B;
                val = 27;
            }
            // The run stops at a blocked cell or at a different value, unless the center is not 29
            // and the other value is 23, 22 or 27, which act as fillers.
            if (cellBlocked[nodePos] != 0 || centerVal != val && (centerVal == 29 || val != 23 && val != 22 && val != 27)) {
                break;
            }
            if (centerVal == val) {
                matchStart++;
                continue;
            }
            currentOpen = true;
        }
        int rightBound;
        for (rightBound = x + 1; rightBound < 8; rightBound++) {
            int nodePos = (y << 3) + rightBound;
            int val = cellFlags3[nodePos] & 0xFF;
            if (seek && cellBlocked[nodePos] == 0 && val == 24) {
                cellFlags3[nodePos] = cellFlags3[nodePos] ^ 0x18 | 0x1B;
                val = 27;
            }
            if (cellBlocked[nodePos] != 0 || centerVal != val && (centerVal == 29 || val != 23 && val != 22 && val != 27)) {
                break;
            }
            if (centerVal == val) {
                matchStart++;
                continue;
            }
            currentOpen = true;
        }
        // Needs at least three cells between the bounds and more equal cells than -dir. Example: x
        // = 3 with cells 1 to 5 equal and dir = -1 gives leftBound 0 and rightBound 6, a span of 5
        // and a counter of 3.
        if (rightBound - leftBound > 3 && matchStart > 0) {
            for (int cursor = leftBound + 1; cursor < rightBound; cursor++) {
                int centerPos2 = (y << 3) + cursor;
                tileMarks[centerPos2] |= 2;
                if ((cellFlags3[centerPos2] & 0xFF) == 27) {
                    if ((cellFlags3[centerPos2] & 0x20000) != 0) {
                        cellFlags3[centerPos2] = 22;
                        continue;
                    }
                    cellFlags3[centerPos2] = cellFlags3[centerPos2] ^ 0x1B | 0x17;
                }
            }
            matchedCells += rightBound - leftBound - 1;
            matchesFound++;
            // Only the first qualifying run while needsRefresh is false marks the whole row in
            // hintCells and plays the sound; later runs add no hint until needsRefresh is reset.
            if (difficulty3 == 1 && seek && !chain && !needsRefresh) {
                needsRefresh = true;
                for (int cursor = 0; cursor < 8; cursor++) {
                    hintCells[(y << 3) + cursor] = 1;
                }
                playSound(8);
            }
            // A horizontal record stores its leftmost cell, kind 2, its length and its center
            // value. Its closed flag is 1 only when no filler cell took part and the scan did not
            // begin at a center (dir -1 or value 29).
            if (matchRecordCount >= 0) {
                matchStartCells[matchRecordCount] = (y << 3) + leftBound + 1;
                matchKinds[matchRecordCount] = 2;
                matchLengths[matchRecordCount] = rightBound - leftBound - 1;
                matchClosed[matchRecordCount] = (byte) ((currentOpen | isCenter) ? 0 : 1);
                matchTypes[matchRecordCount] = centerVal;
                matchRecordCount++;
            }
        } else {
            // No run: any 24 cells switched to 27 during this scan are set back to 24.
            for (int cursor = leftBound + 1; cursor < rightBound; cursor++) {
                int nodePos = (y << 3) + cursor;
                if ((cellFlags3[nodePos] & 0xFF) == 27) {
                    cellFlags3[nodePos] = cellFlags3[nodePos] ^ 0x1B | 0x18;
                }
            }
        }
        // Vertical check
        boolean vOpen = false;
        int yMinus;
        for (yMinus = y - 1; yMinus >= 0; yMinus--) {
            int nodePos3 = (yMinus << 3) + x;
            int val = cellFlags3[nodePos3] & 0xFF;
            if (seek && cellBlocked[nodePos3] == 0 && val == 24) {
                cellFlags3[nodePos3] = cellFlags3[nodePos3] ^ 0x18 | 0x1B;
                val = 27;
            }
            if (cellBlocked[nodePos3] != 0 || centerVal != val && (centerVal == 29 || val != 23 && val != 22 && val != 27)) {
                break;
            }
            if (centerVal == val) {
                // The vertical count reuses dir, which still holds the caller's starting value,
                // because the horizontal scan counted in matchStart.
                dir++;
                continue;
            }
            vOpen = true;
        }
        int animRectCase;
        for (animRectCase = y + 1; animRectCase < 8; animRectCase++) {
            int nodePos3 = (animRectCase << 3) + x;
            int val = cellFlags3[nodePos3] & 0xFF;
            if (seek && cellBlocked[nodePos3] == 0 && val == 24) {
                cellFlags3[nodePos3] = cellFlags3[nodePos3] ^ 0x18 | 0x1B;
                val = 27;
            }
            if (cellBlocked[nodePos3] != 0 || centerVal != val && (centerVal == 29 || val != 23 && val != 22 && val != 27)) {
                break;
            }
            if (centerVal == val) {
                dir++;
                continue;
            }
            vOpen = true;
        }
        // Same test as the horizontal one: at least three cells in the span and more equal cells
        // than the starting value needs.
        if (animRectCase - yMinus > 3 && dir > 0) {
            for (int cursor = yMinus + 1; cursor < animRectCase; cursor++) {
                int centerPos3 = (cursor << 3) + x;
                tileMarks[centerPos3] |= 1;
                if ((cellFlags3[centerPos3] & 0xFF) != 27) {
                    continue;
                }
                if ((cellFlags3[centerPos3] & 0x20000) != 0) {
                    cellFlags3[centerPos3] = 22;
                    continue;
                }
                cellFlags3[centerPos3] = cellFlags3[centerPos3] ^ 0x1B | 0x17;
            }
            matchedCells += animRectCase - yMinus - 1;
            matchesFound++;
            if (difficulty3 == 1 && seek && !chain && !needsRefresh) {
                needsRefresh = true;
                for (int cursor = 0; cursor < 8; cursor++) {
                    hintCells[(cursor << 3) + x] = 1;
                }
                playSound(8);
            }
            // When recording is off this returns, which has the same effect as the horizontal
            // branch because nothing follows.
            if (matchRecordCount < 0) {
                return;
            }
            // Vertical records store the topmost cell of the run and kind 4.
            matchStartCells[matchRecordCount] = x + (yMinus + 1 << 3);
            matchKinds[matchRecordCount] = 4;
            matchLengths[matchRecordCount] = animRectCase - yMinus - 1;
            matchClosed[matchRecordCount] = (byte) ((isCenter | vOpen) ? 0 : 1);
            matchTypes[matchRecordCount] = centerVal;
            matchRecordCount++;
        } else {
            for (int cursor = yMinus + 1; cursor < animRectCase; cursor++) {
                int nodePos4 = (cursor << 3) + x;
                if ((cellFlags3[nodePos4] & 0xFF) == 27) {
                    cellFlags3[nodePos4] = cellFlags3[nodePos4] ^ 0x1B | 0x18;
                }
            }
        }
    }

    /**
     * Sets or clears the itemId bits in field 9 of every active item whose field 0 equals cell.
     * All matching items change, and nothing changes when activeCount6 is 0.
     */
    private static void setRowFlag(int cell, int itemId, boolean enable) {
        for (int cursor = 0; cursor < activeCount6; ++cursor) {
            if (activeItems[cursor][0] != cell) {
                continue;
            }
            if (enable) {
                activeItems[cursor][9] |= itemId;
                continue;
            }
            activeItems[cursor][9] = activeItems[cursor][9] & ~itemId;
        }
    }

    /**
     * Draws entry idx of layer cell from the sheet named in its field 5, at its field 2 and 3
     * position plus the given offsets. When field 9 is 1, the sheet switches to the frame in field
     * 8 for this draw only. The sheet's own frame is saved first and restored on every exit path.
     */
    private static void drawCellSprite(int cell, int idx, boolean useCanvas, int offsetX, int offsetY) {
        short[] item = levelData[cell][idx];
        int index1 = item[5];
        int index2 = item[6];
        int flags = item[7];

        SpriteSheet data = spriteSheets[index1];
        if (data == null) {
            return;
        }

        int iFrame = data.getCurrentFrame();
        if (item[9] == 1) {
            data.setFrame(item[8]);
        }
        // A negative flags value draws field 6 as a frame index; otherwise field 6 is drawn as a
        // glyph with flag bits 0x600 stripped.
        if (flags < 0) {
            data.drawFrame(useCanvas ? canvasGraphics : graphics, index2, offsetX + item[2], offsetY + item[3], 0, 0, 0);
        } else {
            // flag 0x400 together with a non-zero item[12] skips drawing
            if ((flags & 0x400) != 0 && item[12] != 0) {
                data.setFrame(iFrame);
                return;
            }
            data.drawGlyph(useCanvas ? canvasGraphics : graphics, flags & ~0x600, (int) index2, offsetX + item[2], offsetY + item[3], 0, 0, 0);
        }
        data.setFrame(iFrame);
    }

    /**
     * Sweeps the row (correctMoveDirection true) or the column through cell (gridX, moveDirection)
     * outward from that cell. Each reached cell gets a delay that grows by 100 per counted step
     * from commitMatchType + 320. The sweep stops at a blocked cell unless allowPassThrough is on
     * and the cell is passable, and it skips value-25 and special cells without counting a step.
     * Cells whose turn stamp is 0 or later than turnStamp take the current stamp; all but the
     * start cell are then passed to interactCell with the next delay and heuristicVVar raised by
     * one.
     */
    private static void markCellMoves(int gridX, int moveDirection, boolean correctMoveDirection, int commitMatchType, int heuristicVCenter, int heuristicVVar) {
        animRectOld++;
        // A cell that neither sweep has reached before counts toward modeMultigame, and showScreen
        // fires only when the count reaches exactly 20.
        if ((matchDirections[(moveDirection << 3) + gridX] & 3) == 0) {
            boardChanged = true;
            modeMultigame++;
            if (modeMultigame == 20) {
                showScreen(32768);
            }
        }
        // Example: commitMatchType 0 with gridX 3 gives cells 3 and 2 a delay of 320, cells 4 and
        // 1 a delay of 420, and so on outward.
        int moveDistance = commitMatchType + 320;
        if (!objDataVal && animRectDelay != 5) {
            actionPulses += animRectDelay;
        }
        if (correctMoveDirection) {
            matchDirections[(moveDirection << 3) + gridX] |= 1;
            minMatch = 0;
            maxMatch = moveDirection2 - 1;
            int i = moveDistance;
            // The backward loop starts one cell before gridX at the same base delay, because the
            // forward loop covers gridX itself.
            for (int dir0 = gridX - 1; dir0 >= 0; dir0--) {
                int arrowPos0 = (moveDirection << 3) + dir0;
                if (cellBlocked[arrowPos0] != 0 && (!allowPassThrough || passableCells[arrowPos0] == 0)) {
                    break;
                }
                if (cellFlags3[arrowPos0] == 25 || isSpecialTile(cellFlags3[arrowPos0])) {
                    continue;
                }
                if (cellTurn[arrowPos0] == 0) {
                    collectSprite(arrowPos0);
                }
                // A timer is written only on free cells. An existing non-zero timer is replaced
                // only by a smaller delay and only for cell values below 6, so the earliest delay
                // wins.
                if (cellOccupied[arrowPos0] == 0 && (boardTimers[arrowPos0] == 0 || boardTimers[arrowPos0] > i && (cellFlags3[arrowPos0] & 0xFF) < 6)) {
                    boardTimers[arrowPos0] = i;
                    showBonusText(arrowPos0, i);
                }
                drawBar(dir0, moveDirection, i + 800, false);
                // The start cell is stamped but not forwarded, so interactCell is never handed the
                // cell this sweep began at.
                if (cellTurn[arrowPos0] == 0 || cellTurn[arrowPos0] > turnStamp) {
                    cellTurn[arrowPos0] = turnStamp;
                    requestReset();
                    tileMarks[arrowPos0] = 2;
                    if (dir0 != gridX) {
                        interactCell(arrowPos0, dir0, moveDirection, i + 100, 2, heuristicVCenter, heuristicVVar + 1);
                    }
                }
                i += 100;
            }
            for (int dir1 = gridX; dir1 < moveDirection2; ++dir1) {
                int arrowPos1 = (moveDirection << 3) + dir1;
                if (cellBlocked[arrowPos1] != 0 && (!allowPassThrough || passableCells[arrowPos1] == 0)) {
                    break;
                }
                if (cellFlags3[arrowPos1] == 25 || isSpecialTile(cellFlags3[arrowPos1])) {
                    continue;
                }
                if (cellTurn[arrowPos1] == 0) {
                    collectSprite(arrowPos1);
                }
                if (cellOccupied[arrowPos1] == 0 && (boardTimers[arrowPos1] == 0 || boardTimers[arrowPos1] > moveDistance && (cellFlags3[arrowPos1] & 0xFF) < 6)) {
                    boardTimers[arrowPos1] = moveDistance;
                    showBonusText(arrowPos1, moveDistance);
                }
                drawBar(dir1, moveDirection, moveDistance + 800, false);
                if (cellTurn[arrowPos1] == 0 || cellTurn[arrowPos1] > turnStamp) {
                    cellTurn[arrowPos1] = turnStamp;
                    requestReset();
                    tileMarks[arrowPos1] = 2;
                    if (dir1 != gridX) {
                        interactCell(arrowPos1, dir1, moveDirection, moveDistance + 100, 2, heuristicVCenter, heuristicVVar + 1);
                    }
                }
                moveDistance += 100;
            }
        } else {
            // Column sweep: moveDirection is the row index here and rows run from 0 to
            // moveDirection1 - 1. Cells are marked 1 in tileMarks instead of 2, and interactCell
            // gets mode 3.
            matchDirections[(moveDirection << 3) + gridX] |= 2;
            minTargetAccum = 0;
            maxTargetAccum = moveDirection1 - 1;
            int i = moveDistance;
            for (int dir2 = moveDirection - 1; dir2 >= 0; dir2--) {
                int arrowPos2 = (dir2 << 3) + gridX;
                if (cellBlocked[arrowPos2] != 0 && (!allowPassThrough || passableCells[arrowPos2] == 0)) {
                    break;
                }
                if (cellFlags3[arrowPos2] == 25 || isSpecialTile(cellFlags3[arrowPos2])) {
                    continue;
                }
                if (cellTurn[arrowPos2] == 0) {
                    collectSprite(arrowPos2);
                }
                if (cellOccupied[arrowPos2] == 0 && (boardTimers[arrowPos2] == 0 || boardTimers[arrowPos2] > i && (cellFlags3[arrowPos2] & 0xFF) < 6)) {
                    boardTimers[arrowPos2] = i;
                    showBonusText(arrowPos2, i);
                }
                drawBar(gridX, dir2, i + 800, true);
                if (cellTurn[arrowPos2] == 0 || cellTurn[arrowPos2] > turnStamp) {
                    cellTurn[arrowPos2] = turnStamp;
                    requestReset();
                    tileMarks[arrowPos2] = 1;
                    if (dir2 != moveDirection) {
                        interactCell(arrowPos2, gridX, dir2, i + 100, 3, heuristicVCenter, heuristicVVar + 1);
                    }
                }
                i += 100;
            }
            for (int dir2 = moveDirection; dir2 < moveDirection1; ++dir2) {
                int arrowPos2 = gridX + (dir2 << 3);
                if (cellBlocked[arrowPos2] != 0 && (!allowPassThrough || passableCells[arrowPos2] == 0)) {
                    break;
                }
                if (cellFlags3[arrowPos2] == 25 || isSpecialTile(cellFlags3[arrowPos2])) {
                    continue;
                }
                if (cellTurn[arrowPos2] == 0) {
                    collectSprite(arrowPos2);
                }
                if (cellOccupied[arrowPos2] == 0 && (boardTimers[arrowPos2] == 0 || boardTimers[arrowPos2] > moveDistance && (cellFlags3[arrowPos2] & 0xFF) < 6)) {
                    boardTimers[arrowPos2] = moveDistance;
                    showBonusText(arrowPos2, moveDistance);
                }
                drawBar(gridX, dir2, moveDistance + 800, true);
                if (cellTurn[arrowPos2] == 0 || cellTurn[arrowPos2] > turnStamp) {
                    cellTurn[arrowPos2] = turnStamp;
                    requestReset();
                    tileMarks[arrowPos2] = 1;
                    if (dir2 != moveDirection) {
                        interactCell(arrowPos2, gridX, dir2, moveDistance + 100, 3, heuristicVCenter, heuristicVVar + 1);
                    }
                }
                moveDistance += 100;
            }
        }
    }

    /**
     * Marks the cells around group team and its linked group, then sets their animation state from
     * team's remaining count. The linked group comes from the first cell of team: the group of its
     * linked cell if it has a link, otherwise team itself. Nothing happens when team's count is
     * below the partner's. With checkOnly set, only the marking and per-cell drawing run;
     * otherwise the dialog is rendered, or at a count of 2 the count drops by one.
     */
    private static void computeUnitMoves(int team, boolean checkOnly) {
        int movesLeft = groupFlags[team] & 0x3F;
        // boardBackup is reused as a scratch mask of cells to update; it must be cleared first
        // because only 1s are written below.
        for (int i = 0; i < 64; ++i) {
            boardBackup[i] = 0;
        }

        int largestMove = team;
        for (int i = 0; i < 64; ++i) {
            if ((cellGroups[i] & 0x3F) != team) {
                continue;
            }

            if (groupLinks[i] != -1) {
                largestMove = cellGroups[groupLinks[i]] & 0x3F;
                break;
            }

            largestMove = team;
            break;
        }

        if (movesLeft < (groupFlags[largestMove] & 0x3F)) {
            return;
        }

        for (int i = 0; i < 64; ++i) {
            if ((cellGroups[i] & 0x3F) != team && (cellGroups[i] & 0x3F) != largestMove) {
                continue;
            }

            for (int j = 0; j < neighborOffsets.length; ++j) {
                int tmp = neighborOffsets[j] + i;
                // Sign-bit bounds check: negative exactly when tmp is outside 0..63.
                if ((tmp | (63 - tmp)) < 0) {
                    continue;
                }
                // only cells in the same row or the same column
                if ((tmp ^ i) < 8 || ((tmp ^ i) & 7) == 0) {
                    boardBackup[tmp] = 1;
                }
            }
        }
        for (int i = 0; i < 64; ++i) {
            if (boardBackup[i] != 1) {
                continue;
            }
            // Counts 1 and 2 clear the owner and set different animation states. Any other count,
            // including 0, draws the cell at boardX/boardY plus its grid offsets and records the
            // cell value as owner.
            switch (movesLeft) {
                case 1: {
                    cellAnimState[i] = 2;
                    cellOwner[i] = -1;
                    break;
                }
                case 2: {
                    cellAnimState[i] = 1;
                    cellOwner[i] = -1;
                    break;
                }
                default: {
                    int x1 = boardX + colOffsets2[i & 7];
                    int y1 = boardY + rowOffsets[i / 8];
                    drawBoard(canvasGraphics, i, x1, y1, checkOnly);
                    cellAnimState[i] = 2;
                    cellOwner[i] = cellFlags3[i];
                    break;
                }
            }
        }
        if (checkOnly) {
            return;
        }
        if (movesLeft != 2) {
            currentDialog.render();
            // For a linked partner the dialog is drawn a second time at the partner group's
            // position, then its own offsets are put back so later renders are unchanged.
            if (largestMove != team) {
                int tmpX = currentDialog.offsetX;
                int tmpY = currentDialog.offsetY;
                currentDialog.offsetX = groupX[largestMove];
                currentDialog.offsetY = groupY[largestMove];
                currentDialog.render();
                currentDialog.offsetX = tmpX;
                currentDialog.offsetY = tmpY;
            }
        } else {
            // Decrementing the whole int lowers the count held in the low six bits, which is 2
            // here.
            groupFlags[team]--;
        }
    }

    /**
     * Moves unit i by step times its per-cell direction in 8.8 fixed point; for example stepX 1
     * with step 4 adds 1024 to posX3. Forward steps longer than 8 also start a slide timer. A
     * reverse step of 1 snaps the unit back to its cell's grid offsets, and other reverse steps
     * undo the forward arithmetic.
     */
    private static void stepUnitPosition(int i, boolean reverse, int step) {
        int x = i & 7;
        int y = i / 8;
        if (!reverse) {
            // The multiply binds before the shift, so the product of direction and step is scaled
            // as a whole.
            posX3[i] += stepX[i] * step << 8;
            posY3[i] += stepY[i] * step << 8;
            if (step > 8) {
                slideTimers[i] = 7680;
            }
        } else if (step == 1) {
            posX3[i] = colOffsets2[x] << 8;
            posY3[i] = rowOffsets[y] << 8;
        } else {
            posX3[i] -= stepX[i] * step << 8;
            posY3[i] -= stepY[i] * step << 8;
        }
    }

    /**
     * Draws every entry of one layer in order, dispatching on field 0: 1 is a sprite, 4 an area in
     * one packed colour, 5 an area with two packed colours and 7 a text label. Other kinds are
     * skipped, and each kind has its own field whose zero value skips the entry. useCanvas picks
     * canvasGraphics over graphics as the target.
     */
    private static void drawCellScripts(int layer, boolean useCanvas, int offsetX, int offsetY) {
        for (int idx = 0; idx < levelData[layer].length; ++idx) {
            short[] ops = levelData[layer][idx];
            int type = ops[0];
            Graphics gr = null;
            int sx;
            int sy;
            int nColor;
            int nAltColor;
            int x;
            int y;
            int w;
            int h;
            switch (type) {
                case 1: {
                    if (ops[10] == 0) {
                        break;
                    }
                    drawCellSprite(layer, idx, useCanvas, 0, 0);
                    break;
                }
                case 4: {
                    if (ops[11] == 0) {
                        break;
                    }
                    sx = ops[2];
                    sy = ops[3];
                    int w2 = ops[5];
                    int h2 = ops[6];
                    int nRed = (ops[8] & 0xFF);
                    int nGreen = (ops[9] & 0xFF);
                    int nBlue = (ops[10] & 0xFF);
                    int nAlpha = (ops[7] & 0xFF);
                    // Fields 7 to 10 pack as alpha, red, green and blue; for example, alpha 128
                    // with red 255 gives 0x80FF0000.
                    nColor = (nAlpha << 24) | (nRed << 16) | (nGreen << 8) | nBlue;
                    // Fully transparent entries draw nothing. Opaque ones set the colour directly
                    // and go through clipRectOn, and partial alpha goes through the buffer fill
                    // and drawTiled.
                    if (nAlpha == 0) {
                        break;
                    }
                    if (nAlpha == 255) {
                        currentGraphics.a(nColor);
                        if (useCanvas) {
                            clipRectOn(canvasGraphics, sx, sy, w2, h2);
                        } else {
                            clipRectOn(graphics, sx, sy, w2, h2);
                        }
                        break;
                    }
                    fillBufferValue(nColor);
                    if (useCanvas) {
                        drawTiled(canvasGraphics, sx, sy, w2, h2);
                    } else {
                        drawTiled(graphics, sx, sy, w2, h2);
                    }
                    break;
                }
                case 5: {
                    if (ops[7] == 0) {
                        break;
                    }
                    sx = ops[2];
                    sy = ops[3];
                    w = ops[5];
                    h = ops[6];
                    int nRepeat = ops[8];
                    int nEnd = (ops[9] & 0xFF);
                    int nStart = (ops[10] & 0xFF);
                    int nMiddle = (ops[11] & 0xFF);
                    int nCapEnd = (ops[12] & 0xFF);
                    nColor = (nEnd << 24) | (nStart << 16) | (nMiddle << 8) | nCapEnd;
                    int nCapStart = (ops[13] & 0xFF);
                    int nHead = (ops[14] & 0xFF);
                    int nBody = (ops[15] & 0xFF);
                    int nTail = (ops[16] & 0xFF);
                    nAltColor = (nCapStart << 24) | (nHead << 16) | (nBody << 8) | nTail;
                    int nAnchor;
                    // Field 8 maps to the nAnchor value passed below: 1 gives 32, 2 gives 4, 3
                    // gives 8, and 0 or any unknown code gives 16.
                    switch (nRepeat) {
                        case 0: {
                            nAnchor = 16;
                            break;
                        }
                        case 1: {
                            nAnchor = 32;
                            break;
                        }
                        case 2: {
                            nAnchor = 4;
                            break;
                        }
                        case 3: {
                            nAnchor = 8;
                            break;
                        }
                        default: {
                            nAnchor = 16;
                        }
                    }
                    if (useCanvas) {
                        gr = canvasGraphics;
                    } else {
                        gr = graphics;
                    }
                    // Falls back to the base graphics when the chosen target is unset.
                    // currentGraphics is pointed back at the base graphics afterwards so later
                    // drawing is not redirected.
                    if (gr == null) {
                        gr = GameCanvasBase.baseGraphics;
                    }
                    currentGraphics = gr;
                    // drawSprite is used only when both packed colours have a top byte of 255; any
                    // other value uses fillTiled.
                    if (nEnd == 255 && nCapStart == 255) {
                        drawSprite(sx, sy, w, h, nColor, nAltColor, nAnchor);
                    } else {
                        fillTiled(sx, sy, w, h, nColor, nAltColor, nAnchor);
                    }
                    currentGraphics = GameCanvasBase.baseGraphics;
                    break;
                }
                case 7: {
                    if (ops[8] == 0) {
                        break;
                    }
                    x = ops[2];
                    y = ops[3];
                    w = ops[5];
                    h = ops[6];
                    int nFont = ops[9];
                    int nTranslateBuffer2 = ops[11];
                    if (useCanvas) {
                        gr = canvasGraphics;
                    } else {
                        gr = graphics;
                    }
                    // Field 11 indexes strings and field 9 selects the font; the final flag is
                    // true only when the target is canvasGraphics.
                    String text = strings[nTranslateBuffer2];
                    gr.a(0);
                    gr.c(x, y, w, h);
                    drawLabelAligned(text, x, y, w, h, 1, 1, nFont, -1, true, (gr == canvasGraphics));
                }
            }
        }
    }

    /**
     * Passes 45 and a y of cell plus 1 (canvas) or plus 41 (otherwise) to setTileBlocked and
     * drawRect; for example, cell 3 off the canvas gives 44.
     */
    private static void drawLabelRow(int cell, boolean enable, boolean useCanvas, int offsetY) {
        int y = (useCanvas ? 1 : 41) + cell;
        setTileBlocked(45, y, 6, enable);
        drawRect(45, y, 8, offsetY);
    }

    /**
     * Picks a one-shot animation for mixer from index0 and from how index1 compares with 0,
     * frameStateHigh and frameStateMid. Groups 0, 1 and 3 use 5, 7 and 6, groups 2 and 4 use 7, 9
     * and 8, and any other group plays 0. The test against 0 comes first, so it wins when a state
     * value is also 0. A null mixer, or one without a sequence, is left alone.
     */
    private static void setUnitFrame(AudioMixer mixer, int index0, int index1, int index2) {
        int frame = 0;
        if (mixer == null || mixer.sequenceId == -1) {
            return;
        }
        if (index0 == 0 || index0 == 1) {
            if (index1 == 0) {
                frame = 5;
            } else if (index1 == frameStateHigh) {
                frame = 7;
            } else if (index1 == frameStateMid) {
                frame = 6;
            }
        } else if (index0 == 2) {
            if (index1 == 0) {
                frame = 7;
            } else if (index1 == frameStateHigh) {
                frame = 9;
            } else if (index1 == frameStateMid) {
                frame = 8;
            }
        } else if (index0 == 4) {
            if (index1 == 0) {
                frame = 7;
            } else if (index1 == frameStateHigh) {
                frame = 9;
            } else if (index1 == frameStateMid) {
                frame = 8;
            }
        } else if (index0 == 3) {
            if (index1 == 0) {
                frame = 5;
            } else if (index1 == frameStateHigh) {
                frame = 7;
            } else if (index1 == frameStateMid) {
                frame = 6;
            }
        }
        mixer.play(frame, 1);
    }

    /**
     * Points mixer at the sheet and position of entry row in layer col and starts its animation,
     * looping when loop is set and playing once otherwise. Bits 0x600 are stripped from field 7
     * before use, while -1 passes through unchanged. Nothing changes when the sheet slot is empty.
     */
    private static void setUnitSprite(AudioMixer mixer, int col, int row, boolean loop, boolean extraFlag) {
        int dataIndex1 = tileAt(col, row, 5);
        int dataIndex2 = levelData[col][row][7];
        if (dataIndex2 == -1) {
            dataIndex2 = -1;
        } else {
            dataIndex2 = dataIndex2 & ~0x600;
        }
        if (spriteSheets[dataIndex1] != null) {
            int offsetX = tileAt(col, row, 2);
            int offsetY = tileAt(col, row, 3);
            mixer.offsetX = offsetX;
            mixer.offsetY = offsetY;
            mixer.setFrameSet(spriteSheets[dataIndex1]);
            mixer.play(dataIndex2, loop ? -1 : 1);
        }
    }

    /**
     * Forwards to addCell with the fixed values 1, 0 and 2 for z, ox and oy.
     */
    private static void drawSpriteFrame(SpriteSheet sprite, int group, int x, int y, int frame, boolean isRing, int color, int alpha) {
        int z = 1;
        int ox = 0;
        int oy = 2;
        addCell(sprite, group, x, y, z, isRing, color, alpha, ox, oy);
    }

}
