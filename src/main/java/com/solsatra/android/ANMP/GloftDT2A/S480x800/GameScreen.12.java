/*
 * Paints the game's main screen and holds the match logic for an 8-column grid whose cells are
 * indexed (row << 3) + col. paintScene picks what to draw from screenState and, on the board
 * screens, from nextState. Many branches rebuild a panel into canvasGraphics once while menuState
 * is nonzero, and repaint their overlay to gfx only while focusIndex2 is nonzero, clearing each
 * flag afterwards. scoreGroup measures the longest same-kind run through a cell and tries each
 * neighbouring colour in a wildcard cell. loadTiles uses a data table to decide which of 38 sprite
 * sheets to release and which to create; all state is static and shared by these methods.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

public final class GameScreen extends GameCanvasBase {
   private static Image overlayImage;
   private static boolean boardChanged;
   private static int comboLevel;
   private static int activeIndex;
   private static int hintTimer;
   private static Image backBuffer;
   private static Graphics canvasGraphics;
   private static Graphics overlayGraphics;
   private static String[] strings;
   private static short[] textWidths;
   private static int panelWidth;
   private static int frameCounter2;
   private static int bgWidth;
   private static int screenState;
   private static int hudOffsetY;
   private static int hudOffsetX;
   private static short[][] levelGrid;
   /**
    * A tutorial step is the levelFlags row chosen by levelGrid[focusedCell][focusStep + 2]; entry
    * 0 of that row selects how the step is drawn.
    */
   private static short[][] levelFlags;
   private static boolean inLevel;
   private static int levelIndex;
   private static int stageNumber;
   private static byte languageIndex;
   private static int gameState;
   private static SoundManager currentDialog;
   private static int frameTimer;
   private static int selectedCell;
   private static int awardIndex;
   private static int boardX;
   private static int boardY;
   private static int nextState;
   private static int gameType;
   private static int cellIndex;
   private static int elapsedTicks2;
   private static int lastDrawnSlot;
   private static int extraA;
   private static int bonusA;
   private static int scoreC;
   private static int listTop;
   private static int listCount;
   private static boolean hudVisible;
   private static int cursorRow4;
   private static int elapsedTime;
   private static int cellHeight4;
   private static int moveCount2;
   private static int stageDone;
   /**
    * While nonzero, the current board-screen branch repaints its overlay to gfx. paintScene sets
    * it to -1 after rebuilding the board, and the branches set it to 0 once they have painted.
    */
   private static int focusIndex2;
   /**
    * Nonzero means the board and the per-state panel must be rebuilt; most branches set it back to
    * 0 after the rebuild.
    */
   private static int menuState;
   private static SpriteSheet[] fontSprites;
   private static SpriteSheet[] sprites;
   private static int currentLevel;
   private static int screenId2;
   /**
    * Holds 38 sheet slots managed by loadTiles; a null slot is not loaded.
    */
   private static SpriteSheet[] spriteSheets = null;
   /**
    * Per-slot flag byte used by loadTiles: value 1 marks a slot for release, 2 marks it as wanted,
    * 4 and 8 record the table choice, and 16 marks it as skipped.
    */
   private static byte[] rawData = null;
   private static int frameDelay = 40;
   private static boolean dataLoaded = false;
   private static int[] dirDeltaD;
   private static int[] dirDeltaE;
   private static int[] levelNameIds;
   private static int difficulty;
   private static int bestTime;
   private static boolean autoPlay;
   private static int[] columnOffsets;
   private static int[] rowOffsets;
   private static int gridCols;
   private static int gridRows;
   /**
    * Cell kinds for the 8x8 board, indexed (row << 3) + col; scoreGroup reads only the low 8 bits.
    */
   private static int[] cellFlags3;
   /**
    * A nonzero entry here or in cellFrozen stops every run scan in scoreGroup at that cell, and
    * makes scoreGroup return 0 when it is the starting cell.
    */
   private static byte[] cellBlocked;
   private static byte[] cellFrozen;
   private static byte[] cellGroups;
   private static int[] groupFlags;
   private static SoundManager bonusEffect;
   private static int focusedCell;
   private static int focusStep;
   private static boolean isWaiting;
   /**
    * Five slots, reset to x 0 and y -1 each time the board is rebuilt.
    */
   private static int[] bubbleX;
   private static int[] bubbleY;
   /**
    * Filled by getFrameRect; the code takes [3] - [1] as a frame's height.
    */
   private static int[] clipRect;
   /**
    * Four neighbour column offsets, paired by index with dirRows.
    */
   private static int[] dirColumns;
   private static int[] dirRows;
   private static SoundManager cursorSprite4;
   private static String footerText;
   /**
    * Six scores, sorted indirectly through listOrder so the scores themselves are never moved.
    */
   private static int[] listScores;
   private static int listIndex;
   private static int[] listOrder;
   private static int pageIndex2;
   private static String stageLabel;
   private static SoundManager cursorEffect;
   private static boolean platformEnabled;
   private static boolean platformForced;
   /**
    * Up to 30 rows of 9 ints, appended by addSpriteEntry; columnCount counts the rows in use.
    */
   private static int[][] layoutRows;
   private static int columnCount;
   private static boolean cutsceneActive;

   /**
    * Returns the longest run through (col, row) of cells that match its kind. It adds the flag 256
    * when the winning axis also found real same-kind cells and the combined count ends above 0. It
    * returns 0 for kinds 25 and 28, for kinds with bit 128 set, for special tiles and for blocked
    * or frozen cells. matchCount is the starting value of every counter, so -1 means one real
    * match leaves a counter at 0.
    */
   private static int scoreGroup(int col, int row, int matchCount) {
      int index = (row << 3) + col;
      int kind = cellFlags3[index] & 255;
      if (kind != 25 && kind != 28 && (kind & 128) == 0 && !isSpecialTile(kind) && cellBlocked[index] == 0 && cellFrozen[index] == 0) {
         if (kind == 24) {
            // Kind 24 stands in for any colour: try each neighbouring colour in its place.
            int usedMask = 0;
            int best = 0;

            for(int d4 = 0; d4 < 4; ++d4) {
               int nc = dirColumns[d4] + col;
               int nr = dirRows[d4] + row;
               // ORing the four values gives a negative result exactly when any of them is
               // negative, so the test passes only when nc and nr both lie between 0 and 7.
               boolean inBounds = (nc | nr | 7 - nc | 7 - nr) >= 0;
               if (inBounds) {
                  int other = cellFlags3[nc + (nr << 3)] & 255;
                  if (other >= 0 && other < 6 && (1 << other & usedMask) == 0) {
                     // The cell briefly takes the neighbour's kind, is scored with matchCount -1,
                     // and is then restored, so the board is unchanged on return. The recursive
                     // call sees a kind below 6 and so never comes back into this branch.
                     int saved = cellFlags3[index];
                     cellFlags3[index] = other;
                     usedMask |= 1 << other;
                     if (best <= scoreGroup(col, row, -1)) {
                        best = scoreGroup(col, row, -1);
                     }

                     cellFlags3[index] = saved;
                  }
               }
            }

            return best;
         } else {
            // hCount, totalCount and matchCount (used as the vertical counter) all start at
            // matchCount; hRun and vRun start at 1 for the cell itself.
            int leftCell = index - 1;
            int hCount = matchCount;
            int totalCount = matchCount;
            int hRun = 1;

            int steps;
            int k;
            // Left scan, where steps is the column. A same-kind cell lengthens the run and raises
            // both counters. A wildcard cell (kind 24) only lengthens the run, except when the
            // scanned kind is 29, where it ends the scan like any other kind.
            for(steps = col - 1; steps >= 0; --steps) {
               k = cellFlags3[leftCell] & 255;
               if (cellBlocked[leftCell] != 0 || cellFrozen[leftCell] != 0) {
                  break;
               }

               if (k == kind) {
                  ++hRun;
                  ++totalCount;
                  ++hCount;
               } else {
                  if (k != 24 || kind == 29) {
                     break;
                  }

                  ++hRun;
               }

               --leftCell;
            }

            // From here steps holds the cell index and k the column, for the right-hand scan.
            steps = index + 1;

            for(k = col + 1; k < 8; ++k) {
               int rightKind = cellFlags3[steps] & 255;
               if (cellBlocked[steps] != 0 || cellFrozen[steps] != 0) {
                  break;
               }

               if (rightKind == kind) {
                  ++hRun;
                  ++totalCount;
                  ++hCount;
               } else {
                  if (rightKind != 24 || kind == 29) {
                     break;
                  }

                  ++hRun;
               }

               ++steps;
            }

            // The vertical scans move 8 cells per row and add to matchCount instead of hCount.
            // Going up, downCell is the row and rightSteps the cell kind; going down, downCell
            // becomes the cell index and rightSteps the row.
            int upCell = index - 8;
            int vRun = 1;

            int downCell;
            int rightSteps;
            for(downCell = row - 1; downCell >= 0; --downCell) {
               rightSteps = cellFlags3[upCell] & 255;
               if (cellBlocked[upCell] != 0 || cellFrozen[upCell] != 0) {
                  break;
               }

               if (rightSteps == kind) {
                  ++vRun;
                  ++totalCount;
                  ++matchCount;
               } else {
                  if (rightSteps != 24 || kind == 29) {
                     break;
                  }

                  ++vRun;
               }

               upCell -= 8;
            }

            downCell = index + 8;

            for(rightSteps = row + 1; rightSteps < 8; ++rightSteps) {
               int downKind = cellFlags3[downCell] & 255;
               if (cellBlocked[downCell] != 0 || cellFrozen[downCell] != 0) {
                  break;
               }

               if (downKind == kind) {
                  ++vRun;
                  ++totalCount;
                  ++matchCount;
               } else {
                  if (downKind != 24 || kind == 29) {
                     break;
                  }

                  ++vRun;
               }

               downCell += 8;
            }

            // The longer run wins, and a tie goes to the horizontal run. Example: kind 3 at column
            // 3 with matchCount 0, kind 3 at column 2, a wildcard at column 1 and kind 1 at column
            // 0, with nothing matching vertically, gives hRun 3, hCount 1, totalCount 1 and vRun
            // 1, so the result is 256 | 3 = 259. With matchCount -1 the counters end at 0 and the
            // result is 3.
            return hRun >= vRun ? (totalCount > 0 && hCount > 0 ? 256 | hRun : hRun) : (totalCount > 0 && matchCount > 0 ? 256 | vRun : vRun);
         }
      } else {
         return 0;
      }
   }

   /**
    * Forwards to GameCanvasBase.pollPlatform only while platformEnabled is set. When screenId2 is
    * 2 and platformForced is off, the call is passed on only in nextState 51, 53, 46, 50, 8, 9, 21
    * or 52 and is dropped otherwise.
    */
   public static void pollPlatform(int p) {
      if (platformEnabled) {
         if (!platformForced && screenId2 == 2 && nextState != 51 && nextState != 53 && nextState != 46 && nextState != 50 && nextState != 8 && nextState != 9 && nextState != 21 && nextState != 52) {
            return;
         }

         GameCanvasBase.pollPlatform(p);
      }

   }

   /**
    * Appends one 9-int row to layoutRows. Slots 0 and 2 to 7 take the arguments, slot 1 takes the
    * y offset columnCount * cellHeight4, slot 8 starts at 0, and moveCount2 becomes the total
    * height. Calls past 30 rows are ignored. Example: with cellHeight4 40 the third entry gets y
    * 80 and moveCount2 becomes 120.
    */
   private static void addSpriteEntry(int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
      if (columnCount < 30) {
         layoutRows[columnCount][0] = i1;
         layoutRows[columnCount][1] = columnCount * cellHeight4;
         layoutRows[columnCount][2] = i2;
         layoutRows[columnCount][3] = i3;
         layoutRows[columnCount][4] = i4;
         layoutRows[columnCount][5] = i5;
         layoutRows[columnCount][6] = i6;
         layoutRows[columnCount][7] = i7;
         layoutRows[columnCount][8] = 0;
         moveCount2 = (columnCount + 1) * cellHeight4;
         ++columnCount;
      }

   }

   /**
    * Paints one frame chosen by screenState: 2 goes to paintScreen and 10 to Board.paint. 4, 5, 32
    * and 33 go to the board screens below, which draw nothing while hasSelection is true.
    * ViewportHelper.setupViewport runs last in every case.
    */
   private static void paintScene(Graphics gfx) {
      switch(screenState) {
      case 2:
         paintScreen(gfx);
         break;
      case 4:
      case 5:
      case 32:
      case 33:
         if (!hasSelection()) {
            if (menuState != 0) {
               // Centres a grid of 60-pixel cells on x 240 and y 478; with 8 columns and 8 rows,
               // boardX is 0 and boardY is 238.
               boardX = 240 - gridCols * 60 / 2;
               boardY = 478 - gridRows * 60 / 2;
               int rowY = boardY;

               for(int row = 0; row < gridRows; ++row) {
                  int colX = boardX;

                  for(int col = 0; col < gridCols; ++col) {
                     int cell = (row << 3) + col;
                     // Cells of kind 26 are left undrawn.
                     if (cellFlags3[cell] != 26) {
                        drawAt(cell, colX, rowY);
                     }

                     colX += 60;
                  }

                  rowY += 60;
               }

               if (currentLevel == 17 || activeIndex <= 2) {
                  drawHud();
               }

               // Setting -1 makes the state branch below repaint its overlay on this frame.
               focusIndex2 = -1;
               if (nextState == 53) {
                  menuState = 0;
               }

               for(int i = 0; i < 5; ++i) {
                  bubbleX[i] = 0;
                  bubbleY[i] = -1;
               }
            }

            if (menuState != 0 && currentLevel != 17) {
               lastDrawnSlot = -1;
            }

            switch(nextState) {
            case 8:
               if (isWaiting) {
                  if (menuState != 0) {
                     menuState = 0;

                     // Bubble sort of listOrder by listScores, highest first; the strict
                     // comparison keeps equal scores in index order. Example: scores 0,5,3,0,0,9
                     // give the order 5,1,2,0,3,4, and trimming the trailing zeros below leaves
                     // listCount at 3.
                     for(int i = 0; i < 6; ++i) {
                        listOrder[i] = i;
                     }

                     boolean sorted;
                     do {
                        sorted = true;

                        for(int i = 0; i < 5; ++i) {
                           if (listScores[listOrder[i]] < listScores[listOrder[i + 1]]) {
                              sorted = false;
                              int temp1 = listOrder[i];
                              listOrder[i] = listOrder[i + 1];
                              listOrder[i + 1] = temp1;
                           }
                        }
                     } while(!sorted);

                     listCount = 6;

                     // Drops zero scores from the end so that only nonzero scores get markers;
                     // listCount can reach 0.
                     while(listCount > 0 && listScores[listOrder[listCount - 1]] == 0) {
                        --listCount;
                     }

                     paintPanel(canvasGraphics);
                     int titleSpace;
                     int titleHeight;
                     // The title frame's height sets how far the list is pushed down; in autoPlay
                     // no title is drawn and no space is kept for it.
                     if (!autoPlay) {
                        spriteSheets[27].getFrameRect(clipRect, languageIndex, 0, 0, 0, false);
                        titleHeight = clipRect[3] - clipRect[1];
                        titleSpace = titleHeight + 68;
                     } else {
                        titleSpace = 0;
                        titleHeight = 0;
                     }

                     // Centres the panel in the 650 pixels below y 150. Example: in autoPlay
                     // panelHeight is 326, so panelTop is (324 >> 1) + 150 = 312, the same top the
                     // other list panels use.
                     int panelHeight = titleSpace + 326;
                     int panelTop = (650 - panelHeight >> 1) + 150;
                     drawHighlightedAt(canvasGraphics, panelTop, panelHeight + 50, false, null, 1);
                     // Rows below are 34 pixels apart, counted from listTop by listIndex.
                     listTop = hudOffsetX + 10 + titleSpace;
                     listIndex = 0;
                     if (!autoPlay) {
                        spriteSheets[27].paintFrame(canvasGraphics, languageIndex, 240, (titleHeight >> 1) + (hudOffsetX + 10), 0, 0, 0);
                        if (difficulty == 10) {
                           fontSprites[1].setPalette(2);
                           fontSprites[1].drawString(canvasGraphics, strings[languageIndex - 1 + 212], 240, hudOffsetX + 10 + titleHeight, 17);
                        } else {
                           fontSprites[0].drawString(canvasGraphics, strings[languageIndex - 1 + 212], 240, hudOffsetX + 10 + titleHeight, 17);
                        }
                     }

                     // The first row is drawn when inLevel is set or gameType is not 4; otherwise
                     // it takes no slot.
                     if (inLevel) {
                        drawStatusLine(canvasGraphics, 0, listTop + listIndex * 34, 102, formatPlayerLabel(elapsedTicks2));
                        ++listIndex;
                     } else if (gameType != 4) {
                        drawStatusLine(canvasGraphics, 0, listTop + listIndex * 34, 102, formatPlayerLabel(elapsedTicks2));
                        ++listIndex;
                     }

                     if (inLevel) {
                        if (difficulty == 10) {
                           fontSprites[1].drawString(canvasGraphics, strings[103], 22, listTop + listIndex * 34, 20);
                           fontSprites[1].drawString(canvasGraphics, formatPlayerLabel(bestTime), 458, listTop + listIndex * 34, 24);
                        } else {
                           fontSprites[0].drawString(canvasGraphics, strings[103], 22, listTop + listIndex * 34, 20);
                           fontSprites[0].drawString(canvasGraphics, formatPlayerLabel(bestTime), 458, listTop + listIndex * 34, 24);
                        }
                     }

                     // This step runs even when the best-time row above was skipped, so that slot
                     // is left blank.
                     ++listIndex;
                     drawLabelAt(canvasGraphics, listTop + listIndex * 34, 101, GameCanvasBase.formatNumber(extraA, 0));
                     ++listIndex;
                     drawLabelAt(canvasGraphics, listTop + listIndex * 34, 104, GameCanvasBase.formatNumber(scoreC, 0));
                     ++listIndex;
                     drawLabelAt(canvasGraphics, listTop + listIndex * 34, 85, GameCanvasBase.formatNumber(bonusA, 0));
                     ++listIndex;
                     drawLabelAt(canvasGraphics, listTop + listIndex * 34, 86, GameCanvasBase.formatNumber(cursorRow4, 0));
                     ++listIndex;

                     // Score labels are spread evenly across the 480-pixel width; with 3 entries
                     // they sit at x 120, 240 and 360.
                     for(int i = 0; i < listCount; ++i) {
                        int cx = (i + 1) * 480 / (listCount + 1);
                        int score = listScores[listOrder[i]];
                        if (difficulty == 10) {
                           fontSprites[1].drawString(canvasGraphics, Integer.toString(score), cx, listTop + 10 + 272, 17);
                        } else {
                           fontSprites[0].drawString(canvasGraphics, Integer.toString(score), cx, listTop + 10 + 272, 17);
                        }
                     }
                  }

                  // Overlay pass, run again only while focusIndex2 is nonzero; the animated
                  // markers sit 34 pixels above the score labels drawn into the panel.
                  if (focusIndex2 != 0) {
                     focusIndex2 = 0;
                     gfx.a(backBuffer, 0, 0, 0);
                     drawHighlightedAt(gfx, hudOffsetX, hudOffsetY, false, null, 2);
                     if (isProgressFull()) {
                        drawBonusLabel();
                     }

                     for(int i = 0; i < listCount; ++i) {
                        int cx = (i + 1) * 480 / (listCount + 1);
                        // The step counter cycles through 32 values and clamps 17 to 31 to 16, so
                        // each marker plays once and then holds frame 16 for the rest of the
                        // cycle.
                        int frame = frameTimer / (1000 / GameConfig.screenHeight) % 32;
                        sprites[(listOrder[i] & 255) + 30].paintAnimFrame(gfx, 1, frame < 17 ? frame : 16, cx, listTop + 10 + 238, 0, 0, 0);
                     }

                     drawPageTitle(gfx);
                  }
               }
               break;
            case 9:
               if (isWaiting) {
                  if (menuState != 0) {
                     menuState = 0;
                     paintPanel(canvasGraphics);
                     drawHighlightedAt(canvasGraphics, 312, 326, false, null, 1);
                     listTop = hudOffsetX + 10;
                  }

                  if (focusIndex2 != 0) {
                     focusIndex2 = 0;
                     gfx.a(backBuffer, 0, 0, 0);
                     // Before elapsedTime reaches 1000, the message shows only while elapsedTime %
                     // 511 is at most 324, which makes it blink; from 1000 on it stays.
                     // getRangeEnd(stageDone) picks one of three messages, and any other result
                     // draws none.
                     if (elapsedTime >= 1000 || elapsedTime % 511 <= 324) {
                        switch(getRangeEnd(stageDone)) {
                        case 0:
                           textWidths = fontSprites[0].wrapText(strings[140], 420, false);
                           fontSprites[0].drawWrappedText(gfx, strings[140], textWidths, 240, hudOffsetX + (hudOffsetY >> 1), 0, 10, 3, -1);
                           break;
                        case 1:
                           textWidths = fontSprites[0].wrapText(strings[141], 420, false);
                           fontSprites[0].drawWrappedText(gfx, strings[141], textWidths, 240, hudOffsetX + (hudOffsetY >> 1), 0, 10, 3, -1);
                           break;
                        case 2:
                           textWidths = fontSprites[0].wrapText(strings[142], 420, false);
                           fontSprites[0].drawWrappedText(gfx, strings[142], textWidths, 240, hudOffsetX + (hudOffsetY >> 1), 0, 10, 3, -1);
                           break;
                        default:
                           break;
                        }
                     }

                     drawHighlightedAt(gfx, hudOffsetX, hudOffsetY, false, null, 2);
                     // The bonus label appears only once the blinking phase is over.
                     if (elapsedTime >= 1000) {
                        drawBonusLabel();
                     }

                     drawPageTitle(gfx);
                  }
               }
               break;
            case 17:
               // Unlike the states that wait for menuState, this one rebuilds the tiles every
               // frame; hudVisible is set between the two drawEntries passes.
               drawTiles(canvasGraphics);
               gfx.a(backBuffer, 0, 0, 0);
               drawEntries(true);
               endTurn();
               paintBoard2(gfx);
               hudVisible = true;
               drawEntries(false);
               drawFrame(gfx);
               if (screenId2 == 2) {
                  drawSelection();
               }

               menuState = 0;
               break;
            case 20:
               if (menuState != 0) {
                  drawTiles(canvasGraphics);
               }

               menuState = 0;
               gfx.a(backBuffer, 0, 0, 0);
               endTurn();
               paintBoard2(gfx);
               drawFrame(gfx);
               if (screenId2 == 2) {
                  String levelValue;
                  String levelLabel;
                  if (autoPlay) {
                     levelLabel = strings[12];
                     levelValue = null;
                  } else {
                     // The level name comes through levelNameIds; the value line shows stageNumber
                     // % 10 + 1, so stageNumber 23 shows 4.
                     int nameId = levelNameIds[levelIndex] + 245;
                     levelLabel = strings[nameId];
                     levelValue = (new StringBuffer()).append("\\2").append(strings[177]).append(" ").append(stageNumber % 10 + 1).toString();
                  }

                  drawHighlighted(gfx, 322, 206, false, null);
                  fontSprites[1].drawString(gfx, levelLabel, 240, 366, 3);
                  if (!autoPlay) {
                     fontSprites[0].drawString(gfx, levelValue, 240, 400, 3);
                  }

                  fontSprites[0].measureText(footerText, null);
                  textWidths = fontSprites[0].wrapText(footerText, 420, false);
                  fontSprites[0].drawWrappedText(gfx, footerText, textWidths, 240, 434, 0, 40, 3, -1);
                  drawBonusLabel();
               }
               break;
            case 21:
               if (isWaiting) {
                  if (menuState != 0) {
                     menuState = 0;
                     paintPanel(canvasGraphics);
                     drawHighlightedAt(canvasGraphics, 312, 326, false, null, 1);
                     listTop = hudOffsetX + 10;
                     spriteSheets[29].getFrameRect(clipRect, pageIndex2 + 1, 0, 0, 0, false);
                     spriteSheets[29].paintFrame(canvasGraphics, pageIndex2 + 1, 240, hudOffsetX + hudOffsetY * 1 / 8, 0, 0, 0);
                     fontSprites[0].drawString(canvasGraphics, strings[pageIndex2 + 220], 240, hudOffsetX + hudOffsetY * 3 / 8, 33);
                     fontSprites[1].drawString(canvasGraphics, strings[180], 240, hudOffsetX + hudOffsetY * 5 / 8, 33);
                     textWidths = fontSprites[0].wrapText(stageLabel, 430, false);
                     fontSprites[0].drawWrappedText(canvasGraphics, stageLabel, textWidths, 240, hudOffsetY * 7 / 8 + hudOffsetX, 0, 3, 33, -1);
                  }

                  if (focusIndex2 != 0) {
                     focusIndex2 = 0;
                     gfx.a(backBuffer, 0, 0, 0);
                     drawHighlightedAt(gfx, hudOffsetX, hudOffsetY, false, null, 2);
                     // Both effects are placed at the same 1/8 height as the sheet 29 frame
                     // painted into the panel.
                     int effectY = hudOffsetX + hudOffsetY * 1 / 8;
                     bonusEffect.posX = 240;
                     bonusEffect.posY = effectY;
                     bonusEffect.paint();
                     cursorEffect.posX = 240;
                     cursorEffect.posY = effectY;
                     cursorEffect.paint();
                     drawBonusLabel();
                     drawPageTitle(gfx);
                  }
               }
               break;
            case 46:
               if (menuState != 0) {
                  drawTiles(canvasGraphics);
               }

               menuState = 0;
               gfx.a(backBuffer, 0, 0, 0);
               paintBoard2(gfx);
               endTurn();
               drawFrame(gfx);
               if (screenId2 == 2) {
                  drawHighlighted(gfx, 356, 138, false, null);
                  if (autoPlay) {
                     fontSprites[1].drawString(gfx, strings[144], 240, 400, 3);
                  } else {
                     fontSprites[1].drawString(gfx, strings[145], 240, 400, 3);
                  }

                  drawBonusLabel();
               }
               break;
            case 52:
               if (isWaiting) {
                  if (menuState != 0) {
                     menuState = 0;
                     paintPanel(canvasGraphics);
                     drawHighlightedAt(canvasGraphics, 312, 326, false, null, 1);
                     listTop = hudOffsetX + 10;
                     textWidths = fontSprites[0].wrapText(strings[170], 430, false);
                     fontSprites[0].drawWrappedText(canvasGraphics, strings[170], textWidths, 240, (hudOffsetY >> 2) + hudOffsetX, 0, 3, 17, -1);
                     spriteSheets[25].getFrameRect(clipRect, awardIndex + 1, 0, 0, 0, false);
                     // The award frame is raised by its own height, so its bottom meets the y
                     // three quarters down the panel where sheet 35's frame is drawn.
                     int awardHeight = clipRect[3] - clipRect[1];
                     spriteSheets[25].paintFrame(canvasGraphics, awardIndex + 1, 240, hudOffsetX + (hudOffsetY * 3 >> 2) - awardHeight, 0, 0, 0);
                     spriteSheets[35].paintFrame(canvasGraphics, getAwardFrame(awardIndex), 240, hudOffsetX + (hudOffsetY * 3 >> 2), 0, 0, 0);
                  }

                  if (focusIndex2 != 0) {
                     focusIndex2 = 0;
                     gfx.a(backBuffer, 0, 0, 0);
                     drawHighlightedAt(gfx, hudOffsetX, hudOffsetY, false, null, 2);
                     drawBonusLabel();
                     drawPageTitle(gfx);
                  }
               }
               break;
            case 53: {
               gfx.a(backBuffer, 0, 0, 0);
               resetBoardView(8, false, 0, 0);

               // All 64 cells are placed through the columnOffsets and rowOffsets tables, not
               // fixed 60-pixel steps.
               for(int i = 0; i < 64; ++i) {
                  drawCell(gfx, i, boardX + columnOffsets[i & 7], boardY + rowOffsets[i / 8], false);
               }

               // 800 - bottomMargin equals boardY + 480, so the two rectangles below sit just
               // above the board and just below it; with boardY 238 they are at y 234 and 718.
               int bottomMargin = 800 - (boardY + 480);
               gfx.a(0);
               gfx.c(0, boardY - 4, 480, 4);
               gfx.c(0, 800 - bottomMargin, 480, 4);
               drawEffects();
               drawInterface(true);
               break;
            }
            default:
               prepareFrame();
               if (nextState == 47) {
                  // In state 47, the group of cellIndex (its low 6 bits) is refreshed first when
                  // the low 6 bits of that group's flags equal 2.
                  int group = cellGroups[cellIndex] & 63;
                  if ((groupFlags[group] & 63) == 2) {
                     refreshGroup(group, false);
                  }
               }

               drawTiles(canvasGraphics);
               drawHud();
               menuState = 0;
               gfx.a(backBuffer, 0, 0, 0);
               endTurn();
               // refreshGroup runs for selectedCell only while currentDialog has frames and has
               // not finished.
               if (currentDialog.frames != null && !currentDialog.isFinished()) {
                  refreshGroup(selectedCell, false);
               }

               // State 7 skips paintBoard2.
               if (nextState != 7) {
                  paintBoard2(gfx);
               }

               drawEntries(true);
               // Only these states leave hudVisible true for drawPieces and the passes after it.
               switch(nextState) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 14:
               case 47:
               case 48:
               case 49:
                  hudVisible = true;
                  break;
               default:
                  hudVisible = false;
                  break;
               }

               drawPieces(gfx);
               drawParticles(gfx);
               drawFrame(gfx);
               drawEntries(false);
               drawOverlay(gfx);
               // Entry 0 of the step picks the drawing: 0 is a text box placed by entries 2, 4, 7
               // and 9, 1 is the cursor sprite, and 2 is the 60x60 cell at column step[1] and row
               // step[2]. Any other value draws nothing.
               if (isTutorialActive() && focusedCell >= 0) {
                  short[] step = levelFlags[levelGrid[focusedCell][focusStep + 2]];
                  switch(step[0]) {
                  case 0: {
                     int boxHeight = fontSprites[0].getLineHeight() * 3 / 2;
                     drawHighlighted(overlayGraphics, step[2] + 100, boxHeight + step[4], true, strings[59]);
                     int textId = step[9] + 341;
                     drawTextBox(strings[textId], 8, step[2] + 100, 464, step[4], 1, 1, step[7], -1, true, false);
                     drawBonusLabel();
                     break;
                  }
                  case 1:
                     overlayGraphics.a(16711680);
                     // The cursor animation advances every frame but is painted only in nextState
                     // 0.
                     cursorSprite4.update(GameCanvasBase.frameTime);
                     if (nextState == 0) {
                        cursorSprite4.paint();
                     }
                     break;
                  case 2: {
                     overlayGraphics.a(16777215);
                     int cellX = boardX + step[1] * 60;
                     int cellY = boardY + step[2] * 60;
                     overlayGraphics.b(cellX, cellY, 60, 60);
                     break;
                  }
                  default:
                     break;
                  }
               }

               if (screenId2 == 2) {
                  if (nextState == 7) {
                     drawHighlightedAt(gfx, 322, 206, false, null, 4);
                     if (autoPlay) {
                        fontSprites[1].drawString(gfx, strings[143], 240, 366, 3);
                     } else {
                        fontSprites[1].drawString(gfx, strings[176], 240, 366, 3);
                     }

                     // gameState -1 is turned into 1 before it selects the tip, so -1 never
                     // reaches the string lookup.
                     if (gameState == -1) {
                        gameState = 1;
                     }

                     int tipId = gameState + 149;
                     String tip = strings[tipId];
                     fontSprites[0].measureText(tip, null);
                     textWidths = fontSprites[0].wrapText(tip, 420, false);
                     fontSprites[0].drawWrappedText(gfx, tip, textWidths, 240, 434, 0, 40, 3, -1);
                  }

                  if (nextState == 51) {
                     drawHighlightedAt(gfx, 356, 138, false, null, 4);
                     if (autoPlay) {
                        fontSprites[1].drawString(gfx, strings[144], 240, 400, 3);
                     } else {
                        fontSprites[1].drawString(gfx, strings[145], 240, 400, 3);
                     }
                  }

                  drawSelection();
               }

               if (cutsceneActive) {
                  gfx.a(0);
                  gfx.c(24, 96, 120, 80);
                  fontSprites[0].drawString(overlayGraphics, "WIN", 84, 136, 3);
               }
               break;
            }
         }

         if (canOpenMenu()) {
            ;
         }
         break;
      case 10:
         Board.paint(gfx);
         break;
      default:
         break;
      }

      ViewportHelper.setupViewport(gfx);
   }

   /**
    * For each sheet slot 0 to 37, decides whether to keep, release or create it, using row base +
    * slot of table 45. base is 1 when reload is true and 41 otherwise; reload is stored in
    * dataLoaded at the end.
    */
   private static void loadTiles(boolean reload) {
      int base;
      if (reload) {
         base = 1;
      } else {
         base = 41;
      }

      int t;
      int i1;
      // After these two loops every slot holds 2, so the next loop examines every slot.
      for(t = 0; t < 38; ++t) {
         rawData[t] = 1;
      }

      for(t = 0; t < 38; ++t) {
         rawData[t] = 2;
      }

      // Column 6 of the row decides whether the slot is wanted; if not, the slot becomes 1 and is
      // released. If wanted, column 7 decides: 2 gives 16, which clears the wanted bit so the slot
      // is neither released nor created; 1 adds 8, later passed to createButton; 0 adds 4.
      for(t = 0; t < 38; ++t) {
         if ((rawData[t] & 2) != 0) {
            i1 = base + t;
            if (isCellBlocked(45, i1, 6)) {
               short yr = tileAt(45, i1, 7);
               if (yr == 2) {
                  rawData[t] = 16;
               } else if (yr == 1) {
                  rawData[t] |= 8;
               } else if (yr == 0) {
                  rawData[t] |= 4;
               }
            } else {
               rawData[t] = 1;
            }
         }
      }

      boolean retVal = false;

      int i2;
      // Release pass: slots marked 1 drop their sheet after its part cache is cleared and it is
      // flushed. retVal records whether any wanted slot is still empty, and nothing below runs
      // when every wanted sheet is present.
      for(i1 = 0; i1 < 38; ++i1) {
         if ((rawData[i1] & 1) != 0) {
            if (spriteSheets[i1] != null) {
               spriteSheets[i1].clearPartCache();
               spriteSheets[i1].flush();
            }

            spriteSheets[i1] = null;
         }

         if (spriteSheets[i1] == null && (rawData[i1] & 2) != 0) {
            retVal = true;
         }
      }

      if (retVal) {
         // The collection runs after the release pass. setArchive must come before any
         // createButton, and releaseStream follows the last one.
         System.gc();
         GameCanvasBase.setArchive("/149");
         // Slot 0 is handled first. On reload, a sheet that already has frame 0 is recreated with
         // default arguments; otherwise, a sheet that lacks frame 0 is preloaded and its caches
         // cleared.
         if (spriteSheets[0] != null) {
            if (reload) {
               if (spriteSheets[0].hasFrame(0)) {
                  spriteSheets[0] = null;
                  spriteSheets[0] = createButton(0, -1, false, false, false, false);
               }
            } else if (!spriteSheets[0].hasFrame(0)) {
               spriteSheets[0].preload(0, 0, -1, -1);
               spriteSheets[0].clearCaches(true);
            }
         }

         for(i1 = 0; i1 < 38; ++i1) {
            if (spriteSheets[i1] == null && (rawData[i1] & 2) != 0) {
               i2 = base + i1;
               // Creation flags come from columns 8 to 11 of the same table row, plus the value-8
               // bit set earlier.
               short flag1 = tileAt(45, i2, 8);
               boolean flag2 = (rawData[i1] & 8) != 0;
               boolean flag3 = isCellBlocked(45, i2, 9);
               boolean flag4 = isCellBlocked(45, i2, 10);
               boolean flag5 = isCellBlocked(45, i2, 11);
               spriteSheets[i1] = createButton(i1, flag1, flag2, flag3, flag4, flag5);
            }
         }

         GameCanvasBase.releaseStream();
      }

      dataLoaded = reload;
   }
}
