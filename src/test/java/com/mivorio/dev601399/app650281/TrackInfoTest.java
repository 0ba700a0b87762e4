/*
 * Drives the Track info and Share entries of a playlist row's context menu on the two screens,
 * Audio175435 and Audio368855, and checks what each one shows. A test opens a screen and may point
 * a row's AudioItem at a local HttpServer or give an asset fixed tags through
 * ShadowMediaMetadataRetriever. choose then long-presses the row and clicks the entry. info waits
 * for the support AlertDialog, reads its six sections and closes it. Each test starts at most one
 * server, kept in a field so that tearDown can stop it. Managed dialog calls go through
 * ManagedDialogs, which is why recreation can restore a shown dialog.
 */
package com.mivorio.dev601399.app650281;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** "Track info" and "Share" from a row's context menu, on both screens. */
@RunWith(RobolectricTestRunner.class)
// The extra package (none such exists) gives this class a sandbox of its own, so that its activity
// shadow is never mixed with the stock one other test classes have already given the screens.
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "trackinfotest.sandbox")
public class TrackInfoTest {
    /**
     * Robolectric's ShadowActivity keeps managed dialogs in a map of its own: removeDialog does not
     * dismiss, onPrepareDialog runs only once and nothing is saved with the state. This hands the
     * three calls back to Android's own Activity code, which the screens are written for.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) { return reflector(Real.class, realActivity).showDialog(id, args); }

        @Override
        @Implementation
        protected void removeDialog(int id) { reflector(Real.class, realActivity).removeDialog(id); }

        @Override
        @Implementation
        protected void dismissDialog(int id) { reflector(Real.class, realActivity).dismissDialog(id); }

        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void removeDialog(int id);

            @Direct void dismissDialog(int id);
        }
    }

    /**
     * Expected multi-line texts are joined with the platform line separator, so the screens must
     * build their texts with the same separator for the assertions to match.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * The tests read these fields as 12 current listeners, 40 peak, 100 max, 30 unique listeners
     * and 128 kbps, followed by the title. The title is the last field and still holds its comma
     * in the expected texts.
     */
    private static final String PAGE_7 = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>12,1,40,100,30,128,Song, with comma</body></html>";
    /**
     * serve stores the server it starts here, and tearDown stops it; it stays null in tests that
     * start none.
     */
    private HttpServer server;

    @Before
    public void setUp() { Host.install(); }

    @After
    public void tearDown() { if (server != null) server.stop(0); }

