/*
 * Background task that opens a remote file over HTTP and turns the response into a StreamStats.
 * The icy-br header gives the bitrate, and the ID3v2 tag read from the body, or else the icy-name
 * header, gives the title. The result goes to the Callback passed to the constructor in
 * onPostExecute. The connection is disconnected in every case, and an IOException while opening it
 * yields StreamStats.empty().
 */
package com.mivorio.dev601399.app650281;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads what the server answers for a remote file (execute with its uri): the bitrate from an
 * icy-br header, the song title from the title in the file's ID3v2 tag or else from an icy-name
 * header. StreamStats.empty() when the server fails or tells neither.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... uris) {
        try {
            HttpURLConnection conn = open(uris[0]);
            try {
                int bitrate = 0;
                String br = conn.getHeaderField("icy-br");
                if (br != null) {
                    try {
                        // Some servers list several rates ("128,128"); the first is used.
                        bitrate = Integer.parseInt(br.split(",")[0].trim());
                    } catch (NumberFormatException e) {
                        // An unreadable rate such as "n/a" counts as unknown (0) instead of
                        // failing the task.
                        bitrate = 0;
                    }
                }
                String title;
                try {
                    title = readId3(conn.getInputStream()).title();
                } catch (IOException e) {
                    // A body too short for a tag.
                    title = "";
                }
                if (title.length() == 0 && conn.getHeaderField("icy-name") != null)
                    title = conn.getHeaderField("icy-name").trim();
                // With neither a title nor a bitrate, the shared empty instance is returned so
                // callers can test it by identity.
                if (title.length() == 0 && bitrate == 0)
                    return StreamStats.empty();
                // The server answered, so it counts as online; a file has no listener counts.
                return new StreamStats(1, 0, 0, 0, 0, bitrate, title);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return StreamStats.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onActivityTaskCompleted((StreamStats) result);
    }
}
