package unnamed;

/**
 * An event waiting in the DelayedEventDispatcher: code and kind (1 action, 2 update, 3 expire)
 * for the handler, and the 500 ms ticks left (the delay in ms / 500, at least 1).
 */
public final class DelayedEvent {
	public int code;

	public char kind;

	public int ticks;

	public DelayedEventHandler handler;

	public DelayedEvent(int code, char kind, int delayMs, DelayedEventHandler handler) {
		this.code = code;
		this.kind = kind;
		this.ticks = Math.max(1, delayMs / 500);
		this.handler = handler;
	}
}
