/*
 * A cache key made of a name and an optional byte array; two keys are equal when their names match
 * and their arrays hold the same bytes. hashCode mixes the name's hash with the bytes, so equal
 * keys hash alike.
 */
package unnamed;

public final class CacheKey {

	private String name= null;

	private byte[] data= null;

	public CacheKey(final String name, final byte[] data) {
		super();
		this.name= name;
		this.data= data;
	}

	public final String getName() {
		return this.name;
	}

	public final int hashCode() {
		final int hash;
		// The name must be set: a null name throws NullPointerException here. For bytes {1, 2},
		// the name hash is XORed with 1 and then with 2<<8.
		int sum= this.name.hashCode();
		if (this.data != null) {
			// each byte is mixed in at one of four byte offsets
			for (int pos= 0; pos < this.data.length; pos++) {
				sum ^= this.data[pos] << (pos % 4 << 3);
			}
			hash= sum;
		} else {
			return sum;
		}
		return hash;
	}

	public final boolean equals(final Object obj) {
		byte[] otherData;
		// A null argument or a null own name throws NullPointerException rather than returning
		// false. An argument that is not a CacheKey fails the cast below.
		if (obj == null || this.name == null) {
			throw new NullPointerException();
		}
		final CacheKey other= (CacheKey)obj;
		if (!this.name.equals(other.name)) {
			return false;
		}
		otherData= other.data;
		// Two keys without arrays are equal by name alone. A key with an array never equals one
		// without.
		if (this.data == null && otherData == null) {
			return true;
		}
		if (this.data == null || otherData == null) {
			return false;
		}
		if (this.data.length != otherData.length) {
			return false;
		}
		int pos= 0;
		for (; pos < this.data.length && pos < otherData.length; pos++) {
			if (this.data[pos] != otherData[pos]) {
				return false;
			}
		}
		return true;
	}
}
