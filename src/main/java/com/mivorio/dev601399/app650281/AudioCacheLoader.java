/*
 * Runs on IntentService's worker thread, one intent at a time. readFile builds a map with the
 * default capacity and fills it from the file. onHandleIntent publishes that map under the file
 * name, so a later AudioCacheService.getCache finds it. It then reports the outcome as a local
 * broadcast whose action is PREFIX plus the result word.
 */
package com.mivorio.dev601399.app650281;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads a cache file of the app's files dir into a new AudioCacheMap, publishes it with
 * AudioCacheService.putCache and then broadcasts LOADED (or FILE_NOT_FOUND, CANCELLED, ERROR).
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev601399.app650281.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev601399.app650281.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        // A fresh map with no entry listener, so entries that trim drops while reading are deleted
        // without being reported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            map.readFrom(in);
        } finally {
            // Closed on failure too; readFrom adds entries only after the whole stream has been
            // read, so a failing read leaves the map empty.
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE, false);
        String result;
        try {
            // putCache runs only once readFile has returned, so a failed read publishes nothing.
            AudioCacheService.putCache(filename, readFile(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | RuntimeException e) {
            // A bad name (null, or with a path separator) ends here too.
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is passed back unchanged for the receiver of the broadcast.
        broadcast.putExtra(AudioCacheService.MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
