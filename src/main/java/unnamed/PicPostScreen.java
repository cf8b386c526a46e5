/*
 * Edits and submits a post made of a title, a category from a list fetched from the server, and a
 * body that may reference up to five pictures. Keys move focus between three areas (title,
 * category, body), and an active flag decides whether keys edit the focused area or move between
 * areas. Pictures come from the camera or from a picked file; each is stored in a PostContent slot
 * and referenced by a "/pic" placeholder in the body, and syncPictures keeps the slots and
 * placeholders in step. Submitting uploads pending pictures one at a time, each reply in onSuccess
 * or onError starting the next upload, and then sends the post form. Results appear in the
 * browser's shared dialogs, whose soft keys come back through onLeftSoftKey and onRightSoftKey and
 * are told apart by dialog id.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Editor screen for a post with three areas: title (focus 0), category (focus 1) and body with its
 * picture list (focus 2). Pictures are stored in up to five slots and referenced from the body by
 * "/pic" plus the slot number in hex.
 */
public final class PicPostScreen extends CanvasScreen
		implements ActionListener, KeyHandler, ActionHost, CommandListener {
	/**
	 * Owning browser screen; supplies the canvas, the shared dialogs, the request communicator,
	 * usage stats and the current session.
	 */
	BrowserScreen browser;
	GameContext app;
	/**
	 * Set when the user leaves to pick a picture from a page (command 11031). Cleared when the
	 * picture name comes back and after a submit.
	 */
	private boolean changed;
	private CommandMenu menu;
	private CommandMenu picMenu;
	PostContent content;
	/**
	 * Focused area, also the index into areas: 0 title, 1 category, 2 body.
	 */
	private int focus;
	/**
	 * True when keys edit the focused area, false when UP and DOWN move focus between areas.
	 */
	private boolean active;
	/**
	 * Built by layout and indexed by focus, so it always holds three rectangles once the
	 * constructor has run.
	 */
	private Rect[] areas;
	private String[] categories;
	private int categoryIndex;
	/**
	 * Counts painted frames while the category list is pending. It is -1 once the list has arrived
	 * and -2 after the timeout fallback in paint. onShow only requests the list while it is
	 * exactly 0.
	 */
	private int categoryWait;
	private CaretPainter categoryList;
	private PicList picList;
	/**
	 * Page address saved when the user leaves to pick a picture. The back command reloads it, then
	 * clears it.
	 */
	private String pendingUrl;

	private Command okCommand;
	private Command backCommand;
	private Command sendCommand;
	private Command insertCommand;
	private Command newLineCommand;
	/**
	 * Body editor, created on first use and then reused, so commandAction reads the body from it
	 * rather than from the displayable.
	 */
	private TextBox textBox;

	private EmojiPicker picker;
	/**
	 * Request ids returned by the communicator, matched against replies in onSuccess and onError;
	 * -1 means no request of that kind is pending.
	 */
	private int listRequestId;
	private int submitRequestId;
	private int uploadRequestId;
	/**
	 * Slot being uploaded. The search for the next pending picture starts just after it.
	 */
	private int currentPicIndex;
	/**
	 * Progress counters shown while uploading; uploadedCount also appears in the success message.
	 */
	private int uploadedCount;
	private int totalCount;
	/**
	 * Id of the post created by the last successful submit, used to open it afterwards.
	 */
	private int postId;
	/**
	 * Frames painted since the success dialog appeared; after 50 the post opens without a key
	 * press.
	 */
	private int waitTicks;
	/**
	 * Each dialog kind gets its own id, so replies and cancels can tell from getDialogId which dialog
	 * was shown.
	 */
	private static final int errorDialogId = NoticeBar.nextId();
	private static final int submittingId = NoticeBar.nextId();
	private static final int uploadingId = NoticeBar.nextId();
	private static final int failedId = NoticeBar.nextId();
	private static final int successId = NoticeBar.nextId();
	private static final int clearId = NoticeBar.nextId();
	private static final int noCameraId = NoticeBar.nextId();
	private static final int resetId = NoticeBar.nextId();
	/**
	 * Reused for the status line on each paint instead of allocating a new buffer every frame.
	 */
	private StringBuffer textBuilder;

	public PicPostScreen(BrowserScreen browser) {
		super(browser.canvas);
		this.changed = false;
		this.focus = 0;
		this.active = true;
		this.categoryWait = 0;
		this.categoryList = new CaretPainter(this);
		this.pendingUrl = null;
		// Commands are created once so commandAction can recognise them by equals, whichever
		// TextBox they are attached to.
		this.okCommand = new Command(UiStrings.getString(0), Command.OK, 1);
		this.backCommand = new Command(UiStrings.getString(1), Command.BACK, 2);
		this.sendCommand = new Command(UiStrings.getString(35), Command.OK, 2);
		this.insertCommand = new Command(UiStrings.getString(40), Command.ITEM, 3);
		this.newLineCommand = new Command(UiStrings.getString(584), Command.ITEM, 3);
		// Every request slot starts empty (-1), and no picture is being uploaded.
		this.listRequestId = -1;
		this.submitRequestId = -1;
		this.uploadRequestId = -1;
		this.currentPicIndex = -1;
		this.uploadedCount = 0;
		this.totalCount = 0;
		this.postId = 0;
		this.waitTicks = 0;
		this.textBuilder = new StringBuffer();
		this.browser = browser;
		this.app = browser.controller;
		this.setFullScreen(true);
		this.menu = new CommandMenu(browser.canvas);
		this.picMenu = new CommandMenu(browser.canvas, 1);
		this.content = new PostContent();
		this.picker = new EmojiPicker(1, this.app);
		// layout runs last because it reads bounds, which are set up by the superclass
		// constructor.
		this.layout();
	}

	@Override
	public final void layout() {
		// The title and category fields start just right of the label drawn by paint, measured
		// from the width of string 281 plus a 4-pixel margin.
		final int labelWidth = 4 + TextRenderer.normalFont.stringWidth(UiStrings.getString(281));
		// Title at y 26 and category at y 55, both 20 high. The body fills from y 84 down to 24
		// pixels for the soft key bar plus 22 for the status line below it. For example, a height
		// of 320 gives a body 320 - 24 - 22 - 84 = 190 high.
		this.areas = new Rect[] {
				new Rect(labelWidth, 26, this.bounds.width - labelWidth - 2, 20),
				new Rect(labelWidth, 55, this.bounds.width - labelWidth - 2, 20),
				new Rect(2, 84, this.bounds.width - 4,
						this.bounds.height - 24 - 22 - 84) };
		// The picture list is 5 pixels narrower than the body, leaving room for the scroll bar
		// drawn at its right edge, and 4 pixels shorter for the border.
		this.picList = new PicList(this,
				this.areas[2].width - 5, this.areas[2].height - 4);
	}

	@Override
	protected final void paint(final Graphics g) {
		String leftLabel = UiStrings.getString(30);
		String rightLabel = UiStrings.getString(280);
		int labelY;
		int titleWidth;
		int dialogId;
		// Timeout for the category request: each frame adds one while the counter is not negative.
		// After 200 frames with no reply, a single default category is used and -2 stops onShow
		// from asking again.
		if (this.categoryWait >= 0) {
			this.categoryWait++;
			if (this.categoryWait >= 200) {
				this.categoryWait = -2;
				this.categories = new String[] { UiStrings.getString(322) };
				this.categoryIndex = 0;
				this.content.setCategory(this.categories[0]);
			}
		}
		// While a dialog is up, only the dialog and its soft key labels are drawn, and the method
		// returns before the editor is painted.
		if (NoticeBar.isActive()) {
			final String dialogLeftLabel = this.browser.dialogs.getLeftLabel();
			final String dialogRightLabel = this.browser.dialogs.getRightLabel();
			this.browser.dialogs.paint(this.bounds.height - 24, g);
			if ((dialogId = this.browser.dialogs.getDialogId()) == PicPostScreen.successId) {
				++this.waitTicks;
				// The success dialog closes on its own on the 51st frame and opens the new post,
				// the same action as its left soft key.
				if (this.waitTicks > 50) {
					this.browser.dialogs.reset();
					this.display.goBack();
					final String url = ServerClient.buildUrl((byte) 21, 4,
							new StringBuffer("&B_UID=").append(AccountStore.getUserId())
									.append("&bId=").append(this.postId).toString());
					this.browser.openAddress(url, false);
				}
			}
			this.app.drawSoftKeyBar(false, dialogLeftLabel, dialogRightLabel, g);
			return;
		}
		// With the menu open, the editor is repainted only when a repaint is pending, so the menu
		// is otherwise drawn over the last frame.
		if (!this.menu.isOpen() || CommandMenu.isRepaintPending()) {
			g.setColor(this.app.theme.bgColor);
			g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
			this.app.drawTitle(UiStrings.getString(271), GameContext.ALIGN_CENTER, g);
			g.setFont(TextRenderer.normalFont);
			g.setColor(this.app.theme.textColor);
			labelY = (this.areas[0].height - TextRenderer.normalFont.getHeight()) / 2;
			TextRenderer.drawText(UiStrings.getString(281), 2, this.areas[0].y + labelY, Graphics.TOP | Graphics.LEFT, g);
			TextRenderer.drawText(UiStrings.getString(282), 2, this.areas[1].y + labelY, Graphics.TOP | Graphics.LEFT, g);
			this.textBuilder.setLength(0);
			// Status line: picture count, then size in thousands of bytes against a limit of 100.
			// For example, a size of 23456 shows as 23/100.
			this.textBuilder.append(UiStrings.getString(283))
					.append(this.content.getPictureCount()).append("\u5f20\u56fe\u7247(")
					.append(this.content.getSize() / 1000).append("/")
					.append(100).append("K)");
			TextRenderer.drawText(this.textBuilder.toString(), 2, this.areas[2].y + this.areas[2].height + 2, Graphics.TOP | Graphics.LEFT, g);
			final boolean titleFocused = this.focus == 0;
			final Rect titleArea = this.areas[0];
			titleWidth = g.getFont().stringWidth(this.content.getTitle());
			String title = this.content.getTitle();
			// An empty title shows placeholder string 284 only while the title is not focused, so
			// the focused field appears empty.
			if (!titleFocused && title.length() == 0) {
				title = UiStrings.getString(284);
			}
			// The last flag passed to drawTextField depends on whether the title is wider than the
			// field less 8 pixels.
			if (titleWidth > titleArea.width - 8) {
				this.app.drawTextField(title, TextRenderer.normalFont,
						titleArea.x, titleArea.y, titleArea.width, titleArea.height, titleFocused, true, false, g);
			} else {
				this.app.drawTextField(title, TextRenderer.normalFont,
						titleArea.x, titleArea.y, titleArea.width, titleArea.height, titleFocused, true, true, g);
			}
			if (titleFocused) {
				this.app.drawFrame(titleArea.x - 1, titleArea.y - 1, titleArea.width, titleArea.height, g);
			}
			final boolean bodyFocused = this.focus == 2;
			final Rect clip = GraphicsUtil.saveClip(g);
			if (bodyFocused) {
				UiPainter.drawBorder(this.areas[2].x, this.areas[2].y, this.areas[2].width, this.areas[2].height,
						this.app.theme.focusPanelColor, this.app.theme.focusPanelShade, g);
				this.app.drawFrame(this.areas[2].x - 1, this.areas[2].y - 1,
						this.areas[2].width, this.areas[2].height, g);
			} else {
				UiPainter.drawBorder(this.areas[2].x, this.areas[2].y, this.areas[2].width, this.areas[2].height,
						this.app.theme.panelColor, this.app.theme.panelShade, g);
			}
			// Clipped 2 pixels short of the body's bottom so the picture list cannot draw over the
			// lower border.
			g.setClip(this.areas[2].x, this.areas[2].y, this.areas[2].width, this.areas[2].height - 2);
			if (this.content.getBody().length() != 0) {
				this.picList.paint(g);
				// The scroll range is totalSize - visibleSize + 1 positions, matching the offsets
				// that handleKey allows.
				this.app.drawArrowScrollBar(this.picList.scrollOffset,
						this.picList.totalSize - this.picList.visibleSize + 1,
						this.areas[2].x + this.areas[2].width - 5, this.areas[2].y,
						this.areas[2].height, g);
			} else if (!bodyFocused) {
				g.setColor(this.app.theme.hintColor);
				TextRenderer.drawText(UiStrings.getString(286), this.areas[2].x + 2, this.areas[2].y + 2, Graphics.TOP | Graphics.LEFT, g);
			}
			GraphicsUtil.restoreClip(clip, g);
			final boolean categoryFocused = this.focus == 1;
			final Rect categoryArea = this.areas[1];
			final String category = this.content.getCategory();
			String categoryText;
			if (category.length() == 0) {
				categoryText = UiStrings.getString(285);
			} else {
				categoryText = category;
			}
			// The category field is narrowed by its height minus 2 so a square drop button fits at
			// its right end.
			this.app.drawTextField(categoryText, TextRenderer.normalFont,
					categoryArea.x, categoryArea.y, categoryArea.width - categoryArea.height + 2,
					categoryArea.height, categoryFocused, false, true, g);
			this.app.drawDropButton(categoryArea.x + categoryArea.width - categoryArea.height,
					categoryArea.y, categoryArea.height, categoryArea.height, g);
			if (categoryFocused) {
				this.app.drawFrame(categoryArea.x - 1, categoryArea.y - 1, categoryArea.width, categoryArea.height, g);
			}
			// The drop-down is painted after the body so it overlaps it.
			if (categoryFocused && this.active) {
				this.categoryList.paint(g);
			}
			g.setFont(TextRenderer.normalFont);
			if (this.active) {
				// Only the active category changes the soft key labels; every other area keeps the
				// defaults set at the top.
				switch (this.focus) {
				case 1:
					leftLabel = UiStrings.getString(218);
					rightLabel = UiStrings.getString(2);
					break;
				}
			}
			CommandMenu.repaintDone();
			if (this.menu.isOpen()) {
				UiPainter.drawShadowBand(g, 0, 0, this.bounds.width, this.bounds.height - 24);
			}
		}
		if (this.menu.isOpen()) {
			this.menu.paint(0, this.bounds.height - 24 - this.menu.getHeight(), g);
			leftLabel = UiStrings.getString(218);
			rightLabel = UiStrings.getString(238);
		}
		this.app.drawSoftKeyBar(false, leftLabel, rightLabel, g);
	}

	@SuppressWarnings("unused")
	@Override
	protected final void handleKey(final int keyCode) {
		final int gameAction = this.display.getGameAction(keyCode);
		// Key routing order: an open dialog, then the picture submenu, then the main menu take the
		// key before the editor sees it.
		if (NoticeBar.isActive()) {
			this.browser.dialogs.handleKey(keyCode);
			return;
		}
		if (this.picMenu.isOpen()) {
			this.picMenu.handleKey(keyCode);
			return;
		}
		if (this.menu.isOpen()) {
			this.menu.handleKey(keyCode);
			return;
		}
		if (keyCode == Platform.leftSoftKey()) {
			if (this.focus == 1 && this.active) {
				// In the active category field, this soft key acts as FIRE on the drop-down.
				this.categoryList.handleKey(Canvas.FIRE);
				return;
			}
			// The menu is rebuilt on every press from the current focus and active state. Each
			// item's id is later passed to onCommand.
			this.menu.clear();
			if (this.focus == 0 && this.active) {
				this.menu.add(new MenuItem(UiStrings.getString(293), 11052, this, 0));
			}
			if (this.focus == 2 && this.active) {
				this.menu.add(new MenuItem(UiStrings.getString(40), 11020, this, 0));
				this.menu.add(new MenuItem(UiStrings.getString(294), 11021, this, 1));
				// The clipboard paste item is offered only when Capability reports it is
				// available.
				if (Capability.isEnabled()) {
					this.menu.add(new MenuItem(UiStrings.getString(35), 11027, this, 0));
				}
				this.menu.add(new MenuItem(UiStrings.getString(295), 11026, this, 0));
				this.menu.add(new MenuItem(UiStrings.getString(296), 11024, this, 0));
			}
			if (this.focus == 1) {
				this.menu.add(new MenuItem(UiStrings.getString(297), 11040, this, 0));
			}
			this.menu.add(new MenuItem(UiStrings.getString(148), 11038, this, 0));
			this.menu.add(new MenuItem(UiStrings.getString(1), 11039, this, 0));
			this.menu.setVisible(true);
			return;
		}
		if (keyCode == Platform.rightSoftKey()) {
			if (this.focus == 1 && this.active) {
				this.active = false;
				return;
			}
			// Outside category editing, this soft key submits the post.
			this.submitPost();
			this.changed = false;
			return;
		} else if (keyCode == Platform.backKey()) {
			// Back first closes category editing; otherwise it runs the same path as the Back menu
			// item.
			if (this.focus == 1 && this.active) {
				this.active = false;
				return;
			}
			this.onCommand(11039);
			return;
		} else if (keyCode == Platform.clearKey()) {
			// Clear deletes from the end of the title or body; it does nothing for the category.
			if (this.active) {
				if (this.focus == 0) {
					final String title = this.content.getTitle();
					if (title.length() > 0) {
						this.content.setTitle(title.substring(0, title.length() - 1));
					}
					return;
				} else if (this.focus == 2) {
					final String body = this.content.getBody();
					if (body.length() > 0) {
						// remove a whole emoji tag or picture placeholder at once
						String tag = null;
						for (int i = 0; i < EmojiPicker.emojiTags.length; ++i) {
							if (body.endsWith(EmojiPicker.emojiTags[i])) {
								tag = EmojiPicker.emojiTags[i];
								break;
							}
						}
						if (tag == null) {
							for (int i = 0; i < 5; ++i) {
								final String picTag = new StringBuffer().append("/pic")
										.append(Integer.toHexString(i)).toString();
								if (body.endsWith(picTag)) {
									tag = picTag;
									break;
								}
							}
						}
						if (tag != null) {
							this.content.setBody(body.substring(0, body.length() - tag.length()));
						} else {
							this.content.setBody(body.substring(0, body.length() - 1));
						}
						this.syncPictures();
						return;
					}
				}
			}
		} else if (KeyFilterCanvas.isNumericKey(keyCode)) {
			// A digit opens the title editor even when the title is not active; the body editor
			// needs the body to be active.
			if (this.focus == 0) {
				this.showTextInput();
				return;
			} else if (this.focus == 2 && this.active) {
				this.showTextBox();
				return;
			}
		} else if (gameAction == Canvas.UP) {
			if (this.active) {
				switch (this.focus) {
				case 0:
					// UP from the active title wraps straight to the body and keeps it active.
					this.focus = this.areas.length - 1;
					return;
				case 1:
					this.categoryList.handleKey(gameAction);
					return;
				case 2:
					// In the body, UP scrolls the picture list until offset 0. At the top it
					// deactivates and handles the same key again, so that press moves focus to the
					// category.
					if (this.picList.scrollOffset > 0) {
						--this.picList.scrollOffset;
						return;
					}
					this.active = false;
					this.handleKey(keyCode);
					return;
				}
				return;
			} else {
				// Focus wraps from the title to the body. For example, inactive on the body, UP
				// lands on the category and leaves it inactive.
				if (this.focus > 0) {
					--this.focus;
				} else {
					this.focus = this.areas.length - 1;
				}
				// Landing on the category leaves it inactive, so FIRE is needed to edit it. Other
				// areas become active at once.
				if (this.focus != 1) {
					this.active = true;
					return;
				}
			}
		} else if (gameAction == Canvas.DOWN) {
			if (this.active) {
				switch (this.focus) {
				case 0:
					// DOWN from the active title lands on the category inactive, like every move
					// onto it.
					this.active = false;
					this.focus = 1;
					return;
				case 1:
					this.categoryList.handleKey(gameAction);
					return;
				case 2:
					// Scrolls down until offset plus visible size reaches total size. After that
					// the key is handled again while inactive, wrapping focus to the active title.
					if (this.picList.scrollOffset + this.picList.visibleSize < this.picList.totalSize) {
						++this.picList.scrollOffset;
						return;
					}
					this.active = false;
					this.handleKey(keyCode);
					return;
				}
				return;
			} else {
				if (this.focus < this.areas.length - 1) {
					++this.focus;
				} else {
					this.focus = 0;
				}
				if (this.focus != 1) {
					this.active = true;
					return;
				}
			}
		} else if (gameAction == Canvas.FIRE) {
			// FIRE on an active area opens its editor or drives the drop-down; on an inactive area
			// it only activates it.
			if (this.active) {
				if (this.focus == 0) {
					this.showTextInput();
					return;
				} else if (this.focus == 1) {
					this.categoryList.handleKey(gameAction);
					return;
				} else if (this.focus == 2) {
					this.showTextBox();
					return;
				}
			} else {
				// FIRE on an inactive area activates it. On the category the drop-down also restarts.
				this.active = true;
				if (this.focus == 1) {
					this.categoryList.restart();
					return;
				}
			}
		}
	}

	@SuppressWarnings("unused")
	@Override
	public final void onCommand(final int id) {
		// Ids come from the MenuItems built in handleKey and the submenu built for 11021.
		switch (id) {
		case 11052:
			this.content.setTitle("");
			break;
		case 11040:
			// The category list is requested again only if no list request is pending. The
			// category is cleared, and the timeout counter restarts from 0 so paint can fall back
			// again.
			if (this.listRequestId == -1) {
				final String url = ServerClient.buildUrl((byte) 10, 4, null);
				final HttpRequest request = PacketCodec.newRequest(url, this);
				this.listRequestId = this.browser.communicator.enqueue(request);
				this.content.setCategory(null);
				this.categoryWait = 0;
				break;
			}
			break;
		case 11020:
			// false opens the emoji picker for the body itself rather than for the text box;
			// onLeftSoftKey sees the difference through isPicking.
			this.picker.showPicker(false, null, this);
			break;
		case 11024:
			++this.browser.stats.clearCount;
			this.browser.stats.update();
			// Only a confirmation is shown here; pictures are cleared when the left soft key
			// answers this dialog in onLeftSoftKey.
			this.browser.dialogs.showWithListener(PicPostScreen.clearId, this);
			this.browser.dialogs.setText(UiStrings.getString(290));
			this.browser.dialogs.setLeftLabel(UiStrings.getString(0));
			this.browser.dialogs.setRightLabel(UiStrings.getString(2));
			break;
		case 11038:
			this.app.openHelp();
			break;
		case 11039:
			// Leaves the editor. If a page address was saved before picking a picture, that page
			// is loaded again unless the session already shows it, and the address is then
			// cleared.
			if (this.pendingUrl == null) {
				this.display.goBack();
			} else {
				this.display.goBack();
				final HttpSession session = this.browser.getSession();
				if (!this.pendingUrl.equals(session.pageUrl)) {
					this.browser.loadUrl(this.pendingUrl);
				}
				this.pendingUrl = null;
			}
			if (this.changed) {
				this.changed = false;
				break;
			}
			break;
		case 11021: {
			this.picMenu.clear();
			// The submenu always offers picking a file (11031) and adds the camera (11030) only
			// when video capture is supported.
			switch (id) {
			case 11021:
				this.picMenu.add(new MenuItem(UiStrings.getString(298), 11031, this, 0));
				if (Platform.supportsVideoCapture()) {
					this.picMenu.add(new MenuItem(UiStrings.getString(299), 11030, this, 0));
					break;
				}
				break;
			}
			this.menu.attach(this.picMenu, id);
			break;
		}
		case 11030:
			++this.browser.stats.cameraCount;
			this.browser.stats.update();
			final Runtime rt = Runtime.getRuntime();
			// Total memory, not free memory, is checked in units of 1000 bytes. For example,
			// 150000 bytes gives 150, below 200, so the notice is shown and the camera is not
			// opened.
			final long memoryKb = rt.totalMemory() / 1000L;
			if (memoryKb < 200L) {
				// This dialog id belongs to BrowserScreen, so no branch in onLeftSoftKey matches
				// it, and its right soft key only resets the dialogs.
				this.browser.dialogs.showWithListener(BrowserScreen.extraDialogId, this);
				this.browser.dialogs.setText(UiStrings.getString(291));
				this.browser.dialogs.setRightLabel(UiStrings.getString(1));
				break;
			}
			if (Platform.supportsVideoCapture()) {
				CameraCapture.show(this.app, null,
						UiStrings.getString(292),
						UiStrings.getString(265), this);
				break;
			}
			this.browser.dialogs.showWithListener(PicPostScreen.noCameraId, this);
			this.browser.dialogs.setText(UiStrings.getString(321));
			this.browser.dialogs.setRightLabel(UiStrings.getString(0));
			break;
		case 11027: {
			String text;
			if ((text = Capability.getClipboardText()) != null) {
				// Clipboard text is appended only if the body stays within 1000 characters. For
				// example, a 950-character body plus 60 characters gives 1010, so the error dialog
				// is shown and the body is left unchanged.
				if (this.content.getBody().length() + text.length() > 1000) {
					this.browser.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
					this.browser.dialogs.setRightLabel(UiStrings.getString(1));
					this.browser.dialogs.setText(UiStrings.formatString(307, new String[] { String.valueOf(1000) }));
					break;
				}
				this.content.setBody(new StringBuffer().append(this.content.getBody()).append(text).toString());
				this.syncPictures();
				return;
			}
			break;
		}
		case 11031:
			++this.browser.stats.uploadCount;
			this.browser.stats.update();
			// The current page is saved only once, so repeated picks still return to the page the
			// user started from.
			if (this.pendingUrl == null) {
				final HttpSession session = this.browser.getSession();
				this.pendingUrl = session.pageUrl;
			}
			final String addr = ServerClient.buildUrl((byte) 12, 4,
					new StringBuffer("&B_UID=").append(AccountStore.getUserId()).append("&img=").toString());
			// The picked picture comes back later through onPictureNamed.
			this.browser.openPick(addr);
			this.changed = true;
			break;
		case 11026:
			++this.browser.stats.deleteCount;
			this.browser.stats.update();
			// Left soft key clears pictures, title and body in onLeftSoftKey. The right soft key
			// clears title and body in onRightSoftKey, and syncPictures there drops every slot
			// because the empty body references none.
			this.browser.dialogs.showWithListener(PicPostScreen.resetId, this);
			this.browser.dialogs.setText(UiStrings.getString(287));
			this.browser.dialogs.setLeftLabel(UiStrings.getString(288));
			this.browser.dialogs.setRightLabel(UiStrings.getString(289));
			break;
		}
	}

	public final void onShow() {
		// The category list is requested on show only before any list arrived and before the
		// timeout fallback; either sets categoryWait negative.
		if (this.categoryWait == 0) {
			final String url = ServerClient.buildUrl((byte) 10, -1, null);
			final HttpRequest request = PacketCodec.newRequest(url, this);
			this.listRequestId = this.browser.communicator.enqueue(request);
		}
		this.focus = 0;
		this.active = true;
		this.display.setScreen(this, true);
	}

	public final void onRefresh() {
		this.content.reset();
		this.syncPictures();
	}

	/**
	 * Opens a new title editor each time, prefilled with the current title. commandAction relies
	 * on focus still being 0 to know the OK belongs to the title.
	 */
	private void showTextInput() {
		// Title input is limited to 20 characters.
		final TextBox box = new TextBox(UiStrings.getString(300), this.content.getTitle(), 20, TextField.ANY);
		box.addCommand(this.okCommand);
		box.addCommand(this.backCommand);
		box.setCommandListener(this);
		this.display.showDisplayable(box, true);
	}

	@SuppressWarnings("unused")
	public final void commandAction(final Command command, final Displayable displayable) {
		// Back leaves the editor without saving anything typed.
		if (command.equals(this.backCommand)) {
			this.display.goBack();
			return;
		}
		if (command.equals(this.okCommand)) {
			if (this.focus == 0) {
				this.content.setTitle(((TextBox) displayable).getString());
				this.display.goBack();
				return;
			} else if (this.focus == 2) {
				// The body is read from the shared textBox, then syncPictures fits the slots to
				// any placeholders the user typed or deleted.
				this.content.setBody(this.textBox.getString());
				this.syncPictures();
				this.display.goBack();
				return;
			}
		} else {
			if (command.equals(this.insertCommand)) {
				this.picker.showPicker(true, this.textBox, this);
				return;
			}
			if (command.equals(this.newLineCommand)) {
				// Newline is inserted as the "[br/]" markup that buildBody also produces from line
				// breaks.
				this.textBox.setString(new StringBuffer().append(this.textBox.getString()).append("[br/]").toString());
				return;
			}
			// A paste that returns -1 shows an error alert.
			if (command.equals(this.sendCommand) && Capability.paste(this.textBox) == -1) {
				this.browser.canvas.showAlert(new Alert(UiStrings.getString(301),
						UiStrings.getString(302), null, AlertType.ERROR));
			}
		}
	}

	/**
	 * Stores a picked picture's name with kind byte 1, which buildBody treats as already holding
	 * an address. If slot >= 0, "/pic" plus the slot in hex is appended. If that would exceed 1000
	 * characters, the error dialog is shown and the body is left unchanged, so syncPictures then
	 * removes the unreferenced slot.
	 */
	public final void onPictureNamed(final String placeholder) {
		this.changed = false;
		final int slot = this.content.addPicture(placeholder.getBytes(), (byte) 1);
		if (slot >= 0) {
			final StringBuffer text = new StringBuffer().append(this.content.getBody());
			text.append("/pic").append(Integer.toHexString(slot));
			final String newBody = text.toString();
			if (newBody.length() > 1000) {
				this.browser.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
				this.browser.dialogs.setRightLabel(UiStrings.getString(1));
				this.browser.dialogs.setText(UiStrings.formatString(305, new String[] { String.valueOf(1000) }));
			} else {
				this.content.setBody(newBody);
			}
			this.syncPictures();
			return;
		}
		// Each negative slot code gets its own message; for -3 the message is formatted with the
		// limit of 5 slots.
		if (slot == -1) {
			this.browser.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
			this.browser.dialogs.setRightLabel(UiStrings.getString(1));
			this.browser.dialogs.setText(UiStrings.getString(303));
			return;
		}
		if (slot == -2) {
			this.browser.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
			this.browser.dialogs.setRightLabel(UiStrings.getString(1));
			this.browser.dialogs.setText(UiStrings.getString(304));
			return;
		}
		if (slot == -3) {
			this.browser.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
			this.browser.dialogs.setRightLabel(UiStrings.getString(1));
			this.browser.dialogs.setText(UiStrings.formatString(308, new String[] { String.valueOf(5) }));
		}
	}

	private void syncPictures() {
		// A slot counts as used when the picture list, after reset, holds a kind-2 entry with that
		// slot number; values outside 0 to 4 are skipped. The list is scrolled to its end so the
		// newest content is visible.
		PicList.reset(this.picList);
		this.picList.scrollOffset = Math.max(this.picList.totalSize - this.picList.visibleSize, 0);
		final boolean[] used = new boolean[5];
		final Enumeration iterator = this.picList.items.elements();
		while (iterator.hasMoreElements()) {
			final PicEntry entry = (PicEntry) iterator.nextElement();
			if (entry.kind == 2) {
				final int slot = ((Integer) entry.value).intValue();
				if (slot < 0 || slot >= 5) {
					continue;
				}
				used[slot] = true;
			}
		}
		// drop pictures no longer referenced and placeholders whose picture is gone
		final StringBuffer sb = new StringBuffer(this.content.getBody());
		int slot;
		int at;
		// Unused slots are removed. A used slot with no stored picture has every copy of its
		// placeholder deleted from the body. For example, "a/pic1b/pic3", where slot 3 is empty
		// and slot 1 holds a picture, becomes "a/pic1b", and slots 0, 2 and 4 are removed.
		for (slot = 0; slot < used.length; ++slot) {
			if (!used[slot]) {
				this.content.removePicture(slot);
			} else if (this.content.getPicture(slot) == null) {
				final String placeholder = new StringBuffer().append("/pic")
						.append(Integer.toHexString(slot)).toString();
				String text;
				for (text = sb.toString(), at = text.indexOf(placeholder); at != -1; at = text.indexOf(placeholder)) {
					sb.delete(at, at + placeholder.length());
					text = sb.toString();
				}
			}
		}
		this.content.setBody(sb.toString());
		// Reset again so the list reflects the trimmed body.
		PicList.reset(this.picList);
	}

	private void showTextBox() {
		// Created once with a 1000-character limit, the same limit the append paths check against.
		if (this.textBox == null) {
			this.textBox = new TextBox(UiStrings.getString(309), this.content.getBody(), 1000, TextField.ANY);
			this.textBox.addCommand(this.insertCommand);
			this.textBox.addCommand(this.newLineCommand);
			this.textBox.addCommand(this.okCommand);
			this.textBox.addCommand(this.backCommand);
			this.textBox.setCommandListener(this);
		}
		// Removing, then adding again, keeps a single send command and shows it only while
		// Capability is enabled at the time of the call.
		this.textBox.removeCommand(this.sendCommand);
		if (Capability.isEnabled()) {
			this.textBox.addCommand(this.sendCommand);
		}
		// Loaded from the stored body each time, so edits dropped with Back are not carried into
		// the next session.
		this.textBox.setString(this.content.getBody());
		this.browser.canvas.showDisplayable(this.textBox, true);
	}

	@SuppressWarnings("unused")
	public final void onLeftSoftKey(final Object source) {
		// Camera result: the image is stored with kind byte 0 and the camera is disposed before
		// the slot code is handled. The handling matches onPictureNamed.
		if (source instanceof CameraCapture) {
			final byte[] data = CameraCapture.getImageData();
			final int slot = this.content.addPicture(data, (byte) 0);
			CameraCapture.dispose();
			if (slot >= 0) {
				final StringBuffer text = new StringBuffer().append(this.content.getBody());
				text.append("/pic").append(Integer.toHexString(slot));
				final String newBody = text.toString();
				if (newBody.length() > 1000) {
					this.browser.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
					this.browser.dialogs.setRightLabel(UiStrings.getString(1));
					this.browser.dialogs.setText(UiStrings.formatString(305, new String[] { String.valueOf(1000) }));
				} else {
					this.content.setBody(newBody);
				}
				this.syncPictures();
				return;
			}
			if (slot == -1) {
				this.browser.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
				this.browser.dialogs.setRightLabel(UiStrings.getString(1));
				this.browser.dialogs.setText(UiStrings.getString(303));
				return;
			}
			if (slot == -2) {
				this.browser.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
				this.browser.dialogs.setRightLabel(UiStrings.getString(1));
				this.browser.dialogs.setText(UiStrings.getString(304));
				return;
			}
			if (slot == -3) {
				this.browser.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
				this.browser.dialogs.setRightLabel(UiStrings.getString(1));
				this.browser.dialogs.setText(UiStrings.formatString(308, new String[] { String.valueOf(5) }));
				return;
			}
		} else if (source.equals(this.picker)) {
			++this.browser.stats.inputCount;
			this.browser.stats.update();
			// In text box mode the emoji goes into the text box; the error alert appears if that
			// would exceed 1000 characters. Otherwise it is appended to the stored body under the
			// same limit.
			if (this.picker.isPicking()) {
				final String newText = new StringBuffer().append(this.textBox.getString()).append(EmojiPicker.emojiTags[this.picker.getSelectedIndex()]).toString();
				this.picker.hide();
				if (newText.length() > 1000) {
					this.display.showAlert(new Alert(UiStrings.getString(310),
							UiStrings.formatString(306, new String[] { String.valueOf(1000) }),
							null, AlertType.ERROR));
					return;
				}
				this.textBox.setString(newText);
				return;
			} else {
				final String tag = EmojiPicker.emojiTags[this.picker.getSelectedIndex()];
				if (this.content.getBody().length() + tag.length() > 1000) {
					this.browser.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
					this.browser.dialogs.setRightLabel(UiStrings.getString(1));
					this.browser.dialogs.setText(UiStrings.formatString(306, new String[] { String.valueOf(1000) }));
				} else {
					this.content.setBody(new StringBuffer().append(this.content.getBody()).append(tag).toString());
				}
				this.syncPictures();
				this.picker.hide();
				return;
			}
		} else if (source.equals(this.browser.dialogs)) {
			final int dialogId = this.browser.dialogs.getDialogId();
			// Left soft key answers on the dialogs: failure retries the whole submit, success
			// opens the new post, clear drops pictures, and reset also empties title and body.
			if (dialogId == PicPostScreen.failedId) {
				this.submitPost();
				return;
			}
			if (dialogId == PicPostScreen.successId) {
				this.browser.dialogs.reset();
				this.display.goBack();
				final String url = ServerClient.buildUrl((byte) 21, 4,
						new StringBuffer("&B_UID=").append(AccountStore.getUserId())
								.append("&bId=").append(this.postId).toString());
				this.browser.openAddress(url, false);
				return;
			}
			if (dialogId == PicPostScreen.clearId) {
				this.browser.dialogs.reset();
				this.content.clearPictures();
				this.syncPictures();
				return;
			}
			if (dialogId == PicPostScreen.resetId) {
				this.content.clearPictures();
				this.content.setTitle("");
				this.content.setBody("");
				this.syncPictures();
				this.browser.dialogs.reset();
			}
		}
	}

	/**
	 * Title and body must not be empty. Upload counters restart, the first pending picture from
	 * slot 0 is uploaded, and sendPost runs directly when there is none.
	 */
	private void submitPost() {
		if (this.content.getTitle().equals("")) {
			this.browser.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
			this.browser.dialogs.setRightLabel(UiStrings.getString(1));
			this.browser.dialogs.setText(UiStrings.getString(311));
			return;
		}
		if (this.content.getBody().equals("")) {
			this.browser.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
			this.browser.dialogs.setRightLabel(UiStrings.getString(1));
			this.browser.dialogs.setText(UiStrings.getString(312));
			return;
		}
		final int next = this.content.findNextPicture(0);
		this.uploadedCount = 0;
		this.totalCount = this.content.countFrom(0);
		if (next != -1) {
			this.loadPicture(next);
			return;
		}
		this.sendPost();
	}

	/**
	 * Builds the text sent to the server. Each slot whose entry starts with byte 1 has its
	 * placeholder replaced by the rest of the bytes wrapped in [img] tags. For example, slot 0
	 * holding 1 followed by "x.jpg" turns "/pic0" into "[img]x.jpg[/img]"; slots without the
	 * marker keep their placeholder text. Newlines then become "[br/]".
	 */
	private String buildBody() {
		String body = this.content.getBody();
		for (int i = 0; i < 5; ++i) {
			final byte[] pic = this.content.getPicture(i);
			// a leading 1 marks an entry that already holds the uploaded picture's address
			if (pic != null && pic[0] == 1) {
				final String content = new String(pic, 1, pic.length - 1);
				final String placeholder = new StringBuffer().append("/pic").append(Integer.toHexString(i)).toString();
				final String replacement = new StringBuffer().append("[img]").append(content).append("[/img]").toString();
				body = GraphicsUtil.replaceText(body, placeholder, replacement);
			}
		}
		return GraphicsUtil.replaceText(body, "\n", "[br/]");
	}

	public final void onRightSoftKey(final Object source) {
		if (source instanceof CameraCapture) {
			// The camera's right soft key first stops a running capture; a second press disposes
			// the camera.
			if (CameraCapture.isCapturing()) {
				CameraCapture.stopCapture();
				return;
			} else {
				CameraCapture.dispose();
				return;
			}
		} else if (source.equals(this.picker)) {
			++this.browser.stats.inputCount;
			this.browser.stats.update();
			this.picker.hide();
			return;
		} else if (source.equals(this.browser.dialogs)) {
			final int dialogId = this.browser.dialogs.getDialogId();
			// Most dialog ids need nothing beyond the reset at the end. The submitting and
			// uploading dialogs cancel their request and clear its id, so a late reply no longer
			// matches.
			if (dialogId == PicPostScreen.errorDialogId) {
			} else if (dialogId == PicPostScreen.failedId) {
			} else if (dialogId == PicPostScreen.successId) {
			} else if (dialogId == PicPostScreen.clearId) {
			} else if (dialogId == PicPostScreen.submittingId) {
				this.browser.communicator.cancel(this.submitRequestId);
				this.submitRequestId = -1;
			} else if (dialogId == PicPostScreen.uploadingId) {
				this.browser.communicator.cancel(this.uploadRequestId);
				this.uploadRequestId = -1;
			} else if (dialogId == PicPostScreen.noCameraId) {
			} else if (dialogId == PicPostScreen.resetId) {
				// Right soft key on the reset dialog keeps the category but empties title and
				// body; syncPictures then drops all slots because none are referenced.
				this.content.setTitle("");
				this.content.setBody("");
				this.syncPictures();
			}
			this.browser.dialogs.reset();
		}
	}

	@Override
	public final void onFire(final Object source) {
	}

	@Override
	public final void onSuccess(final HttpRequest request, final HttpRequest response) {
		final byte[] fields = response.getBody();
		final int tag = request.getId();
		// Ids of 0 or less never match a stored request id, so they are ignored.
		if (tag <= 0) {
			return;
		}
		try {
			if (tag == this.listRequestId) {
				this.listRequestId = -1;
				// Expected reply: "0" for success, then a count, then that many names. For
				// example, ["0", "2", "A", "B"] gives categories {A, B}. Setting categoryWait to
				// -1 stops the paint timeout.
				final String[] items = PacketCodec.parseFields(fields);
				if (items != null && items.length > 0) {
					if (items[0].equals("0")) {
						final int count = Integer.parseInt(items[1].trim());
						this.categories = new String[count];
						System.arraycopy(items, 2, this.categories, 0, this.categories.length);
						this.categoryIndex = 0;
						this.content.setCategory(this.categories[0]);
						this.categoryList.restart();
						this.categoryWait = -1;
					}
				}
			}
			if (tag == this.submitRequestId) {
				this.submitRequestId = -1;
				this.browser.dialogs.reset();
				// The submit reply carries a result tag. An empty tag leaves the form and dialogs
				// untouched after the reset.
				final String result = TagReader.find("result", TagReader.decode(fields, 0, fields.length).trim());
				final String[] items;
				if (result.equals("")) {
					items = null;
				} else {
					items = new String[] { result };
				}
				if (items != null && items.length > 0) {
					final int code = Integer.parseInt(items[0].trim());
					// A result of 0 or more is the new post's id. It is kept in postId for
					// opening the post after the success dialog.
					if (code >= 0) {
						this.content.setTitle("");
						this.content.setBody("");
						this.syncPictures();
						this.browser.dialogs.showWithListener(PicPostScreen.successId, this);
						this.browser.dialogs.setLeftLabel(UiStrings.getString(323));
						this.browser.dialogs.setRightLabel(UiStrings.getString(1));
						final StringBuffer text = new StringBuffer();
						text.append(UiStrings.formatString(313, new String[] { String.valueOf(this.uploadedCount) }));
						this.browser.dialogs.setText(text.toString());
						this.postId = code;
						this.waitTicks = 0;
					} else {
						// A negative result shows the failure dialog, whose left soft key retries
						// through submitPost. Three known codes add a reason in parentheses.
						this.browser.dialogs.showWithListener(PicPostScreen.failedId, this);
						this.browser.dialogs.setLeftLabel(UiStrings.getString(0));
						this.browser.dialogs.setRightLabel(UiStrings.getString(2));
						String reasonText = null;
						switch (code) {
						case -1101:
							reasonText = UiStrings.getString(314);
							break;
						case -11:
							reasonText = UiStrings.getString(315);
							break;
						case -10:
							reasonText = UiStrings.getString(316);
							break;
						}
						final StringBuffer text = new StringBuffer();
						text.append(UiStrings.getString(317));
						if (reasonText != null) {
							text.append('(').append(reasonText).append("),");
						}
						text.append(UiStrings.getString(318));
						this.browser.dialogs.setText(text.toString());
					}
				}
			} else {
				// The else branch also catches list replies, which return here because their id no
				// longer matches.
				if (tag != this.uploadRequestId) {
					return;
				}
				this.uploadRequestId = -1;
				this.browser.dialogs.reset();
				final String[] parts = PacketCodec.parseFields(fields);
				if (parts == null || parts.length <= 0) {
					return;
				}
				final int status = Integer.parseInt(parts[0].trim());
				// Status 1 means the reply's second field is the picture's address. It is stored
				// behind a leading 1 so buildBody recognises the slot as uploaded. Any other
				// status leaves the slot as it was, and the chain moves on either way.
				if (status == 1) {
					// store the returned address behind a leading 1 marker
					final String url = parts[1];
					final byte[] urlBytes = url.getBytes();
					final byte[] packed = new byte[urlBytes.length + 1];
					System.arraycopy(urlBytes, 0, packed, 1, urlBytes.length);
					packed[0] = 1;
					this.content.setPicture(packed, this.currentPicIndex);
					++this.uploadedCount;
				}
				final int next = this.content.findNextPicture(this.currentPicIndex + 1);
				if (next != -1) {
					this.loadPicture(next);
				} else {
					this.sendPost();
				}
			}
		} catch (final Throwable err) {
		}
	}

	@Override
	public final void onError(final HttpRequest request, final HttpRequest response) {
		final int tag = request.getId();
		if (tag <= 0) {
			return;
		}
		// A failed submit shows an error. A failed upload skips that picture and continues with
		// the next one or sends the post, so that slot's placeholder stays as plain text in the
		// body.
		if (tag == this.submitRequestId) {
			this.submitRequestId = -1;
			this.browser.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
			this.browser.dialogs.setRightLabel(UiStrings.getString(1));
			this.browser.dialogs.setText(UiStrings.getString(319));
		} else if (tag == this.uploadRequestId) {
			this.browser.dialogs.reset();
			this.uploadRequestId = -1;
			final int next = this.content.findNextPicture(this.currentPicIndex + 1);
			if (next != -1) {
				this.loadPicture(next);
			} else {
				this.sendPost();
			}
		} else if (tag == this.listRequestId) {
			this.listRequestId = -1;
		}
	}

	@SuppressWarnings("unused")
	@Override
	public final boolean onStep(final HttpRequest request, final HttpRequest response, final int attempt) {
		// Returns true for every step and attempt.
		return true;
	}

	private void sendPost() {
		String category = this.content.getCategory();
		if (category.length() == 0) {
			// An empty category is replaced by the default string 322.
			category = UiStrings.getString(322);
		}
		final String url = ServerClient.buildUrl((byte) 11, -1,
				new StringBuffer("&B_UID=").append(AccountStore.getUserId()).toString());
		// The form carries the built body, the title, a fixed "0" and the category. The submitting
		// dialog's right soft key cancels it through onRightSoftKey.
		final HttpRequest request = PacketCodec.newFormRequest(url, this.buildBody(), this.content.getTitle(), "0", category, this);
		this.submitRequestId = this.browser.communicator.enqueue(request);
		this.browser.dialogs.showWithListener(PicPostScreen.submittingId, this);
		this.browser.dialogs.setRightLabel(UiStrings.getString(2));
		this.browser.dialogs.setScrolling(true);
		this.browser.dialogs.setText(UiStrings.getString(320));
	}

	/**
	 * Only called for slots that findNextPicture reported, so data is not null. The first byte is
	 * stripped and the remaining bytes are sent as the upload payload.
	 */
	private void loadPicture(final int index) {
		this.currentPicIndex = index;
		final byte[] data = this.content.getPicture(index);
		final byte[] payload = new byte[data.length - 1];
		System.arraycopy(data, 1, payload, 0, payload.length);
		final String url = ServerClient.buildUrl((byte) 9, -1,
				new StringBuffer("&B_UID=").append(AccountStore.getUserId()).toString());
		final HttpRequest request = PacketCodec.newRequest(url, payload, this);
		this.uploadRequestId = this.browser.communicator.enqueue(request);
		this.browser.dialogs.showWithListener(PicPostScreen.uploadingId, this);
		this.browser.dialogs.setRightLabel(UiStrings.getString(2));
		this.browser.dialogs.setScrolling(true);
		final StringBuffer sb = new StringBuffer();
		// Progress reads uploaded/total followed by ')'; for example, the second of three pictures
		// shows 1/3).
		sb.append(UiStrings.getString(465)).append(this.uploadedCount).append('/').append(this.totalCount).append(')');
		this.browser.dialogs.setText(sb.toString());
	}

	@SuppressWarnings("unused")
	public final boolean isChanged() {
		return this.changed;
	}

	/**
	 * Drops the saved page address so the Back command only leaves the editor.
	 */
	@SuppressWarnings("unused")
	public final void clearUrl(final String url) {
		this.pendingUrl = null;
	}

	public final void onIndexChanged(final int index) {
		if (this.areas != null) {
			// With three areas this always moves focus to the body (2 % 3 = 2). It is skipped
			// before layout has built areas.
			this.focus = 2 % this.areas.length;
		}
	}

	/**
	 * Static accessors give other classes in the package access to this screen's private category,
	 * area and editing state.
	 */
	static String[] getCategories(final PicPostScreen page) {
		return page.categories;
	}

	static int getCategoryIndex(final PicPostScreen page) {
		return page.categoryIndex;
	}

	static Rect[] getAreas(final PicPostScreen page) {
		return page.areas;
	}

	static void setCategoryIndex(final PicPostScreen page, final int categoryIndex) {
		page.categoryIndex = categoryIndex;
	}

	/**
	 * Ends category editing; only the active flag is changed.
	 */
	static void stopEditing(final PicPostScreen page, final boolean b) {
		page.active = false;
	}
}
