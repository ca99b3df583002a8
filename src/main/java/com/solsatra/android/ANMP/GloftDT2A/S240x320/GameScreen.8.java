/*
 * Resets saved progress to defaults and loads one level's data from a numbered resource pack into
 * static tables that the rest of the engine reads. loadLevel runs one step, chosen by eventTimer.
 * Step 0 clears the previous level. It then reads three pack entries in order: typed records, a
 * per-cell code table, and per-cell arrow directions that are traced into linked paths over an 8x8
 * grid of 64 cells. Step 7 resets runtime state afterwards. Both methods write into static arrays
 * they do not allocate, so those arrays must exist with the lengths looped over here before either
 * runs.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.Random;

import javax.microedition.androidwrapper.y;

public final class GameScreen extends GameEngine {
    private static y backGraphics2;
    /**
     * Selects which loadLevel step runs: 0 performs the full load and 7 resets runtime state; the
     * load sets it to 6 when prevState2 already equals 5.
     */
    private static int eventTimer;
    private static long saveTime;
    /**
     * One row per type-12 record; the first two values are divided by 27 and the rest are copied
     * as read.
     */
    private static short[][] groupTable;
    /**
     * One row per type-6 record, holding entry[1] through entry[count + 4] of that record.
     */
    private static short[][] cellData;
    /**
     * groupCount rows of three SoundMixer objects, rebuilt from scratch on every load.
     */
    private static SoundMixer[][] entryGrid;
    private static int levelIndex;
    private static int levelIndex2;
    /**
     * Every raw record of pack entry 0 in file order; entry[0] is the type code and entry[4] the
     * payload count.
     */
    private static short[][] recordData;
    /**
     * Payload of the last type-7 record, or null when the level has none.
     */
    private static short[] extraData;
    private static short gameMode2;
    private static short gameMode3;
    private static int pickupCount;
    /**
     * Created on the first load, then reset and reused; bound to sprites[44] each time.
     */
    private static SoundMixer pathFinder;
    /**
     * Set together with entitySlotB from a type-4 record, as its value times 1000.
     */
    private static int score;
    private static int elapsed;
    private static int carriedTime;
    private static int bonusY;
    private static int dropCount;
    private static byte[] profileKeyA;
    private static byte[] profileKeyB;
    private static byte[] profileKeyC;
    private static byte[] profileKeyD;
    private static byte[] profileKeyE;
    private static String dataPath;
    private static int distanceTravelled;
    private static int gameTimeMax;
    private static int difficulty2;
    private static int levelIndex3;
    private static ImageData[] sprites;
    private static boolean isFirstRun = false;
    private static int animStepH;
    private static int[] colorTable;
    private static int[] coordBlinkD;
    private static int[] cellFlags;
    private static int menuSelection;
    private static int countP;
    private static int itemTotal;
    private static byte[] byteTable;
    private static int pathCursor;
    private static int blockCount;
    private static int[] bestScores;
    private static byte[] cellFlags2;
    private static byte[] reachMask;
    private static int bonusCoins;
    private static int finalChecksum;
    private static byte[] cellRevealed;
    private static byte[] bestMedals;
    private static int gameMode;
    private static int gameSubMode;
    /**
     * One code per grid cell from pack entry 1; loadLevel replaces each raw value in place with
     * its encoded form.
     */
    private static int[] cellIds;
    /**
     * After loading, all 64 entries hold either -1 or the same type-17 id.
     */
    private static short[] entityFlags;
    /**
     * Direction code per cell from pack entry 2: 0 or 4 steps up, 1 or 5 right, 2 or 6 down, 3 or
     * 7 left, 8 ends the path, 9 jumps by link id, and -1 marks a cell with no arrow.
     */
    private static int[] arrowDirs;
    private static int bonusThreshold;
    private static int entitySlotB;
    private static short[] columnHeights;
    private static byte[] cellFlags3;
    /**
     * Path group number per cell; numbers above the highest value present before tracing belong to
     * paths traced in this load.
     */
    private static byte[] cellGroup;
    /**
     * Next cell along a path, -1 at an end, or an id of 64 and up from a type-13 record that the
     * path pass resolves.
     */
    private static byte[] cellLink;
    /**
     * Previous cell along a path, -1 at a path head, or an id of 64 and up from a type-13 record.
     */
    private static byte[] cellNeighbors;
    private static int[] groupFlags;
    /**
     * Indexed by group number: 1 for a path that closes into a loop, 0 for an open path.
     */
    private static byte[] cellMode;
    /**
     * A random 0 or 1 per cell, or 16 where a type-14 record sits.
     */
    private static byte[] cellModes;
    private static int[] cellBadge;
    private static byte[] cellCount3;
    private static int[] monsterTypes;
    private static int[] slotIds;
    private static byte[] slotState;
    private static int hintTimer3;
    private static int gateCount;
    private static int startX;
    private static int startY;
    private static int currentLevel2;
    private static boolean hasSave;
    private static boolean hasSave2;
    private static boolean canRestart;
    private static boolean animating3;
    private static boolean canSlide;
    private static boolean hasPickup;
    private static boolean fullscreen;
    private static boolean fillMode;
    private static boolean hasKey;
    private static boolean allowOverlap;
    private static boolean hasTrap;
    private static boolean hasBeacon;
    private static int smokeInterval;
    private static int lastRank;
    private static Date[] dates;
    private static int[] recordScores;
    private static boolean hardMode;
    private static int hitCountA;
    private static int exploderCounter;
    private static int hitCount;
    private static int hitCountD;
    private static int cannonShots;
    private static int hitCountF;
    private static int hitCountG;
    private static int keyIndexA;
    private static int keyIndexB;
    private static int[] goalFlags;
    private static int bestScore2;
    private static int actionTotal;
    private static int activationCount;
    private static int bestCombo;
    private static int bestStreak;
    private static int bestHits;
    private static int flagY;
    private static int flagZ;
    private static int playerZ;
    private static int bestCombo2;
    private static int comboCounter;
    private static int bonusB;
    private static int bonusC;
    private static int bonusD;
    private static int layoutId;
    private static int layoutSize;
    private static int bestScore3;
    private static int pickIndex;
    private static int pickCount;
    private static boolean firstRun;
    private static boolean needRedraw;
    private static Random random2;
    private static int prevState2;
    private static int nextState;
    /**
     * These flags record whether the images of sprites[22] (A) and sprites[24] (B for traps, C
     * when animating3) are built, so a load renders or releases images only when the need changes.
     */
    private static boolean hasCellsA;
    private static boolean hasCellsB;
    private static boolean hasCellsC;

    /**
     * Restores default progress by zeroing counters, seeding the five-entry record table and
     * clearing per-level tables. Every array it writes except the profile keys must already be
     * allocated, at least as long as its loop bound here, such as 360 for bestScores and 120 for
     * cellRevealed.
     */
    private static void resetState3() {
        for (int idx = 0; idx < 32; idx++) cellFlags3[idx] = 0;
        for (int idx = 0; idx < 6; idx++) goalFlags[idx] = 0;
        distanceTravelled = 0;
        gameTimeMax = 0;
        bestScore2 = 0;
        actionTotal = 0;
        activationCount = 0;
        bestCombo = 0;
        bestStreak = 0;
        bestHits = 0;
        flagY = 0;
        flagZ = 0;
        playerZ = 0;
        bestScore3 = 0;
        bestCombo2 = 0;
        comboCounter = 0;
        bonusB = 0;
        bonusC = 0;
        bonusD = 0;
        layoutId = 0;
        layoutSize = 0;
        bonusCoins = 0;
        finalChecksum = 0;
        pickIndex = 0;
        pickCount = 0;
        lastRank = 1;
        hitCountA = 0;
        exploderCounter = 0;
        hitCount = 0;
        hitCountD = 0;
        cannonShots = 0;
        hitCountF = 0;
        hitCountG = 0;
        saveTime = 0L;
        long time = new Date().getTime();
        // Seeds descending record scores 5000, 4000, 3000, 2000, 1000. Each date lies idx days
        // plus one minute before now: idx 2 gives time - (172800000 + 60000). The day product
        // stays within int range, because the largest, 4 * 86400000, is 345600000.
        for (int idx = 0; idx < 5; idx++) {
            recordScores[idx] = 5000 - idx * 1000;
            dates[idx] = new Date(time);
            dates[idx].setTime(time - (idx * 24 * 60 * 60 * 1000 + 60000));
        }
        for (int idx = 0; idx < 360; idx++) bestScores[idx] = 0;
        // Only the first itemTotal bytes are cleared, so itemTotal must not exceed byteTable's
        // length.
        for (int idx = 0; idx < itemTotal; idx++) byteTable[idx] = 0;
        // Each profile key gets a new 15-byte array instead of clearing the old one, so any other
        // reference to the previous array keeps its contents.
        profileKeyA = new byte[15];
        for (int idx = 0; idx < 15; idx++) profileKeyA[idx] = 0;
        profileKeyB = new byte[15];
        for (int idx = 0; idx < 15; idx++) profileKeyB[idx] = 0;
        profileKeyC = new byte[15];
        for (int idx = 0; idx < 15; idx++) profileKeyC[idx] = 0;
        keyIndexA = -1;
        profileKeyD = new byte[15];
        for (int idx = 0; idx < 15; idx++) profileKeyD[idx] = 0;
        keyIndexB = -1;
        profileKeyE = new byte[15];
        for (int idx = 0; idx < 15; idx++) profileKeyE[idx] = 0;
        gameMode = 0;
        gameSubMode = 0;
        difficulty2 = 0;
        levelIndex3 = 0;
        reachMask[0] = 1;
        hardMode = false;
        firstRun = true;
        needRedraw = true;
        blockCount = 0;
        for (int idx = 0; idx < 120; idx++) {
            cellRevealed[idx] = 0;
            bestMedals[idx] = 0;
        }
        // After clearing, only the first of the twelve cellFlags2 entries is set.
        for (int idx = 0; idx < 12; idx++) cellFlags2[idx] = 0;
        cellFlags2[0] = 1;
        for (int idx = 0; idx < 12; idx++) reachMask[idx] = 0;
    }

    /**
     * Grid cells are numbered row-major over eight columns, so index = column + row * 8 for
     * indices 0 to 63. Step 0 must finish before other code reads recordData, cellIds, cellLink or
     * cellGroup. Step 7 copies nextState into prevState2 and resets runtime state.
     */
    private static void loadLevel() {
        switch (eventTimer) {
            case 0:
                // Background and layer sprites are set up here on every load except the first run.
                if (!isFirstRun) {
                    setLocationBackground(levelIndex, true);
                    loadLayerSprites(true);
                }
                // Clears references and flags left by the previous level, so records missing from
                // the new pack cannot keep old values.
                currentLevel2 = -1;
                recordData = null;
                extraData = null;
                cellData = null;
                groupTable = null;
                entryGrid = null;
                bonusThreshold = -1;
                entitySlotB = -1;
                pickupCount = 0;
                hasSave2 = false;
                hasPickup = false;
                fullscreen = false;
                fillMode = false;
                hasKey = false;
                allowOverlap = false;
                hasTrap = false;
                hasBeacon = false;
                canRestart = false;
                pathCursor = 0;
                // Per-cell tables always cover the fixed 64-cell grid, whatever the level
                // contains.
                for (int slot = 0; slot < 64; slot++) {
                    cellCount3[slot] = 0;
                    cellBadge[slot] = 0;
                }
                for (int slot = 0; slot < 64; slot++) {
                    cellGroup[slot] = 0;
                    cellLink[slot] = -1;
                    cellNeighbors[slot] = -1;
                    // absValue is applied before % 2, so the result is 0 or 1 even when the random
                    // int is negative.
                    cellModes[slot] = (byte) (absValue(random2.nextInt()) % 2);
                }
                // The pack path is the last digit of "/6" plus levelIndex2: levelIndex2 = 2 gives
                // 6 + 2 = 8 and opens "/8".
                dataPath = "/6";
                char charAt = "/6".charAt(dataPath.length() - 1);
                GameEngine.openPack(dataPath = new StringBuffer().append("/").append(Integer.toString(Character.digit(charAt, 10) + levelIndex2))
                    .toString());
                // The first pass only counts records by type, so the arrays below can be sized
                // exactly before the second pass fills them.
                byte[] mapData = GameEngine.readPackEntry(0);
                int tileCount = 0;
                int groupCount = 0;
                int entryCount = 0;
                int extraCount = 0;
                // A record is four shorts, then a count n at byte 8, then n payload shorts. The
                // update adds 8 and then (n + 1) << 1 read at the new offset. With n = 3 a record
                // spans 8 + 8 = 16 bytes, the same n + 5 shorts the second pass reads.
                for (int offset = 0; offset < mapData.length; offset += 8, offset += GameEngine.readShort(mapData, offset) + 1 << 1) {
                    entryCount++;
                    switch (GameEngine.readShort(mapData, offset)) {
                        case 6:
                            tileCount++;
                            break;
                        case 12:
                            groupCount++;
                            break;
                        case 17:
                            extraCount++;
                            break;
                    }
                }
                // extraData is cleared again here and stays null unless a type-7 record sets it.
                recordData = new short[entryCount][];
                extraData = null;
                cellData = new short[tileCount][];
                groupTable = new short[groupCount][];
                int[] gridSize = {groupCount, 3};
                // Array.newInstance with dimensions {groupCount, 3} builds a full rectangular
                // array, and the loop below fills every slot.
                entryGrid = (SoundMixer[][]) Array.newInstance(SoundMixer.class, gridSize);
                short[] extras = new short[extraCount];
                for (int row = 0; row < groupCount; row++)
                    for (int col = 0; col < 3; col++)
                        entryGrid[row][col] = new SoundMixer();
                if (pathFinder == null) {
                    pathFinder = new SoundMixer();
                } else {
                    pathFinder.reset();
                }
                pathFinder.setSource(sprites[44]);
                pathFinder.setSequence(0, -1);
                int readPos = 0;
                int extraIdx = 0;
                int groupIdx = 0;
                int tileIdx = 0;
                // The second pass copies each record whole into recordData, then dispatches on the
                // type code in entry[0]; the payload starts at entry[5].
                for (int entryIdx = 0; entryIdx < entryCount; entryIdx++) {
                    // len = n + 5 shorts covers the four leading shorts, the count and the n
                    // payload values.
                    int len = GameEngine.readShort(mapData, readPos + 8) + 5;
                    recordData[entryIdx] = new short[len];
                    short[] entry = recordData[entryIdx];
                    for (int j = 0; j < len; j++) {
                        entry[j] = GameEngine.readShort(mapData, readPos);
                        readPos += 2;
                    }
                    switch (entry[0]) {
                        case 2:
                            gameMode2 = entry[5];
                            // Type 2 sets the level mode. The stored interval is raised by one, so
                            // 0 becomes 1. gameMode2 then chooses which of animating3, canSlide
                            // and canRestart are set, and mode 3 also copies entry[7] into
                            // hintTimer3.
                            smokeInterval = entry[6] + 1;
                            gateCount = entry[7];
                            allowOverlap = entry[8] == 1;
                            sprites[20].setFrame(allowOverlap ? 1 : 0);
                            switch (gameMode2) {
                                case 1:
                                    animating3 = true;
                                    canSlide = false;
                                    break;
                                case 2:
                                    canRestart = true;
                                    animating3 = false;
                                    canSlide = false;
                                    break;
                                case 3:
                                    animating3 = false;
                                    canSlide = true;
                                    hintTimer3 = entry[7];
                                    break;
                                default:
                                    animating3 = false;
                                    canSlide = false;
                                    break;
                            }
                            break;
                        case 3:
                            bonusThreshold = entry[5];
                            break;
                        case 4:
                            // Type 4: a stored 90 gives score and entitySlotB of 90000, and both
                            // time counters restart at 0.
                            score = entitySlotB = entry[5] * 1000;
                            elapsed = 0;
                            carriedTime = 0;
                            break;
                        case 5:
                            // Type 5: gameMode3 2 enables fillMode with one drop and 1 enables
                            // hasBeacon; any value also sets the start position.
                            if ((gameMode3 = entry[5]) == 2) {
                                fillMode = true;
                                dropCount = 1;
                            }
                            if (gameMode3 == 1) hasBeacon = true;
                            startX = entry[6];
                            startY = entry[7];
                            break;
                        case 6:
                            short count = entry[4];
                            // Type 6 copies entry[1] through entry[count + 4], the record's last
                            // value, so the row holds the three fields after the type, the count
                            // and the payload.
                            cellData[tileIdx] = new short[count + 4];
                            for (int j = 0; j < count + 4; j++) cellData[tileIdx][j] = entry[j + 1];
                            tileIdx++;
                            break;
                        case 7:
                            short count2 = entry[4];
                            extraData = new short[count2];
                            // Type 7 copies only the payload; a later type-7 record replaces an
                            // earlier one.
                            for (int j = 0; j < count2; j++) extraData[j] = entry[j + 4 + 1];
                            break;
                        case 8:
                            hasSave2 = true;
                            break;
                        case 9:
                            // Type 9 packs 16 payload values into 8 shorts: entry[5 + 2k] forms
                            // the low part and entry[6 + 2k], shifted left 8, the high part of
                            // columnHeights[k]. For example, 0x34 and 0x12 give 0x1234.
                            for (int j = 0; j < 15; j += 2) {
                                columnHeights[j >> 1] = entry[j + 5];
                                columnHeights[j >> 1] |= entry[j + 5 + 1] << 8;
                            }
                            bonusY = 0;
                            hasPickup = true;
                            break;
                        case 10:
                            // Type 10 loads five monster types from entry[6] onward and frees all
                            // five slots. Type-15 records claim these slots, so they only match if
                            // this record comes earlier in the file.
                            for (int j = 0; j < 5; j++) {
                                monsterTypes[j] = entry[j + 6];
                                slotIds[j] = -1;
                                slotState[j] = 0;
                            }
                            fullscreen = true;
                            break;
                        case 12:
                            short count3 = entry[4];
                            // Type 12 keeps entry[2] onward; the first two values are divided by
                            // 27 before storing.
                            groupTable[groupIdx] = new short[count3 + 3];
                            for (int j = 0; j < count3 + 3; j++) {
                                short value = entry[j + 2];
                                if (j == 0 || j == 1) value /= 27;
                                groupTable[groupIdx][j] = value;
                            }
                            groupIdx++;
                            hasTrap = true;
                            break;
                        case 13:
                            // Cell index from coordinates: each is divided by 27 and the row is
                            // shifted left 3, that is multiplied by 8. For example, 54 and 81 give
                            // 2 + 3 * 8 = 26.
                            int cell = entry[2] / 27 + (entry[3] / 27 << 3);
                            // Ids are stored plus 64 so they never equal a cell index from 0 to
                            // 63; the path pass later turns them into real cell links.
                            cellLink[cell] = (byte) (entry[5] + 64);
                            cellNeighbors[cell] = (byte) (entry[1] + 64);
                            enqueueTip(15);
                            break;
                        case 14:
                            int cell2 = entry[2] / 27 + (entry[3] / 27 << 3);
                            cellModes[cell2] = 16;
                            break;
                        case 15:
                            short typeId = entry[1];
                            // Claims only the first free slot whose type equals entry[1],
                            // replacing its type with entry[5] and recording the cell; if nothing
                            // matches, the record changes nothing.
                            for (int j = 0; j < 5; j++) {
                                if (slotIds[j] == -1 && monsterTypes[j] == typeId) {
                                    monsterTypes[j] = entry[5];
                                    int[] slotArr = slotIds;
                                    int rowOffset = entry[3] / 27 << 3;
                                    slotArr[j] = entry[2] / 27 + rowOffset;
                                    break;
                                }
                            }
                            break;
                        case 16:
                            int cell3 = entry[2] / 27 + (entry[3] / 27 << 3);
                            cellCount3[cell3] = (byte) entry[5];
                            break;
                        case 17:
                            // extras has exactly as many slots as type-17 records counted in the
                            // first pass.
                            extras[extraIdx] = entry[5];
                            extraIdx++;
                            break;
                    }
                }
                // For each sprite, the images for every palette are rendered when the level needs
                // them and they are not yet built. They are released when not needed but still
                // built. Both hasCellsB and hasCellsC guard sprites[24].
                if (!hasTrap) {
                    if (hasCellsB) {
                        sprites[24].releaseImages();
                        hasCellsB = false;
                    }
                } else if (!hasCellsB) {
                    for (int idx = 0; idx < sprites[24].paletteCount; idx++)
                        sprites[24].renderFrameRange(idx, 0, -1, -1);
                    hasCellsB = true;
                }
                if (!animating3) {
                    if (hasCellsC) {
                        sprites[24].releaseImages();
                        hasCellsC = false;
                    }
                } else if (!hasCellsC) {
                    for (int idx = 0; idx < sprites[24].paletteCount; idx++)
                        sprites[24].renderFrameRange(idx, 0, -1, -1);
                    hasCellsC = true;
                }
                // tileIdx counts type-6 records, so sprites[22] is built only for levels that have
                // them.
                if (tileIdx <= 0) {
                    if (hasCellsA) {
                        sprites[22].releaseImages();
                        hasCellsA = false;
                    }
                } else if (!hasCellsA) {
                    for (int idx = 0; idx < sprites[22].paletteCount; idx++)
                        sprites[22].renderFrameRange(idx, 0, -1, -1);
                    hasCellsA = true;
                }
                // Entry 1 holds one short per cell, and each raw code is re-encoded in place
                // below.
                byte[] initData = GameEngine.readPackEntry(1);
                int initCount = initData.length / 2;
                for (int initIdx = 0; initIdx < initCount; initIdx++) {
                    cellIds[initIdx] = GameEngine.readShort(initData, initIdx << 1);
                    int initVal = cellIds[initIdx];
                    new StringBuffer().append("initialTable[").append(initIdx).append("] -> ").append(initVal);
                    if (initVal >= 6 && initVal < 13) {
                        hasSave = true;
                        initVal += 4096;
                        // Codes 6 to 12 become one bit from 4096 upward, combined with 0x18. The
                        // +4096 above leaves the bit unchanged, because Java uses only the low
                        // five bits of an int shift count. For code 8 the count is 4098, whose low
                        // five bits are 2, giving 4096 << 2 | 0x18 = 16408.
                        initVal = 4096 << initVal - 6 | 0x18;
                    } else if (initVal >= 17) {
                        // Codes 17 and up keep code - 17 in the low bits, plus flag 0x400000: code
                        // 20 becomes 3 | 0x400000.
                        initVal = initVal - 17 | 0x400000;
                    } else {
                        // The remaining codes map to fixed values: 13 also counts a pickup and 15
                        // sets hasKey, while codes 0 to 5 stay as read.
                        switch (initVal) {
                            case -1:
                                initVal = 25;
                                break;
                            case 13:
                                initVal = 29;
                                pickupCount++;
                                break;
                            case 14:
                                initVal = 28;
                                break;
                            case 15:
                                initVal = 31;
                                hasKey = true;
                                break;
                            case 16:
                                initVal = 32;
                                break;
                        }
                    }
                    cellIds[initIdx] = initVal;
                }
                // The last argument is 1 only when the level had neither a type-9 nor a type-10
                // record.
                configurePanel(8, 5, 10, !hasPickup && !fullscreen ? 1 : 0);
                for (int slot = 0; slot < 64; slot++)
                    entityFlags[slot] = -1;
                int extraCursor = 0;
                // Pairs each flagged cell, in cell order, with the next type-17 id. An id whose
                // byteTable entry is 0 overwrites all 64 entityFlags and queues tip 16, so the
                // last such id wins. Otherwise the cell loses its 0x400000 flag. Flagged cells
                // beyond the number of ids keep the flag.
                for (int scan = 0; scan < initCount; scan++) {
                    if ((cellIds[scan] & 0x400000) != 0) {
                        if (extraCursor >= extraCount) break;
                        if (byteTable[extras[extraCursor]] == 0) {
                            for (int fill = 0; fill < 64; fill++)
                                entityFlags[fill] = extras[extraCursor];
                            enqueueTip(16);
                        } else {
                            cellIds[scan] ^= 0x400000;
                        }
                        extraCursor++;
                    }
                }
                // buildLayouts runs before the path pass, which numbers its groups above whatever
                // cellGroup already holds.
                buildLayouts();
                byte[] pathData = GameEngine.readPackEntry(2);
                int pathCount = pathData.length / 2;
                // Follow each arrow path over the 8x8 grid, linking its cells and assigning a group
                if (pathCount >= 64) {
                    // maxDepth is the highest group value already present. New path groups start
                    // at maxDepth + 1, and any cell above maxDepth counts as already taken.
                    byte maxDepth = 0;
                    for (int idx = 0; idx < 64; idx++)
                        if (cellGroup[idx] > maxDepth) maxDepth = cellGroup[idx];
                    for (int idx = 0; idx < pathCount; idx++)
                        arrowDirs[idx] = GameEngine.readShort(pathData, idx << 1);
                    int depth = (byte) (maxDepth + 1);
                    // Each unclaimed cell with an arrow starts a new group. The byte casts keep
                    // cell and group values within byte range to match the byte tables.
                    for (int startCell = 0; startCell < 64; startCell++, startCell = (byte) startCell) {
                        if (arrowDirs[startCell] != -1 && cellGroup[startCell] <= maxDepth) {
                            new StringBuffer().append("- TRAVERSING PATH - Starting at: ").append(startCell);
                            int prevCell = startCell;
                            int curCell = startCell;
                            // The forward walk sets cellLink of each cell to the next cell and
                            // cellNeighbors of the next cell to the previous one. Example: cell 10
                            // with code 1 moves to 11, 11 with code 2 moves to 19, and 19 with
                            // code 8 ends. This sets cellLink 10 to 11, 11 to 19 and 19 to -1, and
                            // cellNeighbors 11 to 10 and 19 to 11.
                            while (true) {
                                switch (arrowDirs[curCell]) {
                                    case 0:
                                    case 4:
                                        curCell = (byte) (curCell - 8);
                                        break;
                                    case 1:
                                    case 5:
                                        curCell++;
                                        curCell = (byte) curCell;
                                        break;
                                    case 2:
                                    case 6:
                                        curCell += 8;
                                        curCell = (byte) curCell;
                                        break;
                                    case 3:
                                    case 7:
                                        curCell = (byte) (curCell - 1);
                                        break;
                                    case 8:
                                        curCell = -1;
                                        break;
                                    case 9:
                                        curCell = 64;
                                        break;
                                }
                                new StringBuffer().append("at ").append(curCell).append("...");
                                cellGroup[prevCell] = (byte) depth;
                                // Code 9 jumps to the first cell whose cellNeighbors holds the
                                // same id as cellLink of the current cell. If no cell matches,
                                // curCell stays 64 and the walk stops.
                                if (curCell == 64) {
                                    int foundIdx = -1;
                                    byte wantedId = cellLink[prevCell];
                                    for (int scanIdx = 0; scanIdx < 64; scanIdx++, scanIdx = (byte) scanIdx) {
                                        if (cellNeighbors[scanIdx] == wantedId) {
                                            foundIdx = scanIdx;
                                            break;
                                        }
                                    }
                                    if (foundIdx != -1) {
                                        cellLink[prevCell] = (byte) foundIdx;
                                        curCell = foundIdx;
                                    }
                                } else {
                                    cellLink[prevCell] = (byte) curCell;
                                }
                                // Leaving the grid ends an open path, and returning to startCell
                                // ends a loop.
                                if (curCell < 0 || curCell >= 64) break;
                                cellGroup[curCell] = (byte) depth;
                                cellNeighbors[curCell] = (byte) prevCell;
                                if (startCell == curCell) break;
                                prevCell = curCell;
                            }
                            new StringBuffer().append("TRAVERSING PATH - Arrived at: ").append(curCell);
                            // An open path may have cells feeding into its start, so this walks
                            // backward from startCell. Each step moves to an unclaimed neighbour
                            // whose arrow points into the current cell, checked in order: above
                            // pointing down, left pointing right, below pointing up, right
                            // pointing left. If none fits, an incoming id of 64 or more leads to
                            // the cell whose cellLink holds it.
                            if (startCell != curCell) {
                                int prevIndex = startCell;
                                int index = startCell;
                                do {
                                    new StringBuffer().append("index: ").append(index).append(", i:").append(startCell);
                                    if (index >= 8 && (arrowDirs[index - 8] == 2 || arrowDirs[index - 8] == 6)
                                        && cellGroup[index - 8] <= maxDepth) {
                                        index = (byte) (index - 8);
                                    } else if (index > 0 && (arrowDirs[index - 1] == 1 || arrowDirs[index - 1] == 5)
                                        && cellGroup[index - 1] <= maxDepth) {
                                        index = (byte) (index - 1);
                                    } else if (index < 56 && (arrowDirs[index + 8] == 0 || arrowDirs[index + 8] == 4)
                                        && cellGroup[index + 8] <= maxDepth) {
                                        index += 8;
                                        index = (byte) index;
                                    } else if (index < 63 && (arrowDirs[index + 1] == 3 || arrowDirs[index + 1] == 7)
                                        && cellGroup[index + 1] <= maxDepth) {
                                        index++;
                                        index = (byte) index;
                                    } else if (cellNeighbors[index] >= 64) {
                                        byte wantedId2 = cellNeighbors[index];
                                        for (int scan2 = 0; scan2 < 64; scan2++, scan2 = (byte) scan2) {
                                            if (cellLink[scan2] == wantedId2) {
                                                index = scan2;
                                                break;
                                            }
                                        }
                                    }
                                    // Each backward step links both cells in both directions and
                                    // claims both for the group. If no move was found and the
                                    // cell's code is below 4, it becomes the path head with no
                                    // previous cell and the walk ends.
                                    if (index != prevIndex) {
                                        new StringBuffer().append("index != prevIndex:    index:").append(index)
                                            .append("    prevIndex:").append(prevIndex);
                                        cellNeighbors[prevIndex] = (byte) index;
                                        cellLink[index] = (byte) prevIndex;
                                        cellGroup[prevIndex] = (byte) depth;
                                        cellGroup[index] = (byte) depth;
                                        prevIndex = index;
                                    } else if (arrowDirs[index] < 4) {
                                        cellNeighbors[index] = -1;
                                        cellGroup[index] = (byte) depth;
                                        break;
                                    }
                                } while (index != startCell);
                                new StringBuffer().append("Cyclic:").append(index == startCell ? "CYCLIC" : "NONCYCLIC");
                                // Open paths get mode 0 and loops mode 1, indexed by group number.
                                cellMode[depth] = 0;
                            } else {
                                cellMode[depth] = 1;
                            }
                            // Every traced group gets bit 0x200 set in groupFlags before the group
                            // number advances.
                            groupFlags[depth] |= 0x200;
                            depth++;
                            depth = (byte) depth;
                        }
                    }
                }
                // The pack is closed only after all three entries have been read.
                GameEngine.closePack();
                // nextState marks the load as finished; when prevState2 already equals 5, the step
                // goes straight to 6.
                nextState = 5;
                if (5 == prevState2) eventTimer = 6;
                break;
            case 7:
                // After a completed load this sets prevState2 to 5, so the next step-0 load jumps
                // to step 6.
                prevState2 = nextState;
                resetColorCounts();
                resetGame();
                clearBuffers();
                mapKey(2);
                break;
        }
    }
}
