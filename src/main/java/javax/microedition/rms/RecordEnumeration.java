/*
 * Cursor over a record store's records: next and previous calls return an id or its bytes, the
 * has-element checks guard them, and reset or rebuild start the walk again.
 */
package javax.microedition.rms;

public interface RecordEnumeration {

    public int numRecords();

    public void setKeepUpdated(boolean keepUpdated);

    public byte[] nextRecord() throws InvalidRecordException;

    public int nextRecordId() throws InvalidRecordException;

    public byte[] previousRecord() throws InvalidRecordException;

    public int previousRecordId() throws InvalidRecordException;

    public boolean hasNextElement();

    public boolean hasPreviousElement();

    public void reset();

    public void rebuild();

    public boolean isKeptUpdated();

    public void destroy();

}
