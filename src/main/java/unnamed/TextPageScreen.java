/*
 * Shows a titled page of wrapped text with soft-key labels through one shared instance, whose
 * state lives in static fields. show creates the screen on the first call and reuses it
 * afterwards, rewrapping the body to the display width each time. paint draws the visible slice of
 * lines with a scroll bar, and handleKey scrolls that slice or forwards soft keys to the listener.
 * getResultCode returns the code passed to the latest show.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPageScreen extends CanvasScreen {
	private GameContext host;
	private static final Font font = TextRenderer.normalFont;
	/**
	 * Rows are spaced lineHeight + 2 apart in paint, and visibleLines is counted in that same
	 * pitch.
	 */
	private static final int lineHeight = font.getHeight();
	private static int margin = 5;
	/**
	 * paint casts each element to char[], so every element must be a char array.
	 */
	private static Vector lines = null;
	private static TextPageScreen instance = null;
	private static int scrollOffset = 0;
	private static int visibleLines = 0;
	private static String leftLabel;
	private static String rightLabel;
	private static int resultCode;
	private static ActionListener listener;
	private static String title;
	private static boolean confirmArmed;

	private TextPageScreen(GameContext host) {
		super(host.display);
		setFullScreen(true);
		this.host = host;
		TextRenderer.normalFont.getHeight();
	}

	/**
	 * Each call rewraps the body and replaces labels, result code, listener and title. It also
	 * arms confirmation as the confirm argument asks. Only the reuse path resets scrollOffset,
	 * since a new instance already starts at 0.
	 */
	public static TextPageScreen show(GameContext host, String title,
			String body, String leftLabel, String rightLabel, int resultCode,
			ActionListener listener, boolean confirm) {
		if (instance == null) {
			instance = new TextPageScreen(host);
			int defaultMargin = 5;
			int okControlWidth = 20;
			// The wrap width leaves 20 pixels for a control column plus the margin; e.g. a
			// 240-pixel display wraps at 215 pixels.
			lines = GraphicsUtil.wrapText(body, font,
					host.display.getWidth() - okControlWidth - defaultMargin);
			TextPageScreen.leftLabel = leftLabel;
			TextPageScreen.rightLabel = rightLabel;
			// The space between the two 24-pixel bars, minus the margin, divided by the row pitch;
			// e.g. a height of 320 with lineHeight 16 gives (320 - 53) / 18 = 14 lines.
			visibleLines = (host.display.getHeight() - 24 - 24 - margin)
					/ (lineHeight + 2);
			TextPageScreen.resultCode = resultCode;
			TextPageScreen.listener = listener;
			TextPageScreen.title = title;
			confirmArmed = confirm;
		} else {
			int okControlWidth = 20;
			lines = GraphicsUtil.wrapText(body, font,
					host.display.getWidth() - okControlWidth - margin);
			TextPageScreen.leftLabel = leftLabel;
			TextPageScreen.rightLabel = rightLabel;
			visibleLines = (host.display.getHeight() - 24 - 24 - margin)
					/ (lineHeight + 2);
			TextPageScreen.resultCode = resultCode;
			TextPageScreen.listener = listener;
			TextPageScreen.title = title;
			scrollOffset = 0;
			confirmArmed = confirm;
		}
		return instance;
	}

	protected final void paint(Graphics g) {
		g.setColor(host.theme.pageBackgroundColor);
		g.fillRect(0, 0, bounds.width, bounds.height);
		g.setFont(font);

		host.drawTitle(title, GameContext.ALIGN_LEFT, g);

		int okControlWidth = 20;
		int textTop = bounds.y + 24 + margin;
		char[] lineChars = null;

		g.setColor(host.theme.pageTextColor);

		// Stops at the end of the list or after visibleLines rows; text starts at x = 16, which is
		// 20 - 4.
		for (int line = scrollOffset; line < lines.size()
				&& line < scrollOffset + visibleLines; line++) {
			lineChars = (char[]) lines.elementAt(line);
			TextRenderer.drawChars(lineChars, 0, lineChars.length,
					okControlWidth - 4, textTop + 4 + (line - scrollOffset) * (lineHeight + 2),
					Graphics.TOP | Graphics.LEFT, g);
		}

		// Passes lines.size() - visibleLines + 1, which is 1 or less whenever all lines fit on the
		// page.
		host.drawScrollBar(scrollOffset, lines.size() - visibleLines + 1, bounds.width - 5, 24,
				bounds.height - 24 - 24, g);

		host.drawSoftKeyBar(confirmArmed, leftLabel, rightLabel, g);
	}

	protected final void handleKey(int keyCode) {
		int keyAction = display.getGameAction(keyCode);
		boolean isActionKey = keyCode == Canvas.KEY_NUM5;
		// If confirmation is armed and key 5 makes host.openCurrentTarget() return true, the key
		// is used up. Otherwise soft keys go to the listener, which show must have set, and UP or
		// DOWN scroll the page.
		if (!(confirmArmed && isActionKey && host.openCurrentTarget())) {
			if (keyCode == Platform.rightSoftKey())
				listener.onRightSoftKey(this);
			else if (keyCode == Platform.leftSoftKey())
				listener.onLeftSoftKey(this);
			// Down stops once the last line is visible, so scrollOffset never exceeds
			// lines.size() - visibleLines.
			if (keyAction == Canvas.UP) {
				if (scrollOffset > 0)
					scrollOffset--;
			} else if (keyAction == Canvas.DOWN
					&& scrollOffset + visibleLines < lines.size())
				scrollOffset++;

		}
	}

	/**
	 * Static, so it reflects the latest show call no matter which caller asks.
	 */
	public static int getResultCode() {
		return resultCode;
	}

}
