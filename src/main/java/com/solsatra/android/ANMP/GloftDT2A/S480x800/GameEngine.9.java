/*
 * Static routines that turn board state into records for a drawing queue on an 8-column board,
 * where a cell index is (row << 3) + col and board bounds are 0..7 on both axes. drawAnim walks a
 * chain of cells found by findFreeSquare and stamps each one's timers and turn fields. It then
 * emits a link record and up to ten sprite records per link, and drawSpriteSet emits the same kind
 * of sprite records for any slot row. Every record is built in the shared bufferEv array and
 * handed to pushHistoryRow, and the node arrays carry the chain from drawAnim's first pass to its
 * second. The remaining methods write cost bars into the cell arrays, draw the selection UI, read
 * little-endian longs and forward cell geometry to the spawn queue.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import javax.microedition.androidwrapper.Graphics;

public final class GameEngine extends SaveSystem {
    private static long lastTickTime2;
    private static int frameCounter3;
    private static Graphics canvasGraphics;
    private static Graphics graphics;
    /**
     * Slot rows: index 1 is a base offset scaled by each sprite's scale, index 2 is a time offset
     * added to the record's time, and indices 3..12 hold up to ten sprite ids, where a negative
     * value marks an empty slot.
     */
    private static short[][] spriteSlots;
    private static short[][] paletteTable;
    /**
     * Per-sprite definition rows: 0 is the render type (0, 1 or 2), 1 is the scale in thousandths,
     * 2 goes to record field 3, 3 and 4 are flag switches, and 14 indexes paletteTable; the
     * meaning of the other columns depends on the type.
     */
    private static short[][] spriteDefs;
    private static int boardX;
    private static int boardY;
    private static int fxTimer;
    private static int scoreAccum;
    private static int turnStamp;
    private static ResourceLoader[] sprites;
    private static short[][][] levelData =  null;
    private static int dirtyCount;
    private static int[] cellTypes;
    /**
     * One scratch record reused for every pushHistoryRow call, so any field a record does not
     * rewrite keeps the value from the record sent before it.
     */
    private static int[] bufferEv;
    private static int[] tileMarks;
    private static byte[] cellBlocked;
    private static byte[] cellOccupied;
    private static int[] cellTurn;
    private static int[] boardTimers;
    private static byte[] cellFlags;
    private static int[] cellCost;
    private static byte[] cellShiftX;
    private static byte[] cellShiftY;
    private static SoundManager bottomPanel;
    private static boolean boardChanged;
    /**
     * Read only after a right shift by 8, so these hold per-cell screen offsets scaled by 256.
     */
    private static int[] posX2;
    private static int[] posY2;
    private static boolean paused6;
    private static int[] clipRect;
    private static int offsetD;
    /**
     * Signed offsets that drawBar adds to a base coordinate to span a bar of cells.
     */
    private static int[] offsetTable;
    private static boolean hasLinks;
    /**
     * The node arrays hold one chain built by drawAnim: screen position, the screen position of
     * the next node (nodeLink -1 ends the chain), and the board column and row.
     */
    private static int[] nodeX;
    private static int[] nodeY;
    private static int[] nodeLink;
    private static int[] nodeLinkY;
    private static int[] nodeCol;
    private static int[] nodeRow;

    private static void drawAnim
            (int col, int row, int baseY, int maxStep, int colorId) {
        // Adds fxTimer to the running score unless paused6 is set or fxTimer equals 5.
        if (!paused6 && fxTimer != 5) scoreAccum += fxTimer;

        // Example: posX2 = 7680 gives 7680 >> 8 = 30, so node 0 sits at boardX + 60.
        nodeX[0] = boardX + (posX2[ (row << 3) + col] >> 8) + 30;
        nodeY[0] = boardY + (posY2[ (row << 3) + col] >> 8) + 30;
        nodeLink[0] =  -1;
        nodeCol[0] = col;
        nodeRow[0] = row;
        // lineY grows by 320 per chain step, so the start cell's sprite is timed at lineY - 320,
        // which equals baseY.
        int lineY = ( baseY + 320);
        addCell(sprites[11], nodeX[0], nodeY[0], 0, 1, true, 0, colorId, lineY - 320, 2);
        playSound2(18);

        // findFreeSquare returns the next cell index, or -1 to end the chain, so a start cell with
        // no successor gives a one-node chain.
        int nextCell = findFreeSquare(col, row, colorId, maxStep, lineY);

        // Only cells whose two low flag bits are clear count. The pre-increment test matches 20
        // only once, so screen 8192 is shown the first time offsetD reaches 20.
        if ( (cellFlags[col + (row << 3)] & 0x3) == 0) {
            boardChanged = true;

            if (++offsetD == 20) showScreen(8192);
        }

        int count = 1;
        int stepLimit = 4;
        // seg is the next free node slot, because slot 0 already holds the start cell.
        int seg = 1;

        while (nextCell !=  -1) {
            count++;

            if (cellTurn[nextCell] == 0) collectSprite(nextCell);

            // A free cell takes this step's time if it has none yet or only a later one, so the
            // earliest arrival is kept.
            if ( (cellOccupied[nextCell] == 0) && ( (boardTimers[nextCell] == 0) || (boardTimers[nextCell] > lineY) )) {
                boardTimers[nextCell] = lineY;
                cellOccupied[nextCell] = 1;
            }

            // cellTurn keeps the smallest nonzero turn stamp, and each lowering also requests a
            // reset and sets tileMarks to 2.
            if ( (cellTurn[nextCell] == 0) || (cellTurn[nextCell] > turnStamp)) {
                cellTurn[nextCell] = turnStamp;
                requestReset();
                tileMarks[nextCell] = 2;
            }

            nodeX[seg] = boardX + (posX2[nextCell] >> 8) + 30;
            nodeY[seg] = boardY + (posY2[nextCell] >> 8) + 30;
            nodeLink[seg] =  -1;

            int nextCol = nextCell & 0x7;
            int nextRow = nextCell /8;

            nodeCol[seg] = nextCol;
            nodeRow[seg] = nextRow;

            // seg is at least 1 here, so each new node's screen position is always written as the
            // link target of the node before it.
            if (seg > 0) {
                nodeLink[seg - 1] = boardX + (posX2[nextCell] >> 8) + 30;
                nodeLinkY[seg - 1] = boardY + (posY2[nextCell] >> 8) + 30;
                hasLinks = true;
            }

            lineY += 320;
            seg++;
            nextCell = findFreeSquare(nextCol, nextRow, colorId, stepLimit, lineY);

            // The search limit runs maxStep for the first step, then 4, 3, and 2 from then on.
            if (stepLimit > 2) stepLimit--;
        }

        // After the walk, lineY is the chain's end time, and every node's timer is set to it.
        // Example: count = 3 gives lifetimes 4, 3, 2 with start times lineY - 1280, lineY - 960
        // and lineY - 640.
        for (int idx = 0; idx < count; idx++ ){
            boardTimers[ (nodeRow[idx] << 3) + nodeCol[idx]] = lineY;
            addCell(sprites[11], nodeX[idx], nodeY[idx], 0, (count - idx + 1), true, 0, colorId, lineY - (count - idx + 1) * 320, 1);

            if (idx > 0) showBonusText( (nodeRow[idx] << 3) + nodeCol[idx], lineY);

            // Only the last node has nodeLink -1, so links, angles and sprite records are produced
            // for each consecutive pair only.
            if (nodeLink[idx] ==  -1) {
                break;
            }

            int px = nodeX[idx];
            int py = nodeY[idx];
            int linkX = nodeLink[idx];
            int linkY2 = nodeLinkY[idx];
            int rowY = ( (lineY - 320 * (count - idx)));
            int col0 = nodeCol[idx];
            int row0 = nodeRow[idx];
            int col1 = nodeCol[idx + 1];
            int row1 = nodeRow[idx + 1];
            int dx = (col1 - col0);
            // Row delta is taken as previous minus next, so moving to a smaller row number counts
            // as positive dy.
            int dy = (row0 - row1);
            int angle;

            // Direction frame of the link, chosen by octant of the column/row delta.
            if (dy >= 0 && dx >= dy) {
                // 2520 divides evenly by every delta from 1 to 7, so the per-unit step is exact.
                // Example: dx = 4, dy = 2 gives 630 * 2 = 1260 passed to getScreenScale, plus 1.
                // Consecutive nodes must be different cells, because a zero major delta would
                // divide by zero.
                angle = 2520 / dx;
                angle = getScreenScale(angle * dy) + 1;
            } else if (dx >= 0 && dy >= dx) {
                angle = 2520 / dy;
                angle = 19 - getScreenScale(dx * angle);
            } else if (dx < 0 && dy >= 0) {
                if (dy >= (dx < 0 ?  -dx : dx)) {
                    angle = 2520 / dy;
                    angle = getScreenScale( -dx * angle) + 19;
                } else {
                    angle = 2520 /  -dx;
                    angle = 37 - getScreenScale(angle * dy);
                }
            } else if (dx >= 0) {
                if (dx >= ( -dy)) {
                    angle = 2520 / dx;
                    angle = getScreenScale( -dy * angle) + 37;
                } else {
                    angle = 2520 / ( -dy);
                    angle = 55 - getScreenScale(dx * angle);
                }
            } else if (dx >= dy) {
                angle = 2520 / ( -dy);
                angle = getScreenScale( -dx * angle) + 55;
            } else {
                angle = 2520 / ( -dx);
                angle = 72 - getScreenScale(angle * ( -dy));
                angle = angle == 72 ? 36 : angle;
                angle++;
            }

            int remaining = count - idx - 1;
            // colorId values 0..5 pick an RGB value, and any other id keeps 0xFFFFFF.
            int color = 16777215;

            switch (colorId) {
                case 0:
                    color = 14499053;
                    break;
                case 1:
                    color = 1261555;
                    break;
                case 2:
                    color = 16434432;
                    break;
                case 3:
                    color = 6877184;
                    break;
                case 4:
                    color = 9268945;
                    break;
                case 5:
                    color = 16515075;
                    break;
            }

            // Link record: type 512, start point, end point in fields 13 and 14, time in field 11,
            // color id in field 15, direction frame in field 17 and the number of nodes still to
            // come in field 3.
            bufferEv[0] = 512;
            bufferEv[11] = rowY;
            bufferEv[1] = px;
            bufferEv[2] = py;
            bufferEv[15] = colorId;
            bufferEv[13] = linkX;
            bufferEv[14] = linkY2;
            bufferEv[17] = angle;
            bufferEv[3] = remaining;
            pushHistoryRow(bufferEv);

            int k = 0;
            short spriteId,paletteIdx,spriteType,style,scale;
            int scaledOffset;

            // Emits one sprite record per filled entry in slot row 2, all placed at this link's
            // start point and timed relative to rowY.
            for (;k < 10; ++k){
                if (spriteSlots[2][2 + 1 + k] >= 0) {
                    bufferEv[11] = rowY + spriteSlots[2][ (2 + 0)];
                    bufferEv[1] = px;
                    bufferEv[2] = py;
                    spriteId = spriteSlots[2][ (2 + 1 + k)];
                    paletteIdx = spriteDefs[spriteId][14];
                    spriteType = spriteDefs[spriteId][0];
                    style = paletteTable[paletteIdx][0];
                    scale = spriteDefs[spriteId][1];
                    // Scale is in thousandths. Example: slot base 40 with scale 1500 gives offset
                    // 60, and field 10 becomes (1500 << 8) / 1000 = 384, which is 1.5 with 8
                    // fraction bits.
                    scaledOffset = (spriteSlots[2][ (2 - 1)] * scale / 1000);
                    bufferEv[12] = scaledOffset;
                    bufferEv[10] = (scale << 8) / 1000;
                    bufferEv[0] = (short) spriteType;

                    if (spriteDefs[spriteId][3] == 1) {
                        bufferEv[0] |= 0x80;
                    }

                    // Palette style 0 also sets flag 0x10 and points fields 13 and 14 at the link
                    // end. Style 1 reads the palette one column lower and leaves fields 13 and 14
                    // as they were. Any other style leaves fields 4 to 9 unchanged.
                    switch (style) {
                        case 0:
                            bufferEv[0] |= 0x10;
                            bufferEv[4] = paletteTable[paletteIdx][4];
                            bufferEv[5] = paletteTable[paletteIdx][5];
                            bufferEv[6] = paletteTable[paletteIdx][6];
                            bufferEv[7] = paletteTable[paletteIdx][7];
                            bufferEv[8] = paletteTable[paletteIdx][3];
                            bufferEv[13] = linkX;
                            bufferEv[14] = linkY2;
                            break;

                        case 1:
                            bufferEv[4] = paletteTable[paletteIdx][3];
                            bufferEv[5] = paletteTable[paletteIdx][4];
                            bufferEv[6] = paletteTable[paletteIdx][5];
                            bufferEv[7] = paletteTable[paletteIdx][6];
                            bufferEv[8] = paletteTable[paletteIdx][1];
                            bufferEv[9] = paletteTable[paletteIdx][2];
                            break;
                    }

                    switch (spriteDefs[spriteId][0]) {
                        case 0:
                            if (spriteDefs[spriteId][4] == 1) {
                                bufferEv[0] |= 0x20;
                            }

                            // Type 0 carries a value for field 17 in column 6, so its color
                            // columns start at 7, while type 1 has no such field and starts at 6.
                            bufferEv[17] = spriteDefs[spriteId][6];

                            if (spriteDefs[spriteId][5] == 1) {
                                bufferEv[15] = color;
                            } else {
                                // OR-ing with -16777216 (0xFF000000) sets full alpha on the RGB
                                // built from three columns. Example: 255, 0, 0 packs to
                                // 0xFFFF0000.
                                bufferEv[15] = -16777216 |  (spriteDefs[spriteId][7] << 16)
                                             | (spriteDefs[spriteId][8] << 8)| spriteDefs[spriteId][9];
                            }

                            // A secondary color is present unless its first column is -1. When
                            // present, it is written to field 16 and flagged with 0x40.
                            if (spriteDefs[spriteId][10] != -1) {
                                bufferEv[16] = -16777216 | (spriteDefs[spriteId][10] << 16)
                                             | (spriteDefs[spriteId][11] << 8)| spriteDefs[spriteId][12];
                                bufferEv[0] |= 0x40;
                            }

                            break;

                        case 1:
                            if (spriteDefs[spriteId][4] == 1) {
                                bufferEv[0] |= 0x20;
                            }

                            if (spriteDefs[spriteId][5] == 1) {
                                bufferEv[15] = color;
                            } else {
                                bufferEv[15] = -16777216 | (spriteDefs[spriteId][6] << 16)
                                             | (spriteDefs[spriteId][7] << 8)| spriteDefs[spriteId][8];
                            }

                            if (spriteDefs[spriteId][9] != -1) {
                                bufferEv[16] = -16777216 | (spriteDefs[spriteId][9] << 16)
                                             | (spriteDefs[spriteId][10] << 8)| spriteDefs[spriteId][11];
                                bufferEv[0] |= 0x40;
                            }

                            break;

                        case 2:
                            // Type 2 copies raw values with no color packing, and column 6 set to
                            // 1 swaps in the chain's color id instead of an RGB value.
                            bufferEv[16] = spriteDefs[spriteId][4];
                            bufferEv[15] = spriteDefs[spriteId][5];

                            if (spriteDefs[spriteId][6] == 1) bufferEv[15] = colorId;
                            
                            bufferEv[17] = spriteDefs[spriteId][7];
                            bufferEv[18] = spriteDefs[spriteId][8];
                            bufferEv[19] = spriteDefs[spriteId][9];
                            break;
                    }

                    bufferEv[3] = spriteDefs[spriteId][2];

                    pushHistoryRow(bufferEv);
                }
            }
        }
    }

    /**
     * Same sprite emission as the loop in drawAnim, but for any slot row, at a given point and
     * time base. tintA and tintB override the style-0 palette values when they are non-negative.
     */
    private static void drawSpriteSet
            (int slotRow,
             int col,
             int row,
             int defaultColor,
             int baseX,
             int tintA,
             int tintB) {
        int color = 16777215;

        switch (defaultColor) {
            case 0:
                color = 14499053;
                break;
            case 1:
                color = 1261555;
                break;
            case 2:
                color = 16434432;
                break;
            case 3:
                color = 6877184;
                break;
            case 4:
                color = 9268945;
                break;
            case 5:
                color = 16515075;
                break;
        }

        for (int k = 0; k < 10; ++k ){
            if (spriteSlots[slotRow][ (k + 3)] >= 0) {
                // Field 11 is the time: the base plus the slot row's time offset at index 2.
                bufferEv[11] = (baseX + spriteSlots[slotRow][ (0 + 2)]);
                bufferEv[1] = col;
                bufferEv[2] = row;

                short spriteId = spriteSlots[slotRow][k + 3];
                short paletteIdx = spriteDefs[spriteId][14];
                short spriteType = spriteDefs[spriteId][0];
                short style = paletteTable[paletteIdx][0];
                short scale = spriteDefs[spriteId][1];
                int scaledOffset = (spriteSlots[slotRow][ (2 - 1)] * (scale) /1000);
                bufferEv[12] = scaledOffset;
                bufferEv[10] = (scale << 8) / 1000;

                bufferEv[0] = spriteType;

                if (spriteDefs[spriteId][3] == 1) {
                    bufferEv[0] |= 0x80;
                }

                switch (style) {
                    case 0:
                        bufferEv[0] |= 0x10;
                        bufferEv[4] = paletteTable[paletteIdx][4];
                        bufferEv[5] = paletteTable[paletteIdx][5];
                        bufferEv[6] = paletteTable[paletteIdx][6];
                        bufferEv[7] = paletteTable[paletteIdx][7];
                        bufferEv[8] = paletteTable[paletteIdx][3];

                        // Negative tint arguments mean the palette's own columns 1 and 2 are used.
                        if (tintA >= 0) {
                            bufferEv[13] = tintA;
                        } else {
                            bufferEv[13] = paletteTable[paletteIdx][1];
                        }

                        if (tintB >= 0) {
                            bufferEv[14] = tintB;
                        } else {
                            bufferEv[14] = paletteTable[paletteIdx][2];
                        }

                        break;

                    case 1:
                        bufferEv[4] = paletteTable[paletteIdx][3];
                        bufferEv[5] = paletteTable[paletteIdx][4];
                        bufferEv[6] = paletteTable[paletteIdx][5];
                        bufferEv[7] = paletteTable[paletteIdx][6];
                        bufferEv[8] = paletteTable[paletteIdx][1];
                        bufferEv[9] = paletteTable[paletteIdx][2];
                        break;
                }

                switch (spriteDefs[spriteId][0]) {
                    case 0:
                        if (spriteDefs[spriteId][4] == 1) {
                            bufferEv[0] |= 0x20;
                        }

                        bufferEv[17] = spriteDefs[spriteId][6];

                        if (spriteDefs[spriteId][5] == 1) {
                            bufferEv[15] = color;
                        } else {
                            bufferEv[15] = -16777216 | (spriteDefs[spriteId][7] << 16)
                                         | (spriteDefs[spriteId][8] << 8)| spriteDefs[spriteId][9];
                        }

                        if (spriteDefs[spriteId][10] != -1) {
                            bufferEv[16] = -16777216 | (spriteDefs[spriteId][10] << 16)
                                         | (spriteDefs[spriteId][11] << 8)| spriteDefs[spriteId][12];
                            bufferEv[0] |= 0x40;
                        }

                        break;

                    case 1:
                        if (spriteDefs[spriteId][4] == 1) {
                            bufferEv[0] |= 0x20;
                        }

                        if (spriteDefs[spriteId][5] == 1) {
                            bufferEv[15] = color;
                        } else {
                            bufferEv[15] = -16777216 | (spriteDefs[spriteId][6] << 16)
                                         | (spriteDefs[spriteId][7] << 8)| spriteDefs[spriteId][8];
                        }

                        if (spriteDefs[spriteId][9] != -1) {
                            bufferEv[16] = -16777216 | (spriteDefs[spriteId][9] << 16)
                                         | (spriteDefs[spriteId][10] << 8)| spriteDefs[spriteId][11];
                            bufferEv[0] |= 0x40;
                        }

                        break;

                    case 2:
                        bufferEv[16] = spriteDefs[spriteId][4];
                        bufferEv[15] = spriteDefs[spriteId][5];

                        // For type 2, defaultColor is passed through as a raw id rather than the
                        // RGB looked up above.
                        if (spriteDefs[spriteId][6] == 1) bufferEv[15] = defaultColor;

                        bufferEv[17] = spriteDefs[spriteId][7];
                        bufferEv[18] = spriteDefs[spriteId][8];
                        bufferEv[19] = spriteDefs[spriteId][9];
                        break;
                }

                bufferEv[3] = spriteDefs[spriteId][2];

                // Records from slot rows 0 and 1 also carry flag 0x100.
                if (slotRow == 0 || slotRow == 1) bufferEv[0] |= 0x100;

                pushHistoryRow(bufferEv);
            }
        }
    }

    /**
     * Writes a cost value and a shift byte into every unblocked on-board cell a bar spans. The bar
     * is laid along the column index at a fixed row when vertical is true, and along the row index
     * at a fixed column otherwise.
     */
    private static void drawBar
            (int base, int offset, int value, boolean vertical) {
        int idx;
        int pos;

        if (vertical) {
            idx = 0;

            while (idx < offsetTable.length) {
                pos = offsetTable[idx] + base;

                // OR-ing the four values leaves the sign bit set if any is negative, so the test
                // passes only when both coordinates are in 0..7. Example: pos = -1 or pos = 8
                // makes the result negative and the cell is skipped.
                if ( (pos | offset | (7 - pos | 7 - offset)) >= 0) {
                    int cellIdx = pos + (offset << 3);

                    if (cellBlocked[cellIdx] == 0) {
                        cellCost[cellIdx] = value;
                        // The shift stored is twice the cell's offset along the bar, on the same
                        // axis, and the other axis is zeroed.
                        cellShiftX[cellIdx] =  (byte) (offsetTable[idx] << 1);
                        cellShiftY[cellIdx] = 0;
                    }
                }

                ++idx;
            }
        } else {
            idx = 0;

            while (idx < offsetTable.length) {
                pos = offsetTable[idx] + offset;

                if ( (base | pos | (7 - base | 7 - pos)) >= 0) {
                    int cellIdx = (pos << 3) + base;

                    if (cellBlocked[cellIdx] == 0) {
                        cellCost[cellIdx] = value;
                        cellShiftX[cellIdx] = 0;
                        cellShiftY[cellIdx] =  (byte) (offsetTable[idx] << 1);
                    }
                }

                ++idx;
            }
        }
    }

    /**
     * cellTypes entries are used with +1 as label-row ids and as bit positions in the masks.
     * selected must be a valid index into cellTypes, and a negative value draws only the
     * unselected rows.
     */
    private static void drawSelection(int selected, boolean highlight) {
        // First draws both label variants for all twelve types unselected, so the selected one is
        // redrawn on top afterwards.
        for (int k = 0; k < 12; ++k ){
            drawLabelRow(cellTypes[k] + 1, false, false, -1);
            drawLabelRow(cellTypes[k] + 1, false, true, -1);
        }

        if (selected >= 0) {
            drawLabelRow(cellTypes[selected] + 1, true, highlight, -1);
        }

        if (highlight) {
            if (selected >= 0) {
                drawRect(8, 0, 5, cellTypes[selected] + 1);
                drawRect(8, 1, 8, cellTypes[selected]);
                // The mask 1 << type marks only the selected type. Example: type 3 gives mask 8.
                drawLabelRow(10, true, true, 1 << cellTypes[selected]);

                drawRect(8, 7, 8, cellTypes[selected]);
                drawLabelRow(22, true, true, 1 << cellTypes[selected]);
                // Also records the selected type in the bottom panel's savedFrame.
                bottomPanel.savedFrame = (cellTypes[selected]);
            }
        } else {
            if (selected >= 0) {
                drawRect(26, 0, 5, cellTypes[selected] + 1);
            }
        }
    }

    /**
     * Reads eight bytes from start to start + 7 as a little-endian long, lowest byte first.
     * Masking with 0xFFL stops sign extension of negative bytes. Example: 01 followed by seven 00
     * bytes gives 1, and eight FF bytes gives -1. The array must hold at least start + 8 bytes.
     */
    private static long readLongLE(final byte[] bytes,int start) {
        return  ((bytes[start++]&0xFFL))|
                ((bytes[start++]&0xFFL)<< 8)|
                ((bytes[start++]&0xFFL)<<16)|
                ((bytes[start++]&0xFFL)<<24)|
                ((bytes[start++]&0xFFL)<<32)|
                ((bytes[start++]&0xFFL)<<40)|
                ((bytes[start++]&0xFFL)<<48)|
                ((bytes[start++]&0xFFL)<<56);
    }

    /**
     * Draws the board on the canvas graphics at the given position and width, always with the flag
     * true.
     */
    private static void drawAt(
            final int x,
            final int y,
            final int w) {
        drawBoard(canvasGraphics, x, y, w, true);
    }

    /**
     * Reads four values from the graphics object and passes them back to d after the
     * fixed-rectangle call, in the order they were read, so the caller gets that state back.
     */
    private static void drawWithState(
            final int x,
            final int y,
            int w,
            int h) {
        int clipX = graphics.m();
        int clipY = graphics.n();
        int clipW = graphics.l();
        int clipH = graphics.k();

        graphics.d(3, 300, 14, 13);

        graphics.d(clipX, clipY, clipW, clipH);
    }

    /**
     * Queues a spawn for the cell at (col, row) using its tile attributes 2, 3, 5, 6 and 8 and the
     * cell rectangle that drawCell writes into clipRect.
     */
    private static void drawFrame(
            int kind,
            int col,
            int row, int dx, int dy) {
        short attrA = tileAt(col, row, 2);
        short attrB = tileAt(col, row, 3);

        drawCell(clipRect, col, row);

        // Width and height come from clipRect corners (2 minus 0, 3 minus 1), grown by dx and dy
        // on each side. Example: rectangle 10, 20 to 50, 60 with dx = 3 gives width 46.
        queueSpawnDetailed(kind, attrA, attrB, (dx << 1) + clipRect[2] - clipRect[0],
            clipRect[3] - clipRect[1] + (dy <<1),
            tileAt(col, row, 5),
            tileAt(col, row, 6),
            tileAt(col, row, 8));
    }

}
