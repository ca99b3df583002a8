/*
 * Runs the game's tip, message and menu screens and keeps all their state in static fields that
 * persist between frames. Stage handlers take a phase code (0 set up, 1 input, 2 draw, 3 close, 4
 * reset, 5 process input) and reuse shared helpers for input, drawing and closing. Tips wait in a
 * priority queue and are marked as shown in a bitmask. Menu layers choose an item list and layout
 * flags, and touch or key actions move a selection across touch buttons and fire their event
 * codes. Text panels open and close through a progress counter that drives widths and offsets, and
 * wrapped text pages three lines at a time. Language loading, sprite release, entry removal, event
 * flags, state changes and integer math helpers complete the file.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import javax.microedition.androidwrapper.y;
import javax.microedition.androidwrapper.z;

/**
 * Every field is static, so all instances share one screen state; only the two stage handlers and
 * updateMenuInput are instance methods.
 */
public final class GameScreen extends GameEngine {
    private static int remainingTime;
    private static int elapsedSum;
    private static z backgroundImage;
    private static y mainGraphics;
    private static y backGraphics2;
    private static boolean paused4;
    private static String infoText;
    private static int infoValue;
    private static int bonusTimer;
    private static int startX;
    private static int regionWidth;
    private static int nextStringIndex;
    private static boolean menuClosing;
    private static int aniState;
    private static short[] glyphWidths;
    private static int cursorIndex2;
    private static int cursorBoundary;
    private static int frameX;
    private static int frameWidth;
    private static int textOffset;
    private static int cursorDelta;
    private static int cursorValue;
    private static int touchPressCount;
    private static int bottomY;
    private static int slotIndex;
    private static boolean adsDisabled;
    private static int eventTimer;
    private static int frameY;
    private static int frameHeight;
    /**
     * Bitmask of tips already shown: bit n is set once tip n has been displayed, and enqueueTip
     * refuses any tip whose bit is set.
     */
    private static long achievementId;
    /**
     * Number of valid tip ids at the front of queue, capped at 10 by enqueueTip.
     */
    private static int queueSize;
    private static int titleOffset;
    private static int lastPopped;
    private static int screenState;
    private static int currentSlot;
    private static int entryCount;
    private static boolean inMenu;
    private static int currentLevel;
    private static int levelIndex;
    private static short[] scoreTable;
    private static int nDelayAds;
    private static int dialogIndex;
    private static int nextSpawnTime;
    private static int elapsedTime;
    private static int gameState;
    private static int moveTimer;
    private static int startCell;
    private static int touchState;
    private static boolean adsOpened;
    private static int keyCode;
    private static boolean initialized3;
    private static int lastKey4;
    private static int effectPending;
    private static Sprite[] fontSprites;
    private static Sprite[] fontSpritesAlt;
    private static Sprite[] sprites;
    private static int nLevel;
    /**
     * When set, updateMenuInput forces selection 1 and event 65544 each frame, then steps the
     * layers 26 to 41, 42 to 26, or closes layer 41, and clears the flag once it acts.
     */
    private static boolean awaitingPurchase = false;
    /**
     * Pending navigation action code read by updateMenuInput; it is reset to 0 after each pass so
     * an action is used only once.
     */
    private static int counter3 = 0;
    private static short[][][] primaryShortTables = null;
    private static short[][][] secondaryShortTables = null;
    private static int[] intBuffer;
    private static int offsetX;
    private static int offsetY;
    private static int extentWidth;
    private static int extentHeight;
    private static int anchorMode;
    private static int scrollValue;
    private static int centerY;
    private static int selectionIndex;
    private static int stepCount;
    private static int[] itemTypes;
    private static int[] lookupTable;
    private static int[][] lookupGrid;
    private static boolean isPaused;
    private static short[] coinTable;
    private static Transition mainDialog;
    private static int[] queue;
    private static boolean tipDismissed;
    private static short[][] ratingTable;
    private static int _NumYellowBars2;
    private static boolean centered;
    private static boolean isGameOver;
    private static boolean hideTitleOption;
    private static boolean isCashOut;
    private static boolean bonusActive;
    private static int lastKey3;
    private static boolean isConfirmed;
    private static int[] layer45Items;
    private static boolean dragging;
    private static int languageId;
    private static int scrollMenuSelection;
    private static int[] defaultLayerItems;
    private static int[] layer40Items;
    private static int[] layer4Items;
    private static int[] layer32Items;
    private static int[] layer18Items;
    private static int[] layer19Items;
    private static int[] layer20Items;
    private static int[] layer37Items;
    private static int[] layer26Items;
    private static int[] layer41Items;
    private static int[] layer42Items;
    private static int[] layer12Items;
    private static int[] layer11Items;
    private static int[] layer21Items;
    private static int[] layer23Items;
    private static int[] layer36Items;
    private static int[] layer35Items;
    private static int[] layer30Items;
    private static int[] layer29Items;
    private static int[] layer31Items;
    private static int currentScreen;
    private static int nextScreen;
    private static int[][] entries;
    private static int bonusCount2;
    private static int eventFlags;
    private static int[][] helpPageTable;
    private static boolean gameCompleted;
    private static int comboCount3;
    private static boolean hasCombo;
    private static boolean hasPickup;
    private static boolean fullscreen;
    private static int bonusTimer2;
    private static int menuVariant;
    private static int pendingFlags;
    private static boolean bossMode;
    private static boolean hasCellsA;
    private static boolean hasCellsB;
    private static boolean hasCellsC;
    private static int[][] touchButtonChunk;
    private static int touchButtonCount;
    private static int lastTouchEvent;
    private static boolean scrolling;

