/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * load reads a file through Playlist.PlaylistLoader, expand builds a new playlist from four
 * string-array resources through Playlist.PlaylistExpander, and save writes the current playlist
 * to a file. Progress is tracked as a PlaylistStatus kept in a field and also written to shared
 * preferences, so the static helpers can query it from other components. The loaded or expanded
 * playlist is held in a static field shared across instances. Cancel requests skip the queue in
 * onStartCommand and flag the running worker objects.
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

public class Audioplayer_1615814308_e6dc75223d_PlaylistManager extends IntentService {
    // Intent Actions
    public static final String ACTION_PREFIX = "com.rentarix.axc.Audioplayer_1615814308_e6dc75223d.PlaylistManager.";
    /**
     * Request actions are private; createLoadIntent is the only shown helper that builds one for
     * use by other classes.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Result broadcasts go through LocalBroadcastManager, so only receivers in this app process
     * get them, and each carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Error broadcasts carry EXTRA_STATUS with the failing status name and, where known, the
     * filename or playlist id.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent Extra Params
    public static final String EXTRA_MAX_AGE = "com.rentarix.axc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.rentarix.axc.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentarix.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent's filename is not the empty string.
     */
    public static final String EXTRA_SAVE = "com.rentarix.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.rentarix.axc.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.rentarix.axc.PlaylistManager.extra.PLAYLIST_ID";

    // Shared Preferences name and keys
    private static final String SHARED_PREFS_NAME = "com.rentarix.axc.Audioplayer_1615814308_e6dc75223d.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Current Playlist Selection
    private static Playlist currentPlaylist;
    // Worker objects
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Worker fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent assigns and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request in onStartCommand; load checks it after its work and expand
     * checks it before its work.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * broadcastError reads this field, not the preferences, so callers set the status before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // persisted in shared preferences

    public Audioplayer_1615814308_e6dc75223d_PlaylistManager() {
        super("Audioplayer_1615814308_e6dc75223d_PlaylistManager");
    }

    /**
     * A max age of zero skips the staleness check, so a saved file loads whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1615814308_e6dc75223d_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1615814308_e6dc75223d_PlaylistManager.class);
        intent.putExtra(Audioplayer_1615814308_e6dc75223d_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1615814308_e6dc75223d_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any component
     * without a service instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    /**
     * error stays true unless the write succeeds, so a null playlist, a null or empty filename, or
     * an IOException each end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean error = true;

        if (p != null) {
            if (filename != null && !"".equals(filename)) {
                // With status SAVING, onDestroy leaves playlistLoader alone, so the write below is
                // not marked cancelled.
                setStatus(PlaylistStatus.SAVING);
                playlistLoader = new Playlist.PlaylistLoader(p);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        error = false;
                        // SAVED is stored before the broadcast so receivers calling readStatus see
                        // the final value.
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch(IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit is synchronous, so other components calling readStatus see the new value
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when open succeeds and the data is fresh; every other path returns
     * null with status ERROR_LOADING, STALE or NOT_FOUND, or unchanged when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before open so time spent opening does not count toward the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // cancelled or failed: no playlist to return
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - playlistLoader.timestamp;
                    // Example: maxAge 86400000 and a timestamp written 90000000 ms ago gives age
                    // 90000000 > maxAge, so STALE; a timestamp in the future gives a negative age,
                    // also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on the worker thread, before onHandleIntent sends
                        // ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent and every broadcast helper use broadcastManager, so it must be set here
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader holds the playlist being written, so it is not cancelled; in
        // other states a pending or running loader is marked CANCELLED by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // The cancel flag is checked first, then the worker objects, since
                    // onStartCommand may have cancelled either while loadPlaylist ran.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast so receivers
                                // calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status left by loadPlaylist, such as STALE or NOT_FOUND, is sent
                            // so receivers can tell why nothing was loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already set by an earlier load, expand or
                // setCurrentPlaylist; without one the request ends in ERROR_EXPANDING.
                Playlist p = currentPlaylist;
                if (p != null) {
                    String id = p.id;
                    // A missing resource extra defaults to 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check when EXTRA_SAVE is true, and savePlaylist
                    // then rejects it with ERROR_SAVING.
                    boolean save = !("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources r = getResources();
                        if (r != null) {
                            playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (playlistExpander != null) {
                                // acquire resources (arrays of filenames, titles, descriptions and trackTypes)
                                String[] names = r.getStringArray(filesResID);
                                String[] titles = r.getStringArray(titlesResID);
                                String[] descriptions = r.getStringArray(descriptionsResID);
                                String[] trackTypes = r.getStringArray(trackTypesResID);

                                // prepare
                                playlistExpander.description = p.description;
                                // Author, category and artwork, like the description above, come
                                // from the current playlist; id and name were passed to the
                                // constructor.
                                playlistExpander.author = p.author;
                                playlistExpander.category = p.category;
                                playlistExpander.artwork = p.artwork;

                                // expand it and acquire Playlist
                                playlist = playlistExpander.expand(names, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand because onStartCommand may call cancel on the main
                    // thread while expansion runs.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        // Order: EXPANDED is stored, AudioService is told, currentPlaylist is
                        // replaced and broadcast, then an optional save moves the status on to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or expansion produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist handles a null currentPlaylist or filename by storing ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy; the cancel intent is still passed to super and later reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the workers once more.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
