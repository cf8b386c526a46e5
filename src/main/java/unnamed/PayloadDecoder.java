package unnamed;

import java.util.Vector;

/**
 * Address helpers of the HTTP layer and the browser: the kind of an address, resolving a relative
 * address against a base, the host part, and form-value escaping.
 */
public final class PayloadDecoder {
	/** Kinds returned by getUrlType. */
	public static final short EMPTY = 0, HTTP = 1, CALL = 2, WTAI = 3, OTHER = 4, RELATIVE = 5;

	private static final String CALL_PREFIX = "wtai://wp/mc;";

	private PayloadDecoder() {
	}

	/**
	 * 0 empty, 1 http:// or https://, 2 a wtai phone call (wtai://wp/mc;NUMBER), 3 another wtai
	 * address, 4 another scheme (tel:, mailto:, ...), 5 a relative address.
	 */
	public static short getUrlType(String url) {
		if (url == null || url.trim().length() == 0) {
			return EMPTY;
		}
		String u = url.trim().toLowerCase();
		if (u.startsWith("http://") || u.startsWith("https://")) {
			return HTTP;
		}
		if (u.startsWith(CALL_PREFIX)) {
			return CALL;
		}
		if (u.startsWith("wtai:")) {
			return WTAI;
		}
		for (int i = 0; i < u.length(); i++) {
			char c = u.charAt(i);
			if (c == ':') {
				return i > 0 ? OTHER : RELATIVE;
			}
			if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.')) {
				break;
			}
		}
		return RELATIVE;
	}

	/**
	 * Makes a relative address (kind 5) absolute against base; any other kind is returned as it
	 * is. "../" and "./" segments are folded.
	 */
	public static String resolve(String href, short type, String base) {
		if (type != RELATIVE || base == null) {
			return href;
		}
		href = href.trim();
		int hashAt = base.indexOf('#');
		if (hashAt >= 0) {
			base = base.substring(0, hashAt);
		}
		int schemeEnd = base.indexOf("://");
		int hostEnd = schemeEnd < 0 ? -1 : base.indexOf('/', schemeEnd + 3);
		int queryAt = base.indexOf('?');
		if (queryAt >= 0 && (hostEnd < 0 || queryAt < hostEnd)) {
			hostEnd = -1;
		}
		String root = hostEnd < 0 ? (queryAt >= 0 ? base.substring(0, queryAt) : base) : base.substring(0, hostEnd);
		if (href.startsWith("//")) {
			return (schemeEnd < 0 ? "http:" : base.substring(0, schemeEnd + 1)) + href;
		}
		if (href.length() == 0 || href.startsWith("#")) {
			return base;
		}
		String path = hostEnd < 0 ? "/" : base.substring(hostEnd, queryAt > hostEnd ? queryAt : base.length());
		if (href.startsWith("?")) {
			return root + path + href;
		}
		if (!href.startsWith("/")) {
			href = path.substring(0, path.lastIndexOf('/') + 1) + href;
		}
		return root + normalize(href);
	}

	/** Folds "./" and "../" segments of an absolute path (the query is left alone). */
	private static String normalize(String path) {
		int q = path.indexOf('?');
		String query = q >= 0 ? path.substring(q) : "";
		String p = q >= 0 ? path.substring(0, q) : path;
		Vector segs = new Vector();
		int start = 1;
		while (start <= p.length()) {
			int end = p.indexOf('/', start);
			if (end < 0) {
				end = p.length();
			}
			String seg = p.substring(start, end);
			boolean last = end == p.length();
			if (seg.equals("..")) {
				if (segs.size() > 0) {
					segs.removeElementAt(segs.size() - 1);
				}
				if (last) {
					segs.addElement("");
				}
			} else if (seg.equals(".")) {
				if (last) {
					segs.addElement("");
				}
			} else {
				segs.addElement(seg);
			}
			start = end + 1;
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < segs.size(); i++) {
			out.append('/').append((String) segs.elementAt(i));
		}
		if (out.length() == 0) {
			out.append('/');
		}
		return out.toString() + query;
	}

	/** The host name of an absolute address, without port or user part; "" when there is none. */
	public static String getHost(String url) {
		if (url == null) {
			return "";
		}
		int s = url.indexOf("://");
		s = s < 0 ? 0 : s + 3;
		int e = s;
		while (e < url.length() && "/?#".indexOf(url.charAt(e)) < 0) {
			e++;
		}
		String host = url.substring(s, e);
		int at = host.lastIndexOf('@');
		if (at >= 0) {
			host = host.substring(at + 1);
		}
		int colon = host.indexOf(':');
		if (colon >= 0) {
			host = host.substring(0, colon);
		}
		return host.toLowerCase();
	}

	/** The decoded value of parameter name in the query of url; null when it is absent. */
	public static String getParameter(String url, String name) {
		int q = url == null ? -1 : url.indexOf('?');
		while (q >= 0) {
			int start = q + 1;
			int end = url.indexOf('&', start);
			if (url.startsWith(name + "=", start)) {
				return unescape(url.substring(start + name.length() + 1, end < 0 ? url.length() : end));
			}
			q = end;
		}
		return null;
	}

	/** Undoes escape: '+' becomes a space, %XX sequences are read as UTF-8 bytes. */
	public static String unescape(String value) {
		byte[] b = new byte[value.length()];
		int n = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '+') {
				b[n++] = ' ';
			} else if (c == '%' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
				b[n++] = (byte) Integer.parseInt(value.substring(i + 1, i + 3), 16);
				i += 2;
			} else if (c < 0x80) {
				b[n++] = (byte) c;
			} else {
				byte[] u = Codec.toBytes(String.valueOf(c));
				byte[] grown = new byte[b.length + u.length];
				System.arraycopy(b, 0, grown, 0, n);
				System.arraycopy(u, 0, grown, n, u.length);
				b = grown;
				n += u.length;
			}
		}
		byte[] out = new byte[n];
		System.arraycopy(b, 0, out, 0, n);
		return PacketCodec.decodeUtf8(out);
	}

	private static boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	/**
	 * Form-encodes a value: letters, digits and -_.!~*'() stay, a space becomes '+', every other
	 * byte of its UTF-8 form (or of the platform encoding when utf8 is false) becomes %XX.
	 */
	public static String escape(String value, boolean utf8) {
		if (value == null) {
			return null;
		}
		byte[] b = utf8 ? Codec.toBytes(value) : value.getBytes();
		StringBuffer sb = new StringBuffer(b.length + 8);
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-_.!~*'()".indexOf(c) >= 0) {
				sb.append((char) c);
			} else if (c == ' ') {
				sb.append('+');
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return sb.toString();
	}
}
