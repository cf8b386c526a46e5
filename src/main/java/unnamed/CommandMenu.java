package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A popup menu of MenuItems drawn over a screen. UP and DOWN move the selection over the enabled
 * entries, FIRE or the physical left soft key chooses, the physical right soft key closes. An
 * entry of style 1 asks its target to build a submenu, which the target attaches under the entry
 * (attach); the menu then draws the submenu beside that entry and passes keys to it.
 * <p>
 * Screens draw an open menu over their last frame and repaint their own content only when the
 * static repaint flag is set (isRepaintPending): the flag is raised whenever a menu opens or closes or
 * the canvas is shown again (requestRepaint), and the screen clears it (repaintDone) after a full paint.
 */
public final class CommandMenu {
	private static final int PADDING = 6;
	private static final int ARROW_SPACE = 10;
	private static final int MIN_WIDTH = 80;

	private static int bgColor = 0xFFFFFF;
	private static int borderColor = 0x1C4A8C;
	private static int textColor = 0x000000;
	private static int selectionColor = 0x3A6FC0;
	private static int selectedTextColor = 0xFFFFFF;
	private static int shadowColor = 0x404040;
	private static int disabledColor = 0x808080;

	/** The menus now open. */
	private static final Vector openMenus = new Vector();
	private static boolean repaintPending = true;

	private final GameCanvas display;
	/** 0 a main menu, 1 a submenu (LEFT closes it), 2 a popup. */
	private final int level;
	private final Vector items = new Vector();
	private final Rect bounds = new Rect();
	private boolean visible;
	private int selected;
	private int top;
	private CommandMenu parentMenu;
	private CommandMenu subMenu;
	private int subId;

	public CommandMenu(GameCanvas display) {
		this(display, 0);
	}

	public CommandMenu(GameCanvas display, int level) {
		this.display = display;
		this.level = level;
	}

	// ---- static state shared by all menus

	public static void setColors(int background, int border, int text, int selection, int selectedText,
			int shadow, int disabledText) {
		bgColor = background;
		borderColor = border;
		textColor = text;
		selectionColor = selection;
		selectedTextColor = selectedText;
		shadowColor = shadow;
		disabledColor = disabledText;
	}

	/** True when screens must repaint their content under an open menu. */
	public static boolean isRepaintPending() {
		return repaintPending;
	}

	/** A screen has repainted its content. */
	public static void repaintDone() {
		repaintPending = false;
	}

	/** Asks for a full repaint, as when the canvas is shown again. */
	public static void requestRepaint() {
		repaintPending = true;
	}

	/** Closes every open menu. */
	public static void closeAll() {
		CommandMenu[] menus;
		synchronized (openMenus) {
			menus = new CommandMenu[openMenus.size()];
			openMenus.copyInto(menus);
		}
		for (int i = 0; i < menus.length; i++) {
			menus[i].setVisible(false);
		}
	}

	// ---- entries

	public final void add(MenuItem item) {
		items.addElement(item);
		changed();
	}

	public final void addItem(MenuItem item) {
		add(item);
	}

	/** Inserts the entry at the index, or appends it when the index is past the end. */
	public final void addItemAt(MenuItem item, int index) {
		if (index < 0) {
			index = 0;
		}
		if (index >= items.size()) {
			items.addElement(item);
		} else {
			items.insertElementAt(item, index);
		}
		changed();
	}

	public final void clear() {
		items.removeAllElements();
		subMenu = null;
		selected = 0;
		top = 0;
		changed();
	}

	public final int size() {
		return items.size();
	}

	private MenuItem itemAt(int i) {
		return (MenuItem) items.elementAt(i);
	}

	private void changed() {
		if (visible) {
			selectFirstEnabled();
			repaintPending = true;
		}
	}

	// ---- open and close

	public final boolean isVisible() {
		return visible;
	}

	public final boolean isOpen() {
		return visible;
	}

	public final void setOpen(boolean open) {
		setVisible(open);
	}

	/** Opens the menu at its first enabled entry, or closes it with its submenu. */
	public final void setVisible(boolean show) {
		if (show) {
			if (!visible) {
				visible = true;
				top = 0;
				selectFirstEnabled();
				synchronized (openMenus) {
					openMenus.addElement(this);
				}
			}
		} else {
			if (subMenu != null) {
				subMenu.setVisible(false);
			}
			visible = false;
			synchronized (openMenus) {
				openMenus.removeElement(this);
			}
		}
		repaintPending = true;
	}

	/** Opens sub as the submenu of the entry with the command id. */
	public final void attach(CommandMenu sub, int id) {
		if (subMenu != null && subMenu != sub) {
			subMenu.setVisible(false);
		}
		subMenu = sub;
		subId = id;
		sub.parentMenu = this;
		sub.setVisible(true);
	}

	/** Closes this menu and the menus it is a submenu of. */
	private void closeChain() {
		CommandMenu root = this;
		while (root.parentMenu != null && root.parentMenu.subMenu == root) {
			root = root.parentMenu;
		}
		root.setVisible(false);
	}

	// ---- keys

	public final void handleKey(int keyCode) {
		if (!visible) {
			return;
		}
		if (subMenu != null && subMenu.visible) {
			subMenu.handleKey(keyCode);
			return;
		}
		int action = display.getGameAction(keyCode);
		if (keyCode == Platform.rightSoftKey() || keyCode == Platform.backKey()
				|| (action == Canvas.LEFT && level == 1)) {
			setVisible(false);
		} else if (keyCode == Platform.leftSoftKey() || action == Canvas.FIRE) {
			choose();
		} else if (action == Canvas.RIGHT) {
			if (selected < items.size() && itemAt(selected).hasSubmenu()) {
				choose();
			}
		} else if (action == Canvas.UP) {
			move(-1);
		} else if (action == Canvas.DOWN) {
			move(1);
		}
	}

