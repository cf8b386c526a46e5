package unnamed;

/**
 * Reply 131: a list of ids (the first is the own uin).
 */
public final class IdListMessage extends Packet {
	public long[] ids = new long[0];
}
