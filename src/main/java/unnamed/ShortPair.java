package unnamed;

// Keeps a pair of short values.

public final class ShortPair {

	public short x = 0;

	public short y = 0;

	/**
	 * Leaves both values at zero.
	 */
	public ShortPair() {
	}

	public ShortPair(short ax, short ay) {
		this.x = ax;
		this.y = ay;
	}

}
