package javax.microedition.motion;

/**
 * Keeps only its data type; every listener and condition call does nothing, and lookups return
 * null.
 */
public class DefaultSensorChannel implements SensorChannel {

	private DataType dataType;
	public DefaultSensorChannel (DataType dataType) {
		this.dataType = dataType;
	}

	public void addListener(ConditionListener N1, Condition N2) {}
	public void close() {}
	public Condition[] getConditions(ConditionListener N1) { return null; }
	public DataType getInfo() { return dataType; }
	public String getName() { return null; }
	public void removeCondition(ConditionListener N1, Condition N2) {}
	public void removeListener(ConditionListener N1) {}
}
