/*
 * Receives each new set of axis values from the accelerometer.
 */
package javax.microedition.motion;

public interface BatchListener {
	public void onSensorBatch (MotionSensor sensor, SensorData[] data, boolean arg);
}
