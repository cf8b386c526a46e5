package unnamed;

/**
 * A page the server offers through a service notice (event types 9 and 10): MANUAL asks the user
 * first (unless the notice opens itself), AUTO and SEMIAUTO open it at once in the built-in
 * browser.
 */
public final class ManualSession implements ActionListener {
	private static final int promptId = NoticeBar.nextId();

	public String mode = "MANUAL";

	String title = "";

	String url = null;

	/** Offers url under title (event type 9); autoOpen opens it without asking. */
	public final void start(String title, String url, boolean autoOpen) {
		this.title = title == null ? "" : title;
		this.url = url;
		runManual(autoOpen);
	}

	/** Opens the page at once when autoOpen is set, otherwise after the user confirms. */
	public final void runManual(boolean autoOpen) {
		GameContext app = BrowserLauncher.app;
		if (app == null || this.url == null) {
			return;
		}
		if (autoOpen) {
			run();
		} else {
			app.showDialog(this.title, UiStrings.getString(0), UiStrings.getString(2), promptId, this);
		}
	}

	/** Opens the page in the built-in browser. */
	public final void run() {
		BrowserLauncher.launch(this.url);
	}

	public final void onLeftSoftKey(Object src) {
		BrowserLauncher.app.dialogs.reset();
		run();
	}

	public final void onRightSoftKey(Object src) {
		BrowserLauncher.app.dialogs.reset();
	}

	public final void onFire(Object src) {
		onLeftSoftKey(src);
	}
}