    /**
     * Handles the tip screen one phase per call: 0 sets up the tip panel, 1 takes input, 2 draws,
     * and 3 to 5 pass to the shared close, reset and input helpers.
     */
    private void handleStage(int frame) {
        int limit = 0;

        switch (frame) {
            case 0:
                setEventState(33);
                compactMenuItems();

                // setColorRgb's result, moved up by 23, becomes the title's x offset used by
                // drawTitle in phase 2.
                titleOffset = setColorRgb(6, 4, 6) - 23;

                // Lays out the help page for the current tip, centred 10 pixels below mid-screen
                // and using 15/16 of the screen width.
                prepareHelpPage(lastPopped, (GameConfig.screenHeight >> 1) + 16 - 6, GameConfig.screenWidth * 15 / 16);

                setCellFlag(65536, 4, false);
                // Marks this tip as displayed so enqueueTip will not queue it again.
                achievementId |= (long) (1 << lastPopped);

                // Clears any touch event left over from the last screen so phase 1 does not react
                // to it at once.
                lastTouchEvent = 0;

                if (nLevel == 6) {
                    updateMenuBar((currentLevel % 7) + 1, true);
                }

                break;
            case 1:
                updateInput();
                updateWidgets();
                handleMenuTouch();

                // Taps are ignored until elapsedSum passes this limit: 300 when nLevel is 6, 750
                // otherwise. For example, with nLevel 6 and elapsedSum 301, a completed tap
                // (touchState 2) maps key 2.
                limit = nLevel == 6 ? 300 : 750;

                // Touch event 65536 dismisses the tip: it re-enables that cell flag, plays sound
                // 20, sets screen 11 as the next screen and records tipDismissed.
                if (lastTouchEvent == 65536) {
                    setCellFlag(65536, 4, true);
                    pauseBriefly();
                    playSound(20);
                    nextScreen = 11;
                    mapKey(6);

                    tipDismissed = true;
                } else {
                    if (elapsedSum > limit && touchState == 2) {
                        mapKey(2);
                    }
                }

                // Runs on both branches so each touch is used for one frame only.
                endTouch();
                break;
            case 2:
                renderScreen(backGraphics2);
                drawTitle(backGraphics2, titleOffset, 0);

                // Same limit as phase 1, so the blinking continue label shows only once a tap
                // would be accepted.
                limit = nLevel == 6 ? 300 : 750;

                if (elapsedSum > limit) {
                    drawBlinkingLabel();
                }

                drawMenuItems();
                break;
            case 3:
                closeMenu();
                break;
            case 4:
                resetScreen();
                break;
            case 5:
                processInput();
                break;
        }
    }

    /**
     * Adds a tip to the queue in priority order, only when menuVariant is nonzero. Tips already
     * shown, already queued, or arriving when 10 are queued are dropped without effect.
     */
    private static void enqueueTip(int tipID) {
        if (menuVariant != 0) {
            if ((achievementId & 1 << tipID) != 0L) {
                new StringBuffer().append("EnqueueTip: Ignored already DISPLAYED tip ").append(tipID);
            } else {
                if (queueSize < 10) {
                    // check for duplicate
                    for (int i = 0; i < queueSize; i++) {
                        if (queue[i] == tipID) {
                            new StringBuffer().append("EnqueueTip: Ignored already ENQUEUED tip ").append(tipID);
                            return;
                        }
                    }

                    // Column 5 of the tip's help page row holds its priority; larger values sort
                    // toward the front.
                    int priority = helpPageTable[tipID][5];

                    // find position: higher priorities stay in front
                    int pos = 0;

                    // Stops at the first entry whose priority is not greater, so a new tip goes
                    // before existing tips of equal priority. For example, queue priorities
                    // [5,3,3] with a new 3 give pos 1 and [5,new,3,3].
                    for (pos = 0; pos < queueSize; pos++) {
                        if (helpPageTable[queue[pos]][5] <= priority)
                            break;
                    }

                    // make space
                    for (int i = queueSize - 1; i >= pos; i--) {
                        // Shifts the tail one slot right from the back, so no entry is
                        // overwritten; queue must hold at least queueSize+1 slots.
                        queue[i + 1] = queue[i];
                    }

                    queue[pos] = tipID;

                    queueSize++;
                    return;
                }
                new StringBuffer().append("EnqueueTip: Too many queued tips attempting to enqueue tip ").append(tipID);
            }
        }
    }

