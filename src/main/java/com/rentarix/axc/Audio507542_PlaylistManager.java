/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus in the volatile field and in private SharedPreferences, so other components can
 * poll it through the static readStatus helpers, and sendError can attach the latest status. The
 * static currentPlaylist links the jobs: a successful LOAD sets it, EXPAND builds a fuller
 * playlist from it and replaces it, and SAVE writes it out. CANCEL is caught in onStartCommand on
 * the calling thread, so it can flag the running loader or expander while earlier work is still on
 * the worker.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Audio507542_PlaylistManager extends IntentService {

	/**
	 * Static, so the loaded or expanded playlist outlives each service instance; the worker thread
	 * writes it and other callers read it through the static accessors.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Recreated for every load and save; onStartCommand and onDestroy set its state to CANCELLED
	 * from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Created per EXPAND job; cancel() may be called on it from the main thread by CANCEL or
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status passed to setStatus; sendError and the NOT_LOADED
	 * broadcast read it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent and never reset in this class, so a LOAD or EXPAND handled later by
	 * the same instance still sees it set.
	 */
	private volatile boolean cancelled;

	public Audio507542_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audio507542_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;

	}
	
	// Intent that requests a new playlist to be loaded
	// maxAge is a long value : number of millisecs. if -1 no limit
	static Intent createLoadIntent(Context context, String fileName) {
		
		// Explicit intent for this class, so onHandleIntent receives it with the LOAD action.
		Intent intent = new Intent("com.rentarix.axc.Audio507542.PlaylistManager.action.LOAD", null, context, Audio507542_PlaylistManager.class);
		
		intent.putExtra("com.rentarix.axc.PlaylistManager.extra.FILENAME", fileName);
		// Always 0 here; loadPlaylist applies the age check only when maxAge > 0, so loads started
		// this way accept a playlist of any age, and the 24-hour default in onHandleIntent is not
		// used.
		intent.putExtra("com.rentarix.axc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	
		return intent;
		
	}
	
	/**
	 * Opens the stored playlist, rejects it as stale when an age limit applies, otherwise reads it
	 * and hands it to AudioService; returns null whenever nothing was read. A cancelled open that
	 * has not failed sets no status and returns null, leaving onHandleIntent to report the
	 * cancellation.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		
		Playlist playlist = null;
		
		// Stored in the field rather than a local, so a CANCEL arriving mid-load can mark it
		// cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			
			try {
		
				// Taken before open, so the age is measured from when loading began.
				long currentTime = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
			
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
			
					// check if playlist is stale (i.e. if it has expired)
					long playListAge = currentTime - playlistLoader.timestamp;
					
					// don't load if older than allowed max age (if there is one)
					if (maxAge > 0 && (playListAge < 0 || playListAge > maxAge)) {
					
						// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives an
						// age above the limit, so STALE is set; a timestamp later than now gives a
						// negative age and is also stale.
						setStatus(PlaylistStatus.STALE);
						return null;
			
					}

					playlist = playlistLoader.read(this);
									
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent sets currentPlaylist
					// and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
			
				} else if (playlistLoader.hasFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);

				}
	
			} catch (FileNotFoundException fnfe) {
		
				// NOT_FOUND is kept apart from ERROR_LOADING and reaches listeners through the
				// status extra of the NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
		
			} catch (IOException ioe) {
		
				ioe.printStackTrace();
			
				setStatus(PlaylistStatus.ERROR_LOADING);
		
			}
			
		}

		return playlist;

	}

	/**
	 * Every status change goes through here, so the field and the persisted value stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		
		saveStatus("STATUS", newStatus);
		
	}

	private void saveStatus(String preferenceName, PlaylistStatus playlistStatus) {
		
		// Same preferences file and STATUS key that readStatus reads.
		SharedPreferences settings = getSharedPreferences("com.rentarix.axc.Audio507542.PlaylistManager", MODE_PRIVATE);
		
		if (settings != null) {
			
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {

				editor.putString(preferenceName, playlistStatus.name());		
				// commit writes before returning, blocking the worker thread rather than the
				// caller.
				editor.commit();

			}	
	
		}
		
	}
	
	/**
	 * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED; a null playlist, a null or
	 * empty fileName, or an IOException all fall through to ERROR_SAVING and an error broadcast
	 * carrying fileName.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist != null && fileName != null && !"".equals(fileName)) {

			setStatus(PlaylistStatus.SAVING);

			// Replacing the field means onDestroy checks this saver, and while status is SAVING it
			// is not cancelled there.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {

				try {

					playlistLoader.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);

					sendPlaylistSaved(fileName);

					// Returning skips the error path below, which every other branch reaches.
					return;

				} catch (IOException ioe) {

					ioe.printStackTrace();

				}

			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		sendError(fileName, null);

	}

	private void sendPlaylistSaved(String fileName) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.rentarix.axc.Audio507542.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.rentarix.axc.PlaylistManager.extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(broadcastIntent);

	}

	/**
	 * The status extra comes from the field, so callers set the failing status first; fileName and
	 * playlistId are added only when non-null.
	 */
	private void sendError(String fileName, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.rentarix.axc.Audio507542.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.rentarix.axc.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null) {
			
			broadcastIntent.putExtra("com.rentarix.axc.PlaylistManager.extra.FILENAME", fileName);
			
		}
		
		if (playlistId != null) {
			
			broadcastIntent.putExtra("com.rentarix.axc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}
	
	/**
	 * Static so any component with a Context can read the last persisted status, even with no
	 * service instance running; gives UNKNOWN when nothing was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = contextWrapper.getSharedPreferences("com.rentarix.axc.Audio507542.PlaylistManager", MODE_PRIVATE);

		if (settings != null) {

			if (settings.contains("STATUS")) {

				// valueOf throws IllegalArgumentException if the stored string names no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

			}

		}

		return status;

	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
												
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		// EXPANDING counts in both this check and isLoadingOrExpanding.
		return ( status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING );

	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return ( status == PlaylistStatus.EXPANDING);

	}
	
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}

	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
			
	}
		
	/**
	 * Actions and broadcasts share this prefix; extras use a different one without the Audio507542
	 * part.
	 */
	public static String getActionPrefix() {
		
		return "com.rentarix.axc.Audio507542.PlaylistManager.";
		
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
		
		// Must exist before any send method runs; onCreate precedes onHandleIntent, so the worker
		// finds it set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
						
	}

	@Override
	public void onDestroy() {

		// While saving, the loader field holds the saver and is left running; otherwise a pending
		// or running loader is marked cancelled.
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while an
		// earlier job is still on the worker; the intent still goes to super and reaches
		// onHandleIntent, which ignores it.
		if (intent != null) {

			String action = intent.getAction();

			if ("com.rentarix.axc.Audio507542.PlaylistManager.action.CANCEL".equals(action) ) {

				cancelled = true;
				
				if (playlistLoader != null) {

					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				}

				if (playlistExpander != null) {

					playlistExpander.cancel();

				}
				
				// Asks the service to stop; onDestroy then cancels whatever loader or expander is
				// still active.
				stopSelf();
				
			}

		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

			String action = intent.getAction();

			if ("com.rentarix.axc.Audio507542.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is persisted before the file name is checked, so pollers see a load
				// start even for an empty name.
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra("com.rentarix.axc.PlaylistManager.extra.FILENAME");
				
				// The 86,400,000 ms (24 hours) default applies only when the extra is missing.
				long maxAge = intent.getLongExtra("com.rentarix.axc.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
				
				if (fileName != null && !"".equals(fileName)) {
										
					Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// Cancellation wins over the result: even a fully read playlist is dropped and
					// CANCELLED_LOADING sent, though loadPlaylist may already have passed it to
					// AudioService.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);
						return;
						
					}
					
					if (playlist != null) {

							if (playlist != null) {

								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.rentarix.axc.Audio507542.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is replaced only on success, so a failed load
								// keeps the previous one.
								currentPlaylist = playlist;

								broadcastIntent.putExtra("com.rentarix.axc.PlaylistManager.extra.FILENAME", fileName);
								broadcastIntent.putExtra("com.rentarix.axc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);

							}

							return;

						}
					
					// Reached when loadPlaylist returned null without cancellation; the status
					// extra carries the reason it set, such as STALE or NOT_FOUND.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.rentarix.axc.Audio507542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra("com.rentarix.axc.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.rentarix.axc.PlaylistManager.extra.FILENAME", fileName);

					broadcastManager.sendBroadcast(broadcastIntent);
					
					return;
					
				}

				// Only a null or empty file name lands here.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(fileName, null);
				
			} else if ("com.rentarix.axc.Audio507542.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				
				Playlist expandedPlaylist = null;
				
				if (playlist != null) {
					
					playlistId = playlist.id;

					// The four string-array ids come from the intent and default to 0 when absent.
					int filesResId = intent.getIntExtra("com.rentarix.axc.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.rentarix.axc.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.rentarix.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.rentarix.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String fileName = intent.getStringExtra("com.rentarix.axc.PlaylistManager.extra.FILENAME");
					
					// "".equals(null) is false, so a missing file name with the flag set still
					// asks for a save, which savePlaylist then rejects with ERROR_SAVING.
					boolean savePlaylist = ( !"".equals(fileName) && intent.getBooleanExtra("com.rentarix.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );
					
					// Checked before expanding, so a CANCEL received earlier skips the work.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
						
					}

					if (playlist != null) {

						Resources resources = getResources();

						if (resources != null) {

							// Kept in the field so CANCEL or onDestroy can call cancel() during
							// expand.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (playlistExpander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								
								// Metadata not passed to the constructor is copied from the
								// current playlist.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								
								playlistExpander.category = playlist.category;			

								playlistExpander.artwork = playlist.artwork;							

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions,	trackTypes).build();
								
							}
													
						}

					}
					
					// Checked after expand returns, so a cancel during expansion discards the
					// result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
											
					}

					
					if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.rentarix.axc.Audio507542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra("com.rentarix.axc.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
							
						}

						// Saving follows the broadcast, so status moves EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						if (savePlaylist) {

							savePlaylist(expandedPlaylist, fileName);
							
						}
														
						return;

					} else {				// expandedPlaylist == null
											
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
						
					}


				} else {			// playlist == null
					
					// With no current playlist there is nothing to expand; playlistId is still
					// null here, so the error broadcast carries neither id nor file name.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);

				}
							
			} else if ("com.rentarix.axc.Audio507542.PlaylistManager.action.SAVE".equals(action)) {

				// SAVE takes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if
				// it is null.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;

				String fileName = intent.getStringExtra("com.rentarix.axc.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, fileName);

			} else if ("com.rentarix.axc.Audio507542.PlaylistManager.action.CANCEL".equals(action)) {
				
				// cancellation is handled in onStartCommand
										
			}

		}

	}

}
