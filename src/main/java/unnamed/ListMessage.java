package unnamed;

/**
 * Reply 106: action 1 (set nickname; result 0 = saved) or 3 (nicknames and statuses of ids).
 */
public final class ListMessage extends Packet {
	public byte action;

	public byte result;

	public long[] ids = new long[0];

	public long[] stamps = new long[0];

	public String[] names = new String[0];

	public short[] statuses = new short[0];

	public short[] modes = new short[0];
}
