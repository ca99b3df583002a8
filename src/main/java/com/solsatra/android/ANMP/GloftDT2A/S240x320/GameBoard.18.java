/*
 * Runs the game's step-by-step loading sequence and then draws several screens from shared static
 * state. The loading step opens archives and builds sprite sets, fonts, language text and sounds,
 * and it must run before any drawing method, because it creates sprites, fontSprites,
 * backgroundImage and mainGraphics. renderLayers draws a list of entries as filled squares, lines,
 * sprite frames and small crosses, in two passes over one off-screen pixel field. pickNeighbor
 * moves the board cursor through two per-cell link tables, relative to the cursor that
 * setViewOffset stores. playSound decides per channel, by priority and by a repeat guard counted
 * in frames, whether a new sound replaces the current one.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Date;

import javax.microedition.androidwrapper.y;
import javax.microedition.androidwrapper.z;

public final class GameBoard extends GameEngine {

    private static int frameCounter3;
    private static z backgroundImage;
    private static y mainGraphics;
    private static y backGraphics2;
    private static int cellCount;
    private static int animFrame3;
    private static int eventTimer;
    private static int frameY;
    private static int frameHeight;
    private static int introDelay;
    private static int entryCount;
    private static AudioMixer[] actors;
    private static AudioMixer hudBackground;
    private static AudioMixer cursor;
    private static int cursorCol;
    private static int gameMode4;
    private static int animFrame4;
    private static int cursorRow;
    private static int cellsCleared;
    private static int focusCell;
    private static int menuRowCount;
    private static int rankResult;
    private static Date lastDate;
    private static int touchState;
    private static boolean hasMenu;
    private static byte[] soundLoadFlags;
    private static boolean showOverlay;
    /**
     * Step 1 of loading sets this nonzero, and any nonzero value makes drawHighScores rebuild its
     * cached image once and then clear it.
     */
    private static int effectPending;
    private static BitmapFont2[] fontSprites;
    private static BitmapFont2[] fontSpritesAlt;
    private static BitmapFont2[] backupPieces;
    private static BitmapFont fontCN;
    private static BitmapFont fontCNSmall;
    private static BitmapFont2[] sprites;
    private static short[][][] collisionMap = null;
    private static int extraState;
    private static int gridHeight;
    private static int halfGridWidth;
    private static boolean[] itemVisible;
    private static long startTime3;
    private static int animStep;
    private static int startRound;
    private static int[][] layerTable;
    private static AudioMixer floatingText;
    private static int languageId;
    private static boolean adsReady;
    private static boolean[] itemLoaded;
    private static int loadProgress;
    /**
     * Each row is one drawable entry. Index 0 holds flags: the low 4 bits pick the shape (0 to 3),
     * 32 adds a shadow, 64 fades the colour, 128 blends into fieldBuffer, and 512 sends the entry
     * to the second pass. Indices 1 and 2 hold x and y with 8 fraction bits, 14 holds the colour
     * and 15 the target colour or sprite index.
     */
    private static int[][] entries;
    /**
     * A pixel field gameWidth pixels wide. Entries with flag 128 blend into it, and the unclipped
     * pass of renderLayers clears and draws it in half-width bands.
     */
    private static int[] fieldBuffer;
    /**
     * Two flags per band: an even index covers the left half-width and the following odd index the
     * right half, so 40 flags cover 20 bands.
     */
    private static byte[] dirtyFlags;
    /**
     * One slot per 8x8 pixel cell of the screen. A slot is stamped with GameEngine.stateTime when
     * a sprite entry draws there, so a cell gets at most one sprite per stateTime value.
     */
    private static int[] pixelBuffer;
    private static BitmapFont2[] dialogLayers;
    /**
     * Indexed by cell number col + row * 8. It holds one candidate next cell, whose column is
     * value & 7 and whose row is value / 8. pickNeighbor weighs it against cellNeighbors.
     */
    private static byte[] cellLink;
    private static byte[] cellNeighbors;
    private static byte[] anchorY;
    private static int[] cellColX;
    private static int[] cellColY;
    private static AudioMixer isRetreating;
    private static AudioMixer[] animalSprites;
    private static Date[] dates;
    private static int[] recordScores;
    private static int[] animalKinds;
    private static int clickState;
    private static long renderTime;
    private static boolean assetsReady;
    private static boolean adRewardA;
    private static boolean soundOn2;
    /**
     * The sound id last started on each channel, read by playSound for the priority and repeat
     * checks.
     */
    private static int[] soundChannelSounds;
    /**
     * The frameCounter3 value when playSound last started a sound. A new sound passes the repeat
     * guard once frameCounter3 is more than 3 frames past it.
     */
    private static int lastSoundFrame;
    /**
     * Per-sound priority. A busy channel refuses a new sound whose value is larger than that of
     * the sound it is playing.
     */
    private static int[] soundPriorities;
    private static boolean[] soundLooping;
    private static boolean[] soundAllowedFlags;
    private static int[] fontTableA;
    private static int[] fontTableB;
    static String hudText;
    private static String languageFile;

    /**
     * Draws the HUD from layer 33: the layer, floatingText, a message box and two labels, then the
     * menu items. The box top is the first setColorRgb value, and its height is the sum of the
     * next two minus that top. The second label's chunk is offset by cellCount, so a cellCount of
     * 2 picks chunk 250.
     */
    private static void drawHud(y g) {
        drawLayers(33, false, 0, 0);
        floatingText.draw();
        short a2 = setColorRgb(33, 2, 3);
        int b2 = setColorRgb(33, 3, 3) + setColorRgb(33, 3, 6) - a2;
        drawMessageWithFlags(g, a2, b2, false, null, 1);
        drawLabel(releaseChunk(137), 33, 2, false);
        drawLabel(releaseChunk(cellCount + 248), 33, 3, false);
        drawMenuItems();
    }

    /**
     * Called with false for the main pass: it clears dirty bands of fieldBuffer, draws every entry
     * without flag 512 and then pushes the dirty bands to backGraphics2. Called with true, it
     * draws only flag-512 entries. Each of those is bracketed by a backGraphics2.d call with the
     * entry's values 10, 11, 3 and 4 and a call with the full game size afterwards.
     */
    private static void renderLayers(boolean clippedOnly) {
        if (!clippedOnly) {
            // In the main pass renderTime first holds the start timestamp, and the last line turns
            // it into elapsed milliseconds.
            renderTime = System.currentTimeMillis();
            for (int band = 0; band < 20; band++) {
                // An even flag clears the left halfGridWidth pixels of each of gridHeight rows,
                // and an odd flag the span to its right. Each flag is reset once its span is
                // cleared.
                if (dirtyFlags[band << 1] != 0) {
                    for (int row = 0; row < gridHeight; row++) {
                        int rowStart = DisplayConstants.gameWidth * row + 0;
                        for (int pos = rowStart; pos < rowStart + halfGridWidth; pos++) {
                            fieldBuffer[pos] = 0;
                        }
                    }
                    dirtyFlags[band << 1] = 0;
                }
                if (dirtyFlags[(band << 1) + 1] != 0) {
                    for (int row = 0; row < gridHeight; row++) {
                        int rowStart = (DisplayConstants.gameWidth * row) + 0 + halfGridWidth;
                        for (int pos = rowStart; pos < rowStart + halfGridWidth; pos++) {
                            fieldBuffer[pos] = 0;
                        }
                    }
                    dirtyFlags[(band << 1) + 1] = 0;
                }
            }
        }
        for (int entry = 0; entry < entryCount; entry++) {
            int flags = entries[entry][0];
            // This test routes each entry to exactly one pass: flag-512 entries are skipped in the
            // main pass and all others in the clipped pass.
            if ((flags & 512) != 0) {
                if (!clippedOnly) {
                    continue;
                }
                backGraphics2.d(entries[entry][10], entries[entry][11], entries[entry][3], entries[entry][4]);
            } else if (clippedOnly) {
                continue;
            }
            int color = entries[entry][14];
            int targetColor = entries[entry][15];
            switch (flags & 15) {
                case 0:
                    int size = entries[entry][16];
                    if ((flags & 32) != 0) {
                        if ((flags & 128) == 0) {
                            // Halves each channel separately, so no bit spills into the next
                            // channel: 0xFF8040 becomes 0x7F4020. The shadow is that half-bright
                            // colour, drawn one pixel down and to the right of the square.
                            backGraphics2.a(((((color & 65280) >> 1) & 65280) + (((color & 16711935) >> 1) & 16711935)) | (-16777216));
                            backGraphics2.c((entries[entry][1] >> 8) + 1, (entries[entry][2] >> 8) + 1, size, size);
                        } else {
                            // Flag 128 draws into fieldBuffer through the blending routine instead
                            // of backGraphics2, with the alpha byte forced on by ORing -16777216.
                            BitmapFont2.fillRectBlend(fieldBuffer, DisplayConstants.gameWidth, DisplayConstants.gameHeight, 2, (entries[entry][1] >> 8) + 1, (entries[entry][2] >> 8) + 1, size, size, ((((color & 65280) >> 1) & 65280) + (((color & 16711935) >> 1) & 16711935)) | (-16777216));
                        }
                    }
                    if ((flags & 128) == 0) {
                        backGraphics2.a(entries[entry][14]);
                        backGraphics2.c(entries[entry][1] >> 8, entries[entry][2] >> 8, size, size);
                        break;
                    } else {
                        BitmapFont2.fillRectBlend(fieldBuffer, DisplayConstants.gameWidth, DisplayConstants.gameHeight, 2, entries[entry][1] >> 8, entries[entry][2] >> 8, size, size, (-16777216) | entries[entry][14]);
                        break;
                    }
                case 1:
                    if ((flags & 128) == 0) {
                        backGraphics2.a(entries[entry][14]);
                        backGraphics2.a(entries[entry][1] >> 8, entries[entry][2] >> 8, entries[entry][3] >> 8, entries[entry][4] >> 8);
                        break;
                    } else {
                        BitmapFont2.drawLineBlend(fieldBuffer, DisplayConstants.gameWidth, DisplayConstants.gameHeight, 2, entries[entry][1] >> 8, entries[entry][2] >> 8, entries[entry][3] >> 8, entries[entry][4] >> 8, (-16777216) | entries[entry][14]);
                        break;
                    }
                case 2:
                    // Shifting by 11 is the 8 fraction bits plus a divide by 8, so a position
                    // becomes an 8x8 cell index with gameWidth/8 cells per row. Out-of-range
                    // indices are clamped to the first or last slot, so off-screen sprites share
                    // edge slots.
                    int cell = (entries[entry][1] >> 11) + ((entries[entry][2] >> 11) * (DisplayConstants.gameWidth >> 3));
                    if (cell < pixelBuffer.length) {
                        if (cell < 0) {
                            cell = 0;
                        }
                    } else {
                        cell = pixelBuffer.length - 1;
                    }
                    if (pixelBuffer[cell] != GameEngine.stateTime) {
                        pixelBuffer[cell] = GameEngine.stateTime;
                        BitmapFont2 aspritedata;
                        // Flag-512 entries take their sprite straight from sprites. Others take it
                        // from dialogLayers, which first has the entry's colour set as its
                        // palette.
                        if ((entries[entry][0] & 512) != 0) {
                            aspritedata = sprites[entries[entry][15]];
                        } else {
                            aspritedata = dialogLayers[entries[entry][15]];
                            aspritedata.setPalette(entries[entry][14]);
                        }
                        aspritedata.paintFrame(backGraphics2, entries[entry][16], entries[entry][17], entries[entry][1] >> 8, entries[entry][2] >> 8, 0, 0, 0);
                        break;
                    }
                    // this cell was already drawn during the current frame
                    continue;
                case 3:
                    // Shape 3 is a plus sign made of a 3x1 and a 1x3 rectangle. Its optional
                    // shadow uses the half-bright colour, one pixel further right and down.
                    if ((flags & 32) != 0) {
                        backGraphics2.a(((((color & 65280) >> 1) & 65280) + (((color & 16711935) >> 1) & 16711935)));
                        backGraphics2.c((entries[entry][1] >> 8) + 1, (entries[entry][2] >> 8) + 2, 3, 1);
                        backGraphics2.c((entries[entry][1] >> 8) + 2, (entries[entry][2] >> 8) + 1, 1, 3);
                    }
                    backGraphics2.a(entries[entry][14]);
                    backGraphics2.c(entries[entry][1] >> 8, (entries[entry][2] >> 8) + 1, 3, 1);
                    backGraphics2.c((entries[entry][1] >> 8) + 1, entries[entry][2] >> 8, 1, 3);
                    break;
            }
            if ((flags & 512) != 0) {
                backGraphics2.d(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
            }
            // fadeStep comes from frameDelta divided by 8, so frameDelta 16 gives 2 and a
            // frameDelta below 8 gives 0, which leaves the colour unchanged.
            int fadeStep = GameEngine.frameDelta >> 3;
            // Each channel becomes (c*64 + t*fadeStep)/(64 + fadeStep), masked back into place.
            // With fadeStep 2, a blue channel going from 0 towards 255 becomes 510/66 = 7. The
            // result keeps only the three colour channels.
            if ((flags & 64) != 0) {
                // blend each color channel towards the target color
                entries[entry][14] = ((((color & 255) << 6) + ((targetColor & 255) * fadeStep)) / (64 + fadeStep)) + ((((((color & 65280) << 6) + ((targetColor & 65280) * fadeStep)) / (64 + fadeStep)) & 65280) + ((((((color & 16711680) << 6) + ((targetColor & 16711680) * fadeStep)) / (64 + fadeStep)) & 16711680)));
            }
        }
        if (!clippedOnly) {
            // band is stepped twice per turn, once by the inner increment and once by the loop, so
            // each turn handles a left/right pair. band 5 gives bandIndex 2 and draws the right
            // half at y = 2 * gridHeight.
            for (int band = 0; band < 40; band++) {
                if (dirtyFlags[band] != 0) {
                    int bandIndex = band >> 1;
                    GameEngine.drawScaledPixels(backGraphics2, DisplayConstants.gameWidth, DisplayConstants.gameHeight, fieldBuffer, DisplayConstants.gameWidth, 0, gridHeight * bandIndex, 0, bandIndex * gridHeight, halfGridWidth, gridHeight, true);
                }
                band++;
                if (dirtyFlags[band] != 0) {
                    int bandIndex = band >> 1;
                    GameEngine.drawScaledPixels(backGraphics2, DisplayConstants.gameWidth, DisplayConstants.gameHeight, fieldBuffer, DisplayConstants.gameWidth, halfGridWidth, gridHeight * bandIndex, halfGridWidth, bandIndex * gridHeight, halfGridWidth, gridHeight, true);
                }
            }
        }
        renderTime = System.currentTimeMillis() - renderTime;
    }

    /**
     * Returns the cell to move to from the given cell. Directions 10 and 11 follow cellLink or
     * cellNeighbors directly. Directions 1 to 4 compare both candidates' column (1, 2) or row (3,
     * 4) with the cursor and return cell unchanged when no rule applies, as do all other direction
     * values.
     */
    private static int pickNeighbor(int cell, int direction) {
        int linkOffset;
        int neighborOffset;

        switch (direction) {
            // Directions 1 and 3 prefer the candidate on the +1 side of the cursor. With cursorCol
            // 3, a link in column 2 (offset -1) and a neighbour in column 3 (offset 0), direction
            // 1 returns the neighbour and direction 2 returns the link.
            case 1:
                linkOffset = (cellLink[cell] & 7) - cursorCol;
                neighborOffset = (cellNeighbors[cell] & 7) - cursorCol;
                if (linkOffset != neighborOffset) {
                    if ((linkOffset == -1 && neighborOffset != -1) || (neighborOffset == 1 && linkOffset != 1)) {
                        cell = cellNeighbors[cell];
                        break;
                    } else if ((neighborOffset == -1 && linkOffset != -1) || (linkOffset == 1 && neighborOffset != 1)) {
                        cell = cellLink[cell];
                        break;
                    }
                }
                break;
            case 2:
                linkOffset = (cellLink[cell] & 7) - cursorCol;
                neighborOffset = (cellNeighbors[cell] & 7) - cursorCol;
                if (linkOffset != neighborOffset) {
                    if ((linkOffset == 1 && neighborOffset != 1) || (neighborOffset == -1 && linkOffset != -1)) {
                        cell = cellNeighbors[cell];
                        break;
                    } else if ((neighborOffset == 1 && linkOffset != 1) || (linkOffset == -1 && neighborOffset != -1)) {
                        cell = cellLink[cell];
                        break;
                    }
                }
                break;
            case 3:
                linkOffset = (cellLink[cell] / 8) - cursorRow;
                neighborOffset = (cellNeighbors[cell] / 8) - cursorRow;
                if (linkOffset != neighborOffset) {
                    if ((linkOffset == -1 && neighborOffset != -1) || (neighborOffset == 1 && linkOffset != 1)) {
                        cell = cellNeighbors[cell];
                        break;
                    } else if ((neighborOffset == -1 && linkOffset != -1) || (linkOffset == 1 && neighborOffset != 1)) {
                        cell = cellLink[cell];
                        break;
                    }
                }
                break;
            case 4:
                linkOffset = (cellLink[cell] / 8) - cursorRow;
                neighborOffset = (cellNeighbors[cell] / 8) - cursorRow;
                if (linkOffset != neighborOffset) {
                    if ((linkOffset == 1 && neighborOffset != 1) || (neighborOffset == -1 && linkOffset != -1)) {
                        cell = cellNeighbors[cell];
                        break;
                    } else if ((neighborOffset == 1 && linkOffset != 1) || (linkOffset == -1 && neighborOffset != -1)) {
                        cell = cellLink[cell];
                        break;
                    }
                }
                break;
            case 10:
                cell = cellLink[cell];
                break;
            case 11:
                cell = cellNeighbors[cell];
                break;
        }
        return cell;
    }

    // Loading state machine: each call performs one step; a "break" repeats the current step.
    private void readUnsignedByte() {
        // loadProgress counts calls only after step 5, which resets it to 0. Step 25 ends the
        // sequence by setting it to -1.
        if (this.eventTimer > 5) {
            this.loadProgress++;
        }
        new StringBuffer().append("UpdateStudioLogo... _gameStateTimer:").append(this.eventTimer).append(" _nCurrentProgress:").append(this.loadProgress).append(" _nItemCount:").append(this.introDelay);
        // Step numbers that have no case here fall to the default branch and return without doing
        // anything.
        switch (this.eventTimer) {
            case 0:
                this.startTime3 = System.currentTimeMillis();
                GameEngine.openArchive("/145");
                return;
            case 1:
                // Creates the 46-slot sprite table and 200 actors, and loads sprite 0 with its
                // first palette cached. Setting effectPending makes the first drawHighScores call
                // rebuild its image.
                sprites = new BitmapFont2[46];
                actors = new AudioMixer[200];
                for (int index = 0; index < 200; index++) {
                    actors[index] = new AudioMixer();
                }
                sprites[0] = new BitmapFont2();
                sprites[0].load(GameEngine.decompressChunk(0), 0);
                sprites[0].buildCacheImages(0, 0, -1, -1);
                sprites[0].setCached(true);
                this.effectPending = -1;
                return;
            case 2:
                GameEngine.flushAssets();
                return;
            case 3:
                // mainGraphics is taken from the new game-sized backgroundImage and filled with
                // colour 0. drawHighScores later builds its cached list through mainGraphics and
                // passes backgroundImage to the screen graphics.
                mainGraphics = (backgroundImage = z.a(DisplayConstants.gameWidth, DisplayConstants.gameHeight)).a();
                mainGraphics.d(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
                mainGraphics.a(0);
                mainGraphics.c(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
                return;
            case 5:
                ++animStep;
                this.loadProgress = 0;
                syncRecordStore(false);
                return;
            case 7:
                animStep++;
                return;
            case 8:
                animStep++;
                return;
            case 11:
                animStep++;
                ItemRenderer.draw(GloftDIT2.instance, GameEngine.instance, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
                return;
            case 16:
                animStep++;
                closeStream();
                // Switches to archive "/1" and loads the layer table in the order listed, then
                // flushes and builds the layer sprites from the loaded data.
                GameEngine.openArchive("/1");
                loadLayer(1, false);
                loadLayer(2, false);
                loadLayer(4, false);
                loadLayer(3, false);
                loadLayer(4, false);
                loadLayer(5, false);
                loadLayer(6, false);
                loadLayer(7, false);
                loadLayer(8, false);
                loadLayer(9, false);
                loadLayer(10, false);
                loadLayer(11, false);
                loadLayer(12, false);
                loadLayer(14, false);
                loadLayer(15, false);
                loadLayer(13, false);
                loadLayer(18, false);
                loadLayer(19, false);
                loadLayer(20, false);
                loadLayer(21, false);
                loadLayer(22, false);
                loadLayer(23, false);
                loadLayer(24, false);
                loadLayer(25, false);
                loadLayer(26, false);
                loadLayer(27, false);
                loadLayer(28, false);
                loadLayer(29, false);
                loadLayer(30, false);
                loadLayer(31, false);
                loadLayer(32, false);
                loadLayer(33, false);
                loadLayer(34, false);
                loadLayer(35, false);
                loadLayer(36, false);
                loadLayer(37, false);
                loadLayer(38, false);
                loadLayer(39, false);
                loadLayer(40, false);
                loadLayer(41, false);
                loadLayer(42, false);
                loadLayer(44, false);
                loadLayer(45, false);
                GameEngine.flushAssets();
                loadLayerSprites(false);
                return;
            case 17:
                animStep++;
                this.hudBackground = new AudioMixer();
                this.cursor = new AudioMixer();
                // Returns to archive "/145" for the remaining sprite loads in steps 17 to 20.
                GameEngine.openArchive("/145");
                sprites[2] = new BitmapFont2();
                sprites[2].load(GameEngine.decompressChunk(2), 0);
                sprites[2].buildCacheImages(0, 0, -1, -1);
                sprites[2].setCached(true);
                return;
            case 18:
                animStep++;
                sprites[3] = new BitmapFont2();
                sprites[3].load(GameEngine.decompressChunk(3), 0);
                sprites[3].buildCacheImages(0, 0, -1, -1);
                sprites[3].buildCacheImages(1, 0, -1, -1);
                sprites[3].setCached(true);
                return;
            case 20:
                animStep++;
                sprites[1] = new BitmapFont2();
                sprites[1].load(GameEngine.decompressChunk(1), 0);
                return;
            case 21:
                animStep++;
                GameEngine.flushAssets();
                return;
            case 22:
                animStep++;
                GameEngine.openArchive("/5");
                // Builds three font slots. fontSprites and backupPieces are created from the same
                // index, and fontSpritesAlt receives the bitmap fonts and char maps inside the
                // try. An exception there only ends that part, and the shared char table and
                // spacing are still applied to the other two sets.
                fontSprites = new BitmapFont2[3];
                fontSpritesAlt = new BitmapFont2[3];
                backupPieces = new BitmapFont2[3];
                new StringBuffer().append("11111111111111 s_gameFonts.length: ").append(fontSprites.length).append(" s_gameFontsCN.laneght: ").append(fontSpritesAlt.length).toString();
                for (int index = 0; index < fontSprites.length; index++) {
                    fontSpritesAlt[index] = new BitmapFont2();
                }
                for (int index = 0; index < fontSprites.length; index++) {
                    fontSprites[index] = createSprite(index, -1, false, false);
                    backupPieces[index] = createSprite(index, -1, false, false);
                    for (int palette = 0; palette < fontSprites[index].paletteCount; palette++) {
                        fontSprites[index].buildCacheImages(palette, 0, -1, -1);
                    }
                    fontSprites[index].setCached(true);
                    fontSprites[index].prepareString("", 0, false);
                }
                try {
                    fontCN = new BitmapFont("/CNFont");
                    new StringBuffer().append("$$$$$$$$$$$$$$$$$$$$$$$$$$$$ LoadFont CN AspFontBM: ").append(fontCN);
                    if (fontCN != null) {
                        new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!!!! s_gameFontsCN[DATA.FONT_SMALL]: ").append(fontSpritesAlt[0]).append(" DATA.FONT_SMALL: ").append(0);
                        if (fontSpritesAlt[0] != null) {
                            fontSpritesAlt[0].setBitmapFont(fontCN);
                        }
                    }
                    new StringBuffer().append("---------$$$$$$$$$$$$$$$$$$$$$$$$$$$$ LoadBitmapFont: ").append(fontSpritesAlt[0]);
                    fontSpritesAlt[1].setBitmapFont(fontCN);
                    fontSpritesAlt[0].setCharMap(fontTableA);
                    fontSpritesAlt[1].setCharMap(fontTableA);
                    fontCNSmall = new BitmapFont("/CNFontSmall");
                    fontSpritesAlt[2].setBitmapFont(fontCNSmall);
                    fontSpritesAlt[2].setCharMap(this.fontTableB);
                } catch (Exception ex) {
                    new StringBuffer().append("22222222222222222222222222 create font CN error: ").append(ex.toString());
                }
                short[] charTable = (short[]) GameEngine.readObjectAt(3);
                fontSprites[0].setCharTable(charTable);
                fontSprites[2].setCharTable(charTable);
                backupPieces[0].setCharTable(charTable);
                backupPieces[2].setCharTable(charTable);
                fontSprites[1].setCharTable(charTable);
                backupPieces[1].setCharTable(charTable);
                fontSprites[0].setSpacing(1);
                fontSprites[2].setSpacing(1);
                backupPieces[0].setSpacing(1);
                backupPieces[2].setSpacing(1);
                fontSprites[1].setSpacing(1);
                backupPieces[1].setSpacing(1);
                GameEngine.flushAssets();
                // A languageId of -1 makes adsReady true, which clears assetsReady and runs
                // detectLanguage before setLanguage uses languageId.
                this.adsReady = this.languageId == -1;
                if (this.adsReady) {
                    assetsReady = false;
                    detectLanguage();
                }
                new StringBuffer().append("=============_nLanguage  ").append(this.languageId).toString();
                setLanguage(this.languageId);
                return;
            case 23:
                this.animStep++;
                // Text must be loaded after setLanguage in step 22, since it reads
                // this.languageFile. The sound bank is loaded next, and introDelay is reset to
                // serve as the sprite index for step 24.
                this.hudText = GloftDIT2.instance.loadText(this.languageFile);
                readUnsignedShort();
                GameEngine.openArchive("/145");
                introDelay = 0;
                return;
            case 24:
                this.animStep++;
                // Loads one of sprites 0 to 7 per call and skips slots already filled by earlier
                // steps. It caches every palette only when itemLoaded is set for that index, and
                // it stays on this step through the break until index 8 is passed.
                if (introDelay < 8) {
                    if (sprites[introDelay] == null) {
                        sprites[introDelay] = new BitmapFont2();
                        sprites[introDelay].load(GameEngine.decompressChunk(introDelay), 0);
                        if (itemLoaded[introDelay]) {
                            for (int palette = 0; palette < sprites[introDelay].paletteCount; palette++) {
                                sprites[introDelay].buildCacheImages(palette, 0, -1, -1);
                            }
                            sprites[introDelay].setCached(true);
                        }
                    }
                    introDelay++;
                    break;
                }
                GameEngine.flushAssets();
                return;
            case 25:
                this.animStep++;
                // Holds on this last step until GameEngine.stateTime reaches 2000, then ends
                // loading and calls mapKey(5).
                if (GameEngine.stateTime >= 2000) {
                    this.loadProgress = -1;
                    mapKey(5);
                    return;
                }
                break;
            default:
                return;
        }
        this.eventTimer--;
    }

    /**
     * Draws the marker for item index from sprites[23] at cellColX/cellColY. anchorY with bit 64
     * cleared selects base frame 2 (value 0) or 6 (value 4), and any other value draws nothing.
     * The frame is one higher when the cursor cell col + row*8 is below its cellLink entry: cursor
     * cell 10 with cellLink[10] = 18 uses frame 3 for value 0.
     */
    private static void seekChunk(int index) {
        int viewPos = cursorCol + (cursorRow << 3);
        int level = anchorY[index] & -65;
        int baseFrame = -1;
        switch (level) {
            case 0:
                baseFrame = 2;
                break;
            case 4:
                baseFrame = 6;
                break;
        }
        if (baseFrame >= 0) {
            int frame = viewPos < cellLink[viewPos] ? baseFrame + 1 : baseFrame;
            BitmapFont2 sprite = sprites[23];
            int x = cellColX[index];
            int y = cellColY[index];
            int frameIndex = frame;
            drawSpriteQueue(sprite, x, y, frameIndex, 1, true, 0, -1, 0, 0);
        }
    }

    private static void playSound(int channel, int id, int playMode) {
        boolean playable = true;
        try {
            // Sound is refused only when both soundOn2 and adRewardA are false, and the outcome is
            // also kept in hasMenu.
            if (!soundOn2 && !adRewardA) {
                playable = false;
            }
            hasMenu = playable;
            if (hasMenu) {
                // A lower priority value wins: if the channel plays a sound of priority 2, a sound
                // of priority 5 is dropped.
                if (AudioMixer.isPlaying(channel) && soundPriorities[soundChannelSounds[channel]] < soundPriorities[id]) {
                    return;
                }
                // The sound plays if its allowed flag is set, or if frameCounter3 is more than 3
                // past lastSoundFrame (frame 14 after a sound at frame 10), or if it is a looping
                // sound different from the channel's current one. It stops the channel before
                // scheduling, so one channel never holds two sounds.
                if (soundAllowedFlags[id] || frameCounter3 - 3 > lastSoundFrame || !(id == soundChannelSounds[channel] || !soundLooping[id])) {
                    new StringBuffer().append("PlaySound - s_globalFrameCounter:").append(frameCounter3);
                    soundChannelSounds[channel] = id;
                    lastSoundFrame = frameCounter3;
                    AudioMixer.stopSound(channel);
                    AudioMixer.scheduleSound(channel, id, playMode, 100, 7);
                    new StringBuffer().append("Dev: Played sound").append(id);
                    return;
                }
                new StringBuffer().append("Sound ").append(id).append(" MULTIPLE - Cancelled!!");
            }
        } catch (Exception ex) {
            new StringBuffer().append("Dev: Exception playing sound ").append(id).append("! - ").append(ex.getMessage()).append("    ").append(ex.toString());
        }
    }

    /**
     * Draws the high-score screen. A pending effect first rebuilds the cached image through
     * mainGraphics, then each call copies that image and overdraws the highlighted row so that it
     * blinks.
     */
    private static void drawHighScores(y graphics) {
        if (effectPending != 0) {
            effectPending = 0;
            drawBackground(mainGraphics);
            drawMessageWithFlags(mainGraphics, frameY, frameHeight, true, releaseChunk(139), 1);
            drawLayers(34, true, 0, 0);
            // Lists up to 5 records and stops at the first score of 0 or less. Row rankResult is
            // left out of the cached image, because it is drawn on every call so it can blink. Row
            // i sits at frameY + frameHeight*(2i+1)/(2*menuRowCount), the middle of row i: frameY
            // 40, frameHeight 200, menuRowCount 6 and i = 1 give 90.
            for (int index = 0; index < 5; index++) {
                if (recordScores[index] <= 0) {
                    break;
                } else if (index != rankResult) {
                    fontSprites[0].drawString(mainGraphics, dates[index] == null ? "ERROR" : new StringBuffer().append(index + 1).append(". ").append(timeAgo(dates[index])).toString(), 20, frameY + (frameHeight * ((index * 2) + 1)) / (menuRowCount * 2), 6);
                    fontSprites[0].drawString(mainGraphics, GameEngine.formatNumber(recordScores[index], 0), DisplayConstants.gameWidth - 20, frameY + (frameHeight * ((index * 2) + 1)) / (menuRowCount * 2), 10);
                }
            }
        }
        graphics.a(backgroundImage, 0, 0, 0);
        // A rankResult of 999 or more shows no highlighted row. 0 to 4 blinks that record, visible
        // in 6 of every 8 values of animFrame3.
        if (rankResult < 999) {
            if (rankResult >= 0 && recordScores[rankResult] > 0) {
                if ((animFrame3 & 7) < 6) {
                    fontSprites[0].drawString(graphics, dates[rankResult] == null ? "ERROR" : new StringBuffer().append(rankResult + 1).append(". ").append(timeAgo(dates[rankResult])).toString(), 20, frameY + (frameHeight * ((rankResult * 2) + 1)) / (menuRowCount * 2), 6);
                    fontSprites[0].drawString(graphics, GameEngine.formatNumber(recordScores[rankResult], 0), DisplayConstants.gameWidth - 20, frameY + (frameHeight * ((rankResult * 2) + 1)) / (menuRowCount * 2), 10);
                }
            }
            // A negative rankResult shows an extra row numbered 6 in slot 5, with lastDate and
            // cellsCleared as its score. It is visible in 10 of every 16 values of animFrame3.
            if (rankResult < 0 && (animFrame3 & 15) < 10) {
                fontSprites[0].drawString(graphics, lastDate == null ? "ERROR" : new StringBuffer().append("6. ").append(timeAgo(lastDate)).toString(), 20, frameY + (11 * frameHeight) / (menuRowCount * 2), 6);
                fontSprites[0].drawString(graphics, GameEngine.formatNumber(cellsCleared, 0), DisplayConstants.gameWidth - 20, frameY + (11 * frameHeight) / (menuRowCount * 2), 10);
            }
        }
        drawMessageWithFlags(graphics, frameY, frameHeight, true, releaseChunk(139), 2);
        showMessage(releaseChunk(10), 20, 75);
        drawMenuItems();
        if (showOverlay) {
            drawTitle(graphics);
        }
    }

    /**
     * Despite its name, this resets animations. When gameMode4 is 1 or force is set, it restarts
     * hudBackground, and it restarts isRetreating and the four animalSprites by kind: kinds 0, 1
     * and 3 get animation 7, and kinds 2 and 4 get animation 9. Only a call without force also
     * clears gameMode4 and animFrame4.
     */
    private static void applySoundSettings(boolean force) {
        if (gameMode4 == 1 || force) {
            if (hudBackground.mapSource != null) {
                hudBackground.setAnimation(3, 1);
            }
            if (isRetreating.mapSource != null) {
                if (focusCell == 0 || focusCell == 1) {
                    isRetreating.setAnimation(7, 1);
                } else if (focusCell == 2) {
                    isRetreating.setAnimation(9, 1);
                } else if (focusCell == 4) {
                    isRetreating.setAnimation(9, 1);
                } else if (focusCell == 3) {
                    isRetreating.setAnimation(7, 1);
                }
            }
            for (int index = 0; index < 4; index++) {
                if (animalSprites[index].sequence != -1) {
                    if (animalKinds[index] == 0 || animalKinds[index] == 1) {
                        animalSprites[index].setAnimation(7, 1);
                    } else if (animalKinds[index] == 2) {
                        animalSprites[index].setAnimation(9, 1);
                    } else if (animalKinds[index] == 4) {
                        animalSprites[index].setAnimation(9, 1);
                    } else if (animalKinds[index] == 3) {
                        animalSprites[index].setAnimation(7, 1);
                    }
                }
            }
            if (!force) {
                gameMode4 = 0;
                animFrame4 = 0;
            }
        }
        // Checked after the reset above, so a mode of 1 that was just cleared cannot trigger it.
        // It reacts only to mode 47.
        if (gameMode4 == 47) {
            touchState = 2;
        }
    }

    /**
     * Loads the sound bank from package "/0" after stopping all sounds. For each of the 33 ids
     * whose itemVisible flag is set, it flags the id in soundLoadFlags when AudioMixer has no
     * sound for it yet, and then calls ensureLoaded.
     */
    private static void readUnsignedShort() {
        GameEngine.openPackage("/0");
        AudioMixer.stopAll();
        try {
            soundLoadFlags = new byte[33];
            AudioMixer.init(33);
            AudioMixer.resetTimeout(100);
            startRound = 0;
            int next = 0;
            while (true) {
                int index = next;
                if (index >= 33) {
                    return;
                }
                // startRound tracks the id being processed. After an exception it holds the id
                // where loading stopped, and the ids after it stay unloaded.
                startRound = index;
                if (itemVisible[index]) {
                    if (!AudioMixer.hasSound(0 + index)) {
                        soundLoadFlags[0 + index] = 1;
                    }
                    ensureLoaded(0 + index);
                }
                next = index + 1;
            }
        } catch (Exception exc) {
            new StringBuffer().append("ERROR initializing sounds, requesting sound ").append(startRound).append(" : ").append(exc.toString()).append("  ").append(exc.getMessage());
        }
    }

    /**
     * Stores the cursor cell that pickNeighbor and seekChunk measure against, and clears
     * clickState.
     */
    private static void setViewOffset(int col, int row) {
        cursorCol = col;
        cursorRow = row;
        clickState = 0;
    }

}
