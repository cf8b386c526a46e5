package unnamed;

// A name-value pair of strings.

public final class NamedValue extends ListNode {
	public String name = null;

	public String value = null;

	/**
	 * Both strings stay null until the caller assigns them.
	 */
	public NamedValue() {
	}

}
