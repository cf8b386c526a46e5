package unnamed;

/**
 * Reports a failed protocol command: the command and the error code the server gave.
 */
public final class ErrorReporter {
	private ErrorReporter() {
	}

	public static void reportError(int command, int errorCode) {
		System.out.println("command " + command + " failed, error " + errorCode);
	}
}
