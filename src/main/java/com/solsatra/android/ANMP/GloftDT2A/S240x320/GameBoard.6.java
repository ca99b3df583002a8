/*
 * Runs an 8x8 tile board whose cells are indexed row*8+col and described by parallel static arrays
 * for type, group, partner link and fixed-point position. advanceTurnPhase steps a pair-swap turn
 * through phases held in animFrame4, timed by turnTimer, which adds frameDelta on each call.
 * tickCountdown rotates a chain of cells one step every other call until bonusTick reaches zero.
 * setCellLayout fills target positions for board transitions. The remaining methods build the item
 * status screen, move menu and help cursors, and keep a five-entry score table.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Date;
import java.util.Random;

import javax.microedition.androidwrapper.y;

public final class GameBoard extends GameEngine {

	private static int screenMode;
	private static boolean soundOn;
	private static y backGraphics;
	private static String[] statusTexts;
	private static String headerText;
	private static int menuIndex;
	private static int cursorIndex2;
	private static int cursorCenterX;
	private static int cursorSize;
	private static int cursorCenterY;
	private static int clearedFlag;
	private static int frameY;
	private static int frameHeight;
	private static int levelIndex;
	private static SoundMixer cursor;
	private static SoundMixer cursorSprite;
	private static int cursorCol;
	private static int turnTimer;
	private static int originX;
	private static int originY;
	private static int gameMode4;
	private static int animFrame4;
	private static int cursorRow;
	private static int startCell;
	private static int comboCount;
	private static int counter2;
	private static int blinkTimer;
	private static int focusCell;
	private static boolean fireFlag;
	private static int touchState;
	private static int touchPhase;
	private static boolean hasMenu;
	private static int pressedItem;
	private static int highlightX;
	private static int subState;
	private static int menuCol;
	private static int menuCounter = 0;
	private static byte[] dataBuffer = null;
	private static int headerX;
	private static int footerY;
	private static int rightX;
	private static int itemY;
	private static int itemHeight;
	private static int halfGridWidth;
	private static int menuPage;
	private static int[] itemTypes;
	private static String levelTitle;
	private static int[] keyOrder;
	private static int keyCount;
	private static int cellSpacing;
	private static boolean clickPending;
	private static byte[] cellFlags2;
	private static byte[] cellRevealed;  // 2 = completed entry
	private static int boardCols;
	private static int rows;
	private static int[] cellTypes3;    // low byte is the tile type, upper bits are flags
	private static int[] cellFlags4;    // cached cell types during match check
	private static byte[] cellGroup;    // group id | 0x40 = match flag
	private static byte[] cellLink;     // partner cell index (-1 = none)
	private static int[] groupFlags;	 // bits above 0x3f: 256 = paired group
	private static byte[] anchorY;
	private static int[] cellColX;
	private static int[] cellColY;
	private static SoundMixer cursorSprite2;
	private static SoundMixer[] animalSprites;	// four animated sprites
	private static boolean animating2;
	private static boolean hasLockedCell;
	/**
	 * Offsets carry 8 fractional bits and are read back with >> 8 before being added to originX or
	 * originY.
	 */
	private static int[] tileOffsetX;  // fixed-point
	private static int[] tileOffsetY;  // fixed-point
	/**
	 * setCellLayout writes these as pixel values shifted left by 8.
	 */
	private static int[] cellTargetX;  // fixed-point
	private static int[] cellTargetY;  // fixed-point
	private static int bonusTick;
	private static boolean bonusActive3;
	/**
	 * Parallel to recordScores: addScore keeps both five-entry arrays in descending score order
	 * and shifts them together.
	 */
	private static Date[] dates;
	private static int[] recordScores;
	private static int[] animalKinds;
	private static int effectId;
	private static int bonusActive4;
	private static Random random2;

	private static void advanceTurnPhase() {

		// Phase 0 restarts the clock, so turnTimer is measured from the first frame of the turn.
		// Later phases compare it against fixed thresholds such as 800, 960, 2000 and 2960.
		if (animFrame4 == 0) {
			turnTimer = frameDelta;
			animating2 = true;
			hasLockedCell = true;
		} else {
			turnTimer += frameDelta;
		}
		releaseHeld();
		int g;
		boolean flag=false;
		// g is the start cell's group id from the low six bits. flag is set only when the group's
		// bits above 0x3F equal exactly 256, marking a paired group.
		g = cellGroup[startCell] & 0x3F;
		flag = (groupFlags[g] & (~63)) == 256;

		if (flag) {
			if(animFrame4 == 0) {
				int c1x = cellColX[g];
				int c1y = cellColY[g];
				int c2 = 0;
				// c2 becomes the group of the first linked cell found in group g. If no cell in
				// the group has a link, it stays 0.
				for (int i2 = 0; i2 < 64; i2++) {
					if ((cellGroup[i2] & 0x3f) == g && cellLink[i2] >= 0) {
						c2 = cellGroup[cellLink[i2]] & 0x3f;
						break;
					}
				}
				int c2x = cellColX[c2];
				int c2y = cellColY[c2];

				// Masking with ~64 drops the 0x40 bit, so anchor values 14 and 17 still match when
				// that bit is set. Both pair centres get the same shift.
				switch (anchorY[g] & (~64)) {
				case 14:
					c1x += 27;
					c2x += 27;
					c1y += 27;
					c2y += 27;
					break;
				case 17:
					c1x += 39;
					c2x += 39;
					c1y += 40;
					c2y += 40;
					break;
				default:
					break;
				}
				int i3=0;
				// i3 advances by 8 per row, so v1 is row*8+col and only the first boardCols
				// columns of the first rows rows are visited.
				for (int i4 = 0; i4 < rows; i4++) {
					int v1 = i3;
					for (int i5 = 0; i5 < boardCols; i5++) {
						// The unmasked comparison skips any cell whose 0x40 match bit is set. The
						// later checks mask with 0x3f instead.
						if (cellGroup[v1] == g) {
							cellTypes3[v1] |= 0x80000;
							int v2 = originX + (tileOffsetX[v1] >> 8) + 15;
							int v1y= originY + (tileOffsetY[v1] >> 8) + 15;
							int v1cx= originX + (tileOffsetX[cellLink[v1]] >> 8) + 15;
							int v1cy= originY + (tileOffsetY[cellLink[v1]] >> 8) + 15;

							int v4 = cellTypes3[v1] & 0xFF;
							// The draw duration shrinks as the turn runs. For example, with
							// turnTimer at 40, v5 is 600.
							int v5=640-turnTimer;

							drawTilePair(v1, v4, v2, v1y, v1cx, v1cy, v5);

							drawSpriteSet(5, c1x, c1y, v4, 360, c2x,c2y);

							v4 = cellTypes3[cellLink[v1]] & 0xFF;
							cellTypes3[cellLink[v1]] |= 0x80000;

							drawTilePair(cellLink[v1], v4,v1cx,v1cy, v2,v1y,v5);

							drawSpriteSet(5, c2x,c2y, v4, 360, c1x,c1y);
						}
						v1++;
					}
					i3 += 8;
				}
			}

			if (animFrame4 == 1) {
				effectId = 5;
				updateSprites(0xffffff);
			}

		} else {
			updateTiles(768, 0, 122880, 160);
		}

		// Phase 0 setup runs once per turn: it sets sprite sequences, moves the cursor to its
		// partner cell, swaps the pairs, and then bumps animFrame4 to 1. The phase 1 check below
		// can therefore run in the same call.
		if (animFrame4 == 0) {
			animFrame4++;
			if (cursor.mapSource != null) {
				cursor.setSequence(3, 1);
			}
			if (cursorSprite2.mapSource != null) {
				setPowerupFrame(cursorSprite2, focusCell, cellSpacing, 1);
				for (int v1 = 0; v1 < 4; v1++) {
					if (animalSprites[v1].sequence != -1) {
						if (animalKinds[v1] == 0 || animalKinds[v1] == 1) {
							animalSprites[v1].setSequence(7, 1);
						} else if (animalKinds[v1] == 2) {
							animalSprites[v1].setSequence(9, 1);
						} else if(animalKinds[v1]==4) {
							animalSprites[v1].setSequence(9, 1);
						} else if (animalKinds[v1] == 3) {
							animalSprites[v1].setSequence(7, 1);
						}
					}
				}
				if((groupFlags[g]&(~0x3F))==256) {
					cursorSprite2.setSequence(-1, -1);
				}
			}
			boolean mflag = false;
			int i6 = 0;
			for (int row = 0; row < rows; row++) {
				int v2 = i6;
				for (int p = 0; p < boardCols; p++) {
					// the cursor follows its cell to the partner cell
					if (p == cursorCol && row == cursorRow && !mflag) {
						mflag = true;
						cursorCol = (cellLink[v2] & 7);
						cursorRow = (cellLink[v2] / 8);
					}
					if (cellGroup[v2] == g) {
						// For unpaired groups each pair is swapped once, from its lower index
						// only, because swapping from both ends would undo the move. Paired groups
						// swap every member.
						if (!flag && cellLink[v2] <= v2) {
							;
						} else {
							if(!flag) {
								cellTypes3[v2]|=0x80000;
								cellTypes3[cellLink[v2]]|=0x80000;
							}
							swapObjects(v2, cellLink[v2], true, true);
						}
					}
					v2++;
				}
				i6 += 8;
			}
		}

		// Phase 1: a paired group waits until turnTimer reaches 960 and then clears the 0x80000
		// marks. An unpaired group advances at once.
		if(animFrame4==1) {
			if(flag) {
				if(turnTimer>=960) {
					animFrame4++;
					for (int i1 = 0; i1 < 64; i1++) {
						cellTypes3[i1]&=~0x80000;
					}
				}
			} else {
				animFrame4++;
			}
		}

		if (animFrame4 == 2) {
			// Phase 2 waits 2000 for paired groups or 800 otherwise. Before trial-checking every
			// group cell and its partner, it snapshots cellTypes3 into cellFlags4.
			if ((flag ? turnTimer>=2000 : turnTimer>=800)) {
				animFrame4 = animFrame4 + 1;
				for (int i1 = 0; i1 < 64; i1++) {
					cellFlags4[i1] = cellTypes3[i1];
				}
				boolean anyMatch = false;
				int i2 = 0;
				for (int i3 = 0; i3 < rows; i3++) {
					int v4 = i2;
					for (int i4 = 0; i4 < boardCols; i4++) {
						if ((cellGroup[v4] & 0x3f) == g) {
							// A tile of type 22 always counts as matched. The result is kept in
							// bit 0x40 of cellGroup.
							boolean rflag = tryActivateTile(v4 & 7, v4 / 8, true, false) | (cellTypes3[v4] & 0xFF) == 22;
							anyMatch |= rflag;
							if (rflag) {
								cellGroup[v4] |= 64;
							} else {
								cellGroup[v4] &= (~64);
							}
							byte v2 = cellLink[v4];
							if (flag) {
								boolean arflag = tryActivateTile(v2 & 7, v2 / 8, true, false) | (cellTypes3[v2] & 0xFF) == 22;
								anyMatch |= arflag;
								if (arflag) {
									cellGroup[v2] |= 64;
								} else {
									cellGroup[v2] &= (~64);
								}
							}
						}
						v4++;
					}
					i2 += 8;
				}
				// Restoring from the snapshot discards any change the trial checks made to
				// cellTypes3 before the real pass.
				for (int i4 = 0; i4 < 64; i4++)
					cellTypes3[i4] = cellFlags4[i4];

				touchPhase = 0;
				// Match branch: it clears the marks, reruns the checks, and switches unmatched
				// type-23 tiles by XOR with 0xF. For example, 0x17 becomes 0x18, which is 24. Play
				// then continues in gameMode4 4 with comboCount raised.
				if (anyMatch) {
					blinkTimer = 15;
					animating2 = false;
					hasLockedCell = false;
					for (int i = 0; i < 64; i++) {
						cellTypes3[i] &= (~0x80000);
					}
					if (g != 0) {
						int f=cursorSprite.frame;
						int ff=(cursorSprite.frameCount()-1<<1);
						int sc=cursorSprite.sequence;
						// The precedence gives ff = (frameCount-1)<<1. For example, 5 frames and
						// frame 3 give ff 8 and fr 13. The sprite is then restarted on its current
						// sequence and wrapped to fr.
						int fr=absValue(f-ff)+ff;
						cursorSprite.startSequence(-1, 1, false);
						cursorSprite.startSequence(sc, 1, false);
						cursorSprite.wrapFrame(fr);
					}
					int i = 0;
					for (int i3 = 0; i3 < rows; i3++) {
						int v1 = i;
						for (int i4 = 0; i4 < boardCols; i4++) {
							if ((cellGroup[v1] & 0x3f) == g) {
								tryActivateTile(i4, i3, true, false);
								if ((cellGroup[v1] & 0x40) == 0 && (cellTypes3[v1] & 0xFF) == 23) {
									cellTypes3[v1] ^= 0xF;
								}
								cellGroup[v1] &= (~0x40);
								if (flag) {
									byte v4 = cellLink[v1];
									tryActivateTile(v4 & 7, v4 / 8, true, false);
									if ((cellGroup[v4] & 0x40) == 0
											&& (cellTypes3[v4] & 0xFF) == 23) {
										cellTypes3[v4] ^= 0xF;
									}
									cellGroup[v4] &= (~0x40);
								}
							}
							v1++;
						}
						i += 8;
					}
					clearTurnState();
					counter2 = 0;
					bonusTick = 0;
					animFrame4 = 1;
					gameMode4 = 4;
					comboCount++;
					resetBoard();
					fireFlag = false;
					processGroup(g & 63, true);
				} else {
					// No match: the swap is reversed. For an unpaired group, the cursor sprite
					// sequence steps by +1 or -1 depending on whether the cursor cell lies before
					// or after its partner.
					hasLockedCell = true;
					if (g != 0) {
						int v4 = cursorCol + (cursorRow << 3);
						int sc = cursorSprite.sequence;
						int fr;
						if(!flag) {
							if(v4<cellLink[v4]) {
								fr=sc+1;
							} else {
								fr=sc-1;
							}
						} else {
							fr=sc;
						}

						cursorSprite.startSequence(-1, 1, false);
						cursorSprite.startSequence(fr, 1, false);

						seekChunk(g);

					}
					bonusActive3 = true;
					int i = 0;
					int v3;
					int v5;
					int v6;
					int v7;
					int v8;
					if (flag) {
						v6 = cellColX[g];
						v7 = cellColY[g];
						v3 = 0;
						for (int k = 0; k < 64; k++) {
							if ((cellGroup[k] & 63) == g) {
								if (cellLink[k] < 0) continue;
								v3 = cellGroup[cellLink[k]] & 63;
								break;
							}
						}
						v8 = cellColX[v3];
						v5 = cellColY[v3];

						switch (anchorY[g] & (~64)) {
						case 14:
							v6 += 27;
							v8 += 27;
							v7 += 27;
							v5 += 27;
							break;
						case 17:
							v6 += 39;
							v8 += 39;
							v7 += 40;
							v5 += 40;
							break;
						default:
							break;
						}
						int base = 0;
						for (int row = 0; row < rows; row++) {
							int v1 = base;
							for (int col = 0; col < boardCols; col++) {
								if ((cellGroup[v1] & 0x3f) == g) {
									cellTypes3[v1] |= 0x80000;
									int v2 = originX + (tileOffsetX[v1] >> 8) + 15;
									int v1y = originY + (tileOffsetY[v1] >> 8) + 15;
									int v1cx = originX + (tileOffsetX[cellLink[v1]] >> 8) + 15;
									int v1cy = originY + (tileOffsetY[cellLink[v1]] >> 8) + 15;

									int v4 = cellTypes3[v1] & 0xFF;
									// This second draw pass uses 2640 - turnTimer, so it lasts
									// longer than the 640-based pass in phase 0.
									int v9 = 2640 - turnTimer;

									drawTilePair(v1, v4, v2, v1y, v1cx, v1cy, v9);

									drawSpriteSet(5, v6, v7, v4, 360, v8, v5);

									v4 = cellTypes3[cellLink[v1]] & 0xFF;
									cellTypes3[cellLink[v1]] |= 0x80000;

									drawTilePair(cellLink[v1], v4, v1cx, v1cy, v2, v1y, v9);

									drawSpriteSet(5, v8, v5, v4, 360, v6, v7);
								}
								v1++;
							}
							base += 8;
						}
					}
					for (int i3 = 0; i3 < rows; i3++) {
						int v4 = i;
						for (int i4 = 0; i4 < boardCols; i4++) {
							if ((cellGroup[v4] & 0x3f) == g
									&& (flag || cellLink[v4] > v4)) {
								swapObjects(v4, cellLink[v4], true, true);

								if ((cellTypes3[v4] & 0xFF) == 23) {
									// The XOR zeroes a low byte of 23 and the OR sets 24, keeping
									// the upper flag bits. For example, 0x80017 becomes 0x80018.
									cellTypes3[v4] = ((cellTypes3[v4] ^ 23) | 24);
								}
								if ((cellTypes3[cellLink[v4]] & 0xFF) == 23) {
									cellTypes3[cellLink[v4]] = ((cellTypes3[cellLink[v4]] ^ 23) | 24);
								}
							}
							v4++;
						}
						i += 8;
					}
					processGroup(g & 63, true);
					if (!flag) {
						;
					} else {
						if ((groupFlags[g] & (~0x3F)) == 256) {
							effectId = 6;
							updateSprites(0xffffff);
						}
					}
				}
			}
		} else {
			// Phase 3: a paired group waits for turnTimer 2960 before clearing the marks.
			// Otherwise it advances immediately.
			if (animFrame4 == 3) {
				if (flag) {
					if(turnTimer>=2960) {
						animating2 = false;
						animFrame4++;
						for (int i1 = 0; i1 < 64; i1++) {
							cellTypes3[i1]&=~0x80000;
						}
					}
				}
				else {
					animFrame4++;
				}
			}
			// The turn ends, returning gameMode4 and animFrame4 to 0, only once the cursor sprite
			// has finished, the time limit has passed and bonusActive4 is 0.
			if (cursorSprite.isFinished() && animFrame4 == 4) {
				if ((flag ? turnTimer >= 2960 : turnTimer >= 1550)
						&& bonusActive4 == 0) {
					animating2 = false;
					gameMode4 = 0;
					animFrame4 = 0;
				}
			}
		}
	}

	private static void tickCountdown() {
		releaseHeld();

		updateTiles(768, 1920, 30720, 100);
		int direction;
		// The sign of bonusTick picks the neighbour direction passed to pickNeighbor: 10 when
		// negative, 11 otherwise.
		if (bonusTick < 0) {
			direction = 10;
		} else {
			direction = 11;
		}
		int v2=magnitude(bonusTick);
		if (v2 > 0 && animFrame4 == 0) {
			// Dividing v2 by bonusTick moves bonusTick one step toward zero when magnitude yields
			// its absolute value.
			bonusTick -= (v2 / bonusTick);
			// walk the chain from the start cell, swapping each cell with the previous one
			int v2check = startCell;
			int v4 = pickNeighbor(startCell, direction);
			// Each cell is swapped with the one before it along the chain, which rotates the chain
			// by one position. The walk stops on returning to startCell or on -1.
			while (true) {
				swapObjects(v4, v2check, true, true);
				int v2temp = pickNeighbor(v4, direction);
				if (v2temp == startCell || v2temp == -1) {
					break;
				}
				v2check = v4;
				v4 = v2temp;
			}
		}
		// animFrame4 alternates between 0 and 1, so the chain moves only on every other call.
		if ((++animFrame4) > 1) {
			animFrame4 = 0;
		}

		int v1;
		int temp1 = startCell;
		if (bonusTick == 0) {
			// When the count is spent, the chain is walked in direction 10. Type 23 turns into 24,
			// a bare 22 becomes 24 with flag 0x20000, and match bits are cleared.
			do {
				v1 = temp1;
				if ((cellTypes3[v1] & 0xFF) == 23) {
					cellTypes3[v1] ^= 0xF;
				}
				if (cellTypes3[v1] == 22) {
					cellTypes3[v1] = 24 | 0x20000;
				}
				cellGroup[v1] &= (~0x40);
				temp1 = pickNeighbor(v1, 10);
			} while (temp1 != startCell && temp1 != -1);
			bonusActive3 = true;
			animFrame4 = 0;
			// Both branches return. gameMode4 goes back to 0 only if the cursor sprite has
			// finished, and otherwise a later call must do it.
			if (cursorSprite.isFinished()) {
				gameMode4 = 0;
				return;
			} else {
				return;
			}
		}

	}

	private static void initBoard2() {
		if (hasMenu && subState == 18) {
			skipBytes(0, 3);
		}
		showHint(24);
		resetTimer2();
		for(int i=0;i<9;i++) {
			enableSprite(i+11, true, false, -1);
			new StringBuffer().append("Activating sprite ").append(
					i+11).append("...");
		}
		loadLayerSprites(false);

		frameY = setColorRgb(24,3,3);
		frameHeight = setColorRgb(24,3,6);

		statusTexts =new String[12];
		headerText=levelTitle=null;
		unlockLevelsByExp();
		loadSection(24);
		// subState 4 always uses multiplier 0, while other states scale by levelIndex.
		if(subState==4) {
			setMultiplier(0);
		} else {
			setMultiplier(levelIndex);
		}
		// cellFlags2 gives each of the 12 items a state. State 0 draws layer 19. State 1 counts
		// entries equal to 2 among its ten cellRevealed slots, i*10 to i*10+9; for example, 3 such
		// entries give "3/10". State 2 is shown as full. Items 8 and up are drawn with drawItem
		// instead of drawLayer.
		for (int i = 0; i < 12; i++) {
			switch (cellFlags2[i]) {
			case 0:
				drawLayer(i, 19, 0);
				break;
			case 1:
				if(i>=8){
					drawItem(i, itemTypes[i]+11, 0, 29, 0);
				} else {
					drawLayer(i,itemTypes[i]+11,0);
				}
				int v4=0;
				for(int v2=0;v2<10;v2++) {
					if(cellRevealed[i*10+v2]==2) {
						v4++;
					}
				}
				statusTexts[i]=new StringBuffer().append(v4).append("/").append(10).toString();
				break;
			case 2:
				statusTexts[i]="10/10";
				if(i>=8){
					drawItem(i, itemTypes[i]+11, 0, 29, 0);
				} else {
					drawLayer(i,itemTypes[i]+11,0);
				}
				break;
			default:
				break;
			}
		}
		clearMenuItems();
		drawTileAt(65541, 24, 7, 15);
		drawTileAt(133, 24, 8, 15);
		drawTile(65537, 24, 4, 15,15);
		drawTile(65538, 24, 5, 15,15);
		// -1 means no item is pressed or highlighted.
		pressedItem=-1;
		highlightX=-1;
	}

	private static void setCellLayout(int mode) {
		switch (mode) {
		case 0:
			for(int i=0;i<64;i++) {
				// Values are scattered between -300 and 539 pixels before the 8-bit shift.
				cellTargetX[i] = (((absValue(random2.nextInt()) % 840) - 300) << 8);
				cellTargetY[i] = (((absValue(random2.nextInt()) % 840) - 300) << 8);
			}
			break;
		case 2:
			for(int i=0;i<64;i++) {
				// Places all cells on one diagonal. For example, index 0 lands at 105 - 960 =
				// -855.
				cellTargetX[i] = ((105 + ((i - 32) * 30)) << 8);
				cellTargetY[i] = ((105 + ((i - 32) * 30)) << 8);
			}
			break;
		case 4:
			for(int i=0;i<64;i++) {
				// 26880 is 105 << 8, so every cell collapses onto point (105, 105).
				cellTargetX[i] = 26880;
				cellTargetY[i] = 26880;
			}
			break;
		case 6:
			for (int y3 = 0; y3 < 8; y3++) {
				for (int x2 = 0; x2 < 8; x2++) {
					int j=(y3 << 3) + x2;
					// Rotates the grid a quarter diamond. For example, col 7, row 0 gives x
					// (7-0+7)*30/2 = 210 and y 0.
					cellTargetX[j] = (((((x2 - y3) + 8) - 1) * 30) / 2) << 8;
					cellTargetY[j] = (((((y3 - x2) + 8) - 1) * 30) / 2) << 8;
				}
			}
			break;
		case 8:
			for (int y3 = 0; y3 < 8; y3++) {
				for (int x2 = 0; x2 < 8; x2++) {
					int j=(y3 << 3) + x2;
					cellTargetX[j] = ((x2 + y3) * 30) / 2 << 8;
					cellTargetY[j] = ((x2 + y3) * 30) / 2 << 8;
				}
			}
			break;
		case 10:
			for (int y3 = 0; y3 < 8; y3++) {
				for (int x2 = 0; x2 < 8; x2++) {
					int j=(y3 << 3) + x2;
					// The grid is spread to double pitch and shifted left and up by 105.
					cellTargetX[j] = ((x2 * 30) << 1) - 105 << 8;
					cellTargetY[j] = ((y3 * 30) << 1) - 105 << 8;
				}
			}
			break;
		case 12:
			for(int i=0;i<64;i++) {
				cellTargetX[i] = (absValue(random2.nextInt()) % 210) << 8;
				cellTargetY[i] = (absValue(random2.nextInt()) % 210) << 8;
			}
			break;
		case 14:
			for (int y3 = 0; y3 < 8; y3++) {
				for (int x2 = 0; x2 < 8; x2++) {
					int j=(y3 << 3) + x2;
					cellTargetX[j] = (x2 * 30) << 8;
					// Each row keeps its x pitch but collapses to y 105. Mode 16 does the same for
					// columns.
					cellTargetY[j] = 26880;
				}
			}
			break;
		case 16:
			for (int y3 = 0; y3 < 8; y3++) {
				for (int x2 = 0; x2 < 8; x2++) {
					int j=(y3 << 3) + x2;
					cellTargetX[j] = 26880;
					cellTargetY[j] = (y3 * 30) << 8;
				}
			}
			break;
		case 18:
			for (int y3 = 0; y3 < 8; y3++) {
				for (int x2 = 0; x2 < 8; x2++) {
					int j=(y3 << 3) + x2;
					// The grid is offset one screen width to the right. Mode 20 offsets it to the
					// left.
					cellTargetX[j] = (((x2 * 30) + GameConfig.screenWidth)) << 8;
					cellTargetY[j] = (y3 * 30) << 8;
				}
			}
			break;
		case 20:
			for (int y3 = 0; y3 < 8; y3++) {
				for (int x2 = 0; x2 < 8; x2++) {
					int j=(y3 << 3) + x2;
					cellTargetX[j] = (((x2 * 30) - GameConfig.screenWidth)) << 8;
					cellTargetY[j] = (y3 * 30) << 8;
				}
			}
			break;
		case 22:
			for (int y3 = 0; y3 < 8; y3++) {
				for (int x2 = 0; x2 < 8; x2++) {
					int j=(y3 << 3) + x2;
					// Modes 22, 23 and 24 rotate or mirror the 30-pixel grid by swapping and
					// inverting column and row.
					cellTargetX[j] = ((7 - y3) * 30) << 8;
					cellTargetY[j] = (x2 * 30) << 8;
				}
			}
			break;
		case 23:
			for (int y3 = 0; y3 < 8; y3++) {
				for (int x3 = 0; x3 < 8; x3++) {
					int h=(y3 << 3) + x3;
					cellTargetX[h] = ((7 - x3) * 30) << 8;
					cellTargetY[h] = ((7 - y3) * 30) << 8;
				}
			}
			break;
		case 24:
			for (int y3 = 0; y3 < 8; y3++) {
				for (int x3 = 0; x3 < 8; x3++) {
					int h=(y3 << 3) + x3;
					cellTargetX[h] = (y3 * 30) << 8;
					cellTargetY[h] = ((7 - x3) * 30) << 8;
				}
			}
			break;
		default:
			// Any other mode, including odd values except 23, gives the plain grid at col*30 and
			// row*30.
			for (int y3 = 0; y3 < 8; y3++) {
				for (int x3 = 0; x3 < 8; x3++) {
					int h=(y3 << 3) + x3;
					cellTargetX[h] = (x3 * 30) << 8;
					cellTargetY[h] = (y3 * 30) << 8;
				}
			}
			break;
		}
	}

	private static int getCellType(int index) {
		int type = cellTypes3[index] & 255;
		new StringBuffer()
				.append("_table[index]:").append(cellTypes3[index]);
		// Only the exact values 29 and 28, with no flag bits set, map to 4 and 3. Otherwise any
		// flag in 0x7F000 gives 2; for example, 0x1001C gives 2. A low byte of 6 or more gives 5,
		// bit 0x400000 gives 1, and everything else gives 0.
		switch (cellTypes3[index]) {
		case 0x1d:      // == 29
			type = 4;
			break;
		case 0x1c:      //  == 28
			type = 3;
			break;
		default:
			if ((cellTypes3[index] & 0x7F000) != 0) {
				type = 2;
			} else if (type < 0 || type >= 6) {
				type = 5;
			} else if ((cellTypes3[index] & 0x400000) != 0) {
				type = 1;
			} else {
				type = 0;
			}
			break;
		}
		new StringBuffer().append("GetSelectedCellType:").append(type);
		return type;
	}

	private static void nextMenuItem() {
		// Cycles through 13 positions, 0 to 12, wrapping from 12 to 0. It also clears the
		// highlight and touch state so a stale press is not applied to the new item.
		if (menuIndex >= 12) {
			menuIndex = 0;
		} else {
			menuIndex++;
		}
		highlightX=-1;
		touchState = 0;
		clickPending=false;
	}

	// inserts the score into the five-entry table; returns its rank or -1
	private static int addScore(int score) {
		// Only a strictly greater score ranks, so ties go below existing entries. For example,
		// with [900,700,500,300,100], a score of 600 takes rank 2, 100 drops out, and -1 means not
		// ranked.
		for(int i=0;i<5;i++) {
			if(score>recordScores[i]) {
				for(int v1=4;v1!=i;v1--) {
					dates[v1]=dates[v1-1];
					recordScores[v1]=recordScores[v1-1];
				}
				dates[i] = new Date();
				recordScores[i] = score;
				return i;
			}
		}
		return -1;
	}

	private static void prevMenuItem() {
		// This mirrors nextMenuItem, wrapping from 0 back to 12.
		if (menuIndex > 0) {
			highlightX=-1;
			menuIndex--;
			touchState = 0;
		} else {
			highlightX=-1;
			menuIndex = 12;
			touchState = 0;
		}
		clickPending=false;
	}

	private static void nextScoreEntry() {
		// Wraps cursorIndex2 within 0 to keyCount-1. The help page is then prepared for keyOrder
		// at that index, at the cursor's horizontal centre, cursorCenterX + cursorSize/2.
		if (cursorIndex2 >= keyCount - 1) {
			cursorIndex2 = 0;
		} else {
			cursorIndex2++;
		}
		prepareHelpPage(keyOrder[cursorIndex2], cursorCenterX + (cursorSize >> 1), cursorCenterY);
		highlightX=-1;
		touchState = 0;
		clickPending=false;
	}

}
