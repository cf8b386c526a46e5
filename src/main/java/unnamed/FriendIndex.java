package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An ordered list of contacts indexed by uin: AccountStore.contacts is the friend list (find looks
 * there), AccountStore.history the recent chats. Status changes refresh the contact tabs.
 */
public final class FriendIndex {
	private final Vector items = new Vector();

	private final Hashtable byId = new Hashtable();

	/** The friend with this uin, or null. */
	public static MessageList find(long id) {
		return AccountStore.contacts == null ? null : AccountStore.contacts.get(id);
	}

	public final synchronized MessageList get(long id) {
		return (MessageList) this.byId.get(new Long(id));
	}

	/** The contacts in order (the live Vector). */
	public final Vector getItems() {
		return this.items;
	}

	/** Adds the contact, or replaces the one with the same uin in its place. */
	public final synchronized void add(MessageList item) {
		MessageList old = get(item.getId());
		if (old != null) {
			this.items.setElementAt(item, this.items.indexOf(old));
		} else {
			this.items.addElement(item);
		}
		this.byId.put(new Long(item.getId()), item);
	}

	/** Moves the contact to the front, adding it when absent. */
	public final synchronized void addFirst(MessageList item) {
		remove(item);
		this.items.insertElementAt(item, 0);
		this.byId.put(new Long(item.getId()), item);
	}

	public final synchronized void remove(MessageList item) {
		MessageList old = get(item.getId());
		if (old != null) {
			this.items.removeElement(old);
			this.byId.remove(new Long(item.getId()));
		}
	}

	public final synchronized void clear() {
		this.items.removeAllElements();
		this.byId.clear();
	}

	/** Takes the contact out of its friend group: it falls back to the default group 0. */
	public final void removeGroup(MessageList item) {
		item.setSlot((byte) 0);
	}

	/** A friend added by an add-friend reply; the server's next friend list fills it in. */
	public final void addContact(long id) {
		if (get(id) == null) {
			add(new MessageList(id, (short) 0, "", (short) 1));
			AccountStore.refreshContacts();
		}
	}

	/** Applies a presence change; a mode below 0 keeps the old mode. */
	public final void updateStatus(long id, short status, short mode) {
		MessageList item = get(id);
		if (item != null) {
			item.setStatus(status);
			if (mode >= 0) {
				item.setMode(mode);
			}
			AccountStore.refreshContacts();
		}
	}

	/** Applies statuses and modes of a nicknames reply; true when any contact was known. */
	public final boolean updateStatuses(long[] ids, short[] statuses, short[] modes) {
		boolean found = false;
		for (int i = 0; i < ids.length && i < statuses.length && i < modes.length; i++) {
			MessageList item = get(ids[i]);
			if (item != null) {
				item.setStatus(statuses[i]);
				item.setMode(modes[i]);
				found = true;
			}
		}
		if (found) {
			AccountStore.refreshContacts();
		}
		return found;
	}

	/** Applies the statuses of an updates reply; true when any contact was known. */
	public final boolean applyUpdates(long[] ids, short[] statuses) {
		boolean found = false;
		for (int i = 0; i < ids.length && i < statuses.length; i++) {
			MessageList item = get(ids[i]);
			if (item != null) {
				item.setStatus(statuses[i]);
				found = true;
			}
		}
		if (found) {
			AccountStore.refreshContacts();
		}
		return found;
	}
}
