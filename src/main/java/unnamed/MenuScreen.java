package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//basic ui screen for displaying commands on tabs and handling input
public final class MenuScreen extends ScreenParams implements SessionListener, UiCallbacks, ActionListener, KeyHandler, TransferListener 
{
	//width of status clock text
	private static int clockWidth = TextRenderer.normalFont.stringWidth("00:00");
	//ids for options menu items
	public static final int OPTION_PRIMARY;
	public static final int OPTION_SECONDARY;
	public static final int OPTION_EXIT;
	public static final int OPTION_SAVE_ACCOUNT;
	public static final int OPTION_MESSAGES;
	
	static {
		//allocate id for each options menu item
		OPTION_PRIMARY = NoticeBar.nextId();
		OPTION_SECONDARY = NoticeBar.nextId();
		OPTION_EXIT = NoticeBar.nextId();
		OPTION_SAVE_ACCOUNT = NoticeBar.nextId();
		OPTION_MESSAGES = NoticeBar.nextId();
	}
	
	//on which tab to start drawing the top menu
	private int firstVisibleTab = 0;
	private final String title = UiStrings.getString(446);
	//handle on the app
	private GameContext app;
	//height of status text
	private int textHeight = TextRenderer.normalFont.getHeight();
	//width of content
	private int viewWidth;
	//height of content
	private int viewHeight;
	private ItemListScreen listScreen;
	//contact item the list screen was opened for
	private ContactItem contact;
	//command options menu
	private CommandMenu commandMenu;
	public boolean pendingLogout;
	public boolean pendingReconnect;
	//set while the store reports itself busy; the login tab then skips its notice
	public boolean busy;
	//indicates online status icon of user
	private byte statusIcon;
	//avatar image shown when user is not away
	private Image avatar;
	//if user is away, this is image shown.
	private Image awayAvatar;
	//overlay command menu drawn over the content
	private CommandMenu overlay;
	
	public MenuScreen(GameCanvas display, GameContext app)
	{
		super(display);
		TextRenderer.boldFont.getHeight();
		this.pendingLogout = false;
		this.pendingReconnect = false;
		this.statusIcon = 0;
		this.avatar = null;
		this.awayAvatar = null;
		this.overlay = null;
		this.app = app;
		setFullScreen(true);
		updateLayout();
	}
	
	public final void updateLayout()
	{
		this.viewWidth = this.bounds.width;
		// Excludes the 48 px header and the 24 px bottom bar. A height of 320 gives 248.
		this.viewHeight = (this.bounds.height - 48 - 24);
	}
	
