package unnamed;

/**
 * Reply 114 to the account check: action 2 and the account's flags (bit 12 = has an avatar).
 */
public final class AckMessage extends Packet {
	public byte action;

	public long flags;
}