    /**
     * Handles the text message screen by phase, with the same phase codes as handleStage: it wraps
     * string 390 on setup, waits for any key or tap, and redraws the panel only when effectPending
     * says so.
     */
    private void handleMenuStage(int var1) {
        if (var1 == 0) {
            currentScreen = -1;
            setEventState(34);
            resetState3();
            syncRecordStore(true);
            // Wraps string 390 to 7/8 of the screen width; the returned array starts with the line
            // count and is also read later by updateCursor and getMaxHeight.
            glyphWidths = fontSprites[0].wrapText(releaseChunk(390), GameConfig.screenWidth * 7 / 8, false);
            // Panel height is the line count plus 4 padding rows, times the font row height. For
            // example, 3 lines at a row height of 10 give 70.
            frameHeight = (glyphWidths[0] + 4) * fontSprites[0].getRowHeight();
            // Shift binds looser than minus, so this is (screenHeight - frameHeight) / 2, centring
            // the panel vertically.
            frameY = GameConfig.screenHeight - frameHeight >> 1;
            lastKey4 = -1;
            // A nonzero effectPending makes the first draw phase render the text layer.
            effectPending = -1;
        }

        if (var1 == 1) {
            updateInput();
            tickTimers();
            decrementNest();
            // Any key press or completed tap confirms and leaves through mapKey(4).
            if (keyCode != 0 || touchState == 2) {
                mapKey(4);
                playSound(20);
                isConfirmed = true;
            }
            endTouch();
        }

        if (var1 == 2) {
            y graphics = backGraphics2;
            // The heavy text layer is drawn into mainGraphics only when flagged, then the flag
            // drops to 0 so later frames skip it.
            if (effectPending != 0) {
                effectPending = 0;
                drawBackground(mainGraphics);
                drawMessageWithFlags(mainGraphics, frameY, frameHeight, false, null, 1);

                // As above, the y value is (screenHeight - rowHeight) >> 1, centring the wrapped
                // block.
                fontSprites[0].drawWrappedText(mainGraphics, releaseChunk(390), glyphWidths, GameConfig.screenWidth >> 1, GameConfig.screenHeight - fontSprites[0].getRowHeight() >> 1, 0, 10, 3, -1);
            }

            // Every frame copies backgroundImage to the back buffer at 0,0 before drawing the
            // panel frame and blinking label on top.
            graphics.a(backgroundImage, 0, 0, 0);
            drawMessageWithFlags(graphics, frameY, frameHeight, false, null, 2);
            drawBlinkingLabel();
        }

        if (var1 == 3) {
            closeMenu();
        }

        if (var1 == 4) {
            resetScreen();
        }

        if (var1 == 5) {
            processInput();
        }
    }

    /**
     * Reads column 0 of ratingTable for a slot; any negative slot returns 0, but no upper bound is
     * checked.
     */
    private static int getSlotValue(int slot) {
        return slot >= 0 ? (int) ratingTable[slot][0] : 0;
    }

    private static int getRatingLevel(int _lv) {
        new StringBuffer().append("Rating coll. ").append(_lv).append(": ").append(_lv * 6 / (_NumYellowBars2 + 1) + 1);
        // Maps a count to a level starting at 1: lv*5/_NumYellowBars2 + 1 with integer division.
        // For example, lv 4 and 10 bars give 3. A zero _NumYellowBars2 throws ArithmeticException.
        return _lv * 5 / _NumYellowBars2 + 1;
    }

    private static void setEventState(int var1) {
        screenState = var1;
        // Sets eventTimer to -1 so timing for the new state starts fresh.
        eventTimer = -1;
    }

    private static void setPendingState(int var1) {
        nextScreen = var1;
    }

