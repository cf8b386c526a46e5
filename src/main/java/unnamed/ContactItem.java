package unnamed;

import java.util.Vector;

/**
 * A chat group: the group number is the task's id and groupId. Its
 * status is 1 when the user created it (such groups sort first); its type and icon follow the
 * status. Mode 0 means its messages are switched off (flags bit 0 holds that across restarts).
 */
public final class ContactItem extends ScheduledTask {
	/** The largest history kept per group. */
	private static final int HISTORY_SIZE = 50;

	public boolean marked = false;

	private long groupId;

	private byte status = 0;

	private String name = "";

	private short flags = 0;

	private long modified = 0;

	private int size = 0;

	private final Vector members = new Vector();

	public ContactItem(long id) {
		this.id = id;
		this.groupId = id;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String value) {
		this.name = value == null ? "" : value;
	}

	public final long getGroupId() {
		return this.groupId;
	}

	public final void setGroupId(long value) {
		this.groupId = value;
	}

	public final byte getStatus() {
		return this.status;
	}

	/** Also sets the type and the icon code (IconDrawer.drawTabIcon: -101 created, -102 member). */
	public final void setStatus(byte value) {
		this.status = value;
		this.type = value;
		this.iconId = (short) (value == 1 ? -101 : -102);
	}

	public final short getFlags() {
		return this.flags;
	}

	public final void setFlags(short value) {
		this.flags = value;
		this.mode = (value & 1) != 0 ? 0 : 1;
	}

	/** Switches the group's messages on (mode 1) or off (mode 0). */
	public final void setGroupMode(byte value) {
		setFlags((short) (value == 0 ? this.flags | 1 : this.flags & ~1));
	}

	public final long getModified() {
		return this.modified;
	}

	public final void setModified(long value) {
		this.modified = value;
	}

	/** Number of members. */
	public final int getSize() {
		return this.size;
	}

	public final void setSize(int value) {
		this.size = value;
	}

	/** The members as MessageList rows, filled by a members reply. */
	public final Vector getMembers() {
		return this.members;
	}

	/** A copy of the group's messages, newest first: they count as shown. */
	public final synchronized Vector getMessages() {
		stop();
		Vector v = new Vector();
		for (int i = this.entries.size() - 1; i >= 0; i--) {
			v.addElement(this.entries.elementAt(i));
		}
		return v;
	}

	/** 0 or 1: the group's icon cell in /im16.png (1 for a group the user created). */
	public final int getIconIndex() {
		return this.status == 1 ? 1 : 0;
	}

	public final synchronized void addMessage(Event event, boolean unread) {
		this.entries.addElement(event);
		if (this.entries.size() > HISTORY_SIZE) {
			this.entries.removeElementAt(0);
		}
		if (unread) {
			start();
		} else {
			stop();
		}
	}
}
