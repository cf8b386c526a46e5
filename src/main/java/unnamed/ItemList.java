/*
 * Keeps a Vector of top-level ListItem entries, where kind 0 marks a group that has its own
 * children Vector. Visible rows are the top-level items in order, with each expanded group
 * followed directly by its children. countVisibleItems and itemAt walk that same order, so every
 * index below the count maps to exactly one row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// Base for lists of ListItem entries; group entries may be expanded
// to show their children.

public abstract class ItemList extends CanvasItem {
	protected Vector items = null;

	public ItemList(Image icon, String label) {
		super(icon, label);
		items = new Vector();
	}

	/**
	 * A collapsed group counts as one row; e.g. two items, the first an expanded group with three
	 * children, give 1 + 3 + 1 = 5.
	 */
	public final int countVisibleItems() {
		ListItem item = null;
		int count = 0;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			item = (ListItem) items.elementAt(i);
			count++;
			if (item.kind == 0 && item.expanded) {
				count += item.children.size();
			}
		}
		return count;
	}

	/**
	 * Searches the children of every group, expanded or not, and returns the first match; null
	 * data finds nothing.
	 */
	public final ListItem findItem(Object data) {
		if (data == null)
			return null;
		ListItem item = null;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			item = (ListItem) items.elementAt(i);
			if (data.equals(item.data)) {
				return item;
			}
			if (item.kind == 0) {
				ListItem child = null;
				int childCount = item.children.size();
				for (int j = 0; j < childCount; j++) {
					child = (ListItem) item.children.elementAt(j);
					if (data.equals(child.data)) {
						return child;
					}
				}
			}
		}
		return null;
	}

	/**
	 * A negative index, or one at or past the visible count, returns null.
	 */
	public final ListItem itemAt(int index) {
		int size = items.size();
		int row = 0;
		ListItem item = null;
		for (int i = 0; i < size; i++) {
			item = (ListItem) items.elementAt(i);
			if (row == index) {
				return item;
			}
			row++;
			if (item.kind == 0 && item.expanded) {
				ListItem child = null;
				int childCount = item.children.size();
				for (int j = 0; j < childCount; j++) {
					child = (ListItem) item.children.elementAt(j);
					if (row == index) {
						return child;
					}
					row++;
				}
			}
		}
		return null;
	}

	public final synchronized void clearItems() {
		items.removeAllElements();
	}

}
