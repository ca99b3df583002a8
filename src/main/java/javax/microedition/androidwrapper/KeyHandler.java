/*
 * Contract for passing an Android key event to a handler that answers with a boolean.
 */
package javax.microedition.androidwrapper;

import android.view.KeyEvent;

interface KeyHandler {
	public boolean onKeyEvent(KeyEvent event);
}
