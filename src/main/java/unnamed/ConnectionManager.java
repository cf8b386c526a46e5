package unnamed;

import java.util.Vector;

/**
 * Stops the network side at exit: every HttpCommunicator registered here drops its queued and
 * running requests.
 */
public final class ConnectionManager {
	private static final Vector communicators = new Vector();

	private ConnectionManager() {
	}

	public static synchronized void register(HttpCommunicator communicator) {
		if (!communicators.contains(communicator)) {
			communicators.addElement(communicator);
		}
	}

	public static synchronized void shutdown() {
		for (int i = 0; i < communicators.size(); i++) {
			((HttpCommunicator) communicators.elementAt(i)).cancelAll();
		}
		communicators.removeAllElements();
	}
}
