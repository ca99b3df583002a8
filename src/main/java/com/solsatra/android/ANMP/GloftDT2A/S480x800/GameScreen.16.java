/*
 * Runs one game screen built on an 8x8 gem board. It reacts to command codes, chooses the colour
 * of each newly spawned gem from a percentage table, scores and animates cells, and loads its
 * resources in stages. All state is held in static fields that the methods share. The board is a
 * flat 64-entry array indexed column + row * 8, with parallel per-cell arrays for colour, flags,
 * frames and screen position. Candidate checks in pickMove and findMatchingGem write a trial
 * colour into cellFlags3, score it and put the old value back, so the board is unchanged when they
 * return.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.util.Random;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvasBase
{
    private static Image backgroundImage;
    private static int gameMode;
    private static Image backBuffer;
    private static Graphics canvasGraphics;
    private static Graphics graphics;
    private static String[] strings;
    private static int bonusCount;
    private static boolean exitRequested;
    private static boolean isDragging;
    private static int exitCode;
    private static int loadIndex;
    /**
     * Read as difficultyTable[n - 5]; its entries are percentage widths compared against rolls in
     * 0..99 in pickMove.
     */
    private static short[] difficultyTable;
    private static int levelIndex2;
    private static SoundManager[] activeActors;
    private static SoundManager cursorSprite2;
    private static SoundManager currentDialog;
    private static int selectedCell;
    private static int cursorCol;
    private static int cursorRow3;
    private static int blockCount;
    private static int gameType;
    private static int elapsedTicks2;
    private static int fxTimer;
    private static int touchState;
    private static boolean active;
    private static int[] backdropPixels;
    private static int backdropColor;
    private static boolean adsEnabled;
    private static int lastSavedScore;
    private static boolean exitRequested3;
    private static int menuState;
    private static SpriteSheet[] fontSprites;
    private static SpriteSheet[] defaultSkinSprites;
    private static SpriteSheet[] hintPanels;
    private static BitmapFont  largeFont;
    private static BitmapFont  smallFont;
    private static SpriteSheet[] sprites;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    /**
     * These three tables stay null until loading step 16 of cacheSegmentStrings allocates 47 slots
     * each.
     */
    private static short[][][] levelData = null;
    private static short[][][] animTable = null;
    private static int[] columnTable = null;
    private static SpriteSheet[] spriteSheets = null;
    private static byte[] rawData = null;
    private static int frameDelay = 40;
    private static boolean[] unlockedFlags;
    private static boolean bonusTriggered2;
    private static boolean exitConfirmed;
    private static int difficulty;
    private static boolean localeMatched;
    private static boolean endingFlag;
    private static String[] localeCodes;
    private static int screenId;
    private static boolean[] loadedFlags;
    private static int loadProgress;
    /**
     * A FIFO of up to 16 forced gem colours, where -1 marks an empty slot; pickMove takes from
     * index 0 and shifts the rest down.
     */
    private static int[] queuedGems;
    /**
     * The colour or type of each of the 64 cells, indexed column + row * 8; a low byte of 28 marks
     * the special piece, whose count pickMove caps.
     */
    private static int[] cellFlags3;
    private static byte[] cellLimits;
    /**
     * Per-cell bit flags: 0x200 suppresses the selection animation, 0x80 adds an overlay, and any
     * bit in 0x3f makes selection clear bit 0 and set bit 1.
     */
    private static int[] groupFlags;
    private static byte[] cellFrames;
    private static int[] cellScreenX;
    private static int[] cellScreenY;
    private static boolean hasShield;
    private static int animCount;
    /**
     * runStarts, runLengths and pieceType describe blockCount runs of cells; a run of type 2 steps
     * by 1 along a row, and any other type steps by 8 down a column.
     */
    private static int[] runLengths;
    private static int[] runStarts;
    private static byte[] pieceType;
    /**
     * Colours used when every strategy in pickMove fails; one is picked at random from the first
     * animCount entries.
     */
    private static int[] fallbackGems;
    private static boolean localeLoaded;
    private static Random random4;
    private static boolean audioReady;
    private static int exitCode2;
    private static int pendingSound;
    private static int[] paletteColors;
    /**
     * Each row's element 0 is the id that updateScoreEntry matches; only the first activeCount6
     * rows are searched.
     */
    private static int[][] activeItems;
    private static int activeCount6;
    private static int pressedKey;
    private static int frameCount2;
    /**
     * Prefix sums of getRangeStart values, built in phase 0 of cacheSegmentStrings.
     */
    private static int[] frameDurations;
    private static int viewHeight2;
    private static int[] largeFontWidths;
    private static int[] smallFontWidths;
    static String label;
    private static String titleId;

    private static void updateState()
    {

        // pressedKey holds the command code dispatched by the switch below.
        applyModifier();
        decodeDistance(26, pressedKey);

        // A pending drag cancels any bonus state and, when active, restarts at a level in 1..7
        // taken from levelIndex2; for example, levelIndex2 = 9 gives level 1 + 9 % 7 = 3.
        if (isDragging) {
            isDragging = false;
            bonusTriggered2 = false;


            resetState();
            setSoundEnabled(false);

            if (active)
                setLevel(1 + (levelIndex2 % 7), true);
        }


        switch (pressedKey) {

            // Code 33 first clears a pending bonus in the same way as a drag; only when no bonus
            // is pending does it turn ads off and ask the platform to open a link.
            case 33:
                if (bonusTriggered2) {
                    bonusTriggered2 = false;

                    resetState();
                    setSoundEnabled(false);

                    if (active)
                        setLevel(1 + (levelIndex2 % 7), true);
                    break;
                }

                adsEnabled = false;
                // Any exception from the platform request is swallowed, so the screen keeps
                // running if the request is refused.
                try {
                    GameCanvasBase.midlet.platformRequest("http://ads.publisher.example/redir/?from=DT2A&op=ANMP&ctg=SUPPORT");
                } catch (Exception e) {
                }
                break;

            // Codes 178, 46 and 38 share one pattern: reset, move focus to element 42, 41 or 26,
            // then refresh the screen.
            case 178:
                resetState();
                setFocusElement ( 42 );
                updateScreen(false);
                break;
            case 30: {
                getKeyMapping(17);
                touchState = 0;
            }
            break;

            // On screen 41, code 37 only dismisses that screen; anywhere else it saves state,
            // stops all sound and sets the base run state to -1.
            case 37:
                if (screenId == 41) {
                    resetState();

                    removeInactiveItems();
                    exitRequested = false;
                    exitRequested3 = true;
                    break;
                }
                persistState(true);
                SoundManager.stopAll();
                exitCode2 = 0;
                exitConfirmed = true;
                GameCanvasBase.runState = -1;
                break;

            case 46:
                resetState();
                setFocusElement ( 41 );
                updateScreen(false);
                break;
            case 38:
                resetState();
                setFocusElement(26);
                updateScreen(false);
                break;
        }




    }

    private static void showBonusText(int i, int j)
    {
        boolean flag = true;
        // Cell i gets no points if any run covers it; for example, a run starting at 10 of length
        // 3 covers 10, 11, 12 when its type is 2 and 10, 18, 26 otherwise.
        for (int k = 0; k < blockCount; k++) {
            int l = runStarts[k];
            int i1 = 0;
            // A do-while, so the first cell of a run is checked even when its length is 0.
            do {
                if (l == i) {
                    flag = false;
                }

                i1++;
                l += pieceType[k] != 2? 8: 1;
            } while (i1 < runLengths[k]);

        }

        // The special piece, low byte 28, never earns points here.
        if (flag && (cellFlags3[i] & 0xff) != 28) {

            // Shows fxTimer as floating text at cell i for 1000; the same amount is added to both
            // running totals.
            addTimedEntry((new StringBuffer().append(fxTimer).append("")).toString(), 1000, j, i,0, -1,true);

            elapsedTicks2 += fxTimer;
            lastSavedScore += fxTimer;
        }
    }

    private static void showMessage(Graphics graphics1)
    {
        SoundManager.stopAll();
        exitCode2 = 0;
        // Centres the highlight vertically on the 800-pixel screen; for example, viewHeight2 = 200
        // starts it at (800 - 200) >> 1 = 300.
        drawHighlightedAt(graphics1, 800 - viewHeight2 >> 1, viewHeight2, false, null, 5);

        // String 346 is drawn at (240, 400), the centre of the 480x800 screen.
        fontSprites[0].drawString(graphics, strings[346], 240, 400, 3);

    }

    /**
     * Returns a colour for a new gem at column i, row j, or -1. Game type 4 always gets 25 and a
     * queued colour comes next; otherwise one 0..99 roll picks a band whose width is a
     * difficultyTable entry.
     */
    private static int pickMove(int i, int j)
    {
        int k = -1;
        if (gameType == 4) {
            k = 25;
        } else if (queuedGems[0] >= 0) {
            k = queuedGems[0];
            // Shifts the queue down by one after taking its head, and marks the last slot empty.
            for (int l = 1; l < 16; l++) {
                queuedGems[l - 1] = queuedGems[l];
            }

            queuedGems[15] = -1;
        } else {
            int i1 = random4.nextInt();
            if (i1 < 0) {
                i1 = -i1;
            }
            i1 %= 100;
            int j1;
            // First band: a special piece 28, but only while fewer than difficultyTable[7] special
            // cells are on the board.
            if (i1 < difficultyTable[11 - 5]) {
                int k1 = 0;
                short j2 = difficultyTable[12 - 5];
                for (int l1 = 0; l1 < 64; l1++) {
                    if ((cellFlags3[l1] & 0xff) == 28) {
                        k1++;
                    }
                }

                if (k1 < j2) {
                    boolean flag2 = false;
                    // Without a shield, the special piece is refused when any animation entry
                    // matches this column or row according to its element 5 mode.
                    if (!hasShield) {
                        for (int l2 = 0; l2 < getAnimCount(); l2++) {
                            short i3 = getLevelTile(l2, 5);
                            short i2 = getLevelTile(l2, 2);
                            short k3 = getLevelTile(l2, 3);
                            if (i3 == 0) {
                                for (int l3 = 0; l3 < 8; l3++) {
                                    if (l3 == i && k3 <= j) {
                                        flag2 = true;
                                        break;
                                    }
                                }
                            } else {
                                for (int j3 = 0; j3 < 8; j3++) {
                                    if (i2 == i && j3 == j) {
                                        flag2 = true;
                                        break;
                                    }
                                }
                            }
                            if (flag2) {
                                break;
                            }
                        }
                    }
                    if (flag2)
                        j1 = -1;
                    else
                        j1 = 28;
                } else {
                    j1 = -1;
                }
                // Only a special spawn is reported through notifyEvent.
                if (j1 == 28) {
                    notifyEvent(j1);
                }

                if (j1 >= 0) {
                    return j1;
                }
            } else {
                j1 = -1;
            }
            // Each band uses up its width in turn, so the bands cover consecutive slices of the
            // roll; for example, widths 10 and 20 with roll 25 give l = 15, which falls in the
            // second band.
            int l = i1 - difficultyTable[11 - 5];
            if (l < difficultyTable[6 - 5]) {
                // A second 0..99 roll is split the same way among the band's options, with
                // parameter 5 tried first and then 4 and 3; parameter 5 also falls back through
                // the other strategies.
                int m = random4.nextInt();
                if (m < 0) {
                    m = -m;
                }
                m %= 100;
                if (m < difficultyTable[15 - 5]) {
                    j1 = chooseDirection(i, j, 5);
                    if (j1 < 0) {
                        j1 = chooseTileColor(i, j, 5);
                    }
                    if (j1 < 0) {
                        j1 = chooseTileFallback(i, j, 5);
                    }
                    if (j1 < 0) {
                        j1 = findMatchingGem(i, j);
                    }
                }
                m -= difficultyTable[15 - 5];
                if (j1 < 0 && m < difficultyTable[16 - 5]) {
                    j1 = chooseDirection(i, j, 4);
                }
                m -= difficultyTable[16 - 5];
                if (j1 < 0 && m < difficultyTable[17 - 5]) {
                    j1 = chooseDirection(i, j, 3);
                }

                if (j1 >= 0) {
                    return j1;
                }
            }
            l -= difficultyTable[6 - 5];
            if (l < difficultyTable[7 - 5]) {
                int m = random4.nextInt();
                if (m < 0) {
                    m = -m;
                }
                m %= 100;
                if (m < difficultyTable[19 - 5]) {
                    j1 = chooseTileColor(i, j, 5);
                    if (j1 < 0) {
                        j1 = chooseTileFallback(i, j, 5);
                    }
                    if (j1 < 0) {
                        j1 = findMatchingGem(i, j);
                    }
                }
                m -= difficultyTable[19 - 5];
                if (j1 < 0 && m < difficultyTable[20 - 5]) {
                    j1 = chooseTileColor(i, j, 4);
                }
                m -= difficultyTable[20 - 5];
                if (j1 < 0 && m < difficultyTable[21 - 5]) {
                    j1 = chooseTileColor(i, j, 3);
                }

                if (j1 >= 0) {
                    return j1;
                }
            }
            l -= difficultyTable[7 - 5];
            if (l < difficultyTable[8 - 5]) {
                int m = random4.nextInt();
                if (m < 0) {
                    m = -m;
                }
                m %= 100;
                if (m < difficultyTable[23 - 5]) {
                    j1 = chooseTileFallback(i, j, 5);
                    if (j1 < 0) {
                        j1 = findMatchingGem(i, j);
                    }
                }
                m -= difficultyTable[23 - 5];
                if (j1 < 0 && m < difficultyTable[24 - 5]) {
                    j1 = chooseTileFallback(i, j, 4);
                }
                m -= difficultyTable[24 - 5];
                if (j1 < 0 && m < difficultyTable[25 - 5]) {
                    j1 = chooseTileFallback(i, j, 3);
                }

                if (j1 >= 0) {
                    return j1;
                }
            }
            l -= difficultyTable[8 - 5];
            if (l < difficultyTable[9 - 5]) {
                j1 = findMatchingGem(i, j);

                if (j1 >= 0) {
                    return j1;
                }
            }
            // Last band: a random colour that neither forms a group at this cell nor sets up a
            // swap scoring 3 or more next to it.
            if (l - difficultyTable[9 - 5] < difficultyTable[10 - 5]) {
                int j2 = (j << 3) + i;
                int l1 = 0;
                // random colours, each tried once until every colour has been tried
                while (true) {
                    int l2 = random4.nextInt();
                    if (l2 < 0) {
                        l2 = -l2;
                    }
                    int k2 = l2 % animCount;
                    // l1 is a bitmask of the colours already tried; once it equals (1 <<
                    // animCount) - 1, for example 63 when animCount is 6, the rejection tests stop
                    // and the last colour is judged as it is.
                    if ((l1 & 1 << k2) != 0 && l1 != (1 << animCount) - 1) {
                        continue;
                    }
                    l1 |= 1 << k2;
                    int i3 = cellFlags3[j2];
                    cellFlags3[j2] = k2;
                    int group = scoreGroup(i, j, -999);
                    cellFlags3[j2] = i3;
                    if (group >= 2 && l1 != (1 << animCount) - 1) {
                        continue;
                    }
                    int byte0 = 0;
                    search:
                    for (int k1 = -1; k1 <= 1; k1++) {
                        if (i + k1 < 0 || i + k1 >= 8) {
                            continue;
                        }
                        for (int m1 = -1; m1 <= 1; m1++) {
                            // Skips cells where |dx| == |dy|, which removes the centre and the
                            // diagonals and leaves the four orthogonal neighbours.
                            if (j + m1 < 0 || j + m1 >= 8 || (k1 < 0? -k1: k1) == (m1 < 0? -m1: m1)) {
                                continue;
                            }
                            i3 = cellFlags3[j2];
                            cellFlags3[j2] = k2;
                            byte0 = bestSwapValue(i + k1, j + m1, k2);
                            cellFlags3[j2] = i3;
                            if (byte0 >= 3) {
                                break search;
                            }
                        }
                    }

                    if (byte0 >= 3 && l1 != (1 << animCount) - 1) {
                        continue;
                    }
                    // If even the last untried colour sets up a 3+ swap, the loop gives -1 and
                    // falls through to the fallback colours below.
                    if (byte0 >= 3) {
                        k2 = -1;
                    }
                    if (k2 < 0) {
                        break;
                    }
                    return k2;
                }
            }
            // Reached when no band returned a colour.
            int i4 = random4.nextInt();
            k = fallbackGems[(i4 < 0? -i4: i4) % animCount];

        }
        return k;
    }

    private static void seekSegment(int i)
    {
        int j;

        // The cursor cell index, column + row * 8; it is compared with its own cellLimits entry.
        int idx = cursorCol + (cursorRow3 << 3);

        // The 0x40 bit is ignored here; frames 0 and 4 map to overlay frames 2 and 6, and any
        // other frame draws no overlay.
        switch (cellFrames[i] & ~0x40) {
            case 0:
                j = 2;
                break;

            case 4:
                j = 6;
                break;

            default:
                j = -1;
                break;
        }

        if (j >= 0) {

            // Adds one to the overlay frame while the cursor index is below its limit; for
            // example, frame 4 with the cursor under its limit draws frame 7.
            int marked = idx < cellLimits[idx]? 1: 0;
            addCell(sprites[26], cellScreenX[i], cellScreenY[i], j + marked, 1, true, 0, -1, 0, 0);
        }
    }

    private static int findMatchingGem(int i, int j)
    {
        // Tries colours at random, at most once each, for column i, row j.
        int j1 = (j << 3) + i;
        int l1 = 0;
        while (true) {
            int j2 = random4.nextInt();
            if (j2 < 0) {
                j2 = -j2;
            }
            int i2 = j2 % animCount;
            if ((l1 & 1 << i2) != 0 && l1 != (1 << animCount) - 1) {
                continue;
            }
            l1 |= 1 << i2;
            int k2 = cellFlags3[j1];
            cellFlags3[j1] = i2;
            int group = scoreGroup(i, j, -999);
            cellFlags3[j1] = k2;
            // Rejects a colour that already groups at the target cell, unless it is the last one
            // left.
            if (group >= 2 && l1 != (1 << animCount) - 1) {
                continue;
            }
            int byte0 = 0;
            search:
            for (int i1 = -2; i1 <= 2; i1++) {
                if (i + i1 < 0 || i + i1 >= 8) {
                    continue;
                }
                for (int l2 = -2; l2 <= 2; l2++) {
                    if (j + l2 < 0 || j + l2 >= 8 || (i1 < 0? -i1: i1) == (l2 < 0? -l2: l2)
                            || (cellFlags3[i + i1 + (j + l2 << 3)] & 0xff) != (i2 & 0xff)) {
                        continue;
                    }
                    byte0 = scoreGroup(i + i1, j + l2, -999);
                    if (byte0 >= 2) {
                        break search;
                    }
                }
            }

            if (byte0 < 2 && l1 != (1 << animCount) - 1)
                continue;
            // Once every colour has been tried, the last one is returned only if it found such a
            // partner; otherwise the result is -1.
            return byte0 >= 2? i2: -1;
        }
    }

    private static void skipBytes(int i)
    {
        // The previously selected cell is handled first, before selectedCell is overwritten.
        computeUnitMoves(selectedCell, true);

        selectedCell = i;

        if ((groupFlags[selectedCell] & 0x200) == 0 && sprites[25] != null) {
            // The 0x40 frame bit chooses sheet 26 over 25 and is masked off before playing; flag
            // 0x80 with the cursor under its limit plays the next frame.
            SpriteSheet spritesheet1 = (cellFrames[i] & 0x40) == 0? sprites[25]: sprites[26];

            int j = cursorCol + (cursorRow3 << 3);

            byte frame = cellFrames[i];
            int j1 = (groupFlags[i] & 0x80) != 0 && j < cellLimits[j]? frame + 1: (int)frame;

            currentDialog.setFrameSet(spritesheet1);
            currentDialog.offsetX = cellScreenX[i];
            currentDialog.offsetY = cellScreenY[i];

            currentDialog.play(j1 & ~0x40, -1);
        }

        if ((groupFlags[i] & 0x80) != 0)
            seekSegment(i);

        if ((groupFlags[i] & 0x3f) != 0) {

            // Moves the cell's state from bit 0 to bit 1.
            groupFlags[i] &= ~1;

            groupFlags[i] |= 2;
        }
    }

    private static void decodeBit(int i)
    {
        // Copies each animTable row into levelData; element 4 of a row counts the extra entries
        // after the first five, so row[4] = 3 copies indices 0..7.
        for (int j = animTable[i].length - 1; j >= 0; j--) {

            for (int k = animTable[i][j][4] + 5 - 1; k >= 0; k--) {
                levelData[i][j][k] = animTable[i][j][k];
            }

        }

    }

    /**
     * The arguments are not read; the pending sound is cleared whether or not audio is ready.
     */
    private static void resetPending(int i, int j)
    {
        if (audioReady) {
            trySetSlot(1, 0, 3);
        }
        pendingSound = 0;
    }

    /**
     * Runs one phase chosen by i: 0 builds frame timings, 1 runs the load step chosen by exitCode,
     * 2 draws the logo, 3 loads the splash image, and 5 releases touch.
     */
    private void cacheSegmentStrings(int i)

    {
        int j = 0;
        if (i == 0) {
            GameCanvasBase.enabled = false;

            // Builds running totals, so getRangeStart values 3, 4, 5 give 3, 7, 12.
            frameDurations[0] = getRangeStart(0);
            for (int i1 = 1; i1 < frameCount2; i1++) {
                frameDurations[i1] = frameDurations[i1 - 1] + getRangeStart(i1);
            }

        }
        if (i == 1) {
            clearHints();
            // loadProgress counts the steps after 5, since step 5 resets it to 0 and step 25 sets
            // it to -1.
            if (exitCode > 5) {
                loadProgress++;
            }
            switch (exitCode) {
                case 0: // '\0'
                {
                    // Allocates a 6-row strip of pixels for an 800-pixel dimension, coloured from
                    // palette entry 5.
                    backdropPixels = new int[800 * 6];
                    int color1 = paletteColors[5];

                    if (backdropColor != color1) {
                        for (int j1 = 0; j1 < backdropPixels.length; j1++)
                            backdropPixels[j1] = color1;
                        backdropColor = color1;
                    }

                    GameCanvasBase.setArchive("/145");
                    break;
                }

                case 1: // '\001'
                    // Creates 49 sheet slots and a pool of 200 actors before loading sheet 0 with
                    // palette 0.
                    sprites = new SpriteSheet[49];

                    activeActors = new SoundManager[200];
                    for (int k1 = 0; k1 < 200; k1++)
                        activeActors[k1] = new SoundManager();

                    sprites[0] = new SpriteSheet();
                    sprites[0].load(GameCanvasBase.loadBytes(0), 0);
                    sprites[0].preload(0, 0, -1, -1);

                    sprites[0].clearCaches(true);
                    menuState = -1;
                    break;

                case 2: // '\002'
                    GameCanvasBase.releaseStream();
                    break;

                case 3: // '\003'
                    // The 480x800 back buffer is cleared to black through its own Graphics.
                    backBuffer = Image.createImage(480, 800);
                    canvasGraphics = backBuffer.getGraphics();

                    canvasGraphics.setClip(0, 0, 480, 800);
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, 480, 800);
                    break;

                case 5: // '\005'
                    loadProgress = 0;

                    persistState(false);

                    GameCanvasBase.setArchive("/5");
                    break;

                case 7: // '\007'
                    // Three font sheets and three hint panels are built identically, with every
                    // palette preloaded and caches cleared.
                    fontSprites = new SpriteSheet[3];
                    defaultSkinSprites = new SpriteSheet[3];
                    hintPanels = new SpriteSheet[3];
                    for (int l1 = 0; l1 < defaultSkinSprites.length; l1++)
                        defaultSkinSprites[l1] = new SpriteSheet();

                    for (int i2 = 0; i2 < fontSprites.length; i2++) {
                        fontSprites[i2] = createIcon(i2, -1, false, false);
                        hintPanels[i2] = createIcon(i2, -1, false, false);

                        for (j = 0; j < fontSprites[i2].paletteCount; j++) {
                            fontSprites[i2].preload(j, 0, -1, -1);
                            hintPanels[i2].preload(j, 0, -1, -1);
                        }

                        fontSprites[i2].clearCaches(true);
                        hintPanels[i2].clearCaches(true);

                        fontSprites[i2].wrapText("", 0, false);
                        hintPanels[i2].wrapText("", 0, false);
                    }

                    break;

                case 11: // '\013'
                    Defaults.init(GloftDIT2.instance, GameCanvasBase.instance, 480, 800);
                    break;

                case 14: // '\016'
                {
                    // Font loading errors are swallowed, so a missing font only leaves those
                    // sheets without it and the char-map setup below still runs.
                    try {
                        if ((largeFont = new BitmapFont("/CNFont")) != null &&
                                defaultSkinSprites[0] != null) {
                            defaultSkinSprites[0].setFont(largeFont);
                        }
                        defaultSkinSprites[2].setFont(largeFont);
                        defaultSkinSprites[0].setFrameIndices(largeFontWidths);
                        defaultSkinSprites[2].setFrameIndices(largeFontWidths);

                        smallFont = new BitmapFont("/CNFontSmall");
                        defaultSkinSprites[1].setFont(smallFont);
                        defaultSkinSprites[1].setFrameIndices(smallFontWidths);
                    } catch (Exception exception) {
                    }

                    // One char map from resource 3 is shared by all six font and hint sheets.
                    short[] word0 = (short[])GameCanvasBase.readResource(3);

                    fontSprites[0].setCharMap(word0);
                    fontSprites[1].setCharMap(word0);
                    fontSprites[2].setCharMap(word0);

                    fontSprites[0].resetSpacing(1);
                    fontSprites[1].resetSpacing(1);
                    fontSprites[2].resetSpacing(1);
                    hintPanels[0].setCharMap(word0);
                    hintPanels[1].setCharMap(word0);
                    hintPanels[2].setCharMap(word0);
                    hintPanels[0].resetSpacing(1);
                    hintPanels[1].resetSpacing(1);
                    hintPanels[2].resetSpacing(1);
                    break;
                }

                case 15: // '\017'
                    GameCanvasBase.releaseStream();
                    break;

                case 16: // '\020'
                    // 47 empty level and animation slots are created, each column entry starting
                    // at frameCount - 1, along with 38 empty sprite-sheet slots.
                    levelData = new short[47][][];
                    animTable = new short[47][][];
                    columnTable = new int[47];
                    for (int j2 = 0; j2 < 47; j2++) {
                        levelData[j2] = null;
                        animTable[j2] = null;
                        columnTable[j2] = GameCanvasBase.frameCount - 1;
                    }

                    spriteSheets = new SpriteSheet[38];
                    rawData = new byte[38];
                    for (int k2 = 0; k2 < 38; k2++)
                        spriteSheets[k2] = null;

                    GameCanvasBase.setArchive("/1");
                    loadTileFrames(1, false);
                    loadTileFrames(2, false);
                    loadTileFrames(4, false);
                    loadTileFrames(3, false);
                    loadTileFrames(4, false);
                    loadTileFrames(5, false);
                    loadTileFrames(6, false);
                    loadTileFrames(7, false);
                    loadTileFrames(8, false);
                    loadTileFrames(9, false);
                    loadTileFrames(10, false);
                    loadTileFrames(11, false);
                    loadTileFrames(12, false);
                    loadTileFrames(14, false);
                    loadTileFrames(15, false);
                    loadTileFrames(13, false);
                    loadTileFrames(18, false);
                    loadTileFrames(19, false);
                    loadTileFrames(20, false);
                    loadTileFrames(21, false);
                    loadTileFrames(22, false);
                    loadTileFrames(23, false);
                    loadTileFrames(24, false);
                    loadTileFrames(25, false);
                    loadTileFrames(26, false);
                    loadTileFrames(27, false);
                    loadTileFrames(28, false);
                    loadTileFrames(29, false);
                    loadTileFrames(30, false);
                    loadTileFrames(31, false);
                    loadTileFrames(32, false);
                    loadTileFrames(44, false);
                    loadTileFrames(33, false);
                    loadTileFrames(34, false);
                    loadTileFrames(35, false);
                    loadTileFrames(36, false);
                    loadTileFrames(37, false);
                    loadTileFrames(38, false);
                    loadTileFrames(39, false);
                    loadTileFrames(40, false);
                    loadTileFrames(41, false);
                    loadTileFrames(42, false);
                    loadTileFrames(45, false);

                    // The archive stream is released only after every tile frame is read, and
                    // before loadTiles runs.
                    GameCanvasBase.releaseStream();
                    loadTiles(false);
                    break;

                case 17: // '\021'
                    cursorSprite2 = new SoundManager();
                    currentDialog = new SoundManager();

                    GameCanvasBase.setArchive("/145");
                    sprites[2] = new SpriteSheet();

                    sprites[2].load(GameCanvasBase.loadBytes(2), 0);
                    sprites[2].preload(0, 0, -1, -1);

                    sprites[2].clearCaches(true);
                    break;

                case 18: // '\022'
                    sprites[3] = new SpriteSheet();

                    sprites[3].load(GameCanvasBase.loadBytes(3), 0);

                    sprites[3].preload(0, 0, -1, -1);
                    sprites[3].preload(1, 0, -1, -1);
                    sprites[3].clearCaches(true);
                    break;

                case 20: // '\024'
                    sprites[1] = new SpriteSheet();

                    sprites[1].load(GameCanvasBase.loadBytes(1), 0);
                    break;

                case 21: // '\025'
                    GameCanvasBase.releaseStream();
                    break;

                case 22: // '\026'
                {
                    // A difficulty of -1 marks the first run: the locale's two-letter prefix is
                    // matched against localeCodes, and the index of the match is stored in
                    // difficulty.
                    endingFlag = difficulty == -1;
                    if (endingFlag) {
                        localeLoaded = false;
                        difficulty = 0;
                        String s = System.getProperty("microedition.locale").toLowerCase();
                        // Portuguese is split by region, so "pt-br" becomes "br" while "en-us"
                        // becomes "en"; with no match, difficulty stays 0.
                        s = s.substring(0, 2).compareTo("pt") != 0? s.substring(0, 2): s.indexOf("br") != -1? "br": "pt";
                        for (int k3 = 0; k3 < localeCodes.length; k3++) {
                            if (s.compareTo(localeCodes[k3]) != 0)
                                continue;
                            localeMatched = true;
                            difficulty = k3;
                        }

                    }
                    reloadResources();
                    System.gc();
                    break;
                }

                case 23: // '\027'
                    label = GloftDIT2.instance.getAppProperty(titleId);
                    readShortFromArchive();
                    GameCanvasBase.setArchive("/145");
                    loadIndex = 0;
                    break;

                case 24: // '\030'
                    // Loads one missing sheet, index 0..7, per pass; exitCode is stepped back so
                    // the same step repeats until all eight are done, and then the archive is
                    // switched.
                    if (loadIndex < 8) {
                        int l2 = loadIndex;
                        if (sprites[l2] == null) {
                            sprites[l2] = new SpriteSheet();
                            sprites[l2].load(GameCanvasBase.loadBytes(loadIndex), 0);
                            if (loadedFlags[loadIndex]) {
                                for (int i3 = 0; i3 < sprites[l2].paletteCount; i3++)
                                    sprites[l2].preload(i3, 0, -1, -1);
                                sprites[l2].clearCaches(true);
                            }
                        }
                        loadIndex++;
                        exitCode--;
                        break;
                    }
                    GameCanvasBase.releaseStream();
                    GameCanvasBase.setArchive("/146");
                    break;

                case 25: // '\031'
                    loadProgress = -1;
                    getKeyMapping(5);
                    break;
            }

        }
        if (i == 2) {
            // Clears the screen to black and draws the logo at the top-left, since anchor 20 is
            // TOP | LEFT; a missing image leaves the screen black.
            Graphics graphics1 = graphics;
            graphics1.setColor(0);
            graphics1.fillRect(0, 0, 480, 800);
            try {
                Image image = Image.createImage("/logogameloft.png");
                graphics1.drawImage(image, 0, 0, 20);
            } catch (Exception exception1) {
            }
        }

        if (i == 3) {
            try {
                // Load or request failures are ignored, and flushIfReady runs either way.
                backgroundImage = Image.createImage("/splash_480x800.png");

                GloftDIT2.instance.platformRequest("MIDlet://Ads_loadAds_" + difficulty);

            } catch (Exception exception) {
            }

            flushIfReady();
        }

        if (i == 5)
            releaseTouch();
    }

    private static void updateScoreEntry(int i, int j)
    {
        // A linear search over the first activeCount6 rows; only the first row whose id is i is
        // renamed to j, and with no match nothing changes.
        int k = 0;
        do {
            if (k >= activeCount6) {
                k = -1;
                break;
            }
            if (activeItems[k][0] == i) {
                break;
            }
            k++;
        } while (true);
        if (k != -1) {
            activeItems[k][0] = j;
        }
    }
}
