/*
 * Runs an Android service that keeps an in-memory map of downloaded audio items, named by the file
 * that stores it. It starts downloads, deletions, loads and saves by launching other services, and
 * relays their results as local broadcasts. Callers pick a cache by file name with selectCache,
 * and switchCache either reuses a map from the static name registry or creates an empty one and
 * asks the loader service to fill it. download records the key in pendingDownloads and raises a
 * foreground notification, and the inner receivers clear that state when the downloader or updater
 * reports back. Change and save timestamps decide when the current map must be written back
 * through the saver service.
 */
package com.rentarix.axc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Retrieve and store information about cached files.</p>
 * <p>Persist data to a file with the file name provided by the owner.</p>
 */

public class AudioCacheService extends Service implements CacheController {
    /**
     * Name of the SharedPreferences file holding not-found markers; each marker key is
     * KEY_NOT_FOUND_PREFIX plus a cache file name, so a cache named songs is flagged under
     * notfound_songs.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String KEY_NOT_FOUND_PREFIX = "notfound_";
    /**
     * Process-wide registry from cache file name to map, shared by every instance of the service.
     * It is created on the first registerCache call, so it is null until then and every lookup
     * checks for that. startSaver registers a map under its name before launching the saver, which
     * receives only that name.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Set in onCreate; every broadcast helper and receiver uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * Name of the cache whose save is in flight, or empty. startSaver skips a second request for
     * the same name, and the saver receiver ignores replies for any other name and clears this on
     * SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * Name of the cache the loader is reading, or empty. loadCache skips a repeat request for the
     * same name, and the loader receiver matches replies against it and clears it when a load
     * ends.
     */
    private String loadingFileName;
    /**
     * Each receiver field is null while unregistered. onCreate registers only when the field is
     * null, and onDestroy unregisters and nulls it, so one instance never registers the same
     * receiver twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private long lastSavedTime;
    /**
     * Stamped when a save is launched and copied to lastSavedTime only when that save is
     * confirmed.
     */
    private long saveStartedTime;
    /**
     * Stamped by every status change reported through cacheListener and by each completed load or
     * merge, so hasChangedSinceSave sees those as unsaved work.
     */
    private long lastChangedTime;
    /**
     * Name of the file backing currentCache; empty until a cache is selected, and downloads
     * started before then carry an empty cache name to the downloader.
     */
    private String currentFileName = "";
    /**
     * Cache name to load once the in-flight save ends; the saver receiver loads and clears it on
     * SAVED, CANCELLED or ERROR, and loadCache clears it when that name is loaded directly.
     */
    private String queuedFileName = "";
    /**
     * Attached to every map this service makes current. It turns the map's deletion result into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path that could not be
     * deleted.
     */
    private AudioCacheMap.DeletionListener deletionListener = new AudioCacheMap.DeletionListener() {
        @Override
        public void onDeleted(String fileName, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Optional second receiver of status changes; cacheListener forwards to it after broadcasting
     * and skips it while it is null.
     */
    private CacheController.StatusListener statusListener;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the foreground start and the later progress updates all change one
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented each time download posts the foreground notification and decremented when a
     * download or updater reply counts a task as finished. Reaching zero or below resets it to 0,
     * saves if changed and leaves the foreground. Example: two downloads give 2, the first
     * completion gives 1 and the service stays in the foreground, the second gives 0 and triggers
     * the save.
     */
    private int activeTaskCount;
    /**
     * Installed on the current map. Each status change stamps lastChangedTime, so the next
     * saveIfChanged writes the map, then goes out as STATUS_CHANGE with the state's enum name and
     * the key.
     */
    private CacheController.StatusListener cacheListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.DownloadState state) {
            lastChangedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.rentarix.axc.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.rentarix.axc.extra.STATUS", state.name());
            intent.putExtra("com.rentarix.axc.extra.FILE", key);
            localBroadcaster.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };
    /**
     * Keys with a download this service is tracking. It is null when empty, so every reader checks
     * for null and every remover sets it back to null after the last key goes.
     */
    private Set<String> pendingDownloads;
    /**
     * Initial empty map; onCreate keeps it and attaches cacheListener unless it is null or the
     * shared EMPTY map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deletionListener);

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Stores or removes a map under a name: a null cache removes the entry, and a null or empty
     * name does nothing. ConcurrentHashMap rejects null values, which is why a null cache is
     * turned into a removal instead of a put.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if (name == null || name.length() == 0) return;
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }
        if (cachesByName != null) {
            if (cache != null) {
                cachesByName.put(name, cache);
            } else {
                cachesByName.remove(name);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getRegisteredCache(String name) {
        AudioCacheMap cache = null;
        if (name != null && name.length() > 0 && cachesByName != null) {
            cache = cachesByName.get(name);
        }
        return cache;
    }

    /**
     * Persists a flag under notfound_ plus the name so that mergeAndDelete skips that file from
     * then on. apply() updates the in-memory preferences at once and writes to disk in the
     * background, so isMarkedNotFound sees the flag right away.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOT_FOUND_PREFIX.concat(name), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Counts one more active task and posts the shared notification as the foreground
     * notification; a repeat call with the same id updates the notification already shown.
     */
    private void startForegroundNotification(Notification builtNotification) {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, builtNotification);
    }

