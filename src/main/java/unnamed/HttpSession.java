package unnamed;

/**
 * The browser's session: pageUrl is the address of the page it shows now (set by BrowserScreen
 * each time a page is shown), and isConnected tells whether the messaging session is online.
 */
public final class HttpSession {
	/** The current page address, or null before the first page. */
	public String pageUrl = null;

	private final GameContext app;

	public HttpSession(GameContext app) {
		this.app = app;
	}

	public final boolean isConnected() {
		return this.app.online;
	}
}
