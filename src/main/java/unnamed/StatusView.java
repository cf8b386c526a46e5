package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

import standin.RecorderPlayer;
import standin.SilentPlayer;

/**
 * The voice clips of the chat screen. start(ms) records an AMR clip from the microphone for at
 * most ms milliseconds; stop() (or the end of that time) hands the clip to the chat screen's
 * onDataReceived(1, bytes). Failures go to its onNetworkError: 103 permission denied, 105 out of
 * memory, 100 the recorder could not start, 101 the clip could not be finished, 106 a received clip
 * could not be played. Where the host has no capture or AMR player, the stand-ins
 * (standin.RecorderPlayer, standin.SilentPlayer) take their place.
 */
public final class StatusView implements Runnable {

	private final GameContext app;
	private boolean running;
	/** Counts the recordings, so a recording thread only waits while it is the current one. */
	private int recording;
	private long limit;
	private Player player;

	public StatusView(GameContext app) {
		this.app = app;
	}

	/** Starts recording on its own thread; the recording stops by itself after ms milliseconds. */
	public final synchronized void start(long ms) {
		if (this.running) {
			return;
		}
		this.running = true;
		this.recording++;
		this.limit = ms;
		new Thread(this).start();
	}

	/** Records one clip, then delivers it (or the failure) to the chat screen. */
	public final void run() {
		int which;
		long end;
		synchronized (this) {
			which = this.recording;
			end = System.currentTimeMillis() + this.limit;
		}
		Player recorder = null;
		int error = 100;
		byte[] bytes = null;
		try {
			try {
				recorder = Manager.createPlayer("capture://audio?encoding=amr");
			} catch (Exception e) {
			}
			if (recorder == null) {
				recorder = new RecorderPlayer();
			}
			recorder.realize();
			RecordControl control = (RecordControl) recorder.getControl("RecordControl");
			ByteArrayOutputStream clip = new ByteArrayOutputStream();
			control.setRecordStream(clip);
			control.startRecord();
			recorder.start();
			synchronized (this) {
				long left;
				while (this.running && which == this.recording && (left = end - System.currentTimeMillis()) > 0) {
					wait(left);
				}
			}
			error = 101;
			control.stopRecord();
			control.commit();
			bytes = clip.toByteArray();
			error = 0;
		} catch (SecurityException e) {
			error = 103;
		} catch (OutOfMemoryError e) {
			error = 105;
		} catch (Exception e) {
		}
		if (recorder != null) {
			recorder.close();
		}
		synchronized (this) {
			if (which == this.recording) {
				this.running = false;
			}
		}
		if (error != 0) {
			this.app.conversationScreen.onNetworkError(error);
		} else {
			this.app.conversationScreen.onDataReceived(1, bytes);
		}
	}

	/** Ends the recording; the clip is delivered from the recording thread. */
	public final synchronized void stop() {
		this.running = false;
		notifyAll();
	}

	public final boolean isRunning() {
		return this.running;
	}

	/** Plays a received voice clip. */
	public final void play(byte[] data) {
		int error = 106;
		try {
			if (this.player != null) {
				this.player.close();
			}
			Player p = null;
			try {
				p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/amr");
			} catch (Exception e) {
			}
			this.player = p != null ? p : new SilentPlayer("audio/amr");
			this.player.prefetch();
			this.player.start();
			return;
		} catch (SecurityException e) {
			error = 103;
		} catch (OutOfMemoryError e) {
			error = 105;
		} catch (Exception e) {
		}
		this.app.conversationScreen.onNetworkError(error);
	}
}
