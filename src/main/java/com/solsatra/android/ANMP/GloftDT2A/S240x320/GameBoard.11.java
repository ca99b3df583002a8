/*
 * Runs the per-frame board logic: a timed sweep that arms every cell, an end-of-level collapse
 * that turns cells into type 25 with effects, banner and state changes after a level, undo/redo
 * from stored snapshots, sprite and actor updates, border drawing around filled cells, and a
 * reset. Every method reads and writes the same static fields, so there is only one board at a
 * time. The board is a flat 64-entry array indexed row * 8 + col. Time is counted in
 * GameEngine.frameDelta units, and elapsedTime is compared against nextSpawnTime to space out
 * timed events.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Random;

import javax.microedition.androidwrapper.y;

/**
 * All state is static, so reset work such as resetBoard must clear it by hand before a new board
 * is used.
 */
public final class GameBoard extends GameEngine {
	private static y mainGraphics;
	private static y backGraphics2;
	private static int bonusThreshold;
	/**
	 * Read through frameTable[0][14] to get the target x at index 1 and y at index 2 that the
	 * animator scrolls toward.
	 */
	private static short[][] mapData;
	private static short[][] frameTable;
	private static boolean inMenu;
	private static short gameMode2;
	private static int gameMode5;
	private static int cellCount2;
	private static SoundMixer[] actors;
	private static int pathStartX;
	/**
	 * Countdown that is -1 when idle; when it drops below zero, playerSprite gets animation 3.
	 */
	private static int alarmTimer;
	/**
	 * Horizontal direction of playerSprite, +1 or -1; moveBubbles flips it at the board edges.
	 */
	private static int dropSpeed;
	/**
	 * Despite its name this is playerSprite's x position, bouncing between originX + 15 and
	 * originX + 225.
	 */
	private static int dropY;
	private static SoundMixer cursor;
	private static SoundMixer cursorSprite;
	/**
	 * scrollX2 and scrollY are fixed point with 8 fractional bits; the animator is drawn at value
	 * >> 8.
	 */
	private static int scrollX2;
	private static int scrollY;
	private static int scrollSpeedX;
	private static int scrollSpeedY;
	private static int actorCount;
	private static int selectedGroup;
	/**
	 * Negative until updateBubbles first computes a percentage scaled by 256; after that it
	 * shrinks toward zero as cells are consumed.
	 */
	private static int pendingB;
	private static int bonusY;
	private static int nextSpawnTime;
	private static int elapsedTime;
	private static int idleTimer;
	private static int originX;
	private static int originY;
	private static int lastAction;
	private static int animFrame4;
	private static int moveCount;
	/**
	 * Sweep cursor over the 64 cells; once it reaches BOARD_TILES, updateBubbles switches to the
	 * collapse phase.
	 */
	private static int startCell;
	private static int moveNumber;
	private static int hasMoved;
	private static int countA;
	private static int countB;
	private static int countC;
	private static int effectTimerB;
	private static int effectTimerC;
	private static int effectTimerD;
	private static int historyIndex;
	private static int historyMax;
	private static int helpIndex;
	private static int nextTimer;
	private static int touchState;
	private static int inputAlt;
	private static boolean showOverlay;
	private static int highlightX;
	private static int effectPending;
	private static int comboCount;
	private static int pickupCount;
	private static BitmapFont2[] sprites;
	private static BitmapFont2 bubbleSheet;
	private static int counter3 = 0;
	private static short[][][] collisionMap = null;
	private static int[] cellTypes;
	private static int[] cellStates;
	private static int[] bubbleColors;
	private static int currentLevel;
	private static int expLevel;
	private static int currentExp;
	private static int expTimer;
	private static int helpX;
	private static int helpY;
	private static int idleTimer2;
	private static int hintTimer2;
	private static int bonusTimer2;
	private static int clearedFlag;
	private static int nextScreen;
	private static boolean bonusActive2;
	private static int bonusThreshold1;
	private static short[] columnHeights;
	private static int[] colOffsets2;
	private static int[] rowOffsets;
	private static int boardCols;
	private static int rows;
	private static int[] cellTypes3;
	private static byte[] cellBlocked;
	private static byte[] cellGroup;
	private static int[] groupFlags;
	private static byte[] cellFilled;
	private static byte[] cellCount3;
	private static int[] slotIds;
	private static byte[] slotState;
	/**
	 * bubbleKinds, bubbleHits, bubbleLinks and bubbleDelays run parallel to actors and must be
	 * permuted together with it.
	 */
	private static int[] bubbleLinks;
	private static SoundMixer playerSprite;
	private static SoundMixer animator;
	private static SoundMixer leftHitBox;
	private static byte[] bubbleKinds;
	private static byte[] bubbleHits;
	private static int[] bubbleDelays;
	private static SoundMixer cursorSprite2;
	private static SoundMixer[] animalSprites;
	private static boolean hasLockedCell;
	private static boolean bonusActive4;
	private static int[] cellFreezeTimers;
	private static int[] cellFrame;
	private static boolean hadMatch;
	private static boolean hoverIndex;
	private static boolean hasPickup;
	private static boolean fullscreen;
	private static int gameMode6;
	private static int[] colorStarts;
	private static int[] goalFlags;
	private static int actionTotal;
	private static int activationCount;
	private static int bestStreak;
	private static int flagY;
	private static int flagZ;
	private static int bestCombo2;
	private static int comboCounter;
	private static int bonusB;
	private static int bonusC;
	private static int bonusD;
	private static int scoreDelta;
	private static int bannerIndex;
	private static String hintText;
	private static SoundMixer dialogSprite;
	/**
	 * One row of 64 cell types per history step, restored by applyHistoryStep.
	 */
	private static int[][] historySnapshots;
	/**
	 * Per step: slots 0 to 13 hold scalar counters, 14 to 19 goalFlags and 20 to 25 colorStarts.
	 */
	private static int[][] historyMeta;
	private static int targetIndex;
	private static SoundMixer[] entities;
	private static int entityCount;
	/**
	 * Counts active actors whose kind is 1; removeDeadBubbles decrements it, and the collapse
	 * waits for it to reach zero.
	 */
	private static int liveEffectCount;
	private static Random random2;

