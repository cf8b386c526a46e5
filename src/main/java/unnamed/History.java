package unnamed;

import java.util.Vector;

/**
 * The browser's back/forward list. back(), forward() and current() only look; the position moves
 * with commitBack()/commitForward() once the page they returned has loaded. push() adds a new page
 * after the current one and drops the pages that were ahead of it.
 */
public final class History {
	private Vector entries = new Vector();

	private int index = -1;

	public final void push(HistoryEntry e) {
		while (entries.size() > index + 1) {
			entries.removeElementAt(entries.size() - 1);
		}
		entries.addElement(e);
		index = entries.size() - 1;
	}

	public final HistoryEntry current() {
		return index >= 0 ? (HistoryEntry) entries.elementAt(index) : null;
	}

	public final HistoryEntry back() {
		return index > 0 ? (HistoryEntry) entries.elementAt(index - 1) : null;
	}

	public final HistoryEntry forward() {
		return index + 1 < entries.size() ? (HistoryEntry) entries.elementAt(index + 1) : null;
	}

	public final void commitBack() {
		if (index > 0) {
			--index;
		}
	}

	public final void commitForward() {
		if (index + 1 < entries.size()) {
			++index;
		}
	}

	public final boolean canGoBack() {
		return index > 0;
	}

	public final boolean canGoForward() {
		return index + 1 < entries.size();
	}

	/** Saves the scroll position on the current entry if it is the page at url. */
	public final void savePosition(String url, byte[] body, ShortPair scroll) {
		HistoryEntry e = find(url);
		if (e != null && scroll != null) {
			e.scroll = new ShortPair(scroll.x, scroll.y);
		}
	}

	/** Saves the focus index and the mttmore states on the current entry if it is the page at url. */
	public final void saveFormState(String url, byte[] body, int focusIndex, Vector checks) {
		HistoryEntry e = find(url);
		if (e != null) {
			e.focusIndex = focusIndex;
			e.checkStates = checks;
		}
	}

	private HistoryEntry find(String url) {
		HistoryEntry e = current();
		return e != null && e.url != null && e.url.equals(url) ? e : null;
	}
}
