/*
 * Turns raw touch and key events for the game board into shared static state that other game code
 * reads. Pointer handlers record the last touch position and phase in lastSlot (0 drag, 1 press, 2
 * release), and key handlers OR key masks into keyBits. Release handlers also act directly on soft
 * keys -7 and -8, switching state through calls such as mapKey, setGameActive and setCellFlag. On
 * screen 2 of mode 4, press and drag pick one of four touch regions into animState and release
 * picks one into hoverIndex. Any event within 650 ms of lastTapTime is absorbed, and resume and
 * pause pass codes 4 and 5 to decompressData.
 */
package com.solsatra.android.ANMP.GloftDT2A.S240x320;

public final class GameBoard extends GameEngine {
    /**
     * Sampled into pressTime on each accepted press, so the press moment is measured in frames,
     * not milliseconds.
     */
    private static int frameCounter;
    private static boolean pauseFlag4;
    private static boolean adsDisabled;
    private static int screenState;
    private static int levelIndex;
    private static AudioMixer cursor;
    private static int originX;
    private static int originY;
    private static int gameMode4;
    private static boolean dragging2;
    private static int touchState;
    /**
     * Set true by an accepted drag and false by an accepted release, so it is true only while a
     * drag is in progress.
     */
    private static boolean blocked;
    private static boolean dragFlag;
    /**
     * pointerPressed sets this true, and pointerDragged moves nothing while it stays true.
     */
    private static boolean isAwaitingRelease;
    private static boolean doubleTapFlag;
    /**
     * Accumulated by keyPressed with OR, so several held keys combine; none of the handlers here
     * clear it.
     */
    private static int keyBits;
    private static int lastKeyCode;
    private static boolean hasMenu;
    /**
     * While positive, presses, drags and key presses are dropped outright rather than queued.
     */
    private static int cooldown2;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int pressX;
    private static int pressY;
    /**
     * Phase of the last recorded touch: 0 for a drag, 1 for a press, 2 for a release, set
     * alongside lastTouchX and lastTouchY.
     */
    private static int lastSlot;
    private static int pressTime;
    private static int touchX;
    private static int touchY;
    private static int dragOffset;
    private static int dragOriginY;
    private static int checkpoint;
    private static int screenMode;
    private static boolean exitRequested2 = false;
    private static boolean initialized2 = false;
    private static short[][][] collisionMap = null;
    private static ImageData[] tileSprites = null;
    private static int stepCounter;
    private static int animState;
    /**
     * Subtracted from every hit-region edge on screen 2, so a larger value shifts all four regions
     * up by that many pixels.
     */
    private static int baseOffset;
    private static long menuOpenTime;
    private static boolean awaitingPurchase;
    private static boolean dragging;
    private static boolean adsFlag;
    private static boolean adsReady;
    private static int selectedMenu;
    private static int currentScreen;
    private static boolean flagRight;
    private static boolean isRetry;
    private static int hoverIndex;
    private static int actionFlag;
    /**
     * Refreshed by every absorbed event, so a steady stream of events less than 650 ms apart keeps
     * being absorbed.
     */
    private static long lastTapTime;
    private static long lastKeyTime;
    private static boolean firstTimeAction;
    private static boolean helpRequested;
    private static int lastEvent;

