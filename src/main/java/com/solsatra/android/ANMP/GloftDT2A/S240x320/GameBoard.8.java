/*
 * Holds the state and helpers for one game board: an 8x8 playfield kept in parallel arrays indexed
 * (y << 3) + x, a level table that turns experience points into a level, packed layer records
 * decoded from compressed chunks, and a set of touch buttons. The HUD, tile and message drawing
 * also lives here. Every field is static, so all methods share one board, and screenState and
 * screenMode choose how input, timers and labels behave. A layer must be loaded by loadLayer
 * before refreshCell reads it, and drawLabel relies on tickTimers and frameTick to pace its two
 * label animations.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import javax.microedition.androidwrapper.y;

/**
 * All members are static, so there is exactly one board however many instances exist.
 */
public final class GameBoard extends GameEngine
{
    /**
     * Chooses the branch taken in processInput; only the values 1, 4, 5 and 26 have an effect
     * there.
     */
    private static int screenState;

    /////////////
    // Timers
    private static int         counter3  = 0;
    /**
     * Set to 2 by processInput in screen state 4 when canAct() allows it.
     */
    private static int         cooldown;
    /**
     * Copy of the engine's frameDelta, refreshed on every tickTimers call.
     */
    private static int         frameDelta3;
    /**
     * drawLabel compares frameTick with lastFrameTick so the HUD animations advance at most once
     * per tick, even when several labels are drawn in the same frame.
     */
    private static int         frameTick;
    private static int         lastFrameTick;
    /**
     * Counts ticks while isDoubleUp is set; on reaching 20, tickTimers ends the double-up phase.
     */
    private static int         dialogTimer;
    private static int         animFrame3;
    private static int         eventTimer;

    /**
     * Mode 11 and mode 6 decide what ending the double-up phase unpauses, mode 2 makes comboCount2
     * decay, and modes 23 and 7 affect drawLabel.
     */
    private static int         screenMode;
    private static int         subState;
    private static boolean     isDoubleUp;
    /**
     * Written as -1 by processInput and by the end of the double-up phase in screen mode 11.
     */
    private static int         effectPending;
    private static int         languageId;
    private static int         gameMode4;

    //////////////////
    // Playfield Data
    private static int[]       cellTypes3;
    private static int[]       cellDirty;
    private static byte[]      cellBlocked;
    private static int[]       cellTimer;
    /**
     * cellLink and cellNeighbors hold the index of a connected cell, or -1 when there is none. A
     * difference of 1 from the cell's own index means a horizontal neighbour and a difference of 8
     * means a vertical one, which is how drawTile picks its frames.
     */
    private static byte[]      cellLink;
    private static byte[]      cellNeighbors;

    private static int[]       itemTypes;

    /**
     * In screen mode 2 this is reduced by frameDelta on each tick while it is positive, so it can
     * end slightly below zero.
     */
    private static int         comboCount2;
    private static int         highlightX;

    /////////
    // Level
    private static int         currentLevel3;
    private static int         goalCount;
    private static int         goalProgress;
    /**
     * Sum of getEntryId over every level the experience value has already passed.
     */
    private static int         expBase;

    private static int         entryCount3;
    /**
     * Cumulative experience threshold for each of the entryCount3 levels, in ascending order.
     */
    private static int[]       expThresholds;

    ////////////
    // Packfile
    private static int[]       layerIds = null;
    private static short[][][] collisionMap = null;
    /**
     * Per-layer arrays of records, where each record is an array of shorts. A non-null
     * levelData[p] means layer p is already loaded, and loadLayer then only calls finishLayer.
     */
    private static short[][][] levelData = null;
    private static int         layerCount;
    private static int         layerOffsetX;
    private static int         layerOffsetY;
    private static int         layerFlags;

    /**
     * showOverlay, adsDisabled and menuClosing decide whether processInput reactivates the game or
     * only clears paused4.
     */
    private static boolean     showOverlay;
    private static boolean     adsDisabled;
    private static boolean     menuClosing;

    private static boolean     paused4;
    /**
     * checkReady syncs the record store only when both loaded and assetsReady are true.
     */
    private static boolean     loaded;
    private static boolean     assetsReady;

