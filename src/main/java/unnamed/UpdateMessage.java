package unnamed;

/**
 * Reply 107: the action asked for and, for action 3, the status of each id.
 */
public final class UpdateMessage extends Packet {
	public byte action;

	public long[] ids = new long[0];

	public short[] statuses = new short[0];
}
