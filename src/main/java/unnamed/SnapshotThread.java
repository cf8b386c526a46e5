/*
 * Takes one snapshot from the owner's video control on its own thread, stops capture, then
 * delivers the bytes with code 2. A security error reports 103, running out of memory 104, and any
 * other exception 102 with its text; each stops capture too.
 */
package unnamed;

import javax.microedition.media.control.VideoControl;

final class SnapshotThread extends Thread {
	private CameraCapture owner;

	SnapshotThread(CameraCapture parent) {
		this.owner = parent;
	}

	public final void run() {
		try {
			VideoControl control = CameraCapture.getVideoControl(this.owner);
			String encoding = CameraCapture.getEncoding(this.owner);
			byte dataBuffer[] = control.getSnapshot(encoding);

			this.owner.stopCapture();
			this.owner.deliver(2, dataBuffer);
			return;
		} catch (SecurityException exception) {
			this.owner.reportError(103, "");
			this.owner.stopCapture();
			return;
		} catch (OutOfMemoryError exception) {
			this.owner.reportError(104, "");
			this.owner.stopCapture();
			return;
		} catch (Exception exception) {
			this.owner.reportError(102, exception.toString());
			this.owner.stopCapture();
			return;
		}
	}
}
