package javax.microedition.androidwrapper;

import android.util.Log;

public class TextBox extends Screen {
	/**
	 * Only logs. Text, max size and constraints are all dropped.
	 */
	public TextBox(String title, String text, int maxSize, int constraints) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  javax/microedition/lcdui/TextBox(java.lang.String p0, java.lang.String p1, int p2, int p3)");
	}

	/**
	 * Returns 0 rather than the size actually granted.
	 */
	public int setMaxSize2(int p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  setMaxSize(int p0)");
		return 0;
	}

	/**
	 * Copies nothing into the array and reports 0 characters.
	 */
	public int getChars2(char[] p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  getChars(char[] p0)");
		return 0;
	}

	/**
	 * Always returns null, never an empty string.
	 */
	public String getString4() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  getString()");
		return null;
	}

	public void setString3(String p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  setString(java.lang.String p0)");
	}

	public void insert5(String p0, int p1) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  insert(java.lang.String p0, int p1)");
	}

	@Override
	public void setTicker2(Ticker p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  setTicker(javax.microedition.lcdui.Ticker p0)");
	}

	/**
	 * The array, offset and length are not read or checked.
	 */
	public void setChars2(char[] p0, int p1, int p2) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  setChars(char[] p0, int p1, int p2)");
	}

	/**
	 * The arguments are not read, so out-of-range offsets raise no exception.
	 */
	public void insert4(char[] p0, int p1, int p2, int p3) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  insert(char[] p0, int p1, int p2, int p3)");
	}

	/**
	 * Always 0, so a maximum-length check against it would reject every character.
	 */
	public int getMaxSize2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  getMaxSize()");
		return 0;
	}

	public void setConstraints2(int p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  setConstraints(int p0)");
	}

	/**
	 * The range is not checked or applied.
	 */
	public void delete3(int p0, int p1) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  delete(int p0, int p1)");
	}

	public void setInitialInputMode2(String p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  setInitialInputMode(java.lang.String p0)");
	}

	/**
	 * Always 0, matching getChars2 and getString4.
	 */
	public int size3() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  size()");
		return 0;
	}

	/**
	 * Always 0, the start of the text.
	 */
	public int getCaretPosition2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  getCaretPosition()");
		return 0;
	}

	/**
	 * Always 0, which equals TextField.ANY.
	 */
	public int getConstraints2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  getConstraints()");
		return 0;
	}

	@Override
	public void setTitle2(String p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextBox :: public  setTitle(java.lang.String p0)");
	}
}
