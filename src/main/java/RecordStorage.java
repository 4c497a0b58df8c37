/*
 * Keeps each named record store to a single record. writeRecord deletes the store and writes the
 * data as its first record, while readRecord returns record 1, or null on any failure, including a
 * missing store.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStorage {

    public static byte[] readRecord(String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            closeStore(store);
            return null;
        }
    }

    public static void writeRecord(String storeName, byte[] data) {
        // Deleting first means the new record gets id 1, which is the id readRecord reads.
        deleteStore(storeName);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            // Closing here lets a later delete remove the store.
            closeStore(store);
        }
    }

    /**
     * Closes a store that a failed step left open, so that it can be deleted later.
     */
    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
