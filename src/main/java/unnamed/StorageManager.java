package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Closes the storage at exit: writes what Prefs has pending and closes Prefs and the record
 * stores registered here.
 */
public final class StorageManager {
	private static final Vector stores = new Vector();

	private StorageManager() {
	}

	/** A record store to close at exit. */
	public static synchronized void register(RecordStore store) {
		if (!stores.contains(store)) {
			stores.addElement(store);
		}
	}

	public static synchronized void flush() {
		Prefs.flush();
	}

	public static synchronized void close() {
		Prefs.close();
		for (int i = 0; i < stores.size(); i++) {
			try {
				((RecordStore) stores.elementAt(i)).closeRecordStore();
			} catch (RecordStoreException e) {
				// already closed
			}
		}
		stores.removeAllElements();
	}
}
