/*
 * One value of a reading, read as arrays or per index, with its type.
 */
package javax.microedition.motion;

public interface SensorData {
	long getLongValue(int N1);
	DataType getDataType();
	float getFloatValue(int N1);
	double[] getDoubleValues();
	boolean getBooleanValue(int N1);
	int[] getIntValues();
	Object[] getObjectValues();
}
