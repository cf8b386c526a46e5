package unnamed;

import java.util.Vector;

/**
 * Requests and replies of the portal's plain-text services (picture upload, category list, post
 * submit). A reply is UTF-8 text whose fields are separated by '|', for example "1|http://..." for
 * an upload or "0|2|news|life" for a list.
 */
public final class PacketCodec {
	private PacketCodec() {
	}

	/** A GET of url. */
	public static HttpRequest newRequest(String url, ActionHost listener) {
		HttpRequest req = new HttpRequest(url, null, listener);
		req.setMethod("GET");
		return req;
	}

	/** A POST of the raw bytes (a picture) to url. */
	public static HttpRequest newRequest(String url, byte[] data, ActionHost listener) {
		HttpRequest req = new HttpRequest(url, data, listener);
		req.setMethod("POST");
		req.setHeader("Content-Type", "application/octet-stream");
		return req;
	}

	/**
	 * A form POST of a post: fields title, content, type and category, UTF-8 and form-encoded.
	 */
	public static HttpRequest newFormRequest(String url, String body, String title, String type,
			String category, ActionHost listener) {
		StringBuffer sb = new StringBuffer();
		sb.append("title=").append(PayloadDecoder.escape(title == null ? "" : title, true));
		sb.append("&content=").append(PayloadDecoder.escape(body == null ? "" : body, true));
		sb.append("&type=").append(PayloadDecoder.escape(type == null ? "" : type, true));
		sb.append("&category=").append(PayloadDecoder.escape(category == null ? "" : category, true));
		HttpRequest req = new HttpRequest(url, Codec.toBytes(sb.toString()), listener);
		req.setMethod("POST");
		req.setHeader("Content-Type", "application/x-www-form-urlencoded");
		return req;
	}

	/** The '|'-separated fields of a UTF-8 reply, trailing line breaks removed; null for none. */
	public static String[] parseFields(byte[] data) {
		if (data == null) {
			return null;
		}
		String text = decodeUtf8(data);
		int end = text.length();
		while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
			end--;
		}
		text = text.substring(0, end);
		Vector fields = new Vector();
		int start = 0;
		while (true) {
			int bar = text.indexOf('|', start);
			if (bar < 0) {
				fields.addElement(text.substring(start));
				break;
			}
			fields.addElement(text.substring(start, bar));
			start = bar + 1;
		}
		String[] out = new String[fields.size()];
		fields.copyInto(out);
		return out;
	}

	/** Text of UTF-8 bytes. */
	static String decodeUtf8(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length);
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			if (c >= 0xE0 && i + 2 < b.length) {
				c = ((c & 0x0F) << 12) | ((b[i + 1] & 0x3F) << 6) | (b[i + 2] & 0x3F);
				i += 2;
			} else if (c >= 0xC0 && i + 1 < b.length) {
				c = ((c & 0x1F) << 6) | (b[i + 1] & 0x3F);
				i++;
			}
			sb.append((char) c);
		}
		return sb.toString();
	}
}
