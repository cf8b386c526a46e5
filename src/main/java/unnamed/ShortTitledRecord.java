package unnamed;

/**
 * Record (an mttapp) with app at zero and value and cmd null.
 */
public final class ShortTitledRecord extends ListNode {
	public short app = 0x0000;

	public String value = null;

	public String cmd = null;

}
