/*
 * Builds a fixed-size header as a byte array. setHeader fills in the per-packet ids, and toBytes
 * then writes the fields at fixed offsets into a new SIZE-byte array.
 */
package unnamed;

// Fixed-size packet header, serialized by toBytes().

public class PacketHeader extends Timestamped {
	public static int SIZE = 40;

	public byte majorVersion = 12;

	public byte minorVersion = 23;

	public long sentTime;

	public short protocol = 0x0005;

	public long checksum = 0x0000000000000000L;

	public byte[] uuid = new byte[16];

	public long userId;

	public long sessionId;

	public short seqNo;

	public short flags;

	public final void setHeader(long uid, long sesId, short seqno, short flg) {
		this.userId = uid;
		this.sessionId = sesId;
		this.seqNo = seqno;
		this.flags = flg;
	}

	/**
	 * Each call stamps sentTime with the current clock before writing it, so two calls on the same
	 * header can give different bytes and the field changes as a side effect.
	 */
	public final byte[] toBytes() {
		byte[] b = new byte[SIZE];
		b[0] = this.majorVersion;
		b[1] = this.minorVersion;
		Base64.putLong(b, 2, this.userId);
		Base64.putLong(b, 6, this.sessionId);
		Base64.putBytes(b, 10, this.uuid, 16);
		Base64.putShort(b, 26, this.seqNo);
		Base64.putShort(b, 28, this.flags);
		this.sentTime = System.currentTimeMillis();
		Base64.putLong(b, 30, this.sentTime);
		Base64.putShort(b, 34, this.protocol);
		Base64.putLong(b, 36, this.checksum);
		return b;
	}

}
