/*
 * Fixed description of the accelerometer as a single device sensor whose readings carry three
 * named axes; each call builds new objects, and no attribute key is accepted.
 */
package javax.microedition.motion;

public class AccelerationSensorInfo implements SensorInfo {
	public static final String SENSOR_URL = "android://sensorinfo_JSR256_acceleration";

	public Object getAttribute(String key) {
		// A null key fails with NullPointerException, any other key with IllegalArgumentException.
		if (key == null) throw new NullPointerException();
		throw new IllegalArgumentException();
	}

	public int getChannelCount() { return 1; }
	public String getContextType() { return CONTEXT_DEVICE; }
	public DataType[] getDataTypes() {
		// These names match those AccelerationListener gives its AxisData, which
		// DefaultSensorChannel compares to pick its values.
		return new DataType [] { SimpleDataType.create("axis_x"), SimpleDataType.create("axis_y"), SimpleDataType.create("axis_z") };
	}
	public String getDescription() { return "Motion Sensor android wrapper"; }
	public int getMaxSamplingRate() { return 256; }
	public String getModel() { return "Motion Sensor android wrapper model"; }
	public String[] getPropertyNames() { return new String[] {"propertyname"}; }
	public String getType() { return "acceleration"; }
	public String getUrl() { return SENSOR_URL; }
	public boolean isAvailable() { return true; }
	public boolean isBufferingSupported() { return false; }
	public boolean isSimulated() { return false; }
}
