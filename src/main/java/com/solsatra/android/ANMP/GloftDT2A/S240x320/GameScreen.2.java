/*
 * Sets up the shared static state for a grid-based game screen in one static initializer. It works
 * out screen layout positions from DisplayConstants.gameWidth and gameHeight, allocates per-cell
 * arrays for a 64-cell board that is 8 cells by 8, and fills colour, id, sound and offset tables.
 * Every field is static, so all code using this class shares one copy, and each value is fixed
 * once when the class is initialized. The block runs top to bottom, and many assignments read
 * fields set a few statements earlier. Moving one of those assignments can quietly turn a derived
 * value into one built on a default zero.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Date;
import java.util.Random;

/**
 * Java initializes a superclass before its subclass, so GameEngine's statics, such as frameDelta,
 * already hold their initialized values when the static block below reads them.
 */
public final class GameScreen extends GameEngine {
	private static int[] barColors;
	private static int barX;
	/**
	 * This is the root of a chain of derived y positions: animFrame, headerY, itemY1, goalCount,
	 * frameCounter and itemY4 all build on it.
	 */
	private static int centerY2;
	private static int bottomY;
	private static int animFrame;
	private static int bottomMargin;
	private static int headerY;
	private static int footerY;
	private static int rightX;
	private static int centerX;
	private static int centerY;
	private static int animStepH;
	private static int animStepI;
	private static int combo;
	private static int bonus;
	private static int bottomBarY;
	private static int maxTime;
	private static int itemCount;
	private static int itemY1;
	private static int goalCount;
	private static int frameCounter;
	private static int itemY4;
	/**
	 * This is one fifth of the width left after 84 pixels are reserved, and the spacing of the
	 * four slot offsets computed from it.
	 */
	private static int cellWidth;
	private static int activeCell;
	private static int hintTimer;
	private static int labelY2;
	private static int iconSpacing;
	private static int gridHeight;
	private static int halfGridWidth;
	private static int menuPage;
	private static boolean[] itemVisible;
	private static long startTime3;
	private static long lastTime;
	private static int animStep;
	private static int animFrame2;
	private static int animDelay;
	private static int animState;
	/**
	 * This is subtracted from the second element of each two-element coordinate array, so it has
	 * to be assigned before those arrays are built.
	 */
	private static int baseOffset;
	private static int[] bubbleColors;
	private static int[] colOffsets;
	private static int[] colorTable;
	private static int[] coordBlinkD;
	private static int[] cellFlags;
	private static int[] cellTypes2;
	private static int[] cellLinks;
	private static int[] cellState;
	private static int[] cellSpawn;
	private static int[] cellTimers2;
	private static int[] cellOffsets;
	private static int[] cellAlternates;
	private static int[] cellTimers;
	private static int[] cellBonus;
	private static int[] cellTypes;
	private static int[] cellStates;
	private static int frameA;
	private static int ammoCount;
	private static int frameC;
	private static int frameD;
	private static int boardSettled;
	private static int animWaitFlag;
	private static int cycleC;
	private static int countL;
	private static int comboCount;
	private static int clearedFlag;
	private static int menuSelection;
	private static int countP;
	private static int countQ;
	private static int bestScore;
	private static int[] itemTypes;
	private static int[] cellWeights;
	/**
	 * There are eight rows, each a separate two-element array, so writing into one row leaves the
	 * others unchanged.
	 */
	private static int[][] boardLayout;
	private static int[] bonusFlags;
	private static boolean isPaused;
	private static short[] cellShorts;
	private static int[] animOffsets;
	private static int animIndex;
	private static SoundMixer mainDialog;
	private static long menuOpenTime;
	private static String headerText;
	private static char[] CHARS_A;
	private static char[] CHARS_B;
	private static int maxLineCount;
	private static int[] keyOrder;
	private static int keyCount;
	private static boolean isMuted;
	private static boolean isActive;
	private static boolean inTransition;
	private static String currentLabel;
	private static int pageIndex;
	private static int[] queue;
	private static boolean awaitingPurchase;
	private static short[][] ratingTable;
	private static int itemTotal;
	private static byte[] byteTable;
	private static short[] reelOffsets;
	private static boolean canSpin;
	private static int overlayOffset;
	private static int progressValue;
	private static int pathCursor;
	private static SoundMixer hudPanel;
	private static int modeIdle;
	private static int cellSpacing;
	private static int colorB;
	private static boolean isBetPlaced;
	private static int dragThreshold;
	private static boolean clickPending;
	private static int autoCount;
	private static boolean isWaiting;
	private static int cooldown;
	private static boolean isDoubleUp;
	private static int frameDelta3;
	private static boolean autoPlay;
	private static boolean centered;
	private static boolean isGameOver;
	private static boolean hideTitleOption;
	private static boolean isCashOut;
	private static boolean bonusActive;
	private static int lastKey3;
	private static int menuPaddedHeight;
	private static int holdCount;
	private static int menuFlags;
	private static boolean inGame;
	private static boolean isShowing;
	private static boolean isConfirmed;
	private static int[] lineBetIds;
	private static int[] lineBetAmounts;
	private static int[] menuIconsA;
	private static int[] menuIconsB;
	private static int[] menuIconsC;
	private static boolean dragging;
	private static int languageId;
	private static boolean adsFlag;
	private static boolean adsReady;
	private static String[] langCodes;
	private static int scrollOffsetA;
	private static int lineCount;
	private static int selectedMenu;
	private static int[] idSetB;
	private static int[] idSetC;
	private static int[] idSetD;
	private static int[] idSetE;
	private static int[] idSetF;
	private static int[] idSetG;
	private static int[] idSetH;
	private static int[] idSetI;
	private static int[] idSetJ;
	private static int[] idSetK;
	private static int[] idSetL;
	private static int[] idSetM;
	private static int[] idSetN;
	private static int[] idSetO;
	private static int[] idSetP;
	private static int[] idSetQ;
	private static int[] idSetR;
	private static int[] idSetS;
	private static int[] idSetT;
	private static int[] idSetU;
	private static int[] idSetV;
	private static int[] idSetW;
	private static int[] idSetX;
	private static int[] messageTextIds;
	private static int[] optsLast;
	private static int currentScreen;
	private static int nextScreen;
	private static boolean[] itemLoaded;
	private static int loadProgress;
	private static int keyRepeatCount;
	private static boolean loadDone;
	private static int[] drawParams;
	/**
	 * Each of the 225 rows is 21 ints wide, the same width as drawParams and gridB's rows.
	 */
	private static int[][] entries;
	private static int[][] gridB;
	private static int bonusCount2;
	private static int[] fieldBuffer;
	private static byte[] dirtyFlags;
	private static int[] pixelBuffer;
	private static BitmapFont2[] dialogLayers;
	/**
	 * This has the same shape as entries, and backupTileGridSmall has the same shape as gridB, so
	 * rows can be copied between each pair without resizing.
	 */
	private static int[][] backupTileGrid;
	private static int[][] backupTileGridSmall;
	private static int backupCursor;
	private static int[] backupScratch;
	private static byte[] backupBytes;
	private static int blockCount;
	private static int frameStepB;
	private static int[][] helpPageTable;
	private static int helpMargin;
	private static int[] bestScores;
	private static byte[] cellMines;
	private static byte[] cellFlags2;
	private static byte[] spriteDataC;
	private static byte[] reachMask;
	private static int bonusCoins;
	private static int finalChecksum;
	private static byte[] cellRevealed;
	private static byte[] bestMedals;
	private static int gameMode;
	private static int gameSubMode;
	private static boolean bonusActive2;
	private static boolean isSpriteVisible;
	private static int[] cellIds;
	private static short[] entityFlags;
	private static int[] arrowDirs;
	private static int bonusThreshold;
	private static int entitySlotB;
	private static short[] columnHeights;
	private static byte[] cellFlags3;
	private static int cellCount;
	private static int[] entityHealth;
	private static int[] colOffsets2;
	private static int[] rowOffsets;
	/**
	 * Together with rows this describes an 8 by 8 board, but the 64-element cell arrays are sized
	 * with a literal, not from these two fields.
	 */
	private static int boardCols;
	private static int rows;
	private static int[] cellTypes3;
	private static int[] cellFlags4;
	private static int[] cellDirty;
	private static int[] entityVelY;
	private static int[] animDelay2;

