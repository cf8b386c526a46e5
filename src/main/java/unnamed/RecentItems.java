package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sixteen name and count slots held in parallel arrays; empty slots hold "" and 0. save and load
 * must keep the same order: a name and a count for each slot, then the dirty flag. getNames and
 * getCounts return the live arrays, not copies.
 */
final class RecentItems implements Identifiable {

	public boolean dirty= false;

	private String[] names;

	private int[] counts;

	public RecentItems(final ContactStore cl) {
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

	public final void save(final DataOutputStream dos) throws IOException {
		for (int i= 0; i < 16; i++) {
			Prefs.writeString(this.names[i], dos);
			dos.writeInt(this.counts[i]);
		}
		dos.writeBoolean(this.dirty);
	}

	public final void load(final DataInputStream dis) throws IOException {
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
}
