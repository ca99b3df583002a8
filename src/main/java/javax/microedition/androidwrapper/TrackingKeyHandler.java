package javax.microedition.androidwrapper;

import android.view.KeyEvent;

/**
 * TrackingKeyHandler is responsible for managing all the key events from the system when using GameCanvas.
 */
class TrackingKeyHandler implements KeyHandler {

    // reference to the canvas we are helping
    final GameCanvas canvas;

    TrackingKeyHandler(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean ret = false;
        int keyCodeForMenuAndBack = GameCanvas.keyBack;
        int action;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN) {
                // Only Menu starts tracking, so the system can detect a long press on it.
                event.startTracking();

                if (event.getRepeatCount() == 0)
                    canvas.keyPressed(-8);
                else
                    canvas.keyRepeated(-8);
            } else {
                if (action == KeyEvent.ACTION_UP)
                    canvas.keyReleased(-8);
            }

            ret = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {

            action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN) {
                // when a key is pressed check to handle long presses
                if (event.getRepeatCount() == 0)
                    canvas.keyPressed(keyCodeForMenuAndBack);
                else
                    canvas.keyRepeated(keyCodeForMenuAndBack);
            } else {
                // when a key is released
                if (action == KeyEvent.ACTION_UP)
                    canvas.keyReleased(keyCodeForMenuAndBack);
            }

            ret = true;
        } else if (GameCanvas.keyPassThrough) {
            action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN) {
                // when a key is pressed check to handle long presses
                if (event.getRepeatCount() == 0)
                    canvas.keyPressed(keyCode);
                else
                    canvas.keyRepeated(keyCode);
            } else {
                // when a key is released
                if (action == KeyEvent.ACTION_UP)
                    canvas.keyReleased(keyCode);
            }

            ret = false;
        } else
            // do not "swallow" the input if we don't handle it
            ret = false;

        return ret;
    }

}
