/*
 * Looks up sensor descriptions by type and context; only the acceleration type is known, and
 * availability listeners are kept in one shared list.
 */
package javax.microedition.motion;

import java.util.ArrayList;
import java.util.List;

public final class SensorFinder
{

	private static List sensors = new ArrayList();
	public SensorFinder()
	{
	
	}
	
	public static void unregisterListener(SensorAvailabilityListener listener)
	{
		// Removes one occurrence; a listener registered twice stays registered once.
		sensors.remove(listener);	
	}
	
	public static void registerListener(SensorAvailabilityListener listener, String contextType)
	{
		sensors.add(listener);		
	}
	
	public static void registerSensorListener(SensorAvailabilityListener listener, SensorInfo sensorInfo)
	{
		sensors.add(listener);		
	}
	
	public static SensorInfo[] findSensorsByType(String type) {
		if ("acceleration".equals(type)) {
			return new SensorInfo[] { new AccelerationSensorInfo() };
		}
		// Any other type, null included, gives null rather than an empty array.
		return null;
	}

	public static SensorInfo[] findSensors(String type, String contextType) {
		// A null context skips the check; any other value must be one of the three context
		// constants.
		if (contextType != null) {
			if (!contextType.equals(SensorInfo.CONTEXT_AMBIENT) && !contextType.equals(SensorInfo.CONTEXT_DEVICE) && !contextType.equals(SensorInfo.CONTEXT_USER)) {
				throw new IllegalArgumentException("findSensors: invalid contextType '" + contextType + "'");
			}
		}
		return findSensorsByType(type);
	}
}
