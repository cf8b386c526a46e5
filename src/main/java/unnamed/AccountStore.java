package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The account store: the account logged in and its session, the friends, chat
 * groups, notice queues and recent chats, the options, the three saved accounts and the
 * quick-reply lists, and the static calls the screens make. One instance is built by StartupTask
 * with the platform key; it is the Callback of the store's own protocol requests (login, lists,
 * messages, SMS, transfers: the frames of ServerClient) and gets the pushed packets. The friend
 * operations go through EventDispatcher, the session check and profile through MessageHandler,
 * the friend-group names through ItemCounter.
 * <p>
 * Persistence: ContactStore "im" keeps the saved accounts (records 1 to 3), the settings (4) and
 * the lists (10 + list number); ContactStore "im" + uin keeps an account's chat groups (1) and
 * friend groups (2).
 */
public final class AccountStore implements Callback {
	/** Login states. */
	private static final int OFFLINE = 0, LOGGING_IN = 1, ONLINE = 2;

	/** Steps of the login after the LOGIN reply. */
	private static final int STEP_NONE = 0, STEP_FRIENDS = 1, STEP_GROUPS = 2, STEP_SLOTS = 3;

	/** The protocol client. */
	public static ServerClient client;

	/** The screen callbacks (MenuScreen). */
	public static UiCallbacks ui;

	/** The store itself as the downloads' busy indicator (setBusy works before any login). */
	public static AccountStore busyState;

	/** The session callbacks (MenuScreen). */
	public static SessionListener session;

	/** The account logged in (or last used). */
	public static PersistentRecord account;

	/** The friends, and the recent chats. */
	public static FriendIndex contacts = new FriendIndex();

	public static FriendIndex history = new FriendIndex();

	/** The friend groups (slot names) of the account. */
	public static RecentItems folders;

	/** The own nickname as the contact list shows it. */
	public static String accountName = "";

	/** Unread mails shown on the home grid; this server has no mail. */
	public static int mailStatus = 0;

	private static AccountStore store;

	private static MessageHandler self;

	private static EventDispatcher dispatcher;

	private static ItemCounter counter;

	private static MenuScreen panel;

	private static ContactStore mainStore;

	private static ContactStore userStore;

	private static EntryStore groupStore;

	private static final PersistentRecord[] slots = new PersistentRecord[3];

	private static final Vector queues = new Vector();

	private static final Vector systemItems = new Vector();

	private static final Vector pendingFriends = new Vector();

	private static final Vector recentGroups = new Vector();

	private static final Vector targets = new Vector();

	private static final Hashtable strangers = new Hashtable();

	private static final Hashtable blocked = new Hashtable();

	/** Messages pushed while a login runs (kept ones follow the LOGIN reply): read once the lists are in. */
	private static final Vector held = new Vector();

	private static MessageQueue systemQueue;

	private static ContactItem shownGroup;

	private static int loginState = OFFLINE;

	private static int loginStep = STEP_NONE;

	private static int stepTicks = 0;

	private static boolean reconnecting = false;

	private static int reconnectTries = 0;

	private static long loginUin = 0;

	private static String loginPassword = "";

	private static short loginBits = 0;

	private static short status = 20;

	private static int screenWidth = 0;

	private static int screenHeight = 0;

	// settings
	private static final short[] options = new short[8];

	private static final String[] values = { "", "", "", "", "", "", "", "" };

	private static boolean showAvatar = true, showSignature = false, rememberPassword = true, showOffline = true,
			receiveImages = true, receiveGroups = true, autoReply = false, fullMode = true, saveTraffic = false,
			autoReload = true;

	private static byte viewMode = 0;

	private static byte[] tabConfig = new byte[0];

	/** The key encodes the stored passwords; load reads the saved accounts and settings. */
	public AccountStore(String key, boolean load, ServerClient protocol) {
		busyState = this;
		ContactStore.setKey(key);
		mainStore = new ContactStore("im");
		for (int i = 0; i < 3; i++) {
			slots[i] = new PersistentRecord(mainStore);
			if (load) {
				mainStore.load(i + 1, slots[i]);
			}
		}
		if (load) {
			restoreSettings(mainStore.get(4));
		}
		systemQueue = new MessageQueue(-1, UiStrings.getString(168), (short) 0);
		systemItems.addElement(systemQueue);
		self = new MessageHandler();
		dispatcher = new EventDispatcher();
		counter = new ItemCounter();
		client = protocol;
		openAccount(0);
		// Set last: the protocol thread starts ticking the store once it is set.
		store = this;
	}

	/** Joins the HTTP sender (for avatars) or the protocol client. */
	public static void register(HttpCommunicator console) {
		self.setSender(console);
	}

	public static void register(ServerClient protocol) {
		client = protocol;
	}

	/** The screen and session callbacks (MenuScreen). */
	public final void attach(UiCallbacks callbacks, SessionListener listener) {
		ui = callbacks;
		session = listener;
	}

	public static void bindPanel(MenuScreen menu) {
		panel = menu;
		screenWidth = menu.getViewWidth();
		screenHeight = menu.getViewHeight();
	}

