/*
 * Lays out option menus and moves tiles on an 8-column board, all through static fields shared
 * with the rest of the engine. showOptionMenu measures an option-id array against sprite 27's
 * frames, positions a box and a row per option, starts an effect for each row and sets button and
 * tile flags for the menu it recognises by array identity. slideTile swaps two neighbouring cells
 * and normalises type-24 tiles. tryActivateTile resets the per-cell dirty marks and counters
 * before a cascade search. Menus are chained: the array shown last is remembered and affects how
 * the next one is built.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

public final class GameBoard extends GameEngine {

    private static boolean soundOn;
    private static int anchorX;
    private static short[] glyphWidths;
    private static int messageX;
    private static int messageY;
    private static int optionSpacing;
    private static int menuContentY;
    private static int menuBoxHeight;
    private static int menuBoxWidth;
    private static int levelIndex;
    private static int gameMode4;
    private static int cascadeCount;
    private static int cellStepY;
    private static boolean showOverlay;
    private static int effectPending;
    private static BitmapFont2[] fontSprites;
    private static int screenMode;
    private static short[][][] levelData = null;
    private static BitmapFont2[] tileSprites = null;
    private static int bestScore;
    private static int[] valueTable;
    private static boolean autoPlay;
    private static boolean isGameOver;
    private static boolean hideTitleOption;
    private static boolean isCashOut;
    private static boolean bonusActive;
    private static int lastKey3;
    private static int menuPaddedHeight;
    private static int lineHeight;
    private static int menuFlags;
    private static boolean isConfirmed;
    private static int[] lineBetIds;
    private static boolean adsFlag;
    private static boolean adsReady;
    private static int[] idSetB;
    private static int[] idSetC;
    private static int[] idSetE;
    private static int[] idSetG;
    private static int[] idSetH;
    private static int[] idSetI;
    private static int[] idSetL;
    private static int[] idSetM;
    private static int[] idSetN;
    private static int[] idSetO;
    private static int[] idSetP;
    private static int[] idSetQ;
    private static int[] idSetR;
    private static int[] idSetS;
    private static int[] idSetT;
    private static int[] idSetU;
    private static int[] idSetW;
    private static int[] idSetX;
    private static int[] messageTextIds;
    private static int[] optsLast;
    private static int currentScreen;
    private static byte[] cellRevealed;
    private static int textMode;
    private static int boardCols;
    private static int boardRows;
    private static int[] cellTypes3;
    private static int[] cellDirty;
    private static byte[] cellAlpha;
    private static byte[] cellCount3;
    private static boolean flagLeft;
    private static boolean flagRight;
    private static int[] tileOffsetX;
    private static int[] tileOffsetY;
    private static int[] textBounds;
    private static boolean hasExtraOption;
    private static int menuVariant;
    private static boolean flagTop;
    private static boolean flagTopAlt;
    private static boolean adRewardA;
    private static boolean soundOn2;

    /**
     * Menus are told apart by reference comparison against the idSet arrays, so callers must pass
     * the stored array itself, not a copy. options[0] is the title id (-1 for none) and
     * options[1..] are the row ids, where a negative id still takes a row but shows nothing.
     */
    private static void showOptionMenu(int[] options, int centerY, int areaHeight) {
        showOverlay = false;
        resetTimer2();
        // With textMode 0 the idSetC request is swapped for idSetB, and isConfirmed records which
        // of the two was used.
        if (options == idSetC && textMode == 0) {
            options = idSetB;
            isConfirmed = true;
        } else if (options == idSetC) {
            isConfirmed = false;
        }
        menuPaddedHeight = 0;
        lineHeight = 0;
        // A header text is present only when lastKey3 is not -1. Its height is two line heights of
        // padding plus the first entry of the wrapped result times the line height, e.g. line
        // height 12 and a value of 3 give 24 + 36 = 60.
        if (lastKey3 != -1) {
            glyphWidths = fontSprites[0].wrapText(releaseChunk(lastKey3), GameConfig.screenWidth * 7 / 8, false);
            lineHeight = fontSprites[0].getLineHeight();
            menuPaddedHeight = lineHeight * 2 + glyphWidths[0] * fontSprites[0].getLineHeight();
        }
        menuFlags = 8;
        if (isCashOut) {
            menuFlags |= 16;
        }
        optionSpacing = areaHeight;
        int length = options.length;
        int visibleCount = options.length;
        // The main menus can gain rows for options 73 and 382 and lose one while cellRevealed[0]
        // is not 2, matching the rows skipped in the placement loop below.
        if (options == idSetC || options == idSetB) {
            if (ScreenRenderer.isOption73Enabled()) {
                visibleCount++;
            }
            if (ScreenRenderer.isOption382Enabled()) {
                visibleCount++;
            }
            new StringBuffer().append("numOptions:").append(visibleCount);
        }
        if ((options == idSetC || options == idSetB) && cellRevealed[0] != 2) {
            visibleCount--;
        }
        new StringBuffer().append("numOptions:").append(visibleCount);
        // This first pass only measures: messageX takes the top of the first row's frame and
        // messageY the distance from there to the bottom of the last row. Both passes are skipped
        // entirely when screenMode is 4 and currentScreen is 2.
        if (screenMode != 4 || currentScreen != 2) {
            int yOffset = 0;
            for (int i = 1; i < visibleCount; i++) {
                // Indexes past the array length come from the extra rows counted above and are
                // treated as present.
                if (i >= length || options[i] >= 0) {
                    new StringBuffer().append("Opc ").append(i).append("...");
                    if (options == idSetC || options == idSetB) {
                        if (i == 1) {
                            tileSprites[27].getFrameRect(textBounds, 1, 0, yOffset, 0, false);
                            messageX = textBounds[1];
                        }
                    } else if (i == 1) {
                        tileSprites[27].getFrameRect(textBounds, 1, 0, yOffset, 0, false);
                        messageX = textBounds[1];
                    }
                    if (i == visibleCount - 1) {
                        tileSprites[27].getFrameRect(textBounds, 1, 0, yOffset, 0, false);
                        messageY = textBounds[3] - messageX;
                    }
                }
                // The offset advances for every index, including negative ids, so row positions
                // stay on a fixed pitch of optionSpacing.
                yOffset= optionSpacing + yOffset;
            }
        }
        boolean showTitle;
        if (!hideTitleOption && options[0] != -1) {
            showTitle = true;
        } else {
            showTitle = false;
        }
        new StringBuffer().append("menuContentMiddleY:").append(centerY).append("   menuOpcs[0]:").append(options[0]);
        int menuY;
        // The title shifts the content centre through alignText only when bonusActive is also set.
        if (bonusActive && showTitle) {
            menuY = alignText(centerY - (messageY >> 1), messageY, showTitle, menuFlags);
        } else {
            menuY = centerY;
        }
        new StringBuffer().append("menuContentMiddleY:").append(menuY);
        // Centres the rows around menuY, e.g. menuY 160, padded height 60, five visible entries
        // and spacing 30 give 160 + 30 - 45 = 145 for the first row.
        menuContentY = menuY + (menuPaddedHeight >> 1) - (visibleCount - 2) * optionSpacing / 2;
        new StringBuffer().append("_menuBoxHeight:").append(messageY);
        // messageY becomes the full box height including the header and 10 pixels, and messageX is
        // reused as the box top, centred on centerY rather than on the adjusted menuY.
        messageY += menuPaddedHeight + 10;
        new StringBuffer().append("_menuBoxHeight:").append(messageY);
        messageX = centerY - messageY / 2;
        new StringBuffer().append("_menuBoxY:").append(messageX);
        tileSprites[27].getFrameRect(textBounds, 0, 0, 0, 0, false);
        // Each row box is frame 0 of sprite 27 grown by 14, seven pixels per side.
        menuBoxWidth = textBounds[2] - textBounds[0] + 14;
        menuBoxHeight = textBounds[3] - textBounds[1] + 14;
        int slack = areaHeight - (textBounds[3] - textBounds[1]);
        // If the row pitch leaves less than seven pixels above and below, the box height is capped
        // to areaHeight, e.g. pitch 30 and frame height 20 give slack 10, so height 30 instead of
        // 34.
        if (slack / 2 < 7) {
            menuBoxHeight = slack + (textBounds[3] - textBounds[1]);
        }
        // For these sub-menus the previous items are compacted, but only once a previous menu
        // exists. Every other menu clears the item list before rows are added.
        if (options == idSetP || options == idSetO || options == idSetQ || options == idSetR || options == idSetS || options == idSetU || options == idSetT || options == idSetW || options == idSetL || options == idSetM || options == idSetN) {
            if (optsLast != null) {
                compactMenuItems();
            }
        } else 
        {
            clearMenuItems();
        }
        int optionY = menuContentY;
        if (options == idSetL) {
            new StringBuffer().append("numBaseOptions").append(length).toString();
        }
        if (screenMode != 4 || currentScreen != 2) {
            // This pass places the rows. The continue for hidden options also skips the pitch
            // increment, which is why they leave no gap.
            for (int i = 1; i < length; i++) {
                if (options[i] >= 0) {
                    // hidden options take no row
                    if (options[i] == 130 && cellRevealed[0] != 2 || options[i] == 382 && !ScreenRenderer.isOption382Enabled() || options[i] == 73 && !ScreenRenderer.isOption73Enabled()) {
                        continue;
                    }
                    if (options != idSetC && options != idSetB || i != 1) {
                        // Each row starts an effect centred horizontally at optionY, sized to the
                        // row box and tied to sprite 27.
                        startEffect(options[i], GameConfig.screenWidth >> 1, optionY, menuBoxWidth, menuBoxHeight, 27, 0);
                        new StringBuffer().append("454545454545454544545:::::").append(i).toString();
                        if (i == 1) {
                            tileSprites[27].getFrameRect(textBounds, 0, 0, optionY, 0, false);
                        }
                    } 
                    else 
                    {
                        startEffect(options[i], GameConfig.screenWidth >> 1, optionY, menuBoxWidth, menuBoxHeight, 27, 0);
                        tileSprites[27].getFrameRect(textBounds, 0, 0, optionY, 0, false);
                    }
                    if (i == options.length - 1) {
                        tileSprites[27].getFrameRect(textBounds, 0, 0, optionY, 0, false);
                    }
                }
                optionY = optionSpacing + optionY;
            }
        }
        // After game over no effect is left pending.
        if (isGameOver) {
            effectPending = -1;
        }
        if (options == idSetC || options == idSetB) {
            if (cellRevealed[0] == 0) {
                setCellFlag(130, 2, true);
            }
        } else if (options == idSetX) {
            // Every tenth level, e.g. levelIndex 9, swaps the button id from 175 to 130. Otherwise
            // the flag is set only while the next level's entry in cellRevealed is still 0.
            if ((levelIndex + 1) % 10 == 0) {
                setTouchButtonId(175, 130);
            } else if (cellRevealed[levelIndex + 1] == 0) {
                setCellFlag(175, 2, true);
            }
        }
        if ((options == idSetP) && (gameMode4 == 51 || gameMode4 == 46 || gameMode4 == 7)) {
            setCellFlag(36, 2, true);
        }
        // The settings-style menus pick alternate ids for their toggle buttons from the current
        // boolean states. Each flag pair chooses at most one replacement.
        if (options == idSetE || options == idSetO || options == idSetL) {
            setCellFlag(18, 32, true);
            setCellFlag(20, 32, true);
            setCellFlag(16, 32, true);
            if (!adRewardA) {
                setTouchButtonId(18, 19);
            }
            if (!soundOn2) {
                setTouchButtonId(20, 21);
            }
            if (!flagTop) {
                setTouchButtonId(22, 23);
            } else if (!flagTopAlt) {
                setTouchButtonId(22, 24);
            }
            if (flagLeft && !flagRight) {
                setTouchButtonId(128, 127);
            } else if (!flagLeft && flagRight) {
                setTouchButtonId(128, 126);
            }
            if (menuVariant == 1) {
                setTouchButtonId(25, 27);
            }
            if (hasExtraOption) {
                setTouchButtonId(28, 29);
            }
        }
        if (!autoPlay) {
            setCellFlag(73, 16, true);
        }
        if (options == idSetP) {
            drawTileAt(65541, 11, 4, 15);
        } else if (options == idSetL) {
            drawTileAt(65541, 11, 5, 15);
        } else if (options == idSetC || options == idSetB) {
            drawTileAt(65539, 2, 0, 15);
            drawTileAt(65540, 2, 7, 15);
            drawTileAt(65549, 2, 5, 15);
            drawTileAt(65550, 2, 6, 15);
        } else if (options == idSetE) {
            drawTileAt(65541, 4, 1, 15);
            drawTileAt(65537, 4, 3, 15);
            drawTileAt(65538, 4, 4, 15);
        } else if (options == idSetO) {
            drawTileAt(65541, 4, 1, 15);
        } else if (options == idSetH) {
            drawTileAt(65541, 18, 10, 15);
        } else if (options == idSetI) {
            drawTileAt(65541, 19, 13, 15);
        } else if (options == idSetG) {
            drawTileAt(65541, 32, 1, 15);
        } else if (options == lineBetIds) {
            drawTileAt(65537, 45, 2, 15);
            drawTileAt(65538, 45, 3, 15);
            if (!adsReady || adsFlag) {
                drawTileAt(65541, 45, 1, 15);
            }
        }
        // The previous array is saved before the new one is stored, so on the next call optsLast
        // is non-null and holds this menu.
        optsLast = messageTextIds;
        messageTextIds = options;
    }

    /**
     * The mode argument is ignored. The result reads entry 44 of levelData, which must already be
     * loaded since the field starts out null.
     */
    private static boolean isFlagSet(int mode, int x, int y) {
        return levelData[44][x][y] == 1;
    }

    /**
     * Cells are indexed as row * 8 + col, so a step left or right is ±1 and up or down is ±8.
     * Moves are refused at the boardCols and boardRows edges or when the neighbour fails
     * isNotTile26. An unknown direction leaves other equal to index, so the swap does nothing and
     * the method still returns true.
     */
    private static boolean slideTile(int dir, int col, int row, boolean animate) {
        int index = (row << 3) + col;
        int current = cellTypes3[index];
        int other;
        switch(dir) {
            case 1: // left
                if (col == 0) return false;
                other = index - 1;
                if (!isNotTile26(cellTypes3[other])) return false;
                // When animating, the two cells get equal and opposite offsets so each is drawn
                // from its old position.
                if (animate) { tileOffsetX[index] -= 0x1e00; tileOffsetX[other] += 0x1e00; }
                break;
            case 2: // right
                if (col == boardCols - 1) return false;
                other = index + 1;
                if (!isNotTile26(cellTypes3[other])) return false;
                if (animate) { tileOffsetX[index] += 0x1e00; tileOffsetX[other] -= 0x1e00; }
                break;
            case 3: // up
                if (row == 0) return false;
                other = index - 8;
                if (!isNotTile26(cellTypes3[other])) return false;
                if (animate) { tileOffsetY[index] -= 0x1e00; tileOffsetY[other] += 0x1e00; }
                break;
            case 4: // down
                if (row == boardRows - 1) return false;
                other = index + 8;
                if (!isNotTile26(cellTypes3[other])) return false;
                if (animate) { tileOffsetY[index] += 0x1e00; tileOffsetY[other] -= 0x1e00; }
                break;
            default: other = index; break;
        }
        cellTypes3[index] = cellTypes3[other];
        cellTypes3[other] = current;
        if (animate) {
            // cellCount3 follows the tiles only on animated moves. Unanimated swaps leave the
            // counts in place.
            byte temp = cellCount3[index]; cellCount3[index] = cellCount3[other]; cellCount3[other] = temp;
        }
        // A cell whose low byte is 24 becomes exactly 22 when bit 17 is set. Otherwise the low
        // bits change from 24 to 23 and the higher bits are kept, e.g. 0x18 becomes 0x17.
        if ((cellTypes3[index] & 0xFF) == 24) {
            if ((cellTypes3[index] & 1 << 17) != 0) cellTypes3[index] = 22;
            else cellTypes3[index] = cellTypes3[index] ^ 24 | 23;
        }
        if ((cellTypes3[other] & 0xFF) == 24) {
            if ((cellTypes3[other] & 1 << 17) != 0) cellTypes3[other] = 22;
            else cellTypes3[other] = cellTypes3[other] ^ 24 | 23;
        }
        // Cells that end up as exactly 22 have their alpha reset to 127.
        if (cellTypes3[index] == 22) cellAlpha[index] = 127;
        if (cellTypes3[other] == 22) cellAlpha[other] = 127;
        return true;
    }

    private static boolean tryActivateTile(int col, int row, boolean special, boolean checkOnly) {
        // Only the low byte of the cell is checked. Type 25, any type with bit 7 set, and special
        // tiles can never start a cascade.
        int tile = cellTypes3[(row << 3) + col] & 0xFF;
        if (tile == 25 || (tile & 128) != 0 || isSpecialTile(tile))
            return false;
        // All 64 dirty marks and both counters are cleared first, so marks from an earlier search
        // cannot block this one.
        for (int i = 0; i < 64; i++) {
            cellDirty[i] = 0;
        }

        cellStepY = 0;
        cascadeCount = 0;
        matchCascade(col, row, 0, special, checkOnly);
        // Activation succeeds only if the search starting at depth 0 leaves cascadeCount above
        // zero.
        return cascadeCount > 0;
    }

    private static boolean hasNonZeroShort(byte[] data, int offset) {
        // Reads a little-endian 16-bit value at offset and offset + 1, e.g. bytes 0x00, 0x01 give
        // 0x0100. Both indexes must lie inside the array.
        int i = data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
        return (short) i != 0;
    }
}