    @Override
    protected final void pointerDragged(int mouseX, int mouseY) {
        // Press, drag and release all apply this same remap, so one gesture keeps a consistent y
        // value across its three phases.
        if ((this.screenMode == 6) && (this.currentScreen == 12) && (mouseY >= 25) && (mouseY <= 45) && (mouseX >= 210) && (mouseY <= 235)) {
            mouseY = 57;
        }
        if (this.screenMode == 4) {
            if (this.currentScreen == 2)
            {
                // The four rectangles are tested in order and the first match wins, with exclusive
                // bounds. With baseOffset 0, a touch at (100, 200) fails region 0 (y over 171) and
                // region 1 (x under 147), then matches region 2, giving 2.
                if ((mouseX > 13) && (mouseX < 143) && (mouseY > 116 - this.baseOffset) && (mouseY < 171 - this.baseOffset)) {
                    this.animState = 0;
                } else if ((mouseX > 147) && (mouseX < 240) && (mouseY > 135 - this.baseOffset) && (mouseY < 195 - this.baseOffset)) {
                    this.animState = 1;
                } else if ((mouseX > 1) && (mouseX < 125) && (mouseY > 194 - this.baseOffset) && (mouseY < 250 - this.baseOffset)) {
                    this.animState = 2;
                } else if ((mouseX > 134) && (mouseX < 241) && (mouseY > 222 - this.baseOffset) && (mouseY < 267 - this.baseOffset)) {
                    this.animState = 3;
                } else {
                    this.animState = -1;
                }
            }
        }
        // Inside the 650 ms window, the drag only renews the window and clears selectedMenu; no
        // position is recorded.
        if (System.currentTimeMillis() - this.lastTapTime < 650L) {
            new StringBuffer().append("pointerDraggedpointerDragged ------------------------------------------------------------------- ").append(System.currentTimeMillis() - this.lastTapTime).append(", firstTimeAction == ").append(firstTimeAction);
            this.firstTimeAction = false;
            this.lastTapTime = System.currentTimeMillis();
            this.selectedMenu = -1;
        }
        else {
            // Drags are recorded only when no cooldown is running and no press is still waiting
            // for its release.
            if ((this.cooldown2 <= 0) && (!this.isAwaitingRelease)) {
                this.blocked = true;
                this.lastSlot = 0;
                this.lastTouchX = mouseX;
                this.lastTouchY = mouseY;
                // Moving off the point (dragOffset, dragOriginY) cancels the double-tap candidate
                // that pointerPressed armed.
                if ((mouseX != this.dragOffset) || (mouseY != this.dragOriginY)) {
                    this.doubleTapFlag = false;
                }
                // The cursor follows the finger only on screenState 4, in mode 47 or with both
                // flagRight and dragging2 set, never in mode 49, and only inside the 240 by 240
                // square at (originX, originY).
                if ((((this.flagRight) && (this.dragging2)) || (this.gameMode4 == 47)) && (this.screenState == 4) && (this.gameMode4 != 49) && (mouseX >= this.originX) && (mouseX < this.originX + 240) && (mouseY >= this.originY) && (mouseY < this.originY + 240)) {
                    // Snap the cursor to the centre of the 30-pixel grid cell under the touch point.
                    mouseX += 30;
                    mouseY += 30;
                    // The earlier range check keeps the remainder non-negative. With originX 0 and
                    // a touch at x 47: 47 + 30 = 77, 77 % 30 = 17, 77 - 17 = 60, and the cursor
                    // lands on 45, the centre of the 30 to 60 cell.
                    mouseX -= (mouseX - this.originX) % 30;
                    mouseY -= (mouseY - this.originY) % 30;
                    this.cursor.x = (mouseX - 15);
                    this.cursor.y = (mouseY - 15);
                }
            }
        }
    }

