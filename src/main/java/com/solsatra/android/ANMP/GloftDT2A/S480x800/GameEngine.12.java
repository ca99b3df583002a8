/*
 * Handles touch and key input using static state shared by all instances. When screenId2 is 4 and
 * activeEffect is 2, a touch always updates animPhase. Unless cooldown or paused2 blocks it, it
 * then records the touch and may snap cursorSprite2 onto the board. Keys are OR-ed into keyMask.
 */
package com.solsatra.android.ANMP.GloftDT2A.S480x800;

// Pointer and key input: touch hit tests for the four option areas and snapping the cursor onto the board grid.
public final class GameEngine extends OverlayRenderer {
    private static int screenState;
    private static AudioMixer cursorSprite2;
    private static boolean dragging;
    private static int boardX;
    private static int boardY;
    private static int nextState;
    private static int idleTicks3;
    private static int dragX;
    private static int dragY;
    private static boolean touchHeld;
    private static boolean paused2;
    private static boolean canHold;
    private static int keyMask;
    private static int cooldown;
    private static int touchX2;
    private static int touchY2;
    private static int screenId2;
    private static ImageData[] spriteSheets = null;
    private static int animPhase;
    private static int bottomOffset;
    private static int activeEffect;
    private static boolean flagY;

    @Override
    protected final void onPointerPressed(int pointerX, int pointerY) {
        // Pick which of the four option areas was touched, or -1 for none
        if (screenId2 == 4 && activeEffect == 2) {
            // The areas are tested in order and the first match wins. Bounds are exclusive, and
            // bottomOffset shifts every area up by the same amount.
            if (pointerX > 45 && pointerX < 290 && pointerY > (344 - bottomOffset) && pointerY < (412 - bottomOffset)) {
                animPhase = 0;
            } else if (pointerX > 175 && pointerX < 366 && pointerY > (475 - bottomOffset) && pointerY < (530 - bottomOffset)) {
                animPhase = 1;
            } else if (pointerX > 58 && pointerX < 270 && pointerY > (587 - bottomOffset) && pointerY < (630 - bottomOffset)) {
                animPhase = 2;
            } else if (pointerX > 202 && pointerX < 400 && pointerY > (640 - bottomOffset) && pointerY < (690 - bottomOffset)) {
                animPhase = 3;
            } else {
                animPhase = -1;
            }
        }
        // This runs after the option test, so animPhase still changes while input is blocked.
        if (cooldown > 0 || paused2) {
            return;
        }
        touchHeld = true;
        idleTicks3 = 0;
        touchX2 = pointerX;
        touchY2 = pointerY;
        // canHold is cleared whenever the touch is not exactly at the last drag position.
        if (!(pointerX == dragX && pointerY == dragY)) {
            canHold = false;
        }
        // The board is 480x480 from (boardX, boardY), with inclusive left and top edges.
        if ((flagY && dragging || nextState == 47) && screenState == 4 && nextState != 49 && pointerX >= boardX && pointerX < boardX + 480 && pointerY >= boardY && pointerY < boardY + 480) {
            // Snap the cursor to the centre of the touched 60x60 board cell
            int x = 60 + pointerX;
            int y = 60 + pointerY;
            // For example, with boardX 0 and pointerX 100, x is 160, 160 % 60 is 40, and 160 - 40
            // - 30 gives 90, the centre of cell 60..119.
            cursorSprite2.x = x - (x - boardX) % 60 - 30;
            cursorSprite2.y = y - (y - boardY) % 60 - 30;
        }
    }

    @Override
    protected final void onKeyPressed(int keyCode) {
        if (cooldown > 0) {
            return;
        }
        // Flags accumulate, and this method never clears keyMask.
        keyMask |= keyToFlag(keyCode);
    }

}
