package javax.microedition.androidwrapper;

import android.util.Log;

public class Spacer extends Item {
	/**
	 * Only logs. Both sizes are dropped.
	 */
	public Spacer(int p0, int p1) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Spacer :: public  javax/microedition/lcdui/Spacer(int p0, int p1)");
	}

	@Override
	public void setLabel2(String p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Spacer :: public  setLabel(java.lang.String p0)");
	}

	@Override
	public void addCommand3(Command p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Spacer :: public  addCommand(javax.microedition.lcdui.Command p0)");
	}

	/**
	 * Both values are dropped, so the minimum-size getters keep returning 0.
	 */
	public void setMinimumSize2(int p0, int p1) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Spacer :: public  setMinimumSize(int p0, int p1)");
	}

	@Override
	public void setDefaultCommand2(Command p0) {
		Log
				.e(
						"Android Wrapper",
						"Not Implemented! javax/microedition/lcdui/Spacer :: public  setDefaultCommand(javax.microedition.lcdui.Command p0)");
	}
}
