package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

// Timer task that runs every 500 ms, counts down each queued event and
// hands it to its handler once its count reaches zero. While the queue
// is empty the task waits until a new event is scheduled.

public final class DelayedEventDispatcher extends TimerTask {
	private Vector pending = null;

	private Timer timer = null;

	/**
	 * Zero-length array used only as the monitor for the queue and its wait/notify.
	 */
	private int[] lock = new int[0];

	public DelayedEventDispatcher() {
		pending = new Vector();
		timer = new Timer();
		try {
			// First tick comes after 500 ms, then every 500 ms. If scheduling throws, the
			// constructor returns and this task never runs.
			timer.schedule(this, 500, 500);
		}

		catch (IllegalStateException ex) {
			ex.printStackTrace();
			return;
		}
	}

	public final void schedule(
			int delay,
			int code,
			char kind,
			DelayedEventHandler handler) 
	{
		synchronized (lock) {
			DelayedEvent entry = new DelayedEvent(
					code,
					kind,
					delay,
					handler);

			pending.addElement(entry);
			// Wakes run() if it is blocked on an empty queue.
			lock.notifyAll();
		}
	}

	public final void run() {
		synchronized (lock) {
			if (pending.size() <= 0) {
				try {
					// Blocks the timer thread until schedule() adds an event; no counting down
					// happens meanwhile.
					lock.wait();
				}

				catch (InterruptedException ex) {
				}
			}

			else {
				try {
					for (int i = 0; i < pending.size();) {
						DelayedEvent entry = (DelayedEvent) pending
								.elementAt(i);
						// Only an entry whose count reaches exactly zero fires. A delay of 1 fires
						// on the next tick.
						if (--entry.ticks == 0) {
							// Stepping i back cancels the i++ below, so the element shifted into
							// slot i is checked next. The entry goes before its handler runs, so
							// a handler that throws does not leave it queued.
							pending.removeElementAt(i--);
							// Kinds other than 1, 2 and 3 are removed without calling the handler.
							switch (entry.kind) {
							case 1:
								entry.handler.performAction(entry.code);
								break;

							case 2:
								entry.handler.performUpdate(entry.code);
								break;

							case 3:
								entry.handler.performExpire(entry.code);
								break;
							}
						}

						i++;
					}
				}

				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

}
