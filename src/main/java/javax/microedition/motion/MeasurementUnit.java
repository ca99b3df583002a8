package javax.microedition.motion;

/**
 * The unit of a data type's values, known by its symbol; a data type without one has a unit
 * with an empty symbol.
 */
public class MeasurementUnit
{
	private String symbol = "";

	public static MeasurementUnit getUnit2(String N1)
	{
		MeasurementUnit unit = new MeasurementUnit();
		unit.symbol = N1;
		return unit;
	}
	
	@Override
	public String toString()
	{
		return symbol;
	}
}
