package unnamed;

/**
 * Start-up hook for background work, called once by StartupTask; its requests would report through
 * ResultCallback. No part of the app hands it work, so start() only records that it was started.
 */
public final class Threads
{
	private static boolean started = false;

	public static synchronized void start()
	{
		started = true;
	}
}
