package unnamed;

/**
 * One message or notice. Category 0 is a chat message (type 1 text, 2 file record, 3 notice row);
 * category 1 a system notice (type 0 friend request refused, 1 accepted, 6 request to add you,
 * 7 you were added); service notices have types 9 to 15 (their text is a url or a text).
 */
public final class Event {
	private final byte type;

	private final byte category;

	private final long senderId;

	private final String senderName;

	private final long time;

	private final String text;

	public Event(int type, int category, long senderId, String senderName, long time, String text) {
		this.type = (byte) type;
		this.category = (byte) category;
		this.senderId = senderId;
		this.senderName = senderName == null ? "" : senderName;
		this.time = time;
		this.text = text == null ? "" : text;
	}

	public final int getType() {
		return this.type;
	}

	public final int getCategory() {
		return this.category;
	}

	public final long getSenderId() {
		return this.senderId;
	}

	public final String getSenderName() {
		return this.senderName;
	}

	public final long getTime() {
		return this.time;
	}

	public final String getText() {
		return this.text;
	}
}
