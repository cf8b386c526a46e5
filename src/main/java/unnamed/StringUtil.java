package unnamed;

/**
 * String helpers of the WML parser and browser.
 */
public final class StringUtil {
	/** True if both are null, or both are equal ignoring case. */
	public static boolean same(String a, String b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.equalsIgnoreCase(b);
	}

	/** Replaces every run of spaces, tabs and line ends with one space. */
	public static String normalizeText(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		boolean space = false;
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				space = true;
			} else {
				if (space) {
					sb.append(' ');
					space = false;
				}
				sb.append(c);
			}
		}
		if (space) {
			sb.append(' ');
		}
		return sb.toString();
	}
}
