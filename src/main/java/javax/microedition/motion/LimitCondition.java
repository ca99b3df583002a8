/*
 * Tests one value against a single limit; the static compare step is shared with RangeCondition,
 * which applies it to each of its bounds.
 */
package javax.microedition.motion;

/**
 * Met by a value that stands to the limit as the operator says, e.g. (10, OPERATOR_GREATER) by
 * values above 10.
 */
public final class LimitCondition implements Condition
{
	private final double limit;
	private final String operator;

	public LimitCondition(double N1, String N2)
	{
		limit = N1;
		operator = N2;
	}

	@Override
	public boolean isMet2(double N1) {
		return compare(N1, operator, limit);
	}

	@Override
	public boolean isMet3(Object N1) {
		// Objects that are not numbers never meet the condition; numbers are compared as doubles.
		return N1 instanceof Number && isMet2(((Number) N1).doubleValue());
	}

	public final double getLimit2()
	{
		return limit;
	}
	
	public final String getOperator2()
	{
		return operator;
	}

	static boolean compare(double value, String operator, double limit) {
		if (OPERATOR_LESS.equals(operator)) return value < limit;
		if (OPERATOR_GREATER.equals(operator)) return value > limit;
		// Exact double equality, so 0.1 + 0.2 against a limit of 0.3 is not met.
		if (OPERATOR_EQUAL.equals(operator)) return value == limit;
		if (OPERATOR_LESS_EQUAL.equals(operator)) return value <= limit;
		if (OPERATOR_GREATER_EQUAL.equals(operator)) return value >= limit;
		// An operator outside the five constants fails only when a value is tested, not at
		// construction.
		throw new IllegalArgumentException("operator: " + operator);
	}
}
