package unnamed;

/**
 * The host of a WmlBrowser: the engine has no UI of its own and asks its listener for every
 * outward action. viewId is the id the host gave the engine.
 */
public interface NetworkListener {
	/** A link or form asks for a new page: the host loads it (WmlBrowser.loadPage). */
	void load(int viewId, HttpRequest req);

	/** The address cannot be loaded (unsupported URL kind). */
	void onError(int viewId, short code);

	/** Loading state: '5' rendering, '6' loading, '7' images, '8' done. */
	void onStateChanged(int viewId, char state);

	/** The reply is not a page the engine shows (a download). */
	void onUnsupported(int viewId, HttpRequest req, HttpRequest resp);

	/** An address for the platform: "tel:NUMBER" or a .jar/.jad link. */
	void openUrl(int viewId, String url);

	void repaint();

	/** A text input wants an editor; the host calls WmlBrowser.submitInput with the result. */
	void editText(int viewId, String title, String text, boolean password, String format, int maxLength);

	/** An mtt* tag was chosen: kind is its element type (303 mark ... 309 tel). */
	void showItem(short kind, String a, String b);
}
