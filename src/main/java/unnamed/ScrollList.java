/*
 * Keeps up to 20 items in a scrolling list measured in text rows, not pixels. itemOffsets holds
 * each item's first row as a running sum of item heights, which appendItem, insertItem and
 * removeFirstItem keep consistent; scrollOffset is the first row shown and visibleHeight is how
 * many rows fit. handleKey moves selectedIndex and adjusts scrollOffset to keep the selection in
 * view. paint turns rows into pixels with each item's lineHeight and draws the highlight, a
 * more-below marker and a scroll bar through the host.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollList
{
    /**
     * Pixel inset at the top and bottom: subtracted twice when counting visible rows and added to
     * each drawn row's y.
     */
    private static int PADDING = 3;
    private ToolbarDrawer[] items;
    /**
     * First row of each item, with item 0 at row 0 and each later entry equal to the previous
     * offset plus that item's getItemHeight.
     */
    private int[] itemOffsets;
    private int maxItems = 0;
    private int itemCount = 0;
    private int selectedIndex = 0;
	private int scrollOffset = 0;
	/**
	 * Rows that fit, (height - 2 * PADDING) / rowHeight; 100 pixels at 14 per row gives 94 / 14 =
	 * 6.
	 */
	private int visibleHeight = 0;
	/**
	 * Becomes false when an appended item starts below the window, and true when the selection
	 * reaches the last item. While it is false and the list is focused, paint draws a marker.
	 * reset leaves it unchanged.
	 */
	private boolean scrolledToEnd = true;
    private int collapsedRows = 0;
    private GameContext host;
    private boolean focused = false;
	/**
	 * While pageEnd is negative, as after reset, the scroll bar shows selectedIndex of itemCount;
	 * otherwise it shows pageStart and pageEnd.
	 */
	private int pageEnd = -1;
	private int pageStart = -1;
    private int height;
    private int width;
    private int x;
	private int y;
    private int rowHeight;
    private Rect clipRect;

    public ScrollList(GameContext uicontroller, int px, int py, int pwidth, int pheight, int prowHeight)
    {
        clipRect = new Rect();
        host = uicontroller;
        collapsedRows = 4;
        x = px;
        y = py;
        width = pwidth;
        height = pheight;
        maxItems = 20;
        if (maxItems < 0)
        {
			maxItems = 0;
        }
        items = new ToolbarDrawer[maxItems];
        itemOffsets = new int[maxItems];
        visibleHeight = (height - 2 * PADDING) / prowHeight;
        rowHeight = prowHeight;
    }

    public final boolean isFocused()
    {
        return focused;
    }

    public final void setFocused(boolean flag)
    {
        focused = flag;
    }

    public final void reset()
    {
        items = new ToolbarDrawer[maxItems];
        itemOffsets = new int[maxItems];
		itemCount = 0;
		selectedIndex = 0;
		scrollOffset = 0;
        pageStart = -1;
        pageEnd = -1;
        focused = false;
    }

    /**
     * Returns the new item's index, or -1 when the list is full and appendAtStart is false. When
     * appendAtStart is true, a full list first drops its first item, which shifts the remaining
     * offsets up before the new offset is computed.
     */
    public final int appendItem(ToolbarDrawer item, boolean appendAtStart)
    {
        if (itemCount >= maxItems)
        {
            if (!appendAtStart)
            {
                return -1;
            }
            removeFirstItem(0);
        }
        int offset = 0;
        if (itemCount > 0)
        {
            offset = itemOffsets[itemCount - 1] + getItemHeight(items[itemCount - 1]);
        }
        itemOffsets[itemCount] = offset;
        // An item starting at or below the first hidden row means content extends past the window.
        if (offset >= scrollOffset + visibleHeight)
        {
            scrolledToEnd = false;
        }
        items[itemCount] = item;
        itemCount++;
        return itemCount - 1;
    }

    // Always inserts at the top of the list; the index is not used.
    public final boolean insertItem(ToolbarDrawer item, int index, boolean pAdjustIndex)
    {
        // When full, the new item is refused, so the rows already there stay.
        if (itemCount >= maxItems)
        {
            return false;
        }
        if (0 >= itemCount)
        {
            if (appendItem(item, false) != -1)
            {
                return true;
            } else
            {
                return false;
            }
        }
        System.arraycopy(items, 0, items, 1, itemCount);
        System.arraycopy(itemOffsets, 0, itemOffsets, 1, itemCount);
        // The new item takes row 0 and every older item moves down by its height. For example,
        // inserting a 2-row item before items at rows 0 and 3 moves them to rows 2 and 5.
        itemOffsets[0] = 0;
        items[0] = item;
        itemCount++;
        int deltaHeight = getItemHeight(item);
        for (int i = 1; i < itemCount; i++)
        {
			itemOffsets[i] += deltaHeight;
        }

        return true;
    }

    /**
     * Subtracts item 0's height from every later offset before shifting left, so offsets start at
     * row 0 again. If the list becomes empty, the selection is clamped to -1.
     */
    private void removeFirstItem(int i)
    {
        if (0 >= itemCount)
        {
            return;
        }
        int removedHeight = getItemHeight(items[0]);
        for (int i2 = 0 + 1; i2 < itemCount; i2++)
        {
            itemOffsets[i2] -= removedHeight;
        }

        int size = itemCount - 1;
        if (size > 0)
        {
            System.arraycopy(items, 0 + 1, items, 0, size);
            System.arraycopy(itemOffsets, 0 + 1, itemOffsets, 0, size);
        }
        itemCount--;
        items[itemCount] = null;
        if (selectedIndex >= itemCount)
        {
            selectedIndex = itemCount - 1;
        }
    }

    /**
     * Type 0 items taller than collapsedRows (4 rows) are cut down to 4 rows, so a 7-line item
     * counts as 4.
     */
    private int getItemHeight(ToolbarDrawer item)
    {
        if (item.type == 0 && item.lineCount > collapsedRows)
        {
            return collapsedRows;
        } else
        {
            return item.lineCount;
        }
    }

    public final ToolbarDrawer getSelectedItem()
    {
        return items[selectedIndex];
    }

    /**
     * Pixel y = y + PADDING + (offset - scrollOffset) * lineHeight. With y 10, offset 5, scroll 2
     * and lineHeight 14, this gives 10 + 3 + 3 * 14 = 55.
     */
    public final int getSelectedItemY()
    {
        return y + PADDING + (itemOffsets[selectedIndex] - scrollOffset) * items[selectedIndex].lineHeight;
    }

    public final int getItemCount()
    {
        return itemCount;
    }

    public final void setPosition(int px, int py)
    {
        x = px;
        y = py;
    }

    public final void setHeight(int pheight)
    {
        // Brings the selection back into view after the row count changes. If the item starts
        // above the window, the view scrolls to its top row. If its bottom is past the window, the
        // view scrolls down by the overflow: offset 8, height 3, scroll 0 and 6 rows give 8 + 3 -
        // 6 = 5.
        height = pheight;
        visibleHeight = (height - 2 * PADDING) / rowHeight;
        int i = selectedIndex;
        if (i >= 0 && i < this.itemCount)
        {
            this.selectedIndex = i;
            if (this.scrollOffset > this.itemOffsets[this.selectedIndex])
            {
                this.scrollOffset = this.itemOffsets[this.selectedIndex];
            }
            if ((i = this.itemOffsets[this.selectedIndex] + this.getItemHeight(this.items[this.selectedIndex]) - this.scrollOffset - this.visibleHeight) > 0)
            {
                this.scrollOffset += i;
            }
            if (this.scrollOffset < 0)
            {
                this.scrollOffset = 0;
            }
        }
    }

    public final void setWidth(int pwidth)
    {
        width = pwidth;
    }

    public final void paint(Graphics graphics)
    {
        // Saves the caller's clip so it can be restored at the end, keeping the narrower clips set
        // below from leaking out.
        clipRect.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setClip(x, y, width, height);
        UiPainter.drawBorder(x, y, width, height, host.theme.panelColor, host.theme.panelColor, graphics);
        if (focused && this.itemCount > 0 && this.items[this.selectedIndex] != null && !this.items[this.selectedIndex].noHighlight)
        {
            UiPainter.drawFrame(this.x + 1, this.y + PADDING - 1 + (this.itemOffsets[this.selectedIndex] - this.scrollOffset) * this.items[this.selectedIndex].lineHeight, this.width - 4 - 2, this.getItemHeight(this.items[this.selectedIndex]) * this.items[this.selectedIndex].lineHeight + 3, this.host.theme.highlightColor, this.host.theme.highlightColor, graphics);
        }
        // Items are clipped 6 pixels short of the right edge, leaving that strip for the marker
        // and the scroll bar.
        graphics.setClip(x, y, width - 4 - 2, height);
        for (int i = 0; i < itemCount; i++)
        {
            ToolbarDrawer item = items[i];
            int itemHeight;
            // Skips items whose last row is above the window. The loop stops at the first item
            // starting below it, since offsets only grow.
            if ((itemHeight = getItemHeight(item)) - 1 + itemOffsets[i] < scrollOffset)
            {
                continue;
            }
            if (itemOffsets[i] > scrollOffset + visibleHeight - 1)
            {
                break;
            }
            int row;
            for (row = 0; row < itemHeight; row++)
            {
				if (row + itemOffsets[i] >= scrollOffset && row + itemOffsets[i] <= scrollOffset + visibleHeight - 1)
				{
					item.drawLine(x + PADDING, y + PADDING + ((row + itemOffsets[i]) - scrollOffset) * item.lineHeight, row, row, host.theme.textColor, i == selectedIndex & focused, graphics);
                }
            }

            // After the row loop, row equals the item's height, so the icon sits at the bottom edge
            // of a selected type 0 item. It is left out when the item is expanded and not cut
            // down.
            if (!focused || i != selectedIndex || item.type != 0 || item.expanded && item.lineCount <= collapsedRows)
            {
                continue;
            }
			GraphicsUtil.drawRegion(ImageLoader.load("/im16.png"), x + width - 3 - 16 - 4,y + (row + itemOffsets[i] - scrollOffset) * item.lineHeight - 16 - 2,128,0,16,16,Graphics.TOP | Graphics.LEFT,graphics);
        }

        graphics.setClip(x, y, width, height);
        if (!scrolledToEnd && focused)
        {
			GraphicsUtil.drawRegion(ImageLoader.load("/im16.png"), x + width - 4 - 3 - 16,y + height - 2 - 16, 128,0,16,16,12,graphics);
		}
        if (pageEnd < 0)
        {
            host.drawScrollBar(selectedIndex, itemCount, x + width - 4 + 1, y, height, graphics);
        } else
        {
            host.drawScrollBar(pageStart, pageEnd, x + width - 4 + 1, y, height, graphics);
        }
        GraphicsUtil.restoreClip(clipRect, graphics);
    }

    /**
     * Linear search for the item whose rows contain offset: with offsets 0, 2 and 5, row 3 gives
     * item 1. Rows at or past the last item's start give the last index, and an empty list gives
     * -1.
     */
    private int findItemIndex(int offset)
    {
        for (int i = 0; i < itemCount - 1; i++)
        {
            if (offset >= itemOffsets[i] && offset < itemOffsets[i + 1])
            {
                return i;
            }
        }

        return itemCount - 1;
    }

    /**
     * Scrolls so the last item's bottom meets the window's bottom, clamped at 0. Returns false if
     * the last item is already selected or the list is empty.
     */
    public final boolean selectLast()
    {
        if (selectedIndex < itemCount - 1)
        {
            selectedIndex = itemCount - 1;
            scrollOffset = itemOffsets[selectedIndex] + getItemHeight(items[selectedIndex]) - visibleHeight;
            if (scrollOffset < 0)
            {
                scrollOffset = 0;
            }
            scrolledToEnd = true;
            return true;
        }
        return false;
    }

    public final boolean handleKey(int keyCode)
    {
        int i;
        if (!focused)
        {
            return false;
        }
        // Number keys are tested before game actions, so 1, 3, 4 and 6 keep their meaning here
        // even where a device also maps them to game actions.
        if (keyCode == Canvas.KEY_NUM3)
        {
            if (this.selectedIndex > 0)
            {
                this.scrollOffset = 0;
                this.selectedIndex = 0;
                return true;
            }
            return false;
        }
        if (keyCode == Canvas.KEY_NUM6)
        {
            return selectLast();
        }
        // Page up targets the row visibleHeight above the selected item's start. If that row is
        // below 0, item 0 is selected; otherwise the item covering that row. The view scrolls only
        // if the new item starts above it.
        if (keyCode == Canvas.KEY_NUM1)
        {
            if (this.selectedIndex > 0)
            {
                i = this.itemOffsets[this.selectedIndex];
                if ((i -= this.visibleHeight) < 0)
                {
                    this.selectedIndex = 0;
                } else
                {
                    this.selectedIndex = this.findItemIndex(i);
                }
                if (this.scrollOffset > this.itemOffsets[this.selectedIndex])
                {
                    this.scrollOffset = this.itemOffsets[this.selectedIndex];
                }
                return true;
            }
            return false;
        }
        // Page down shifts the view by one window. Take items at rows 0, 3, 6 and 9, each 3 rows
        // high, with 5 visible rows. From scroll 5, the new scroll 10 plus 5 rows passes the
        // 12-row end, so scroll is clamped to 12 - 5 = 7 and the last item is selected.
        if (keyCode == Canvas.KEY_NUM4)
        {
            if ((i = this.selectedIndex) < this.itemCount - 1)
            {
                this.scrollOffset += this.visibleHeight;
                int l1;
                if (this.scrollOffset + this.visibleHeight > this.itemOffsets[(l1 = this.itemCount - 1)] + this.getItemHeight(this.items[l1]))
                {
                    this.scrollOffset = this.itemOffsets[l1] + this.getItemHeight(this.items[l1]) - this.visibleHeight;
                    if (this.scrollOffset < 0)
                    {
                        this.scrollOffset = 0;
                    }
                    this.selectedIndex = this.itemCount - 1;
                    this.scrolledToEnd = true;
                } else
                {
                    // Otherwise it selects the item covering the row one window below the selected
                    // item's start. The view scrolls further if that item's bottom would be cut
                    // off.
                    this.selectedIndex = this.findItemIndex(this.itemOffsets[this.selectedIndex] + this.visibleHeight);
                    int j = this.getItemHeight(this.items[this.selectedIndex]);
                    int k;
                    if ((k = (this.itemOffsets[this.selectedIndex] + j - this.scrollOffset) - this.visibleHeight) > 0)
                    {
                        this.scrollOffset += k;
                    }
                    if (this.scrollOffset < 0)
                    {
                        this.scrollOffset = 0;
                    }
                    if (this.selectedIndex == this.itemCount - 1)
                    {
                        this.scrolledToEnd = true;
                    }
                }
                return true;
            }
            return false;
        }
		int gameAction;
		// UP and DOWN move the selection by one item.
		if ((gameAction = host.display.getGameAction(keyCode)) == Canvas.UP)
        {
            if (this.selectedIndex > 0)
            {
                this.selectedIndex--;
                if (this.scrollOffset > this.itemOffsets[this.selectedIndex])
                {
                    this.scrollOffset = this.itemOffsets[this.selectedIndex];
                }
                return true;
            }
            return false;
        }
        if (gameAction == Canvas.DOWN)
        {
            // The view scrolls down only by the rows needed to show the new item's bottom.
            if (this.selectedIndex < this.itemCount - 1)
            {
                this.selectedIndex++;
                int k1;
                if ((k1 = (this.itemOffsets[this.selectedIndex] + this.getItemHeight(this.items[this.selectedIndex]) - this.scrollOffset) - this.visibleHeight) > 0)
                {
                    this.scrollOffset += k1;
                }
                if (this.selectedIndex == this.itemCount - 1)
                {
                    this.scrolledToEnd = true;
                }
                return true;
            }
            return false;
        } else
        {
            return false;
        }
    }
}