    ////////////
    // Drawing
    private static y                backGraphics2;
    private static BitmapFont2[]    fontSprites;
    private static BitmapFont2[]    sprites;
    /**
     * hudLabelA is drawn at the label's top edge (iPosX) and hudLabelB at its bottom edge (iPosX +
     * iPosY).
     */
    private static SpriteAnimation  hudLabelA;
    private static SpriteAnimation  hudLabelB;
    private static int              menuSlot;
    /**
     * drawLabel picks one of these five values from its flag bits and compares it with each of
     * them to decide which parts of the label to skip.
     */
    private static int              optionFirst;
    private static int              optionSecond;
    private static int              optionThird;
    private static int              optionFourth;
    private static int              optionFifth;
    private static int              iIconSize2;
    /**
     * The background colour for most screen modes is bgColors[bgColorIndex[currentStage]].
     */
    private static int[]            bgColors;
    private static int[]            bgColorIndex;
    private static int              currentStage;
    /**
     * Last label position recorded by drawLabel, written only when flag bit 0x4 is clear.
     */
    private static int              fieldX;
    private static int              fieldY;

    ////////////
    // Buttons
    private static int         introOffset;
    /**
     * Each row holds 10 ints, with the button's position id in column 0; only the first
     * touchButtonCount rows are live.
     */
    private static int[][]     touchButtons; 
    private static int         touchButtonCount;

    /**
     * Removes the first row whose id matches and shifts every later row up by one. If nothing
     * matches, the array and count stay as they are. For example, with ids [5, 7, 9] and count 3,
     * removing 7 leaves [5, 9] with count 2.
     */
    private static void removeTouchButton(int iPosition)
    {
        new StringBuffer().append("Removing touch button ").append(iPosition);

        for (int i = 0; i < touchButtonCount; i++)
        {
            if (touchButtons[i][0] != iPosition) continue;

            // Reuses i from the matching row, so the copy starts exactly at the removed slot.
            for (; i < touchButtonCount - 1; i++)
            {
                // Copies all 10 columns, so every row must be at least 10 long.
                for (int j = 0; j < 10; j++)
                {
                    touchButtons[i][j] = touchButtons[i + 1][j];
                }
            }

            touchButtonCount--;
            break;
        }

    }

    /**
     * Resets the highlight and engine state, then adjusts pause and activity flags for the current
     * screenState.
     */
    private void processInput()
    {
        pauseBriefly();
        highlightX = -1;
        resetState(0);

        switch (screenState)
        {

            case 1:         
                effectPending = -1;
                break;

            case 4:
                if (canAct()) cooldown = 2;
                break;

            case 5:
                if (!showOverlay) paused4 = false;
                break;

            case 26:

                // With no overlay shown, state 26 reactivates the game unless ads are disabled or
                // the menu is closing, in which case it only unpauses.
                if (!showOverlay)
                {
                    if ((!adsDisabled) && (!menuClosing)) setGameActive(true);
                    else paused4 = false;
                    effectPending = -1;
                }
                break;
        }

        // Gives other threads a chance to run before input handling returns.
        Thread.yield();

        return;
    }

    /**
     * Finds the first level whose threshold is above iExp and adds up getEntryId for every level
     * passed on the way. With thresholds [100, 250, 500] and iExp 260, entries 0 and 1 are passed,
     * so the level is 2 and expBase is getEntryId(0) + getEntryId(1).
     */
    private static void calcLevelForExp(int iExp)
    {
        currentLevel3 = 0;
        expBase = 0;

        new StringBuffer().append("Calculating EXP LEVEL for EXP:").append(iExp).append("...");

        int i = entryCount3 - 1;
        // Default for when iExp meets every threshold: the last level. With entryCount3 at 0 this
        // gives -1, and the loop does not run.
        currentLevel3 = i;

        for (int j = 0; j < entryCount3; j++)
        {
            int z = expThresholds[j];
            new StringBuffer().append("iLevelAcum:").append(z);

            if (iExp < z)
            {
                currentLevel3 = j;
                break;
            }

            expBase += getEntryId(j);
        }

        new StringBuffer().append("...Level:").append(currentLevel3).append("    (for display, ").append(
                currentLevel3 + 1).append(")");
    }

    private static void checkReady()
    {
        if (loaded && assetsReady) syncRecordStore(true);
    }

