/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its worker thread, one
 * intent at a time, and reports each outcome through LocalBroadcastManager broadcasts.
 * onHandleIntent dispatches on the action. LOAD reads a file through Playlist.PlaylistLoader,
 * EXPAND builds a new playlist from currentPlaylist plus four string-array resources, and SAVE
 * writes currentPlaylist to a file. Each status change goes through setStatus, which stores it in
 * a field and in private SharedPreferences, so the static readStatus helpers can report progress
 * to other components. CANCEL is handled in onStartCommand on the main thread, which lets it flag
 * a loader or expander that onHandleIntent is still running.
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

public class Audioplayer_1621259835_2707326400_PlaylistManager extends IntentService {

    /**
     * Common prefix of every ACTION_ and broadcast constant below, though not of the EXTRA_ keys;
     * other code reaches it through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.rentarix.axc.Audioplayer_1621259835_2707326400.PlaylistManager.";

    private static final String ACTION_LOAD = "com.rentarix.axc.Audioplayer_1621259835_2707326400.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.rentarix.axc.Audioplayer_1621259835_2707326400.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.rentarix.axc.Audioplayer_1621259835_2707326400.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.rentarix.axc.Audioplayer_1621259835_2707326400.PlaylistManager.action.CANCEL";

    /**
     * The status is stored in this preferences file under PREF_STATUS, so the static helpers can
     * read it without a service instance.
     */
    private static final String PREFS_NAME = "com.rentarix.axc.Audioplayer_1621259835_2707326400.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.rentarix.axc.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.rentarix.axc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentarix.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentarix.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.rentarix.axc.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.rentarix.axc.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so getCurrentPlaylist and setCurrentPlaylist share it across components; a
     * successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.rentarix.axc.Audioplayer_1621259835_2707326400.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.rentarix.axc.Audioplayer_1621259835_2707326400.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.rentarix.axc.Audioplayer_1621259835_2707326400.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.rentarix.axc.Audioplayer_1621259835_2707326400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = "com.rentarix.axc.Audioplayer_1621259835_2707326400.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL in onStartCommand; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last setStatus value; broadcastError and the NOT_LOADED broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1621259835_2707326400_PlaylistManager() {
        super("Audioplayer_1621259835_2707326400_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age; an intent without this
     * extra gets 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1621259835_2707326400_PlaylistManager.class
        );

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    /**
     * Returns null on any failure and leaves the reason in status. Age is the start time minus
     * loader.timestamp. For example, a start of 10,000 and a timestamp of 4,000 give an age of
     * 6,000, so a max of 5,000 yields STALE, while a max of 0 reads the playlist. A timestamp
     * later than the start gives a negative age, which a positive max treats as STALE. On success,
     * AudioService.onPlaylistLoaded runs before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                // Captured before open, so the time spent opening does not count toward the age.
                long before = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = before - loader.timestamp;
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }


            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws for a stored string that names no
     * PlaylistStatus constant; setStatus only ever writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;

    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * A null playlist, a null or empty filename, or an IOException each fall through to
     * ERROR_SAVING and an error broadcast. Success returns early after SAVED and the saved
     * broadcast, so the error path runs only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {

            // Written before saving, so isSavingOrExpanding reports it during the write and
            // onDestroy leaves this loader uncancelled.
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so a CANCEL or onDestroy can reach the loader doing the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is written before the preference, and commit is synchronous, so other components
     * see the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatusPref(PREF_STATUS, status);

    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();

        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Sends the current status name, so callers must call setStatus first; filename and playlistId
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the persisted status rather than the field, so they work from any component with
     * a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;

    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast sent from onHandleIntent depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running save is left alone; only loading or expanding work still pending or running is
        // cancelled on destroy.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 h, since 24*60*60*1000 = 86,400,000 ms, which fits in an int.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation wins over the result, so even a playlist that loaded is
                    // discarded and reported as CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent bcastIntent = new Intent();

                            bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;

                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(bcastIntent);
                        }

                    } else {

                        // Covers STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS tells receivers
                        // which one applied.
                        Intent bcastIntent = new Intent();

                        bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        bcastIntent.putExtra(EXTRA_STATUS, status.name());

                        bcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(bcastIntent);

                    }
                } else {

                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local snapshot, so a setCurrentPlaylist call during the expansion cannot swap
                // the source.
                Playlist current = currentPlaylist;
                String currentPlaylistId = null;

                if (current != null) {
                    currentPlaylistId = current.id;

                    // The caller must supply all four ids as string-array resources; 0 is only the
                    // fallback when an extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, because "".equals(null) is false, and is
                    // then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;

                    } else if (current != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // Copies the current playlist's id, name and metadata, then expands
                            // with the four arrays; the field lets CANCEL reach it while it runs.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {

                                expander.author = current.author;
                                expander.description = current.description;

                                expander.category = current.category;
                                expander.artwork = current.artwork;

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrived during expand() wins over a built playlist.
                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // EXPANDED broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            Intent bcastIntent = new Intent();

                            bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(bcastIntent);

                        }

                        // The save runs after the EXPANDED broadcast and moves status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);

                    }
                } else {
                    // Reached when there is no current playlist to expand, so the error carries no
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // savePlaylist reports ERROR_SAVING itself when currentPlaylist is null.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once. The
     * intent is still passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);

    }
}
