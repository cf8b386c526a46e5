package unnamed;

/**
 * A cached WML page: its text, its final URL (after redirects) and the URL it was requested with.
 */
public final class CacheEntry {
	private String content;

	private String url;

	private String effectiveUrl;

	public CacheEntry(String content, String url, String effectiveUrl) {
		this.content = content;
		this.url = url;
		this.effectiveUrl = effectiveUrl;
	}

	public final String getContent() {
		return content;
	}

	public final String getUrl() {
		return url;
	}

	public final String getEffectiveUrl() {
		return effectiveUrl;
	}
}
