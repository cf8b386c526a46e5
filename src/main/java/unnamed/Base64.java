package unnamed;

/**
 * Big-endian byte packing helpers for the binary headers and frames. putLong writes the low 32 bits
 * only (4 bytes), as PacketHeader's 40-byte layout needs.
 */
public final class Base64 {
	private Base64() {
	}

	/** Writes the low 32 bits of value at off, big-endian. */
	public static void putLong(byte[] b, int off, long value) {
		b[off] = (byte) (value >> 24);
		b[off + 1] = (byte) (value >> 16);
		b[off + 2] = (byte) (value >> 8);
		b[off + 3] = (byte) value;
	}

	public static void putShort(byte[] b, int off, short value) {
		b[off] = (byte) (value >> 8);
		b[off + 1] = (byte) value;
	}

	/** Copies len bytes of src to b at off. */
	public static void putBytes(byte[] b, int off, byte[] src, int len) {
		System.arraycopy(src, 0, b, off, len);
	}

	public static short readShort(byte[] b, int off) {
		return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
	}

	public static int readInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8)
				| (b[off + 3] & 0xFF);
	}

	public static long readUnsignedInt(byte[] b, int off) {
		return readInt(b, off) & 0xFFFFFFFFL;
	}

	/** The dotted IPv4 address of an address held in the low 32 bits (first octet highest). */
	public static String toHostAddress(long ip) {
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}
}
