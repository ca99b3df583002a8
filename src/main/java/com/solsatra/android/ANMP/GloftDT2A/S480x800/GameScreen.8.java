/*
 * Advances the screen's particle simulation, snapshots it, maps between list positions and board
 * indices, rates a finished level, searches the 8x8 board for free cells, loads tile frame tables,
 * and draws selection hints, a sliding banner and tile overlays. Particles are 21-int rows in
 * entries counted by difficulty2, and emitters are rows in gridEx counted by historyCount. Each
 * frame, updateEffects first moves and animates existing particles, then lets emitters append new
 * rows to entries. Positions, velocities and times use 8.8 fixed point, and board cells are
 * indexed as x + y * 8.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;
import java.util.Random;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

/*
 * Sprite, particle and emitter updates, board and cell helpers, and the
 * text and banner drawing of the game screen.
 * Members declared elsewhere that this code uses:
 *   private static void resetRound()
 *   private static void removeSprite(int index)
 *   private static int bitLength(int value)
 *   private static int reciprocal(int value)
 *   private static int getAnimCount(int index)
 *   private static int getRangeEnd(int index)
 *   private static int computeProgress()
 *   private static void decodeBit(int id)
 *   private static short tileAt(int x, int y, int z)
 *   private static void drawCellSprite(int a, int b, boolean flag, int c, int d)
 *   private static void drawHighlightedAt(y g, int x, int y, boolean flag, String text, int index)
 *   private static void addTimedEntry(String text, int x, int y, boolean flag, int a, int b, boolean flag2)
 *   private static void drawSpriteSet(int a, int b, int c, int d, int e, int f, int g)
 */
public final class GameScreen extends GameCanvasBase {

    private static Image surface;
    /**
     * Drawing target passed to the highlight, string and glyph calls below.
     */
    private static Graphics graphics;

    private static String[] strings;

    /**
     * Frame counter taken modulo 13 or 6 to pick overlay animation frames.
     */
    private static int frameCounter4;
    /**
     * Copy of difficulty2 taken by saveState.
     */
    private static int savedObjectCount;
    /**
     * Copy of historyCount taken by saveState.
     */
    private static int savedParticleCount;
    /**
     * Number of live particle rows in entries; new particles are appended at this index. Above 100
     * animations step faster, above 10 spawning jitters two particles, and above 200 it also drops
     * one.
     */
    private static int difficulty2;
    /**
     * Number of emitter rows in gridEx; a finished emitter is swapped with the last row, which is
     * marked -1 in slot 0.
     */
    private static int historyCount;
    private static int cursorRow2;
    private static int levelIndex2;
    private static int currentLevel;

    /**
     * Rating 0 to 4 computed by updateRating.
     */
    private static byte languageIndex;
    /**
     * drawSelection draws nothing unless this is positive.
     */
    private static int pendingCount;

    /**
     * When -1, fixed strings are shown; otherwise its bit length selects a string numbered from
     * 253.
     */
    private static int lastButtonMask;
    /**
     * Board origin; a point becomes a cell column as (x - boardX - 30) / 60.
     */
    private static int boardX;
    private static int boardY;

    private static int frameIndex;
    private static int accumulated;

    private static SpriteSheet[] fontSprites;
    private static SpriteSheet[] sprites;

    private static int globalCounter;

    /**
     * Low byte of the overlay flags selects the tile kind.
     */
    private static final int SPRITE_KIND_MASK = 0xFF;
    /**
     * In a particle's slot 0, marks a particle animated from sprites: physics skips it and its
     * animation runs at normal speed.
     */
    private static final int FLAG_ACTIVE = 0x200;

    private static short[][][] levelData = null;
    private static short[][][] animTable = null;

    private static int[] valueList;
    private static int valueCount;

    private static int[][] cellGroups;
    private static int[] cellCounts;
    private static boolean[] cellFlags;
    /**
     * Particle rows: 0 flags, 1 and 2 position, 3 and 4 previous position, 6 remaining lifetime, 8
     * and 9 velocity, 12 and 13 acceleration, 15 sheet, 16 glyph, 17 frame, 18 time into frame, 19
     * loops left.
     */
    private static int[][] entries;

