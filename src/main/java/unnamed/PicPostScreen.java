package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Editor screen for a post with three areas: title (focus 0), subtitle (focus 1) and body with its
 * picture list (focus 2). Pictures are stored in up to five slots and referenced from the body by
 * "/pic" plus the slot number in hex.
 */
public final class PicPostScreen extends CanvasScreen
		implements ActionListener, KeyHandler, ActionHost, CommandListener {
	BrowserScreen app;
	GameContext renderer;
	private boolean changed;
	private CommandMenu menu;
	private CommandMenu picMenu;
	PostContent textStore;
	/**
	 * Index into areas; up and down wrap around all three areas.
	 */
	private int focus;
	/**
	 * True while the focused area takes keys for editing. When false, arrow keys move between
	 * areas.
	 */
	private boolean active;
	private Rect[] areas;
	private String[] pages;
	private int pageIndex;
	/**
	 * Counts paint frames while a list reply is awaited. A reply sets it to -1 and the timeout
	 * sets it to -2. Both stop the count and keep onShow from requesting again.
	 */
	private int timer;
	private CaretPainter cursor;
	private PicList picList;
	/**
	 * Session name saved before picture upload navigation, so going back can restore the page that
	 * was open.
	 */
	private String pendingUrl;

	private Command okCommand;
	private Command backCommand;
	private Command sendCommand;
	private Command insertCommand;
	private Command newLineCommand;
	private TextBox textBox;

	private EmojiPicker picker;
	/**
	 * The three request ids are -1 while no such request is in flight. Replies compare tags
	 * against them.
	 */
	private int listRequestId;
	private int submitRequestId;
	private int uploadRequestId;
	private int currentPicIndex;
	private int uploadedCount;
	private int totalCount;
	private int resultId;
	private int waitTicks;
	/**
	 * Each dialog kind gets its own id, so replies and cancels can tell from getIndex which dialog
	 * was shown.
	 */
	private static final int errorDialogId = NoticeBar.nextId();
	private static final int submitId = NoticeBar.nextId();
	private static final int retryId = NoticeBar.nextId();
	private static final int failedId = NoticeBar.nextId();
	private static final int successId = NoticeBar.nextId();
	private static final int clearId = NoticeBar.nextId();
	private static final int cancelId = NoticeBar.nextId();
	private static final int resetId = NoticeBar.nextId();
	private StringBuffer textBuilder;

	public PicPostScreen(BrowserScreen app) {
		super(app.canvas);
		this.changed = false;
		this.focus = 0;
		this.active = true;
		this.timer = 0;
		this.cursor = new CaretPainter(this);
		this.pendingUrl = null;
		this.okCommand = new Command(UiStrings.getString(0), 4, 1);
		this.backCommand = new Command(UiStrings.getString(1), 2, 2);
		this.sendCommand = new Command(UiStrings.getString(35), 4, 2);
		this.insertCommand = new Command(UiStrings.getString(40), 8, 3);
		this.newLineCommand = new Command(UiStrings.getString(584), 8, 3);
		this.listRequestId = -1;
		this.submitRequestId = -1;
		this.uploadRequestId = -1;
		this.currentPicIndex = -1;
		this.uploadedCount = 0;
		this.totalCount = 0;
		this.resultId = 0;
		this.waitTicks = 0;
		this.textBuilder = new StringBuffer();
		this.app = app;
		this.renderer = app.controller;
		this.setFullScreen(true);
		this.menu = new CommandMenu(app.canvas);
		this.picMenu = new CommandMenu(app.canvas, 1);
		this.textStore = new PostContent();
		this.picker = new EmojiPicker(1, this.renderer);
		this.layout();
	}

	@Override
	public final void layout() {
		// Fields start after the title label width. For example, with height 320 the body area
		// spans y 84 to 274 (320 - 24 - 22 - 84 = 190 high). That leaves the 24-pixel status bar
		// and a line for the picture count.
		final int lw = 4 + TextRenderer.normalFont.stringWidth(UiStrings.getString(281));
		this.areas = new Rect[] {
				new Rect(lw, 26, this.bounds.width - lw - 2, 20),
				new Rect(lw, 55, this.bounds.width - lw - 2, 20),
				new Rect(2, 84, this.bounds.width - 4,
						this.bounds.height - 24 - 22 - 84) };
		// The list is 5 pixels narrower for the scroll track drawn at the right edge, and 4 pixels
		// shorter for the border.
		this.picList = new PicList(this,
				this.areas[2].width - 5, this.areas[2].height - 4);
	}

	@Override
	protected final void paint(final Graphics g) {
		String lsk = UiStrings.getString(30);
		String rsk = UiStrings.getString(280);
		int i;
		int n;
		int index;
		// After 200 frames without a list reply, a fallback notice is shown and the timer stops at
		// -2.
		if (this.timer >= 0) {
			this.timer++;
			if (this.timer >= 200) {
				this.timer = -2;
				this.pages = new String[] { UiStrings.getString(322) };
				this.pageIndex = 0;
				this.textStore.setNotice(this.pages[0]);
			}
		}
		if (NoticeBar.isActive()) {
			final String sk1 = this.app.dialogs.getLeftLabel();
			final String sk2 = this.app.dialogs.getRightLabel();
			this.app.dialogs.paint(this.bounds.height - 24, g);
			// The success dialog closes on its own after 51 frames and opens the new post, as
			// choosing it does in onEvent.
			if ((index = this.app.dialogs.getDialogId()) == PicPostScreen.successId) {
				++this.waitTicks;
				if (this.waitTicks > 50) {
					this.app.dialogs.reset();
					this.display.goBack();
					final String url = ServerClient.buildUrl((byte) 21, 4,
							new StringBuffer("&B_UID=").append(AccountStore.getUserId())
									.append("&bId=").append(this.resultId).toString());
					this.app.openAddress(url, false);
				}
			}
			this.renderer.drawSoftKeyBar(false, sk1, sk2, g);
			return;
		}
		// The form is redrawn unless only this screen's menu is open over it.
		if (!this.menu.isOpen() || CommandMenu.isRepaintPending()) {
			g.setColor(this.renderer.theme.bgColor);
			g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
			this.renderer.drawTitle(UiStrings.getString(271), GameContext.ALIGN_CENTER, g);
			g.setFont(TextRenderer.normalFont);
			g.setColor(this.renderer.theme.textColor);
			i = (this.areas[0].height - TextRenderer.normalFont.getHeight()) / 2;
			TextRenderer.drawText(UiStrings.getString(281), 2, this.areas[0].y + i, 20, g);
			TextRenderer.drawText(UiStrings.getString(282), 2, this.areas[1].y + i, 20, g);
			this.textBuilder.setLength(0);
			// Size is shown in thousands of bytes against a limit of 100. For example, 45300 bytes
			// shows "45/100K".
			this.textBuilder.append(UiStrings.getString(283))
					.append(this.textStore.getPictureCount()).append("\u5f20\u56fe\u7247(")
					.append(this.textStore.getSize() / 1000).append("/")
					.append(100).append("K)");
			TextRenderer.drawText(this.textBuilder.toString(), 2, this.areas[2].y + this.areas[2].height + 2, 20, g);
			final boolean f1 = this.focus == 0;
			final Rect area = this.areas[0];
			n = g.getFont().stringWidth(this.textStore.getTitle());
			String title = this.textStore.getTitle();
			if (!f1 && title.length() == 0) {
				title = UiStrings.getString(284);
			}
			// The last flag is true only when the title fits in the field width minus 8 pixels.
			if (n > area.width - 8) {
				this.renderer.drawTextField(title, TextRenderer.normalFont,
						area.x, area.y, area.width, area.height, f1, true, false, g);
			} else {
				this.renderer.drawTextField(title, TextRenderer.normalFont,
						area.x, area.y, area.width, area.height, f1, true, true, g);
			}
			if (f1) {
				this.renderer.drawFrame(area.x - 1, area.y - 1, area.width, area.height, g);
			}
			final boolean f2 = this.focus == 2;
			// Clip is narrowed to the body area so list rows cannot paint outside it, then
			// restored.
			final Rect clip = GraphicsUtil.saveClip(g);
			if (f2) {
				UiPainter.drawBorder(this.areas[2].x, this.areas[2].y, this.areas[2].width, this.areas[2].height,
						this.renderer.theme.focusPanelColor, this.renderer.theme.focusPanelShade, g);
				this.renderer.drawFrame(this.areas[2].x - 1, this.areas[2].y - 1,
						this.areas[2].width, this.areas[2].height, g);
			} else {
				UiPainter.drawBorder(this.areas[2].x, this.areas[2].y, this.areas[2].width, this.areas[2].height,
						this.renderer.theme.panelColor, this.renderer.theme.panelShade, g);
			}
			g.setClip(this.areas[2].x, this.areas[2].y, this.areas[2].width, this.areas[2].height - 2);
			if (this.textStore.getBody().length() != 0) {
				this.picList.paint(g);
				// Track range is totalSize - visibleSize + 1. With 10 rows and 4 visible, that
				// gives 7 scroll positions (0 to 6).
				this.renderer.drawArrowScrollBar(this.picList.scrollOffset,
						this.picList.totalSize - this.picList.visibleSize + 1,
						this.areas[2].x + this.areas[2].width - 5, this.areas[2].y,
						this.areas[2].height, g);
			} else if (!f2) {
				g.setColor(this.renderer.theme.hintColor);
				TextRenderer.drawText(UiStrings.getString(286), this.areas[2].x + 2, this.areas[2].y + 2, 20, g);
			}
			GraphicsUtil.restoreClip(clip, g);
			final boolean f3 = this.focus == 1;
			final Rect area2 = this.areas[1];
			final String subtitle = this.textStore.getSubtitle();
			String drawText;
			if (subtitle.length() == 0) {
				drawText = UiStrings.getString(285);
			} else {
				drawText = subtitle;
			}
			this.renderer.drawTextField(drawText, TextRenderer.normalFont,
					area2.x, area2.y, area2.width - area2.height + 2,
					area2.height, f3, false, true, g);
			this.renderer.drawDropButton(area2.x + area2.width - area2.height,
					area2.y, area2.height, area2.height, g);
			if (f3) {
				this.renderer.drawFrame(area2.x - 1, area2.y - 1, area2.width, area2.height, g);
			}
			if (f3 && this.active) {
				this.cursor.paint(g);
			}
			g.setFont(TextRenderer.labelFont);
			if (this.active) {
				switch (this.focus) {
				case 1:
					lsk = UiStrings.getString(218);
					rsk = UiStrings.getString(2);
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
			lsk = UiStrings.getString(218);
			rsk = UiStrings.getString(238);
		}
		this.renderer.drawSoftKeyBar(false, lsk, rsk, g);
	}

	@SuppressWarnings("unused")
	@Override
	protected final void handleKey(final int keyCode) {
		// MIDP game actions are used below: 1 is UP, 6 is DOWN and 8 is FIRE.
		final int ga = this.display.getGameAction(keyCode);
		if (NoticeBar.isActive()) {
			this.app.dialogs.handleKey(keyCode);
			return;
		}
		// Key priority: a notice dialog first, then the picture submenu, then the main menu. Only
		// then the form itself.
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
				// In the active subtitle field, this soft key acts as FIRE on the caret.
				this.cursor.handleKey(8);
				return;
			}
			this.menu.clear();
			if (this.focus == 0 && this.active) {
				// Menu item ids are handled in handleCommandId. Items depend on the focused area
				// and on clipboard support.
				this.menu.add(new MenuItem(UiStrings.getString(293), 11052, this, 0));
			}
			if (this.focus == 2 && this.active) {
				this.menu.add(new MenuItem(UiStrings.getString(40), 11020, this, 0));
				this.menu.add(new MenuItem(UiStrings.getString(294), 11021, this, 1));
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
			// Outside subtitle editing, this soft key submits the post.
			this.submitPost();
			this.changed = false;
			return;
		} else if (keyCode == Platform.backKey()) {
			if (this.focus == 1 && this.active) {
				this.active = false;
				return;
			}
			this.onCommand(11039);
			return;
		} else if (keyCode == Platform.clearKey()) {
			if (this.active) {
				if (this.focus == 0) {
					final String title = this.textStore.getTitle();
					if (title.length() > 0) {
						this.textStore.setTitle(title.substring(0, title.length() - 1));
					}
					return;
				} else if (this.focus == 2) {
					// Deletes one character, or one whole emoji tag or picture placeholder, from
					// the end of the body.
					final String body = this.textStore.getBody();
					if (body.length() > 0) {
						// remove a whole emoji tag or picture placeholder at once
						String tag = null;
						for (int f2 = 0; f2 < EmojiPicker.emojiTags.length; ++f2) {
							if (body.endsWith(EmojiPicker.emojiTags[f2])) {
								tag = EmojiPicker.emojiTags[f2];
								break;
							}
						}
						if (tag == null) {
							// Only slots 0 to 4 exist, so hex digits 0 to 4 cover every
							// placeholder.
							for (int f2 = 0; f2 < 5; ++f2) {
								final String picTag = new StringBuffer().append("/pic")
										.append(Integer.toHexString(f2)).toString();
								if (body.endsWith(picTag)) {
									tag = picTag;
									break;
								}
							}
						}
						if (tag != null) {
							this.textStore.setBody(body.substring(0, body.length() - tag.length()));
						} else {
							this.textStore.setBody(body.substring(0, body.length() - 1));
						}
						// Removing a placeholder leaves its picture unreferenced. The sync drops
						// it and rebuilds the list.
						this.syncPictures();
						return;
					}
				}
			}
		} else if (KeyFilterCanvas.isNumericKey(keyCode)) {
			if (this.focus == 0) {
				this.showTextInput();
				return;
			} else if (this.focus == 2 && this.active) {
				this.showTextBox();
				return;
			}
		} else if (ga == 1) {
			if (this.active) {
				switch (this.focus) {
				case 0:
					// Up from an active title jumps to the last area and stays active.
					this.focus = this.areas.length - 1;
					return;
				case 1:
					this.cursor.handleKey(ga);
					return;
				case 2:
					if (this.picList.scrollOffset > 0) {
						--this.picList.scrollOffset;
						return;
					}
					// At the top of the list, editing ends and the same key is replayed, so focus
					// moves to the previous area.
					this.active = false;
					this.handleKey(keyCode);
					return;
				}
				return;
			} else {
				if (this.focus > 0) {
					--this.focus;
				} else {
					this.focus = this.areas.length - 1;
				}
				// Landing on the subtitle leaves it inactive, so FIRE is needed to edit it. Other
				// areas become active at once.
				if (this.focus != 1) {
					this.active = true;
					return;
				}
			}
		} else if (ga == 6) {
			if (this.active) {
				switch (this.focus) {
				case 0:
					this.active = false;
					this.focus = 1;
					return;
				case 1:
					this.cursor.handleKey(ga);
					return;
				case 2:
					if (this.picList.scrollOffset + this.picList.visibleSize < this.picList.totalSize) {
						++this.picList.scrollOffset;
						return;
					}
					// At the bottom of the list, editing ends and the key is replayed to move to
					// the next area.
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
		} else if (ga == 8) {
			if (this.active) {
				if (this.focus == 0) {
					this.showTextInput();
					return;
				} else if (this.focus == 1) {
					this.cursor.handleKey(ga);
					return;
				} else if (this.focus == 2) {
					this.showTextBox();
					return;
				}
			} else {
				// FIRE on an inactive area activates it. On the subtitle the caret also restarts.
				this.active = true;
				if (this.focus == 1) {
					this.cursor.restart();
					return;
				}
			}
		}
	}

	@SuppressWarnings("unused")
	@Override
	public final void onCommand(final int id) {
		switch (id) {
		case 11052:
			this.textStore.setTitle("");
			break;
		case 11040:
			// A new list request is sent only while none is in flight. The timer reset restarts
			// the 200-frame timeout.
			if (this.listRequestId == -1) {
				final String url = ServerClient.buildUrl((byte) 10, 4, null);
				final HttpRequest request = PacketCodec.newRequest(url, this);
				this.listRequestId = this.app.communicator.enqueue(request);
				this.textStore.setNotice(null);
				this.timer = 0;
				break;
			}
			break;
		case 11020:
			this.picker.showPicker(false, null, this);
			break;
		case 11024:
			final BrowserScreen app4 = this.app;
			++app4.stats.clearCount;
			this.app.stats.update();
			this.app.dialogs.showWithListener(PicPostScreen.clearId, this);
			this.app.dialogs.setText(UiStrings.getString(290));
			this.app.dialogs.setLeftLabel(UiStrings.getString(0));
			this.app.dialogs.setRightLabel(UiStrings.getString(2));
			break;
		case 11038:
			this.renderer.handleBack();
			break;
		case 11039:
			// If the session moved to another page during picture selection, the saved address is
			// queued again.
			if (this.pendingUrl == null) {
				this.display.goBack();
			} else {
				this.display.goBack();
				final HttpSession session = this.app.getViewport().getSession();
				if (!this.pendingUrl.equals(session.name)) {
					this.app.requeueText(this.pendingUrl);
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
			switch (id) {
			case 11021:
				this.picMenu.add(new MenuItem(UiStrings.getString(298), 11031, this, 0));
				// Camera capture is offered only where the platform supports video capture.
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
			final BrowserScreen app2 = this.app;
			++app2.stats.cameraCount;
			this.app.stats.update();
			final Runtime rt = Runtime.getRuntime();
			// Uses total heap, not free heap, in thousands of bytes. For example, 180000 bytes
			// gives 180, below 200, so the camera is refused.
			final long f = rt.totalMemory() / 1000L;
			if (f < 200L) {
				this.app.dialogs.showWithListener(BrowserScreen.extraDialogId, this);
				this.app.dialogs.setText(UiStrings.getString(291));
				this.app.dialogs.setRightLabel(UiStrings.getString(1));
				break;
			}
			if (Platform.supportsVideoCapture()) {
				CameraCapture.show(this.renderer, null,
						UiStrings.getString(292),
						UiStrings.getString(265), this);
				break;
			}
			this.app.dialogs.showWithListener(PicPostScreen.cancelId, this);
			this.app.dialogs.setText(UiStrings.getString(321));
			this.app.dialogs.setRightLabel(UiStrings.getString(0));
			break;
		case 11027: {
			String text;
			if ((text = Capability.getClipboardText()) != null) {
				// Body plus pasted text may not exceed 1000 characters. For example, 950 + 60 is
				// rejected and the body is unchanged.
				if (this.textStore.getBody().length() + text.length() > 1000) {
					this.app.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
					this.app.dialogs.setRightLabel(UiStrings.getString(1));
					this.app.dialogs.setText(UiStrings.formatString(307, new String[] { String.valueOf(1000) }));
					break;
				}
				this.textStore.setBody(new StringBuffer().append(this.textStore.getBody()).append(text).toString());
				this.syncPictures();
				return;
			}
			break;
		}
		case 11031:
			final BrowserScreen app3 = this.app;
			++app3.stats.uploadCount;
			this.app.stats.update();
			// Remember the current page only once, so repeated uploads keep the first address for
			// going back.
			if (this.pendingUrl == null) {
				final HttpSession session2 = this.app.getViewport().getSession();
				this.pendingUrl = session2.name;
			}
			final String addr = ServerClient.buildUrl((byte) 12, 4,
					new StringBuffer("&B_UID=").append(AccountStore.getUserId()).append("&img=").toString());
			this.app.queueText(addr);
			// Stays true until a picture name arrives in onPictureNamed or the post is submitted.
			this.changed = true;
			break;
		case 11026:
			final BrowserScreen app = this.app;
			++app.stats.deleteCount;
			this.app.stats.update();
			this.app.dialogs.showWithListener(PicPostScreen.resetId, this);
			this.app.dialogs.setText(UiStrings.getString(287));
			this.app.dialogs.setLeftLabel(UiStrings.getString(288));
			this.app.dialogs.setRightLabel(UiStrings.getString(289));
			break;
		}
	}

	public final void onShow() {
		// The list is requested only while the timer is 0, that is, before any reply or timeout.
		if (this.timer == 0) {
			final String url = ServerClient.buildUrl((byte) 10, -1, null);
			final HttpRequest request = PacketCodec.newRequest(url, this);
			this.listRequestId = this.app.communicator.enqueue(request);
		}
		this.focus = 0;
		this.active = true;
		this.display.setScreen(this, true);
	}

	public final void onRefresh() {
		this.textStore.reset();
		this.syncPictures();
	}

	private void showTextInput() {
		// Title input is limited to 20 characters. Constraint 0 allows any text.
		final TextBox box = new TextBox(UiStrings.getString(300), this.textStore.getTitle(), 20, 0);
		box.addCommand(this.okCommand);
		box.addCommand(this.backCommand);
		box.setCommandListener(this);
		this.display.showDisplayable(box, true);
	}

	@SuppressWarnings("unused")
	public final void commandAction(final Command command, final Displayable displayable) {
		if (command.equals(this.backCommand)) {
			this.display.goBack();
			return;
		}
		if (command.equals(this.okCommand)) {
			if (this.focus == 0) {
				// Title edits come from the displayable passed in. Body edits come from the shared
				// TextBox.
				this.textStore.setTitle(((TextBox) displayable).getString());
				this.display.goBack();
				return;
			} else if (this.focus == 2) {
				this.textStore.setBody(this.textBox.getString());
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
				// Line breaks are inserted as the "[br/]" markup that buildBody also produces for
				// "\n".
				this.textBox.setString(new StringBuffer().append(this.textBox.getString()).append("[br/]").toString());
				return;
			}
			if (command.equals(this.sendCommand) && Capability.paste(this.textBox) == -1) {
				this.app.canvas.showAlert(new Alert(UiStrings.getString(301),
						UiStrings.getString(302), null, AlertType.ERROR));
			}
		}
	}

	public final void onPictureNamed(final String placeholder) {
		this.changed = false;
		// Returns the slot number 0 to 4, or -1, -2 or -3 for the errors reported below. -3 is
		// reported with the limit 5.
		final int addPicture = this.textStore.addPicture(placeholder.getBytes(), (byte) 1);
		if (addPicture >= 0) {
			final StringBuffer sb = new StringBuffer().append(this.textStore.getBody());
			sb.append("/pic").append(Integer.toHexString(addPicture));
			final String s = sb.toString();
			// If the placeholder would push the body over 1000 characters, the body is left
			// unchanged.
			if (s.length() > 1000) {
				this.app.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
				this.app.dialogs.setRightLabel(UiStrings.getString(1));
				this.app.dialogs.setText(UiStrings.formatString(305, new String[] { String.valueOf(1000) }));
			} else {
				this.textStore.setBody(s);
			}
			this.syncPictures();
			return;
		}
		if (addPicture == -1) {
			this.app.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
			this.app.dialogs.setRightLabel(UiStrings.getString(1));
			this.app.dialogs.setText(UiStrings.getString(303));
			return;
		}
		if (addPicture == -2) {
			this.app.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
			this.app.dialogs.setRightLabel(UiStrings.getString(1));
			this.app.dialogs.setText(UiStrings.getString(304));
			return;
		}
		if (addPicture == -3) {
			this.app.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
			this.app.dialogs.setRightLabel(UiStrings.getString(1));
			this.app.dialogs.setText(UiStrings.formatString(308, new String[] { String.valueOf(5) }));
		}
	}

	private void syncPictures() {
		PicList.reset(this.picList);
		// After each rebuild, the list is scrolled to its last rows.
		this.picList.scrollOffset = Math.max(this.picList.totalSize - this.picList.visibleSize, 0);
		final boolean[] used = new boolean[5];
		final Enumeration iterator = this.picList.items.elements();
		while (iterator.hasMoreElements()) {
			final PicEntry entry = (PicEntry) iterator.nextElement();
			if (entry.kind == 2) {
				final int i = ((Integer) entry.value).intValue();
				// Only entries of kind 2 with a slot number 0 to 4 mark a slot as referenced.
				if (i < 0 || i >= 5) {
					continue;
				}
				used[i] = true;
			}
		}
		// drop pictures no longer referenced and placeholders whose picture is gone
		final StringBuffer sb = new StringBuffer(this.textStore.getBody());
		int f1;
		int f2;
		for (f1 = 0; f1 < used.length; ++f1) {
			if (!used[f1]) {
				// Every slot not referenced from the body is cleared.
				this.textStore.removePicture(f1);
			} else if (this.textStore.getPicture(f1) == null) {
				final String placeholder = new StringBuffer().append("/pic")
						.append(Integer.toHexString(f1)).toString();
				String text;
				// A referenced slot without a picture loses every placeholder occurrence. For
				// example, "a/pic1b" becomes "ab" when slot 1 is empty.
				for (text = sb.toString(), f2 = text.indexOf(placeholder); f2 != -1; f2 = text.indexOf(placeholder)) {
					sb.delete(f2, f2 + placeholder.length());
					text = sb.toString();
				}
			}
		}
		this.textStore.setBody(sb.toString());
		// Rebuilt again because the placeholder removal may have changed the body.
		PicList.reset(this.picList);
	}

	private void showTextBox() {
		if (this.textBox == null) {
			// One TextBox is created and reused. Its text is reloaded from the stored body on
			// every show.
			this.textBox = new TextBox(UiStrings.getString(309), this.textStore.getBody(), 1000, 0);
			this.textBox.addCommand(this.insertCommand);
			this.textBox.addCommand(this.newLineCommand);
			this.textBox.addCommand(this.okCommand);
			this.textBox.addCommand(this.backCommand);
			this.textBox.setCommandListener(this);
		}
		// Removing first keeps the paste command from being added twice and follows the current
		// clipboard support.
		this.textBox.removeCommand(this.sendCommand);
		if (Capability.isEnabled()) {
			this.textBox.addCommand(this.sendCommand);
		}
		this.textBox.setString(this.textStore.getBody());
		this.app.canvas.showDisplayable(this.textBox, true);
	}

	@SuppressWarnings("unused")
	public final void onLeftSoftKey(final Object source) {
		if (source instanceof CameraCapture) {
			// The bytes are taken before the dialog is dismissed. Pictures from this source are
			// stored with kind 0.
			final byte[] data = CameraCapture.getImageData();
			final int addPicture = this.textStore.addPicture(data, (byte) 0);
			CameraCapture.dispose();
			if (addPicture >= 0) {
				final StringBuffer sb = new StringBuffer().append(this.textStore.getBody());
				sb.append("/pic").append(Integer.toHexString(addPicture));
				final String s = sb.toString();
				if (s.length() > 1000) {
					this.app.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
					this.app.dialogs.setRightLabel(UiStrings.getString(1));
					this.app.dialogs.setText(UiStrings.formatString(305, new String[] { String.valueOf(1000) }));
				} else {
					this.textStore.setBody(s);
				}
				this.syncPictures();
				return;
			}
			if (addPicture == -1) {
				this.app.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
				this.app.dialogs.setRightLabel(UiStrings.getString(1));
				this.app.dialogs.setText(UiStrings.getString(303));
				return;
			}
			if (addPicture == -2) {
				this.app.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
				this.app.dialogs.setRightLabel(UiStrings.getString(1));
				this.app.dialogs.setText(UiStrings.getString(304));
				return;
			}
			if (addPicture == -3) {
				this.app.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
				this.app.dialogs.setRightLabel(UiStrings.getString(1));
				this.app.dialogs.setText(UiStrings.formatString(308, new String[] { String.valueOf(5) }));
				return;
			}
		} else if (source.equals(this.picker)) {
			final BrowserScreen app = this.app;
			++app.stats.inputCount;
			this.app.stats.update();
			// While picking from the body TextBox, the tag is appended to the TextBox text, not to
			// the stored body.
			if (this.picker.isPicking()) {
				final String s2 = new StringBuffer().append(this.textBox.getString()).append(EmojiPicker.emojiTags[this.picker.getSelectedIndex()]).toString();
				this.picker.hide();
				if (s2.length() > 1000) {
					this.display.showAlert(new Alert(UiStrings.getString(310),
							UiStrings.formatString(306, new String[] { String.valueOf(1000) }),
							null, AlertType.ERROR));
					return;
				}
				this.textBox.setString(s2);
				return;
			} else {
				final String s2 = EmojiPicker.emojiTags[this.picker.getSelectedIndex()];
				if (this.textStore.getBody().length() + s2.length() > 1000) {
					this.app.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
					this.app.dialogs.setRightLabel(UiStrings.getString(1));
					this.app.dialogs.setText(UiStrings.formatString(306, new String[] { String.valueOf(1000) }));
				} else {
					this.textStore.setBody(new StringBuffer().append(this.textStore.getBody()).append(s2).toString());
				}
				this.syncPictures();
				this.picker.hide();
				return;
			}
		} else if (source.equals(this.app.dialogs)) {
			final int f4 = this.app.dialogs.getDialogId();
			// The failure dialog's confirm resubmits the whole post, including pending uploads.
			if (f4 == PicPostScreen.failedId) {
				this.submitPost();
				return;
			}
			if (f4 == PicPostScreen.successId) {
				this.app.dialogs.reset();
				this.display.goBack();
				final String url = ServerClient.buildUrl((byte) 21, 4,
						new StringBuffer("&B_UID=").append(AccountStore.getUserId())
								.append("&bId=").append(this.resultId).toString());
				this.app.openAddress(url, false);
				return;
			}
			if (f4 == PicPostScreen.clearId) {
				this.app.dialogs.reset();
				this.textStore.clearPictures();
				this.syncPictures();
				return;
			}
			if (f4 == PicPostScreen.resetId) {
				this.textStore.clearPictures();
				this.textStore.setTitle("");
				this.textStore.setBody("");
				this.syncPictures();
				this.app.dialogs.reset();
			}
		}
	}

	private void submitPost() {
		if (this.textStore.getTitle().equals("")) {
			this.app.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
			this.app.dialogs.setRightLabel(UiStrings.getString(1));
			this.app.dialogs.setText(UiStrings.getString(311));
			return;
		}
		if (this.textStore.getBody().equals("")) {
			this.app.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
			this.app.dialogs.setRightLabel(UiStrings.getString(1));
			this.app.dialogs.setText(UiStrings.getString(312));
			return;
		}
		// Pictures are uploaded one at a time in slot order. Each reply or failure starts the
		// next, and the post is sent after the last.
		final int next = this.textStore.findNextPicture(0);
		this.uploadedCount = 0;
		this.totalCount = this.textStore.countFrom(0);
		if (next != -1) {
			this.loadPicture(next);
			return;
		}
		this.sendPost();
	}

	private String buildBody() {
		String body = this.textStore.getBody();
		for (int i = 0; i < 5; ++i) {
			final byte[] pic = this.textStore.getPicture(i);
			// a leading 1 marks an entry that already holds the uploaded picture's address
			if (pic != null && pic[0] == 1) {
				// The leading marker byte is skipped. For example, address "a.jpg" in slot 0 turns
				// "x/pic0" into "x[img]a.jpg[/img]". Placeholders whose slot has no leading 1 stay
				// as they are.
				final String content = new String(pic, 1, pic.length - 1);
				final String placeholder = new StringBuffer().append("/pic").append(Integer.toHexString(i)).toString();
				final String replacement = new StringBuffer().append("[img]").append(content).append("[/img]").toString();
				body = GraphicsUtil.replaceText(body, placeholder, replacement);
			}
		}
		// Newlines become "[br/]", matching what the body editor inserts.
		final String newBody = GraphicsUtil.replaceText(body, "\n", "[br/]");
		return newBody;
	}

	public final void onRightSoftKey(final Object source) {
		if (source instanceof CameraCapture) {
			if (CameraCapture.isCapturing()) {
				CameraCapture.stopCapture();
				return;
			} else {
				CameraCapture.dispose();
				return;
			}
		} else if (source.equals(this.picker)) {
			++this.app.stats.inputCount;
			this.app.stats.update();
			this.picker.hide();
			return;
		} else if (source.equals(this.app.dialogs)) {
			final int index = this.app.dialogs.getDialogId();
			if (index == PicPostScreen.errorDialogId) {
			} else if (index == PicPostScreen.failedId) {
			} else if (index == PicPostScreen.successId) {
			} else if (index == PicPostScreen.clearId) {
			} else if (index == PicPostScreen.submitId) {
				// Cancelling the progress dialog also cancels its request, so a late reply no
				// longer matches the cleared id.
				this.app.communicator.cancel(this.submitRequestId);
				this.submitRequestId = -1;
			} else if (index == PicPostScreen.retryId) {
				this.app.communicator.cancel(this.uploadRequestId);
				this.uploadRequestId = -1;
			} else if (index == PicPostScreen.cancelId) {
			} else if (index == PicPostScreen.resetId) {
				this.textStore.setTitle("");
				this.textStore.setBody("");
				this.syncPictures();
			}
			this.app.dialogs.reset();
		}
	}

	@Override
	public final void onFire(final Object source) {
	}

	@Override
	public final void onSuccess(final HttpRequest request, final HttpRequest response) {
		final byte[] fields = response.getBody();
		final int tag = request.getId();
		// Tags of 0 or less are ignored.
		if (tag <= 0) {
			return;
		}
		try {
			if (tag == this.listRequestId) {
				// Ids are cleared before parsing, so a parse exception still leaves the request
				// marked as finished. Any exception ends this reply's handling without further
				// action.
				this.listRequestId = -1;
				final String[] items = PacketCodec.parseFields(fields);
				if (items != null && items.length > 0) {
					// A list reply is a status "0", a count, then that many notices starting at
					// the third field.
					if (items[0].equals("0")) {
						final int count = Integer.parseInt(items[1].trim());
						this.pages = new String[count];
						System.arraycopy(items, 2, this.pages, 0, this.pages.length);
						this.pageIndex = 0;
						this.textStore.setNotice(this.pages[0]);
						this.cursor.restart();
						this.timer = -1;
					}
				}
			}
			if (tag == this.submitRequestId) {
				this.submitRequestId = -1;
				this.app.dialogs.reset();
				final String result = TagReader.find("result", TagReader.decode(fields, 0, fields.length).trim());
				final String[] items;
				if (result.equals("")) {
					items = null;
				} else {
					items = new String[] { result };
				}
				if (items != null && items.length > 0) {
					final int i = Integer.parseInt(items[0].trim());
					// A result of 0 or more is the new post's id. It is kept in resultId for
					// opening the post after the success dialog.
					if (i >= 0) {
						this.textStore.setTitle("");
						this.textStore.setBody("");
						this.syncPictures();
						this.app.dialogs.showWithListener(PicPostScreen.successId, this);
						this.app.dialogs.setLeftLabel(UiStrings.getString(323));
						this.app.dialogs.setRightLabel(UiStrings.getString(1));
						final StringBuffer text = new StringBuffer();
						text.append(UiStrings.formatString(313, new String[] { String.valueOf(this.uploadedCount) }));
						this.app.dialogs.setText(text.toString());
						this.resultId = i;
						this.waitTicks = 0;
					} else {
						this.app.dialogs.showWithListener(PicPostScreen.failedId, this);
						this.app.dialogs.setLeftLabel(UiStrings.getString(0));
						this.app.dialogs.setRightLabel(UiStrings.getString(2));
						String reasonText = null;
						// Only -1101, -11 and -10 have specific reasons. The text reads
						// "317(reason),318", or "317318" without one.
						switch (i) {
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
						final StringBuffer text2 = new StringBuffer();
						text2.append(UiStrings.getString(317));
						if (reasonText != null) {
							text2.append('(').append(reasonText).append("),");
						}
						text2.append(UiStrings.getString(318));
						this.app.dialogs.setText(text2.toString());
					}
				}
			} else {
				if (tag != this.uploadRequestId) {
					return;
				}
				this.uploadRequestId = -1;
				this.app.dialogs.reset();
				final String[] parts = PacketCodec.parseFields(fields);
				if (parts == null || parts.length <= 0) {
					return;
				}
				// Only status 1 stores the returned address and counts the picture. Any other
				// status still moves on to the next picture.
				final int status = Integer.parseInt(parts[0].trim());
				if (status == 1) {
					// store the returned address behind a leading 1 marker
					final String url = parts[1];
					final byte[] urlBytes = url.getBytes();
					final byte[] packed = new byte[urlBytes.length + 1];
					System.arraycopy(urlBytes, 0, packed, 1, urlBytes.length);
					packed[0] = 1;
					this.textStore.setPicture(packed, this.currentPicIndex);
					++this.uploadedCount;
				}
				final int next = this.textStore.findNextPicture(this.currentPicIndex + 1);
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
		if (tag == this.submitRequestId) {
			this.submitRequestId = -1;
			this.app.dialogs.showWithListener(PicPostScreen.errorDialogId, this);
			this.app.dialogs.setRightLabel(UiStrings.getString(1));
			this.app.dialogs.setText(UiStrings.getString(319));
		} else if (tag == this.uploadRequestId) {
			this.app.dialogs.reset();
			this.uploadRequestId = -1;
			// A failed upload is skipped. The remaining pictures still upload and the post is
			// still sent.
			final int f4 = this.textStore.findNextPicture(this.currentPicIndex + 1);
			if (f4 != -1) {
				this.loadPicture(f4);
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
		return true;
	}

	private void sendPost() {
		String subt = this.textStore.getSubtitle();
		if (subt.length() == 0) {
			// An empty subtitle is replaced by the default string 322.
			subt = UiStrings.getString(322);
		}
		final String url = ServerClient.buildUrl((byte) 11, -1,
				new StringBuffer("&B_UID=").append(AccountStore.getUserId()).toString());
		final HttpRequest request = PacketCodec.newFormRequest(url, this.buildBody(), this.textStore.getTitle(), "0", subt, this);
		this.submitRequestId = this.app.communicator.enqueue(request);
		this.app.dialogs.showWithListener(PicPostScreen.submitId, this);
		this.app.dialogs.setRightLabel(UiStrings.getString(2));
		this.app.dialogs.setScrolling(true);
		this.app.dialogs.setText(UiStrings.getString(320));
	}

	private void loadPicture(final int index) {
		this.currentPicIndex = index;
		final byte[] data = this.textStore.getPicture(index);
		// The first byte is a marker, not picture data, so only the rest is uploaded.
		final byte[] payload = new byte[data.length - 1];
		System.arraycopy(data, 1, payload, 0, payload.length);
		final String url = ServerClient.buildUrl((byte) 9, -1,
				new StringBuffer("&B_UID=").append(AccountStore.getUserId()).toString());
		final HttpRequest request = PacketCodec.newRequest(url, payload, this);
		this.uploadRequestId = this.app.communicator.enqueue(request);
		this.app.dialogs.showWithListener(PicPostScreen.retryId, this);
		this.app.dialogs.setRightLabel(UiStrings.getString(2));
		this.app.dialogs.setScrolling(true);
		final StringBuffer sb = new StringBuffer();
		// Progress shows uploaded out of total. For example, after one of three pictures it ends
		// "1/3)".
		sb.append(UiStrings.getString(465)).append(this.uploadedCount).append('/').append(this.totalCount).append(')');
		this.app.dialogs.setText(sb.toString());
	}

	@SuppressWarnings("unused")
	public final boolean isChanged() {
		return this.changed;
	}

	@SuppressWarnings("unused")
	public final void clearUrl(final String url) {
		this.pendingUrl = null;
	}

	public final void onIndexChanged(final int index) {
		if (this.areas != null) {
			// Selects the body area when there are three areas.
			this.focus = 2 % this.areas.length;
		}
	}

	static String[] getPages(final PicPostScreen page) {
		return page.pages;
	}

	static int getPageIndex(final PicPostScreen page) {
		return page.pageIndex;
	}

	static Rect[] getAreas(final PicPostScreen page) {
		return page.areas;
	}

	static void setPageIndex(final PicPostScreen page, final int pageIndex) {
		page.pageIndex = pageIndex;
	}

	static void clearFocus(final PicPostScreen page, final boolean b) {
		page.active = false;
	}
}
