package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Cache of images by name: a resource path ("/im16.png") loaded on first use, or an image put
 * under a key by the program.
 */
public final class ImageLoader {
	private static final Hashtable cache = new Hashtable();

	private ImageLoader() {
	}

	/** The cached image, or the resource of that name loaded now; null if there is none. */
	public static synchronized Image load(String name) {
		Image img = (Image) cache.get(name);
		if (img == null && name.startsWith("/")) {
			try {
				img = Image.createImage(name);
				cache.put(name, img);
			} catch (Exception e) {
				img = null;
			}
		}
		return img;
	}

	/** Caches an image under the key, to be loaded as String.valueOf(key). */
	public static synchronized void put(int key, Image img) {
		cache.put(String.valueOf(key), img);
	}

	/** Drops an image from the cache. */
	public static synchronized void release(String name) {
		cache.remove(name);
	}
}
