/*
 * Keeps records as private app files reached through the Android context. A constructor reads the
 * header or creates it empty, addRecord writes a new record file and then rewrites the header, and
 * setRecord overwrites one record file. Reads parse the id byte and the length prefix before the
 * data. Ids run from 1 up to the header value, and deleteRecord removes only a record file, so
 * scans skip gaps by checking which files exist. recordCount in memory is refreshed from the
 * header by readHeader before adding or counting, and listeners added with addListener hear of
 * adds, changes and deletes.
 */
package javax.microedition.rms;

import android.content.Context;

import com.solsatra.android.wrapper.ResourceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Each store is one header file whose first byte is the last id given, plus one file per record
 * named fileName + "_" + id holding a one-byte id, a four-byte big-endian length and then the
 * data.
 */
public class RecordStore {
    public static final int FLAG_NONE = 0;
    public static final int FLAG_SET = 1;

    /**
     * Base name shared with RecordEnumerationImpl, which builds record file names from it.
     */
    String fileName = null;

    /**
     * Last id handed out, as read from the header; package-visible so the enumeration can scan ids
     * 1 to this value. It goes stale until readHeader runs again.
     */
    int recordCount = 0;

    /**
     * Scratch value for the id being added or read; getRecord and readRecord overwrite it with the
     * id byte from the file.
     */
    private int recordId = 0;
    /**
     * Length of the last record written or read; getRecord returns it and sets it to 0 on failure.
     */
    private int recordLength = 0;

    /**
     * Notified in registration order; duplicates are allowed, so a listener added twice is called
     * twice.
     */
    private final Vector<RecordListener> listeners = new Vector<RecordListener>();

    /**
     * Opens the default store, creating its header with a count of 0 when it cannot be read.
     */
    private RecordStore() {
        fileName = new String("game2.sav"); // default filename
        try {
            FileInputStream fis = ResourceHelper.getContext().openFileInput(fileName);
            recordCount = (byte) fis.read();
            fis.close();
        }
        catch (Exception e) {
            try {
                // Any exception from the read, not only a missing file, reaches this branch, and
                // MODE_PRIVATE output truncates the header to the single zero byte written next.
                FileOutputStream fos = ResourceHelper.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(0);
                recordCount = 0;
                fos.close();
            }
            catch (Exception e2) {
                if (ResourceHelper.debugMode)
                    android.util.Log.e("RECORDSTORE ERROR:", "openRecordStore FAILED");
            }

            if (ResourceHelper.debugMode)
                android.util.Log.d("Recordstore: ", "File doesnt exist. creating one.");
        }
    }

    /**
     * Decodes four bytes big-endian, e.g. 00 00 01 2C gives 300. At end of stream read() gives -1,
     * stored as 0xFF, so a file with no length bytes decodes to -1, which callers reject as
     * negative.
     */
    private int readInt(FileInputStream in) throws java.io.IOException {
        byte[] bytes = new byte[4];

        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) in.read();

        int n = 0;
        // Masking with 0xFF stops bytes above 0x7F from sign-extending into the higher bits.
        n = (bytes[0] & 0xFF);
        n <<= 8;
        n |= (bytes[1] & 0xFF);
        n <<= 8;
        n |= (bytes[2] & 0xFF);
        n <<= 8;
        n |= (bytes[3] & 0xFF);

