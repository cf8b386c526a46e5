package unnamed;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import standin.SmsConnection;

/**
 * The SMS composer's device sender: sends text messages over the phone's messaging (JSR-120,
 * "sms://number") on its own thread, one after the other, and reports each result to the composer
 * through SelectionListener.onSelectionChanged(2 sent / 1 failed, request id). Where the host has no
 * sms protocol, the stand-in (standin.SmsConnection) hands the message to the stand-in server at
 * the app's Server-Url.
 */
public final class DelayedSender implements Runnable {

	private final SelectionListener listener;
	private final String serverUrl;
	/** Pending messages: {number, text, Integer id}. */
	private final Vector queue = new Vector();
	private boolean busy;

	public DelayedSender(SmsComposer composer) {
		this.listener = composer;
		this.serverUrl = SmsComposer.getApp(composer).display.getMidlet().getAppProperty("Server-Url");
	}

	public final synchronized void send(String number, String text, int id) {
		this.queue.addElement(new Object[] { number, text, new Integer(id) });
		if (!this.busy) {
			this.busy = true;
			new Thread(this).start();
		}
	}

	public final void run() {
		while (true) {
			Object[] message;
			synchronized (this) {
				if (this.queue.isEmpty()) {
					this.busy = false;
					return;
				}
				message = (Object[]) this.queue.elementAt(0);
				this.queue.removeElementAt(0);
			}
			boolean sent = deliver((String) message[0], (String) message[1]);
			this.listener.onSelectionChanged(sent ? 2 : 1, ((Integer) message[2]).intValue());
		}
	}

	private boolean deliver(String number, String text) {
		String address = "sms://" + number;
		MessageConnection connection = null;
		try {
			try {
				connection = (MessageConnection) Connector.open(address);
			} catch (ConnectionNotFoundException e) {
				connection = new SmsConnection(address, this.serverUrl);
			}
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
