package unnamed;

/**
 * A rectangle: position and size, in pixels. Screens keep their area in one, and clip state is
 * saved in one (GraphicsUtil.saveClip).
 */
public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect() {
	}

	public Rect(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public final void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
