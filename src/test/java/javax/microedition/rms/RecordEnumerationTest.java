package javax.microedition.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.solsatra.android.wrapper.MidletTestRunner;
import com.solsatra.android.wrapper.ResourceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Record enumerations filter and sort the records of a store. */
@RunWith(MidletTestRunner.class)
public class RecordEnumerationTest {

    @Before
    public void setContext() {
        ResourceHelper.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void enumerationFiltersAndSorts() throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("scores", true);
        for (int score : new int[] { 30, 5, 70, 12, 50 }) {
            store.addRecord(new byte[] { (byte) score }, 0, 1);
        }
        store.deleteRecord(3); // 70

        RecordFilter atLeastTen = rec -> rec[0] >= 10;
        RecordComparator highestFirst = (a, b) -> a[0] > b[0] ? RecordComparator.PRECEDING
                : a[0] < b[0] ? RecordComparator.FOLLOWING : RecordComparator.EQUIVALENT;
        RecordEnumeration e = store.enumerateRecords(atLeastTen, highestFirst, false);

        assertEquals(3, e.numRecords());
        assertEquals(50, e.nextRecord()[0]);
        assertEquals(30, e.nextRecord()[0]);
        assertEquals(4, e.nextRecordId());
        assertFalse(e.hasNextElement());
        try {
            e.nextRecordId();
            fail();
        } catch (InvalidRecordException expected) {
        }
        assertEquals(1, e.previousRecordId());

        // rebuild lists the records as they are now; a listener hears the add
        int[] added = new int[1];
        store.addListener(new RecordListener() {
            public void recordAdded(RecordStore rs, int id) { added[0] = id; }
            public void recordChanged(RecordStore rs, int id) { }
            public void recordDeleted(RecordStore rs, int id) { }
        });
        store.addRecord(new byte[] { 99 }, 0, 1);
        assertEquals(6, added[0]);
        e.rebuild();
        assertEquals(4, e.numRecords());
        assertEquals(99, e.nextRecord()[0]);
    }

    @Test
    public void storeErrorsSayWhatFailed() throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("few", true);
        try {
            store.deleteRecord(7);
            fail();
        } catch (RecordStoreException expected) {
            assertEquals("Can't delete file few_7", expected.getMessage());
        }
        assertNull(store.getRecord(7));
    }
}
