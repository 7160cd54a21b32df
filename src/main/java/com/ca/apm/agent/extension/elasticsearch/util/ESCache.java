package com.ca.apm.agent.extension.elasticsearch.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the details of the request that the current thread is sending: ESDetailsTracer fills it,
 * and the backend and error tracers and the name formatter read it. Each thread sees only its own
 * entries.
 */
public class ESCache {

	private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

	private ESCache() {
	}

	public static Map<String, Object> get() {
		return CACHE.get();
	}

	public static Object get(String key) {
		return CACHE.get().get(key);
	}

	public static void put(String key, Object value) {
		CACHE.get().put(key, value);
	}

	public static void clear() {
		CACHE.get().clear();
	}
}
