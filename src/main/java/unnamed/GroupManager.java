package unnamed;

/**
 * Link and notice helpers for the service queue's events: a link event (kinds 10 and 11) is
 * opened in the browser, and a notice's text is made ready for the history list.
 */
public final class GroupManager
{
	/**
	 * Opens the event's text as a link in the built-in browser. Null or blank text is ignored.
	 */
	public static void openLink(String url)
	{
		if (url == null || url.trim().length() == 0) {
			return;
		}
		BrowserLauncher.launch(url.trim());
	}

	/**
	 * The text shown for a notice (subtype 10) in the history: the text itself, or "" for none.
	 */
	public static String formatNotice(String text)
	{
		if (text == null) {
			return "";
		}
		return text;
	}
}
