package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The app's own clipboard: text copied from a message can be pasted into text boxes and fields.
 */
public final class Capability {
	private static String clipboard;

	private Capability() {
	}

	/** The clipboard exists in every build. */
	public static boolean isSupported() {
		return true;
	}

	/** True when the clipboard holds text to paste. */
	public static synchronized boolean isEnabled() {
		return clipboard != null && clipboard.length() > 0;
	}

	/** 1 when the clipboard holds text, 0 when it is empty. */
	public static int getClipboardState() {
		return isEnabled() ? 1 : 0;
	}

	public static synchronized void copyText(String text) {
		clipboard = text;
	}

	/** The copied text, or null. */
	public static synchronized String getClipboardText() {
		return clipboard;
	}

	/**
	 * Inserts the copied text at the caret. Returns 0, or -1 when the result would exceed the box's
	 * maximum size or break its constraints (nothing is inserted then).
	 */
	public static int paste(TextBox box) {
		String text = getClipboardText();
		if (text == null) {
			return 0;
		}
		if (box.size() + text.length() > box.getMaxSize()) {
			return -1;
		}
		try {
			box.insert(text, box.getCaretPosition());
			return 0;
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	/** As paste(TextBox), for a form's text field. */
	public static int paste(TextField field) {
		String text = getClipboardText();
		if (text == null) {
			return 0;
		}
		if (field.size() + text.length() > field.getMaxSize()) {
			return -1;
		}
		try {
			field.insert(text, field.getCaretPosition());
			return 0;
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}
}
