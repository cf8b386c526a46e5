package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Statistics and the state kept for the next start. The home screen and the contact list report
 * views and clicks of the server's table entries; send posts them as text lines to Server-Url +
 * "stat". The log and the settings saved at exit (saveState) are read back by
 * StartupTask at the next start, which uploads the log.
 */
public final class NetworkLink implements ActionHost {
	/** The key the log upload is packed with: the device's platform name. */
	public static String logKey = "";

	private static final StringBuffer log = new StringBuffer();

	/** The protocol client. */
	public ServerClient connection;

	/** The uin the statistics are counted for. */
	public long accountId = 0;

	/** Times the friend tab was shown, and the home screen, since the last post. */
	public int friendTabViews = 0;

	public int homeViews = 0;

	private final Vector lines = new Vector();

	private final ContactStore saved = new ContactStore("netlink");

	private boolean posting = false;

	public NetworkLink(ServerClient connection) {
		this.connection = connection;
		String platform = System.getProperty("microedition.platform");
		logKey = platform == null ? "" : platform;
	}

	/** Appends a line to the log the next start uploads (at most 4000 characters kept). */
	public static void log(String line) {
		synchronized (log) {
			log.append(line).append('\n');
			if (log.length() > 4000) {
				log.delete(0, log.length() - 4000);
			}
		}
	}

	private void add(String kind, String value) {
		synchronized (this.lines) {
			this.lines.addElement(kind + "\t" + value);
		}
	}

	/** An entry id shown (home ticker, splash title). */
	public final void addView(long id) {
		add("view", String.valueOf(id));
	}

	/** A ticker entry opened. */
	public final void addClick(long id) {
		add("click", String.valueOf(id));
	}

	/** A home grid entry opened. */
	public final void addItemClick(long id) {
		add("item", String.valueOf(id));
	}

	/** The banner with this url shown. */
	public final void addBannerView(String url) {
		add("show", url);
	}

	/** The banner with this url opened. */
	public final void addBannerClick(String url) {
		add("open", url);
	}

	/** The service with this url opened. */
	public final void addServiceClick(String url) {
		add("service", url);
	}

	/** Starts statistics for a new account: nothing queued or counted yet. */
	public final void reset() {
		synchronized (this.lines) {
			this.lines.removeAllElements();
		}
		this.friendTabViews = 0;
		this.homeViews = 0;
	}

	/** Posts what is queued, unless a post is under way. */
	public final void start() {
		send();
	}

	/** Posts what is queued and the counts, unless a post is under way. */
	public final void send() {
		StringBuffer body = new StringBuffer("uin\t").append(this.accountId).append('\n');
		synchronized (this.lines) {
			if (this.posting || this.connection == null || this.connection.getServerUrl().length() == 0) {
				return;
			}
			if (this.homeViews > 0) {
				add("home", String.valueOf(this.homeViews));
			}
			if (this.friendTabViews > 0) {
				add("friends", String.valueOf(this.friendTabViews));
			}
			if (this.lines.size() == 0) {
				return;
			}
			for (int i = 0; i < this.lines.size(); i++) {
				body.append(this.lines.elementAt(i)).append('\n');
			}
			this.lines.removeAllElements();
			this.homeViews = 0;
			this.friendTabViews = 0;
			this.posting = true;
		}
		byte[] data = Codec.toBytes(body.toString());
		HttpRequest req = new HttpRequest(this.connection.getServerUrl() + "stat", data, this, false);
		req.setMethod("POST");
		req.setHeader("Content-Type", "text/plain");
		req.setHeader("Content-Length", String.valueOf(data.length));
		if (this.connection.getConsole().enqueue(req) < 0) {
			this.posting = false;
		}
	}

	public final boolean onStep(HttpRequest req, HttpRequest resp, int step) {
		return true;
	}

	public final void onSuccess(HttpRequest req, HttpRequest resp) {
		this.posting = false;
	}

	public final void onError(HttpRequest req, HttpRequest resp) {
		this.posting = false;
	}

	/** Keeps the log and the settings for the next start. */
	public final void saveState(byte[] settings) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			synchronized (log) {
				out.writeUTF(log.toString());
				log.setLength(0);
			}
			byte[] s = settings == null ? new byte[0] : settings;
			out.writeInt(s.length);
			out.write(s);
			this.saved.put(1, bout.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean hasSavedState() {
		return this.saved.get(1) != null;
	}

	/** The log kept by saveState ("" when none). */
	public final String getSavedLog() {
		try {
			return new DataInputStream(new ByteArrayInputStream(this.saved.get(1))).readUTF();
		} catch (Exception e) {
			return "";
		}
	}

	/** The settings kept by saveState, or null. */
	public final byte[] getSavedSettings() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.saved.get(1)));
			in.readUTF();
			byte[] s = new byte[in.readInt()];
			in.readFully(s);
			return s;
		} catch (Exception e) {
			return null;
		}
	}

	public final void clearSavedState() {
		this.saved.put(1, null);
	}
}
