package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A map that holds at most a given number of entries and drops the least recently used one when
 * a new key is added to a full map. Keys use hashCode/equals.
 */
public final class LruCache {
	private int capacity;

	private Hashtable map = new Hashtable();

	/** Keys from least to most recently used. */
	private Vector order = new Vector();

	public LruCache(int capacity) {
		this.capacity = capacity > 0 ? capacity : 1;
	}

	/** Stores value under key; returns the value it replaced, or the one evicted, or null. */
	public final synchronized Object put(Object key, Object value) {
		Object old = map.put(key, value);
		order.removeElement(key);
		order.addElement(key);
		if (old == null && order.size() > capacity) {
			Object eldest = order.elementAt(0);
			order.removeElementAt(0);
			old = map.remove(eldest);
		}
		return old;
	}

	public final synchronized Object get(Object key) {
		Object v = map.get(key);
		if (v != null) {
			order.removeElement(key);
			order.addElement(key);
		}
		return v;
	}

	public final synchronized boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public final synchronized void clear() {
		map.clear();
		order.removeAllElements();
	}

	/** Up to count values, most recently used first. */
	public final synchronized Vector entries(int count) {
		Vector v = new Vector();
		for (int i = order.size() - 1; i >= 0 && v.size() < count; --i) {
			v.addElement(map.get(order.elementAt(i)));
		}
		return v;
	}
}
