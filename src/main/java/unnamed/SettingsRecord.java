package unnamed;

/**
 * Reply 108: the friend-group slots of the account and their names, pair by pair.
 */
public final class SettingsRecord extends Packet {
	public byte[] header = new byte[0];

	public String[] names = new String[0];
}
