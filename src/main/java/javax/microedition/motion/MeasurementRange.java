package javax.microedition.motion;

import android.util.Log;

/**
 * The constructor drops its arguments, and every getter logs and returns 0, so the smallest value,
 * largest value and resolution all read as 0.
 */
public class MeasurementRange
{
	public MeasurementRange(double N1, double N2, double N3)
	{
		Log.d("MeasurementRange", "Not Implemented! javax/microedition/sensor/MeasurementRange :: public  javax/microedition/sensor/MeasurementRange(double p0, double p1, double p2)");


	}

	public double getLargestValue2()
	{
		Log.d("MeasurementRange", "Not Implemented! javax/microedition/sensor/MeasurementRange :: public  getLargestValue()");
		return (double) 0;	
	}

	public double getResolution2()
	{
		Log.d("MeasurementRange", "Not Implemented! javax/microedition/sensor/MeasurementRange :: public  getResolution()");
		return (double) 0;	
	}
	
	public double getSmallestValue2()
	{
		Log.d("MeasurementRange", "Not Implemented! javax/microedition/sensor/MeasurementRange :: public  getSmallestValue()");
		return (double) 0;	
	}
}
