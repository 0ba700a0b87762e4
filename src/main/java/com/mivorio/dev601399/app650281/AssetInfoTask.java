/*
 * Turns an asset file's media tags into either a TrackInfo or a StreamStats on a background
 * thread. Which constructor built the task picks the result type. readTags does the reading and
 * closes the file, and onPostExecute hands the result to the matching receiver on the main thread.
 */
package com.mivorio.dev601399.app650281;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file (execute with its AssetFileDescriptor, which the task closes)
 * through MediaMetadataRetriever. With an AudioInfoListener the result is a TrackInfo
 * (TrackInfo.empty() when the file has no tags or cannot be read) and the listener gets null for
 * the item (its caller keeps its own). With a Callback the result is a StreamStats whose song title
 * is the file's title, with the file's bitrate and status 1 (the file is there to play);
 * StreamStats.empty() when it has no title. A cancelled task then calls onActivityTaskCancelled.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    /**
     * Null when the task is built with a Callback; whether it is set alone chooses the result type
     * in doInBackground and onPostExecute.
     */
    private final AudioInfoListener listener;

    public AssetInfoTask(AudioInfoListener listener) {
        super(null);
        this.listener = listener;
    }

    public AssetInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
        this.listener = null;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        // A one-element array lets readTags hand back the bitrate beside the TrackInfo it returns.
        int[] bitrate = new int[1];
        TrackInfo info = readTags(files[0], bitrate);
        if (listener != null)
            return info;
        if (info.title().length() == 0)
            return StreamStats.empty();
        return new StreamStats(1, 0, 0, 0, 0, bitrate[0], info.title());
    }

    // The tags of the file; bitrate[0] gets its bitrate in kbps (0 when the retriever tells none).
    private static TrackInfo readTags(AssetFileDescriptor afd, int[] bitrate) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's own bytes within the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String rate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The retriever reports bits per second, so 128000 becomes 128. A value that does not
            // parse throws NumberFormatException, which the catch below turns into
            // TrackInfo.empty(), so every tag is dropped.
            if (rate != null)
                bitrate[0] = Integer.parseInt(rate.trim()) / 1000;
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // A date reads "20190501T000000.000Z"; its first four digits are the year.
            if (year == null && date != null && date.length() >= 4)
                year = date.substring(0, 4);
            // The retriever has no key for a comment, so the description stays empty.
            if (title == null && artist == null && album == null && year == null)
                return TrackInfo.empty();
            return new TrackInfo(title, artist, album, year, "");
        } catch (RuntimeException e) {
            // Not a media file the retriever can read.
            return TrackInfo.empty();
        } finally {
            // Release and close run on every path, the early returns included; a failure in either
            // is only logged.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The casts match doInBackground: a task with a listener returned a TrackInfo, and one
        // without returned a StreamStats.
        if (listener != null)
            listener.onInfoLoaded(null, (TrackInfo) result);
        else
            callback.onActivityTaskCompleted((StreamStats) result);
    }
}
