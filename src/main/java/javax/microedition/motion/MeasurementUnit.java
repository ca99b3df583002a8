package javax.microedition.motion;

import android.util.Log;

/**
 * Both methods log and return null.
 */
public class MeasurementUnit
{
	public static MeasurementUnit getUnit2(String N1)
	{
		Log.d("Unit", "Not Implemented! javax/microedition/sensor/Unit :: public static  getUnit(java.lang.String p0)");
		return null;	
	}
	
	@Override
	public String toString()
	{
		Log.d("Unit", "Not Implemented! javax/microedition/sensor/Unit :: public  toString()");
		return null;	
	}
}
