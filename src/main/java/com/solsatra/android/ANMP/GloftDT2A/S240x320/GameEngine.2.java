/*
 * Runs the board logic of a match game on an 8x8 grid. The grid is stored row-major in static int
 * arrays, index (row << 3) + column addresses a cell, and the value 25 marks an empty cell.
 * settleColumns closes gaps and refills columns from above, either one column at a time or, in
 * block mode, by dropping single tiles and whole multi-cell blocks until nothing moves. tryMoves
 * advances falling one step at a time, feeding queued tiles in at marked cells and sliding tiles
 * diagonally around obstacles, and reports whether anything is still moving. computeHints applies
 * each possible swap, group move and block shift to the live board, records which cells have a
 * move that makes a match, and then restores the board from backup arrays, so calls to these
 * methods must not overlap.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

public final class GameEngine extends GameBase {
    private static boolean active;
    private static int stepCount;
    private static int stepTotal;
    private static short[] tileValues;
    private static short gameMode;
    private static int fallMode;
    private static int refillMode;
    private static int matchCounter;
    private static boolean specialTriggered;
    private static boolean loaded = false;
    private static int tick = 0;
    private static short[][][] tables = null;
    private static int originX;
    private static int originY;
    private static int[] offsetsX;
    private static int[] offsetsY;
    private static int columns;
    private static int rows;
    /**
     * One tile per cell at index (row << 3) + column. The low byte is the tile kind, with 25
     * meaning empty, and higher bits such as 0x100000 and 0x200000 act as per-tile markers.
     */
    private static int[] board;
    /**
     * Copy of board taken before the trial moves in computeHints and copied back afterwards.
     */
    private static int[] boardBackup;
    private static int[] fallTimer;
    /**
     * A non-zero value marks a cell that falling, feeding and swaps all treat as fixed.
     */
    private static byte[] locked;
    /**
     * The low six bits hold the number of the movable group a cell belongs to; 0 means no group.
     */
    private static byte[] groupIds;
    /**
     * For each cell, the index of the cell it moves to in its group's move, or -1 where a chain
     * ends.
     */
    private static byte[] groupLinks;
    /**
     * Per-group bits read in computeHints: 512 skips the group, 128 or 256 selects a paired move,
     * and 1024 selects a chain rotation.
     */
    private static int[] groupFlags;
    /**
     * Per-cell bits: 16 lets queued tiles enter at that cell, 32 marks a cell already handled in
     * the current tryMoves pass, and the low four bits choose between fallOffsets and
     * fallOffsetsAlt.
     */
    private static byte[] cellFlags;
    private static int[] blockBackup;
    /**
     * 0 for a single tile, otherwise the number of the multi-cell block the cell belongs to. Block
     * numbers are used as bit positions in an int, so only 1 to 32 fit.
     */
    private static int[] blockIds;
    private static byte[] tileExtra;
    private static int[] shapeMask;
    /**
     * Tiles waiting to be fed in at marked cells. Index 0 is taken next and -1 marks an empty
     * slot.
     */
    private static int[] tileQueue;
    private static int maxTiles;
    /**
     * posX and posY are drawn positions in pixels with 8 fraction bits, one cell being 30 pixels
     * wide, so row r rests at r * 30 << 8; for example row 3 rests at 3 * 7680 = 23040.
     */
    private static int[] posX;
    private static int[] posY;
    /**
     * Rest position of each cell; a cell whose posY differs from it is still falling.
     */
    private static int[] targetY;
    private static boolean spawnLocked;
    private static boolean spawnPaused;
    private static boolean blockMode;
    private static int chainLength;
    /**
     * Hint bits per cell for moves that make a match: 1 left, 2 right, 4 up, 8 down, and 16 a
     * group or chain move.
     */
    private static int[] hints;
    private static boolean hintsReady;
    private static int hintCount;
    /**
     * Board index steps. computeHints skips entry 0 and maps the steps -8, -1, 1 and 8 to hint
     * bits.
     */
    private static int[] directions;
    private static int[] fallOffsets;
    private static int[] fallOffsetsAlt;
    private static int[] rightSwapOffsets;
    private static int[] leftSwapOffsets;
    private static int[] upSwapOffsets;
    private static int[] downSwapOffsets;
    private static String storeName;

    /**
     * Closes gaps and refills the board from above. Each moved or new tile gets a posY showing
     * where it should appear, so it animates into its cell. Blockers stay where they are and tiles
     * jump past them.
     */
    private static void settleColumns() {
        if (!blockMode) {
            fallMode = 4;
            for (int i = 0; i < 8; i++) {
                int mode = fallMode;
                // Refill modes 4 and 8 leave the emptied cells unfilled.
                boolean flag = refillMode != 4 && refillMode != 8;
                if (mode == 4) {
                    int i5m = 7;
                    int empty1 = -1;
                    // Scans the column bottom-up. empty1 is the lowest cell still waiting for a
                    // tile (-1 until a gap is seen), and i5m is the row the last moved tile came
                    // from.
                    for (int r = 7; r >= 0; r--) {
                        int tile = board[(r << 3) + i];
                        if (!isBlocker(tile)) {
                            // On a gap, skips upward over gaps and blockers to the next real tile.
                            // A tile of kind 28 found there gets 0x100000 and raises
                            // specialTriggered. Setting r to r2 + 1 makes the loop resume at that
                            // tile.
                            if (tile == 25) {
                                int r2 = r;
                                while (r2 >= 0) {
                                    int idx2 = (r2 << 3) + i;
                                    int t2 = board[idx2] & 0xFF;
                                    if (t2 == 25 || isBlocker(t2)) {
                                        r2--;
                                        continue;
                                    }
                                    if (t2 == 28) {
                                        board[idx2] |= 0x100000;
                                        specialTriggered = true;
                                        playSound(32);
                                    }
                                    break;
                                }
                                empty1 = r;
                                r = r2 + 1;
                            } else if (empty1 != -1) {
                                int fromIdx = (r << 3) + i;
                                int toIdx = (empty1 << 3) + i;
                                // A tile of kind 28 is flagged here as well, unless the previous
                                // tile moved came from the row just below.
                                if (board[fromIdx] == 28 && i5m != r + 1) {
                                    board[fromIdx] = board[fromIdx] | 0x100000;
                                    specialTriggered = true;
                                    playSound(32);
                                }
                                board[toIdx] = board[fromIdx];
                                tileExtra[toIdx] = tileExtra[fromIdx];
                                board[fromIdx] = 25;
                                tileExtra[fromIdx] = 0;
                                // If the destination was at rest, this puts its drawn y back at
                                // the source row. With empty1 7 and r 5 it gives 53760 - 15360 =
                                // 38400 = 5 * 7680, so the tile is seen falling from where it was.
                                posY[toIdx] += (r - empty1) * 30 << 8;
                                posY[fromIdx] = r * 30 << 8;
                                // The next target is the cell above, skipping blockers, which keep
                                // their tiles.
                                empty1--;
                                while (empty1 >= 0) {
                                    int t3 = board[(empty1 << 3) + i];
                                    if (!isBlocker(t3)) {
                                        break;
                                    }
                                    empty1--;
                                }
                                // Finds the next real tile above the emptied cell and resumes the
                                // scan there.
                                int r5 = r;
                                while (true) {
                                    if (r5 < 0) {
                                        break;
                                    }
                                    int t4 = board[(r5 << 3) + i];
                                    if (t4 != 25 && !isBlocker(t4)) {
                                        break;
                                    }
                                    r5--;
                                }
                                i5m = r;
                                r = r5 + 1;
                            }
                        }
                    }
                    // From empty1 up to the top, every cell except blockers is now waiting for a
                    // tile.
                    if (empty1 != -1) {
                        if (flag) {
                            for (int idx3 = empty1; idx3 >= 0; idx3--) {
                                int i11 = (idx3 << 3) + i;
                                if (!isBlocker(board[i11])) {
                                    if (!specialTriggered && !spawnPaused && gameMode != 2 && !spawnLocked) {
                                        setTile(i11, randomTile(i, idx3));
                                    }
                                    posX[i11] = i * 30 << 8;
                                    // New tiles start above the board in their final order. With
                                    // empty1 2, rows 2, 1 and 0 start at -4, -5 and -6 rows.
                                    posY[i11] = ((idx3 - empty1) - 4) * 30 << 8;
                                }
                            }
                            // Every cell of the column that is not at rest gets 110 more on its
                            // fall timer.
                            for (int r3 = rows - 1; r3 >= 0; r3--) {
                                int i12 = (r3 << 3) + i;
                                if (posY[i12] != targetY[i12]) {
                                    fallTimer[i12] = fallTimer[i12] + 110;
                                }
                            }
                        } else {
                            board[(empty1 << 3) + i] = 25;
                        }
                    }
                }
            }
            return;
        }
        // Block mode: passes repeat until neither single tiles nor blocks can move.
        int moved;
        do {
            moved = 0;
            // single tiles drop one row into an empty cell below
            for (int i14 = 0; i14 < 56; i14++) {
                // Only rows 0 to 6 have a cell below them. Because the scan runs top-down, a tile
                // moved into row r + 1 is seen again later in the same pass and can drop further.
                // Swapping posY keeps the tile's drawn position with it.
                int i15 = i14 + 8;
                if (blockIds[i14] == 0 && board[i14] != 25 && board[i15] == 25) {
                    board[i15] = board[i14];
                    board[i14] = 25;
                    blockIds[i15] = blockIds[i14];
                    blockIds[i14] = 0;
                    int i16 = posY[i15];
                    posY[i15] = posY[i14];
                    posY[i14] = i16;
                    moved = 1;
                }
            }
            // Bit n - 1 of seen records block n as handled in this pass.
            int seen = 0;
            for (int r4 = 0; r4 < 56; r4++) {
                if (blockIds[r4] > 0 && (seen & (1 << (blockIds[r4] - 1))) == 0) {
                    int color = blockIds[r4];
                    seen |= 1 << (color - 1);
                    // a block falls only if every one of its cells has its own block or an empty cell below
                    boolean canFall = true;
                    for (int i21 = 0; i21 < 64; i21++) {
                        if (blockIds[i21] == color
                                && !(i21 < 56 && (blockIds[i21 + 8] == color || board[i21 + 8] == 25))) {
                            canFall = false;
                            break;
                        }
                    }
                    if (canFall) {
                        // Cells move bottom-up so that no cell of the block is overwritten before
                        // it has moved.
                        for (int i23 = 55; i23 >= 0; i23--) {
                            if (blockIds[i23] == color) {
                                int i24 = i23 + 8;
                                board[i24] = board[i23];
                                board[i23] = 25;
                                blockIds[i24] = blockIds[i23];
                                blockIds[i23] = 0;
                                int i25 = posY[i24];
                                posY[i24] = posY[i23];
                                posY[i23] = i25;
                            }
                        }
                        moved = 1;
                    }
                }
            }
        } while (moved != 0);
        // Refills each column's run of empties starting at the top. empty2 is the deepest row in
        // that run, and gaps lower in the column stay empty.
        for (int i26 = 0; i26 < 8; i26++) {
            int empty2 = -1;
            for (int j10 = 0; j10 < 8 && board[(j10 << 3) + i26] == 25; j10++) {
                empty2 = j10;
            }
            if (empty2 != -1) {
                for (int j11 = empty2; j11 >= 0; j11--) {
                    int i28 = (j11 << 3) + i26;
                    if (!isBlocker(board[i28])) {
                        if (!specialTriggered && !spawnPaused && gameMode != 2 && !spawnLocked) {
                            setTile(i28, randomTile(i26, j11));
                        }
                        posX[i28] = i26 * 30 << 8;
                        // Same start height as the per-column refill: the deepest new tile starts
                        // four rows above the board.
                        posY[i28] = (-4 - empty2 + j11) * 30 << 8;
                    }
                }
                for (int j12 = rows - 1; j12 >= 0; j12--) {
                    int i29 = (j12 << 3) + i26;
                    if (posY[i29] != targetY[i29]) {
                        fallTimer[i29] = fallTimer[i29] + 110;
                    }
                }
            }
        }
    }

    /**
     * One step of gradual falling: feeds queued tiles, drops tiles one row straight down and
     * slides tiles diagonally. Returns true while any tile moved, waited or is still animating.
     */
    private static boolean tryMoves() {
        boolean k = false;
        int i3 = 0;
        for (int i1 = 0; i1 < 64; i1++) {
            // Clears the per-pass bit 32 and counts occupied cells, so feeding never brings the
            // total above maxTiles.
            cellFlags[i1] = (byte) (cellFlags[i1] & -33);
            if ((board[i1] & 255) != 25) {
                i3++;
            }
        }
        // Feeding is skipped while spawnLocked is set or gameMode is 2; these are two of the
        // conditions that also stop random refills in settleColumns.
        if (!spawnLocked && gameMode != 2) {
            for (int r = 0; r < rows - 1; r++) {
                int idx2 = r << 3;
                for (int c = 0; c < columns; c++) {
                    // An empty, unlocked cell with bit 16 takes the next queued tile. When the
                    // queue head is -1 nothing is placed, but the count still grows, so fewer
                    // later cells are fed in this pass.
                    if ((cellFlags[idx2] & 16) != 0 && i3 < maxTiles && board[idx2] == 25 && locked[idx2] == 0) {
                        if (tileQueue[0] == -1) {
                            i3++;
                        } else {
                            setTile(idx2, tileQueue[0]);
                            // Bit 0x200000 is cleared from the placed tile and replaced by an
                            // extra value read from tileValues[22].
                            if ((board[idx2] & 2097152) != 0) {
                                board[idx2] = board[idx2] & -2097153;
                                tileExtra[idx2] = (byte) tileValues[27 - 5];
                            }
                            posY[idx2] = r * 30 << 8;
                            posX[idx2] = c * 30 << 8;
                            // Shifts the queue left by one and empties slot 63.
                            for (int i = 0; i < 63; i++) {
                                tileQueue[i] = tileQueue[i + 1];
                                tileQueue[63] = -1;
                            }
                            k = true;
                            i3++;
                        }
                    }
                    idx2++;
                }
            }
        }
        // Scans bottom-up from the second-to-last row, so lower tiles move before the tiles above
        // them.
        int idx3 = (rows - 2) << 3;
        for (int r2 = rows - 2; r2 >= 0; r2--) {
            int idx4 = idx3;
            for (int c2 = 0; c2 < columns; c2++) {
                checkCell: {
                    if (board[idx4] != 25 && locked[idx4] == 0) {
                        int nextIdx = idx4 + 8;
                        if (idx4 >= 64) {
                            break checkCell;
                        }
                        if (board[nextIdx] == 25 && locked[nextIdx] == 0) {
                            // The destination gets bit 32 so the same tile is not moved again
                            // later in this pass.
                            moveTile(idx4, nextIdx, true, false);
                            cellFlags[nextIdx] = (byte) (cellFlags[nextIdx] | 32);
                            k = true;
                            // a straight drop ends the scan of this row
                            break;
                        }
                        // If the cell below is still falling, this tile waits and counts as
                        // activity.
                        if (locked[nextIdx] == 0 && posY[nextIdx] != targetY[nextIdx]) {
                            cellFlags[idx4] = (byte) (cellFlags[idx4] | 32);
                            k = true;
                        }
                    }
                    // Diagonal slides are tried only when neither this cell nor the cell below is
                    // marked as handled in this pass.
                    if (board[idx4] != 25 && locked[idx4] == 0 && (cellFlags[idx4] & 32) == 0 && (cellFlags[idx4 + 8] & 32) == 0) {
                        int i2 = idx4;
                        boolean empty = false;
                        // Walks down the column looking for any empty cell. While one exists, the
                        // tile waits for a straight drop instead of sliding.
                        while (i2 < 64) {
                            if ((board[i2] & 255) != 25) {
                                i2 += 8;
                            } else {
                                empty = true;
                                break;
                            }
                        }
                        // no empty cell below: try to slide diagonally
                        if (!empty) {
                            for (int i3s = 0; i3s < fallOffsets.length; i3s++) {
                                // The low four bits of cellFlags choose the offset table. Toggling
                                // the 1 bit after a slide flips between the tables when the other
                                // low bits are clear, so later slides alternate side.
                                int t2 = ((cellFlags[idx4] & 15) == 0 ? fallOffsets[i3s] : fallOffsetsAlt[i3s]) + idx4;
                                if (canReach(t2, idx4 + 8)) {
                                    // The target is taken only if it and every cell above it, up
                                    // to a locked cell or the top, are empty. This way a tile that
                                    // would fall straight into the target goes first.
                                    int y = t2;
                                    boolean x = false;
                                    while (y >= 0 && locked[y] == 0) {
                                        if (board[y] != 25) {
                                            x = true;
                                            break;
                                        }
                                        y -= 8;
                                    }
                                    if (!x && board[t2] == 25 && locked[t2] == 0) {
                                        // A target already filled in this pass is left alone, but
                                        // the attempt still counts as activity.
                                        if ((cellFlags[t2] & 32) == 0) {
                                            moveTile(idx4, t2, true, false);
                                            cellFlags[idx4] = (byte) (cellFlags[idx4] ^ 1);
                                            cellFlags[t2] = (byte) (cellFlags[t2] | 32);
                                        }
                                        k = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                idx4++;
            }
            idx3 -= 8;
        }
        return k;
    }

    /**
     * Finds every cell with a move that would make a match by applying each move to the live
     * board, testing it and undoing it, then sets hintsReady. Bits are ORed into hints, and
     * hintCount grows by one per mark set.
     */
    private static void computeHints() {
        hintCount = 0;
        for (int i2 = 0; i2 < 64; i2++) {
            hints[i2] = 0;
        }
        if (!blockMode) {
            int idx5 = -1;
            for (int r = 0; r < 8; r++) {
                for (int c = 0; c < 8; c++) {
                    idx5++;
                    // Horizontal pairs: swaps the two tiles in place, asks hasMatchAt at both
                    // cells and swaps them back. Column 7 has no right neighbour, so it is
                    // skipped.
                    if (c != 7 && isSwappable(board[idx5]) && locked[idx5] == 0 && isSwappable(board[idx5 + 1]) && locked[idx5 + 1] == 0) {
                        int tmp = board[idx5];
                        board[idx5] = board[idx5 + 1];
                        board[idx5 + 1] = tmp;
                        if (hasMatchAt(c, r) || hasMatchAt(c + 1, r)) {
                            hints[idx5] = hints[idx5] | 2;
                            hints[idx5 + 1] = hints[idx5 + 1] | 1;
                            hintCount += 2;
                        }
                        board[idx5 + 1] = board[idx5];
                        board[idx5] = tmp;
                    }
                }
            }
            int idx7 = -1;
            for (int r2 = 0; r2 < 7; r2++) {
                for (int c2 = 0; c2 < 8; c2++) {
                    idx7++;
                    // Vertical pairs over rows 0 to 6; the upper cell is marked with 8 and the
                    // lower cell with 4.
                    if (isSwappable(board[idx7]) && locked[idx7] == 0 && isSwappable(board[idx7 + 8]) && locked[idx7 + 8] == 0) {
                        int tmp2 = board[idx7];
                        board[idx7] = board[idx7 + 8];
                        board[idx7 + 8] = tmp2;
                        if (hasMatchAt(c2, r2) || hasMatchAt(c2, r2 + 1)) {
                            hints[idx7] = hints[idx7] | 8;
                            hints[idx7 + 8] = hints[idx7 + 8] | 4;
                            hintCount += 2;
                        }
                        board[idx7 + 8] = board[idx7];
                        board[idx7] = tmp2;
                    }
                }
            }
            int i8 = 0;
            int idx9 = -1;
            for (int r3 = 0; r3 < 8; r3++) {
                for (int c3 = 0; c3 < 8; c3++) {
                    idx9++;
                    // Each group is tried only once, tracked by bit id - 1 in i8.
                    if ((groupIds[idx9] & 63) > 0) {
                        int num2 = groupIds[idx9] & 63;
                        int bit = 1 << (num2 - 1);
                        if ((i8 & bit) == 0) {
                            i8 |= bit;
                            if ((groupFlags[num2] & 512) == 0) {
                                // The trial moves change board, so it is saved here and restored
                                // below.
                                for (int i11 = 0; i11 < 64; i11++) {
                                    boardBackup[i11] = board[i11];
                                }
                                if ((groupFlags[num2] & 384) != 0) {
                                    boolean z4 = (groupFlags[num2] & 256) != 0;
                                    for (int i12 = 0; i12 < 64; i12++) {
                                        // With bit 256 every cell moves to its link. Otherwise
                                        // only the cell whose link has the higher index moves, so
                                        // a pair that links both ways is moved from one side only.
                                        if (groupIds[i12] == num2 && (z4 || groupLinks[i12] > i12)) {
                                            moveTile(i12, groupLinks[i12], false, false);
                                        }
                                    }
                                    int idx3 = 0;
                                    for (int r4 = 0; r4 < 8; r4++) {
                                        for (int c4 = 0; c4 < 8; c4++) {
                                            if (groupIds[idx3] == num2 && hasMatchAt(c4, r4)) {
                                                hints[idx3] = hints[idx3] | 16;
                                                hintCount++;
                                            }
                                            idx3++;
                                        }
                                    }
                                } else if ((groupFlags[num2] & 1024) != 0) {
                                    // linked cells: rotate the chain step by step and test each position
                                    chainLength = 1;
                                    int i14 = idx9;
                                    // Measures the chain by following links until they return to
                                    // the start or reach -1.
                                    while (groupLinks[i14] != idx9 && groupLinks[i14] != -1) {
                                        i14 = groupLinks[i14];
                                        chainLength++;
                                    }
                                    // The rotation is applied chainLength times without undoing it
                                    // in between, so each pass tests the next arrangement. For a
                                    // chain of 3 cells the passes test shifts of 1, 2 and 3 steps.
                                    for (int i15 = 0; i15 < chainLength; i15++) {
                                        int i16 = idx9;
                                        do {
                                            moveTile(i16, groupLinks[i16], false, false);
                                            i16 = groupLinks[i16];
                                        } while (groupLinks[i16] != -1 && groupLinks[i16] != idx9);
                                        int savIdx = idx9;
                                        do {
                                            // Each chain cell is tested with hasMatchAt, taking
                                            // the column from the low three bits of the index and
                                            // the row from index / 8.
                                            if (hasMatchAt(savIdx & 7, savIdx / 8)) {
                                                hints[savIdx] = hints[savIdx] | 16;
                                                hintCount++;
                                            }
                                            savIdx = groupLinks[savIdx];
                                        } while (savIdx != idx9);
                                    }
                                }
                                // Undoes all trial moves for this group.
                                for (int i19 = 0; i19 < 64; i19++) {
                                    board[i19] = boardBackup[i19];
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Block mode: board and blockIds are both saved, since block trials move both.
            int seen = 0;
            for (int i20 = 0; i20 < 64; i20++) {
                boardBackup[i20] = board[i20];
                blockBackup[i20] = blockIds[i20];
            }
            int i23 = -1;
            for (int r5 = 0; r5 < 8; r5++) {
                for (int c5 = 0; c5 < 8; c5++) {
                    i23++;
                    // Single tiles are tried only against single neighbours, using a pair rule.
                    // The swap counts if a tile equal to the moved one sits at one of the offsets
                    // from its new cell and canReach links the two cells.
                    if (isSwappable(board[i23]) && locked[i23] == 0 && board[i23] != 25) {
                        if (blockIds[i23] == 0) {
                            int i24 = i23 + 1;
                            int idx14 = i23 + 8;
                            if (c5 < 7 && blockIds[i24] == 0) {
                                boolean q = false;
                                for (int i27 = 0; i27 < rightSwapOffsets.length; i27++) {
                                    int i29 = rightSwapOffsets[i27] + i24;
                                    if (isOnBoard(i29) && board[i29] != 25 && board[i23] == board[i29] && canReach(i24, i29)) {
                                        q = true;
                                        break;
                                    }
                                    int i32 = leftSwapOffsets[i27] + i23;
                                    if (isOnBoard(i32) && board[i32] != 25 && board[i24] == board[i32] && canReach(i23, i32)) {
                                        q = true;
                                        break;
                                    }
                                }
                                if (q) {
                                    hintCount += 2;
                                    hints[i23] = hints[i23] | 2;
                                    hints[i23 + 1] = hints[i23 + 1] | 1;
                                }
                            }
                            if (r5 < 7 && blockIds[idx14] == 0) {
                                boolean q2 = false;
                                for (int i34 = 0; i34 < downSwapOffsets.length; i34++) {
                                    int i38 = downSwapOffsets[i34] + idx14;
                                    if (isOnBoard(i38) && board[i38] != 25 && board[i23] == board[i38] && canReach(idx14, i38)) {
                                        q2 = true;
                                        break;
                                    }
                                    int i40 = upSwapOffsets[i34] + i23;
                                    if (isOnBoard(i40) && board[i40] != 25 && board[idx14] == board[i40] && canReach(i23, i40)) {
                                        q2 = true;
                                        break;
                                    }
                                }
                                if (q2) {
                                    hintCount += 2;
                                    hints[i23] = hints[i23] | 8;
                                    hints[i23 + 8] = hints[i23 + 8] | 4;
                                }
                            }
                        } else {
                            // Each block is tried once per direction, moving the whole block by
                            // its own width or height.
                            int color = blockIds[i23];
                            if (((1 << (color - 1)) & seen) == 0) {
                                seen |= 1 << (color - 1);
                                for (int i43 = 1; i43 < directions.length; i43++) {
                                    // matchCounter is put back after each direction, so whatever
                                    // the trial findMatch calls do to it does not last.
                                    int r1 = matchCounter;
                                    int target = directions[i43] + i23;
                                    if (isOnBoard(target) && canReach(i23, target)) {
                                        int color2 = blockIds[i23];
                                        if (color2 == 0) {
                                            color2 = -1;
                                        }
                                        for (int i48 = 0; i48 < 64; i48++) {
                                            shapeMask[i48] = 0;
                                        }
                                        // top-left corner of the block
                                        boolean found = false;
                                        // Finds the block's top-left corner. Once a cell has been
                                        // seen, later rows scan only the columns left of minCol,
                                        // since columns to the right cannot lower it.
                                        int minCol = 7;
                                        int rowBase = 0;
                                        int minRow = 7;
                                        for (int r6 = 0; r6 < 8; r6++) {
                                            int limit = r6 >= minRow ? minCol : 8;
                                            int cell = rowBase;
                                            for (int i54 = 0; i54 < limit; i54++) {
                                                if (blockIds[cell] == color2) {
                                                    found = true;
                                                    if (i54 < minCol) {
                                                        minCol = i54;
                                                    }
                                                    if (r6 < minRow) {
                                                        minRow = r6;
                                                    }
                                                }
                                                cell++;
                                            }
                                            rowBase += 8;
                                        }
                                        // If no cell of the block is found, the corner falls back
                                        // to the starting cell.
                                        if (!found) {
                                            minRow = i23 / 8;
                                            minCol = i23 & 7;
                                        }
                                        // shape mask and extent of the block
                                        boolean any = false;
                                        int maxCol = 0;
                                        int rowStart = minRow << 3;
                                        int maxRow = 0;
                                        for (int r7 = minRow; r7 < 8; r7++) {
                                            int i58 = rowStart + minCol;
                                            for (int i59 = minCol; i59 < 8; i59++) {
                                                if (blockIds[i58] == color2) {
                                                    any = true;
                                                    shapeMask[((r7 - minRow) << 3) + (i59 - minCol)] = 1;
                                                    if (i59 > maxCol) {
                                                        maxCol = i59;
                                                    }
                                                    if (r7 > maxRow) {
                                                        maxRow = r7;
                                                    }
                                                }
                                                i58++;
                                            }
                                            rowStart += 8;
                                        }
                                        int width;
                                        int height;
                                        // width and height are the extents minus one, so a single
                                        // cell gives 0 and 0.
                                        if (any) {
                                            width = maxCol - minCol;
                                            height = maxRow - minRow;
                                        } else {
                                            shapeMask[0] = 1;
                                            width = 0;
                                            height = 0;
                                        }
                                        // The destination is the box of the same size right beside
                                        // the block. A block 2 wide and 3 tall (width 1, height 2)
                                        // at column 2, row 1, moving right, gives destCol 2 + 2 *
                                        // 1 = 4 and destRow 1.
                                        int destCol = (width + 1) * ((target & 7) - (i23 & 7)) + minCol;
                                        int destRow = (target / 8 - i23 / 8) * (height + 1) + minRow;
                                        boolean valid;
                                        // Both corners of the destination box must lie on the
                                        // board.
                                        if (inBounds(destCol, destRow) && inBounds(destCol + width, destRow + height)) {
                                            int i63 = 0;
                                            int i64 = 0;
                                            // i63 collects the block numbers lying under the
                                            // destination shape and i64 those lying elsewhere. i65
                                            // is the board index minus the destination's index,
                                            // which lines up with the 8-wide shapeMask. Cells left
                                            // of destCol land on mask columns past width, which
                                            // are 0.
                                            int i65 = -((destRow << 3) + destCol);
                                            int i66 = 0;
                                            for (int r8 = 0; r8 < 8; r8++) {
                                                for (int i67 = 0; i67 < 8; i67++) {
                                                    if (blockIds[i66] > 0) {
                                                        if (i65 >= 0 && shapeMask[i65] > 0) {
                                                            i63 |= 1 << (blockIds[i66] - 1);
                                                        } else {
                                                            i64 |= 1 << (blockIds[i66] - 1);
                                                        }
                                                    }
                                                    i65++;
                                                    i66++;
                                                }
                                            }
                                            // a block may not be split by the swap
                                            if ((i64 & i63) != 0) {
                                                valid = false;
                                            } else {
                                                // Swaps each masked cell of the block with the
                                                // matching cell of the destination box, moving board
                                                // and blockIds together.
                                                int i70 = 0;
                                                for (int r9 = 0; r9 <= height; r9++) {
                                                    int i71 = (minRow << 3) + i70 + minCol;
                                                    int i72 = (destRow << 3) + i70 + destCol;
                                                    int i73 = i70;
                                                    for (int i74 = 0; i74 <= width; i74++) {
                                                        if (shapeMask[i73] != 0) {
                                                            int tmp3 = board[i71];
                                                            board[i71] = board[i72];
                                                            board[i72] = tmp3;
                                                            int tmp4 = blockIds[i71];
                                                            blockIds[i71] = blockIds[i72];
                                                            blockIds[i72] = tmp4;
                                                        }
                                                        i73++;
                                                        i71++;
                                                        i72++;
                                                    }
                                                    i70 += 8;
                                                }
                                                valid = true;
                                            }
                                        } else {
                                            valid = false;
                                        }
                                        // An invalid move changed nothing on the board, so the
                                        // restore below runs only for valid moves.
                                        if (valid) {
                                            // A match found this way marks only the block's first
                                            // scanned cell, with the bit of the direction tried.
                                            if (findMatch(false) != 0) {
                                                hintCount++;
                                                switch (directions[i43]) {
                                                    case -8:
                                                        hints[i23] = hints[i23] | 4;
                                                        break;
                                                    case -1:
                                                        hints[i23] = hints[i23] | 1;
                                                        break;
                                                    case 1:
                                                        hints[i23] = hints[i23] | 2;
                                                        break;
                                                    case 8:
                                                        hints[i23] = hints[i23] | 8;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            for (int i75 = 0; i75 < 64; i75++) {
                                                board[i75] = boardBackup[i75];
                                                blockIds[i75] = blockBackup[i75];
                                            }
                                        }
                                    }
                                    matchCounter = r1;
                                }
                            }
                        }
                    }
                }
            }
        }
        hintsReady = true;
    }

    /**
     * Opens f via f.a(storeName, true), returns g() + f(), and then calls a() on it. Any exception
     * from these calls makes the result -1, including one thrown by the final a() after the sum
     * has been computed.
     */
    private static int loadSavedScore() {
        int i1;
        try {
            javax.microedition.e.f store = javax.microedition.e.f.a(storeName, true);
            i1 = store.g() + store.f();
            store.a();
        } catch (Exception e) {
            i1 = -1;
        }
        return i1;
    }
}
