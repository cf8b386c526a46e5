/*
 * Wraps one FileConnection with an id and its URL, and keeps at most one input and one output
 * stream open on it. Opening either stream again closes the previous one first. Any failure leaves
 * that stream null and returns null instead of throwing. close releases both streams and then the
 * connection; deleteAndClose does the same but deletes the file before closing. After either call
 * the connection is null, so later open calls return null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

final class FileHandle
{

    private FileConnection connection;
	private final int connectionId;
    private final String url;
	private DataInputStream input;
    private DataOutputStream output;

    public FileHandle(int connectionId, String url, FileConnection fc)
    {

        this.connectionId = connectionId;
        this.url = url;
        connection = fc;
    }

    public final FileConnection getConnection()
    {

        return connection;
    }

    public final int getConnectionId()
    {
        return connectionId;
    }

    public final String getUrl()
    {
        return url;
    }

    public final String getFileName()
    {
        int sep = url.lastIndexOf('/');
        return url.substring(sep + 1, url.length());
    }

    public final String getDirectoryPath()
    {
        int sep = url.lastIndexOf('/');
        String dir = url.substring(0, sep + 1);
        return dir.substring("file:///".length(), dir.length());
    }

	public final DataOutputStream openOutputStream(long position)
    {
        // Closes a previously opened output stream before opening a new one.
        if (connection == null)
        {
			return null;
		}
        try
        {
            if (output != null)
            {
                output.close();
                output = null;
            }
            if (connection != null)
            {
                // The position is handed to FileConnection.openOutputStream(long), which starts
                // writing at that byte offset in the file.
                output = new DataOutputStream(connection.openOutputStream(position));
            }
            else
            {
                output = null;
            }
        }
        catch (Exception ex)
        {
            output = null;
        }
        return output;
    }

    public final DataInputStream openInputStream() {
        // Closes a previously opened input stream before opening a new one.
        if (connection == null)
        {
			return null;
		}
        try
        {
            if (input != null)
            {
                input.close();
                input = null;
            }
            if (connection != null)
            {
                input = connection.openDataInputStream();
            }
            else
            {
                input = null;
            }
        }
        catch (Exception ex)
        {
            input = null;
        }
        return input;
    }

    /**
     * Close failures are ignored, so each later resource is still released and its field cleared.
     */
    public final void close()
    {
        if (input != null)
        {
            try
            {
                input.close();
            }
            catch (IOException ex)
            {
            }
            input = null;
        }
        if (output != null)
        {
            try
            {
                output.close();
            }
            catch (IOException ex)
            {
            }
            output = null;
        }
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (IOException ex)
            {
            }
            connection = null;
        }
    }

    public final void deleteAndClose()
    {
        if (input != null)
        {
            try {
				input.close();
			}
            catch (IOException ex)
            {
            }
            input = null;
        }
        if (output != null)
        {
            try {
				output.close();
            }
            catch (IOException ex)
            {
            }
            output = null;
        }
        // Deletion runs while the connection is still open, since FileConnection.delete needs an
        // open connection. A failed delete is ignored and the connection is closed anyway.
        try {
            if (connection != null)
            {
                connection.delete();
            }
        }
        catch (Exception ex)
        {
        }
        if (connection != null)
        {
            try {
				connection.close();
            }
            catch (IOException ex)
            {
            }
            connection = null;
        }
    }
}
