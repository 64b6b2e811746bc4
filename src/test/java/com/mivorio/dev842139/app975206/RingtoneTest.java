/*
 * Runs the ringtone scenarios once for each audio screen class that screens() returns, with
 * MediaStoreHost registered under the media store authority so that inserted entries land in cache
 * files the test can measure. Before each test, external storage is mounted and storage permission
 * is granted. Each test then sets the write-settings app-op, rebuilds the screen with one row
 * through reopenWith, picks the ringtone action and reads the system default ringtone URI.
 * assertRingtoneIsTheTrack ties that URI back to the provider's file map and compares sizes with
 * the asset.
 */
package com.mivorio.dev842139.app975206;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Setting a track as ringtone from each audio screen, through both permission steps. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest extends AudioScreenBase {
    /**
     * Action value passed to choose in every test here to pick setting the ringtone.
     */
    private static final int RINGTONE = 1;

    /**
     * The {0} pattern labels each run with its screen class, so every test runs once per class in
     * screens().
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> parameters() {
        return screens();
    }

    public RingtoneTest(Class<? extends Activity> screenClass) {
        super(screenClass);
    }

    private MediaStoreHost mediaStore;

    /**
     * Runs before each test; the provider instance returned by setupContentProvider is kept so its
     * files map can be read after the screen writes through it.
     */
    @Before
    public void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mediaStore = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    /** The device's media store, as far as the app uses it: entries with a file each. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Maps each entry URI handed out by insert to its backing cache file; nothing is ever
         * removed from it.
         */
        final Map<Uri, File> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The id and the file name both use the count taken before put runs: the first insert
         * returns the given URI with id 1 backed by media0, and the second returns id 2 backed by
         * media1, so ids never repeat.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri entry = ContentUris.withAppendedId(uri, files.size() + 1);
            files.put(entry, new File(getContext().getCacheDir(), "media" + files.size()));
            return entry;
        }

        /**
         * MODE_CREATE is added to whatever mode is asked for, so the first write through an entry
         * creates its cache file.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The default ringtone is a copy of the asset track. */
    private void assertRingtoneIsTheTrack() throws Exception {
        // Passes only if the default ringtone URI is exactly a key that insert returned, and its
        // file holds as many bytes as the asset stream reports available.
        Uri ringtone = defaultRingtone();
        assertNotNull(ringtone);
        try (InputStream in = screen.getAssets().open("Audio534383/playlist_0/track1.wav")) {
            assertEquals(in.available(), mediaStore.files.get(ringtone).length());
        }
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this process's uid and the screen's package; denial uses
     * MODE_ERRORED.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Uri defaultRingtone() {
        return RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void withBothPermissionsAnAssetTrackBecomesTheRingtone() throws Exception {
        allowWriteSettings(true);
        reopenWith(new String[]{"track1.wav"}, new String[]{"Tone A"}, new String[]{"asset"});
        assertNull(defaultRingtone());
        choose(0, RINGTONE);
        assertRingtoneIsTheTrack();
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogLeadsToTheSystemScreenWhoseResultGoesOn() throws Exception {
        reopenWith(new String[]{"track1.wav"}, new String[]{"Tone A"}, new String[]{"asset"});
        // Denial is set after reopening, so it is in force when the ringtone action runs and the
        // confirm dialog appears.
        allowWriteSettings(false);
        choose(0, RINGTONE);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The settings screen is started for a result; the same intent is kept so that
        // receiveResult can route RESULT_OK back to the screen.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(defaultRingtone());

        // Granting before the result arrives means the write-settings check then passes, and the
        // ringtone is set from the track.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertRingtoneIsTheTrack();
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        allowWriteSettings(true);
        reopenWith(new String[]{"http://localhost/live"}, new String[]{"Radio"}, new String[]{"stream"});
        choose(0, RINGTONE);
        // The refusal text is formatted with the ringtone label, and no default ringtone is
        // written.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(defaultRingtone());
    }
}
