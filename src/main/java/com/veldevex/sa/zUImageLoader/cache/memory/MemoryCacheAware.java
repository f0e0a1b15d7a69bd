/*
 * Declares a generic key-value store contract, marked deprecated; MemoryCache fixes its types.
 */
package com.veldevex.sa.zUImageLoader.cache.memory;

import java.util.Collection;

@Deprecated
public interface MemoryCacheAware<K, V> {
	boolean put(K key, V value);

	V get(K key);

	V remove(K key);

	Collection<K> keys();

	void clear();
}
