/*
 * Touch hook that handles motion events and can draw an overlay.
 */
package javax.microedition.androidwrapper;

import android.view.MotionEvent;

interface TouchHandler {
	public void draw(Graphics g);
	public boolean onTouchEvent(MotionEvent event);
}
