/*
 * Describes one kind of value a sensor reports, matched by its name.
 */
package javax.microedition.motion;

public interface DataType {
	int FLAG_1 =  1;
	int FLAG_2 =  2;
	int FLAG_4 =  4;

	float getScale();
	int getDimensions();
	MeasurementRange[] getRanges();
	String getName();
	int getKind();
	MeasurementUnit getUnit();
}
