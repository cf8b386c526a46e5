package unnamed;

/**
 * Reads the text replies of the picture-post service: decode turns UTF-8 bytes into a String, find
 * takes what stands between <tag> and </tag>.
 */
final class TagReader {

	private TagReader() {
	}

	/** The UTF-8 text of len bytes from off. */
	static String decode(byte[] data, int off, int len) {
		StringBuffer sb = new StringBuffer(len);
		int end = off + len;
		for (int i = off; i < end; i++) {
			int c = data[i] & 0xFF;
			if (c >= 0xE0 && i + 2 < end) {
				c = ((c & 0x0F) << 12) | ((data[i + 1] & 0x3F) << 6) | (data[i + 2] & 0x3F);
				i += 2;
			} else if (c >= 0xC0 && i + 1 < end) {
				c = ((c & 0x1F) << 6) | (data[i + 1] & 0x3F);
				i++;
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	/** The contents of the first <tag>...</tag> in text, or "" when there is none. */
	static String find(String tag, String text) {
		String open = "<" + tag + ">";
		int start = text.indexOf(open);
		if (start < 0) {
			return "";
		}
		start += open.length();
		int end = text.indexOf("</" + tag + ">", start);
		return end < 0 ? "" : text.substring(start, end);
	}
}
