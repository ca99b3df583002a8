package javax.microedition.motion;

import android.util.Log;

/**
 * Each member only logs and returns a default, so isMet2 and isMet3 are always false and the limit
 * and operator are never stored.
 */
public final class LimitCondition implements Condition
{
	public LimitCondition(double N1, String N2)
	{
		Log.d("LimitCondition", "Not Implemented! javax/microedition/sensor/LimitCondition :: public  javax/microedition/sensor/LimitCondition(double p0, java.lang.String p1)");


	}

	@Override
	public boolean isMet2(double N1) {
		Log.d("LimitCondition", "Not Implemented! javax/microedition/sensor/LimitCondition :: public  isMet(double p0)");
		return false;
	}

	@Override
	public boolean isMet3(Object N1) {
		Log.d("LimitCondition", "Not Implemented! javax/microedition/sensor/LimitCondition :: public  isMet(java.lang.Object p0)");
		return false;
	}

	public final double getLimit2()
	{
		Log.d("LimitCondition", "Not Implemented! javax/microedition/sensor/LimitCondition :: public final  getLimit()");
		return (double) 0;	
	}
	
	public final String getOperator2()
	{
		Log.d("LimitCondition", "Not Implemented! javax/microedition/sensor/LimitCondition :: public final  getOperator()");
		return null;	
	}
}
