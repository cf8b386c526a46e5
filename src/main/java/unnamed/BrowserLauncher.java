package unnamed;

/**
 * Opens addresses that reach the app as service notices (event types 10 and 11) in the built-in
 * browser. FallbackBackend hands it the GameContext when it is created.
 */
public final class BrowserLauncher {
	static GameContext app;

	private BrowserLauncher() {
	}

	/** Opens url in the built-in browser (event type 11). */
	public static void launch(String url) {
		if (app != null && url != null && url.length() > 0) {
			app.openInBrowser(url);
		}
	}

	/**
	 * A session for a link notice (event type 10): its mode comes from the address's "mode"
	 * parameter (MANUAL, AUTO or SEMIAUTO; MANUAL when absent). null when url is no web address.
	 */
	public static ManualSession createSession(String url) {
		if (app == null || PayloadDecoder.getUrlType(url) != PayloadDecoder.HTTP) {
			return null;
		}
		ManualSession session = new ManualSession();
		session.url = url.trim();
		session.title = session.url;
		String mode = PayloadDecoder.getParameter(session.url, "mode");
		session.mode = mode == null ? "MANUAL" : mode.toUpperCase();
		return session;
	}
}
