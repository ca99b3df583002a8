/*
 * Runs an 8-by-8 tile board and its level loop, kept entirely in static fields that every method
 * reads and writes. Cells are stored row by row with a stride of 8, so index = row * 8 + col, and
 * positions are 8.8 fixed-point offsets from originX/originY with 30-pixel tiles. Each frame,
 * updateLevel advances the animations, checks whichever goal is active, counts the timer down and
 * moves to game state 50 on a win, while updateAnim eases tiles toward their targets and reports
 * whether motion remains. Clearing or removing cells updates the counters those goal checks read.
 * Pointer, key, message-queue, level-pack and sound-resource helpers serve the same loop.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import javax.microedition.androidwrapper.y;
import javax.microedition.androidwrapper.z;

public final class GameBoard extends GameEngine {
    private static int subState;
    private static boolean effectsOn;
    private static boolean vibrationOn;
    private static int menuCursor;
    private static int focusedItem;
    private static int blinkTimer;
    private static long startTime;
    private static long lastTime;
    private static int frameCount;
    private static z backBuffer;
    private static y graphics;
    private static y bufferGraphics;
    private static int entryIndex;
    private static int entryX;
    private static int entryWidth;
    private static int entryY;
    private static boolean musicStarted;
    private static int inputDelay;
    private static int messageCount;
    private static int currentMessage;
    private static int menuState;
    private static SoundMixer[][] entranceAnims;
    private static int frameTick;
    private static int endReason;
    private static SoundMixer overlayAnim;
    private static int carriedTime;
    private static int touchCol;
    private static int panelId;
    private static int timeLeft;
    private static int playTime;
    private static int blockerTime;
    private static int timeBonusStep;
    private static int lastScore;
    private static int introTimer;
    private static boolean timeBonusAdded;
    private static int targetIndex;
    private static int originX;
    private static int originY;
    private static int gameState;
    private static int stateTimer;
    private static int gameMode5;
    private static int touchRow;
    private static boolean gameOver;
    private static int score;
    private static int countA;
    private static int countB;
    private static int comboCounter;
    /**
     * Indexed by modeLevel; cellCleared writes 1 here when the mode-3 finish condition is met.
     */
    private static byte[] modeUnlocks;
    private static String packName;
    private static int pointerState;
    private static boolean pointerMoved;
    private static int pointerTime;
    private static int pressTime;
    private static int releaseTime;
    private static boolean pointerDragging;
    private static int swipeStartX;
    private static int swipeStartY;
    /**
     * Per-resource flag bits read by updateResource: bits 1 and 4 request a load, bits 2 and 8
     * request an unload, 0 means nothing pending.
     */
    private static byte[] resourceFlags;
    private static int pointerMode;
    private static int dragX;
    private static int dragY;
    private static int dragDistance;
    private static int pressedItem;
    private static int hoverItem;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static int highlightCol;
    private static int highlightRow;
    private static int bonusScore;
    private static int totalScore;
    private static BitmapFont2 ballSprites;
    private static int lastMenuState;
    private static int screenMode;
    private static short[][][] animFrames = null;
    private static short[][][] animRects = null;
    private static int[] animTimers = null;
    private static BitmapFont2[] spriteSets = null;
    private static byte[] spriteFlags = null;
    private static int particleLimit = 40;
    private static boolean particlesActive = false;
    private static int[] particleData;
    private static int bonusStage;
    private static int hintTimer;
    private static int idleTimer;
    private static int nextLevel;
    private static int questIndex;
    private static int[] levelScores;
    private static int[] levelTimes;
    private static int[] levelStars;
    private static int[][] levelRecords;
    private static int[] entries;
    private static int entryCount;
    /**
     * Ten-slot FIFO of message ids, with -1 marking an empty slot; messageCount says how many
     * leading slots are live.
     */
    private static int[] messageQueue;
    private static boolean saveRequested;
    private static int collectibleCount;
    private static byte[] itemCount;
    private static short[] collectibleUnlockLevel;
    private static boolean letterbox;
    private static int timeProgress;
    private static SoundMixer clockAnim;
    private static boolean timeWarningShown;
    private static boolean entryChanged;
    private static boolean dialogPending;
    private static boolean inputReset;
    private static int playerTitle;
    private static byte[] levelTypes;
    private static byte[] levelCollectible;
    private static boolean surviveMode;
    private static short[] entityFlags;
    private static int targetScore;
    private static int timeLimit;
    private static short[] targetCounts;
    private static int boardCols;
    private static int rows;
    /**
     * Low byte is the cell kind (below 6 are gems; 25, 26, 28 and 29 are handled specially) and
     * higher bits carry extra flags such as 0x400000 for a collectible-bearing gem.
     */
    private static int[] cellTypes3;
    /**
     * Per-cell countdown in the same units as frameDelta; while it is positive, updateAnim does
     * not move that cell.
     */
    private static int[] animDelay2;
    private static int[] cellHits;
    /**
     * Linear speed per cell, applied as speed * frameDelta >> 8, decayed by frameDelta << 3 each
     * frame and zeroed when the tile arrives.
     */
    private static int[] cellSpeeds;
    private static int[] goalIds;
    private static byte[] goalStates;
    private static SoundMixer backgroundAnim;
    private static int selectedCell;
    private static SoundMixer currentCell;
    private static boolean infiltrated;
    /**
     * Current tile offsets in 8.8 fixed point, relative to originX/originY; shifting right by 8
     * gives pixels.
     */
    private static int[] tileOffsetX;
    private static int[] tileOffsetY;
    /**
     * Destinations that updateAnim moves tileOffsetX/Y toward.
     */
    private static int[] cellTargetX;
    private static int[] cellTargetY;
    private static int comboTimer;
    private static boolean levelEnded;
    private static boolean levelFailed;
    private static boolean blockerGoal;
    private static boolean specialGoal;
    private static boolean targetGoal;
    private static boolean collectGoal;
    private static int comboCount;
    private static int modeLevel;
    private static int[] colorStarts;
    private static int[] goalFlags;
    private static int countC;
    private static int actionTotal;
    private static boolean bonusUnlocked;
    private static int unlockThreshold;
    private static int fadeOffset;
    private static boolean soundEnabled;
    private static int swipeDeltaX;
    private static int swipeDeltaY;
    private static int[][] events;
    private static int eventCount;
    private static int stageCount;
    /**
     * Running totals filled by updateUnlocks: entry i is the sum of getStageCount(0..i).
     */
    private static int[] cumulativeCounts;

    // Eases every tile offset toward its target; returns true while anything is still moving.
    private static boolean updateAnim(int speed) {
        int speedValue;
        int damping;
        // err is the sub-100 remainder of the frame time, and absErr turns it into a blend weight
        // out of 256 that grows with err: err 50 gives 75 - 5 = 70, and err 99 gives 148 - 21 =
        // 127.
        int err = GameEngine.frameDelta % 100;
        int absErr = (150 * err) / 100 - (((err * err) * 22) / 10000);
        int moreAnimations = 0;
        int posIndex = 0;

        for (int cellPosY = 0; cellPosY < rows; cellPosY++) {
            for (int cellPosX = 0; cellPosX < boardCols; cellPosX++) {
                // A delayed cell only counts down and keeps the animation alive; it does not move
                // until the delay reaches zero.
                if (animDelay2[posIndex] > 0) {
                    animDelay2[posIndex] -= GameEngine.frameDelta;
                    if (animDelay2[posIndex] < 0) {
                        animDelay2[posIndex] = 0;
                    }
                    moreAnimations = 1;
                } else {
                    int cValX = tileOffsetX[posIndex];
                    int cDestX = cellTargetX[posIndex];
                    if (cValX != cDestX) {
                        // The linear phase runs first and may land the tile exactly; otherwise it
                        // leaves the tile closer and the easing below finishes the job.
                        if (cellSpeeds[posIndex] > 0) {
                            speedValue = (cellSpeeds[posIndex] * GameEngine.frameDelta) >> 8;
                            if (absValue(cValX - cDestX) <= speedValue) {
                                cellSpeeds[posIndex] = 0;
                                cValX = cDestX;
                            } else {
                                cValX += cValX < cDestX ? speedValue : -speedValue;
                                // Once within the snap distance `speed`, the linear phase stops
                                // and easing takes over.
                                if (absValue(cValX - cDestX) < speed) {
                                    cellSpeeds[posIndex] = 0;
                                }
                                moreAnimations = 1;
                            }
                        }
                        // The snap threshold `speed` is in 8.8 units, so a tile closer than that
                        // jumps to its target instead of creeping there forever.
                        if (absValue(cValX - cDestX) < speed) {
                            tileOffsetX[posIndex] = cDestX;
                        } else {
                            // Each whole 100 ms of frame time halves the remaining distance, and
                            // the blend with absErr covers the leftover fraction. For frameDelta
                            // 250 there are two halvings, then err 50 gives weight 70/256 toward
                            // the target.
                            damping = GameEngine.frameDelta / 100;
                            while (damping > 0) {
                                damping--;
                                cValX = (cValX + cDestX) / 2;
                            }
                            tileOffsetX[posIndex] = (((cValX * (256 - absErr)) >> 8) + ((cDestX * absErr) >> 8));
                            moreAnimations = 1;
                        }
                    }
                    int cValY = tileOffsetY[posIndex];
                    cDestX = cellTargetY[posIndex];
                    if (cValY != cDestX) {
                        // X and Y share one cellSpeeds entry, so if the X pass has already zeroed
                        // it, Y moves only by easing.
                        if (cellSpeeds[posIndex] > 0) {
                            speedValue = (cellSpeeds[posIndex] * GameEngine.frameDelta) >> 8;
                            if (absValue(cValY - cDestX) <= speedValue) {
                                cellSpeeds[posIndex] = 0;
                                cValY = cDestX;
                            } else {
                                cValY += cValY < cDestX ? speedValue : -speedValue;
                                if (absValue(cValY - cDestX) < speed) {
                                    cellSpeeds[posIndex] = 0;
                                }
                                moreAnimations = 1;
                            }
                        }
                        if (absValue(cValY - cDestX) < speed) {
                            tileOffsetY[posIndex] = cDestX;
                        } else {
                            damping = GameEngine.frameDelta / 100;
                            while (damping > 0) {
                                damping--;
                                cValY = (cValY + cDestX) / 2;
                            }
                            tileOffsetY[posIndex] = (((cValY * (256 - absErr)) >> 8) + ((cDestX * absErr) >> 8));
                            moreAnimations = 1;
                        }
                    }
                    if (cellSpeeds[posIndex] > 0) {
                        cellSpeeds[posIndex] -= GameEngine.frameDelta << 3;
                        if (cellSpeeds[posIndex] < 0) {
                            cellSpeeds[posIndex] = 0;
                        }
                    }
                }
                // The sprite on the touched cell follows that tile; the +15 centres it within the
                // 30-pixel tile.
                if (cellPosX == touchCol && cellPosY == touchRow) {
                    currentCell.xPos = originX + (tileOffsetX[posIndex] >> 8) + 15;
                    currentCell.yPos = originY + (tileOffsetY[posIndex] >> 8) + 15;
                }
                // Any cell of kind 28 forces comboCount to 2 while scanning.
                if ((cellTypes3[posIndex] & 255) == 28) {
                    comboCount = 2;
                }
                posIndex++;
            }
            // Skips the unused columns so posIndex stays on the stride-8 layout when boardCols is
            // less than 8.
            posIndex += 8 - boardCols;
        }
        return moreAnimations != 0;
    }

    /**
     * Moves the selection back one entry and wraps from the first to the last. It selects at the
     * horizontal centre of the entry, then clears the highlight row and pointer state so stale
     * touch data cannot act on the new entry.
     */
    private static void selectPreviousEntry() {
        if (entryIndex > 0) {
            entryIndex--;
        } else {
            entryIndex = entryCount - 1;
        }
        selectEntry(entries[entryIndex], entryX + (entryWidth >> 1), entryY);
        highlightRow = -1;
        pointerState = 0;
        entryChanged = false;
    }

    /**
     * Checks whether the cell lies on the line of any infiltration entry: field 5 chooses the
     * orientation, 0 meaning the row given by field 3 and anything else the column given by field
     * 2. The first matching entry wins; its entrance animation in slot 2 switches from animation 4
     * or 5 to 6, and the level is flagged as infiltrated with endReason 3.
     */
    private static void checkInfiltration(int cellIndex) {
        int cellCol = cellIndex % 8;
        int cellRow = cellIndex / 8;
        int found = 0;
        int entry;
        for (entry = 0; entry < getInfiltrationCount(); entry++) {
            short direction = getInfiltrationValue(entry, 5);
            short infiltrationX = getInfiltrationValue(entry, 2);
            short infiltrationY = getInfiltrationValue(entry, 3);
            if (direction == 0) {
                for (int i = 0; i < 8; i++) {
                    // Because i walks all columns 0..7, this matches whenever the cell's row
                    // equals infiltrationY.
                    if (i == cellCol && infiltrationY == cellRow) {
                        dumpTable("-== _table ==-", cellTypes3);
                        found = 1;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    if (infiltrationX == cellCol && i == cellRow) {
                        new StringBuffer()
                                .append("(X)(X)(X)(X)(X)(X)(X)(X)(X)(X)(X)(X)(X) VERTICAL CheckInfiltration TRUE  infiltrationX: ")
                                .append(infiltrationX).append("; infiltrationY: ").append(infiltrationY);
                        dumpTable("-== _table ==-", cellTypes3);
                        found = 1;
                        break;
                    }
                }
            }
            if (found != 0) {
                break;
            }
        }
        // `entry` still holds the matching index here because the outer loop broke out on the hit.
        if (found != 0) {
            if (entranceAnims[entry][2].sprite != null) {
                int animIndex = entranceAnims[entry][2].animIndex;
                if (animIndex == 4 || animIndex == 5) {
                    entranceAnims[entry][2].setAnim(6, 1);
                }
            }
            infiltrated = true;
            endReason = 3;
        }
    }

    /**
     * Starts the fade 60 units below its resting point and applies it at once, so the first frame
     * already shows the faded state.
     */
    private static void startFadeIn() {
        fadeOffset = -60;
        applyFade();
    }

    /**
     * Only the low byte is compared, so flag bits above it never affect the result; kinds 26, 31
     * and 32 qualify.
     */
    private static boolean isTypeA(int param1Int) {
        int tp = param1Int & 0xFF;
        if (tp == 26) {
            return true;
        }
        if (tp == 31) {
            return true;
        }
        if (tp == 32) {
            return true;
        }
        return false;
    }

    private static void refreshScreen() {
        rebuildScreen();
    }

    private static boolean isNotLocked(int cellType) {
        // Only the low byte is compared, so a kind-26 cell with flag bits set still counts as
        // locked.
        return (cellType & 0xff) != 26;
    }

    /**
     * Empties the queue by resetting the count and marking all ten slots -1.
     */
    private static void clearMessages() {
        int i = 0;
        messageCount = 0;
        for (; i < 10; i++) {
            messageQueue[i] = -1;
        }
    }

    // True for indices 0..63.
    private static boolean isValidCellIndex(int index) {
        return (63 - index | index) >= 0;
    }

    private static void nextMessage() {
        // Pops the oldest message into currentMessage, shifts the rest down one slot, blanks the
        // freed tail slot and switches to substate 21 to show it; it does nothing when the queue
        // is empty.
        if (messageCount > 0) {
            currentMessage = messageQueue[0];
            for (int i = 0; i < messageCount - 1; i++) {
                messageQueue[i] = messageQueue[i + 1];
            }
            messageQueue[messageCount - 1] = -1;
            messageCount--;
            setSubState(21);
        }
    }

    /**
     * Updates counters when a cell is cleared. countB drops for most kinds, countA drops for kind
     * 29 (the kind the blocker goal counts), and gems add to the combo, colour and goal tallies
     * that the level checks read.
     */
    private static void cellCleared(int cellIndex) {
        int bonusType = cellTypes3[cellIndex] & 255;
        // Raises flag 16777216 once 10000 or more gems have been counted in countC.
        if (countC >= 10000) {
            setFlag(16777216);
        }

        if (gameMode5 == 3 && bonusType == 0) {
            int screenX = originX + (tileOffsetX[cellIndex] >> 8) + 15;
            int screenY = originY + (tileOffsetY[cellIndex] >> 8) + 15;
            queueSprite(ballSprites, screenX, screenY, 0, 1, true, 0, bonusType);
        }

        if (bonusType != 28 && bonusType != 1048576) {
            countB--;
        }
        if (bonusType == 29) {
            countA--;
        }

        new StringBuffer().append("index:").append(cellIndex);

        if (bonusType < 6) {
            // A gem carrying bit 0x400000 and a non-negative entity id awards that collectible:
            // the item is marked owned, its slot value is added to bonusScore and the record store
            // is synced.
            if ((cellTypes3[cellIndex] & 4194304) != 0 && entityFlags[cellIndex] >= 0) {
                itemCount[entityFlags[cellIndex]] = 1;

                carriedTime = entityFlags[cellIndex];
                setFlag(-1);

                bonusScore += getSlotValue(carriedTime);
                syncRecordStore(true);
            }

            onGemCleared();
            actionTotal++;
            comboCounter++;
            countC++;
            colorStarts[bonusType]++;
            goalFlags[bonusType]++;

            // In mode 3, a cleared gem of kind 0 ends the game once colorStarts[0] is non-negative
            // and unlocks the current mode level.
            if (gameMode5 == 3 && bonusType == 0 && colorStarts[0] >= 0) {
                gameOver = true;
                modeUnlocks[modeLevel] = 1;
            }
        }
    }

    // Reads every level pack and records its type and the collectible it unlocks.
    private static void loadLevelInfo() {
        // Resets both lookup tables first, so levels without a collectible chunk keep -1 and
        // collectibles never found keep -1.
        for (int i = 0; i < 120; i++) {
            levelCollectible[i] = -1;
        }
        for (int i = 0; i < collectibleCount; i++) {
            collectibleUnlockLevel[i] = -1;
        }
        for (int level = 0; level < 120; level++) {
            // The pack number is the final digit of "/6" plus the level, so level 0 opens "/6" and
            // level 5 opens "/11".
            packName = "/6";
            char charAt = "/6".charAt(packName.length() - 1);
            GameEngine.openPack(packName = new StringBuffer().append("/")
                    .append(Integer.toString(Character.digit(charAt, 10) + level)).toString());
            byte[] data = GameEngine.readPackEntry(0);
            int levelType = 0;
            int offset = 0;
            // Walks the level data as chunks: an id at the chunk start, a length word at +8, and a
            // body of (length + 1) shorts after the 8-byte header. A chunk with length 3 advances
            // the offset by 8 + 8 = 16.
            while (offset < data.length) {
                short chunkId = GameEngine.readShort(data, offset);
                // A later type chunk overrides an earlier one; chunk 2 sets type 2 only when the
                // low byte of the word at +10 is 2.
                if (chunkId == 8) {
                    levelType = 1;
                } else if (chunkId == 9) {
                    levelType = 3;
                } else if (chunkId == 10) {
                    levelType = 4;
                } else if (chunkId == 2 && (byte) GameEngine.readShort(data, offset + 10) == 2) {
                    levelType = 2;
                }
                // Chunk 17 ends the scan: its word at +10 is the collectible id, recorded both
                // ways between level and collectible. Chunks after it are not read, so they do not
                // affect the level type.
                if (chunkId != 17) {
                    offset += 8;
                    // Shift binds looser than +, so this adds (length + 1) * 2 bytes.
                    offset += GameEngine.readShort(data, offset) + 1 << 1;
                    continue;
                }
                byte[] collectibles = levelCollectible;
                offset += 10;
                collectibles[level] = (byte) GameEngine.readShort(data, offset);
                collectibleUnlockLevel[levelCollectible[level]] = (short) level;
                new StringBuffer().append("_aryCollectibleUnlockLevel:").append(collectibleUnlockLevel);
                break;
            }
            levelTypes[level] = (byte) levelType;
            GameEngine.closePack();
        }
    }

    /**
     * Adds the points both to the current level score and to the running total.
     */
    private static void addScore(int points) {
        score += points;
        totalScore += points;
    }

    /**
     * Maps specific values to tiers 1 to 9 and everything else to 0. For example, 840 gives 3 and
     * 1260 gives 5, while a nearby value such as 850 gives 0.
     */
    private static int getBonusTier(int value) {
        int tier = 0;
        switch (value) {
            case 360:
            case 420:
            case 504:
                tier = 1;
                break;
            case 630:
            case 720:
                tier = 2;
                break;
            case 840:
                tier = 3;
                break;
            case 1008:
            case 1080:
                tier = 4;
                break;
            case 1260:
                tier = 5;
                break;
            case 1440:
            case 1512:
                tier = 6;
                break;
            case 1680:
            case 1800:
            case 1890:
                tier = 7;
                break;
            case 2016:
            case 2100:
            case 2160:
                tier = 8;
                break;
            case 2520:
                tier = 9;
                break;
            default:
                break;
        }
        return tier;
    }

    private static void updateLevel() {
        backgroundAnim.update(GameEngine.frameDelta);
        clockAnim.update(GameEngine.frameDelta);
        // Goal checks run only while the level is still live and not in state 7. Every satisfied
        // goal moves to state 50 and restarts stateTimer.
        if (!levelEnded && !levelFailed && gameState != 7) {
            // In survive mode, running out the clock is the success condition: time is clamped to
            // 0 and state 50 is entered once the remaining time is no more than one frame.
            if (surviveMode && timeLeft <= GameEngine.frameDelta) {
                timeLeft = 0;
                setGameState(50);
                stateTimer = 0;
            }
            // The plain score target applies only when no other goal type is active and play is in
            // state 0.
            if (targetScore > 0 && score >= targetScore && !surviveMode && !blockerGoal && !specialGoal
                    && !collectGoal && gameState == 0) {
                setGameState(50);
                stateTimer = 0;
            }
            if (blockerGoal) {
                int blockersLeft = 0;
                for (int i = 0; i < 64; i++) {
                    if ((cellTypes3[i] & 0xff) == 29) {
                        blockersLeft = 1;
                    }
                }
                if (blockersLeft == 0) {
                    setGameState(50);
                    stateTimer = 0;
                }
            }
            // The target goal is met either when targetIndex is 15 or when the high byte of the
            // current target count reaches 0.
            if (targetGoal && (targetIndex == 15 || targetCounts[targetIndex] >> 8 == 0)) {
                setGameState(50);
                stateTimer = 0;
            }
            if (collectGoal) {
                // Slots with goalId -1 are unused and ignored; every used slot must have state 1.
                int allCollected = 1;
                for (int i = 0; i < 5; i++) {
                    if (goalIds[i] != -1 && goalStates[i] != 1) {
                        allCollected = 0;
                    }
                }
                if (allCollected != 0) {
                    setGameState(50);
                    stateTimer = 0;
                }
            }
        }
        if ((gameState != 46 && gameState != 7 && gameState != 43 && gameState != 6 && gameState != 51 ? 0 : 1) != 0) {
            updateTimeWarning();
        }
        switch (gameState) {
            case 0:
            case 1:
            case 10:
            case 47:
            case 48:
            case 49:
                // The clock runs only in the listed play states, and it pauses while a combo is
                // pending or a cell is selected. Blocker levels also accumulate blockerTime.
                if (comboTimer <= 0 && selectedCell < 0) {
                    timeLeft -= GameEngine.frameDelta;
                    timeLeft = timeLeft < 0 ? 0 : timeLeft;
                    playTime += GameEngine.frameDelta;
                    if (blockerGoal) {
                        blockerTime += GameEngine.frameDelta;
                    }
                }
                break;
            default:
                break;
        }
        if (timeLimit > 0) {
            if (timeBonusStep > 0) {
                // Each full timeBonusStep points scored since lastScore adds one thirtieth of the
                // time limit, capped at the limit. With limit 120000, step 1000 and a gain of
                // 2500, the bonus is 2 * 4000 = 8000 ms. Because lastScore then jumps to score,
                // the 500 remainder is not carried forward.
                timeLeft = timeLimit < timeLeft + (score - lastScore) / timeBonusStep * (timeLimit / 30) ? timeLimit
                        : timeLeft + (score - lastScore) / timeBonusStep * (timeLimit / 30);
                if (score != lastScore) {
                    timeBonusAdded = true;
                }
                lastScore = score;
            }
            // A timed-out non-survive level ends with endReason 0, unless it is already in state 7
            // or 10.
            if (timeLeft <= 0 && !surviveMode) {
                if (gameState != 7 && gameState != 10) {
                    endReason = 0;
                    onTimeUp();
                }
            } else if (!surviveMode || timeLeft > GameEngine.frameDelta) {
                updateTimeWarning();
            }
        }
    }

    /**
     * Plays effect 30 once when the clock first drops below 30 seconds; the effect re-arms only
     * after the time rises above 30 seconds again, for example through a bonus.
     */
    private static void updateTimeWarning() {
        int lowTime = timeLeft > 0 && timeLeft < 30000 ? 1 : 0;
        timeProgress = getTimeProgress();
        if (lowTime != 0 && !timeWarningShown) {
            playEffect(30);
            timeWarningShown = true;
        }
        if (timeLeft > 30000) {
            timeWarningShown = false;
        }
    }

    private static void removeCell(int cellIndex) {
        // The exact value 26 (no flag bits) is removable only when its hit count is 0 to 4;
        // otherwise the cell is left untouched. When removable, it is turned into kind 0 first so
        // that the gem branch below spawns its sprite.
        if (cellTypes3[cellIndex] == 26) {
            if (cellHits[cellIndex] < 0 || cellHits[cellIndex] >= 5) {
                return;
            }
            cellTypes3[cellIndex] = 0;
        }
        int cellType = cellTypes3[cellIndex] & 0xff;
        if (cellType < 6) {
            int screenX = originX + (tileOffsetX[cellIndex] >> 8) + 15;
            int screenY = originY + (tileOffsetY[cellIndex] >> 8) + 15;
            queueSprite(ballSprites, screenX, screenY, 0, 1, false, 0, cellType);
        }
        // Every removed cell ends as kind 25.
        cellTypes3[cellIndex] = 25;
    }

    // Elapsed share of the time limit, scaled to 0..30.
    private static int getTimeProgress() {
        // For example, a limit of 120000 with 30000 left gives 90000 * 30 / 120000 = 22.
        return (timeLimit - timeLeft) * 30 / timeLimit;
    }

    private static void drawCell(int cellIndex) {
        // Skips cells whose whole value is 26; the position is the tile's top-left corner, without
        // the +15 centring used for sprites.
        if (cellTypes3[cellIndex] != 26) {
            int screenX = originX + (tileOffsetX[cellIndex] >> 8);
            int screenY = originY + (tileOffsetY[cellIndex] >> 8);
            drawTile(graphics, cellIndex, screenX, screenY, true);
        }
    }

    private static void drawLetterbox() {
        if (letterbox) {
            // The space below the 240-pixel board; the bands above and below the board are filled
            // with background 8 and edged with 2-pixel lines.
            int bottomHeight = DisplayConstants.gameHeight - (originY + 240);
            graphics.d(0, 0, DisplayConstants.gameWidth, originY);
            fillBackground(8, true, 0, 0);
            graphics.d(0, DisplayConstants.gameHeight - bottomHeight, DisplayConstants.gameWidth, bottomHeight);
            fillBackground(8, true, 0, 0);
            graphics.d(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
            graphics.a(0);
            graphics.c(0, originY - 2, DisplayConstants.gameWidth, 2);
            graphics.c(0, DisplayConstants.gameHeight - bottomHeight, DisplayConstants.gameWidth, 2);
        } else if (introTimer > 0) {
            renderFrame(true, false);
        }
        // A finished overlay drops its sprite, but the panel is still drawn on this frame.
        if (overlayAnim.sprite != null) {
            if (overlayAnim.isFinished()) {
                overlayAnim.setSprite(null);
            }
            drawPanel(panelId, true);
        }
    }

    private static void testForFirstOccurrence(int cellType) {
        new StringBuffer().append("TestForFirstOccurence:").append(cellType);
        // Checks in a fixed priority: kind 28 first, then flag bits 0x40000, 0x2000, 0x4000,
        // 0x8000, 0x20000, 0x10000 and 0x1000. Only the first match shows its hint.
        if (cellType == 28) {
            showHint(14);
        } else if ((0x40000 & cellType) != 0) {
            showHint(17);
        } else if ((cellType & 0x2000) != 0) {
            showHint(21);
        } else if ((cellType & 0x4000) != 0) {
            showHint(22);
        } else if ((0x8000 & cellType) != 0) {
            showHint(23);
        } else if ((0x20000 & cellType) != 0) {
            showHint(20);
        } else if ((0x10000 & cellType) != 0) {
            showHint(18);
        } else if ((cellType & 0x1000) != 0) {
            showHint(19);
        }
    }

    private static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    private static void viewScore() {
        clockAnim.draw();
        // The full frame is skipped only in state 47 when the previous menu state was not 17; menu
        // items are skipped in screen mode 6. The letterbox flag is cleared after each draw, so it
        // must be set again for every frame that needs it.
        if (gameState != 47 || lastMenuState == 17) {
            renderFrame(false, false);
        }
        if (screenMode != 6) {
            drawMenuItems();
        }
        drawPopups();
        letterbox = false;
    }

    // Draws the remaining time as m:ss; it blinks during the last 30 seconds.
    private static void drawPopups() {
        // For example, 65432 ms gives minutes 1 and seconds 5, which is padded to "1:05" after a
        // fixed prefix.
        int minutes = timeLeft / 60000;
        int seconds = timeLeft % 60000 / 1000;
        String s1 = new StringBuffer().append("\\2").append(minutes).toString();
        String s2 = new StringBuffer().append(s1).append(":").toString();
        String s3 = seconds < 10 ? new StringBuffer().append(s2).append("0").toString() : s2;
        String s4 = new StringBuffer().append(s3).append(seconds).toString();
        // Below 30 seconds the text shows for 320 of every 512 blinkTimer units, giving a blink.
        if ((timeLeft > 0 && timeLeft < 30000 ? 1 : 0) == 0 || (blinkTimer & 0x1ff) < 320) {
            drawString(s4, 8, 8, false);
        }
    }

    private static void playEffect(int soundId) {
        // Sound goes to channel 0 and only when soundEnabled is set.
        if (soundEnabled) {
            playSound(0, soundId, 1);
        }
    }

    /**
     * Unlike resetPointer, this leaves the coordinates intact and sets the state to 0 rather than
     * -1.
     */
    private static void resetPointerState() {
        pointerState = 0;
        pointerDragging = false;
    }

    private static boolean updateResource(int resourceId) {
        boolean ready;
        if (resourceFlags[resourceId] == 0) {
            ready = true;
        } else if ((resourceFlags[resourceId] & 5) != 0) {
            if (SoundMixer.isLoaded(resourceId)) {
                ready = true;
            } else {
                try {
                    SoundMixer.load("/142", resourceId, false);
                    resourceFlags[resourceId] &= ~1;
                } catch (Exception e) {}
                ready = false;
            }
        } else if ((resourceFlags[resourceId] & 0xa) != 0) {
            // An unload request always reports ready, whether or not anything was loaded.
            if (!SoundMixer.isLoaded(resourceId)) {
                ready = true;
            } else {
                try {
                    SoundMixer.unload(resourceId);
                } catch (Exception e) {}
                ready = true;
            }
        } else {
            ready = false;
        }
        return ready;
    }

    private static int getPointerCol() {
        // Converts the pointer to a column of 30-pixel tiles clamped to 0..7. For example,
        // pointerX = originX + 95 gives 3, and anything left of the board gives 0.
        int col = (pointerX - originX) / 30;
        if (col < 0) {
            col = 0;
        } else if (col > 7) {
            col = 7;
        }
        return col;
    }

    private static void resetPointer(int mode) {
        // Zeroes all drag and swipe data and marks the pointer as idle (-1) with no item pressed,
        // so the next press starts a fresh gesture in the given mode.
        pointerMode = mode;
        dragX = 0;
        dragY = 0;
        dragDistance = 0;
        swipeStartX = 0;
        swipeStartY = 0;
        swipeDeltaX = 0;
        swipeDeltaY = 0;
        pointerX = 0;
        pointerY = 0;
        pressX = 0;
        pressY = 0;
        pointerDragging = false;
        pointerState = -1;
        pressedItem = -1;
        pointerMoved = false;
    }

    private static int getPointerRow() {
        // Same mapping as getPointerCol, on the vertical axis.
        int row = (pointerY - originY) / 30;
        if (row < 0) {
            row = 0;
        } else if (row > 7) {
            row = 7;
        }
        return row;
    }

    // Maps a key code to its bit in the key mask.
    private static int getKeyMask(int keyCode) {
        int mask;
        // Negative soft and directional key codes map to bits 1024 to 65536, the digit codes 48 to
        // 57 ('0' to '9') map to bits 1 to 512, '#' (35) and '*' (42) map to the two highest bits,
        // and anything else gives 0.
        switch (keyCode) {
            case -7:
                mask = 32768;
                break;
            case -6:
                mask = 65536;
                break;
            case -5:
                mask = 16384;
                break;
            case -4:
                mask = 8192;
                break;
            case -3:
                mask = 4096;
                break;
            case -2:
                mask = 2048;
                break;
            case -1:
                mask = 1024;
                break;
            case 35:
                mask = 524288;
                break;
            case 42:
                mask = 262144;
                break;
            case 48:
                mask = 1;
                break;
            case 49:
                mask = 2;
                break;
            case 50:
                mask = 4;
                break;
            case 51:
                mask = 8;
                break;
            case 52:
                mask = 16;
                break;
            case 53:
                mask = 32;
                break;
            case 54:
                mask = 64;
                break;
            case 55:
                mask = 128;
                break;
            case 56:
                mask = 256;
                break;
            case 57:
                mask = 512;
                break;
            default:
                mask = 0;
                break;
        }
        return mask;
    }

    private static int magnitude(int value) {
        return value > 0 ? value : -value;
    }

    private static boolean isPointerActive() {
        // Active while the pointer is down, or on release (state 2) if the released item is the
        // focused one.
        return pointerState == 1 || focusedItem == hoverItem && pointerState == 2;
    }

    private static String getRankLabel(int textId) {
        String text = GameEngine.getString(textId, 0);
        // Title 10 gets a "VIP " prefix; every other title gets the other fixed prefix.
        return playerTitle == 10 ? new StringBuffer().append("VIP ").append(text).toString()
                : new StringBuffer().append("{ ").append(text).toString();
    }

    private static boolean isLongPress() {
        boolean longPress;
        // Reports a long press once the pointer is up, more than 450 ms have passed since the
        // press, and no release came after it. pressTime is zeroed so the same press is never
        // reported twice.
        if (pointerState == 0 && pointerTime > pressTime + 450 && releaseTime <= pressTime && pressTime != 0) {
            pressTime = 0;
            longPress = true;
        } else {
            longPress = false;
        }
        return longPress;
    }

    private void updateUnlocks() {
        GameEngine.needsRepaint = false;
        // Builds prefix sums of per-stage counts: stage counts 3, 5 and 2 give 3, 8 and 10. The
        // bonus flag is set only when an unlocked stage exists and it is at or beyond
        // unlockThreshold.
        cumulativeCounts[0] = getStageCount(0);
        for (int i = 1; i < stageCount; i++) {
            cumulativeCounts[i] = cumulativeCounts[i - 1] + getStageCount(i);
        }
        bonusUnlocked = getUnlockedStage() != -1 && getUnlockedStage() >= unlockThreshold;
    }

    private static boolean hasSpecialEvent(int eventId) {
        boolean found;
        // Returns true as soon as any event's type field (index 0) is 71.
        for (int i = 0; i < eventCount; i++) {
            if (events[i][0] == 71) {
                found = true;
                return found;
            }
        }
        found = false;
        return found;
    }

    private static void resetInput() {
        // Returns input to pointer mode 5 and clears bit 0 of field 9 on every event before any
        // menu handling.
        Thread.yield();
        resetPointer(5);
        for (int i = 0; i < eventCount; i++) {
            events[i][9] &= ~1;
        }
        // Menu 4 saves only when a save is needed, while menu 33 always saves and marks the save
        // as requested; both post event 65536 with argument 4 first.
        if (menuState == 4) {
            if (isSaveNeeded()) {
                postEvent(65536, 4, true);
                saveProgress();
            }
        } else if (menuState == 33) {
            postEvent(65536, 4, true);
            saveRequested = true;
            saveProgress();
        }
        if (screenMode == 11) {
            highlightCol = -1;
            highlightRow = -1;
        }
        inputReset = true;
        inputDelay = 0;
        if (screenMode == 5) {
            highlightCol = -1;
            highlightRow = -1;
        }
        // The listed menu states, with the extra conditions on 28 and 31, open dialog 0 with
        // argument 3 and clear dialogPending. All other states only start music in menu 26 if it
        // is not already running, picking track 1 to 7 from frameTick.
        if (menuState != 2 && menuState != 6 && menuState != 24 && menuState != 25 && menuState != 27
                && (menuState != 28 || lastMenuState == 6 || lastMenuState == 11)
                && (menuState != 31 || !dialogPending) && menuState != 34 && menuState != 35) {
            if (menuState == 26 && !musicStarted) {
                playMusic(frameTick % 7 + 1, true);
            }
        } else {
            openDialog(0, 3);
            dialogPending = false;
        }
    }
}
