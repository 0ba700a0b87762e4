/*
 * Checks the playback rules directly against AudioService and through the two screens: what the
 * repeat mode plays after a track ends, shuffle covering each track once, how failing tracks are
 * skipped, and what an unknown saved mode name does. Playlists are built from Audio175435's
 * resource arrays and handed to the service the way the screens do, then time is advanced on the
 * main looper. Every ShadowMediaPlayer source lasts 10 s and is prepared after 100 ms, so the idle
 * times are sums of 10100 ms per track. Shared helpers come from PlaybackTest and Host.
 */
package com.mivorio.dev601399.app650281;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.mivorio.dev601399.app650281.PlaybackTest.extras;
import static com.mivorio.dev601399.app650281.PlaybackTest.idle;
import static com.mivorio.dev601399.app650281.PlaybackTest.listen;
import static com.mivorio.dev601399.app650281.PlaybackTest.service;
import static com.mivorio.dev601399.app650281.PlaybackTest.sourceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules playback rests on: what follows a track, shuffled play, failing tracks, saved modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio175435.class, Audio368855.class);

    private String[] titles;

    @Before
    public void setUp() {
        // Broadcast reset must come before install(), since install creates the services that may
        // register on the new manager.
        Host.freshBroadcasts();
        Host.install();
        // A static field, reset here so a value set in one test does not reach the next.
        MivorioApplication.foregroundListener = null;
        // Indexes into this array are the playlist positions the tracks() helper builds, so
        // titles(2, 3, 4) names tracks 2 to 4.
        titles = Host.app().getResources().getStringArray(R.array.Audio175435_track_titles);
    }

    // Audio175435's tracks: three assets, a remote file and a live stream.
    private static Playlist tracks(Playlist.RepeatMode mode) {
        Playlist.Builder builder = new Playlist.Builder(Host.app());
        builder.id = "rules";
        // Only the repeat mode varies between calls; the id stays the same and the track arrays
        // come from Audio175435.
        builder.repeatMode = mode;
        return builder.addTracks(Host.app(), R.array.Audio175435_track_files, R.array.Audio175435_track_titles,
                R.array.Audio175435_track_descriptions, R.array.Audio175435_track_types).build();
    }

    // As the screens do: hand the playlist over, then send PLAY with the track.
    private static void play(Playlist playlist, int index) {
        service().setPlaylist(playlist);
        // Zeroed before each play so every play starts from the same retryCount.
        service().retryCount = 0;
        Host.app().startService(new Intent(service().getPlayAction(), null, Host.app(), AudioService.class)
                .putExtra(PlaybackTest.P + "extra.TRACK_INDEX", index));
        // pump() delivers the PLAY intent to the cached AudioService and runs whatever it queues
        // in turn.
        Host.pump();
    }

    private List<String> titles(int... indexes) {
        String[] picked = new String[indexes.length];
        for (int i = 0; i < indexes.length; i++)
            picked[i] = titles[indexes[i]];
        return Arrays.asList(picked);
    }

    @Test
    public void atTheEndOfATrackTheRepeatModeChoosesWhatFollows() throws IOException {
        List<DataSource> sources = PlaybackTest.recordSources();
        List<Intent> heard = listen();
        // OFF: the following tracks play in turn (an asset from its file descriptor, the remote file and
        // the live stream by URL), and after the last one the service stops itself.
        Playlist off = tracks(Playlist.RepeatMode.OFF);
        play(off, 2);
        // Three tracks from index 2 each take 100 ms to prepare plus 10 s to play, about 30.3 s in
        // all, so 31 s reaches past the end of track 4.
        idle(31000);
        assertEquals(titles(2, 3, 4), extras(heard, "NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList(sourceOf(off.getItem(2)), sourceOf(off.getItem(3)), sourceOf(off.getItem(4))), sources);
        assertTrue(service().isStopped());
        assertTrue(shadowOf(service()).isStoppedBySelf());

        // ONE_TRACK starts the same track again; ALL_TRACKS goes from the last track to the first.
        heard.clear();
        play(tracks(Playlist.RepeatMode.ONE_TRACK), 1);
        // 20.3 s covers two full 10.1 s runs, so track 1 is announced three times: at the start
        // and after each repeat.
        idle(20300);
        play(tracks(Playlist.RepeatMode.ALL_TRACKS), 4);
        // From the last track, 10.2 s is enough for track 4 to end and for ALL_TRACKS to wrap to
        // track 0, which gives the tail 4, 0 of the expected titles.
        idle(10200);
        assertEquals(titles(1, 1, 1, 4, 0), extras(heard, "NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service().isPlaying());
    }

    @Test
    public void shuffleTurnedOnWhilePlayingPlaysEveryOtherTrackOnceThenStops() {
        for (Class<? extends Activity> screen : SCREENS) {
            // Saved modes from the previous screen are cleared so both screens start with shuffle
            // off.
            Host.app().getSharedPreferences(PlaybackTest.P + "AudioActivity", 0).edit().clear().commit();
            ActivityController<? extends Activity> controller = PlaybackTest.open(screen);
            Activity a = controller.get();
            List<String> all = LaunchTest.titles(a);
            List<Intent> heard = listen();
            PlaybackTest.tap(a, 1);
            PlaybackTest.click(a, R.id.indicator_shuffle);
            // Each track needs 10100 ms, with 500 ms to spare; more tracks than that time allows
            // would show up as a shorter played list.
            idle(all.size() * 10100 + 500);
            List<Object> played = extras(heard, "NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
            assertEquals(all.get(1), played.get(0));
            assertEquals(all.size(), played.size());
            // Equal sizes plus equal sets prove each title was played exactly once, starting with
            // the tapped row 1.
            assertEquals(new HashSet<Object>(all), new HashSet<>(played));
            assertTrue(service().isStopped());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aTrackThatCannotBePlayedIsSkippedWhenReachedByAdvancingAndEachIsTriedOnce() {
        List<Intent> heard = listen();
        // When no track after the first can be played, each is tried once, then the service stops.
        final int[] sources = { 0 };
        // Only the first source requested gets media info; later requests, track 0's second
        // attempt included, get none.
        ShadowMediaPlayer.setMediaInfoProvider(source -> sources[0]++ == 0 ? new ShadowMediaPlayer.MediaInfo(10000, 100) : null);
        play(tracks(Playlist.RepeatMode.ALL_TRACKS), 0);
        idle(10200);
        // Track 0 plays for 10.1 s, then tracks 1 to 4 and track 0 again each fail once: five
        // ERROR broadcasts before the service stops.
        assertEquals(5, extras(heard, "ERROR", "ERROR_MESSAGE").size());
        assertTrue(service().isStopped());

        // A failing remote file is skipped for the live stream, which stops with an ERROR when it drops.
        heard.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        Playlist off = tracks(Playlist.RepeatMode.OFF);
        // Track 3 is the remote file; setting its source throws, so it is reported and skipped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(off.getItemUri(3)), new IOException("not found"));
        ShadowMediaPlayer.MediaInfo drops = new ShadowMediaPlayer.MediaInfo(10000, 100);
        // The live stream errors 2000 ms into playback.
        drops.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(off.getItemUri(4)), drops);
        play(off, 2);
        // Track 2 plays for 10100 ms; track 3 fails at once; track 4 prepares in 100 ms and fails
        // 2000 ms later, inside the extra 2300 ms.
        idle(10100 + 2300);
        assertEquals(titles(2, 3, 4), extras(heard, "NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        List<Object> errors = extras(heard, "ERROR", "ERROR_MESSAGE");
        assertEquals(2, errors.size());
        // The errors come in order, and each names the failing track's title.
        assertTrue(((String) errors.get(0)).contains(titles[3]));
        assertTrue(((String) errors.get(1)).contains(titles[4]));
        assertTrue(service().isStopped());
    }

    @Test
    public void anUnknownSavedModeNameKeepsTheScreenFromOpening() {
        // The names are read with valueOf, which refuses a name the enum does not define.
        for (String key : new String[] { "REPEAT_MODE", "PLAYLIST_MODE" }) {
            for (Class<? extends Activity> screen : SCREENS) {
                Host.freshBroadcasts();
                // Reset inside the loop, because each attempt leaves a half-built screen and its
                // receivers behind.
                Host.install();
                Host.app().getSharedPreferences(PlaybackTest.P + "AudioActivity", 0).edit().clear()
                        .putString(key, "SOMETIMES").commit();
                try {
                    PlaybackTest.open(screen);
                    fail(screen.getSimpleName() + " opened with " + key + " SOMETIMES");
                } catch (IllegalArgumentException e) {
                    // Enum valueOf failures end in the enum's name, a dot and the rejected name.
                    assertTrue(e.getMessage(), e.getMessage().endsWith(".SOMETIMES"));
                }
                // The half-opened screen left work queued that fails the same way.
                for (boolean drained = false; !drained; ) {
                    try {
                        Host.idle();
                        drained = true;
                    } catch (IllegalArgumentException e) {
                        assertTrue(e.getMessage(), e.getMessage().endsWith(".SOMETIMES"));
                    }
                }
            }
        }
    }
}
