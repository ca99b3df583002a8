/*
 * Wraps the platform accelerometer as one shared sensor connection. Every reading from any
 * registered AccelerationListener replaces the static latestData, which readData and readBatch
 * return. The static SensorManager is set only by the constructor and is also used by channels, so
 * getInstance must have run before a channel gets a listener. The streaming listener and the
 * reading listener are separate registrations, and state moves between available, recording and
 * closed.
 */
package javax.microedition.motion;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.util.Log;
import com.solsatra.android.wrapper.ResourceHelper;
import javax.microedition.connection.Connection;

public class MotionSensorImpl implements MotionSensor {
	private SensorListener listener;
	private static Connection instance;
	private AccelerationListener accelListener;
	static SensorManager sensorManager;
	/**
	 * Stays null until the first reading arrives; each reading replaces the whole array.
	 */
	public static SensorData[] latestData;

	private MotionSensorImpl() {
		// Without a context the sensor service can't be reached; instance stays null, so the next
		// getInstance call tries again.
		if (ResourceHelper.getContext() == null) {
			Log.e("SensorConnectionAcceleration", "Utils.context is null, can't init motion sensor");
			throw new RuntimeException("Utils.context is null, can't init motion sensor");
		}
		sensorManager = (SensorManager) ResourceHelper.getContext().getSystemService(Context.SENSOR_SERVICE);
		this.state = STATE_AVAILABLE;
	}

	public static Connection getInstance() {
		if (instance == null) instance = new MotionSensorImpl();
		return instance;
	}

	/**
	 * Registers a reading listener on first use and keeps it registered, then waits up to 100
	 * tries of 10 ms, about one second, for a first reading; interrupts are swallowed and the wait
	 * goes on.
	 */
	private void awaitData() {
		if (accelListener == null) {
			accelListener = new AccelerationListener(null);
			sensorManager.registerListener(accelListener, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
		}
		int ttl = 100;
		while (latestData == null && ttl-- > 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		if (latestData == null) {
			// Workaround for failing sensors: report zero values
			latestData = new SensorData[] {
				new AxisData(0, "axis_x"),
				new AxisData(0, "axis_y"),
				new AxisData(0, "axis_z")
			};
		}
	}

	public SensorChannel createChannel(DataType dataType) {
		DefaultSensorChannel channel = new DefaultSensorChannel(dataType);
		// Set so the channel reports this sensor to its condition listeners.
		channel.sensor = this;
		return channel;
	}

	/**
	 * Unregisters the listener from startListening or startBatchListening, if any, and changes the state.
	 */
	public void close() {
		if (listener != null) {
			sensorManager.unregisterListener(listener);
			listener = null;
		}
		this.state = STATE_CLOSED;
	}

	public SensorInfo getSensorInfo() {
		return new AccelerationSensorInfo();
	}

	public void startBatchListening(BatchListener listener, int arg1, long arg2, boolean arg3, boolean arg4, boolean arg5) {
		// Only one streaming listener is kept; starting again replaces the previous one.
		if (this.listener != null) sensorManager.unregisterListener(this.listener);
		this.listener = new AccelerationListener(listener);
		sensorManager.registerListener(this.listener, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
		this.state = STATE_RECORDING;
	}

	public void startListening(BatchListener listener, int arg1) {
		if (this.listener != null) sensorManager.unregisterListener(this.listener);
		this.listener = new AccelerationListener(listener);
		sensorManager.registerListener(this.listener, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
		this.state = STATE_RECORDING;
	}

	public SensorData[] readData(int arg1) {
		awaitData();
		return latestData;
	}

	public SensorData[] readBatch(int period, long arg2, boolean arg3, boolean arg4, boolean bufferIfMissingRequired) {
		awaitData();
		return latestData;
	}

	public void stop() {
		// Unregisters the listener from startListening or startBatchListening.
		sensorManager.unregisterListener(listener);
		this.state = STATE_AVAILABLE;
	}

	private int state;

	public int getState() {
		return state;
	}
}
