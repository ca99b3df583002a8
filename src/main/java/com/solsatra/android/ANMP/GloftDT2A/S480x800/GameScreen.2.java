/*
 * Runs three screen states of a canvas-based game: play, level loading and a menu. Each is a
 * handler that takes a phase code: 0 enters the state, 1 updates it, 2 paints, 3 flushes, 4
 * releases touch and 5 resets input. All state lives in static fields that the handlers share.
 * loadLevel fills the board arrays (cell codes, paths, regions, slots, timers) from an archive
 * chosen by levelIndex2, and showMenu builds its progress text from the same cacheBytes array that
 * loadLevel checks to decide which gate cells stay. Loading reads three resources in a fixed
 * order: event scripts, per-cell codes, then per-cell links, which are traced into numbered paths.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;
import java.util.Random;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

public final class GameScreen extends GameCanvasBase {
    private static boolean isPaused;
    private static boolean hintsEnabled;
    private static int frameCounter;
    private static int frameCounter2;
    private static int activeCount;
    private static long startTime;
    private static long lastTickTime2;
    private static int frameCounter3;

    private static Image backBuffer;
    private static Graphics canvasGraphics;
    private static Graphics graphics;
    private static String[] strings;
    private static int bonusCount;

    private static String statusText;
    private static int bonusCount2;
    private static int cursorRow;
    private static int cursorY;
    private static int cursorX;
    private static int cursorY2;
    private static int menuWidth;
    private static int lastMenuId;
    private static int hintTimer;
    private static short[] textWidths;
    private static int queueSize;
    private static int cacheSize;
    /**
     * Indexed by gate id in loadLevel and counted for entries equal to 1 in showMenu.
     */
    private static byte[] cacheBytes;
    private static int clipWidth;
    private static String[] labelTable;
    private static int anchorX;
    private static int anchorY2;
    private static int exitCode;
    private static int focusElement;
    /**
     * One raw script per level entry: type at index 0, payload count at index 4, payload from
     * index 5.
     */
    private static short[][] eventScripts;
    private static short[] difficultyTable;
    private static short gameMode;
    private static short difficulty3;
    private static int bossHp;
    private static int timeLimit;
    private static int pickupCount;
    private static short[][] animTable2;
    private static short[] iconIds2;
    private static short[][] levelData2;
    private static SoundManager[][] cellGrid2;
    private static int currentLevel;
    private static int levelIndex2;
    private static SoundManager cursorCell;
    private static int elapsedMillis2;
    private static int timeElapsed;
    private static int focusIndex;
    private static int remainingCount;
    private static boolean hasAnim;
    private static boolean paused6;
    private static boolean bossActive;
    private static boolean hasShield;
    private static boolean fastMode;
    private static boolean hasLives;
    private static boolean allSlotsFull;
    private static boolean animatingMatch;
    private static boolean hasCombo;
    private static boolean allowPassThrough;
    private static boolean hasMagnet;
    private static boolean bonusUnlocked;
    private static int cycleInterval;
    private static int bonusMode;
    private static int touchState;
    private static Random random4;
    private static String currentPath;
    private static int lastLevel;
    /**
     * Set to 5 at the end of each level parse; case 7 copies it into lastLevel.
     */
    private static int pendingLevel;
    private static boolean active;
    private static int exitCode2;
    private static int animScale;
    private static int pressedKey;
    private static int helpStep;
    /**
     * -1 when animScale has changed since the last menu update; the menu paint phase repaints the
     * board once and then sets it back to 0.
     */
    private static int menuState;

    private static SpriteSheet[] sprites;
    private static int screenId;
    private static int screenId2;
    private static int cellStep;
    private static short[][][] levelData = null;
    private static short[][][] animTable = null;
    private static int frameDelay = 40;
    private static boolean dataLoaded = false;
    private static int[] barColors;
    private static int chunkIndex;
    private static int[] colOffsets;
    private static int mapWidth;
    private static int mapHeight;
    private static int[] cellTypes;
    /**
     * Ten entries; loading resets every one to -1 and queueSize to 0.
     */
    private static int[] queue;
    private static byte[] slotTypes;
    /**
     * One entry per cell after loading remaps the raw codes into flag values.
     */
    private static int[] cellFlags2;
    private static short[] cellPriority;
    /**
     * Direction codes per cell, read from the third level resource.
     */
    private static int[] cellLinks;
    private static int[] groupFlags;
    private static byte[] cellVariant;
    /**
     * Path number each cell belongs to; new paths are numbered above the highest value already
     * present.
     */
    private static byte[] cellRegion;
    /**
     * For each cell, the next cell on its path, -1, or a tag of 64 or more that is still waiting
     * to be matched.
     */
    private static byte[] nextCell;
    /**
     * For each cell, the previous cell on its path, -1, or a tag of 64 or more.
     */
    private static byte[] prevCell;
    /**
     * Indexed by path number: 1 for a closed loop, 0 for an open path.
     */
    private static byte[] regionLooped;
    private static int[] cellGroup;
    private static byte[] cellTimer;
    private static int[] iconX;
    /**
     * Slot cell index, or -1 while the slot is still free for a type 15 entry.
     */
    private static int[] heldCell;
    private static byte[] heldCount;
    private static int maxMoves;
    private static int minRegionSize;
    private static int rewardA;
    private static int rewardB;
    private static int focusedCell;

    /**
     * Registers five key mappings through GameCanvasBase.mapKey, then clears the pause flag, the
     * counters and startTime. hintsEnabled starts true and lastTickTime2 starts at -1.
     */
    GameScreen(Object obj, Object obj2) {
        super(obj, obj2);
        GameCanvasBase.mapKey(false, 19, 8);
        GameCanvasBase.mapKey(false, 21, 10);
        GameCanvasBase.mapKey(false, 22, 12);
        GameCanvasBase.mapKey(false, 20, 14);
        GameCanvasBase.mapKey(false, 23, 11);
        screenId2 = 1;
        screenId = -1;
        cellStep = -1;
        isPaused = false;
        hintsEnabled = true;
        frameCounter2 = 0;
        frameCounter = 0;
        frameCounter3 = 0;
        activeCount = 0;
        startTime = 0L;
        lastTickTime2 = -1L;
    }

    /**
     * Play-state handler. Phase 0 restarts the game on focusElement, phase 1 runs one update step,
     * phase 2 paints, and phases 3 to 5 call the shared flush, touch-release and input-reset
     * helpers. The checks are separate ifs, but only one of them can match a given phase.
     */
    private void updateState(int n) {
        if (n == 0) {
            resetScreenState(5);
            // Entering from screenId 17 shows the result panel with false and then with true, and
            // updates timers, all before startGame runs and before sounds are stopped.
            if (screenId == 17) {
                showResultPanel(false);
                showResultPanel(true);
                updateTimers();
            }
            startGame(focusElement);
            setRowFlag(65536, 4, true);
            SoundManager.stopAll();
            // Cleared last, so it is 0 whatever the calls above did to it.
            exitCode2 = 0;
        }
        if (n == 1) {
            updateInput();
            clearHints();
            updateScreen(false);
            updateMenuState();
        }
        if (n == 2) {
            // The scene is drawn first, so the screen layer is painted over it.
            paintScene(graphics);
            paintScreen(graphics);
        }
        if (n == 3) {
            flushIfReady();
        }
        if (n == 4) {
            releaseTouch();
        }
        if (n == 5) {
            resetInput();
        }
    }

    /**
     * Loading-state handler. Phase 0 empties the queue and enables GameCanvasBase. Phase 1 acts on
     * exitCode: 7 copies pendingLevel into lastLevel and rebuilds level and board state, 0 parses
     * the level archive, and any other value only reaches updateMenuState.
     */
    private void loadLevel(int n) {
        if (n == 0) {
            resetScreenState(21);
            queueSize = 0;
            for (int i = 0; i < 10; i++) {
                queue[i] = -1;
            }
            GameCanvasBase.enabled = true;
        }
        if (n == 1) {
            updateInput();
            clearHints();
            switch (exitCode) {
                case 7:
                    lastLevel = pendingLevel;
                    initLevelState();
                    initBoardState();
                    clearBuffers();
                    getKeyMapping(2);
                    break;
                // Resets the per-level flags and grids first, because several event types below
                // overwrite single cells of these arrays and rely on the rest being at their reset
                // values.
                case 0:
                    // Tiles for currentLevel are loaded here only when dataLoaded is false.
                    if (!dataLoaded) {
                        drawSelection(currentLevel, true);
                        loadTiles(true);
                    }
                    focusedCell = -1;
                    eventScripts = null;
                    difficultyTable = null;
                    levelData2 = null;
                    animTable2 = null;
                    cellGrid2 = null;
                    bossHp = -1;
                    helpStep = -1;
                    timeLimit = -1;
                    pickupCount = 0;
                    paused6 = false;
                    hasLives = false;
                    allSlotsFull = false;
                    animatingMatch = false;
                    hasCombo = false;
                    allowPassThrough = false;
                    hasMagnet = false;
                    bonusUnlocked = false;
                    bossActive = false;
                    clipWidth = 0;
                    // All cell arrays cover 64 cells, an 8-wide grid, as the position formula col
                    // + (row << 3) below shows.
                    for (int i = 0; i < 64; i++) {
                        cellTimer[i] = 0;
                        cellGroup[i] = 0;
                    }
                    // Every cell starts with no path neighbours (-1) and a random variant of 0 or
                    // 1. A type 14 entry can later set the variant to 16, which is why this loop
                    // runs before the events.
                    for (int i = 0; i < 64; i++) {
                        cellRegion[i] = 0;
                        nextCell[i] = -1;
                        prevCell[i] = -1;
                        byte[] variants = cellVariant;
                        int v = random4.nextInt();
                        if (v < 0) {
                            // Negating Integer.MIN_VALUE leaves it negative, but that value is
                            // even, so v % 2 is still 0 and the variant is always 0 or 1.
                            v = -v;
                        }
                        variants[i] = (byte) (v % 2);
                    }
                    currentPath = "/6";
                    char lastChar = "/6".charAt(currentPath.length() - 1);
                    // The archive name is "/" followed by the last digit of "/6" plus levelIndex2;
                    // for example, levelIndex2 of 2 gives "/8".
                    currentPath = new StringBuffer()
                        .append("/")
                        .append(Integer.toString(Character.digit(lastChar, 10) + levelIndex2))
                        .toString();
                    GameCanvasBase.setArchive(currentPath);
                    // The first pass over this resource only counts entries, so the arrays below
                    // can be sized exactly.
                    byte[] entries = GameCanvasBase.loadBytes(0);
                    int nSpawns = 0;
                    int nDiffTiles = 0;
                    int nEvents = 0;
                    int nGates = 0;
                    int j = 0;
                    // each entry holds its type at +0 and a count at +8, followed by that many shorts
                    while (j < entries.length) {
                        // Every entry counts as an event; types 6, 12 and 17 are also tallied
                        // separately.
                        nEvents++;
                        int evType = GameCanvasBase.readShortLE(entries, j);
                        if (evType == 6) {
                            nSpawns++;
                        } else if (evType == 12) {
                            nDiffTiles++;
                        } else if (evType == 17) {
                            nGates++;
                        }
                        j += 8;
                        // Because + binds tighter than <<, this skips (count + 1) * 2 bytes. An
                        // entry therefore spans 8 + 2 * (count + 1) bytes, which is count + 5
                        // shorts; a count of 3 gives 16 bytes, or 8 shorts.
                        j += GameCanvasBase.readShortLE(entries, j) + 1 << 1;
                    }
                    eventScripts = new short[nEvents][];
                    // Stays null unless a type 7 entry supplies it.
                    difficultyTable = null;
                    levelData2 = new short[nSpawns][];
                    animTable2 = new short[nDiffTiles][];
                    // Each type 12 entry gets three fresh SoundManager objects.
                    cellGrid2 = new SoundManager[nDiffTiles][3];
                    short[] gateIds = new short[nGates];
                    for (int i = 0; i < nDiffTiles; i++) {
                        for (int j2 = 0; j2 < 3; j2++) {
                            cellGrid2[i][j2] = new SoundManager();
                        }
                    }
                    // The cursor object is kept across loads and reset rather than recreated.
                    if (cursorCell == null) {
                        cursorCell = new SoundManager();
                    } else {
                        cursorCell.reset();
                    }
                    cursorCell.setFrameSet(sprites[47]);
                    cursorCell.play(0, -1);
                    int numTiles = 0;
                    int iconIdx2 = 0;
                    j = 0;
                    int eventIdx = 0;
                    for (int k = 0; k < nEvents; k++) {
                        // The same count + 5 shorts that the first pass skipped, so j stays
                        // aligned on entry starts.
                        int size = GameCanvasBase.readShortLE(entries, j + 8) + 5;
                        eventScripts[k] = new short[size];
                        short[] script = eventScripts[k];
                        for (int l = 0; l < size; l++) {
                            script[l] = GameCanvasBase.readShortLE(entries, j);
                            j += 2;
                        }
                        int evType = script[0];
                        if (evType == 6) {
                            // Copies shorts 1 to nTiles + 4, which is the header after the type
                            // plus the payload.
                            int nTiles = script[4];
                            levelData2[eventIdx] = new short[nTiles + 4];
                            for (int l = 0; l < nTiles + 4; l++) {
                                levelData2[eventIdx][l] = script[l + 1];
                            }
                            eventIdx++;
                        } else if (evType == 13) {
                            // Shorts 2 and 3 divided by 54 give the column and row; for example,
                            // 108 and 162 give 2 + (3 << 3) = 26.
                            int diffPos = ((script[2] / 54) + ((script[3] / 54) << 3));
                            // Adding 64 keeps these tags clear of cell indices 0 to 63; the link
                            // tracing below treats any value of 64 or more as a tag to match.
                            nextCell[diffPos] = (byte) (script[5] + 64);
                            prevCell[diffPos] = (byte) (script[1] + 64);
                            playSound(15);
                        } else if (evType == 12) {
                            int nBlank = script[4];
                            animTable2[numTiles] = new short[nBlank + 3];
                            for (int l = 0; l < nBlank + 3; l++) {
                                short bVal = script[l + 2];
                                // Only the first two copied values are divided by 54; the rest are
                                // copied as they are.
                                if (l == 0 || l == 1) {
                                    bVal /= 54;
                                }
                                animTable2[numTiles][l] = bVal;
                            }
                            numTiles++;
                            hasMagnet = true;
                        } else if (evType == 14) {
                            int darkPos = ((script[2] / 54) + ((script[3] / 54) << 3));
                            cellVariant[darkPos] = 16;
                        } else if (evType == 15) {
                            short tid = script[1];
                            for (int l = 0; l < 5; l++) {
                                // Takes the first slot that is still free (heldCell -1) and whose
                                // iconX equals short 1. It depends on a type 10 entry earlier in
                                // the archive having filled iconX and emptied heldCell, since this
                                // load does not reset them otherwise.
                                if (heldCell[l] == -1 && iconX[l] == tid) {
                                    iconX[l] = script[5];
                                    heldCell[l] = ((script[2] / 54) + ((script[3] / 54) << 3));
                                    break;
                                }
                            }
                        } else if (evType == 16) {
                            int timerPos = ((script[2] / 54) + ((script[3] / 54) << 3));
                            cellTimer[timerPos] = (byte) script[5];
                        } else if (evType == 2) {
                            gameMode = script[5];
                            cycleInterval = script[6] + 1;
                            // Short 7 is read both as minRegionSize and, in mode 3, as maxMoves.
                            minRegionSize = script[7];
                            allowPassThrough = (script[8] == 1);
                            // The frame of sprite 23 follows allowPassThrough: 1 when set, 0
                            // otherwise.
                            sprites[23].setFrame(allowPassThrough ? 1 : 0);
                            if (gameMode == 1) {
                                hasShield = true;
                                fastMode = false;
                            } else if (gameMode == 2) {
                                bossActive = true;
                                hasShield = false;
                                fastMode = false;
                            } else if (gameMode == 3) {
                                hasShield = false;
                                fastMode = true;
                                maxMoves = script[7];
                            } else {
                                hasShield = false;
                                fastMode = false;
                            }
                        } else if (evType == 3) {
                            bossHp = script[5];
                        } else if (evType == 9) {
                            // Builds eight values from sixteen shorts: l = 0, 2, …, 14 fills
                            // iconIds2[0] to [7], with the even short as the low byte and the next
                            // short shifted into the high byte.
                            for (int l = 0; l < 15; l += 2) {
                                iconIds2[l >> 1] = script[l + 5];
                                iconIds2[l >> 1] |= script[l + 5 + 1] << 8;
                            }
                            remainingCount = 0;
                            hasLives = true;
                        } else if (evType == 4) {
                            // Seconds to milliseconds; for example, 90 gives 90000 in both
                            // timeLimit and elapsedMillis2.
                            elapsedMillis2 = timeLimit = script[5] * 1000;
                            timeElapsed = 0;
                            focusIndex = 0;
                        } else if (evType == 5) {
                            difficulty3 = script[5];
                            // Difficulty 2 sets bonusMode to 1 and animatingMatch; difficulty 1
                            // sets bonusUnlocked instead.
                            if (difficulty3 == 2) {
                                bonusMode = 1;
                                animatingMatch = true;
                            }
                            if (difficulty3 == 1) {
                                bonusUnlocked = true;
                            }
                            rewardA = script[6];
                            rewardB = script[7];
                        } else if (evType == 10) {
                            // Fills the five slots from shorts 6 to 10 and marks every slot empty
                            // with no held count.
                            for (int l = 0; l < 5; l++) {
                                iconX[l] = script[l + 6];
                                heldCell[l] = -1;
                                heldCount[l] = 0;
                            }
                            allSlotsFull = true;
                        } else if (evType == 17) {
                            // Gate ids are kept in archive order; the gate cells below are paired
                            // with them in that order.
                            gateIds[iconIdx2++] = script[5];
                        } else if (evType == 8) {
                            paused6 = true;
                        } else if (evType == 7) {
                            int nD = script[4];
                            difficultyTable = new short[nD];
                            for (int l = 0; l < nD; l++) {
                                difficultyTable[l] = script[l + 4 + 1];
                            }
                        }
                    }
                    // The second resource holds one little-endian short per cell.
                    byte[] cellData = GameCanvasBase.loadBytes(1);
                    int nCells = cellData.length / 2;
                    for (int k = 0; k < nCells; k++) {
                        cellFlags2[k] = GameCanvasBase.readShortLE(cellData, k << 1);
                        // Codes 0 to 5, and negative codes other than -1, are left unchanged.
                        if (cellFlags2[k] >= 6 && cellFlags2[k] < 13) {
                            hasAnim = true;
                            // Java masks an int shift count to five bits, and 4096 is a multiple
                            // of 32, so the shift is code - 6. For example, code 8 gives (4096 <<
                            // 2) | 0x18 = 0x4018.
                            cellFlags2[k] = (4096 << ((cellFlags2[k] + 4096) - 6)) | 0x18;
                        } else if (cellFlags2[k] >= 17) {
                            // The gate flag 0x400000 keeps code - 17 in the low bits; for example,
                            // 20 becomes 0x400003.
                            cellFlags2[k] = 0x400000 | (cellFlags2[k] - 17);
                        } else if (cellFlags2[k] == -1) {
                            cellFlags2[k] = 0x19;
                        } else if (cellFlags2[k] == 13) {
                            cellFlags2[k] = 0x1d;
                            pickupCount++;
                        } else if (cellFlags2[k] == 14) {
                            cellFlags2[k] = 0x1c;
                        } else if (cellFlags2[k] == 15) {
                            cellFlags2[k] = 0x1f;
                            hasCombo = true;
                        } else if (cellFlags2[k] == 16) {
                            cellFlags2[k] = 0x20;
                        }
                    }
                    // The last argument is 1 only when neither a type 9 nor a type 10 entry was
                    // seen.
                    drawBar(8, 10, 10, !hasLives && !allSlotsFull ? 1 : 0);
                    for (int k = 0; k < 64; k++) {
                        cellPriority[k] = -1;
                    }
                    j = 0;
                    // Gate cells take gateIds in cell order. Once the ids run out the loop stops,
                    // and any remaining gate cells keep their flag.
                    for (int k = 0; k < nCells; k++) {
                        if ((cellFlags2[k] & 0x400000) != 0) {
                            if (j >= nGates) {
                                break;
                            }
                            // A gate whose cacheBytes entry is 0 keeps its flag and writes its id
                            // into every cell's priority, so a later gate that also stays
                            // overwrites an earlier one. Otherwise the XOR clears only the gate
                            // flag and leaves the index bits.
                            if (cacheBytes[gateIds[j]] == 0) {
                                for (int l = 0; l < 64; l++) {
                                    cellPriority[l] = gateIds[j];
                                }
                                playSound(16);
                            } else {
                                cellFlags2[k] ^= 0x400000;
                            }
                            j++;
                        }
                    }
                    buildLevelLinks();
                    byte[] linkData = GameCanvasBase.loadBytes(2);
                    int nLinks = linkData.length / 2;
                    // Paths are traced only when the link resource covers at least 64 cells.
                    if (nLinks >= 64) {
                        byte lastRegion = 0;
                        // The highest region present before tracing. Paths traced here are
                        // numbered from lastRegion + 1, so a cell whose region is at most
                        // lastRegion has not yet been claimed by this pass.
                        for (int k = 0; k < 64; k++) {
                            if (cellRegion[k] > lastRegion) {
                                lastRegion = cellRegion[k];
                            }
                        }
                        for (int k = 0; k < nLinks; k++) {
                            cellLinks[k] = GameCanvasBase.readShortLE(linkData, k << 1);
                        }
                        int regionId = (byte) (lastRegion + 1);
                        for (int start = 0; start < 64; start++) {
                            if (cellLinks[start] != -1 && cellRegion[start] <= lastRegion) {
                                int next = start;
                                int current = start;
                                // follow the links forward from the start cell
                                while (true) {
                                    // 0 or 4 steps up a row (-8), 1 or 5 steps right, 2 or 6 steps
                                    // down, 3 or 7 steps left, 8 ends the path and 9 jumps through
                                    // a tag.
                                    int link = cellLinks[next];
                                    if (link == 0 || link == 4) {
                                        next = (byte) (next - 8);
                                    } else if (link == 1 || link == 5) {
                                        next = (byte) (next + 1);
                                    } else if (link == 2 || link == 6) {
                                        next = (byte) (next + 8);
                                    } else if (link == 3 || link == 7) {
                                        next = (byte) (next - 1);
                                    } else if (link == 8) {
                                        next = -1;
                                    } else if (link == 9) {
                                        next = 64;
                                    }
                                    cellRegion[current] = (byte) regionId;
                                    if (next == 64) {
                                        // jump to the cell whose back tag matches this cell's forward tag
                                        int dest = -1;
                                        byte tag = nextCell[current];
                                        for (int l = 0; l < 64; l++) {
                                            if (prevCell[l] == tag) {
                                                dest = l;
                                                break;
                                            }
                                        }
                                        // When no cell carries the matching back tag, next stays
                                        // 64, nextCell keeps the tag, and the check below ends the
                                        // trace.
                                        if (dest != -1) {
                                            nextCell[current] = (byte) dest;
                                            next = dest;
                                        }
                                    } else {
                                        nextCell[current] = (byte) next;
                                    }
                                    // The trace stops at an open end: code 8, a failed jump, or a
                                    // step past the top or bottom of the grid.
                                    if (next < 0 || next >= 64) {
                                        break;
                                    }
                                    cellRegion[next] = (byte) regionId;
                                    prevCell[next] = (byte) current;
                                    // Coming back to the start cell means the path is a closed
                                    // loop.
                                    if (start == next) {
                                        break;
                                    }
                                    current = next;
                                }
                                if (start != next) {
                                    // the path is open: extend it backwards from the start cell
                                    int back = start;
                                    int previous = start;
                                    do {
                                        // A predecessor is an unclaimed neighbour whose link
                                        // points into this cell: above pointing down, left
                                        // pointing right, below pointing up, right pointing left,
                                        // tried in that order. Cells already given this regionId
                                        // fail the region test, so the walk does not revisit them.
                                        if (back >= 8 && (cellLinks[back - 8] == 2 || cellLinks[back - 8] == 6) && cellRegion[back - 8] <= lastRegion) {
                                            back = (byte) (back - 8);
                                        } else if (back > 0 && (cellLinks[back - 1] == 1 || cellLinks[back - 1] == 5) && cellRegion[back - 1] <= lastRegion) {
                                            back = (byte) (back - 1);
                                        } else if (back < 56 && (cellLinks[back + 8] == 0 || cellLinks[back + 8] == 4) && cellRegion[back + 8] <= lastRegion) {
                                            back = (byte) (back + 8);
                                        } else if (back < 63 && (cellLinks[back + 1] == 3 || cellLinks[back + 1] == 7) && cellRegion[back + 1] <= lastRegion) {
                                            back = (byte) (back + 1);
                                        } else if (prevCell[back] >= 64) {
                                            byte tag = prevCell[back];
                                            for (int l = 0; l < 64; l++) {
                                                if (nextCell[l] == tag) {
                                                    back = l;
                                                    break;
                                                }
                                            }
                                        }
                                        // Links both cells in both directions and claims both for
                                        // this region.
                                        if (back != previous) {
                                            prevCell[previous] = (byte) back;
                                            nextCell[back] = (byte) previous;
                                            cellRegion[previous] = (byte) regionId;
                                            cellRegion[back] = (byte) regionId;
                                            previous = back;
                                        } else if (cellLinks[back] < 4) {
                                            prevCell[back] = -1;
                                            cellRegion[back] = (byte) regionId;
                                            break;
                                        }
                                    } while (back != start);
                                    regionLooped[regionId] = 0;
                                } else {
                                    regionLooped[regionId] = 1;
                                }
                                // Every traced path gets flag 512 in groupFlags.
                                groupFlags[regionId] |= 512;
                                regionId++;
                                // Kept in byte range because cellRegion stores bytes.
                                regionId = (byte) regionId;
                            }
                        }
                    }
                    GameCanvasBase.releaseStream();
                    // pendingLevel is always 5 here, so exitCode becomes 6 only when lastLevel is
                    // already 5, as after a case 7 pass.
                    pendingLevel = 5;
                    if (pendingLevel == lastLevel) {
                        exitCode = 6;
                    }
                    break;
                default:
                    break;
            }
            // Runs for every exitCode, including the ones the switch ignores.
            updateMenuState();
        }
        if (n == 2) {
            paintScene(graphics);
        }
        if (n == 3) {
            flushIfReady();
        }
        if (n == 4) {
            releaseTouch();
        }
        if (n == 5) {
            resetInput();
        }
    }

    /**
     * Menu-state handler. Phase 0 builds the slot grid and the progress text, phase 1 handles
     * hover, scrolling and three button ids, phase 2 paints, and phase 4 also calls resetPending
     * when active is set.
     */
    private void showMenu(int n) {
        if (n == 0) {
            loadTiles(false);
            resetIdle();
            decodeBit(28);
            initLevelCells(28);
            // Starting at -1 makes the first update set menuState to -1, and so repaint the board,
            // unless animScale is itself -1.
            lastMenuId = -1;
            int n2 = 0;
            // Counts entries equal to 1 among the first cacheSize; 3 of 20 gives strings[167]
            // followed by "3/20".
            for (int n3 = 0; n3 < cacheSize; n3++) {
                if (cacheBytes[n3] == 1) {
                    n2++;
                }
            }
            statusText = new StringBuffer()
                .append(strings[167])
                .append(n2)
                .append("/")
                .append(cacheSize)
                .toString();
            anchorX = tileAt(28, 2, 3);
            anchorY2 = tileAt(28, 2, 6);
            // Twelve slots. Type 0 gets tile 0, types 1 and 2 get cellTypes[i] + 1, and slots 8
            // and above go through queueEffect instead of selectCell. Type 2 also gets the label
            // "10/10", and any other type is left untouched.
            for (int i = 0; i < 12; i++) {
                switch (slotTypes[i]) {
                    case 0:
                        selectCell(i, 26, 0);
                        break;
                    case 1:
                        if (i >= 8) {
                            queueEffect(i, 26, cellTypes[i] + 1, 33, 2);
                        } else {
                            selectCell(i, 26, cellTypes[i] + 1);
                        }
                        break;
                    case 2:
                        labelTable[i] = "10/10";
                        if (i >= 8) {
                            queueEffect(i, 26, cellTypes[i] + 1, 33, 2);
                        } else {
                            selectCell(i, 26, cellTypes[i] + 1);
                        }
                        break;
                }
            }
            resetSelection();
            // The three ids drawn here are the same values that phase 1 checks in pressedKey.
            drawCentered(65541, 28, 12, 15);
            drawCentered(65537, 28, 4, 15);
            drawCentered(65538, 28, 5, 15);
            resetScreenState(27);
        }
        if (n == 1) {
            updateInput();
            clearHints();
            decrementFrameCount();
            // touchState is saved around updateItemHover and restored if it was nonzero, so hover
            // handling cannot clear a touch already in progress. A zero value keeps whatever
            // updateItemHover set.
            int touchState_t = touchState;
            updateItemHover();
            if (touchState_t != 0) {
                touchState = touchState_t;
            }
            updateScroll();
            updateEffects();
            handleMenuAction();
            // 61 and 65541 both call getKeyMapping(4), and 65537 and 65538 recompute the row
            // bounds. Each handled id also clears touchState.
            switch (pressedKey) {
                case 61:
                case 65541:
                    getKeyMapping(4);
                    touchState = 0;
                    break;
                case 65537:
                    computeRowBoundsUp();
                    touchState = 0;
                    break;
                case 65538:
                    computeRowBoundsDown();
                    touchState = 0;
                    break;
            }
            // Any change in animScale since the previous update flags the board for one repaint in
            // phase 2.
            if (lastMenuId != animScale) {
                menuState = -1;
            }
            lastMenuId = animScale;
            updateMenuState();
        }
        if (n == 2) {
            // drawEntries runs with true before the rest of the frame and with false after it.
            drawEntries(true);
            Graphics screenGraphics = graphics;
            // The board is repainted through canvasGraphics only when flagged; every frame then
            // copies backBuffer to graphics at 0,0 before the overlays are drawn.
            if (menuState != 0) {
                menuState = 0;
                paintBoard(canvasGraphics);
            }
            screenGraphics.a(backBuffer, 0, 0, 0);
            drawHighlightedAt(screenGraphics, anchorX, anchorY2, false, null, 2);
            drawColumns();
            drawItems();
            drawBanner(strings[120], 20, 150);
            drawEntries(false);
        }
        if (n == 3) {
            flushIfReady();
        }
        if (n == 4) {
            releaseTouch();
            // resetPending(0, 3) runs only while active is set.
            if (active) {
                resetPending(0, 3);
            }
        }
        if (n == 5) {
            resetInput();
        }
    }
}
