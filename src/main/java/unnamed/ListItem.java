package unnamed;

import java.util.Vector;

/**
 * A row of a contact tree: a group header (kind 0) with children, a child of a header (kind 1),
 * or a flat entry (kind 2). data is what the row stands for (a contact, a chat, or the header's
 * Integer id).
 */
public final class ListItem {
	public int kind;
	public String text;
	/** A second text; null when not used. */
	public String detail;
	public Object data;
	public final Vector children = new Vector();
	public ListItem parent;
	public boolean expanded;

	private ListItem(int kind, String text, String detail, Object data, ListItem parent) {
		this.kind = kind;
		this.text = text;
		this.detail = detail;
		this.data = data;
		this.parent = parent;
	}

	/** A child row of parent; the caller adds it to parent.children. */
	public static ListItem create(String text, String detail, Object data, ListItem parent) {
		return new ListItem(1, text, detail, data, parent);
	}

	/** A flat row. */
	public static ListItem create(String text, String detail, Object data) {
		return new ListItem(2, text, detail, data, null);
	}

	/** A group header, collapsed. */
	public static ListItem createHeader(String text, String detail, Integer id) {
		return new ListItem(0, text, detail, id, null);
	}
}
