/*
 * Decides from a record's bytes whether an enumeration includes it.
 */
package javax.microedition.rms;

public interface RecordFilter {
    public boolean matches(byte[] rec);
}
