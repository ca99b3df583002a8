/*
 * Store callbacks after a record is added, changed or deleted, with its id.
 */
package javax.microedition.rms;

public interface RecordListener {
    public void recordAdded(RecordStore recordstore, int record);

    public void recordChanged(RecordStore recordstore, int record);

    public void recordDeleted(RecordStore recordstore, int record);

}
