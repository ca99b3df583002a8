/*
 * One data type of a sensor, to which listeners attach conditions tested on its readings.
 */
package javax.microedition.motion;

public interface SensorChannel {
	void addListener(ConditionListener N1, Condition N2);
	void close();
	Condition[] getConditions(ConditionListener N1);
	DataType getInfo();
	String getName();
	void removeCondition(ConditionListener N1, Condition N2);
	void removeListener(ConditionListener N1);
}
