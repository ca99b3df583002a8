package javax.microedition.androidwrapper;

import android.util.Log;

public abstract class Item {
	/**
	 * Horizontal values 0 to 3 fill the low two bits. Vertical values 16, 32 and 48 use bits 4 and
	 * 5.
	 */
	public static final int LAYOUT_DEFAULT = 0;
	public static final int LAYOUT_LEFT = 1;
	public static final int LAYOUT_RIGHT = 2;
	public static final int LAYOUT_CENTER = 3;
	public static final int LAYOUT_2 = 16;
	public static final int LAYOUT_BOTTOM = 32;
	public static final int LAYOUT_TOP = 48;
	/**
	 * From here on, each value is a single bit that can be combined with OR. For example,
	 * LAYOUT_CENTER | LAYOUT_NEWLINE_AFTER = 3 | 512 = 515.
	 */
	public static final int LAYOUT_NEWLINE_BEFORE = 256;
	public static final int LAYOUT_NEWLINE_AFTER = 512;
	public static final int LAYOUT_SHRINK = 1024;
	public static final int LAYOUT_VSHRINK = 2048;
	public static final int LAYOUT_EXPAND = 4096;
	public static final int LAYOUT_VEXPAND = 8192;
	public static final int LAYOUT_2_NEWLINE = 16384;
	/**
	 * Appearance modes. These are plain values, not bit flags.
	 */
	public static final int PLAIN = 0;
	public static final int HYPERLINK = 1;
	public static final int BUTTON = 2;

	/**
	 * Both sizes are dropped, so the preferred-size getters keep returning 0.
	 */
	public void setPreferredSize2(int p0, int p1) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  setPreferredSize(int p0, int p1)");
	}

	public void setLabel2(String p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  setLabel(java.lang.String p0)");
	}

	public void setItemCommandListener2(ItemCommandListener p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  setItemCommandListener(javax.microedition.lcdui.ItemCommandListener p0)");
	}

	public void addCommand3(Command p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  addCommand(javax.microedition.lcdui.Command p0)");
	}

	public void setLayout2(int p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  setLayout(int p0)");
	}

	public void setDefaultCommand2(Command p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  setDefaultCommand(javax.microedition.lcdui.Command p0)");
	}

	/**
	 * Always 0, which equals LAYOUT_DEFAULT, regardless of any earlier setLayout2.
	 */
	public int getLayout2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  getLayout()");
		return 0;
	}

	public void removeCommand3(Command p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  removeCommand(javax.microedition.lcdui.Command p0)");
	}

	/**
	 * Always returns null, so callers must handle a missing label.
	 */
	public String getLabel2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  getLabel()");
		return null;
	}

	/**
	 * All four size getters return 0, so layout code must not divide by these values.
	 */
	public int getPreferredWidth2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  getPreferredWidth()");
		return 0;
	}

	public int getPreferredHeight2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  getPreferredHeight()");
		return 0;
	}

	public int getMinimumWidth2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  getMinimumWidth()");
		return 0;
	}

	public int getMinimumHeight2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  getMinimumHeight()");
		return 0;
	}

	/**
	 * Only logs. No listener is notified.
	 */
	public void notifyStateChanged2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Item :: public  notifyStateChanged()");
	}
}
