package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The messaging protocol client and the server's URL tables.
 * <p>
 * Instance side: the protocol engine (AccountStore.client). Requests become
 * frames (the command a short at bytes 5-6, see flush and readFrames) queued here; a 500 ms timer posts them to the descriptor's
 * Gateway-Url through the HttpCommunicator, polls while a session runs, hands every reply to the
 * Callback of its request and every pushed packet to AccountStore, all on the timer's thread, and
 * reports a request without a reply after 30 s to its Callback's onCode.
 * <p>
 * Static side: the tables read from GET Server-Url + "tables" (parseTables): URL table U, links
 * L, notices N, search pages Q and the numbered entry sets E, with the URL builders the screens
 * call.
 */
public final class ServerClient implements ActionHost {
	/** HttpRequest types of this class: gateway post, tables, a table image, a statistics post. */
	private static final short TYPE_GATEWAY = 101, TYPE_TABLES = 102, TYPE_IMAGE = 103, TYPE_STAT = 104;

	/** A request without a reply for this long (ms) fails. */
	private static final long REPLY_TIMEOUT = 30000L;

	private static final Hashtable urls = new Hashtable();

	private static final Hashtable links = new Hashtable();

	private static final Hashtable notices = new Hashtable();

	private static final Hashtable searches = new Hashtable();

	/** Integer set -> Vector of Entry. */
	private static final Hashtable sets = new Hashtable();

	/** HttpRequest -> Entry whose image it fetches. */
	private static final Hashtable imageRequests = new Hashtable();

	private static ServerClient instance;

	/** The tables were read (or could not be). */
	private static boolean tablesRead;

	private final HttpCommunicator console;

	private final GameContext app;

	private final String gatewayUrl;

	private final String serverUrl;

	private final Vector outbox = new Vector();

	/** Integer seq -> Frame waiting for its reply. */
	private final Hashtable waiting = new Hashtable();

	/** Integer seq -> Long time the frame was posted. */
	private final Hashtable sentAt = new Hashtable();

	/** Pairs of Packet and Callback (null = push) taken by the timer. */
	private final Vector inbox = new Vector();

	private Timer timer;

	private short seq = 0;

	private int session = 0;

	private boolean polling = false;

	private boolean posting = false;

	private long lastPost = 0;

	private int failures = 0;

	/** One row of a numbered table set. */
	private static final class Entry {
		final String[] fields;

		Image image;

		boolean viewed;

		Entry(String[] fields) {
			this.fields = fields;
		}

		String field(int i) {
			return i < this.fields.length ? this.fields[i] : "";
		}
	}

	/** A frame body being written. */
	static final class Body {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		final DataOutputStream out = new DataOutputStream(this.bytes);

		final byte[] toByteArray() {
			return this.bytes.toByteArray();
		}
	}

	public ServerClient(HttpCommunicator console, GameContext app) {
		this.console = console;
		this.app = app;
		this.gatewayUrl = property(app, "Gateway-Url");
		this.serverUrl = property(app, "Server-Url");
		instance = this;
		loadTables();
		awaitTables();
	}

	private static String property(GameContext app, String name) {
		String value = app.display.getMidlet().getAppProperty(name);
		return value == null ? "" : value.trim();
	}

	/** Starts the engine's timer. */
	public final void start() {
		if (this.timer == null) {
			this.timer = new Timer();
			this.timer.schedule(new TimerTask() {
				public void run() {
					tick();
				}
			}, 500L, 500L);
		}
	}

