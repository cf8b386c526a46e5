package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The built-in browser's screen. It owns a WmlBrowser, passes it keys and paint calls, and carries
 * out what the engine asks for as its NetworkListener: it loads the pages links ask for, edits
 * text inputs in a TextBox, hands tel: and .jar addresses to the platform, starts a DownloadTask
 * for replies it cannot show and acts on the app's mtt* tags. The physical left soft key opens the
 * browser menu (MenuController), the right one stops a load, goes back a page or leaves.
 */
public final class BrowserScreen extends CanvasScreen implements NetworkListener, KeyHandler, ActionListener,
		CommandListener {
	/** URL-table index of the start page (ServerClient.build). */
	static final byte[] startPage = { 13 };

	/** URL-table indexes of the module's pages 0 and 1 (Backend.openPage; page 1 is menu 11005). */
	static final byte[] pageIndexes = { 13, 17 };

	/** Dialog ids the portal handler and the picture-post screen show. */
	static final int extraDialogId = NoticeBar.nextId();

	static final int userDialogId = NoticeBar.nextId();

	static final int exitDialogId = NoticeBar.nextId();

	private static final int noticeDialogId = NoticeBar.nextId();

	/** mttapp code this host accepts: the tag's cmd is a command of the app (GameContext). */
	private static final short APP_COMMAND = 1;

	private static final int BAR = 24;

	final GameCanvas canvas;

	final GameContext controller;

	final NoticeBar dialogs;

	/**
	 * The browser's own HTTP queue: the engine cancels all queued and running requests of its queue
	 * when a new page loads, which must not touch the messaging traffic on GameContext's queue.
	 */
	final HttpCommunicator communicator;

	final Stats stats = new Stats();

	final HttpSession session;

	final WmlBrowser browser;

	private final CommandMenu menu;

	private final CommandMenu subMenu;

	final RecentListScreen recent;

	NetworkHandler portal;

	DownloadTask download;

	private final BrowserSettings settings = new BrowserSettings();

	char state = '8';

	private TextBox editor;

	private boolean editingAddress;

	/** While the picture-post screen's web pick is open: the address of its page, without query. */
	private String pickPage;

	private final Command okCommand = new Command(UiStrings.getString(0), Command.OK, 1);

	private final Command cancelCommand = new Command(UiStrings.getString(2), Command.CANCEL, 2);

	public BrowserScreen(GameContext app) {
		super(app.display);
		this.canvas = app.display;
		this.controller = app;
		this.dialogs = app.dialogs;
		this.communicator = new HttpCommunicator(4, 20);
		this.communicator.start();
		this.session = new HttpSession(app);
		setFullScreen(true);
		// the link of the engine's error cards: the start page, or the server's base
		String start = ServerClient.getUrl(startPage[0]);
		String server = app.display.getMidlet().getAppProperty("Server-Url");
		if (start != null || server != null) {
			WmlBrowser.portalUrl = start != null ? start : server;
		}
		this.browser = new WmlBrowser((short) 0, (short) BAR, (short) this.bounds.width,
				(short) (this.bounds.height - 2 * BAR), this, 10, 10, this.communicator, 0);
		this.browser.addKeyMask(APP_COMMAND);
		applyTheme();
		this.menu = new CommandMenu(this.canvas);
		this.subMenu = new CommandMenu(this.canvas, 1);
		new MenuController(this).registerCommands(this.menu);
		this.recent = new RecentListScreen(this);
	}

	/** Applies the skin's colours and the lite setting (no pictures) to the engine. */
	final void applyTheme() {
		Theme t = this.controller.theme;
		BrowserSettings s = this.settings;
		s.fontSize = Font.SIZE_SMALL;
		s.textColor = t.textColor;
		s.backgroundColor = t.backgroundColor;
		s.focusColor = t.listSelection;
		s.scrollBarColor = t.scrollTrack;
		s.scrollThumbColor = t.scrollBar;
		s.layoutWidth = this.bounds.width;
		// isLiteMode() reads the full-settings flag (true by default): the lite settings show no pictures
		s.showImages = AccountStore.isLiteMode();
		this.browser.applySettings(s);
	}

	/** Turns the page's pictures on or off (lite settings). */
	final void setShowImages(boolean show) {
		this.settings.showImages = show;
		this.browser.applySettings(this.settings);
	}

	// ---- what the app and the menus ask for

	/** Shows this screen and loads url. */
	public final void openAddress(String url, boolean fromHistory) {
		show();
		this.browser.loadRequest(url, null, fromHistory);
	}

	/** Shows this screen and loads url with a POST body. */
	final void post(String url, byte[] body) {
		show();
		this.browser.loadPage(new HttpRequest(url, body, this.browser), false);
	}

	/**
	 * Opens url in this screen stacked over the current one (the picture-post screen's web pick:
	 * going back returns to the editor).
	 */
	public final void openPick(String url) {
		this.pickPage = url == null || url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
		this.canvas.setScreen(this, true);
		this.browser.loadRequest(url, null, false);
	}

	/** Loads url again under whatever screen is on top. */
	public final void loadUrl(String url) {
		this.browser.loadRequest(url, null, false);
	}

	final void reload() {
		this.browser.reload();
	}

	/** The session names the page's address. */
	public final HttpSession getSession() {
		return this.session;
	}

	/** Shows the address and the title of the page. */
	public final void showPageInfo() {
		PageInfo info = this.browser.getPageInfo();
		String text = (info.title == null ? "" : info.title + "\n") + (info.url == null ? "" : info.url);
		notice(text);
	}

	/** Draws the title bar with the text. */
	final void drawText(String text, Graphics g) {
		this.controller.drawTitle(text == null ? "" : text, GameContext.ALIGN_LEFT, g);
	}

	/** Makes this screen the current one, without stacking it twice. */
	final void show() {
		if (this.canvas.getScreen() != this) {
			this.canvas.returnTo(this);
		}
		if (this.canvas.getScreen() != this) {
			this.canvas.setScreen(this, true);
		}
	}

	/** Leaves the browser (and the screens above it). */
	final void close() {
		if (this.download != null && this.download.isBusy()) {
			this.download.stop();
		}
		this.canvas.returnTo(this);
		if (this.canvas.getScreen() == this) {
			this.canvas.goBack();
		}
	}

	/** The application shuts down: loads and downloads stop, the counters are saved. */
	final void shutdown() {
		this.browser.stopLoading();
		if (this.download != null && this.download.isBusy()) {
			this.download.stop();
		}
		this.stats.update();
	}

	/** Whether screen is one of the browser's. */
	final boolean owns(Object screen) {
		return screen != null && (screen == this || screen == this.recent || screen == this.download
				|| (this.portal != null && screen == this.portal.postScreen));
	}

	private void notice(String text) {
		this.dialogs.show(text, UiStrings.getString(0), "", false, noticeDialogId, this, true);
		this.canvas.repaintBounds();
	}

	private void editText(String title, String text, int maxLength, int constraints, boolean address) {
		int max = maxLength > 0 ? maxLength : 4000;
		if (text != null && text.length() > max) {
			text = text.substring(0, max);
		}
		this.editingAddress = address;
		this.editor = new TextBox(title == null ? "" : title, text, max, constraints);
		this.editor.addCommand(this.okCommand);
		this.editor.addCommand(this.cancelCommand);
		this.editor.setCommandListener(this);
		this.canvas.showDisplayable(this.editor, true);
	}

	public final void commandAction(Command c, Displayable d) {
		if (d != this.editor) {
			return;
		}
		String text = this.editor.getString();
		this.editor = null;
		this.canvas.goBack();
		if (c == this.okCommand) {
			if (this.editingAddress) {
				if (text.trim().length() > 0) {
					openAddress(text.trim(), false);
				}
			} else {
				this.browser.submitInput(text);
			}
		}
	}

	// ---- the browser menu (MenuController registers these ids with this screen)

	public final void onCommand(int id) {
		switch (id) {
		case 10002:
			this.browser.reload();
			break;
		case 10003:
			this.subMenu.clear();
			this.subMenu.add(new MenuItem(UiStrings.getString(1), 10007, this, this.browser.canGoBack() ? 0 : 2));
			this.subMenu.add(new MenuItem(UiStrings.getString(241), 10008, this, this.browser.canGoForward() ? 0 : 2));
			this.subMenu.add(new MenuItem(UiStrings.getString(243), 10009, this, 0));
			this.menu.attach(this.subMenu, id);
			break;
		case 10004:
			if (this.portal == null) {
				this.portal = new NetworkHandler(this);
			}
			this.subMenu.clear();
			this.subMenu.add(new MenuItem(UiStrings.getString(250), 11001, this.portal, 0));
			this.subMenu.add(new MenuItem(UiStrings.getString(251), 11005, this.portal, 0));
			this.subMenu.add(new MenuItem(UiStrings.getString(252), 11007, this.portal, 0));
			this.subMenu.add(new MenuItem(UiStrings.getString(255), 11008, this.portal, 0));
			this.subMenu.add(new MenuItem(UiStrings.getString(257), 11009, this.portal, 0));
			this.subMenu.add(new MenuItem(UiStrings.getString(267), 11047, this.portal, 0));
			this.subMenu.add(new MenuItem(UiStrings.getString(268), 11048, this.portal, 0));
			this.subMenu.add(new MenuItem(UiStrings.getString(269), 11050, this.portal, 0));
			this.menu.attach(this.subMenu, id);
			break;
		case 10005:
			this.controller.buildMenu(this.subMenu, 10005, this, false);
			this.menu.attach(this.subMenu, id);
			break;
		case 10006:
			close();
			break;
		case 10007:
			this.browser.goBack();
			break;
		case 10008:
			this.browser.goForward();
			break;
		case 10009:
			this.browser.stopLoading();
			break;
		case 10023:
			PageInfo info = this.browser.getPageInfo();
			editText(UiStrings.getString(244), info.url == null ? "http://" : info.url, 1000, TextField.URL, true);
			break;
		case 10025:
			this.recent.show();
			break;
		}
		this.canvas.repaintBounds();
	}

	// ---- dialogs of this screen (notices, and the portal handler's "not supported" / "log in")

	public final void onLeftSoftKey(Object src) {
		this.dialogs.reset();
		this.canvas.repaintBounds();
	}

	public final void onRightSoftKey(Object src) {
		this.dialogs.reset();
		this.canvas.repaintBounds();
	}

	public final void onFire(Object src) {
		onLeftSoftKey(src);
	}

	// ---- the canvas hooks

	protected final void paint(Graphics g) {
		int w = this.bounds.width;
		int h = this.bounds.height;
		g.setColor(this.controller.theme.backgroundColor);
		g.fillRect(0, 0, w, h);
		this.browser.paint(g);
		g.setClip(0, 0, w, h);
		PageInfo info = this.browser.getPageInfo();
		drawText(info.title != null ? info.title : info.url, g);
		if (NoticeBar.isActive()) {
			this.dialogs.paint(h - BAR, g);
			this.controller.drawSoftKeyBar(this.dialogs.getLeftLabel(), this.dialogs.getRightLabel(), g);
		} else if (this.menu.isOpen()) {
			this.menu.paint(0, h - BAR - this.menu.getHeight(), g);
			this.controller.drawSoftKeyBar(UiStrings.getString(218), UiStrings.getString(238), g);
		} else {
			this.controller.drawSoftKeyBar(UiStrings.getString(30), UiStrings.getString(loading() ? 2 : 1), g);
		}
	}

	private boolean loading() {
		return this.state == '6' || this.state == '7';
	}

	protected final void handleKey(int keyCode) {
		if (NoticeBar.isActive()) {
			this.dialogs.handleKey(keyCode);
		} else if (this.menu.isOpen()) {
			this.menu.handleKey(keyCode);
		} else if (this.browser.isTyping()) {
			this.browser.handleKey(keyCode);
		} else if (keyCode == Platform.leftSoftKey()) {
			this.menu.setOpen(true);
		} else if (keyCode == Platform.rightSoftKey()) {
			if (loading()) {
				this.browser.stopLoading();
			} else if (this.browser.canGoBack()) {
				this.browser.goBack();
			} else {
				close();
			}
		} else {
			this.browser.handleKey(keyCode);
		}
		this.canvas.repaintBounds();
	}

	protected final void setVisible(boolean fromBack) {
		if (this.browser.isSuspended()) {
			this.browser.resume();
		}
		this.canvas.repaintBounds();
	}

	// ---- NetworkListener: what the engine asks for

	/**
	 * A link to the web pick's own page with a non-empty img parameter names the chosen picture:
	 * it goes to the picture-post editor (resolved against the page) instead of being loaded.
	 */
	public final void load(int viewId, HttpRequest req) {
		String url = req.getUrl();
		if (this.pickPage != null && this.portal != null && url != null && url.startsWith(this.pickPage + "?")) {
			String img = PayloadDecoder.getParameter(url, "img");
			if (img != null && img.length() > 0) {
				this.pickPage = null;
				this.canvas.goBack();
				this.portal.postScreen.onPictureNamed(PayloadDecoder.resolve(img, PayloadDecoder.getUrlType(img), url));
				return;
			}
		}
		this.browser.loadPage(req, false);
	}

	public final void onError(int viewId, short code) {
		notice(UiStrings.getString(248));
	}

	public final void onStateChanged(int viewId, char state) {
		this.state = state;
		if (state == '5' || state == '8') {
			PageInfo info = this.browser.getPageInfo();
			if (info.url != null && !info.url.equals(this.session.pageUrl)) {
				this.session.pageUrl = info.url;
				this.recent.addEntry(info.title, info.url);
			}
		}
		this.canvas.repaintBounds();
	}

	/** A reply the engine does not show: offered as a download. */
	public final void onUnsupported(int viewId, HttpRequest req, HttpRequest resp) {
		if (this.download != null && this.download.isBusy()) {
			return;
		}
		this.download = new DownloadTask(this);
		this.download.attach(this);
		this.canvas.setScreen(this.download, true);
		this.download.startDownload(req, resp);
	}

	/** tel: and .jar/.jad addresses go to the platform. */
	public final void openUrl(int viewId, String url) {
		this.controller.openUrl(url, 0, false);
	}

	public final void repaint() {
		this.canvas.repaintBounds();
	}

	public final void editText(int viewId, String title, String text, boolean password, String format,
			int maxLength) {
		editText(title, text, maxLength, password ? TextField.PASSWORD : TextField.ANY, false);
	}

	/**
	 * The mtt* tags: 303 bookmark (kept in the recent list), 304 copy to the clipboard, 305/306 an
	 * SMS to the number in href with the text, 307 close the browser, 309 a call; any other kind is
	 * an mttapp code (cmd is an app command).
	 */
	public final void showItem(short kind, String text, String href) {
		switch (kind) {
		case 303: {
			PageInfo info = this.browser.getPageInfo();
			String url = PayloadDecoder.resolve(href, PayloadDecoder.getUrlType(href), info.baseUrl);
			this.recent.addEntry(text, url);
			notice(UiStrings.getString(272));
			break;
		}
		case 304:
			Capability.copyText(href);
			notice(UiStrings.getString(273));
			break;
		case 305:
		case 306:
			this.controller.getMessageRouter().composeTo(stripScheme(href), text);
			break;
		case 307:
			close();
			break;
		case 309:
			this.controller.dialPhone(stripScheme(href));
			break;
		default:
			if (kind == APP_COMMAND) {
				try {
					this.controller.onCommand(Integer.parseInt(href.trim()));
				} catch (NumberFormatException e) {
				}
			}
			break;
		}
	}

	/** "tel:123", "sms:123" or "wtai://wp/mc;123" -> "123". */
	private static String stripScheme(String s) {
		if (s == null) {
			return "";
		}
		s = s.trim();
		int i = Math.max(s.lastIndexOf(':'), s.lastIndexOf(';'));
		return i >= 0 ? s.substring(i + 1) : s;
	}

	/** Use counts of the portal functions, kept in Prefs. */
	static final class Stats {
		int postCount, refreshCount, syncCount, memoryCount, retryCount, clearCount, cameraCount,
				uploadCount, deleteCount, inputCount;

		Stats() {
			byte[] b = Prefs.getBytes(Config.browserStatsKey);
			if (b == null) {
				return;
			}
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
				postCount = in.readInt();
				refreshCount = in.readInt();
				syncCount = in.readInt();
				memoryCount = in.readInt();
				retryCount = in.readInt();
				clearCount = in.readInt();
				cameraCount = in.readInt();
				uploadCount = in.readInt();
				deleteCount = in.readInt();
				inputCount = in.readInt();
			} catch (Exception e) {
			}
		}

		/** Saves the counts. */
		final void update() {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			try {
				out.writeInt(postCount);
				out.writeInt(refreshCount);
				out.writeInt(syncCount);
				out.writeInt(memoryCount);
				out.writeInt(retryCount);
				out.writeInt(clearCount);
				out.writeInt(cameraCount);
				out.writeInt(uploadCount);
				out.writeInt(deleteCount);
				out.writeInt(inputCount);
			} catch (Exception e) {
			}
			Prefs.putBytes(Config.browserStatsKey, bo.toByteArray());
		}
	}
}
