package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * A record store of numbered records (RMS) holding Identifiable records or raw bytes. The app keeps
 * one for the saved accounts and settings ("im") and one per account ("im" + uin) for its chat
 * groups and friend-group names. encodeKey/decodeKey turn a stored password into bytes and back,
 * mixed with the store key AccountStore was built with.
 */
public final class ContactStore {
	private static byte[] key = { 0x5A };

	private final String name;

	public ContactStore(String name) {
		this.name = name;
	}

	/** Sets the key the stored passwords are mixed with. */
	static void setKey(String value) {
		if (value != null && value.length() > 0) {
			key = Codec.toBytes(value);
		}
	}

	public static byte[] encodeKey(String text) {
		if (text == null) {
			return null;
		}
		byte[] b = Codec.toBytes(text);
		for (int i = 0; i < b.length; i++) {
			b[i] ^= key[i % key.length];
		}
		return b;
	}

	public static String decodeKey(byte[] data) {
		byte[] b = new byte[data.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		try {
			return new String(b, "UTF-8");
		} catch (Exception e) {
			return new String(b);
		}
	}

	/** The bytes of record id, or null when absent or empty. */
	public final synchronized byte[] get(int id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(this.name, true);
			if (id < rs.getNextRecordID()) {
				byte[] b = rs.getRecord(id);
				return b != null && b.length > 0 ? b : null;
			}
		} catch (Exception e) {
			// a missing or deleted record reads as absent
		} finally {
			close(rs);
		}
		return null;
	}

	/** Stores the bytes as record id (null clears it). */
	public final synchronized void put(int id, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(this.name, true);
			while (rs.getNextRecordID() <= id) {
				rs.addRecord(new byte[0], 0, 0);
			}
			byte[] b = data == null ? new byte[0] : data;
			rs.setRecord(id, b, 0, b.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}

	/** Reads record id into rec; false (rec cleared) when absent or unreadable. */
	public final boolean load(int id, Identifiable rec) {
		byte[] b = get(id);
		if (b != null) {
			try {
				rec.read(new DataInputStream(new ByteArrayInputStream(b)));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		rec.clear();
		return false;
	}

	public final void save(int id, Identifiable rec) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			rec.write(new DataOutputStream(bout));
			put(id, bout.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				// already closed
			}
		}
	}
}
