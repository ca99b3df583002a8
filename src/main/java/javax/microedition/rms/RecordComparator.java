/*
 * Orders two records' bytes for sorted enumerations, using the three result constants.
 */
package javax.microedition.rms;

public interface RecordComparator {
    public final static int EQUIVALENT = 0;
    public final static int FOLLOWING = 1;
    public final static int PRECEDING = -1;

    public int compare(byte[] rec1, byte[] rec2);

}