    @Override
    protected final void keyPressed(int keyCode) {
        if (this.cooldown2 <= 0) {
            // Key presses during a cooldown are lost, not deferred until it ends.
            this.keyBits |= keyToMask(keyCode);
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
        new StringBuffer().append("key Release::::::::::::::::").append(keyCode);
        // A release within 650 ms of the last tap is absorbed and only renews the window.
        if (System.currentTimeMillis() - this.lastTapTime < 650L) {
            this.firstTimeAction = false;
            this.lastTapTime = System.currentTimeMillis();
        } else {
            // Mode 2 clears initialized2 before any later filter can reject the key.
            if (screenMode == 2) {
                initialized2 = false;
            }
            // In mode 13, keys are ignored for the first 1000 ms after menuOpenTime, and every
            // mode ignores keys within 500 ms of lastKeyTime.
            if (((screenMode != 13) || (System.currentTimeMillis() - this.menuOpenTime >= 1000L)) && (System.currentTimeMillis() - this.lastKeyTime >= 500L)) {
                if (keyCode != 5) {
                    // These nested checks drop key -7 in mode 22, in mode 2 while gameMode4 is 8,
                    // 9, 52 or 21, and in mode 4 while helpRequested is set. In that last case
                    // helpRequested stays true.
                    if ((keyCode != -7) || (screenMode != 22)) {
                        if ((keyCode != -7) || (screenMode != 2) || (gameMode4 != 8)) {
                            if ((keyCode != -7) || (gameMode4 != 9) || (keyCode != -7) || (screenMode != 2) || (gameMode4 != 9)) {
                                if ((keyCode != -7) || (screenMode != 2) || (gameMode4 != 52)) {
                                    if ((keyCode != -7) || (screenMode != 2) || (gameMode4 != 21)) {
                                        if ((screenMode != 4) || (!this.helpRequested) || (keyCode != -7)) {
                                            // Every release that passes the filters clears help,
                                            // sets the touch coordinates to the -1 sentinel and
                                            // zeroes actionFlag before acting on the key.
                                            this.helpRequested = false;
                                            touchX = -1;
                                            touchY = -1;
                                            this.actionFlag = 0;
                                            if (keyCode == -7) {
                                                // The return skips all the remaining -7 handling
                                                // once handleRightSoftKey has been called.
                                                if ((screenMode == 23) || ((screenMode == 4) && (this.adsReady) && (!this.adsFlag))) {
                                                    GloftDIT2.instance.handleRightSoftKey();
                                                    return;
                                                }
                                                // On these screens the key posts event 63, sets
                                                // dragging, clears pauseFlag4 and calls
                                                // throttle(50). Later branches may still act on the
                                                // same release.
                                                if ((this.currentScreen == 37) || (this.currentScreen == 4) || (this.currentScreen == 40) || (this.currentScreen == 12) || (this.currentScreen == 21) || (this.currentScreen == 32) || (this.currentScreen == 45)) {
                                                    this.lastEvent = 63;
                                                    this.dragging = true;
                                                    pauseFlag4 = false;
                                                    throttle(50);
                                                }
                                                if (screenMode == 15) {
                                                    mapKey(4);
                                                }
                                                if ((screenMode == 14) || (screenMode == 16)) {
                                                    mapKey(4);
                                                }
                                                if ((screenMode == 17) || (screenMode == 9) || (screenMode == 10)) {
                                                    this.lastEvent = 63;
                                                    this.exitRequested2 = true;
                                                    this.actionFlag = 1;
                                                }
                                                // On screenState 4, setCellFlag and resetSelection
                                                // run only if closeRecordStore() returns true.
                                                // pauseBriefly runs either way.
                                                if ((this.screenState == 4) || ((this.screenState == 4) && (this.gameMode4 == 21))) {
                                                    pauseBriefly();
                                                    this.actionFlag = 1;
                                                    if (closeRecordStore()) {
                                                        setCellFlag(65536, 4, true);
                                                        resetSelection();
                                                    }
                                                } else if (this.screenState == 33) {
                                                    this.actionFlag = 1;
                                                    setCellFlag(65536, 4, true);
                                                    this.awaitingPurchase = true;
                                                    resetSelection();
                                                } else if ((screenMode == 4) && (this.currentScreen == 40)) {
                                                    this.lastEvent = 43;
                                                    this.initialized2 = false;
                                                } else if ((screenMode == 4) && (this.currentScreen == 37)) {
                                                    this.lastEvent = 43;
                                                }
                                                // Every -7 release that reaches this point leaves
                                                // initialized2 true, except in mode 7, where it ends
                                                // up false.
                                                this.initialized2 = true;
                                                if (screenMode == 7) {
                                                    this.initialized2 = false;
                                                }
                                            }
                                            if (keyCode == -8) {
                                                new StringBuffer().append("key Release -------------").append(keyCode);
                                                // Key -8 repeats the state 4 and state 33 handling
                                                // of key -7, but without pauseBriefly's companion
                                                // actionFlag update.
                                                if ((this.screenState == 4) || ((this.screenState == 4) && (this.gameMode4 == 21))) {
                                                    pauseBriefly();
                                                    if (closeRecordStore()) {
                                                        setCellFlag(65536, 4, true);
                                                        resetSelection();
                                                    }
                                                } else if (this.screenState == 33) {
                                                    setCellFlag(65536, 4, true);
                                                    this.awaitingPurchase = true;
                                                    resetSelection();
                                                } else if ((this.screenState == 26) && (!adsDisabled)) {
                                                    this.checkpoint = 1;
                                                    setGameActive(!adsDisabled);
                                                } else if ((screenMode == 6) && (this.currentScreen == 11)) {
                                                    // awaitingPurchase is consumed once, so the next -8
                                                    // release on this screen takes the retry path with
                                                    // mapKey(2).
                                                    if (this.awaitingPurchase) {
                                                        this.awaitingPurchase = false;
                                                        mapKey(21);
                                                        this.dragging = false;
                                                    } else {
                                                        this.isRetry = true;
                                                        mapKey(2);
                                                        this.dragging = false;
                                                    }
                                                    this.touchState = 0;
                                                } else if ((screenMode == 11) && ((this.currentScreen == 26) || (this.currentScreen == 11) || (this.currentScreen == 29))) {
                                                    new StringBuffer().append("key Release -----STATE_LEVELINTRO--------").append(keyCode);
                                                    this.checkpoint = 1;
                                                    increaseStep();
                                                    setGameActive(false);
                                                    this.selectedMenu = -1;
                                                    this.dragging = false;
                                                    if (hasMenu) {
                                                        updateMenuBar(this.levelIndex % 7 + 1, true);
                                                    }
                                                }
                                            }
                                            // On screen 2, any released key that passed the
                                            // filters is stored as its mask, not just -7 or -8.
                                            if (this.currentScreen == 2) {
                                                this.lastKeyCode = keyToMask(keyCode);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected final void pointerPressed(int mouseX, int mouseY) {
        // A press updates animState only, and hoverIndex is left for the release.
        if (screenMode == 4) {
            if (this.currentScreen == 2) {
                if ((mouseX > 13) && (mouseX < 143) && (mouseY > 116 - this.baseOffset) && (mouseY < 171 - this.baseOffset)) {
                    this.animState = 0;
                } else if ((mouseX > 147) && (mouseX < 240) && (mouseY > 135 - this.baseOffset) && (mouseY < 195 - this.baseOffset)) {
                    this.animState = 1;
                } else if ((mouseX > 1) && (mouseX < 125) && (mouseY > 194 - this.baseOffset) && (mouseY < 250 - this.baseOffset)) {
                    this.animState = 2;
                } else if ((mouseX > 134) && (mouseX < 241) && (mouseY > 222 - this.baseOffset) && (mouseY < 267 - this.baseOffset)) {
                    this.animState = 3;
                } else {
                   this.animState = -1;
                }
            }
        }
        if ((screenMode == 6) && (this.currentScreen == 12) && (mouseY >= 25) && (mouseY <= 45) && (mouseX >= 210) && (mouseY <= 235)) {
            mouseY = 57;
        }
        // Inside the 650 ms window, a press only renews the window and clears selectedMenu.
        if (System.currentTimeMillis() - this.lastTapTime < 650L) {
            this.firstTimeAction = false;
            this.lastTapTime = System.currentTimeMillis();
            this.selectedMenu = -1;
        } else if ((screenMode != 7) && (this.cooldown2 <= 0)) {
            this.lastSlot = 1;
            this.lastTouchX = mouseX;
            this.lastTouchY = mouseY;
            this.pressX = mouseX;
            this.pressY = mouseY;
            this.dragFlag = false;
            this.pressTime = this.frameCounter;
            this.doubleTapFlag = true;
            this.initialized2 = false;
            this.isAwaitingRelease = true;
        }
    }

    @Override
    protected final void pointerReleased(int mouseX, int mouseY) {
        if ((this.screenMode == 6) && (this.currentScreen == 12) && (mouseY >= 25) && (mouseY <= 45) && (mouseX >= 210) && (mouseY <= 235)) {
            mouseY = 57;
        }
        if (this.screenMode == 4) {
            if (this.currentScreen == 2) {
                if ((mouseX > 13) && (mouseX < 143) && (mouseY > 116 - this.baseOffset) && (mouseY < 171 - this.baseOffset)) {
                    this.hoverIndex = 0;
                } else if ((mouseX > 147) && (mouseX < 240) && (mouseY > 135 - this.baseOffset) && (mouseY < 195 - this.baseOffset)) {
                    this.hoverIndex = 1;
                } else if ((mouseX > 1) && (mouseX < 125) && (mouseY > 194 - this.baseOffset) && (mouseY < 250 - this.baseOffset)) {
                    this.hoverIndex = 2;
                } else if ((mouseX > 134) && (mouseX < 241) && (mouseY > 222 - this.baseOffset)  && (mouseY < 267 - this.baseOffset)) {
                    this.hoverIndex = 3;
                } else {
                    this.hoverIndex = -1;
                }
            }
        }
        // Every release clears the press highlight, including releases absorbed just below.
        this.animState = -1;
        new StringBuffer().append("pointerReleased ------------------------------------------------------------------- ").append(System.currentTimeMillis() - this.lastTapTime).append(", firstTimeAction == ").append(this.firstTimeAction);
        if (System.currentTimeMillis() - this.lastTapTime < 650L) {
            this.firstTimeAction = false;
            this.lastTapTime = System.currentTimeMillis();
            this.selectedMenu = -1;
            return;
        }
        // With ads disabled, a tap in the bottom-right corner (x 200 to 240, y 301 to 320) on mode
        // 11 screen 26 triggers the same level-intro advance as key -8, and it is not subject to
        // the 500 ms key guard.
        if ((this.screenMode == 11) && (this.currentScreen == 26) && (mouseY > 300) && (mouseY <= 320) && (mouseX >= 200) && (mouseX <= 240) && (this.adsDisabled)) {
            this.checkpoint = 1;
            increaseStep();
            setGameActive(false);
            this.selectedMenu = -1;
            this.dragging = false;
            if (hasMenu) {
                updateMenuBar(this.levelIndex % 7 + 1, true);
            }
        } else if (System.currentTimeMillis() - this.lastKeyTime >= 500L) {
            // With ads disabled, mode 11 moves a touch at y 281 to 295 up to 276 and a touch at y
            // 20 to 24 to 20.
            if ((this.screenMode == 11) && (this.adsDisabled)) {
                if ((mouseY > 280) && (mouseY <= 295)) {
                    mouseY = 276;
                }
                if ((mouseY >= 20) && (mouseY < 25)) {
                    mouseY = 20;
                }
            }
            // Mode 7 and cooldowns still block recording, but the clamped coordinates above have
            // already been applied.
            if ((this.screenMode != 7) && (this.cooldown2 <= 0)) {
                this.blocked = false;
                this.lastSlot = 2;
                this.lastTouchX = mouseX;
                this.lastTouchY = mouseY;
            }
        }
    }

    @Override
    public final void resume() {
        // super.resume runs before the archive is opened and before decompressData(4).
        super.resume();
        try
        {
            // Any exception is swallowed, so a failed open still lets decompressData(4) run.
            GloftDIT2.instance.openArchive("MIDlet://Ads_Refresh");
        } catch (Exception localException) {
        }
        decompressData(4);
    }

    @Override
    public final void pause() {
        super.pause();
        // Runs only after super.pause has returned.
        decompressData(5);
    }
}