        return n;
    }

    /**
     * Opens the named store; with createIfNecessary false a missing header ends in
     * RecordStoreNotFoundException, otherwise an empty header is written.
     */
    protected RecordStore(String recordName, boolean createIfNecessary) throws RecordStoreNotFoundException {
        boolean fileError = false;
        // openFileInput and openFileOutput reject names containing a path separator, so "a/b" is
        // stored as "aSb"; both names then share one file.
        recordName = recordName.replace('/', 'S');
        fileName = new String(recordName);
        try {
            FileInputStream fis = ResourceHelper.getContext().openFileInput(fileName);
            // No byte cast here, so counts 0 to 255 come through unchanged; an empty header gives
            // -1.
            recordCount = fis.read();
            fis.close();
        }
        catch (Exception e) {
            try {
                if (createIfNecessary) {
                    FileOutputStream fos = ResourceHelper.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                    fos.write(0);
                    recordCount = 0;
                    fos.close();
                }
                else {
                    // A flag is used instead of throwing here, since the catch below would swallow
                    // the exception.
                    fileError = true;
                    if (ResourceHelper.debugMode)
                        android.util.Log.e("RECORDSTORE", "RMS doesnt exist and will not be created. try openRecordstore(name,   true   ) to force creation");
                }
            }
            catch (Exception e2) {
                // If creating the header fails, the constructor still completes with recordCount
                // at 0 and no header file.
                if (ResourceHelper.debugMode)
                    android.util.Log.e("RECORDSTORE ERROR:", "openRecordStore FAILED");
            }

            if (ResourceHelper.debugMode)
                android.util.Log.d("Recordstore: ", "File doesnt exist. creating one.");
        }

        if (fileError)
            throw new RecordStoreNotFoundException();
    }

    public static RecordStore openRecordStore(String name, String vendor, String suit) {
        return null;
    }

    //openRecordStore(String,  boolean)
    public static RecordStore openRecordStore(String recordName, boolean createIfNecessary) throws RecordStoreNotFoundException {
        // Each call builds a new RecordStore, so two opens of one name give separate objects with
        // separate listeners and counts over the same files.
        RecordStore rs = null;
        RecordStoreNotFoundException rsnf = null;
        try {
            rs = new RecordStore(recordName, createIfNecessary);
        }
        catch (RecordStoreNotFoundException rsnfe) {
            if (ResourceHelper.debugMode)
                android.util.Log.e("RMS WRAPPER", "RecordStoreNotFoundException Thrown");
            rsnf = new RecordStoreNotFoundException();
        }

        if (null != rsnf) // return the exception to the game
        {
            if (ResourceHelper.debugMode)
                android.util.Log.e("RMS WRAPPER", "RecordStoreNotFoundException Thrown to GAME");
            throw rsnf;
        }
        return rs;
    }

    public static RecordStore openRecordStore(String name, boolean createIfNecessary, int application, boolean disabled) {
        return null;
    }

    //deleteRecordStore(String)
    public static void deleteRecordStore(String recordName) throws RecordStoreException {
        // Opening without creation means a missing store throws RecordStoreNotFoundException out
        // of this method before anything is deleted.
        RecordStore rs = openRecordStore(recordName, false);
        if (rs != null) {
            try {
                // Refreshes the count so ids added through other RecordStore objects for this name
                // are deleted too.
                rs.readHeader();
                // Deletes ids 1 to recordCount; ids already deleted fail file.delete() and are
                // only logged, so gaps do not stop the loop.
                for (int i = 0; i < rs.recordCount; i++)
                    try {
                        rs.deleteRecord(i + 1);
                    }
                    catch (Exception e) {
                        if (ResourceHelper.debugMode)
                            android.util.Log.e("deleteRecordStore", "error deleting record " + i + " - " + e);
                    }
            }
            catch (Exception e) {
                if (ResourceHelper.debugMode)
                    android.util.Log.e("deleteRecordStore", "error deleting recordStore - " + e);
            }
            rs.close();

            try {
                // The header goes last, after the record files, and any failure here surfaces as
                // RecordStoreException.
                File file = ResourceHelper.getContext().getFileStreamPath(rs.fileName);
                if (!file.delete())
                    throw new RecordStoreException("Can't delete file " + rs.fileName);

            }
            catch (Exception e) {
                throw new RecordStoreException("Can't delete file " + rs.fileName);
            }
        }
    }

    //writeRecord(int, byte[], int, int)
    private void writeRecord(int id, byte[] data, int offset, int len) throws java.io.IOException {
        // Writes one record file from len bytes of data starting at offset; MODE_PRIVATE replaces
        // any older file with the same id.
        FileOutputStream fos = null;
        try {
            fos = ResourceHelper.getContext().openFileOutput(fileName + "_" + id, Context.MODE_PRIVATE);
            fos.write(id);

            byte[] length = new byte[4];
            // Also updates the shared recordLength field.
            recordLength = len;

            // Big-endian to match readInt, e.g. len 300 gives bytes 00 00 01 2C.
            length[0] = (byte) (recordLength >> 24);
            length[1] = (byte) (recordLength >> 16);
            length[2] = (byte) (recordLength >> 8);
            length[3] = (byte) recordLength;

            fos.write(length);
            fos.write(data, offset, len);
        }
        catch (Exception e) {
            // Rethrown after the finally closes the stream, so callers see the failure; precise
            // rethrow lets this compile under throws IOException.
            throw e;
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    //listRecordStores()
    public static String[] listRecordStores() {
        return null;
    }

    //readHeader()
    void readHeader() throws java.io.IOException {

        // Package-visible so RecordEnumerationImpl can refresh recordCount before scanning; a
        // missing header passes the open failure to the caller.
        FileInputStream fis = ResourceHelper.getContext().openFileInput(fileName);

        recordCount = fis.read(); // read the record count

        // An empty header file makes read() return -1, which is treated as no records.
        if (recordCount < 0) // sanity check
            recordCount = 0;

        fis.close();
    }

    //getRecord(int, byte[], int)
    public int getRecord(int recordId, byte[] buffer, int offset) {

        // Copies one record into buffer at offset and returns its length; on any failure,
        // including a buffer too small, it returns 0 and arraycopy leaves buffer untouched.
        FileInputStream fis = null;
        try {
            fis = ResourceHelper.getContext().openFileInput(fileName + "_" + recordId);

            this.recordId = (byte) fis.read();
            recordLength = readInt(fis);
            // After the 5-byte prefix, available() is the bytes left, so a length larger than the
            // file, or the -1 from a short prefix, is rejected before allocating.
            if (recordLength < 0 || recordLength > fis.available())
                throw new IOException("Invalid record length");
            byte[] data = new byte[recordLength];

            fis.read(data, 0, recordLength);
            fis.close();

            System.arraycopy(data, 0, buffer, offset, recordLength);
        }
        catch (Exception e) {
            if (ResourceHelper.debugMode)
                android.util.Log.e("RECORDSTORE ERROR:", "getRecord FAILED");
            recordLength = 0;
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }

        return recordLength;
    }

    //addRecord(byte[], int, int)
    public int addRecord(byte[] data, int offset, int numBytes) {
        // Reads the header first so the new id follows ids given through other objects for this
        // name; a missing header returns 0, which is never a valid id.
        try {
            readHeader(); // if the file exists this won't throw an exception.
        }
        catch (Exception e) {
            if (ResourceHelper.debugMode)
                android.util.Log.e("RecordStore ERROR", "the game is trying to do a addRecord on a non existing file!!");
            return 0;
        }

        FileOutputStream fos = null;

        try {
            // The header is opened for output, which truncates it to zero bytes, only after the
            // record file succeeds; the new count is then written.
            recordId = recordCount + 1;
            if (recordId > 0xFF) // ids are kept in one byte in the header and record files
                throw new IOException("Record store full");
            // Example: header 3 gives id 4, written to fileName_4 before the header becomes 4; if
            // this write fails the header still says 3.
            writeRecord(recordId, data, offset, numBytes); // write the record
            fos = ResourceHelper.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            // write(int) keeps only the low byte, so ids above 0xFF are refused above.
            fos.write(recordCount + 1); // write number of records
        }
        catch (Exception e) {
            if (ResourceHelper.debugMode)
                android.util.Log.e("RECORDSTORE ERROR:", "addRecord FAILED");
            // Failures return 0, so callers tell success by a nonzero id.
            return 0;
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }

        // Runs only when both writes succeeded, so the in-memory count matches the file.
        recordCount = recordId; // update the record count in memory
        // Listeners run only on success and after recordCount is updated, so the id they receive
        // is within range.
        for (RecordListener listener : listeners)
            listener.recordAdded(this, recordId);
        return recordId;
    }

    //enumerateRecords(RecordFilter, RecordComparator, boolean)
    public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated) {
        // The enumeration reads recordCount and fileName directly from this object.
        return new RecordEnumerationImpl(this, filter, comparator, keepUpdated);
    }

    //close()
    public void close() {
    }

    public void closeRecordStore() throws RecordStoreException {
        close();
    }

    //deleteRecord(int)
    public void deleteRecord(int recordId) throws RecordStoreException {
        // Only the record file is removed; the header keeps the last id, so addRecord never reuses
        // it and later scans find a gap.
        try {
            File file = ResourceHelper.getContext().getFileStreamPath(fileName + "_" + recordId);
            // delete() returns false for a missing file, so deleting an id twice fails.
            if (!file.delete())
                throw new RecordStoreException("Can't delete file " + fileName + "_" + recordId);

        }
        catch (Exception e) {
            // Turns both the false return above and any exception from the context into one
            // message.
            throw new RecordStoreException("Can't delete file " + fileName + "_" + recordId);
        }
        for (RecordListener listener : listeners)
            listener.recordDeleted(this, recordId);
    }

    //setAuthMode(int, boolean)
    public void setAuthMode(int authMode, boolean writable) {
    }

    //setRecord(int, byte[], int, int)
    public void setRecord(int recordId, byte[] newData, int offset, int numBytes) {
        // Replaces an existing record's file; failures are only logged, never thrown, so callers
        // cannot tell whether the write happened.
        try {
            try {
                readHeader();
                // A header of 0 means no id was ever given, so nothing is written.
                if (recordCount > 0) // if there aren't records yet, can't update one.
                {

                    FileOutputStream fos = null;
                    try {
                        fos = ResourceHelper.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                        // Rewrites the header with its current count; setRecord never changes the
                        // id range.
                        fos.write(recordCount); // record count
                        writeRecord(recordId, newData, offset, numBytes); // add the new record
                        // Listeners hear recordChanged only when writeRecord returned, since its
                        // exception skips this loop.
                        for (RecordListener listener : listeners)
                            listener.recordChanged(this, recordId);
                    }
                    catch (Exception e) {
                        // ignore
                    }
                    finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            }
                            catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                }
                else {
                    if (ResourceHelper.debugMode)
                        android.util.Log.e("RecordStore ERROR", "There are no records on the file. please use AddRecord to add the first record.");
                }
            }
            catch (Exception e) {
                // if the file doesn't exist, this will be thrown.
                if (ResourceHelper.debugMode)
                    android.util.Log.e("RecordStore ERROR", "the game is trying to do a setRecord on a non existing file!!");
            }
        }
        catch (Exception e) {
            if (ResourceHelper.debugMode)
                android.util.Log.e("RECORDSTORE ERROR", "setRecord: writting to a file FAILED");
        }
    }

    //addListener(RecordListener)
    public void addListener(RecordListener listener) {
        listeners.add(listener);
    }

    //getRecordSize(int)
    public int getRecordSize(int recordId) throws RecordStoreNotFoundException {
        // Returns the 4-byte length from the record's prefix; a missing or unreadable file throws
        // RecordStoreNotFoundException.
        int result = 0;
        boolean error = true;
        try {
            FileInputStream fis = ResourceHelper.getContext().openFileInput(fileName + "_" + recordId);
            recordId = (byte) fis.read();
            result = readInt(fis);
            fis.close();
            error = false;
        }
        catch (Exception e) {
            // error is cleared only as the try's last step, so any exception reaching here throws.
            if (error)
                throw new RecordStoreNotFoundException();
        }
        return result;
    }

    //removeListener(RecordListener)
    public void removeListener(RecordListener listener) {
        // Vector.remove drops only the first matching entry, so a listener added twice stays
        // registered once.
        listeners.remove(listener);
    }

    public String getName() {
        return null;
    }

    /**
     * Like getRecord but returns a new array of exactly the record's length, or null on any
     * failure; RecordEnumerationImpl uses it for filters and comparators.
     */
    public byte[] readRecord(int recordId) {
        byte[] data = null;
        FileInputStream fis = null;
        try {
            fis = ResourceHelper.getContext().openFileInput(fileName + "_" + recordId);

            this.recordId = (byte) fis.read();
            recordLength = readInt(fis);
            if (recordLength < 0 || recordLength > fis.available())
                throw new IOException("Invalid record length");
            data = new byte[recordLength];
            fis.read(data, 0, recordLength);
            fis.close();
        }
        catch (Exception e) {
            if (ResourceHelper.debugMode)
                android.util.Log.e("RECORDSTORE ERROR:", "getRecord FAILED");
            data = null;
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }

        return data;
    }

    public byte[] getRecord(int recordId) {
        return readRecord(recordId);
    }

    /**
     * Bytes taken by the header file and the files of records 1 to the record count.
     */
    public int getSize() {
        // Uses recordCount as last loaded, without rereading the header; length() is 0 for deleted
        // ids, so gaps add nothing.
        long size = ResourceHelper.getContext().getFileStreamPath(fileName).length();
        // E.g. a 1-byte header and one 10-byte record give 1 + 5 + 10 = 16.
        for (int id = 1; id <= recordCount; id++)
            size += ResourceHelper.getContext().getFileStreamPath(fileName + "_" + id).length();
        return (int) size;
    }

    public int getSizeHint() {
        return 0;
    }

    //getNumRecords()
    public int getNumRecords() throws RecordStoreIOException {
        // Rereads the header so ids added through other objects for this name are included; an
        // unreadable header becomes RecordStoreIOException.
        try {
            readHeader();
        }
        catch (Exception e) {
            throw new RecordStoreIOException(e.toString());
        }
        // The header holds the last id given, so only the ids whose files remain are counted.
        int remaining = 0;
        // E.g. a header of 5 with fileName_2 deleted gives 4.
        for (int id = 1; id <= recordCount; id++)
            if (ResourceHelper.getContext().getFileStreamPath(fileName + "_" + id).exists())
                remaining++;
        return remaining;
    }

    public int getVersion()
    {
        return 0;
    }

    public int getSizeAvailable() {
        return 0;
    }

    public long getLastModified() {
        return 0;
    }

    public int getNextRecordId() {
        return 0;
    }

}
