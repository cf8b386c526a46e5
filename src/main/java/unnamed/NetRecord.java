package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Base for queued network work. The uid is taken once at construction and never changes. An end or
 * deadline of -1 means not set. The record stays not done until setDone is called.
 */
public abstract class NetRecord implements Identifiable {
	/**
	 * ID
	 */
	private final int		uid			= IdGenerator.nextId();
	/**
	 * 代码
	 */
	public short			code		= 0;
	/**
	 * 任务开始时间戳
	 */
	public long				start		= 0;
	/**
	 * 任务完成信号时间戳
	 */
	public long				end			= -1;
	/**
	 * 任务开始后的最后期限时间戳
	 */
	public long				deadline	= -1;
	/**
	 * 优先级
	 */
	public byte				priority	= -1;
	/**
	 * 附件
	 */
	protected Vector		items		= new Vector();
	
	/**
	 * 任务是否完成
	 */
	private boolean			done		= false;

	/**
	 * 执行该记录完成指定的工作
	 */
	public abstract void run();

	/**
	 * 默认没有完成，因为还没开始
	 * 
	 * @param ucode
	 *            代码
	 * @param pr
	 *            优先级
	 */
	public NetRecord( short ucode, byte pr ) {
		// Only the code and priority are set here, so start stays 0.
		code = ucode;
		priority = pr;
	}


	public final int getUid() {
		return uid;
	}

	/**
	 * 项目总数
	 * 
	 * @return int
	 */
	public final int getCount() {
		return items.size();
	}

	/**
	 * 执行是否完成
	 * 
	 * @return boolean
	 */
	public final boolean isDone() {
		return done;
	}

	public final void setDone( boolean done ) {
		this.done = done;
	}

	public void clear() {
		// Removes the attachments; getCount then returns 0.
		items.removeAllElements();
	}

	public void add( Object target ) {
		items.addElement( target );
	}

	/**
	 * 准备需要发送的数据
	 * 
	 * @param dos
	 *            DataOutputStream
	 * @throws IOException
	 */
	public abstract void write( DataOutputStream dos ) throws IOException;

	/**
	 * 响应后解析用的
	 * 
	 * @param is
	 *            DataInputStream
	 * @throws IOException
	 */
	public abstract void read( DataInputStream is ) throws IOException;
}
