package unnamed;

/**
 * What the browser tells its host about a page or a focused link: URL, title and base URL.
 */
public final class PageInfo {
	public String url = null;

	public String title = null;

	public String baseUrl = null;
}
