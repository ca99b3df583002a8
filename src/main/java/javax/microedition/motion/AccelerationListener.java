/*
 * Turns each accelerometer reading into three axis values, publishes them as the shared latest
 * reading and hands them to an optional batch listener.
 */
package javax.microedition.motion;

import android.hardware.SensorListener;

class AccelerationListener implements SensorListener {
	private BatchListener listener;

	public AccelerationListener(BatchListener listener) {
		this.listener = listener;
	}
	public void onAccuracyChanged(int accX, int accY) {}

	public void onSensorChanged(int sensor, float[] values) {
		MotionSensorImpl.latestData = new SensorData[] {
			new AxisData(values[0], "axis_x"),
			new AxisData(values[1], "axis_y"),
			new AxisData(values[2], "axis_z")
		};
		// A null listener only updates the shared reading; the batch carries a null sensor.
		if (listener != null) listener.onSensorBatch(null, MotionSensorImpl.latestData, false);
	}

}
