/*
 * Tracks cached audio files by track uri in an access-ordered LinkedHashMap guarded by the map's
 * own monitor. Mutators find or create the entry through obtain, change it, then trim the eldest
 * unpinned entries beyond capacity. The lock is released before the entry and state listeners run.
 * mergeFrom and writeTo work from a snapshot of copies, so two maps' locks are never held
 * together.
 */
package com.mivorio.dev601399.app650281;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Cache entries keyed by track uri, kept in least-recently-used order. The files live in
 * <app cache dir>/audio under a name derived from the key. When the map grows beyond its capacity
 * the eldest unpinned entries are dropped and their files deleted. All methods are thread-safe;
 * listeners are called outside the lock.
 */
public class AudioCacheMap {
    /**
     * Told of each entry trim dropped whose file existed: the key, the file's absolute path and
     * whether the delete succeeded.
     */
    public interface EntryListener {
        void onRemoved(String name, String path, boolean deleted);
    }

    /**
     * Capacity 0, and obtain never stores into it, so nothing is ever trimmed or reported from it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    // Cache file format: MAGIC, VERSION, entry count, then per entry key, fileName, tempPath (UTF),
    // pinned (boolean), progress (int), state name (UTF).
    private static final int MAGIC = 0x41434d50;
    private static final int VERSION = 1;

    /**
     * Volatile, so report and notifyState can read the current listener without the lock.
     */
    public volatile EntryListener entryListener;
    public volatile CacheListener cacheListener;
    private final int capacity;
    /**
     * The third argument true orders iteration from least to most recently accessed. get and put
     * move an entry to the end, and containsKey does not, so lookups through getItem, getState,
     * isCached and getFilePath also make an entry newer.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EntryListener listener) {
        this.capacity = capacity;
        this.entryListener = listener;
    }

    /**
     * Null before the application context is available; getDirectory then gives an empty string.
     */
    static File cacheDirectory() {
        Context context = MivorioApplication.getAppContext();
        return context != null ? new File(context.getCacheDir(), "audio") : null;
    }

    public String getDirectory() {
        File dir = cacheDirectory();
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * A short hash of the key keeps names unique; the sanitized last path segment keeps them
     * readable ("3f2a…_song.mp3").
     */
    static String fileNameFor(String key) {
        String segment = key;
        int end = segment.length();
        int q = segment.indexOf('?');
        if (q >= 0) end = q;
        int h = segment.indexOf('#');
        if (h >= 0 && h < end) end = h;
        segment = segment.substring(0, end);
        segment = segment.substring(segment.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the last 64 characters, so the extension survives.
        if (segment.length() > 64) {
            segment = segment.substring(segment.length() - 64);
        }
        StringBuilder name = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            for (int i = 0; i < 8; i++) {
                // Each byte prints as two hex digits, negative bytes included, so 8 bytes give 16
                // characters.
                name.append(String.format("%02x", digest[i]));
            }
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Fallback of 8 hex digits from String.hashCode; the name still depends on the key
            // alone.
            name.append(String.format("%08x", key.hashCode()));
        }
        // A key ending in "/" leaves an empty segment, which is named "audio" instead.
        return name.append('_').append(segment.length() > 0 ? segment : "audio").toString();
    }

    // EMPTY is shared and stays empty: what is written to it is dropped.
    private CacheItem obtain(String key) {
        // Not copied: callers holding the lock change the stored item directly.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, fileNameFor(key));
            if (this != EMPTY) {
                items.put(key, item);
            }
        }
        return item;
    }

    /**
     * Drops the eldest unpinned entries beyond capacity; called with the lock held. Their files are
     * deleted and returned as {key, path, deleted} for reporting after the lock is released.
     */
    private List<String[]> trim() {
        List<String[]> removed = null;
        Iterator<CacheItem> it = items.values().iterator();
        // Walks oldest first and stops once the size fits or the entries run out. Pinned entries
        // are passed over, so with many pinned the map can stay above capacity.
        while (items.size() > capacity && it.hasNext()) {
            CacheItem item = it.next();
            if (!item.pinned) {
                it.remove();
                File file = new File(getDirectory(), item.fileName);
                // An entry without a file is dropped with no report.
                if (file.exists()) {
                    if (removed == null) removed = new ArrayList<String[]>();
                    // The delete result travels as "true" or "false" text so the record fits one
                    // String array; report parses it back.
                    removed.add(new String[]{item.key, file.getAbsolutePath(), String.valueOf(file.delete())});
                }
            }
        }
        return removed;
    }

    private void report(List<String[]> removed) {
        // Read once into a local, so the null check and the calls use the same listener even if
        // the field changes.
        EntryListener listener = entryListener;
        if (removed != null && listener != null) {
            for (String[] r : removed) {
                listener.onRemoved(r[0], r[1], Boolean.parseBoolean(r[2]));
            }
        }
    }

