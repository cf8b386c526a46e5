/*
 * Holds ContactItem entries in a Vector with a dirty flag and serializes them. write emits an int
 * count, then for each contact its id, group id, status byte, name via Prefs.writeString, flags
 * short, modified long and marked boolean, and finally the dirty flag. read expects exactly that
 * field order and those types, so the two methods must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// Serializable list of ContactItem entries with a dirty flag.

final class EntryStore implements Identifiable {
	private Vector entries = null;

	private boolean dirty = false;

	/**
	 * The parent argument is not kept.
	 */
	EntryStore(ContactStore parent) {
		entries = new Vector();
	}

	public final void clear() {
		entries.removeAllElements();
		dirty = false;
	}

	public final void write(DataOutputStream out) throws IOException {
		ContactItem contact = null;
		out.writeInt(entries.size());
		for (int i = 0; i < entries.size();) {
			contact = (ContactItem) entries.elementAt(i);
			out.writeLong(contact.getId());
			out.writeLong(contact.getGroupId());
			out.writeByte(contact.getStatus());
			Prefs.writeString(contact.getName(), out);
			out.writeShort(contact.getFlags());
			out.writeLong(contact.getModified());
			out.writeBoolean(contact.marked);
			i++;
		}
		out.writeBoolean(dirty);
	}

	/**
	 * Clears the list first, so reading replaces the contents rather than appending; a stream that
	 * ends early throws, and the entries read before that point stay in the list.
	 */
	public final void read(DataInputStream in) throws IOException {
		entries.removeAllElements();
		int count = in.readInt();
		ContactItem contact = null;
		for (int i = 0; i < count;) {
			contact = new ContactItem(in.readLong());
			contact.setGroupId(in.readLong());
			contact.setStatus(in.readByte());
			contact.setName(Prefs.readString(in));
			contact.setFlags(in.readShort());
			contact.setModified(in.readLong());
			contact.marked = in.readBoolean();
			entries.addElement(contact);
			i++;
		}
		dirty = in.readBoolean();
	}

	static Vector getEntries(EntryStore store) {
		return store.entries;
	}

	static boolean isDirty(EntryStore store) {
		return store.dirty;
	}

	static void setDirty(EntryStore store, boolean state) {
		store.dirty = state;
	}

}
