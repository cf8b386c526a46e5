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
	 * @param t
	 *            报文类型
	 * @param d
	 *            报文字节流
	 * @param l
	 *            回调侦听器
	 */
	public Frame( short t, byte[] d, Callback l ) {
		type = t;
		data = d;
		listener = l;

		// The command is read as a short at offset 5, so it needs bytes 5 and 6. Shorter or null
		// data leaves cmd at -1.
		if ( d != null && d.length > 6 ) {
			cmd = Base64.readShort( d, 5 );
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
