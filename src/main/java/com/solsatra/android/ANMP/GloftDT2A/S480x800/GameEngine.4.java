/*
 * Runs the per-frame logic of an 8 by 8 board stored in cellFlags3, where a cell's index is row *
 * 8 + col, its tile is the low byte and the higher bits are flags. It reads cell geometry from
 * levelData and replays queued keys with auto-repeat. It also animates a two-cell swap that
 * returns home, re-rolls board cells until buildCaptureMoves reports captures, and steps through
 * scripted paths listed in levelGrid. All state is static and shared. stateTimer counts frames
 * within the current step, and a step hands control back by zeroing stateTimer and setting
 * nextState to 0.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import java.util.Random;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

public final class GameEngine extends OverlayRenderer
{
    private static SpriteSheet cursorSprite;
    private static SpriteSheet hudRight;
    private static SpriteSheet hudCenter;
    private static int frameCounter2;
    private static Image backBuffer;
    private static Graphics canvasGraphics;
    private static Graphics graphics;
    private static String[] strings;
    private static int bonusCount;
    private static short[] textWidths;
    private static int textOffset;
    private static String statusText;
    private static boolean hintShown;
    private static int hintTimer;
    private static int frameCounter4;
    private static short gameMode;
    /**
     * Each row describes one path: element 0 is the slot marked in pathDone when the path ends,
     * and elements 2 through 9 index levelFlags, with a negative value ending the path early.
     */
    private static short[][] levelGrid;
    /**
     * Step records read as element 0 a kind (1 or 2 starts a cursor animation), element 1 a
     * column, element 2 a row, and elements 3 to 18 copied into pathValues.
     */
    private static short[][] levelFlags;
    private static int gameState;
    private static int elapsedMillis2;
    /**
     * Above 1800000 this puts the board re-roll into the mode where at most one cell is replaced,
     * and the re-roll sets it back to 0 when it ends.
     */
    private static int focusIndex;
    private static int boardX;
    private static int boardY;
    private static int nextState;
    private static int actionDelay;
    /**
     * Frame count of the current step; step methods test it against fixed values and zero it when
     * they hand control back.
     */
    private static int stateTimer;
    /**
     * Millisecond budget of the board re-roll, reduced by frameTime each frame; at zero or below
     * the re-roll ends even while effects still run.
     */
    private static int delayMillis;
    private static int cellIndex;
    private static int targetIndex;
    /**
     * Calls left before the held key repeats: 14 after a replayed press, 2 between later repeats.
     */
    private static int repeatCounter;
    private static int heldKey;
    private static int touchState;
    private static boolean active;
    private static int keyMask2;
    private static int cellBaseX;
    private static int cellBaseY;
    private static int cellWidth3;
    private static int cellMarginX;
    private static int cellHeight4;
    private static int scrollBase;
    private static int moveCount2;
    private static boolean hasHint;
    private static int bonusCount3;
    private static int animScale;
    private static int menuState;
    private static SpriteSheet[] fontSprites;
    private static SpriteSheet[] sprites;
    private static int screenId2;
    private static short[][][] levelData = null;
    private static short[][][] animTable = null;
    private static int[] chunkIndices;
    private static int animPhase;
    private static int bottomOffset;
    private static int colorHistoryPos;
    private static int[] colorHistory;
    private static int[] moveSources;
    private static int[] moveTargets;
    private static int[] colOffsets;
    private static int activeSprites;
    private static byte[] pathDone;
    private static int[] pathValues;
    private static int[] rowOffsets;
    private static int[] colOffsets2;
    private static int gridCols;
    private static int gridRows;
    /**
     * Indexed row * 8 + col over 64 cells; flags such as 0x80000, 0x400000 and 0x1000 sit above
     * the low-byte tile.
     */
    private static int[] cellFlags3;
    /**
     * -1 while a re-roll has not touched the cell; otherwise holds one of the cell's old and new
     * values, swapped when the re-roll is accepted.
     */
    private static int[] boardBackup;
    /**
     * A nonzero entry keeps that cell out of the re-roll.
     */
    private static byte[] cellBlocked;
    /**
     * Per-cell millisecond countdown of the re-roll change effect; zero means nothing is pending
     * for that cell.
     */
    private static int[] cellTurn;
    private static SoundManager activeMenu;
    /**
     * Row of levelGrid whose path is running, or -1 when none is.
     */
    private static int hintRow;
    private static int focusedCell;
    private static boolean swapDone;
    private static boolean matchFound;
    /**
     * posX3/posY3 are target positions in pixels shifted left 8; updateSwap compares them with
     * posX2/posY2 to detect arrival.
     */
    private static int[] posX2;
    private static int[] posY2;
    private static int[] posX3;
    private static int[] posY3;
    private static boolean autoPlay2;
    private static boolean animatingMatch;
    private static int captureCount;
    private static SoundManager cursorSprite4;
    private static int activeCount5;
    private static Random random;
    /**
     * 32-slot ring of keys; keyHistoryPos is the next write slot and idleTimer the number of
     * entries not yet replayed.
     */
    private static int[] keyHistory;
    private static int keyHistoryPos;
    private static int idleTimer;
    private static int columnCount;
    private static int helpStep;

    /**
     * Clears the per-level counters, then reads cell geometry from the first levelData entry whose
     * field 0 is 13: field 6 becomes cellWidth3, field 7 cellHeight4, field 5 cellMarginX and
     * field 3 both base coordinates.
     */
    private static void resetLevelState(int level)
    {
        columnCount = 0;
        moveCount2 = 0;
        scrollBase = 0;
        hasHint = false;
        bonusCount3 = 0;
        animScale = 0;

        int count = 0;

        // The first pass only counts matches so the id array can be sized exactly before the
        // second pass fills it.
        for (int entry = 0; entry < levelData[level].length; ++entry)
        {
            if (tileAt(level, entry, 0) == 13)
            {
                ++count;
            }
        }

        // indices of all entries of type 13
        short[] ids;

        if (count == 0)
        {
            ids = null;
        }
        else
        {
            ids = new short[count];
            int found = 0;

            for (int entry = 0; entry < levelData[level].length; ++entry)
            {
                if (tileAt(level, entry, 0) == 13)
                {
                    ids[found] = (short) entry;
                    ++found;
                }
            }
        }

        cellWidth3 = tileAt(level, ids[0], 6);
        cellHeight4 = tileAt(level, ids[0], 7);
        cellMarginX = tileAt(level, ids[0], 5);
        cellBaseX = cellBaseY = tileAt(level, ids[0], 3);

        // cellBaseX ends at the first cell's horizontal center: with field 3 at 40 and a width of
        // 60 it becomes 40 + 30 = 70, while cellBaseY stays 40.
        cellBaseX += cellWidth3 >> 1;
    }

    /**
     * Drops colOffsets and makes three calls with fixed arguments; the result is always true.
     */
    private static boolean resetLevelState()
    {
        colOffsets = null;

        setFocusElement(11);
        getKeyMapping(6);
        removeQueuedEntry(69);

        return true;
    }

    /**
     * scrollBase follows the scale in pixels: a cellHeight4 of 60 and a scale of 3 give 180.
     */
    private static void setAnimScale(int scale)
    {
        animScale = scale;
        scrollBase = cellHeight4 * scale;
    }

    /**
     * Replays the queued keys oldest first, each as a fresh press, then auto-repeats the last one
     * while its bit stays set in keyMask2. The queue is emptied on exit, and the result is always
     * false.
     */
    private static boolean processKeyQueue()
    {
        // replay the queued keys from the 32-entry ring buffer
        for (int i = 0; i < idleTimer; ++i)
        {
            repeatCounter = 14;
            // Adding 32 before masking with 0x1f keeps a negative difference in range:
            // keyHistoryPos 3 and idleTimer 5 read slots 30, 31, 0, 1 and 2.
            moveCursor(heldKey = keyHistory[keyHistoryPos - idleTimer + i + 32 & 0x1f]);
        }

        if (heldKey != 0)
        {
            // Clearing the key's bit in keyMask2 stops the repeat. Otherwise the first repeat
            // fires on the 14th call after a replay, counting this one, and later repeats fire
            // every 2 calls.
            if ((keyMask2 & heldKey) == 0)
            {
                heldKey = 0;
            }
            else if (--repeatCounter == 0)
            {
                repeatCounter = 2;
                moveCursor(heldKey);
            }
        }

        keyHistoryPos = 0;
        idleTimer = 0;
        return false;
    }

    /**
     * Fires only on the call that brings stateTimer to exactly 10: actionDelay becomes nextState
     * and advanceSequence runs. Later calls keep counting without firing again.
     */
    private static void advanceActionTimer()
    {
        if (++stateTimer == 10)
        {
            nextState = actionDelay;
            advanceSequence();
        }
    }

    /**
     * Runs one screen phase picked by state. The tests are separate ifs, but state does not change
     * during the call, so exactly one branch runs: 0 sets up, 1 handles input, 2 draws, and 3 to 5
     * pass on to other screen calls.
     */
    private void runMenuState(int state)
    {
        if (state == 0)
        {
            decodeBit(1);
            menuState = 1;
            resetSelection();

            if (active)
            {
                resetPending(0, 3);
            }

            resetScreenState(35);
        }

        if (state == 1)
        {
            updateInput();
            clearHints();
            decrementFrameCount();

            // A touchState of 2 has the same effect as hintShown having been set before this call.
            if (touchState == 2)
            {
                hintShown = true;
            }

            if (hintShown)
            {
                resetState();
                removeInactiveItems();
                getKeyMapping(4);
                playSound2(19);
            }

            updateMenuState();
        }

        if (state == 2)
        {
            Graphics targetGraphics = OverlayRenderer.currentGraphics;
            short baseY = tileAt(1, 0, 3);
            // The highlighted band is twice the text height and starts a quarter of that above
            // baseY: a text height of 20 gives a 40-pixel band from baseY - 10.
            int height = SpriteSheet.textHeight << 1;
            releaseTouch();
            drawHighlighted(targetGraphics, baseY - (height >> 2), height, false, (String) null);

            // Its y is one line height above 800, so the string sits on the bottom text line at x
            // 240.
            fontSprites[0].drawString(canvasGraphics, strings[387], 240, 800 - fontSprites[0].getLineHeight(), 17);

            // blinking text
            if ((frameCounter4 & 0xf) < 10)
            {
                // Shown while the low 4 bits of frameCounter4 are 0 to 9, which is 10 of every 16
                // frames.
                drawLevelText(strings[75], 1, 0, false, 0, 0, false);
            }
        }

        if (state == 3)
        {
            flushIfReady();
        }

        if (state == 4)
        {
            closeMenuScreen();

            if (active)
            {
                resetPending(0, 3);
            }
        }

        if (state == 5)
        {
            updateMenuScreen();
        }
    }

    /**
     * Per-frame board update with several exits. In gameMode 2 it only checks whether every tile
     * is 25 or 28, then calls startGame or changeState(50); animatingMatch and autoPlay2 exit
     * likewise. Otherwise the first frame re-rolls cells until buildCaptureMoves finds captures,
     * and later frames run the per-cell change effects until they end or delayMillis runs out.
     */
    private static void updateBoardAnimation()
    {
        stateTimer++;
        delayMillis -= OverlayRenderer.frameTime;

        if (gameMode == 2)
        {
            for (int cell = 0; cell < 64; cell++)
            {
                // A single cell with any other tile is enough to set gameState 1 and call
                // startGame.
                if ((cellFlags3[cell] & 0xff) != 25 && (cellFlags3[cell] & 0xff) != 28)
                {
                    stateTimer = 0;
                    gameState = 1;
                    startGame();
                    return;
                }
            }

            stateTimer = 0;

            // helpStep is set only while it is still -1, so an earlier value is kept: 2 here, 3 in
            // the autoPlay2 branch.
            if (helpStep == -1)
            {
                helpStep = 2;
            }

            changeState(50);
            return;
        }

        if (animatingMatch)
        {
            stateTimer = 0;
            gameState = 0;
            startGame();
        }
        else if (autoPlay2)
        {
            stateTimer = 0;

            if (helpStep == -1)
            {
                helpStep = 3;
            }

            changeState(50);
        }
        else
        {
            boolean ticking;

            // From the second frame on, each pending cell counts down. At zero it first takes its
            // new value with flag 0x80000 for another 640 ms, then drops the flag and stops. Cells
            // whose tile is 32 are skipped.
            if (stateTimer > 1)
            {
                ticking = false;

                // count down the pending cell changes and toggle their highlight flag
                for (int cell = 0; cell < 64; cell++)
                {
                    if ((cellFlags3[cell] & 0xff) != 32 && cellTurn[cell] > 0)
                    {
                        ticking = true;
                        cellTurn[cell] -= OverlayRenderer.frameTime;

                        if (cellTurn[cell] <= 0)
                        {
                            if ((cellFlags3[cell] & 0x80000) == 0)
                            {
                                cellFlags3[cell] = boardBackup[cell] | 0x80000;
                                // Adding instead of assigning keeps the overshoot: a countdown at
                                // -5 becomes 635.
                                cellTurn[cell] += 640;
                            }
                            else
                            {
                                cellFlags3[cell] &= ~0x80000;
                                cellTurn[cell] = 0;
                            }
                        }
                    }
                }
            }
            else
            {
                ticking = false;
            }

            // The re-roll itself runs only on the first frame after stateTimer was zeroed; later
            // frames only animate its result.
            if (stateTimer == 1)
            {
                playSound2(31);

                for (int cell = 0; cell < 64; cell++)
                {
                    // -1 marks every cell as untouched, so a cell's first replacement can record
                    // its original value.
                    boardBackup[cell] = -1;
                }

                // randomly replace cells until the board has capture moves again
                boolean accepted;

                // Retries the whole re-roll while the new board yields a captureCount of 0;
                // matchFound is reset on each attempt.
                do
                {
                    accepted = true;
                    matchFound = false;
                    boolean changed = false;
                    boolean candidates = false;

                    do
                    {
                        // Each pass starts again from the original board: every cell replaced in
                        // an earlier pass has a positive cellTurn and gets its saved value back.
                        for (int cell = 0; cell < 64; cell++)
                        {
                            if (cellTurn[cell] > 0)
                            {
                                cellFlags3[cell] = boardBackup[cell];
                            }

                            cellTurn[cell] = 0;
                            cellFlags3[cell] &= ~0x80000;
                        }

                        int delay = 0;
                        int row = 0;
                        int rowStart = 0;

                        while (row < gridRows)
                        {
                            int index = rowStart;
                            int col = 0;

                            while (col < gridCols)
                            {
                                // Cells with flag 0x400000 are skipped. When focusIndex is above
                                // 1800000, any eligible cell met after a replacement ends its row,
                                // so at most one cell changes.
                                if ((cellFlags3[index] & 0x400000) == 0)
                                {
                                    if (focusIndex > 1800000 && matchFound)
                                    {
                                        break;
                                    }

                                    int oldTile;

                                    // A cell replaced in an earlier pass is judged by its saved
                                    // original tile, not by the trial tile.
                                    if (boardBackup[index] != -1)
                                    {
                                        oldTile = boardBackup[index] & 0xff;
                                    }
                                    else
                                    {
                                        oldTile = cellFlags3[index] & 0xff;
                                    }

                                    // Only tiles below 6 on cells whose cellBlocked entry is 0 are
                                    // candidates.
                                    if (oldTile < 6 && cellBlocked[index] == 0)
                                    {
                                        candidates = true;
                                        boolean replace;

                                        if (focusIndex > 1800000)
                                        {
                                            int cellRow = index / 8;
                                            int step = 0;
                                            replace = false;
                                            int scan = index & 7;
                                            boolean blocked;

                                            // scan the column
                                            while (true)
                                            {
                                                // Walks all 8 rows of the column. A cell with tile
                                                // 24 and flag 0x1000 blocks the replacement, and a
                                                // cell whose whole value is 29 allows it.
                                                if (step >= 8)
                                                {
                                                    blocked = false;
                                                    break;
                                                }

                                                if ((cellFlags3[scan] & 0xff) == 24 && (cellFlags3[scan] & 0x1000) != 0)
                                                {
                                                    blocked = true;
                                                    break;
                                                }

                                                if (cellFlags3[scan] == 29)
                                                {
                                                    replace = true;
                                                }

                                                step++;
                                                scan += 8;
                                            }

                                            // scan the row
                                            if (!blocked)
                                            {
                                                // The row scan starts at the row's first cell, row *
                                                // 8; any cell there with flag 0x1000 blocks.
                                                int rowScan = cellRow << 3;
                                                int rowStep = 0;

                                                while (rowStep < 8)
                                                {
                                                    if ((cellFlags3[rowScan] & 0x1000) != 0)
                                                    {
                                                        blocked = true;
                                                        break;
                                                    }

                                                    if (cellFlags3[rowScan] == 29)
                                                    {
                                                        replace = true;
                                                    }

                                                    rowStep++;
                                                    rowScan++;
                                                }
                                            }

                                            if (!blocked)
                                            {
                                                int roll = random.nextInt();

                                                if (roll < 0)
                                                {
                                                    roll = -roll;
                                                }

                                                // Even when allowed, a roll whose remainder by 125
                                                // exceeds 50 cancels the replacement, so about 51 in
                                                // 125 allowed cells go ahead.
                                                if (roll % 125 > 50)
                                                {
                                                    replace = false;
                                                }
                                            }
                                            else
                                            {
                                                replace = false;
                                            }
                                        }
                                        else
                                        {
                                            int cellCol = index & 7;
                                            int cellRow = index / 8;
                                            int tile = cellFlags3[index] & 0xff;
                                            int otherRow = 0;
                                            // chance is out of 1000 and starts at 850. Every other
                                            // cell with the same tile subtracts 100 minus its
                                            // squared distance, so close twins weigh most: one
                                            // next door (dx 1, dy 0) leaves 751, and one in the
                                            // far corner (dx 7, dy 7) subtracts only 2.
                                            int chance = 850;
                                            int otherRowStart = 0;

                                            // nearby cells of the same tile lower the chance
                                            while (otherRow < gridRows)
                                            {
                                                int otherCol = 0;
                                                int other = otherRowStart;

                                                while (otherCol < gridCols)
                                                {
                                                    if ((cellFlags3[other] & 0xff) == tile && other != index)
                                                    {
                                                        int dx = cellCol - otherCol;
                                                        int dy = cellRow - otherRow;
                                                        chance -= 100 - (dx * dx + dy * dy);
                                                    }

                                                    otherCol++;
                                                    other++;
                                                }

                                                otherRow++;
                                                otherRowStart += 8;
                                            }

                                            if (chance > 0)
                                            {
                                                int roll = random.nextInt();

                                                if (roll < 0)
                                                {
                                                    roll = -roll;
                                                }

                                                replace = roll % 1000 < chance;
                                            }
                                            else
                                            {
                                                // With chance used up, the cell is still replaced
                                                // when the roll's remainder is exactly 0, about 1 in
                                                // 1000.
                                                int roll = random.nextInt();

                                                if (roll < 0)
                                                {
                                                    roll = -roll;
                                                }

                                                replace = roll % 1000 == 0;
                                            }
                                        }

                                        if (replace)
                                        {
                                            changed = true;
                                            matchFound = true;

                                            // Only a cell's first replacement saves its original
                                            // value.
                                            if (boardBackup[index] == -1)
                                            {
                                                boardBackup[index] = cellFlags3[index];
                                            }

                                            if (focusIndex > 1800000)
                                            {
                                                cellFlags3[index] = 4120;
                                            }
                                            else
                                            {
                                                int roll = random.nextInt();

                                                if (roll < 0)
                                                {
                                                    roll = -roll;
                                                }

                                                // chooseTile gets 3, 4 or 5 as its third argument; a
                                                // result equal to the old value or -1 falls back to
                                                // a tile from 0 to 5.
                                                cellFlags3[index] = chooseTile(col, row, roll % 3 + 3);

                                                if (cellFlags3[index] == oldTile || cellFlags3[index] == -1)
                                                {
                                                    int reroll = random.nextInt();

                                                    if (reroll < 0)
                                                    {
                                                        reroll = -reroll;
                                                    }

                                                    cellFlags3[index] = reroll % 6;
                                                }

                                                // Keeps rolling new tiles while createsMatch reports
                                                // true for this column and row.
                                                while (createsMatch(col, row))
                                                {
                                                    int reroll = random.nextInt();

                                                    if (reroll < 0)
                                                    {
                                                        reroll = -reroll;
                                                    }

                                                    cellFlags3[index] = reroll % 6;
                                                }
                                            }

                                            // The first replaced cell shows its change at once,
                                            // with flag 0x80000 for 640 ms. Later cells wait delay
                                            // ms, which grows by 10 to 59 after each replacement,
                                            // so the changes ripple in scan order.
                                            if (delay > 0)
                                            {
                                                cellTurn[index] = delay;
                                            }
                                            else
                                            {
                                                cellFlags3[index] |= 0x80000;
                                                cellTurn[index] = 640;
                                            }

                                            int roll = random.nextInt();

                                            if (roll < 0)
                                            {
                                                roll = -roll;
                                            }

                                            delay += roll % 50 + 10;
                                        }
                                    }
                                }

                                col++;
                                index++;
                            }

                            row++;
                            rowStart += 8;
                        }
                    }
                    while ((focusIndex > 1800000 | changed) ^ candidates);

                    // The pass loop above repeats while exactly one of two things holds: the
                    // special mode is on or a cell changed, versus a candidate was seen. In normal
                    // mode it therefore repeats until some candidate is replaced. With no
                    // candidate at all the board cannot be re-rolled, so gameState becomes 1 and
                    // startGame runs.
                    if (!candidates)
                    {
                        stateTimer = 0;
                        gameState = 1;
                        startGame();
                        return;
                    }

                    // buildCaptureMoves sets captureCount from the trial board; a count of 0
                    // rejects this attempt.
                    buildCaptureMoves();

                    if (captureCount == 0)
                    {
                        accepted = false;
                    }
                }
                while (!accepted);

                // restore the old tiles and start the change effects
                for (int cell = 0; cell < 64; cell++)
                {
                    if (cellTurn[cell] > 0)
                    {
                        // After the swap, cellFlags3 shows the original tile again and boardBackup
                        // holds the new one, which the countdown above installs when cellTurn
                        // reaches zero. A new value that already carried 0x80000 is shown at once,
                        // with no delay.
                        int swapped = cellFlags3[cell];
                        cellFlags3[cell] = boardBackup[cell];
                        boardBackup[cell] = swapped;

                        if ((swapped & 0x80000) != 0)
                        {
                            cellFlags3[cell] |= 0x80000;
                        }

                        // Cells are 60 pixels square: cell 19 is column 3, row 2, centered at
                        // boardX + 210 and boardY + 150.
                        int centerX = boardX + (cell & 7) * 60 + 30;
                        int centerY = boardY + cell / 8 * 60 + 30;
                        int currentTile = cellFlags3[cell] & 0xff;
                        int newTile = boardBackup[cell] & 0xff;
                        int delay;

                        if ((cellFlags3[cell] & 0x80000) == 0)
                        {
                            delay = cellTurn[cell];
                        }
                        else
                        {
                            cellFlags3[cell] = boardBackup[cell] | 0x80000;
                            delay = 0;
                        }

                        // Each changed cell gets two effects: one for the current tile at the
                        // cell's delay, and one for the new tile 320 ms later.
                        drawAttackEffect(boardBackup[cell], currentTile, centerX, centerY, delay, false, false);
                        int backup = boardBackup[cell];
                        delay += 320;
                        drawAttackEffect(backup, newTile, centerX, centerY, delay, true, true);
                    }
                }
            }

            // The re-roll ends when delayMillis runs out, or when activeCount5, activeSprites and
            // the countdown are all idle; on the first frame ticking is always false.
            if (delayMillis <= 0 || activeCount5 == 0 && activeSprites == 0 && !ticking)
            {
                for (int cell = 0; cell < 64; cell++)
                {
                    cellFlags3[cell] &= ~0x80000;
                }

                if (matchFound)
                {
                    // The sprites[16] animation restarts only if another frame set is loaded or
                    // the current one has finished.
                    if (activeMenu.frameSet != sprites[16] || activeMenu.isFinished())
                    {
                        activeMenu.setFrameSet(sprites[16]);
                        activeMenu.play(0, 2);
                    }

                    // When any cell was replaced, 10000 is taken from elapsedMillis2 and the
                    // result clamped at 0: 25000 becomes 15000, and 7000 becomes 0.
                    elapsedMillis2 -= 10000;
                    elapsedMillis2 = elapsedMillis2 < 0 ? 0 : elapsedMillis2;
                }

                if (focusIndex > 1800000)
                {
                    focusIndex = 0;
                }

                stateTimer = 0;
                nextState = 0;
            }

            moveSprites(768);
        }
    }

    /**
     * Animates cellIndex and targetIndex trading places and coming back. Frame 0 sends each cell
     * to the other's place, the first arrival sends both home, and the second arrival empties the
     * key queue and hands control back with nextState 0. Arrival is judged by cellIndex's position
     * alone.
     */
    private static void updateSwap()
    {
        if (stateTimer == 0)
        {
            int targetCol = targetIndex & 7;
            int targetRow = targetIndex / 8;
            // rowOffsets is indexed by column and colOffsets2 by row.
            posX3[cellIndex] = rowOffsets[targetCol] << 8;
            posY3[cellIndex] = colOffsets2[targetRow] << 8;
            int cellCol = cellIndex & 7;
            int cellRow = cellIndex / 8;
            posX3[targetIndex] = rowOffsets[cellCol] << 8;
            posY3[targetIndex] = colOffsets2[cellRow] << 8;
            swapDone = false;
        }

        // stateTimer > 0 keeps the arrival test off the frame that set the targets.
        if (stateTimer > 0 && posX3[cellIndex] == posX2[cellIndex] && posY3[cellIndex] == posY2[cellIndex])
        {
            if (!swapDone)
            {
                // move both cells back to their own places
                int targetCol = targetIndex & 7;
                int targetRow = targetIndex / 8;
                posX3[targetIndex] = rowOffsets[targetCol] << 8;
                posY3[targetIndex] = colOffsets2[targetRow] << 8;
                int cellCol = cellIndex & 7;
                int cellRow = cellIndex / 8;
                posX3[cellIndex] = rowOffsets[cellCol] << 8;
                posY3[cellIndex] = colOffsets2[cellRow] << 8;

                swapDone = true;
            }
            else
            {
                keyHistoryPos = 0;
                idleTimer = 0;
                nextState = 0;
                stateTimer = 0;
                swapDone = false;
            }
        }

        moveSprites(768);
        ++stateTimer;
    }

    /**
     * Moves the running path to its next step. focusedCell advances first, so a path holds at most
     * 8 steps. Kinds 1 and 2 load pathValues and start the cursor on the step's cell; other kinds
     * do nothing. Past the last step the path is marked in pathDone, persistState(true) is called
     * and hintRow is cleared.
     */
    private static void advancePathStep()
    {
        if (++focusedCell < 8 && levelGrid[hintRow][focusedCell + 2] >= 0)
        {
            short[] step = levelFlags[levelGrid[hintRow][focusedCell + 2]];

            if (step[0] == 1 || step[0] == 2)
            {
                for (int i = 0; i < 16; ++i)
                {
                    pathValues[i] = step[i + 3];
                }

                if (cursorSprite4 == null)
                {
                    // Created on first use and reused for later steps.
                    cursorSprite4 = new SoundManager();
                }

                short[] target = levelFlags[levelGrid[hintRow][focusedCell + 2]];
                // Element 1 is the column and element 2 the row: column 5, row 1 reads cell 13,
                // and the cursor centers at boardX + 330, boardY + 90.
                int tile = cellFlags3[(target[2] << 3) + target[1]] & 0xff;
                cursorSprite4.setFrameSet(sprites[8]);
                cursorSprite4.savedFrame = tile;
                int centerX = boardX + target[1] * 60 + 30;
                int centerY = target[2] * 60 + boardY + 30;
                cursorSprite4.offsetX = centerX;
                cursorSprite4.offsetY = centerY;
                cursorSprite4.play(4, -1);
            }
        }
        else
        {
            pathDone[levelGrid[hintRow][0]] = 1;
            persistState(true);
            hintRow = -1;
            removeQueuedEntry(69);
        }
    }

    /**
     * Ends a running path early with the same bookkeeping as its normal end, so it still counts as
     * done. It also resets input and, if nextState is 1, hands control back with nextState and
     * stateTimer at 0. Does nothing when no path is running.
     */
    private static void cancelPath()
    {
        if (hintRow != -1)
        {
            pathDone[levelGrid[hintRow][0]] = 1;
            persistState(true);
            hintRow = -1;
            removeQueuedEntry(69);
            resetInputState();

            if (nextState == 1)
            {
                nextState = 0;
                stateTimer = 0;
            }
        }
    }
}
