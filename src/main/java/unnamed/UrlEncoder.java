package unnamed;

/**
 * URL helper: form encoding of a query value.
 */
public final class UrlEncoder {
	/**
	 * s form-encoded for a URL query (application/x-www-form-urlencoded over UTF-8): letters,
	 * digits and - _ . * stay, a space becomes '+', every other byte %XX.
	 */
	public static String encode(String s) {
		if (s == null) {
			return "";
		}
		byte[] b = Codec.toBytes(s);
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
