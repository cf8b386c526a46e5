package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import standin.CameraPlayer;

/**
 * The camera screen: the video of the "capture://video" player on a BlankCanvas, a capture command
 * and a back command. Capture takes the picture on a SnapshotThread and hands it to the listener's
 * confirm callback (onLeftSoftKey) with this screen as the source; back calls its cancel callback
 * (onRightSoftKey). Its static side is what the screens call: one camera screen at a time. Where the
 * host has no capture player, the stand-in camera (standin.CameraPlayer) takes its place.
 */
public final class CameraCapture implements CommandListener {

	private static CameraCapture current;

	private final GameContext app;
	private final ActionListener listener;
	private final BlankCanvas canvas;
	private final Command captureCommand;
	private final Command backCommand;
	private Player player;
	private VideoControl videoControl;
	private String encoding;
	private byte[] image;
	private boolean capturing;

	private CameraCapture(GameContext app, String captureLabel, String backLabel, ActionListener listener) {
		this.app = app;
		this.listener = listener;
		this.canvas = new BlankCanvas(this);
		this.captureCommand = new Command(captureLabel, Command.OK, 1);
		this.backCommand = new Command(backLabel, Command.BACK, 1);
		this.canvas.addCommand(this.captureCommand);
		this.canvas.addCommand(this.backCommand);
		this.canvas.setCommandListener(this);
	}

	/**
	 * Opens the camera screen over the current one. The callers pass null for form: the video is
	 * always drawn on a BlankCanvas.
	 */
	public static void show(GameContext app, Form form, String captureLabel, String backLabel,
			ActionListener listener) {
		dismissAll();
		CameraCapture camera = new CameraCapture(app, captureLabel, backLabel, listener);
		current = camera;
		app.display.showDisplayable(camera.canvas, true);
		try {
			Player player = null;
			try {
				player = Manager.createPlayer("capture://video");
			} catch (Exception e) {
			}
			camera.player = player != null ? player : new CameraPlayer();
			camera.player.realize();
			camera.videoControl = (VideoControl) camera.player.getControl("VideoControl");
			camera.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, camera.canvas);
			camera.videoControl.setVisible(true);
			camera.player.start();
			// The first encoding of the list, e.g. "encoding=jpeg&width=160&height=120"; null is the
			// device default.
			String encodings = System.getProperty("video.snapshot.encodings");
			if (encodings != null && encodings.trim().indexOf(' ') > 0) {
				encodings = encodings.trim().substring(0, encodings.trim().indexOf(' '));
			}
			camera.encoding = encodings;
		} catch (SecurityException e) {
			camera.reportError(103, "");
			stopCapture();
		} catch (OutOfMemoryError e) {
			camera.reportError(104, "");
			stopCapture();
		} catch (Exception e) {
			camera.reportError(102, e.toString());
			stopCapture();
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == this.captureCommand) {
			if (this.videoControl != null && this.player != null && !this.capturing) {
				this.capturing = true;
				new SnapshotThread(this).start();
			}
		} else if (c == this.backCommand) {
			this.listener.onRightSoftKey(this);
		}
	}

	/** The picture taken (null until one is). */
	public static byte[] getImageData() {
		return current == null ? null : current.image;
	}

	/** True while a snapshot is being taken. */
	public static boolean isCapturing() {
		return current != null && current.capturing;
	}

	/** Ends the capture: the player is stopped and released; the screen stays. */
	public static void stopCapture() {
		CameraCapture camera = current;
		if (camera != null) {
			camera.capturing = false;
			if (camera.player != null) {
				camera.player.close();
				camera.player = null;
			}
		}
	}

	/** Drops the picture, releases the camera and leaves the camera screen. */
	public static void dispose() {
		CameraCapture camera = current;
		dismissAll();
		if (camera != null && camera.app.display.peekScreen() == camera.canvas) {
			camera.app.display.goBack();
		}
	}

	/** Releases the camera and drops the picture without changing the screen. */
	public static void dismissAll() {
		stopCapture();
		if (current != null) {
			current.image = null;
			current = null;
		}
	}

	static VideoControl getVideoControl(CameraCapture camera) {
		return camera.videoControl;
	}

	static String getEncoding(CameraCapture camera) {
		return camera.encoding;
	}

	/** Called by SnapshotThread; kind 2 is a picture. */
	final void deliver(int kind, byte[] data) {
		if (kind == 2 && this == current) {
			this.image = data;
			this.listener.onLeftSoftKey(this);
		}
	}

	/** 103 permission denied, 104 out of memory, 102 any other failure with its text. */
	final void reportError(int code, String message) {
		String text = String.valueOf(code);
		if (message != null && message.length() > 0) {
			text = text + " " + message;
		}
		this.app.display.showAlert(new Alert(UiStrings.getString(164), text, null, AlertType.ERROR));
	}
}
