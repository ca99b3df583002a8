/*
 * Runs part of an 8-by-8 tile-matching board with 30-pixel cells. It picks colors for refilled
 * cells so that a later swap can form a run of a wanted length, detects when a moving piece
 * crosses a board item, and paints the board screen, its dialog balloon, the side panel and the
 * stage pages. All methods are static and share the class fields. cellTypes3 is the board; the
 * color pickers change it temporarily and restore it before returning. lastKey2 remembers what the
 * panel last drew, so it repaints only on change, and the two scroll methods keep a window of ids
 * in step with a ring of source ids.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Random;

import javax.microedition.androidwrapper.y;
import javax.microedition.androidwrapper.z;

public final class GameBoard extends GameEngine {

    private static int frameCounter2;
    private static boolean animating;
    private static z backgroundImage;
    private static y mainGraphics;
    private static y backGraphics2;
    private static boolean paused4;
    /**
     * Drawn as the last label of the stage page, element 20 of layer 28.
     */
    private static String currentLocale;
    private static int bonusCount;
    private static z fontTop;
    private static int barWidth;
    private static int barRight;
    private static boolean menuClosing;
    private static int iconIndex;
    private static int cellSpacing;
    /**
     * Passed with the balloon text to drawWrappedText in paintBoard.
     */
    private static short[] glyphWidths;
    private static int animStep2;
    private static int animLimit;
    private static int boardX;
    private static int hintOffset;
    private static int boardY;
    private static int charOffset;
    private static int cursorDelta;
    private static int animCounter;
    private static int headerHeight;
    private static int bottomBarHeight;
    private static int barShift;
    private static boolean adsDisabled;
    private static boolean finished;
    private static BitmapFont2 activeFont;
    private static int animFrame3;
    private static int eventTimer;
    private static int frameY;
    private static int frameHeight;
    private static int fieldY;
    private static int fieldX;
    private static int messageX;
    private static int messageY;
    /**
     * One row per board item. tileCodeAt maps offsets 2, 3 and 5 to columns 0, 1 and 3, which
     * checkInfiltration reads as the item's column, row and orientation, with 0 meaning
     * horizontal.
     */
    private static short[][] cellData;
    private static short[][] groupTable;
    /**
     * Indexed by the same item number as cellData. Column 2 holds the entry whose sequence 4 or 5
     * is switched to 6 when a move crosses that item.
     */
    private static SoundMixer[][] entryGrid;
    private static int levelIndex;
    /**
     * Written by decodeLength at elRow - 5, so index 0 belongs to elRow 5.
     */
    private static short[] extraData;
    private static int bonusState;
    private static SoundMixer cursor;
    private static int bonusY;
    private static int originX;
    private static int originY;
    private static int gameMode4;
    private static int cellsCleared;
    /**
     * Last value the side panel painted, shared by its three modes: the bonus index, the number of
     * slots in state 1, or the cleared-cell count. A difference from the current value, or the
     * redraw flag, triggers a repaint.
     */
    private static int lastKey2;
    private static int focusCell;
    /**
     * Page number of the stage screen. Pages 0 to 7 show three entries each, covering entries 0 to
     * 23, and every page from 8 on shows the single entry 24 + (page - 8).
     */
    private static int multiplier;
    private static boolean titleVisible;
    /**
     * Nonzero while paintBoard still has to draw the level frame onto mainGraphics. Every path
     * that draws the frame resets it to 0, so the frame is drawn once per request.
     */
    private static int effectPending;
    private static BitmapFont2[] fontSprites;
    private static BitmapFont2[] sprites;
    private static short[][][] levelData = null;
    private static short[][][] collisionMap = null;
    private static int[] layerIds = null;
    private static BitmapFont2[] tileSprites = null;
    private static byte[] saveBuffer = null;
    private static int cursorIndex3;
    private static int[] itemTypes;
    private static int[][] boardLayout;
    /**
     * Per item type: 0 adds barRight to the x of the activeFont frame, any other value adds it to
     * the y.
     */
    private static int[] barLayouts;
    /**
     * Offsets that move the balloon arrow back and forth horizontally; animIndex cycles through
     * them.
     */
    private static int[] animOffsets;
    private static int animIndex;
    /**
     * Per stage entry. 0 draws the entry locked with text chunk 161; any other value draws its
     * number, its rating and its label.
     */
    private static byte[] byteTable;
    /**
     * Per stage entry. The value modulo 10, plus 1, is appended to text chunk 167, so 23 shows as
     * 4.
     */
    private static short[] reelOffsets;
    private static int stateFrame;
    private static boolean hideTitleOption;
    /**
     * Visible window of ids kept by scrollSlots. Index 0 is never rewritten; indices 1 and up
     * mirror consecutive ring entries of lineBetAmounts.
     */
    private static int[] lineBetIds;
    /**
     * Ring of source ids for scrollSlots. Only indices 1 to length - 1 are read, and index 0 is
     * outside the ring.
     */
    private static int[] lineBetAmounts;
    private static boolean dragging;
    private static int scrollOffsetA;
    private static int scrollOffsetB;
    private static int[] idSetE;
    private static int[] idSetF;
    private static int[] messageTextIds;
    private static boolean goalHidden;
    private static int bonusThreshold;
    /**
     * Read for bonus indices below 15. The high byte is the icon count minus 2, and the low byte
     * picks the icon sprite, 0 to 5, or the shared fallback frame for larger values.
     */
    private static short[] bonusFlags;
    /**
     * The 8-by-8 board in row-major order, index y * 8 + x. Cells are compared on their low 8
     * bits, and type 28 is the kind a vertical item crossing looks for.
     */
    private static int[] cellTypes3;
    private static int[] monsterTypes;
    /**
     * Board cell index (y * 8 + x) of each of the five slots, or -1 when the slot is empty.
     */
    private static int[] slotIds;
    /**
     * Per slot. Only state 1 is counted and drawn by refreshPanel.
     */
    private static byte[] slotState;
    private static SoundMixer mainActor;
    private static SoundMixer[] animalSprites;
    private static boolean busy;
    private static boolean hasSave2;
    private static boolean canRestart;
    private static boolean hasPickup;
    private static boolean fullscreen;
    /**
     * Number of tile colors. The pickers draw from 0 to colorCount - 1 and record tried colors as
     * bits of an int, so (1 << colorCount) - 1 is the full mask; that holds only up to 31 colors.
     */
    private static int colorCount;
    private static int[] animalKinds;
    private static int effectId;
    private static int alertLevel;
    private static Random random2;
    private static boolean showOverlay;

    /**
     * Samples every 30 pixels across the box spanned by the old and new positions, widened by 15
     * on the right and bottom. For each sampled cell it tests every item: a horizontal item is hit
     * when its row matches and the column is on the board, and a vertical item is hit when its
     * column matches and the cell holds type 28. The first hit stops all loops, leaving itemSrch
     * at the hit item. A hit sets busy and bonusState 3. Game mode 10 skips the whole test.
     */
    private static void checkInfiltration(int oldX, int oldY, int newX, int newY) {
        if (gameMode4 != 10) {
            int _minx = oldX < newX ? oldX : newX;

            int _maxtearX = oldX > newX ? oldX : newX;

            // Example: oldX 40 and newX 70 give columns sampled at pixels 40 and 70, cells 1 and
            // 2. The next step, 100, is past the bound of 85.
            int _maxx = _maxtearX + 15;
            int _miny = oldY < newY ? oldY : newY;

            int _maxtearY = oldY > newY ? oldY : newY;
            int _maxy = _maxtearY + 15;

            // scans the covered cells for a crossing item
            boolean invade = false;
            int itemSrch = 0;

            while (!invade && _minx <= _maxx) {
                int x = _minx / 30;

                int _y = _miny;

                while (!invade && _y <= _maxy) {
                    int y = _y / 30;

                    itemSrch = 0;

                    // itemSrch is reset for each cell, so every item is tested against every
                    // sampled cell until the first hit.
                    while (!invade && itemSrch < itemCount()) {
                        short itemIsHorizontal = tileCodeAt(itemSrch, 5);
                        short infiltrationX = tileCodeAt(itemSrch, 2);
                        short infiltrationY = tileCodeAt(itemSrch, 3);

                        // 0 horizontal, otherwise vertical
                        if (itemIsHorizontal == 0) {
                            // Scanning blockIdx over 0 to 7 only checks that the sampled column
                            // lies on the board before comparing the item's row.
                            for (int blockIdx = 0; blockIdx < 8; ++blockIdx) {
                                // is on same row
                                if (blockIdx == x && infiltrationY == y) {
                                    dumpTable("-== _table ==-", cellTypes3);
                                    invade = true;
                                    break;
                                }
                            }
                        } else {
                            // Here blockIdx must equal the sampled row, so rows off the board
                            // never count as a hit.
                            for (int blockIdx = 0; blockIdx < 8; ++blockIdx) {
                                // is on same column
                                if (infiltrationX == x && blockIdx == y &&
                                        (cellTypes3[y * 8 + x] & 0xff) == 28) {
                                    new StringBuffer().append("()()() LastMoveToTarget: ").append(effectId)
                                            .append("; Last CheckInf: ").append(alertLevel)
                                            .append(" ()()() CheckInfiltration Call  oldX: ").append(oldX)
                                            .append("; oldY: ").append(oldY).append("; newX: ").append(newX)
                                            .append("; newY: ").append(newY);
                                    new StringBuffer()
                                            .append("(X)(X)(X)(X)(X)(X)(X)(X)(X)(X)(X)(X)(X) VERTICAL CheckInfiltration TRUE  infiltrationX: ")
                                            .append(infiltrationX).append("; infiltrationY: ").append(blockIdx);
                                    dumpTable("-== _table ==-", cellTypes3);
                                    invade = true;
                                    break;
                                }
                            }
                        }

                        // Leaving before the increment keeps itemSrch on the hit item, which the
                        // code after the loops uses as the index into entryGrid.
                        if (invade) break;

                        ++itemSrch;
                    }

                    _y += 30;
                }

                _minx += 30;
            }

            if (invade) {
                // Only an entry with a mapSource is touched, and only sequences 4 and 5 are
                // switched to 6.
                if (entryGrid[itemSrch][2].mapSource != null) {
                    int tileKind = entryGrid[itemSrch][2].sequence;

                    if (tileKind == 4 || tileKind == 5)
                        entryGrid[itemSrch][2].setSequence(6, 1);
                }

                busy = true;
                bonusState = 3;
            }
        }
    }

    private static void drawBackground(y g) {
        tileSprites[0].drawFrameAt(g, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Repaints the side panel in one of three modes, checked in this order: the bonus-icon bar
     * when hasPickup is set, the slot monsters when fullscreen is set, and otherwise the
     * cleared-cell counter. Each mode compares its value with lastKey2 and draws only when the
     * value changed or redraw is true.
     */
    private static void refreshPanel(boolean redraw) {
        if (hasPickup) {
            // redraw the bonus bar whenever its value changed
            if (bonusY != lastKey2 || redraw) {
                // The three setColorRgb(8, 9, ...) results serve here as a base x, a base y and a
                // height whose half is used to center the icons vertically.
                short cw = setColorRgb(8, 9, 2);
                short ch = setColorRgb(8, 9, 3);
                short ix = setColorRgb(8, 9, 6);

                // Only indices below 15 are read, and a high byte of 0 draws no icons.
                if (bonusY < 15 && bonusFlags[bonusY] >> 8 > 0) {
                    int drawX = bonusFlags[bonusY] >> 8;
                    int barX = drawX + 2;

                    drawX = bonusFlags[bonusY] & 255;

                    int yr = (ix >> 1) - 9;
                    // Centers barX icons, 19 pixels apart, in a five-icon width. Example: a high
                    // byte of 1 gives barX 3, and (5 - 3) * 19 >> 1 = 19 pixels of left margin.
                    int drawBaseX = cw + ((5 - barX) * (8 + 11) >> 1);
                    int drawXY = ch + yr;

                    // Low bytes 0 to 5 pick sprites 27 to 32 with frame 12; any larger value uses
                    // sprites[27] frame 11.
                    if (drawX < 6) {
                        for (yr = 0; yr < barX; ++yr) {
                            sprites[drawX + 27].drawFrameAt(backGraphics2, 12, drawBaseX + yr * 19, drawXY, 0, 0, 0);
                        }
                    } else {
                        for (yr = 0; yr < barX; ++yr) {
                            sprites[27].drawFrameAt(backGraphics2, 11, drawBaseX + yr * 19, drawXY, 0, 0, 0);
                        }
                    }
                }

                lastKey2 = bonusY;
            }
        } else if (fullscreen) {
            // slots in state 1
            int countAtualMap = 0;
            // occupied slots
            int numMonstM = 0;
            // Counts occupied slots for centering and, separately, slots in state 1 for the change
            // test.
            for (int i = 0; i < 5; ++i) {
                if (slotIds[i] != -1) {
                    ++numMonstM;

                    if (slotState[i] == 1) {
                        ++countAtualMap;
                    }
                }
            }

            if (countAtualMap != lastKey2 || redraw) {
                short cw = setColorRgb(8, 9, 2);
                int ch = setColorRgb(8, 9, 3) + 5;
                int ix = 19;

                // Centers the row on the number of occupied slots, but each icon is placed by its
                // slot index i, so empty slots leave gaps.
                int sx = cw + ((5 - numMonstM) * (8 + 11) >> 1);

                for (int i = 0; i < 5; ++i) {
                    if (slotIds[i] != -1 && monsterTypes[i] >= 0 && slotState[i] == 1) {
                        sprites[26].drawFrameAt(backGraphics2, monsterTypes[i], sx + i * ix, ch, 0, 0, 0);

                        // cell column and row on the board
                        int tearColuna = slotIds[i] & 7;
                        // The board is 8 cells wide. Example: slot id 19 gives column 3 (19 & 7)
                        // and row 2 (19 / 8).
                        int tearLinha = slotIds[i] / 8;

                        // offsets to center the frame in its cell
                        int tearXOfs = 30 - sprites[26].getGlyphAdvance(monsterTypes[i]);
                        tearXOfs >>= 1;

                        int tearYOfs = 30 - sprites[26].getGlyphAdvance(monsterTypes[i]);
                        tearYOfs >>= 1;

                        tearColuna = tearColuna * 30 + originX + tearXOfs;
                        tearLinha = tearYOfs + (originY + tearLinha * 30);

                        // The same frame is drawn a second time over the monster's board cell, at
                        // pixel originX + column * 30 plus the inset.
                        sprites[26].drawFrameAt(backGraphics2, monsterTypes[i], tearColuna, tearLinha, 0, 0, 0);
                    }
                }

                lastKey2 = countAtualMap;
            }
        } else if (cellsCleared != lastKey2 || redraw) {
            int cellsClearedPresent = cellsCleared;

            // Only modes 0, 50 and 51 show the live count and record it. Other modes keep showing
            // the last recorded value, with negatives shown as 0, and leave lastKey2 unchanged.
            if (gameMode4 == 0 || gameMode4 == 51 || gameMode4 == 50) {
                lastKey2 = cellsCleared;
            } else {
                cellsClearedPresent = lastKey2 >= 0 ? lastKey2 : 0;
            }

            String cellsClearedPresentAsStr =
                    GameEngine.formatNumber(cellsClearedPresent, 0);

            // The goal is shown as count/threshold only when none of these flags is set.
            if (goalHidden || canRestart || fullscreen || hasPickup || hasSave2) {
                drawTextBox(cellsClearedPresentAsStr, 8, 7, false, 0, 0, false);
            } else {
                drawTextBox(cellsClearedPresentAsStr + "/" +
                        GameEngine.formatNumber(bonusThreshold, 0), 8, 7, false, 0, 0, false);
            }
        }
    }

    /**
     * Picks a color for cell (x, y) that, with one gap in its row or column, lines up
     * neighborsToMatch cells, so a single later move can complete the run. Colors are tried in
     * random order, each once. A color already forming a run longer than 3 is skipped unless it is
     * the last one tried. The board cell is restored on every path. The method returns the first
     * exact fit, otherwise the best color found if its count reached 3, otherwise -1.
     */
    private static int findMatchingTile(int x, int y, int neighborsToMatch) {
        int blockIdx = (y << 3) + x;
        int bestType = -1;
        int bestMatch = 0;
        int usedColorsBitmask = 0;

        while (true) {
            int attemptType = absValue(random2.nextInt()) % colorCount;

            // try each color once until every color was used
            if (((1 << attemptType) & usedColorsBitmask) != 0 && usedColorsBitmask != (1 << colorCount) - 1) {
                continue;
            }
            usedColorsBitmask |= 1 << attemptType;

            // skip colors that already form a run longer than 3 here
            int typeSrch = cellTypes3[blockIdx];
            cellTypes3[blockIdx] = attemptType;
            int runNow = runLength(x, y, -999);
            cellTypes3[blockIdx] = typeSrch;

            if (runNow > 3 && usedColorsBitmask != (1 << colorCount) - 1) {
                continue;
            }

            // temp set the block color
            typeSrch = cellTypes3[blockIdx];
            cellTypes3[blockIdx] = attemptType;

            int horizontalBlockLeftCtr;
            int horizontalBlockRightCtr;

            // row: isVertical 0 allows one gap before the cell, 1 after it
            for (int isVertical = 0; isVertical <= 1; isVertical++) {
                int horizontalPadMatch = 1;
                boolean gapFound = false;

                horizontalBlockLeftCtr = blockIdx - 1;

                for (int columnCtr = x - 1; columnCtr >= 0; columnCtr--) {
                    if ((cellTypes3[horizontalBlockLeftCtr] & 0xff) == (attemptType & 0xff)) {
                        horizontalPadMatch++;
                    } else {
                        if (isVertical != 0 || gapFound) {
                            break;
                        } else {
                            horizontalPadMatch++;

                            gapFound = true;
                        }
                    }

                    horizontalBlockLeftCtr--;
                }

                horizontalBlockRightCtr = blockIdx + 1;

                for (int columnCtr = x + 1; columnCtr < 8; ++columnCtr) {
                    if ((cellTypes3[horizontalBlockRightCtr] & 0xff) == (attemptType & 0xff)) {
                        horizontalPadMatch++;
                    } else {
                        if (isVertical != 1 || gapFound) {
                            break;
                        } else {
                            horizontalPadMatch++;

                            gapFound = true;
                        }
                    }

                    horizontalBlockRightCtr++;
                }

                if (horizontalPadMatch > bestMatch) {
                    bestType = attemptType;
                    bestMatch = horizontalPadMatch;
                }

                // An unbroken run alone never qualifies; the gap must be present, so the fit needs
                // a move to complete it.
                if (gapFound && horizontalPadMatch == neighborsToMatch) {
                    cellTypes3[blockIdx] = typeSrch;

                    return attemptType;
                }
            }

            // column: same check above and below the cell
            for (int isVertical = 0; isVertical <= 1; isVertical++) {
                int verticalPadMatch = 1;
                boolean gapFound = false;

                horizontalBlockLeftCtr = blockIdx - 8;

                for (int columnCtr = y - 1; columnCtr >= 0; columnCtr--) {
                    if ((cellTypes3[horizontalBlockLeftCtr] & 0xff) == (attemptType & 0xff)) {
                        verticalPadMatch++;
                    } else {
                        if (isVertical != 0 || gapFound) {
                            break;
                        } else {
                            verticalPadMatch++;

                            gapFound = true;
                        }
                    }

                    horizontalBlockLeftCtr -= 8;
                }

                horizontalBlockRightCtr = blockIdx + 8;

                for (int columnCtr = y + 1; columnCtr < 8; ++columnCtr) {
                    if ((cellTypes3[horizontalBlockRightCtr] & 0xff) == (attemptType & 0xff)) {
                        verticalPadMatch++;
                    } else {
                        if (isVertical != 1 || gapFound) {
                            break;
                        } else {
                            verticalPadMatch++;

                            gapFound = true;
                        }
                    }

                    horizontalBlockRightCtr += 8;
                }

                if (verticalPadMatch > bestMatch) {
                    bestType = attemptType;
                    bestMatch = verticalPadMatch;
                }

                if (gapFound && verticalPadMatch == neighborsToMatch) {
                    cellTypes3[blockIdx] = typeSrch;

                    return attemptType;
                }
            }

            // restore the initial color
            cellTypes3[blockIdx] = typeSrch;

            // all colors were tried
            if (usedColorsBitmask == (1 << colorCount) - 1) {
                // bestMatch counts the gap cell too, so 3 here means two matching neighbors plus
                // the gap.
                return bestMatch >= 3 ? bestType : -1;
            }
        }
    }

    /**
     * Calls drawSprite with stateFrame and 1 for the main actor and for each of the four animal
     * sprites whose sequence is not -1, then sets the cursor to sequence 3 if it has a mapSource.
     */
    private static void clearStates() {
        drawSprite(mainActor, focusCell, stateFrame, 1);

        for (int k = 0; k < 4; ++k) {
            if (animalSprites[k].sequence != -1) {
                drawSprite(animalSprites[k], animalKinds[k], stateFrame, 1);
            }
        }

        if (cursor.mapSource != null) {
            cursor.setSequence(3, 1);
        }
    }

    private static void decodeLength(int elRow, int macLen) {
        // elRow must be at least 5; macLen is narrowed to short, so values outside the short range
        // wrap.
        extraData[elRow - 5] = (short) macLen;
    }

    private static void drawTileAt(int imgX, int flags, int coluna, int nRot) {
        // Forwards imgX, flags and coluna to drawTile with both trailing arguments fixed at 15.
        drawTile(imgX, flags, coluna, 15, 15);
    }

    /**
     * Fills layer 28 for the current page and then draws it. For each entry, byteTable selects a
     * locked look (cell values 0 and label chunk 161) or an open look (entry number, rating level
     * and chunk 167 with a 1-to-10 number). The cells are set before drawLayers so the layer draws
     * with the new values.
     */
    private static void drawStageInfo(y g) {
        // three entries per page below 8, a single entry from 8 on
        int _loop_encont;
        if (multiplier < 8) {
            // Example: page 2 covers entries 6, 7 and 8, shown in cells 6 to 8 and 9 to 11.
            _loop_encont = multiplier * 3;

            for (int _q = 0; _q < 3; ++_q) {
                if (byteTable[_loop_encont + _q] == 0) {
                    setPageCell(28, _q + 6, 6, 0);
                    setPageCell(28, _q + 9, 10, 0);
                } else {
                    setPageCell(28, _q + 6, 6, _loop_encont + 1 + _q);
                    setPageCell(28, _q + 9, 10, 1);

                    setPageCell(28, _q + 9, 6, getRatingLevel(_loop_encont + _q));
                }
            }
        } else {
            // A single-entry page hides cells 9 and 11 and uses only the middle cells 7 and 10.
            setPageCell(28, 9, 10, 0);
            setPageCell(28, 11, 10, 0);

            // Example: page 9 shows entry 25.
            _loop_encont = (multiplier - 8) + 24;

            if (byteTable[_loop_encont] == 0) {
                setPageCell(28, 7, 6, 0);
                setPageCell(28, 10, 10, 0);
            } else {
                setPageCell(28, 7, 6, _loop_encont + 1);
                setPageCell(28, 10, 10, 1);

                setPageCell(28, 10, 6, getRatingLevel(_loop_encont));
            }
        }

        drawBackground(g);

        drawMessageWithFlags(g, frameY, frameHeight, false, null, 1);

        new StringBuffer().append(" _frameY======").append(frameY).append("_frameHeight===").append(frameHeight).toString();

        drawLayers(28, true, 0, 0);

        if (multiplier < 8) {
            for (int q = 0; q < 3; ++q) {
                drawLayerSprite(28, q + 6, true, 0, 0);
            }

            for (int i = 0; i < 3; ++i) {
                if (byteTable[_loop_encont + i] == 0) {
                    // Locked labels use elements 17 to 19 and open labels 14 to 16, so each state
                    // has its own text slot.
                    drawLabel(releaseChunk(161), 28, i + 17, true);
                } else {
                    int tenWonders = reelOffsets[_loop_encont + i] % 10;
                    drawLabel(new StringBuffer().append(releaseChunk(167)).append(tenWonders + 1).toString(), 28, i + 14, true);
                }
            }
        } else {
            drawLayerSprite(28, 7, true, 0, 0);

            if (byteTable[_loop_encont] == 0) {
                drawLabel(releaseChunk(161), 28, 18, true);
            } else {
                int tenWonders = reelOffsets[_loop_encont] % 10;
                drawLabel(new StringBuffer().append(releaseChunk(167)).append(tenWonders + 1).toString(), 28, 15, true);
            }
        }

        drawLabel(currentLocale, 28, 20, true);
    }

    /**
     * Shifts the lineBetIds window one step through the lineBetAmounts ring, whose entries are
     * indices 1 to L - 1, where L is its length. After each call the window shows ring entries
     * starting at scrollOffsetA. updateScrollSlot receives the old and new id of each slot before
     * the slot is overwritten.
     */
    private static void scrollSlots(boolean toLeft) {
        if (toLeft) {
            int pos = scrollOffsetA + lineBetIds.length - 2;

            int att = lineBetIds.length - 1;

            for (; pos >= scrollOffsetA; --pos, --att) {
                // pos % (L - 1) + 1 keeps the source index within 1 to L - 1. Example: L = 5,
                // three visible slots, offset 1: slots 3, 2 and 1 take ring entries 4, 3 and 2,
                // then the offset becomes 2.
                updateScrollSlot(lineBetIds[att], lineBetAmounts[Math.abs(pos % (lineBetAmounts.length - 1) + 1)]);

                lineBetIds[att] = lineBetAmounts[Math.abs(pos % (lineBetAmounts.length - 1) + 1)];
            }

            // wraps the start index
            if (scrollOffsetA == lineBetAmounts.length - 1) {
                scrollOffsetA = 1;
            } else {
                ++scrollOffsetA;
            }
        } else {
            int pos2;
            for (int pos = scrollOffsetA, att = 1; pos < scrollOffsetA + lineBetIds.length - 1; pos++, att++) {
                int _pos3 = pos % (lineBetAmounts.length - 1);
                // Maps a position onto the entry before it in the ring: remainders 2 and up step
                // back by 1, remainder 1 wraps to L - 1 and remainder 0 to L - 2. Example: L = 5,
                // offset 2 fills the slots with ring entries 1, 2 and 3, then the offset becomes
                // 1.
                if (_pos3 <= 1) {
                    pos2 = pos % (lineBetAmounts.length - 1) + lineBetAmounts.length - 2;
                    updateScrollSlot(lineBetIds[att], lineBetAmounts[pos2]);
                    lineBetIds[att] = lineBetAmounts[pos2];
                } else {
                    pos2 = pos % (lineBetAmounts.length - 1);
                    updateScrollSlot(lineBetIds[att], lineBetAmounts[Math.abs(pos2 - 1)]);
                    lineBetIds[att] = lineBetAmounts[Math.abs(pos2 - 1)];
                }
            }

            // wraps the start index
            if (scrollOffsetA == 1) {
                scrollOffsetA = lineBetAmounts.length - 1;
            } else {
                --scrollOffsetA;
            }
        }
    }

    // picks a color for the cell that lets a swap nearby form a run of the wanted length
    private static int findMatchingTileAlt(int x, int y, int neighborsToMatch) {
        // Tried colors are again kept in a bit mask, and the board cell is restored after every
        // temporary placement.
        int blockIdx = (y << 3) + x;

        int bestType = 0;
        int usedColorsBitmask = 0;
        int bestMatch = 0;

        while (true) {
            int attemptType = absValue(random2.nextInt()) % colorCount;

            // try each color once until every color was used
            if (((1 << attemptType) & usedColorsBitmask) != 0 && usedColorsBitmask != (1 << colorCount) - 1) {
                continue;
            }
            usedColorsBitmask |= 1 << attemptType;

            // temp set the block color
            int typeSrch = cellTypes3[blockIdx];
            cellTypes3[blockIdx] = attemptType;

            int matchSurroundingsTries = runLength(x, y, -999);

            cellTypes3[blockIdx] = typeSrch;

            // Colors that already make a run of 2 or more at this cell are skipped unless they are
            // the last ones tried, so the new cell does not match on its own.
            if (matchSurroundingsTries >= 2 && usedColorsBitmask != (1 << colorCount) - 1) {
                continue;
            }

            // Columns are clamped to the board, while rows are bounded by the check inside the
            // loop. Example: neighborsToMatch 4 and x 1 give columns -1 to 2 around x, that is,
            // board columns 0 to 3.
            int minXrange = (neighborsToMatch - 2 < 8 - x) ? neighborsToMatch - 2 : (8 - x) - 1;
            int minX = (neighborsToMatch - 2 <= x) ? -(neighborsToMatch - 2) : -x;
            int minY = -(neighborsToMatch - 2);
            int maxY = neighborsToMatch - 2;

            int matchCountThis = 0;

            for (int scanX = minX; scanX <= minXrange; scanX++) {
                for (int scanY = minY; scanY <= maxY; scanY++) {
                    // only cells on the same row or column
                    if (scanY + y >= 0 && scanY + y < 8 && scanX != scanY &&
                            (scanX == 0 || scanY == 0)) {
                        typeSrch = cellTypes3[blockIdx];
                        cellTypes3[blockIdx] = attemptType;

                        // The new color stays in place while countMatchesAround tests swaps around
                        // the nearby cell, then is undone.
                        matchCountThis = countMatchesAround(x + scanX, y + scanY, attemptType);
                        cellTypes3[blockIdx] = typeSrch;

                        if (matchCountThis == neighborsToMatch) {
                            break;
                        }
                    }
                }

                if (matchCountThis == neighborsToMatch) {
                    break;
                }
            }

            if (matchCountThis > bestMatch) {
                bestMatch = matchCountThis;
                bestType = attemptType;
            }

            if (matchCountThis == neighborsToMatch || usedColorsBitmask == (1 << colorCount) - 1) {
                // Returns the color as soon as one gives exactly neighborsToMatch. After the last
                // color it returns the best one only if its count reached 3, otherwise -1.
                return matchCountThis == neighborsToMatch ? attemptType : bestMatch >= 3 ? bestType : -1;
            }
        }
    }

    private static short decodeBitTree(int bpos, int plass) {
        // plass is 1-based: plass 1 reads column 0.
        return groupTable[bpos][plass - 1];
    }

    private static void loadChunkSizes() {
        // Passes fontTop with position 0, 0 and the value 20 to the shared GameEngine.graphics.
        GameEngine.graphics.a(fontTop, 0, 0, 20);
    }

    /**
     * Stores mlat in frameCounter2, marks animating, and sets eventTimer to -1.
     */
    private static void mapKey(int mlat) {
        frameCounter2 = mlat;

        animating = true;
        eventTimer = -1;
    }

    /**
     * Paints one frame. The title screen comes first; a finished board paints nothing. Otherwise a
     * pending level frame is drawn once onto mainGraphics. In the normal mode the method then
     * draws the background, the bar image, the dialog balloon with its typed text and the continue
     * arrow, the header and footer bars and the menu. In the adsDisabled mode the static screen is
     * drawn once and paintScreen runs on every frame.
     */
    private static void paintBoard(y g) {
        if (titleVisible) {
            drawTitle(g);
        } else if (finished) return;
        else {
            // The first two checks clear effectPending, so the overlay path below runs only when
            // neither menuClosing nor adsDisabled is set.
            if (menuClosing && effectPending != 0) {
                effectPending = 0;
                tileSprites[itemTypes[levelIndex] + 1].drawFrameAt(mainGraphics, 1, 0, 0, 0, 0, 0);
            }

            if (adsDisabled && effectPending != 0) {
                effectPending = 0;
                tileSprites[itemTypes[levelIndex] + 1].drawFrameAt(mainGraphics, 1, 0, 0, 0, 0, 0);
            }

            if (effectPending != 0) {
                showOverlay = true;

                effectPending = 0;
                tileSprites[itemTypes[levelIndex] + 1].drawFrameAt(mainGraphics, 1, 0, 0, 0, 0, 0);
                // Shifts bind looser than +, so the y is (boardY + 2 * rowHeight) >> 1. Example:
                // boardY 100 and row height 12 give 62.
                drawMessageWithFlags(mainGraphics, boardX - 10,
                        boardY + fontSprites[0].getRowHeight() * 2 >> 1,
                        false, null, 64);
                drawMessageWithFlags(mainGraphics, boardX - 10,
                        boardY + fontSprites[0].getRowHeight() * 2 >> 1,
                        false, null, 128);

                drawLayers(26, true, 0, 0);
            }

            if (!adsDisabled) {
                g.a(backgroundImage, 0, 0, 0);

                if (activeFont != null) {
                    // The activeFont frame is drawn between two g.d calls: the first covers y 24
                    // with height gameHeight - 30, and the second covers the whole screen again.
                    g.d(0, 24, DisplayConstants.gameWidth, DisplayConstants.gameHeight - 30);

                    if (barLayouts[itemTypes[levelIndex]] == 0) {
                        activeFont.drawFrameAt(g, 0, barWidth + barRight, bonusCount, 0, 0, 0);
                    } else {
                        activeFont.drawFrameAt(g, 0, barWidth, bonusCount + barRight, 0, 0, 0);
                    }

                    g.d(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
                }

                if (!menuClosing && !adsDisabled) {
                    drawMessageWithFlags(g,
                            boardX + (boardY + fontSprites[0].getRowHeight() * 2 >> 1) - 10,
                            boardY + fontSprites[0].getRowHeight() * 2 >> 1,
                            false, null, 64);

                    drawMessageWithFlags(g,
                            boardX + (boardY + fontSprites[0].getRowHeight() * 2 >> 1) - 10,
                            boardY + fontSprites[0].getRowHeight() * 2 >> 1,
                            false, null, 256);

                    // balloon
                    drawMessageWithFlags(g, boardX - 10,
                            boardY + fontSprites[0].getRowHeight() * 2,
                            false, null, 2);

                    // text in the balloon
                    fontSprites[0].drawWrappedText(g, releaseChunk(cellSpacing), glyphWidths,
                            charOffset, boardX + (boardY >> 1) - 10, animStep2, 3, 6, animCounter);

                    // arrow after the end of the text
                    if (animCounter >= cursorDelta && !menuClosing) {
                        fieldX = boardX - 10;
                        fieldY = boardY + fontSprites[0].getRowHeight() * 2;

                        drawBlinkingLabel();

                        if (animStep2 + 3 < animLimit) {
                            sprites[2].drawFrameAt(g, 0,
                                    hintOffset + 10 + animOffsets[animIndex], boardX + (boardY >> 1) + 8, 0, 0, 0);

                            // The arrow offset advances only on two of every four values of
                            // animFrame3, which slows its movement.
                            if ((animFrame3 & 3) < 2) {
                                animIndex = ++animIndex % animOffsets.length;
                            }
                        }
                    }
                }

                // The header and footer bars are moved outward by barShift, the header up and the
                // footer down.
                g.c(0, -barShift, DisplayConstants.gameWidth, headerHeight);
                g.c(0, DisplayConstants.gameHeight - bottomBarHeight + barShift, DisplayConstants.gameWidth, bottomBarHeight);

                drawMenuItems();
            } else {
                // The static screen is repainted only on the first frame after paused4 is cleared,
                // or on every frame while dragging. Setting paused4 afterwards keeps later frames
                // from repainting it.
                if (!paused4 || dragging) {
                    g.a(backgroundImage, 0, 0, 0);

                    if (activeFont != null) {
                        g.d(0, 24, DisplayConstants.gameWidth, DisplayConstants.gameHeight - 30);

                        if (barLayouts[itemTypes[levelIndex]] == 0) {
                            activeFont.drawFrameAt(g, 0, barWidth + barRight, bonusCount, 0, 0, 0);
                        } else {
                            activeFont.drawFrameAt(g, 0, barWidth, bonusCount + barRight, 0, 0, 0);
                        }

                        g.d(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
                    }

                    // The message text is shown only when messageTextIds[0] is not -1 and
                    // hideTitleOption is false; otherwise only the frame is drawn.
                    if (messageTextIds[0] == -1) {
                        drawMessageWithFlags(g, messageX, messageY, false, null, 1);
                    } else if (hideTitleOption) {
                        drawMessageWithFlags(g, messageX, messageY, false, null, 1);
                    } else {
                        drawMessageWithFlags(g, messageX, messageY, true, releaseChunk(messageTextIds[0]), 1);
                    }

                    paused4 = true;

                    g.c(0, -barShift, DisplayConstants.gameWidth, headerHeight);
                    g.c(0, DisplayConstants.gameHeight - bottomBarHeight + barShift, DisplayConstants.gameWidth, bottomBarHeight);

                    drawMenuItems();
                }

                paintScreen(g);
            }
        }
    }

    /**
     * Same window shift as scrollSlots, applied to the idSetE window, the idSetF ring and
     * scrollOffsetB, with the same index formulas and wrapping.
     */
    private static void scrollSlotsAlt(boolean toLeft) {
        if (toLeft) {
            int pos = scrollOffsetB + idSetE.length - 2;
            int att = idSetE.length - 1;

            for (; pos >= scrollOffsetB; --pos, --att) {
                updateScrollSlot(idSetE[att], idSetF[Math.abs(pos % (idSetF.length - 1) + 1)]);
                idSetE[att] = idSetF[Math.abs(pos % (idSetF.length - 1) + 1)];
            }

            // wraps the start index
            if (scrollOffsetB == idSetF.length - 1) {
                scrollOffsetB = 1;
            } else {
                ++scrollOffsetB;
            }
        } else {
            int pos2;
            for (int pos = scrollOffsetB, att = 1; pos < scrollOffsetB + idSetE.length - 1; pos++, att++) {
                int _pos3 = pos % (idSetF.length - 1);
                if (_pos3 <= 1) {
                    pos2 = pos % (idSetF.length - 1) + idSetF.length - 2;
                    updateScrollSlot(idSetE[att], idSetF[pos2]);
                    idSetE[att] = idSetF[pos2];
                } else {
                    pos2 = pos % (idSetF.length - 1);
                    updateScrollSlot(idSetE[att], idSetF[Math.abs(pos2 - 1)]);
                    idSetE[att] = idSetF[Math.abs(pos2 - 1)];
                }
            }

            // wraps the start index
            if (scrollOffsetB == 1) {
                scrollOffsetB = idSetF.length - 1;
            } else {
                --scrollOffsetB;
            }
        }
    }

    // longest run reachable by swapping the cell with one of its orthogonal neighbours
    private static int countMatchesAround(int x, int y, int src) {
        // Compares on low 8 bits. With src -1 every neighbor is tried; otherwise only swaps where
        // either cell already has type src. Returns 0 when no swap qualifies.
        int blockIdx = y * 8 + x;
        int r1 = 0;

        for (int scanX = -1; scanX <= 1; scanX++) {
            if (x + scanX >= 0 && x + scanX < 8) {
                for (int scanY = -1; scanY <= 1; scanY++) {
                    // inside the board and not diagonal
                    if (y + scanY >= 0 && y + scanY < 8 && absValue(scanX) != absValue(scanY)) {
                        int targetIdx = x + scanX + (y + scanY << 3);
                        int typeSrc = cellTypes3[blockIdx];
                        int typeTgt = cellTypes3[targetIdx];

                        if (src == -1 || (typeTgt & 0xff) == (src & 0xff) || (typeSrc & 0xff) == (src & 0xff)) {
                            // swap the two cells
                            cellTypes3[blockIdx] = typeTgt;
                            cellTypes3[targetIdx] = typeSrc;

                            // Both positions are measured because the swap can complete a run
                            // through either cell.
                            int matchNum = runLength(x, y, -999);

                            if (matchNum > r1) r1 = matchNum;

                            matchNum = runLength(x + scanX, y + scanY, -999);

                            if (matchNum > r1) r1 = matchNum;

                            // restore the order
                            cellTypes3[blockIdx] = typeSrc;
                            cellTypes3[targetIdx] = typeTgt;
                        }
                    }
                }
            }
        }

        return r1;
    }

    private static short tileCodeAt(int groupIndex, int vOff) {
        // vOff starts at 2, so offsets 2, 3 and 5 read columns 0, 1 and 3.
        return cellData[groupIndex][vOff - 2];
    }

    private static void closeStream() {
        // Replaces the 47-entry level tables, dropping any arrays held before. Every layerIds
        // entry starts at frameCount - 1.
        levelData = new short[47][][];
        collisionMap = new short[47][][];
        layerIds = new int[47];

        for (int i = 0; i < 47; ++i) {
            levelData[i] = null;
            collisionMap[i] = null;
            layerIds[i] = frameCount - 1;
        }

        // The 34 sprite slots start empty, next to a new 34-byte saveBuffer.
        tileSprites = new BitmapFont2[34];
        saveBuffer = new byte[34];

        for (int i = 0; i < 34; ++i) {
            tileSprites[i] = null;
        }
    }
}
