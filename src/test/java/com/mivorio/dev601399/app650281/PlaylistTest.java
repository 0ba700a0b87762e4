/*
 * Checks the Playlist rules the managers rely on: index movement under repeat and shuffle,
 * identity and track lookup, the JSON round trip through FileHandler, and Expander resolving m3u
 * entries. A local HttpServer on a free port serves one complete list and one list that answers
 * only when the test allows, and two latches let a test cancel an expansion while its fetch is
 * still waiting.
 */
package com.mivorio.dev601399.app650281;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist rules the playlist jobs rest on, the JSON file round trip and M3U expansion over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private HttpServer server;
    private String base;
    /**
     * fetching opens when the slow list is requested; answer holds that request's reply until the
     * test or tearDown releases it.
     */
    private final CountDownLatch fetching = new CountDownLatch(1);
    private final CountDownLatch answer = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base then carries into every URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/list.m3u", exchange -> {
            // Three entries: a relative path resolved against base, a live URL with duration -1,
            // and an untitled entry with CRLF line ends whose title comes from its file name.
            byte[] body = ("#EXTM3U\n#EXTINF:5,Song\nsongs/song.mp3\n#EXTINF:-1,Radio\n" + base + "/live\n"
                    + "#EXTINF:7,\r\nhttp://example.org/untitled.mp3\r\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/slow.m3u", exchange -> {
            fetching.countDown();
            try {
                // Waits at most 5 s, so a test that never releases the latch still gets a reply.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "#EXTINF:5,Late\nlate.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases a slow handler that may still wait before the server is stopped.
        answer.countDown();
        server.stop(0);
    }

    // The 175435 arrays: three assets, a remote file and a live stream.
    private static Playlist fiveTracks(Playlist.PlaylistOrder order) {
        // Five tracks from the 175435 arrays: three assets, a remote file and a live stream, as
        // the list in PlaylistManagerTest's job 4 test shows.
        Playlist.Builder builder = new Playlist.Builder(Host.app()).addTracks(Host.app(), R.array.Audio175435_track_files,
                R.array.Audio175435_track_titles, R.array.Audio175435_track_descriptions, R.array.Audio175435_track_types);
        builder.id = "Audio175435/playlist_0";
        builder.order = order;
        return builder.build();
    }

    private static Playlist.Expander expander(String... filesAndTypes) {
        // Arguments come in pairs of file and type: ("chime.ogg", "asset") gives n = 1 with title
        // "Title 0" and description "Entry 0".
        int n = filesAndTypes.length / 2;
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = filesAndTypes[2 * i];
            types[i] = filesAndTypes[2 * i + 1];
            titles[i] = "Title " + i;
            descriptions[i] = "Entry " + i;
        }
        // expand only takes the arrays; the fetching happens when the caller calls build.
        return new Playlist.Expander("Test/playlist", "Test").expand(files, titles, descriptions, types);
    }

    @Test
    public void currentIndexMovesWithNextAndPreviousAndTheRepeatMode() {
        Playlist playlist = fiveTracks(Playlist.PlaylistOrder.SEQUENTIAL);
        // From 1, two previous steps go to 0 and then wrap to the last index, 4.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.TrackAdvance.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        assertEquals(4, playlist.getCurrentIndex());
        // At the end of the last track: OFF stops, ALL_TRACKS wraps, ONE_TRACK repeats.
        assertEquals(-1, playlist.getNextIndex(false));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.getNextIndex(false));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(4, playlist.getNextIndex(false));
        // The user's next wraps whatever the repeat mode says.
        playlist.next(Playlist.TrackAdvance.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // 5 is out of range for five tracks, so the index becomes -1 and there is no current item
        // or next.
        playlist.setCurrentIndex(5);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertEquals(-1, playlist.getNextIndex(false));
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndPlaysEveryTrackOnce() {
        Playlist playlist = fiveTracks(Playlist.PlaylistOrder.SEQUENTIAL);
        // Shuffling from index 3 puts track 3 first in the play order, so four more steps visit
        // the other four tracks.
        playlist.setCurrentIndex(3);
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>(Arrays.asList(3));
        for (int i = 0; i < 4; i++) {
            playlist.next(Playlist.TrackAdvance.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, played.size());
        // At the end of the play order with repeat off there is no next; a manual next then wraps
        // to the first, 3.
        assertEquals(-1, playlist.getNextIndex(false));
        playlist.next(Playlist.TrackAdvance.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
        // A playlist built shuffled starts with the first track of its play order.
        Playlist shuffled = fiveTracks(Playlist.PlaylistOrder.SHUFFLE);
        int first = shuffled.getCurrentIndex();
        shuffled.previous();
        shuffled.next(Playlist.TrackAdvance.MANUAL);
        assertEquals(first, shuffled.getCurrentIndex());
    }

    @Test
    public void samePlaylistIsTheSameIdAndIndexOfFindsTracks() {
        Playlist a = fiveTracks(Playlist.PlaylistOrder.SEQUENTIAL);
        Playlist b = fiveTracks(Playlist.PlaylistOrder.SHUFFLE);
        // Only the id counts: a shuffled build of the same arrays is the same playlist.
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(null));
        b.id = "Audio368855/playlist_2";
        assertFalse(a.isSamePlaylist(b));
        // Two null ids never match.
        a.id = b.id = null;
        assertFalse(a.isSamePlaylist(b));

        assertEquals(3, a.indexOf(b.getItem(3)));
        assertEquals(4, a.indexOf("http://stream.mivorio-audio.net:8000/live"));
        assertEquals(-1, a.indexOf("track9.ogg"));
        assertEquals(-1, a.indexOf(AudioItem.empty()));
        AudioItem retitled = new AudioItem(a.getItemUri(0), "Other", null, AudioItem.TrackType.ASSET);
        // The same URI under another title is not found, so a match by item needs more than the
        // URI.
        assertEquals(-1, a.indexOf(retitled));
    }

    @Test
    public void aSavedPlaylistLoadsWithEveryField() throws Exception {
        Playlist saved = fiveTracks(Playlist.PlaylistOrder.SHUFFLE);
        saved.ownerClassName = Audio175435.class.getName();
        saved.name = "Name";
        saved.title = "Title";
        saved.description = "Description";
        saved.author = "Author";
        saved.artworkUrl = "http://example.org/art.png";
        saved.artist = "Artist";
        saved.image = "image.png";
        saved.album = "Album";
        saved.genre = "Genre";
        saved.folder = "";
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.state = AudioService.PlaybackState.Paused;
        saved.setCurrentIndex(2);
        saved.getItem(2).artist = "Item artist";
        saved.getItem(2).album = "Item album";
        saved.getItem(2).year = "1999";
        // The writer is built from a playlist; the reader starts empty and gets its playlist from
        // the file.
        Playlist.FileHandler writer = new Playlist.FileHandler(saved);
        writer.save(Host.app(), "round.json");

        Playlist.FileHandler reader = new Playlist.FileHandler();
        reader.load(Host.app(), "round.json");
        Playlist loaded = reader.getPlaylist(Host.app());
        // The creation time written to the file is read back unchanged.
        assertEquals(writer.creationTime, reader.creationTime);
        assertEquals(fields(saved), fields(loaded));
        // Equal fields do not cover the shuffle order, so it is checked on its own.
        assertTrue(loaded.hasSameShuffleOrder(saved));
    }

    private static List<Object> fields(Playlist p) {
        // Playlist fields and then each track's fields in a fixed order, so a single list equality
        // compares everything.
        List<Object> fields = new ArrayList<Object>(Arrays.asList(p.id, p.ownerClassName, p.name, p.title,
                p.description, p.author, p.artworkUrl, p.artist, p.image, p.album, p.genre, p.folder, p.repeatMode,
                p.order, p.trigger, p.state, p.getCurrentIndex(), p.size()));
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            fields.addAll(Arrays.asList(item.uri, item.type, item.title, item.artist, item.album, item.year,
                    item.description));
        }
        return fields;
    }

    @Test
    public void expansionResolvesM3uEntriesFetchedOverHttp() {
        // The server has no /none.m3u context and answers it with an error, so that entry adds
        // nothing: 1 asset + 3 entries of list.m3u = 4 tracks.
        Playlist playlist = expander("chime.ogg", "asset", base + "/list.m3u", "m3u", base + "/none.m3u", "m3u").build();
        assertEquals(4, playlist.size());
        assertEquals(Arrays.asList("Title 0", "Song", "Radio", "untitled.mp3"),
                Arrays.asList(playlist.getItem(0).title, playlist.getItem(1).title, playlist.getItem(2).title,
                        playlist.getItem(3).title));
        assertEquals(base + "/songs/song.mp3", playlist.getItemUri(1));
        assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(1).type);
        assertEquals(AudioItem.TrackType.LIVE, playlist.getItem(2).type);
        // Tracks from an m3u take the description of the entry row they came from, row 1 here.
        assertEquals("Entry 1", playlist.getItem(2).description);
        assertEquals("Test/playlist", playlist.id);
        // Nothing to expand: the only entry cannot be read.
        assertNull(expander(base + "/none.m3u", "m3u").build());
    }

    @Test
    public void anExpansionCancelledWhileFetchingGivesNoPlaylist() throws Exception {
        final Playlist.Expander expander = expander("chime.ogg", "asset", base + "/slow.m3u", "m3u");
        // Seeded with a playlist, so a null afterwards proves build itself returned null.
        final Playlist[] result = { fiveTracks(Playlist.PlaylistOrder.SEQUENTIAL) };
        Thread worker = new Thread(() -> result[0] = expander.build());
        worker.start();
        // Cancel only after the server has the request, so the cancellation hits the fetch in
        // progress.
        assertTrue(fetching.await(5, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        // Lets the held reply go so the fetch ends and the worker can finish.
        answer.countDown();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertNull(result[0]);
        assertTrue(expander.isCancelled());
    }
}
