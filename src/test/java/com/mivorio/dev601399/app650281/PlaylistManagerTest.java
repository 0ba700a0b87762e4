/*
 * Drives both playlist managers through the intents the screens send and checks the broadcasts
 * they answer with, the load status they keep and the file they write under the app's files
 * directory. setUp registers one local receiver for five broadcasts under each manager's prefix
 * and records each one in heard. Every send starts the service and pumps, then drains heard, so
 * each assertion sees only the broadcasts since the last drain. The screen tests start the
 * activities through Robolectric and expect the same broadcast sequences the managers give when
 * driven directly.
 */
package com.mivorio.dev601399.app650281;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The playlist jobs of both managers, driven by their intents the way the screens send them, and
 * the screens' side of them (load, expand, refresh, save on stop).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One extra-name prefix serves both managers: their LOAD, EXPAND and SAVE extras and the
     * STATUS the receiver reads all carry it.
     */
    private static final String EXTRA = "com.mivorio.dev601399.app650281.PlaylistManager.extra.";
    /**
     * 24 h in milliseconds (86,400,000), the MAX_AGE_MILLISECS a screen-style LOAD passes.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Both the receiver filter and the per-manager loops in the failure, cancel and age tests walk
     * this array.
     */
    private static final Class<?>[] MANAGERS = { Audio175435_PlaylistManager.class, Audio368855_PlaylistManager.class };
    /**
     * Filled by the receiver and emptied by heard(), so its content is only the broadcasts since
     * the last drain.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        Host.freshBroadcasts();
        Host.install();
        // The current playlist of each manager is static, so it survives between tests; it is
        // cleared so a LOAD or SAVE starts from no playlist.
        Audio175435_PlaylistManager.setCurrentPlaylist(null);
        Audio368855_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Two managers times five suffixes give ten actions, each built as prefix + "broadcast." +
        // suffix.
        for (Class<?> cls : MANAGERS)
            for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
                filter.addAction(prefix(cls) + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String action = intent.getAction();
                // Keeps only the part after the last dot: an ERROR action with STATUS
                // CANCELLED_LOADING is recorded as "ERROR:CANCELLED_LOADING", a PLAYLIST_EXPANDED
                // with no status as "PLAYLIST_EXPANDED".
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    // The screens opened here stay registered; later tests do not hear them.
    @After
    public void tearDown() {
        Host.freshBroadcasts();
    }

    // ---- helpers ----

    private static String prefix(Class<?> cls) {
        // The two managers expose their prefix under different getter names, so the class decides
        // which one is called.
        return cls == Audio175435_PlaylistManager.class ? Audio175435_PlaylistManager.getPrefix()
                : Audio368855_PlaylistManager.getActionPrefix();
    }

    private static String file(Class<?> cls) {
        // Audio368855_PlaylistManager gives "Audio368855_playlist.json", the same name the screen
        // test finds on disk after its first start.
        return cls.getSimpleName().replace("_PlaylistManager", "") + "_playlist.json";
    }

    private static void setCurrent(Class<?> cls, Playlist playlist) {
        if (cls == Audio175435_PlaylistManager.class)
            Audio175435_PlaylistManager.setCurrentPlaylist(playlist);
        else
            Audio368855_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private static Playlist current(Class<?> cls) {
        return cls == Audio175435_PlaylistManager.class ? Audio175435_PlaylistManager.getCurrentPlaylist()
                : Audio368855_PlaylistManager.getCurrentPlaylist();
    }

    private static LoadStatus status(Class<?> cls) {
        return cls == Audio175435_PlaylistManager.class ? Audio175435_PlaylistManager.getStatus(Host.app())
                : Audio368855_PlaylistManager.getStatus(Host.app());
    }

    private static Intent intent(Class<?> cls, String action, String fileName) {
        // The explicit component sends startService to that manager; the action is prefix +
        // "action." + name. With a null fileName the FILENAME extra stays absent, as for CANCEL.
        Intent intent = new Intent(prefix(cls) + "action." + action, null, Host.app(), cls);
        if (fileName != null)
            intent.putExtra(EXTRA + "FILENAME", fileName);
        return intent;
    }

    private static Intent load(Class<?> cls, String fileName, long maxAge) {
        // The age limit goes in as a long; the age test shows 0 accepts a file of any age.
        return intent(cls, "LOAD", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    // EXPAND as the screens send it: the 368855 arrays (the ones with an "m3u" entry), saved after.
    private static Intent expand(Class<?> cls) {
        // The current playlist is set first because the expansion takes its id and owner from it:
        // after EXPAND the result carries "Audio368855/playlist_2" and the Audio368855 owner.
        setCurrent(cls, screenPlaylist());
        return intent(cls, "EXPAND", file(cls))
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio368855_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio368855_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio368855_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio368855_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // The trackless playlist a screen hands to its manager before EXPAND.
    private static Playlist screenPlaylist() {
        // No tracks are added; the expansion supplies them.
        Playlist.Builder builder = new Playlist.Builder(Host.app());
        builder.id = "Audio368855/playlist_2";
        builder.ownerClassName = Audio368855.class.getName();
        return builder.build();
    }

    private List<String> send(Intent intent) {
        // The pump lets the service handle the intent and send its broadcasts before heard()
        // drains them.
        Host.app().startService(intent);
        Host.pump();
        return heard();
    }

    private List<String> heard() {
        // Copy then clear, so two calls in a row return the new broadcasts only.
        List<String> copy = new ArrayList<>(heard);
        heard.clear();
        return copy;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            titles.add(playlist.getItem(i).title);
        return titles;
    }

    /**
     * The seven titles the 368855 arrays give once their m3u entry is expanded.
     */
    private static final List<String> EXPANDED = Arrays.asList("Chime", "Bell", "Chord Download", "Mivorio Live",
            "Soft Tone", "Hum", "Evening Chord");

    private static <T extends android.app.Activity> ActivityController<T> start(Class<T> cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), cls);
        // setup() runs the screen through create, start and resume; the pump then lets the manager
        // jobs it started finish and broadcast.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        Host.pump();
        return controller;
    }

    private static MenuItem refreshItem(Audio368855 activity) {
        // The refresh item's expanded action view is the progress the refresh test watches.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static File savedFile(String name) {
        return new File(Host.app().getFilesDir(), name);
    }

    private static void setCreationTime(String name, long time) throws Exception {
        // Rewrites creationTime inside the saved JSON, so a file can be made older or newer
        // without waiting.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedFile(name).toPath()), StandardCharsets.UTF_8));
        json.put("creationTime", time);
        Files.write(savedFile(name).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- jobs ----

    // Job 1 on the screen with an expandable entry: LOAD, NOT_LOADED, EXPAND, EXPANDED, SAVED; the
    // next start within a day loads the saved file.
    @Test
    public void audio368855ExpandsAndSavesOnFirstStartAndLoadsTheFileOnTheNext() {
        // No file exists yet, so the screen's LOAD answers NOT_FOUND and the screen then expands
        // and saves.
        ActivityController<Audio368855> first = start(Audio368855.class);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertEquals(EXPANDED, LaunchTest.titles(first.get()));
        assertFalse(refreshItem(first.get()).isActionViewExpanded());
        assertTrue(savedFile("Audio368855_playlist.json").exists());
        // Stopping the screen saves again; the pump and drain keep that broadcast out of the
        // second start's check.
        first.pause().stop().destroy();
        Host.pump();
        heard();

        ActivityController<Audio368855> second = start(Audio368855.class);
        // The loaded list is written back with the screen's modes.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard());
        assertEquals(EXPANDED, LaunchTest.titles(second.get()));
    }

    // Job 1 through the intents of the manager no shipped screen expands with (the 368855 one is
    // driven by its screen above), on the arrays that hold an "m3u" entry.
    @Test
    public void audio175435ManagerLoadsExpandsSavesAndLoadsTheSavedFile() {
        Class<?> cls = Audio175435_PlaylistManager.class;
        // Driven like the screen: a LOAD with a day's limit finds no file yet.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), send(load(cls, file(cls), DAY)));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand(cls)));
        assertEquals(EXPANDED, titles(current(cls)));
        assertEquals(Audio368855.class.getName(), current(cls).ownerClassName);
        // The status is read back from the manager's preferences, so it holds the last job's
        // outcome, here the save.
        assertEquals(LoadStatus.SAVED, status(cls));

        // Cleared so the titles and id checked next can only come from the saved file.
        setCurrent(cls, null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(load(cls, file(cls), DAY)));
        assertEquals(EXPANDED, titles(current(cls)));
        assertEquals("Audio368855/playlist_2", current(cls).id);
        // FRESH: the file was just written, well inside the day's limit.
        assertEquals(LoadStatus.FRESH, status(cls));
    }

    // Job 4: a screen without an expandable entry builds its list from the arrays, never asking
    // its manager, neither on start nor on stop.
    @Test
    public void audio175435BuildsItsListWithoutTheManager() {
        ActivityController<Audio175435> controller = start(Audio175435.class);
        // The list is read from the adapter because this screen never gets a playlist from its
        // manager.
        PlaylistAdapter adapter = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView)
                controller.get().findViewById(R.id.recycler)).getAdapter();
        List<AudioItem.TrackType> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            types.add(((AudioItem) adapter.getItem(i)).type);
        assertEquals(Arrays.asList(AudioItem.TrackType.ASSET, AudioItem.TrackType.ASSET, AudioItem.TrackType.ASSET,
                AudioItem.TrackType.REMOTE, AudioItem.TrackType.LIVE), types);
        controller.pause().stop();
        Host.pump();
        // No broadcast and an UNKNOWN status show the manager was never started, even by the stop.
        assertEquals(new ArrayList<String>(), heard());
        assertEquals(LoadStatus.UNKNOWN, Audio175435_PlaylistManager.getStatus(Host.app()));
    }

    // Job 2: refresh in the options menu expands again, the progress shows until the answer.
    @Test
    public void refreshShowsProgressUntilTheExpandedPlaylistArrives() {
        Audio368855 activity = start(Audio368855.class).get();
        heard();
        MenuItem refresh = refreshItem(activity);
        // The progress expands at once on selection, before the pump lets the EXPAND run and
        // answer.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.pump();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED, LaunchTest.titles(activity));
    }

    // Job 3: the screen saves its playlist, with its repeat and shuffle modes, when it stops.
    @Test
    public void stoppingTheScreenSavesThePlaylistWithItsModes() throws Exception {
        ActivityController<Audio368855> controller = start(Audio368855.class);
        Audio368855 activity = controller.get();
        // Menu items carrying the mode ids are enough to switch the screen's repeat and shuffle
        // modes.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        heard();
        controller.pause().stop();
        Host.pump();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard());
        // ALL_TRACKS and SHUFFLE come from the two menu choices above; 7 tracks is the size of
        // EXPANDED.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedFile("Audio368855_playlist.json").toPath()),
                StandardCharsets.UTF_8));
        assertEquals("ALL_TRACKS", json.getString("repeatMode"));
        assertEquals("SHUFFLE", json.getString("order"));
        assertEquals(7, json.getJSONArray("tracks").length());
    }

    // Job 3: CANCEL that reaches the manager while a LOAD or an EXPAND waits ends it as cancelled.
    @Test
    @SuppressWarnings("unchecked")
    public void cancelStopsAWaitingLoadOrExpansion() {
        for (Class<?> cls : MANAGERS) {
            // The service is only created, not started, so each intent can be handed in directly
            // and in a fixed order.
            IntentService manager = (IntentService) Robolectric.buildService((Class<IntentService>) cls).create().get();
            // CANCEL enters by onStartCommand, the way a started service receives it, before the
            // LOAD and EXPAND are handled; both then end cancelled.
            manager.onStartCommand(intent(cls, "CANCEL", null), 0, 1);
            callHandle(manager, load(cls, file(cls), 0));
            callHandle(manager, expand(cls));
            Host.idle();
            assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), heard());
            // The stored status is the last job's outcome, the cancelled expansion.
            assertEquals(LoadStatus.CANCELLED_EXPANDING, status(cls));
        }
    }

    /**
     * onHandleIntent is protected in IntentService, so it is reachable from this package only
     * through the managers' own overrides, hence the casts.
     */
    private static void callHandle(IntentService manager, Intent intent) {
        if (manager instanceof Audio175435_PlaylistManager)
            ((Audio175435_PlaylistManager) manager).onHandleIntent(intent);
        else
            ((Audio368855_PlaylistManager) manager).onHandleIntent(intent);
    }

    // Job 3: each failure and the status it reports, kept in the manager's preferences.
    @Test
    public void failuresReportTheirStatus() throws Exception {
        for (Class<?> cls : MANAGERS) {
            // An empty file name fails the load outright with an ERROR broadcast.
            assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), send(load(cls, "", DAY)));
            assertEquals(LoadStatus.ERROR_LOADING, status(cls));
            try (FileOutputStream out = new FileOutputStream(savedFile("broken.json"))) {
                // A truncated JSON array, so the file exists but cannot be parsed.
                out.write("{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
            }
            // An unreadable file is reported as NOT_LOADED with ERROR_LOADING, unlike the empty
            // name above.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), send(load(cls, "broken.json", 0)));
            // EXPAND without any array-resource extras fails as ERROR_EXPANDING.
            assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), send(intent(cls, "EXPAND", file(cls))));
            assertEquals(LoadStatus.ERROR_EXPANDING, status(cls));
            // With no current playlist there is nothing to save.
            setCurrent(cls, null);
            assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), send(intent(cls, "SAVE", file(cls))));
            setCurrent(cls, screenPlaylist());
            // A name with directories that do not exist under the files directory makes the write
            // fail.
            assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), send(intent(cls, "SAVE", "no/such/dir.json")));
            assertEquals(LoadStatus.ERROR_SAVING, status(cls));
            // None of the failures above left the manager's own playlist file behind.
            assertFalse(savedFile(file(cls)).exists());
        }
    }

    // The age rule: a file saved 25 hours ago is stale for a day's limit; 0 takes any age.
    @Test
    public void aFileOlderThanTheLimitIsStaleAndZeroTakesAnyAge() throws Exception {
        for (Class<?> cls : MANAGERS) {
            send(expand(cls));
            // 25 h back is 90,000,000 ms, more than DAY's 86,400,000, so the file is stale.
            setCreationTime(file(cls), System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
            setCurrent(cls, null);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), send(load(cls, file(cls), DAY)));
            assertEquals(LoadStatus.STALE, status(cls));
            // A stale load leaves the current playlist empty.
            assertEquals(null, current(cls));
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(load(cls, file(cls), 0)));
            assertEquals(EXPANDED, titles(current(cls)));
            // A time ahead of now is stale too.
            setCreationTime(file(cls), System.currentTimeMillis() + 60 * 60 * 1000L);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), send(load(cls, file(cls), DAY)));
        }
    }
}
