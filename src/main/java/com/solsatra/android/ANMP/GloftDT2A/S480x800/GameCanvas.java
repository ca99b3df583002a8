/*
 * Static menu, panel and board logic for a 480x800 game screen, with all shared state held in
 * static fields. buildMenu lays out the item column for a menu array and records it as
 * currentMenu. Each frame, updateItemHover turns pointer and key input into selectedAction, and
 * drawItems renders the items from the menuItems rows. drawLabeledPanel draws the framed panel
 * behind menus, and moveCell and tryFillCell work on a board grid with a row stride of 8. The
 * progress, unlock and page-scroll helpers update the counters that the caller reads after each
 * frame.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

public final class GameCanvas extends GameCanvasBase {
   private static Image extraResource;
   private static int frameCounter;
   private static int storedValue;
   private static long storedTime;
   private static Graphics screenGraphics;
   private static String[] texts;
   private static int layoutBase;
   private static short[] menuTitleLines;
   private static int layoutLeft;
   private static int layoutTop;
   private static int layoutRight;
   private static int layoutBottom;
   private static int layoutWidth;
   private static int layoutHeight;
   private static int layoutCenterX;
   private static int layoutCenterY;
   private static boolean altModeActive;
   private static int blinkCounter;
   private static int panelHeight;
   private static int panelTop;
   private static int menuTop;
   private static int menuHeight;
   private static int menuItemSpacing;
   private static int menuFirstItemY;
   private static int menuButtonHeight;
   private static int menuButtonWidth;
   private static int recordedRowCount;
   private static int currentTheme;
   private static int selectedLevel;
   private static int sceneId;
   private static int matchCount;
   private static int chainLength;
   private static int touchPhase;
   private static boolean clearHighlightOnMiss;
   private static int touchValue;
   private static int committedTouchValue;
   private static boolean touchMoved;
   private static boolean touchHeld;
   private static int activeTouchCount;
   private static int pageHeight;
   private static int scrollFrom;
   private static int pageWrapOffset;
   private static int scrollTo;
   private static int scrollDelta;
   private static int pageIndex;
   private static AnimationPlayer panelTopAnim;
   private static AnimationPlayer panelBottomAnim;
   private static boolean menuItemFocused;
   private static int unlockSetId;
   private static int progressValue;
   private static int progressStep;
   private static int progressTime;
   private static int progressStart;
   private static int progressRange;
   private static int progressThreshold;
   private static int lastPanelAnimFrame;
   private static boolean menuActionPending;
   private static int pressedItemIndex;
   private static SpriteSheet[] fontSheets;
   private static SpriteSheet[] uiSprites;
   private static int gameState;
   private static int pendingState;
   private static short[][][] layerGrids = null;
   private static SpriteSheet[] spriteSheets = null;
   private static int activeCount;
   private static boolean[] enabledFlags;
   private static boolean exitRequested;
   private static int headerTextId;
   private static int[] themeColorIndices;
   private static boolean returnToPause;
   private static boolean extraContentUnlocked;
   private static boolean resetPressedOnBuild;
   private static boolean menuNoHeader;
   private static boolean menuAltLayout;
   private static boolean menuAutoPlace;
   private static int menuTitleTextId;
   private static int menuTitleHeight;
   private static int menuTitleLineHeight;
   private static int menuLayoutFlags;
   private static int[] resultMenu;
   private static int textStyleId;
   private static boolean nextLevelAvailable;
   private static boolean levelFailed;
   private static int[] mainMenuFirstRun;
   private static int[] mainMenu;
   private static int[] optionsMenu;
   private static int[] confirmMenu;
   private static int[] helpMenu;
   private static int[] infoMenu;
   private static int[] pauseOptionsMenu;
   private static int[] secondaryMenu;
   private static int[] extraMenu;
   private static int[] ingameOptionsMenu;
   private static int[] pauseMenu;
   private static int[] auxiliaryMenu;
   private static int[] detailMenu;
   private static int[] summaryMenu;
   private static int[] subMenu;
   private static int[] nestedMenu;
   private static int[] popupMenu;
   private static int[] levelMenu;
   private static int[] currentMenu;
   private static int[] previousMenu;
   private static int contextId;
   /**
    * Holds up to 128 rows of 21 ints each, filled in order by pushHistoryRow; recordedRowCount is
    * the next free row.
    */
   private static int[][] recordedRows;
   private static byte[] bonusFlags;
   /**
    * One state per level, indexed by level number; the code tests for 0 (locked), sets 1 when
    * unlocking, and checks for 2 on level 0 to decide whether menu entry 128 is shown.
    */
   private static byte[] levelStates;
   private static int savedProgress;
   private static int gridWidth;
   private static int gridHeight;
   /**
    * Board cells stored row by row with a fixed stride of 8, so a cell is at (row << 3) + column;
    * the low byte holds the tile type and higher bits hold extra flags such as 0x20000.
    */
   private static int[] gridCells;
   private static int[] visitedCells;
   private static byte[] cellTimers;
   private static byte[] cellMarks;
   private static boolean primaryControlOn;
   private static boolean secondaryControlOn;
   private static boolean resumeRequested;
   private static int[] cellOffsetX;
   private static int[] cellOffsetY;
   private static int[] boundsBuffer;
   private static boolean alternateSettingOn;
   private static int controlScheme;
   private static boolean vibrationSupported;
   private static boolean vibrationOn;
   private static boolean soundOn;
   private static boolean musicOn;
   private static boolean confirmKeyPressed;
   private static boolean backKeyPressed;
   private static long menuConfirmTime;
   /**
    * Each row describes one menu item: [0] action or text id, [1] and [2] centre x and y, [3]
    * width used for the blink marker, [4] and [5] hit-box size, [6] sprite sheet, [7] base frame,
    * [8] optional sheet frame or -1, [9] state bits (1 focused, 2 pressed look, 4 hidden, 8 kept
    * across overlay menus, 0x10 blinking marker, 0x20 silent).
    */
   private static int[][] menuItems;
   private static int menuItemCount;
   private static int focusedItem;
   private static int selectedAction;
   private static int progressPointCount;
   private static int[] progressPoints;
   private static int pageCount;
   private static int titleFontIndex;
   private static int panelStaticOnlyMode;
   private static int panelAnimOnlyMode;
   private static int defaultPanelColor;
   private static int[] themeColors;

   /**
    * Flags select the layout: 1 or 2 picks the static-only or animation-only mode, 4 keeps
    * panelTop/panelHeight from being stored, 8 centres the title bar on top, 0x10 uses the title
    * font without the "\2" prefix, and 0x20 stops the panel from growing to fit the title.
    */
   private static void drawLabeledPanel(Graphics graphics, int top, int height, boolean withTitle, String title, int flags) {
      boolean useTitleFont = (flags & 0x10) != 0;
      boolean storeBounds = (flags & 4) == 0;
      boolean centerTitle = (flags & 8) != 0;
      boolean growWithTitle = (flags & 0x20) == 0;
      int mode;
      if ((flags & 1) != 0) {
         mode = panelStaticOnlyMode;
      } else if ((flags & 2) != 0) {
         mode = panelAnimOnlyMode;
      } else {
         mode = 0;
      }

      int fontIndex;
      if (useTitleFont) {
         fontIndex = titleFontIndex;
      } else {
         fontIndex = 0;
      }

      int lineHeight = fontSheets[fontIndex].getLineHeight();
      // A quarter of the line height is used as the margin above the title text.
      int titleMargin = fontSheets[fontIndex].getLineHeight() >> 2;
      // the panel animations advance at most once per frame
      if (lastPanelAnimFrame != frameCounter) {
         panelTopAnim.advance(GameCanvasBase.frameTime);
         panelBottomAnim.advance(GameCanvasBase.frameTime);
      }

      // Recording the frame number means a second panel drawn in the same frame renders the
      // animations without advancing them again.
      lastPanelAnimFrame = frameCounter;
      if (withTitle) {
         // For example, a line height of 24 gives a margin of 6 and a title height of 30. With
         // flag 8 the top moves up by 15 and the panel grows by 30, so the title bar straddles the
         // requested top.
         int titleHeight = lineHeight + titleMargin;
         if (growWithTitle) {
            top = centerTitle ? top - (titleHeight >> 1) : top - titleHeight;
            height += titleHeight;
         }
      }

      uiSprites[4].renderPart(boundsBuffer, 2, 0, 0, 0);
      if (mode != panelAnimOnlyMode) {
         // The tiled background fill runs between a call to d with the panel rectangle and a call
         // to d with the full 480x800 screen.
         graphics.d(0, top + 1, 480, height);
         int color = defaultPanelColor;
         // The theme colour is used in states 6, 11, 20 and 21, and in state 2 except for scenes
         // 8, 9, 21 and 52; everywhere else the default colour is used.
         GameCanvasBase.fillBufferValue(gameState == 6 || gameState == 20 || gameState == 21 || gameState == 11
               || gameState == 2 && sceneId != 8 && sceneId != 9 && sceneId != 52 && sceneId != 21
               ? themeColors[themeColorIndices[currentTheme]] : color);
         GameCanvasBase.drawTiled(graphics, 0, top + 1, 480, height);
         graphics.d(0, 0, 480, 800);
      }

      // The shared currentGraphics points at the target for the animation renders and is always
      // reset to baseGraphics before returning.
      if (graphics == null) {
         GameCanvasBase.currentGraphics = GameCanvasBase.baseGraphics;
      } else {
         GameCanvasBase.currentGraphics = graphics;
      }

      if (withTitle) {
         if (mode != panelAnimOnlyMode) {
            uiSprites[4].drawFrame(graphics, 1, 240, top, 0, 0, 0);
         }

         if (mode != panelStaticOnlyMode) {
            panelTopAnim.offsetX = 240;
            panelTopAnim.offsetY = top;
            panelTopAnim.render();
         }

         if (mode != panelAnimOnlyMode) {
            if (useTitleFont) {
               fontSheets[fontIndex].drawString(graphics, title, 240, top + titleMargin + (lineHeight >> 1), 3);
            } else if (textStyleId == 10) {
               fontSheets[1].drawString(graphics, "\\2" + title, 240, top + titleMargin + (lineHeight >> 1), 3);
            } else {
               fontSheets[fontIndex].drawString(graphics, "\\2" + title, 240, top + titleMargin + (lineHeight >> 1), 3);
            }
         }
      } else {
         if (mode != panelAnimOnlyMode) {
            uiSprites[4].drawFrame(graphics, 1, 240, top, 0, 0, 0);
         }

         if (mode != panelStaticOnlyMode) {
            panelTopAnim.offsetX = 240;
            panelTopAnim.offsetY = top;
            panelTopAnim.render();
         }
      }

      if (mode != panelAnimOnlyMode) {
         uiSprites[4].drawFrame(graphics, 3, 240, top + height, 0, 0, 0);
      }

      if (mode != panelStaticOnlyMode) {
         panelBottomAnim.offsetX = 240;
         panelBottomAnim.offsetY = top + height;
         panelBottomAnim.render();
      }

      GameCanvasBase.currentGraphics = GameCanvasBase.baseGraphics;
      if (storeBounds) {
         panelTop = top;
         panelHeight = height;
      }

   }

   private static void pushHistoryRow(int[] row) {
      // Once 128 rows are stored, further rows are dropped without notice.
      if (recordedRowCount != 128) {
         for (int column = 0; column < 21; ++column) {
            recordedRows[recordedRowCount][column] = row[column];
         }

         ++recordedRowCount;
      }

   }

   /**
    * The layout is measured first, then the items are added and their labels are adjusted for the
    * menu type. The menu array's element 0 is a header id and the items start at index 1; negative
    * entries take no place in the column.
    */
   private static void buildMenu(int[] menu, int centerY, int layoutHint) {
      menuActionPending = false;
      resetIdle();
      // Before any progress is saved, the main menu is replaced by its first-run variant, and all
      // later main-menu checks accept either array.
      if (menu == mainMenu && savedProgress == 0) {
         menu = mainMenuFirstRun;
      }

      menuTitleHeight = 0;
      menuTitleLineHeight = 0;
      if (menuTitleTextId != -1) {
         menuTitleLines = fontSheets[0].wrapText(texts[menuTitleTextId], 420, false);
         menuTitleLineHeight = fontSheets[0].getLineHeight();
         // The first element of the wrapped result is multiplied by the line height as the number
         // of lines, plus one line of padding above and below. For example, 3 lines at 30 px give
         // 60 + 90 = 150.
         menuTitleHeight = menuTitleLineHeight * 2 + menuTitleLines[0] * fontSheets[0].getLineHeight();
      }

      menuLayoutFlags = 8;
      if (menuAltLayout) {
         menuLayoutFlags |= 0x10;
      }

      menuItemSpacing = 63;
      int itemCount = menu.length;
      // slotCount can differ from the array length: the main menu gains a slot for each extra
      // entry Board reports and loses one while level 0 is not in state 2, matching the skip of
      // entry 128 below.
      int slotCount = menu.length;
      if (menu == mainMenu || menu == mainMenuFirstRun) {
         if (Board.showsExtraMenuEntry()) {
            ++slotCount;
         }

         if (Board.showsSecondExtraMenuEntry()) {
            ++slotCount;
         }
      }

      if ((menu == mainMenu || menu == mainMenuFirstRun) && levelStates[0] != 2) {
         --slotCount;
      }

      // measure the vertical extent of the item column
      if (gameState != 4 || contextId != 2) {
         int offsetY = 0;

         // Each slot is 63 px below the previous one. The first item's frame bounds give menuTop
         // and the last slot's bounds give menuHeight; frame 3 is used for the main menu's first
         // button.
         for (int slot = 1; slot < slotCount; ++slot) {
            if (slot >= itemCount || menu[slot] >= 0) {
               if ((menu == mainMenu || menu == mainMenuFirstRun) && slot == 1) {
                  spriteSheets[30].getFrameBounds(boundsBuffer, 3, 0, offsetY, 0, false);
                  menuTop = boundsBuffer[1];
               } else if (slot == 1) {
                  spriteSheets[30].getFrameBounds(boundsBuffer, 0, 0, offsetY, 0, false);
                  menuTop = boundsBuffer[1];
               }

               if (slot == slotCount - 1) {
                  spriteSheets[30].getFrameBounds(boundsBuffer, 0, 0, offsetY, 0, false);
                  menuHeight = boundsBuffer[3] - menuTop;
               }
            }

            offsetY = menuItemSpacing + offsetY;
         }
      }

      boolean hasHeader;
      if (!menuNoHeader && menu[0] != -1) {
         hasHeader = true;
      } else {
         hasHeader = false;
      }

      // This centres the column on centerY. For example, with slotCount 5, centerY 400 and no
      // title, the first item is at 400 - 3*63/2 = 306 and items follow at 369, 432 and 495.
      menuFirstItemY = (menuAutoPlace && hasHeader ? addLayer(centerY - (menuHeight >> 1), menuHeight, hasHeader, menuLayoutFlags) : centerY)
            + (menuTitleHeight >> 1) - (slotCount - 2) * menuItemSpacing / 2;
      menuHeight += menuTitleHeight + 60;
      // After the title height and 60 px of margin are added, menuTop is recentred on centerY.
      menuTop = centerY - menuHeight / 2;
      spriteSheets[30].getFrameBounds(boundsBuffer, 0, 0, 0, 0, false);
      menuButtonWidth = boundsBuffer[2] - boundsBuffer[0] + 30;
      menuButtonHeight = boundsBuffer[3] - boundsBuffer[1] + 30;
      // Buttons get 15 px of padding on each side. If that would not fit within the 63 px spacing,
      // the height is limited to 63: a frame 40 px high leaves 23 spare, 23/2 = 11 < 15, so the
      // height becomes 63 instead of 70.
      int spare = 63 - (boundsBuffer[3] - boundsBuffer[1]);
      if (spare / 2 < 15) {
         menuButtonHeight = spare + (boundsBuffer[3] - boundsBuffer[1]);
      }

      // these menus keep the persistent items of the previous menu
      if (menu != pauseMenu && menu != ingameOptionsMenu && menu != auxiliaryMenu && menu != detailMenu && menu != summaryMenu
            && menu != nestedMenu && menu != subMenu && menu != popupMenu && menu != pauseOptionsMenu && menu != secondaryMenu
            && menu != extraMenu) {
         resetSelection();
      } else if (previousMenu != null) {
         // For overlay menus, only items carrying state bit 8 are kept from the previous menu;
         // every other menu starts with an empty item list.
         removeInactiveItems();
      }

      int itemY = menuFirstItemY;
      if (gameState != 4 || contextId != 2) {
         for (int index = 1; index < itemCount; ++index) {
            if (menu[index] >= 0) {
               // Entry 128 is hidden under the same condition that removed a slot from slotCount,
               // so the drawn positions match the measured column.
               if (menu[index] == 128 && levelStates[0] != 2) {
                  continue;
               }

               if ((menu == mainMenu || menu == mainMenuFirstRun) && index == 1) {
                  drawSprite2(menu[index], 240, itemY, menuButtonWidth, menuButtonHeight, 30, 3);
                  spriteSheets[30].getFrameBounds(boundsBuffer, 3, 0, itemY, 0, false);
               } else {
                  drawSprite2(menu[index], 240, itemY, menuButtonWidth, menuButtonHeight, 30, 0);
                  if (index == 1) {
                     spriteSheets[30].getFrameBounds(boundsBuffer, 0, 0, itemY, 0, false);
                  }
               }

               if (index == menu.length - 1) {
                  spriteSheets[30].getFrameBounds(boundsBuffer, 0, 0, itemY, 0, false);
               }
            }

            itemY = menuItemSpacing + itemY;
         }
      }

      if (resetPressedOnBuild) {
         pressedItemIndex = -1;
      }

      if (menu == mainMenu || menu == mainMenuFirstRun) {
         if (levelStates[0] == 0) {
            setRowFlag(128, 2, true);
         }
      } else if (menu == levelMenu) {
         // On every tenth level, for example index 9 or 19, entry 172 is passed to
         // updateScoreEntry with 128. Otherwise, entry 172 gets flag 2 on the last level (index
         // 119 or above) or when the next level is still in state 0.
         if ((selectedLevel + 1) % 10 == 0) {
            updateScoreEntry(172, 128);
         } else if (selectedLevel >= 119 || levelStates[selectedLevel + 1] == 0) {
            setRowFlag(172, 2, true);
         }
      }

      if (menu == pauseMenu || menu == pauseOptionsMenu) {
         if (contextId == 11 || contextId == 26 && altModeActive) {
            if (contextId == 26 && altModeActive) {
               drawRect(2, 7, 3, 764);
            } else if (headerTextId != 0) {
               drawRect(2, 7, 3, headerTextId);
            }

            drawCentered(65551, 2, 7, 15);
         }

         if (sceneId == 51 || sceneId == 46 || sceneId == 7) {
            setRowFlag(34, 2, true);
         }
      }

      if (menu == optionsMenu || menu == ingameOptionsMenu || menu == pauseOptionsMenu) {
         // Each option row switches to its "off" label through updateScoreEntry only when the
         // matching setting is off. Vibration has a separate label when it is not supported at
         // all.
         setRowFlag(404, 32, true);
         setRowFlag(406, 32, true);
         setRowFlag(18, 32, true);
         if (!soundOn) {
            updateScoreEntry(404, 405);
         }

         if (!musicOn) {
            updateScoreEntry(406, 407);
         }

         if (!vibrationSupported) {
            updateScoreEntry(20, 21);
         } else if (!vibrationOn) {
            updateScoreEntry(20, 22);
         }

         if (primaryControlOn && !secondaryControlOn) {
            updateScoreEntry(125, 124);
         } else if (!primaryControlOn && secondaryControlOn) {
            updateScoreEntry(125, 123);
         }

         if (controlScheme == 1) {
            updateScoreEntry(23, 25);
         }

         if (alternateSettingOn) {
            updateScoreEntry(26, 27);
         }
      }

      if (!extraContentUnlocked) {
         setRowFlag(71, 16, true);
      }

      if (menu == mainMenu || menu == mainMenuFirstRun) {
         drawCentered(65539, 2, 0, 15);
         drawCentered(65540, 2, 8, 15);
         drawCentered(65549, 2, 5, 15);
         drawCentered(65550, 2, 6, 15);
      } else if (menu == optionsMenu) {
         drawCentered(65541, 4, 1, 15);
         drawCentered(65537, 4, 3, 15);
         drawCentered(65538, 4, 4, 15);
      } else if (menu == ingameOptionsMenu) {
         drawCentered(65541, 4, 1, 15);
      } else if (menu == helpMenu) {
         drawCentered(65541, 18, 10, 15);
      } else if (menu == infoMenu) {
         drawCentered(65541, 19, 13, 15);
      } else if (menu == confirmMenu) {
         drawCentered(65541, 32, 1, 15);
      } else if (menu == resultMenu) {
         drawCentered(65537, 44, 3, 15);
         drawCentered(65538, 44, 4, 15);
         if (!levelFailed || nextLevelAvailable) {
            drawCentered(65541, 44, 1, 15);
         }
      } else {
         // Only menus without their own branch above record the outgoing menu as previousMenu, so
         // overlay menus know what to return to.
         previousMenu = currentMenu;
      }

      currentMenu = menu;
   }

   private static boolean isCellBlocked(int layer, int column, int row) {
      return layerGrids[45][column][row] == 1;
   }

   private static boolean moveCell(int direction, int column, int row, boolean animate) {
      // Directions are 1 left, 2 right, 3 up (-8) and 4 down (+8). An edge cell, or a neighbour
      // that fails isNotTileType26, returns false and changes nothing.
      int index = (row << 3) + column;
      int movedCell = gridCells[index];
      int target;
      switch (direction) {
      case 1:
         if (column == 0) {
            return false;
         }

         target = index - 1;
         if (!isNotTileType26(gridCells[target])) {
            return false;
         }

         if (animate) {
            // The two cells' draw offsets move by equal and opposite amounts, in step with the
            // value swap below.
            cellOffsetX[index] -= 15360;
            cellOffsetX[target] += 15360;
         }
         break;
      case 2:
         if (column == gridWidth - 1) {
            return false;
         }

         target = index + 1;
         if (!isNotTileType26(gridCells[target])) {
            return false;
         }

         if (animate) {
            cellOffsetX[index] += 15360;
            cellOffsetX[target] -= 15360;
         }
         break;
      case 3:
         if (row == 0) {
            return false;
         }

         target = index - 8;
         if (!isNotTileType26(gridCells[target])) {
            return false;
         }

         if (animate) {
            cellOffsetY[index] -= 15360;
            cellOffsetY[target] += 15360;
         }
         break;
      case 4:
         if (row == gridHeight - 1) {
            return false;
         }

         target = index + 8;
         if (!isNotTileType26(gridCells[target])) {
            return false;
         }

         if (animate) {
            cellOffsetY[index] += 15360;
            cellOffsetY[target] -= 15360;
         }
         break;
      default:
         // Any other direction swaps the cell with itself, so only the type-24 conversion below
         // runs, and the method still returns true.
         target = index;
         break;
      }

      gridCells[index] = gridCells[target];
      gridCells[target] = movedCell;
      if (animate) {
         byte mark = cellMarks[index];
         cellMarks[index] = cellMarks[target];
         cellMarks[target] = mark;
      }

      // A type-24 cell becomes plain 22 if bit 0x20000 is set. Otherwise the XOR clears the low
      // byte and 0x17 sets type 23 with the upper bits kept, for example 0x10018 becomes 0x10017.
      if ((gridCells[index] & 0xff) == 24) {
         if ((gridCells[index] & 0x20000) != 0) {
            gridCells[index] = 22;
         } else {
            gridCells[index] = gridCells[index] ^ 0x18 | 0x17;
         }
      }

      if ((gridCells[target] & 0xff) == 24) {
         if ((gridCells[target] & 0x20000) != 0) {
            gridCells[target] = 22;
         } else {
            gridCells[target] = gridCells[target] ^ 0x18 | 0x17;
         }
      }

      // Any cell that ends up as exactly 22 has its timer restarted at 127.
      if (gridCells[index] == 22) {
         cellTimers[index] = 127;
      }

      if (gridCells[target] == 22) {
         cellTimers[target] = 127;
      }

      return true;
   }

   private static boolean tryFillCell(int column, int row, boolean firstOption, boolean secondOption) {
      int cellType = gridCells[(row << 3) + column] & 0xff;
      // Type 25, any type with bit 0x80, and special tiles cannot be filled.
      if (cellType == 25 || (cellType & 0x80) != 0 || isSpecialTile(cellType)) {
         return false;
      }

      // The 64 visited entries and both counters must be cleared before checkLineCaptures runs,
      // because it accumulates into them. The result depends only on whether it found at least one
      // match.
      for (int index = 0; index < 64; ++index) {
         visitedCells[index] = 0;
      }

      chainLength = 0;
      matchCount = 0;
      checkLineCaptures(column, row, 0, firstOption, secondOption);
      return matchCount > 0;
   }

   private static boolean readShortFlag(byte[] data, int offset) {
      int low = data[offset] & 0xff;
      // Reads a little-endian 16-bit value, low byte first, and reports whether it is non-zero.
      // Bytes 0x00, 0x01 give 256, which counts as true.
      return (short)((data[offset + 1] & 0xff) << 8 | low) != 0;
   }

   private static void updateMenuState() {
      // When the last touch has ended, a value from phase 1 is committed to committedTouchValue
      // and the phase goes back to idle. The held and moved flags are cleared on every call, so
      // they only last for one frame.
      if (activeTouchCount <= 0) {
         if (touchPhase == 1) {
            committedTouchValue = touchValue;
         }

         touchPhase = 0;
      }

      touchHeld = false;
      touchMoved = false;
   }

   private static void resetSelection() {
      menuItemCount = 0;
      selectedAction = -1;
      menuItemFocused = false;
   }

   private static void removeInactiveItems() {
      // Rows after a removed item shift up one place, and the index steps back so the row moved
      // into this slot is checked too. Order is kept.
      for (int item = 0; item < menuItemCount; ++item) {
         if ((menuItems[item][9] & 8) == 0) {
            for (int next = item; next < menuItemCount - 1; ++next) {
               for (int field = 0; field < 10; ++field) {
                  menuItems[next][field] = menuItems[next + 1][field];
               }
            }

            --menuItemCount;
            --item;
         }
      }

   }

   private static void updateItemHover() {
      selectedAction = -1;
      // In touch phase 2, every focus bit and the focused flag are cleared before hit testing.
      if (touchPhase == 2) {
         menuItemFocused = false;

         for (int item = 0; item < menuItemCount; ++item) {
            menuItems[item][9] &= ~1;
         }
      }

      for (int item = 0; item < menuItemCount; ++item) {
         int[] entry = menuItems[item];
         int width = entry[4];
         int height = entry[5];
         // Items are hit-tested by a box centred on their position. For example, centre (240, 300)
         // with size 200x60 gives left 140 and top 270.
         int left = entry[1] - (width >> 1);
         int top = entry[2] - (height >> 1);
         if (!isPointerPressedIn(left, top, width, height) && !isPointerHoveringIn(left, top, width, height)) {
            if (clearHighlightOnMiss) {
               menuItems[item][9] &= ~1;
            }
         } else {
            // Only items with none of bits 1, 2 or 4 take focus. The previous item loses bit 1, a
            // press plays sound 20, and focusedItem follows the new item unless the previous one
            // has id 65537 or 65538.
            if ((menuItems[item][9] & 7) == 0) {
               try {
                  menuItems[focusedItem][9] &= ~1;
               } catch (Exception ignored) {
                  // no item may be focused yet
               }

               menuItems[item][9] |= 1;
               if (isPointerPressedIn(left, top, width, height)) {
                  playSound2(20);
               }

               if (focusedItem < 0 || menuItems[focusedItem][0] != 65538 && menuItems[focusedItem][0] != 65537) {
                  focusedItem = item;
               } else {
                  focusedItem = -1;
               }

               if (menuItems[item][0] != 22) {
                  pollPlatform(50);
               }
            }

            menuItemFocused = true;
         }

         // A release inside the box selects the item only while nothing else is selected and its
         // bits 2 and 4 are clear. A confirm or back key selects the first item reached, then the
         // key flag is cleared so later items are not picked by the same press.
         if ((selectedAction == -1 && isPointerReleasedIn(left, top, width, height, false) || confirmKeyPressed || backKeyPressed)
               && ((menuItems[item][9] & 6) == 0 || confirmKeyPressed || backKeyPressed)) {
            menuItems[item][9] &= ~1;
            selectedAction = menuItems[item][0];
            // a confirm key picks the default action of the current screen
            if (confirmKeyPressed) {
               // States 2 and 21 always map to 65536. Other screens pick a fixed action from
               // gameState and contextId, for example 52 for context 36 and 55 for context 29,
               // with 65541 as the default.
               if (gameState != 2 && gameState != 21) {
                  if (gameState == 11 && !altModeActive) {
                     selectedAction = 65544;
                  } else if (gameState == 6 && contextId == 11 || gameState == 11 && altModeActive && contextId == 26) {
                     selectedAction = 46;
                  } else if (contextId != 35 && contextId != 20 && contextId != 42) {
                     if (contextId == 36) {
                        selectedAction = 52;
                     } else if (contextId == 29) {
                        selectedAction = 55;
                     } else if (contextId != 37 && contextId != 40) {
                        if (contextId != 23 && contextId != 41) {
                           selectedAction = 65541;
                        } else {
                           selectedAction = 37;
                        }
                     } else {
                        selectedAction = 41;
                     }
                  } else {
                     selectedAction = 38;
                  }
               } else {
                  selectedAction = 65536;
               }

               confirmKeyPressed = false;
            }

            // a back key leaves the current screen
            if (backKeyPressed) {
               // Outside states 2 and 21, back either returns 65544 or 33 in state 11, or changes
               // state directly: to 21 when returning to a pause screen, otherwise to 2 with a
               // resume request.
               if (gameState != 2 && gameState != 21) {
                  if (gameState == 11 && !altModeActive) {
                     selectedAction = 65544;
                  } else if (gameState == 11) {
                     selectedAction = 33;
                     exitRequested = true;
                  } else if (returnToPause) {
                     returnToPause = false;
                     changeState(21);
                  } else {
                     resumeRequested = true;
                     menuItemFocused = false;
                     changeState(2);
                  }
               } else {
                  selectedAction = 65536;
               }

               touchPhase = 0;
               backKeyPressed = false;
            }

            if (gameState == 4 && contextId == 4 && selectedAction == 65541) {
               menuConfirmTime = System.currentTimeMillis();
            }

            // Items with bit 0x20, and action 404, select without playing sound 19.
            if ((menuItems[item][9] & 0x20) == 0 && selectedAction != 404) {
               playSound2(19);
            }
         }
      }

   }

   private static void drawItems() {
      // The frame of fontSheets[0] is saved and restored around the loop, so callers keep their
      // frame even though both fonts are reset to frame 0 here.
      int savedFrame = fontSheets[0].getCurrentFrame();
      fontSheets[2].setFrame(0);
      fontSheets[0].setFrame(0);

      for (int item = 0; item < menuItemCount; ++item) {
         if ((menuItems[item][9] & 4) == 0) {
            int[] entry = menuItems[item];
            int x = entry[1];
            int y = entry[2];
            int frame = entry[8];
            if (frame != -1) {
               spriteSheets[entry[6]].setFrame(frame);
            }

            // The pressed look (bit 2) takes priority over focus (bit 1); they draw base frame + 2
            // and + 1 respectively.
            if ((entry[9] & 2) != 0) {
               spriteSheets[entry[6]].drawFrame(screenGraphics, entry[7] + 2, x, y, 0, 0, 0);
            } else if ((entry[9] & 1) != 0) {
               spriteSheets[entry[6]].drawFrame(screenGraphics, entry[7] + 1, x, y, 0, 0, 0);
            } else {
               spriteSheets[entry[6]].drawFrame(screenGraphics, entry[7], x, y, 0, 0, 0);
            }

            // ids below 0x10000 are text ids
            if (entry[0] < 65536) {
               // Items with base frame 20 use font 0 centred on y; all others use font 2, 3 px
               // lower.
               if (entry[7] == 20) {
                  fontSheets[0].drawString(screenGraphics, texts[entry[0]], x, y - 3 + 3, 3);
               } else {
                  fontSheets[2].drawString(screenGraphics, texts[entry[0]], x, y + 3, 3);
               }
            }

            // The marker shows while blinkCounter % 10 is 6 to 9, so it is visible 4 ticks out of
            // every 10.
            if ((entry[9] & 0x10) != 0 && blinkCounter % 10 > 5) {
               uiSprites[7].drawFrame(screenGraphics, 0, x + (entry[3] >> 1), y, 0, 0, 0);
            }
         }
      }

      fontSheets[0].setFrame(savedFrame);
   }

   private static void advanceProgress() {
      // On the last step, the time is fixed at 1500 and the value is pinned to the second-to-last
      // progress point.
      if (progressStep >= progressPointCount - 1) {
         progressTime = 1500;
         progressValue = progressPoints[progressPointCount - 2];
      } else {
         progressTime += GameCanvasBase.frameTime;
         if (progressTime > 1500) {
            progressTime = 1500;
         }

         // The value moves linearly over 1500 ms. For example, a start of 100 and a range of 600
         // give 400 at 750 ms.
         progressValue = progressStart + progressTime * progressRange / 1500;
         // The threshold adds up the step ranges, so a step is passed when the value exceeds its
         // running total. At most one step advances per call.
         if (progressValue > progressThreshold + getRangeEnd(progressStep)) {
            progressThreshold += getRangeEnd(progressStep);
            ++progressStep;
         }
      }

   }

   private static boolean isProgressFull() {
      // This becomes true once advanceProgress has clamped the time to 1500.
      return progressTime == 1500;
   }

   private static void updateUnlocks() {
      computeVisibleRange(unlockSetId);
      int unlockedCount = 0;

      for (int level = 0; level < 80; ++level) {
         // Levels with a required step of 0 or less are not counted and are never unlocked here.
         // Others move from 0 to 1 once progressStep reaches their requirement.
         int requiredStep = visibleToBoardIndex(level);
         if (requiredStep > 0) {
            if (levelStates[level] != 0) {
               ++unlockedCount;
            }

            if (requiredStep <= progressStep && levelStates[level] == 0) {
               levelStates[level] = 1;
            }
         }
      }

      // Levels 80 to 119 are always unlocked, whatever the progress.
      for (int group = 8; group < 12; ++group) {
         for (int level = 0; level < 10; ++level) {
            if (levelStates[group * 10 + level] == 0) {
               levelStates[group * 10 + level] = 1;
            }
         }
      }

      int bonusIndex = 0;

      // Every passed step whose range start is 1 sets the next bonus flag, starting at index 8.
      for (int step = 0; step < progressStep; ++step) {
         if (getRangeStart(step) == 1) {
            if (bonusFlags[bonusIndex + 8] == 0) {
               bonusFlags[bonusIndex + 8] = 1;
            }

            ++bonusIndex;
         }
      }

      int bonusCount = 0;

      for (int bonus = 0; bonus < 4; ++bonus) {
         if (bonusFlags[bonus + 8] != 0) {
            ++bonusCount;
            // Each bonus counts as 10, so for example 24 counted levels plus 4 bonuses reach the
            // 64 that triggers showScreen(1).
            unlockedCount += 10;
         }
      }

      if (bonusCount == 4) {
         showScreen(2);
      }

      if (unlockedCount == 64) {
         showScreen(1);
      }

   }

   private static void computeRowBoundsDown() {
      // Scrolling down one page: with pageHeight 600 and pageIndex 1, it goes from 600 to 1200
      // with a delta of -600.
      scrollFrom = pageIndex * pageHeight;
      scrollTo = (pageIndex + 1) * pageHeight;
      // The delta is computed before the last-page adjustment, so it is always a full page.
      scrollDelta = -(scrollTo - scrollFrom);
      if (pageIndex + 1 == pageCount) {
         scrollTo -= pageWrapOffset;
      }

   }

   private static void computeRowBoundsUp() {
      // Scrolling up mirrors the down case, giving a delta of +pageHeight. When moving above page
      // 0, pageWrapOffset is added to the target, and the delta is not changed.
      scrollFrom = pageIndex * pageHeight;
      scrollTo = (pageIndex - 1) * pageHeight;
      scrollDelta = -(scrollTo - scrollFrom);
      if (pageIndex - 1 < 0) {
         scrollTo += pageWrapOffset;
      }

   }
}
