/*
 * Keeps two LRU caches side by side: entries keyed by CacheKey and images keyed by name. A count
 * of zero or less makes puts on that side return null without storing, while gets and clear still
 * use a one-slot cache.
 */
package unnamed;

/**
 * Two LruCaches, one keyed by CacheKey and one by string name; each DualCache keeps its own capacities.
 */
public final class DualCache {

	private int keyCapacity= 0;

	private int nameCapacity= 0;

	private LruCache byKey= null;

	private LruCache byName= null;

	public DualCache(final int keyCount, final int nameCount) {
		// Negative counts are treated as zero.
		keyCapacity= keyCount > 0 ? keyCount : 0;

		nameCapacity= nameCount > 0 ? nameCount : 0;

		if (keyCapacity > 0) {
			// The cache is built with twice the count plus one, so 8 gives 17.
			this.byKey= new LruCache((keyCapacity << 1) + 1);
		} else {
			// Still built, so gets and clear need no null checks.
			this.byKey= new LruCache(1);
		}

		if (nameCapacity > 0) {
			this.byName= new LruCache((nameCapacity << 1) + 1);
		} else {
			this.byName= new LruCache(1);
		}
	}

	public final void clear() {
		this.byKey.clear();
		this.byName.clear();
	}

	public final CacheEntry putByKey(final CacheKey key, final CacheEntry entry) {
		// An empty or null name throws IllegalArgumentException; a null key throws
		// NullPointerException here, before the try.
		if (key.getName() == null || key.getName().length() <= 0) {
			throw new IllegalArgumentException();
		}
		try {
			if (keyCapacity <= 0) {
				return null;
			}
			// A NullPointerException from the put is printed and turned into null.
			return (CacheEntry)this.byKey.put(key, entry);
		} catch (final NullPointerException npe) {
			npe.printStackTrace();
			return null;
		}
	}

	public final ImageData putByName(final String name, final ImageData image) {
		// Same rules as putByKey: a null or empty name is rejected before the capacity check.
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException();
		}
		try {
			if (nameCapacity <= 0) {
				return null;
			}
			return (ImageData)this.byName.put(name, image);
		} catch (final NullPointerException npe) {
			npe.printStackTrace();
			return null;
		}
	}

	public final CacheEntry getByKey(final CacheKey key) {
		return (CacheEntry)this.byKey.get(key);
	}

	public final ImageData getByName(final String name) {
		return (ImageData)this.byName.get(name);
	}
}
