package unnamed;

/**
 * The front end of the SMS composer: the menus and lists open SmsComposer through here, and the
 * server's answer to an SMS it was asked to send comes back through onRemoteUpdate. One composer
 * serves every SMS, so its segment poller is scheduled once.
 */
public final class MessageRouter {

	private final GameContext app;
	private final SmsComposer composer;

	public MessageRouter(GameContext app) {
		this.app = app;
		this.composer = new SmsComposer(app);
	}

	/**
	 * Opens the composer. mode 0 edits a new SMS, mode 1 shows a received one with a re-edit
	 * command. sendType 100 goes to a friend's bound mobile, 101 to a typed number, 102 adds the
	 * signature suffix, 103 forwards a text of at most 70 characters. The server sends it.
	 */
	public final void route(int mode, MessageList entry, int sendType, String prefill) {
		this.composer.init(mode, entry, sendType, prefill);
		this.composer.showForm();
	}

	/** As route; with autoSend false the phone itself sends the SMS (DelayedSender). */
	public final void compose(GameContext app, int mode, MessageList entry, int sendType, String prefill,
			boolean autoSend) {
		this.composer.initWithAuto(mode, entry, sendType, prefill, autoSend);
		this.composer.showForm();
	}

	/**
	 * An SMS to the given number, starting with text, sent from the phone with the signature
	 * suffix (the browser's SMS tags).
	 */
	public final void composeTo(String number, String text) {
		this.composer.initWithNumber(0, null, 102, text == null ? "" : text, false, number == null ? "" : number);
		this.composer.showForm();
	}

	/** A new SMS to the friend's bound mobile. */
	public final void route(MessageList friend) {
		route(0, friend, 100, "");
	}

	/**
	 * Sends text to number from the phone without a form (the help action of the server's SMS
	 * notice); the result is shown as the composer shows a device send's.
	 */
	public final void route(String number, String text) {
		new DelayedSender(this.composer).send(number, text, 0);
	}

	/** A new SMS to a typed number, starting with text. */
	public final void openEntry(String text, boolean autoSend) {
		compose(this.app, 0, null, 101, text == null ? "" : text, autoSend);
	}

	/** A new SMS to a typed number. */
	public final void showList() {
		route(0, null, 101, "");
	}

	/**
	 * The server's answer to an SMS it was asked to send: status 0 sent, 1 and 7 failed, 8 a notice;
	 * mode carries the result's flags, msg its text. The other fields are not used.
	 */
	public final void onRemoteUpdate(byte taskType, long urlNum, byte request, String msg, byte taskCode,
			byte initialBoxState, String urlStr, long timestamp, byte mode, byte status) {
		this.composer.showResult(status, mode, msg);
	}
}
