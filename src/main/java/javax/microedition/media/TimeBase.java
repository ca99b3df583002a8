package javax.microedition.media;

/**
 * The <code>TimeBase</code> interface represents time bases.
 * 
 */
public interface TimeBase {
/**
 * Retrieves the current time from the time base.
 * @return the current time
 */
	public long getTime();
}
