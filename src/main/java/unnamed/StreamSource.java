package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A file of the device store (FileStore handle) read as the data of an outgoing transfer or
 * of the viewer. close() releases the handle.
 */
public final class StreamSource {

	private int fd;
	private DataInputStream in;

	public StreamSource(int fd) {
		this.fd = fd;
	}

	public final String getName() {
		return FileStore.getFileName(this.fd);
	}

	public final String getDirectory() {
		return FileStore.getDirectory(this.fd);
	}

	public final long size() {
		return FileStore.getFileSize(this.fd);
	}

	/**
	 * Reads up to len bytes; -1 at the end of the file.
	 */
	public final int read(byte[] buf, int off, int len) throws IOException {
		if (this.in == null) {
			this.in = FileStore.openRead(this.fd);
			if (this.in == null) {
				throw new IOException("cannot read " + getName());
			}
		}
		return this.in.read(buf, off, len);
	}

	/**
	 * The whole rest of the file.
	 */
	public final byte[] readAll() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = read(buf, 0, buf.length)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public final void close() {
		this.in = null;
		FileStore.discard(this.fd);
	}
}
