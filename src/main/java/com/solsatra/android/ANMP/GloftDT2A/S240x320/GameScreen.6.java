/*
 * Keeps all state for one game screen in static fields and drives it through a fixed-size particle
 * system, level table loading and a small option menu. loadTableData reads archive "/2" into three
 * linked tables (sections, frames, maps), and loadSection picks scroll geometry out of levelData.
 * Particles (225 rows) and emitters (128 rows) are int rows whose slot 0 holds flags, or -1 when
 * free. updateObjects advances both each frame by GameEngine.frameDelta, saveState snapshots them
 * and clearBuffers empties them. handleStep dispatches a phase number (0 opens the menu, 1
 * updates, 2 paints, then readiness, reset and input), and awardMedal turns remaining time into a
 * medal.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Random;

import javax.microedition.androidwrapper.y;
import javax.microedition.androidwrapper.z;

public final class GameScreen extends GameEngine {
    private static z backgroundImage;
    private static y backGraphics;
    private static boolean menuClosed;
    private static String menuText;
    private static int menuIndex;
    private static int savedParticleCount;
    private static int savedEmitterCount;
    private static int particleCount;
    private static int emitterCount;
    /**
     * Rows of 21 shorts, one per type-2 record; slots 3 to 12 hold indices into frameTable for the
     * section's frames, or -1 when a slot is unused.
     */
    private static short[][] sectionTable;
    /**
     * One row per type-3 record (8 shorts, slot 0 = 0) or type-4 record (7 shorts, slot 0 = 1),
     * with the record fields from slot 1 on.
     */
    private static short[][] mapData;
    /**
     * Rows of 15 shorts; slot 0 is 0, 1 or 2 for record types 5, 6 and 7, and slot 14 is the index
     * of the map row that followed the frame.
     */
    private static short[][] frameTable;
    private static short[][] groupTable;
    private static int currentCity;
    private static int cityIndex;
    private static int currentLevelIndex;
    private static byte medal;
    private static int statusCount;
    private static int dialogIndex;
    private static int originX;
    private static int originY;
    private static int touchState;
    private static boolean adsOpened;
    private static boolean scrollPaused;
    private static int pieceCountA;
    private static int multiplier;
    private static int menuMode;
    private static Sprite[] pieces;
    private static int sectionMid;
    private static int scrollViewTop;
    private static int scrollViewHeight;
    private static int scrollViewWidth;
    private static int cellStride;
    private static int scaledStep;
    private static int scrollPosition;
    private static Sprite[] backupPieces;
    private static Sprite[] lineSprites;
    /**
     * Indexed as [table][entry][column] through readCell; an entry whose column 0 is 13 marks a
     * section in loadSection.
     */
    private static short[][][] levelData = null;
    private static int[] layoutValues;
    private static int layoutLeft;
    private static int layoutTop;
    private static int layoutRight;
    private static int layoutBottom;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int marginX;
    private static int marginY;
    private static int paddingX;
    private static int paddingY;
    private static int spacing;
    private static int columnCount;
    private static int rowCount;
    private static int columnWidth;
    private static int rowHeight;
    private static int regionHeight;
    private static int halfGridWidth;
    private static int selectedOption;
    private static int menuItemCount;
    private static int[] menuItems;
    private static boolean autoPlay;
    private static boolean centered;
    private static boolean bonusActive;
    private static int nextState;
    private static boolean inGame;
    private static boolean dragging;
    private static int languageId;
    private static boolean languageDetected;
    private static String[] langCodes;
    private static int currentScreen;
    /**
     * Per-particle row: 0 flags (low 4 bits kind, 0x80 dirty marking, 0x100 counted, 0x200 line/no
     * motion), 1-2 position in 8.8 fixed point, 3-4 previous position or line size, 6 remaining
     * life in ms, 8-9 velocity, 12-13 acceleration, 15 sprite, 16 animation, 17 frame, 18 frame
     * timer, 19 loops left.
     */
    private static int[][] particles;
    /**
     * Per-emitter row: 0 flags (-1 free, 512 line emitter), 1-2 origin, 3 lifetime, 4-5 base
     * velocity, 6-7 velocity spread, 8 homing speed, 10 spawn rate, 11 start delay, 12 spawns
     * left, 13-14 target, 15-17 sprite data, 18 loops, 19 extra, 20 carried time.
     */
    private static int[][] emitters;
    private static int flaggedParticleCount;
    private static int[] fieldBuffer;
    /**
     * Forty flags, two per region (even index left half, odd index right half); clearBuffers
     * zeroes the matching part of fieldBuffer and resets the flag.
     */
    private static byte[] dirtyFlags;
    private static Sprite[] particleSprites;
    private static int[][] backupParticles;
    private static int[][] backupEmitters;
    private static int savedFlaggedCount;
    private static int[] savedFieldBuffer;
    private static byte[] savedDirtyFlags;
    private static int achievements;
    private static byte[] reachMask;
    private static byte[] bestMedals;
    private static int currentLevel;
    private static Random random;
    private static int chosenOption;
    /**
     * Holds the key waiting for handleKeyAction, which sets it back to -1 once handled.
     */
    private static int pendingKey;
    private static int menuEvent;
    private static int sectionCount;
    private static int[] menuOptions;

    /**
     * Takes the first two characters of the microedition.locale property, uppercased, and scans
     * every entry of langCodes. The last matching index wins, so duplicate codes resolve to the
     * later one. With no match languageId stays 0 and languageDetected is left as it was. The
     * locale must have at least two characters for substring to succeed.
     */
    private static void detectLanguage() {
        languageId = 0;
        String prefix = System.getProperty("microedition.locale").substring(0, 2).toUpperCase();
        for (int i = 0; i < langCodes.length; i++) {
            if (prefix.compareTo(langCodes[i]) == 0) {
                languageDetected = true;
                languageId = i;
            }
        }
        new StringBuffer().append("bDetectLanguage ------------------------------------------------------------------- ").append(System.getProperty("microedition.locale")).toString();
    }

    /**
     * Clears the scroll and multiplier state, then does two passes over levelData[a]: the first
     * counts the section markers so the index array can be sized exactly, and the second fills it.
     * The view geometry is read from the first marker only, so at least one marker must exist. For
     * example, top 40 and height 200 give sectionMid = 40 + 100 = 140.
     */
    private static void loadSection(int a) {
        sectionCount = 0;
        scrollPosition = 0;
        scaledStep = 0;
        scrollPaused = false;
        pieceCountA = 0;
        multiplier = 0;
        int i = 0;
        for (int j = 0; j < levelData[a].length; j++) {
            if (readCell(a, j, 0) == 13) {
                i++;
            }
        }
        // Indices of the section marker entries (type 13)
        short[] s;
        if (i == 0) {
            s = null;
        } else {
            s = new short[i];
            int k = 0;
            for (int j = 0; j < levelData[a].length; j++) {
                if (readCell(a, j, 0) == 13) {
                    s[k] = (short) j;
                    k++;
                }
            }
        }
        scrollViewHeight = readCell(a, s[0], 6);
        cellStride = readCell(a, s[0], 7);
        scrollViewWidth = readCell(a, s[0], 5);
        sectionMid = (scrollViewTop = readCell(a, s[0], 3)) + (scrollViewHeight >> 1);
    }

    /**
     * Copies references rather than sprites, so backupPieces must be at least as long as pieces,
     * and both arrays then share the same Sprite objects.
     */
    private static void restorePieces() {
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = backupPieces[i];
        }
    }

    /**
     * Keeps scaledStep equal to cellStride times the multiplier, so both should be changed through
     * this method; for example, stride 12 and v 3 give 36.
     */
    private static void setMultiplier(int v) {
        multiplier = v;
        scaledStep = cellStride * v;
    }

    /**
     * Consumes one pending key. Key 23 on screen 2 copies the highlighted option into chosenOption
     * unless it is -1, and keys 20 and 19 move the highlight within 0 to 3. For example, option 3
     * plus key 20 gives 4, which is clamped back to 3. On any other screen key 19 sets adsOpened
     * instead.
     */
    private static void handleKeyAction() {
        switch (pendingKey) {
            case 23:
                try {
                    if (currentScreen == 2 && selectedOption != -1) {
                        chosenOption = selectedOption;
                    }
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 20:
                if (currentScreen == 2 && ++selectedOption >= 4) {
                    selectedOption = 3;
                }
                break;
            case 19:
                try {
                    if (currentScreen != 2) {
                        adsOpened = true;
                    } else if (--selectedOption <= -1) {
                        selectedOption = 0;
                    }
                } catch (Exception ex) {
                }
                break;
        }
        pendingKey = -1;
    }

    private void handleStep(int a) {
        // Phase 0 sets up the menu: it clears old items, sets the state to go to next (402), and
        // opens the option list at half the screen height before switching the event state.
        if (a == 0) {
            dragging = false;
            menuMode = 1;
            centered = true;
            bonusActive = true;
            clearMenuItems();
            nextState = 402;
            showOptionMenu(menuOptions, Screen.height >> 1, 31);
            setEventState(36);
        }
        if (a == 1) {
            // Phase 1 order matters: touch and animation input are handled first, and a menu
            // action is only taken when no drag is in progress, so a drag cannot also trigger a
            // selection in the same step.
            handleMenuTouch();
            handleAnimation();
            handleAutoPlay();
            if (!dragging) {
                doMenuAction();
            }
            switch (menuEvent) {
                case 40:
                    dragging = false;
                    inGame = true;
                    mapKey(4);
                    touchState = 0;
                    break;
                case 39:
                    // Event 39 closes the menu, turns on autoplay and writes the record store
                    // before the string 347 message box is shown.
                    inGame = true;
                    dragging = false;
                    closeMenu();
                    autoPlay = true;
                    mapKey(19);
                    syncRecordStore(true);
                    String str = getString(347);
                    // Some language indices use a different code in the message box
                    if (languageId == 11) {
                        MessageBox.showMessage(str, 7);
                        break;
                    } else if (languageId == 8) {
                        MessageBox.showMessage(str, 10);
                        break;
                    } else if (languageId == 12) {
                        MessageBox.showMessage(str, 9);
                        break;
                    } else if (languageId == 10) {
                        MessageBox.showMessage(str, 8);
                        break;
                    } else {
                        MessageBox.showMessage(str, languageId);
                        break;
                    }
                default:
                    break;
            }
            updateMenu();
        }
        if (a == 2) {
            // Phase 2 paints onto the engine's shared graphics object; phases 3 to 5 check
            // readiness, reset the screen and process input.
            paintScreen(GameEngine.graphics);
        }
        if (a == 3) {
            checkReady();
        }
        if (a == 4) {
            resetScreen();
        }
        if (a == 5) {
            processInput();
        }
    }

    /**
     * Uses two passes over the decompressed chunk: the first counts records by type so each table
     * can be sized exactly, and the second copies the fields. Records must come in nesting order,
     * because frame records (types 5 to 7) attach to the latest section and map records (types 3
     * and 4) to the latest frame. A frame before any section, or a map before any frame, would
     * index -1.
     */
    private static void loadTableData() {
        GameEngine.openArchive("/2");
        byte[] data = GameEngine.decompressChunk(0);
        int sections = 0;
        int frames = 0;
        int maps = 0;
        int total = 0;
        // Each record holds its type first and its field count at byte offset 8, followed by the fields
        for (int pos = 0; pos < data.length; pos += 8, pos += GameEngine.readShortAt(data, pos) + 1 << 1) {
            total++;
            switch (GameEngine.readShortAt(data, pos)) {
                case 2:
                    sections++;
                    break;
                case 3:
                case 4:
                    maps++;
                    break;
                case 5:
                case 6:
                case 7:
                    frames++;
                    break;
                default:
                    break;
            }
        }
        // Drops any previously loaded tables before the new arrays are allocated.
        sectionTable = null;
        mapData = null;
        frameTable = null;
        sectionTable = new short[sections][];
        mapData = new short[maps][];
        frameTable = new short[frames][];
        int frameIndex = 0;
        int mapIndex = 0;
        int offset = 0;
        int sectionIndex = 0;
        int frameSlot = 0;
        for (int k = 0; k < total; k++) {
            // The field count sits in the fifth short (byte offset 8), and 5 header shorts are
            // added to it; a count of 3, for example, reads 8 shorts (16 bytes) and moves offset
            // past the record.
            int length = GameEngine.readShortAt(data, offset + 8) + 5;
            short[] buffer = new short[length];
            for (int q = 0; q < length; q++) {
                buffer[q] = GameEngine.readShortAt(data, offset);
                offset += 2;
            }
            switch (buffer[0]) {
                case 2:
                    {
                        short t = buffer[4];
                        // Fields are copied from slot 0, but slots 3 to 12 are then set to -1 for
                        // frame links, so only record fields landing in 0 to 2 and 13 to 20
                        // survive; with t = 5, slots 3 and 4 become -1.
                        sectionTable[sectionIndex] = new short[21];
                        for (int v = 0; v < t; v++) {
                            sectionTable[sectionIndex][v] = buffer[v + 4 + 1];
                        }
                        for (int v = 0; v < 10; v++) {
                            sectionTable[sectionIndex][v + 3] = -1;
                        }
                        sectionIndex++;
                        frameSlot = 0;
                        break;
                    }
                case 3:
                    {
                        short t = buffer[4];
                        mapData[mapIndex] = new short[8];
                        mapData[mapIndex][0] = 0;
                        for (int v = 0; v < t; v++) {
                            mapData[mapIndex][v + 1] = buffer[v + 4 + 1];
                        }
                        // Links the map record to the frame read just before it, which is what
                        // frameTable slot 14 holds.
                        frameTable[frameIndex - 1][14] = (short) mapIndex;
                        mapIndex++;
                        break;
                    }
                case 4:
                    {
                        short t = buffer[4];
                        mapData[mapIndex] = new short[7];
                        mapData[mapIndex][0] = 1;
                        for (int v = 0; v < t; v++) {
                            mapData[mapIndex][v + 1] = buffer[v + 4 + 1];
                        }
                        frameTable[frameIndex - 1][14] = (short) mapIndex;
                        mapIndex++;
                        break;
                    }
                case 5:
                    {
                        short t = buffer[4];
                        frameTable[frameIndex] = new short[15];
                        frameTable[frameIndex][0] = 0;
                        for (int v = 0; v < t; v++) {
                            frameTable[frameIndex][v + 1] = buffer[v + 4 + 1];
                        }
                        // frameSlot counts frames within the current section and is reset by each
                        // type-2 record, so a section can link at most ten frames (slots 3 to 12).
                        sectionTable[sectionIndex - 1][frameSlot + 3] = (short) frameIndex;
                        frameSlot++;
                        frameIndex++;
                        break;
                    }
                case 6:
                    {
                        short t = buffer[4];
                        frameTable[frameIndex] = new short[15];
                        frameTable[frameIndex][0] = 1;
                        for (int v = 0; v < t; v++) {
                            frameTable[frameIndex][v + 1] = buffer[v + 4 + 1];
                        }
                        sectionTable[sectionIndex - 1][frameSlot + 3] = (short) frameIndex;
                        frameSlot++;
                        frameIndex++;
                        break;
                    }
                case 7:
                    {
                        short t = buffer[4];
                        frameTable[frameIndex] = new short[15];
                        frameTable[frameIndex][0] = 2;
                        for (int v = 0; v < t; v++) {
                            frameTable[frameIndex][v + 1] = buffer[v + 4 + 1];
                        }
                        sectionTable[sectionIndex - 1][frameSlot + 3] = (short) frameIndex;
                        frameSlot++;
                        frameIndex++;
                        break;
                    }
                default:
                    break;
            }
        }
        // The archive opened at the start is released only after both passes, since
        // decompressChunk data is read first.
        GameEngine.releaseArchive();
    }

    /**
     * Frees every particle and emitter slot by setting slot 0 to -1 and resets the counters. For
     * each of the 20 regions whose left or right flag is set, it zeroes halfGridWidth entries of
     * fieldBuffer in each of the first regionHeight rows: the left half for the even flag, the
     * next halfGridWidth entries for the odd one. Each flag is then cleared.
     */
    private static void clearBuffers() {
        for (int j = 0; j < 225; j++) {
            particles[j][0] = -1;
        }
        for (int j = 0; j < 128; j++) {
            emitters[j][0] = -1;
        }
        particleCount = 0;
        emitterCount = 0;
        flaggedParticleCount = 0;
        for (int i = 0; i < 20; i++) {
            if (dirtyFlags[i << 1] != 0) {
                for (int row = 0; row < regionHeight; row++) {
                    int k;
                    int start = k = Screen.width * row + 0;
                    for (; k < halfGridWidth + start; k++) {
                        fieldBuffer[k] = 0;
                    }
                }
                dirtyFlags[i << 1] = 0;
            }
            if (dirtyFlags[(i << 1) + 1] != 0) {
                for (int row = 0; row < regionHeight; row++) {
                    int k;
                    int start = k = Screen.width * row + 0 + halfGridWidth;
                    for (; k < halfGridWidth + start; k++) {
                        fieldBuffer[k] = 0;
                    }
                }
                dirtyFlags[(i << 1) + 1] = 0;
            }
        }
    }

    private static void updateObjects() {
        // step is the frame time in 8.8 seconds: 100 ms gives 25600 / 1000 = 25, and stepSquared =
        // 625 >> 8 = 2, which scales acceleration in the position update.
        int step = (GameEngine.frameDelta << 8) / 1000;
        int stepSquared = step * step >> 8;
        // Above 100 particles, animation timers run faster depending on index mod 4: with
        // frameDelta 40, m = 80 (double) and n = 120 >> 1 = 60 (one and a half times).
        int m = particleCount > 100 ? GameEngine.frameDelta << 1 : GameEngine.frameDelta;
        int n = particleCount > 100 ? (GameEngine.frameDelta << 1) + GameEngine.frameDelta >> 1 : GameEngine.frameDelta;
        for (int j = 0; j < particleCount; j++) {
            if (particles[j][0] >= 0) {
                particles[j][6] -= GameEngine.frameDelta;
                // A particle whose life runs out is removed, and j is decremented so the same
                // index is visited again.
                if (particles[j][6] <= 0) {
                    removeObject(j);
                    j--;
                } else {
                    // Particles flagged 0x200 are never integrated, so lines keep their fixed
                    // position; for the rest the previous position is stored before velocity and
                    // acceleration are applied.
                    if ((particles[j][0] & 0x200) == 0) {
                        particles[j][3] = particles[j][1];
                        particles[j][4] = particles[j][2];
                        particles[j][1] += particles[j][8] * GameEngine.frameDelta + particles[j][12] * stepSquared >> 8;
                        particles[j][2] += particles[j][9] * GameEngine.frameDelta + particles[j][13] * stepSquared >> 8;
                        particles[j][8] += particles[j][12] * step >> 8;
                        particles[j][9] += particles[j][13] * step >> 8;
                    }
                    if ((particles[j][0] & 0xF) == 2) {
                        Sprite sprite;
                        if ((particles[j][0] & 0x200) != 0) {
                            sprite = lineSprites[particles[j][15]];
                            particles[j][18] += GameEngine.frameDelta;
                        } else {
                            sprite = particleSprites[particles[j][15]];
                            switch (j & 3) {
                                case 0:
                                    particles[j][18] += GameEngine.frameDelta;
                                    break;
                                case 1:
                                    particles[j][18] += m;
                                    break;
                                case 2:
                                case 3:
                                    particles[j][18] += n;
                                    break;
                                default:
                                    break;
                            }
                        }
                        int anim = particles[j][16];
                        // Frame durations are multiplied by 40 to get milliseconds, and the loop
                        // can advance several frames in one update; duration 2 gives 80 ms, so a
                        // timer of 170 advances two frames and keeps 10.
                        int p = sprite.getFrameDuration(anim, particles[j][17]) * 40;
                        boolean alive = true;
                        while (particles[j][18] > p) {
                            particles[j][18] -= p;
                            if (particles[j][17] < sprite.getFrameCount(anim) - 1) {
                                particles[j][17]++;
                                p = sprite.getFrameDuration(anim, particles[j][17]) * 40;
                            } else if (particles[j][19] == 0) {
                                removeObject(j);
                                j--;
                                alive = false;
                                break;
                            } else {
                                particles[j][17] = 0;
                                p = sprite.getFrameDuration(anim, 0) * 40;
                                if (particles[j][19] > 0) {
                                    particles[j][19]--;
                                }
                            }
                        }
                        if (!alive) {
                            continue;
                        }
                    }
                    // Mark the screen region under the particle as dirty
                    if ((particles[j][0] & 0x80) != 0) {
                        int px = particles[j][1] >> 8;
                        int region = ((particles[j][2] >> 8) * Screen.width + px) / 0 << 1;
                        if (px >= halfGridWidth) {
                            region++;
                        }
                        if (region < 40) {
                            dirtyFlags[region] = 1;
                        }
                    }
                }
            }
        }
        for (int j = 0; j < emitterCount; j++) {
            if (emitters[j][0] != -1) {
                // The start delay counts down, and spawning begins only once it reaches zero or
                // below.
                if (emitters[j][11] > 0) {
                    emitters[j][11] -= GameEngine.frameDelta;
                }
                if (emitters[j][11] <= 0) {
                    if (emitters[j][0] != 512) {
                        // Spawns accumulate at emitters[10] per 256 ms, and unused time carries in
                        // slot 20; rate 64 and 10 ms elapsed give 2 spawns, and 10 - 512 / 64 = 2
                        // ms carries over.
                        int elapsed = GameEngine.frameDelta + emitters[j][20];
                        int spawnCount = emitters[j][10] * elapsed >> 8;
                        if (spawnCount == 0) {
                            emitters[j][20] = elapsed;
                        } else {
                            emitters[j][20] = elapsed - (spawnCount << 8) / emitters[j][10];
                        }
                        for (int k = 0; k < spawnCount; k++) {
                            // When no spawns are left, the emitter is swapped with the last live
                            // one and freed, and j is decremented so the swapped-in emitter is
                            // processed.
                            if (emitters[j][12] <= 0) {
                                int[] tmp = emitters[j];
                                emitters[j] = emitters[emitterCount - 1];
                                emitters[emitterCount - 1] = tmp;
                                emitters[emitterCount - 1][0] = -1;
                                emitterCount--;
                                j--;
                                break;
                            }
                            int vx = emitters[j][4];
                            if (emitters[j][6] > 0) {
                                // A spread s adds s minus twice a random value in 0 to s-1; s = 5
                                // gives offsets 5, 3, 1, -1 or -3.
                                vx = emitters[j][4] + (emitters[j][6] - (abs(random.nextInt()) % emitters[j][6] << 1));
                            }
                            int vy = emitters[j][5];
                            if (emitters[j][7] > 0) {
                                vy = emitters[j][5] + (emitters[j][7] - (abs(random.nextInt()) % emitters[j][7] << 1));
                            }
                            emitters[j][12]--;
                            int flags = emitters[j][0];
                            int x = emitters[j][1];
                            int y = emitters[j][2];
                            int lifetime = emitters[j][3];
                            int spriteSet = emitters[j][15];
                            int animation = emitters[j][16];
                            int targetX = emitters[j][13];
                            int targetY = emitters[j][14];
                            int speed = emitters[j][8];
                            int frame = emitters[j][17];
                            int animation2 = emitters[j][16];
                            int frame2 = emitters[j][17];
                            int spriteSet2 = emitters[j][15];
                            int extra = emitters[j][19];
                            int loops = emitters[j][18];
                            int slot = particleCount;
                            // Above 10 particles, two random particles have up to 199 ms added to
                            // their frame timers, and above 200 one random particle is removed to
                            // make room under the 225 cap.
                            if (slot > 10) {
                                particles[abs(random.nextInt()) % slot][18] += abs(random.nextInt()) % 200;
                                particles[abs(random.nextInt()) % slot][18] += abs(random.nextInt()) % 200;
                                if (slot > 200) {
                                    removeObject(abs(random.nextInt()) % slot);
                                    slot = particleCount;
                                }
                            }
                            if (slot < 225) {
                                // Bit 0x10 is cleared in the stored flags, so homing only shapes
                                // the particle at spawn. Field 14 takes emitter slot 15, field 15
                                // takes slot 16 and field 16 ends as slot 17.
                                particles[slot][0] = flags & ~0x10;
                                particles[slot][14] = spriteSet;
                                particles[slot][15] = animation;
                                particles[slot][1] = x << 8;
                                particles[slot][2] = y << 8;
                                particles[slot][3] = particles[slot][1];
                                particles[slot][4] = particles[slot][2];
                                particles[slot][8] = vx << 8;
                                particles[slot][9] = vy << 8;
                                particles[slot][16] = frame + abs(random.nextInt()) % 2;
                                particles[slot][15] = animation2;
                                particles[slot][14] = spriteSet2;
                                particles[slot][16] = frame2;
                                particles[slot][19] = loops;
                                particles[slot][20] = extra;
                                particles[slot][17] = 0;
                                particles[slot][18] = 0;
                                if ((flags & 0x100) != 0) {
                                    flaggedParticleCount++;
                                }
                                // Homing particle: choose lifetime and acceleration so it reaches the target
                                if ((flags & 0x10) != 0) {
                                    int dx = targetX - x;
                                    int dy = targetY - y;
                                    // dist is the fixed-point distance to the target; along and
                                    // across split the launch velocity into parts parallel and
                                    // perpendicular to that line.
                                    int dist = sqrt((dx * dx + dy * dy << 8) + GameEngine.halfSize);
                                    int along = GameEngine.fixedDiv(vx * dx + vy * dy, dist);
                                    int across = GameEngine.fixedDiv(vy * dx - vx * dy, dist);
                                    // Travel time comes from solving distance = along·t +
                                    // ½·speed·t² for t. The lateral acceleration −2·across/t
                                    // brings the perpendicular drift back to zero on arrival, and
                                    // fields 12 and 13 combine both accelerations rotated back
                                    // into x and y.
                                    int travelTime = GameEngine.fixedDiv((sqrt(along * along + (speed * dist >> 9)) >> 4) - along, speed) << 10;
                                    int lateral = GameEngine.fixedDiv(-(across << 19), travelTime);
                                    int speedScaled = speed << 8;
                                    particles[slot][6] = travelTime >> 8;
                                    particles[slot][12] = GameEngine.fixedDiv(dx * speedScaled, dist) + GameEngine.fixedDiv(-dy * lateral, dist);
                                    int[] spawned = particles[slot];
                                    int accelY = GameEngine.fixedDiv(dy * speedScaled, dist);
                                    spawned[13] = GameEngine.fixedDiv(lateral * dx, dist) + accelY;
                                } else {
                                    // Non-homing particles take the emitter lifetime and a
                                    // constant vertical acceleration of 32000, with none
                                    // horizontally.
                                    particles[slot][6] = lifetime;
                                    particles[slot][12] = 0;
                                    particles[slot][13] = 32000;
                                }
                                particleCount++;
                            }
                        }
                        // Skips the line-emitter branch, which only runs for flag value 512.
                        continue;
                    }
                    // Line emitter: spawns one particle spanning from its origin to its target
                    int x1 = emitters[j][1];
                    int y1 = emitters[j][2];
                    int x2 = emitters[j][13];
                    int y2 = emitters[j][14];
                    int spriteSet = emitters[j][15];
                    int frame = emitters[j][17];
                    int lifetime = emitters[j][3];
                    int slot = particleCount;
                    if (slot < 225) {
                        int minX = x1 < x2 ? x1 : x2;
                        int minY = y1 < y2 ? y1 : y2;
                        // The 15-pixel pad is added on the axis with the smaller extent; for (0,0)
                        // to (100,20), padY = 15, so the box is 100 wide and 20 + 30 = 50 high,
                        // starting at y = -15.
                        int padX = abs(x2 - x1) >= abs(y2 - y1) ? 0 : 15;
                        int padY = abs(x2 - x1) <= abs(y2 - y1) ? 0 : 15;
                        // Sets 0x200 with kind 2, so the line particle animates from lineSprites
                        // but never moves.
                        particles[slot][0] = 514;
                        particles[slot][1] = x1 << 8;
                        particles[slot][2] = y1 << 8;
                        particles[slot][10] = minX - padX;
                        particles[slot][11] = minY - padY;
                        particles[slot][3] = x1 + x2 - (minX << 1) + (padX << 1);
                        particles[slot][4] = y1 + y2 - (minY << 1) + (padY << 1);
                        particles[slot][8] = 0;
                        particles[slot][9] = 0;
                        particles[slot][15] = 9;
                        particles[slot][14] = spriteSet;
                        particles[slot][16] = frame;
                        // The emitter lifetime becomes the loop count, and the 200000 ms life
                        // means the particle normally ends when its loops run out.
                        particles[slot][19] = lifetime + 1;
                        particles[slot][20] = 0;
                        particles[slot][17] = 0;
                        particles[slot][18] = 0;
                        particles[slot][6] = 200000;
                        // For line particles, fields 12 and 13 hold a cell offset of the target
                        // from the origin rather than an acceleration; x2 = originX + 75 gives 60
                        // / 30 = 2.
                        particles[slot][12] = (x2 - originX - 15) / 30;
                        particles[slot][13] = (y2 - originY - 15) / 30;
                        particleCount++;
                        // The delay is zero or negative here, so subtracting it starts the frame
                        // timer with the overshoot; a delay of -15 gives a timer of 15.
                        particles[slot][18] -= emitters[j][11];
                    }
                    // A line emitter is always retired after producing its single particle,
                    // whether or not a slot was free.
                    int[] tmp = emitters[j];
                    emitters[j] = emitters[emitterCount - 1];
                    emitters[emitterCount - 1] = tmp;
                    emitters[emitterCount - 1][0] = -1;
                    emitterCount--;
                    j--;
                }
            } else {
                int[] tmp = emitters[j];
                emitters[j] = emitters[emitterCount - 1];
                emitters[emitterCount - 1] = tmp;
                emitters[emitterCount - 1][0] = -1;
                emitterCount--;
            }
        }
    }

    /**
     * Copies all 21 fields of every particle and emitter slot into the backup arrays, together
     * with the counters and the dirty flags. The snapshot stays separate from the live rows, so it
     * survives later updateObjects and clearBuffers calls.
     */
    private static void saveState() {
        for (int j = 0; j < 225; j++) {
            for (int i = 0; i < 21; i++) {
                backupParticles[j][i] = particles[j][i];
            }
        }
        for (int j = 0; j < 128; j++) {
            for (int i = 0; i < 21; i++) {
                backupEmitters[j][i] = emitters[j][i];
            }
        }
        savedParticleCount = particleCount;
        savedEmitterCount = emitterCount;
        savedFlaggedCount = flaggedParticleCount;
        for (int i = 0; i < 1; i++) {
            savedFieldBuffer[0] = fieldBuffer[0];
        }
        for (int i = 0; i < 40; i++) {
            savedDirtyFlags[i] = dirtyFlags[i];
        }
    }

    /**
     * Draws nothing unless statusCount is positive. The box position comes from levelData table 8,
     * entry 6 (columns 3 and 6). Without a dialog it shows strings 140 and 141; otherwise it shows
     * string 183 with a label chosen from 256 plus bitLength(dialogIndex).
     */
    private static void drawStatusText() {
        if (statusCount > 0) {
            short tx = readCell(8, 6, 3);
            short ty = readCell(8, 6, 6);
            if (dialogIndex == -1) {
                drawTextBox(backGraphics, tx, ty, true, getString(140), 4);
                drawBackArrow(getString(141), 8, 6, false);
            } else {
                drawTextBox(backGraphics, tx, ty, true, getString(183), 4);
                drawBackArrow(getString(bitLength(dialogIndex) + 256), 8, 6, false);
            }
        }
    }

    private static void startCup() {
        // Each city covers ten levels, so level 23 gives city 2; the city is marked with reach
        // value 3 before checkUnlock runs.
        cityIndex = currentCity = currentLevel / 10;
        reachMask[currentCity] = 3;
        currentLevelIndex = currentLevel;
        checkUnlock();
    }

    /**
     * Remaining sections are 30 minus the progress, and the thresholds 25, 20, 15 and 10 map to
     * medals 4 to 1, with 0 below that; progress 12 leaves 18, which gives medal 2.
     */
    private static void awardMedal() {
        int p = 30;
        int u = p - getProgress();
        new StringBuffer().append(" ###  CUP AWARD  ### remainingTimeSections = ").append(u);
        if (u >= 25) {
            medal = 4;
        } else if (u >= 20) {
            medal = 3;
        } else if (u >= 15) {
            medal = 2;
        } else if (u >= 10) {
            medal = 1;
        } else {
            medal = 0;
        }
        new StringBuffer().append("Determined medal:").append(medal);
        // Only a medal that beats the stored best and equals 3 can set achievement bit 1, and only
        // when every other level already holds 3. bestMedals itself is not written here.
        if (medal > bestMedals[currentLevelIndex]) {
            if (medal != 3) {
                return;
            }
            boolean allRecordsHit = true;
            for (int i = 0; i < bestMedals.length; i++) {
                if (bestMedals[i] != 3 && i != currentLevelIndex) {
                    allRecordsHit = false;
                    break;
                }
            }
            if (allRecordsHit) {
                achievements |= 1;
            }
        }
    }

    /**
     * Returns 0 when no group table is loaded, so callers can loop without a null check.
     */
    private static int getGroupCount() {
        return groupTable != null ? groupTable.length : 0;
    }

}
