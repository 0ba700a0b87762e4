/*
 * Shows a track list with playback controls and drives playback through a bound audio service, a
 * bound cache service and a playlist manager service that loads, expands and saves the playlist.
 * onCreate either builds the playlist from resource arrays or asks the manager for it. The
 * manager's answer arrives as a broadcast, and PlaylistManagerReceiver turns it into the playlist
 * field, the list contents and the service's playlist. onStart binds the services and registers
 * the receivers, and onStop undoes both, so the service fields are checked for null throughout.
 * Track details pass from a progress dialog through a background lookup to an info dialog, and
 * sound settings pass through a chain of permission requests.
 */
package com.mivorio.dev601399.app650281;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Serves as the adapter's row-tap and context-menu callback and as the click listener for every
 * control button registered in onCreate; refreshAdapter passes this activity to the adapter for
 * both listener roles.
 */
public class Audio175435 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Group ids for the track context menu. Each entry's item id is the track's playlist index, so
     * onContextItemSelected switches on the group and reads the index from the id. RINGTONE,
     * NOTIFICATION_SOUND and ALARM_SOUND also serve as the runtime permission request codes that
     * onRequestPermissionsResult matches, so renumbering them changes both paths.
     */
    class MenuGroups {
        static final int RINGTONE              = 1;
        static final int NOTIFICATION_SOUND    = 2;
        static final int ALARM_SOUND           = 3;
        static final int SHARE                 = 4;
        static final int TRACK_INFO            = 6;
        static final int DOWNLOAD              = 11;
        static final int DOWNLOAD_ONLY         = 12;
        static final int CANCEL_DOWNLOAD       = 13;
        static final int PLAY_NOW              = 14;
        static final int PLAY_PRIORITY         = 15;
        static final int PAUSE                 = 16;
        static final int STOP                  = 17;
        static final int PLAY_FROM_BEGINNING   = 18;
        static final int RECYCLE               = 19;
    }

    private static boolean sRetained = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not looked up yet. onCreate fills it from AppInfo, and the share paths use it to
     * name the app when no track text is available.
     */
    int appId = -1;


    // Characteristics of this Activity instance.
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether an incoming title
     * may overwrite it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is set by the connection callback and cacheBindRequested by the return value of
     * bindService. onStop unbinds when either is true, so a bind that has not connected yet is
     * still released.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * True when the playlist comes from the playlist manager's load and expand actions rather than
     * being built directly from resources. It drives saving in onStop and reloading in onRestart,
     * and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service are available plays track
     * 0; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu is created or when the menu dropped it;
     * startRefreshing and stopRefreshing expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh started before refreshItem existed, so that onCreateOptionsMenu can start
     * the progress once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for manager-driven
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    // Permission/Settings state
    private int permissionType = -1;
    /**
     * -1 in both fields means no pending request. Otherwise they hold the menu group and playlist
     * index of a sound request that waits on a rationale dialog, the system write-settings screen
     * or a permission result.
     */
    private int permissionItem = -1;

    // Track info state
    View trackInfoView;
    /**
     * True from the moment a lookup result is ready until the info dialog is dismissed or
     * cancelled. It is saved so that the dialog is treated as open after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is reset to 0 for each new
     * result and applied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * A live stream uri for which the stream lookup is skipped: isNewBadHtml compares against it,
     * and onPrepareDialog shows only the basic details when they match. Declared volatile so a
     * write on one thread is visible to reads on others; saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Track whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the lookup, and cleared once a result or a failure comes back. A
     * value restored from saved state makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    /**
     * Text fields of the info dialog. Each empty or null field hides its heading, divider and text
     * in onPrepareDialog, and all of them are saved across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask metadataTask;


    /**
     * The playlist shown in the list. It may be replaced by the service's own instance when both
     * describe the same playlist, or by the playlist manager's result.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheApi cacheRef;
    /**
     * Defaults to streaming until onStart reads the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Main tint for the controls, and the accent used for the inactive shuffle and repeat
     * indicators; applyColors replaces both defaults.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarAccent = 0xDFFFFFFF;

    /**
     * One reused Toast for mode messages, so repeated calls update the same toast's text.
     */
    private Toast toast = null;

    /**
     * serviceBound follows the connection callbacks. bindRequested is set before bindService so a
     * second onStart does not bind twice, and it stays set after a disconnect so onStop still
     * unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These gate the ringtone, notification and alarm entries of the track context menu and the
     * matching actions in onContextItemSelected; while a flag is false, its entry is neither added
     * nor acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry of the track context menu and its action.
     */
    private boolean shareAllowed = true;
    /**
     * Decides whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Next visibility that the blink runnable gives the elapsed-time view; it flips on each run.
     */
    private boolean blinkVisible = false;


    /**
     * Created with the activity on the main thread, so lookup results posted here run on the UI
     * thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable() {
        return Audio175435.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities counted as parents, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio175435_activity_title); }

    @Override
    protected void setContentView() {
        // The layout must contain a view with id recycler, because onCreate uses it without a null
        // check.
        setContentView(R.layout.audio_main);
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio175435_activity_title);

        // Inflate the playback controls and hook up listeners.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar comes from a ViewStub. With no inflated id set, the inflated root keeps
        // the id from music_controls, which onToolbarSwatchReady later looks up as a LinearLayout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields so that updatePlayPause can toggle them
        // without another lookup; every control button routes to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);


        // Initialize the track list RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when its contents change. There is no
        // null check, so the layout must provide this view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Looked up once; a value already assigned is kept.
        if (appId == -1)
            appId = AppInfo.getAppIndex(this);

        // Initialize state from saved instance state.
        boolean trackInfoPending = false;
        // A pending lookup restored in pendingItem also counts as open track info, so the playlist
        // load below drops the one-day age limit.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last title so it is visible before the service reports anything.
            if (statusText != null)
                setTrackTitle(statusText);
            // The refresh flags and the expandable flag are restored so that the options menu and
            // the manager logic behave as they did before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        // Determine if we should play a specific track immediately.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means none. A valid index is played once both the playlist and the service are
            // ready, in onServiceConnected or refreshAdapter, and is then reset.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Build the initial playlist.
        autoPlayPending = false;
        // When the playlist manager is idle, this decides the source: track resources that need
        // expanding go through the manager, and anything else is built right here.
        if (!Audio175435_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio175435_track_types, R.array.Audio175435_track_files);
            if (playlistExpandable) {
                // The load below limits the saved file's age to one day, unless track info is
                // shown or pending.
                refreshNeeded = true;

                // Load any saved playlist regardless of age while track info is shown or pending.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Not an expandable playlist.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The direct build takes files, titles, descriptions and types from parallel
                // resource arrays and takes shuffle and repeat from the stored preferences. It
                // uses the same id as the shell built in expandPlaylist.
                builder.id = "Audio175435/playlist_0";
                builder.addTracks(this, R.array.Audio175435_track_files,
                        R.array.Audio175435_track_titles, R.array.Audio175435_track_descriptions,
                        R.array.Audio175435_track_types);
                builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // Playlist manager is either refreshing/saving already or we have a saved playlist.
            if (savedInstanceState == null) {
                // If this is a configuration change then we don't want to expand the playlist unnecessarily.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio175435_track_types, R.array.Audio175435_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A manager that is still expanding means a refresh is running, so the progress
            // indicator is started now or queued until the menu exists.
            if (Audio175435_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad container; onDelayedAdLoad repeats this.
        AdHelper.loadContentAd(this, adLayout);


        // The system service is cast directly to WindowManager; only the display is checked for
        // null.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // Passing -1 makes applyColors derive the colors from the toolbar theme.
        applyColors(-1);
    }


    /**
     * -1 selects the theme-derived text color, and any other value is used as given. Because -1 is
     * the same int as opaque white (0xFFFFFFFF), a caller passing white gets the theme color
     * instead. If the theme attribute is missing, the previous toolbarColor stays.
     */
    private void applyColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, toolbarTheme));
            }
        }
        else {
            this.toolbarColor = toolbarColor;
        }


        // The accent starts equal to the main color. It becomes the theme's secondary text color
        // when a toolbar theme exists.
        this.toolbarAccent = this.toolbarColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarAccent = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, toolbarTheme), this.toolbarColor);
        }


        // Play, pause, previous and next, and the title and time texts, take the main color; the
        // shuffle and repeat indicators take the accent.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.toolbarColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.toolbarColor);

        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(this.toolbarAccent, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(this.toolbarAccent, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.toolbarColor);
    }


    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int vibrantColor) {
        // -1 means there is no dark swatch, and then the control bar background is left unchanged.
        // The vibrant color goes straight to applyColors, where -1 falls back to the theme.
        if (darkVibrantColor != -1) {
            swatchColor = darkVibrantColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(swatchColor);
        }

        applyColors(vibrantColor);
    }


    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     *  Intentionally does nothing.
     */
    @Override
    protected void onUserLeaveHint() { }

    /**
     * Evaluates to "audio_event".
     */
    private static String eventName() { return "Audio".toLowerCase() + "_event"; }


    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start so that a change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when no bind is live or pending, and BIND_AUTO_CREATE creates the service if
        // needed. The START action and player type 0 travel on the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev601399.app650281.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev601399.app650281.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding is skipped while already connected; the return value records whether a bind is
        // pending so that onStop can release it.
        if (!cacheBound)
            cacheBindRequested = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

        // Setup the receiver for audio broadcasts
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // unregisters it and sets the field back to null, so each registers once per visible
            // period. All three use the local broadcast manager, so only broadcasts sent within
            // this app's process arrive.
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app650281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev601399.app650281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev601399.app650281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev601399.app650281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev601399.app650281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Setup the receiver for ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app650281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev601399.app650281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Setup the receiver for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the seek bar, times, title and play/pause state in line with the service, or
        // resets them when the service is not known.
        updatePlaybackUi();
    }


    /**
     * Only manager-driven playlists react here. A status of EXPANDED triggers a new expansion, and
     * a status of SAVED reloads the playlist from its file with a one-day age limit.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            LoadStatus status = Audio175435_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                // Get a fresh version of the last saved playlist.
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

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row so that restoreListPosition can scroll back to it.
        saveListPosition();

        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Retries loading the content ad.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it has changed.
        if (playlistExpandable && !Audio175435_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel the cache sync task.
        if (cacheSyncTask != null) {
            // Cancelling sets the task's cancelled flag, which its loop checks for each track and
            // onPostExecute checks before touching the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        // A bind still pending, or one whose service disconnected, stays registered until unbound.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is released the same way as the audio service.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Unregister broadcast receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // Release some references.
        titleView = null;
        // Clearing these makes setTrackTitle and updatePlaybackUi look the views up again in the
        // next visible period, and a null seekBar stops progressUpdater from posting itself again.
        seekBar = null;

        // Collapses the refresh progress and clears any deferred start.
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the pending item and the service reference.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that this instance is being kept across a configuration change.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match those read in onCreate; the pending item is stored only while a lookup is
        // running.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the info dialog is
        // showing. Otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Connection to the playback service; both of its callbacks run on the main thread.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; get() may yield null, which
            // the checks below allow for.
            audioService = (AudioService) ((LocalBinder)service).serviceRef.get();
            serviceBound = true;

            // Refreshes the controls now that the service is known.
            updatePlaybackUi();
            // When the service is paused on this playlist, the blink timer is stopped.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null)
                        blinkTask.stop();
                }
            }

            // Reconciles the two playlists. A service with an empty playlist receives this one.
            // When the service holds the same playlist, its instance replaces the local one, so
            // the current index and state match what is playing. Any other playlist in the service
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }


                // An index from the launching intent takes precedence over a plain auto-play
                // request. Both are cleared after use, so a later reconnect does not restart
                // playback.
                if (Audio175435.this.autoPlayTrack >= 0) {
                    playTrack(Audio175435.this.autoPlayTrack);
                    Audio175435.this.autoPlayTrack = -1;
                    Audio175435.this.autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored modes, which getShuffleMode and getRepeatMode read
            // first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared. audioService keeps its last value, and bindRequested
            // stays set so that onStop still unbinds.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at audio_cache.dat and passes this activity's own cache
            // file name to mergeAndDelete each time the connection is made.
            audioCacheService = (AudioCacheService) ((LocalBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio175435_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its last value; only the flag and cacheRef are reset.
            cacheBound = false;
            cacheRef = null;
        }
    };



    /**
     * Track index from the launch intent; -1 when none is waiting.
     */
    private int autoPlayTrack = -1;
    /**
     * Each run flips the elapsed-time view between visible and invisible. resetBlink starts the
     * timer, and the paused paths stop it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    //=============================================================
    //             Updating the player
    //=============================================================
    private Runnable progressUpdater = new Runnable() {

        // Polls the service once a second while it plays, and a position of -1 shows 0:00. Each
        // run posts itself again through the seek bar only while the service reports playing and
        // the seek bar field is set. Pausing, stopping or onStop therefore ends the loop, and
        // updatePlaybackUi restarts it.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };



    //=============================================================
    //             Playlist handling.
    //=============================================================
    private void expandPlaylist() {
        // Asks the playlist manager to build the playlist from the resource arrays. The builder
        // makes only a shell with the id, trigger, modes and owner, handed over through the
        // manager's static setter before the service starts. The result comes back as a
        // PLAYLIST_EXPANDED broadcast, and the refresh progress runs until then.
        Intent intent = new Intent("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio175435_PlaylistManager.class);

        // Store the playlist in the playlist manager.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio175435/playlist_0";
        builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio175435_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio175435_track_files);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio175435_track_titles);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio175435_track_descriptions);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio175435_track_types);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME",
                "Audio175435_playlist.json");
        // Asks for the expanded playlist to be written to Audio175435_playlist.json, the same file
        // that loadPlaylist and savePlaylist name.
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshing();
    }


    /**
     * Creates the adapter on first use, passing this activity as context and as both listeners;
     * later calls only swap its playlist. It returns early if the list view is missing.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio175435));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }


        // Scrolls back to the row saved by saveListPosition after each playlist change.
        restoreListPosition();


        // Auto-play fires only when the service is active, or paused on a different playlist; a
        // service paused on this same playlist is left alone. Either way the request is used up.
        // Example: autoPlayTrack 3 with the service paused on this playlist plays nothing and
        // resets autoPlayTrack to -1.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }


    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Sets the playlist's current index first, so the playlist the service receives already points
     * at the chosen track, then sends the service its play action with that index. The item is
     * fetched from the adapter, and nothing is sent unless the item exists and the service is
     * connected.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev601399.app650281.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                // After a disconnect, the same play intent is used to bind again; otherwise the
                // controls are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }


    //=============================================================
    //             Player actions
    //=============================================================
    private SharedPreferences getPrefs() {
        // One private preferences file holds the repeat and shuffle modes; the list position uses
        // the activity's own preferences instead.
        return getSharedPreferences("com.mivorio.dev601399.app650281.AudioActivity",
                Context.MODE_PRIVATE);
    }


    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores its name
     * with a synchronous commit so that getRepeatMode reads it back at once. An empty or null
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }


    /**
     * Sets the order on the local playlist and reshuffles it when switching to shuffle. It then
     * does the same for the service's playlist, whose shuffle depends on the check below, and
     * stores the order name.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastMessage) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                // Only shuffle the service's playlist when it differs from this one.
                boolean shuffle = playlist == null || !servicePlaylist.hasSameTracks(playlist);
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(order);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }


    /**
     * The stored mode wins. loadRepeatMode returns null only when the preferences object is null,
     * and otherwise yields the stored name, or OFF by default. The playlist, then the service,
     * then OFF are consulted only in that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }


    /**
     * Same order as getRepeatMode: the stored order, else the playlist, the service, and finally
     * SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = loadShuffleMode();
        if (order == null) {
            if (playlist != null)
                order = playlist.order;
            else if (audioService != null)
                order = audioService.getPlaylistOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }


    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name. With
     * nothing stored, the default "OFF" maps to RepeatMode.OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()))
                : null;
    }


    /**
     * The same pattern for the order, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistOrder loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name()))
                : null;
    }


    /**
     * Scrolls to the stored first visible row, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleTrack = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleTrack);
        }
    }


    private void saveListPosition() {
        if (layoutManager == null)
            return;

        // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
        // visible, as in an empty list; that case is stored as 0.
        int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleTrack == -1)
            firstVisibleTrack = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleTrack);

                // The playlist's state and current index are stored next to the scroll position.
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }


    //=============================================================
    //            Options menu
    //=============================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar when shareMenuShown is set, and removed
        // otherwise.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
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

        // The refresh item is kept and captured only when a refresh can be needed. A refresh
        // requested before the menu existed starts its progress here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshing();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes; the initial option values cover any mode not listed in the switches.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu options = shuffle.getSubMenu();
            if (options != null) {
                Playlist.PlaylistOrder mode = getShuffleMode();
                int option = R.id.shuffle_mode_off;
                switch (mode) {
                    case SHUFFLE: {
                        option = R.id.shuffle_mode_on;
                        break;
                    }
                    case SEQUENTIAL: {
                        option = R.id.shuffle_mode_off;
                        break;
                    }
                }

                MenuItem item = options.findItem(option);
                if (item != null)
                    item.setChecked(true);
            }
        }



        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu options = repeat.getSubMenu();
            if (options != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int option = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        option = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        option = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        option = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem item = options.findItem(option);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled is set by each branch that fully deals with the item. The shuffle entries leave
        // it false, so the item is also passed to the superclass.
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            // Always answers with a toast saying there is no current track.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this,
                        getString(R.string.no_current_track),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            // Without a playlist the repeat entries do nothing, handled stays false, and the
            // superclass receives the item.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            // Saves the scroll position before the manager replaces the playlist and
            // restoreListPosition runs.
            case R.id.refresh: {
                handled = true;
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The share text comes from the service's now-playing text, unless that is the
            // no_track placeholder, plus the item uri when the current item is a URL. With no
            // service track it comes from the playlist's current item through describeTrack, and
            // the app name is the last resort. Example: "Song A" playing from a URL item gives
            // listening_to("Song A"), a space, then the uri.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * True whenever the service holds the same playlist as this activity, whatever its playback
     * state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }


    //=============================================================
    //            Context menu
    //=============================================================
    @Override
    public final void populateTrackMenu(ContextMenu menu, int id) {

        // The adapter calls this with the row's playlist index as id, and the index must be valid.
        // The item's title becomes the header, and a track-info entry is added when the item
        // exists. The sound and share entries follow their flags, and the ringtone entry also
        // needs a phone radio.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MenuGroups.TRACK_INFO,  id, 0,    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhone())
                menu.add(MenuGroups.RINGTONE, id, 0,     R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(MenuGroups.NOTIFICATION_SOUND, id, 0,     R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(MenuGroups.ALARM_SOUND, id, 0,     R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(MenuGroups.SHARE, id, 0,     R.string.audio_context_menu_share);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 carries no track index, so the superclass handles it.
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);


        // The group id chooses the action and the item id is the track's playlist index. Every
        // group handled here returns true, even when its checks stop it from doing anything.
        switch (item.getGroupId()) {
            case MenuGroups.TRACK_INFO: {
                // Get track info.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it for that dialog to start the lookup.
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            }
            case MenuGroups.SHARE: {
                // An existing track is described with describeTrack and sent as plain text; a
                // missing track or a missing playlist shows an error toast instead.
                if (shareAllowed) {
                    Intent intent = null;
                    String message = "";
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(id);
                        if (currentTrack != null) {
                            message = describeTrack(currentTrack);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case MenuGroups.RINGTONE: {
                if (ringtoneAllowed) {
                    // The permission to write system settings is checked first. Only once that is
                    // allowed does the storage permission request follow, either now or from
                    // onActivityResult after the user returns from the settings screen.
                    if (canWriteSettings())
                        requestStoragePermission(MenuGroups.RINGTONE, id);
                    else
                        requestWriteSettings(MenuGroups.RINGTONE, id);
                }
                break;
            }
            case MenuGroups.NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(MenuGroups.NOTIFICATION_SOUND, id);
                    else
                        requestWriteSettings(MenuGroups.NOTIFICATION_SOUND, id);
                }
                break;
            }
            case MenuGroups.ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(MenuGroups.ALARM_SOUND, id);
                    else
                        requestWriteSettings(MenuGroups.ALARM_SOUND, id);
                }
                break;
            }
            // Downloads the track and plays it afterwards. A play intent for the service names the
            // index, playlist id, manager prefix, title and a pending intent that loads the saved
            // playlist; it is wrapped in a PendingIntent and handed to the cache service. Live
            // streams and tracks that cannot be cached are skipped.
            case MenuGroups.DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each of the two PendingIntents built below gets its own request code
                        // from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        String title = track.title;

                        // Start the download service.
                        Intent intent = new Intent("com.mivorio.dev601399.app650281.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev601399.app650281.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev601399.app650281.extra.PLAYER_TYPE", 0);
                        intent.putExtra("com.mivorio.dev601399.app650281.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.mivorio.dev601399.app650281.extra.PLAYLIST_MANAGER_PREFIX", Audio175435_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev601399.app650281.extra.TITLE", title);
                        Intent playlistLoadIntent = Audio175435_PlaylistManager.createLoadIntent(this, "Audio175435_playlist.json");
                        intent.putExtra("com.mivorio.dev601399.app650281.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                        // When the cache service is not bound, the same request goes out as a
                        // DOWNLOAD intent with AUTOPLAY set and the play PendingIntent attached.
                        if (pending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri,
                                        false, true, pending);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev601399.app650281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev601399.app650281.extra.FROM_URI", track.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev601399.app650281.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev601399.app650281.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheServiceIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Both play entries start the track the same way.
            case MenuGroups.PLAY_NOW: {
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MenuGroups.PLAY_PRIORITY: {
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            // When the service holds this playlist and the track is playable, the service seeks to
            // 0 and the track's saved cache progress is reset. Otherwise only the saved progress
            // is reset, which needs the cache service. The list is redrawn in both cases so the
            // rows show the new progress.
            case MenuGroups.PLAY_FROM_BEGINNING: {
                if (audioService != null && playlist != null) {
                    boolean playTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayable(id);
                    if (playTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String uri = playlist.getItemUri(id);
                            audioCacheService.setProgress(uri, 0);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else if (audioCacheService != null && playlist != null) {
                        String uri = playlist.getItemUri(id);
                        audioCacheService.setProgress(uri, 0);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Pause and stop reach the service only when it holds this playlist and the track is
            // playable.
            case MenuGroups.PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean playTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayable(id);
                    if (playTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case MenuGroups.STOP: {
                if (audioService != null && playlist != null) {
                    boolean playTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayable(id);
                    if (playTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Deletes the cached copy, either directly through the bound cache service or with a
            // DELETE intent when it is not bound.
            case MenuGroups.RECYCLE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev601399.app650281.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev601399.app650281.extra.FROM_URI", track.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case MenuGroups.CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }
                break;
            }
            // Works like DOWNLOAD but without playback, sending AUTOPLAY false on the fallback
            // intent.
            case MenuGroups.DOWNLOAD_ONLY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(track.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev601399.app650281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev601399.app650281.extra.FROM_URI", track.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev601399.app650281.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }


        return true;
    }


    //=============================================================
    //            Storage/Write settings permissons
    //=============================================================

    private void requestStoragePermission(final int type, final int position) {
        // If file write permission is required then get that permission first.
        permissionType = type;
        // The request is kept in fields because both the rationale dialog and the system
        // permission dialog answer asynchronously.
        permissionItem = position;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without the permission, a rationale dialog is shown when the system says one is due, and
        // the permission is requested either from its OK button or straight away. The menu group
        // is the request code, which tells onRequestPermissionsResult which sound to set.
        int permStatus = ContextCompat.checkSelfPermission(this, permission);
        if (permStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Uses the stored permissionType as the request code, which is
                                    // the same group the rationale was shown for.
                                    ActivityCompat.requestPermissions(
                                            Audio175435.this,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            }, permissionType);
                                    break;
                                }
                                // Declining, or any other button, clears the pending request.
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    permissionType = -1;
                                    permissionItem = -1;
                                    break;
                                }
                                default: {
                                    permissionType = -1;
                                    permissionItem = -1;
                                    break;
                                }
                            }

                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionType = -1;
                            permissionItem = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                        Audio175435.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, type);
            }
        } else {
            // When the permission is already granted, the sound is set at once and the pending
            // request cleared.
            switch (type) {
                case MenuGroups.RINGTONE:
                    setDeviceSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MenuGroups.NOTIFICATION_SOUND:
                    setDeviceSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MenuGroups.ALARM_SOUND:
                    setDeviceSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionType = -1;
            permissionItem = -1;
        }
    }


    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling the
     * dialog goes to the cancel listener.
     */
    private void showRationale(String message, DialogInterface.OnClickListener onClickListener,
                               DialogInterface.OnCancelListener onCancelListener) {
        // Show a dialog that explains why the permission is being requested.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * The request code is the menu group from requestStoragePermission, and the track index comes
     * from permissionItem. A grant for code 1 (RINGTONE), for example, calls
     * setDeviceSound(permissionItem, TYPE_RINGTONE). The pending fields are cleared at the end for
     * every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MenuGroups.RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setDeviceSound(permissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MenuGroups.NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setDeviceSound(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MenuGroups.ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setDeviceSound(permissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionType = -1;
        permissionItem = -1;
    }


    private void requestWriteSettings(final int type, final int id) {
        // If file write settings permission is required then get that permission first.
        permissionType = type;
        // Stored so that onActivityResult can resume the same request after the settings screen.
        permissionItem = id;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Opens the system screen where the user lets this package change system
                    // settings; request code 50 brings the answer back to onActivityResult.
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev601399.app650281"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionType = -1;
                        permissionItem = -1;
                        break;
                    }
                    default: {
                        permissionType = -1;
                        permissionItem = -1;
                        break;
                    }
                }
            }
        };
        showRationale(
                getString(R.string.write_settings_permission_request),
                onClickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionItem = -1;
                    }
                });
    }


    /**
     * The per-app write-settings grant exists from API 23 (M); on earlier versions this reports
     * true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }


    //=============================================================
    //            Handling track info
    //=============================================================
    void onTrackInfoLoaded(final AudioItem item, final LoadedTrack info) {
        // Receives the live-stream lookup result, possibly off the main thread. The task
        // bookkeeping is cleared at once and the dialog work is posted to the handler, where the
        // progress dialog is removed before the info dialog is shown.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A result counts only when it is non-null and is not the object
                    // LoadedTrack.empty() returns, compared by reference. The title gains the
                    // stream description after a blank line, so title Morning with description
                    // Live set gives Morning, an empty line, then Live set. The status block lists
                    // online or offline by a non-zero serverStatus, then listeners out of the cap,
                    // the peak and maximum listeners and the bitrate, each on its own line.
                    if (info != null && info != LoadedTrack.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (info.description().length() > 0)
                            infoTitle = item.title + sep + sep + info.description();
                        else
                            infoTitle = item.title;

                        infoShoutcast =
                            getString(info.serverStatus != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + sep +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.listenerCap) + sep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }

                    // Stream results carry no artist, album or year, so those rows stay hidden;
                    // the description comes from the playlist item.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    // Always scroll track info content to the top.
                    trackInfoScrollY = 0;

                    // Get ready for onPrepareDialog and onSaveInstanceState.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    // Ends a lookup: forgets its task and the item it was for.
    void finishInfoLoading() {
        metadataTask = null;
        pendingItem = null;
    }

    // Scrolls the track info back to the top.
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // The info fields set by the caller are what onPrepareDialog and onSaveInstanceState read,
    // so nothing more is kept here.
    void storeTrackInfo() {
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. While lastBadHtml is null, any
     * non-null uri counts as new, and a null uri never does.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }


    /**
     * Dialog 2 is the track info and dialog 3 the lookup progress. Each time they are shown,
     * onPrepareDialog fills the first and starts the lookup for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: { // Track info
                // Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach
                // its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so
                                // onSaveInstanceState no longer records the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                        break;
            }
            case 3: { // Indeterminate progress bar
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress stops a running lookup and forgets it; with no task
                // running, nothing is reset here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Starts the lookup for pendingItem according to its kind. A live stream uses
            // ShoutcastInfoTask unless its uri equals lastBadHtml, an asset is read through its
            // file descriptor, and anything else goes to StreamInfoTask by uri.
            case 3: { // If the item can be played then get the metadata now.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            final AudioStreamInfoListener listener = new AudioStreamInfoListener() {
                                @Override
                                public void onInfoLoaded(final AudioItem loadedItem, final LoadedTrack info) {
                                    Audio175435.this.onTrackInfoLoaded(item, info);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{
                                item.uri
                            });
                        } else {
                            // A stream uri equal to lastBadHtml skips the fetch and shows the
                            // basic details straight away.
                            onTrackInfoLoaded(pendingItem, LoadedTrack.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        // Listener for non-stream lookups. Unlike onTrackInfoLoaded, it takes the
                        // title, artist, album and year from the result. It falls back to the
                        // item's own title and description when the result is missing or is the
                        // object TrackInfo.empty() returns.
                        final AudioInfoListener listener = new AudioInfoListener() {
                            @Override
                            public void onInfoLoaded(final AudioItem loadedItem, final TrackInfo info) {
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            if (info != null && info != TrackInfo.empty()) {
                                                String sep = System.getProperty("line.separator");
                                                if (info.description().length() > 0)
                                                    infoTitle = info.title() + sep + sep + info.description();
                                                else
                                                    infoTitle = info.title();
                                                infoShoutcast = "";
                                                infoArtist = info.artist();
                                                infoAlbum = info.album();
                                                infoYear = info.year();
                                                infoDescription = info.description();
                                            } else {
                                                infoTitle = item.title;
                                                infoArtist = "";
                                                infoAlbum = "";
                                                infoYear = "";
                                                infoShoutcast = "";
                                                infoDescription = item.description;
                                            }

                                            // Always scroll the track info content to the top.
                                            trackInfoScrollY = 0;

                                            // Get ready for onPrepareDialog and onSaveInstanceState.
                                            showingTrackInfo = true;
                                            showDialog(2);

                                            isNewBadHtml(item.uri);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths get the playlist folder as a prefix when one is set, so
                        // folder audio and uri a.mp3 open audio/a.mp3. A successful start returns
                        // at once.
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            String filePath;
                            try {
                                filePath = pendingItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    filePath = folder + "/" + filePath;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                                return;
                            } catch (IOException e) {
                                // Unable to read the file so just used what we know.
                                e.printStackTrace();
                            }

                            // Opening the asset failed, so the basic details from the playlist
                            // item are shown instead, through the same handler path.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        infoTitle = item.title;
                                        infoArtist = "";
                                        infoAlbum = "";
                                        infoYear = "";
                                        infoDescription = item.description;
                                        infoShoutcast = "";



                                        // Always show the track details with the content
                                        // scrolled to its top position.
                                        trackInfoScrollY = 0;

                                        // Get ready for onPrepareDialog and onSaveInstanceState.
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{
                                pendingItem.uri
                            });
                        }
                    }
                } else {
                    // With no pending item the progress dialog has nothing to wait for. Its
                    // removal is posted so that it runs after the current show finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            // Fills the dialog from the info fields. Each optional section shows its heading,
            // divider and text only when its field is non-empty, and the title falls back to
            // track_has_no_title.
            case 2: { // Update the track info content, which may be incomplete.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (infoTitle != null && infoTitle.length() > 0)
                            titleText.setText(infoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable so it acts on
                            // laid-out content; it is only reapplied when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            default:
                break;
        }
    }


    //=============================================================
    //            Activity Result handling
    //=============================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettings. If the user allowed writing settings
        // and a request is still pending, the flow moves on to the storage permission; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionItem != -1)
                    requestStoragePermission(permissionType, permissionItem);
            } else {
                permissionType = -1;
                permissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    //=============================================================
    //            Ringtone broadcast receiver
    //=============================================================
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered for the ringtone-set and ringtone-error broadcasts; it takes no action on
         * either.
         */
        public SetRingtoneReceiver() {
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do when a ringtone has been set or failed.
        }
    }



    //=============================================================
    //            Playlist manager broadcast receiver
    //=============================================================
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results on the main thread. Loaded and expanded playlists
         * replace the local one, a failed load starts an expansion, and an expansion error ends
         * the refresh progress.
         */
        public PlaylistManagerReceiver() {
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it is using this playlist or none.
                boolean updateService = true;
                // && binds tighter than ||. The service is therefore updated only when it exists
                // and either has no playlist or holds the same one as the playlist field about to
                // be replaced.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                // The refresh will update the playlist repeat mode and shuffle mode.
                // We want to use the current versions of those modes, not the saved versions.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();

                // The manager publishes its result through a static getter. The stored modes are
                // laid over it, the service's position is carried over, and the list, the
                // indicators and the saved file are updated.
                Playlist currentPlaylist = Audio175435_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // updateService being true implies that audioService is non-null.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null)
                                blinkTask.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved playlist, so the playlist is built again from
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                // The user may have changed the repeat mode and/or shuffle mode
                // after the playlist manager refreshed the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();

                // Use the expanded playlist.
                Playlist tempPlaylist = Audio175435_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncServicePlaylist(playlist);

                    // Update the playlist view.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Ends the refresh progress even when the manager returned no playlist.
                stopRefreshing();
            } else if ("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs handling here, to end the refresh progress that
                // expandPlaylist started.
                String status = intent.getStringExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // LoadStatus constant.
                    LoadStatus playlistStatus = LoadStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }


    // Carries the service's current track and playback state over to the given playlist
    // before handing it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to the playlist field first, so the identity check below
        // compares the service's playlist with the new one. When the service holds a different
        // playlist, the method returns early without handing anything over. When the service's
        // playlist is identical, the index is left as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is trusted only when it points at the item that is
                    // actually playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by uri, giving -1 when absent. Example:
                    // service index 4 whose item differs from the playing one, which sits at 2 in
                    // the new list, gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOf(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }


    //=============================================================
    //            Audio Cache Service interface
    //=============================================================
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a background thread and reads the activity's fields directly, so activity must
         * be set before execute. It reconciles the cache service's records for each playlist track
         * and returns true when anything changed, so the list is redrawn once at the end.
         */
        Audio175435 activity = null;


        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Checked once per run. With caching turned off, every pinned or downloaded entry
                // counts as unavailable.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean downloadOnStream = CacheSettings.isAutoDownloadEnabled();
                String uri;
                boolean isCurrentItem;
                CacheItem cacheItem;
                boolean available;

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the service's playlist the current track is AudioItem.empty(), so no
                    // item counts as current.
                    AudioItem currentTrack = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int x = 0; x < size; ++x) {
                        // Checked for each track, so cancellation from onStop ends the loop early.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            uri = item.uri;
                            isCurrentItem = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry is unpinned when caching is off, its file name is
                                // empty or the file is gone. A downloaded but unpinned entry is
                                // pinned if its file exists and reset to NONE otherwise. Example:
                                // with caching off, a pinned entry gives available false, so it is
                                // unpinned and refresh becomes true.
                                if (cacheItem.pinned) {
                                    available = useCache &&
                                            (activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!available) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    available = useCache &&
                                            (activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (available) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on and the
                                // track is cacheable and not a live stream. Playing or streaming
                                // marks left on tracks the service is not on are reset to STOPPED.
                                if (downloadOnStream && status == CacheItem.CacheState.QUEUED) {
                                    // Automatically download
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        // Reset the playing state
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // Mark the current track with the service's playback state.
                            if (samePlaylist && isCurrentItem) {
                                // The service's current track is marked STREAMING or PLAYING while
                                // it plays and PAUSED while paused; any other state leaves the
                                // mark alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and downloaded reconciliation runs.
                    final int size = activity.playlist.size();
                    for (int x = 0; x < size; ++x) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    available = useCache &&
                                            (activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!available) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    available = useCache &&
                                            (activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (available) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return refresh;
        }


        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list untouched.
            if (isCancelled())
                return;

            // doInBackground returns a Boolean, so the cast holds; true redraws every row.
            boolean update = (Boolean)result;
            if (update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    //=============================================================
    //            Audio Service interface
    //=============================================================

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the controls from the playback service's broadcasts, and ignores all of them
         * unless the service holds this activity's playlist.
         */
        public AudioServiceReceiver() {
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev601399.app650281.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev601399.app650281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev601399.app650281.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name that is not a
                // PlaybackState constant, and a missing name leads to a NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped: {
                        // The seek bar is looked up again in case onStop released it. The title is
                        // cleared unless it already shows the no_track placeholder.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPause(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    // updatePlaybackUi rereads the duration and position and restarts the
                    // once-a-second polling.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPause(true);
                        resetBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPause(false);
                        if (blinkTask != null)
                            blinkTask.stop();
                        break;
                    }
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev601399.app650281.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev601399.app650281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev601399.app650281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev601399.app650281.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped and a
                // real title is on screen, the title is blanked instead. Example: stopped with
                // title Song A and new text Song B gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev601399.app650281.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev601399.app650281.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.mivorio.dev601399.app650281.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }


    // Builds the text used to share a track.
    private String describeTrack(AudioItem item) {
        String message = "";
        // A titled item becomes title (artist, album, year), with absent parts and their commas
        // left out, and URL items get their uri appended after a space. An untitled item uses its
        // uri. Example: title Blue, no artist, album Sky and year 1999 give Blue (Sky, 1999). The
        // result is always wrapped in listening_to, even when empty.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean albumPresent = (album != null && album.length() > 0);
                boolean yearPresent = (year != null && year.length() > 0);
                if (artistPresent || albumPresent || yearPresent) {
                    title += " (";
                    if (artistPresent) {
                        title += artist;
                        if (albumPresent) {
                            title += ", " + album;
                            if (yearPresent)
                                title += ", " + year;
                        } else {
                            if (yearPresent)
                                title += ", " + year;
                        }
                    } else {
                        if (albumPresent) {
                            title += album;
                            if (yearPresent)
                                title += ", " + year;
                        } else {
                            if (yearPresent)
                                title += year;
                        }
                    }
                    title += ")";
                }

                message = title;
                if (item.isUrl()) {
                    if (message.length() > 0)
                        message += " ";
                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri == null || uri.length() == 0)
                    message = "";
                else
                    message = item.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }


    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only a device of type PHONE_TYPE_NONE is
        // rejected.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, a track that is not a
     * stream and, for ringtones only, a phone radio. Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setDeviceSound(int position, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position))
                    track = playlist.getItem(position);
                if (track != null) {
                    if (!track.type.isLiveStream()) {
                        if (isPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev601399.app650281.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev601399.app650281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev601399.app650281.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps the three RingtoneManager types used here to display names; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage does not.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;

        return false;
    }


    //=============================================================
    //            UI
    //=============================================================
    @Override
    public void onClick(View view) {
        // Play hands the local playlist to the service and starts at its current index, or at 0
        // without a playlist. Pause and stop need a connected service.
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev601399.app650281.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev601399.app650281.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service holds this playlist, it moves to the previous track itself.
            // Otherwise only the local playlist's position moves and the list is redrawn, with no
            // playback; next works the same way.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles through OFF, ONE_TRACK
            // and ALL_TRACKS and back to OFF, with a toast at each step.
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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
     * Shows progress by expanding the refresh item's action view. Before the menu exists, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        // Start once the refresh action is available.
        startProgressWhenReady = true;
    }


    /**
     * Collapses the action view when it exists and drops any deferred start.
     */
    private void stopRefreshing() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }


    /**
     * Looks up the seek bar on every call and stops if the layout has none. When the service is
     * missing or holds another playlist, the controls are reset to a disabled no-track state.
     * Otherwise the seek bar range, position, times, title and play/pause state are taken from the
     * service.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else {
            seekBar.setEnabled(true);

            // The seek bar and time may need to be set if the user has reloaded the UI
            // after playback progressed but before the service sends us a position change.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no view is cached yet, no text is known or the
                // placeholder is showing, so a title or error set by a broadcast stays.
                if (titleView == null || Audio175435.this.statusText == null ||
                        Audio175435.this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeFormat.format(duration));
                else
                    setTotalTime("0:00");

                // Restarts the once-a-second position polling while the service plays.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // A user drag seeks only while the service holds this playlist. The elapsed-time label
            // follows the drag whenever a service is connected.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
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

            updatePlayPause(audioService.isPlaying());
        }
    }


    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.action.LOAD",
                null, this, Audio175435_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME",
                "Audio175435_playlist.json");
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }


    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.action.SAVE",
                null, this, Audio175435_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME",
                "Audio175435_playlist.json");
        // The intent carries only the file name, so the playlist itself is published through the
        // manager's static setter before the service starts.
        Audio175435_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void updatePlayPause(boolean playing) {
        // Exactly one of the two buttons is visible: pause only while playing on this activity's
        // playlist, and play otherwise.
        boolean show = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * Sequential uses the plain shuffle icon in the accent tint. Shuffle keeps the current icon
     * and switches it to the main color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * OFF shows the repeat icon in the accent, ONE_TRACK shows the repeat-one icon in the main
     * color, and ALL_TRACKS shows the repeat icon in the main color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(color);

                    iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    private void showToast(String message) {
        // Empty or null messages are dropped.
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }


    /**
     * The time views are found lazily and cached; when a view is missing, the call does nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }


    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }


    private void setTrackTitle(String text) {
        // statusText is recorded before the view lookup, so state saving and title comparisons see
        // it even when there is no view.
        Audio175435.this.statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }


    /**
     * Starts the blink timer and makes the elapsed time visible, but only once the time view has
     * been found.
     */
    private void resetBlink() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
