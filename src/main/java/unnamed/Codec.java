package unnamed;

/**
 * Text helpers for bytes on the wire: UTF-8 bytes of a string, base64 text (the LOG= field of the
 * log upload) and lower-case hex.
 */
public final class Codec {
	private static final char[] BASE64 =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Codec() {
	}

	/** The UTF-8 bytes of s (an empty array for null). */
	public static byte[] toBytes(String s) {
		if (s == null) {
			return new byte[0];
		}
		int n = 0;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			n += c < 0x80 ? 1 : (c < 0x800 ? 2 : 3);
		}
		byte[] out = new byte[n];
		int k = 0;
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c < 0x80) {
				out[k++] = (byte) c;
			} else if (c < 0x800) {
				out[k++] = (byte) (0xC0 | (c >> 6));
				out[k++] = (byte) (0x80 | (c & 0x3F));
			} else {
				out[k++] = (byte) (0xE0 | (c >> 12));
				out[k++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				out[k++] = (byte) (0x80 | (c & 0x3F));
			}
		}
		return out;
	}

	/** Standard base64 with '=' padding. */
	public static String toBase64(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int b0 = data[i] & 0xFF;
			int b1 = i + 1 < data.length ? data[i + 1] & 0xFF : 0;
			int b2 = i + 2 < data.length ? data[i + 2] & 0xFF : 0;
			sb.append(BASE64[b0 >> 2]);
			sb.append(BASE64[((b0 & 3) << 4) | (b1 >> 4)]);
			sb.append(i + 1 < data.length ? BASE64[((b1 & 15) << 2) | (b2 >> 6)] : '=');
			sb.append(i + 2 < data.length ? BASE64[b2 & 63] : '=');
		}
		return sb.toString();
	}

	/** Two lower-case hex digits per byte, in array order. */
	public static String toHex(byte[] data) {
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append(HEX[(data[i] >> 4) & 15]).append(HEX[data[i] & 15]);
		}
		return sb.toString();
	}
}
