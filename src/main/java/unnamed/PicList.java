package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The body of a picture post as PicPostScreen shows it: the text wrapped into rows of the given
 * width, with emoticon tags drawn as emoticons and "/picN" placeholders as picture frames.
 * totalSize is the number of rows, visibleSize the rows that fit the height, scrollOffset the first
 * row shown.
 */
final class PicList {

	private static final String BREAK = "[br/]";
	private static final int ICON = 22;

	private final PicPostScreen owner;
	private final int width;
	private final int rowHeight;
	/** The body's pieces (PicEntry) in order. */
	Vector items = new Vector();
	/** The rows: each a Vector of the PicEntry pieces on it. */
	private Vector rows = new Vector();
	int scrollOffset;
	int totalSize;
	int visibleSize;

	PicList(PicPostScreen owner, int width, int height) {
		this.owner = owner;
		this.width = width;
		this.rowHeight = Math.max(TextRenderer.normalFont.getHeight(), ICON) + 2;
		this.visibleSize = Math.max(height / this.rowHeight, 1);
		reset(this);
	}

	/** Reads the owner's body again into pieces and rows. */
	static void reset(PicList list) {
		String body = list.owner.content.getBody();
		Vector items = new Vector();
		StringBuffer text = new StringBuffer();
		int i = 0;
		while (i < body.length()) {
			PicEntry piece = null;
			int length = 0;
			for (int t = 0; t < EmojiPicker.emojiTags.length && piece == null; t++) {
				if (body.startsWith(EmojiPicker.emojiTags[t], i)) {
					piece = new PicEntry(1, new Integer(t));
					length = EmojiPicker.emojiTags[t].length();
				}
			}
			if (piece == null && body.startsWith("/pic", i) && i + 4 < body.length()
					&& Character.digit(body.charAt(i + 4), 16) >= 0) {
				piece = new PicEntry(2, new Integer(Character.digit(body.charAt(i + 4), 16)));
				length = 5;
			}
			if (piece == null && (body.startsWith(BREAK, i) || body.charAt(i) == '\n')) {
				piece = new PicEntry(3, null);
				length = body.charAt(i) == '\n' ? 1 : BREAK.length();
			}
			if (piece == null) {
				text.append(body.charAt(i++));
				continue;
			}
			if (text.length() > 0) {
				items.addElement(new PicEntry(0, text.toString()));
				text.setLength(0);
			}
			items.addElement(piece);
			i += length;
		}
		if (text.length() > 0) {
			items.addElement(new PicEntry(0, text.toString()));
		}
		list.items = items;
		list.layout();
	}

	/** Wraps the pieces into rows of the list's width. */
	private void layout() {
		Font font = TextRenderer.normalFont;
		this.rows = new Vector();
		Vector row = new Vector();
		int x = 0;
		for (int i = 0; i < this.items.size(); i++) {
			PicEntry piece = (PicEntry) this.items.elementAt(i);
			if (piece.kind == 3) {
				this.rows.addElement(row);
				row = new Vector();
				x = 0;
			} else if (piece.kind == 0) {
				String s = (String) piece.value;
				int start = 0;
				for (int k = 0; k < s.length(); k++) {
					int w = font.charWidth(s.charAt(k));
					if (x + w > this.width && x > 0) {
						if (k > start) {
							row.addElement(new PicEntry(0, s.substring(start, k)));
						}
						this.rows.addElement(row);
						row = new Vector();
						x = 0;
						start = k;
					}
					x += w;
				}
				if (s.length() > start) {
					row.addElement(new PicEntry(0, s.substring(start)));
				}
			} else {
				if (x + ICON > this.width && x > 0) {
					this.rows.addElement(row);
					row = new Vector();
					x = 0;
				}
				row.addElement(piece);
				x += ICON;
			}
		}
		this.rows.addElement(row);
		this.totalSize = this.rows.size();
		if (this.scrollOffset > Math.max(this.totalSize - this.visibleSize, 0)) {
			this.scrollOffset = Math.max(this.totalSize - this.visibleSize, 0);
		}
	}

	/** Draws the visible rows inside the owner's body area. */
	final void paint(Graphics g) {
		Rect area = PicPostScreen.getAreas(this.owner)[2];
		Font font = TextRenderer.normalFont;
		g.setFont(font);
		int y = area.y + 2;
		for (int r = this.scrollOffset; r < this.totalSize && r < this.scrollOffset + this.visibleSize; r++) {
			Vector row = (Vector) this.rows.elementAt(r);
			int x = area.x + 2;
			for (int i = 0; i < row.size(); i++) {
				PicEntry piece = (PicEntry) row.elementAt(i);
				if (piece.kind == 0) {
					String s = (String) piece.value;
					g.setColor(this.owner.app.theme.textColor);
					TextRenderer.drawText(s, x, y + (this.rowHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP, g);
					x += font.stringWidth(s);
				} else if (piece.kind == 1) {
					EmojiRenderer.draw(EmojiPicker.emojiIds[((Integer) piece.value).intValue()], x, y, g);
					x += ICON;
				} else {
					// a picture: a frame with its slot number
					String slot = String.valueOf(((Integer) piece.value).intValue());
					g.setColor(this.owner.app.theme.textColor);
					g.drawRect(x, y, ICON - 2, ICON - 2);
					TextRenderer.drawText(slot, x + (ICON - 1 - font.stringWidth(slot)) / 2, y + (ICON - 1 - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP, g);
					x += ICON;
				}
			}
			y += this.rowHeight;
		}
	}
}
