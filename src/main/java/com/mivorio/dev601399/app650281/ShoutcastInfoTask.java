/*
 * Background task that fetches server stats through the inherited readServerStats and reshapes
 * them into a LoadedTrack for an AudioStreamInfoListener.
 */
package com.mivorio.dev601399.app650281;

/**
 * Looks up the server statistics of a live stream (execute with its uri) and hands a LoadedTrack
 * to the listener, LoadedTrack.empty() when the server gives none. A cancelled task reports
 * nothing. The task does not know the item, so the listener gets null for it.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private final AudioStreamInfoListener listener;

    public ShoutcastInfoTask(AudioStreamInfoListener listener) {
        // No Callback is given to the base class, so results go only to listener.
        super(null);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        StreamStats stats = readServerStats(uris[0]);
        // Identity check: only the shared empty instance counts as no data, so a real answer with
        // all-zero counts is still passed on.
        if (stats == StreamStats.empty())
            return LoadedTrack.empty();
        // The server's maximum number of listeners is the cap shown with the current count.
        return new LoadedTrack(stats.status, stats.currentListeners, stats.maxListeners,
                stats.peakListeners, stats.maxListeners, stats.bitrate, stats.getSongTitle());
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onInfoLoaded(null, (LoadedTrack) result);
    }
}
