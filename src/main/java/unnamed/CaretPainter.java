package unnamed;

import javax.microedition.lcdui.Canvas;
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
		this.selected = PicPostScreen.getCategoryIndex(this.owner);
		this.top = 0;
		scrollToSelected();
	}

	/** gameAction: UP, DOWN or FIRE. */
	final void handleKey(int gameAction) {
		String[] categories = PicPostScreen.getCategories(this.owner);
		if (categories == null || categories.length == 0) {
			return;
		}
		if (gameAction == Canvas.UP) {
			this.selected = (this.selected + categories.length - 1) % categories.length;
		} else if (gameAction == Canvas.DOWN) {
			this.selected = (this.selected + 1) % categories.length;
		} else if (gameAction == Canvas.FIRE) {
			if (this.selected >= categories.length) {
				this.selected = 0;
			}
			PicPostScreen.setCategoryIndex(this.owner, this.selected);
			this.owner.content.setCategory(categories[this.selected]);
			PicPostScreen.stopEditing(this.owner, false);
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
		String[] categories = PicPostScreen.getCategories(this.owner);
		if (categories == null || categories.length == 0) {
			return;
		}
		Rect field = PicPostScreen.getAreas(this.owner)[1];
		int rowHeight = TextRenderer.normalFont.getHeight() + 4;
		int rows = Math.min(categories.length, MAX_ROWS);
		int y = field.y + field.height;
		Theme theme = this.owner.app.theme;
		UiPainter.drawBorder(field.x, y, field.width, rows * rowHeight + 2, theme.focusPanelShade, theme.bgColor, g);
		g.setFont(TextRenderer.normalFont);
		for (int i = 0; i < rows && this.top + i < categories.length; i++) {
			int index = this.top + i;
			if (index == this.selected) {
				g.setColor(theme.focusPanelColor);
				g.fillRect(field.x + 1, y + 1 + i * rowHeight, field.width - 2, rowHeight);
			}
			g.setColor(theme.textColor);
			TextRenderer.drawText(categories[index], field.x + 4, y + 3 + i * rowHeight, Graphics.LEFT | Graphics.TOP, g);
		}
	}
}
