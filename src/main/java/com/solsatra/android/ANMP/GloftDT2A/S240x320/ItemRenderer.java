package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import javax.microedition.androidwrapper.Graphics;

import com.solsatra.android.ANMP.GloftDT2A.IGPActivity;

/**
 * The canvas side of the promotion page. On Android the page is its own activity (IGPActivity)
 * and takes the touches itself, so while it shows the canvas only waits: mode 6 tells the game
 * not to forward input, and the game's transition ends once the page is closed.
 */
final class ItemRenderer {

    /** Mode while the promotion page is showing. */
    static final int SHOWING = 6;

    private static int width, height;

    /** Called once the game is loaded, with the screen the page would cover. */
    static void draw(GloftDIT2 midlet, GameEngine canvas, int w, int h) {
        width = w;
        height = h;
    }

    static int getMode() {
        return IGPActivity.started ? SHOWING : 0;
    }

    /** Taps, drags and presses reach the canvas only while the page is not showing: none is the page's. */
    static void onTouch(int x, int y) {
    }

    static void onDrag(int dx, int dy) {
    }

    static void onPress(int x, int y) {
    }

    static boolean isReady(int mode) {
        return getMode() != SHOWING;
    }

    /** Keeps the canvas blank behind the page while it shows. */
    static void render(Graphics g) {
        if (getMode() == SHOWING) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }
    }
}