    /**
     * Capacity of entries; spawning stops at this count and saveState copies every row.
     */
    private static final int MAX_OBJECTS = 225;

    /**
     * Emitter rows; slot 0 of -1 marks a free row. saveState copies the first 128.
     */
    private static int[][] gridEx;

    /**
     * Counts spawned particles whose emitter flags include 0x100; saved as backupScore.
     */
    private static int activeSprites;

    private static int[] queue;
    /**
     * 40 marks set to 1 for particles flagged 128; saved with the snapshot.
     */
    private static byte[] trail;

    /**
     * Sheets used by particles without FLAG_ACTIVE.
     */
    private static SpriteSheet[] channels;

    private static int[][] backupGridA;
    private static int[][] backupGridB;

    private static int backupScore;

    private static int[] backupQueue;
    private static byte[] backupTrail;
    /**
     * Bit 0 is set by updateRating.
     */
    private static int unlockFlags;

    private static byte[] blobB;
    /**
     * Best rating per level, read by updateRating.
     */
    private static byte[] bestScores;
    private static int comboMax;
    /**
     * These per-cell arrays hold 64 entries, indexed x + y * 8, and findFreeSquare tests them.
     */
    private static int[] cellFlags3;
    private static int[] tileMarks;

    private static byte[] cellBlocked;
    private static int[] boardTimers;

    /**
     * Horizontal banner position; drawBanner advances it by 20 per call until it reaches 480.
     */
    private static int bannerOffset;
    /**
     * Source of emitter spread, spawn jitter and crowd culling.
     */
    private static Random random4;

    /**
     * Rows of 10 ints whose first value is the id searched by removeQueuedEntry.
     */
    private static int[][] activeItems;
    private static int activeCount6;

    private static int frameCount2;
    /**
     * Row thresholds that computeVisibleRange compares against, one per frame index.
     */
    private static int[] frameDurations;

    private static final int ANIM_FRAME_13 = 13;

    /**
     * Cleared on spawned particles; the same bit in an emitter's flags turns on aiming at the
     * target point.
     */
    private static final int FLAG_EAT = 0x10;

    /**
     * Overlays are skipped for flags carrying this bit.
     */
    private static final int FLAG_TAKE = 0x80000;
    /**
     * A glyph frame's flag value times 40 gives its duration in milliseconds.
     */
    private static final int FRAME_BASE = 40;
    /**
     * Kinds 128 to 133 draw the ring glyph from sheet 3.
     */
    private static final int FLAG_AUTO = 128;
    /**
     * An emitter whose flags equal 512 spawns one line particle and is removed, instead of
     * emitting a burst.
     */
    private static final int STATUS_OFFSET = 512;

