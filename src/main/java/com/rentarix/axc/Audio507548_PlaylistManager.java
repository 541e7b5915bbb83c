/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every state change goes through
 * setStatus, which keeps the volatile status field and a SharedPreferences entry in step, so
 * readStatus and the is... helpers can answer from any context even while the service is idle. The
 * static loadedPlaylist links the actions: LOAD stores its result, EXPAND reads it and replaces it
 * with the expanded playlist, and SAVE writes whatever it holds, so EXPAND and SAVE need an
 * earlier LOAD or setCurrentPlaylist. CANCEL acts on the main thread through volatile fields that
 * the worker checks.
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

public class Audio507548_PlaylistManager extends IntentService {
  // Action
  private static final String ACTION_PREFIX = "com.rentarix.axc.Audio507548.PlaylistManager.";

  public static String getActionPrefix() { return ACTION_PREFIX; }

  /**
   * Intents carrying these actions are dispatched by onHandleIntent; CANCEL is also inspected in
   * onStartCommand before it is queued.
   */
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Broadcasts
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  /**
   * Sent when a load returns no playlist without being cancelled; EXTRA_STATUS tells receivers
   * why, for example STALE, NOT_FOUND or ERROR_LOADING.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * Carries EXTRA_STATUS, plus EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when the sender has a
   * non-null value for them.
   */
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  // Parameters
  static final String EXTRA_FILENAME = "com.rentarix.axc.PlaylistManager.extra.FILENAME";
  /**
   * When absent, onHandleIntent uses 86400000 ms (24 hours); zero or less skips the age check in
   * loadPlaylist.
   */
  static final String EXTRA_MAX_AGE_MILLISECS = "com.rentarix.axc.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * These four hold string-array resource ids that are read in parallel during an expand; each
   * defaults to 0 when missing.
   */
  static final String EXTRA_FILES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentarix.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentarix.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Broadcast parameters
  static final String EXTRA_STATUS = "com.rentarix.axc.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = "com.rentarix.axc.PlaylistManager.extra.PLAYLIST_ID";

  // Shared preferences
  private static final String PREFS_NAME = "com.rentarix.axc.Audio507548.PlaylistManager";
  /**
   * Stores the PlaylistStatus constant name, so readStatus can turn it back with valueOf.
   */
  private static final String PREF_STATUS = "STATUS";

  // Member fields
  private volatile boolean cancelled;
  /**
   * Written on the worker thread by setStatus and read by sendError, by onDestroy and by the
   * broadcasts, so it must be set before an error is sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the load loader or, after savePlaylist, the save loader; onStartCommand and onDestroy
   * cancel through it from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance within the process; load and expand replace
   * it and save reads it.
   */
  private static Playlist loadedPlaylist;

  // The most recent (fully) loaded playlist.
  static Playlist getCurrentPlaylist() { return loadedPlaylist; }
  // Sets the playlist that the next expand works on.
  static void setCurrentPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

