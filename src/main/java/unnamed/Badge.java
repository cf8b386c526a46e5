package unnamed;

/**
 * One file transfer of the transfer manager (PanelMenu), as the chat screen and the contact list
 * show it. kind: 0 file, 1 voice clip, 2 video session, 3 picture. state:
 * outgoing 0 offered, 2 accepted by the peer, 3 sending, 6 sent; 1 refused by the peer,
 * 4 cancelled here, 5 cancelled by the peer, 7 failed;
 * incoming 28 offered, 29 accepted here, 30 receiving, 31 received; 24 refused here,
 * 25 failed, 26 cancelled by the peer, 27 cancelled here;
 * 8 shows statusText; 20-23 errors reported through the chat screen's onFileError
 * (20 another transfer is running here, 21 the peer is busy).
 */
public final class Badge {

	public int id;
	public int kind;
	public int state;
	public long size;
	public long transferred;
	public String fileName;
	public String statusText;
	/** The peer's uin. */
	public long targetId;

	/** True for a transfer the peer offered. */
	boolean incoming;
	/** The folder of the file on this device ("" when the data is only in memory). */
	String filePath = "";
	/** Outgoing data: bytes, or a file of the device store. */
	byte[] data;
	StreamSource source;
	/** Where accepted incoming data goes. */
	TransferSink sink;

	Badge(int id, int kind, long targetId, String fileName, long size, boolean incoming) {
		this.id = id;
		this.kind = kind;
		this.targetId = targetId;
		this.fileName = fileName;
		this.size = size;
		this.incoming = incoming;
		this.state = incoming ? 28 : 0;
	}

	/**
	 * True while the transfer has not reached an end state. A video session runs in 30 on the
	 * receiving side and 31 on the offering side.
	 */
	public final boolean isRunning() {
		return this.state == 0 || this.state == 2 || this.state == 3 || this.state == 8
			|| this.state == 28 || this.state == 29 || this.state == 30 || this.kind == 2 && this.state == 31;
	}
}
