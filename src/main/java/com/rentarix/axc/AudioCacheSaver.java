package com.rentarix.axc;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to that file in the app's files and
 * reports SAVED or ERROR with FILENAME. It runs in the foreground, as it is started.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.rentarix.axc.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache services that run in the foreground. */
    static void startForeground(Service service) {
        // Both cache services use this notification id, so they share one notification.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        service.startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is called on every start, before super queues the intent, so the service is in the
        // foreground while the work runs.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // A file name with no registered map also reports ERROR, and nothing is written.
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
        if (cache != null) {
            try {
                // The file is replaced whole through write's temporary file.
                cache.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.rentarix.axc.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