    /**
     * Switches to a menu layer: first resets the layout flags to their defaults, then each case
     * overrides them and calls setupMenuItems with that layer's item list, vertical anchor and a
     * third argument (mostly 31).
     */
    private static void setMenuLayer(int layer) {
        currentScreen = layer;
        skipBytes(layer);
        isGameOver = true;
        hideTitleOption = false;
        isCashOut = false;
        bonusActive = true;
        // Default of -1 for lastKey3; only layers 23 (once gameCompleted), 37 and 40 replace it.
        lastKey3 = -1;
        // Clearing dragging lets updateMenuInput take navigation actions again on the new layer.
        dragging = false;

        switch (currentScreen) {
            case 4:
                centered = true;
                hideTitleOption = true;
                // Centred layers anchor at half the screen height; list layers such as 11 use
                // centerY instead.
                setupMenuItems(layer4Items, GameConfig.screenHeight / 2, 31);
                break;
            case 11:
                centered = false;
                isGameOver = false;
                bonusActive = false;
                paused4 = false;
                setupMenuItems(layer11Items, centerY, 31);
                break;
            case 12:
                centered = false;
                isGameOver = false;
                paused4 = false;
                bonusActive = false;
                setupMenuItems(layer12Items, centerY, 31);
                break;
            case 18:
                centered = true;
                hideTitleOption = true;
                setupMenuItems(layer18Items, GameConfig.screenHeight / 2, 31);
                break;
            case 19:
                centered = true;
                hideTitleOption = true;
                setupMenuItems(layer19Items, GameConfig.screenHeight / 2, 31);
                break;
            case 20:
                centered = true;
                hideTitleOption = true;
                setupMenuItems(layer20Items, GameConfig.screenHeight / 2, 31);
                break;
            case 21:
                centered = false;
                isGameOver = false;
                paused4 = false;
                bonusActive = false;
                setupMenuItems(layer21Items, centerY, 31);
                break;
            case 23:
                // Differs from the case below only in setting lastKey3 to 403.
                if (gameCompleted) {
                    centered = false;
                    isGameOver = false;
                    paused4 = false;
                    bonusActive = false;
                    lastKey3 = 403;
                    setupMenuItems(layer23Items, centerY, 31);
                    break;
                }
                centered = false;
                isGameOver = false;
                paused4 = false;
                bonusActive = false;
                setupMenuItems(layer23Items, centerY, 31);
                break;
            case 26:
                centered = false;
                isGameOver = false;
                bonusActive = false;
                paused4 = false;
                setupMenuItems(layer26Items, GameConfig.screenHeight / 2, 27);
                break;
            case 29:
                centered = false;
                isGameOver = false;
                paused4 = false;
                bonusActive = false;
                setupMenuItems(layer29Items, centerY, 31);
                break;
            case 30:
                centered = false;
                isCashOut = true;
                // Layer 30 is the only one that sets isCashOut, and it sits at two thirds of the
                // screen height.
                setupMenuItems(layer30Items, (GameConfig.screenHeight << 1) / 3, 31);
                break;
            case 31:
                centered = true;
                setupMenuItems(layer31Items, GameConfig.screenHeight / 2, 31);
                break;
            case 32:
                hideTitleOption = true;
                centered = true;
                setupMenuItems(layer32Items, GameConfig.screenHeight / 2, 31);
                break;
            case 35:
                centered = false;
                isGameOver = false;
                paused4 = false;
                bonusActive = false;
                setupMenuItems(layer35Items, centerY, 31);
                break;
            case 36:
                centered = false;
                isGameOver = false;
                paused4 = false;
                bonusActive = false;
                setupMenuItems(layer36Items, centerY, 31);
                break;
            case 37:
                centered = true;
                hideTitleOption = true;
                lastKey3 = 41;
                setupMenuItems(layer37Items, GameConfig.screenHeight / 2, 31);
                break;
            case 40:
                centered = true;
                hideTitleOption = true;
                lastKey3 = 44;
                setupMenuItems(layer40Items, GameConfig.screenHeight / 2, 31);
                break;
            case 41:
                centered = false;
                isGameOver = false;
                bonusActive = false;
                paused4 = false;
                setupMenuItems(layer41Items, GameConfig.screenHeight / 2, 31);
                break;
            case 42:
                centered = false;
                isGameOver = false;
                bonusActive = false;
                paused4 = false;
                setupMenuItems(layer42Items, GameConfig.screenHeight / 2, 31);
                break;
            case 45:
                centered = true;
                hideTitleOption = true;
                setupMenuItems(layer45Items, GameConfig.screenHeight / 2, 31);
                break;
            default:
                centered = false;
                bonusActive = false;
                // Any layer not listed uses defaultLayerItems, 12 pixels below two thirds of the
                // height, with 26 as the third argument.
                setupMenuItems(defaultLayerItems, (GameConfig.screenHeight << 1) / 3 + 12, 26);
                break;
        }
    }

    /**
     * Stores the language id, picks its resource path, and loads that resource. An unknown id
     * falls back to "/EN"; id 10 switches fonts 0 to 2 to the alternate set, and every other id
     * calls restorePieces.
     */
    private static void setLanguage(int language) {
        languageId = language;
        new StringBuffer().append("_nLanguage----------------- ").append(languageId).toString();

        String locale;
        switch (languageId) {
            case 1:
                locale = "/DE";
                restorePieces();
                break;
            case 2:
                locale = "/FR";
                restorePieces();
                break;
            case 3:
                locale = "/SP";
                restorePieces();
                break;
            case 4:
                locale = "/IT";
                restorePieces();
                break;
            case 5:
                locale = "/BR";
                restorePieces();
                break;
            case 6:
                locale = "/PT";
                restorePieces();
                break;
            case 7:
                locale = "/TR";
                restorePieces();
                break;
            case 8:
                locale = "/RU";
                restorePieces();
                break;
            case 9:
                locale = "/PL";
                restorePieces();
                break;
            case 10:
                locale = "/SC";
                // Chinese uses the alternative font set
                fontSprites[0] = fontSpritesAlt[0];
                fontSprites[1] = fontSpritesAlt[1];
                fontSprites[2] = fontSpritesAlt[2];
                break;
            default:
                locale = "/EN";
                restorePieces();
                break;
        }

        try {
            // Requests a garbage collection before loading the language resource.
            System.gc();
            GameEngine.loadChunk(locale, 0);
        } catch (Exception e) {
            // A load failure is swallowed, so languageId stays changed even when the resource did
            // not load.
            new StringBuffer().append("EXCEPTION:").append(e).toString();
        }
    }

