package com.elrador.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A thread-safe map of at most maxSize entries that drops the least recently used one. Every
 * removal (including eviction) goes through invalidate, so subclasses can release what an entry
 * holds.
 */
public class LRUCache<K, V> {

	private final int maxSize;

	private final LinkedHashMap<K, V> map;

	public LRUCache(int maxSize) {
		this.maxSize = maxSize;
		this.map = new LinkedHashMap<K, V>(16, 0.75f, true);
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized V put(K key, V value) {
		V old = map.get(key);
		if (old != value && map.containsKey(key))
			invalidate(key);
		map.put(key, value);
		while (map.size() > maxSize) {
			invalidate(map.keySet().iterator().next());
		}
		return old;
	}

	public synchronized boolean containsKey(K key) {
		return map.containsKey(key);
	}

	/**
	 * A copy of the keys, least recently used first.
	 */
	public synchronized Set<K> keySet() {
		return new LinkedHashSet<K>(map.keySet());
	}

	public synchronized void clear() {
		for (K key : new ArrayList<K>(map.keySet()))
			invalidate(key);
		map.clear();
	}

	/**
	 * Drops the entry of the key.
	 */
	public synchronized void invalidate(K key) {
		map.remove(key);
	}

	/**
	 * Drops every entry whose key (as a string) starts with the prefix and returns their values.
	 */
	public synchronized List<V> invalidatePartial(String prefix) {
		List<K> keys = new ArrayList<K>();
		for (K key : map.keySet()) {
			if (String.valueOf(key).startsWith(prefix))
				keys.add(key);
		}
		List<V> removed = new ArrayList<V>();
		for (K key : keys) {
			V value = map.get(key);
			invalidate(key);
			removed.add(value);
		}
		return removed;
	}
}
