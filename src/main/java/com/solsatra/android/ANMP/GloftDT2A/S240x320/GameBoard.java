/*
 * Implements board state and helpers for an 8-by-8 cell grid, stored as parallel static arrays
 * indexed by row * 8 + column. initBoard draws the current level's ten slots and resets selection
 * state. moveCursor and isHighlighted drive the cursor and hint display. setCellIcon and
 * drawCellIcon pick sprites from the bits packed in cellTypes3. markCellRevealed spreads a reveal
 * or blast across the grid, recursing through animDepth and using per-depth bits in cellFlags4.
 * The remaining methods cover text layout, byte serialization, sprite loading and relative-time
 * strings.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.androidwrapper.y;

public final class GameBoard extends GameEngine {
	private static boolean soundOn;
	private static int animFrame;
	private static y backGraphics;
	private static int lastCellIndex;
	private static boolean showTip;
	private static int frameY;
	private static int frameHeight;
	private static int levelIndex;
	private static int cursorCol;
	/**
	 * Current recursion depth of markCellRevealed; each level takes bit 1 << animDepth in
	 * cellFlags4 and gives it back on return.
	 */
	private static int animDepth;
	private static int gameMode5;
	private static int cursorRow;
	private static int moveFromIndex;
	private static int moveToIndex;
	private static int fillCount;
	private static int cellCount4;
	private static int currentTick;
	private static boolean showOverlay;
	private static int highlightX;
	private static int effectPending;
	private static BitmapFont2[] fontSprites;
	private static BitmapFont2[] sprites;
	private static boolean initialized = false;
	private static int counter = 0;
	/**
	 * Indexed as [section][row][column] by getCellFlag and setCellFlag, which store booleans as 1
	 * or 0.
	 */
	private static short[][][] levelData = null;
	private static BitmapFont2[] tileSprites = null;
	private static int bestScore;
	private static int bestTime;
	private static int lives;
	private static int[] levelCounters;
	private static int[] cellOffsets;
	private static int bombCount;
	private static byte[] cellMines;
	private static byte[] cellRevealed;
	private static int boardCols;
	private static int rows;
	/**
	 * Low byte selects a sprite offset from 27; higher bits such as 4096 through 262144 are
	 * independent flags, and 262144 marks a cell already reached by markCellRevealed.
	 */
	private static int[] cellTypes3;
	private static int[] cellFlags4;
	private static int[] cellDirty;
	private static int[] cellPowerup;
	private static byte[] cellBlocked;
	private static byte[] cellFrozen;
	private static int[] cellTimers3;
	private static int[] cellTimer;
	/**
	 * Low two bits record how a cell was reached: 1 for a blast origin, 2 for a normal reveal, 0
	 * for not yet.
	 */
	private static byte[] cellExplodeFlags;
	private static int[] cellCounter;
	private static byte[] edgeDirX;
	private static byte[] edgeDirY;
	private static byte[] cellFilled;
	private static int[] cellBadge;
	private static byte[] cellCount3;
	private static AnimatedSprite[] animalSprites;
	private static boolean bonusEarned;
	private static boolean fillMode;
	private static boolean allowOverlap;
	private static int[] textBounds;
	private static int[] cascadeLength;
	private static int[] cascadeCell;
	/**
	 * A value of 2 makes a line step one cell right; any other value steps eight cells, one row
	 * down.
	 */
	private static byte[] cascadeType;
	private static int hintTarget;
	private static int[] animalKinds;
	private static int clickState;
	private static int hitCountA;
	private static byte[] themeIndex;
	private static byte[] subtitleText;
	private static byte[] footerLayer;
	private static byte[] footerRows;
	private static int bestCombo;
	private static Random random2;
	private static int[][] touchButtons; // up to 20 buttons, 10 values each
	private static int touchButtonCount;
	private static int menuSlot;
	
	private static void initBoard() {

	        resetTimer2();
	        clearRow(25);
	        showOverlay = false;

	        setMultiplier(0);
	        lastCellIndex = -1;
	        showTip = false;

	        loadSection(25);

	        for (int i = 0; i < 10; i++) {
	            // Each level owns ten consecutive slots in cellRevealed and cellMines, so level 2
	            // uses slots 20 to 29.
	            int levelSlot = levelIndex * 10 + i;

	            if (cellRevealed[levelSlot] == 0) {
	                drawLayer(i, 27, 19);
	            } else if (cellRevealed[levelSlot] == 0) {
	                // never taken: same test as the branch above
	                drawLayer(i, 25, 0);
	            } else if (isSpecialLevel(levelSlot)) {
	                // Drawn values are offset by one, so a stored cellMines of 0 is drawn as 1.
	                drawItem(i, 25, cellMines[levelSlot] + 1, 29, 1);
	            } else {
	                drawLayer(i, 25, cellMines[levelSlot] + 1);
	            }
	        }
	        
	        // frameY and frameHeight come from section 25 of levelData, the same section that
	        // loadSection has just loaded.
	        frameY = getCellFlag(25, 2, 3);
	        frameHeight = getCellFlag(25, 2, 6);
	        clearMenuItems();
	       
	        drawTileAt(65541, 25, 13, 15);
	        drawTileAt(174, 25, 12, 15);
	        
	        drawTile(65537, 25, 8, 15, 15);
	        drawTileAt(65538, 25, 9, 15);
	     
	        highlightX = -1;
	        effectPending = -1;
	    }
	private static void moveCursor(int moveMask) {
		// Only the first matching mask group acts, so a mask with bits from several groups moves
		// one direction only.
		if ((moveMask & 0x1010) != 0) {
			clickState = 2;
			do {
				// Move left
				cursorCol--;
				if (cursorCol < 0) {
					// Wraps to the opposite edge when the cursor leaves the grid; cellPowerup is
					// read right after, so the position must be back inside the 8-wide grid by
					// then.
					setViewOffset(boardCols - 1, cursorRow);
				}
			} while (cellPowerup[cursorCol + (cursorRow << 3)] == 26); // Skip cells of type 26
		} else if ((moveMask & 0x2040) != 0) {
			clickState = 2;
			do {
				// Move right
				cursorCol++;
				if (cursorCol >= boardCols) {
					setViewOffset(0, cursorRow);
				}
			} while (cellPowerup[cursorCol + (cursorRow << 3)] == 26);
		} else if ((moveMask & 0x404) != 0) {
			clickState = 2;
			do {
				// Move up
				cursorRow--;
				if (cursorRow < 0) {
					setViewOffset(cursorCol, rows - 1);
				}
			} while (cellPowerup[cursorCol + (cursorRow << 3)] == 26);
		} else if ((moveMask & 0x900) != 0) {
			clickState = 2;
			do {
				// Move down
				cursorRow++;
				if (cursorRow >= rows) {
					setViewOffset(cursorCol, 0);
				}
			} while (cellPowerup[cursorCol + (cursorRow << 3)] == 26);
		}
	}


	private static void resetTimer() {
		gameMode5 = 6;
		mapKey(7);
	}

	private static boolean isHighlighted(int param) {
		// Always false while hintTarget is 0 or less; otherwise fill mode with filled cells
		// matches every cell sharing moveFromIndex's badge, and normal mode matches only the two
		// move endpoints.
		boolean result = false;
		if (hintTarget > 0) {

			if (fillMode && fillCount > 0) {
				if (cellBadge[param] == cellBadge[moveFromIndex]) {
					return true;
				}
			} else if (param == moveFromIndex || param == moveToIndex) {
				return true;
			}
		}
		return result;
	}

	private static int alignText(int x, int y, boolean applyWidth, int align) {
		int shift;
		int fontIndex = 0;
		int offset = 0;
		// Bit 8 of align centres, bit 16 takes the font from menuSlot instead of font 0, and bit
		// 32 suppresses the x and y shift.
		boolean centered = (align & 8) != 0;
		shift = (align & 32) == 0 ? 1 : 0;
		if ((align & 16) != 0) {
			fontIndex = menuSlot;
		}
		// Line spacing is the row height plus a quarter; a row height of 16 gives 20.
		offset = fontSprites[fontIndex].getRowHeight() + (fontSprites[fontIndex].getRowHeight() >> 2);
		if (applyWidth) {
			if (shift != 0) {
				x = centered ? x - (offset >> 1) :x - offset ;
				y += offset;
			}
		}
		else {
			offset = 0;
		}
		// Example with row height 16, x 100, y 40, applyWidth set, align 0: x becomes 80, y 60,
		// then (60 - 20) >> 1 = 20, giving 80 + 20 + 20 = 120. With applyWidth false the result is
		// x + (y >> 1).
		y = (y - offset) >> 1;
		return (x + offset) + y;
	}

	private static int findWordStart(String s, int i, int s3) {
		char params2;
		int ret;
		// The scan starts one before i, so i must be at least 1 for charAt to be valid.
		int ret2 = i - 1;
		if (isAlphaNumeric(s.charAt(i))) {
			do {
				params2 = s.charAt(ret2);
				if (params2 == 10) {
					break;
				}
				// A backslash counts as part of a word, so escaped sequences are not split.
				if (!(isAlphaNumeric(params2) || params2 == '\\')) {
					break;
				}
				ret2--;
			} while (ret2 > s3);
			ret = ret2;
		} else {
			params2 = 10;
			ret = ret2;
		}
		// Returns 0 if the character at i is not alphanumeric, if a newline was met, or if the
		// scan reached the lower bound s3. Otherwise it returns the count of word characters
		// before i. For "ab cd" with i 4 and s3 0 the scan stops at the space at index 2 and
		// returns 1.
		if (ret <= s3 || params2 == 10) {
			return 0;
		}

		return i - (ret + 1);
	}


	// Writes a long as 8 little-endian bytes
	private static int writeLong(byte[] dest, int offset, long src) {
		dest[offset++] = (byte) (src & 0xFF);
		dest[offset++] = (byte) ((src >>> 8) & 0xFF);
		dest[offset++] = (byte) ((src >>> 16) & 0xFF);
		dest[offset++] = (byte) ((src >>> 24) & 0xFF);

		dest[offset++] = (byte) ((src >>> 32) & 0xFF);
		dest[offset++] = (byte) ((src >>> 40) & 0xFF);
		dest[offset++] = (byte) ((src >>> 48) & 0xFF);
		dest[offset++] = (byte) ((src >>> 56) & 0xFF);
		// Returns the index just past the eight written bytes, so dest needs offset + 8 slots.
		return offset;
	}

	/**
	 * Stores the boolean as a two-byte little-endian value, 1,0 for true and 0,0 for false, and
	 * returns startIndex + 2.
	 */
	private static int writeBoolean(byte[] byteArray, int startIndex, boolean varBool) {
		int currentIndex;
		short nArg = (short) (varBool ? 1 : 0);
		currentIndex = startIndex + 1;
		byteArray[startIndex] = (byte) (nArg);
		currentIndex++;
		byteArray[currentIndex - 1] = (byte) (nArg >>> 8);
		return currentIndex;
	}

	private static BitmapFont2 createSprite(int DataFile, int MaskLayer, int offsetX, int offsetY,
			boolean whether_Render, boolean InDynamic, boolean use_transparency,boolean needFormat) {
		int i = 0;
		BitmapFont2 inSprite = new BitmapFont2();
		// Reads the packed resource chunk and parses it as a sprite starting at byte 0.
		byte[] inputArray = com.solsatra.android.ANMP.GloftDT2A.S240x320.GameEngine.decompressChunk(DataFile);
		inSprite.loadFromBytes(inputArray, 0);
		// A mask of -1 means every palette: with paletteCount 3 the mask becomes binary 111, that
		// is 7.
		if (MaskLayer == -1) {
			MaskLayer = 0;
			for (i = 0; i < inSprite.paletteCount; i++) {
				MaskLayer |= (1 << i);
			}
		}

		if (use_transparency)
			inSprite.enableTransparency(true);

		// Walks the mask bit by bit until no higher bits remain, pre-rendering all frames for each
		// selected palette, but only when whether_Render is true.
		for (i = 0; MaskLayer >> i != 0; i++) {
			if (((MaskLayer >> i) & 1) != 0) {
				if (whether_Render == true)
					inSprite.renderFrameRange(i, 0, -1, -1);
				else
					continue;
			}

		}

		// Rendered dynamic sprites drop their caches. Non-dynamic sprites are converted to another
		// pixel format only when needFormat is set. Rendered and non-dynamic sprites with
		// needFormat clear get neither step.
		if (whether_Render == true && InDynamic == true)
			inSprite.clearCaches(true);
		else if ((InDynamic == false) && needFormat == true)
			inSprite.convertPixelFormat(true, null);

		return inSprite;
	}
	
	private static BitmapFont2 createSprite(int DataFile, int MaskLayer, boolean whether_Render, boolean InDynamic,
			boolean use_transparency, boolean needFormat) {
		// Passes zero offsets to the full overload.
		return createSprite(DataFile, MaskLayer, 0, 0, whether_Render, InDynamic, use_transparency,needFormat);
	}

	public static final InputStream openResourceFrom(Class paramClass, String paramString) {
		// Opens the named asset through ResourceHelper.
		return com.solsatra.android.wrapper.ResourceHelper.openAsset(paramString);
	}

	private static String timeAgo(Date paramDate) {
		String timeAgo = "";
		Date localDate = new Date();
		long elapsed = 0L;
		long now = 0L;
		long years = 0L;
		elapsed = paramDate.getTime();
		now = localDate.getTime();
		// The absolute difference is used, so dates in the future read the same as dates in the
		// past.
		elapsed = now - elapsed;
		if (elapsed < 0L)
			elapsed = -elapsed;

		// Units use fixed lengths: 365-day years, 30-day months, 7-day weeks and 24-hour days.
		years = elapsed / 31536000000L;
		long months = elapsed / 2592000000L;
		long weeks = elapsed / 604800000L;
		long days = elapsed / 86400000L;

		// The largest nonzero unit wins. Ten days gives weeks = 1 and uses the week template with
		// 1, not 10 days.
		if (years > 0L) {
			timeAgo = releaseChunk(380);
			// Swaps the first '#' in the template for the count; a template without '#' makes
			// indexOf return -1 and substring throw.
			timeAgo = timeAgo.substring(0, timeAgo.indexOf('#')) + years + timeAgo.substring(timeAgo.indexOf('#') + 1, timeAgo.length());
		} else if (months > 0L) {
			timeAgo = releaseChunk(379);
			timeAgo = timeAgo.substring(0, timeAgo.indexOf('#')) + months + timeAgo.substring(timeAgo.indexOf('#') + 1, timeAgo.length());
		} else if (weeks > 0L) {
			timeAgo = releaseChunk(378);
			timeAgo = timeAgo.substring(0, timeAgo.indexOf('#')) + weeks
					+ timeAgo.substring(timeAgo.indexOf('#') + 1, timeAgo.length());
		} else if (days > 0L) {

			timeAgo = releaseChunk(377);
			timeAgo = timeAgo.substring(0, timeAgo.indexOf('#')) + days
					+ timeAgo.substring(timeAgo.indexOf('#') + 1, timeAgo.length());
		} else {
			// Spans under one day use a template with no number inserted.
			timeAgo = releaseChunk(376);
		}

		return timeAgo;
	}

	private static short getCellFlag(int i, int j, int k) {return (short) levelData[i][j][k];}

	private static void setCellFlag(int i, int j, int k, boolean value) {levelData[i][j][k] = (short) (value ? 1 : 0);}
	
	private static void setCellIcon(int slot, int cellX, int cellY, int drawX, int drawY)
      {
          // Coordinates outside 0 to 7 on either axis leave the slot unchanged, as do blocked
          // cells.
          if (cellX >= 0 && cellY >= 0 && cellX < 8 && cellY < 8) {
              int cellIndex = (cellY << 3) + cellX;
              // Only the low byte of cellTypes3 serves as the sprite offset for kinds 0 and 1.
              int cellType = cellTypes3[cellIndex] & 255;
              if (cellBlocked[cellIndex] == 0) {
                  animalKinds[slot] = getCellType(cellIndex);
                  if (animalKinds[slot] == 0 || animalKinds[slot] == 1) {
                      animalSprites[slot].setSource(sprites[cellType + 27]);
                      animalSprites[slot].setSequence(5, 1);
                      animalSprites[slot].offsetX = drawX;
                      animalSprites[slot].offsetY = drawY;
                  } else if (animalKinds[slot] == 3) {
                      animalSprites[slot].setSource(sprites[33]);
                      animalSprites[slot].setSequence(5, 1);
                      animalSprites[slot].offsetX = drawX;
                      animalSprites[slot].offsetY = drawY;
                  } else if (animalKinds[slot] == 4) {
                      animalSprites[slot].setSource(sprites[41]);
                      animalSprites[slot].setSequence(7, 1);
                      animalSprites[slot].offsetX = drawX;
                      animalSprites[slot].offsetY = drawY;
                  } else if (animalKinds[slot] == 2) {
                      byte spriteIndex;
                      // For kind 2 the first matching flag wins, tested in the order 131072, 4096,
                      // 262144, 8192, 16384, 32768, 65536.
                      if ((cellTypes3[cellIndex] & 131072) != 0) {
                          spriteIndex = 35;
                      } else if ((cellTypes3[cellIndex] & 4096) != 0) {
                          spriteIndex = 36;
                      } else if ((cellTypes3[cellIndex] & 262144) != 0) {
                          spriteIndex = 37;
                      } else if ((cellTypes3[cellIndex] & 8192) != 0) {
                          spriteIndex = 38;
                      } else if ((cellTypes3[cellIndex] & 16384) != 0) {
                          spriteIndex = 39;
                      } else if ((cellTypes3[cellIndex] & 32768) != 0) {
                          spriteIndex = 40;
                      } else if ((cellTypes3[cellIndex] & 65536) != 0) {
                          spriteIndex = 34;
                      } else {
                          spriteIndex = -1;
                      }

                      animalSprites[slot].setSource(sprites[spriteIndex]);
                      animalSprites[slot].setSequence(7, 1);
                      animalSprites[slot].offsetX = drawX;
                      animalSprites[slot].offsetY = drawY;
                  }

              }
          }
      }
	
	
	private static void addTouchButton(int buttonID, int x, int y, int width, int heigth, int spriteId, 
			int index, int visibleFlags) {
		new StringBuffer().append("Adding touch button - X:").append(x).append(" Y:").append(y)
		.append(" touchWidth:").append(width).append(" touchHeight:").append(heigth).toString();
	
		// Buttons past the twentieth are dropped with no signal to the caller.
		if (touchButtonCount < 20) {
			new StringBuffer().append(" _activeTouchButtons ").append("_activeTouchButtons").append(touchButtonCount)
			.toString();
			
			
			// The sprite frame's bounds are measured into textBounds so that column 3 can hold its
			// width, right minus left.
			tileSprites[spriteId].measureBoundsClipped(textBounds, index, 0, 0, 0, false);
			
			
			touchButtons[touchButtonCount][0] = buttonID;
			touchButtons[touchButtonCount][1] = x;
			touchButtons[touchButtonCount][2] = y;
			
			
			touchButtons[touchButtonCount][3] = textBounds[2] - textBounds[0];
			
			
			touchButtons[touchButtonCount][4] = width;
			touchButtons[touchButtonCount][5] = heigth;
			touchButtons[touchButtonCount][6] = spriteId;
			touchButtons[touchButtonCount][7] = index;
			touchButtons[touchButtonCount][8] = visibleFlags;
			// Column 9 starts at 0 for every new button.
			touchButtons[touchButtonCount][9] = 0;
			
			touchButtonCount = touchButtonCount + 1;
		}
		return;
	}
	
	private static void drawCellIcon(int cellTypesValue, int animalIndex, int drawXArg, int drawYArg,
			int paletteArg, boolean loadZoomed, boolean beginAnimation) {
		
		int spriteIndex;
		// Indexes below 6 map directly to sprites 27 to 32. Animation 9 is used when zoomed,
		// otherwise 8.
		if (animalIndex < 6) {
			animalIndex += 27;
			queueSpriteFull(sprites[animalIndex], drawXArg, drawYArg, loadZoomed ? 9 : 8, 1, beginAnimation, 0,
					-1, paletteArg, 1);
		} else if (animalIndex == 23 || animalIndex == 24) {
			// Clearing bit 0x80000 and subtracting the index leaves the single flag bit. For
			// example, 4096 + 23 gives case 4096 and sprite 36. Indexes other than below 6, 23 or
			// 24 draw nothing.
			switch ((cellTypesValue & 0xfff7ffff) - animalIndex) {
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
				spriteIndex = 27;
				break;
			}

			queueSpriteFull(sprites[spriteIndex], drawXArg, drawYArg, loadZoomed ? 6 : 5, 1, beginAnimation, 0,
					-1, paletteArg, 1);
		}

	}

	private static void markCellRevealed(int cellX, int cellY, int delay, int source, boolean isNormal,
			int comboLevel) {
		int startTime = delay + 750;
		int cellIndex = (cellY << 3) + cellX;
		// A cell reached a second time raises the combo level passed to the cells it reaches in
		// turn.
		int nextCombo = (cellTypes3[cellIndex] & 262144) != 0 ? comboLevel + 1 : comboLevel;
		cellCount3[cellIndex] = 0;
		cellTypes3[cellIndex] |= 262144;
		animDepth++;
		// each recursion level marks the cells it reaches with its own bit
		int depthBit = 1 << animDepth;
		// Only the first reach of a cell counts toward hitCountA; flag 16384 is set exactly when
		// the count hits 20.
		if ((cellExplodeFlags[(cellY << 3) + cellX] & 3) == 0) {
			bonusEarned = true;
			if (++hitCountA == 20) {
				setFlag(16384);
			}
		}

		if (isNormal) {
			// Normal reveals start at the given delay. Blasts wait 750 more, and their area
			// counters fire 1100 after that.
			startTime -= 750;
			cellExplodeFlags[cellIndex] = 2;
		} else {
			cellExplodeFlags[cellIndex] = 1;
			int blastTime = startTime + 200 + 100 + 800;
			for (int area = 0; area < themeIndex.length; area++) {
				// Each area is a rectangle of offsets around the origin, with x from themeIndex to
				// footerLayer and y from subtitleText to footerRows, clipped by inBounds.
				for (int y = subtitleText[area] + cellY; y <= footerRows[area] + cellY; y++) {
					for (int x = themeIndex[area] + cellX; x <= footerLayer[area] + cellX; x++) {
						if (inBounds(x, y)) {
							int target = (y << 3) + x;
							if (cellBlocked[target] == 0) {
								cellCounter[target] = blastTime;
								// The sum of an area's minimum and maximum offsets gives its
								// direction: offsets -1 to 1 sum to 0, while -2 to -1 sum to -3.
								edgeDirX[target] = (byte) (themeIndex[area] + footerLayer[area]);
								edgeDirY[target] = (byte) (subtitleText[area] + footerRows[area]);
							}
						}
					}
				}
			}
		}
		bestCombo++;
		accumulateSpeed();
		for (int cell = 0; cell < 64; cell++) {
			// Clears this depth's bit and the exclusion bit on every cell before they are rebuilt.
			// Deeper calls also clear bit 0, which the caller's later tests then see.
			cellFlags4[cell] &= ~(depthBit | 1);
		}

		if (!isNormal) {
			// spread the mark along lines that are partly marked until nothing changes
			boolean changed;
			// Repeats until a fixed point is reached. Any line holding both marked and unmarked
			// cells, with the origin counted as marked, becomes fully marked, so marks spread from
			// the origin's lines to every line connected to them.
			do {
				changed = false;
				for (int line = 0; line < cellCount4; line++) {
					int cell = cascadeCell[line];
					boolean hasUnmarked = false;
					boolean hasMarked = false;
					for (int step = 0; step < cascadeLength[line]; step++) {
						if ((cellFlags4[cell] & depthBit) == 0 && cell != cellIndex) {
							hasUnmarked = true;
						} else {
							hasMarked = true;
						}
						cell += cascadeType[line] == 2 ? 1 : 8;
					}
					if (hasMarked && hasUnmarked) {
						changed = true;
						cell = cascadeCell[line];
						for (int step = 0; step < cascadeLength[line]; step++) {
							cellFlags4[cell] |= depthBit;
							cell += cascadeType[line] == 2 ? 1 : 8;
						}
					}
				}
			} while (changed);

			// Cells on a line that stayed unmarked get the exclusion bit, which keeps them out of
			// the neighbourhood mark below.
			for (int line = 0; line < cellCount4; line++) {
				int cell = cascadeCell[line];
				for (int step = 0; step < cascadeLength[line]; step++) {
					if ((cellFlags4[cell] & depthBit) == 0) {
						cellFlags4[cell] |= 1;
					}
					cell += cascadeType[line] == 2 ? 1 : 8;
				}
			}
		}

		// The 3-by-3 neighbourhood is clipped to the board edges using boardCols and rows.
		int fromX = cellX > 0 ? cellX - 1 : 0;
		int toX = cellX != boardCols - 1 ? cellX + 1 : cellX;
		int fromY = cellY > 0 ? cellY - 1 : 0;
		int toY = cellY != rows - 1 ? cellY + 1 : cellY;
		for (int x = fromX; x <= toX; x++) {
			for (int y = fromY; y <= toY; y++) {
				int cell = (y << 3) + x;
				// A neighbour is included unless it is excluded and not yet reached; cells already
				// flagged 262144 always join.
				if ((cellFlags4[cell] & 1) == 0 || (cellTypes3[cell] & 262144) != 0) {
					cellFlags4[cell] |= depthBit;
				}
			}
		}

		for (int cell = 0; cell < 64; cell++) {
			if ((cellFlags4[cell] & depthBit) != 0 && cellTypes3[cell] != 25 && !isSpecialTile(cellTypes3[cell])
					&& (cellBlocked[cell] == 0 || allowOverlap && cellFilled[cell] != 0)) {
				if (cellTimers3[cell] == 0) {
					collectItem(cell);
				}

				int time;
				if (cell == cellIndex) {
					// The origin always fires at the original delay. For a blast at delay 0, the
					// origin fires at 0 and other cells at 750 plus a random offset taken modulo
					// 250.
					time = startTime - (isNormal ? 0 : 750);
				} else {
					time = absValue(random2.nextInt()) % 250 + startTime;
				}

				// A frozen cell never gets a timer. Otherwise the timer is set when it is unset,
				// or when it would move earlier or the cell is not yet reached, and none of the
				// flags 4096, 8192, 16384 or 65536 is present.
				if (cellFrozen[cell] == 0 && (cellTimer[cell] == 0
						|| (cellTimer[cell] > time || (cellTypes3[cell] & 262144) == 0)
								&& (cellTypes3[cell] & 16384) == 0 && (cellTypes3[cell] & 65536) == 0
								&& (cellTypes3[cell] & 4096) == 0 && (cellTypes3[cell] & 8192) == 0)) {
					cellTimer[cell] = time;
					startCellTimer(cell, time);
				}

				// Keeps the earliest tick at which each cell was hit, and marks the cell for a
				// redraw.
				if (cellTimers3[cell] == 0 || cellTimers3[cell] > currentTick) {
					cellTimers3[cell] = currentTick;
					checkPause();
					cellDirty[cell] = 2;
					if (cell != cellIndex) {
						// Unreached cells with cellCount3 of 0 or below are animated 100 later.
						// Already-flagged cells not yet exploded recurse as normal reveals.
						// Recursion ends because each call sets its own cell's explode flag first.
						if ((cellTypes3[cell] & 262144) == 0 && cellCount3[cell] <= 0) {
							updateTile(cell, cell & 7, cell / 8, time + 100, 0, source, 0);
						} else if ((cellExplodeFlags[cell] & 3) == 0) {
							markCellRevealed(cell & 7, cell / 8, time + 100, source, true, nextCombo);
						}
					}
				}
			}
		}

		// Restores the caller's depth so its bit is again the current one.
		animDepth--;
	}
}
