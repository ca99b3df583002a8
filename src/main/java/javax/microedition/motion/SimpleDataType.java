/*
 * A data type known only by its name, with one dimension and no ranges.
 */
package javax.microedition.motion;

public class SimpleDataType implements DataType {
	private String name;
	public SimpleDataType(String name) {
		this.name = name;
	}
	/**
	 * Makes a new instance each time, so two types with the same name are distinct objects;
	 * compare names.
	 */
	public static DataType create (String name) {
		return new SimpleDataType(name);
	}

	public float getScale() { return 0; }
	public int getDimensions() { return 1; }
	public MeasurementRange[] getRanges() { return null; }
	public String getName() { return name; }
	public int getKind() { return 0; }
	public MeasurementUnit getUnit() { return new MeasurementUnit(); }
}
