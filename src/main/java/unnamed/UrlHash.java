package unnamed;

/**
 * A short key for a URL (for the browser's hit counters): the hex of a 32-bit hash of the URL
 * without its #fragment.
 */
public final class UrlHash {
	public static String encode(String url) {
		int fragmentAt = url.indexOf('#');
		if (fragmentAt >= 0) {
			url = url.substring(0, fragmentAt);
		}
		return Integer.toHexString(url.hashCode());
	}
}
