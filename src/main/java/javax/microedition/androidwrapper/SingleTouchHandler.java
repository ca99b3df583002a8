/*
 * Converts single-pointer touch events into press, drag and release calls on a GameCanvas and
 * remembers the last mapped position and action. draw shows that state as a debug marker, with the
 * coordinates in the top-left corner.
 */
package javax.microedition.androidwrapper;

import android.view.MotionEvent;

/**
 * SingleTouchHandler is responsible for managing all the touch events from the system when using GameCanvas.
 */

class SingleTouchHandler implements TouchHandler {

    // reference to the canvas we are helping
    final GameCanvas canvas;

    SingleTouchHandler(GameCanvas gameCanvas) {
        canvas = gameCanvas;

        // initialize our own values
        lastX = -1;
        lastY = -1;
        // Before any touch, lastX and lastY are -1, so a draw at that point centres the marker at
        // -1, -1, partly off-screen.
        lastAction = -1;
    }

    @Override
    public void draw(Graphics g) {
        // After a cancel, or before the first event, no case matches and the colour left from
        // earlier drawing is used.
        switch (lastAction) {
            case MotionEvent.ACTION_DOWN:
                g.setColor(0xff);
                break;

            case MotionEvent.ACTION_UP:
                g.setColor(0xff0000);
                break;

            case MotionEvent.ACTION_MOVE:
                g.setColor(0x00ff00);
                break;
        }

        // clip
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.setClip((int) lastX - 11, (int) lastY - 11, 22, 22);

        g.fillArc((int) lastX - 10, (int) lastY - 10, 10 + 10, 10 + 10, 0, 360);

        g.setColor(0x000000);
        g.fillRect((int) lastX - 1, (int) lastY - 1, 2, 2);

        g.setClip(0, 0, 101, 31);

        for (int i = 0; i < 30; i += 2)
            g.drawLine(0, i, 100, i);

        g.setColor(0xffffff);
        g.drawString("TSX: " + lastX, 1, 1 + 0, 0);
        g.drawString("TSY: " + lastY, 1, 1 + 14, 0);

        g.setClip(clipX, clipY, clipW, clipH);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same mapping as the multi-touch handler: subtract the origin, then divide by the scale.
        float mappedX = (event.getX() - GameCanvas.originX) * 1.0f / GameCanvas.scaleX;
        float mappedY = (event.getY() - GameCanvas.originY) * 1.0f / GameCanvas.scaleY;

        // The action is compared unmasked, so values carrying pointer-index bits from a second
        // finger match no case and are ignored.
        lastAction = event.getAction();

        switch (lastAction) {
            case MotionEvent.ACTION_DOWN:

                canvas.pointerPressed((int) mappedX, (int) mappedY);
                lastX = mappedX;
                lastY = mappedY;

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release and cancel both release at the last stored position; the coordinates of
                // this event are not used.
                canvas.pointerReleased((int) lastX, (int) lastY);
                break;

            case MotionEvent.ACTION_MOVE:
                lastX = mappedX;
                lastY = mappedY;

                canvas.pointerDragged((int) mappedX, (int) mappedY);
                break;
        }

        return true;
    }

    private float lastX;
    private float lastY;
    private int lastAction;

}
