package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.solsatra.android.wrapper.MidletTestRunner;
import com.solsatra.android.wrapper.ResourceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The game's saves: a store written as the game writes it, closed, and opened again. */
@RunWith(MidletTestRunner.class)
public class RecordStoreTest {

    @Before
    public void setUp() {
        ResourceHelper.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aStoreWrittenClosedAndReopenedGivesTheRecordsBack() throws Exception {
        // As the game keeps its one record: add it the first time, overwrite it afterwards
        UncheckedRecordStore store = UncheckedRecordStore.open("save/slot", true);
        assertEquals(0, store.getNumRecords());
        assertEquals(1, store.addRecord(new byte[] { 9, 1, 2, 3 }, 1, 3));
        store.closeRecordStore();

        store = UncheckedRecordStore.open("save/slot", true);
        assertEquals(1, store.getNumRecords());
        store.setRecord(1, new byte[] { 4, 5 }, 0, 2);
        store.closeRecordStore();

        RecordStore reopened = RecordStore.openRecordStore("save/slot", false);
        assertEquals(1, reopened.getNumRecords());
        assertArrayEquals(new byte[] { 4, 5 }, reopened.getRecord(1));
        reopened.closeRecordStore();
    }

    @Test
    public void aDeletedRecordIsNoLongerCounted() throws Exception {
        RecordStore store = RecordStore.openRecordStore("counted", true);
        for (int i = 0; i < 3; i++)
            store.addRecord(new byte[] { (byte) i }, 0, 1);
        store.deleteRecord(2);
        assertEquals(2, store.getNumRecords());
        // a deleted id is not given again
        assertEquals(4, store.addRecord(new byte[] { 3 }, 0, 1));
    }

    @Test
    public void aFullStoreRefusesARecordAndKeepsItsOwn() throws Exception {
        RecordStore store = RecordStore.openRecordStore("full", true);
        for (int i = 1; i <= 255; i++)
            store.addRecord(new byte[] { (byte) i }, 0, 1);
        // ids are kept in one byte, so a 256th record is refused
        assertEquals(0, store.addRecord(new byte[] { 0 }, 0, 1));
        assertEquals(255, store.getNumRecords());
        assertArrayEquals(new byte[] { 1 }, store.getRecord(1));

        // reopened, the size counts the header and every record file (id, length, one byte)
        assertEquals(1 + 255 * 6, RecordStore.openRecordStore("full", false).getSize());
    }

    @Test
    public void aMissingStoreOpenedWithoutCreateFails() throws Exception {
        try {
            RecordStore.openRecordStore("never", false);
            fail();
        } catch (RecordStoreNotFoundException expected) {
        }
        assertNull(UncheckedRecordStore.open("never", false));
        // with create it is made, empty
        assertEquals(0, UncheckedRecordStore.open("never", true).getNumRecords());
    }
}