    // Moves live particles and advances their animations, then lets the emitters spawn new particles.
    private static void updateEffects() {
        // frameTime in milliseconds becomes seconds in 8.8, and its square also in 8.8: 100 ms
        // gives 25, and 25 * 25 >> 8 = 2.
        int particleTime = (frameTime << 8) / 1000;
        int particleTime2 = particleTime * particleTime >> 8;

        // with many particles alive, animations are stepped faster
        int fastDelta = difficulty2 > 100 ? frameTime << 1 : frameTime;
        // Because + binds tighter than >>, this is (3 * frameTime) >> 1, about 1.5 times: 20 ms
        // becomes 30, while fastDelta becomes 40.
        int slowDelta = difficulty2 > 100 ? (frameTime << 1) + frameTime >> 1 : frameTime;

        for (int e = 0; e < difficulty2; e++) {
            if (entries[e][0] >= 0) {
                entries[e][6] -= frameTime;
                if (entries[e][6] <= 0) {
                    // The index is stepped back so the loop examines this slot again after
                    // removal.
                    removeSprite(e--);
                } else {
                    if ((entries[e][0] & FLAG_ACTIVE) == 0) {
                        // The previous position is kept before integration, ahead of the update
                        // below.
                        entries[e][3] = entries[e][1];
                        entries[e][4] = entries[e][2];

                        // The whole sum is shifted, so position gains v * dt + a * t^2 in 8.8,
                        // with dt in milliseconds and t^2 in 8.8 seconds.
                        entries[e][1] += entries[e][8] * frameTime + (entries[e][12] * particleTime2) >> 8;
                        entries[e][2] += entries[e][9] * frameTime + (entries[e][13] * particleTime2) >> 8;

                        // Velocity gains a * t after the position used the old velocity.
                        entries[e][8] += (entries[e][12] * particleTime) >> 8;
                        entries[e][9] += (entries[e][13] * particleTime) >> 8;
                    }
                    // Low nibble 2 marks a particle that plays a glyph animation.
                    if ((entries[e][0] & 0x00F) == 2) {
                        SpriteSheet sheet;
                        if ((entries[e][0] & FLAG_ACTIVE) != 0) {
                            sheet = sprites[entries[e][15]];
                            entries[e][18] += frameTime;
                        } else {
                            sheet = channels[entries[e][15]];
                            // The index's low two bits spread the speed-up: a quarter step at
                            // normal speed, a quarter at fastDelta and half at slowDelta.
                            switch (e & 3) {
                                case 0:
                                    entries[e][18] += frameTime;
                                    break;
                                case 1:
                                    entries[e][18] += fastDelta;
                                    break;
                                case 2:
                                case 3:
                                    entries[e][18] += slowDelta;
                                    break;
                                default:
                                    break;
                            }
                        }
                        int glyph = entries[e][16];

                        // Time per frame in milliseconds for the current frame of this glyph.
                        int duration = sheet.getGlyphFlags(glyph, entries[e][17]) * FRAME_BASE;
                        boolean skip = false;
                        // A long frame time can consume several frames in one update.
                        while (entries[e][18] > duration) {
                            entries[e][18] -= duration;
                            if (entries[e][17] < sheet.getGlyphAdvance(glyph) - 1) {
                                entries[e][17]++;
                                duration = sheet.getGlyphFlags(glyph, entries[e][17]) * FRAME_BASE;
                            } else {
                                // last frame reached: remove the particle or start another loop
                                if (entries[e][19] == 0) {
                                    removeSprite(e--);
                                    skip = true;
                                    break;
                                }
                                entries[e][17] = 0;
                                duration = sheet.getGlyphFlags(glyph, 0) * FRAME_BASE;
                                // A positive count goes down by one per loop; a negative count
                                // loops forever.
                                if (entries[e][19] > 0) {
                                    entries[e][19]--;
                                }
                            }
                        }
                        if (skip) {
                            continue;
                        }
                    }
                    if ((entries[e][0] & 128) != 0) {
                        int x = entries[e][1] >> 8;
                        // 20 bands of 40 rows cover the 800-row screen, each split at x 240.
                        int offset = (((entries[e][2] >> 8) * 480) + x) / (480 * 40);
                        offset <<= 1;
                        if (x >= 240) {
                            offset++;
                        }
                        if (offset < 40) {
                            trail[offset] = 1;
                        }
                    }
                }
            }
        }

        // Second pass: emitters whose delay in slot 11 has run out spawn particles.
        for (int g = 0; g < historyCount; g++) {
            if (gridEx[g][0] != -1) {
                if (gridEx[g][11] > 0) {
                    gridEx[g][11] -= frameTime;
                }
                if (gridEx[g][11] <= 0) {
                    if (gridEx[g][0] != STATUS_OFFSET) {
                        // number of particles to emit this frame; the remainder is carried over
                        int times = gridEx[g][10] * (gridEx[g][20] + frameTime) >> 8;
                        if (times == 0) {
                            gridEx[g][20] += frameTime;
                        } else {
                            gridEx[g][20] = gridEx[g][20] + frameTime - (times << 8) / gridEx[g][10];
                        }
                        for (int c = 0; c < times; c++) {
                            // Slot 12 counts particles left. When it reaches 0 the emitter swaps
                            // with the last row, is marked free, and its slot is revisited.
                            if (gridEx[g][12] <= 0) {
                                int[] tmp = gridEx[g];
                                gridEx[g] = gridEx[historyCount - 1];
                                gridEx[historyCount - 1] = tmp;
                                gridEx[historyCount - 1][0] = -1;
                                historyCount--;
                                g--;
                                break;
                            }
                            int mx = gridEx[g][4];
                            if (gridEx[g][6] > 0) {
                                int rand = random4.nextInt();
                                if (rand < 0) {
                                    rand = -rand;
                                }
                                // Spread s gives base + s - 2 * (r % s). With s = 10 the offset
                                // runs from +10 down to -8, in steps of 2.
                                mx = gridEx[g][4] + (gridEx[g][6] - (rand % gridEx[g][6] << 1));
                            }
                            int my = gridEx[g][5];
                            if (gridEx[g][7] > 0) {
                                int rand = random4.nextInt();
                                if (rand < 0) {
                                    rand = -rand;
                                }
                                my = gridEx[g][5] + (gridEx[g][7] - (rand % gridEx[g][7] << 1));
                            }
                            gridEx[g][12]--;
                            int flags = gridEx[g][0];
                            int pa = gridEx[g][1];
                            int pa2 = gridEx[g][2];
                            int pa3 = gridEx[g][3];
                            int pc = gridEx[g][15];
                            int pd = gridEx[g][16];
                            int pe = gridEx[g][13];
                            int pf = gridEx[g][14];
                            int pg = gridEx[g][8];
                            int ph = gridEx[g][17];
                            int pi2 = gridEx[g][16];
                            int p9 = gridEx[g][17];
                            int p10 = gridEx[g][15];
                            int p11 = gridEx[g][19];
                            int p12 = gridEx[g][18];
                            int count = difficulty2;
                            // The particle count is sampled before spawning; if a crowded list
                            // drops one, the count is read again.
                            if (count > 10) {
                                // delay two random particles a little; drop one when crowded
                                int rand = random4.nextInt();
                                if (rand < 0) {
                                    rand = -rand;
                                }
                                int[] first = entries[rand % count];
                                rand = random4.nextInt();
                                if (rand < 0) {
                                    rand = -rand;
                                }
                                first[18] += rand % 200;
                                rand = random4.nextInt();
                                if (rand < 0) {
                                    rand = -rand;
                                }
                                int[] second = entries[rand % count];
                                rand = random4.nextInt();
                                if (rand < 0) {
                                    rand = -rand;
                                }
                                second[18] += rand % 200;
                                if (count > 200) {
                                    rand = random4.nextInt();
                                    if (rand < 0) {
                                        rand = -rand;
                                    }
                                    removeSprite(rand % count);
                                    count = difficulty2;
                                }
                            }
                            // Nothing is spawned once entries is full, but the emitter's remaining
                            // count has already been decremented.
                            if (count < MAX_OBJECTS) {
                                entries[count][0] = flags & ~FLAG_EAT;
                                entries[count][14] = pc;
                                entries[count][15] = pd;
                                // Emitter position and spread velocity become 8.8 in the new row.
                                entries[count][1] = pa << 8;
                                entries[count][2] = pa2 << 8;
                                entries[count][3] = entries[count][1];
                                entries[count][4] = entries[count][2];
                                entries[count][8] = mx << 8;
                                entries[count][9] = my << 8;
                                int rand = random4.nextInt();
                                if (rand < 0) {
                                    rand = -rand;
                                }
                                entries[count][16] = ph + rand % 2;
                                entries[count][15] = pi2;
                                entries[count][14] = p10;
                                entries[count][16] = p9;
                                // Copies emitter slots 18 and 19 into the particle's loop count
                                // and slot 20.
                                entries[count][19] = p12;
                                entries[count][20] = p11;
                                entries[count][17] = 0;
                                entries[count][18] = 0;
                                if ((flags & 0x100) != 0) {
                                    activeSprites++;
                                }
                                // Aims at the emitter's target point (its slots 13 and 14). Slot 8
                                // and the distance fed through reciprocal set a lifetime in slot 6
                                // and an acceleration in slots 12 and 13. Each (x << 1) / r + 1 >>
                                // 1 is a rounded 8.8 division.
                                if ((flags & 0x010) != 0) {
                                    // aim the particle at the emitter's target point
                                    int dx = pe - pa;
                                    int dy = pf - pa2;
                                    int dPl = (dx * dx + dy * dy) << 8;
                                    int r0 = reciprocal(dPl + halfTable);
                                    int cp2 = (int) (((long) (mx * dx + my * dy) << 8 << 1) / r0 + 1L) >> 1;
                                    int cosa = (int) (((long) (my * dx - mx * dy) << 8 << 1) / r0 + 1L) >> 1;
                                    int elen2 = (int) (((long) ((reciprocal(cp2 * cp2 + (pg * r0 >> 9)) >> 4) - cp2) << 8 << 1)
                                            / pg + 1L) >> 1 << 10;
                                    int r2 = (int) (((long) -(cosa << 19) << 8 << 1) / elen2 + 1L) >> 1;
                                    int sdx = pg << 8;
                                    entries[count][6] = elen2 >> 8;
                                    entries[count][12] = ((int) (((long) (dx * sdx) << 8 << 1) / r0 + 1L) >> 1)
                                            + ((int) (((long) (-dy * r2) << 8 << 1) / r0 + 1L) >> 1);
                                    entries[count][13] = ((int) (((long) (dy * sdx) << 8 << 1) / r0 + 1L) >> 1)
                                            + ((int) (((long) (r2 * dx) << 8 << 1) / r0 + 1L) >> 1);
                                } else {
                                    // An unaimed particle takes its lifetime from emitter slot 3
                                    // and a constant y acceleration of 32000.
                                    entries[count][6] = pa3;
                                    entries[count][12] = 0;
                                    entries[count][13] = 32000;
                                }
                                difficulty2++;
                            }
                        }
                    } else {
                        // A 512 emitter builds one sprite particle spanning from (x1, y1) to (x2,
                        // y2).
                        int x1 = gridEx[g][1];
                        int y1 = gridEx[g][2];
                        int x2 = gridEx[g][13];
                        int y2 = gridEx[g][14];
                        int pcc = gridEx[g][15];
                        int pdc = gridEx[g][17];
                        int pe2 = gridEx[g][3];
                        int count = difficulty2;
                        if (count < MAX_OBJECTS) {
                            int minX = x1 < x2 ? x1 : x2;
                            int minY = y1 < y2 ? y1 : y2;
                            int sdx = x2 - x1;
                            int sdy = y2 - y1;
                            // The box is padded by 30 on both sides across the line's shorter
                            // axis. From (100, 200) to (220, 230), offY is 30, giving left 100,
                            // top 170, width 120 and height 90.
                            int offX = (sdx < 0 ? -sdx : sdx) >= (sdy < 0 ? -sdy : sdy) ? 0 : 30;
                            sdx = sdx < 0 ? -sdx : sdx;
                            sdy = sdy < 0 ? -sdy : sdy;
                            int offY = sdx <= sdy ? 0 : 30;

                            // 514 is FLAG_ACTIVE plus animation kind 2, so the particle is not
                            // moved and plays on sprites.
                            entries[count][0] = 514;
                            entries[count][1] = x1 << 8;
                            entries[count][2] = y1 << 8;
                            entries[count][10] = minX - offX;
                            entries[count][11] = minY - offY;
                            entries[count][3] = x1 + x2 - (minX << 1) + (offX << 1);
                            entries[count][4] = y1 + y2 - (minY << 1) + (offY << 1);
                            entries[count][8] = 0;
                            entries[count][9] = 0;
                            entries[count][15] = 11;
                            entries[count][14] = pcc;
                            entries[count][16] = pdc;
                            // Plays emitter slot 3 plus one loops; the large lifetime below leaves
                            // ending to the animation.
                            entries[count][19] = pe2 + 1;
                            entries[count][20] = 0;
                            entries[count][17] = 0;
                            entries[count][18] = 0;
                            entries[count][6] = 200000;
                            // Target cell: with boardX 0 and x2 150, (150 - 30) / 60 gives column
                            // 2.
                            entries[count][12] = (x2 - boardX - 30) / 60;
                            entries[count][13] = (y2 - boardY - 30) / 60;
                            difficulty2++;
                            // The delay is zero or negative here, so its overshoot is added to the
                            // new particle's frame time.
                            entries[count][18] -= gridEx[g][11];
                        }
                        // A line emitter fires once, then is swapped out like an exhausted one.
                        int[] tmp = gridEx[g];
                        gridEx[g] = gridEx[historyCount - 1];
                        gridEx[historyCount - 1] = tmp;
                        gridEx[historyCount - 1][0] = -1;
                        historyCount--;
                        g--;
                    }
                }
            } else {
                // Rows already marked -1 are swapped to the end. The index is not stepped back, so
                // the swapped-in row waits until the next update.
                int[] tmp = gridEx[g];
                gridEx[g] = gridEx[historyCount - 1];
                gridEx[historyCount - 1] = tmp;
                gridEx[historyCount - 1][0] = -1;
                historyCount--;
            }
        }
    }

