/*
 * RecordStoreException subtype thrown when an enumeration runs past its first or last record.
 */
package javax.microedition.rms;

@SuppressWarnings("serial")
public class InvalidRecordException extends RecordStoreException {
    public InvalidRecordException() {
    }
    public InvalidRecordException(String msg) {
        super(msg);
    }

}