    /**
     * Levels whose last digit is 0 to 6 map to slot 0. Levels ending in 7, 8 or 9 count three
     * slots per group of ten, so level 7 gives i = 1, level 9 gives 3 and level 18 gives 1*3 + 1 +
     * 1 = 5.
     */
    private static int levelToSlot(int iLevel)
    {
        int i = 0;
        if (iLevel % 10 < 7) i = 0;
        else i = iLevel / 10 * 3 + 1 + (iLevel % 10 - 7);

        // Walk the entries until i entries of value 0 have been passed
        int j;
        for (j = 0; j < entryCount3; j++)
        {
            if (i <= 0) break;

            if (getEntryValue(j) == 0) i--;
        }

        // The index just after the i-th zero-valued entry, or entryCount3 when there are too few
        // zero entries.
        return j;
    }

    /**
     * Kinds 8 to 11 map to the (iKind - 8)-th entry whose value is 1, so kind 10 gives the index
     * of the third such entry. Any other kind returns -1, and too few matching entries give
     * entryCount3.
     */
    private static int findSlotOfKind(int iKind)
    {
        int i = -1;
        int j = 0;

        if ((iKind >= 8) && (iKind < 12))
        {
            int k;
            for (k = 0; k < entryCount3; k++)
            {
                if (getEntryValue(k) == 1)
                {
                    if (j == iKind - 8)
                    {
                        break;
                    }

                    j++;
                }

            }

            i = k;
        }

        return i;
    }

    /**
     * Called once per frame: it runs the double-up countdown, advances the frame counters and
     * decays the combo count.
     */
    private static void tickTimers()
    {
        if (isDoubleUp)
        {
            dialogTimer++;

            // After 20 ticks the phase ends: mode 11 clears the highlight and pending effect and
            // reactivates the game unless ads are disabled, while mode 6 only unpauses.
            if (dialogTimer == 20)
            {
                if (screenMode == 11)
                {
                    highlightX = -1;
                    effectPending = -1;
                    paused4 = false;
                    if (!adsDisabled) setGameActive(true);
                }
                else if (screenMode == 6) paused4 = false;

                isDoubleUp = false;
            }
        }

        animFrame3++;
        eventTimer++;

        frameDelta3 = frameDelta;

        if ((screenMode == 2) && (comboCount2 > 0)) comboCount2 -= frameDelta;
    }

    // Searches outward on the 8x8 grid for a free cell of the given kind
    private static int findAdjacentCell(int iPos1, int iPos2, int iKind, int iRadius, int iThreshold)
    {
        int iDir = 0;
        int iIndex = -1;

        // Ring iPass holds the cells at Manhattan distance iPass, because t counts down while iDir
        // counts up. For iPass 1 the cells tried are (x+1, y), (x-1, y), (x, y+1) and (x, y-1).
        // The origin itself is never tested.
        for (int iPass = 1; iPass <= iRadius; iPass++)
        {
            iDir = 0;
            for (int t = iPass; t >= 0; t--)
            {
                // Each step tests up to four mirrored cells, and the first free match is returned.
                // Only one bound per axis is checked, so iPos1 and iPos2 must already lie in 0 to
                // 7.
                int iX1 = iPos1 + t;
                int iX2 = iPos1 - t;
                int iY1 = iPos2 + iDir;
                int iY2 = iPos2 - iDir;

                if (iX1 < 8)
                {
                    if (iY1 < 8)
                    {
                        iIndex = (iY1 << 3) + iX1;

                        // A cell is free when it is not dirty, not blocked, and its timer is
                        // either 0 or above iThreshold.
                        if ((cellTypes3[iIndex] == iKind) && (cellDirty[iIndex] == 0) && (cellBlocked[iIndex] == 0) && ((cellTimer[iIndex] == 0) || (cellTimer[iIndex] > iThreshold))) return iIndex;
                    }

                    if (iY2 >= 0)
                    {
                        iIndex = iX1 + (iY2 << 3);

                        if ((cellTypes3[iIndex] == iKind) && (cellDirty[iIndex] == 0) && (cellBlocked[iIndex] == 0) && ((cellTimer[iIndex] == 0) || (cellTimer[iIndex] > iThreshold))) return iIndex;
                    }

                }

                if (iX2 >= 0)
                {
                    if (iY1 < 8)
                    {
                        iIndex = (iY1 << 3) + iX2;

                        if ((cellTypes3[iIndex] == iKind) && (cellDirty[iIndex] == 0) && (cellBlocked[iIndex] == 0) && ((cellTimer[iIndex] == 0) || (cellTimer[iIndex] > iThreshold))) return iIndex;
                    }

                    if (iY2 >= 0)
                    {
                        iIndex = (iY2 << 3) + iX2;

                        if ((cellTypes3[iIndex] == iKind) && (cellDirty[iIndex] == 0) && (cellBlocked[iIndex] == 0) && ((cellTimer[iIndex] == 0) || (cellTimer[iIndex] > iThreshold))) return iIndex;
                    }
                }

                iDir++;
            }

        }

        return -1;
    }