    // Removes the first queued item with this id and shifts the rest down.
    private static void removeQueuedEntry(int id) {
        for (int i = 0; i < activeCount6; i++) {
            if (activeItems[i][0] == id) {
                // Rows after the match move up by one, 10 ints each, keeping their order.
                for (; i < activeCount6 - 1; i++) {
                    for (int k = 0; k < 10; k++) {
                        activeItems[i][k] = activeItems[i + 1][k];
                    }
                }
                activeCount6--;
                return;
            }
        }
    }

    /**
     * Copies 21 ints per particle and emitter row, the two counts, activeSprites, the first queue
     * value and the 40 trail marks. Each call overwrites the previous snapshot.
     */
    private static void saveState() {
        for (int i = 0; i < MAX_OBJECTS; i++) {
            for (int k = 0; k < 21; k++) {
                backupGridA[i][k] = entries[i][k];
            }
        }

        for (int i = 0; i < 128; i++) {
            for (int k = 0; k < 21; k++) {
                backupGridB[i][k] = gridEx[i][k];
            }
        }

        savedObjectCount = difficulty2;
        savedParticleCount = historyCount;
        backupScore = activeSprites;

        for (int i = 0; i < 1; i++) {
            backupQueue[i] = queue[i];
        }
        for (int i = 0; i < 40; i++) {
            backupTrail[i] = trail[i];
        }
    }

