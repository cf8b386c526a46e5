package unnamed;

/**
 * The UI texts by index. The string table is not part of this build, so each text is the
 * placeholder "#" followed by its index.
 */
public final class UiStrings {
	private UiStrings() {
	}

	public static String getString(int id) {
		return "#" + id;
	}

	/** The placeholder of id followed by the arguments, each after a space. */
	public static String formatString(int id, String[] args) {
		StringBuffer sb = new StringBuffer(getString(id));
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				sb.append(' ').append(args[i]);
			}
		}
		return sb.toString();
	}
}
