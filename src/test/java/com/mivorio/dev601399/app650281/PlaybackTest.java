/*
 * Drives each playback job through a real screen, with the screen and the other screen supplied as
 * parameters so every job runs on both. The static helpers open screens, tap rows, click views and
 * menu items, and pump Host after each action so services see it at once. They also record
 * broadcasts and MediaPlayer data sources; PlaybackRulesTest reuses them. Time advances only
 * through idle(), and with every source lasting 10 s plus 100 ms to prepare, track ends fall at
 * predictable offsets. setUp resets broadcasts and services in the order Host requires.
 */
package com.mivorio.dev601399.app650281;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each playback job, on each screen, driven the way a user drives the screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Package prefix shared by the preference file name, the broadcast actions and the extra keys.
     */
    static final String P = "com.mivorio.dev601399.app650281.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
    public static List<Object[]> screens() {
        // Each row pairs the screen under test with the other screen, so tests can have the
        // service play a list owned by a different screen; the third value only names the run.
        return Arrays.asList(new Object[] { Audio175435.class, Audio368855.class, "Audio175435" },
                new Object[] { Audio368855.class, Audio175435.class, "Audio368855" });
    }

    private final Class<? extends Activity> screen;
    private final Class<? extends Activity> other;

    public PlaybackTest(Class<? extends Activity> screen, Class<? extends Activity> other, String name) {
        this.screen = screen;
        this.other = other;
    }

    @Before
    public void setUp() {
        Host.freshBroadcasts();
        Host.install();
        // A static field, cleared so a value from an earlier test does not carry over.
        MivorioApplication.foregroundListener = null;
    }

    // ---- helpers, also used by PlaybackRulesTest ----

    static ActivityController<? extends Activity> open(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // Services the screen started while being set up are delivered before the controller is
        // returned.
        Host.pump();
        return controller;
    }

    static ActivityController<? extends Activity> open(Class<? extends Activity> cls) {
        return open(cls, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), cls));
    }

    static AudioService service() { return Host.service(AudioService.class); }

    /**
     * Advances the main looper clock by the given time, running every message due on the way,
     * including MediaPlayer prepare and completion events.
     */
    static void idle(long millisecs) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millisecs)); }

    static View row(Activity a, int index) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // A 20000 px tall exact layout gives every row a view holder; a row outside the laid-out
        // area would have none, and itemView would then fail on null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    static void tap(Activity a, int index) { row(a, index).performClick(); Host.pump(); }

    static boolean marked(Activity a, int index) {
        // A row counts as marked when its state image has a drawable.
        return ((ImageView) row(a, index).findViewById(R.id.row_state)).getDrawable() != null;
    }

    /**
     * Pumped after the click so any service start the click causes is handled before the test goes
     * on.
     */
    static void click(Activity a, int id) { a.findViewById(id).performClick(); Host.pump(); }

    static void menu(Activity a, int id) { shadowOf(a).clickMenuItem(id); Host.pump(); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static boolean shows(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    /** Every broadcast the service sends from now on, in order. */
    static List<Intent> listen() {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Each short name is expanded to P + "broadcast." + name, the same way extras() matches
        // them.
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
            filter.addAction(P + "broadcast." + action);
        // The category is added to the filter as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver sits on the current manager, so the next freshBroadcasts() cuts it off.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { heard.add(intent); }
        }, filter);
        return heard;
    }

    /** One extra of each heard broadcast of a kind. */
    static List<Object> extras(List<Intent> heard, String broadcast, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : heard)
            if (intent.getAction().equals(P + "broadcast." + broadcast))
                values.add(intent.getExtras() != null ? intent.getExtras().get(P + "extra." + extra) : null);
        return values;
    }

    /** Records the data source of every player; an asset's file descriptor reads as "fd@offset". */
    static List<DataSource> recordSources() {
        final List<DataSource> sources = new ArrayList<>();
        // Maps a file descriptor to "fd@" plus its offset, so an asset source compares equal to
        // what sourceOf builds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Replaces Host's provider but keeps the same 10 s length and 100 ms prepare time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 100);
        });
        return sources;
    }

    /** The data source a track must be played from: an asset's file descriptor, or else its URL. */
    static DataSource sourceOf(AudioItem item) throws IOException {
        if (!item.isAsset())
            return DataSource.toDataSource(item.uri);
        // Opening the asset gives its start offset inside the packed asset data, which is what the
        // player's file descriptor source reports.
        try (AssetFileDescriptor fd = Host.app().getAssets().openFd(Playlist.ASSET_FOLDER + "/" + item.uri)) {
            return DataSource.toDataSource("fd@" + fd.getStartOffset());
        }
    }

    static AudioItem item(Activity a, int index) {
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    static int rowOf(Activity a, AudioItem.TrackType type) {
        // Searches from row 0 with no upper bound, so the list must contain a track of that type.
        for (int i = 0; ; i++)
            if (item(a, i).type == type)
                return i;
    }

    static String share(Activity a) {
        menu(a, R.id.share);
        // The share menu item is expected to start an ACTION_SEND activity; its text is returned.
        Intent sent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    // ---- one test per job ----

    @Test
    public void aTappedRowPlaysAndTheNextFollows() throws IOException {
        List<DataSource> sources = recordSources();
        Activity a = open(screen).get();
        List<String> titles = LaunchTest.titles(a);
        tap(a, 1);
        // The tapped track is the last source requested, and an asset must be played from its file
        // descriptor.
        assertEquals(sourceOf(item(a, 1)), sources.get(sources.size() - 1));
        assertEquals(titles.get(1), text(a, R.id.track_title));
        assertTrue(shows(a, R.id.pause));
        assertFalse(shows(a, R.id.play));
        assertTrue(marked(a, 1));
        assertFalse(marked(a, 0));

        idle(3000);
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // 10000 ms shows as "0:10", and the seek bar's maximum is the length in ms.
        assertEquals("0:10", text(a, R.id.time_total));
        assertEquals(10000, seekBar.getMax());
        // After 3000 ms, less the 100 ms prepare time, the position has passed 2000 ms even
        // allowing for update intervals.
        assertTrue(seekBar.getProgress() >= 2000);
        // The current time label must match the seek bar's progress formatted with TimeFormat.
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(a, R.id.time_current));

        // 10500 ms after the tap passes the 10100 ms a track needs, so row 2 has become the
        // current track.
        idle(7500);
        assertEquals(titles.get(2), text(a, R.id.track_title));
        assertTrue(marked(a, 2));
    }

    @Test
    public void controlsAndMenuDrivePlayback() {
        Activity elsewhere = open(other).get();
        tap(elsewhere, 0);
        // After 200 ms the other screen's track 0 is past its 100 ms prepare and playing.
        idle(200);
        Activity a = open(screen).get();
        List<String> titles = LaunchTest.titles(a);
        // The service plays the other screen's list: next and previous only move this screen's row.
        click(a, R.id.next);
        assertTrue(marked(a, 1));
        assertEquals(other.getName(), service().getPlaylist().ownerClassName);
        // The service still plays the other screen's track 0, so its owner and index are
        // unchanged.
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        click(a, R.id.prev);
        assertTrue(marked(a, 0));
        assertTrue(service().isPlaying());

        // Tapping a row here makes this screen's list the one playing, so next and prev now change
        // the title.
        tap(a, 0);
        idle(1000);
        click(a, R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shows(a, R.id.play));
        int pausedAt = service().getPosition();
        idle(1000);
        // While paused, a further second must not move the position.
        assertEquals(pausedAt, service().getPosition());
        click(a, R.id.play);
        idle(1000);
        assertTrue(shows(a, R.id.pause));
        assertTrue(service().getPosition() > pausedAt);

        click(a, R.id.next);
        assertEquals(titles.get(1), text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals(titles.get(0), text(a, R.id.track_title));
        idle(200);
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // fromUser true makes the screen treat this as a drag by the user and seek the service to
        // 7000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        idle(100);
        // 7000 ms formats as "0:07".
        assertEquals("0:07", text(a, R.id.time_current));
        assertTrue(service().getPosition() >= 7000);

        menu(a, R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(shows(a, R.id.play));
        // Stopping resets the shown time to zero.
        assertEquals("0:00", text(a, R.id.time_current));
        menu(a, R.id.goto_current_track);
        // With playback stopped there is no current track to go to, which the toast reports.
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatCycleAndSurviveARestart() {
        ActivityController<? extends Activity> controller = open(screen);
        Activity a = controller.get();
        List<String> toasts = new ArrayList<>();
        // Three repeat clicks cycle ONE_TRACK, ALL_TRACKS and back to OFF; one shuffle click turns
        // shuffle on. The toasts record each step.
        for (int id : new int[] { R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_shuffle }) {
            click(a, id);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList(a.getString(R.string.repeating_current_song), a.getString(R.string.repeating_all_songs),
                a.getString(R.string.repeat_is_off), a.getString(R.string.audio_shuffle_is_on)), toasts);
        menu(a, R.id.repeat_mode_single);
        // The menu item sets ONE_TRACK directly, while shuffle stays on from the indicator click.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service().getPlaylistOrder());

        // Destroying and reopening shows that both modes are read back from saved state.
        controller.pause().stop().destroy();
        a = open(screen).get();
        Menu options = shadowOf(a).getOptionsMenu();
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        // The repeat indicator shows the repeat-one icon after the restart.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theServiceAnswersThroughBroadcasts() {
        Activity a = open(screen).get();
        List<String> titles = LaunchTest.titles(a);
        // The first remote track; setting its source throws below, so tapping it fails.
        int remote = rowOf(a, AudioItem.TrackType.REMOTE);
        ShadowMediaPlayer.addException(DataSource.toDataSource(item(a, remote).uri), new IOException("unreachable"));
        List<Intent> heard = listen();
        tap(a, 0);
        idle(1200);
        click(a, R.id.pause);
        tap(a, remote);

        // Track 0 goes from Preparing to Playing and is paused; the remote track then goes from
        // Preparing to Stopped when its source throws.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Preparing", "Stopped"), extras(heard, "STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList(titles.get(0), titles.get(remote)), extras(heard, "NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // One TRACK_CHANGED per tapped track, whether or not it could play.
        assertEquals(2, extras(heard, "TRACK_CHANGED", "NONE").size());
        List<Object> positions = extras(heard, "POSITION_CHANGED", "SEEK_POSITION");
        // 1200 ms of idling less 100 ms prepare gives at least 1000 ms before the pause.
        assertTrue((Integer) positions.get(positions.size() - 1) >= 1000);
        String error = (String) extras(heard, "ERROR", "ERROR_MESSAGE").get(0);
        assertTrue(error, error.contains(titles.get(remote)));
        // The error text replaces the track title on the screen.
        assertEquals(error, text(a, R.id.track_title));
        assertTrue(shows(a, R.id.play));
    }

    @Test
    public void shareNamesWhatIsPlayingOrTheCurrentRow() {
        Activity a = open(screen).get();
        // Nothing is playing yet, so share names the screen's current row, which starts at row 0.
        assertEquals(a.getString(R.string.listening_to, LaunchTest.titles(a).get(0)), share(a));
        Activity elsewhere = open(other).get();
        tap(elsewhere, 1);
        // Once the other screen plays its row 1, this screen's share names that track instead of
        // its own row.
        assertEquals(a.getString(R.string.listening_to, LaunchTest.titles(elsewhere).get(1)), share(a));
    }

    @Test
    public void inTheBackgroundItPlaysOnWithANotificationThatReopensTheScreen() throws Exception {
        ActivityController<? extends Activity> controller = open(screen);
        String title = LaunchTest.titles(controller.get()).get(0);
        tap(controller.get(), 0);
        idle(500);
        // Sending the screen to the background is what puts the service in the foreground with a
        // notification.
        controller.pause().stop();
        // Delivers the service starts that stopping the screen queued, before reading the
        // notification.
        Host.pump();
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        idle(2000);
        // Playback continues in the background 2 s later.
        assertTrue(service().isPlaying());

        // The notification's content intent starts the screen under test again.
        notification.contentIntent.send();
        Intent reopen = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(screen.getName(), reopen.getComponent().getClassName());
        Activity back = open(screen, reopen).get();
        assertEquals(title, text(back, R.id.track_title));
        // Reopening the screen takes the service out of the foreground.
        assertTrue(shadowOf(service()).isForegroundStopped());
    }
}
