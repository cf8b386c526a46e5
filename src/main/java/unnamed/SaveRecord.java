/*
 * Packet subclass holding a type byte, id and value arrays, start and end times, and byte buffers.
 */
package unnamed;

public final class SaveRecord extends Packet {
	public byte type = 0;

	public long[] ids = null;

	public long[] values = null;

	public long startTime = 0;

	public long endTime = 0;

	public byte[] payload = null;

	public byte[] extra = null;

}
