/*
 * Runs queued HTTP downloads as a started service: onStartCommand turns each request into a Job
 * posted to a single HandlerThread, so downloads run one after another in arrival order. The jobs
 * list, guarded by its own lock, is shared between the main thread, which adds and cancels jobs,
 * and the worker, which removes finished jobs and stops the service. download streams into the
 * temp file, sends PROGRESS at most every PROGRESS_INTERVAL_MS, and ends with one DOWNLOADED,
 * CANCELLED or ERROR broadcast.
 */
package com.mivorio.dev601399.app650281;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on a worker thread. The data
 * goes to TO_PATH + ".tmp" first and is renamed into place when complete. Results are local
 * broadcasts that echo FROM_URI and AUDIO_CACHE_FILENAME. The action CANCEL stops a queued or
 * running download of FROM_URI. The service stops itself when no download is left.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.mivorio.dev601399.app650281.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev601399.app650281.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev601399.app650281.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    /**
     * Minimum time in milliseconds between two PROGRESS broadcasts of one job.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Jobs posted and not yet finished; every access is synchronized on the list itself.
     */
    private final List<Job> jobs = new ArrayList<Job>();
    private HandlerThread thread;
    private Handler handler;
    /**
     * Newest start id, so stopSelf(lastStartId) only stops the service when no later start has
     * arrived.
     */
    private int lastStartId;

    private class Job implements Runnable {
        final Intent request;
        final String uri;
        /**
         * Set on the main thread and read by the worker inside the read loop, hence volatile.
         */
        volatile boolean cancelled;

        Job(Intent request) {
            this.request = request;
            this.uri = request.getStringExtra(EXTRA_FROM_URI);
        }

        @Override
        public void run() {
            try {
                // A job cancelled while it was still queued never connects; it only reports
                // CANCELLED.
                if (cancelled) {
                    broadcast(newBroadcast("CANCELLED", null));
                } else {
                    download(this);
                }
            } finally {
                // Removal and the empty check share the lock with onStartCommand, so a job added
                // at the same time is seen.
                synchronized (jobs) {
                    jobs.remove(this);
                    if (jobs.isEmpty()) {
                        // Fails when a newer start arrived meanwhile, which keeps the service.
                        stopSelf(lastStartId);
                    }
                }
            }
        }

        /**
         * Every broadcast repeats the request's uri, cache file name and target path so receivers
         * can match it; the message is added only when given.
         */
        Intent newBroadcast(String result, String message) {
            Intent broadcast = new Intent(BROADCAST_PREFIX + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FROM_URI, uri);
            broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
            if (message != null) {
                broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
            }
            return broadcast;
        }

        void broadcast(Intent broadcast) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcast);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One worker thread serves all jobs; it is made once per service instance and quit in
        // onDestroy.
        thread = new HandlerThread("FileDownloader");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (jobs) {
            // Recorded for every start, cancels included.
            lastStartId = startId;
            if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Marks every job for the uri: a queued one reports CANCELLED when its turn comes,
                // and a running one stops at the next buffer.
                for (Job job : jobs) {
                    if (job.uri != null && job.uri.equals(uri)) {
                        job.cancelled = true;
                    }
                }
            } else if (intent != null) {
                Job job = new Job(intent);
                jobs.add(job);
                handler.post(job);
            }
            // A null intent, or a cancel with nothing left, stops the service at once.
            if (jobs.isEmpty()) {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    private void download(Job job) {
        Intent request = job.request;
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // A missing or empty uri or target path fails before any connection.
        if (job.uri == null || job.uri.length() == 0 || toPath == null || toPath.length() == 0) {
            job.broadcast(job.newBroadcast("ERROR", "no uri or target path"));
            return;
        }
        job.broadcast(job.newBroadcast("DOWNLOADING", null));
        File target = new File(toPath);
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        String result = "ERROR";
        String message = null;
        try {
            target.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(job.uri).openConnection();
            // 15 s to connect and 30 s for each read; a timeout throws and ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Only the media type of Content-Type, lower-cased, is compared with the refused list:
            // "Audio/MPEG; charset=x" gives "audio/mpeg".
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // A status outside 2xx, such as 404, ends as ERROR with the status line as message,
            // and no body is read.
            if (code < 200 || code >= 300) {
                message = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (refused != null && refused.contains(mime)) {
                message = "unacceptable content type " + mime;
            } else {
                // An unknown or unparseable length gives a total of 0.
                long total = Math.max(0, parseLength(connection.getHeaderField("Content-Length")));
                long done = 0;
                long lastReport = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    // The cancel flag is checked before each read, so a cancel takes effect after
                    // at most one more buffer or a read timeout.
                    while (!job.cancelled && (n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = SystemClock.elapsedRealtime();
                        // lastReport starts at 0, so the first buffer reports at once; with
                        // buffers arriving every 100 ms, one PROGRESS goes out per five buffers.
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            sendProgress(job, done, total);
                        }
                    }
                } finally {
                    // Both streams are closed whether the loop ends normally, by cancel or by an
                    // exception.
                    out.close();
                    in.close();
                }
                if (job.cancelled) {
                    result = "CANCELLED";
                } else {
                    // When the length was unknown, the last PROGRESS uses done as the total, so it
                    // reads as complete.
                    sendProgress(job, done, total > 0 ? total : done);
                    // Any earlier file at the target is removed before the rename.
                    target.delete();
                    if (temp.renameTo(target)) {
                        result = "DOWNLOADED";
                    } else {
                        message = "cannot move the download to " + toPath;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // An exception after a cancel counts as CANCELLED, so no error message is sent for it.
            result = job.cancelled ? "CANCELLED" : "ERROR";
            message = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Any result other than DOWNLOADED removes the partial temp file.
            if (!"DOWNLOADED".equals(result)) {
                temp.delete();
            }
        }
        Intent broadcast = job.newBroadcast(result, "ERROR".equals(result) ? message : null);
        // Only a successful download carries the AUTOPLAY flag and, when one was given, the
        // autoplay PendingIntent.
        if ("DOWNLOADED".equals(result)) {
            broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplay = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplay != null) {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay);
            }
        }
        job.broadcast(broadcast);
    }

    private static long parseLength(String value) {
        try {
            // Gives -1 for a missing or non-numeric header such as "abc".
            return value != null ? Long.parseLong(value.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void sendProgress(Job job, long done, long total) {
        Intent broadcast = job.newBroadcast("PROGRESS", null);
        broadcast.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
        broadcast.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        job.broadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        synchronized (jobs) {
            // Marks every job that has not finished so the worker ends them quickly.
            for (Job job : jobs) {
                job.cancelled = true;
            }
        }
        // The worker finishes the jobs in hand (they see the flag, and report CANCELLED) and then ends.
        handler.post(new Runnable() {
            @Override
            public void run() {
                thread.quit();
            }
        });
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; returning null refuses binding.
        return null;
    }
}