    // Writes iVal as four little-endian bytes and returns the next offset
    private static int readBytes(byte[] iBuf, int iOff, int iVal)
    {
        iBuf[(iOff++)] = (byte) iVal;
        iBuf[(iOff++)] = (byte) (iVal >>> 8);
        iBuf[(iOff++)] = (byte) (iVal >>> 16);
        iBuf[(iOff++)] = (byte) (iVal >>> 24);

        return iOff;
    }

    /**
     * Draws record iPos2 of layer 25 only when its field 10 is non-zero, so layer 25 must be
     * loaded before this runs.
     */
    private static void refreshCell(int iPos1, int iPos2, boolean bIsCentered, int iOffX, int iOffY)
    {
        if (levelData[25][iPos2][10] != 0) drawLayerSprite(25, iPos2, true, 0, 0);

    }

    /**
     * A layer is decoded only once: the chunk is decompressed, its records are counted, each
     * record's shorts are copied into collisionMap, and type-1 records are normalised before
     * finishLayer runs. Any exception is caught here and not rethrown.
     */
    private static void loadLayer(int iPosition, boolean bFlag1)
    {
        if (levelData[iPosition] != null) finishLayer(iPosition);
        else
        {
            try
            {
                byte[] aPack = decompressChunk(iPosition);
                int iCount = 0;

                // Each record is (n + 5) shorts, with n stored at byte 8 of the record
                for (int i = 0; i < aPack.length; i += 8, i += readShortAt(aPack, i) + 1 << 1)
                {
                    iCount++;
                }

                levelData[iPosition] = new short[iCount][];
                collisionMap[iPosition] = new short[iCount][];

                int iPtr = 0;
                for (int j = 0; j < iCount; j++)
                {
                    // Reads the same n at byte 8 of the record, and iPtr advances two bytes per
                    // short, so it stays in step with the counting loop.
                    int iTemp = readShortAt(aPack, iPtr + 8) + 5;

                    collisionMap[iPosition][j] = new short[iTemp];
                    levelData[iPosition][j] = new short[iTemp];
                    short[] temp = collisionMap[iPosition][j];

                    for (int k = 0; k < iTemp; k++)
                    {
                        temp[k] = readShortAt(aPack, iPtr);
                        iPtr += 2;
                    }

                    // Type-1 records with a non-negative field 7 have a field 6 of -2 or -3 folded
                    // into field 7 as bit 512 or 1024, and field 6 is then cleared. For example,
                    // fields 6 and 7 of -3 and 5 become 0 and 1029.
                    if (temp[0] == 1)
                    {
                        int iFlags = temp[7];
                        if (iFlags < 0) continue;

                        switch (temp[6])
                        {
                            case -2:
                                iFlags |= 512;
                                break;

                            case -3:
                                iFlags |= 1024;
                        }

                        temp[6] = 0; 
                        temp[7] = (short) iFlags;
                    }
                }

                finishLayer(iPosition);
            }
            catch (Exception localException)
            {
                new StringBuffer().append("Error in gameLayer ").append(localException).toString();
            }
        }
    }

    /**
     * While the slide is still running, introOffset is raised by 20 before the sprite set is
     * drawn. The text's x position is capped at half the screen width, so it comes to rest there.
     */
    private static void showMessage(String sMsg, int iColor, int iPos)
    {
        if (introOffset < GameCanvas.gameWidth) 
            drawSpriteSet(6, (introOffset += 20) + iPos, 32, 1, 0, -1, -1);

        fontSprites[2].setFrame(2);

        fontSprites[2].drawString(backGraphics2, sMsg, introOffset < GameCanvas.gameWidth >> 1 ? introOffset : GameCanvas.gameWidth >> 1 , 20, 33);
    }

