package unnamed;

/**
 * Base of the decoded protocol packets: the command code, the reply status (0 ok, 1 error) and the
 * error code (ServerClient.readFrames). status/state and error/errorCode hold the same values under the
 * two names the handlers read.
 */
public abstract class Packet {
	public short command;

	public byte status;

	public byte state;

	public short error;

	public short errorCode;
}
