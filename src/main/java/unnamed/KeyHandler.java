package unnamed;

/**
 * Listener of menu commands: a MenuItem calls it with its command id when the item is chosen.
 */
public interface KeyHandler {
	void onCommand(int id);
}
