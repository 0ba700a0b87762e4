package com.mivorio.dev601399.app650281;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * separate handler thread and broadcasts the results locally.
 */
public class Audio368855_PlaylistManager extends IntentService
{
    /**
     * This is static, so it outlives any one service instance and is shared with callers through
     * the accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Expander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /** IntentService actions (appended to ACTION_PREFIX) */
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    /** IntentService extra parameters */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev601399.app650281.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev601399.app650281.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev601399.app650281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev601399.app650281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev601399.app650281.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev601399.app650281.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev601399.app650281.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev601399.app650281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Broadcast message actions (appended to ACTION_PREFIX) */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * The prefix is prepended to every action and broadcast name. Receivers must match the
     * prefixed name, which getActionPrefix exposes. The extra keys are full strings and are not
     * prefixed.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.";

    /** Shared prefs for playlist manager status */
    private static final String MY_PREFS_NAME = "com.mivorio.dev601399.app650281.Audio368855.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio368855_PlaylistManager() {
        super("Audio368855_PlaylistManager");
    }

    // Lets other code replace the static 'currentPlaylist'.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Lets other code read the static 'currentPlaylist'.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're being shut down while loading something, cancel the
        // loader (unless we're saving).
        if (status != LoadStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            // The loader is marked cancelled rather than stopped; the loading code on the worker
            // thread sees the state.
            loader.state = Playlist.FileHandler.State.CANCELLED;
        }

        // Also, if we're being shut down while expanding something, cancel the
        // expander.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued. A CANCEL sent through the IntentService
     * queue would only be handled after the LOAD or EXPAND it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle the cancel intent right away rather than waiting for it to
        // get to the front of the queue.
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.FileHandler.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }

        // CANCEL is still passed to super, so it is also queued; onHandleIntent ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;

            if ((ACTION_PREFIX + ACTION_LOAD).equals(action)) {
                setStatus(LoadStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. createLoadIntent
                // always sends 0, so this default only applies to intents built elsewhere.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // With a null filename the error broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over a successful load. A cancelled expander still held
                    // from an earlier EXPAND also makes this report CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // We have been cancelled while loading or expanding, so set the playlist status to CANCELLED_LOADING.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ((ACTION_PREFIX + ACTION_EXPAND).equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                if (currentPlaylist != null) {
                    // The id is captured before currentPlaylist is replaced, so error broadcasts
                    // name the playlist that was asked for.
                    String expandedPlaylistId = currentPlaylist.id;
                    Playlist newPlaylist;
                    // Each of the four array IDs must be supplied. The default 0 is not a valid
                    // resource ID, and getStringArray throws Resources.NotFoundException for it.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and ends in
                    // ERROR_SAVING with an error broadcast.
                    boolean saveAfterExpanding = !("".equals(filenameAfterExpanding)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancelled flag is only ever set to true in onStartCommand.
                    if (cancelled) {
                        newPlaylist = null;
                        // We have been cancelled before expanding even began, so set the playlist status to CANCELLED_EXPANDING.
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(fileResId);
                                String[] titles = res.getStringArray(titleResId);
                                String[] descs = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                expander.artist = currentPlaylist.artist;
                                expander.image = currentPlaylist.image;
                                expander.album = currentPlaylist.album;
                                expander.genre = currentPlaylist.genre;
                                expander.ownerClassName = currentPlaylist.ownerClassName;

                                newPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }

                    if (expander != null && expander.isCancelled()) {
                        // We have been cancelled while expanding, so set the playlist status to CANCELLED_EXPANDING.
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(LoadStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Finally, save it as specified in the Intent params
                            if (saveAfterExpanding) {
                                // Saving overwrites the status. After expand-and-save the final
                                // status is SAVED or ERROR_SAVING, not EXPANDED.
                                savePlaylist(newPlaylist, filenameAfterExpanding);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedPlaylistId);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + ACTION_SAVE).equals(action)) {
                setStatus(LoadStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or an empty filename ends as ERROR_SAVING with an error
                // broadcast.
                savePlaylist(currentPlaylist, filename);
            }

            else if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    // Load a playlist file
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.FileHandler();

        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long nowMillisecs = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageMillisecs = nowMillisecs - loader.creationTime;
                    // A maxAgeMillisecs of 0 or less disables the age check. A negative age, where
                    // the file's creation time is ahead of now, counts as stale. Example: a limit
                    // of 86400000 with a file created 25 hours ago gives an age of 90000000, which
                    // is STALE. No playlist is returned and NOT_LOADED is broadcast.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);

                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    // Save a playlist file.
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveSuccessful = false;

        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(LoadStatus.SAVING);
            // This reuses the same loader field that LOAD uses. onDestroy tells a running save
            // from a running load only by status == SAVING.
            loader = new Playlist.FileHandler(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saveSuccessful = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (saveSuccessful) {
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Set the playlist manager status to the given value and store it in the shared prefs.
    private void setStatus(LoadStatus newStatus) {
        // Both the field and the pref are updated. broadcastError reads the field, so set the
        // status before broadcasting.
        status = newStatus;
        saveStatusPref(STATUS_PREF, status);
    }

    // Save a shared pref indicating the playlist manager current status. This is mainly to
    // indicate that loading or expanding is in progress, but it can save any status.
    private void saveStatusPref(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString(key, status.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                prefsEdit.commit();
            }
        }
    }

    // Static method to get the current status of the playlist manager, which is
    // indicated by a saved shared pref. Can be used to let the caller know if a
    // new intent can be sent to the manager.
    static LoadStatus getStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREF)) {
            // valueOf throws if the stored name no longer matches a LoadStatus constant. Renaming
            // constants breaks status values already stored in prefs.
            status = LoadStatus.valueOf(prefs.getString(STATUS_PREF, LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Ascertain from the shared prefs whether the playlist manager is currently expanding a playlist.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }


    // Ascertain from the shared prefs whether the playlist manager is currently loading or
    // expanding a playlist.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus plStatus = getStatus(contextWrapper);
        return plStatus == LoadStatus.LOADING || plStatus == LoadStatus.EXPANDING;
    }

    // Ascertain from the shared prefs whether the playlist manager is currently saving a playlist
    // or expanding one.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus plStatus = getStatus(contextWrapper);
        return plStatus == LoadStatus.SAVING || plStatus == LoadStatus.EXPANDING;
    }

    // Static method to create an intent to pass params to a LOAD request.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + ACTION_LOAD, null, context, Audio368855_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // 0 = no limit
        return intent;
    }

    // Broadcast a message indicating the playlist was saved with the given filename
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcast an error message relating to a LOAD, EXPAND or SAVE operation
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // STATUS is always present. FILENAME and PLAYLIST_ID are only added when non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {return ACTION_PREFIX;}
}
