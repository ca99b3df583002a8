/*
 * Keeps a game's persistent state in static fields and provides board, text and drawing helpers
 * that read and change it. syncRecordStore writes that state to a byte array in one fixed order
 * and reads it back in exactly the same order, so both halves must change together. wrapText
 * breaks a string into line records in a shared buffer for drawing with a BitmapFont2. queueText
 * fills a fixed pool of timed text slots, and swapObjects exchanges entries across the parallel
 * per-cell arrays. renderFrame, drawTile and setActiveFont drive the graphics and sprite objects
 * held in the fields.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Date;

import javax.microedition.androidwrapper.y;

public final class GameBoard extends GameEngine {

	private static y mainGraphics;
	private static y backGraphics2;
	private static BitmapFont2 activeFont;
	private static int eventTimer;
	private static long saveTime;
	private static int historyCount;
	private static int cityIndex;
	private static int fadeLevel;
	private static int gridOriginX;
	private static int gridOriginY;
	private static byte[] profileKeyA;
	private static byte[] profileKeyB;
	private static byte[] profileKeyC;
	private static byte[] profileKeyD;
	private static byte[] profileKeyE;
	private static boolean hasMenu;
	private static int distanceTravelled;
	private static int gameTimeMax;
	private static int difficulty2;
	private static int levelIndex3;
	/**
	 * Each levelData[a][b] entry is an array of shorts, and drawTile reads its indices 5, 6 and 7
	 * as sprite index, frame and animation.
	 */
	private static short[][][] levelData = null;
	private static BitmapFont2[] tileSprites = null;
	private static int savedIndex;
	private static int savedState;
	private static int[] itemTypes;
	private static char[] fullWidthPunctuation;
	private static char[] asciiPunctuation;
	private static int maxLineCount;
	private static int itemTotal;
	private static byte[] byteTable;
	private static int pathCursor;
	private static boolean autoPlay;
	private static int languageId;
	/**
	 * Rows filled by addHistoryRow, which copies 21 ints per row and stops at row 128.
	 */
	private static int[][] gridB;
	private static int blockCount;
	/**
	 * Holds 120 groups of three ints, stored and restored as one flat block of 360 ints.
	 */
	private static int[] bestScores;
	private static byte[] cellFlags2;
	private static byte[] reachMask;
	private static int bonusCoins;
	private static int finalChecksum;
	/**
	 * cellRevealed and bestMedals share one byte per cell in the record, so each value must fit in
	 * four bits.
	 */
	private static byte[] cellRevealed;
	private static byte[] bestMedals;
	private static int gameMode;
	private static int gameSubMode;
	private static int[] cellTypes3;
	private static byte[] cellAlpha;
	private static byte[] focusIndex;
	private static boolean flagLeft;
	private static boolean flagRight;
	private static int[] tileOffsetX;
	private static int[] tileOffsetY;
	private static int[] textBounds;
	private static int lastRank;
	private static Date[] dates;
	private static int[] recordScores;
	private static boolean hasExtraOption;
	/**
	 * slotTimers, slotValues, slotTexts, slotX, slotY, slotColor, slotAlign and slotWrap are
	 * parallel arrays indexed by the 64 text slots that queueText hands out.
	 */
	private static int[] slotTimers;
	private static int[] slotValues;
	private static String[] slotTexts;
	private static int[] slotX;
	private static int[] slotY;
	private static int[] slotColor;
	private static int[] slotAlign;
	private static boolean[] slotWrap;
	private static int menuVariant;
	private static boolean hardMode;
	private static int hitCountA;
	private static int exploderCounter;
	private static int hitCount;
	private static int hitCountD;
	private static int cannonShots;
	private static int hitCountF;
	private static int hitCountG;
	private static int[] goalFlags;
	private static int bestScore2;
	private static int actionTotal;
	private static int activationCount;
	private static int bestCombo;
	private static int bestStreak;
	private static int bestHits;
	private static int flagY;
	private static int flagZ;
	private static int playerZ;
	private static int bestCombo2;
	private static int bonusB;
	private static int bonusC;
	private static int bonusD;
	private static int layoutId;
	private static int layoutSize;
	private static int bestScore3;
	/**
	 * Length of the save buffer, which must be at least the number of bytes the save branch
	 * writes; a shorter buffer throws partway through and nothing is saved.
	 */
	private static int recordSize;
	private static boolean loaded;
	private static int pickIndex;
	private static int pickCount;
	private static boolean firstRun;
	private static boolean needRedraw;
	private static boolean flagTop;
	private static boolean flagTopAlt;
	private static boolean adRewardA;
	private static boolean soundOn2;
	private static String recordStoreName;

	/**
	 * GAME RECORD STORE
	 * 
	 * @param paramBoolean
	 *            Save (true) / Load (false)
	 */
	static void syncRecordStore(boolean paramBoolean) {
		// Saving writes fields in the same order the load branch reads them: ints take four bytes,
		// longs eight, flags and narrow values one byte, so any new field must be added at the
		// same position in both branches.
		long l = System.currentTimeMillis();
		new StringBuffer().append("GameRecordStore - ").append(paramBoolean);
		try {
			if (paramBoolean) {
				// When recordSize is too small, the resulting index exception is caught below and
				// saveRecord is never reached.
				byte[] arrayOfByte = new byte[recordSize];
				new StringBuffer().append("RECORD_STORE_LEN:").append(recordSize);
				int offset = 0;

				offset = writeLong(arrayOfByte, 0, saveTime);
				offset = writeInteger(arrayOfByte, offset, menuVariant);
				arrayOfByte[offset++] = (byte) (hasMenu ? 1 : 0);
				arrayOfByte[offset++] = (byte) (soundOn2 ? 1 : 0);
				arrayOfByte[offset++] = (byte) (adRewardA ? 1 : 0);

				arrayOfByte[offset++] = (byte) (hasExtraOption ? 1 : 0);
				arrayOfByte[offset++] = (byte) (flagTop ? 1 : 0);
				arrayOfByte[offset++] = (byte) (flagTopAlt ? 1 : 0);

				offset = writeInteger(arrayOfByte, offset, distanceTravelled);
				offset = writeInteger(arrayOfByte, offset, bestScore2);
				offset = writeInteger(arrayOfByte, offset, actionTotal);
				offset = writeInteger(arrayOfByte, offset, flagY);
				offset = writeInteger(arrayOfByte, offset, flagZ);
				offset = writeInteger(arrayOfByte, offset, playerZ);
				offset = writeInteger(arrayOfByte, offset, bestScore3);
				// Writes 120 × 3 = 360 ints, which is 1440 bytes of the record.
				for (int i = 0; i < 120; i++) {
					for (int j = 0; j < 3; j++) {
						offset = writeInteger(arrayOfByte, offset, bestScores[i * 3 + j]);
					}
				}
				offset = writeInteger(arrayOfByte, offset, layoutSize);
				// Only the low eight bits of layoutId are kept; the loader sign-extends the byte,
				// so values above 127 come back negative.
				arrayOfByte[offset++] = (byte) layoutId;
				for (int i = 0; i < itemTotal; i++) {
					arrayOfByte[offset++] = byteTable[i];
				}

				// Packs autoPlay into bit 0x10 and hardMode into bit 0x20 of one byte; the loader
				// tests the same masks.
				byte b1 = 0;
				if (autoPlay) {
					b1 = (byte) (b1 | 16);
				}
				new StringBuffer().append("READ   _bAlreadyShownIGP:").append(autoPlay);
				if (hardMode) {
					b1 = (byte) (b1 | 32);
				}
				arrayOfByte[offset++] = b1;

				// firstRun goes into bit 1 and needRedraw into bit 2 of a second flag byte.
				byte b2 = 0;
				if (firstRun)
					b2 = (byte) (b2 | 1);
				if (needRedraw)
					b2 = (byte) (b2 | 2);
				arrayOfByte[offset++] = b2;

				offset = writeInteger(arrayOfByte, offset, pickIndex);
				offset = writeInteger(arrayOfByte, offset, pickCount);

				for (int i = 0; i < 6; i++) {
					offset = writeInteger(arrayOfByte, offset, goalFlags[i]);
				}

				offset = writeInteger(arrayOfByte, offset, activationCount);
				offset = writeInteger(arrayOfByte, offset, bestCombo);
				offset = writeInteger(arrayOfByte, offset, bestStreak);
				offset = writeInteger(arrayOfByte, offset, bestHits);
				offset = writeInteger(arrayOfByte, offset, bestCombo2);

				offset = writeInteger(arrayOfByte, offset, bonusB);
				offset = writeInteger(arrayOfByte, offset, bonusC);
				offset = writeInteger(arrayOfByte, offset, bonusD);

				offset = writeInteger(arrayOfByte, offset, bonusCoins);
				offset = writeInteger(arrayOfByte, offset, hitCountA);
				offset = writeInteger(arrayOfByte, offset, exploderCounter);
				offset = writeInteger(arrayOfByte, offset, hitCount);

				offset = writeInteger(arrayOfByte, offset, hitCountD);
				offset = writeInteger(arrayOfByte, offset, cannonShots);
				offset = writeInteger(arrayOfByte, offset, hitCountF);
				offset = writeInteger(arrayOfByte, offset, hitCountG);

				offset = writeBoolean(arrayOfByte, offset, flagLeft);
				offset = writeBoolean(arrayOfByte, offset, flagRight);

				// These four values are narrowed to one byte each and must stay within -128..127
				// to survive a round trip.
				arrayOfByte[offset++] = (byte) gameMode;
				arrayOfByte[offset++] = (byte) gameSubMode;
				arrayOfByte[offset++] = (byte) difficulty2;
				arrayOfByte[offset++] = (byte) levelIndex3;

				// Each of the five entries takes twelve bytes: a four-byte score followed by the
				// eight-byte time of its Date, so every dates[i] must be non-null before saving.
				for (int i = 0; i < 5; i++) {
					offset = writeInteger(arrayOfByte, offset, recordScores[i]);
					offset = writeLong(arrayOfByte, offset, dates[i].getTime());
				}

				arrayOfByte[offset++] = (byte) cityIndex;
				for (int i = 0; i < 120; i++) {
					// Packs two nibbles into one byte, for example cellRevealed 3 and bestMedals 2
					// give 3 + 0x20 = 0x23.
					arrayOfByte[offset++] = (byte) (cellRevealed[i] + (bestMedals[i] << 4));
				}
				for (int i = 0; i < 12; i++) {
					arrayOfByte[offset++] = reachMask[i];
				}
				for (int i = 0; i < 12; i++) {
					arrayOfByte[offset++] = cellFlags2[i];
				}

				arrayOfByte[offset++] = (byte) lastRank;
				offset = writeInteger(arrayOfByte, offset, blockCount);
				arrayOfByte[offset++] = (byte) languageId;
				for (int i = 0; i < 15; i++) {
					arrayOfByte[offset++] = profileKeyA[i];
				}
				for (int i = 0; i < 15; i++) {
					arrayOfByte[offset++] = profileKeyB[i];
				}
				for (int i = 0; i < 15; i++) {
					arrayOfByte[offset++] = profileKeyC[i];
				}
				for (int i = 0; i < 15; i++) {
					arrayOfByte[offset++] = profileKeyD[i];
				}
				for (int i = 0; i < 15; i++) {
					arrayOfByte[offset++] = profileKeyE[i];
				}
				offset = writeInteger(arrayOfByte, offset, finalChecksum);
				GameEngine.saveRecord(recordStoreName, arrayOfByte);
			} else {
				// Defaults are applied first so that a missing record leaves a fresh state with
				// loaded, hasMenu, soundOn2 and adRewardA all true.
				resetState3();
				loaded = true;
				hasMenu = true;
				soundOn2 = true;
				adRewardA = true;
				int offset = 0;
				byte[] arrayOfByte = GameEngine.loadRecord(recordStoreName);
				if (arrayOfByte != null) {
					// loaded stays false while the record is read and is set true only once
					// languageId has been read, so a short or corrupt record that throws earlier
					// leaves it false.
					loaded = false;
					saveTime = readLong(arrayOfByte, 0);
					offset += 8;
					menuVariant = readInteger(arrayOfByte, offset);
					offset += 4;
					hasMenu = (arrayOfByte[offset++] == 1);
					soundOn2 = (arrayOfByte[offset++] == 1);
					adRewardA = (arrayOfByte[offset++] == 1);
					hasExtraOption = (arrayOfByte[offset++] == 1);
					flagTop = (arrayOfByte[offset++] == 1);
					flagTopAlt = (arrayOfByte[offset++] == 1);
					distanceTravelled = readInteger(arrayOfByte, offset);
					offset += 4;
					// gameTimeMax is set from the stored distance on every load.
					gameTimeMax = distanceTravelled;
					bestScore2 = readInteger(arrayOfByte, offset);
					offset += 4;
					actionTotal = readInteger(arrayOfByte, offset);
					offset += 4;
					flagY = readInteger(arrayOfByte, offset);
					offset += 4;
					flagZ = readInteger(arrayOfByte, offset);
					offset += 4;
					playerZ = readInteger(arrayOfByte, offset);
					offset += 4;
					bestScore3 = readInteger(arrayOfByte, offset);
					offset += 4;
					for (int i = 0; i < 120; i++) {
						for (int j = 0; j < 3; j++) {
							bestScores[i * 3 + j] = readInteger(arrayOfByte, offset);
							offset += 4;
						}
					}
					layoutSize = readInteger(arrayOfByte, offset);
					offset += 4;
					// Read as a signed byte, the same width the save branch wrote.
					layoutId = arrayOfByte[offset++];
					for (int i = 0; i < itemTotal; i++) {
						byteTable[i] = arrayOfByte[offset++];
					}
					byte b = arrayOfByte[offset++];
					autoPlay = (b & 0x10) != 0;
					hardMode = (b & 0x20) != 0;

					b = arrayOfByte[offset++];
					firstRun = (b & 0x1) != 0;
					needRedraw = (b & 0x2) != 0;

					pickIndex = readInteger(arrayOfByte, offset);
					offset += 4;
					pickCount = readInteger(arrayOfByte, offset);
					offset += 4;
					for (int i = 0; i < 6; i++) {
						goalFlags[i] = readInteger(arrayOfByte, offset);
						offset += 4;
					}
					activationCount = readInteger(arrayOfByte, offset);
					offset += 4;
					bestCombo = readInteger(arrayOfByte, offset);
					offset += 4;
					bestStreak = readInteger(arrayOfByte, offset);
					offset += 4;
					bestHits = readInteger(arrayOfByte, offset);
					offset += 4;
					bestCombo2 = readInteger(arrayOfByte, offset);
					offset += 4;

					bonusB = readInteger(arrayOfByte, offset);
					offset += 4;

					bonusC = readInteger(arrayOfByte, offset);
					offset += 4;
					bonusD = readInteger(arrayOfByte, offset);
					offset += 4;

					bonusCoins = readInteger(arrayOfByte, offset);
					offset += 4;

					hitCountA = readInteger(arrayOfByte, offset);
					offset += 4;

					exploderCounter = readInteger(arrayOfByte, offset);
					offset += 4;
					hitCount = readInteger(arrayOfByte, offset);
					offset += 4;

					hitCountD = readInteger(arrayOfByte, offset);
					offset += 4;
					cannonShots = readInteger(arrayOfByte, offset);
					offset += 4;
					hitCountF = readInteger(arrayOfByte, offset);
					offset += 4;
					hitCountG = readInteger(arrayOfByte, offset);
					offset += 4;
					flagLeft = readBoolean(arrayOfByte, offset);
					// Each boolean is skipped as two bytes, so writeBoolean must occupy the same
					// width for the offsets to line up.
					offset += 2;
					flagRight = readBoolean(arrayOfByte, offset);
					offset += 2;

					gameMode = arrayOfByte[offset++];
					gameSubMode = arrayOfByte[offset++];
					difficulty2 = arrayOfByte[offset++];
					levelIndex3 = arrayOfByte[offset++];

					for (int i = 0; i < 5; i++) {
						recordScores[i] = readInteger(arrayOfByte, offset);
						offset += 4;
						dates[i] = new Date(readLong(arrayOfByte, offset));
						offset += 8;
					}

					cityIndex = arrayOfByte[offset++];
					for (int i = 0; i < 120; i++) {
						// The low nibble goes to cellRevealed and the byte shifted right by four
						// goes to bestMedals, reversing the packing used when saving.
						cellRevealed[i] = (byte) (arrayOfByte[offset] & 0xF);
						bestMedals[i] = (byte) (arrayOfByte[offset++] >> 4);
					}

					for (int i = 0; i < 12; i++) {
						reachMask[i] = arrayOfByte[offset++];
					}

					for (int i = 0; i < 12; i++) {
						cellFlags2[i] = arrayOfByte[offset++];
					}

					lastRank = arrayOfByte[offset++];
					blockCount = readInteger(arrayOfByte, offset);
					offset += 4;
					languageId = arrayOfByte[offset++];
					loaded = true;
					for (int i = 0; i < 15; i++) {
						profileKeyA[i] = arrayOfByte[offset++];
					}
					for (int i = 0; i < 15; i++) {
						profileKeyB[i] = arrayOfByte[offset++];
					}
					for (int i = 0; i < 15; i++) {
						profileKeyC[i] = arrayOfByte[offset++];
					}
					for (int i = 0; i < 15; i++) {
						profileKeyD[i] = arrayOfByte[offset++];
					}
					for (int i = 0; i < 15; i++) {
						profileKeyE[i] = arrayOfByte[offset++];
					}
					finalChecksum = readInteger(arrayOfByte, offset);
				}
			}
		} catch (Exception localException) {
			new StringBuffer().append("### GameRecordStore ### ").append(paramBoolean).append("  ------->   Exception: ").append(localException.getMessage());
		}
		new StringBuffer().append("  ------------------   ").append(System.currentTimeMillis() - l).toString();
		new StringBuffer().append("  ------------------   ").append(System.currentTimeMillis() - l).toString();
		new StringBuffer().append("  ------------------   ").append(System.currentTimeMillis() - l).toString();
		new StringBuffer().append("  ------------------   ").append(System.currentTimeMillis() - l).toString();
		new StringBuffer().append("  ------------------   ").append(System.currentTimeMillis() - l).toString();
		new StringBuffer().append("  ------------------   ").append(System.currentTimeMillis() - l).toString();
		new StringBuffer().append("  ------------------   ").append(System.currentTimeMillis() - l).toString();
		return;
	}

	/**
	 * 
	 * @param paramBoolean
	 *            Include/Exclude font
	 * @param paramInt
	 *            Índice en itemTypes de la fuente que se debe de cargar
	 */
	private static void setActiveFont(boolean paramBoolean, int paramInt) {
		// The pack is opened only for the sprite creation and closed right after, so createSprite
		// must run between the two calls.
		if (paramBoolean) {
			GameEngine.openPack("/150");
			// paramInt selects an entry of itemTypes, whose value is passed to createSprite as the
			// resource index.
			activeFont = createSprite(itemTypes[paramInt] + 0, -1, true, true);
			GameEngine.closePack();
		} else {
			activeFont = null;
		}
		return;
	}

	/**
	 * 
	 * @param paramBoolean1
	 *            Draw Main Graphics
	 * @param paramBoolean2
	 *            if false, the panel is refreshed as well
	 */
	private static void renderFrame(boolean paramBoolean1, boolean paramBoolean2) {
		// Width of the text area taken from textBounds, right edge minus left edge.
		int paramInt = textBounds[2] - textBounds[0];

		// fadeLevel is rounded from eight fractional bits to a whole percentage by adding 128 and
		// shifting right by 8, then applied to the width; pathCursor only ever grows to that
		// value. Example: width 200 and fadeLevel 12800 give (12928 >> 8) = 50, so 200 × 50 / 100
		// = 100.
		pathCursor = (pathCursor > paramInt * ((fadeLevel > 0 ? fadeLevel + 128 : 0) >> 8) / 100) ? pathCursor : paramInt * ((fadeLevel > 0 ? fadeLevel + 128 : 0) >> 8) / 100;

		// d is called with the full game rectangle on either the main or the back graphics object,
		// chosen by the first flag.
		if (paramBoolean1)
			mainGraphics.d(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
		else {
			backGraphics2.d(0, 0, DisplayConstants.gameWidth, DisplayConstants.gameHeight);
		}
		// The panel is refreshed only when the second flag is false.
		if (!paramBoolean2) {
			refreshPanel(true);
		}
	}

	/**
	 * Appends one 21-int row to gridB; when 128 rows are stored, further rows are dropped without
	 * notice, and the argument must hold at least 21 ints.
	 */
	private static void addHistoryRow(int[] paramArrayOfInt) {
		if (historyCount != 128) {
			for (int i = 0; i < 21; i++) {
				gridB[historyCount][i] = paramArrayOfInt[i];
			}
			historyCount += 1;
		}
	}

	/**
	 * Draws one tile using the sprite index, frame and animation stored in the level entry; a null
	 * sprite draws nothing.
	 */
	private static void drawTile(int[] paramArrayOfInt, int paramInt1, int paramInt2) {
		short[] arrayOfShort = levelData[paramInt1][paramInt2];
		int i = arrayOfShort[5];
		int j = arrayOfShort[6];
		int k = arrayOfShort[7];
		BitmapFont2 localBitmapFont2 = GameBoard.tileSprites[i];
		if (localBitmapFont2 != null) {
			// A non-negative animation value is passed with bits 0x200 and 0x400 cleared (mask
			// 0xFFFFF9FF); a negative value means a static frame is painted instead.
			if (k >= 0) {
				localBitmapFont2.paintAnimFrame(paramArrayOfInt, k & 0xFFFFF9FF, j, 0, 0, 0);
			} else {
				localBitmapFont2.paintFrame(paramArrayOfInt, j, 0, 0, 0, false);
			}
		}
		return;
	}

	/**
	 * Only ASCII digits and Latin letters count; accented and other Unicode letters return false.
	 */
	private static boolean isAlphaNumeric(char paramChar) {
		return ((paramChar >= '0') && (paramChar <= '9')) || ((paramChar >= 'a') && (paramChar <= 'z')) || ((paramChar >= 'A') && (paramChar <= 'Z'));
	}

	/**
	 * Always swaps the cell types of obj1 and obj2; focus and tile offsets move only when
	 * swapExtra is set, so they stay with their cell slot otherwise. Always returns true.
	 */
	private static boolean swapObjects(int obj1, int obj2, boolean swapExtra, boolean transformSpecial) {
		int tmpType = cellTypes3[obj2];
		cellTypes3[obj2] = cellTypes3[obj1];
		cellTypes3[obj1] = tmpType;
		if (swapExtra) {
			byte tmpFocus = focusIndex[obj2];
			focusIndex[obj2] = focusIndex[obj1];
			focusIndex[obj1] = tmpFocus;
			int tmpY = tileOffsetY[obj2];
			tileOffsetY[obj2] = tileOffsetY[obj1];
			tileOffsetY[obj1] = tmpY;
			int tmpX = tileOffsetX[obj2];
			tileOffsetX[obj2] = tileOffsetX[obj1];
			tileOffsetX[obj1] = tmpX;
		}
		if (transformSpecial) {
			// A moved cell whose low byte is 24 becomes exactly 22 when bit 0x20000 is set;
			// otherwise XOR 24 clears the low byte and OR 23 sets it to 23 while keeping the
			// higher bits, for example 0x10018 becomes 0x10017.
			if ((cellTypes3[obj2] & 0xFF) == 24) {
				if ((cellTypes3[obj2] & 0x20000) != 0) {
					cellTypes3[obj2] = 22;
				} else {
					cellTypes3[obj2] ^= 24;
					cellTypes3[obj2] |= 23;
				}
			}
			if ((cellTypes3[obj1] & 0xFF) == 24) {
				if ((cellTypes3[obj1] & 0x20000) != 0) {
					cellTypes3[obj1] = 22;
				} else {
					cellTypes3[obj1] ^= 24;
					cellTypes3[obj1] |= 23;
				}
			}
			// Any cell that now holds exactly 22 gets alpha Byte.MAX_VALUE (127).
			if (cellTypes3[obj2] == 22) {
				cellAlpha[obj2] = Byte.MAX_VALUE;
			}
			if (cellTypes3[obj1] == 22) {
				cellAlpha[obj1] = Byte.MAX_VALUE;
			}
		}
		return true;
	}

	/**
	 * Uses the first of the 64 slots whose timer is zero or below, so expired slots are reused;
	 * returns false and drops the text when every slot is busy.
	 */
	private static boolean queueText(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, boolean paramBoolean) {
		boolean bool = false;
		for (int i = 0; i < 64; i++) {
			if (slotTimers[i] <= 0) {
				slotTexts[i] = paramString;
				slotTimers[i] = paramInt1;
				slotValues[i] = paramInt2;
				slotX[i] = paramInt3;
				slotY[i] = paramInt4;
				slotColor[i] = paramInt5;
				slotAlign[i] = paramInt6;
				slotWrap[i] = paramBoolean;
				bool = true;
				break;
			}
		}
		return bool;
	}

	private static boolean queueTextAt(String paramString, int paramInt1, int amount, int index, int paramInt4, int paramInt5, boolean paramBoolean) {
		// Places the text at the centre of cell index on an 8-column grid of 30-pixel cells; for
		// example index 10 is column 2, row 1, giving x = gridOriginX + 75 and y = gridOriginY +
		// 45, always with timer 1000, colour 0, align -1 and wrap on.
		return queueText(paramString, 1000, amount, gridOriginX + index % 8 * 30 + 15, gridOriginY + index / 8 * 30 + 15, 0, -1, true);
	}

	/**
	 * Splits a text into lines. This implements the "\n" line break, the "\^"
	 * and "\_" toggles and the "\0".."\9" palette switch.
	 * 
	 * @param bitmapFont
	 * @param text
	 * @param width
	 * @return line table: [0] = number of lines, then per line end index,
	 *         width and style
	 */
	private static short[] wrapText(BitmapFont2 bitmapFont, String text, int width) {

		if (text == null)
			return null;

		// The line table is a single static buffer shared with every other call, so a caller must
		// finish with or copy the result before the next call overwrites it.
		short[] temp = BitmapFont2.wrapBuffer;
		if (temp == null) {
			temp = new short[100];
			BitmapFont2.wrapBuffer = temp;
		}

		int len = text.length();
		// superscript state at the start of the current line
		boolean lineSuperscript = bitmapFont.superscript;
		boolean subscript = bitmapFont.subscript;
		int def_font = bitmapFont.getPalette();
		// Index of the next free line record; records begin at index 1 because index 0 is reserved
		// for the line count.
		int wordStart = 1;
		int lineWidth = 0;
		boolean forceNL = false;
		// Style word for a line: palette in the low 12 bits, 4096 when superscript and 8192 when
		// subscript.
		int color = def_font & 0xFFF | (lineSuperscript ? 4096 : 0) | (subscript ? 8192 : 0);
		boolean superscript = lineSuperscript;
		for (int i = 0; i < len; ++i) {
			char c = text.charAt(i);
			if (c == '\n') {
				// Force newline
				temp[wordStart++] = (short) (i + 1);
				temp[wordStart++] = (short) lineWidth;
				temp[wordStart++] = (short) color;
				color = def_font & 0xFFF | (superscript ? 4096 : 0) | (subscript ? 8192 : 0);
				lineWidth = 0;
			} else if (c == '\\') {
				// A backslash always consumes the following character as an escape, which is never
				// measured.
				c = text.charAt(++i);
				if (c == '^') {
					if (!superscript) {
						superscript = true;
					} else {
						superscript = false;
					}
				} else if (c == '_') {
					if (!subscript) {
						subscript = true;
					} else {
						subscript = false;
					}
				} else {
					// Digits map to palette indices 0..9; any character below '0' wraps to a large
					// char value and fails the paletteCount test, so the palette stays unchanged.
					char font = (char) ((char) (c & 0xFF) - '0');
					if (font < bitmapFont.paletteCount) {
						def_font = font;
					}
				}
			} else {
				// Each visible glyph adds its width plus spacing, and one more pixel while
				// superscript is on.
				lineWidth += bitmapFont.charWidth(c) + bitmapFont.charSpacing();
				if (superscript)
					lineWidth++;

				// Wrapping starts on the glyph that makes the line reach or pass the target width.
				if (lineWidth >= width) {
					// Do we have space left to fit in word?
					if (wordStart < temp.length) {
						boolean isPunctuationMark = false;
						for (int iPunctuation = 0; iPunctuation < fullWidthPunctuation.length; iPunctuation++) {
							if (fullWidthPunctuation[iPunctuation] == c) {
								isPunctuationMark = true;
								break;
							}
						}
						if (!isPunctuationMark) {
							for (int iPunctuation = 0; iPunctuation < asciiPunctuation.length; iPunctuation++) {
								if (asciiPunctuation[iPunctuation] == c) {
									isPunctuationMark = true;
									break;
								}
							}
						}
						// When the overflowing glyph is punctuation, the break moves back one
						// character, and two more when an escape sits just before it, so the mark
						// is not left to open the next line.
						if (isPunctuationMark) {
							if (i > (2) && text.charAt(i - 2) == '\\') {
								i -= 2;
							}
							i--;
							forceNL = true;
						}
						/*
						 * tries to split by words
						 */
						int offset2 = 0;
						// offset2 is the end index of the previous line record, the point from
						// which the current line is measured again.
						if (wordStart > maxLineCount) {
							offset2 = temp[wordStart - maxLineCount];
						}
						// A positive result from findWordStart is how far back the current word
						// begins; moving i back by it puts the break on a word boundary.
						if (findWordStart(text, i, offset2) > 0) {
							i -= findWordStart(text, i, offset2);
							forceNL = true;
						}

						// Let's split here
						if (text.charAt(i) == ' ') {
							temp[wordStart] = (short) (i + 1);
							temp[wordStart + 2] = (short) color;
							color = def_font & 0xFFF | (superscript ? 4096 : 0) | (subscript ? 8192 : 0);
						} else {
							temp[wordStart] = (short) (i);
							temp[wordStart + 2] = (short) color;
							color = def_font & 0xFFF | (superscript ? 4096 : 0) | (subscript ? 8192 : 0);
							--i;
						}
						int lineWidth2 = lineWidth - (bitmapFont.charWidth(c) + bitmapFont.charSpacing());
						// After moving the break back, the line width is recomputed from offset2
						// to the split point, replaying the superscript toggles, because the
						// running total includes characters that now belong to the next line.
						if (forceNL) {
							// measure the line again up to the split point
							lineWidth2 = 0;
							for (int z = offset2; z < i + 1; ++z) {
								char ch = text.charAt(z);
								if (ch != '\n') {
									if (ch == '\\') {
										ch = text.charAt(++z);
										if (ch == '^') {
											if (!lineSuperscript) {
												lineSuperscript = true;
											} else {
												lineSuperscript = false;
											}
										}
									} else {
										lineWidth2 += bitmapFont.charWidth(ch) + bitmapFont.charSpacing();
										if (lineSuperscript)
											lineWidth2++;
									}
								}
							}
							forceNL = false;
						} else {
							lineSuperscript = superscript;
						}
						temp[wordStart + 1] = (short) lineWidth2;

						// Moves to the next record; the line count below divides by 3, so each
						// record takes three shorts.
						wordStart += maxLineCount;
						lineWidth = 0;
						superscript = lineSuperscript;
					} else {
						break;
					}
				}
			}
		}
		// Closes the last line at the end of the text with its width and style.
		temp[wordStart++] = (short) len;
		temp[wordStart++] = (short) lineWidth;
		temp[wordStart] = (short) color;

		// Example: "ab" leaves wordStart at 3 after the final record, giving (3 + 1) / 3 = 1 line;
		// one '\n' adds a record and gives 7 / 3 = 2.
		int numLines = (wordStart + 1) / 3;
		temp[0] = (short) numLines;

		return temp;
	}

	private static void decrementNest() {
		--eventTimer;
		++eventTimer;
	}

	/**
	 * True for any index of 80 or more and for any index whose last decimal digit is 7, 8 or 9;
	 * for example 37 and 85 are true, and 42 is false.
	 */
	private static boolean isSpecialLevel(int paramInt) {
		return paramInt >= 80 || paramInt % 10 >= 7 ? true : false;
	}

}
