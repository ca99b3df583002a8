/*
 * Drives every screen of the game from one dispatcher: decompressData switches first on
 * screenMode, the current screen, and then on msgId, so each screen answers the same small set of
 * messages. Message 0 runs a screen's setup, 1 its per-frame logic (usually opened by updateInput
 * and tickTimers and closed by endTouch), 2 its drawing into backGraphics2 or the cached
 * mainImage, 3 calls checkReady, 4 resetScreen and 5 processInput. All state lives in static
 * fields shared by every screen, so values set during one screen's setup, such as levelIndex,
 * cityIndex, multiplier or effectPending, are read by later screens and later frames. During play
 * a second level of state, gameMode4 with its frame counter animFrame4, picks the board phase each
 * frame.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import javax.microedition.androidwrapper.y;
import javax.microedition.androidwrapper.z;

public final class GameBoard extends GameEngine {
    private static int pendingCount;
    private static int savedOffset;
    private static int menuTarget;
    private static int menuPosition;
    private static long lastFrameTime;
    private static int activeLayer;
    private static z mainImage;
    private static y mainGraphics;
    private static y backGraphics2;
    private static boolean paused4;
    private static String statusText;
    private static int statusFlags;
    private static int bonusCount;
    private static z fontTop;
    private static z fontBottom;
    private static int dropCount;
    private static SoundMixer cursorSprite;
    private static int bonusTimer;
    private static int bonusLevel;
    private static int cellBonus2;
    /**
     * City-screen selection from the previous frame, compared with multiplier to notice when the
     * player moved to another entry.
     */
    private static int lastCellIndex;
    private static String tipText;
    private static boolean showTip;
    private static String levelTitle;
    private static int barWidth;
    private static int barLeft;
    private static int barRight;
    private static int barSpeed;
    private static boolean menuClosing;
    private static int iconIndex;
    private static short[] glyphWidths;
    private static int animStep2;
    private static int animLimit;
    private static int panelX;
    private static int boardX;
    private static int hintOffset;
    private static int boardY;
    private static int charOffset;
    private static int cursorValue;
    private static int animCounter;
    private static int headerHeight;
    private static int bottomBarHeight;
    private static int contentHeight;
    private static int barShift;
    private static boolean adsDisabled;
    private static boolean finished;
    private static SoundMixer activeFont;
    /**
     * Distance by which the HUD slots start displaced in phase 53; it shrinks to 9/10 each frame
     * until integer division brings it to 0.
     */
    private static int hudIntroDistance;
    private static int hudSlotA;
    private static int hudSlotB;
    private static int hudSlotC;
    private static int hudSlotD;
    private static int hudSlotE;
    private static int hudSlotF;
    private static int animFrame3;
    private static int eventTimer;
    private static int panelMessageX;
    private static int panelMessageY;
    private static int savedFlagA;
    private static int savedFlagB;
    private static int messageX;
    private static int messageY;
    private static int loadStepCount;
    private static int entryCount;
    private static int historyCount;
    private static short[][] tutorialTable;
    private static short[][] actionTable;
    private static boolean storyMode;
    private static int cityIndex;
    private static int levelIndex;
    private static int levelIndex2;
    private static short gameMode3;
    private static int timeUpCounter;
    private static int selectedItem;
    private static int introDelay;
    /**
     * Board phase during play (screenMode 2); the update switch runs one branch per frame from it,
     * and phases such as 10, 12, 15 and 16 go back to 0 or to returnState when their animation
     * ends.
     */
    private static int gameMode4;
    private static int lastPlayState;
    /**
     * Phase written back into gameMode4 by phases 12 and 16 when they finish.
     */
    private static int returnState;
    /**
     * Frame counter for the current play phase; phases set it to 0 when they hand over, and phase
     * 6 jumps it to 203 or 214 to reach its final steps sooner.
     */
    private static int animFrame4;
    private static int idleCount;
    private static int gameMode5;
    private static boolean gameOver;
    /**
     * Counts play frames up to 14; each wrap adds one to bestScore2 and, unless hintActive, takes
     * one from penaltyCount.
     */
    private static int animFrameA;
    private static int animFrameB;
    /**
     * Frames between penaltyCount decrements while hintActive; recomputed after each decrement as
     * 14 minus one per 60 ticks of bestScore2 past timeBaseSeconds, never below 1.
     */
    private static int secondInterval;
    /**
     * Countdown clamped at 0 by the play timer; when it is 0 in phases 0, 1, 47, 48 or 49 and the
     * game is not over, exitGame runs for gameMode5 values 0, 1, 2, 3, 5 and 7.
     */
    private static int penaltyCount;
    private static boolean hintActive;
    private static int counter;
    private static int startCell;
    private static int cursorRow2;
    private static int cellsCleared;
    private static int timeBaseSeconds;
    private static int expTimer;
    private static int touchPhase;
    private static boolean hasMenu;
    private static int buttonMask;
    private static int inputAlt;
    /**
     * Index of the highlighted entry on the world map and city screens; updateScroll may change
     * it, and both screens rebuild their cached panel when it differs from the previous frame.
     */
    private static int multiplier;
    private static boolean showOverlay;
    private static int highlightX;
    private static int effectPending;
    private static SoundMixer[] fonts;
    private static int distanceTravelled;
    private static int currentLevel3;
    private static int startMinutes;
    private static int expLevel;
    private static SoundMixer[] sprites;
    /**
     * Read at setup time by several screens to choose a path, for example 6 restores the saved
     * board and 17 resumes instead of rebuilding; decompressData only reads it.
     */
    private static int subState;
    /**
     * Selects which case of decompressData handles each message.
     */
    private static int screenMode;
    /**
     * When set, the map or city update leaves the screen through mapKey and clears it; the map
     * also clears initialized2 at the same moment.
     */
    private static boolean exitRequested2 = false;
    private static boolean initialized2 = false;
    /**
     * Consumed by the map and city updates: 3 or 10 becomes the previous-entry touch 65537 and 12
     * the next-entry touch 65538, after which it is cleared to 0.
     */
    private static int counter3 = 0;
    private static short[][][] levelData = null;
    /**
     * Indexed by itemTypes[levelIndex] + 1 when the level loading screen draws its background, so
     * it needs an entry one past each item type used there.
     */
    private static SoundMixer[] tileSprites = null;
    private static int delayTicks = 40;
    private static boolean isFirstRun = false;
    private static int[] layerOffsets;
    private static int layerCount;
    private static int scrollX;
    private static int scrollY;
    private static int scrollMinX;
    private static int scrollMaxX;
    private static int scrollMinY;
    private static int scrollMaxY;
    private static int touchStartX;
    private static int touchStartY;
    private static int touchLastX;
    private static int touchLastY;
    private static int popupTimer;
    private static int animFrame;
    private static int popupState;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static long logoStartTime;
    private static long logoCurrentTime;
    private static int animStep;
    private static int lastTutorialStep;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectFrame;
    private static int[] effectType;
    private static int[] effectTimer;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] particleVelY;
    private static int particleCount;
    private static int comboCount;
    private static int comboTimer;
    private static int bonusScore;
    private static int countQ;
    private static int bestScore;
    private static int[] itemTypes;
    private static int[] barWidthPercents;
    private static int[][] scoreTable;
    private static int[] scoreDigits;
    private static boolean isPaused;
    private static short[] cellShorts;
    private static int helpPage;
    private static Animator mainDialog;
    private static String headerText;
    private static boolean menuActive;
    private static boolean tutorialVisible;
    private static byte[] byteTable;
    private static boolean isWaiting;
    /**
     * Decremented once per play frame while not negative, so it settles at -1 rather than running
     * further down.
     */
    private static int cooldown;
    private static boolean hideTitleOption;
    private static boolean inGame;
    private static boolean cancelPathPending;
    private static boolean dragging;
    private static int languageId;
    private static boolean adsFlag;
    private static boolean adsReady;
    private static int selectedMenu;
    /**
     * Entry 0 names the title string of the screen-6 message box; -1 means the box is drawn
     * without a title.
     */
    private static int[] messageTextIds;
    private static int currentScreen;
    /**
     * Layer handed to setMenuLayer whenever screen 6 is entered.
     */
    private static int nextScreen;
    /**
     * Passed to drawBar while a loading screen shows; the value -2 also makes screen 5 blink
     * string 77.
     */
    private static int loadProgress;
    private static boolean loadDone;
    private static int[][] entries;
    private static int[][] gridB;
    private static int bonusCount2;
    private static int[] fieldBuffer;
    private static byte[] dirtyFlags;
    /**
     * Backup copies restored into entries and gridB when play is entered with subState 6; the copy
     * loops need them to be at least 225 by 21 and 128 by 21.
     */
    private static int[][] backupTileGrid;
    private static int[][] backupTileGridSmall;
    private static int backupCursor;
    private static int[] backupScratch;
    private static byte[] backupBytes;
    /**
     * Three values per stage at cellIndex * 3, + 1 and + 2, where cellIndex is levelIndex * 10 +
     * multiplier; the city panel prints the first through formatLabel and the other two as "x N".
     */
    private static int[] bestScores;
    private static byte[] cellFlags2;
    /**
     * Per-stage rating id, or -1 when the stage has none, in which case both rating regions of the
     * city panel are hidden.
     */
    private static byte[] spriteDataC;
    /**
     * Set to 3 for the map entry the player enters.
     */
    private static byte[] reachMask;
    private static int bonusCoins;
    private static int finalChecksum;
    /**
     * Per-stage flag indexed by levelIndex * 10 + multiplier; zero keeps the city screen from
     * opening the stage and, for entries 7 and up, shows the tip text.
     */
    private static byte[] cellRevealed;
    /**
     * Per-stage medal value m; 0 shows frame 0 with string 156, any other value shows frame m with
     * string 156 + m, since the code uses m - 1 + 157.
     */
    private static byte[] bestMedals;
    private static boolean endlessMode;
    private static byte[] tutorialShown;
    private static int tutorialCount;
    private static int[] colOffsets2;
    private static int[] rowOffsets;
    private static int boardCols;
    private static int rows;
    private static int[] cellDirty;
    private static int[] entityVelY;
    private static byte[] cellTypes;
    private static Animator animator;
    private static int activeTutorial;
    private static int currentLevel2;
    /**
     * The first play frame that finds it set calls applySoundSettings(false) once and clears it.
     */
    private static boolean inTransition;
    private static boolean swapDone;
    private static boolean busy;
    private static boolean resultsSkipped;
    private static boolean resultsActive;
    /**
     * Set to -1 for each cell emptied by the second sweep of the level-done phase.
     */
    private static int[] cellFreezeTimers;
    private static int[] tileOffsetX;
    private static int[] tileOffsetY;
    /**
     * Swap targets for phase 10, stored as the grid offsets shifted left 8 bits so they can be
     * compared directly with tileOffsetX and tileOffsetY.
     */
    private static int[] cellTargetX;
    private static int[] cellTargetY;
    /**
     * Counts down by frameDelta only while the animator is idle; while it is positive hasBonus
     * stays true, and a pending hasCombo waits until it has reached 0.
     */
    private static int hintCooldown;
    private static boolean hasBonus;
    private static boolean hasCombo;

    /**
     * Handles one message for the current screen; msgId 0 to 5 are understood, and screens 13 to
     * 24 pass the message to their own handlers. The whole body sits in one try, so an exception
     * skips everything after the failing call for this message only; fields already changed keep
     * their new values and the next message starts at the top again.
     */
    private void decompressData(int msgId) {
        try {
            switch (screenMode) {
                // Screen 1 only reacts to two messages: 0 sets GameEngine.encoding to UTF-8 and 1
                // calls mapKey(3); the rest are ignored.
                case 1:
                    switch (msgId) {
                        case 0:
                            GameEngine.encoding = "UTF-8";
                            break;
                        case 1:
                            mapKey(3);
                            break;
                        default:
                            break;
                    }
                    break;

                case 2: {
                    // game play
                    if (msgId == 0) {
                        setEventState(4);
                        // With subState 6 the board, counters and dirty flags come back from the
                        // backup arrays before anything else reads them; cancelPathPending is
                        // honoured only after the restore, so cancelPath works on the restored
                        // grid.
                        if (subState == 6) {
                            // The bounds 225, 128, 21 and 40 are fixed here, so the live and
                            // backup arrays must be at least that large or the copy throws and the
                            // rest of this setup is skipped.
                            for (int i = 0; i < 225; i++) {
                                for (int j = 0; j < 21; j++) {
                                    entries[i][j] = backupTileGrid[i][j];
                                }
                            }
                            for (int i = 0; i < 128; i++) {
                                for (int j = 0; j < 21; j++) {
                                    gridB[i][j] = backupTileGridSmall[i][j];
                                }
                            }
                            entryCount = savedFlagA;
                            historyCount = savedFlagB;
                            bonusCount2 = backupCursor;
                            // Only element 0 of fieldBuffer is restored.
                            for (int i = 0; i < 1; i++) {
                                fieldBuffer[0] = backupScratch[0];
                            }
                            for (int i = 0; i < 40; i++) {
                                dirtyFlags[i] = backupBytes[i];
                            }
                            if (cancelPathPending) {
                                cancelPathPending = false;
                                cancelPath();
                            }
                        }
                        // subState 7 starts without any active or visible tutorial; a new one may
                        // be chosen by the lookup below.
                        if (subState == 7) {
                            activeTutorial = -1;
                            tutorialVisible = false;
                        }
                        if (subState == 7) {
                            pauseBriefly();
                        }
                        // Seeding lastPlayState with the current phase keeps the per-frame
                        // phase-change check from firing on the first update.
                        lastPlayState = gameMode4;
                        setCellFlag(65536, 4, false);
                        compactMenuItems();
                        // Rows 0 through tutorialCount inclusive are scanned, so tutorialTable
                        // needs tutorialCount + 1 rows. Only the first row whose column 1 equals
                        // levelIndex2 is considered and the loop stops there whether or not it
                        // applies. It starts when tutorials are on, currentLevel2 is -1 and the id
                        // in column 0 has not been shown; with skipTutorials that id is instead
                        // marked shown and saved at once.
                        if (!endlessMode && storyMode && subState == 7) {
                            for (int i = 0; i <= tutorialCount; i++) {
                                if (tutorialTable[i][1] != levelIndex2) continue;
                                if (tutorialsOption != 0 && currentLevel2 == -1 && tutorialShown[tutorialTable[i][0]] == 0) {
                                    if (skipTutorials) {
                                        tutorialShown[tutorialTable[i][0]] = 1;
                                        syncRecordStore(true);
                                        break;
                                    }
                                    activeTutorial = i;
                                    if (subState != 6) {
                                        currentLevel2 = 0;
                                    }
                                }
                                break;
                            }
                        }
                        GameEngine.resetState();
                        // In the listed phases, or with subState 21, the menu bar is left as it
                        // is; otherwise it is set to levelIndex % 7 + 1, which cycles 1 to 7, so
                        // levelIndex 9 gives 3.
                        if (subState == 21 || gameMode4 == 53 || gameMode4 == 19 || gameMode4 == 20 || gameMode4 == 51 || gameMode4 == 7 || gameMode4 == 46 || gameMode4 == 8
                                || gameMode4 == 52 || gameMode4 == 9 || gameMode4 == 21) {
                        } else {
                            updateMenuBar(levelIndex % 7 + 1, true);
                        }
                    }
                    // Per-frame play update. Input and timers are read first so every branch below
                    // sees this frame's touches, and endTouch, updateTimeState and addElapsed run
                    // at the end on every path that does not throw.
                    if (msgId == 1) {
                        updateInput();
                        tickTimers();
                        if (inTransition) {
                            applySoundSettings(false);
                            inTransition = false;
                        }
                        introDelay += GameEngine.frameDelta;
                        // While the animator is busy (state not 2 and a source set) the cooldown
                        // is frozen and hasBonus held true. Otherwise it runs down by frameDelta,
                        // autoShuffle ends it at once and drops the animator source, and on
                        // reaching 0 hasBonus is cleared and clearStates runs once.
                        if (hintCooldown > 0) {
                            if (screenMode == 6) {
                            } else if (animator.state != 2 && animator.source != null) {
                                hasBonus = true;
                            } else {
                                hintCooldown -= GameEngine.frameDelta;
                                if (autoShuffle) {
                                    hintCooldown = 0;
                                    animator.setSource(null);
                                }
                                if (hintCooldown <= 0) {
                                    hintCooldown = 0;
                                    hasBonus = false;
                                    clearStates();
                                }
                            }
                        }
                        // Each of the 64 slots with a positive slotBuffer first spends slotX as a
                        // delay, then loses frameDelta from slotBuffer per frame while slotY and
                        // slotColor advance by slotAlign and slotSpeed. For example slotX 100 with
                        // frameDelta 50 holds the slot still for two frames.
                        for (int i = 0; i < 64; i++) {
                            if (slotBuffer[i] <= 0) continue;
                            if (slotX[i] > 0) {
                                slotX[i] -= GameEngine.frameDelta;
                                continue;
                            }
                            slotBuffer[i] -= GameEngine.frameDelta;
                            slotY[i] += slotAlign[i];
                            slotColor[i] += slotSpeed[i];
                        }
                        // idleDelay remembers the last cellsCleared seen, so the thresholds are
                        // checked only on frames where the count changed. At 9000 or more
                        // gameMode3 becomes 1 and hasBeacon is set; from 6000 to 8999 decodeLength
                        // is called with (12, 5) and (11, 10).
                        if (endlessMode) {
                            if (idleDelay != cellsCleared) {
                                idleDelay = cellsCleared;

                                if (cellsCleared >= 9000) {
                                    gameMode3 = 1;
                                    hasBeacon = true;
                                } else if (cellsCleared >= 6000) {
                                    decodeLength(12, 5);
                                    decodeLength(11, 10);
                                    new StringBuffer().append("    --- ___ --- >>> param LEV_GEMREFILLING_MAXROCKS: ").append(getShort(12));
                                    new StringBuffer().append("    --- ___ --- >>> param LEV_GEMREFILLING_PROCK: ").append(getShort(11));
                                }
                            }

                        }
                        // A pending hasCombo waits until the cooldown has ended and the board is
                        // in phase 0 or 1; then the 64 entityVelY values are copied into cellDirty
                        // before finishLevel(true), and the phase counter restarts.
                        if (hintCooldown <= 0 && hasCombo) {
                            if (gameMode4 == 0 || gameMode4 == 1) {
                                for (int i = 0; i < 64; i++) {
                                    cellDirty[i] = entityVelY[i];
                                }
                                finishLevel(true);
                                animFrame4 = 0;
                                hasCombo = false;
                            }
                        }
                        // hintTimer2 runs down by frameDelta; clearSelection fires once, on the
                        // frame it reaches 0 or below.
                        if (hintTimer2 > 0) {
                            hintTimer2 -= GameEngine.frameDelta;
                            if (hintTimer2 <= 0) {
                                clearSelection();
                            }
                        }
                        moveBubbles();
                        updateCounters();
                        updateItems();
                        // cooldown stops at -1 because only values of 0 or more are decremented.
                        if (cooldown >= 0) {
                            cooldown--;
                        }
                        handleMenuTouch();

                        // states that break out of this block skip the play timer update below
                        stateUpdate: {
                            // A touch reported as 65536, ignored during phase 53, takes the pause
                            // path instead of the phase switch, so no phase runs and the play
                            // timer does not advance that frame.
                            if (touchState == 65536 && gameMode4 != 53) {
                                setCellFlag(65536, 4, true);
                                pauseBriefly();
                                playSound(20);
                                resetSelection();
                            } else {
                                // When the tutorial step in currentLevel2 changes, the action row
                                // for currentPathCell is read and type 1 moves the view to the
                                // offsets in columns 1 and 2. lastTutorialStep is updated every
                                // frame, so each step's action runs once.
                                if (activeTutorial >= 0) {
                                    if (lastTutorialStep != currentLevel2) {
                                        short[] action = actionTable[currentPathCell()];
                                        if (action[0] == 1) {
                                            setViewOffset(action[1], action[2]);
                                        }
                                    }
                                    lastTutorialStep = currentLevel2;
                                }
                                // popQueue runs only in phase 0 and only when no tutorial is
                                // active.
                                if (activeTutorial < 0 && gameMode4 == 0) {
                                    popQueue();
                                }
                                // On a phase change the flag 4 of element 65536 is set from
                                // closeRecordStore: true when it returns false, false when it
                                // returns true.
                                if (lastPlayState != gameMode4) {
                                    lastPlayState = gameMode4;
                                    if (!closeRecordStore()) {
                                        setCellFlag(65536, 4, true);
                                    } else {
                                        setCellFlag(65536, 4, false);
                                        new StringBuffer().append("Enabling PAUSE, _game_play_state:").append(gameMode4);
                                    }
                                }
                                // Touch 71 during a tutorial cancels the current path before the
                                // phase runs.
                                if (activeTutorial >= 0 && touchState == 71) {
                                    cancelPath();
                                }
                                switch (gameMode4) {
                                    case 0:
                                        handleInput();
                                        break;
                                    case 1:
                                        handleTurn();
                                        break;
                                    case 2:
                                        updateBoard2();
                                        break;
                                    case 3:
                                        spreadSmoke();
                                        break;
                                    case 4:
                                        updateGame3();
                                        break;
                                    case 5:
                                        // Phase 5: any button bit other than 0x40000 cancels it
                                        // and returns to phase 0 with layout -1. Otherwise the
                                        // layout advances by one each time updateSprites(768)
                                        // returns false, wrapping from 25 back to 0.
                                        if ((buttonMask & ~0x40000) != 0) {
                                            setCellLayout(-1);
                                            animFrame4 = 0;
                                            gameMode4 = 0;
                                            break;
                                        }

                                        effectId = 9;
                                        if (!updateSprites(768)) {
                                            if (++layoutIndex >= 26) {
                                                layoutIndex = 0;
                                            }
                                            setCellLayout(layoutIndex);
                                        }
                                        break;
                                    case 6: {
                                        // Phase 6 clears startCell on its first frame. On that
                                        // same frame a finished game adds cellsCleared to
                                        // bonusCoins in story mode or to finalChecksum otherwise;
                                        // later frames do not add again.
                                        if (++animFrame4 == 1) {
                                            startCell = -1;
                                        }
                                        new StringBuffer().append("LEVEL_DONE: Exiting level done, _game_play_timer:").append(animFrame4);
                                        if (animFrame4 == 1 && gameOver && storyMode) {
                                            bonusCoins += cellsCleared;
                                        } else if (animFrame4 == 1 && gameOver && !storyMode) {
                                            finalChecksum += cellsCleared;
                                        }
                                        syncRecordStore(true);
                                        if (animFrame4 >= 2) {
                                            if (animFrame4 < 100) {
                                                // clear the board from both corners towards the middle
                                                int step = animFrame4 - 2;
                                                int col = step % boardCols;
                                                int row = step / boardCols;
                                                int first = (row << 3) + col;
                                                int mirrorCol = boardCols - col - 1;
                                                int last = (rows - row - 1 << 3) + mirrorCol;
                                                if (first <= last) {
                                                    clearCellAt(first);
                                                    clearCellAt(last);
                                                    spawnCellEffect(first);
                                                    spawnCellEffect(last);
                                                }
                                                // The second sweep follows the same order 18 frames
                                                // later and empties the cells. When it passes the
                                                // middle, animFrame4 jumps to 203, or 214 when
                                                // gameMode5 is 7, so the increment at the top
                                                // reaches 215 after 12 frames or after 1. On an 8 by
                                                // 8 board that happens at clearStep 32, frame 52.
                                                int clearStep = animFrame4 - 2 - 18;
                                                if (clearStep >= 0) {
                                                    int clearCol = clearStep % boardCols;
                                                    int clearRow = clearStep / boardCols;
                                                    int clearFirst = (clearRow << 3) + clearCol;
                                                    int clearMirrorCol = boardCols - clearCol - 1;
                                                    int clearLast = (rows - clearRow - 1 << 3) + clearMirrorCol;
                                                    if (clearFirst <= clearLast) {
                                                        cellTypes[clearFirst] = 0;
                                                        cellTypes[clearLast] = 0;
                                                        cellFreezeTimers[clearFirst] = -1;
                                                        cellFreezeTimers[clearLast] = -1;
                                                    } else if (gameMode5 != 7) {
                                                        animFrame4 = 203;
                                                    } else {
                                                        animFrame4 = 214;
                                                    }
                                                }
                                            } else if (animFrame4 == 215) {
                                                if (gameOver) {
                                                    resetBoard();
                                                }
                                            } else if (animFrame4 == 216) {
                                                animFrame4 = 0;
                                                changeState(50);
                                            }
                                        }
                                        break stateUpdate;
                                    }
                                    case 7:
                                        updateBubbles();
                                        break stateUpdate;
                                    case 8:
                                        // Phase 8 waits until isProgressDone, at least 10 frames
                                        // and a tap (touchPhase 2) or inputAlt.
                                        // checkCollectibleUnlock then decides: a non-negative
                                        // selectedItem moves to phase 52 and credits that item's
                                        // slot value as experience, otherwise handleStateChange
                                        // continues.
                                        animFrame4++;
                                        highlightX = -1;
                                        updateProgress();
                                        if (isProgressDone()) {
                                            pauseBriefly();
                                        }
                                        if (isProgressDone() && animFrame4 >= 10 && (inputAlt != 0 || touchPhase == 2)) {
                                            checkCollectibleUnlock();
                                            if (selectedItem >= 0) {
                                                changeState(52);
                                                highlightX = -1;
                                                effectPending = -1;
                                                addExperience(getSlotValue(selectedItem), distanceTravelled - getSlotValue(selectedItem));
                                                updateMenuBar(12, false);
                                                break;
                                            }
                                            handleStateChange();
                                        }
                                        break;
                                    case 9:
                                        // Phase 9 collects frameDelta in expTimer; once it has
                                        // reached 1000, a tap or inputAlt raises expLevel by one.
                                        // Until expLevel equals startMinutes the timer restarts at
                                        // 0 for the next step; the step that reaches it calls
                                        // handleStateChange instead.
                                        animFrame4++;

                                        expTimer += GameEngine.frameDelta;
                                        if (expTimer >= 1000) {
                                            if (inputAlt != 0 || touchPhase == 2) {
                                                if (++expLevel != startMinutes) {
                                                    expTimer = 0;
                                                    effectPending = -1;
                                                } else {
                                                    handleStateChange();
                                                }
                                                break;
                                            }
                                        }
                                        highlightX = -1;
                                        break;
                                    case 10: {
                                        // On the first frame each of the two cells gets the
                                        // other's grid position as target: col = index & 7, row =
                                        // index / 8. For example cells 10 and 11 trade column
                                        // offsets 2 and 3 while both keep row 1.
                                        if (animFrame4 == 0) {
                                            int col = cursorRow2 & 7;
                                            int row = cursorRow2 / 8;
                                            cellTargetX[startCell] = colOffsets2[col] << 8;
                                            cellTargetY[startCell] = rowOffsets[row] << 8;
                                            int startCol = startCell & 7;
                                            int startRow = startCell / 8;
                                            cellTargetX[cursorRow2] = colOffsets2[startCol] << 8;
                                            cellTargetY[cursorRow2] = rowOffsets[startRow] << 8;
                                            swapDone = false;
                                        }
                                        // Only the arrival of startCell is tested. The first
                                        // arrival sends both cells back to their own positions;
                                        // the second clears the drag offsets and returns to phase
                                        // 0.
                                        if (animFrame4 > 0 && cellTargetX[startCell] == tileOffsetX[startCell] && cellTargetY[startCell] == tileOffsetY[startCell]) {
                                            if (!swapDone) {
                                                // swap back to the original positions
                                                int col = cursorRow2 & 7;
                                                int row = cursorRow2 / 8;
                                                cellTargetX[cursorRow2] = colOffsets2[col] << 8;
                                                cellTargetY[cursorRow2] = rowOffsets[row] << 8;
                                                int startCol = startCell & 7;
                                                int startRow = startCell / 8;
                                                cellTargetX[startCell] = colOffsets2[startCol] << 8;
                                                cellTargetY[startCell] = rowOffsets[startRow] << 8;
                                                swapDone = true;
                                            } else {
                                                dragOffsetX = 0;
                                                dragOffsetY = 0;
                                                gameMode4 = 0;
                                                animFrame4 = 0;
                                                swapDone = false;
                                            }
                                        }
                                        // Effect 2 is stepped every frame whether or not the cells
                                        // have arrived, and animFrame4 keeps counting so the
                                        // frame-0 setup runs only once.
                                        effectId = 2;
                                        updateSprites(768);
                                        animFrame4++;
                                        break;
                                    }
                                    case 12:
                                        // Phase 12 plays effect 8 until updateSprites(768) returns
                                        // false, then clears the layout and returns to
                                        // returnState.
                                        effectId = 8;
                                        if (!updateSprites(768)) {
                                            setCellLayout(-1);
                                            animFrame4 = 0;
                                            gameMode4 = returnState;
                                        }
                                        break;
                                    case 13:
                                        resetBoard2();
                                        break;
                                    case 15:
                                        // Phases 15 and 16 wait 10 frames: 15 then calls
                                        // mapKey(4), 16 restores returnState and calls resetGame.
                                        // Both leave the block, so the play timer does not run.
                                        if (++animFrame4 == 10) {
                                            mapKey(4);
                                        }
                                        break stateUpdate;
                                    case 16:
                                        if (++animFrame4 == 10) {
                                            gameMode4 = returnState;
                                            resetGame();
                                        }
                                        break stateUpdate;
                                    case 17:
                                        updateObjects();
                                        break;
                                    case 19:
                                        updateIntro();
                                        break stateUpdate;
                                    case 20:
                                        // Phase 20 waits for a tap, then plays sound 20 and goes
                                        // back to phase 0 with the touch consumed.
                                        if (touchPhase == 2) {
                                            playSound(20);
                                            changeState(0);
                                            touchPhase = 0;
                                            animFrame4 = 0;
                                        }
                                        break;
                                    case 21:
                                        updateBonusRound();
                                        break stateUpdate;
                                    case 46:
                                        // A tap sets up the results display and moves to phase 8
                                        // after saving. The experience handed to addExperience
                                        // leaves out both currentLevel3 and the selected item's
                                        // slot value: distanceTravelled 500, currentLevel3 120 and
                                        // slot value 30 give 350. expLevel then starts at
                                        // startMinutes.
                                        if (touchPhase == 2) {
                                            playSound(20);
                                            touchPhase = 0;
                                            clearPendingTap();
                                            resultsSkipped = false;
                                            resultsActive = true;
                                            clearMenuItems();
                                            changeState(8);
                                            highlightX = -1;
                                            effectPending = -1;
                                            syncRecordStore(true);
                                            new StringBuffer().append("ExpCounter_Init: _expCurrentLevel:").append(currentLevel3).append("     _expTotal:").append(distanceTravelled).append("    GetCollectableExp(_unlockedCollectible):").append(getSlotValue(selectedItem));
                                            addExperience(currentLevel3, distanceTravelled - currentLevel3 - getSlotValue(selectedItem));
                                            expLevel = startMinutes;
                                            new StringBuffer().append("ExpCounter_Init: _expLevelStart:").append(expLevel);
                                        }
                                        break;
                                    case 47:
                                        updateGame2();
                                        break;
                                    case 48:
                                        tickCountdown();
                                        break;
                                    case 49:
                                        advanceTurnPhase();
                                        break;
                                    case 50:
                                        updateResults();
                                        break;
                                    case 51:
                                        spawnBubbles();
                                        break;
                                    case 52:
                                        animFrame4++;
                                        updateProgress();
                                        if (isProgressDone()) {
                                            pauseBriefly();
                                        }
                                        if (isProgressDone()) {
                                            if (animFrame4 >= 10) {
                                                if (inputAlt != 0 || touchPhase == 2) {
                                                    handleStateChange();
                                                    break;
                                                }
                                            }
                                        }
                                        highlightX = -1;
                                        break;
                                    case 53:
                                        // Each frame hudIntroDistance is cut to 9/10 by integer
                                        // division, e.g. 100, 90, 81, 72, 64 and so on down to 1
                                        // and then 0, since 1 * 9 / 10 is 0. Slot B is placed plus
                                        // the distance and the others minus it, so all six slide
                                        // into their resting values together.
                                        hudIntroDistance = hudIntroDistance * 9 / 10;
                                        setPageCell(8, 1, 3, hudSlotA - hudIntroDistance);
                                        setPageCell(8, 8, 3, hudSlotC - hudIntroDistance);
                                        setPageCell(8, 3, 3, hudSlotB + hudIntroDistance);
                                        setPageCell(8, 7, 3, hudSlotD - hudIntroDistance);
                                        setPageCell(8, 9, 3, hudSlotE - hudIntroDistance);
                                        setPageCell(8, 5, 3, hudSlotF - hudIntroDistance);
                                        // At distance 0 the final values are written, property 10
                                        // of element 5 becomes 1 only when both sound and music
                                        // are off, the 65536 flag is cleared and set again in that
                                        // order, and play moves to phase 19.
                                        if (hudIntroDistance <= 0) {
                                            setPageCell(8, 3, 8, itemTypes[levelIndex]);
                                            setPageCell(8, 5, 10, !soundOn && !musicOn ? 1 : 0);
                                            setPageCellFlag(8, 3, 10, false);
                                            setCellFlag(65536, 4, false);
                                            setCellFlag(65536, 4, true);
                                            changeState(19);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Second pass: checks for time out and advances the play timer.
                                // The break inside the time-out check leaves this switch, so on
                                // that frame the timer does not tick and idleCount is not reset.
                                switch (gameMode4) {
                                    case 0:
                                    case 1:
                                    case 47:
                                    case 48:
                                    case 49:
                                        if ((penaltyCount == 0) && !gameOver) {
                                            if (gameMode5 == 0 || gameMode5 == 2 || gameMode5 == 1 || gameMode5 == 3 || gameMode5 == 5 || gameMode5 == 7) {
                                                timeUpCounter = 0;
                                                exitGame();
                                                if (gameMode5 == 4) {
                                                    paintTimeUp(mainGraphics);
                                                }
                                                animFrame4 = 0;
                                                if (hintTimer2 > 0) {
                                                    clearSelection();
                                                }
                                                break;

                                            }
                                        }
                                        // busy also calls exitGame, after which these phases fall
                                        // into the timer code shared with phases 2 to 4.
                                        if (busy) {
                                            exitGame();
                                        }
                                        // fall through
                                    case 2:
                                    case 3:
                                    case 4:
                                        // Every 14 frames one tick is added to bestScore2; without
                                        // hintActive each tick also lowers penaltyCount. With
                                        // hintActive penaltyCount drops every secondInterval
                                        // frames instead, and the interval shrinks as ticks pass:
                                        // 120 ticks past timeBaseSeconds give 14 - 2 = 12 frames,
                                        // 780 or more give 1. Nothing counts while the game is
                                        // over or autoShuffle is on.
                                        if (!gameOver && !autoShuffle) {
                                            if (++animFrameA >= 14) {
                                                animFrameA = 0;
                                                bestScore2++;
                                                if ((!hintActive) && (--penaltyCount < 0)) penaltyCount = 0;
                                            }
                                            if ((hintActive) && (++animFrameB >= secondInterval)) {
                                                animFrameB = 0;
                                                secondInterval = (14 - (bestScore2 - timeBaseSeconds) / 60);
                                                if (secondInterval < 1) secondInterval = 1;
                                                if (--penaltyCount < 0) penaltyCount = 0;
                                            }
                                            counter++;
                                        }
                                        idleCount = 0;
                                        break;
                                    default:
                                        idleCount = 0;
                                        break;
                                }
                            }
                        }
                        endTouch();
                        updateTimeState();
                        GameEngine.addElapsed(GameEngine.frameDelta);
                    }
                    // Drawing, saving, reset and input each go to one helper; for message 3
                    // saveState runs before checkReady.
                    if (msgId == 2) {
                        renderScreen(backGraphics2);
                    }
                    if (msgId == 3) {
                        saveState();
                        checkReady();
                    }
                    if (msgId == 4) {
                        resetScreen();
                    }
                    if (msgId == 5) {
                        processInput();
                    }
                    break;
                }
                case 3:
                    // Screen 3: message 0 loads an image into fontBottom, leaving the field
                    // unchanged if loading fails, and then calls initOffsets.
                    if (msgId == 0) {
                        try {
                            fontBottom = z.a("/logogameloft.png");
                        } catch (Exception e) {
                        }
                        initOffsets();
                    }
                    if (msgId == 1) {
                        // Each update ticks the timers, then calls readUnsignedByte and
                        // loadSprites.
                        tickTimers();
                        readUnsignedByte();
                        loadSprites();
                    }
                    if (msgId == 2) {
                        // The first rectangle at (70, 270) is 105 pixels wide and the second, at
                        // the same place, grows 5 pixels per animStep, so animStep 21 matches the
                        // full width; both are drawn only once sprites[0] exists.
                        y g2D = backGraphics2;
                        g2D.a(0);
                        g2D.c(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
                        if ((sprites != null) && (sprites[0] != null)) {
                            new StringBuffer().append("paintloadingggg").append(animStep).toString();
                            new StringBuffer().append("logocurrent-logostart====").append(logoCurrentTime - logoStartTime).toString();
                            g2D.a(16763955);
                            g2D.b(70, 270, 105, 10);
                            g2D.c(70, 270, animStep * 5, 10);
                        }
                        sprites[0].drawFrameAt(g2D, 0, DisplayConstants.gameWidth >> 1, DisplayConstants.gameHeight >> 1, 0, 0, 0);
                        GameEngine.graphics.a(fontBottom, 0, 0, 20);
                    }
                    if (msgId == 3) {
                        // Message 3 loads a second image into fontTop and issues a platform
                        // request carrying languageId; either failing is ignored and checkReady
                        // still runs.
                        try {
                            fontTop = z.a("/splash_480x800_1.png");
                        } catch (Exception e) {
                        }
                        try {
                            GloftDIT2.instance.platformRequest(new StringBuffer().append("MIDlet://Ads_loadAds_").append(languageId).toString());
                        } catch (Exception e) {
                        }
                        checkReady();
                    }
                    if (msgId == 5) {
                        processInput();
                    }
                    break;
                case 4:
                    // menu
                    if (msgId == 0) {
                        // Entering the menu clears any paused game first, then queues the next
                        // screen from subState: 5 queues 45 when adsReady is set and adsFlag is
                        // not, otherwise maps key 23; 14 and 16 queue 32; any other value queues
                        // 2, and coming from 6 also records the current time in lastTapTime.
                        if (isPaused) {
                            clearPausedGame();
                        }
                        menuActive = true;
                        currentScreen = -1;
                        if (subState == 5) {
                            if (hasMenu) {
                                showHint(0, 3);
                            }
                            if (adsReady && !adsFlag) {
                                setPendingState(45);
                            } else {
                                mapKey(23);
                            }
                            dragging = false;
                            touchPhase = 0;
                        } else if (subState == 14 || subState == 16) {
                            setPendingState(32);
                        } else {
                            setPendingState(2);
                            if (subState == 6) {
                                lastTapTime = System.currentTimeMillis();
                                firstTimeAction = true;
                                new StringBuffer().append("To k_gameMM............................................................ ").append(lastTapTime);
                            }
                        }
                        // subState 15 without inGame, and subState 22, queue 4 after the choice
                        // above; inGame is cleared on every menu entry.
                        if (subState == 15 && !inGame) {
                            setPendingState(4);
                        }
                        inGame = false;
                        if (subState == 22) {
                            setPendingState(4);
                        }
                        // The hint is shown for every subState not in this list; for 13 it is
                        // shown only while isWaiting is set, which is then cleared.
                        if (!((subState == 23) || (subState == 22) || (subState == 10) || (subState == 9) ||
                                (subState == 14) || (subState == 16) || (subState == 17) || (subState == 15) || ((subState == 13) && (!isWaiting)))) {
                            showHint(0, 3);
                            if (isWaiting) {
                                isWaiting = false;
                            }
                        }
                        setLocationBackground(-1, false);
                        setEventState(2);
                        highlightX = -1;
                        effectPending = -1;
                        loadSprites();
                    }
                    if (msgId == 1) {
                        // Menu updates read input, advance the frame and cursor, then release the
                        // touch.
                        updateInput();
                        updateFrame();
                        updateCursor2();
                        endTouch();
                    }
                    if (msgId == 2) {
                        // cursorMoved is set before every menu render; string 73 is drawn over it
                        // while currentScreen is 2.
                        cursorMoved = true;
                        renderScreen(backGraphics2);
                        if (screenMode == 4) {
                            if (currentScreen == 2) {
                                updateAnimation();
                                fonts[1].drawString(backGraphics2, getString(73), 120, 265, 3);
                            }
                        }
                    }
                    if (msgId == 3) {
                        checkReady();
                    }
                    if (msgId == 4) {
                        resetScreen();
                    }
                    if (msgId == 5) {
                        processInput();
                    }
                    break;
                case 5:
                    // Entering screen 5 resets loadDone; each update runs one load step through
                    // runLoadSteps(1) before input and timers.
                    if (msgId == 0) {
                        setEventState(1);
                        loadDone = false;
                    }
                    if (msgId == 1) {
                        runLoadSteps(1);
                        updateInput();
                        tickTimers();
                        updateLoading();
                        endTouch();

                    }
                    if (msgId == 2) {
                        y g2D = backGraphics2;
                        if (screenMode == 7) {
                            switch (subState) {
                                case 4:
                                    loadChunkSizes();
                                    break;
                                case 10:
                                case 13:
                                    drawBackground(g2D);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            loadChunkSizes();
                            loadStrings(1);
                        }
                        // The bar shows until loadDone is set. With loadProgress -2 string 77
                        // blinks: visible while animFrame3 % 10 is 0 to 4, hidden for 5 to 9.
                        if (!loadDone) {
                            drawBar(g2D, animFrame, loadProgress, 63);
                        }
                        if (loadProgress == -2) {
                            if (animFrame3 % 10 < 5) {
                                drawLabel(getString(77), 1, 0, false);
                            }
                        }
                    }
                    if (msgId == 3) {
                        checkReady();
                    }
                    if (msgId == 4) {
                        resetScreen();
                    }
                    if (msgId == 5) {
                        processInput();
                    }
                    break;
                case 6:
                    // Entering screen 6 clears paused4 so the next paint draws the full background
                    // once. With subState 17 enterState is called with false and then with true
                    // before updateGame.
                    if (msgId == 0) {
                        setEventState(5);
                        paused4 = false;
                        if (subState == 17) {
                            enterState(false);
                            enterState(true);
                            updateGame();
                        }
                        setMenuLayer(nextScreen);
                        setCellFlag(65536, 4, true);
                        pauseBriefly();
                    }
                    if (msgId == 1) {
                        updateInput();
                        tickTimers();
                        drawStatus();
                        endTouch();
                    }
                    if (msgId == 2) {
                        // The screen behind and the message box are drawn only on the first paint
                        // after entry or while dragging; paused4 then limits later paints to
                        // paintScreen. The title is left out when messageTextIds[0] is -1 or
                        // hideTitleOption is set.
                        if ((!paused4) || dragging) {
                            cursorMoved = true;
                            paintScreen2(backGraphics2);
                            if (messageTextIds[0] == -1) {
                                drawMessageWithFlags(backGraphics2, messageX, messageY, false, null, 1);
                            } else if (hideTitleOption) {
                                drawMessageWithFlags(backGraphics2, messageX, messageY, false, null, 1);
                            } else {
                                drawMessageWithFlags(backGraphics2, messageX, messageY, true, getString(messageTextIds[0]), 1);
                            }
                            paused4 = true;
                        }
                        paintScreen(backGraphics2);
                    }
                    if (msgId == 3) {
                        checkReady();
                    }
                    if (msgId == 4) {
                        // cursorMoved is set before resetScreen so the next paint redraws.
                        cursorMoved = true;
                        resetScreen();
                    }
                    if (msgId == 5) {
                        processInput();
                    }
                    break;
                case 7:
                    if (msgId == 0) {
                        // Unless subState is 13 the level background and layer sprites are loaded
                        // on entry. For a fresh load (isPaused false) the counters restart and
                        // countQ picks one of nine strings, 393 to 401, from absValue(nextInt) %
                        // 9. effectPending is set to 1 so the first paint builds the panel.
                        pauseBriefly();
                        effectPending = 1;
                        if (subState != 13) {
                            setLocationBackground(levelIndex, true);
                            loadLayerSprites(true);
                        }
                        if (!isPaused) {
                            loadStepCount = 8;
                            loadProgress = 0;
                            eventTimer = 0;
                            loadDone = false;
                            countQ = 393;
                            countQ = absValue(random2.nextInt()) % 9 + 393;
                            menuClosing = false;
                        }
                        setEventState(21);
                        clearQueue();
                        GameEngine.drawEnabled = true;
                    }
                    if (msgId == 1) {
                        updateInput();
                        tickTimers();
                        // A fresh load steps updateFrame2 each frame; resuming a paused game calls
                        // loadLevel instead.
                        if (!isPaused) {
                            updateFrame2();
                        } else {
                            loadLevel();
                        }
                        endTouch();
                    }
                    if (msgId == 2) {
                        if (!isPaused) {
                            y screenGraphics = GameEngine.graphics;
                            // The panel (background, message box and string countQ wrapped to
                            // gameWidth - 10 and centred) is drawn into mainGraphics only while
                            // effectPending is nonzero, which it then clears. With subState 13
                            // drawBackground replaces the tile sprite. Every frame only copies
                            // mainImage to the screen and adds the bar until loadDone.
                            if (effectPending != 0) {
                                mainGraphics.d(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
                                if (subState == 13) {
                                    drawBackground(mainGraphics);
                                } else {
                                    tileSprites[itemTypes[levelIndex] + 1].drawFrameAt(mainGraphics, 1, 0, 0, 0, 0, 0);
                                }
                                drawMessageWithFlags(mainGraphics, DisplayConstants.gameHeight - (messageBarHeight + 5) >> 1, messageBarHeight + 2, false, null, 5);
                                glyphWidths = fonts[0].wrapText(getString(countQ), DisplayConstants.gameWidth - 10, false);
                                fonts[0].drawWrappedText(mainGraphics, getString(countQ), glyphWidths, DisplayConstants.gameWidth >> 1, DisplayConstants.gameHeight >> 1, 0, 5, 3, -1);
                                effectPending = 0;
                            }
                            screenGraphics.a(mainImage, 0, 0, 0);
                            if (!loadDone) {
                                drawBar(screenGraphics, animFrame, loadProgress, 63);
                            }
                        } else {
                            // While a paused game reloads, the normal play screen is rendered
                            // instead of the loading panel.
                            renderScreen(backGraphics2);
                        }
                    }
                    if (msgId == 3) {
                        checkReady();
                    }
                    if (msgId == 4) {
                        resetScreen();
                    }
                    if (msgId == 5) {
                        processInput();
                    }
                    break;
                case 9:
                    // world map
                    if (msgId == 0) {
                        // Entering the world map loads the layer sprites without the level flag,
                        // builds the map and sets event state 24.
                        loadLayerSprites(false);
                        initBoard2();
                        setEventState(24);
                    }
                    if (msgId == 1) {
                        updateInput();
                        tickTimers();
                        updateFrame3();
                        handleMenuTouch();
                        // selectedMenu points at the last two touch buttons, touchButtonCount - 2
                        // for previous and touchButtonCount - 1 for next, so the matching button
                        // is highlighted.
                        switch (counter3) {
                            case 3:
                            case 10:
                                touchState = 65537;
                                selectedMenu = touchButtonCount - 2;
                                vibrate(50);
                                break;
                            case 12:
                                touchState = 65538;
                                selectedMenu = touchButtonCount - 1;
                                vibrate(50);
                                break;
                            default:
                                break;
                        }
                        counter3 = 0;
                        int savedTouchPhase = touchPhase;
                        if (savedTouchPhase != 0) {
                            touchPhase = savedTouchPhase;
                        }
                        // multiplier is sampled before updateScroll, so a changed selection, or a
                        // missing levelTitle on the first frame, rebuilds the title and marks the
                        // panel for redraw.
                        int previousSelection = multiplier;
                        updateScroll();
                        if (levelTitle == null || multiplier != previousSelection) {
                            effectPending = -1;
                            // Entries with cellFlags2 1 or 2 are open: the title is the item name
                            // at string itemTypes[multiplier] + 248, prefixed by string 134 from
                            // entry 8 upward. Closed entries show "???" and, from entry 8, a
                            // header built from string 165.
                            if (cellFlags2[multiplier] == 2 || cellFlags2[multiplier] == 1) {
                                headerText = null;
                                if (multiplier >= 8) {
                                    levelTitle = new StringBuffer().append(getString(134)).append(" ").append(getString(itemTypes[multiplier] + 248)).toString();
                                } else {
                                    levelTitle = getString(itemTypes[multiplier] + 248);
                                }
                            } else {
                                if (multiplier >= 8) {
                                    // the '*' in the text is replaced by a number
                                    int markerPos = getString(165).indexOf(42);
                                    // String 165 must contain '*'; otherwise indexOf returns -1,
                                    // substring(0, -1) throws and this update ends in the outer
                                    // catch. The number inserted is getRowIndex(multiplier) + 2.
                                    headerText = new StringBuffer().append(getString(165).substring(0, markerPos)).append(getRowIndex(multiplier) + 2).append(getString(165).substring(markerPos + 1)).toString();
                                } else {
                                    headerText = null;
                                }
                                levelTitle = "???";
                            }
                            // Flag 2 of element 133 is set for closed entries and cleared for open
                            // ones; the 133 touch below also acts only on open entries.
                            if ((cellFlags2[multiplier] == 2) || (cellFlags2[multiplier] == 1)) {
                                setCellFlag(133, 2, false);
                            } else {
                                setCellFlag(133, 2, true);
                            }
                        }
                        refreshPanel();
                        // 63 and 65541 leave for key 4. 133 enters an open entry: reachMask
                        // becomes 3 and both levelIndex and cityIndex take the selection before
                        // mapKey(10), so the city screen sees them equal. 65537 and 65538 step the
                        // selection back or forward.
                        switch (touchState) {
                            case 63:
                            case 65541:
                                touchPhase = 0;
                                dragging = false;
                                playSound(20);
                                mapKey(4);
                                break;
                            case 133:
                                if (cellFlags2[multiplier] == 2 || cellFlags2[multiplier] == 1) {
                                    reachMask[multiplier] = 3;
                                    levelIndex = cityIndex = multiplier;
                                    mapKey(10);
                                    new StringBuffer().append("enterdestinationnnnnnn").append(counter3).toString();
                                    vibrate(50);
                                    playSound(20);

                                }
                                touchPhase = 0;
                                dragging = false;
                                break;
                            case 65537:
                                advanceScrollPrev();
                                touchPhase = 0;
                                playSound(21);
                                break;
                            case 65538:
                                advanceScrollNext();
                                touchPhase = 0;
                                playSound(21);
                                break;
                            default:
                                break;
                        }
                        if (exitRequested2) {
                            mapKey(4);
                            touchPhase = 0;
                            dragging = false;
                            playSound(31);
                            exitRequested2 = false;
                            initialized2 = false;
                        }
                        endTouch();
                    }
                    if (msgId == 2) {
                        // renderLayers(true) and renderLayers(false) bracket the frame. The static
                        // panel is redrawn into mainGraphics only when effectPending is nonzero,
                        // which a selection change sets; each frame then copies mainImage and
                        // draws the message box, string 132, stages and menu items over it.
                        renderLayers(true);
                        y g2D = backGraphics2;
                        if (effectPending != 0) {
                            effectPending = 0;
                            drawBackground(mainGraphics);
                            drawPageLayout(24, true);
                            drawMessageWithFlags(mainGraphics, panelMessageX, panelMessageY, false, null, 1);
                            if (headerText != null) {
                                drawLabel(headerText, 24, 11, true);
                            }
                            drawLabel(levelTitle, 24, 10, true);
                        }
                        g2D.a(mainImage, 0, 0, 0);
                        drawMessageWithFlags(g2D, panelMessageX, panelMessageY, false, null, 2);
                        showMessage(getString(132), 20, 150);
                        drawStages();
                        drawMenuItems();
                        renderLayers(false);
                    }
                    if (msgId == 3) {
                        checkReady();
                    }
                    if (msgId == 4) {
                        resetScreen();
                    }
                    if (msgId == 5) {
                        processInput();
                    }
                    break;
                case 10:
                    // city
                    if (msgId == 0) {
                        // Entering the city clears any paused game, loads the layer sprites,
                        // builds the board and sets event state 25.
                        if (isPaused) {
                            clearPausedGame();
                        }
                        loadLayerSprites(false);
                        initBoard();
                        setEventState(25);
                    }
                    if (msgId == 1) {
                        updateInput();
                        tickTimers();
                        updateFrame3();
                        // While the overlay is open only checkUnlock runs; scrolling, touches and
                        // the counter3 reset are skipped, so a pending counter3 waits until the
                        // overlay closes.
                        if (showOverlay) {
                            checkUnlock();
                        } else {
                            int savedTouchPhase = touchPhase;
                            handleMenuTouch();
                            if (savedTouchPhase != 0) {
                                touchPhase = savedTouchPhase;
                            }
                            updateScroll();
                            refreshPanel();
                            // A changed selection recomputes showTip and requests a panel redraw:
                            // the tip appears for entries 7 and up whose cellRevealed is 0. The
                            // index is levelIndex * 10 + multiplier, so city 2 entry 4 uses slot
                            // 24.
                            if (lastCellIndex != multiplier) {
                                if (multiplier >= 7 && cellRevealed[levelIndex * 10 + multiplier] == 0) {
                                    showTip = true;
                                } else {
                                    showTip = false;
                                }
                                effectPending = -1;
                            }
                            lastCellIndex = multiplier;
                            // Flag 2 of element 174 is set while the selected stage is not
                            // revealed and cleared once it is.
                            if (cellRevealed[levelIndex * 10 + multiplier] != 0) {
                                setCellFlag(174, 2, false);
                            } else {
                                setCellFlag(174, 2, true);
                            }
                            switch (counter3) {
                                case 3:
                                case 10:
                                    touchState = 65537;
                                    selectedMenu = touchButtonCount - 2;
                                    vibrate(50);
                                    break;
                                case 12:
                                    touchState = 65538;
                                    selectedMenu = touchButtonCount - 1;
                                    vibrate(50);
                                    break;
                                default:
                                    break;
                            }
                            switch (touchState) {
                                case 63:
                                case 65541:
                                    mapKey(9);
                                    touchPhase = 0;
                                    dragging = false;
                                    playSound(31);
                                    // fall through
                                case 174:
                                    // Opening a revealed entry sets levelIndex2 = cityIndex * 10 +
                                    // multiplier; when the city was entered from the map,
                                    // cityIndex equals levelIndex, so this is the same slot the
                                    // check used.
                                    if (cellRevealed[levelIndex * 10 + multiplier] != 0) {
                                        levelIndex2 = cityIndex * 10 + multiplier;
                                        showOverlay = true;
                                        touchPhase = 0;
                                    }
                                    dragging = false;
                                    break;
                                case 65537:
                                    advanceScrollPrev();
                                    playSound(21);
                                    touchPhase = 0;
                                    break;
                                case 65538:
                                    advanceScrollNext();
                                    playSound(21);
                                    touchPhase = 0;
                                    break;
                                default:
                                    break;
                            }
                            if (exitRequested2) {
                                mapKey(9);
                                touchPhase = 0;
                                dragging = false;
                                playSound(31);
                                exitRequested2 = false;

                            }
                            counter3 = 0;
                        }
                        endTouch();
                    }
                    if (msgId == 2) {
                        renderLayers(true);
                        y g2D = backGraphics2;
                        // The city panel is rebuilt into mainGraphics only when effectPending is
                        // nonzero: medal region 7, rating regions 10 and 11, the three stat lines
                        // and, when showTip is on, the tip text.
                        if (effectPending != 0) {
                            effectPending = 0;
                            y panelGraphics = mainGraphics;
                            int cellIndex = levelIndex * 10 + multiplier;
                            String medalText;
                            if (bestMedals[cellIndex] == 0) {
                                setPageCellFlag(25, 7, 10, true);
                                setPageCell(25, 7, 6, 0);
                                medalText = getString(156);
                            } else {
                                setPageCellFlag(25, 7, 10, true);
                                setPageCell(25, 7, 6, bestMedals[cellIndex]);
                                medalText = getString(bestMedals[cellIndex] - 1 + 157);
                            }
                            String lockText;
                            // With a rating id, byteTable[ratingId] equal to 1 shows frame
                            // ratingId + 1 with its rating level; any other value shows frame 0,
                            // hides region 11 and adds string 161.
                            if (spriteDataC[cellIndex] == -1) {
                                setPageCellFlag(25, 10, 10, false);
                                setPageCellFlag(25, 11, 10, false);
                                lockText = null;
                            } else {
                                byte ratingId = spriteDataC[cellIndex];
                                setPageCellFlag(25, 10, 10, true);
                                setPageCellFlag(25, 11, 10, true);
                                if (byteTable[ratingId] == 1) {
                                    setPageCell(25, 10, 6, ratingId + 1);
                                    setPageCellFlag(25, 11, 10, true);
                                    setPageCell(25, 11, 6, getRatingLevel(ratingId));
                                    lockText = null;
                                } else {
                                    setPageCell(25, 10, 6, 0);
                                    setPageCellFlag(25, 11, 10, false);
                                    lockText = getString(161);
                                }
                            }
                            drawBackground(panelGraphics);
                            drawMessageWithFlags(panelGraphics, panelMessageX, panelMessageY, false, null, 1);
                            drawPageLayout(25, true);
                            drawRegion(25, 7, true, 0, 0);
                            drawRegion(25, 10, true, 0, 0);
                            drawLabel(medalText, 25, 17, true);
                            if (lockText != null) {
                                drawLabel(lockText, 25, 18, true);
                            }

                            // three stat lines spread over the panel height
                            short panelHeight = setColorRgb(25, 4, 6);
                            int lineStep = panelHeight / 3;
                            int lineY = setColorRgb(25, 4, 3) + (panelHeight - (lineStep << 1)) / 2;
                            short labelX = setColorRgb(25, 4, 2);
                            int valueX = labelX + setColorRgb(25, 4, 5);
                            fonts[0].drawString(panelGraphics, getString(163), labelX, lineY, 6);
                            fonts[0].drawString(panelGraphics, new StringBuffer().append("").append(formatLabel(bestScores[cellIndex * 3])).toString(), valueX, lineY, 10);
                            int secondLineY = lineY + lineStep;
                            fonts[0].drawString(panelGraphics, getString(88), labelX, secondLineY, 6);
                            fonts[0].drawString(panelGraphics, new StringBuffer().append("x ").append(bestScores[cellIndex * 3 + 1]).toString(), valueX, secondLineY, 10);
                            int thirdLineY = secondLineY + lineStep;
                            fonts[0].drawString(panelGraphics, getString(89), labelX, thirdLineY, 6);
                            fonts[0].drawString(panelGraphics, new StringBuffer().append("x ").append(bestScores[cellIndex * 3 + 2]).toString(), valueX, thirdLineY, 10);
                            if (showTip) {
                                // The tip number is levelToSlot(cellIndex) + 1, placed where the
                                // '*' of string 165 was; tipText is rebuilt only on a panel
                                // redraw.
                                int markerPos = getString(165).indexOf(42);
                                tipText = new StringBuffer().append(getString(165).substring(0, markerPos)).append(levelToSlot(cellIndex) + 1).append(getString(165).substring(markerPos + 1)).toString();
                            }
                        }
                        // Each frame the cached panel is copied, then stages, tip, the entry
                        // number (string 135 with multiplier + 1, so entry 0 shows 1), message
                        // box, menu items and city name are drawn over it, with the overlay last.
                        g2D.a(mainImage, 0, 0, 0);
                        drawStages();
                        if (showTip) {
                            drawLabel(tipText, 25, 16, false);
                        }
                        drawLabel(new StringBuffer().append(getString(135)).append(multiplier + 1).toString(), 25, 15, false);
                        drawMessageWithFlags(g2D, panelMessageX, panelMessageY, false, null, 2);
                        drawMenuItems();
                        showMessage(getString(itemTypes[levelIndex] + 248), 20, 75);
                        if (showOverlay) {
                            drawTitle(g2D);
                        }
                        renderLayers(false);
                    }
                    if (msgId == 3) {
                        checkReady();
                    }
                    if (msgId == 4) {
                        resetScreen();
                    }
                    if (msgId == 5) {
                        processInput();
                    }
                    break;
                case 11:
                    // level intro
                    if (msgId == 0) {
                        // finished is raised for the duration of setup and lowered again on both
                        // paths.
                        finished = true;
                        clearPendingTap();
                        setMenuBar(26);
                        menuClosing = false;
                        helpPage = 0;
                        setActiveFont(true, levelIndex);
                        setLocationBackground(levelIndex, true);
                        setPageCell(26, 5, 8, itemTypes[levelIndex]);
                        loadLayerSprites(true);
                        clearMenuItems();
                        lastTapTime = System.currentTimeMillis();
                        firstTimeAction = true;
                        new StringBuffer().append("StateLevelIntroInit ......................................... ").append(lastTapTime);
                        drawTileAt(66, 26, 4, 15);
                        drawTileAt(65544, 26, 5, 15);
                        setCellFlag(66, 8, true);
                        setCellFlag(65544, 8, true);
                        // subState 17 resumes: the intro text is wrapped again at hintOffset - 20
                        // using the hintOffset and iconIndex kept from the earlier setup.
                        if (subState == 17) {
                            highlightX = -1;
                            effectPending = -1;
                            setGameActive(true);
                            fonts[0].measureText(getString(iconIndex), null);
                            glyphWidths = fonts[0].wrapText(getString(iconIndex), hintOffset - 20, false);
                            finished = false;
                        } else {
                            adsDisabled = false;
                            pauseBriefly();
                            // Layout comes from page 26: headerHeight is property 3 of element 1
                            // and bottomBarHeight what remains after it and property 6;
                            // contentHeight is the larger. measureBoundsClipped fills textBounds
                            // just before barLeft reads textBounds[0]. On a 240-wide screen with a
                            // 75 percent bar, barWidth is 180, barLeft = barRight = 60 -
                            // textBounds[0], hintOffset is 216 and panelX 12.
                            headerHeight = setColorRgb(26, 1, 3);
                            bottomBarHeight = DisplayConstants.gameHeight - headerHeight - setColorRgb(26, 1, 6);
                            contentHeight = headerHeight > bottomBarHeight ? headerHeight : bottomBarHeight;
                            barShift = 0;
                            activeFont.measureBoundsClipped(textBounds, 0, 0, 0, 0, false);
                            barWidth = DisplayConstants.gameWidth * barWidthPercents[itemTypes[levelIndex]] / 100;
                            barRight = barLeft = DisplayConstants.gameWidth - barWidth - textBounds[0];
                            barSpeed = 1000;
                            hintOffset = DisplayConstants.gameWidth - 24;
                            boardY = bestScore;
                            boardX = 36;
                            panelX = (DisplayConstants.gameWidth - hintOffset) / 2;
                            bonusCount = DisplayConstants.gameHeight - bottomBarHeight;
                            animStep2 = 0;
                            animCounter = 0;
                            // iconIndex picks the intro text for levelIndex2; animLimit keeps
                            // element 0 of the wrap result, and charOffset centres getMaxHeight
                            // within hintOffset, starting from panelX.
                            iconIndex = cellShorts[levelIndex2];
                            fonts[0].measureText(getString(iconIndex), null);
                            animLimit = (glyphWidths = fonts[0].wrapText(getString(iconIndex), hintOffset - 20, false))[0];
                            cursorValue = 0;
                            updateCursor();
                            charOffset = panelX + (hintOffset - getMaxHeight()) / 2;
                            updateMenuBar(levelIndex % 7 + 1, true);
                            highlightX = -1;
                            effectPending = -1;
                            finished = false;
                            dragging = false;
                        }
                        setEventState(26);
                    }
                    if (msgId == 1) {
                        updateInput();
                        tickTimers();
                        updateFrame3();
                        updateMenuInput();
                        endTouch();
                    }
                    if (msgId == 2) {
                        drawSceneAt(backGraphics2);
                    }
                    if (msgId == 3) {
                        checkReady();
                    }
                    if (msgId == 4) {
                        resetScreen();
                    }
                    if (msgId == 5) {
                        processInput();
                    }
                    break;
                case 12:
                    if (msgId == 0) {
                        // The bonus screen uses the next city: bonusLevel and cellBonus2 come from
                        // cityIndex + 1 and bonusTimer starts at 5000. Sprites 10 and 21 are
                        // disabled first, then layer sprites are loaded twice, once with no
                        // location and once for bonusLevel with sprite 9 enabled only during that
                        // load.
                        setMenuBar(33);
                        cellBonus2 = itemTypes[cityIndex + 1];
                        menuClosing = false;
                        bonusTimer = 5000;
                        bonusLevel = cityIndex + 1;
                        setActiveFont(true, bonusLevel);
                        enableSprite(10, false, true, -1);
                        enableSprite(21, false, true, -1);
                        setLocationBackground(-1, true);
                        loadLayerSprites(true);
                        setLocationBackground(bonusLevel, true);
                        enableSprite(9, true, true, -1);
                        loadLayerSprites(true);
                        enableSprite(9, false, true, -1);
                        applyTileFrame(mainDialog, 33, 1, false, false);

                        clearMenuItems();
                        setEventState(30);
                    }
                    if (msgId == 1) {
                        updateInput();
                        tickTimers();
                        updateFrame3();
                        updateBoard2x();
                        endTouch();

                    }
                    if (msgId == 2) {
                        drawHud(backGraphics2);
                    }
                    if (msgId == 3) {
                        checkReady();
                    }
                    if (msgId == 4) {
                        resetScreen();
                    }
                    if (msgId == 5) {
                        processInput();
                    }
                    break;
                case 13:
                    // Screens 13 to 24 receive the same msgId values through their own handlers.
                    handleState13(msgId);
                    break;
                case 14:
                    handleState14(msgId);
                    break;
                case 15:
                    handleState15(msgId);
                    break;
                case 16:
                    handleState16(msgId);
                    break;
                case 17:
                    handleState17(msgId);
                    break;
                case 18:
                    handleState18(msgId);
                    break;
                case 19:
                    handleState19(msgId);
                    break;
                case 20:
                    handleState20(msgId);
                    break;
                case 21:
                    handleState21(msgId);
                    break;
                case 22:
                    handleState22(msgId);
                    break;
                case 23:
                    updateState(msgId);
                    break;
                case 24:
                    handleStep(msgId);
                    break;

                default:
                    // An unlisted screenMode does nothing for any message.
                    new StringBuffer().append("State [").append(screenMode).append("] is undefined. Message sent was: ").append(msgId);
                    break;
            }
        } catch (Exception e) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(msgId).append("] and stateID[").append(screenMode).append("]");
        }
    }
}
