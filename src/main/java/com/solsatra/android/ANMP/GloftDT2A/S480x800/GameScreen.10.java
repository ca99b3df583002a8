/*
 * Resolves one turn of an 8x8 match board, one step per call, by moving the shared resolvePhase
 * counter through its stages. In the first stage the matches listed in the parallel match arrays
 * are scored and cleared. In the second, the clear timers of the matched cells count down, and
 * effects and side effects fire as each one expires. Once nothing is left running, falling tiles
 * are settled and special tiles are made. The method then either ends the turn through endTurn or
 * moves bonus and chain play on. All state is in static fields that other methods of the class
 * also read and write, so a turn begins only when another caller has left resolvePhase at 0.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;
import java.util.Random;

import javax.microedition.androidwrapper.Graphics;

public final class GameScreen extends GameCanvasBase 
{
	private static SpriteSheet		overlaySprite;
	private static int				stateTimer;
	private static Graphics				itemGraphic;
	private static String[]			texts;
	private static int				pendingCount;
	private static short			tileMode;
	private static short			swapMode;
	private static int				textOffsetX;
	private static int				levelIndex;
	private static boolean			forceClearEffect;
	private static int				flyerX;
	private static int				flyerY;
	private static int				flyerVelX;
	private static int				flyerVelY;
	private static int				lastEffectScore;
	private static int				goalIndex;
	private static int				lastMoveTime;
	private static int				chainTimer;
	private static int				chainStartTime;
	private static int				comboTotal;
	private static boolean			resetComboTotal;
	private static int				cascadeLevel;
	private static int				matchCount;
	private static boolean			levelComplete;
	private static int				boardX;
	private static int				boardY;
	private static int				gameState;
	/**
	 * Stage counter: 0 before a turn, 1 while scoring, 2 while timers or falls run, 3 and 4 while
	 * settling; it is incremented at the top of each pass.
	 */
	private static int				resolvePhase;
	private static int				gameMode;
	private static int				swapCellA;
	private static int				swapCellB;
	private static int				score;
	private static boolean			specialCreated;
	private static int				matchesTotal;
	private static int				multiMatchCount;
	private static int				pointsPerTile;
	private static int				turnBonus;
	private static int				hintX;
	private static int				hintOffsetX;
	private static int				hintY;
	private static int				hintOffsetY;
	private static int				hintFrame;
	private static int				comboMultiplier;
	private static int				maxCascade;
	private static int				longestMatch;
	private static int				matchesThisLevel;
	private static int				lastMatchLength;
	private static int				maxSimultaneous;
	private static int				totalScore;
	private static SpriteSheet[]	hudSprites;
	private static SpriteSheet[]	effectSprites;
	private static SpriteSheet		popSprite;
	private static SpriteSheet		hyperPopSprite;
	private static SpriteSheet		superPopSprite;
	private static SpriteSheet		powerPopSprite;
	private static short[][][]		animData						= null;
	private static int[]			levelData;
	private static int[]			levelTargets;
	private static int				levelNumber;
	private static int				moveCount;
	private static int				bonusCount;
	private static short[]			goalSequence;
	private static int[]			columnOffsets;
	private static int[]			rowOffsets;
	private static int				hintHomeX;
	private static int				hintHomeY;
	/**
	 * Board of 64 cells, indexed row * 8 + column; the low byte is the tile kind, and values 0 to
	 * 5 are plain coloured tiles.
	 */
	private static int[]			cells;
	private static int[]			cellSpecial;
	private static byte[]			cellLocks;
	private static byte[]			nextCellLocks;
	private static byte[]			cellFlags;
	private static int[]			cellClearing;
	/**
	 * Per-cell countdowns, reduced by GameCanvasBase.frameTime each pass; a cell clears when its
	 * timer reaches zero.
	 */
	private static int[]			cellClearTimers;
	private static byte[]			cellSpecialKind;
	private static byte[]			cellDirections;
	private static byte[]			cellCovers;
	private static int[]			itemFrames;
	private static int[]			itemCells;
	private static byte[]			itemStates;
	private static Animator			flyer;
	private static boolean			swapLocksPending;
	private static boolean			bombTriggered;
	private static int				clearedCount;
	private static int				pendingDrops;
	private static int[]			cellAnimFrames;
	private static int[]			cellOffsetX;
	private static int[]			cellOffsetY;
	private static int				pauseTimer;
	private static boolean			pauseRequested;
	private static boolean			bonusMode;
	private static boolean			chainActive;
	private static boolean			clearedAny;
	private static boolean			goalsEnabled;
	private static boolean			itemsEnabled;
	private static boolean			unlockNeighbours;
	/**
	 * matchLengths, matchStarts, matchDirections, matchColors and matchFlags are parallel arrays
	 * whose first matchCount entries describe this turn's matches.
	 */
	private static int[]			matchLengths;
	private static int[]			matchStarts;
	private static byte[]			matchDirections;
	private static int[]			matchColors;
	private static byte[]			matchFlags;
	private static int				pendingTimer;
	private static int[]			neighbourOffsets;
	private static int				bombCount;
	private static int				resolveDelay;
	private static int[]			colorRemaining;
	private static int[]			colorMatches;
	private static int				bestSimultaneous;
	private static int				bestChain;
	private static int				currentChain;
	private static int				matches3;
	private static int				matches4;
	private static int				matches5;
	private static int				recordedScore;
	private static int				pendingAnims;
	private static Random			random;
	private static int				endReason;

	/**
	 * Advances the turn by one step per frame and returns early while resolveDelay or pauseTimer
	 * is positive; markDirty at the end runs only when neither early return is taken.
	 */
	private static void updateMatches() {
		// The body repeats within the same call only in chain mode while a clear timer is still
		// running, so chain mode drains every timer in one frame.
		do {
			processKeyQueue();
			if (resolveDelay > 0) {
				resolveDelay--;
				return;
			}
			if (pauseTimer > 0) {
				return;
			}
			int swapMatchCell;
			// Phase 1: score the matches found this turn
			if (++resolvePhase == 1) {
				// Per-pass counters start from zero, but clearedAny carries over across chain
				// passes so the bonus check below still sees earlier clears.
				clearedCount = 0;
				pendingDrops = 0;
				if (!chainActive) {
					clearedAny = false;
				}
				resolvePhase = 2;
				if (!chainActive) {
					for (int cell = 0; cell < 64; cell++) {
						cellClearing[cell] = 0;
						cellClearTimers[cell] = 0;
						// Special kinds are wiped only when this turn actually has matches.
						if (matchCount != 0) {
							cellSpecialKind[cell] = 0;
						}
					}
				}
				hintX = hintHomeX;
				hintOffsetX = 0;
				hintY = hintHomeY;
				hintOffsetY = 0;
				hintFrame = 7;
				turnBonus = 0;
				comboMultiplier = 1;
				matchesThisLevel += matchCount;
				// Only lengths 3, 4 and 5 are tallied; longer runs fall into the default case and
				// are not counted.
				for (int m = 0; m < matchCount; m++) {
					switch (matchLengths[m]) {
						case 3:
							matches3++;
							break;
						case 4:
							matches4++;
							break;
						case 5:
							matches5++;
							break;
						default:
							break;
					}
				}
				// Both checks run on every scoring pass, so unlockAchievement is called again each
				// turn while a tally stays at or above 100.
				if (matches4 >= 100) {
					unlockAchievement(4194304);
				}
				if (matches5 >= 100) {
					unlockAchievement(8388608);
				}
				if (matchCount > 1) {
					multiMatchCount++;
					if (maxSimultaneous < matchCount) {
						maxSimultaneous = matchCount;
					}
					if (bestSimultaneous < matchCount) {
						bestSimultaneous = matchCount;
					}
				}
				swapMatchCell = -1;
				// Matches with direction 0 or flag 0 do not count as valid, although the
				// longest-match search below still considers them.
				int validMatches = matchCount;
				for (int m = 0; m < matchCount; m++) {
					if (matchDirections[m] == 0 || matchFlags[m] == 0) {
						validMatches--;
					}
				}
				int longest = 0;
				if (validMatches >= 1) {
					int maxLength = 0;
					for (int m = 0; m < matchCount; m++) {
						if (matchLengths[m] > maxLength) {
							maxLength = matchLengths[m];
							longest = m;
						}
					}
					// Example: a row match of 5 starting at cell 10 gives middle 2 and centre cell
					// 12, while a column match of 4 starting at 10 gives 10 + 2 * 8 = 26.
					int middle = maxLength / 2;
					int centerCell;
					// direction 2 runs along a row, otherwise along a column
					if (matchDirections[longest] == 2) {
						centerCell = middle + matchStarts[longest];
					} else {
						centerCell = (middle << 3) + matchStarts[longest];
					}
					// Two valid matches, or one valid match of length 4, mark the centre with kind
					// 4; otherwise length 5 or more, or more than two valid matches, mark kind 8.
					// Example: a single valid match of 3 marks nothing.
					if (validMatches != 2 && (maxLength != 4 || validMatches != 1)) {
						if (maxLength >= 5 || validMatches > 2) {
							cellSpecialKind[centerCell] = 8;
						}
					} else {
						cellSpecialKind[centerCell] = 4;
					}
				}
				if (!bonusMode) {
					// The multiplier is raised to the cascade level, then to min(length - 2, 3)
					// for each match, then to 4 for two matches or 5 for three or more. Example:
					// one match of 5 at cascade 1 gives 3 and the texts[344] praise.
					comboMultiplier = comboMultiplier > cascadeLevel ? comboMultiplier : cascadeLevel;
					maxCascade = maxCascade > cascadeLevel - 1 ? maxCascade : cascadeLevel - 1;
					for (int m = 0; m < matchCount; m++) {
						comboMultiplier = comboMultiplier > (matchLengths[m] - 2 < 3 ? matchLengths[m] - 2 : 3) ? comboMultiplier : matchLengths[m] - 2 < 3 ? matchLengths[m] - 2 : 3;
					}
					if (matchCount >= 3) {
						comboMultiplier = comboMultiplier > 5 ? comboMultiplier : 5;
					} else if (matchCount >= 2) {
						comboMultiplier = comboMultiplier > 4 ? comboMultiplier : 4;
					}
					String praise = "";
					if (comboMultiplier >= 4) {
						praise = texts[345];
					} else if (comboMultiplier >= 3) {
						praise = texts[344];
					} else if (comboMultiplier >= 2) {
						praise = texts[343];
					}
					// praise keeps the literal "" unless a tier was reached, so the reference
					// comparison is enough to tell the two cases apart.
					if (praise != "") {
						addFloatingText(praise, 1000, 100, boardX + textOffsetX, boardY + 240, 0, -10, false);
					}
				}
				for (int m = 0; m < matchCount; m++) {
					int length = matchLengths[m];
					if (matchDirections[m] == 2) {
						// Points are pointsPerTile * length * comboMultiplier. Example: 10 * 4 * 2
						// = 80, shown over the middle cell of the row.
						int points = pointsPerTile * length * comboMultiplier;
						addCellText(new StringBuffer().append("").append(points).toString(), 1000, 0, matchStarts[m] + length / 2, 0, -1, true);
						score += points;
						totalScore += points;
						lastMatchLength = length;
						for (int t = 0; t < length; t++) {
							clearCell(matchStarts[m] + t, matchDirections[m], matchColors[m]);
							if (cascadeLevel == 1 && !specialCreated && gameMode != 4 && matchCount > 1 && (matchStarts[m] + t == swapCellB || matchStarts[m] + t == swapCellA)
									&& swapMatchCell == -1) {
								swapMatchCell = matchStarts[m] + t;
							}
						}
					} else {
						int points = pointsPerTile * length * comboMultiplier;
						// In a column the middle cell lies (length / 2) rows below the start,
						// hence the shift by 3.
						addCellText(new StringBuffer().append("").append(points).toString(), 1000, 0, matchStarts[m] + (length / 2 << 3), 0, -1,
								true);
						score += points;
						totalScore += points;
						lastMatchLength = length;
						for (int t = 0; t < length; t++) {
							clearCell(matchStarts[m] + (t << 3), matchDirections[m], matchColors[m]);
							if (cascadeLevel == 1 && !specialCreated && gameMode != 4 && matchCount > 1
									&& (matchStarts[m] + (t << 3) == swapCellB || matchStarts[m] + (t << 3) == swapCellA) && swapMatchCell == -1) {
								swapMatchCell = matchStarts[m] + (t << 3);
							}
						}
					}
				}
				if (currentChain > bestChain) {
					bestChain = currentChain;
				}
				matchesTotal += matchCount;
				for (int m = 0; m < matchCount; m++) {
					// The colour is read from the start cell after clearCell has run, and only
					// plain kinds below 6 are tallied.
					int kind = cells[matchStarts[m]];
					if (kind < 6) {
						colorMatches[kind]++;
					}
				}
			} else {
				swapMatchCell = -1;
			}
			// Phase 2: count down the clear timers of the matched cells
			if (resolvePhase == 2) {
				updateFalling();
				for (int cell = 0; cell < 64; cell++) {
					// Setting the phase back to 1 means the next increment returns to stage 2
					// instead of advancing to 3 while any timer still runs.
					if (cellClearing[cell] != 0 && cellClearTimers[cell] > 0) {
						clearedAny = true;
						cellClearTimers[cell] -= GameCanvasBase.frameTime;
						resolvePhase = 1;
						if (cellClearTimers[cell] <= 0) {
							// overshoot is how far the timer went past zero and is passed to every
							// effect spawned for this cell. Example: a timer of 10 with a
							// frameTime of 33 leaves -23, so overshoot is 23.
							int overshoot = -cellClearTimers[cell];
							cellClearTimers[cell] = 0;
							cellFlags[cell] = 0;
							clearedCount++;
							// An item waiting in state 0 on this cell moves to state 2, and the
							// cell is set to 2080 and locked until the turn finishes.
							if (itemsEnabled) {
								for (int item = 0; item < 5; item++) {
									if (itemCells[item] == cell && itemStates[item] == 0) {
										itemStates[item] = 2;
										cells[cell] = 2080;
										cellLocks[cell] = 1;
										int itemTotal = 0;
										for (int other = 0; other < 5; other++) {
											if (itemCells[other] != -1) {
												itemTotal++;
											}
										}
										short frameOffsetX = getAnimValue(8, 15, 2);
										int targetY = getAnimValue(8, 15, 3) + 9;
										int row = cell / 8;
										int cellX = (cell & 7) * 60 + boardX + 15;
										int cellY = boardY + row * 60 + 15;
										// Items are centred in slots 38 pixels wide. Example: with
										// 3 placed items, item 1 lands at (2 * 38 >> 1) + 38 = 76,
										// plus the frame offset.
										int targetX = ((5 - itemTotal) * 38 >> 1) + item * 38 + frameOffsetX;
										if (itemFrames[item] >= 0) {
											spawnDelayedEffect(effectSprites[29], targetX, targetY, itemFrames[item], 7, true, overshoot, -1, 0, 0);
											spawnDelayedEffect(effectSprites[29], cellX, cellY, itemFrames[item], 7, true, overshoot, -1, 40, 0);
										}
									}
								}
							}
							for (int n = 0; n < neighbourOffsets.length; n++) {
								int neighbour = neighbourOffsets[n] + cell;
								if (neighbour >= 0 && neighbour < 64) {
									// only neighbours in the same row or column
									int diff = cell ^ neighbour;
									// Example: for cell 15 and neighbour 16 the XOR is 31, which
									// is neither below 8 nor a multiple of 8, so a step that wraps
									// from the end of a row to the next row is rejected.
									if ((diff < 8 ? 1 : (diff & 7) == 0 ? 1 : 0) != 0) {
										if (cellCovers[neighbour] > 0) {
											int coverX = boardX + columnOffsets[neighbour & 7];
											int coverY = boardY + rowOffsets[neighbour / 8];
											spawnDelayedEffect(effectSprites[23], coverX, coverY, 1, 1, false, 0, unlockNeighbours ? 1 : 0, 0, 0);
											cellCovers[neighbour] = 0;
										}
										// Cells whose low byte is 31 keep their lock; the -1
										// animation frame is the same marker used when locks
										// change at the end of the turn.
										if (unlockNeighbours && (cells[neighbour] & 0xff) != 31) {
											cellLocks[neighbour] = 0;
											cellAnimFrames[neighbour] = -1;
										}
									}
								}
							}
							int column = cell & 7;
							int row = cell / 8;
							int centerX = boardX + column * 60 + 30;
							int centerY = boardY + row * 60 + 30;
							int kind = cells[cell] & 0xff;
							if (kind < 6) {
								// The colour burst is skipped when the score equals
								// lastEffectScore, unless forceClearEffect is set; the flag is
								// used up here.
								if (score != lastEffectScore || forceClearEffect) {
									forceClearEffect = false;
									spawnParticles(0, centerX, centerY, kind, 80, -1, -1);
								}
								// Special kinds 4 and 5 to 8 choose between two pop effects, 127
								// chooses a third, and any other value uses the plain pop coloured
								// by kind.
								if (cellSpecialKind[cell] > 3 && cellSpecialKind[cell] <= 8) {
									if (cellSpecialKind[cell] == 4) {
										spawnEffect(powerPopSprite, centerX, centerY, 0, 1, true, overshoot, -1);
									} else {
										spawnEffect(superPopSprite, centerX, centerY, 0, 1, true, overshoot, -1);
									}
								} else if (cellSpecialKind[cell] == 127) {
									spawnEffect(hyperPopSprite, centerX, centerY, 0, 1, true, overshoot, -1);
								} else {
									spawnEffect(popSprite, centerX, centerY, 0, 1, true, overshoot, kind);
								}
							} else {
								// For non-plain tiles the flag bits are tested in a fixed order:
								// 0x1000 first, then the 0x20000 bit or low byte 22, then 0x10000,
								// 0x2000, the exact value 29, and a plain pop unless 0x40000 is
								// set.
								if (cells[cell] != 29) {
									spawnParticles(1, centerX, centerY, kind, 0, -1, -1);
								} else {
									spawnParticles(1, centerX, centerY, kind, 400, -1, -1);
								}
								if ((cells[cell] & 0x1000) != 0) {
									spawnDelayedEffect(effectSprites[13], centerX, centerY, 12, 1, true, overshoot, -1, 0, 0);
									playSound(15);
									spawnDelayedEffect(popSprite, centerX, centerY, 1, 1, false, overshoot, 6, 0, 0);
								} else if ((cells[cell] & 0x20000) == 0 && (cells[cell] & 0xff) != 22) {
									if ((cells[cell] & 0x10000) != 0) {
										spawnDelayedEffect(effectSprites[19], centerX, centerY, 1, 1, true, overshoot, -1, 0, 0);
										spawnDelayedEffect(popSprite, centerX, centerY, 1, 1, false, overshoot, 6, 0, 0);
										pendingDrops--;
										playSound(14);
									} else if ((cells[cell] & 0x2000) != 0) {
										spawnDelayedEffect(effectSprites[21], centerX, centerY, 0, 1, true, overshoot, -1, 0, 0);
										spawnDelayedEffect(popSprite, centerX, centerY, 1, 1, false, overshoot, 6, 0, 0);
										playSound(13);
									} else if (cells[cell] == 29) {
										spawnDelayedEffect(effectSprites[44], centerX, centerY, 6, 1, true, overshoot, -1, 0, 1);
										spawnDelayedEffect(effectSprites[45], centerX, centerY, 1, 1, true, overshoot, -1, 400, 0);
									} else if ((cells[cell] & 0x40000) == 0) {
										spawnEffect(popSprite, centerX, centerY, 0, 1, true, overshoot, 7);
									}
								} else {
									spawnDelayedEffect(effectSprites[20], centerX, centerY, 0, 1, true, overshoot, -1, 0, 0);
									spawnDelayedEffect(popSprite, centerX, centerY, 1, 1, false, overshoot, 6, 0, 0);
									playSound(16);
									bombTriggered = true;
									// The achievement fires only on the exact step from 24 to 25,
									// so it is requested once per count.
									if (++bombCount == 25) {
										unlockAchievement(131072);
									}
								}
							}
							// The extra effects of special cells run here, and the cell is then
							// marked with 0x80000, a bit cleared for the whole board once the turn
							// finishes.
							if (cellSpecial[cell] != 0) {
								if ((cells[cell] & 0x40000) != 0) {
									if (cellDirections[cell] == 1) {
										spawnDelayedEffect(effectSprites[14], centerX, centerY, 0, 1, true, overshoot, -1, 0, 1);
										spawnDelayedEffect(effectSprites[15], centerX, centerY, 0, 1, false, overshoot, -1, 0, 0);
										spawnDelayedEffect(popSprite, centerX, centerY, 1, 1, false, overshoot, 6, 0, 0);
										cellDirections[cell] = 0;
										playSound(12);
									} else {
										cellDirections[cell] = 0;
									}
								} else if ((cells[cell] & 0x1000) != 0) {
									// bit 1: horizontal cut, bit 2: vertical cut
									if ((cellDirections[cell] & 1) != 0) {
										// The three frames on each side are skipped when the cell
										// sits on that board edge, at column 0 or 7 or at row 0 or
										// 7.
										if (column > 0) {
											spawnDelayedEffect(effectSprites[13], centerX, centerY, 3, 1, true, overshoot, -1, 320, 1);
											spawnDelayedEffect(effectSprites[13], centerX, centerY, 4, -1, true, overshoot, -1, 320, 1);
											spawnDelayedEffect(effectSprites[13], centerX, centerY, 5, -1, true, overshoot, -1, 320, 1);
										}
										if (column < 7) {
											spawnDelayedEffect(effectSprites[13], centerX, centerY, 0, 1, true, overshoot, -1, 320, 1);
											spawnDelayedEffect(effectSprites[13], centerX, centerY, 1, -1, true, overshoot, -1, 320, 1);
											spawnDelayedEffect(effectSprites[13], centerX, centerY, 2, -1, true, overshoot, -1, 320, 1);
										}
									}
									if ((cellDirections[cell] & 2) != 0) {
										if (row > 0) {
											spawnDelayedEffect(effectSprites[13], centerX, centerY, 6, 1, true, overshoot, -1, 320, 1);
											spawnDelayedEffect(effectSprites[13], centerX, centerY, 7, -1, true, overshoot, -1, 320, 1);
											spawnDelayedEffect(effectSprites[13], centerX, centerY, 8, -1, true, overshoot, -1, 320, 1);
										}
										if (row < 7) {
											spawnDelayedEffect(effectSprites[13], centerX, centerY, 9, 1, true, overshoot, -1, 320, 1);
											spawnDelayedEffect(effectSprites[13], centerX, centerY, 10, -1, true, overshoot, -1, 320, 1);
											spawnDelayedEffect(effectSprites[13], centerX, centerY, 11, -1, true, overshoot, -1, 320, 1);
										}
									}
									cellDirections[cell] = 0;
								} else if ((cells[cell] & 0x8000) != 0) {
									flyer.setSprite(effectSprites[17]);
									Animator animator = flyer;
									animator.x = centerX;
									animator.y = centerY;
									// The flyer's position is kept scaled by 256. Example: a
									// centre x of 150 is stored as 38400.
									flyerX = centerX << 8;
									flyerY = centerY << 8;
									flyerVelX = 512;
									flyerVelY = 0;
									flyer.setAnimation(0, 1);
									spawnDelayedEffect(popSprite, centerX, centerY, 1, 1, false, overshoot, 6, 0, 0);
									playSound(17);
								}
								if (kind < 6) {
									colorRemaining[kind]--;
								}
								cells[cell] |= 0x80000;
							}
						}
					}
				}
				for (int m = 0; m < matchCount; m++) {
					int start = matchStarts[m];
					// Any start timer at or below zero is normalised to exactly 0.
					if (cellClearTimers[start] <= 0) {
						cellClearTimers[start] = 0;
					}
				}
			}
		} while (resolvePhase == 1 && chainActive);
		// Stage 3 is reached one call after stage 2 found no running timer; cellClearing is wiped
		// once here before moving to stage 4.
		if (resolvePhase == 3) {
			resolvePhase++;
			for (int cell = 0; cell < 64; cell++) {
				cellClearing[cell] = 0;
			}
		}
		if (resolvePhase >= 3) {
			if (updateFalling()) {
				// While tiles still fall, the phase drops back to 2, so the next increment lands
				// on 3 again and the finish block below is skipped.
				resolvePhase = 2;
			}
			if (pendingDrops > 0) {
				pendingDrops = 0;
			}
		}
		// The board has settled: finish the turn
		if (resolvePhase >= 3 && (pendingAnims == 0 || chainActive)) {
			if (pauseRequested) {
				// The pause makes later calls return early while pauseTimer stays positive.
				pauseTimer = 10000;
				pauseRequested = false;
			}
			// turnBonus is reset to 0 during scoring and is not raised in this method; mode 1
			// skips the comboTotal update.
			int bonus = turnBonus;
			if (bonus > 0) {
				hudSprites[0].setPalette(1);
				if (gameMode != 1) {
					if (resetComboTotal) {
						comboTotal = bonus;
					} else {
						comboTotal = bonus + comboTotal;
					}
				}
				hudSprites[0].setPalette(0);
			}
			if (gameMode == 7) {
				// Mode 7 copies the score into recordedScore on every finished turn.
				recordedScore = score;
				if (score >= levelTargets[levelIndex + 1]) {
					levelComplete = true;
					resolvePhase = 0;
					if (pendingTimer > 0) {
						finishPending();
					}
					setGameState(6);
					showMessage(3, 300, 14, 13);
					return;
				}
			}
			for (int cell = 0; cell < 64; cell++) {
				cells[cell] &= ~0x80000;
			}
			int validMatches = matchCount;
			int goalHit = 0;
			// At most one goal advances per turn because goalHit latches at 1. Example: an entry
			// of 0x0203 needs a match of 4 in colour 3, and 0x01FF needs any match of 3.
			// longestMatch includes invalid matches.
			for (int m = 0; m < matchCount; m++) {
				if (matchDirections[m] != 0 && matchFlags[m] != 0) {
					// goal entries hold (length - 2) in the high byte and the color in the low byte, 255 for any color
					if (goalsEnabled && goalHit == 0 && matchLengths[m] == (goalSequence[goalIndex] >> 8) + 2
							&& (matchColors[m] == (goalSequence[goalIndex] & 0xff) || (goalSequence[goalIndex] & 0xff) == 255)) {
						goalIndex++;
						goalHit = 1;
					}
				} else {
					validMatches--;
				}
				longestMatch = longestMatch > matchLengths[m] ? longestMatch : matchLengths[m];
			}
			int maxLength = 0;
			int longest = 0;
			if (validMatches >= 1) {
				maxLength = 0;
				for (int m = 0; m < matchCount; m++) {
					if (matchLengths[m] > maxLength) {
						maxLength = matchLengths[m];
						longest = m;
					}
				}
				// The special tile comes from length 4 with one or two valid matches, or from any
				// length of 5 or more.
				if (maxLength == 4 && (validMatches == 1 || validMatches == 2) || maxLength >= 5) {
					// search outward from the middle of the match for a plain tile
					int offset = maxLength / 2;
					int step = -1;
					int specialCell;
					do {
						if (matchDirections[longest] == 2) {
							specialCell = matchStarts[longest] + offset;
						} else {
							specialCell = matchStarts[longest] + (offset << 3);
						}
						if (cells[specialCell] < 0 || cells[specialCell] >= 6) {
							specialCell = -1;
							offset += step;
							if (step < 0) {
								step = 1 - step;
							} else {
								step = -1 - step;
							}
						}
					} while (offset >= 0 && offset < maxLength && specialCell == -1);
					if (specialCell != -1) {
						int specialKind = 0;
						if (maxLength == 4) {
							specialKind = 2;
							comboMultiplier = comboMultiplier > 2 ? comboMultiplier : 2;
						}
						if (maxLength >= 5) {
							specialKind = 4;
							comboMultiplier = comboMultiplier > 3 ? comboMultiplier : 3;
						}
						// Length 4 gives kind 2 and length 5 or more gives kind 4; the tile is
						// made only when the match flag is 1 and tileMode is not 2.
						if (matchFlags[longest] == 1 && tileMode != 2) {
							createSpecialTile(specialCell, specialKind);
						}
					}
				}
			}
			// Several matches at once: turn a random plain tile of one of them into a special tile
			if (gameMode != 4 && validMatches > 1) {
				int startMatch;
				// The start match is drawn at random until one with a nonzero direction is found,
				// and the start offset is drawn within its length.
				do {
					int count = matchCount;
					int nextInt = random.nextInt();
					if (nextInt < 0) {
						nextInt = -nextInt;
					}
					startMatch = nextInt % count;
				} while (matchDirections[startMatch] == 0);
				int length = matchLengths[startMatch];
				int nextInt = random.nextInt();
				int offset;
				int startOffset = offset = (nextInt < 0 ? -nextInt : nextInt) % length;
				int match = startMatch;
				while (true) {
					int candidate;
					if (matchDirections[match] == 2) {
						candidate = matchStarts[match] + offset;
					} else {
						candidate = matchStarts[match] + (offset << 3);
					}
					int isPlain;
					if (cells[candidate] >= 0 && cells[candidate] < 6) {
						isPlain = 1;
					} else {
						isPlain = 0;
					}
					// The search walks cell by cell through the matches and wraps to match 0,
					// ending at the first plain cell or after a full lap back to the start.
					if (isPlain == 0) {
						offset++;
						if (offset >= matchLengths[match]) {
							offset = 0;
							match++;
							if (match >= matchCount) {
								match = 0;
							}
						}
						if (offset != startOffset || match != startMatch) {
							continue;
						}
					}
					if (isPlain != 0 && tileMode != 2) {
						// Two valid matches with none longer than 3 give kind 1; more than two
						// with none longer than 4 give kind 3; any other case makes nothing.
						if (validMatches == 2 && maxLength < 4) {
							comboMultiplier = comboMultiplier > 4 ? comboMultiplier : 4;
							createSpecialTile(candidate, 1);
							break;
						}
						if (validMatches > 2 && maxLength < 5) {
							comboMultiplier = comboMultiplier > 5 ? comboMultiplier : 5;
							createSpecialTile(candidate, 3);
						}
					}
					break;
				}
			}
			for (int cell = 0; cell < 64; cell++) {
				if (cellSpecial[cell] != 0) {
					// Cells still marked special become value 25 unless bit 0x800 is set, and the
					// marks are cleared either way.
					if ((cells[cell] & 0x800) == 0) {
						cells[cell] = 25;
					}
					cellSpecial[cell] = 0;
				}
			}
			if (itemsEnabled) {
				for (int item = 0; item < 5; item++) {
					if (itemStates[item] == 2) {
						itemStates[item] = 1;
						int itemCell = itemCells[item];
						// Items left in state 2 by the clearing stage become state 1 and are drawn
						// at their cell's current offset, divided back down by 256.
						int itemX = boardX + (cellOffsetX[itemCell] >> 8);
						int itemY = boardY + (cellOffsetY[itemCell] >> 8);
						showItem(itemGraphic, itemCell, itemX, itemY, true);
					}
				}
			}
			if (swapLocksPending) {
				swapLocksPending = false;
				if (swapMode == 1) {
					for (int cell = 0; cell < 64; cell++) {
						int wasLocked;
						if (cellLocks[cell] > 0) {
							wasLocked = 1;
						} else {
							wasLocked = 0;
						}
						// Locks are replaced from nextCellLocks, which is then zeroed; the
						// animation resets only where locked status flips. Example: a lock of 2
						// followed by 1 stays locked, so no reset.
						cellLocks[cell] = nextCellLocks[cell];
						if (wasLocked == 0 && cellLocks[cell] != 0 || wasLocked != 0 && cellLocks[cell] == 0) {
							cellAnimFrames[cell] = -1;
						}
						nextCellLocks[cell] = 0;
					}
				}
			}
			// The base points per tile go back to 10 for the next turn.
			pointsPerTile = 10;
			clearedCount = 0;
			if (bonusMode) {
				// Chain mode starts only when nothing cleared, at least 500 ms have passed since
				// the last move and pendingCount is at most 1; when chain mode is already active,
				// state 46 follows instead.
				if (!clearedAny && GameCanvasBase.currentTime - lastMoveTime >= 500 && pendingCount <= 1) {
					if (!chainActive) {
						startChainMode();
						chainActive = true;
						chainStartTime = GameCanvasBase.currentTime;
						chainTimer = GameCanvasBase.currentTime;
					} else {
						setGameState(46);
					}
					resolvePhase = 0;
				} else {
					if (!chainActive) {
						// endReason 9 is set only when no reason was recorded, marked by -1.
						if (endReason == -1) {
							endReason = 9;
						}
						setGameState(50);
					} else {
						startChainMode();
					}
					resolvePhase = 0;
				}
			} else {
				// Outside bonus mode the turn always ends: the special flag resets, the phase
				// returns to 0 and gameState becomes 4 before endTurn is called.
				specialCreated = false;
				resolvePhase = 0;
				gameState = 4;
				endTurn();
			}
		}
		markDirty(768);
	}
}
