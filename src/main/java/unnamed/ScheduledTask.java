/*
 * Base for objects identified by a long id, with an icon id, a type and a running flag whose
 * accessors are synchronized. compareTo orders these objects by id, and equals decides identity by
 * type and mode.
 */
package unnamed;

import java.util.Vector;

/**
 * 聊天对象（好友、群、消息队列）的基类：编号、图标编号与类型。
 */
public abstract class ScheduledTask
{
	protected long	id;
	protected short iconId;
	protected boolean running = false;
	protected Vector entries = new Vector();
	protected short type = 0;
	/**
	 * equals compares by id in mode 100 and by tag in mode 101.
	 */
	protected int mode = 100;
	protected String tag = "";

	// 返回名字。
	public abstract String getName();
	
	/*
	 * 返回当前是否已经启动。
	 */
	public final synchronized boolean isRunning()
	{
		return running;
	}
	
	// 将自身设置为已调度。
	public synchronized void start()
	{
		running = true;
	}
	
	// 将自身设置为取消调度。
	public final synchronized void stop()
	{
		running = false;
	}

	// 返回图标编号。
	public short getIconId()
	{
		return iconId;
	}
	
	// 设置图标编号。
	public final void setIconId(final short value)
	{
		iconId = value;
	}

	// 返回编号（好友的号码、群号）。
	public final long getId()
	{
		return id;
	}

	// 按编号比较大小。
	public final int compareTo(final Object o)
	{
		// Gives the sign of the id difference; e.g. ids 7 and 3 give 1.
		final long t = id - ((ScheduledTask)o).id;
		
		if (t > 0)
			return 1;
		else if (t < 0)
			return -1;
		else
			return 0;
	}
	
	// 判断是否为同一任务。类型9、10要求类型相同；类型9时模式100按编号比较，101按标签比较。
	public boolean equals(final Object o)
	{
		boolean ok = false;
				
		// A null or foreign argument ends up in the catch and yields false.
		try
		{
			ScheduledTask other = (ScheduledTask)o;

			// Types other than 9 and 10 match on id alone, and type 10 also needs equal types.
			// Type 9 needs equal type and mode, then equal ids in mode 100 or equal non-empty tags
			// in mode 101.
			if (this.type != 9 && other.type != 9)
			{
				if (this.type != 10 && other.type != 10)
					ok = this.id == other.id;
				else
					ok = this.type == other.type
						&& this.id == other.id;
			}
			else if (this.type == other.type && this.mode == other.mode)
			{
				if (this.mode == 100)
					ok = this.id == other.id;
				else
					ok = this.mode == 101
						&& tag != null && other.tag != null
						&& tag.length() > 0 && other.tag.length() > 0
						&& tag.equals(other.tag);
			}
		}
		catch (final RuntimeException e)
		{
		}
		
		return ok;
	}

	public final short getType()
	{
		return type;
	}
	
	public final void setType(final short value)
	{
		type = value;
	}

	// 设置模式。
	public final void setMode(final int value)
	{
		mode = value;
	}
	
	// 取模式。
	public final int getMode()
	{
		return mode;
	}
}
