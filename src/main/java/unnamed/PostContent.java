package unnamed;

/**
 * The post being written in PicPostScreen: title, category, body and up
 * to five pictures. A picture slot holds a kind byte followed by the data: kind 0 a picture still
 * to upload (image bytes), kind 1 an uploaded one (its address). The pictures may take up to
 * 100 000 bytes together.
 */
final class PostContent {

	private static final int SLOTS = 5;
	private static final int MAX_SIZE = 100000;

	private String title = "";
	private String category = "";
	private String body = "";
	private final byte[][] pictures = new byte[SLOTS][];

	final String getTitle() {
		return this.title;
	}

	final void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	/** The category; "" while none is chosen. */
	final String getCategory() {
		return this.category;
	}

	final void setCategory(String category) {
		this.category = category == null ? "" : category;
	}

	final String getBody() {
		return this.body;
	}

	final void setBody(String body) {
		this.body = body == null ? "" : body;
	}

	/**
	 * Stores a picture in the first free slot and returns the slot, or -1 when there is no data,
	 * -2 when the pictures would pass 100 000 bytes, -3 when all five slots are taken.
	 */
	final int addPicture(byte[] data, byte kind) {
		if (data == null || data.length == 0) {
			return -1;
		}
		if (getSize() + data.length > MAX_SIZE) {
			return -2;
		}
		for (int i = 0; i < SLOTS; i++) {
			if (this.pictures[i] == null) {
				byte[] slot = new byte[data.length + 1];
				slot[0] = kind;
				System.arraycopy(data, 0, slot, 1, data.length);
				this.pictures[i] = slot;
				return i;
			}
		}
		return -3;
	}

	/** The slot's kind byte and data, or null. */
	final byte[] getPicture(int slot) {
		return slot >= 0 && slot < SLOTS ? this.pictures[slot] : null;
	}

	/** packed: the kind byte followed by the data. */
	final void setPicture(byte[] packed, int slot) {
		if (slot >= 0 && slot < SLOTS) {
			this.pictures[slot] = packed;
		}
	}

	final void removePicture(int slot) {
		setPicture(null, slot);
	}

	final void clearPictures() {
		for (int i = 0; i < SLOTS; i++) {
			this.pictures[i] = null;
		}
	}

	final int getPictureCount() {
		int n = 0;
		for (int i = 0; i < SLOTS; i++) {
			if (this.pictures[i] != null) {
				n++;
			}
		}
		return n;
	}

	/** Bytes taken by the pictures' data. */
	final int getSize() {
		int size = 0;
		for (int i = 0; i < SLOTS; i++) {
			if (this.pictures[i] != null) {
				size += this.pictures[i].length - 1;
			}
		}
		return size;
	}

	/** The first slot from index on that holds a picture still to upload, or -1. */
	final int findNextPicture(int from) {
		for (int i = Math.max(from, 0); i < SLOTS; i++) {
			if (this.pictures[i] != null && this.pictures[i][0] == 0) {
				return i;
			}
		}
		return -1;
	}

	/** How many pictures from slot from on are still to upload. */
	final int countFrom(int from) {
		int n = 0;
		for (int i = findNextPicture(from); i != -1; i = findNextPicture(i + 1)) {
			n++;
		}
		return n;
	}

	/** Starts a new post: title, body and pictures are cleared; the category stays. */
	final void reset() {
		this.title = "";
		this.body = "";
		clearPictures();
	}
}
