/*
 * Track info lookups run as AsyncTasks on this base, which gives subclasses two readers: a
 * Shoutcast server's statistics page and an ID3v2 tag at the start of an audio stream.
 * readServerStats derives the server's /7.html address from the stream uri, fetches it through
 * fetch and open, and splits its body into a StreamStats. readId3 reads the tag header, then walks
 * the frames and keeps five text values in a TrackInfo. Every failure on the server path ends in
 * StreamStats.empty(), while readId3 lets read errors reach its caller. The helpers are static and
 * share no state; only the callback belongs to a task.
 */
package com.mivorio.dev601399.app650281;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Base of the track info lookups: P is what execute() takes (a uri or an AssetFileDescriptor).
 * Results are delivered in onPostExecute; a cancelled task delivers none and calls
 * Callback.onActivityTaskCancelled when it has a callback. Also holds the HTTP and tag reading
 * the subclasses share.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Of these two methods, only onActivityTaskCancelled is called here, from onCancelled.
     */
    public interface Callback {
        void onActivityTaskCompleted(StreamStats stats);

        void onActivityTaskCancelled();
    }

    /**
     * Used for both connecting and reading, so a silent server fails each phase after 10 seconds
     * instead of holding the task.
     */
    private static final int TIMEOUT_MS = 10000;
    // A stats page is small; a server that sends its stream instead is cut off here.
    private static final int MAX_PAGE = 64 * 1024;
    // Only the start of a large tag (cover art) is read; text frames come first in practice.
    private static final int MAX_TAG = 1024 * 1024;

    /**
     * May be null; onCancelled then reports nothing.
     */
    final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * AsyncTask calls this on the main thread instead of onPostExecute once cancel() has taken
     * effect, so a cancelled lookup ends here.
     */
    @Override
    protected void onCancelled() {
        if (callback != null)
            callback.onActivityTaskCancelled();
    }

    /**
     * Opens a GET request; throws IOException when the server cannot be reached or answers with a
     * status outside 2xx. The caller disconnects.
     */
    protected static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        // Shoutcast servers send their HTML pages to browsers and the audio stream to players.
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        // getResponseCode sends the request and blocks for the status line; an unreachable host
        // throws from here as IOException.
        int code = conn.getResponseCode();
        // Anything outside 200..299, e.g. 404, is disconnected before throwing, so the caller only
        // ever owns a connection that succeeded.
        if (code < 200 || code > 299) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return conn;
    }

    // The body of url as UTF-8 text, at most MAX_PAGE bytes of it.
    protected static String fetch(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The size is checked before each read, so the last 4096-byte chunk is kept whole; a
            // body that never ends, such as an audio stream, stops growing once the limit is
            // passed.
            while (out.size() < MAX_PAGE && (n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Statistics of the Shoutcast (v1) server behind a stream uri, read from its /7.html page:
     * "<html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE</body></html>". StreamStats.empty() when the server does not answer, answers
     * with an error status or with a page of another form.
     */
    static StreamStats readServerStats(String streamUri) {
        try {
            URL stream = new URL(streamUri);
            String page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString());
            // The tags are searched in a lower-cased copy so that <BODY> also matches; the indexes
            // are then applied to the original page so the title keeps its case.
            String lower = page.toLowerCase(Locale.US);
            int start = lower.indexOf("<body>");
            int end = lower.indexOf("</body>");
            // No body, or </body> before <body>, counts as a page of another form.
            if (start < 0 || end < start)
                return StreamStats.empty();
            // The song title is last and may itself contain commas.
            String[] fields = page.substring(start + 6, end).split(",", 7);
            // With limit 7 the body "2,1,5,100,3,128,A, B" gives fields[6] = "A, B"; fewer than
            // seven fields means another page form.
            if (fields.length < 7)
                return StreamStats.empty();
            // The constructor takes the values in another order than the page: STREAMSTATUS (index
            // 1) first, then CURRENTLISTENERS (0), UNIQUELISTENERS (4), PEAKLISTENERS (2),
            // MAXLISTENERS (3), BITRATE (5) and the trimmed title.
            return new StreamStats(num(fields[1]), num(fields[0]), num(fields[4]), num(fields[2]), num(fields[3]), num(fields[5]), fields[6].trim());
        } catch (IOException e) {
            return StreamStats.empty();
        } catch (NumberFormatException e) {
            return StreamStats.empty();
        }
    }

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    /**
     * Reads an ID3v2 tag (versions 2.2 to 2.4) from the start of in: title, artist, album, year and
     * the comment as description. TrackInfo.empty() when there is no tag or it holds none of these.
     */
    static TrackInfo readId3(InputStream in) throws IOException {
        // readFully throws EOFException when the stream ends before the 10-byte header or before
        // the declared tag size, so a short file fails instead of giving partial info.
        DataInputStream data = new DataInputStream(in);
        byte[] head = new byte[10];
        data.readFully(head);
        if (head[0] != 'I' || head[1] != 'D' || head[2] != '3')
            return TrackInfo.empty();
        // head[3] is the major version; 2, 3 or 4 select the frame layout below.
        int major = head[3];
        // The tag size is syncsafe and excludes the 10-byte header; bytes 00 00 02 01 give 2*128+1
        // = 257 bytes to read.
        byte[] tag = new byte[Math.min(syncsafe(head, 6), MAX_TAG)];
        data.readFully(tag);
        // Whole-tag unsynchronisation (2.2, 2.3): every 0xFF 0x00 was written for 0xFF.
        if ((head[5] & 0x80) != 0 && major < 4)
            tag = resync(tag);
        int pos = 0;
        // Flag 0x40 marks an extended header to skip: in 2.3 its size field does not count its own
        // four bytes, hence the 4 +, while in 2.4 the syncsafe size covers the whole extended
        // header.
        if ((head[5] & 0x40) != 0 && major >= 3 && tag.length >= 4)
            pos = major == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
        // 2.2 frames have 3-character ids and a 6-byte header (id plus a 3-byte size); 2.3 and 2.4
        // frames have 4-character ids and a 10-byte header (id, size, two flag bytes).
        int idLen = major == 2 ? 3 : 4;
        int headLen = major == 2 ? 6 : 10;
        String title = "", artist = "", album = "", year = "", comment = "";
        // The walk stops at a zero byte (the padding after the last frame), when fewer bytes than
        // a frame header remain, or when a bad extended header size left pos negative.
        while (pos >= 0 && pos <= tag.length - headLen && tag[pos] != 0) {
            String id = new String(tag, pos, idLen, "ISO-8859-1");
            int len = major == 2 ? (tag[pos + 3] & 0xff) << 16 | (tag[pos + 4] & 0xff) << 8 | (tag[pos + 5] & 0xff)
                    : major == 3 ? int32(tag, pos + 4) : syncsafe(tag, pos + 4);
            pos += headLen;
            // A frame that is empty or runs past the bytes read, e.g. one cut off by MAX_TAG, ends
            // the walk; values found so far are kept.
            if (len <= 0 || len > tag.length - pos)
                break;
            if (id.equals("TIT2") || id.equals("TT2"))
                title = text(tag, pos, len);
            else if (id.equals("TPE1") || id.equals("TP1"))
                artist = text(tag, pos, len);
            else if (id.equals("TALB") || id.equals("TAL"))
                album = text(tag, pos, len);
            else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
                year = text(tag, pos, len);
                // TDRC holds a date such as "2019-05-01".
                if (year.length() > 4)
                    year = year.substring(0, 4);
            } else if ((id.equals("COMM") || id.equals("COM")) && comment.length() == 0)
                comment = comment(tag, pos, len);
            pos += len;
        }
        // All five empty, e.g. a tag holding only cover art, is reported like a missing tag.
        if ((title + artist + album + year + comment).length() == 0)
            return TrackInfo.empty();
        return new TrackInfo(title, artist, album, year, comment);
    }

    /**
     * Each byte gives its low 7 bits, most significant first: 00 00 01 7F gives 128+127 = 255.
     */
    private static int syncsafe(byte[] b, int i) {
        return (b[i] & 0x7f) << 21 | (b[i + 1] & 0x7f) << 14 | (b[i + 2] & 0x7f) << 7 | (b[i + 3] & 0x7f);
    }

    /**
     * Plain big-endian 32-bit value; it is negative when the first byte's top bit is set.
     */
    private static int int32(byte[] b, int i) {
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }

    /**
     * Drops the 00 after each FF: FF 00 E0 becomes FF E0, and an FF at the very end stays as it
     * is.
     */
    private static byte[] resync(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
        for (int i = 0; i < b.length; i++) {
            out.write(b[i]);
            if ((b[i] & 0xff) == 0xff && i + 1 < b.length && b[i + 1] == 0)
                i++;
        }
        return out.toByteArray();
    }

    // A text frame: an encoding byte, then the text (up to the first terminator).
    private static String text(byte[] b, int pos, int len) {
        // len - 1 leaves out the encoding byte, so a frame of length 1 decodes to an empty string.
        return decode(b, pos + 1, len - 1, b[pos]);
    }

    // A comment frame: encoding, language (3 bytes), short description, terminator, text. Only a
    // comment with an empty description is the user's comment (others hold player data).
    private static String comment(byte[] b, int pos, int len) {
        int enc = b[pos];
        // start skips the encoding byte and the 3-byte language code.
        int start = pos + 4;
        int end = pos + len;
        boolean wide = enc == 1 || enc == 2;
        int i = start;
        // Finds the terminator after the description: two zero bytes, stepped two at a time, for
        // the UTF-16 encodings, and one zero byte otherwise.
        while (i < end && (wide ? i + 1 < end && (b[i] != 0 || b[i + 1] != 0) : b[i] != 0))
            i += wide ? 2 : 1;
        // No terminator, or a description that decodes to text, rejects the frame; a UTF-16
        // description that is only a byte order mark decodes to empty and is accepted.
        if (i >= end || i != start && decode(b, start, i - start, enc).length() > 0)
            return "";
        // Steps over the terminator to the comment text.
        i += wide ? 2 : 1;
        return end > i ? decode(b, i, end - i, enc) : "";
    }

    private static String decode(byte[] b, int pos, int len, int enc) {
        // Zero or negative lengths give an empty string without touching the array.
        if (len <= 0)
            return "";
        // Encoding bytes other than 1, 2 and 3 fall back to ISO-8859-1.
        String charset = enc == 1 ? "UTF-16" : enc == 2 ? "UTF-16BE" : enc == 3 ? "UTF-8" : "ISO-8859-1";
        String s = new String(b, pos, len, Charset.forName(charset));
        // Only the text before the first NUL is kept, so of several NUL-separated values only the
        // first is returned and a trailing terminator is dropped.
        int zero = s.indexOf('\0');
        return (zero >= 0 ? s.substring(0, zero) : s).trim();
    }
}
