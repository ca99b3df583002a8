package javax.microedition.rms;

/**
 * The RecordStore as the game opens it, with no checked exception; the game calls the
 * RecordStore methods on it.
 */
public class UncheckedRecordStore extends RecordStore {

	private UncheckedRecordStore(String name, boolean createIfNecessary) throws RecordStoreNotFoundException {
		super(name, createIfNecessary);
	}

	/**
	 * Opens the store; a missing store opened without createIfNecessary gives null, as the game's
	 * callers take no checked exception here.
	 */
	public static UncheckedRecordStore open(String name, boolean createIfNecessary) {
		try {
			return new UncheckedRecordStore(name, createIfNecessary);
		} catch (RecordStoreNotFoundException e) {
			return null;
		}
	}
}