    /**
     * Stops at the first index whose threshold exceeds row and sums getAnimCount over the indices
     * before it. If no threshold exceeds row, frameIndex is the last index and accumulated covers
     * all.
     */
    private static void computeVisibleRange(int row) {
        frameIndex = 0;
        accumulated = 0;
        frameIndex = frameCount2 - 1;
        for (int i = 0; i < frameCount2; i++) {
            if (row < frameDurations[i]) {
                frameIndex = i;
                break;
            }
            accumulated += getAnimCount(i);
        }
    }

    private static int visibleToBoardIndex(int id) {
        // Ids ending in 0 to 6 map to 0. Otherwise the tens digit picks a group of three: 28 gives
        // pos 2 * 3 + 1 + 1 = 8.
        if (id % 10 < 7) {
            return 0;
        }

        int pos = id / 10 * 3 + 1 + (id % 10 - 7);

        int i = 0;
        // Returns the index just past the pos-th index whose getRangeEnd is 0, or frameCount2 if
        // there are fewer.
        while (i < frameCount2 && pos > 0) {
            if (getRangeEnd(i) == 0) {
                pos--;
            }
            i++;
        }
        return i;
    }

    private static void drawSelection() {
        // Draws at the tile position from tileAt(8, 12, 3) and (8, 12, 6) and queues a timed text.
        // With no mask it uses strings 138 and 139, otherwise 180 and 253 plus the mask's bit
        // length.
        if (pendingCount > 0) {
            short x = tileAt(8, 12, 3);
            short y = tileAt(8, 12, 6);
            if (lastButtonMask == -1) {
                drawHighlightedAt(
                        graphics,
                        x,
                        y,
                        true,
                        strings[138],
                        4);
                addTimedEntry(strings[139], 8, 12, false, 0, 0, false);
            } else {
                drawHighlightedAt(
                        graphics,
                        x,
                        y,
                        true,
                        strings[180],
                        4);
                int index = bitLength(lastButtonMask) + 253;
                addTimedEntry(strings[index], 8, 12, false, 0, 0, false);
            }
        }
    }

