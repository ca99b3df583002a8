package javax.microedition.e;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The RecordStore as the game opens it, with no checked exception; the game calls the
 * RecordStore methods on it.
 */
public class f extends RecordStore {

	private f(String name, boolean createIfNecessary) throws RecordStoreNotFoundException {
		super(name, createIfNecessary);
	}

	/**
	 * Opens the store; a missing store opened without createIfNecessary gives null, as the game's
	 * callers take no checked exception here.
	 */
	public static f a(String name, boolean createIfNecessary) {
		try {
			return new f(name, createIfNecessary);
		} catch (RecordStoreNotFoundException e) {
			return null;
		}
	}
}
