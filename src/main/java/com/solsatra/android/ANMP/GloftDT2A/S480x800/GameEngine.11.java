/*
 * Keeps an eight-by-eight board of pieces in static fields and provides the routines that refill
 * its cells, draw it each frame and show level progress. Cells are indexed as column plus row
 * times eight. The arrays cells, cellTimers, cellPhases, cellFill, cellLocks, boardMask,
 * pieceOffsetX and pieceOffsetY all use that indexing. spawnCell writes a new piece value and
 * reports it through onCellSpawned. paintBoardLayer then draws, in a fixed order, the moving
 * pieces, particles, effect sprites, board outline, selector, cursor and popups, and it also
 * retires finished particles. endLevel, getUpcomingMax, paintLevelProgress and isChainMatch read
 * the same shared level, score and board fields.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;
import java.util.Random;

import javax.microedition.androidwrapper.Graphics;

public final class GameEngine extends GameCanvasBase {
    /**
     * paintBoardLayer draws the board outline tiles here, not on the graphics argument that the
     * other layers receive.
     */
    private static Graphics gridGraphics;
    private static String[] texts;
    /**
     * Read as consecutive triples, one per level entry; getUpcomingMax compares the third value of
     * each triple.
     */
    private static short[] levelTable;
    private static int levelIndex;
    private static int levelCount;
    private static int bonusTimer;
    /**
     * Indexed by layer first; paintBoardLayer only draws the sprite at second index 2 of each of
     * the getEffectLayerCount layers.
     */
    private static Sprite[][] effectLayers;
    private static int stage;
    /**
     * Active particles occupy indices 0 to particleCount minus 1, parallel with particleKinds,
     * particleLayers, particlePalettes and particleDelays; finished ones are swapped past the end.
     */
    private static Sprite[] particles;
    private static Sprite selectorSprite;
    private static Sprite boardAnimSprite;
    private static int particleCount;
    private static int modeIndex;
    private static int cursorColumn;
    private static int cursorRow;
    private static int goalCount;
    /**
     * Chance out of 10000 that spawnCell uses for kind 1 pieces after stage 3; specialOddsMid and
     * specialOddsHigh play the same role for kind 2 and for the default kind.
     */
    private static int specialOddsLow;
    private static int specialOddsHigh;
    private static int specialOddsMid;
    private static int boardX;
    private static int boardY;
    private static int gameState;
    /**
     * Board-relative cursor centre, eased toward the selected cell each frame while the cursor is
     * shown.
     */
    private static int cursorX;
    private static int cursorY;
    private static int selectedEffectKind;
    private static int gameMode;
    private static boolean cursorShown;
    private static int score;
    private static int level;
    private static int timeLeft;
    private static int levelStartScore;
    private static SpriteSet[] fonts;
    private static SpriteSet[] sprites;
    private static short[][][] animTables = null;
    private static SpriteSet[] hudSprites = null;
    private static boolean[] optionFlags;
    private static int languageIndex;
    private static int[] columnX;
    private static int[] rowY;
    private static int columnCount;
    private static int rowCount;
    /**
     * One int of flag bits per cell of the 64-cell board; every value spawnCell writes contains
     * 0x18, and bit 0x80000 marks pieces positioned by the board animation frame.
     */
    private static int[] cells;
    private static int[] cellTimers;
    private static int[] cellFill;
    private static byte[] cellLocks;
    private static int[] modeFlags;
    /**
     * A nonzero entry marks a playable cell; rows are always eight entries apart, whatever
     * columnCount and rowCount hold.
     */
    private static byte[] boardMask;
    private static byte[] cellPhases;
    /**
     * Five cell indices that spawnCell leaves untouched while reserveActive is set.
     */
    private static int[] reservedCells;
    /**
     * A value of -1 keeps the particle sprite's own palette, and 7 picks one of six palettes at
     * random on every frame; any other value is applied for that paint only.
     */
    private static int[] particlePalettes;
    private static Sprite backgroundSprite;
    private static Sprite bonusSprite;
    /**
     * Particles of kind 1 are counted in specialParticles.
     */
    private static byte[] particleKinds;
    private static byte[] particleLayers;
    /**
     * A particle is drawn only once its delay is zero or below.
     */
    private static int[] particleDelays;
    private static Sprite cursorSprite;
    private static Sprite selectedSprite;
    private static Sprite[] sideSprites;
    private static boolean cursorIdleAnim;
    private static boolean boardAnimating;
    private static boolean swapping;
    private static boolean boardChanged;
    /**
     * Per-cell piece position relative to the board, shifted left 8 bits so the low byte holds a
     * fraction; paintBoardLayer writes it from the animation offsets.
     */
    private static int[] pieceOffsetX;
    private static int[] pieceOffsetY;
    private static int bonusValue;
    private static boolean bonusActive;
    private static boolean selectorHidden;
    private static boolean reserveActive;
    private static boolean specialLocked;
    private static byte[] goalsDone;
    /**
     * Effect kind for each of the four sideSprites; it selects which finished animation leads to
     * which next one, and which extra sprite layer is drawn.
     */
    private static int[] sideEffectKinds;
    private static boolean inputLocked;
    /**
     * Frames left for the cursor glide; the remaining distance is split evenly over them.
     */
    private static int cursorSteps;
    private static Sprite overlaySprite;
    private static Sprite[] popups;
    /**
     * Paired with popups; paintBoardLayer splits the draw order at the first popup whose time
     * exceeds 50.
     */
    private static int[] popupTimes;
    private static int popupCount;
    private static int specialParticles;
    private static Random random;
    private static int levelTotal;

    /**
     * Puts a new piece in the column that contains index, unless the landing cell is locked or
     * reserved. Kind 0 writes 25 and does not set boardChanged. Kinds 1 to 3, and any other value,
     * choose among flag values by stage and by random rolls.
     */
    private static void spawnCell(int index, int kind) {
        // move down the column while the cell below is filled
        for (; index < 56 && cellFill[index + 8] != 0; index += 8) {}
        // A locked landing cell makes the whole call do nothing, including leaving boardChanged
        // unset.
        if (cellLocks[index] == 0) {
            if (reserveActive) {
                // Only the first five reservedCells slots are checked.
                for (int slot = 0; slot < 5; slot++) {
                    if (reservedCells[slot] == index) {
                        return;
                    }
                }
            }
            int[] board = cells;
            int value = 25;
            if (kind != 0) {
                boardChanged = true;
            }
            switch (kind) {
                case 0:
                    break;
                case 1:
                    // Up to stage 3, kind 1 always yields 262168 and its odds do not change.
                    if (stage > 3) {
                        int roll = random.nextInt();
                        // The absolute roll modulo 10000 is compared with the odds, so odds of
                        // 10000 always hit. Example: with specialOddsLow at 5000, a hit lowers it
                        // to 5000 * 148 >> 8 = 2890, while a miss raises it to 10000 - 2890 =
                        // 7110. Each outcome therefore pulls the next roll toward the other one.
                        if ((roll < 0 ? -roll : roll) % 10000 <= specialOddsLow) {
                            value = 262168;
                            specialOddsLow = specialOddsLow * 148 >> 8;
                            break;
                        }
                        value = 131096;
                        specialOddsLow = 10000 - ((10000 - specialOddsLow) * 148 >> 8);
                        break;
                    }
                    value = 262168;
                    break;
                case 2:
                    {
                        // At stage 0, kind 2 always gives 4120 and leaves specialOddsMid alone.
                        if (stage == 0) {
                            value = 4120;
                            break;
                        }
                        int roll = random.nextInt();
                        if ((roll < 0 ? -roll : roll) % 10000 <= specialOddsMid) {
                            value = 4120;
                            specialOddsMid = specialOddsMid * 148 >> 8;
                            break;
                        }
                        value = 16408;
                        specialOddsMid = 10000 - ((10000 - specialOddsMid) * 148 >> 8);
                        break;
                    }
                case 3:
                    {
                        // Searches all 64 cells for bit 0x2000. If no cell carries it, the new
                        // piece is 8216, which does carry it, so the board regains one.
                        int scan = 0;
                        int found;
                        while (true) {
                            if (scan >= 64) {
                                found = 0;
                                break;
                            }
                            if ((cells[scan] & 0x2000) != 0) {
                                found = 1;
                                break;
                            }
                            scan++;
                        }
                        if (found == 0) {
                            value = 8216;
                            break;
                        }
                        int roll = random.nextInt();
                        int pick;
                        int nextRoll;
                        // reroll until the picked kind is allowed at the current stage
                        for (pick = (roll < 0 ? -roll : roll) % 6; pick == 0 && stage < 8 || pick == 2 && stage < 1
                                || pick == 5 && stage < 3 || pick == 5 && specialLocked; pick = nextRoll % 6) {
                            nextRoll = random.nextInt();
                            if (nextRoll < 0) {
                                nextRoll = -nextRoll;
                            }
                        }
                        // Each pick becomes a single flag bit, which is then combined with 0x18.
                        switch (pick) {
                            case 0:
                                pick = 131072;
                                break;
                            case 1:
                                pick = 262144;
                                break;
                            case 2:
                                pick = 16384;
                                break;
                            case 3:
                                pick = 4096;
                                break;
                            case 4:
                                pick = 65536;
                                break;
                            case 5:
                                pick = 32768;
                                break;
                            default:
                                break;
                        }
                        value = pick | 0x18;
                        break;
                    }
                default:
                    // Here a roll above specialOddsHigh gives 32792, so a higher value makes that
                    // piece rarer. 32792 is also barred while specialLocked. Up to stage 2 the
                    // result is always 65560.
                    if (stage > 2) {
                        int roll = random.nextInt();
                        if ((roll < 0 ? -roll : roll) % 10000 > specialOddsHigh && !specialLocked) {
                            value = 32792;
                            specialOddsHigh = 10000 - ((10000 - specialOddsHigh) * 148 >> 8);
                            break;
                        }
                        value = 65560;
                        specialOddsHigh = specialOddsHigh * 148 >> 8;
                        break;
                    }
                    value = 65560;
                    break;
            }
            // board aliases cells, so onCellSpawned receives the value just written; the timer and
            // phase restart from zero for the new piece.
            board[index] = value;
            cellTimers[index] = 0;
            cellPhases[index] = 0;
            onCellSpawned(cells[index]);
        }
    }

    /**
     * Draws one frame of board content in a fixed order: animated pieces, particles by layer,
     * bonus, background and overlay sprites, side and selected effects, mask outline, selector,
     * cursor with popups, then effect layers. Along the way it advances several sprite state
     * machines and removes finished particles.
     */
    private static void paintBoardLayer(Graphics graphics) {
        // place the moving pieces at the offsets given by the board animation frame
        if (boardAnimating && (modeFlags[modeIndex] & 0x80) != 0 && boardAnimSprite.sprite != null && !boardAnimSprite.isAnimDone()) {
            // The offsets arrive as x,y pairs relative to the animation sprite's position. Each
            // pair goes to the next cell flagged 0x80000, in the order chosen below.
            int[] offsets = boardAnimSprite.sprite.getFrameOffsets(boardAnimSprite.getFrameId(), null, 0, -1);
            int originX = boardAnimSprite.posX;
            int originY = boardAnimSprite.posY;
            int rowsTopDown;
            int rowsBottomUp;
            // Animation 1 hands out pairs row by row from the top, right to left within a row.
            // Animation 5 starts at the bottom row and moves up, left to right. Any other
            // animation walks cells 0 to 63 in index order.
            switch (boardAnimSprite.anim) {
                case 1:
                    rowsTopDown = 1;
                    rowsBottomUp = 0;
                    break;
                case 5:
                    rowsTopDown = 0;
                    rowsBottomUp = 1;
                    break;
                default:
                    rowsTopDown = 0;
                    rowsBottomUp = 0;
                    break;
            }
            if (offsets != null) {
                if (rowsTopDown == 0 && rowsBottomUp == 0) {
                    int pair = 0;
                    // The pair + 1 bound makes sure a full x,y pair remains before a cell takes
                    // one.
                    for (int cell = 0; cell < 64 && pair + 1 < offsets.length; cell++, pair += 2) {
                        for (; cell < 64 && (cells[cell] & 0x80000) == 0; cell++) {}
                        if (cell >= 64) {
                            break;
                        }
                        // The piece under the cursor carries selectedSprite with it, so the
                        // selection highlight follows the moving piece.
                        if ((cell & 7) == cursorColumn && cell / 8 == cursorRow) {
                            Sprite selected = selectedSprite;
                            int pieceX = offsets[pair] + originX;
                            int pieceY = offsets[pair + 1] + originY;
                            selected.posX = pieceX;
                            selected.posY = pieceY;
                        }
                        // Bit 0x80000 is cleared only for the paintPiece call and is set again
                        // afterwards, so the cell is still flagged when this loop runs on the next
                        // frame.
                        cells[cell] &= ~0x80000;
                        // Stored relative to the board, minus 30, in 8.8 fixed point. Example:
                        // offset 100, originX 20 and boardX 10 give (100 + 20 - 10 - 30) << 8 = 80
                        // << 8 = 20480.
                        pieceOffsetX[cell] = offsets[pair] + originX - boardX - 30 << 8;
                        pieceOffsetY[cell] = offsets[pair + 1] + originY - boardY - 30 << 8;
                        paintPiece(GameCanvasBase.mainGraphics, cell, cells[cell], offsets[pair] + originX, offsets[pair + 1] + originY, false);
                        cells[cell] |= 0x80000;
                    }
                } else if (rowsBottomUp == 0) {
                    int cell = 7;
                    int pair = 0;
                    for (int row = 0; row < 8 && pair + 1 < offsets.length; row++) {
                        for (int step = 0; step < 8 && pair + 1 < offsets.length; step++, pair += 2) {
                            int rowStart = row << 3;
                            // Scans leftward within the current row for the next flagged cell. If
                            // none is left, the row is abandoned and the remaining pairs go to the
                            // next row.
                            for (; cell >= rowStart && (cells[cell] & 0x80000) == 0; cell--) {}
                            if (cell < rowStart) {
                                cell = rowStart;
                                break;
                            }
                            if ((cell & 7) == cursorColumn && cell / 8 == cursorRow) {
                                Sprite selected = selectedSprite;
                                int pieceX = offsets[pair] + originX;
                                int pieceY = offsets[pair + 1] + originY;
                                selected.posX = pieceX;
                                selected.posY = pieceY;
                            }
                            cells[cell] &= ~0x80000;
                            pieceOffsetX[cell] = offsets[pair] + originX - boardX - 30 << 8;
                            pieceOffsetY[cell] = offsets[pair + 1] + originY - boardY - 30 << 8;
                            paintPiece(GameCanvasBase.mainGraphics, cell, cells[cell], offsets[pair] + originX, offsets[pair + 1] + originY, false);
                            cells[cell] |= 0x80000;
                            cell--;
                        }
                        // After a row runs out of flagged cells, cell sits at rowStart, and adding
                        // 15 puts it on the last cell of the next row.
                        cell += 15;
                    }
                } else {
                    int cell = 56;
                    int pair = 0;
                    for (int row = 7; row >= 0 && pair + 1 < offsets.length; row--) {
                        for (int step = 0; step < 8 && pair + 1 < offsets.length; step++, pair += 2) {
                            int rowEnd = (row + 1 << 3) - 1;
                            // Mirrors the top-down walk: it scans rightward through the row up to
                            // and including the row's last index.
                            for (; cell <= rowEnd && (cells[cell] & 0x80000) == 0; cell++) {}
                            if (cell > rowEnd) {
                                cell = rowEnd;
                                break;
                            }
                            if ((cell & 7) == cursorColumn && cell / 8 == cursorRow) {
                                Sprite selected = selectedSprite;
                                int pieceX = offsets[pair] + originX;
                                int pieceY = offsets[pair + 1] + originY;
                                selected.posX = pieceX;
                                selected.posY = pieceY;
                            }
                            cells[cell] &= ~0x80000;
                            pieceOffsetX[cell] = offsets[pair] + originX - boardX - 30 << 8;
                            pieceOffsetY[cell] = offsets[pair + 1] + originY - boardY - 30 << 8;
                            paintPiece(GameCanvasBase.mainGraphics, cell, cells[cell], offsets[pair] + originX, offsets[pair + 1] + originY, false);
                            cells[cell] |= 0x80000;
                            cell++;
                        }
                        // After a row runs out, cell sits at rowEnd, and subtracting 15 puts it on
                        // the first cell of the row above.
                        cell -= 15;
                    }
                }
            }
        }
        // Layer 2 is drawn first and layer 0 last; particles still counting down their delay are
        // skipped.
        for (int layer = 2; layer >= 0; layer--) {
            for (int p = 0; p < particleCount; p++) {
                if (particleLayers[p] == layer && particleDelays[p] <= 0) {
                    if (particlePalettes[p] != -1) {
                        // The set's palette is saved and restored around the paint, so later
                        // paints from the same set keep their palette.
                        int savedPalette = particles[p].sprite.getPalette();
                        if (particlePalettes[p] != 7) {
                            particles[p].sprite.setPalette(particlePalettes[p]);
                        } else {
                            // palette 7 picks one of the six palettes at random
                            SpriteSet set = particles[p].sprite;
                            int roll = random.nextInt();
                            if (roll < 0) {
                                roll = -roll;
                            }
                            set.setPalette(roll % 6);
                        }
                        particles[p].paint();
                        particles[p].sprite.setPalette(savedPalette);
                    } else {
                        particles[p].paint();
                    }
                }
            }
        }
        if (bonusSprite.sprite != null) {
            // When the bonus animation finishes, animation 0 moves on to 1. Animation 1 repeats,
            // or if bonusActive it switches to 3 when bonusValue is above 10000 and to 5
            // otherwise. A finished 5 clears the sprite, and a finished 3 is no longer drawn.
            if (bonusSprite.isAnimDone()) {
                switch (bonusSprite.anim) {
                    case 0:
                        bonusSprite.setAnim(1, 2);
                        bonusSprite.paint();
                        break;
                    case 1:
                        if (bonusActive) {
                            if (bonusValue > 10000) {
                                bonusSprite.setAnim(3, 1);
                            } else {
                                bonusSprite.setAnim(5, 1);
                            }
                        } else {
                            bonusSprite.setAnim(1, 1);
                        }
                        bonusSprite.paint();
                        break;
                    case 5:
                        bonusSprite.setSprite(null);
                        break;
                    default:
                        break;
                }
            } else {
                bonusSprite.paint();
            }
        }
        if (backgroundSprite.sprite != null) {
            backgroundSprite.paint();
        }
        if (overlaySprite.sprite != null) {
            overlaySprite.paint();
        }
        // Each side sprite runs a small state machine keyed by its effect kind, with anim -1
        // meaning idle. Kinds 0, 1 and 3 go from 5 to a looping 6 and reset after 7. Kinds 2 and 4
        // go from 7 to a looping 8 and reset after 9.
        for (int side = 0; side < 4; side++) {
            if (sideSprites[side].anim != -1) {
                if (sideSprites[side].isAnimDone()) {
                    if (sideEffectKinds[side] != 0 && sideEffectKinds[side] != 1) {
                        if (sideEffectKinds[side] == 3) {
                            switch (sideSprites[side].anim) {
                                case 5:
                                    sideSprites[side].setAnim(6, -1);
                                    sideSprites[side].paint();
                                    break;
                                case 7:
                                    sideSprites[side].reset();
                                    break;
                                default:
                                    break;
                            }
                        } else if (sideEffectKinds[side] == 4) {
                            switch (sideSprites[side].anim) {
                                case 7:
                                    sideSprites[side].setAnim(8, -1);
                                    sideSprites[side].paint();
                                    break;
                                case 9:
                                    sideSprites[side].reset();
                                    break;
                                default:
                                    break;
                            }
                        } else if (sideEffectKinds[side] == 2) {
                            switch (sideSprites[side].anim) {
                                case 7:
                                    sideSprites[side].setAnim(8, -1);
                                    sprites[46].paintAnimFrame(graphics, sideSprites[side].anim, sideSprites[side].frame, sideSprites[side].posX, sideSprites[side].posY, 0, 0, 0);
                                    sideSprites[side].paint();
                                    break;
                                case 9:
                                    sideSprites[side].reset();
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        switch (sideSprites[side].anim) {
                            case 5:
                                sideSprites[side].setAnim(6, -1);
                                sideSprites[side].paint();
                                if (sideEffectKinds[side] == 1) {
                                    sprites[24].paintAnimFrame(graphics, sideSprites[side].anim, sideSprites[side].frame, sideSprites[side].posX, sideSprites[side].posY, 0, 0, 0);
                                }
                                break;
                            case 7:
                                sideSprites[side].reset();
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Kind 2 draws a frame of sprites[46] under the effect and kind 1 draws
                    // sprites[24] over it, both at the effect's current animation and frame.
                    if (sideEffectKinds[side] == 2) {
                        sprites[46].paintAnimFrame(graphics, sideSprites[side].anim, sideSprites[side].frame, sideSprites[side].posX, sideSprites[side].posY, 0, 0, 0);
                    }
                    sideSprites[side].paint();
                    if (sideEffectKinds[side] == 1) {
                        sprites[24].paintAnimFrame(graphics, sideSprites[side].anim, sideSprites[side].frame, sideSprites[side].posX, sideSprites[side].posY, 0, 0, 0);
                    }
                }
            }
        }
        // selectedSprite runs the same kind-driven sequence as the side sprites, keyed by
        // selectedEffectKind.
        if (selectedSprite.sprite != null) {
            if (selectedSprite.isAnimDone()) {
                if (selectedEffectKind != 0 && selectedEffectKind != 1) {
                    if (selectedEffectKind == 3) {
                        switch (selectedSprite.anim) {
                            case 5:
                                selectedSprite.setAnim(6, -1);
                                selectedSprite.paint();
                                break;
                            case 7:
                                selectedSprite.reset();
                                break;
                            default:
                                break;
                        }
                    } else if (selectedEffectKind == 4) {
                        switch (selectedSprite.anim) {
                            case 7:
                                selectedSprite.setAnim(8, -1);
                                selectedSprite.paint();
                                break;
                            case 9:
                                selectedSprite.reset();
                                break;
                            default:
                                break;
                        }
                    } else if (selectedEffectKind == 2) {
                        switch (selectedSprite.anim) {
                            case 7:
                                selectedSprite.setAnim(8, -1);
                                sprites[46].paintAnimFrame(graphics, selectedSprite.anim, selectedSprite.frame, selectedSprite.posX, selectedSprite.posY, 0, 0, 0);
                                selectedSprite.paint();
                                break;
                            case 9:
                                selectedSprite.reset();
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    switch (selectedSprite.anim) {
                        case 5:
                            selectedSprite.setAnim(6, -1);
                            selectedSprite.paint();
                            if (selectedEffectKind == 1) {
                                sprites[24].paintAnimFrame(graphics, selectedSprite.anim, selectedSprite.frame, selectedSprite.posX, selectedSprite.posY, 0, 0, 0);
                            }
                            break;
                        case 7:
                            selectedSprite.reset();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                if (selectedEffectKind == 2) {
                    sprites[46].paintAnimFrame(graphics, selectedSprite.anim, selectedSprite.frame, selectedSprite.posX, selectedSprite.posY, 0, 0, 0);
                }
                selectedSprite.paint();
                if (selectedEffectKind == 1) {
                    sprites[24].paintAnimFrame(graphics, selectedSprite.anim, selectedSprite.frame, selectedSprite.posX, selectedSprite.posY, 0, 0, 0);
                }
            }
        }
        // horizontal outline of the board mask
        int rowStart = 0;
        // Along each row, every masked cell gets frame 1. A masked cell that follows an unmasked
        // one also gets frame 3, except in column 0. The first unmasked cell after a run gets
        // frame 5. Example: a row masked in columns 2 to 5 draws frame 3 at column 2 and frame 5
        // at column 6.
        for (int row = 0; row < rowCount; row++) {
            int cell = rowStart;
            int inside = 0;
            for (int col = 0; col < columnCount; col++) {
                if (boardMask[cell] != 0) {
                    int tileX = boardX + col * 60;
                    int tileY = boardY + row * 60;
                    sprites[23].paintFrame(gridGraphics, 1, tileX, tileY, 0, 0, 0);
                    if (inside == 0) {
                        inside = 1;
                        if (col > 0) {
                            sprites[23].paintFrame(gridGraphics, 3, tileX, tileY, 0, 0, 0);
                            inside = 1;
                        }
                    }
                } else if (inside != 0) {
                    inside = 0;
                    int tileX = boardX + col * 60;
                    int tileY = boardY + row * 60;
                    sprites[23].paintFrame(gridGraphics, 5, tileX, tileY, 0, 0, 0);
                }
                cell++;
            }
            rowStart += 8;
        }
        // vertical outline of the board mask
        for (int col = 0; col < columnCount; col++) {
            int inside = 0;
            int cell = col;
            for (int row = 0; row < rowCount; row++) {
                if (boardMask[cell] != 0) {
                    if (inside == 0) {
                        int tileX = boardX + col * 60;
                        int tileY = boardY + row * 60;
                        sprites[23].paintFrame(gridGraphics, 2, tileX, tileY, 0, 0, 0);
                        inside = 1;
                    }
                } else if (inside != 0) {
                    int tileX = boardX + col * 60;
                    int tileY = boardY + row * 60;
                    sprites[23].paintFrame(gridGraphics, 4, tileX, tileY, 0, 0, 0);
                    inside = 0;
                }
                cell += 8;
            }
            if (inside != 0) {
                int tileX = boardX + col * 60;
                int tileY = boardY + 480;
                sprites[23].paintFrame(gridGraphics, 4, tileX, tileY, 0, 0, 0);
            }
        }
        // inner corners of the board mask
        int cornerRowStart = 0;
        // Each unmasked cell with masked neighbours on two perpendicular sides gets a corner
        // frame: 7 for left and above, 6 for left and below, 8 for right and above, 9 for right
        // and below. The bounds 0 and 7 keep the neighbour indices inside the 64 cells.
        for (int row = 0; row < rowCount; row++) {
            int cell = cornerRowStart;
            for (int col = 0; col < columnCount; col++) {
                if (boardMask[cell] == 0) {
                    if (col > 0 && boardMask[cell - 1] != 0) {
                        if (row > 0 && boardMask[cell - 8] != 0) {
                            int tileX = boardX + col * 60;
                            int tileY = boardY + row * 60;
                            sprites[23].paintFrame(gridGraphics, 7, tileX, tileY, 0, 0, 0);
                        }
                        if (row < 7 && boardMask[cell + 8] != 0) {
                            int tileX = boardX + col * 60;
                            int tileY = boardY + row * 60;
                            sprites[23].paintFrame(gridGraphics, 6, tileX, tileY, 0, 0, 0);
                        }
                    }
                    if (col < 7 && boardMask[cell + 1] != 0) {
                        if (row > 0 && boardMask[cell - 8] != 0) {
                            int tileX = boardX + col * 60;
                            int tileY = boardY + row * 60;
                            sprites[23].paintFrame(gridGraphics, 8, tileX, tileY, 0, 0, 0);
                        }
                        if (row < 7 && boardMask[cell + 8] != 0) {
                            int tileX = boardX + col * 60;
                            int tileY = boardY + row * 60;
                            sprites[23].paintFrame(gridGraphics, 9, tileX, tileY, 0, 0, 0);
                        }
                    }
                }
                cell++;
            }
            cornerRowStart += 8;
        }
        // The selector is not drawn during a swap. A finished animation 1 starts a looping 0, and
        // a finished 3 resets the selector.
        if (selectorSprite.sprite != null && !selectorHidden && !swapping) {
            if (selectorSprite.isAnimDone()) {
                switch (selectorSprite.anim) {
                    case 1:
                        selectorSprite.setAnim(0, -1);
                        selectorSprite.paint();
                        break;
                    case 3:
                        selectorSprite.reset();
                        break;
                    default:
                        break;
                }
            } else {
                selectorSprite.paint();
            }
        }
        if (cursorShown && !inputLocked && !isBusy()) {
            int popup;
            // popups older than 50 are drawn below the cursor, the rest above it
            for (popup = 0; popup < popupCount && popupTimes[popup] <= 50; popup++) {
                popups[popup].paint();
            }
            // The target is the centre of the selected cell in board coordinates, half a 60-pixel
            // tile past the cell's left and top.
            int targetX = columnX[cursorColumn] + 30;
            int targetY = rowY[cursorRow] + 30;
            int stepX = targetX - cursorX;
            int stepY = targetY - cursorY;
            // Dividing by cursorSteps makes the cursor land exactly when the count runs out.
            // Example: cursorX 0, target 150 and cursorSteps 3 move by 50, then by (150 - 50) / 2
            // = 50, then by the last 50. With 0 or 1 step left, the cursor jumps straight to the
            // target.
            if (cursorSteps > 1) {
                stepX /= cursorSteps;
                stepY /= cursorSteps;
            }
            cursorX = stepX + cursorX;
            cursorY = stepY + cursorY;
            if (cursorSteps > 0) {
                cursorSteps--;
            }
            int drawX = boardX + cursorX;
            int drawY = boardY + cursorY;
            int cell = cursorColumn + (cursorRow << 3);
            // cursorIdleAnim records which animation is set, so the animation is only switched
            // when the state changes group and is not restarted every frame. In any other state,
            // the position and animation are left as they were.
            if (gameState == 0) {
                if (!cursorIdleAnim) {
                    cursorIdleAnim = true;
                    cursorSprite.reset();
                    cursorSprite.setSprite(sprites[2]);
                    cursorSprite.setAnim(0, -1);
                }
                Sprite cursor = cursorSprite;
                cursor.posX = drawX;
                cursor.posY = drawY;
                cursorSprite.update(GameCanvasBase.frameTime);
            } else if (gameState == 1 || gameState == 47 || gameState == 48 || gameState == 49) {
                if (cursorIdleAnim) {
                    cursorIdleAnim = false;
                    cursorSprite.reset();
                    cursorSprite.setSprite(sprites[2]);
                    cursorSprite.setAnim(1, -1);
                }
                Sprite cursor = cursorSprite;
                cursor.posX = drawX;
                cursor.posY = drawY;
                cursorSprite.update(GameCanvasBase.frameTime);
            }
            // The cursor info is placed at the target cell's screen position, not at the eased
            // cursor position.
            paintCursorInfo(graphics, cells[cell], targetX + boardX, targetY + boardY);
            for (; popup < popupCount; popup++) {
                popups[popup].paint();
            }
        } else {
            for (int popup = 0; popup < popupCount; popup++) {
                // Without a cursor, popups are suppressed while gameState is between 37 and 41.
                if (gameState < 37 || gameState > 41) {
                    popups[popup].paint();
                }
            }
        }
        // remove finished particles by swapping them to the end of the list
        for (int p = 0; p < particleCount; p++) {
            if (particles[p].isAnimDone()) {
                if (particleKinds[p] == 1) {
                    specialParticles--;
                }
                particles[p].reset();
                Sprite swapSprite = particles[p];
                particles[p] = particles[particleCount - 1];
                particles[particleCount - 1] = swapSprite;
                byte swapKind = particleKinds[p];
                particleKinds[p] = particleKinds[particleCount - 1];
                particleKinds[particleCount - 1] = swapKind;
                byte swapLayer = particleLayers[p];
                particleLayers[p] = particleLayers[particleCount - 1];
                particleLayers[particleCount - 1] = swapLayer;
                int swapPalette = particlePalettes[p];
                particlePalettes[p] = particlePalettes[particleCount - 1];
                particlePalettes[particleCount - 1] = swapPalette;
                particleDelays[p] = particleDelays[particleCount - 1];
                particleDelays[particleCount - 1] = 0;
                particleCount--;
            }
        }
        // Only the third sprite of each effect layer is drawn here, after everything else in this
        // method.
        for (int layer = 0; layer < getEffectLayerCount(); layer++) {
            if (effectLayers[layer][2].sprite != null) {
                effectLayers[layer][2].paint();
            }
        }
    }

    /**
     * In state 3, an award is granted when every goal is done: 21 in mode 3 and 22 otherwise. With
     * goalCount 0 the check passes. After delay(200) the state becomes 2, through setState when
     * changeState is true and by writing gameState directly otherwise.
     */
    private static void endLevel(boolean changeState) {
        if (gameState == 3) {
            int allDone = 1;
            for (int goal = 0; goal < goalCount; goal++) {
                if (goalsDone[goal] == 0) {
                    allDone = 0;
                    break;
                }
            }
            if (allDone != 0) {
                unlockAward(gameMode == 3 ? 21 : 22);
            }
        }
        delay(200);
        if (changeState) {
            setState(2);
        } else {
            gameState = 2;
        }
    }

    /**
     * Returns the largest third value among the current level entry and up to two following ones,
     * clipped at the last entry. Example: levelIndex 4 with levelCount 6 reads entries 14 and 17.
     * Because max starts at 0, negative values give 0, and so does a levelIndex at or past
     * levelCount, since the loop then never runs.
     */
    private static int getUpcomingMax() {
        int last = levelIndex + 2;
        if (last >= levelCount) {
            last = levelCount - 1;
        }
        // entries are triples; the third value of each is compared
        int entry = levelIndex * 3 + 2;
        short max = 0;
        for (; entry <= last * 3 + 2; entry += 3) {
            if (levelTable[entry] > max) {
                max = levelTable[entry];
            }
        }
        return max;
    }

    /**
     * Draws the level panel with a 200-pixel progress bar between the current and next level
     * labels; the bar blinks when time runs low.
     */
    private static void paintLevelProgress(Graphics graphics) {
        paintPanel(graphics, 75, 75, true, texts[146], 4);
        // The bar grows with the score earned since the level began. Example: 750 points over a
        // range of 1500 gives 750 * 200 / 1500 = 100 pixels.
        int barWidth = (score - levelStartScore) * 200 / getLevelScoreRange(level);
        hudSprites[34].paintFrame(graphics, 0, 240, 112, 0, 0, 0);
        // the bar blinks when little time is left
        if (timeLeft < 1500) {
            // Below 1500, the triple passed flips every 125 units of timeLeft. Example: timeLeft
            // 1400 gives 1400 % 250 = 150, so the 255,0,0 triple is used.
            if (timeLeft % 250 < 125) {
                graphics.a(255, 255, 255);
            } else {
                graphics.a(255, 0, 0);
            }
        } else {
            graphics.a(255, 255, 0);
        }
        graphics.d(140, 105, barWidth, 15);
        hudSprites[34].paintFrame(graphics, 1, 140, 105, 0, 0, 0);
        graphics.d(0, 0, 480, 800);
        // Language index 10 draws the labels with fonts[1]; every other language uses fonts[0].
        if (languageIndex == 10) {
            fonts[1].drawString(graphics, new StringBuffer().append(texts[147]).append(level + 1).toString(), 125, 112, 10);
        } else {
            fonts[0].drawString(graphics, new StringBuffer().append(texts[147]).append(level + 1).toString(), 125, 112, 10);
        }
        // The next-level label is left out on the last level.
        if (level < levelTotal - 1) {
            if (languageIndex == 10) {
                fonts[1].drawString(graphics, new StringBuffer().append(texts[147]).append(level + 2).toString(), 355, 112, 6);
            } else {
                fonts[0].drawString(graphics, new StringBuffer().append(texts[147]).append(level + 2).toString(), 355, 112, 6);
            }
        }
    }

    /**
     * Reads the cell info in mode 0, where bit 0x100 is a flag and the remaining bits are a count.
     * Example: 0x104 has count 4 and the flag, so it returns true. 0x003 lacks the flag and 0x102
     * has too low a count, so both return false.
     */
    private static boolean isChainMatch(int column, int row) {
        int info = getCellInfo(column, row, 0);
        return (info & ~0x100) >= 3 && (info & 0x100) != 0;
    }
}
