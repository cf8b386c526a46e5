package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The transfer manager (GameContext.transferManager): files, voice clips, pictures and video
 * sessions between two clients. Every step travels as one frame 40 through the protocol client
 * (AccountStore.sendTransfer, command 40), which the server relays to the peer, whose client
 * hands it to onTransfer: op 1 offer (kind, size, name), 2 accept, 3 refuse (offset = reason:
 * 0, or 21 busy), 4 cancel (either side; offset 8 when the server found the peer offline),
 * 5 data (offset = position; a whole frame for video).
 * The transfer id (tid) is the one the offering side chose. The data goes in chunks of 4096
 * bytes, sent in order by a thread of its own. States (Badge) are reported to the chat screen
 * (the conversationScreen): onFileReady when a transfer starts, onFilePreview for a video session,
 * onFileError, onTransferEnded when one ends; each ended transfer leaves a record in the chat and
 * its history (AccountStore.addFileRecord).
 */
public final class PanelMenu implements EventHandler, Runnable {

	private static final byte OFFER = 1;
	private static final byte ACCEPT = 2;
	private static final byte REFUSE = 3;
	private static final byte CANCEL = 4;
	private static final byte DATA = 5;

	/** The refuse reason (and the sender's error state) when the peer is busy. */
	private static final int BUSY = 21;

	private static final int CHUNK = 4096;

	private static int nextId = 1;

	private AccountStore store;
	private ConversationScreen conversationScreen;
	/** Every transfer of this session (Badge), oldest first. */
	private Vector transfers = new Vector();
	/** The offering side's tid of each incoming transfer, by local id. */
	private Hashtable remoteIds = new Hashtable();
	/** Files of this session kept in memory (byte[]), by name. */
	private Hashtable files = new Hashtable();
	/** Ids of transfers whose next chunk is due. */
	private Vector due = new Vector();
	private Thread pump;

	public PanelMenu(AccountStore store, ConversationScreen conversationScreen) {
		this.store = store;
		this.conversationScreen = conversationScreen;
		start();
	}

	// ---- outgoing ----

	/**
	 * Offers bytes (a voice clip, a camera picture, or nothing for a video session).
	 */
	public final Badge sendFile(long targetId, int kind, String name, byte[] data) {
		Badge b = new Badge(newId(), kind, targetId, name, data.length, false);
		b.data = data;
		return offer(b);
	}

	/**
	 * Offers a file of the device store.
	 */
	public final Badge sendStream(long targetId, int kind, String name, StreamSource source) {
		Badge b = new Badge(newId(), kind, targetId, name, source.size(), false);
		b.source = source;
		b.filePath = source.getDirectory();
		return offer(b);
	}

	private Badge offer(Badge b) {
		if (findTransfer(-1L) != null) {
			// only one transfer at a time
			if (b.source != null) {
				b.source.close();
			}
			b.state = 20;
			this.conversationScreen.onFileError(b.targetId, b);
			return null;
		}
		this.transfers.addElement(b);
		this.conversationScreen.onFileReady(b.targetId, b);
		if (!send(b, OFFER, 0, null)) {
			// not connected
			setState(b, 7);
		}
		return b;
	}

	private static synchronized int newId() {
		return nextId++;
	}

	// ---- the conversationScreen's answers to an offer, and cancel ----

	/**
	 * Accepts an incoming transfer; sink receives the data (null for a video session).
	 */
	public final void acceptTransfer(int id, TransferSink sink) {
		Badge b = getTransfer(id);
		if (b == null || b.state != 28) {
			return;
		}
		b.sink = sink;
		if (sink != null && sink.isFile()) {
			b.filePath = sink.getDirectory();
			String name = sink.getName();
			if (name != null) {
				b.fileName = name;
			}
		}
		setState(b, b.kind == 2 ? 30 : 29);
		send(b, ACCEPT, 0, null);
	}

	public final void refuseTransfer(int id) {
		Badge b = getTransfer(id);
		if (b != null && b.state == 28) {
			send(b, REFUSE, 0, null);
			setState(b, 24);
		}
	}

	public final void cancelTransfer(int id) {
		Badge b = getTransfer(id);
		if (b != null && b.isRunning()) {
			send(b, CANCEL, 0, null);
			setState(b, b.incoming ? 27 : 4);
		}
	}

	// ---- queries ----

