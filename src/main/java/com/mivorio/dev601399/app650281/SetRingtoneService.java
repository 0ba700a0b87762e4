/*
 * IntentService that handles one request at a time on its worker thread. onHandleIntent reads the
 * item, assets folder and sound type from the intent. setSound opens the track from assets or over
 * HTTP, copies it into the public ringtones, notifications or alarms folder through the
 * MediaStore, and registers it as the default sound of that type. Success and failure are both
 * reported by a local broadcast, so callers must register with LocalBroadcastManager to receive
 * them.
 */
package com.mivorio.dev601399.app650281;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the device's default ringtone, notification or alarm sound: copies it to the
 * matching public folder of the external storage, adds it to the MediaStore and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET (with RINGTONE_URI) or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev601399.app650281.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // An intent without RINGTONE_TYPE sets the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri sound = setSound(item, folder, type);
            result = new Intent(RINGTONE_SET).putExtra(RINGTONE_URI, sound.toString());
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, and their toString at least names the exception
            // class.
            result = new Intent(ERROR).putExtra(ERROR_MESSAGE, (e.getMessage() != null) ? e.getMessage() : e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String typeName = getString(soundTypeName(type));
        // Both checks run before anything is opened or written, so a refused request leaves no
        // file or MediaStore row behind.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException(getString(R.string.unable_to_set_no_external_storage, typeName));
        }
        if (item.type.isLiveStream()) {
            throw new IOException(getString(R.string.unable_to_set_live_stream, typeName));
        }
        // The file keeps the last path segment of the uri as its name, for example "tone.mp3" for
        // ".../sounds/tone.mp3", and its extension picks the MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        InputStream in = open(item, folder);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Only the flag of the requested type is true, and IS_MUSIC is false so the row is not
        // marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sound;
        if (Build.VERSION.SDK_INT >= 29) {
            // Scoped storage: the MediaStore makes the file in the public folder and hands it out.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundDirectory(type));
            sound = getContentResolver().insert(table, values);
            if (sound == null) {
                // The stream opened above has not yet been handed to copy, which would close it,
                // so it is closed here before throwing.
                in.close();
                throw new IOException("MediaStore did not take " + name);
            }
            // The MediaStore row exists before its content is written, and copy closes both
            // streams when it finishes or fails.
            copy(in, getContentResolver().openOutputStream(sound));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(soundDirectory(type));
            if (!dir.isDirectory() && !dir.mkdirs()) {
                in.close();
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name);
            // A file of the same name already in the folder is overwritten.
            copy(in, new FileOutputStream(file));
            // The entry of a file set before under the same name is replaced.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            sound = getContentResolver().insert(table, values);
            if (sound == null) {
                throw new IOException("MediaStore did not take " + file);
            }
        }
        // The default is set to the MediaStore row uri, not a file path, and the same uri goes
        // back in RINGTONE_SET.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return sound;
    }

    // An asset track is read from the playlist folder of the assets, any other over HTTP.
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the uri is already the asset path. For example, folder
            // "music" and uri "a.mp3" give "music/a.mp3".
            String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
            return getAssets().open(path);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Only the response stream is returned, and copy is what closes it.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KiB chunks until read returns -1 at end of stream, and out is given only
            // the n bytes actually read.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closing here hands ownership of both streams to copy, and in is closed before out.
            in.close();
            out.close();
        }
    }

    /**
     * Any type other than notification or alarm, including TYPE_ALL, maps to the ringtones folder.
     * soundTypeName follows the same rule for the message text.
     */
    private static String soundDirectory(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    private static int soundTypeName(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return R.string.alarm_sound;
        }
        return R.string.ringtone;
    }
}
