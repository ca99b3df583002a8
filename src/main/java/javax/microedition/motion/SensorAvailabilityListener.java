/*
 * Callbacks, one per sensor added or removed, each given that sensor's info.
 */
package javax.microedition.motion;

public interface SensorAvailabilityListener {
	void onSensorAdded(SensorInfo info);
	void onSensorRemoved(SensorInfo info);
}