	public final void setIcons(byte icon, byte[] avatarBytes)
	{
		boolean loaded = false;
		try {
			if(null != avatarBytes && avatarBytes.length > 4) {
				byte[] _avatarBytes = new byte[avatarBytes.length];
				// A copy is made grey, so the caller's array never reaches makeGrey.
				// The plain avatar is decoded before it and the grey away image after it, so the
				// two images come from the same bytes in that order.
				System.arraycopy(avatarBytes, 0, _avatarBytes, 0, _avatarBytes.length);
				this.avatar = Image.createImage(_avatarBytes, 0, _avatarBytes.length);
				GraphicsUtil.makeGrey(_avatarBytes);
				this.awayAvatar = Image.createImage(_avatarBytes, 0, _avatarBytes.length);
				loaded = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Either both images are set or neither. A null avatar, one of 4 bytes or fewer, or a
		// decode failure leaves both null, and paint then draws the default face.
		if(!loaded) {
			this.avatar = null;
			this.awayAvatar = null;
		}
		// The status icon is stored even when the images failed to load.
		this.statusIcon = icon;
	}
	
	public final void setVisible(boolean visible)
	{
		super.setVisible(visible);
	}
	
	public final void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		currentItem().update();
	}
	
	protected final void paint(Graphics g)
	{
		if(app.dialogs != null && NoticeBar.isActive() && !app.dialogs.isScrolling()) {
			app.dialogs.paint(this.bounds.y + this.bounds.height - 24, g);
			app.drawSoftKeyBar(false, app.dialogs.getLeftLabel(), app.dialogs.getRightLabel(), g);
		} else {
			CanvasItem current;
			if((current = currentItem()) != null)
			{
				g.translate(this.bounds.x, 48);
				// Content is offset 48 px below the header and clipped to the view size.
				g.setClip(0, 0, this.viewWidth, this.viewHeight);
				current.draw(g);
				// The translation is undone before the full clip is restored, because setClip
				// works relative to the current origin.
				g.translate(-this.bounds.x, -48);
				g.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
				// The header is drawn when the item is not selected, or when it is selected and
				// active.
				if(current.isActive() && current.isSelected() || !current.isSelected()) {
					//draw everything from top of screen through scrolling top menu

					g.setColor(this.app.theme.headerColor);
					g.fillRect(0, 0, this.bounds.width, 48);
					UiPainter.fillGradientRect(50, 23, this.bounds.width - 50, 25, this.app.theme.gradientTop, this.app.theme.gradientBottom, 1, false, g);
					g.setColor(this.app.theme.dividerColor);
					g.drawLine(51, 46, this.bounds.width, 46);
					g.setColor(this.app.theme.avatarBorderColor);
					g.fillRect(2, 1, 46, 46);
					g.setColor(this.app.theme.avatarFillColor);
					g.fillRect(5, 4, 40, 40);
					short status = this.app.dataStore.getOnlineStatus();
					if(this.avatar == null) {
						IconDrawer.drawDefaultFace(status, this.statusIcon, 5, 4, 20, g);
					} else {
						// Icon state 20 selects the away image, any other state the normal avatar.
						if(status == 20) {
							g.drawImage(this.awayAvatar, 5, 4, Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(this.avatar, 5, 4, Graphics.TOP | Graphics.LEFT);
						}
					}
					// States 30 and 40 overlay a 16x16 cell, taken at source x 112 or 128 of
					// /SysIcon.png, at (29, 28) on the avatar.
					if(status == 30) {
						GraphicsUtil.drawRegion(ImageLoader.load("/SysIcon.png"), 29, 28, 112, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
					} else if(status == 40) {
						GraphicsUtil.drawRegion(ImageLoader.load("/SysIcon.png"), 29, 28, 128, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
					}
					int index;
					//draw top menu if the selected tab is among the visible ones
					if((index = this.currentIndex()) >= this.firstVisibleTab && index <= this.firstVisibleTab + 5 - 1) {

						int visibleCount = Math.min(this.itemCount(), 5);
						// Tabs share the width left after the 50 px avatar area and 16 px of
						// arrows. With a width of 240 and 5 tabs each gets (240 - 66) / 5 = 34 px.
						int w = (this.bounds.width - 50 - 16) / visibleCount;
						// Tab icons start at x 58, right of the avatar and the left arrow.
						int tabX = 58;
						int selectedX = -1;
						for(int tabIndex = this.firstVisibleTab; tabIndex < this.firstVisibleTab + 5 && tabIndex < this.itemCount(); ++tabIndex) {
							CanvasItem tab;
							if((tab = this.itemAt(tabIndex)) != null) {
								if(tabIndex == index) {
									selectedX = tabX;
								}

								if(tab.image != null) {
									g.drawImage(tab.image, tabX + (w - 16) / 2, 4, Graphics.TOP | Graphics.LEFT);
								}

								// The x position advances only for non-null tabs, so a null tab
								// leaves no gap.
								tabX += w;
							}
						}
						
						//draw top menu for current item
						CanvasItem selected = this.itemAt(index);
						UiPainter.drawTabHeader(selectedX + (w - 24) / 2, 3, 24, 22, this.app.theme.tabTop, this.app.theme.tabBottom, 1, g);
						if(selected != null && selected.image != null) {
							g.drawImage(selected.image, selectedX + (w - 16) / 2, 6, Graphics.TOP | Graphics.LEFT);
						}

						g.setColor(this.app.theme.arrowColor);
						g.fillTriangle(53, 11, 57, 7, 57, 15);
						g.fillTriangle(this.bounds.width - 3, 11, this.bounds.width - 3 - 4, 7, this.bounds.width - 3 - 4, 15);
						byte iconCell = 0;

						if(AccountStore.getOption(0) == 0) {
							iconCell = 3;
							if(AccountStore.getOption(1) == 0) {
								iconCell = 4;
							}
						} else if(AccountStore.getOption(1) == 0) {
								iconCell = 13;
						} else {
							iconCell = 5;
						}
						// The icon cell comes from the two settings. The column is shifted by 4,
						// that is multiplied by 16 for 16 px cells, so iconCell = 5 reads source x 80.
						GraphicsUtil.drawRegion(ImageLoader.load("/im16.png"), this.bounds.width - 16 - 3, 28, iconCell << 4, 0, 16, 16, Graphics.TOP | Graphics.LEFT, g);
						g.setColor(this.app.theme.textColor);
						g.setFont(TextRenderer.normalFont);

						// The clock is anchored TOP | RIGHT, so it ends at width - 22. With a width of
						// 240 it ends at x 218.
						TextRenderer.drawText(GameContext.formatTime(System.currentTimeMillis()), this.bounds.width - 6 - 16, (24 - this.textHeight) / 2 + 24, Graphics.TOP | Graphics.RIGHT, g);
						if(selected != null)
						{
							Rect r = GraphicsUtil.saveClip(g);
							// Clips the tab name so it stops before the clock and the 16 px icon
							// at the right. With a width of 240 the clip is 240 - clockWidth - 25
							// px wide.
							g.setClip(57, 0, this.bounds.width - clockWidth - 9 - 16, 48);
							TextRenderer.drawText(selected.getName(), 57, 24 + (24 - this.textHeight) / 2, Graphics.TOP | Graphics.LEFT, g);
							GraphicsUtil.restoreClip(r, g);
						}

					}
				}
				if(current.isSelected() && current.isActive()) {
					Rect r = null;
					if(r == null) {
						UiPainter.drawShadowBand(g, 0, 0, this.bounds.width, this.bounds.height - 24);
					} else {
						r.y += 48;
						UiPainter.drawShadowBand(g, 0, 0, this.bounds.width, r.y);
						UiPainter.drawShadowBand(g, 0, r.y, r.x, r.height);
						UiPainter.drawShadowBand(g, r.x + r.width, r.y, this.bounds.width - r.x - r.width, r.height);
						UiPainter.drawShadowBand(g, 0, r.y + r.height, this.bounds.width, this.bounds.height - 24 - r.y - r.height);
					}
					// Clears the active state after the shadow band. A later paint with the item
					// still selected but inactive skips the header.
					current.deactivate(false);
				}
				if(this.overlay != null && this.overlay.isVisible()) {
					this.overlay.paint(g);
				}
				// The bottom bar is drawn last, over the content and the overlay.
				app.drawSoftKeyBar(current.getTitle(), current.getSubtitle(), g);
			}
		}
	}

	//build the command menu and open the list screen for the item
	public final void showMenu(ContactItem item)
	{
		this.commandMenu = new CommandMenu(app.display);
		this.commandMenu.add(new MenuItem(UiStrings.getString(92), 301, this, 0));
		this.commandMenu.add(new MenuItem(UiStrings.getString(46), 53, this, 0));
		this.contact = item;
		this.listScreen = new ItemListScreen(app, UiStrings.getString(171), this.commandMenu, new Vector());
		this.listScreen.confirmAction(true);
		app.display.setScreen(this.listScreen, true);
		AccountStore.requestMembers(item);
	}

	protected final void handleKey(int i)
	{
		int action = display.getGameAction(i);
		// While a logout is pending, every key is ignored.
		if(this.pendingLogout) {
			return;
		}
		
		if(NoticeBar.isActive()) {
			app.dialogs.handleKey(i);
		} else {
			// The '0' key steps to the next theme.
			if(i == Canvas.KEY_NUM0) {
				app.applyTheme(app.getSkinIndex() + 1);
				return;
			}
			CanvasItem item = currentItem();
			// A focusable item consumes LEFT and RIGHT first, otherwise the tab selection moves.
			if(action == Canvas.LEFT) {
				if(item != null && item.canFocus()) {
					item.onTap(i);
					return;
				}
				moveLeft();
				return;
			}
			if(action == Canvas.RIGHT) {
				if(item != null && item.canFocus()) {
					item.onTap(i);
					return;
				}
				moveRight();
				return;
			}
			if(item != null) {
				item.onTap(i);
			}
		}
	}
	
	public final int getViewHeight()
	{
		return this.viewHeight;
	}
	
	public final int getViewWidth()
	{
		return this.viewWidth;
	}
	
	public final void hideMenu()
	{
		app.secondTab.refreshById(-6);
	}
	
	public final void selectItem(MessageList item)
	{
		app.playSound(2);
		app.vibrate(500);
		// The status text is the item id followed by the formatted count.
		StringBuffer text = new StringBuffer(String.valueOf(item.getId()));
		text.append(UiStrings.formatString(176, new String[]{(String.valueOf(item.getCount()))} ));
		app.setStatusText(text.toString(), 3000L);
	}
	//resets the tabs and returns to this screen showing the text, or only shows the text as status
	public final void appendText(StringBuffer text, boolean disconnect)
	{
		if(!disconnect) {
			// The tabs are removed and cleared before the login tab is bound with a fresh id and
			// selected.
			removeTab(app.secondTab);
			removeTab(app.firstTab);
			removeTab(app.thirdTab);
			app.secondTab.clearItems();
			app.firstTab.clearItems();
			app.thirdTab.clearItems();
			this.pendingLogout = false;
			this.pendingReconnect = false;
			app.loginTab.animating = false;
			bindItem(app.loginTab, app.getBackend().nextId());
			selectTab(app.loginTab);
			CameraCapture.dismissAll();
			if(app.transferManager != null) {
				app.transferManager.clear();
			}

			app.conversationScreen.reset();
			app.online = false;
			app.loginTab.showText(text.toString());
			app.getHeartbeat().stop();
			if(this.overlay != null) {
				this.overlay.setVisible(false);
			}
			app.getBackend().pop();
			app.bringMainToTop();
			app.display.setScreen(this, true);
		} else {
			app.setStatusText(text.toString(), 3000L);
		}
	}

    public final void onStop()
    {
    	app.secondTab.refreshById(-4);
    }

    public final void refresh()
    {
    	app.secondTab.refreshById(-5);
    }
  	//put first and second tab into the running state
	public final void scrollDown()
  	{
  		app.firstTab.refresh();
    	app.secondTab.refresh();
  	}
  	//put third tab in running state
  	public final void scrollUp()
  	{
  		app.thirdTab.refresh();
  	}
  	//replace the login tab with the three running tabs and show the pending page
  	public final void showTabs()
  	{
  		// Acts only while the login tab is visible, so a repeated call does not rebind the tabs.
  		if(app.loginTab.animating) {
  			app.online = true;
  			app.firstTab.refresh();
  			app.secondTab.refresh();
  	    	app.thirdTab.refresh();
	    	removeTab(app.loginTab);
  			// Ids are consecutive from nextId: the second tab gets n, the first n + 1 and the
  			// third n + 2.
  			bindItem(app.secondTab, app.getBackend().nextId());
  			bindItem(app.firstTab, app.getBackend().nextId() + 1);
  			bindItem(app.thirdTab, app.getBackend().nextId() + 2);
    		selectTab(app.firstTab);
    		app.display.popScreen();
    		// For any pendingTab other than 0 or 2, no screen is set after popScreen.
    		switch(app.pendingTab) {
    		case 0:
    			app.display.setScreen(this, true);
    			break;
    		case 2:
    			app.display.setScreen(this, true);
    			app.openSecondPage();
    			break;
    		}
  			app.networkLink.accountId = AccountStore.getUserId();
    		app.networkLink.reset();
  		}
  	}
  	
  	public final boolean applyItem(MessageList item, Event tds)
  	{
  		app.playSound(1);
  		app.vibrate(500);
  		boolean addItem;
  		// Events of type 5 are always rejected without asking the conversationScreen. Every rejection shows
  		// status text 177.
  		if(tds.getType() == 5) {
  			addItem = false;
  		} else {
  			addItem = app.conversationScreen.onFriendMessage(item, tds);
  		}
  		if(!addItem) {
  			app.setStatusText(UiStrings.getString(177), 3000L);
  			return addItem;
  		}
  		return addItem;
  	}

  	public final void onListUpdated(int sel, Vector tabs)
  	{
		// Requires showMenu to have run first, since it creates listScreen. Updates arriving while
		// the list is inactive are dropped.
		if(!this.listScreen.isActive()) {
			return;
		}
		if(this.contact != null) {
			this.listScreen.setItems(tabs);
			this.listScreen.confirmAction(false);
		}
  	}

  	public final void setStateWithTime(short state, long time)
  	{
  		app.friendRequests.onResult(state, time);
  	}

  	public final void setItems(Vector items)
  	{
  		FilterScreen.showResults(items);
  	}

  	public final boolean onConfirm(ContactItem item, Event event)
  	{
		app.playSound(1);
		app.vibrate(500);
		// As in applyItem, status text 177 shows only when the open chat does not take the message.
		boolean taken = app.conversationScreen.onGroupMessage(item, event);
		if(!taken) {
			app.setStatusText(UiStrings.getString(177), 3000L);
		}
		return taken;
  	}

  	public final void onCommand(int id)
  	{
  		ScheduledTask selected;
  		// Ids 301 and 53 are the ones given to the command menu items in showMenu.
  		if(id == 301) {
  			if((selected = this.listScreen.getSelectedItem()) != null) {
  	  			// An item of type 1 prompts for input instead of being scheduled.
  	  			if(selected.getType() == 1) {
  	  	  			this.listScreen.promptInput(UiStrings.getString(9));
  	  	  			return;
  	  			}
  				app.friendRequests.addFriend(selected.getId());
  			}
  		} else if(id == 300) {
  			AccountStore.forgetMembers();
  			this.listScreen.close();
  			this.contact = null;
  		} else if(id == 53 && (selected = this.listScreen.getSelectedItem()) != null) {
  			app.addContact(selected.getId(), selected.getType());
  		}
  	}

  	public final void reset()
  	{
		// A pending logout takes precedence over a pending reconnect. Logout leaves the login tab
		// hidden, reconnect shows it.
		if(this.pendingLogout) {
			app.dialogs.reset();
			removeTab(app.secondTab);
			removeTab(app.firstTab);
			removeTab(app.thirdTab);
			app.secondTab.clearItems();
			app.firstTab.clearItems();
			app.thirdTab.clearItems();
			if(app.transferManager != null) {
				app.transferManager.clear();
			}

			app.conversationScreen.reset();
	        app.display.moveToTop(app.mainView);
			app.loginTab.animating = false;
			bindItem(app.loginTab, app.getBackend().nextId());
			selectTab(app.loginTab);
			app.display.setScreen(this, true);
			app.online = false;
			this.pendingLogout = false;
			return;
		}

		if(this.pendingReconnect) {
			app.dialogs.reset();
			removeTab(app.secondTab);
			removeTab(app.firstTab);
			removeTab(app.thirdTab);
			app.secondTab.clearItems();
			app.firstTab.clearItems();
			app.thirdTab.clearItems();
			app.online = false;
			if(app.transferManager != null) {
				app.transferManager.clear();
			}

			app.conversationScreen.reset();
	        app.display.moveToTop(app.mainView);
			bindItem(app.loginTab, app.getBackend().nextId());
			selectTab(app.loginTab);
			app.loginTab.animating = true;
			app.display.setScreen(this, true);
			this.pendingReconnect = false;
			return;
		}
  	}
  	
  	public final boolean isKeyHeld(int keyCode)
  	{
  		app.playSound(1);
  		app.vibrate(500);
  		if(keyCode == 9) {
  			return false;
  		}
  		return false;
  	}

  	//show the status message belonging to the state
  	public final void setState(short state)
	{
		String msg = "";
		switch(state) {
		case 0: 
			msg = UiStrings.getString(183);
			break;
		case 1: 
			msg = UiStrings.getString(178);
			app.loaded = false;
			break;
		case 2: 
			msg = UiStrings.getString(182);
			break;
		case 3: 
			msg = UiStrings.getString(180);
			break;
		case 4: 
			msg = UiStrings.getString(181);
			break;
		case 5:
			msg = UiStrings.getString(184);
			break;
		case 6:
			msg = UiStrings.getString(179);
			break;
		case 7: 
			msg = this.title;
			break;
		}

		app.loginTab.setStatusText(msg);
  	}
  	
  	public final void pause()
  	{
  		app.loaded = true;
  		app.firstTab.refresh();
  	}
  	
  	//moves the selection and keeps the selected tab within the visible window of five tabs
  	public final boolean handleNavigation(int i)
  	{
    	CanvasItem item = currentItem();
        boolean flag;
        if((flag = super.handleNavigation(i))) {
            int index = this.currentIndex();
            // Keeps the selection inside the five-tab window. With 7 tabs, moving to index 6 sets
            // firstVisibleTab to 2.
            if(index < this.firstVisibleTab) {
                this.firstVisibleTab = index;
            } else if(index > this.firstVisibleTab + 5 - 1) {
                this.firstVisibleTab = index - 5 + 1;
            }

            // The window never runs past the end. With fewer than 5 tabs it is pinned at 0.
            if(this.firstVisibleTab + 5 > this.itemCount()) {
                this.firstVisibleTab = Math.max(0, this.itemCount() - 5);
            }
        }

    	CanvasItem newItem = currentItem();
    	// Backend tracking is adjusted only when the selection actually changed to a different
    	// tab.
    	if(item != null && newItem != null && !item.equals(newItem)) {
    		if(app.getBackend().track(item) && !app.getBackend().track(newItem)) {
    			app.getBackend().pop(); 
    		} else if(app.getBackend().track(newItem)) {
    			app.getBackend().track(item);
    		}
    	}

  		return flag;
  	}
	
  	public final void clearSelection()
  	{
  		app.friendRequests.showResults();
  	}
  	
  	public final void resume()
  	{
  		app.firstTab.refresh();
  	}
  	
  	public final void setBusy(boolean busy)
  	{
  		this.busy = busy;
  		if(busy) {
  			app.setStatusText(UiStrings.getString(237), 5000L);
  		}
  	}
  	
  	public final void showMenu()
  	{
  		app.secondTab.refreshById(-8);
  	}
  	
	public final void onRemoteUpdate(byte taskType, long urlNum, byte request, String msg, byte taskCode, byte initialBoxState, String urlStr, long timestamp, byte mode, byte status)
	{
		app.messageRouter.onRemoteUpdate(taskType, urlNum, request, msg, taskCode, initialBoxState, urlStr, timestamp, mode, status);
	}
	
	public final void onPacket(byte to, byte kind, String who, byte[] data)
	{
		PacketSender.showPacket(app, to, kind, who, data);
	}
	
	public final void finish()
	{
		app.getHeartbeat().tick();
		CanvasScreen screen;
		if((screen = app.display.getScreen()) == null) {
			return;
		}
		
		if(app.transferManager != null) {
	    	app.transferManager.clear();
	    }
		
	    CameraCapture.dismissAll();
	    // Switches to the chat panel only when online and the current screen is neither the chat
	    // panel nor tracked by the backend.
	    if(app.online && !screen.equals(app.chatPanel) && !app.getBackend().track(screen)) {
	    	app.bringMainToTop();
	    	app.display.setScreen(app.chatPanel, true);
	    	app.chatPanel.selectTab(app.firstTab);
	    }
	    app.setStatusText(UiStrings.getString(520), 5000L);
	}
	//reset the tabs and return to this screen, optionally with msg as text
	public final void showMessage(String msg, boolean silent)
	{
		removeTab(app.secondTab);
		removeTab(app.firstTab);
		removeTab(app.thirdTab);
		app.secondTab.clearItems();
		app.firstTab.clearItems();
		app.thirdTab.clearItems();
		pendingLogout = false;
		pendingReconnect = false;
		app.loginTab.animating = false;
		bindItem(app.loginTab, app.getBackend().nextId());
		selectTab(app.loginTab);
		CameraCapture.dismissAll();
		app.online = false;
		if(!silent) {
			app.loginTab.showText(msg);
		}
		// Returns to the main view before this screen is set on top of it.
		app.display.returnTo(app.mainView);
		app.display.setScreen(this, true);
	}
	
	//apply the stored screen size
	public final void clearMessage()
	{
		setSize(AccountStore.getScreenWidth(), AccountStore.getScreenHeight());
	}
	
	public final void onFire(Object action)
	{
		onLeftSoftKey(action);
	}
	
	//handle the option chosen in the dialog
	public final void onLeftSoftKey(Object action)
	{
		int result = app.dialogs.getDialogId();
		app.dialogs.reset();
		// Any other result only dismisses the dialog.
		if(result == MenuScreen.OPTION_SAVE_ACCOUNT) {
			AccountStore.saveAccount();
		} else if(result == MenuScreen.OPTION_MESSAGES) {
			AccountStore.openMessages();
			app.loginTab.resetFields();
		} else if(result == MenuScreen.OPTION_EXIT) {
			app.confirmQuit();
		}
	}
	
	public final void onRightSoftKey(Object action)
	{
		app.dialogs.reset();
	}
	
	public final void updateView()
	{
		app.getBackend().setMode(100);
	}

	public final boolean canApplyItem(MessageList item, Event event)
	{
		app.playSound(1);
		app.vibrate(500);
		return app.conversationScreen.onStrangerMessage(item, event);
	}

	public final void onSendError(int keystroke)
	{
		app.conversationScreen.onSendError(keystroke);
    }
	
    //use the command menu as overlay, moved below the header
	public final void setOverlay(CommandMenu commandManager)
	{
		this.overlay = commandManager;
		// Moves the overlay 48 px down to clear the header. The shift is applied to the menu's
		// current position, so each call moves it another 48 px. The command menu must not be
		// null.
		this.overlay.setPosition(this.overlay.getBounds().x, this.overlay.getBounds().y + 48);
	}
}
