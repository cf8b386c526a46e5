package unnamed;

/**
 * Reply 130, the avatar information: result (0 ok), the images (id, owner uin, type), the GetFile
 * servers as IPv4 ints and the signature GetFile wants.
 */
public final class Response extends Packet {
	/** Names of the image types, indexed by imageTypes. */
	public static String[] imageTypeNames = { "JPG", "GIF", "PNG", "BMP" };

	public byte result;

	public int count;

	public long[] imageIds = new long[0];

	public long[] uins = new long[0];

	public byte[] imageTypes = new byte[0];

	public int primaryServer;

	public int backupServer;

	public String signature = "";
}