	private static final int GRID_COLS = 8;
	private static final int GRID_ROWS = 8;
	private static final int CELL_WIDTH = 30;
	private static final int CELL_HALF = 15;
	/**
	 * Masks such as & 7, & 0x3f and << 3 elsewhere assume an 8 by 8 grid, so these constants
	 * cannot change on their own.
	 */
	private static final int BOARD_TILES = GRID_COLS * GRID_ROWS;

	/**
	 * Runs in two phases. While startCell < 64, every 40 ticks it arms the next cell not of type
	 * 25 or 26. After that, at random gaps it turns one remaining cell into type 25 with an
	 * effect, until none are left and the next screen is requested.
	 */
	private static void updateBubbles() {
		elapsedTime = elapsedTime + GameEngine.frameDelta;
		// On the first call of a sweep every freeze timer is seeded from its cell type at once;
		// the per-slot loop below then arms cells one by one.
		if (startCell == 0) {
			// Initialize cellFreezeTimers
			for (int cell = 0; cell < BOARD_TILES; cell = cell + 1) {
				cellFreezeTimers[cell] = cellTypes3[cell];
				cellFrame[cell] = 2;
			}
			idleTimer = 0;
		}

		if (startCell >= BOARD_TILES) {
			while (elapsedTime > nextSpawnTime) {
				// Next slot falls 20 to 79 ticks later; absValue keeps the modulo from going
				// negative.
				nextSpawnTime = nextSpawnTime + absValue(random2.nextInt()) % 60 + 20;

				// Cells of type 25, 26, 31 and 32 are not counted
				int remaining = 0;
				for (int cell = 0; cell < BOARD_TILES; cell = cell + 1) {
					int type = cellTypes3[cell] & 0xff;
					if ((type != 0x1a) && (type != 0x19) && (type != 0x1f) && (type != 0x20)) {
						remaining = remaining + 1;
					}
				}
				if (remaining > 0) {
					// Each pending slot adds one frameDelta to idleTimer, so the first conversion
					// waits until 200 has accrued.
					if (idleTimer < 200) {
						idleTimer = idleTimer + GameEngine.frameDelta;
						continue;
					}
					hadMatch = true;
					// The percentage is computed only once per collapse, from whichever goal mode
					// is active.
					if (pendingB < 0) {
						int percent;
						if (hoverIndex) {
							// Example: gameMode5 = 20 and countA = 5 give 75, stored as 75 << 8 =
							// 19200.
							percent = ((gameMode5 - countA) * 100 / gameMode5) << 8;
						} else if (hasPickup) {
							int filled;
							// Counts the leading columnHeights entries whose high byte is nonzero,
							// up to 15.
							for (filled = 0; filled < 0xf && columnHeights[filled] >> 8 != 0; filled = filled + 1) {
							}
							percent = (bonusY * 100 / filled) << 8;
						} else if (fullscreen) {
							int done = 0;
							int used = 0;
							for (int slot = 0; slot < 5; slot = slot + 1) {
								if (slotIds[slot] != -1) {
									used = used + 1;
									if (slotState[slot] == 1) {
										done = done + 1;
									}
								}
							}
							percent = (done * 100 / used) << 8;
						} else if (gameMode2 == 2) {
							percent = ((cellCount2 - countB) * 100 / cellCount2) << 8;
						} else {
							// Capped at 25600, which is 100 << 8, because hasMoved may exceed
							// bonusThreshold1.
							percent = (hasMoved * 100 / bonusThreshold1) << 8;

							if (percent >= 25600) {
								percent = 25600;
							}
						}
						pendingB = percent;
					}
					// Shares the value out evenly over the cells left: 25600 with 4 remaining
					// gives 19200, then 12800 and 6400, and 0 when the last cell goes.
					pendingB = pendingB * (remaining - 1) / remaining;

					int start = absValue(random2.nextInt()) % BOARD_TILES;
					int type = cellTypes3[start] & 0xff;
					int target;

					// If the random cell is already excluded, it scans forward with wraparound (63
					// goes to 0) for the next one that is not, stopping if it gets back to start.
					if (type == 0x1a || type == 0x19 || type == 0x1f || type == 0x20) {
						target = start;
						do {
							target = (target + 1) & 0x3f;
							type = cellTypes3[target];
						} while (target != start && (type == 0x1a || type == 0x19 || type == 0x1f || type == 0x20));
					} else {
						target = start;
					}

					// Climbs the column while the cell above is not excluded, so the topmost cell
					// of each vertical run is consumed first.
					if (target >= GRID_COLS) {
						int above = cellTypes3[target - GRID_COLS] & 0xff;

						while ((target >= GRID_COLS) && above != 0x19 && above != 0x1a && above != 0x1f && above != 0x20) {
							target = target - GRID_COLS;
							type = cellTypes3[target];

							if (target >= GRID_COLS) {
								above = cellTypes3[target - GRID_COLS];
							}
						}
					}

					int col = target & 7;
					int row = target / GRID_COLS;

					// Cell centre in pixels: column 3, row 2 gives originX + 105 and originY + 75.
					int px = col * CELL_WIDTH + originX + CELL_HALF;
					int py = originY + row * CELL_WIDTH + CELL_HALF;

					// Spawn sprite effect
					drawSpriteSet(4, px, py, type, 0, -1, -1);

					if (type < 6) {
						// The bubble effect starts after a random delay of 0 to 19 ticks.
						int delay = absValue(random2.nextInt()) % 0x14;
						queueSprite(bubbleSheet, px, py, 0, 1, true, delay, 6);
					} else {
						queueSprite(bubbleSheet, px, py, 0, 1, true, absValue(random2.nextInt()) % 0x14, 6);
					}

					// Type 25 is one of the excluded types, so each pass lowers remaining and the
					// collapse ends.
					cellTypes3[target] = 25;
					cellFilled[target] = 0;
					cellCount3[target] = 0;

					// Restarts idleTimer so the 1500-tick wait after the last cell starts from
					// zero.
					if (remaining == 1) {
						idleTimer = 0;
					}
					continue;
				}

				// Clears every filled flag, so drawGrid draws no borders during the wait, and
				// return skips the other pending slots this frame.
				if (idleTimer < 1500) {
					for (int cell = 0; cell < BOARD_TILES; cell = cell + 1) {
						cellFilled[cell] = 0;
					}
					idleTimer = idleTimer + GameEngine.frameDelta;
					return;
				}
				// Waits until every kind-1 effect has finished before leaving the board.
				if (liveEffectCount == 0) {
					nextScreen = 0x1d;
					mapKey(6);
					resetFlags();
				}
			}
			return;
		}

		while (elapsedTime > nextSpawnTime) {
			nextSpawnTime = nextSpawnTime + 0x28;

			// Cells of type 25 or 26 are skipped and are never armed.
			while (startCell < BOARD_TILES && (cellTypes3[startCell] == 25 || cellTypes3[startCell] == 26)) {
				startCell = startCell + 1;
			}

			if (startCell < BOARD_TILES) {
				cellFreezeTimers[startCell] = cellTypes3[startCell];
				cellFrame[startCell] = 2;
				cellBlocked[startCell] = 1;
			}

			// Increments even past the board so that the next call sees startCell >= BOARD_TILES.
			startCell = startCell + 1;
		}
	}

