package javax.microedition.e;

import javax.microedition.rms.RecordStoreException;

/**
 * The short name under which the game catches a RecordStoreException.
 */
public class h extends RecordStoreException {

	public h(String message) {
		super(message);
	}
}