    /**
     * Launches the saver service for a named map unless a save for that same name is already in
     * flight; null or empty names and null maps are ignored. The map is registered first because
     * the intent carries only the name, and saveStartedTime is stamped so a confirmed SAVED can
     * move lastSavedTime to it. It is started as a foreground service so it may run while the app
     * is in the background on newer Android versions.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length()==0) return;
        if (cache == null) return;

        if (!fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.rentarix.axc.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartedTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map registered under fileName current. If none is registered, a fresh empty map is
     * registered and loadCache asks the loader to fill it; the loader's LOADED reply calls this
     * again with merge set. If one exists, this service's listeners are attached and, when merge
     * is set, the outgoing map's items are merged into it. currentFileName is updated in both
     * cases.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap cache = getRegisteredCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deletionListener);
            currentCache.cacheListener = cacheListener;
            registerCache(fileName, currentCache);
            loadCache(fileName);
        } else {
            cache.deletionListener = deletionListener;
            cache.cacheListener = cacheListener;
            if (merge) {
                // Merging is skipped when the registered map is already the current one, so a map
                // is never merged into itself.
                if (currentCache != null && cache != currentCache) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Reads the flag markNotFound writes; false for a null or empty name and when no flag exists.
     */
    private static boolean isMarkedNotFound(Context context, String name) {
        boolean notFound = false;
        if (name != null && name.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(KEY_NOT_FOUND_PREFIX.concat(name), false);
            }
        }
        return notFound;
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * confirmed save; runs on destroy and whenever the last active task ends.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Tells listeners a requested key is already on disk, using the same FROM_URI and TO_PATH
     * extras as DOWNLOADED so receivers can handle both alike.
     */
    private void broadcastAlreadyInCache(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.rentarix.axc.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentarix.axc.extra.FROM_URI", key);
        intent.putExtra("com.rentarix.axc.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Re-registers the outgoing map under its own name before saving, because selectCache replaces
     * currentCache right after this and the saver finds the map only by name.
     */
    private void saveCurrent() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Both times come from System.currentTimeMillis(). lastSavedTime is set only when the saver
     * confirms SAVED, to the time that save started, so a failed or cancelled save leaves the
     * cache counted as changed.
     */
    private boolean hasChangedSinceSave() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Creates the builder once on the audio_cache channel, which onCreate creates on Android O and
     * later. It is ongoing and alerts only once, so it stays up during downloads and repeated
     * progress updates make no sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves currentCache, whatever map is registered under fileName; when startSaver
     * launches a save it first registers currentCache under that name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Creates the set on first use; adding a key already present changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Starts the loader service for a name unless that name is already loading; null or empty
     * names are ignored. loadingFileName is set so the loader receiver can match replies, and a
     * queued request for the same name is dropped because this call covers it.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        if (!fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rentarix.axc.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * This and the setters below delegate to the current map and do nothing when there is none, as
     * after onDestroy sets currentCache to null.
     */
    public final void setItemSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    public final void updateItem(String key, int size, CacheItem.DownloadState state) {
        if (currentCache != null) {
            currentCache.updateItem(key, size, state);
        }
    }

    public final void setItemState(String key, CacheItem.DownloadState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    /**
     * Reports a finished download with its source key and local path; sent for downloads in the
     * current map and for downloads the updater recorded in another cache file.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.rentarix.axc.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentarix.axc.extra.FROM_URI", key);
        intent.putExtra("com.rentarix.axc.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The receivers set this flag to true on DOWNLOADED, and deleteCache sets it to false once the
     * file is gone.
     */
    public final void setItemFlag(String key, boolean value) {
        if (currentCache != null) {
            currentCache.setFlag(key, value);
        }
    }

    /**
     * Used both by the map's deletion listener and by the callback in deleteCache.
     */
    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.rentarix.axc.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentarix.axc.extra.FROM_URI", key);
        intent.putExtra("com.rentarix.axc.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * ERROR with an empty FILE extra and no message, for failures not tied to a key: failed loads
     * and saves, or a download error that came without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.rentarix.axc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentarix.axc.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * ERROR naming the key and carrying a readable message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.rentarix.axc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentarix.axc.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.rentarix.axc.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The LOADED reply then
     * merges the current map into the loaded one, makes it current, deletes its file and marks it
     * not found. Names already marked not found and the current name are skipped, an empty name
     * does nothing, and the name must not be null.
     */
    public final void mergeAndDelete(String fileNameToDelete) {
        if (fileNameToDelete.length() > 0) {
            if (isMarkedNotFound(this, fileNameToDelete)) return;
            if (!fileNameToDelete.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.rentarix.axc.extra.FILENAME", fileNameToDelete);
                loaderIntent.putExtra("com.rentarix.axc.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Switches to the cache named fileName, which must not be null; selecting the current name
     * again does nothing. When another named cache is current it is saved first and replaced
     * without merging. When the current map has no name yet, its items are merged into the
     * selected map, so downloads made before any selection are kept: selecting songs then carries
     * them into the songs map.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    saveCurrent();
                    switchCache(fileName, false);
                } else {
                    switchCache(fileName, true);
                }
            } else {
                switchCache(fileName, false);
            }
        }
    }

    /**
     * Null-safe: a null set or a null key counts as not pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Download with no overwrite and no autoplay.
     */
    public final boolean startDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already on disk, or a download was started.
     * Returns false for a null or empty key, when no map is current, or when caching is disabled.
     * A downloaded entry whose file has vanished, or a call with overwrite set, falls through to a
     * fresh download.
     */
    public final boolean download(final String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        String notificationText = "";
        // A tracked key is not started twice; a null key passes this check because isPending
        // treats it as not pending.
        if (isPending(key)) {
            // Already downloading
            return true;
        }

        if (currentCache != null && key != null && key.length() > 0) {
            // Reuse needs both the map's downloaded mark and a file still present at its path; the
            // state becomes READY so listeners see the item as usable.
            if (!overwrite && currentCache.isDownloaded(key)) {
                String filePath = currentCache.getFilePath(key);
                File file = new File(filePath);
                if (file.exists()) {
                    // File already exists
                    currentCache.setState(key, CacheItem.DownloadState.READY);
                    broadcastAlreadyInCache(key, filePath);
                    return true;
                }
            }
            boolean isCacheEnabled = CachePreferences.isCacheEnabled();

            // Each started download adds one active task through startForegroundNotification,
            // matched by one decrement when the downloader or updater reports back.
            if (isCacheEnabled) {
                startForegroundNotification(getNotificationBuilder()
                        .setContentText(notificationText)
                        .build());
                // The state becomes QUEUED and the cache directory is created before the file path
                // is generated, so the downloader has a directory to write into.
                currentCache.setState(key, CacheItem.DownloadState.QUEUED);
                File directory = new File(currentCache.getDirectory());
                directory.mkdirs();

                String filePath = currentCache.generateFilePath(key);
                currentCache.setPath(key, filePath);

                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.rentarix.axc.extra.FROM_URI", key);
                downloader.putExtra("com.rentarix.axc.extra.TO_PATH", currentCache.getFilePath(key));
                downloader.putExtra("com.rentarix.axc.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.rentarix.axc.extra.AUTOPLAY", autoPlay);
                // The cache name travels with the request and comes back in the downloader's
                // broadcasts; FileDownloaderReceiver compares it with currentFileName to tell
                // whether a reply belongs to the current map.
                downloader.putExtra("com.rentarix.axc.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra("com.rentarix.axc.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloader.putExtra("com.rentarix.axc.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader always gets OVERWRITE false here; the overwrite argument only
                // decides above whether an existing file is reused.
                downloader.putExtra("com.rentarix.axc.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.rentarix.axc.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloader);

                // The key is recorded only after the downloader starts, so a second call for it
                // returns true at the top.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends CANCEL to the downloader only for keys in QUEUED or DOWNLOADING state; the CANCELLED
     * reply then updates the state and counters. Other states, a null or empty key, or no current
     * map do nothing.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.DownloadState state = currentCache.getState(key);
            if (state == CacheItem.DownloadState.QUEUED || state == CacheItem.DownloadState.DOWNLOADING) {
                Intent i = new Intent("com.rentarix.axc.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.rentarix.axc.extra.FROM_URI", key);
                i.putExtra("com.rentarix.axc.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.rentarix.axc.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(i);
            }
        }
    }

    /**
     * Returns true when caching is enabled and the current map has the key as downloaded, whether
     * or not a file was found. An existing file is deleted by a FileDeleteTask, which reports
     * later through the callback; a missing file resets the entry at once.
     */
    public final boolean deleteCache(final String key) {
        if (currentCache != null && key != null && key.length() > 0 && CachePreferences.isCacheEnabled()
                && currentCache.isDownloaded(key)) {
            FileDeleteTask.DeleteCallback callback;
            final String path = currentCache.getFilePath(key);
            // With a null or empty path nothing is reset, and true is still returned.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback holds the map that was current at call time, so a cache switch
                    // before the deletion finishes still updates the map that owned the file.
                    final AudioCacheMap cache = currentCache;
                    callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // Same reset as the missing-file branch below: flag cleared and
                                // state READY.
                                cache.setFlag(key, false);
                                cache.setState(key, CacheItem.DownloadState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    new FileDeleteTask(callback).execute(path);
                } else {
                    currentCache.setFlag(key, false);
                    currentCache.setState(key, CacheItem.DownloadState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when no map is current; the getters below likewise answer
     * false or an empty string then.
     */
    public final CacheItem getCacheItem(String key) {
        return currentCache != null
                ? currentCache.getItem(key)
                : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return currentCache != null && currentCache.containsItem(key);
    }

    public final boolean isDownloaded(String key) {
        return currentCache != null && currentCache.isDownloaded(key);
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final String getFilePath(final String key) {
        return currentCache != null
                ? currentCache.getFilePath(key)
                : "";
    }

    public final String getFileNameFor(final String key) {
        return currentCache != null
                ? currentCache.getFileNameFor(key)
                : "";
    }

    /**
     * Sent after a load for the current name completes and after a merge-and-delete load
     * completes.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.rentarix.axc.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentarix.axc.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled load and a cancelled save; the FILENAME extra is the only thing
     * carried.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.rentarix.axc.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rentarix.axc.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    /**
     * Sets up the broadcaster and the notification channel, makes sure a map is current with
     * cacheListener attached, and registers one receiver each for the downloader, saver, loader
     * and updater. Registering the saver and loader receivers also resets their in-flight names to
     * empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only on Android O and later; the builder names audio_cache on every
        // version, and NotificationCompat ignores the channel on older ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The comparison is by identity: only the EMPTY instance itself is replaced, not a
        // different map that holds no items.
        if (currentCache==null
                || currentCache==AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deletionListener);
        }
        currentCache.cacheListener = cacheListener;
        if (downloaderReceiver == null) {
            // Downloader replies reach this receiver only through LocalBroadcastManager, which
            // delivers within this process.
            IntentFilter intentFilter = new IntentFilter("com.rentarix.axc.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.rentarix.axc.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.rentarix.axc.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.rentarix.axc.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.rentarix.axc.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentarix.axc.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.rentarix.axc.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.rentarix.axc.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentarix.axc.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.rentarix.axc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.rentarix.axc.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.rentarix.axc.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentarix.axc.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.rentarix.axc.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.rentarix.axc.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters every receiver first so no reply can reach the map after it is dropped, then
     * saves if changed, then detaches listeners and clears currentCache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentCache is cleared; startSaver registers the map in the static
        // registry, which outlives this instance, so the saver can still find it by name.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.cacheListener = null;
            currentCache.deletionListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.rentarix.axc.AudioCache.action.START")) {
            // No action needed
        } else if (action.equals("com.rentarix.axc.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE and LOAD_CACHE fall back to currentFileName when the intent carries no
            // name.
            String fileName = intent.getStringExtra("com.rentarix.axc.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED the save waits on hasChangedSinceSave; saveCache saves
            // currentCache under the resolved name even when that name came from the intent and
            // differs from currentFileName, and startSaver ignores a name that is still empty.
            boolean onlyIfChanged = intent.getBooleanExtra("com.rentarix.axc.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasChangedSinceSave()) {
                    saveCache(fileName);
                }
            } else {
                saveCache(fileName);
            }
        } else if (action.equals("com.rentarix.axc.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.rentarix.axc.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // An empty name with no current name reaches loadCache, which ignores it.
            loadCache(fileName);
        } else if (action.equals("com.rentarix.axc.AudioCache.action.SET_ITEM")) {
            // No action needed
        } else if (action.equals("com.rentarix.axc.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.rentarix.axc.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.rentarix.axc.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.rentarix.axc.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.rentarix.axc.extra.AUTOPLAY_INTENT");
            // The result is not reported back to the sender; listeners learn the outcome from the
            // broadcasts download and the receivers send.
            download(key, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.rentarix.axc.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.rentarix.axc.extra.FROM_URI");
            deleteCache(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles replies from the updater service, which records downloads finished for a cache name
     * other than the current one. On SAVED it fires the autoplay PendingIntent when asked and
     * always broadcasts DOWNLOADED; for a key still pending it also removes it and ends one active
     * task. CANCELLED and ERROR only do that bookkeeping for pending keys and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentarix.axc.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.rentarix.axc.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Done
                    String path = intent.getStringExtra("com.rentarix.axc.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.rentarix.axc.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.rentarix.axc.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // send throws CanceledException when the PendingIntent was
                                // cancelled; it is ignored so the bookkeeping below still runs.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // A key is still pending only when the downloader reply did not already clear
                    // it, so one download never ends two active tasks.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeTaskCount--;
                        // When the last task ends the map is saved if changed and the notification
                        // is removed along with the foreground state.
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.rentarix.axc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.rentarix.axc.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.rentarix.axc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.rentarix.axc.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A reply concerns the current map when its cache name equals
     * currentFileName or the map already holds its key, and only then are state, pending set,
     * counters and notification touched. A DOWNLOADED reply for another cache name is also passed
     * to the updater service so that cache file records it.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.rentarix.axc.extra.AUDIO_CACHE_FILENAME");
            // A missing name counts as not for the current cache. Example: a download started
            // while songs was current and finishing after a switch to podcasts has forCurrentCache
            // false.
            boolean forCurrentCache = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.rentarix.axc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // In progress
                String key = intent.getStringExtra("com.rentarix.axc.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The key check lets a reply for another cache name still update the current
                    // map when that map tracks the same key.
                    if (forCurrentCache || currentCache.containsItem(key)) {
                        String path = intent.getStringExtra("com.rentarix.axc.extra.TO_PATH");

                        // Change status
                        currentCache.setState(key, CacheItem.DownloadState.DOWNLOADING);
                        // Adding the key again changes nothing when download already recorded it.
                        addPending(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.rentarix.axc.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.rentarix.axc.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.rentarix.axc.extra.TO_PATH", path);
                        localBroadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.rentarix.axc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Complete
                String key = intent.getStringExtra("com.rentarix.axc.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || currentCache.containsItem(key)) {
                        // In current cache
                        String path = intent.getStringExtra("com.rentarix.axc.extra.TO_PATH");
                        currentCache.setFlag(key, true);
                        currentCache.setState(key, CacheItem.DownloadState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.rentarix.axc.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.rentarix.axc.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // Decided before the key is removed below, since removal makes isPending
                        // false; for the current cache a task is counted off even when the key was
                        // not pending.
                        boolean decrementTask = forCurrentCache || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decrementTask) {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map holds the key, so a download started
                    // under another cache name is recorded in that cache's file too.
                    if (!forCurrentCache) {
                        // Record the download in the cache file it was started for
                        String path = intent.getStringExtra("com.rentarix.axc.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.rentarix.axc.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
                            // included, into the updater request; the three puts that follow set
                            // the cache name, key and path explicitly.
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.rentarix.axc.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("com.rentarix.axc.extra.KEY", key);
                            updateIntent.putExtra("com.rentarix.axc.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.rentarix.axc.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.rentarix.axc.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || currentCache.containsItem(key)) {
                        // Missing byte counts default to 0 and are cast to int for setProgress.
                        long progress = intent.getLongExtra("com.rentarix.axc.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.rentarix.axc.extra.TOTAL_BYTES", 0L);

                        String text = "";
                        // The text shown is the last path segment of TO_PATH: a path ending in
                        // /a.mp3 shows a.mp3, a path with only backslashes is split on the last
                        // one, and a path with neither is shown whole.
                        String rawText = intent.getStringExtra("com.rentarix.axc.extra.TO_PATH");
                        if (rawText != null) {
                            text = rawText;
                            int sep = text.lastIndexOf('/');
                            if (sep < 0) {
                                sep = text.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                text = text.substring(sep + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.rentarix.axc.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelled
                String key = intent.getStringExtra("com.rentarix.axc.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || currentCache.containsItem(key)) {
                        // The state becomes CANCELLED even when no task is counted off.
                        currentCache.setState(key, CacheItem.DownloadState.CANCELLED);
                        if (forCurrentCache || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.rentarix.axc.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error
                String key = intent.getStringExtra("com.rentarix.axc.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || currentCache.containsItem(key)) {
                        // A downloader message is forwarded with the key; without one a generic
                        // ERROR with an empty FILE goes out.
                        currentCache.setState(key, CacheItem.DownloadState.ERROR);

                        String errorMessage = intent.getStringExtra("com.rentarix.axc.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.rentarix.axc.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.rentarix.axc.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.rentarix.axc.extra.FILE", key);
                            localBroadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentCache || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A plain LOADED for the current name makes the registered map
     * current, merging the previous map in, and broadcasts LOADED; a LOADED for a name that is no
     * longer current only clears loadingFileName. Replies flagged MERGE_AND_DELETE come from
     * mergeAndDelete and follow their own path.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentarix.axc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Done
                String fileName = intent.getStringExtra("com.rentarix.axc.extra.FILENAME");
                if (fileName != null && fileName.length()>0) {
                    // Example: with songs current, mergeAndDelete(old) loads old; the map
                    // registered as old receives the songs items, becomes current and is
                    // registered as songs, then old's file is deleted, old is marked not found and
                    // dropped from the registry.
                    boolean merge = intent.getBooleanExtra("com.rentarix.axc.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean done = false;
                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = getRegisteredCache(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deletionListener = deletionListener;
                                    cache.cacheListener = cacheListener;

                                    if (currentCache != null && cache != currentCache) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    // Registered under the unchanged current name, so a later save
                                    // of currentFileName writes the merged map.
                                    registerCache(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the deletion result is ignored because markNotFound
                                // below stops later attempts regardless.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Result is not used
                                        }
                                    };
                                    new FileDeleteTask(callback).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0) {
                                    if (cachesByName != null) {
                                        cachesByName.remove(fileName);
                                    }
                                }
                                // done stays false when no map is registered under that name, and
                                // then nothing is broadcast.
                                done = true;
                            }
                        }
                        if (done) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // A completed load counts as a change, so the next saveIfChanged writes
                        // the loaded and merged map back.
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.rentarix.axc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancelled
                String fileName = intent.getStringExtra("com.rentarix.axc.extra.FILENAME");
                // Replies for a name that is not currently loading are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.rentarix.axc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // File not found
                String fileName = intent.getStringExtra("com.rentarix.axc.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.rentarix.axc.extra.MERGE_AND_DELETE", false);
                // For a merge request the missing file is marked so mergeAndDelete does not ask
                // again, and no error is broadcast since there is nothing to merge.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.rentarix.axc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Error
                String fileName = intent.getStringExtra("com.rentarix.axc.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.rentarix.axc.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped without a broadcast; the file is not marked, so a later
                // mergeAndDelete tries it again.
                if (!merge) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies for the name in savingFileName only, so a reply for any other name is
     * ignored. Each outcome clears savingFileName, letting the next startSaver for that name run,
     * and then starts loading any queued cache name. SAVED is relayed as this service's own SAVED
     * broadcast, CANCELLED as CANCELLED and ERROR as a generic ERROR.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentarix.axc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Done
                String fileName = intent.getStringExtra("com.rentarix.axc.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a confirmed save advances lastSavedTime, and hasChangedSinceSave
                    // depends on that. It takes the time the save started, so changes made while
                    // it ran still count.
                    lastSavedTime = saveStartedTime;
                    Intent intentToSend = new Intent();
                    intentToSend.setAction("com.rentarix.axc.AudioCache.broadcast.SAVED");
                    intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToSend.putExtra("com.rentarix.axc.extra.FILENAME", fileName);
                    localBroadcaster.sendBroadcast(intentToSend);
                    savingFileName = "";
                    // The queued load starts only after the saver has replied, whatever the
                    // outcome.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.rentarix.axc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancelled
                String fileName = intent.getStringExtra("com.rentarix.axc.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.rentarix.axc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Error
                String fileName = intent.getStringExtra("com.rentarix.axc.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }


}
