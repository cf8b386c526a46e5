package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One row of the chat list (ScrollList) and of the history (MessageHistoryView): a header line
 * (sender and time), then the text wrapped to the width, emoticons drawn inline (EmojiRenderer),
 * then an optional note and an action button. type: 0 text message, 1 file transfer record
 * (text holds its fields, see ConversationScreen.getFileName), 2 notice or hint. Positions are
 * counted in lines of lineHeight pixels; lineCount is the number of lines.
 */
public final class ToolbarDrawer {

	private static int buttonTop;
	private static int buttonBottom;
	private static int buttonBorder;
	private static int textColor;
	private static int selfColor;
	private static int selectedColor;

	public int type;
	public String text;
	/** The notice record behind a queue row ("SUBTYPE=..&FROMUIN=..&MSG=.."), or null. */
	public String data;
	/** A file row whose file can be opened. */
	public boolean hasFile;
	/** The transfer state of a file row (0 for other rows). */
	public int state;
	public int lineCount;
	public int lineHeight;
	public boolean expanded;
	public boolean noHighlight;

	private Font font;
	private int width;
	private int side;
	private int fileType = -1;
	private int category;
	private String actionLabel;
	/** Per line: its text (encoded, emoticons inline) and colour role. */
	private Vector lines = new Vector();
	private Vector roles = new Vector();

	private static final Integer HEADER = new Integer(-1);
	private static final Integer BODY = new Integer(-2);
	private static final Integer FILE = new Integer(-3);
	private static final Integer BUTTON = new Integer(-4);

	/**
	 * A notice or hint row.
	 */
	public ToolbarDrawer(String header, String text, Font font, int width) {
		this(header, text, font, width, -1, 0, false);
		this.type = 2;
		this.noHighlight = true;
	}

	/**
	 * A text message; side 1 is the user's own, 2 the other party's.
	 */
	public ToolbarDrawer(String header, String text, Font font, int width, int maxLines, int side, boolean expanded) {
		this.font = font;
		this.width = width;
		this.side = side;
		this.text = text;
		this.expanded = expanded;
		this.lineHeight = Math.max(font.getHeight() + 3, EmojiRenderer.SIZE + 1);
		addLine(header, HEADER);
		wrap(text, BODY);
		// An empty row still takes one line.
		this.lineCount = Math.max(1, this.lineCount);
	}

	/**
	 * A file transfer record: status is the text under the file name, fileInfo the record.
	 */
	public ToolbarDrawer(String header, String status, String fileInfo, int category, int fileType, Font font, int width, int side) {
		this(header, null, font, width, -1, side, false);
		this.type = 1;
		this.text = fileInfo;
		this.category = category;
		this.fileType = fileType;
		this.state = ConversationScreen.parseState(fileInfo);
		addLine(ConversationScreen.getFileName(fileInfo), FILE);
		wrap(status, BODY);
	}

	/**
	 * A queue notice: text is shown, data is the record it came from.
	 */
	public ToolbarDrawer(String header, String text, String data, Font font, int width, boolean expanded) {
		this(header, text, font, width, -1, 2, expanded);
		this.data = data;
	}

	public static void setColors(int top, int bottom, int border, int text, int selection, int selectedText) {
		buttonTop = top;
		buttonBottom = bottom;
		buttonBorder = border;
		textColor = text;
		selfColor = selection;
		selectedColor = selectedText;
	}

	/**
	 * Adds an action button line (open the file, send the request of a hint row).
	 */
	public final void setActionLabel(String label) {
		this.actionLabel = label;
		this.noHighlight = false;
		if (this.type == 1) {
			this.hasFile = true;
		}
		addLine(label, BUTTON);
	}

	public final boolean hasAction() {
		return this.actionLabel != null;
	}

	/**
	 * Adds a note in its own colour under the text.
	 */
	public final void addNote(String note, int color) {
		wrap(note, new Integer(color & 0xFFFFFF));
	}

