package unnamed;

/**
 * Keys of the settings kept in Prefs.
 */
public final class Config {
	/** int: the colour skin, 0 to 2. */
	public static final int skinKey = 1;
	/** boolean: HTTP goes through the carrier proxy. */
	public static final int useProxyKey = 2;
	/** long: bytes received over HTTP, all sessions. */
	public static final int downloadedBytesKey = 3;
	/** long: bytes sent over HTTP, all sessions. */
	public static final int uploadedBytesKey = 4;
	/** boolean: the recent-pages list has been saved. */
	public static final int recentFlagKey = 5;
	/** int: number of saved recent pages. */
	public static final int recentCountKey = 6;
	/** bytes: the saved recent pages. */
	public static final int recentDataKey = 7;
	/** int: the home grid's layout mode. */
	public static final int layoutKey = 8;
	/** int: bytes received by downloads, all sessions. */
	public static final int downloadBytesKey = 9;
	/** chars: the folder downloads are saved in. */
	public static final int savePathKey = 10;
	/** bytes: the browser's statistics (BrowserScreen). */
	public static final int browserStatsKey = 11;

	private Config() {
	}
}
