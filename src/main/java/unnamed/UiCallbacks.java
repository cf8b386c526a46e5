/*
 * Callbacks a view implements so other code can drive it: state, selecting and applying items with
 * a canApplyItem check, menus, scrolling, text and item updates, pause, resume and finish,
 * messages and send errors.
 */
package unnamed;

import java.util.Vector;

/**
 * UI回调方法集合。
 */
public interface UiCallbacks
{
	void setState(short state);
	void setStateWithTime(short state, long when);
	boolean applyItem(MessageList item, Event event);
	void clearSelection();
	void setBusy(boolean busy);
	void selectItem(MessageList item);
	void showMenu();
	void hideMenu();
	void refresh();
	void scrollUp();
	void scrollDown();
	void appendText(StringBuffer text, boolean prepend);
	void setItems(Vector items);
	void reset();
	boolean isKeyHeld(int keyCode);
	void pause();
	void resume();
	void finish();
	void showMessage(String text, boolean important);
	void clearMessage();
	boolean canApplyItem(MessageList item, Event event);
	void onSendError(int code);
	void updateView();
}
