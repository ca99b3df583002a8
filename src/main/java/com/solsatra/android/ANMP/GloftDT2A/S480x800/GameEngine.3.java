/*
 * Holds the shared static state of the game canvas and helpers that act on it: saving and loading
 * that state as one byte record, sizing a clipped view from a level cell's frame bounds, wrapping
 * text into a shared break table, queueing timed text entries, swapping board slots, and testing
 * taps. Every method is static, so they all read and write the same fields. persistState's save
 * and load branches must visit fields in the same order and widths. wrapText returns a buffer that
 * the next wrap call overwrites. Tap checks test the stored touchX, touchY and touchState rather
 * than a position passed in.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.util.Date;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

public final class GameEngine extends GameCanvasBase {

    private static Image backgroundImage;
    private static int frameCounter2;
    private static Graphics canvasGraphics;
    private static Graphics graphics;
    /**
     * Set by openPanel(true, ...) from createIcon and cleared to null by openPanel(false, ...).
     */
    private static ImageData currentPanel;
    private static int bgWidth;
    private static int boardSize;
    private static long elapsedMillis;
    /**
     * canOpenMenu only allows the menu while this equals 4.
     */
    private static int screenState;
    private static short[][] animTable2;
    private static int cursorRow2;
    private static int effectTimer;
    private static boolean battleOver;
    private static int boardX;
    private static int boardY;
    /**
     * canOpenMenu refuses the menu while this is 8, 17, 21 or 6.
     */
    private static int nextState;
    private static byte[] pieceE;
    private static byte[] pieceA;
    private static byte[] pieceB;
    private static byte[] pieceC;
    private static byte[] pieceD;
    private static int touchX;
    private static int touchY;
    /**
     * Only the value 2 lets isTapInside compare touchX and touchY; any other value makes every tap
     * check return false.
     */
    private static int touchState;
    private static boolean active;
    private static int extraByteB;
    /**
     * Loading sets both countA and countB from the same stored int, but only countA is saved.
     */
    private static int countA;
    private static int countB;
    private static int bonusCount4;
    private static int extraByteA;
    /**
     * Indexed [col][row]; drawCell reads entry 5 as the sprite sheet index, 6 as the frame and 7
     * as a type value whose sign chooses the measuring call.
     */
    private static short[][][] levelData = null;
    /**
     * Entries may be null; drawCell then returns without touching its output rectangle.
     */
    private static ImageData[] spriteSheets = null;
    private static boolean[] cellFlags;
    private static int[] cellTypes;
    /**
     * wrapText checks the character that overflows a line against this table and asciiPunct; a
     * match moves the break point back before that character.
     */
    private static char[] delimitersA;
    private static char[] asciiPunct;
    /**
     * wrapText advances by this stride after a width-forced break, but always by 3 after a newline
     * and divides by 3 for the line count, so the triples line up only when this is 3.
     */
    private static int lineLimit;
    /**
     * Number of cacheBytes saved and loaded one byte each, so it also changes the record size.
     */
    private static int cacheSize;
    private static byte[] cacheBytes;
    private static int clipWidth;
    private static boolean flagDn;
    private static int difficulty;
    private static int checksum;
    /**
     * Saved as 120 rows of 3 ints, which is 1440 bytes starting at record offset 47.
     */
    private static int[][] scoreTable;
    private static byte[] slotTypes;
    private static byte[] blobB;
    private static int countFk;
    private static int accumulatedScore;
    /**
     * Saved together with bestScores in one byte per entry: this array fills the low 4 bits and
     * bestScores the high 4 bits.
     */
    private static byte[] achievementFlags;
    private static byte[] bestScores;
    private static int comboCount;
    private static int comboMax;
    /**
     * The low byte holds a cell code; swapSlots rewrites code 24 to 23, or to exactly 22 when bit
     * 0x20000 is set.
     */
    private static int[] cellFlags3;
    private static byte[] alphaBytes;
    private static byte[] cellTimer;
    private static boolean soundOn;
    private static boolean flagY;
    private static int[] posX2;
    private static int[] posY2;
    /**
     * Four ints filled by drawCell; updateViewport takes [2] - [0] as the width and [3] - [1] as
     * the height.
     */
    private static int[] clipRect;
    private static int activeCount4;
    /**
     * Five high-score slots; each is saved as a 4-byte score from highScores followed by the
     * 8-byte getTime value of the matching Date.
     */
    private static Date[] dates;
    private static int[] highScores;
    private static boolean musicOn;
    /**
     * Parallel arrays for 64 text entries, all indexed by slot; a slot is free while its timer is
     * zero or negative.
     */
    private static int[] entryTimers;
    private static int[] entryRows;
    private static String[] entryTexts;
    private static int[] entryX;
    private static int[] entryY;
    private static int[] entryW;
    private static int[] entryH;
    private static boolean[] entryFlags;
    private static int dataSize;
    private static boolean isDirty;
    private static int offsetB;
    private static int idleTicks2;
    private static int offsetD;
    private static int coinCount;
    private static int bombCount;
    private static int gemCount;
    private static int bombCount2;
    private static int[] menuOrder;
    private static int counterA;
    private static int boardCol;
    private static int actionCount;
    private static int placeCount;
    private static int battleCount;
    private static int pauseTicks;
    private static int counterC;
    private static int bestLevel;
    private static int counterE;
    private static int bestScore;
    private static int maxCombo;
    private static int fourCount;
    private static int fiveCount;
    private static int hintTicks;
    private static int markerOffset;
    private static int bestScore2;
    /**
     * The loader's strides add up to 1888 + cacheSize bytes. A smaller buffer makes the save throw
     * partway through, and the catch block swallows that so nothing is stored.
     */
    private static int bufferSize;
    private static boolean loadFailed;
    private static int dataOffA;
    private static int dataOffB;
    private static boolean hasFlagA;
    private static boolean hasFlagB;
    private static boolean autoPlay3;
    private static boolean downPressed;
    private static boolean cheatUnlockA;
    private static boolean audioReady;
    private static int[] rangeTable;
    private static int frameCount2;
    /**
     * Record name used for both saving and loading in persistState.
     */
    private static String storeKey;


    //--------------------------------------------------------------------------------
    // Persist Game State
    //
    // save=true packs the game state into a byte[] and writes it to the record store;
    // save=false resets the state and reads it back in the same order.
    //--------------------------------------------------------------------------------
    static void persistState(boolean save) {
        // Any exception in either branch is caught below and ignored. On load, fields read before
        // the failure keep their loaded values and the rest keep the values set by resetProgress.
        try {
            if (save) {
                byte[] data = new byte[bufferSize];
                // The 8-byte elapsedMillis goes at offset 0 and dataSize as a 4-byte int at offset
                // 8. Each write helper returns the offset just past what it wrote, and the loader
                // reads these two at the fixed offsets 0 and 8.
                int p = readArchiveFully(data, writeAttacks(data, 0, elapsedMillis), dataSize);
                // Each p3 = p + 1 / data[p3 - 1] pair stores one byte at p and advances p by one.
                // The seven bytes from musicOn to audioReady land at offsets 12 to 18, where the
                // loader reads them directly.
                int p3 = p + 1; p = p3;
                data[p3 - 1] = (byte)(musicOn ? 1 : 0);
                int p2 = p + 1; p = p2;
                data[p2 - 1] = (byte)(autoPlay3 ? 1 : 0);
                p3 = p + 1; p = p3;
                data[p3 - 1] = (byte)(downPressed ? 1 : 0);
                p2 = p + 1; p = p2;
                data[p2 - 1] = (byte)(difficulty);
                p3 = p + 1; p = p3;
                data[p3 - 1] = (byte)(active ? 1 : 0);
                p2 = p + 1; p = p2;
                data[p2 - 1] = (byte)(cheatUnlockA ? 1 : 0);
                p3 = p + 1; p = p3;
                data[p3 - 1] = (byte)(audioReady ? 1 : 0);
                // The seven 4-byte counters fill offsets 19 to 46, matching the fixed offsets the
                // loader uses before it switches to a running position at 47.
                p2 = readArchiveFully(data, p, countA);
                p = p2;
                p2 = readArchiveFully(data, p, counterA);
                p = p2;
                p2 = readArchiveFully(data, p, boardCol);
                p = p2;
                p2 = readArchiveFully(data, p, counterC);
                p = p2;
                p2 = readArchiveFully(data, p, bestLevel);
                p = p2;
                p2 = readArchiveFully(data, p, counterE);
                p = p2;
                p2 = readArchiveFully(data, p, bestScore2);
                p = p2;
                for (int i = 0; i < 120; i++) {
                    for (int j = 0; j < 3; j++) {
                        p2 = readArchiveFully(data, p, scoreTable[i][j]);
                        p = p2;
                    }
                }
                p2 = readArchiveFully(data, p, markerOffset);
                p = p2;
                p3 = p + 1; p = p3;
                // Only the low 8 bits of hintTicks are kept.
                data[p3 - 1] = (byte)hintTicks;
                for (int i2 = 0; i2 < cacheSize; i2++) {
                    p3 = p + 1; p = p3;
                    data[p3 - 1] = cacheBytes[i2];
                }
                // flagDn and isDirty share one byte as bits 0x10 and 0x20; the next byte holds
                // hasFlagA as bit 1 and hasFlagB as bit 2.
                byte flags = (byte)((flagDn ? 16 : 0) | (isDirty ? 32 : 0));
                p3 = p + 1; p = p3;
                data[p3 - 1] = flags;
                flags = (byte)((hasFlagA ? 1 : 0) | (hasFlagB ? 2 : 0));
                p3 = p + 1; p = p3;
                data[p3 - 1] = flags;
                p2 = readArchiveFully(data, p, dataOffA);
                p = p2;
                p2 = readArchiveFully(data, p, dataOffB);
                p = p2;
                for (int n2 = 0; n2 < 6; n2++) {
                    p2 = readArchiveFully(data, p, menuOrder[n2]);
                    p = p2;
                }
                p2 = readArchiveFully(data, p, actionCount);
                p = p2;
                p2 = readArchiveFully(data, p, placeCount);
                p = p2;
                p2 = readArchiveFully(data, p, battleCount);
                p = p2;
                p2 = readArchiveFully(data, p, pauseTicks);
                p = p2;
                p2 = readArchiveFully(data, p, bestScore);
                p = p2;
                p2 = readArchiveFully(data, p, maxCombo);
                p = p2;
                p2 = readArchiveFully(data, p, fourCount);
                p = p2;
                p2 = readArchiveFully(data, p, fiveCount);
                p = p2;
                p2 = readArchiveFully(data, p, countFk);
                p = p2;
                p2 = readArchiveFully(data, p, offsetB);
                p = p2;
                p2 = readArchiveFully(data, p, idleTicks2);
                p = p2;
                p2 = readArchiveFully(data, p, offsetD);
                p = p2;
                p2 = readArchiveFully(data, p, coinCount);
                p = p2;
                p2 = readArchiveFully(data, p, bombCount);
                p = p2;
                p2 = readArchiveFully(data, p, gemCount);
                p = p2;
                p2 = readArchiveFully(data, p, bombCount2);
                p = p2;
                // readFlag takes two bytes per boolean here, matching the loader's readShortFlag
                // and its step of 2.
                p2 = readFlag(data, p, soundOn);
                p = p2;
                p2 = readFlag(data, p, flagY);
                p = p2;
                p3 = p + 1;
                p = p3;
                data[p3 - 1] = (byte)(comboCount);
                p3 = p + 1;
                p = p3;
                data[p3 - 1] = (byte)(comboMax);
                p3 = p + 1;
                p = p3;
                data[p3 - 1] = (byte)(bonusCount4);
                p3 = p + 1;
                p = p3;
                data[p3 - 1] = (byte)(extraByteB);
                // Each of the five slots writes a 4-byte score and then an 8-byte time, so every
                // dates entry must be non-null or the save ends here inside the catch.
                for (int n4 = 0; n4 < 5; n4++) {
                    p2 = readArchiveFully(data, p, highScores[n4]);
                    p = p2;
                    p2 = writeAttacks(data, p, dates[n4].getTime());
                    p = p2;
                }
                p3 = p + 1;
                p = p3;
                data[p3 - 1] = (byte)(extraByteA);
                for (int n6 = 0; n6 < 120; n6++) {
                    p3 = p + 1;
                    p = p3;
                    // For example, achievementFlags 3 and bestScores 2 pack as 3 + (2 << 4) = 35;
                    // the loader recovers 35 & 0xF = 3 and 35 >> 4 = 2. achievementFlags must stay
                    // within 0 to 15 so it does not spill into the high nibble.
                    data[p3 - 1] = (byte)(achievementFlags[n6] + (bestScores[n6] << 4));
                }
                for (int n6 = 0; n6 < 12; n6++) {
                    p3 = p + 1;
                    p = p3;
                    data[p3 - 1] = (byte)(blobB[n6]);
                }
                for (int n6 = 0; n6 < 12; n6++) {
                    p3 = p + 1;
                    p = p3;
                    data[p3 - 1] = (byte)(slotTypes[n6]);
                }
                p3 = p + 1;
                p = p3;
                data[p3 - 1] = (byte)(activeCount4);
                p2 = readArchiveFully(data, p, checksum);
                p = p2;
                p3 = p + 1;
                p = p3;
                // difficulty is written a second time. The loader reads this copy after the one at
                // offset 15, so this later value is the one that remains.
                data[p3 - 1] = (byte)(difficulty);
                for (int n8 = 0; n8 < 15; n8++) {
                    p3 = p + 1;
                    p = p3;
                    data[p3 - 1] = (byte)(pieceA[n8]);
                }
                for (int n8 = 0; n8 < 15; n8++) {
                    p3 = p + 1;
                    p = p3;
                    data[p3 - 1] = (byte)(pieceB[n8]);
                }
                for (int n8 = 0; n8 < 15; n8++) {
                    p3 = p + 1;
                    p = p3;
                    data[p3 - 1] = (byte)(pieceC[n8]);
                }
                for (int n8 = 0; n8 < 15; n8++) {
                    p3 = p + 1;
                    p = p3;
                    data[p3 - 1] = (byte)(pieceD[n8]);
                }
                for (int n8 = 0; n8 < 15; n8++) {
                    p3 = p + 1;
                    p = p3;
                    data[p3 - 1] = (byte)(pieceE[n8]);
                }
                // Writes the last 4-byte field; the returned offset is not needed because the
                // record ends here.
                readArchiveFully(data, p, accumulatedScore);
                // The whole bufferSize array is stored, including any bytes past the last field.
                GameCanvasBase.saveRecord(storeKey, data);
            } else {
                // Defaults are restored before anything is read, so a missing record leaves the
                // reset values in place.
                resetProgress();
                // loadFailed stays true when readRecord returns null and is cleared as soon as a
                // record is found.
                loadFailed = true;
                byte[] data = GameCanvasBase.readRecord(storeKey);
                if (data != null) {
                    loadFailed = false;
                    elapsedMillis = readLongLE(data, 0);
                    dataSize = readByteAt(data, 8);
                    musicOn = data[12] == 1;
                    autoPlay3 = data[13] == 1;
                    downPressed = data[14] == 1;
                    difficulty = data[15];
                    active = data[16] == 1;
                    cheatUnlockA = data[17] == 1;
                    audioReady = data[18] == 1;
                    countA = countB = readByteAt(data, 19);
                    counterA = readByteAt(data, 23);
                    boardCol = readByteAt(data, 27);
                    counterC = readByteAt(data, 31);
                    bestLevel = readByteAt(data, 35);
                    counterE = readByteAt(data, 39);
                    bestScore2 = readByteAt(data, 43);
                    // After the fixed header, p tracks the position and steps by the width of each
                    // field read, mirroring the order of the save branch.
                    int p = 47;
                    for (int i58 = 0; i58 < 120; i58++) {
                        for (int j = 0; j < 3; j++) {
                            scoreTable[i58][j] = readByteAt(data, p);
                            p += 4;
                        }
                    }
                    markerOffset = readByteAt(data, p);
                    p += 4;
                    hintTicks = data[p];
                    p++;
                    for (int k = 0; k < cacheSize; k++) {
                        cacheBytes[k] = data[p];
                        p++;
                    }
                    byte flags = data[p];
                    p++;
                    flagDn = (flags & 0x10) != 0;
                    isDirty = (flags & 0x20) != 0;
                    flags = data[p];
                    p++;
                    hasFlagA = (flags & 1) != 0;
                    hasFlagB = (flags & 2) != 0;
                    dataOffA = readByteAt(data, p);
                    p += 4;
                    dataOffB = readByteAt(data, p);
                    p += 4;
                    for (int n7 = 0; n7 < 6; n7++) {
                        menuOrder[n7] = readByteAt(data, p);
                        p += 4;
                    }
                    actionCount = readByteAt(data, p);
                    p += 4;
                    placeCount = readByteAt(data, p);
                    p += 4;
                    battleCount = readByteAt(data, p);
                    p += 4;
                    pauseTicks = readByteAt(data, p);
                    p += 4;
                    bestScore = readByteAt(data, p);
                    p += 4;
                    maxCombo = readByteAt(data, p);
                    p += 4;
                    fourCount = readByteAt(data, p);
                    p += 4;
                    fiveCount = readByteAt(data, p);
                    p += 4;
                    countFk = readByteAt(data, p);
                    p += 4;
                    offsetB = readByteAt(data, p);
                    p += 4;
                    idleTicks2 = readByteAt(data, p);
                    p += 4;
                    offsetD = readByteAt(data, p);
                    p += 4;
                    coinCount = readByteAt(data, p);
                    p += 4;
                    bombCount = readByteAt(data, p);
                    p += 4;
                    gemCount = readByteAt(data, p);
                    p += 4;
                    bombCount2 = readByteAt(data, p);
                    p += 4;
                    // Each boolean takes two bytes, matching readFlag in the save branch.
                    soundOn = readShortFlag(data, p);
                    p += 2;
                    flagY = readShortFlag(data, p);
                    p += 2;
                    comboCount = data[p];
                    p++;
                    comboMax = data[p];
                    p++;
                    bonusCount4 = data[p];
                    p++;
                    extraByteB = data[p];
                    p++;
                    for (int n5 = 0; n5 < 5; n5++) {
                        highScores[n5] = readByteAt(data, p);
                        p += 4;
                        dates[n5] = new Date(readLongLE(data, p));
                        p += 8;
                    }
                    extraByteA = data[p];
                    p++;
                    for (int n6 = 0; n6 < 120; n6++) {
                        // Splits the packed byte back into its low nibble for achievementFlags and
                        // its high nibble for bestScores.
                        achievementFlags[n6] = (byte)(data[p] & 0xf);
                        bestScores[n6] = (byte)(data[p] >> 4);
                        p++;
                    }
                    for (int n6 = 0; n6 < 12; n6++) {
                        blobB[n6] = data[p];
                        p++;
                    }
                    for (int n6 = 0; n6 < 12; n6++) {
                        slotTypes[n6] = data[p];
                        p++;
                    }
                    activeCount4 = data[p];
                    p++;
                    checksum = readByteAt(data, p);
                    p += 4;
                    // This later byte replaces the difficulty read at offset 15.
                    difficulty = data[p];
                    p++;
                    loadFailed = true;
                    for (int n8 = 0; n8 < 15; n8++) {
                        pieceA[n8] = data[p];
                        p++;
                    }
                    for (int n8 = 0; n8 < 15; n8++) {
                        pieceB[n8] = data[p];
                        p++;
                    }
                    for (int n8 = 0; n8 < 15; n8++) {
                        pieceC[n8] = data[p];
                        p++;
                    }
                    for (int n8 = 0; n8 < 15; n8++) {
                        pieceD[n8] = data[p];
                        p++;
                    }
                    for (int n8 = 0; n8 < 15; n8++) {
                        pieceE[n8] = data[p];
                        p++;
                    }
                    accumulatedScore = readByteAt(data, p);
                }
            }
        }
        catch (Exception e) {}

        // System.gc() runs after either branch, whether or not an exception was caught.
        System.gc();
    } // End of persistState()


    //--------------------------------------------------------------------------------
    private static void openPanel(boolean show, int index) {
        // The archive "/150" has to be selected before createIcon reads from it and released right
        // after; index selects the icon id from cellTypes.
        if (show) {
            GameCanvasBase.setArchive("/150");
            currentPanel = createIcon(cellTypes[index], -1, true, true);
            GameCanvasBase.releaseStream();
        } // End of if (show)
        else {
            currentPanel = null;
        }
    } // End of openPanel()


    //--------------------------------------------------------------------------------
    private static void updateViewport(boolean useCanvas, boolean skipRefresh) {
        // y0 and y1 come from tileAt on cell (8, 9) with selectors 2 and 3, and become the first
        // two arguments of the first d call below.
        int y0 = tileAt(8, 9, 2);
        int y1 = tileAt(8, 9, 3);

        // drawCell fills clipRect with the bounds of the same cell; when that cell's sprite sheet
        // is null, clipRect keeps whatever it held before.
        drawCell(clipRect, 8, 9);

        // Calculate available clip width and height
        int clipW = clipRect[2] - clipRect[0];
        int clipH = clipRect[3] - clipRect[1];

        // Visible width grows with effectTimer and never shrinks
        int scrollPct = (effectTimer > 0) ? (effectTimer + 128) >> 8 : 0;
        clipWidth = clipWidth > clipW * scrollPct / 100 ? clipWidth : clipW * scrollPct / 100;

        // d is called on the chosen object first with the computed region and then with the full
        // 480x800 screen, always in that order.
        if (useCanvas) {
            canvasGraphics.d(y0, y1, clipWidth, clipH);
        } else {
            graphics.d(y0, y1, clipWidth, clipH);
        }

        if (useCanvas) {
            canvasGraphics.d(0, 0, 480, 800);
        } else {
            graphics.d(0, 0, 480, 800);
        }

        // paintUnitIcons(true) runs only when the caller has not asked to skip the refresh.
        if (!skipRefresh)
            paintUnitIcons(true);
    } // End of updateViewport()


    //--------------------------------------------------------------------------------
    private static void dumpArray(int[] v) {
        // Walks v as 8 rows of 8, building each row as "value [index]" pairs separated by tabs. i
        // runs on across rows, so v needs at least 64 elements.
        int i = 0;
        for (int row = 0; row < 8; row++) {
            String s = "";
            for (int j = 0; j < 8; j++, i++) {
                s = new StringBuffer().append(s).append(v[i]).append(" [").append(i).append("]").append("\t").toString();
            }
        }
    } // End of dumpArray()


    //--------------------------------------------------------------------------------
    private static void drawCell(int[] in, int col, int row) {
        // The cell's short array must hold at least 8 entries, since indices 5 to 7 are read.
        short[] cellData = levelData[col][row];

        short sheetNum = cellData[5];
        short frame = cellData[6];
        short cellType = cellData[7];

        ImageData imgData = spriteSheets[sheetNum];
        // An unloaded sheet leaves the caller's rectangle unchanged rather than zeroing it.
        if (imgData == null) {
            return;
        }

        // A non-negative type has bits 0x600 cleared before measuring, so 0x605 is measured as 5.
        // A negative type uses getFrameBounds on the frame alone.
        if (cellType >= 0)
            imgData.measureFrame(in, cellType & ~0x600, frame, 0, 0, 0);
        else
            imgData.getFrameBounds(in, frame, 0, 0, 0, false);
    } // End of drawCell()


    //--------------------------------------------------------------------------------
    private static boolean isAlphanumeric(char c) {
        // Only ASCII digits and Latin letters count, so accented and other Unicode letters return
        // false.
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    } // End of isAlphanumeric()


    //--------------------------------------------------------------------------------
    private static boolean isTapInside(int x, int y, int w, int h, boolean a4) {
        // Only touchState 2 allows a hit; any other state fails without looking at the
        // coordinates.
        if (touchState != 2) {
            return false;
        }

        // Both edges are inclusive, so x = 10 and w = 20 accept touchX from 10 to 30. A hit calls
        // resetState before returning true, while a miss leaves the touch fields as they are for
        // the next check.
        if (touchX >= x && touchX <= x + w && touchY >= y && touchY <= y + h) {
            resetState();
            return true;
        }

        return false;
    } // End of isTapInside()


    //--------------------------------------------------------------------------------
    private static boolean swapSlots(int a1, int a2, boolean swapAux, boolean fixFlags) {
        // cellFlags3 is always swapped. The timer and position arrays move only when swapAux is
        // set, so without it they stay with the slot index rather than the cell.
        int tmp = cellFlags3[a2];
        cellFlags3[a2] = cellFlags3[a1];
        cellFlags3[a1] = tmp;

        if (swapAux) {
            byte tmp1 = cellTimer[a2];
            cellTimer[a2] = cellTimer[a1];
            cellTimer[a1] = tmp1;

            int tmp2 = posY2[a2];
            posY2[a2] = posY2[a1];
            posY2[a1] = tmp2;

            int tmp3 = posX2[a2];
            posX2[a2] = posX2[a1];
            posX2[a1] = tmp3;
        }

        // Both slots are normalised after the swap, whichever direction each cell moved.
        if (fixFlags) {
            if ((cellFlags3[a2] & 0xFF) == 24) {
                if ((cellFlags3[a2] & 0x20000) != 0) {
                    cellFlags3[a2] = 22;
                } else {
                    // ^ binds tighter than |, so the low byte 24 becomes 0 and then 23 while the
                    // upper bits stay: 0x10018 becomes 0x10017.
                    cellFlags3[a2] = cellFlags3[a2] ^ 24 | 23;
                }
            }
            if ((cellFlags3[a1] & 0xFF) == 24) {
                if ((cellFlags3[a1] & 0x20000) != 0) {
                    cellFlags3[a1] = 22;
                } else {
                    cellFlags3[a1] = cellFlags3[a1] ^ 24 | 23;
                }
            }

            // Any slot that now equals exactly 22 gets alpha 127, including one that already held
            // 22 before the swap.
            if (cellFlags3[a2] == 22) {
                alphaBytes[a2] = 127;
            }

            if (cellFlags3[a1] == 22) {
                alphaBytes[a1] = 127;
            }
        }

        return true;
    } // End of swapSlots()


    //--------------------------------------------------------------------------------
    private static boolean addEntry(String text, int duration, int a3, int x, int y, int width, int height, boolean marquee) {
        int i;

        // The scan takes the first slot whose timer is zero or negative, so new entries fill the
        // lowest free index.
        for (i = 0; i < 64; i++) {
            if (entryTimers[i] <= 0) break;
        }

        // When all 64 timers are positive, the entry is dropped and false tells the caller.
        if (i >= 64) {
            return false;
        }

        entryTexts[i] = text;
        entryTimers[i] = duration;
        entryRows[i] = a3;
        entryX[i] = x;
        entryY[i] = y;
        entryW[i] = width;
        entryH[i] = height;
        entryFlags[i] = marquee;

        return true;
    } // End of addEntry()


    //--------------------------------------------------------------------------------
    private static boolean addTimedEntry(String text, int a2, int a3, int num, int a5, int a6, boolean a7) {
        // Centres the entry on board cell num of an 8-wide grid of 60-pixel cells: num = 10 gives
        // column 2 and row 1, so x = boardX + 150 and y = boardY + 90. Only text, a3 and num are
        // used; duration is fixed at 1000.
        return addEntry(text, 1000, a3, boardX + num % 8 * 60 + 30, boardY + num / 8 * 60 + 30, 0, -1, true);
    } // End of addTimedEntry()


    //--------------------------------------------------------------------------------
    // Splits str into lines no wider than maxWidthIn. Result: [0] = line count, then
    // per line (end index, width, palette/bold/underline flags).
    //--------------------------------------------------------------------------------
    private static short[] wrapText(ImageData img, String str, int maxWidthIn) {
        // A null string yields null rather than an empty table.
        if (str == null) {
            return null;
        }

        // The 100-short buffer lives on ImageData and is reused on every call, so each result must
        // be consumed before the next wrapText call.
        if (ImageData.lineBreaks == null) {
            ImageData.lineBreaks = new short[100];
        }
        short[] lb = ImageData.lineBreaks;

        int slen = str.length();
        boolean bolden = img.bold;
        boolean underline = img.underline;

        int charPaletteId = img.getCurrentFrame();
        int lbIdx = 1;
        int lineWidth = 0;
        // Each line's flags keep the palette id in the low 12 bits, with 4096 for bold and 8192
        // for underline, as in effect when the line started.
        int lineFlags = charPaletteId & 4095 | (bolden ? 4096 : 0) | (underline ? 8192 : 0);
        boolean lastBolden = bolden;
        boolean gettingWorse = false;

        for (int i2 = 0; i2 < slen; i2++) {
            char c4 = str.charAt(i2);

            // A newline ends the line just after itself, at i2 + 1, with the width gathered so
            // far, and starts a fresh triple.
            if (c4 == 10) {
                lb[lbIdx++] = (short) (i2 + 1);
                lb[lbIdx++] = (short) lineWidth;
                lb[lbIdx++] = (short) lineFlags;
                lineFlags = charPaletteId & 4095 | (bolden ? 4096 : 0) | (underline ? 8192 : 0);
                lineWidth = 0;
            } else if (c4 == 92) {
                i2++;
                char c5 = str.charAt(i2);
                if (c5 == '^') {
                    if (!bolden) {
                        bolden = true;
                    } else {
                        bolden = false;
                    }
                } else if (c5 == '_') {
                    if (!underline) {
                        underline = true;
                    } else {
                        underline = false;
                    }
                } else {
                    // The char result is unsigned, so "\3" selects palette 3, while characters
                    // below '0' wrap to large values that fail the paletteCount check and are
                    // ignored.
                    char paletteIndex = (char) ((char) (c5 & 255) - 48);
                    if (paletteIndex < img.paletteCount) {
                        charPaletteId = paletteIndex;
                    }
                }
            } else {
                // Bold text costs one extra pixel per character on top of its width plus spacing.
                lineWidth += img.charWidth(c4) + img.getCharSpacing();
                if (bolden) lineWidth++;

                // The character that reaches maxWidthIn starts the break handling. The loop stops
                // once the buffer has no room for another triple.
                if (lineWidth >= maxWidthIn) {
                    if (lbIdx >= lb.length) {
                        break;
                    }

                    int gb5 = 0;
                    for (int i7 = 0; i7 < delimitersA.length; i7++) {
                        if (delimitersA[i7] == c4) {
                            gb5 = 1;
                            break;
                        }
                    }

                    if (gb5 == 0) {
                        for (int i7 = 0; i7 < asciiPunct.length; i7++) {
                            if (asciiPunct[i7] == c4) {
                                gb5 = 1;
                                break;
                            }
                        }
                    }

                    // A delimiter match backs up one character, and two more when the character
                    // two places back is a backslash, so the break does not split an escape
                    // sequence.
                    if (gb5 != 0) {
                        if (i2 > 2 &&
                                str.charAt(i2 - 2) == '\\') {
                            i2 -= 2;
                        }

                        i2--;
                        gettingWorse = true;
                    }

                    // startFrom is the end index stored in the previous triple (0 for the first
                    // line); it bounds drawText and the re-measure below.
                    int startFrom = 0;
                    if (lbIdx > lineLimit)
                        startFrom = lb[lbIdx - lineLimit];

                    // A positive count from drawText moves the break point back by that many
                    // characters, which forces the width to be re-measured.
                    if (drawText(str, i2, startFrom) > 0) {
                        i2 -= drawText(str, i2, startFrom);
                        gettingWorse = true;
                    }

                    // A space at the break ends the line after the space, so the next line skips
                    // it. Otherwise the line ends before i2, and i2-- makes the loop revisit that
                    // character as the next line's first.
                    if (str.charAt(i2) == ' ') {
                        lb[lbIdx] = (short) (i2 + 1);
                        lb[lbIdx + 2] = (short) lineFlags;
                        lineFlags = charPaletteId & 4095 | (bolden ? 4096 : 0) | (underline ? 8192 : 0);
                    } else {
                        lb[lbIdx] = (short) (i2);
                        lb[lbIdx + 2] = (short) lineFlags;
                        lineFlags = charPaletteId & 4095 | (bolden ? 4096 : 0) | (underline ? 8192 : 0);
                        i2--;
                    }


                    // With no backing up, the width is the running total minus the overflowing
                    // character. For example, with 10-pixel characters and maxWidthIn 50, the
                    // fifth character reaches 50 and the stored width is 40.
                    int i9 = lineWidth - (img.charWidth(c4) + img.getCharSpacing());
                    if (gettingWorse) {
                        // Line was broken earlier: measure it again from its start
                        int lineWidth2 = 0;
                        for (int j = startFrom; j < i2 + 1; j++) {
                            char ch = str.charAt(j);
                            if (ch == 10) {
                                continue;
                            } else if (ch == 92) {
                                j++;
                                if (str.charAt(j) == '^') {
                                    if (!lastBolden) {
                                        lastBolden = true;
                                    } else {
                                        lastBolden = false;
                                    }
                                }
                            } else {
                                int result = img.charWidth(ch) + img.getCharSpacing();
                                lineWidth2 += result;
                                if (lastBolden) ++lineWidth2;
                            }
                        }
                        i9 = lineWidth2;
                        gettingWorse = false;
                    } else {
                        lastBolden = bolden;
                    }

                    // Width goes into the middle slot of the triple. Bold state is carried over
                    // from the re-measure, so it matches the rewound break position rather than
                    // the scanned-ahead one.
                    lb[lbIdx + 1] = (short) i9;
                    lbIdx += lineLimit;
                    lineWidth = 0;
                    bolden = lastBolden;
                }
            }
        }

        // The rest of the string becomes the last line, ending at slen. With lbIdx starting at 1,
        // k triples leave it at 1 + 3k, so lbIdx / 3 gives k lines.
        lb[lbIdx++] = (short) slen;
        lb[lbIdx++] = (short) lineWidth;
        lb[lbIdx++] = (short) lineFlags;
        lb[0] = (short) (lbIdx / 3);
        return lb;
    } // End of wrapText()


    //--------------------------------------------------------------------------------
    private static int getAnimCount() {
        // A null table counts as zero entries.
        return animTable2 != null ? animTable2.length : 0;
    } // End of getAnimCount()


    //--------------------------------------------------------------------------------
    private static int getRangeStart(int i) {
        // Indices past the last range clamp to it, so with frameCount2 = 4, i = 9 reads
        // rangeTable[6]. frameCount2 must be positive, because 0 clamps to -1 and the read index
        // becomes negative.
        if (i >= frameCount2) {
            i = frameCount2 - 1;
        }
        return rangeTable[i << 1];
    } // End of getRangeStart()


    //--------------------------------------------------------------------------------
    private static int getRangeEnd(int i) {
        if (i >= frameCount2) {
            i = frameCount2 - 1;
        }
        // The end value sits right after the start in the same pair, so range 3 reads index 7.
        return rangeTable[(i << 1) + 1];
    } // End of getRangeEnd()


    //--------------------------------------------------------------------------------
    private static boolean canOpenMenu() {
        // Every condition must pass for the menu to open; the first failing check returns false.
        if (screenState != 4) {
            return false;
        }

        if (hasSelection()) {
            return false;
        }

        if (nextState == 8 || nextState == 17 || nextState == 21 || nextState == 6) {
            return false;
        }

        if (battleOver) {
            return false;
        }

        return true;
    } // End of canOpenMenu()


} // End class GameEngine
