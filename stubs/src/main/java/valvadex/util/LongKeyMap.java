// Stand-in for the monitoring agent: a thread-safe map keyed by long.
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class LongKeyMap<V> {

	private static final Object NULL = new Object();

	private final ConcurrentHashMap<Long, Object> map;

	public LongKeyMap(int initialCapacity, float loadFactor) {
		map = new ConcurrentHashMap<Long, Object>(initialCapacity, loadFactor);
	}

	/** A null value is kept as an entry and read back as null. */
	@SuppressWarnings("unchecked")
	public V put(long key, V value) {
		Object old = map.put(key, value == null ? NULL : value);
		return old == NULL ? null : (V) old;
	}

	@SuppressWarnings("unchecked")
	public V remove(long key) {
		Object old = map.remove(key);
		return old == NULL ? null : (V) old;
	}

	public boolean containsKey(long key) {
		return map.containsKey(key);
	}

	/** Usable while entries are removed: it walks a snapshot. */
	@SuppressWarnings("unchecked")
	public Enumeration<V> values() {
		ArrayList<V> copy = new ArrayList<V>();
		for (Object v : map.values()) {
			copy.add(v == NULL ? null : (V) v);
		}
		return Collections.enumeration(copy);
	}
}
