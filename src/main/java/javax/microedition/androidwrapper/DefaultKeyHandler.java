/*
 * Translates Android key events into press, repeat and release calls on a GameCanvas. Menu and
 * Back are mapped to fixed canvas codes and reported as consumed. Any other key reaches the canvas
 * only when GameCanvas.keyPassThrough is set, and it is still reported as unconsumed so the system
 * also handles it.
 */
package javax.microedition.androidwrapper;

import android.view.KeyEvent;

/**
 * DefaultKeyHandler is responsible for managing all the key events from the system when using GameCanvas.
 */
class DefaultKeyHandler implements KeyHandler {

    // reference to the canvas we are helping
    final GameCanvas canvas;

    DefaultKeyHandler(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean ret = false;
        // Back is reported to the canvas under the code held in GameCanvas.keyBack, read once per
        // event.
        int keyCodeForMenuAndBack = GameCanvas.keyBack;
        int action;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN) {
                // A repeat count of 0 marks the first down event; later downs from holding the key
                // become keyRepeated calls.
                if (event.getRepeatCount() == 0)
                    canvas.keyPressed(-8);
                else
                    canvas.keyRepeated(-8);
            } else {
                if (action == KeyEvent.ACTION_UP)
                    canvas.keyReleased(-8);
            }

            // Menu events whose action is neither down nor up trigger no canvas callback but are
            // still consumed.
            ret = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {

            action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0)
                    canvas.keyPressed(keyCodeForMenuAndBack);
                else
                    canvas.keyRepeated(keyCodeForMenuAndBack);
            } else {
                if (action == KeyEvent.ACTION_UP)
                    canvas.keyReleased(keyCodeForMenuAndBack);
            }

            ret = true;
        } else if (GameCanvas.keyPassThrough) {

            action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    canvas.keyPressed(keyCode);
                } else
                    canvas.keyRepeated(keyCode);
            } else {
                if (action == KeyEvent.ACTION_UP)
                    canvas.keyReleased(keyCode);
            }

            // False even though the canvas was notified, so Android's own handling of the key
            // continues.
            ret = false;
        } else
            ret = false;

        return ret;
    }
}
