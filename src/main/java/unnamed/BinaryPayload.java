/*
 * Packet that carries a byte array together with a separate size.
 */
package unnamed;

public final class BinaryPayload extends Packet {

	/**
	 * 数据
	 */
	public byte[]	payload;
	/**
	 * 长度
	 */
	public long		size;
}
