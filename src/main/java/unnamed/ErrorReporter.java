package unnamed;

/**
 * Reports a failed protocol command: the command and the error code the server gave. The last
 * failure is kept.
 */
public final class ErrorReporter {
	private static int lastCommand;
	private static int lastError;

	private ErrorReporter() {
	}

	public static synchronized void reportError(int command, int errorCode) {
		lastCommand = command;
		lastError = errorCode;
		System.out.println("command " + command + " failed, error " + errorCode);
	}

	public static synchronized int getLastCommand() {
		return lastCommand;
	}

	public static synchronized int getLastError() {
		return lastError;
	}
}
