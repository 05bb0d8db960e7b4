package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * A named record store: whether it exists, and records read and written by number.
 */
public final class SaveStorage {
    private final String name;

    public SaveStorage(String name) {
        this.name = name;
    }

    public boolean exists() {
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                if (stores[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The record's bytes, or null when the store or the record is missing. */
    public byte[] read(int record) {
        if (!exists()) {
            return null;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(record);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /** Writes the record, adding empty records before it as needed. */
    public boolean write(int record, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            while (store.getNextRecordID() <= record) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(record, data, 0, data.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                // Already closed.
            }
        }
    }
}
