package unnamed;

/**
 * An mttmms element (type 306): the MMS text (value) and the address (href).
 */
public final class AudioNode extends ListNode {
	public String value = null;

	public String href = null;
}
