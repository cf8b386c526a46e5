package unnamed;

/**
 * Record with flags at zero and name and detail null.
 */
public final class ShortTitledRecord extends ListNode {
	public short flags = 0x0000;

	public String name = null;

	public String detail = null;

}
