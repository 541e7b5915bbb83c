/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent's action, and reports each outcome as a local broadcast carrying a
 * filename, playlist id or status name. Every step writes a PlaylistStatus both to a field and to
 * private SharedPreferences, so the static status helpers can answer from any Context without
 * reaching the service instance. The static current playlist links the requests: a successful load
 * or expansion stores it, and expand and save read it, so a load or setCurrentPlaylist must come
 * before them. Cancel intents are caught in onStartCommand on the main thread and flag the running
 * loader or expander.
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

public class Audioplayer_1615814708_959d90fdb6_PlaylistManager extends IntentService {
	/**
	 * Returns the prefix that every ACTION_ and BROADCAST_ constant below starts with.
	 */
	public static String getActionPrefix() {
		return "com.rentarix.axc.Audioplayer_1615814708_959d90fdb6.PlaylistManager.";
	}

	/**
	 * Name of the private SharedPreferences file that holds the last status under STATUS_KEY;
	 * readStatus and putStatus must both use it.
	 */
	protected static final String PREFS_NAME = "com.rentarix.axc.Audioplayer_1615814708_959d90fdb6.PlaylistManager";

	protected static final String ACTION_LOAD = "com.rentarix.axc.Audioplayer_1615814708_959d90fdb6.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.rentarix.axc.Audioplayer_1615814708_959d90fdb6.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.rentarix.axc.Audioplayer_1615814708_959d90fdb6.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.rentarix.axc.Audioplayer_1615814708_959d90fdb6.PlaylistManager.action.CANCEL";

	protected static final String BROADCAST_PLAYLIST_SAVED = "com.rentarix.axc.Audioplayer_1615814708_959d90fdb6.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = "com.rentarix.axc.Audioplayer_1615814708_959d90fdb6.PlaylistManager.broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.rentarix.axc.Audioplayer_1615814708_959d90fdb6.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rentarix.axc.Audioplayer_1615814708_959d90fdb6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.rentarix.axc.Audioplayer_1615814708_959d90fdb6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	protected static final String EXTRA_STATUS = "com.rentarix.axc.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentarix.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.rentarix.axc.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILENAME = "com.rentarix.axc.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentarix.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.rentarix.axc.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_PLAYLIST_ID = "com.rentarix.axc.PlaylistManager.extra.PLAYLIST_ID";

