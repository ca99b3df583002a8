package javax.microedition.motion;

import javax.microedition.connection.Connection;

/**
 * A connection to one motion sensor that reads axis values on demand, streams them to a batch
 * listener, or builds channels that test them against conditions; getState returns one of three
 * states.
 */
public interface MotionSensor extends Connection {
	int STATE_AVAILABLE =  1;
	int STATE_RECORDING =  2;
	int STATE_CLOSED =  4;

	SensorChannel createChannel(DataType dataType);
	SensorInfo getSensorInfo();
	void startListening(BatchListener listener, int period);
	void startBatchListening(BatchListener listener, int period, long arg2, boolean arg3, boolean arg4, boolean arg5);
	SensorData[] readData(int timeout);
	SensorData[] readBatch(int period, long arg2, boolean arg3, boolean arg4, boolean bufferIfMissingRequired);
	int getState();
	void stop();
}
