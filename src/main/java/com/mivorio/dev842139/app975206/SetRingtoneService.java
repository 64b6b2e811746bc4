/*
 * Handles each request on the IntentService worker thread: it reads the track, type and asset
 * folder from extras keyed by PREFIX and picks the public directory for the type. From Android Q
 * on, the MediaStore row is inserted first and the bytes are written to its content URI. Before Q,
 * the file is written into the public directory and its path goes into the DATA column of the
 * inserted row. Every request ends with one local broadcast, whose action is RINGTONE_SET on
 * success or ERROR when an IO or runtime exception was caught.
 */
package com.mivorio.dev842139.app975206;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it to shared storage,
 * enters it in the MediaStore with the flag of its type, and sets it through RingtoneManager.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra key and of both result actions.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app975206.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type defaults to the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification is stored in the ringtones directory.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // Sent in every case; the catch only changes its action to ERROR.
        Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // The name is the part after the last slash; a uri with no slash is used whole.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // Only a null title falls back to the file name; an empty title is kept.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // At most one flag is true; a type outside the three leaves all of them false, while
            // the file still goes to the ringtones directory.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the MediaStore entry.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(open(item, folder), getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // An existing directory is reused; the error is raised only when it is missing and
                // cannot be created.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                File file = new File(dir, name);
                // FileOutputStream replaces any earlier file with the same name.
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.setAction(PREFIX + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Both streams are closed by try-with-resources even when a read or write fails.
     */
    private static void copy(InputStream from, OutputStream to) throws IOException {
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** The track's bytes: an asset in the playlist's folder, a local file, or a URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are prefixed with the folder only when the folder is non-empty.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A downloaded cache copy is preferred, but only if its file still exists on disk.
        String cached = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : "";
        if (cached.length() > 0 && new File(cached).exists()) {
            return new FileInputStream(cached);
        }
        // A uri starting with a slash is read as a local file; any other uri is opened as a URL,
        // and a malformed one throws an IOException.
        return item.uri.startsWith("/") ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
    }
}
