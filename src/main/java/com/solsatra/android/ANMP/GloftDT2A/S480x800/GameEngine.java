/*
 * Static game logic for an 8x8 board whose per-cell arrays are indexed row * 8 + col. updateTimers
 * runs once per frame: it advances the animations, checks the end conditions that switch to state
 * 50, and runs the countdown timers. spreadFill fills a cell, stamps timings on nearby cells and
 * chains into further fills recursively, sharing the static board arrays and the floodDepth
 * counter. Small helpers support them: bit-length and fixed-point maths, little-endian writers
 * that return the next buffer position, sprite-sheet loading, age text from templates, and queues
 * of effect animations and item records.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.io.InputStream;
import java.util.Date;
import java.util.Random;

public final class GameEngine extends OverlayRenderer {

    private static int storedValue;
    private static int storedIndex;
    private static long storedTimestamp;
    private static String[] strings;
    private static String storedText;
    /**
     * Position in cursorPath; selectPrevious wraps it to savedTime - 1, so savedTime acts as the
     * count of valid cursorPath entries.
     */
    private static int cursorIndex;
    private static int buttonX;
    private static int buttonY;
    private static int buttonValue;
    private static int gameState;
    private static boolean dirtyFlag2;
    private static int pendingCount;
    private static int lastButtonMask;
    /**
     * Nesting depth of spreadFill; each level marks boardBackup with bit 1 << floodDepth, so every
     * call must leave it at its entry value.
     */
    private static int floodDepth;
    private static int elapsedMillis2;
    private static int elapsedTime2;
    private static int scoreAccum2;
    private static int rateDivisor;
    private static int lastScore;
    private static int livesIndex;
    private static int runCount;
    private static int nextState;
    private static int stateTimer;
    private static int elapsedTicks2;
    private static int fxTimer;
    private static int scoreAccum;
    private static int turnStamp;
    private static int touchState;
    private static int menuState;
    private static SpriteSheet fontSprites[];
    private static SpriteSheet sprites[];
    private static short levelData[][][] = null;
    private static SpriteSheet spawnSprites[] = null;
    private static boolean storedFlag = false;
    private static int storedMode;
    private static int cursorPath[];
    private static int savedTime;
    private static AnimationPlayer screenAnimation;
    private static boolean cursorRedraw;
    /**
     * Bitmask of ids already passed to showScreen; once a bit is set, that id is not shown again.
     */
    private static int checksum;
    private static boolean autoPlay;
    private static int bossHp;
    private static int indexFF;
    private static short iconIds2[];
    private static int gridCols;
    private static int gridRows;
    /**
     * The low byte is the cell type and bits 0x1000 to 0x40000 are flags; spreadFill sets 0x40000
     * on every cell it starts from.
     */
    private static int cellFlags2[];
    /**
     * Scratch bits for spreadFill: bit 0 marks cells on runs the fill did not reach, and bit 1 <<
     * floodDepth marks the cells reached at that nesting level.
     */
    private static int boardBackup[];
    private static int tileMarks[];
    private static byte cellBlocked[];
    private static byte cellOccupied[];
    private static int cellTurn[];
    private static int gridCosts[];
    private static byte bytesGn[];
    private static int bonusCosts[];
    private static byte bytesGt[];
    private static byte maleData3[];
    private static byte bytesGu[];
    private static byte cellTimer[];
    private static int heldCell[];
    private static byte heldCount[];
    private static AnimationPlayer activeMenu;
    private static AnimationPlayer nextMenu;
    private static AnimationPlayer auxMenu;
    private static int hintRow;
    private static AnimationPlayer effectSprites[];
    private static boolean boardChanged;
    private static int bonusValue;
    private static boolean autoPlay2;
    private static boolean gameOver2;
    private static boolean paused6;
    private static boolean bossActive;
    private static boolean hasLives;
    private static boolean allSlotsFull;
    private static boolean allowPassThrough;
    private static int clipRect[];
    /**
     * runStarts holds each run's first cell and runLengths its cell count; a pieceType of 2 steps
     * by 1 along a row, and any other value steps by 8 down a column.
     */
    private static int runLengths[];
    private static int runStarts[];
    private static byte pieceType[];
    private static int markerIndices[];
    private static int placeCount;
    /**
     * For each pattern, patternDX..patternDY is the column offset range and
     * patternMinY..patternMaxY the row offset range around a filled cell.
     */
    private static byte patternDX[];
    private static byte patternMinY[];
    private static byte patternDY[];
    private static byte patternMaxY[];
    private static int fillCount;
    private static int pendingBits;
    private static int idleCounter;
    private static Random random4;
    private static int activeItems[][];
    private static int activeCount6;
    private static int currentSlot2;
    private static int helpStep;

    /**
     * Binary search over powers of two that gives floor(log2(v)) for v >= 1, capped at 30; inputs
     * 0, 1 and negative values all give 0. Example: 1000 is at least 512 but below 1024, so the
     * result is 9.
     */
    private static int bitLength(int v) {
        if(v >= 0x10000) {
            if(v >= 0x1000000) {
                if(v >= 0x10000000) {
                    if(v >= 0x40000000) {
                        return 30;
                    }
                    if(v >= 0x20000000) {
                        return 29;
                    }
                    return 28;
                }
                if(v >= 0x4000000) {
                    if(v >= 0x8000000) {
                        return 27;
                    }
                    return 26;
                }
                if(v >= 0x2000000) {
                    return 25;
                }
                return 24;
            }
            if(v >= 0x100000) {
                if(v >= 0x400000) {
                    if(v >= 0x800000) {
                        return 23;
                    }
                    return 22;
                }
                if(v >= 0x200000) {
                    return 21;
                }
                return 20;
            }
            if(v >= 0x40000) {
                if(v >= 0x80000) {
                    return 19;
                }
                return 18;
            }
            if(v >= 0x20000) {
                return 17;
            }
            return 16;
        }
        if(v >= 256) {
            if(v >= 4096) {
                if(v >= 0x4000) {
                    if(v >= 0x8000) {
                        return 15;
                    }
                    return 14;
                }
                if(v >= 0x2000) {
                    return 13;
                }
                return 12;
            }
            if(v >= 1024) {
                if(v >= 2048) {
                    return 11;
                }
                return 10;
            }
            if(v >= 512) {
                return 9;
            }
            return 8;
        }
        if(v >= 16) {
            if(v >= 64) {
                if(v >= 128) {
                    return 7;
                }
                return 6;
            }
            if(v >= 32) {
                return 5;
            }
            return 4;
        }
        if(v >= 4) {
            if(v >= 8) {
                return 3;
            }
            return 2;
        }
        return v < 2 ? 0 : 1;
    }

    /**
     * Steps back one entry, wrapping from 0 to savedTime - 1, then reselects the item at that path
     * entry. Example: savedTime 5 and cursorIndex 0 give 4. savedTime must be positive, or the
     * index becomes -1.
     */
    private static void selectPrevious() {
        if(cursorIndex > 0) {
            cursorIndex--;
        } else {
            cursorIndex = savedTime - 1;
        }
	    setCurrentItem(cursorPath[cursorIndex], buttonX + (buttonY >> 1), buttonValue);
        menuState = -1;
        touchState = 0;
        cursorRedraw = false;
    }

    // fixed-point square root: inverse square root estimate multiplied by v
    private static int reciprocal(int v) {
        // Zero and negative inputs stop here, before bitLength, which would report 0 for them.
        if(v <= 0) {
            return 0;
        }
        // shift is the position of the leading bit; both branches place the 22 bits below it in
        // tmp, shifting left for small values and right for large ones.
        int shift = bitLength(v);
        int tmp;
        if(shift < 23) {
            tmp = (v << 22 - shift) & 0x3fffff;
            // Subtracting the packed exponent and mantissa from the constant yields the initial
            // estimate as a float-style bit pattern.
            tmp = 1597463174 - ((shift + 119) << 22 | tmp);
        } else {
            tmp = (v >>> shift - 22) & 0x3fffff;
            tmp = 1597463174 - ((shift + 119) << 22 | tmp);
        }
        // Unpacks the estimate: restores the hidden bit above the 23 mantissa bits and shifts
        // right by 132 minus the exponent field to get a fixed-point b.
        long b = (tmp & 0x7fffff) + 0x800000 >>> 132 - ((tmp & 0x7f800000) >>> 23);
        // Refines b once using v * b * b, multiplies the result by v and drops 32 fractional bits.
        return (int) ((b * (103079215104L - (b * b >>> 9) * v >>> 18) >>> 4) * v >>> 32);
    }

    private static void resetIdle() {
        idleCounter = -120;
        clearBuffers();
    }

    private static void updateTimers() {
        activeMenu.advance(frameTime);
        nextMenu.advance(frameTime);
	    auxMenu.advance(frameTime);
        screenAnimation.advance(frameTime);
        // End conditions are checked only while autoPlay2 and gameOver2 are clear and nextState is
        // not 7. Several can fire in one frame, but helpStep keeps the code of the first one
        // because it is written only while it is still -1.
        if(!autoPlay2 && !gameOver2 && nextState != 7) {
            // Fires when the countdown would reach zero within this frame.
            if(autoPlay && elapsedMillis2 <= frameTime) {
                elapsedMillis2 = 0;
                if(helpStep == -1) {
                    helpStep = 4;
                }
                changeState(50);
                stateTimer = 0;
            }
            // Fires once elapsedTicks2 reaches a positive bossHp, only in state 0 and only when no
            // other end mode is active.
            if(bossHp > 0 && elapsedTicks2 >= bossHp && !autoPlay && !paused6 && !bossActive && !allSlotsFull && nextState == 0) {
                if(helpStep == -1) {
                    helpStep = 5;
                }
                changeState(50);
                stateTimer = 0;
            }
            if(paused6) {
                int flag = 0;
                // Fires when no cell with type byte 0x1d is left.
                for(int i = 0; i < 64; i++) {
                    if((cellFlags2[i] & 0xff) == 0x1d) {
                        flag = 1;
                    }
                }
                if(flag == 0) {
                    if(helpStep == -1) {
                        helpStep = 6;
                    }
                    changeState(50);
                    stateTimer = 0;
                }
            }
            if(hasLives) {
                // livesIndex 15 counts as exhausted without reading iconIds2; otherwise a high
                // byte of 0 in that entry counts. This condition never sets helpStep.
                boolean flag = livesIndex == 15;
                int value = flag? 0: iconIds2[livesIndex] >> 8;
                if(flag || value == 0) {
                    changeState(50);
                    stateTimer = 0;
                }
            }
            // ends once every occupied slot holds exactly one item
            if(allSlotsFull) {
                boolean empty = true;
                for(int i = 0; i < 5; i++) {
                    if(heldCell[i] != -1 && heldCount[i] != 1) {
                        empty = false;
                    }
                }
                if(empty) {
                    if(helpStep == -1) {
                        helpStep = 8;
                    }
                    changeState(50);
                    stateTimer = 0;
                }
            }
        }
        switch(nextState) {
        case 46: case 7: case 43:
        case 6: case 51:
            updateProgress();
            break;
        }
        // Play states run the countdown, clamped at 0, and the play-time counters only while
        // bonusValue is 0 and hintRow is negative.
        switch(nextState) {
        case 0: case 1: case 10:
        case 47: case 48: case 49:
            if(bonusValue == 0 && hintRow < 0) {
                elapsedMillis2 -= frameTime;
                elapsedMillis2 = elapsedMillis2 < 0? 0: elapsedMillis2;
                elapsedTime2 += frameTime;
                if(paused6) {
                    scoreAccum2 += frameTime;
                }
            }
            break;

        default:
            break;
        }

        // Ticks gained since lastScore refill the countdown by indexFF / 90 for every rateDivisor
        // ticks, capped at indexFF. Example: indexFF 900, rateDivisor 2 and 4 new ticks add 20. A
        // gain smaller than rateDivisor adds nothing, yet lastScore still advances.
        if(indexFF > 0) {
            if(rateDivisor > 0) {
                elapsedMillis2 = indexFF < elapsedMillis2 + ((elapsedTicks2 - lastScore) / rateDivisor * (indexFF / 90))?
                        indexFF: elapsedMillis2 + ((elapsedTicks2 - lastScore) / rateDivisor * (indexFF / 90));
                if(elapsedTicks2 != lastScore) {
                    dirtyFlag2 = true;
                }
                lastScore = elapsedTicks2;
            }
            // Running out outside autoPlay restarts through startGame unless nextState is 7 or 10,
            // and always stops both menu players.
            if(elapsedMillis2 <= 0 && !autoPlay) {
                if(nextState != 7 && nextState != 10) {
                    gameState = 0;
                    startGame();
                }
                drawRect(8, 5, 6, 30);
                activeMenu.play(-1, -1);
                nextMenu.play(-1, -1);
            } else {
                updateProgress();
	        }
        }
    }

    /**
     * An id of -1 is shown every time. Any other id counts as a bit and is shown only once, with a
     * 2500 countdown, or -1 for ids 4, 8 and 16. Sound 11 plays even when the id was already
     * shown.
     */
    private static void showScreen(int id) {
        if(id == -1) {
            pendingCount = 2500;
            lastButtonMask = id;
            persistState(true);
        } else {
            if((checksum & id) == 0) {
                checksum |= id;
                pendingBits |= id;
                pendingCount = 2500;
                lastButtonMask = id;
                if(lastButtonMask == 4 || lastButtonMask == 8 || lastButtonMask == 16) {
                    pendingCount = -1;
                }
                persistState(true);
            }

        }
        playSound2(11);
    }

    /**
     * Returns the centre of the span of length len starting at p. A centred span gains an extra
     * width of lineHeight plus a quarter of it. Unless bit 0x20 is set, p moves back by that
     * width, or by half of it with bit 0x8, and len grows by it. Example: lineHeight 20 gives a
     * width of 25, so p 100, len 200 and align 0 give 75 + 25 + 100 = 200.
     */
    private static int layoutPosition(int p, int len, boolean centered, int align) {
        boolean f1 = (align & 8) != 0;
        boolean f2 = (align & 0x20) == 0;
        boolean font2 = (align & 0x10) != 0;
        int fontIdx = font2? currentSlot2: 0;
        int lineHeight = fontSprites[fontIdx].getLineHeight();
	    int iw = fontSprites[fontIdx].getLineHeight() >> 2;
        int offset = 0;
        if(centered) {
            offset = lineHeight + iw;
            if(f2) {
                p = f1? (p - (offset >> 1)): (p - offset);
                len += offset;
            }
        }
        return p + offset + (len - offset >> 1);
    }

    // length of the word that ends at start, scanning back no further than char_break
    private static int drawText(String txt, int start, int char_break) {
        int pos = start - 1;
        char c0;
        if(isAlphanumeric(txt.charAt(start))) {
            do {
                c0 = txt.charAt(pos);
            } while(c0 != '\n' && (isAlphanumeric(c0) || c0 == '\\') && --pos > char_break);
        } else {
            c0 = '\n';
        }
        return pos <= char_break || c0 == '\n'? 0: start - ++pos;
    }

    /**
     * Writes value as four little-endian bytes at p0 and returns p0 + 4, so writes can be chained
     * along one buffer. Example: 0x12345678 is stored as 78 56 34 12.
     */
    private static int readArchiveFully(byte ar[], int p0, int value) {
        int p = p0;
        ar[p++] = (byte) (value >>> 0);
        ar[p++] = (byte) (value >>> 8);
        ar[p++] = (byte) (value >>> 16);
        ar[p++] = (byte) (value >>> 24);
        return p;
    }

    /**
     * The same layout for a long: eight bytes, lowest first, returning p0 + 8.
     */
    private static int readValue(byte ar[], int p0, long value) {
        int p = p0;
        ar[p++] = (byte) (value >>> 0 & 0xff);
        ar[p++] = (byte) (value >>> 8 & 0xff);
        ar[p++] = (byte) (value >>> 16 & 0xff);
        ar[p++] = (byte) (value >>> 24 & 0xff);
        ar[p++] = (byte) (value >>> 32 & 0xff);
        ar[p++] = (byte) (value >>> 40 & 0xff);
        ar[p++] = (byte) (value >>> 48 & 0xff);
        ar[p++] = (byte) (value >>> 56 & 0xff);
        return p;
    }

    /**
     * Stores the flag as a two-byte little-endian short, 01 00 or 00 00, returning p0 + 2.
     */
    private static int readFlag(byte ar[], int p0, boolean value) {
	    int p = p0;
        short tmp = (short) (value? 1: 0);
        ar[p++] = (byte) (tmp >>> 0);
        ar[p++] = (byte) (tmp >>> 8);
        return p;
    }

    /**
     * A mask of -1 becomes one bit per palette; for example, paletteCount 3 gives 0b111. The mask
     * loop ends after its highest set bit, and when a is set it preloads each palette whose bit is
     * set. Afterwards, a together with b clears the caches, while flag4 without b compresses the
     * palette.
     */
    private static SpriteSheet createSprite(int res, int mask, int x, int y, boolean a, boolean b, boolean flag3, boolean flag4) {
        SpriteSheet spr = new SpriteSheet();
        spr.load(OverlayRenderer.loadBytes(res), 0);
        if(mask == -1) {
            mask = 0;
            for(int i = 0; i < spr.paletteCount; i++) {
                mask |= 1 << i;
            }
        }
        if(flag3) {
            spr.enableCache(true);
        }
        for(int i = 0; mask >> i != 0; i++) {
            if(((mask >> i) & 1) != 0 && a) {
                spr.preload(i, 0, -1, -1);
            }
        }
        if(a && b) {
            spr.clearCaches(true);
        } else if(!b && flag4) {
            spr.compressPalette(true, null);
        }
        return spr;
    }

    private static SpriteSheet createButton(int res, int mask, boolean a, boolean b, boolean c, boolean d) {
        return createSprite(res, mask, 0, 0, a, b, c, d);
    }

    /**
     * Ignores cls and opens path as an asset.
     */
    public static final InputStream openResourceIn(Class cls, String path) {
        return com.solsatra.android.wrapper.ResourceHelper.openAsset(path);
    }

    /**
     * Uses the absolute difference from now, so future dates read like past ones. The largest
     * non-zero unit wins: 365-day years, 30-day months, weeks, then days. Its count replaces the
     * first '#' of the matching template in strings[379] down to strings[376]; under a day,
     * strings[375] is used unchanged. Example: 45 days gives strings[378] with 1. Each template
     * needs a '#'.
     */
    private static String timeAgoText(Date d) {
        long diff = new Date().getTime() - d.getTime();
        if(diff < 0) {
            diff = -diff;
        }
        long years = diff / 31536000000L;
        long months = diff / 2592000000L;
        long weeks = diff / 604800000L;
        long days = diff / 86400000L;

        String msg_date;
        if(years > 0L) {
            String msg = strings[379];
            msg_date = msg.substring(0, msg.indexOf('#')) + years +
                    msg.substring(msg.indexOf('#') + 1, msg.length());

        } else if(months > 0L) {
            String msg = strings[378];
            msg_date = msg.substring(0, msg.indexOf('#')) + months +
                    msg.substring(msg.indexOf('#') + 1, msg.length());

        } else if(weeks > 0L) {
            String msg = strings[377];
            msg_date = msg.substring(0, msg.indexOf('#')) + weeks +
                    msg.substring(msg.indexOf('#') + 1, msg.length());

        } else if(days > 0L) {
            String msg = strings[376];
            msg_date = msg.substring(0, msg.indexOf('#')) + days +
                    msg.substring(msg.indexOf('#') + 1, msg.length());
        } else {
            msg_date = strings[375];
        }
        return msg_date;
    }

    private static short tileAt(int x, int y, int t) {
        return levelData[x][y][t];
    }

    /**
     * Starts effect slot i at (x, y) unless the cell is off the board or blocked. Types 0 and 1
     * use the sheet for the type byte plus 30, and types 3 and 4 use fixed sheets. Type 2 picks a
     * sheet by flag bit, testing 0x20000 first and 0x10000 last, with the same bit-to-sheet pairs
     * as drawAttackEffect. Any other type leaves the slot's animation as it was.
     */
    private static void queueSpawn(int i, int col, int row, int x, int y) {
        if (col < 0 || row < 0 || col >= 8 || row >= 8) return;

        int idx = (row << 3) + col;
        
        int cellType = cellFlags2[idx] & 0xff;

        if(cellBlocked[idx] != 0) return;

        markerIndices[i] = getCellType(idx);

        if(markerIndices[i] == 0 || markerIndices[i] == 1) {
            effectSprites[i].setFrameSet(sprites[cellType + 0x1e]);
            effectSprites[i].play(5, 1);
            effectSprites[i].offsetX = x;
            effectSprites[i].offsetY = y;

        } else if(markerIndices[i] == 3 ) {
            effectSprites[i].setFrameSet(sprites[0x24]);
            effectSprites[i].play(5, 1);
            effectSprites[i].offsetX = x;
            effectSprites[i].offsetY = y;

        } else if(markerIndices[i] == 4) {
            effectSprites[i].setFrameSet(sprites[0x2c]);
            effectSprites[i].play(7, 1);
            effectSprites[i].offsetX = x;
            effectSprites[i].offsetY = y;

        } else if(markerIndices[i] == 2) {
            int bonusFrameId;
            if((cellFlags2[idx] & 0x20000) != 0) {
                bonusFrameId = 38;
            } else if((cellFlags2[idx] & 0x1000) != 0) {
                bonusFrameId = 39;
            } else if((cellFlags2[idx] & 0x40000) != 0) {
                bonusFrameId = 40;
            } else if((cellFlags2[idx] & 0x2000) != 0) {
                bonusFrameId = 41;
            } else if((cellFlags2[idx] & 0x4000) != 0) {
                bonusFrameId = 42;
            } else if((cellFlags2[idx] & 0x8000) != 0) {
                bonusFrameId = 43;
            } else if((cellFlags2[idx] & 0x10000) != 0) {
                bonusFrameId = 37;
            } else {
                bonusFrameId = -1;
            }
            effectSprites[i].setFrameSet(sprites[bonusFrameId]);
            effectSprites[i].play(7, 1);
            effectSprites[i].offsetX = x;
            effectSprites[i].offsetY = y;
        }
    }

    private static void queueSpawnDetailed(int a, int b, int c, int d, int e, int f, int g, int i) {
        // records an entry in activeItems, at most 20
        if(activeCount6 >= 20) return;
        
        // Column 3 holds the width of frame g of spawnSprites[f]; column 9 starts at 0.
        spawnSprites[f].getFrameBounds(clipRect, g, 0, 0, 0, false);
        activeItems[activeCount6][0] = a;
        activeItems[activeCount6][1] = b;
        activeItems[activeCount6][2] = c;
        activeItems[activeCount6][3] = clipRect[2] - clipRect[0];
        activeItems[activeCount6][4] = d;
        activeItems[activeCount6][5] = e;
        activeItems[activeCount6][6] = f;
        activeItems[activeCount6][7] = g;
        activeItems[activeCount6][8] = i;
        activeItems[activeCount6][9] = 0;
        activeCount6++;
    }

    /**
     * Types below 6 use sprites[k + 30]. For types 23 and 24, removing bit 0x80000 and k from set
     * leaves the flag bit that picks a sheet, or sheet 30 if none matches. Example: set 0x20018
     * with k 0x18 leaves 0x20000, giving sheet 38. f0 raises the addCell mode by one.
     */
    private static void drawAttackEffect(int set, int k, int x, int y, int h, boolean f0, boolean f1) {
        if(k < 6) {
            addCell(sprites[k + 0x1e], x, y, f0? 9: 8, 1, f1, 0, -1, h, 1);
        } else if(k == 0x18 || k == 0x17) { // 24 23
            int bonus;
            switch ((set & ~0x80000) - k) {
                default:
                bonus = 0x1e; break; // 30
                case 0x10000: // 65536
                bonus = 0x25; break; // 37
                case 0x20000: // 131072
                bonus = 0x26; break; // 38
                case 0x1000: // 4096
                bonus = 0x27; break; // 39
                case 0x40000: // 262144
                bonus = 0x28; break; // 40
                case 0x2000: // 8192
                bonus = 0x29; break; // 41
                case 0x4000: // 16384
                bonus = 0x2a; break; // 42
                case 0x8000: // 32768
                bonus = 0x2b; break; // 43
            }
            addCell(sprites[bonus], x, y, f0? 6: 5, 1, f1, 0, -1, h, 1);
        }
    }

    /**
     * b marks a chained fill, which keeps time for its neighbours and stamps no pattern; a direct
     * fill adds 750. k2 counts the already-flagged cells the chain has passed through and is
     * handed on as pr.
     */
    private static void spreadFill(int col, int row, int time, int layer, boolean b, int k2) {
        int time2 = time + 750;
        int idx = (row << 3) + col;
        int pr = (cellFlags2[idx] & 0x40000) != 0? k2 + 1: k2;
        cellTimer[idx] = 0;
        cellFlags2[idx] |= 0x40000;
        floodDepth++;
        // With floodDepth at 0 on entry, the first level uses bit 2, leaving bit 0 free for
        // unreached runs.
        int sg = 1 << floodDepth;
        // Only a cell with clear fill bits counts as a new placement, and the twentieth placement
        // shows screen 0x4000.
        if((bytesGn[(row << 3) + col] & 3) == 0) {
            boardChanged = true;
            placeCount++;
            if(placeCount == 20) {
                showScreen(0x4000);
            }
        }
        if(b) {
            time2 -= 750;
            bytesGn[idx] = 2;
        } else {
            bytesGn[idx] = 1;
            // Pattern cells get a time 1100 after the neighbour start; for example, time 1000
            // gives 2850. Overlapping patterns overwrite earlier values.
            int time3 = time2 + 200 + 100 + 800;
            for(int i = 0; i < patternDX.length; i++) {
                for(int j1 = patternMinY[i] + row; j1 <= patternMaxY[i] + row; j1++) {
                    for(int k3 = patternDX[i] + col; k3 <= patternDY[i] + col; k3++) {
                        // The OR is negative when any term is, so only coordinates in 0..7 pass;
                        // column 8 makes 7 - k3 equal -1.
                        if(((k3 | j1 | 7 - k3 | 7 - j1) >= 0? 1: 0) != 0) {
                            int index1 = (j1 << 3) + k3;
                            if(cellBlocked[index1] != 0) continue;

                            bonusCosts[index1] = time3;
                            bytesGt[index1] = (byte) (patternDX[i] + patternDY[i]);
                            maleData3[index1] = (byte) (patternMinY[i] + patternMaxY[i]);
                        }
                    }
                }
            }
        }
        fillCount++;
        if(!paused6 && fxTimer != 5) {
            scoreAccum += fxTimer;
        }
        // Nested calls clear only their own bit plus bit 0, and this level has finished with bit 0
        // before it recurses.
        for(int i = 0; i < 64; i++) {
            boardBackup[i] &= ~(sg | 1);
        }
        if(!b) {
            // spread the mark along runs that are only partly marked, until nothing changes
            boolean flag;
            do {
                flag = false;
                for(int k1 = 0; k1 < runCount; k1++) {
                    int l1 = runStarts[k1];
                    boolean flag2 = false;
                    boolean flag3 = false;
                    for(int m = 0; m < runLengths[k1]; m++) {
                        // The origin counts as marked. Example: a row run over cells 10, 11 and 12
                        // with origin 11 is marked in full, and a column run through 12 then picks
                        // up 20 and 28.
                        if((boardBackup[l1] & sg) == 0 && l1 != idx) {
                            flag3 = true;
                        } else {
                            flag2 = true;
                        }
                        l1 += pieceType[k1] != 2? 8: 1;
                    }
                    if(flag2 && flag3) {
                        flag = true;
                        l1 = runStarts[k1];
                        for(int m = 0; m < runLengths[k1]; m++) {
                            boardBackup[l1] |= sg;
                            l1 += pieceType[k1] != 2? 8: 1;
                        }
                    }
                }
            } while(flag);
            for(int k1 = 0; k1 < runCount; k1++) {
                int l1 = runStarts[k1];
                for(int m = 0; m < runLengths[k1]; m++) {
                    if((boardBackup[l1] & sg) == 0) {
                        boardBackup[l1] |= 1;
                    }
                    l1 += pieceType[k1] != 2? 8: 1;
                }
            }
        }
        // Here j1 is the column and k3 the row. The block is clipped to gridCols and gridRows
        // rather than to 8.
        int sc0 = col > 0? col - 1: 0;
        int sc1 = col != gridCols - 1? col + 1: col;
        int sr0 = row > 0? row - 1: 0;
        int sr1 = row != gridRows - 1? row + 1: row;
        for(int j1 = sc0; j1 <= sc1; j1++) {
            for(int k3 = sr0; k3 <= sr1; k3++) {
                int index1 = (k3 << 3) + j1;
                if((boardBackup[index1] & 1) == 0 || (cellFlags2[index1] & 0x40000) != 0) {
                    boardBackup[index1] |= sg;
                }
            }
        }
        for(int i = 0; i < 64; i++) {
            // A value of exactly 0x19 is skipped only when no flag bit is set, since the whole
            // value is compared.
            if((boardBackup[i] & sg) == 0 || cellFlags2[i] == 0x19 || isSpecialTile(cellFlags2[i])) continue;

            if(cellBlocked[i] != 0 && (!allowPassThrough || bytesGu[i] == 0)) continue;

            if(cellTurn[i] == 0) {
                collectSprite(i);
            }
            int t = 0;
            // The origin gets time itself; other cells get the neighbour start plus a random
            // offset below 250.
            if(i == idx) {
                t = time2 - (b? 0: 750);
            } else {
                int s = random4.nextInt();
                if(s < 0) {
                    s = -s;
                }
                t = (s % 250) + time2;
            }
            // An unoccupied cell with no time takes t. Otherwise it takes t when t is earlier or
            // the cell lacks flag 0x40000, and only if flags 0x1000, 0x2000, 0x4000 and 0x10000
            // are all clear.
            if(cellOccupied[i] == 0 && (gridCosts[i] == 0 || (gridCosts[i] > t || (cellFlags2[i] & 0x40000) == 0) && (cellFlags2[i] & 0x4000) == 0 && (cellFlags2[i] & 0x10000) == 0 && (cellFlags2[i] & 0x1000) == 0 && (cellFlags2[i] & 0x2000) == 0)) {
                gridCosts[i] = t;
                showBonusText(i, t);
            }
            // Stamping cellTurn before recursing stops later visits in this turn from re-entering
            // the cell, provided turnStamp is non-zero.
            if(cellTurn[i] == 0 || cellTurn[i] > turnStamp) {
                cellTurn[i] = turnStamp;
                requestReset();
                tileMarks[i] = 2;
                if(i != idx) {
                    if((cellFlags2[i] & 0x40000) != 0 || cellTimer[i] > 0) {
                        if((bytesGn[i] & 3) == 0) {
                            spreadFill(i & 7, i / 8, t + 100, layer, true, pr);
                        }
                    } else {
                        interactCell(i, i & 7, i / 8, t + 100, 0, layer, 0);
                    }
                }
            }
        }
        // Restores the depth so that the caller's bit is current again.
        floodDepth--;
    }

    private static void setTileBlocked(int x, int y, int t, boolean flag) {
        levelData[x][y][t] = (short) (flag? 1: 0);
    }
}
