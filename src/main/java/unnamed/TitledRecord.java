package unnamed;

/**
 * Record (an mttsms) whose value starts empty and whose href starts null.
 */
public final class TitledRecord extends ListNode {
	public String value = "";

	public String href = null;

}
