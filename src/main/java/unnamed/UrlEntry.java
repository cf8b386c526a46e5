package unnamed;

/**
 * value starts as an empty string; href stays null until set (an mtttel).
 */
public final class UrlEntry extends ListNode {

	public String href;

	public String value= "";

	public UrlEntry() {
		super();
	}
}
