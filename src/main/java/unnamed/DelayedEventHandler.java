package unnamed;

/**
 * Receives the events of a DelayedEventDispatcher when their delay has run out, by kind.
 */
public interface DelayedEventHandler {
	/** Kind 1: a timer (code = the id the event was scheduled with). */
	void performAction(int code);

	/** Kind 2: an update. */
	void performUpdate(int code);

	/** Kind 3: an expiry (code 1 = load the page's images). */
	void performExpire(int code);
}
