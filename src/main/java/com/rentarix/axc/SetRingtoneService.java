/*
 * Runs one intent at a time on the IntentService worker and answers each with a single local
 * broadcast in the default category, so receivers must register with that category. onHandleIntent
 * picks the shared folder from the sound type and copies the stream from open into a file named by
 * fileName. It then inserts that file into the media store and points the system default of that
 * type at the URI it gets back. Any IOException or RuntimeException on the way turns the reply
 * into the error broadcast instead.
 */
package com.rentarix.axc;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE): it
 * copies the track (AUDIO_ITEM, an asset under AUDIO_FOLDER or a file) to the shared folder of
 * that sound type, registers the copy with the media store as that kind of sound and sets it as
 * the default. It reports RINGTONE_SET or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name, both read and sent, starts with this, for example PREFIX +
     * "ERROR".
     */
    private static final String PREFIX = "com.rentarix.axc.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone. A type that is neither alarm nor notification is copied
        // to the ringtones folder, but the flags below are only true for an exact match.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), fileName(item));
            // The result of mkdirs is not checked, so a folder that cannot be made shows up as the
            // IOException from opening the FileOutputStream.
            target.getParentFile().mkdirs();
            // Try-with-resources closes both streams, output first, even when the copy throws.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                // With a 16384-byte buffer, a blocking read never returns 0, so the loop ends only
                // at end of stream (-1).
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For the three known types, exactly one of these three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // getContentUriForPath chooses the internal or external audio table from where the
            // path lies.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            // A null URI becomes an IOException, so it gets the same error reply as a failed copy.
            if (uri == null) {
                throw new IOException("The media store did not take " + target);
            }
            // This writes a system setting. A SecurityException here is a RuntimeException, so it
            // is reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply.setAction(PREFIX + "RINGTONE_SET");
            reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            reply.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null message into "null", so the extra is always present.
            reply.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is opened inside the folder when one is given: folder "audio" and url
            // "tone.mp3" open "audio/tone.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // A URL with a scheme is opened as a URL stream; anything else is read as a local file
        // path.
        return item.url.contains("://") ? new URL(item.url).openStream() : new FileInputStream(item.url);
    }

    /** The track's title made safe as a file name, with the extension of its file. */
    private static String fileName(AudioItem item) {
        String path = item.url.replaceFirst("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".mp3";
        String title = item.title != null && item.title.length() > 0 ? item.title : name;
        return title.replaceAll("[^A-Za-z0-9 ._-]", "_") + extension;
    }
}
