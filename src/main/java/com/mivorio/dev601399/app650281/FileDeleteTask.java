/*
 * Runs one deletion as an AsyncTask: the path is the first execute argument, and the result goes
 * to the optional callback.
 */
package com.mivorio.dev601399.app650281;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Also true when the file was already missing, as on a second delete of the same path;
        // only a file that remains gives false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With no callback the result is discarded.
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
