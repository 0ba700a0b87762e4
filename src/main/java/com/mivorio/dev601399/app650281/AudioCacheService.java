/*
 * Keeps an in-memory cache of downloaded audio, organised as one AudioCacheMap per cache file, and
 * coordinates the helper services that download items and save or load those maps. Requests arrive
 * through onStartCommand or through a bound LocalBinder. Downloads go to FileDownloader, saves to
 * AudioCacheSaver and loads to AudioCacheLoader, and the four receivers registered in onCreate
 * handle the local broadcasts those services send back. The fields currentFile, savingFile,
 * loadingFile, pendingLoad, queuedFiles and activeDownloads hold the progress of that work. A
 * foreground notification stays up while downloads are counted, and when the count reaches zero
 * the cache is saved if lastChangeTime is newer than lastSaveTime.
 */
package com.mivorio.dev601399.app650281;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public accessors below delegate to the active cache map. When cache is null, as it is after
 * onDestroy, they return an empty string, false or CacheItem.empty() instead.
 */
public class AudioCacheService extends Service implements CacheApi {
    /**
     * ACTION_START is the only public action, and onStartCommand does nothing for it beyond
     * starting the service. The other actions select the save, load, download or delete branches
     * of onStartCommand.
     */
    public static final String ACTION_START = "com.mivorio.dev601399.app650281.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev601399.app650281.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev601399.app650281.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev601399.app650281.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev601399.app650281.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev601399.app650281.AudioCache.action.DELETE";

    /**
     * Every broadcast sent from this class adds CATEGORY_DEFAULT. A filter that wants to catch one
     * must declare that category too, because an IntentFilter rejects an intent that carries a
     * category the filter lacks.
     */
    private static final String BROADCAST_LOADED = "com.mivorio.dev601399.app650281.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev601399.app650281.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev601399.app650281.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DELETED = "com.mivorio.dev601399.app650281.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev601399.app650281.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev601399.app650281.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev601399.app650281.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev601399.app650281.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev601399.app650281.AudioCache.broadcast.STATUS_CHANGE";

    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev601399.app650281.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev601399.app650281.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev601399.app650281.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev601399.app650281.extra.ERROR_MESSAGE";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev601399.app650281.extra.OVERWRITE";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev601399.app650281.extra.TO_PATH";
    private static final String EXTRA_FILENAME = "com.mivorio.dev601399.app650281.extra.FILENAME";

    private static final String EXTRA_STATUS = "com.mivorio.dev601399.app650281.extra.STATUS";

    /**
     * This public extra is put on loader requests by mergeAndDelete. The loader receiver reads it
     * back from LOADED, FILE_NOT_FOUND and ERROR broadcasts to tell merge loads apart from
     * ordinary ones.
     */
    public static final String MERGE_AND_DELETE = "com.mivorio.dev601399.app650281.extra.MERGE_AND_DELETE";

    private static final String EXTRA_FILE = "com.mivorio.dev601399.app650281.extra.FILE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev601399.app650281.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev601399.app650281.extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev601399.app650281.extra.AUDIO_CACHE_FILENAME";
    /**
     * Names the SharedPreferences file that holds the "notfound_" + filename flags written by
     * markNotFound and read by isMarkedNotFound.
     */
    private static final String PREF_FILE_NAME = "AudioCacheService";

