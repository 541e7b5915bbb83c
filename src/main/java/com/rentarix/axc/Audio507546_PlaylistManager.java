/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * status field and in private SharedPreferences, and the static is… helpers read those preferences
 * so other components can check progress. The loaded or expanded playlist is kept in the static
 * currentPlaylist. Expand and save read that field, so they only have input after a successful
 * load or a setCurrentPlaylist call. A cancel intent is caught in onStartCommand on the main
 * thread, where it sets the volatile flag and the loader or expander state that the worker checks
 * after each step.
 */
package com.rentarix.axc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio507546_PlaylistManager extends IntentService {
    /**
     * setStatus stores the status enum name under this key, in the preferences file named PACKAGE
     * + ".PlaylistManager"; readStatus reads the same key from the same file.
     */
    static final String STATUS_KEY = "STATUS";
    public static final String PACKAGE = "com.rentarix.axc.Audio507546";
    public static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.rentarix.axc.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentarix.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.rentarix.axc.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.rentarix.axc.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentarix.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.rentarix.axc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Shared by every service instance and by callers of the static accessors; load and expand
     * replace it only on success, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each load or save puts a new loader here.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a cancel intent and never reset in this class, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the last value passed to setStatus; the broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;

    public Audio507546_PlaylistManager() {
        super("Audio507546_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness test in loadPlaylist, so any readable saved
     * playlist is accepted; intents without this extra fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio507546_PlaylistManager.class);
        intent.putExtra(Audio507546_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio507546_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored string must be the
     * name of a PlaylistStatus constant, since valueOf throws on any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus loaderStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(Audio507546_PlaylistManager.PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(Audio507546_PlaylistManager.STATUS_KEY)) {
            loaderStatus = PlaylistStatus.valueOf(
                    preferences.getString(Audio507546_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return loaderStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus loaderStatus = readStatus(context);
        return loaderStatus == PlaylistStatus.LOADING || loaderStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus loaderStatus = readStatus(context);
        return loaderStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus loaderStatus = readStatus(context);
        return loaderStatus == PlaylistStatus.SAVING || loaderStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast below is sent through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Abort unfinished work, but let a pending save run to completion
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // The status is stored before the file is touched, so isLoadingOrExpanding reports
            // true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is one day; a value of 0 or less disables the age check in loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is tested before the null result, so a cancelled load is reported
                // as ACTION_ERROR with CANCELLED_LOADING rather than as not loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist already see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing; the four arrays are
                // read from these ids and passed to expand in this order.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist resultPlaylist;
                // A cancel that arrived before this point ends the request here with
                // CANCELLED_EXPANDING and no result.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    resultPlaylist = null;
                    return;
                } else if (playlist == null) {
                    resultPlaylist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        resultPlaylist = null;
                    } else {
                        // Kept in the field so that onStartCommand and onDestroy can cancel it
                        // while expand is running.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            // The id and name come from the constructor and the other metadata
                            // from the current playlist, so the expanded playlist keeps all of
                            // them.
                            playlistExpander.author = playlist.author;
                            playlistExpander.description = playlist.description;
                            playlistExpander.category = playlist.category;
                            playlistExpander.artwork = playlist.artwork;
                            resultPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            resultPlaylist = null;
                        }
                    }
                }
                // The expander's cancel flag is checked first, so a cancel during expand is
                // reported as cancelled even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (resultPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the new playlist before the broadcast is sent and
                    // before the static field is replaced.
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    if (resultPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = resultPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save reuses this request's filename and moves the status on to SAVING,
                    // then to SAVED or ERROR_SAVING, each with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(resultPlaylist, filename);
                    }
                }
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; a null playlist or an empty filename ends in
            // ERROR_SAVING inside savePlaylist.
            Playlist resultPlaylist = currentPlaylist;
            savePlaylist(resultPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue, so a
     * cancel reaches work already in progress instead of waiting behind it. The cancel intent is
     * still passed to super, so it also reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field and the stored preference in step; commit writes synchronously, so the
     * static helpers see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus loaderStatus) {
        status = loaderStatus;
        saveStatus(STATUS_KEY, loaderStatus);
    }

    private void saveStatus(String statusKey, PlaylistStatus loaderStatus) {
        SharedPreferences prefs = getSharedPreferences(Audio507546_PlaylistManager.PACKAGE + ".PlaylistManager", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(statusKey, loaderStatus.name());
        editor.commit();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The clock is read before opening, so the age compares the file's own timestamp with
            // the time of the request.
            long tstamp = System.currentTimeMillis();
            loader.open(this, filename);
            // If the loader was cancelled but did not fail, no status is set here and null is
            // returned; the caller then reports the cancellation.
            if (!loader.isCancelled() &&
                !loader.hasFailed()) {

                // Example: with a one-day limit of 86400000 and a timestamp 90000000 ms old, the
                // age exceeds the limit, so the status becomes STALE and null is returned; a
                // negative age, from a timestamp in the future, is also treated as stale.
                long playlistAge = tstamp - loader.timestamp;
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file maps to NOT_FOUND and any other I/O failure maps to ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist resultPlaylist, String filename) {
        if (resultPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save reuses the loader field, so onDestroy sees the SAVING status and leaves this
        // loader running.
        loader = new Playlist.PlaylistLoader(resultPlaylist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers set the error status before calling;
     * the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
