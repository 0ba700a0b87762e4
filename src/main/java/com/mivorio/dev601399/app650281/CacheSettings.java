/*
 * Constant switches read through static getters, plus a storage check that can create the cache
 * folder.
 */
package com.mivorio.dev601399.app650281;

import java.io.File;

/**
 * Switches of the audio cache. The cache sync of the screens is switched off in this build, so
 * cached files are not used for playback and nothing is downloaded automatically.
 */
public class CacheSettings {
    private static final boolean CACHE_ENABLED = false;
    private static final boolean AUTO_DOWNLOAD = false;

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }

    /**
     * The cache folder lies in the app's internal cache dir, so it is available when it exists or
     * can be made.
     */
    public static boolean isStorageAvailable() {
        File dir = AudioCacheMap.cacheDirectory();
        // mkdirs runs only when the folder is missing, so the check creates it; a null directory
        // counts as unavailable.
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }
}