    private static final int INVALID_INDEX = -1;
    private static final int LEFT_MARGIN = 8;
    private static final int MAX_ENTRY_LEN = 12;

    private static int findSelectableIndex(int value) {
        int i = INVALID_INDEX;
        // Values 8 to 11 select the (value - 8)th index whose getRangeEnd is 1. Other values give
        // -1; a value beyond the available indices gives frameCount2.
        if (value >= LEFT_MARGIN && value < MAX_ENTRY_LEN) {
            int count = 0;
            for (i = 0; i < frameCount2; i++) {
                if (getRangeEnd(i) == 1) {
                    if (count == value - LEFT_MARGIN) {
                        return i;
                    }
                    count++;
                }
            }
        }
        return i;
    }

    private static void resetCursor() {
        // comboMax / 10 becomes the row and level index, and that entry of blobB is set to 3. Both
        // are set before resetRound runs.
        levelIndex2 = comboMax / 10;
        cursorRow2 = levelIndex2;
        blobB[levelIndex2] = 3;
        currentLevel = comboMax;
        resetRound();
    }

    private static void updateRating() {
        // Rating bands of five: computeProgress returning 8 gives 22, so languageIndex is 3.
        int progress = 30 - computeProgress();
        if (progress >= 25) {
            languageIndex = 4;
        } else if (progress >= 20) {
            languageIndex = 3;
        } else if (progress >= 15) {
            languageIndex = 2;
        } else if (progress >= 10) {
            languageIndex = 1;
        } else {
            languageIndex = 0;
        }
        // Reaching rating 3 above the stored best sets bit 0 of unlockFlags when every other level
        // is already rated 3.
        if (languageIndex > bestScores[currentLevel]
                && languageIndex == 3) {
            // set when every other level is already rated 3
            boolean flag = true;
            for (int i = 0; i < bestScores.length; i++) {
                if (bestScores[i] != 3 && i != currentLevel) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                unlockFlags |= 1;
            }
        }
    }