	/**
	 * If pickupCount and comboCount differ, it goes to state 9 and syncs the record store.
	 * Otherwise a positive scoreDelta starts the banner sequence, and if there is none it ends the
	 * same way updateSprites does when its banners run out.
	 */
	private static void handleStateChange() {
		if (pickupCount != comboCount) {
			changeState(9);
			highlightX = -1;
			effectPending = -1;
			helpIndex = 0;
			syncRecordStore(true);
			updateMenuBar(12, false);
		}
		else {
			if (inMenu) {
				if (scoreDelta > 0) {
					resetAfterShift();
				}
				else {
					bonusActive4 = false;

					checkBonus();
				}
			}
			else {
				if (scoreDelta > 0) {
					resetAfterShift();
				}
				else {
					if (bonusActive2) {
						bonusActive4 = false;
						showOverlay = true;
						mapKey(0xd);
					}
					else {
						bonusActive4 = false;
						mapKey(0x12);
					}
				}
			}
		}
	}

	/**
	 * Shows the first banner: bannerIndex becomes the position of the lowest set bit of
	 * scoreDelta, with the lower zero bits shifted away. Example: 12 (binary 1100) is shifted
	 * twice to 3, so bannerIndex is 2 and text chunk 258 is loaded.
	 */
	private static void resetAfterShift() {
		changeState(0x15);
		setupShiftSprites();
		bannerIndex = 0;

		while (scoreDelta > 0 && (scoreDelta & 1) == 0) {
			scoreDelta = scoreDelta >> 1;
			bannerIndex = bannerIndex + 1;
		}
		loadShiftText();
		highlightX = -1;
		effectPending = -1;
		updateMenuBar(0xc, false);
	}

