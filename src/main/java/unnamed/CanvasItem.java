package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A page shown as a tab of a ScreenParams host. It draws in the host's content area, takes the
 * keys the host passes on, and names the two soft-key labels in title and subtitle.
 */
public abstract class CanvasItem {
	/** The tab icon. */
	public Image image;
	/** Left soft-key label. */
	public String title;
	/** Right soft-key label. */
	public String subtitle;
	/** The host, set when the page is bound to it. */
	protected ScreenParams parent;
	public boolean visible;
	private final String name;
	private boolean selected;
	private boolean active;

	public CanvasItem(Image image, String name) {
		this.image = image;
		this.name = name;
	}

	public abstract void draw(Graphics g);

	/** A key for the page. */
	public void onTap(int keyCode) {
	}

	/** True while the page wants LEFT and RIGHT for itself instead of switching tabs. */
	public boolean canFocus() {
		return false;
	}

	/** The page became the selected tab. */
	public void enter() {
	}

	/** The page stopped being the selected tab. */
	public void exit() {
	}

	/** The host's size changed. */
	public void update() {
	}

	protected void setParent(ScreenParams parent) {
		this.parent = parent;
	}

	public final String getName() {
		return name;
	}

	public final String getTitle() {
		return title == null ? "" : title;
	}

	public final String getSubtitle() {
		return subtitle == null ? "" : subtitle;
	}

	/**
	 * An overlay (dialog or menu) is shown over the page or taken away. Showing it also marks the
	 * page active, so that the host draws the shadow over it once.
	 */
	public final void setSelected(boolean shown) {
		selected = shown;
		active = shown;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final boolean isActive() {
		return active;
	}

	/** Sets the active mark; the host clears it once it has drawn the shadow. */
	public final void deactivate(boolean active) {
		this.active = active;
	}
}
