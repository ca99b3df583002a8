package javax.microedition.androidwrapper;

import android.util.Log;

public class AlertType {
	/**
	 * All five are null, so comparing any two of them with == gives true and the types cannot be
	 * told apart.
	 */
	public static final AlertType INFO = null;
	public static final AlertType WARNING = null;
	public static final AlertType ERROR = null;
	public static final AlertType ALERT = null;
	public static final AlertType CONFIRMATION = null;

	protected AlertType() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/AlertType :: protected  javax/microedition/lcdui/AlertType()");
	}

	/**
	 * Always false, so callers will see that no sound was played.
	 */
	public boolean playSound2(DisplayManager p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/AlertType :: public  playSound(javax.microedition.lcdui.Display p0)");
		return false;
	}
}