	private void addLine(String line, Integer role) {
		if (line == null || line.length() == 0) {
			return;
		}
		this.lines.addElement(line);
		this.roles.addElement(role);
		this.lineCount = this.lines.size();
	}

	private int tokenWidth(String s, int i) {
		return EmojiRenderer.faceAt(s, i) >= 0 ? EmojiRenderer.SIZE : this.font.charWidth(s.charAt(i));
	}

	/**
	 * Splits text into lines no wider than the row (and at each '\n'); an emoticon is never split.
	 */
	private void wrap(String s, Integer role) {
		if (s == null || s.length() == 0) {
			return;
		}
		int max = this.width - 4;
		int start = 0;
		int used = 0;
		int i = 0;
		while (i < s.length()) {
			if (s.charAt(i) == '\n') {
				this.lines.addElement(s.substring(start, i));
				this.roles.addElement(role);
				start = ++i;
				used = 0;
				continue;
			}
			int step = EmojiRenderer.faceAt(s, i) >= 0 ? 2 : 1;
			int w = tokenWidth(s, i);
			if (used + w > max && i > start) {
				this.lines.addElement(s.substring(start, i));
				this.roles.addElement(role);
				start = i;
				used = 0;
			}
			used += w;
			i += step;
		}
		if (start < s.length()) {
			this.lines.addElement(s.substring(start));
			this.roles.addElement(role);
		}
		this.lineCount = this.lines.size();
	}

	/**
	 * Draws lines from..to with from at y; body text in color, or the selected text colour.
	 */
	public final void drawLine(int x, int y, int from, int to, int color, boolean selected, Graphics g) {
		g.setFont(this.font);
		int fontY = (this.lineHeight - this.font.getHeight()) / 2;
		for (int l = Math.max(from, 0); l <= to && l < this.lines.size(); l++) {
			String line = (String) this.lines.elementAt(l);
			int role = ((Integer) this.roles.elementAt(l)).intValue();
			int top = y + (l - from) * this.lineHeight;
			int left = x + 2;
			if (role == BUTTON.intValue()) {
				int w = this.font.stringWidth(line) + 8;
				UiPainter.fillGradientRect(left, top + 1, w, this.lineHeight - 2, buttonTop, buttonBottom, 1, false, g);
				g.setColor(buttonBorder);
				g.drawRect(left, top + 1, w - 1, this.lineHeight - 3);
				g.setColor(selected ? selectedColor : textColor);
				g.drawString(line, left + 4, top + fontY, Graphics.TOP | Graphics.LEFT);
				continue;
			}
			if (role == HEADER.intValue()) {
				g.setColor(this.side == 1 ? selfColor : buttonBorder);
			} else if (role == BODY.intValue() || role == FILE.intValue()) {
				g.setColor(selected ? selectedColor : color);
			} else {
				g.setColor(role);
			}
			if (role == FILE.intValue()) {
				IconDrawer.drawFileIcon(this.fileType, this.category, left, top + (this.lineHeight - 16) / 2, g);
				left += 16 + 2;
			}
			drawText(line, left, top, fontY, g);
		}
	}

	/**
	 * Draws lines from..to in the usual text colour.
	 */
	public final void paint(int x, int y, int from, int to, boolean selected, Graphics g) {
		drawLine(x, y, from, to, textColor, selected, g);
	}

	private void drawText(String line, int x, int top, int fontY, Graphics g) {
		int run = 0;
		int i = 0;
		while (i < line.length()) {
			int face = EmojiRenderer.faceAt(line, i);
			if (face < 0) {
				i++;
				continue;
			}
			if (i > run) {
				g.drawSubstring(line, run, i - run, x, top + fontY, Graphics.TOP | Graphics.LEFT);
				x += this.font.substringWidth(line, run, i - run);
			}
			EmojiRenderer.draw(face, x, top + (this.lineHeight - EmojiRenderer.SIZE) / 2, g);
			x += EmojiRenderer.SIZE;
			i += 2;
			run = i;
		}
		if (run < line.length()) {
			g.drawSubstring(line, run, line.length() - run, x, top + fontY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