	/**
	 * Waits (at most 5 s) for the tables: the home screen built next reads them, and StartupTask
	 * uploads the saved log to the table's URL 37.
	 */
	private void awaitTables() {
		synchronized (urls) {
			long end = System.currentTimeMillis() + 5000L;
			while (!tablesRead && this.serverUrl.length() > 0 && System.currentTimeMillis() < end) {
				try {
					urls.wait(100L);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/** The base of the server's tables (descriptor attribute Server-Url). */
	final String getServerUrl() {
		return this.serverUrl;
	}

	final HttpCommunicator getConsole() {
		return this.console;
	}

	final GameContext getApp() {
		return this.app;
	}

	// ---------------------------------------------------------------------------------------
	// engine

	/** Sets the session id frames carry; a non-zero session also starts polling. */
	final synchronized void setSession(int id) {
		this.session = id;
		this.polling = id != 0;
		this.failures = 0;
	}

	final synchronized int getSession() {
		return this.session;
	}

	/** Drops every queued and waiting request without reporting them. */
	final synchronized void clear() {
		this.outbox.removeAllElements();
		this.waiting.clear();
		this.sentAt.clear();
	}

	/** Queues a request frame with the given command and body; cb gets its reply. */
	final synchronized void send(short command, Body body, Callback cb) {
		byte[] b = body == null ? new byte[0] : body.toByteArray();
		if (++this.seq <= 0) {
			this.seq = 1;
		}
		byte[] d = new byte[16 + b.length];
		d[0] = 0x51;
		putInt(d, 1, d.length);
		Base64.putShort(d, 5, command);
		Base64.putShort(d, 7, this.seq);
		putInt(d, 9, this.session);
		System.arraycopy(b, 0, d, 16, b.length);
		// The frame's type holds the request number its reply echoes.
		this.outbox.addElement(new Frame(this.seq, d, cb));
	}

	private static void putInt(byte[] b, int off, int v) {
		Base64.putLong(b, off, v);
	}

	private void tick() {
		try {
			Vector todo;
			synchronized (this) {
				todo = new Vector();
				for (int i = 0; i < this.inbox.size(); i++) {
					todo.addElement(this.inbox.elementAt(i));
				}
				this.inbox.removeAllElements();
			}
			for (int i = 0; i + 1 < todo.size(); i += 2) {
				Packet p = (Packet) todo.elementAt(i);
				Callback cb = (Callback) todo.elementAt(i + 1);
				try {
					if (cb != null) {
						cb.onMessage(p);
					} else {
						AccountStore.onPush(p);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			AccountStore.tick();
			expire();
			flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reports the requests that waited too long. */
	private void expire() {
		Vector late = new Vector();
		long now = System.currentTimeMillis();
		synchronized (this) {
			java.util.Enumeration keys = this.sentAt.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				if (now - ((Long) this.sentAt.get(key)).longValue() > REPLY_TIMEOUT) {
					late.addElement(this.waiting.remove(key));
					this.sentAt.remove(key);
				}
			}
		}
		fail(late);
	}

	private static void fail(Vector frames) {
		for (int i = 0; i < frames.size(); i++) {
			Frame f = (Frame) frames.elementAt(i);
			if (f != null && f.listener != null) {
				NetworkLink.log("timeout " + f.getCmd());
				try {
					f.listener.onCode(f.getCmd());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Posts the queued frames, or a poll when a session runs and nothing was sent lately. */
	private void flush() {
		byte[] body;
		synchronized (this) {
			if (this.posting || this.gatewayUrl.length() == 0) {
				return;
			}
			long now = System.currentTimeMillis();
			long interval = AccountStore.isSaveTraffic() ? 5000L : 2000L;
			if (this.outbox.size() == 0) {
				if (!this.polling || now - this.lastPost < interval) {
					return;
				}
				send((short) 3, null, null);
			}
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			for (int i = 0; i < this.outbox.size(); i++) {
				Frame f = (Frame) this.outbox.elementAt(i);
				Integer key = new Integer(f.type);
				bout.write(f.data, 0, f.data.length);
				// Only a request with a Callback waits for its reply (a poll has none).
				if (f.listener != null) {
					this.waiting.put(key, f);
					this.sentAt.put(key, new Long(now));
				}
			}
			this.outbox.removeAllElements();
			body = bout.toByteArray();
			this.posting = true;
			this.lastPost = now;
		}
		HttpRequest req = new HttpRequest(this.gatewayUrl, body, this, false);
		req.setMethod("POST");
		req.setPriority(5);
		req.setType(TYPE_GATEWAY);
		req.setHeader("Content-Type", "application/octet-stream");
		req.setHeader("Content-Length", String.valueOf(body.length));
		if (this.console.enqueue(req) < 0) {
			onGatewayError(body);
		}
	}

	public final boolean onStep(HttpRequest req, HttpRequest resp, int step) {
		return true;
	}

	public final void onSuccess(HttpRequest req, HttpRequest resp) {
		switch (req.getType()) {
			case TYPE_GATEWAY :
				readFrames(resp.getBody());
				synchronized (this) {
					this.posting = false;
					this.failures = 0;
				}
				break;
			case TYPE_TABLES :
				parseTables(resp.getBody());
				tablesDone();
				break;
			case TYPE_IMAGE :
				Entry e = (Entry) imageRequests.remove(req);
				byte[] d = resp.getBody();
				if (e != null && d != null && d.length > 0) {
					try {
						e.image = Image.createImage(d, 0, d.length);
					} catch (Exception ex) {
						// not an image: the entry keeps none
					}
				}
				break;
			default :
				break;
		}
	}

	public final void onError(HttpRequest req, HttpRequest resp) {
		if (req.getType() == TYPE_GATEWAY) {
			onGatewayError(req.getBody());
		} else if (req.getType() == TYPE_IMAGE) {
			imageRequests.remove(req);
		} else if (req.getType() == TYPE_TABLES) {
			tablesDone();
		}
	}

	private static void tablesDone() {
		synchronized (urls) {
			tablesRead = true;
			urls.notifyAll();
		}
	}

	/** Fails the frames of a post that got no answer; three failures in a row end the session. */
	private void onGatewayError(byte[] body) {
		Vector lost = new Vector();
		boolean down;
		synchronized (this) {
			int off = 0;
			while (body != null && off + 16 <= body.length) {
				Integer key = new Integer(Base64.readShort(body, off + 7));
				Object f = this.waiting.remove(key);
				this.sentAt.remove(key);
				if (f != null) {
					lost.addElement(f);
				}
				off += Math.max(16, Base64.readInt(body, off + 1));
			}
			this.posting = false;
			down = this.polling && ++this.failures >= 3;
		}
		fail(lost);
		if (down) {
			AccountStore.onLinkDown();
		}
	}

	/** Decodes the frames of a gateway reply into the inbox. */
	private void readFrames(byte[] data) {
		int off = 0;
		while (data != null && off + 16 <= data.length) {
			int len = Base64.readInt(data, off + 1);
			if (data[off] != 0x51 || len < 16 || off + len > data.length) {
				break;
			}
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, off, len));
				in.skipBytes(5);
				short command = in.readShort();
				short number = in.readShort();
				in.readInt();
				byte status = in.readByte();
				short error = in.readShort();
				Packet p = decode(command, status, len - 16, in);
				if (status != 0) {
					// Kept in the log the next start uploads.
					NetworkLink.log("error " + command + " " + error);
				}
				p.command = command;
				p.status = status;
				p.state = status;
				p.error = error;
				p.errorCode = error;
				synchronized (this) {
					Callback cb = null;
					if (number != 0) {
						Integer key = new Integer(number);
						Frame f = (Frame) this.waiting.remove(key);
						this.sentAt.remove(key);
						cb = f == null ? null : f.listener;
					}
					this.inbox.addElement(p);
					this.inbox.addElement(cb);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			off += len;
		}
	}

	private static long[] readLongs(DataInputStream in) throws IOException {
		long[] a = new long[in.readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readLong();
		}
		return a;
	}

	private static short[] readShorts(DataInputStream in) throws IOException {
		short[] a = new short[in.readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readShort();
		}
		return a;
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] a = new byte[in.readInt()];
		in.readFully(a);
		return a;
	}

	/** The packet class of a command; an error reply (status 1) has no body to read. */
	private static Packet decode(short command, byte status, int size, DataInputStream in) throws IOException {
		boolean read = status == 0;
		switch (command) {
			case 90 : {
				SessionMessage m = new SessionMessage();
				if (read) {
					m.action = in.readByte();
					m.uin = m.targetId = in.readLong();
					m.status = in.readShort();
					m.mode = in.readShort();
					m.details = in.readUTF();
				}
				return m;
			}
			case 106 : {
				ListMessage m = new ListMessage();
				if (read) {
					m.action = in.readByte();
					m.result = in.readByte();
					int n = in.readInt();
					m.ids = new long[n];
					m.stamps = new long[n];
					m.names = new String[n];
					m.statuses = new short[n];
					m.modes = new short[n];
					for (int i = 0; i < n; i++) {
						m.ids[i] = in.readLong();
						m.stamps[i] = in.readLong();
						m.names[i] = in.readUTF();
						m.statuses[i] = in.readShort();
						m.modes[i] = in.readShort();
					}
				}
				return m;
			}
			case 107 : {
				UpdateMessage m = new UpdateMessage();
				if (read) {
					m.action = in.readByte();
					m.ids = readLongs(in);
					m.statuses = readShorts(in);
				}
				return m;
			}
			case 92 : {
				StatusMessage m = new StatusMessage();
				if (read) {
					m.result = in.readByte();
				}
				return m;
			}
			case 91 :
			case 111 :
			case 120 : {
				IdsMessage m = command == 91 ? new IdsMessage()
						: command == 111 ? (IdsMessage) new ListUpdateMessage() : new ListReplyMessage();
				if (read) {
					int n = in.readInt();
					m.uins = new long[n];
					m.faces = new short[n];
					m.nicknames = new String[n];
					for (int i = 0; i < n; i++) {
						m.uins[i] = in.readLong();
						m.faces[i] = in.readShort();
						m.nicknames[i] = in.readUTF();
					}
				}
				return m;
			}
			case 114 : {
				AckMessage m = new AckMessage();
				if (read) {
					m.action = in.readByte();
					m.flags = in.readLong();
				}
				return m;
			}
			case 131 : {
				IdListMessage m = new IdListMessage();
				if (read) {
					m.ids = readLongs(in);
				}
				return m;
			}
			case 130 : {
				Response m = new Response();
				if (read) {
					m.result = in.readByte();
					int n = in.readInt();
					m.count = n;
					m.imageIds = new long[n];
					m.uins = new long[n];
					m.imageTypes = new byte[n];
					for (int i = 0; i < n; i++) {
						m.imageIds[i] = in.readLong();
						m.uins[i] = in.readLong();
						m.imageTypes[i] = in.readByte();
					}
					m.primaryServer = in.readInt();
					m.backupServer = in.readInt();
					m.signature = in.readUTF();
				}
				return m;
			}
			case 108 : {
				SettingsRecord m = new SettingsRecord();
				if (read) {
					m.header = readBytes(in);
					String[] names = new String[in.readInt()];
					for (int i = 0; i < names.length; i++) {
						names[i] = in.readUTF();
					}
					m.names = names;
				}
				return m;
			}
			default : {
				// Every other command keeps its body for AccountStore to read.
				BinaryPayload m = new BinaryPayload();
				m.payload = new byte[read ? size : 0];
				in.readFully(m.payload);
				m.size = m.payload.length;
				return m;
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// requests

	private static void writeLongs(DataOutputStream out, long[] a) throws IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeLong(a[i]);
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] a) throws IOException {
		out.writeInt(a.length);
		out.write(a);
	}

	/** 114: the account check. */
	public final void sendAccountCheck(long[] ids, long[] stamps, Callback cb) {
		try {
			Body b = new Body();
			writeLongs(b.out, ids);
			writeLongs(b.out, stamps);
			send((short) 114, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 131: the version request. */
	public final void requestVersion(byte kind, short sub, long time, Callback cb) {
		try {
			Body b = new Body();
			b.out.writeByte(kind);
			b.out.writeShort(sub);
			b.out.writeLong(time);
			send((short) 131, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 106 action 3: nicknames and statuses of ids. */
	public final void requestNicknames(long[] ids, Callback cb) {
		try {
			Body b = new Body();
			b.out.writeByte(3);
			writeLongs(b.out, ids);
			send((short) 106, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A bare command with no body. */
	public final void sendCode(short command, Callback cb) {
		send(command, null, cb);
	}

	/** 106 action 1: sets the own nickname. */
	public final void sendNickname(String nick, Callback cb) {
		try {
			Body b = new Body();
			b.out.writeByte(1);
			b.out.writeUTF(nick == null ? "" : nick);
			send((short) 106, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 90 with the own uin: the session check (kind 2 or 3). */
	public final void sendKeepAlive(long uin, short kind, Callback cb) {
		requestInfo(uin, kind, cb);
	}

	/** 130: the avatar information. */
	public final void requestAvatars(byte[] keys, long[] stamps, byte[] actions, Callback cb) {
		try {
			Body b = new Body();
			writeBytes(b.out, keys);
			writeLongs(b.out, stamps);
			writeBytes(b.out, actions);
			send((short) 130, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Queues a complete frame as it is (its request number is not tracked). */
	public final synchronized void sendRaw(byte[] frame, Callback cb) {
		if (frame != null && frame.length >= 16) {
			this.outbox.addElement(new Frame(Base64.readShort(frame, 7), frame, cb));
		}
	}

	/** 111: search by condition, online users only (bytes 10, age+1, gender+1, area+2). */
	public final void searchOnline(byte kind, byte age, byte gender, byte area, Callback cb) {
		try {
			Body body = new Body();
			body.out.writeByte(kind);
			body.out.writeByte(age);
			body.out.writeByte(gender);
			body.out.writeByte(area);
			send((short) 111, body, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 120: search by condition (gender, age, area). */
	public final void search(short gender, short age, short area, Callback cb) {
		try {
			Body body = new Body();
			body.out.writeShort(gender);
			body.out.writeShort(age);
			body.out.writeShort(area);
			send((short) 120, body, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 91: search by nickname. */
	public final void searchByNickname(String nickname, Callback cb) {
		try {
			Body b = new Body();
			b.out.writeUTF(nickname == null ? "" : nickname);
			send((short) 91, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 92: asks to add uin as a friend. */
	public final void addFriend(long uin, Callback cb) {
		try {
			Body b = new Body();
			b.out.writeLong(uin);
			send((short) 92, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 93: answers or makes a friend request (action 0 accept, 1 refuse, 2 ask with a reason). */
	public final void sendFriendRequest(long uin, short action, String text, Callback cb) {
		try {
			Body b = new Body();
			b.out.writeLong(uin);
			b.out.writeShort(action);
			b.out.writeUTF(text == null ? "" : text);
			send((short) 93, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 95: removes or blocks a friend. */
	final void removeFriend(long uin, boolean block, Callback cb) {
		try {
			Body b = new Body();
			b.out.writeLong(uin);
			b.out.writeByte(block ? 1 : 0);
			send((short) 95, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 90: information on a user (kind 1 full, 2 status only). */
	public final void requestInfo(long uin, short kind, Callback cb) {
		try {
			Body b = new Body();
			b.out.writeLong(uin);
			b.out.writeShort(kind);
			send((short) 90, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 107 action 1: follows a user's profile. */
	public final void subscribe(long uin, Callback cb) {
		try {
			Body b = new Body();
			b.out.writeByte(1);
			b.out.writeLong(uin);
			send((short) 107, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 107 action 3: the statuses of ids. */
	public final void requestUpdates(long[] ids, long[] versions, Callback cb) {
		try {
			Body b = new Body();
			b.out.writeByte(3);
			writeLongs(b.out, ids);
			writeLongs(b.out, versions);
			send((short) 107, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 109: the remark for a friend. */
	public final void sendRemark(byte kind, long uin, String text, Callback cb) {
		try {
			Body b = new Body();
			b.out.writeByte(kind);
			b.out.writeLong(uin);
			b.out.writeUTF(text == null ? "" : text);
			send((short) 109, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A command of the caller's choosing: an id, texts, then bytes. */
	public final void sendPayload(int command, byte[] data, long id, String[] texts, Callback cb) {
		try {
			Body b = new Body();
			b.out.writeLong(id);
			b.out.writeInt(texts == null ? 0 : texts.length);
			for (int i = 0; texts != null && i < texts.length; i++) {
				b.out.writeUTF(texts[i] == null ? "" : texts[i]);
			}
			writeBytes(b.out, data == null ? new byte[0] : data);
			send((short) command, b, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 108: the friend-group slot names (the app asks with 31, 2, 0). */
	public final void requestGroupNames(byte a, byte b, long c, Callback cb) {
		try {
			Body body = new Body();
			body.out.writeByte(a);
			body.out.writeByte(b);
			body.out.writeLong(c);
			send((short) 108, body, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------------------------
	// tables (static side)

	/** Fetches the tables again (after a login). */
	static void loadTables() {
		ServerClient r = instance;
		if (r != null && r.serverUrl.length() > 0) {
			HttpRequest req = new HttpRequest(r.serverUrl + "tables", null, r, false);
			req.setType(TYPE_TABLES);
			r.console.enqueue(req);
		}
	}

	private static Vector split(String s, char c) {
		Vector v = new Vector();
		int from = 0;
		int at;
		while ((at = s.indexOf(c, from)) >= 0) {
			v.addElement(s.substring(from, at));
			from = at + 1;
		}
		v.addElement(s.substring(from));
		return v;
	}

	private static void parseTables(byte[] data) {
		if (data == null) {
			return;
		}
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (Exception e) {
			text = new String(data);
		}
		Hashtable newSets = new Hashtable();
		Vector lines = split(text, '\n');
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			Vector f = split(line, '\t');
			if (f.size() < 3) {
				continue;
			}
			String[] a = new String[f.size() - 1];
			for (int k = 1; k < f.size(); k++) {
				a[k - 1] = (String) f.elementAt(k);
			}
			Integer key;
			try {
				key = new Integer(Integer.parseInt(a[0].trim()));
			} catch (NumberFormatException e) {
				continue;
			}
			String kind = (String) f.elementAt(0);
			if (kind.equals("U")) {
				urls.put(key, a[1]);
			} else if (kind.equals("L")) {
				links.put(key, a);
			} else if (kind.equals("N")) {
				notices.put(key, a);
			} else if (kind.equals("Q")) {
				searches.put(key, a[1]);
			} else if (kind.equals("E")) {
				Vector set = (Vector) newSets.get(key);
				if (set == null) {
					newSets.put(key, set = new Vector());
				}
				Entry e = new Entry(a);
				set.addElement(e);
				String image = e.field(5);
				if (image.length() > 0 && instance != null) {
					HttpRequest req = new HttpRequest(image, null, instance, false);
					req.setType(TYPE_IMAGE);
					imageRequests.put(req, e);
					instance.console.enqueue(req);
				}
			}
		}
		java.util.Enumeration keys = newSets.keys();
		while (keys.hasMoreElements()) {
			Object k = keys.nextElement();
			sets.put(k, newSets.get(k));
		}
	}

	private static Entry entry(int set, int i) {
		Vector v = (Vector) sets.get(new Integer(set));
		return v == null || i < 0 || i >= v.size() ? null : (Entry) v.elementAt(i);
	}

	private static String field(Hashtable table, int idx, int i) {
		String[] a = (String[]) table.get(new Integer(idx));
		return a == null || i >= a.length ? null : a[i];
	}

	/** Entry idx of the URL table, or null. */
	public static String getUrl(byte idx) {
		return (String) urls.get(new Integer(idx));
	}

	/** Entry idx of the URL table used as a text ("" when absent), e.g. 19 the SMS suffix. */
	public static String getSuffix(byte idx) {
		String s = getUrl(idx);
		return s == null ? "" : s;
	}

	/**
	 * The URL table entry idx with "&from=p" (when p >= 0) and extra appended; null when the table
	 * has no such entry.
	 */
	public static String buildUrl(byte idx, int p, String extra) {
		String url = getUrl(idx);
		return url == null ? null : wrapUrl(url, p, extra);
	}

	/** url with "&from=p" (when p >= 0) and extra appended. */
	public static String wrapUrl(String url, int p, String extra) {
		StringBuffer sb = new StringBuffer(url == null ? "" : url);
		if (p >= 0) {
			sb.append(sb.toString().indexOf('?') < 0 ? '?' : '&').append("from=").append(p);
		}
		if (extra != null) {
			sb.append(extra);
		}
		return sb.toString();
	}

	/** The title of link idx, or null. */
	public static String getLinkTitle(byte idx) {
		return field(links, idx, 1);
	}

	/** Opens link idx in the built-in browser, with "&uin=" appended when uin >= 0. */
	public static void openLink(byte idx, long uin) {
		String url = field(links, idx, 2);
		if (url != null && instance != null) {
			instance.app.openInBrowser(uin >= 0 ? url + "&uin=" + uin : url);
		}
	}

	/** Notice idx of the SMS screen: title, action label and text ("" when absent). */
	public static String getTitle(byte idx) {
		String s = field(notices, idx, 1);
		return s == null ? "" : s;
	}

	public static String getAction(byte idx) {
		String s = field(notices, idx, 2);
		return s == null ? "" : s;
	}

	public static String getNotice(byte idx) {
		String s = field(notices, idx, 3);
		return s == null ? "" : s;
	}

	/** The search page idx ("" when absent). */
	public static String getSearchUrl(byte idx) {
		String s = (String) searches.get(new Integer(idx));
		return s == null ? "" : s;
	}

	/** Number of entries of a set. */
	public static int getCount(int set) {
		Vector v = (Vector) sets.get(new Integer(set));
		return v == null ? 0 : v.size();
	}

	/** Number of entries to pick one from at random: never 0. */
	public static int getCountFor(int set) {
		return Math.max(1, getCount(set));
	}

	public static int getId(int set, int i) {
		Entry e = entry(set, i);
		try {
			return e == null ? 0 : Integer.parseInt(e.field(1).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	public static String getTitle(int set, int i) {
		Entry e = entry(set, i);
		return e == null ? "" : e.field(2);
	}

	public static String getSubtitle(int set, int i) {
		Entry e = entry(set, i);
		return e == null ? "" : e.field(3);
	}

	public static String getUrl(int set, int i) {
		Entry e = entry(set, i);
		return e == null ? "" : e.field(4);
	}

	/** The entry's image once fetched, else null. */
	public static Image getImage(int set, int i) {
		Entry e = entry(set, i);
		return e == null ? null : e.image;
	}

	public static String getText(int set, int i) {
		Entry e = entry(set, i);
		return e == null ? "" : e.field(6);
	}

	public static void markViewed(int set, int i) {
		Entry e = entry(set, i);
		if (e != null) {
			e.viewed = true;
		}
	}

	/** True when no entry of the set names an image. */
	public static boolean usesBuiltinIcons(int set) {
		for (int i = 0; i < getCount(set); i++) {
			if (entry(set, i).field(5).length() > 0) {
				return false;
			}
		}
		return true;
	}

	/** Opens the entry's page in the built-in browser and marks it viewed. */
	public static void openItem(int set, int i) {
		Entry e = entry(set, i);
		if (e != null && e.field(4).length() > 0 && instance != null) {
			e.viewed = true;
			instance.app.openInBrowser(e.field(4));
		}
	}
}
