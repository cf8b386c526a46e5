package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The fonts of the UI and the text drawing calls. Text is drawn with a vertical offset that
 * depends on the handset (set by setTextOffset at start), since some handsets place the
 * glyphs a pixel higher or lower than others.
 */
public final class TextRenderer {
	/** Plain medium font: body text, lists, labels. */
	public static final Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/** Plain small font: notices and secondary text. */
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** Bold medium font: titles and captions. */
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/** Pixels added to the y of every text drawn here. */
	private static int yOffset = 0;

	private TextRenderer() {
	}

	/** Sets the handset's vertical text offset: -1, 0 or 1 pixel. */
	public static void setTextOffset(int offset) {
		yOffset = offset;
	}

	public static void drawString(String s, int x, int y, int anchor, Graphics g) {
		g.drawString(s, x, y + yOffset, anchor);
	}

	/** As drawString, but a null text draws nothing. */
	public static void drawText(String s, int x, int y, int anchor, Graphics g) {
		if (s != null) {
			drawString(s, x, y, anchor, g);
		}
	}

	/** Draws s in the given font and leaves that font set. */
	public static void drawStringWithFont(String s, int x, int y, int anchor, Font f, Graphics g) {
		g.setFont(f);
		drawString(s, x, y, anchor, g);
	}

	public static void drawChars(char[] chars, int offset, int length, int x, int y, int anchor, Graphics g) {
		g.drawChars(chars, offset, length, x, y + yOffset, anchor);
	}
}
