/*
 * Runs a grid board and its menus on static state shared by all methods. Per-cell arrays, indexed
 * row*8+column, hold each piece's type word, its current and target positions in 8-bit fixed
 * point, its speed and its start delay. moveSprites eases each piece toward its target every tick,
 * while collectSprite and removeSprite2 retire cells and update the clear counters and rewards.
 * Touch points become grid slots through getXSlot and getYSlot and are cleared by resetState.
 * handleMenuAction moves focus through the activeItems table by the bit flags in column 9.
 * tickScreenMode advances the frame counters before any screen-specific work.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

public final class GameEngine extends GameCanvasBase {
    private static Image backgroundImage;
    private static int frameCounter2;
    private static int stageOffset;
    private static long startTime;
    private static long elapsedTime;
    private static int loadStep;
    private static Image menuImage;
    private static Graphics canvasGraphics;
    private static Graphics bufferGraphics;
    private static String[] strings;
    private static int rowStart;
    private static int rowEnd;
    private static int frameCounter4;
    private static int exitCode;
    private static int screenState;
    private static int entryCount;
    private static int historyCount;
    private static int pendingCount;
    private static int lastRewardId;
    private static int cursorCol;
    private static int cursorRow3;
    private static int bombTargets;
    /**
     * Number of cells still to clear; collectSprite decrements it for every collected type except
     * 28.
     */
    private static int cellsRemaining;
    private static boolean objectiveMet;
    /**
     * Pixel origin of the board; cell pixel positions are this plus the fixed-point position
     * shifted right by 8.
     */
    private static int boardX;
    private static int boardY;
    private static int CURRENT_GAME_TYPE;
    private static int levelCleared;
    private static int comboLevel;
    private static int comboScore;
    /**
     * Per-level flag bytes indexed by levelIndex; collectSprite writes 1 when the objective for
     * game type 3 is met.
     */
    private static byte[] levelFlags;
    private static int touchedCell;
    private static int targetStage;
    private static int touchX;
    private static int touchY;
    private static int lastTouchX;
    private static int lastTouchY;
    /**
     * -1 after resetState; isStageSelected treats 1 as a selection, and 2 as one only when
     * frameCounter2 equals targetStage.
     */
    private static int touchState;
    private static boolean touchHandled;
    private static int gestureTime;
    private static int holdStart;
    private static int holdTicks;
    private static boolean touchMoved;
    private static int pressX;
    private static int pressY;
    /**
     * Per-resource state bits read by isResourceReady: 0 means nothing pending, bits 0 or 2
     * request a load, bits 1 or 3 request an unload.
     */
    private static byte[] flags;
    private static int inputMode;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragTime;
    private static boolean focusChanged;
    private static int rewardTotal;
    private static int focusIndex2;
    private static int menuState;
    private static Sprite boardSprite;
    private static int screenId2;
    private static short[][][] frameData = null;
    private static short[][][] frameDataAlt = null;
    private static int[] frameOffsets = null;
    private static Sprite[] sprites = null;
    private static byte[] spriteFlags = null;
    private static int loadDelay = 40;
    private static boolean spritesLoaded = false;
    private static int loadProgress;
    private static int animPhase;
    private static boolean hasContinue;
    private static byte[] rewardUnlocked;
    private static int pendingAction;
    private static int nextScreen;
    private static boolean exitRequested2;
    private static int frameDelta;
    private static boolean flagA;
    private static int difficulty;
    private static int displayStart;
    private static int[] displayOrder;
    private static int[] iconIds;
    private static int activeEffect;
    private static int[][] entries;
    private static int[][] gridEx;
    private static int activeSprites;
    /**
     * Two flag bytes per slot for 20 slots (40 entries); clearBuffers zeroes all of them.
     */
    private static byte[] slotFlags;
    private static short[] cellRewardId;
    private static int gridCols;
    private static int gridRows;
    /**
     * Cell type words: the low byte is the piece type and higher bits carry flags, such as
     * 0x400000 for a cell that unlocks a reward.
     */
    private static int[] cellTypes;
    /**
     * Per-cell delay counted down by frameTime before the piece may move.
     */
    private static int[] pieceD;
    private static int[] cellStage;
    /**
     * Per-cell linear speed in 1/256 pixel units per tick; it decays every frame and is cleared
     * once the piece is close to its target.
     */
    private static int[] moveSpeed;
    private static boolean soundOn;
    private static boolean flagY;
    private static SoundManager cursorSprite3;
    /**
     * Current cell positions in fixed point with 8 fractional bits; posX3 and posY3 below hold the
     * targets they ease toward.
     */
    private static int[] posX2;
    private static int[] posY2;
    private static int[] posX3;
    private static int[] posY3;
    private static boolean bonusBlocked;
    private static boolean musicOn;
    private static int levelIndex;
    private static int[] levelClearedByType;
    private static int[] totalClearedByType;
    private static int lifetimeCleared;
    private static int sessionCleared;
    private static boolean saveRequested;
    private static boolean saveAllowed;
    private static boolean autoPlay3;
    private static boolean downPressed;
    private static boolean soundEnabled;
    private static boolean audioReady;
    private static int lastSoundId;
    private static int swipeX;
    private static int swipeY;
    private static int hitButton;
    private static int lastKey;
    /**
     * Menu item table: column 0 holds the item id and column 9 a flag word (bit 0 highlighted,
     * bits 1-2 skip during navigation, bit 5 silent select).
     */
    private static int[][] activeItems;
    private static int activeCount6;
    private static int focusIndex;
    private static int selectedItemId;

    /**
     * Moves every piece towards its target position with easing.
     * @return true if any piece is still moving or waiting
     */
    private static boolean moveSprites(int skipCount) {
        // Period of the easing curve; the weight idx is taken from frameTime modulo this value.
        final int D = 75;  // easing period in ticks

        int idx = 0;  // easing weight
        int idx2 = 0;  // position inside the easing period

        // Example: frameTime 30 gives idx2 30 and idx 60 - 3 = 57 (19800/5625 truncates to 3);
        // frameTime 74 gives 148 - 21 = 127, so the target weight stays below about half of 256.
        idx2 = (frameTime) % D;
        idx = (idx2 * 150) / D - (idx2 * idx2 * 22) / (5625);

        int curIdx = 0;
        boolean changed = false;

        // The outer loop runs over rows even though its variable is named col; curIdx walks the
        // row-major arrays, and because the stride is fixed at 8 the board can be at most 8 cells
        // wide.
        for (int col = 0; col < gridRows; ++col) {
            // rows are 8 cells apart in the arrays
            curIdx = col * 8;
            for (int row = 0; row < gridCols; ++row) {
                // Skip animation
                if (pieceD[curIdx] > 0) {
                    pieceD[curIdx] -= frameTime;
                    if (pieceD[curIdx] < 0) pieceD[curIdx] = 0;
                    changed = true;
                } else {
                    // Update X position
                    if (posX2[curIdx] != posX3[curIdx]) {
                        if (moveSpeed[curIdx] > 0) {
                            // Linear step in fixed point: with moveSpeed 512 and frameTime 20 the
                            // piece moves (512*20)>>8 = 40 units, and it snaps to the target when
                            // that step would overshoot.
                            int tempX = (moveSpeed[curIdx] * frameTime) >> 8;
                            int deltaX = posX2[curIdx] - posX3[curIdx];
                            if (deltaX < 0) deltaX = -deltaX;

                            if (deltaX <= tempX) {
                                posX2[curIdx] = posX3[curIdx];
                                moveSpeed[curIdx] = 0;
                            } else {
                                if (posX2[curIdx] < posX3[curIdx]) posX2[curIdx] += tempX;
                                else posX2[curIdx] -= tempX;
                                deltaX = posX2[curIdx] - posX3[curIdx];
                                if (deltaX < 0) deltaX = -deltaX;
                                // Once within skipCount of the target, speed is dropped so the
                                // easing branch below finishes the approach.
                                if (deltaX < skipCount) moveSpeed[curIdx] = 0;
                                changed = true;
                            }
                        }

                        int deltaX = posX2[curIdx] - posX3[curIdx];
                        if (deltaX < 0) deltaX = -deltaX;
                        // The easing part runs even after a linear step, so both can move a piece
                        // in the same frame; closer than skipCount it snaps, so the exponential
                        // approach cannot stall.
                        if (deltaX < skipCount) {
                            posX2[curIdx] = posX3[curIdx];
                        } else {
                            // Easing interpolation
                            int tmpX = posX2[curIdx];
                            // Each full easing period in a long frame halves the remaining
                            // distance once (frameTime 160 gives two halvings), and then the
                            // fractional weight idx blends in the rest.
                            int i = (frameTime / D);
                            while (i > 0) {
                                -- i;
                                tmpX = (tmpX + posX3[curIdx]) / 2;
                            }
                            // Blend out of 256: with idx 57, the new position is 199/256 of the
                            // current value plus 57/256 of the target.
                            posX2[curIdx] = ((tmpX * (256 - idx)) >> 8) + ((posX3[curIdx] * idx) >> 8);
                            changed = true;
                        }
                    }

                    // Update Y position
                    if (posY2[curIdx] != posY3[curIdx]) {
                        if (moveSpeed[curIdx] > 0) {
                            int tempY = (moveSpeed[curIdx] * frameTime) >> 8;
                            int deltaY = posY2[curIdx] - posY3[curIdx];
                            if (deltaY < 0) deltaY = -deltaY;

                            if (deltaY <= tempY) {
                                posY2[curIdx] = posY3[curIdx];
                                moveSpeed[curIdx] = 0;
                            } else {
                                if (posY2[curIdx] < posY3[curIdx]) posY2[curIdx] += tempY;
                                else posY2[curIdx] -= tempY;
                                deltaY = posY2[curIdx] - posY3[curIdx];
                                if (deltaY < 0) deltaY = -deltaY;
                                if (deltaY < skipCount) moveSpeed[curIdx] = 0;
                                changed = true;
                            }
                        }

                        // Same snap, linear step and easing as the X axis, applied on its own so a
                        // piece can finish one axis before the other.
                        int deltaY = posY2[curIdx] - posY3[curIdx];
                        if (deltaY < 0) deltaY = -deltaY;
                        if (deltaY < skipCount) {
                            posY2[curIdx] = posY3[curIdx];
                        } else {
                            int tmpY = posY2[curIdx];
                            int i = (frameTime / D);
                            while (i > 0) {
                                -- i;
                                tmpY = (tmpY + posY3[curIdx]) / 2;
                            }
                            posY2[curIdx] = ((tmpY * (256 - idx)) >> 8) + ((posY3[curIdx] * idx) >> 8);
                            changed = true;
                        }
                    }

                    // Slow down the speed
                    if (moveSpeed[curIdx] > 0) {
                        // Speed decays by frameTime*8 per frame, such as 160 at frameTime 20, and
                        // is clamped at zero.
                        moveSpeed[curIdx] -= frameTime << 3;
                        if (moveSpeed[curIdx] < 0) moveSpeed[curIdx] = 0;
                    }
                }

                // Update cursor position on selected cell
                if (row == cursorCol && col == cursorRow3) {
                    cursorSprite3.offsetX = boardX + (posX2[curIdx] >> 8) + 30;
                    cursorSprite3.offsetY = boardY + (posY2[curIdx] >> 8) + 30;
                }

                ++ curIdx;
            }
        }

        // True while any piece is delayed or moved this frame; it becomes false only when every
        // cell has reached its target.
        return changed;
    }

    /**
     * Gets the grid column under the touch point
     * @return column 0 - 7
     */
    private static int getXSlot() {
        // Cells are 60 pixels wide; example: touchX - boardX = 130 gives column 2. Negative
        // offsets truncate toward zero or below and are clamped to 0, and anything past the board
        // is clamped to 7.
        int tmpX = (touchX - boardX) / 60;
        if (tmpX < 0) tmpX = 0;
        if (tmpX > 7) tmpX = 7;
        return tmpX;
    }

    private static boolean isSpecialTile(int type) {
        // Only the low type byte is compared, so flag bits such as 0x400000 do not affect the
        // result.
        type = type & 0xFF;
        return type == 26 || type == 31 || type == 32;
    }

    private static int getYSlot() {
        // Same 60-pixel division and 0-7 clamp as getXSlot, applied to the vertical touch offset.
        int tmpY = (touchY - boardY) / 60;
        if (tmpY < 0) tmpY = 0;
        if (tmpY > 7) tmpY = 7;
        return tmpY;
    }

    private static boolean isNotTileType26(int type) {
        // Masks off the flag bits before comparing, unlike drawSprite and removeSprite2, which
        // test the raw word against 26.
        return (type & 0xFF) != 26;
    }

    private static void collectSprite(int index) {
        int type = cellTypes[index] & 0xFF;

        // Checked before the counters are incremented, so once the lifetime total reaches 10000
        // every later collection calls showScreen again.
        if (lifetimeCleared >= 10000) {
            showScreen(1 << 24);
        }

        // In game type 3, type-0 pieces get an extra animation drawn at the cell centre.
        if (CURRENT_GAME_TYPE == 3 && type == 0) {
            final int X_POS = boardX + (posX2[index] >> 8) + 30;
            final int Y_POS = boardY + (posY2[index] >> 8) + 30;
            drawSpriteFrame(boardSprite, X_POS, Y_POS, 0, 1, true, 0, type);
        }

        if (type != 28 && type != 1048576) {
            cellsRemaining--;
        }
        if (type == 29) {
            bombTargets--;
        }

        // Only the basic types 0-5 count toward the clear totals; the per-type arrays therefore
        // need at least six entries.
        if (type < 6) {
            // A reward is granted only when the cell carries flag 0x400000 and a non-negative
            // reward id; the unlock is saved at once through persistState.
            if ((cellTypes[index] & 0x400000) != 0 && cellRewardId[index] >= 0) {
                rewardUnlocked[cellRewardId[index]] = 1;
                lastRewardId = cellRewardId[index];
                showScreen(-1);
                rewardTotal += rewardValue(lastRewardId);
                persistState(true);
            }
            // comboLevel 5 adds nothing to comboScore, and neither does any level while
            // bonusBlocked is set.
            if (!bonusBlocked && comboLevel != 5) {
                comboScore += comboLevel;
            }
            sessionCleared++;
            levelCleared++;
            lifetimeCleared++;
            levelClearedByType[type]++;
            totalClearedByType[type]++;
            if (CURRENT_GAME_TYPE == 3 && type == 0 && levelClearedByType[0] >= 0) {
                objectiveMet = true;
                levelFlags[levelIndex] = 1;
            }
        }
    }

    private static boolean isStageSelected() {
        // The && binds tighter than ||: the result is true for touchState 1, or for touchState 2
        // only when frameCounter2 equals targetStage.
        return touchState == 1 || frameCounter2 == targetStage && touchState == 2;
    }

    private static int getScreenScale(int screenDimension) {
        // Only the listed dimensions map to a scale of 1 to 9; any other value, zero included,
        // yields 0.
        int ret = 0;
        switch(screenDimension) {
            case 360:
            case 420:
            case 504:
                ret = 1;
                break;
            case 630:
            case 720:
                ret = 2;
                break;
            case 840:
                ret = 3;
                break;
            case 1008:
            case 1080:
                ret = 4;
                break;
            case 1260:
                ret = 5;
                break;
            case 1440:
            case 1512:
                ret = 6;
                break;
            case 1680:
            case 1800:
            case 1890:
                ret = 7;
                break;
            case 2016:
            case 2100:
            case 2160:
                ret = 8;
                break;
            case 2520:
                ret = 9;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Checks whether a touch has been held for more than 450 ticks
     * @return true once when the hold time has passed, otherwise false
     */
    private static boolean checkTimeout() {
        // Fires when no touch is active, more than 450 ticks have passed since holdStart, and
        // holdTicks has not advanced past it; resetting holdStart to 0 keeps it from firing twice.
        if (touchState == 0 && gestureTime > holdStart + 450 && holdTicks <= holdStart && holdStart != 0) {
            holdStart = 0;
            return true;
        }
        return false;
    }

    private static void releaseTouch() {
        // Screens 26 and 2 ask for exit when the touch is released.
        if (screenState == 26 || screenState == 2) {
            exitRequested2 = true;
        }
        Thread.yield();
        // Mode 5 is set along with clearing all touch coordinates, and the next line drops the
        // highlight bit from every menu item.
        resetState(5);
        for (int i = 0; i < activeCount6; i++) activeItems[i][9] &= ~1;
        if (screenState == 4) {
            // On screen 4 the row flag and level reset only happen when releaseRecord reports
            // true, while screen 33 always does both and also marks that a continue is available.
            if (releaseRecord()) {
                setRowFlag(65536, 4, true);
                resetLevelState();
            }
        } else if (screenState == 33) {
            setRowFlag(65536, 4, true);
            hasContinue = true;
            resetLevelState();
        }
        if (screenId2 == 11) {
            focusIndex2 = -1;
            menuState = -1;
        }
    }

    private static void removeSprite2(int index) {
        // A raw type 26 with a stage of 0 to 4 is turned into type 0 so it is removed like a
        // normal piece; any other stage leaves the cell untouched and returns early.
        if (cellTypes[index] == 26) {
            if (cellStage[index] < 0 || cellStage[index] >= 5) {
                return;
            } else {
                cellTypes[index] = 0;
            }
        }
        // Play destroy animation
        int type = cellTypes[index] & 0xFF;
        if (type < 6) {
            final int X_POS = boardX + (posX2[index] >> 8) + 30;
            final int Y_POS = boardY + (posY2[index] >> 8) + 30;
            drawSpriteFrame(boardSprite, X_POS, Y_POS, 0, 1, false, 0, type);
        }

        // Type 25 marks the cell as removed whatever its type was.
        cellTypes[index] = 25;
    }

    /**
     * Clears the menu focus and puts input in mode 0; on screen 4 it queues screen 2 only when
     * canOpenMenu allows it.
     */
    private void resetInput() {
        Thread.yield();
        focusIndex2 = -1;
        resetState(0);
        switch (screenState) {
            case 4:
                if (canOpenMenu()) nextScreen = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the piece of the given cell at its current position
     * @param index Index of the cell
     */
    private static void drawSprite(int index) {
        // Raw type 26 cells are not drawn here, and the position is the cell's top-left corner
        // rather than the centre used for the effects.
        if (cellTypes[index] != 26) {
            int tmpX = boardX + (posX2[index] >> 8);
            int tmpY = boardY + (posY2[index] >> 8);
            drawBoard(canvasGraphics, index, tmpX, tmpY, true);
        }
    }

    private static void flushIfReady() {
        // Saves only when a save is both requested and allowed; the flags themselves are left for
        // persistState or other code to clear.
        if (saveRequested && saveAllowed) {
            persistState(true);
        }
    }

    private static void notifyEvent(int event) {
        // Event 28 is matched exactly first, then the bits are tested in a fixed order; example:
        // an event with bits 18 and 13 set plays only sound 17.
        if (event == 28) {
            playSound(14);
        } else if ((event & 1 << 18) != 0) {
            playSound(17);
        } else if ((event & 1 << 13) != 0) {
            playSound(21);
        } else if ((event & 1 << 14) != 0) {
            playSound(22);
        } else if ((event & 1 << 15) != 0) {
            playSound(23);
        } else if ((event & 1 << 17) != 0) {
            playSound(20);
        } else if ((event & 1 << 16) != 0) {
            playSound(18);
        } else if ((event & 1 << 12) != 0) {
            playSound(19);
        }
    }

    private static void clearHints() {
        frameCounter4++;
        exitCode++;
        frameDelta = frameTime;

        // pendingCount counts down by frameTime only on screen 2 and may end below zero.
        if ((screenId2 == 2) && (pendingCount > 0)) {
            pendingCount -= frameTime;
        }
    }

    /**
     * Plays a sound unless the same sound is already playing on channel 1.
     * @param soundId Index of the sound to play
     */
    private static void playSound2(int soundId) {
        try {
            // A failure while querying the channel is ignored, so the sound still plays if
            // enabled.
            if (SoundManager.isChannelPlaying(1) && lastSoundId == soundId) {
                return;
            }
        } catch (Exception e) {
        }

        // sound enabled ?
        if (soundEnabled) {
            trySetSlot(0, soundId, 1);
        }
    }

    private static void decrementFrameCount() {
        exitCode = --exitCode + 1;
    }

    private static boolean isResourceReady(int index) {
        // Returns true when no request is pending or an unload request is handled. For a load
        // request it returns true only if the sound is already present; otherwise it loads it,
        // clears bit 0 and returns false, so callers poll again.
        if (flags[index] == 0) {
            return true;

        } else if ((flags[index] & 5) != 0) {
            if (SoundManager.hasSound(index)) {
                return true;
            } else {
                try {
                    SoundManager.loadSoundData("/142", index, false);
                    flags[index] = (byte) (flags[index] & ~1);
                } catch (Exception localException) {
                }
            }
        } else if ((flags[index] & 0xA) != 0) {

            if (!SoundManager.hasSound(index)) {
                return true;
            } else {
                try {
                    SoundManager.unloadSound(index);
                } catch (Exception localException1) {
                }
                return true;
            }
        }
        return false;
    }

    private static void tickScreenMode() {
        clearHints();
        decrementFrameCount();
        // Screen 2 updates each tick, and screen 10 applies the pending action once.
        switch (screenState) {
            case 2:
                updateScreen(false);
                break;
            case 10: {
                int iconId;
                // Actions 21, 23, 24, 25, 26 and 32 pass through as their own id, and any other
                // value applies id 0.
                switch (pendingAction) {
                    case 21:
                        iconId = 21;
                        break;
                    case 23:
                        iconId = 23;
                        break;
                    case 24:
                        iconId = 24;
                        break;
                    case 25:
                        iconId = 25;
                        break;
                    case 26:
                        iconId = 26;
                        break;
                    case 32:
                        iconId = 32;
                        break;
                    default:
                        iconId = 0;
                        break;
                }
                Defaults.apply(iconId);
                // Cleared so the same defaults are not applied again on the next tick.
                pendingAction = 0;
                break;
            }
            default:
                break;
        }
    }

    private static void resetState(int state) {
        inputMode = state;
        dragStartY = dragStartX = 0;
        dragTime = 0;
        pressY = pressX = 0;
        swipeX = 0;
        swipeY = 0;
        touchX = 0;
        touchY = 0;
        lastTouchX = 0;
        lastTouchY = 0;
        // -1 marks no cell touched and no touch state, which isStageSelected and checkTimeout both
        // treat as inactive.
        touchedCell = touchState = -1;
        touchMoved = false;
        touchHandled = false;
    }

    private static int keyToFlag(int keyEvent) {
        // The ASCII keys '0' to '9' (48-57) map to bits 0-9, '*' and '#' to bits 18 and 19, and
        // the negative codes -1 to -7 to bits 10-16; unknown keys give 0.
        switch (keyEvent) {
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
        }
        return 0;
    }

    private static void reloadResources() {
        loadLocale(difficulty);
        closeArchive();

        // If string 56 did not load, memory is collected and the locale is loaded once more; there
        // is no further retry.
        if (strings[56] == null || "".equals(strings[56])) {
            System.gc();
            loadLocale(difficulty);
            closeArchive();
        }
    }

    /**
     * Absolute value
     */
    private static int absValue(int val) {
        // Returns the magnitude; 0 maps to 0.
        return (val > 0) ? val : -val;
    }

    private static void fillDisplayOrder() {
        // Slots 1 to 6 get icon ids chosen by the current option flags, and slot 0 is never
        // written here.
        iconIds[1] = audioReady ? 406 : 407;
        iconIds[2] = soundEnabled ? 404 : 405;
        iconIds[3] = autoPlay3 ? (downPressed ? 20 : 22) : 21;
        iconIds[4] = soundOn ? (flagY ? 125 : 124) : 123;
        iconIds[5] = flagA ? 23 : 25;
        iconIds[6] = musicOn ? 27 : 26;

        // displayOrder[0] is left alone; from displayStart the icons wrap modulo iconIds.length -
        // 1. Example with seven icons, displayStart 5 and four display slots: i = 5, 6, 7 picks
        // icons 5, 6, 1, and the == 0 branch keeps index 6 instead of 0.
        for (int i = displayStart, k = 1; i < displayStart + (displayOrder.length - 1); i++, k++) {
            if (i % (iconIds.length - 1) == 0) {
                displayOrder[k] = iconIds[i];
            } else {
                displayOrder[k] = iconIds[i % (iconIds.length - 1)];
            }
        }
    }

    private static String formatPlayerLabel(int id) {
        String numberString = GameCanvasBase.formatNumber(id, 0);
        // Difficulty 10 gets the "VIP " prefix and every other value gets "{ ".
        return difficulty == 10 ? "VIP " + numberString : "{ " + numberString;
    }

    /**
     * Handles the menu key stored in lastKey (19 up, 20 down, 21 left, 22 right, 23 select).
     */
    private static void handleMenuAction() {
        int pressedKey = lastKey;
        // With no key pending on the paged screens, the left and right arrow items (rows 1 and 2)
        // lose their highlight.
        if (pressedKey == -1) {
            if (screenId2 == 14 || screenId2 == 10 || screenId2 == 9 || screenId2 == 16 || screenId2 == 15 || screenId2 == 17) {
                try {
                    activeItems[1][9] &= ~1;
                    activeItems[2][9] &= ~1;
                } catch (Exception e) {
                }
            }
        }
        switch (pressedKey) {
            case 19:
                // Up and down do nothing on the paged screens 9, 10, 14, 15, 16 and 17, which use
                // left and right instead.
                if (screenId2 == 14 || screenId2 == 10 || screenId2 == 9 || screenId2 == 16 || screenId2 == 15 || screenId2 == 17) {
                    break;
                }
                try {
                    // Repeats while the newly focused item has bit 1 or 2 set, so unselectable
                    // items are skipped; any exception, such as an index going out of range,
                    // silently ends handling for this key.
                    do {
                        if (focusIndex != -1 && focusIndex != activeCount6) {
                            activeItems[focusIndex][9] &= ~1;
                        }

                        // In effect mode 2 the keys move animPhase within 0 to 3 instead of moving
                        // the focus.
                        if (activeEffect == 2) {
                            animPhase--;
                            if (animPhase <= (-1)) animPhase = 0;
                            break;
                        }

                        --focusIndex;
                        // Moving up past the first item wraps to the last, except when the ring
                        // effects 4 or 44 are active: then the ring rotates and focus returns to
                        // item 0.
                        if (focusIndex < 0) {
                            focusIndex = activeCount6 - 1;

                            switch (activeEffect) {
                                case 4:
                                    rotateInnerRing(true);
                                    focusIndex = 0;
                                    break;
                                case 44:
                                    rotateOuterRing(true);
                                    focusIndex = 0;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Items 65541 and 65551 are stepped over by one extra position when moving
                        // up.
                        if (activeItems[focusIndex][0] == 65541 || activeItems[focusIndex][0] == 65551) focusIndex--;

                        // highlight the item if it is selectable
                        if ((activeItems[focusIndex][9] & 7) == 0) {
                            activeItems[focusIndex][9] |= 1;
                            playSound2(20);
                            if (activeItems[focusIndex][0] != 22) {
                                pollPlatform(50);
                            }
                        }
                        focusChanged = true;
                    } while ((activeItems[focusIndex][9] & 6) != 0);
                } catch (Exception e) {
                }
                break;

            case 20:
                if (screenId2 == 14 || screenId2 == 10 || screenId2 == 9 || screenId2 == 16 || screenId2 == 15 || screenId2 == 17) {
                    break;
                }
                try {
                    do {
                        if (focusIndex != (-1) && focusIndex != activeCount6) {
                            activeItems[focusIndex][9] &= ~1;
                        }

                        if (activeEffect == 2) {
                            animPhase++;
                            if (animPhase >= 4) animPhase = 3;
                            break;
                        }

                        focusIndex++;

                        // Moving down skips the ids 65537, 65538, 65541 and 65551, stopping at the
                        // last index so the wrap check below can reset the focus.
                        while (activeItems[focusIndex][0] == 65541 || activeItems[focusIndex][0] == 65551 || activeItems[focusIndex][0] == 65538 || activeItems[focusIndex][0] == 65537) {
                            if (++focusIndex <= activeCount6 - 1) {
                            } else {
                                break;
                            }
                        }

                        // Past the end the focus wraps to 0, or with a ring effect the ring
                        // rotates and focus goes to the fourth item from the end.
                        if (focusIndex > activeCount6 - 1) {
                            focusIndex = 0;

                            switch (activeEffect) {
                                case 4:
                                    rotateInnerRing(false);
                                    focusIndex = activeCount6 - 4;
                                    break;
                                case 44:
                                    rotateOuterRing(false);
                                    focusIndex = activeCount6 - 4;
                                    break;
                                default:
                                    break;
                            }
                        }

                        if ((activeItems[focusIndex][9] & 7) == 0) {
                            activeItems[focusIndex][9] |= 1;
                            playSound2(20);
                            if (activeItems[focusIndex][0] != 22) pollPlatform(50);
                        }

                        focusChanged = true;
                    } while ((activeItems[focusIndex][9] & 6) != 0);
                } catch (Exception e) {}
                break;
            case 21:
                if (focusIndex != (-1) && focusIndex != activeCount6) {
                    activeItems[focusIndex][9] &= ~1;
                }

                // Screen 15 pages, screen 17 changes slide and the list screens shift their row
                // bounds; the arrow item for that direction, row 1 for left, is highlighted as
                // feedback.
                if (screenId2 == 15) {
                    prevPage();
                    activeItems[1][9] |= 1;
                } else {
                    if (screenId2 == 17) {
                        selectPrevious();
                        activeItems[1][9] |= 1;
                    } else {
                        if (screenId2 == 14 || screenId2 == 10 || screenId2 == 9 || screenId2 == 16) {
                            computeRowBoundsUp();
                            touchState = 0;
                            activeItems[1][9] |= 1;
                        }
                    }
                }
                break;

            case 22:
                if (focusIndex != (-1) && focusIndex != activeCount6) {
                    activeItems[focusIndex][9] &= ~1;
                }

                // Mirror of the left key: next page or slide, or the rows shift downward, with the
                // right arrow item in row 2 highlighted.
                if (screenId2 == 15) {
                    nextPage();
                    activeItems[2][9] |= 1;
                } else {
                    if (screenId2 == 17) {
                        nextSlide();
                        activeItems[2][9] |= 1;
                    } else {
                        if (screenId2 == 14 || screenId2 == 10 || screenId2 == 9 || screenId2 == 16) {
                            computeRowBoundsDown();
                            touchState = 0;
                            activeItems[2][9] |= 1;
                        }
                    }
                }
                break;
            case 23:
                try {
                    // In effect mode 2 the selected animation phase becomes hitButton, unless it
                    // is -1.
                    if (activeEffect == 2) {
                        if (animPhase != (-1)) {
                            hitButton = animPhase;
                        }
                    }

                    // The selected id is recorded only for items without bits 1-2; the select
                    // sound is skipped for items with bit 5 or when the id is 404.
                    if ((activeItems[focusIndex][9] & 6) == 0) {
                        activeItems[focusIndex][9] &= ~1;
                        selectedItemId = activeItems[focusIndex][0];
                    }

                    if ((activeItems[focusIndex][9] & 0x20) == 0 && selectedItemId != 404) {
                        playSound2(19);
                    }

                } catch (Exception e) {}
                break;
            default:
                break;
        }
        // Cleared so each key press is handled exactly once.
        lastKey = -1;
    }

    private static void clearBuffers() {
        // Marks all 225 entry rows and 128 gridEx rows free by writing -1 in column 0; the tables
        // must be at least that large.
        for (int i = 0; i < 15 * 15; i++) {
            entries[i][0] = -1;
        }

        for (int i = 0; i < 128; i++) {
            gridEx[i][0] = -1;
        }
        entryCount = 0;
        historyCount = 0;
        activeSprites = 0;
        // Zeroes both flag bytes of each of the 20 slots, 40 bytes in all.
        for (int i = 0; i < 20; i++) {
            if (slotFlags[i << 1] != 0) {
                slotFlags[i << 1] = 0;
            }
            if (slotFlags[(i << 1) + 1] != 0) {
                slotFlags[(i << 1) + 1] = 0;
            }
        }
    }

    private static boolean hasBoss(int type) {
        // Linear scan of the active menu items for id 69; it returns false when activeCount6 is 0.
        for (int i = 0; i < activeCount6; i++) {
            if (activeItems[i][0] == 69) {
                return true;
            }
        }
        return false;
    }
}
