/*
 * Background task that fetches server statistics for one stream uri. doInBackground uses only the
 * first uri and calls readServerStats off the main thread. onPostExecute then hands the result to
 * the callback on the main thread.
 */
package com.mivorio.dev601399.app650281;

/**
 * Looks up the server statistics of a live stream (execute with its uri) and hands them to
 * Callback.onActivityTaskCompleted, StreamStats.empty() when the server gives none.
 */
public class ItemInfoTask extends TrackInfoTask<String> {

    // Receiver of stream statistics for one item; codes -3 and -1 in onHtmlStatus come with the
    // text of an error page.
    public interface PlaybackListener {
        void onStreamStats(StreamStats stats);

        void onHtmlStatus(String html, int status);
    }

    public ItemInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... uris) {
        return readServerStats(uris[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onActivityTaskCompleted((StreamStats) result);
    }
}
