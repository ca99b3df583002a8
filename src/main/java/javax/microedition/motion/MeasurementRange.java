package javax.microedition.motion;

/**
 * The smallest and largest value of a data type and its resolution.
 */
public class MeasurementRange
{
	private final double smallest, largest, resolution;

	public MeasurementRange(double N1, double N2, double N3)
	{
		smallest = N1;
		largest = N2;
		resolution = N3;
	}

	public double getLargestValue2()
	{
		return largest;
	}

	public double getResolution2()
	{
		return resolution;
	}
	
	public double getSmallestValue2()
	{
		return smallest;
	}
}
