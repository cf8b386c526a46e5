package unnamed;

/**
 * URL helpers: UTF-8 encoding, and form encoding of a query value.
 */
public final class UrlEncoder {
	/** The UTF-8 bytes of s. */
	public static byte[] toUtf8(String s) {
		byte[] out = new byte[s.length() * 3];
		int n = 0;
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (c < 0x80) {
				out[n++] = (byte) c;
			} else if (c < 0x800) {
				out[n++] = (byte) (0xC0 | c >> 6);
				out[n++] = (byte) (0x80 | c & 0x3F);
			} else {
				out[n++] = (byte) (0xE0 | c >> 12);
				out[n++] = (byte) (0x80 | c >> 6 & 0x3F);
				out[n++] = (byte) (0x80 | c & 0x3F);
			}
		}
		byte[] r = new byte[n];
		System.arraycopy(out, 0, r, 0, n);
		return r;
	}

	/**
	 * s form-encoded for a URL query (application/x-www-form-urlencoded over UTF-8): letters,
	 * digits and - _ . * stay, a space becomes '+', every other byte %XX.
	 */
	public static String encode(String s) {
		if (s == null) {
			return "";
		}
		byte[] b = toUtf8(s);
		StringBuffer sb = new StringBuffer(b.length * 3);
		for (int i = 0; i < b.length; ++i) {
			int c = b[i] & 0xFF;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*') {
				sb.append((char) c);
			} else if (c == ' ') {
				sb.append('+');
			} else {
				sb.append('%');
				sb.append("0123456789ABCDEF".charAt(c >> 4));
				sb.append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return sb.toString();
	}
}
