/*
 * Told of a reading on a channel that met a condition.
 */
package javax.microedition.motion;

public interface ConditionListener {
	void onData(MotionSensor N1, SensorData N2, Condition N3);
}
