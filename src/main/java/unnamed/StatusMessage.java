package unnamed;

/**
 * Reply 92 to an add-friend query: result 0 added, 1 verification needed, 2 refused, other failed.
 */
public final class StatusMessage extends Packet {
	public byte result;
}