    private static boolean isSpecialTile2(int value) {
        // True for 80 and above, or for a last digit of 7 to 9: 47 is true and 52 is false.
        return value >= 80 || value % 10 >= 7;
    }

    // Searches the 8x8 board outward from (x, y) for a free cell of the given color.
    private static int findFreeSquare(int x, int y, int color, int maxDist, int timeLimit) {
        int i;
        int j;
        // Rings grow from distance 1, so (x, y) itself is never tested. Per ring, (j, i) walks
        // points with j + i = d, mirrored into four quadrants, which makes a diamond search.
        for (int d = 1; d <= maxDist; d++) {
            i = 0;
            for (j = d; j >= 0; j--) {
                int flag;
                if (x + j < 8) {
                    if (y + i < 8) {
                        flag = x + j + ((y + i) << 3);
                        // A cell qualifies if it has the color, no mark and no block, and its
                        // timer is zero or exceeds timeLimit. If no ring up to maxDist has one,
                        // the result is -1.
                        if ((cellFlags3[flag] == color) && (tileMarks[flag] == 0) && (cellBlocked[flag] == 0) && (boardTimers[flag] == 0 || boardTimers[flag] > timeLimit)) {
                            return flag;
                        }
                    }
                    if (y - i >= 0) {
                        flag = x + j + ((y - i) << 3);
                        if ((cellFlags3[flag] == color) && (tileMarks[flag] == 0) && (cellBlocked[flag] == 0) && (boardTimers[flag] == 0 || boardTimers[flag] > timeLimit)) {
                            return flag;
                        }
                    }
                }
                if (x - j >= 0) {
                    if (y + i < 8) {
                        flag = x - j + ((y + i) << 3);
                        if ((cellFlags3[flag] == color) && (tileMarks[flag] == 0) && (cellBlocked[flag] == 0) && (boardTimers[flag] == 0 || boardTimers[flag] > timeLimit)) {
                            return flag;
                        }
                    }
                    if (y - i >= 0) {
                        flag = x - j + ((y - i) << 3);
                        if ((cellFlags3[flag] == color) && (tileMarks[flag] == 0) && (cellBlocked[flag] == 0) && (boardTimers[flag] == 0 || boardTimers[flag] > timeLimit)) {
                            return flag;
                        }
                    }
                }
                i++;
            }
        }
        return INVALID_INDEX;
    }