    /**
     * Chooses a frame of sprites[24] from how the cell relates to its cellNeighbors and cellLink
     * entries, adding a small sprites[44] marker when a connection is not adjacent.
     */
    private static void drawTile(y g, int iPos, int iX, int iY)
    {
        int i = absValue(cellNeighbors[iPos] - iPos);
        // The first branch covers a missing or non-adjacent neighbour, so the frame depends only
        // on the link direction (frames 2 to 5).
        if ((cellNeighbors[iPos] == -1) || ((i != 1) && (i != 8)))
        {
            switch (cellLink[iPos] - iPos)
            {
                case -1:
                    sprites[24].drawFrameAt(g, 4, iX, iY, 0, 0, 0);
                    break;

                case 1:
                    sprites[24].drawFrameAt(g, 5, iX, iY, 0, 0, 0);
                    break;

                case -8:
                    sprites[24].drawFrameAt(g, 3, iX, iY, 0, 0, 0);
                    break;

                default:
                    sprites[24].drawFrameAt(g, 2, iX, iY, 0, 0, 0);
                    break;
            }

            if (cellNeighbors[iPos] >= 0)
            {
                BitmapFont2 s = sprites[44];

                // Saves the shared sprite's frame and restores it after drawing, so other users of
                // sprites[44] keep their frame.
                int iDummy = s.getFrame();

                int i3 = iPos & 0x3;
                // The marker frame is the cell index modulo 4, so it is always 0 to 3.
                s.setFrame(i3 & 0x3F);
                s.drawFrameAt(g, 0, iX - 15, iY - 15, 0, 0, 0);
                s.setFrame(iDummy);
            }

        }
        else if (cellLink[iPos] == -1)
        {
            // An adjacent neighbour with no link uses frames 6 to 9, chosen by the neighbour's
            // direction.
            switch (iPos - cellNeighbors[iPos])
            {
                case -1:
                    sprites[24].drawFrameAt(g, 9, iX, iY, 0, 0, 0);
                    break;

                case 1:
                    sprites[24].drawFrameAt(g, 8, iX, iY, 0, 0, 0);
                    break;

                case 8:
                    sprites[24].drawFrameAt(g, 7, iX, iY, 0, 0, 0);
                    break;

                default:
                    sprites[24].drawFrameAt(g, 6, iX, iY, 0, 0, 0);
                    break;
            }
        }
        else
        {
            // With both an adjacent neighbour and a link, the pair of directions picks a corner or
            // straight piece. For example, cell 9 with link 1 (-8) and neighbour 10 gives iPos -
            // neighbour = -1, which is frame 13.
            switch (cellLink[iPos] - iPos)
            {
                case -8:
                    switch (iPos - cellNeighbors[iPos])
                    {
                        case 1:
                            sprites[24].drawFrameAt(g, 14, iX, iY, 0, 0, 0);
                            break;

                        case -1:
                            sprites[24].drawFrameAt(g, 13, iX, iY, 0, 0, 0);
                            break;

                        default:
                            sprites[24].drawFrameAt(g, 1, iX, iY, 0, 0, 0);
                            break;
                    }
                    break;

                case -1:
                    switch (iPos - cellNeighbors[iPos])
                    {
                        case 8:
                            sprites[24].drawFrameAt(g, 14, iX, iY, 0, 0, 0);
                            break;

                        case -8:
                            sprites[24].drawFrameAt(g, 12, iX, iY, 0, 0, 0);
                            break;

                        default:
                            sprites[24].drawFrameAt(g, 0, iX, iY, 0, 0, 0);
                            break;
                    }
                    break;

                case 1:
                    switch (iPos - cellNeighbors[iPos])
                    {
                        case 8:
                            sprites[24].drawFrameAt(g, 13, iX, iY, 0, 0, 0);
                            break;

                        case -8:
                            sprites[24].drawFrameAt(g, 11, iX, iY, 0, 0, 0);
                            break;

                        default:
                            sprites[24].drawFrameAt(g, 0, iX, iY, 0, 0, 0);
                            break;
                    }
                    break;

                case 8:
                    switch (iPos - cellNeighbors[iPos])
                    {
                        case 1:
                            sprites[24].drawFrameAt(g, 12, iX, iY, 0, 0, 0);
                            break;

                        case -1:
                            sprites[24].drawFrameAt(g, 11, iX, iY, 0, 0, 0);
                            break;

                        default:
                            sprites[24].drawFrameAt(g, 1, iX, iY, 0, 0, 0);
                            break;
                    }
                    break;

                // A non-adjacent link uses the end frames chosen by the neighbour's direction,
                // plus a marker keyed on cellLink modulo 4.
                default:
                    switch (iPos - cellNeighbors[iPos])
                    {
                        case -1:
                            sprites[24].drawFrameAt(g, 5, iX, iY, 0, 0, 0);
                            break;

                        case 1:
                            sprites[24].drawFrameAt(g, 4, iX, iY, 0, 0, 0);
                            break;

                        case 8:
                            sprites[24].drawFrameAt(g, 3, iX, iY, 0, 0, 0);
                            break;

                        default:
                            sprites[24].drawFrameAt(g, 2, iX, iY, 0, 0, 0);
                            break;
                    }
                    BitmapFont2 s = sprites[44];
                    int iDummy = s.getFrame();
                    int i2 = cellLink[iPos] & 0x3 & 0x3F;
                    s.setFrame(i2);
                    s.drawFrameAt(g, 0, iX - 15, iY - 15, 0, 0, 0);
                    s.setFrame(iDummy);
            }

        }

    }

