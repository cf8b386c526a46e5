package unnamed;

/**
 * Plain group record: type, group number, version, timestamp and rank.
 */
public final class GroupInfo extends Packet {
	/**
	 * 类型
	 */
	public short	type;
	/**
	 * 群号
	 */
	public long		groupId;
	/**
	 * 版本号
	 */
	public short	version;
	/**
	 * 时间戳
	 */
	public long		timeout;
	/**
	 * 权限
	 */
	public short	rank;
	
}
