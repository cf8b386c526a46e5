package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The friend groups of an account (AccountStore.folders): sixteen name and count slots held in
 * parallel arrays; empty slots hold "" and 0, a group with a blank name " ". write and read
 * must keep the same order: a name and a count for each slot, then the dirty flag. getNames and
 * getCounts return the live arrays, not copies.
 */
final class RecentItems implements Identifiable {

	public boolean dirty= false;

	private String[] names;

	private int[] counts;

	/** Where save() keeps these slots (ContactStore record 2 of the account's store). */
	private final ContactStore store;

	/** Set when update() took a slot list from the server. */
	boolean updated = false;

	public RecentItems(final ContactStore store) {
		this.store = store;
		this.names= new String[16];
		this.counts= new int[16];
		this.clear();
	}

	public final void clear() {
		for (int i= 0; i < 16; i++) {
			this.names[i]= "";
			this.counts[i]= 0;
		}
		this.dirty= false;
	}

	public final void write(final DataOutputStream dos) throws IOException {
		for (int i= 0; i < 16; i++) {
			Prefs.writeString(this.names[i], dos);
			dos.writeInt(this.counts[i]);
		}
		dos.writeBoolean(this.dirty);
	}

	public final void read(final DataInputStream dis) throws IOException {
		for (int i= 0; i < 16; i++) {
			this.names[i]= Prefs.readString(dis);
			this.counts[i]= dis.readInt();
		}
		this.dirty= dis.readBoolean();
	}

	static String[] getNames(final RecentItems c) {
		return c.names;
	}

	static int[] getCounts(final RecentItems c) {
		return c.counts;
	}

	/** The live names array. */
	public final String[] getNames() {
		return this.names;
	}

	/** The live counts array. */
	public final int[] getCounts() {
		return this.counts;
	}

	/** Keeps the slots the server lists (the caller names them) and empties the others. */
	public final void update(final byte[] slots) {
		for (int i = 0; i < 16; i++) {
			boolean listed = false;
			for (int k = 0; k < slots.length; k++) {
				listed |= slots[k] == i;
			}
			if (!listed) {
				this.names[i] = "";
			}
		}
		this.updated = true;
	}

	/** The friend groups in use besides the default group 0. */
	public final int[] getSlots() {
		int n = 0;
		for (int i = 1; i < 16; i++) {
			if (this.names[i].length() > 0) {
				n++;
			}
		}
		int[] ids = new int[n];
		n = 0;
		for (int i = 1; i < 16; i++) {
			if (this.names[i].length() > 0) {
				ids[n++] = i;
			}
		}
		return ids;
	}

	/** Saves the slots in the account's store. */
	public final void save() {
		this.store.save(2, this);
	}
}
