package javax.microedition.androidwrapper;

import android.util.Log;

import java.util.Date;
import java.util.TimeZone;

/**
 * Placeholder date field; the constants keep their values, but no date is ever stored.
 */
public class DateFieldStub extends Item {

	public static final int DATE = 1;
	public static final int TIME = 2;
	public static final int DATE_TIME = 3;

	public DateFieldStub(String label, int inputMode) {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/DateField :: public  javax/microedition/lcdui/DateField(java.lang.String p0, int p1)");
	}

	/**
	 * The time zone argument is ignored.
	 */
	public DateFieldStub(String label, int inputMode,TimeZone timeZone) {
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/DateField :: public  javax/microedition/lcdui/DateField(java.lang.String p0, int p1, java.util.TimeZone p2)");
	}

	/**
	 * Null here; callers must handle a missing date.
	 */
	public Date getDate2(){
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/DateField :: public  getDate()");
		return null;
	}
	public void setInputMode2(int mode)
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/DateField :: public  setInputMode(int p0)");
	}

	public void setDate2(Date date)
	{
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/DateField :: public  setDate(java.util.Date p0)");
	}
	/**
	 * Returns 0, which is none of DATE, TIME or DATE_TIME.
	 */
	public int getInputMode2(){
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/DateField :: public  getInputMode()");
		return 0;
	}

}
