/*
 * Plays audio as an Android service: onStartCommand sends action intents to play, pause, stop or a
 * track change, and bound screens call the public getters and setters directly. Each track gets a
 * new MediaPlayer that is prepared asynchronously, and PlayerListener moves Preparing to Playing,
 * advances at the end of a track and sends failures to failTrack. Every state change goes through
 * setState, which copies the state into the held Playlist and broadcasts it, while a main-thread
 * Runnable reports the position during playback. A PLAY for a playlist it does not hold waits for
 * the owning manager: the list arrives through the static onPlaylistLoaded, and a receiver picks
 * it up when the load broadcast comes.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through MediaPlayer. Screens bind it for its state and send
 * it action intents (PLAY with extra TRACK_INDEX, PAUSE, STOP, NEXT, PREVIOUS); it reports through
 * local broadcasts. While it plays with the app in the background it runs in the foreground with a
 * notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MivorioApplication.ForegroundListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; a pause in that time moves to Paused
     * with no prepared player, and resume then goes back to Preparing.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.mivorio.dev601399.app650281";
    /**
     * Screens get these strings through getPlayAction and the other getters, and onStartCommand
     * compares the incoming action with them using equals, so a null action matches none of them.
     */
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";

    /**
     * These are sent only through LocalBroadcastManager, and newBroadcast adds CATEGORY_DEFAULT to
     * each, so a receiver's filter must include that category to match.
     */
    private static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    /**
     * The action prefix of the manager that loads the playlist; loadAndPlay appends the broadcast
     * names to it.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    private static final String CHANNEL_NAME = "Audio playback";
    private static final int NOTIFICATION_ID = 601399;
    /**
     * Period in milliseconds of the position broadcasts while Playing.
     */
    private static final long POSITION_INTERVAL_MILLISECS = 500;

    // Shared with the playlist managers' worker threads. pendingPlaylistId is the playlist a delayed
    // PLAY waits for (at most one service runs).
    private static volatile Playlist loadedPlaylist;
    /**
     * Set by onPlaylistExpanded on a worker thread and cleared in setPlaylist once the playing
     * track has been found in the expanded list.
     */
    private static volatile String expandedPlaylistId;
    private static volatile String pendingPlaylistId;

    /** Consecutive tracks that failed to play; screens reset it when they hand over a playlist. */
    public int retryCount;

    /**
     * The playlist this service plays; setState and setPlaylist keep its state field equal to this
     * service's state.
     */
    private Playlist playlist;
    /**
     * The track loaded into player; set by startTrack and cleared by stopPlayback.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; getPosition, getDuration, seekTo and
     * resume check it because those MediaPlayer calls are not valid before preparation.
     */
    private boolean prepared;
    /**
     * When set, every setPlaylist call plays the playlist's current index.
     */
    private boolean autoPlay;
    // True when the current track was reached by advancing at the end of the previous one.
    private boolean autoAdvanced;
    /**
     * Whether startForeground is in effect, so stopForeground runs only once for each promotion.
     */
    private boolean inForeground;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-looper handler for the position updates; onDestroy drops all of its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Track index of the delayed PLAY, played when the load broadcast arrives.
     */
    private int pendingTrackIndex;
    /**
     * Registered only while a delayed PLAY waits, null otherwise.
     */
    private PlaylistLoadReceiver loadReceiver;

    /**
     * Re-posts itself only while the state is Playing, so any other state ends the loop after one
     * check; pause and stopPlayback also remove it directly.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
                broadcast.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcastManager.sendBroadcast(broadcast);
                handler.postDelayed(this, POSITION_INTERVAL_MILLISECS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any action binds: the screens bind with "...audio.action.START" or with their PLAY intent.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null; a null action matches no branch, and the service only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the playlist's current index is used, and play turns -1 into 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is started only when both the id and the load PendingIntent are present and
            // the id differs from the held playlist; otherwise the index is played from the held
            // list.
            if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
                loadAndPlay(id, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // STOP ends playback and then the service itself.
            stopPlayback();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // -1 means no track in that direction, and the command is ignored; advanced is false,
            // so failTrack does not skip a failing track here.
            int next = playlist != null ? playlist.getNextIndex(true) : -1;
            if (next != -1) {
                startTrack(next, false);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            int previous = playlist != null ? playlist.getPreviousIndex() : -1;
            if (previous != -1) {
                startTrack(previous, false);
            }
        }
        // The service is not restarted with a null intent after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending position updates are dropped before the player is released, and the playlist is
        // marked Stopped so it no longer reports playback.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        unregisterLoadReceiver();
        if (playlist != null) {
            playlist.state = PlaybackState.Stopped;
        }
        // Cleared only when this instance is the registered listener, so another listener is kept.
        if (MivorioApplication.foregroundListener == this) {
            MivorioApplication.foregroundListener = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Screens hand over their playlist here. The same object only refreshes its state and may
     * autoplay; a rebuilt copy of the same playlist keeps playing; any other playlist marks the
     * old one Stopped before it takes its place.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != playlist) {
            if (playlist != null && newPlaylist != null && playlist.isSamePlaylist(newPlaylist)) {
                // The same playlist rebuilt by expansion: the playing track may have moved.
                if (currentItem != null && expandedPlaylistId != null && expandedPlaylistId.equals(newPlaylist.id)) {
                    int index = newPlaylist.indexOf(currentItem);
                    if (index == -1) {
                        // Falls back to the uri when the item itself is not in the new list.
                        index = newPlaylist.indexOf(currentItem.uri);
                    }
                    // An index that is still -1 leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                    expandedPlaylistId = null;
                }
            } else if (playlist != null) {
                // The old list is no longer the one this service plays.
                playlist.state = PlaybackState.Stopped;
            }
            playlist = newPlaylist;
        }
        if (playlist != null) {
            // Copies the service state into the playlist, so a newly set list reports Playing,
            // Paused and so on.
            playlist.state = state;
            if (autoPlay) {
                // play does not restart the track already loaded; a paused track resumes and a
                // playing one only re-broadcasts its state.
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Called by the playlist managers (worker thread) with each freshly loaded playlist. */
    public static void onPlaylistLoaded(Playlist loaded) {
        // Only the playlist a delayed PLAY waits for is kept; any other list, or any list while
        // nothing waits, is ignored. The fields are volatile because this runs on a worker thread
        // and the receiver reads them on the main thread.
        if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)) {
            loadedPlaylist = loaded;
        }
    }

    /**
     * Called by the playlist managers (worker thread) with each freshly expanded playlist. The
     * screen hands it to setPlaylist later; there the playing track is looked up again, since
     * expansion moves the indexes.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        if (expanded != null && expanded.id != null) {
            // Only the id is kept; setPlaylist compares it with the list it is given later.
            expandedPlaylistId = expanded.id;
        }
    }

    // Delayed PLAY (after a download) for a playlist this service does not hold: the owning
    // manager loads it, hands it over through onPlaylistLoaded, then broadcasts the result.
    private void loadAndPlay(String id, String prefix, PendingIntent loadIntent, int index) {
        // A new delayed PLAY replaces one that is still waiting: the old receiver is removed and
        // the pending id is reset.
        unregisterLoadReceiver();
        // Without a prefix the manager's broadcasts cannot be matched, so the PLAY is dropped.
        if (prefix == null) {
            return;
        }
        pendingPlaylistId = id;
        pendingTrackIndex = index;
        // Clears any list from an earlier load, so the receiver cannot take a stale one.
        loadedPlaylist = null;
        loadReceiver = new PlaylistLoadReceiver(prefix);
        // Listens for the manager's three outcomes under its prefix; for example, prefix "x."
        // gives "x.broadcast.PLAYLIST_LOADED". The filter includes CATEGORY_DEFAULT so broadcasts
        // carrying that category match.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so a quick result is not missed.
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            unregisterLoadReceiver();
        }
    }

    private void unregisterLoadReceiver() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        // Also clears the pending id, so onPlaylistLoaded stops keeping lists.
        pendingPlaylistId = null;
    }

    private class PlaylistLoadReceiver extends BroadcastReceiver {
        private final String prefix;

        PlaylistLoadReceiver(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The shared fields are read and cleared before unregistering, because
            // unregisterLoadReceiver resets pendingPlaylistId.
            String id = pendingPlaylistId;
            Playlist loaded = loadedPlaylist;
            loadedPlaylist = null;
            unregisterLoadReceiver();
            // NOT_LOADED and ERROR end the wait: there is no playlist to play from.
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(intent.getAction())
                    && loaded != null && id != null && id.equals(loaded.id)) {
                // The id check rejects a list stored for an earlier wait. retryCount is reset
                // after setPlaylist, which may already play the current index when autoPlay is
                // set, and then the index that was waited for is played.
                setPlaylist(loaded);
                retryCount = 0;
                play(pendingTrackIndex);
            }
        }
    }

    // Plays the track at index, or resumes it when it is the paused current track.
    private void play(int index) {
        // No current index (-1) means the first track.
        index = Math.max(index, 0);
        // Nothing plays without a playlist or with an index past its end.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // When the same item is already loaded and not stopped, only the current index is synced:
        // Paused resumes, and Preparing or Playing only re-broadcasts the state.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            } else {
                broadcastState();
            }
            return;
        }
        startTrack(index, false);
    }

    // advanced: the track follows the end of the previous one.
    private void startTrack(int index, boolean advanced) {
        // Stored so that failTrack can tell whether a failing track may be skipped.
        autoAdvanced = advanced;
        // Releasing the old player first means any late callbacks from it fail the mp != player
        // checks in PlayerListener.
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // A null item ends playback instead of preparing a player.
        if (currentItem == null) {
            stopPlayback();
            return;
        }
        // Registers for foreground changes, so leaving the app during this track promotes the
        // service.
        MivorioApplication.foregroundListener = this;
        player = new MediaPlayer();
        PlayerListener listener = new PlayerListener();
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);

        // The Preparing state, TRACK_CHANGED, the title and the notification all go out before the
        // data source is set, so a failure below still follows them with Stopped and ERROR.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        updateNotification();

        try {
            if (currentItem.isAsset()) {
                // Asset uris are relative to the playlist folder: folder "music" and uri "a.mp3"
                // give "music/a.mp3", and no folder gives "a.mp3".
                String folder = playlist.folder != null ? playlist.folder : "";
                String path = folder.length() == 0 ? currentItem.uri : folder + "/" + currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                // The finally block closes the descriptor as soon as setDataSource returns or
                // throws.
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; PlayerListener continues with onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            failTrack();
        }
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Ignores callbacks from a player that has since been replaced.
            if (mp != player) {
                return;
            }
            prepared = true;
            // A track that prepares resets the failure count, so the skip limit in failTrack
            // starts again from zero.
            retryCount = 0;
            // A pause that came while preparing keeps the prepared track paused.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
                handler.post(positionUpdater);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // -1 ends playback and the service; otherwise the next track starts as advanced, which
            // lets failTrack skip it if it fails.
            int next = playlist != null ? playlist.getNextIndex(false) : -1;
            if (next == -1) {
                stopPlayback();
                stopSelf();
            } else {
                startTrack(next, true);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                failTrack();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    }

    // The current track cannot be played: back to Stopped with an ERROR broadcast. A track reached
    // by advancing is skipped instead, at most once per track of the playlist.
    private void failTrack() {
        // The message names the title, else the uri, else nothing when there is no track.
        String name = currentItem != null ? (currentItem.title != null ? currentItem.title : currentItem.uri) : "";
        retryCount++;
        // Decided before stopPlayback clears the track: in a 3-track playlist the first and second
        // failures (retryCount 1 and 2) skip ahead, and the third stops, since 3 < 3 is false.
        boolean skip = autoAdvanced && playlist != null && retryCount < playlist.size();
        stopPlayback();
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + name);
        broadcastManager.sendBroadcast(broadcast);
        if (skip) {
            // The playlist's current index still names the failed track, so the next index comes
            // after it.
            int next = playlist.getNextIndex(false);
            if (next != -1) {
                startTrack(next, true);
            }
        }
    }

    private void pause() {
        // Playing pauses the player; Preparing only changes the state, and onPrepared then leaves
        // the track unstarted; Stopped and Paused are ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
        } else if (state != PlaybackState.Preparing) {
            return;
        }
        handler.removeCallbacks(positionUpdater);
        setState(PlaybackState.Paused);
    }

    private void resume() {
        // A track paused while preparing goes back to Preparing, and onPrepared starts it when it
        // is ready.
        MivorioApplication.foregroundListener = this;
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
            handler.post(positionUpdater);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void stopPlayback() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // The notification is removed along with the foreground status.
        if (inForeground) {
            stopForeground(true);
            inForeground = false;
        }
        if (MivorioApplication.foregroundListener == this) {
            MivorioApplication.foregroundListener = null;
        }
    }

    /**
     * prepared is reset even when there is no player, so it is false whenever player is null.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    public void seekTo(int millisecs) {
        // Ignored until the track is prepared.
        if (player != null && prepared) {
            player.seekTo(millisecs);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, state.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(broadcast);
    }

    private Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        return isActive() && currentItem != null && currentItem.type.isLiveStream();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** Position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when unknown (no prepared track, or a live stream). */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Falls back to OFF when no playlist is held.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, not kept for a later one.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {
        // Promotes only while Playing or Preparing, so a paused track in the background gets no
        // notification; coming back to the foreground removes it.
        if (!isForeground && isActive()) {
            startForeground(NOTIFICATION_ID, buildNotification());
            inForeground = true;
        } else if (isForeground && inForeground) {
            stopForeground(true);
            inForeground = false;
        }
    }

    // Shows the new title while the notification is up.
    private void updateNotification() {
        if (inForeground) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        // From Android O a notification needs a channel; it is created once at low importance and
        // reused after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        // Without an owner class name the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            // Reopens the owning screen; it reads these extras in onCreate.
            Intent open = new Intent();
            open.setClassName(this, playlist.ownerClassName);
            open.putExtra("AutoPlayTrack", -1);
            open.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
            // request code.
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