	/** Shows or clears the busy notice (a download runs); nothing before the panel is attached. */
	public final void setBusy(boolean busy) {
		if (ui != null) {
			ui.setBusy(busy);
		}
	}

	/** The blob's bytes as hex: nothing is decoded. */
	public static String decrypt(byte[] blob, byte[] key) {
		return blob == null ? "" : Codec.toHex(blob);
	}

	public static long timestamp() {
		return System.currentTimeMillis();
	}

	/** A uin is 5 to 10 digits and fits 32 bits unsigned. */
	public static boolean isValidId(long id) {
		return id >= 10000L && id <= 4294967295L;
	}

	// ---------------------------------------------------------------------------------------
	// accounts and login

	/** Makes the account with this uin current (0: a blank one), with its stores. */
	private static void openAccount(long uin) {
		PersistentRecord rec = null;
		for (int i = 0; i < 3; i++) {
			if (uin != 0 && slots[i].getId() == uin) {
				rec = slots[i];
			}
		}
		if (rec == null) {
			rec = new PersistentRecord(mainStore);
			rec.setId(uin);
		}
		account = rec;
		userStore = new ContactStore("im" + uin);
		folders = new RecentItems(userStore);
		groupStore = new EntryStore(userStore);
		if (uin != 0) {
			userStore.load(2, folders);
			userStore.load(1, groupStore);
		}
	}

	/** Saves the current account in its slot (a new one replaces the least recently used). */
	public static void saveAccount() {
		if (account == null || account.getId() == 0) {
			return;
		}
		int at = -1;
		for (int i = 0; i < 3; i++) {
			if (slots[i] == account || slots[i].getId() == account.getId()) {
				at = i;
			}
		}
		if (at < 0) {
			if ((account.getOptionBits() & 0x200) == 0 && !isUnlocked()) {
				return;
			}
			at = 0;
			for (int i = 1; i < 3; i++) {
				if (slots[i].getId() == 0 || (slots[at].getId() != 0 && slots[i].getLastUsed() < slots[at].getLastUsed())) {
					at = i;
				}
			}
		}
		slots[at] = account;
		mainStore.save(at + 1, account);
	}

