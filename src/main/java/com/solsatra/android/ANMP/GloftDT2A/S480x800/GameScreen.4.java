/*
 * Runs a set of game screens on a 480 by 800 canvas, each a handler that is called with a phase
 * number and reads and writes only the static fields below. Most paint phases keep a two-layer
 * scheme: when menuState is nonzero, the static panel, text and counters are drawn through
 * canvasGraphics and menuState is set to 0; every frame, backBuffer is then copied to graphics and
 * the live overlays are drawn on top. The update phases read pressedKey, touchState and drag
 * results, change paging indexes, and set menuState to -1 to force a rebuild. playSound keeps a
 * small priority queue of entry ids and skips any id whose bit is set in elapsedMillis, and
 * runBonusScreen sets that bit for queueHead. The static helpers at the end handle paging, level
 * stepping, menu setup and compacting the entries table.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

import javax.microedition.androidwrapper.Graphics;
import javax.microedition.lcdui.Image;

// Screen handlers take a phase: 0 sets the screen up, 1 updates it, 2 paints it,
// 3 to 5 hand over to the shared handlers.
public final class GameScreen extends GameCanvasBase {
    private static int frameCounter;
    private static int frameCounter3;
    private static Image backBuffer;
    private static Graphics canvasGraphics;
    private static Graphics graphics;
    /**
     * Indexed text table; the screens read fixed slots, such as 136 for the page counter prefix,
     * and ranges starting at 220, 253 and 288 that are offset by a cell or page index.
     */
    private static String[] strings;
    private static int frameCounter2;
    /**
     * Result of wrapText; element 0 is multiplied by the line height when block heights are
     * computed, so it acts as the number of wrapped lines.
     */
    private static short[] textWidths;
    private static int bonusCount;
    private static int bonusCount2;
    private static int menuState2;
    private static int boardOffset;
    private static int itemCount;
    private static int menuWidth;
    private static int screenId2;
    private static int labelIndex2;
    private static int difficulty2;
    private static int hintTimer;
    private static int textBlockHeight;
    private static int lineHeight;
    /**
     * Used as a bit set: when bit n is set, playSound refuses to queue entry n again.
     */
    private static long elapsedMillis;
    /**
     * Count of valid ids at the front of queue; playSound inserts only while it is below 10.
     */
    private static int queueSize;
    private static int slotX;
    private static int queueHead;
    private static int levelIndex;
    private static int panelX;
    private static int panelY;
    private static int textY;
    private static int cursorIndex;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static String progressText;
    private static int prevSelection;
    private static int anchorX;
    private static int anchorY2;
    private static int exitCode;
    private static int screenState;
    private static int entryCount;
    private static short endReason;
    private static boolean inLevel;
    private static int levelIndex2;
    private static int currentLevel;
    private static int gameType;
    private static int touchX;
    private static int touchY;
    private static int dragX;
    private static int dragY;
    private static int touchState;
    private static boolean touchHeld;
    private static boolean active;
    private static int animScale;
    private static int lastMenuState;
    /**
     * Set to -1 to mark the cached panel stale; paint phases rebuild the panel and set it back to
     * 0.
     */
    private static int menuState;
    private static SpriteSheet[] fontSprites;
    private static SpriteSheet[] sprites;
    private static int screenId;
    private static int boardSize;
    private static int lastScreenId;
    private static short[][][] levelData = null;
    private static short[][][] animTable = null;
    private static int[] columnTable = null;
    private static byte[] rawData = null;
    private static int frameDelay = 40;
    private static int[] menuItems2;
    private static int[][] cellGroups;
    private static int cellStep;
    private static short[] levelBonus;
    /**
     * Used as the page count by runMainMenu: 15 when difficulty is 0, otherwise 12. nextPage and
     * prevPage wrap within this range.
     */
    private static int fontSize;
    /**
     * Item ids stepped through by runSettingsMenu; only the first cursorPathLength entries are
     * visited.
     */
    private static int[] cursorPath;
    private static int cursorPathLength;
    private static boolean pageDirty;
    private static boolean showLevelTip;
    private static boolean boardVisible;
    private static String infoText;
    private static int[] queue;
    private static boolean hasContinue;
    private static short[][] cellData;
    private static int cacheSize;
    private static boolean bannerVisible;
    private static boolean cursorMoved;
    private static int pendingAction;
    private static boolean doActive;
    private static boolean menuFlagBack;
    private static boolean menuFlagConfirm;
    private static boolean menuFlagWide;
    private static boolean allowScroll;
    private static int labelIndex;
    private static boolean backPressedInGame;
    private static int[] itemIdsA;
    private static int difficulty;
    private static int[] menuItems;
    private static int[] menu40Items;
    private static int[] displayOrder;
    private static int[] menu32Items;
    private static int[] helpMenu;
    private static int[] menu19Items;
    private static int[] menu20Items;
    private static int[] menu37Items;
    private static int[] menu26Items;
    private static int[] confirmMenu;
    private static int[] menu42Items;
    private static int[] menu12Items;
    private static int[] inventoryMenu;
    private static int[] loadMenu;
    private static int[] menu23Items;
    private static int[] menu36Items;
    private static int[] menu35Items;
    private static int[] menu30Items;
    private static int[] menu29Items;
    private static int[] exitMenu;
    private static int[] resultMenu;
    private static int activeEffect;
    private static int focusElement;
    /**
     * Live entries occupy indexes 0 to entryCount-1. Element 0 of a freed slot is set to -1, and
     * bit 0x100 of element 0 marks an entry that is counted in activeSprites.
     */
    private static int[][] entries;
    private static int activeSprites;
    /**
     * Column 5 holds the priority that playSound sorts by.
     */
    private static int[][] priorityTable;
    private static byte[] achievementFlags;
    private static boolean gameOver;
    private static int bossHp;
    private static SoundManager activeMenu;
    private static SoundManager bonusEffect;
    private static boolean specialWin;
    private static boolean hasShield;
    private static boolean fastMode;
    private static boolean hasLives;
    private static boolean allSlotsFull;
    private static boolean hasCombo;
    private static boolean hasMagnet;
    private static boolean bonusUnlocked;
    private static boolean forceRedraw;
    private static int dataSize;
    private static boolean reverseOrder;
    private static int exitCode2;
    private static boolean confirmPressed;
    private static boolean cancelPressed;
    private static int focusIndex;
    private static int pressedKey;
    static String label;

    /**
     * Paged text screen: levelIndex selects the page, the text comes from strings[288 + page], and
     * page 0 also gets a title and version header.
     */
    private void runMainMenu(int i) {
        if (i == 0) {
            // Page count; with 15 pages the counter runs from 1/15 to 15/15.
            fontSize = difficulty == 0 ? 15 : 12;
            resetScreenState(6);
            loadTiles(false);
            resetIdle();
            panelX = tileAt(5, 3, 3);
            panelY = tileAt(5, 3, 6);
            textY = tileAt(5, 3, 5);
            // Both start at -1 so that the first paint phase builds the cached panel.
            lastMenuState = -1;
            menuState = -1;
            resetSelection();
            // Registers the back button and the two arrow buttons; the update phase matches their
            // ids against pressedKey.
            addButton(65541, 5, 7, 15);
            addArrowButton(65537, 5, 5, 30, 15);
            addArrowButton(65538, 5, 6, 30, 15);
            levelIndex = 0;
            cursorMoved = false;
            // When active is set, every sound stops and exitCode2 is cleared on entry; phase 4
            // does the same on leave.
            if (active) {
                SoundManager.stopAll();
                exitCode2 = 0;
            }
        }
        if (i == 1) {
            updateInput();
            clearHints();
            decrementFrameCount();
            updateItemHover();
            updateEffects();
            handleMenuAction();
            // Key 61 and button 65541 share the back path, while 65537 and 65538 turn the page.
            switch (pressedKey) {
                case 61:
                case 65541:
                    if (screenId == 11) {
                        backPressedInGame = true;
                    }
                    getKeyMapping(4);
                    touchState = 0;
                    break;
                case 65537:
                    prevPage();
                    break;
                case 65538:
                    nextPage();
                    break;
            }
            // A swipe over the panel area also turns pages: a result of 1 goes forward, -1 goes
            // back, and any other result is ignored.
            switch (handleDrag(0, panelX, 480, panelY)) {
                case 1:
                    nextPage();
                    break;
                case -1:
                    prevPage();
                    break;
            }
            updateMenuState();
        }
        if (i == 2) {
            Graphics screen = graphics;
            drawEntries(true);
            // Text layout and the counter are redrawn only after a page change sets menuState to
            // -1, not on every frame.
            if (menuState != 0) {
                menuState = 0;
                paintPanel(canvasGraphics);
                drawCellScripts(5, true, 0, 0);
                anchorX = tileAt(5, 4, 3);
                anchorY2 = tileAt(5, 4, 6);
                drawPanel(canvasGraphics, anchorX, anchorY2, false, null, 1);
                String str = strings[levelIndex + 288];
                // Only page 0 gets the header, and label fills in the text after "v".
                if (levelIndex == 0) {
                    str = new StringBuffer().append("\\2DIAMOND TWISTER 2\nv").append(label).append("\\0\n\n").append(str).toString();
                }
                if (difficulty == 10) {
                    fontSprites[1].setPalette(2);
                    fontSprites[1].measureText(str, null);
                    textWidths = fontSprites[1].wrapText(str, textY, false);
                    textWidths = wrapTextForFont(fontSprites[1], str, textY);
                    // Centered at x 240, half the 480 width that handleDrag also uses, and at y
                    // panelX plus half of panelY.
                    fontSprites[1].drawWrapped(canvasGraphics, str, textWidths, 240, panelX + (panelY >> 1), 0, textWidths[0], 3, -1);
                } else {
                    fontSprites[0].measureText(str, null);
                    textWidths = fontSprites[0].wrapText(str, textY, false);
                    fontSprites[0].drawWrapped(canvasGraphics, str, textWidths, 240, panelX + (panelY >> 1), 0, textWidths[0], 3, -1);
                }
                // The counter reads strings[136] followed by "3/15" on the third of 15 pages.
                String str2 = new StringBuffer().append(strings[136]).append(levelIndex + 1).append("/").append(fontSize).toString();
                drawLevelText(str2, 5, 2, true, 0, 0, false);
            }
            // The cached layer goes down first each frame, and the panel, banner and items are
            // drawn over it.
            screen.drawImage(backBuffer, 0, 0, 0);
            drawPanel(screen, anchorX, anchorY2, false, null, 2);
            drawBanner(strings[7], 20, 150);
            drawItems();
            drawEntries(false);
        }
        if (i == 3) {
            flushIfReady();
            if (active) {
                playEffect(0, 3);
            }
        }
        if (i == 4) {
            releaseTouch();
            if (active) {
                SoundManager.stopAll();
                exitCode2 = 0;
            }
        }
        if (i == 5) {
            resetInput();
        }
    }

    /**
     * Steps through cursorPath with the same layout and paging controls as runMainMenu, showing
     * the current item through setCurrentItem.
     */
    private void runSettingsMenu(int i) {
        if (i == 0) {
            resetScreenState(28);
            resetIdle();
            boxX = tileAt(6, 4, 3);
            boxY = tileAt(6, 4, 6);
            boxWidth = tileAt(6, 3, 5);
            lastMenuState = -1;
            menuState = -1;
            resetSelection();
            addButton(65541, 6, 7, 15);
            addArrowButton(65537, 6, 5, 30, 15);
            addArrowButton(65538, 6, 6, 30, 15);
            cursorIndex = 0;
            // The item is placed at boxX plus half of boxY with width boxWidth; nextSlide reuses
            // this geometry.
            setCurrentItem(cursorPath[cursorIndex], boxX + (boxY >> 1), boxWidth);
            cursorMoved = false;
            // Forces one redraw on the first paint even when menuState has already been cleared.
            pageDirty = true;
        }
        if (i == 1) {
            updateInput();
            clearHints();
            decrementFrameCount();
            updateItemHover();
            updateEffects();
            handleMenuAction();
            switch (pressedKey) {
                case 61:
                case 65541:
                    // The back target depends on screenId: 6 also sets focus 11 and requests the
                    // banner and a forced redraw, 11 goes back to 11, and any other value uses 4.
                    if (screenId == 6) {
                        setFocusElement(11);
                        getKeyMapping(6);
                        menuState = -1;
                        bannerVisible = true;
                        forceRedraw = true;
                    } else if (screenId == 11) {
                        getKeyMapping(11);
                        menuState = -1;
                    } else {
                        getKeyMapping(4);
                    }
                    touchState = 0;
                    break;
                case 65537:
                    selectPrevious();
                    break;
                case 65538:
                    nextSlide();
                    break;
            }
            switch (handleDrag(0, boxX, 480, boxY)) {
                case 1:
                    nextSlide();
                    break;
                case -1:
                    selectPrevious();
                    break;
            }
            updateMenuState();
        }
        if (i == 2) {
            Graphics screen = graphics;
            if (menuState != 0 || pageDirty) {
                pageDirty = false;
                // When lastScreenId is 6, menuState stays stale, so the panel is rebuilt on every
                // paint.
                if (lastScreenId != 6) {
                    menuState = 0;
                }
                paintPanel(canvasGraphics);
                drawCellScripts(6, true, 0, 0);
                drawMenuHeader(canvasGraphics, boxY, 1);
                String str = new StringBuffer().append(strings[136]).append(cursorIndex + 1).append("/").append(cursorPathLength).toString();
                drawLevelText(str, 6, 2, true, 0, 0, false);
            }
            screen.drawImage(backBuffer, 0, 0, 0);
            drawMenuHeader(screen, boxY, 2);
            drawBanner(strings[30], 20, 150);
            drawItems();
        }
        if (i == 3) {
            flushIfReady();
        }
        if (i == 4) {
            releaseTouch();
            // The leave effect plays only when screenId is neither 6 nor 11.
            if (screenId != 6 && screenId != 11 && active) {
                playEffect(0, 3);
            }
        }
        if (i == 5) {
            resetInput();
        }
    }

    /**
     * Grid of 25 cells. Each cell shows its number when isFlagSet reports it set and 0 otherwise,
     * with a progress line and details for the cell at animScale.
     */
    private void runLevelSelect(int i) {
        if (i == 0) {
            loadTiles(false);
            short s = tileAt(27, 6, 2);
            short s2 = tileAt(27, 6, 3);
            // bonusEffect is placed at the tile offsets and started; it is rendered only while the
            // selected cell's flag is set.
            bonusEffect.setFrameSet(sprites[5]);
            bonusEffect.offsetX = s;
            bonusEffect.offsetY = s2;
            bonusEffect.play(2, -1);
            resetIdle();
            decodeBit(27);
            initLevelCells(27);
            prevSelection = -1;
            int i2 = 0;
            // Counts the set flags; 7 set cells give progressText as strings[166] followed by
            // "7/25".
            for (int i3 = 0; i3 < 25; i3++) {
                if (isFlagSet(i3)) {
                    i2++;
                }
            }
            progressText = new StringBuffer().append(strings[166]).append(i2).append("/").append(25).toString();
            anchorX = tileAt(27, 2, 3);
            anchorY2 = tileAt(27, 2, 6);
            for (int i4 = 0; i4 < 25; i4++) {
                if (isFlagSet(i4)) {
                    // Cell i4 shows i4+1, so cell 0 shows 1.
                    selectCell(i4, 29, i4 + 1);
                } else {
                    selectCell(i4, 29, 0);
                }
            }
            resetSelection();
            addButton(65541, 27, 10, 15);
            addButton(65537, 27, 8, 15);
            addButton(65538, 27, 9, 15);
            resetScreenState(27);
        }
        if (i == 1) {
            updateInput();
            clearHints();
            decrementFrameCount();
            // touchState is saved around updateItemHover and restored when it was nonzero, so a
            // touch seen this frame still reaches the buttons and scroll handling below.
            int i5 = touchState;
            updateItemHover();
            if (i5 != 0) {
                touchState = i5;
            }
            updateScroll();
            bonusEffect.advance(GameCanvasBase.frameTime);
            handleMenuAction();
            switch (pressedKey) {
                case 61:
                case 65541:
                    getKeyMapping(4);
                    touchState = 0;
                    break;
                case 65537:
                    computeRowBoundsUp();
                    touchState = 0;
                    break;
                case 65538:
                    computeRowBoundsDown();
                    touchState = 0;
                    break;
            }
            // A change of animScale marks the panel stale so that the text for the newly selected
            // cell is drawn.
            if (prevSelection != animScale) {
                menuState = -1;
            }
            prevSelection = animScale;
            updateEffects();
            updateMenuState();
        }
        if (i == 2) {
            drawEntries(true);
            Graphics screen = graphics;
            if (menuState != 0) {
                menuState = 0;
                Graphics buffer = canvasGraphics;
                if (isFlagSet(animScale)) {
                    drawRect(27, 6, 6, animScale + 1);
                }
                paintPanel(buffer);
                drawCellScripts(27, true, 0, 0);
                drawPanel(buffer, anchorX, anchorY2, false, null, 1);
                // Name and description come from strings[220 + cell] and strings[253 + cell].
                drawLevelText(strings[animScale + 220], 27, 13, true, 0, 0, false);
                drawLevelText(strings[animScale + 253], 27, 14, true, 0, 0, false);
                drawLevelText(progressText, 27, 12, true, 0, 0, false);
            }
            screen.drawImage(backBuffer, 0, 0, 0);
            drawPanel(screen, anchorX, anchorY2, false, null, 2);
            drawCellSprite(27, 5, false, 0, 0);
            if (isFlagSet(animScale)) {
                drawCellSprite(27, 6, false, 0, 0);
            }
            drawColumns();
            drawItems();
            drawBanner(strings[15], 20, 150);
            if (isFlagSet(animScale)) {
                bonusEffect.render();
            }
            drawEntries(false);
        }
        if (i == 3) {
            flushIfReady();
        }
        if (i == 4) {
            releaseTouch();
            if (active) {
                playEffect(0, 3);
            }
        }
        if (i == 5) {
            resetInput();
        }
    }

    /**
     * Shows screen element 31 and, until any key arrives, a tip chosen from currentLevel.
     */
    private void runHelpScreen(int i) {
        if (i == 0) {
            activeEffect = -1;
            setFocusElement(31);
            resetScreenState(29);
            showLevelTip = true;
        }
        if (i == 1) {
            updateInput();
            clearHints();
            decrementFrameCount();
            updateScreen(false);
            if (pressedKey != -1) {
                showLevelTip = false;
            }
            updateMenuState();
        }
        if (i == 2) {
            paintScreen(graphics);
            if (showLevelTip) {
                String str;
                // strings[382] applies only when the next level is in the same block of ten,
                // currentLevel is below 119, and achievementFlags for the next level is 0. For
                // example, currentLevel 4 checks achievementFlags[5], while levels 9, 19 and 119
                // and up take strings[383].
                if ((currentLevel + 1) % 10 != 0 && currentLevel < 119) {
                    if (achievementFlags[currentLevel + 1] == 0) {
                        str = strings[382];
                    } else {
                        str = "";
                    }
                } else {
                    str = strings[383];
                }
                if (str != "") {
                    short s = tileAt(31, 0, 3);
                    short s2 = tileAt(31, 0, 6);
                    drawPanel(graphics, s, s2, false, "", 4);
                    drawLevelText(str, 31, 0, false, 0, 0, false);
                }
            }
            ViewportHelper.setupViewport(graphics);
        }
        if (i == 3) {
            flushIfReady();
        }
        if (i == 4) {
            releaseTouch();
        }
        if (i == 5) {
            resetInput();
        }
    }

    /**
     * Passes touch input to Board each frame until Board.update returns true or confirm is
     * pressed, then closes through getKeyMapping(4).
     */
    private void runResultScreen(int i) {
        if (i == 0) {
            activeEffect = -1;
            resetScreenState(10);
            boardVisible = true;
            addEntry(10, false, true, -1);
            drawSelection(-1, true);
            loadTiles(true);
        }
        if (i == 1) {
            updateInput();
            clearHints();
            decrementFrameCount();
            int i2 = 0;
            // Only codes 21, 23, 24, 25, 26 and 32 reach Board.update; any other pending value is
            // passed as 0.
            switch (pendingAction) {
                case 21:
                    i2 = 21;
                    break;
                case 23:
                    i2 = 23;
                    break;
                case 24:
                    i2 = 24;
                    break;
                case 25:
                    i2 = 25;
                    break;
                case 26:
                    i2 = 26;
                    break;
                case 32:
                    i2 = 32;
                    break;
            }
            // touchState 1 is a press at dragX, dragY and 2 is a release at touchX, touchY; 0
            // sends a drag only while touchHeld is true.
            switch (touchState) {
                case 0:
                    if (touchHeld) {
                        Board.pointerDragged(touchX, touchY);
                    }
                    break;
                case 1:
                    Board.pointerPressed(dragX, dragY);
                    break;
                case 2:
                    Board.pointerReleased(touchX, touchY);
                    break;
            }
            if (Board.update(i2) || confirmPressed) {
                boardVisible = false;
                confirmPressed = false;
                showMessage(graphics);
                getKeyMapping(4);
                touchState = 0;
            }
            // Cleared every frame so that an action is consumed only once.
            pendingAction = 0;
            updateMenuState();
        }
        if (i == 2) {
            if (boardVisible) {
                Board.paint(graphics);
            }
            ViewportHelper.setupViewport(graphics);
        }
        if (i == 3) {
            flushIfReady();
        }
        if (i == 4) {
            releaseTouch();
        }
        if (i == 5) {
            resetInput();
        }
    }

    private void runInfoScreen(int i) {
        if (i == 0) {
            resetScreenState(32);
            removeInactiveItems();
            // Message precedence: gameOver, then endReason 2, specialWin, hasLives, allSlotsFull,
            // and finally the template in strings[199]. Bonus lines are added only when the game
            // is not over.
            if (gameOver) {
                infoText = strings[198];
            } else {
                if (endReason == 2) {
                    infoText = strings[201];
                } else if (specialWin) {
                    infoText = strings[200];
                } else if (hasLives) {
                    infoText = strings[202];
                } else if (allSlotsFull) {
                    infoText = strings[203];
                } else {
                    // '*' in the template is replaced by the formatted value
                    int indexOf = strings[199].indexOf(42);
                    infoText = new StringBuffer().append(strings[199].substring(0, indexOf)).append(formatPlayerLabel(bossHp)).append(strings[199].substring(indexOf + 1)).toString();
                }
                // The header strings[210] follows three newlines, then each earned bonus is added
                // as its own paragraph in a fixed order.
                if (hasShield || fastMode || hasCombo || hasMagnet || bonusUnlocked) {
                    infoText = new StringBuffer().append(infoText).append("\n").append("\n").append("\n").append(strings[210]).toString();
                    if (hasShield) {
                        infoText = new StringBuffer().append(infoText).append("\n").append("\n").append(strings[205]).toString();
                    }
                    if (fastMode) {
                        infoText = new StringBuffer().append(infoText).append("\n").append("\n").append(strings[206]).toString();
                    }
                    if (hasCombo) {
                        infoText = new StringBuffer().append(infoText).append("\n").append("\n").append(strings[207]).toString();
                    }
                    if (hasMagnet) {
                        infoText = new StringBuffer().append(infoText).append("\n").append("\n").append(strings[208]).toString();
                    }
                    if (bonusUnlocked) {
                        infoText = new StringBuffer().append(infoText).append("\n").append("\n").append(strings[209]).toString();
                    }
                }
            }
            fontSprites[0].measureText(infoText, null);
            textWidths = fontSprites[0].wrapText(infoText, 420, false);
            lineHeight = fontSprites[0].getLineHeight();
            // Height is the wrapped lines plus four spare lines; with 20-pixel lines and 5 lines
            // this is 80 + 100 = 180, and the paint phase places the panel at (800 - 180) >> 1 =
            // 310.
            textBlockHeight = lineHeight * 4 + textWidths[0] * fontSprites[0].getLineHeight();
        }
        if (i == 1) {
            updateInput();
            tickScreenMode();
            // Leaving takes a release (state 2); it also clears resultMenu and focuses element 11.
            if (touchState == 2) {
                resultMenu = null;
                touchState = 0;
                removeInactiveItems();
                setFocusElement(11);
                getKeyMapping(6);
            }
            updateMenuState();
        }
        if (i == 2) {
            fillBackground(graphics);
            Graphics screen = graphics;
            drawItems();
            drawPanel(screen, (800 - textBlockHeight) >> 1, textBlockHeight, true, strings[31], 8);
            // Wrapping is redone on each paint at the same 420 width used in setup.
            textWidths = fontSprites[0].wrapText(infoText, 420, false);
            fontSprites[0].drawWrapped(screen, infoText, textWidths, 240, 400, 0, 40, 3, -1);
            drawBonusLabel();
            GameCanvasBase.drawRectOn(GameCanvasBase.currentGraphics, 0, 735, 240, 800);
            drawCellSprite(8, 0, false, 0, 0);
        }
        if (i == 3) {
            flushIfReady();
        }
        if (i == 4) {
            releaseTouch();
        }
        if (i == 5) {
            resetInput();
        }
    }

    /**
     * Shows the queued entry queueHead and marks it as seen; a tap can dismiss it only after
     * frameCounter3 passes a threshold.
     */
    private void runBonusScreen(int i) {
        if (i == 0) {
            resetScreenState(33);
            removeInactiveItems();
            slotX = tileAt(6, 4, 6);
            setCurrentItem(queueHead, 450, 450);
            setRowFlag(65536, 4, false);
            // Sets the bit for queueHead so that playSound never queues this entry again.
            elapsedMillis |= (long) (1 << queueHead);
            pressedKey = 0;
            if (screenId == 6) {
                // On screenId 6 the level is set from levelIndex2 mod 7 plus 1, so 9 gives 3.
                setLevel((levelIndex2 % 7) + 1, true);
            }
        }
        if (i == 1) {
            updateInput();
            tickScreenMode();
            updateItemHover();
            // A tap can dismiss only after 300 frames on screenId 6, otherwise after 750; the
            // paint phase uses the same limit before it shows the label.
            int i2 = screenId == 6 ? 300 : 750;
            // Button 65536 sets its row flag again, focuses element 11 and sets hasContinue.
            if (pressedKey == 65536) {
                setRowFlag(65536, 4, true);
                setFocusElement(11);
                getKeyMapping(6);
                hasContinue = true;
            } else if (frameCounter3 > i2 && touchState == 2) {
                getKeyMapping(2);
            }
            updateMenuState();
        }
        if (i == 2) {
            fillBackground(graphics);
            drawMenuHeader(graphics, slotX, 0);
            int i3 = screenId == 6 ? 300 : 750;
            if (frameCounter3 > i3) {
                drawBonusLabel();
            }
            drawItems();
        }
        if (i == 3) {
            flushIfReady();
        }
        if (i == 4) {
            releaseTouch();
        }
        if (i == 5) {
            resetInput();
        }
    }

    // Inserts the entry into the queue ordered by descending priority, unless it was already shown or queued.
    private static void playSound(int i) {
        // Does nothing when dataSize is 0, when the id's bit is set in elapsedMillis, or when ten
        // ids are already queued.
        if (dataSize != 0 && (elapsedMillis & 1 << i) == 0L && queueSize < 10) {
            // An id that is already queued is ignored.
            for (int i2 = 0; i2 < queueSize; i2++) {
                if (queue[i2] == i) {
                    return;
                }
            }
            int i3 = priorityTable[i][5];
            int i4 = 0;
            // Stops at the first slot whose priority is not higher, so a newcomer goes ahead of
            // equal priorities. For example, with priorities 9, 5, 2, a new 5 stops at index 1,
            // ahead of the existing 5.
            while (i4 < queueSize && priorityTable[queue[i4]][5] > i3) {
                i4++;
            }
            // Shifts the tail right from the end backwards so that no id is overwritten before it
            // moves.
            for (int i5 = queueSize - 1; i5 >= i4; i5--) {
                queue[i5 + 1] = queue[i5];
            }
            queue[i4] = i;
            queueSize++;
        }
    }

    /**
     * Flushes and persists state on entry, then shows strings[389] in a centered panel until a
     * release.
     */
    private void runIntroScreen(int i) {
        if (i == 0) {
            activeEffect = -1;
            resetScreenState(34);
            flushState();
            persistState(true);
            textWidths = fontSprites[0].wrapText(strings[389], 420, false);
            // The panel is four lines taller than the text; 6 lines of 20 pixels give 200, so
            // anchorX becomes (800 - 200) >> 1 = 300.
            anchorY2 = (textWidths[0] + 4) * fontSprites[0].getLineHeight();
            anchorX = (800 - anchorY2) >> 1;
            lastMenuState = -1;
            menuState = -1;
        }
        if (i == 1) {
            updateInput();
            clearHints();
            decrementFrameCount();
            if (touchState == 2) {
                getKeyMapping(4);
            }
            updateMenuState();
        }
        if (i == 2) {
            Graphics screen = graphics;
            if (menuState != 0) {
                menuState = 0;
                paintPanel(canvasGraphics);
                drawPanel(canvasGraphics, anchorX, anchorY2, false, null, 1);
                fontSprites[0].drawWrapped(canvasGraphics, strings[389], textWidths, 240, (800 - fontSprites[0].getLineHeight()) >> 1, 0, 10, 3, -1);
            }
            screen.drawImage(backBuffer, 0, 0, 0);
            drawPanel(screen, anchorX, anchorY2, false, null, 2);
            drawBonusLabel();
        }
        if (i == 3) {
            flushIfReady();
        }
        if (i == 4) {
            releaseTouch();
            if (active) {
                playEffect(0, 3);
            }
        }
        if (i == 5) {
            resetInput();
        }
    }

    private static int cellValue(int i) {
        // Negative indexes return 0 instead of reading cellData.
        return i >= 0 ? (int) cellData[i][0] : 0;
    }

    private static void advanceLevel() {
        // Goes to the retry screen when not in a level, when the level has no bonus, or at the
        // first level for the direction, which is level 1 normally and level 0 when reverseOrder
        // is set. Otherwise it continues below.
        if (!inLevel || levelBonus[currentLevel] == 0 || ((!reverseOrder || currentLevel == 0) && (reverseOrder || currentLevel == 1))) {
            setRetryScreen();
        } else if ((currentLevel % 10) + 1 == 7) {
            setRetryScreen();
        } else {
            // hintTimer 0 marks this forward path; moveLevelBack uses 2 for the same target 11.
            hintTimer = 0;
            getKeyMapping(11);
        }
    }

    private static int scaleValue(int i) {
        // With cacheSize 10, i of 0 or 1 gives 1, i of 2 or 3 gives 2, and i of 10 gives 6; a
        // cacheSize of 0 throws ArithmeticException.
        return ((i * 5) / cacheSize) + 1;
    }

    private static void moveLevelBack() {
        // Only the seventh level of a ten, in a level that has a bonus, takes the hint path; every
        // other case resets selection and cursor.
        if (!inLevel || levelBonus[currentLevel] == 0 || (currentLevel % 10) + 1 != 7) {
            resetSelectionAll();
            resetCursor();
            return;
        }
        hintTimer = 2;
        getKeyMapping(11);
    }

    private static void setRetryScreen() {
        gameType = 6;
        getKeyMapping(7);
    }

    /**
     * Clears both button flags and sets exitCode to -1 so that a new screen starts with no pending
     * result.
     */
    private static void resetScreenState(int i) {
        confirmPressed = false;
        cancelPressed = false;
        screenState = i;
        exitCode = -1;
    }

    private static void nextPage() {
        // Wraps around: with 15 pages, page 14 goes to 0.
        if (levelIndex >= fontSize - 1) {
            levelIndex = 0;
        } else {
            levelIndex++;
        }
        menuState = -1;
        touchState = 0;
        cursorMoved = false;
    }

    private static void setFocusElement(int i) {
        focusIndex = -1;
        confirmPressed = false;
        cancelPressed = false;
        focusElement = i;
    }

    private static void prevPage() {
        // Page 0 wraps to the last page, fontSize - 1.
        if (levelIndex > 0) {
            menuState = -1;
            levelIndex--;
            touchState = 0;
        } else {
            menuState = -1;
            levelIndex = fontSize - 1;
            touchState = 0;
        }
        cursorMoved = false;
    }

    /**
     * Records activeEffect and builds the menu from the array and width for that id. The flags
     * start as back on, confirm and wide off, scrolling on and no label, and each case changes
     * only what differs.
     */
    private static void startGame(int i) {
        activeEffect = i;
        decodeBit(i);
        menuFlagBack = true;
        menuFlagConfirm = false;
        menuFlagWide = false;
        allowScroll = true;
        labelIndex = -1;
        switch (activeEffect) {
            case 4:
                doActive = true;
                menuFlagConfirm = true;
                buildMenu(displayOrder, 400, 63);
                fillDisplayOrder();
                return;
            case 11:
                doActive = false;
                menuFlagBack = false;
                buildMenu(inventoryMenu, 478, 63);
                return;
            case 12:
                doActive = false;
                menuFlagBack = false;
                buildMenu(menu12Items, 478, 63);
                return;
            case 18:
                doActive = true;
                menuFlagConfirm = true;
                buildMenu(helpMenu, 400, 63);
                return;
            case 19:
                doActive = true;
                menuFlagConfirm = true;
                buildMenu(menu19Items, 400, 63);
                return;
            case 20:
                doActive = true;
                menuFlagConfirm = true;
                buildMenu(menu20Items, 400, 63);
                return;
            case 21:
                doActive = false;
                menuFlagBack = false;
                buildMenu(loadMenu, 478, 63);
                return;
            case 23:
                doActive = false;
                menuFlagBack = false;
                buildMenu(menu23Items, 478, 63);
                return;
            case 26:
                doActive = false;
                menuFlagBack = false;
                buildMenu(menu26Items, 400, 63);
                return;
            case 29:
                doActive = false;
                menuFlagBack = false;
                buildMenu(menu29Items, 478, 63);
                return;
            case 30:
                doActive = false;
                menuFlagWide = true;
                buildMenu(menu30Items, 533, 63);
                return;
            case 31:
                doActive = true;
                buildMenu(exitMenu, 400, 63);
                return;
            case 32:
                menuFlagConfirm = true;
                doActive = true;
                buildMenu(menu32Items, 400, 63);
                return;
            case 35:
                doActive = false;
                menuFlagBack = false;
                buildMenu(menu35Items, 478, 63);
                return;
            case 36:
                doActive = false;
                menuFlagBack = false;
                buildMenu(menu36Items, 478, 63);
                return;
            case 37:
                doActive = true;
                menuFlagConfirm = true;
                labelIndex = 39;
                buildMenu(menu37Items, 400, 63);
                return;
            case 40:
                doActive = true;
                menuFlagConfirm = true;
                labelIndex = 42;
                buildMenu(menu40Items, 400, 63);
                return;
            case 41:
                doActive = false;
                menuFlagBack = false;
                buildMenu(confirmMenu, 400, 63);
                return;
            case 42:
                doActive = false;
                menuFlagBack = false;
                buildMenu(menu42Items, 400, 63);
                return;
            case 44:
                menuFlagConfirm = true;
                doActive = true;
                buildMenu(itemIdsA, 400, 63);
                return;
            // Any unlisted id uses menuItems at width 503 with scrolling turned off.
            default:
                doActive = false;
                allowScroll = false;
                buildMenu(menuItems, 503, 63);
                return;
        }
    }

    private static void nextSlide() {
        // After the last of cursorPathLength items, the index wraps to 0.
        if (cursorIndex >= cursorPathLength - 1) {
            cursorIndex = 0;
        } else {
            cursorIndex++;
        }
        setCurrentItem(cursorPath[cursorIndex], boxX + (boxY >> 1), boxWidth);
        menuState = -1;
        touchState = 0;
        cursorMoved = false;
    }

    // Removes the entry by swapping it with the last one and marking that slot free.
    private static void removeSprite(int i) {
        int[] iArr = entries[i];
        // Removing a counted entry updates activeMenu: when the count reaches 0 it plays sequence
        // 2, otherwise it switches to sprites[9] sequence 0 unless sprites[9] is already showing
        // sequence 0 or 1.
        if ((iArr[0] & 0x100) != 0) {
            activeSprites--;
            if (activeSprites == 0) {
                activeMenu.play(2, 1);
            } else {
                int i2 = activeMenu.sequenceId;
                if ((activeMenu.frameSet == sprites[9] && i2 != 0 && i2 != 1) || activeMenu.frameSet != sprites[9]) {
                    activeMenu.setFrameSet(sprites[9]);
                    activeMenu.play(0, 1);
                }
            }
        }
        // The arrays are swapped, not copied, so the removed array becomes the freed last slot;
        // when i is already the last index, that slot is only marked.
        entries[i] = entries[entryCount - 1];
        entries[entryCount - 1] = iArr;
        entries[entryCount - 1][0] = -1;
        entryCount--;
    }
}
