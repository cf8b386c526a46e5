package unnamed;

/**
 * Decodes XML/HTML character references in WML text and attribute values: &amp;amp; &amp;lt;
 * &amp;gt; &amp;quot; &amp;apos; &amp;nbsp; (a space), &amp;#N; and &amp;#xH;. Unknown or
 * unterminated references are left as they are.
 */
public final class Entities {
	public static String decode(String s) {
		int amp = s.indexOf('&');
		if (amp < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		while (amp >= 0) {
			sb.append(s.substring(i, amp));
			int semi = s.indexOf(';', amp);
			String c = semi > amp + 1 && semi - amp <= 10 ? lookup(s.substring(amp + 1, semi)) : null;
			if (c != null) {
				sb.append(c);
				i = semi + 1;
			} else {
				sb.append('&');
				i = amp + 1;
			}
			amp = s.indexOf('&', i);
		}
		sb.append(s.substring(i));
		return sb.toString();
	}

	private static String lookup(String name) {
		if (name.equals("amp")) {
			return "&";
		} else if (name.equals("lt")) {
			return "<";
		} else if (name.equals("gt")) {
			return ">";
		} else if (name.equals("quot")) {
			return "\"";
		} else if (name.equals("apos")) {
			return "'";
		} else if (name.equals("nbsp")) {
			return " ";
		} else if (name.charAt(0) == '#' && name.length() > 1) {
			try {
				int code = name.charAt(1) == 'x' || name.charAt(1) == 'X' ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
				return String.valueOf((char) code);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
