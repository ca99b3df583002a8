package javax.microedition.e;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The RecordStore under the short names the game calls. Failures of the store come out as h.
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

	public void a() throws h {
		try {
			closeRecordStore();
		} catch (RecordStoreException e) {
			throw new h(e.getMessage());
		}
	}

	public int e() throws h {
		try {
			return getNumRecords();
		} catch (RecordStoreException e) {
			throw new h(e.getMessage());
		}
	}

	public int a(byte[] data, int offset, int numBytes) throws h {
		return addRecord(data, offset, numBytes);
	}

	public void a(int recordId, byte[] data, int offset, int numBytes) throws h {
		setRecord(recordId, data, offset, numBytes);
	}

	public byte[] c(int recordId) throws h {
		return getRecord(recordId);
	}

	public int f() throws h {
		return getSize();
	}

	public int g() throws h {
		return getSizeAvailable();
	}
}