  // Returns the last known playlist status.
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    // Falls back to UNKNOWN when the key has never been written.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREF_STATUS)) {
      String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      // valueOf throws if the stored text is not a constant name, so only saveStatus should write
      // this key.
      status = PlaylistStatus.valueOf(s);
    }
    return status;
  }

  /**
   * Both helpers read the persisted status rather than the field, so they work without a reference
   * to the running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filePathName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio507548_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filePathName);
    // createLoadIntent sets 0 explicitly because an absent extra would fall back to the 24-hour
    // limit.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // A max age of 0 disables the age check.
    return intent;
  }

  public Audio507548_PlaylistManager() {
    super("Audio507548_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Skipped while the status is SAVING, because the loader then belongs to a save that is still
    // pending or running.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName;
    long maxAge;
    Resources resources;
    String playlistId;

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {

        // load
        setStatus(PlaylistStatus.LOADING);
        fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Default is 86400000 ms, that is 24 hours.
        maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // The status is already LOADING here, so the ERROR_LOADING set next is what the error
        // broadcast reports.
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAge);

        // succeed or fail
        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendError(fileName, null);
        }
        else if (playlist == null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        else {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so receivers that call getCurrentPlaylist see the new
            // playlist.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {

        // expand
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        Playlist expanded = null;
        final int filesResID;
        final int titlesResID;
        final int descriptionsResID;
        final int trackTypesResID;
        boolean saveAfterExpanding;
        // Expansion works only on the playlist left by a previous load or by setCurrentPlaylist.
        playlist = getCurrentPlaylist();
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null,null);
          return;
        }
        playlistId = playlist.id;
        // A missing id yields 0, which getStringArray cannot resolve, so callers must supply all
        // four ids.
        filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A null name still passes the empty check: with the flag set, savePlaylist then rejects
        // it and broadcasts ERROR_SAVING after the expanded broadcast.
        saveAfterExpanding = (!"".equals(fileName) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        // expand
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendError(null, playlistId);
          return;
        }
        else if (playlist != null) {
          resources = getResources();
          if (resources != null) {
            // The expander copies the source playlist's id, name and metadata, so the expanded
            // playlist keeps the same id.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {

              String files[] = resources.getStringArray(filesResID);
              String titles[] = resources.getStringArray(titlesResID);
              String descriptions[] = resources.getStringArray(descriptionsResID);
              String trackTypes[] = resources.getStringArray(trackTypesResID);

              expander.author = playlist.author;
              expander.description = playlist.description;
              expander.category = playlist.category;
              expander.artwork = playlist.artwork;
              expanded = expander.expand(files, titles, descriptions, trackTypes)
                                 .build();
            }
          }
        }

        // succeed or fail
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendError(null, playlistId);
        }
        else if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist before the broadcast goes out.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing the current playlist means a later SAVE writes the expanded version.
            loadedPlaylist = expanded;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          // Saving runs after the expanded broadcast, so the status moves from EXPANDED to SAVING
          // and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expanded, fileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {

        // save
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever is current; a null playlist or name ends in ERROR_SAVING inside
        // savePlaylist.
        Playlist playlist = getCurrentPlaylist();
        fileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, fileName);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancel is handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Requests that the service stop; onDestroy then also cancels a loader or expander that is
        // still pending or running.
        stopSelf();
      }
    }
    // The cancel intent is still queued and later reaches onHandleIntent, which ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null on every failure and sets a matching status, except after a cancel, where the
   * status stays LOADING and the caller reports CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filePathName, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Time is taken before opening, so time spent opening does not count toward the age.
        long now = System.currentTimeMillis();
        loader.open(this, filePathName);
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // Example: with maxAge 86400000 and a timestamp 90000000 ms ago, age exceeds the limit and
        // the result is STALE; a future timestamp gives a negative age and is STALE too.
        long age = now - loader.timestamp;
        // A max age of zero or less disables the age check.
        if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the playlist before onHandleIntent broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException fnf) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName) {
    // Each invalid argument sets ERROR_SAVING before the error broadcast, which reads that status.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the load loader; onDestroy leaves it alone because the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSaved(fileName);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, null);
      }
    }
  }

  /**
   * Keeps the field and the persisted value in step; callers set the status before sending any
   * broadcast that reports it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREF_STATUS, this.status);
  }

  private void sendPlaylistSaved(String fileName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Reads the status field rather than taking a parameter, so setStatus must run first, as every
   * caller does.
   */
  private void sendError(String fileName, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void saveStatus(String statusId, PlaylistStatus status) {
    SharedPreferences prefs = null;
    SharedPreferences.Editor editor = null;

    prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      editor = prefs.edit();
      if (editor != null) {
        editor.putString(statusId, status.name());
        // commit() writes synchronously, so a readStatus right after setStatus returns the new
        // value.
        editor.commit();
      }
    }
  }
}
