package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The category drop-down of PicPostScreen: while the category field is being edited it lists the
 * categories from the server under the field. UP and DOWN move the choice, FIRE takes it: the post
 * gets the category, the editing ends and the focus goes on to the body.
 */
final class CaretPainter {

	private static final int MAX_ROWS = 5;

	private final PicPostScreen owner;
	private int selected;
	private int top;

	CaretPainter(PicPostScreen owner) {
		this.owner = owner;
	}

	/** Starts again from the category now chosen. */
	final void restart() {
		this.selected = PicPostScreen.getPageIndex(this.owner);
		this.top = 0;
		scrollToSelected();
	}

	/** gameAction: UP (1), DOWN (6) or FIRE (8). */
	final void handleKey(int gameAction) {
		String[] pages = PicPostScreen.getPages(this.owner);
		if (pages == null || pages.length == 0) {
			return;
		}
		if (gameAction == 1) {
			this.selected = (this.selected + pages.length - 1) % pages.length;
		} else if (gameAction == 6) {
			this.selected = (this.selected + 1) % pages.length;
		} else if (gameAction == 8) {
			if (this.selected >= pages.length) {
				this.selected = 0;
			}
			PicPostScreen.setPageIndex(this.owner, this.selected);
			this.owner.textStore.setNotice(pages[this.selected]);
			PicPostScreen.clearFocus(this.owner, false);
			this.owner.onIndexChanged(this.selected);
			return;
		}
		scrollToSelected();
	}

	private void scrollToSelected() {
		if (this.selected < this.top) {
			this.top = this.selected;
		} else if (this.selected >= this.top + MAX_ROWS) {
			this.top = this.selected - MAX_ROWS + 1;
		}
	}

	/** Draws the list under the category field. */
	final void paint(Graphics g) {
		String[] pages = PicPostScreen.getPages(this.owner);
		if (pages == null || pages.length == 0) {
			return;
		}
		Rect field = PicPostScreen.getAreas(this.owner)[1];
		int rowHeight = TextRenderer.normalFont.getHeight() + 4;
		int rows = Math.min(pages.length, MAX_ROWS);
		int y = field.y + field.height;
		Theme theme = this.owner.renderer.theme;
		UiPainter.drawBorder(field.x, y, field.width, rows * rowHeight + 2, theme.focusPanelShade, theme.bgColor, g);
		g.setFont(TextRenderer.normalFont);
		for (int i = 0; i < rows && this.top + i < pages.length; i++) {
			int index = this.top + i;
			if (index == this.selected) {
				g.setColor(theme.focusPanelColor);
				g.fillRect(field.x + 1, y + 1 + i * rowHeight, field.width - 2, rowHeight);
			}
			g.setColor(theme.textColor);
			TextRenderer.drawText(pages[index], field.x + 4, y + 3 + i * rowHeight, Graphics.LEFT | Graphics.TOP, g);
		}
	}
}
