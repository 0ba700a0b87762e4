/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService. It steers the
 * service with play, pause, stop, next and previous intents and by handing it the activity's
 * Playlist. The playlist is either built at once from resource arrays or, when those arrays need
 * expanding, loaded, expanded and saved by Audio368855_PlaylistManager, whose results come back as
 * local broadcasts. Service broadcasts update the seek bar, times, title and play/pause buttons,
 * but only while the service plays this screen's playlist. Binding and receiver registration
 * happen in onStart and are undone in onStop, and shuffle and repeat choices persist in shared
 * preferences.
 */
package com.mivorio.dev601399.app650281;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the player buttons and the two PlaylistAdapter listener
 * interfaces, so row taps reach onTrackSelected and row context menus are filled by
 * populateTrackMenu. Playback state is split between this activity's playlist field and the
 * service's own playlist, and the connection and broadcast handlers below reconcile the two.
 */
public class Audio368855 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackSelectListener,
        PlaylistAdapter.TrackMenuListener {

    private static boolean debugEnabled = true;

    /**
     * Cache index file the cache service is switched to as soon as it connects; the older
     * per-activity cache file named in cacheServiceConnection is passed to mergeAndDelete right
     * after.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * File name handed to the playlist manager for every load, save and expand request and for the
     * reload intent built in onContextItemSelected, so all of them work on the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio368855_playlist.json";

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     * TRACK_INFO_DIALOG shows the gathered details, and DOWNLOAD_TO_GET_TRACK_INFO_DIALOG is the
     * progress dialog whose preparation starts the lookup.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int DOWNLOAD_TO_GET_TRACK_INFO_DIALOG = 3;

    /**
     * Stays -1 until onCreate resolves it through AppInfo.getAppIndex; it selects the app name
     * used as fallback share text.
     */
    private int appIndex = -1;

    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding. It decides
     * whether onCreate builds the playlist directly or goes through the playlist manager, and
     * whether onStop and onRestart save or refresh it. It is saved in the instance state so that a
     * recreated screen keeps the same path while the manager is still busy.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configRetained;

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, or when the
     * refresh item was removed, and in that case animation requests are deferred through
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once refreshItem is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while the track info dialog is open; its OK button or cancelling it clears this.
     * Together with the trackInfo strings below it is saved in the instance state, so the dialog
     * text survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info view. It is captured in onSaveInstanceState, reapplied in
     * onPrepareDialog and reset to 0 for each new lookup result.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. A non-null value after recreation means the lookup must
     * start again, which onPrepareDialog does when the progress dialog is rebuilt; showTrackInfo
     * and the cancel callbacks set it back to null.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI compared by isNewHtml: a live stream whose URI equals it is shown with empty stats
     * instead of being fetched again. Volatile, so a value written from another thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Pending sound assignment while a permission flow runs. The code is 1 for ringtone, 2 for
     * notification and 3 for alarm, matching the context menu groups and the permission request
     * codes, and the index is the playlist track. Both go back to -1 when the flow completes, is
     * denied or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Switches for the context menu entries. Each entry is added by populateTrackMenu and acted on
     * by onContextItemSelected only while its switch is true; as initialised, only sharing is
     * offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created on the thread that constructs the activity, so work posted from lookup callbacks
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed and
     * reset to -1 by whichever of onServiceConnected or setupPlaylistList first finds both the
     * playlist and the service present.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop; bindRequested marks a bindService call whose connection may still be pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioCacheService audioCacheService;
    /**
     * cacheBindRequested holds bindService's return value, so a bind the system refused is not
     * unbound in onStop unless its connection arrived.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * Visibility the blinker applies to the current time label on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Tints for the player controls. Primary is used for the buttons, the labels and an active
     * shuffle or repeat indicator, and secondary for an inactive one. Both start at the same value
     * until applyToolbarColors replaces them.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Last toolbar background from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * A toolbarColor of -1 leaves the controls background as it is. The text color is passed on to
     * applyToolbarColors, where -1 means fall back to the toolbar theme's primary text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(primaryTextColor);
    }

    /**
     * One Toast reused by showToast, so quick successive messages replace each other's text
     * instead of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Looked up lazily by the setters below and then kept; onStop drops titleView and seekBar so
     * they are found again after a restart.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;

    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. It is saved in
     * the instance state and compared with the no_track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;

    /**
     * Polls the service once a second while it plays. It writes the position to the seek bar and
     * the current time label, and shows DEFAULT_TIME for a position of -1. It reposts itself only
     * while isPlaying is true, so pausing or stopping ends the loop. Without a seek bar it posts
     * nothing further.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(DEFAULT_TIME);
                    }

                    // Rescheduling here keeps the loop alive; updatePlayerControls starts it again
                    // when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isSeekBarRequired();
            }
        }
    };

    /**
     * True only when the service is present and isSamePlaylist says its playlist is this screen's
     * playlist. Broadcast handling, the seek bar, the pause button and prev/next delegation all
     * depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {

        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On connect, the controls are refreshed first and then the two playlists are reconciled. A
     * non-empty service playlist that isSamePlaylist says matches replaces this screen's object,
     * while a null or empty one receives this screen's playlist; a non-empty service playlist for
     * another list is left as it is. Queued autoplay runs last, and the icons are then redrawn
     * from the saved modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks below let the code
            // continue if it comes back null.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerControls();
            isSeekBarRequired();
            if (audioService != null) {
                // Broadcasts are received only between onStart and onStop, so a pause that
                // happened in between is picked up here by starting the blinker.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Keep same items but replace the
                            // old object.
                            playlist = servicePlaylist;

                            // Each hand-over of the playlist comes with a fresh retry count and
                            // the autoplay flag from isCacheSyncEnabled.
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(isCacheSyncEnabled());
                            isCacheSyncEnabled();

                            // The adapter is pointed at the adopted object so that the rows show
                            // the service's current index and state.
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        //  Try to create/update current playlist in service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                    }
                    isCacheSyncEnabled();

                    // An explicit track index wins over autoPlayFirst, and both flags are cleared
                    // so a later reconnect does not start playback again. Example: launched with
                    // AutoPlayTrack 3, the first connection plays track 3 and sets autoPlayTrack
                    // back to -1.
                    if (autoPlayTrack >= 0) {
                        //  Start track if queued.
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        //  Start first track if queued.
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // Icons follow getShuffleMode and getRepeatMode, which read the saved preferences
            // before the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps the old reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at CACHE_FILENAME, folds in the older per-activity cache file, and
     * clears the cache receiver when the service goes away.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio368855_cache.dat");

            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheReceiver = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop. Every
     * broadcast is dropped unless the service plays this screen's playlist, so another screen's
     * playback does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                //  Not playing the current playlist, so ignore the
                //  broadcast.
                return;
            }

            if ("com.mivorio.dev601399.app650281.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr;
                AudioService.PlaybackState state;

                stateStr = intent.getStringExtra("com.mivorio.dev601399.app650281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev601399.app650281.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to hold an exact PlaybackState name. A missing
                // extra throws NullPointerException, and an unknown name throws
                // IllegalArgumentException.
                state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the new title, switches to the pause button and restarts the
                    // time at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(DEFAULT_TIME);
                        break;
                    // Playing lets updatePlayerControls set the seek bar range and start the
                    // progress loop.
                    case Playing:
                        shouldRefreshOnPlay();
                        updatePlayerControls();
                        setPlayButtonsVisible(true);
                        resetTimeBlink();
                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped looks the seek bar up again, since onStop may have dropped it. The
                    // title is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(DEFAULT_TIME);
                        setPlayButtonsVisible(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so that their playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev601399.app650281.broadcast.POSITION_CHANGED".equals(action)) {

                // POSITION_CHANGED carries the new position in SEEK_POSITION, which reads as 0
                // when absent.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev601399.app650281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                } else {
                    isSeekBarRequired();
                }
            } else if ("com.mivorio.dev601399.app650281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev601399.app650281.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. While the service is stopped, any other
                // text is blanked instead, matching the Stopped branch above. For example, text
                // Song arriving after a stop while the title shows Song leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev601399.app650281.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.mivorio.dev601399.app650281.extra.ERROR_MESSAGE");

                // A null message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Makes the current time text blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label when blinkVisible is true and hides it otherwise, then
            // flips the flag, so the ticks alternate. resetTimeBlink stops this and leaves the
            // label visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.mivorio.dev601399.app650281.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev601399.app650281.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies to the load, expand and save requests started by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced, because it must compare against the
                // playlist the service was given earlier. It is true when the service has no
                // playlist or holds that same list.
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The current shuffle and repeat choices are read before the swap and written onto
                // the loaded playlist, so the playlist keeps the user's settings rather than
                // whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                // The manager leaves its result in a static holder; when the holder is null, this
                // broadcast changes nothing.
                Playlist loadedPlaylist = Audio368855_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    // Carries the service's current track into the new object before the list, the
                    // icons and the saved file are updated. savePlaylist also puts the new object
                    // back into the manager's holder.
                    syncServicePlaylist(playlist);

                    setupPlaylistList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // When the service held the old list or none, this pushes the new one even if
                    // syncServicePlaylist returned early because isSamePlaylist saw a different
                    // list.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Controls, seek bar and blinker are brought up to date just as on a service
                    // connection.
                    shouldRefreshOnPlay();
                    updatePlayerControls();
                    isSeekBarRequired();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist that could not be loaded is rebuilt by expanding the track
                // arrays; that result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as PLAYLIST_LOADED, but without saving and without refreshing the
                // player controls, because expandPlaylist already asked the manager to save after
                // expanding. The refresh animation stops even when no playlist came back.
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio368855_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheSyncEnabled();
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr;
                LoadStatus status;

                // STATUS must name a LoadStatus constant, or valueOf throws. Only an expansion
                // error needs work here, which is stopping the refresh animation started by
                // expandPlaylist.
                statusStr = intent.getStringExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.STATUS");
                if (statusStr != null) {

                    status = LoadStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives newPlaylist to the service, first carrying over the service's current track and
     * playback state. Both callers have already set the playlist field to newPlaylist, so the
     * isIdentical test asks whether the service already holds this very object. When the service
     * holds a list that isSamePlaylist calls different, nothing is sent.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                //  Unless the service holds this very playlist, only a playlist
                //  with the same identity gets its current track carried over.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only when it still points at the item
                    // the service is playing. Otherwise the playing item is searched for in
                    // newPlaylist, first as an item and then by its uri. Example: the service
                    // index is -1 while item X plays, and X sits at index 6 of the expanded list;
                    // the search yields 6 and newPlaylist's current index becomes 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, from having no playing item or from a failed search, leaves
                    // newPlaylist's own current index alone.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied even when the service already holds this object.
                newPlaylist.state = audioService.getState();
            }

            // Also reached when the service has no playlist yet, which simply hands the new one
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Shared by every instance of this activity, since it is a static field.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio368855_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The layout must contain the recycler view with id recycler, which onCreate uses without a
     * null check; the stub and the control views are each checked before use.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the screen in a fixed order. Controls are inflated from their stub before the buttons
     * are looked up, and state is restored before the playlist path is chosen. The playlist then
     * comes either from the manager or straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set things up

        Intent intent;

        // Needed before onStart registers the broadcast receivers.
        broadcastManager = LocalBroadcastManager.getInstance(Audio368855.this);


        setToolbarTitle(R.string.Audio368855_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout.
        // The stub is hidden when inflation yields no view.
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six control buttons report to onClick; any that is absent from the layout is
        // skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes don't alter its own size, so it
        // can skip that relayout.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (appIndex == -1) {
            appIndex = AppInfo.getAppIndex(this);
        }

        // Set when a lookup was in progress at recreation; it forces a maxAge of 0 below.
        boolean trackInfoPending = false;

        // Restore state
        if (savedInstanceState != null) {
            // Keys must match exactly those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once; updatePlayerControls may replace it later.
                setTrackTitle(statusText);
            }
            // startProgressWhenReady, needRefreshAction and playlistExpandable come back so that a
            // restore keeps the refresh item and the playlist path chosen before.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // Queued for onServiceConnected or setupPlaylistList; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack index starts playback from this screen's launch.
        autoPlayFirst = false;

        // When the manager is still loading or expanding, no new request is sent and its broadcast
        // will deliver the result. Expandability is computed again only on a fresh start, because
        // a restore already brought it back.
        if (Audio368855_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio368855_track_types, R.array.Audio368855_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the refresh animation; if the menu isn't built yet,
            // startRefreshAnimation defers it.
            if (Audio368855_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {

            // No request is running, so an expandable playlist is requested from the manager and
            // any other is built here synchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio368855_track_types, R.array.Audio368855_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // maxAge for the saved playlist is 0 when the track info dialog was open or
                // pending. Otherwise it is one day.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by
                // the receiver registered in onStart.
                loadPlaylist(maxAge);
            } else {

                Playlist.Builder builder = new Playlist.Builder(this);

                // This is the same id string that expandPlaylist gives its placeholder.
                builder.id = "Audio368855/playlist_2";

                builder = builder.addTracks(this,
                        R.array.Audio368855_track_files,
                        R.array.Audio368855_track_titles,
                        R.array.Audio368855_track_descriptions,
                        R.array.Audio368855_track_types);

                // Order and repeat mode come from the saved preferences through getShuffleMode and
                // getRepeatMode.
                builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                this.playlist = builder.build();

                // The list can be filled at once. If the service is not connected yet, queued
                // autoplay waits for onServiceConnected.
                setupPlaylistList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        WindowManager windowManager;
        Display display;

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors are applied now; onToolbarSwatchReady may apply the toolbar's own colors
        // later.
        applyToolbarColors(-1);

    }

    /**
     * Recomputes the control tints and paints every control that is found. A toolbarTextColor of
     * -1 takes the primary text color from the toolbar theme attribute and keeps the previous
     * value if the attribute is absent; any other value is used directly. The secondary color
     * starts equal to primary and, when the attribute exists, is replaced by the theme's secondary
     * color derived from it.
     */
    private void applyToolbarColors(int toolbarTextColor) {

        // Apply themed colors
        if (toolbarTextColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, toolbarThemeAttr));
            }
        } else {
            primaryColor = toolbarTextColor;
        }
        secondaryColor = primaryColor;

        int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, toolbarThemeAttr), this.primaryColor);
        }

        ImageView mPlayImage = (ImageView) findViewById(R.id.play);
        if (mPlayImage != null) {
            mPlayImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mPauseImage = (ImageView) findViewById(R.id.pause);
        if (mPauseImage != null) {
            mPauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView mTitleTextView = (TextView) findViewById(R.id.track_title);
        if (mTitleTextView != null) {
            mTitleTextView.setTextColor(primaryColor);
        }
        TextView mCurrentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (mCurrentTimeTextView != null) {
            mCurrentTimeTextView.setTextColor(primaryColor);
        }
        ImageView mPrevImage = (ImageView) findViewById(R.id.prev);
        if (mPrevImage != null) {
            mPrevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mNextImage = (ImageView) findViewById(R.id.next);
        if (mNextImage != null) {
            mNextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators take the secondary tint here; updateShuffleIcon and
        // updateRepeatIcon switch them to primary when their mode is on.
        ImageView mShuffleIndicatorImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (mShuffleIndicatorImage != null) {
            mShuffleIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mRepeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (mRepeatIndicatorImage != null) {
            mRepeatIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView mDurationTextView = (TextView) findViewById(R.id.time_total);
        if (mDurationTextView != null) {
            mDurationTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Yields the fixed key audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three receivers. onStop undoes each step, and the null
     * and flag checks keep a repeated onStart from doing any step twice.
     */
    @Override
    public void onStart() {

        super.onStart();

        IntentFilter intentFilter;

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is still pending.
        // onStop() unbinds and clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it isn't running, so binding alone is enough
            // to get a connection.
            Intent startIntent = new Intent("com.mivorio.dev601399.app650281.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev601399.app650281.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheBindRequested = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev601399.app650281.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev601399.app650281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev601399.app650281.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev601399.app650281.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev601399.app650281.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev601399.app650281.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev601399.app650281.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            intentFilter = new IntentFilter("com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Until the service connects, this shows the stopped state: a disabled seek bar, default
        // times and the no_track title.
        updatePlayerControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs only when the stopped screen comes back. For an expandable playlist, the manager's
     * status picks the refresh: EXPANDED expands again and SAVED reloads with a one-day limit,
     * while any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            LoadStatus status;

            AdHelper.refresh();

            status = Audio368855_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * The first fully visible row is saved here, and setupPlaylistList scrolls back to it.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListPosition();

        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * stops any cache sync, unbinds both services and removes the receivers.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable) {
            if (!Audio368855_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing both flags lets onStart() bind again. A bind still pending, or one whose
        // service disconnected, stays registered until unbound.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so that the next start looks them up again in the current layout.
        titleView = null;
        seekBar = null;

        // Leaves startProgressWhenReady false, so a stopped screen doesn't restart the animation
        // by itself.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup before the activity goes away and forgets the pending item and the
     * service reference.
     */
    @Override
    public void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. pendingItem is stored only while a lookup is
     * running, and the scroll offset is read from the live dialog view only while that dialog
     * shows; otherwise the key is left out and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to expand the track arrays into a full playlist. The manager's static
     * holder first receives an empty placeholder carrying the id, order, repeat mode and owner.
     * The intent then names the four arrays and the file to save to after expanding. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio368855_PlaylistManager.class);

        Playlist.Builder plBuilder = new Playlist.Builder(this);
        plBuilder.id = "Audio368855/playlist_2";
        plBuilder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        plBuilder.order = getShuffleMode();
        plBuilder.repeatMode = getRepeatMode();
        plBuilder.ownerClassName = this.getClass().getName();

        // Set before startService, so the placeholder is already in the holder when the request is
        // sent.
        Audio368855_PlaylistManager.setCurrentPlaylist(plBuilder.build());

        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio368855_track_files);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio368855_track_titles);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio368855_track_descriptions);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio368855_track_types);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved row. A queued autoplay starts only if the service is stopped, or paused on a
     * different playlist; a playing service is left alone, and the queue is cleared either way.
     * Example: autoPlayTrack 2 with the service playing another list leaves it playing and sets
     * autoPlayTrack to -1.
     */
    private void setupPlaylistList() {

        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {

            PlaylistAdapter mPlaylistAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio368855);
            trackList.setAdapter(mPlaylistAdapter);
        } else {

            // Reload list with new playlist, retain position.

            PlaylistAdapter mPlaylistAdapter;

            mPlaylistAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (mPlaylistAdapter != null) {
                mPlaylistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {

            if (audioService != null) {
                if (autoPlayTrack >= 0) {

                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayFirst = false;

                } else if (autoPlayFirst) {

                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }

                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored; any other tapped row plays at once.
     */
    @Override
    public final void onTrackSelected(int index) {

        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in this playlist first, so the selection holds even when nothing
     * can be sent. Playback is requested only when the adapter has an item at that index and the
     * service is present. The service then gets this playlist with a fresh retry count and
     * autoplay off, and is started with its play action and the index. If the connection was lost,
     * the same intent is used to bind again.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item;

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev601399.app650281.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // The title view is looked up again on the next title change.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Repeat and shuffle choices live in this file as enum names under REPEAT_MODE and
     * PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev601399.app650281.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode everywhere it is read: the service, this playlist, the icon and the
     * REPEAT_MODE preference, which commit writes synchronously. A non-empty toastText is shown
     * afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the order on this playlist, reshuffling it when SHUFFLE is chosen, and then on the
     * service's playlist. The service's list is reshuffled only when hasSameShuffleOrder reports
     * that it differs from this one, or when there is no playlist here.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String toastText) {

        if (playlist != null) {
            playlist.order = mode;

            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = mode;

            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameShuffleOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The saved preference comes first. loadSavedRepeatMode returns OFF when nothing is stored, so
     * the playlist, service and OFF fallbacks below apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * As in getRepeatMode, the saved preference defaults to SEQUENTIAL, so the fallbacks apply
     * only without a preferences object.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder mode;
        mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The stored string goes through valueOf, so a value that isn't a RepeatMode constant name
     * throws IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {

        SharedPreferences prefs;
        String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
        String repeatMode;

        prefs = getAudioPrefs();
        if (prefs != null) {
            repeatMode = prefs.getString("REPEAT_MODE", defaultRepeatMode);
        } else {
            return null;
        }
        return Playlist.RepeatMode.valueOf(repeatMode);
    }

    /**
     * Same rule as loadSavedRepeatMode, with PlaylistOrder names under PLAYLIST_MODE.
     */
    private Playlist.PlaylistOrder loadSavedShuffleMode() {

        SharedPreferences prefs;
        String defaultPlaylistMode = Playlist.PlaylistOrder.SEQUENTIAL.name();
        String playlistMode;

        prefs = getAudioPrefs();
        if (prefs != null) {
            playlistMode = prefs.getString("PLAYLIST_MODE", defaultPlaylistMode);
        } else {
            return null;
        }
        return Playlist.PlaylistOrder.valueOf(playlistMode);
    }

    /**
     * Reads listIndex from this activity's own preferences file, 0 when absent, and scrolls the
     * list to that row.
     */
    private void restoreListPosition() {

        SharedPreferences prefs;
        int listIndex = 0;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when no row qualifies.
     * findFirstCompletelyVisibleItemPosition reports -1 for an empty list or when no row fits
     * fully. The playlist's state name and current index go into the same file.
     */
    private void saveListPosition() {

        int listIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (listLayoutManager == null) {
            return;
        }

        listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {

                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Inflates the menu, pins the share action to the toolbar when sharing is enabled, and keeps
     * or removes the refresh item. A refresh animation requested earlier starts here, because
     * startRefreshAnimation can only expand the item once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload takes the inflater and a flag, and its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes. Any order other
     * than SEQUENTIAL checks shuffle_mode_on, and a repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem mode;
        SubMenu modeMenu;
        Playlist.PlaylistOrder shuffleMode;
        int playOrderMenuId;

        mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            modeMenu = mode.getSubMenu();
            if (modeMenu != null) {
                //  Show current playlist order.

                shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    playOrderMenuId = R.id.shuffle_mode_off;
                } else {
                    playOrderMenuId = R.id.shuffle_mode_on;
                }

                mode = modeMenu.findItem(playOrderMenuId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            modeMenu = mode.getSubMenu();
            if (modeMenu != null) {
                //  Show current repeat mode.

                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                mode = modeMenu.findItem(repeatModeId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here and otherwise defers to the base class. The shuffle
     * entries change the mode but leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        boolean handled = false;

        switch (id) {
            case R.id.refresh: {
                // The scroll position is saved first, so that setupPlaylistList can return to it
                // when the expanded playlist arrives.
                saveListPosition();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // If the service has a track, the share text is its now-playing text inside
            // listening_to, unless that text is empty or no_track, plus the track URI after a
            // space for a URL item. Otherwise the playlist's current item goes through
            // buildShareText. If that still leaves nothing, listening_to is used with the app
            // name.
            case R.id.share: {
                handled = true;
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    AudioItem currentItem;

                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                }
                Intent mShareIntent = new Intent(Intent.ACTION_SEND);
                mShareIntent.setType("text/plain");
                mShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(mShareIntent);
            }
            break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each entry's item id is the track index and its group id is the action, and
     * onContextItemSelected reads both back: 6 is info, 1 ringtone, 2 notification sound, 3 alarm
     * and 4 share. An invalid index adds nothing, and the ringtone entry also needs a phone.
     */
    @Override
    public final void populateTrackMenu(ContextMenu menu, int trackIndex) {

        AudioItem listItem;

        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        listItem = playlist.getItem(trackIndex);
        if (listItem != null) {
            menu.setHeaderTitle(listItem.title);

            // Track info group
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone group
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        // Notification group
        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        // Alarm group
        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Share
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Reads the action from the group id and the track from the item id. An item id of -1 goes to
     * the base class, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex;

        trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem item;

        int menuGroup = menuItem.getGroupId();
        boolean handled = true;
        switch (menuGroup) {

            // Ringtone
            case 1:
                // Assigning a sound needs write-settings access first. Without it the settings
                // screen is offered, and onActivityResult resumes through
                // setRingtoneWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        setRingtoneWithSettingsPermission(1, trackIndex);
                    }
                }
                break;

            // Notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        setRingtoneWithSettingsPermission(2, trackIndex);
                    }
                }
                break;

            // Alarm
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        setRingtoneWithSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Share
            case 4:
                // Builds text for the chosen row, falling back to the app name, and reports a
                // missing playlist or item with a toast.
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String shareText = buildShareText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Track info
            case 6:
                // Only records the item; the lookup itself starts in onPrepareDialog when the
                // progress dialog is prepared.
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DOWNLOAD_TO_GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Downloads the track and plays it when done. The cache service receives a
            // PendingIntent for AudioService's play action naming the track, playlist id and
            // manager prefix, plus a nested PendingIntent for loading the saved playlist. Each
            // PendingIntent gets its own RequestCodes.next value. Without a bound cache service,
            // the same request goes out as a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Live streams and items that aren't cacheable are skipped without any
                        // message.
                        if (item.isCacheable() && !item.type.isLiveStream()) {

                            int requestCode;
                            PendingIntent pending;

                            requestCode = RequestCodes.next();

                            final String title = item.title;

                            Intent play;
                            play = new Intent("com.mivorio.dev601399.app650281.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.mivorio.dev601399.app650281.extra.TRACK_INDEX", trackIndex);
                            play.putExtra("com.mivorio.dev601399.app650281.extra.PLAYER_TYPE", 0);
                            play.putExtra("com.mivorio.dev601399.app650281.extra.PLAYLIST_ID", playlist.id);
                            play.putExtra("com.mivorio.dev601399.app650281.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio368855_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                play.putExtra("com.mivorio.dev601399.app650281.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio368855_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            play.putExtra(
                                    "com.mivorio.dev601399.app650281.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            pending = PendingIntent.getService(this, requestCode, play, 0);
                            if (pending != null) {

                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pending);
                                } else {
                                    Intent download;
                                    download = new Intent("com.mivorio.dev601399.app650281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev601399.app650281.extra.FROM_URI", item.uri);
                                    download.putExtra("com.mivorio.dev601399.app650281.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev601399.app650281.extra.AUTOPLAY_INTENT", pending);
                                    startService(download);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download without autoplay, either by direct call or by intent as above.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri);
                            } else {
                                Intent intent;
                                intent = new Intent("com.mivorio.dev601399.app650281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev601399.app650281.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev601399.app650281.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14: {
                playTrackAt(trackIndex);

                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;
            case 15: {
                playTrackAt(trackIndex);

                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause and stop apply only when the row is the current track of the playlist the
            // service is playing; other rows do nothing.
            case 16: {
                boolean isTrackIndexForCurrentPlaylist = audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                if (isTrackIndexForCurrentPlaylist) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 17: {
                boolean isTrackIndexForCurrentPlaylist = audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                if (isTrackIndexForCurrentPlaylist) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // Rewinds the track. The playing track seeks to 0, and the row's cached progress is
            // reset to 0 whether or not it is playing, provided the cache service is bound. The
            // list redraws only if one of these happened.
            case 18: {
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    boolean isTrackIndexForCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isTrackIndexForCurrentPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }

                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);

                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // isn't bound.
            case 19: {
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            Intent intent;
                            intent = new Intent("com.mivorio.dev601399.app650281.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev601399.app650281.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                handled = false;
                break;

        }

        if (handled) {
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Write-settings access is a runtime grant only from API 23; below that the code returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second stage of assigning a sound: it makes sure storage permission is held, then starts the
     * assignment. Without permission it either shows a rationale dialog whose OK requests it, or
     * requests it directly. It uses ringtoneType 1 to 3 as the request code so
     * onRequestPermissionsResult can tell the types apart, while the pending fields carry the
     * track index. With permission already granted, the sound is set at once and the pending
     * fields are cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {

        permissionRequestCode = ringtoneType;
        permissionTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio368855.this.permissionRequestCode = -1;
                        Audio368855.this.permissionTrackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio368855.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio368855.this.permissionRequestCode);
                                break;
                            default:
                                Audio368855.this.permissionRequestCode = -1;
                                Audio368855.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), allowListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setAudioAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which. Cancelling by back press
     * or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone, notification and alarm, and sets the pending
     * track on a grant. An empty result, which is delivered when the request is interrupted,
     * counts as a denial. The pending fields are cleared afterwards for every request code,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * First stage when write-settings access is missing. It explains the need and, on OK, opens
     * the system screen for this package with request code 50. The pending fields survive until
     * onActivityResult checks the outcome.
     */
    private void setRingtoneWithSettingsPermission(int ringtoneType, int index) {

        permissionRequestCode = ringtoneType;
        permissionTrackIndex = index;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio368855.this.permissionRequestCode = -1;
                Audio368855.this.permissionTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev601399.app650281"));
                        Audio368855.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio368855.this.permissionRequestCode = -1;
                        Audio368855.this.permissionTrackIndex = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), allowListener, cancelListener);
    }

    /**
     * Called by the lookup callbacks with the stats that were found, or with StreamStats.empty()
     * when there are none. It clears the lookup state at once and posts the dialog work to the UI
     * thread. There the progress dialog is removed, the fields are filled and the info dialog is
     * shown.
     */
    void showTrackInfo(final AudioItem currentItem, final StreamStats info) {

        infoTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    String trackname = currentItem.title;
                    Audio368855.this.removeDialog(DOWNLOAD_TO_GET_TRACK_INFO_DIALOG);

                    // Compared by reference with StreamStats.empty(). With stats, the song title
                    // goes under the track name after a blank line; for example, track Radio and
                    // song Tune give Radio, an empty line, then Tune. The listener block lists
                    // status, current and unique listeners, peak, maximum and bitrate on separate
                    // lines, and a zero status reads as offline.
                    if (info != null && info != StreamStats.empty()) {

                        final String NL = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackname + NL + NL + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackname;
                        }
                        trackInfoShoutcast = Audio368855.this.getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                NL +
                                Audio368855.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
                                Audio368855.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
                                Audio368855.this.getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
                                Audio368855.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = trackname;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audio368855.this.showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(currentItem.uri);
                }
            });
        }
    }

    // Ends a lookup: forgets its task and the item it was for.
    void finishInfoLoading() {
        infoTask = null;
        pendingItem = null;
    }

    // Scrolls the track info back to the top.
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // The track-info layout has no artwork view, so there is no artwork to load.
    void loadTrackArtwork() {
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; when lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String currentUrl) {
        return currentUrl != null && !currentUrl.equals(lastBadHtml);
    }

    /**
     * TRACK_INFO_DIALOG inflates its view once and keeps it in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads the scroll offset from; both of its
     * closing paths clear showingTrackInfo. Cancelling the progress dialog cancels and forgets a
     * running lookup and removes the dialog, so the next showDialog builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio368855.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio368855.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DOWNLOAD_TO_GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DOWNLOAD_TO_GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the info dialog each time it is shown and, for the progress dialog, starts the lookup.
     * Each info section is shown with its heading and divider only when its text is non-empty, and
     * is hidden as a whole otherwise. An empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView;
                View headingView;
                View lineView;
                TextView contentTextView;

                titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoArtist);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoAlbum);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoYear);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoShoutcast);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoDescription);
                        contentTextView.setVisibility(View.VISIBLE);

                        // The stored offset is applied by posting, so it runs after layout, when
                        // the scroll view has content to scroll into.
                        final ScrollView finalScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (finalScrollView != null) {
                            finalScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DOWNLOAD_TO_GET_TRACK_INFO_DIALOG) {

            // Picks the lookup. A live stream with a new URI gets an ItemInfoTask on its URI,
            // while a repeated URI shows empty stats at once. An asset item gets an AssetInfoTask
            // on its file descriptor, and anything else gets a RemoteInfoTask on its URI. Each
            // task reports back through showTrackInfo.
            final AudioItem currentItem = pendingItem;
            if (currentItem != null) {

                if (currentItem.type.isLiveStream()) {

                    if (isNewHtml(currentItem.uri)) {
                        pendingItem = currentItem;

                        ItemInfoTask itemInfoTask = new ItemInfoTask(new TrackInfoTask.Callback() {
                            @Override
                            public void onActivityTaskCompleted(StreamStats stats) {
                                showTrackInfo(currentItem, stats);
                            }

                            @Override
                            public void onActivityTaskCancelled() {
                                infoTask = null;
                                pendingItem = null;
                            }
                        });
                        infoTask = itemInfoTask;
                        itemInfoTask.execute(new String[]{currentItem.uri});
                        return;
                    }

                    showTrackInfo(currentItem, StreamStats.empty());
                    return;
                }

                pendingItem = currentItem;

                TrackInfoTask.Callback tagCallback = new TrackInfoTask.Callback() {
                    @Override
                    public void onActivityTaskCompleted(StreamStats stats) {
                        showTrackInfo(currentItem, stats);
                    }

                    @Override
                    public void onActivityTaskCancelled() {
                        infoTask = null;
                        pendingItem = null;
                    }
                };

                if (currentItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(tagCallback);
                    infoTask = assetInfoTask;

                    try {
                        AssetFileDescriptor afd;
                        String assetName = currentItem.uri;
                        // A screen rebuilt while the lookup waited restores this dialog before its
                        // playlist has loaded; its items then sit in the default folder.
                        String assetFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                        // The asset path joins folder and name; for example, folder audio and name
                        // a.mp3 give audio/a.mp3. An empty or null folder uses the name alone.
                        String assetPath;
                        if (assetFolder == null || "".equals(assetFolder)) {
                            assetPath = assetName;
                        } else {
                            assetPath = assetFolder + "/" + assetName;
                        }
                        afd = getAssets().openFd(assetPath);
                        assetInfoTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio368855.this.removeDialog(DOWNLOAD_TO_GET_TRACK_INFO_DIALOG);
                                    String message = Audio368855.this.getString(R.string.file_error);
                                    Toast.makeText(Audio368855.this, message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(tagCallback);
                infoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{currentItem.uri});
            } else {
                // With no pending item there is nothing to look up, so the dialog is closed and an
                // error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio368855.this.removeDialog(DOWNLOAD_TO_GET_TRACK_INFO_DIALOG);
                            String message = Audio368855.this.getString(R.string.error_unable_to_get_selected_item_for_info);
                            Toast.makeText(Audio368855.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by setRingtoneWithSettingsPermission. If
     * access is now granted and a request is pending, the flow continues to the storage permission
     * stage; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A device reporting PHONE_TYPE_NONE has no telephony radio; a missing TelephonyManager is
     * treated as having one.
     */
    private boolean isPhoneAvailable() {

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks everything before SetRingtoneService starts with the item, the playlist folder and
     * the RingtoneManager type. External storage must be mounted, the index must be valid and the
     * item must not be a live stream, and a ringtone also needs a phone. Each failure shows its
     * own toast.
     */
    private void setAudioAsSound(int trackIndex, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        String message = Audio368855.this.getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneAvailable()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev601399.app650281.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev601399.app650281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev601399.app650281.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this screen have names; any other type throws.
     */
    private String getSoundTypeName(int type) {
        String soundType = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundType;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds title (album, artist, year), leaving out missing parts, and leaves out the brackets
     * when all three are missing. It then appends the URI after a space for URL items. Example:
     * title Song, album A, year 1999 and no artist give Song (A, 1999). Without a title, the URI
     * alone is used. The result is always passed through listening_to.
     */
    private String buildShareText(AudioItem item) {

        String shareText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String title = item.title;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                shareText = title;

                if (item.isUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                shareText = item.uri;
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shown for a position or duration of -1 and whenever the controls reset.
     */
    private static final String DEFAULT_TIME = "0:00";

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text even when the view is absent, so it can still be saved and restored.
     */
    private void setTrackTitle(String message) {

        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    // Stops the pause blinking and leaves the current time visible.
    private void resetTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Play hands the service this playlist and starts it at the playlist's current index, or at 0
     * without a playlist. Pause and stop only forward their action. Prev and next go through the
     * service when it plays this playlist; otherwise they only move this playlist's selection and
     * redraw the rows.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = 0;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev601399.app650281.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev601399.app650281.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {

            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {

            // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
            // new state.
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode;
            repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh action view when the item exists; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. While the service plays this playlist, the
     * seek bar is enabled with its range set to the duration, and the position and time labels are
     * filled. The title is refreshed if it is missing or reads no_track, and the progress loop
     * starts while playing. Otherwise everything resets: the seek bar is off at 0, the times are
     * default, the title reads no_track and blinking stops.
     */
    private void updatePlayerControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormat.format(currentPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText(DEFAULT_TIME);
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText(DEFAULT_TIME);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service plays this playlist. The time label
            // follows a drag whenever the service exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            setPlayButtonsVisible(audioService.isPlaying());
        } else {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayButtonsVisible(false);

            setCurrentTimeText(DEFAULT_TIME);
            setTotalTimeText(DEFAULT_TIME);

            setTrackTitle(getString(R.string.no_track));

            resetTimeBlink();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * maxAge goes to the manager unchanged; this screen passes 0 when the track info dialog was
     * open or pending at recreation, one day from onCreate otherwise and from onRestart.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;
        intent = new Intent("com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.action.LOAD", null, this, Audio368855_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The holder is set before the request, so the manager saves this screen's current object.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev601399.app650281.Audio368855.PlaylistManager.action.SAVE", null, this, Audio368855_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio368855_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows the pause button only when visible is true and the service plays this playlist, and
     * the play button otherwise. When both buttons exist, exactly one of them is visible
     * afterwards.
     */
    private void setPlayButtonsVisible(boolean visible) {
        boolean readyToPause = visible && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (readyToPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (readyToPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary. SEQUENTIAL and any other value
     * reset the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in
     * primary, and ALL_TRACKS the plain icon in primary. The SRC_IN filter set last decides the
     * final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {

                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatImage.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path for that name.
     */
    private static boolean isCachedFilePresent(Audio368855 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    // Fixed switches of this activity's build.
    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean isSeekBarRequired() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheReceiver cacheReceiver;

    /**
     * Reconciles the cache service's entries for every track of the activity's playlist with the
     * cache settings, the files on disk and the current playback, off the UI thread. It reads
     * everything through its activity field and returns whether any entry changed; onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio368855 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                boolean cacheEnabled;
                boolean autoDownload;

                cacheEnabled = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service present, entries also follow playback; without one, only the pin
                // and download checks in the else branch run.
                if (activity.audioService != null) {

                    boolean isPlayingCurrent;
                    AudioItem currentItem;

                    isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison item is AudioItem.empty(),
                    // so the current-track branch below applies to no track here.
                    currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0;
                         i < count && !isCancelled();
                         i++) {

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {

                            String url = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(url)) {

                                CacheItem cached = activity.audioCacheService.getItem(url);
                                // A pinned entry loses its pin when caching is off or its file is
                                // gone. An unpinned downloaded entry is pinned if its file is
                                // there and reset to NONE if not.
                                if (cached.pinned) {
                                    if (!(cacheEnabled && isCachedFilePresent(activity, cached.fileName))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFilePresent(activity, cached.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cached.state;
                                // QUEUED entries are requested when auto download is on and the
                                // track can be cached. A PLAYING or STREAMING entry that isn't the
                                // current track of this playlist is marked STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingCurrent || !isCurrentTrack)) {

                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When it is neither, the entry is
                            // left as it is and continue skips the changed flag.
                            if (isPlayingCurrent &&
                                    isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {

                    int count;
                    AudioItem item;
                    String url;
                    CacheItem cacheItem;
                    count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                // Same pin and download rules as above; entries that are already
                                // consistent are skipped without marking a change.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && isCachedFilePresent(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFilePresent(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * A cancelled task never redraws; otherwise the list is redrawn only when doInBackground
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed;

            changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
}
