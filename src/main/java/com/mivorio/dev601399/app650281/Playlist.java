/*
 * Mutable playlist model that holds the tracks, the current item index and, when shuffled, a
 * permutation of item indexes defining play order. Navigation works on positions in that order:
 * indexAt turns a position into an item index and positionOf does the reverse, so SEQUENTIAL and
 * SHUFFLE share the same next and previous logic. Builder and Expander collect AudioItems from
 * resource arrays or M3U files and call start() to pick the first current track. FileHandler
 * writes every field to JSON and reads it back. Expander and FileHandler share Job, whose
 * CANCELLED state is final, so a worker stops producing results once another thread cancels it.
 */
package com.mivorio.dev601399.app650281;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a repeat mode and a play order. One instance is
 * shared by a screen, its adapter and AudioService. Playlists come from Builder (track arrays),
 * Expander (track arrays with M3U entries resolved) or FileHandler (a saved JSON file).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    // What moves the playlist on: AUTOMATIC advances when a track ends.
    public enum PlaylistTrigger { AUTOMATIC }

    public enum TrackAdvance { MANUAL }

    // Asset tracks and asset M3U files live in src/main/assets/audio.
    static final String ASSET_FOLDER = "audio";
    private static final String TYPE_M3U = "m3u";

    // Shared by every shuffle; checkConsistency() replaces it.
    private static Random random = new Random();

    public String id;                // storage id, e.g. "Audio368855/playlist_2"
    public String ownerClassName;    // class name of the screen that owns the playlist
    public String name;
    public String title;
    public String description;
    public String author;
    public String artworkUrl;
    public String artist;
    public String image;
    public String album;
    public String genre;
    /**
     * Defaults to the asset folder. fromJson overwrites it with the stored value, which is null
     * when the file has none.
     */
    public String folder = ASSET_FOLDER;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public PlaylistTrigger trigger = PlaylistTrigger.AUTOMATIC;
    /**
     * Saved and restored by FileHandler; nothing in this class changes it.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Items keep their insertion order; shuffling never reorders this list, only playOrder.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    // Item indexes in shuffled play order; null until the first shuffle.
    private int[] playOrder;
    /**
     * Every write goes through setCurrentIndex or start(), so the value is always either -1 or a
     * valid item index.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    // Starts a new playlist: shuffled when its order says so, the first track in play order current.
    private void start() {
        if (order == PlaylistOrder.SHUFFLE)
            shuffle();
        // Uses position 0 of the play order, so a shuffled list starts on a random track. For
        // example, playOrder {2,0,1} makes item 2 current.
        currentIndex = items.isEmpty() ? -1 : indexAt(0);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    // A track can be played when it exists and has a uri.
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // The shared AudioItem.empty() instance is rejected by identity before the uri is checked.
        return item != null && item != AudioItem.empty() && item.uri != null && item.uri.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false while no track is current.
        return index != -1 && index == currentIndex;
    }

    // An invalid index clears the current track (-1).
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by isSameAs; later duplicates are never reported.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so indexOf(null) returns -1 even when an item has a null
            // uri.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    // Item index at a position of the play order. A shuffled playlist without a shuffled order
    // (loaded or switched to SHUFFLE) gets one here.
    private int indexAt(int position) {
        if (order != PlaylistOrder.SHUFFLE)
            return position;
        // A missing or stale order (items changed since the last shuffle, or none was saved) is
        // rebuilt here so that playOrder[position] stays in range. The rebuild keeps the current
        // track first, and it means even read-only callers can change playOrder.
        if (playOrder == null || playOrder.length != items.size())
            shuffle();
        // Callers keep position between 0 and size-1.
        return playOrder[position];
    }

    private int positionOf(int index) {
        // Linear scan of the play order, costing O(n) per call and possibly triggering a reshuffle
        // through indexAt. An invalid index, including -1, returns -1 at once.
        for (int p = 0; isValidIndex(index) && p < items.size(); p++) {
            if (indexAt(p) == index)
                return p;
        }
        return -1;
    }

    /**
     * The index to play next, or -1 to stop. A user request always moves to the next track in play
     * order, wrapping after the last. At the end of a track (userRequested false) ONE_TRACK repeats
     * the current track, ALL_TRACKS wraps after the last and OFF stops after the last; a playlist
     * without the AUTOMATIC trigger, or without a current track, stops.
     */
    public int getNextIndex(boolean userRequested) {
        int size = items.size();
        // Example with SHUFFLE, playOrder {2,0,1} and item 0 current: the position is 1, so both a
        // user request and an OFF track end return indexAt(2) = 1. From item 1 (position 2), a
        // user request wraps to 2, OFF returns -1, and ALL_TRACKS returns indexAt(0) = 2.
        int position = positionOf(currentIndex);
        if (size == 0 || (position == -1 && !userRequested))
            return -1;
        // With no current track, a user request starts at position 0 instead of stopping.
        if (position == -1)
            return indexAt(0);
        // Wraps by modulo; with size 3, position 2 goes to position 0.
        if (userRequested)
            return indexAt((position + 1) % size);
        if (trigger != PlaylistTrigger.AUTOMATIC)
            return -1;
        // Returns the same index, so the caller replays the track instead of advancing.
        if (repeatMode == RepeatMode.ONE_TRACK)
            return currentIndex;
        if (position + 1 < size)
            return indexAt(position + 1);
        return repeatMode == RepeatMode.ALL_TRACKS ? indexAt(0) : -1;
    }

    // The previous track in play order, wrapping before the first; the last without a current track.
    public int getPreviousIndex() {
        int size = items.size();
        if (size == 0)
            return -1;
        int position = positionOf(currentIndex);
        // Positions 0 and -1 both wrap to the last position. For example, with size 4, position 0
        // gives indexAt(3) and position 2 gives indexAt(1).
        return indexAt(position <= 0 ? size - 1 : position - 1);
    }

    public void next(TrackAdvance advance) {
        // MANUAL counts as a user request, so it wraps and ignores repeatMode. A -1 result clears
        // the current track.
        setCurrentIndex(getNextIndex(advance == TrackAdvance.MANUAL));
    }

    public void previous() {
        setCurrentIndex(getPreviousIndex());
    }

    // A new random play order that starts with the current track, if any.
    public void shuffle() {
        int size = items.size();
        int[] newOrder = new int[size];
        for (int i = 0; i < size; i++)
            newOrder[i] = i;
        // Locks on the class because random is static, and checkConsistency replaces it under the
        // same lock.
        synchronized (Playlist.class) {
            // Fisher–Yates: each slot i, counting down from the end, swaps with a random slot from
            // 0 to i, so every permutation is equally likely.
            for (int i = size - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int swap = newOrder[i];
                newOrder[i] = newOrder[j];
                newOrder[j] = swap;
            }
        }
        // Moves the current item to position 0 so that reshuffling never jumps away from the
        // playing track. For example, order {1,2,0} with item 2 current becomes {2,1,0}.
        for (int i = 1; i < size && isValidIndex(currentIndex); i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        // Assigned last, so playOrder only ever holds a complete permutation.
        playOrder = newOrder;
    }

    // Run before a playlist is handed to AudioService: the shuffle generator is replaced by a
    // freshly seeded one, so orders made from now on do not follow from earlier ones.
    public static void checkConsistency() {
        synchronized (Playlist.class) {
            random = new Random();
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares by id, so playlists with a null id never match, not even with themselves.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        // Reference equality, unlike isSamePlaylist, which compares ids, and hasSameTracks, which
        // compares uris.
        return this == other;
    }

    // The same uris, in any order.
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        String[] mine = new String[size()];
        String[] theirs = new String[size()];
        for (int i = 0; i < mine.length; i++) {
            // String.valueOf turns a null uri into "null", so null uris sort and compare without
            // an exception.
            mine[i] = String.valueOf(items.get(i).uri);
            theirs[i] = String.valueOf(other.items.get(i).uri);
        }
        // Sorting both copies makes the check order-free while still counting duplicates: {a,a,b}
        // differs from {a,b,b}.
        Arrays.sort(mine);
        Arrays.sort(theirs);
        return Arrays.equals(mine, theirs);
    }

    // The same items in the same play order.
    public boolean hasSameShuffleOrder(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        for (int p = 0; p < size(); p++) {
            // indexAt on either playlist may reshuffle it when its order is missing or stale, so
            // this comparison can change shuffle state.
            if (!AudioItem.areSame(getItem(indexAt(p)), other.getItem(other.indexAt(p))))
                return false;
        }
        return true;
    }

    // True when any track type is an M3U playlist with a file to read.
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // at() tolerates a files array shorter than types; a missing entry counts as having no
            // file.
            String file = at(files, i);
            if (TYPE_M3U.equalsIgnoreCase(types[i]) && file != null && file.length() > 0)
                return true;
        }
        return false;
    }

    private static String at(String[] array, int i) {
        // Bounds-checked lookup: a null array or an index past the end gives null instead of an
        // exception.
        return array != null && i < array.length ? array[i] : null;
    }

    private static boolean isHttp(String uri) {
        // Case-insensitive test of the first four characters, so any uri beginning with http,
        // including https, matches.
        return uri != null && uri.regionMatches(true, 0, "http", 0, 4);
    }

    // An item from one entry of the track arrays. An "m3u" entry (only expanded by Expander) is
    // kept as an asset or remote file.
    private static AudioItem createItem(String file, String title, String description, String type) {
        AudioItem.TrackType trackType;
        // An explicit type wins. With no type, or an unknown one, the uri decides: an http(s) uri
        // is REMOTE and anything else is an asset name.
        if ("live".equalsIgnoreCase(type))
            trackType = AudioItem.TrackType.LIVE;
        else if ("remote".equalsIgnoreCase(type))
            trackType = AudioItem.TrackType.REMOTE;
        else if ("asset".equalsIgnoreCase(type))
            trackType = AudioItem.TrackType.ASSET;
        else
            trackType = isHttp(file) ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
        return new AudioItem(file, title, description, trackType);
    }

    /**
     * Builds a screen's playlist straight from its track arrays.
     */
    public static class Builder {
        public String id;
        public String ownerClassName;
        public PlaylistTrigger trigger = PlaylistTrigger.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        // The playlist is named after the screen that builds it.
        public Builder(Context context) {
            // Only an Activity has a title; any other context leaves name, and so title, null.
            CharSequence label = context instanceof Activity ? ((Activity) context).getTitle() : null;
            name = label != null ? label.toString() : null;
        }

        /**
         * The files array sets the track count; shorter titles, descriptions or types arrays leave
         * those fields null for the extra tracks. Calling it again appends more tracks.
         */
        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++)
                items.add(createItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            return this;
        }

        /**
         * Copies the builder's item list, so later addTracks calls do not change playlists already
         * built. start() then shuffles if needed and picks the first current track.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.ownerClassName = ownerClassName;
            playlist.name = name;
            // title starts out equal to the screen name, because Builder has no separate title.
            playlist.title = name;
            playlist.trigger = trigger;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            playlist.start();
            return playlist;
        }
    }

    /** The state of an Expander or FileHandler, which another thread may set to CANCELLED. */
    static class Job {
        /**
         * volatile, so a cancel written by another thread is seen by the worker's isCancelled()
         * polling without taking the lock.
         */
        public volatile FileHandler.State state = FileHandler.State.PENDING;

        public boolean isRunning() {
            return state == FileHandler.State.RUNNING;
        }

        public boolean isPending() {
            return state == FileHandler.State.PENDING;
        }

        public boolean isCancelled() {
            return state == FileHandler.State.CANCELLED;
        }

        // Moves to the given state unless cancelled; false when cancelled.
        synchronized boolean setState(FileHandler.State newState) {
            if (isCancelled())
                return false;
            // Every transition goes through here, so once a job is CANCELLED no other state can be
            // reached.
            state = newState;
            return true;
        }
    }

    /**
     * Builds a playlist from track arrays whose "m3u" entries are replaced by the tracks of the M3U
     * file they name: an asset file in the "audio" folder or an http(s) URL. An entry that cannot
     * be read is skipped. build() runs on a worker thread while cancel() may come from another.
     */
    public static class Expander extends Job {
        public String title;
        public String description;
        public String author;
        public String artworkUrl;
        public String artist;
        public String image;
        public String album;
        public String genre;
        public String ownerClassName;
        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
            this.title = name;
        }

        /**
         * Stores the array references without copying them; build() reads them later, on its own
         * thread.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        // Synchronized with setState, so a cancel is never overwritten by a state set after it.
        public synchronized void cancel() {
            state = FileHandler.State.CANCELLED;
        }

        // Returns null when cancelled or when no track could be resolved.
        public Playlist build() {
            // A job cancelled before it starts returns null without reading anything.
            if (!setState(FileHandler.State.RUNNING))
                return null;
            Playlist playlist = new Playlist();
            // Cancellation is checked between entries. A cancel stops further reading, and the
            // DONE check at the end then returns null.
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                String trackDescription = at(descriptions, i);
                if (TYPE_M3U.equalsIgnoreCase(at(types, i))) {
                    try {
                        // Appends directly to the new playlist's items, so an M3U entry expands in
                        // place into its tracks, in file order.
                        readM3u(files[i], trackDescription, playlist.items);
                    } catch (IOException e) {
                        // A failing M3U entry is skipped and its stack trace printed. Tracks read
                        // from it before the failure stay in the list.
                        e.printStackTrace();
                    }
                } else {
                    playlist.items.add(createItem(files[i], at(titles, i), trackDescription, at(types, i)));
                }
            }
            // Also reached when a cancel left nothing behind; setState then refuses FAILED and the
            // state stays CANCELLED.
            if (playlist.items.isEmpty()) {
                setState(FileHandler.State.FAILED);
                return null;
            }
            playlist.id = id;
            playlist.ownerClassName = ownerClassName;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            playlist.artist = artist;
            playlist.image = image;
            playlist.album = album;
            playlist.genre = genre;
            // start() runs before the DONE check, so a cancel that arrives at the last moment
            // still discards the finished playlist.
            playlist.start();
            return setState(FileHandler.State.DONE) ? playlist : null;
        }

        // Lines "#EXTINF:<secs>,<title>" followed by a uri line; a duration of -1 marks a live
        // stream. Relative uris are asset names, or resolved against a remote M3U's URL.
        private void readM3u(String file, String description, List<AudioItem> out) throws IOException {
            boolean remote = isHttp(file);
            InputStream in;
            HttpURLConnection connection = null;
            if (remote) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                // The 15-second limits on connecting and on each read stop a stalled server from
                // blocking the worker indefinitely.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                // Any status other than 200 disconnects and throws IOException, which build()
                // catches, skipping this entry.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                Context context = MivorioApplication.getAppContext();
                // Asset reads depend on the application context having been set; without it, the
                // entry fails like an unreadable file.
                if (context == null)
                    throw new IOException("No application context for asset " + file);
                in = context.getAssets().open(ASSET_FOLDER + "/" + file);
            }
            // The finally block closes the stream and disconnects even when parsing stops early
            // because of a cancel or a malformed relative URL.
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                String trackTitle = null;
                boolean live = false;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    // Removes byte order marks (U+FEFF) and surrounding whitespace, so the first
                    // line of a file written with a BOM is still recognised.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Takes the text between the 8-character "#EXTINF:" prefix and the first
                        // comma. For example, "#EXTINF:-1,Radio One" gives secs "-1", live true
                        // and the title "Radio One".
                        String secs = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        live = secs.startsWith("-1");
                        trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = line;
                        // A relative uri in a remote list is resolved against the M3U file's URL,
                        // so a bare file name points into the same remote directory.
                        if (remote && !isHttp(uri))
                            uri = new URL(new URL(file), uri).toString();
                        // A uri that is not http(s) is always an asset, whatever the EXTINF said;
                        // the live flag only matters for http uris.
                        AudioItem.TrackType type = !isHttp(uri) ? AudioItem.TrackType.ASSET
                                : live ? AudioItem.TrackType.LIVE : AudioItem.TrackType.REMOTE;
                        // With no title, the last path segment is used, so ".../shows/ep1.mp3"
                        // becomes "ep1.mp3".
                        if (trackTitle == null || trackTitle.length() == 0)
                            trackTitle = uri.substring(uri.lastIndexOf('/') + 1);
                        out.add(new AudioItem(uri, trackTitle, description, type));
                        // Reset so that EXTINF data applies only to the next uri line.
                        trackTitle = null;
                        live = false;
                    }
                }
            } finally {
                in.close();
                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    /**
     * Reads and writes one playlist file, JSON in the app's files dir. load() reads the file and
     * its creationTime, getPlaylist() hands out what was read; save() writes a playlist with the
     * current time. state may be set to CANCELLED from another thread.
     */
    public static class FileHandler extends Job {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Milliseconds since the epoch: read from the file by load(), and set to the write time by
         * save().
         */
        public long creationTime;
        private Playlist playlist;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasError() {
            return state == State.FAILED;
        }

        // Throws FileNotFoundException when the file is missing, IOException when it cannot be read.
        public void load(Context context, String fileName) throws IOException {
            // Returns quietly when cancelled, leaving getPlaylist() returning null.
            if (!setState(State.RUNNING))
                return;
            try {
                // readText closes the stream itself, even when reading fails.
                JSONObject json = new JSONObject(readText(new FileInputStream(new File(context.getFilesDir(), fileName))));
                // A file without creationTime throws JSONException and is reported as a bad file.
                creationTime = json.getLong("creationTime");
                Playlist loaded = fromJson(json);
                // The loaded playlist is kept only if no cancel arrived during parsing.
                if (setState(State.DONE))
                    playlist = loaded;
            } catch (JSONException e) {
                setState(State.FAILED);
                // JSON errors are rethrown as IOException with the original cause, so callers
                // catch one exception type. A FileNotFoundException passes through the next branch
                // unchanged.
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        // The playlist read by load(), or null when nothing was loaded.
        public Playlist getPlaylist(Context context) {
            // Only a DONE job hands out its playlist. A FileHandler created with a playlist for
            // saving returns that playlist only after a successful save.
            return state == State.DONE ? playlist : null;
        }

        public void save(Context context, String fileName) throws IOException {
            if (!setState(State.RUNNING))
                return;
            try {
                // Set before writing, so creationTime changes even if the write then fails.
                creationTime = System.currentTimeMillis();
                // toString(2) produces indented JSON, encoded as UTF-8 to match readText.
                byte[] data = toJson(playlist, creationTime).toString(2).getBytes("UTF-8");
                // Overwrites any existing file of that name in the files dir.
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        private static String readText(InputStream in) throws IOException {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                // Reads in 4096-character chunks until the end of the stream, holding the whole
                // file in memory.
                while ((count = reader.read(buffer)) != -1)
                    text.append(buffer, 0, count);
                return text.toString();
            } finally {
                in.close();
            }
        }

        /**
         * Writes every field that fromJson reads back. JSONObject.put with a null value drops the
         * key, and fromJson then reads that key as null or its default.
         */
        private static JSONObject toJson(Playlist playlist, long creationTime) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("creationTime", creationTime);
            json.put("id", playlist.id);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("artworkUrl", playlist.artworkUrl);
            json.put("artist", playlist.artist);
            json.put("image", playlist.image);
            json.put("album", playlist.album);
            json.put("genre", playlist.genre);
            json.put("folder", playlist.folder);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            json.put("order", playlist.order != null ? playlist.order.name() : null);
            json.put("trigger", playlist.trigger != null ? playlist.trigger.name() : null);
            json.put("state", playlist.state != null ? playlist.state.name() : null);
            // Saved as an item index rather than a position, so it stays correct whatever the play
            // order.
            json.put("currentIndex", playlist.currentIndex);
            // Omitted before the first shuffle. fromJson then leaves playOrder null, and indexAt
            // builds one when it is needed.
            if (playlist.playOrder != null) {
                JSONArray playOrder = new JSONArray();
                for (int index : playlist.playOrder)
                    playOrder.put(index);
                json.put("playOrder", playOrder);
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("type", item.type != null ? item.type.name() : null);
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("description", item.description);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.ownerClassName = text(json, "ownerClassName");
            playlist.name = text(json, "name");
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.artworkUrl = text(json, "artworkUrl");
            playlist.artist = text(json, "artist");
            playlist.image = text(json, "image");
            playlist.album = text(json, "album");
            playlist.genre = text(json, "genre");
            playlist.folder = text(json, "folder");
            // optString falls back to the given default name when the key is missing; an unknown
            // name makes valueOf throw IllegalArgumentException.
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.order = PlaylistOrder.valueOf(json.optString("order", PlaylistOrder.SEQUENTIAL.name()));
            // Unlike the other enums, trigger gets no default and is null when absent;
            // getNextIndex then stops at the end of every track.
            playlist.trigger = json.has("trigger") ? PlaylistTrigger.valueOf(json.getString("trigger")) : null;
            playlist.state = AudioService.PlaybackState.valueOf(json.optString("state", AudioService.PlaybackState.Stopped.name()));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                String type = text(track, "type");
                AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                        type != null ? AudioItem.TrackType.valueOf(type) : null);
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                playlist.items.add(item);
            }
            JSONArray playOrder = json.optJSONArray("playOrder");
            // A saved order is used only if its length matches the track count; otherwise indexAt
            // reshuffles on first use.
            if (playOrder != null && playOrder.length() == tracks.length()) {
                playlist.playOrder = new int[playOrder.length()];
                for (int i = 0; i < playOrder.length(); i++)
                    playlist.playOrder[i] = playOrder.getInt(i);
            }
            // Restored last, once the items exist, so setCurrentIndex can validate it and turn an
            // out-of-range value into -1. start() is not called, so the saved current track is
            // kept.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        // A string field, null when it is missing.
        private static String text(JSONObject json, String key) {
            // isNull is true for both a missing key and a JSON null, so both read as null rather
            // than as the text "null".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
