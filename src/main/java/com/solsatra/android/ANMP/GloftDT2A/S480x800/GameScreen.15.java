/*
 * Runs the game as a state machine: decompressSegment branches on gameState and hands a
 * segmentIndex phase to the handler for that screen. State 2, the 8x8 board game, does all of its
 * work inline. Segment 0 prepares the board on entry: it restores backed-up map data, looks up the
 * tutorial step and starts music. Segment 1 is the per-frame update: timers, actors, effects and a
 * second switch on nextState for the board's sub-states. Segments 2 to 5 draw, save and release,
 * reload, and reset timers. All state lives in static fields shared by every handler, so phases
 * must run in order: entry setup before frame updates.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

/**
 * Extends GameCanvasBase, whose static frameTime, pressedKey, effect lists, history arrays and
 * frame helpers are used directly throughout the update below.
 */
public final class GameScreen extends GameCanvasBase {

	private static SpriteSheet backgroundSprite;
	private static SpriteSheet fontSprite;
	private static SpriteSheet interfaceSprite;
	private static boolean menuLoaded;
	private static int menuSelection;
	private static int menuScroll;
	private static long startTimeMillis;
	private static long lastTimeMillis;
	private static int menuItemCount;
	private static Image boardImage;
	private static Graphics canvasGraphics;
	private static Graphics graphics;
	private static int creditsScroll;
	private static int creditsHeight;
	private static int creditsSpeed;
	private static String popUpText;
	private static int popUpType;
	private static boolean popUpVisible;
	private static int optionsCursor;
	private static int shopItemCursor;
	private static boolean buddyCharacterMoved;
	private static int currentMusicTrack;
	/**
	 * Number of valid entries at the front of queue; on the board sub-state 0 the first one is
	 * popped into queueHead and the game switches to state 21.
	 */
	private static int queueSize;
	private static int queueHead;
	private static int dropCount;
	/**
	 * Rows indexed by unitSlots[0][14]; columns 1 and 2 give the point the bonus actor steers
	 * toward.
	 */
	private static short[][] pathPoints;
	private static short[][] unitSlots;
	/**
	 * Counts copied back into mapCellCount and mapObjectCount when the board is re-entered from
	 * game state 6.
	 */
	private static int savedMapCellCount;
	private static int savedMapObjectCount;
	private static int mapCellCount;
	private static int mapObjectCount;
	private static short autoPlayStage;
	/**
	 * Each row i up to levelGridCount: column 0 indexes tutorialDone, column 1 is matched against
	 * currentLevel, and columns from 2 on index levelFlags, one per tutorial step counted by
	 * focusedCell.
	 */
	private static short[][] levelGrid;
	/**
	 * Per tutorial step: [0] is the step kind (0 waits for a touch release, 1 requires a tap, 2
	 * requires a hold), and [1], [2] are the column and row the step accepts.
	 */
	private static short[][] levelFlags;
	/**
	 * Per entry, slot 2 is an animated marker that is created on demand and loops sequence 5 once
	 * its sequence 4 intro has finished.
	 */
	private static SoundManager[][] cellGrid2;
	private static int stageIndex;
	private static int currentLevel;
	private static int resultPage;
	private static SoundManager[] activeActors;
	/**
	 * Countdowns for queued boss attacks; -1 means idle, and crossing below zero starts sequence 2
	 * or 3 on highlightSprite.
	 */
	private static int attackDelayA;
	private static int attackDelayB;
	/**
	 * Walking direction of highlightSprite, +1 or -1; it sets the sign of the horizontal speed and
	 * chooses loop 5 or 4.
	 */
	private static int bossDirection;
	private static int bossX;
	private static SoundManager cursorSprite2;
	private static SoundManager groupSprite;
	/**
	 * Bonus actor position in fixed point with 8 fraction bits; the drawn offset is the value
	 * shifted right by 8.
	 */
	private static int bonusX;
	private static int bonusY;
	/**
	 * Last per-axis velocity of the bonus actor, each component at most 128 in size.
	 */
	private static int pSpd;
	private static int pAng;
	private static int actorCount;
	private static int frameTimer;
	private static int activeGroup;
	private static int swipeMode;
	private static int sessionTime;
	private static int cursorCol;
	private static int cursorRow3;
	private static int dragStartCol;
	private static int dragStartRow;
	private static boolean isDragging;
	private static boolean dragMoved;
	private static int nextGemType;
	private static boolean swapActive;
	private static int moveDirection;
	private static boolean gameOver;
	private static int hitTargetA;
	private static int hitTargetB;
	private static int hitCharge;
	private static int boardX;
	private static int boardY;
	private static int nextState;
	private static int prevSceneState;
	private static int returnState;
	/**
	 * General sub-state counter: idle time before a hint in sub-state 0, frame counts in others,
	 * reset whenever the sub-state changes.
	 */
	private static int stateTimer;
	private static int swapAction;
	private static int gameType;
	private static int cursorTileType;
	private static int cellIndex;
	private static int targetIndex;
	private static int comboCount;
	private static int currentScore;
	private static int frameDivA;
	private static int frameDivB;
	private static int turnLimit;
	private static int energyA;
	private static boolean timedMode;
	private static int elapsedA;
	private static int maxEnergy;
	/**
	 * Board sub-states 0, 1, 47, 48 and 49 end a timed game when this reaches 0. The countdown
	 * below lowers it and never lets it go under 0.
	 */
	private static int elapsedTicks3;
	private static int cursorX;
	private static byte[] puzzleSolved;
	private static boolean chainStarted;
	/**
	 * Kept with the other counters in each undo snapshot.
	 */
	private static int doubleCount;
	private static int extraCount;
	private static int lastDeltaA;
	/**
	 * Set to 15 when a rotation produces a match, before switching to sub-state 4.
	 */
	private static int matchDelay;
	/**
	 * Position of the latest undo snapshot; historyLimit is set equal to it after each new
	 * snapshot.
	 */
	private static int historyIndex;
	private static int historyLimit;
	/**
	 * Request to push an undo snapshot on the next frame in sub-state 0; rotations set it in
	 * gameType 4.
	 */
	private static boolean levelCleared;
	private static int cursorCol2;
	private static int cursorRow4;
	private static int touchX;
	private static int touchY;
	/**
	 * Touch phase read by the board: 0 while held, 2 on release.
	 */
	private static int touchState;
	private static int holdReset;
	private static int holdStart;
	private static int holdTicks;
	private static boolean musicOn;
	private static int keysHeld;
	private static int keysPressed;
	private static int lastSavedScore;
	private static SpriteSheet[] sprites;
	private static int prevGameState;
	private static int gameState;
	private static int loadingStep;
	private static short[][][] animationData = null;
	private static boolean resourcesLoaded = false;
	private static int[] layoutValues;
	private static int layoutCount;
	private static boolean[] optionFlags;
	private static int shownTutorialStep;
	private static int menuState;
	private static int menuTimer;
	private static int[] menuItemX;
	private static int[] menuItemY;
	private static int[] menuItemWidth;
	private static int[] menuItemHeight;
	private static int[] menuItemIds;
	private static int[] menuItemFlags;
	private static int[] buttonX;
	private static int[] buttonY;
	private static int[] buttonWidth;
	private static int[] buttonHeight;
	private static int[] buttonIds;
	private static int[] buttonStates;
	private static int creditsLine;
	private static int creditsLineCount;
	private static int shopPage;
	private static int shopPageCount;
	private static int shopItemCount;
	private static int storeListScroll;
	private static int storeListCursor;
	private static int optionsCount;
	private static int[] shopPrices;
	private static int[][] shopItems;
	/**
	 * FIFO of pending values; empty slots hold -1 after a pop.
	 */
	private static int[] queue;
	private static boolean hasContinue;
	private static int cursorY;
	private static int cooldownFrames;
	private static boolean mapChanged;
	/**
	 * Live map tables of 225 and 128 rows of 21 ints, overwritten from the saved copies when
	 * returning from game state 6.
	 */
	private static int[][] mapCells;
	private static int[][] mapObjects;
	private static int mapSelection;
	private static int[] mapHeader;
	private static byte[] mapFlags;
	private static int[][] savedMapCells;
	private static int[][] savedMapObjects;
	private static int savedMapSelection;
	private static int[] savedMapHeader;
	private static byte[] savedMapFlags;
	private static boolean autoPlay;
	private static int targetScore;
	private static byte[] tutorialDone;
	private static int levelGridCount;
	private static int[] colOffsets2;
	private static int[] rowOffsets;
	private static int gridCols;
	private static int gridRows;
	/**
	 * Tile value for each board cell, indexed col + (row << 3). The low byte is compared against
	 * tile kinds such as 22, 23, 25 and 26, and bit 0x10000 triggers a gem pick from fallbackGems.
	 */
	private static int[] cellFlags3;
	private static int[] tileMarksBackup;
	private static int[] cellTimers;
	private static int[] cellMarkB;
	/**
	 * Nonzero marks a cell that taps ignore and that stops moving actors entering it.
	 */
	private static byte[] cellBlocked;
	/**
	 * Low six bits give the cell's group id; bit 6 is a temporary mark for cells of the rotated
	 * cycle that form a match.
	 */
	private static byte[] cellGroups;
	/**
	 * Linked rotation cycle: each entry holds the next (or previous) cell index, and -1 ends an
	 * open chain.
	 */
	private static byte[] cycleNext;
	private static byte[] cyclePrev;
	/**
	 * Per group: the low six bits are a counter cleared and set to 1 on selection, 0x200 blocks
	 * selection, and 0x80 or 0x100 sends the selection to sub-state 49.
	 */
	private static int[] groupFlags;
	private static int[] cellCharges;
	private static SoundManager highlightSprite;
	private static SoundManager bonusActor;
	/**
	 * Per-actor start delays; an actor is only advanced once its delay has run out, with the
	 * overshoot applied as time.
	 */
	private static int[] actorDelays;
	private static int hintRow;
	private static int focusedCell;
	private static SoundManager cursorSprite3;
	private static SoundManager[] effectSprites;
	private static boolean backRequested;
	private static boolean canBackOut;
	private static boolean groupHighlight;
	private static boolean showingResults;
	private static int[] moveMarks;
	/**
	 * Cell positions compared against 60-pixel steps to tell whether a rotating cell has come to
	 * rest.
	 */
	private static int[] cellX;
	private static int[] cellY;
	/**
	 * Cell positions in fixed point with 8 fraction bits, set from the column and row offsets
	 * shifted left by 8.
	 */
	private static int[] posX3;
	private static int[] posY3;
	private static int[] cellTurnNums;
	private static int bonusTimeLeft;
	private static boolean bonusActive;
	private static boolean isAiMode;
	private static boolean skipBonus;
	private static boolean animatingMatch;
	private static boolean autoPlayFinished;
	private static int cycleLength;
	private static int cycleOffset;
	private static boolean anyMatch;
	private static int animCount;
	/**
	 * Five bits per cell, one per possible move kind, from which the idle hint picks one at
	 * random.
	 */
	private static int[] moveFlags;
	private static boolean boardReady;
	private static int availableMoves;
	private static int hintTimer;
	private static boolean hitHorizontal;
	private static boolean hitVertical;
	private static boolean hintsEnabled;
	/**
	 * Floating entries: entryTimers is the remaining lifetime, entryRows a start delay,
	 * entryX/entryY the position and entryW/entryH the step added each frame.
	 */
	private static int[] entryTimers;
	private static int[] entryRows;
	private static int[] entryX;
	private static int[] entryY;
	private static int[] entryW;
	private static int[] entryH;
	/**
	 * Selects the sequence replayed on each of the four effect sprites when a rotation ends: 7 for
	 * flags 0, 1 and 3, and 9 for 2 and 4.
	 */
	private static int[] effectFlags;
	private static boolean actionLocked;
	private static int animLock;
	private static int lastKillScore;
	private static int tutorialMode;
	private static int saveSlot;

