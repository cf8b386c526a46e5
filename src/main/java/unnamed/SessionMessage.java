package unnamed;

/**
 * Reply and push 90: action 1 presence push, 2 reply to a status request, 3 reply to a full info
 * request; the user (uin and targetId hold the same id), status, mode and the profile text.
 */
public final class SessionMessage extends Packet {
	public byte action;

	public long uin;

	public long targetId;

	public short status;

	public short mode;

	public String details = "";
}
