/*
 * Runs the board's turn logic on a grid stored row by row with a stride of 8, so a cell index is
 * column + row * 8 and 64 slots are always scanned. pairGroup holds each cell's group in its low
 * six bits, pairTarget names the cell it trades places with, and the low byte of cellFlags3 is the
 * tile kind. runPhaseStep plays a timed swap of the selected group, trial-checks it with
 * tryFillCell, and then either commits it into state 4 or swaps everything back. The other methods
 * rotate a chain of neighbours, find a group's centre or reset the round, and all of them share
 * state, phaseStep and phaseTime as step counter and clock.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

public final class GameEngine extends com.solsatra.android.ANMP.GloftDT2A.S480x800.GameCanvasBase {
	private static MoveResult lastMove;
	private static int idleTicks;
	private static int effectTicks;
	private static SoundManager cursorSprite2;
	private static SoundManager currentDialog;
	/**
	 * Milliseconds since phase 0 of runPhaseStep, built by adding frameDelta on each call.
	 */
	private static int phaseTime;
	private static int centroidX;
	private static int centroidY;
	/**
	 * -1 before computeCentroid walks any link, 1 if every linked cell shares a row, 2 if every
	 * one shares a column, 0 if mixed.
	 */
	private static int lineDirection;
	private static int cursorColumn;
	private static int cursorRow;
	private static int level;
	private static int resolveStage;
	private static int roundScore;
	private static int roundBonus;
	private static int firstSlot;
	private static int secondSlot;
	private static int slotGroup;
	private static int boardX;
	private static int boardY;
	/**
	 * Top-level mode; runPhaseStep sets 4 when a swap fills, the other methods set 0 when done,
	 * computeCentroid sets 47.
	 */
	private static int state;
	/**
	 * Sub-step inside the current state; each method resets it to 0 when it returns control.
	 */
	private static int phaseStep;
	private static int selectedCell;
	private static int clearCount;
	private static int markerX;
	private static boolean moveQueued;
	private static int flashTimer;
	private static int boardFade;
	private static int chainIndex;
	private static short[][][] shapeTable = null;
	private static byte[] rawData = null;
	private static int[] scoreTable;
	private static int[] timerTable;
	private static int[] offsetTable;
	private static int[] valueTable;
	private static int[] indexTable;
	private static int markerY;
	private static int gridCols;
	private static int gridRows;
	/**
	 * Low byte is the tile kind; bit 0x80000 is set while a cell is in a swap animation and
	 * cleared after.
	 */
	private static int[] cellFlags3;
	private static int[] boardBackup;
	private static int[] tileMarks;
	private static byte[] alphaBytes;
	/**
	 * Low six bits are the group, bit 0x40 marks a cell that filled during the trial check.
	 */
	private static byte[] pairGroup;
	/**
	 * Cell index each cell moves to; -1 or below means no partner, which the partner search skips.
	 */
	private static byte[] pairTarget;
	private static int[] groupFlags;
	private static byte[] groupKind;
	private static int[] cellScreenX;
	private static int[] cellScreenY;
	private static int[] cellGroup;
	private static SoundManager cursorSprite3;
	private static SoundManager[] soundManagers;
	private static boolean effectsVisible;
	private static boolean overlayVisible;
	private static int[] cellOwner;
	/**
	 * Fixed-point offsets with 8 fraction bits, so >> 8 gives pixels before the board origin and
	 * the 30-pixel half-cell are added.
	 */
	private static int[] posX2;
	private static int[] posY2;
	private static boolean clearGroup;
	/**
	 * Signed count of slot moves left; its sign picks the neighbour direction in shiftChain.
	 */
	private static int shiftRemaining;
	private static boolean boardChanged;
	private static int comboCount;
	private static int pendingSlots;
	private static int[] playerKinds;
	private static int roundTimer;
	private static int maxRound;
	static String label;

	// Steps through the swap / resolve phases of the selected group, timed by phaseTime.
	private static void runPhaseStep() {
		// Phase 0 restarts the clock from this frame's delta; later calls accumulate, so every
		// threshold below is measured from the first call.
		if (phaseStep == 0) {
			phaseTime = GameCanvasBase.frameDelta;
			effectsVisible = true;
			overlayVisible = true;
		} else {
			phaseTime += GameCanvasBase.frameDelta;
		}
		processKeyQueue();
		int group = pairGroup[selectedCell] & 0x3f;
		// Only the bits above the group field are compared, so a group is a pair swap exactly when
		// those bits equal 256, whatever its low bits hold.
		boolean pairSwap = (groupFlags[group] & ~0x3f) == 256;
		if (pairSwap) {
			if (phaseStep == 0) {
				int fromX = cellScreenX[group];
				int fromY = cellScreenY[group];
				int partnerGroup = 0;
				// The first cell of the group with a partner decides the partner group; if none is
				// found, group 0's screen position is used.
				for (int i = 0; i < 64; i++) {
					if ((pairGroup[i] & 0x3f) == group && pairTarget[i] >= 0) {
						partnerGroup = pairGroup[pairTarget[i]] & 0x3f;
						break;
					}
				}
				int toX = cellScreenX[partnerGroup];
				int toY = cellScreenY[partnerGroup];
				switch (groupKind[group] & ~0x40) {
					case 14:
						fromX += 54;
						toX += 54;
						fromY += 54;
						toY += 54;
						break;
					case 17:
						fromX += 78;
						toX += 78;
						fromY += 81;
						toY += 81;
						break;
					default:
						break;
				}
				// For each cell in the group, both it and its partner get a flight effect each
				// way; the delay 640 - phaseTime starts the return leg at about the same moment,
				// whatever time phase 0 began at.
				for (int row = 0, rowStart = 0; row < gridRows; row++, rowStart += 8) {
					for (int cell = rowStart, col = 0; col < gridCols; col++, cell++) {
						if (pairGroup[cell] == group) {
							cellFlags3[cell] |= 0x80000;
							int cellX = boardX + (posX2[cell] >> 8) + 30;
							int cellY = boardY + (posY2[cell] >> 8) + 30;
							int partnerX = boardX + (posX2[pairTarget[cell]] >> 8) + 30;
							int partnerY = boardY + (posY2[pairTarget[cell]] >> 8) + 30;
							int kind = cellFlags3[cell] & 0xff;
							int delay = 640 - phaseTime;
							drawAttackEffect(cellFlags3[cell], kind, cellX, cellY, 0, false, false);
							drawAttackEffect(cellFlags3[cell], kind, partnerX, partnerY, delay, true, true);
							drawSpriteSet(5, fromX, fromY, kind, 360, toX, toY);
							int partnerKind = cellFlags3[pairTarget[cell]] & 0xff;
							cellFlags3[pairTarget[cell]] |= 0x80000;
							byte partner = pairTarget[cell];
							drawAttackEffect(cellFlags3[partner], partnerKind, partnerX, partnerY, 0, false, false);
							drawAttackEffect(cellFlags3[partner], partnerKind, cellX, cellY, delay, true, true);
							drawSpriteSet(5, toX, toY, partnerKind, 360, fromX, fromY);
						}
					}
				}
			}
			if (phaseStep == 1) {
				// The sprite move is only issued on the frame the step counter reads 1, right
				// after phase 0 has queued the effects.
				moveSprites(0xFFFFFF);
			}
		} else {
			// Non-pair groups animate cells directly instead of flying effects.
			animateCells(768, 0, 245760, 160);
		}

		if (phaseStep == 0) {
			phaseStep++;
			// A sprite without a loaded resource is skipped, so missing art does not stop the
			// phase from advancing.
			if (cursorSprite2.resource != null) {
				cursorSprite2.play(3, 1);
			}
			if (cursorSprite3.resource != null) {
				setUnitFrame(cursorSprite3, markerX, markerY, 1);
				// Slot kinds 0, 1 and 3 play sequence 7, kinds 2 and 4 play 9; any other kind
				// plays nothing.
				for (int i = 0; i < 4; i++) {
					if (soundManagers[i].sequenceId != -1) {
						if (playerKinds[i] != 0 && playerKinds[i] != 1) {
							if (playerKinds[i] == 2) {
								soundManagers[i].play(9, 1);
							} else if (playerKinds[i] == 4) {
								soundManagers[i].play(9, 1);
							} else if (playerKinds[i] == 3) {
								soundManagers[i].play(7, 1);
							}
						} else {
							soundManagers[i].play(7, 1);
						}
					}
				}
				if ((groupFlags[group] & ~0x3f) == 256) {
					cursorSprite3.play(-1, -1);
				}
			}
			boolean cursorMoved = false;
			for (int row = 0, rowStart = 0; row < gridRows; row++, rowStart += 8) {
				for (int cell = rowStart, col = 0; col < gridCols; col++, cell++) {
					// the cursor follows its cell to the partner slot
					if (col == cursorColumn && row == cursorRow && !cursorMoved) {
						cursorMoved = true;
						cursorColumn = pairTarget[cell] & 7;
						cursorRow = pairTarget[cell] / 8;
					}
					// For non-pair groups both ends of a pair share the group, so swapping only
					// where the target index is higher moves each pair once; pair-swap cells
					// always swap because their targets lie in another group.
					if (pairGroup[cell] == group && (pairSwap || pairTarget[cell] > cell)) {
						if (!pairSwap) {
							cellFlags3[cell] |= 0x80000;
							cellFlags3[pairTarget[cell]] |= 0x80000;
						}
						swapSlots(cell, pairTarget[cell], true, true);
					}
				}
			}
		}

		if (phaseStep == 1) {
			if (pairSwap) {
				// Pair swaps hold step 1 until 960 ms so the flight effects can finish; plain
				// swaps pass straight through.
				if (phaseTime >= 960) {
					phaseStep++;
					for (int i = 0; i < 64; i++) {
						cellFlags3[i] = cellFlags3[i] & ~0x80000;
					}
				}
			} else {
				phaseStep++;
			}
		}
		if (phaseStep == 2 && phaseTime >= (pairSwap ? 2000 : 800)) {
			phaseStep++;
			// Cell flags are backed up because tryFillCell is called here only as a trial and may
			// alter them; the backup is restored right after.
			for (int i = 0; i < 64; i++) {
				boardBackup[i] = cellFlags3[i];
			}
			boolean anyFilled = false;
			for (int row = 0, rowStart = 0; row < gridRows; row++, rowStart += 8) {
				for (int cell = rowStart, col = 0; col < gridCols; col++, cell++) {
					if ((pairGroup[cell] & 0x3f) == group) {
						// A cell also counts as filled when its kind is 22, even if tryFillCell
						// reports nothing.
						boolean filled = tryFillCell(cell & 7, cell / 8, true, false) | (cellFlags3[cell] & 0xff) == 22;
						anyFilled |= filled;
						if (filled) {
							pairGroup[cell] |= 0x40;
						} else {
							pairGroup[cell] &= ~0x40;
						}
						byte partner = pairTarget[cell];
						if (pairSwap) {
							boolean partnerFilled = tryFillCell(partner & 7, partner / 8, true, false) | (cellFlags3[partner] & 0xff) == 22;
							anyFilled |= partnerFilled;
							if (partnerFilled) {
								pairGroup[partner] |= 0x40;
							} else {
								pairGroup[partner] &= ~0x40;
							}
						}
					}
				}
			}
			for (int i = 0; i < 64; i++) {
				cellFlags3[i] = boardBackup[i];
			}

			chainIndex = 0;
			// At least one filled cell commits the move: tryFillCell runs again for real and the
			// engine hands over to state 4 at sub-step 1.
			if (anyFilled) {
				flashTimer = 15;
				effectsVisible = false;
				overlayVisible = false;
				for (int i = 0; i < 64; i++) {
					cellFlags3[i] = cellFlags3[i] & ~0x80000;
				}
				if (group != 0) {
					int frame = currentDialog.frameIndex;
					// Shift binds weaker than minus, so this is (count - 1) * 2; with 5 frames it
					// is 8, and frame 3 gives distance -5 and target 13, reflecting the frame
					// around the last one.
					int lastFrame = currentDialog.getFrameCount() - 1 << 1;
					int sequence = currentDialog.sequenceId;
					int distance = frame - lastFrame;
					int targetFrame = (distance < 0 ? -distance : distance) + lastFrame;
					currentDialog.play(-1, 1);
					currentDialog.play(sequence, 1);
					currentDialog.clampFrame(targetFrame);
				}
				for (int row = 0, rowStart = 0; row < gridRows; row++, rowStart += 8) {
					for (int cell = rowStart, col = 0; col < gridCols; col++, cell++) {
						if ((pairGroup[cell] & 0x3f) == group) {
							tryFillCell(col, row, true, false);
							// Cells that did not fill and still have kind 23 flip with ^ 0xf: 0x17
							// ^ 0x0f = 0x18, kind 24.
							if ((pairGroup[cell] & 0x40) == 0 && (cellFlags3[cell] & 0xff) == 23) {
								cellFlags3[cell] ^= 0xf;
							}
							pairGroup[cell] &= ~0x40;
							if (pairSwap) {
								byte partner = pairTarget[cell];
								tryFillCell(partner & 7, partner / 8, true, false);
								if ((pairGroup[partner] & 0x40) == 0 && (cellFlags3[partner] & 0xff) == 23) {
									cellFlags3[partner] ^= 0xf;
								}
								pairGroup[partner] &= ~0x40;
							}
						}
					}
				}
				// Round counters are cleared before computeUnitMoves so it starts from a fresh
				// resolve stage.
				initSystem();
				resolveStage = 0;
				shiftRemaining = 0;
				phaseStep = 1;
				state = 4;
				clearCount++;
				clearEffects();
				moveQueued = false;
				computeUnitMoves(group & 0x3f, true);
			} else {
				// No fill means the move is undone: the same swaps run again to return every cell,
				// and the return flight is drawn for pair swaps.
				overlayVisible = true;
				if (group != 0) {
					int cursorCell = cursorColumn + (cursorRow << 3);
					int sequence = currentDialog.sequenceId;
					// For a plain swap the sequence steps up when the cursor cell moves to a
					// higher index and down otherwise; pair swaps keep the sequence.
					int nextSequence = !pairSwap ? cursorCell < pairTarget[cursorCell] ? sequence + 1 : sequence - 1 : sequence;
					currentDialog.play(-1, 1);
					currentDialog.play(nextSequence, 1);
					seekSegment(group);
				}
				boardChanged = true;
				if (pairSwap) {
					int fromX = cellScreenX[group];
					int fromY = cellScreenY[group];
					int partnerGroup = 0;
					for (int i = 0; i < 64; i++) {
						if ((pairGroup[i] & 0x3f) == group && pairTarget[i] >= 0) {
							partnerGroup = pairGroup[pairTarget[i]] & 0x3f;
							break;
						}
					}
					int toX = cellScreenX[partnerGroup];
					int toY = cellScreenY[partnerGroup];
					switch (groupKind[group] & ~0x40) {
						case 14:
							fromX += 54;
							toX += 54;
							fromY += 54;
							toY += 54;
							break;
						case 17:
							fromX += 78;
							toX += 78;
							fromY += 81;
							toY += 81;
							break;
						default:
							break;
					}
					for (int row = 0, rowStart = 0; row < gridRows; row++, rowStart += 8) {
						for (int cell = rowStart, col = 0; col < gridCols; col++, cell++) {
							if ((pairGroup[cell] & 0x3f) == group) {
								cellFlags3[cell] |= 0x80000;
								int cellX = boardX + (posX2[cell] >> 8) + 30;
								int cellY = boardY + (posY2[cell] >> 8) + 30;
								int partnerX = boardX + (posX2[pairTarget[cell]] >> 8) + 30;
								int partnerY = boardY + (posY2[pairTarget[cell]] >> 8) + 30;
								int kind = cellFlags3[cell] & 0xff;
								// The longer delay 2640 - phaseTime makes the return flight land
								// near the 2960 ms end check of step 3.
								int delay = 2640 - phaseTime;
								drawAttackEffect(cellFlags3[cell], kind, cellX, cellY, 0, false, false);
								drawAttackEffect(cellFlags3[cell], kind, partnerX, partnerY, delay, true, true);
								drawSpriteSet(5, fromX, fromY, kind, 360, toX, toY);
								int partnerKind = cellFlags3[pairTarget[cell]] & 0xff;
								cellFlags3[pairTarget[cell]] |= 0x80000;
								byte partner = pairTarget[cell];
								drawAttackEffect(cellFlags3[partner], partnerKind, partnerX, partnerY, 0, false, false);
								drawAttackEffect(cellFlags3[partner], partnerKind, cellX, cellY, delay, true, true);
								drawSpriteSet(5, toX, toY, partnerKind, 360, fromX, fromY);
							}
						}
					}
				}

				for (int row = 0, rowStart = 0; row < gridRows; row++, rowStart += 8) {
					for (int cell = rowStart, col = 0; col < gridCols; col++, cell++) {
						if ((pairGroup[cell] & 0x3f) == group && (pairSwap || pairTarget[cell] > cell)) {
							swapSlots(cell, pairTarget[cell], true, true);
							if ((cellFlags3[cell] & 0xff) == 23) {
								// XOR with 0x17 clears a low byte of 23 to 0, then OR 0x18 sets it
								// to 24, leaving the upper flag bits untouched.
								cellFlags3[cell] = cellFlags3[cell] ^ 0x17 | 0x18;
							}
							byte partner = pairTarget[cell];
							if ((cellFlags3[partner] & 0xff) == 23) {
								cellFlags3[partner] = cellFlags3[partner] ^ 0x17 | 0x18;
							}
						}
					}
				}
				computeUnitMoves(group & 0x3f, true);
				if ((groupFlags[group] & ~0x3f) == 256) {
					moveSprites(0xFFFFFF);
				}
			}
		} else {
			if (phaseStep == 3) {
				if (pairSwap) {
					if (phaseTime >= 2960) {
						effectsVisible = false;
						phaseStep++;
						for (int i = 0; i < 64; i++) {
							cellFlags3[i] = cellFlags3[i] & ~0x80000;
						}
					}
				} else {
					phaseStep++;
				}
			}
			// The phase only ends once the dialog animation finished and maxRound is 0; until then
			// the method keeps returning at step 4.
			if (currentDialog.isFinished() && phaseStep == 4 && phaseTime >= (pairSwap ? 2960 : 1550)
					&& maxRound == 0) {
				effectsVisible = false;
				state = 0;
				phaseStep = 0;
			}
		}
	}

	// Moves the chain starting at the selected cell one step per call until shiftRemaining is used up.
	private static void shiftChain() {
		processKeyQueue();
		animateCells(768, 3840, 61440, 75);
		int direction;
		// Negative counts walk direction 10, positive ones direction 11; zero still picks 11 but
		// moves nothing.
		if (shiftRemaining < 0) {
			direction = 10;
		} else {
			direction = 11;
		}
		int distance = absValue(shiftRemaining);
		if (distance > 0 && phaseStep == 0) {
			// distance / shiftRemaining is -1 or +1, so the count steps toward zero: -3 becomes -3
			// + 1 = -2.
			shiftRemaining -= distance / shiftRemaining;
			int cell = selectedCell;
			int next = getNeighbor(cell, direction);
			while (true) {
				// Each cell trades with the one after it along the chain, which rotates the whole
				// chain by one slot; the walk stops on wrapping to the start or reaching -1.
				swapSlots(next, cell, true, true);
				int after = getNeighbor(next, direction);
				if (after == selectedCell || after == -1) {
					break;
				}
				cell = next;
				next = after;
			}
		}
		// phaseStep alternates 0 and 1, so a slot move happens only on every second call.
		if (++phaseStep > 1) {
			phaseStep = 0;
		}
		int cell = selectedCell;
		// When the count reaches zero the chain is walked once in direction 10 to settle kinds and
		// clear fill marks before control returns to state 0.
		if (shiftRemaining == 0) {
			do {
				if ((cellFlags3[cell] & 0xff) == 23) {
					cellFlags3[cell] ^= 0xf;
				}
				if (cellFlags3[cell] == 22) {
					// An exact value of 22 with no other bits becomes 131096, that is 0x20018:
					// kind 24 plus bit 0x20000.
					cellFlags3[cell] = 131096;
				}
				pairGroup[cell] &= ~0x40;
				cell = getNeighbor(cell, 10);
			} while (cell != selectedCell && cell != -1);
			boardChanged = true;
			phaseStep = 0;
			state = 0;
			return;
		}
	}

	// Averages the screen position of the cells linked from the cursor cell and notes whether they form a line.
	private static void computeCentroid() {
		state = 47;
		playSound2(25);
		cursorSprite3.reset();
		centroidY = 0;
		centroidX = 0;
		// The walk follows pairTarget from the cursor cell and ends only on returning to it, so
		// the links must form a closed cycle.
		final int startCell = cursorColumn + (cursorRow << 3);
		lineDirection = -1;
		int count = 0;
		int previous = startCell;
		int cell = startCell;
		do {
			count++;
			centroidX += cell % 8;
			centroidY += cell / 8;
			cell = pairTarget[cell];
			// Each new cell is compared with the previous one; once the line test fails,
			// lineDirection stays 0 and the later checks are skipped.
			if (cell != startCell && lineDirection != 0) {
				int column = cell % 8;
				int row = cell / 8;
				int previousColumn = previous % 8;
				if (row == previous / 8) {
					if (lineDirection != 2) {
						lineDirection = 1;
						previous = cell;
						continue;
					}
				} else if (column == previousColumn && lineDirection != 1) {
					lineDirection = 2;
					previous = cell;
					continue;
				}
				lineDirection = 0;
				previous = cell;
			}
		} while (cell != startCell);
		// Sums are scaled to 60-pixel cells before dividing, so a half-cell average survives:
		// columns 2 and 3 give 300 / 2 = 150, plus 30 gives 180 before boardX.
		centroidX *= 60;
		centroidY *= 60;
		centroidX /= count;
		centroidY /= count;
		centroidX += 30;
		centroidY += 30;
		centroidX += boardX;
		centroidY += boardY;
	}

	/**
	 * Frees owned cells: the whole slotGroup when clearGroup is set and the group is positive,
	 * otherwise only the two recorded slots.
	 */
	private static void clearSlots() {
		if (clearGroup && slotGroup > 0) {
			for (int i = 0; i < 64; i++) {
				if (cellGroup[i] == slotGroup) {
					cellOwner[i] = -1;
				}
			}
		} else {
			cellOwner[firstSlot] = -1;
			cellOwner[secondSlot] = -1;
		}
		pendingSlots = 0;
	}

	/**
	 * Marks every cell whose kind equals level, giving it alpha 127, clears the marks on the
	 * others and restarts the round tallies.
	 */
	private static void resetBoard() {
		processKeyQueue();
		boardFade = 7;
		for (int row = 0, rowStart = 0; row < gridRows; row++, rowStart += 8) {
			for (int cell = rowStart, col = 0; col < gridCols; col++, cell++) {
				if ((cellFlags3[cell] & 0xff) != level) {
					tileMarks[cell] = 0;
				} else {
					tileMarks[cell] = 1;
					alphaBytes[cell] = 127;
				}
			}
		}
		resolveStage = 1;
		roundScore = 0;
		roundBonus = 0;
		comboCount = 0;
		moveQueued = false;
		// finishRound runs with the tallies already zeroed, and roundTimer and phaseStep are
		// cleared after it, so whatever it sets for them is overwritten.
		finishRound(true);
		roundTimer = 0;
		phaseStep = 0;
	}
}
