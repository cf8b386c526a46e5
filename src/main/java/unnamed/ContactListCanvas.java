/*
 * Draws and drives a scrollable, collapsible contact list on a J2ME canvas, in one of three modes
 * fixed at construction. refresh() rebuilds `items` from AccountStore: mode 0 groups friends,
 * chats and queues under headers with online/total counts, mode 1 builds four fixed headers plus a
 * rotating banner, and mode 2 lists chat groups flat. draw() walks `items`, and the children of
 * each expanded kind-0 row, in one flattened row order; selectedIndex, firstRow and selectItem()
 * count rows the same way. It then paints the banner, scroll bar and status bar and sets the title
 * and subtitle. onTap() sends keys to any open menu first, otherwise builds the main or context
 * menu, whose MenuItem ids come back through onCommand(); dialog answers arrive in
 * onLeftSoftKey(). A selectedIndex of -1 means the banner row is selected, which pauses its
 * rotation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactListCanvas extends ItemList implements ActionListener, KeyHandler {
   /**
    * Labels are read once from UiStrings. Expand, collapse, group, contact and profile become
    * subtitles in draw(), default is the resting title, and share, rename and offline are menu
    * captions.
    */
   private final String expandLabel;
   private final String collapseLabel;
   private final String shareLabel;
   private final String renameLabel;
   private final String offlineLabel;
   private final String profileLabel;
   private final String defaultLabel;
   private final String groupLabel;
   private final String contactLabel;
   /**
    * Picks the loader refresh() runs: 0 loadGroups, 1 loadSpecialItems, 2 loadChats. refreshById
    * and populateItem act only in mode 1, updateCounts only in mode 0. enter() counts a tab view
    * in mode 0 and loads the banner in mode 1.
    */
   private final int mode;
   private int width;
   private int height;
   /**
    * Vertical padding that centres the whole rows in the usable height. For example, height 100
    * with rowHeight 18 gives 5 rows and (100 - 90) / 2 = 5 pixels.
    */
   private int topOffset;
   private int visibleRows;
   /**
    * firstRow is the flattened row shown in the top slot. selectedIndex is the flattened row of
    * the selection, or -1 while the banner is selected.
    */
   private int firstRow;
   private int selectedIndex;
   /**
    * mainMenu opens on the left soft key, contextMenu on the right soft key, and subMenu hangs off
    * mainMenu for commands 11 to 14 and 1002.
    */
   private CommandMenu mainMenu;
   private CommandMenu subMenu;
   private CommandMenu contextMenu;
   private int fontHeight;
   private int rowHeight;
   /**
    * One "(online/total)" string per top-level row, indexed by position in items. Only loadGroups
    * builds it; while it is null, headers show their child count instead.
    */
   private String[] groupCounts;
   private GameContext host;
   /**
    * When set, rows whose status is 20 are left out by loadGroups and by populateItem for the
    * group and system headers. Toggled by '*' and by commands 1028 and 1029.
    */
   private boolean hideOffline;
   /**
    * State of the signature marquee for the selected contact. scrollTimer -1 stops scrolling after
    * one full pass, until a different signature is drawn.
    */
   private int scrollOffset;
   private int scrollTimer;
   private String scrollText;
   /**
    * 72 pixels reserved above the rows in mode 1 while a banner image is shown, otherwise 0;
    * drawItem and drawContact push every row down by it.
    */
   private int previewExtraHeight;
   /**
    * Parallel arrays of previewCount entries, filled in enter() and dropped in exit().
    */
   private Image[] previewImages;
   private String[] previewTexts;
   /**
    * frameCounter counts draws while the banner rotates. previewIndex is the entry on show.
    * previewActive is false while the banner row is selected or no banner was loaded.
    */
   private int frameCounter;
   private int previewIndex;
   private boolean previewActive;
   private int previewCount;

   /**
    * Each row is the normal font height plus 4, so a 14-pixel font gives 18-pixel rows. width and
    * height stay 0 until setParent() runs update(). host must already have its display, since all
    * three menus are built on it.
    */
   public ContactListCanvas(Image image, String caption, GameContext host, int mode) {
      super(image, caption);
      this.expandLabel = UiStrings.getString(150);
      this.collapseLabel = UiStrings.getString(149);
      this.shareLabel = UiStrings.getString(399);
      this.renameLabel = UiStrings.getString(263);
      this.offlineLabel = UiStrings.getString(232);
      this.profileLabel = UiStrings.getString(384);
      this.defaultLabel = UiStrings.getString(30);
      this.groupLabel = UiStrings.getString(46);
      this.contactLabel = UiStrings.getString(590);
      this.width = 0;
      this.height = 0;
      this.topOffset = 4;
      this.visibleRows = 0;
      this.firstRow = 0;
      this.selectedIndex = 0;
      this.fontHeight = TextRenderer.normalFont.getHeight();
      this.rowHeight = this.fontHeight + 4;
      this.hideOffline = false;
      this.scrollOffset = 0;
      this.scrollTimer = 0;
      this.scrollText = "";
      this.previewExtraHeight = 0;
      this.previewImages = null;
      this.previewTexts = null;
      this.frameCounter = 0;
      this.previewIndex = 0;
      this.previewActive = true;
      this.previewCount = 0;
      this.host = host;
      this.mainMenu = new CommandMenu(host.display);
      this.subMenu = new CommandMenu(host.display, 1);
      this.contextMenu = new CommandMenu(host.display);
      this.mode = mode;
   }

   /**
    * The list body is repainted only when no menu is open or CommandMenu reports a pending
    * repaint, so an open menu is not drawn over. The status bar, title, subtitle and menu
    * placement are handled on every call.
    */
   public final synchronized void draw(Graphics g) {
      // the preview banner moves on to the next entry every 50 frames
      if(this.previewActive && this.previewCount > 1 && this.previewActive) {
         ++this.frameCounter;
         if(this.frameCounter > Integer.MAX_VALUE) {
            this.frameCounter = 0;
         }

         // frameCounter is raised before the test, so the first switch comes on the 50th rotating
         // draw. previewIndex wraps to 0 after the last entry; with 3 entries it runs 0, 1, 2, 0.
         if(this.frameCounter % 50 == 0) {
            ++this.previewIndex;
            if(this.previewIndex >= this.previewCount) {
               this.previewIndex = 0;
            }

            // The index is checked against ServerClient.getCount(8) at this moment, not against
            // previewCount taken in enter. So a shrunken source never gets an out-of-range URL
            // request.
            if(this.previewIndex >= 0 && this.previewIndex < ServerClient.getCount(8)) {
               this.host.networkLink.addBannerView(ServerClient.getUrl(8, this.previewIndex));
               this.host.networkLink.start();
            }
         }
      }

      // Background is cleared to the theme colour across the full canvas before rows are drawn.
      if(!this.mainMenu.isOpen() && !this.contextMenu.isOpen() || CommandMenu.isRepaintPending()) {
         g.setFont(TextRenderer.normalFont);
         g.setColor(this.host.theme.backgroundColor);
         g.fillRect(0, 0, this.width, this.height);
         int row = 0;
         int count = this.items.size();
         // tick % 4 / 2 yields 0, 0, 1, 1, a one-pixel offset that flips every two ticks; running
         // entries are drawn shifted by it so they jiggle.
         int bounce = this.host.display.getTickCount() % 4 / 2;

         // Every top-level row takes one row number, and an expanded kind-0 row's children follow
         // it directly. Only rows in [firstRow, firstRow + visibleRows) are drawn, into slot row -
         // firstRow; with firstRow 2 and 5 visible rows, rows 2 to 6 fill slots 0 to 4.
         for(int i = 0; i < count; ++i) {
            ListItem group = (ListItem)this.items.elementAt(i);
            if(row >= this.firstRow && row - this.firstRow < this.visibleRows) {
               this.drawItem(group, row == this.selectedIndex, row - this.firstRow, bounce, g);
            }

            ++row;
            if(group.kind == 0 && group.expanded) {
               int childCount = group.children.size();

               for(int j = 0; j < childCount; ++j) {
                  ListItem child = (ListItem)group.children.elementAt(j);
                  if(row >= this.firstRow && row - this.firstRow < this.visibleRows) {
                     this.drawItem(child, row == this.selectedIndex, row - this.firstRow, bounce, g);
                  }

                  ++row;
               }
            }
         }

         // The banner is drawn only when both arrays exist and hold entries at previewIndex. It is
         // centred across the width and inside a 64-pixel band starting at y 4, so a 48-pixel
         // image sits at y 12. It is highlighted when selectedIndex is -1.
         if(this.previewImages != null && this.previewImages.length > 0 && this.previewImages[this.previewIndex] != null && this.previewTexts != null && this.previewTexts.length > 0 && this.previewTexts[this.previewIndex] != null) {
            int previewX = (this.parent.getWidth() - this.previewImages[this.previewIndex].getWidth()) / 2;
            int previewY = 4 + (64 - this.previewImages[this.previewIndex].getHeight()) / 2;
            // drawImageWithLabel draws with the small font, so the caller's font is saved here and
            // restored afterwards.
            Font font = g.getFont();
            this.host.drawImageWithLabel(previewX, previewY, this.selectedIndex == -1, this.previewTexts[this.previewIndex], TextRenderer.smallFont, 1, this.previewImages[this.previewIndex], g);
            g.setFont(font);
         }

         // The scroll bar sits 5 pixels from the right edge and is sized from the selection, the
         // flattened visible count and the rows per page.
         this.host.drawArrowScrollBar(this.selectedIndex, this.countVisibleItems(), this.visibleRows, this.width - 5, 0, this.height, g);
         CommandMenu.repaintDone();
         // setSelected(true) is passed while either menu is open and setSelected(false) otherwise.
         if(!this.mainMenu.isOpen() && !this.contextMenu.isOpen()) {
            if(!this.contextMenu.isOpen() && !this.mainMenu.isOpen()) {
               this.setSelected(false);
            }
         } else {
            this.setSelected(true);
         }
      }

      // The status bar is drawn 24 pixels above the bottom edge whenever the host holds non-empty
      // status text.
      if(this.host.getStatusText() != null && this.host.getStatusText().length() > 0) {
         this.host.drawStatusBar(this.height - 24, g);
      }

      // The title falls back to defaultLabel on each draw. An open menu replaces title and
      // subtitle with fixed strings and is anchored to the bottom edge: the main menu at the left,
      // the context menu at the right. It is also handed to chatPanel as its overlay.
      this.title = this.defaultLabel;
      if(this.mainMenu.isOpen()) {
         this.mainMenu.setPosition(0, this.parent.getHeight() - this.mainMenu.getHeight());
         this.host.chatPanel.setOverlay(this.mainMenu);
         this.title = UiStrings.getString(218);
         this.subtitle = UiStrings.getString(238);
      } else if(this.contextMenu.isOpen()) {
         this.contextMenu.setPosition(this.parent.getWidth() - this.contextMenu.getWidth(), this.parent.getHeight() - this.contextMenu.getHeight());
         this.host.chatPanel.setOverlay(this.contextMenu);
         this.title = UiStrings.getString(218);
         this.subtitle = UiStrings.getString(238);
      } else {
         // With no menu open, the subtitle names what the right soft key does for the selected
         // row, following onTap's branches. Chat-header children get the literal close text,
         // ContactItem gets groupLabel, MessageQueue gets profileLabel, and a header gets collapse
         // or expand.
         ListItem selected = this.itemAt(this.selectedIndex);
         int chatGroup = 0;

         // A null selection, a null parent or parent data that is not an Integer throws here and
         // leaves chatGroup at 0, which is then treated as an ordinary group.
         try {
            if(selected.kind == 1) {
               chatGroup = ((Integer)selected.parent.data).intValue();
            }
         } catch (Exception e) {
            ;
         }

         if(selected == null) {
            this.subtitle = "";
         } else if(chatGroup == -1) {
            this.subtitle = "结束会话";
         } else if(selected.data instanceof MessageList) {
            // Type-9 contacts get no right-key action in onTap, so their subtitle is blank.
            if(((MessageList)selected.data).getType() == 9) {
               this.subtitle = "";
            } else {
               this.subtitle = this.contactLabel;
            }
         } else if(selected.data instanceof ContactItem) {
            this.subtitle = this.groupLabel;
         } else if(selected.data instanceof MessageQueue) {
            this.subtitle = this.profileLabel;
         } else if(selected.kind == 0) {
            if(selected.expanded) {
               this.subtitle = this.collapseLabel;
            } else {
               this.subtitle = this.expandLabel;
            }
         }
      }

      // While AccountStore reports offline, the title is cleared and at most one open menu is shut
      // per draw, innermost first. With both the submenu and the main menu open, it takes two
      // draws to close both.
      if(AccountStore.isOffline()) {
         this.title = "";
         this.subtitle = UiStrings.getString(2);
         if(this.subMenu.isOpen()) {
            this.subMenu.setOpen(false);
         } else if(this.mainMenu.isOpen()) {
            this.mainMenu.setOpen(false);
         } else if(this.contextMenu.isOpen()) {
            this.contextMenu.setOpen(false);
         }

      }
   }

   /**
    * Kind 1 rows are drawn as contacts indented 16 pixels and kind 2 rows flush left. Every other
    * kind is drawn as a header row.
    */
   private void drawItem(ListItem item, boolean selected, int row, int bounce, Graphics g) {
      if(item.kind == 1) {
         this.drawContact(item, selected, 16, row, bounce, g);
      } else if(item.kind == 2) {
         this.drawContact(item, selected, 0, row, bounce, g);
      } else {
         // Header rows use the same slot arithmetic as contacts: topOffset + slot * rowHeight,
         // moved down past the banner in mode 1. With topOffset 5 and rowHeight 18, slot 2 starts
         // at y 41.
         int y = this.topOffset + row * this.rowHeight;
         if(this.mode == 1) {
            y += this.previewExtraHeight;
         }

         // A collapsed header gets a two-tone rule along its bottom edge, spanning x 4 to width -
         // 13.
         if(item.kind == 0 && !item.expanded) {
            g.setColor(this.host.theme.separatorTop);
            g.drawLine(4, y + this.rowHeight - 1, this.width - 5 - 8, y + this.rowHeight - 1);
            g.setColor(this.host.theme.separatorBottom);
            g.drawLine(4, y + this.rowHeight, this.width - 5 - 8, y + this.rowHeight);
         }

         if(selected) {
            this.host.draw3DBorder(4, y, this.width - 5 - 8, this.rowHeight, g);
         }

         if(selected) {
            g.setColor(this.host.theme.selectedTextColor);
         } else {
            g.setColor(this.host.theme.textColor);
         }

         // The header looks for its first running child. Every child's data is cast to
         // ScheduledTask, so header children must hold ScheduledTask data.
         int childCount = item.children.size();
         ScheduledTask running = null;

         for(int i = 0; i < childCount; ++i) {
            ScheduledTask task;
            if((task = (ScheduledTask)((ListItem)item.children.elementAt(i)).data).isRunning()) {
               running = task;
               break;
            }
         }

         if(running == null) {
            // Names are anchored TOP | LEFT and the counts below TOP | RIGHT, so a count's right
            // edge sits at width - 14.
            TextRenderer.drawText(item.text, 26, y + (this.rowHeight - this.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, g);
         } else {
            // With a running child, that child's avatar is drawn before the header name, bouncing,
            // and the name moves from x 26 to x 48 to make room.
            GameContext.drawUser(running, true, bounce + 37, y + this.rowHeight / 2 + bounce, 3, g);
            TextRenderer.drawText(item.text, 48, y + (this.rowHeight - this.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, g);
         }

         // groupCounts is indexed by the header's position in items, which loadGroups keeps
         // aligned with the headers it builds.
         if(this.groupCounts != null) {
            TextRenderer.drawText(this.groupCounts[this.items.indexOf(item)], this.width - 6 - 4 - 4, y + (this.rowHeight - this.fontHeight) / 2, Graphics.TOP | Graphics.RIGHT, g);
         } else {
            String countText = "(";
            // Without groupCounts, the header shows its raw child count, for example "(4)".
            countText = (new StringBuffer(String.valueOf(countText))).append(String.valueOf(item.children.size())).toString();
            countText = (new StringBuffer(String.valueOf(countText))).append(")").toString();
            TextRenderer.drawText(countText, this.width - 6 - 4 - 4, y + (this.rowHeight - this.fontHeight) / 2, Graphics.TOP | Graphics.RIGHT, g);
         }

         // The expand marker is a 16×16 cell cut from /im16.png: source x 112 when expanded, 96
         // when collapsed. It is centred on the row at x 6.
         if(item.kind == 0) {
            if(item.expanded) {
               GraphicsUtil.drawRegion(ImageLoader.load("/im16.png"), 6, y + this.rowHeight / 2 - 8, 112, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
            } else {
               GraphicsUtil.drawRegion(ImageLoader.load("/im16.png"), 6, y + this.rowHeight / 2 - 8, 96, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
            }

         }
      }
   }

   /**
    * The avatar is centred at indent + 15 and the name starts at indent + 28. Rows of running
    * entries are shifted by bounce in both axes. item.data is cast to ScheduledTask, so every
    * contact row must carry one.
    */
   private void drawContact(ListItem item, boolean selected, int indent, int row, int bounce, Graphics g) {
      int y = this.topOffset + row * this.rowHeight;
      if(this.mode == 1) {
         y += this.previewExtraHeight;
      }

      if(selected) {
         this.host.draw3DBorder(4, y, this.width - 5 - 8, this.rowHeight, g);
      }

      ScheduledTask task = (ScheduledTask)item.data;
      boolean running = task.isRunning();
      GameContext.drawUser(task, true, indent + 4 + 11 + (running?bounce:0), y + this.rowHeight / 2 + (running?bounce:0), 3, g);
      if(item.data instanceof MessageList) {
         // The level strip holds four icons of equal width side by side. A 64-pixel-wide strip
         // gives 16-pixel cells at source x 0, 16, 32 and 48.
         Image levelImage = ImageLoader.load("/uinlevel.png");
         int iconWidth = levelImage.getWidth() / 4;
         int iconHeight = levelImage.getHeight();
         MessageList contact = (MessageList)item.data;
         int chatGroup = 0;

         // The parent header's id decides the layout. If the parent data is not an Integer,
         // chatGroup stays 0.
         try {
            chatGroup = ((Integer)item.parent.data).intValue();
         } catch (Exception e) {
            ;
         }

         // Under the chat header (id -1), no signature or level icon is shown. Instead, any
         // transfer found for the contact is described beside the name, with a file icon at the
         // right.
         if(chatGroup == -1) {
            if(selected) {
               g.setColor(this.host.theme.selectedTextColor);
            } else {
               g.setColor(this.host.theme.textColor);
            }

            Badge badge = this.host.transferManager.findTransfer(contact.getId());
            String badgeText = null;
            // Type-10 contacts never show a transfer badge. For a kind-2 badge in state 30 or 31,
            // the describeFile text is swapped for string 374.
            if(badge != null && contact.getType() != 10) {
               badgeText = ConversationScreen.describeFile(badge);
               if(badge.kind == 2) {
                  if(badge.state != 30) {
                     if(badge.state == 31) {
                        badgeText = UiStrings.getString(374);
                     }
                  } else {
                     badgeText = UiStrings.getString(374);
                  }
               }
            }

            if(badgeText != null) {
               // The badge starts 10 pixels after the name: indent 16 and a 40-pixel name give 16
               // + 28 + 40 + 10 = 94. The clip stops it 16 pixels short of the file icon.
               int textX = indent + 4 + 24 + g.getFont().stringWidth(contact.getName()) + 10;
               g.setClip(0, y, this.width - 5 - 12 - 16, this.rowHeight);
               TextRenderer.drawText(badgeText, textX, y + (this.rowHeight - this.fontHeight) / 2 + (running?bounce:0), Graphics.TOP | Graphics.LEFT, g);
               g.setClip(0, 0, this.width, this.parent.getHeight());
               IconDrawer.drawFileIcon(badge.kind, -1, this.width - 5 - 8 - 16, y + (this.rowHeight - 16) / 2 + (running?bounce:0), g);
            }
         } else if(selected) {
            g.setColor(this.host.theme.selectedTextColor);
            int textX = indent + 4 + 24 + g.getFont().stringWidth(contact.getName()) + 10;
            // available is the width between the signature start and the icon column; the marquee
            // runs only when the bracketed signature is wider than this.
            int available = this.width - textX - 5 - 12 - iconWidth;
            g.setClip(0, y, this.width - 5 - 12 - iconWidth, this.rowHeight);
            int textY = y + (this.rowHeight - this.fontHeight) / 2;
            String signature;
            if((signature = contact.getSignature()).trim().length() != 0) {
               int signatureWidth = g.getFont().stringWidth(new StringBuffer(String.valueOf('(')).append(signature).append(')').toString());
               // The first draw of a new signature only records it and resets the marquee, so
               // scrolling starts on the next selected draw.
               if(signature.equals(this.scrollText)) {
                  TextRenderer.drawText(new StringBuffer(String.valueOf('(')).append(new StringBuffer(String.valueOf(signature)).append(')').toString().substring(this.scrollOffset)).toString(), textX, textY, Graphics.TOP | Graphics.LEFT, g);
                  g.setClip(0, 0, available, this.parent.getHeight());
                  // scroll a signature that does not fit
                  if(available < signatureWidth && this.host.display.getTickCount() % 2 == 0 && this.scrollTimer >= 0) {
                     ++this.scrollTimer;
                     // Counting only on even ticks, the first 10 steps hold the text still. Each
                     // later step drops one leading character. For "abc", the offset runs 1 then
                     // 2, and on reaching 3 it returns to 0 with scrollTimer -1, which halts the
                     // marquee.
                     if(this.scrollTimer > 10 && ++this.scrollOffset > signature.length() - 1) {
                        this.scrollOffset = 0;
                        this.scrollTimer = -1;
                     }
                  }
               } else {
                  this.scrollText = signature;
                  this.scrollOffset = 0;
                  this.scrollTimer = 0;
               }
            }

            // The clip is reset to the full area so later drawing in this row is not cut off.
            g.setClip(0, 0, this.width, this.parent.getHeight());
         }

         // Level cell choice: hidden or flag 0x20 draws cell 0. Otherwise 0x40 draws cell 1, bit
         // 14 of the flag bits draws /qzonenew.png when the level is 1 and cell 2 otherwise, and
         // 0x80 draws cell 3. With none of these, no icon is drawn.
         if(chatGroup != -1) {
            int iconX = this.width - 5 - 8 - iconWidth;
            int iconY = y + (this.rowHeight - iconHeight) / 2 + (running?bounce:0);
            long flags = contact.getFlags();
            if(!contact.isHidden() && (flags & 0x20L) == 0L) {
               if((flags & 0x40L) != 0L) {
                  GraphicsUtil.drawRegion(levelImage, iconX, iconY, iconWidth, 0, iconWidth, iconHeight, Graphics.TOP | Graphics.LEFT, g);
               } else if(MessageList.hasFlag(contact.getFlagBits(), (byte)14)) {
                  if(contact.getLevel() == 1L) {
                     g.drawImage(ImageLoader.load("/qzonenew.png"), iconX, iconY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     GraphicsUtil.drawRegion(levelImage, iconX, iconY, iconWidth << 1, 0, iconWidth, iconHeight, Graphics.TOP | Graphics.LEFT, g);
                  }
               } else if((flags & 0x80L) != 0L) {
                  GraphicsUtil.drawRegion(levelImage, iconX, iconY, iconWidth * 3, 0, iconWidth, iconHeight, Graphics.TOP | Graphics.LEFT, g);
               }
            } else {
               GraphicsUtil.drawRegion(levelImage, iconX, iconY, 0, 0, iconWidth, iconHeight, Graphics.TOP | Graphics.LEFT, g);
            }
         }

         short state;
         // Name colour: status 0 is highlighted in bold. Other statuses except 10 and 30 use the
         // plain or selected colour. For 10 and 30, a hidden contact is bold highlighted, flag 4
         // switches to the online/offline colour pair, and the rest are plain.
         if((state = contact.getStatus()) != 10 && state != 30) {
            if(state == 0) {
               g.setColor(this.host.theme.highlightColor);
               g.setFont(TextRenderer.boldFont);
            } else if(selected) {
               g.setColor(this.host.theme.selectedTextColor);
            } else {
               g.setColor(this.host.theme.textColor);
            }
         } else if(contact.isHidden()) {
            g.setColor(this.host.theme.highlightColor);
            g.setFont(TextRenderer.boldFont);
         } else if((contact.getFlags() & 4L) != 0L) {
            if(selected) {
               g.setColor(this.host.theme.onlineColor);
            } else {
               g.setColor(this.host.theme.offlineColor);
            }
         } else if(selected) {
            g.setColor(this.host.theme.selectedTextColor);
         } else {
            g.setColor(this.host.theme.textColor);
         }
      } else if(item.data instanceof ContactItem) {
         // Chat groups in mode 0 use the online/offline colour pair, otherwise plain colours.
         // Their size is drawn right-aligned at width - 14, the same edge as header counts.
         ContactItem group = (ContactItem)item.data;
         if(group.getMode() == 0) {
            if(selected) {
               g.setColor(this.host.theme.onlineColor);
            } else {
               g.setColor(this.host.theme.offlineColor);
            }
         } else if(selected) {
            g.setColor(this.host.theme.selectedTextColor);
         } else {
            g.setColor(this.host.theme.textColor);
         }

         String sizeText = "(";
         sizeText = (new StringBuffer(String.valueOf(sizeText))).append(String.valueOf(group.getSize())).toString();
         sizeText = (new StringBuffer(String.valueOf(sizeText))).append(")").toString();
         TextRenderer.drawText(sizeText, this.width - 6 - 4 - 4, y + (this.rowHeight - this.fontHeight) / 2, Graphics.TOP | Graphics.RIGHT, g);
      } else if(item.data instanceof MessageQueue) {
         if(selected) {
            g.setColor(this.host.theme.selectedTextColor);
         } else {
            g.setColor(this.host.theme.textColor);
         }
      }

      // The name comes from the task for every data type, so queues and chat groups also show
      // their own names here.
      String name = task.getName();
      // For this id the name is cut before any "[0]" and the account name is appended in
      // brackets, e.g. "abc[0]" with account "me" shows "abc[me]".
      if(task.getId() == 9903L) {
         int index;
         if((index = name.indexOf("[0]")) != -1) {
            name = name.substring(0, index);
         }

         name = (new StringBuffer(String.valueOf(name))).append('[').append(AccountStore.accountName).append(']').toString();
      }

      TextRenderer.drawText(name, indent + 4 + 24 + (running?bounce:0), y + (this.rowHeight - this.fontHeight) / 2 + (running?bounce:0), Graphics.TOP | Graphics.LEFT, g);
      // Some branches switch to bold, so the normal font is restored before the next row is drawn.
      g.setFont(TextRenderer.normalFont);
   }

   /**
    * Offline, only the right soft key does anything. Otherwise keys go to the innermost open menu
    * first: submenu, main menu, then context menu.
    */
   public final void onTap(int key) {
      if(AccountStore.isOffline()) {
         if(key == Platform.rightSoftKey()) {
            this.host.logout();
         }
         return;
      }

      if(this.subMenu.isOpen()) {
         this.subMenu.handleKey(key);
         return;
      }

      if(this.mainMenu.isOpen()) {
         this.mainMenu.handleKey(key);
         return;
      }

      if(this.contextMenu.isOpen()) {
         this.contextMenu.handleKey(key);
         return;
      }

      // The main menu is rebuilt on every press. Six fixed entries come first, then
      // selection-specific entries are inserted at positions 0, 1 and 3. Inserting A at 0 and B at
      // 1 pushes entry 145 to index 2, so C at 3 lands after it: A, B, 145, C, 97, 146, 147, 148,
      // rename.
      if(key == Platform.leftSoftKey()) {
         ListItem item = this.itemAt(this.selectedIndex);
         this.mainMenu.clear();
         // Entries 11, 13 and 14 report to this canvas and open submenus. Entries 15, 16 and 17
         // report to the host.
         this.mainMenu.addItem(new MenuItem(UiStrings.getString(145), 11, this, 1));
         this.mainMenu.addItem(new MenuItem(UiStrings.getString(97), 13, this, 1));
         this.mainMenu.addItem(new MenuItem(UiStrings.getString(146), 14, this, 1));
         this.mainMenu.addItem(new MenuItem(UiStrings.getString(147), 15, this.host, 0));
         this.mainMenu.addItem(new MenuItem(UiStrings.getString(148), 16, this.host, 0));
         this.mainMenu.addItem(new MenuItem(this.renameLabel, 17, this.host, 0));
         // An empty selection gets entries too, but onCommand only lets 11, 13 and 14 through
         // without an item, so these inserted entries return there at once.
         if(item == null) {
            if(this.mode == 2) {
               this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(152), 100, this, 2), 0);
               this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(44), 103, this, 2), 1);
               this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(45), 102, this, 2), 3);
            } else {
               this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(199), 9, this, 2), 0);
               this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(223), 1002, this, 2), 1);
               this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(401), 12, this, 2), 3);
            }
         } else if(item.kind == 0) {
            if(item.expanded) {
               this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(149), 19, this, 0), 0);
            } else {
               this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(150), 18, this, 0), 0);
            }

            this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(223), 1002, this, 1), 1);
            this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(401), 12, this, 2), 3);
         } else {
            // -100 marks rows with no usable parent id, kept apart from the chat header's -1.
            int chatGroup = -100;
            if(item.parent != null) {
               try {
                  chatGroup = ((Integer)item.parent.data).intValue();
               } catch (Exception e) {
                  ;
               }
            }

            // Under the chat header, entry 9's label depends on whether the task is running, and
            // the last MenuItem argument of 1002 differs for MessageList rows.
            if(chatGroup == -1) {
               if(((ScheduledTask)item.data).isRunning()) {
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(232), 9, this, 0), 0);
               } else {
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(199), 9, this, 0), 0);
               }

               if(item.data instanceof MessageList) {
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(223), 1002, this, 1), 1);
               } else {
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(223), 1002, this, 2), 1);
               }

               this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(401), 12, this, 2), 3);
            } else if(item.data instanceof MessageList) {
               short type;
               // Types 4, 3 and 9 get entry 9 with last argument 2, and every other type with 0.
               // Entry 12 gets 1 unless the type is 9, 3 or 10.
               if((type = ((ScheduledTask)item.data).getType()) == 4) {
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(199), 9, this, 2), 0);
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(223), 1002, this, 1), 1);
               } else if(type == 3) {
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(199), 9, this, 2), 0);
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(223), 1002, this, 1), 1);
               } else if(type == 9) {
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(199), 9, this, 2), 0);
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(223), 1002, this, 1), 1);
               } else {
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(199), 9, this, 0), 0);
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(223), 1002, this, 1), 1);
               }

               if(type != 9 && type != 3 && type != 10) {
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(401), 12, this, 1), 3);
               } else {
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(401), 12, this, 2), 3);
               }
            } else if(item.data instanceof MessageQueue) {
               // A queue's entry 9 gets last argument 2 when the queue is not running and 0 when
               // it is.
               if(!((MessageQueue)item.data).isRunning()) {
                  this.mainMenu.addItemAt(new MenuItem(this.offlineLabel, 9, this, 2), 0);
               } else {
                  this.mainMenu.addItemAt(new MenuItem(this.offlineLabel, 9, this, 0), 0);
               }

               this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(223), 1002, this, 1), 1);
               this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(401), 12, this, 2), 3);
            } else if(item.data instanceof ContactItem) {
               // A chat group of status 0 offers command 100, otherwise 101, followed by 103 and
               // 102.
               if(((ContactItem)item.data).getStatus() == 0) {
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(152), 100, this, 0), 0);
               } else {
                  this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(153), 101, this, 0), 0);
               }

               this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(44), 103, this, 0), 1);
               this.mainMenu.addItemAt(new MenuItem(UiStrings.getString(45), 102, this, 0), 3);
            }
         }

         this.mainMenu.setOpen(true);
         return;
      }

      if(key == Platform.rightSoftKey()) {
         ListItem item;
         // The right soft key acts only on contact rows (kind 1 or 2) or headers. Any other
         // selection, including none, does nothing.
         if((item = this.itemAt(this.selectedIndex)) != null && (item.kind == 1 || item.kind == 2)) {
            int chatGroup = 0;

            try {
               // An exception here leaves chatGroup 0, so the row falls through to the
               // type-specific handling below.
               chatGroup = ((Integer)item.parent.data).intValue();
            } catch (Exception e) {
               ;
            }

            // Under the chat header the right soft key removes the entry from the conversationScreen instead of
            // opening a menu.
            if(chatGroup == -1) {
               this.host.conversationScreen.closeConversation((ScheduledTask)item.data);
               return;
            }

            // Type-9 MessageList rows get no right-key action. For other MessageList rows the
            // context menu is cleared and opened; entries are added only for kind 1 rows, by type.
            if(item.data instanceof MessageList) {
               if(((MessageList)item.data).getType() != 9) {
                  ListItem current;
                  if((current = this.itemAt(this.selectedIndex)) != null) {
                     this.contextMenu.clear();
                     switch(current.kind) {
                        case 1:
                           switch(((ScheduledTask)current.data).getType()) {
                              case 1: {
                                 // Type 1: status 0 offers 9, otherwise flag 0x20 or 0x40 offers
                                 // 1003. Bit 14 adds share. Mail (61), an optional server link
                                 // (601), 1013 and -51 follow; -51 reports to host.mainView.
                                 MessageList contact = (MessageList)current.data;
                                 long flags = contact.getFlags();
                                 if(contact.getStatus() == 0) {
                                    this.contextMenu.addItem(new MenuItem(UiStrings.getString(199), 9, this, 0));
                                 } else if((flags & 0x20L) != 0L || (flags & 0x40L) != 0L) {
                                    this.contextMenu.addItem(new MenuItem(UiStrings.getString(223), 1003, this, 0));
                                 }

                                 MessageList shared;
                                 if((shared = (MessageList)current.data) != null && MessageList.hasFlag(shared.getFlagBits(), (byte)14)) {
                                    this.contextMenu.addItem(new MenuItem(this.shareLabel, 51, this, 0));
                                 }

                                 this.contextMenu.addItem(new MenuItem(UiStrings.getString(445), 61, this, 0));
                                 String label;
                                 // The link entry appears only when ServerClient has a non-empty
                                 // title for link 1.
                                 if((label = ServerClient.getLinkTitle((byte)1)) != null && label.length() > 0) {
                                    this.contextMenu.addItem(new MenuItem(label, 601, this, 0));
                                 }

                                 this.contextMenu.addItem(new MenuItem(UiStrings.getString(46), 1013, this, 0));
                                 this.contextMenu.addItem(new MenuItem(UiStrings.getString(260), -51, this.host.mainView, 0));
                                 break;
                              }
                              case 2: {
                                 if(((MessageList)current.data).isRunning()) {
                                    this.contextMenu.addItem(new MenuItem(UiStrings.getString(232), 9, this, 0));
                                 } else {
                                    this.contextMenu.addItem(new MenuItem(UiStrings.getString(199), 9, this, 0));
                                 }

                                 this.contextMenu.addItem(new MenuItem(UiStrings.getString(46), 1013, this, 0));
                                 this.contextMenu.addItem(new MenuItem(UiStrings.getString(92), 1016, this, 0));
                                 break;
                              }
                              case 3:
                                 this.contextMenu.addItem(new MenuItem(UiStrings.getString(46), 1013, this, 0));
                                 this.contextMenu.addItem(new MenuItem(UiStrings.getString(92), 1016, this, 0));
                                 break;
                              case 4:
                                 this.contextMenu.addItem(new MenuItem(UiStrings.getString(46), 1013, this, 0));
                                 this.contextMenu.addItem(new MenuItem(UiStrings.getString(92), 1016, this, 0));
                                 break;
                              // Type 9 offers one entry, command 1014, with label 232 when running
                              // and 223 otherwise.
                              case 9: {
                                 if(((MessageList)current.data).isRunning()) {
                                    this.contextMenu.addItem(new MenuItem(UiStrings.getString(232), 1014, this, 0));
                                    break;
                                 }

                                 this.contextMenu.addItem(new MenuItem(UiStrings.getString(223), 1014, this, 0));
                                 break;
                              }
                              // Type 10 adds 26 on top of the usual entries, and 27 only when the
                              // id is not muted.
                              case 10: {
                                 ScheduledTask contact = (MessageList)current.data;
                                 if(contact.isRunning()) {
                                    this.contextMenu.addItem(new MenuItem(UiStrings.getString(232), 9, this, 0));
                                 } else {
                                    this.contextMenu.addItem(new MenuItem(UiStrings.getString(199), 9, this, 0));
                                 }

                                 this.contextMenu.addItem(new MenuItem(UiStrings.getString(46), 1013, this, 0));
                                 this.contextMenu.addItem(new MenuItem(UiStrings.getString(92), 1016, this, 0));
                                 this.contextMenu.addItem(new MenuItem(UiStrings.getString(619), 26, this, 0));
                                 if(!AccountStore.isMuted(contact.getId())) {
                                    this.contextMenu.addItem(new MenuItem(UiStrings.getString(48), 27, this, 0));
                                 }
                                 break;
                              }
                              default:
                                 break;
                           }
                           break;
                        default:
                           break;
                     }
                  }

                  this.contextMenu.setOpen(true);
                  return;
               }
            } else {
               // A MessageQueue runs command 9 directly, and a chat group is left at once, with no
               // menu in either case.
               if(item.data instanceof MessageQueue) {
                  this.onCommand(9);
                  return;
               }

               if(item.data instanceof ContactItem) {
                  ContactItem group = (ContactItem)item.data;
                  this.host.leaveGroup(group);
                  return;
               }
            }
         } else if(item != null && item.kind == 0) {
            // On a header, the right soft key toggles it like command 19.
            this.onCommand(19);
            return;
         }
      } else if(key == '5') {
         if(this.host.openCurrentTarget()) {
            return;
         }
      } else if(key == '7') {
         this.parent.scrollPageUp();
      } else if(key == '9') {
         this.parent.scrollPageDown();
      } else if(key == '0') {
         this.host.applyTheme(this.host.getSkinIndex() + 1);
      } else if(key == '1') {
         // From row 12 with 5 visible rows, '1' selects row 7. Results below 0 stick at 0, and
         // setSelected then rescrolls.
         this.selectedIndex -= this.visibleRows;
         if(this.selectedIndex < 0) {
            this.selectedIndex = 0;
         }

         this.setSelected(this.selectedIndex);
      } else if(key == '4') {
         // '4' adds a page and clamps to the last row. On an empty list that clamp gives -1, and
         // setSelected keeps it.
         this.selectedIndex += this.visibleRows;
         int count = this.countVisibleItems();
         if(this.selectedIndex > count - 1) {
            this.selectedIndex = count - 1;
         }

         this.setSelected(this.selectedIndex);
      } else if(key == '2') {
         ScheduledTask current;
         ListItem found;
         // findItem locates the row holding the current target. selectItem then expands its header
         // if needed and scrolls to it.
         if((current = AccountStore.getCurrentTarget()) != null && current instanceof ScheduledTask && (found = this.findItem(current)) != null) {
            this.selectItem(found);
         }
      } else if(key == '3') {
         // '3' jumps to the first row and '6' to the last; setSelected clamps both.
         this.setSelected(0);
      } else if(key == '6') {
         this.setSelected(this.countVisibleItems() - 1);
      } else if(key == '#') {
         ListItem item;
         if((item = this.itemAt(this.selectedIndex)) != null) {
            // '#' toggles a header, or from a kind-1 child toggles its parent and moves the
            // selection onto it. clampScroll then pulls the window back if the list got shorter.
            if(item.kind == 0) {
               item.expanded = !item.expanded;
            } else if(item.kind == 1) {
               item.parent.expanded = !item.parent.expanded;
               this.selectItem(item.parent);
            }

            this.clampScroll();
         }
      } else if(key == '*') {
         // '*' flips hideOffline; setHideOffline also refreshes and selects row 0.
         this.setHideOffline(!this.hideOffline);
      } else {
         // UP and DOWN move one row, so firstRow only needs to shift by one.
         switch(this.host.display.getGameAction(key)) {
            case Canvas.UP:
               // UP from row 0 moves onto the banner (-1) only when banner entries exist, which
               // pauses rotation.
               if(this.selectedIndex > 0) {
                  --this.selectedIndex;
                  if(this.selectedIndex < this.firstRow) {
                     --this.firstRow;
                  }
               } else if(this.selectedIndex == 0 && this.previewCount > 0) {
                  this.selectedIndex = -1;
               }

               if(this.selectedIndex == -1) {
                  this.previewActive = false;
                  return;
               }
               this.previewActive = true;
               return;
            case Canvas.DOWN:
               // DOWN from the banner goes to row 0 without scrolling. Otherwise it stops at the
               // last row.
               if(this.previewCount > 0 && this.selectedIndex == -1) {
                  this.selectedIndex = 0;
               } else if(this.selectedIndex < this.countVisibleItems() - 1) {
                  ++this.selectedIndex;
                  // With firstRow 0 and 5 visible rows, moving to row 5 makes firstRow 1.
                  if(this.selectedIndex > this.firstRow + this.visibleRows - 1) {
                     ++this.firstRow;
                  }
               }

               if(this.selectedIndex == -1) {
                  this.previewActive = false;
                  return;
               }
               this.previewActive = true;
               return;
            case Canvas.FIRE: {
               // FIRE on the banner marks the entry viewed and posts its click URL. The index is
               // checked against the live ServerClient count.
               if(this.selectedIndex == -1) {
                  if(this.selectedIndex == -1 && this.previewIndex >= 0 && this.previewIndex < ServerClient.getCount(8)) {
                     ServerClient.markViewed(8, this.previewIndex);
                     this.host.networkLink.addBannerClick(ServerClient.getUrl(8, this.previewIndex));
                     this.host.networkLink.start();
                  }

                  return;
               }

               ListItem item;
               if((item = this.itemAt(this.selectedIndex)) != null) {
                  // FIRE on a header toggles it. Rows of kind other than 1 or 2 are ignored.
                  if(item.kind == 0) {
                     this.onCommand(19);
                     return;
                  }
                  if(item.kind != 1 && item.kind != 2) {
                     break;
                  }

                  int chatGroup = -100;
                  if(item.parent != null) {
                     try {
                        chatGroup = ((Integer)item.parent.data).intValue();
                     } catch (Exception e) {
                        ;
                     }
                  }

                  // Parent id -1 opens the conversation, -7 runs command 45, and -6 does nothing.
                  // Any other id is handled by data type below.
                  if(chatGroup == -1) {
                     this.host.conversationScreen.openConversation((ScheduledTask)item.data);
                     return;
                  }

                  if(chatGroup == -7) {
                     this.onCommand(45);
                     return;
                  }

                  if(chatGroup != -6) {
                     if(item.data instanceof MessageList) {
                        MessageList contact;
                        // Type-9 contacts are routed with action 1 and the last message text when
                        // one exists. Otherwise they are routed with action 0 and empty text.
                        if((contact = (MessageList)item.data).getType() == 9) {
                           int handle = contact.getMode();
                           Event last;
                           if((last = contact.getLastMessage()) != null) {
                              this.host.messageRouter.route(1, contact, contact.getMode(), last.getText());
                              return;
                           }
                           this.host.messageRouter.route(0, contact, handle, "");
                           return;
                        }

                        // A status-0 contact runs command 1003. Any other contact opens its
                        // conversation.
                        if(contact.getStatus() == 0) {
                           this.onCommand(1003);
                           return;
                        }

                        this.host.conversationScreen.openConversation((ScheduledTask)item.data);
                        return;
                     }

                     if(item.data instanceof ContactItem) {
                        this.host.conversationScreen.openConversation((ScheduledTask)item.data);
                        return;
                     }

                     if(item.data instanceof MessageQueue) {
                        this.onCommand(9);
                     }
                  }
               }
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Finds the flattened row of target, using draw()'s numbering. If target is a header's child,
    * that header is expanded first, so the new row exists when setSelected counts rows. With [H0
    * collapsed, 3 children][H1 expanded], H1's child 1 is row 1 + 1 + 1 = 3. Returns false and
    * changes nothing when target is absent.
    */
   private boolean selectItem(ListItem target) {
      boolean found = false;
      int count = this.items.size();
      int row = 0;

      for(int i = 0; i < count; ++i) {
         ListItem group;
         if((group = (ListItem)this.items.elementAt(i)).equals(target)) {
            found = true;
            break;
         }

         // row is raised past the header before its children are searched, so index 0 lands on the
         // row just below the header.
         ++row;
         if(group.kind == 0) {
            int index;
            if((index = group.children.indexOf(target)) != -1) {
               group.expanded = true;
               row += index;
               found = true;
               break;
            }

            if(group.expanded) {
               row += group.children.size();
            }
         }
      }

      if(found) {
         this.setSelected(row);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Clamps the index to [-1, count - 1]. An empty list gives -1.
    */
   private void setSelected(int index) {
      int count = this.countVisibleItems();
      if(index < -1) {
         index = -1;
      }

      if(index > count - 1) {
         index = count - 1;
      }

      this.selectedIndex = index;
      // The window moves only when the selection falls outside it, and it then puts the selection
      // at the top where possible. With 20 rows and 5 visible, selecting 18 gives firstRow min(18,
      // 15) = 15. A selection of -1 gives firstRow 0.
      if(this.selectedIndex < this.firstRow || this.selectedIndex > this.firstRow + this.visibleRows - 1) {
         if(this.countVisibleItems() <= this.visibleRows) {
            this.firstRow = 0;
         } else {
            this.firstRow = Math.max(0, Math.min(this.selectedIndex, count - this.visibleRows));
         }
      }

      // The banner rotates only while it is not the selected row.
      if(this.selectedIndex == -1) {
         this.previewActive = false;
      } else {
         this.previewActive = true;
      }

   }

   /**
    * Attaching to a screen recomputes the layout from it and then resets the selection and scroll
    * to the top.
    */
   protected final void setParent(ScreenParams screen) {
      super.setParent(screen);
      this.update();
      this.firstRow = 0;
      this.selectedIndex = 0;
   }

   /**
    * The layout is whole rows of the parent height with the leftover split evenly above and below.
    * The mode-1 banner reservation is applied in enter(). Only a positive selection is re-clamped;
    * 0 and -1 are kept.
    */
   public final void update() {
      this.width = this.parent.getWidth();
      this.height = this.parent.getHeight();
      this.visibleRows = this.height / this.rowHeight;
      this.topOffset = (this.height - this.visibleRows * this.rowHeight) / 2;
      if(this.selectedIndex > 0) {
         this.setSelected(this.selectedIndex);
      }

   }

   /**
    * Leaving stops rotation and drops the banner data. enter() rebuilds both in mode 1.
    */
   public final void exit() {
      this.previewActive = false;
      this.previewImages = null;
      this.previewTexts = null;
   }

   public final void enter() {
      super.enter();
      // A context menu left open from the last visit is closed on entry.
      if(this.contextMenu != null) {
         this.contextMenu.setOpen(false);
      }

      // Mode 0 bumps the link's friendTabViews and posts it. Mode 1 reloads the pending list and
      // the banner entries.
      if(this.mode == 0) {
         ++this.host.networkLink.friendTabViews;
         this.host.networkLink.start();
      } else if(this.mode == 1) {
         // Only the pending header (-8) is reloaded here. The banner count is a snapshot, while
         // draw() rechecks indexes against the live count.
         this.refreshById(-8);
         this.previewCount = ServerClient.getCount(8);
         this.previewIndex = 0;
         this.previewImages = new Image[this.previewCount];
         this.previewTexts = new String[this.previewCount];

         for(int i = 0; i < this.previewCount; ++i) {
            this.previewImages[i] = ServerClient.getImage(8, i);
            String text;
            // A missing or empty banner text falls back to string 447.
            if((text = ServerClient.getText(8, i)) == null || text.length() <= 0) {
               text = UiStrings.getString(447);
            }

            this.previewTexts[i] = text;
         }

         // Space is reserved only when the first banner image loaded. With height 200 and rows of
         // 18, (200 - 72) / 18 = 7 rows and topOffset (128 - 126) / 2 = 1. The first view is
         // reported here, and later views as draw() rotates.
         if(this.previewCount > 0 && this.previewImages[this.previewIndex] != null) {
            this.previewExtraHeight = 72;
            this.height = this.parent.getHeight();
            this.visibleRows = (this.height - this.previewExtraHeight) / this.rowHeight;
            this.topOffset = (this.height - this.previewExtraHeight - this.visibleRows * this.rowHeight) / 2;
            if(this.previewIndex >= 0 && this.previewIndex < this.previewCount) {
               this.host.networkLink.addBannerView(ServerClient.getUrl(8, this.previewIndex));
               this.host.networkLink.start();
            }

            this.previewActive = true;
         } else {
            this.previewExtraHeight = 0;
            this.height = this.parent.getHeight();
            this.visibleRows = this.height / this.rowHeight;
            this.topOffset = (this.height - this.visibleRows * this.rowHeight) / 2;
            this.previewActive = false;
         }

         // Entering mode 1 always restarts at the top of the list, not on the banner.
         this.selectedIndex = 0;
         this.firstRow = 0;
      }
   }

   /**
    * Builds a flat list of chat groups with no headers. Status-1 groups go first, and each class
    * keeps its relative order.
    */
   private synchronized void loadChats() {
      Vector groups = AccountStore.getGroups();
      int kept = 0;

      // groups with status 1 stay in front, the others move to the end
      for(int i = 0; i < groups.size(); ++i) {
         ContactItem group;
         if((group = (ContactItem)groups.elementAt(kept)).getStatus() == 1) {
            ++kept;
         } else {
            groups.removeElementAt(kept);
            groups.addElement(group);
         }
      }

      Vector list = new Vector();

      for(int i = 0; i < groups.size(); ++i) {
         ContactItem group;
         list.addElement(ListItem.create((group = (ContactItem)groups.elementAt(i)).getName(), (String)null, group));
      }

      this.items = list;
      // The old selection is re-clamped to the new list length.
      this.setSelected(this.selectedIndex);
   }

   /**
    * Mode 0 list: header -2 first, then -1 only when the conversationScreen is not empty, then friends (0),
    * then one header per named group id. So the header at index 1 depends on the conversationScreen size.
    */
   private synchronized void loadGroups() {
      // The -1 chat header is created every time but added only when the conversation screen holds
      // entries. updateCounts fills its children later.
      ListItem allHeader = ListItem.createHeader(UiStrings.getString(400), (String)null, new Integer(-2));
      ListItem chatHeader = ListItem.createHeader("正在聊天", (String)null, new Integer(-1));
      ListItem friendsHeader = ListItem.createHeader(UiStrings.getString(144), (String)null, new Integer(0));
      Vector headers = new Vector();
      headers.addElement(allHeader);
      if(this.host.conversationScreen.getItemCount() > 0) {
         headers.addElement(chatHeader);
      }

      headers.addElement(friendsHeader);
      int[] groupIds;
      if((groupIds = AccountStore.getGroupIds()) != null) {
         for(int i = 0; i < groupIds.length; ++i) {
            String name;
            // A group with a blank name is listed only once the host is loaded; a null name is
            // never listed.
            if((name = AccountStore.getGroupName(groupIds[i])) != null && (this.host.loaded || name.trim().length() != 0)) {
               headers.addElement(ListItem.createHeader(name, (String)null, new Integer(groupIds[i])));
            }
         }
      }

      // totals and online run parallel to headers, index for index.
      int[] totals = new int[headers.size()];
      int[] online = new int[headers.size()];
      Vector queues = AccountStore.getQueues();

      // Queues go only under header -2 and always count as online there.
      for(int i = 0; i < queues.size(); ++i) {
         if((ScheduledTask)queues.elementAt(i) instanceof MessageQueue) {
            allHeader.children.addElement(ListItem.create((String)null, (String)null, queues.elementAt(i), allHeader));
            ++totals[0];
            ++online[0];
         }
      }

      Vector friends = AccountStore.getFriends();

      for(int i = 0; i < friends.size(); ++i) {
         MessageList friend = (MessageList)friends.elementAt(i);
         // The search starts at index 1, so header -2 never takes friends. A friend whose group id
         // matches a header's id goes under that header.
         int headerIndex = 1;

         while(headerIndex < headers.size() && ((Integer)((ListItem)headers.elementAt(headerIndex)).data).intValue() != friend.getGroupId()) {
            ++headerIndex;
         }

         if(headerIndex >= headers.size()) {
            // A friend of an unknown group is listed and counted under the friends header.
            headerIndex = headers.indexOf(friendsHeader);
         }
         {
            ListItem header = (ListItem)headers.elementAt(headerIndex);
            ++totals[headerIndex];
            // Status-20 friends always count toward the total but are listed only while
            // hideOffline is off. With 3 friends, one of status 20, and hideOffline set, the
            // header shows "(2/3)" over 2 rows.
            if(friend.getStatus() != 20) {
               ++online[headerIndex];
               header.children.addElement(ListItem.create(friend.getName(), (String)null, friend, header));
            } else if(!this.hideOffline) {
               header.children.addElement(ListItem.create(friend.getName(), (String)null, friend, header));
            }
         }
      }

      this.groupCounts = new String[totals.length];

      for(int i = 0; i < totals.length; ++i) {
         this.groupCounts[i] = new StringBuffer("(").append(online[i]).append("/").append(totals[i]).append(")").toString();
      }

      // Headers -2 and 0 start collapsed unless an earlier list showed them. Other new headers
      // keep the expanded state createHeader gave them.
      allHeader.expanded = false;
      friendsHeader.expanded = false;
      int searchFrom = 0;

      // keep the expanded state of headers that were already shown
      for(int i = 0; i < headers.size(); ++i) {
         ListItem header = (ListItem)headers.elementAt(i);
         Integer id = (Integer)header.data;

         // Every earlier row is assumed to carry an Integer id, as headers built here do. The scan
         // starts at the last match, so a header earlier in the old list than the previous match
         // is not found.
         for(int j = searchFrom; j < this.items.size(); ++j) {
            ListItem old;
            if(((Integer)(old = (ListItem)this.items.elementAt(j)).data).intValue() == id.intValue()) {
               header.expanded = old.expanded;
               searchFrom = j;
            }
         }
      }

      // updateCounts rewrites the chat header's children and count string after items is swapped
      // in.
      this.items = headers;
      this.updateCounts();
   }

   /**
    * Mode 1 always has four headers in this order: -4, -5, -6, -8. Each is filled through
    * populateItem.
    */
   private synchronized void loadSpecialItems() {
      Vector list = new Vector();
      ListItem recentHeader = ListItem.createHeader(UiStrings.getString(166), (String)null, new Integer(-4));
      ListItem groupHeader = ListItem.createHeader(UiStrings.getString(167), (String)null, new Integer(-5));
      ListItem systemHeader = ListItem.createHeader(UiStrings.getString(168), (String)null, new Integer(-6));
      ListItem pendingHeader = ListItem.createHeader(UiStrings.getString(169), (String)null, new Integer(-8));
      this.populateItem(recentHeader);
      this.populateItem(groupHeader);
      this.populateItem(systemHeader);
      this.populateItem(pendingHeader);
      list.addElement(recentHeader);
      list.addElement(groupHeader);
      list.addElement(systemHeader);
      list.addElement(pendingHeader);

      // Expanded states are copied by position from the previous list. This matches because the
      // header order never changes; a shorter earlier list copies only what it has.
      for(int i = 0; i < Math.min(this.items.size(), list.size()); ++i) {
         ((ListItem)list.elementAt(i)).expanded = ((ListItem)this.items.elementAt(i)).expanded;
      }

      this.items = list;
   }

   /**
    * Refills only the top-level headers whose id matches. enter() uses it with -8 to reload the
    * pending list.
    */
   public final synchronized void refreshById(int id) {
      if(this.mode != 1) {
         return;
      }

      for(int i = 0; i < this.items.size(); ++i) {
         ListItem item;
         if((item = (ListItem)this.items.elementAt(i)).data instanceof Integer && ((Integer)item.data).intValue() == id) {
            this.populateItem(item);
         }
      }
   }

   /**
    * Headers with ids outside -4, -5, -6 and -8 are left untouched. When AccountStore returns
    * null, the old children stay.
    */
   private synchronized void populateItem(ListItem header) {
      if(this.mode == 1 && header.data instanceof Integer) {
         int id = ((Integer)header.data).intValue();
         Vector entries;
         switch(id) {
         case -8:
            entries = AccountStore.getPendingFriends();

            for(int i = 0; i < entries.size(); ++i) {
               MessageList pending;
               long uin;
               MessageList friend;
               // A pending entry whose id matches a known friend takes that friend's
               // nickname, remark, flags and state.
               if((pending = (MessageList)entries.elementAt(i)) != null && (uin = pending.getId()) > 0L && (friend = AccountStore.getFriend(uin)) != null) {
                  pending.setNickname(friend.getNickname());
                  pending.setRemark(friend.getRemark());
                  pending.setFlags(friend.getFlags());
                  pending.setStatus(friend.getStatus());
               }
            }
            break;
         case -6:
            entries = AccountStore.getSystemItems();
            break;
         case -5:
            entries = AccountStore.getGroupItems();
            break;
         case -4:
            entries = AccountStore.getRecentItems();
            break;
         default:
            return;
         }

         if(entries == null) {
            return;
         }

         header.children.removeAllElements();

         for(int i = 0; i < entries.size(); ++i) {
            ScheduledTask entry = (ScheduledTask)entries.elementAt(i);
            // Recent and pending entries are listed unfiltered. For groups and system, only
            // MessageList, MessageQueue and ContactItem (chat group) entries are kept, and offline
            // ones drop out when hideOffline is set.
            if(id == -4) {
               header.children.addElement(ListItem.create((String)null, (String)null, entries.elementAt(i), header));
            } else if(id == -8) {
               header.children.addElement(ListItem.create((String)null, (String)null, entries.elementAt(i), header));
            } else if(entry instanceof MessageList) {
               if(((MessageList)entry).getStatus() != 20) {
                  header.children.addElement(ListItem.create((String)null, (String)null, entry, header));
               } else if(!this.hideOffline) {
                  header.children.addElement(ListItem.create((String)null, (String)null, entry, header));
               }
            } else if(entry instanceof MessageQueue || entry instanceof ContactItem) {
               header.children.addElement(ListItem.create((String)null, (String)null, entries.elementAt(i), header));
            }
         }
      }
   }

   /**
    * refresh rebuilds items for the current mode, re-clamps the selection and asks the display to
    * repaint.
    */
   public final synchronized void refresh() {
      if(this.mode != 0) {
         if(this.mode == 1) {
            this.loadSpecialItems();
         } else if(this.mode == 2) {
            this.loadChats();
         }
      } else {
         this.loadGroups();
      }

      this.setSelected(this.selectedIndex);
      ((Canvas)this.host.display).repaint();
   }

   public final void onCommand(int command) {
      ListItem item;
      // Only commands 11, 13 and 14 run without a selected row. Every other command returns at
      // once on an empty selection.
      if((item = this.itemAt(this.selectedIndex)) == null && command != 11 && command != 13 && command != 14) {
         return;
      }

      switch(command) {
         case 9:
            if(item.data instanceof MessageList) {
               this.host.conversationScreen.openConversation((MessageList)item.data);
               return;
            }
            if(item.data instanceof ContactItem) {
               this.host.conversationScreen.openConversation((ContactItem)item.data);
               return;
            }
            // For a queue under header -2, its position among the header's children picks the
            // service URL; the last child posts none.
            if(item.data instanceof MessageQueue) {
               if(item.parent != null) {
                  Integer groupId;
                  try {
                     groupId = (Integer)item.parent.data;
                  } catch (Exception e) {
                     e.printStackTrace();
                     return;
                  }

                  int index;
                  // In the header with id -2, every queue except the last child has its URL
                  // counted as a service click before it is handled.
                  if(groupId.intValue() == -2 && (index = item.parent.children.indexOf(item)) >= 0 && index < item.parent.children.size() - 1) {
                     this.host.networkLink.addServiceClick(ServerClient.getUrl(10, index));
                     this.host.networkLink.start();
                  }
               }

               MessageQueue queue = (MessageQueue)item.data;
               // A running queue hands out one event per call, and the event kind picks the
               // action. Kinds 10 and 11 both open the text as a link. Unlisted kinds go to the
               // friendRequests.
               if(queue.isRunning()) {
                  Event event;
                  // dequeue(false) yields nothing on an empty queue, and the command then does
                  // nothing.
                  if((event = queue.dequeue(false)) == null) {
                     return;
                  }

                  if(event.getType() == 9) {
                     this.host.historyView.openMessage(event);
                     return;
                  }

                  if(event.getType() == 12) {
                     ProfileScreen profile;
                     (profile = new ProfileScreen(this.host)).open(event.getText());
                     return;
                  }

                  if(event.getType() == 10) {
                     GroupManager.openLink(event.getText());
                     return;
                  }

                  if(event.getType() == 11) {
                     GroupManager.openLink(event.getText());
                     return;
                  }

                  if(event.getType() == 14) {
                     this.host.showTextForm(event.getText());
                     return;
                  }

                  if(event.getType() == 15) {
                     // Kind 15 and the first event of a stopped queue both open a chat with empty
                     // first text and mode 7.
                     this.host.openChat("", event.getText(), 7);
                     return;
                  }

                  this.host.friendRequests.onMessage(event);
                  return;
               }

               // A stopped queue with index -1 opens in the history view. Otherwise its first
               // event's text is opened as a chat, or, with no events, its index is just marked
               // viewed.
               int index;
               if((index = queue.getIndex()) == -1) {
                  this.host.historyView.openGroup(queue);
                  return;
               }

               Event first;
               if((first = queue.peekFirst()) != null) {
                  this.host.openChat("", first.getText(), 7);
                  return;
               }

               ServerClient.markViewed(10, index);
               return;
            }
            break;
         case 10:
            if(item.data instanceof MessageList) {
               this.host.historyView.openChat((MessageList)item.data);
               return;
            }
            if(item.data instanceof MessageQueue) {
               this.host.historyView.openGroup((MessageQueue)item.data);
               return;
            }
            break;
         // These commands fill subMenu, open it and attach it to mainMenu under the command id.
         case 11:
         case 12:
         case 13:
         case 14:
            this.buildMenu(command);
            this.subMenu.setOpen(true);
            this.mainMenu.attach(this.subMenu, command);
            return;
         // Commands 18 and 19 both toggle, whichever label was shown. clampScroll keeps the window
         // filled after a collapse.
         case 18:
         case 19:
            item.expanded = !item.expanded;
            this.clampScroll();
            return;
         // Dialogs 26 and 27 use this canvas as listener, so their answer returns to onLeftSoftKey
         // as OPTION_PRIMARY or OPTION_SECONDARY. Dialogs 23, 38 and 39 report to chatPanel.
         case 23:
            this.host.dialogs.show(UiStrings.getString(398), UiStrings.getString(0), UiStrings.getString(2), false, MenuScreen.OPTION_EXIT, this.host.chatPanel, true);
            return;
         case 24:
            return;
         case 26:
            this.host.dialogs.show(UiStrings.getString(138), UiStrings.getString(0), UiStrings.getString(2), false, MenuScreen.OPTION_PRIMARY, this, true);
            return;
         case 27:
            this.host.dialogs.show(UiStrings.getString(139), UiStrings.getString(0), UiStrings.getString(2), false, MenuScreen.OPTION_SECONDARY, this, true);
            return;
         case 38:
            this.host.dialogs.show(UiStrings.getString(37), UiStrings.getString(0), UiStrings.getString(2), false, MenuScreen.OPTION_SAVE_ACCOUNT, this.host.chatPanel, true);
            return;
         case 39:
            this.host.dialogs.show(UiStrings.getString(140), UiStrings.getString(0), UiStrings.getString(2), false, MenuScreen.OPTION_MESSAGES, this.host.chatPanel, true);
            return;
         case 45:
            if(item.data instanceof MessageList) {
               ScheduledTask contact = (MessageList)item.data;
               this.host.addContact(contact.getId(), contact.getType());
               return;
            }
            break;
         case 46:
            if(item.data instanceof MessageList) {
               this.host.requestStatus(((MessageList)item.data).getId());
               return;
            }
            break;
         case 51:
            if(item.data instanceof MessageList) {
               MessageList contact = (MessageList)item.data;
               // The share URL is built for link 1 with "&B_UID=" plus the contact id appended.
               this.host.openWrappedUrl(ServerClient.buildUrl((byte)1, 4, (new StringBuffer("&B_UID=")).append(contact.getId()).toString()));
               // Sharing clears the contact's space-news level, so its plain bit-14 icon shows
               // again.
               contact.setLevel(0L);
               this.refresh();
               return;
            }
            break;
         case 52:
            if(item.data instanceof MessageList) {
               this.host.messageRouter.route((MessageList)item.data);
               return;
            }
            break;
         case 61:
            if(item.data instanceof MessageList) {
               ScheduledTask contact = (MessageList)item.data;
               this.host.sendMail(contact.getId(), 4);
               return;
            }
            break;
         case 100:
            if(item.data instanceof ContactItem) {
               // Commands 100 and 101 set the chat group's mode to 1 and 0. drawContact colours
               // groups in mode 0 differently.
               AccountStore.setGroupMode((ContactItem)item.data, (byte)1);
               return;
            }
            break;
         case 101:
            if(item.data instanceof ContactItem) {
               AccountStore.setGroupMode((ContactItem)item.data, (byte)0);
               return;
            }
            break;
         case 102:
            if(item.data instanceof ContactItem) {
               ContactItem group = (ContactItem)item.data;
               this.host.chatPanel.showMenu(group);
               return;
            }
            break;
         case 103:
            if(item.data instanceof ContactItem) {
               ContactItem group = (ContactItem)item.data;
               this.host.leaveGroup(group);
               return;
            }
            break;
         case 601:
            if(item.data instanceof MessageList) {
               ServerClient.openLink((byte)1, ((MessageList)item.data).getId());
            }
            break;
         case 1002:
            this.buildMenu(command);
            this.subMenu.setOpen(true);
            this.mainMenu.attach(this.subMenu, command);
            return;
         case 1003:
            if(item.data instanceof MessageList) {
               // The new friend takes the contact's id, nickname and flags, with type 9 and
               // handle 100. Command 1004 builds one with id 0 and handle 101.
               MessageList contact = (MessageList)item.data;
               MessageList created;
               (created = AccountStore.createFriend(contact.getId(), contact.getNickname(), "", (short)9, 100)).setFlags(contact.getFlags());
               this.host.messageRouter.route(0, created, 100, "");
               return;
            }
            return;
         case 1004: {
            // The created friend has id 0, empty names, type 9 and handle 101, and is routed with
            // action 0.
            MessageList created = AccountStore.createFriend(0L, "", "", (short)9, 101);
            this.host.messageRouter.route(0, created, 101, "");
            return;
         }
         case 1013:
            // 1013 acts only on kind-1 rows. A MessageList adds the contact by id and type, and a
            // queue reuses command 9.
            if(item != null && item.kind == 1) {
               if(item.data instanceof MessageList) {
                  ScheduledTask contact = (MessageList)item.data;
                  this.host.addContact(contact.getId(), contact.getType());
                  return;
               }
               if(item.data instanceof MessageQueue) {
                  this.onCommand(9);
                  return;
               }
            }
            break;
         case 1016:
            if(item != null && item.data instanceof MessageList) {
               ScheduledTask contact = (MessageList)item.data;
               this.host.friendRequests.addFriend(contact.getId());
               return;
            }
            break;
         // Commands 1028 and 1029 set hideOffline explicitly, where '*' toggles it.
         case 1028:
            this.setHideOffline(true);
            return;
         case 1029:
            this.setHideOffline(false);
            return;
         default:
            break;
      }
   }

   /**
    * Changing the filter rebuilds the list and then jumps to the first row.
    */
   private void setHideOffline(boolean hide) {
      this.hideOffline = hide;
      this.refresh();
      this.setSelected(0);
   }

   private void buildMenu(int command) {
      ListItem item = this.itemAt(this.selectedIndex);
      switch(command) {
         case 11:
         case 13:
         case 14:
            // Submenus 11, 13 and 14 are filled by the host, which reports back to this canvas.
            this.host.buildMenu(this.subMenu, command, this, false);
            return;
         case 12:
            // Submenu 12 reads item.data, so it needs a selected row. Types 4 and 2 get entry
            // 1016, other MessageList types get 27, and the last entry offers the opposite of the
            // current hideOffline.
            this.subMenu.clear();
            this.subMenu.addItem(new MenuItem(UiStrings.getString(46), 1013, this, 0));
            this.subMenu.addItem(new MenuItem(UiStrings.getString(151), 23, this, 0));
            this.subMenu.addItem(new MenuItem(UiStrings.getString(106), 52, this, 0));
            if(Platform.isAvailable()) {
               this.subMenu.addItem(new MenuItem(UiStrings.getString(105), 46, this, 0));
            }

            this.subMenu.addItem(new MenuItem(UiStrings.getString(47), 26, this, 0));
            if(item.data instanceof MessageList) {
               short type;
               if((type = ((MessageList)item.data).getType()) != 4 && type != 2) {
                  this.subMenu.addItem(new MenuItem(UiStrings.getString(48), 27, this, 0));
               } else {
                  this.subMenu.addItem(new MenuItem(UiStrings.getString(92), 1016, this, 0));
               }
            }

            if(this.hideOffline) {
               this.subMenu.addItem(new MenuItem(UiStrings.getString(592), 1029, this, 0));
               return;
            }

            this.subMenu.addItem(new MenuItem(UiStrings.getString(591), 1028, this, 0));
            return;
         case 1002:
            if(item == null) {
               return;
            }

            // 1003's last MenuItem argument is 2 for headers, queues, and MessageList rows with
            // neither flag 0x20 nor 0x40. It is 0 otherwise. 1004 always gets 0.
            int state = 0;
            this.subMenu.clear();
            if(item.kind == 0) {
               state = 2;
            } else if(item.data instanceof MessageList) {
               MessageList contact = (MessageList)item.data;
               long flags = contact.getFlags();
               if((flags & 0x20L) == 0L && (flags & 0x40L) == 0L) {
                  state = 2;
               } else {
                  state = 0;
               }
            } else if(item.data instanceof MessageQueue) {
               state = 2;
            }

            this.subMenu.addItem(new MenuItem(UiStrings.getString(220), 1003, this, state));
            this.subMenu.addItem(new MenuItem(UiStrings.getString(221), 1004, this, 0));
            break;
         default:
            break;
      }
   }

   /**
    * Focus is requested while any menu is open or the notice bar is active.
    */
   public final boolean canFocus() {
      return this.mainMenu.isOpen() || this.subMenu.isOpen() || NoticeBar.isActive() || this.contextMenu.isOpen();
   }

   /**
    * When fewer than a page of rows remain below firstRow, the window is pulled back to end on the
    * last row. With 12 rows, 5 visible and firstRow 10, firstRow becomes 7. A firstRow at or past
    * the row count is left as it is.
    */
   private void clampScroll() {
      int count = this.countVisibleItems();
      if(this.firstRow >= 0 && this.firstRow < count && count - this.firstRow < this.visibleRows) {
         this.firstRow = Math.max(count - this.visibleRows, 0);
      }

   }

   /**
    * FIRE on a dialog is handled exactly like its left soft key.
    */
   public final void onFire(Object source) {
      this.onLeftSoftKey(source);
   }

   public final void onLeftSoftKey(Object source) {
      int result;
      ListItem item;
      // A result of 0 from removeFriend closes the conversation and drops the row. Results 1 and
      // others show strings 142 and 143 for 3 seconds.
      if((result = this.host.dialogs.getDialogId()) == MenuScreen.OPTION_PRIMARY) {
         if((item = this.itemAt(this.selectedIndex)) != null && item.kind == 1 && item.data instanceof MessageList) {
            short removable;
            if((removable = AccountStore.removeFriend((MessageList)item.data)) == 0) {
               this.host.conversationScreen.closeConversation((MessageList)item.data);
               item.parent.children.removeElement(item);
            } else if(removable == 1) {
               this.host.setStatusText(UiStrings.getString(142), 3000L);
            } else {
               this.host.setStatusText(UiStrings.getString(143), 3000L);
            }
         }
      } else if(result == MenuScreen.OPTION_SECONDARY && (item = this.itemAt(this.selectedIndex)) != null && item.kind == 1 && item.data instanceof MessageList) {
         // Blocking always closes the conversation, drops the row and confirms for 3 seconds. The
         // dialog state is reset on every path.
         AccountStore.blockFriend((MessageList)item.data);
         this.host.conversationScreen.closeConversation((MessageList)item.data);
         item.parent.children.removeElement(item);
         this.host.setStatusText(UiStrings.getString(141), 3000L);
      }

      this.host.dialogs.reset();
   }

   /**
    * Declining a dialog only resets it; nothing in the list changes.
    */
   public final void onRightSoftKey(Object source) {
      this.host.dialogs.reset();
   }

   /**
    * Only mode 0 has a chat header. groupCounts must already have one slot per row of items, which
    * loadGroups guarantees by building both from the same headers.
    */
   private void updateCounts() {
      if(this.mode != 0) {
         return;
      }

      for(int i = 0; i < this.items.size(); ++i) {
         ListItem header;
         if((header = (ListItem)this.items.elementAt(i)).data instanceof Integer && ((Integer)header.data).intValue() == -1) {
            header.children.removeAllElements();
            int total = this.host.conversationScreen.getItemCount();
            int online = 0;

            // The chat header's children are rebuilt from the conversationScreen on every call, so they never
            // carry rows left over from an earlier refresh.
            for(int j = 0; j < total; ++j) {
               ScheduledTask entry = this.host.conversationScreen.getItems()[j];
               header.children.addElement(ListItem.create((String)null, (String)null, entry, header));
               if(entry instanceof ContactItem) {
                  ++online;
               } else {
                  MessageList contact;
                  if(entry instanceof MessageList && (contact = (MessageList)entry).getStatus() != 20) {
                     ++online;
                  }
               }
            }

            // Only the entry of the chat header (id -1) is rewritten. A ContactItem in the conversationScreen
            // always counts as online, and a MessageList counts unless its state is 20. The method
            // stops at the first chat header.
            this.groupCounts[i] = new StringBuffer("(").append(online).append("/").append(total).append(")").toString();
            return;
         }
      }
   }
}
