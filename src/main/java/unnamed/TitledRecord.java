package unnamed;

/**
 * Record whose title starts empty and whose body starts null.
 */
public final class TitledRecord extends ListNode {
	public String title = "";

	public String body = null;

}
