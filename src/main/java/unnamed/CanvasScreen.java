package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen drawn on the GameCanvas. The canvas shows one at a time and calls its hooks: paint,
 * handleKey, setVisible when it is shown, onHide when it is replaced or the canvas is hidden, and
 * setBounds when the canvas size changes. The hooks are protected so that subclasses may keep
 * them protected; the canvas reaches them within the package.
 */
public abstract class CanvasScreen {
	protected GameCanvas display;
	/** The screen's area, at first the canvas bounds. */
	protected Rect bounds;
	private boolean fullScreen;

	public CanvasScreen(GameCanvas display) {
		this.display = display;
		Rect b = display.getBounds();
		this.bounds = new Rect(b.x, b.y, b.width, b.height);
	}

	protected abstract void paint(Graphics g);

	protected void handleKey(int keyCode) {
	}

	/** The screen is shown; fromBack is true when the canvas itself comes back (showNotify). */
	protected void setVisible(boolean fromBack) {
	}

	protected void onHide() {
	}

	protected void setBounds(int x, int y, int w, int h) {
		bounds.set(x, y, w, h);
		layout();
	}

	/** Called after the bounds change. */
	protected void layout() {
	}

	public final Rect getArea() {
		return bounds;
	}

	/** The screen covers the whole canvas (it is opaque). */
	public final void setFullScreen(boolean b) {
		fullScreen = b;
	}
}
