package unnamed;

/**
 * Listener of a dialog (NoticeBar, TextPageScreen, EmojiPicker), called by role: confirm on the
 * physical left soft key (-6), cancel on the physical right soft key (-7), and FIRE.
 */
public interface ActionListener {
	/** Confirm (OK): the physical left soft key, Platform.leftSoftKey(). */
	void onLeftSoftKey(Object src);

	/** Cancel: the physical right soft key, Platform.rightSoftKey(). */
	void onRightSoftKey(Object src);

	/** The FIRE key. */
	void onFire(Object src);
}
