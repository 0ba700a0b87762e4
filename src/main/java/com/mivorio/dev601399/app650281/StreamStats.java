/*
 * Immutable value holding stream server counters, bitrate and song title, with one shared instance
 * that means no data.
 */
package com.mivorio.dev601399.app650281;

/**
 * Statistics of a stream server. status 0 means offline. empty() is a shared instance compared by
 * identity: "no data".
 */
public class StreamStats {
    /**
     * Its counts equal those of a real offline answer, so only identity, not the field values,
     * tells empty() apart.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    StreamStats(int status, int currentListeners, int uniqueListeners, int peakListeners,
                int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StreamStats empty() {
        return EMPTY;
    }

    // The song now playing, "" when the server names none.
    public String getSongTitle() {
        return songTitle;
    }
}
