/*
 * Saves a published AudioCacheMap to its cache file on IntentService's worker thread. It reports
 * SAVED, CANCELLED or ERROR as a local broadcast whose action is PREFIX plus that word. writeFile
 * writes a ".tmp" file, syncs it and renames it over the target under FILE_LOCK, which
 * AudioCacheUpdater also takes by calling writeFile. Each start enters the foreground before the
 * intent is queued.
 */
package com.mivorio.dev601399.app650281;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the map published under a cache file name (AudioCacheService.getCache) to that file in
 * the app's files dir, through a temp file renamed into place. Started with
 * startForegroundService, so each start puts it in the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev601399.app650281.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev601399.app650281.extra.FILENAME";
    /**
     * Differs from AudioCacheUpdater's id, so the two services show separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x5a7e01;
    // Cache files are written by this service and AudioCacheUpdater, one at a time.
    private static final Object FILE_LOCK = new Object();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A quiet notification on AudioCacheService's channel "audio_cache", made here too in case
     * that service has not made it.
     */
    static Notification foregroundNotification(Service service) {
        // This one string is both the channel's name and the notification's title.
        String name = service.getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from Android O on; creating a channel that already exists only
            // updates it, so every start may call this.
            manager.createNotificationChannel(new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(name)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * On an IOException from writing or renaming, the temp file is deleted and the exception
     * rethrown, and the target keeps its old content.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // Both writers use the same ".tmp" name for a given file, so the lock keeps two writes
        // from mixing their bytes.
        synchronized (FILE_LOCK) {
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                BufferedOutputStream buffered = new BufferedOutputStream(out);
                map.writeTo(buffered);
                buffered.flush();
                // The sync puts the bytes on storage before the rename makes them the cache file.
                out.getFD().sync();
            } catch (IOException e) {
                out.close();
                temp.delete();
                throw e;
            }
            out.close();
            // File.renameTo reports failure only as false, so that is turned into an IOException
            // here.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("cannot rename " + temp + " to " + file);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service begun with startForegroundService must call startForeground soon after each
        // start, so it is done before the intent is queued for the worker thread.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // writeTo takes its own snapshot under the map's lock, so other code may keep changing the
        // map while it is saved.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null) {
            // Nothing is published under this name: there is nothing to save.
            result = "CANCELLED";
        } else {
            try {
                writeFile(this, filename, map);
                result = "SAVED";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty.
        stopForeground(true);
        super.onDestroy();
    }
}
