package javax.microedition.rms;

import com.solsatra.android.wrapper.ResourceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * keepUpdated is ignored; ids go over 1..recordCount and skip any ids whose files were deleted.
 * With a filter or a comparator, the ids of the matching records are listed, in the comparator's
 * order, when the enumeration is built or rebuilt.
 */
class RecordEnumerationImpl implements RecordEnumeration {
    RecordStore store = null;
    int index = 0;

    /**
     * -1 means not yet counted; the value is computed once and cached until rebuild clears it.
     */
    int cachedCount = -1;
    int currentId = 0;
    RecordFilter filter;
    RecordComparator comparator;
    /** The listed ids; null without filter and comparator. */
    int[] ids;

    // ctor
    public RecordEnumerationImpl(RecordStore rs, RecordFilter f, RecordComparator c, boolean k) {
        store = rs;
        filter = f;
        comparator = c;
        rebuild();
    }

    private void listIds() {
        List<Integer> found = new ArrayList<Integer>();
        try {
            store.readHeader();
            for (int i = 1; i <= store.recordCount; i++) {
                if (isRecordPresent(i) && (filter == null || filter.matches(store.readRecord(i)))) {
                    found.add(i);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (comparator != null) {
            Collections.sort(found, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    return comparator.compare(store.readRecord(a), store.readRecord(b));
                }
            });
        }
        ids = new int[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = found.get(i);
        }
    }

    // private
    private boolean isRecordPresent(int id) {
        File file = ResourceHelper.getContext().getFileStreamPath(store.fileName + "_" + id);
        if (file == null) {
            return false;
        }
        return file.exists();
    }

    // definitions
    public int numRecords() {
        if (ids != null) {
            return ids.length;
        }
        // The store counts only the ids that still have a file, so gaps left by deleteRecord are
        // not counted.
        if (cachedCount < 0) {
            cachedCount = 0;
            try {
                cachedCount = store.getNumRecords();
            }
            catch (Exception e) {
                e.printStackTrace();
                cachedCount = 0;
            }
        }
        return cachedCount;
    }

    public void setKeepUpdated(boolean state) { }

    public byte[] nextRecord() throws InvalidRecordException {
        int id = nextRecordId();
        return store.readRecord(id);
    }

    public int nextRecordId() throws InvalidRecordException {
        if (ids != null) {
            if (index >= ids.length) {
                throw new InvalidRecordException("index: " + index);
            }
            currentId = ids[index++];
            return currentId;
        }
        // Moves to the next existing id after currentId; past store.recordCount it throws with the
        // id it stopped at.
        int id = currentId + 1;
        if (id <= store.recordCount && isRecordPresent(id)) {
            index++;
            currentId = id;
            return id;
        }
        else { // search forwards
            while (id <= store.recordCount && !isRecordPresent(id)) {
                id++;
            }

            if (id <= store.recordCount) {
                index++;
                currentId = id;
                return id;
            }
            else {
                throw new InvalidRecordException("id: " + id);
            }
        }
    }

    public byte[] previousRecord() throws InvalidRecordException {
        int id = previousRecordId();
        return store.readRecord(id);
    }

    public int previousRecordId() throws InvalidRecordException {
        if (ids != null) {
            if (index < 2) {
                throw new InvalidRecordException("index: " + index);
            }
            index--;
            currentId = ids[index - 1];
            return currentId;
        }
        // Moves to the nearest existing id below currentId; ids below 1 throw.
        int id = currentId - 1;
        if (id > 0 && isRecordPresent(id)) {
            index--;
            currentId = id;
            return id;
        }
        else { // search backwards
            while (id > 0 && !isRecordPresent(id)) {
                id--;
            }

            if (id >= 1) {
                index--;
                currentId = id;
                return id;
            }
            else {
                throw new InvalidRecordException("id: " + id);
            }
        }
    }

    public boolean hasNextElement() {
        // Compares steps taken against the cached count, not against currentId.
        return index < numRecords();
    }

    public boolean hasPreviousElement() {
        return index > 1;
    }

    /**
     * Clears index and currentId, so next starts again from the first record.
     */
    public void reset() {
        index = 0;
        currentId = 0;
    }

    public void rebuild() {
        cachedCount = -1;
        if (filter != null || comparator != null) {
            listIds();
        }
        reset();
    }

    public boolean isKeptUpdated() {
        return false;
    }

    public void destroy() {
    }
}
