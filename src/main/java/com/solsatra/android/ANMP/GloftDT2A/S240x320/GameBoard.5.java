/*
 * Turns one frame of touch, drag and key input on an 8-column board into a tile move, a group
 * activation or a reset of the selection. Cells are addressed by a flat index col + (row << 3),
 * and a move direction is kept in cellHeightStep: 1 for column - 1, 2 for column + 1, 3 for row -
 * 1, 4 for row + 1, and 0 for none. Before any move is committed, it is tried on the board:
 * cellTypes3 is saved into cellFlags4, slideTile and tryActivateTile are run without committing,
 * and the board is restored. The outcome is left in lastAction and targetIndex, together with
 * cursor and animal sprite sequences, for the rest of GameEngine to read.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import javax.microedition.androidwrapper.y;
import javax.microedition.androidwrapper.z;

public final class GameBoard extends GameEngine {

	private static int miscState;
	private static y auxResource;
	private static z auxHandler;
	private static int miscCounter;
	private static SoundMixer cursor;
	private static int cursorCol;
	private static int originX;
	private static int originY;
	/**
	 * Result code set by the input handler: 0 cancels, 3 or 4 starts a committed move, 10 rejects
	 * a move, 14 takes the bit-128 pairing path, and 49 refuses a group. A value of 1 lets touch
	 * handling go on to the key and commit steps.
	 */
	private static int lastAction;
	private static int targetIndex;
	/**
	 * Move direction code from 0 to 4, as described above; it is reset to 0 whenever a move is
	 * only being previewed.
	 */
	private static int cellHeightStep;
	private static int gameMode5;
	private static int cursorRow;
	private static int fromCol;
	private static int fromRow;
	/** 是否处于拖拽中（用于触摸区分单击/拖拽） */
	private static boolean dragging2;
	private static boolean dragConfirmed;
	private static int pieceBefore;
	private static int startCell;
	/**
	 * Holds a flat cell index for the drag or move target, not a row number.
	 */
	private static int cursorRow2;
	private static int turnCount;
	private static boolean isMoving;
	private static int moveTicks;
	private static int bonusArmed;
	private static int lastCol;
	private static int lastRow;
	private static boolean fireFlag;
	private static boolean bonusFlag;
	private static int touchState;
	private static int touchTime;
	private static int lastReleaseTime;
	private static int counter2;
	/**
	 * Holds the touchTime at which the current drag began; the 400-unit swipe window is measured
	 * from it.
	 */
	private static int scrollX;
	private static int inputAlt;
	private static int touchX;
	private static int touchY;
	private static int pressX;
	private static int pressY;
	private static BitmapFont2[] sprites;
	private static boolean featureFlag = false;
	private static short[][][] shortTables = null;
	private static int[] intTable = null;
	private static BitmapFont2[] spriteSet = null;
	private static byte[] byteTable = null;
	private static int baseValue = 40;
	private static int extraValue;
	private static int[] valueTable;
	private static int indexValue;
	private static int countValue;
	private static int cellSpacing;
	private static int[] colOffsets2;
	private static int[] rowOffsets;
	private static int boardCols;
	private static int rows;
	/**
	 * Cell type per flat index. The low byte is compared with 22, 23 and 26, bit 128 marks a
	 * pairing piece, and plain types are below 6.
	 */
	private static int[] cellTypes3;
	/**
	 * Scratch copy of cellTypes3, used to restore the board after each trial slide.
	 */
	private static int[] cellFlags4;
	private static byte[] cellBlocked;
	/**
	 * The low 6 bits are a group id that indexes groupFlags; 0 means the cell belongs to no group.
	 */
	private static byte[] cellGroup;
	private static int[] groupFlags;
	private static boolean tapMode;
	private static boolean isFinished;
	private static SoundMixer cursorSprite2;
	private static SoundMixer[] animalSprites;
	private static int[] cellFreezeTimers;
	/**
	 * cellStartX/Y and cellTargetX/Y hold cell pixel positions in fixed point shifted left by 8,
	 * so >> 8 gives pixels.
	 */
	private static int[] cellStartX;
	private static int[] cellStartY;
	private static int[] cellTargetX;
	private static int[] cellTargetY;
	private static boolean canSlide;
	private static boolean fillMode;
	private static boolean boardReady;
	private static int bonusTimer2;
	private static int[] animalKinds;
	private static boolean slideFinished;
	private static int effectId;
	private static int bestStreak;
	private static int moveCount;
	private static int hiddenA;
	private static int hiddenB;

	/**
	 * 处理拖拽移动游戏方块的输入，触发方块滑动和移动逻辑。
	 */
	private static void handleDragInput() {
		// Cleared on every call, before any early return.
		hiddenA = 0;
		hiddenB = 0;
		if (bonusTimer2 > 0) {
			clearSelection();
		}
		if (!boardReady) {
			computeHints();
		}
		// The stride is always 8, whatever boardCols is; for example col 3, row 2 gives 3 + 16 =
		// 19.
		int startPos = cursorCol + (cursorRow << 3);
		// Puts the selected tile back at its resting position, so that any drag offset is dropped
		// unless a move is committed below.
		cellTargetX[startPos] = colOffsets2[cursorCol] << 8;
		cellTargetY[startPos] = rowOffsets[cursorRow] << 8;
		effectId = 4;
		updateSprites(768);

		int targetCol = getColumnIndex();
		// Cells are 30 pixels, so a board of 8 rows is 240 pixels tall; a yRelative of 95 gives
		// row 3.
		int yRelative = touchY - originY;
		int targetRow = yRelative / 30;

		// The yRelative >= 0 test is needed because integer division truncates toward zero: -10 /
		// 30 is 0, which would otherwise pick row 0 for a touch above the board.
		if (yRelative >= 0 && targetRow < 8 && cellBlocked[(targetRow << 3) + targetCol] == 0) {
			int targetPos = (targetRow << 3) + targetCol;
			targetIndex++;
			cellHeightStep = 0;

			if ((isFinished && (dragging2 | !tapMode) && (dragConfirmed || touchState == 2)) || isSelected()) {
				int pointerX = touchX;
				int pointerY = touchY;
				if (sprites[8] != null) {
					if (isFinished && dragging2 && pointerX >= originX && pointerX < originX + 240 && pointerY >= originY
							&& pointerY < originY + 240) {
						// Adding 30 and then subtracting the remainder and 15 lands on the cell
						// centre; for a pointer 47 pixels in, 77 - 17 - 15 = 45, the centre of
						// cell 1.
						pointerX += 30;
						pointerY += 30;
						// snap the cursor to the centre of the touched cell
						cursor.x = pointerX - (pointerX - originX) % 30 - 15;
						cursor.y = pointerY - (pointerY - originY) % 30 - 15;
					}
					if (cursor.mapSource != null && cursor.x >= originX && cursor.x < originX + 240 && cursor.y >= originY
							&& cursor.y < originY + 240) {
						cursor.setSequence(3, 1);
						if (cursorSprite2.mapSource != null) {
							if (bonusArmed == 0 || bonusArmed == 1) {
								cursorSprite2.setSequence(7, 1);
							} else if (bonusArmed == 2 || bonusArmed == 4) {
								cursorSprite2.setSequence(9, 1);
							} else if (bonusArmed == 3) {
								cursorSprite2.setSequence(7, 1);
							}
						}
						for (int i = 0; i < 4; i++) {
							if (animalSprites[i].sequence != -1) {
								if (animalKinds[i] == 0 || animalKinds[i] == 1) {
									animalSprites[i].setSequence(7, 1);
								} else if (animalKinds[i] == 2) {
									animalSprites[i].setSequence(9, 1);
								} else if (animalKinds[i] == 4) {
									animalSprites[i].setSequence(9, 1);
								} else if (animalKinds[i] == 3) {
									animalSprites[i].setSequence(7, 1);
								}
							}
						}
					}
				}
				// An offset of ±8 is a vertical neighbour and ±1 a horizontal one. The column
				// guards stop a step of ±1 from wrapping into the previous or next row.
				switch (targetPos - startPos) {
					case -8:
						if (cursorRow > 0) {
							cellHeightStep = 3;
						}
						break;
					case -1:
						if (cursorCol > 0) {
							cellHeightStep = 1;
						}
						break;
					case 1:
						if (cursorCol < boardCols - 1) {
							cellHeightStep = 2;
						}
						break;
					case 8:
						if (cursorRow < rows - 1) {
							cellHeightStep = 4;
						}
						break;
					default: {
						// a quick swipe picks the direction from the dominant axis
						int deltaX = touchX - pressX;
						int deltaY = touchY - pressY;
						// A fast swipe, within 400 units of the drag start and with |dx| != |dy|,
						// picks its direction from the larger axis. For dx = -20 and dy = 5 it
						// gives step 1 if the cursor is not in column 0. This break leaves only
						// the switch, so the code below it is skipped.
						if (dragging2 && touchTime - scrollX <= 400 && absValue(deltaX) != absValue(deltaY)) {
							if (absValue(deltaX) > absValue(deltaY)) {
								if (deltaX > 0) {
									if (cursorCol < boardCols - 1) {
										cellHeightStep = 2;
									}
								} else if (cursorCol > 0) {
									cellHeightStep = 1;
								}
							} else if (deltaY > 0) {
								if (cursorRow < rows - 1) {
									cellHeightStep = 4;
								}
							} else if (cursorRow > 0) {
								cellHeightStep = 3;
							}
							break;
						}
						// The target is neither adjacent nor reached by a swipe, so the selection
						// is cancelled and the method returns.
						cellTargetX[startPos] = colOffsets2[cursorCol] << 8;
						cellTargetY[startPos] = rowOffsets[cursorRow] << 8;
						targetIndex = 0;
						lastAction = 0;
						if (touchX >= originX && touchX < originX + 240 && touchY >= originY && touchY < originY + 240
								&& tapMode && !dragging2 && targetPos != startPos && targetPos >= 0 && targetPos < 64) {
							// Hint position is the centre of the target tile, taken from its
							// fixed-point target coordinates.
							int hintX = originX + (cellTargetX[targetPos] >> 8) + 15;
							int hintY = originY + (cellTargetY[targetPos] >> 8) + 15;
							int hintFrame = cellTypes3[targetPos] & 0xff;
							// Frames above 6 are clamped to 6, so every type of 6 or more uses the
							// same hint frame.
							if (hintFrame >= 6) {
								hintFrame = 6;
							}
							queueSpriteFull(sprites[8], hintX, hintY, 1, 1, true, 0, hintFrame, 0, 0);
							queueSpriteFull(sprites[8], hintX, hintY, 3, 1, true, 0, hintFrame, 320, 0);
						}
						return;
					}
				}
			}

			if ((touchState == 0 && counter2 < lastReleaseTime) || (touchState == 2 && counter2 <= lastReleaseTime)) {
				int curCursorCol = getColumnIndex();
				int curCursorRow = getRowIndex();
				// Releasing on the selected cell itself may activate that cell's group instead of
				// moving it.
				if (curCursorCol == cursorCol && curCursorRow == cursorRow) {
					int cellVal = cellGroup[startPos] & 63;
					if (cellVal != 0 && checkBonusReady() && !dragging2 && (groupFlags[cellVal] & 512) == 0) {
						moveCount = 0;
						cellFreezeTimers[startPos] = -1;
						// Clears the group's low 6-bit counter and then increments it, so the
						// counter starts at 1 on each activation.
						groupFlags[cellVal] &= ~63;
						groupFlags[cellVal]++;
						markGroup(cellVal);

						for (int i = 0; i < 4; i++) {
							if (animalSprites[i].sequence != -1) {
								if (animalKinds[i] == 0 || animalKinds[i] == 1) {
									animalSprites[i].setSequence(7, 1);
								} else if (animalKinds[i] == 2) {
									animalSprites[i].setSequence(9, 1);
								} else if (animalKinds[i] == 4) {
									animalSprites[i].setSequence(9, 1);
								} else if (animalKinds[i] == 3) {
									animalSprites[i].setSequence(7, 1);
								}
							}
						}

						targetIndex = 0;
						// A group with any of the 0x180 bits set is refused with action 49 and
						// sound 26, after its counter was already updated.
						if ((groupFlags[cellVal] & 0x180) != 0) {
							lastAction = 49;
							playSound(26);
							return;
						}
						computePathCenter();
						fromCol = cursorCol;
						fromRow = cursorRow;
						processGroup(cellVal, true);
						return;
					}
				} else if (!dragging2) {
					// The first time the pointer moves to another cell, a drag begins, and scrollX
					// records when, for the 400-unit swipe window.
					dragging2 = true;
					if (touchState == 2) {
						dragConfirmed = true;
					}
					scrollX = touchTime;
				}

				// The labelled block lets the same-cell case leave at once without running the
				// move preview.
				dragCheck: {
					if (isFinished && dragging2) {
						if (cursor.mapSource == null) {
							cursor.setSource(sprites[8]);
						}
						if (curCursorCol >= 0 && curCursorCol < boardCols && curCursorRow >= 0 && curCursorRow < rows) {
							cursorRow2 = curCursorCol + (curCursorRow << 3);
							switch (cursorRow2 - startPos) {
								case -8:
									cellHeightStep = 3;
									break;
								case -1:
									cellHeightStep = 1;
									break;
								case 0:
									if (cursor.sequence != 1) {
										cursor.setSequence(0, -1);
									}
									cellHeightStep = 0;
									break dragCheck;
								case 1:
									cellHeightStep = 2;
									break;
								case 8:
									cellHeightStep = 4;
									break;
								default:
									// Inside the swipe window a cell that is not adjacent is
									// tolerated and no direction is changed; outside it the drag
									// is cancelled.
									if (dragging2 && touchTime - scrollX <= 400) {
										break;
									}
									cursor.setSequence(3, 1);
									if (cursorSprite2.mapSource != null) {
										if (bonusArmed == 0 || bonusArmed == 1) {
											cursorSprite2.setSequence(7, 1);
										} else if (bonusArmed == 2 || bonusArmed == 4) {
											cursorSprite2.setSequence(9, 1);
										} else if (bonusArmed == 3) {
											cursorSprite2.setSequence(7, 1);
										}
									}
									for (int i = 0; i < 4; i++) {
										if (animalSprites[i].sequence != -1) {
											if (animalKinds[i] == 0 || animalKinds[i] == 1) {
												animalSprites[i].setSequence(7, 1);
											} else if (animalKinds[i] == 2) {
												animalSprites[i].setSequence(9, 1);
											} else if (animalKinds[i] == 4) {
												animalSprites[i].setSequence(9, 1);
											} else if (animalKinds[i] == 3) {
												animalSprites[i].setSequence(7, 1);
											}
										}
									}
									lastAction = 0;
									targetIndex = 0;
									cellTargetX[startPos] = colOffsets2[cursorCol] << 8;
									cellTargetY[startPos] = rowOffsets[cursorRow] << 8;
									break;
							}
						} else {
							cellHeightStep = 0;
						}
						// The index must be non-negative before it is used, and type 26 targets
						// get no preview.
						if (cursorRow2 >= 0 && cellTypes3[cursorRow2] != 26) {
							if (cellHeightStep != 0) {
								// try the move on a copy of the board to see whether it activates anything
								for (int i = 0; i < 64; i++) {
									cellFlags4[i] = cellTypes3[i];
								}
								boolean canFullTransite = false;
								// A slide that is not committed only tests the move. It counts as
								// valid if either end activates or if either end has low byte 22.
								if (slideTile(cellHeightStep, cursorCol, cursorRow, false)) {
									boolean leftAct = tryActivateTile(cursorCol, cursorRow, true, true)
											| (cellTypes3[startCell] & 255) == 22;
									int leftCol = cursorCol;
									int leftRow = cursorRow;
									if (cellHeightStep == 1) {
										leftCol--;
									} else if (cellHeightStep == 2) {
										leftCol++;
									} else if (cellHeightStep == 3) {
										leftRow--;
									} else if (cellHeightStep == 4) {
										leftRow++;
									}
									canFullTransite = leftAct
											| (tryActivateTile(leftCol, leftRow, true, true) | (cellTypes3[cursorRow2] & 255) == 22);
								}
								for (int i = 0; i < 64; i++) {
									cellTypes3[i] = cellFlags4[i];
								}
								if (canFullTransite) {
									if ((cursor.mapSource != null) && (cursor.sequence != 2)) {
										cursor.setSequence(2, -1);
									}
								} else if ((cursor.mapSource != null) && (cursor.sequence != 0)) {
									cursor.setSequence(0, -1);
								}
								// Reset after the preview so that the later commit steps do not
								// act on a direction that was only shown.
								cellHeightStep = 0;
							} else if (!dragging2 || touchTime - scrollX > 400) {
								cursor.setSequence(3, 1);
								if (cursorSprite2.mapSource != null) {
									if (bonusArmed == 0 || bonusArmed == 1) {
										cursorSprite2.setSequence(7, 1);
									} else if (bonusArmed == 2 || bonusArmed == 4) {
										cursorSprite2.setSequence(9, 1);
									} else if (bonusArmed == 3) {
										cursorSprite2.setSequence(7, 1);
									}
								}
								for (int i = 0; i < 4; i++) {
									if (animalSprites[i].sequence != -1) {
										if (animalKinds[i] == 0 || animalKinds[i] == 1) {
											animalSprites[i].setSequence(7, 1);
										} else if (animalKinds[i] == 2) {
											animalSprites[i].setSequence(9, 1);
										} else if (animalKinds[i] == 4) {
											animalSprites[i].setSequence(9, 1);
										} else if (animalKinds[i] == 3) {
											animalSprites[i].setSequence(7, 1);
										}
									}
								}
								lastAction = 0;
								targetIndex = 0;
							}
						} else {
							cellHeightStep = 0;
						}
					}
				}
				// Only lastAction 1 lets touch input go on to the key and commit steps below.
				if (lastAction != 1) {
					return;
				}
			}

			// Each key mask selects one direction, and each has the matching edge guard, so a key
			// press never points off the board.
			if ((inputAlt & 4112) != 0 && cursorCol > 0) {
				cellHeightStep = 1;
			} else if ((inputAlt & 8256) != 0 && cursorCol < boardCols - 1) {
				cellHeightStep = 2;
			} else if ((inputAlt & 1028) != 0 && cursorRow > 0) {
				cellHeightStep = 3;
			} else if ((inputAlt & 2304) != 0 && cursorRow < rows - 1) {
				cellHeightStep = 4;
			}

			// With no key direction, a direction from the pointer relative to startCell is kept
			// only if the trial slide activates something; fillMode always skips it.
			if (cellHeightStep == 0 && isFinished) {
				int direction = 0;
				int curStartPos = (getRowIndex() << 3) + getColumnIndex();
				switch (curStartPos - startCell) {
					case -8:
						if (cursorRow > 0) {
							direction = 3;
						}
						break;
					case -1:
						if (cursorCol > 0) {
							direction = 1;
						}
						break;
					case 1:
						if (cursorCol < boardCols - 1) {
							direction = 2;
						}
						break;
					case 8:
						if (cursorRow < rows - 1) {
							direction = 4;
						}
						break;
					default:
						break;
				}

				boolean hasValidMove;
				if (!fillMode) {
					for (int i = 0; i < 64; i++) {
						cellFlags4[i] = cellTypes3[i];
					}
					if (slideTile(direction, cursorCol, cursorRow, false)) {
						boolean bonusReady = tryActivateTile(cursorCol, cursorRow, true, true)
								| (cellTypes3[startCell] & 255) == 22;
						int bonusCol = cursorCol;
						int bonusRow = cursorRow;
						if (direction == 1) {
							bonusCol--;
						} else if (direction == 2) {
							bonusCol++;
						} else if (direction == 3) {
							bonusRow--;
						} else if (direction == 4) {
							bonusRow++;
						}
						boolean bonusActive = tryActivateTile(bonusCol, bonusRow, true, true);
						hasValidMove = (cellTypes3[curStartPos] & 255) == 22 | bonusActive | bonusReady;
					} else {
						hasValidMove = false;
					}
					for (int i = 0; i < 64; i++) {
						cellTypes3[i] = cellFlags4[i];
					}
				} else {
					hasValidMove = false;
				}
				if (!hasValidMove) {
					direction = 0;
				}
				cellHeightStep = direction;
				if (direction != 0) {
					clearStates();
				}
			}

			if (cellHeightStep != 0) {
				// If an edge guard fails, cursorRow2 stays equal to startCell and the blocked
				// check below still applies.
				cursorRow2 = startCell;
				switch (cellHeightStep) {
					case 1:
						if (cursorCol > 0) { cursorRow2 = cursorRow2 - 1; }
						break;
					case 2:
						if (cursorCol < boardCols - 1) { cursorRow2 = cursorRow2 + 1; }
						break;
					case 3:
						if (cursorRow > 0) { cursorRow2 = cursorRow2 - 8; }
						break;
					case 4:
						if (cursorRow < rows - 1) { cursorRow2 = cursorRow2 + 8; }
						break;
					default:
						break;
				}
				// Either end being blocked cancels the move and resets the cursor, powerup and
				// animal sprites.
				if (cellBlocked[cursorRow2] != 0 || cellBlocked[startCell] != 0) {
					if (cursor.mapSource != null) {
						cursor.setSequence(3, 1);
					}
					if (cursorSprite2.mapSource != null) {
						setPowerupFrame(cursorSprite2, bonusArmed, cellSpacing, 1);
					}
					for (int i = 0; i < 4; i++) {
						if (animalSprites[i].sequence != -1) {
							if (animalKinds[i] == 0 || animalKinds[i] == 1) {
								animalSprites[i].setSequence(7, 1);
							} else if (animalKinds[i] == 2) {
								animalSprites[i].setSequence(9, 1);
							} else if (animalKinds[i] == 4) {
								animalSprites[i].setSequence(9, 1);
							} else if (animalKinds[i] == 3) {
								animalSprites[i].setSequence(7, 1);
							}
						}
					}
					targetIndex = 0;
					lastAction = 0;
					return;
				}
				isMoving = true;
				cellTargetX[startPos] = colOffsets2[cursorCol] << 8;
				cellTargetY[startPos] = rowOffsets[cursorRow] << 8;
				// isMoving is already set when a type 26 target ends the call early.
				if (cellTypes3[cursorRow2] == 26) {
					return;
				}
				// True when one tile has bit 128 and the other is a plain type below 6 that
				// differs from its low bits. For example, pieceBefore 130 with a target of 4 gives
				// true, and with a target of 2 gives false.
				boolean bonusReady = ((pieceBefore & 128) != 0 && cellTypes3[cursorRow2] < 6
						&& cellTypes3[cursorRow2] != (pieceBefore - 128));
				bonusReady |= ((cellTypes3[cursorRow2] & 128) != 0 && pieceBefore < 6
						&& pieceBefore != (cellTypes3[cursorRow2] - 128));
				if (bonusReady) {
					targetIndex = 0;
					lastAction = 14;
					lastCol = -1;
					lastRow = -1;
					++bestStreak;
					++turnCount;
					if (gameMode5 == 4) {
						bonusFlag = true;
					}
					resetBoard();
					fireFlag = true;
				} else {
					boolean targetActive = false;
					boolean transitResult;
					boolean canMoveNow;
					// The same trial is repeated here because cellHeightStep may have come from
					// keys rather than from the preview.
					if (!fillMode) {
						for (int i = 0; i < 64; ++i) {
							cellFlags4[i] = cellTypes3[i];
						}
						if (slideTile(cellHeightStep, cursorCol, cursorRow, false)) {
							transitResult = tryActivateTile(cursorCol, cursorRow, true, true)
									| (cellTypes3[startCell] & 0xFF) == 22;
							int col = cursorCol;
							int row = cursorRow;
							if (cellHeightStep == 1) {
								col--;
							} else if (cellHeightStep == 2) {
								col++;
							} else if (cellHeightStep == 3) {
								row--;
							} else if (cellHeightStep == 4) {
								row++;
							}
							targetActive = tryActivateTile(col, row, true, true) | (cellTypes3[cursorRow2] & 0xFF) == 22;
							canMoveNow = transitResult | targetActive;
						} else {
							canMoveNow = false;
							transitResult = false;
						}
						for (int i = 0; i < 64; ++i) {
							cellTypes3[i] = cellFlags4[i];
						}
					} else {
						canMoveNow = false;
						transitResult = false;
					}
					if (canMoveNow) {
						if (gameMode5 == 4) {
							bonusFlag = true;
						}
						if (!fillMode) {
							// The tile's resting position is recorded as the start of the slide
							// animation before the real slide moves it.
							cellStartX[startPos] = cellTargetX[startPos];
							cellStartY[startPos] = cellTargetY[startPos];
							// Unlike the trials, this slide and these activations change the
							// board.
							slideTile(cellHeightStep, cursorCol, cursorRow, true);
							tryActivateTile(cursorCol, cursorRow, true, false);
							int col = cursorCol;
							int row = cursorRow;
							if (cellHeightStep == 1) {
								col--;
							} else if (cellHeightStep == 2) {
								col++;
							} else if (cellHeightStep == 3) {
								row--;
							} else if (cellHeightStep == 4) {
								row++;
							}
							tryActivateTile(col, row, true, false);
							// A type 23 end that did not activate in the trial has its low 4 bits
							// flipped.
							if (!transitResult && (cellTypes3[startCell] & 0xFF) == 23) {
								cellTypes3[startCell] ^= 15;
							}
							if (!targetActive && (cellTypes3[cursorRow2] & 0xFF) == 23) {
								cellTypes3[cursorRow2] ^= 15;
							}
							// The cursor follows the moved tile to its new cell.
							cursorCol = col;
							cursorRow = row;
						}
						moveTicks = 0;
						targetIndex = 1;
						// canSlide decides whether the committed move reports action 3, which also
						// clears slideFinished, or action 4.
						if (canSlide) {
							lastAction = 3;
							slideFinished = false;
						} else {
							lastAction = 4;
						}
						setCellLayout(-1);
						++turnCount;
						resetBoard();
						fireFlag = false;
					} else {
						// No activation on either end, so the move is rejected with action 10 and
						// sound 29.
						targetIndex = 0;
						lastAction = 10;
						playSound(29);
					}
				}
			}
			// Runs after every path through the in-board branch that does not return early.
			applyHistoryStep();
		} else {
			// A touch above, below or outside the board, or on a blocked cell, cancels the
			// selection and clears states.
			cellTargetX[startPos] = colOffsets2[cursorCol] << 8;
			cellTargetY[startPos] = rowOffsets[cursorRow] << 8;
			clearStates();
			targetIndex = 0;
			lastAction = 0;
		}
	}

}
