package javax.microedition.rms;

/**
 * The message argument is accepted but not kept, so getMessage returns null.
 */
@SuppressWarnings("serial")
public class InvalidRecordException extends RecordStoreException {
    public InvalidRecordException() {
    }
    public InvalidRecordException(String msg) {
    }

}
