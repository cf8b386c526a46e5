package unnamed;

/**
 * label starts as an empty string; link stays null until set.
 */
public final class UrlEntry extends ListNode {

	public String link;

	public String label= "";

	public UrlEntry() {
		super();
	}
}
