package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The chat's emoticons. As a screen it is the picker the chat opens (show()): a grid of the
 * emoticons that have a text code; FIRE or the OK soft key hands the code to the chat
 * (ConversationScreen.appendText), the cancel soft key goes back. Statically it draws emoticon
 * id N from the 22x22 cells of /face.png (10 to a row) and converts message text: the user
 * types codes such as "/jy" (EmojiPicker.emojiTable[id][0]); encode turns each into MARK plus
 * the char FIRST + id, the form messages are sent, kept and drawn in; decode turns them back.
 */
public final class EmojiRenderer extends CanvasScreen {

	public static final char MARK = '\u0014';
	public static final char FIRST = '0';
	public static final int SIZE = 22;

	private static final int CELL = SIZE + 4;
	private static Image sheet;
	private static int background;

	private ConversationScreen screen;
	private GameContext app;
	private int selected;
	private int topRow;

	public EmojiRenderer(ConversationScreen screen, GameContext app) {
		super(app.display);
		this.screen = screen;
		this.app = app;
		setFullScreen(true);
	}

	/**
	 * Opens the picker over the current screen.
	 */
	public final void show() {
		this.display.setScreen(this, true);
	}

	private static int count() {
		return EmojiPicker.emojiTable.length;
	}

	private int columns() {
		return Math.max(1, (this.bounds.width - 6) / CELL);
	}

	private int visibleRows() {
		return Math.max(1, (this.bounds.height - 24 - 24) / CELL);
	}

	public final void paint(Graphics g) {
		int columns = columns();
		int rows = visibleRows();
		int startX = (this.bounds.width - columns * CELL) / 2;
		g.setColor(background);
		g.fillRect(0, 0, this.bounds.width, this.bounds.height);
		this.app.drawTitle(UiStrings.getString(40), GameContext.ALIGN_LEFT, g);
		for (int i = this.topRow * columns; i < count() && i < (this.topRow + rows) * columns; i++) {
			int x = startX + i % columns * CELL;
			int y = 24 + (i / columns - this.topRow) * CELL;
			if (i == this.selected) {
				this.app.drawFrame(x + 1, y + 1, CELL - 2, CELL - 2, g);
			}
			draw(i, x + 2, y + 2, g);
		}
		this.app.drawSoftKeyBar(UiStrings.getString(107), UiStrings.getString(1), g);
	}

	public final void handleKey(int keyCode) {
		if (keyCode == Platform.rightSoftKey()) {
			this.display.goBack();
			return;
		}
		if (keyCode == Platform.leftSoftKey() || this.display.getGameAction(keyCode) == Canvas.FIRE) {
			// The chat is shown again before it gets the code, since outside its text editor it
			// sends the code at once.
			this.display.goBack();
			this.screen.appendText(EmojiPicker.emojiTable[this.selected][0]);
			return;
		}
		int columns = columns();
		int next = this.selected;
		switch (this.display.getGameAction(keyCode)) {
		case Canvas.UP:
			next -= columns;
			break;
		case Canvas.DOWN:
			next += columns;
			break;
		case Canvas.LEFT:
			next--;
			break;
		case Canvas.RIGHT:
			next++;
			break;
		default:
			return;
		}
		if (next >= 0 && next < count()) {
			this.selected = next;
		}
		int row = this.selected / columns;
		if (row < this.topRow) {
			this.topRow = row;
		} else if (row >= this.topRow + visibleRows()) {
			this.topRow = row - visibleRows() + 1;
		}
	}

	/**
	 * Draws emoticon id with its top-left corner at x, y.
	 */
	public static void draw(int id, int x, int y, Graphics g) {
		if (sheet == null) {
			sheet = ImageLoader.load("/face.png");
		}
		if (sheet == null || id < 0) {
			return;
		}
		int columns = sheet.getWidth() / SIZE;
		if (columns == 0 || id / columns >= sheet.getHeight() / SIZE) {
			return;
		}
		GraphicsUtil.drawRegion(sheet, x, y, id % columns * SIZE, id / columns * SIZE, SIZE, SIZE, Graphics.TOP | Graphics.LEFT, g);
	}

	/**
	 * The picker's background colour (set with the skin).
	 */
	public static void setBackground(int color) {
		background = color;
	}

	/**
	 * The emoticon id at index i of an encoded text, or -1 when no emoticon starts there.
	 */
	public static int faceAt(String text, int i) {
		if (text.charAt(i) != MARK || i + 1 >= text.length()) {
			return -1;
		}
		return text.charAt(i + 1) - FIRST;
	}

	/**
	 * Replaces every emoticon code of typed text by its encoded form; at each '/' the longest
	 * code that matches wins.
	 */
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			int best = -1;
			int bestLength = 0;
			if (text.charAt(i) == '/') {
				for (int id = 0; id < count(); id++) {
					String code = EmojiPicker.emojiTable[id][0];
					if (code.length() > bestLength && text.startsWith(code, i)) {
						best = id;
						bestLength = code.length();
					}
				}
			}
			if (best >= 0) {
				out.append(MARK).append((char) (FIRST + best));
				i += bestLength;
			} else {
				out.append(text.charAt(i));
				i++;
			}
		}
		return out.toString();
	}

	/**
	 * Turns encoded emoticons back into their codes; one without a code is left out.
	 */
	public static String decode(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			int id = faceAt(text, i);
			if (text.charAt(i) == MARK && i + 1 < text.length()) {
				if (id >= 0 && id < count()) {
					out.append(EmojiPicker.emojiTable[id][0]);
				}
				i += 2;
			} else {
				out.append(text.charAt(i));
				i++;
			}
		}
		return out.toString();
	}
}