    /**
     * Frees sprite slots in fixed steps that share currentSlot: step 0 clears slots 8 to 21, step
     * 1 clears 22 to 33 and only skips 34 to 44. Steps 2 and 3 do nothing; the cell and pause
     * flags are cleared once all four steps end.
     */
    private static void releaseSprites() {
        currentSlot = 8;
        int step = 0;
        while (step < 4) {
            switch (step) {
                case 0:
                    loadLayerSprites(false);

                    while (currentSlot < 22) {
                        // Calls reset before dropping the reference; each slot from 8 to 33 must
                        // be non-null or reset throws NullPointerException.
                        sprites[currentSlot].reset();
                        sprites[currentSlot] = null;
                        ++currentSlot;
                    }
                    break;
                case 1:
                    // slots 34..44 are kept
                    while (currentSlot < 45) {
                        // Counting on to 44 while freeing only below 34 leaves slots 34 to 44
                        // loaded.
                        if (currentSlot < 34) {
                            sprites[currentSlot].reset();
                            sprites[currentSlot] = null;
                        }

                        ++currentSlot;
                    }
                    break;
                default:
                    break;
            }

            if (++step == 4) {
                isPaused = false;
                hasCellsB = false;
                hasCellsC = false;
                hasCellsA = false;
            }
        }
    }

    /**
     * Removes an entry by swapping in the last one, so order is not kept. The removed array moves
     * to the old last slot with its column 0 set to -1, which keeps the array object for reuse.
     * For example, with 5 entries, removing 1 moves entries[4] into slot 1, and slot 4 then holds
     * the freed array. index must be below entryCount, and entryCount must be positive.
     */
    private static void removeEntry(int index) {
        int[] var2 = entries[index];

        // Bit 0x100 in column 0 marks entries counted in bonusCount2, so the count drops with
        // them.
        if ((var2[0] & 0x100) != 0) {
            bonusCount2--;
        }

        entries[index] = entries[entryCount - 1];
        entries[entryCount - 1] = var2;
        entries[entryCount - 1][0] = -1;
        entryCount--;
    }

    /**
     * Returns the index of the highest set bit through a fixed binary search, so 1 gives 0, 2
     * gives 1 and 1000 gives 9. Values below 2, including zero and negatives, give 0, and anything
     * at or above 2^30 gives 30.
     */
    private static int bitLength(int value) {
        return value >= 65536
                ? (value >= 16777216
                ? (value >= 268435456
                ? (value >= 1073741824 ? 30
                : (value >= 536870912 ? 29 : 28))
                : (value >= 67108864
                ? (value >= 134217728 ? 27 : 26)
                : (value >= 33554432 ? 25 : 24)))
                : (value >= 1048576
                ? (value >= 4194304
                ? (value >= 8388608 ? 23 : 22)
                : (value >= 2097152 ? 21 : 20))
                : (value >= 262144
                ? (value >= 524288 ? 19 : 18)
                : (value >= 131072 ? 17 : 16))))
                : (value >= 256
                ? (value >= 4096
                ? (value >= 16384 ? (value >= 32768 ? 15 : 14)
                : (value >= 8192 ? 13 : 12))
                : (value >= 1024 ? (value >= 2048 ? 11 : 10)
                : (value >= 512 ? 9 : 8)))
                : (value >= 16 ? (value >= 64
                ? (value >= 128 ? 7 : 6)
                : (value >= 32 ? 5 : 4))
                : (value >= 4 ? (value >= 8 ? 3 : 2)
                : (value >= 2 ? 1 : 0))));
    }

    /**
     * Records the cursor value for the current three-line window and how much it changed. The
     * window starts at cursorIndex2 and its last line is clamped to cursorBoundary-1. The value is
     * field 1 of that line's three-field record in glyphWidths, after the leading count. For
     * example, cursorIndex2 0 with boundary 5 reads glyphWidths[7].
     */
    private static void updateCursor() {
        int tmp1 = 0, tmp2 = 0, tmp3 = 0;

        int previousCursorValue = cursorValue;

        tmp1 = cursorIndex2 + 2;
        if (tmp1 >= cursorBoundary) {
            tmp1 = cursorBoundary - 1;
        }

        tmp2 = tmp1 * 3 + 1;
        tmp3 = glyphWidths[tmp2];
        cursorValue = tmp3;

        // updateMenuInput uses this delta as the target for touchPressCount, which counts how far
        // the current page is revealed.
        cursorDelta = cursorValue - previousCursorValue;
    }

    /**
     * Returns the largest field-2 value over the current window's line records, starting from 0.
     * For example, cursorIndex2 3 with boundary 5 clamps the last line to 4 and compares
     * glyphWidths[11] and glyphWidths[14].
     */
    private static int getMaxHeight() {
        int var4 = 0;
        int var5 = cursorIndex2 + 2;
        if (var5 >= cursorBoundary) {
            var5 = cursorBoundary - 1;
        }

        for (int k = cursorIndex2 * 3 + 2; k <= var5 * 3 + 2; k += 3) {
            if (glyphWidths[k] > var4) {
                var4 = glyphWidths[k];
            }
        }

        return var4;
    }

