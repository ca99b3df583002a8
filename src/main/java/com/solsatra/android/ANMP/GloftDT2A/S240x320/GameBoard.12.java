/*
 * Runs one board screen of a ring-rotation puzzle and its touch menus, using static state shared
 * with GameEngine. loadMapData fills groupTable and objectTable from an archive chunk and fixes
 * the board origin, which computePathCenter and the drag logic then use to map cells to pixels.
 * Each frame, updateInput turns latched keys and the pending touch event into buttonMask, inputAlt
 * and touchState. handleMenuTouch and updateRingControl read those values, and endTouch closes the
 * touch afterwards. Menu buttons are rows of touchButtons, drawn by drawMenuItems and pruned by
 * compactMenuItems, while updateProgress moves a level meter toward its target.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import javax.microedition.androidwrapper.y;
import javax.microedition.androidwrapper.z;

public final class GameBoard extends GameEngine {

    private static y backGraphics2;
    private static boolean statusFlag;
    private static String statusText;
    private static int statusTimer;
    private static int bonusValue;
    private static z backgroundImage;
    private static z overlayImage;
    private static int backgroundIndex;
    private static int animCounter;
    private static int menuBoxWidth;
    /**
     * One row per group record: slots 0 and 1 come from the record, and slots 2 to 9 hold
     * objectTable indices of the group's members, with -1 where no member was linked.
     */
    private static short[][] groupTable;
    /**
     * One row per object record: slot 0 is the kind (0, 1 or 2), slots 1 and 2 its position, and
     * the remaining slots hold data copied from the record.
     */
    private static short[][] objectTable;
    private static SoundMixer cursorActor;
    private static int cursorCol;
    /**
     * Pixel centre of the current ring, with pathSumY, once computePathCenter has run; the drag
     * logic compares the touch point against it.
     */
    private static int pathSumX;
    private static int pathSumY;
    /**
     * Shape of the ring found by computePathCenter: 1 when all cells share a row, 2 when all share
     * a column, 0 otherwise.
     */
    private static int pathDirection;
    private static int originX;
    private static int originY;
    private static int gameMode4;
    private static int selectionTimer;
    private static int moveDirection;
    private static int levelType;
    private static int cursorRow;
    private static int lastCol;
    private static int lastRow;
    private static int ringStartCell;
    private static int ringTargetCell;
    private static int moveCount;
    private static boolean isMoving;
    private static int pendingShift;
    private static int ringActorCell;
    private static boolean selectionActive;
    private static boolean specialMoveMade;
    private static int touchState;
    private static boolean blocked;
    private static int currentTime2;
    private static int lastReleaseTime;
    private static int elapsed2;
    private static boolean dragFlag;
    private static boolean isAwaitingRelease;
    private static boolean doubleTapFlag;
    /**
     * Key bits latched since the last updateInput; that method copies them into buttonMask and
     * then clears them.
     */
    private static int keyBits;
    private static int lastKeyCode;
    private static boolean adsOpened;
    private static int cooldown2;
    private static int buttonMask;
    /**
     * Keys down in this frame but not in the previous one, as computed by updateInput.
     */
    private static int inputAlt;
    private static int keyPrevious;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int pressX;
    private static int pressY;
    /**
     * Kind of touch event (0, 1 or 2) waiting for updateInput, or -1 once it has been consumed.
     */
    private static int lastSlot;
    private static int touchX;
    private static int touchY;
    private static int dragOffset;
    private static int dragOriginY;
    private static BitmapFont2[] fontSprites;
    private static int gameTimeMax;
    private static int currentLevel3;
    private static int progressStep;
    private static int progressStart;
    private static int progressSpan;
    private static int expBase;
    private static BitmapFont2[] sprites;
    private static int screenMode;
    private static short[][][] animationFrames = null;
    private static short[][][] animationTimings = null;
    private static int[] animationOffsets = null;
    private static BitmapFont2[] tileSprites = null;
    private static int totalScore;
    private static int boardCenterX;
    private static int boardCenterY;
    private static boolean[] unlockedLevels;
    private static int[] levelScores;
    private static int selectedLevel;
    private static int levelCount;
    private static int pageIndex;
    private static int pageCount;
    private static int[] itemPosX;
    private static int[] itemPosY;
    private static int[][] itemTable;
    private static int[] itemValues;
    private static int ringActorOffset;
    private static int languageId;
    private static int selectedMenu;
    private static int lastGroupIndex;
    private static int[] columnPositions;
    private static int[] rowPositions;
    private static int boardCols;
    private static int rows;
    private static int[] cellTypes;
    private static byte[] cellFlags;
    /**
     * For each cell index col + row * 8, the next cell of its ring; prevCellLink holds the step
     * the other way.
     */
    private static byte[] cellLink;
    private static byte[] prevCellLink;
    private static SoundMixer ringActor;
    private static SoundMixer[] pieceActors;
    private static int[] cellPosX;
    private static int[] cellPosY;
    private static int[] cellTargetX;
    private static int[] cellTargetY;
    private static int ringLength;
    /**
     * Net rotation of the current ring, in steps modulo its length; zero means the pieces are back
     * where the rotation began.
     */
    private static int ringOffset;
    private static boolean boardReady;
    private static int pendingEffects;
    private static int[] pieceStates;
    private static boolean movingFlag;
    private static int lastSoundFrame;
    private static int dragDistanceX;
    private static int dragDistanceY;
    /**
     * Button rows of 10 ints: [0] id, [1] and [2] centre, [4] and [5] width and height, [6]
     * tileSprites index, [7] base frame, [8] background frame or -1, [9] flag bits (1 highlight, 2
     * alternate frame, 4 hidden, 8 kept by compaction, 16 blinking arrow, 32 silent click).
     */
    private static int[][] touchButtons;
    private static int touchButtonCount;
    private static int lastEvent;
    private static boolean cursorMoved;
    private static boolean blinkToggle;
    private static boolean blinkDirection;
    private static int blinkOffset;
    private static int entryCount3;
    private static int[] expThresholds;

    private static void loadMapData() {
        // The archive must stay open until closeArchive at the end, because decompressChunk reads
        // from it.
        GameEngine.openArchive("/3");
        byte[] data = GameEngine.decompressChunk(0);

        // Centres the grid of 30-pixel cells on boardCenterX/Y; for example, 8 columns around x
        // 120 give originX 120 - 240 / 2 = 0.
        originX = boardCenterX - boardCols * 30 / 2;
        originY = boardCenterY - rows * 30 / 2;

        int totalEntries = 0;
        int cellCount2 = 0;

        // First pass: count objects (types 1 and 2) and groups (type 3)
        int advCount = 0;
        // Each record is 8 header bytes plus (len + 1) shorts, where len is the short at byte 8;
        // for example, len 3 gives 8 + 4 * 2 = 16 bytes, the same 8 shorts the second pass reads
        // as rawLen + 5.
        for (int advPos = 0; advPos < data.length;
                advPos += 8, advPos += GameEngine.readShortAt(data, advPos) + 1 << 1) {
            advCount++;
            switch (GameEngine.readShortAt(data, advPos)) {
                case 1:
                case 2: totalEntries++; break;
                case 3: cellCount2++; break;
                default: break;
            }
        }
        // Both tables are sized exactly from the first pass, so the second pass fills every row.
        groupTable = null;
        objectTable = null;
        lastGroupIndex = cellCount2 - 1;
        groupTable = new short[cellCount2][];
        objectTable = new short[totalEntries][];

        int entryCount = 0;
        int pos = 0;
        int chunkIdx = 0;
        int entryNum = 0;

        // Second pass: values[0] is the record type, values[2] and values[3] the position, and
        // values[4] the record's length field.
        for (int ei = 0; ei < advCount; ei++) {
            int rawLen = GameEngine.readShortAt(data, pos + 8);
            short values[] = new short[rawLen + 5];
            for (int i = 0; i < values.length; i++) {
                values[i] = GameEngine.readShortAt(data, pos);
                pos += 2;
            }

            switch (values[0]) {
                case 1: {
                    int numTiles = values[4];
                    objectTable[entryCount] = new short[10];
                    objectTable[entryCount][0] = 0;
                    objectTable[entryCount][1] = values[2];
                    objectTable[entryCount][2] = values[3];
                    for (int t = 0; t < numTiles; t++) {
                        objectTable[entryCount][t + 3] = values[t + 4 + 1];
                    }
                    // Links the object into the group read most recently, so a group record must
                    // come before its objects; slot entryNum + 2 stays within the row only for up
                    // to 8 members per group.
                    groupTable[chunkIdx - 1][entryNum + 2] = (short) entryCount;
                    entryCount++;
                    entryNum++;
                    break;
                }
                case 2: {
                    objectTable[entryCount] = new short[19];
                    // Kind 2 when values[5] is 1, otherwise 1; type-1 records always get kind 0.
                    objectTable[entryCount][0] = (short) (values[5] == 1 ? 2 : 1);
                    // Converts pixels to a cell index relative to the board origin; for example, x
                    // = originX + 75 gives 75 / 30 = 2.
                    objectTable[entryCount][1] = (short) ((values[2] - originX) / 30);
                    objectTable[entryCount][2] = (short) ((values[3] - originY) / 30);
                    for (int t = 0; t < 16; t++) {
                        objectTable[entryCount][t + 3] = values[t + 6];
                    }
                    groupTable[chunkIdx - 1][entryNum + 2] = (short) entryCount;
                    entryCount++;
                    entryNum++;
                    break;
                }
                case 3: { // Group definition
                    int numCells = values[4];
                    groupTable[chunkIdx] = new short[10];
                    for (int c = 0; c < numCells; c++) {
                        groupTable[chunkIdx][c] = values[c + 4 + 1];
                    }
                    // Slots 2 to 9 are reset to -1 after the copy, so only the first two copied
                    // values survive, and the member slots start empty.
                    for (int ft = 0; ft < 8; ft++) {
                        groupTable[chunkIdx][ft + 2] = -1;
                    }
                    chunkIdx++;
                    entryNum = 0;
                    break;
                }
                default:
                    break;
            }
        }
        GameEngine.closeArchive();
    }

    /**
     * Stops every sound and waits 200 ms; any exception, including an interrupt, is swallowed so
     * the caller always continues.
     */
    private static void pauseBriefly() {
        try {
            SoundMixer.stopAll();
            lastSoundFrame = 0;
            Thread.sleep(200L);
        } catch (Exception e) {
        }
    }

    private static void updateInput() {
        // cooldown2 counts frames down to zero; endTouch only ends a touch once it has reached
        // zero.
        if (cooldown2 > 0) {
            cooldown2 -= 1;
        }

        buttonMask &= ~lastKeyCode;
        buttonMask = keyBits;
        lastKeyCode &= keyBits;
        // Clearing the latch means a key must be reported again before it counts in the next
        // frame.
        keyBits = 0;

        // Keeps only bits that were up last frame; for example, previous 0x10 and current 0x30
        // give inputAlt 0x20.
        inputAlt = buttonMask & ~keyPrevious;
        keyPrevious = buttonMask;

        // Copies the pending touch event into touchState and the touch coordinates; events 1 and 2
        // also record the press point in dragOffset and dragOriginY.
        switch (lastSlot) {
            case 0:
                touchState = 0;
                touchX = lastTouchX;
                touchY = lastTouchY;
                break;
            case 1:
                touchState = 1;
                touchX = lastTouchX;
                touchY = lastTouchY;
                dragOffset = pressX;
                dragOriginY = pressY;
                dragFlag = false;
                break;
            case 2:
                touchState = 2;
                touchX = lastTouchX;
                touchY = lastTouchY;
                dragOffset = pressX;
                dragOriginY = pressY;
                elapsed2 = currentTime2;

                // dragFlag is set when doubleTapFlag is on and this press comes less than 300 ms
                // after the last recorded release, measured on the currentTime2 clock.
                if (lastReleaseTime != 0 && doubleTapFlag && lastReleaseTime + 300 > currentTime2) {
                    dragFlag = true;
                }
                break;
            default:
                break;
        }

        // Marks the event as consumed, so each event is applied in exactly one frame.
        lastSlot = -1;
        currentTime2 += GameEngine.frameDelta;
    }

    private static void endTouch() {
        // While the cooldown runs, touchState is kept as it is; once it expires, a state-1 touch
        // stamps lastReleaseTime, which updateInput uses for the 300 ms check.
        if (cooldown2 <= 0) {
            if (touchState == 1) {
                lastReleaseTime = currentTime2;
            }
            touchState = 0;
        }
        isAwaitingRelease = false;
        dragFlag = false;
    }

    private static void clearMenuItems() {
        touchButtonCount = 0;
        lastEvent = -1;
        adsOpened = false;
    }

    private static void compactMenuItems() {
        // Removes rows whose flag bit 8 is clear by shifting later rows up one place, so the
        // remaining rows keep their order. The i-- re-examines the row just moved into slot i. For
        // example, with three rows and row 1 unflagged, row 2 moves to slot 1 and the count
        // becomes 2.
        for (int i = 0; i < touchButtonCount; i++) {
            if ((touchButtons[i][9] & 8) == 0) {
                for (int j = i; j < touchButtonCount - 1; j++) {
                    for (int k = 0; k < 10; k++) {
                        touchButtons[j][k] = touchButtons[j + 1][k];
                    }
                }
                touchButtonCount -= 1;
                i--;
            }
        }
    }

    private static void handleMenuTouch() {
        if (lastEvent == 65544) {
        }

        // lastEvent holds a clicked button id for one call only, since it is reset here on every
        // call.
        lastEvent = -1;

        // A new touch event of kind 2 clears every highlight first, so only the buttons under the
        // finger light up again below.
        if (touchState == 2) {
            adsOpened = false;
            for (int i = 0; i < touchButtonCount; i++) {
                touchButtons[i][9] &= ~1;
            }
        }

        for (int i = 0; i < touchButtonCount; i++) {
            // Buttons are stored by centre, so the hit rectangle starts half the width and height
            // to the left of and above it.
            int left = touchButtons[i][1] - (touchButtons[i][4] >> 1);
            int top = touchButtons[i][2] - (touchButtons[i][5] >> 1);

            if (!isTouchInButton(left, top, touchButtons[i][4], touchButtons[i][5])
                    && !isTouchIn(left, top, touchButtons[i][4], touchButtons[i][5])) {
                if (blocked) {
                    touchButtons[i][9] &= ~1;
                }
            } else {
                // A button lights up only when it is not already highlighted and bits 2 and 4 are
                // clear. The sound plays only when isTouchInButton matches, and id 24 skips the 50
                // throttle.
                if ((touchButtons[i][9] & 7) == 0) {
                    touchButtons[i][9] |= 1;
                    if (isTouchInButton(left, top, touchButtons[i][4], touchButtons[i][5])) {
                        playSound(21);
                    }
                    if (touchButtons[i][0] != 24) {
                        throttle(50);
                    }
                }
                adsOpened = true;
            }

            // Only the first button hit in a call produces an event; later buttons skip this block
            // once lastEvent is set.
            if (lastEvent == -1) {
                boolean touched = false;
                // The bounds are inclusive, so a touch exactly on the right or bottom edge still
                // counts.
                if (touchState == 2 && touchX >= left && touchX <= left + touchButtons[i][4]
                        && touchY >= top && touchY <= top + touchButtons[i][5]) {
                    resetFlags();
                    touched = true;
                }

                if (touched) {
                    String msg = "   eeeeeeeeeeeeeeeeeeeeee "
                            + touchButtons[i][9]
                            + "  "
                            + 2
                            + " "
                            + 4;
                    // Buttons with bit 2 or bit 4 set swallow the tap without producing an event.
                    if ((touchButtons[i][9] & 6) == 0) {
                        touchButtons[i][9] &= ~1;
                        lastEvent = touchButtons[i][0];
                        msg = new StringBuffer().append("currentSelectedMenu:")
                                .append(selectedMenu).toString();
                        msg = new StringBuffer()
                                .append("_lastTouchButtonClicked:")
                                .append(lastEvent).toString();

                        // The click sound plays unless bit 32 is set or the event id and
                        // screenMode fall into one of the listed exclusions.
                        if ((touchButtons[i][9] & 32) == 0
                                && lastEvent != 18
                                && (lastEvent != 65541 || screenMode != 14)
                                && screenMode != 15
                                && screenMode != 17
                                && screenMode != 14
                                && screenMode != 16
                                && (screenMode != 9 || lastEvent == 133)
                                && (screenMode != 2 || lastEvent != 65536)
                                && (screenMode != 10 || lastEvent == 174)) {
                            msg = new StringBuffer()
                                    .append("_lastTouchButtonClicked --------------- ")
                                    .append(lastEvent)
                                    .append(", s_stateCurrent ------- ")
                                    .append(screenMode).toString();
                            playSound(20);
                        }
                    }
                }
            }
        }
    }

    private static void drawMenuItems() {
        cursorMoved = true;
        // Both fonts are drawn at frame 0 while labels are drawn; fontSprites[1] is set back from
        // the frame saved here afterwards.
        int savedFont = fontSprites[0].getFrame();
        fontSprites[1].setFrame(0);
        fontSprites[0].setFrame(0);

        // The first pass draws every background before any label, so no label is covered by a
        // later button's image.
        for (int i = 0; i < touchButtonCount; i++) {
            if ((touchButtons[i][9] & 4) == 0) {
                int x = touchButtons[i][1];
                int y = touchButtons[i][2];

                int bgFrame = touchButtons[i][8];
                if (bgFrame != -1) {
                    tileSprites[touchButtons[i][6]].setFrame(bgFrame);
                }

                // Chooses among three frames starting at column 7: +2 for bit 2, +1 when
                // highlighted or when the button is the keyboard selection selectedMenu, and the
                // base frame otherwise.
                if ((touchButtons[i][9] & 2) != 0) {
                    tileSprites[touchButtons[i][6]].drawFrameAt(backGraphics2,
                            touchButtons[i][7] + 2, x, y, 0, 0, 0);
                } else if ((touchButtons[i][9] & 1) != 0 || selectedMenu == i) {
                    tileSprites[touchButtons[i][6]].drawFrameAt(backGraphics2,
                            touchButtons[i][7] + 1, x, y, 0, 0, 0);
                } else {
                    tileSprites[touchButtons[i][6]].drawFrameAt(backGraphics2,
                            touchButtons[i][7], x, y, 0, 0, 0);
                }
            }
        }

        for (int i = 0; i < touchButtonCount; i++) {
            if ((touchButtons[i][9] & 4) == 0) {
                int x = touchButtons[i][1];
                int y = touchButtons[i][2];

                // Ids of 65536 and above get no text label; the rest are drawn from
                // releaseChunk(id), 2 pixels above the centre.
                if (touchButtons[i][0] < 65536) {
                    if (touchButtons[i][7] == 20) {
                        fontSprites[0].drawString(backGraphics2,
                                releaseChunk(touchButtons[i][0]), x, y - 2, 3);
                    }

                    try {
                        // blinkToggle flips once per labelled button drawn, and blinkOffset
                        // changes on every second flip, bouncing between -50 and 50. Its speed
                        // therefore depends on how many labels are drawn each frame.
                        blinkToggle = !blinkToggle;
                        if (blinkToggle) {
                            if (blinkDirection) {
                                blinkOffset++;
                            } else {
                                blinkOffset--;
                            }

                            if (blinkOffset == 50) {
                                blinkDirection = false;
                            } else if (blinkOffset == -50) {
                                blinkDirection = true;
                            }
                        }

                        // For ids 24, 126 and 128 in language 8, the label is drawn shifted
                        // sideways by blinkOffset instead of at the centre.
                        if ((touchButtons[i][0] == 24 || touchButtons[i][0] == 126 || touchButtons[i][0] == 128) && languageId == 8) {
                            int sh = GameEngine.screenHeight;
                            GameEngine.fillRectRaw(graphics, 18, 0, 200, sh);
                            fontSprites[1].drawString(backGraphics2,
                                            releaseChunk(touchButtons[i][0]),
                                            x + blinkOffset, y - 2, 3);
                        } else {
                            fontSprites[1].drawString(backGraphics2,
                                    releaseChunk(touchButtons[i][0]), x, y - 2, 3);
                        }
                    } catch (Exception e) {
                    }
                }

                // The arrow shows while animCounter % 10 is 6 to 9, which is 4 frames in every 10.
                if ((touchButtons[i][9] & 16) != 0 && animCounter % 10 > 5) {
                    switch (languageId) {
                        case 0:
                            // The x value is (gameWidth + menuBoxWidth) / 2 - 7; for example, 240
                            // and 160 give 193. Languages 1 to 10 use 5 pixels less, and ids
                            // outside 0 to 10 draw no arrow.
                            sprites[7].drawFrameAt(backGraphics2, 0,
                                    (DisplayConstants.gameWidth + menuBoxWidth >> 1) - 7, y, 0, 0, 0);
                            break;
                        case 1:
                            sprites[7].drawFrameAt(backGraphics2, 0,
                                    (DisplayConstants.gameWidth + menuBoxWidth >> 1) - 7 - 5, y, 0, 0, 0);
                            break;
                        case 2:
                            sprites[7].drawFrameAt(backGraphics2, 0,
                                    (DisplayConstants.gameWidth + menuBoxWidth >> 1) - 7 - 5, y, 0, 0, 0);
                            break;
                        case 3:
                            sprites[7].drawFrameAt(backGraphics2, 0,
                                    (DisplayConstants.gameWidth + menuBoxWidth >> 1) - 7 - 5, y, 0, 0, 0);
                            break;
                        case 4:
                            sprites[7].drawFrameAt(backGraphics2, 0,
                                    (DisplayConstants.gameWidth + menuBoxWidth >> 1) - 7 - 5, y, 0, 0, 0);
                            break;
                        case 5:
                            sprites[7].drawFrameAt(backGraphics2, 0,
                                    (DisplayConstants.gameWidth + menuBoxWidth >> 1) - 7 - 5, y, 0, 0, 0);
                            break;
                        case 6:
                            sprites[7].drawFrameAt(backGraphics2, 0,
                                    (DisplayConstants.gameWidth + menuBoxWidth >> 1) - 7 - 5, y, 0, 0, 0);
                            break;
                        case 7:
                            sprites[7].drawFrameAt(backGraphics2, 0,
                                    (DisplayConstants.gameWidth + menuBoxWidth >> 1) - 7 - 5, y, 0, 0, 0);
                            break;
                        case 8:
                            sprites[7].drawFrameAt(backGraphics2, 0,
                                    (DisplayConstants.gameWidth + menuBoxWidth >> 1) - 7 - 5, y, 0, 0, 0);
                            break;
                        case 9:
                            sprites[7].drawFrameAt(backGraphics2, 0,
                                    (DisplayConstants.gameWidth + menuBoxWidth >> 1) - 7 - 5, y, 0, 0, 0);
                            break;
                        case 10:
                            sprites[7].drawFrameAt(backGraphics2, 0,
                                    (DisplayConstants.gameWidth + menuBoxWidth >> 1) - 7 - 5, y, 0, 0, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        fontSprites[1].setFrame(savedFont);
    }

    private static void updateProgress() {
        // At or past the second-to-last entry, the meter jumps straight to done and shows
        // expThresholds[entryCount3 - 2], which needs entryCount3 of at least 2.
        if (currentLevel3 >= entryCount3 - 1) {
            progressStep = 1700;
            gameTimeMax = expThresholds[entryCount3 - 2];
        } else {
            // The step grows by half the frame time and is capped at 1700, which is the full scale
            // of the interpolation below.
            progressStep += GameEngine.frameDelta >> 1;
            if (progressStep > 1700) {
                progressStep = 1700;
            }
            // Linear blend from progressStart over progressSpan; for example, start 100, span 340
            // and step 850 give 100 + 850 * 340 / 1700 = 270.
            gameTimeMax = progressStart + progressStep * progressSpan / 1700;
            // Crossing the next threshold adds it to expBase and advances currentLevel3, at most
            // one level per call.
            if (gameTimeMax > expBase + getEntryId(currentLevel3)) {
                expBase += getEntryId(currentLevel3);
                currentLevel3++;
            }
        }
    }

    private static boolean isProgressDone() {
        // The equality holds because updateProgress caps the step at exactly 1700 and never sets
        // it higher.
        return progressStep == 1700;
    }

    private static void computePathCenter() {
        gameMode4 = 47;
        playSound(26);
        movingFlag = false;
        ringActor.reset();

        pathSumY = 0;
        pathSumX = 0;
        // Cells are indexed col + row * 8, so the board is 8 cells wide in this indexing.
        int startCell = cursorCol + (cursorRow << 3);
        pathDirection = -1;
        int len = 0;
        int lastCell = startCell;
        int curCell = startCell;

        // Walk the ring, summing cell coordinates; pathDirection ends as 1 for a single row,
        // 2 for a single column, 0 otherwise
        do {
            len++;
            pathSumX += curCell % 8;
            pathSumY += curCell / 8;
            curCell = cellLink[curCell];
            // The step that closes the ring back onto the start is not compared, and once the
            // direction is 0 it stays 0 for the rest of the walk.
            if (curCell != startCell && pathDirection != 0) {
                int cx = curCell % 8;
                int cy = curCell / 8;
                int lx = lastCell % 8;
                if (cy == lastCell / 8) {
                    if (pathDirection != 2) {
                        pathDirection = 1; lastCell = curCell; continue;
                    }
                } else if (cx == lx && pathDirection != 1) {
                    pathDirection = 2; lastCell = curCell; continue;
                }
                pathDirection = 0;
                lastCell = curCell;
            }
        } while (curCell != startCell);

        // Scaling before dividing keeps pixel precision, and +15 moves to the cell centre. For
        // example, cells (2,3), (3,3) and (4,3) give 270 / 3 + 15 = 105 on each axis, before the
        // origin is added.
        pathSumX *= 30;
        pathSumY *= 30;
        pathSumX = pathSumX / len + 15;
        pathSumY = pathSumY / len + 15;
        pathSumX += originX;
        pathSumY += originY;
    }

    private static void updateRingControl() {
        // Drag distances and moveDirection are recomputed from zero every frame, so a move from
        // the previous frame never repeats.
        dragDistanceX = 0;
        dragDistanceY = 0;
        moveDirection = 0;
        if (!boardReady) {
            prepareBoard();
        }
        if (pendingEffects > 0) {
            updateEffects();
        }
        if (cursorActor.sprite != null && cursorActor.currentAnim != 3) {
            cursorActor.setAnim(3, 1);
        }

        // Dragging moves the cursor along the ring: 11 follows cellLink, 10 goes back
        if (touchState == 0) {
            int col = getColumnIndex();
            int row = getRowIndex();
            int deltaCol = col - lastCol;
            int deltaRow = row - lastRow;
            int cell = cursorCol + (cursorRow << 3);
            // Drag steps are taken only when the cursor cell's stored position is a multiple of 30
            // on both axes, never while it is between cells.
            if (cellPosX[cell] % 30 == 0 && cellPosY[cell] % 30 == 0) {
                // For a bent ring, the sense depends on the side of the centre the finger is on.
                // Above the centre, a column increase follows cellLink (11); below it, the sense
                // reverses. The row test runs second and overrides when the row changed.
                if (pathDirection == 0) {
                    if (touchY < pathSumY) {
                        if (deltaCol > 0) {
                            moveDirection = 11;
                        } else if (deltaCol < 0) {
                            moveDirection = 10;
                        }
                    } else if (deltaCol < 0) {
                        moveDirection = 11;
                    } else if (deltaCol > 0) {
                        moveDirection = 10;
                    }
                    if (touchX < pathSumX) {
                        if (deltaRow < 0) {
                            moveDirection = 11;
                        } else if (deltaRow > 0) {
                            moveDirection = 10;
                        }
                    } else if (deltaRow > 0) {
                        moveDirection = 11;
                    } else if (deltaRow < 0) {
                        moveDirection = 10;
                    }
                } else if (pathDirection == 1) {
                    if (deltaCol > 0) {
                        moveDirection = 11;
                    } else if (deltaCol < 0) {
                        moveDirection = 10;
                    }
                } else if (pathDirection == 2) {
                    if (deltaRow > 0) {
                        moveDirection = 11;
                    } else if (deltaRow < 0) {
                        moveDirection = 10;
                    }
                }
            }
            // The reference col/row moves with the cursor, so the next frame measures its delta
            // from the new cell.
            if (moveDirection == 11) {
                cursorCol = cellLink[cell] % 8;
                cursorRow = cellLink[cell] / 8;
                lastCol = col;
                lastRow = row;
                movingFlag = true;
            } else if (moveDirection == 10) {
                cursorCol = prevCellLink[cell] % 8;
                cursorRow = prevCellLink[cell] / 8;
                lastCol = col;
                lastRow = row;
                movingFlag = true;
            }
        }

        // The block is entered unless a confirm key or a kind-2 touch arrives while the ring is
        // rotated or the cursor is sliding; that case goes to confirmRotation.
        if ((inputAlt & 0x40000) == 0 && touchState != 2 || ringOffset == 0 && !movingFlag) {
            // Releasing an unrotated selection restores the cursor and piece animations, undoes
            // the marked cells, then ends the turn.
            if (((inputAlt & 0x40000) != 0 || touchState == 2) && ringOffset == 0 && !movingFlag) {
                clearSelection();
                int cell = cursorCol + (cursorRow << 3);
                // The group id is read before the loop below changes cellFlags, and its top two
                // bits are masked off when passed on.
                byte group = cellFlags[cell];
                if (cursorActor.sprite != null) {
                    cursorActor.setAnim(3, 1);
                }
                if (ringActor.sprite != null) {
                    setPowerupFrame(ringActor, ringActorCell, ringActorOffset, 1);
                }
                for (int i = 0; i < 4; i++) {
                    if (pieceActors[i].currentAnim != -1) {
                        if (pieceStates[i] != 0 && pieceStates[i] != 1) {
                            if (pieceStates[i] == 2) {
                                pieceActors[i].setAnim(9, 1);
                            } else if (pieceStates[i] == 4) {
                                pieceActors[i].setAnim(9, 1);
                            } else if (pieceStates[i] == 3) {
                                pieceActors[i].setAnim(7, 1);
                            }
                        } else {
                            pieceActors[i].setAnim(7, 1);
                        }
                    }
                }
                int col = getColumnIndex();
                int row = getRowIndex();
                int ringCell = ringStartCell;
                do {
                    // Cells of type 23 without the 0x40 mark get their low four bits flipped;
                    // every visited cell loses the mark. The walk stops on returning to the start
                    // or at -1.
                    if ((cellFlags[ringCell] & 0x40) == 0 && (cellTypes[ringCell] & 0xff) == 23) {
                        cellTypes[ringCell] ^= 0xf;
                    }
                    cellFlags[ringCell] &= ~0x40;
                    ringCell = pickNeighbor(ringCell, 10);
                } while (ringCell != ringStartCell && ringCell != -1);
                pendingShift = 0;
                ringOffset = 0;
                selectionTimer = 1;
                gameMode4 = 0;
                moveCount++;
                resolveTurn();
                processGroup(group & 0x3f, true);
                selectionActive = false;
                // The cursor lands on the touched cell, clamped to 0..7 on each axis.
                cursorCol = col < 0 ? 0 : col > 7 ? 7 : col;
                cursorRow = row < 0 ? 0 : row > 7 ? 7 : row;
                return;
            }
            // selectionTimer cycles through 1 to 19 and then wraps to 0.
            if (++selectionTimer == 20) {
                selectionTimer = 0;
            }
            // Each direction is set by either of two key bits; the first match in this order wins.
            if ((inputAlt & 0x1010) != 0) {
                moveDirection = 1;
            } else if ((inputAlt & 0x2040) != 0) {
                moveDirection = 2;
            } else if ((inputAlt & 0x404) != 0) {
                moveDirection = 3;
            } else if ((inputAlt & 0x900) != 0) {
                moveDirection = 4;
            }
            if (moveDirection != 0) {
                isMoving = true;
                ringLength = 1;
                int ringCell = ringStartCell;
                // Counts cells by following cellLink until it returns to the start or hits -1; a
                // 4-cell cycle gives ringLength 4.
                while (cellLink[ringCell] != ringStartCell && cellLink[ringCell] != -1) {
                    ringCell = cellLink[ringCell];
                    ringLength++;
                }
                int cell = cursorCol + (cursorRow << 3);
                // The cursor cell's target is its grid position shifted left by 8 bits, and the
                // position is snapped to it before the shift starts.
                cellTargetX[cell] = columnPositions[cursorCol] << 8;
                cellTargetY[cell] = rowPositions[cursorRow] << 8;
                ringTargetCell = pickNeighbor(ringStartCell, moveDirection);
                // A type-26 neighbour blocks the move; isMoving and ringLength have already been
                // set by then.
                if (cellTypes[ringTargetCell] == 26) {
                    return;
                }
                if (levelType == 4) {
                    specialMoveMade = true;
                }
                cellPosX[cell] = cellTargetX[cell];
                cellPosY[cell] = cellTargetY[cell];
                int nextCell = ringTargetCell;
                int prevCell = ringStartCell;
                int direction;
                // When the neighbour's link does not point back to the start, the ring shifts in
                // direction 10, otherwise in direction 11.
                if (cellLink[nextCell] != prevCell) {
                    direction = 10;
                } else {
                    direction = 11;
                }
                // Java's % keeps the sign, so the offset ranges from -(ringLength - 1) to
                // ringLength - 1; for example, -1 % 4 stays -1. Zero still means no net rotation,
                // which is what the confirm test needs.
                ringOffset = (ringOffset + (direction == 10 ? 1 : -1)) % ringLength;
                // Shift every piece of the ring by one step
                do {
                    int fromCell = prevCell;
                    prevCell = nextCell;
                    swapObjects(prevCell, fromCell, true, true);
                    nextCell = pickNeighbor(prevCell, direction);
                } while (nextCell != ringStartCell && nextCell != -1);
            }
            // Runs every frame in which the rotation is not being confirmed, whether or not a key
            // was pressed.
            updateRotation();
            checkKeyRepeat(768, 1920, 30720, 100);
        } else {
            confirmRotation();
        }
    }
}
