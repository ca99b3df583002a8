/*
 * Thrown when opening a missing store without creation, or sizing an unreadable record.
 */
package javax.microedition.rms;

@SuppressWarnings("serial")
public class RecordStoreNotFoundException extends RecordStoreException {
    public RecordStoreNotFoundException() {
    }

    public RecordStoreNotFoundException(String msg) {
        super(msg);
    }

}
