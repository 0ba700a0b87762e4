/*
 * Handles only ACTION_SET_DOWNLOADED intents, on IntentService's worker thread. It takes the map
 * published for the named cache file, or reads it from disk, or starts an empty one. It marks the
 * key pinned and DOWNLOADED and saves the map through AudioCacheSaver.writeFile under the shared
 * file lock. The outcome goes out as a local broadcast carrying the key and, on success, the path
 * and autoplay extras from the request.
 */
package com.mivorio.dev601399.app650281;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Records a download made for another cache file in that file: the key becomes pinned and
 * DOWNLOADED. Started with startForegroundService, so each start puts it in the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev601399.app650281.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String PREFIX = "com.mivorio.dev601399.app650281.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev601399.app650281.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev601399.app650281.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev601399.app650281.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev601399.app650281.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev601399.app650281.extra.AUTOPLAY_INTENT";
    /**
     * Differs from AudioCacheSaver's id, so each service shows its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e02;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try {
            // A missing or empty file name or key ends as ERROR through the IOException path.
            if (filename == null || filename.length() == 0 || key == null || key.length() == 0) {
                throw new IOException("no cache file or key");
            }
            // A map still held in memory for that file is the newest copy, so it is updated too.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    // Any other read failure, such as a damaged file, ends as ERROR and leaves the
                    // file as it is.
                    map = AudioCacheLoader.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map, which writeFile then creates on disk.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Pinning first keeps the entry out of trim's reach, both here and in setState's trim,
            // even in a full map.
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, map);
            result = "SAVED";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        // Only a saved update carries the path and autoplay data; a CANCELLED or ERROR broadcast
        // has just the key.
        if ("SAVED".equals(result)) {
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplay != null) {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
