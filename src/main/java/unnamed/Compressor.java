package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packs the log upload (NetworkLink): the log key (writeUTF), the byte count, then the bytes.
 */
public final class Compressor {
	/** The packed bytes, or null when there is nothing to pack. */
	public final byte[] pack(byte[] data, String key) {
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			out.writeUTF(key == null ? "" : key);
			out.writeInt(data.length);
			out.write(data);
			return bout.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
