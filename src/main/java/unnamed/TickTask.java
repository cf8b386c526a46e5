package unnamed;

import java.util.TimerTask;

/**
 * The canvas's 100 ms tick: counts the tick, repaints the current screen unless a paint is
 * marked busy, and ticks the key listener (the Heartbeat).
 */
final class TickTask extends TimerTask {
	private final GameCanvas canvas;

	TickTask(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		GameCanvas.setTickCount(canvas, GameCanvas.tickCountOf(canvas) + 1);
		if (GameCanvas.screenOf(canvas) != null && !GameCanvas.isBusy(canvas)) {
			try {
				canvas.repaintBounds();
			} catch (RuntimeException e) {
				// MicroEmulator 2.0.4's repaint can throw when its event thread takes the pending
				// paint at the same moment; the next tick repaints, and the timer must not die.
			}
		}
		GameCanvas.clearBusy(canvas, false);
		Heartbeat listener = GameCanvas.keyListenerOf(canvas);
		if (listener != null) {
			listener.tick();
		}
	}
}
