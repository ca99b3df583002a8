package javax.microedition.motion;

import android.util.Log;

/**
 * The constructor drops its limit; getLimit3 returns null and both isMet2 and isMet3 return false,
 * each after logging.
 */
public final class ObjectCondition implements Condition
{

	public ObjectCondition(Object N1)
	{
		Log.d("ObjectCondition", "Not Implemented! javax/microedition/sensor/ObjectCondition :: public  javax/microedition/sensor/ObjectCondition(java.lang.Object p0)");


	}

	public final Object getLimit3()
	{
		Log.d("ObjectCondition", "Not Implemented! javax/microedition/sensor/ObjectCondition :: public final  getLimit()");
		return null;	
	}

	@Override
	public boolean isMet2(double N1) {
		Log.d("ObjectCondition", "Not Implemented! javax/microedition/sensor/ObjectCondition :: public  isMet(double p0)");
		return false;	
	}

	@Override
	public boolean isMet3(Object N1) {
		Log.d("ObjectCondition", "Not Implemented! javax/microedition/sensor/ObjectCondition :: public  isMet(java.lang.Object p0)");
		return false;
	}
}
