/*
 * Stores one string per record store name, always in record 1, and opens and closes the store
 * inside each call so no handle stays open. read opens without creating, so a missing name throws
 * a RecordStoreException; exists lets a caller test first.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one value per name, each in a record store of that name.
 */
public final class DataStore {

    public static boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite has no stores, which the loop condition
        // guards.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static byte[] read(String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    public static String read(byte[] data) {
        // Decodes with the default charset, the same one getBytes uses in save.
        return new String(data);
    }

    public static void save(String value, String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            byte[] data = value.getBytes();
            // A new store has no records, so the first save adds one, which gets id 1; later saves
            // overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
