/*
 * Shows a scrolling history of events for a chat (MessageList) or for a MessageQueue's queued
 * messages, and can also open a single event straight in a ContentViewer. An open call resets
 * state, lays out the list, loads the events into messages and builds one page of ToolbarDrawer
 * rows. The key handler and scroll helpers then slide a window of rowsPerPage events over
 * messages, either shifting visibleItems one row or rebuilding it as scrollOffset changes. The
 * left soft key and FIRE fill option menus whose items come back through onCommand. Clear actions
 * first show a confirmation dialog, and the answer arrives in onFire or onLeftSoftKey.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageHistoryView extends CanvasScreen implements ActionListener, KeyHandler
{
    private final String emptyText = UiStrings.getString(331);
    private final String backLabel = UiStrings.getString(1);
    private final String menuLabel = UiStrings.getString(30);
    private static final String defaultTitle = UiStrings.getString(14);
    private static final String deleteAction = UiStrings.getString(333);
    private static final String deleteConfirmText = UiStrings.getString(334);
    private static final String imageMessageText = UiStrings.getString(335);
    private static final String mediaSuffix = UiStrings.getString(324);
    /**
     * Dialog ids taken once when the class loads; the three soft-key callbacks compare the open
     * dialog's id with them to decide what a confirmation applies to.
     */
    private static final int clearChatDialogId = NoticeBar.nextId();
    private static final int clearQueueDialogId = NoticeBar.nextId();
    private GameContext app;
    private String selfName;
    private long selfId;
    private String title;
    private int titleWidth;
    private boolean loaded;
    /**
     * Events of the current source; element 0 is shown in the bottom row of the first page.
     */
    private Vector messages;
    /**
     * Rows on screen from top to bottom, at most rowsPerPage of them; row r shows messages element
     * scrollOffset + min(count, rowsPerPage) - 1 - r.
     */
    private Vector visibleItems;
    /**
     * Index into visibleItems, not into messages.
     */
    private int selectedIndex;
    /**
     * Index in messages of the event shown in the bottom row.
     */
    private int scrollOffset;
    /**
     * Page size; loadVisibleItems lowers it to the event count when fewer events exist, which also
     * keeps paint from drawing a scroll bar.
     */
    private int rowsPerPage;
    private int rowHeight;
    /**
     * The MessageList or MessageQueue whose events are shown; reset sets it to null.
     */
    private ScheduledTask source;
    /**
     * Row that menu commands act on, set by selectCurrent.
     */
    private ToolbarDrawer selectedItem;
    private CommandMenu primaryMenu;
    private CommandMenu secondaryMenu;
    private Rect headerRect;
    private Rect listRect;
    private Rect toolbarRect;
    private Rect footerRect;
    private Font font;
    private int fontHeight;
    /**
     * When true, keys act on the toolbar band under the list instead of the list, and no selection
     * border is drawn.
     */
    private boolean toolbarFocused;
    private int actionLabelWidth;
    private Rect rowRect;

    public MessageHistoryView(GameContext app)
    {
        super(app.display);
    	selfName = "";
    	selfId = 0L;
    	title = "";
    	titleWidth = 0;
    	loaded = false;
    	selectedIndex = 0;
    	scrollOffset = 0;
    	rowsPerPage = 0;
    	rowHeight = 0;
    	font = TextRenderer.normalFont;
    	fontHeight = font.getHeight();
    	toolbarFocused = false;
    	// Measured once so paint can size the highlight behind the toolbar label.
    	actionLabelWidth = font.stringWidth(UiStrings.getString(596));
    	rowRect = new Rect();
        this.app = app;
        visibleItems = new Vector();
        primaryMenu = new CommandMenu(display);
        secondaryMenu = new CommandMenu(display, 2);
        initLayout();
        setFullScreen(true);
    }

    /**
     * If nothing loads, focus starts on the toolbar so FIRE can still request the profile;
     * otherwise the bottom row, which holds element 0, is selected. Example: 10 events and 4 rows
     * per page give selectedIndex 3.
     */
    public final void openChat(MessageList friend)
    {
        if(friend == null)
            return;
        reset();
        selfName = AccountStore.getSelfName();
        selfId = AccountStore.getUserId();
        title = friend.getName();
        titleWidth = font.stringWidth(title);
        source = friend;
        updateLayout(false);
        try
        {
            // Any exception while loading is caught so the screen still opens, showing the empty
            // text.
            messages = ((MessageList)source).loadMessages();
            loadVisibleItems();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            loaded = false;
        }
        if(loaded)
            selectedIndex = Math.min(rowsPerPage - 1, messages.size() - 1);
        else
            toolbarFocused = true;
        display.setScreen(this, true);
    }

    /**
     * Same sequence as openChat but with the fixed title; when nothing loads, toolbarFocused stays
     * false, since the toolbar is drawn only for a MessageList source.
     */
    public final void openGroup(MessageQueue group)
    {
        if(group == null)
            return;
        reset();
        selfName = AccountStore.getSelfName();
        selfId = AccountStore.getUserId();
        title = defaultTitle;
        titleWidth = font.stringWidth(title);
        source = group;
        updateLayout(false);
        try
        {
            messages = group.getQueuedMessages();
            loadVisibleItems();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            loaded = false;
        }
        if(loaded)
            selectedIndex = Math.min(messages.size(), rowsPerPage) - 1;
        display.setScreen(this, true);
    }

    /**
     * Builds a row for one event and opens it in a ContentViewer with a null source, without
     * showing this screen; it neither resets state nor sets source.
     */
    public final void openMessage(Event event)
    {
        if(event == null)
            return;
        title = defaultTitle;
        selfName = AccountStore.getSelfName();
        selfId = AccountStore.getUserId();
        updateLayout(true);
        ToolbarDrawer item = createItem(event);
        ContentViewer opener = new ContentViewer(app);
        opener.open(item, null);
    }

    /**
     * Leaves the screen before reset clears messages, rows and the app's status text.
     */
    private void dismiss()
    {
        display.goBack();
        reset();
    }

    private void reset()
    {
        loaded = false;
        messages = new Vector();
        visibleItems.removeAllElements();
        selectedIndex = 0;
        scrollOffset = 0;
        rowsPerPage = 0;
        rowHeight = 0;
        source = null;
        app.clearQueuedStatus();
        app.setStatusText("", 0L);
        toolbarFocused = false;
    }

    /**
     * In compact mode the list starts right under the header with no margin, and its height works
     * out to bounds height minus header and footer, because the toolbar term is added back. Row
     * height is 3 font heights plus 2 for fonts taller than 22, else 68. rowsPerPage is the number
     * of whole rows that fit, and rowHeight is then stretched so those rows fill the list.
     * Example: a list height of 200 with rows of 68 gives 2 rows of 100 pixels.
     */
    private void updateLayout(boolean compact)
    {
        if(compact)
        {
            listRect = new Rect(bounds.x + 5, bounds.y + headerRect.height, bounds.width - 4 - 10, bounds.height - headerRect.height - footerRect.height - toolbarRect.height + toolbarRect.height);
        } else
        {
            listRect = new Rect(bounds.x + 5, bounds.y + headerRect.height + 5, bounds.width - 4 - 10, bounds.height - headerRect.height - footerRect.height - toolbarRect.height - 10);
        }
        if(font.getHeight() > 22)
        {
            rowHeight = 3 * font.getHeight() + 2;
        } else
        {
            rowHeight = 68;
        }
        rowsPerPage = listRect.height / rowHeight;
        rowHeight = listRect.height / rowsPerPage;
    }

    public final void initLayout()
    {
        // Header and footer are 24-pixel bands at the top and bottom, and the toolbar is the
        // 24-pixel band just above the footer.
        headerRect = new Rect(bounds.x, bounds.y, bounds.width, 24);
        footerRect = new Rect(bounds.x, bounds.y + bounds.height - 24, bounds.width, 24);
        toolbarRect = new Rect(bounds.x, footerRect.y - 24, bounds.width, 24);
        listRect = new Rect(bounds.x + 5, bounds.y + headerRect.height + 5, bounds.width - 4 - 10, bounds.height - headerRect.height - footerRect.height - toolbarRect.height - 10);
        // Unlike updateLayout, the height test and the row height here use the font height plus 3.
        if(font.getHeight() + 3 > 22)
        {
            rowHeight = 3 * (font.getHeight() + 3) + 2;
        } else
        {
            rowHeight = 68;
        }
        rowsPerPage = listRect.height / rowHeight;
        rowHeight = listRect.height / rowsPerPage;
    }

    /**
     * Builds the first page from element 0 upward, prepending each row so that element 0 ends in
     * the bottom row. loaded stays false on a null or empty vector or on a null element. A null
     * element part way through leaves the rows already built in visibleItems.
     */
    private void loadVisibleItems()
    {
        Event event = null;
        int i = 0;
        if(messages == null)
        {
            loaded = false;
            return;
        }
        if(messages.size() == 0)
        {
            loaded = false;
            return;
        }
        if(rowsPerPage > messages.size())
        {
            for(i = 0; i < messages.size(); i++)
            {
                event = (Event)messages.elementAt(i);
                if(event == null)
                {
                    loaded = false;
                    return;
                }
                addItem(event, true);
            }

            // Shrinking rowsPerPage to the event count makes paging and the page counter treat the
            // whole list as one page.
            rowsPerPage = messages.size();
        } else
        {
            for(i = 0; i < rowsPerPage; i++)
            {
                event = (Event)messages.elementAt(i);
                if(event == null)
                {
                    loaded = false;
                    return;
                }
                addItem(event, true);
            }

        }
        loaded = true;
    }

    /**
     * Category 1 events become notice rows whose body depends on the subtype, with a
     * SUBTYPE/FROMUIN/MSG record kept alongside; subtype 10 is the only one built expanded. Other
     * events become chat rows: direction 1 and selfName when sent by selfId, otherwise direction 2
     * and the source's name.
     */
    private ToolbarDrawer createItem(Event event)
    {
        if(event.getCategory() == 1)
        {
            String body = GameContext.formatDateTime(event.getTime());
            String header = event.getSenderName();
            header = header + " " + body;
            int subtype = event.getType();
            boolean expanded = false;
            if(subtype == 1)
                body = event.getSenderId() + UiStrings.getString(24) + event.getText();
            else if(subtype == 0)
                body = event.getSenderId() + UiStrings.getString(25) + event.getText();
            else if(subtype == 6)
                body = event.getSenderId() + UiStrings.getString(15) + event.getText();
            else if(subtype == 8)
                body = imageMessageText;
            else if(subtype == 2)
                body = UiStrings.formatString(20, new String[] { String.valueOf(event.getSenderId()) });
            else if(subtype == 3)
                body = UiStrings.formatString(21, new String[] { String.valueOf(event.getSenderId()) });
            else if(subtype == 4)
            {
                body = event.getSenderId() + UiStrings.getString(22) + UiStrings.getString(23);
            } else
            {
                if(subtype == 7)
                    body = event.getSenderId() + mediaSuffix;
                else
                if(subtype == 10)
                {
                    body = GroupManager.formatNotice(event.getText());
                    expanded = true;
                } else
                {
                    body = event.getText();
                }
            }
            String record = (new StringBuffer("SUBTYPE=")).append(subtype).append("&FROMUIN=").append(event.getSenderId()).append("&MSG=").append(event.getText()).toString();
            return new ToolbarDrawer(header, body, record, font, listRect.width, expanded);
        }
        String sender = null;
        int direction = 0;
        if(selfId == event.getSenderId())
        {
            sender = selfName;
            direction = 1;
        } else
        {
            sender = source.getName();
            direction = 2;
        }
        ToolbarDrawer item = null;
        // Type 2 events carry a transfer record whose parsed state picks the menu category;
        // category 5 yields a row that shows only the status text.
        if(event.getType() == 1)
        {
            String header = GameContext.formatDateTime(event.getTime());
            header = sender + " " + header;
            item = new ToolbarDrawer(header, event.getText(), font, listRect.width, -1, direction, false);
        } else
        if(event.getType() == 2)
        {
            String header = GameContext.formatDateTime(event.getTime());
            header = sender + " " + header;
            String record = event.getText();
            int state = ConversationScreen.parseState(record);
            int category = ConversationScreen.getMenuCategory(state);
            int fileType = ConversationScreen.getFileType(record);
            String status = ConversationScreen.describeStatus(fileType, state);
            String size = ConversationScreen.getFileSize(record);
            String path = ConversationScreen.getFilePath(record);
            String fileName = ConversationScreen.getFileName(record);
            if(category == 5)
            {
                item = new ToolbarDrawer("", status, font, listRect.width);
            } else
            {
                // File type 2 shows the status without the size prefix.
                if(fileType != 2)
                    status = size + " " + status;
                ToolbarDrawer fileItem = new ToolbarDrawer(header, status, record, category, fileType, font, listRect.width, direction);
                item = fileItem;
                // The note is added only for incoming transfers in state 6 or 31 that carry a file
                // path.
                if(path != null && path.length() > 0 && selfId != event.getSenderId() && (state == 6 || state == 31))
                {
                    path = UiStrings.getString(634) + " " + path + fileName;
                    fileItem.addNote(path, app.theme.noteColor);
                }
            }
        } else
        if(event.getType() == 3)
        {
            item = new ToolbarDrawer("", UiStrings.getString(332), font, listRect.width);
        } else
        {
            item = new ToolbarDrawer("", "", font, listRect.width, -1, direction, false);
        }
        return item;
    }

    // prepending puts later messages above earlier ones on screen
    private void addItem(Event event, boolean atTop)
    {
        if(visibleItems.size() < rowsPerPage)
        {
            ToolbarDrawer item = createItem(event);
            if(atTop)
                visibleItems.insertElementAt(item, 0);
            else
                visibleItems.addElement(item);
        }
    }

    /**
     * Shifts the window one event toward higher indices by dropping the bottom row and prepending
     * the next higher-index event. Example: 5 events, 3 rows and offset 0 show 2,1,0 from top to
     * bottom; one call sets offset 1 and shows 3,2,1. It does nothing once the top row holds the
     * last event.
     */
    private void scrollForward()
    {
        int count = messages.size();
        if(scrollOffset + rowsPerPage < count)
        {
            scrollOffset++;
            visibleItems.removeElementAt(visibleItems.size() - 1);
            addItem((Event)messages.elementAt(scrollOffset + Math.min(count, rowsPerPage) - 1), true);
        }
    }

    /**
     * Reverse of scrollForward: drops the top row and appends the element at the new offset at the
     * bottom, so 3,2,1 becomes 2,1,0 as offset goes from 1 to 0.
     */
    private void scrollBackward()
    {
        if(scrollOffset != 0)
        {
            scrollOffset--;
            visibleItems.removeElementAt(0);
            addItem((Event)messages.elementAt(scrollOffset), false);
        }
    }

    /**
     * Returns the window to offset 0 and selects the bottom row, which holds element 0; the rows
     * are rebuilt only when the offset was not already 0.
     */
    private void scrollToTop()
    {
        int count = Math.min(rowsPerPage, messages.size());
        selectedIndex = count - 1;
        if(scrollOffset != 0)
        {
            scrollOffset = 0;
            visibleItems = new Vector();
            for(int row = 0; row < count; row++)
                addItem((Event)messages.elementAt(scrollOffset + row), true);

        } else
        {
            return;
        }
    }

    /**
     * Moves the window one page toward element 0 and rebuilds the rows. If a full step would pass
     * 0, the offset is clamped to 0 and the bottom row is selected; at offset 0 only the selection
     * moves. Example: 3 rows at offset 2 go to offset 0 with selectedIndex 2.
     */
    private void pageUp()
    {
        if(scrollOffset != 0)
        {
            if(scrollOffset - rowsPerPage >= 0)
            {
                scrollOffset -= rowsPerPage;
            } else
            {
                scrollOffset = 0;
                selectedIndex = rowsPerPage - 1;
            }
            visibleItems = new Vector();
            int count = Math.min(rowsPerPage, messages.size());
            for(int row = 0; row < count; row++)
                addItem((Event)messages.elementAt(scrollOffset + row), true);

        } else
        {
            selectedIndex = Math.min(rowsPerPage, messages.size()) - 1;
        }
    }

    /**
     * Moves the window one page toward the last event. If a full step would run past the end,
     * offset becomes size minus rowsPerPage and the top row is selected. Example: 8 events, 3
     * rows, offset 3: 3 + 6 > 8, so offset becomes 5 and the rows show 7,6,5. At the end only the
     * top row is selected.
     */
    private void pageDown()
    {
        if(scrollOffset + rowsPerPage < messages.size())
        {
            if(scrollOffset + (rowsPerPage << 1) > messages.size())
            {
                scrollOffset = messages.size() - rowsPerPage;
                selectedIndex = 0;
            } else
            {
                scrollOffset += rowsPerPage;
            }
            visibleItems = new Vector();
            int count = Math.min(rowsPerPage, messages.size());
            for(int row = 0; row < count; row++)
                addItem((Event)messages.elementAt(scrollOffset + row), true);

        } else
        {
            selectedIndex = 0;
        }
    }

    /**
     * Gives the selected event's position as count minus its index in messages, between the fixed
     * prefix and suffix characters. Example: 5 events, 3 rows, offset 0: the bottom row
     * (selectedIndex 2, element 0) gives 5 - 0 - (3 - 2) + 1 = 5, and the top row gives 3.
     */
    private String pageInfo()
    {
        String info = null;
        int count = 0;
        if(messages != null && (count = messages.size()) > 0)
            info = (new StringBuffer("\u7b2c")).append(messages.size() - scrollOffset - (Math.min(count, rowsPerPage) - selectedIndex) + 1).append("/").append(count).append("\u6761").toString();
        else
            info = "\u7b2c0/0\u6761";
        return info;
    }

  /**
   * Keys go to whichever layer is on top: the primary menu, then the secondary menu, then an
   * active notice dialog, and only then the toolbar or the list.
   */
  protected final void handleKey(int key)
  {
    if (primaryMenu.isVisible())
    {
      primaryMenu.handleKey(key);
      return;
    }
    if (secondaryMenu.isVisible())
    {
      secondaryMenu.handleKey(key);
      return;
    }
    if (NoticeBar.isActive())
    {
      app.dialogs.handleKey(key);
      return;
    }
    // In toolbar focus, UP returns to the list only if rows were loaded. FIRE requests the profile
    // for source.
    if (toolbarFocused)
    {
      int action = display.getGameAction(key);
      if ((key == Platform.rightSoftKey()) || (key == Platform.backKey()))
      {
        dismiss();
        return;
      }
      if ((action == Canvas.UP) && (loaded))
        toolbarFocused = false;
      else if (action == Canvas.FIRE)
        this.app.requestProfile(this.source.getId(), "g_f=764");
    }
    else
    {
      int action = display.getGameAction(key);
      // The '4', '1', '3' and '6' keys are checked before soft keys and game actions.
      switch (key)
      {
      case Canvas.KEY_NUM4:
        pageUp();
        return;
      case Canvas.KEY_NUM1:
        pageDown();
        return;
      case Canvas.KEY_NUM3:
        this.selectedIndex = 0;
        // Jumps to the last page and selects the top row, which holds the highest-index event; the
        // offset is clamped at 0 when there are fewer events than a page.
        this.scrollOffset = (this.messages.size() - this.rowsPerPage);
        if (this.scrollOffset < 0)
          this.scrollOffset = 0;
        this.visibleItems = new Vector();
        int count = Math.min(this.rowsPerPage, this.messages.size());
        for (int row = 0; row < count; row++)
          addItem((Event)this.messages.elementAt(this.scrollOffset + row), true);
        return;
      case Canvas.KEY_NUM6:
        scrollToTop();
        return;
      }
      // The left soft key opens the full options menu, and FIRE opens the smaller popup below.
      // Neither opens when nothing is loaded.
      if (key == Platform.leftSoftKey())
      {
        if (loaded)
        {
          this.primaryMenu.clear();
          selectCurrent();
          // A queue source offers only open and delete. Otherwise the choices depend on the
          // selected row's type: type 0 gets open, copy, 225 and 2001, and type 1 gets open only
          // when its transfer state is 6 or 31.
          if (this.source instanceof MessageQueue)
          {
            this.primaryMenu.add(new MenuItem(UiStrings.getString(228), 403, this, 0));
            this.primaryMenu.add(new MenuItem(deleteAction, 408, this, 0));
          }
          else
          {
            if (this.selectedItem.type == 0)
            {
              this.primaryMenu.add(new MenuItem(UiStrings.getString(228), 403, this, 0));
              if ((this.source instanceof MessageList))
                this.primaryMenu.add(new MenuItem(UiStrings.getString(34), 406, this, 0));
              else
                this.primaryMenu.add(new MenuItem(UiStrings.getString(34), 406, this, 2));
              this.primaryMenu.add(new MenuItem(UiStrings.getString(229), 225, this, 0));
              this.primaryMenu.add(new MenuItem(UiStrings.getString(227), 2001, this, 0));
            }
            else if (this.selectedItem.type == 1)
            {
              int state = ConversationScreen.parseState(this.selectedItem.text);
              if ((state == 6) || (state == 31))
                this.primaryMenu.add(new MenuItem(UiStrings.getString(32), 403, this, 0));
            }
            if ((this.source instanceof MessageList))
              this.primaryMenu.add(new MenuItem(UiStrings.getString(36), 405, this, 0));
            else if ((this.source instanceof MessageQueue))
              this.primaryMenu.add(new MenuItem(deleteAction, 408, this, 0));
          }
          // The menu is left-aligned with the list, with its bottom edge on the footer's top.
          this.primaryMenu.setPosition(this.listRect.x, this.footerRect.y - this.primaryMenu.getHeight());
          this.primaryMenu.setVisible(true);
        }
      }
      else if ((key == Platform.rightSoftKey()) || (key == Platform.backKey()))
      {
        dismiss();
      }
      else if (action == Canvas.FIRE)
      {
        if (loaded)
        {
          // Same choices as the primary menu, except that copy appears only for a chat source; the
          // menu is shown only when it got at least one item.
          this.secondaryMenu.clear();
          selectCurrent();
          if (this.source instanceof MessageQueue)
          {
            this.secondaryMenu.add(new MenuItem(UiStrings.getString(228), 403, this, 0));
            this.secondaryMenu.add(new MenuItem(deleteAction, 408, this, 0));
            this.secondaryMenu.setVisible(true);
          }
          else
          {
            if (this.selectedItem.type == 0)
            {
              this.secondaryMenu.add(new MenuItem(UiStrings.getString(228), 403, this, 0));
              if ((this.source instanceof MessageList))
                this.secondaryMenu.add(new MenuItem(UiStrings.getString(34), 406, this, 0));
              this.secondaryMenu.add(new MenuItem(UiStrings.getString(229), 225, this, 0));
              this.secondaryMenu.add(new MenuItem(UiStrings.getString(227), 2001, this, 0));
            }
            else if (this.selectedItem.type == 1)
            {
              int state = ConversationScreen.parseState(this.selectedItem.text);
              if ((state == 6) || (state == 31))
                this.secondaryMenu.add(new MenuItem(UiStrings.getString(32), 403, this, 0));
            }
            if ((this.source instanceof MessageList))
              this.secondaryMenu.add(new MenuItem(UiStrings.getString(36), 405, this, 0));
            else if ((this.source instanceof MessageQueue))
              this.secondaryMenu.add(new MenuItem(deleteAction, 408, this, 0));
          }
          if (this.secondaryMenu.size() > 0)
            this.secondaryMenu.setVisible(true);
        }
      }
      else if (action == Canvas.UP)
      {
        // UP on the top row shifts the window instead of moving the selection.
        if (this.selectedIndex > 0)
          this.selectedIndex -= 1;
        else
          scrollForward();
      }
      else if (action == Canvas.DOWN)
      {
        // DOWN on the bottom row of the first page of a chat moves focus to the toolbar; the
        // scrollBackward call that follows does nothing, because the offset is 0.
        if ((this.scrollOffset == 0) && (this.selectedIndex == this.visibleItems.size() - 1) && (this.source != null) && ((this.source instanceof MessageList)))
          this.toolbarFocused = true;
        if (this.selectedIndex < this.visibleItems.size() - 1)
          this.selectedIndex += 1;
        else
          scrollBackward();
      }
      else if (action == Canvas.LEFT)
      {
        pageDown();
      }
      else if (action == Canvas.RIGHT)
        pageUp();
    }
  }

    /**
     * Empties messages in place and resets the position, so pageInfo gives the zero form, which is
     * queued as status text. visibleItems is left as it is, but paint shows the empty text because
     * both callers set loaded to false first.
     */
    private void reloadItems()
    {
        scrollOffset = 0;
        messages.removeAllElements();
        selectedIndex = 0;
        app.queueStatusText(pageInfo(), -1L, true);
    }

  /**
   * When a notice dialog is showing and not scrolling, only the dialog and its soft keys are
   * drawn. The body is redrawn only while no menu is open or when CommandMenu reports a pending
   * repaint.
   */
  public final void paint(Graphics g)
  {
    if ((NoticeBar.isActive()) && (!this.app.dialogs.isScrolling()))
    {
      this.app.dialogs.paint(this.bounds.y + this.bounds.height - 24, g);
      this.app.drawSoftKeyBar(false, this.app.dialogs.getLeftLabel(), this.app.dialogs.getRightLabel(), g);
      return;
    }
    if (!this.secondaryMenu.isVisible() && !this.primaryMenu.isVisible() || CommandMenu.isRepaintPending())
    {
      g.setColor(this.app.theme.backgroundColor);
      g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
      this.app.drawTitle(this.title, GameContext.ALIGN_LEFT, g);
      g.setFont(this.font);
      // The clip keeps the right-aligned page info from drawing over the title.
      g.setClip(this.titleWidth + 10, 0, this.bounds.width - this.titleWidth - 10, this.bounds.height);
      TextRenderer.drawString(pageInfo(), this.bounds.width - 5, (24 - this.fontHeight) / 2, Graphics.TOP | Graphics.RIGHT, g);
      g.setClip(0, 0, this.bounds.width, this.bounds.height);
      if (!this.loaded)
      {
        g.setColor(this.app.theme.hintColor);
        TextRenderer.drawString(this.emptyText, this.listRect.x, this.listRect.y, Graphics.TOP | Graphics.LEFT, g);
      }
      else if (this.visibleItems.size() != 0)
      {
        ToolbarDrawer item = null;
        int rowY = 0;
        int row = 0;
        // The border sits at selectedIndex times rowHeight, matching the row positions drawn
        // below.
        if (!this.toolbarFocused)
          this.app.conversationScreen.drawBorderRect(this.listRect.x - 2, this.listRect.y + this.selectedIndex * this.rowHeight, this.listRect.width + 3, this.rowHeight - 2, g);
        for (row = 0; (row < this.rowsPerPage) && (row <= this.visibleItems.size() - 1); row++)
        {
          item = (ToolbarDrawer)this.visibleItems.elementAt(row);
          this.rowRect.set(this.listRect.x, this.listRect.y + rowY, this.listRect.width, this.rowHeight - 1);
          item.paint(this.rowRect.x, this.rowRect.y, 0, 2, row == this.selectedIndex, g);
          // Rows whose state is above 3 get a 16 by 16 icon, cut from the strip at x 128, in their
          // bottom-right corner.
          if (item.state > 3)
          {
            int iconX = this.rowRect.x + this.rowRect.width - 1 - 16;
            int iconY = this.rowRect.y + this.rowRect.height - 2 - 16;
            GraphicsUtil.drawRegion(ImageLoader.load("/im16.png"), iconX, iconY, 128, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
          }
          rowY += this.rowHeight;
        }
        // No scroll bar when rowsPerPage equals the event count, which loadVisibleItems arranges
        // whenever all events fit on one page.
        if (this.rowsPerPage != this.messages.size())
        {
          int count = this.messages.size();
          int width = this.bounds.width - 4;
          int top = this.listRect.y - 5;
          int height = this.listRect.height + 10;

          // Zero-based form of the number shown by pageInfo.
          int position = count - this.scrollOffset - (Math.min(count, this.rowsPerPage) - this.selectedIndex);

          this.app.drawScrollBar(position, count, width, top, height, g);
        }
      }
      if ((this.source != null) && ((this.source instanceof MessageList)))
      {
        g.setColor(this.app.theme.toolbarColor);
        g.fillRect(this.toolbarRect.x, this.toolbarRect.y, this.toolbarRect.width, this.toolbarRect.height);
        GraphicsUtil.drawRegion(ImageLoader.load("/im16.png"), this.toolbarRect.x + 5, this.toolbarRect.y + (this.toolbarRect.height - 16) / 2, 192, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
        g.setFont(this.font);
        if (this.toolbarFocused)
        {
          int labelY = this.toolbarRect.y + (this.toolbarRect.height - this.fontHeight) / 2;
          int labelX = this.toolbarRect.x + 10 + 16;
          g.setColor(this.app.theme.highlightColor);
          g.fillRect(labelX - 1, labelY - 1, this.actionLabelWidth + 2, this.fontHeight + 2);
          g.setColor(this.app.theme.highlightTextColor);
          TextRenderer.drawString(UiStrings.getString(596), labelX, labelY, Graphics.TOP | Graphics.LEFT, g);
          g.drawLine(labelX, labelY + this.fontHeight, labelX + this.actionLabelWidth, labelY + this.fontHeight);
        }
        else
        {
          g.setColor(this.app.theme.toolbarTextColor);
          TextRenderer.drawString(UiStrings.getString(596), this.toolbarRect.x + 10 + 16, this.toolbarRect.y + (this.toolbarRect.height - this.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, g);
        }
      }
      CommandMenu.repaintDone();
      // With the primary menu open, everything above the soft key bar is shaded. With the
      // secondary menu open, the areas above and below the selected row and a 4-pixel strip at its
      // right edge are shaded, leaving the row visible.
      if (this.primaryMenu.isVisible())
      {
        UiPainter.drawShadowBand(g, 0, 0, this.bounds.width, this.bounds.height - 24);
      }
      else if (this.secondaryMenu.isVisible())
      {
        UiPainter.drawShadowBand(g, 0, 0, this.bounds.width, this.listRect.y + this.selectedIndex * this.rowHeight);
        UiPainter.drawShadowBand(g, 0, this.listRect.y + (this.selectedIndex + 1) * this.rowHeight, this.bounds.width, this.bounds.height - this.listRect.y - (this.selectedIndex + 1) * this.rowHeight - 24);
        UiPainter.drawShadowBand(g, this.bounds.width - 4, this.listRect.y + this.selectedIndex * this.rowHeight, 4, this.rowHeight);
      }
    }
    // The menu label appears only while rows are loaded and the list has focus.
    if (!this.loaded)
    {
      this.app.drawSoftKeyBar(false, "", this.backLabel, g);
    }
    else if (this.toolbarFocused)
    {
      this.app.drawSoftKeyBar(false, "", this.backLabel, g);
    }
    else
    {
      this.app.drawSoftKeyBar(false, this.menuLabel, this.backLabel, g);
    }
    if (this.primaryMenu.isVisible())
    {
      this.primaryMenu.paint(g);
      this.app.drawSoftKeyBar(false, UiStrings.getString(218), UiStrings.getString(238), g);
    }
    if (this.secondaryMenu.isVisible())
    {
      // The popup is centred horizontally at the selected row's top. If it would reach the list
      // bottom, it goes 3 pixels above that bottom when there is room above the row, and otherwise
      // it is centred in the list.
      int menuX = (this.display.getWidth() - this.secondaryMenu.getWidth()) / 2;
      int menuY = this.listRect.y + this.selectedIndex * this.rowHeight;
      int listBottom = this.listRect.y + this.listRect.height;
      int listTop = this.listRect.y;
      if (menuY + this.secondaryMenu.getHeight() >= listBottom)
        if (menuY - this.secondaryMenu.getHeight() > listTop)
          menuY = listBottom - this.secondaryMenu.getHeight() - 3;
        else
          menuY = listTop + (listBottom - listTop - this.secondaryMenu.getHeight()) / 2;
      this.secondaryMenu.paint(menuX, menuY, g);
      this.app.drawSoftKeyBar(false, UiStrings.getString(218), UiStrings.getString(238), g);
    }
  }

    /**
     * When visibleItems is empty, selectedItem keeps whatever it held before.
     */
    private void selectCurrent()
    {
        if(visibleItems.size() > 0)
        {
            selectedItem = (ToolbarDrawer)visibleItems.elementAt(selectedIndex);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Commands 401 and 402 move the selection down or up, shifting the window at the edge, and
     * then open the newly selected row through 403.
     */
    public final void onCommand(int cmd)
    {
        switch(cmd)
        {
        case 400:
            dismiss();
            return;

        case 401:
            if(selectedIndex < visibleItems.size() - 1)
            {
                selectedIndex++;
            } else
            {
                scrollBackward();
            }
            onCommand(403);
            return;

        case 402:
            if(selectedIndex > 0)
            {
                selectedIndex--;
            } else
            {
                scrollForward();
            }
            onCommand(403);
            return;

        case 403:
            selectCurrent();
            ContentViewer opener = new ContentViewer(app);
            opener.open(selectedItem, source);
            return;

        case 406:
            selectCurrent();
            if(selectedItem != null)
            {
                ConversationScreen.copyToClipboard(EmojiRenderer.decode(selectedItem.text));
            }
            break;

        case 225:
            selectCurrent();
            if(selectedItem != null)
            {
                SmsSender.send(app, selectedItem.text);
            }
            break;

        case 2001:
            selectCurrent();
            if(selectedItem != null)
            {
                app.messageRouter.compose(app, 0, null, 103, EmojiRenderer.decode(selectedItem.text), false);
            }
            break;

        case 61:
            app.sendMail(source.getId(), 4);
            break;

        // Clear commands only open a confirmation dialog tagged with their id; the clearing
        // happens in onFire or onLeftSoftKey.
        case 405:
            app.showDialog(UiStrings.getString(37), UiStrings.getString(0), UiStrings.getString(2), clearChatDialogId, this);
            break;

        case 408:
            app.showDialog(deleteConfirmText, UiStrings.getString(0), UiStrings.getString(2), clearQueueDialogId, this);
            break;

        // After dismiss the display has gone back, so getScreen returns the previous screen, and
        // the conversation is opened only when that screen is not a ConversationScreen.
        case 407:
            if(source instanceof MessageList)
            {
                MessageList chat = (MessageList)source;
                dismiss();
                if(!(display.getScreen() instanceof ConversationScreen))
                {
                    app.conversationScreen.openConversation(chat);
                }
                break;
            }
            break;
        }
    }

  /**
   * The dialog id selects what to clear. The chat clear also refreshes the conversationScreen when it needs
   * it.
   */
  public final void onFire(Object obj)
  {
    // The id is read before dialogs.reset() is called.
    int dialogId = this.app.dialogs.getDialogId();
    this.app.dialogs.reset();
    if (dialogId == clearChatDialogId)
    {
      AccountStore.clearMessages();
      this.loaded = false;
      if (this.app.conversationScreen.isActive())
        this.app.conversationScreen.resetInput();
      reloadItems();
    }
    else if (dialogId == clearQueueDialogId)
    {
      AccountStore.clearQueuedMessages();
      this.loaded = false;
      reloadItems();
    }
  }

  /**
   * Confirms the same way as onFire, clearing stored chat or queued messages depending on the
   * dialog id.
   */
  public final void onLeftSoftKey(Object obj)
  {
    int dialogId = this.app.dialogs.getDialogId();
    this.app.dialogs.reset();
    if (dialogId == clearChatDialogId)
    {
      AccountStore.clearMessages();
      this.loaded = false;
      if (this.app.conversationScreen.isActive())
        this.app.conversationScreen.resetInput();
      reloadItems();
    }
    else if (dialogId == clearQueueDialogId)
    {
      AccountStore.clearQueuedMessages();
      this.loaded = false;
      reloadItems();
    }
  }

    /**
     * Cancels without clearing anything; the dialog is reset only when it is one of this screen's
     * two confirmations.
     */
    public final void onRightSoftKey(Object obj)
    {
        int dialogId = app.dialogs.getDialogId();
        if(dialogId == clearChatDialogId)
        {
            app.dialogs.reset();
            return;
        }
        if(dialogId == clearQueueDialogId)
        {
            app.dialogs.reset();
            return;
        } else
        {
            return;
        }
    }

}
