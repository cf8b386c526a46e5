/*
 * Keeps a most-recent-first list of label and URL pairs, loads it from preferences in the
 * constructor and saves it back after every add or clear. show sizes the visible page from the
 * screen height. paint draws the window that starts at scrollOffset, highlights selectedIndex, and
 * adds a soft-key bar, an optional command menu and a scroll bar. handleKey sends keys first to an
 * active notice dialog, then to an open command menu, and otherwise moves the selection or opens
 * the menu, whose choices come back through onCommand. The clear confirmation answers through the
 * three dialog callbacks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen that lists recently opened addresses and keeps them in the
// preferences.

public final class RecentListScreen extends CanvasScreen implements
		ActionListener, KeyHandler {
	private BrowserScreen browser = null;

	/**
	 * Each element is a String[2] holding the label and then the URL; index 0 is the most recent.
	 */
	private Vector history = null;

	private Font font = TextRenderer.normalFont;

	private Theme theme = null;

	/**
	 * Font height, used to centre text vertically inside each fixed 24-pixel row.
	 */
	private int itemHeight = font.getHeight();

	private int rowHeight = 24;

	private int topPad = 0;

	private int viewHeight = 0;

	private int pageSize = 0;

	private int scrollOffset = 0;

	private int selectedIndex = 0;

	private boolean focused = false;

	private CommandMenu commandMenu = null;

	/**
	 * lastLabel and labelWidth cache the selected title's width, so stringWidth runs only when the
	 * highlighted title changes.
	 */
	private String lastLabel = "";

	private int labelWidth = 0;

	private int labelOffset = 0;

	private int padding = 4;

	/**
	 * Preference keys for the saved flag, the entry count and the serialized pairs.
	 */
	private static int historyKey = Config.recentFlagKey;

	private static int countKey = Config.recentCountKey;

	private static int dataKey = Config.recentDataKey;

	/**
	 * Tags the clear confirmation, so the dialog callbacks act only on that dialog.
	 */
	private static final int clearDialogId = NoticeBar.nextId();

	private int pendingIndex = 0;

	private String openLabel = UiStrings.getString(242);

	private String clearLabel = UiStrings.getString(245);

	private String backLabel = UiStrings.getString(1);

	private String dialogTitle = UiStrings.getString(246);

	public RecentListScreen(BrowserScreen browser) {
		super(browser.canvas);
		UiStrings.getString(0);
		UiStrings.getString(2);
		history = new Vector();
		this.browser = browser;
		theme = this.browser.controller.theme;
		setFullScreen(true);
		// history must already exist here, because loadHistory appends to it.
		loadHistory();
		commandMenu = new CommandMenu(browser.canvas);
	}

	/**
	 * Must run before paint and key handling, because it sizes the page. For example, a height of
	 * 320 gives viewHeight 272, pageSize 11 and topPad (272 - 264) / 2 = 4, which centres the
	 * rows.
	 */
	public final void show() {
		this.display.setScreen(this, true);
		int titleHeight = 24;
		this.viewHeight = this.bounds.height
				- titleHeight - 24;
		pageSize = viewHeight / rowHeight;
		topPad = (viewHeight - rowHeight * pageSize) / 2;
		this.scrollOffset = 0;
		selectedIndex = 0;
	}

	/**
	 * Ignores a null or empty URL and stores a null label as empty. A URL already present moves to
	 * the front with the new label; if several entries match, the last match is removed. A new URL
	 * drops the oldest entry only when more than 10 are stored, so the list stays at 11 once it
	 * reaches that size.
	 */
	public final void addEntry(String label, String url) {
		if (url == null || url.length() == 0)
			return;
		if (label == null)
			label = "";
		String[] entry = new String[2];
		entry[0] = label;
		entry[1] = url;
		int currentSize = history.size();
		boolean found = false;
		int foundIndex = 0;
		for (int i = 0; i < currentSize; i++) {
			String existingUrl = ((String[]) history.elementAt(i))[1];
			if (existingUrl != null && existingUrl.equals(url)) {
				found = true;
				foundIndex = i;
			}
		}
		if (found)
			history.removeElementAt(foundIndex);
		else if (currentSize > 10)
			history.removeElementAt(history.size() - 1);
		history.insertElementAt(entry, 0);
		saveHistory();
	}

	/**
	 * Writes the flag and the count first, then each pair as two writeUTF strings, storing null as
	 * empty. If a write throws, the bytes gathered so far are still stored.
	 */
	private void saveHistory() {
		int count = history.size();
		Prefs.putBoolean(historyKey, true);
		Prefs.putInt(countKey, count);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bo);
		String[] entry = null;
		try {
			int i = 0;
			for (int j = count; i < j;) {
				entry = (String[]) history.elementAt(i);
				if (entry[0] == null)
					dos.writeUTF("");
				else
					dos.writeUTF(entry[0]);
				if (entry[1] == null)
					dos.writeUTF("");
				else
					dos.writeUTF(entry[1]);
				i++;
			}
			bo.flush();
			dos.close();
			bo.close();
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
		byte[] payload = bo.toByteArray();
		Prefs.putBytes(dataKey, payload);
	}

	/**
	 * Reads count pairs in the order saveHistory wrote them. It returns the saved flag, except
	 * that it returns false when count is positive but no bytes are stored. Pairs read before a
	 * failure are kept.
	 */
	private boolean loadHistory() {
		boolean isHistoryEnabled = Prefs.getBoolean(historyKey);
		if (isHistoryEnabled) {
			int count = Prefs.getInt(countKey);
			if (count > 0) {
				byte[] data = Prefs.getBytes(dataKey);
				if (data == null || data.length == 0)
					return false;
				ByteArrayInputStream bs = new ByteArrayInputStream(data);
				DataInputStream ds = new DataInputStream(bs);
				String[] entry = null;
				try {
					int i = 0;
					for (int j = count; i < j;) {
						entry = new String[2];
						entry[0] = ds.readUTF();
						entry[1] = ds.readUTF();
						this.history.addElement(entry);
						i++;
					}
					ds.close();
					bs.close();
				}

				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return isHistoryEnabled;
	}

	protected final void paint(Graphics g) {
		// While a notice dialog is active and not scrolling, only the dialog and its soft keys are
		// drawn.
		if (NoticeBar.isActive() && !browser.dialogs.isScrolling()) {
			browser.dialogs.paint(this.bounds.y
					+ this.bounds.height - 24, g);
			browser.controller.drawSoftKeyBar(false, browser.dialogs.getLeftLabel(),
					browser.dialogs.getRightLabel(), g);
			return;
		}
		g.setColor(theme.backgroundColor);
		g.fillRect(0, 0, bounds.width, bounds.height);
		browser.drawText(UiStrings.getString(247), g);
		g.setFont(TextRenderer.normalFont);
		int itemCount = history.size();
		for (int j = 0; j < itemCount; j++) {
			// Only indices scrollOffset through scrollOffset + pageSize - 1 are drawn, each at row
			// j - scrollOffset.
			if (j >= scrollOffset && j - scrollOffset < pageSize) {
				int row = j - scrollOffset;
				String[] entry = (String[]) history.elementAt(j);
				String title = entry[0];
				String url = entry[1];
				// An empty label falls back to the URL. An entry with neither is skipped but still
				// keeps its row slot, which is left blank.
				if (title == null || title.length() == 0) {
					title = url;
					if (url == null || title.length() == 0) {
						continue;
					}
				}
				int iconWidth = 0;
				int iconHeight = 0;
				Image image = ImageLoader.load("/tabico.png");
				if (image != null) {
					iconHeight = iconWidth = image.getHeight();
				}
				int xpos = padding + 2;
				int w = bounds.width - (padding << 1) - 10 - iconWidth - 4;
				int h = rowHeight;
				// Rows start below the 24-pixel title bar plus topPad; e.g. row 2 with topPad 4 is
				// drawn at y = 24 + 4 + 48 = 76.
				int y = 24 + topPad + row * rowHeight;
				// With rowHeight 24 and itemHeight 16, the text sits at y + (8 / 2) + 1 = y + 5.
				int textY = y + ((h - itemHeight) / 2) + 1;
				int textX = xpos + iconWidth + 4 + 2;
				GraphicsUtil.drawRegion(image, xpos,
						y + ((h - iconHeight) / 2), 0, 0, iconWidth,
						iconHeight, Graphics.TOP | Graphics.LEFT, g);
				if (selectedIndex == j) {
					int highlightX = xpos + iconWidth + 4;
					browser.controller.draw3DBorder(highlightX, y, w + 4, h, g);
					g.setClip(highlightX, y, w, h);
					g.setColor(theme.selectedTextColor);
					if (!title.equals(lastLabel)) {
						lastLabel = title;
						labelWidth = font.stringWidth(lastLabel);
						labelOffset = 0;
					}
					if (labelWidth <= w - 4 - iconWidth) {
						TextRenderer.drawString(title, textX, textY, Graphics.TOP | Graphics.LEFT, g);
					} else {
						g.setClip(textX, y, w, h);
						g.setColor(theme.selectedTextColor);
						TextRenderer.drawString(title, textX, textY, Graphics.TOP | Graphics.LEFT, g);
					}
				} else {
					g.setClip(textX, y, w, h);
					g.setColor(theme.textColor);
					TextRenderer.drawString(title, textX, textY, Graphics.TOP | Graphics.LEFT, g);
				}
				// Restores the full-screen clip after each row, so the next row and the bars are
				// not cut off.
				g.setClip(0, 0, bounds.width, bounds.height);
			}
		}
		g.setFont(TextRenderer.normalFont);
		String leftLabel = "";
		// The Options label appears only when there are entries, matching the menu items that
		// handleKey adds.
		if (history.size() > 0) {
			leftLabel = UiStrings.getString(30);
		}
		String rightLabel = UiStrings.getString(1);
		if (commandMenu.isOpen()) {
			leftLabel = UiStrings.getString(218);
			rightLabel = UiStrings.getString(238);
			commandMenu.paint(0,
					bounds.height - 24 - commandMenu.getHeight(), g);
		}
		browser.controller.drawSoftKeyBar(false, leftLabel, rightLabel, g);
		browser.controller.drawScrollBar(scrollOffset,
				itemCount - pageSize + 1,
				bounds.width - 5,
				24,
				viewHeight,
				g);
	}

	/**
	 * Commands 13001 (open), 13002 (clear) and 13003 (back) come from the menu built on the left
	 * soft key.
	 */
	public final void onCommand(int cmd) {
		switch (cmd) {
		// Clearing waits for the answer, which arrives in onFire or onLeftSoftKey.
		case 13002:
			browser.controller.showDialog(dialogTitle,
					UiStrings.getString(0),
					UiStrings.getString(2),
					RecentListScreen.clearDialogId,
					this);
			break;

		case 13003:
			browser.canvas.goBack();
			break;

		case 13001:
			// Leaves this screen before opening the URL. selectedIndex must be below
			// history.size(), because the size check here only covers an empty list.
			this.display.goBack();
			String url = "";
			if (history != null && history.size() != 0) {
				String[] entry = null;
				entry = (String[]) history
						.elementAt(selectedIndex);
				if (entry != null && entry.length == 2)
					url = entry[1];
			}
			if (url != null && url.length() > 0) {
				browser.openAddress(url, false);
			}
			break;
		}
	}

	/**
	 * Keys are handled in this order: active dialog, open menu, soft and back keys, then number
	 * shortcuts (3 for first, 6 for last, 1 for page up, 4 for page down), then game actions.
	 */
	protected final void handleKey(int keyCode) {
		int itemcount = 0;
		int keyAction = browser.canvas.getGameAction(keyCode);
		if (NoticeBar.isActive()) {
			browser.dialogs.handleKey(keyCode);
			return;
		} else if (commandMenu.isOpen()) {
			commandMenu.handleKey(keyCode);
			return;
		} else if (keyCode == Platform.leftSoftKey()) {
			// The menu is rebuilt on each press; with an empty list it opens with no items.
			commandMenu.clear();
			if (history.size() > 0) {
				commandMenu.addItem(new MenuItem(openLabel,
						13001, this, 0));
				commandMenu.addItem(new MenuItem(clearLabel,
						13002, this, 0));
				commandMenu.addItem(new MenuItem(backLabel,
						13003, this, 0));
			}
			commandMenu.setOpen(true);
		} else if (keyCode == Platform.rightSoftKey()
				|| keyCode == Platform.backKey()) {
			browser.canvas.goBack();
		} else if (keyCode == Canvas.KEY_NUM3) {
			scrollOffset = 0;
			selectedIndex = 0;
			return;
		} else if (keyCode == Canvas.KEY_NUM6) {
			itemcount = history.size();
			if (itemcount > 0) {
				selectedIndex = itemcount - 1;
				if (itemcount <= pageSize) {
					scrollOffset = 0;
				} else {
					// With 15 entries and pageSize 11, the last index is 14 and scrollOffset
					// becomes 4, which shows indices 4 to 14.
					scrollOffset = selectedIndex + 1 - pageSize;
				}
			}
			return;
		} else if (keyCode == Canvas.KEY_NUM1) {
			// Page up clamps at 0 and pulls scrollOffset back if the selection would sit above the
			// window.
			selectedIndex -= pageSize;
			if (selectedIndex < 0)
				selectedIndex = 0;
			if (scrollOffset > selectedIndex)
				scrollOffset = selectedIndex;
			return;
		} else if (keyCode == Canvas.KEY_NUM4) {
			itemcount = history.size();
			if (itemcount > 0) {
				selectedIndex += pageSize;
				if (selectedIndex > itemcount - 1)
					selectedIndex = itemcount - 1;
				if (itemcount <= pageSize) {
					scrollOffset = 0;
				} else {
					// For example, 15 entries, pageSize 11 and selection 2 give a selection of 13
					// and scrollOffset min(13, 4) = 4.
					scrollOffset = Math.min(selectedIndex, itemcount - pageSize);
				}
			}
			return;
		}
		switch (keyAction) {
		case Canvas.UP:
			// At the top, UP wraps to the last entry and scrolls so that entry is the bottom row.
			if (selectedIndex > 0) {
				selectedIndex--;
				if (selectedIndex < scrollOffset)
					scrollOffset--;
			} else {
				itemcount = history.size();
				if (itemcount > 0) {
					selectedIndex = itemcount - 1;
					if (itemcount <= pageSize) {
						scrollOffset = 0;
					} else {
						scrollOffset = selectedIndex + 1 - pageSize;
					}
				}
			}
			break;

		case Canvas.DOWN:
			itemcount = history.size();
			// At the last entry, or with an empty list, DOWN wraps to the first entry.
			if (selectedIndex < itemcount - 1) {
				selectedIndex++;
				if (selectedIndex > scrollOffset + pageSize - 1)
					scrollOffset++;
			} else {
				selectedIndex = 0;
				scrollOffset = 0;
			}
			break;

		// FIRE opens the selected entry.
		case Canvas.FIRE:
			onCommand(13001);
			break;

		default:
			break;
		}
	}

	/**
	 * Saves the empty list, so the stored count becomes 0.
	 */
	private void clearHistory() {
		history.removeAllElements();
		saveHistory();
	}

	/**
	 * Both FIRE and the left soft key confirm the clear.
	 */
	public final void onFire(Object data) {
		if (browser.dialogs.getDialogId() == clearDialogId) {
			browser.dialogs.reset();
			clearHistory();
		}
	}

	public final void onLeftSoftKey(Object data) {
		if (browser.dialogs.getDialogId() == clearDialogId) {
			browser.dialogs.reset();
			clearHistory();
		}
	}

	/**
	 * The right soft key only dismisses the dialog and keeps the history.
	 */
	public final void onRightSoftKey(Object data) {
		if (browser.dialogs.getDialogId() == clearDialogId) {
			browser.dialogs.reset();
		}
	}

}
