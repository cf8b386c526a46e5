package unnamed;

/**
 * Reply 91 (search by nickname): the users found, as uin, face and nickname.
 */
public class IdsMessage extends Packet {
	public long[] uins = new long[0];

	public short[] faces = new short[0];

	public String[] nicknames = new String[0];
}
