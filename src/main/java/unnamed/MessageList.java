package unnamed;

import java.util.Vector;

/**
 * A contact: the uin is the task's id, the face its iconId. Types:
 * 1 friend, 2 search result, 3 online search result, 4 looked-up user, 9 SMS contact (mode = the
 * SMS handle 100/101), 10 temporary-session stranger. Status 0 none, 10 online, 20 offline, 30 away,
 * 40 invisible; mode is the client kind of an IM user (0 PC, 1 mobile). The history holds the
 * messages (oldest first inside); the pending ones are those not yet shown (the task runs while
 * any are).
 */
public class MessageList extends ScheduledTask {
	/** The largest history kept per contact. */
	private static final int HISTORY_SIZE = 50;

	private String nickname = "";

	private String remark = "";

	private String signature = "";

	private String number = "";

	private String details = "";

	private short status = 0;

	private long flags = 0;

	private byte slot = 0;

	private long level = 0;

	private long version = 0;

	private final Vector pending = new Vector();

	private Event lastMessage = null;

	public MessageList(long id) {
		this(id, (short) 0, "", (short) 4);
	}

	public MessageList(long id, short face, String nickname) {
		this(id, face, nickname, (short) 2);
	}

	public MessageList(long id, short face, String nickname, short type) {
		this.id = id;
		this.iconId = face;
		this.nickname = nickname == null ? "" : nickname;
		this.type = type;
	}

	/** True when bit of flags is set. */
	public static boolean hasFlag(long flags, byte bit) {
		return ((flags >> bit) & 1L) != 0L;
	}

	/** The remark when set, else the nickname, else the uin. */
	public String getName() {
		if (this.remark.length() > 0) {
			return this.remark;
		}
		return this.nickname.length() > 0 ? this.nickname : String.valueOf(this.id);
	}

	public final String getNickname() {
		return this.nickname;
	}

	public final void setNickname(String value) {
		this.nickname = value == null ? "" : value;
	}

	public final String getRemark() {
		return this.remark;
	}

	public final void setRemark(String value) {
		this.remark = value == null ? "" : value;
	}

	public final String getSignature() {
		return this.signature;
	}

	public final void setSignature(String value) {
		this.signature = value == null ? "" : value;
	}

	public final String getNumber() {
		return this.number;
	}

	public final void setNumber(String value) {
		this.number = value == null ? "" : value;
	}

	/** The profile text (UserProfile form) from the last full info reply. */
	public final String getDetails() {
		return this.details;
	}

	public final void setDetails(String value) {
		this.details = value == null ? "" : value;
	}

	public final short getStatus() {
		return this.status;
	}

	public final void setStatus(short value) {
		this.status = value;
	}

	/** Online means any status but none (0) and offline (20). */
	public final boolean isOnline() {
		return this.status != 0 && this.status != 20;
	}

	/** A mobile client (mode 1) of an IM user; SMS contacts keep their handle in mode instead. */
	public final boolean isMobile() {
		return this.type != 9 && this.mode == 1;
	}

	public final boolean isStranger() {
		return this.type == 10;
	}

	public final long getFlags() {
		return this.flags;
	}

	public final void setFlags(long value) {
		this.flags = value;
	}

	/** The flags as tested bit by bit with hasFlag. */
	public final long getFlagBits() {
		return this.flags;
	}

	/** Capability bits of the friend's client (1 voice, 2 video capture), in flags bits 16 up. */
	public final boolean hasCapability(long bits) {
		return ((this.flags >> 16) & bits) == bits;
	}

	/** 1 when the friend's space has news. */
	public final long getLevel() {
		return this.level;
	}

	public final void setLevel(long value) {
		this.level = value;
	}

	/** Hidden contacts show no level icon: strangers and SMS contacts. */
	public final boolean isHidden() {
		return this.type == 9 || this.type == 10;
	}

	/** The friend group (slot 0..15). */
	public final byte getSlot() {
		return this.slot;
	}

	public final int getGroupId() {
		return this.slot;
	}

	public final void setSlot(byte value) {
		this.slot = value;
	}

	public final long getVersion() {
		return this.version;
	}

	public final void setId(long value) {
		this.id = value;
	}

	/** Number of messages not yet shown. */
	public final int getCount() {
		return this.pending.size();
	}

	/** A copy of the history, newest first, for the chat screen: the messages count as shown. */
	public final synchronized Vector getHistory() {
		markRead();
		return loadMessages();
	}

	/** A copy of the history, newest first. */
	public final synchronized Vector loadMessages() {
		Vector v = new Vector();
		for (int i = this.entries.size() - 1; i >= 0; i--) {
			v.addElement(this.entries.elementAt(i));
		}
		return v;
	}

	/** The messages not yet shown, oldest first; they count as shown from now on. */
	public final synchronized Vector getPendingMessages() {
		Vector v = new Vector();
		for (int i = 0; i < this.pending.size(); i++) {
			v.addElement(this.pending.elementAt(i));
		}
		this.pending.removeAllElements();
		stop();
		return v;
	}

	/** The last message received from this contact, or null. */
	public final Event getLastMessage() {
		return this.lastMessage;
	}

	/** Adds a message to the history; an unread one also goes to the pending list. */
	public final synchronized void addMessage(Event event, boolean unread) {
		this.entries.addElement(event);
		if (this.entries.size() > HISTORY_SIZE) {
			this.entries.removeElementAt(0);
		}
		if (event.getSenderId() == this.id) {
			this.lastMessage = event;
		}
		if (unread) {
			this.pending.addElement(event);
			start();
		}
	}

	/** Drops the pending messages. */
	public final synchronized void markRead() {
		this.pending.removeAllElements();
		stop();
	}

	/** Drops every message. */
	public final synchronized void release() {
		this.entries.removeAllElements();
		this.lastMessage = null;
		markRead();
	}
}
