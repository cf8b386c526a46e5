package unnamed;

/**
 * Reply 91 (search by nickname): the users found, as uin, face and nickname.
 */
public class IdsMessage extends Packet {
	public long[] roomIds = new long[0];

	public short[] roomTypes = new short[0];

	public String[] titles = new String[0];
}
