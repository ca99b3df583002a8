package javax.microedition.motion;

import android.util.Log;

/**
 * Both limits and both operators are dropped on construction: the limit getters return 0, the
 * operator getters return null, and isMet2 and isMet3 are always false.
 */
public final class RangeCondition implements Condition
{
	/**
	 * Not read or written anywhere in this class.
	 */
	public static boolean enabled = false;
	
	public RangeCondition(double N1, String N2, double N3, String N4)
	{
		Log.d("RangeCondition", "Not Implemented! javax/microedition/sensor/RangeCondition :: public  javax/microedition/sensor/RangeCondition(double p0, java.lang.String p1, double p2, java.lang.String p3)");


	}

	public final double getLowerLimit2()
	{
		Log.d("RangeCondition", "Not Implemented! javax/microedition/sensor/RangeCondition :: public final  getLowerLimit()");
		return (double) 0;	
	}

	@Override
	public boolean isMet2(double N1) {
		Log.d("RangeCondition", "Not Implemented! javax/microedition/sensor/RangeCondition :: public  isMet(double p0)");
		return false;	
	}

	@Override
	public boolean isMet3(Object N1) {
		Log.d("RangeCondition", "Not Implemented! javax/microedition/sensor/RangeCondition :: public  isMet(java.lang.Object p0)");
		return false;	
	}

	public final String getLowerOp2()
	{
		Log.d("RangeCondition", "Not Implemented! javax/microedition/sensor/RangeCondition :: public final  getLowerOp()");
		return null;	
	}
	
	public final double getUpperLimit2()
	{
		Log.d("RangeCondition", "Not Implemented! javax/microedition/sensor/RangeCondition :: public final  getUpperLimit()");
		return (double) 0;	
	}
	
	public final String getUpperOp2()
	{
		Log.d("RangeCondition", "Not Implemented! javax/microedition/sensor/RangeCondition :: public final  getUpperOp()");
		return null;	
	}
}
