/*
 * Runs the match and special-tile logic of an 8 by 8 tile board and draws its layered screen
 * elements. All board state lives in static arrays indexed by row * 8 + col. matchCascade scans a
 * cell's row and column for runs, rewrites joining tile types and appends each run to the parallel
 * cascade arrays. activateExploder sweeps a whole row or column, schedules per-cell timers and
 * effects, and chains into updateTile for each cell it reaches. processGroup updates the neighbors
 * of a tile group and its linked group, and moveSprite shifts per-cell targets kept at a scale of
 * 256. The drawing helpers read element records from levelData and render them to mainGraphics or
 * backGraphics2, restoring any shared sprite frame or graphics target they change.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import javax.microedition.androidwrapper.y;

public final class GameBoard extends GameEngine {
    private static boolean boardFlag;
    private static int boardValue;
    private static int boardCounter;
    /**
     * Drawing target when a caller passes bMainScreen true; backGraphics2 is used otherwise.
     */
    private static y mainGraphics;
    private static y backGraphics2;
    private static short gameMode3;
    /**
     * processGroup draws this sprite at its current offset and, for a linked group, again at that
     * group's cellColX/cellColY position.
     */
    private static SoundMixer cursorSprite;
    private static int originX;
    private static int originY;
    /**
     * Counts every run, and every single-cell type 22 entry, that matchCascade finds, even when
     * cascadeIndex is negative and nothing is recorded.
     */
    private static int cascadeCount;
    /**
     * Running total of matched cells: each run adds its length and a lone type 22 entry adds 3.
     */
    private static int cellStepY;
    /**
     * activateExploder resets leftLimit and maxCol, or topLimit and bottomLimit, to the full row
     * or column span whenever it fires in that direction.
     */
    private static int leftLimit;
    private static int maxCol;
    private static int topLimit;
    private static int bottomLimit;
    /**
     * activateExploder writes this stamp into cellTimers3; a cell already holding it is not
     * chained again.
     */
    private static int currentTick;
    private static boolean initialized2 = false;
    /**
     * Element records indexed [layer][element][field]. Field 0 is the element kind that drawLayers
     * switches on, and fields 2 and 3 are its position.
     */
    private static short[][][] levelData = null;
    /**
     * Indexed by the asset id in field 5 of a sprite element; a null entry means nothing is drawn
     * for that element.
     */
    private static BitmapFont2[] tileSprites = null;
    private static int[] columnValues;
    private static int[] rowValues;
    private static int cellSpacing;
    private static int colorB;
    /**
     * Pixel x of each board column relative to originX; rowOffsets gives the same per row relative
     * to originY.
     */
    private static int[] cellOffsets;
    private static int[] rowOffsets;
    private static int boardCols;
    private static int rows;
    /**
     * Per-cell tile word. The low byte is the tile type, and higher bits carry flags such as
     * 0x20000, which matchCascade checks when converting type 27.
     */
    private static int[] cellTypes3;
    private static int[] cellFlags4;
    /**
     * matchCascade ORs in value 2 for horizontal runs and 1 for vertical ones, while
     * activateExploder overwrites the entry with 2 or 1.
     */
    private static int[] cellDirty;
    /**
     * A nonzero entry stops match scans and exploder sweeps at that cell; a sweep may pass it only
     * when allowOverlap is set and cellFilled is nonzero.
     */
    private static byte[] cellBlocked;
    private static byte[] cellClearPending;
    private static byte[] cellFrozen;
    /**
     * Tick at which an exploder last reached the cell. Zero is treated as not reached: it triggers
     * collectItem and always allows chaining.
     */
    private static int[] cellTimers3;
    /**
     * Scheduled delay for the cell; activateExploder only ever lowers a nonzero value.
     */
    private static int[] cellTimer;
    private static byte[] cellAlpha;
    /**
     * Value 1 is set once a horizontal exploder fires from the cell and 2 once a vertical one
     * does; a cell with neither counts toward exploderCounter.
     */
    private static byte[] cellExplodeFlags;
    /**
     * The low 6 bits give each cell's group number; cellLink holds the index of a cell in a linked
     * group, or -1.
     */
    private static byte[] cellGroup;
    private static byte[] cellLink;
    /**
     * The low 6 bits of each entry are a per-group value. processGroup compares it between linked
     * groups and uses it to choose how neighbors are updated.
     */
    private static int[] groupFlags;
    private static int[] cellColX;
    private static int[] cellColY;
    private static byte[] edgeDirX;
    private static byte[] edgeDirY;
    private static int[] cellSpeeds;
    private static byte[] cellFilled;
    /**
     * Only matchCascade sets this, so later matches skip the mode-1 bonus while it stays true.
     */
    private static boolean bonusTriggered;
    private static boolean bonusEarned;
    private static int[] cellFreezeTimers;
    private static int[] cellFrame;
    /**
     * Per-cell target positions at a scale of 256, shifted by moveSprite along edgeDirX/edgeDirY.
     */
    private static int[] cellTargetX;
    private static int[] cellTargetY;
    private static boolean allowOverlap;
    /**
     * cascadeLength, cascadeCell, cascadeType, cascadeValue and cascadeDirection are parallel
     * arrays. cascadeIndex is the next free slot, and a negative value turns recording off.
     */
    private static int[] cascadeLength;
    private static int[] cascadeCell;
    private static byte[] cascadeType;
    private static int[] cascadeValue;
    private static byte[] cascadeDirection;
    private static int cascadeIndex;
    /**
     * Index offsets tried around each group cell in processGroup; the results are filtered by
     * isInRange and isAdjacent.
     */
    private static int[] neighborOffsets;
    /**
     * Column and row steps for the four directions matchCascade checks around a wildcard cell.
     */
    private static int[] dirDx;
    private static int[] dirDy;
    private static boolean bonusFinished;
    /**
     * Counts exploders fired from fresh cells. The == test calls setFlag(32768) only on the step
     * that reaches 20.
     */
    private static int exploderCounter;
    private static int activationCount;
    /**
     * Rows whose element 0 is an id and element 9 a bit mask edited by setCellFlag; only the first
     * touchButtonCount rows are searched.
     */
    private static int[][] touchButtons;
    private static int touchButtonCount;

    // Looks for horizontal and vertical runs through (col, row) and records them in the cascade tables.
    // While scanning, type 24 tiles are temporarily marked as 27 and reverted when no run is formed.
    private static void matchCascade(int col, int row, int stepDelta, boolean createBonus, boolean bPowerup) {
        // stepDelta is the starting bias for both the horizontal and vertical counters. The value
        // -1, used by the wildcard retry, forces both recorded directions to 0 and needs two exact
        // neighbors instead of one.
        boolean bForceVertical = stepDelta == -1;
        if (col >= 0 && col < 8 && row >= 0 && row < 8) {
            // Row-major index: col 2, row 5 gives 42.
            int startIdx = (row << 3) + col;
            int startType = GameBoard.cellTypes3[startIdx] & 0xFF;
            // A type 29 start never turns 24 into 27, never starts the mode-1 bonus and only joins
            // cells of exactly type 29.
            if (startType == 29) {
                createBonus = false;
                bForceVertical = true;
            }
            // Blocked cells and type 24 cells never start a run.
            if (GameBoard.cellBlocked[startIdx] == 0 && startType != 24) {
                // A type 22 start with cellAlpha 127 becomes a single-cell cascade entry of type 0
                // and value -1 instead of a line scan. With stepDelta -1, type 22 falls through to
                // the wildcard branch below.
                if (startType == 22 && stepDelta != -1) {
                    if (GameBoard.cellAlpha[startIdx] == 127) {
                        ++GameBoard.cascadeCount;
                        if (GameBoard.cascadeIndex >= 0) {
                            GameBoard.cascadeCell[GameBoard.cascadeIndex] = startIdx;
                            GameBoard.cascadeType[GameBoard.cascadeIndex] = 0;
                            GameBoard.cascadeLength[GameBoard.cascadeIndex] = 1;
                            GameBoard.cascadeDirection[GameBoard.cascadeIndex] = 0;
                            GameBoard.cascadeValue[GameBoard.cascadeIndex++] = -1;
                            bonusFinished = true;
                            GameBoard.cellDirty[startIdx] = 1;
                            GameBoard.cellStepY += 3;
                        }
                    }
                } else if (startType != 23 && startType != 22) {
                    // Type 28 starts nothing.
                    if (startType != 28) {
                        // hCount counts only exact-type neighbors on top of stepDelta; the start
                        // cell itself is not counted.
                        int hCount = stepDelta;
                        int j = col - 1;
                        boolean bForced = false;
                        for (; j >= 0; --j) {
                            int idx = (row << 3) + j;
                            int prev = GameBoard.cellTypes3[idx] & 0xFF;
                            // With createBonus, an unblocked type 24 neighbor is provisionally
                            // rewritten to 27 so it can join. The XOR clears the low byte 0x18,
                            // the OR writes 0x1B, and the higher flag bits are kept.
                            if (createBonus && GameBoard.cellBlocked[idx] == 0 && prev == 24) {
                                GameBoard.cellTypes3[idx] = GameBoard.cellTypes3[idx] ^ 0x18 | 0x1B;
                                prev = 27;
                            }
                            // The scan stops at a blocked cell or a different type. Types 22, 23
                            // and 27 still join any run not started by type 29, and they mark it
                            // bForced.
                            if (GameBoard.cellBlocked[idx] != 0 || startType != prev && (startType == 29 || prev != 23 && prev != 22 && prev != 27)) break;
                            if (startType == prev) {
                                ++hCount;
                            } else {
                                bForced = true;
                            }
                        }
                        int next;
                        // Same scan to the right; afterwards j and next are the exclusive ends of
                        // the run.
                        for (next = col + 1; next < 8; ++next) {
                            int idx = (row << 3) + next;
                            int nt = GameBoard.cellTypes3[idx] & 0xFF;
                            if (createBonus && GameBoard.cellBlocked[idx] == 0 && nt == 24) {
                                GameBoard.cellTypes3[idx] = GameBoard.cellTypes3[idx] ^ 0x18 | 0x1B;
                                nt = 27;
                            }
                            if (GameBoard.cellBlocked[idx] != 0 || startType != nt && (startType == 29 || nt != 23 && nt != 22 && nt != 27)) break;
                            if (startType == nt) {
                                ++hCount;
                            } else {
                                bForced = true;
                            }
                        }
                        // next - j - 1 is the run length, so next - j > 3 needs at least three
                        // cells, and hCount > 0 needs enough exact matches. Example: cols 2 to 4
                        // are type 3, start col 3, stepDelta 0. The scans end with j = 1 and next
                        // = 5, giving length 3 and hCount 2, so the run is kept.
                        if (next - j > 3 && hCount > 0) {
                            // Every cell of a kept horizontal run gets value 2 in cellDirty. A
                            // provisional 27 becomes plain 22 if it carries 0x20000, dropping its
                            // other bits, or else becomes 23 with its upper bits kept.
                            for (int k = j + 1; k < next; ++k) {
                                int idx = (row << 3) + k;
                                GameBoard.cellDirty[idx] |= 2;
                                if ((GameBoard.cellTypes3[idx] & 0xFF) != 27) continue;
                                if ((GameBoard.cellTypes3[idx] & 0x20000) != 0) {
                                    GameBoard.cellTypes3[idx] = 22;
                                } else {
                                    GameBoard.cellTypes3[idx] = GameBoard.cellTypes3[idx] ^ 0x1B | 0x17;
                                }
                            }
                            GameBoard.cellStepY += next - j - 1;
                            ++GameBoard.cascadeCount;
                            // In game mode 1, the first bonus-eligible match queues its whole row
                            // for clearing and enqueues tip 8.
                            if (GameBoard.gameMode3 == 1 && createBonus && !bPowerup && !bonusTriggered) {
                                bonusTriggered = true;
                                for (int k = 0; k < 8; ++k) {
                                    GameBoard.cellClearPending[(row << 3) + k] = 1;
                                }
                                GameBoard.enqueueTip(8);
                            }
                            // The run is stored from its leftmost cell with cascadeType 2.
                            // Direction is 1 only when every cell matched exactly and the call was
                            // not forced, and such a run clears bonusFinished.
                            if (GameBoard.cascadeIndex >= 0) {
                                int n = GameBoard.cascadeIndex;
                                GameBoard.cascadeCell[n] = (row << 3) + j + 1;
                                GameBoard.cascadeType[n] = 2;
                                GameBoard.cascadeLength[n] = next - j - 1;
                                GameBoard.cascadeDirection[n] = (byte) (bForced || bForceVertical ? 0 : 1);
                                GameBoard.cascadeValue[n] = startType;
                                if (GameBoard.cascadeDirection[n] == 1) {
                                    bonusFinished = false;
                                }
                                new StringBuffer().append("_powerupsInCascadeStep 1 - ").append(bonusFinished);
                                ++GameBoard.cascadeIndex;
                            }
                        } else {
                            // With no run, the provisional 27s on this row go back to 24, so only
                            // kept runs change the board.
                            for (int k = j + 1; k < next; ++k) {
                                int idx = (row << 3) + k;
                                if ((GameBoard.cellTypes3[idx] & 0xFF) != 27) continue;
                                GameBoard.cellTypes3[idx] = GameBoard.cellTypes3[idx] ^ 0x1B | 0x18;
                            }
                        }
                        // The vertical scan reuses stepDelta as its counter; it still holds the
                        // caller's value because the horizontal pass worked on hCount.
                        boolean bForcedV = false;
                        int prev;
                        for (prev = row - 1; prev >= 0; --prev) {
                            int idx = (prev << 3) + col;
                            int type3 = GameBoard.cellTypes3[idx] & 0xFF;
                            if (createBonus && GameBoard.cellBlocked[idx] == 0 && type3 == 24) {
                                GameBoard.cellTypes3[idx] = GameBoard.cellTypes3[idx] ^ 0x18 | 0x1B;
                                type3 = 27;
                            }
                            if (GameBoard.cellBlocked[idx] != 0 || startType != type3 && (startType == 29 || type3 != 23 && type3 != 22 && type3 != 27)) break;
                            if (startType == type3) {
                                ++stepDelta;
                            } else {
                                bForcedV = true;
                            }
                        }
                        int l;
                        for (l = row + 1; l < 8; ++l) {
                            int idx = (l << 3) + col;
                            int type3 = GameBoard.cellTypes3[idx] & 0xFF;
                            if (createBonus && GameBoard.cellBlocked[idx] == 0 && type3 == 24) {
                                GameBoard.cellTypes3[idx] = GameBoard.cellTypes3[idx] ^ 0x18 | 0x1B;
                                type3 = 27;
                            }
                            if (GameBoard.cellBlocked[idx] != 0 || startType != type3 && (startType == 29 || type3 != 23 && type3 != 22 && type3 != 27)) break;
                            if (startType == type3) {
                                ++stepDelta;
                            } else {
                                bForcedV = true;
                            }
                        }
                        // With no vertical run, this column's provisional 27s are restored and the
                        // method returns; a horizontal run already recorded stays.
                        if (l - prev <= 3 || stepDelta <= 0) {
                            for (int k = prev + 1; k < l; ++k) {
                                int idx = col + (k << 3);
                                if ((GameBoard.cellTypes3[idx] & 0xFF) != 27) continue;
                                GameBoard.cellTypes3[idx] = GameBoard.cellTypes3[idx] ^ 0x1B | 0x18;
                            }
                            return;
                        }
                        // A kept vertical run marks value 1 in cellDirty and converts its 27s the
                        // same way as the horizontal pass.
                        for (int k = prev + 1; k < l; ++k) {
                            int idx = col + (k << 3);
                            GameBoard.cellDirty[idx] |= 1;
                            if ((GameBoard.cellTypes3[idx] & 0xFF) != 27) continue;
                            if ((GameBoard.cellTypes3[idx] & 0x20000) != 0) {
                                GameBoard.cellTypes3[idx] = 22;
                            } else {
                                GameBoard.cellTypes3[idx] = GameBoard.cellTypes3[idx] ^ 0x1B | 0x17;
                            }
                        }
                        GameBoard.cellStepY += l - prev - 1;
                        ++GameBoard.cascadeCount;
                        // Same mode-1 bonus, queuing the whole column instead of the row; if the
                        // horizontal pass already set bonusTriggered, this is skipped.
                        if (GameBoard.gameMode3 == 1 && createBonus && !bPowerup && !bonusTriggered) {
                            bonusTriggered = true;
                            for (int k = 0; k < 8; ++k) {
                                GameBoard.cellClearPending[(k << 3) + col] = 1;
                            }
                            GameBoard.enqueueTip(8);
                        }
                        // The run is stored from its topmost cell with cascadeType 4. Here
                        // bonusFinished is assigned outright and is true exactly when direction is
                        // 0.
                        if (GameBoard.cascadeIndex >= 0) {
                            int n = GameBoard.cascadeIndex;
                            GameBoard.cascadeCell[n] = col + (prev + 1 << 3);
                            GameBoard.cascadeType[n] = 4;
                            GameBoard.cascadeLength[n] = l - prev - 1;
                            GameBoard.cascadeDirection[n] = (byte) (bForceVertical || bForcedV ? 0 : 1);
                            GameBoard.cascadeValue[n] = startType;
                            bonusFinished = GameBoard.cascadeDirection[n] == 0;
                            new StringBuffer().append("_powerupsInCascadeStep 2 - ").append(bonusFinished);
                            ++GameBoard.cascadeIndex;
                        }
                    }
                } else {
                    // Wildcard tile: try each distinct basic type found next to it.
                    int triedTypes = 0;
                    // Types 0 to 5 found in the four neighbors are tried one at a time. triedTypes
                    // is a bit mask, so a repeated type is tried once: left and up both type 2 set
                    // mask bit 4, and type 2 is retried once.
                    for (int dir = 0; dir < 4; ++dir) {
                        int nx = dirDx[dir] + col;
                        int ny = dirDy[dir] + row;
                        if (!GameBoard.inBounds(nx, ny)) continue;
                        int nt = GameBoard.cellTypes3[nx + (ny << 3)] & 0xFF;
                        if (nt < 0 || nt >= 6 || (1 << nt & triedTypes) != 0) continue;
                        int savedType = GameBoard.cellTypes3[startIdx];
                        // The start cell briefly takes the neighbor's type and the scan recurses
                        // with stepDelta -1. The retry therefore reaches the line scan, needs two
                        // exact neighbors and records direction 0. The original word is restored
                        // after each try.
                        GameBoard.cellTypes3[startIdx] = nt;
                        triedTypes |= 1 << nt;
                        GameBoard.matchCascade(col, row, -1, createBonus, bPowerup);
                        GameBoard.cellTypes3[startIdx] = savedType;
                    }
                }
            }
        }
    }

    /**
     * Sets or clears mask bits in element 9 of every touchButtons row whose element 0 equals flag;
     * all matching rows change, not just the first.
     */
    private static void setCellFlag(int flag, int mask, boolean value) {
        for (int i = 0; i < GameBoard.touchButtonCount; ++i) {
            if (GameBoard.touchButtons[i][0] != flag) continue;
            if (value) {
                GameBoard.touchButtons[i][9] |= mask;
                continue;
            }
            GameBoard.touchButtons[i][9] = GameBoard.touchButtons[i][9] & ~mask;
        }
    }

    /**
     * Draws one sprite element at its stored position offset by posX/posY, taking asset id,
     * animation and anchor from fields 5 to 7.
     */
    private static void drawLayerSprite(int layerId, int elemId, boolean bMainScreen, int posX, int posY) {
        short[] data = levelData[layerId][elemId];
        short assetId = data[5];
        short animId = data[6];
        short anchor = data[7];
        BitmapFont2 spr = tileSprites[assetId];
        if (spr != null) {
            // One sprite may serve many elements, so its current frame is saved and restored on
            // every exit path.
            int lastFrame = spr.getFrame();
            // When field 9 equals 1, field 8 overrides the frame for this draw only.
            if (data[9] == 1) {
                spr.setFrame(data[8]);
            }
            // A negative anchor draws untransformed; otherwise the anchor is passed on with bits
            // 0x200 and 0x400 masked out.
            if (anchor < 0) {
                spr.drawFrameAt(bMainScreen ? mainGraphics : backGraphics2, animId, data[2] + posX, data[3] + posY, 0, 0, 0);
            } else {
                // When bit 0x400 is set and field 12 is nonzero, the element is skipped after the
                // frame is restored.
                if ((anchor & 0x400) != 0 && data[12] != 0) {
                    spr.setFrame(lastFrame);
                    return;
                }
                spr.drawFrameTransformed(bMainScreen ? mainGraphics : backGraphics2, anchor & 0xFFFFF9FF, animId, data[2] + posX, data[3] + posY, 0, 0, 0);
            }
            spr.setFrame(lastFrame);
        }
    }

    /**
     * Sweeps the row (horizontal) or column through (col, row), giving each reachable cell a
     * timer, an effect and a chain call into updateTile, with the delay growing by 100 per cell
     * outward.
     */
    private static void activateExploder(int col, int row, boolean horizontal, int delay, int speed, int depth) {
        int cellIdx;
        new StringBuffer().append("ActivateExploder!! - bHorizontal:").append(horizontal);
        // activationCount counts every call, while exploderCounter counts only calls from cells
        // with no direction value set yet.
        ++activationCount;
        if ((cellExplodeFlags[col + (row << 3)] & 3) == 0) {
            bonusEarned = true;
            ++exploderCounter;
            if (exploderCounter == 20) {
                GameBoard.setFlag(32768);
            }
        }
        // Both sides start from the same base: with delay 0 and col 3, cells 2 and 3 get 320,
        // cells 1 and 4 get 420, and cells 0 and 5 get 520.
        delay += 320;
        GameBoard.beginExplosion();
        if (horizontal) {
            cellExplodeFlags[col + (row << 3)] = (byte)(cellExplodeFlags[col + (row << 3)] | 1);
            leftLimit = 0;
            maxCol = boardCols - 1;
            int currentDelay = delay;
            // The leftward pass starts next to the origin; the rightward pass below includes the
            // origin itself.
            for (int dx = col - 1; dx >= 0; --dx) {
                cellIdx = dx + (row << 3);
                // Stops at a blocked cell, unless allowOverlap lets it pass over a blocked cell
                // that is filled.
                if (cellBlocked[cellIdx] != 0 && (!allowOverlap || cellFilled[cellIdx] == 0)) break;
                // A word equal to 25 and special tiles are skipped without using up a delay step,
                // because continue bypasses the increment.
                if (cellTypes3[cellIdx] == 25 || GameBoard.isSpecialTile(cellTypes3[cellIdx])) continue;
                // Only a cell that no exploder has reached yet yields its item.
                if (cellTimers3[cellIdx] == 0) {
                    GameBoard.collectItem(cellIdx);
                }
                // The timer only moves earlier. An unset timer takes this delay, a later one is
                // replaced only for types below 6, and frozen cells keep theirs.
                if (cellFrozen[cellIdx] == 0 && (cellTimer[cellIdx] == 0 || cellTimer[cellIdx] > currentDelay && (cellTypes3[cellIdx] & 255) < 6)) {
                    cellTimer[cellIdx] = currentDelay;
                    GameBoard.setCellTimer(cellIdx, currentDelay);
                }
                // The effect fires 800 after the cell's own delay.
                GameBoard.queueCellEffect(dx, row, currentDelay + 800, false);
                // Only a cell never reached, or stamped with a later tick, is chained. A cell
                // already stamped with currentTick fails the test, so crossing sweeps cannot chain
                // through it twice.
                if (cellTimers3[cellIdx] == 0 || cellTimers3[cellIdx] > currentTick) {
                    cellTimers3[cellIdx] = currentTick;
                    GameBoard.accumulateSpeed();
                    cellDirty[cellIdx] = 2;
                    if (dx != col) {
                        // Each reached cell other than the origin chains into updateTile with
                        // direction code 2 and depth + 1, 100 after its own delay.
                        GameBoard.updateTile(cellIdx, dx, row, currentDelay + 100, 2, speed, depth + 1);
                    }
                }
                currentDelay += 100;
            }
            // The rightward pass uses delay itself as its running value, starting at the origin.
            for (int dx = col; dx < boardCols; ++dx) {
                cellIdx = dx + (row << 3);
                if (cellBlocked[cellIdx] != 0 && (!allowOverlap || cellFilled[cellIdx] == 0)) break;
                if (cellTypes3[cellIdx] == 25 || GameBoard.isSpecialTile(cellTypes3[cellIdx])) continue;
                if (cellTimers3[cellIdx] == 0) {
                    GameBoard.collectItem(cellIdx);
                }
                if (cellFrozen[cellIdx] == 0 && (cellTimer[cellIdx] == 0 || cellTimer[cellIdx] > delay && (cellTypes3[cellIdx] & 255) < 6)) {
                    cellTimer[cellIdx] = delay;
                    GameBoard.setCellTimer(cellIdx, delay);
                }
                GameBoard.queueCellEffect(dx, row, delay + 800, false);
                if (cellTimers3[cellIdx] == 0 || cellTimers3[cellIdx] > currentTick) {
                    cellTimers3[cellIdx] = currentTick;
                    GameBoard.accumulateSpeed();
                    cellDirty[cellIdx] = 2;
                    if (dx != col) {
                        GameBoard.updateTile(cellIdx, dx, row, delay + 100, 2, speed, depth + 1);
                    }
                }
                delay += 100;
            }
        } else {
            // The vertical sweep mirrors the horizontal one, using value 2, the column limits,
            // vertical effects, cellDirty 1 and direction code 3.
            cellExplodeFlags[col + (row << 3)] = (byte)(cellExplodeFlags[col + (row << 3)] | 2);
            topLimit = 0;
            bottomLimit = rows - 1;
            int currentDelay = delay;
            for (int dy = row - 1; dy >= 0; --dy) {
                cellIdx = col + (dy << 3);
                if (cellBlocked[cellIdx] != 0 && (!allowOverlap || cellFilled[cellIdx] == 0)) break;
                if (cellTypes3[cellIdx] == 25 || GameBoard.isSpecialTile(cellTypes3[cellIdx])) continue;
                if (cellTimers3[cellIdx] == 0) {
                    GameBoard.collectItem(cellIdx);
                }
                if (cellFrozen[cellIdx] == 0 && (cellTimer[cellIdx] == 0 || cellTimer[cellIdx] > currentDelay && (cellTypes3[cellIdx] & 255) < 6)) {
                    cellTimer[cellIdx] = currentDelay;
                    GameBoard.setCellTimer(cellIdx, currentDelay);
                }
                GameBoard.queueCellEffect(col, dy, currentDelay + 800, true);
                if (cellTimers3[cellIdx] == 0 || cellTimers3[cellIdx] > currentTick) {
                    cellTimers3[cellIdx] = currentTick;
                    GameBoard.accumulateSpeed();
                    cellDirty[cellIdx] = 1;
                    if (dy != row) {
                        GameBoard.updateTile(cellIdx, col, dy, currentDelay + 100, 3, speed, depth + 1);
                    }
                }
                currentDelay += 100;
            }
            for (int dy = row; dy < rows; ++dy) {
                cellIdx = col + (dy << 3);
                if (cellBlocked[cellIdx] != 0 && (!allowOverlap || cellFilled[cellIdx] == 0)) break;
                if (cellTypes3[cellIdx] == 25 || GameBoard.isSpecialTile(cellTypes3[cellIdx])) continue;
                if (cellTimers3[cellIdx] == 0) {
                    GameBoard.collectItem(cellIdx);
                }
                if (cellFrozen[cellIdx] == 0 && (cellTimer[cellIdx] == 0 || cellTimer[cellIdx] > delay && (cellTypes3[cellIdx] & 255) < 6)) {
                    cellTimer[cellIdx] = delay;
                    GameBoard.setCellTimer(cellIdx, delay);
                }
                GameBoard.queueCellEffect(col, dy, delay + 800, true);
                if (cellTimers3[cellIdx] == 0 || cellTimers3[cellIdx] > currentTick) {
                    cellTimers3[cellIdx] = currentTick;
                    GameBoard.accumulateSpeed();
                    cellDirty[cellIdx] = 1;
                    if (dy != row) {
                        GameBoard.updateTile(cellIdx, col, dy, delay + 100, 3, speed, depth + 1);
                    }
                }
                delay += 100;
            }
        }
    }

    /**
     * Updates the neighbors of group index and, when its first cell links elsewhere, of the linked
     * group too, choosing the update from the low 6 bits of groupFlags[index].
     */
    private static void processGroup(int index, boolean startMoving) {
        int group1 = GameBoard.groupFlags[index] & 0x3F;
        // cellFlags4 is scratch: it is cleared here, then set to 1 for every in-range adjacent
        // neighbor of a group cell.
        for (int i = 0; i < 64; ++i) {
            GameBoard.cellFlags4[i] = 0;
        }
        // The first cell of this group decides the linked group, if any.
        int group = index;
        // Only the first cell found in the group is checked for a link; cellLink holds a cell
        // index, and that cell's group becomes the partner.
        for (int i = 0; i < 64; ++i) {
            if ((GameBoard.cellGroup[i] & 0x3F) != index) continue;
            if (GameBoard.cellLink[i] != -1) {
                group = GameBoard.cellGroup[GameBoard.cellLink[i]] & 0x3F;
            }
            break;
        }
        int group2 = GameBoard.groupFlags[group] & 0x3F;
        // A linked pair is processed only from the side whose value is at least its partner's;
        // with values 3 and 5, the call for the 3 side returns here.
        if (group1 < group2) {
            return;
        }
        for (int i = 0; i < 64; ++i) {
            // Cells of either group can themselves be marked if they neighbor one another.
            if ((GameBoard.cellGroup[i] & 0x3F) != index && (GameBoard.cellGroup[i] & 0x3F) != group) continue;
            for (int p = 0; p < neighborOffsets.length; ++p) {
                int neighbor = neighborOffsets[p] + i;
                if (!GameBoard.isInRange(neighbor) || !GameBoard.isAdjacent(neighbor, i)) continue;
                GameBoard.cellFlags4[neighbor] = 1;
            }
        }
        for (int i = 0; i < 64; ++i) {
            if (GameBoard.cellFlags4[i] != 1) continue;
            // Values 1 and 2 set frames 2 and 1 with freeze timer -1. Any other value draws the
            // cell at its board pixel position and copies its tile word into cellFreezeTimers.
            switch (group1) {
                case 1: {
                    GameBoard.cellFrame[i] = 2;
                    GameBoard.cellFreezeTimers[i] = -1;
                    break;
                }
                case 2: {
                    GameBoard.cellFrame[i] = 1;
                    GameBoard.cellFreezeTimers[i] = -1;
                    break;
                }
                default: {
                    // i & 7 is the column and i / 8 the row, so cell 42 is column 2, row 5.
                    int px = GameBoard.originX + GameBoard.cellOffsets[i & 7];
                    int py = GameBoard.originY + GameBoard.rowOffsets[i / 8];
                    GameBoard.drawCell(mainGraphics, i, px, py, startMoving);
                    GameBoard.cellFrame[i] = 2;
                    GameBoard.cellFreezeTimers[i] = GameBoard.cellTypes3[i];
                }
            }
        }
        // When not starting a move, value 2 counts down by one per call. Other values draw the
        // cursor sprite, and also draw it at the partner group's position.
        if (!startMoving) {
            if (group1 == 2) {
                GameBoard.groupFlags[index] = GameBoard.groupFlags[index] - 1;
            } else {
                GameBoard.cursorSprite.draw();
                if (group != index) {
                    // The offsets are saved and restored so the second draw leaves the cursor
                    // where it was; cellColX/cellColY are indexed by group number here.
                    int savedX = GameBoard.cursorSprite.offsetX;
                    int savedY = GameBoard.cursorSprite.offsetY;
                    GameBoard.cursorSprite.offsetX = GameBoard.cellColX[group];
                    GameBoard.cursorSprite.offsetY = GameBoard.cellColY[group];
                    GameBoard.cursorSprite.draw();
                    GameBoard.cursorSprite.offsetX = savedX;
                    GameBoard.cursorSprite.offsetY = savedY;
                }
            }
        }
    }

    /**
     * Moves a cell's target along its edge direction by speed pixels at a scale of 256. fadeOut
     * false adds, fadeOut true subtracts, and speed 1 with fadeOut snaps back to the cell's home
     * offset.
     */
    private static void moveSprite(int cellIdx, boolean fadeOut, int speed) {
        int col = cellIdx & 7;
        int row = cellIdx / 8;
        if (!fadeOut) {
            // Example: edgeDirX 1, edgeDirY 0 and speed 4 add 1024 to cellTargetX, which is four
            // pixels at this scale.
            GameBoard.cellTargetX[cellIdx] = GameBoard.cellTargetX[cellIdx] + (GameBoard.edgeDirX[cellIdx] * speed << 8);
            GameBoard.cellTargetY[cellIdx] = GameBoard.cellTargetY[cellIdx] + (GameBoard.edgeDirY[cellIdx] * speed << 8);
            // Only the forward move touches cellSpeeds.
            if (speed > 8) {
                GameBoard.cellSpeeds[cellIdx] = 7680;
            }
        } else if (speed == 1) {
            // The home offset comes from cellOffsets/rowOffsets, scaled by 256 like the target.
            GameBoard.cellTargetX[cellIdx] = GameBoard.cellOffsets[col] << 8;
            GameBoard.cellTargetY[cellIdx] = GameBoard.rowOffsets[row] << 8;
        } else {
            GameBoard.cellTargetX[cellIdx] = GameBoard.cellTargetX[cellIdx] - (GameBoard.edgeDirX[cellIdx] * speed << 8);
            GameBoard.cellTargetY[cellIdx] = GameBoard.cellTargetY[cellIdx] - (GameBoard.edgeDirY[cellIdx] * speed << 8);
        }
    }

    // Elements are drawn at their own layer coordinates; x and y are not applied.
    private static void drawLayers(int layerId, boolean bMainScreen, int x, int y) {
        // Walks the layer's elements in order, so later ones draw over earlier ones; field 0 picks
        // the kind, and kinds not listed are ignored.
        for (int i = 0; i < levelData[layerId].length; ++i) {
            short[] data = levelData[layerId][i];
            switch (data[0]) {
                case 1: {
                    // A sprite is drawn only when field 10 is nonzero, with no extra offset.
                    if (data[10] == 0) continue;
                    GameBoard.drawLayerSprite(layerId, i, bMainScreen, 0, 0);
                    continue;
                }
                case 5: {
                    // Gradient box: field 7 is visibility, fields 5 and 6 the size, and two ARGB
                    // colors come from the bytes in fields 9 to 12 and 13 to 16. Example: 128,
                    // 255, 0, 0 gives 0x80FF0000.
                    if (data[7] == 0) continue;
                    int dx = levelData[layerId][i][2];
                    int dy = levelData[layerId][i][3];
                    short width = levelData[layerId][i][5];
                    short height = levelData[layerId][i][6];
                    int alpha1 = levelData[layerId][i][9] & 0xFF;
                    int col1 = alpha1 << 24 | (levelData[layerId][i][10] & 0xFF) << 16 | (levelData[layerId][i][11] & 0xFF) << 8 | levelData[layerId][i][12] & 0xFF;
                    int alpha2 = levelData[layerId][i][13] & 0xFF;
                    int col2 = alpha2 << 24 | (levelData[layerId][i][14] & 0xFF) << 16 | (levelData[layerId][i][15] & 0xFF) << 8 | levelData[layerId][i][16] & 0xFF;
                    int gradientType = 16;
                    // Field 8 chooses the gradient mode; values outside 0 to 3 keep the default
                    // 16.
                    switch (levelData[layerId][i][8]) {
                        case 0: {
                            gradientType = 16;
                            break;
                        }
                        case 1: {
                            gradientType = 32;
                            break;
                        }
                        case 2: {
                            gradientType = 4;
                            break;
                        }
                        case 3: {
                            gradientType = 8;
                            break;
                        }
                    }
                    // The engine's graphics target is switched for the call and set back to null
                    // afterwards.
                    GameEngine.setGraphics(bMainScreen ? mainGraphics : backGraphics2);
                    // drawGradientRect is used only when both ends are fully opaque; any
                    // translucency goes through fillGradient.
                    if (alpha1 == 255 && alpha2 == 255) {
                        GameEngine.drawGradientRect(dx, dy, width, height, col1, col2, gradientType);
                    } else {
                        GameEngine.fillGradient(dx, dy, width, height, col1, col2, gradientType);
                    }
                    GameEngine.setGraphics(null);
                    continue;
                }
                case 4: {
                    // Solid box: field 11 is visibility and fields 7 to 10 give the ARGB bytes;
                    // fully transparent boxes are skipped.
                    if (data[11] == 0) continue;
                    int dx = levelData[layerId][i][2];
                    int dy = levelData[layerId][i][3];
                    short width = levelData[layerId][i][5];
                    short height = levelData[layerId][i][6];
                    int alpha = levelData[layerId][i][7] & 0xFF;
                    int col = alpha << 24 | (levelData[layerId][i][8] & 0xFF) << 16 | (levelData[layerId][i][9] & 0xFF) << 8 | levelData[layerId][i][10] & 0xFF;
                    if (alpha == 0) continue;
                    // Opaque boxes go through GameEngine.graphics and setBoundsRaw, translucent
                    // ones through setFillColor and drawLayer.
                    if (alpha == 255) {
                        GameEngine.graphics.a(col);
                        GameEngine.setBoundsRaw(bMainScreen ? mainGraphics : backGraphics2, dx, dy, width, height);
                        continue;
                    }
                    GameEngine.setFillColor(col);
                    GameEngine.drawLayer(bMainScreen ? mainGraphics : backGraphics2, dx, dy, width, height);
                    continue;
                }
                case 7: {
                    // Text box: field 8 is visibility, field 9 the text size, and field 11 the id
                    // passed to releaseChunk for the string.
                    if (data[8] == 0) continue;
                    int dx = levelData[layerId][i][2];
                    int dy = levelData[layerId][i][3];
                    short width = levelData[layerId][i][5];
                    short height = levelData[layerId][i][6];
                    short size = levelData[layerId][i][9];
                    short contentId = levelData[layerId][i][11];
                    y g = bMainScreen ? mainGraphics : backGraphics2;
                    String contents = GameBoard.releaseChunk(contentId);
                    g.a(0);
                    g.c(dx, dy, width, height);
                    // bMS tells drawTextAligned which of the two graphics targets it is drawing
                    // to.
                    boolean bMS = g == mainGraphics;
                    GameBoard.drawTextAligned(contents, dx, dy, width, height, 1, 1, size, -1, true, bMS);
                    continue;
                }
            }
        }
    }

    /**
     * Toggles flag 6 and sets parameter 8 to itemKey on one element of layer 44. Transparent
     * sprites use element 1 + index and others 37 + index, so index 2 maps to 3 or 39.
     */
    private static void enableSprite(int index, boolean on, boolean bTransparent, int itemKey) {
        int layerElemId = (bTransparent ? 1 : 37) + index;
        if (on) {
            StringBuffer sb = new StringBuffer();
            sb.append("EnableSprite - ENABLE layerElemId:").append(layerElemId).append("     spriteIdx:").append(index);
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("EnableSprite - DISABLE\tlayerElemId:").append(layerElemId).append("     spriteIdx:").append(index);
        }
        GameBoard.setLayerElementFlag(44, layerElemId, 6, on);
        GameBoard.setLayerElementParam(44, layerElemId, 8, itemKey);
    }

    /**
     * Chooses a sequence for sprite from type and value; nothing happens for a null sprite or one
     * whose sequence is -1.
     */
    private static void setPowerupFrame(SoundMixer sprite, int type, int value, int value2) {
        int frame = 0;
        if (sprite != null && sprite.sequence != -1) {
            // Types 0, 1 and 3 use frames 5, 7 and 6 for value 0, cellSpacing and colorB; types 2
            // and 4 use 7, 9 and 8. Checks run in that order, so 0 wins if cellSpacing or colorB
            // is also 0. Example: type 4 with value equal to colorB gives 8.
            switch (type) {
                case 0: 
                case 1: {
                    if (value == 0) {
                        frame = 5;
                        break;
                    }
                    if (value == cellSpacing) {
                        frame = 7;
                        break;
                    }
                    if (value != colorB) break;
                    frame = 6;
                    break;
                }
                case 2: {
                    if (value == 0) {
                        frame = 7;
                        break;
                    }
                    if (value == cellSpacing) {
                        frame = 9;
                        break;
                    }
                    if (value != colorB) break;
                    frame = 8;
                    break;
                }
                case 4: {
                    if (value == 0) {
                        frame = 7;
                        break;
                    }
                    if (value == cellSpacing) {
                        frame = 9;
                        break;
                    }
                    if (value != colorB) break;
                    frame = 8;
                    break;
                }
                case 3: {
                    if (value == 0) {
                        frame = 5;
                        break;
                    }
                    if (value == cellSpacing) {
                        frame = 7;
                        break;
                    }
                    if (value != colorB) break;
                    frame = 6;
                }
            }
            // The chosen frame is always applied, including the default 0 for any other type or
            // value.
            sprite.setSequence(frame, 1);
        }
    }
}
