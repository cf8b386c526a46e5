/*
 * Draws a notice strip at the bottom of a canvas in one of two modes and passes keys from it on to
 * an ActionListener. show() or setText() store the text in pending and drop the wrapped lines.
 * paint() then wraps them lazily through layoutLines(), at a width that depends on the mode. It
 * either draws the first row in a framed box with a moving highlight window, or hands off to
 * drawLines() for a paged panel. handleKey() pages that panel and forwards soft keys and FIRE; the
 * static active and shown flags are shared by every instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class NoticeBar {
	/**
	 * Wrapped rows as char[] arrays; null means pending must be wrapped again on the next paint().
	 */
	private Vector lines;
	private final Font font;
	private final int lineHeight;
	private boolean scrolling;
	/**
	 * Pixel position of the highlight window in scrolling mode, advanced by 3 per paint and
	 * wrapped to 0 at twice the scroll range.
	 */
	private int scrollOffset;
	/**
	 * -1 while no dialog is open; set by show() and put back to -1 by reset().
	 */
	private int dialogId;
	private GameContext app;
	private ActionListener listener;
	private String leftLabel;
	private String rightLabel;
	private static boolean active;
	private String pending;
	/**
	 * Index of the top row in line mode; DOWN only advances it while rows remain below the page.
	 */
	private int firstLine;
	private int visibleLines;
	/**
	 * Whether the shadow band behind line mode has been painted since the last show() or
	 * invalidate(), so the band is drawn once rather than every frame.
	 */
	private boolean drawn;
	private static int idCounter;
	private static boolean shown;
	private boolean backgroundEnabled;

	/**
	 * Returns 0, 1, 2 and so on across all instances; SmsComposer takes its request id from here.
	 */
	public static final int nextId() {
		return idCounter++;
	}

	public NoticeBar(GameContext app) {
		this.lines = null;
		this.font = TextRenderer.smallFont;
		this.lineHeight = this.font.getHeight();

		this.scrolling = true;
		this.scrollOffset = 0;
		this.dialogId = -1;

		this.pending = null;
		this.firstLine = 0;
		this.visibleLines = 3;
		this.drawn = false;

		this.backgroundEnabled = true;

		this.app = app;
	}

	/**
	 * Paints the line-mode panel so that its bottom sits near y and it grows upward with the
	 * number of rows shown, at most visibleLines.
	 */
	private void drawLines(int y, Graphics g) {
		if ((!this.drawn) && (this.backgroundEnabled)) {
			UiPainter.drawShadowBand(g, 0, 0,
					this.app.display.getWidth(),
					this.app.display.getHeight() - 24);

			this.drawn = true;
		}

		int lineCount = this.lines == null ? 0 : this.lines.size();
		int showCount = Math.min(lineCount, this.visibleLines);

		int offsetX = 0;
		int width = this.app.display.getWidth();
		// With a 12-px font and 5 rows, showCount is 3 and height is 3 * 14 + 8 = 50, so for y =
		// 200 the panel top yTopRaw is 149.
		int height = showCount * (this.lineHeight+2) + 8;

		int yTopRaw = y - height - 1;
		int yTop = yTopRaw;

		int offsetY = 4;
		int xLeft = 8;
		int iconOffset = (this.lineHeight+2 - 16) / 2;

		g.setColor(this.app.theme.barColor);
		g.fillRect(offsetX, yTopRaw+offsetY, width, height);

		g.setColor(this.app.theme.barColor);
		// The insets 4, 2, 1, 1 shorten the four top rows to round the panel's upper corners.
		g.drawLine(offsetX + 4, yTop, offsetX + width - 5, yTop);
		g.drawLine(offsetX + 2, yTop + 1, offsetX + width - 3, yTop + 1);
		g.drawLine(offsetX + 1, yTop + 2, offsetX + width - 2, yTop + 2);
		g.drawLine(offsetX + 1, yTop + 3, offsetX + width - 2, yTop + 3);

		int textX = 32;

		g.setColor(this.app.theme.textColor);
		for (int i = this.firstLine; i < lineCount; i++) {
			// The alert icon goes beside row 0 only, so it shows only while the page starts at the
			// top; iconOffset centres a 16-px icon in one row height.
			if (i == 0) {
				g.drawImage(ImageLoader.load("/alert.png"),
						offsetX + xLeft, offsetY + iconOffset + yTopRaw,
						Graphics.TOP | Graphics.LEFT);
				g.setColor(this.app.theme.textColor);
			}

			// Stops after visibleLines rows even when more remain.
			if (i >= this.firstLine + this.visibleLines) {
				break;
			}
			char[] line = (char[])this.lines.elementAt(i);

			int lineY = yTopRaw+offsetY + (i - this.firstLine) * (this.lineHeight+2);
			TextRenderer.drawChars(line, 0, line.length, textX, lineY,
					Graphics.TOP | Graphics.LEFT, g);
		}
	}

	// wraps the pending text into lines for the current mode
	private void layoutLines() {
		if (this.pending == null) {
			this.lines = new Vector();
		} else {
			if (this.scrolling) {
				// Scrolling mode keeps a 5-px margin each side; line mode also leaves room for the
				// icon column, giving a width of display width minus 41.
				this.lines = GraphicsUtil.wrapText(this.pending, this.font,
						this.app.display.getWidth() - 10);
			} else {
				this.lines = GraphicsUtil.wrapText(this.pending, this.font,
						this.app.display.getWidth() - 20 - 16 - 5);
			}
			// pending is kept, so a switch of mode in setScrolling() wraps it again.
		}
	}

	public final void paint(int y, Graphics g) {
		g.setFont(this.font);

		// setText() and setScrolling() null lines, so the first paint after either one wraps
		// again.
		if ((this.pending != null) && (this.lines == null)) {
			layoutLines();
		}

		if (this.scrolling) {
			// show scrolling
			String text = (this.lines == null ? 0 : this.lines.size()) > 0 ?
					new String((char[])this.lines.elementAt(0)) : "";

			int boxWidth = this.app.display.getWidth() - 8;
			int boxHeight = this.lineHeight + 6;

			int yPos0 = y - this.lineHeight - 6 - 4;
			int yTop = 2;
			int innerHeight = boxHeight - 4;

			int innerY = yPos0 + yTop;
			// Distance the 69-px highlight window travels; for a 176-px display boxWidth is 168
			// and scrollRange is 95.
			int scrollRange = boxWidth - 4 - 65 - 4;

			g.setColor(this.app.theme.panelColor);
			g.fillRect(0, yPos0 - 4, boxWidth + 8, boxHeight + 8);

			g.setColor(this.app.theme.highlightColor);
			g.drawLine(4 + 1, yPos0, 4 + boxWidth - 2, yPos0);
			g.drawLine(4 + 1, yPos0 + boxHeight - 1, 4 + boxWidth - 2, yPos0 + boxHeight - 1);

			g.drawLine(4, yPos0 + 1, 4, yPos0 + boxHeight - 2);
			g.drawLine(4 + boxWidth - 1, yPos0 + 1, 4 + boxWidth - 1, yPos0 + boxHeight - 2);

			g.setColor(this.app.theme.titleColor);
			// The title is drawn in titleColor, then again below in textColor clipped to the
			// highlight window, so the text under the window changes colour.
			TextRenderer.drawString(text, 4 + boxWidth / 2,
					yPos0 + (boxHeight - this.lineHeight) / 2,
					Graphics.TOP | Graphics.HCENTER, g);

			int dx;
			// Below scrollRange the window moves right; past it dx runs back left, so with range
			// 95 an offset of 120 gives dx = 6 + 190 - 120 = 76.
			if (this.scrollOffset < scrollRange) {
				dx = 6 + this.scrollOffset;
			} else {
				dx = 6 + scrollRange * 2 - this.scrollOffset;
			}

			g.setColor(this.app.theme.highlightColor);
			g.fillRect(dx, innerY, 69, innerHeight);

			Rect savedClip = GraphicsUtil.saveClip(g);
			g.setClip(dx, innerY, 69, innerHeight);

			g.setColor(this.app.theme.textColor);
			TextRenderer.drawString(text, 4 + boxWidth / 2,
					yPos0 + (boxHeight - this.lineHeight) / 2,
					Graphics.TOP | Graphics.HCENTER, g);

			// Restores the clip so that later drawing by the caller is not confined to the window.
			GraphicsUtil.restoreClip(savedClip, g);

			int step = 3;
			this.scrollOffset += step;
			// Offsets go 0, 3, 6 and so on, so with range 95 the step from 189 to 192 passes 190
			// and the sweep starts over.
			if (this.scrollOffset >= scrollRange * 2) {
				this.scrollOffset = 0;
			}
		} else {
			// show lines
			drawLines(y, g);
		}

		// Leaves the normal font selected for whatever the caller draws next.
		g.setFont(TextRenderer.normalFont);
	}

	public final void handleKey(int keyCode) {
		int action = this.app.display.getGameAction(keyCode);
		// Paging only applies in line mode; in scrolling mode UP and DOWN still reach the listener
		// checks below.
		if (!this.scrolling) {
			// pageup / pagedown
			if (action == Canvas.UP) {
				if (this.firstLine > 0) {
					this.firstLine -= 1;
				}
			} else if (action == Canvas.DOWN) {
				int lineCount = this.lines == null ? 0 : this.lines.size();
				// With 5 rows and 3 visible, DOWN stops at firstLine 2, where the last row sits at
				// the bottom of the page.
				if (this.firstLine + this.visibleLines < lineCount) {
					this.firstLine += 1;
				}
			}
		}

		// Soft keys are compared by raw key code before FIRE is checked by game action, so a soft
		// key whose action is FIRE reaches only its soft-key callback.
		if (this.listener != null) {
			if (keyCode == Platform.rightSoftKey()) {
				this.listener.onRightSoftKey(this);
			} else if (keyCode == Platform.leftSoftKey()) {
				this.listener.onLeftSoftKey(this);
			} else if (action == Canvas.FIRE) {
				this.listener.onFire(this);
			}
		}
	}

	/**
	 * A new text always starts at the top page.
	 */
	public final void setText(String text) {
		this.pending = text;
		this.lines = null;

		this.firstLine = 0;
	}

	/**
	 * Dropping lines forces a rewrap at the other mode's width; the chat item is selected exactly
	 * when line mode is on.
	 */
	public final void setScrolling(boolean b) {
		this.scrolling = b;
		this.lines = null;

		if (this.app.chatPanel.currentItem() != null) {
			this.app.chatPanel.currentItem().setSelected(!this.scrolling);
		}
	}

	/**
	 * Besides storing the text and labels, this sets both static flags and clears drawn so the
	 * shadow band is painted again for the new notice.
	 */
	public final void show(String text, String leftLabel, String rightLabel, boolean scrolling,
							int dialogId, ActionListener l, boolean drawBackground) {
		shown = true;
		this.listener = l;
		setText(text);
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.scrolling = scrolling;
		this.dialogId = dialogId;
		this.drawn = false;

		active = true;

		if (this.app.chatPanel.currentItem() != null) {
			this.app.chatPanel.currentItem().setSelected(!scrolling);
		}

		this.backgroundEnabled = drawBackground;
	}

	public final void showWithListener(int dialogId, ActionListener l) {
		// Opens an empty line-mode notice with the shadow band on, for callers that only need the
		// listener and dialog id.
		show(null, null, null, false, dialogId, l, true);
	}

	/**
	 * The soft-key labels and the static shown flag are kept; only clearShown() resets shown.
	 */
	public final void reset() {
		this.dialogId = -1;
		this.lines = null;

		this.listener = null;
		active = false;
		this.pending = null;
		this.firstLine = 0;

		if (this.app.chatPanel.currentItem() != null) {
			this.app.chatPanel.currentItem().setSelected(false);
		}

		this.backgroundEnabled = true;
	}

	public final void setLeftLabel(String label) {
		this.leftLabel = label;
	}

	public final void setRightLabel(String label) {
		this.rightLabel = label;
	}

	public final int getDialogId() {
		return this.dialogId;
	}

	public final String getLeftLabel() {
		return this.leftLabel == null ? "" : this.leftLabel;
	}

	public final String getRightLabel() {
		return this.rightLabel == null ? "" : this.rightLabel;
	}

	public final boolean isScrolling() {
		return this.scrolling;
	}

	public static boolean isActive() {
		return active;
	}

	public static boolean isShown() {
		return shown;
	}

	public static void clearShown() {
		shown = false;
	}

	/**
	 * The next line-mode paint redraws the shadow band.
	 */
	public final void invalidate(boolean force) {
		this.drawn = false;
	}
}
