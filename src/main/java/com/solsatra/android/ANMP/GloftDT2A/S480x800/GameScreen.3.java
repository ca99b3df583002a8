/*
 * Runs several screens of a 480x800 game, each as a handler that switches on a phase number: 0
 * sets up the screen, 1 reads input and advances timers, 2 draws, 3 calls flushIfReady, 4 calls
 * releaseTouch and 5 calls resetInput. All handlers share the class's static fields, so geometry,
 * wrapped text and selections set in phase 0 are read by the later phases. Setting menuState to -1
 * tells the next paint phase to redraw the layer drawn through canvasGraphics before backBuffer is
 * handed to the graphics object. pressedKey and touchState carry input from updateInput into each
 * update phase, which ends the screen by calling getKeyMapping with a numeric argument or
 * setRetryScreen.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;
import java.util.Date;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

public final class GameScreen extends GameCanvasBase {

    private static SpriteSheet extraSprite;
    /**
     * Both the slide-in and the slide-out of the level panel only add or subtract frameTime while
     * this is above 2.
     */
    private static int frameCounter2;
    private static Image backBuffer; // double-buffer
    private static Graphics canvasGraphics;
    private static Graphics graphics;
    private static String[] strings;
    private static int bonusCount;
    /**
     * Result of wrapText for the current level text; element 0 is copied into cursorRow and the
     * whole array is passed back to drawWrapped.
     */
    private static short[] textWidths;
    /**
     * Index of the first text row on the current page; the level screen advances it in steps of 3
     * while boardOffset + 3 is still below cursorRow.
     */
    private static int boardOffset;
    /**
     * Row total taken from textWidths[0]; another page exists while boardOffset + 3 is less than
     * it.
     */
    private static int cursorRow;
    /**
     * Left edge of the text panel, (480 - 420) / 2 = 30 after the level screen's setup.
     */
    private static int cursorY;
    /**
     * Vertical origin of the text box, 90 after setup; the text, the highlight and the page arrow
     * are placed relative to it.
     */
    private static int idleFrames;
    /**
     * Width of the text panel, 420 after setup; the text is wrapped to panelWidth - 20 = 400.
     */
    private static int panelWidth;
    private static int bonusOffset;
    private static int cursorX;
    /**
     * Upper bound for menuWidth; a page counts as fully shown once menuWidth reaches it.
     */
    private static int itemCount;
    private static int scrollOffset;
    /**
     * Reveal counter passed to drawWrapped: raised by one per update up to itemCount, set straight
     * to itemCount by a tap, and reset to 0 on each new page.
     */
    private static int menuWidth;
    private static int bonusCount2; // top HUD bar height
    private static int bottomBarHeight; // bottom HUD bar height
    /**
     * The larger of the two bar heights, so one shift value pushes both bars fully off screen in
     * the same time.
     */
    private static int barMaxHeight;
    /**
     * Distance both bars are pushed outward: 0 until boardSize passes 1000, barMaxHeight when it
     * reaches 1400.
     */
    private static int barShift;
    /**
     * While true the level screen skips its page handling, calls updateState each update and calls
     * paintScreen when drawing.
     */
    private static boolean exitRequested;
    /**
     * Set at the start of the level screen's setup and cleared at its end; the level paint phase
     * draws nothing while it is true.
     */
    private static boolean isBusy;
    private static SpriteSheet currentPanel;
    private static int timer;
    private static int nextScreenId;
    /**
     * Theme of the entry after cursorRow2, used as an offset into the strings that start at index
     * 245.
     */
    private static int bonusBase;
    private static int panelTop;
    private static int bgWidth;
    private static int bgLeft;
    /**
     * Current slide offset of the level panel, recomputed as boardSize * bgLeft / 1000.
     */
    private static int blinkTimer;
    /**
     * Slide progress on a 0 to 1400 scale: 1000 gives the full bgLeft offset, 0 gives no offset,
     * and 1000 to 1400 drives the bars out before the level screen is left.
     */
    private static int boardSize;
    /**
     * Marks that the level or bonus screen is to be left; in the level screen it turns the panel
     * slide around.
     */
    private static boolean hintShown;
    /**
     * A value of 2 makes the level screen finish with resetState and getKeyMapping(12); any other
     * value makes it finish with setRetryScreen.
     */
    private static int hintTimer;
    /**
     * Previous animScale seen by the item screen; -1 after setup so the first update counts as a
     * selection change.
     */
    private static int currentLabel;
    private static String selectedLabel;
    /**
     * True when the selected item slot is 7 or above and its achievement flag is 0; it adds the
     * numbered hint line to the item screen.
     */
    private static boolean hasExtra;
    private static String[] labelTable;
    /**
     * Shop title for the selected world; null after setup, which forces the first update to build
     * it.
     */
    private static String itemLabel;
    private static int cursorX2;
    private static int cursorY2;
    private static int frameCounter4;
    private static int cursorRow2;
    private static int levelIndex2;
    /**
     * Level code; its tens follow levelIndex2 and its ones digit picks the branch taken by the
     * cutscene skip.
     */
    private static int currentLevel;
    private static int footerLayer;
    private static int highScoreIndex;
    private static Date playerDate;
    private static int touchState;
    private static boolean active;
    /**
     * Selected slot index that the item and shop screens read after updateScroll.
     */
    private static int animScale;
    private static boolean exitRequested3;
    private static int showWin;
    /**
     * -1 marks the cached layer as stale; the paint phase redraws it through canvasGraphics and
     * sets it back to 0.
     */
    private static int menuState;
    private static SpriteSheet[] fontSprites;
    private static SpriteSheet[] sprites;
    private static int screenId;
    private static int screenId2;
    private static short[][][] frameData = null;
    private static short[][][] moduleData = null;
    private static SpriteSheet[] spriteSheets = null;
    private static int itemSpacing = 40;
    private static int[] rowValues;
    private static int[][] cellGroups;
    private static int[] anchorX;
    private static int anchorY;
    private static int bonusId;
    private static int[] levelThemes;
    private static int[] cellCounts2;
    private static int[] cellWeights;
    private static short[] pageTextIndex;
    /**
     * x offsets cycled through to animate the next-page arrow.
     */
    private static int[] iconOrder;
    private static int iconIndex;
    private static SoundManager stringPool;
    private static String unlockHint;
    private static byte[] cacheBytes;
    private static boolean musicPending;
    /**
     * Per-level rows of three values, shown in order as the three statistic lines of the item
     * screen.
     */
    private static int[][] scoreTable;
    private static byte[] levelGrades;
    /**
     * Per-world state read by the shop: 0 shows a placeholder, 1 and 2 can be entered, and 2 shows
     * "10/10" without counting.
     */
    private static byte[] slotTypes;
    /**
     * -1 means the level has no reward; any other value indexes cacheBytes and is passed to
     * scaleValue.
     */
    private static byte[] levelRewards;
    private static byte[] worldFlags;
    /**
     * Per-level flags indexed world * 10 + level; 0 makes the start key 171 do nothing in the item
     * screen and 2 is counted as cleared by the shop.
     */
    private static byte[] achievementFlags;
    private static byte[] bestScores;
    /**
     * Filled by getFrameBounds; only element 0 is read, as a margin subtracted in the bgLeft
     * formula.
     */
    private static int[] clipRect;
    private static int exitCode2;
    private static long lastFrameMs;
    private static boolean fastTap;
    private static int pressedKey;
    private static int fallbackId;
    /**
     * Shows a skip box at x 24, y 360, 120 by 200 on the level screen; a tap inside it moves
     * currentLevel forward.
     */
    private static boolean cutsceneActive;

    /**
     * Level screen: shows the level text page by page in a panel that slides in, then slides the
     * panel out and pushes the HUD bars off screen before handing off.
     */
    private void handleLevelScreen(int phase) {
        switch (phase) {
            case 0:
                GameScreen.isBusy = true;
                GameScreen.exitRequested3 = false;
                // Every handler starts its setup with decodeBit for its own layout number, which
                // is the number its tileAt and drawCentered calls pass.
                GameScreen.decodeBit(26);
                GameScreen.hintShown = false;
                GameScreen.iconIndex = 0;
                openPanel(true, GameScreen.levelIndex2);
                drawSelection(GameScreen.levelIndex2, true);
                GameScreen.drawRect(26, 5, 8, GameScreen.levelThemes[GameScreen.levelIndex2]);
                GameScreen.loadTiles(true);
                GameScreen.resetSelection();
                GameScreen.lastFrameMs = System.currentTimeMillis();
                GameScreen.fastTap = true;
                GameScreen.drawCentered(64, 26, 4, 0xF);
                GameScreen.drawCentered(65544, 26, 5, 0xF);
                setRowFlag(64, 8, true);
                setRowFlag(65544, 8, true);
                // When screenId is 17 the geometry and page state from the previous setup are
                // kept, and only the text of the current bonusCount string is prepared and wrapped
                // again.
                if (GameScreen.screenId == 17) {
                    GameScreen.showWin = -1;
                    GameScreen.menuState = -1;
                    GameScreen.setSoundEnabled(true);
                    GameScreen.fontSprites[0].prepareText(GameScreen.strings[GameScreen.bonusCount], null);
                    GameScreen.textWidths = GameScreen.fontSprites[0].wrapText(GameScreen.strings[GameScreen.bonusCount], GameScreen.panelWidth - 20, false);
                    GameScreen.isBusy = false;
                } else {
                    GameScreen.exitRequested = false;
                    SoundManager.stopAll();
                    GameScreen.exitCode2 = 0;
                    // The bottom bar height is what remains of the 800 pixel height below the
                    // layout box; for example a box at y 60 with height 663 leaves 800 - 60 - 663
                    // = 77.
                    GameScreen.bonusCount2 = tileAt(26, 1, 3);
                    GameScreen.bottomBarHeight = 0x320 - GameScreen.bonusCount2 - tileAt(26, 1, 6);
                    GameScreen.barMaxHeight = GameScreen.bonusCount2 > GameScreen.bottomBarHeight ? GameScreen.bonusCount2 : GameScreen.bottomBarHeight;
                    GameScreen.barShift = 0;
                    GameScreen.currentPanel.getFrameBounds(GameScreen.clipRect, 0, 0, 0, 0, false);
                    // bgWidth is a percentage of the 480 pixel width taken from the theme: a
                    // cellCounts2 entry of 50 gives 50 * 480 / 100 = 240.
                    GameScreen.bgWidth = GameScreen.cellCounts2[GameScreen.levelThemes[GameScreen.levelIndex2]] * 0x1E0 / 100;
                    // blinkTimer starts equal to bgLeft, matching boardSize 1000, so the panel
                    // starts at its full offset and slides to offset 0 as boardSize falls; with
                    // bgWidth 240 and clipRect[0] 0 that offset is 240.
                    GameScreen.blinkTimer = GameScreen.bgLeft = 0x1E0 - GameScreen.bgWidth - GameScreen.clipRect[0];
                    GameScreen.boardSize = 1000;
                    GameScreen.panelWidth = 0x1A4;
                    GameScreen.bonusOffset = 133;
                    GameScreen.idleFrames = 0x5A;
                    GameScreen.cursorY = (0x1E0 - GameScreen.panelWidth) / 2;
                    // The panel is drawn starting just below the top edge of the bottom bar's
                    // region, 800 - bottomBarHeight.
                    GameScreen.panelTop = 0x320 - GameScreen.bottomBarHeight;
                    GameScreen.boardOffset = 0;
                    GameScreen.menuWidth = 0;
                    // The page text for this level is looked up through pageTextIndex, so several
                    // level codes can share one text.
                    GameScreen.bonusCount = GameScreen.pageTextIndex[GameScreen.currentLevel];
                    GameScreen.fontSprites[0].prepareText(GameScreen.strings[GameScreen.bonusCount], null);
                    GameScreen.textWidths = GameScreen.fontSprites[0].wrapText(GameScreen.strings[GameScreen.bonusCount], GameScreen.panelWidth - 20, false);
                    // Page state is reset before updateTimeline so the first page starts at row 0
                    // and is revealed from nothing.
                    GameScreen.cursorRow = GameScreen.textWidths[0];
                    GameScreen.scrollOffset = 0;
                    updateTimeline();
                    // center the current text block inside the panel
                    GameScreen.cursorX = GameScreen.cursorY + (GameScreen.panelWidth - maxBlockValue()) / 2;
                    GameScreen.setLevel(GameScreen.levelIndex2 % 7 + 1, true);
                    GameScreen.showWin = -1;
                    GameScreen.menuState = -1;
                    GameScreen.isBusy = false;
                    // bonusId is read here from layout 2 and written back through drawRect in
                    // phase 3.
                    GameScreen.bonusId = tileAt(2, 7, 3);
                }
                GameScreen.resetScreenState(26);
                break;
            case 1:
                // While musicPending is set, setLevel is called again with false on every update
                // in which channel 1 is idle, screenId2 is 11 and no exit is under way; once
                // channel 1 is found playing the flag is cleared.
                if (GameScreen.musicPending) {
                    if (!SoundManager.isChannelPlaying(1)) {
                        if (GameScreen.screenId2 == 11 && !GameScreen.exitRequested) {
                            GameScreen.setLevel(GameScreen.levelIndex2 % 7 + 1, false);
                        }
                    } else {
                        GameScreen.musicPending = false;
                    }
                }
                GameScreen.updateInput();
                GameScreen.clearHints();
                GameScreen.decrementFrameCount();
                GameScreen.updateItemHover();
                // Skip logic by the ones digit of currentLevel: 42 has step 2, so levelIndex2 goes
                // from 4 to 5 and currentLevel becomes 50; 40 becomes 43 with hintTimer 0, and 43
                // becomes 46 with hintTimer 2.
                if (GameScreen.cutsceneActive && isTapInside(24, 360, 120, 200, false)) {
                    int levelStep = GameScreen.currentLevel % 10;
                    if (levelStep != 0 && levelStep != 3) {
                        // The level index is not advanced past 11; at that point the tap does
                        // nothing.
                        if (GameScreen.levelIndex2 < 11) {
                            GameScreen.currentLevel = ++GameScreen.levelIndex2 * 10;
                            GameScreen.hintTimer = 0;
                            GameScreen.getKeyMapping(11);
                        }
                    } else {
                        GameScreen.currentLevel += 3;
                        GameScreen.hintTimer = levelStep == 0 ? 0 : 2;
                        GameScreen.getKeyMapping(11);
                    }
                }
                // exitRequested3 takes priority over all other input and hands off through
                // getKeyMapping(4).
                if (GameScreen.exitRequested3) {
                    GameScreen.getKeyMapping(4);
                } else {
                    if (GameScreen.exitRequested) {
                        updateState();
                    }
                    if (!GameScreen.exitRequested) {
                        // Key 64 leaves the text at once, key 65544 calls setSoundEnabled, and
                        // otherwise a released touch (touchState 2) pages through the text unless
                        // an exit has already begun.
                        if (GameScreen.pressedKey != 64) {
                            if (GameScreen.pressedKey == 65544) {
                                if (!GameScreen.exitRequested) {
                                    GameScreen.setSoundEnabled(!GameScreen.exitRequested);
                                }
                            } else if (!GameScreen.hintShown && GameScreen.touchState == 2) {
                                // a tap first completes the current page, then turns to the next one
                                if (GameScreen.menuWidth < GameScreen.itemCount) {
                                    GameScreen.menuWidth = GameScreen.itemCount;
                                } else if (GameScreen.boardOffset + 3 < GameScreen.cursorRow) {
                                    GameScreen.boardOffset += 3;
                                    updateTimeline();
                                    // The new page's block can have another width, so the text x
                                    // is centred again for it.
                                    GameScreen.cursorX = GameScreen.cursorY + (GameScreen.panelWidth - maxBlockValue()) / 2;
                                    GameScreen.menuWidth = 0;
                                } else {
                                    GameScreen.hintShown = true;
                                    // Both queued entries for keys 64 and 65544 are removed so
                                    // they cannot fire again while the panel slides out.
                                    GameScreen.removeQueuedEntry(64);
                                    GameScreen.removeQueuedEntry(65544);
                                }
                            }
                        } else {
                            GameScreen.hintShown = true;
                            GameScreen.removeQueuedEntry(64);
                            GameScreen.removeQueuedEntry(65544);
                        }
                        // After the exit starts boardSize climbs from its current value: up to
                        // 1000 the panel moves back to its bgLeft offset, and from 1000 to 1400
                        // the bars are pushed out.
                        if (GameScreen.hintShown) {
                            if (GameScreen.frameCounter2 > 2) {
                                GameScreen.boardSize += GameCanvasBase.frameTime;
                            }
                            GameScreen.blinkTimer = GameScreen.boardSize * GameScreen.bgLeft / 1000;
                            if (GameScreen.boardSize >= 1000) {
                                // Bars move linearly over 400 units: with barMaxHeight 100,
                                // boardSize 1200 gives (1200 - 1000) * 100 / 400 = 50.
                                GameScreen.barShift = (GameScreen.boardSize - 1000) * GameScreen.barMaxHeight / 400;
                            }
                            if (GameScreen.boardSize >= 1400) {
                                // At 1400 the panel is closed and the screen is finished by one of
                                // the two hand-offs chosen by hintTimer.
                                openPanel(false, -1);
                                if (GameScreen.hintTimer == 2) {
                                    GameScreen.resetState();
                                    GameScreen.getKeyMapping(12);
                                    // Level code 76 adds a second getKeyMapping call, with 15,
                                    // after the one with 12.
                                    if (GameScreen.currentLevel == 76) {
                                        GameScreen.getKeyMapping(15);
                                    }
                                } else {
                                    GameScreen.setRetryScreen();
                                }
                            }
                        } else {
                            // The text is revealed one step per update while the panel slides in,
                            // so both can run at the same time.
                            if (++GameScreen.menuWidth >= GameScreen.itemCount) {
                                GameScreen.menuWidth = GameScreen.itemCount;
                            }
                            if (GameScreen.frameCounter2 > 2) {
                                GameScreen.boardSize -= GameCanvasBase.frameTime;
                            }
                            // boardSize is clamped at 0 so the panel stops exactly at offset 0
                            // instead of overshooting.
                            if (GameScreen.boardSize < 0) {
                                GameScreen.boardSize = 0;
                            }

                            GameScreen.blinkTimer = GameScreen.boardSize * GameScreen.bgLeft / 1000;
                        }
                    }
                }
                GameScreen.updateMenuState();
                break;
            case 2:
                Graphics g = GameScreen.graphics;
                if (!GameScreen.isBusy) {
                    // The theme background and the layout scripts are drawn through canvasGraphics
                    // only when menuState marks them stale, not on every frame.
                    if (GameScreen.menuState != 0) {
                        GameScreen.menuState = 0;
                        GameScreen.spriteSheets[GameScreen.levelThemes[GameScreen.levelIndex2] + 1].drawFrame(GameScreen.canvasGraphics, 1, 0, 0, 0, 0, 0);
                        drawCellScripts(26, true, 0, 0);
                    }
                    g.a(GameScreen.backBuffer, 0, 0, 0);
                    if (GameScreen.currentPanel != null) {
                        // The rectangle 0, 60, 480, 663 is set before the panel is drawn and the
                        // full 480 by 800 rectangle is set again right after.
                        g.d(0, 60, 480, 663);
                        // the panel slides either sideways or downwards
                        if (GameScreen.cellWeights[GameScreen.levelThemes[GameScreen.levelIndex2]] == 0) {
                            GameScreen.currentPanel.drawFrame(g, 0, GameScreen.bgWidth + GameScreen.blinkTimer, GameScreen.panelTop, 0, 0, 0);
                        } else {
                            GameScreen.currentPanel.drawFrame(g, 0, GameScreen.bgWidth, GameScreen.panelTop + GameScreen.blinkTimer, 0, 0, 0);
                        }
                        g.d(0, 0, 480, 800);
                    }
                    if (GameScreen.exitRequested3) {
                        showMessage(g);
                    } else if (!GameScreen.hintShown && !GameScreen.exitRequested) {
                        // While the exit slide runs or the outro is active, neither the text nor
                        // its highlight is drawn.
                        drawHighlighted(g, GameScreen.idleFrames, GameScreen.bonusOffset + GameScreen.fontSprites[0].getLineHeight() * 2, false, null);
                        // drawWrapped receives boardOffset, the page size of 3 used by the update
                        // phase, and menuWidth as the reveal limit.
                        GameScreen.fontSprites[0].drawWrapped(g, GameScreen.strings[GameScreen.bonusCount], GameScreen.textWidths, GameScreen.cursorX, (GameScreen.bonusOffset >> 1) + GameScreen.idleFrames, GameScreen.boardOffset, 3, 6, GameScreen.menuWidth);
                        if (GameScreen.menuWidth >= GameScreen.itemCount && !GameScreen.hintShown) {
                            GameScreen.drawBonusLabel();
                            // The arrow is drawn just right of the panel only while another page
                            // remains.
                            if (GameScreen.boardOffset + 0x3 < GameScreen.cursorRow) {
                                GameScreen.sprites[2].drawFrame(g, 24, GameScreen.cursorY + GameScreen.panelWidth + GameScreen.iconOrder[GameScreen.iconIndex], GameScreen.idleFrames + (GameScreen.bonusOffset >> 1) + 20, 0, 0, 0);
                                // With the low two bits of frameCounter4 below 2 on two of every
                                // four values, the arrow animation advances at half the frame rate
                                // and wraps at the end of iconOrder.
                                if ((GameScreen.frameCounter4 & 0x3) < 2) {
                                    ++GameScreen.iconIndex;
                                    GameScreen.iconIndex %= GameScreen.iconOrder.length;
                                }
                            }
                        }
                    }
                    // The top bar rectangle moves up and the bottom bar rectangle moves down by
                    // barShift, so both leave the screen together as boardSize goes from 1000 to
                    // 1400.
                    g.c(0, -GameScreen.barShift, 480, GameScreen.bonusCount2);
                    g.c(0, 800 - GameScreen.bottomBarHeight + GameScreen.barShift, 480, GameScreen.bottomBarHeight);
                    GameScreen.drawItems();
                    if (GameScreen.exitRequested) {
                        GameScreen.paintScreen(g);
                    }
                    if (GameScreen.cutsceneActive) {
                        // The skip box uses the same rectangle that the update phase tests with
                        // isTapInside.
                        g.a(0);
                        g.c(24, 360, 120, 200);
                        GameScreen.fontSprites[0].drawString(GameScreen.graphics, "NEXT_CUT", 84, 460, 3);
                    }
                }
                break;
            case 3:
                // The bonusId read from layout 2 during setup is written back here.
                GameScreen.drawRect(2, 7, 3, GameScreen.bonusId);
                GameScreen.flushIfReady();
                break;
            case 4:
                GameScreen.releaseTouch();
                break;
            case 5:
                resetInput();
                break;
        }
    }

    /**
     * Bonus screen: plays the sequence held by stringPool for the entry after cursorRow2 and
     * leaves once it has finished and the player confirms or the timer runs out.
     */
    private void handleBonusScreen(int phase) {
        switch (phase) {
            case 0:
                GameScreen.resetScreenState(30);
                GameScreen.decodeBit(33);
                // The theme of entry cursorRow2 + 1 chooses which name string is shown.
                GameScreen.bonusBase = GameScreen.levelThemes[GameScreen.cursorRow2 + 1];
                GameScreen.hintShown = false;
                GameScreen.timer = 500;
                GameScreen.nextScreenId = GameScreen.cursorRow2 + 1;
                openPanel(true, GameScreen.nextScreenId);
                drawLabelRow(10, false, true, -1);
                drawLabelRow(22, false, true, -1);
                drawSelection(-1, true);
                GameScreen.loadTiles(true);
                // The labels and selection are set up twice, with loadTiles between, first without
                // a selection (-1) and then with nextScreenId.
                drawSelection(GameScreen.nextScreenId, true);
                drawLabelRow(9, true, true, -1);
                GameScreen.loadTiles(true);
                drawLabelRow(9, false, true, -1);
                setUnitSprite(GameScreen.stringPool, 33, 1, false, false);
                GameScreen.resetSelection();
                break;
            case 1:
                GameScreen.updateInput();
                GameScreen.clearHints();
                GameScreen.decrementFrameCount();
                GameScreen.updateItemHover();
                GameScreen.stringPool.advance(GameCanvasBase.frameTime);
                // The timer counts down from 500 by frameTime; at 33 per frame it reaches 500 - 16
                // * 33 = -28 on the 16th update.
                GameScreen.timer -= GameCanvasBase.frameTime;
                // No input can leave this screen until stringPool reports it has finished; after
                // that key 64, touchState 1 or the run-out timer all do.
                if (GameScreen.stringPool.isFinished()) {
                    if (GameScreen.pressedKey == 64) {
                        GameScreen.hintShown = true;
                    } else if (GameScreen.touchState == 1) {
                        GameScreen.hintShown = true;
                    } else if (GameScreen.timer <= 0) {
                        GameScreen.hintShown = true;
                    }
                }
                if (GameScreen.hintShown) {
                    GameScreen.resetState();
                    resetCursor();
                }
                GameScreen.updateMenuState();
                break;
            case 2:
                drawCellScripts(33, false, 0, 0);
                GameScreen.stringPool.render();
                // The same 245 + theme string index gives the world names on the shop and item
                // screens.
                drawLevelText(GameScreen.strings[135], 33, 2, false, 0, 0, false);
                drawLevelText(GameScreen.strings[GameScreen.bonusBase + 245], 33, 3, false, 0, 0, false);
                GameScreen.drawItems();
                break;
            case 3:
                GameScreen.flushIfReady();
                break;
            case 4:
                GameScreen.releaseTouch();
                break;
            case 5:
                resetInput();
                break;
        }
    }

    /**
     * Results screen: its buttons depend on whether screenId is 2, and its state is stored through
     * persistState when it opens.
     */
    private void handleResultScreen(int phase) {
        switch (phase) {
            case 0:
                GameScreen.decodeBit(34);
                GameScreen.exitRequested3 = false;
                GameScreen.loadTiles(false);
                resetIdle();
                GameScreen.cursorX2 = tileAt(34, 2, 3);
                GameScreen.cursorY2 = tileAt(34, 2, 6);
                GameScreen.resetSelection();
                // With screenId 2 the current date is recorded and footerLayer goes from 5 to 6
                // when highScoreIndex is negative; otherwise highScoreIndex is set to 999 and a
                // different pair of buttons is placed.
                boolean fromOtherScreen = GameScreen.screenId != 2;
                if (!fromOtherScreen) {
                    GameScreen.footerLayer = 5;
                    GameScreen.playerDate = new Date();
                    if (GameScreen.highScoreIndex < 0) {
                        ++GameScreen.footerLayer;
                    }
                    GameScreen.drawCentered(65543, 34, 3, 0xF);

                } else {
                    GameScreen.footerLayer = 5;
                    GameScreen.highScoreIndex = 999;
                    GameScreen.drawCentered(65542, 34, 3, 0xF);
                    GameScreen.drawCentered(65541, 34, 4, 0xF);
                }
                persistState(true);
                GameScreen.showWin = -1;
                GameScreen.menuState = -1;
                GameScreen.resetScreenState(31);
                break;
            case 1:
                GameScreen.updateInput();
                GameScreen.clearHints();
                GameScreen.decrementFrameCount();
                // exitRequested3 is set by key 65542 in one update and acted on in the next, which
                // calls setRetryScreen and clears touchState.
                if (GameScreen.exitRequested3) {
                    GameScreen.setRetryScreen();
                    GameScreen.touchState = 0;
                } else {
                    GameScreen.updateItemHover();
                    GameScreen.updateEffects();
                    if (GameScreen.pressedKey == 65543) {
                        GameScreen.resetState();
                        GameScreen.getKeyMapping(4);
                    } else if (GameScreen.pressedKey == 65542) {
                        GameScreen.exitRequested3 = true;
                    } else if (GameScreen.pressedKey == 61 || GameScreen.pressedKey == 65541) {
                        GameScreen.getKeyMapping(4);
                        GameScreen.touchState = 0;
                    }
                }
                GameScreen.updateMenuState();
                break;
            case 2:
                drawEntries(true);
                paintHud(GameScreen.graphics);
                drawEntries(false);
                break;
            case 3:
                GameScreen.flushIfReady();
                break;
            case 4:
                GameScreen.releaseTouch();
                // When active is set, leaving the screen also calls resetPending(0, 3).
                if (GameScreen.active) {
                    GameScreen.resetPending(0, 3);
                }
                break;
            case 5:
                resetInput();
                break;
        }
    }

    /**
     * Item screen: lists the ten levels of the chosen world with their grades, shows the selected
     * level's best score, reward and statistics, and starts it on key 171.
     */
    private void handleItemScreen(int phase) {
        switch (phase) {
            case 0:
                GameScreen.loadTiles(false);
                resetIdle();
                GameScreen.decodeBit(25);
                GameScreen.exitRequested3 = false;
                setAnimScale(0);
                GameScreen.currentLabel = -1;
                GameScreen.hasExtra = false;
                initLevelCells(25);
                // Slots for world levelIndex2 are levelIndex2 * 10 + i1, so world 3 covers entries
                // 30 to 39; a flag of 0 gets the cell (30, 19), otherwise the grade plus 1 picks
                // the cell.
                for (int i1 = 0; i1 < 10; ++i1) {
                    int slot = GameScreen.levelIndex2 * 10 + i1;
                    if (GameScreen.achievementFlags[slot] == 0) {
                        selectCell(i1, 30, 19);
                    } else if (GameScreen.achievementFlags[slot] == 0) {
                        selectCell(i1, 28, 0);
                    } else if (isSpecialTile2(slot)) {
                        // Levels accepted by isSpecialTile2 are queued through queueEffect with an
                        // extra pair (33, 1) instead of a plain selectCell.
                        GameScreen.queueEffect(i1, 28, GameScreen.levelGrades[slot] + 1, 33, 1);
                    } else {
                        selectCell(i1, 28, GameScreen.levelGrades[slot] + 1);
                    }
                }
                GameScreen.cursorX2 = tileAt(25, 2, 3);
                GameScreen.cursorY2 = tileAt(25, 2, 6);
                GameScreen.resetSelection();
                GameScreen.drawCentered(65541, 25, 13, 0xF);
                GameScreen.drawCentered(171, 25, 12, 0xF);
                GameScreen.drawFrame(65537, 25, 8, 0xF, 0xF);
                GameScreen.drawCentered(65538, 25, 9, 0xF);
                GameScreen.showWin = -1;
                GameScreen.menuState = -1;
                GameScreen.resetScreenState(25);
                break;
            case 1:
                GameScreen.updateInput();
                GameScreen.clearHints();
                GameScreen.decrementFrameCount();
                if (GameScreen.exitRequested3) {
                    // Once key 171 has set exitRequested3, the next update calls startLevel
                    // instead of reading input.
                    startLevel();
                } else {
                    // keep the pending touch state across the hover update
                    int savedTouch = GameScreen.touchState;
                    GameScreen.updateItemHover();
                    if (savedTouch != 0) {
                        GameScreen.touchState = savedTouch;
                    }
                    GameScreen.updateScroll();
                    GameScreen.updateEffects();
                    handleMenuAction();
                    // A selection change recomputes hasExtra and marks the cached layer stale, so
                    // the detail box is redrawn once and not on every frame.
                    if (GameScreen.currentLabel != GameScreen.animScale) {
                        if (GameScreen.animScale >= 7 && GameScreen.achievementFlags[GameScreen.levelIndex2 * 10 + GameScreen.animScale] == 0) {
                            GameScreen.hasExtra = true;
                        } else {
                            GameScreen.hasExtra = false;
                        }
                        GameScreen.menuState = -1;
                    }
                    GameScreen.currentLabel = GameScreen.animScale;
                    // Row 171 is flagged true when the selected level's flag is 0 and false
                    // otherwise, matching the check that ignores key 171 on such levels.
                    if (GameScreen.achievementFlags[GameScreen.levelIndex2 * 10 + GameScreen.animScale] != 0) {
                        setRowFlag(171, 2, false);
                    } else {
                        setRowFlag(171, 2, true);
                    }
                    switch (GameScreen.pressedKey) {
                        case 61:
                        case 65541:
                            GameScreen.getKeyMapping(9);
                            GameScreen.touchState = 0;
                            break;
                        case 171:
                            if (GameScreen.achievementFlags[GameScreen.levelIndex2 * 10 + GameScreen.animScale] != 0) {
                                // The started level code is built from cursorRow2, not
                                // levelIndex2: cursorRow2 2 and slot 4 give 24.
                                GameScreen.currentLevel = GameScreen.cursorRow2 * 10 + GameScreen.animScale;
                                GameScreen.exitRequested3 = true;
                                GameScreen.touchState = 0;
                            }
                            break;
                        case 65537:
                            GameScreen.computeRowBoundsUp();
                            GameScreen.touchState = 0;
                            break;
                        case 65538:
                            GameScreen.computeRowBoundsDown();
                            GameScreen.touchState = 0;
                            break;
                        default:
                            break;
                    }
                }
                GameScreen.updateMenuState();
                break;
            case 2:
                drawEntries(true);
                Graphics screen = GameScreen.graphics;
                if (GameScreen.menuState != 0) {
                    GameScreen.menuState = 0;
                    Graphics buffer = GameScreen.canvasGraphics;
                    int index = GameScreen.levelIndex2 * 10 + GameScreen.animScale;
                    String gradeText;
                    // A best score of 0 shows strings[154] and frame 0; a score n shows frame n
                    // and strings[154 + n], so a score of 2 gives strings[156].
                    if (GameScreen.bestScores[index] == 0) {
                        setTileBlocked(25, 7, 10, true);
                        GameScreen.drawRect(25, 7, 6, 0);
                        gradeText = GameScreen.strings[154];
                    } else {
                        setTileBlocked(25, 7, 10, true);
                        GameScreen.drawRect(25, 7, 6, GameScreen.bestScores[index]);
                        gradeText = GameScreen.strings[155 + (GameScreen.bestScores[index] - 1)];
                    }
                    String rewardText;
                    if (GameScreen.levelRewards[index] == -1) {
                        setTileBlocked(25, 10, 10, false);
                        setTileBlocked(25, 11, 10, false);
                        rewardText = null;
                    } else {
                        byte reward = GameScreen.levelRewards[index];
                        setTileBlocked(25, 10, 10, true);
                        setTileBlocked(25, 11, 10, true);
                        // A reward whose cacheBytes entry is 1 shows its frame (reward + 1) and
                        // the scaleValue of it; any other reward shows frame 0 and strings[159].
                        if (GameScreen.cacheBytes[reward] == 1) {
                            GameScreen.drawRect(25, 10, 6, reward + 1);
                            setTileBlocked(25, 11, 10, true);
                            GameScreen.drawRect(25, 11, 6, scaleValue(reward));
                            rewardText = null;
                        } else {
                            GameScreen.drawRect(25, 10, 6, 0);
                            setTileBlocked(25, 11, 10, false);
                            rewardText = GameScreen.strings[159];
                        }
                    }
                    GameScreen.paintPanel(buffer);
                    drawHighlightedAt(buffer, GameScreen.cursorX2, GameScreen.cursorY2, false, null, 1);
                    drawCellScripts(25, true, 0, 0);
                    triggerEffect(25, 7, true, 0, 0);
                    triggerEffect(25, 10, true, 0, 0);
                    drawLevelText(gradeText, 25, 17, true, 0, 0, false);
                    if (rewardText != null) {
                        drawLevelText(rewardText, 25, 18, true, 0, 0, false);
                    }
                    // three rows of statistics spread over the box height
                    short boxHeight = tileAt(25, 4, 6);
                    int rowHeight = boxHeight / 3;
                    // The three rows are spaced by a third of the box height and the first row is
                    // offset so the rows sit centred: a box 90 high gives rows at 15, 45 and 75
                    // below its top.
                    int rowY = tileAt(25, 4, 3) + (boxHeight - (rowHeight << 1)) / 2;
                    short labelX = tileAt(25, 4, 2);
                    // Values are drawn at the far side of the box, labelX plus the width read from
                    // the layout, with a different anchor from the labels.
                    int valueX = labelX + tileAt(25, 4, 5);
                    GameScreen.fontSprites[0].drawString(buffer, GameScreen.strings[161], labelX, rowY, 6);
                    GameScreen.fontSprites[0].drawString(buffer, "" + formatPlayerLabel(GameScreen.scoreTable[index][0]), valueX, rowY, 10);
                    rowY += rowHeight;
                    GameScreen.fontSprites[0].drawString(buffer, GameScreen.strings[85], labelX, rowY, 6);
                    GameScreen.fontSprites[0].drawString(buffer, "x " + GameScreen.scoreTable[index][1], valueX, rowY, 10);
                    rowY += rowHeight;
                    GameScreen.fontSprites[0].drawString(buffer, GameScreen.strings[86], labelX, rowY, 6);
                    GameScreen.fontSprites[0].drawString(buffer, "x " + GameScreen.scoreTable[index][2], valueX, rowY, 10);
                    if (GameScreen.hasExtra) {
                        // the '*' in the template is replaced by a number
                        int starPos = GameScreen.strings[163].indexOf(42);
                        // The number shown is one more than visibleToBoardIndex of the selected
                        // level's index.
                        GameScreen.selectedLabel = GameScreen.strings[163].substring(0, starPos) + (GameScreen.visibleToBoardIndex(index) + 1) + GameScreen.strings[163].substring(starPos + 1);
                        int lineHeight = GameScreen.fontSprites[0].getLineHeight();
                        short rowTop = tileAt(25, 16, 3);
                        short rowSize = tileAt(25, 16, 6);
                        GameCanvasBase.fillBufferValue(GameScreen.fallbackId);
                        // Because - binds tighter than >>, the strip's y is rowTop + (rowSize -
                        // lineHeight) / 2, centring one text line in the row: a 40 high row and 20
                        // high text give rowTop + 10.
                        GameCanvasBase.drawTiled(buffer, 0, rowTop + (rowSize - lineHeight >> 1), 480, lineHeight);
                    }
                }
                // The cached layer is handed over on every frame, and the parts drawn after it
                // (columns, labels, highlight, items, banner) are redrawn on top each time.
                screen.a(GameScreen.backBuffer, 0, 0, 0);
                GameScreen.drawColumns();
                if (GameScreen.hasExtra) {
                    drawLevelText(GameScreen.selectedLabel, 25, 16, false, 0, 0, false);
                }
                // The level number is shown from 1 rather than 0.
                drawLevelText(GameScreen.strings[133] + (GameScreen.animScale + 1), 25, 15, false, 0, 0, false);
                drawHighlightedAt(screen, GameScreen.cursorX2, GameScreen.cursorY2, false, null, 2);
                GameScreen.drawItems();
                drawBanner(GameScreen.strings[245 + GameScreen.levelThemes[GameScreen.levelIndex2]], 20, 150);
                if (GameScreen.exitRequested3) {
                    showMessage(screen);
                }
                drawEntries(false);
                break;
            case 3:
                GameScreen.flushIfReady();
                break;
            case 4:
                GameScreen.releaseTouch();
                if (GameScreen.active) {
                    GameScreen.resetPending(0, 3);
                }
                break;
            case 5:
                resetInput();
                break;
        }
    }

    /**
     * Shop screen: lists the twelve worlds with their cleared counts, shows a name or an unlock
     * hint for the selected one, and enters a world on key 131.
     */
    private void handleShopScreen(int phase) {
        switch (phase) {
            case 0:
                GameScreen.loadTiles(false);
                GameScreen.decodeBit(24);
                resetIdle();
                for (int i1 = 0; i1 < 9; ++i1) {
                    drawLabelRow(i1 + 11, true, false, -1);
                }
                GameScreen.loadTiles(false);
                GameScreen.cursorX2 = tileAt(24, 3, 3);
                GameScreen.cursorY2 = tileAt(24, 3, 6);
                GameScreen.labelTable = new String[12];
                GameScreen.itemLabel = null;
                GameScreen.unlockHint = null;
                GameScreen.updateUnlocks();
                initLevelCells(24);
                // Coming from screenId 4 the list starts at world 0; from any other screen it
                // starts at the last world played.
                if (GameScreen.screenId == 4) {
                    setAnimScale(0);
                } else {
                    setAnimScale(GameScreen.levelIndex2);
                }
                for (int i = 0; i < 12; ++i) {
                    switch (GameScreen.slotTypes[i]) {
                        case 0:
                            GameScreen.queueEffect(i, 32, 0, 19, 0);
                            break;
                        case 1:
                            // Worlds 8 and above use addSpriteEntry with the extra pair (33, 0);
                            // lower worlds use queueEffect with only the theme sprite (theme +
                            // 11).
                            if (i >= 8) {
                                GameScreen.addSpriteEntry(i, 32, 0, GameScreen.levelThemes[i] + 11, 0, 33, 0);
                            } else {
                                GameScreen.queueEffect(i, 32, 0, GameScreen.levelThemes[i] + 11, 0);
                            }
                            int cleared = 0;
                            // The cleared count is the number of flags equal to 2 among the
                            // world's ten levels: four such flags in world 2 give "4/10".
                            for (int j = 0; j < 10; ++j) {
                                if (GameScreen.achievementFlags[i * 10 + j] == 2) {
                                    ++cleared;
                                }
                            }
                            GameScreen.labelTable[i] = cleared + "/" + 10;
                            break;
                        case 2:
                            GameScreen.labelTable[i] = "10/10";
                            if (i >= 8) {
                                GameScreen.addSpriteEntry(i, 32, 0, GameScreen.levelThemes[i] + 11, 0, 33, 0);
                            } else {
                                GameScreen.queueEffect(i, 32, 0, GameScreen.levelThemes[i] + 11, 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
                GameScreen.resetSelection();
                GameScreen.drawCentered(65541, 24, 7, 0xF);
                GameScreen.drawFrame(65537, 24, 4, 0x1E, 0xF);
                GameScreen.drawFrame(65538, 24, 5, 0x1E, 0xF);
                GameScreen.drawCentered(131, 24, 8, 0xF);
                GameScreen.showWin = -1;
                GameScreen.menuState = -1;
                GameScreen.resetScreenState(24);
                break;
            case 1:
                GameScreen.updateInput();
                GameScreen.clearHints();
                GameScreen.decrementFrameCount();
                int savedTouch = GameScreen.touchState;
                GameScreen.updateItemHover();
                if (savedTouch != 0) {
                    GameScreen.touchState = savedTouch;
                }
                int previousSelection = GameScreen.animScale;
                GameScreen.updateScroll();
                // Labels are rebuilt only on the first update after setup (itemLabel null) or when
                // updateScroll changes the selection, and each rebuild marks the cached layer
                // stale.
                if (GameScreen.itemLabel == null || GameScreen.animScale != previousSelection) {
                    GameScreen.menuState = -1;
                    // The negated test is true exactly when the slot type is 1 or 2, which are the
                    // worlds that can be entered.
                    if (!(GameScreen.slotTypes[GameScreen.animScale] != 2 && GameScreen.slotTypes[GameScreen.animScale] != 1)) {
                        GameScreen.unlockHint = null;
                        if (GameScreen.animScale >= 8) {
                            GameScreen.itemLabel = GameScreen.strings[132] + " " + GameScreen.strings[245 + GameScreen.levelThemes[GameScreen.animScale]];
                        } else {
                            GameScreen.itemLabel = GameScreen.strings[245 + GameScreen.levelThemes[GameScreen.animScale]];
                        }
                    } else if (GameScreen.animScale >= 8) {
                        // the '*' in the template is replaced by a number
                        int starPos = GameScreen.strings[163].indexOf(42);
                        // For a locked world of index 8 or more, the number put in place of the
                        // star is findSelectableIndex of the world plus 2, and the title is hidden
                        // as "???".
                        GameScreen.unlockHint = GameScreen.strings[163].substring(0, starPos) + (findSelectableIndex(GameScreen.animScale) + 2) + GameScreen.strings[163].substring(starPos + 1);
                        GameScreen.itemLabel = "???";
                    } else {
                        GameScreen.unlockHint = null;
                        GameScreen.itemLabel = "???";
                    }
                    // Row 131 is flagged false for worlds that can be entered and true for the
                    // others, matching the check on key 131.
                    if (!(GameScreen.slotTypes[GameScreen.animScale] != 2 && GameScreen.slotTypes[GameScreen.animScale] != 1)) {
                        setRowFlag(131, 2, false);
                    } else {
                        setRowFlag(131, 2, true);
                    }
                }
                GameScreen.updateEffects();
                handleMenuAction();
                switch (GameScreen.pressedKey) {
                    case 61:
                    case 65541:
                        GameScreen.getKeyMapping(4);
                        GameScreen.touchState = 0;
                        break;
                    case 131:
                        if (GameScreen.slotTypes[GameScreen.animScale] == 2 || GameScreen.slotTypes[GameScreen.animScale] == 1) {
                            // Entering a world writes 3 to its worldFlags entry and makes it both
                            // levelIndex2 and cursorRow2, which the item screen reads next.
                            GameScreen.worldFlags[GameScreen.animScale] = 3;
                            GameScreen.levelIndex2 = GameScreen.cursorRow2 = GameScreen.animScale;
                            GameScreen.getKeyMapping(10);
                        }
                        GameScreen.touchState = 0;
                        break;
                    case 65537:
                        GameScreen.computeRowBoundsUp();
                        GameScreen.touchState = 0;
                        break;
                    case 65538:
                        GameScreen.computeRowBoundsDown();
                        GameScreen.touchState = 0;
                        break;
                    default:
                        break;
                }
                GameScreen.updateMenuState();
                break;
            case 2:
                drawEntries(true);
                Graphics screen = GameScreen.graphics;
                if (GameScreen.menuState != 0) {
                    GameScreen.menuState = 0;
                    GameScreen.paintPanel(GameScreen.canvasGraphics);
                    drawCellScripts(24, true, 0, 0);
                    drawHighlightedAt(GameScreen.canvasGraphics, GameScreen.cursorX2, GameScreen.cursorY2, false, null, 1);
                    // The unlock hint gets a strip one text line high, centred in layout row 11
                    // the same way as the hint on the item screen, before its text is drawn.
                    if (GameScreen.unlockHint != null) {
                        int lineHeight = GameScreen.fontSprites[0].getLineHeight();
                        short rowTop = tileAt(24, 11, 3);
                        short rowSize = tileAt(24, 11, 6);
                        GameCanvasBase.fillBufferValue(GameScreen.fallbackId);
                        GameCanvasBase.drawTiled(GameScreen.canvasGraphics, 0, rowTop + (rowSize - lineHeight >> 1), 480, lineHeight);
                        drawLevelText(GameScreen.unlockHint, 24, 11, true, 0, 0, false);
                    }
                    drawLevelText(GameScreen.itemLabel, 24, 10, true, 0, 0, false);
                }
                // As on the item screen, the cached layer is handed over every frame and the
                // highlight, banner, columns and items are drawn on top of it.
                screen.a(GameScreen.backBuffer, 0, 0, 0);
                drawHighlightedAt(screen, GameScreen.cursorX2, GameScreen.cursorY2, false, null, 2);
                drawBanner(GameScreen.strings[130], 20, 150);
                GameScreen.drawColumns();
                GameScreen.drawItems();
                drawEntries(false);
                break;
            case 3:
                GameScreen.flushIfReady();
                break;
            case 4:
                GameScreen.releaseTouch();
                if (GameScreen.active) {
                    // When active is set, leaving the shop also calls resetPending(0, 3), as the
                    // results and item screens do.
                    GameScreen.resetPending(0, 3);
                }
                break;
            case 5:
                resetInput();
                break;
        }
    }
}
