package javax.microedition.androidwrapper;

import android.util.Log;

public class Alert extends Screen {
	/**
	 * A negative value, so it can never be mistaken for a real timeout length.
	 */
	public static final int FOREVER = -2;
	/**
	 * This is null, so a command compared against it matches only a null command.
	 */
	public static final Command DISMISS_COMMAND = null;

	/**
	 * Only logs an error. The title is not stored.
	 */
	public Alert(String title) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  javax/microedition/lcdui/Alert(java.lang.String p0)");
	}

	/**
	 * Only logs an error. None of the four arguments is kept.
	 */
	public Alert(String title, String alertText, BitmapImage image,
			AlertType type) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  javax/microedition/lcdui/Alert(java.lang.String p0, java.lang.String p1, javax.microedition.lcdui.Image p2, javax.microedition.lcdui.AlertType p3)");
	}

	/**
	 * Always returns 0, not FOREVER, so callers cannot tell "no timeout" from "zero".
	 */
	public int getDefaultTimeout2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  getDefaultTimeout()");
		return 0;
	}

	/**
	 * The value is discarded, so a later getTimeout2 still returns 0.
	 */
	public void setTimeout2(int p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  setTimeout(int p0)");
	}

	public void setString2(String p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  setString(java.lang.String p0)");
	}

	public void setType2(AlertType p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  setType(javax.microedition.lcdui.AlertType p0)");
	}

	@Override
	public void addCommand2(Command p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  addCommand(javax.microedition.lcdui.Command p0)");
	}

	@Override
	public void setCommandListener2(CommandListener p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  setCommandListener(javax.microedition.lcdui.CommandListener p0)");
	}

	public void setIndicator2(GaugeView p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  setIndicator(javax.microedition.lcdui.Gauge p0)");
	}

	public void setImage2(BitmapImage p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  setImage(javax.microedition.lcdui.Image p0)");
	}

	public int getTimeout2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  getTimeout()");
		return 0;
	}

	@Override
	public void removeCommand2(Command p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  removeCommand(javax.microedition.lcdui.Command p0)");
	}

	/**
	 * Always returns null, so callers must handle a missing type.
	 */
	public AlertType getType2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  getType()");
		return null;
	}

	/**
	 * Always returns null, even after setString2 has been called.
	 */
	public String getString2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  getString()");
		return null;
	}

	public BitmapImage getImage2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  getImage()");
		return null;
	}

	public GaugeView getIndicator2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Alert :: public  getIndicator()");
		return null;
	}
}
