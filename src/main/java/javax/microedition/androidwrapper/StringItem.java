package javax.microedition.androidwrapper;

import android.util.Log;

public class StringItem extends Item {
	/**
	 * Only logs. Neither the label nor the text is kept.
	 */
	public StringItem(String label, String p1) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/StringItem :: public  javax/microedition/lcdui/StringItem(java.lang.String p0, java.lang.String p1)");
	}

	public StringItem(String label, String p1, int appearanceMode) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/StringItem :: public  javax/microedition/lcdui/StringItem(java.lang.String p0, java.lang.String p1, int p2)");
	}

	/**
	 * Always returns null, even after setText2.
	 */
	public String getText2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/StringItem :: public  getText()");
		return null;
	}

	/**
	 * Both sizes are dropped.
	 */
	@Override
	public void setPreferredSize2(int p0, int p1) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/StringItem :: public  setPreferredSize(int p0, int p1)");
	}

	public void setFont3(Font p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/StringItem :: public  setFont(javax.microedition.lcdui.Font p0)");
	}

	/**
	 * Always 0, which equals Item.PLAIN.
	 */
	public int getAppearanceMode3() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/StringItem :: public  getAppearanceMode()");
		return 0;
	}

	public void setText2(String p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/StringItem :: public  setText(java.lang.String p0)");
	}

	/**
	 * Always returns null, so callers must handle a missing font.
	 */
	public Font getFont3() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/StringItem :: public  getFont()");
		return null;
	}
}
