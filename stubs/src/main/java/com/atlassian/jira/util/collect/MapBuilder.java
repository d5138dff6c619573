// Stand-in for the Jira API: builds a map entry by entry.
package com.atlassian.jira.util.collect;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder<K, V> {
	private final Map<K, V> map = new LinkedHashMap<>();

	public static <K, V> MapBuilder<K, V> newBuilder() {
		return new MapBuilder<>();
	}

	public MapBuilder<K, V> add(K key, V value) {
		map.put(key, value);
		return this;
	}

	public Map<K, V> toMap() {
		return map;
	}
}
