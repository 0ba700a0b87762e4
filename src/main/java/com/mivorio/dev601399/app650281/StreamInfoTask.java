/*
 * Background task that reads the ID3v2 tag of a remote file through the inherited open and readId3
 * helpers and delivers the TrackInfo to an AudioInfoListener.
 */
package com.mivorio.dev601399.app650281;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads the tags of a remote file (execute with its uri): the ID3v2 tag at the start of what the
 * server answers for the uri. TrackInfo.empty() when there is none or the server fails. A
 * cancelled task reports nothing. The listener gets null for the item (its caller keeps its own).
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    private final AudioInfoListener listener;

    public StreamInfoTask(AudioInfoListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        try {
            HttpURLConnection conn = open(uris[0]);
            try {
                // The return value is computed before the finally block runs, so the tag is fully
                // read before the connection is disconnected.
                return readId3(conn.getInputStream());
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            // A failure to connect or to read gives the same shared empty result as a file with no
            // tag.
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onInfoLoaded(null, (TrackInfo) result);
    }
}
