/*
 * RecordStoreException subtype for a store with no room, carrying an optional message.
 */
package javax.microedition.rms;

@SuppressWarnings("serial")
public class RecordStoreFullException extends RecordStoreException {
    public RecordStoreFullException() {
    }

    public RecordStoreFullException(String msg) {
        super(msg);
    }

}
