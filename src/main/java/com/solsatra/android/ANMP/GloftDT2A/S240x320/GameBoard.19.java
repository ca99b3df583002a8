/*
 * Holds the static state of an 8-wide grid board of 64 cells (index = row * 8 + col), plus the
 * code that groups, moves, repaints and composes it. mergeGroups gives neighbouring cells of the
 * same ordinary type a shared number in cellBadge and removes groups of at least gateCount cells.
 * animateTiles moves tiles along neighbour chains. drawBoard repaints only cells whose position or
 * marker changed, using cellFrame to alternate clearing and redrawing. paintScreen builds each
 * frame, routing it through an off-screen buffer while isGameOver is set. loadSprites lazily loads
 * three sprite sets, each at most once.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Random;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard extends GameEngine {
    private static int auxCounter;
    private static Image bufferImage;
    private static Graphics mainGraphics;
    private static Graphics backGraphics;
    private static Image fontTop;
    private static BitmapFont2 gemImage;
    private static BitmapFont2 gemAnimImage;
    private static BitmapFont2 cursorImage;
    private static short[] glyphWidths;
    private static int eventTimer;
    private static int messageX;
    private static int messageY;
    private static int originX;
    private static int originY;
    private static int gameState;
    private static int startCell;
    private static int targetCell;
    /**
     * Next free group number for cellBadge. mergeGroups treats dropCount - 1 as the highest number
     * in use and renumbers so the numbers in use stay contiguous.
     */
    private static int dropCount;
    private static int cellCount4;
    private static int redrawCounter;
    private static boolean showOverlay;
    private static int effectPending;
    private static BitmapFont2[] fontSprites;
    private static int screenMode;
    private static byte[] dataBuffer = null;
    private static int[][] gridTable;
    private static boolean canSpin;
    private static boolean centered;
    private static boolean isGameOver;
    private static boolean plainMessage;
    private static boolean bonusActive;
    private static int hintTextId;
    private static int hintOffset;
    private static int messageFlags;
    private static int[] messageTextIds;
    private static int currentScreen;
    private static int[] colOffsets2;
    private static int[] rowOffsets;
    private static int boardCols;
    private static int rows;
    /**
     * Only the low byte is the tile type. Types below 6 are ordinary tiles, which are grouped and
     * counted in typeCounts; higher values such as 22 to 26 have their own handling.
     */
    private static int[] cellTypes3;
    private static int[] cellDirty;
    private static int[] cellTimers3;
    private static int[] cellTimer;
    /**
     * Its low six bits hold a group number, and animateTiles compares them against groups 1 to 11.
     */
    private static byte[] cellGroup;
    private static byte[] cellLink;
    /**
     * Each entry is the index of the next cell in a chain, or -1 at a chain end.
     */
    private static byte[] cellNeighbors;
    private static int[] groupFlags;
    /**
     * 0 means the cell is in no group; otherwise the value is a group number below dropCount.
     */
    private static int[] cellBadge;
    /**
     * Minimum group size that mergeGroups removes.
     */
    private static int gateCount;
    /**
     * Set to -1 whenever a cell's group number changes, so it no longer equals cellTypes3 and
     * drawBoard treats the cell as changed.
     */
    private static int[] cellFreezeTimers;
    /**
     * 1 means the cell's sprite is drawn; 2 means its background was redrawn and the sprite is
     * pending.
     */
    private static int[] cellFrame;
    /**
     * Pixel offsets in 8.8 fixed point; a tile is at rest when the offset shifted right by 8
     * equals colOffsets2 or rowOffsets for its column or row.
     */
    private static int[] tileOffsetX;
    private static int[] tileOffsetY;
    /**
     * mergeGroups does nothing and returns 0 while this is false.
     */
    private static boolean fillMode;
    /**
     * Index offsets to neighbouring cells; entry 0 is skipped by mergeGroups.
     */
    private static int[] neighborOffsets;
    /**
     * Forces every resting cell to be drawn on one drawBoard pass, then drawBoard clears it.
     */
    private static boolean fullRedraw;
    private static int[] typeCounts;
    private static Random random2;
    private static boolean cursorMoved;

    private static void drawLayer(int type, int x, int y) {
        // The four trailing -1 values fill the remaining addSpawn arguments.
        addSpawn(type, x, y, -1, -1, -1, -1);
    }

    private static void paintScreen(Graphics graphics) {
        // renderLayers(true) and renderLayers(false) bracket all drawing of the frame.
        renderLayers(true);
        // The flag is captured here, so every later branch in this frame sees the same value even
        // if isGameOver changes.
        boolean gameOver = isGameOver;
        // While game over, the scene is recomposed into the buffer only when effectPending is set;
        // other frames reuse the buffer and only reach the copy below.
        if (!gameOver || effectPending != 0) {
            if (eventTimer == -1) {
                eventTimer = 0;
            }
            if (isGameOver) {
                if (centered) {
                    drawBackground(gameOver ? mainGraphics : graphics);
                } else {
                    loadChunkSizes();
                }
            } else if (screenMode != 11 && screenMode != 6) {
                // canSpin is forced true just for drawScene and then restored, so its value
                // outside this call is unchanged.
                boolean savedSpin = canSpin;
                canSpin = true;
                drawScene();
                canSpin = savedSpin;
            }
            drawLayers(currentScreen, gameOver, 0, 0);
            if (bonusActive) {
                // Messages are drawn in two passes: mode 1 here, into the buffer or scene, and
                // mode 2 after the buffer copy, directly on the screen.
                if (messageTextIds[0] == -1) {
                    drawMessageWithFlags(gameOver ? mainGraphics : graphics, messageX, messageY, false, null, 1);
                } else if (plainMessage) {
                    drawMessageWithFlags(gameOver ? mainGraphics : graphics, messageX, messageY, false, null, 1);
                } else {
                    drawMessageWithFlags(gameOver ? mainGraphics : graphics, messageX, messageY, true, releaseChunk(messageTextIds[0]), messageFlags | 1);
                }
            }
            if (hintTextId != -1) {
                fontSprites[0].drawWrappedText(gameOver ? mainGraphics : graphics, releaseChunk(hintTextId), glyphWidths, DisplayConstants.gameWidth >> 1, messageX + hintOffset, 0, 10, 17, -1);
            }
            if (currentScreen == 2) {
                int rowHeight = fontSprites[0].getRowHeight();
                // The row height lifts the line clear of the bottom edge; with 5 more pixels of
                // margin, it is centred horizontally using anchor 17.
                fontSprites[0].drawString(gameOver ? mainGraphics : graphics, releaseChunk(388), DisplayConstants.gameWidth / 2, DisplayConstants.gameHeight - rowHeight - 5, 17);
            }
            // Cleared so the next game-over frame reuses the buffer instead of recomposing it.
            effectPending = 0;
        }
        // The buffered frame reaches the screen here; screen 2 uses fontTop instead of
        // bufferImage.
        if (gameOver) {
            if (currentScreen == 2) {
                graphics.drawImage(fontTop, 0, 0, 20);
            } else {
                graphics.drawImage(bufferImage, 0, 0, 0);
            }
        }
        if (bonusActive) {
            if (messageTextIds[0] == -1) {
                drawMessageWithFlags(graphics, messageX, messageY, false, null, 2);
            } else if (plainMessage) {
                drawTextAt(releaseChunk(messageTextIds[0]), 20, 75);
                drawMessageWithFlags(graphics, messageX, messageY, false, null, 2);
            } else {
                drawMessageWithFlags(graphics, messageX, messageY, true, releaseChunk(messageTextIds[0]), messageFlags | 2);
            }
        }
        if (cursorMoved) {
            drawMenuItems();
        }
        if (showOverlay) {
            drawTitle(graphics);
        }
        renderLayers(false);
        if (redrawCounter > 0) {
            redrawCounter = 0;
        }
    }

    /**
     * For each group with flag 0x200, scans cells 0 to 63. The first cell of the group whose
     * cellLink is -1 becomes type 25, and the group is done. If every cell of the group is linked,
     * the last linked cell found starts a walk along its cellNeighbors chain that swaps each pair
     * of cells. A group with no cells does nothing.
     */
    private static void animateTiles(boolean enabled) {
        for (int group = 1; group < 12; group++) {
            if ((groupFlags[group] & 0x200) != 0) {
                int cell = 0;
                int lastLinked = -1;
                while (true) {
                    int found;
                    if (cell < 64) {
                        if ((cellGroup[cell] & 0x3f) != group) {
                            cell++;
                            continue;
                        }
                        if (cellLink[cell] != -1) {
                            lastLinked = cell;
                            cell++;
                            continue;
                        }
                        found = 1;
                    } else {
                        // No unlinked cell was found, so the walk starts from the last linked
                        // cell; lastLinked stays -1 when the group has no cells.
                        cell = lastLinked;
                        found = 0;
                    }
                    if (cell != -1) {
                        if (found != 0) {
                            cellTypes3[cell] = 25;
                            break;
                        }
                        // Walk the neighbour chain, moving each tile one step along it
                        byte previous = cellNeighbors[cell];
                        int current = cell;
                        while (true) {
                            swapObjects(previous, current, true, false);
                            int distance = magnitude(current - previous);
                            // A difference of 1 or 8 is a horizontal or vertical neighbour and
                            // keeps its offset. Any other step, for example cells 10 and 23
                            // (difference 13), snaps the tile to rest and draws an icon at its old
                            // position.
                            if (distance != 1 && distance != 8) {
                                int drawX = originX + (tileOffsetX[current] >> 8) + 15;
                                int drawY = originY + (tileOffsetY[current] >> 8) + 15;
                                tileOffsetX[current] = colOffsets2[current & 7] << 8;
                                tileOffsetY[current] = rowOffsets[current / 8] << 8;
                                int type = cellTypes3[current] & 0xff;
                                if (type < 6) {
                                    drawCellIcon(cellTypes3[current], type, drawX, drawY, 0, false, false);
                                }
                            }
                            byte next = cellNeighbors[previous];
                            // The walk stops when it comes back to the start cell or reaches a
                            // chain end (-1).
                            if (previous == cell || next == -1) {
                                break;
                            }
                            byte stepped = previous;
                            previous = next;
                            current = stepped;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns 0 when nothing changed, 1 when any group number changed, and 2 when at least one
     * group reached gateCount and was removed.
     */
    private static int mergeGroups(boolean clearMatches) {
        int result;
        if (!fillMode) {
            result = 0;
        } else {
            cellCount4 = 0;
            int row = 0;
            result = 0;
            int rowStart = 0;
            // Join neighbouring cells of the same type into numbered groups
            while (row < rows) {
                int col = 0;
                int cell = rowStart;
                while (col < boardCols) {
                    int type = cellTypes3[cell] & 0xff;
                    // Only ordinary types (below 6) are grouped; special tiles never join groups.
                    if (type < 6) {
                        for (int n = 1; n < neighborOffsets.length; n++) {
                            int neighbor = neighborOffsets[n] + cell;
                            // The bounds check keeps the index inside the 64-cell arrays, and
                            // isAdjacent must also accept the pair.
                            if (neighbor > 0 && neighbor < 64 && isAdjacent(cell, neighbor) && (cellTypes3[neighbor] & 0xff) == type) {
                                int badge = cellBadge[cell];
                                int neighborBadge = cellBadge[neighbor];
                                // An ungrouped neighbour joins the cell's group; if the cell has
                                // none yet, a new number is taken from dropCount.
                                if (neighborBadge == 0) {
                                    result = 1;
                                    if (badge == 0) {
                                        badge = dropCount;
                                        cellBadge[cell] = dropCount;
                                        cellFreezeTimers[cell] = -1;
                                        dropCount++;
                                    }
                                    cellBadge[neighbor] = badge;
                                    cellFreezeTimers[neighbor] = -1;
                                } else if (neighborBadge != badge) {
                                    if (badge == 0) {
                                        result = 1;
                                        cellFreezeTimers[cell] = -1;
                                        cellBadge[cell] = neighborBadge;
                                    } else {
                                        result = 1;
                                        int lastBadge = dropCount - 1;
                                        int lowBadge = neighborBadge < badge ? neighborBadge : badge;
                                        int highBadge = neighborBadge > badge ? neighborBadge : badge;
                                        for (int k = 0; k < 64; k++) {
                                            if (cellBadge[k] == neighborBadge || cellBadge[k] == badge) {
                                                cellBadge[k] = lowBadge;
                                                cellFreezeTimers[k] = -1;
                                            }
                                            if (cellBadge[k] == lastBadge) {
                                                cellBadge[k] = highBadge;
                                                cellFreezeTimers[k] = -1;
                                            }
                                        }
                                        dropCount--;
                                    }
                                }
                            }
                        }
                    }
                    col++;
                    cell++;
                }
                row++;
                rowStart += 8;
            }
            // Remove groups that are large enough and renumber the last group into the freed slot
            for (int group = 1; group < dropCount; group++) {
                int size = 0;
                for (int k = 0; k < 64; k++) {
                    if (cellBadge[k] == group) {
                        size++;
                    }
                }
                if (size >= gateCount) {
                    result = 2;
                    int lastBadge = dropCount - 1;
                    for (int k = 0; k < 64; k++) {
                        if (cellBadge[k] == group) {
                            // With clearMatches false, a large group still yields 2 and loses its
                            // numbers, but its tiles stay on the board.
                            if (clearMatches) {
                                removeCell(k);
                                cellTimers3[k] = 1;
                                // Gives each removed cell a timer start between 0 and 249.
                                cellTimer[k] = absValue(random2.nextInt()) % 250;
                                cellDirty[k] = 1;
                            }
                            cellBadge[k] = 0;
                        }
                        if (cellBadge[k] == lastBadge) {
                            cellBadge[k] = group;
                        }
                    }
                    group--;
                    dropCount--;
                }
            }
        }
        return result;
    }

    /**
     * Keeps typeCounts equal to the number of cells of each ordinary type. Only low bytes below 6
     * are counted. Example: changing a cell from type 2 to 24 lowers typeCounts[2] by one and adds
     * nothing.
     */
    private static void setTileType(int cell, int type) {
        int oldType = cellTypes3[cell] & 255;
        if (oldType < 6) {
            typeCounts[oldType] = typeCounts[oldType] - 1;
        }
        cellTypes3[cell] = type;
        int newType = cellTypes3[cell] & 255;
        if (newType < 6) {
            typeCounts[newType] = typeCounts[newType] + 1;
        }
    }

    private static void drawBoard(Graphics graphics) {
        int rowStart = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < boardCols; col++) {
                int cell = rowStart + col;
                // A displaced tile, or one whose marker no longer matches its type (unless
                // fullRedraw), gets its background redrawn once while cellFrame is 1. Type 26 is
                // skipped.
                if (tileOffsetX[cell] >> 8 != colOffsets2[col] || tileOffsetY[cell] >> 8 != rowOffsets[row] || (cellFreezeTimers[cell] != cellTypes3[cell] && !fullRedraw)) {
                    if (cellFrame[cell] == 1 && cellTypes3[cell] != 26) {
                        drawSceneAt(cell, originX + colOffsets2[col], originY + rowOffsets[row]);
                        cellFrame[cell] = 2;
                    }
                } else if (cellFrame[cell] == 2 || fullRedraw) {
                    int drawX = originX + colOffsets2[col] + 15;
                    int drawY = originY + rowOffsets[row] + 15;
                    int type = cellTypes3[cell] & 255;
                    // The start cell, the target cell, types 22 to 24 and highlighted cells are
                    // left undrawn, except in game state 7, where all of them are drawn.
                    if ((cell != startCell && cell != targetCell && type != 23 && type != 24 && type != 22 && !isHighlighted(cell)) || gameState == 7) {
                        drawCellSprite(graphics, cell, cellTypes3[cell], drawX, drawY, false);
                        cellFrame[cell] = 1;
                    }
                }
            }
            rowStart += 8;
        }
        fullRedraw = false;
    }

    /**
     * True in every game state except 53, 8, 52, 9, 21, and 7 unless screenMode is 2.
     */
    private static boolean closeRecordStore() {
        return (gameState == 53 || (gameState == 7 && screenMode != 2) || gameState == 8 || gameState == 52 || gameState == 9 || gameState == 21) ? false : true;
    }

    /**
     * Each set is loaded only while its field is null, so repeated calls do no work.
     */
    private static void loadSprites() {
        try {
            if (gemImage == null) {
                openArchive("/NEW_MM");
                gemImage = new BitmapFont2();
                // Chunk 0 is decompressed between openArchive and closeArchive, so the archive
                // must stay open until the sprite is built. Frames are then pre-rendered for each
                // palette and caches cleared.
                gemImage.loadFromBytes(decompressChunk(0), 0);
                for (int palette = 0; palette < gemImage.paletteCount; palette++) {
                    gemImage.renderFrameRange(palette, 0, -1, -1);
                }
                gemImage.clearCaches(true);
                closeArchive();
            }
            if (gemAnimImage == null) {
                openArchive("/NEW_MM_ANIM");
                gemAnimImage = new BitmapFont2();
                gemAnimImage.loadFromBytes(decompressChunk(0), 0);
                for (int palette = 0; palette < gemImage.paletteCount; palette++) {
                    gemAnimImage.renderFrameRange(palette, 0, -1, -1);
                }
                gemAnimImage.clearCaches(true);
                closeArchive();
            }
            if (cursorImage == null) {
                openArchive("/STAR_ANIM");
                cursorImage = new BitmapFont2();
                cursorImage.loadFromBytes(decompressChunk(0), 0);
                for (int palette = 0; palette < gemImage.paletteCount; palette++) {
                    cursorImage.renderFrameRange(palette, 0, -1, -1);
                }
                cursorImage.clearCaches(true);
                closeArchive();
            }
        } catch (Exception e) {
        }
    }
}
