/*
 * Robolectric tests of the audio cache: AudioCacheService with its download, delete and autoplay
 * intents, AudioCacheMap's eviction and listeners, and the AudioCacheSaver and AudioCacheLoader
 * services that write and read its file. setUp starts from fresh broadcasts and a fresh Host,
 * clears the statically published map, and starts a local HTTP server on a free port serving a
 * fast, a gated and an HTML-page track. Every cache and downloader broadcast is collected in got.
 * Downloads run on their own thread, so tests wait with until(), which idles the main looper while
 * polling. A test that starts the gated download must release it, and tearDown does so for all.
 */
package com.mivorio.dev601399.app650281;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static com.mivorio.dev601399.app650281.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache: loading and merging its file, downloads, deletes and saving the map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes actions and X prefixes extras; CACHE is the file the screens' cache service uses.
     */
    static final String P = "com.mivorio.dev601399.app650281.", X = P + "extra.", CACHE = "audio_cache.dat";
    final Context app = Host.app();
    /**
     * 50000 bytes, all 7, so a written file can be compared byte for byte.
     */
    final byte[] audio = new byte[50000];
    /**
     * Counted down once to let slow.mp3 send its remainder; while the count is 1 the handler
     * holds.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final List<Intent> got = new ArrayList<>();
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.freshBroadcasts();
        Host.install();
        // Published maps are static and would outlive the test.
        AudioCacheService.putCache(CACHE, null);
        Arrays.fill(audio, (byte) 7);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // slow.mp3 sends its first 1000 bytes, then the rest once the test releases it.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared 50000-byte length is what the download notification's progress maximum
            // is compared with.
            ex.sendResponseHeaders(200, audio.length);
            ex.getResponseBody().write(audio, 0, 1000);
            ex.getResponseBody().flush();
            // The handler waits at most 10 seconds, so an unreleased download still ends.
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            ex.getResponseBody().write(audio, 1000, audio.length - 1000);
            ex.close();
        });
        server.createContext("/a.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, audio.length);
            ex.getResponseBody().write(audio);
            ex.close();
        });
        // Answers 200 with an HTML page, which the downloader must refuse: the test expects an
        // ERROR whose FILE extra names text/html.
        server.createContext("/page.mp3", ex -> {
            byte[] page = "<html><body>Sign in</body></html>".getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // The downloader's progress and every AudioCache broadcast land in got, in arrival order.
        for (String a : new String[]{"SAVED", "DOWNLOADING", "DELETED", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { got.add(intent); }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing here frees a slow.mp3 handler still waiting, so its thread does not linger
        // until the 10-second timeout.
        release.countDown();
        server.stop(0);
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /** The latest broadcast with this action. */
    Intent heard(String action) {
        // Searches from the end, so the latest match wins; null when none was heard.
        for (int i = got.size() - 1; i >= 0; i--)
            if (got.get(i).getAction().equals(P + action))
                return got.get(i);
        return null;
    }

    /** Waits, seconds at most, idling the main looper, while the downloader's thread works. */
    void until(String what, BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 50 ms looper time plus 25 ms real sleep: about 10 seconds of real
        // waiting while the looper clock moves 20 seconds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // One last check after the loop, so a condition met in the final round still passes.
        assertTrue("waited for " + what, done.getAsBoolean());
    }

    Intent await(String action) throws InterruptedException {
        until(action, () -> heard(action) != null);
        return heard(action);
    }

    /** A user opens the first screen: it binds the cache service, which takes up audio_cache.dat. */
    AudioCacheService open() {
        // The screen binding the service is what makes it load CACHE.
        LaunchTest.launch(Audio175435.class);
        return Host.service(AudioCacheService.class);
    }

    void startCacheService(String action, String uri) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri));
    }

    Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with that id is posted, which the tests use to check that it
        // was cancelled.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void bindingScreenLoadsTheCacheFileAndMergesAndDeletesItsOldOne() throws Exception {
        String a = url("/a.mp3"), b = url("/b.mp3");
        // a is in both files with different states; b is only in the old file.
        AudioCacheMap current = new AudioCacheMap(1024, null), old = new AudioCacheMap(1024, null);
        current.setPinned(a, true);
        current.setState(a, DOWNLOADED);
        old.setState(a, ERROR);
        old.setProgressState(b, 3000, CANCELLED);
        AudioCacheSaver.writeFile(app, CACHE, current);
        // Audio175435_cache.dat is the old file name that binding merges in and then deletes.
        AudioCacheSaver.writeFile(app, "Audio175435_cache.dat", old);

        AudioCacheService service = open();
        until("the old cache file deleted", () -> !app.getFileStreamPath("Audio175435_cache.dat").exists());
        // The entry of the current file wins over the old file's; the old file's other entries join.
        assertEquals(DOWNLOADED, service.getItem(a).state);
        assertTrue(service.getItem(a).pinned);
        assertEquals(CANCELLED, service.getItem(b).state);
        assertEquals(3000, service.getItem(b).progress);
        // The merged entry is also in the map published under CACHE, so the service and the static
        // lookup share one map.
        assertEquals(service.getItem(b).state, AudioCacheService.getCache(CACHE).getState(b));
    }

    @Test
    public void downloadIntentFetchesTheFileShowingProgressAndAutoplays() throws Exception {
        AudioCacheService service = open();
        String key = url("/slow.mp3");
        // The PendingIntent wraps this play intent for track 2, which the service starts once the
        // download completes.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(X + "TRACK_INDEX", 2);
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", key).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
        // A device's clock is far past the downloader's first progress interval.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.pump();
        // slow.mp3 has sent 1000 bytes and now waits, so everything below is checked mid-download.
        Intent progress = await("FileDownloader.broadcast.PROGRESS");
        File file = new File(service.getFilePath(key));
        assertEquals(file.getPath(), heard("AudioCache.broadcast.DOWNLOADING").getStringExtra(X + "TO_PATH"));
        assertEquals(DOWNLOADING, service.getItem(key).state);
        Notification shown = downloadNotification();
        assertEquals(file.getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(audio.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The notification's current progress equals the bytes reported in the progress broadcast.
        assertEquals(progress.getLongExtra(X + "PROGRESS_BYTES", -1), shown.extras.getInt(Notification.EXTRA_PROGRESS));

        // Releasing lets the server send the remaining 49000 bytes.
        release.countDown();
        await("AudioCache.broadcast.DOWNLOADED");
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // No .tmp file is left next to the finished track.
        assertFalse(new File(file.getPath() + ".tmp").exists());
        assertTrue(service.getItem(key).pinned);
        assertEquals(DOWNLOADED, service.getItem(key).state);
        assertNull(downloadNotification());
        // The next service started is the autoplay intent, with its track index intact.
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(play.getAction(), started.getAction());
        assertEquals(2, started.getIntExtra(X + "TRACK_INDEX", -1));

        // Asked again, the file is already there: nothing is fetched and no notification stays up.
        startCacheService("DOWNLOAD", key);
        Host.pump();
        assertEquals(file.getPath(), heard("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(downloadNotification());
    }

    @Test
    public void deleteIntentDeletesTheCachedFile() throws Exception {
        String key = url("/a.mp3");
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setPinned(key, true);
        map.setState(key, DOWNLOADED);
        AudioCacheSaver.writeFile(app, CACHE, map);
        AudioCacheService service = open();
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio);
        // The test itself wrote the file at the service's path, so the map sees the track as
        // cached.
        assertTrue(service.isCached(key));

        startCacheService("DELETE", key);
        Host.pump();
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        assertFalse(service.getItem(key).pinned);
        // The entry stays, reset to unpinned and READY.
        assertEquals(READY, service.getItem(key).state);
    }

    @Test
    public void cacheMapIsSavedWhenDownloadsEndAndWhenTheServiceStopsThenLoadedBack() throws Exception {
        AudioCacheService service = open();
        String key = url("/a.mp3");
        // True here for a track not yet cached.
        assertTrue(service.requestDownload(key));
        Host.pump();
        await("AudioCache.broadcast.DOWNLOADED");
        // The saver writes the map; a moment later, before its answer comes, the track is asked
        // for again (READY).
        Intent save = shadowOf(Host.app()).getNextStartedService();
        // The saver intent is taken from the started services and handled synchronously, so the
        // file is written at a known point.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        service.requestDownload(key);
        Host.pump();
        assertNotNull(heard("AudioCache.broadcast.SAVED"));
        // The file holds the state at save time, DOWNLOADED, not the READY set afterwards.
        assertEquals(DOWNLOADED, AudioCacheLoader.readFile(app, CACHE).getState(key));

        // The service ends, saving what changed meanwhile.
        service.onDestroy();
        Host.pump();

        // A new process: the screen binds a new service, which reads the file back.
        AudioCacheService.putCache(CACHE, null);
        Host.install();
        AudioCacheService next = open();
        assertNotSame(service, next);
        // The entry comes back as last saved: READY and pinned, with its file still on disk.
        assertEquals(READY, next.getItem(key).state);
        assertTrue(next.getItem(key).pinned);
        assertTrue(next.isCached(key));
    }

    @Test
    public void downloadEndingAfterItsServiceStoppedIsRecordedInItsCacheFile() throws Exception {
        AudioCacheService service = open();
        String key = url("/slow.mp3");
        service.requestDownload(key);
        Host.pump();
        await("AudioCache.broadcast.DOWNLOADING");
        // The service is destroyed while slow.mp3 is still held, so its download is still running.
        service.onDestroy();
        Host.pump();
        // The cache service is started anew by an intent; no screen has chosen its cache file.
        Host.install();
        // DELETE of an unrelated uri only brings a new service up.
        startCacheService("DELETE", url("/other.mp3"));
        Host.pump();
        release.countDown();
        // Host is pumped on every poll so that work posted by the finishing download is run.
        until("the download recorded", () -> { Host.pump(); return heard("AudioCache.broadcast.DOWNLOADED") != null; });
        AudioCacheMap saved = AudioCacheLoader.readFile(app, CACHE);
        assertEquals(DOWNLOADED, saved.getState(key));
        assertTrue(saved.isCached(key));
        // The result reached the file, but the new service's own map never tracked that key.
        assertFalse(Host.service(AudioCacheService.class).isTracked(key));
    }

    @Test
    public void downloadsThatDoNotFinishEndInErrorOrCancelledAndLeaveNoFile() throws Exception {
        AudioCacheService service = open();
        // Binding a ServerSocket to port 0 and closing it gives a local port nobody listens on, so
        // connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String page = url("/page.mp3"), unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/a.mp3";
        closed.close();
        String slow = url("/slow.mp3"), queued = url("/a.mp3");
        service.requestDownload(page);
        Host.pump();
        until("the page refused", () -> service.getItem(page).state == ERROR);
        // The ERROR broadcast's FILE extra mentions the content type that was refused.
        assertTrue(heard("AudioCache.broadcast.ERROR").getStringExtra(X + "FILE").contains("text/html"));
        service.requestDownload(unreachable);
        Host.pump();
        until("the unreachable server", () -> service.getItem(unreachable).state == ERROR);

        // Cancelled while fetching, and while waiting behind that download.
        service.requestDownload(slow);
        // queued waits behind slow, which the server holds after 1000 bytes.
        service.requestDownload(queued);
        Host.pump();
        until("the slow download", () -> service.getItem(slow).state == DOWNLOADING);
        service.cancelDownload(slow);
        service.cancelDownload(queued);
        Host.pump();
        // Releasing lets slow's handler finish after both cancels.
        release.countDown();
        until("both cancelled", () -> service.getItem(slow).state == CANCELLED && service.getItem(queued).state == CANCELLED);
        // No failed or cancelled download leaves a file or a .tmp behind.
        for (String key : new String[]{page, unreachable, slow, queued}) {
            assertFalse(key, new File(service.getFilePath(key)).exists());
            assertFalse(key, new File(service.getFilePath(key) + ".tmp").exists());
        }
        assertNull(downloadNotification());
    }

    @Test
    public void cacheMapReportsStateChangesAndDropsItsEldestUnpinnedEntryWithItsFile() throws Exception {
        List<String> heard = new ArrayList<>();
        // Capacity 2; the remove listener records the key and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> heard.add("removed " + key + " " + deleted));
        map.cacheListener = (key, state) -> heard.add(key + " " + state);
        // Pinning alone reports nothing: the first event heard is a's DOWNLOADED.
        map.setPinned("a", true);
        map.setState("a", DOWNLOADED);
        map.setState("b", DOWNLOADED);
        File b = new File(map.getFilePath("b"));
        b.getParentFile().mkdirs();
        assertTrue(b.createNewFile());
        assertTrue(map.isCached("b"));
        // A third key exceeds capacity 2; a is pinned, so b, the eldest unpinned entry, is removed
        // and its file deleted.
        map.setState("c", QUEUED);
        assertEquals(Arrays.asList("a DOWNLOADED", "b DOWNLOADED", "c QUEUED", "removed b true"), heard);
        assertFalse(b.exists());
        assertTrue(map.isTracked("a") && map.isTracked("c") && !map.isTracked("b"));
    }

    @Test
    public void saverAndLoaderRoundTripTheMapAndForgetDownloadsInFlight() throws Exception {
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setPinned("k1", true);
        // k1 is pinned with progress 1234 and PAUSED; k2 is mid-download.
        map.setProgressState("k1", 1234, PAUSED);
        map.setState("k2", DOWNLOADING);
        AudioCacheService.putCache("x.dat", map);
        // The saver finds the map to write by its file name among the published maps.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "x.dat"));
        Host.pump();
        // Unpublishing makes the loader's map a new object, which assertNotSame checks.
        AudioCacheService.putCache("x.dat", null);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "x.dat"));
        Host.pump();
        AudioCacheMap back = AudioCacheService.getCache("x.dat");
        assertNotSame(map, back);
        CacheItem k1 = back.getItem("k1");
        assertTrue(k1.pinned);
        assertEquals(1234, k1.progress);
        assertEquals(PAUSED, k1.state);
        assertEquals(map.getFilePath("k1"), back.getFilePath("k1"));
        // A download in flight is not restored as DOWNLOADING: k2 comes back as NONE, yet still
        // tracked.
        assertEquals(NONE, back.getState("k2"));
        assertTrue(back.isTracked("k2"));
    }
}
