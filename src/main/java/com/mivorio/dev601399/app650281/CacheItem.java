/*
 * Mutable record the cache map keeps for each track; copy gives an independent duplicate of every
 * field, and empty gives a blank placeholder.
 */
package com.mivorio.dev601399.app650281;

/**
 * One entry of an AudioCacheMap: the cached file of a track (keyed by its uri) and its state.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public String key;
    // Name of the cached file inside AudioCacheMap.getDirectory().
    public String fileName;
    public String tempPath;
    public boolean pinned;
    // Playback position in the track.
    public int progress;
    public CacheState state = CacheState.NONE;

    public CacheItem(String key, String fileName) {
        this.key = key;
        this.fileName = fileName;
    }

    /**
     * Every field is copied, so changes to the duplicate do not reach the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(key, fileName);
        item.tempPath = tempPath;
        item.pinned = pinned;
        item.progress = progress;
        item.state = state;
        return item;
    }

    /**
     * A fresh placeholder for an untracked key: no file, not pinned, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem("", "");
    }
}
