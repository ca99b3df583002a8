/*
 * Draws the pieces of an 8-column, 64-cell board screen: checkered squares with group decorations,
 * cell pieces chosen from type-code bits, chain links between linked cells, a menu header with
 * icon and wrapped name, and aligned or clipped text. All state lives in static fields shared by
 * every method, so sprites, fontSprites, strings, levelData, the offset tables and the per-cell
 * arrays must be filled before any draw call. Output goes to a passed target, or to canvasGraphics
 * or graphics as picked by onCanvas. Several methods change a sprite frame or the clip for one
 * draw and then restore it. addCell fills a fixed pool of up to 200 animated entries.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import javax.microedition.androidwrapper.Graphics;

public final class GameScreen extends GameCanvasBase {
   private static int frameCounter;
   private static Graphics canvasGraphics;
   private static Graphics graphics;
   private static String[] strings;
   private static short[] textWidths;
   private static int frameCounter4;
   private static int currentItem;
   private static String currentItemName;
   private static String currentItemLabel;
   private static int menuWidth2;
   private static int itemX;
   private static int itemTextX;
   private static int iconIndex2;
   private static int iconHeight;
   private static int fontHeight;
   private static SoundManager hintIcon;
   private static int levelIndex2;
   /**
    * Pool filled in order by addCell; activeCount2 is the next free slot and activeCount5 counts
    * the entries added as active.
    */
   private static SoundManager[] activeActors;
   private static SoundManager currentDialog;
   private static int activeCount2;
   private static int frameTimer;
   private static int cursorCol;
   private static int cursorRow3;
   private static int boardX;
   private static int boardY;
   private static int nextState;
   private static int anchorX3;
   private static int bonusType;
   private static int fromRow;
   /**
    * Index 0 is the default font; index 1 replaces it in the two-column label rows when difficulty
    * is 10.
    */
   private static SpriteSheet[] fontSprites;
   private static SpriteSheet[] sprites;
   private static byte[] cellTimer;
   private static int[] cellFlags3;
   /**
    * Text layout specs indexed [row][col]: [2],[3] box x and y, [5],[6] width and height, [7] font
    * index, [8] frame override, [9] and [10] horizontal and vertical alignment code, [12] mode (1
    * clipped, 2 wrapped).
    */
   private static short[][][] levelData = null;
   private static int[] cellTypes;
   /**
    * Two square colors per row; drawBoard picks the row from cellTypes[levelIndex2] and the column
    * from the checker parity.
    */
   private static int[][] cellGrid;
   private static int difficulty;
   private static int[][] itemTable;
   private static int drawFlags2;
   private static int[] colOffsets2;
   private static int[] rowOffsets;
   /**
    * Group number per cell, 0 for none; drawBoard marks group g as bit g-1 of an int mask.
    */
   private static byte[] cellGroupIds;
   private static int[] groupFlags;
   private static int[] cellScreenX;
   private static int[] cellScreenY;
   private static byte[] groupFrames;
   private static int[] cellGroup;
   /**
    * prevLink and nextLink hold the cell index of the chain neighbour, or -1; a difference of 1 is
    * the same row and 8 is the next row, since cells are numbered row by row, 8 per row.
    */
   private static byte[] prevLink;
   private static byte[] nextLink;
   private static byte[] cellBlocked;
   private static int[] actorTypes;
   private static byte[] actorPhase;
   private static byte[] actorLayer;
   private static int[] actorDelays;
   private static SoundManager cursorSprite3;
   private static int[] posX2;
   private static int[] posY2;
   private static int[] posX3;
   private static int[] posY3;
   private static boolean allSlotsFull;
   /**
    * Cell-index deltas that drawBoard visits around each cell, the cell itself included when a
    * delta is 0.
    */
   private static int[] neighborOffsets;
   private static int activeCount5;
   /**
    * Five held slots; when allSlotsFull is set, drawBoard darkens every cell listed here with a
    * positive count.
    */
   private static int[] heldCell;
   private static byte[] heldCount;

   /**
    * Stores sprite, position, type, delay and layer in the next pool slot, marks it phase 1 when
    * active, optionally starts sequence playSequence at playFrame (-1 skips this) and then
    * advances it by advanceBy when positive.
    */
   private static void addCell(SpriteSheet sprite, int x, int y, int playSequence, int playFrame, boolean active, int advanceBy, int type, int delay, int layer) {
      // Calls after the 200th entry are ignored, so activeCount2 stops at 200 and nothing signals
      // the drop.
      if (activeCount2 < 200) {
         actorDelays[activeCount2] = delay;
         actorLayer[activeCount2] = (byte)layer;
         activeActors[activeCount2].setFrameSet(sprite);
         SoundManager entry = activeActors[activeCount2];
         entry.offsetX = x;
         entry.offsetY = y;
         actorTypes[activeCount2] = type;
         if (active) {
            actorPhase[activeCount2] = 1;
            ++activeCount5;
         } else {
            actorPhase[activeCount2] = 0;
         }

         if (playSequence != -1) {
            activeActors[activeCount2].play(playSequence, playFrame);
         }

         if (advanceBy > 0) {
            activeActors[activeCount2].advance(advanceBy);
         }

         ++activeCount2;
      }

   }

   /**
    * Turns the alignment codes into anchor flags with the MIDP Graphics values and moves the point
    * inside the box; for example vAlign 1 with y 100 and height 40 draws at y 120 with flag 2, and
    * hAlign 2 with x 10 and width 200 draws at x 210 with flag 8.
    */
   private static void drawLabelAligned(String text, int x, int y, int width, int height, int vAlign, int hAlign, int fontIndex, int frame, boolean wrap, boolean onCanvas) {
      if (text != null) {
         Graphics target;
         if (onCanvas) {
            target = canvasGraphics;
         } else {
            target = graphics;
         }

         int flags;
         switch (vAlign) {
            case 0:
               flags = 16;
               break;
            case 1:
               y += height >> 1;
               flags = 2;
               break;
            case 2:
               y += height;
               flags = 32;
               break;
            default:
               // Any other vertical code draws at y 0 with no vertical flag; an unknown horizontal
               // code likewise moves x to 0.
               y = 0;
               flags = 0;
         }

         switch (hAlign) {
            case 0:
               flags |= 4;
               break;
            case 1:
               x += width >> 1;
               flags |= 1;
               break;
            case 2:
               x += width;
               flags |= 8;
               break;
            default:
               x = 0;
         }

         // The font's frame is saved and restored so a frame override (frame >= 0) only affects
         // this one call.
         int savedFrame = fontSprites[fontIndex].getCurrentFrame();
         if (frame >= 0) {
            fontSprites[fontIndex].setFrame(frame);
         }

         if (wrap) {
            // wrapText breaks the text into lines that fit width, and drawWrapped draws those
            // lines from the anchor.
            short[] lines = fontSprites[fontIndex].wrapText(text, width, false);
            fontSprites[fontIndex].drawWrapped(target, text, lines, x, y, 0, -1, flags, -1);
         } else {
            fontSprites[fontIndex].drawString(target, text, x, y, flags);
         }

         fontSprites[fontIndex].setFrame(savedFrame);
      }
   }

   /**
    * Reads the clip of currentGraphics, draws text in the box of spec levelData[row][col] and then
    * puts the clip back; extraY and flag are not read.
    */
   private static void drawLevelText(String text, int row, int col, boolean onCanvas, int offsetX, int extraY, boolean flag) {
      short[] spec = levelData[row][col];
      short hAlign = spec[9];
      int clipX = GameCanvasBase.getGraphicsX(GameCanvasBase.currentGraphics);
      int clipY = GameCanvasBase.getGraphicsY(GameCanvasBase.currentGraphics);
      int clipW = GameCanvasBase.getGraphicsWidth(GameCanvasBase.currentGraphics);
      int clipH = GameCanvasBase.getGraphicsHeight(GameCanvasBase.currentGraphics);
      short fontIndex = spec[7];
      if (spec[12] == 1) {
         // Scrolling text: clip to the box and left-align when the text is wider than it
         fontSprites[fontIndex].measureText(text, null);
         if (SpriteSheet.textWidth > spec[5]) {
            // The box width is always smaller than textWidth + width + 50, so the modulo gives the
            // width back and offsetX ends at 0; for example a 100 px box and 180 px text give
            // -(100 % 330) + 100 = 0, so the caller's offset is replaced and the text starts at
            // the box's left edge.
            offsetX = 0 - (spec[5] + 0) % (SpriteSheet.textWidth + spec[5] + 50) + spec[5];
            hAlign = 0;
         }

         (onCanvas ? canvasGraphics : graphics).d(spec[2] + offsetX, spec[3], spec[5], spec[6]);
      }

      // Mode 2 turns on word wrapping to the box width; spec[8] is passed as the font frame
      // override.
      drawLabelAligned(text, spec[2] + offsetX, spec[3], spec[5], spec[6], spec[10], hAlign, fontIndex, spec[8], spec[12] == 2, onCanvas);
      (onCanvas ? canvasGraphics : graphics).d(clipX, clipY, clipW, clipH);
   }

   /**
    * align 1 adds flag 1 and skips the icon, align 2 adds flag 2 and skips the item name; flags 16
    * and 0x20 are always set.
    */
   private static void drawMenuHeader(Graphics target, int width, int align) {
      drawFlags2 = 16;
      if (align == 1) {
         drawFlags2 |= 1;
      } else if (align == 2) {
         drawFlags2 |= 2;
      }

      boolean hasLabel;
      if (currentItemLabel != null) {
         hasLabel = true;
      } else {
         hasLabel = false;
      }

      // Width -1 means the panel takes menuWidth2; either way it is centred on itemX, with the
      // width given in drawHighlightedAt's y argument.
      if (width == -1) {
         drawFlags2 |= 0x20;
         drawHighlightedAt(target, itemX - (menuWidth2 >> 1), menuWidth2, hasLabel, currentItemLabel, drawFlags2);
      } else {
         drawFlags2 |= 0x20;
         drawHighlightedAt(target, itemX - (width >> 1), width, hasLabel, currentItemLabel, drawFlags2);
      }

      // itemTextX is used as a vertical centre here; for example itemTextX 400, menuWidth2 200 and
      // fontHeight 20 start the content at 320.
      int textY = itemTextX - (menuWidth2 >> 1) + fontHeight * 1;
      if (iconIndex2 != -1) {
         if (align != 1) {
            if (hintIcon.sequenceId >= 0) {
               SoundManager hint = hintIcon;
               int iconY = (iconHeight >> 1) + textY;
               hint.offsetX = 240;
               hint.offsetY = iconY;
               // The hint animation draws into currentGraphics, so it is pointed at target, or at
               // baseGraphics when target is null, for the render and always reset to baseGraphics
               // after it.
               if (target == null) {
                  GameCanvasBase.currentGraphics = GameCanvasBase.baseGraphics;
               } else {
                  GameCanvasBase.currentGraphics = target;
               }

               hintIcon.advance(GameCanvasBase.frameTime);
               hintIcon.render();
               GameCanvasBase.currentGraphics = GameCanvasBase.baseGraphics;
            }

            // Column 2 of the item's row is the icon frame, -1 for none; it is centred on x 240,
            // half an icon height below textY.
            if (itemTable[currentItem][2] != -1) {
               sprites[iconIndex2].drawFrame(target, itemTable[currentItem][2], 240, textY + (iconHeight >> 1), 0, 0, 0);
            }
         }

         // Whenever an icon index is set, the name moves down by one icon height plus one font
         // height, even when align 1 skipped the icon.
         textY = iconHeight + fontHeight + textY;
      }

      if (align != 2) {
         // Flags 17 anchor each wrapped line top-centre at x 240, using the line breaks already in
         // textWidths.
         fontSprites[0].drawWrapped(target, currentItemName, textWidths, 240, textY, 0, 100, 17, -1);
      }

   }

   // Draws the chain piece of a cell, chosen by the directions to its linked neighbours
   private static void drawCellArrow(Graphics target, int cell, int x, int y) {
      // Only a distance of 1 (same row) or 8 (next row) counts as an adjacent previous cell.
      int delta = prevLink[cell] - cell;
      if (delta < 0) {
         delta = -delta;
      }

      // Without an adjacent previous cell this is the chain start, so the frame comes only from
      // the direction to nextLink: 3 for the row above, 4 left, 5 right, 2 otherwise.
      if (prevLink[cell] == -1 || delta != 1 && delta != 8) {
         switch(nextLink[cell] - cell) {
            case -8:
               sprites[27].drawFrame(target, 3, x, y, 0, 0, 0);
               break;
            case -1:
               sprites[27].drawFrame(target, 4, x, y, 0, 0, 0);
               break;
            case 1:
               sprites[27].drawFrame(target, 5, x, y, 0, 0, 0);
               break;
            default:
               sprites[27].drawFrame(target, 2, x, y, 0, 0, 0);
         }

         if (prevLink[cell] >= 0) {
            SpriteSheet arrow = sprites[47];
            int savedFrame = arrow.getCurrentFrame();
            // A previous cell that exists but is not adjacent gets a marker from sprites[47]; cell
            // & 3 picks its frame (cell 13 gives frame 1), drawn 30 px up and left of the centre,
            // which is the square's corner.
            arrow.setFrame(cell & 3 & 63);
            arrow.drawFrame(target, 0, x - 30, y - 30, 0, 0, 0);
            arrow.setFrame(savedFrame);
         }
      } else if (nextLink[cell] == -1) {
         switch(cell - prevLink[cell]) {
            case -8:
               sprites[27].drawFrame(target, 6, x, y, 0, 0, 0);
               break;
            case -1:
               sprites[27].drawFrame(target, 9, x, y, 0, 0, 0);
               break;
            case 1:
               sprites[27].drawFrame(target, 8, x, y, 0, 0, 0);
               break;
            default:
               sprites[27].drawFrame(target, 7, x, y, 0, 0, 0);
         }
      } else {
         // A middle cell pairs both directions: straight runs use frames 0 and 1 and each turn
         // uses one of frames 11 to 14.
         switch(nextLink[cell] - cell) {
            case -8:
               switch(cell - prevLink[cell]) {
                  case -1:
                     sprites[27].drawFrame(target, 13, x, y, 0, 0, 0);
                     break;
                  case 1:
                     sprites[27].drawFrame(target, 14, x, y, 0, 0, 0);
                     break;
                  default:
                     sprites[27].drawFrame(target, 1, x, y, 0, 0, 0);
               }
               break;
            case -1:
               switch(cell - prevLink[cell]) {
                  case -8:
                     sprites[27].drawFrame(target, 12, x, y, 0, 0, 0);
                     break;
                  case 8:
                     sprites[27].drawFrame(target, 14, x, y, 0, 0, 0);
                     break;
                  default:
                     sprites[27].drawFrame(target, 0, x, y, 0, 0, 0);
               }
               break;
            case 1:
               switch(cell - prevLink[cell]) {
                  case -8:
                     sprites[27].drawFrame(target, 11, x, y, 0, 0, 0);
                     break;
                  case 8:
                     sprites[27].drawFrame(target, 13, x, y, 0, 0, 0);
                     break;
                  default:
                     sprites[27].drawFrame(target, 0, x, y, 0, 0, 0);
               }
               break;
            case 8:
               switch(cell - prevLink[cell]) {
                  case -1:
                     sprites[27].drawFrame(target, 11, x, y, 0, 0, 0);
                     break;
                  case 1:
                     sprites[27].drawFrame(target, 12, x, y, 0, 0, 0);
                     break;
                  default:
                     sprites[27].drawFrame(target, 1, x, y, 0, 0, 0);
               }
               break;
            // A next cell that is not adjacent gives an end piece plus a sprites[47] marker whose
            // frame is nextLink & 3.
            default:
               switch(cell - prevLink[cell]) {
                  case -1:
                     sprites[27].drawFrame(target, 5, x, y, 0, 0, 0);
                     break;
                  case 1:
                     sprites[27].drawFrame(target, 4, x, y, 0, 0, 0);
                     break;
                  case 8:
                     sprites[27].drawFrame(target, 3, x, y, 0, 0, 0);
                     break;
                  default:
                     sprites[27].drawFrame(target, 2, x, y, 0, 0, 0);
               }

               SpriteSheet arrow = sprites[47];
               int savedFrame = arrow.getCurrentFrame();
               arrow.setFrame(nextLink[cell] & 3 & 63);
               arrow.drawFrame(target, 0, x - 30, y - 30, 0, 0, 0);
               arrow.setFrame(savedFrame);
         }
      }

   }

   /**
    * isSelected holds when the cell is blocked and its posX2/posY2 pair has reached posX3/posY3;
    * it shows frame 1 of the piece sprite for this draw only.
    */
   private static void drawCellSprite(Graphics target, int cell, int cellType, int x, int y, boolean highlight) {
      boolean isSelected;
      if (cellBlocked[cell] != 0 && posX2[cell] == posX3[cell] && posY2[cell] == posY3[cell]) {
         isSelected = true;
      } else {
         isSelected = false;
      }

      // Nothing is drawn for flag 2048 in cellFlags3, for type 26, or for modifier bit 524288.
      if ((cellFlags3[cell] & 2048) != 0 || cellType == 26 || (cellType & 524288) != 0) {
         return;
      }

      // The low byte is the piece code; bits above it are modifiers tested below.
      int typeCode = cellType & 255;
      // Blinks the bonus type between two looks
      if (nextState == 14 && typeCode == bonusType && frameCounter4 % 4 < 2) {
         typeCode = fromRow;
      }

      boolean drawFlag;
      int spriteIndex;
      switch(typeCode) {
         // Code 22 draws a base frame and then continues into the 23 and 24 case, as there is no
         // break.
         case 22:
            sprites[38].drawFrame(target, 0, x, y, 0, 0, 0);
         case 23:
         case 24:
            // Subtracting the code leaves the modifier bits, and exactly one listed bit picks the
            // overlay; for example cellType 65536 + 23 gives sprite 37, while no match gives 38
            // for code 22 and 30 for 23 and 24.
            switch(cellType - typeCode) {
               case 65536:
                  spriteIndex = 37;
                  drawFlag = true;
                  break;
               case 131072:
                  spriteIndex = 38;
                  drawFlag = true;
                  break;
               case 262144:
                  spriteIndex = 40;
                  drawFlag = true;
                  break;
               case 4096:
                  spriteIndex = 39;
                  drawFlag = true;
                  break;
               case 8192:
                  spriteIndex = 41;
                  drawFlag = true;
                  break;
               case 16384:
                  spriteIndex = 42;
                  drawFlag = true;
                  break;
               case 32768:
                  spriteIndex = 43;
                  drawFlag = true;
                  break;
               default:
                  if (typeCode == 22) {
                     spriteIndex = 38;
                     drawFlag = true;
                  } else {
                     spriteIndex = 30;
                     drawFlag = false;
                  }
            }

            if (nextState != 7 && cellBlocked[cell] == 0) {
               // The two sprites[18] layers loop on totalElapsed / 80 plus cell * 16, wrapped by
               // the frame count from getGlyphAdvance, so neighbouring cells play out of step.
               sprites[18].drawFrame(target, 1, (GameCanvasBase.totalElapsed / 80 + (cell << 4)) % sprites[18].getGlyphAdvance(1), x, y, 0, 0, 0);
               sprites[46].drawFrame(target, 0, x, y, 0, 0, 0);
               sprites[spriteIndex].drawFrame(target, 0, x, y, 0, 0, 0);
               sprites[18].drawFrame(target, 0, (GameCanvasBase.totalElapsed / 80 + (cell << 4)) % sprites[18].getGlyphAdvance(0), x, y, 0, 0, 0);
            } else {
               if (isSelected) {
                  sprites[spriteIndex].setFrame(1);
               }

               sprites[46].drawFrame(target, 0, x, y, 0, 0, 0);
               sprites[spriteIndex].drawFrame(target, 0, x, y, 0, 0, 0);
               if (isSelected) {
                  sprites[spriteIndex].setFrame(0);
               }
            }
            break;
         case 28:
            drawFlag = true;
            spriteIndex = 36;
            break;
         case 29:
            drawFlag = true;
            spriteIndex = 44;
            break;
         case 31:
            sprites[23].drawFrame(target, 0, x, y, 0, 0, 0);
            drawFlag = false;
            spriteIndex = -1;
            break;
         case 32:
            sprites[36].drawFrame(target, 15, x, y, 0, 0, 0);
            drawFlag = false;
            spriteIndex = -1;
            break;
         default:
            // Codes 0 to 5 map to sprites 30 to 35; codes 128 to 133 draw frame 1 of those same
            // sprites.
            if (typeCode >= 0 && typeCode < 6) {
               drawFlag = true;
               spriteIndex = typeCode + 30;
            } else if (typeCode >= 128 && typeCode < 134) {
               typeCode -= 128;
               sprites[typeCode + 30].drawFrame(target, 1, x, y, 0, 0, 0);
               drawFlag = false;
               spriteIndex = -1;
            } else {
               // Unknown type: red square with its number
               if (typeCode != 25 && typeCode != 22 && typeCode != 23 && typeCode != 24 && typeCode != 28 && typeCode != 29) {
                  target.a(16711680);
                  target.c(x - 11, y - 11, 22, 22);
                  fontSprites[0].drawString(target, "" + typeCode, x, y, 3);
               }

               drawFlag = false;
               spriteIndex = -1;
            }
      }

      if (drawFlag) {
         // The plain piece is drawn when not highlighted, in states 47 to 49, or when the cell is
         // blocked.
         if (!highlight || nextState == 47 || nextState == 48 || nextState == 49 || cellBlocked[cell] != 0) {
            if (isSelected) {
               sprites[spriteIndex].setFrame(1);
            }

            sprites[spriteIndex].drawFrame(target, 0, x, y, 0, 0, 0);
            if (isSelected) {
               sprites[spriteIndex].setFrame(0);
            }
         } else {
            int cellRow = cell / 8;
            // Column is cell & 7 and row is cell / 8; the cell under the cursor moves
            // cursorSprite3 onto itself.
            if (cursorCol == (cell & 7) && cursorRow3 == cellRow) {
               if (cursorSprite3.frameSet != sprites[spriteIndex]) {
                  cursorSprite3.setFrameSet(sprites[spriteIndex]);
               }

               SoundManager cursorRef = cursorSprite3;
               cursorRef.offsetX = x;
               cursorRef.offsetY = y;
               // A sequence starts only when none is playing: getCellType 2 and 4 play 7, 0, 1 and
               // 3 play 5; the result stays in anchorX3 for the other cells.
               if (cursorSprite3.sequenceId == -1) {
                  anchorX3 = getCellType(cell);
                  if (anchorX3 != 0 && anchorX3 != 1) {
                     if (anchorX3 == 4) {
                        cursorSprite3.play(7, 1);
                     } else if (anchorX3 == 3) {
                        cursorSprite3.play(5, 1);
                     } else if (anchorX3 == 2) {
                        cursorSprite3.play(7, 1);
                     }
                  } else {
                     cursorSprite3.play(5, 1);
                  }
               }
            } else if (anchorX3 == 0 && nextState == 1 || anchorX3 == 1 && nextState == 1 || nextState == 8) {
               // For example screenHeight 20 gives a step of 50 ms, so frameTimer 1200 gives phase
               // 24, which is held at frame 16 for the second half of the 32-step loop.
               int phase = frameTimer / (1000 / GameConfig.screenHeight) % 32;
               sprites[spriteIndex].drawFrame(target, 1, phase < 17 ? phase : 16, x, y, 0, 0, 0);
            }
         }
      }

      // Modifier bit 4194304 adds the sprites[24] overlay on top.
      if ((cellType & 4194304) != 0) {
         sprites[24].drawFrame(target, 0, x, y, 0, 0, 0);
      }

      // Outline in a color derived from the group number
      if (cellGroup[cell] > 0 && typeCode < 6) {
         // For example group 2 gives g1 1 and color 0x471F97; the outer 58 px ring halves red and
         // blue and quarters green (0x23074B), and the inner 56 px ring forces low bits on
         // (0x571F97).
         int g1 = cellGroup[cell] - 1;
         int color = (g1 * 71 & 255) << 16 | (g1 * 151 & 255 | (g1 * 31 & 255) << 8);
         target.a((16711935 & color) >> 1 & 16711935 | (65280 & color) >> 2 & 0xff00);
         target.b(x + 1 - 30, y + 1 - 30, 58, 58);
         color |= 65793;
         target.a((color & 0xff00 | 1280) & 0xff00 | (16711935 & color | 0x100010) & 16711935);
         target.b(x + 2 - 30, y + 2 - 30, 56, 56);
      }

      // A positive cellTimer is written as a number centred on the cell.
      if (cellTimer[cell] > 0) {
         fontSprites[0].drawString(target, "" + cellTimer[cell], x, y, 3);
      }

   }

   /**
    * Puts strings[102] left-anchored at x 22 and text right-anchored at x 458 (flags 20 and 24),
    * in font 1 when difficulty is 10; x and width are not read.
    */
   private static void drawStatusLine(Graphics target, int x, int y, int width, String text) {
      if (difficulty == 10) {
         fontSprites[1].drawString(target, strings[102], 22, y, 20);
         fontSprites[1].drawString(target, text, 458, y, 24);
      } else {
         fontSprites[0].drawString(target, strings[102], 22, y, 20);
         fontSprites[0].drawString(target, text, 458, y, 24);
      }

   }

   private static void drawBoard(Graphics target, int cell, int x, int y, boolean onCanvas) {
      int row = cell / 8;
      // Adding the row parity makes a checkerboard on the 8-wide board: cell 1 gives 1, cell 8
      // gives (1 + 8) % 2 = 1, cell 9 gives 0.
      target.a(cellGrid[cellTypes[levelIndex2]][(row % 2 + cell) % 2]);
      target.c(x, y, 60, 60);
      int rowIndex = cell / 8;
      int clipX = target.m();
      int clipY = target.n();
      int clipW = target.l();
      int clipH = target.k();
      int bx1 = boardX;
      int clipLeft = colOffsets2[cell & 7] + bx1;
      int by1 = boardY;
      // The clip is the cell's square at boardX/boardY plus its offsets, so neighbour decorations
      // drawn below only show inside this cell.
      target.d(clipLeft, rowOffsets[rowIndex] + by1, 60, 60);
      // Bit mask of the groups already drawn for this cell
      int drawnGroups = 0;

      for(int k = 0; k < neighborOffsets.length; ++k) {
         int n = neighborOffsets[k] + cell;
         // The or-ed value is negative whenever n is below 0 or above 63, so only cells on the
         // board pass; for example n 64 gives 63 - 64 = -1. Cells of this cell's own group are
         // skipped unless n is the cell itself.
         if ((63 - n | n) >= 0 && (n == cell || cellGroupIds[n] != cellGroupIds[cell])) {
            int nCol = n & 7;
            int nRow = n / 8;
            int bx2 = boardX;
            // nx and ny are the neighbour's centre, 30 px inside its square.
            int nx = colOffsets2[nCol] + bx2 + 30;
            int by2 = boardY;
            int ny = rowOffsets[nRow] + by2 + 30;
            byte group = cellGroupIds[n];
            // Each group is drawn once per cell even when several of its cells are neighbours.
            if (group != 0 && (1 << group - 1 & drawnGroups) == 0) {
               drawnGroups |= 1 << group - 1;
               // Flag 512 marks a chain group, drawn by drawCellArrow.
               if ((groupFlags[group] & 512) != 0) {
                  drawCellArrow(target, n, nx, ny);
               } else {
                  int type;
                  // The decoration index is the group of the next linked cell, or the cell's own
                  // group; both keep the low 6 bits.
                  if (nextLink[n] != -1) {
                     type = cellGroupIds[nextLink[n]] & 63;
                  } else {
                     type = group & 63;
                  }

                  // When either group has low flag bits set, off canvas the currentDialog
                  // animation is rendered at the stored screen position of type with its offsets
                  // put back after; otherwise a sprites[25] frame is drawn only on the canvas.
                  if ((groupFlags[group & 63] & 63) != 0 || (groupFlags[type] & 63) != 0) {
                     if (!onCanvas) {
                        if ((groupFlags[type] & 63) != 0) {
                           int savedX = currentDialog.offsetX;
                           int savedY = currentDialog.offsetY;
                           SoundManager dialog1 = currentDialog;
                           int dialogX = cellScreenX[type];
                           int dialogY = cellScreenY[type];
                           dialog1.offsetX = dialogX;
                           dialog1.offsetY = dialogY;
                           currentDialog.render();
                           SoundManager dialog2 = currentDialog;
                           dialog2.offsetX = savedX;
                           dialog2.offsetY = savedY;
                        } else {
                           currentDialog.render();
                        }
                     }
                  } else if (onCanvas) {
                     sprites[25].drawFrame(target, groupFrames[group & 63], cellScreenX[group & 63], cellScreenY[group & 63], 0, 0, 0);
                  }
               }
            }
         }
      }

      // The clip read before the decorations is restored before the held-slot overlay.
      target.d(clipX, clipY, clipW, clipH);
      if (allSlotsFull) {
         for(int k = 0; k < 5; ++k) {
            if (heldCell[k] == cell && heldCount[k] > 0) {
               Graphics overlay;
               if (onCanvas) {
                  overlay = canvasGraphics;
               } else {
                  overlay = graphics;
               }

               // A held cell is covered with a fixed color, inset 2 px on each side of the square.
               overlay.a(-15132316);
               overlay.c(x + 2, y + 2, 56, 56);
            }
         }
      }

   }

   /**
    * Same layout as drawStatusLine, with the label taken from strings[stringIndex].
    */
   private static void drawLabelAt(Graphics target, int y, int stringIndex, String text) {
      if (difficulty == 10) {
         fontSprites[1].drawString(target, strings[stringIndex], 22, y, 20);
         fontSprites[1].drawString(target, text, 458, y, 24);
      } else {
         fontSprites[0].drawString(target, strings[stringIndex], 22, y, 20);
         fontSprites[0].drawString(target, text, 458, y, 24);
      }

   }

   /**
    * Forwards to drawLabeledPanel with flags 0.
    */
   private static void drawHighlighted(Graphics target, int x, int y, boolean highlight, String text) {
      drawLabeledPanel(target, x, y, highlight, text, 0);
   }

   /**
    * Forwards the caller's flags; drawMenuHeader passes the panel width in the y argument.
    */
   private static void drawHighlightedAt(Graphics target, int x, int y, boolean highlight, String text, int flags) {
      drawLabeledPanel(target, x, y, highlight, text, flags);
   }
}
