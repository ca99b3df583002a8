/*
 * Draws the puzzle board and its overlays: cell backgrounds and group decorations, bubble pieces
 * whose sprites depend on their state, text aligned and clipped inside layout boxes, help pages, a
 * progress bar and two-column header rows. Cells are numbered row-major, eight per row (row = cell
 * / 8, column = cell & 7). Shared static state selects the branch each draw takes: the sprite
 * arrays, the per-cell arrays, the board origin and offsets, and screenMode/gameMode4. Text goes
 * from drawLabel to drawTextBox to drawTextAligned, guided by a layout record in levelData.
 * Routines that change a clip save it first and restore it afterwards.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import javax.microedition.androidwrapper.Graphics;

public final class GameBoard extends GameEngine {
    private static Graphics mainGraphics;
    private static Graphics backGraphics2;
    private static int boardStyle;
    /**
     * Layout records indexed [slot][entry][field]: fields 2 and 3 are position, 5 and 6 size, 7
     * font or frame, 8 effect frame, 9 and 10 horizontal and vertical alignment, and 12 the text
     * mode (1 scrolls inside a clip, 2 wraps).
     */
    private static short[][][] levelData = null;
    /**
     * Tile sources, indexed by the value setColorRgb returns for field 5; a null entry makes
     * applyTileFrame leave the sprite as it is.
     */
    private static BitmapFont2[] tileSprites = null;
    /**
     * Three colors, one per horizontal line of the progress bar drawn by drawBar.
     */
    private static int[] barColors;

    private static int auxValue;
    /**
     * Rows indexed by helpPageIndex; column 2 holds the frame of the help icon, or -1 for no
     * frame.
     */
    private static int[][] helpPageTable;
    /**
     * Index offsets added to a cell number to visit the cells around it in drawCell; each result
     * is checked with isInRange before use.
     */
    private static int[] neighborOffsets;

    /**
     * Wrap table passed with helpPageText to drawWrappedText, so it must match that text.
     */
    private static short[] glyphWidths;

    private static int helpPageIndex;
    private static String helpPageText;

    private static String helpPageNote;
    private static int helpTextHeight;
    private static int helpPageMiddleY;
    private static int helpContentMiddleY;
    private static int helpIconIndex;
    private static int helpIconHeight;
    private static int lineExtra;
    private static SoundMixer helpAnimator;
    /**
     * Flag word that drawTitle builds and hands to drawMessageBox: 0x10 always, 0x20 always, plus
     * 1 or 2 depending on the revalidate argument.
     */
    private static int helpMargin;
    /**
     * Grid column and row of the cursor, compared against cell & 7 and cell / 8.
     */
    private static int cursorCol;
    private static int cursorRow;

    /**
     * When set, drawCell darkens cells held by an active slot.
     */
    private static boolean fullscreen;
    /**
     * Target positions per cell; a blocked cell counts as settled once tileOffsetX/Y equal these.
     */
    private static int[] cellTargetX;
    private static int[] cellTargetY;

    /**
     * Fixed pool of animated actors; actorCount is the next free index and never exceeds 200.
     */
    private static SoundMixer[] actors;
    private static int actorCount;

    private static int animTick;

    private static int originX;
    private static int originY;

    private static int gameMode4;

    private static int bonusArmed;

    /**
     * Counts the linked actors that queueSpriteFull has added.
     */
    private static int bonusActive4;

    /**
     * Number drawn centered on a cell when it is positive.
     */
    private static byte[] cellCount3;

    private static int[] bubbleDelays;

    private static BitmapFont2[] sprites;
    private static int animFrame3;

    private static BitmapFont2[] fontSprites;

    private static int subState;
    private static int screenMode;
    /**
     * Progress toward 63, the full value in drawBar.
     */
    private static int loadProgress;
    private static boolean loadDone;

    /**
     * Width of the progress bar in pixels.
     */
    private static int itemCount;

    /**
     * Frame counter for the finishing animation in drawBar, reset to 0 when it ends.
     */
    private static int keyRepeatCount;

    /**
     * Horizontal center of the progress bar.
     */
    private static int barX;

    /**
     * In gameMode4 14, cells whose kind equals lastCol blink to the kind in lastRow.
     */
    private static int lastRow;
    private static int lastCol;

    /**
     * Bit 2048 hides the cell in drawBubbleCell.
     */
    private static int[] cellTypes3;
    /**
     * Group id per cell; 0 means no group. Ids become bits of a 32-bit mask in drawCell, so only
     * ids 1 to 32 are tracked.
     */
    private static byte[] cellGroup;
    /**
     * Index of a linked cell, or -1 when there is none.
     */
    private static byte[] cellLink;

    private static byte[] cellBlocked;
    /**
     * Anchor position per group id, used to place group decorations.
     */
    private static int[] cellColX;
    private static int[] cellColY;

    /**
     * One-based badge id per cell; 0 or less means no badge.
     */
    private static int[] cellBadge;

    /**
     * Five slots, each naming a cell; slotState above 0 marks the slot active.
     */
    private static int[] slotIds;
    private static byte[] slotState;
    private static int[] bubbleLinks;

    /**
     * Frame of sprites[22] drawn for each group id.
     */
    private static byte[] anchorX;

    /**
     * Set to 1 for linked actors and 0 otherwise, at the same index as actors.
     */
    private static byte[] bubbleKinds;

    private static BitmapFont2 bubbleSheet;

    private static SoundMixer cursorSprite2;

    private static int[] itemTypes;
    private static int[] tileOffsetX;
    private static int[] tileOffsetY;
    private static int[] rowOffsets;
    private static int[] colOffsets2;
    private static int languageId;
    private static int[][] boardLayout;

    private static byte[] bubbleHits;

    private static SoundMixer cursorSprite;

    /**
     * Per-group flags: bit 512 draws the group as a tile, and the low six bits choose the
     * cursor-sprite path in drawCell.
     */
    private static int[] groupFlags;

    /**
     * Points a sprite at the tile source and position stored for cellIndex in the given slot, then
     * starts the frame from field 7.
     */
    private static void applyTileFrame(SoundMixer sprite, int slot, int cellIndex,
            boolean secondary, boolean shuffled) {

        short tile = setColorRgb(slot, cellIndex, 5);

        short tileFrame = levelData[slot][cellIndex][7];
        int tileFrameId;
        // -1 means no frame and is kept as is, because masking would turn it into another value.
        if (tileFrame == -1) {
            tileFrameId = -1;
        } else {
            // -1537 is ~0x600, so bits 512 and 1024 are cleared and only the frame number remains.
            tileFrameId = tileFrame & -1537;
        }

        if (tileSprites[tile] != null) {
            short tileOffsetX = setColorRgb(slot, cellIndex, 2);
            short tileOffsetY = setColorRgb(slot, cellIndex, 3);
            sprite.offsetX = tileOffsetX;
            sprite.offsetY = tileOffsetY;
            sprite.setSource(tileSprites[tile]);
            // Passes -1 instead of 1 as the second setSequence argument when secondary is set.
            sprite.setSequence(tileFrameId, secondary ? -1 : 1);
        }
    }

    /**
     * Shortcut that always queues with repeat 1, delay 0 and hit count 2.
     */
    private static void queueSprite(BitmapFont2 s, int qx, int qy,
            int seq, int q, boolean linkedFlag, int frameSkip, int linkIndex) {
        queueSpriteFull(s, qx, qy, seq, 1, linkedFlag, frameSkip, linkIndex, 0, 2);
    }

    private static void queueSpriteFull(BitmapFont2 s, int qx, int qy,
            int seq, int repeat, boolean linkedFlag, int extraAdvance, int linkIndex,
            int delay, int hitCount) {

        // Once 200 actors are queued, further requests are dropped without notice. All the
        // parallel arrays are written at the same index so that they stay aligned.
        if (actorCount < 200) {
            bubbleDelays[actorCount] = delay;
            bubbleHits[actorCount] = (byte) hitCount;
            actors[actorCount].setSource(s);
            SoundMixer qs = actors[actorCount];
            qs.offsetX = qx;
            qs.offsetY = qy;
            bubbleLinks[actorCount] = linkIndex;
            if (linkedFlag) {
                bubbleKinds[actorCount] = 1;
                bonusActive4++;
            } else {
                bubbleKinds[actorCount] = 0;
            }

            // A sequence of -1 leaves the source's current sequence in place.
            if (seq != -1) {
                actors[actorCount].setSequence(seq, repeat);
            }
            // Moves the new actor ahead so that it starts part way through its animation.
            if (extraAdvance > 0) {
                actors[actorCount].advance(extraAdvance);
            }
            actorCount++;
        }
    }

    /**
     * Turns a box and alignment codes into a Graphics anchor. For example, vAlign 1 with y = 100
     * and h = 40 gives y = 120 with VCENTER. An unknown code sets that coordinate to 0.
     */
    private static void drawTextAligned(String msg, int x, int y, int w,
            int h, int vAlign, int hAlign, int fontId, int fxFrame,
            boolean clip, boolean alt) {
        if (msg != null) {
            Graphics gr;
            if (alt) {
                gr = mainGraphics;
            } else {
                gr = backGraphics2;
            }
            int alignFlags;

            switch (vAlign) {
                case 0:
                    alignFlags = Graphics.TOP;
                    break;
                case 1:
                    y += h >> 1;
                    alignFlags = Graphics.VCENTER;
                    break;
                case 2:
                    y += h;
                    alignFlags = Graphics.BOTTOM;
                    break;
                default:
                    alignFlags = 0;
                    y = 0;
                    break;
            }

            switch (hAlign) {
                case 0:
                    alignFlags |= Graphics.LEFT;
                    break;
                case 1:
                    x += w >> 1;
                    alignFlags |= Graphics.HCENTER;
                    break;
                case 2:
                    x += w;
                    alignFlags |= Graphics.RIGHT;
                    break;
                default:
                    x = 0;
                    break;
            }

            // The font frame is saved here and restored at the end, so the effect frame does not
            // leak into later text.
            int oldFxFrame = fontSprites[fontId].getFrame();
            if (fxFrame >= 0) {
                fontSprites[fontId].setFrame(fxFrame);
            }

            // Wrapped text allows 4 lines by default and 5 in screenMode 2.
            if (clip) {
                short[] wraps = fontSprites[fontId].wrapText(msg, w, false);
                int maxLines = 4;
                if (screenMode == 10) {
                    maxLines = 4;
                } else if (screenMode == 2) {
                    maxLines = 5;
                }
                fontSprites[fontId].drawWrappedText(gr, msg, wraps,
                        x, y, 0, maxLines, alignFlags, -1);
            } else if (screenMode == 23 || (screenMode == 7 && y > 165)) {
                fontSprites[fontId].drawString(gr, msg, x, y, alignFlags);
            } else {
                fontSprites[fontId].drawString(gr, msg, x, y, alignFlags);
            }
            fontSprites[fontId].setFrame(oldFxFrame);
        }
    }

    /**
     * Draws a layout label with no offset, except in screenMode 23, where it is moved down by 2
     * pixels.
     */
    private static void drawLabel(String msg, int labelId, int flags, boolean alt) {
        if (screenMode == 23) {
            drawTextBox(msg, labelId, flags, alt, 0, 2, false);
        } else {
            drawTextBox(msg, labelId, flags, alt, 0, 0, false);
        }
    }

    /**
     * Reads the layout record levelData[labelId][flags] and draws msg inside it, chosen by the
     * record's alignment, font and mode fields.
     */
    private static void drawTextBox(String msg, int labelId, int flags,
            boolean alt, int xOffset, int yOffset, boolean disableHook) {

        short[] b = levelData[labelId][flags];
        short hAlign = b[9];
        Graphics gr;

        // The clip of the shared graphics context is saved here and reapplied to the target after
        // drawing.
        int oldClipX = getX(graphics);
        int oldClipY = getY(graphics);
        int oldClipW = getWidth(graphics);
        int oldClipH = getHeight(graphics);
        short fontId = b[7];

        if (b[12] == 1) {
            // text wider than the box is shifted and left-aligned inside a clip
            fontSprites[fontId].measureText(msg, null);
            if (BitmapFont2.textWidth > b[5]) {
                // With width 60 and text width 100, shift = 60 % 210 = 60, so xOffset = 0 and the
                // text starts at the box's left edge.
                int shift = (0 + b[5]) % (BitmapFont2.textWidth + b[5] + 50);
                xOffset = 0 - shift + b[5];
                hAlign = 0;
            }
            if (alt) {
                gr = mainGraphics;
            } else {
                gr = backGraphics2;
            }
            gr.setClip(b[2] + xOffset, b[3] + yOffset, b[5], b[6]);
        }

        // In gameMode4 47, outside subState 17, the box is first filled with color 0.
        if (gameMode4 == 47 && subState != 17) {
            graphics.setColor(0);
            graphics.fillRect(b[2], b[3], b[5], b[6]);
        }

        // Mode 2 of field 12 turns on wrapping in drawTextAligned.
        drawTextAligned(msg, b[2] + xOffset, b[3] + yOffset, b[5], b[6], b[10],
                hAlign, fontId, b[8], b[12] == 2, alt);

        if (alt) {
            gr = mainGraphics;
        } else {
            gr = backGraphics2;
        }
        gr.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Walks tbl[0] to tbl[63] in eight rows of eight, formatting each entry as value and [index],
     * so tbl must hold at least 64 entries.
     */
    private static void dumpTable(String name, int[] tbl) {
        int x;
        String out;

        name = "" + " Table:  " + name;

        int itemNum = 0;
        for (int y = 0; y < 8; y++) {
            out = "";
            for (x = 0; x < 8; x++) {
                out = "" + out + tbl[itemNum] + " [" + itemNum + "]" + "\t";
                itemNum++;
            }
        }
    }

    /**
     * Draws a help page: a message box, then an optional animated icon, then the wrapped page
     * text. Revalidate 1 leaves out the icon and revalidate 2 leaves out the text.
     */
    private static void drawTitle(Graphics g, int vail, int revalidate) {
        helpMargin = 0x10;
        if (revalidate == 1) {
            helpMargin |= 1;
        } else if (revalidate == 2) {
            helpMargin |= 2;
        }

        boolean hasNote;
        if (helpPageNote != null) {
            hasNote = true;
        } else {
            hasNote = false;
        }
        // A vail of -1 sizes the box to helpTextHeight; any other value is used as the height.
        // Either way the box is centered on helpPageMiddleY.
        if (vail == -1) {
            helpMargin |= 0x20;
            drawMessageWithFlags(g, helpPageMiddleY - (helpTextHeight >> 1),
                    helpTextHeight, hasNote, helpPageNote, helpMargin);
        } else {
            helpMargin |= 0x20;

            drawMessageWithFlags(g, helpPageMiddleY - (vail >> 1),
                    vail, hasNote, helpPageNote, helpMargin);
        }

        int textY = helpContentMiddleY - (helpTextHeight >> 1) + lineExtra * 1 - 2;
        if (helpIconIndex != -1) {
            if (revalidate != 1) {
                if (helpAnimator.sequence >= 0) {

                    helpAnimator.offsetX = DisplayConstants.gameWidth >> 1;
                    helpAnimator.offsetY = textY
                            + (helpIconHeight >> 1) - 3;

                    // The animator draws through the globally set graphics, so g is installed only
                    // for the draw and cleared afterwards.
                    setGraphics(g);
                    helpAnimator.advance(frameDelta);
                    helpAnimator.draw();
                    setGraphics(null);
                }

                if (helpPageTable[helpPageIndex][2] != -1) {
                    sprites[helpIconIndex].drawFrameAt(
                            g,
                            helpPageTable[helpPageIndex][2],
                            DisplayConstants.gameWidth >> 1, textY
                            + (helpIconHeight >> 1) - 3, 0, 0, 0);
                }
            }

            // Text moves below the icon area even when revalidate 1 skipped drawing the icon.
            textY = textY + helpIconHeight + lineExtra;
        }

        if (revalidate != 2) {

            // Anchor 17 is HCENTER | TOP; up to 100 lines of page text may be drawn.
            fontSprites[0].drawWrappedText(g, helpPageText, glyphWidths,
                    DisplayConstants.gameWidth >> 1, textY - 7, 0, 100, 17, -1);
        }
    }

    /**
     * A negative value draws nothing. Otherwise the bar fills in proportion to value out of 63:
     * value 31 with itemCount 100 fills 49 pixels, and values above 63 are clamped to the full
     * width.
     */
    private static void drawBar(Graphics g, int barY, int value, int extra) {
        if (value >= 0) {
            g.setColor(0);
            g.fillRect((DisplayConstants.gameWidth - itemCount) / 2 - 1,
                    barY - 1, itemCount + 2, 5);
            g.setColor(16750615);
            g.drawRect((DisplayConstants.gameWidth - itemCount) / 2 - 2,
                    barY - 2, itemCount + 3, 6);
            int fillWidth = value * itemCount / 63;
            if (fillWidth > itemCount) {
                fillWidth = itemCount;
            }

            for (int line = 0; line < 3; line++) {
                g.setColor(barColors[line]);
                g.drawLine(barX - (itemCount >> 1), barY + line, barX
                        - (itemCount >> 1) + fillWidth, barY + line);
            }

            // Below 63 a marker frame follows the fill edge. At 63 or above, animation 0 of
            // bubbleSheet plays one frame per call, and each of those calls also lowers
            // loadProgress by one.
            if (loadProgress < 63) {
                sprites[6].drawFrameAt(g, 154, barX
                        - (itemCount >> 1) + fillWidth, barY, 0, 0, 0);
            } else if (keyRepeatCount < bubbleSheet.getFrameFlag(0)
                    && !loadDone) {
                new StringBuffer().append("--- _loadAnim: ").append(keyRepeatCount);
                bubbleSheet.setFrame(5);
                bubbleSheet.drawFrameTransformed(
                        g,
                        0,
                        keyRepeatCount,
                        barX
                        - (itemCount >> 1) + fillWidth, barY,
                        0, 0, 0);
                keyRepeatCount++;
                loadProgress--;
            } else {
                new StringBuffer().append("--- _sprExplosions.GetAFrames(EXPLOSION_REGULAR.ANIM_0): ")
                        .append(bubbleSheet.getFrameFlag(0));

                // When every frame has played, the counter is reset and loadDone stops the
                // animation from playing again.
                keyRepeatCount = 0;
                loadDone = true;
            }
        }
    }

    /**
     * Draws string chunk 105 on the left and msg right-aligned, 10 pixels in from each edge;
     * languageId 10 switches to font 2.
     */
    private static void drawHeaderAt(Graphics g, int labelId, int qy, int titleId, String msg) {
        if (languageId == 10) {
            fontSprites[2].drawString(g, releaseChunk(105), 10, qy, Graphics.TOP | Graphics.LEFT);
            fontSprites[2].drawString(g, msg, DisplayConstants.gameWidth - 10, qy, Graphics.TOP | Graphics.RIGHT);
        } else {
            fontSprites[0].drawString(g, releaseChunk(105), 10, qy, Graphics.TOP | Graphics.LEFT);
            fontSprites[0].drawString(g, msg, DisplayConstants.gameWidth - 10, qy, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Same layout as drawHeaderAt, with the left string taken from labelId.
     */
    private static void drawHeader(Graphics g, int qy, int labelId, String msg) {
        if (languageId == 10) {
            fontSprites[2].drawString(g, releaseChunk(labelId), 10, qy, Graphics.TOP | Graphics.LEFT);
            fontSprites[2].drawString(g, msg, DisplayConstants.gameWidth - 10, qy, Graphics.TOP | Graphics.RIGHT);
        } else {
            fontSprites[0].drawString(g, releaseChunk(labelId), 10, qy, Graphics.TOP | Graphics.LEFT);
            fontSprites[0].drawString(g, msg, DisplayConstants.gameWidth - 10, qy, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * The low byte of cellValue is the piece kind; higher single bits choose overlay variants.
     * Blocked cells draw a last or first frame, chosen by settled, instead of animating.
     */
    private static void drawBubbleCell(Graphics g, int cell, int cellValue, int vh, int vv, boolean animate) {
        int settled;

        if (cellBlocked[cell] != 0
                && tileOffsetX[cell] == cellTargetX[cell]
                && tileOffsetY[cell] == cellTargetY[cell]) {
            settled = 1;
        } else {
            settled = 0;
        }

        // Bit 2048 of the cell type, kind value 26 and bit 0x80000 each hide the cell entirely.
        if ((cellTypes3[cell] & 2048) != 0 || cellValue == 26 || (cellValue & 0x80000) != 0) {
            return;
        }

        boolean drawBubble = false;
        int spriteIndex = -1;
        int cellKind = cellValue & 0xFF;
        // animFrame3 % 4 < 2 holds for half of every four steps, which makes matching cells blink.
        if (gameMode4 == 14 && cellKind == lastCol && animFrame3 % 4 < 2) {
            cellKind = lastRow;
        }
        switch (cellKind) {
            case 31:
                sprites[20].drawFrameAt(g, 0, vh, vv, 0, 0, 0);
                break;

            case 32:
                sprites[33].drawFrameAt(g, 15, vh, vv, 0, 0, 0);
                break;

            // Kind 22 draws its base frame and then falls through to the shared bubble handling
            // for kinds 23 and 24.
            case 22:
                sprites[35].drawFrameAt(g, 0, vh, vv, 0, 0, 0);
                // falls through
            case 23:
            case 24:
                drawBubble = true;
                // The difference is the modifier bits alone. Only one of the single bits listed
                // picks a sprite; any other combination goes to the default case.
                switch (cellValue - cellKind) {
                    case 4096:
                        spriteIndex = 36;
                        break;
                    case 8192:
                        spriteIndex = 38;
                        break;
                    case 16384:
                        spriteIndex = 39;
                        break;
                    case 32768:
                        spriteIndex = 40;
                        break;
                    case 65536:
                        spriteIndex = 34;
                        break;
                    case 131072:
                        spriteIndex = 35;
                        break;
                    case 262144:
                        spriteIndex = 37;
                        break;
                    default:
                        if (cellKind == 22) {
                            spriteIndex = 35;
                        } else {
                            spriteIndex = 27;
                            drawBubble = false;
                        }
                        break;
                }

                // Unblocked pieces are layered as animation 1 of sprites[15], the base, the piece,
                // then animation 0 on top. The phase adds cell << 4 so that neighbors are out of
                // step: totalElapsed 800 in cell 3 gives 10 + 48, taken modulo the frame count.
                if (gameMode4 != 7 && cellBlocked[cell] == 0) {
                    sprites[15].drawFrameTransformed(
                            g,
                            1,
                            (totalElapsed / 80 + (cell << 4))
                            % sprites[15].getFrameFlag(1), vh, vv,
                            0, 0, 0);
                    sprites[43].drawFrameAt(g, 0, vh, vv, 0, 0, 0);
                    sprites[spriteIndex].drawFrameAt(g, 0, vh, vv, 0, 0, 0);
                    sprites[15].drawFrameTransformed(
                            g,
                            0,
                            (totalElapsed / 80 + (cell << 4))
                            % sprites[15].getFrameFlag(0), vh, vv,
                            0, 0, 0);
                } else {
                    // Settled pieces show their last frame, others frame 0; a settled sprite is
                    // then reset to frame 0 for its next use.
                    if (settled != 0) {
                        sprites[43].drawFrameAt(g, sprites[43].getFlagCount() - 1, vh, vv, 0, 0, 0);
                        sprites[spriteIndex].drawFrameAt(g, sprites[spriteIndex].getFlagCount() - 1, vh, vv, 0, 0, 0);
                    }
                    if (settled == 0) {
                        sprites[43].drawFrameAt(g, 0, vh, vv, 0, 0, 0);
                        sprites[spriteIndex].drawFrameAt(g, 0, vh, vv, 0, 0, 0);
                    }
                    if (settled != 0) {
                        sprites[spriteIndex].setFrame(0);
                    }
                }
                break;
            case 28:
                drawBubble = true;
                spriteIndex = 33;
                break;
            case 29:
                drawBubble = true;
                spriteIndex = 41;
                break;
            default:
                // Kinds 0 to 5 map to sprites 27 to 32. Kinds 128 to 133 draw the same sprites
                // once, without bubble handling.
                if (cellKind >= 0 && cellKind < 6) {
                    drawBubble = true;
                    spriteIndex = cellKind + 27;
                } else if (cellKind >= 128 && cellKind < 134) {
                    cellKind += -128;
                    sprites[cellKind + 27].drawFrameAt(g, 0, vh, vv, 0, 0, 0);
                } else if (cellKind != 25
                        && cellKind != 22
                        && cellKind != 23
                        && cellKind != 24
                        && cellKind != 28
                        && cellKind != 29) {
                    g.setColor(16711680);
                    g.fillRect(vh - 11, vv - 11, 22, 22);

                    fontSprites[0].drawString(g,
                            "" + cellKind, vh, vv,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
        }

        if (drawBubble) {
            if (animate && gameMode4 != 47 && gameMode4 != 48
                    && gameMode4 != 49
                    && cellBlocked[cell] == 0) {
                int row = cell / 8;
                // Only the cursor cell uses cursorSprite2. Its source is switched only when it
                // differs, so a running sequence is not restarted each frame.
                if (cursorCol == (cell & 7) && cursorRow == row) {
                    if (cursorSprite2.mapSource != sprites[spriteIndex]) {
                        cursorSprite2.setSource(sprites[spriteIndex]);
                    }

                    cursorSprite2.offsetX = vh;
                    cursorSprite2.offsetY = vv;

                    // A new sequence starts only when idle: cell types 0, 1 and 3 play sequence 5,
                    // and types 2 and 4 play sequence 7.
                    if (cursorSprite2.sequence == -1) {
                        bonusArmed = getCellType(cell);
                        if (bonusArmed == 0 || bonusArmed == 1) {
                            cursorSprite2.setSequence(5, 1);
                        } else if (bonusArmed == 4) {
                            cursorSprite2.setSequence(7, 1);
                        } else if (bonusArmed == 3) {
                            cursorSprite2.setSequence(5, 1);
                        } else if (bonusArmed == 2) {
                            cursorSprite2.setSequence(7, 1);
                        }
                    }
                } else if ((bonusArmed == 0 || bonusArmed == 1) && gameMode4 == 1 || gameMode4 == 8) {
                    // Frames come from elapsed ticks and cycle through 32, then are held at 16 for
                    // the second half. At 20 fps, animTick 1200 gives 24, which is shown as 16.
                    int frame = (animTick / (1000 / GameConfig.fps)) % 32;

                    if (frame > 16) {
                        frame = 16;
                    }
                    sprites[spriteIndex].drawFrameTransformed(g, 1, frame, vh, vv, 0, 0, 0);
                }
            } else {

                if (settled != 0) {
                    if (spriteIndex < 27 || spriteIndex >= 33) {
                        sprites[spriteIndex].drawFrameAt(g, sprites[spriteIndex].getFlagCount() - 1, vh, vv, 0, 0, 0);
                    } else {
                        // Sprites 27 to 32 settle on frame 13 rather than their last frame.
                        sprites[spriteIndex].drawFrameAt(g, 13, vh, vv, 0, 0, 0);
                    }
                }
                if (settled == 0) {
                    sprites[spriteIndex].drawFrameAt(g, 0, vh, vv, 0, 0, 0);
                }

                if (settled != 0) {
                    sprites[spriteIndex].setFrame(0);
                }
            }
        }

        // Bit 4194304 adds the sprites[21] overlay on top of any kind.
        if ((cellValue & 4194304) != 0) {
            sprites[21].drawFrameAt(g, 0, vh, vv, 0, 0, 0);
        }

        if (cellBadge[cell] > 0 && cellKind < 6) {
            // The badge id is spread into color channels by multiplying. cellBadge 3 gives badge
            // 2, with red 142, blue 46 and green 62.
            int badge = cellBadge[cell] - 1;
            int red = badge * 71 & 255;
            int blue = badge * 151 & 255;
            int green = badge * 31 & 255;
            int color = blue | green << 8 | red << 16;

            // The outer rectangle halves red and blue and quarters green to get a darker border.
            g.setColor((color & 0xFF00FF) >> 1 & 0xFF00FF | (color & 0xFF00) >> 2 & 0xFF00);
            g.drawRect(vh + 1 - 15, vv + 1 - 15, 28, 28);
            // ORing 0x010101, then 0x100010 and 0x500 per channel, raises each channel's lowest
            // bits so the inner border stays visible.
            color |= 65793;
            g.setColor((color & 0xFF00FF | 1048592) & 0xFF00FF
                    | (color & 0xFF00 | 1280) & 0xFF00);
            g.drawRect(vh + 2 - 15, vv + 2 - 15, 26, 26);
        }

        if (cellCount3[cell] > 0) {
            fontSprites[0].drawString(g,
                    "" + cellCount3[cell], vh, vv,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Fills one 30x30 checkerboard square, then draws decorations for neighboring groups inside
     * that square's clip, then darkens cells held by slots.
     */
    private static void drawCell(Graphics g, int cell, int vOffsetX, int vOffsetY, boolean foreground) {
        int row = cell / 8;
        // The parity (row % 2 + cell) % 2 alternates each row: cell 9, in row 1, gives (1 + 9) % 2
        // = 0.
        g.setColor(boardLayout[itemTypes[boardStyle]][(row % 2 + cell) % 2]);
        g.fillRect(vOffsetX, vOffsetY, 30, 30);
        int clipRow = cell / 8;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Clipping to this cell's square trims decorations that reach in from neighboring cells.
        g.setClip(originX + colOffsets2[cell & 7], originY
                + rowOffsets[clipRow], 30, 30);

        int drawnGroups = 0;
        int n = 0;
        SoundMixer cursor = cursorSprite;

        while (n < neighborOffsets.length) {
            int neighbor = neighborOffsets[n] + cell;

            // Neighbors outside the grid, and neighbors in the same group as this cell, are
            // skipped; only the cell itself or a different group is drawn.
            if (!isInRange(neighbor) || neighbor != cell && cellGroup[neighbor] == cellGroup[cell]) {
                n++;
            } else {

                int vOffsetThisX = originX + colOffsets2[neighbor & 7] + 15;
                int vOffsetThisY = originY + rowOffsets[neighbor / 8] + 15;
                byte cellGroupIdx = cellGroup[neighbor];
                // each group is drawn once per cell
                if (cellGroupIdx != 0 && (drawnGroups & 1 << cellGroupIdx - 1) == 0) {
                    drawnGroups |= 1 << cellGroupIdx - 1;
                    if ((groupFlags[cellGroupIdx] & 512) != 0) {
                        drawTile(g, neighbor, vOffsetThisX, vOffsetThisY);
                    } else {
                        int linkedGroup;
                        if (cellLink[neighbor] != -1) {
                            linkedGroup = cellGroup[cellLink[neighbor]] & 63;
                        } else {
                            linkedGroup = cellGroupIdx & 63;
                        }
                        // In the background pass, groups with low-six-bit flags draw the cursor
                        // sprite, at the linked group's anchor when that group has the flags. Its
                        // offsets are restored so the shared sprite is not moved. In the
                        // foreground pass, other groups draw their anchor frame instead.
                        if ((groupFlags[cellGroupIdx & 63] & 63) != 0 || (groupFlags[linkedGroup] & 63) != 0) {
                            if (!foreground) {
                                if ((groupFlags[linkedGroup] & 63) != 0) {
                                    int savedX = cursor.offsetX;
                                    int savedY = cursor.offsetY;
                                    cursor.offsetX = cellColX[linkedGroup];
                                    cursor.offsetY = cellColY[linkedGroup];
                                    cursorSprite.draw();
                                    cursor.offsetX = savedX;
                                    cursor.offsetY = savedY;
                                } else {
                                    cursorSprite.draw();
                                }
                            }
                        } else if (foreground) {
                            sprites[22].drawFrameAt(g, anchorX[cellGroupIdx & 63], cellColX[cellGroupIdx & 63], cellColY[cellGroupIdx & 63], 0, 0, 0);
                        }
                    }
                }
                n++;
            }
        }

        // The clip is restored before the slot overlay, which is drawn 2 pixels inside the square.
        g.setClip(clipX, clipY, clipW, clipH);
        if (fullscreen) {
            for (int slot = 0; slot < 5; slot++) {
                if (slotIds[slot] != cell || slotState[slot] <= 0) {
                    continue;
                }
                Graphics target;
                if (foreground) {
                    target = mainGraphics;
                } else {
                    target = backGraphics2;
                }
                target.setColor(-15132316);
                target.fillRect(vOffsetX + 2, vOffsetY + 2, 26, 26);
            }
        }
    }

    /**
     * Draws a message box with flags 0.
     */
    private static void drawMessage(Graphics g, int messageY, int messageHeight, boolean hasTitle, String title) {
        drawMessageBox(g, messageY, messageHeight, hasTitle, title, 0);
    }

    /**
     * Passes the flag word, such as helpMargin, through unchanged to drawMessageBox.
     */
    private static void drawMessageWithFlags(Graphics g, int messageY, int messageHeight, boolean hasTitle, String title, int flags) {
        drawMessageBox(g, messageY, messageHeight, hasTitle, title, flags);
    }
}
