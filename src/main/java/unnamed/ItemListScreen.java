/*
 * Shows a full-screen list of MessageList entries under a title and a two-column header, with each
 * entry's id on the left and its name on the right, plus a scroll bar and a soft-key bar. paint
 * and handleKey share selectedIndex, topIndex and visibleRows: handleKey moves the selection and
 * scrolls so it stays within rows topIndex to topIndex + visibleRows - 1, and paint draws just
 * that window. Keys go first to an open dialog, then to an open command menu, and only then to the
 * list. Dialogs opened through host are answered in onRightSoftKey, which tells them apart by
 * command id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 表项对话框视图。
public final class ItemListScreen extends CanvasScreen implements ActionListener
{
	/**
	 * Separate ids let onRightSoftKey tell which dialog answered.
	 */
	private static final int yesCommandId = NoticeBar.nextId();
	/**
	 * Used by promptInput; onRightSoftKey only resets the dialog for this id.
	 */
	private static final int noCommandId = NoticeBar.nextId();

	private final String leftLabel  = UiStrings.getString(28);
	private final String rightLabel = UiStrings.getString(29);
	private final String okLabel = UiStrings.getString(1);
	private final String hintText = UiStrings.getString(30);
	private GameContext host;		// 创建者。
	private CommandMenu menu; // 命令菜单控件。
	private String title;			// 标题。
	private Vector items;				// 列表。
	private boolean dirty = false;		// 是否需要重绘自己。
	private boolean active = false;		// 是否激活。
	private int fontHeight = TextRenderer.normalFont.getHeight();
	private int rowPadding = 4;
	private int iconGap = 2;
	/**
	 * Padding sits above and below the text, so a 16-pixel font gives 24-pixel rows.
	 */
	private int rowHeight = fontHeight + (rowPadding << 1); // 行高。
	private int selectedIndex = 0; // 选中编号。
	private int topIndex = 0; // 顶编号。
	private int visibleRows;		// 可见行数。

	
	/**
	 * items is kept by reference, so later changes to that Vector show on the next paint.
	 */
	public ItemListScreen(final GameContext host, final String title, final CommandMenu menu, final Vector items)
	{
		super(host.display);

		setFullScreen(true);
		this.host = host;
		this.title = title;
		this.menu = menu;
		this.items = items;
		recomputeVisibleRows();

		active = true;
	}

	// 重新计算。
	public final void recomputeVisibleRows()
	{
		// The list starts at y 48, below two 24-pixel bands, and a 24-pixel soft-key bar is taken
		// off the bottom; e.g. a 320-pixel screen with 24-pixel rows gives (320 - 72) / 24 = 10
		// rows.
		visibleRows = (this.bounds.height - 24 * 2 - 24) / rowHeight;
	}

	// Bounds changed: the row count follows them.
	protected final void layout()
	{
		recomputeVisibleRows();
	}
	
	// 是否激活。
	public final boolean isActive()
	{
		return active;
	}

	// 显示消息。
	public final void showMessage(final String message)
	{
		host.showMessage(message);
	}

	// 提交确认。
	public final void confirmAction(final boolean urgent)
	{
		if (urgent)
		{
			// Tagged with yesCommandId so that answering it makes onRightSoftKey leave this
			// screen.
			host.showDialog(UiStrings.getString(27), "", UiStrings.getString(1), yesCommandId, this);
		}
		else
		{
			// A non-urgent call opens nothing and just resets the dialog.
			host.dialogs.reset();
		}
	}

	// 提交输入。
	public final void promptInput(final String message)
	{
		host.dialogs.show(message, "", UiStrings.getString(1), false, noCommandId, this, true);
	}

	// 关闭视图。
	public final void close()
	{
		// Leaves the screen first, then empties the very Vector the caller handed in, and drops
		// the reference so paint and getSelectedItem see no list.
		display.goBack();
		dirty = false;

		if (items != null)
		{
			items.removeAllElements();
		}
		items = null;
		active = false;
	}

	// 设置表项集合。
	public final void setItems(final Vector items)
	{
		this.items = items;
	}

	// 绘制内容。
	public final void paint(final Graphics g)
	{
		String label;

		// A dialog that is not scrolling replaces the whole screen; a scrolling one is drawn over
		// the list further down.
		if (NoticeBar.isActive() && !host.dialogs.isScrolling())
		{
			host.dialogs.paint(this.bounds.height - 24, g);
			host.drawSoftKeyBar(false, host.dialogs.getLeftLabel(), host.dialogs.getRightLabel(), g);
			return;
		}
		// While the command menu is open and no repaint is pending, the list is not repainted;
		// the menu is drawn over the previous frame.
		if (!menu.isVisible() || CommandMenu.isRepaintPending())
		{
			// 绘制背景。
			g.setColor(host.theme.backgroundColor);
			g.fillRect(0, 0, this.bounds.width, this.bounds.height);
						
			// 绘制标题。
			host.drawTitle(title, GameContext.ALIGN_LEFT, g);

			// 绘制栏头背景。
			g.setColor(host.theme.headerColor);
			g.fillRect(0, 24, this.bounds.width, 24);
			
			// 绘制栏头分隔线。
			g.setColor(host.theme.dividerColor);
			g.drawLine(this.bounds.width / 2, 26, this.bounds.width / 2, 46);
			
			// 绘制栏头标签。
			final int textOffset = (24 - g.getFont().getHeight()) / 2;

			// Header labels are centered at one quarter and three quarters of the width.
			TextRenderer.drawString(leftLabel, this.bounds.width / 4, 24 + textOffset, Graphics.HCENTER | Graphics.TOP, g);
			TextRenderer.drawString(rightLabel, this.bounds.width * 3 / 4, 24 + textOffset, Graphics.HCENTER | Graphics.TOP, g);
	
			// 绘制正文。
			g.setFont(TextRenderer.normalFont);

			if (items != null)
			{
				int row = 0;
				// Draws the smaller of visibleRows and the items left from topIndex; e.g. 12
				// items, topIndex 5 and 10 rows draw 7.
				final int n = (visibleRows < items.size() - topIndex) ? visibleRows : (items.size() - topIndex);
	
				MessageList friend;
				int rowY;
				for (row = 0; row < n; ++row)
				{
					friend = (MessageList) items.elementAt(row + topIndex);
					final boolean selected = (row + topIndex == selectedIndex);
					rowY = 24 * 2 + (row * rowHeight) + rowPadding;
					
					if (selected)
					{
						// The selection border runs from x 3 up to just short of the scroll bar at
						// width - 5.
						host.draw3DBorder(3, rowY - 2, this.bounds.width - 5 - 6, rowHeight + 3, g);
						g.setColor(host.theme.selectedColor);
					}
					else
					{
						g.setColor(host.theme.itemColor);
					}

					// 绘制图标。
					IconDrawer.drawHeadIcon(friend.getIconId(), friend.getStatus(), friend.isOnline(), (iconGap << 1) + 8, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.HCENTER, g);
	
					// 编号。
					TextRenderer.drawString(new StringBuffer().append(friend.getId()).toString(), iconGap * 3 + 16, rowY + rowPadding, Graphics.TOP | Graphics.LEFT, g);
	
					// 昵称。
					if ((label = friend.getName()).length() > 8)
						label = label.substring(0, 8);
					// Names were cut to their first 8 characters above.
					TextRenderer.drawString(label, this.bounds.width * 3 / 4, rowY + rowPadding, Graphics.HCENTER | Graphics.TOP, g);
				}

				// 绘制滚动条。
				host.drawArrowScrollBar(selectedIndex, items.size(), visibleRows, this.bounds.width - 3 - 2, 24 * 2, this.bounds.height - 24 * 2 - 24, g);
			}
			
			// 如果overlay正在显示，绘制背景为暗。
			if (menu.isVisible())
				UiPainter.drawShadowBand(g, 0, 0, this.bounds.width, this.bounds.height - 24);
				
			// 如果对话框正在显示且处于滚动状态，则绘制在当前视图上。
			if (NoticeBar.isActive() && host.dialogs.isScrolling())
				host.dialogs.paint(this.bounds.height - 24, g);

			// 恢复环境。
			g.setFont(TextRenderer.normalFont);
			// Clearing the repaint flag after one full paint lets later frames with the menu open
			// skip the list.
			CommandMenu.repaintDone();
		}

		// Runs even when the list was skipped, so the menu and its soft keys are drawn on every
		// paint while it is open.
		if (menu.isVisible())
		{
			// 绘制命令菜单。
			menu.paint(0, this.bounds.height - 24 - menu.getHeight(), g);

			// 绘制状态条。
			host.drawSoftKeyBar(false, UiStrings.getString(218), UiStrings.getString(238), g);
		}
		else
		{
			// 列表为空时不显示提示。
			if (items == null || items.size() == 0)
				host.drawSoftKeyBar(false, "", okLabel, g);
			else
				host.drawSoftKeyBar(false, hintText, okLabel, g);
		}
	}

	// 取选中表项。
	public final MessageList getSelectedItem()
	{
		return (items == null || items.size() == 0) ? null : (MessageList) items.elementAt(selectedIndex);
	}

	public final void handleKey(final int keyCode)
	{
		// 对话框拥有优先处理权。
		if (NoticeBar.isActive())
		{
			host.dialogs.handleKey(keyCode);
			return;
		}
		
		// 如果命令菜单已经显示，则只路由键。
		if (menu.isVisible())
		{
			menu.handleKey(keyCode);
			return;
		}
		
		// Keys are routed in this order: open dialog, open menu, left soft key (opens the menu only
		// when items exist), right soft key or back key (closes), then navigation, which needs a
		// selected item.
		if (keyCode == Platform.leftSoftKey()
			&& items != null && items.size() > 0)
		{
			menu.setVisible(true);
			return;
		}

		// Null for an empty list, which stops all navigation below, while the right soft key and
		// the back key can still close.
		final MessageList friend = getSelectedItem();

		if (keyCode == Platform.rightSoftKey()
			|| keyCode == Platform.backKey())
		{
			// 返回。
			close();
			return;
		}
				
		if (friend != null)
		{
			// Game actions and raw number keys are checked in two separate switches, so one key
			// code passes through both.
			switch (display.getGameAction(keyCode))
			{
			case Canvas.UP:
				if (selectedIndex > 0)
				{
					--selectedIndex;
					// Moving above the window scrolls it up one row.
					if (selectedIndex < topIndex)
						--topIndex;
				}
				break;
				
			case Canvas.DOWN:
				if (selectedIndex < items.size() - 1)
				{
					++selectedIndex;
					// Moving below the last visible row scrolls the window down one row.
					if (selectedIndex > topIndex + visibleRows - 1)
						++topIndex;
				}
				break;
				
			case Canvas.FIRE:
				// Fire passes the selected entry's id and type to host.addContact.
				host.addContact(friend.getId(), friend.getType());
				break;
			}
			
			switch (keyCode)
			{
			case Canvas.KEY_NUM3: // Home
				selectedIndex = 0;
				topIndex = 0;
				break;
				
			case Canvas.KEY_NUM6: // End
				selectedIndex = items.size() - 1;
				// Puts the last item on the bottom row; e.g. 25 items and 10 rows give
				// selectedIndex 24 and topIndex 15, clamped to 0 when the list is shorter than the
				// window.
				topIndex = selectedIndex - (visibleRows - 1);
				if (topIndex < 0)
					topIndex = 0;
				break;
				
			case Canvas.KEY_NUM1: // 上翻页
				if ((selectedIndex -= visibleRows) < 0)
					selectedIndex = 0;
				if (selectedIndex < topIndex)
					topIndex = selectedIndex;
				break;
				
			case Canvas.KEY_NUM4: // 下翻页
				// Selection 18 of 25 items with 10 rows and topIndex 10 becomes 24, and topIndex
				// becomes 15.
				if ((selectedIndex += visibleRows) > items.size() - 1)
					selectedIndex = items.size() - 1;
				if (selectedIndex > topIndex + visibleRows - 1)
					topIndex = selectedIndex - (visibleRows - 1);
				break;
			}
		}
	}
	
	// 上下文切换回调方法。
	public final void onLeftSoftKey(final Object data)
	{
	}
	
	public final void onFire(final Object data)
	{
	}
	
	// 操作结果回调方法。
	public final void onRightSoftKey(final Object data)
	{
		// Only the confirmation from confirmAction leaves the screen; the promptInput dialog is
		// just dismissed.
		final int dialogId = host.dialogs.getDialogId();
		host.dialogs.reset();
		
		// 确认提交。
		if (dialogId == yesCommandId)
		{
			display.goBack();
		}
	}
}
