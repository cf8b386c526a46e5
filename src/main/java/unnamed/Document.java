package unnamed;

/**
 * Data a transfer brought in, as the transfer engine reports it to its handleStatus: a whole
 * received (or sent) file kept in memory, or one frame of a video session.
 */
public final class Document {

	public final long targetId;
	public final String name;
	public final byte[] data;

	public Document(long targetId, String name, byte[] data) {
		this.targetId = targetId;
		this.name = name;
		this.data = data;
	}
}
