package javax.microedition.androidwrapper;

import android.util.Log;

/**
 * A gauge in which every method only logs an error and returns a default value. No value, maximum
 * or listener is ever stored.
 */
public class GaugeView extends Item {
	/**
	 * These constants follow the usual gauge states. INDEFINITE is -1, and the four states run
	 * from 0 to 3.
	 */
	public static final int INDEFINITE = -1;
	public static final int CONTINUOUS_IDLE = 0;
	public static final int CONTINUOUS_RUNNING = 1;
	public static final int INCREMENTAL_IDLE = 2;
	public static final int INCREMENTAL_UPDATING = 3;


	public GaugeView (String p0, boolean p1, int p2, int p3) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Gauge :: public  javax/microedition/lcdui/Gauge(java.lang.String p0, boolean p1, int p2, int p3)");
	}

	/**
	 * This always returns 0, whatever value was passed to setValue2.
	 */
	public int getValue2 () {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Gauge :: public  getValue()");
		return 0;
	}

	@Override public void setPreferredSize2 (int p0, int p1) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Gauge :: public  setPreferredSize(int p0, int p1)");
	}
	@Override public void setLabel2 (String p0) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Gauge :: public  setLabel(java.lang.String p0)");
	}
	@Override public void setItemCommandListener2
	(ItemCommandListener p0) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Gauge :: public  setItemCommandListener(javax.microedition.lcdui.ItemCommandListener p0)");
	}

	@Override public void addCommand3 (Command p0) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Gauge :: public  addCommand(javax.microedition.lcdui.Command p0)");
	}

	@Override public void setLayout2 (int p0) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Gauge :: public  setLayout(int p0)");
	}

	/**
	 * This always returns 0, because setMaxValue2 keeps nothing.
	 */
	public int getMaxValue2 () {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Gauge :: public  getMaxValue()");
		return 0;
	}

	public void setValue2 (int p0) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Gauge :: public  setValue(int p0)");
	}

	@Override public void setDefaultCommand2 (Command p0) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Gauge :: public  setDefaultCommand(javax.microedition.lcdui.Command p0)");
	}

	public void setMaxValue2 (int p0) {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Gauge :: public  setMaxValue(int p0)");
	}

	/**
	 * This always reports the gauge as not interactive, whatever was passed to the constructor.
	 */
	public boolean isInteractive2 () {
		Log.e("Android Wrapper", "Not Implemented! " + "javax/microedition/lcdui/Gauge :: public  isInteractive()");
		return false;
	}


}
