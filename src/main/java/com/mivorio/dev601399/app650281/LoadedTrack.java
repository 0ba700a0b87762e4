/*
 * Immutable holder of one live stream server's statistics, filled through the package-private
 * constructor. Callers tell missing data apart by comparing against the shared empty() instance.
 */
package com.mivorio.dev601399.app650281;

/**
 * Statistics of a live stream server. serverStatus 0 means offline. listenerCap is the number of
 * listeners the server admits. empty() is a shared instance compared by identity: "no data".
 */
public class LoadedTrack {
    /**
     * All counts are zero and the title is empty. Because empty() always returns this one object,
     * a == check separates "no data" from a real reading whose numbers happen to be zero.
     */
    private static final LoadedTrack EMPTY = new LoadedTrack(0, 0, 0, 0, 0, 0, "");

    public final int serverStatus;
    public final int currentListeners;
    public final int listenerCap;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    LoadedTrack(int serverStatus, int currentListeners, int listenerCap, int peakListeners,
                int maxListeners, int bitrate, String songTitle) {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.listenerCap = listenerCap;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static LoadedTrack empty() {
        return EMPTY;
    }

    // The song now playing, "" when the server names none.
    public String description() {
        return songTitle;
    }
}
