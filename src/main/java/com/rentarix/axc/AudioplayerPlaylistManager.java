/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent sends each action to loadPlaylist,
 * to the expander, or to savePlaylist. Each step records a PlaylistStatus through setStatus. A
 * loaded or expanded playlist goes into a static field, and later expand and save requests read it
 * from there, so a load or setCurrentPlaylist must come first. A cancel is handled in
 * onStartCommand on the main thread, which flags the running loader or expander before the queued
 * intent is ever reached.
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

public class AudioplayerPlaylistManager extends IntentService {
	// action name prefix
	private static final String ACTION_PREFIX = "com.rentarix.axc.Audioplayer_1615813160_b8347063f4.PlaylistManager";
	
	// request actions
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	
	// notification actions
	private static final String RESULT_ACTION_PREFIX = ACTION_PREFIX + ".broadcast";
	/**
	 * Results are sent only through LocalBroadcastManager, so receivers must register with it to
	 * get them.
	 */
	public static final String ACTION_PLAYLIST_SAVED = RESULT_ACTION_PREFIX + ".PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED = RESULT_ACTION_PREFIX + ".PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = RESULT_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = RESULT_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
	/**
	 * Every failure and every cancellation uses this one action; EXTRA_STATUS names the
	 * PlaylistStatus that caused it.
	 */
	private static final String ACTION_ERROR = RESULT_ACTION_PREFIX + ".ERROR";
	
	// extras
	public static final String EXTRA_PREFIX = "com.rentarix.axc.PlaylistManager.extra";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +".PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; createLoadIntent always passes
	 * 0.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	/**
	 * One day: 1000*60*60*24 = 86,400,000 ms, which fits in an int before widening; used when a
	 * load intent has no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;	
	
	// settings
	private static final String PREFS = ACTION_PREFIX;
	/**
	 * The status is persisted so the static isLoadingOrExpanding/isSavingOrExpanding checks can read it from any context,
	 * even while this service is not running.
	 */
	public static final String PREF_STATUS = "STATUS";
	
	// current playlist
	private static Playlist currentPlaylist	= null;
	
	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// loader/expander
	private volatile Playlist.PlaylistLoader fileLoader;
	/**
	 * Loader and expander are volatile because onStartCommand and onDestroy on the main thread
	 * change their state while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and not reset anywhere in this class, so every later load or
	 * expand on this instance reports cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; each broadcast helper needs it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * With max age 0 the file is read whatever its timestamp; the one-day default applies only to
	 * intents that omit the extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the read playlist, or null when the file is stale, missing, unreadable, failed or
	 * cancelled; the status set along the way says which. Example: with maxAge 86,400,000 and a
	 * file stamped 90,000,000 ms ago, the offset exceeds maxAge, so the status is STALE and null
	 * is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The loader is stored in the field before open, so a cancel from onStartCommand can reach
		// it while it is loading.
		this.fileLoader = new Playlist.PlaylistLoader();
		if (this.fileLoader != null) {
			try {
				long now = System.currentTimeMillis();
				this.fileLoader.open(this, filename);
				// A playlist is built only when the loader is neither cancelled nor failed;
				// otherwise null is returned, and a failed loader sets ERROR_LOADING.
				if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
					// A negative offset means the stored timestamp is in the future, which also
					// counts as STALE when an age limit is set.
					long loadedOffset = now - this.fileLoader.timestamp;
					if (maxAge > 0 && (loadedOffset < 0 || loadedOffset > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.fileLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * The trailing dot lets callers match any of this service's actions by prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast. An
	 * IOException from save falls through to the same error tail. Only success broadcasts
	 * ACTION_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces any earlier loader; because the status is SAVING, onDestroy will not
		// cancel it.
		this.fileLoader = new Playlist.PlaylistLoader(playlist);
		if (this.fileLoader != null) {
			try {
				this.fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the stored preference are changed together, so the static checks and
	 * broadcastError see the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the current field, so setStatus must be called before this; filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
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

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1615813160_b8347063f4_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left to finish, but a running or pending load is forced to CANCELLED
	 * and a running or pending expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if (this.fileLoader != null && (this.fileLoader.isRunning() || this.fileLoader.isPending()))
				this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		// load playlist
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so the static checks report a load
			// as soon as it is handled.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation takes priority over any result. The test is the cancelled flag, or a
			// non-null loader that is cancelled, or a non-null expander that is cancelled
			// (possibly left from an earlier expand). Any of these reports CANCELLED_LOADING even
			// if a playlist was read.
			if (cancelled || !(this.fileLoader == null || !this.fileLoader.isCancelled()) || !(this.expander == null || !this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist == null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_STATUS, this.status.name());
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
			}
			else if (playlist != null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_PLAYLIST_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before the broadcast, so receivers can read it through
				// getCurrentPlaylist.
				currentPlaylist = playlist;
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(resultIntent);
				return;
			}
		}
		// expand playlist		
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist currentPlaylist = AudioplayerPlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = currentPlaylist.id;
			// A missing extra gives id 0, which is never a valid resource id, so getStringArray
			// would throw Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Both the flag and a non-empty filename are required; a null filename still passes
			// this check and is then rejected by savePlaylist.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else if (currentPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander is stored in the field before expand runs, so onStartCommand
					// and onDestroy can cancel it.
					this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						this.expander.author = currentPlaylist.author;
						this.expander.description = currentPlaylist.description;
						this.expander.category = currentPlaylist.category;
						this.expander.artwork = currentPlaylist.artwork;
						playlist = this.expander.expand(
							files,
							titles,
							descriptions,
							trackTypes
						).build();
					}
				}
			}
			// A cancelled expansion is reported as cancelled even if build returned a playlist.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast and before the static playlist is
				// replaced.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					AudioplayerPlaylistManager.currentPlaylist = playlist;
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}
				// The save runs on the same worker thread, so its saved or error broadcast always
				// comes after the expanded broadcast.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				return;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		// save playlist
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This saves whatever playlist was last loaded, expanded or set through
			// setCurrentPlaylist.
			savePlaylist(currentPlaylist, filename);
			return;
		}
		// cancel save/load/expand
		else if (ACTION_CANCEL.equals(action)) {
			// onStartCommand has already acted on this cancel before the intent reaches the queue,
			// so nothing is left to do here.
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread at once, while
		// onHandleIntent would only see the cancel after the current request finished. stopSelf
		// leads to onDestroy, and super still queues the intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.fileLoader != null)
				this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
