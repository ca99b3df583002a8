/*
 * Holds the static state and helpers for a game's board screen, its menus and its help pages, all
 * working on one 8-column grid of cells whose per-cell arrays are indexed as (row << 3) + col.
 * playChain walks a chain of cells through findNextCell and marks each visited cell with the turn
 * and time. It then queues sprite effects and turns effect-table rows into particle records that
 * it passes to addEffect through the shared drawParams array; spawnEffect builds the same records
 * for a single point. prepareHelpPage lays out one help page from helpPageTable. The carousel is
 * moved by scrollNext, scrollPrevious and updateCarousel and painted by drawCarousel, and every
 * method expects the static tables and arrays to be filled before it runs.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import javax.microedition.androidwrapper.y;

public final class GameBoard extends GameEngine
{
    private static int pendingValue;
    private static long lastTime;
    private static y mainGraphics;
    private static y menuGraphics;
    private static int menuState;
    private static int menuSubState;
    private static int menuSelection;
    private static int menuTimer;
    private static boolean menuActive;
    private static int menuOffsetX;
    private static int menuOffsetY;
    /**
     * Filled by wrapText in prepareHelpPage, which multiplies element 0 by the font row height, so
     * element 0 is used as the number of wrapped lines.
     */
    private static short[] glyphWidths;
    private static int frameCounter;
    private static int panelHeight;
    private static int panelY;
    private static int helpPageIndex;
    private static String helpPageText;
    private static String helpPageNote;
    private static int helpTextHeight;
    private static int helpPageMiddleY;
    private static int helpContentMiddleY;
    private static int helpIconIndex;
    private static int helpIconHeight;
    private static int lineExtra;
    /**
     * Created on first use in prepareHelpPage and reset for every page, so one instance is reused
     * across all help pages.
     */
    private static SoundMixer helpAnimator;
    /**
     * Rows are indexed by effect id: column 1 is a base size, column 2 a start-time offset, and
     * columns 3 to 12 hold particle rows, where a negative entry means an unused slot.
     */
    private static short[][] effectTable;
    /**
     * Column 0 selects the emitter kind read by playChain and spawnEffect (0 or 1); the other
     * columns are copied into drawParams depending on that kind.
     */
    private static short[][] emitterTable;
    /**
     * Column 0 is the particle kind, column 1 a scale in thousandths, column 2 the value copied to
     * drawParams[3], and column 14 the emitterTable row to use.
     */
    private static short[][] particleTable;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int currentTurn;
    private static int touchState;
    private static boolean inputLocked;
    private static int pointerX;
    private static int pointerPressX;
    private static int scrollStart;
    private static boolean dragging;
    private static int scrollTarget;
    private static int scrollDelta;
    private static int scrollIndex;
    private static boolean overlayVisible;
    private static BitmapFont2[] fontSprites;
    private static int experience;
    private static int expLevel;
    private static int carouselY;
    private static int carouselTouchY;
    private static int carouselTouchHeight;
    private static int carouselTouchWidth;
    private static int carouselItemWidth;
    private static int carouselScroll;
    private static int carouselTotalWidth;
    private static BitmapFont2[] sprites;
    private static int screenMode;
    private static boolean started = false;
    private static short[][][] levelGrid = null;
    private static BitmapFont2[] carouselSprites = null;
    private static int anchorX;
    private static int anchorY;
    private static int anchorMode;
    private static int[] bufferX;
    private static int[] bufferY;
    private static int gameMode;
    /**
     * A scratch record that every addEffect call reads. A branch only writes the slots it needs,
     * so slots such as 9, 18 and 19 keep whatever the previous record left there.
     */
    private static int[] drawParams;
    /**
     * Each row holds a text string id in column 0, a sprite index in column 1, a frame in column
     * 2, an animation sequence in column 3 and a note string id in column 4; -1 means "none" in
     * columns 1 to 4.
     */
    private static int[][] helpPageTable;
    private static int helpMargin;
    private static byte[] worldUnlocked;
    private static byte[] levelUnlocked;
    /**
     * This and the following cell arrays are indexed as (row << 3) + col, so col must stay in
     * 0..7.
     */
    private static int[] cellState;
    private static byte[] cellLocked;
    private static byte[] cellHit;
    private static int[] cellTurn;
    private static int[] cellTime;
    private static byte[] cellType;
    private static int[] cellShiftTime;
    private static byte[] cellShiftX;
    private static byte[] cellShiftY;
    private static boolean comboTriggered;
    private static int[] tileOffsetX;
    private static int[] tileOffsetY;
    private static int[] textBounds;
    private static int chainCount;
    /**
     * Offsets applied by shiftLine along a row or column; each offset is doubled to give the
     * stored shift.
     */
    private static int[] neighborOffsets;
    private static boolean pathDrawn;
    private static int[] pathX;
    private static int[] pathY;
    /**
     * A value of -1 marks a path point with no following point, which ends the segment loop in
     * playChain.
     */
    private static int[] pathNextX;
    private static int[] pathNextY;
    private static int[] pathCol;
    private static int[] pathRow;
    /**
     * Each entry stores up to three layers as sprite/frame pairs in slots 2/3, 4/5 and 6/7, with
     * -1 in a sprite slot meaning the layer is skipped.
     */
    private static int[][] carouselItems;
    private static int carouselItemCount;

    /**
     * Lays out help page n around the vertical centre n2, wrapping its text to width n3, and
     * stores the resulting text, note, icon and total height in the static help fields for later
     * drawing.
     */
    private static void prepareHelpPage(final int n, final int n2, final int n3) {
        new StringBuffer().append("PrepareHelpPage - ").append(n);
        GameBoard.helpPageMiddleY = n2;
        GameBoard.helpPageIndex = n;
        GameBoard.helpPageText = getString(GameBoard.helpPageTable[n][0]);
        GameBoard.lineExtra = GameBoard.fontSprites[0].getRowHeight();
        GameBoard.fontSprites[0].measureText(GameBoard.helpPageText, null);
        final BitmapFont2 bitmapFont2 = GameBoard.fontSprites[0];
        final String helpPageText = GameBoard.helpPageText;
        GameBoard.glyphWidths = bitmapFont2.wrapText(helpPageText, n3, false);
        // Text height is the line count times the row height, for example 5 lines of 12 pixels
        // give 60.
        GameBoard.helpTextHeight = GameBoard.glyphWidths[0] * GameBoard.fontSprites[0].getRowHeight();
        final boolean b = GameBoard.helpPageTable[n][4] != -1;
        new StringBuffer().append("_helpPageMiddleY:").append(GameBoard.helpPageMiddleY);
        // The top of a block centred on the page middle is middle minus half its height. This is
        // taken before any icon height is added, so the content middle depends on the text alone.
        GameBoard.helpContentMiddleY = alignText(GameBoard.helpPageMiddleY - (GameBoard.helpTextHeight >> 1), GameBoard.helpTextHeight, b, GameBoard.helpMargin);
        new StringBuffer().append("_helpPageContentMiddleY:").append(GameBoard.helpContentMiddleY);
        GameBoard.helpIconIndex = GameBoard.helpPageTable[n][1];
        if (GameBoard.helpIconIndex != -1) {
            // A fixed frame in column 2 takes precedence over the animation in column 3 when
            // measuring the icon into textBounds.
            if (GameBoard.helpPageTable[n][2] != -1) {
                GameBoard.sprites[GameBoard.helpIconIndex].measureBoundsClipped(GameBoard.textBounds, GameBoard.helpPageTable[n][2], 0, 0, 0, false);
            }
            else if (GameBoard.helpPageTable[n][3] != -1) {
                GameBoard.sprites[GameBoard.helpIconIndex].measureBounds(GameBoard.textBounds, GameBoard.helpPageTable[n][3], 0, 0, 0, 0);
            }
            if (GameBoard.helpAnimator == null) {
                GameBoard.helpAnimator = new SoundMixer();
            }
            // The animator runs when the page has an animation sequence, or when the icon is one
            // of the listed sprite indices; those listed icons without a sequence play sequence 1
            // of sprite 43 instead.
            if (GameBoard.helpPageTable[n][3] != -1 || GameBoard.helpIconIndex == 34 || GameBoard.helpIconIndex == 36 || GameBoard.helpIconIndex == 37 || GameBoard.helpIconIndex == 35 || GameBoard.helpIconIndex == 38 || GameBoard.helpIconIndex == 39 || GameBoard.helpIconIndex == 40) {
                GameBoard.helpAnimator.reset();
                if (GameBoard.helpPageTable[n][3] != -1) {
                    GameBoard.helpAnimator.setSource(GameBoard.sprites[GameBoard.helpIconIndex]);
                    GameBoard.helpAnimator.setSequence(GameBoard.helpPageTable[n][3], -1);
                    // Re-measures from the animation so that textBounds reflects the animation
                    // rather than any frame measured above.
                    GameBoard.sprites[GameBoard.helpIconIndex].measureBounds(GameBoard.textBounds, GameBoard.helpPageTable[n][3], 0, 0, 0, 0);
                }
                else {
                    GameBoard.helpAnimator.setSource(GameBoard.sprites[43]);
                    GameBoard.helpAnimator.setSequence(1, -1);
                    GameBoard.sprites[43].measureBounds(GameBoard.textBounds, 1, 0, 0, 0, 0);
                }
            }
            else if (GameBoard.helpAnimator != null) {
                // Clears any animation left over from the previous page, because this page shows a
                // static icon.
                GameBoard.helpAnimator.reset();
            }
            // Icon height is the difference between entries 3 and 1 of textBounds.
            GameBoard.helpIconHeight = GameBoard.textBounds[3] - GameBoard.textBounds[1];
            final int helpTextHeight = GameBoard.helpTextHeight;
            final int helpIconHeight = GameBoard.helpIconHeight;
            // Adds the icon plus one row of spacing, for example 60 + 40 + 12 = 112.
            GameBoard.helpTextHeight = helpTextHeight + helpIconHeight + GameBoard.lineExtra;
        }
        if (GameBoard.helpPageTable[n][4] != -1) {
            GameBoard.helpPageNote = getString(GameBoard.helpPageTable[n][4]);
        }
        else {
            GameBoard.helpPageNote = null;
        }
        // Reserves two more rows, and a third unless screenMode is 17.
        GameBoard.helpTextHeight += 2 * GameBoard.lineExtra;
        if (GameBoard.screenMode != 17) {
            GameBoard.helpTextHeight += GameBoard.lineExtra;
        }
    }

    private static void setGridValue(final int first, final int second, final int third, final int value) {
        // The value is narrowed to short, so anything outside -32768..32767 wraps. levelGrid
        // starts as null and must be allocated before this is called.
        GameBoard.levelGrid[first][second][third] = (short) value;
    }

    /**
     * Starts a chain at (col, row) with the given colour. It first follows findNextCell cell by
     * cell, recording the path and updating each visited cell's turn, hit and time. It then walks
     * the recorded path again to queue a sprite effect per cell and a line effect plus particles
     * per segment, each step delayed by 320 time units.
     */
    private static void playChain(final int col, final int row, final int startTime, final int power, final int color) {
        resetPath();
        // Tile offsets are stored scaled by 256, so they are shifted down by 8 before the board
        // origin and 15 pixels are added.
        pathX[0] = boardOriginX + (tileOffsetX[(row << 3) + col] >> 8) + 15;
        pathY[0] = boardOriginY + (tileOffsetY[(row << 3) + col] >> 8) + 15;
        pathNextX[0] = -1;
        pathCol[0] = col;
        pathRow[0] = row;
        // time is always one step ahead of the current cell, so the first sprite effect starts
        // exactly at startTime.
        int time = startTime + 320;
        addSpriteEffect(sprites[9], pathX[0], pathY[0], 0, 1, true, 0, color, time - 320, 2);
        playSound(19);
        // The first lookup uses the caller's power as its reach; later lookups use a reach that
        // starts at 4 and shrinks.
        int next = findNextCell(col, row, color, power, time);
        // Only a start cell whose type has both low bits clear counts towards the combo; the
        // achievement flag is set when the counter reaches exactly 20.
        if ((cellType[col + (row << 3)] & 3) == 0) {
            comboTriggered = true;
            if (++chainCount == 20) {
                setAchievementFlag(8192);
            }
        }
        int count = 1;
        int reach = 4;
        int index = 1;
        // follow the chain from cell to cell, one step every 320 time units
        while (next != -1) {
            count++;
            // A turn of 0 means the cell has not yet been reached this way, so it is activated
            // once, on first visit.
            if (cellTurn[next] == 0) {
                activateCell(next);
            }
            // Keeps the earliest hit time: a cell already hit, or already timed earlier, is left
            // as it is.
            if (cellHit[next] == 0 && (cellTime[next] == 0 || cellTime[next] > time)) {
                cellTime[next] = time;
                cellHit[next] = 1;
            }
            // Likewise keeps the earliest turn, and setting state 2 only happens together with
            // that turn update.
            if (cellTurn[next] == 0 || cellTurn[next] > currentTurn) {
                cellTurn[next] = currentTurn;
                onCellUpdated();
                cellState[next] = 2;
            }
            pathX[index] = boardOriginX + (tileOffsetX[next] >> 8) + 15;
            pathY[index] = boardOriginY + (tileOffsetY[next] >> 8) + 15;
            pathNextX[index] = -1;
            // Splits the cell index, for example 19 gives column 3 and row 2.
            final int nextCol = next & 7;
            final int nextRow = next / 8;
            pathCol[index] = nextCol;
            pathRow[index] = nextRow;
            if (index > 0) {
                // Links the previous point to this one; the newest point keeps -1 in pathNextX
                // until a following cell is found.
                pathNextX[index - 1] = boardOriginX + (tileOffsetX[next] >> 8) + 15;
                pathNextY[index - 1] = (tileOffsetY[next] >> 8) + boardOriginY + 15;
                pathDrawn = true;
            }
            time += 320;
            index++;
            next = findNextCell(nextCol, nextRow, color, reach, time);
            // Reach decays as 4, 3, 2, 2, ..., so later steps of a chain look no further than 2.
            if (reach > 2) {
                reach--;
            }
        }
        for (int step = 0; step < count; step++) {
            // Every cell on the path gets the same final time, which is startTime + 320 * count
            // once the walk ends.
            cellTime[(pathRow[step] << 3) + pathCol[step]] = time;
            // For example, with count 3 and startTime 1000 the final time is 1960, and step 0 gets
            // frame value 4 and start 1960 - 4 * 320 = 680.
            addSpriteEffect(sprites[9], pathX[step], pathY[step], 0, count - step + 1, true, 0, color, time - (count - step + 1) * 320, 1);
            if (step > 0) {
                // The start cell is skipped here, so only cells reached through the chain go
                // through updateCellTime.
                updateCellTime((pathRow[step] << 3) + pathCol[step], time);
            }
            // The last point has no segment to draw, so the loop stops there.
            if (pathNextX[step] == -1) {
                break;
            }
            final int fromX = pathX[step];
            final int fromY = pathY[step];
            final int toX = pathNextX[step];
            final int toY = pathNextY[step];
            // Works out to startTime + 320 * step, so segment k starts when the walk reached cell
            // k.
            final int segmentTime = time - (count - step) * 320;
            final int fromCol = pathCol[step];
            final int fromRow = pathRow[step];
            final int toCol = pathCol[step + 1];
            final int toRow = pathRow[step + 1];
            final int dx = toCol - fromCol;
            // Rows are subtracted the other way round, so an upward step gives a positive dy.
            final int dy = fromRow - toRow;
            // direction index of the segment, chosen by octant
            int angle;
            if (dy >= 0 && dx >= dy) {
                // Each branch forms the slope ratio scaled by 2520 with division done first. 2520
                // is divisible by every whole number from 1 to 10, so column steps up to 7 divide
                // it exactly; for example dx = 2, dy = 1 gives 1260. Two distinct cells never have
                // dx and dy both zero, so the divisor is never zero.
                angle = arcTan(2520 / dx * dy) + 1;
            }
            else if (dx >= 0 && dy >= dx) {
                angle = 19 - arcTan(dx * (2520 / dy));
            }
            else if (dx < 0 && dy >= 0) {
                if (dy >= absValue(dx)) {
                    angle = arcTan(-dx * (2520 / dy)) + 19;
                }
                else {
                    angle = 37 - arcTan(2520 / -dx * dy);
                }
            }
            else if (dx >= 0) {
                if (dx >= -dy) {
                    angle = arcTan(2520 / dx * -dy) + 37;
                }
                else {
                    angle = 55 - arcTan(dx * (2520 / -dy));
                }
            }
            else if (dx >= dy) {
                angle = arcTan(-dx * (2520 / -dy)) + 55;
            }
            else {
                angle = 72 - arcTan(2520 / -dx * -dy);
                // In this octant a zero arcTan result would give 72, which is mapped to 36 before
                // the increment, so the result is 37.
                if (angle == 72) {
                    angle = 36;
                }
                angle++;
            }
            final int depth = count - step - 1;
            // The default tint applies to colours outside 0..5.
            int chainColor = 16777215;
            switch (color) {
                case 0:
                    chainColor = 14499053;
                    break;
                case 1:
                    chainColor = 1261555;
                    break;
                case 2:
                    chainColor = 16434432;
                    break;
                case 3:
                    chainColor = 6877184;
                    break;
                case 4:
                    chainColor = 9268945;
                    break;
                case 5:
                    chainColor = 16515075;
                    break;
                default:
                    break;
            }
            // The first record describes the segment itself: kind 512, start time, both endpoints,
            // the colour index, the direction and a depth equal to the number of segments still
            // after this one.
            drawParams[0] = 512;
            drawParams[11] = segmentTime;
            drawParams[1] = fromX;
            drawParams[2] = fromY;
            drawParams[15] = color;
            drawParams[13] = toX;
            drawParams[14] = toY;
            drawParams[17] = angle;
            drawParams[3] = depth;
            addEffect(drawParams);
            // Then each particle of effect row 2 is queued along the same segment, timed by that
            // row's offset.
            for (int k = 0; k < 10; k++) {
                if (effectTable[2][k + 3] >= 0) {
                    drawParams[11] = effectTable[2][2] + segmentTime;
                    drawParams[1] = fromX;
                    drawParams[2] = fromY;
                    final short particle = effectTable[2][k + 3];
                    final short emitter = particleTable[particle][14];
                    final short particleKind = particleTable[particle][0];
                    final short emitterKind = emitterTable[emitter][0];
                    final short scale = particleTable[particle][1];
                    // Size scales the effect's base size by the particle's thousandths, for
                    // example 40 * 500 / 1000 = 20.
                    final int size = effectTable[2][1] * scale / 1000;
                    drawParams[12] = size;
                    // The same scale converted to a factor over 256, for example 500 becomes 128.
                    drawParams[10] = (scale << 8) / 1000;
                    drawParams[0] = particleKind;
                    if (particleTable[particle][3] == 1) {
                        drawParams[0] |= 0x80;
                    }
                    switch (emitterKind) {
                        case 0:
                            drawParams[0] |= 0x10;
                            // For kind 0 the endpoint slots are set to the segment end, so the
                            // particles head towards the next cell.
                            drawParams[4] = emitterTable[emitter][4];
                            drawParams[5] = emitterTable[emitter][5];
                            drawParams[6] = emitterTable[emitter][6];
                            drawParams[7] = emitterTable[emitter][7];
                            drawParams[8] = emitterTable[emitter][3];
                            drawParams[13] = toX;
                            drawParams[14] = toY;
                            break;
                        case 1:
                            drawParams[4] = emitterTable[emitter][3];
                            drawParams[5] = emitterTable[emitter][4];
                            drawParams[6] = emitterTable[emitter][5];
                            drawParams[7] = emitterTable[emitter][6];
                            drawParams[8] = emitterTable[emitter][1];
                            drawParams[9] = emitterTable[emitter][2];
                            break;
                        default:
                            break;
                    }
                    switch (particleTable[particle][0]) {
                        case 0:
                            if (particleTable[particle][4] == 1) {
                                drawParams[0] |= 0x20;
                            }
                            drawParams[17] = particleTable[particle][6];
                            if (particleTable[particle][5] == 1) {
                                drawParams[15] = chainColor;
                            }
                            else {
                                // Builds a colour from three table entries placed at bits 16, 8
                                // and 0, with the top byte forced to 0xff.
                                drawParams[15] = 0xff000000 | particleTable[particle][7] << 16 | particleTable[particle][8] << 8 | particleTable[particle][9];
                            }
                            // A -1 in column 10 means no second colour, so flag 0x40 is set only
                            // when slot 16 is filled.
                            if (particleTable[particle][10] != -1) {
                                drawParams[16] = 0xff000000 | particleTable[particle][10] << 16 | particleTable[particle][11] << 8 | particleTable[particle][12];
                                drawParams[0] |= 0x40;
                            }
                            break;
                        case 1:
                            if (particleTable[particle][4] == 1) {
                                drawParams[0] |= 0x20;
                            }
                            if (particleTable[particle][5] == 1) {
                                drawParams[15] = chainColor;
                            }
                            else {
                                drawParams[15] = 0xff000000 | particleTable[particle][6] << 16 | particleTable[particle][7] << 8 | particleTable[particle][8];
                            }
                            if (particleTable[particle][9] != -1) {
                                drawParams[16] = 0xff000000 | particleTable[particle][9] << 16 | particleTable[particle][10] << 8 | particleTable[particle][11];
                                drawParams[0] |= 0x40;
                            }
                            break;
                        case 2:
                            drawParams[16] = particleTable[particle][4];
                            drawParams[15] = particleTable[particle][5];
                            if (particleTable[particle][6] == 1) {
                                // Kind 2 stores the colour index itself in slot 15 rather than the
                                // tint used by kinds 0 and 1.
                                drawParams[15] = color;
                            }
                            drawParams[17] = particleTable[particle][7];
                            drawParams[18] = particleTable[particle][8];
                            drawParams[19] = particleTable[particle][9];
                            break;
                        default:
                            break;
                    }
                    drawParams[3] = particleTable[particle][2];
                    addEffect(drawParams);
                }
            }
        }
    }

    /**
     * Queues every particle of effect row `effect` at (x, posY), starting at time plus the row's
     * offset. For emitter kind 0, a negative targetX or targetY falls back to emitter columns 1
     * and 2. Effects 0 and 1 also get flag 0x100. The same colour rules as in playChain apply.
     */
    private static void spawnEffect(final int effect, final int x, final int posY, final int color, final int time, final int targetX, final int targetY) {
        int effectColor = 16777215;
        switch (color) {
            case 0:
                effectColor = 14499053;
                break;
            case 1:
                effectColor = 1261555;
                break;
            case 2:
                effectColor = 16434432;
                break;
            case 3:
                effectColor = 6877184;
                break;
            case 4:
                effectColor = 9268945;
                break;
            case 5:
                effectColor = 16515075;
                break;
            default:
                break;
        }
        for (int k = 0; k < 10; k++) {
            if (effectTable[effect][k + 3] >= 0) {
                drawParams[11] = effectTable[effect][2] + time;
                drawParams[1] = x;
                drawParams[2] = posY;
                final short particle = effectTable[effect][k + 3];
                final short emitter = particleTable[particle][14];
                final short particleKind = particleTable[particle][0];
                final short emitterKind = emitterTable[emitter][0];
                final short scale = particleTable[particle][1];
                final int size = effectTable[effect][1] * scale / 1000;
                drawParams[12] = size;
                drawParams[10] = (scale << 8) / 1000;
                drawParams[0] = particleKind;
                if (particleTable[particle][3] == 1) {
                    drawParams[0] |= 0x80;
                }
                switch (emitterKind) {
                    case 0:
                        drawParams[0] |= 0x10;
                        drawParams[4] = emitterTable[emitter][4];
                        drawParams[5] = emitterTable[emitter][5];
                        drawParams[6] = emitterTable[emitter][6];
                        drawParams[7] = emitterTable[emitter][7];
                        drawParams[8] = emitterTable[emitter][3];
                        if (targetX >= 0) {
                            drawParams[13] = targetX;
                        }
                        else {
                            drawParams[13] = emitterTable[emitter][1];
                        }
                        if (targetY >= 0) {
                            drawParams[14] = targetY;
                            // The break sits inside the branch, so the table fallback below runs
                            // only when targetY is negative.
                            break;
                        }
                        drawParams[14] = emitterTable[emitter][2];
                        break;
                    case 1:
                        drawParams[4] = emitterTable[emitter][3];
                        drawParams[5] = emitterTable[emitter][4];
                        drawParams[6] = emitterTable[emitter][5];
                        drawParams[7] = emitterTable[emitter][6];
                        drawParams[8] = emitterTable[emitter][1];
                        drawParams[9] = emitterTable[emitter][2];
                        break;
                    default:
                        break;
                }
                switch (particleTable[particle][0]) {
                    case 0:
                        if (particleTable[particle][4] == 1) {
                            drawParams[0] |= 0x20;
                        }
                        drawParams[17] = particleTable[particle][6];
                        if (particleTable[particle][5] == 1) {
                            drawParams[15] = effectColor;
                        }
                        else {
                            drawParams[15] = 0xff000000 | particleTable[particle][7] << 16 | particleTable[particle][8] << 8 | particleTable[particle][9];
                        }
                        if (particleTable[particle][10] != -1) {
                            drawParams[16] = 0xff000000 | particleTable[particle][10] << 16 | particleTable[particle][11] << 8 | particleTable[particle][12];
                            drawParams[0] |= 0x40;
                        }
                        break;
                    case 1:
                        if (particleTable[particle][4] == 1) {
                            drawParams[0] |= 0x20;
                        }
                        if (particleTable[particle][5] == 1) {
                            drawParams[15] = effectColor;
                        }
                        else {
                            drawParams[15] = 0xff000000 | particleTable[particle][6] << 16 | particleTable[particle][7] << 8 | particleTable[particle][8];
                        }
                        if (particleTable[particle][9] != -1) {
                            drawParams[16] = 0xff000000 | particleTable[particle][9] << 16 | particleTable[particle][10] << 8 | particleTable[particle][11];
                            drawParams[0] |= 0x40;
                        }
                        break;
                    case 2:
                        drawParams[16] = particleTable[particle][4];
                        drawParams[15] = particleTable[particle][5];
                        if (particleTable[particle][6] == 1) {
                            drawParams[15] = color;
                        }
                        drawParams[17] = particleTable[particle][7];
                        drawParams[18] = particleTable[particle][8];
                        drawParams[19] = particleTable[particle][9];
                        break;
                    default:
                        break;
                }
                drawParams[3] = particleTable[particle][2];
                if (effect == 0 || effect == 1) {
                    drawParams[0] |= 0x100;
                }
                addEffect(drawParams);
            }
        }
    }

    /**
     * Marks the cells at each neighbour offset along the row (horizontal) or column with a shift
     * start time and a shift of twice the offset along that axis. Locked cells and offsets that
     * fall off the board are skipped.
     */
    private static void shiftLine(final int col, final int row, final int time, final boolean horizontal) {
        if (horizontal) {
            for (int k = 0; k < neighborOffsets.length; k++) {
                final int targetCol = neighborOffsets[k] + col;
                if (isOnBoard(targetCol, row)) {
                    final int cell = targetCol + (row << 3);
                    if (cellLocked[cell] == 0) {
                        cellShiftTime[cell] = time;
                        cellShiftX[cell] = (byte) (neighborOffsets[k] << 1);
                        cellShiftY[cell] = 0;
                    }
                }
            }
        }
        else {
            for (int k = 0; k < neighborOffsets.length; k++) {
                final int targetRow = neighborOffsets[k] + row;
                if (isOnBoard(col, targetRow)) {
                    final int cell = (targetRow << 3) + col;
                    if (cellLocked[cell] == 0) {
                        cellShiftTime[cell] = time;
                        cellShiftX[cell] = 0;
                        cellShiftY[cell] = (byte) (neighborOffsets[k] << 1);
                    }
                }
            }
        }
    }

    private static void showMessage(final int id, final boolean flag) {
        // Forwards with both position arguments set to zero.
        showMessageAt(id, flag, 0, 0);
    }

    /**
     * Draws an extra animation over a cell. Value 26 and values with bit 0x80000 get nothing. A
     * low byte of 0..5 with bit 0x40000 plays anim 0 of sprite 12, cycling through 13 frames. A
     * low byte of 128..133 plays anim 1 of sprite 3, cycling through 6 frames and drawn 4 pixels
     * up and left.
     */
    private static void drawCellOverlay(final y graphics, final int cellValue, final int x, final int posY) {
        if (cellValue != 26 && (0x80000 & cellValue) == 0) {
            final int kind = cellValue & 0xff;
            if (kind >= 0 && kind < 6) {
                if ((0x40000 & cellValue) != 0) {
                    sprites[12].paintAnimFrame(graphics, 0, frameCounter % 13, x, posY, 0, 0, 0);
                }
            }
            else if (kind >= 128 && kind < 134) {
                sprites[3].paintAnimFrame(graphics, 1, frameCounter % 6, x - 4, posY - 4, 0, 0, 0);
            }
        }
    }

    private static void unlockLevelsDependingOnExp() {
        // expLevel is read after computeExpLevel(experience), so this call must come first.
        computeExpLevel(experience);
        new StringBuffer().append("===--- UnlockLvlsDependingOnExp - _expLevel:").append(expLevel).append(" ---===");
        int unlockedVipLevels = 0;
        // Only levels whose required experience level is above zero count as VIP levels. The count
        // includes only levels unlocked before this call, because it is taken before the unlock
        // below.
        for (int level = 0; level < 80; level++) {
            final int required = requiredExpLevel(level);
            if (required > 0) {
                if (levelUnlocked[level] != 0) {
                    unlockedVipLevels++;
                }
                if (required <= expLevel) {
                    if (levelUnlocked[level] == 0) {
                        levelUnlocked[level] = 1;
                    }
                    new StringBuffer().append("...Unlocked VIP level ").append(level);
                }
            }
        }
        // Levels 80 to 119, ten for each of worlds 8 to 11, are always unlocked, so levelUnlocked
        // needs at least 120 entries.
        for (int world = 8; world < 12; world++) {
            for (int level = 0; level < 10; level++) {
                if (levelUnlocked[world * 10 + level] == 0) {
                    levelUnlocked[world * 10 + level] = 1;
                }
            }
        }
        int vipWorld = 0;
        // Each experience level below expLevel that unlocks a world opens the next VIP world in
        // order, starting at world 8.
        for (int lvl = 0; lvl < expLevel; lvl++) {
            if (unlocksWorld(lvl) == 1) {
                if (worldUnlocked[vipWorld + 8] == 0) {
                    worldUnlocked[vipWorld + 8] = 1;
                }
                new StringBuffer().append("...Unlocked VIP world ").append(vipWorld + 8);
                vipWorld++;
            }
        }
        int unlockedVipWorlds = 0;
        // Every unlocked VIP world adds its ten levels to the VIP level count.
        for (int world = 0; world < 4; world++) {
            if (worldUnlocked[world + 8] != 0) {
                unlockedVipWorlds++;
                unlockedVipLevels += 10;
            }
        }
        new StringBuffer().append("iUnlockedVIPLevels:").append(unlockedVipLevels).append("   iUnlockedVIPWorlds:").append(unlockedVipWorlds);
        if (unlockedVipWorlds == 4) {
            setAchievementFlag(2);
        }
        // The flag is set only when the count is exactly 64.
        if (unlockedVipLevels == 64) {
            setAchievementFlag(1);
        }
    }

    /**
     * Prepares an eased move to the next item. For example, with item width 60 at index 2, the
     * scroll is 120, the target 180 and the delta -60. updateCarousel then shows 120, 150, 165,
     * 172, 176, 178 and finally 180.
     */
    private static void scrollNext() {
        carouselScroll = scrollIndex * carouselItemWidth;
        scrollTarget = (scrollIndex + 1) * carouselItemWidth;
        scrollDelta = -(scrollTarget - carouselScroll);
        if (scrollIndex + 1 == carouselItemCount) {
            // On the last item the target is pulled back by the total width, so the move wraps to
            // the start.
            scrollTarget -= carouselTotalWidth;
        }
    }

    private static void scrollPrevious() {
        // The mirror of scrollNext: index 0 moves the target forward by the total width so it
        // wraps to the end.
        carouselScroll = scrollIndex * carouselItemWidth;
        scrollTarget = (scrollIndex - 1) * carouselItemWidth;
        scrollDelta = -(scrollTarget - carouselScroll);
        if (scrollIndex - 1 < 0) {
            scrollTarget += carouselTotalWidth;
        }
    }

    private static void updateCarousel() {
        // The subtraction binds tighter than the shift, so the touch area's x is (screen width -
        // touch width) / 2, centring it.
        if (!inputLocked && isPointerInRect(Screen.width - carouselTouchWidth >> 1, carouselTouchY, carouselTouchWidth, carouselTouchHeight)) {
            dragging = true;
            scrollStart = carouselScroll;
        }
        if (dragging) {
            // The list moves opposite to the finger, measured from where the scroll stood when
            // dragging began, and wraps once into 0..total width.
            carouselScroll = scrollStart - (pointerX - pointerPressX);
            if (carouselScroll < 0) {
                carouselScroll += carouselTotalWidth;
            }
            else if (carouselScroll >= carouselTotalWidth) {
                carouselScroll -= carouselTotalWidth;
            }
        }
        else if (scrollDelta != 0) {
            // ease towards the target, halving the remaining distance each frame
            carouselScroll = scrollTarget + scrollDelta;
            // Integer halving reaches 0 even for negative deltas, because -1 / 2 is 0, and the
            // scroll is then placed exactly on the target.
            scrollDelta /= 2;
            if (scrollDelta == 0) {
                carouselScroll = scrollTarget;
            }
            if (carouselScroll < 0) {
                carouselScroll += carouselTotalWidth;
            }
            else if (carouselScroll >= carouselTotalWidth) {
                carouselScroll -= carouselTotalWidth;
            }
        }
        // touchState 2 ends dragging and snaps to the nearest item boundary. For example, with
        // width 60, scroll 130 has remainder 10, giving target 120 and delta 10; scroll 160 has
        // remainder 40, giving target 180 and delta -20.
        if (touchState == 2) {
            dragging = false;
            final int remainder = carouselScroll % carouselItemWidth;
            if (remainder != 0) {
                // snap to the nearest item
                if (remainder < carouselItemWidth >> 1) {
                    scrollTarget = carouselItemWidth * (carouselScroll / carouselItemWidth);
                    scrollDelta = remainder;
                }
                else {
                    scrollTarget = carouselItemWidth * (carouselScroll / carouselItemWidth) + carouselItemWidth;
                    scrollDelta = -(carouselItemWidth - remainder);
                }
            }
        }
        // Rounds to the nearest item, for example (100 + 30) / 60 = 2, and wraps an index past the
        // end back to 0.
        scrollIndex = (carouselScroll + (carouselItemWidth >> 1)) / carouselItemWidth;
        if (scrollIndex >= carouselItemCount) {
            scrollIndex = 0;
        }
    }

    private static void drawCarousel() {
        if (carouselItemCount != 0) {
            final int halfWidth = carouselItemWidth >> 1;
            // x starts at the screen position of item 0's centre.
            int x = Screen.width / 2 - carouselScroll;
            int item = 0;
            // find the leftmost visible item, wrapping around the list
            for (; x + halfWidth > 0; x -= carouselItemWidth) {
                if (--item < 0) {
                    item = carouselItemCount - 1;
                }
            }
            // Steps back right until the item's right edge is on screen again, so drawing starts
            // at the first visible item.
            for (; x + halfWidth < 0; x += carouselItemWidth) {
                item++;
            }
            while (item >= carouselItemCount) {
                item -= carouselItemCount;
            }
            // Paints items, wrapping the index, until an item's left edge reaches the right side
            // of the screen; the second and third layers are drawn only when the second exists.
            while (x - halfWidth < Screen.width) {
                final int[] entry = carouselItems[item];
                if (entry[2] != -1) {
                    carouselSprites[entry[2]].paintFrame(menuGraphics, entry[3], x, carouselY, 0, 0, 0);
                }
                if (entry[4] != -1) {
                    carouselSprites[entry[4]].paintFrame(menuGraphics, entry[5], x, carouselY, 0, 0, 0);
                    if (entry[6] != -1) {
                        carouselSprites[entry[6]].paintFrame(menuGraphics, entry[7], x, carouselY, 0, 0, 0);
                    }
                }
                x = carouselItemWidth + x;
                item++;
                if (item >= carouselItemCount) {
                    item = 0;
                }
            }
        }
    }

    private static void drawBlinkingPrompt() {
        // Shown for 10 of every 16 frames; font 2 is used in gameMode 10 and font 0 otherwise, 5
        // pixels above the panel bottom.
        if ((frameCounter & 0xf) < 10) {
            if (gameMode == 10) {
                fontSprites[2].drawString(menuGraphics, getString(77), Screen.width >> 1, panelY + panelHeight - 5, 33);
            }
            else {
                fontSprites[0].drawString(menuGraphics, getString(77), Screen.width >> 1, panelY + panelHeight - 5, 33);
            }
        }
    }

    private static void hideOverlay() {
        overlayVisible = false;
    }

    // reads a little-endian 64-bit value
    private static long readLong(final byte[] data, final int offset) {
        // Masking with 0xffL stops negative bytes from sign-extending into the higher bits; offset
        // + 7 must be within the array. For example, bytes 01 02 followed by zeros give 513.
        long value = data[offset] & 0xffL;
        value |= (data[offset + 1] & 0xffL) << 8;
        value |= (data[offset + 2] & 0xffL) << 16;
        value |= (data[offset + 3] & 0xffL) << 24;
        value |= (data[offset + 4] & 0xffL) << 32;
        value |= (data[offset + 5] & 0xffL) << 40;
        value |= (data[offset + 6] & 0xffL) << 48;
        value |= (data[offset + 7] & 0xffL) << 56;
        return value;
    }

    private static void drawMain(final int posX, final int posY, final int mode) {
        // Draws into the main graphics target with the final flag set to true.
        drawLayer(mainGraphics, posX, posY, mode, true);
    }
}
