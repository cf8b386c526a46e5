package unnamed;

/**
 * A cached WML page: its text, its final URL (after redirects) and the URL it was requested with.
 */
public final class CacheEntry {
	private String content;

	private String url;

	private String requestedUrl;

	public CacheEntry(String content, String url, String requestedUrl) {
		this.content = content;
		this.url = url;
		this.requestedUrl = requestedUrl;
	}

	public final String getContent() {
		return content;
	}

	public final String getUrl() {
		return url;
	}

	public final String getRequestedUrl() {
		return requestedUrl;
	}
}
