/*
 * Draws and drives one board screen of the game, using static state shared by all its methods.
 * update() runs once per frame: it handles a pending screen switch, runs the decompressData
 * stages, keeps frame counters and timestamps, turns long frame gaps into a pause and resume, and
 * then shows or hides the ad overlay for the current screenMode. updateSprites paints one frame of
 * the board in a fixed back-to-front order: cells placed along an animation, actors, animator,
 * animals, cursor, grid and entities. onKeyPressed maps device key codes to the game's codes,
 * which later frames read from counter3, autoCount or the moveHistory ring.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Random;

import javax.microedition.androidwrapper.y;

public final class GameBoard
  extends GameEngine
{
  private static int frameCounter2;
  private static boolean animating;
  private static boolean soundOn;
  private static int frameCounter3;
  private static int difficulty;
  private static int cursorIndex;
  /**
   * Time of the latest frame; endTime keeps the one before it, and -1 in endTime marks that no
   * frame has been timed yet.
   */
  private static long lastTickTime;
  private static long endTime;
  private static int elapsedSum;
  private static y backGraphics2;
  private static boolean auxFlag;
  private static String auxText;
  private static int auxCount;
  private static BitmapFont2 auxSprite;
  private static boolean menuClosing;
  private static boolean adsDisabled;
  private static int animFrame3;
  private static int screenState;
  /**
   * Drawn by layer in updateSprites; the entry at index n pairs with bubbleHits[n],
   * bubbleDelays[n] and bubbleLinks[n], and only the first actorCount entries are used.
   */
  private static SoundMixer[] actors;
  private static SoundMixer cursor;
  private static SoundMixer cursorSprite;
  private static int cursorCol;
  private static int actorCount;
  private static int menuIndex2;
  private static int originX;
  private static int originY;
  private static int gameMode4;
  private static int cursorRow;
  private static int cursorKind;
  private static boolean entityLayering;
  private static int touchState;
  private static int keyBits;
  private static boolean hasMenu;
  private static int cooldown2;
  private static int effectPending;
  private static BitmapFont2[] fontSprites;
  private static int currentExp;
  private static int currentLevel3;
  private static int progressStep;
  private static int progressStart;
  private static int progressSpan;
  private static int expBase;
  private static BitmapFont2[] sprites;
  private static boolean adsPending;
  private static int subState;
  private static int screenMode;
  /**
   * Holds the game key code of the most recent press; step 1 of updateState reads it and then sets
   * it back to 0.
   */
  private static int counter3 = 0;
  private static short[][][] levelData = null;
  private static short[][][] collisionMap = null;
  private static BitmapFont2[] uiSprites = null;
  private static int[] auxTable;
  private static int auxCounter;
  private static int auxIndex;
  private static int auxOffset;
  private static int auxLimit;
  private static int auxStep;
  private static int auxTimer;
  private static int auxState;
  private static int auxMode;
  private static int auxTotal;
  private static int[] auxValues;
  private static int autoCount;
  private static int languageId;
  private static int selectedMenu;
  private static int currentScreen;
  /**
   * One entry per cell of the 8x8 board, indexed row * 8 + column; bit 0x80000 marks the cells
   * that updateSprites lays out along the cursorSprite frame.
   */
  private static int[] cellTypes3;
  private static int[] groupFlags;
  private static int[] bubbleLinks;
  private static SoundMixer playerSprite;
  private static SoundMixer animator;
  /**
   * Layer of each actor, 0 to 2; actors of layer 2 are drawn first, so layer 0 ends up on top.
   */
  private static byte[] bubbleHits;
  private static int[] bubbleDelays;
  private static int hintCooldown;
  private static SoundMixer cursorSprite2;
  private static SoundMixer[] animalSprites;
  private static boolean animating2;
  private static boolean busy;
  /**
   * Cell offsets from the board origin, shifted left by 8 bits, written by the layout in
   * updateSprites.
   */
  private static int[] tileOffsetX;
  private static int[] tileOffsetY;
  private static int comboCount3;
  private static boolean isPlaying;
  private static boolean useOverlay;
  private static int[] animalKinds;
  private static boolean mapHidden;
  private static SoundMixer[] entities;
  private static int[] entityPriority;
  private static int entityCount;
  private static Random random2;
  private static boolean soundOn2;
  /**
   * Ring of the last 32 key masks; moveHistoryIndex is the next slot to write and moveHistoryCount
   * stops at 32.
   */
  private static int[] moveHistory;
  private static int moveHistoryIndex;
  private static int moveHistoryCount;
  private static long lastTapTime;
  private static boolean firstTimeAction;
  private static int lastKeyCode2;
  /**
   * Each row is one touch button, and column 0 holds its ID, which setTouchButtonId matches and
   * replaces.
   */
  private static int[][] touchButtons;
  private static int touchButtonCount;
  private static boolean cursorMoved;
  private static int entryCount3;
  private static int[] expThresholds;
  private static int titleHeight;
  /**
   * The only instance field; it stops showAds from sending the show command again on every frame.
   */
  private boolean adsShown;

  /**
   * Later draws cover earlier ones, so the order of the blocks below sets the stacking: cells,
   * actors, animator, player, animals, the cursorSprite2 overlay, grid, cursor, entities, and
   * finally removeDeadBubbles and drawItems.
   */
  private static void updateSprites(y g)
  {
    // Lay the marked board cells out along the module positions of the current frame
    if (animating2 && (groupFlags[menuIndex2] & 0x80) != 0 && cursorSprite.mapSource != null && !cursorSprite.isFinished())
    {
      // Flat array of x,y pairs for the current frame; the k-th marked cell takes the pair at
      // index 2k.
      int[] positions = cursorSprite.mapSource.getFramePositions(cursorSprite.getFrameId());
      int baseX = cursorSprite.offsetX;
      int baseY = cursorSprite.offsetY;
      int fromRight;
      int fromBottom;
      // Sequence 1 walks each row from its right end and sequence 5 walks the rows from the bottom
      // up; every other sequence walks the cells in plain row-major order from cell 0.
      switch (cursorSprite.sequence)
      {
      case 1: 
        fromRight = 1;
        fromBottom = 0;
        break;
      case 5: 
        fromRight = 0;
        fromBottom = 1;
        break;
      default: 
        fromRight = 0;
        fromBottom = 0;
        break;
      }
      if (positions != null)
      {
        if (fromRight == 0 && fromBottom == 0)
        {
          int pos = 0;
          // The loop ends when the position pairs run out, so marked cells beyond the last pair
          // are not drawn this frame: with 3 marked cells and 4 position values, only the first
          // two are placed.
          for (int cell = 0; cell < 64 && pos + 1 < positions.length; cell++, pos += 2)
          {
            // Skips unmarked cells; cell & 7 is the column and cell / 8 is the row.
            for (; cell < 64 && (cellTypes3[cell] & 0x80000) == 0; cell++) {}
            if (cell >= 64) {
              break;
            }
            // When the cell under the cursor is placed, cursorSprite2 is moved to the same point
            // so the selection follows the moving tile.
            if ((cell & 0x7) == cursorCol && cell / 8 == cursorRow)
            {
              cursorSprite2.offsetX = positions[pos] + baseX;
              cursorSprite2.offsetY = positions[pos + 1] + baseY;
            }
            // The mark is cleared only for the drawCellSprite call, so the call gets the bare cell
            // type, and it is set again afterwards so the cell stays marked for the next frame.
            cellTypes3[cell] &= ~0x80000;
            // The shift applies to the whole sum. Example: position 40, baseX 10, originX 20 gives
            // 40 + 10 - 20 - 15 = 15, stored as 3840.
            tileOffsetX[cell] = positions[pos] + baseX - originX - 15 << 8;
            tileOffsetY[cell] = positions[pos + 1] + baseY - originY - 15 << 8;
            drawCellSprite(GameEngine.graphics, cell, cellTypes3[cell], positions[pos] + baseX, positions[pos + 1] + baseY, false);
            cellTypes3[cell] |= 0x80000;
          }
        }
        else if (fromBottom == 0)
        {
          // Walk each row from its right end
          int cell = 7;
          int pos = 0;
          // Cell 7 is the right end of row 0.
          for (int row = 0; row < 8 && pos + 1 < positions.length; row++)
          {
            for (int col = 0; col < 8 && pos + 1 < positions.length; col++, pos += 2)
            {
              int rowStart = row << 3;
              // Scans leftwards, staying inside the current row, for the next marked cell.
              for (; cell >= rowStart && (cellTypes3[cell] & 0x80000) == 0; cell--) {}
              if (cell < rowStart)
              {
                // Setting cell to rowStart means the += 15 below lands on rowStart + 15, the right
                // end of the next row; for row 0 that is 0 → 15.
                cell = rowStart;
                break;
              }
              if ((cell & 0x7) == cursorCol && cell / 8 == cursorRow)
              {
                cursorSprite2.offsetX = positions[pos] + baseX;
                cursorSprite2.offsetY = positions[pos + 1] + baseY;
              }
              cellTypes3[cell] &= ~0x80000;
              tileOffsetX[cell] = positions[pos] + baseX - originX - 15 << 8;
              tileOffsetY[cell] = positions[pos + 1] + baseY - originY - 15 << 8;
              drawCellSprite(GameEngine.graphics, cell, cellTypes3[cell], positions[pos] + baseX, positions[pos + 1] + baseY, false);
              cellTypes3[cell] |= 0x80000;
              cell--;
            }
            cell += 15;
          }
        }
        else
        {
          // Walk the rows from the bottom one up
          int cell = 56;
          int pos = 0;
          for (int row = 7; row >= 0 && pos + 1 < positions.length; row--)
          {
            for (int col = 0; col < 8 && pos + 1 < positions.length; col++, pos += 2)
            {
              // Last cell index of this row: for row 7 it is (8 << 3) - 1 = 63.
              int rowEnd = (row + 1 << 3) - 1;
              for (; cell < rowEnd && (cellTypes3[cell] & 0x80000) == 0; cell++) {}
              if (cell >= rowEnd)
              {
                // After this reset, the -= 15 below moves to the start of the row above: 63 - 15 =
                // 48, the first cell of row 6.
                cell = rowEnd;
                break;
              }
              if ((cell & 0x7) == cursorCol && cell / 8 == cursorRow)
              {
                cursorSprite2.offsetX = positions[pos] + baseX;
                cursorSprite2.offsetY = positions[pos + 1] + baseY;
              }
              cellTypes3[cell] &= ~0x80000;
              tileOffsetX[cell] = positions[pos] + baseX - originX - 15 << 8;
              tileOffsetY[cell] = positions[pos + 1] + baseY - originY - 15 << 8;
              drawCellSprite(GameEngine.graphics, cell, cellTypes3[cell], positions[pos] + baseX, positions[pos + 1] + baseY, false);
              cellTypes3[cell] |= 0x80000;
              cell++;
            }
            cell -= 15;
          }
        }
      }
    }
    // Actors whose bubbleDelays value is still above 0 are not drawn yet.
    for (int layer = 2; layer >= 0; layer--) {
      for (int n = 0; n < actorCount; n++) {
        if (bubbleHits[n] == layer && bubbleDelays[n] <= 0)
        {
          // A link other than -1 draws a different frame of the shared source for this one draw,
          // and the saved frame is put back so the source's own frame is left as it was.
          if (bubbleLinks[n] != -1)
          {
            int savedFrame = actors[n].mapSource.getFrame();
            if (bubbleLinks[n] != 7) {
              actors[n].mapSource.setFrame(bubbleLinks[n]);
            } else {
              // Link value 7 picks a new random frame on every draw instead of a fixed one.
              actors[n].mapSource.setFrame(absValue(random2.nextInt()) % 6);
            }
            actors[n].draw();
            actors[n].mapSource.setFrame(savedFrame);
          }
          else
          {
            actors[n].draw();
          }
        }
      }
    }
    if (animator.mapSource != null) {
      if (animator.isFinished()) {
        // The animator runs as a chain. When sequence 0 finishes it moves to 1. When 1 finishes it
        // moves to 2 only if isPlaying is set and comboCount3 is at most 10000, and replays 1 if
        // isPlaying is clear. When 2 finishes the source is cleared, which hides the animator
        // until a new source is set.
        switch (animator.sequence)
        {
        case 0: 
          animator.setSequence(1, 2);
          animator.draw();
          break;
        case 1: 
          if (isPlaying)
          {
            if (comboCount3 <= 10000) {
              animator.setSequence(2, 1);
            }
          }
          else
          {
            animator.setSequence(1, 1);
          }
          animator.draw();
          break;
        case 2: 
          animator.setSource(null);
          break;
        default: 
          break;
        }
      } else {
        animator.draw();
      }
    }
    if (playerSprite.mapSource != null) {
      playerSprite.draw();
    }
    for (int n = 0; n < 4; n++) {
      // A sequence of -1 marks an unused animal slot.
      if (animalSprites[n].sequence != -1) {
        if (animalSprites[n].isFinished())
        {
          // Kinds 0, 1 and 3 use sequences 5, 6 and 7, where 5 leads into the looping 6 and 7
          // resets when it finishes. Kinds 2 and 4 use 7, 8 and 9 in the same way.
          if (animalKinds[n] != 0 && animalKinds[n] != 1)
          {
            if (animalKinds[n] == 3) {
              switch (animalSprites[n].sequence)
              {
              case 5: 
                animalSprites[n].setSequence(6, -1);
                animalSprites[n].draw();
                break;
              case 7: 
                animalSprites[n].reset();
                break;
              default: 
                break;
              }
            } else if (animalKinds[n] == 4) {
              switch (animalSprites[n].sequence)
              {
              case 7: 
                animalSprites[n].setSequence(8, -1);
                animalSprites[n].draw();
                break;
              case 9: 
                animalSprites[n].reset();
                break;
              default: 
                break;
              }
            } else if (animalKinds[n] == 2) {
              switch (animalSprites[n].sequence)
              {
              case 7: 
                animalSprites[n].setSequence(8, -1);
                // Kind 2 draws sprites[43] first, on the frame the animal has just switched to, so
                // it sits under the animal.
                sprites[43].drawFrameTransformed(g, animalSprites[n].sequence, animalSprites[n].frame, animalSprites[n].offsetX, animalSprites[n].offsetY, 0, 0, 0);
                animalSprites[n].draw();
                break;
              case 9: 
                animalSprites[n].reset();
                break;
              default: 
                break;
              }
            }
          }
          else
          {
            switch (animalSprites[n].sequence)
            {
            case 5: 
              animalSprites[n].setSequence(6, -1);
              animalSprites[n].draw();
              if (animalKinds[n] == 1) {
                // Kind 1 draws sprites[21] after the animal, so it sits on top.
                sprites[21].drawFrameTransformed(g, animalSprites[n].sequence, animalSprites[n].frame, animalSprites[n].offsetX, animalSprites[n].offsetY, 0, 0, 0);
              }
              break;
            case 7: 
              animalSprites[n].reset();
              break;
            default: 
              break;
            }
          }
        }
        else
        {
          if (animalKinds[n] == 2) {
            sprites[43].drawFrameTransformed(g, animalSprites[n].sequence, animalSprites[n].frame, animalSprites[n].offsetX, animalSprites[n].offsetY, 0, 0, 0);
          }
          animalSprites[n].draw();
          if (animalKinds[n] == 1) {
            sprites[21].drawFrameTransformed(g, animalSprites[n].sequence, animalSprites[n].frame, animalSprites[n].offsetX, animalSprites[n].offsetY, 0, 0, 0);
          }
        }
      }
    }
    if (cursorSprite2.mapSource != null) {
      if (cursorSprite2.isFinished())
      {
        // cursorSprite2 follows the same sequence scheme as the animals, chosen by cursorKind
        // instead of animalKinds.
        if (cursorKind != 0 && cursorKind != 1)
        {
          if (cursorKind == 3) {
            switch (cursorSprite2.sequence)
            {
            case 5: 
              cursorSprite2.setSequence(6, -1);
              cursorSprite2.draw();
              break;
            case 7: 
              cursorSprite2.reset();
              break;
            default: 
              break;
            }
          } else if (cursorKind == 4) {
            switch (cursorSprite2.sequence)
            {
            case 7: 
              cursorSprite2.setSequence(8, -1);
              cursorSprite2.draw();
              break;
            case 9: 
              cursorSprite2.reset();
              break;
            default: 
              break;
            }
          } else if (cursorKind == 2) {
            switch (cursorSprite2.sequence)
            {
            case 7: 
              new StringBuffer().append("DEF.SPR_POWERBASE_IN - _animSelected.frame:").append(cursorSprite2.frame).append("    _animSelected.posX:").append(cursorSprite2.offsetX).append("    _animSelected.posY:").append(cursorSprite2.offsetY);
              cursorSprite2.setSequence(8, -1);
              sprites[43].drawFrameTransformed(g, cursorSprite2.sequence, cursorSprite2.frame, cursorSprite2.offsetX, cursorSprite2.offsetY, 0, 0, 0);
              cursorSprite2.draw();
              break;
            case 9: 
              new StringBuffer().append("DEF.SPR_POWERBASE_OUT - _animSelected.frame:").append(cursorSprite2.frame).append("    _animSelected.posX:").append(cursorSprite2.offsetX).append("    _animSelected.posY:").append(cursorSprite2.offsetY);
              cursorSprite2.reset();
              break;
            default: 
              break;
            }
          }
        }
        else
        {
          switch (cursorSprite2.sequence)
          {
          case 5: 
            cursorSprite2.setSequence(6, -1);
            cursorSprite2.draw();
            if (cursorKind == 1) {
              sprites[21].drawFrameTransformed(g, cursorSprite2.sequence, cursorSprite2.frame, cursorSprite2.offsetX, cursorSprite2.offsetY, 0, 0, 0);
            }
            break;
          case 7: 
            cursorSprite2.reset();
            break;
          default: 
            break;
          }
        }
      }
      else
      {
        if (cursorKind == 2) {
          sprites[43].drawFrameTransformed(g, cursorSprite2.sequence, cursorSprite2.frame, cursorSprite2.offsetX, cursorSprite2.offsetY, 0, 0, 0);
        }
        cursorSprite2.draw();
        if (cursorKind == 1) {
          sprites[21].drawFrameTransformed(g, cursorSprite2.sequence, cursorSprite2.frame, cursorSprite2.offsetX, cursorSprite2.offsetY, 0, 0, 0);
        }
      }
    }
    // The grid is drawn over the cells, actors and animals but under the cursor and the entities.
    drawGrid();
    // The cursor is hidden while useOverlay or busy is set. A finished sequence 1 moves to the
    // looping 0, and a finished 3 resets the cursor.
    if ((cursor.mapSource != null) && 
      (!useOverlay) && 
      (!busy)) {
      if (cursor.isFinished()) {
        switch (cursor.sequence)
        {
        case 1: 
          cursor.setSequence(0, -1);
          cursor.draw();
          break;
        case 3: 
          cursor.reset();
          break;
        default: 
          break;
        }
      } else {
        cursor.draw();
      }
    }
    // Both loops together draw every entity in index order; the split falls at the first entity
    // whose priority is above 50.
    if (entityLayering && !mapHidden && !hasTarget())
    {
      int n;
      for (n = 0; n < entityCount && entityPriority[n] <= 50; n++) {
        entities[n].draw();
      }
      for (; n < entityCount; n++) {
        entities[n].draw();
      }
    }
    else
    {
      for (int n = 0; n < entityCount; n++) {
        // In this branch, entities are not drawn at all while gameMode4 is between 37 and 41
        // inclusive.
        if ((gameMode4 < 37) || (gameMode4 > 41)) {
          entities[n].draw();
        }
      }
    }
    // Dead bubbles are removed only after this frame has drawn them.
    removeDeadBubbles();
    drawItems();
  }

  private static void showHint(int layer)
  {
    // Passes the layer on unchanged, with false and zero offsets.
    drawLayers(layer, false, 0, 0);
  }

  private static void playMenuSound(int first, int second)
  {
    // Neither parameter is read; when soundOn2 is set, the call always plays effect 1 with 0 and
    // 3.
    if (soundOn2) {
      playSoundEffect(1, 0, 3);
    }
  }

  private static void drawProgressScreen(y g)
  {
    drawMessageWithFlags(g, 30, 37, true, null, 2);
    // The -215 and +215 cancel out, so this is gameWidth >> 1; at width 240 barLeft is 120 and
    // barX is 70.
    int barLeft = DisplayConstants.gameWidth - 215 + 215 >> 1;
    int barX = barLeft - 50;
    // Fill is the percent of the current level's span already earned: exp 150, base 100 and a span
    // of 200 give 25.
    int fillWidth = (currentExp - expBase) * 100 / calcLevelForExp(currentLevel3);
    uiSprites[30].drawFrameAt(g, 0, barLeft, 48, 0, 0, 0);
    // Until progressStep reaches 1700, the g.a arguments swap every 125 units of a 250-unit cycle;
    // from then on one fixed set is used.
    if (progressStep < 1700)
    {
      if (progressStep % 250 < 125) {
        g.a(255, 255, 255);
      } else {
        g.a(255, 0, 0);
      }
    }
    else {
      g.a(255, 255, 0);
    }
    g.d(barX, 44, fillWidth, 8);
    uiSprites[30].drawFrameAt(g, 1, barX, 44, 0, 0, 0);
    g.d(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
    // The current level is shown 1-based on the left of the bar. The next level is shown on the
    // right only when there is a higher entry in expThresholds.
    fontSprites[0].drawString(g, new StringBuffer().append(getString(149)).append(currentLevel3 + 1).toString(), barX - 29, 48, 3);
    if (currentLevel3 < entryCount3 - 1)
    {
      // For languageId 10, the next-level label is drawn with fontSprites[2] first and then again
      // with fontSprites[0] at the same point.
      if (languageId == 10) {
        fontSprites[2].drawString(g, new StringBuffer().append(getString(149)).append(currentLevel3 + 2).toString(), barX + 100 + 29, 48, 3);
      }
      fontSprites[0].drawString(g, new StringBuffer().append(getString(149)).append(currentLevel3 + 2).toString(), barX + 100 + 29, 48, 3);
    }
  }

  private static String getString(int id)
  {
    // A missing string comes back as the text "--Error--" instead of null, so callers can append
    // the result without a null check.
    return GameEngine.getCachedString(id) == null ? "--Error--" : GameEngine.getCachedString(id);
  }

  /**
   * Finds the first button whose ID equals oldId and gives it newId. If none matches, the table is
   * left as it is, but cursorMoved is still set to true.
   */
  private static void setTouchButtonId(int oldId, int newId)
  {
    new StringBuffer().append("Changing touch button with ID ").append(oldId).append(" to ").append(newId);
    cursorMoved = true;
    int i = 0;
    for (;;)
    {
      if (i >= touchButtonCount)
      {
        i = -1;
        break;
      }
      if (touchButtons[i][0] == oldId) {
        break;
      }
      new StringBuffer().append("iButtonIndex::::::::::").append(-1).toString();
      i++;
    }
    if (i == -1) {
      new StringBuffer().append("touch button with ID ").append(oldId).append(" NOT FOUND");
    } else {
      touchButtons[i][0] = newId;
    }
  }

  private static void drawTitle(y g)
  {
    pauseBriefly();
    // Centers the title box vertically: height 320 and titleHeight 60 give a top of 130.
    drawMessageWithFlags(g, DisplayConstants.gameHeight - titleHeight >> 1, titleHeight, false, null, 5);
    // Draws onto backGraphics2, which update() points at GameEngine.graphics on every frame.
    fontSprites[0].drawString(backGraphics2, getString(347), DisplayConstants.gameWidth >> 1, DisplayConstants.gameHeight >> 1, 3);
  }

  private static void loadLanguage(int language)
  {
    String str;
    // Maps the language ID to the prefix of its resource chunk; any ID outside 1 to 10 falls back
    // to "/EN".
    switch (language)
    {
    case 1: 
      str = "/DE";
      break;
    case 2: 
      str = "/FR";
      break;
    case 3: 
      str = "/SP";
      break;
    case 4: 
      str = "/IT";
      break;
    case 5: 
      str = "/BR";
      break;
    case 6: 
      str = "/PT";
      break;
    case 7: 
      str = "/TR";
      break;
    case 8: 
      str = "/RU";
      break;
    case 9: 
      str = "/PL";
      break;
    case 10: 
      str = "/SC";
      break;
    default: 
      str = "/EN";
      break;
    }
    try
    {
      // Any exception from the load is caught and dropped, so this method never throws.
      System.gc();
      GameEngine.loadChunk(str, 0);
    }
    catch (Exception e) {}
  }

  /**
   * Sets up the experience bar animation: progressStep restarts at 0, and the bar fills by
   * progressSpan points starting from startExp.
   */
  private static void addExperience(int expToAdd, int startExp)
  {
    if (expToAdd != 0) {
      // The menu bar is updated only when some experience was actually gained.
      updateMenuBar(11, true);
    }
    new StringBuffer().append("expToAdd:").append(expToAdd);
    syncLevel(currentExp);
    progressStep = 0;
    // Never animate past the last level's threshold
    if (expToAdd + startExp > expThresholds[(entryCount3 - 1)]) {
      // Example: last threshold 1000, startExp 900 and expToAdd 300 give a span of 100. A startExp
      // already at or above 1000 gives a span of 0.
      progressSpan = (expThresholds[(entryCount3 - 1)] - (startExp < expThresholds[(entryCount3 - 1)] ? startExp : expThresholds[(entryCount3 - 1)]));
    } else {
      progressSpan = expToAdd;
    }
    progressStart = startExp;
  }

  /**
   * Each step runs exactly one block: 0 sets up the screen, 1 handles input for one frame, 2 draws
   * it, and 3 to 5 pass the call on to checkReady, resetScreen and processInput.
   */
  private void updateState(int step)
  {
    if (step == 0)
    {
      setCounter(1);
      effectPending = 1;
      clearMenuItems();
      if (hasMenu) {
        playMenuSound(0, 3);
      }
      setEventState(35);
    }
    if (step == 1)
    {
      updateInput();
      tickTimers();
      decrementNest();
      // counter3 holds the key most recently mapped in onKeyPressed; 5 and 11, which the select
      // keys 23 and -5 map to, close the screen.
      switch (counter3)
      {
      case 5: 
      case 11: 
        touchState = 2;
        throttle(50);
        break;
      default: 
        break;
      }
      if (touchState == 2) {
        menuClosing = true;
      }
      if (menuClosing)
      {
        resetFlags();
        compactMenuItems();
        mapKey(4);
        playSound(20);
      }
      // Clearing counter3 after each pass means a key press is acted on only once.
      counter3 = 0;
      endTouch();
    }
    if (step == 2)
    {
      y g = GameEngine.graphics;
      short top = setColorRgb(1, 0, 3);
      int boxHeight = BitmapFont2.textHeight << 1;
      loadChunkSizes();
      drawMessage(g, top - (boxHeight >> 2), boxHeight, false, null);
      fontSprites[0].drawString(g, getString(388), DisplayConstants.gameWidth / 2, DisplayConstants.gameHeight - fontSprites[0].getRowHeight() - 5, 17);
      // The label shows on 10 of every 16 values of animFrame3, so it blinks.
      if ((animFrame3 & 0xF) < 10) {
        drawLabel(getString(77), 1, 0, false);
      }
    }
    if (step == 3) {
      checkReady();
    }
    if (step == 4) {
      resetScreen();
    }
    if (step == 5) {
      processInput();
    }
  }

  private void showAds(int x, int y)
    throws javax.microedition.a.c
  {
    // adsPending, set by update() on each screen switch, makes the ad command be sent again,
    // except on screen 21.
    if ((adsPending) && (screenMode != 21))
    {
      adsPending = false;
      adsShown = false;
    }
    if (!adsShown)
    {
      new StringBuffer().append("\n\n ---------- CALL SHOW ADS ----------- ").append(0).append("  ").append(y);
      // x is not used; the command carries languageId, a fixed 0 and y.
      GloftDIT2.instance.b(new StringBuffer().append("MIDlet://Ads_showAdsAt_").append(languageId).append("_").append(0).append("_").append(y).toString());
      adsShown = true;
    }
  }

  @Override
  final void update()
  {
    try
    {
      // A pending switch first runs stage 3 for the screen being left. screenMode then takes the
      // value of frameCounter2 and the previous mode goes to subState. The soundOn block that
      // follows resets the counters and runs stage 0 for the new screen.
      if (animating)
      {
        decompressData(3);
        animating = false;
        soundOn = true;
        subState = screenMode;
        screenMode = frameCounter2;
        frameCounter2 = -1;
        adsPending = true;
      }
      if (soundOn)
      {
        soundOn = false;
        difficulty = 0;
        elapsedSum = 0;
        decompressData(0);
      }
      // Stage 1 runs on every frame, and stage 2 runs after the short sleep below.
      decompressData(1);
      difficulty += 1;
      elapsedSum += GameEngine.frameDelta;
      // Both counters are kept to 16 bits, so 65535 plus 1 wraps to 0.
      frameCounter3 = (frameCounter3 + 1 & 0xFFFF);
      cursorIndex = (cursorIndex + GameEngine.frameDelta & 0xFFFF);
      if (endTime == -1L)
      {
        lastTickTime = System.currentTimeMillis();
        endTime = lastTickTime;
      }
      else
      {
        endTime = lastTickTime;
        lastTickTime = System.currentTimeMillis();
      }
      SoundMixer.resumeThread();
      // The gap counts from the previous frame's GameEngine.lastFrameMillis, which is then moved
      // to now for the next frame.
      long elapsed = System.currentTimeMillis() - GameEngine.lastFrameMillis;
      GameEngine.lastFrameMillis = System.currentTimeMillis();
      // A long gap between frames is treated as an interrupt
      if ((screenMode != 13) && (elapsed > 7000L) && (GameEngine.lastFrameMillis > 0L) && ((screenMode != 5 ? 1 : 0) | (screenMode != 2 ? 1 : 0)) != 0)
      {
        pause();
        resume();
        new StringBuffer().append(":: Fake Interrupt :: l_d ").append(elapsed).append(" :: TIME_DELAY_FAKE_INTERUPT ").append(7000);
      }
      backGraphics2 = GameEngine.graphics;
      // The 10 ms sleep on every frame gives other threads time to run; any exception in this
      // block is caught, so the ad handling below still runs.
      Thread.sleep(10L);
      decompressData(2);
    }
    catch (Exception e)
    {
      new StringBuffer().append("EXCEPTION:").append(e).toString();
    }
    try
    {
      // Each listed screen shows the ad at its own y: 284, 250 or 290. Every other screen hides an
      // ad that is showing, using the force-hide command while an ad is still loading.
      if ((screenMode == 4) && (currentScreen == 2)) {
        showAds(0, 284);
      } else if (screenMode == 17) {
        showAds(0, 284);
      } else if (screenMode == 6) {
        showAds(0, 284);
      } else if ((screenMode == 11) && (!adsDisabled)) {
        showAds(0, 250);
      } else if ((screenMode == 2) && (gameMode4 != 8) && (gameMode4 != 9) && (hintCooldown == -1)) {
        showAds(0, 290);
      } else if (adsShown) {
        if (GloftDIT2.instance.b("MIDlet://Ads_isAdLoading")) {
          GloftDIT2.instance.b("MIDlet://Ads_forceHideAds");
        } else {
          GloftDIT2.instance.b("MIDlet://Ads_hideAds");
        }
        adsShown = false;
      }
    }
    catch (Exception e) {}
  }

  @Override
  protected final void onKeyPressed(int keyCode)
  {
    new StringBuffer().append("keyPressed :::::::::::::::;;;;").append(keyCode);
    lastKeyCode2 = keyCode;
    new StringBuffer().append("\n\n --------------keyCode = ").append(keyCode).append("\n\n");
    new StringBuffer().append("\n\n --------------getKeyCode = ").append(lastKeyCode2).append("\n\n");
    // A press within 650 ms of lastTapTime is dropped and moves lastTapTime to now, so a run of
    // quick presses keeps extending the block.
    if (System.currentTimeMillis() - lastTapTime < 650L)
    {
      firstTimeAction = false;
      lastTapTime = System.currentTimeMillis();
      selectedMenu = -1;
      return;
    }
    // Raw code -7 is ignored on screen 22 and on screen 2 in modes 52, 8, 9 and 21. Raw code 5 is
    // always ignored, before any mapping; -5 is not ignored because it maps to 11 below.
    if (((keyCode == -7) && (screenMode == 22)) || ((keyCode == -7) && (screenMode == 2) && (gameMode4 == 52)) || ((keyCode == -7) && (screenMode == 2) && (gameMode4 == 8)) || ((keyCode == -7) && (screenMode == 2) && (gameMode4 == 9)) || ((keyCode == -7) && (screenMode == 2) && (gameMode4 == 21)) || (keyCode == 5)) {
      return;
    }
    if ((keyCode == -7) && (screenMode == 3))
    {
      GloftDIT2.instance.d();
      return;
    }
    // Map device key codes to the game's own key codes
    if (keyCode == 19) {
      // Mapping: 19 and -1 become 8, 20 and -2 become 14, 21 and -4 become 10, 22 and -3 become
      // 12, 23 and -5 become 11.
      keyCode = 8;
    }
    if (keyCode == 20) {
      keyCode = 14;
    }
    if (keyCode == 21) {
      keyCode = 10;
    }
    if (keyCode == 22) {
      keyCode = 12;
    }
    if (keyCode == 23) {
      keyCode = 11;
    }
    if (keyCode == -1) {
      keyCode = 8;
    }
    if (keyCode == -2) {
      keyCode = 14;
    }
    if (keyCode == -5) {
      keyCode = 11;
    }
    if (keyCode == -4) {
      keyCode = 10;
    }
    if (keyCode == -3) {
      keyCode = 12;
    }
    // counter3 is stored before the cooldown check, so updateState still sees the key while
    // cooldown2 blocks the handling below.
    counter3 = keyCode;
    if (cooldown2 > 0) {
      return;
    }
    if (screenState == 10)
    {
      int i;
      // On screen state 10 the key picks an autoCount value, for example 8 gives 21; keys not
      // listed give 0.
      switch (keyCode)
      {
      case 1: 
      case 8: 
        i = 21;
        break;
      case 2: 
      case 14: 
        i = 32;
        break;
      case 3: 
      case 10: 
        i = 23;
        break;
      case 5: 
      case 11: 
      case 18: 
        i = 25;
        break;
      case 12: 
        i = 24;
        break;
      default: 
        i = 0;
      }
      autoCount = i;
    }
    else
    {
      int mask = keyBits = keyToMask(keyCode);
      moveHistory[moveHistoryIndex] = mask;
      // Masking with 0x1F wraps the index from 31 back to 0, so once 32 entries are stored the
      // oldest is overwritten.
      moveHistoryIndex = (moveHistoryIndex + 1 & 0x1F);
      if (moveHistoryCount < 32) {
        moveHistoryCount += 1;
      }
    }
  }

  @Override
  public final void onPointerPressed(int x, int y) {}
}
