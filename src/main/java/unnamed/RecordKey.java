/*
 * Holds a record id, a kind byte and a dirty flag, reached through package-level static accessors.
 * Equality and hashing use only the id, so kind and dirty can change without moving a key in a
 * hash table.
 */
package unnamed;

final class RecordKey {
	private long id = 0;

	private byte kind = 0;

	private boolean dirty = false;

	RecordKey(RecordIndex parent, long id) {
		this(parent, id, (byte) 0, false);
	}

	/**
	 * The parent and updated arguments are ignored, and dirty always starts false.
	 */
	RecordKey(RecordIndex parent, long id, byte kind, boolean updated) {
		this.id = id;
		this.kind = kind;
		this.dirty = false;
	}

	// Keys are equal when their ids match.
	public final boolean equals(Object objectToCompare) {
		if (this.id == ((RecordKey) objectToCompare).id)
			return true;
		return false;
	}

	// Equal keys hash alike, so they can key a Hashtable.
	public final int hashCode() {
		return (int) (this.id ^ (this.id >>> 32));
	}

	static long getId(RecordKey key) {
		return key.id;
	}

	static byte getKind(RecordKey key) {
		return key.kind;
	}

	static boolean isDirty(RecordKey key) {
		return key.dirty;
	}

	static void setId(RecordKey key, long new_id) {
		key.id = new_id;
	}

	static void setKind(RecordKey key, byte new_type) {
		key.kind = new_type;
	}

	static void setDirty(RecordKey key, boolean state) {
		key.dirty = state;
	}

}
