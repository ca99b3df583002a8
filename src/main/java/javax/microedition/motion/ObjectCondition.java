package javax.microedition.motion;

/**
 * Met by a value equal to its limit object.
 */
public final class ObjectCondition implements Condition
{
	private final Object limit;

	public ObjectCondition(Object N1)
	{
		limit = N1;
	}

	public final Object getLimit3()
	{
		return limit;
	}

	@Override
	public boolean isMet2(double N1) {
		return isMet3(Double.valueOf(N1));
	}

	@Override
	public boolean isMet3(Object N1) {
		return limit.equals(N1);
	}
}