    private static final int SPRITE_EFFECT = 14;

    private static void triggerEffect(int id, int flags, boolean ctrl, int value, int param) {
        // Only flags is used: it selects a row of table 25, drawn when that row's field 10 is
        // nonzero.
        if (levelData[25][flags][10] != 0) {
            drawCellSprite(25, flags, true, 0, 0);
        }
    }

    private static void loadTileFrames(int id, boolean reload) {
        // Tables already built are only passed to decodeBit.
        if (levelData[id] != null) {
            decodeBit(id);
        } else {
            byte[] bytes = loadBytes(id);
            int p = 0;
            int frames = 0;
            // each record holds (count + 5) shorts, with count at byte offset 8
            while (p < bytes.length) {
                // First pass counts records: skip 8 bytes, read the count, then skip (count + 1) *
                // 2 bytes, so each record is count + 5 shorts.
                p += 8;
                p += (readShortLE(bytes, p) + 1) << 1;
                frames++;
            }

            levelData[id] = new short[frames][];
            animTable[id] = new short[frames][];
            p = 0;
            for (int b = 0; b < frames; b++) {
                int len = readShortLE(bytes, p + 8) + 5;
                {
                    // Both tables get rows of the same length, but only animTable is filled from
                    // the bytes here.
                    animTable[id][b] = new short[len];
                    levelData[id][b] = new short[len];
                    short[] ss = animTable[id][b];
                    for (int k = 0; k < len; k++) {
                        ss[k] = (short) readShortLE(bytes, p);
                        p += 2;
                    }
                    // Type 1 records with a nonnegative field 7 fold markers -2 and -3 from field
                    // 6 into bits 0x200 and 0x400 of field 7, then clear field 6.
                    if (ss[0] == 1
                            && ss[7] >= 0) {
                        int v = ss[7];
                        switch (ss[6]) {
                            case -2:
                                v |= 0x200;
                                break;
                            case -3:
                                v |= 0x400;
                                break;
                            default:
                                break;
                        }
                        ss[6] = 0;
                        ss[7] = (short) v;
                    }
                }
            }
            decodeBit(id);
        }
    }

    private static void drawBanner(String text, int x, int y) {
        // The banner sprite slides 20 pixels per call until 480, while the text x stops at 240, so
        // the text stays put as the sprite moves on.
        if (bannerOffset < 480) {
            bannerOffset += 20;
            drawSpriteSet(6, bannerOffset + 150, 80, 1, 0, -1, -1);
        }
        fontSprites[1].setFrame(2);
        fontSprites[1].drawString(graphics, text, bannerOffset < 240 ? bannerOffset : 240, 80, 33);
    }

    private static final int MAX_TILE_SPRITES = 6;
    private static final int FLAG_HALF = 0x040000;

    private static void drawOverlay(Graphics g, int flags, int x, int y) {
        // Flags of 26 and flags with FLAG_TAKE draw nothing. Kinds 0 to 5 draw the 13-frame effect
        // only with FLAG_HALF, and kinds 128 to 133 draw a 6-frame glyph shifted 4 pixels up and
        // left.
        if (flags != 26 && (flags & FLAG_TAKE) == 0) {
            int idx = flags & SPRITE_KIND_MASK;
            if (idx >= 0 && idx < MAX_TILE_SPRITES) {
                if ((flags & FLAG_HALF) != 0) {
                    sprites[SPRITE_EFFECT].drawGlyph(g, 0, frameCounter4 % ANIM_FRAME_13, x, y, 0, 0, 0);
                }
            } else if (idx >= FLAG_AUTO
                    && idx < FLAG_AUTO + MAX_TILE_SPRITES) {
                sprites[3].drawGlyph(g, 1, frameCounter4 % MAX_TILE_SPRITES, x - 4, y - 4, 0, 0, 0);
            }
        }
    }

}
