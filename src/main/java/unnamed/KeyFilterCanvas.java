package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class KeyFilterCanvas extends Canvas {
	int clearKey = -8, leftSoftKey = -6, rightSoftKey = -7;

	protected final void paint(Graphics g) {
	}

	/**
	 * True for the codes of '0' to '9', '#' and '*'.
	 */
	public static boolean isNumericKey(int keyCode) {
		if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
				|| keyCode == KEY_POUND || keyCode == KEY_STAR) {
			return true;
		}
		return false;
	}

	// Digit, '#' and '*' keys never map to a game action.
	public final int getGameAction(int keyCode) {
		int ret = -1;
		if (!isNumericKey(keyCode)) {
			try {
				// A key code the platform rejects leaves the result at -1.
				ret = super.getGameAction(keyCode);
			}

			catch (IllegalArgumentException e) {
			}
		}

		return ret;
	}

}