    private static void drawLabel(y g, int iPosX, int iPosY, boolean bFlag, String sText, int iFlags)
    {

        // Flag bits: 0x10 selects font menuSlot instead of 0, 0x4 clear records the position, 0x8
        // halves the upward shift and 0x20 clear enables the shift. The option value comes from
        // the first set bit among 0x1, 0x2, 0x40, 0x80 and 0x100.
        int iFont = (iFlags & 0x10) != 0 ? 1 : 0;
        boolean bFlag1 = (iFlags & 0x4) == 0;
        boolean bIsHighlighted = (iFlags & 0x8) != 0;
        boolean bFlag3 = (iFlags & 0x20) == 0;
        int iHighlight = (iFlags & 0x1) != 0 ? optionFirst : (iFlags & 0x2) != 0 ? optionSecond : (iFlags & 0x40) != 0 ? optionThird : (iFlags & 0x80) != 0 ? optionFourth : (iFlags & 0x100) != 0 ? optionFifth : 0;

        int iTextSize = iFont != 0 ? menuSlot : 0;

        int lineHeight = fontSprites[iTextSize].getRowHeight();
        int lineMargin = fontSprites[iTextSize].getRowHeight() >> 1;

        // Advances both animations only on a new frameTick, so several labels drawn in one frame
        // do not speed them up.
        if (lastFrameTick != frameTick)
        {
            hudLabelA.advance(frameDelta);
            hudLabelB.advance(frameDelta);
        }

        lastFrameTick = frameTick;

        if (bFlag)
        {
            // iPosX is used as the vertical coordinate and iPosY as the height. With a row height
            // of 12 the shift is 18, so iPosX moves up by 9 when highlighted (18 otherwise) and
            // iPosY grows by 18.
            int i12 = lineHeight + lineMargin;
            if (bFlag3)
            {
                if (bIsHighlighted) iPosX -= i12 >> 1;
                else iPosX -= i12;

                iPosY += i12;
            }

        }

        // The background fill is skipped when the option matches the second, fourth or fifth
        // value.
        if ((iHighlight != optionSecond) && (iHighlight != optionFourth) && (iHighlight != optionFifth))
        {
            if ((screenMode == 23) || ((screenMode == 7) && (iPosX + iPosY > 165)))
            {
                g.d(0, iPosX + 1, GameCanvas.gameWidth, iPosY);
                int iTmp = iIconSize2;
                // Most screen modes fill with the current stage's colour; the rest use iIconSize2.
                int iCol = screenMode == 6 || screenMode == 20 || screenMode == 21 || screenMode == 11 || (screenMode == 7 && subState != 13) || (screenMode == 2 && gameMode4 != 8 && gameMode4 != 9 && gameMode4 != 52 && gameMode4 != 21) ? bgColors[bgColorIndex[currentStage]] : iTmp;

                setFillColor(iCol);

                drawLayer(g, 0, iPosX + 1, GameCanvas.gameWidth, iPosY);
            }
            else
            {
                int iTmp = iIconSize2;
                g.d(0, iPosX + 1, GameCanvas.gameWidth, iPosY);
                int iCol = screenMode == 6 || screenMode == 20 || screenMode == 21 || screenMode == 11 || (screenMode == 7 && subState != 13) || (screenMode == 2 && gameMode4 != 8 && gameMode4 != 9 && gameMode4 != 52 && gameMode4 != 21) ? bgColors[bgColorIndex[currentStage]] : iTmp;
                setFillColor(iCol);
                drawLayer(g, 0, iPosX + 1, GameCanvas.gameWidth, iPosY);

            }
            g.d(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        }

        setGraphics(g);

        // The top edge, hudLabelA and the centred text are drawn only when the option is not
        // optionThird or optionFifth. The bottom edge and hudLabelB follow unless the option is
        // optionFourth.
        if (iHighlight != optionThird)
        {
            if (iHighlight != optionFifth)
            {
                if (bFlag)
                {
                    if (iHighlight != optionSecond)
                    {
                        sprites[4].drawFrameAt(g, 1, GameCanvas.gameWidth >> 1, iPosX, 0, 0, 0);
                    }

                    if (iHighlight != optionFirst)
                    {
                        hudLabelA.offsetX = GameCanvas.gameWidth >> 1;
                        hudLabelA.offsetY = iPosX;

                        hudLabelA.draw();
                    }

                    if (iHighlight != optionSecond)
                    {
                        if (iFont != 0)
                        {
                            // The text is centred horizontally, and vertically half a row below
                            // the top margin.
                            fontSprites[iTextSize].drawString(g, sText, GameCanvas.gameWidth / 2, iPosX + lineMargin + (lineHeight >> 1), 3);
                        }
                        else
                        {
                            // For languageId 10 the prefixed text is always drawn with font 2
                            // instead of the selected font.
                            if (languageId == 10) fontSprites[2].drawString(g, new StringBuffer().append("\\2").append(sText).toString(), GameCanvas.gameWidth / 2, iPosX + lineMargin + (lineHeight >> 1), 3);
                            else fontSprites[iTextSize].drawString(g, new StringBuffer().append("\\2").append(sText).toString(), GameCanvas.gameWidth / 2, iPosX + lineMargin + (lineHeight >> 1), 3);
                        }

                    }

                }
                else
                {
                    if (iHighlight != optionSecond)
                    {
                        if ((screenMode == 23) || ((screenMode == 7) && (iPosX > 165)))
                        {
                            sprites[4].drawFrameAt(g, 1, GameCanvas.gameWidth >> 1, iPosX, 0, 0, 0);
                        }
                        else
                        {
                            sprites[4].drawFrameAt(g, 1, GameCanvas.gameWidth >> 1, iPosX, 0, 0, 0);

                        }
                    }

                    if (iHighlight != optionFirst) if (iHighlight != optionFourth)
                    {
                        hudLabelA.offsetX = GameCanvas.gameWidth >> 1;
                        hudLabelA.offsetY = iPosX;
                        hudLabelA.draw();

                    }

                }

            }

            if (iHighlight != optionFourth)
            {
                if (iHighlight != optionSecond)
                {
                    if ((screenMode == 23) || ((screenMode == 7) && (iPosX + iPosY > 165)))
                    {
                        // The bottom edge uses frame 3 at iPosX + iPosY, the same y position where
                        // hudLabelB is placed.
                        sprites[4].drawFrameAt(g, 3, GameCanvas.gameWidth >> 1, iPosX + iPosY, 0, 0, 0);
                    }
                    else
                    {
                        sprites[4].drawFrameAt(g, 3, GameCanvas.gameWidth >> 1, iPosX + iPosY, 0, 0, 0);

                    }
                }

                if (iHighlight != optionFirst) if (iHighlight != optionFifth)
                {
                    hudLabelB.offsetX = GameCanvas.gameWidth >> 1;
                    hudLabelB.offsetY = iPosX + iPosY;
                    hudLabelB.draw();
                }
            }
        }

        setGraphics(null);

        // Stores the shifted position, so fieldX and fieldY reflect any upward move applied above.
        if (bFlag1)
        {
            fieldX = iPosX;
            fieldY = iPosY;
        }

    }


}
