package javax.microedition.androidwrapper;

import android.util.Log;

public class ImageItem extends Item {
	/**
	 * These carry the same values as the LAYOUT_ constants in Item, so either set can be passed to
	 * setLayout2.
	 */
	public static final int LAYOUT_DEFAULT2 = 0;
	public static final int LAYOUT_LEFT2 = 1;
	public static final int LAYOUT_RIGHT2 = 2;
	public static final int LAYOUT_CENTER2 = 3;
	public static final int LAYOUT_NEWLINE_BEFORE2 = 256;
	public static final int LAYOUT_NEWLINE_AFTER2 = 512;

	/**
	 * Only logs an error. The image, layout and alt text are not stored.
	 */
	public ImageItem(String label, BitmapImage p1, int p2, String altText) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/ImageItem :: public  javax/microedition/lcdui/ImageItem(java.lang.String p0, javax.microedition.lcdui.Image p1, int p2, java.lang.String p3)");
	}

	public ImageItem(String label, BitmapImage p1, int p2, String altText,
			int appearanceMode) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/ImageItem :: public  javax/microedition/lcdui/ImageItem(java.lang.String p0, javax.microedition.lcdui.Image p1, int p2, java.lang.String p3, int p4)");
	}

	/**
	 * Always returns null, whatever image was passed to the constructor or setImage3.
	 */
	public BitmapImage getImage3() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/ImageItem :: public  getImage()");
		return null;
	}

	public void setImage3(BitmapImage p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/ImageItem :: public  setImage(javax.microedition.lcdui.Image p0)");
	}

	/**
	 * Overrides the Item version but keeps its effect: the value is only logged and dropped.
	 */
	@Override
	public void setLayout2(int p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/ImageItem :: public  setLayout(int p0)");
	}

	/**
	 * Always returns null, so callers must handle missing alt text.
	 */
	public String getAltText2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/ImageItem :: public  getAltText()");
		return null;
	}

	public void setAltText2(String p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/ImageItem :: public  setAltText(java.lang.String p0)");
	}

	@Override
	public int getLayout2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/ImageItem :: public  getLayout()");
		return 0;
	}

	/**
	 * Always 0, which equals PLAIN.
	 */
	public int getAppearanceMode2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/ImageItem :: public  getAppearanceMode()");
		return 0;
	}
}
