package unnamed;

/**
 * One piece of a picture post's body as PicList shows it: kind 0 text (a String), 1 an emoticon
 * (Integer index into EmojiPicker.emojiTags), 2 a picture placeholder (Integer slot), 3 a line
 * break (no value).
 */
final class PicEntry {

	final int kind;
	final Object value;

	PicEntry(int kind, Object value) {
		this.kind = kind;
		this.value = value;
	}
}
