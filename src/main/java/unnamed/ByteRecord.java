/*
 * A packet that carries a header, a payload and a timestamp; the header always starts as two
 * bytes.
 */
package unnamed;

public final class ByteRecord extends Packet {

	public byte[] header;

	public byte[] payload;

	public long timestamp;

	public ByteRecord() {
		super();
		this.header= new byte[2];
	}
}