	private void choose() {
		if (selected >= items.size()) {
			return;
		}
		MenuItem item = itemAt(selected);
		if (!item.isEnabled()) {
			return;
		}
		if (!item.hasSubmenu()) {
			closeChain();
		}
		item.select();
	}

	/** Moves to the next enabled entry in the direction, wrapping around. */
	private void move(int step) {
		int n = items.size();
		if (n == 0) {
			return;
		}
		for (int i = 1; i <= n; i++) {
			int j = ((selected + step * i) % n + n) % n;
			if (itemAt(j).isEnabled()) {
				selected = j;
				break;
			}
		}
		int rows = visibleRows();
		if (selected < top) {
			top = selected;
		} else if (selected >= top + rows) {
			top = selected - rows + 1;
		}
	}

	private void selectFirstEnabled() {
		selected = 0;
		for (int i = 0; i < items.size(); i++) {
			if (itemAt(i).isEnabled()) {
				selected = i;
				break;
			}
		}
		top = 0;
		int rows = visibleRows();
		if (selected >= rows) {
			top = selected - rows + 1;
		}
	}

	// ---- layout

	private static Font font() {
		return TextRenderer.normalFont;
	}

	private static int rowHeight() {
		return font().getHeight() + 4;
	}

	/** Rows that fit between the 24 px title and bottom bars. */
	private int visibleRows() {
		int rows = (display.getHeight() - 48 - 4) / rowHeight();
		return Math.max(1, Math.min(rows, items.size()));
	}

	public final int getWidth() {
		int w = 0;
		for (int i = 0; i < items.size(); i++) {
			w = Math.max(w, font().stringWidth(itemAt(i).label));
		}
		w += 2 * PADDING + ARROW_SPACE;
		return Math.min(Math.max(w, MIN_WIDTH), display.getWidth() - 4);
	}

	public final int getHeight() {
		return items.isEmpty() ? 0 : visibleRows() * rowHeight() + 4;
	}

	public final void setPosition(int x, int y) {
		bounds.x = x;
		bounds.y = y;
	}

	/** The menu's position and size. */
	public final Rect getBounds() {
		bounds.width = getWidth();
		bounds.height = getHeight();
		return bounds;
	}

	// ---- drawing

	/** Draws the menu at (x, y). */
	public final void paint(int x, int y, Graphics g) {
		setPosition(x, y);
		paint(g);
	}

	/** Draws the menu at its position, and its open submenu beside the entry it belongs to. */
	public final void paint(Graphics g) {
		if (!visible || items.isEmpty()) {
			return;
		}
		Font oldFont = g.getFont();
		g.setFont(font());
		int x = bounds.x;
		int y = bounds.y;
		int w = getWidth();
		int h = getHeight();
		int rh = rowHeight();
		int rows = visibleRows();

		g.setColor(shadowColor);
		g.fillRect(x + 2, y + 2, w, h);
		g.setColor(bgColor);
		g.fillRect(x, y, w, h);
		g.setColor(borderColor);
		g.drawRect(x, y, w - 1, h - 1);

		for (int i = top; i < top + rows && i < items.size(); i++) {
			MenuItem item = itemAt(i);
			int ry = y + 2 + (i - top) * rh;
			int color = item.isEnabled() ? textColor : disabledColor;
			if (i == selected) {
				g.setColor(selectionColor);
				g.fillRect(x + 2, ry, w - 4, rh);
				color = selectedTextColor;
			}
			g.setColor(color);
			TextRenderer.drawString(item.label, x + PADDING, ry + 2, Graphics.TOP | Graphics.LEFT, g);
			if (item.hasSubmenu()) {
				int ax = x + w - PADDING;
				int ay = ry + rh / 2;
				g.fillTriangle(ax - 4, ay - 4, ax - 4, ay + 4, ax, ay);
			}
		}
		// marks that more entries lie above or below
		g.setColor(borderColor);
		int mx = x + w / 2;
		if (top > 0) {
			g.fillTriangle(mx - 3, y + 3, mx + 3, y + 3, mx, y);
		}
		if (top + rows < items.size()) {
			g.fillTriangle(mx - 3, y + h - 4, mx + 3, y + h - 4, mx, y + h - 1);
		}

		if (subMenu != null && subMenu.visible) {
			placeSubMenu(x, y, w, h);
			subMenu.paint(g);
		}
		g.setFont(oldFont);
	}

	/** Puts the submenu beside its entry, inside the canvas and no lower than this menu. */
	private void placeSubMenu(int x, int y, int w, int h) {
		int row = 0;
		for (int i = 0; i < items.size(); i++) {
			if (itemAt(i).id == subId) {
				row = i - top;
				break;
			}
		}
		int sw = subMenu.getWidth();
		int sh = subMenu.getHeight();
		int sx = x + w - PADDING * 2;
		if (sx + sw > display.getWidth()) {
			sx = display.getWidth() - sw;
		}
		int sy = y + 2 + Math.max(0, row) * rowHeight();
		if (sy + sh > y + h) {
			sy = y + h - sh;
		}
		subMenu.setPosition(Math.max(0, sx), Math.max(0, sy));
	}
}
