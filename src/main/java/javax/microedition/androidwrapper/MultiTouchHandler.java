/*
 * Converts Android multi-touch events into the single-pointer press, drag and release calls of a
 * GameCanvas. Each pointer's latest mapped position and state live in per-id arrays created on the
 * first event. Before each pointer call, the reflected method is invoked with that pointer's id so
 * the canvas can tell the calls apart. Release calls use the stored position rather than the
 * event's, and draw overlays a debug marker for pointer 0 from the same arrays.
 */
package javax.microedition.androidwrapper;

import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * MultiTouchHandler is responsible for managing all the multitouch events from the system when using GameCanvas.
 */
class MultiTouchHandler implements TouchHandler {

    // reference to the canvas we are helping
    final GameCanvas canvas;

    /**
     * Invoked on the canvas with a single Integer argument holding the pointer id.
     */
    Method method;

    public MultiTouchHandler(GameCanvas gameCanvas, Method declaredMethod) {
        canvas = gameCanvas;
        method = declaredMethod;
    }

    /**
     * Any exception from the reflective call is discarded, so the pointer callback that follows
     * still runs.
     */
    public void dispatch(int pid) {
        try {
            method.invoke(canvas, new Integer(pid));
        } catch (Exception e) {
        }
    }


    @Override
    public void draw(Graphics g) {
        // Nothing is drawn until the first touch event has allocated the arrays, and only pointer
        // id 0 is shown.
        if (pointerX != null) {
            int pid = 0;

            switch (pointerState[pid]) {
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

            // The clip is limited to a 22-pixel square around the point so the 20-pixel disc and
            // the centre dot stay inside it.
            g.setClip((int) pointerX[pid] - 11, (int) pointerY[pid] - 11, 22, 22);

            g.fillArc((int) pointerX[pid] - 10, (int) pointerY[pid] - 10, 10 + 10, 10 + 10, 0, 360);

            g.setColor(0x000000);
            g.fillRect((int) pointerX[pid] - 1, (int) pointerY[pid] - 1, 2, 2);

            // A fixed 101 by 31 area at the top left then gets 15 horizontal lines and two text
            // rows with the coordinates, and the saved clip is restored at the end.
            g.setClip(0, 0, 101, 31);

            for (int i = 0; i < 30; i += 2)
                g.drawLine(0, i, 100, i);

            g.setColor(0xffffff);
            g.drawString("TSX: " + pointerX[pid], 1, 1 + 0, 0);
            g.drawString("TSY: " + pointerY[pid], 1, 1 + 14, 0);

            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The arrays are sized once from GameCanvas.maxPointers, and every slot starts released at
        // -1, -1.
        if (pointerX == null) {
            pointerX = new float[GameCanvas.maxPointers];
            pointerY = new float[GameCanvas.maxPointers];
            pointerState = new int[GameCanvas.maxPointers];

            for (int i = 0; i < GameCanvas.maxPointers; i++) {
                pointerX[i] = -1.0f;
                pointerY[i] = -1.0f;
                pointerState[i] = MotionEvent.ACTION_UP;
            }
        }

        int action = event.getAction();

        // The pointer index sits in the action's high bits. For example, ACTION_POINTER_DOWN for
        // the second pointer arrives as 0x0105, giving index 1 and the masked action
        // ACTION_POINTER_DOWN.
        int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        // Pointer ids index the arrays directly, so ids of maxPointers or more are ignored.
        int pid = event.getPointerId(index);
        if (pid >= GameCanvas.maxPointers && (action & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_CANCEL)
            return true;
        int numPointers = event.getPointerCount();

        // Raw view coordinates become canvas coordinates by removing the origin and dividing by
        // the scale. With originX 40, scaleX 2 and raw x 240, the canvas sees (240 - 40) / 2 =
        // 100.
        float mappedX = (event.getX(index) - GameCanvas.originX) * 1.0f / GameCanvas.scaleX;
        float mappedY = (event.getY(index) - GameCanvas.originY) * 1.0f / GameCanvas.scaleY;

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                dispatch(pid);
                canvas.pointerPressed((int) mappedX, (int) mappedY);

                pointerX[pid] = mappedX;
                pointerY[pid] = mappedY;

                pointerState[pid] = MotionEvent.ACTION_DOWN;

                // Any other pointers already in the event are pressed too, skipping ids the arrays
                // cannot hold.
                if (numPointers > 1) {
                    for (int pi = 0; pi < numPointers; pi++) {
                        if (pi != index && event.getPointerId(pi) < GameCanvas.maxPointers) {
                            pid = event.getPointerId(pi);

                            mappedX = (event.getX(pi) - GameCanvas.originX) * 1.0f / GameCanvas.scaleX;
                            mappedY = (event.getY(pi) - GameCanvas.originY) * 1.0f / GameCanvas.scaleY;

                            dispatch(pid);
                            canvas.pointerPressed((int) mappedX, (int) mappedY);
                            pointerX[pid] = mappedX;
                            pointerY[pid] = mappedY;

                            pointerState[pid] = MotionEvent.ACTION_DOWN;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                dispatch(pid);
                // The release is sent at the last stored position, not at the up event's
                // coordinates.
                canvas.pointerReleased((int) pointerX[pid], (int) pointerY[pid]);

                pointerState[pid] = MotionEvent.ACTION_UP;

                // If the event still lists several pointers, every other slot not yet released is
                // also released at its stored position.
                if (numPointers > 1) {
                    for (int pi = 0; pi < GameCanvas.maxPointers; pi++) {
                        if (pi != pid) {
                            if (pointerState[pi] != MotionEvent.ACTION_UP) {
                                dispatch(pi);
                                canvas.pointerReleased((int) pointerX[pi], (int) pointerY[pi]);
                                pointerState[pi] = MotionEvent.ACTION_UP;
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                dispatch(pid);
                canvas.pointerDragged((int) mappedX, (int) mappedY);
                pointerX[pid] = mappedX;
                pointerY[pid] = mappedY;

                pointerState[pid] = MotionEvent.ACTION_MOVE;

                // The other pointers in the same move event get their own drag calls with their
                // own coordinates, since one move event carries all active pointers.
                if (numPointers > 1) {
                    for (int pi = 0; pi < numPointers; pi++) {
                        if (pi != index && event.getPointerId(pi) < GameCanvas.maxPointers) {
                            pid = event.getPointerId(pi);

                            mappedX = (event.getX(pi) - GameCanvas.originX) * 1.0f / GameCanvas.scaleX;
                            mappedY = (event.getY(pi) - GameCanvas.originY) * 1.0f / GameCanvas.scaleY;

                            dispatch(pid);
                            canvas.pointerDragged((int) mappedX, (int) mappedY);
                            pointerX[pid] = mappedX;
                            pointerY[pid] = mappedY;

                            pointerState[pid] = MotionEvent.ACTION_MOVE;
                        }
                    }
                }

                break;

            // A pointer joining an ongoing gesture is pressed, while each other pointer in the
            // event is reported as dragged to its current position and marked as moving.
            case MotionEvent.ACTION_POINTER_DOWN:

                dispatch(pid);
                canvas.pointerPressed((int) mappedX, (int) mappedY);

                pointerX[pid] = mappedX;
                pointerY[pid] = mappedY;

                pointerState[pid] = MotionEvent.ACTION_DOWN;

                for (int pi = 0; pi < numPointers; pi++) {
                    if (pi != index && event.getPointerId(pi) < GameCanvas.maxPointers) {
                        pid = event.getPointerId(pi);

                        mappedX = (event.getX(pi) - GameCanvas.originX) * 1.0f / GameCanvas.scaleX;
                        mappedY = (event.getY(pi) - GameCanvas.originY) * 1.0f / GameCanvas.scaleY;

                        dispatch(pid);

                        canvas.pointerDragged((int) mappedX, (int) mappedY);

                        pointerX[pid] = mappedX;
                        pointerY[pid] = mappedY;

                        pointerState[pid] = MotionEvent.ACTION_MOVE;
                    }
                }

                break;

            // The lifted pointer is released at its stored position. The pointers still down get a
            // drag to their current coordinates, and the lifted one is skipped because it is still
            // listed at index.
            case MotionEvent.ACTION_POINTER_UP:
                dispatch(pid);
                canvas.pointerReleased((int) pointerX[pid], (int) pointerY[pid]);
                pointerState[pid] = MotionEvent.ACTION_UP;

                for (int pi = 0; pi < numPointers; pi++) {
                    if (pi != index && event.getPointerId(pi) < GameCanvas.maxPointers) {
                        pid = event.getPointerId(pi);

                        mappedX = (event.getX(pi) - GameCanvas.originX) * 1.0f / GameCanvas.scaleX;
                        mappedY = (event.getY(pi) - GameCanvas.originY) * 1.0f / GameCanvas.scaleY;

                        dispatch(pid);
                        canvas.pointerDragged((int) mappedX, (int) mappedY);

                        pointerX[pid] = mappedX;
                        pointerY[pid] = mappedY;

                        pointerState[pid] = MotionEvent.ACTION_MOVE;
                    }
                }

                break;

            // Gesture cancelled; every pointer still pressed is released at its stored position.
            case MotionEvent.ACTION_CANCEL:
                for (int pi = 0; pi < GameCanvas.maxPointers; pi++) {
                    if (pointerState[pi] != MotionEvent.ACTION_UP) {
                        dispatch(pi);
                        canvas.pointerReleased((int) pointerX[pi], (int) pointerY[pi]);
                        pointerState[pi] = MotionEvent.ACTION_UP;
                    }
                }
                break;
        }
        // True in every path, so the view keeps receiving the rest of the gesture after the first
        // down.
        return true;
    }

    /**
     * Indexed by pointer id. The state holds ACTION_DOWN, ACTION_MOVE or ACTION_UP, and any value
     * other than ACTION_UP counts as still pressed.
     */
    private float[] pointerX;
    private float[] pointerY;
    private int[] pointerState;
}
