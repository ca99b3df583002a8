/*
 * Runs one game screen: per-frame updating, resource loading spread over many frames behind a
 * progress bar, capture of key and touch input, and control of an ad banner. In updateLayer, the
 * step argument selects the work: 0 resets state, 1 updates animations and input and then runs one
 * loading task chosen by exitCode, 2 draws, and 3 to 5 flush or reset input. The loading tasks
 * parse little-endian record tables into the linked arrays spriteSlots, spriteDefs, paletteTable,
 * levelGrid and levelFlags, or load SpriteSheets from the archive that is currently open. The key
 * and pointer callbacks only record masks, coordinates and flags, which the update code reads
 * later. All state is static, so every instance shares it.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
  extends GameCanvasBase
{
  /**
   * Per-layer entry tables; for layer 1, index 0 marks an animated entry (1), 5 is the sheet
   * index, 6 the current frame, 7 the animation (negative for none), 12 a finished flag and 13 the
   * elapsed milliseconds.
   */
  private static short[][][] levelData = null;
  private static int screenId;
  private static int screenId2;
  private static int cellStep;
  /**
   * Entry 1 stores the frameCount at which layer 1 was last animated, so repeated step-1 calls in
   * the same frame advance animations only once.
   */
  private static int[] columnTable = null;
  private static SpriteSheet[] spriteSheets = null;
  /**
   * Milliseconds per unit of a frame's duration; a frame whose duration value is 3 stays up for
   * 120 ms.
   */
  private static int frameDelay = 40;
  private static Image backgroundImage;
  private static Image backBuffer;
  private static Graphics canvasGraphics;
  private static Graphics graphics;
  private static String[] strings;
  private static SpriteSheet[] spritePool;
  private static SpriteSheet boardSprite;
  private static SpriteSheet panelTitle;
  private static SpriteSheet panelHelp;
  private static SpriteSheet panelNotice;
  private static AudioMixer spriteA;
  private static AudioMixer leftCursor;
  private static AudioMixer rightCursor;
  private static int lastPanelId;
  private static short[][] spriteSlots;
  private static short[][] paletteTable;
  private static short[][] spriteDefs;
  private static short[][] levelGrid;
  private static short[][] levelFlags;
  private static int boardX;
  private static int boardY;
  private static int[] paletteA;
  private static int[] paletteB;
  private static int[] blurBuffer;
  private static int screenState;
  private static int nextState;
  private static int cursorRow2;
  private static int exitCode;
  private static int frameCounter4;
  /**
   * Marks which spritePool slots get all their palettes preloaded right after they are loaded.
   */
  private static boolean[] flagLoaded;
  private static int pendingIndex;
  private static int layoutIndex;
  private static boolean exitRequested;
  private static boolean isDragging;
  private static int activeEffect;
  private static boolean drawSuspended;
  private static boolean endingLocked;
  private static boolean endingFlag;
  private static int pendingAction;
  private static int releaseButton;
  
  /**
   * Does one phase of screen work chosen by step. Steps 0 to 5 are checked one after another with
   * separate ifs, so each call runs only the branch that matches its step.
   */
  private void updateLayer(int step)
  {
    if (step == 0) {
      resetScreenState(1);
    }
    if (step == 1)
    {
      if (columnTable[1] != frameCount)
      {
        columnTable[1] = frameCount;
        // advance the animated entries of layer 1
        for (int k = 0; k < levelData[1].length; k++) {
          if (levelData[1][k][0] == 1)
          {
            short sheetIndex = levelData[1][k][5];
            SpriteSheet spr = spriteSheets[sheetIndex];
            int frame = levelData[1][k][6];
            short anim = levelData[1][k][7];
            if ((anim >= 0) && (spr != null))
            {
              int elapsed = levelData[1][k][13] + frameTime;
              // Bits 0x600 mark a play-once animation. Clearing them gives the real animation id;
              // for example 0x203 becomes 3. The animation then stops on its last frame and sets
              // the finished flag at index 12 instead of wrapping around.
              if ((anim & 0x600) != 0)
              {
                int baseAnim = anim & 0xFFFFF9FF;
                int frameTotal = spr.getGlyphAdvance(baseAnim);
                if (frame < frameTotal - 1)
                {
                  // A frame advances once the time accumulated since the last advance reaches that
                  // frame's duration times frameDelay. Elapsed time is reset to 0 rather than
                  // carried over, so any extra time is dropped.
                  if (elapsed >= spr.getGlyphFlags(baseAnim, frame) * frameDelay)
                  {
                    elapsed = 0;
                    frame++;
                    levelData[1][k][6] = ((short)(frame % frameTotal));
                  }
                }
                else
                {
                  // The entry stays on the last frame and is flagged finished. Its elapsed time
                  // keeps growing until it is cast back to a short.
                  levelData[1][k][12] = 1;
                }
              }
              else
              {
                // Looping animation: the frame index wraps with modulo, so after frame
                // frameTotal-1 it goes back to 0.
                int frameTotal = spr.getGlyphAdvance(anim);
                if (elapsed >= spr.getGlyphFlags(anim, frame) * frameDelay)
                {
                  elapsed = 0;
                  frame++;
                  levelData[1][k][6] = ((short)(frame % frameTotal));
                }
              }
              // Saved as a short, so elapsed time above 32767 ms would wrap negative.
              levelData[1][k][13] = ((short)elapsed);
            }
          }
        }
      }
      updateInput();
      clearHints();
      // Counts completed loading steps; the progress bar in step 2 scales it against 63.
      loadProgress++;
      switch (exitCode)
      {
      case 12: 
      {
        // Record table: each record is an 8-byte header of four little-endian shorts with the type
        // first, then a count short, then that many payload shorts.
        setArchive("/2");
        byte[] recordData = loadBytes(0);
        int sectionCount = 0;
        int entryCount = 0;
        int paletteCount = 0;
        int recordCount = 0;
        // each record: type at byte 0, payload length at byte 8, then the payload shorts
        for (int pos = 0; pos < recordData.length; pos += 8, pos += readShortLE(recordData, pos) + 1 << 1)
        {
          recordCount++;
          switch (readShortLE(recordData, pos))
          {
          case 2: 
            sectionCount++;
            break;
          case 3: 
          case 4: 
            paletteCount++;
            break;
          case 5: 
          case 6: 
          case 7: 
            entryCount++;
            break;
          }
        }
        spriteSlots = null;
        paletteTable = null;
        spriteDefs = null;
        spriteSlots = new short[sectionCount][];
        paletteTable = new short[paletteCount][];
        spriteDefs = new short[entryCount][];
        int entryIndex = 0;
        int paletteIndex = 0;
        int offset = 0;
        int sectionIndex = 0;
        int slot = 0;
        for (int r = 0; r < recordCount; r++)
        {
          // The same record viewed as shorts: 4 header shorts, 1 count short and count payload
          // shorts, giving count+5. With count 3 that is 8 shorts, matching the byte stride of the
          // first pass.
          int size = readShortLE(recordData, offset + 8) + 5;
          short[] record = new short[size];
          for (int j = 0; j < size; j++)
          {
            record[j] = readShortLE(recordData, offset);
            offset += 2;
          }
          switch (record[0])
          {
          // Type 2 opens a section. Slots 3 to 12 are set to -1 and later filled, in order, with
          // the indices of the spriteDefs entries that follow. A payload longer than 3 shorts has
          // its later values replaced by those -1 markers.
          case 2: 
          {
            short count = record[4];
            spriteSlots[sectionIndex] = new short[21];
            for (int j = 0; j < count; j++) {
              spriteSlots[sectionIndex][j] = record[(j + 4 + 1)];
            }
            for (int j = 0; j < 10; j++) {
              spriteSlots[sectionIndex][(j + 3)] = -1;
            }
            sectionIndex++;
            slot = 0;
            break;
          }
          // Types 3 and 4 are palette records attached to the most recent sprite entry through its
          // index 14. One must follow a type 5, 6 or 7 record, or entryIndex-1 is -1 and the array
          // access throws.
          case 3: 
          {
            short count = record[4];
            paletteTable[paletteIndex] = new short[8];
            paletteTable[paletteIndex][0] = 0;
            for (int j = 0; j < count; j++) {
              paletteTable[paletteIndex][(j + 1)] = record[(j + 4 + 1)];
            }
            spriteDefs[(entryIndex - 1)][14] = ((short)paletteIndex);
            paletteIndex++;
            break;
          }
          case 4: 
          {
            short count = record[4];
            paletteTable[paletteIndex] = new short[7];
            paletteTable[paletteIndex][0] = 1;
            for (int j = 0; j < count; j++) {
              paletteTable[paletteIndex][(j + 1)] = record[(j + 4 + 1)];
            }
            spriteDefs[(entryIndex - 1)][14] = ((short)paletteIndex);
            paletteIndex++;
            break;
          }
          // Types 5, 6 and 7 are sprite entries whose kind (0, 1 or 2) goes in index 0 and whose
          // payload starts at index 1. Each is appended to the current section's slot list, so a
          // type 2 record must come before them.
          case 5: 
          {
            short count = record[4];
            spriteDefs[entryIndex] = new short[15];
            spriteDefs[entryIndex][0] = 0;
            for (int j = 0; j < count; j++) {
              spriteDefs[entryIndex][(j + 1)] = record[(j + 4 + 1)];
            }
            // slot is reset to 0 at each new section, so the entries of a section fill indices 3,
            // 4, 5 and so on. The row holds 21 shorts, so one section takes at most 18 entries.
            spriteSlots[(sectionIndex - 1)][(slot + 3)] = ((short)entryIndex);
            slot++;
            entryIndex++;
            break;
          }
          case 6: 
          {
            short count = record[4];
            spriteDefs[entryIndex] = new short[15];
            spriteDefs[entryIndex][0] = 1;
            for (int j = 0; j < count; j++) {
              spriteDefs[entryIndex][(j + 1)] = record[(j + 4 + 1)];
            }
            spriteSlots[(sectionIndex - 1)][(slot + 3)] = ((short)entryIndex);
            slot++;
            entryIndex++;
            break;
          }
          case 7: 
          {
            short count = record[4];
            spriteDefs[entryIndex] = new short[15];
            spriteDefs[entryIndex][0] = 2;
            for (int j = 0; j < count; j++) {
              spriteDefs[entryIndex][(j + 1)] = record[(j + 4 + 1)];
            }
            spriteSlots[(sectionIndex - 1)][(slot + 3)] = ((short)entryIndex);
            slot++;
            entryIndex++;
            break;
          }
          }
        }
        releaseStream();
        break;
      }
      case 13: 
      {
        setArchive("/151");
        // Loads two sheets into channels, decoding every palette up front; clearCaches runs only
        // after all palettes have been preloaded.
        for (int k = 0; k < 2; k++)
        {
          channels[k] = new SpriteSheet();
          channels[k].load(loadBytes(k), 0);
          for (int n = 0; n < channels[k].paletteCount; n++) {
            channels[k].preload(n, 0, -1, -1);
          }
          channels[k].clearCaches(true);
        }
        releaseStream();
        setArchive("/3");
        
        byte[] boardData = loadBytes(0);
        // Centres the grid of 60-pixel cells on a 480-wide screen and around y = 478. With 6
        // columns, boardX = 240 - 180 = 60.
        boardX = 240 - gridCols * 60 / 2;
        boardY = 478 - gridRows * 60 / 2;
        int cellCount = 0;
        int rowCount = 0;
        int recordCount = 0;
        for (int pos = 0; pos < boardData.length; pos += 8, pos += readShortLE(boardData, pos) + 1 << 1)
        {
          recordCount++;
          switch (readShortLE(boardData, pos))
          {
          case 1: 
          case 2: 
            cellCount++;
            break;
          case 3: 
            rowCount++;
            break;
          }
        }
        levelGrid = null;
        levelFlags = null;
        int rowIndex = 0;
        // Index of the last row record, kept for code that walks the rows.
        lastSectionIndex = rowCount - 1;
        levelGrid = new short[rowCount][];
        levelFlags = new short[cellCount][];
        int slot = 0;
        int offset = 0;
        int cellIndex = 0;
        for (int r = 0; r < recordCount; r++)
        {
          int size = readShortLE(boardData, offset + 8) + 5;
          short[] record = new short[size];
          for (int j = 0; j < size; j++)
          {
            record[j] = readShortLE(boardData, offset);
            offset += 2;
          }
          switch (record[0])
          {
          // Type 3 starts a grid row. Its first two payload values are kept, and indices 2 to 9
          // are set to -1, then filled with the indices of the cell records that follow, so a row
          // holds at most 8 cells.
          case 3: 
          {
            short count = record[4];
            levelGrid[rowIndex] = new short[10];
            for (int j = 0; j < count; j++) {
              levelGrid[rowIndex][j] = record[(j + 4 + 1)];
            }
            for (int j = 0; j < 8; j++) {
              levelGrid[rowIndex][(2 + j)] = -1;
            }
            rowIndex++;
            slot = 0;
            break;
          }
          // Type 1 cell: kind 0, with the two header shorts record[2] and record[3] kept as given
          // and the payload starting at index 3.
          case 1: 
          {
            short count = record[4];
            levelFlags[cellIndex] = new short[10];
            levelFlags[cellIndex][0] = 0;
            levelFlags[cellIndex][1] = record[2];
            levelFlags[cellIndex][2] = record[3];
            for (int j = 0; j < count; j++) {
              levelFlags[cellIndex][(3 + j)] = record[(j + 4 + 1)];
            }
            levelGrid[(rowIndex - 1)][(2 + slot)] = ((short)cellIndex);
            cellIndex++;
            slot++;
            break;
          }
          // Type 2 cell: kind 2 when the first payload value is 1, otherwise kind 1. Pixel
          // positions become cell coordinates, so x = 180 with boardX = 60 gives column 2. The 16
          // values copied from record[6] need a count of at least 17.
          case 2: 
            levelFlags[cellIndex] = new short[19];
            levelFlags[cellIndex][0] = ((short)(record[5] == 1 ? 2 : 1));
            levelFlags[cellIndex][1] = ((short)((record[2] - boardX) / 60));
            levelFlags[cellIndex][2] = ((short)((record[3] - boardY) / 60));
            for (int j = 0; j < 16; j++) {
              levelFlags[cellIndex][(3 + j)] = record[(6 + j)];
            }
            levelGrid[(rowIndex - 1)][(2 + slot)] = ((short)cellIndex);
            cellIndex++;
            slot++;
            break;
          }
        }
        releaseStream();
        break;
      }
      case 0: 
      {
        // The first pool sheet is reset and its slot cleared before the strip is built; loading
        // later fills only null slots.
        spritePool[0].reset();
        spritePool[0] = null;
        currentGraphics.drawImage(backgroundImage, 0, 0, 20);
        Graphics canvasGraphics = this.canvasGraphics;
        Image backBuffer = this.backBuffer;
        // The buffer is reused between calls and reallocated only when missing or smaller than the
        // 480x16 strip.
        if ((blurBuffer == null) || (blurBuffer.length < 480 * 16)) {
          blurBuffer = new int[480 * 16];
        }
        // The strip covers rows 298 to 313 and is processed only when the back buffer reaches at
        // least that far.
        if ((480 <= backBuffer.getWidth()) && (314 <= backBuffer.getHeight()))
        {
          // turn the bottom strip into a tinted grey copy of itself
          backBuffer.getRGB(blurBuffer, 0, 480, 0, 314 - 16, 480, 16);
          // The tint colour and divisor come from entry 5 of the palette tables, or from entry
          // cursorRow2 while screenState is 4, 5 or 19.
          int tint = paletteA[5];int divisor = paletteB[5];
          if ((screenState == 5) || (screenState == 4) || ((screenState == 4) && (nextState == 8)) || ((screenState == 4) && (nextState == 21)) || (screenState == 19))
          {
            tint = paletteA[cursorRow2];
            divisor = paletteB[cursorRow2];
          }
          // This is roughly an integer division by 10 of the stored divisor: 30 gives 7680/10 =
          // 768, and 768 >> 8 = 3. Stored values below 10 give 0, and the division below then
          // throws, so entries must be at least 10.
          divisor = (divisor << 8) / 10 >> 8;
          int redMask = 0xFF0000 & tint;
          int greenMask = 0xFF00 & tint;
          int blueMask = tint & 0xFF;
          for (int p = 0; p < blurBuffer.length; p++)
          {
            int pixel = blurBuffer[p] & 0xFFFFFF;
            blurBuffer[p] = 0;
            int red = (pixel & 0xFF0000) >> 16;
            int green = (pixel & 0xFF00) >> 8;
            int blue = pixel & 0xFF;
            // Grey level is the channel sum over the divisor; with a divisor of 3, white gives
            // 765/3 = 255.
            pixel = (red + green + blue) / divisor;
            boolean written = false;
            // The grey level goes into each channel for which the tint has nonzero bits, ANDed
            // with that channel's tint bits, so a pure red tint gives a red-only strip. The
            // written flag decides whether to assign or to OR into the pixel.
            if (redMask != 0)
            {
              blurBuffer[p] = (pixel << 16 & redMask);
              written = true;
            }
            if (greenMask != 0)
            {
              if (!written) {
                blurBuffer[p] = (pixel << 8 & greenMask);
              } else {
                blurBuffer[p] |= pixel << 8 & greenMask;
              }
              written = true;
            }
            if (blueMask != 0) {
              if (!written) {
                blurBuffer[p] = (pixel & blueMask);
              } else {
                blurBuffer[p] |= pixel & blueMask;
              }
            }
          }
          // processAlpha is false, so the strip is drawn opaque over the canvas.
          canvasGraphics.drawRGB(blurBuffer, 0, 480, 0, 314 - 16, 480, 16, false);
        }
        break;
      }
      case 5: 
        boardSprite = new SpriteSheet();
        boardSprite.load(loadBytes(0), 0);
        for (int k = 0; k < boardSprite.paletteCount; k++) {
          boardSprite.preload(k, 0, -1, -1);
        }
        boardSprite.clearCaches(true);
        break;
      case 6: 
        panelTitle = new SpriteSheet();
        panelTitle.load(loadBytes(1), 0);
        panelTitle.preload(0, 0, -1, -1);
        panelTitle.clearCaches(true);
        break;
      case 7: 
        panelHelp = new SpriteSheet();
        panelHelp.load(loadBytes(2), 0);
        panelHelp.preload(0, 0, -1, -1);
        panelHelp.clearCaches(true);
        break;
      // The notice panel is loaded only once and kept afterwards; this step also closes the
      // archive and resets animPhase for the pool loading that follows.
      case 8: 
        if (panelNotice == null)
        {
          panelNotice = new SpriteSheet();
          panelNotice.load(loadBytes(3), 0);
          for (int k = 0; k < panelNotice.paletteCount; k++) {
            panelNotice.preload(k, 0, -1, -1);
          }
          panelNotice.clearCaches(true);
        }
        releaseStream();
        animPhase = 0;
        break;
      // Loads at most one pool sheet per call for animPhase below 25, reading archive entry
      // animPhase-8. Slots that already hold a sheet are skipped, and exitCode is lowered by one
      // each time a slot is handled.
      case 3: 
        if (animPhase < 25)
        {
          if (spritePool[animPhase] == null)
          {
            spritePool[animPhase] = new SpriteSheet();
            spritePool[animPhase].load(loadBytes(animPhase - 8), 0);
            if (flagLoaded[animPhase])
            {
              for (int k = 0; k < spritePool[animPhase].paletteCount; k++) {
                spritePool[animPhase].preload(k, 0, -1, -1);
              }
              spritePool[animPhase].clearCaches(true);
            }
          }
          animPhase += 1;
          exitCode -= 1;
        }
        else
        {
          // All slots below 25 are handled, so the next archive is opened for the step that loads
          // slots 25 to 47.
          releaseStream();
          setArchive("/147");
        }
        break;
      // Same pattern for slots 25 to 47, reading archive entry animPhase-25. The archive is
      // switched and animPhase cleared once slot 47 is passed.
      case 4: 
        if (animPhase < 48)
        {
          if (spritePool[animPhase] == null)
          {
            spritePool[animPhase] = new SpriteSheet();
            spritePool[animPhase].load(loadBytes(animPhase - 25), 0);
            if (flagLoaded[animPhase])
            {
              for (int k = 0; k < spritePool[animPhase].paletteCount; k++) {
                spritePool[animPhase].preload(k, 0, -1, -1);
              }
              spritePool[animPhase].clearCaches(true);
            }
          }
          animPhase += 1;
          exitCode -= 1;
        }
        else
        {
          releaseStream();
          setArchive("/148");
          animPhase = 0;
        }
        break;
      // The 0 to 120 range of decodeBits is split into four 30-wide pieces, one per step, so no
      // single frame does all of it.
      case 17: 
        decodeBits(90, 120);
        break;
      case 16: 
        decodeBits(60, 90);
        break;
      case 15: 
        decodeBits(30, 60);
        break;
      case 14: 
        decodeBits(0, 30);
        break;
      // Creates three animation players that share pool sheet 4 (animations 3, 4 and 5), and sets
      // ten column and row offsets 60 pixels apart: 0, 60, 120 and so on.
      case 10: 
        spriteA = new AudioMixer();
        spriteA.setSprite(spritePool[4]);
        spriteA.setAnimation(3, -1);
        leftCursor = new AudioMixer();
        leftCursor.setSprite(spritePool[4]);
        leftCursor.setAnimation(4, -1);
        rightCursor = new AudioMixer();
        rightCursor.setSprite(spritePool[4]);
        rightCursor.setAnimation(5, -1);
        lastPanelId = 0;
        for (int k = 0; k < 10; k++) {
          colOffsets2[k] = (k * 60);
        }
        for (int k = 0; k < 10; k++) {
          rowOffsets[k] = (k * 60);
        }
        break;
      // Frees resource group 4 and asks the runtime to collect garbage once loading is done.
      case 18: 
        releaseGroup(4);
        System.gc();
        break;
      }
      updateMenuState();
    }
    if (step == 2)
    {
      Graphics g = graphics;
      
      loadSegmentOffsets();
      drawCellScripts(1, false, 0, 0);
      // The progress bar is drawn only while exitCode is not negative and loadProgress is at least
      // 0.
      if (exitCode >= 0)
      {
        int progress = loadProgress;
        if (progress >= 0)
        {
          g.setColor(0);
          g.fillRect(47, 798 - 39, 386, 8);
          g.setColor(16750615);
          g.drawRect(46, 798 - 40, 386 + 1, 8 + 1);
          // Maps progress 0 to 63 onto 0 to 384 pixels, for example 21 gives 128; anything past 63
          // is clamped to the full width.
          int barWidth = 384 * progress / 63;
          if (barWidth > 384) {
            barWidth = 384;
          }
          // The fill is six one-pixel lines, each in its own barColors entry, giving a vertical
          // gradient inside the 8-pixel frame.
          for (int line = 0; line < 6; line++)
          {
            g.setColor(barColors[line]);
            g.drawLine(48, 760 + line, 48 + barWidth, 760 + line);
          }
        }
      }
      // With loadProgress at -2, text string 75 blinks: it is shown while frameCounter4 % 10 is
      // below 5, half of every ten-tick cycle.
      if ((loadProgress == -2) && (frameCounter4 % 10 < 5)) {
        drawLevelText(strings[75], 1, 0, false, 0, 0, false);
      }
    }
    if (step == 3) {
      flushIfReady();
    }
    if (step == 4) {
      releaseTouch();
    }
    if (step == 5) {
      resetInput();
    }
  }
  
  private static boolean isPaused;
  private static boolean hintsEnabled;
  private static int frameTick;
  private static int frameCounter;
  private static int frameCounter2;
  private static int activeCount;
  private static long startTime;
  private static long lastTickTime2;
  private static boolean stateChanged;
  private static boolean adRequestPending;
  private static boolean adPending;
  private static boolean adBannerActive;
  
  @Override
  final void onUpdate()
  {
    // A pending screen change shifts the ids: the current id becomes the previous one, the queued
    // id in cellStep becomes current, and the queue is cleared to -1.
    if (isPaused)
    {
      decompressSegment(3);
      
      isPaused = false;
      // Setting hintsEnabled makes the block below run in this same frame, clearing the frame
      // counters for the new screen.
      hintsEnabled = true;
      screenId = screenId2;
      screenId2 = cellStep;
      cellStep = -1;
      stateChanged = true;
    }
    if (hintsEnabled)
    {
      hintsEnabled = false;
      frameCounter = (frameCounter2 = 0);
      decompressSegment(0);
    }
    decompressSegment(1);
    frameCounter2 += 1;
    frameCounter += frameTime;
    // frameTick and activeCount are kept to 16 bits, so they wrap to 0 after 65535.
    frameTick = (frameTick + 1) & 0xFFFF;
    activeCount += frameTime;
    activeCount &= 0xFFFF;
    // -1 acts as a no-previous-frame marker: the first timed frame sets both stamps to now, so the
    // gap is 0.
    if (lastTickTime2 == -1L) {
      lastTickTime2 = (startTime = System.currentTimeMillis());
    } else {
      lastTickTime2 = startTime;
      startTime = System.currentTimeMillis();
    }
    // A gap of two seconds or more between frames runs segments 5 and 4 in that order, the same
    // calls onPause and onResume make.
    if (startTime - lastTickTime2 >= 2000L)
    {
      decompressSegment(5);
      decompressSegment(4);
    }
    AudioMixer.updateAll();
    // graphics is refreshed from currentGraphics each drawn frame before drawing, and neither
    // happens while drawing is suspended.
    if (!drawSuspended)
    {
      graphics = currentGraphics;
      decompressSegment(2);
    }
    try
    {
      // In the two screen-4 states, the banner is requested only once per entry into the state;
      // adPending and adBannerActive track which state already asked. The other listed screens
      // request it on every frame.
      if ((screenId2 == 4) && (activeEffect == 2))
      {
        if (!adPending)
        {
          adRequestPending = false;
          adBannerActive = false;
          showAd(0, 724);
          adPending = true;
        }
      }
      else if ((screenId2 == 4) && (activeEffect == 4))
      {
        if (!adBannerActive)
        {
          adRequestPending = false;
          adPending = false;
          showAd(0, 724);
          adBannerActive = true;
        }
      }
      else if (screenId2 == 17)
      {
        showAd(0, 724);
      }
      else if (screenId2 == 6)
      {
        showAd(0, 724);
      }
      else if ((screenId2 == 11) && (!exitRequested))
      {
        showAd(0, 655);
      }
      else if (((screenId2 == 2) && (nextState != 8) && (nextState != 9) && (nextState != 52) && (nextState != 21)) || (screenId2 == 21))
      {
        showAd(0, 724);
      }
      else
      {
        adPending = false;
        adBannerActive = false;
        if (adRequestPending)
        {
          GloftDIT2.instance.sendCommand("MIDlet://Ads_forceHideAds");
          adRequestPending = false;
        }
      }
    }
    catch (Exception ex) {}
  }
  
  private static int loadProgress;
  private static SpriteSheet[] channels;
  private static int lastSectionIndex;
  private static int[] colOffsets2;
  private static int[] rowOffsets;
  private static int gridCols;
  private static int gridRows;
  private static int[] barColors;
  private static int animPhase;
  /**
   * Ring buffer of the last 32 key flags, written at keyHistoryPos.
   */
  private static int[] keyHistory;
  private static int keyHistoryPos;
  private static int bottomOffset;
  private static int idleTimer;
  private static int hitButton;
  private static boolean backRequested2;
  private static boolean confirmPressed;
  private static boolean cancelPressed;
  private static boolean fastTap;
  private static int lastKey;
  private static int keyMask;
  private static int keyHeldMask;
  private static long lastFrameMs;
  private static long lastDragMillis;
  private static int touchState;
  
  @Override
  protected final void keyPressed(int keyCode)
  {
    // Set on every press, even during cooldown, so keyReleased knows a press came before it.
    backRequested2 = true;
    if (cooldown <= 0) {
      // On screen state 10, raw key codes become action numbers instead of flags. Digits 0 to 9
      // map to 1 to 10, both # and * map to 11, and the negative codes map to 21 to 32, with -6
      // and -5 sharing 25.
      if (screenState == 10)
      {
        pendingAction = 0;
        switch (keyCode)
        {
        case -7: 
          pendingAction = 26;
          break;
        case -6: 
          pendingAction = 25;
          break;
        case -5: 
          pendingAction = 25;
          break;
        case -4: 
          pendingAction = 24;
          break;
        case -3: 
          pendingAction = 23;
          break;
        case -2: 
          pendingAction = 32;
          break;
        case -1: 
          pendingAction = 21;
          break;
        case 35: 
          pendingAction = 11;
          break;
        case 48: 
          pendingAction = 1;
          break;
        case 49: 
          pendingAction = 2;
          break;
        case 50: 
          pendingAction = 3;
          break;
        case 51: 
          pendingAction = 4;
          break;
        case 52: 
          pendingAction = 5;
          break;
        case 53: 
          pendingAction = 6;
          break;
        case 54: 
          pendingAction = 7;
          break;
        case 55: 
          pendingAction = 8;
          break;
        case 56: 
          pendingAction = 9;
          break;
        case 57: 
          pendingAction = 10;
          break;
        case 42: 
          pendingAction = 11;
        }
      }
      else
      {
        int flag = keyToFlag(keyCode);
        keyMask |= flag;
        
        keyHistory[keyHistoryPos] = flag;
        // Masking with 0x1F wraps the write position from 31 back to 0.
        keyHistoryPos = (keyHistoryPos + 1 & 0x1F);
        // Counts key presses, capped at 32.
        if (idleTimer < 32) {
          idleTimer += 1;
        }
        lastKey = keyCode;
      }
    }
  }
  
  @Override
  public final void keyRepeated(int keyCode, int count) {}
  
  @Override
  protected final void keyReleased(int keyCode)
  {
    // A release without a press recorded since the last release is ignored.
    if (backRequested2)
    {
      backRequested2 = false;
      // Presses and releases within 200 ms of lastFrameMs, or 800 ms if fastTap is set, are
      // swallowed. The window restarts from now and fastTap is cleared.
      if (System.currentTimeMillis() - lastFrameMs < (fastTap ? 800L : 200L))
      {
        fastTap = false;
        lastFrameMs = System.currentTimeMillis();
      }
      else
      {
        // Releases are also ignored for 500 ms after lastDragMillis and on screens 7, 18, 20 and
        // 22.
        if ((System.currentTimeMillis() - lastDragMillis < 500L) || (screenId2 == 20) || (screenId2 == 22) || (screenId2 == 7) || (screenId2 == 18)) {
          return;
        }
        // Key -7 exits the game on screens 3 and 23, and on screen 4 once endingFlag is set but
        // not endingLocked. On screen 4 with effect 2 it only moves focus. On several other listed
        // screens it does nothing; everywhere else it sets confirmPressed.
        if (keyCode == -7)
        {
          if ((screenId2 == 3) || (screenId2 == 23) || ((screenId2 == 4) && (endingFlag) && (!endingLocked)))
          {
            GloftDIT2.instance.exitGame();
            return;
          }
          if ((screenId2 == 4) && (activeEffect == 2))
          {
            setFocusElement(20);
            touchState = 0;
            return;
          }
          if (((screenId2 == 13) && (screenId == 2)) || ((screenId2 == 19) && (Board.getState() == 0)) || (screenId2 == 5) || ((screenId2 == 2) && ((nextState == 8) || (nextState == 9) || (nextState == 52)))) {
            return;
          }
          confirmPressed = true;
        }
        else if ((keyCode == -8) && (
          ((screenId2 == 6) && (activeEffect == 11)) || 
          (screenId2 == 2) || (screenId2 == 21) || ((screenId2 == 11) && ((!exitRequested) || (activeEffect == 26))))) {
          // Key -8 sets cancelPressed only on the listed screens; these early returns skip
          // keyHeldMask, while a cancel still records it.
          cancelPressed = true;
        }
        keyHeldMask |= keyToFlag(keyCode);
      }
    }
  }
  
  private static int cooldown;
  private static int touchX2;
  private static int touchY2;
  private static int pressX;
  private static int pressY;
  private static int idleTicks3;
  private static boolean touchHeld;
  private static boolean dragCancelled;
  private static int targetStage;
  private static boolean canHold;
  private static boolean tapPending;
  
  @Override
  protected final void pointerPressed(int x, int y)
  {
    // On screen 4 with effect 2, the press is tested against four button rectangles that move up
    // by bottomOffset. With bottomOffset 20, button 0 spans y 325 to 391. A press outside all of
    // them gives -1.
    if ((screenId2 == 4) && (activeEffect == 2))
    {
      if ((x > 45) && (x < 290) && (y > 344 - bottomOffset) && (y < 412 - bottomOffset)) {
        hitButton = 0;
      } else if ((x > 175) && (x < 366) && (y > 475 - bottomOffset) && (y < 530 - bottomOffset)) {
        hitButton = 1;
      } else if ((x > 58) && (x < 270) && (y > 587 - bottomOffset) && (y < 630 - bottomOffset)) {
        hitButton = 2;
      } else if ((x > 202) && (x < 400) && (y > 640 - bottomOffset) && (y < 690 - bottomOffset)) {
        hitButton = 3;
      } else {
        hitButton = -1;
      }
    }
    // Cleared on every press so that a release button left from an earlier touch is never seen.
    releaseButton = -1;
    // A press in the bottom-right corner (x 408 to 473, y 729 to 799) starts dragging, but only
    // when effect 26 and exitRequested hold and the screen is not 17.
    if ((activeEffect == 26) && (exitRequested) && (screenId2 != 17) && (x > 407) && (x < 474) && (y > 728) && (y < 800)) {
      isDragging = true;
    }
    // The same debounce window as keyReleased applies; a press inside it is dropped and the window
    // restarts.
    if (System.currentTimeMillis() - lastFrameMs < (fastTap ? 800L : 200L))
    {
      fastTap = false;
      lastFrameMs = System.currentTimeMillis();
    }
    else
    {
      if ((System.currentTimeMillis() - lastDragMillis < 500L) || (cooldown > 0)) {
        return;
      }
      touchHeld = false;
      // idleTicks3 = 2 marks a fresh press at touchX2, touchY2; the release sets it to 1.
      idleTicks3 = 2;
      touchX2 = x;
      touchY2 = y;
    }
  }
  
  @Override
  public final void onPause()
  {
    super.onPause();
    // Segment 5 runs after the base pause handling; onUpdate also runs it after a long frame gap.
    decompressSegment(5);
  }
  
  @Override
  protected final void pointerReleased(int x, int y)
  {
    if ((screenId2 == 4) && (activeEffect == 2))
    {
      // The same four rectangles as pointerPressed, so the pressed and released buttons can be
      // compared.
      if ((x > 45) && (x < 290) && (y > 344 - bottomOffset) && (y < 412 - bottomOffset)) {
        releaseButton = 0;
      } else if ((x > 175) && (x < 366) && (y > 475 - bottomOffset) && (y < 530 - bottomOffset)) {
        releaseButton = 1;
      } else if ((x > 58) && (x < 270) && (y > 587 - bottomOffset) && (y < 630 - bottomOffset)) {
        releaseButton = 2;
      } else if ((x > 202) && (x < 400) && (y > 640 - bottomOffset) && (y < 690 - bottomOffset)) {
        releaseButton = 3;
      } else {
        releaseButton = -1;
      }
    }
    // While cooldown is positive the release is ignored; otherwise both the touch and the press
    // position are set to the release point.
    if (cooldown <= 0)
    {
      idleTicks3 = 1;
      touchX2 = x;
      touchY2 = y;
      pressX = x;
      pressY = y;
      dragCancelled = false;
      // Stores the frame number of the release, and tapPending and canHold are set to mark a new
      // tap to be handled.
      targetStage = frameCounter2;
      canHold = true;
      tapPending = true;
    }
  }
  
  @Override
  public final void onResume()
  {
    super.onResume();
    try
    {
      // Asks the host to refresh ads; any exception is discarded so resuming goes on, and segment
      // 4 then runs.
      GloftDIT2.instance.sendCommand("MIDlet://Ads_Refresh");
    }
    catch (Exception ex) {}
    decompressSegment(4);
  }
}
