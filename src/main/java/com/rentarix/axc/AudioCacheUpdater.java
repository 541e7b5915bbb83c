/*
 * Decides which map to change: the one AudioCacheService has registered under the given file name,
 * else the file's contents, else a new empty map. In each case it marks the key and writes the
 * result back to the file. The reply carries every extra of the request, whichever result it
 * reports.
 */
package com.rentarix.axc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file it was started for
 * (AUDIO_CACHE_FILENAME) when that is not the current cache, and reports SAVED with the
 * request's extras, or ERROR with KEY. It runs in the foreground, as it is started.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.rentarix.axc.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.rentarix.axc.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes into the foreground on every start command, before the intent is queued for
        // onHandleIntent.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, ends here with no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
            if (cache == null) {
                // A map made here is not registered, so the written file is its only record.
                cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // setPath comes first because obtain creates the entry there. Each of the three calls
            // then reports to the map's cacheListener, if one is set.
            cache.setPath(key, path);
            cache.setFlag(key, true);
            cache.setState(key, CacheItem.DownloadState.DOWNLOADED);
            cache.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.rentarix.axc.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras returns KEY, PATH and AUDIO_CACHE_FILENAME to receivers of
        // both SAVED and ERROR.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
