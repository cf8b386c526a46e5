package unnamed;

import java.util.Vector;

/**
 * One parsed WML deck: its node tree, the parser's lists (images, form fields, event nodes,
 * timers), the page URLs, and the view state the Viewport keeps on it (focused node, focus
 * index, the mttmore switches in document order, loaded image count).
 */
public final class WmlDocument {
	/** Title of the first card that has one. */
	public String title = null;

	/** The last node the parser handled. */
	public TreeNode lastNode = null;

	/** The focused node (link, input, select, mtt item) or null; set by the Viewport. */
	public TreeNode focused = null;

	/** Position of focused among the focusable items, or -1. */
	public int focusIndex = -1;

	/** The CheckNodes (mttmore) in document order; filled by the Viewport. */
	public Vector checkBoxes = new Vector();

	public int loadedImages = 0;

	public boolean changed = false;

	/** The URL as requested: the history and cache key. */
	public String pageUrl = null;

	/** The final URL after redirects, against which relative links are resolved. */
	public String baseUrl = null;

	/** The POST body the page was requested with, or null. */
	public byte[] postData = null;

	public NodeList images = null;

	public NodeList formFields = null;

	public NodeList eventNodes = null;

	public NodeList timerNodes = null;

	private DeckNode root = null;

	public final void setRoot(DeckNode node) {
		root = node;
	}

	public final DeckNode root() {
		return root;
	}

	/**
	 * Code 1 sets the images, 6 the form fields (inputs and selects), 7 the event nodes (cards with
	 * ontimer, onevent elements), 8 the timers.
	 */
	public final void setList(NodeList list, short code) {
		switch (code) {
		case 1:
			images = list;
			break;
		case 6:
			formFields = list;
			break;
		case 7:
			eventNodes = list;
			break;
		case 8:
			timerNodes = list;
			break;
		default:
			break;
		}
	}

	/** Drops the tree and the view state so that the memory can be reclaimed. */
	public final void release() {
		root = null;
		lastNode = null;
		focused = null;
		focusIndex = -1;
		checkBoxes.removeAllElements();
	}
}