	/**
	 * Advances per-frame banner animations. After 10 frames, a key or a touch in state 2 moves on
	 * to the next set bit of scoreDelta, and when no bits are left it makes the same end-of-banner
	 * transition as handleStateChange.
	 */
	private static void updateSprites() {
		animFrame4++;
		if (leftHitBox.animIndex == 0) {
			if (leftHitBox.isFinished()) {
				leftHitBox.setAnimation(1, 1);
			}
		}

		leftHitBox.update(GameEngine.frameDelta);
		// nextTimer counts down from 10 and stops at -1, so dialogSprite gets animation 1 exactly
		// once.
		if (nextTimer >= 0) {
			nextTimer--;
		}

		if (nextTimer == 0) {
			dialogSprite.setAnimation(1, 1);
		}

		dialogSprite.update(GameEngine.frameDelta);
		if (animFrame4 >= 10 && (inputAlt != 0 || touchState == 2)) {
			int savedBanner = bannerIndex;
			// The first shift drops the bit already shown. Example: scoreDelta 3 at bannerIndex 2
			// becomes 1 at bannerIndex 3; the next press gives 0, and bannerIndex goes back to 3.
			scoreDelta >>= 1;
			bannerIndex++;
			while (scoreDelta > 0 && (scoreDelta & 1) == 0) {
				scoreDelta >>= 1;
				bannerIndex++;
			}
			if (scoreDelta == 0) {
				bannerIndex = savedBanner;
				if (bonusActive2) {
					mapKey(13);
				} else if (inMenu) {
					checkBonus();
				} else {
					mapKey(18);
				}
			} else {
				setupShiftSprites();
				loadShiftText();
				effectPending = -1;
			}
		}
		else {
			highlightX = -1;
		}
	}

	private static void loadShiftText() {
		// Banner text chunks start at id 256, one for each bit position.
		hintText = releaseChunk(bannerIndex + 256);
	}

	/**
	 * leftHitBox starts on animation 0, which updateSprites swaps to 1 when it finishes;
	 * dialogSprite stays at -1 until nextTimer reaches 0.
	 */
	private static void setupShiftSprites() {
		leftHitBox.setSheet(sprites[5]);
		leftHitBox.setAnimation(0, 1);
		nextTimer = 10;
		dialogSprite.setSheet(sprites[5]);
		dialogSprite.setAnimation(-1, 1);
	}