	private static final String STATUS_KEY = "STATUS";
	/**
	 * Shared by all service instances and callers through the static accessors; written by
	 * setCurrentPlaylist, which the load and expand branches call on success, and read by the
	 * expand and save actions.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
	 * read it to report why a request ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  
	/**
	 * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; a cancel sets its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent on the main thread and checked by the load and expand branches on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1615814708_959d90fdb6_PlaylistManager() {
		super("Audioplayer_1615814708_959d90fdb6_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, final String filename) {
		// Names this service explicitly, so starting it with this intent queues an ACTION_LOAD for
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615814708_959d90fdb6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Loads the playlist from the given file; returns null if it is stale, missing or cannot be read.
	// A positive maxAgeMillis rejects files modified longer ago than that.
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// This local shadows the static currentPlaylist; the static one is updated only by
		// onHandleIntent, after it has checked for cancellation.
		Playlist currentPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the age counts from the start of the
				// request; e.g. with maxAgeMillis 86,400,000 and a timestamp 1,000 ms before now,
				// the age of 1,000 passes and the file is read.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A timestamp later than now gives a negative age, which the check below
					// treats as stale whenever maxAgeMillis is positive.
					long modifiedAgeMillis = now - loader.timestamp;
					// currentPlaylist will still be null if the file is stale.
					if (maxAgeMillis <= 0L || (modifiedAgeMillis >= 0L && modifiedAgeMillis <= maxAgeMillis)) {
						currentPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation and sends its broadcast.
						AudioService.onPlaylistLoaded(currentPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// This catch must stay above the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return currentPlaylist;
	}
	
	// Read the contents previously saved by putStatus().
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Returns UNKNOWN when nothing has been stored; otherwise the stored string is turned back
		// into the enum, so it must be a constant name as putStatus writes it.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;					
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1615814708_959d90fdb6_PlaylistManager.currentPlaylist = playlist;
	}

	// independent of fields in expander
	static boolean isExpanding(ContextWrapper cw) {
		// Because the status lives in preferences, this still returns true after the service has
		// stopped if EXPANDING was the last status written.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	// Saves the given playlist to the given file and broadcasts the result.
	private void savePlaylist(Playlist playlistToSave, final String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to the
		// ERROR_SAVING path below, as does an IOException from the write.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		    // The loader is rebuilt around the playlist to write it; storing it in the field lets
		    // onDestroy see it, though onDestroy leaves it alone while the status is SAVING.
		    loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error broadcast below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}
	
    private void setStatus(PlaylistStatus status) {
        // Writes the field first and then the preferences, so broadcasts from this instance and
        // the static readers see the same value.
        this.status = status;
        putStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent bIntent = new Intent();
		bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(bIntent);
	}
	
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after setStatus returns the
				// new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// independent of fields in loader
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// independent of fields in loader
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent bIntent = new Intent();
		bIntent.setAction(BROADCAST_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);				
		// The status name tells receivers which failure happened, so callers set the status before
		// calling this.
		bIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(bIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any intent is handled, since every broadcast goes through this
		// manager and stays within the app.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is not cancelled on destroy, so the write can finish; a
		// running load and the expander are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// request that a currently-running loader stop as soon as possible
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} 
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// onHandleIntent() runs on a background thread. 
	@Override
	protected void onHandleIntent(Intent intent) { 
		if (intent != null) {
			final String action = intent.getAction();
			// A load ends in exactly one broadcast: ERROR for an empty filename or a cancellation,
			// PLAYLIST_NOT_LOADED when loadPlaylist returned null, or PLAYLIST_LOADED.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86,400,000 ms, so e.g. a file modified 90,000,000
				// ms ago is STALE; createLoadIntent passes 0 instead to accept any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					} else {
						if (playlist == null) {
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);				
							// Carries whatever status loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							bIntent.putExtra(EXTRA_STATUS, status.name());
							bIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(bIntent);
						} else {
							if (playlist != null) {
								Intent bIntent = new Intent();
								bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so a receiver can fetch it with
								// getCurrentPlaylist right away.
								setCurrentPlaylist(playlist);
								bIntent.putExtra(EXTRA_FILENAME, filename);
								bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(bIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the current playlist, so a load or setCurrentPlaylist must
				// come first; without one it reports ERROR_EXPANDING with no filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				String playlistId = playlistToExpand.id;
				Playlist expandedPlaylist = null;
				// All four ids go to getStringArray, so each must name a string-array resource;
				// the expander gets tracks, titles, descriptions and types in that order.
				final int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra set and a filename that is not empty; a missing filename
				// still passes here, but savePlaylist then reports ERROR_SAVING.
				final boolean shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename); 
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistToExpand.id);
					return;
 				} else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						// Built from the source id and name and then given its description,
						// source, category and artwork; storing it in the field lets a cancel
						// reach it.
						this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							String[] tracks = res.getStringArray(tracksResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlistToExpand.description;
							expander.source = playlistToExpand.source;
							expander.category = playlistToExpand.category;
							expander.artwork = playlistToExpand.artwork;
							expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the null result, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent bIntent = new Intent();
						bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later SAVE writes
						// the expanded form.
						setCurrentPlaylist(expandedPlaylist);
						bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(bIntent);				
					}
					if (shouldSave) {
						// The save runs on this same worker thread right after the expanded
						// broadcast and sends its own SAVED or ERROR broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever the current playlist is; when none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, before queued intents
			// reach onHandleIntent, so a cancel can interrupt work already running on the worker
			// thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			} 
		}
		// A cancel intent is still passed on here and queued, and onHandleIntent does nothing for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
