package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * Where an accepted incoming transfer is written: a new file in a folder of the device store, a
 * file already opened by the file browser (its handle), or memory.
 */
public final class TransferSink {

	private int fd = -1;
	private ByteArrayOutputStream memory;
	private OutputStream out;

	/**
	 * Opens name in dir for writing; a missing file is created (create is always set by callers).
	 */
	public TransferSink(String name, String dir, boolean create) {
		this.fd = FileStore.open(name, dir, Connector.READ_WRITE);
	}

	public TransferSink(ByteArrayOutputStream memory) {
		this.memory = memory;
		this.out = memory;
	}

	public TransferSink(int fd) {
		this.fd = fd;
	}

	public final boolean isFile() {
		return this.memory == null;
	}

	/**
	 * The folder of the written file ("" for memory).
	 */
	public final String getDirectory() {
		String dir = isFile() ? FileStore.getDirectory(this.fd) : null;
		return dir == null ? "" : dir;
	}

	public final String getName() {
		return isFile() ? FileStore.getFileName(this.fd) : null;
	}

	public final void write(byte[] data, int off, int len) throws IOException {
		if (this.out == null) {
			this.out = FileStore.openWrite(this.fd);
			if (this.out == null) {
				throw new IOException("cannot write");
			}
		}
		this.out.write(data, off, len);
	}

	/**
	 * The received bytes of a memory target (null for a file).
	 */
	public final byte[] getData() {
		return this.memory == null ? null : this.memory.toByteArray();
	}

	/**
	 * Ends a complete transfer: the file is flushed and closed.
	 */
	public final void close() {
		if (isFile()) {
			FileStore.discard(this.fd);
			this.out = null;
		}
	}

	/**
	 * Ends a broken transfer: a partly written file is deleted.
	 */
	public final void abort() {
		if (isFile()) {
			FileStore.erase(this.fd);
			this.out = null;
		}
	}
}
