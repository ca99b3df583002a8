/*
 * Runs the board logic of an 8x8 tile grid stored row-major in 64-entry arrays, where index = row
 * * 8 + column and tile value 25 marks an empty cell. markForcedCaptures advances gravity one step
 * per call: it feeds queued tiles into spawn cells, drops tiles one row and slides stuck tiles
 * sideways-down, and returns whether anything changed so the caller can repeat until the board
 * settles. buildCaptureMoves tries every legal move on the shared cell arrays, records which cells
 * have a scoring move in moveFlags and captureCount, restores the board after each try and finally
 * sets boardReady.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

public final class GameEngine extends OverlayRenderer {

	private static long startTime;

	/**
	 * Only entry 22 is read here; it gives the starting cellTimer of a spawned tile whose 0x200000
	 * bit was set.
	 */
	private static short[] difficultyTable;

	private static short gameMode;

	private static int bonusMode;

	private static int[] buttonYs;

	private static int[] hitZoneW;

	/**
	 * gridCols and gridRows limit the spawn and gravity scans, but the row stride stays 8 whatever
	 * their values.
	 */
	private static int gridCols;

	private static int gridRows;

	/**
	 * Tile value per cell; 25 is empty, and bit 0x200000 is cleared when a tile spawns.
	 */
	private static int[] cellFlags3;
	/**
	 * Snapshot of cellFlags3 taken before trial moves so every trial can be undone.
	 */
	private static int[] boardBackup;
	/**
	 * A nonzero entry keeps a cell from moving, from receiving a tile and from being part of a
	 * swap.
	 */
	private static byte[] cellBlocked;
	/**
	 * The low six bits hold a link group id; zero or less means the cell is not linked.
	 */
	private static byte[] linkedGroupIds;
	/**
	 * Index of the partner cell, or of the next cell in a chain; -1 ends a chain.
	 */
	private static byte[] linkedTargets;
	/**
	 * Per link group: bit 512 skips the group, bits 0x80 and 0x100 select pair swaps (0x100 swaps
	 * every member), bit 1024 selects chain rotation.
	 */
	private static int[] groupFlags;
	/**
	 * Bits: 0x10 marks a spawn cell, 0x20 marks a cell that moved in the current gravity pass, and
	 * the low nibble picks the diagonal offset table.
	 */
	private static byte[] cellMotionFlags;
	private static int[] cellFlagsBackup;
	/**
	 * Group id per cell, 0 for none; ids are kept as bit id-1 of an int, so they stay distinct
	 * only for ids 1 to 32.
	 */
	private static int[] cellGroup;
	private static byte[] cellTimer;
	/**
	 * Scratch shape of a group, 1 where the group has a cell, indexed (dy << 3) + dx from the
	 * group's top-left corner.
	 */
	private static int[] moveMask;
	/**
	 * FIFO of tile values waiting to spawn, head at index 0, with -1 marking an empty slot.
	 */
	private static int[] pendingMoves;
	/**
	 * Spawning stops once this many non-empty cells are on the board.
	 */
	private static int maxMoves;
	/** Tile X positions in 8.8 fixed point. */
	private static int[] posX2;

	/** Tile Y target positions in 8.8 fixed point. */
	private static int[] posY2;
	/** Tile Y positions as currently placed; differ from posY2 while a tile is still moving. */
	private static int[] posY3;

	private static boolean autoPlay2;

	private static boolean animatingMatch;

	/**
	 * Number of cells in the linked chain most recently measured by buildCaptureMoves.
	 */
	private static int chainLength;
	private static int captureCount;
	/**
	 * Direction bits per cell: bit 0 left, 1 right, 2 up, 3 down, 4 a linked-group move;
	 * captureCount counts the flags set.
	 */
	private static int[] moveFlags;
	private static boolean boardReady;

	/**
	 * Index 0 is skipped by the group search; entries -8, -1, 1 and 8 map to the up, left, right
	 * and down bits.
	 */
	private static int[] neighborOffsets;
	/**
	 * Diagonal slide offsets; which table is used depends on the cell's low motion nibble.
	 */
	private static int[] offsetsEven;
	private static int[] offsetsOdd;
	private static int[] jumpOffsetsFwd;
	private static int[] jumpOffsetsBack;
	private static int[] jumpOffsetsBackAlt;
	private static int[] jumpOffsetsFwdAlt;

	/**
	 * Spawns queued tiles into empty spawn cells, drops tiles into empty cells below them
	 * and slides them diagonally where nothing can fall in from above.
	 * Returns true if any changes were made.
	 */
	private static boolean markForcedCaptures() {
		// Clears every moved mark from the last pass and counts non-empty cells, which caps
		// spawning against maxMoves.
		int localTileCount = 0;
		for (int i = 0; i < 64; i++) {
			cellMotionFlags[i] &= ~0x20;
			if ((cellFlags3[i] & 0xFF) != 25) {
				localTileCount++;
			}
		}
		boolean xlSizes = false;

		// No spawning happens when autoPlay2 is set or in mode 2; gravity below still runs.
		if (autoPlay2 == false && gameMode != 2) {
			int enumIter = 0;
			for (int marTB = 0; marTB < gridRows - 1; marTB++) {
				int px = enumIter;
				for (int marLR = 0; marLR < gridCols; marLR++) {
					if ((cellMotionFlags[px] & 16) != 0) {
						// A spawn cell takes the queue head only while it is empty, unblocked and
						// the board is under maxMoves tiles.
						if (localTileCount < maxMoves && cellFlags3[px] == 25 && cellBlocked[px] == 0) {
							if (pendingMoves[0] != -1) {
								setCellType(px, pendingMoves[0]);
								if ((cellFlags3[px]&0x200000)!=0)
								{
									cellFlags3[px]&=0xffdfffff;
									cellTimer[px]=(byte)difficultyTable[(27-5)];
								}
								// Places the new tile at its cell in 8.8 fixed point with 60 per
								// cell; row 2, column 3 gives posY2 = 120 << 8 = 30720 and posX2 =
								// 180 << 8 = 46080.
								posY2[px] = (60 * marTB) << 8;
								posX2[px] = (60 * marLR) << 8;

								for (int i = 0; i < 63; i++) {
									pendingMoves[i] = pendingMoves[i + 1];
								}
								pendingMoves[63] = -1;
								xlSizes = true;
							}
							localTileCount++;
						}
					}
					px++;
				}
				enumIter += 8;
			}
		}

		// Walks rows bottom-up from the second-to-last row, so a tile that drops into row r+1 is
		// not seen again in the same pass.
		int enumTD = gridRows - 2;
		int enumTD8 = enumTD << 3;
		while (enumTD >= 0) {
			int enumLR = enumTD8;
			for (int enumLR2 = 0; enumLR2 < gridCols; enumLR2++, enumLR++) {

				if (cellFlags3[enumLR] != 25 && cellBlocked[enumLR] == 0) {

					int enumTDnext = enumLR + 8;

					if (enumLR >= 64) {
						continue;
					}

					if ((cellFlags3[enumTDnext] != 25) || (cellBlocked[enumTDnext] != 0)) {
						// The cell below is still animating towards its target, so this tile is
						// marked as moving and reported as a change without dropping yet.
						if (cellBlocked[enumTDnext] == 0 && posY2[enumTDnext] != posY3[enumTDnext]) {
							cellMotionFlags[enumLR] |= 0x20;
							xlSizes = true;
						}
					} else {
						swapSlots(enumLR, enumTDnext, true, false); // DROP
						cellMotionFlags[enumTDnext] |= 0x20;
						xlSizes = true;
						// a drop ends the pass over this row
						break;
					}
				}

				// Diagonal sliding is tried only for tiles that neither moved nor sit above a
				// moved cell this pass.
				if (cellFlags3[enumLR] != 25 && cellBlocked[enumLR] == 0 && (cellMotionFlags[enumLR] & 32) == 0 && (cellMotionFlags[enumLR + 8] & 32) == 0) {
					int enumN = enumLR;
					boolean m26exist = false;
					/* is there an empty cell further down the column? */
					while (enumN < 64) {
						if ((cellFlags3[enumN] & 255) == 25) {
							m26exist = true;
							break;
						}
						enumN += 8;
					}

					if (!m26exist) {
						innerEnum:
						for (int enumLD = 0; enumLD < offsetsEven.length; enumLD++) {
							int enumLD2 = (0xF & cellMotionFlags[enumLR]) == 0 ? offsetsEven[enumLD] : offsetsOdd[enumLD];
							int oo = enumLR + enumLD2;
							// XOR of two in-range indices is below 8 only for the same row and has
							// low bits zero only for the same column; e.g. 23 ^ 24 = 15 fails
							// both, so a step wrapping from column 7 to column 0 is rejected.
							int rowCol = (enumLR + 8) ^ oo;
							boolean should = rowCol < 8 || (rowCol & 0x7) == 0;
							if (should == false) {
								continue;
							}

							// look upward for a tile that could fall into the target cell instead
							int oo2 = oo;
							boolean where = true;
							// Climbs empty cells above the target; reaching the top edge or a
							// blocked cell means nothing can fall in, so the slide is allowed,
							// while meeting a tile leaves the target to that tile.
							while (true) {
								if (oo2 < 0 || cellBlocked[oo2] != 0) {
									where = false;
									break;
								}
								if (cellFlags3[oo2] != 0x19) {
									break;
								}
								oo2 -= 8;
							}

							if (!where && cellFlags3[oo] == 0x19 && cellBlocked[oo] == 0) {
								// A target already filled this pass is not swapped into, but the
								// pass still reports a change and stops trying other offsets.
								if ((cellMotionFlags[oo] & 0x20) == 0) {
									swapSlots(enumLR, oo, true, false);
									// Toggling bit 0 switches the next slide of this tile to the
									// other offset table while the other low bits are clear.
									cellMotionFlags[enumLR] ^= 1;
									cellMotionFlags[oo] |= 0x20;
								}
								xlSizes = true;
								break innerEnum;
							}
						}
					}
				}
			}

			enumTD--;
			enumTD8 -= 8;
		}
		return xlSizes;
	}

	/**
	 * Build all possible capture/move options from the current board state.
	 * Populates moveFlags[] bitmask and captureCount.
	 */
	private static void buildCaptureMoves() {
		captureCount = 0;
		for (int i = 0; i < 64; i++) {
			moveFlags[i] = 0;
		}
		// Group mode tests pattern matches for ungrouped pairs and real trial moves for groups;
		// the other mode test-swaps single cells and linked groups.
		if (animatingMatch) {
			// groups already tried, one bit per group id
			int enumi = 0;
			// Both snapshots are needed because a group trial swaps tile values and group ids
			// together.
			for (int enumij = 0; enumij < 64; enumij++) {
				boardBackup[enumij] = cellFlags3[enumij];
				cellFlagsBackup[enumij] = cellGroup[enumij];
			}
			int enumij = -1;
			for (int enumI = 0; enumI < 8; enumI++) {
				for (int enumX = 0; enumX < 8; enumX++) {
					enumij++;
					if (isNotTileType26(cellFlags3[enumij]) && cellBlocked[enumij] == 0
							&& cellFlags3[enumij] != 25) {
						if (cellGroup[enumij] == 0) {// is not group
							int marLfR = enumij + 1;
							int tGD = enumij + 8;
							// Instead of swapping, looks for a third cell of the same value at a
							// jump offset from either cell of the pair, in line by the row/column
							// test.
							if (enumX < 7 && cellGroup[marLfR] == 0 && cellBlocked[marLfR] == 0) {
								boolean matchF = false;

								for (int i = 0; i < jumpOffsetsFwd.length; i++) {
									int jumpTo = marLfR + jumpOffsetsFwd[i];
									// An int ORed from two values is negative if either is, so
									// this holds exactly when 0 <= jumpTo <= 63.
									boolean within = ((63 - jumpTo | jumpTo) >= 0);
									if (within && cellFlags3[jumpTo] != 25
											&& cellFlags3[enumij] == cellFlags3[jumpTo]) {
										int rowCol = jumpTo ^ marLfR;
										boolean makmatch = rowCol < 8 || (rowCol & 7) == 0;
										if (makmatch) {
											matchF = true;
											break;
										}
									}

									jumpTo = enumij + jumpOffsetsBack[i];
									within = ((63 - jumpTo | jumpTo) >= 0);
									if (within && cellFlags3[jumpTo] != 25
											&& cellFlags3[marLfR] == cellFlags3[jumpTo]) {
										int rowCol = jumpTo ^ enumij;
										boolean makmatch = rowCol < 8 || (rowCol & 7) == 0;
										if (makmatch) {
											matchF = true;
											break;
										}
									}
								}

								if (matchF) {
									captureCount += 2;// match R L
									moveFlags[enumij] |= 1 << 1;
									moveFlags[enumij + 1] |= 1 << 0;
								}
							}
							if (enumI < 7 && cellGroup[tGD] == 0 && cellBlocked[tGD] == 0) {
								boolean matchF = false;

								for (int i = 0; i < jumpOffsetsFwdAlt.length; i++) {
									int iFOD = tGD + jumpOffsetsFwdAlt[i];
									boolean within = ((63 - iFOD | iFOD) >= 0);
									if (within && cellFlags3[iFOD] != 25 && cellFlags3[enumij] == cellFlags3[iFOD]) {
										int rowCol = iFOD ^ tGD;
										boolean makmatch = rowCol < 8 || (rowCol & 7) == 0;
										if (makmatch) {
											matchF = true;
											break;
										}
									}

									int iBOD = enumij + jumpOffsetsBackAlt[i];
									within = ((63 - iBOD | iBOD) >= 0);
									if (within && cellFlags3[iBOD] != 25 && cellFlags3[tGD] == cellFlags3[iBOD]) {
										int rowCol = iBOD ^ enumij;
										boolean makmatch = rowCol < 8 || (rowCol & 7) == 0;
										if (makmatch) {
											matchF = true;
											break;
										}
									}
								}

								if (matchF) {
									captureCount += 2;// match D U
									moveFlags[enumij] |= 1 << 3;
									moveFlags[enumij + 8] |= 1 << 2;
								}
							}
						} else {
							int marPred = cellGroup[enumij];
							// Each group is tried once, from the first of its cells found in scan
							// order.
							if ((enumi & (1 << (marPred - 1))) == 0) {
								enumi |= 1 << (marPred - 1);
								for (int marPF = 1; marPF < neighborOffsets.length; marPF++) {
									// the match check below may change bonusMode; it is restored after each try
									int savePredBonus = bonusMode;

									int target = enumij + neighborOffsets[marPF];
									boolean within = ((63 - target | target) >= 0);
									if (within) {
										int rowCol = enumij ^ target;
										boolean canDo = rowCol < 8 || (rowCol & 7) == 0;
										if (canDo) {
											int groupId = cellGroup[enumij];
											if (groupId == 0) {
												groupId = -1;
											}

											for (int i = 0; i < 64; i++) {
												moveMask[i] = 0;
											}

											// top-left corner of the group
											boolean found = false;
											int minX = 7;
											int minY = 7;
											// Once a row at or below minY is reached, only columns
											// left of minX can improve the corner, so the row scan
											// is shortened.
											for (int y = 0, rowBase = 0; y < 8; y++, rowBase += 8) {
												int limit = y >= minY ? minX : 8;
												for (int x = 0, cell = rowBase; x < limit; x++, cell++) {
													if (cellGroup[cell] == groupId) {
														found = true;
														if (x < minX) {
															minX = x;
														}
														if (y < minY) {
															minY = y;
														}
													}
												}
											}
											if (!found) {
												minY = enumij / 8;
												minX = enumij & 7;
											}

											// group shape as a mask relative to that corner, and its far corner
											boolean inGroup = false;
											int maxX = 0;
											int maxY = 0;
											for (int y = minY, rowBase = minY << 3; y < 8; y++, rowBase += 8) {
												for (int x = minX, cell = rowBase + minX; x < 8; x++, cell++) {
													if (cellGroup[cell] == groupId) {
														inGroup = true;
														moveMask[((y - minY) << 3) + (x - minX)] = 1;
														if (x > maxX) {
															maxX = x;
														}
														if (y > maxY) {
															maxY = y;
														}
													}
												}
											}
											int spanX;
											int spanY;
											if (inGroup) {
												spanX = maxX - minX;
												spanY = maxY - minY;
											} else {
												moveMask[0] = 1;
												spanX = 0;
												spanY = 0;
											}

											// the group moves by its own size towards the neighbour
											int destX = (spanX + 1) * ((target & 7) - (enumij & 7)) + minX;
											int destY = (target / 8 - enumij / 8) * (spanY + 1) + minY;
											boolean canApply;
											// Both the new corner and the far corner must lie
											// within 0..7, otherwise the move is dropped.
											if ((destX | destY | (7 - destX | 7 - destY)) >= 0) {
												int farX = destX + spanX;
												int farY = destY + spanY;
												if ((7 - farX | 7 - farY | (farX | farY)) >= 0) {
													int movedGroups = 0;
													int otherGroups = 0;
													// maskIndex runs as cell minus the destination
													// corner index, so it reads the group shape as
													// placed at its destination.
													int maskIndex = -((destY << 3) + destX);
													int cell = 0;
													for (int y = 0; y < 8; y++) {
														for (int x = 0; x < 8; x++, maskIndex++, cell++) {
															if (cellGroup[cell] > 0) {
																if (maskIndex >= 0 && moveMask[maskIndex] > 0) {
																	movedGroups |= 1 << (cellGroup[cell] - 1);
																} else {
																	otherGroups |= 1 << (cellGroup[cell] - 1);
																}
															}
														}
													}
													if ((otherGroups & movedGroups) != 0) {
														// a group would be split by the move
														canApply = false;
													} else {
														// Swaps each shape cell with its destination cell,
														// carrying tile values and group ids.
														for (int y = 0, maskRow = 0; y <= spanY; y++, maskRow += 8) {
															int from = (minY << 3) + maskRow + minX;
															int to = (destY << 3) + maskRow + destX;
															int mask = maskRow;
															for (int x = 0; x <= spanX; x++, mask++, from++, to++) {
																if (moveMask[mask] != 0) {
																	int n = cellFlags3[from];
																	cellFlags3[from] = cellFlags3[to];
																	cellFlags3[to] = n;
																	n = cellGroup[from];
																	cellGroup[from] = cellGroup[to];
																	cellGroup[to] = n;
																}
															}
														}
														canApply = true;
													}
												} else {
													canApply = false;
												}
											} else {
												canApply = false;
											}

											if (canApply) {
												// The board is restored only here because swaps are
												// made only when canApply is true.
												if (checkSolved(false) != 0) {
													captureCount++;
													switch (neighborOffsets[marPF]) {
													case -8:
														moveFlags[enumij] |= 1 << 2;
														break;
													case -1:
														moveFlags[enumij] |= 1 << 0;
														break;
													case 1:
														moveFlags[enumij] |= 1 << 1;
														break;
													case 8:
														moveFlags[enumij] |= 1 << 3;
														break;
													default:
														break;
													}
												}
												for (int i = 0; i < 64; i++) {
													cellFlags3[i] = boardBackup[i];
													cellGroup[i] = cellFlagsBackup[i];
												}
											}
										}
									}

									bonusMode = savePredBonus;
								}
							}
						}
					}
				}
			}
		} else {
			int cMatrix = -1;
			for (int row = 0; row < 8; row++) {
				for (int enumX = 0; enumX < 8; enumX++) {
					cMatrix++;

					// Check swap with right neighbor
					if (enumX < 7 == false || isNotTileType26(cellFlags3[cMatrix]) == false
							|| cellBlocked[cMatrix] != 0 || isNotTileType26(cellFlags3[cMatrix + 1]) == false
							|| cellBlocked[cMatrix + 1] != 0) {
						continue;
					}
					// The swap is made in place, checked with hasValidFlag at both cells, then
					// undone so later checks see the original board.
					int temp = cellFlags3[cMatrix];
					cellFlags3[cMatrix] = cellFlags3[cMatrix + 1];
					cellFlags3[cMatrix + 1] = temp;

					if (hasValidFlag(enumX, row) || hasValidFlag(enumX + 1, row)) {
						moveFlags[cMatrix] |= 1 << 1;
						moveFlags[cMatrix + 1] |= 1 << 0;
						captureCount += 2;// match R L
					}

					cellFlags3[cMatrix + 1] = cellFlags3[cMatrix];
					cellFlags3[cMatrix] = temp;

				}
			}

			cMatrix = -1;
			// Down-neighbour swaps stop at row 6 because row 7 has no cell below.
			for (int row = 0; row < 7; row++) {
				for (int enumX = 0; enumX < 8; enumX++) {
					cMatrix++;

					// Check swap with below neighbor
					if (isNotTileType26(cellFlags3[cMatrix]) == false || cellBlocked[cMatrix] != 0
							|| isNotTileType26(cellFlags3[cMatrix + 8]) == false || cellBlocked[cMatrix + 8] != 0) {
						continue;
					}
					int temp = cellFlags3[cMatrix];
					cellFlags3[cMatrix] = cellFlags3[cMatrix + 8];
					cellFlags3[cMatrix + 8] = temp;

					if (hasValidFlag(enumX, row) || hasValidFlag(enumX, row + 1)) {
						moveFlags[cMatrix] |= 1 << 3;
						moveFlags[cMatrix + 8] |= 1 << 2;
						captureCount += 2;// match D U

					}

					cellFlags3[cMatrix + 8] = cellFlags3[cMatrix];
					cellFlags3[cMatrix] = temp;

				}
			}

			// linked groups
			int enumi = 0;
			int enumij = -1;
			for (int enumI = 0; enumI < 8; enumI++) {
				for (int enumX = 0; enumX < 8; enumX++) {
					enumij++;
					if ((linkedGroupIds[enumij] & 0x3F) <= 0) {
						continue;
					}

					int predi = linkedGroupIds[enumij] & 0x3F;
					if (((1 << (predi - 1)) & enumi) != 0) {
						continue;
					}

					enumi |= 1 << (predi - 1);

					if ((groupFlags[predi] & 512) != 0) {
						continue;
					}
					for (int enumK = 0; enumK < 64; enumK++) {
						boardBackup[enumK] = cellFlags3[enumK];
					}
					if ((groupFlags[predi] & 0x180) != 0) {
						boolean gOut = (groupFlags[predi] & 256) != 0;
						for (int enumN = 0; enumN < 64; enumN++) {
							if ((linkedGroupIds[enumN] & 0x3F) == predi) {
								// Without bit 256 each pair is swapped only from its lower index,
								// so a mutual pair is not swapped back.
								if (gOut || linkedTargets[enumN] > enumN) {
									swapSlots(enumN, linkedTargets[enumN], false, false);
								}
							}
						}
						int enumK = 0;
						for (int enumRow = 0; enumRow < 8; enumRow++) {
							for (int enumJ = 0; enumJ < 8; enumJ++, enumK++) {
								if ((linkedGroupIds[enumK] & 0x3F) == predi) {
									if (hasValidFlag(enumJ, enumRow)) {
										moveFlags[enumK] |= 1 << 4;
										captureCount++;
									}
								}
							}
						}
					} else if ((groupFlags[predi] & 1024) != 0) {// chain
						int i = enumij;
						// Follows linkedTargets until it returns to the start or hits -1; three
						// cells forming a loop give chainLength 3.
						for (chainLength = 1; linkedTargets[i] != enumij && linkedTargets[i] != -1; i = linkedTargets[i]) {
							chainLength++;
						}
						// Rotates the chain one step at a time, flagging members that score after
						// each rotation; predi is reused here as the rotation counter.
						for (predi = 0; predi < chainLength; predi++) {
							i = enumij;
							do {
								swapSlots(i, linkedTargets[i], false, false);
								i = linkedTargets[i];
							} while (linkedTargets[i] != -1 && linkedTargets[i] != enumij);
							i = enumij;
							do {
								if (hasValidFlag(i & 7, i / 8)) {
									moveFlags[i] |= 1 << 4;
									captureCount++;
								}
								i = linkedTargets[i];
							} while (i != enumij && i != -1);
						}
					}
					// Every link trial ends by restoring tile values from the snapshot taken
					// before it.
					for (int enumK = 0; enumK < 64; enumK++) {
						cellFlags3[enumK] = boardBackup[enumK];
					}
				}
			}
		}
		boardReady = true;
	}

}
