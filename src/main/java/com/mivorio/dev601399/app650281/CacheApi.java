package com.mivorio.dev601399.app650281;

// Marker for the cache service (AudioCacheService); no call goes through it, so it declares no methods.
public interface CacheApi {
}
