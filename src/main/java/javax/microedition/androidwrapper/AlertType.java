/*
 * Tells alert kinds apart by identity: the five constants are distinct stateless instances
 * compared by reference, and the protected constructor leaves room only for subclasses.
 */
package javax.microedition.androidwrapper;

import android.util.Log;

/**
 * The kind of an Alert; each constant is its own instance.
 */
public class AlertType {
	public static final AlertType INFO = new AlertType();
	public static final AlertType WARNING = new AlertType();
	public static final AlertType ERROR = new AlertType();
	public static final AlertType ALERT = new AlertType();
	public static final AlertType CONFIRMATION = new AlertType();

	protected AlertType() {
	}

	/**
	 * Plays nothing: it only logs an error and returns false.
	 */
	public boolean playSound2(DisplayManager p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/AlertType :: public  playSound(javax.microedition.lcdui.Display p0)");
		return false;
	}
}
