package unnamed;

/**
 * The bytes of a cached image.
 */
public final class ImageData {
	public byte[] data;

	public ImageData(byte[] data) {
		this.data = data;
	}
}
