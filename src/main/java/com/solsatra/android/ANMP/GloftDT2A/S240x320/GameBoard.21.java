/*
 * Draws the animated selection scene, paints the board and its swap-hint animation, ends a level,
 * and runs a step-by-step resource loader, all by reading and writing static fields shared with
 * GameEngine. updateAnimation uses animState to choose which of four items gets its alternate
 * frame and which counters advance, and draws into backGraphics2. paintMap walks the board as flat
 * arrays with a row stride of 8 and converts fixed-point tile offsets to pixels. It draws ordinary
 * cells first and type 32 cells in a later pass, then overlays the moving hint pair or group.
 * updateLoading performs one loading step per call, chosen by eventTimer. Steps that must repeat
 * decrement eventTimer, so the same step runs again if the caller advances it after each call.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import javax.microedition.androidwrapper.y;
import javax.microedition.androidwrapper.z;

public final class GameBoard extends GameEngine {

    private static long lastTickTime;
    private static y mainGraphics;
    private static y backGraphics2;
    private static z fontTop;
    private static BitmapFont2 gemImage;
    private static BitmapFont2 animSprites;
    private static BitmapFont2 cursorImage;
    /**
     * Frame counter read by paintMap: in gameMode4 14, matching cells are shown only while its
     * value mod 4 is 0 or 1.
     */
    private static int animFrame3;
    /**
     * Step number that selects the branch of updateLoading.
     */
    private static int eventTimer;
    /**
     * Item index for the loader: step 14 sets it to 34, and step 15 uses it as the sprite slot.
     */
    private static int introDelay;
    private static SoundMixer cursorSprite;
    /**
     * Combined with cursorRow into the flat index cursorCol + cursorRow * 8.
     */
    private static int cursorCol;
    private static int originX;
    private static int originY;
    private static int gameMode4;
    private static int cursorRow;
    private static boolean dragging2;
    /**
     * Flat index of the first cell in the hint animation, or -1 once the hint has been applied.
     */
    private static int moveFromIndex;
    private static int moveToIndex;
    private static int hintTarget;
    /**
     * Compared with flat cell indices in paintMap, so it holds an index rather than a row.
     */
    private static int cursorRow2;
    private static int cellCount4;
    private static int matchCount;
    private static int lastCol;
    private static SoundMixer hudLabelA;
    private static SoundMixer hudLabelB;
    private static int lastFrameTick;
    private static boolean showOverlay;
    private static BitmapFont2[] sprites;
    private static BitmapFont2 bubbleSheet;
    private static BitmapFont2 bigSprite;
    private static BitmapFont2 mediumSprite;
    private static BitmapFont2 creditsLayer;
    private static int screenMode;
    private static boolean initialized2 = false;
    private static short[][][] levelData = null;
    private static int centerY;
    /**
     * Selects the updateAnimation branch; -1, 0 to 3 and any other value each draw a different
     * arrangement.
     */
    private static int animState;
    /**
     * The int arrays from bubbleColors through cellStates are read in updateAnimation only at [0]
     * and [1], as the x and y of a sprite.
     */
    private static int[] bubbleColors;
    private static int[] colOffsets;
    private static int[] colorTable;
    private static int[] coordBlinkD;
    private static int[] cellFlags;
    private static int[] cellTypes2;
    private static int[] cellLinks;
    private static int[] cellState;
    private static int[] cellSpawn;
    private static int[] cellTimers2;
    private static int[] cellOffsets;
    private static int[] cellAlternates;
    private static int[] cellTimers;
    private static int[] cellBonus;
    private static int[] cellTypes;
    private static int[] cellStates;
    /**
     * Animation counters advanced by updateAnimation, each wrapping at the limit used in the
     * branch that drives it.
     */
    private static int frameA;
    private static int ammoCount;
    private static int frameC;
    private static int frameD;
    private static int boardSettled;
    private static int animWaitFlag;
    private static int cycleC;
    private static int countL;
    private static int comboCount;
    private static int clearedFlag;
    private static int menuSelection;
    private static int countP;
    private static int countQ;
    private static int languageId;
    private static boolean[] itemLoaded;
    private static int loadProgress;
    private static boolean loadDone;
    private static BitmapFont2[] dialogLayers;
    private static int gameSubMode;
    private static int[] colOffsets2;
    private static int[] rowOffsets;
    private static int boardCols;
    private static int rows;
    /**
     * Per-cell value whose low 8 bits are the cell type; indexed as col + row * 8.
     */
    private static int[] cellTypes3;
    /**
     * Low 6 bits of each entry are used as an index into groupFlags.
     */
    private static byte[] cellGroup;
    /**
     * -1 means the cell has no link; otherwise it is the index of the cell whose group is used.
     */
    private static byte[] cellLink;
    private static int[] groupFlags;
    private static int[] cellBadge;
    private static boolean flagRight;
    private static int[] cellFreezeTimers;
    private static int[] cellFrame;
    /**
     * Cell offsets in fixed point with 8 fractional bits; shifting right by 8 gives pixels.
     */
    private static int[] tileOffsetX;
    private static int[] tileOffsetY;
    private static int comboCount3;
    private static boolean fillMode;
    /**
     * finishLevel treats a zero in the first cellCount4 entries as an unfinished cell.
     */
    private static byte[] cascadeDirection;
    private static int[] blockMask;
    /**
     * While positive, paintMap draws the hint animation; its value sets the current shift.
     */
    private static int bonusTimer2;
    private static boolean hintHorizontal;
    private static boolean hintVertical;
    private static boolean mapHidden;
    private static long lastHintTime;
    static String currentText;

    /**
     * Every branch redraws all four gem items and the base sprites, and differs only in which item
     * gets its alternate frame and which counters move. In case -1 no item is highlighted, and
     * four cursorImage loops run with periods of 70, 81, 111 and 70 calls. The default branch
     * draws a still scene and advances nothing. showOverlay suppresses the first two items and
     * some base sprites in every branch.
     */
    private static void updateAnimation() {
        switch(animState) {
            case -1:
                gemImage.setFrame(0);
                if(!showOverlay) {
                    if(gameSubMode == 0) {
                        // When gameSubMode is nonzero, the first item uses frame languageId + 44
                        // instead of languageId.
                        gemImage.drawFrameAt(backGraphics2, languageId, cellTimers[0], cellTimers[1], 0, 0, 0);
                    } else {
                        gemImage.drawFrameAt(backGraphics2, languageId + 44, cellTimers[0], cellTimers[1], 0, 0, 0);
                    }
                }
                gemImage.setFrame(2);
                if(!showOverlay) {
                    gemImage.drawFrameAt(backGraphics2, languageId + 11, cellBonus[0], cellBonus[1], 0, 0, 0);
                    gemImage.setFrame(4);
                    gemImage.drawFrameAt(backGraphics2, languageId + 22, cellTypes[0], cellTypes[1], 0, 0, 0);
                }
                gemImage.setFrame(6);
                gemImage.drawFrameAt(backGraphics2, languageId + 33, cellStates[0], cellStates[1], 0, 0, 0);
                if(!showOverlay) {
                    animSprites.drawFrameTransformed(backGraphics2, 0, 0, bubbleColors[0], bubbleColors[1], 0, 0, 0);
                    animSprites.drawFrameTransformed(backGraphics2, 4, 0, colorTable[0], colorTable[1], 0, 0, 0);
                }
                animSprites.drawFrameTransformed(backGraphics2, 2, 0, colOffsets[0], colOffsets[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 6, 0, coordBlinkD[0], coordBlinkD[1], 0, 0, 0);
                // Each counter is reset as soon as it passes its limit, so the test normally
                // passes; it falls back to frame 0 if a counter starts out of range.
                cursorImage.drawFrameTransformed(backGraphics2, 7, comboCount <= 69 ? comboCount : 0, cellFlags[0], cellFlags[1], 0, 0, 0);
                cursorImage.drawFrameTransformed(backGraphics2, 8, clearedFlag <= 80 ? clearedFlag : 0, cellTypes2[0], cellTypes2[1], 0, 0, 0);
                cursorImage.drawFrameTransformed(backGraphics2, 10, menuSelection <= 110 ? menuSelection : 0, cellLinks[0], cellLinks[1], 0, 0, 0);
                cursorImage.drawFrameTransformed(backGraphics2, 9, countP <= 69 ? countP : 0, cellState[0], cellState[1], 0, 0, 0);
                // frameA is also the counter that case 0 uses, and there it wraps at 17.
                if(++frameA > 69)
                    frameA = 0;
                if(++comboCount > 69)
                    comboCount = 0;
                if(++clearedFlag > 80)
                    clearedFlag = 0;
                if(++menuSelection > 110)
                    menuSelection = 0;
                if(++countP > 69)
                    countP = 0;
                break;

            case 0:
                gemImage.setFrame(1);
                if(!showOverlay) {
                    if(gameSubMode == 0) {
                        gemImage.drawFrameAt(backGraphics2, languageId, cellTimers[0], cellTimers[1], 0, 0, 0);
                    } else {
                        gemImage.drawFrameAt(backGraphics2, languageId + 44, cellTimers[0], cellTimers[1], 0, 0, 0);
                    }
                }
                gemImage.setFrame(2);
                if(!showOverlay)
                    gemImage.drawFrameAt(backGraphics2, languageId + 11, cellBonus[0], cellBonus[1], 0, 0, 0);
                gemImage.setFrame(4);
                gemImage.drawFrameAt(backGraphics2, languageId + 22, cellTypes[0], cellTypes[1], 0, 0, 0);
                gemImage.setFrame(6);
                gemImage.drawFrameAt(backGraphics2, languageId + 33, cellStates[0], cellStates[1], 0, 0, 0);
                if(!showOverlay)
                    animSprites.drawFrameTransformed(backGraphics2, 1, boardSettled + 2 <= 5 ? boardSettled : 0, bubbleColors[0], bubbleColors[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 2, 0, colOffsets[0], colOffsets[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 4, 0, colorTable[0], colorTable[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 6, 0, coordBlinkD[0], coordBlinkD[1], 0, 0, 0);
                // With frameA in 0..17, these two layers show frames 2..19 and 1..18, one step
                // apart.
                cursorImage.drawFrameTransformed(backGraphics2, 0, frameA + 2, cellFlags[0], cellFlags[1], 0, 0, 0);
                cursorImage.drawFrameTransformed(backGraphics2, 0, frameA + 1, cellSpawn[0], cellSpawn[1], 0, 0, 0);
                if(++frameA > 17)
                    frameA = 0;
                if(++boardSettled > 5)
                    boardSettled = 0;
                break;

            // Second item highlighted: it uses frame 3 instead of 2, and its base sprite animates
            // with animWaitFlag using the same 0..3-then-0 pattern.
            case 1:
                gemImage.setFrame(0);
                if(!showOverlay) {
                    if(gameSubMode == 0) {
                        gemImage.drawFrameAt(backGraphics2, languageId, cellTimers[0], cellTimers[1], 0, 0, 0);
                    } else {
                        gemImage.drawFrameAt(backGraphics2, languageId + 44, cellTimers[0], cellTimers[1], 0, 0, 0);
                    }
                }
                gemImage.setFrame(3);
                if(!showOverlay)
                    gemImage.drawFrameAt(backGraphics2, languageId + 11, cellBonus[0], cellBonus[1], 0, 0, 0);
                gemImage.setFrame(4);
                gemImage.drawFrameAt(backGraphics2, languageId + 22, cellTypes[0], cellTypes[1], 0, 0, 0);
                gemImage.setFrame(6);
                gemImage.drawFrameAt(backGraphics2, languageId + 33, cellStates[0], cellStates[1], 0, 0, 0);
                if(!showOverlay)
                    animSprites.drawFrameTransformed(backGraphics2, 0, 0, bubbleColors[0], bubbleColors[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 3, animWaitFlag + 2 <= 5 ? animWaitFlag : 0, colOffsets[0], colOffsets[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 4, 0, colorTable[0], colorTable[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 6, 0, coordBlinkD[0], coordBlinkD[1], 0, 0, 0);
                cursorImage.drawFrameTransformed(backGraphics2, 0, ammoCount + 2, cellTypes2[0], cellTypes2[1], 0, 0, 0);
                cursorImage.drawFrameTransformed(backGraphics2, 0, ammoCount + 1, cellTimers2[0], cellTimers2[1], 0, 0, 0);
                if(++ammoCount > 17)
                    ammoCount = 0;
                if(++animWaitFlag > 5)
                    animWaitFlag = 0;
                break;

            // Third item highlighted: frame 5 instead of 4, with cycleC and frameC driving its
            // animation.
            case 2:
                gemImage.setFrame(0);
                if(!showOverlay) {
                    if(gameSubMode == 0) {
                        gemImage.drawFrameAt(backGraphics2, languageId, cellTimers[0], cellTimers[1], 0, 0, 0);
                    } else {
                        gemImage.drawFrameAt(backGraphics2, languageId + 44, cellTimers[0], cellTimers[1], 0, 0, 0);
                    }
                }
                gemImage.setFrame(2);
                if(!showOverlay)
                    gemImage.drawFrameAt(backGraphics2, languageId + 11, cellBonus[0], cellBonus[1], 0, 0, 0);
                gemImage.setFrame(5);
                gemImage.drawFrameAt(backGraphics2, languageId + 22, cellTypes[0], cellTypes[1], 0, 0, 0);
                gemImage.setFrame(6);
                gemImage.drawFrameAt(backGraphics2, languageId + 33, cellStates[0], cellStates[1], 0, 0, 0);
                if(!showOverlay)
                    animSprites.drawFrameTransformed(backGraphics2, 0, 0, bubbleColors[0], bubbleColors[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 2, 0, colOffsets[0], colOffsets[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 5, cycleC + 2 <= 5 ? cycleC : 0, colorTable[0], colorTable[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 6, 0, coordBlinkD[0], coordBlinkD[1], 0, 0, 0);
                cursorImage.drawFrameTransformed(backGraphics2, 0, frameC + 2, cellLinks[0], cellLinks[1], 0, 0, 0);
                cursorImage.drawFrameTransformed(backGraphics2, 0, frameC + 1, cellOffsets[0], cellOffsets[1], 0, 0, 0);
                if(++frameC > 17)
                    frameC = 0;
                if(++cycleC > 5)
                    cycleC = 0;
                break;

            // Fourth item highlighted: frame 7 instead of 6, with countL and frameD driving its
            // animation.
            case 3:
                gemImage.setFrame(0);
                if(!showOverlay) {
                    if(gameSubMode == 0) {
                        gemImage.drawFrameAt(backGraphics2, languageId, cellTimers[0], cellTimers[1], 0, 0, 0);
                    } else {
                        gemImage.drawFrameAt(backGraphics2, languageId + 44, cellTimers[0], cellTimers[1], 0, 0, 0);
                    }
                }
                gemImage.setFrame(2);
                if(!showOverlay)
                    gemImage.drawFrameAt(backGraphics2, languageId + 11, cellBonus[0], cellBonus[1], 0, 0, 0);
                gemImage.setFrame(4);
                gemImage.drawFrameAt(backGraphics2, languageId + 22, cellTypes[0], cellTypes[1], 0, 0, 0);
                gemImage.setFrame(7);
                gemImage.drawFrameAt(backGraphics2, languageId + 33, cellStates[0], cellStates[1], 0, 0, 0);
                if(!showOverlay) {
                    animSprites.drawFrameTransformed(backGraphics2, 0, 0, bubbleColors[0], bubbleColors[1], 0, 0, 0);
                }
                animSprites.drawFrameTransformed(backGraphics2, 2, 0, colOffsets[0], colOffsets[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 4, 0, colorTable[0], colorTable[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 7, countL + 2 <= 5 ? countL : 0, coordBlinkD[0], coordBlinkD[1], 0, 0, 0);
                cursorImage.drawFrameTransformed(backGraphics2, 0, frameD + 2, cellState[0], cellState[1], 0, 0, 0);
                cursorImage.drawFrameTransformed(backGraphics2, 0, frameD + 1, cellAlternates[0], cellAlternates[1], 0, 0, 0);
                if(++frameD > 17)
                    frameD = 0;
                if(++countL > 5)
                    countL = 0;
                break;

            default:
                gemImage.setFrame(0);
                if(!showOverlay) {
                    if(gameSubMode == 0) {
                        gemImage.drawFrameAt(backGraphics2, languageId, cellTimers[0], cellTimers[1], 0, 0, 0);
                    } else {
                        gemImage.drawFrameAt(backGraphics2, languageId + 44, cellTimers[0], cellTimers[1], 0, 0, 0);
                    }
                }
                gemImage.setFrame(2);
                if(!showOverlay)
                    gemImage.drawFrameAt(backGraphics2, languageId + 11, cellBonus[0], cellBonus[1], 0, 0, 0);
                gemImage.setFrame(4);
                gemImage.drawFrameAt(backGraphics2, languageId + 22, cellTypes[0], cellTypes[1], 0, 0, 0);
                gemImage.setFrame(6);
                gemImage.drawFrameAt(backGraphics2, languageId + 33, cellStates[0], cellStates[1], 0, 0, 0);
                if(!showOverlay) {
                    animSprites.drawFrameTransformed(backGraphics2, 0, 0, bubbleColors[0], bubbleColors[1], 0, 0, 0);
                }
                animSprites.drawFrameTransformed(backGraphics2, 2, 0, colOffsets[0], colOffsets[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 4, 0, colorTable[0], colorTable[1], 0, 0, 0);
                animSprites.drawFrameTransformed(backGraphics2, 6, 0, coordBlinkD[0], coordBlinkD[1], 0, 0, 0);
                break;
        }
    }

    /**
     * Does nothing while mapHidden is set. The first pass draws each visible cell except type 32
     * and the status icon of every cell. A second pass draws type 32 cells on top. The hint
     * overlay comes last, so moving cells cover the cells they pass over.
     */
    private static void paintMap(y g) {
        if(!mapHidden) {
            g.d(originX, setColorRgb(8, 10, 3), boardCols * 30, (rows + 3) * 30);
            int aboveTop = 0;
            // Flat index with a stride of 8; for example, column 3 and row 2 give 3 + 16 = 19.
            int cursorIndex = cursorCol + (cursorRow << 3);
            int rowStart = 0;
            // rowStart grows by 8 per row whatever boardCols is, so when boardCols is below 8, the
            // tail indices of each row are skipped.
            for(int i = 0; i < rows; i++) {
                int index = rowStart;
                for(int j = 0; j < boardCols; j++) {
                    // For example, tileOffsetX of 7680 is 30 pixels, and the +15 gives the cell
                    // centre at originX + 45.
                    int cellX = originX + (tileOffsetX[index] >> 8) + 15;
                    int cellY = originY + (tileOffsetY[index] >> 8) + 15;
                    // Set once any cell centre lies above originY; this triggers the extra
                    // renderFrame call after drawing.
                    aboveTop = cellY < originY ? 1 : aboveTop;
                    boolean visible = false;
                    int type = cellTypes3[index] & 255;
                    // In gameMode4 14, cells whose type equals lastCol blink, and while shown
                    // their cellFreezeTimers entry is set to -1.
                    if(gameMode4 == 14 && (cellTypes3[index] & 255) == lastCol) {
                        if(animFrame3 % 4 < 2) {
                            visible = true;
                            cellFreezeTimers[index] = -1;
                        }
                    }
                    boolean selected = false;
                    // The cursor cell (unless gameMode4 is 7), or the drag cell while flagRight
                    // and dragging2 hold, counts as selected only in gameMode4 1 or 47.
                    if((index == cursorIndex && gameMode4 != 7
                            || index == cursorRow2 && flagRight && dragging2)
                            && (gameMode4 == 1 || gameMode4 == 47)) {
                        selected = true;
                    }
                    if(cellFrame[index] == 2 || selected || type == 24 || type == 23 || type == 22 || type == 29) {
                        visible = true;
                    }
                    if(visible) {
                        if(!isHighlighted(index)) {
                            // Type 32 is left for the second pass so it is drawn above its
                            // neighbours.
                            if(type != 32) {
                                drawCellSprite(g, index, cellTypes3[index], cellX, cellY, selected);
                            }
                            // A linked cell takes its group from the cell it links to; the low 6
                            // bits index groupFlags.
                            int group = cellLink[index] != -1 ? cellGroup[cellLink[index]] & 63 : cellGroup[index] & 63;
                            // Only when the low 6 flag bits are clear for both the cell's own
                            // group and the resolved group does cellFreezeTimers take the cell's
                            // full value.
                            if((groupFlags[cellGroup[index] & 63] & 63) == 0 && (groupFlags[group] & 63) == 0) {
                                cellFreezeTimers[index] = cellTypes3[index];
                            }
                        }
                    }
                    // Runs for every cell, visible or not, so status icons stay on screen for
                    // hidden cells.
                    drawStatusIcon(g, cellTypes3[index], cellX, cellY);
                    index++;
                }

                rowStart += 8;
            }

            // cells of type 32 are drawn in a second pass, above all others
            rowStart = 0;
            for(int k = 0; k < rows; k++) {
                int index = rowStart;
                for(int m = 0; m < boardCols; m++) {
                    // Unlike the first pass, this pass neither updates cellFreezeTimers nor draws
                    // status icons.
                    if((cellTypes3[index] & 255) == 32) {
                        boolean visible = false;
                        boolean selected = (index == cursorIndex && gameMode4 != 7
                                || index == cursorRow2 && flagRight && dragging2)
                                && (gameMode4 == 1 || gameMode4 == 47);
                        if(cellFrame[index] == 2 || selected) {
                            visible = true;
                        }
                        if(visible && !isHighlighted(index)) {
                            int cellX = originX + (tileOffsetX[index] >> 8) + 15;
                            int cellY = originY + (tileOffsetY[index] >> 8) + 15;
                            drawCellSprite(g, index, cellTypes3[index], cellX, cellY, selected);
                        }
                    }
                    index++;
                }

                rowStart += 8;
            }

            // With hintVertical set, the hint ends on this call: the move frame is applied to the
            // source cell's group, and cursorSprite's sequence restarts by clearing it and setting
            // the saved one again.
            if(bonusTimer2 > 0) {
                if(hintVertical) {
                    applyMoveFrame(cellGroup[moveFromIndex] & 63);
                    int savedSequence = cursorSprite.sequence;
                    cursorSprite.setSequence(-1, -1);
                    cursorSprite.setSequence(savedSequence, 1);
                    hintVertical = false;
                    bonusTimer2 = 0;
                    moveFromIndex = -1;
                    moveToIndex = -1;
                } else {
                    // back-and-forth offset for the hint animation
                    int offset = (bonusTimer2 / 100 & 7) << 1;
                    // Folding values above 8 gives the cycle 0, 2, 4, 6, 8, 6, 4, 2 over 800 timer
                    // units. For example, 1250 gives 12 & 7 = 4, so 8; 1350 gives 5, so 10, which
                    // folds to 6.
                    if(offset > 8) {
                        offset = 16 - offset;
                    }
                    // In fillMode with a positive hintTarget, every cell whose cellBadge equals
                    // hintTarget shifts together, in the direction taken from blockMask of the
                    // source cell.
                    if(fillMode && hintTarget > 0) {
                        // 64 covers the full 8 by 8 flat board, whatever boardCols and rows are.
                        for(int index = 0; index < 64; index++) {
                            if(cellBadge[index] == hintTarget) {
                                int cellX = originX + (tileOffsetX[index] >> 8);
                                int cellY = originY + (tileOffsetY[index] >> 8);
                                // drawSceneAt receives the unshifted top-left position, while
                                // drawCellSprite below receives the shifted position plus 15.
                                drawSceneAt(index, cellX, cellY);
                                // Result 0 shifts left, 1 right, 2 up and 3 down; any other value
                                // leaves the cell in place.
                                switch(bitLength(blockMask[moveFromIndex])) {
                                    case 0:
                                        cellX -= offset;
                                        break;

                                    case 1:
                                        cellX += offset;
                                        break;

                                    case 2:
                                        cellY -= offset;
                                        break;

                                    case 3:
                                        cellY += offset;
                                        break;
                                }
                                cellX += 15;
                                cellY += 15;
                                drawCellSprite(g, index, cellTypes3[index], cellX, cellY, false);
                                drawStatusIcon(g, cellTypes3[index], cellX, cellY);
                            }
                        }

                    } else {
                        // Two-cell hint: the source and target cells move toward each other by the
                        // same offset.
                        int fromX = originX + (tileOffsetX[moveFromIndex] >> 8);
                        int fromY = originY + (tileOffsetY[moveFromIndex] >> 8);
                        int toX = originX + (tileOffsetX[moveToIndex] >> 8);
                        int toY = originY + (tileOffsetY[moveToIndex] >> 8);
                        drawSceneAt(moveFromIndex, fromX, fromY);
                        drawSceneAt(moveToIndex, toX, toY);
                        // When horizontal, the source moves right and the target moves left;
                        // otherwise the source moves down and the target moves up.
                        if(hintHorizontal) {
                            toX -= offset;
                            fromX += offset;
                        } else {
                            fromY += offset;
                            toY -= offset;
                        }
                        fromX += 15;
                        toX += 15;
                        fromY += 15;
                        toY += 15;
                        drawCellSprite(g, moveFromIndex, cellTypes3[moveFromIndex], fromX, fromY, false);
                        drawStatusIcon(g, cellTypes3[moveFromIndex], fromX, fromY);
                        drawCellSprite(g, moveToIndex, cellTypes3[moveToIndex], toX, toY, false);
                        drawStatusIcon(g, cellTypes3[moveToIndex], toX, toY);
                        // The hint sound plays only in gameMode4 0 with screenMode 2, and at most
                        // once per 5000 ms, tracked in lastHintTime.
                        if(gameMode4 == 0 && screenMode == 2 && System.currentTimeMillis() - lastHintTime > 5000L) {
                            playSound(27);
                            lastHintTime = System.currentTimeMillis();
                        }
                    }
                }
            }
            if(aboveTop != 0) {
                g.d(setColorRgb(8, 10, 2), setColorRgb(8, 10, 3), setColorRgb(8, 10, 5), setColorRgb(8, 10, 6));
                // The first argument tells renderFrame whether g is mainGraphics.
                renderFrame(g == mainGraphics, true);
            }
            g.d(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
    }

    /**
     * In gameMode4 3, the sound depends on whether every one of the first cellCount4
     * cascadeDirection entries is nonzero. A cellCount4 of 0 counts as all set. After
     * throttle(200), switchState chooses between changeState(2) and setting gameMode4 to 2
     * directly.
     */
    private static void finishLevel(boolean switchState) {
        new StringBuffer().append("StartGPS_SCORE_AND_DESTROY: _game_play_state=").append(gameMode4);
        new StringBuffer().append("_timestop_counter:").append(comboCount3);
        if(gameMode4 == 3) {
            boolean allSet = true;
            for(int i = 0; i < cellCount4; i++) {
                if(cascadeDirection[i] != 0) {
                    continue;
                }
                allSet = false;
                break;
            }

            if(allSet) {
                // More than 3 matches picks sound 23; otherwise sound 22 plays.
                if(matchCount > 3) {
                    playSound(23);
                } else {
                    playSound(22);
                }
            }
        }
        throttle(200);
        if(switchState) {
            changeState(2);
        } else {
            gameMode4 = 2;
        }
    }

    // true when both coordinates lie within 0..7
    private static boolean inBounds(int col, int row) {
        // A value is negative exactly when its sign bit is set, so the OR is negative if any of
        // the four terms is. For example, col 8 gives 7 - 8 = -1, which yields false; col 3 and
        // row 5 keep all terms non-negative, which yields true.
        return (col | row | 7 - col | 7 - row) >= 0;
    }

    /**
     * loadProgress rises on every call, including step numbers with no case, which do nothing
     * else. The switch cases appear out of numeric order, but only the eventTimer value decides
     * which step runs.
     */
    private static void updateLoading() {
        loadProgress++;
        new StringBuffer().append("UpdateMainLoading _gameStateTimer:").append(eventTimer).append(" _nCurrentProgress:").append(loadProgress).append(" _nItemCount:").append(introDelay);
        switch(eventTimer) {
            case 0:
                // The reference is cleared after reset so that slot 0 is no longer held.
                sprites[0].reset();
                sprites[0] = null;
                graphics.a(fontTop, 0, 0, 20);
                return;

            case 4:
                new StringBuffer().append(" ---- _nItemCount: ").append(introDelay);
                return;

            case 5:
                // Steps 6 to 9 read chunks 0 to 3 with decompressChunk after this archive is
                // opened.
                openArchive("/148");
                introDelay = 0;
                return;

            case 6:
                bubbleSheet = new BitmapFont2();
                bubbleSheet.loadFromBytes(decompressChunk(0), 0);
                for(int i = 0; i < bubbleSheet.paletteCount; i++) {
                    // Every palette of this sheet is prerendered; steps 7 and 8 render only
                    // palette 0.
                    bubbleSheet.renderFrameRange(i, 0, -1, -1);
                }
                bubbleSheet.clearCaches(true);
                return;

            case 7:
                bigSprite = new BitmapFont2();
                bigSprite.loadFromBytes(decompressChunk(1), 0);
                bigSprite.renderFrameRange(0, 0, -1, -1);
                bigSprite.clearCaches(true);
                return;

            case 8:
                mediumSprite = new BitmapFont2();
                mediumSprite.loadFromBytes(decompressChunk(2), 0);
                mediumSprite.renderFrameRange(0, 0, -1, -1);
                mediumSprite.clearCaches(true);
                break;

            case 9:
                // The null check loads creditsLayer only once, so running this step again only
                // calls finishLoading and resets introDelay.
                if(creditsLayer == null) {
                    creditsLayer = new BitmapFont2();
                    creditsLayer.loadFromBytes(decompressChunk(3), 0);
                    for(int i = 0; i < creditsLayer.paletteCount; i++) {
                        creditsLayer.renderFrameRange(i, 0, -1, -1);
                    }
                    creditsLayer.clearCaches(true);
                }
                finishLoading();
                introDelay = 0;
                break;

            case 10:
                hudLabelA = new SoundMixer();
                // Both mixers use sprites[4], so that sprite must already be loaded; they play
                // sequences 4 and 5.
                hudLabelA.setSource(sprites[4]);
                hudLabelA.setSequence(4, -1);
                hudLabelB = new SoundMixer();
                hudLabelB.setSource(sprites[4]);
                hudLabelB.setSequence(5, -1);
                lastFrameTick = 0;
                for(int i = 0; i < 10; i++) {
                    // Fills entries 0..9 with 0, 30, ..., 270, matching the 30-pixel cells; both
                    // arrays need at least 10 entries.
                    colOffsets2[i] = i * 30;
                }

                for(int i = 0; i < 10; i++) {
                    rowOffsets[i] = i * 30;
                }

                break;

            case 16:
                // stay on this step until loading progress passes 63 or loading is done
                if(loadProgress <= 63 && !loadDone) {
                    // Decrementing eventTimer repeats this step; once it is passed, loadProgress
                    // gets one extra increment.
                    eventTimer--;
                    return;
                }
                loadProgress++;
                return;

            case 12:
                loadExtraResources();
                break;

            case 13:
                openArchive("/151");
                // Dialog layers 0 and 1 come from chunks 0 and 1 of /151, with every palette
                // prerendered.
                for(int i = 0; i < 2; i++) {
                    dialogLayers[i] = new BitmapFont2();
                    dialogLayers[i].loadFromBytes(decompressChunk(i), 0);
                    for(int j = 0; j < dialogLayers[i].paletteCount; j++) {
                        dialogLayers[i].renderFrameRange(j, 0, -1, -1);
                    }

                    dialogLayers[i].clearCaches(true);
                }

                finishLoading();
                initDialogs();
                return;

            case 14:
                initGameData();
                openArchive("/147");
                // 34 is the first sprite slot that step 15 fills.
                introDelay = 34;
                break;

            case 15:
                // loads one sprite per call, repeating this step until item 45
                if(introDelay < 45) {
                    new StringBuffer().append("--------- Loading: ").append(introDelay);
                    sprites[introDelay] = new BitmapFont2();
                    sprites[introDelay].loadFromBytes(decompressChunk(introDelay - 22), 0);
                    if(itemLoaded[introDelay]) {
                        for(int i = 0; i < sprites[introDelay].paletteCount; i++) {
                            sprites[introDelay].renderFrameRange(i, 0, -1, -1);
                        }

                        sprites[introDelay].clearCaches(true);
                    }
                    // Stay on step 15 for the next slot.
                    eventTimer--;
                } else {
                    // At 45, eventTimer is not decremented, so the loader moves on; introDelay
                    // still increments to 46.
                    finishLoading();
                }
                introDelay++;
                return;

            case 17:
                mapKey(4);
                return;
        }
    }
}
