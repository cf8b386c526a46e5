package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A record that ContactStore saves: clear() empties it, write/read give its bytes.
 */
public interface Identifiable {
	void clear();

	void write(DataOutputStream out) throws IOException;

	void read(DataInputStream in) throws IOException;
}
