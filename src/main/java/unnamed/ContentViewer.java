package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

/**
 * Shows one message row in full on a form (the chat's and the history's "view"), or opens the
 * file a transfer row names: a picture is shown, a voice clip played (StatusView.play). The file
 * comes from the device store (the record's filepath) or from the files the transfer manager
 * keeps in memory. The file browser opens a stored picture through open(StreamSource, name).
 * Back returns.
 */
public final class ContentViewer implements CommandListener {

	private GameContext app;
	private Command back;

	public ContentViewer(GameContext app) {
		this.app = app;
		this.back = new Command(UiStrings.getString(1), Command.BACK, 1);
	}

	/**
	 * Opens row; target (the conversation, or null) gives the form its title.
	 */
	public final void open(ToolbarDrawer row, ScheduledTask target) {
		if (row == null) {
			return;
		}
		String title = target == null ? UiStrings.getString(14) : target.getName();
		if (row.type != 1) {
			Form form = new Form(title);
			form.append(new StringItem(null, EmojiRenderer.decode(row.text)));
			show(form);
			return;
		}
		String name = ConversationScreen.getFileName(row.text);
		String path = ConversationScreen.getFilePath(row.text);
		byte[] data = null;
		if (path != null && path.length() > 0) {
			int fd = FileStore.open(name, path, Connector.READ);
			if (fd >= 0) {
				StreamSource source = new StreamSource(fd);
				data = read(source);
				source.close();
			}
		} else {
			data = this.app.transferManager.getReceived(name);
		}
		if (data == null) {
			fail();
		} else if (ConversationScreen.getFileType(row.text) == 1) {
			this.app.voiceClips.play(data);
		} else {
			showFile(name, data);
		}
	}

	/**
	 * Shows a file of the device store (read whole before returning).
	 */
	public final void open(StreamSource source, String name) {
		byte[] data = read(source);
		if (data == null) {
			fail();
		} else {
			showFile(name, data);
		}
	}

	private static byte[] read(StreamSource source) {
		try {
			return source.readAll();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A picture is shown; any other file by its name and size.
	 */
	private void showFile(String name, byte[] data) {
		Form form = new Form(name);
		try {
			Image image = Image.createImage(data, 0, data.length);
			form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER, name));
		} catch (Exception e) {
			form.append(new StringItem(null, name + " " + GraphicsUtil.formatSize(data.length)));
		}
		show(form);
	}

	private void fail() {
		this.app.display.showAlert(new Alert(UiStrings.getString(16), UiStrings.getString(651), null, AlertType.ERROR));
	}

	private void show(Form form) {
		form.addCommand(this.back);
		form.setCommandListener(this);
		this.app.display.showDisplayable(form, true);
	}

	public final void commandAction(Command command, Displayable displayable) {
		this.app.display.goBack();
	}
}
