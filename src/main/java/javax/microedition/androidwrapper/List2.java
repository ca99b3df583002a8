package javax.microedition.androidwrapper;

import android.util.Log;

public class List2 extends Screen implements ChoiceGroupApi {
	/**
	 * This is null, so it matches only a null command.
	 */
	public static final Command SELECT_COMMAND = null;

	/**
	 * Only logs. The list type is not recorded, so single and multiple selection behave the same.
	 */
	public List2(String title, int listType) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  javax/microedition/lcdui/List(java.lang.String p0, int p1)");
	}

	/**
	 * Neither array is read, so the list starts with size2() == 0.
	 */
	public List2(String title, int listType, String[] stringElements,
			BitmapImage[] imageElements) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  javax/microedition/lcdui/List(java.lang.String p0, int p1, java.lang.String[] p2, javax.microedition.lcdui.Image[] p3)");
	}

	@Override
	public int size2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  size()");
		return 0;
	}

	@Override
	public int append3(String p0, BitmapImage p1) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  append(java.lang.String p0, javax.microedition.lcdui.Image p1)");
		return 0;
	}

	@Override
	public int getSelectedFlags2(boolean[] p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  getSelectedFlags(boolean[] p0)");
		return 0;
	}

	@Override
	public String getString3(int p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  getString(int p0)");
		return null;
	}

	@Override
	public void insert3(int p0, String p1, BitmapImage p2) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  insert(int p0, java.lang.String p1, javax.microedition.lcdui.Image p2)");
	}

	@Override
	public void setFont2(int p0, Font p1) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  setFont(int p0, javax.microedition.lcdui.Font p1)");
	}

	@Override
	public void setSelectedIndex2(int p0, boolean p1) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  setSelectedIndex(int p0, boolean p1)");
	}

	@Override
	public void setTicker2(Ticker p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  setTicker(javax.microedition.lcdui.Ticker p0)");
	}

	@Override
	public BitmapImage getImage4(int p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  getImage(int p0)");
		return null;
	}

	@Override
	public void deleteAll2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  deleteAll()");
	}

	@Override
	public void set2(int p0, String p1, BitmapImage p2) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  set(int p0, java.lang.String p1, javax.microedition.lcdui.Image p2)");
	}

	@Override
	public void removeCommand2(Command p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  removeCommand(javax.microedition.lcdui.Command p0)");
	}

	@Override
	public void setSelectedFlags2(boolean[] p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  setSelectedFlags(boolean[] p0)");
	}

	@Override
	public int getSelectedIndex2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  getSelectedIndex()");
		return 0;
	}

	@Override
	public void delete2(int p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  delete(int p0)");
	}

	public void setSelectCommand2(Command p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  setSelectCommand(javax.microedition.lcdui.Command p0)");
	}

	@Override
	public int getFitPolicy2() {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  getFitPolicy()");
		return 0;
	}

	@Override
	public boolean isSelected2(int p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  isSelected(int p0)");
		return false;
	}

	@Override
	public void setFitPolicy2(int p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  setFitPolicy(int p0)");
	}

	@Override
	public Font getFont2(int p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  getFont(int p0)");
		return null;
	}

	@Override
	public void setTitle2(String p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/List :: public  setTitle(java.lang.String p0)");
	}
}
