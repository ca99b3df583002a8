package javax.microedition.motion;

/**
 * Met by a value between the two limits, each bound with its operator, e.g. (0, OPERATOR_GREATER,
 * 5, OPERATOR_LESS_EQUAL) by values above 0 up to 5.
 */
public final class RangeCondition implements Condition
{
	/**
	 * Not read or written anywhere in this class.
	 */
	public static boolean enabled = false;

	private final double lowerLimit, upperLimit;
	private final String lowerOp, upperOp;
	
	public RangeCondition(double N1, String N2, double N3, String N4)
	{
		lowerLimit = N1;
		lowerOp = N2;
		upperLimit = N3;
		upperOp = N4;
	}

	public final double getLowerLimit2()
	{
		return lowerLimit;
	}

	@Override
	public boolean isMet2(double N1) {
		return LimitCondition.compare(N1, lowerOp, lowerLimit) && LimitCondition.compare(N1, upperOp, upperLimit);
	}

	@Override
	public boolean isMet3(Object N1) {
		return N1 instanceof Number && isMet2(((Number) N1).doubleValue());
	}

	public final String getLowerOp2()
	{
		return lowerOp;
	}
	
	public final double getUpperLimit2()
	{
		return upperLimit;
	}
	
	public final String getUpperOp2()
	{
		return upperOp;
	}
}
