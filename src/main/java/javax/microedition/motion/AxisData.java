/*
 * One axis value from a reading, kept as a double and named by its axis.
 */
package javax.microedition.motion;

public class AxisData implements SensorData {
	private double value;
	private String axisName;

	public AxisData(float value, String axisName) {
		this.value = value;
		this.axisName = axisName;
	}

	public long getLongValue(int N1) { return 0; }
	/**
	 * A new type is made on each call, so channels match it by name only.
	 */
	public DataType getDataType() { return SimpleDataType.create(axisName); }
	public float getFloatValue(int N1) { return 0; }
	public double[] getDoubleValues() { return new double [] {value}; }
	public boolean getBooleanValue(int N1) { return false; }
	public int[] getIntValues() { return new int [] {(int)value}; }
	public Object[] getObjectValues() { return null; }
}