	/**
	 * Runs one phase, segmentIndex, of the screen chosen by gameState. States other than 1 and 2
	 * forward the index unchanged to their own handler. An exception thrown inside any phase ends
	 * that call without reaching the caller.
	 */
	private void decompressSegment(int segmentIndex) {
		try {
			switch (gameState) {
			case 1:
				// Segment 0 of state 1 only sets the shared text encoding; segment 1 leaves for
				// state 3 at once.
				if (segmentIndex == 0) {
					GameCanvasBase.encoding = "UTF-8";
				}

				if (segmentIndex == 1) {
					setGameState(3);
				}
				break;

			case 2:
				if (segmentIndex == 0) {
					// Entering the board: touch coordinates are set to -1 so a touch held from the
					// previous screen is not read as a board tap.
					setupState(4);

					touchY = -1;
					touchX = -1;
					// Coming back from game state 6 restores the map tables, counts, selection,
					// header and 40 flags from the copies made before it, undoing whatever that
					// state changed.
					if (prevGameState == 6) {
						// restore the map data backed up before state 6
						for (int i = 0; i < 225; i++)
							for (int j = 0; j < 21; j++)
								mapCells[i][j] = savedMapCells[i][j];

						for (int i = 0; i < 128; i++)
							for (int j = 0; j < 21; j++)
								mapObjects[i][j] = savedMapObjects[i][j];

						mapCellCount = savedMapCellCount;
						mapObjectCount = savedMapObjectCount;
						mapSelection = savedMapSelection;

						// The loop body always writes index 0, so exactly one header value is
						// restored.
						for (int i = 0; i < 1; i++) mapHeader[0] = savedMapHeader[0];

						for (int i = 0; i < 40; i++) mapFlags[i] = savedMapFlags[i];

						// The tutorial is closed once if the map was changed while away; the flag
						// is cleared first so this happens only once.
						if (mapChanged) {
							mapChanged = false;
							closeTutorial();
						}
					}

					if (prevGameState == 7) {
						hintRow = -1;
						hasContinue = false;
					}

					if (prevGameState == 7) stopMusic();
					// Making prevSceneState equal to nextState means the first frame does not see
					// a scene change; the pause button is set to enabled explicitly just after.
					prevSceneState = nextState;
					setButtonState(65536, 4, false);
					initBoard();

					// On a fresh start from the menu (state 7) outside autoPlay, the first
					// levelGrid row for currentLevel is found. If tutorials are on, no step is
					// active and the tutorial has not been done, it is either marked done and
					// saved (reverseOrder) or started at step 0 through hintRow and focusedCell.
					// The loop stops at the first matching row even when nothing is started.
					if (!autoPlay && prevGameState == 7) {
						// look up the tutorial entry of the current level
						for (int i = 0; i <= levelGridCount; i++) {
							if (levelGrid[i][1] == currentLevel) {
								if (tutorialMode != 0 && focusedCell == -1) {
									if (tutorialDone[levelGrid[i][0]] == 0) {
										if (reverseOrder) {
											tutorialDone[levelGrid[i][0]] = 1;
											saveProgress(true);
											break;
										} else {
											hintRow = i;
											if (prevGameState != 6) focusedCell = 0;
										}
									}
								}

								break;
							}
						}
					}

					GameCanvasBase.startFrame();

					// Music restarts only when not returning from state 21 and the board sub-state
					// is not one of the listed dialog or transition states. The track is
					// stageIndex % 7 + 1, so stageIndex 9 plays track 3.
					if (prevGameState != 21
							&& nextState != 53
							&& nextState != 19
							&& nextState != 20
							&& nextState != 51
							&& nextState != 7
							&& nextState != 46
							&& nextState != 8
							&& nextState != 52
							&& nextState != 9
							&& nextState != 21) {
						playMusic(stageIndex % 7 + 1, true);
					}

				}

				// Per-frame update; everything below is time-based on GameCanvasBase.frameTime.
				if (segmentIndex == 1) {
					beginUpdate();

					readKeys();

					// A back request queued between frames is handled once and then cleared.
					if (backRequested) {
						handleBack(false);
						backRequested = false;
					}

					frameTimer += GameCanvasBase.frameTime;

					// The bonus countdown is frozen while the bonus actor is shown with a sequence
					// other than 5, and bonusActive stays true. Otherwise it drains by frame time.
					// skipBonus zeroes it and drops the actor's frames. Reaching zero calls
					// endBonus once, because the timer stays at 0 and fails the > 0 test
					// afterwards.
					if (bonusTimeLeft > 0 && gameState != 6) {
						if (bonusActor.sequenceId != 5 && bonusActor.frameSet != null) {
							bonusActive = true;
						} else {
							bonusTimeLeft -= GameCanvasBase.frameTime;

							if (skipBonus) {
								bonusTimeLeft = 0;
								bonusActor.setFrameSet(null);
							}

							if (bonusTimeLeft <= 0) {
								bonusTimeLeft = 0;
								bonusActive = false;
								endBonus();
							}
						}
					}

					// floating entries wait for their delay, then move
					for (int i = 0; i < 64; i++) {
						// An entry first waits out its delay in entryRows, then spends its
						// remaining lifetime moving by (entryW, entryH) each frame.
						if (entryTimers[i] > 0) {
							if (entryRows[i] > 0) {
								entryRows[i] -= GameCanvasBase.frameTime;
							} else {
								entryTimers[i] -= GameCanvasBase.frameTime;
								entryX[i] += entryW[i];
								entryY[i] += entryH[i];
							}
						}
					}

					// In autoPlay the score is checked only when it changes. 9000 or more finishes
					// the run. From 6000 to 8999, items 12 and 11 are added again on every score
					// change.
					if (autoPlay && lastKillScore != currentScore) {
						lastKillScore = currentScore;

						if (currentScore >= 9000) {
							autoPlayStage = 1;

							autoPlayFinished = true;
						} else if (currentScore >= 6000) {
							addItems(12, 5);
							addItems(11, 10);
						}
					}

					// After a bonus ends in AI mode, cell timers are restored from cellMarkB and
					// the board is refreshed, but only in sub-state 0 or 1.
					if (bonusTimeLeft <= 0 && isAiMode && (nextState == 0 || nextState == 1)) {
						for (int i = 0; i < 64; i++)
							cellTimers[i] = cellMarkB[i];

						refreshBoard(true);

						stateTimer = 0;

						isAiMode = false;
					}

					if (hintTimer > 0) {
						hintTimer -= GameCanvasBase.frameTime;
						if (hintTimer <= 0) clearHint();
					}

					for (int i = 0; i < actorCount; i++) {
						// An actor waiting on a delay is not advanced; when the delay runs below
						// zero the overshoot is advanced at once. For example, delay 10 with
						// frameTime 25 leaves -15, so the actor advances 15.
						if (actorDelays[i] <= 0) {
							activeActors[i].advance(GameCanvasBase.frameTime);

							// Actors using sprites[13] travel across the board. Their cell is
							// (offset - board origin) / 60, and they stop (play(-1, -1)) on
							// entering a blocked cell.
							if (activeActors[i].frameSet == sprites[13]) {
								int x = (activeActors[i].offsetX - boardX) / 60;
								int y = (activeActors[i].offsetY - boardY) / 60;

								if (x >= 0 && x < 8 && y >= 0 && y < 8 && cellBlocked[x + (y << 3)] != 0) {
									activeActors[i].play(-1, -1);
								}

								// Sequence groups give the direction: 0-2 right, 3-5 left, 6-8 up,
								// 9-11 down. Each frame moves frameTime*120 >> 8 pixels, so
								// frameTime 64 moves 30. Each stops once within about half a cell
								// of its board edge.
								switch (activeActors[i].sequenceId) {
								case 0:
								case 1:
								case 2:
									if (activeActors[i].offsetX + 15 > boardX + colOffsets2[7] - 30) {
										activeActors[i].play(-1, -1);
									}

									activeActors[i].offsetX = activeActors[i].offsetX + (GameCanvasBase.frameTime * 120 >> 8);
									break;

								case 3:
								case 4:
								case 5:
									if (activeActors[i].offsetX - 15 < boardX + 90) {
										activeActors[i].play(-1, -1);
									}

									activeActors[i].offsetX = activeActors[i].offsetX - (GameCanvasBase.frameTime * 120 >> 8);
									break;

								case 6:
								case 7:
								case 8:
									if (activeActors[i].offsetY - 15 < boardY + 100) {
										activeActors[i].play(-1, -1);
									}

									activeActors[i].offsetY = activeActors[i].offsetY - (GameCanvasBase.frameTime * 120 >> 8);
									break;

								case 9:
								case 10:
								case 11:
									if (activeActors[i].offsetY + 15 > boardY + rowOffsets[7]) {
										activeActors[i].play(-1, -1);
									}

									activeActors[i].offsetY = activeActors[i].offsetY + (GameCanvasBase.frameTime * 120 >> 8);
									break;
								}
							}
						} else {
							actorDelays[i] = actorDelays[i] - GameCanvasBase.frameTime;

							if (actorDelays[i] < 0) {
								activeActors[i].advance(-actorDelays[i]);
							}
						}

						if (activeActors[i].frameSet == sprites[13]) {
							// When a travelling actor's direction sequence finishes, it is
							// restarted and a new cell of kind 13, 14, 15 or 16 (right, left, up,
							// down) is spawned at its current position.
							if (activeActors[i].isFinished()) {
								int dir = activeActors[i].sequenceId;

								switch (dir) {
								case 0:
									activeActors[i].play(-1, -1);

									activeActors[i].play(dir, 1);

									addCell(sprites[13], activeActors[i].offsetX, activeActors[i].offsetY, 13, 1, false, 0, -1, 0, 0);
									break;

								case 3:
									activeActors[i].play(-1, -1);

									activeActors[i].play(dir, 1);

									addCell(sprites[13], activeActors[i].offsetX, activeActors[i].offsetY, 14, 1, false, 0, -1, 0, 0);
									break;

								case 6:
									activeActors[i].play(-1, -1);

									activeActors[i].play(dir, 1);

									addCell(sprites[13], activeActors[i].offsetX, activeActors[i].offsetY, 15, 1, false, 0, -1, 0, 0);
									break;

								case 9:
									activeActors[i].play(-1, -1);

									activeActors[i].play(dir, 1);

									addCell(sprites[13], activeActors[i].offsetX, activeActors[i].offsetY, 16, 1, false, 0, -1, 0, 0);
									break;
								}
							}
						} else if (activeActors[i].frameSet == sprites[21]) {
							// Actors on sprites[21] switch to sprites[22] sequence 1 once their
							// sequence 0 finishes.
							if (activeActors[i].isFinished() && activeActors[i].sequenceId == 0) {
								activeActors[i].setFrameSet(sprites[22]);
								activeActors[i].play(1, 1);
							}

						}
					}

					if (highlightSprite.frameSet != null) {
						highlightSprite.advance(GameCanvasBase.frameTime);

						// After the boss's sequence 0 or 2 ends it loops a walk sequence facing
						// bossDirection (5 for +1, 4 for -1); ending sequence 3 removes its
						// frames.
						if (highlightSprite.isFinished()) {
							switch (highlightSprite.sequenceId) {
							case 0:

								if (bossDirection > 0) {
									highlightSprite.play(5, -1);
								} else {
									highlightSprite.play(4, -1);
								}

								break;

							case 2:
								if (bossDirection > 0) {
									highlightSprite.play(5, -1);
								} else {
									highlightSprite.play(4, -1);
								}
								break;

							case 3:
								highlightSprite.setFrameSet(null);
								break;
							}
						}
					}

					if (highlightSprite.frameSet != null) {
						switch (highlightSprite.sequenceId) {
						case 0:
						case 3:
						case 4:
						case 5:
							// Speed is 64 * frameTime >> 8 pixels in bossDirection, so frameTime
							// 40 moves 10. Past either edge, boardX + 30 or boardX + 450, the boss
							// is clamped to the edge and direction and walk loop are reversed.
							bossX += ((bossDirection << 6) * GameCanvasBase.frameTime) >> 8;

							// bounce between the board edges
							if (bossX < boardX + 30) {
								bossX += boardX + 30 - bossX;

								bossDirection = 1;

								if (highlightSprite.sequenceId == 4) {
									highlightSprite.play(5, -1);
								}
							}

							if (bossX > boardX + 420 + 30) {
								bossX += (boardX + 420 + 30) - bossX;

								bossDirection = -1;

								if (highlightSprite.sequenceId == 5) {
									highlightSprite.play(4, -1);
								}
							}

							highlightSprite.offsetX = bossX;
							highlightSprite.offsetY = boardY + 256;
							break;
						}
					}

					// When the countdown crosses zero, the attack sequence starts at the boss
					// position and is advanced by 1 - delay to make up the overshoot (delay -12
					// advances 13). The countdown is then parked at -1.
					if (attackDelayA >= 0) {
						attackDelayA -= GameCanvasBase.frameTime;

						if (attackDelayA < 0) {
							highlightSprite.setFrameSet(sprites[19]);
							highlightSprite.play(2, 1);

							highlightSprite.offsetX = bossX;
							highlightSprite.offsetY = boardY + 256;

							highlightSprite.advance(1 - attackDelayA);
							attackDelayA = -1;
						}
					}

					if (attackDelayB >= 0) {
						attackDelayB -= GameCanvasBase.frameTime;

						if (attackDelayB < 0) {
							highlightSprite.setFrameSet(sprites[19]);
							highlightSprite.play(3, 1);
							highlightSprite.advance(1 - attackDelayB);
							attackDelayB = -1;
						}
					}

					cursorSprite2.advance(GameCanvasBase.frameTime);

					// move the bonus actor towards its target point, at most 128 units per axis
					if (bonusActor.frameSet != null && bonusActor.sequenceId != 0) {
						int dx = pathPoints[unitSlots[0][14]][1] - (bonusX >> 8);
						int dy = pathPoints[unitSlots[0][14]][2] - (bonusY >> 8);
						int d = (dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy) ? (dx < 0 ? -dx : dx) : (dy < 0 ? -dy : dy);

						if (d > 128) {
							dx = (dx << 7) / d;
							dy = (dy << 7) / d;
						}

						pSpd = dx;
						pAng = dy;

						bonusX += pSpd * GameCanvasBase.frameTime;
						bonusY += pAng * GameCanvasBase.frameTime;

						bonusActor.offsetX = bonusX >> 8;
						bonusActor.offsetY = bonusY >> 8;
					}

					bonusActor.advance(GameCanvasBase.frameTime);

					cursorSprite3.advance(GameCanvasBase.frameTime);

					for (int i = 0; i < 4; i++) {
						// Effect sprites at sequence -1 are idle and are not advanced.
						if (effectSprites[i].sequenceId != -1) effectSprites[i].advance(GameCanvasBase.frameTime);
					}

					if (groupSprite.frameSet != null) {
						groupSprite.advance(GameCanvasBase.frameTime);

						// When the group animation ends, the active group's counter bits are
						// cleared. If a highlight is pending and the group has bit 0x80, bit
						// 0x80000 is removed from all its cells.
						if (groupSprite.isFinished()) {
							groupFlags[activeGroup] &= ~0x3F;

							if (groupHighlight && (groupFlags[activeGroup] & 0x80) != 0) {
								for (int i = 0; i < 64; i++) {
									if (cellGroups[i] == activeGroup) {
										cellFlags3[i] &= ~0x80000;
									}
								}

								groupHighlight = false;
							}
						}
					}

					int c = 0;

					// Finished effects are nulled and counted. Running effects are frozen while
					// the sub-state is between 37 and 41.
					for (int i = 0; i < effectsUsed; i++) {
						if (activeEffects[i].isFinished()) {
							activeEffects[i] = null;

							c++;
						} else if (nextState < 37 || nextState > 41) {
							activeEffects[i].advance(GameCanvasBase.frameTime);
						}
					}

					// compact the effect list after removing finished effects
					if (c > 0) {
						int j = 0;

						for (int i = 0; i < effectsUsed; i++) {
							if (activeEffects[i] == null) {
								if (j <= i) j = i + 1;

								while (j < effectsUsed && activeEffects[j] == null) {
									j++;
								}

								if (j == effectsUsed) break;

								activeEffects[i] = activeEffects[j];
								activeEffects[j] = null;
							}
						}

						effectsUsed -= c;
					}

					if (showingResults) {
						updateResults();

						// In gameType 0, each frame the results run, counters above 1 count down
						// and stop at 1. Only a counter already at 0 keeps gameOver false.
						if (gameType == 0) {
							gameOver = true;

							for (int i = 0; i < 5; i++) {
								if (cellTurnNums[i] > 1) cellTurnNums[i]--;

								if (cellTurnNums[i] == 0) gameOver = false;
							}
						}

						// A tap in the given rectangle during a cutscene shows dialog 50 and jumps
						// the current and saved score to targetScore.
						if (cutsceneActive && isTapInside(24, 96, 120, 80, false)) {
							showDialog(50);

							currentScore = targetScore;
							lastSavedScore = targetScore;
						}
					}

					for (int i = 0; i < getEntryCount(); i++) {
						if (cellGrid2[i][2].frameSet == null) {
							// A marker is placed at the centre of its cell (index * 60 + board
							// origin + 30, so column 2 is boardX + 150), shifted 221 pixels right,
							// and plays sequence 4 once.
							int x = getEntryField(i, 2) * 60 + boardX + 30;
							int y = getEntryField(i, 3) * 60 + boardY + 30;

							cellGrid2[i][2].setFrameSet(sprites[28]);
							cellGrid2[i][2].play(4, 1);
							cellGrid2[i][2].offsetX = x + 221;
							cellGrid2[i][2].offsetY = y;
						}

						if (cellGrid2[i][2].frameSet != null) {
							cellGrid2[i][2].advance(GameCanvasBase.frameTime);

							if (cellGrid2[i][2].isFinished() && cellGrid2[i][2].sequenceId == 4) {
								cellGrid2[i][2].play(5, -1);
							}
						}
					}
					
					// Counts down one per frame and rests at -1.
					if (cooldownFrames >= 0) cooldownFrames--;

					processKeys();

					// Breaking out of this label skips the energy countdown and the tutorial
					// button update below. Modal sub-states 6, 7, 15, 16, 19 and 21 use it.
					stateUpdate: {
						// Key 65536 opens the pause menu and marks the pause button, except during
						// transition sub-state 53.
						if (pressedKey == 65536 && nextState != 53) {
							setButtonState(65536, 4, true);
							openPauseMenu();
						} else {
							if (hintRow >= 0) shownTutorialStep = focusedCell;

							// A queued value is only taken while the board is idle and no tutorial
							// is shown. For example, queue [4, 7, -1] with size 2 gives head 4,
							// queue [7, -1, -1] and size 1.
							if (hintRow < 0 && nextState == 0 && queueSize > 0) {
								queueHead = queue[0];

								for (int i = 0; i < queueSize - 1; i++)
									queue[i] = queue[i + 1];

								queue[queueSize - 1] = -1;
								queueSize -= 1;

								setGameState(21);
							}

							// The pause button state is refreshed only when the sub-state changes,
							// using canPause.
							if (prevSceneState != nextState) {
								prevSceneState = nextState;

								if (!canPause()) {
									setButtonState(65536, 4, true);
								} else {
									setButtonState(65536, 4, false);
								}
							}

							if (hintRow >= 0) {
								if (pressedKey == 69) closeTutorial();
							}

							switch (nextState)
							{
							// Idle sub-state. With a tutorial active, once is false and taps and
							// holds are accepted only on the column and row of the current step. A
							// step of kind 0 advances on touch release.
							case 0: {
								boolean once = true;
								if (hintRow >= 0) {
									once = false;

									if (touchState == 2) {
										if (levelFlags[levelGrid[hintRow][focusedCell + 2]][0] == 0) {
											playSound(19);

											advanceTutorial();
										}
									}
								}

								cellIndex = -1;
								moveDirection = 0;

								// record the board for undo
								if (levelCleared) {
									historyIndex++;

									for (int i = 0; i < 64; i++) {
										historyGrid[historyIndex][i] = cellFlags3[i];
									}

									historyMeta[historyIndex][0] = moveCount;
									historyMeta[historyIndex][1] = matchCount;
									historyMeta[historyIndex][2] = chainCount;
									historyMeta[historyIndex][3] = removedCount;
									historyMeta[historyIndex][4] = battleCount;
									historyMeta[historyIndex][5] = bestLevel;
									historyMeta[historyIndex][6] = maxCombo;
									historyMeta[historyIndex][7] = fourCount;
									historyMeta[historyIndex][8] = fiveCount;
									historyMeta[historyIndex][9] = doubleCount;
									historyMeta[historyIndex][10] = combo;
									historyMeta[historyIndex][11] = extraCount;
									historyMeta[historyIndex][12] = cursorCol2;
									historyMeta[historyIndex][13] = cursorRow4;

									for (int i = 0; i < 6; i++)
									{
										historyMeta[historyIndex][i + 14] = menuOrder[i];
										historyMeta[historyIndex][i + 20] = listScores[i];
									}

									historyLimit = historyIndex;

									levelCleared = false;

									renderBoard(canvasGraphics);

									// the puzzle is solved when only tiles 25 and 26 are left
									boolean drop = true;
									for (int i = 0; i < 64; i++) {
										if (cellFlags3[i] != 25 && cellFlags3[i] != 26) {
											drop = false;
											break;
										}
									}

									if (drop) {
										gameOver = true;

										showMessage(3, 300, 14, 13);

										puzzleSolved[saveSlot] = 1;
									}
								}

								// Game over stops the music with a jingle if music is on, clears
								// any hint, shows dialog 6 and leaves the sub-state for this
								// frame.
								if (gameOver) {
									if (musicOn) {
										stopMusic();
										playSound(9);
									}

									stateTimer = 0;

									if (hintTimer > 0) clearHint();

									showDialog(6);

									showMessage(3, 300, 14, 13);

									if (gameType == 4)
									{
										renderBoard(canvasGraphics);
									}

									break;
								}

								if (!boardReady) {
									prepareBoard();
								}

								// Outside gameType 4, a prepared board with no available moves, or
								// sessionTime above 1800000, shows dialog 17 and ends the frame's
								// idle handling.
								if (gameType != 4 && boardReady && (availableMoves == 0 || sessionTime > 1800000) && !gameOver) {
									showDialog(17);

									stateTimer = 0;
									break;
								}

								boolean keyFlag;

								if ((keysHeld & 0x80000) != 0) keyFlag = true;
								else keyFlag = false;

								// Toggling the 0x80000 key clears all move marks. While it is
								// held, input is ignored and the cursor is reset every frame.
								if (actionLocked != keyFlag) {
									actionLocked = keyFlag;

									for (int i = 0; i < 64; i++)
										moveMarks[i] = -1;
								}

								if (actionLocked) {
									keyHistoryPos = 0;
									idleTimer = 0;
									resetCursor();
									break;
								}

								updateTouch();

								// holding the cursor cell selects its group
								if (touchState == 0 && holdTicks < holdStart) {
									int colPod = getTouchColumn();
									int rowPod = getTouchRow();

									if (colPod == cursorCol && rowPod == cursorRow3 &&
											(once ||
													levelFlags[levelGrid[hintRow][focusedCell + 2]][0] == 2 &&
															levelFlags[levelGrid[hintRow][focusedCell + 2]][1] == colPod &&
															levelFlags[levelGrid[hintRow][focusedCell + 2]][2] == rowPod)) {
										int id = cursorCol + (cursorRow3 << 3);
										int containWISPY = cellGroups[id] & 0x3F;

										if (containWISPY != 0 && canSelect() && (groupFlags[containWISPY] & 0x200) == 0) {
											int gkStack = cursorCol + (cursorRow3 << 3);

											combo = 0;

											cursorTileType = cellFlags3[gkStack];

											cellIndex = gkStack;

											moveMarks[gkStack] = -1;
											groupFlags[containWISPY] &= ~0x3F;
											// Clearing the low six bits and then incrementing sets
											// the group counter to exactly 1.
											groupFlags[containWISPY]++;

											selectGroup(containWISPY);

											stateTimer = 0;

											if ((groupFlags[containWISPY] & 0x180) != 0)
											{
												nextState = 49;

												playSound(25);
											} else {
												startDrag();

												dragStartCol = cursorCol;
												dragStartRow = cursorRow3;
											}

											highlightGroup(containWISPY, true);
											break;
										}
									} else {
										holdTicks = holdReset;
									}
								}

								boolean InThePod = false;

								// A tap selects a board cell from 60-pixel rows and columns. It
								// must fall inside gridCols by gridRows, be unblocked and, in a
								// tutorial, be the cell of a tap step. InThePod records that the
								// tap landed on such a cell.
								if (isTouching() && animLock == 0 && touchX > 0 && touchY > boardY) {
									int colPod = getTouchColumn();
									int rowPod = (touchY - boardY) / 60;

									if (rowPod >= 0 && rowPod <= 7 &&
											(once ||
													levelFlags[levelGrid[hintRow][focusedCell + 2]][0] == 1 &&
															levelFlags[levelGrid[hintRow][focusedCell + 2]][1] == colPod &&
															levelFlags[levelGrid[hintRow][focusedCell + 2]][2] == rowPod) &&
											colPod < gridCols && colPod >= 0 && rowPod < gridRows && rowPod >= 0 &&
											cellBlocked[(rowPod << 3) + colPod] == 0) {
										cursorCol = colPod;
										cursorRow3 = rowPod;

										InThePod = true;
									}
								}

								// Cell indices are col + row * 8, so column 3 row 2 is 19.
								int gkStack = cursorCol + (cursorRow3 << 3); 
								int vCyl = cellGroups[gkStack] & 0x3F;

								tileAction: {
									// The 0x40000 select key grabs the group under the cursor the
									// same way as a hold, unless an animation lock is on.
									if ((keysPressed & 0x40000) == 0)
									{
										if (vCyl != 0 && (groupFlags[vCyl] & 0x200) == 0) {}
									} else if (animLock == 0 && vCyl != 0 && (groupFlags[vCyl] & 0x200) == 0) {
										// select key grabs the group under the cursor
										combo = 0;

										cursorTileType = cellFlags3[gkStack];

										cellIndex = gkStack;

										moveMarks[gkStack] = -1;
										groupFlags[vCyl] &= ~0x3F;
										groupFlags[vCyl]++;

										selectGroup(vCyl);

										stateTimer = 0;

										if ((groupFlags[vCyl] & 0x180) != 0)
										{
											nextState = 49;

											playSound(25);
											break tileAction;
										}

										startDrag();

										dragStartCol = cursorCol;
										dragStartRow = cursorRow3;
										break tileAction;
									}

									// fire key or a touch on a free cell shoots the tile
									if (((keysPressed & 0x4020) != 0 || isTouching() && InThePod) && animLock == 0) {
										combo = 0;

										cursorTileType = cellFlags3[gkStack];

										cellIndex = gkStack;

										moveMarks[gkStack] = -1;

										if ((cursorTileType & 0x010000) != 0)
										{
											nextGemType = fallbackGems[((dropCount - 1) / 4) % animCount];
										}

										// The non-short-circuit & evaluates isMovableTile on every
										// shot attempt; the shot also needs a tile other than 25
										// and no locked cells.
										if (isMovableTile(cursorTileType) & cursorTileType != 25 & lockedCount == 0) {
											int xShot = boardX + colOffsets2[gkStack & 7];
											int yShot = boardY + rowOffsets[gkStack / 8];

											if (xShot >= boardX && xShot < boardX + (60 << 3) &&
													yShot >= boardY && yShot < boardY + (60 << 3)) {
												xShot += 60;
												yShot += 60;
												// Snaps the cursor to the cell centre. An offset of
												// 120 gives xShot boardX + 120, then + 60 = boardX +
												// 180, minus remainder 0 and 30 = boardX + 150, the
												// centre of column 2.
												int cursor_x = xShot - ((xShot - boardX) % 60) - 30;
												int cursor_y = yShot - ((yShot - boardY) % 60) - 30;

												if (sprites[8] != null) {
													cursorSprite2.setFrameSet(sprites[8]);

													cursorSprite2.offsetX = cursor_x;
													cursorSprite2.offsetY = cursor_y;

													cursorSprite2.play(1, 1);
												}
											}

											cursorSprite3.reset();

											for (int i = 0; i < 4; i++) {
												effectSprites[i].reset();
											}
											int shotCol = gkStack & 7;
											int shotRow = gkStack / 8;

											xShot -= 30;
											yShot -= 30;

											// Prepares the four neighbour effects (left, right,
											// up, down) one cell of 60 pixels from the shot cell;
											// out-of-board neighbours are passed as is.
											setupNeighbor(0, shotCol - 1, shotRow, xShot - 60, yShot);
											setupNeighbor(1, shotCol + 1, shotRow, xShot + 60, yShot);
											setupNeighbor(2, shotCol, shotRow - 1, xShot, yShot - 60);
											setupNeighbor(3, shotCol, shotRow + 1, xShot, yShot + 60);

											int cycleForCursor = cellFlags3[gkStack] & 0xFF;

											// The tile's low byte sets the cursor animation scale,
											// capped at 6.
											sprites[8].setAnimScale(cycleForCursor >= 6 ? 6 : cycleForCursor);

											stateTimer = 0;
											nextState = 1;

											playSound(24);

											setActionDelay(50);

											targetIndex = -1;

											isDragging = false;
											dragMoved = false;

											break;
										}
									}
								}

								// The idle timer runs only without a tutorial. While energy is
								// over maxEnergy or a bonus is running it is held at exactly 5000,
								// which keeps the > 5000 hint test below from firing.
								if (hintRow < 0)
									stateTimer += GameCanvasBase.frameTime;

								if ((elapsedTicks3 > maxEnergy || bonusTimeLeft > 0) && stateTimer > 5000)
									stateTimer = 5000;

								// after 5 seconds idle pick a random possible move as hint
								if (hintsEnabled && stateTimer > 5000) {
									stateTimer = 0;

									if (gameType != 4 && boardReady && availableMoves > 0) {
										int i;
										int j;
										int k;

										j = random4.nextInt(); if (j < 0) j = -j; j = j % 64;

										for (i = 0; i < 64; i++) {
											k = (i + j) & 63;

											int m = random4.nextInt(); if (m < 0) m = -m; m = m % 5;

											for (int n = 0; n < 5; n++) {
												int p = (n + m) % 5;

												if ((moveFlags[k] & (1 << p)) != 0) {
													hintTimer = 1200;
													hitHorizontal = true;
													hitVertical = false;
													hitCharge = 0;

													// While matches animate, a charged cell keeps only
													// the chosen move bit and is hinted alone with its
													// charge.
													if (animatingMatch && cellCharges[k] > 0) {
														moveFlags[k] = (1 << p);
														hitCharge = cellCharges[k];
														hitTargetA = k;
														hitTargetB = -1;
													} else {
														switch (p+1) {
															case 1: hitTargetA = k - 1; hitTargetB = k; break;
															case 2: hitTargetA = k; hitTargetB = k + 1; break;
															case 3: hitTargetA = k - 8; hitTargetB = k; hitHorizontal = false; break;
															case 4: hitTargetA = k; hitTargetB = k + 8; hitHorizontal = false; break;
															case 5: hitTargetA = k; hitTargetB = k; hitVertical = true; break;
														}
													}

													n = 5; i = 64;
												}
											}
										}
									}
								}

								// anyMatch stays true only while moveSprites reports true every
								// frame.
								anyMatch = moveSprites(768) & anyMatch;

								rewindHistory();
								break;
							}

							case 1:
								updateShot();
								break;

							case 2:
								updateReverse();
								break;

							case 3:
								updateShift();
								break;

							case 4:
								updateMatches();
								break;

							case 5:
								updateDrop();
								break;

							case 6:
								updateModeSwitch();
								break stateUpdate;

							case 7:
								updateNoMoves();
								break stateUpdate;

							case 8:
								updateLevelComplete();
								break;

							case 9:
								updateLevelFailed();
								break;

							case 10:
								updateBonusRound();
								break;

							// Waits until no sprite moves, then resets positions and returns to
							// the sub-state saved in returnState.
							case 12:
								if (!moveSprites(768)) {
									initPositions(-1);
									stateTimer = 0;
									nextState = returnState;
								}
								break;

							case 13:
								updateCascade();
								break;

							case 15:
								// Ten frames after entering this sub-state, play leaves the board
								// for game state 4.
								if (++stateTimer == 10) {
									setGameState(4);
								}
								break stateUpdate;

							case 16:
								updateIntro();
								break stateUpdate;

							case 17:
								updateBattle();
								break;

							case 19:
								updateExit();
								break stateUpdate;

							case 20:
								updateWait();
								break;

							case 21:
								updateTeamHint();
								break stateUpdate;

							case 46:
								updatePointCheck();
								break;

							// Dragging state: while the touch is held the cursor walks along the
							// rotation cycle; direction keys rotate the whole cycle; release or
							// the select key ends the drag.
							case 47: {
								keyHistoryPos = 0;
								idleTimer = 0;
								swapAction = 0;

								if (!boardReady) prepareBoard();

								if (hintTimer > 0) clearHint();

								if (cursorSprite2.frameSet != null && cursorSprite2.sequenceId != 3) {
									cursorSprite2.play(3, 1);
								}

								// dragging moves the cursor along the swap cycle
								if (touchState == 0) {
									int COLUMN = getTouchColumn();
									int ROW = getTouchRow();
									int dummy0 = COLUMN - dragStartCol;
									int byebyeROW = ROW - dragStartRow;
									int dt = cursorCol + (cursorRow3 << 3);

									// Drag steps are only taken while the cursor cell sits on a
									// 60-pixel boundary. swipeMode 0 leaves it to handleDrag, 1
									// uses horizontal drag and 2 vertical. Positive movement steps
									// forward (11, cycleNext), negative steps back (10,
									// cyclePrev).
									if (cellX[dt] % 60 == 0 && cellY[dt] % 60 == 0) {
										if (swipeMode == 0) {
											handleDrag(dummy0, byebyeROW);
										} else if (swipeMode == 1) {
											if (dummy0 > 0) {
												swapAction = 11;
											} else if (dummy0 < 0)
											{
												swapAction = 10;
											}
										} else if (swipeMode == 2) {
											if (byebyeROW > 0) {
												swapAction = 11;
											} else if (byebyeROW < 0)
											{
												swapAction = 10;
											}
										}
									}

									if (swapAction == 11) {
										// The cursor jumps to the linked cell, for example index
										// 27 gives column 3 row 3. The drag origin moves to the
										// current touch cell so each step needs a fresh cell of
										// movement.
										cursorCol = cycleNext[dt] % 8;
										cursorRow3 = cycleNext[dt] / 8;
										dragStartCol = COLUMN;
										dragStartRow = ROW;

										playSound(26);
									} else if (swapAction == 10) {
										cursorCol = cyclePrev[dt] % 8;
										cursorRow3 = cyclePrev[dt] / 8;
										dragStartCol = COLUMN;
										dragStartRow = ROW;

										playSound(26);
									}
								}

								if ((keysPressed & 0x040000) == 0 && touchState != 2) {
									if (++stateTimer == 20) {
										stateTimer = 0;
									}

									// Direction key bit pairs map to swap actions 1 to 4, passed
									// to findNeighbor to choose the rotation target.
									if ((keysPressed & 0x1010) != 0) {
										swapAction = 1;
									} else if ((keysPressed & 0x2040) != 0) {
										swapAction = 2;
									} else if ((keysPressed & 0x0404) != 0) {
										swapAction = 3;
									} else if ((keysPressed & 0x0900) != 0) {
										swapAction = 4;
									}

									if (swapAction != 0) {
										swapActive = true;
										cycleLength = 1;

										// count the cells in the swap cycle
										int cycleCell = cellIndex;

										while (cycleNext[cycleCell] != cellIndex && cycleNext[cycleCell] != -1) {
											cycleCell = cycleNext[cycleCell];
											cycleLength++;
										}

										int fd20 = cursorCol + (cursorRow3 << 3);

										posX3[fd20] = colOffsets2[cursorCol] << 8;
										posY3[fd20] = rowOffsets[cursorRow3] << 8;

										targetIndex = findNeighbor(cellIndex, swapAction);

										// A target holding tile 26 cancels the rotation; the break
										// leaves the dragging sub-state before the animation call.
										if (cellFlags3[targetIndex] == 26)
										{
											break;
										}

										if (gameType == 4)
										{
											levelCleared = true;
										}

										cellX[fd20] = posX3[fd20];
										cellY[fd20] = posY3[fd20];

										int bwho = targetIndex;
										int hunt = cellIndex;

										// Rotation runs backward (10) unless the target's next
										// cell is the selected one. cycleOffset moves one step and
										// is reduced by %, so it stays between -(cycleLength - 1)
										// and cycleLength - 1.
										int dir4 = cycleNext[bwho] != hunt ? 10 : 11;

										cycleOffset = (cycleOffset + (dir4 == 10 ? 1 : -1)) % cycleLength;

										// rotate every cell of the cycle by one step
										do
										{
											int prev = hunt;
											hunt = bwho;
											swapCells(hunt, prev, true, true);
											bwho = findNeighbor(hunt, dir4);
										} while (bwho != cellIndex && bwho != -1);
									}

									rewindHistory();

									// Slides the cells toward their new places.
									animateCells(768, 3840, 61440, 75);
									break;
								}

								int hunt = cursorCol + (cursorRow3 << 3);

								posX3[hunt] = colOffsets2[cursorCol] << 8;
								posY3[hunt] = rowOffsets[cursorRow3] << 8;

								// The board is copied before the trial match pass and restored
								// after it, so only the bit 6 marks in cellGroups remain.
								for (int i = 0; i < 64; i++) tileMarksBackup[i] = cellFlags3[i];

								int cCT = cellIndex;
								boolean plasticSpawnr = false;

								// mark the cycle cells that form a match
								do {
									cCT = findNeighbor(cCT, 10);
									if (cCT == -1) break;
									boolean d = checkMatch(cCT & 7, cCT / 8, true, false) | (cellFlags3[cCT] & 0xFF) == 22;

									plasticSpawnr |= d;

									if (d) cellGroups[cCT] |= (1 << 6);
									else cellGroups[cCT] &= ~(1 << 6);
								} while (cCT != cellIndex && cCT != -1);

								for (int i = 0; i < 64; i++) cellFlags3[i] = tileMarksBackup[i];

								byte groupId = cellGroups[hunt];

								if (groupId != 0) {
									// Restarts the group animation at the mirrored frame
									// max(frame, count - 1 - frame). For example, with 9 frames,
									// frame 2 gives |4 - 8| = 4 and (4 + 8) >> 1 = 6.
									int i = groupSprite.currentFrame << 1;
									int j = groupSprite.frameCount() - 1;
									int k = groupSprite.sequenceId;

									i = (i - j);
									if (i < 0) i = -i;

									j = (i + j) >> 1;

									groupSprite.play(-1, 1);
									groupSprite.play(k, 1);

									groupSprite.setFrame(j);
								}

								if (cursorSprite3.frameSet != null) {
									placeSprite(cursorSprite3, cursorX, cursorY, 1);
								}

								for (int i = 0; i < 4; i++) {
									if (effectSprites[i].sequenceId != -1) {
										if (effectFlags[i] == 0 || effectFlags[i] == 1) {
											effectSprites[i].play(7, 1);
										} else if (effectFlags[i] == 2) {
											effectSprites[i].play(9, 1);
										} else if (effectFlags[i] == 4) {
											effectSprites[i].play(9, 1);
										} else if (effectFlags[i] == 3) {
											effectSprites[i].play(7, 1);
										}
									}
								}

								// The release cell is read now so the cursor can be clamped to
								// 0..7 after the board changes.
								int dummy0 = getTouchColumn();
								int byebyeROW = getTouchRow();

								// A match found: the cycle is checked again for real. Tile 23
								// cells that did not match have their low four bits inverted.
								// Marks are cleared and play goes to match resolution, sub-state
								// 4, with the combo count raised.
								if (plasticSpawnr) {
									matchDelay = 15;

									cCT = cellIndex;

									do {
										checkMatch(cCT & 0x07, cCT / 8, true, false);

										if ((cellGroups[cCT] & (1 << 6)) == 0 && (cellFlags3[cCT] & 0xFF) == 23) {
											cellFlags3[cCT] ^= 0x0F;
										}

										cellGroups[cCT] &= ~(1 << 6);
										cCT = findNeighbor(cCT, 10);
									} while (cCT != cellIndex && cCT != -1);

									moveDirection = 0;
									cycleOffset = 0;
									stateTimer = 1;
									nextState = 4;

									comboCount++;

									resetCursor();

									highlightGroup(groupId & 0x3F, true);

									chainStarted = false;

									cursorCol = (dummy0 < 0) ? 0 : (dummy0 > 7 ? 7 : dummy0);
									cursorRow3 = (byebyeROW < 0) ? 0 : (byebyeROW > 7 ? 7 : byebyeROW);
									break;
								}

								// Without a match the cycle is released through sub-state 48,
								// whose handler also runs in this same frame.
								highlightGroup(groupId & 0x3F, true);

								stateTimer = 0;
								nextState = 48;

								cursorCol = (dummy0 < 0) ? 0 : (dummy0 > 7 ? 7 : dummy0);
								cursorRow3 = (byebyeROW < 0) ? 0 : (byebyeROW > 7 ? 7 : byebyeROW);

								updateRelease();
								break;
							}

							case 48:
								updateRelease();
								break;

							case 49:
								updateSelected();
								break;

							case 50:
								updateLevelStart();
								break;

							case 51:
								updateSteal();
								break;

							case 52:
								updateWorldInit();
								break;

							case 53:
								updateTransition();
								break;

							}

							// game timers
							switch (nextState) {
							case 0:
							case 1:
							case 47:
							case 48:
							case 49:
								// In the timed game types, energy reaching 0 ends the game and
								// skips the rest of the frame's timing.
								if (energyA == 0 && !gameOver && (gameType == 0 || gameType == 2
										|| gameType == 1 || gameType == 3
										|| gameType == 5 || gameType == 7)) {
									resultPage = 0;
									endTimedGame();

									if (gameType == 4)
										renderBoard(canvasGraphics);

									stateTimer = 0;

									if (hintTimer > 0) clearHint();
									break stateUpdate;
								}

								// No break follows, so these sub-states also run the countdown of
								// sub-states 2 to 4.
								if (canBackOut) {
									endTimedGame();
								}
							case 2:
							case 3:
							case 4:
								// Every 14 frames counterC rises and, outside timedMode, energy
								// drops by one. In timedMode energy drops every turnLimit frames,
								// where turnLimit is 14 - (counterC - lastDeltaA) / 60, at least
								// 1. A difference of 300 gives 9.
								if (!gameOver && !skipBonus)
								{
									frameDivA++;

									if (frameDivA >= 14)
									{
										frameDivA = 0;
										counterC++;
										if (!timedMode)
										{
											if (--energyA < 0) energyA = 0;
										}
									}
									if (timedMode)
									{
										frameDivB++;

										if (frameDivB >= turnLimit) {
											frameDivB = 0;
											turnLimit = (14 - (counterC - lastDeltaA) / 60);

											if (turnLimit < 1) turnLimit = 1;
											if (--energyA < 0) energyA = 0;
										}
									}
									elapsedA++;
								}
								break;

							default:
								break;
							}

							// During a tutorial on the idle board, button 69 is drawn if missing
							// and its state follows isActive.
							if (nextState == 0 && hintRow >= 0) {
								if (!hasBoss(69)) {
									drawCentered(69, 8, 8, 15);
								}
								if (isActive()) {
									setButtonState(69, 4, false);
								} else {
									setButtonState(69, 4, true);
								}
							}
						}
					}

					// Finishes the frame after all state changes, then moves the camera and
					// advances shared cycle timers by the same frame time.
					finishUpdate();

					updateCamera();

					GameCanvasBase.advanceCycles(GameCanvasBase.frameTime);
				}

				if (segmentIndex == 2) {
					drawFrame(graphics);
				}


				// Saves before releasing, so the save can still read loaded data.
				if (segmentIndex == 3) {
					saveState();

					releaseResources();
				}

				if (segmentIndex == 4) {
					reloadResources();
				}

				if (segmentIndex == 5) {
					resetTimers();
				}

				break;

			// Every other screen handles the segment index itself.
			case 3:
				updateSplashScreen(segmentIndex);
				break;

			case 4:
				updateCreditsScreen(segmentIndex);
				break;

			case 5:
				updateMapScreen(segmentIndex);
				break;

			case 6:
				updatePreviewScreen(segmentIndex);
				break;

			case 7:
				updateMainMenu(segmentIndex);
				break;

			case 9:
				updateHelpScreen(segmentIndex);
				break;

			case 10:
				updateBonusScreen(segmentIndex);
				break;

			case 11:
				updateScoreBoard(segmentIndex);
				break;

			case 12:
				updateProfileScreen(segmentIndex);
				break;

			case 13:
				updateLoginScreen(segmentIndex);
				break;

			case 14:
				updateStatsScreen(segmentIndex);
				break;

			case 15:
				updateResultScreen(segmentIndex);
				break;

			case 16:
				updateInfoScreen(segmentIndex);
				break;

			case 17:
				updateAdventureScreen(segmentIndex);
				break;

			case 18:
				updateTutorialScreen(segmentIndex);
				break;

			case 19:
				updateOptionsScreen(segmentIndex);
				break;

			case 20:
				updateLanguageScreen(segmentIndex);
				break;

			case 21:
				updateTeamScreen(segmentIndex);
				break;

			case 22:
				updateLoadingScreen(segmentIndex);
				break;

			case 23:
				updateWaitScreen(segmentIndex);
				break;
			}

		} catch (Exception e) {
		}
	}

}
