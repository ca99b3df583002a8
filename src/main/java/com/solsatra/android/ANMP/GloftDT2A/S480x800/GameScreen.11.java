/*
 * Drives the game-state logic for a 64-cell gem board. It holds frame-by-frame update routines for
 * the end-of-board sweep, the bonus clear-out, and the result, reward, unlock and award screens,
 * plus per-frame input latching, a full progress reset, level-file scanning and popup layout.
 * Nearly all state is static and shared between these routines: stateTimer counts frames within
 * the current state, and setState, goToScreen and openOverlay move between states. A finished
 * board typically runs updateBoardTransition into state 50, then the result screen, then
 * nextAwardOrExit, which walks pending unlocks and set award bits before leaving for a menu or map
 * screen. updateInput latches pointerState and keysPressed for the frame, and the update routines
 * act only on those latched values.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.util.Date;
import java.util.Random;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

public final class GameScreen extends GameCanvasBase
{
    private static int     menuCursor;
    private static Image       auxStore;
    private static Graphics       levelStore;
    private static String[] texts;
    private static short[] wrapInfo;
    private static int     auxCounter;
    private static int     auxTimer;
    private static String  auxText;
    private static int     auxValue;
    private static boolean auxFlag;
    private static int     layoutLeft;
    private static int     layoutTop;
    private static int     layoutRight;
    private static int     layoutBottom;
    private static int     layoutStep;
    private static boolean layoutReady;
    private static int     layoutMode;
    private static long    totalPlayTime;
    private static int     popupId;
    private static String  popupText;
    private static String  popupExtraText;
    private static int     popupHeight;
    private static int     popupCenterY;
    private static int     popupTop;
    /**
     * A value of 2 makes the bonus sequence measure progress by secondary targets cleared.
     */
    private static short   goalType;
    private static int     targetTotal;
    private static int     secondaryTotal;
    private static int     popupSpriteId;
    private static int     popupIconHeight;
    private static int     popupLineHeight;
    private static AnimPlayer popupPlayer;
    private static boolean arcadeMode;
    private static AnimPlayer[] effectPlayers;
    /**
     * Percentage in fixed point with 8 fractional bits, so 100% is 25600; a negative value means
     * it has not yet been computed for the current bonus sequence.
     */
    private static int     progressPercent;
    private static int     effectPlayerCount;
    private static int     collectedCount;
    /**
     * Millisecond time of the next bonus event; events fire while eventClock is greater than this.
     */
    private static int     nextEventTime;
    private static int     eventClock;
    /**
     * Milliseconds gathered in the bonus sequence: 200 before the first gem is removed, and 1500
     * after the board is empty.
     */
    private static int     endDelay;
    private static int     unlockedIndex;
    private static int     targetsRemaining;
    private static int     secondaryRemaining;
    private static boolean levelCompleted;
    private static int     boardX;
    private static int     boardY;
    private static int     subState;
    /**
     * Frames spent in the current state; updateBoardTransition also jumps it forward to 203 or
     * 214.
     */
    private static int     stateTimer;
    private static int     gameType;
    /**
     * Next cell to reveal in the bonus sequence; -1 at the start of a sweep, and 64 or more once
     * the reveal is finished.
     */
    private static int     revealIndex;
    private static int     levelNumber;
    private static int     score;
    private static byte[]  challengeLevels;
    private static int     totalChains;
    private static int     totalRows;
    private static byte[]  levelStars;
    private static byte[]  levelMedals;
    private static byte[]  levelFlags;
    private static byte[]  bonusLevels;
    private static int     glowDelay;
    private static int     editorLevelIndex;
    private static int     editorLevelMax;
    private static int     totalColumns;
    private static int     totalBlocks;
    private static int     unlockTimer;
    /**
     * Raw pointer event waiting for updateInput (0, 1 or 2), or -1 when none is pending.
     */
    private static int     pointerEvent;
    private static int     pointerX;
    private static int     pointerY;
    private static int     pointerDragX;
    private static int     pointerDragY;
    /**
     * Latched pointer state for this frame; 2 means a release, and the screens advance only on
     * that value.
     */
    private static int     pointerState;
    private static int     pointerClock;
    private static int     lastTapTime;
    private static int     pointerReleaseTime;
    private static boolean doubleTap;
    private static boolean doubleTapEnabled;
    private static int     keysPressedPending;
    private static int     keysReleasedPending;
    private static String  resourcePath;
    private static int     inputCooldown;
    private static int     keysHeld;
    /**
     * Bits of keys that went down this frame and were up the frame before.
     */
    private static int     keysPressed;
    private static int     keysPrevious;
    private static int     pendingPointerX;
    private static int     pendingPointerY;
    private static int     pendingDragX;
    private static int     pendingDragY;
    private static int     achievementFlags;
    private static int     rewardPoints;
    private static int     rewardSpent;
    private static int     unlockCount;
    /**
     * Number of unlocks already shown; the unlock screen runs until this equals unlockCount.
     */
    private static int     unlockShown;
    private static int     achievementCount;
    /**
     * Set to -1 (every bit) when a screen needs all of its regions redrawn.
     */
    private static int     repaintMask;
    private static int     repaintLayers;
    private static Sprite[] fonts;
    private static Sprite[] sprites;
    private static Sprite  particleSprite;
    private static int     currentScreen;
    /**
     * Indexed as [layer][row][column]; stays null until it is allocated.
     */
    private static short[][][] levelData = null;
    private static int[]   scratchBuffer;
    private static int[]   cellBuffer;
    private static int     cellCount;
    private static int     frameCounter;
    private static boolean paused;
    private static int     pauseTimer;
    private static int[]   comboValues;
    private static int[]   comboTimes;
    private static int[][] comboSlots;
    private static int[]   comboCounts;
    private static int     levelPackCount;
    private static byte[]  levelPackUnlocked;
    private static short[] packToFile;
    private static int     lastPlayedLevel;
    /**
     * One row per popup id: [0] text index, [1] sprite index or -1, [2] frame or -1, [3] animation
     * or -1, [4] extra text index or -1.
     */
    private static int[][] popupDefs;
    private static int     popupStyle;
    /**
     * Three score slots for each of 120 levels.
     */
    private static int[][] levelScores;
    private static byte[]  fileKinds;
    private static byte[]  unlockedWorlds;
    /**
     * Pack id read from each level file, or -1 when the file carried none.
     */
    private static byte[]  fileIds;
    private static byte[]  unlockedModes;
    private static int     arcadeScoreTotal;
    private static int     classicScoreTotal;
    private static byte[]  levelStarFlags;
    private static byte[]  levelPlayedFlags;
    private static int     coins;
    private static int     coinsSpent;
    private static boolean fromMap;
    private static int     scoreGoal;
    private static short[] collectibles;
    private static byte[]  optionFlags;
    private static int     boardColumns;
    private static int     boardRows;
    /**
     * 64 board cells, index row * 8 + column; the low byte is the kind, and updateBonusSequence
     * does not count kinds 25, 26, 31 and 32 as gems.
     */
    private static int[]   cells;
    private static byte[]  cellRevealed;
    private static byte[]  cellState;
    private static byte[]  cellMarks;
    private static byte[]  cellLocks;
    private static int[]   objectiveIds;
    private static byte[]  objectiveDone;
    private static AnimPlayer awardPlayer;
    private static boolean needsRefresh;
    private static boolean showingAwards;
    /**
     * Sprite shown per cell; the sweep sets it to -1 when it clears the cell.
     */
    private static int[]   cellSprites;
    private static int[]   cellAnimFlags;
    private static boolean bonusActive;
    private static boolean clearMode;
    private static boolean collectMode;
    private static boolean objectiveMode;
    /**
     * Scratch rectangle filled by getFrameRect and getAnimFrameRect; the popup icon height is read
     * as rect[3] - rect[1].
     */
    private static int[]   rect;
    private static int     currentLevel;
    private static Date[]  highScoreDates;
    private static int[]   highScores;
    private static int     pendingParticles;
    private static boolean hasSavedGame;
    private static int     gamesPlayed;
    private static int     gamesWon;
    private static int     gamesLost;
    private static int     hintsUsed;
    private static int     bombsUsed;
    private static int     shufflesUsed;
    private static int     bestChain;
    private static int     lastBonusLevel;
    private static int     lastChallengeLevel;
    private static int[]   gemTypeGoals;
    private static int[]   gemTypeCounts;
    private static int     totalMatches;
    private static int     totalGemsCleared;
    private static int     totalCombos;
    private static int     bestCombo;
    private static int     totalSpecials;
    private static int     totalHints;
    private static int     totalMoves;
    private static int     totalSwaps;
    private static int     totalShuffles;
    private static int     totalLines;
    private static int     totalCrosses;
    private static int     totalStars;
    private static int     totalColorBombs;
    private static int     totalTwists;
    private static int     totalBonuses;
    private static int     totalLevels;
    private static int     totalBombs;
    /**
     * Bit n set means award n is still to be shown; it is shifted right as awards are shown, and
     * awardId counts the shifts.
     */
    private static int     awardMask;
    private static int     awardId;
    private static String  awardText;
    private static AnimPlayer awardGlowPlayer;
    private static int[][] editorBoards;
    /**
     * 26 values per stored board: counters at 0..13, per-gem counts at 14..19 and per-gem goals at
     * 20..25.
     */
    private static int[][] editorParams;
    /**
     * Id of a queued message, or -1 when none is queued.
     */
    private static int     pendingMessage;
    private static AnimPlayer[] messagePlayers;
    private static int     messagePlayerCount;
    private static int     activeEffects;
    private static int     sessionScore;
    private static int     sessionBest;
    private static boolean vibrationEnabled;
    private static boolean tipsEnabled;
    private static Random  random;
    private static boolean soundEnabled;
    private static int     currentSound;
    /**
     * Stays -1 until set; the end of the sweep turns -1 into 1.
     */
    private static int     resultFlag;

    /**
     * Runs one frame of the end-of-board sweep, driven entirely by stateTimer. Frame 1 adds the
     * score to the arcade or classic total when the level was completed. From frame 2 on, cells
     * are marked from both ends toward the middle and cleared 18 frames later. Once the clearing
     * fronts cross, the timer jumps ahead so that frames 215 and 216 clear effects and switch to
     * state 50.
     */
    private static void updateBoardTransition()
    {
        if (++stateTimer == 1)
        {
            revealIndex = -1;
        }
        // Only frame 1 adds the score, so it is counted once per sweep even though this method
        // runs every frame.
        if (stateTimer == 1 && levelCompleted && arcadeMode)
        {
            arcadeScoreTotal += score;
        }
        else if (stateTimer == 1 && levelCompleted && !arcadeMode)
        {
            classicScoreTotal += score;
        }
        requestRepaint(true);
        if (stateTimer >= 2)
        {
            if (stateTimer < 100)
            {
                // Sweep the board from both ends, clearing cells a fixed delay behind
                int step = stateTimer - 2;
                int column = step % boardColumns;
                int row = step / boardColumns;
                // Cells use a row stride of 8 whatever boardColumns is; on an 8x8 board, step 9
                // gives column 1, row 1, cell 9, and the mirror cell is (8-1-1)*8 + 6 = 54.
                int cell = (row << 3) + column;
                int mirrorColumn = boardColumns - column - 1;
                int mirrorCell = (boardRows - row - 1 << 3) + mirrorColumn;
                // The marking fronts stop once they pass each other: on 8x8, step 31 marks cells
                // 31 and 32, while step 32 gives cell 32 with mirror 31 and marks nothing.
                if (cell <= mirrorCell)
                {
                    markCell(cell);
                    markCell(mirrorCell);
                    redrawCell(cell);
                    redrawCell(mirrorCell);
                }
                // Clearing trails marking by 18 frames, so each marked cell keeps its sprite for
                // 18 frames before its state and sprite are reset.
                int clearStep = stateTimer - 2 - 18;
                if (clearStep >= 0)
                {
                    int clearColumn = clearStep % boardColumns;
                    int clearRow = clearStep / boardColumns;
                    int clearCell = (clearRow << 3) + clearColumn;
                    int clearMirrorColumn = boardColumns - clearColumn - 1;
                    int clearMirrorCell = (boardRows - clearRow - 1 << 3) + clearMirrorColumn;
                    // The fronts have crossed once the mirror index drops below the forward index;
                    // on 8x8 this first happens at clearStep 32 (stateTimer 52), after every cell
                    // has been cleared.
                    if (clearMirrorCell < clearCell)
                    {
                        // A jump to 203 leaves 12 frames that only repaint before 215 is reached;
                        // gameType 7 jumps to 214 and reaches 215 on the next frame. Timer values
                        // from 100 to 214 match no branch.
                        if (gameType != 7)
                        {
                            stateTimer = 203;
                        }
                        else
                        {
                            stateTimer = 214;
                        }
                    }
                    else
                    {
                        cellState[clearCell] = 0;
                        cellState[clearMirrorCell] = 0;
                        cellSprites[clearCell] = -1;
                        cellSprites[clearMirrorCell] = -1;
                    }
                }
            }
            else if (stateTimer == 215)
            {
                if (levelCompleted)
                {
                    clearEffects();
                }
            }
            else if (stateTimer == 216)
            {
                stateTimer = 0;
                // A resultFlag still at -1 becomes 1 before state 50 is entered; any other value
                // passes through unchanged.
                if (resultFlag == -1)
                {
                    resultFlag = 1;
                }
                setState(50);
            }
        }
    }

    /**
     * Switches to state 7 and stops every sound, resetting currentSound to 0, before starting the
     * menu track, which plays only when sound is enabled.
     */
    private static void startMenuMusic()
    {
        setState(7);
        AnimPlayer.stopAllSounds();
        currentSound = 0;
        if (soundEnabled)
        {
            AnimPlayer.playSound(1, 8, 1, 100, 3);
        }
        needsRefresh = true;
        resetInput();
    }

    /**
     * Runs one frame of the bonus clear-out in two phases. While revealIndex is below 64, one
     * occupied cell is revealed every 40 ms. After that, at random intervals, the topmost gem of a
     * column is removed with an effect and particles while the progress value shrinks toward zero.
     * Once the board is empty, at least 1500 ms have passed and no effects are active, message 29
     * is queued, screen 6 is shown and progress is committed.
     */
    private static void updateBonusSequence()
    {
        eventClock += GameCanvasBase.frameTime;
        if (revealIndex == 0)
        {
            for (int cell = 0; cell < 64; cell++)
            {
                cellSprites[cell] = cells[cell];
                cellAnimFlags[cell] = 2;
            }
            endDelay = 0;
        }
        if (revealIndex >= 64)
        {
            // Several events can fire in one call when a long frame leaves eventClock well ahead
            // of nextEventTime.
            while (eventClock > nextEventTime)
            {
                int previousTime = nextEventTime;
                int roll = random.nextInt();
                if (roll < 0)
                {
                    roll = -roll;
                }
                // After the sign flip, roll % 60 is 0..59, so the next event comes 20 to 79 ms
                // later.
                nextEventTime = previousTime + (roll % 60 + 20);
                // Count the cells that still hold a gem
                int remaining = 0;
                int cell = 0;
                while (cell < 64)
                {
                    int kind = cells[cell] & 0xff;
                    cell++;
                    remaining = kind != 26 && kind != 25 && kind != 31 && kind != 32 ? remaining + 1 : remaining;
                }
                if (remaining > 0)
                {
                    // Events in the first 200 ms after the reveal only add to endDelay, which
                    // gives a pause before any gem is removed.
                    if (endDelay < 200)
                    {
                        endDelay += GameCanvasBase.frameTime;
                        continue;
                    }
                    bonusActive = true;
                    // The value is computed only while it is negative, so once per sequence, as a
                    // percentage shifted left by 8; for example, 15 of 20 targets cleared gives 75
                    // * 256 = 19200.
                    if (progressPercent < 0)
                    {
                        int percent;
                        if (clearMode)
                        {
                            percent = (targetTotal - targetsRemaining) * 100 / targetTotal << 8;
                        }
                        else if (collectMode)
                        {
                            int total;
                            // In collect mode, the total is the number of leading collectibles
                            // whose high byte is non-zero, at most 15.
                            for (total = 0; total < 15 && collectibles[total] >> 8 != 0; total++)
                            {
                            }
                            percent = collectedCount * 100 / total << 8;
                        }
                        else if (objectiveMode)
                        {
                            int completed = 0;
                            int active = 0;
                            for (int slot = 0; slot < 5; slot++)
                            {
                                if (objectiveIds[slot] != -1)
                                {
                                    active++;
                                    if (objectiveDone[slot] == 1)
                                    {
                                        completed++;
                                    }
                                }
                            }
                            percent = completed * 100 / active << 8;
                        }
                        else if (goalType == 2)
                        {
                            percent = (secondaryTotal - secondaryRemaining) * 100 / secondaryTotal << 8;
                        }
                        else
                        {
                            percent = score * 100 / scoreGoal << 8;
                            // Score mode is capped at 100 * 256, since the score can pass the
                            // goal.
                            if (percent >= 25600)
                            {
                                percent = 25600;
                            }
                        }
                        progressPercent = percent;
                    }
                    // Scaling by (remaining - 1) / remaining makes the value fall in equal steps
                    // and reach zero with the last gem: 19200 with 4 gems left goes to 14400,
                    // 9600, 4800 and then 0.
                    progressPercent = progressPercent * (remaining - 1) / remaining;
                    int spawnRoll = random.nextInt();
                    if (spawnRoll < 0)
                    {
                        spawnRoll = -spawnRoll;
                    }
                    int start = spawnRoll % 64;
                    int kind = cells[start] & 0xff;
                    int target;
                    if (kind == 26 || kind == 25 || kind == 31 || kind == 32)
                    {
                        // Walk forward to the next occupied cell
                        target = start;
                        do
                        {
                            target++;
                            // Masking with 0x3f wraps the walk from cell 63 back to 0; it ends at
                            // start if it finds no occupied cell.
                            target &= 0x3f;
                            kind = cells[target] & 0xff;
                        } while (target != start && (kind == 26 || kind == 25 || kind == 31 || kind == 32));
                    }
                    else
                    {
                        target = start;
                    }
                    // Row 0 has no cell above it, so the climb runs only when the target lies
                    // below the top row.
                    if (target >= 8)
                    {
                        // Climb up to the topmost gem of the column
                        int above = cells[target - 8] & 0xff;
                        while (target >= 8 && above != 25 && above != 26 && above != 31 && above != 32)
                        {
                            target -= 8;
                            kind = cells[target] & 0xff;
                            if (target >= 8)
                            {
                                above = cells[target - 8] & 0xff;
                            }
                        }
                    }
                    // Cells are 60 pixels square and the effect is centred in the cell: target 19
                    // is column 3, row 2, giving x = boardX + 210 and y = boardY + 150.
                    int column = target & 7;
                    int row = target / 8;
                    int x = column * 60 + boardX + 30;
                    int y = boardY + row * 60 + 30;
                    spawnEffect(4, x, y, kind, 0, -1, -1);
                    if (kind < 6)
                    {
                        int delayRoll = random.nextInt();
                        if (delayRoll < 0)
                        {
                            delayRoll = -delayRoll;
                        }
                        // The particles start after a random delay of 0 to 19.
                        int delay = delayRoll % 20;
                        spawnParticles(particleSprite, x, y, 0, 1, true, delay, 6);
                    }
                    else
                    {
                        Sprite sprite = particleSprite;
                        int delayRoll = random.nextInt();
                        if (delayRoll < 0)
                        {
                            delayRoll = -delayRoll;
                        }
                        spawnParticles(sprite, x, y, 0, 1, true, delayRoll % 20, 6);
                    }
                    // Kind 25 marks the cell as empty, so later counts and picks skip it; its
                    // marks and locks are cleared with it.
                    cells[target] = 25;
                    cellMarks[target] = 0;
                    cellLocks[target] = 0;
                    // After the last gem, endDelay restarts so the 1500 ms wait below is measured
                    // from the moment the board became empty.
                    if (remaining == 1)
                    {
                        endDelay = 0;
                    }
                    continue;
                }
                // While the board is empty, marks are cleared and endDelay grows; the return
                // leaves the event loop, so it grows once per call.
                if (endDelay < 1500)
                {
                    for (int index = 0; index < 64; index++)
                    {
                        cellMarks[index] = 0;
                    }
                    endDelay += GameCanvasBase.frameTime;
                    return;
                }
                // The level moves on only after every active effect has finished.
                if (activeEffects == 0)
                {
                    queueMessage(29);
                    goToScreen(6);
                    commitProgress();
                    return;
                }
            }
            return;
        }
        // Reveal the board one occupied cell at a time
        while (eventClock > nextEventTime)
        {
            // Reveal events are a fixed 40 ms apart.
            nextEventTime += 40;
            // Cells of kind 25 or 26 are skipped without using up an event, so each event reveals
            // an occupied cell.
            while (revealIndex < 64 && (cells[revealIndex] == 25 || cells[revealIndex] == 26))
            {
                revealIndex++;
            }
            if (revealIndex < 64)
            {
                cellSprites[revealIndex] = cells[revealIndex];
                cellAnimFlags[revealIndex] = 2;
                cellRevealed[revealIndex] = 1;
            }
            // revealIndex moves on even past the last cell, and reaching 64 ends the reveal phase.
            revealIndex++;
        }
    }

    /**
     * Chooses what follows the result screens, in priority order: unlocks not yet shown (state 9),
     * then any set award bits, then the exit. In arcade mode the exit is returnToArcadeMenu;
     * otherwise it is screen 13 when fromMap is set and screen 18 when it is not. showingAwards is
     * cleared only on the exit paths.
     */
    private static void nextAwardOrExit()
    {
        if (unlockShown != unlockCount)
        {
            setState(9);
            // Every repaint bit is set and unlockTimer restarts, so the first unlock is drawn
            // fully and timed from zero.
            repaintMask = -1;
            repaintLayers = -1;
            unlockTimer = 0;
            requestRepaint(true);
            openOverlay(11);
        }
        else if (arcadeMode)
        {
            if (awardMask > 0)
            {
                showAwards();
            }
            else
            {
                showingAwards = false;
                returnToArcadeMenu();
            }
        }
        else if (awardMask > 0)
        {
            showAwards();
        }
        else if (fromMap)
        {
            showingAwards = false;
            goToScreen(13);
        }
        else
        {
            showingAwards = false;
            goToScreen(18);
        }
    }

    /**
     * Advances the result screen and forces a repaint every frame. It moves on only when the
     * result animation is done, at least 10 frames have passed and a release is latched this
     * frame. computeUnlocks then decides whether the reward screen (state 52) comes before
     * nextAwardOrExit.
     */
    private static void updateResultScreen()
    {
        stateTimer++;
        repaintMask = -1;
        updateResultAnimation();
        if (isResultAnimationDone() && stateTimer >= 10 && pointerState == 2)
        {
            computeUnlocks();
            if (unlockedIndex >= 0)
            {
                setState(52);
                repaintMask = -1;
                repaintLayers = -1;
                // The reward is granted as the unlock's value together with rewardPoints minus
                // that value.
                grantReward(getRewardValue(unlockedIndex), rewardPoints - getRewardValue(unlockedIndex));
                openOverlay(11);
            }
            else
            {
                nextAwardOrExit();
            }
        }
    }

    /**
     * Uses the same gate as the result screen (animation finished, 10 frames, a release); a
     * repaint is requested only while it waits.
     */
    private static void updateRewardScreen()
    {
        stateTimer++;
        updateResultAnimation();
        if (isResultAnimationDone() && stateTimer >= 10 && pointerState == 2)
        {
            nextAwardOrExit();
        }
        else
        {
            repaintMask = -1;
        }
    }

    /**
     * Shows pending unlocks one after another. Each needs at least 1000 ms of accumulated frame
     * time and then a release before unlockShown moves on. When unlockShown reaches unlockCount,
     * nextAwardOrExit skips its unlock branch and goes on to the awards or the exit.
     */
    private static void updateUnlockScreen()
    {
        stateTimer++;
        // unlockTimer keeps growing past 1000 until the release comes, and it restarts for each
        // new unlock.
        if ((unlockTimer += GameCanvasBase.frameTime) >= 1000 && pointerState == 2)
        {
            if (++unlockShown != unlockCount)
            {
                unlockTimer = 0;
                repaintLayers = -1;
            }
            else
            {
                nextAwardOrExit();
            }
        }
        else
        {
            repaintMask = -1;
        }
    }

    /**
     * Enters the award screen (state 21) at the lowest set bit of awardMask, with awardId holding
     * that bit's position; a mask of 0b1100 shifts twice, leaving awardId 2 and text index 255.
     * Both callers check awardMask > 0 first, so the loop stops on a set bit.
     */
    private static void showAwards()
    {
        setState(21);
        startAwardAnimation();
        awardId = 0;
        // Skip to the first award bit that is set
        while (awardMask > 0 && (awardMask & 1) == 0)
        {
            awardMask >>= 1;
            awardId++;
        }
        updateAwardText();
        repaintMask = -1;
        repaintLayers = -1;
        openOverlay(11);
    }

    /**
     * Runs one award frame: animation 0 plays once and then gives way to looping animation 1, and
     * the glow starts after a 10-frame delay. A release after 10 frames moves to the next set bit
     * of awardMask. When no bit is left, it goes to screen 13 if fromMap is set, else to the
     * arcade menu in arcade mode, else to screen 18.
     */
    private static void updateAwardScreen()
    {
        stateTimer++;
        if (awardPlayer.animIndex == 0 && awardPlayer.isAnimOver())
        {
            awardPlayer.setAnim(1, 1);
        }
        awardPlayer.update(GameCanvasBase.frameTime);
        // glowDelay counts from 10 down to 0 and then to -1, so the glow animation is started on
        // exactly one frame.
        if (glowDelay >= 0)
        {
            glowDelay--;
        }
        if (glowDelay == 0)
        {
            awardGlowPlayer.setAnim(1, 1);
        }
        awardGlowPlayer.update(GameCanvasBase.frameTime);
        if (stateTimer >= 10 && pointerState == 2)
        {
            // With mask 0b101 on award 0, one release shifts the mask to 0b1 and shows award 2;
            // the next release shifts it to 0 with awardId 3, which is then restored to 2.
            int previousAward = awardId;
            awardMask >>= 1;
            awardId++;
            while (awardMask > 0 && (awardMask & 1) == 0)
            {
                awardMask >>= 1;
                awardId++;
            }
            if (awardMask == 0)
            {
                // Restoring the last shown id keeps awardId matching awardText when the screen is
                // left.
                awardId = previousAward;
                // This exit tests fromMap before arcadeMode, the reverse of the order used in
                // nextAwardOrExit.
                if (fromMap)
                {
                    goToScreen(13);
                }
                else if (arcadeMode)
                {
                    returnToArcadeMenu();
                }
                else
                {
                    goToScreen(18);
                }
            }
            else
            {
                startAwardAnimation();
                updateAwardText();
                repaintLayers = -1;
            }
        }
        else
        {
            repaintMask = -1;
        }
    }

    private static void updateAwardText()
    {
        // Award texts sit at consecutive indices from 253, so award n reads texts[253 + n].
        int textIndex = awardId + 253;
        awardText = texts[textIndex];
    }

    /**
     * Both players draw from sprites[5]. The glow is set to animation -1 and only gets animation 1
     * when glowDelay, set here to 10 frames, reaches 0 in updateAwardScreen.
     */
    private static void startAwardAnimation()
    {
        awardPlayer.setSprite(sprites[5]);
        awardPlayer.setAnim(0, 1);
        glowDelay = 10;
        awardGlowPlayer.setSprite(sprites[5]);
        awardGlowPlayer.setAnim(-1, 1);
    }

    /**
     * Acts only for gameType 4: key bit 2 steps to the previous stored board and bit 8 to the
     * next, bounded by 0 and editorLevelMax, with levelNumber moving in step. The chosen board's
     * 64 cells and 26 parameters are copied into the live counters, and then the board is rebuilt
     * and reloaded.
     */
    private static void handleEditorLevelKeys()
    {
        if (gameType == 4)
        {
            // Bit 2 takes priority when both bits are pressed; at index 0 it returns without
            // trying bit 8.
            if ((keysPressed & 2) != 0)
            {
                if (editorLevelIndex <= 0)
                {
                    return;
                }
                levelNumber--;
                editorLevelIndex--;
            }
            else
            {
                if ((keysPressed & 8) == 0 || editorLevelIndex == editorLevelMax)
                {
                    return;
                }
                levelNumber++;
                editorLevelIndex++;
            }
            for (int cell = 0; cell < 64; cell++)
            {
                cells[cell] = editorBoards[editorLevelIndex][cell];
            }
            totalGemsCleared = editorParams[editorLevelIndex][0];
            totalMoves = editorParams[editorLevelIndex][1];
            totalSwaps = editorParams[editorLevelIndex][2];
            totalCombos = editorParams[editorLevelIndex][3];
            totalSpecials = editorParams[editorLevelIndex][4];
            totalLines = editorParams[editorLevelIndex][5];
            totalStars = editorParams[editorLevelIndex][6];
            totalColorBombs = editorParams[editorLevelIndex][7];
            totalTwists = editorParams[editorLevelIndex][8];
            totalChains = editorParams[editorLevelIndex][9];
            totalCrosses = editorParams[editorLevelIndex][10];
            totalRows = editorParams[editorLevelIndex][11];
            totalColumns = editorParams[editorLevelIndex][12];
            totalBlocks = editorParams[editorLevelIndex][13];
            for (int gemType = 0; gemType < 6; gemType++)
            {
                gemTypeCounts[gemType] = editorParams[editorLevelIndex][gemType + 14];
                gemTypeGoals[gemType] = editorParams[editorLevelIndex][gemType + 20];
            }
            // Timer and substate restart so the newly loaded board begins its state from frame 0.
            stateTimer = 0;
            subState = 0;
            rebuildBoard();
            loadEditorLevel(levelStore);
        }
    }

    private static boolean hasPendingMessage()
    {
        return pendingMessage != -1;
    }

    /**
     * Drops the message players and resets the pooled effect players, then zeroes both counts; the
     * counts are zeroed last because the loops use them as bounds. Particles are cleared only when
     * some are pending.
     */
    private static void clearEffects()
    {
        for (int index = 0; index < messagePlayerCount; index++)
        {
            messagePlayers[index] = null;
        }
        for (int index = 0; index < effectPlayerCount; index++)
        {
            effectPlayers[index].reset();
        }
        activeEffects = 0;
        if (pendingParticles > 0)
        {
            clearParticles();
        }
        messagePlayerCount = 0;
        effectPlayerCount = 0;
    }

    /**
     * Restores every saved statistic and unlock to its starting value. Counters go to 0, the
     * per-level byte arrays are replaced by fresh zeroed 15-entry arrays, the scores and flags of
     * all 120 levels are cleared, only world 0 is left unlocked and a default five-entry
     * high-score table is written.
     */
    private static void resetProgress()
    {
        for (int index = 0; index < 32; index++)
        {
            optionFlags[index] = 0;
        }
        for (int index = 0; index < 6; index++)
        {
            gemTypeCounts[index] = 0;
        }
        rewardPoints = 0;
        rewardSpent = 0;
        totalMatches = 0;
        totalGemsCleared = 0;
        totalCombos = 0;
        bestCombo = 0;
        totalSpecials = 0;
        totalHints = 0;
        totalMoves = 0;
        totalSwaps = 0;
        totalShuffles = 0;
        totalBombs = 0;
        totalLines = 0;
        totalCrosses = 0;
        totalStars = 0;
        totalColorBombs = 0;
        totalTwists = 0;
        totalBonuses = 0;
        totalLevels = 0;
        arcadeScoreTotal = 0;
        classicScoreTotal = 0;
        sessionScore = 0;
        sessionBest = 0;
        currentLevel = 1;
        gamesPlayed = 0;
        gamesWon = 0;
        gamesLost = 0;
        hintsUsed = 0;
        bombsUsed = 0;
        shufflesUsed = 0;
        bestChain = 0;
        totalPlayTime = 0L;
        // The clock is read once, so every default date is derived from the same moment.
        long time = new Date().getTime();
        // Default high-score table, entries one day apart
        for (int rank = 0; rank < 5; rank++)
        {
            // Default scores fall by 1000 per rank: 5000, 4000, 3000, 2000, 1000.
            highScores[rank] = 5000 - rank * 1000;
            highScoreDates[rank] = new Date(time);
            // Rank r is dated r days plus one minute before now; rank 2 is now minus 172,860,000
            // ms, and the int product peaks at 345,600,000 for rank 4, inside int range.
            highScoreDates[rank].setTime(time - (rank * 24 * 60 * 60 * 1000 + 60000));
        }
        for (int level = 0; level < 120; level++)
        {
            for (int slot = 0; slot < 3; slot++)
            {
                levelScores[level][slot] = 0;
            }
        }
        for (int pack = 0; pack < levelPackCount; pack++)
        {
            levelPackUnlocked[pack] = 0;
        }
        levelStars = new byte[15];
        for (int index = 0; index < 15; index++)
        {
            levelStars[index] = 0;
        }
        levelMedals = new byte[15];
        for (int index = 0; index < 15; index++)
        {
            levelMedals[index] = 0;
        }
        levelFlags = new byte[15];
        for (int index = 0; index < 15; index++)
        {
            levelFlags[index] = 0;
        }
        lastBonusLevel = -1;
        bonusLevels = new byte[15];
        for (int index = 0; index < 15; index++)
        {
            bonusLevels[index] = 0;
        }
        lastChallengeLevel = -1;
        challengeLevels = new byte[15];
        for (int index = 0; index < 15; index++)
        {
            challengeLevels[index] = 0;
        }
        coins = 0;
        coinsSpent = 0;
        achievementCount = 0;
        achievementFlags = 0;
        unlockedModes[0] = 1;
        hasSavedGame = false;
        vibrationEnabled = true;
        tipsEnabled = true;
        lastPlayedLevel = 0;
        for (int level = 0; level < 120; level++)
        {
            levelStarFlags[level] = 0;
            levelPlayedFlags[level] = 0;
        }
        for (int world = 0; world < 12; world++)
        {
            unlockedWorlds[world] = 0;
        }
        // World 0 is set after the clearing loop, so it is the one world left unlocked.
        unlockedWorlds[0] = 1;
        for (int mode = 0; mode < 12; mode++)
        {
            unlockedModes[mode] = 0;
        }
    }

    private static void stopSounds()
    {
        AnimPlayer.stopAllSounds();
        currentSound = 0;
    }

    /**
     * Latches input once per call. Pending key presses and releases become keysHeld, and
     * keysPressed gets the bits newly down this frame. The pending pointer event becomes
     * pointerState and the coordinates, is then consumed by setting pointerEvent to -1, and
     * pointerClock advances by the frame time.
     */
    private static void updateInput()
    {
        // inputCooldown counts down by one per call and stops at 0.
        if (inputCooldown > 0)
        {
            inputCooldown--;
        }
        keysHeld = (keysHeld &= ~keysReleasedPending) | keysPressedPending;
        // A key pressed and released within one frame stays held for this frame; its release bit
        // is kept so the next call drops it, and keysPressed still sees the press.
        keysReleasedPending &= keysPressedPending;
        keysPressedPending = 0;
        // With keysPrevious 0b0010 and keysHeld 0b0110, keysPressed is 0b0100.
        keysPressed = keysHeld & ~keysPrevious;
        keysPrevious = keysHeld;
        switch (pointerEvent)
        {
            case 0:
                pointerState = 0;
                pointerX = pendingPointerX;
                pointerY = pendingPointerY;
                break;
            case 1:
                pointerState = 1;
                pointerX = pendingPointerX;
                pointerY = pendingPointerY;
                pointerDragX = pendingDragX;
                pointerDragY = pendingDragY;
                // A new press clears doubleTap, so the flag lasts from a release until the next
                // press.
                doubleTap = false;
                break;
            case 2:
                pointerState = 2;
                pointerX = pendingPointerX;
                pointerY = pendingPointerY;
                pointerDragX = pendingDragX;
                pointerDragY = pendingDragY;
                pointerReleaseTime = pointerClock;
                // A second release within 300 ms counts as a double tap
                if (lastTapTime != 0 && doubleTapEnabled && lastTapTime + 300 > pointerClock)
                {
                    doubleTap = true;
                }
                break;
            default:
                break;
        }
        pointerEvent = -1;
        pointerClock += GameCanvasBase.frameTime;
    }

    // Reads a little-endian 32-bit value
    private static int readInt(byte[] data, int offset)
    {
        // Needs four bytes from offset: bytes 01 02 00 00 give 0x0201 = 513, and a last byte of
        // 0x80 or more gives a negative int.
        int pos = offset + 1;
        int low = data[offset] & 0xff;
        int next = pos + 1;
        return (data[pos] & 0xff) << 8 | low | (data[next] & 0xff) << 16 | (data[next + 1] & 0xff) << 24;
    }

    /**
     * Delegates to loadSpriteResource, passing cacheImages and keepData through and fixed values
     * for the other arguments.
     */
    private static Sprite loadSprite(int resourceId, int palette, boolean cacheImages, boolean keepData)
    {
        return loadSpriteResource(resourceId, -1, 0, 0, cacheImages, keepData, false, true);
    }

    /**
     * For file indices first to last - 1, opens resource "/" + (6 + index), so index 0 opens "/6"
     * and index 2 opens "/8", and walks its chunks. The last kind tag met (8, 9, 10, or 2 with
     * value 2) sets fileKinds. A tag-17 chunk gives the pack id stored in fileIds, and packToFile
     * maps that id back to the file index.
     */
    private static void scanLevelFiles(int first, int last)
    {
        for (int index = first; index < last; index++)
        {
            fileIds[index] = -1;
        }
        // Every pack mapping is reset, not only those in the scanned range, so a pack not found in
        // this scan maps to -1.
        for (int pack = 0; pack < levelPackCount; pack++)
        {
            packToFile[pack] = -1;
        }
        // From here on, first itself serves as the loop counter.
        for (; first < last; first++)
        {
            resourcePath = "/6";
            char lastDigit = "/6".charAt(resourcePath.length() - 1);
            GameCanvasBase.openResource(resourcePath = new StringBuffer().append("/").append(Integer.toString(Character.digit(lastDigit, 10) + first))
                    .toString());
            byte[] data = GameCanvasBase.readResource(0);
            int kind = 0;
            int pos = 0;
            while (pos < data.length)
            {
                short tag = GameCanvasBase.readShort(data, pos);
                if (tag == 8)
                {
                    kind = 1;
                }
                else if (tag == 9)
                {
                    kind = 3;
                }
                else if (tag == 10)
                {
                    kind = 4;
                }
                else if (tag == 2 && (byte) GameCanvasBase.readShort(data, pos + 10) == 2)
                {
                    kind = 2;
                }
                if (tag != 17)
                {
                    // Skip the chunk header and its body
                    pos += 8;
                    // A chunk is an 8-byte header, then a 16-bit length, then that many more
                    // 16-bit values; a length of 3 skips 8 more bytes, 16 from the chunk start.
                    pos += GameCanvasBase.readShort(data, pos) + 1 << 1;
                    continue;
                }
                byte[] ids = fileIds;
                // The pack id sits 10 bytes into the tag-17 chunk, and scanning stops there, so
                // later chunks never change the kind.
                pos += 10;
                ids[first] = (byte) GameCanvasBase.readShort(data, pos);
                packToFile[fileIds[first]] = (short) first;
                break;
            }
            fileKinds[first] = (byte) kind;
            GameCanvasBase.closeResource();
        }
    }

    /**
     * Prepares popup id for drawing: wraps its text to wrapWidth, places it around centerY, sets
     * up an optional icon and extra text, and builds popupHeight. For 3 wrapped lines at 20 px
     * with a 40 px icon: 60, then 60 + 40 + 20 = 120, plus 40 of padding, plus 20 more on any
     * screen but 17, giving 180.
     */
    private static void openPopup(int id, int centerY, int wrapWidth)
    {
        popupCenterY = centerY;
        popupId = id;
        int textIndex = popupDefs[id][0];
        popupText = texts[textIndex];
        popupLineHeight = fonts[0].getLineHeight();
        fonts[0].measureString(popupText, null);
        // wrapInfo[0] is used as the number of wrapped lines.
        popupHeight = (wrapInfo = fonts[0].wrapText(popupText, wrapWidth, false))[0] * fonts[0].getLineHeight();
        boolean hasExtraText = popupDefs[id][4] != -1;
        // popupTop is worked out from the text height alone, before the icon and padding are added
        // to popupHeight.
        popupTop = layoutPopup(popupCenterY - (popupHeight >> 1), popupHeight, hasExtraText, popupStyle);
        if ((popupSpriteId = popupDefs[id][1]) != -1)
        {
            if (popupDefs[id][2] != -1)
            {
                sprites[popupSpriteId].getFrameRect(rect, popupDefs[id][2], 0, 0, 0, false);
            }
            else if (popupDefs[id][3] != -1)
            {
                sprites[popupSpriteId].getAnimFrameRect(rect, popupDefs[id][3], 0, 0, 0, 0);
            }
            // The player is created on first use and reused for later popups.
            if (popupPlayer == null)
            {
                popupPlayer = new AnimPlayer();
            }
            // The icon is animated when the definition names an animation or the sprite is one of
            // 37 to 43; those sprites play animation 1 of sprites[46] in place of their own frame.
            if (popupDefs[id][3] == -1 && popupSpriteId != 37 && popupSpriteId != 39 && popupSpriteId != 40 && popupSpriteId != 38 && popupSpriteId != 41 && popupSpriteId != 42 && popupSpriteId != 43)
            {
                if (popupPlayer != null)
                {
                    popupPlayer.reset();
                }
            }
            else
            {
                popupPlayer.reset();
                if (popupDefs[id][3] != -1)
                {
                    popupPlayer.setSprite(sprites[popupSpriteId]);
                    popupPlayer.setAnim(popupDefs[id][3], -1);
                    sprites[popupSpriteId].getAnimFrameRect(rect, popupDefs[id][3], 0, 0, 0, 0);
                }
                else
                {
                    popupPlayer.setSprite(sprites[46]);
                    popupPlayer.setAnim(1, -1);
                    sprites[46].getAnimFrameRect(rect, 1, 0, 0, 0, 0);
                }
            }
            popupIconHeight = rect[3] - rect[1];
            // One extra line height separates the icon from the text.
            popupHeight = (popupHeight += popupIconHeight) + popupLineHeight;
        }
        if (popupDefs[id][4] != -1)
        {
            int extraIndex = popupDefs[id][4];
            popupExtraText = texts[extraIndex];
        }
        else
        {
            popupExtraText = null;
        }
        // Two lines of padding are always added, and a third on every screen except 17.
        popupHeight += popupLineHeight * 2;
        if (currentScreen != 17)
        {
            popupHeight += popupLineHeight;
        }
    }

    /**
     * Stores value narrowed to a short, so 70000 is stored as 4464; levelData starts null and must
     * be allocated before this is called.
     */
    private static void setLevelData(int layer, int row, int column, int value)
    {
        levelData[layer][row][column] = (short) value;
    }
}
