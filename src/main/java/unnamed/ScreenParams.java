package unnamed;

import java.util.Vector;

/**
 * A screen that hosts CanvasItem pages as tabs, one of them selected. The pages draw in the
 * content area: the screen less the 48 px header and the 24 px bottom bar.
 */
public abstract class ScreenParams extends CanvasScreen {
	private final Vector tabs = new Vector();
	private int current = -1;

	public ScreenParams(GameCanvas display) {
		super(display);
	}

	/** Appends a page. */
	public final void addTab(CanvasItem item) {
		bindItem(item, tabs.size());
	}

	/**
	 * Puts a page at the index (clamped to the tab count), moving it if it is already here. The
	 * selection stays on the page it was on; selectTab enters a page.
	 */
	public final void bindItem(CanvasItem item, int index) {
		CanvasItem selected = currentItem();
		tabs.removeElement(item);
		if (index < 0) {
			index = 0;
		} else if (index > tabs.size()) {
			index = tabs.size();
		}
		tabs.insertElementAt(item, index);
		item.setParent(this);
		current = selected == null ? -1 : tabs.indexOf(selected);
	}

	/** Removes a page. If it was selected, it is exited and no page is selected. */
	public final void removeTab(CanvasItem item) {
		int index = tabs.indexOf(item);
		if (index < 0) {
			return;
		}
		tabs.removeElementAt(index);
		if (index == current) {
			current = -1;
			item.exit();
		} else if (index < current) {
			current--;
		}
	}

	/** Selects the page if it is one of the tabs. */
	public final void selectTab(CanvasItem item) {
		int index = tabs.indexOf(item);
		if (index >= 0) {
			handleNavigation(index);
		}
	}

	/**
	 * Selects the tab at the index, wrapping past either end. The old page is exited and the new
	 * one entered. Returns false when there are no tabs.
	 */
	public boolean handleNavigation(int index) {
		int count = tabs.size();
		if (count == 0) {
			return false;
		}
		index = ((index % count) + count) % count;
		if (index != current) {
			CanvasItem old = currentItem();
			current = index;
			if (old != null) {
				old.exit();
			}
			currentItem().enter();
		}
		return true;
	}

	public final void moveLeft() {
		handleNavigation(current - 1);
	}

	public final void moveRight() {
		handleNavigation(current + 1);
	}

	public final CanvasItem currentItem() {
		return current < 0 || current >= tabs.size() ? null : (CanvasItem) tabs.elementAt(current);
	}

	public final int currentIndex() {
		return current;
	}

	public final CanvasItem itemAt(int index) {
		return index < 0 || index >= tabs.size() ? null : (CanvasItem) tabs.elementAt(index);
	}

	public final int itemCount() {
		return tabs.size();
	}

	/** Sets the screen size and lays the pages out again. */
	public final void setSize(int width, int height) {
		setBounds(bounds.x, bounds.y, width, height);
		for (int i = 0; i < tabs.size(); i++) {
			((CanvasItem) tabs.elementAt(i)).update();
		}
	}

	/** Width of the content area. */
	public final int getWidth() {
		return bounds.width;
	}

	/** Height of the content area. */
	public final int getHeight() {
		return bounds.height - 48 - 24;
	}

	/** Key '7' on a page: selects the previous tab. */
	public final void scrollPageUp() {
		moveLeft();
	}

	/** Key '9' on a page: selects the next tab. */
	public final void scrollPageDown() {
		moveRight();
	}
}
