package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class KeyFilterCanvas extends Canvas {
	int softKeyLeft = -8, softKeyRight = -6, softKeyCenter = -7;

	protected final void paint(Graphics g) {
	}

	/**
	 * True for the codes of '0' to '9' (48 to 57), '#' (35) and '*' (42).
	 */
	public static boolean isNumericKey(int keyCode) {
		if ((keyCode >= Math.min(48, 57) && keyCode <= Math.max(48, 57))
				|| keyCode == 35 || keyCode == 42) {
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
