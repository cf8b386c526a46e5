package unnamed;

import java.util.TimerTask;
import java.util.Vector;

/**
 * The SMS composer's segment poller, run every second (scheduled by SmsComposer through
 * GameContext.scheduleTask). Once the user has confirmed a text that is split into segments, it
 * sends the segments in order and clears the confirmation.
 */
final class SmsSegmentTask extends TimerTask {

	private final SmsComposer composer;

	SmsSegmentTask(SmsComposer composer) {
		this.composer = composer;
	}

	public final void run() {
		if (!SmsComposer.isConfirmed(this.composer)) {
			return;
		}
		this.composer.clearConfirmed();
		Vector segments = SmsComposer.getSegments(this.composer);
		for (int i = 0; i < segments.size(); i++) {
			if (!SmsComposer.sendFrom(this.composer, (String) segments.elementAt(i))) {
				return;
			}
		}
	}
}
