package unnamed;

/**
 * Listener of one protocol request (ServerClient's engine): onMessage gets the decoded reply or a
 * pushed packet, onCode the command code of a request that failed or timed out.
 */
public interface Callback {
	void onMessage(Packet packet);

	void onCode(short command);
}
