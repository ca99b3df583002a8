/*
 * Builds and runs a board of 64 cells, 8 by 8, indexed as row * 8 + column. buildLayouts reads
 * each bulbDef entry through readBits and turns its pixel rectangle into cells. It then fills
 * cellGroup, cellLink and cellNeighbors so each group (a cycling line, a ring, a mirrored block or
 * a linked pair) knows the next and previous cell of every member. The update methods advance
 * stateTimer and call changeState to move between numbered states: updateIntro, spawnBubbles,
 * applyUnlocks and finishLevel. All state is static and shared; per-group arrays use the slot
 * group + 1, so 0 in cellGroup means a cell belongs to no group. finishLevel writes the level's
 * results into the per-level tables and syncs storage, while updateFalling counts down per-cell
 * timers and reports whether any are still running.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Random;

import javax.microedition.androidwrapper.y;

public final class GameBoard extends GameEngine {
    private static y surface;
    private static boolean redrawPending;
    private static int comboCounter;
    /**
     * One entry per group; its length is the group count in buildLayouts. Fields are fetched with
     * readBits(entry, k): k 5 is the shape type, 2 and 3 are pixel x and y, 6 and 7 are pixel
     * width and height, 1 is a link id and 8 is a link target.
     */
    private static short[][] bulbDef;
    private static boolean inMenu;
    private static int cityIndex;
    private static int cityGroup;
    private static int levelIndex2;
    private static byte iconFrame;
    private static short gameMode3;
    private static int pendingB;
    /**
     * Set to the global gameTime when finishLevel first runs.
     */
    private static int totalElapsed;
    /**
     * Accumulated time at which spawnBubbles next clears a cell; compared against
     * currentLevelScore.
     */
    private static int nextSpawnTime;
    private static int currentLevelScore;
    /**
     * Time spent in spawnBubbles with no eligible cell left; reaching 1500 ends that phase.
     */
    private static int idleSpawnTime;
    /**
     * baseX and baseY are the pixel top-left of the board, recomputed so the board is centred on
     * logicalScreenX and logicalScreenY.
     */
    private static int baseX;
    private static int baseY;
    private static int gameSubState;
    private static int stateTimer;
    private static int cellsCleared;
    private static int blinkTimer;
    private static int pendingPoints;
    private static int pauseRequest;
    private static int maxTileValue;
    private static int bonusValue;
    private static boolean pauseTriggered;
    private static int convertedScore;
    private static int cursorX;
    private static int cursorY;
    private static int distanceTravelled;
    private static int bonusScore;
    private static BitmapFont2[] sprites;
    private static BitmapFont2 bubbletext;
    private static short[][][] levelData = null;
    private static int animationTick;
    private static int logicalScreenX;
    private static int logicalScreenY;
    private static int menuSelection;
    private static int backgroundIndex;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeedX;
    private static int[] particleSpeedY;
    private static int[] particleLife;
    private static int[] particleFrame;
    private static int[] particleType;
    private static int[] particleDelay;
    private static boolean canSpin;
    /**
     * Three ints per level starting at levelIndex2 * 3: the best cellsCleared, bonusValue and
     * maxTileValue, each kept as a running maximum.
     */
    private static int[] bestScores;
    private static byte[] bestStars;
    private static byte[] cityVisited;
    private static int bonusCoins;
    /**
     * Per-level state for 120 levels; finishLevel writes 2 for the level just finished and scans
     * for 2 when checking full completion.
     */
    private static byte[] levelStates;
    /**
     * Best medal per level; finishLevel only ever raises it, never lowers it.
     */
    private static byte[] bestMedals;
    private static int unlockedLevelCount;
    private static int nextLevelIndex;
    private static boolean bonusActive2;
    private static int[] iScore2;
    /**
     * rowOffsets and iScore2 hold pixel offsets by row and by column index; buildLayouts also uses
     * iScore2 for the row offset of a group origin.
     */
    private static int[] rowOffsets;
    private static int boardColumns;
    private static int boardRows;
    /**
     * Per-cell value whose low byte is the tile; tiles 25, 26, 31 and 32 are never picked by
     * spawnBubbles, and bit 0x1000 selects the sprite frame.
     */
    private static int[] hIndicatorInfo;
    private static byte[] cellBlocked;
    /**
     * Group number + 1 of the cell's owner, written by buildLayouts; 0 means no group.
     */
    private static byte[] cellGroup;
    /**
     * cellLink holds the next cell index and cellNeighbors the previous one; for mirrored and
     * linked groups both hold the partner cell.
     */
    private static byte[] cellLink;
    private static byte[] cellNeighbors;
    private static int[] snowflakeTypes;
    /**
     * originColumn and originRow hold a pair of frame numbers per group slot, with -1 for sizes
     * the switch does not list.
     */
    private static byte[] originColumn;
    private static byte[] originRow;
    /**
     * Pixel origin of each group slot: the board origin plus the column and row offsets.
     */
    private static int[] originX;
    private static int[] originY;
    /**
     * Per-cell countdown, reduced by frameDelta in updateFalling; a positive value means the cell
     * is still animating.
     */
    private static int[] m_currentTileDecorations;
    /**
     * Per-cell velocity; when abs(x) + abs(y) exceeds 2, updateFalling picks the faster moveSprite
     * variant.
     */
    private static byte[] m_velocityX;
    private static byte[] m_velocityY;
    /**
     * Per-cell value; when nonzero it makes a blocked cell eligible in spawnBubbles, and positive
     * values get a sprite queued before being cleared.
     */
    private static byte[] type32;
    private static byte[] bBuffer;
    private static boolean chainEnabled;
    private static boolean hasSave;
    private static boolean bonusEarned_i;
    private static int[] currentSelectionWeight;
    private static boolean autoShuffle;
    private static boolean collapseActive;
    private static boolean hasSave2;
    private static boolean isInterim;
    private static boolean allowOverlap;
    private static int layoutTipCount;
    private static boolean layoutTipsShown;
    private static int bonusActive4;
    /**
     * Source of randomness for spawn intervals, the starting cell and sprite delays in
     * spawnBubbles.
     */
    private static Random ApiAdapter;
    private static boolean soundOn2;
    /**
     * Thresholds at indices 28, 58 and 98 are compared with distanceTravelled in applyUnlocks.
     */
    private static int[] expThresholds;

    /**
     * Walks the bulbDef entries in order and writes group g into slot g + 1 of the per-group
     * arrays. Cells of a group are stamped in cellGroup and linked through cellLink and
     * cellNeighbors according to the shape type. Cells not covered by any group keep whatever
     * these arrays held before the call.
     */
    private static void buildLayouts() {
        layoutTipCount = 0;
        layoutTipsShown = false;
        int length = bulbDef.length;
        for (int group = 0; group < length; group++) {
            // Shape types: 0 is a straight line that cycles, 1 is a ring of border cells, 2
            // mirrors left and right, 3 mirrors top and bottom, and 4 pairs the group with another
            // entry; any other value stamps no cells.
            short type = readBits(group, 5);
            // positions and sizes are stored in pixels and rounded to 27-pixel cells
            int col = (readBits(group, 2) + 13) / 27;
            int row = (readBits(group, 3) + 13) / 27;
            int width = (readBits(group, 6) + 13) / 27;
            int height = (readBits(group, 7) + 13) / 27;
            short linkId = readBits(group, 1);
            short linkTarget = readBits(group, 8);
            // Types 2 and 3 share tip 12; unknown types add no tip.
            switch (type) {
                case 0:
                    addTip(10);
                    break;
                case 1:
                    addTip(11);
                    break;
                case 2:
                case 3:
                    addTip(12);
                    break;
                case 4:
                    addTip(13);
                    break;
                default:
                    break;
            }
            // With 8 columns, 8 * 30 / 2 = 120, so a logicalScreenX of 120 gives a baseX of 0.
            baseX = logicalScreenX - boardColumns * 30 / 2;
            baseY = logicalScreenY - boardRows * 30 / 2;
            originX[group + 1] = baseX + iScore2[col];
            originY[group + 1] = baseY + iScore2[row];
            // cells are indexed as row * 8 + column
            switch (type) {
                case 0:
                    {
                        // Types 0 and 1 use 1024, mirrors use 128 and linked groups use 256.
                        snowflakeTypes[group + 1] = 1024;
                        int startFrame;
                        int endFrame;
                        // A group wider than tall is horizontal; otherwise, including a square, it
                        // is vertical and the frame pair runs the other way. Each extra cell of
                        // length widens the pair by one on each side: length 3 gives 5 and 6,
                        // length 8 gives 0 and 11.
                        if (width > height) {
                            switch (width) {
                                case 3:
                                    startFrame = 5;
                                    endFrame = 6;
                                    break;
                                case 4:
                                    startFrame = 4;
                                    endFrame = 7;
                                    break;
                                case 5:
                                    startFrame = 3;
                                    endFrame = 8;
                                    break;
                                case 6:
                                    startFrame = 2;
                                    endFrame = 9;
                                    break;
                                case 7:
                                    startFrame = 1;
                                    endFrame = 10;
                                    break;
                                case 8:
                                    startFrame = 0;
                                    endFrame = 11;
                                    break;
                                default:
                                    startFrame = -1;
                                    endFrame = -1;
                                    break;
                            }
                        } else {
                            switch (height) {
                                case 3:
                                    startFrame = 11;
                                    endFrame = 0;
                                    break;
                                case 4:
                                    startFrame = 10;
                                    endFrame = 1;
                                    break;
                                case 5:
                                    startFrame = 9;
                                    endFrame = 2;
                                    break;
                                case 6:
                                    startFrame = 8;
                                    endFrame = 3;
                                    break;
                                case 7:
                                    startFrame = 7;
                                    endFrame = 4;
                                    break;
                                case 8:
                                    startFrame = 6;
                                    endFrame = 5;
                                    break;
                                default:
                                    startFrame = -1;
                                    endFrame = -1;
                                    break;
                            }
                        }
                        originColumn[group + 1] = (byte) startFrame;
                        originRow[group + 1] = (byte) endFrame;
                        // Every cell links forward along the line and back, wrapping at both ends.
                        // With col 2 and width 3, the cell at x 4 links forward to x 2 and back to
                        // x 3, and the cell at x 2 links forward to x 3 and back to x 4.
                        for (int dx = 0; dx < width; dx++) {
                            for (int dy = 0; dy < height; dy++) {
                                int x = col + dx;
                                int y = row + dy;
                                // The cell index is taken before x and y are overwritten below
                                // with the previous cell's coordinates.
                                int cell = (y << 3) + x;
                                cellGroup[cell] = (byte) (group + 1);
                                int nextX;
                                int nextY;
                                if (width > height) {
                                    if (x < col + width - 1) {
                                        nextX = x + 1;
                                    } else {
                                        nextX = col;
                                    }
                                    if (x > col) {
                                        nextY = y;
                                        x--;
                                    } else {
                                        nextY = y;
                                        x = col + width - 1;
                                    }
                                } else {
                                    // Vertical lines do the same along y, wrapping from the bottom
                                    // row back to row.
                                    nextY = y < row + height - 1 ? y + 1 : row;
                                    if (y > row) {
                                        nextX = x;
                                        y--;
                                    } else {
                                        nextX = x;
                                        y = row + height - 1;
                                    }
                                }
                                int nextCell = (nextY << 3) + nextX;
                                int prevCell = (y << 3) + x;
                                cellLink[cell] = (byte) nextCell;
                                cellNeighbors[cell] = (byte) prevCell;
                            }
                        }
                        break;
                    }
                case 1:
                    {
                        snowflakeTypes[group + 1] = 1024;
                        int startFrame;
                        int endFrame;
                        // Rings only have frames for widths 3 and 4.
                        switch (width) {
                            case 3:
                                startFrame = 30;
                                endFrame = 12;
                                break;
                            case 4:
                                startFrame = 31;
                                endFrame = 13;
                                break;
                            default:
                                startFrame = -1;
                                endFrame = -1;
                                break;
                        }
                        originColumn[group + 1] = (byte) startFrame;
                        originRow[group + 1] = (byte) endFrame;
                        for (int dx = 0; dx < width; dx++) {
                            for (int dy = 0; dy < height; dy++) {
                                int x = col + dx;
                                int y = row + dy;
                                int cell = (y << 3) + x;
                                // only border cells take part, the four corners do not
                                if ((dx == 0 || dy == 0 || dx == width - 1 || dy == height - 1) && (dx != 0 || dy != 0)
                                        && (dx != 0 || dy != height - 1) && (dx != width - 1 || dy != 0)
                                        && (dx != width - 1 || dy != height - 1)) {
                                    cellGroup[cell] = (byte) (group + 1);
                                    int nextY;
                                    // The ring runs clockwise on screen: the left edge moves up,
                                    // the right edge down, the top edge right and the bottom edge
                                    // left. x and y are turned into the previous cell's
                                    // coordinates.
                                    if (dx == 0) {
                                        nextY = y - 1;
                                        y++;
                                    } else if (dx == width - 1) {
                                        nextY = y + 1;
                                        y--;
                                    } else {
                                        nextY = y;
                                    }
                                    int nextX;
                                    if (dy == 0) {
                                        nextX = x + 1;
                                        x--;
                                    } else if (dy == height - 1) {
                                        nextX = x - 1;
                                        x++;
                                    } else {
                                        nextX = x;
                                    }
                                    // Because corners are skipped, cells beside a corner jump
                                    // diagonally past it. For example, the top cell at dx 1 takes
                                    // as previous (col, row + 1), the left-edge cell under the
                                    // corner. For a 3 by 3 ring the four edge midpoints form a
                                    // cycle of four.
                                    if (dx == 1 && dy == 0) {
                                        y = row + 1;
                                    }
                                    if (dx == 1 && dy == height - 1) {
                                        nextY = row + height - 2;
                                    }
                                    if (dx == 0 && dy == 1) {
                                        nextX = col + 1;
                                    }
                                    if (dx == width - 1 && dy == 1) {
                                        x = col + width - 2;
                                    }
                                    if (dx == width - 2 && dy == 0) {
                                        nextY = row + 1;
                                    }
                                    if (dx == width - 2 && dy == height - 1) {
                                        y = row + height - 2;
                                    }
                                    if (dx == 0 && dy == height - 2) {
                                        x = col + 1;
                                    }
                                    if (dx == width - 1 && dy == height - 2) {
                                        nextX = col + width - 2;
                                    }
                                    int nextCell = (nextY << 3) + nextX;
                                    int prevCell = x + (y << 3);
                                    cellLink[cell] = (byte) nextCell;
                                    cellNeighbors[cell] = (byte) prevCell;
                                }
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        snowflakeTypes[group + 1] = 128;
                        // Each cell in the left half is paired with the cell at the same distance
                        // from the right edge in its row; with width 4, dx 0 pairs with dx 3 and
                        // dx 1 with dx 2. With odd width the middle column gets no group.
                        for (int dx = 0; dx < width >> 1; dx++) {
                            for (int dy = 0; dy < height; dy++) {
                                int y = row + dy;
                                int cell = col + dx + (y << 3);
                                int mirror = (y << 3) + (width - 1 + col - dx);
                                cellLink[cell] = (byte) mirror;
                                cellNeighbors[cell] = (byte) mirror;
                                cellLink[mirror] = (byte) cell;
                                cellNeighbors[mirror] = (byte) cell;
                                cellGroup[cell] = (byte) (group + 1);
                                cellGroup[mirror] = (byte) (group + 1);
                            }
                        }
                        // Both supported widths use the same frame pair.
                        int startFrame;
                        int endFrame;
                        switch (width) {
                            case 3:
                                startFrame = 48;
                                endFrame = 64;
                                break;
                            case 4:
                                startFrame = 48;
                                endFrame = 64;
                                break;
                            default:
                                startFrame = -1;
                                endFrame = -1;
                                break;
                        }
                        originColumn[group + 1] = (byte) startFrame;
                        originRow[group + 1] = (byte) endFrame;
                        break;
                    }
                case 3:
                    {
                        snowflakeTypes[group + 1] = 128;
                        // Rows are paired from the outside in; with row 1 and height 4, row 1
                        // pairs with row 4 and row 2 with row 3. Since + binds tighter than <<,
                        // row + dy << 3 is (row + dy) * 8.
                        for (int dx = 0; dx < width; dx++) {
                            for (int dy = 0; dy < height >> 1; dy++) {
                                int x = col + dx;
                                int cell = (row + dy << 3) + x;
                                int mirror = x + (height - 1 + row - dy << 3);
                                cellLink[cell] = (byte) mirror;
                                cellNeighbors[cell] = (byte) mirror;
                                cellLink[mirror] = (byte) cell;
                                cellNeighbors[mirror] = (byte) cell;
                                cellGroup[cell] = (byte) (group + 1);
                                cellGroup[mirror] = (byte) (group + 1);
                            }
                        }
                        int startFrame;
                        int endFrame;
                        // Both supported heights use the same frame pair.
                        switch (height) {
                            case 3:
                                startFrame = 49;
                                endFrame = 68;
                                break;
                            case 4:
                                startFrame = 49;
                                endFrame = 68;
                                break;
                            default:
                                startFrame = -1;
                                endFrame = -1;
                                break;
                        }
                        originColumn[group + 1] = (byte) startFrame;
                        originRow[group + 1] = (byte) endFrame;
                        break;
                    }
                case 4:
                    snowflakeTypes[group + 1] = 256;
                    // Searches every entry whose field 1 equals this entry's link target. Only
                    // when linkId is at least linkTarget are the two rectangles paired cell by
                    // cell at the same offsets. Each side is then stamped with its own group
                    // number, so the pairing is written once, from the side with the larger id.
                    for (int other = 0; other < length; other++) {
                        if (readBits(other, 1) == linkTarget) {
                            if (linkId >= linkTarget) {
                                int otherCol = (readBits(other, 2) + 13) / 27;
                                int otherRow = (readBits(other, 3) + 13) / 27;
                                for (int dx = 0; dx < width; dx++) {
                                    for (int dy = 0; dy < height; dy++) {
                                        int cell = col + dx + (row + dy << 3);
                                        int otherCell = (otherRow + dy << 3) + (otherCol + dx);
                                        cellLink[cell] = (byte) otherCell;
                                        cellNeighbors[cell] = (byte) otherCell;
                                        cellLink[otherCell] = (byte) cell;
                                        cellNeighbors[otherCell] = (byte) cell;
                                        cellGroup[cell] = (byte) (group + 1);
                                        cellGroup[otherCell] = (byte) (other + 1);
                                    }
                                }
                            }
                            int startFrame;
                            int endFrame;
                            // The frame pair is set for every matching entry, whether or not cells
                            // were paired, and depends only on height 2 or 3.
                            switch (height) {
                                case 2:
                                    startFrame = 36;
                                    endFrame = 14;
                                    break;
                                case 3:
                                    startFrame = 39;
                                    endFrame = 17;
                                    break;
                                default:
                                    startFrame = -1;
                                    endFrame = -1;
                                    break;
                            }
                            originColumn[group + 1] = (byte) startFrame;
                            originRow[group + 1] = (byte) endFrame;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Plays sound 24 on the first frame, then goes straight to state 4 when chainEnabled.
     * Otherwise stateTimer jumps from 0 to 29 and is raised to 30 on the same frame. It then stays
     * at 30 until updateFallingRocks(7680, false) returns false, and after that counts 31 to 37
     * over six more frames before entering state 20.
     */
    private static void updateIntro() {
        if (stateTimer == 0) {
            playSound(24);
        }
        if (chainEnabled) {
            changeState(4);
            return;
        }
        if (stateTimer == 0) {
            stateTimer = 29;
        }
        if (stateTimer == 30) {
            if (!updateFallingRocks(7680, false)) {
                stateTimer++;
            }
        } else if (++stateTimer >= 37) {
            // All 64 cell weights are reset to 2 before play starts.
            for (int i = 0; i < 64; i++) {
                currentSelectionWeight[i] = 2;
            }
            changeState(20);
            stateTimer = 0;
            // A value of -1 lies outside every board column and row.
            cursorX = -1;
            cursorY = -1;
        }
    }

    /**
     * The autoShuffle guard makes the scoring, unlocking and saving block run once per level,
     * while later calls only reset stateTimer, set gameSubState to 4 and call updateGame3.
     */
    private static void finishLevel() {
        if (!autoShuffle) {
            refreshPanel(canSpin);
            autoShuffle = true;
            totalElapsed = GameEngine.gameTime;
            canSpin = true;
            // This value is later scaled down by spawnBubbles as cells are cleared.
            pendingB = 25600;
            if (inMenu) {
                // Levels 6, 16 and so on up to 76 set one flag each, doubling from 32; level 26
                // sets 32 << 2 = 128.
                switch (levelIndex2) {
                    case 6:
                        setFlag(32);
                        break;
                    case 16:
                        setFlag(64);
                        break;
                    case 26:
                        setFlag(128);
                        break;
                    case 36:
                        setFlag(256);
                        break;
                    case 46:
                        setFlag(512);
                        break;
                    case 56:
                        setFlag(1024);
                        break;
                    case 66:
                        setFlag(2048);
                        break;
                    case 76:
                        setFlag(4096);
                        break;
                    default:
                        break;
                }
            }
            if (!bonusEarned_i && hasSave && !bonusActive2) {
                setFlag(1048576);
            }
            boolean allCompleted;
            int level = 0;
            // allCompleted is true only if every one of the 120 levels is in state 2 or fails
            // isSpecialLevel. The current level is skipped because it is marked 2 further down.
            while (true) {
                if (level >= 120) {
                    allCompleted = true;
                    break;
                }
                if (level != levelIndex2 && levelStates[level] != 2 && isSpecialLevel(level)) {
                    allCompleted = false;
                    break;
                }
                level++;
            }
            if (allCompleted) {
                setFlag(2097152);
            }
            // In bonus mode only a tenth counts toward distance, so 345 adds 34 through integer
            // division.
            if (bonusActive2) {
                bonusScore /= 10;
            }
            distanceTravelled += bonusScore;
            // distanceTravelled already includes this level's bonus when awardMedal and
            // unlockLevelsByExp are called.
            awardMedal();
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("666 PerformUnlocking 666 level:");
            stringBuffer.append(0);
            stringBuffer.append(" _CityLoadingAccessType:");
            stringBuffer.append(0);
            unlockLevelsByExp();
            if (!bonusActive2) {
                if (iconFrame > bestMedals[levelIndex2]) {
                    StringBuffer stringBuffer2 = new StringBuffer();
                    stringBuffer2.append("Earned better medal:");
                    stringBuffer2.append(iconFrame);
                    bestMedals[levelIndex2] = iconFrame;
                }
                if (!bonusActive2) {
                    levelStates[levelIndex2] = 2;
                }
                if (inMenu && !bonusActive2) {
                    // A star state of 0 or 3 becomes 1; other values are kept.
                    if (bestStars[cityIndex] == 0 || bestStars[cityIndex] == 3) {
                        bestStars[cityIndex] = 1;
                    }
                    if (cityVisited[cityIndex] == 0) {
                        cityVisited[cityIndex] = 1;
                    }
                    // Finishing a level that ends in 6 moves on to the first level of the next
                    // group, for example (2 + 1) * 10 = 30 for cityGroup 2, unless nextLevelIndex
                    // is already 76; other levels move to the next index.
                    if (levelIndex2 % 10 == 6) {
                        if (nextLevelIndex != 76) {
                            nextLevelIndex = (cityGroup + 1) * 10;
                        }
                    } else {
                        nextLevelIndex = levelIndex2 + 1;
                    }
                }
                if (unlockedLevelCount > 120) {
                    unlockedLevelCount = 120;
                }
            }
            // A bonus run converts cellsCleared through addScore, while a normal run only raises
            // the three stored bests for this level.
            if (bonusActive2) {
                convertedScore = addScore(cellsCleared);
            } else {
                bestScores[levelIndex2 * 3] = cellsCleared > bestScores[levelIndex2 * 3] ? cellsCleared : bestScores[levelIndex2 * 3];
                bestScores[levelIndex2 * 3 + 1] = bonusValue > bestScores[levelIndex2 * 3 + 1] ? bonusValue : bestScores[levelIndex2 * 3 + 1];
                bestScores[levelIndex2 * 3 + 2] = maxTileValue > bestScores[levelIndex2 * 3 + 2] ? maxTileValue : bestScores[levelIndex2 * 3 + 2];
            }
            StringBuffer stringBuffer3 = new StringBuffer();
            stringBuffer3.append("LEVEL_COMPLETED: Exiting level done, _game_play_timer:");
            stringBuffer3.append(stateTimer);
            // When stateTimer is still 0, cellsCleared is added to bonusCoins in menu play and
            // awardMedal runs a second time.
            if (stateTimer == 0) {
                if (inMenu) {
                    bonusCoins += cellsCleared;
                }
                awardMedal();
            }
            // Finishing level 76 in menu play clears bonusActive2 and resets nextLevelIndex to 0
            // before saving.
            if (levelIndex2 == 76 && inMenu) {
                inMenu = true;
                bonusActive2 = false;
                nextLevelIndex = 0;
                syncRecordStore(true);
            }
            syncRecordStore(true);
        }
        // stateTimer is 1 for an interim finish, otherwise 0.
        stateTimer = isInterim ? 1 : 0;
        gameSubState = 4;
        updateGame3();
    }

    /**
     * Enters state 51. In gameMode3 1 it unblocks every cell and resets every weight to 2. The
     * three distance checks are independent, so one call can set flags 4, 8 and 16 together.
     */
    private static void applyUnlocks() {
        changeState(51);
        pauseBriefly();
        if (soundOn2) {
            SoundMixer.scheduleSound(1, 10, 1, 100, 3);
        }
        if (gameMode3 == 1) {
            for (int i = 0; i < 64; i++) {
                cellBlocked[i] = 0;
                currentSelectionWeight[i] = 2;
            }
        }
        if (distanceTravelled >= expThresholds[28]) {
            setFlag(4);
        }
        if (distanceTravelled >= expThresholds[58]) {
            setFlag(8);
        }
        if (distanceTravelled >= expThresholds[98]) {
            setFlag(16);
        }
    }

    /**
     * Adds frame time to currentLevelScore and clears one cell each time it passes nextSpawnTime.
     * Because this loops, a long frame can clear several cells at once. When no eligible cell is
     * left it waits 1500 units of idle time, then enters state 46.
     */
    private static void spawnBubbles() {
        currentLevelScore += GameEngine.frameDelta;
        while (currentLevelScore > nextSpawnTime) {
            // Each spawn pushes the next one between 20 and 79 units later.
            nextSpawnTime += absValue(ApiAdapter.nextInt()) % 60 + 20;
            int remaining = 0;
            // A cell is eligible when its tile is not 25, 26, 31 or 32 and it is either unblocked
            // or has a nonzero type32.
            for (int cell = 0; cell < 64; cell++) {
                int tile = hIndicatorInfo[cell] & 0xff;
                remaining = tile != 26 && tile != 25 && (cellBlocked[cell] == 0 || type32[cell] != 0) && tile != 31 && tile != 32 ? remaining + 1 : remaining;
            }
            if (remaining > 0) {
                collapseActive = true;
                // pendingB shrinks in step with the cells left: with 4 remaining, 25600 becomes
                // 25600 * 3 / 4 = 19200, and clearing the last cell sets it to 0.
                pendingB = pendingB * (remaining - 1) / remaining;
                // Starts at a random cell and walks forward, wrapping 63 to 0 with & 0x3f. The
                // walk ends because at least one eligible cell exists.
                int cell = absValue(ApiAdapter.nextInt()) % 64;
                int tile = hIndicatorInfo[cell] & 0xff;
                while (tile == 26 || tile == 25 || cellBlocked[cell] != 0 && type32[cell] == 0 || tile == 31 || tile == 32) {
                    cell++;
                    cell &= 0x3f;
                    tile = hIndicatorInfo[cell];
                }
                // Moves up one row at a time while the cell above does not hold tile 25, 26, 31 or
                // 32 and the current cell stays eligible, so the cleared cell is the top of that
                // run in its column.
                if (cell >= 8) {
                    int above = hIndicatorInfo[cell - 8] & 0xff;
                    while (cell >= 8 && above != 25 && above != 26 && (cellBlocked[cell] == 0 || type32[cell] != 0) && above != 31 && above != 32) {
                        cell -= 8;
                        if (cell >= 8) {
                            above = hIndicatorInfo[cell - 8];
                        }
                    }
                }
                // Converts the cell to its pixel centre: cell 19 is column 3, row 2, giving baseX
                // + 105 and baseY + 75.
                int column = cell & 7;
                int rowIndex = cell / 8;
                int x = column * 30 + baseX + 15;
                int y = baseY + rowIndex * 30 + 15;
                drawSpriteSet(3, x, y, tile, 0, -1, -1);
                // Tiles below 6 are queued on bubbletext with the tile as frame; others use
                // sprites[3], with frame 0 when bit 0x1000 is set. Both get a random delay of 0 to
                // 19.
                if (tile < 6) {
                    int delay = absValue(ApiAdapter.nextInt()) % 20;
                    queueSprite(bubbletext, x, y, 0, 1, true, delay, tile);
                } else {
                    int frame = (hIndicatorInfo[cell] & 0x1000) != 0 ? 0 : 1;
                    queueSprite(sprites[3], x, y, frame, 1, true, absValue(ApiAdapter.nextInt()) % 20, -1);
                }
                // Marking the cell 25 removes it from later counts and picks.
                hIndicatorInfo[cell] = 25;
                type32[cell] = 0;
                bBuffer[cell] = 0;
                // Clearing the last eligible cell restarts the idle wait from zero.
                if (remaining == 1) {
                    idleSpawnTime = 0;
                }
                continue;
            }
            // Once the idle wait reaches 1500 and bonusActive4 is 0, the phase ends by entering
            // state 46 with stateTimer reset.
            if (idleSpawnTime >= 1500) {
                if (bonusActive4 == 0) {
                    collapseActive = false;
                    changeState(46);
                    stateTimer = 0;
                }
                continue;
            }
            // While waiting idle, each cell with a positive type32 gets a sprite at its row and
            // column offsets and is cleared, so the sprite is queued only once.
            for (int cell = 0; cell < 64; cell++) {
                if (type32[cell] > 0) {
                    int x = iScore2[cell & 7] + baseX;
                    int y = rowOffsets[cell / 8] + baseY;
                    queueSpriteFull(sprites[20], x, y, 1, 1, false, 0, allowOverlap ? 1 : 0, 0, 0);
                    type32[cell] = 0;
                }
            }
            idleSpawnTime += GameEngine.frameDelta;
            break;
        }
    }

    /**
     * Only ever sets pauseRequest to 1; nothing here clears it.
     */
    private static void checkPause() {
        if (pauseTriggered) {
            pauseRequest = 1;
        }
    }

    /**
     * Adds blinkTimer to pendingPoints unless hasSave2 is set or blinkTimer is exactly 5.
     */
    private static void accumulateSpeed() {
        if (!hasSave2 && blinkTimer != 5) {
            pendingPoints += blinkTimer;
        }
    }

    /**
     * Counts each positive per-cell timer down by frameDelta through the bands above 800, 600, 350
     * and 200. When a timer crosses its band's lower edge it calls moveSprite with a fast or slow
     * variant, and crossing 200 always calls moveSprite(i, true, 1). Returns true if any timer was
     * positive at the start of the call.
     */
    private static boolean updateFalling() {
        boolean z = false;
        for (int i = 0; i < 64; i++) {
            if (m_currentTileDecorations[i] > 0) {
                // Only the current band's edge and the 200 edge are checked, so one large step
                // skips the middle actions: 820 minus 700 gives 120, which fires the 800 action
                // and the 200 action but not the 600 or 350 ones.
                if (m_currentTileDecorations[i] > 800) {
                    int[] iArr = m_currentTileDecorations;
                    iArr[i] = iArr[i] - GameEngine.frameDelta;
                    if (m_currentTileDecorations[i] <= 800) {
                        if (absValue(m_velocityX[i]) + absValue(m_velocityY[i]) > 2) {
                            moveSprite(i, false, 4);
                        } else {
                            moveSprite(i, false, 10);
                        }
                    }
                    if (m_currentTileDecorations[i] <= 200) {
                        moveSprite(i, true, 1);
                        z = true;
                    }
                } else if (m_currentTileDecorations[i] > 600) {
                    int[] iArr2 = m_currentTileDecorations;
                    iArr2[i] = iArr2[i] - GameEngine.frameDelta;
                    if (m_currentTileDecorations[i] <= 600) {
                        if (absValue(m_velocityX[i]) + absValue(m_velocityY[i]) > 2) {
                            moveSprite(i, true, 7);
                        } else {
                            moveSprite(i, true, 1);
                        }
                    }
                    if (m_currentTileDecorations[i] <= 200) {
                        moveSprite(i, true, 1);
                        z = true;
                    }
                } else if (m_currentTileDecorations[i] > 350) {
                    int[] iArr3 = m_currentTileDecorations;
                    iArr3[i] = iArr3[i] - GameEngine.frameDelta;
                    if (m_currentTileDecorations[i] <= 350 && absValue(m_velocityX[i]) + absValue(m_velocityY[i]) > 2) {
                        moveSprite(i, false, 5);
                    }
                    if (m_currentTileDecorations[i] <= 200) {
                        moveSprite(i, true, 1);
                        z = true;
                    }
                } else if (m_currentTileDecorations[i] > 200) {
                    int[] iArr4 = m_currentTileDecorations;
                    iArr4[i] = iArr4[i] - GameEngine.frameDelta;
                    if (m_currentTileDecorations[i] <= 200 && absValue(m_velocityX[i]) + absValue(m_velocityY[i]) > 2) {
                        moveSprite(i, true, 1);
                        z = true;
                    }
                } else {
                    int[] iArr5 = m_currentTileDecorations;
                    iArr5[i] = iArr5[i] - GameEngine.frameDelta;
                }
                z = true;
            }
        }
        return z;
    }

    // reads a little-endian 32-bit int
    private static int readInt(byte[] bArr, int i) {
        // The & 0xff masks stop sign extension of each byte; bytes 01 02 00 00 give 0x0201 = 513.
        return (bArr[i + 1] & 0xff) << 8 | (bArr[i] & 0xff) | (bArr[i + 2] & 0xff) << 16 | (bArr[i + 3] & 0xff) << 24;
    }

    /**
     * Passes i, z and z2 to createSprite with the fixed values -1, 0, 0, false and true in the
     * other slots.
     */
    private static BitmapFont2 createSimpleSprite(int i, int i2, boolean z, boolean z2) {
        return createSprite(i, -1, 0, 0, z, z2, false, true);
    }
}