    /**
     * setup takes the activity through create, start and resume. Host.pump then runs before the
     * test reads the screen.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), cls);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        Host.pump();
        return controller;
    }

    /**
     * Tests change this AudioItem's fields in place, so the next lookup from that row uses the
     * changed uri, description or tags.
     */
    private static AudioItem item(Activity activity, int row) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Long-presses the row and picks the context menu entry, as the user does. */
    private static void choose(Activity activity, int row, int entry) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is measured at exactly 1080 by 1920 and laid out, so that the layout manager
        // holds a view for the row. findViewByPosition gives null for a row that is not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getLayoutManager().findViewByPosition(row).performLongClick();
        Host.idle();
        // The context menu is a framework android.app.AlertDialog. Track info comes up as the
        // support AlertDialog, and waitForInfoDialog looks for that type.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries are matched by their shown text against the string resource; when none matches,
        // the test fails.
        for (int i = 0; i < menu.getCount(); i++)
            if (menu.getItemAtPosition(i).toString().equals(activity.getString(entry))) {
                shadowOf(menu).performItemClick(i);
                Host.idle();
                return;
            }
        fail("no menu entry " + activity.getString(entry));
    }

    private static Dialog waitForInfoDialog() throws InterruptedException {
        // Polls for up to ten seconds, running Host.idle and sleeping 10 ms between looks. The
        // latest dialog is skipped while it is of another type or not showing, such as the context
        // menu or a progress dialog.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Host.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing())
                return dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog; latest " + ShadowDialog.getLatestDialog());
    }

    /** The texts of the shown sections (title, artist, album, year, stream, description); null for a hidden one. */
    private static List<String> sections(Dialog dialog) {
        // Each row holds heading, line and text ids. The title has no heading or line, so its
        // zeros are never read, because the check starts at i = 1.
        int[][] ids = {{0, 0, R.id.title_text}, {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text}, {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView text = dialog.findViewById(ids[i][2]);
            if (i > 0) {
                // A section is hidden with its heading and line.
                assertEquals(text.getVisibility(), dialog.findViewById(ids[i][0]).getVisibility());
                assertEquals(text.getVisibility(), dialog.findViewById(ids[i][1]).getVisibility());
            }
            // Both GONE and INVISIBLE count as hidden and give null.
            texts[i] = text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
        }
        return Arrays.asList(texts);
    }

    private static List<String> info(Activity activity, int row) throws InterruptedException {
        // One full round: pick the entry, wait for the dialog, read it, then press the positive
        // button and idle. This lets the dialog close, so the next info call in the same test
        // finds a new dialog rather than this one.
        choose(activity, row, R.string.audio_context_menu_track_info);
        Dialog dialog = waitForInfoDialog();
        List<String> shown = sections(dialog);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        return shown;
    }

    private static List<String> expect(String... sections) { return Arrays.asList(sections); }

    /**
     * headers must come in name, value pairs. The body's length is sent as the content length
     * before the body is written.
     */
    private String serve(String path, int code, byte[] body, String... headers) throws IOException {
        return serve(path, exchange -> {
            for (int i = 0; i < headers.length; i += 2)
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String serve(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the base URL. The base
        // has no path, so callers append one. A context matches every path that starts with its
        // path.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A live stream's page that answers only once the test releases it. */
    private String serveLive(CountDownLatch release) throws IOException {
        // Tests point the item at base + "/live", yet only /7.html is answered. The live lookups
        // therefore fetch /7.html from the stream's host.
        return serve("/7.html", exchange -> {
            try {
                // Waits at most five seconds. The page is sent either way, so a test that never
                // counts down still ends.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so that the server thread still sees it.
                Thread.currentThread().interrupt();
            }
            byte[] body = PAGE_7.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** An ID3v2.3 tag of ISO-8859-1 text frames (id, text pairs), then some audio bytes. */
    private static byte[] id3(String... frames) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            // A COMM frame's text begins with a three-letter language and an empty description
            // ended by 0, then the comment.
            byte[] text = ((frames[i].equals("COMM") ? "eng\0" : "") + frames[i + 1]).getBytes("ISO-8859-1");
            body.write(frames[i].getBytes("ISO-8859-1"));
            // Four bytes of frame size (text plus the encoding byte), then two zero flag bytes,
            // because allocate(6) leaves the last two bytes at 0. The 0 written next is the
            // ISO-8859-1 encoding byte.
            body.write(ByteBuffer.allocate(6).putInt(text.length + 1).array());
            body.write(0);
            body.write(text);
        }
        // The tag size counts the frames only, not the 10-byte header.
        int n = body.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // "ID3", version 3.0, no flags, then the size as four 7-bit bytes. For example, n = 300
        // gives 0, 0, 2, 44, since 300 = 2 × 128 + 44.
        tag.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
        body.writeTo(tag);
        // The tag ends at the size given in the header, and these 256 zero bytes follow it.
        tag.write(new byte[256]);
        return tag.toByteArray();
    }

    /** Gives the retriever these tags for an asset file (keyed by its place in the package). */
    private static void tags(String asset, String title, String artist, String album, String year) throws IOException {
        // The transform makes a DataSource key from a descriptor and an offset. Using only the
        // offset lets the key match later, when the screen opens the same asset through its own
        // descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = Host.app().getAssets().openFd("audio/" + asset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only the key is kept, so the descriptor can be closed once the key is made.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        // 96000 bit/s shows as "Bitrate: 96 kbps" on Audio368855.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
    }

    @Test
    public void assetTrackShowsItsTagsAsEachScreenShowsThem() throws Exception {
        tags("track1.ogg", "Tag Title", "Tag Artist", "Tag Album", "2001");
        tags("chime.ogg", "Tag Title", "Tag Artist", "Tag Album", "2001");
        assertEquals(expect("Tag Title", "Tag Artist", "Tag Album", "2001", null, null),
                info(open(Audio175435.class).get(), 0));
        // This screen shows the file's title after the item's, the file's figures, and the item's description.
        List<String> chime = expect("Chime" + NL + NL + "Tag Title", null, null, null, "Stream is online" + NL
                + "0 / 0 listeners" + NL + "Peak listeners: 0" + NL + "Max listeners: 0" + NL + "Bitrate: 96 kbps", "A short chime");
        assertEquals(chime, info(open(Audio368855.class).get(), 0));

        // Turned while the lookup waits behind a cancelled one, the rebuilt screen shows the same.
        CountDownLatch release = new CountDownLatch(1);
        String base = serveLive(release);
        ActivityController<Audio368855> turned = open(Audio368855.class);
        item(turned.get(), 3).uri = base + "/live";
        choose(turned.get(), 3, R.string.audio_context_menu_track_info);
        // Row 3's page is held by the latch, so cancelling its progress dialog leaves its fetch
        // waiting. Row 0's lookup is then chosen while that fetch is still out.
        ShadowDialog.getLatestDialog().cancel();
        choose(turned.get(), 0, R.string.audio_context_menu_track_info);
        // The activity is rebuilt while the held lookup is still out. The page is released only
        // afterwards, and the rebuilt screen must still come to show row 0's dialog.
        turned.recreate();
        release.countDown();
        Host.pump();
        assertEquals(chime, sections(waitForInfoDialog()));
    }

    @Test
    public void assetThatCannotBeOpenedTakesEachScreensFallback() throws Exception {
        Audio175435 first = open(Audio175435.class).get();
        item(first, 0).uri = "missing.ogg";
        assertEquals(expect("Low Tone", null, null, null, null, "A two-second 330 Hz tone"), info(first, 0));

        Audio368855 second = open(Audio368855.class).get();
        item(second, 0).uri = "missing.ogg";
        // Audio368855 opens no info dialog here, so choose is used instead of info, which would
        // wait ten seconds and then fail.
        choose(second, 0, R.string.audio_context_menu_track_info);
        Host.idle();
        assertEquals("File error", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(second.pendingItem);
    }

    @Test
    public void remoteFileShowsWhatTheServerAnswersForItsUrl() throws Exception {
        // Any path under /a.mp3 gets the ID3 tag, and an icy-br header of 128 that Audio368855
        // shows as its bitrate.
        String base = serve("/a.mp3", 200, id3("TIT2", "Tag Title", "TPE1", "Tag Artist", "TALB", "Tag Album",
                "TYER", "1999", "COMM", "Tag comment"), "icy-br", "128");
        Audio175435 first = open(Audio175435.class).get();
        item(first, 3).uri = base + "/a.mp3";
        assertEquals(expect("Tag Title" + NL + NL + "Tag comment", "Tag Artist", "Tag Album", "1999", null, "Tag comment"),
                info(first, 3));

        Audio368855 second = open(Audio368855.class).get();
        item(second, 2).uri = base + "/a.mp3";
        // Audio368855 puts the tag title under the item's own title and keeps the item's
        // description, so the tag's comment is not shown.
        assertEquals(expect("Chord Download" + NL + NL + "Tag Title", null, null, null, "Stream is online" + NL
                        + "0 / 0 listeners" + NL + "Peak listeners: 0" + NL + "Max listeners: 0" + NL + "Bitrate: 128 kbps",
                "A chord from the web"), info(second, 2));
    }

    @Test
    public void liveStreamShowsTheServerStatistics() throws Exception {
        String base = serve("/7.html", 200, PAGE_7.getBytes("UTF-8"), "Content-Type", "text/html");
        Audio175435 first = open(Audio175435.class).get();
        // The live stream is row 4 on Audio175435 but row 3 on Audio368855, because the two
        // screens order their rows differently.
        item(first, 4).uri = base + "/live";
        String stats = NL + "Peak listeners: 40" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps";
        // 175435 shows the current listeners of the maximum, 368855 of the unique listeners.
        assertEquals(expect("Mivorio Live" + NL + NL + "Song, with comma", null, null, null,
                "Stream is online" + NL + "12 / 100 listeners" + stats, "A live internet radio stream"), info(first, 4));

        Audio368855 second = open(Audio368855.class).get();
        item(second, 3).uri = base + "/live";
        assertEquals(expect("Mivorio Live" + NL + NL + "Song, with comma", null, null, null,
                "Stream is online" + NL + "12 / 30 listeners" + stats, "A live internet radio stream"), info(second, 3));
    }

    @Test
    public void anErrorPageOrNoAnswerGivesTheItemsOwnTitleAndDescription() throws Exception {
        // A context of "/" matches every path, so base + "/track" gets the 404 page.
        String errorPage = serve("/", 404, "<html><body>Not found</body></html>".getBytes("UTF-8"));
        // Binding to a free port and closing the socket at once leaves a port with no listener, so
        // a connection there is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String noAnswer = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        Activity[] screens = {open(Audio175435.class).get(), open(Audio368855.class).get()};
        int[][] rows = {{4, 3}, {3, 2}}; // [screen] = {live, remote}
        for (String base : new String[]{errorPage, noAnswer})
            for (int s = 0; s < 2; s++)
                for (int row : rows[s]) {
                    AudioItem item = item(screens[s], row);
                    item.uri = base + "/track";
                    assertEquals(base + " " + item.title, expect(item.title, null, null, null, null, item.description),
                            info(screens[s], row));
                }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        String base = serveLive(release);
        Audio175435 first = open(Audio175435.class).get();
        Audio368855 second = open(Audio368855.class).get();
        item(first, 4).uri = base + "/live";
        item(second, 3).uri = base + "/live";

        choose(first, 4, R.string.audio_context_menu_track_info);
        // The two screens keep their lookup in differently named fields, metadataTask and
        // infoTask, and both are read right after the menu choice.
        AsyncTask<?, ?, ?> firstTask = first.metadataTask;
        Dialog firstProgress = ShadowDialog.getLatestDialog();
        choose(second, 3, R.string.audio_context_menu_track_info);
        AsyncTask<?, ?, ?> secondTask = second.infoTask;
        Dialog secondProgress = ShadowDialog.getLatestDialog();
        assertTrue(firstProgress.isShowing() && secondProgress.isShowing());
        firstProgress.cancel();
        secondProgress.cancel();
        // The page is released only after both cancels, so each task is cancelled while its fetch
        // still waits on the server.
        release.countDown();
        long end = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for both tasks to finish. Host.idle runs on each pass, so that
        // their end on the main thread can happen.
        while (System.currentTimeMillis() < end && (firstTask.getStatus() != AsyncTask.Status.FINISHED
                || secondTask.getStatus() != AsyncTask.Status.FINISHED)) {
            Thread.sleep(10);
            Host.idle();
        }
        Host.idle();
        assertTrue(firstTask.isCancelled() && secondTask.isCancelled());
        assertFalse(firstProgress.isShowing() || secondProgress.isShowing());
        assertNull(first.pendingItem);
        assertNull(second.pendingItem);
        // ShadowDialog lists every dialog shown in the test. A support AlertDialog among them
        // would mean an info dialog appeared for a cancelled lookup.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof AlertDialog);
    }

    @Test
    public void theDialogsFieldsAndScrollPositionSurviveRecreation() throws Exception {
        // 80 lines make the description taller than the scroll view, so it can scroll to 120.
        StringBuilder longText = new StringBuilder("Line 0");
        for (int i = 1; i < 80; i++)
            longText.append(NL).append("Line ").append(i);
        for (Class<? extends Activity> cls : Arrays.asList(Audio175435.class, Audio368855.class)) {
            ActivityController<? extends Activity> controller = open(cls);
            AudioItem item = item(controller.get(), 1);
            item.description = longText.toString();
            choose(controller.get(), 1, R.string.audio_context_menu_track_info);
            Dialog dialog = waitForInfoDialog();
            List<String> shown = sections(dialog);
            assertEquals(expect(item.title, null, null, null, null, longText.toString()), shown);
            dialog.findViewById(R.id.scrollview).scrollTo(0, 120);
            // The offset is checked before recreation, so that a mismatch afterwards points to the
            // restore and not to a view too short to scroll.
            assertEquals(120, dialog.findViewById(R.id.scrollview).getScrollY());

            // A new activity is built from the saved state. Through ManagedDialogs, the dialog
            // must come back as a different, showing dialog with the same texts and scroll offset.
            controller.recreate();
            Host.pump();
            Dialog restored = ShadowDialog.getLatestDialog();
            assertTrue(restored != dialog && restored.isShowing());
            assertEquals(shown, sections(restored));
            assertEquals(120, restored.findViewById(R.id.scrollview).getScrollY());
        }
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        Audio175435 first = open(Audio175435.class).get();
        Audio368855 second = open(Audio368855.class).get();
        for (AudioItem item : new AudioItem[]{item(first, 3), item(second, 2)}) {
            item.artist = "Artist";
            item.album = "Album";
            item.year = "1999";
        }
        // Each screen keeps its own order: 175435 artist, album, year; 368855 album, artist, year.
        Object[][] cases = {{first, 3, "Listening to Sample Download (Artist, Album, 1999) http://media.mivorio-audio.net/audio/sample.mp3"},
                {first, 0, "Listening to Low Tone"},
                {second, 2, "Listening to Chord Download (Album, Artist, 1999) http://media.mivorio-audio.net/audio/chord.mp3"},
                {second, 1, "Listening to Bell"}};
        for (Object[] c : cases) {
            choose((Activity) c[0], (Integer) c[1], R.string.audio_context_menu_share);
            // getNextStartedActivity takes the intent off the application's queue, so each case
            // reads only the intent its own Share started.
            Intent sent = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("text/plain", sent.getType());
            assertEquals(c[2], sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
