/*
 * Screen handlers that each take a phase: 0 prepares the screen, 1 handles input, 2 paints, and 3
 * to 5 forward to checkReady, resetScreen and processInput. All handlers share the static fields
 * below, so only one screen's values are valid at a time, and phase 0 must run before phases 1 and
 * 2. In the input phase, pressedKey is turned into a button event in lastEvent. That event then
 * drives paging, selection or leaving through mapKey. A nonzero effectPending marks the panel
 * cached in mainGraphics as stale. The paint phase redraws that panel once, clears the flag, then
 * paints backgroundImage and the overlays onto backGraphics2 every frame.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import java.util.Date;

import javax.microedition.androidwrapper.y;
import javax.microedition.androidwrapper.z;

// Per-screen handlers of the game. Each handler takes a phase: 0 sets the screen up,
// 1 updates it, 2 paints it, 3 to 5 forward to the shared lifecycle steps.
public final class GameScreen extends GameEngine {

	/**
	 * Read by the select screen's paint phase: while it equals 6, effectPending is never cleared
	 * there, so the panel is rebuilt every frame.
	 */
	private static int prevState;

	private static boolean miscColorFlag;

	private static boolean showSubtitle;

	private static int translateY2;

	private static int effectTimer4;

	private static int trackCount;

	private static long startTime;

	private static long endTime;

	private static int displayTimer;

	private static z backgroundImage;

	private static y mainGraphics;

	private static y backGraphics2;

	private static String statusText;

	/**
	 * Status screen's copy of the last seen multiplier. Phase 0 sets it to -1 so the first update
	 * always sees a change and marks the panel stale.
	 */
	private static int currentLevel;

	private static int languageIndex;

	private static boolean viewOffset;

	private static String[] statusTexts;

	private static int menuIndex;

	private static int buttonX;

	private static int buttonWidth;

	private static int wrapWidth;

	private static int cursorIndex2;

	private static int cursorSize;

	private static int cursorIndex;

	private static int barLeft;

	private static int menuCursor;

	private static int menuScroll;

	private static int menuOffset;

	private static boolean menuVisible;

	private static int menuTimer;

	/**
	 * Result of the latest text wrap. Element 0 holds the line count, which is read as lineCount
	 * and passed as the number of lines to draw.
	 */
	private static short[] lineBreaks;

	private static String rankText;

	private static int lastRankIndex;

	private static int page1;

	private static int lastMenuItem;

	private static int blockHeight;

	private static int lineHeight;

	private static int lineCount;

	private static int messageX;

	private static int levelIndex2;

	private static short gameMode2;

	private static int menuRowCount;

	private static int rankResult;

	private static Date lastDate;

	private static int touchState;

	private static boolean blocked;

	private static boolean hasMenu;

	private static int touchX;

	private static int touchY;

	private static int dragOffset;

	private static int dragOriginY;

	/**
	 * Index of the page shown on the scrolling status and rank screens. It is compared each frame
	 * with currentLevel or lastRankIndex to detect a page change.
	 */
	private static int multiplier;

	private static boolean showOverlay;

	private static int highlightX;

	/**
	 * Nonzero means the cached panel must be redrawn. Handlers set it to -1 at setup or on a page
	 * change, and the paint phase resets it to 0 after redrawing.
	 */
	private static int effectPending;

	private static BitmapFont2[] fonts;

	private static BitmapFont2[] imageStateSprites;

	private static int[] imageData;

	private static int[] imageData2;

	private static int screenMode;

	private static int currentMode;

	/**
	 * When set, the select screen leaves exactly as its back button does and clears both this flag
	 * and exitRequested.
	 */
	private static boolean returnRequested = false;

	/**
	 * Package-visible request to leave. The toggle screen treats it as back, and the panel screen
	 * turns it into mode 26. Each clears it after use.
	 */
	static boolean exitRequested = false;

	/**
	 * Key code for the current frame. Every input phase resets it to 0 at the end, so a press is
	 * handled in one frame only.
	 */
	private static int pressedKey = 0;

	private static short[][][] tiles = null;

	private static short[][][] mapGrid = null;

	private static int delayTicks = 40;

	private static int[] animFrames;

	private static int animIndex;

	private static int animTimer;

	private static int animCount;

	private static int animSpeed;

	private static int animX;

	private static int animY;

	private static int animState;

	private static int fadeLevel;

	private static int scoreValue;

	private static int[] slotLevels;

	private static int[] slotScores;

	private static int[][] slotGrid;

	private static long menuOpenTime;

	private static int[] keyOrder;

	private static int itemTotal;

	private static boolean isMuted;

	private static boolean isActive;

	private static boolean inTransition;

	private static String levelCompletionLabel;

	/**
	 * First line of levelCompletionLabel shown on the text screen; it advances in steps of 7
	 * lines.
	 */
	private static int pageIndex;

	private static int tokenCount;

	private static byte[] tokens;

	private static boolean animating;

	private static boolean clickPending;

	private static int autoCount;

	private static boolean isWaiting;

	private static boolean inGame;

	private static boolean dragging;

	private static int textMode;

	private static int selectedMenu;

	private static int[] optsLast;

	private static int currentScreen;

	private static int hintIndex;

	/**
	 * Per-slot state for the 12 status slots: 0, 1 or 2 select how the slot is drawn in phase 0.
	 */
	private static byte[] slotData;

	private static int progressValue;

	private static byte[] cellRevealed;

	private static boolean bonusActive;

	private static int bonusThreshold;

	private static SoundMixer rankAnimator;

	private static boolean hasSave2;

	private static boolean animating3;

	private static boolean canSlide;

	private static boolean hasPickup;

	private static boolean fullscreen;

	private static boolean hasKey;

	private static boolean hasTrap;

	private static boolean hasBeacon;

	private static boolean resumePending;

	private static long lastKeyTime;

	private static boolean helpRequested;

	private static int touchButtonCount;

	/**
	 * Button event for this frame, set by touch handling or by translated keys. Every handler
	 * reacts to 65537 and 65538 by stepping back or forward, and to 63 or 65541 by leaving.
	 */
	private static int lastEvent;

	private static boolean cursorMoved;

	static String hudText;

	/**
	 * Registers five key pairs, allocates the two pixel buffers, puts the shared state at its
	 * starting values and loads the string table before any screen runs.
	 */
	GameScreen(Object obj, Object obj2) {
		super(obj, obj2);
		putKeyMapping(false, 50, 8);
		putKeyMapping(false, 52, 10);
		putKeyMapping(false, 54, 12);
		putKeyMapping(false, 56, 14);
		putKeyMapping(false, 53, 11);
		// Both buffers have the same size. The first goes to BitmapFont2 through setBufferObject
		// and the second is assigned to its static field directly.
		imageData = new int[6486];
		imageData2 = new int[6486];
		BitmapFont2.setBufferObject((Object) imageData);
		BitmapFont2.pixelBuffer2 = imageData2;
		currentMode = 1;
		// screenMode and prevState start at -1, so no branch keyed on a particular previous screen
		// matches before the first transition.
		screenMode = -1;
		prevState = -1;
		miscColorFlag = false;
		showSubtitle = true;
		effectTimer4 = 0;
		translateY2 = 0;
		displayTimer = 0;
		trackCount = 0;
		startTime = 0L;
		endTime = -1L;
		// Exceptions from string loading are caught and dropped, so construction always completes
		// even if the table is not loaded.
		try {
			languageIndex = 0;
			new StringBuffer().append("_language:").append(0);
			loadStrings(0);
			// If string 58 comes back missing, memory is collected and the table is loaded once
			// more; no further retry follows.
			if (getString(58) == null || getString(58) == "") {
				System.gc();
				loadStrings(0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Collection status screen: shows how many tokens are set and draws 12 slots, paged with the
	 * previous and next buttons.
	 */
	private void runStatusScreen(int phase) {
		if (phase == 0) {
			loadLayerSprites(false);
			resetTimer2();
			setupScreenLayout(28);
			loadSection(28);
			currentLevel = -1;
			// Counts the tokens whose entry equals 1. For example, 3 such entries out of 10 give
			// the text string 170 followed by "3/10".
			int count = 0;
			for (int i = 0; i < tokenCount; i++)
				if (tokens[i] == 1)
					count++;
			statusText = new StringBuffer().append(getString(170))
					.append(count).append("/").append(tokenCount).toString();
			// Two layout values reused by the paint phase as the message box arguments to
			// drawMessageWithFlags.
			page1 = layoutValue(28, 2, 3);
			lastMenuItem = layoutValue(28, 2, 6);
			// Slot state 0 draws frame 0. States 1 and 2 draw frame slotLevels+1, using drawItem
			// for slots 8 and up and drawLayer for the rest. State 2 also sets the slot's text to
			// "10/10".
			for (int i = 0; i < 12; i++) {
				switch (slotData[i]) {
				case 0:
					drawLayer(i, 23, 0);
					break;
				case 1:
					if (i >= 8)
						drawItem(i, 23, slotLevels[i] + 1, 29, 2);
					else
						drawLayer(i, 23, slotLevels[i] + 1);
					break;
				case 2:
					statusTexts[i] = "10/10";
					if (i >= 8)
						drawItem(i, 23, slotLevels[i] + 1, 29, 2);
					else
						drawLayer(i, 23, slotLevels[i] + 1);
					break;
				}
			}
			// Old touch buttons are cleared before the back, previous and next buttons are placed,
			// so touchButtonCount indexes only this screen's buttons.
			clearMenuItems();
			drawTileAt(65541, 28, 12, 15);
			drawTileAt(65537, 28, 4, 15);
			drawTileAt(65538, 28, 5, 15);
			setEventState(27);
		}
		if (phase == 1) {
			updateInput();
			tickTimers();
			decrementNest();
			// handleMenuTouch may reset touchState. A nonzero value from before the call is
			// restored so updateScroll still sees the gesture.
			int savedTouchState = touchState;
			handleMenuTouch();
			if (savedTouchState != 0)
				touchState = savedTouchState;
			updateScroll();
			updateObjects();
			int key = pressedKey;
			new StringBuffer().append("keyCode==").append(key).toString();
			// Keys 3 and 10 act like the second-to-last touch button and key 12 like the last one,
			// each followed by throttle(50).
			switch (key) {
			case 3:
			case 10:
				lastEvent = 65537;
				selectedMenu = touchButtonCount - 2;
				throttle(50);
				break;
			case 12:
				lastEvent = 65538;
				selectedMenu = touchButtonCount - 1;
				throttle(50);
				break;
			}
			switch (lastEvent) {
			case 63:
			case 65541:
				touchState = 0;
				playSound(31);
				mapKey(4);
				break;
			case 65537:
				advanceScrollPrev();
				playSound(21);
				touchState = 0;
				break;
			case 65538:
				advanceScrollNext();
				playSound(21);
				touchState = 0;
				break;
			}
			// A change of page since the last frame marks the panel stale; the current page is
			// then remembered for the next comparison.
			if (currentLevel != multiplier)
				effectPending = -1;
			currentLevel = multiplier;
			pressedKey = 0;
			endTouch();
		}
		if (phase == 2) {
			renderLayers(true);
			y backBuffer = backGraphics2;
			// The costly panel is drawn into mainGraphics only when stale. The background, box,
			// icons and buttons below are repainted every frame.
			if (effectPending != 0) {
				effectPending = 0;
				drawStageInfo(mainGraphics);
			}
			backBuffer.a(backgroundImage, 0, 0, 0);
			drawMessageWithFlags(backBuffer, page1, lastMenuItem, false, null,
					2);
			drawStatusIcon();
			drawMenuItems();
			showMessage(getString(123), 20, 75);
			renderLayers(false);
		}
		if (phase == 3)
			checkReady();
		if (phase == 4)
			resetScreen();
		if (phase == 5)
			processInput();
	}

	/**
	 * Score screen that also serves as a confirmation view. Its buttons and row count depend on
	 * whether it was entered from screenMode 2.
	 */
	private void runToggleScreen(int phase) {
		if (phase == 0) {
			setupScreenLayout(34);
			showOverlay = false;
			loadLayerSprites(false);
			resetTimer2();
			page1 = layoutValue(34, 2, 3);
			lastMenuItem = layoutValue(34, 2, 6);
			clearMenuItems();
			boolean visible;
			// viewOffset is false only when coming from screenMode 2. That branch stamps lastDate
			// and shows one button, and it adds a sixth row when rankResult is negative. The other
			// branch sets rankResult to 999 and shows two buttons.
			if (screenMode != 2)
				visible = true;
			else
				visible = false;
			viewOffset = visible;
			if (!visible) {
				menuRowCount = 5;
				lastDate = new Date();
				if (rankResult < 0)
					menuRowCount++;
				drawTileAt(65543, 34, 4, 15);
			} else {
				menuRowCount = 5;
				rankResult = 999;
				drawTileAt(65542, 34, 3, 15);
				drawTileAt(65541, 34, 4, 15);
			}
			syncRecordStore(true);
			highlightX = -1;
			effectPending = -1;
			setEventState(31);
			// Records when the screen opened; a hint is queued only when hasMenu is set.
			menuOpenTime = System.currentTimeMillis();
			if (hasMenu)
				showHint(0, 3);
			helpRequested = false;
		}
		if (phase == 1) {
			updateInput();
			tickTimers();
			decrementNest();
			// While the overlay is open, updateOverlay takes the input and touchState is cleared,
			// so the menu underneath does not react to the same touch.
			if (showOverlay) {
				updateOverlay();
				touchState = 0;
			} else {
				handleMenuTouch();
				updateObjects();
				// Keys 5, 11 and 18 open the overlay only in the two-button layout. Key 19 maps to
				// whichever leave button the current layout shows.
				switch (pressedKey) {
				case 5:
				case 11:
				case 18:
					if (viewOffset) {
						lastEvent = 65542;
						playSound(20);
						throttle(50);
					}
					break;
				case 19:
					if (!viewOffset)
						lastEvent = 65543;
					else
						lastEvent = 65541;
					throttle(50);
					break;
				}
				// Button 65543 sets isWaiting and resets the flags before leaving. 65542 only
				// opens the overlay; 63 and 65541 leave with a sound.
				if (lastEvent == 65543) {
					isWaiting = true;
					resetFlags();
					mapKey(4);
					dragging = false;
				} else if (lastEvent == 65542) {
					showOverlay = true;
					dragging = false;
				} else if (lastEvent == 63 || lastEvent == 65541) {
					mapKey(4);
					touchState = 0;
					dragging = false;
					playSound(31);
				}
				pressedKey = 0;
				if (exitRequested) {
					mapKey(4);
					touchState = 0;
					dragging = false;
					playSound(31);
					exitRequested = false;
				}
			}
			endTouch();
		}
		if (phase == 2) {
			renderLayers(true);
			drawHighScores(backGraphics2);
			renderLayers(false);
		}
		if (phase == 3)
			checkReady();
		if (phase == 4)
			resetScreen();
		// Outside screenMode 2, isWaiting is set before processInput so the next step sees the
		// screen as waiting.
		if (phase == 5) {
			if (screenMode != 2)
				isWaiting = true;
			processInput();
		}
	}

	/**
	 * Pages through 13 help texts, one per menuIndex, with buttons, keys or a horizontal drag over
	 * the text area.
	 */
	private void runTwisterScreen(int phase) {
		if (phase == 0) {
			setEventState(6);
			showOverlay = false;
			loadLayerSprites(false);
			resetTimer2();
			// buttonX and buttonWidth are passed to handleDrag as the drag area together with 0
			// and the screen width. Text is centred at buttonX + buttonWidth/2; for example, 100
			// and 120 centre it at 160.
			buttonX = layoutValue(5, 3, 3);
			buttonWidth = layoutValue(5, 3, 6);
			wrapWidth = layoutValue(5, 3, 5);
			highlightX = -1;
			effectPending = -1;
			clearMenuItems();
			drawTileAt(65541, 5, 5, 15);
			drawTile(65537, 5, 6, 15, 15);
			drawTile(65538, 5, 7, 15, 15);
			menuIndex = 0;
			clickPending = false;
			if (screenMode == 11)
				showHint(0, 3);
		}
		if (phase == 1) {
			updateInput();
			tickTimers();
			decrementNest();
			handleMenuTouch();
			updateObjects();
			switch (pressedKey) {
			case 3:
			case 10:
				lastEvent = 65537;
				selectedMenu = touchButtonCount - 2;
				throttle(50);
				break;
			case 12:
				lastEvent = 65538;
				selectedMenu = touchButtonCount - 1;
				throttle(50);
				break;
			}
			switch (lastEvent) {
			case 63:
			case 65541:
				// Leaving from screenMode 11 also sets inGame; otherwise both branches leave the
				// same way.
				if (screenMode == 11) {
					mapKey(4);
					inGame = true;
					touchState = 0;
				} else {
					mapKey(4);
					touchState = 0;
				}
				playSound(31);
				break;
			case 65537:
				addScoreFromTile();
				playSound(21);
				break;
			case 65538:
				removeTouchCell();
				playSound(21);
				break;
			}
			// A drag result of 1 acts like the next button and -1 like the previous one; 0 does
			// nothing.
			int result = handleDrag(0, buttonX, ScreenInfo.width, buttonWidth);
			if (result == 1)
				removeTouchCell();
			else if (result == -1)
				addScoreFromTile();
			pressedKey = 0;
			endTouch();
		}
		if (phase == 2) {
			y backBuffer = backGraphics2;
			renderLayers(true);
			if (effectPending != 0) {
				effectPending = 0;
				clearPanel(mainGraphics);
				drawLayers(5, true, 0, 0);
				page1 = layoutValue(5, 4, 3);
				lastMenuItem = layoutValue(5, 4, 6);
				drawMessageWithFlags(mainGraphics, page1, lastMenuItem, false,
						null, 1);
				String text = getString(menuIndex + 291);
				// Page 0 is prefixed with a title line and the version text in hudText before its
				// own string.
				if (menuIndex == 0)
					text = new StringBuffer()
							.append("\\2DIAMOND TWISTER 2\nv ").append(hudText)
							.append("\\0\n\n").append(text).toString();
				// textMode 10 switches to font 2 at frame 2. The second wrap with the static
				// wrapText replaces the first result before drawing.
				if (textMode == 10) {
					fonts[2].setFrame(2);
					fonts[2].measureText(text, null);
					lineBreaks = fonts[2].wrapText(text, wrapWidth, false);
					for (int i = 0; i < 99; i++)
						new StringBuffer().append(" ").append(lineBreaks[i])
								.toString();
					lineBreaks = wrapText(fonts[2], text, wrapWidth);
					for (int i = 0; i < 99; i++)
						new StringBuffer().append(" ").append(lineBreaks[i])
								.toString();
					fonts[2].drawWrappedText(mainGraphics, text, lineBreaks,
							ScreenInfo.width >> 1, buttonX + (buttonWidth >> 1),
							0, lineBreaks[0], 3, -1);
				} else {
					fonts[0].measureText(text, null);
					lineBreaks = fonts[0].wrapText(text, wrapWidth, false);
					fonts[0].drawWrappedText(mainGraphics, text, lineBreaks,
							ScreenInfo.width >> 1, buttonX + (buttonWidth >> 1),
							0, lineBreaks[0], 3, -1);
				}
				// Page label is one-based: menuIndex 0 shows "1/13".
				drawLabel(
						new StringBuffer().append(menuIndex + 1).append("/")
								.append(13).toString(), 5, 2, true);
			}
			backBuffer.a(backgroundImage, 0, 0, 0);
			drawMessageWithFlags(backBuffer, page1, lastMenuItem, false, null,
					2);
			showMessage(getString(6), 20, 75);
			drawMenuItems();
			renderLayers(false);
		}
		if (phase == 3)
			checkReady();
		if (phase == 4)
			resetScreen();
		if (phase == 5)
			processInput();
	}

	/**
	 * Item browser: shows one entry from keyOrder at a time, stepped by buttons, keys or drag. The
	 * screen it returns to depends on screenMode.
	 */
	private void runSelectScreen(int phase) {
		if (phase == 0) {
			setEventState(28);
			resetTimer2();
			// Shrinks the layout area by 10 at its top. For example, layout values 40 and 200 give
			// a start of 50 and a height of 190, and the first page is prepared at 50 + 95 = 145.
			cursorSize = 10 + layoutValue(6, 4, 3);
			cursorIndex = (layoutValue(6, 4, 6) - 10);
			barLeft = layoutValue(6, 3, 5);
			highlightX = -1;
			effectPending = -1;
			clearMenuItems();
			drawTileAt(65541, 6, 5, 15);
			drawTile(65537, 6, 6, 15, 15);
			drawTile(65538, 6, 7, 15, 15);
			cursorIndex2 = 0;
			prepareHelpPage(keyOrder[cursorIndex2],
					cursorSize + (cursorIndex >> 1), barLeft);
			clickPending = false;
		}
		if (phase == 1) {
			updateInput();
			tickTimers();
			decrementNest();
			// Handled before touch input so a queued return wins. It goes back to screen 6 with
			// hint 11 and resume flags, to screen 11, or otherwise to 4.
			if (returnRequested) {
				if (screenMode == 6) {
					hintIndex = 11;
					mapKey(6);
					effectPending = -1;
					animating = true;
					resumePending = true;
				} else if (screenMode == 11) {
					mapKey(11);
					effectPending = -1;
				} else
					mapKey(4);
				touchState = 0;
				dragging = false;
				returnRequested = false;
				exitRequested = false;
				playSound(31);
			}
			handleMenuTouch();
			updateObjects();
			switch (pressedKey) {
			case 3:
			case 10:
				lastEvent = 65537;
				selectedMenu = touchButtonCount - 2;
				throttle(50);
				break;
			case 12:
				lastEvent = 65538;
				selectedMenu = touchButtonCount - 1;
				throttle(50);
				break;
			}
			switch (lastEvent) {
			case 63:
			case 65541:
				if (screenMode == 6) {
					hintIndex = 11;
					mapKey(6);
					effectPending = -1;
					animating = true;
					resumePending = true;
				} else if (screenMode == 11) {
					mapKey(11);
					effectPending = -1;
				} else
					mapKey(4);
				touchState = 0;
				dragging = false;
				playSound(31);
				break;
			case 65537:
				prevCursorSelect();
				playSound(21);
				break;
			case 65538:
				nextCursorSelect();
				playSound(21);
				break;
			}
			// Same drag convention as the help pager: 1 selects the next item and -1 the previous
			// one.
			int result = handleDrag(0, cursorSize, ScreenInfo.width, cursorIndex);
			if (result == 1)
				nextCursorSelect();
			else if (result == -1)
				prevCursorSelect();
			pressedKey = 0;
			endTouch();
		}
		if (phase == 2) {
			renderLayers(true);
			y backBuffer = backGraphics2;
			if (effectPending != 0) {
				if (prevState != 6)
					effectPending = 0;
				clearPanel(mainGraphics);
				drawLayers(6, true, 0, 0);
				drawTitle(mainGraphics, cursorIndex, 1);
				// Label is one-based over itemTotal, for example "1/8" for the first of eight
				// items.
				drawLabel(
						new StringBuffer().append(cursorIndex2 + 1)
								.append("/").append(itemTotal).toString(),
						6, 2, true);
			}
			backBuffer.a(backgroundImage, 0, 0, 0);
			drawTitle(backBuffer, cursorIndex, 2);
			drawMenuItems();
			showMessage(getString(32), 20, 72);
			renderLayers(false);
		}
		if (phase == 3)
			checkReady();
		if (phase == 4)
			resetScreen();
		if (phase == 5)
			processInput();
	}

	/**
	 * Shows 25 unlockable entries, paged by multiplier, with an animated sprite drawn only for
	 * unlocked ones.
	 */
	private void runRankScreen(int phase) {
		if (phase == 0) {
			loadLayerSprites(false);
			// Positions rankAnimator from layout values and starts sequence 2 before anything is
			// drawn.
			short offsetX = layoutValue(27, 6, 2);
			short offsetY = layoutValue(27, 6, 3);
			rankAnimator.setSource(imageStateSprites[5]);
			SoundMixer animator = rankAnimator;
			animator.offsetX = offsetX;
			animator.offsetY = offsetY;
			rankAnimator.setSequence(2, -1);
			resetTimer2();
			setupScreenLayout(27);
			loadSection(27);
			lastRankIndex = -1;
			// rankText is string 169 followed by the unlocked count over 25; for example, 7 set
			// flags give "7/25".
			int count = 0;
			for (int i = 0; i < 25; i++)
				if (hasFlag(i))
					count++;
			rankText = new StringBuffer().append(getString(169)).append(
					count).append("/").append(25).toString();
			page1 = layoutValue(27, 2, 3);
			lastMenuItem = layoutValue(27, 2, 6);
			// Unlocked entries draw frame i+1 and locked ones frame 0.
			for (int i = 0; i < 25; i++) {
				if (hasFlag(i))
					drawLayer(i, 26, i + 1);
				else
					drawLayer(i, 26, 0);
			}
			clearMenuItems();
			drawTileAt(65541, 27, 9, 15);
			drawTileAt(65537, 27, 7, 15);
			drawTileAt(65538, 27, 8, 15);
			setEventState(27);
		}
		if (phase == 1) {
			updateInput();
			tickTimers();
			decrementNest();
			int savedTouchState = touchState;
			handleMenuTouch();
			if (savedTouchState != 0)
				touchState = savedTouchState;
			updateScroll();
			// The animator advances every frame by the engine's frame delta even when it is not
			// drawn.
			rankAnimator.advance(GameEngine.frameDelta);
			int key = pressedKey;
			new StringBuffer().append("keyCode==").append(key)
					.append("_lastTouchButtonClicked").append(lastEvent)
					.toString();
			switch (key) {
			case 3:
			case 10:
				lastEvent = 65537;
				selectedMenu = touchButtonCount - 2;
				throttle(50);
				break;
			case 12:
				lastEvent = 65538;
				selectedMenu = touchButtonCount - 1;
				throttle(50);
				break;
			}
			switch (lastEvent) {
			case 63:
			case 65541:
				new StringBuffer().append("backcaseeeeee")
						.append(lastEvent).toString();
				playSound(31);
				mapKey(4);
				touchState = 0;
				break;
			case 65537:
				advanceScrollPrev();
				playSound(21);
				touchState = 0;
				break;
			case 65538:
				advanceScrollNext();
				playSound(21);
				touchState = 0;
				break;
			}
			if (lastRankIndex != multiplier)
				effectPending = -1;
			lastRankIndex = multiplier;
			pressedKey = 0;
			updateObjects();
			endTouch();
		}
		if (phase == 2) {
			renderLayers(true);
			y backBuffer = backGraphics2;
			if (effectPending != 0) {
				effectPending = 0;
				y drawTarget = mainGraphics;
				// The page's cell is set only for unlocked entries, before the panel layers are
				// drawn.
				if (hasFlag(multiplier))
					setPageCell(27, 6, 6, multiplier + 1);
				clearPanel(drawTarget);
				drawLayers(27, true, 0, 0);
				drawMessageWithFlags(drawTarget, page1, lastMenuItem, false,
						null, 1);
				// This extra layer pass runs only while isMuted is false, then sets it, so it is
				// skipped on later redraws.
				if (!isMuted) {
					drawLayers(27, false, 0, 0);
					isMuted = true;
				}
				drawLabel(getString(multiplier + 223), 27, 12, true);
				drawLabel(getString(multiplier + 256), 27, 13, true);
				drawLabel(rankText, 27, 11, true);
			}
			backBuffer.a(backgroundImage, 0, 0, 0);
			drawMessageWithFlags(backBuffer, page1, lastMenuItem, false, null,
					2);
			drawLayerSprite(27, 5, false, 0, 0);
			if (hasFlag(multiplier))
				drawLayerSprite(27, 6, false, 0, 0);
			drawStatusIcon();
			drawMenuItems();
			showMessage(getString(13), 20, 75);
			// The animation is drawn last among the overlays and only for an unlocked page.
			if (hasFlag(multiplier))
				rankAnimator.draw();
			renderLayers(false);
		}
		if (phase == 3)
			checkReady();
		if (phase == 4)
			resetScreen();
		if (phase == 5)
			processInput();
	}

	/**
	 * Transient hint shown over the background until any button event arrives.
	 */
	private void runOverlayScreen(int phase) {
		if (phase == 0) {
			currentScreen = -1;
			hintIndex = 31;
			setEventState(29);
			isActive = true;
		}
		if (phase == 1) {
			updateInput();
			tickTimers();
			decrementNest();
			resetCursor();
			if (lastEvent != -1)
				isActive = false;
			endTouch();
		}
		if (phase == 2) {
			cursorMoved = true;
			drawBackground(backGraphics2);
			if (isActive) {
				String text;
				// Shows string 384 when the next level starts a new group of ten or levelIndex2 is
				// 119 or more. Otherwise it shows string 383 only if the next cell is unrevealed.
				// For example, levelIndex2 8 checks cell 9, while 9 gives 384.
				if ((levelIndex2 + 1) % 10 != 0 && levelIndex2 < 119) {
					if (cellRevealed[levelIndex2 + 1] == 0)
						text = getString(383);
					else
						text = "";
				} else
					text = getString(384);
				if (text != "") {
					short posX = layoutValue(31, 0, 3);
					short posY = layoutValue(31, 0, 6);
					if (currentMode == 18 && messageX == 103)
						drawMessageWithFlags(backGraphics2, posX, posY, false,
								"", 4);
					else
						drawMessageWithFlags(backGraphics2, posX, posY, false,
								"", 4);
					drawLabel(text, 31, 0, false);
				}
			}
			ScreenUtil.fillBackground(backGraphics2);
		}
		if (phase == 3)
			checkReady();
		if (phase == 4)
			resetScreen();
		if (phase == 5)
			processInput();
	}

	/**
	 * Hands input to ItemRenderer each frame and leaves to screen 4 once it reports ready for the
	 * chosen mode.
	 */
	private void runPanelScreen(int phase) {
		if (phase == 0) {
			currentScreen = -1;
			setEventState(10);
			setupPanel(10, false, true, -1);
			setLocationBackground(-1, true);
		}
		if (phase == 1) {
			updateInput();
			tickTimers();
			decrementNest();
			int mode;
			// Only the listed autoCount codes pass through as the mode; any other value becomes 0.
			switch (autoCount) {
			case 21:
				mode = 21;
				break;
			case 23:
				mode = 23;
				break;
			case 24:
				mode = 24;
				break;
			case 25:
				mode = 25;
				break;
			case 26:
				mode = 26;
				break;
			case 32:
				mode = 32;
				break;
			default:
				mode = 0;
				break;
			}
			if (exitRequested) {
				exitRequested = false;
				mode = 26;
			}
			// In renderer mode 6 the mode is forced to 0 and touches are not forwarded. Otherwise
			// touchState 0, 1 and 2 forward a tap (only when blocked), a drag or a press.
			if (ItemRenderer.getMode() == 6)
				mode = 0;
			else
				switch (touchState) {
				case 0:
					if (blocked)
						ItemRenderer.onTouch(touchX, touchY);
					break;
				case 1:
					ItemRenderer.onDrag(dragOffset, dragOriginY);
					break;
				case 2:
					ItemRenderer.onPress(touchX, touchY);
					break;
				}
			// When ready, the transition ends, state is reset on the back buffer, the time is
			// stamped and the screen leaves.
			if (ItemRenderer.isReady(mode)) {
				inTransition = false;
				resetState(backGraphics2);
				lastKeyTime = System.currentTimeMillis();
				mapKey(4);
				touchState = 0;
			}
			// Cleared every frame so an automatic code is applied for one update only.
			autoCount = 0;
			endTouch();
		}
		if (phase == 2) {
			if (inTransition)
				ItemRenderer.render(backGraphics2);
			ScreenUtil.fillBackground(backGraphics2);
		}
		if (phase == 3)
			checkReady();
		if (phase == 4)
			resetScreen();
		if (phase == 5)
			processInput();
	}

	/**
	 * End-of-level summary: builds a text from the game's flags and pages through it 7 lines per
	 * touch.
	 */
	private void runTextScreen(int phase) {
		if (phase == 0) {
			setEventState(32);
			compactMenuItems();
			pageIndex = 0;
			// The first matching flag picks the main label: bonus, mode 2, save, pickup,
			// fullscreen, or else the threshold template.
			if (bonusActive)
				levelCompletionLabel = getString(201);
			else {
				if (gameMode2 == 2)
					levelCompletionLabel = getString(204);
				else if (hasSave2)
					levelCompletionLabel = getString(203);
				else if (hasPickup)
					levelCompletionLabel = getString(205);
				else if (fullscreen)
					levelCompletionLabel = getString(206);
				else {
					// '*' in the template is replaced by the formatted threshold
					int indexOf = getString(202).indexOf(42);
					levelCompletionLabel = new StringBuffer()
							.append(getString(202).substring(0, indexOf))
							.append(formatLabel(bonusThreshold))
							.append(getString(202).substring(indexOf + 1))
							.toString();
				}
				// Any of five extra flags appends a heading and then one paragraph per set flag,
				// in a fixed order.
				if (animating3 || canSlide || hasKey || hasTrap || hasBeacon) {
					levelCompletionLabel = new StringBuffer()
							.append(levelCompletionLabel).append("\n\n\n")
							.append(getString(213)).toString();
					if (animating3)
						levelCompletionLabel = new StringBuffer()
								.append(levelCompletionLabel).append("\n\n")
								.append(getString(208)).toString();
					if (canSlide)
						levelCompletionLabel = new StringBuffer()
								.append(levelCompletionLabel).append("\n\n")
								.append(getString(209)).toString();
					if (hasKey)
						levelCompletionLabel = new StringBuffer()
								.append(levelCompletionLabel).append("\n\n")
								.append(getString(210)).toString();
					if (hasTrap)
						levelCompletionLabel = new StringBuffer()
								.append(levelCompletionLabel).append("\n\n")
								.append(getString(211)).toString();
					if (hasBeacon)
						levelCompletionLabel = new StringBuffer()
								.append(levelCompletionLabel).append("\n\n")
								.append(getString(212)).toString();
				}
			}
			fonts[0].measureText(levelCompletionLabel, null);
			// Wraps to 7/8 of the screen width, for example 210 pixels on a 240-wide screen, and
			// keeps the line count from element 0.
			lineCount = (lineBreaks = fonts[0].wrapText(levelCompletionLabel,
					ScreenInfo.width * 7 / 8, false))[0];
			lineHeight = fonts[0].getRowHeight();
			// Box height for 11 rows; with 12-pixel rows this gives 132.
			blockHeight = lineHeight * 4 + fonts[0].getRowHeight() * 7;
		}
		if (phase == 1) {
			updateInput();
			updateCursor2();
			// Each press shows the next 7 lines. With 17 lines the pages start at 0, 7 and 14, and
			// the next press leaves to screen 6 with hint 11.
			if (touchState == 2)
				if (pageIndex + 7 < lineCount)
					pageIndex += 7;
				else {
					optsLast = null;
					touchState = 0;
					compactMenuItems();
					hintIndex = 11;
					mapKey(6);
				}
			endTouch();
		}
		if (phase == 2) {
			renderScreen(backGraphics2);
			y backBuffer = backGraphics2;
			drawMenuItems();
			// Centres the box vertically, 2 pixels down: height 320 and block 132 give 96.
			drawMessageWithFlags(backBuffer,
					(ScreenInfo.height - blockHeight >> 1) + 2, blockHeight,
					true, getString(33), 8);
			// Wrapped again every frame because lineBreaks is shared with other screens and may
			// have been overwritten.
			lineBreaks = fonts[0].wrapText(levelCompletionLabel,
					ScreenInfo.width * 7 / 8, false);
			fonts[0].drawWrappedText(backBuffer, levelCompletionLabel,
					lineBreaks, ScreenInfo.width >> 1, ScreenInfo.height >> 1,
					pageIndex, 7, 3, -1);
			blinkLabel();
		}
		if (phase == 3)
			checkReady();
		if (phase == 4)
			resetScreen();
		if (phase == 5)
			processInput();
	}
}
