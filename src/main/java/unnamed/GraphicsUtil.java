package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and text helpers: image cells, clip save and restore, text wrapping, a grey copy of PNG
 * bytes, and small string utilities.
 */
public final class GraphicsUtil {
	private GraphicsUtil() {
	}

	/**
	 * Draws the w x h cell at (sx, sy) of the image at (x, y), placed by the anchor as drawImage
	 * places a whole image. A null image draws nothing; parts outside the image are not drawn.
	 */
	public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor, Graphics g) {
		if (img == null) {
			return;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/** The current clip. */
	public static Rect saveClip(Graphics g) {
		return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	/** Sets the clip saved by saveClip. */
	public static void restoreClip(Rect clip, Graphics g) {
		g.setClip(clip.x, clip.y, clip.width, clip.height);
	}

	/**
	 * Breaks text into lines (char[] each) no wider than width in the font. Lines break at '\n',
	 * after a space when one fits, otherwise between characters. Null text gives no lines.
	 */
	public static Vector wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		if (text == null) {
			return lines;
		}
		char[] c = text.toCharArray();
		int start = 0;
		while (start < c.length) {
			int end = start;
			int lastSpace = -1;
			int w = 0;
			while (end < c.length && c[end] != '\n') {
				int cw = font.charWidth(c[end]);
				if (w + cw > width && end > start) {
					break;
				}
				if (c[end] == ' ') {
					lastSpace = end;
				}
				w += cw;
				end++;
			}
			int next;
			if (end < c.length && c[end] == '\n') {
				next = end + 1;
			} else if (end < c.length && lastSpace > start) {
				end = lastSpace;
				next = lastSpace + 1;
			} else {
				next = end;
			}
			char[] line = new char[end - start];
			System.arraycopy(c, start, line, 0, line.length);
			lines.addElement(line);
			start = next;
		}
		return lines;
	}

	/**
	 * Draws text wrapped to width from (x, y) in the font and colour, lineGap pixels between lines,
	 * as many lines as fit in height.
	 */
	public static void drawTextBlock(Graphics g, String text, Font font, int color, int x, int y, int width, int height, int lineGap) {
		Vector lines = wrapText(text, font, width);
		int step = font.getHeight() + lineGap;
		g.setFont(font);
		g.setColor(color);
		for (int i = 0; i < lines.size() && (i + 1) * step - lineGap <= height; i++) {
			char[] line = (char[]) lines.elementAt(i);
			TextRenderer.drawChars(line, 0, line.length, x, y + i * step, Graphics.TOP | Graphics.LEFT, g);
		}
	}

	/**
	 * Turns the PNG in data grey, in place: each colour of its palette (PLTE chunk) becomes the
	 * grey of the same brightness and the chunk's CRC is written again. A PNG without a palette is
	 * left as it is.
	 */
	public static void makeGrey(byte[] data) {
		int pos = 8; // after the signature
		while (pos + 12 <= data.length) {
			int len = readInt(data, pos);
			if (len < 0 || pos + 12 + len > data.length) {
				return;
			}
			int type = pos + 4;
			if (data[type] == 'P' && data[type + 1] == 'L' && data[type + 2] == 'T' && data[type + 3] == 'E') {
				int body = type + 4;
				for (int i = body; i + 2 < body + len; i += 3) {
					int grey = ((data[i] & 0xFF) * 30 + (data[i + 1] & 0xFF) * 59 + (data[i + 2] & 0xFF) * 11) / 100;
					data[i] = data[i + 1] = data[i + 2] = (byte) grey;
				}
				int crc = crc32(data, type, len + 4);
				data[body + len] = (byte) (crc >> 24);
				data[body + len + 1] = (byte) (crc >> 16);
				data[body + len + 2] = (byte) (crc >> 8);
				data[body + len + 3] = (byte) crc;
				return;
			}
			pos += 12 + len;
		}
	}

	private static int readInt(byte[] b, int i) {
		return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
	}

	private static int[] crcTable;

	/** CRC-32 as PNG chunks use it. */
	private static int crc32(byte[] b, int off, int len) {
		if (crcTable == null) {
			int[] t = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				}
				t[n] = c;
			}
			crcTable = t;
		}
		int c = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++) {
			c = crcTable[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
		}
		return c ^ 0xFFFFFFFF;
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/** s with every occurrence of from replaced by to. */
	public static String replaceText(String s, String from, String to) {
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int i;
		while ((i = s.indexOf(from, start)) >= 0) {
			sb.append(s.substring(start, i)).append(to);
			start = i + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	/**
	 * The value of a field in a "name=value&name=value" text, or null if the field is absent.
	 */
	public static String getField(String name, String info) {
		if (info == null) {
			return null;
		}
		String key = name + "=";
		int start = 0;
		while (start < info.length()) {
			int end = info.indexOf('&', start);
			if (end < 0) {
				end = info.length();
			}
			if (info.startsWith(key, start)) {
				return info.substring(start + key.length(), end);
			}
			start = end + 1;
		}
		return null;
	}

	/** A byte count for display: "512B", "1.5K", "2.3M". */
	public static String formatSize(int bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		}
		if (bytes < 1024 * 1024) {
			return tenths(bytes * 10 / 1024) + "K";
		}
		return tenths((int) ((long) bytes * 10 / (1024 * 1024))) + "M";
	}

	private static String tenths(int n) {
		return (n / 10) + "." + (n % 10);
	}

	/** The number in text (a user id), or -1 if it is not a positive number. */
	public static long parseId(String text) {
		try {
			long id = Long.parseLong(text.trim());
			return id > 0 ? id : -1L;
		} catch (Exception e) {
			return -1L;
		}
	}
}
