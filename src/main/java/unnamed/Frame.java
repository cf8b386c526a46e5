package unnamed;

public final class Frame {
	/**
	 * 报文字节流
	 */
	public byte[]	data;
	/**
	 * 报文类型
	 */
	public short	type		= 0;
	/**
	 * 回调监听器
	 */
	public Callback listener	= null;

	/**
	 * 报文命令
	 */
	private short	cmd			= -1;
	/**
	 * 构造器
	 * 
	 * @param type
	 *            报文类型
	 * @param data
	 *            报文字节流
	 * @param listener
	 *            回调侦听器
	 */
	public Frame( short type, byte[] data, Callback listener ) {
		this.type = type;
		this.data = data;
		this.listener = listener;

		// The command is read as a short at offset 5, so it needs bytes 5 and 6. Shorter or null
		// data leaves cmd at -1.
		if ( data != null && data.length > 6 ) {
			cmd = Base64.readShort( data, 5 );
		}

	}
	
	/**
	 * 获得报文命令
	 * 
	 * @return short
	 */
	public final short getCmd() {
		return cmd;
	}
	
}
