// Stand-in for Create's SimpleRegistry: maps keys to registered values.
package com.simibubi.create.api.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleRegistry<K, V> {
	private final Map<K, V> values = new HashMap<>();

	public void register(K key, V value) {
		values.put(key, value);
	}

	public V get(K key) {
		return values.get(key);
	}

	public static class Multi<K, V> {
		private final Map<K, List<V>> values = new HashMap<>();

		public void add(K key, V value) {
			values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}

		public List<V> get(K key) {
			return values.getOrDefault(key, List.of());
		}
	}
}
