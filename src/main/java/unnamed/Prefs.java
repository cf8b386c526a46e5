package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings kept across runs: values by int key (Config) in one record store, one record per key
 * (the key, then the value's bytes). Values are read once into memory and written through on
 * each put. Also the null-safe string helpers the stored records use.
 */
public final class Prefs {
	private static final String STORE_NAME = "prefs";

	private static RecordStore store;
	/** Integer key to byte[] value. */
	private static Hashtable values;
	/** Integer key to Integer record id. */
	private static Hashtable recordIds;
	/** Integer keys whose write failed, written again by flush. */
	private static Hashtable unsaved = new Hashtable();

	private Prefs() {
	}

	/** Opens the store and reads every value, once; later calls do nothing. */
	private static void load() {
		if (values != null) {
			return;
		}
		values = new Hashtable();
		recordIds = new Hashtable();
		try {
			RecordStore rs = open();
			for (int id = 1; id < rs.getNextRecordID(); id++) {
				byte[] rec;
				try {
					rec = rs.getRecord(id);
				} catch (RecordStoreException e) {
					continue; // deleted record
				}
				if (rec == null || rec.length < 4) {
					continue;
				}
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
				Integer key = new Integer(in.readInt());
				byte[] value = new byte[rec.length - 4];
				System.arraycopy(rec, 4, value, 0, value.length);
				values.put(key, value);
				recordIds.put(key, new Integer(id));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static RecordStore open() throws RecordStoreException {
		if (store == null) {
			store = RecordStore.openRecordStore(STORE_NAME, true);
		}
		return store;
	}

	private static synchronized byte[] get(int key) {
		load();
		return (byte[]) values.get(new Integer(key));
	}

	private static synchronized void put(int key, byte[] value) {
		load();
		Integer k = new Integer(key);
		values.put(k, value);
		if (write(k)) {
			unsaved.remove(k);
		} else {
			unsaved.put(k, k);
		}
	}

	/** Writes the value of one key to its record; false if the store refused. */
	private static boolean write(Integer key) {
		byte[] value = (byte[]) values.get(key);
		byte[] rec = new byte[value.length + 4];
		int k = key.intValue();
		rec[0] = (byte) (k >> 24);
		rec[1] = (byte) (k >> 16);
		rec[2] = (byte) (k >> 8);
		rec[3] = (byte) k;
		System.arraycopy(value, 0, rec, 4, value.length);
		try {
			RecordStore rs = open();
			Integer id = (Integer) recordIds.get(key);
			if (id == null) {
				recordIds.put(key, new Integer(rs.addRecord(rec, 0, rec.length)));
			} else {
				rs.setRecord(id.intValue(), rec, 0, rec.length);
			}
			return true;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Writes again the values whose write failed. */
	public static synchronized void flush() {
		if (values == null) {
			return;
		}
		Enumeration e = unsaved.keys();
		while (e.hasMoreElements()) {
			Integer k = (Integer) e.nextElement();
			if (write(k)) {
				unsaved.remove(k);
			}
		}
	}

	/** Closes the store; the next access opens it again. */
	public static synchronized void close() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			store = null;
		}
	}

	public static boolean getBoolean(int key) {
		byte[] v = get(key);
		return v != null && v.length > 0 && v[0] != 0;
	}

	public static void putBoolean(int key, boolean value) {
		put(key, new byte[] { (byte) (value ? 1 : 0) });
	}

	/** 0 when the key has no value. */
	public static int getInt(int key) {
		return (int) getLong(key);
	}

	public static void putInt(int key, int value) {
		putLong(key, value);
	}

	/** 0 when the key has no value. */
	public static long getLong(int key) {
		byte[] v = get(key);
		if (v == null) {
			return 0L;
		}
		long n = 0L;
		for (int i = 0; i < v.length; i++) {
			n = (n << 8) | (v[i] & 0xFF);
		}
		return n;
	}

	public static void putLong(int key, long value) {
		byte[] v = new byte[8];
		for (int i = 7; i >= 0; i--) {
			v[i] = (byte) value;
			value >>= 8;
		}
		put(key, v);
	}

	/** null when the key has no value. */
	public static byte[] getBytes(int key) {
		byte[] v = get(key);
		if (v == null) {
			return null;
		}
		byte[] copy = new byte[v.length];
		System.arraycopy(v, 0, copy, 0, v.length);
		return copy;
	}

	public static void putBytes(int key, byte[] value) {
		byte[] copy = new byte[value.length];
		System.arraycopy(value, 0, copy, 0, value.length);
		put(key, copy);
	}

	/** null when the key has no value. */
	public static char[] loadChars(int key) {
		byte[] v = get(key);
		if (v == null) {
			return null;
		}
		try {
			return new DataInputStream(new ByteArrayInputStream(v)).readUTF().toCharArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static void saveChars(int key, char[] value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeUTF(new String(value));
			put(key, bytes.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Writes a string that may be null: a presence flag, then the UTF text. */
	public static void writeString(String s, DataOutputStream out) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	/** Reads a string written by writeString; null if it was null. */
	public static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
