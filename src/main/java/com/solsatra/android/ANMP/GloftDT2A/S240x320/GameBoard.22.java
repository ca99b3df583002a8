/*
 * Runs an 8-wide tile board held in static arrays indexed row-major as col + row * 8 (LEN),
 * together with its incremental asset loading and some drawing. chooseTile decides the colour or
 * special code for a refilled cell, using a queue, weighted rolls on extraData and helper pickers
 * that try to make or avoid matches. spawnCell places special cell codes and uses self-adjusting
 * thresholds to spread them out. updateCombo and updateHintTimer are per-frame timers that feed
 * board events. updateLoadStep loads one sprite per call and then starts play. All state is static
 * and shared with GameEngine, so these methods depend on its counters, such as frameDelta and
 * frameCount.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;
import java.util.Random;

import javax.microedition.androidwrapper.y;

public final class GameBoard extends GameEngine {

	private static long lastTickTime;
	private static y mainGraphics;
	private static y backGraphics2;
	private static boolean exitRequested2 = false;
	private static boolean initialized2 = false;
	private static boolean menuClosing;
	/**
	 * Selects the stage run by updateLoadStep; set to -1 once loading ends.
	 */
	private static int eventTimer;
	/**
	 * Next sprites slot that updateLoadStep will fill.
	 */
	private static int currentSlot;
	private static int counter3 = 0;
	private static int cityIndex;
	/**
	 * Spawn weights read by chooseTile; each group of entries splits a 0..99 roll into consecutive
	 * ranges.
	 */
	private static short[] extraData;
	private static SoundMixer cursorSprite;
	private static int cursorCol;
	private static int menuIndex2;
	private static int gameMode4;
	private static int gameMode5;
	private static int cursorRow;
	/**
	 * comboA is the budget and comboB the time accumulated against it; updateCombo spends the
	 * excess diagonal by diagonal.
	 */
	private static int comboA;
	private static int comboB;
	/**
	 * dragStartCol and dragStartRow mark the diagonal that updateCombo reaches next; a column of
	 * -1 means no sweep is in progress.
	 */
	private static int dragStartCol;
	private static int dragStartRow;
	private static final int LEN = 8;
	private static int moveCounter;
	private static int cellCount4;
	/**
	 * timerA, timerB and timerC are thresholds out of 10000 that spawnCell moves after each roll,
	 * so repeated picks of one option grow less likely.
	 */
	private static int timerA;
	private static int timerB;
	private static int timerC;
	private static int blinkTimer;
	private static BitmapFont2[] fontSprites;
	private static BitmapFont2[] sprites;
	private static int subState;
	private static short[][][] levelData = null;
	private static short[][][] collisionMap = null;
	private static int[] layerIds = null;
	private static BitmapFont2[] tileSprites = null;
	private static int delayTicks = 40;
	private static int animStepI;
	private static int itemCount;
	private static int iconSpacing;
	private static int[] itemTypes;
	private static boolean isPaused;
	private static boolean[] itemLoaded;
	private static int loadProgress;
	private static boolean loadDone;
	/**
	 * A queue of up to 16 forced cell types for chooseTile, kept packed at the front and padded
	 * with -1.
	 */
	private static int[] entityHealth;
	private static int boardCols;
	private static int rows;
	private static int[] cellTypes3;
	private static int[] cellDirty;
	private static int[] entityVelY;
	private static int[] cellPowerup;
	private static byte[] cellBlocked;
	private static byte[] cellLink;
	private static int[] groupFlags;
	private static byte[] anchorY;
	private static int[] cellColX;
	private static int[] cellColY;
	private static final int CROSS_CELL_ENTITY = 28;
	private static byte[] cellCount3;
	private static int[] slotIds;
	private static int hintCooldown;
	private static boolean hasSave;
	private static boolean animating3;
	private static boolean fullscreen;
	private static boolean hasBeacon;
	private static int colorCount;
	private static int[] cascadeLength;
	private static int[] cascadeCell;
	private static byte[] cascadeType;
	private static int bonusTimer2;
	private static int[] slotBuffer;
	private static int[] slotX;
	private static String[] slotTexts;
	private static int[] slotY;
	private static int[] slotColor;
	private static int[] colorPermutation;
	private static Random random2;
	static String hudText;

	/**
	 * Skips down the column while the cell below still has a nonzero entityVelY, moving 8 slots
	 * per row and stopping at index 56 or above (the bottom row), so the new cell lands on the
	 * lowest such settled slot.
	 */
	private static void spawnCell(int cellIndex, int cellType) {
		while (cellIndex < 56) { // 8 * 7
			if (entityVelY[LEN + cellIndex] != 0) {
				cellIndex += LEN;
			} else {
				break;
			}
		}
		if (cellBlocked[cellIndex] == 0) {
			if (fullscreen) {
				// When fullscreen is on, cells listed in the five slotIds are left untouched.
				for (int i = 0; i < 5; i++) {
					if (slotIds[i] == cellIndex) {
						return;
					}
				}
			}
			int newCellType = 25;
			int rand;
			switch (cellType) {
			case 0:
				break;
			case 1:
				if (cityIndex <= 3) {
					newCellType = 262168;
					break;
				}

				// Worked example: with timerA = 5000, a roll above 5000 gives 131096 and raises
				// timerA to 10000 - (5000 * 148 >> 8) = 7110, while a roll at or below it gives
				// 262168 and lowers timerA to 2890; either way the option just chosen becomes less
				// likely next time.
				rand = abs(random2.nextInt()) % 10000;
				if (rand > timerA) {
					timerA = 10000 - ((10000 - timerA) * 148 >> 8);
					newCellType = 131096;
				} else {
					timerA = timerA * 148 >> 8;
					newCellType = 262168;
				}
				break;
			case 2:
				if (cityIndex == 0) {
					newCellType = 4120;
					break;
				}

				rand = abs(random2.nextInt()) % 10000;
				if (rand > timerC) {
					timerC = 10000 - ((10000 - timerC) * 148 >> 8);
					newCellType = 16408;
				} else {
					timerC = timerC * 148 >> 8;
					newCellType = 4120;
				}
				break;
			case 3:
				boolean hasCurrentEntity = false;

				// If no cell on the board has bit 0x2000, 8216 is placed instead of a random
				// choice.
				for (int i = 0; i < 64; i++) {
					if ((cellTypes3[i] & 0x2000) != 0) {
						hasCurrentEntity = true;
						break;
					}
				}

				if (!hasCurrentEntity) {
					newCellType = 8216;
					break;
				}

				// Rerolls until the choice is allowed: 0 needs cityIndex 8 or more, 2 needs at
				// least 1, and 5 needs at least 3 and no beacon.
				do {
					rand = abs(random2.nextInt()) % 6;
				} while ((rand == 0 && cityIndex < 8)
						|| (rand == 2 && cityIndex < 1)
						|| ((rand == 5 && cityIndex < 3) || (rand == 5 && hasBeacon)));

				switch (rand) {
				case 0:
					rand = 131072;
					break;
				case 1:
					rand = 262144;
					break;
				case 2:
					rand = 16384;
					break;
				case 3:
					rand = 4096;
					break;
				case 4:
					rand = 65536;
					break;
				case 5:
					rand = 32768;
				}

				newCellType = rand | 0x18;
				break;
			default:
				if (cityIndex <= 2) {
					newCellType = 65560;
					break;
				}

				rand = abs(random2.nextInt()) % 10000;
				if (rand > timerB && !hasBeacon) {
					timerB = 10000 - ((10000 - timerB) * 148 >> 8);
					newCellType = 32792;
				} else {
					timerB = timerB * 148 >> 8;
					newCellType = 65560;
				}
			}

			cellTypes3[cellIndex] = newCellType;
			cellDirty[cellIndex] = 0;
			cellCount3[cellIndex] = 0;

			// Only non-zero request types set hasSave; type 0 always writes the plain value 25.
			if ((cellType != 0)) {
				hasSave = true;
			}

			onCellSpawned(cellTypes3[cellIndex]);
		}
	}

	private static void updateCombo(y g) {
		boolean inBound;

		// Runs only while hintCooldown is -1 and comboB has passed comboA; the loop can advance
		// several diagonals in one frame when the excess is large.
		if (hintCooldown == -1 && comboB > comboA) {
			inBound = false;

			while (!inBound) {
				// The first step fires the bottom-right corner; each later diagonal needs a
				// further 30 units of excess.
				if (dragStartCol == -1) {
					dragStartCol = boardCols - 1;
					dragStartRow = rows - 1;
					advanceComboCell(dragStartCol, dragStartRow, comboB - comboA);
				} else if ((dragStartCol > 0)
						&& ((comboB - comboA) > ((boardCols - dragStartCol) * 30))) {
					int delta = comboB - comboA - ((boardCols - dragStartCol) * 30);

					for (int col = dragStartCol; col < boardCols; col++) {
						advanceComboCell(col, dragStartRow, delta);
						dragStartRow--;
					}

					dragStartRow = rows - 1;
					dragStartCol--;
				} else if ((comboB - comboA) > ((boardCols + rows - dragStartRow) * 30)) {
					int delta = comboB - comboA - ((boardCols + rows - dragStartRow) * 30);

					for (int row = dragStartRow; row >= 0; row--) {
						advanceComboCell(dragStartCol, row, delta);
						dragStartCol++;
					}

					dragStartCol = 0;

					if (dragStartRow > 0) {
						dragStartRow--;
					} else {
						// After the top-left diagonal the sweep resets, with a new budget of 14000
						// to 16999 (a roll of 0..2999 plus 14000).
						comboB = 0;
						comboA = abs(random2.nextInt()) % 3000 + 14000;
						dragStartCol = -1;
						inBound = true;
					}
				} else {
					inBound = true;
				}
			}
		}

		// Time is counted only while gameMode4 is 0 and bonusTimer2 is 0, so pauses and bonus
		// periods do not use up the budget.
		if (gameMode4 == 0 && bonusTimer2 == 0) {
			comboB += GameEngine.frameDelta;
		}
	}

	private static void updateLoadStep() {
		switch (eventTimer) {
		// Stage 1 loads slots 8 to 21 from pack /146, using chunk currentSlot - 8; when eventTimer
		// is decremented while slots remain, the next call runs this stage again.
		case 1:

			GameEngine.openPack("/146");
			new StringBuffer().append("tavi: loading here--- PACK_ICONS_D4 : ").append(currentSlot);

			if (currentSlot < 22) {
				if (sprites[currentSlot] == null) {
					new StringBuffer().append("--- PACK_ICONS_D4 --- null : ").append(currentSlot);

					sprites[currentSlot] = new BitmapFont2();
					sprites[currentSlot].load(
							GameEngine.decompressChunk(currentSlot - 8), 0);

					// When itemLoaded is set, every palette is cached up front and the sprite is
					// marked as cached.
					if (itemLoaded[currentSlot]) {
						for (int palette = 0; palette < sprites[currentSlot].paletteCount; ++palette) {
							sprites[currentSlot].cachePalette(palette, 0, -1, -1);
						}

						sprites[currentSlot].setCached(true);
					}
				}
				currentSlot++;
				eventTimer--;
			} else {
				GameEngine.closePack();
				GameEngine.openPack("/147");

				break;
			}
			break;

		// Stage 2 loads slots 22 to 33 from pack /147, using chunk currentSlot - 22; slots 34 to
		// 44 only advance the index, and slots 22, 24 and 25 are never palette-cached.
		case 2:
			if (currentSlot < 45) {
				if (currentSlot < 34 && sprites[currentSlot] == null) {
					sprites[currentSlot] = new BitmapFont2();
					sprites[currentSlot].load(
							GameEngine.decompressChunk(currentSlot - 22), 0);
					if (itemLoaded[currentSlot]) {
						if (currentSlot != 22
								&& currentSlot != 25
								&& currentSlot != 24) {
							for (int palette = 0; palette < sprites[currentSlot].paletteCount; ++palette) {
								sprites[currentSlot].cachePalette(palette, 0, -1, -1);
							}

							sprites[currentSlot].setCached(true);
						}
					}
				}
				currentSlot++;
				eventTimer--;
			} else {
				GameEngine.closePack();
				break;
			}

			break;
		case 3:
			// Stage 3 holds until loadProgress passes 63 or loadDone is set; once released it adds
			// one extra step of progress.
			if (loadProgress <= 63 && !loadDone) {
				eventTimer--;
			} else {
				loadProgress++;
			}
			break;
		}

		// loadProgress rises on every call, so loading always ends after at most 64 calls,
		// whatever the stage; this then stops the stage machine and starts play.
		if (++loadProgress > 63) {
			eventTimer = -1;
			new StringBuffer().append("----- msgExit: ").append(menuClosing);
			isPaused = true;
			onLoadingDone();
			enterGameState();
		}
	}

	private static void updateHintTimer(y g) {
		// Once moveCounter passes animStepI, it counts the cells whose cellPowerup is 256, 512 or
		// 768 and picks one at random; reaching that cell resets moveCounter.
		if (moveCounter > animStepI) {
			int total = 0;

			// first pass
			for (int i = 0, p = 0; i < rows; ++i, p += LEN) {
				for (int j = 0, p2 = p; j < boardCols; ++j, ++p2) {
					if (cellPowerup[p2] == 256
							|| cellPowerup[p2] == 512
							|| cellPowerup[p2] == 768) {
						++total;
					}
				}
			}

			// second pass
			if (total > 0) {
				// Worked example: with 3 such cells and a roll that leaves 1, index goes 0, 1, so
				// the second cell found in row-major order resets the counter; since index keeps
				// growing after that, later cells never match.
				total = abs(random2.nextInt()) % total;
				int index = -1;

				for (int i = 0, p = 0; i < rows; ++i, p += LEN) {
					for (int j = 0, p2 = p; j < boardCols; ++j, ++p2) {
						if (cellPowerup[p2] == 256
								|| cellPowerup[p2] == 512
								|| cellPowerup[p2] == 768) {
							if (total == ++index) {
								moveCounter = 0;
								break;
							}
						}
					}
				}
			}
		}

		if (gameMode4 == 0) {
			++moveCounter;
		}
	}

	private static boolean isSpecialCell(int col, int row) {
		boolean valid = true;

		// countMatches packs a count in its low bits and a flag in 0x100: 0x103 passes, while
		// 0x003 (flag clear) and 0x102 (count below 3) fail.
		int cellType = countMatches(col, row, 0);

		if (((cellType & ~0x100) < 3)
				|| ((cellType & 0x100) == 0)) {
			valid = false;
		}

		return valid;
	}

	private static void drawMenuItem(int cellIndex) {
		menuIndex2 = cellIndex;
		// The cursor sprite is set only when bit 512 is clear and sprites[22] has loaded;
		// sprites[23] is used when anchorY bit 6 is set, and that bit is masked off before it is
		// used as the animation.
		if ((groupFlags[cellIndex] & 512) == 0 && sprites[22] != null) {
			setCellRedraw(menuIndex2, true);
			BitmapFont2 sprite;
			if ((anchorY[cellIndex] & 1 << 6) != 0) {
				sprite = sprites[23];
			} else {
				sprite = sprites[22];
			}

			// The cell under the cursor is cursorCol + cursorRow * 8; when bit 7 is set and
			// cellLink of that cell lies beyond it, the next animation is shown.
			int currentCellId = cursorCol
					+ (cursorRow << 3);
			int frame = anchorY[cellIndex];
			if ((groupFlags[cellIndex] & 1 << 7) != 0
					&& currentCellId < cellLink[currentCellId]) {
				++frame;
			}

			cursorSprite.setSprite(sprite);
			cursorSprite.offsetX = cellColX[cellIndex];
			cursorSprite.offsetY = cellColY[cellIndex];
			cursorSprite.setAnim(frame & ~0x40, -1);
		}

		if ((groupFlags[cellIndex] & 1 << 7) != 0) {
			drawCellOverlay(cellIndex);
		}

		// If any of the low six flag bits are set, the cell is redrawn and bit 0 is swapped for
		// bit 1.
		if ((groupFlags[cellIndex] & 63) != 0) {
			setCellRedraw(menuIndex2, true);
			groupFlags[cellIndex] &= -2;
			groupFlags[cellIndex] |= 2;
		}
	}

	private static void showBlinkMessage(int cellIndex, int frame) {
		boolean canBlink = true;

		// check for collisions in the cascade
		for (int i = 0; i < cellCount4; ++i) {
			int currentIndex = cascadeCell[i];
			int j = 0;

			do {
				if (currentIndex == cellIndex) {
					canBlink = false;
				}

				++j;

				if (cascadeType[i] == 2) {
					++currentIndex;
				} else {
					currentIndex += LEN;
				}
			} while (j < cascadeLength[i]);
		}

		// Only cells outside every cascade and not holding CROSS_CELL_ENTITY show blinkTimer as
		// text and add it to the score.
		if (canBlink && (cellTypes3[cellIndex] & 255) != CROSS_CELL_ENTITY) {
			String text = "" + blinkTimer;

			showFloatingText(text, 1000, frame, cellIndex, 0, -1, true);

			addScore(blinkTimer);
		}
	}
	
	/**
	 * Draws the slot labels that are ready to be shown.
	 * @param g - graphics context
	 */
	private static void drawLabels(y g){
		for(int i=0; i < 64; i++){
			int set = i;
			if(slotBuffer[set] > 0){
				if(slotX[set] <= 0){
					fontSprites[2].drawString(g, slotTexts[set],
							slotY[set], slotColor[set], 1);
				}
			}
		}
	}

	private static int chooseTile(int col, int row) {
		int cellTypeToBeSpawned = -1;
		int rand;

		// Order of priority: gameMode5 4 always gives 25, then the forced queue, then the weighted
		// roll, and finally a random colour from colorPermutation.
		if (gameMode5 == 4) {
			cellTypeToBeSpawned = 25;
		} else {
			if (entityHealth[0] >= 0) {
				cellTypeToBeSpawned = entityHealth[0];

				for (int i = 1; i < 16; ++i) {
					entityHealth[i - 1] = entityHealth[i];
				}

				entityHealth[15] = -1;
			} else {
				// one roll, split into ranges by the spawn weights in extraData
				rand = abs(random2.nextInt()) % 100;

				// The cross-cell range needs fewer CROSS_CELL_ENTITY cells on the board than the
				// cap in extraData[7], and no entity in the way.
				if (rand < extraData[11 - 5]) {
					int sticks = extraData[12 - 5];
					int beats = 0;

					for (int i = 0; i < 64; ++i) {
						if ((cellTypes3[i] & 0xFF) == CROSS_CELL_ENTITY) {
							++beats;
						}
					}

					if (beats < sticks) {
						boolean occupied;

						if (!animating3) {
							occupied = false;

							// A vertical entity (field 5 is 0) blocks any cell at or below its
							// row; any other entity blocks its own column. The check is skipped
							// while animating3 is set.
							for (int i = 0; i < getEntityCount(); ++i) {
								boolean vertical = getEntityField(i, 5) == 0;
								short entityCol = getEntityField(i, 2);
								short entityRow = getEntityField(i, 3);

								if (vertical) {
									for (int j = 0; j < 8; ++j) {
										if (j == col
												&& entityRow <= row) {
											occupied = true;
											break;
										}
									}
								} else {
									for (int j = 0; j < 8; ++j) {
										if (entityCol == col && j == row) {
											occupied = true;
											break;
										}
									}
								}

								if (occupied) {
									break;
								}
							}
						} else {
							occupied = false;
						}

						if (occupied) {
							cellTypeToBeSpawned = -1;
						} else {
							cellTypeToBeSpawned = CROSS_CELL_ENTITY;
						}
					} else {
						cellTypeToBeSpawned = -1;
					}

					if (cellTypeToBeSpawned == CROSS_CELL_ENTITY) {
						onCellSpawned(cellTypeToBeSpawned);
					}

					if (cellTypeToBeSpawned >= 0) {
						return cellTypeToBeSpawned;
					}
				} else {
					cellTypeToBeSpawned = -1;
				}

				rand -= extraData[11 - 5];

				if (rand < extraData[6 - 5]) {
					// A second 0..99 roll is split the same way by extraData[10], [11] and [12],
					// asking the primary picker for 5, 4 or 3; the 5 case falls back through the
					// secondary, tertiary and matching pickers.
					int cnum = abs(random2.nextInt()) % 100;

					if (cnum < extraData[15 - 5]) {
						cellTypeToBeSpawned = pickPrimaryMatchTile(col, row, 5);

						if (cellTypeToBeSpawned < 0) {
							cellTypeToBeSpawned = pickSecondaryMatchTile(col, row, 5);
						}

						if (cellTypeToBeSpawned < 0) {
							cellTypeToBeSpawned = pickTertiaryMatchTile(col, row, 5);
						}

						if (cellTypeToBeSpawned < 0) {
							cellTypeToBeSpawned = pickMatchingTile(col, row);
						}
					}

					cnum -= extraData[15 - 5];

					if (cellTypeToBeSpawned < 0 && cnum < extraData[16 - 5]) {
						cellTypeToBeSpawned = pickPrimaryMatchTile(col, row, 4);
					}

					cnum -= extraData[16 - 5];

					if (cellTypeToBeSpawned < 0 && cnum < extraData[17 - 5]) {
						cellTypeToBeSpawned = pickPrimaryMatchTile(col, row, 3);
					}

					if (cellTypeToBeSpawned >= 0) {
						return cellTypeToBeSpawned;
					}
				}

				rand -= extraData[6 - 5];

				if (rand < extraData[7 - 5]) {
					// The same split for the secondary picker, using extraData[14], [15] and [16].
					int cnum = abs(random2.nextInt()) % 100;

					if (cnum < extraData[19 - 5]) {
						cellTypeToBeSpawned = pickSecondaryMatchTile(col, row, 5);

						if (cellTypeToBeSpawned < 0) {
							cellTypeToBeSpawned = pickTertiaryMatchTile(col, row, 5);
						}

						if (cellTypeToBeSpawned < 0) {
							cellTypeToBeSpawned = pickMatchingTile(col, row);
						}
					}

					cnum -= extraData[19 - 5];

					if (cellTypeToBeSpawned < 0 && cnum < extraData[20 - 5]) {
						cellTypeToBeSpawned = pickSecondaryMatchTile(col, row, 4);
					}

					cnum -= extraData[20 - 5];

					if (cellTypeToBeSpawned < 0 && cnum < extraData[21 - 5]) {
						cellTypeToBeSpawned = pickSecondaryMatchTile(col, row, 3);
					}

					if (cellTypeToBeSpawned >= 0) {
						return cellTypeToBeSpawned;
					}
				}

				rand -= extraData[7 - 5];

				if (rand < extraData[8 - 5]) {
					// The same split for the tertiary picker, using extraData[18] and
					// extraData[19].
					int cnum = abs(random2.nextInt()) % 100;

					if (cnum < extraData[23 - 5]) {
						cellTypeToBeSpawned = pickTertiaryMatchTile(col, row, 5);

						if (cellTypeToBeSpawned < 0) {
							cellTypeToBeSpawned = pickMatchingTile(col, row);
						}
					}

					cnum -= extraData[23 - 5];

					if (cellTypeToBeSpawned < 0 && cnum < extraData[24 - 5]) {
						cellTypeToBeSpawned = pickTertiaryMatchTile(col, row, 4);
					}

					cnum -= extraData[24 - 5];

					if (cellTypeToBeSpawned < 0 && cnum < extraData[24 - 5]) {
						cellTypeToBeSpawned = pickTertiaryMatchTile(col, row, 3);
					}

					if (cellTypeToBeSpawned >= 0) {
						return cellTypeToBeSpawned;
					}
				}

				rand -= extraData[8 - 5];

				if (rand < extraData[9 - 5]) {
					cellTypeToBeSpawned = pickMatchingTile(col, row);

					if (cellTypeToBeSpawned >= 0) {
						return cellTypeToBeSpawned;
					}
				}

				rand -= extraData[9 - 5];

				// This range wants a colour that makes no match: colours are tried without
				// repeats, tracked in mask, until one passes or all are used (mask equals (1 <<
				// colorCount) - 1, for example 31 for 5 colours).
				if (rand < extraData[10 - 5]) {
					int index = (row << 3) + col;
					int mask = 0;

					do {
						do {
							cellTypeToBeSpawned = abs(random2.nextInt()) % colorCount;
						} while (((mask & (1 << cellTypeToBeSpawned)) != 0)
								&& (mask != ((1 << colorCount) - 1)));

						mask |= (1 << cellTypeToBeSpawned);

						int oldCellType = cellTypes3[index];
						// The candidate is written in for the count and then restored, so the
						// board does not change.
						cellTypes3[index] = cellTypeToBeSpawned;
						int combo = countMatches(col, row, -999);
						cellTypes3[index] = oldCellType;

						if (combo >= 2 && mask != (1 << colorCount) - 1) {
							continue;
						}

						combo = 0;

						// abs(cnt2) == abs(cntv) skips the centre and the diagonals, leaving only
						// the four orthogonal neighbours within the 8x8 bounds.
						for (int cnt2 = -1; cnt2 <= 1; ++cnt2) {
							if (col + cnt2 < 0 || col + cnt2 >= 8) {
								continue;
							}

							for (int cntv = -1; cntv <= 1; ++cntv) {
								if (row + cntv < 0 || row + cntv >= 8) {
									continue;
								}
								if (abs(cnt2) == abs(cntv)) {
									continue;
								}

								oldCellType = cellTypes3[index];
								cellTypes3[index] = cellTypeToBeSpawned;
								combo = countMatchesOfType(col + cnt2, row + cntv,
										cellTypeToBeSpawned);
								cellTypes3[index] = oldCellType;

								if (combo < 3) {
									continue;
								} else {
									break;
								}
							}

							if (combo >= 3) {
								break;
							}
						}

						// Once every colour has been tried, the last one is kept unless it lets a
						// neighbour reach 3; in that case -1 sends control to the colorPermutation
						// fallback.
						if (combo >= 3 && mask != (1 << colorCount) - 1) {
							continue;
						} else {
							if (combo >= 3) {
								cellTypeToBeSpawned = -1;
							}

							break;
						}
					} while (true);

					if (cellTypeToBeSpawned >= 0) {
						return cellTypeToBeSpawned;
					}

				}

				cellTypeToBeSpawned = colorPermutation[abs(random2.nextInt()) % colorCount];
			}
		}

		return cellTypeToBeSpawned;
	}

	private static void restoreLayer(int i) {
		try {
			new StringBuffer().append("RESETLAYERDATA - Layer:").append(i);
			// Copies each record of collisionMap[i] back into levelData[i]; element 4 holds the
			// payload length, so a value of 3 copies entries 0 to 7. Any exception is caught and
			// loading carries on.
			for (int fi = collisionMap[i].length - 1; fi >= 0; fi--) {
				for (int j = collisionMap[i][fi][4] + 5 - 1; j >= 0; j--) {
					levelData[i][fi][j] = collisionMap[i][fi][j];
				}
			}
		} catch (Exception e) {
			new StringBuffer().append("Exception:").append(e).toString();
		}
	}

	private static void drawHudLabels(y g) {
		// Not drawn in gameMode4 6 or 7; palette 1 is used for these two strings and palette 0 is
		// set back afterwards, so later text is not affected.
		if (gameMode4 != 7 && gameMode4 != 6) {
			fontSprites[0].setPalette(1);

			fontSprites[0].drawString(g, getText(77), 9,
					DisplayConstants.gameHeight - 3, 36);
			fontSprites[0].drawString(g, getText(78), iconSpacing,
					DisplayConstants.gameHeight - 3, 40);
			fontSprites[0].setPalette(0);
		}
	}

	/**
	 * Tries colours without repeats, rejecting any that would already make a run of 2 or more at
	 * (j, i), and looks for one matching a nearby cell that is already in such a run; it returns
	 * -1 when no colour works.
	 */
	private static int pickMatchingTile(int j, int i) {
		int selected = -1;
		int cellTypeToBeSpawned = -1;

		int index = (i << 3) + j;
		int mask = 0;

		do {
			do {
				selected = abs(random2.nextInt()) % colorCount;
			} while (((mask & (1 << selected)) != 0)
					&& (mask != ((1 << colorCount) - 1)));

			mask |= (1 << selected);

			int oldCellType = cellTypes3[index];
			cellTypes3[index] = selected;
			int combo = countMatches(j, i, -999);
			cellTypes3[index] = oldCellType;

			if (combo >= 2 && mask != (1 << colorCount) - 1) {
				continue;
			}

			combo = 0;
			boolean hasCombo = false;

			// look for a nearby cell of the same colour that would then form a match
			for (int cnt2 = -2; cnt2 <= 2 && !hasCombo; ++cnt2) {
				if (j + cnt2 >= 0 && j + cnt2 < 8) {
					for (int cntv = -2; cntv <= 2; ++cntv) {
						if (i + cntv >= 0 && i + cntv < 8) {
							if (abs(cnt2) == abs(cntv)) {
								continue;
							}

							if ((cellTypes3[j + cnt2 + ((i + cntv) << 3)] & 255) != (selected & 255)) {
								continue;
							}

							combo = countMatches(j + cnt2, i + cntv, -999);

							if (combo < 2) {
								continue;
							}

							hasCombo = true;
							break;
						}
					}
				}
			}

			if (combo < 2 && mask != (1 << colorCount) - 1) {
				continue;
			} else if (combo < 2) {
				selected = -1;
			}

			break;
		} while (true);

		cellTypeToBeSpawned = selected;

		return cellTypeToBeSpawned;
	}

	private static void updateTileAnim(int frameDelta) {
		// The frameCount stamp in layerIds[1] makes this run at most once per engine frame.
		if (layerIds[1] != GameEngine.frameCount) {
			layerIds[1] = GameEngine.frameCount;

			for (int i = 0; i < levelData[1].length; ++i) {
				short[] level = levelData[1][i];

				// Layer-1 records with entry 0 equal to 1 animate: entry 5 picks the tile sprite,
				// 6 is the frame, 7 the animation, 12 the done flag and 13 the time accumulated.
				if (level[0] == 1) {
					short type = level[5 + 0];
					BitmapFont2 levelTiles = tileSprites[type];
					short frame = level[5 + 1];
					short anim = level[5 + 2];

					if (anim >= 0 && levelTiles != null) {
						int delta = level[5 + 8] + GameEngine.frameDelta;

						// Animations with bits 1536 set play once and then set the done flag on
						// their last frame; others loop with modulo.
						if ((anim & 1536) != 0) {
							// one-shot animation: stops on its last frame
							int ns = anim & -1537;
							int frameCount = levelTiles.getFrameFlag(ns);

							if (frame < frameCount - 1) {
								// A frame lasts its attribute times delayTicks: an attribute of 2
								// with the default 40 advances after 80 units of frameDelta, and
								// the accumulator then starts again from 0.
								if (delta >= levelTiles
										.getFrameAttribute(ns, frame)
										* delayTicks) {
									level[5 + 1] = (short) ((frame + 1) % frameCount);
									delta = 0;
								}
							} else {
								level[5 + 7] = 1;
							}
						} else {
							int frameCount = levelTiles.getFrameFlag(anim);

							if (delta >= levelTiles
									.getFrameAttribute(anim, frame)
									* delayTicks) {
								level[5 + 1] = (short) ((frame + 1) % frameCount);
								delta = 0;
							}
						}

						level[5 + 8] = (short) delta;
					}
				}
			}
		}
	}
}
