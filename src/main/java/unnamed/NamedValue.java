package unnamed;

// A title-href pair of strings (an mttmark bookmark).

public final class NamedValue extends ListNode {
	public String title = null;

	public String href = null;

	/**
	 * Both strings stay null until the caller assigns them.
	 */
	public NamedValue() {
	}

}