	/**
	 * The running transfer with targetId, or with anyone for -1; null when there is none.
	 */
	public final Badge findTransfer(long targetId) {
		for (int i = this.transfers.size() - 1; i >= 0; i--) {
			Badge b = (Badge) this.transfers.elementAt(i);
			if (b.isRunning() && (targetId == -1L || b.targetId == targetId)) {
				return b;
			}
		}
		return null;
	}

	private Badge getTransfer(int id) {
		for (int i = 0; i < this.transfers.size(); i++) {
			Badge b = (Badge) this.transfers.elementAt(i);
			if (b.id == id) {
				return b;
			}
		}
		return null;
	}

	/**
	 * True when a file of that name, received or sent in this session, is kept in memory.
	 */
	public final boolean hasReceived(String fileName) {
		return fileName != null && this.files.containsKey(fileName);
	}

	/**
	 * The bytes of a file kept in memory, or null.
	 */
	public final byte[] getReceived(String fileName) {
		return fileName == null ? null : (byte[]) this.files.get(fileName);
	}

	/**
	 * Drops every transfer without telling the peers (the session is gone) and the kept files.
	 */
	public final void clear() {
		close();
	}

	// ---- EventHandler ----

	/**
	 * The body of a frame 40 as bytes: decoded by the client, which hands it to
	 * onTransfer.
	 */
	public final void handleData(byte[] data, byte[] headers) {
		try {
			AccountStore.readTransfer(new DataInputStream(new ByteArrayInputStream(data)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A frame 40 of the peer (from), relayed by the server; the protocol client calls it.
	 */
	public final void onTransfer(byte op, long from, int tid, byte kind, long size, String name, int offset,
			byte[] chunk) {
		if (op == OFFER) {
			Badge b = new Badge(newId(), kind, from, name, size, true);
			this.remoteIds.put(new Integer(b.id), new Integer(tid));
			if (findTransfer(-1L) != null) {
				send(b, REFUSE, BUSY, null);
				return;
			}
			this.transfers.addElement(b);
			this.conversationScreen.onFileReady(from, b);
			return;
		}
		// Only one transfer runs at a time, so the running one with that peer and tid is the
		// one meant, whichever side offered it.
		Badge b = findTransfer(from);
		if (b == null || wireId(b) != tid) {
			return;
		}
		switch (op) {
		case ACCEPT:
			if (b.kind == 2) {
				setState(b, 31);
				this.conversationScreen.onFilePreview(b.targetId, b, null);
			} else {
				setState(b, 2);
				select(b.id);
			}
			break;
		case REFUSE:
			if (offset != 0) {
				b.state = offset;
				this.conversationScreen.onFileError(b.targetId, b);
			}
			setState(b, 1);
			break;
		case CANCEL:
			if (offset == 8) {
				setState(b, b.incoming ? 25 : 7);
			} else {
				setState(b, b.incoming ? 26 : 5);
			}
			break;
		case DATA:
			received(b, offset, chunk);
			break;
		default:
			break;
		}
	}

	private int wireId(Badge b) {
		Integer remote = (Integer) this.remoteIds.get(new Integer(b.id));
		return remote == null ? b.id : remote.intValue();
	}

	/**
	 * A chunk of an incoming transfer: written to the sink (a video frame goes to the preview).
	 */
	private void received(Badge b, long offset, byte[] chunk) {
		if (b.kind == 2) {
			handleStatus(true, b.kind, new Document(b.targetId, b.fileName, chunk));
			return;
		}
		if (b.sink == null || offset != b.transferred) {
			return;
		}
		try {
			b.sink.write(chunk, 0, chunk.length);
		} catch (IOException e) {
			send(b, CANCEL, 0, null);
			setState(b, 25);
			return;
		}
		b.transferred += chunk.length;
		if (b.state == 29) {
			setState(b, 30);
		}
		if (b.transferred >= b.size) {
			b.sink.close();
			if (!b.sink.isFile()) {
				handleStatus(false, b.kind, new Document(b.targetId, b.fileName, b.sink.getData()));
			}
			setState(b, 31);
		}
	}

	private void sent(Badge b) {
		if (b.data != null && b.data.length > 0) {
			handleStatus(false, b.kind, new Document(b.targetId, b.fileName, b.data));
		}
		setState(b, 6);
	}

	/**
	 * A file came in whole (loading false: kept by name for the viewer) or a video frame arrived
	 * (loading true: shown in the chat's preview).
	 */
	public final void handleStatus(boolean loading, int type, Document doc) {
		if (loading) {
			Badge b = findTransfer(doc.targetId);
			if (b != null) {
				this.conversationScreen.onFilePreview(doc.targetId, b, doc.data);
			}
		} else if (doc.data != null) {
			this.files.put(doc.name, doc.data);
		}
	}

	/**
	 * A transfer changed state. When it has ended the chat view closes its bar and the chat and
	 * its history get a record of the transfer (event, when the peer is a known contact).
	 */
	public final void handleEvent(EventState state, Event event) {
		Badge b = state.transfer;
		if (b.isRunning()) {
			return;
		}
		if (b.source != null) {
			b.source.close();
			b.source = null;
		}
		if (b.sink != null && b.state != 31) {
			b.sink.abort();
		}
		b.data = null;
		this.conversationScreen.onTransferEnded(b.targetId);
		if (event != null) {
			this.conversationScreen.onFriendMessage(AccountStore.getFriend(b.targetId), event);
		}
	}

	private void setState(Badge b, int state) {
		int previous = b.state;
		b.state = state;
		Event record = null;
		if (!b.isRunning()) {
			String info = new StringBuffer("state=").append(state).append("&filename=").append(b.fileName)
				.append("&filepath=").append(b.filePath).append("&filetype=").append(b.kind)
				.append("&filesize=").append(b.size).toString();
			record = AccountStore.addFileRecord(b.targetId, b.incoming ? b.targetId : AccountStore.getUserId(), info);
		}
		handleEvent(new EventState(b, previous), record);
	}

	// ---- the sending thread ----

	/**
	 * Makes the next chunk of transfer id due.
	 */
	public final void select(int which) {
		synchronized (this.due) {
			this.due.addElement(new Integer(which));
			this.due.notify();
		}
	}

	public final synchronized void start() {
		if (this.pump == null) {
			this.pump = new Thread(this);
			this.pump.start();
		}
	}

	public final synchronized void stop() {
		this.pump = null;
		synchronized (this.due) {
			this.due.removeAllElements();
			this.due.notify();
		}
	}

	/**
	 * Ends every transfer here (states 7 and 25, without a word to the peers), forgets them and
	 * the kept files, and stops the sending thread.
	 */
	public final void close() {
		stop();
		for (int i = 0; i < this.transfers.size(); i++) {
			Badge b = (Badge) this.transfers.elementAt(i);
			if (b.isRunning()) {
				b.state = b.incoming ? 25 : 7;
				if (b.source != null) {
					b.source.close();
				}
				if (b.sink != null) {
					b.sink.abort();
				}
			}
		}
		this.transfers.removeAllElements();
		this.remoteIds.clear();
		this.files.clear();
		start();
	}

	public final void run() {
		Thread self = Thread.currentThread();
		while (this.pump == self) {
			int id = -1;
			synchronized (this.due) {
				if (this.due.isEmpty()) {
					try {
						this.due.wait();
					} catch (InterruptedException e) {
					}
					continue;
				}
				id = ((Integer) this.due.elementAt(0)).intValue();
				this.due.removeElementAt(0);
			}
			Badge b = getTransfer(id);
			if (b != null && (b.state == 2 || b.state == 3)) {
				sendChunk(b);
			}
		}
	}

	/**
	 * Sends the next chunk and makes the one after it due; the transfer is sent once the last
	 * chunk has gone (an empty file sends one empty chunk).
	 */
	private void sendChunk(Badge b) {
		int len = (int) Math.min(CHUNK, b.size - b.transferred);
		byte[] chunk = new byte[len];
		try {
			if (b.data != null) {
				System.arraycopy(b.data, (int) b.transferred, chunk, 0, len);
			} else {
				int n = 0;
				while (n < len) {
					int r = b.source.read(chunk, n, len - n);
					if (r < 0) {
						throw new IOException("short file");
					}
					n += r;
				}
			}
		} catch (IOException e) {
			send(b, CANCEL, 0, null);
			setState(b, 7);
			return;
		}
		if (b.state == 2) {
			setState(b, 3);
		}
		send(b, DATA, (int) b.transferred, chunk);
		b.transferred += len;
		if (b.transferred >= b.size) {
			sent(b);
		} else {
			select(b.id);
		}
	}

	private boolean send(Badge b, byte op, int offset, byte[] chunk) {
		return this.store.sendTransfer(op, b.targetId, wireId(b), (byte) b.kind, b.size,
			b.fileName == null ? "" : b.fileName, offset, chunk == null ? new byte[0] : chunk);
	}
}
