/*
 * Checks that a track can be set as ringtone, notification or alarm sound from a row's context
 * menu. pick() selects an item there by group id (1 ringtone, 2 notification, 3 alarm) and by row.
 * For the notification case, MediaStoreProvider is registered under the media authority, so the
 * row the app inserts records where its copy went. The test walks the write-settings dialog and
 * system screen, then the storage permission request, in that order, and compares the copy with
 * the asset. The other tests check that a live stream and a device without telephony are refused
 * with a toast.
 */
package com.rentarix.axc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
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
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Set a track as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio507546 activity;

    /** The device's media store, the host's part: it keeps each inserted file's path and type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are keyed 1, 2, 3 in insert order. insert returns the given URI with that key
         * appended, and getType and openFile look the row up by it.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.put(rows.size() + 1L, values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            // An id that was never inserted has no type.
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens, read-only, the file at the path inserted under DATA.
            return ParcelFileDescriptor.open(new File(rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        host = new Host();
        activity = host.open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void pick(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void anAssetBecomesTheNotificationSoundThroughThePermissionFlows() throws Exception {
        // MediaStore's URIs use the media authority, so the app's insert lands in this provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // MODE_ERRORED means writing settings is not allowed, so the app must ask first.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(2, 0);
        // WRITE_SETTINGS is asked for first, on the system's screen
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Comes back with result code 0 (RESULT_CANCELED). The mode was switched to allowed just
        // before, as the system screen would leave it.
        activity.onActivityResult(50, 0, null);
        // then storage
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grant result 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.run();

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification URI ends in the row id, which leads back to the path the app
        // inserted.
        File copy = new File(media.rows.get(ContentUris.parseId(sound)).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Morning Tone.mp3"), copy);
        try (InputStream asset = activity.getAssets().open("tone.mp3")) {
            // The copy's length sizes the buffer, and one read of the asset must fill it, so any
            // difference in length or content fails.
            byte[] bytes = new byte[(int) copy.length()];
            assertEquals(bytes.length, asset.read(bytes));
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        }
    }

    private void setWriteSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void aLiveStreamIsRefused() {
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted up front; row 2 is the live stream.
        pick(3, 2);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRingtoneIsRefusedWithoutTelephony() {
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // PHONE_TYPE_NONE makes the device report no telephony, so setting a ringtone is refused.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }
}