    /**
     * Integer fixed-point routine: returns 0 for any input of 0 or less. A positive input is split
     * into a bit-length exponent and a 22-bit mantissa, packed as a float-style bit pattern,
     * subtracted from a fixed constant, turned back into a fixed-point value, refined once, then
     * multiplied by the input and shifted down 32 bits.
     */
    private static int reciprocal(int var1) {
        int result;
        if (var1 <= 0) {
            result = 0;
        } else {
            int exp = bitLength(var1);

            int var2;
            if (exp < 23) {
                // Small inputs shift left so the leading one lands on bit 22, where the mask drops
                // it. For example, 1000 (exponent 9) shifts left by 13.
                int mantissa = var1 << 22 - exp & 0x3fffff;
                exp += 119;
                var2 = 1597463174 - (exp << 22 | mantissa);
            } else {
                // Inputs with 23 or more bits shift right instead, which drops low bits that would
                // not fit in the 22-bit mantissa.
                int mantissa = var1 >>> exp - 22 & 0x3fffff;
                exp += 119;
                var2 = 1597463174 - (exp << 22 | mantissa);
            }

            // Rebuilds the implicit leading one (bit 23) and shifts by an amount taken from the
            // exponent field, giving the starting fixed-point estimate.
            long var3 = (0x7fffff & var2) + 8388608 >>> 132 - ((var2 & 0x7f800000) >>> 23);
            result = (int) ((var3 * (103079215104L - (var3 * var3 >>> 9) * var1 >>> 18) >>> 4) * var1 >>> 32);
        }
        return result;
    }