    /**
     * Holds the keys whose download is in flight and was counted in activeDownloads. Every removal
     * path sets it back to null once it is empty, and isQueued treats null as an empty set.
     */
    private Set<String> queuedFiles;
    /**
     * Counts the downloads that hold the foreground notification up. Each path that counts it down
     * clamps it at zero, and on reaching zero it saves if changed and calls stopForeground(true).
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * The count goes up before startForeground is called. Progress updates later notify under the
     * same id, R.id.audio_download_notification, so they replace this notification rather than
     * adding a second one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Installed on each map that becomes active. Every status change stamps lastChangeTime, which
     * makes hasUnsavedChanges true until a later save succeeds. The change is then rebroadcast
     * with the key and state name, and also passed on to listener when one is set.
     */
    private CacheListener cacheListener = new CacheListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, state.name());
            broadcast.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };
    /**
     * Turns removal reports from the active map into DELETED broadcasts. When the file could not
     * be deleted, it sends an error carrying the unable_to_delete_file text for that path.
     */
    private AudioCacheMap.EntryListener mapListener = new AudioCacheMap.EntryListener() {
        @Override
        public final void onRemoved(String name, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(name, path);
            } else {
                broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Each AudioCacheMap created in this class takes this value as its first argument.
     * getDefaultCacheSize exposes it to the rest of the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
    /**
     * An empty string means no cache file has been chosen yet. setCurrentFile treats that case by
     * merging the cache gathered so far into the first file's map.
     */
    private String currentFile = "";
    /**
     * When this holds a name, the saver receiver starts a load of that file as soon as the running
     * save ends, whether the save succeeded, was cancelled or failed.
     */
    private String pendingLoad = "";
    /**
     * lastSaveTime and lastChangeTime are both System.currentTimeMillis values, and
     * hasUnsavedChanges compares them. saveStartTime is the moment startSaver launched the save
     * still in flight.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * loadingFile and savingFile hold the name of the file the loader or saver is working on, and
     * are an empty string when idle. They keep a second request for the same file from starting,
     * and they let the receivers ignore results meant for other files.
     */
    private String loadingFile;
    private String savingFile;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private CacheListener listener;
    /**
     * This map is static, so it outlives any one service instance. putCache creates it lazily as a
     * ConcurrentHashMap. Maps are looked up in it by cache filename, including by startSaver,
     * which publishes the map here and then passes only the filename to the saver.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Handles outcomes from AudioCacheSaver. A result is acted on only when its filename matches
     * savingFile, so the outcome of an earlier save whose name was replaced is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev601399.app650281.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime moves only on success, so after a cancel or error
                    // hasUnsavedChanges stays true and a later save is still attempted. It takes
                    // the time the save started, so changes made while it ran stay unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // Once savingFile is cleared, the deferred load can start, and pendingLoad is
                    // reset so that the load runs only once.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev601399.app650281.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev601399.app650281.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes from AudioCacheLoader. Merge loads, flagged with MERGE_AND_DELETE, are kept
     * apart from ordinary loads of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev601399.app650281.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
                        // mergeCache returns false when the file is the current one or when no map
                        // is registered under its name. In that case nothing is broadcast and
                        // lastChangeTime stays the same.
                        if (mergeCache(filename)) {
                            lastChangeTime=System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Passing true merges the entries already held in memory into the loaded
                        // map. loadingFile still equals filename at this point, so if no map was
                        // registered and switchCache calls startLoader, that call is skipped
                        // instead of starting a second load. Clearing loadingFile first would undo
                        // that.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        lastChangeTime=System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev601399.app650281.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev601399.app650281.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A merge source that is missing gets flagged, so that mergeAndDelete will not ask
                // the loader for it again.
                if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev601399.app650281.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during merge loads are not reported. Only a failing load of the file in
                // loadingFile produces an error broadcast.
                if (!intent.getBooleanExtra(MERGE_AND_DELETE, false) && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, the service that records downloads made for a cache
     * file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev601399.app650281.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev601399.app650281.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev601399.app650281.extra.PATH");
                    // When the broadcast asks for autoplay, its PendingIntent is sent. A
                    // PendingIntent that has already been cancelled is skipped without any report.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches, but only a queued key was counted
                    // in activeDownloads, so only a queued key counts it down. For example, with
                    // two queued keys, the first result leaves the count at 1 and the second
                    // brings it to 0, which saves and stops the foreground notification.
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev601399.app650281.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancellation counts down only for a key this instance queued. Keys that are
                // unknown or empty are ignored.
                String key = intent.getStringExtra("com.mivorio.dev601399.app650281.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev601399.app650281.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An error is handled the same way as a cancellation: the key leaves the queue and
                // is counted down, and nothing is broadcast.
                String key = intent.getStringExtra("com.mivorio.dev601399.app650281.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. The EXTRA_AUDIO_CACHE_FILENAME extra names the cache file
     * that was current when the download started.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // startDownload tags each request with currentFile. A download is therefore
            // sameSession unless the user switched files after starting it. Downloads from other
            // sessions are still handled when the active map tracks the URI.
            boolean sameSession = filename != null && filename.equals(currentFile);
            if ("com.mivorio.dev601399.app650281.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // The URI is counted only if it is not queued yet, and addQueued runs after the
                // check. A repeated DOWNLOADING broadcast for the same key therefore adds one
                // count at most.
                if (fromUri != null && fromUri.length() > 0 && (sameSession || cache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Every queued key is counted, so its end counts it back down.
                    if (!isQueued(fromUri))
                        activeDownloads++;
                    addQueued(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev601399.app650281.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameSession || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is pinned before its state becomes DOWNLOADED.
                        cache.setPinned(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // countDown has to be read before the key is removed from queuedFiles,
                        // because afterwards isQueued would return false and the count would never
                        // go down.
                        boolean countDown = sameSession || isQueued(fromUri);
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (countDown) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download made for another cache file is recorded through AudioCacheUpdater.
                    if (!sameSession) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("com.mivorio.dev601399.app650281.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every original extra is copied first, including the autoplay
                                // flag and its PendingIntent. The cache filename, key and path are
                                // then put under the keys AudioCacheUpdater reads.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            i.putExtra("com.mivorio.dev601399.app650281.extra.KEY", fromUri);
                            i.putExtra("com.mivorio.dev601399.app650281.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.mivorio.dev601399.app650281.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only refreshes the shared notification and does not change the map.
                // With no total known, both extras default to 0 and setProgress(0, 0, false) is
                // called.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (sameSession || cache.isTracked(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev601399.app650281.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev601399.app650281.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String displayName = "";
                    if (toPath != null) {
                        // The shown name is the part after the last '/' or, failing that, the last
                        // '\\'. For example, "/a/b/song.mp3" shows as "song.mp3", and a path with
                        // no separator is shown whole.
                        int j = toPath.lastIndexOf('/');
                        if (j < 0) {
                            j = toPath.lastIndexOf('\\');
                        }
                        if (j >= 0) {
                            displayName = toPath.substring(j + 1);
                        } else {
                            displayName = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // The notification is posted under the foreground notification's id, so it
                    // updates that notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev601399.app650281.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (sameSession || cache.isTracked(fromUri))) {
                    // Tracked items are marked CANCELLED. The count goes down only when the
                    // download belongs to this session or its key is queued.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (sameSession || isQueued(fromUri)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev601399.app650281.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (sameSession || cache.isTracked(fromUri))) {
                    // The item state becomes ERROR. The downloader's message is broadcast when
                    // present and a generic error otherwise, and the count goes down as for a
                    // cancellation.
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(message);
                    } else {
                        broadcastError();
                    }
                    if (sameSession || isQueued(fromUri)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the "audio_cache" channel used by getNotificationBuilder. It exists only on API 26
     * and later, where a channel is required. The channel is low importance, hidden on the lock
     * screen, and has no badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null cache or the EMPTY map is replaced with a fresh one, so that the listener
        // assignment below and every accessor act on a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }
        cache.cacheListener = cacheListener;
        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters each one and sets its field back to null, so a service never registers the
        // same receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app650281.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev601399.app650281.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev601399.app650281.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev601399.app650281.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev601399.app650281.FileDownloader.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app650281.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev601399.app650281.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev601399.app650281.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with an empty savingFile means the first startSaver call is not taken
                // for a repeat of a save already running.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app650281.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev601399.app650281.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev601399.app650281.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev601399.app650281.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app650281.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev601399.app650281.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev601399.app650281.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Lets other classes in the package build maps the same size as the ones made here.
     */
    static int getDefaultCacheSize(){ return DEFAULT_CACHE_SIZE; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do besides starting the service
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the intent carries no filename, the save falls back to currentFile. If both are
            // empty, startSaver returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // When EXTRA_ONLY_IF_CHANGED is missing it defaults to false, and the save runs
            // unconditionally. When it is true, the save runs only if a change is newer than the
            // last successful save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (ACTION_SET_ITEM.equals(action)) {
            // no-op
        } else if (ACTION_DOWNLOAD.equals(action)) {
            // The download extras are passed through. EXTRA_OVERWRITE and EXTRA_AUTOPLAY default
            // to false when missing, and the autoplay PendingIntent may be null.
            startDownload(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (ACTION_DELETE.equals(action)) {
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY means the system will not recreate the service with a null intent after
        // killing it. Each start is handled once.
        return START_NOT_STICKY;
    }

    /**
     * Saves under currentFile, and only when hasUnsavedChanges is true. Every path that brings
     * activeDownloads to zero calls this, and so does onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The request is skipped when filename is empty, cache is null, or that same file is already
     * being saved. A different file does replace savingFile. For example, if "a" is saving and "b"
     * starts, "a"'s result no longer matches savingFile and is ignored by the saver receiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the filename, so the map is registered under that name
            // in cacheMaps before the saver starts.
            putCache(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            // This time becomes lastSaveTime when the saver reports success, so any change stamped
            // after this moment still counts as unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this,intent);
        }
    }

    /**
     * Start the AudioCacheLoader service for a given audio cache filename.
     * Sets loadingFile so a repeated request for the same file is skipped.
     */
    final void startLoader(String filename) {
        // A load is skipped when filename is empty or that file is already loading. Since a
        // running load blocks only the same name, a load of another file replaces loadingFile.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * Passing a null map removes the registration for that filename. An empty filename is ignored.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or when no map has been registered
     * yet.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Asks AudioCacheLoader to load an archived cache file so that it can be
     * merged with the current cache and then deleted.
     */
    public final void mergeAndDelete(String filename) {
        // A file is not merged when it was already flagged as not found or when it is the current
        // file. That keeps the current cache from being merged into itself.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * The map is registered under currentFile before saving. If a save of currentFile is already
     * running, startSaver skips this one.
     */
    private void saveCurrentCache() {
        putCache(currentFile,cache);
        saveCache(currentFile);
    }

    /**
     * When no map is registered for filename, a fresh empty map becomes active, is registered, and
     * a load of the file is requested. Otherwise the registered map gets this service's listeners
     * and becomes active, and when loadData is true the previous in-memory entries are merged into
     * it first.
     */
    private void switchCache(String filename, boolean loadData) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            cache.cacheListener = cacheListener;
            putCache(filename, cache);
            startLoader(filename);
        } else {
            newCache.entryListener = mapListener;
            newCache.cacheListener = cacheListener;
            if (loadData && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    /**
     * Selecting the file already current does nothing. When no file was current, the cache
     * gathered so far is merged into the new file's map. Otherwise the old file is saved and the
     * new file's map is used without merging. An empty name is ignored, and with a null cache the
     * method switches without saving.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                } else if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                } else {
                    saveCurrentCache();
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * When the two timestamps are equal the cache counts as saved. A change stamped in the same
     * millisecond as a save's start would therefore not be seen.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created lazily, because every removal path sets queuedFiles back to null once it
     * is empty.
     */
    private void addQueued(String key) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(key);
    }

    final boolean isQueued(String key) {
        return queuedFiles != null && key != null && queuedFiles.contains(key);
    }

    /**
     * Each bind returns a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    public final boolean requestDownload(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * The builder is created once and reused. startDownload and the progress updates both modify
     * it, so each caller sets the content text it needs. Its "audio_cache" channel id matches the
     * channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already queued, when a download was started, or when the file
     * is already cached. Returns false for a null or empty key, a null cache, or storage that is
     * not available.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        if (isQueued(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // A download starts when overwrite is requested, when the key is not cached, or when
            // its cached file no longer exists on disk. Otherwise the existing file is reported.
            if (overwrite || !cache.isCached(key) || !new File(cache.getFilePath(key)).exists()) {
                if (CacheSettings.isStorageAvailable()) {
                    // Each started download counts one toward activeDownloads. The receivers count
                    // it back down when the download ends. The content text is reset because the
                    // builder is shared with the progress updates.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    cache.setState(key, CacheItem.CacheState.QUEUED);
                    // The cache directory is created if needed, and a temp path is recorded for
                    // the key before the downloader starts.
                    new File(cache.getDirectory()).mkdirs();
                    String tempPath = cache.createTempPath(key);
                    cache.setTempPath(key, tempPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI,key);
                    intent.putExtra(EXTRA_TO_PATH,cache.getFilePath(key));
                    intent.putExtra("com.mivorio.dev601399.app650281.extra.ACCEPT_HEADER","audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY,autoplay);
                    // Tagging the request with currentFile is what lets the downloader receiver
                    // decide sameSession when the results arrive.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFile);
                    intent.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
                    if (autoplayPendingIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayPendingIntent);
                    }
                    intent.putExtra(EXTRA_OVERWRITE,false);
                    // Responses of type text/html are listed as unacceptable, so the downloader is
                    // told to reject them.
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev601399.app650281.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    startService(intent);
                    // The key is queued before the method returns, so a repeated request for the
                    // same key returns true at the first check without starting a second download.
                    addQueued(key);
                    return true;
                }
            } else {
                // The file is already present, so the item is marked READY and ALREADY_IN_CACHE is
                // broadcast with its path.
                cache.setState(key, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(key, cache.getFilePath(key));
                return true;
            }
        }
        return false;
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled. The downloader's CANCELLED
     * broadcast then reaches FileDownloaderReceiver, which removes the key from the queue and
     * counts it down.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.mivorio.dev601399.app650281.FileDownloader.action.CANCEL",null,this.getApplicationContext(),FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI,key);
                i.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
                i.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFile);
                startService(i);
            }
        }
    }

    /**
     * Returns true once a cached key's deletion has been handled or started, so the actual
     * deletion may still be pending. The callback unpins the item and marks it READY on success,
     * or reports an error. A file already missing on disk is unpinned without any broadcast.
     */
    public final boolean deleteCached(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                if (cache.isCached(key)) {
                    final String path = cache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        cache.setPinned(key, false);
                                        cache.setState(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cache.setPinned(key, false);
                            cache.setState(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns an empty string when no cache is active.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return cache != null ? cache.isTracked(key) : false;
    }

    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressState(key, progress, state);
        }
    }

    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public final String getTempPath(String key) {
        return cache != null ? cache.getTempPath(key) : "";
    }

    /**
     * Each broadcast helper builds a fresh intent with the default category. Key and path travel
     * in EXTRA_FROM_URI and EXTRA_TO_PATH, and filenames travel in EXTRA_FILENAME.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A generic error sends an empty EXTRA_FILE.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    // The message is sent in the file extra.
    final void broadcastErrorMessage(String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Unlike the one-argument form, this one puts the message in EXTRA_ERROR_MESSAGE and the key
     * in EXTRA_FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * apply writes the flag asynchronously. Flags are never cleared in this class, so a flagged
     * file stays skipped by mergeAndDelete.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or when no flag was stored.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Merges the current cache into the loaded cache of a non-current file,
     * makes that the active cache under currentFile, then deletes the file
     * and marks it as not found.
     */
    private boolean mergeCache(String filename) {
        // Merging the current file into itself is refused. Without a registered map for filename,
        // the method returns false and leaves the file on disk.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) {
            return false;
        }
        AudioCacheMap newCache = getCache(filename);
        if (newCache != null) {
            if (newCache != null) {
                newCache.entryListener = mapListener;
                newCache.cacheListener = cacheListener;
                // The in-memory entries are merged into the loaded map, and that map then becomes
                // active and is registered under currentFile, not under the archived name.
                if(newCache != cache && cache != null) {
                    newCache.mergeFrom(cache);
                }
                cache = newCache;
                putCache(currentFile, cache);
            }
            // getFileStreamPath resolves the name inside the app's private files directory. The
            // delete runs as a FileDeleteTask, and its result is not used.
            File file = getFileStreamPath(filename);
            String absolutePath = file.getAbsolutePath();
            if(file.exists()){
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                    }
                }).execute(absolutePath);
            }
            // Flagging the file and dropping its registration keeps later mergeAndDelete calls
            // from loading it again.
            markNotFound(AudioCacheService.this, filename);
            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(filename);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first. The save started by saveIfChanged below therefore
        // reports to no receiver of this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // A map registered in the static cacheMaps can outlive this instance, so its listeners are
        // cleared to stop it from calling into a destroyed service.
        if (cache != null) {
            cache.cacheListener = null;
            cache.entryListener = null;
        }
        cache = null;
        super.onDestroy();
    }
}
