package javax.microedition.androidwrapper;

import android.util.Log;

public class TextField extends Item {
	/**
	 * Modifier flags sit above bit 15, outside CONSTRAINT_MASK, so they combine with OR.
	 */
	public static final int NON_PREDICTIVE = 524288;
	public static final int INITIAL_CAPS_SENTENCE = 1048576;
	public static final int INITIAL_CAPS_WORD = 2097152;
	/**
	 * The low 16 bits hold exactly one of ANY to DECIMAL. For example, (NUMERIC | PASSWORD) =
	 * 65538, and 65538 & CONSTRAINT_MASK = 2, which is NUMERIC.
	 */
	public static final int CONSTRAINT_MASK = 65535;
	public static final int ANY = 0;
	public static final int EMAILADDR = 1;
	public static final int NUMERIC = 2;
	public static final int PHONENUMBER = 3;
	public static final int URL = 4;
	public static final int DECIMAL = 5;
	/**
	 * PASSWORD, UNEDITABLE and SENSITIVE are single bits: 2^16, 2^17 and 2^18.
	 */
	public static final int PASSWORD = 65536;
	public static final int UNEDITABLE = 131072;
	public static final int SENSITIVE = 262144;

	/**
	 * Only logs. Label, text, max size and constraints are dropped.
	 */
	public TextField(String label, String p1, int p2, int p3) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  javax/microedition/lcdui/TextField(java.lang.String p0, java.lang.String p1, int p2, int p3)");
	}

	/**
	 * Copies nothing and returns 0.
	 */
	public int getChars3(char[] p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  getChars(char[] p0)");
		return 0;
	}

	/**
	 * Always returns null, never an empty string.
	 */
	public String getString5() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  getString()");
		return null;
	}

	public void insert7(String p0, int p1) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  insert(java.lang.String p0, int p1)");
	}

	public void setChars3(char[] p0, int p1, int p2) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  setChars(char[] p0, int p1, int p2)");
	}

	public void insert6(char[] p0, int p1, int p2, int p3) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  insert(char[] p0, int p1, int p2, int p3)");
	}

	/**
	 * Always 0, the same as setMaxSize3 reports.
	 */
	public int getMaxSize3() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  getMaxSize()");
		return 0;
	}

	public int setMaxSize3(int p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  setMaxSize(int p0)");
		return 0;
	}

	public void setString4(String p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  setString(java.lang.String p0)");
	}

	/**
	 * The range is not checked or applied.
	 */
	public void delete4(int p0, int p1) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  delete(int p0, int p1)");
	}

	public void setConstraints3(int p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  setConstraints(int p0)");
	}

	public void setInitialInputMode3(String p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  setInitialInputMode(java.lang.String p0)");
	}

	public int size4() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  size()");
		return 0;
	}

	public int getCaretPosition3() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  getCaretPosition()");
		return 0;
	}

	/**
	 * Always 0. Masking it with CONSTRAINT_MASK gives ANY.
	 */
	public int getConstraints3() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/TextField :: public  getConstraints()");
		return 0;
	}
}
