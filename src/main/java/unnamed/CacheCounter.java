package unnamed;

/**
 * How many times the browser loaded one URL; key is the URL's UrlHash.
 */
public final class CacheCounter {
	public String key = null;

	public int count = 0;
}
