package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A notice queue: the system queue (index -1) holds the system notices, a
 * service queue the notices of entry index of the server's service table (set 10). Events wait in
 * the pending list until taken; all are kept in the history. It runs while events wait.
 */
public final class MessageQueue extends ScheduledTask {
	private final int index;

	private final String name;

	private final Vector pending = new Vector();

	public MessageQueue(int index, String name, short iconId) {
		this.index = index;
		this.name = name == null ? "" : name;
		this.iconId = iconId;
		this.id = index;
	}

	public final String getName() {
		return this.name;
	}

	/** -1 for the system queue, else the service entry index. */
	public final int getIndex() {
		return this.index;
	}

	/** The service's own icon (table set 10), or null. */
	public final Image getIcon() {
		return this.index < 0 ? null : ServerClient.getImage(10, this.index);
	}

	/** -1 when the queue has its own icon (getIcon), else the face icon to draw. */
	public final short getIconId() {
		return getIcon() != null ? -1 : this.iconId;
	}

	/** Service pages open at once (no confirmation). */
	public final boolean isAutoOpen() {
		return this.index >= 0;
	}

	public final synchronized void add(Event event) {
		this.entries.addElement(event);
		this.pending.addElement(event);
		start();
	}

	/** The first waiting event, or null; it is taken off the waiting list unless peek is set. */
	public final synchronized Event dequeue(boolean peek) {
		if (this.pending.size() == 0) {
			return null;
		}
		Event event = (Event) this.pending.elementAt(0);
		if (!peek) {
			this.pending.removeElementAt(0);
			if (this.pending.size() == 0) {
				stop();
			}
		}
		return event;
	}

	/** The first event of the history, or null. */
	public final synchronized Event peekFirst() {
		return this.entries.size() == 0 ? null : (Event) this.entries.elementAt(0);
	}

	/** The history, newest first. */
	public final synchronized Vector getQueuedMessages() {
		Vector v = new Vector();
		for (int i = this.entries.size() - 1; i >= 0; i--) {
			v.addElement(this.entries.elementAt(i));
		}
		return v;
	}

	public final synchronized void clear() {
		this.entries.removeAllElements();
		this.pending.removeAllElements();
		stop();
	}
}
