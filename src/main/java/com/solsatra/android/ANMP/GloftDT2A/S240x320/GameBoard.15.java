/*
 * Runs the board logic for an 8x8 tile grid kept row-major in flat 64-entry arrays, where a cell
 * index is (row << 3) + col. updateTile checks the high bits of cellTypes4 to run a tile's special
 * effect: a protection hit, a line exploder, a blast that walks from the tile and spreads over
 * cascades, or a timed column sweep. Tiles reached by an effect are fed back into updateTile with
 * a later timer. updateFallingRocks moves each tile's fixed-point offset toward its target every
 * frame and settles rocks that land. All of this state is static and shared with GameEngine
 * helpers, and timers use the same units as cellTimer.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Random;

import javax.microedition.androidwrapper.y;

public final class GameBoard extends GameEngine {

	private static boolean stateFlag;

	private static boolean pendingFlag;

	private static int stateValue;

	private static y backGraphics2;

	private static int pathStartX;

	private static int alarmTimer;

	private static int dropSpeed;

	private static int dropY;

	private static int cursorCol;

	private static int animDepth;

	private static int originX;

	private static int originY;

	private static int cursorRow;

	private static int cellCount4;

	private static int blinkTimer;

	private static int currentTick;

	private static boolean cellChanged;

	private static int touchState;

	private static int touchX;

	private static int dragOffset;

	private static BitmapFont2[] sprites;

	private static BitmapFont2 bubbleSheet;

	private static boolean readyFlag = false;

	/**
	 * Low byte of each cellTypes4 entry is the tile type; bits such as 0x1000, 0x2000, 0x4000,
	 * 0x8000, 0x10000, 0x40000 and 0x100000 select the special behaviour tested in updateTile and
	 * updateFallingRocks.
	 */
	private static short[][][] levelData = null;

	private static int countValue;

	private static int[] columnValues;

	private static int[] rowValues;

	private static int[] itemTypes;

	private static int dragThreshold;

	private static boolean clickPending;

	private static int[] cellOffsets;

	private static int[] rowOffsets;

	private static int boardCols;

	private static int rows;

	private static int[] cellTypes4;

	/**
	 * Blast marks: bit 0 means a cell is already handled or excluded, and bit (1 << animDepth)
	 * marks cells joined to the blast of that nesting depth.
	 */
	private static int[] cellFlags4;

	private static int[] cellDirty;

	private static int[] animDelay2;

	private static byte[] cellLocked;

	private static byte[] cellFrozen;

	private static int[] cellFreezeTimers;

	private static int[] cellTimer;

	private static byte[] cellExplodeFlags2;

	private static byte[] cellPassable;

	private static byte[] cellProtection;

	private static byte[] fallenFlags;

	private static SoundMixer currentCell;

	private static SoundMixer cursorSprite2;

	private static boolean bonusEarned;

	private static int extraLives;

	private static int[] cellMarks;

	/**
	 * Tile offsets are fixed point with 8 fractional bits; they are shifted right by 8 to get
	 * pixels.
	 */
	private static int[] tileOffsetX;

	private static int[] tileOffsetY;

	private static int[] cellTargetX;

	private static int[] cellTargetY;

	private static boolean hasHint;

	private static boolean allowOverlap;

	private static int[] textBounds;

	/**
	 * Cascade c starts at cascadeCell[c] and covers cascadeLength[c] cells, stepping by 1 when
	 * cascadeType[c] is 2 and by 8 (one row down) otherwise.
	 */
	private static int[] cascadeLength;

	private static int[] cascadeCell;

	private static byte[] cascadeType;

	private static boolean mapHidden;

	private static int[] rockOffsetX;

	private static int[] rockOffsetY;

	private static int alertLevel;

	private static int hitCountD;

	private static int hitCountF;

	private static int hitCountG;

	/**
	 * Step offsets for blast direction 3; directions 1, 2 and 4 reuse them rotated or negated.
	 */
	private static int[] stepX;

	private static int[] stepY;

	private static Random random2;

	private static void applyViewport(int vpX, int vpY, int vpW, int vpH) {
		int oldClipX = backGraphics2.m();
		int oldClipY = backGraphics2.n();
		int oldClipW = backGraphics2.l();
		int oldClipH = backGraphics2.k();

		backGraphics2.d(3, 300, 14, 13);
		backGraphics2.d(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Sizes a touch button from the cell's text bounds plus padding on both sides, so a 40 px wide
	 * text with iPadX 4 gives a 48 px button; the position, images and id come from fields 2, 3,
	 * 5, 6 and 8 of the page cell.
	 */
	private static void drawTile(int iButton, int iPage, int iCell, int iPadX, int iPadY) {
		short topY = setColorRgb(iPage, iCell, 2);
		short bottomY = setColorRgb(iPage, iCell, 3);
		fillCellBounds(textBounds, iPage, iCell);

		int btnW = (iPadX << 1) + (textBounds[2] - textBounds[0]);
		int btnH = textBounds[3] - textBounds[1] + (iPadY << 1);
		short imgIdx = setColorRgb(iPage, iCell, 5);
		short hoverImgIdx = setColorRgb(iPage, iCell, 6);
		short id = setColorRgb(iPage, iCell, 8);

		addTouchButton(iButton, topY, bottomY, btnW, btnH, imgIdx, hoverImgIdx, id);
	}

	private static void drawTilePair(int iIndex, int x, int y1, int iFrame1, int y2, int iFrame2, int iOption) {

		drawCellIcon(cellTypes4[iIndex], x, y1, iFrame1, 0, false, false);
		drawCellIcon(cellTypes4[iIndex], x, y2, iFrame2, iOption, true, true);

	}

	/**
	 * Every location sprite in both variants is switched off first, so at most the selected stage
	 * stays on, and a negative iFrame leaves all of them off.
	 */
	private static void setLocationBackground(int iFrame, boolean bGame) {

		new StringBuffer().append("SetLocationBG - stage:")
													.append(iFrame)
													.append("   inGame:")
													.append(bGame);

		int i;
		for (i = 0; i < 12; i++) {
			enableSprite(itemTypes[i] + 1, false, false, -1);
			enableSprite(itemTypes[i] + 1, false, true, -1);
		}

		if (iFrame >= 0) {
			enableSprite(itemTypes[iFrame] + 1, true, bGame, -1);
		}

		if (bGame) {
			if (iFrame >= 0) {

				setPageCell(8, 0, 5, itemTypes[iFrame] + 1);
				setPageCell(8, 1, 8, itemTypes[iFrame]);
				// The mask 1 << itemTypes[iFrame] picks the frame for this location on the shared
				// sprites 10 and 21.
				enableSprite(10, true, true, 1 << itemTypes[iFrame]);
				setPageCell(8, 3, 8, itemTypes[iFrame]);
				enableSprite(21, true, bGame, 1 << itemTypes[iFrame]);
				currentCell.imageIndex = itemTypes[iFrame];
			}
		} else {
			if (iFrame >= 0) {
				setPageCell(26, 0, 5, itemTypes[iFrame] + 1);

			}
		}

	}

	/**
	 * Returns -1 when the finger has moved at least dragThreshold to the right of dragOffset, 1
	 * when it has moved that far to the left, and 0 otherwise. With a threshold of 20, a press at
	 * 100 and a touch now at 125, the distance is 25 and the result is -1. clickPending is cleared
	 * after a direction is reported so one drag yields one step.
	 */
	private static int handleDrag(int iIndex, int iMinX, int iMinY, int iMaxY) {
		int iDir = 0;
		if (clickPending && (touchState == 2 || isTouchInButton(0, iMinX, iMinY, iMaxY))) {

			int iDragDistanceX = touchX - dragOffset;
			if (iDragDistanceX >= dragThreshold) {
				new StringBuffer().append("_touchX:")
											.append(touchX)
											.append("   _pressedX:")
											.append(dragOffset)
											.append("   iDragDistanceX:")
											.append(iDragDistanceX)
											.append("    pageOffset:")
											.append(0);
				iDir = -1;
				clickPending = false;
			} else if (iDragDistanceX <= -dragThreshold) {
				new StringBuffer().append("_touchX:")
											.append(touchX)
											.append("   _pressedX:")
											.append(dragOffset)
											.append("   iDragDistanceX:")
											.append(iDragDistanceX)
											.append("    pageOffset:")
											.append(0);
				clickPending = false;
				iDir = 1;
			}
			// State 2 ends the gesture even when it was too short to count.
			if (touchState == 2) {
				clickPending = false;
			}
		}
		// The area is tested only after the drag check, so a new press arms clickPending and is
		// measured from the next call on.
		if (isTouchIn(0, iMinX, iMinY, iMaxY)) {
			clickPending = true;

		}
		return iDir;
	}

	/**
	 * Only basic types 0 to 5 get this overlay, and only on a visible, unlocked cell without bit
	 * 0x400000; column 2, row 1 gives index 10. The added 15 is half of the 30 px cell, which
	 * centres the sprite.
	 */
	private static void drawCell(int col, int row, int iIdTileRock) {
		int index = (row << 3) + col;
		int id = cellTypes4[index] & 0xff;

		if (id >= 0 && id < 6 && !mapHidden && cellLocked[index] == 0 && (cellTypes4[index] & 0x400000) == 0) {
			int xx = originX + cellOffsets[col] + 15;
			int yy = originY + rowOffsets[row] + 15;
			queueSprite(sprites[id + 27], xx, yy, 4, 1, false, iIdTileRock, -1);
		}
	}

	private static void drawItem(int col, int row, int iColor1, int iColor2, int iTimerTile) {
		addSpawn(col, row, iColor1, 29, iTimerTile, -1, -1);
	}

	/**
	 * Returns true when a special bit was handled and false for a plain tile. The checks run in a
	 * fixed order, so a protected tile only takes damage and never sets off the exploder or blast
	 * bits it also carries.
	 */
	private static boolean updateTile(int index, int x, int y, int timer, int mode, int type, int step) {
		// Protected tiles take a hit instead of triggering their effect
		if ((cellTypes4[index] & 0x40000) != 0 || cellProtection[index] > 0) {
			damageCell(x, y, timer, type, false, 0);
			return true;
		}

		if ((cellTypes4[index] & 0x1000) != 0) {
			boolean horizontal;

			// Modes 1 and 2 force a vertical line and 3 and 4 a horizontal one; mode 0, used for
			// chained tiles, picks at random.
			switch (mode) {
			case 1:
			case 2:
				horizontal = false;
				break;

			case 3:
			case 4:
				horizontal = true;
				break;

			default:
				horizontal = (absValue(random2.nextInt()) % 2) != 0;
			}

			activateExploder(x, y, horizontal, timer, type, step);
			return true;
		}

		if ((cellTypes4[index] & 0x2000) != 0) {
			// Each nested blast raises animDepth so it gets its own mark bit, and the bit is
			// released at the end of this branch.
			animDepth++;

			// The bonus is counted only when the cell's explode flags have neither of the low two
			// bits set, and the achievement flag fires on exactly the 25th such hit.
			if ((cellExplodeFlags2[(y << 3) + x] & 3) == 0) {
				bonusEarned = true;
				if (++hitCountD == 25) {
					setFlag(65536);
				}
			}

			int animFlag = 1 << animDepth;
			int startCell = (y << 3) + x;
			accumulateSpeed();

			int baseDelay = 1080 + timer;
			int bestDir = 0;
			int bestStepCount = -1;

			// Pick the direction with the longest free run from the start cell
			for (int dir = 1; dir <= 4; dir++) {
				// count starts at -1 and is raised before use, so it indexes the step tables from
				// 0 and ends as the number of free steps; the strict > below keeps the lowest
				// direction on a tie.
				int count = -1;
				int curX = x;
				int curY = y;

				while (inBounds(curX, curY) && (cellLocked[(curY << 3) + curX] == 0 || allowOverlap	&& cellPassable[(curY << 3) + curX] != 0)) {

					count++;

					switch (dir) {
					default:
					case 3: {
						curX = x + stepX[count];
						curY = y + stepY[count];
						break;
					}
					case 1: {
						curX = x + stepY[count];
						curY = y - stepX[count];
						break;
					}
					case 4: {
						curX = x - stepX[count];
						curY = y - stepY[count];
						break;
					}
					case 2: {
						curX = x - stepY[count];
						curY = y + stepX[count];
						break;
					}
					}
				}

				if (count > bestStepCount) {
					bestStepCount = count;
					bestDir = dir;
				}
			}
			// Clears this depth's mark bit and the handled bit on all 64 cells before they are
			// rebuilt.
			for (int i = 0; i < 64; i++)
				cellFlags4[i] &= ~(animFlag | (1 << 0));

			// Spread the mark over every cascade that touches an already marked cell
			boolean bChanged;
			// Any cascade that has both a marked cell (or the start cell) and an unmarked one is
			// marked in full, and the pass repeats until nothing changes, so the mark spreads
			// through cascades that overlap one after another.
			do {
				bChanged = false;

				for (int c = 0; c < cellCount4; c++) {
					int f1 = 0;
					int f2 = 0;
					int iCell = cascadeCell[c];

					for (int s = 0; s < cascadeLength[c]; s++) {

						if ((cellFlags4[iCell] & animFlag) != 0 || iCell == startCell) {
							f2 = 1;
						} else {
							f1 = 1;
						}

						iCell += cascadeType[c] == 2 ? 1 : 8;
					}

					if (f2 != 0 && f1 != 0) {
						bChanged = true;
						iCell = cascadeCell[c];

						for (int s = 0; s < cascadeLength[c]; s++) {
							cellFlags4[iCell] |= animFlag;
							iCell += cascadeType[c] == 2 ? 1 : 8;
						}
					}
				}

			} while (bChanged);

			// Cells in cascades the mark never reached get the handled bit, so neither the walk
			// nor the second pass touches them.
			for (int c = 0; c < cellCount4; c++) {
				int iCell = cascadeCell[c];

				for (int s = 0; s < cascadeLength[c]; s++) {

					if ((cellFlags4[iCell] & animFlag) == 0) {
						cellFlags4[iCell] |= (1 << 0);
					}

					iCell += cascadeType[c] == 2 ? 1 : 8;
				}
			}
			// Walks the chosen direction up to stepX.length cells and stops at the board edge or
			// at a locked cell that cannot be passed. Each step fires 80 later than the one
			// before, so the third step is at baseDelay + 160.
			int currentDelay = baseDelay;
			for (int s = 0; s < stepX.length; s++) {
				int curX;
				int curY;

				switch (bestDir) {
				case 1: {
					curX = x + stepY[s];
					curY = y - stepX[s];
					break;
				}
				case 2: {
					curX = x - stepY[s];
					curY = y + stepX[s];
					break;
				}
				default:
				case 3: {
					curX = x + stepX[s];
					curY = y + stepY[s];
					break;
				}
				case 4: {
					curX = x - stepX[s];
					curY = y - stepY[s];
					break;
				}
				}

				if (curX < 0 || curX >= 8 || curY < 0 || curY >= 8) {
					break;
				}

				if (cellLocked[(curY << 3) + curX] != 0 && (!allowOverlap || cellPassable[(curY << 3) + curX] == 0)) {
					break;
				}

				int iCurrent = (curY << 3) + curX;

				if (cellTypes4[iCurrent] != 25 && !isSpecialTile(cellTypes4[iCurrent]) && (cellFlags4[iCurrent] & (animFlag | (1 << 0))) == 0) {
					if (cellFreezeTimers[iCurrent] == 0) {
						collectItem(iCurrent);
					}
					// A cell's timer is only moved earlier, and only for basic types below 6,
					// unless it has no timer yet.
					if (cellFrozen[iCurrent] == 0 && (cellTimer[iCurrent] == 0 || cellTimer[iCurrent] > currentDelay && (cellTypes4[iCurrent] & 0xff) < 6)) {

						cellTimer[iCurrent] = currentDelay;
						scheduleCell(iCurrent, currentDelay);
					}
					if (cellFreezeTimers[iCurrent] == 0 || cellFreezeTimers[iCurrent] > currentTick) {
						cellFreezeTimers[iCurrent] = currentTick;
						checkPause();
						cellDirty[iCurrent] = 2;

						// Chained tiles recurse with mode 0 and 100 added to their delay; the
						// start cell is skipped so the blast does not set itself off again.
						if (curX != x || curY != y) {
							updateTile(iCurrent, curX, curY, currentDelay + 100, 0, type, 0);
						}
					}
					// Marking the cell handled keeps the second pass and any nested blast from
					// processing it again.
					cellFlags4[iCurrent] |= (1 << 0);
				}

				int draw_x = originX + curX * 30 + 15;
				int draw_y = originY + curY * 30 + 15;
				queueSpriteFull(sprites[19], draw_x, draw_y, 0, 1, true, 0, -1, currentDelay, 1);
				currentDelay += 80;
			}
			// Cells joined through cascades but not on the walked line are removed together at
			// baseDelay.
			for (int j = 0; j < 64; j++) {
				if ((cellFlags4[j] & (animFlag | (1 << 0))) == animFlag && cellTypes4[j] != 25 && !isSpecialTile(cellTypes4[j])) {

					if (cellFreezeTimers[j] == 0) {
						collectItem(j);
					}
					if (cellFrozen[j] == 0 && (cellTimer[j] == 0 || (cellTypes4[j] & 0xff) < 6)) {
						cellTimer[j] = baseDelay;
					}
					if (cellFreezeTimers[j] == 0 || cellFreezeTimers[j] > currentTick) {
						cellFreezeTimers[j] = currentTick;
						checkPause();
						cellDirty[j] = 2;

						if (j != startCell) {
							updateTile(j, j & 7, j / 8, baseDelay + 100, 0, type, 0);
						}
					}
				}
			}

			animDepth--;
			return true;
		}

		if ((cellTypes4[index] & 0x4000) != 0) {
			drawPathNodes(x, y, timer, 2, type);

			return true;

		}

		if ((cellTypes4[index] & 0x8000) != 0) {
			hasHint = true;

			if ((cellExplodeFlags2[x + (y << 3)] & 3) == 0) {
				bonusEarned = true;

				if (++hitCountG == 25) {
					setFlag(262144);
				}
			}

			return true;
		}

		if ((cellTypes4[index] & 0x10000) != 0) {

			accumulateSpeed();

			if ((cellExplodeFlags2[(y << 3) + x] & 4) == 0) {
				cellExplodeFlags2[(y << 3) + x] = 4;
				bonusEarned = true;

				if (++hitCountF == 30) {
					setFlag(524288);
				}
			}

			// A fresh sweep starts 800 after the trigger; the -1 in pathStartX is taken to mean no
			// sweep is running.
			if (pathStartX == -1) {
				timer += 800;
			}

			// Finds the outermost columns that still hold a live tile of this type; with none,
			// leftmostBone stays 65535 and the test below fails unless a new sweep starts.
			int leftmostBone = 65535;
			int rightmostBone = -1;

			for (int row = 0, rowStart = 0; row < rows; row++, rowStart += 8) {
				for (int column = 0, cell = rowStart; column < boardCols; column++, cell++) {
					if ((cellTypes4[cell] & 0xff) != type || cellDirty[cell] != 0 || cellLocked[cell] != 0) {
						continue;
					}

					if (column > rightmostBone) {
						rightmostBone = column;
					}

					if (column < leftmostBone) {
						leftmostBone = column;
					}
				}
			}

			if (pathStartX == -1 || leftmostBone <= 8) {
				int sweepStartX = x;
				int direction;
				int sweepTimer;

				extraLives++;

				// Columns 0 to 3 start moving left and 4 to 7 right, and the direction flips when
				// no target lies beyond x that way. For example, x = 5 with rightmostBone 3 turns
				// right into left.
				if (pathStartX == -1) {
					pathStartX = timer - 800;
					dropSpeed = x - 4 < 0 ? -1 : 1;

					if (dropSpeed == 1 && x >= rightmostBone) {
						dropSpeed = -1;
					}

					if (dropSpeed == -1 && x <= leftmostBone) {
						dropSpeed = 1;
					}

					if (leftmostBone > 8) {
						alarmTimer = pathStartX + 800;
					} else if (dropSpeed == 1) {
						// At 120 per column, a target on the far side costs the run to the edge
						// and back: with dropSpeed 1, x = 2 and leftmostBone 0, that is 7 + 5 = 12
						// columns, so 1440 after timer.
						if (leftmostBone >= x) {
							alarmTimer = (rightmostBone - x) * 120 + timer;
						} else {
							alarmTimer = ((8 - (leftmostBone + 1)) + (8 - (x + 1))) * 120 + timer;
						}
					} else {
						if (rightmostBone <= x) {
							alarmTimer = (x - leftmostBone) * 120 + timer;
						} else {
							alarmTimer = (rightmostBone + x) * 120 + timer;
						}
					}

					direction = dropSpeed;
					// Despite its name, dropY keeps the pixel x of the centre of the start column,
					// which later joins use to rebuild the sweep position.
					dropY = originX + x * 30 + 15;
					sweepTimer = timer;
				} else {
					if (pathStartX > timer - 800) {
						timer = pathStartX + 800;
					}

					int dragSpeed;
					int startX = dropY;

					if (dropSpeed == 1) {
						// The time to reach the edge is the pixel distance / 64, shifted left by
						// 8; the full 210 px width gives 3 << 8 = 768, the same value used for
						// every later crossing.
						dragSpeed = ((originX + 210 + 15 - startX) / 64) << 8;
					} else {
						dragSpeed = ((startX - originX - 15) / 64) << 8;
					}

					int sweepTime = pathStartX + 800;
					direction = dropSpeed;

					// Replay the sweep back and forth until the current time
					for (; sweepTime + dragSpeed < timer; dragSpeed = 768) {
						sweepTime += dragSpeed;
						direction = -direction;
						startX = direction == 1 ? (originX + 15) : (originX + 210 + 15);
					}

					// Elapsed time << 6 >> 8 moves one pixel per 4 time units along the current
					// direction.
					int currentX = (((timer - sweepTime) << 6) >> 8) * direction + startX;

					sweepStartX = (currentX - originX - 15) / 30;
					sweepTimer = timer + (((currentX - originX - sweepStartX * 30) * direction / 64) << 8);

					if (sweepTimer < 0) {
						timer = 0;
					} else {
						timer = sweepTimer;
					}

					// The finish time only ever moves later, so joining a running sweep cannot cut
					// it short.
					if (dropSpeed == 1) {
						if (leftmostBone >= sweepStartX) {
							alarmTimer = (alarmTimer > (leftmostBone - sweepStartX) * 120 + sweepTimer ? alarmTimer : (leftmostBone - sweepStartX) * 120 + sweepTimer);
						} else {
							alarmTimer = (alarmTimer > ((8 - (leftmostBone + 1)) + (8 - (sweepStartX + 1))) * 120 + sweepTimer ? alarmTimer : ((8 - (leftmostBone + 1)) + (8 - (sweepStartX + 1))) * 120 + sweepTimer);
						}
					} else {
						if (rightmostBone <= sweepStartX) {
							alarmTimer = (alarmTimer > (sweepStartX - rightmostBone) * 120 + sweepTimer ? alarmTimer : (sweepStartX - rightmostBone) * 120 + sweepTimer);
						} else {
							alarmTimer = (alarmTimer > (rightmostBone + sweepStartX) * 120 + sweepTimer ? alarmTimer : (rightmostBone + sweepStartX) * 120 + sweepTimer);
						}
					}
				}

				if (direction == 1) {
					for (int column = sweepStartX; column <= rightmostBone; column++, sweepTimer += 120) {
						for (int row = 0, cell = column; row < rows; row++, cell += 8) {
							markCellRevealed(cell, sweepTimer, type);
						}
					}

					// Columns behind the start are reached after the run to the edge and back:
					// going right from column 5, ((2 << 1) + 1) * 120 = 600, so column 4 is
					// revealed 600 after timer.
					int returnTimer = ((8 - (sweepStartX + 1) << 1) + 1) * 120 + timer;

					if (sweepStartX > 0) {
						for (int column = sweepStartX - 1; column >= leftmostBone; column--, returnTimer += 120) {
							for (int row = 0, cell = column; row < rows; row++, cell += 8) {
								markCellRevealed(cell, returnTimer, type);
							}
						}
					}
				} else {
					for (int column = sweepStartX; column >= leftmostBone; column--, sweepTimer += 120) {
						for (int row = 0, cell = column; row < rows; row++, cell += 8) {
							markCellRevealed(cell, sweepTimer, type);
						}
					}

					int returnTimer = ((sweepStartX << 1) + 1) * 120 + timer;

					if (sweepStartX < 7) {
						for (int column = sweepStartX + 1; column <= rightmostBone; column++, returnTimer += 120) {
							for (int row = 0, cell = column; row < rows; row++, cell += 8) {
								markCellRevealed(cell, returnTimer, type);
							}
						}
					}
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns true while any tile is still waiting or moving. The grid is scanned bottom-up and
	 * right-to-left, so cells below are settled before the cells above them move.
	 */
	private static boolean updateFallingRocks(int iWindowH, boolean bReset) {

		boolean destroyed = false;
		// Each frame moves a tile by iWindowH * frameTime / 100 fixed-point units.
		int dropStep = iWindowH * GameEngine.frameTime / 100;
		int i, x, y;
		int startTile;

		for (i = 0; i < 8; i++) {
			fallenFlags[i] = 0;
		}

		boolean bMoving = false;

		for (y = rows - 1, startTile = (rows - 1) << 3; y >= 0; y--, startTile -= 8) {
			for (x = boardCols - 1, i = boardCols + startTile - 1; x >= 0; x--, i--) {

				int oldX = tileOffsetX[i];
				int oldY = tileOffsetY[i];

				tile: {
					// A tile with a start delay waits it out first, clamped at 0, and counts as
					// moving while it waits.
					if (animDelay2[i] > 0) {
						animDelay2[i] -= GameEngine.frameTime;

						if (animDelay2[i] < 0) {
							animDelay2[i] = 0;
						}

						bMoving = true;

					} else {

						if (tileOffsetX[i] != cellTargetX[i]) {
							// A tile closer than one step snaps to its target instead of
							// overshooting it; type 25 always snaps at once vertically.
							if (absValue(tileOffsetX[i] - cellTargetX[i]) < dropStep) {
								tileOffsetX[i] = cellTargetX[i];
							} else {
								bMoving = true;
								if (tileOffsetX[i] < cellTargetX[i]) {
									tileOffsetX[i] += dropStep;
								} else {
									tileOffsetX[i] -= dropStep;
								}
							}
						}

						if (tileOffsetY[i] != cellTargetY[i]) {
							if (absValue(tileOffsetY[i] - cellTargetY[i]) < dropStep || cellTypes4[i] == 25) {
								tileOffsetY[i] = cellTargetY[i];
							} else {

								bMoving = true;
								if (tileOffsetY[i] < cellTargetY[i]) {
									tileOffsetY[i] += dropStep;
									bMoving = true;
								} else {
									tileOffsetY[i] -= dropStep;
								}
							}
						}

						// Every cell of type 32 under the rock's footprint offsets gets cellMarks
						// set to -1.
						for (int iSprite = 0; iSprite < rockOffsetX.length; iSprite++) {

							int dropRow = ((tileOffsetY[i] >> 8) + rockOffsetY[iSprite]) / 30;
							int dropCol = ((tileOffsetX[i] >> 8) + rockOffsetX[iSprite]) / 30;
							if (dropCol >= 0 && dropCol < 8 && dropRow >= 0 && dropRow < 8) {
								int iNext = (dropRow << 3) + dropCol;

								if (((cellTypes4[iNext] & 0xff) == 32)) {
									cellMarks[iNext] = -1;
								}
							}
						}

						// A tile with the rock bit that has reached its target row settles against
						// the cell below it.
						if (tileOffsetY[i] == cellTargetY[i] && (cellTypes4[i] & 0x100000) != 0) {

							int targetIndex = i + 8;

							new StringBuffer().append("(o)(o)(o)(o)(o)(o)(o)(o)(o)(o)(o)(o)(o) FALLING ROCK:  ")
														.append("targetIndex=")
														.append(targetIndex)
														.append("; index=")
														.append(i);
							int drawX = originX + x * 30 + 15;
							int drawY = originY + y * 30 + 15;
							fallenFlags[x] = 1;

							// The rock stops on the bottom edge or on another rock
							if (targetIndex >= 64 || (cellTypes4[targetIndex] & 0xff) == 32) {
								collectItem(i);
								new StringBuffer().append("(-)(-)(-)(-)(-)(-)(-)(-)(-)(-)(-)(-)(-) bIsRock TRUE:  ")
															.append("targetIndex=")
															.append(targetIndex)
															.append("; index=")
															.append(i);
								dumpTable("-== _table ==-", cellTypes4);
								cellTypes4[i] = 25;
								queueSprite(sprites[3], drawX, drawY, 0, 1, true, 0, -1);
								settleColumns();
								checkInfiltration(i);
								invalidateArea(oldX >> 8, oldY >> 8, tileOffsetX[i] >> 8, tileOffsetY[i] >> 8);
								destroyed = true;

								break tile;
							}

							blinkTimer = 5;
							collectItem(targetIndex);

							int targetType = cellTypes4[targetIndex] & 0xff;
							cellTimer[targetIndex] = 0;
							// A basic tile below is crushed and becomes type 25 with the rock bit,
							// so the rock carries on from that cell after settleColumns.
							if (targetType < 6) {
								drawY += 30;
								queueSprite(bubbleSheet, drawX, drawY, 0, 1, true, 0, targetType);
								cellTypes4[targetIndex] = 25;

								settleColumns();
								cellTypes4[targetIndex] |= 0x100000;
								cellChanged = true;
								playSound(32);

							} else if (targetType != 28) {

								drawY += 30;
								queueSprite(sprites[3], drawX, drawY, 0, 1, true, 0, -1);
								cellTypes4[targetIndex] = 25;

								settleColumns();
							} else {

								// On type 28, both the rock and the cell below become type 25 and
								// each gets a sprite.
								collectItem(i);
								cellTypes4[i] = 25;

								queueSprite(sprites[3], drawX, drawY, 0, 1, true, 0, -1);
								cellTypes4[targetIndex] = 25;
								drawY += 30;
								queueSprite(sprites[3], drawX, drawY, 0, 1, true, 0, -1);
								settleColumns();
							}
							blinkTimer = 10;
						}

					}

					// The cursor sprite follows the tile under it as that tile moves.
					if (x == cursorCol && y == cursorRow) {
						cursorSprite2.offsetX = originX + (tileOffsetX[i] >> 8) + 15;
						cursorSprite2.offsetY = originY + (tileOffsetY[i] >> 8) + 15;
					}

					if ((cellTypes4[i] & 0xff) == 28 || destroyed) {
						alertLevel = 1;
						checkInfiltration(i);
						invalidateArea(oldX >> 8, oldY >> 8, tileOffsetX[i] >> 8, tileOffsetY[i] >> 8);
						destroyed = false;
					}
				}

			}
		}
		return bMoving;
	}

}
