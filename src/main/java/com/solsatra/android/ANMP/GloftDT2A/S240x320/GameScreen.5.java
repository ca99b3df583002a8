/*
 * Runs the menu layer of the game screen. Each tick updates the timers, and in screen state 2
 * handleTransition reads the stored key, moves selectedMenu through the touchButtons rows and
 * turns the chosen row into lastEvent. It then dispatches lastEvent by currentScreen to change
 * screens, settings or game state. Screen changes are deferred: handlers write nextScreen, and the
 * next pass applies it through setMenuLayer before any input is read. Many actions use paused4 as
 * a two-pass gate: the first pass only sets it, and a later pass performs the action. All of this
 * state is static and shared by every method here.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

public final class GameScreen extends BaseScreen {
	private static boolean selectionEnabled;
	private static int screenState;
	private static boolean inMenu;
	private static int cityIndex;
	private static int levelIndex;
	private static int levelIndex2;
	private static int gameMode5;
	private static int cellsCleared;
	private static int touchState;
	private static boolean adsOpened;
	private static boolean hasMenu;
	private static boolean paused4;
	private static int highlightX;
	private static int effectPending;
	private static int currentLevel3;
	private static int screenMode;
	/**
	 * When set at the end of handleTransition, it triggers a per-screen follow-up action. That
	 * block also recomputes it, so it usually fires only once.
	 */
	private static boolean inited = false;
	/**
	 * Key code read once by handleTransition and reset to 0 at its end, so each key press is
	 * handled in a single pass.
	 */
	private static int pressedKey = 0;
	private static short[][][] levelData = null;
	private static short[][][] collisionMap = null;
	private static int bottomY;
	private static int animFrame;
	private static int bottomMargin;
	private static int headerY;
	private static int animStepI;
	private static int bottomBarY;
	private static boolean[] itemVisible;
	private static int[] coordBlinkD;
	private static int bestScore;
	private static int[] cellWeights;
	private static boolean awaitingPurchase;
	private static boolean igpShown;
	private static boolean hideTitleOption;
	private static boolean dragging;
	private static int languageId;
	private static boolean adsFlag;
	private static boolean adsReady;
	private static int selectedMenu;
	private static int currentScreen;
	/**
	 * Pending screen id, with -1 meaning none. It is applied at the start of the next
	 * handleTransition, which keeps a layer switch from happening in the middle of a dispatch.
	 */
	private static int nextScreen;
	private static int finalChecksum;
	private static int gameSubMode;
	private static boolean bonusActive2;
	private static byte[] cellFlags3;
	private static boolean flagLeft;
	private static boolean flagRight;
	private static boolean isRetry;
	private static int bestScore3;
	private static int introOffset;
	private static boolean bossMode;
	private static boolean adRewardA;
	private static boolean soundOn2;
	/**
	 * Shortcut selector read by handleTransition: -1 means none, and 0 to 3 pick a fixed action.
	 * The value stays set across the first paused4 pass, so the action completes on the next call.
	 */
	private static int hoverIndex;
	private static int actionFlag;
	private static boolean helpRequested;
	/**
	 * One row per menu entry. Column 0 holds the event id copied into lastEvent, and column 9
	 * holds flag bits. Bit 2 makes cursor movement skip the entry, 0x6 blocks activation, bit 1 is
	 * cleared on confirm, and 0x20 suppresses the confirm sound.
	 */
	private static int[][] touchButtons;
	private static int touchButtonCount;
	private static int lastEvent;
	private static boolean cursorMoved;
	/**
	 * Flat array of pairs: element 2i is an id and element 2i+1 its value, with entryCount3
	 * counting the pairs.
	 */
	private static int[] entryTable;
	private static int entryCount3;

	/**
	 * Returns the id of the pair at entryIndex, clamping indexes at or past entryCount3 to the
	 * last pair. For example, with 3 pairs index 5 becomes 2 and reads element 4.
	 */
	private static final int getEntryId(final int entryIndex) {
		int i = entryIndex;
		if (i >= entryCount3) {
			i = entryCount3 - 1;
		}
		return entryTable[i << 1];
	}

	/**
	 * Advances timers and the nest counter on every tick, but handles menu input only while
	 * screenState is 2. Other states do nothing further here.
	 */
	private static void updateCursor2() {
		tickTimers();
		decrementNest();

		switch (screenState) {
			case 2:
				handleTransition();
				break;
		}
	}

	/**
	 * Same clamping as getEntryId but reads the second slot of the pair. With 3 pairs, index 5
	 * becomes 2 and reads element 2*2+1 = 5.
	 */
	private static final int getEntryValue(final int entryIndex) {
		int i = entryIndex;
		if (i >= entryCount3) {
			i = entryCount3 - 1;
		}

		return entryTable[(i << 1) + 1];
	}

	// Handles menu navigation, the chosen entry of the current screen and the pending back action
	private static void handleTransition() {
		int k;

		// Objects are updated before input, so this frame's input acts on the updated object
		// state.
		if (hideTitleOption) {
			updateObjects();
		}

		// The deferred screen is applied first, so selectedMenu and touchButtons already describe
		// the new layer when keys are read. Resetting to -1 makes the switch one-shot, and asking
		// for the current screen does not rebuild it.
		if (nextScreen >= 0) {
			if (nextScreen != currentScreen) {
				setMenuLayer(nextScreen);
			}
			nextScreen = -1;
		}

		// Touch input is polled only when neither the paused4 gate nor an in-flight activation
		// (dragging) is pending.
		if (!paused4 && !dragging) {
			handleMenuTouch();
		}

		k = pressedKey;

		// dragging blocks all key handling until a dispatched action clears it, so a confirmed
		// entry cannot fire twice.
		if (!dragging) {
			switch (k) {
				case 1:
				case 8:
					// In screenMode 4 on screen 2, up, down and confirm are all ignored.
					if (screenMode == 4 && currentScreen == 2) {
						break;
					}
					cursorMoved = true;
					playSound(21);

					// move the selection up, skipping disabled entries
					if (selectedMenu > 0) {
						selectedMenu--;

						for (; (touchButtons[selectedMenu][9] & 2) != 0;) {
							if (selectedMenu > 0) {
								selectedMenu--;
								continue;
							}
							selectedMenu = touchButtonCount - 1;
						}

					} else {
						// Already at the top, so the cursor wraps to the last entry (4 with 5
						// entries) and then skips flagged entries upward.
						selectedMenu = touchButtonCount - 1;
						for (; (touchButtons[selectedMenu][9] & 2) != 0;) {
							if (selectedMenu > 0) {
								selectedMenu--;
								continue;
							}
							selectedMenu = touchButtonCount - 1;
						}
					}
					break;

				case 2:
				case 14:
					if (screenMode == 4 && currentScreen == 2) {
						break;
					}
					cursorMoved = true;
					playSound(21);

					// move the selection down, skipping disabled entries
					if (selectedMenu < touchButtonCount - 1) {
						selectedMenu++;
						for (; (touchButtons[selectedMenu][9] & 2) != 0;) {
							if (selectedMenu < touchButtonCount - 1) {
								selectedMenu++;
								continue;
							}
							selectedMenu = 0;
						}

					} else {
						selectedMenu = 0;
						for (; (touchButtons[selectedMenu][9] & 2) != 0;) {
							if (selectedMenu < touchButtonCount - 1) {
								selectedMenu++;
								continue;
							}
							selectedMenu = 0;
						}
					}
					break;

				case 5:
				case 11:
				case 18:
					// Confirm is ignored when nothing is selected (selectedMenu -1) or in the same
					// mode/screen lock as navigation.
					if ((screenMode == 4 && currentScreen == 2) || selectedMenu == -1) {
						break;
					}

					// Bit 1 is cleared on every row before the selected row fires.
					for (k = 0; k < touchButtonCount; k++) {
						touchButtons[k][9] &= -2;
					}

					for (k = 0; k < touchButtonCount; k++) {
						// Only the selected row with both 0x6 bits clear fires, and its column 0
						// becomes lastEvent. The sound plays unless 0x20 is set, and the input is
						// throttled unless the event is 22.
						if (selectedMenu == k && (touchButtons[k][9] & 0x6) == 0) {
							final int i2 = k;
							touchButtons[i2][9] &= -2;
							lastEvent = touchButtons[i2][0];
							if ((touchButtons[k][9] & 0x20) == 0) {
								playSound(20);
							}

							if (touchButtons[k][0] != 22) {
								throttle(50);
							}
						}
					}

					// Locks input until the action dispatched below clears dragging. Actions that
					// only set nextScreen leave it set.
					dragging = true;
					selectionEnabled = false;
					break;

				case 9:
				case 10:
				case 12:
					// Keys 9, 10 and 12 work only on screens 4 and 12. They pass the selected
					// row's event straight to decodeBits without setting dragging, so holding them
					// can repeat.
					if (currentScreen != 4 && currentScreen != 12) {
						break;
					}

					for (k = 0; k < touchButtonCount; k++) {
						if (selectedMenu == k && (touchButtons[k][9] & 0x6) == 0) {
							lastEvent = touchButtons[k][0];
							decodeBits(currentScreen, lastEvent);
						}
					}

					break;

				case 19:
					if (currentScreen != 37 && currentScreen != 4 && currentScreen != 40 && currentScreen != 12 && currentScreen != 21 && currentScreen != 32) {
						break;
					}

					// Key 19 on the listed screens injects event 63, which the screen handlers
					// below treat together with 65541.
					lastEvent = 63;
					dragging = true;
					selectionEnabled = false;
					throttle(50);
					break;

			}
		}

		// Shortcut 0 first sets paused4 and keeps hoverIndex, then on the next call enters the
		// menu and sets bossMode only when lastEvent is 131.
		if (hoverIndex == 0) {
			if (paused4) {
				hoverIndex = -1;
				inMenu = true;
				bonusActive2 = false;
				bossMode = (lastEvent == 131);
				setupTimer();
			} else {
				paused4 = true;
			}
			touchState = 0;
		} else if (hoverIndex == 1) {
			// A nonzero gameSubMode diverts shortcut 1 to screen 40 immediately instead of using
			// the paused4 gate.
			if (gameSubMode != 0) {
				nextScreen = 40;
				hoverIndex = -1;
			} else if (paused4) {
				hoverIndex = -1;
				inMenu = true;
				bonusActive2 = false;
				gameSubMode = 0;
				syncRecordStore(true);
				setupTimer();
			} else {
				paused4 = true;
			}
			bossMode = false;
			touchState = 0;
		} else if (hoverIndex == 2) {
			// Shortcut 2 runs in one pass with no paused4 gate. It starts bonus play with
			// levelIndex2 75 and levelIndex 0.
			inMenu = false;
			bonusActive2 = true;

			levelIndex2 = 75;
			levelIndex = 0;

			bossMode = false;

			mapKey(13);
			hoverIndex = -1;
		} else if (hoverIndex == 3) {
			inMenu = false;
			bonusActive2 = false;
			bossMode = false;

			mapKey(9);
			touchState = 0;
			hoverIndex = -1;
		}

		// Nothing in this method clears lastEvent, so a screen's handler sees the same event on
		// later calls. The paused4 branches rely on this to finish on the second pass.
		switch (currentScreen) {
			case 4:
				// On screen 4, decodeBits sees the event before the navigation switch runs.
				decodeBits(4, lastEvent);

				switch (lastEvent) {
					case 65537:
						// 65537 and 65538 scroll the slot list in opposite directions without
						// leaving the screen.
						scrollSlotsAlt(true);
						touchState = 0;
						break;

					case 65538:
						scrollSlotsAlt(false);
						touchState = 0;
						break;

					case 63:
					case 65541:
						// Progress is saved before leaving for screen 2.
						syncRecordStore(true);
						nextScreen = 2;
						touchState = 0;
						playSound(31);
						break;

					case 15:
						nextScreen = 37;
						touchState = 0;
						break;

					case 404:
						nextScreen = 45;
						touchState = 0;
						break;

					case 6:
						dragging = false;
						mapKey(15);
						touchState = 0;
						break;

					case 4:
						nextScreen = 32;
						touchState = 0;
						break;
				}
				break;

			case 11:
				switch (lastEvent) {
					case 32:
						mapKey(17);
						dragging = false;
						break;

					case 33:
						mapKey(20);
						dragging = false;
						break;

					// Opens an external page. Any exception from opening is caught, so the menu
					// keeps running.
					case 35:
						adsOpened = false;
						try {
							BaseScreen.openUrl("http://ingameads.example/redir/?from=DT2A&op=ANMP&ctg=SUPPORT");
						} catch (Exception ex) {
						}
						break;

					case 36:
						nextScreen = 36;
						touchState = 0;
						break;

					case 48:
						nextScreen = 23;
						touchState = 0;
						break;

					case 181:
						nextScreen = 35;
						touchState = 0;
						break;

					case 65541:
						// A pending purchase wait is dropped through mapKey(21). Otherwise the
						// event marks a retry, clears adsOpened and goes to mapKey(2).
						if (awaitingPurchase) {
							awaitingPurchase = false;
							mapKey(21);
						} else {
							isRetry = true;
							adsOpened = false;
							mapKey(2);
						}
						touchState = 0;
						break;

					case 5:
						nextScreen = 12;
						touchState = 0;
						break;
				}
				break;

			case 12:
				decodeBits(12, lastEvent);
				switch (lastEvent) {
					case 63:
					case 65541:
						syncRecordStore(true);
						nextScreen = 11;
						touchState = 0;
						playSound(31);
						break;
				}
				break;

			case 22:
				// Each choice returns to screen 11 with a flag pair: 126 sets only flagRight, 127
				// sets only flagLeft, and 128 sets both.
				switch (lastEvent) {
					case 126:
						nextScreen = 11;
						flagLeft = false;
						flagRight = true;
						touchState = 0;
						break;

					case 128:
						nextScreen = 11;
						flagLeft = true;
						flagRight = true;
						touchState = 0;
						break;

					case 127:
						nextScreen = 11;
						flagLeft = true;
						flagRight = false;
						touchState = 0;
						break;

					case 65541:
					case 63:
						nextScreen = 11;
						touchState = 0;
						playSound(31);
						break;
				}
				break;

			case 21:
				switch (lastEvent) {
					// 16 turns hasMenu on with a sound, and 17 turns it off with a short pause.
					// Both return to screen 11.
					case 16:
						hasMenu = true;
						playSound(20);
						nextScreen = 11;
						touchState = 0;
						break;

					case 17:
						hasMenu = false;
						pauseBriefly();
						nextScreen = 11;
						touchState = 0;
						break;

					case 65541:
					case 63:
						nextScreen = 11;
						touchState = 0;
						playSound(31);
						break;
				}
				break;

			case 32:
				switch (lastEvent) {
					case 13:
						mapKey(16);
						dragging = false;
						touchState = 0;
						break;

					case 123:
						mapKey(14);
						dragging = false;
						touchState = 0;
						break;

					case 65541:
					case 63:
						nextScreen = 4;
						touchState = 0;
						playSound(31);
						break;
				}
				break;

			case 30:
				switch (lastEvent) {
					// 59 and 60 set hasMenu, adRewardA and soundOn2 together to the same value
					// before mapKey(23).
					case 59:
						hasMenu = true;
						adRewardA = true;
						soundOn2 = true;
						mapKey(23);
						dragging = false;
						touchState = 0;
						break;

					case 60:
						hasMenu = false;
						adRewardA = false;
						soundOn2 = false;
						mapKey(23);
						dragging = false;
						touchState = 0;
						break;
				}
				break;

			case 40:
				switch (lastEvent) {
					case 63:
					case 65541:
						nextScreen = 2;
						touchState = 0;
						playSound(31);
						break;

					case 43:
						nextScreen = 2;
						touchState = 0;
						break;

					// Gated by paused4. On the second pass it returns to the menu, saves, restarts
					// the timer and clears cellFlags3[0].
					case 42:
						if (paused4) {
							inMenu = true;
							bonusActive2 = false;
							bossMode = false;
							gameSubMode = 0;
							syncRecordStore(true);
							setupTimer();
							cellFlags3[0] = 0;
						} else {
							paused4 = true;
						}
						break;
				}
				break;

			case 37:
				switch (lastEvent) {
					case 42:
						dragging = false;
						mapKey(22);
						touchState = 0;
						break;

					case 43:
						nextScreen = 4;
						touchState = 0;
						break;

					case 63:
					case 65541:
						syncRecordStore(true);
						nextScreen = 4;
						touchState = 0;
						playSound(31);
						break;
				}
				break;

			case 36:
				switch (lastEvent) {
					// Before mapKey(2) it resets the score counters and color counts, and sets
					// highlightX and effectPending to -1 so no stale highlight or effect carries
					// over.
					case 53:
						cellsCleared = 0;
						currentLevel3 = 0;
						resetColorCounts();
						resolveTurn();
						mapKey(2);
						highlightX = -1;
						effectPending = -1;
						dragging = false;
						resetTimer();
						break;

					case 54:
						nextScreen = 11;
						touchState = 0;
						break;
				}
				break;

			case 35:
				switch (lastEvent) {
					case 40:
						nextScreen = 11;
						touchState = 0;
						break;

					case 39:
						syncRecordStore(true);
						BaseScreen.runState = -1;
						break;
				}
				break;

			case 45:
				if (lastEvent != -1) {
					// The language is captured before the switch, so a change can restart the
					// intro scroll (introOffset -60) after it.
					final int oldLanguage = languageId;

					switch (lastEvent) {
						case 63:
						case 65541:
							try {
								// Back leaves for screen 4 only when ads are not ready or adsFlag
								// is set; otherwise the screen stays and only touchState is
								// cleared.
								if (!adsReady || adsFlag) {
									nextScreen = 4;
									syncRecordStore(true);
									touchState = 0;
									playSound(31);
								}
								touchState = 0;
							} catch (Exception ex) {
								new StringBuffer().append("Error while back:").append(ex).toString();
							}
							break;

						case 65537:
							scrollSlots(true);
							dragging = false;
							touchState = 0;
							break;

						case 65538:
							scrollSlots(false);
							touchState = 0;
							dragging = false;
							break;

						// Events 408 to 417 and 420 select language ids 0, 2, 1, 3 to 9 and 10, so
						// 409 and 410 are swapped relative to their order. Each choice is saved at
						// once.
						case 408:
							try {
								setLanguage(0);
								syncRecordStore(true);
								dragging = false;
								touchState = 0;
							} catch (Exception ex) {
								new StringBuffer().append("Error loading language").append(ex).toString();
							}
							break;

						case 409:
							try {
								setLanguage(2);
								syncRecordStore(true);
								dragging = false;
								touchState = 0;
							} catch (Exception ex) {
								new StringBuffer().append("Error loading language").append(ex).toString();
							}
							break;

						case 410:
							try {
								setLanguage(1);
								syncRecordStore(true);
								dragging = false;
								touchState = 0;
							} catch (Exception ex) {
								new StringBuffer().append("Error loading language").append(ex).toString();
							}
							break;

						case 411:
							try {
								setLanguage(3);
								syncRecordStore(true);
								dragging = false;
								touchState = 0;
							} catch (Exception ex) {
								new StringBuffer().append("Error loading language").append(ex).toString();
							}
							break;

						case 412:
							try {
								setLanguage(4);
								syncRecordStore(true);
								dragging = false;
								touchState = 0;
							} catch (Exception ex) {
								new StringBuffer().append("Error loading language").append(ex).toString();
							}
							break;

						case 413:
							try {
								setLanguage(5);
								syncRecordStore(true);
								dragging = false;
								touchState = 0;
							} catch (Exception ex) {
								new StringBuffer().append("Error loading language").append(ex).toString();
							}
							break;

						case 414:
							try {
								setLanguage(6);
								syncRecordStore(true);
								dragging = false;
								touchState = 0;
							} catch (Exception ex) {
								new StringBuffer().append("Error loading language").append(ex).toString();
							}
							break;

						case 415:
							try {
								setLanguage(7);
								syncRecordStore(true);
								dragging = false;
								touchState = 0;
							} catch (Exception ex) {
								new StringBuffer().append("Error loading language").append(ex).toString();
							}
							break;

						case 416:
							try {
								setLanguage(8);
								syncRecordStore(true);
								dragging = false;
								touchState = 0;
							} catch (Exception ex) {
								new StringBuffer().append("Error loading language").append(ex).toString();
							}
							break;

						case 417:
							try {
								setLanguage(9);
								syncRecordStore(true);
								dragging = false;
								touchState = 0;
							} catch (Exception ex) {
								new StringBuffer().append("Error loading language").append(ex).toString();
							}
							break;

						case 420:
							try {
								setLanguage(10);
								syncRecordStore(true);
								dragging = false;
								touchState = 0;
							} catch (Exception ex) {
								new StringBuffer().append("Error loading language").append(ex).toString();
							}
							break;
					}

					// Scroll events skip this. For any other non-back event, ready ads trigger
					// mapKey(23) once, because adsReady is cleared.
					if (lastEvent != 65537 && lastEvent != 65538) {
						if (adsReady && !adsFlag && (lastEvent != 63 && lastEvent != 65541)) {
							mapKey(23);
							touchState = 0;
							adsReady = false;
						}

						if (oldLanguage != languageId) {
							introOffset = -60;
						}
					}
				}
				break;

			case 26:
				switch (lastEvent) {
					case 65541:
						// On screen 26, before game play is deactivated, effectPending is set to 1
						// and flags are reset. When hasMenu is set, the menu bar gets levelIndex %
						// 7 + 1; for example, levelIndex 9 gives 3.
						effectPending = 1;

						resetFlags();

						setGameActive(false);

						if (hasMenu) {
							updateMenuBar(levelIndex % 7 + 1, true);
						}
						break;
				}
				break;

			case 31:
				switch (lastEvent) {
					case 175:
						// levelIndex2 is pre-incremented and then integer-divided by 10. For
						// example, 19 becomes 20, so cityIndex and levelIndex both become 2.
						levelIndex = cityIndex = ++levelIndex2 / 10;
						resetTimer();
						resetFlags();
						break;

					case 130:
						if (paused4) {
							inMenu = false;
							bonusActive2 = false;
							bossMode = false;
							dragging = false;
							mapKey(9);
							touchState = 0;
						} else {
							paused4 = true;
						}
						break;

					case 178:
						cellsCleared = 0;
						currentLevel3 = 0;
						resetColorCounts();
						mapKey(2);
						highlightX = -1;
						effectPending = -1;
						dragging = false;
						resetTimer();
						break;

					// Gated by paused4. In gameMode5 6 the run's cellsCleared is added to
					// finalChecksum and raises bestScore3 if higher; for example, 12 cleared with
					// best 9 and total 30 gives best 12 and total 42. Then the record is saved and
					// the game goes to mapKey(4).
					case 48:
						if (paused4) {
							if (gameMode5 == 6) {
								finalChecksum += cellsCleared;

								if (cellsCleared > bestScore3) {
									bestScore3 = cellsCleared;
								}

								syncRecordStore(true);
							}
							clearMenuItems();
							mapKey(4);
							dragging = false;
						} else {
							paused4 = true;
						}
						break;
				}
				break;

			case 29:
				switch (lastEvent) {
					case 57:
						new StringBuffer().append("_proceedToLoad====1111111=======").append(paused4);
						if (paused4) {
							new StringBuffer().append("_proceedToLoad======222222222=====").append(paused4);
							if (gameMode5 == 6) {
								finalChecksum += cellsCleared;

								if (cellsCleared > bestScore3) {
									bestScore3 = cellsCleared;
								}

								syncRecordStore(true);
							}
							clearMenuItems();
							mapKey(4);
							new StringBuffer().append("_proceedToLoad====33333333=======").append(paused4);
							dragging = false;
						} else {
							paused4 = true;
						}
						break;

					// Same restart reset as screen 36, with resolveTurn called before the game
					// state is switched.
					case 56:
						cellsCleared = 0;
						currentLevel3 = 0;
						resetColorCounts();
						resolveTurn();
						mapKey(2);
						dragging = false;
						highlightX = -1;
						effectPending = -1;
						resetTimer();
						break;
				}
				break;

			case 20:
				switch (lastEvent) {
					case 40:
						nextScreen = 2;
						touchState = 0;
						break;

					case 39:
						syncRecordStore(true);
						BaseScreen.runState = -1;
						break;
				}
				break;

			case 23:
				switch (lastEvent) {
					case 39:
						// resolveTurn runs on both passes, before the paused4 gate.
						resolveTurn();
						if (paused4) {
							if (gameMode5 == 6) {
								finalChecksum += cellsCleared;

								if (cellsCleared > bestScore3) {
									bestScore3 = cellsCleared;
								}

								syncRecordStore(true);
							}
							mapKey(4);
							dragging = false;
						} else {
							paused4 = true;
						}
						break;

					case 40:
						nextScreen = 11;
						touchState = 0;
						break;
				}
				break;

			// Screens without their own handler use this table. Events 65545 to 65550 repeat the
			// handling of 69, 1, 10, 130, 73 and 5 in that order, except that 65545 always leaves
			// bossMode false.
			default:
				switch (lastEvent) {
					case 1:
						if (gameSubMode != 0) {
							nextScreen = 40;
						} else if (paused4) {
							inMenu = true;
							bonusActive2 = false;
							bossMode = false;
							gameSubMode = 0;
							syncRecordStore(true);
							setupTimer();
							cellFlags3[0] = 0;
						} else {
							paused4 = true;
						}
						touchState = 0;
						break;

					case 5:
						nextScreen = 4;
						touchState = 0;
						break;

					case 7:
					case 65540:
						nextScreen = 20;
						touchState = 0;
						break;

					case 10:
						if (paused4) {
							inMenu = false;
							bonusActive2 = true;

							levelIndex2 = 75;
							levelIndex = 0;
							bossMode = false;
							mapKey(13);
							dragging = false;
						} else {
							paused4 = true;
							// helpRequested is set only on the first pass, alongside the paused4
							// gate.
							helpRequested = true;
						}
						break;

					case 32:
					case 65539:
						mapKey(17);
						touchState = 0;
						dragging = false;
						break;

					case 69:
					case 131:
						if (paused4) {
							inMenu = true;
							bonusActive2 = false;
							bossMode = (lastEvent == 131);
							setupTimer();
						} else {
							paused4 = true;
						}
						touchState = 0;
						break;

					case 73:
						// Suspends the game, marks igpShown and saves before handing string 347
						// and languageId to Igp.enter. Any exception there is caught.
						dragging = false;
						mapKey(19);
						pauseBriefly();
						igpShown = true;
						syncRecordStore(true);
						try {
							String s = getCachedString(347);
							if (languageId == 2 && languageId == 8) {
								new StringBuffer().append("222222222222 enter IGP _nLanguage:::::::::: ").append(languageId);
							}

							Igp.enter(s, languageId);
						} catch (Exception ex) {
							new StringBuffer().append("EXCEPTION IN IGP:").append(ex).toString();
						}
						break;

					case 130:
						inMenu = false;
						bonusActive2 = false;
						bossMode = false;
						mapKey(9);
						touchState = 0;
						dragging = false;
						break;

					case 382:
						// Like event 73, but calls Igp.show and leaves igpShown unchanged.
						dragging = false;
						mapKey(19);
						pauseBriefly();
						syncRecordStore(true);
						getCachedString(347);
						Igp.show();
						break;

					case 65545:
						if (paused4) {
							inMenu = true;
							bonusActive2 = false;
							bossMode = (lastEvent == 131);
							setupTimer();
						} else {
							paused4 = true;
						}
						touchState = 0;
						break;

					case 65546:
						if (gameSubMode != 0) {
							nextScreen = 40;
						} else if (paused4) {
							inMenu = true;
							bonusActive2 = false;
							bossMode = false;
							gameSubMode = 0;
							syncRecordStore(true);
							setupTimer();
							cellFlags3[0] = 0;
						} else {
							paused4 = true;
						}
						touchState = 0;
						break;

					case 65547:
						if (paused4) {
							inMenu = false;
							bonusActive2 = true;

							levelIndex2 = 75;
							levelIndex = 0;
							bossMode = false;
							mapKey(13);
							dragging = false;
						} else {
							paused4 = true;
							helpRequested = true;
						}
						break;

					case 65548:
						inMenu = false;
						bonusActive2 = false;
						bossMode = false;
						mapKey(9);
						touchState = 0;
						dragging = false;
						break;

					case 65549:
						dragging = false;
						mapKey(19);
						pauseBriefly();
						igpShown = true;
						syncRecordStore(true);
						try {
							String s = getCachedString(347);
							if (languageId == 2 && languageId == 8) {
								new StringBuffer().append("222222222222 enter IGP _nLanguage:::::::::: ").append(languageId);
							}

							Igp.enter(s, languageId);
						} catch (Exception ex) {
							new StringBuffer().append("EXCEPTION IN IGP:").append(ex).toString();
						}
						break;

					case 65550:
						nextScreen = 4;
						touchState = 0;
						break;
				}
				break;
		}

		if (inited) {
			// inited stays set only for screen 29 in screenMode 6, which lets that screen's
			// paused4 gate finish on a later call. On every other screen the follow-up runs once.
			if (screenMode != 6 || currentScreen != 29) {
				inited = false;
			} else {
				inited = true;
			}

			switch (currentScreen) {
				// Screen 35's follow-up saves, returns to screen 11 and clears inited explicitly.
				case 35:
					syncRecordStore(true);
					nextScreen = 11;
					touchState = 0;
					inited = false;
					break;

				case 36:
					nextScreen = 11;
					touchState = 0;
					break;

				case 12:
					syncRecordStore(true);
					nextScreen = 11;
					touchState = 0;
					playSound(31);
					break;

				case 22:
				case 21:
					nextScreen = 11;
					touchState = 0;
					playSound(31);
					break;

				case 20:
					syncRecordStore(true);
					mapKey(4);
					break;

				case 2:
					nextScreen = 20;
					touchState = 0;
					break;

				case 29:
					new StringBuffer().append("k_gameIGMRetry-----------------").append(paused4);
					new StringBuffer().append("k_gameIGMRetry-----------------").append(paused4);
					new StringBuffer().append("k_gameIGMRetry-----------------").append(paused4);
					if (paused4) {
						new StringBuffer().append("_proceedToLoad:::::::::::").append(paused4);
						new StringBuffer().append("_proceedToLoad:::::::::::::").append(paused4);
						if (gameMode5 == 6) {
							finalChecksum += cellsCleared;

							if (cellsCleared > bestScore3) {
								bestScore3 = cellsCleared;
							}

							syncRecordStore(true);
						}
						clearMenuItems();
						mapKey(4);
						dragging = false;
						inited = false;

					} else {
						paused4 = true;
					}
					break;

				case 23:
					// The follow-up replays event 39. On the first pass it sets paused4 and keeps
					// inited true, so the next call completes the scoring and mapKey(4).
					try {
						lastEvent = 39;
						resolveTurn();
						if (paused4) {
							if (gameMode5 == 6) {
								finalChecksum += cellsCleared;

								if (cellsCleared > bestScore3) {
									bestScore3 = cellsCleared;
								}

								syncRecordStore(true);
							}
							mapKey(4);
							dragging = false;
						} else {
							paused4 = true;
							inited = true;
						}

					} catch (Exception e) {
						new StringBuffer().append("Exceptionherererere").append(e).toString();
					}
					break;

				case 11:
					// Screen 11 advances to screen 23 unless actionFlag is 1.
					if (actionFlag != 1) {
						nextScreen = 23;
						touchState = 0;
					}
					break;
			}
		}
		// The key is consumed here, so a key is never processed twice, even if a handler returned
		// early from a switch.
		pressedKey = 0;
	}
}