	/**
	 * Only in moveCount 4. Input bit 2 steps back and, only if that bit is clear, bit 8 steps
	 * forward, each bounded by 0 and historyMax. The board and the 26 meta values are then
	 * restored from the snapshot, and hints and the frame are rebuilt.
	 */
	private static void applyHistoryStep() {
		if (moveCount != 4) {
			return;
		}
		if ((inputAlt & 2) != 0) {
			if (historyIndex <= 0) {
				return;
			}
			moveNumber--;
			historyIndex--;

		} else {
			if ((inputAlt & 8) == 0 || historyIndex == historyMax) {
				return;
			}
			moveNumber++;
			historyIndex++;
		}
		for (int idx = 0; idx < BOARD_TILES; idx++) {
			cellTypes3[idx] = historySnapshots[historyIndex][idx];
		}
		actionTotal = historyMeta[historyIndex][0];
		flagY = historyMeta[historyIndex][1];
		flagZ = historyMeta[historyIndex][2];
		activationCount = historyMeta[historyIndex][3];
		bestStreak = historyMeta[historyIndex][4];
		bestCombo2 = historyMeta[historyIndex][5];
		bonusB = historyMeta[historyIndex][6];
		bonusC = historyMeta[historyIndex][7];
		bonusD = historyMeta[historyIndex][8];
		countC = historyMeta[historyIndex][9];
		comboCounter = historyMeta[historyIndex][10];
		effectTimerB = historyMeta[historyIndex][11];
		effectTimerC = historyMeta[historyIndex][12];
		effectTimerD = historyMeta[historyIndex][13];
		// Meta slots 14 to 19 go into goalFlags and 20 to 25 into colorStarts.
		for (int idx = 0; idx < 6; idx++) {
			goalFlags[idx] = historyMeta[historyIndex][idx + 14];
			colorStarts[idx] = historyMeta[historyIndex][idx + 20];
		}
		animFrame4 = 0;
		lastAction = 0;
		computeHints();
		setFrameGraphics(mainGraphics);
	}

	private static boolean hasTarget() {
		// -1 means no target.
		return targetIndex != -1;
	}

