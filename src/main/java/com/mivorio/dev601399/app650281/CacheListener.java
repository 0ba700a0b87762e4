/*
 * One call passes the entry's key and its new state.
 */
package com.mivorio.dev601399.app650281;

/**
 * Told about every state change of an entry of an AudioCacheMap.
 */
public interface CacheListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
