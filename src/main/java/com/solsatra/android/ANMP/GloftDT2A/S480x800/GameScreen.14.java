/*
 * Draws and animates an 8 by 8 tile board, keeps two rotating rings of icons, scores candidate
 * tile swaps and loads the game's text table. All state is static and shared, and every board
 * array is indexed as row times 8 plus column, whatever gridRows and gridCols hold. paintBoard2
 * redraws cells and swap or group nudges each frame, while drawTiles repaints only cells that have
 * settled on their grid slot. The two methods share a state per cell: 2 means the cell must be
 * drawn, and 1 means it is drawn and must be erased before it moves. cellOwner records which
 * content was last confirmed on screen, and -1 forces a repaint.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

public final class GameScreen extends GameCanvasBase {
    private static Image backgroundImage;
    private static boolean isPaused;
    private static Graphics canvasGraphics;
    private static String[] strings;
    private static int frameCounter4;
    private static int exitCode;
    private static short[][] animTable2;
    private static SoundManager cursorSprite2;
    private static SoundManager currentDialog;
    private static int cursorCol;
    private static int cursorRow3;
    private static boolean dragging;
    private static int hitTargetA;
    private static int hitTargetB;
    private static int hitCharge;
    private static int boardX;
    private static int boardY;
    private static int nextState;
    private static int cellIndex;
    private static int targetIndex;
    private static int cursorMarker;
    private static int bonusType;
    private static int screenId;
    private static int screenId2;
    private static int cellStep;
    /**
     * Left null here, so it must be filled before anything reads it.
     */
    private static short[][][] tileLayers = null;
    private static int[][] cellGroups;
    private static int[] cellCounts;
    private static int markerRow;
    private static int[] itemIdsA;
    private static int[] rewardCodesB;
    private static int outerRingStart;
    private static int displayStart;
    private static int[] displayOrder;
    private static int[] iconIds;
    private static int[] colOffsets2;
    private static int[] rowOffsets;
    private static int gridCols;
    private static int gridRows;
    private static int[] cellFlags3;
    /**
     * Low 6 bits of each entry give the index of the cell's group in groupFlags.
     */
    private static byte[] groupIdBytes;
    /**
     * Board index of the linked cell for each cell, or -1 when there is none; paintBoard2 checks
     * for -1 before following it.
     */
    private static byte[] linkPrev;
    private static byte[] linkNext;
    private static int[] groupFlags;
    private static int[] cellGroup;
    private static boolean flagY;
    private static SoundManager cursorSprite3;
    private static SoundManager[] effectSprites;
    private static int[] cellOwner;
    /**
     * 2 means draw on the next pass and 1 means drawn; drawTiles and paintBoard2 switch between
     * the two values.
     */
    private static int[] cellAnimState;
    /**
     * Pixel offsets inside the board, held with 8 fractional bits, so >> 8 gives whole pixels that
     * compare directly with colOffsets2 and rowOffsets.
     */
    private static int[] posX2;
    private static int[] posY2;
    private static boolean animatingMatch;
    private static int[] moveFlags;
    private static int activeCount3;
    private static boolean hitHorizontal;
    private static boolean hitVertical;
    private static int[] markerIndices;
    /**
     * One-shot flag: drawTiles honours it for a single pass and then clears it.
     */
    private static boolean forceRedraw;
    private static boolean gameOver3;
    private static long lastHintTime;
    private static int pendingChoice;

    /**
     * Sets the cursor sprite and every active effect sprite to the marker row's frame. A
     * sequenceId of -1 marks an unused effect slot, which is skipped. cursorSprite2 only replays
     * sequence 3 if its frameSet is loaded.
     */
    private static void resetInputState() {
        setUnitFrame(cursorSprite3, cursorMarker, markerRow, 1);

        for(int i = 0; i < 4; ++i) {
            if (effectSprites[i].sequenceId != -1) {
                setUnitFrame(effectSprites[i], markerIndices[i], markerRow, 1);
            }
        }

        if (cursorSprite2.frameSet != null) {
            cursorSprite2.play(3, 1);
        }

    }

    /**
     * Repaints cells that sit exactly on their grid slot and whose confirmed content matches their
     * flags, or every cell when forceRedraw is set.
     */
    private static void drawTiles(Graphics g) {
        int base = 0;

        // The row base steps by 8, the fixed board stride, so a grid narrower than 8 columns still
        // reads the right cells.
        for(int row = 0; row < gridRows; ++row) {
            int i = base;

            for(int col = 0; col < gridCols; ++col) {
                if (posX2[i] >> 8 == colOffsets2[col] && posY2[i] >> 8 == rowOffsets[row] && (cellOwner[i] == cellFlags3[i] || forceRedraw)) {
                    if (cellAnimState[i] == 2 || forceRedraw) {
                        // cells are 60 pixels wide, 30 is the cell centre
                        int destX = boardX + colOffsets2[col] + 30;
                        int destY = boardY + rowOffsets[row] + 30;
                        int sprIndex = cellFlags3[i] & 255;
                        // The cursor cell, the target cell, types 22, 23 and 24, and target cells
                        // are left to paintBoard2. nextState 7 overrides this and draws them
                        // anyway.
                        if (i != cellIndex && i != targetIndex && sprIndex != 23 && sprIndex != 24 && sprIndex != 22 && !isTargetCell(i) || nextState == 7) {
                            drawCellSprite(g, i, cellFlags3[i], destX, destY, false);
                            cellAnimState[i] = 1;
                        }
                    }
                } else if (cellAnimState[i] == 1 && cellFlags3[i] != 26) {
                    drawAt(i, boardX + colOffsets2[col], boardY + rowOffsets[row]);
                    cellAnimState[i] = 2;
                }

                ++i;
            }

            base += 8;
        }

        forceRedraw = false;
    }

    /**
     * Shifts the visible slots 1 to itemIdsA.length-1 one step through rewardCodesB, whose entries
     * 1 to length-1 form a ring, and slot 0 is never touched. Afterwards slot s holds
     * rewardCodesB[((outerRingStart + s - 2) mod (length-1)) + 1]. Example, with rewardCodesB
     * length 5, three slots and start 1: clockwise gives slots 1 and 2 the codes at 2 and 3, then
     * start becomes 2.
     */
    private static void rotateOuterRing(boolean clockwise) {
        int slot;
        int count;
        if (clockwise) {
            count = outerRingStart + itemIdsA.length - 2;

            for(slot = itemIdsA.length - 1; count >= outerRingStart; --slot) {
                // updateScoreEntry receives the slot's old id and its new id before the slot is
                // overwritten.
                updateScoreEntry(itemIdsA[slot], rewardCodesB[Math.abs(count % (rewardCodesB.length - 1) + 1)]);
                itemIdsA[slot] = rewardCodesB[Math.abs(count % (rewardCodesB.length - 1) + 1)];
                --count;
            }

            // outerRingStart stays within 1 to rewardCodesB.length-1 and wraps at both ends.
            if (outerRingStart == rewardCodesB.length - 1) {
                outerRingStart = 1;
            } else {
                ++outerRingStart;
            }
        } else {
            count = outerRingStart;

            for(slot = 1; count < outerRingStart + itemIdsA.length - 1; ++slot) {
                // Remainders 0 and 1 map to ring entries length-2 and length-1, and any other
                // remainder m maps to m-1. Example with length 5 and start 1: the slots receive
                // entries 4 and then 1, and start wraps to 4.
                if (count % (rewardCodesB.length - 1) <= 1) {
                    updateScoreEntry(itemIdsA[slot], rewardCodesB[count % (rewardCodesB.length - 1) + rewardCodesB.length - 2]);
                    itemIdsA[slot] = rewardCodesB[count % (rewardCodesB.length - 1) + rewardCodesB.length - 2];
                } else {
                    updateScoreEntry(itemIdsA[slot], rewardCodesB[Math.abs(count % (rewardCodesB.length - 1) - 1)]);
                    itemIdsA[slot] = rewardCodesB[Math.abs(count % (rewardCodesB.length - 1) - 1)];
                }

                ++count;
            }

            if (outerRingStart == 1) {
                outerRingStart = rewardCodesB.length - 1;
            } else {
                --outerRingStart;
            }
        }

    }

    // Tries every orthogonal swap with a neighbour and returns the best resulting score
    private static int bestSwapValue(int x, int y, int waitValue) {
        // i2 is the centre cell. The loop variable named score is really the column offset, and
        // diffX holds the best score so far, so 0 is returned when no swap scores.
        int i2 = (y << 3) + x;
        int diffX = 0;

        int score;
        for(score = -1; score <= 1; ++score) {
            if (x + score >= 0 && x + score < 8) {
                for(int dy = -1; dy <= 1; ++dy) {
                    // The offsets must differ in absolute value, which leaves only the four
                    // orthogonal neighbours and skips the centre and the diagonals.
                    if (y + dy >= 0 && y + dy < 8 && (score >= 0 ? score : -score) != (dy >= 0 ? dy : -dy)) {
                        int i3 = x + score + (y + dy << 3);
                        int cellAtT1 = cellFlags3[i2];
                        int i5 = cellFlags3[i3];
                        // With waitValue -1 every swap is tried. Otherwise one of the two cells
                        // must have the same low byte as waitValue.
                        if (waitValue == -1 || (i5 & 255) == (waitValue & 255) || (cellAtT1 & 255) == (waitValue & 255)) {
                            cellFlags3[i2] = i5;
                            cellFlags3[i3] = cellAtT1;
                            // Both ends of the swap are scored, because either one may complete a
                            // group.
                            int scoreT1 = scoreGroup(x, y, -999);
                            if (scoreT1 > diffX) {
                                diffX = scoreT1;
                            }

                            scoreT1 = scoreGroup(x + score, y + dy, -999);
                            if (scoreT1 > diffX) {
                                diffX = scoreT1;
                            }

                            // The swap is undone straight away, so the board is left as it was
                            // found.
                            cellFlags3[i2] = cellAtT1;
                            cellFlags3[i3] = i5;
                        }
                    }
                }
            }
        }

        return diffX;
    }

    /**
     * height must be at least 2, because column 0 of a row holds height 2.
     */
    private static short getLevelTile(int index, int height) {
        return animTable2[index][height - 2];
    }

    private static void loadSegmentOffsets() {
        // Draws backgroundImage through currentGraphics at the origin with anchor 20.
        currentGraphics.a(backgroundImage, 0, 0, 20);
    }

    /**
     * Clears pendingChoice and exitCode to -1, stores the step and sets the paused flag. Callers
     * later read these as an empty choice.
     */
    private static void getKeyMapping(int step) {
        pendingChoice = -1;
        cellStep = step;
        isPaused = true;
        exitCode = -1;
    }

    private static void paintBoard2(Graphics g) {
        int i;
        if (!gameOver3) {
            // The region spans the board's width and its rows plus three more cells, each cell
            // being 60 pixels.
            g.d(boardX, tileAt(8, 16, 3), gridCols * 60, (gridRows + 3) * 60);
            // Board index of the cursor cell.
            i = cursorCol + (cursorRow3 << 3);
            boolean needsTopRedraw = false;
            int base = 0;

            int row;
            for(row = 0; row < gridRows; ++row) {
                int col = base;

                for(int col2 = 0; col2 < gridCols; ++col2) {
                    int destX = boardX + (posX2[col] >> 8) + 30;
                    int destY = boardY + (posY2[col] >> 8) + 30;
                    // A cell above the board's top edge is still dropping in, so the area above
                    // the board has to be redrawn afterwards.
                    if (destY < boardY) {
                        needsTopRedraw = true;
                    }

                    boolean repaint = false;
                    int sprIndex = cellFlags3[col] & 255;
                    // In state 14, cells of bonusType are forced to repaint on two of every four
                    // frames, and their confirmed content is dropped so they flash.
                    if (nextState == 14 && (cellFlags3[col] & 255) == bonusType && frameCounter4 % 4 < 2) {
                        cellOwner[col] = -1;
                        repaint = true;
                    }

                    boolean selected;
                    // A cell counts as selected only in states 1 and 47, when it is the cursor
                    // cell (and the state is not 7) or it is the target cell while flagY and
                    // dragging are both set.
                    if ((col != i || nextState == 7) && (col != targetIndex || !flagY || !dragging) || nextState != 1 && nextState != 47) {
                        selected = false;
                    } else {
                        selected = true;
                    }

                    if (cellAnimState[col] == 2 || selected || sprIndex == 24 || sprIndex == 23 || sprIndex == 22 || sprIndex == 29) {
                        repaint = true;
                    }

                    if (repaint && !isTargetCell(col)) {
                        if (sprIndex != 32) {
                            drawCellSprite(g, col, cellFlags3[col], destX, destY, selected);
                        }

                        // A linked cell takes the group of the cell it links back to; an unlinked
                        // cell uses its own group.
                        int groupIndex = linkPrev[col] != -1 ? groupIdBytes[linkPrev[col]] & 63 : groupIdBytes[col] & 63;
                        // Content is confirmed only when neither group has low flag bits set, so
                        // cells in busy groups keep repainting.
                        if ((groupFlags[groupIdBytes[col] & 63] & 63) == 0 && (groupFlags[groupIndex] & 63) == 0) {
                            cellOwner[col] = cellFlags3[col];
                        }
                    }

                    // The overlay is drawn for every cell, whether or not the sprite was
                    // repainted.
                    drawOverlay(g, cellFlags3[col], destX, destY);
                    ++col;
                }

                base += 8;
            }

            base = 0;

            // cells of type 32 are drawn in a second pass, above the others
            for(row = 0; row < gridRows; ++row) {
                int col = base;

                for(int col2 = 0; col2 < gridCols; ++col2) {
                    if ((cellFlags3[col] & 255) == 32) {
                        boolean isCellVisible = false;
                        boolean selected;
                        if ((col != i || nextState == 7) && (col != targetIndex || !flagY || !dragging) || nextState != 1 && nextState != 47) {
                            selected = false;
                        } else {
                            selected = true;
                        }

                        if (cellAnimState[col] == 2 || selected) {
                            isCellVisible = true;
                        }

                        if (isCellVisible && !isTargetCell(col)) {
                            int destX = boardX + (posX2[col] >> 8) + 30;
                            int destY = boardY + (posY2[col] >> 8) + 30;
                            drawCellSprite(g, col, cellFlags3[col], destX, destY, selected);
                        }
                    }

                    ++col;
                }

                base += 8;
            }

            // activeCount3 above 0 means a swap or group nudge is in progress.
            if (activeCount3 > 0) {
                if (hitVertical) {
                    // A vertical hit ends the animation at once: the group is handed to skipBytes,
                    // currentDialog restarts its current sequence, and the hit state is cleared.
                    skipBytes(groupIdBytes[hitTargetA] & 63);
                    int animId = currentDialog.sequenceId;
                    currentDialog.play(-1, -1);
                    currentDialog.play(animId, 1);
                    hitVertical = false;
                    activeCount3 = 0;
                    hitTargetA = -1;
                    hitTargetB = -1;
                } else {
                    int offset;
                    // Gives a triangle wave in pixels: counter/75 takes steps 0 to 7, doubled to 0
                    // to 14, with values above 8 folded back. Example: 375/75 = 5, doubled to 10,
                    // folded to 6. The sequence runs 0,2,4,6,8,6,4,2.
                    if ((offset = (activeCount3 / 75 & 7) << 1) > 8) {
                        offset = 16 - offset;
                    }

                    if (animatingMatch && hitCharge > 0) {
                        // Every cell of the charged group is erased at its spot and redrawn,
                        // shifted by offset along the axis taken from the hit cell's move flags: 0
                        // left, 1 right, 2 up, 3 down.
                        for(int cell = 0; cell < 64; ++cell) {
                            if (cellGroup[cell] == hitCharge) {
                                int x = boardX + (posX2[cell] >> 8);
                                int y = boardY + (posY2[cell] >> 8);
                                drawAt(cell, x, y);
                                switch(bitLength(moveFlags[hitTargetA])) {
                                    case 0:
                                        x -= offset;
                                        break;
                                    case 1:
                                        x += offset;
                                        break;
                                    case 2:
                                        y -= offset;
                                        break;
                                    case 3:
                                        y += offset;
                                }

                                x += 30;
                                y += 30;
                                drawCellSprite(g, cell, cellFlags3[cell], x, y, false);
                                drawOverlay(g, cellFlags3[cell], x, y);
                            }
                        }
                    } else {
                        // Both hit cells are erased at their current spots before being drawn at
                        // nudged positions.
                        int xA = boardX + (posX2[hitTargetA] >> 8);
                        int yA = boardY + (posY2[hitTargetA] >> 8);
                        int xB = boardX + (posX2[hitTargetB] >> 8);
                        int yB = boardY + (posY2[hitTargetB] >> 8);
                        drawAt(hitTargetA, xA, yA);
                        drawAt(hitTargetB, xB, yB);
                        // Horizontal nudges move cell A right and cell B left; vertical ones move
                        // A down and B up.
                        if (hitHorizontal) {
                            xB -= offset;
                            xA += offset;
                        } else {
                            yA += offset;
                            yB -= offset;
                        }

                        xA += 30;
                        xB += 30;
                        yA += 30;
                        yB += 30;
                        drawCellSprite(g, hitTargetA, cellFlags3[hitTargetA], xA, yA, false);
                        drawOverlay(g, cellFlags3[hitTargetA], xA, yA);
                        drawCellSprite(g, hitTargetB, cellFlags3[hitTargetB], xB, yB, false);
                        drawOverlay(g, cellFlags3[hitTargetB], xB, yB);
                        // In state 0 with screenId2 equal to 2, sound 27 plays at most once every
                        // 5000 ms, timed by lastHintTime.
                        if (nextState == 0 && screenId2 == 2 && System.currentTimeMillis() - GameScreen.lastHintTime > 5000L) {
                            playSound2(27);
                            GameScreen.lastHintTime = System.currentTimeMillis();
                        }
                    }
                }
            }

            if (needsTopRedraw) {
                g.d(tileAt(8, 16, 2), tileAt(8, 16, 3), tileAt(8, 16, 5), tileAt(8, 16, 6));
                updateViewport(g == canvasGraphics, true);
            }

            // The region is set back to the whole 480 by 800 screen.
            g.d(0, 0, 480, 800);
        }

    }

    /**
     * Works like rotateOuterRing, using displayOrder as the slots, iconIds as the ring and
     * displayStart as its start.
     */
    private static void rotateInnerRing(boolean clockwise) {
        int slot;
        int count;
        if (clockwise) {
            count = displayStart + displayOrder.length - 2;

            for(slot = displayOrder.length - 1; count >= displayStart; --slot) {
                updateScoreEntry(displayOrder[slot], iconIds[Math.abs(count % (iconIds.length - 1) + 1)]);
                displayOrder[slot] = iconIds[Math.abs(count % (iconIds.length - 1) + 1)];
                --count;
            }

            if (displayStart == iconIds.length - 1) {
                displayStart = 1;
            } else {
                ++displayStart;
            }
        } else {
            count = displayStart;

            for(slot = 1; count < displayStart + displayOrder.length - 1; ++slot) {
                if (count % (iconIds.length - 1) <= 1) {
                    updateScoreEntry(displayOrder[slot], iconIds[count % (iconIds.length - 1) + iconIds.length - 2]);
                    displayOrder[slot] = iconIds[count % (iconIds.length - 1) + iconIds.length - 2];
                } else {
                    updateScoreEntry(displayOrder[slot], iconIds[Math.abs(count % (iconIds.length - 1) - 1)]);
                    displayOrder[slot] = iconIds[Math.abs(count % (iconIds.length - 1) - 1)];
                }

                ++count;
            }

            if (displayStart == 1) {
                displayStart = iconIds.length - 1;
            } else {
                --displayStart;
            }
        }

    }

    // Picks which of the two linked cells lies in the given direction from the cursor
    private static int getNeighbor(int index, int direction) {
        // When the test is undecided, or the direction is not handled, the index comes back
        // unchanged.
        int neighbor_cellIndex = index;
        int diffX;
        int diffY;
        switch(direction) {
            case 1:
                // & 7 takes the column of a linked cell, measured against the cursor column.
                diffX = (linkPrev[index] & 7) - cursorCol;
                diffY = (linkNext[index] & 7) - cursorCol;
                if (diffX != diffY) {
                    // Direction 1 prefers the link that lies one column to the right of the
                    // cursor. It picks next when prev is at -1 or next is at +1, but only if the
                    // other link is not at that same offset.
                    if (diffX == -1 && diffY != -1 || diffY == 1 && diffX != 1) {
                        neighbor_cellIndex = linkNext[index];
                    } else if (diffY == -1 && diffX != -1 || diffX == 1 && diffY != 1) {
                        neighbor_cellIndex = linkPrev[index];
                    }
                }
                break;
            case 2:
                // Direction 2 mirrors direction 1 and prefers the link one column to the left.
                diffX = (linkPrev[index] & 7) - cursorCol;
                diffY = (linkNext[index] & 7) - cursorCol;
                if (diffX != diffY) {
                    if (diffX == 1 && diffY != 1 || diffY == -1 && diffX != -1) {
                        neighbor_cellIndex = linkNext[index];
                    } else if (diffY == 1 && diffX != 1 || diffX == -1 && diffY != -1) {
                        neighbor_cellIndex = linkPrev[index];
                    }
                }
                break;
            case 3:
                // / 8 takes the row. Direction 3 prefers the link one row below the cursor, and
                // direction 4 the link one row above.
                diffX = linkPrev[index] / 8 - cursorRow3;
                diffY = linkNext[index] / 8 - cursorRow3;
                if (diffX != diffY) {
                    if (diffX == -1 && diffY != -1 || diffY == 1 && diffX != 1) {
                        neighbor_cellIndex = linkNext[index];
                    } else if (diffY == -1 && diffX != -1 || diffX == 1 && diffY != 1) {
                        neighbor_cellIndex = linkPrev[index];
                    }
                }
                break;
            case 4:
                diffX = linkPrev[index] / 8 - cursorRow3;
                diffY = linkNext[index] / 8 - cursorRow3;
                if (diffX != diffY) {
                    if (diffX == 1 && diffY != 1 || diffY == -1 && diffX != -1) {
                        neighbor_cellIndex = linkNext[index];
                    } else if (diffY == 1 && diffX != 1 || diffX == -1 && diffY != -1) {
                        neighbor_cellIndex = linkPrev[index];
                    }
                }
                break;
            // Directions 10 and 11 follow prev and next directly, with no position test.
            case 10:
                neighbor_cellIndex = linkPrev[index];
                break;
            case 11:
                neighbor_cellIndex = linkNext[index];
        }

        return neighbor_cellIndex;
    }

    // Loads all strings, replaces mapped characters and glues marked characters to the preceding word with '_'
    private static void closeArchive() {
        // Strings that come back null are stored as "--Error--", so every slot in the array is
        // filled.
        int count = GameCanvasBase.getTotalStringCount();
        strings = new String[count];

        for(int index = 0; index < count; ++index) {
            String raw;
            if ((raw = GameCanvasBase.getStringAt(index)) == null) {
                strings[index] = "--Error--";
            } else {
                String text = raw;

                int pair;
                int pos;
                // Each cellGroups entry is a pair of character codes: every instance of the first
                // is replaced by the second.
                for(pair = 0; pair < cellGroups.length; ++pair) {
                    for(pos = text.indexOf(cellGroups[pair][0]); pos >= 0; pos = text.indexOf(cellGroups[pair][0], pos)) {
                        text = new StringBuffer().append(text.substring(0, pos)).append((char)cellGroups[pair][1]).append(text.substring(pos + 1, text.length())).toString();
                        ++pos;
                    }
                }

                for(pair = 0; pair < cellCounts.length; ++pair) {
                    // Spaces just before each character listed in cellCounts are removed, and a
                    // '_' goes in their place. Example: "abc  !" becomes "abc_!". The search then
                    // finds the same '!' again, sees '_' before it and moves past it.
                    for(pos = text.indexOf(cellCounts[pair]); pos >= 0; pos = text.indexOf(cellCounts[pair], pos)) {
                        boolean removedSpaces = false;

                        while(pos > 0 && text.charAt(pos - 1) == ' ') {
                            text = new StringBuffer().append(text.substring(0, pos - 1)).append(text.substring(pos, text.length())).toString();
                            --pos;
                            removedSpaces = true;
                        }

                        if (removedSpaces) {
                            text = new StringBuffer().append(text.substring(0, pos)).append('_').append(text.substring(pos, text.length())).toString();
                        }

                        ++pos;
                    }
                }

                strings[index] = text;
            }
        }

        // Segment 0 is unloaded only once every string has been read from it.
        GameCanvasBase.unloadSegment(0);
    }
}
