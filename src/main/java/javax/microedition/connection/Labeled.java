/*
 * Adds a text label and an int value to BufferManager.
 */
package javax.microedition.connection;

public interface Labeled extends BufferManager {

	String getLabel();

	int getValue();

}