	/** True while a slot is free for a new account. */
	public static boolean isUnlocked() {
		for (int i = 0; i < 3; i++) {
			if (slots[i].getId() == 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasSlot(long id) {
		for (int i = 0; id != 0 && i < 3; i++) {
			if (slots[i].getId() == id) {
				return true;
			}
		}
		return false;
	}

	/** The saved accounts, most recently used first: uin, password, option bits, gender, avatar. */
	public static void loadSlots(long[] ids, String[] passwords, int[] bits, byte[] genders, byte[][] avatars) {
		PersistentRecord[] order = { slots[0], slots[1], slots[2] };
		for (int i = 0; i < 3; i++) {
			for (int k = i + 1; k < 3; k++) {
				if (order[k].getLastUsed() > order[i].getLastUsed()) {
					PersistentRecord t = order[i];
					order[i] = order[k];
					order[k] = t;
				}
			}
			ids[i] = order[i].getId();
			passwords[i] = order[i].getPassword();
			bits[i] = order[i].getOptionBits() & 0xFFFF;
			genders[i] = order[i].getGender();
			avatars[i] = order[i].getAvatar();
		}
	}

	/** Removes the saved account when the password is right. */
	public static boolean removeAccount(long id, String password) {
		for (int i = 0; i < 3; i++) {
			if (id != 0 && slots[i].getId() == id && slots[i].getPassword().equals(password)) {
				slots[i] = new PersistentRecord(mainStore);
				mainStore.put(i + 1, null);
				return true;
			}
		}
		return false;
	}

	/** The uin and password last logged in with (else of the last saved account), or null. */
	public final String[] getCredentials() {
		if (loginUin != 0) {
			return new String[] { String.valueOf(loginUin), loginPassword };
		}
		long[] ids = new long[3];
		String[] passwords = new String[3];
		loadSlots(ids, passwords, new int[3], new byte[3], new byte[3][]);
		return ids[0] == 0 ? null : new String[] { String.valueOf(ids[0]), passwords[0] };
	}

	/**
	 * Starts the login: -1 for an invalid uin, -2 for an empty password, -3 while a login runs
	 * already, 0 when the request went out. Progress and the result come through the UiCallbacks.
	 */
	public static int login(long uin, String password, short bits) {
		if (!isValidId(uin)) {
			return -1;
		}
		if (password == null || password.length() == 0) {
			return -2;
		}
		if (loginState == LOGGING_IN) {
			return -3;
		}
		if (loginState == ONLINE) {
			disconnect();
		}
		loginUin = uin;
		loginPassword = password;
		loginBits = bits;
		openAccount(uin);
		account.setOptionBits(bits);
		reconnecting = false;
		sendLogin();
		return 0;
	}

	private static void sendLogin() {
		held.removeAllElements();
		loginState = LOGGING_IN;
		loginStep = STEP_NONE;
		client.clear();
		client.setSession(0);
		if (!reconnecting) {
			ui.setState((short) 0);
		}
		try {
			ServerClient.Body b = new ServerClient.Body();
			b.out.writeLong(loginUin);
			b.out.writeUTF(loginPassword);
			// Option bit 0x2 logs in invisible.
			b.out.writeShort((loginBits & 2) != 0 ? 40 : 10);
			b.out.writeShort(loginBits);
			client.send((short) 1, b, store);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Stops a login in progress. */
	public static void cancelLogin() {
		if (loginState == LOGGING_IN) {
			loginState = OFFLINE;
			loginStep = STEP_NONE;
			reconnecting = false;
			client.clear();
			client.setSession(0);
		}
	}

	private void onLogin(DataInputStream in) throws IOException {
		byte result = in.readByte();
		int sid = in.readInt();
		if (loginState != LOGGING_IN) {
			return;
		}
		if (result != 0) {
			loginFailed(result == 1 || result == 2 ? 165 : 184);
			return;
		}
		String nickname = in.readUTF();
		short face = in.readShort();
		byte gender = in.readByte();
		long flags = in.readLong();
		account.getMessageList().setIconId(face);
		account.getMessageList().setFlags(flags);
		account.setSessionId(sid);
		account.setNickname(nickname, account.getStamp());
		account.setGender(gender);
		account.setLastUsed(System.currentTimeMillis());
		account.setPassword((loginBits & 4) != 0 || rememberPassword ? loginPassword : "");
		accountName = nickname;
		status = (short) ((loginBits & 2) != 0 ? 40 : 10);
		saveAccount();
		client.setSession(sid);
		if (!reconnecting) {
			ui.setState((short) 1);
		}
		ServerClient.loadTables();
		loginStep = STEP_FRIENDS;
		client.send((short) 5, null, this);
	}

	/** The login failed: back to the login tab with the text of string id. */
	private static void loginFailed(int id) {
		boolean wasReconnecting = reconnecting;
		loginState = OFFLINE;
		loginStep = STEP_NONE;
		reconnecting = false;
		client.clear();
		client.setSession(0);
		if (wasReconnecting) {
			ui.appendText(new StringBuffer(UiStrings.getString(id)), false);
		} else {
			ui.showMessage(UiStrings.getString(id), false);
		}
	}

	/** The lists are in: the contact tabs replace the login tab. */
	private static void loginDone() {
		loginStep = STEP_NONE;
		loginState = ONLINE;
		ui.pause();
		if (reconnecting) {
			reconnecting = false;
			ui.finish();
		} else {
			ui.setState((short) 7);
			session.showTabs();
		}
		session.setIcons(account.getGender(), account.getAvatar());
		// The profile starts the session check (MessageHandler.tick).
		self.getProfile();
		for (int i = 0; i < held.size(); i++) {
			store.onMessage((Packet) held.elementAt(i));
		}
		held.removeAllElements();
	}

	/** Three posts failed in a row: logs in again with the same account. */
	static void onLinkDown() {
		if (loginState == ONLINE) {
			reconnecting = true;
			reconnectTries = 0;
			sendLogin();
		}
	}

	/** Ends the session: LOGOUT goes out and the screens return to the login tab. */
	public static void disconnect() {
		if (loginState != OFFLINE) {
			client.send((short) 2, null, null);
		}
		loginState = OFFLINE;
		loginStep = STEP_NONE;
		reconnecting = false;
		status = 20;
		account.setSessionId(0);
		account.setSession(null);
		client.setSession(0);
		self.release();
		dispatcher.release();
		counter.reset();
		close0();
		clearSession();
		if (ui != null) {
			ui.reset();
		}
	}

	public static void logout() {
		disconnect();
	}

	/** Saves the settings and the state to replay at the next start, then leaves the session. */
	public final void saveState() {
		byte[] settings = saveSettings();
		mainStore.put(4, settings);
		client.getApp().networkLink.saveState(settings);
		disconnect();
	}

	/** Saves what is open (at the end of the program). */
	public final void close() {
		mainStore.put(4, saveSettings());
		close0();
	}

	private static void close0() {
		if (account != null && account.getId() != 0) {
			userStore.save(1, groupStore);
			folders.save();
		}
	}

	/** Drops what belongs to the session. */
	private static void clearSession() {
		contacts.clear();
		history.clear();
		strangers.clear();
		targets.removeAllElements();
		pendingFriends.removeAllElements();
		recentGroups.removeAllElements();
		systemQueue.clear();
		for (int i = 0; i < queues.size(); i++) {
			((MessageQueue) queues.elementAt(i)).clear();
		}
	}

	public static boolean isLoggedIn() {
		return loginState == ONLINE;
	}

	public static boolean isOffline() {
		return loginState != ONLINE;
	}

	public static boolean isReconnecting() {
		return reconnecting;
	}

	/** The store is built and no login runs. */
	public static boolean isReady() {
		return store != null && loginState != LOGGING_IN;
	}

	/** The portal pages need no messaging login. */
	public static boolean isLoginRequired() {
		return false;
	}

	/** This build has no account menu. */
	public static boolean hasAccountMenu() {
		return false;
	}

	public static long getUserId() {
		return account == null ? 0 : account.getId();
	}

	/** The own uin as text (SMS segments leave room for it). */
	public static String getAccountId() {
		return String.valueOf(getUserId());
	}

	public static String getSelfName() {
		return account == null ? "" : account.getMessageList().getNickname();
	}

	/** Sets the own nickname on the server (106 action 1); the reply stores it. */
	public static void setNickname(String nick) {
		self.sendNickRequest(nick);
	}

	/** The own status as others see it: 20 while offline. */
	public final short getOnlineStatus() {
		return loginState == ONLINE ? status : 20;
	}

	/** Changes the own status (10 online, 30 away, 40 invisible). */
	public static void setStatus(short value) {
		if (loginState != ONLINE) {
			return;
		}
		status = value;
		try {
			ServerClient.Body b = new ServerClient.Body();
			b.out.writeShort(value);
			client.send((short) 4, b, store);
		} catch (IOException e) {
			e.printStackTrace();
		}
		refreshContacts();
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/** Tips for wide screens (set 5) from 240 pixels on. */
	public static boolean isWide() {
		return client != null && client.getApp().display.getWidth() >= 240;
	}

	// ---------------------------------------------------------------------------------------
	// protocol

	/** Every 500 ms on the protocol thread. */
	static void tick() {
		if (store == null) {
			return;
		}
		self.tick();
		dispatcher.tick();
		counter.tick();
		// The login waits up to 15 s for the friend-group names.
		if (loginStep == STEP_SLOTS && (folders.updated || ++stepTicks > 30)) {
			loginDone();
		}
	}

	/** A pushed packet (no request of this client asked for it). */
	static void onPush(Packet p) {
		if (p.command == 90 || p.command == 106 || p.command == 107 || p.command == 133) {
			dispatcher.onMessage(p);
		} else if (store != null) {
			store.onMessage(p);
		}
	}

	public final void onMessage(Packet p) {
		if (p.status == 1) {
			ErrorReporter.reportError(p.command, p.error);
			if (p.command == 1) {
				loginFailed(p.error == 1 ? 165 : 184);
			} else if (p.error == 1 && loginState == ONLINE) {
				kicked();
			} else if (p.command == 13) {
				conversationScreen().onSendError(p.error);
			}
			return;
		}
		if (!(p instanceof BinaryPayload)) {
			return;
		}
		byte[] body = ((BinaryPayload) p).payload;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			switch (p.command) {
				case 1 :
					onLogin(in);
					break;
				case 2 :
					if (body.length > 0) {
						kicked();
					}
					break;
				case 5 :
					readFriends(in);
					if (loginStep == STEP_FRIENDS) {
						loginStep = STEP_GROUPS;
						if (!reconnecting) {
							ui.setState((short) 2);
						}
						client.send((short) 6, null, this);
					}
					break;
				case 6 :
					readGroups(in);
					if (loginStep == STEP_GROUPS) {
						loginStep = STEP_SLOTS;
						stepTicks = 0;
						folders.updated = false;
						if (!reconnecting) {
							ui.setState((short) 3);
						}
						// ItemCounter asks for the friend-group names until they come.
						counter.pause();
					}
					break;
				case 7 :
					readMembers(in);
					break;
				case 10 :
				case 12 :
					if (in.readByte() != 0) {
						ui.setBusy(true);
					}
					break;
				case 13 :
					conversationScreen().onSendError(in.readByte());
					break;
				case 11 :
					if (loginState == LOGGING_IN) {
						held.addElement(p);
					} else {
						readMessage(in);
					}
					break;
				case 30 :
					// The SMS screen shows the result (status 0 sent, 1 refused).
					client.getApp().chatPanel.onRemoteUpdate((byte) 30, 0L, (byte) 0, "", (byte) 0, (byte) 0, "", 0L,
							(byte) 0, in.readByte());
					break;
				case 40 :
					readTransfer(in);
					break;
				case 41 :
					readEvent(in);
					break;
				default :
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A request of the store got no reply. */
	public final void onCode(short command) {
		if (command == 1) {
			// A lost LOGIN of a reconnect is tried again, at most three times.
			if (reconnecting && ++reconnectTries < 3) {
				sendLogin();
			} else if (loginState == LOGGING_IN) {
				loginFailed(184);
			}
		} else if (command == 13) {
			conversationScreen().onSendError(8);
		} else if (loginStep != STEP_NONE && (command == 5 || command == 6)) {
			loginFailed(184);
		}
	}

	/** The server dropped the session (logged in elsewhere or expired). */
	private static void kicked() {
		loginState = OFFLINE;
		loginStep = STEP_NONE;
		reconnecting = false;
		client.clear();
		client.setSession(0);
		account.setSessionId(0);
		self.release();
		dispatcher.release();
		close0();
		clearSession();
		ui.appendText(new StringBuffer(UiStrings.getString(179)), false);
	}

	private static ConversationScreen conversationScreen() {
		return client.getApp().conversationScreen;
	}

	private static void readFriends(DataInputStream in) throws IOException {
		int n = in.readInt();
		Hashtable seen = new Hashtable();
		for (int i = 0; i < n; i++) {
			long uin = in.readLong();
			MessageList f = contacts.get(uin);
			if (f == null) {
				f = new MessageList(uin, (short) 0, "", (short) 1);
			}
			f.setNickname(in.readUTF());
			f.setRemark(in.readUTF());
			f.setSignature(in.readUTF());
			f.setIconId(in.readShort());
			f.setSlot(in.readByte());
			f.setStatus(in.readShort());
			f.setMode(in.readShort());
			f.setFlags(in.readLong());
			f.setNumber(in.readUTF());
			f.setType((short) 1);
			contacts.add(f);
			seen.put(new Long(uin), f);
		}
		Vector items = contacts.getItems();
		for (int i = items.size() - 1; i >= 0; i--) {
			MessageList f = (MessageList) items.elementAt(i);
			if (seen.get(new Long(f.getId())) == null) {
				contacts.remove(f);
			}
		}
		refreshContacts();
	}

	private static void readGroups(DataInputStream in) throws IOException {
		Vector groups = EntryStore.getEntries(groupStore);
		Vector list = new Vector();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			long id = in.readLong();
			ContactItem g = getGroup(id);
			if (g == null) {
				g = new ContactItem(id);
			}
			g.setStatus(in.readByte());
			g.setName(in.readUTF());
			in.readShort();
			g.setModified(in.readLong());
			g.setSize(in.readInt());
			list.addElement(g);
		}
		groups.removeAllElements();
		for (int i = 0; i < list.size(); i++) {
			groups.addElement(list.elementAt(i));
		}
		userStore.save(1, groupStore);
		ui.scrollUp();
	}

	private static void readMembers(DataInputStream in) throws IOException {
		long id = in.readLong();
		Vector rows = new Vector();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			MessageList m = new MessageList(in.readLong());
			m.setNickname(in.readUTF());
			m.setIconId(in.readShort());
			m.setStatus(in.readShort());
			MessageList friend = contacts.get(m.getId());
			m.setType(friend != null ? (short) 1 : (short) 2);
			rows.addElement(m);
		}
		ContactItem g = getGroup(id);
		if (g != null) {
			g.setSize(n);
			Vector members = g.getMembers();
			members.removeAllElements();
			for (int i = 0; i < n; i++) {
				members.addElement(rows.elementAt(i));
			}
		}
		if (g != null && g == shownGroup) {
			session.onListUpdated(0, rows);
		}
	}

	private static void readMessage(DataInputStream in) throws IOException {
		byte kind = in.readByte();
		long from = in.readLong();
		long groupId = in.readLong();
		long time = in.readLong();
		String name = in.readUTF();
		String text = in.readUTF();
		Event event = new Event(1, 0, from, name, time, text);
		if (kind == 1) {
			ContactItem g = getGroup(groupId);
			if (g == null || g.getMode() == 0) {
				return;
			}
			g.addMessage(event, true);
			recentGroups.removeElement(g);
			recentGroups.insertElementAt(g, 0);
			if (session.onConfirm(g, event)) {
				g.stop();
			} else {
				addTarget(g);
			}
			ui.refresh();
			return;
		}
		if (blocked.get(new Long(from)) != null) {
			return;
		}
		MessageList f = kind == 0 ? contacts.get(from) : null;
		boolean taken;
		if (f != null) {
			f.addMessage(event, true);
			history.addFirst(f);
			taken = ui.applyItem(f, event);
		} else {
			f = getStranger(from, name);
			f.addMessage(event, true);
			history.addFirst(f);
			taken = ui.canApplyItem(f, event);
			if (!taken) {
				ui.selectItem(f);
			}
		}
		if (taken) {
			f.markRead();
		} else {
			addTarget(f);
		}
		session.onStop();
	}

	/** The temporary-session contact for uin (made on first use). */
	private static MessageList getStranger(long uin, String name) {
		MessageList f = (MessageList) strangers.get(new Long(uin));
		if (f == null) {
			f = new MessageList(uin, (short) 0, name, (short) 10);
			strangers.put(new Long(uin), f);
		}
		return f;
	}

	private static void readEvent(DataInputStream in) throws IOException {
		byte type = in.readByte();
		long from = in.readLong();
		long time = in.readLong();
		String name = in.readUTF();
		String body = in.readUTF();
		byte service = in.readByte();
		MessageQueue queue;
		if (service > 0) {
			queue = getServiceQueue(service - 1);
			if (queue == null) {
				return;
			}
			queue.add(new Event(type, 1, from, name, time, body));
		} else {
			queue = systemQueue;
			queue.add(new Event(type, 1, from, name, time, body));
			if (type == 6) {
				MessageList asker = new MessageList(from, (short) 0, name, (short) 4);
				asker.setDetails(body);
				for (int i = pendingFriends.size() - 1; i >= 0; i--) {
					if (((MessageList) pendingFriends.elementAt(i)).getId() == from) {
						pendingFriends.removeElementAt(i);
					}
				}
				pendingFriends.addElement(asker);
				ui.showMenu();
			}
			ui.hideMenu();
		}
		addTarget(queue);
		ui.isKeyHeld(type);
	}

	/** Relays a transfer packet to the transfer manager. */
	static void readTransfer(DataInputStream in) throws IOException {
		byte op = in.readByte();
		long peer = in.readLong();
		int tid = in.readInt();
		byte kind = in.readByte();
		long size = in.readLong();
		String name = in.readUTF();
		int offset = in.readInt();
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		PanelMenu transfers = client.getApp().transferManager;
		if (transfers != null && blocked.get(new Long(peer)) == null) {
			transfers.onTransfer(op, peer, tid, kind, size, name, offset, data);
		}
	}

	/** Sends a transfer packet to peer (command 40, relayed by the server); false while offline. */
	public final boolean sendTransfer(final byte op, final long peer, final int tid, final byte kind, final long size,
			final String name, final int offset, final byte[] data) {
		if (loginState != ONLINE) {
			return false;
		}
		try {
			ServerClient.Body b = new ServerClient.Body();
			b.out.writeByte(op);
			b.out.writeLong(peer);
			b.out.writeInt(tid);
			b.out.writeByte(kind);
			b.out.writeLong(size);
			b.out.writeUTF(name == null ? "" : name);
			b.out.writeInt(offset);
			byte[] d = data == null ? new byte[0] : data;
			b.out.writeInt(d.length);
			b.out.write(d);
			// A relay the server refuses (peer offline) comes back as a cancel from the peer.
			client.send((short) 40, b, new Callback() {
				public void onMessage(Packet p) {
					byte[] r = p instanceof BinaryPayload ? ((BinaryPayload) p).payload : null;
					if (p.status == 1 || (r != null && r.length > 0 && r[0] != 0)) {
						onCode((short) 40);
					}
				}

				public void onCode(short command) {
					PanelMenu transfers = client.getApp().transferManager;
					if (transfers != null && op != 4) {
						transfers.onTransfer((byte) 4, peer, tid, kind, size, name, 8, null);
					}
				}
			});
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Rebuilds the contact tabs after a change of friends or statuses. */
	static void refreshContacts() {
		if (ui != null && loginState != OFFLINE) {
			ui.scrollDown();
		}
	}

	/** Shows the own avatar after it changed. */
	static void onAvatar() {
		if (session != null && account != null) {
			session.setIcons(account.getGender(), account.getAvatar());
			saveAccount();
		}
	}

	// ---------------------------------------------------------------------------------------
	// messages

	/**
	 * A file transfer record (type 2 event, text = the record's fields) added to a contact's
	 * history as unread; null when uin is neither a friend nor a temporary-session contact.
	 */
	public static Event addFileRecord(long uin, long senderId, String fileInfo) {
		MessageList f = contacts.get(uin);
		if (f == null) {
			f = (MessageList) strangers.get(new Long(uin));
		}
		if (f == null) {
			return null;
		}
		String name = senderId == getUserId() ? getSelfName() : f.getName();
		Event event = new Event(2, 0, senderId, name, System.currentTimeMillis(), fileInfo);
		f.addMessage(event, true);
		history.addFirst(f);
		return event;
	}

	/** Sends a text to a friend; it joins the friend's history at once. */
	public static void sendMessage(MessageList friend, String text) {
		sendText((short) 10, friend.getId(), text);
		friend.addMessage(new Event(1, 0, getUserId(), getSelfName(), System.currentTimeMillis(), text), false);
		history.addFirst(friend);
	}

	public static void sendGroupMessage(ContactItem group, String text) {
		sendText((short) 12, group.getId(), text);
		group.addMessage(new Event(1, 0, getUserId(), getSelfName(), System.currentTimeMillis(), text), false);
	}

	/** A temporary-session text; its result goes to the chat screen's onSendError (0, 8, other). */
	public static void sendTempMessage(MessageList friend, String text) {
		sendText((short) 13, friend.getId(), text);
		friend.addMessage(new Event(1, 0, getUserId(), getSelfName(), System.currentTimeMillis(), text), false);
		history.addFirst(friend);
	}

	private static void sendText(short command, long to, String text) {
		try {
			ServerClient.Body b = new ServerClient.Body();
			b.out.writeLong(to);
			b.out.writeUTF(text == null ? "" : text);
			client.send(command, b, store);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Has the server send an SMS (type 100 to the entry's mobile, 101 any number, 103 forward). */
	public final void sendSms(String number, MessageList entry, String text, int type) {
		try {
			ServerClient.Body b = new ServerClient.Body();
			b.out.writeUTF(number == null ? "" : number);
			b.out.writeLong(entry == null ? 0 : entry.getId());
			b.out.writeUTF(text == null ? "" : text);
			b.out.writeInt(type);
			client.send((short) 30, b, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The first contact, group or queue with unread messages, or null. */
	public static ScheduledTask getCurrentTarget() {
		synchronized (targets) {
			while (targets.size() > 0) {
				ScheduledTask t = (ScheduledTask) targets.elementAt(0);
				if (t.isRunning()) {
					return t;
				}
				targets.removeElementAt(0);
			}
		}
		return null;
	}

	private static void addTarget(ScheduledTask t) {
		synchronized (targets) {
			targets.removeElement(t);
			targets.addElement(t);
		}
	}

	/** Clears the history of the friend the history view shows, or every friend's. */
	public static void clearMessages() {
		Vector items = history.getItems();
		for (int i = 0; i < items.size(); i++) {
			((MessageList) items.elementAt(i)).release();
		}
	}

	public static void clearQueuedMessages() {
		systemQueue.clear();
		ui.hideMenu();
	}

	/** Opens the next target with unread messages. */
	public static void openMessages() {
		client.getApp().openCurrentTarget();
	}

	/** Moves the contact to the front of the recent chats. */
	public final void addRecent(MessageList friend) {
		if (friend != null) {
			history.addFirst(friend);
			session.onStop();
		}
	}

	/** Moves the group to the front of the recent groups. */
	public static void moveGroupToFront(ContactItem group) {
		recentGroups.removeElement(group);
		recentGroups.insertElementAt(group, 0);
		ui.refresh();
	}

	// ---------------------------------------------------------------------------------------
	// contacts

	public static Vector getFriends() {
		return contacts.getItems();
	}

	public static MessageList getFriend(long uin) {
		return contacts.get(uin);
	}

	/** The chat groups (the live Vector). */
	public static Vector getGroups() {
		return EntryStore.getEntries(groupStore);
	}

	public static ContactItem getGroup(long id) {
		Vector groups = getGroups();
		for (int i = 0; i < groups.size(); i++) {
			ContactItem g = (ContactItem) groups.elementAt(i);
			if (g.getId() == id) {
				return g;
			}
		}
		return null;
	}

	/** The friend groups in use besides the default one. */
	public static int[] getGroupIds() {
		return folders.getSlots();
	}

	public static String getGroupName(int slot) {
		return slot >= 0 && slot < 16 ? folders.getNames()[slot] : null;
	}

	/** The service queues, one per entry of the service table (set 10). */
	public static Vector getQueues() {
		int n = ServerClient.getCount(10);
		while (queues.size() < n) {
			int i = queues.size();
			queues.addElement(new MessageQueue(i, ServerClient.getTitle(10, i), (short) 0));
		}
		return queues;
	}

	private static MessageQueue getServiceQueue(int index) {
		Vector v = getQueues();
		return index >= 0 && index < v.size() ? (MessageQueue) v.elementAt(index) : null;
	}

	public static Vector getSystemItems() {
		return systemItems;
	}

	public static Vector getGroupItems() {
		return recentGroups;
	}

	public static Vector getRecentItems() {
		return history.getItems();
	}

	/** The users who asked to add this account, not answered yet. */
	public static Vector getPendingFriends() {
		return pendingFriends;
	}

	/** A contact made here, not on the friend list (e.g. an SMS contact of type 9). */
	public static MessageList createFriend(long id, String name, String number, short type, int handle) {
		MessageList f = new MessageList(id, (short) 0, name, type);
		f.setNumber(number);
		f.setMode(handle);
		return f;
	}

	/** True when the uin is blocked. */
	public static boolean isMuted(long uin) {
		return blocked.get(new Long(uin)) != null;
	}

	/** Removes a friend (0 = done). */
	public static short removeFriend(MessageList friend) {
		short r = dispatcher.removeItem(friend);
		refreshContacts();
		return r;
	}

	/** Blocks a friend: removed, and nothing more from that uin. */
	public static void blockFriend(MessageList friend) {
		blocked.put(new Long(friend.getId()), friend);
		client.removeFriend(friend.getId(), true, store);
		contacts.remove(friend);
		history.remove(friend);
		refreshContacts();
	}

	/** Asks to add uin: 0 sent, 2 another lookup runs, 3 already a friend, 4 self. */
	public static short addFriend(long uin) {
		return dispatcher.addFriend(uin);
	}

	/** Looks a user up; the returned Vector's one row fills in when the answer comes. */
	public static Vector lookUpUser(long uin) {
		return dispatcher.loadItems(uin);
	}

	/** Asks uin to accept this account, with a reason. */
	public static void askToAdd(long uin, String reason) {
		dispatcher.askToAdd(uin, reason);
	}

	/** Accepts the request of uin. */
	public static void acceptFriend(long uin) {
		dispatcher.acceptFriend(uin);
		dropPending(uin);
	}

	/** Refuses the request of uin with a reason. */
	public static void refuseFriend(long uin, String reason) {
		dispatcher.refuseFriend(uin, reason);
		dropPending(uin);
	}

	private static void dropPending(long uin) {
		for (int i = pendingFriends.size() - 1; i >= 0; i--) {
			if (((MessageList) pendingFriends.elementAt(i)).getId() == uin) {
				pendingFriends.removeElementAt(i);
			}
		}
		ui.showMenu();
	}

	/** Searches by condition (gender, age, area); online only when flag is set. */
	public static void searchUsers(short gender, short age, short area, boolean flag) {
		dispatcher.search(gender, age, area, flag);
	}

	public static void searchByNickname(String name) {
		dispatcher.searchByNickname(name);
	}

	/** Switches a group's messages on (1) or off (0). */
	public static void setGroupMode(ContactItem group, byte mode) {
		group.setGroupMode(mode);
		userStore.save(1, groupStore);
		ui.scrollUp();
	}

	/** Asks for the members of a group; they arrive through SessionListener.onListUpdated. */
	public static void requestMembers(ContactItem group) {
		shownGroup = group;
		try {
			ServerClient.Body b = new ServerClient.Body();
			b.out.writeLong(group.getId());
			client.send((short) 7, b, store);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Forgets the group whose members are shown. */
	public static void forgetMembers() {
		shownGroup = null;
	}

	// ---------------------------------------------------------------------------------------
	// options and settings

	public static short getOption(int i) {
		return i >= 0 && i < options.length ? options[i] : 0;
	}

	public static void setOption(int i, short value) {
		if (i >= 0 && i < options.length) {
			options[i] = value;
		}
	}

	/** Stores the login option bits of the current account. */
	public static void saveOptions(short bits) {
		loginBits = bits;
		if (account != null) {
			account.setOptionBits(bits);
			saveAccount();
		}
		mainStore.put(4, saveSettings());
	}

	/** Value i (6 = the away message). */
	public static String getValue(int i) {
		return i >= 0 && i < values.length ? values[i] : "";
	}

	/** True while the view is not compact: the menu then offers to turn it on (view mode 1). */
	public static boolean isCompactView() {
		return viewMode == 0;
	}

	public static void setViewMode(byte mode) {
		viewMode = mode;
	}

	/** True in full mode: the menu then offers the lite settings. */
	public static boolean isLiteMode() {
		return fullMode;
	}

	public static void setFullMode(boolean value) {
		fullMode = value;
	}

	public static boolean isSaveTraffic() {
		return saveTraffic;
	}

	/** Save-traffic mode polls less often. */
	public static void applyMode(boolean value) {
		saveTraffic = value;
	}

	public static void setShowAvatar(boolean value) {
		showAvatar = value;
	}

	public static void setShowSignature(boolean value) {
		showSignature = value;
	}

	public final void setRememberPassword(boolean value) {
		rememberPassword = value;
	}

	public static void setShowOffline(boolean value) {
		showOffline = value;
	}

	public static void setReceiveImages(boolean value) {
		receiveImages = value;
	}

	public static void setReceiveGroups(boolean value) {
		receiveGroups = value;
	}

	public static void setAutoReply(boolean value) {
		autoReply = value;
	}

	public static void setAutoReload(boolean value) {
		autoReload = value;
	}

	public static void setTabConfig(byte[] config) {
		tabConfig = config == null ? new byte[0] : config;
	}

	private static byte[] saveSettings() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			for (int i = 0; i < options.length; i++) {
				out.writeShort(options[i]);
			}
			for (int i = 0; i < values.length; i++) {
				out.writeUTF(values[i]);
			}
			boolean[] flags = { showAvatar, showSignature, rememberPassword, showOffline, receiveImages, receiveGroups,
					autoReply, fullMode, saveTraffic, autoReload };
			for (int i = 0; i < flags.length; i++) {
				out.writeBoolean(flags[i]);
			}
			out.writeByte(viewMode);
			out.writeInt(tabConfig.length);
			out.write(tabConfig);
			return bout.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** Applies settings saved by saveState (nothing for null or unreadable bytes). */
	public static void restoreSettings(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < options.length; i++) {
				options[i] = in.readShort();
			}
			for (int i = 0; i < values.length; i++) {
				values[i] = in.readUTF();
			}
			showAvatar = in.readBoolean();
			showSignature = in.readBoolean();
			rememberPassword = in.readBoolean();
			showOffline = in.readBoolean();
			receiveImages = in.readBoolean();
			receiveGroups = in.readBoolean();
			autoReply = in.readBoolean();
			fullMode = in.readBoolean();
			saveTraffic = in.readBoolean();
			autoReload = in.readBoolean();
			viewMode = in.readByte();
			tabConfig = new byte[in.readInt()];
			in.readFully(tabConfig);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------------------------
	// quick-reply and other lists

	/** List n (7 = the quick replies) as a Vector of Strings. */
	public static Vector loadList(int n) {
		Vector v = new Vector();
		byte[] data = mainStore.get(10 + n);
		if (data != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					v.addElement(in.readUTF());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return v;
	}

	public static void saveList(int n, Vector list) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			out.writeInt(list.size());
			for (int i = 0; i < list.size(); i++) {
				out.writeUTF(String.valueOf(list.elementAt(i)));
			}
			mainStore.put(10 + n, bout.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
