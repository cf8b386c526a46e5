package unnamed;

/**
 * Idle timer of the session: counts the 100 ms ticks since the last key press. The canvas pulses
 * it on every key and its tick task ticks it; it is stopped when the session ends and reset when
 * counting starts again.
 */
public final class Heartbeat {
	private int idleTicks;
	private boolean running;

	private Heartbeat() {
		this.running = true;
	}

	/** The heartbeat of the app's session. */
	public static Heartbeat create(GameContext app) {
		return new Heartbeat();
	}

	/** A key was pressed. */
	public synchronized void pulse() {
		idleTicks = 0;
	}

	/** One tick passed. */
	public synchronized void tick() {
		if (running) {
			idleTicks++;
		}
	}

	/** Counts again from zero. */
	public synchronized void reset() {
		idleTicks = 0;
		running = true;
	}

	public synchronized void stop() {
		running = false;
	}
}