    private void notifyState(String key, CacheItem.CacheState state) {
        CacheListener listener = cacheListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A copy, so the caller cannot change the stored entry; a null or unknown key gives
        // CacheItem.empty().
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the entry's file exists and the entry is DOWNLOADED or pinned.
     */
    public boolean isCached(String key) {
        String name;
        synchronized (this) {
            CacheItem item = key != null ? items.get(key) : null;
            // A pinned entry counts in any state, and its file must also exist as a regular file.
            if (item == null || !(item.pinned || item.state == CacheItem.CacheState.DOWNLOADED)) {
                return false;
            }
            name = item.fileName;
        }
        // The file check runs after the lock is released, so disk access does not block other
        // callers.
        return new File(getDirectory(), name).isFile();
    }

    /**
     * Absolute path of the file for a cache key (a track uri), also for an untracked key.
     */
    public String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        String name;
        synchronized (this) {
            CacheItem item = items.get(key);
            // An untracked key gets the name fileNameFor gives it, without adding an entry.
            name = item != null ? item.fileName : fileNameFor(key);
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String createTempPath(String key) {
        // Lies beside the final file, for example ".../audio/<hash>_song.mp3.tmp".
        return getFilePath(key) + ".tmp";
    }

    public synchronized void setTempPath(String key, String path) {
        if (key != null) {
            // Creates the entry if it is missing; unlike setProgressState this neither trims nor
            // notifies.
            obtain(key).tempPath = path;
        }
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.tempPath != null ? item.tempPath : "";
    }

    public void setState(String key, CacheItem.CacheState state) {
        // -1 keeps the stored progress.
        setProgressState(key, -1, state);
    }

    /**
     * Stores the playback position and the state; a negative progress keeps the stored position.
     */
    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        if (key == null) {
            return;
        }
        List<String[]> removed;
        synchronized (this) {
            // obtain adds an unknown key as the newest entry, so trim reaches it only after every
            // older unpinned entry.
            CacheItem item = obtain(key);
            item.state = state;
            if (progress >= 0) {
                item.progress = progress;
            }
            removed = trim();
        }
        // Both listeners run outside the lock, so they may call back into this map.
        notifyState(key, state);
        report(removed);
    }

    public void setPinned(String key, boolean pinned) {
        if (key == null) {
            return;
        }
        List<String[]> removed;
        synchronized (this) {
            // A new key grows the map and unpinning frees an entry for trimming, so trim runs here
            // too.
            obtain(key).pinned = pinned;
            removed = trim();
        }
        report(removed);
    }

    /**
     * Unlike setProgressState, this neither trims nor tells the cache listener.
     */
    public synchronized void setProgress(String key, int progress) {
        if (key != null) {
            obtain(key).progress = progress;
        }
    }

    /**
     * Copies the other map's entries into this one; they replace entries under the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Does nothing for null, for this map itself, or when this map is EMPTY.
        if (other == null || other == this || this == EMPTY) {
            return;
        }
        // Taken under the other map's lock before this one is locked, so two map locks are never
        // held at once.
        List<CacheItem> copies = other.snapshot();
        List<String[]> removed;
        synchronized (this) {
            for (CacheItem item : copies) {
                // Each copy keeps its own file name and state and replaces any entry under its
                // key; put makes it newest, in the other map's oldest-to-newest order.
                items.put(item.key, item);
            }
            removed = trim();
        }
        report(removed);
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copies = new ArrayList<CacheItem>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(item.copy());
        }
        return copies;
    }

    public void writeTo(OutputStream out) throws IOException {
        // Works from copies, so the stream is written without holding the lock.
        List<CacheItem> copies = snapshot();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(MAGIC);
        data.writeInt(VERSION);
        data.writeInt(copies.size());
        for (CacheItem item : copies) {
            data.writeUTF(item.key);
            // Null fields are written as "". readFrom turns an empty temp path back into null and
            // an empty file name into fileNameFor(key).
            data.writeUTF(item.fileName != null ? item.fileName : "");
            data.writeUTF(item.tempPath != null ? item.tempPath : "");
            data.writeBoolean(item.pinned);
            data.writeInt(item.progress);
            data.writeUTF(item.state.name());
        }
        data.flush();
    }

    /**
     * Adds the entries of a stream written by writeTo. A download that was queued or running when
     * the file was written is not running now, so such an entry is read back with state NONE.
     */
    public void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // A stream with another MAGIC or VERSION is refused with an IOException.
        if (data.readInt() != MAGIC || data.readInt() != VERSION) {
            throw new IOException("not an audio cache file");
        }
        int count = data.readInt();
        // Everything is read before the map is touched, so a truncated stream (EOFException) or an
        // unknown state name adds no entry at all.
        List<CacheItem> read = new ArrayList<CacheItem>();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(data.readUTF(), data.readUTF());
            String tempPath = data.readUTF();
            item.tempPath = tempPath.length() > 0 ? tempPath : null;
            item.pinned = data.readBoolean();
            item.progress = data.readInt();
            try {
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("bad cache state", e);
            }
            if (item.state == CacheItem.CacheState.QUEUED || item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.NONE;
            }
            if (item.fileName.length() == 0) {
                item.fileName = fileNameFor(item.key);
            }
            read.add(item);
        }
        // For EMPTY the stream is still read and checked in full, but nothing is kept.
        if (this == EMPTY) {
            return;
        }
        List<String[]> removed;
        synchronized (this) {
            for (CacheItem item : read) {
                // A key repeated in the stream keeps its last record, which also replaces any
                // stored entry under that key.
                items.put(item.key, item);
            }
            removed = trim();
        }
        report(removed);
    }
}
