package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The Backend GameContext uses when no module class is found: the built-in browser
 * (BrowserScreen, made on first use) opens every page, and the contact actions open the server's
 * pages for the contact. It adds no tabs of its own.
 */
public final class FallbackBackend implements Backend, CommandListener {
	/** URL-table indexes of the contact pages (ServerClient.build). */
	private static final byte FRIEND_PAGE = 22, GROUP_PAGE = 23, STATUS_PAGE = 24, PROFILE_PAGE = 25,
			LOGIN_PAGE = 26;

	private GameContext app;

	BrowserScreen screen;

	public FallbackBackend(GameContext app) {
		this.app = app;
		BrowserLauncher.app = app;
	}

	public final void init(GameCanvas display, GameContext app, AccountStore store, NetworkLink link,
			MenuScreen tabs, HttpCommunicator sender, ServerClient protocol) {
		this.app = app;
		BrowserLauncher.app = app;
	}

	private synchronized BrowserScreen screen() {
		if (this.screen == null) {
			this.screen = new BrowserScreen(this.app);
		}
		return this.screen;
	}

	public final void refresh() {
		if (this.screen != null) {
			this.screen.reload();
		}
	}

	public final void sendCommand(int command) {
		if (command == 101 && this.screen != null) {
			this.screen.shutdown();
		}
	}

	public final void applyReset(boolean lite) {
		if (this.screen != null) {
			this.screen.setShowImages(!lite);
		}
	}

	/**
	 * 0 edits the own nickname (the own-account menu's item, id 0 = the user); 1 the friend's page (arg "ForceStranger" for a stranger), 2 the
	 * group's page, 3 the status page, 5 the friend's profile page (arg a query such as
	 * "g_f=763"); 4 posts the second login form (id, password) to the portal's login page.
	 */
	public final void contactAction(int op, long id, String arg) {
		String extra = arg == null || arg.length() == 0 ? "" : "&" + arg;
		switch (op) {
		case 0:
			TextBox box = new TextBox(UiStrings.getString(222), AccountStore.getSelfName(), 12, 0);
			box.addCommand(new Command(UiStrings.getString(0), Command.OK, 1));
			box.addCommand(new Command(UiStrings.getString(1), Command.BACK, 1));
			box.setCommandListener(this);
			this.app.display.showDisplayable(box, true);
			break;
		case 1:
			openUrl(ServerClient.buildUrl(FRIEND_PAGE, 4, "&uin=" + id + extra));
			break;
		case 2:
			openUrl(ServerClient.buildUrl(GROUP_PAGE, 4, "&gid=" + id));
			break;
		case 3:
			openUrl(ServerClient.buildUrl(STATUS_PAGE, 4, "&uin=" + id));
			break;
		case 4:
			screen().post(ServerClient.buildUrl(LOGIN_PAGE, 4, null),
					Codec.toBytes("uin=" + id + "&pwd=" + PayloadDecoder.escape(arg == null ? "" : arg, true)));
			break;
		case 5:
			openUrl(ServerClient.buildUrl(PROFILE_PAGE, 4, "&uin=" + id + extra));
			break;
		}
	}

	/** The fallback has no tabs: the host's tabs start at 0. */
	public final int nextId() {
		return 0;
	}

	public final void pop() {
		if (this.screen != null && this.screen.owns(this.app.display.getScreen())) {
			this.screen.close();
		}
	}

	public final boolean track(Object screen) {
		return this.screen != null && this.screen.owns(screen);
	}

	/** The fallback has one view mode. */
	public final void setMode(int mode) {
	}

	public final void onThemeChanged() {
		if (this.screen != null) {
			this.screen.applyTheme();
		}
	}

	/** A web address is opened in the browser; other text is shown in the text form. */
	public final void openChat(String receiver, String content) {
		if (PayloadDecoder.getUrlType(content) == PayloadDecoder.HTTP) {
			openUrl(content.trim());
		} else if (content != null) {
			this.app.showTextForm(content);
		}
	}

	public final void openPage(int index, int mode) {
		openUrl(ServerClient.buildUrl(BrowserScreen.pageIndexes[index], mode, null));
	}

	public final void openUrl(String url) {
		screen().openAddress(url, false);
	}

	/** The own-nickname editor: OK sends the new nickname, both commands close it. */
	public final void commandAction(Command command, Displayable box) {
		if (command.getCommandType() == Command.OK && ((TextBox) box).getString().trim().length() > 0) {
			AccountStore.setNickname(((TextBox) box).getString().trim());
		}
		this.app.display.goBack();
	}
}
