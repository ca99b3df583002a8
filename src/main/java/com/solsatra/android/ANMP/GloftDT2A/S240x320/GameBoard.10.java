/*
 * Resolves the matches already found on an 8x8 tile-matching board, one frame per call.
 * resolveMatches is a phase machine held in resolvePhase. The first pass scores every recorded
 * match, updates statistics and starts per-cell clear timers through revealCell. Later passes
 * count those timers down and queue effects as each cell clears, wait for falling tiles and
 * pending animations, then spawn special tiles and apply bonuses and cover changes. It then either
 * hands control back to input or moves toward the end of the level. All state is in static fields
 * shared with the GameEngine helpers, and finishLevel switches state and rebuilds the level data.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Random;
import javax.microedition.androidwrapper.y;

public final class GameBoard
  extends GameEngine
{
  private static int stageIndex;
  private static long stageStartTime;
  private static y boardGraphics;
  private static y hudGraphics;
  private static boolean stageLoaded;
  private static int stageCounter;
  private static int pendingActionCount;
  private static int comboTextOffsetX;
  private static int currentLevel;
  private static short specialTileMode;
  private static short boardLayerMode;
  /**
   * Position and velocity of the flying effect, in 8.8 fixed point: the pixel value shifted left
   * by 8.
   */
  private static int flyingFxX;
  private static int flyingFxY;
  private static int flyingFxVelX;
  private static int flyingFxVelY;
  private static int lastEffectScore;
  private static boolean forceEffect;
  private static int tutorialStep;
  private static int lastMoveTime;
  private static int endSequenceStartTime;
  private static int endSequenceTime;
  private static int boardX;
  private static int boardY;
  private static int inputState;
  /**
   * 0 means idle. Each call pre-increments it, so 0 becomes 1 (scoring setup), 1 becomes 2 (clear
   * timers still running) and 2 becomes 3 (timers done, wait for falling tiles).
   */
  private static int resolvePhase;
  private static int gameType;
  private static boolean targetReached;
  private static int swapCellA;
  private static int swapCellB;
  private static int score;
  private static int bonusTotal;
  private static boolean replaceBonus;
  private static int chainLevel;
  private static int matchCount;
  /**
   * Points per tile before the multiplier. It is reset to 10 after every move settles.
   */
  private static int baseTileScore;
  private static int pendingBonus;
  private static int scanStartX;
  private static int scanOffsetX;
  private static int scanStartY;
  private static int scanOffsetY;
  private static int scanLimit;
  /**
   * Multiplier applied to every match scored in one resolution. Chain level, match length and
   * match count raise it, and it starts again at 1 in each setup pass.
   */
  private static int comboMultiplier;
  private static boolean swapHandled;
  private static int totalMatches;
  private static int multiMatchCount;
  private static int maxMatchesInMove;
  private static int maxChain;
  private static int longestMatch;
  private static int matchesThisLevel;
  private static ImageData[] hudSprites;
  private static ImageData[] effectSprites;
  private static ImageData explosionSprite;
  private static ImageData superExplosionSprite;
  private static ImageData bigMatchSprite;
  private static ImageData mediumMatchSprite;
  private static short[][][] levelLayouts = null;
  private static int layoutIndex;
  private static int backgroundIndex;
  private static int[] rowFillCounts;
  private static int[] columnFillCounts;
  private static int[] dropOffsets;
  private static int[] dropSpeeds;
  /**
   * Each entry packs a tutorial goal: the high byte is the match length minus 2, and the low byte
   * is the colour, where 255 accepts any colour.
   */
  private static short[] tutorialMoves;
  private static int[] columnX;
  private static int[] rowY;
  private static int defaultScanX;
  private static int defaultScanY;
  /**
   * One int per cell. The low 8 bits hold the tile type, with types below 6 being plain colours,
   * and higher bits are flags tested with masks such as 0x1000, 0x40000 and 0x80000.
   */
  private static int[] cells;
  private static int[] specialTriggered;
  private static byte[] cellCovers;
  private static byte[] nextCellCovers;
  private static byte[] cellFlash;
  private static int[] cellClearing;
  /**
   * Remaining clear time per cell, reduced by frameDelta each pass. A cell counts as clearing only
   * while its cellClearing entry is nonzero and this value is positive.
   */
  private static int[] clearTimers;
  /**
   * Marks placed on a match's middle cell: 4 selects the medium match sprite, 5 to 8 the big one
   * and 127 the super explosion when that cell clears.
   */
  private static byte[] specialMarks;
  private static byte[] specialDirections;
  private static byte[] crateHits;
  private static int[] collectibleFrames;
  /**
   * Board cell of each of the 5 collectible slots. A value of -1 means the slot is unused and is
   * left out of the HUD layout count.
   */
  private static int[] collectibleCells;
  /**
   * 0 means the collectible is still on the board, 2 means it was collected during this
   * resolution, and 1 means it was collected and redrawn after the board settled.
   */
  private static byte[] collectibleStates;
  private static AnimationPlayer flyingAnim;
  private static boolean coversPending;
  private static boolean levelFinished;
  private static boolean criticalHit;
  private static int clearedCount;
  private static int bombCounter;
  private static int[] coverFrames;
  private static int[] cellCleared;
  /**
   * Drawing position of each cell in 8.8 fixed point, shifted right by 8 before it is drawn.
   */
  private static int[] cellPosX;
  private static int[] cellPosY;
  /**
   * While positive, resolveMatches returns after tickBoard without advancing. It is set to 10000
   * when longDelayPending is consumed at the end of a resolution.
   */
  private static int resolveDelay;
  private static boolean longDelayPending;
  private static boolean endOfLevel;
  private static boolean endSequenceActive;
  private static boolean tilesClearing;
  private static boolean tutorialActive;
  private static boolean collectiblesEnabled;
  private static boolean breaksCovers;
  /**
   * The five match arrays are parallel and indexed by match number up to matchCount. Direction 2
   * steps one cell right from the start, any other nonzero direction steps 8 cells down, and
   * direction 0 or flag 0 makes the match count as invalid.
   */
  private static int[] matchLengths;
  private static int[] matchStarts;
  private static byte[] matchDirections;
  private static int[] matchColors;
  private static byte[] matchFlags;
  private static int selectionCount;
  private static int[] neighborOffsets;
  private static int renderMode;
  private static int criticalCount;
  /**
   * Frames to skip: each call spends one unit and returns before any phase work.
   */
  private static int resolveWait;
  private static int[] colorRemaining;
  private static int[] colorCleared;
  private static int bestMatchesInMove;
  private static int bestChain;
  private static int currentChain;
  private static int threeMatchCount;
  private static int fourMatchCount;
  private static int fiveMatchCount;
  private static int finalScore;
  private static int pendingAnimations;
  private static Random random;
  private static boolean soundEnabled;
  static String statusText;
  
  // The board is 8x8; a cell index is row * 8 + column.
  private static void resolveMatches()
  {
    // The loop runs once per call, except during the end sequence, when it repeats in the same
    // call while clear timers are still running (phase 1) instead of waiting one frame per step.
    do
    {
      // tickBoard runs on every call, before the wait and delay checks, so the board keeps
      // updating even while resolution is paused.
      tickBoard();
      if (resolveWait > 0)
      {
        resolveWait--;
        return;
      }
      if (resolveDelay > 0) {
        return;
      }
      int specialCell;
      // The setup block runs only when the phase goes from 0 to 1. Phase 1, set below while timers
      // run, becomes 2 and skips straight to the timer pass.
      if (++resolvePhase == 1)
      {
        clearedCount = 0;
        bombCounter = 0;
        if (!endSequenceActive) {
          tilesClearing = false;
        }
        resolvePhase = 2;
        if (!endSequenceActive) {
          // Per-cell clear state is reset only outside the end sequence, so the cascade started
          // there is not cut short. Special marks are wiped only when this move has matches.
          for (int cell = 0; cell < 64; cell++)
          {
            cellClearing[cell] = 0;
            clearTimers[cell] = 0;
            if (matchCount != 0) {
              specialMarks[cell] = 0;
            }
          }
        }
        scanStartX = defaultScanX;
        scanOffsetX = 0;
        scanStartY = defaultScanY;
        scanOffsetY = 0;
        scanLimit = 7;
        pendingBonus = 0;
        comboMultiplier = 1;
        // Length statistics count each match once by its length. Matches longer than 5 add to
        // matchesThisLevel but to none of the three counters.
        matchesThisLevel += matchCount;
        for (int m = 0; m < matchCount; m++)
        {
          switch (matchLengths[m])
          {
          case 3: 
            threeMatchCount++;
            break;
          case 4: 
            fourMatchCount++;
            break;
          case 5: 
            fiveMatchCount++;
            break;
          default: 
            break;
          }
        }
        // The counters are cumulative and not reset here, so these checks fire again on each later
        // resolution once the threshold has been passed.
        if (fourMatchCount >= 100) {
          unlockAchievement(4194304);
        }
        if (fiveMatchCount >= 100) {
          unlockAchievement(8388608);
        }
        if (matchCount > 1)
        {
          multiMatchCount++;
          if (maxMatchesInMove < matchCount) {
            maxMatchesInMove = matchCount;
          }
          if (bestMatchesInMove < matchCount) {
            bestMatchesInMove = matchCount;
          }
        }
        specialCell = -1;
        // A match counts as valid only if both its direction and its flag are nonzero. Invalid
        // matches are still scored below, but they do not drive the special marks.
        int validMatches = matchCount;
        for (int m = 0; m < matchCount; m++) {
          if ((matchDirections[m] == 0) || (matchFlags[m] == 0)) {
            validMatches--;
          }
        }
        int longestIndex = 0;
        if (validMatches >= 1)
        {
          int longest = 0;
          for (int m = 0; m < matchCount; m++) {
            if (matchLengths[m] > longest)
            {
              longest = matchLengths[m];
              longestIndex = m;
            }
          }
          // Middle cell: for a horizontal match of length 5 starting at cell 18, half is 2 and the
          // middle is 20. For a vertical match of length 4 starting at cell 3, the middle is 3 +
          // 2*8 = 19.
          int half = longest / 2;
          int middleCell;
          if (matchDirections[longestIndex] == 2) {
            middleCell = half + matchStarts[longestIndex];
          } else {
            middleCell = (half << 3) + matchStarts[longestIndex];
          }
          // Mark 4 goes to exactly two valid matches, or to one valid match of length 4. Otherwise
          // mark 8 goes to a longest match of 5 or more, or to more than two valid matches. A
          // single match of 3 gets no mark.
          if ((validMatches != 2) && ((longest != 4) || (validMatches != 1)))
          {
            if ((longest >= 5) || (validMatches > 2)) {
              specialMarks[middleCell] = 8;
            }
          }
          else
          {
            specialMarks[middleCell] = 4;
          }
        }
        if (!endOfLevel)
        {
          // The multiplier is the largest of 1, chainLevel and min(length - 2, 3) for each match,
          // with a floor of 4 for two matches and 5 for three or more. For example, one 5-match on
          // the first chain gives 3.
          comboMultiplier = (comboMultiplier > chainLevel ? comboMultiplier : chainLevel);
          maxChain = (maxChain > chainLevel - 1 ? maxChain : chainLevel - 1);
          for (int m = 0; m < matchCount; m++) {
            comboMultiplier = (comboMultiplier > (matchLengths[m] - 2 < 3 ? matchLengths[m] - 2 : 3) ? comboMultiplier : matchLengths[m] - 2 < 3 ? matchLengths[m] - 2 : 3);
          }
          if (matchCount >= 3) {
            comboMultiplier = (comboMultiplier > 5 ? comboMultiplier : 5);
          } else if (matchCount >= 2) {
            comboMultiplier = (comboMultiplier > 4 ? comboMultiplier : 4);
          }
          String comboText = "";
          // A multiplier of 1 selects no text, so no combo message is queued.
          if (comboMultiplier >= 4) {
            comboText = getText(346);
          } else if (comboMultiplier >= 3) {
            comboText = getText(345);
          } else if (comboMultiplier >= 2) {
            comboText = getText(344);
          }
          if (comboText != "") {
            queueText(comboText, 1000, 100, boardX + comboTextOffsetX, boardY + 120, 0, -5, false);
          }
        }
        for (int m = 0; m < matchCount; m++)
        {
          int length = matchLengths[m];
          if (matchDirections[m] == 2)
          {
            // For example, with base 10, a match of 3 and multiplier 4 scores 120, shown over the
            // middle cell. Every match in the move uses the same multiplier.
            int points = baseTileScore * length * comboMultiplier;
            queueScoreText(new StringBuffer().append("").append(points).toString(), 1000, 0, matchStarts[m] + length / 2, 0, -1, true);
            addScore2(points);
            for (int k = 0; k < length; k++)
            {
              revealCell(matchStarts[m] + k, matchDirections[m], matchColors[m]);
              // Only on the first chain, when the swap is not yet handled, the game type is not 4
              // and there are several matches: the first matched cell that is one of the two
              // swapped cells is recorded.
              if ((chainLevel == 1) && (!swapHandled) && (gameType != 4) && (matchCount > 1) && ((matchStarts[m] + k == swapCellB) || (matchStarts[m] + k == swapCellA)) && (specialCell == -1)) {
                specialCell = matchStarts[m] + k;
              }
            }
          }
          else
          {
            int points = baseTileScore * length * comboMultiplier;
            queueScoreText(new StringBuffer().append("").append(points).toString(), 1000, 0, matchStarts[m] + (length / 2 << 3), 0, -1, true);
            addScore2(points);
            for (int k = 0; k < length; k++)
            {
              revealCell(matchStarts[m] + (k << 3), matchDirections[m], matchColors[m]);
              if ((chainLevel == 1) && (!swapHandled) && (gameType != 4) && (matchCount > 1) && ((matchStarts[m] + (k << 3) == swapCellB) || (matchStarts[m] + (k << 3) == swapCellA)) && (specialCell == -1)) {
                specialCell = matchStarts[m] + (k << 3);
              }
            }
          }
        }
        if (currentChain > bestChain) {
          bestChain = currentChain;
        }
        totalMatches += matchCount;
        for (int m = 0; m < matchCount; m++)
        {
          // The colour is read from the start cell of each match, so each match adds one to
          // colorCleared regardless of length. Non-colour types (6 and above) are not counted.
          int color = cells[matchStarts[m]];
          if (color < 6) {
            colorCleared[color]++;
          }
        }
      }
      else
      {
        specialCell = -1;
      }
      if (resolvePhase == 2)
      {
        updateFalling();
        for (int cell = 0; cell < 64; cell++) {
          // Any running timer sets the phase back to 1. The next call's increment then returns it
          // to 2, so this pass repeats until every timer reaches zero.
          if ((cellClearing[cell] != 0) && (clearTimers[cell] > 0))
          {
            tilesClearing = true;
            clearTimers[cell] -= GameEngine.frameDelta;
            resolvePhase = 1;
            if (clearTimers[cell] <= 0)
            {
              // How far the timer ran past zero, for example a timer of 20 with frameDelta 33
              // gives 13. It is passed to every effect queued for this cell.
              int overshoot = -clearTimers[cell];
              clearTimers[cell] = 0;
              cellFlash[cell] = 0;
              clearedCount++;
              if (collectiblesEnabled) {
                for (int slot = 0; slot < 5; slot++) {
                  // A collectible still on the board at this cell is taken. The cell becomes 2080
                  // with a cover, and two sprites are queued, one at the HUD slot and one at the
                  // cell.
                  if ((collectibleCells[slot] == cell) && (collectibleStates[slot] == 0))
                  {
                    collectibleStates[slot] = 2;
                    cells[cell] = 2080;
                    cellCovers[cell] = 1;
                    int collectibleTotal = 0;
                    for (int other = 0; other < 5; other++) {
                      if (collectibleCells[other] != -1) {
                        collectibleTotal++;
                      }
                    }
                    short hudX = getLayoutValue(8, 9, 2);
                    int hudY = getLayoutValue(8, 9, 3) + 5;
                    int cellRow = cell / 8;
                    int startX = (cell & 7) * 30 + boardX + 7;
                    int startY = boardY + cellRow * 30 + 7;
                    // Occupied slots are centred in 19-pixel steps. With 3 occupied slots, the
                    // offset is (2*19)>>1 = 19, so slot 1 lands at hudX + 38.
                    int targetX = ((5 - collectibleTotal) * 19 >> 1) + slot * 19 + hudX;
                    if (collectibleFrames[slot] >= 0)
                    {
                      queueSpriteFull(effectSprites[26], targetX, hudY, collectibleFrames[slot], 7, true, overshoot, -1, 0, 0);
                      queueSpriteFull(effectSprites[26], startX, startY, collectibleFrames[slot], 7, true, overshoot, -1, 40, 0);
                    }
                  }
                }
              }
              // neighborOffsets are added to the cleared cell, and the result must be on the board
              // and accepted by isNeighbor. Crate hits on such neighbours are zeroed with an
              // effect, and when breaksCovers is set their covers are removed except on tile type
              // 31.
              for (int n = 0; n < neighborOffsets.length; n++)
              {
                int neighbor = neighborOffsets[n] + cell;
                if ((neighbor >= 0) && (neighbor < 64) && (isNeighbor(cell, neighbor)))
                {
                  if (crateHits[neighbor] > 0)
                  {
                    int fxX = boardX + columnX[(neighbor & 7)];
                    int fxY = boardY + rowY[(neighbor / 8)];
                    queueSpriteFull(effectSprites[20], fxX, fxY, 1, 1, false, 0, breaksCovers ? 1 : 0, 0, 0);
                    crateHits[neighbor] = 0;
                  }
                  if ((breaksCovers) && ((cells[neighbor] & 0xFF) != 31))
                  {
                    cellCovers[neighbor] = 0;
                    coverFrames[neighbor] = -1;
                  }
                }
              }
              int column = cell & 7;
              int row = cell / 8;
              // Cells are 30 pixels square, so cell 10 (column 2, row 1) is centred at boardX +
              // 75, boardY + 45.
              int centerX = boardX + column * 30 + 15;
              int centerY = boardY + row * 30 + 15;
              int tileType = cells[cell] & 0xFF;
              cellCleared[cell] = 1;
              if (tileType < 6)
              {
                // The colour burst plays only if the score differs from lastEffectScore or
                // forceEffect is set. forceEffect is consumed at that point.
                if ((score != lastEffectScore) || (forceEffect))
                {
                  forceEffect = false;
                  drawSpriteSet(0, centerX, centerY, tileType, 80, -1, -1);
                }
                if ((specialMarks[cell] > 3) && (specialMarks[cell] <= 8))
                {
                  if (specialMarks[cell] == 4) {
                    queueSprite(mediumMatchSprite, centerX, centerY, 0, 1, true, overshoot, -1);
                  } else {
                    queueSprite(bigMatchSprite, centerX, centerY, 0, 1, true, overshoot, -1);
                  }
                }
                else if (specialMarks[cell] == 127) {
                  queueSprite(superExplosionSprite, centerX, centerY, 0, 1, true, overshoot, -1);
                } else {
                  queueSprite(explosionSprite, centerX, centerY, 0, 1, true, overshoot, tileType);
                }
              }
              else
              {
                // Non-colour tiles: exactly 29 is drawn with 400 where other types use 0.
                if (cells[cell] != 29) {
                  drawSpriteSet(1, centerX, centerY, tileType, 0, -1, -1);
                } else {
                  drawSpriteSet(1, centerX, centerY, tileType, 400, -1, -1);
                }
                // Flag order matters: 0x1000 is tested first. Then cells with neither 0x20000 nor
                // type 22 are sorted by 0x10000, 0x2000, value 29 or no 0x40000. Cells with
                // 0x20000 or type 22 take the last branch.
                if ((cells[cell] & 0x1000) != 0)
                {
                  queueSpriteFull(effectSprites[11], centerX, centerY, 12, 1, true, overshoot, -1, 0, 0);
                  playSound(16);
                  queueSpriteFull(explosionSprite, centerX, centerY, 1, 1, false, overshoot, 6, 0, 0);
                }
                else if (((cells[cell] & 0x20000) == 0) && ((cells[cell] & 0xFF) != 22))
                {
                  if ((cells[cell] & 0x10000) != 0)
                  {
                    queueSpriteFull(effectSprites[16], centerX, centerY, 1, 1, true, overshoot, -1, 0, 0);
                    queueSpriteFull(explosionSprite, centerX, centerY, 1, 1, false, overshoot, 6, 0, 0);
                    // Each bomb that clears lowers bombCounter, which was set to 0 in the setup
                    // pass, so it goes negative here.
                    bombCounter--;
                    playSound(15);
                  }
                  else if ((cells[cell] & 0x2000) != 0)
                  {
                    queueSpriteFull(effectSprites[18], centerX, centerY, 0, 1, true, overshoot, -1, 0, 0);
                    queueSpriteFull(explosionSprite, centerX, centerY, 1, 1, false, overshoot, 6, 0, 0);
                    playSound(14);
                  }
                  else if (cells[cell] == 29)
                  {
                    queueSpriteFull(effectSprites[41], centerX, centerY, 6, 1, true, overshoot, -1, 0, 1);
                    queueSpriteFull(effectSprites[42], centerX, centerY, 1, 1, true, overshoot, -1, 400, 0);
                  }
                  else if ((cells[cell] & 0x40000) == 0)
                  {
                    queueSprite(explosionSprite, centerX, centerY, 0, 1, true, overshoot, 7);
                  }
                }
                else
                {
                  queueSpriteFull(effectSprites[17], centerX, centerY, 0, 1, true, overshoot, -1, 0, 0);
                  queueSpriteFull(explosionSprite, centerX, centerY, 1, 1, false, overshoot, 6, 0, 0);
                  playSound(17);
                  criticalHit = true;
                  // The test is for exactly 25, so the unlock call is made once as the count
                  // passes 25.
                  if (++criticalCount == 25) {
                    unlockAchievement(131072);
                  }
                }
              }
              // Cells whose special effect was triggered play it now. 0x40000 is checked first,
              // then 0x1000, then 0x8000.
              if (specialTriggered[cell] != 0)
              {
                if ((cells[cell] & 0x40000) != 0)
                {
                  // The effect plays only for direction 1, but the direction is cleared either way
                  // so it cannot replay.
                  if (specialDirections[cell] == 1)
                  {
                    queueSpriteFull(effectSprites[12], centerX, centerY, 0, 1, true, overshoot, -1, 0, 1);
                    queueSpriteFull(effectSprites[13], centerX, centerY, 0, 1, false, overshoot, -1, 0, 0);
                    queueSpriteFull(explosionSprite, centerX, centerY, 1, 1, false, overshoot, 6, 0, 0);
                    specialDirections[cell] = 0;
                    playSound(13);
                  }
                  else
                  {
                    specialDirections[cell] = 0;
                  }
                }
                else if ((cells[cell] & 0x1000) != 0)
                {
                  // bit 1: horizontal blast, bit 2: vertical blast
                  if ((specialDirections[cell] & 0x1) != 0)
                  {
                    // Each half of a blast is skipped at the board edge: column 0 gets no left
                    // part and column 7 no right part. Rows are handled the same way below.
                    if (column > 0)
                    {
                      queueSpriteFull(effectSprites[11], centerX, centerY, 3, 1, true, overshoot, -1, 320, 1);
                      queueSpriteFull(effectSprites[11], centerX, centerY, 4, -1, true, overshoot, -1, 320, 1);
                      queueSpriteFull(effectSprites[11], centerX, centerY, 5, -1, true, overshoot, -1, 320, 1);
                    }
                    if (column < 7)
                    {
                      queueSpriteFull(effectSprites[11], centerX, centerY, 0, 1, true, overshoot, -1, 320, 1);
                      queueSpriteFull(effectSprites[11], centerX, centerY, 1, -1, true, overshoot, -1, 320, 1);
                      queueSpriteFull(effectSprites[11], centerX, centerY, 2, -1, true, overshoot, -1, 320, 1);
                    }
                  }
                  if ((specialDirections[cell] & 0x2) != 0)
                  {
                    if (row > 0)
                    {
                      queueSpriteFull(effectSprites[11], centerX, centerY, 6, 1, true, overshoot, -1, 320, 1);
                      queueSpriteFull(effectSprites[11], centerX, centerY, 7, -1, true, overshoot, -1, 320, 1);
                      queueSpriteFull(effectSprites[11], centerX, centerY, 8, -1, true, overshoot, -1, 320, 1);
                    }
                    if (row < 7)
                    {
                      queueSpriteFull(effectSprites[11], centerX, centerY, 9, 1, true, overshoot, -1, 320, 1);
                      queueSpriteFull(effectSprites[11], centerX, centerY, 10, -1, true, overshoot, -1, 320, 1);
                      queueSpriteFull(effectSprites[11], centerX, centerY, 11, -1, true, overshoot, -1, 320, 1);
                    }
                  }
                  specialDirections[cell] = 0;
                }
                else if ((cells[cell] & 0x8000) != 0)
                {
                  flyingAnim.setSource(effectSprites[14]);
                  flyingAnim.offsetX = centerX;
                  flyingAnim.offsetY = centerY;
                  // The flying effect starts at the cell centre in 8.8 fixed point. A horizontal
                  // velocity of 512 equals 2 pixels.
                  flyingFxX = (centerX << 8);
                  flyingFxY = (centerY << 8);
                  flyingFxVelX = 512;
                  flyingFxVelY = 0;
                  flyingAnim.setSequence(0, 1);
                  queueSpriteFull(explosionSprite, centerX, centerY, 1, 1, false, overshoot, 6, 0, 0);
                  playSound(18);
                }
                // colorRemaining is reduced only for triggered cells of a plain colour.
                if (tileType < 6) {
                  colorRemaining[tileType]--;
                }
                // 0x80000 marks the cell as handled in this resolution. It is removed from every
                // cell once the board settles.
                cells[cell] |= 0x80000;
              }
            }
          }
        }
        for (int m = 0; m < matchCount; m++)
        {
          // A timer on a match's start cell that has dropped to zero or below is clamped back to
          // exactly 0.
          int start = matchStarts[m];
          if (clearTimers[start] <= 0) {
            clearTimers[start] = 0;
          }
        }
      }
    } while ((resolvePhase == 1) && (endSequenceActive));
    // Phase 3 is entered once per settle round: clearing flags are wiped and the phase moves to 4.
    if (resolvePhase == 3)
    {
      resolvePhase++;
      for (int cell = 0; cell < 64; cell++) {
        cellClearing[cell] = 0;
      }
    }
    if (resolvePhase >= 3)
    {
      // While tiles are still falling, the phase drops to 2. The next call's increment brings it
      // back to 3, which clears the flags again before checking.
      if (updateFalling()) {
        resolvePhase = 2;
      }
      // Only a positive counter is reset, so a negative count from exploding bombs is kept.
      if (bombCounter > 0) {
        bombCounter = 0;
      }
    }
    // Final settlement waits for falling tiles to stop and for pendingAnimations to reach 0.
    // During the end sequence it does not wait for animations.
    if ((resolvePhase >= 3) && ((pendingAnimations == 0) || (endSequenceActive)))
    {
      if (longDelayPending)
      {
        resolveDelay = 10000;
        longDelayPending = false;
      }
      int bonus = pendingBonus;
      if (bonus > 0)
      {
        hudSprites[0].setFrame(1);
        // Game type 1 never changes bonusTotal. Otherwise the bonus either replaces or adds to it,
        // depending on replaceBonus.
        if (gameType != 1)
        {
          if (replaceBonus) {
            bonusTotal = bonus;
          } else {
            bonusTotal = bonus + bonusTotal;
          }
        }
        hudSprites[0].setFrame(0);
      }
      if (gameType == 7)
      {
        finalScore = score;
        if (score >= ((int[]) null)[currentLevel + 1])
        {
          targetReached = true;
          resolvePhase = 0;
          if (selectionCount > 0) {
            clearSelection();
          }
          changeState(6);
          startEffect(3, 300, 14, 13);
          return;
        }
      }
      for (int cell = 0; cell < 64; cell++) {
        cells[cell] &= ~0x80000;
      }
      int validMatches = matchCount;
      int tutorialMatched = 0;
      // The tutorial step advances at most once per move. For example, the goal 0x0103 needs a
      // valid match of length 3 (1 + 2) in colour 3. longestMatch tracks invalid matches too.
      for (int m = 0; m < matchCount; m++)
      {
        if ((matchDirections[m] != 0) && (matchFlags[m] != 0))
        {
          if ((tutorialActive) && (tutorialMatched == 0) && (matchLengths[m] == (tutorialMoves[tutorialStep] >> 8) + 2) && ((matchColors[m] == (tutorialMoves[tutorialStep] & 0xFF)) || ((tutorialMoves[tutorialStep] & 0xFF) == 255)))
          {
            tutorialStep++;
            tutorialMatched = 1;
          }
        }
        else
        {
          validMatches--;
        }
        longestMatch = (longestMatch > matchLengths[m] ? longestMatch : matchLengths[m]);
      }
      int longest = 0;
      int longestIndex = 0;
      if (validMatches >= 1)
      {
        longest = 0;
        for (int m = 0; m < matchCount; m++) {
          if (matchLengths[m] > longest)
          {
            longest = matchLengths[m];
            longestIndex = m;
          }
        }
        // A special tile is earned by a 4-match when there are one or two valid matches, or by any
        // match of 5 or more.
        if (((longest == 4) && ((validMatches == 1) || (validMatches == 2))) || (longest >= 5))
        {
          // search outward from the middle of the match for a plain tile
          int offset = longest / 2;
          // The step alternates sides around the middle: for length 5 the offsets tried are 2, 1,
          // 3, 0, 4. The search stops when the offset leaves the match or a cell holding a value
          // from 0 to 5 is found.
          int step = -1;
          int targetCell;
          do
          {
            if (matchDirections[longestIndex] == 2) {
              targetCell = matchStarts[longestIndex] + offset;
            } else {
              targetCell = matchStarts[longestIndex] + (offset << 3);
            }
            if ((cells[targetCell] < 0) || (cells[targetCell] >= 6))
            {
              targetCell = -1;
              offset += step;
              if (step < 0) {
                step = 1 - step;
              } else {
                step = -1 - step;
              }
            }
          } while ((offset >= 0) && (offset < longest) && (targetCell == -1));
          if (targetCell != -1)
          {
            // A 4-match gives type 2 and raises the multiplier to at least 2. Five or more gives
            // type 4 and at least 3. The tile is created only for matches with flag 1 while
            // specialTileMode is not 2.
            int specialType = 0;
            if (longest == 4)
            {
              specialType = 2;
              comboMultiplier = (comboMultiplier > 2 ? comboMultiplier : 2);
            }
            if (longest >= 5)
            {
              specialType = 4;
              comboMultiplier = (comboMultiplier > 3 ? comboMultiplier : 3);
            }
            if ((matchFlags[longestIndex] == 1) && (specialTileMode != 2)) {
              createSpecialTile(targetCell, specialType);
            }
          }
        }
      }
      if ((gameType != 4) && (validMatches > 1))
      {
        int startMatch;
        do
        {
          // Picks a random match with a nonzero direction. There is always one here, because
          // validMatches > 1 requires matches with nonzero direction.
          startMatch = absValue(random.nextInt()) % matchCount;
        } while (matchDirections[startMatch] == 0);
        int length = matchLengths[startMatch];
        int pos;
        int startPos = pos = absValue(random.nextInt()) % length;
        int m = startMatch;
        // Starting at a random position, the scan walks forward through the cells of each match,
        // wrapping to match 0. It stops at the first plain-colour cell or once it is back at the
        // starting position.
        for (;;)
        {
          int target;
          if (matchDirections[m] == 2) {
            target = matchStarts[m] + pos;
          } else {
            target = matchStarts[m] + (pos << 3);
          }
          boolean plainTile = (cells[target] >= 0) && (cells[target] < 6);
          if (!plainTile)
          {
            pos++;
            if (pos >= matchLengths[m])
            {
              pos = 0;
              m++;
              if (m >= matchCount) {
                m = 0;
              }
            }
            if ((pos != startPos) || (m != startMatch)) {
              continue;
            }
          }
          if ((plainTile) && (specialTileMode != 2))
          {
            // Two valid matches whose longest is under 4 give type 1 with a multiplier of at least
            // 4. More than two, with the longest under 5, give type 3 with at least 5. Larger
            // matches were handled above.
            if ((validMatches == 2) && (longest < 4))
            {
              comboMultiplier = (comboMultiplier > 4 ? comboMultiplier : 4);
              createSpecialTile(target, 1);
              break;
            }
            if ((validMatches > 2) && (longest < 5))
            {
              comboMultiplier = (comboMultiplier > 5 ? comboMultiplier : 5);
              createSpecialTile(target, 3);
            }
          }
          break;
        }
      }
      // Triggered cells become type 25 unless they carry 0x800. In both cases the trigger flag is
      // cleared.
      for (int cell = 0; cell < 64; cell++) {
        if (specialTriggered[cell] != 0)
        {
          if ((cells[cell] & 0x800) == 0) {
            cells[cell] = 25;
          }
          specialTriggered[cell] = 0;
        }
      }
      // Collectibles taken in this resolution move to state 1 and their cell is redrawn into
      // boardGraphics at its current fixed-point position.
      if (collectiblesEnabled) {
        for (int slot = 0; slot < 5; slot++) {
          if (collectibleStates[slot] == 2)
          {
            collectibleStates[slot] = 1;
            int cell = collectibleCells[slot];
            int drawX = boardX + (cellPosX[cell] >> 8);
            int drawY = boardY + (cellPosY[cell] >> 8);
            drawCell(boardGraphics, cell, drawX, drawY, true);
          }
        }
      }
      if (coversPending)
      {
        coversPending = false;
        if (boardLayerMode == 1) {
          // Queued cover changes apply only in layer mode 1. coverFrames is reset wherever a cell
          // gains or loses its cover, and the queue is cleared for the next move.
          for (int cell = 0; cell < 64; cell++)
          {
            boolean wasCovered = cellCovers[cell] > 0;
            cellCovers[cell] = nextCellCovers[cell];
            if (((!wasCovered) && (cellCovers[cell] != 0)) || ((wasCovered) && (cellCovers[cell] == 0))) {
              coverFrames[cell] = -1;
            }
            nextCellCovers[cell] = 0;
          }
        }
      }
      baseTileScore = 10;
      clearedCount = 0;
      if (endOfLevel)
      {
        // The level ends only when no tiles are clearing, at least 500 has passed since
        // lastMoveTime and at most one action is pending. The first time this starts the end
        // sequence, and the next time switches to state 46.
        if ((!tilesClearing) && (GameEngine.currentTime - lastMoveTime >= 500) && (pendingActionCount <= 1))
        {
          if (!endSequenceActive)
          {
            startEndSequence();
            endSequenceActive = true;
            endSequenceTime = GameEngine.currentTime;
            endSequenceStartTime = GameEngine.currentTime;
          }
          else
          {
            changeState(46);
          }
          resolvePhase = 0;
        }
        else
        {
          // When not yet settled, the game goes to state 50 outside the end sequence, or the end
          // sequence is restarted inside it. Either way the phase returns to idle.
          if (!endSequenceActive) {
            changeState(50);
          } else {
            startEndSequence();
          }
          resolvePhase = 0;
        }
      }
      else
      {
        // A normal move is over: the swap flag is cleared and input state 4 is restored before
        // play resumes.
        swapHandled = false;
        resolvePhase = 0;
        inputState = 4;
        resumePlay();
      }
    }
    // Every call that gets past the early returns ends by setting render mode 11 and marking the
    // board dirty.
    renderMode = 11;
    markDirty(768);
  }
  
  /**
   * Switches to state 7 and resets level data before playing the optional sound. levelFinished is
   * set before initLevel runs, so it is already true during level setup.
   */
  private static void finishLevel()
  {
    changeState(7);
    resetLevelData();
    if (soundEnabled) {
      AnimationPlayer.queueSound(1, 9, 1, 100, 3);
    }
    levelFinished = true;
    initLevel();
  }
}