	/**
	 * Removes finished actors by swapping each with the last live slot and shrinking actorCount,
	 * so the parallel arrays stay aligned and the released actor object stays in the array past
	 * the count.
	 */
	private static void removeDeadBubbles() {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].isFinished()) {
				if (bubbleKinds[i] == 1) {
					liveEffectCount--;
				}
				actors[i].release();
				SoundMixer tmpActor = actors[i];
				actors[i] = actors[actorCount - 1];
				actors[actorCount - 1] = tmpActor;
				byte tmpKind = bubbleKinds[i];
				bubbleKinds[i] = bubbleKinds[actorCount - 1];
				bubbleKinds[actorCount - 1] = tmpKind;
				byte tmpHit = bubbleHits[i];
				bubbleHits[i] = bubbleHits[actorCount - 1];
				bubbleHits[actorCount - 1] = tmpHit;
				int tmpLink = bubbleLinks[i];
				bubbleLinks[i] = bubbleLinks[actorCount - 1];
				bubbleLinks[actorCount - 1] = tmpLink;
				// The delay is not swapped; the freed tail slot gets a delay of 0.
				bubbleDelays[i] = bubbleDelays[actorCount - 1];
				bubbleDelays[actorCount - 1] = 0;
				actorCount--;
			}
		}
	}

	/**
	 * Updates actors whose delay has run out. Sheet-11 actors move one cell-direction per
	 * animation group and stop at board limits or blocked cells; looping animations also spawn a
	 * one-shot copy. It then moves playerSprite, fires the timed player animations, scrolls the
	 * animator, and updates and compacts the entities.
	 */
	private static void moveBubbles() {
		for (int i = 0; i < actorCount; i = i + 1) {
			if (bubbleDelays[i] <= 0) {
				actors[i].update(GameEngine.frameDelta);

				if (actors[i].sheet == sprites[11]) {
					// Finds the grid cell under the actor; if it is blocked, the actor's animation
					// is stopped.
					int col = (actors[i].offsetX - originX) / CELL_WIDTH;
					int row = (actors[i].offsetY - originY) / CELL_WIDTH;

					if (col >= 0 && col < GRID_COLS && row >= 0 && row < GRID_ROWS && cellBlocked[col + (row << 3)] != 0) {
						actors[i].setAnimation(-1, -1);
					}

					// Animations 0 to 2 move right, 3 to 5 left, 6 to 8 up and 9 to 11 down, at
					// frameDelta * 120 >> 8 pixels: 16 ticks move 7 pixels.
					switch (actors[i].animIndex) {
						case 0:
						case 1:
						case 2: {
							if (actors[i].offsetX + CELL_HALF > originX + colOffsets2[7] - CELL_WIDTH) {
								actors[i].setAnimation(-1, -1);
							}

							SoundMixer mover = actors[i];
							int newX = actors[i].offsetX + (GameEngine.frameDelta * 120 >> 8);
							int newY = actors[i].offsetY;

							mover.offsetX = newX;
							mover.offsetY = newY;

							break;
						}
						case 3:
						case 4:
						case 5: {
							if (actors[i].offsetX - CELL_HALF < originX + 90) {
								actors[i].setAnimation(-1, -1);
							}

							SoundMixer mover = actors[i];
							int newX = actors[i].offsetX - (GameEngine.frameDelta * 120 >> 8);
							int newY = actors[i].offsetY;

							mover.offsetX = newX;
							mover.offsetY = newY;

							break;
						}
						case 6:
						case 7:
						case 8: {
							if (actors[i].offsetY - CELL_HALF < originY + 100) {
								actors[i].setAnimation(-1, -1);
							}

							SoundMixer mover = actors[i];
							int newX = actors[i].offsetX;
							int newY = actors[i].offsetY - (GameEngine.frameDelta * 120 >> 8);

							mover.offsetX = newX;
							mover.offsetY = newY;

							break;
						}
						case 9:
						case 10:
						case 0xb: {
							if (actors[i].offsetY + CELL_HALF > originY + rowOffsets[7]) {
								actors[i].setAnimation(-1, -1);
							}

							SoundMixer mover = actors[i];
							int newX = actors[i].offsetX;
							int newY = actors[i].offsetY + (GameEngine.frameDelta * 120 >> 8);

							mover.offsetX = newX;
							mover.offsetY = newY;

							break;
						}
						default:
							break;
					}
				}
			}
			else {
				bubbleDelays[i] = bubbleDelays[i] - GameEngine.frameDelta;

				if (bubbleDelays[i] < 0) {
					// The overshoot past zero is applied at once: delay 5 with frameDelta 16
					// leaves -11, so the actor advances 11 ticks.
					actors[i].update(-bubbleDelays[i]);
				}
			}
			// When a looping directional animation (0, 3, 6 or 9) finishes, it restarts and queues
			// a one-shot sprite 13 to 16 at the same position.
			if (actors[i].sheet == sprites[11]) {
				if (actors[i].isFinished()) {
					int anim = actors[i].animIndex;

					switch (anim) {
						case 0:
							actors[i].setAnimation(-1, -1);
							actors[i].setAnimation(anim, 1);
							queueSpriteFull(sprites[11], actors[i].offsetX, actors[i].offsetY, 0xd, 1, false, 0, -1, 0, 0);
							break;
						case 3:
							actors[i].setAnimation(-1, -1);
							actors[i].setAnimation(anim, 1);
							queueSpriteFull(sprites[11], actors[i].offsetX, actors[i].offsetY, 0xe, 1, false, 0, -1, 0, 0);
							break;
						case 6:
							actors[i].setAnimation(-1, -1);
							actors[i].setAnimation(anim, 1);
							queueSpriteFull(sprites[11], actors[i].offsetX, actors[i].offsetY, 0xf, 1, false, 0, -1, 0, 0);
							break;
						case 9:
							actors[i].setAnimation(-1, -1);
							actors[i].setAnimation(anim, 1);
							queueSpriteFull(sprites[11], actors[i].offsetX, actors[i].offsetY, 0x10, 1, false, 0, -1, 0, 0);
							break;
						default:
							break;
					}
				}
			}
			else if (actors[i].sheet == sprites[18] && actors[i].isFinished() && actors[i].animIndex == 0) {
				actors[i].setSheet(sprites[19]);
				actors[i].setAnimation(1, 1);
			}
		}
		if (playerSprite.sheet != null) {
			playerSprite.update(GameEngine.frameDelta);
			if (playerSprite.isFinished()) {
				// After animation 0 or 2, the walk animation is picked by direction: 5 when moving
				// right, 4 otherwise; after animation 3 the sprite is hidden.
				switch (playerSprite.animIndex) {
					case 0:
						if (dropSpeed > 0) {
							playerSprite.setAnimation(5, -1);
						}
						else {
							playerSprite.setAnimation(4, -1);
						}
						break;
					case 2:
						if (dropSpeed > 0) {
							playerSprite.setAnimation(5, -1);
						}
						else {
							playerSprite.setAnimation(4, -1);
						}
						break;
					case 3:
						playerSprite.setSheet(null);
						break;
					default:
						break;
				}
			}
		}
		if (playerSprite.sheet != null) {
			switch (playerSprite.animIndex) {
				case 0:
				case 3:
				case 4:
				case 5:
					// Bounce between the left and right edges of the board
					dropY = dropY + ((dropSpeed << 6) * GameEngine.frameDelta >> 8);
					if (dropY < (originX + CELL_HALF)) {
						// Clamps to the left edge, turns right and swaps the facing animation from
						// 4 to 5.
						dropY = dropY + (originX + CELL_HALF) - dropY;
						dropSpeed = 1;

						if (playerSprite.animIndex == 4) {
							playerSprite.setAnimation(5, -1);
						}
					}
					if (dropY > ((originX + 0xd2) + CELL_HALF)) {
						// Same at the right edge, originX + 225, turning left.
						dropY = dropY + ((originX + 0xd2) + CELL_HALF) - dropY;
						dropSpeed = -1;

						if (playerSprite.animIndex == 5) {
							playerSprite.setAnimation(4, -1);
						}
					}
					playerSprite.offsetX = dropY;
					playerSprite.offsetY = 0xb2;
					break;
				default:
					break;
			}
		}
		// One-shot countdown: when it passes zero the sprite switches to sheet 16 animation 2 and
		// catches up by 1 - pathStartX ticks, then goes idle at -1.
		if (pathStartX >= 0 && (pathStartX -= GameEngine.frameDelta) < 0) {
			playerSprite.setSheet(sprites[16]);
			playerSprite.setAnimation(2, 1);
			playerSprite.offsetX = dropY;
			playerSprite.offsetY = 0xb2;
			playerSprite.update(1 - pathStartX);
			pathStartX = -1;
		}
		if (alarmTimer >= 0 && (alarmTimer -= GameEngine.frameDelta) < 0) {
			playerSprite.setSheet(sprites[0x10]);
			playerSprite.setAnimation(3, 1);
			playerSprite.update(1 - alarmTimer);
			alarmTimer = -1;
		}
		cursor.update(GameEngine.frameDelta);
		if ((animator.sheet != null) && (animator.animIndex != 0)) {
			// Offset from the scroll position to the map target, in whole pixels.
			int dx = mapData[frameTable[0][0xe]][1] - (scrollX2 >> 8);
			int dy = mapData[frameTable[0][0xe]][2] - (scrollY >> 8);
			int dist;

			if (absValue(dx) > absValue(dy)) {
				dist = absValue(dx);
			} else {
				dist = absValue(dy);
			}
			// Scales the vector so its larger component is at most 128: dx 300 and dy 100 become
			// 128 and 42.
			if (0x80 < dist) {
				dx = (dx << 7) / dist;
				dy = (dy << 7) / dist;
			}
			scrollSpeedX = dx;
			scrollSpeedY = dy;
			// Speed is in 1/256 pixel per tick, so the animator slows as it nears the target: a
			// 10-pixel gap moves 10/256 pixel per tick.
			scrollX2 += scrollSpeedX * GameEngine.frameDelta;
			scrollY += scrollSpeedY * GameEngine.frameDelta;
			animator.offsetX = scrollX2 >> 8;
			animator.offsetY = scrollY >> 8;
		}
		animator.update(GameEngine.frameDelta);

		cursorSprite2.update(GameEngine.frameDelta);

		for (int i = 0; i < 4; i++) {
			if (animalSprites[i].animIndex != -1) {
				animalSprites[i].update(GameEngine.frameDelta);
			}
		}
		if (cursorSprite.sheet != null) {
			cursorSprite.update(GameEngine.frameDelta);
			if (cursorSprite.isFinished()) {
				// When the cursor animation ends, the low 6 bits of the selected group's flags are
				// cleared; if bit 0x80 is set, bit 0x80000 is cleared from that group's cells as
				// well.
				groupFlags[selectedGroup] = groupFlags[selectedGroup] & ~0x3f;

				if (hasLockedCell) {
					if ((groupFlags[selectedGroup] & 0x80) != 0) {
						for (int cell = 0; cell < BOARD_TILES; cell++) {
							if (cellGroup[cell] == selectedGroup) {
								cellTypes3[cell] = cellTypes3[cell] & ~0x80000;
							}
						}
						hasLockedCell = false;
					}
				}
			}
		}
		int removed = 0;
		for (int i = 0; i < entityCount; i++) {
			if (entities[i].isFinished()) {
				entities[i] = null;
				removed++;
			} else {
				// Entities are not updated while lastAction is between 0x25 and 0x29.
				if ((lastAction < 0x25) || (0x29 < lastAction)) {
					entities[i].update(GameEngine.frameDelta);
				}
			}
		}
		if (removed <= 0) {
			return;
		}
		// Compact the remaining entities to the front of the array
		int next = 0;
		for (int i = 0; i < entityCount; i++) {
			if (entities[i] == null) {
				if (next <= i) {
					next = i + 1;
				}
				for (; (next < entityCount && (entities[next] == null)); next += 1) {
				}
				if (next == entityCount) {
					break;
				}
				entities[i] = entities[next];
				entities[next] = null;
			}
		}
		entityCount -= removed;
	}

	/**
	 * Draws borders for filled cells into backGraphics2 in three passes: row runs (fill frame 1,
	 * left cap 3, right cap 5 on the first empty cell), column runs (top cap 2, bottom cap 4),
	 * then corner frames 6 to 9 on empty cells with filled neighbours on two sides.
	 */
	private static void drawGrid() {
		int rowStart = 0;
		for (int row = 0; row < rows; row = row + 1) {
			int cell = rowStart;
			int inRun = 0;
			for (int col = 0; col < boardCols; col = col + 1) {
				if (cellFilled[cell] != 0) {
					int px = originX + col * CELL_WIDTH;
					int py = originY + row * CELL_WIDTH;

					sprites[0x14].paintFrame(backGraphics2, 1, px, py, 0, 0, 0);

					if (inRun == 0) {
						inRun = 1;
						// A run that starts at column 0 gets no left cap.
						if (0 < col) {
							sprites[0x14].paintFrame(backGraphics2, 3, px, py, 0, 0, 0);
							inRun = 1;
						}
					}
				}
				else if (inRun != 0) {
					inRun = 0;
					int px = originX + col * CELL_WIDTH;
					int py = originY + row * CELL_WIDTH;
					sprites[0x14].paintFrame(backGraphics2, 5, px, py, 0, 0, 0);
				}
				cell = cell + 1;
			}
			rowStart = rowStart + GRID_COLS;
		}

		for (int col = 0; col < boardCols; col = col + 1) {
			int inRun = 0;
			int cell = col;

			for (int row = 0; row < rows; row += 1) {
				if (cellFilled[cell] != 0) {
					if (inRun == 0) {
						int px = originX + col * CELL_WIDTH;
						int py = originY + row * CELL_WIDTH;
						sprites[0x14].paintFrame(backGraphics2, 2, px, py, 0, 0, 0);
						inRun = 1;
					}
				}
				else if (inRun != 0) {
					int px = originX + col * CELL_WIDTH;
					int py = originY + row * CELL_WIDTH;

					sprites[0x14].paintFrame(backGraphics2, 4, px, py, 0, 0, 0);
					inRun = 0;
				}
				cell += GRID_COLS;
			}

			// A column run that reaches the last row gets its bottom cap one row below the grid,
			// at originY + 240.
			if (inRun != 0) {
				int px = originX + col * CELL_WIDTH;
				int py = originY + GRID_COLS * CELL_WIDTH;

				sprites[0x14].paintFrame(backGraphics2, 4, px, py, 0, 0, 0);
			}
		}

		// Corner pieces on empty cells next to filled ones
		rowStart = 0;
		for (int row = 0; row < rows; row = row + 1) {
			int cell = rowStart;
			for (int col = 0; col < boardCols; col = col + 1) {
				// Indexing uses the fixed stride of 8 and edge tests against 7, so rows and
				// boardCols must not go above 8.
				if (cellFilled[cell] == 0) {
					if ((0 < col) && (cellFilled[cell - 1] != 0)) {
						if ((0 < row) && (cellFilled[cell - GRID_COLS] != 0)) {
							int px = originX + col * CELL_WIDTH;
							int py = originY + row * CELL_WIDTH;
							sprites[0x14].paintFrame(backGraphics2, 7, px, py, 0, 0, 0);
						}
						if ((row < 7) && (cellFilled[cell + GRID_COLS] != 0)) {
							int px = originX + col * CELL_WIDTH;
							int py = originY + row * CELL_WIDTH;
							sprites[0x14].paintFrame(backGraphics2, 6, px, py, 0, 0, 0);
						}
					}
					if ((col < 7) && (cellFilled[cell + 1] != 0)) {
						if ((0 < row) && (cellFilled[cell - GRID_COLS] != 0)) {
							int px = originX + col * CELL_WIDTH;
							int py = originY + row * CELL_WIDTH;
							sprites[0x14].paintFrame(backGraphics2, 8, px, py, 0, 0, 0);
						}
						if ((row < 7) && (cellFilled[cell + GRID_COLS] != 0)) {
							int px = originX + col * CELL_WIDTH;
							int py = originY + row * CELL_WIDTH;
							sprites[0x14].paintFrame(backGraphics2, 9, px, py, 0, 0, 0);
						}
					}
				}
				cell += 1;
			}
			rowStart = rowStart + GRID_COLS;
		}
	}

	/**
	 * Drops all entities and releases all actors, clearing the selection in modes with gameMode6 >
	 * 0. Counts are zeroed after the loops, which need the old counts.
	 */
	private static void resetBoard() {
		for (int i = 0; i < entityCount; i++) {
			entities[i] = null;
		}

		for (int i = 0; i < actorCount; i++) {
			// Actors are released but kept in the array, as removeDeadBubbles also does.
			actors[i].release();
		}

		liveEffectCount = 0;

		if (gameMode6 > 0) {
			clearSelection();
		}

		entityCount = 0;
		actorCount = 0;
	}

}
