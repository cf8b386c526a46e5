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
	 * Counts rows as shown: every top-level item, plus the children of each expanded group (kind
	 * 0). Two groups of 3 children with one expanded gives 2 + 3 = 5.
	 */
	public final int countVisibleItems() {
		ListItem itm = null;
		int count = 0;
		int aa = items.size();
		int bb = count;
		for (int i = (count = 0); i < aa; i++) {
			itm = (ListItem) items.elementAt(i);
			count++;
			if (itm.kind == 0 && itm.expanded) {
				count += itm.children.size();
			}
			bb = count;
		}
		count = bb;
		return count;
	}

	/**
	 * Matches data with equals() against top-level items and against the children of every group,
	 * expanded or not. The first match wins, and null data returns null.
	 */
	public final ListItem findItem(Object data) {
		if (data == null)
			return null;
		ItemList list = this;
		ListItem itm = null;
		int aa = list.items.size();
		int cc = aa;
		for (int i = (aa = 0); i < cc; i++) {
			ItemList list2 = list;
			itm = (ListItem) list2.items.elementAt(i);
			if (data.equals(itm.data)) {
				return itm;
			}
			if (itm.kind == 0) {
				ListItem itm2 = null;
				int bb = (aa = itm.children.size());
				for (int j = (aa = 0); j < bb; j++) {
					itm2 = (ListItem) itm.children.elementAt(j);
					if (data.equals(itm2.data)) {
						return itm2;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Maps a visible row index to its item in the same order countVisibleItems() counts. An index
	 * outside that range returns null.
	 */
	public final ListItem itemAt(int index) {
		int aa = items.size();
		int bb = 0;
		ListItem itm = null;
		for (int i = 0; i < aa; i++) {
			itm = (ListItem) items.elementAt(i);
			if (bb == index) {
				return itm;
			}
			bb++;
			if (itm.kind == 0 && itm.expanded) {
				ListItem itm2 = null;
				int cc = itm.children.size();
				for (int j = 0; j < cc; j++) {
					itm2 = (ListItem) itm.children.elementAt(j);
					if (bb == index) {
						return itm2;
					}
					bb++;
				}
			}
		}
		return null;
	}

	public final synchronized void clearItems() {
		items.removeAllElements();
	}

}
