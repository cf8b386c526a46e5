package unnamed;

import java.util.Vector;

/**
 * What AccountStore tells the messaging panel (MenuScreen) besides the UiCallbacks: the login is
 * done (showTabs), a group message came (onConfirm, true when the open chat took it), a group's
 * members (onListUpdated), the own avatar (setIcons), and the recent chats changed (onStop).
 */
public interface SessionListener {
	void showTabs();

	boolean onConfirm(ContactItem group, Event event);

	void onListUpdated(int selected, Vector members);

	void setIcons(byte gender, byte[] avatar);

	void onStop();
}
