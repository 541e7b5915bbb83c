/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so the static query helpers can report progress to other
 * components without a service instance. The static current playlist links the actions: a load or
 * expand replaces it, and expand and save read it, so an expand needs an earlier load or
 * setCurrentPlaylist call. Cancel intents are intercepted in onStartCommand on the main thread and
 * set flags that the worker checks.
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

/**
 * An [IntentService] subclass for loading an audio playlist, writing a loaded audio playlist storage file,
 * and expanding an audio playlist to yield the playlist files as a new playlist.
 */
public class Audio507551_PlaylistManager extends IntentService {

    /**
     * Static so it outlives each service instance; it is the input for expand and save and the
     * output of a successful load or expand.
     */
    private static Playlist loadedPlaylist;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the running load or save; volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Created in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX = "com.rentarix.axc.Audio507551.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.rentarix.axc.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.rentarix.axc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Preferences file whose KEY_STATUS entry holds the enum name written by writeStatus.
     */
    private static final String PREFERENCES = "com.rentarix.axc.Audio507551.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    public static final String EXTRA_STATUS = "com.rentarix.axc.PlaylistManager.extra.STATUS";
    /**
     * String-array resource ids for an expand request; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentarix.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentarix.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.rentarix.axc.PlaylistManager.extra.PLAYLIST_ID";

    public Audio507551_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio507551_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; without the age extra, onHandleIntent would fall
     * back to a one-day limit instead of zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio507551_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max file age of zero disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when the file opens and is fresh enough; otherwise returns
     * null and leaves the reason in status. Example: now is 10,000, the file timestamp is 4,000,
     * so the age is 6,000; with a limit of 5,000 the result is STALE and null, while a limit of 0
     * skips the check and reads the file.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMilliSeconds) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before open so time spent opening is not counted in the file's age.
                long creationTimeMilliSeconds = System.currentTimeMillis();
                store.open(this, filename);
                // A cancelled open sets no status here; the caller detects it through
                // store.isCancelled.
                if (!(store.isCancelled() || store.hasFailed())) {
                    long fileAgeMilliSeconds = creationTimeMilliSeconds - store.timestamp;
                    // A negative age means the timestamp is later than now, which is also treated
                    // as stale when a limit is set.
                    if ((maxFileAgeMilliSeconds > 0)
                            && ((fileAgeMilliSeconds < 0) || (fileAgeMilliSeconds > maxFileAgeMilliSeconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The status is FRESH before AudioService hears of the playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads from preferences so any component can query status; with no stored value it reports
     * UNKNOWN, and Enum.valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
     * otherwise status moves SAVING to SAVED, or to ERROR_SAVING when the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Write the playlist file.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the preference in step so in-process and cross-component readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // Broadcast the result.
        broadcastManager.sendBroadcast(result);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell which step failed; the filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast the error.
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Decided from the stored status, not from this instance's field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loading = false;
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding. An expand may end in a save.
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            loading = true;
        }
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean loading = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            loading = true;
        }
        return loading;
    }

    /**
     * The broadcast manager must exist before any intent is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running, while a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A pending or running expand is cancelled regardless of status.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked so status readers see the load as started.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when the intent carries
                // no age extra.
                long maxIntentLatencyMilliSeconds = 24 * 60 * 60 * 1000;
                long maxFileAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        maxIntentLatencyMilliSeconds);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxFileAgeMilliSeconds);
                    // Cancellation is checked first, so it wins even when a playlist was read.
                    if (cancelled || ((store != null) && store.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Success.
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist makes it the input for later expand
                            // and save requests.
                            loadedPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Broadcast the loaded playlist.
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        // The playlist was not loaded, so broadcast the loader status and filename.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        // Broadcast the status.
                        broadcastManager.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expanding needs a current playlist; without one the request ends in
                // ERROR_EXPANDING with no ids in the broadcast.
                Playlist collection = getCurrentPlaylist();
                if (collection != null) {
                    String collectionId = collection.id;
                    // All four array ids must be supplied, because each is passed straight to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the work begins stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collection.id);
                        return;
                    } else if (collection != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the collection's id, name and other metadata,
                            // then builds the new playlist from the four parallel arrays.
                            expander = new Playlist.PlaylistExpander(collection.id, collection.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = collection.description;
                                expander.artwork = collection.artwork;
                                expander.author = collection.author;
                                expander.category = collection.category;
                                playlist = expander.expand(files, titles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collectionId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a save after this writes
                            // it rather than the collection.
                            loadedPlaylist = playlist;
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Broadcast the new playlist.
                            broadcastManager.sendBroadcast(result);
                        }

                        // The save follows the expanded broadcast, so status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save the playlist.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, collectionId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before reading the playlist so readers see saving at once; savePlaylist sets
                // it again or replaces it with an error.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Writes the current static playlist, which may come from a load, an expand or
                // setCurrentPlaylist.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Raised before the running objects are cancelled so the worker's next check sees
                // it.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // expand as well.
                stopSelf();
            }
        }

        // The intent is still queued; a cancel reaching onHandleIntent matches no work branch.
        return super.onStartCommand(intent, flags, startID);
    }

}
