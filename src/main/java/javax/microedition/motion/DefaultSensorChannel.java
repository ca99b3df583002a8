package javax.microedition.motion;

import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One data type of a sensor. While it has listeners it follows the accelerometer; each reading of
 * its data type is tested against every listener's conditions, and a condition that is met is
 * reported to its listener once and then removed.
 */
public class DefaultSensorChannel implements SensorChannel, BatchListener {

	private DataType dataType;
	/** The sensor that made the channel; null for a channel made on its own. */
	MotionSensor sensor;
	private final Map<ConditionListener, List<Condition>> conditions = new LinkedHashMap<ConditionListener, List<Condition>>();
	private AccelerationListener accelListener;

	public DefaultSensorChannel (DataType dataType) {
		this.dataType = dataType;
	}

	public synchronized void addListener(ConditionListener N1, Condition N2) {
		if (N1 == null || N2 == null) throw new NullPointerException();
		List<Condition> list = conditions.get(N1);
		if (list == null) {
			list = new ArrayList<Condition>();
			conditions.put(N1, list);
		}
		if (!list.contains(N2)) list.add(N2);
		if (accelListener == null) {
			accelListener = new AccelerationListener(this);
			MotionSensorImpl.sensorManager.registerListener(accelListener, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public synchronized void close() {
		conditions.clear();
		stopFollowing();
	}

	public synchronized Condition[] getConditions(ConditionListener N1) {
		List<Condition> list = conditions.get(N1);
		return list == null ? new Condition[0] : list.toArray(new Condition[list.size()]);
	}

	public DataType getInfo() { return dataType; }
	public String getName() { return dataType.getName(); }

	public synchronized void removeCondition(ConditionListener N1, Condition N2) {
		List<Condition> list = conditions.get(N1);
		if (list != null) {
			list.remove(N2);
			if (list.isEmpty()) removeListener(N1);
		}
	}

	public synchronized void removeListener(ConditionListener N1) {
		conditions.remove(N1);
		if (conditions.isEmpty()) stopFollowing();
	}

	/**
	 * A reading from the accelerometer; only the value of this channel's data type is tested.
	 */
	public void onSensorBatch(MotionSensor ignored, SensorData[] data, boolean arg) {
		List<Object[]> met = new ArrayList<Object[]>();
		synchronized (this) {
			for (SensorData value : data) {
				if (!value.getDataType().getName().equals(dataType.getName())) continue;
				for (Map.Entry<ConditionListener, List<Condition>> entry : conditions.entrySet()) {
					for (Condition condition : new ArrayList<Condition>(entry.getValue())) {
						if (condition.isMet2(value.getDoubleValues()[0])) {
							entry.getValue().remove(condition);
							met.add(new Object[] { entry.getKey(), value, condition });
						}
					}
				}
			}
			for (Iterator<List<Condition>> it = conditions.values().iterator(); it.hasNext();) {
				if (it.next().isEmpty()) it.remove();
			}
			if (conditions.isEmpty()) stopFollowing();
		}
		for (Object[] event : met) {
			((ConditionListener) event[0]).onData(sensor, (SensorData) event[1], (Condition) event[2]);
		}
	}

	private void stopFollowing() {
		if (accelListener != null) {
			MotionSensorImpl.sensorManager.unregisterListener(accelListener);
			accelListener = null;
		}
	}
}
