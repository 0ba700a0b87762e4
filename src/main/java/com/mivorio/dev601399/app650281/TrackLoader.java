/*
 * Holder of PlaybackListener only (its private constructor blocks instances); a listener gets
 * either a LoadedTrack or an error text with a status code.
 */
package com.mivorio.dev601399.app650281;

/**
 * Holds the listener interface for live stream statistics. Status codes -3 and -1 in onLoadError
 * mean the server answered with an error page whose text is passed as err.
 */
public final class TrackLoader {
    private TrackLoader() {
    }

    public interface PlaybackListener {
        void onTrackLoaded(LoadedTrack track);

        void onLoadError(String err, int httpCode);
    }
}
