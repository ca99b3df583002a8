/*
 * Checked base exception for record store failures, with an optional message.
 */
package javax.microedition.rms;

@SuppressWarnings("serial")
public class RecordStoreException extends Exception {
    public RecordStoreException() {
    }

    public RecordStoreException(String msg) {
        super(msg);
    }
}
