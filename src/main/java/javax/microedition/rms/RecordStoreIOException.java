/*
 * Thrown by getNumRecords when reading the header fails, with the cause's text.
 */
package javax.microedition.rms;

@SuppressWarnings("serial")
public class RecordStoreIOException extends RecordStoreException {

    public RecordStoreIOException() {
    }
    public RecordStoreIOException(String msg) {
        super(msg);
    }

}
