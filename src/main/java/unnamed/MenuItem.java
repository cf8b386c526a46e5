package unnamed;

/**
 * One entry of a CommandMenu: a label, a command id and the KeyHandler that receives the id.
 * Style 0 is a normal entry, 1 opens a submenu, 2 is disabled and 3 is a disabled submenu entry.
 */
public final class MenuItem {
	public final String label;
	public final int id;
	public final KeyHandler target;
	public final int style;

	public MenuItem(String label, int id, KeyHandler target, int style) {
		this.label = label == null ? "" : label;
		this.id = id;
		this.target = target;
		this.style = style;
	}

	public final boolean isEnabled() {
		return style == 0 || style == 1;
	}

	public final boolean hasSubmenu() {
		return style == 1 || style == 3;
	}

	/** Passes the id to the target; a disabled entry does nothing. */
	public final void select() {
		if (isEnabled() && target != null) {
			target.onCommand(id);
		}
	}
}
