package unnamed;

/**
 * The browser module as GameContext sees it: page opening, the tabs it adds to the tab host, and
 * notices of settings, theme, contact changes and shutdown. GameContext looks for a class by name
 * and uses FallbackBackend when there is none.
 */
public interface Backend {
	void init(GameCanvas display, GameContext app, AccountStore store, NetworkLink link, MenuScreen tabs,
			HttpCommunicator sender, ServerClient protocol);

	/** Reloads what the module shows. */
	void refresh();

	/** 101 = the application shuts down. */
	void sendCommand(int command);

	/** true = lite settings (no pictures), false = full settings. */
	void applyReset(boolean lite);

	/**
	 * 0 edit the own nickname, 1 the friend's page, 2 the group's page, 3 the status page, 4 post
	 * the second login form (arg the password), 5 the profile page (arg a query).
	 */
	void contactAction(int op, long id, String arg);

	/** The tab index after the module's own tabs (the host binds its tabs from there). */
	int nextId();

	/** Closes the module's screens that are on top. */
	void pop();

	/** Whether screen (a tab or a screen) belongs to the module. */
	boolean track(Object screen);

	void setMode(int mode);

	void onThemeChanged();

	/** Shows a text sent to the user: an address is opened, other text shown as it is. */
	void openChat(String receiver, String content);

	/** Opens the module's page index (0 start page, 1 second page). */
	void openPage(int index, int mode);

	/** Opens an address in the built-in browser. */
	void openUrl(String url);
}
