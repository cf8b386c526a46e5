package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The device file store (JSR-75 FileConnection), reached by int handles. Paths carry no
 * "file:///" prefix: "e/Photos/" is a folder (folders end with '/'), "" is the list of roots.
 * open opens a file and returns its handle (-1 on failure); the handle's FileHandle keeps the
 * connection and its streams until discard closes it.
 */
public final class FileStore {

	private static final String PREFIX = "file:///";
	private static Hashtable handles = new Hashtable();
	private static int nextHandle = 1;

	private FileStore() {
	}

	/**
	 * Lists a folder (names of subfolders end with '/'), or the roots for "". Null on failure.
	 */
	public static Enumeration list(String dir, boolean hidden) {
		if (dir.length() == 0) {
			return FileSystemRegistry.listRoots();
		}
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(PREFIX + dir, Connector.READ);
			// Copied before the connection closes.
			Vector names = new Vector();
			for (Enumeration e = fc.list("*", hidden); e.hasMoreElements();) {
				names.addElement(e.nextElement());
			}
			return names.elements();
		} catch (Exception e) {
			return null;
		} finally {
			close(fc);
		}
	}

	/**
	 * Opens name in dir with Connector mode 1 (read) or 3 (read and write); in mode 3 a missing
	 * file is created. Returns the new handle, or -1.
	 */
	public static int open(String name, String dir, int mode) {
		FileConnection fc = null;
		try {
			String url = PREFIX + dir + name;
			fc = (FileConnection) Connector.open(url, mode);
			if (!fc.exists()) {
				if ((mode & Connector.WRITE) == 0) {
					close(fc);
					return -1;
				}
				fc.create();
			}
			synchronized (handles) {
				int id = nextHandle++;
				handles.put(new Integer(id), new FileHandle(id, url, fc));
				return id;
			}
		} catch (Exception e) {
			close(fc);
			return -1;
		}
	}

	/**
	 * The import of a checked file (browser mode 2): raw files are opened read-only, the others
	 * with the browser's mode.
	 */
	public static int importRawFile(String name, String dir, int type) {
		return open(name, dir, Connector.READ);
	}

	public static int importFile(String name, String dir, int type) {
		return open(name, dir, type);
	}

	private static FileHandle get(int fd) {
		return (FileHandle) handles.get(new Integer(fd));
	}

	public static String getFileName(int fd) {
		FileHandle h = get(fd);
		return h == null ? null : h.getFileName();
	}

	/**
	 * The folder of the handle's file, in the same form as the browser's paths ("e/Photos/").
	 */
	public static String getDirectory(int fd) {
		FileHandle h = get(fd);
		return h == null ? null : h.getDirectoryPath();
	}

	/**
	 * The size of the handle's file, or -1.
	 */
	public static long getFileSize(int fd) {
		try {
			return get(fd).getConnection().fileSize();
		} catch (Exception e) {
			return -1L;
		}
	}

	/**
	 * The free space on the handle's file system, or -1.
	 */
	public static long getFreeSpaceFor(int fd) {
		try {
			return get(fd).getConnection().availableSize();
		} catch (Exception e) {
			return -1L;
		}
	}

	/**
	 * The free space on the file system of a folder, or -1.
	 */
	public static long getFreeSpace(String dir) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(PREFIX + dir, Connector.READ);
			return fc.availableSize();
		} catch (Exception e) {
			return -1L;
		} finally {
			close(fc);
		}
	}

	/**
	 * A stream appending to the end of the handle's file.
	 */
	public static DataOutputStream openWrite(int fd) {
		FileHandle h = get(fd);
		if (h == null) {
			return null;
		}
		try {
			return h.openOutputStream(h.getConnection().fileSize());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A stream writing from byte pos of the handle's file.
	 */
	public static DataOutputStream openAt(int fd, long pos) {
		FileHandle h = get(fd);
		return h == null ? null : h.openOutputStream(pos);
	}

	public static DataInputStream openRead(int fd) {
		FileHandle h = get(fd);
		return h == null ? null : h.openInputStream();
	}

	/**
	 * Closes the handle's streams and connection and forgets the handle.
	 */
	public static void discard(int fd) {
		FileHandle h = (FileHandle) handles.remove(new Integer(fd));
		if (h != null) {
			h.close();
		}
	}

	/**
	 * Deletes the handle's file, closes it and forgets the handle (a partly received file).
	 */
	public static void erase(int fd) {
		FileHandle h = (FileHandle) handles.remove(new Integer(fd));
		if (h != null) {
			h.deleteAndClose();
		}
	}

	public static boolean exists(String name, String dir) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(PREFIX + dir + name, Connector.READ);
			return fc.exists();
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	public static boolean delete(String name, String dir) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(PREFIX + dir + name, Connector.READ_WRITE);
			if (fc.exists()) {
				fc.delete();
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	/**
	 * Renames the file from in dir to the name to (the download's temp.tc to its final name).
	 */
	public static boolean rename(String from, String dir, String to) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(PREFIX + dir + from, Connector.READ_WRITE);
			fc.rename(to);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(fc);
		}
	}

	private static void close(FileConnection fc) {
		if (fc != null) {
			try {
				fc.close();
			} catch (Exception e) {
			}
		}
	}
}