	static {
		int[] barColorsA = new int[] { 16318421, 16449439, 16174859, 14662668, 16767515, 16769872 };
		int[] panelColors = new int[] { 5080069, 5080069, 12125952, 11691964, 1401774, 12194048, 14123264, 2331560 };
		int[] barColorsB = new int[] { 16318421, 16449439, 16174859, 14662668, 16767515, 16769872 };
		barColors = new int[] { 16750614, 16777215, 16767890, 13785863, 16756047, 16745227 };
		int[] zeroColors = new int[] { 0, 0, 0, 0, 0, 0 };
		int[] highlightColors = new int[] { 16750614, 16777215, 16767890, 13785863, 16756047, 16745227 };
		int[] signalColors = new int[] { -65536, -8421505, -1470459, -16746752, -16776961, -65281 };
		int[] paletteColors = new int[] {
			3889207, 7184671, 5057123, 9398204, 9580079, 14835527, 5974627, 10837167, 3102827, 1817562,
				7995392, 10485760, 9453568, 13663232, 1661541, 2067874
		};
		int[] flipFlags = new int[] { 0, 0, 1, 0, 0, 1, 1, 0 };
		int[] groupIndexes = new int[] { 0, 2, 1, 1, 3, 3, 4, 4 };
		int[] altFlags = new int[] { 0, 1, 0, 1, 0, 1, 0, 1 };
		int[] frameIndexes = new int[] { 0, 1, 2, 1, 3, 4, 5, 6 };
		byte[] slotOrder = new byte[] { 2, 3, 4, 0, 6, 1, 0, 5 };
		boolean[] enabledA = new boolean[] { true, true, true, true, false, true, false, true };
		boolean[] enabledB = new boolean[] { true, true, true, true, false, true, false, true };
		boolean[] enabledC = new boolean[] { true, true, true, false, true, false, true, true };
		int[] stepOffsets = new int[] { 0, 40, 60, 80, 120 };
		int[] altPattern = new int[] { 1, 0, 1, 0, 1, 0, 1, 0 };
		// Layout values are computed once from the display size when the class loads; later
		// changes to DisplayConstants do not move them. For a 240 by 320 display, barX is 120.
		barX = DisplayConstants.gameWidth / 2;
		// This is half the height less 5; at height 320 that is 160 - 5 = 155. Everything derived
		// from animFrame inherits this value, so it must come first.
		centerY2 = DisplayConstants.gameHeight / 2 - 5;
		// This is 145 pixels above the bottom edge: 320 - 25 - 120 = 175.
		bottomY = DisplayConstants.gameHeight - 25 - 120;
		// This copies the number, not a link, so a later write to centerY2 does not change
		// animFrame.
		animFrame = centerY2;
		bottomMargin = DisplayConstants.gameHeight - 3;
		int[] xs5 = new int[] { 7, 15, 24, 32, 40 };
		int[] rowXs = new int[] { 97, 106, 25, 60, 85, 29, 64, 79 };
		int[] rowYs = new int[] { 118, 57, 35, 123, 52, 42, 71, 33 };
		// At height 320 this is 155 - 6 = 149. It must follow the animFrame assignment, or it
		// would read the default 0 and become -6.
		headerY = animFrame - 6;
		footerY = DisplayConstants.gameHeight - 3;
		// This is 14 pixels in from the right edge: 240 - 12 - 2 = 226.
		rightX = DisplayConstants.gameWidth - 12 - 2;
		centerX = barX;
		// The two constants net to +16, giving 155 + 16 = 171.
		centerY = centerY2 + 44 - 28;
		// These are the last pixel column (239 at width 240) and 8 columns to its left (231).
		animStepH = DisplayConstants.gameWidth - 1;
		animStepI = DisplayConstants.gameWidth - 9;
		// At height 320 this is 312, and bonus is given the same value on the next statement.
		combo = DisplayConstants.gameHeight - 8;
		bonus = combo;
		bottomBarY = DisplayConstants.gameHeight - 25;
		// Integer division drops the remainder: 295 / 15 = 19, not 19.67.
		maxTime = bottomBarY / 15;
		// Multiplying before dividing keeps precision: 240 * 4 = 960, then 960 / 5 = 192.
		itemCount = DisplayConstants.gameWidth * 4 / 5;
		int[] slotOffsets = new int[1];
		slotOffsets[0] = 0;
		// With headerY at 149, itemY1 is 149 - 45 = 104, goalCount is 149 - 28 = 121 and
		// frameCounter is 121 + 19 = 140.
		itemY1 = headerY - 57 + 12;
		goalCount = headerY - 57 + 25 + 4;
		frameCounter = goalCount + 8 + 5 + 5 + 1;
		// This is itemY1 plus 67, so 171 at height 320. It must follow itemY1's assignment.
		itemY4 = itemY1 + 52 + 10 + 5;
		// At width 240, 156 / 5 = 31 with the remainder dropped. A width of 84 or less gives zero
		// or a negative width.
		cellWidth = (DisplayConstants.gameWidth - 84) / 5;
		// The entries are cellWidth plus 0 to 3 steps of cellWidth + 21 (52 when cellWidth is 31),
		// listed in step order 3, 1, 0, 2. That gives 187, 83, 31, 135.
		slotOffsets = new int[] {
			cellWidth + (cellWidth + 21) * 3, cellWidth + (cellWidth + 21) * 1, cellWidth, cellWidth + (cellWidth + 21) * 2
		};
		// Each quarter is truncated before it is multiplied. (240 - 12) / 4 = 57 gives 63, 120 and
		// 177, and the three values appear twice.
		int[] columnOffsets = new int[] {
			(DisplayConstants.gameWidth - 12) / 4 + 6,
			(DisplayConstants.gameWidth - 12) / 4 * 2 + 6,
			(DisplayConstants.gameWidth - 12) / 4 * 3 + 6,
			(DisplayConstants.gameWidth - 12) / 4 + 6,
			(DisplayConstants.gameWidth - 12) / 4 * 2 + 6,
			(DisplayConstants.gameWidth - 12) / 4 * 3 + 6
		};
		int[] heights6 = new int[] { 52, 62, 52, 88, 98, 88 };
		// This is 20 pixels above the bottom edge: 300 at height 320.
		activeCell = DisplayConstants.gameHeight - 20;
		// This reads centerY, so it must follow it: 171 - 33 = 138. labelY2 is then 150.
		hintTimer = centerY - 33;
		labelY2 = hintTimer + 12;
		// This is three text lines tall, using ScreenConfig.lineSpacing as it stands when this
		// class initializes.
		iconSpacing = ScreenConfig.lineSpacing * 3;
		// Zero divided by any nonzero width is 0. A width of 0 would throw ArithmeticException
		// here and fail class initialization.
		gridHeight = 0 / DisplayConstants.gameWidth;
		halfGridWidth = DisplayConstants.gameWidth / 2;
		// Multiplication binds tighter than shift, so this is (W * H) >> 6, the pixel count
		// divided by 64 and rounded down: 76800 >> 6 = 1200. It sizes pixelBuffer later, so it
		// must be assigned first.
		menuPage = DisplayConstants.gameWidth * DisplayConstants.gameHeight >> 6;
		// This holds 54 entries, all starting true.
		itemVisible = new boolean[] {
			true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true
		};
	 startTime3 = 0L;
	 lastTime = -30L;
		animStep = 0;
		animFrame2 = -1;
		animDelay = -1;
		int[] layoutCodes = new int[] {
			2, 5, 2, 32, 0, 4, 3, 3, 0, 3, 1, 1, 32, 5, 0, 1, 4, 28, 0, 32, 0, 2, 4, 5, 3, 1, 4,
				1, 32, 3, 2, 3, 4, 28, 0, 32, 2, 5, 4, 5, 3, 0, 1, 4, 32, 0, 0, 4, 4, 2, 2, 32, 5,
				1, 5, 2, 1, 2, 0, 4, 32, 2, 4, 1
		};
		animState = -1;
		// Each array below keeps its first element as written and has 30 taken from its second.
		// For example, bubbleColors becomes {50, 130} and cellBonus becomes {180, 150}.
		baseOffset = 30;
		bubbleColors = new int[] { 50, 160 - baseOffset };
		colOffsets = new int[] { 130, 190 - baseOffset };
		colorTable = new int[] { 68, 236 - baseOffset };
		coordBlinkD = new int[] { 205, 253 - baseOffset };
		cellFlags = new int[] { 20, 121 - baseOffset };
		cellTypes2 = new int[] { 220, 140 - baseOffset };
		cellLinks = new int[] { 20, 205 - baseOffset };
		cellState = new int[] { 223, 218 - baseOffset };
		cellSpawn = new int[] { 145, 121 - baseOffset };
		cellTimers2 = new int[] { 133, 190 - baseOffset };
		cellOffsets = new int[] { 113, 221 - baseOffset };
		cellAlternates = new int[] { 147, 257 - baseOffset };
		cellTimers = new int[] { 80, 148 - baseOffset };
		cellBonus = new int[] { 180, 180 - baseOffset };
		cellTypes = new int[] { 80, 230 - baseOffset };
		cellStates = new int[] { 190, 250 - baseOffset };
		frameA = 0;
		ammoCount = 0;
		frameC = 0;
		frameD = 0;
		boardSettled = 0;
		animWaitFlag = 0;
		cycleC = 0;
		countL = 0;
		comboCount = 0;
		clearedFlag = 0;
		menuSelection = 0;
		countP = 0;
		countQ = 393;
		// Integer division: 320 / 6 = 53.
		bestScore = DisplayConstants.gameHeight / 6;
		// The first eight entries use each of 0 to 7 exactly once, and the last four repeat the
		// first four.
		itemTypes = new int[] { 0, 3, 5, 2, 4, 7, 1, 6, 0, 3, 5, 2 };
		cellWeights = new int[] { 62, 70, 62, 50, 62, 70, 62, 62 };
		boardLayout = new int[][] {
			{ 794670, 792352 }, { 794670, 792352 }, { 794670, 792352 }, { 794670, 792352 }, { 794670, 792352 }, { 794670, 792352 }, { 794670, 792352 }, { 794670, 792352 }
		};
		// This lines up index for index with the eight cellWeights. The only flagged index, 3, is
		// also the one with the lowest weight, 50.
		bonusFlags = new int[] { 0, 0, 0, 1, 0, 0, 0, 0 };
		isPaused = false;
		// This holds 120 entries, mostly zero, the same count as the 120-byte arrays allocated
		// further down.
		cellShorts = new short[] {
			304, 304, 0, 316, 0, 0, 328, 0, 0, 0, 305, 0, 0, 317, 0, 0, 329, 0, 0, 0, 306, 0, 0, 318, 0, 0, 330, 0, 0, 0, 307, 0,
				0, 319, 0, 0, 331, 0, 0, 0, 308, 0, 0, 320, 0, 0, 332, 0, 0, 0, 309, 0, 0, 321, 0, 0, 333, 0, 0, 0, 310, 0, 0, 322,
				0, 0, 334, 0, 0, 0, 311, 0, 0, 323, 0, 0, 335, 0, 0, 0, 312, 0, 0, 324, 0, 0, 336, 0, 0, 0, 313, 0, 0, 325, 0, 0,
				337, 0, 0, 0, 314, 0, 0, 326, 0, 0, 338, 0, 0, 0, 315, 0, 0, 327, 0, 0, 339, 0, 0, 0
		};
		// Stepping the index from 0 to 5 gives values that rise to 5 and fall back to 1, so
		// wrapping to 0 repeats the rise.
		animOffsets = new int[] { 0, 1, 3, 5, 3, 1 };
		animIndex = 0;
		mainDialog = new SoundMixer();
		menuOpenTime = 0L;
		headerText = null;
		// This holds ten characters outside the ASCII range, while CHARS_B holds seven ASCII
		// punctuation marks, so the two lists differ in length.
		CHARS_A = new char[] {
			65306, 65292, 12290, 65307, 65311, 65281, 65289, 12289, 65311, 8221
		};
		CHARS_B = new char[] {
			':', ',', '.', ';', '?', '!', ')'
		};
		maxLineCount = 3;
		// This holds each of 0 to 29 exactly once. keyCount is taken from its length, so adding or
		// removing an entry keeps the count in step.
		keyOrder = new int[] {
			24, 25, 26, 27, 28, 29, 19, 22, 23, 18, 17, 20, 21, 10, 11, 12, 13, 14, 15, 16, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9
		};
		keyCount = keyOrder.length;
		isMuted = false;
		isActive = true;
		inTransition = true;
		currentLabel = null;
		pageIndex = 0;
		queue = new int[10];
		awaitingPurchase = false;
		// This has 28 single-value rows. itemTotal takes the row count, and it sizes byteTable and
		// reelOffsets and feeds recordSize, so adding a row grows all three.
		ratingTable = new short[][] {
			{ 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 },
				{ 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }, { 2000 }
		};
		itemTotal = ratingTable.length;
		byteTable = new byte[itemTotal];
		reelOffsets = new short[itemTotal];
		canSpin = true;
		overlayOffset = 0;
		progressValue = 0;
		pathCursor = 0;
		hudPanel = new SoundMixer();
		modeIdle = 0;
		cellSpacing = 1;
		colorB = 2;
		isBetPlaced = false;
		// For nonnegative widths this is a quarter of the width: 240 >> 2 = 60.
		dragThreshold = DisplayConstants.gameWidth >> 2;
		clickPending = false;
		autoCount = 0;
		isWaiting = false;
		cooldown = -1;
		isDoubleUp = false;
		// This is a one-time copy of GameEngine.frameDelta's value at class-load time. Later
		// changes to frameDelta are not reflected here.
		frameDelta3 = GameEngine.frameDelta;
		autoPlay = false;
		centered = false;
		isGameOver = false;
		hideTitleOption = false;
		isCashOut = false;
		bonusActive = true;
		lastKey3 = -1;
		menuPaddedHeight = 0;
		holdCount = 0;
		menuFlags = 0;
		inGame = false;
		isShowing = false;
		isConfirmed = false;
		// These are the first eight values of lineBetAmounts, which adds 415, 416, 417 and 420.
		lineBetIds = new int[] {
			404, 408, 410, 409, 411, 412, 413, 414
		};
		int[] extraIds = new int[] {
			404, 408, 410, 409, 411, 412, 413, 414, 415, 416, 417, 70, 64
		};
		lineBetAmounts = new int[] {
			404, 408, 410, 409, 411, 412, 413, 414, 415, 416, 417, 420
		};
		int[] extraValues = new int[] {
			118, 46, 70, 64
		};
		menuIconsA = new int[] {
			7, 39, 40, 63, 64
		};
		menuIconsB = new int[] {
			52, 53, 54, 63, 64
		};
		menuIconsC = new int[] {
			75, 56, 57, 70, 64
		};
		dragging = false;
		// -1 lies outside langCodes' index range of 0 to 10, so it cannot be used as an index
		// until it is reassigned.
		languageId = -1;
		adsFlag = false;
		adsReady = false;
		// These are eleven two-letter codes at indices 0 to 10.
		langCodes = new String[] {
			"EN", "DE", "FR", "ES", "IT", "BR", "PT", "TR", "RU", "PL", "ZH"
		};
		scrollOffsetA = 1;
		lineCount = 1;
		selectedMenu = 0;
		// idSetB and idSetC are identical except for their second element.
		idSetB = new int[] {
			0, 131, 1, 10, 130, 5, 73, 382
		};
		idSetC = new int[] {
			0, 69, 1, 10, 130, 5, 73, 382
		};
		idSetD = new int[] {
			1, 42, 43
		};
		// idSetF repeats all of idSetE and adds three entries, and idSetO is idSetE without its
		// final 4.
		idSetE = new int[] {
			5, 20, 18, 22, 128, 25, 28, 4
		};
		idSetF = new int[] {
			5, 20, 18, 22, 128, 25, 28, 4, 15, 6, 404
		};
		idSetG = new int[] {
			4, 123, 13
		};
		int[] idsA = new int[] {
			31, 29, 28
		};
		int[] idsB = new int[] {
			5, 32, 6
		};
		idSetH = new int[] {
			124, 16, 17
		};
		idSetI = new int[] {
			125, 126, 127, 128
		};
		// idSetJ, idSetN and idSetU hold the same three values but are separate arrays, so
		// changing one leaves the others as they are.
		idSetJ = new int[] {
			38, 39, 40
		};
		idSetK = new int[] {
			14, 42, 43
		};
		idSetL = new int[] {
			-1, 35, 32, 20, 18, 22, 128, 25, 28, 48, 181
		};
		idSetM = new int[] {
			45, 39, 40
		};
		idSetN = new int[] {
			38, 39, 40
		};
		idSetO = new int[] {
			5, 20, 18, 22, 128, 25, 28
		};
		idSetP = new int[] {
			-1, 35, 33, 5, 32, 36, 48, 181
		};
		// idSetQ and idSetR repeat idSetH and idSetI and end with the same two extra values, -1
		// and 63.
		idSetQ = new int[] {
			124, 16, 17, -1, 63
		};
		idSetR = new int[] {
			125, 126, 127, 128, -1, 63
		};
		idSetS = new int[] {
			45, 39, 40
		};
		idSetT = new int[] {
			52, 53, 54
		};
		idSetU = new int[] {
			38, 39, 40
		};
		idSetV = new int[] {
			58, 59, 60
		};
		idSetW = new int[] {
			55, 56, 57
		};
		idSetX = new int[] {
			72, 178, 175, 48
		};
		messageTextIds = null;
		optsLast = null;
		currentScreen = -1;
		nextScreen = -1;
		// This holds 50 entries, false at indices 0 to 3, 5 and 6 and true everywhere else.
		itemLoaded = new boolean[] {
			false, false, false, false, true, false, false, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true
		};
		loadProgress = -1;
		keyRepeatCount = 0;
		loadDone = false;
		// This is 21 ints, the same width as each row of entries and gridB.
		drawParams = new int[21];
		entries = new int[225][21];
		gridB = new int[128][21];
		bonusCount2 = 0;
		fieldBuffer = new int[1];
		dirtyFlags = new byte[40];
		// This has one int per 64 pixels of screen, 1200 at 240 by 320, because menuPage was
		// computed earlier in the block.
		pixelBuffer = new int[menuPage];
		// Two slots, both null until something assigns them.
		dialogLayers = new BitmapFont2[2];
		// These backup arrays mirror the shapes of entries, gridB, fieldBuffer and dirtyFlags one
		// for one.
		backupTileGrid = new int[225][21];
		backupTileGridSmall = new int[128][21];
		backupCursor = 0;
		backupScratch = new int[1];
		backupBytes = new byte[40];
		blockCount = 0;
		frameStepB = 0;
		// There are 30 rows of six ints. The fifth and sixth columns come in runs: 348 and 5 for
		// rows 0 to 4, 349 and 4 for rows 5 to 9, 350 and 2 for rows 10 to 16, and 351 and 2 for
		// rows 17 to 23. The last six rows all end in 0.
		helpPageTable = new int[][] {
			{ 359, -1, -1, -1, 348, 5 }, { 360, 41, -1, 0, 348, 5 }, { 361, -1, -1, -1, 348, 5 }, { 362, -1, -1, -1, 348, 5 }, { 363, -1, -1, -1, 348, 5 }, { 366, -1, -1, -1, 349, 4 },
				{ 365, -1, -1, -1, 349, 4 }, { 367, -1, -1, -1, 349, 4 }, { 368, -1, -1, -1, 349, 4 }, { 364, -1, -1, -1, 349, 4 }, { 369, 6, -1, 5, 350, 2 },
				{ 370, 6, -1, 2, 350, 2 }, { 371, 6, -1, 4, 350, 2 }, { 372, 6, -1, 6, 350, 2 }, { 373, 6, -1, 3, 350, 2 }, { 374, 44, 5, -1, 350, 2 },
				{ 375, 6, 110, -1, 350, 2 }, { 357, 37, 0, -1, 351, 2 }, { 355, 34, 0, -1, 351, 2 }, { 353, 36, 0, -1, 351, 2 }, { 354, 35, 0, -1, 351, 2 },
				{ 356, 38, 0, -1, 351, 2 }, { 352, 39, 0, -1, 351, 2 }, { 358, 40, 0, -1, 351, 2 }, { 285, -1, -1, -1, -1, 0 }, { 286, -1, -1, -1, 281, 0 },
				{ 287, -1, -1, -1, 282, 0 }, { 288, -1, -1, -1, 351, 0 }, { 289, -1, -1, -1, 283, 0 }, { 290, -1, -1, -1, 284, 0 }
		};
		helpMargin = 0;
		int[] thresholds = new int[] {
			0, 500, 1000, 1750, 3000
		};
		// The 120-byte arrays (cellMines, spriteDataC, cellRevealed and bestMedals) share one
		// length, as do the 12-byte cellFlags2 and reachMask.
		bestScores = new int[360];
		cellMines = new byte[120];
		cellFlags2 = new byte[12];
		spriteDataC = new byte[120];
		reachMask = new byte[12];
		int[] zeros5 = new int[] {
			0, 0, 0, 0, 0
		};
		bonusCoins = 0;
		finalChecksum = 0;
		cellRevealed = new byte[120];
		bestMedals = new byte[120];
		gameMode = 0;
		gameSubMode = 0;
		bonusActive2 = false;
		isSpriteVisible = false;
		// These 64-element arrays match the 8 by 8 board set by boardCols and rows. Enlarging the
		// board means resizing each of them by hand.
		cellIds = new int[64];
		entityFlags = new short[64];
		arrowDirs = new int[64];
		bonusThreshold = -1;
		entitySlotB = -1;
		columnHeights = new short[15];
		cellFlags3 = new byte[32];
		cellCount = -1;
		entityHealth = new int[16];
		colOffsets2 = new int[10];
		rowOffsets = new int[10];
		// Cell indices run row by row, so an index of row * 8 + column stays within the 64-element
		// arrays for rows and columns 0 to 7.
		boardCols = 8;
		rows = 8;
		cellTypes3 = new int[64];
		cellFlags4 = new int[64];
		cellDirty = new int[64];
		entityVelY = new int[64];
		animDelay2 = new int[64];
		cellPowerup = new int[64];
		cellBlocked = new byte[64];
		cellClearPending = new byte[64];
		cellSpin = new byte[64];
		cellFrozen = new byte[64];
		cellTimers3 = new int[64];
		cellTimer = new int[64];
		cellAlpha = new byte[64];
		cellExplodeFlags = new byte[64];
		cellGroup = new byte[64];
		cellLink = new byte[64];
		cellNeighbors = new byte[64];
		// These twelve-element arrays are allocated together and share one index range, 0 to 11.
		groupFlags = new int[12];
		anchorX = new byte[12];
		anchorY = new byte[12];
		cellMode = new byte[12];
		cellColX = new int[12];
		cellColY = new int[12];
		cellCounter = new int[64];
		edgeDirX = new byte[64];
		edgeDirY = new byte[64];
		cellSpeeds = new int[64];
		cellModes = new byte[64];
		savedModes = new int[64];
		cellFilled = new byte[64];
		cellBadge = new int[64];
		cellCount3 = new byte[64];
		matchMask = new int[64];
		cellFlagBits = new byte[8];
		cellTarget = new int[64];
		monsterTypes = new int[5];
		slotIds = new int[5];
		slotState = new byte[5];
		cellBlend = new int[64];
		hintTimer3 = 64;
		gateCount = 0;
		// These four 200-entry arrays are allocated together and share one index range, 0 to 199.
		bubbleLinks = new int[200];
		playerSprite = new SoundMixer();
		currentCell = new SoundMixer();
		animator = new SoundMixer();
		leftHitBox = new SoundMixer();
		bubbleKinds = new byte[200];
		bubbleHits = new byte[200];
		bubbleDelays = new int[200];
		startX = 0;
		startY = 0;
		hintCooldown = -1;
		currentLevel2 = 0;
		bonusTriggered = false;
		flagLeft = true;
		flagRight = true;
		SoundMixer soundMixer = new SoundMixer();
		animalSprites = new SoundMixer();
		// These are four separate SoundMixer instances, not four references to one.
		mixerSlots = new SoundMixer[] { new SoundMixer(), new SoundMixer(), new SoundMixer(), new SoundMixer() };
		animating2 = false;
		focusedIndex = -1;
		isRetry = false;
		swapDone = false;
		busy = false;
		chainEnabled = false;
		hasLockedCell = false;
		changed = false;
		canMove = true;
		flagM = true;
		hasSave = false;
		bonusEarned = false;
		clearedCount = 0;
		extraLives = 0;
		cellFreezeTimers = new int[64];
		cellFrame = new int[64];
		tileOffsetX = new int[64];
		tileOffsetY = new int[64];
		cellTargetX = new int[64];
		cellTargetY = new int[64];
		counters = new int[5];
		slotValues = new int[5];
		slotKeys = new int[5];
		comboCount3 = 0;
		hasHint = false;
		hasBonus = false;
		hasCombo = false;
		autoShuffle = false;
		isReplay = false;
		hadMatch = false;
		hoverSlot = false;
		canRestart = false;
		animating3 = false;
		canSlide = false;
		hasPickup = false;
		fullscreen = false;
		fillMode = false;
		hasKey = false;
		allowOverlap = false;
		hasTrap = false;
		hasBeacon = false;
		hasSound = false;
		hasVibrate = false;
		smokeInterval = 0;
		cycleLength = 0;
		bonusTick = 0;
		bonusActive3 = false;
		textBounds = new int[4];
		colorCount = 6;
		lastRank = 1;
		// These five 32-slot arrays are allocated together. cascadeIndex starts one below their
		// first valid index, 0.
		cascadeLength = new int[32];
		cascadeCell = new int[32];
		cascadeType = new byte[32];
		cascadeValue = new int[32];
		cascadeDirection = new byte[32];
		cascadeIndex = -1;
		// Five null Date references, allocated alongside the five-int recordScores.
		dates = new Date[5];
		recordScores = new int[5];
		blockMask = new int[64];
		boardReady = false;
		hintCount = 0;
		bonusTimer2 = 0;
		hintHorizontal = false;
		hintVertical = false;
		hasExtraOption = true;
		// These eight 64-slot arrays are allocated together. slotTexts starts as all nulls and
		// slotWrap as all false.
		slotBuffer = new int[64];
		slotX = new int[64];
		slotTexts = new String[64];
		slotY = new int[64];
		slotColor = new int[64];
		slotAlign = new int[64];
		slotSpeed = new int[64];
		slotWrap = new boolean[64];
		animalKinds = new int[4];
		movingFlag = false;
		endPending = true;
		lastPickIndex = -1;
		// In a row-major grid 8 cells wide, +1 and -1 step within a row and +8 and -8 step a whole
		// row. The offsets alone do not stop at row edges: cell 7 + 1 is cell 8, the start of the
		// next row.
		neighborOffsets = new int[] {
			0, 1, -1, 8, -8
		};
		fullRedraw = false;
		mapHidden = false;
		lastHintTime = 0L;
		clickState = 0;
		idleDelay = 0;
		frameStartTime = 0L;
		new SoundMixer();
		// Read index for index, these give the unit steps (1,0), (-1,0), (0,1) and (0,-1).
		dirDx = new int[] {
			1, -1, 0, 0
		};
		dirDy = new int[] {
			0, 0, 1, -1
		};
		bonusFinished = false;
		// Paired by index, these give all four combinations of 15 and 29.
		rowLimits = new int[] {
			15, 15, 29, 29
		};
		colLimits = new int[] {
			15, 29, 15, 29
		};
		effectId = 0;
		alertLevel = 0;
		// In an 8-wide row-major grid, +7 and +9 reach the two cells diagonally below, and the two
		// arrays list them in opposite order.
		dirOffsetsA = new int[] {
			7, 9
		};
		dirOffsetsB = new int[] {
			9, 7
		};
		// Each of these four arrays holds three of the four grid steps: A drops -1, B drops +1, C
		// drops +8 and D drops -8.
		neighborOffsetsA = new int[] {
			1, 8, -8
		};
		neighborOffsetsB = new int[] {
			-1, 8, -8
		};
		neighborOffsetsC = new int[] {
			-1, 1, -8
		};
		neighborOffsetsD = new int[] {
			-1, 1, 8
		};
		menuVariant = 1;
		hardMode = false;
		cursorSpriteThird = null;
		statusText = null;
		int[] scoreLevels = new int[] {
			500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000
		};
		int[] scoreSteps = new int[] {
			10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80
		};
		colorPermutation = new int[6];
		hitCountA = 0;
		exploderCounter = 0;
		hitCount = 0;
		hitCountD = 0;
		cannonShots = 0;
		hitCountF = 0;
		hitCountG = 0;
		keyIndexA = -1;
		keyIndexB = -1;
		themeOffsets = new byte[] {
			2, -2, -1, -1
		};
		subtitleOffsets = new byte[] {
			-1, -1, 2, -2
		};
		footerOffsets = new byte[] {
			2, -2, 1, 1
		};
		flipDirs = new byte[] {
			1, 1, 2, -2
		};
		neighborOffsets2 = new int[] {
			-1, 1
		};
		// stepX and stepY both have 32 entries and are paired by index. The small steps before the
		// last index stay within -5 to 4, and the final entries, -9999 and 9999, are far outside
		// that range.
		stepX = new int[] {
			0, 1, 2, 2, 1, 0, -1, -2, -2, -2, -2, -1, 0, 1, 2, 3, 4, 4, 4, 4, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4,
				-5, -9999
		};
		stepY = new int[] {
			-1, -1, 0, 1, 2, 2, 2, 1, 0, -1, -2, -3, -3, -3, -3, -3, -2, -1, 0, 1, 2, 3, 4, 4, 4, 4, 4, 4, 4,
				3, 2, 9999
		};
		hasPathLink = false;
	 // These six 40-element path arrays are allocated together and share one index range, 0 to 39.
	 pathX = new int[40];
	 pathY = new int[40];
	 pathNextX = new int[40];
	 pathNextY = new int[40];
	 pathCol = new int[40];
	 pathRow = new int[40];
		noMatchTurns = 0;
		// These six-element arrays match colorCount, which is set to 6 earlier in the block, and
		// colorPermutation.
		typeCounts = new int[6];
		colorBuckets = new int[6];
		colorStarts = new int[6];
		colorEnds = new int[6];
		goalFlags = new int[6];
		bestScore2 = 0;
		actionTotal = 0;
		activationCount = 0;
		bestCombo = 0;
		bestStreak = 0;
		bestHits = 0;
		flagY = 0;
		flagZ = 0;
		playerZ = 0;
		bestCombo2 = 0;
		comboCounter = 0;
		bonusB = 0;
		bonusC = 0;
		bonusD = 0;
		layoutId = 0;
	 layoutSize = 0;
		bestScore3 = 0;
		rowIndex = 0;
	 scoreDelta = 0;
		rankOrder = new int[6];
		bannerIndex = 0;
		hintText = "";
		dialogSprite = new SoundMixer();
		int[] weights = new int[] {
			2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6
		};
		// Sixteen snapshots, each with 64 ints (one per board cell) plus a separate row of 26
		// ints.
		historySnapshots = new int[16][64];
		historyMeta = new int[16][26];
		targetIndex = -1;
		wasTouched = false;
		// There are 256 null references and a 256-int index array, with entityCount starting at
		// zero.
		entities = new SoundMixer[256];
		entityIndex = new int[256];
		entityCount = 0;
		bonusActive4 = 0;
		newRecord = true;
		// The constant terms sum to 1887, so with 28 ratingTable rows this is 1915. It must follow
		// the itemTotal assignment, or it would use 0 and come out as 1887.
		recordSize = itemTotal + 32 + 4 + 4 + 1 + 1 + 8 + 1 + 60 + 1 + 1 + 120 + 12 + 1440 + 24 + 4 + 20 + 40 + 2 + 2 + 12 + 1 + 4 + 1
			+ 1 + 15 + 15 + 15 + 15 + 15 + 15 + 1;
		loaded = false;
		assetsReady = true;
		pickIndex = 0;
		pickCount = 0;
		firstRun = true;
		needRedraw = true;
		introOffset = 0;
		// The no-argument Random constructor picks a different seed on each run, so sequences
		// drawn from it are not repeatable.
		random2 = new Random();
		bossMode = false;
		prevState2 = -1;
		nextState = -1;
		hasCellsA = false;
		hasCellsB = false;
		hasCellsC = false;
		flagTop = false;
		flagTopAlt = false;
		adRewardA = false;
		soundOn2 = false;
		soundChannelSounds = new int[2];
		lastSoundFrame = -1;
		// The three sound tables each have 33 entries and line up index for index.
		soundPriorities = new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 2, 7, 7, 7, 7, 7, 7, 7, 4, 5, 5, 5, 7, 9, 8, 7, 7, 7, 1, 5, 7
		};
		soundLooping = new boolean[] {
			true, true, true, true, true, true, true, true, true, true, true, true, true, false, false, false, false, false, false, false, true, true, true, true, true, true,
				true, true, true, true, true, true, true
		};
		soundAllowedFlags = new boolean[] {
			true, true, true, true, true, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false,
				false, false
		};
		moveHistory = new int[32];
		hiddenA = 0;
		hiddenB = 0;
		hoverIndex = -1;
		actionFlag = 0;
		lastTapTime = 0L;
		lastKeyTime = 0L;
		firstTimeAction = false;
		helpRequested = false;
		lastKeyCode2 = -1;
		int[] hashes = new int[] {
			-668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144, -671088626
		};
		byte[] digits = new byte[] {
			48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102
		};
		byte[] markers = new byte[] {
			44, 46, 125, 46, 125, 46, 125, 46, 125
		};
		// Twenty rows of ten ints, with touchButtonCount starting at zero.
		touchButtons = new int[20][10];
		touchButtonCount = 0;
		lastEvent = -1;
		cursorMoved = true;
		blinkToggle = false;
		blinkDirection = false;
		blinkOffset = 0;
		// This is read as (value, flag) pairs, hence the division by two. The 100 first values
		// rise steadily from 3001 to 29958, and each flag is 0, 1 or 2.
		entryTable = new int[] { 
		 3001,0x0000, 3032,0x0000, 3063,0x0000, 3095,0x0002, 3127,0x0000, 3159,0x0000, 3191,0x0002, 3224,0x0000, 3256,0x0002, 3289,0x0000,
		 3322,0x0002, 3355,0x0000, 3389,0x0002, 3423,0x0000, 3457,0x0002, 3492,0x0002, 3527,0x0000, 3562,0x0002, 3598,0x0002, 3634,0x0000,
		 3670,0x0002, 3708,0x0002, 3745,0x0002, 3784,0x0000, 3823,0x0002, 3862,0x0002, 3902,0x0002, 3944,0x0000, 3985,0x0002, 4028,0x0002,
		 4072,0x0002, 4117,0x0000, 4163,0x0002, 4210,0x0002, 4258,0x0002, 4308,0x0000, 4359,0x0002, 4412,0x0002, 4466,0x0002, 4522,0x0000,
		 4580,0x0002, 4640,0x0002, 4702,0x0002, 4767,0x0000, 4834,0x0002, 4904,0x0002, 4976,0x0002, 5052,0x0000, 5131,0x0002, 5213,0x0002,
		 5299,0x0002, 5389,0x0002, 5484,0x0000, 5583,0x0002, 5687,0x0002, 5796,0x0002, 5911,0x0000, 6032,0x0002, 6159,0x0002, 6293,0x0002,
		 6435,0x0000, 6584,0x0002, 6742,0x0002, 6909,0x0002, 7086,0x0002, 7273,0x0002, 7471,0x0000, 7681,0x0002, 7904,0x0002, 8140,0x0002,
		 8391,0x0002, 8657,0x0002, 8940,0x0000, 9241,0x0002, 9561,0x0002, 9901,0x0002, 10263,0x0002, 10648,0x0002, 11058,0x0000, 11495,0x0002,
		 11961,0x0002, 12456,0x0002, 12985,0x0001, 13549,0x0002, 14150,0x0002, 14791,0x0001, 15474,0x0002, 16204,0x0002, 16983,0x0001, 17814,0x0002,
		 18701,0x0002, 19648,0x0001, 20659,0x0002, 21740,0x0002, 22893,0x0002, 24126,0x0002, 25442,0x0002, 26849,0x0002, 28352,0x0002, 29958,0x0002,
	 };
		entryCount3 = entryTable.length / 2;
		// This has one int per entryTable pair, 100 in total.
		expThresholds = new int[entryCount3];
		spawnQueue = new int[30][9];
		sectionCursor = 0;
		menuOffset = 0;
 menuSlot = 2;
		startOption = 0;
		optionFirst = 1;
		optionSecond = 2;
		optionThird = 3;
		optionFourth = 4;
		optionFifth = 5;
		iconIndex2 = -1401355231;
		iconTable = new int[] {
		 -771724915, -505916774, -1674379024, -506379008, -1674379024, -763732224, -515309426, -766741248,
	 };
		// This copies iconIndex2's value, so it must stay after that assignment or it would take
		// the default 0.
		initialKey = iconIndex2;
		// A quarter of the height: 320 / 4 = 80.
		rowHeight = DisplayConstants.gameHeight / 4;
		baseCol = 0;
		pieceIndexes = new int[] {
			-1, 39, 40
		};
		// fontTableA and fontTableB each have 14 entries and differ only at indices 2, 4, 6 and
		// 12.
		fontTableA = new int[] { 
			16777215, 0, 53496, 0, 16711960, 0, 16285696, 0, 0, 16777215, 63592, 0, 0, 16777215,
	 };
		fontTableB = new int[] { 
			16777215, 0, 16285696, 0, 53496, 0, 16310288, 0, 0, 16777215, 63592, 0, 24744, 16777215,
	 };
		hudText = "x.x.x";
		// The string is the standard MIDlet version attribute key, whatever the field's name
		// suggests.
		languageFile = "MIDlet-Version";
		recordStoreName = "CasinoDQ";
	}

}
