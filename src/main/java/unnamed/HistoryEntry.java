package unnamed;

import java.util.Vector;

/**
 * One page of the browser history: the URL and POST body it was requested with, and the scroll
 * position, focus index and mttmore states saved when the user left it.
 */
public final class HistoryEntry {
	public String url;

	public byte[] body;

	public ShortPair scroll = new ShortPair();

	public int focusIndex = -1;

	/** Integer 1/0 per mttmore switch of the page, or null. */
	public Vector checkStates = null;

	public HistoryEntry(String url, byte[] body) {
		this.url = url;
		this.body = body;
	}
}