    /**
     * Handles menu touch and navigation each frame. When adsDisabled is set, it moves a selection
     * across touch buttons and fires their event codes. Otherwise it pages a wrapped text panel
     * and runs its open and close animation.
     */
    private void updateMenuInput() {
        handleMenuTouch();

        // Forces selection 1 and event 65544, so a pending purchase moves the menu on without user
        // input.
        if (awaitingPurchase) {
            scrollMenuSelection = 1;
            lastTouchEvent = 65544;
            throttle(50);
            playSound(20);
        }

        if (adsDisabled) {
            int action = -1;
            if (!dragging) {
                // Navigation actions come from counter3 and are ignored while dragging, which
                // stays set after an activation until setMenuLayer clears it.
                action = counter3;
            }
            if (!dragging) {
                switch (action) {
                    case 1:
                    case 8:
                        new StringBuffer().append("-22222222222222====").append(scrollMenuSelection).append(scrollMenuSelection)
                                .append(scrollMenuSelection).append(scrollMenuSelection).toString();
                        new StringBuffer().append("_activeTouchButtons").append(touchButtonCount).toString();
                        scrolling = true;

                        // at the top the selection wraps to the last button
                        if (scrollMenuSelection > 2) {
                            scrollMenuSelection--;
                            if ((touchButtonChunk[scrollMenuSelection][9] & 2) != 0) {
                                scrollMenuSelection--;
                            }
                        } else {
                            scrollMenuSelection = touchButtonCount - 1;
                            new StringBuffer().append("currentSelectedMenu =").append(scrollMenuSelection).toString();
                        }

                        playSound(21);
                        break;
                    case 2:
                    case 14:
                        new StringBuffer().append("-888888888888====").append(scrollMenuSelection).append(scrollMenuSelection)
                                .append(scrollMenuSelection).append(scrollMenuSelection).toString();
                        new StringBuffer().append("_activeTouchButtons").append(touchButtonCount).toString();
                        scrolling = true;

                        // Moving down from the last button wraps back to 2, and one flagged button
                        // is stepped over as on the way up.
                        if (scrollMenuSelection < touchButtonCount - 1) {
                            scrollMenuSelection++;
                            if ((touchButtonChunk[scrollMenuSelection][9] & 2) != 0) {
                                scrollMenuSelection++;
                            }
                        } else {
                            scrollMenuSelection = 2;
                        }

                        playSound(21);
                        break;
                    case 5:
                    case 11:
                        new StringBuffer().append("-55555555555555555====").append(scrollMenuSelection).append(scrollMenuSelection)
                                .append(scrollMenuSelection).append(scrollMenuSelection).toString();

                        // Activation is ignored when nothing is selected (-1) or when the
                        // selection is 1.
                        if (scrollMenuSelection != -1 && scrollMenuSelection != 1) {
                            // reset all touch codes of touch button events
                            for (int i = 0; i < touchButtonCount; i++)
                                touchButtonChunk[i][9] &= ~1;

                            // activate the selected touch button
                            for (int i = 0; i < touchButtonCount; i++) {
                                // Only a button with flag bits 2 and 4 both clear can fire; its
                                // column 0 becomes the touch event, and flag 0x20 mutes the click
                                // sound.
                                if (scrollMenuSelection == i && (touchButtonChunk[i][9] & 6) == 0) {
                                    touchButtonChunk[i][9] &= ~1;
                                    lastTouchEvent = touchButtonChunk[i][0];
                                    if ((touchButtonChunk[i][9] & 0x20) == 0)
                                        playSound(20);
                                    throttle(50);
                                }
                            }
                            dragging = true;
                        }
                        break;
                    case 9:
                    case 10:
                    case 12:
                        new StringBuffer().append("currentSelectedMenuuuuuuuuuuu").append(scrollMenuSelection).toString();
                        // These actions set the touch event from the selected button without the
                        // sound, throttle or dragging lock used by activation.
                        for (int i = 0; i < touchButtonCount; i++) {
                            if (scrollMenuSelection == i && (touchButtonChunk[i][9] & 6) == 0) {
                                lastTouchEvent = touchButtonChunk[i][0];
                                decodeBits(26, lastTouchEvent);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            decodeBits(26, lastTouchEvent);

            switch (lastTouchEvent) {
                case 32:
                    // Each case below handles one touch event code; 32 maps key 17 and clears
                    // touchState so the same tap does not act again.
                    mapKey(17);
                    touchState = 0;
                    break;
                case 35:
                    // Event 35 opens the support page through a platform request; any failure of
                    // the request is ignored.
                    adsOpened = false;
                    try {
                        GameEngine.platformRequest("http://redirect.example/redir/?from=DT2A&op=ANMP&ctg=SUPPORT");
                        break;
                    } catch (Exception _ex) {
                        break;
                    }
                case 39:
                    // Event 39 on layer 41 closes the menu and clears adsDisabled, so the
                    // text-panel branch below runs in this same frame; on any other layer it saves
                    // and sets GameEngine.runState to -1.
                    if (currentScreen == 41) {
                        menuClosing = true;
                        resetFlags();
                        compactMenuItems();
                        adsDisabled = false;
                        initialized3 = true;
                        mapKey(4);
                        break;
                    }
                    syncRecordStore(true);
                    GameEngine.runState = -1;
                    break;
                case 40:
                    resetFlags();
                    paused4 = false;
                    setMenuLayer(26);
                    break;
                case 48:
                    resetFlags();
                    paused4 = false;
                    setMenuLayer(41);
                    break;
                case 181:
                    resetFlags();
                    paused4 = false;
                    setMenuLayer(42);
                    break;
                default:
                    break;
            }

            if (awaitingPurchase) {
                new StringBuffer().append("_menuLayer").append(currentScreen).toString();
                // These checks run in order, and each successful step clears awaitingPurchase.
                // That stops layer 26 going to 41 and then also closing in the same frame.
                if (currentScreen == 26) {
                    resetFlags();
                    paused4 = false;
                    setMenuLayer(41);
                    awaitingPurchase = false;
                }
                if (currentScreen == 42) {
                    resetFlags();
                    paused4 = false;
                    setMenuLayer(26);
                    awaitingPurchase = false;
                }
                if (currentScreen == 41 && awaitingPurchase) {
                    menuClosing = true;
                    resetFlags();
                    compactMenuItems();
                    initialized3 = true;
                    mapKey(4);
                    awaitingPurchase = false;
                }
            }

            // Clears the consumed action so it is not applied again next frame.
            counter3 = 0;
        }

        if (!adsDisabled) {
            touchHandling: {
                // Event 66 always goes to the close path; event 65544 redraws and activates play,
                // and other events matter only on a completed tap while the panel is not closing.
                if (lastTouchEvent != 66) {
                    if (lastTouchEvent == 65544) {
                        effectPending = 1;
                        if (!adsDisabled) {
                            setGameActive(!adsDisabled);
                        }
                        break touchHandling;
                    }
                    if (touchState != 2 || menuClosing) {
                        break touchHandling;
                    }
                    // first reveal the current lines completely, then page to the next ones
                    if (touchPressCount < cursorDelta) {
                        touchPressCount = cursorDelta;
                        break touchHandling;
                    }
                    if (cursorIndex2 + 3 < cursorBoundary) {
                        cursorIndex2 += 3;
                        updateCursor();
                        textOffset = frameX + (frameWidth - getMaxHeight()) / 2;
                        touchPressCount = 0;
                        break touchHandling;
                    }
                }
                // Close path: starts the closing animation, requests a redraw and removes both
                // panel touch buttons.
                menuClosing = true;
                effectPending = 1;
                removeTouchButton(66);
                removeTouchButton(65544);
            }

            if (menuClosing) {
                // Progress advances by the frame time only while remainingTime is above 2.
                if (remainingTime > 2) {
                    nextStringIndex += GameEngine.frameDelta;
                }

                // From 0 to 1000 the progress widens the region in proportion to startX, then from
                // 1000 to 1400 it moves slotIndex across bottomY. For example, progress 1200 with
                // bottomY 80 gives slotIndex 40.
                regionWidth = nextStringIndex * startX / 1000;
                if (nextStringIndex >= 1000) {
                    slotIndex = (nextStringIndex - 1000) * bottomY / 400;
                }

                // At 1400 the animation is done. aniState 2, set by checkBonus, first only sets
                // initialized3, then on a later frame resets and maps key 12, plus key 15 when
                // levelIndex is 76. Other aniState values call resetTimer.
                if (nextStringIndex >= 1400) {
                    setActiveFont(false, -1);
                    if (aniState == 2) {
                        if (initialized3) {
                            resetFlags();
                            mapKey(12);
                            if (levelIndex == 76) {
                                mapKey(15);
                                pauseBriefly();
                            }
                        } else {
                            initialized3 = true;
                        }
                    } else {
                        resetTimer();
                    }
                }
            } else {
                // While open, the reveal counter climbs one per frame up to cursorDelta, and
                // progress runs back toward 0, clamped there.
                if (++touchPressCount >= cursorDelta) {
                    touchPressCount = cursorDelta;
                }

                if (remainingTime > 2) {
                    nextStringIndex -= GameEngine.frameDelta;
                }

                if (nextStringIndex < 0) {
                    nextStringIndex = 0;
                }

                regionWidth = nextStringIndex * startX / 1000;
            }
        }
    }

    /**
     * Records an event flag the first time it is raised, in both eventFlags and pendingFlags, and
     * sets the dialog index and a delay of 2500. Flags 4, 8 and 16 get a delay of -1 instead. -1
     * shows the dialog without recording anything. Repeat flags return early, before the record
     * store sync.
     */
    private static void setFlag(int flag) {
        if (flag == -1) {
            nDelayAds = 2500;
            dialogIndex = flag;
        } else if ((eventFlags & flag) != 0) {
            return;
        } else {
            eventFlags |= flag;
            pendingFlags |= flag;
            nDelayAds = 2500;
            dialogIndex = flag;
            if (flag == 4 || dialogIndex == 8 || dialogIndex == 16) {
                nDelayAds = -1;
            }
        }

        syncRecordStore(true);
    }

    private static void checkUnlock() {
        // Map key 11 is used only in a menu, on a level with a nonzero coin entry, that is not the
        // mode's first level (0 in boss mode, 1 otherwise) and whose levelIndex%10 is not 6. For
        // example, level 16 fails and is handled by checkBonus.
        if (inMenu && coinTable[levelIndex] != 0 && (bossMode && levelIndex != 0 || !bossMode && levelIndex != 1) && 7 != levelIndex % 10 + 1) {
            // aniState 0 makes updateMenuInput call resetTimer when the closing animation ends.
            aniState = 0;
            mapKey(11);
        } else {
            resetTimer();
        }
    }

    private static boolean hasFlag(int offset) {
        // Takes a bit position, while setFlag takes a mask: setFlag(4) makes hasFlag(2) true.
        return (eventFlags & 1 << offset) != 0;
    }

    private static short getShort(int offset) {
        // Offsets start at 5, so offset 5 reads element 0, and smaller offsets throw.
        return scoreTable[offset - 5];
    }

    private static void checkBonus() {
        // The counterpart of checkUnlock for levels whose index%10 is 6; aniState 2 selects the
        // initialized3 path when the panel finishes closing.
        if (inMenu && coinTable[levelIndex] != 0 && 7 == levelIndex % 10 + 1) {
            aniState = 2;
            mapKey(11);
        } else {
            setupTimer();
            resetFlags();
        }
    }

    /**
     * Advances mainDialog and bonusTimer by the frame time and closes once the dialog finishes.
     * menuClosing is not cleared here, so the close steps repeat on every later call.
     */
    private static void updateTimer() {
        handleMenuTouch();
        mainDialog.advance(GameEngine.frameDelta);
        bonusTimer -= GameEngine.frameDelta;
        if (mainDialog.isFinished()) {
            if (lastTouchEvent != 66) {
                int state = touchState;
            }

            menuClosing = true;
        }

        if (menuClosing) {
            resetFlags();
            setupTimer();
            playSound(20);
        }
    }

    /**
     * Sets gameState and runs the entry work for some states. A request for state 2 while
     * comboCount3 is positive only sets hasCombo and leaves gameState unchanged.
     */
    private static void changeState(int activeState) {
        new StringBuffer().append("Changing to state ").append(gameState);
        if (gameState == 20 && activeState == 0) {
            // Going from state 20 to 0 refreshes the menu bar with (currentLevel % 7) + 1; for
            // example, level 9 gives 3.
            updateMenuBar((currentLevel % 7) + 1, true);
        }

        if (activeState == 2 && comboCount3 > 0) {
            hasCombo = true;
        } else {
            gameState = activeState;
        }

        if (activeState == 7) {
            // Entering state 7 starts the elapsed and spawn timers from the current total time and
            // clears the start cell and the second bonus timer.
            elapsedTime = GameEngine.totalElapsed;
            nextSpawnTime = GameEngine.totalElapsed;
            startCell = 0;
            bonusTimer2 = 0;
            applySoundSettings(true);
        }

        if (activeState == 17) {
            moveTimer = 2500;
            playSound(31);
        }

        if (activeState == 19) {
            // The page cell gets 1 only when neither hasPickup nor fullscreen is set, and 0
            // otherwise.
            setPageCell(8, 5, 10, !hasPickup && !fullscreen ? 1 : 0);
            setCellRangeFlag(8, 3, 10, false);
            setPageCell(8, 3, 8, itemTypes[currentLevel]);
            // Flag 65536 is cleared and then set, in that order, so it ends set.
            setCellFlag(65536, 4, false);
            setCellFlag(65536, 4, true);
        }
    }
}
