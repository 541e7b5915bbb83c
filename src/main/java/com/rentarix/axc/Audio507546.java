/*
 * Shows a list of audio tracks above a player panel, and drives playback through a bound
 * AudioService while a bound AudioCacheService keeps track of downloaded files. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio507546_PlaylistManager,
 * which answers through local broadcasts handled by PlaylistManagerReceiver. The result lands in
 * the shared playlist field, which the adapter, the service and the background CacheSyncTask all
 * read. onCreate sets up the views and starts the playlist work, onStart binds both services and
 * registers the receivers, and onStop saves the playlist, cancels the cache sync, unbinds and
 * unregisters. A track requested before the playlist and the service are both ready is held in
 * pendingTrackIndex or autoPlayPending, and the service connection or refreshPlaylistView plays it
 * once both exist.
 */
package com.rentarix.axc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own track-click and
 * track-context-menu listener, because refreshPlaylistView passes this for all of them when it
 * creates the PlaylistAdapter.
 */
public class Audio507546 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener   {

    private static boolean initialized = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means no sound request is waiting. setSoundWithPermission and requestWriteSettings store
     * the code (1 ringtone, 2 notification, 3 alarm) and the playlist position here, so the later
     * permission and settings callbacks can finish the request; each of those paths puts both back
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundPosition = -1;
    /**
     * The playlist shown in the list. onCreate builds it directly when the tracks are not
     * expandable; otherwise it is replaced each time the playlist manager reports LOADED or
     * EXPANDED, and it can be swapped for the service's own instance when the service connects.
     */
    private Playlist playlist;
    /**
     * Taken from the LocalBinder when the service connects and set to null in onDestroy.
     * onServiceDisconnected clears serviceBound but leaves this reference as it is, so null checks
     * on it do not tell whether the binding is live.
     */
    private AudioService audioService;
    private CacheController cacheController;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * -1 marks an accent colour that has not been resolved yet; onCreate fills it from
     * ListeningText, and the share fallbacks pass it to ListeningText.getText.
     */
    int accentColor = -1;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean retainedInstance;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheTask;
    /**
     * Asks for track 0 to start once the playlist and the service are both present.
     * onServiceConnected and refreshPlaylistView consume it and set it back to false.
     */
    private boolean autoPlayPending;
    private Toast toast = null;
    /**
     * Both tints start at the same value and are replaced by applyThemeColors, which onCreate
     * calls with -1 and onToolbarSwatchReady calls again once the toolbar colours are known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested is set as soon as a bind is issued, so onStart and playTrack do not bind a
     * second time while a connection is still pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // Track context menu
    private boolean ringtoneAllowed = true;
    /**
     * All four flags are true here. They decide which entries onCreateTrackContextMenu adds and
     * whether onContextItemSelected acts on them, so turning one off hides the entry and ignores
     * its group id.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Controls the share action in the options menu: when false, onCreateOptionsMenu removes
     * R.id.share from the menu.
     */
    private boolean shareMenuAllowed = true;
    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, taken from its scroll view in onSaveInstanceState
     * and reapplied by onPrepareDialog after the description is laid out; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo or restored from saved state, and
     * onPrepareDialog for dialog 2 shows each one under its heading, hiding any section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the track list comes from Playlist.isExpandable resources and so goes through the
     * playlist manager; it decides whether onStop saves, onRestart reloads, and the refresh action
     * appears.
     */
    private boolean playlistExpandable;
    /**
     * The item whose info is being looked up. It is saved as a Parcelable, so a lookup cut short
     * by recreation makes onCreate load the playlist with age 0.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it once a result arrives.
     */
    InfoTask infoTask;
    /**
     * Saved and restored with the instance state under "LastBad7Html"; differsFromLastBad compares
     * a stream url against it before a live-stream lookup is started.
     */
    volatile String lastBadHtml;
    /**
     * Toggled on each blink tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that constructed it, which is the UI
     * thread; showTrackInfo and the dialog-3 error paths post through it so their view work runs
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when there is none; the
     * first place that has both playlist and service plays it and resets it to -1.
     */
    private int pendingTrackIndex = -1;
    private MenuItem refreshItem;
    /**
     * progressRunning records that the refresh item should be shown as busy, either because the
     * menu did not exist yet when showRefreshItem ran or because it was restored from saved state;
     * onCreateOptionsMenu reapplies it.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh entry; it is set for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    // Service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder has to be a LocalBinder; the service reference it holds may come back
            // null, which the null checks below allow for.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the UI if the service is already running the requested tracks
            refreshPlayerState();

            // refreshPlayerState does not start the blinker for a list the service is serving, but
            // an earlier call made before the connection may have started it; a paused track
            // should show a steady time, so the blinker is stopped.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.stop();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no tracks takes ours at index 0, with auto start off so handing
                // it the list does not start playback.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.playlistIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // The launch request wins over autoPlayPending; both are consumed here so
                // refreshPlaylistView does not play the track a second time.
                if (pendingTrackIndex >= 0) {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn here because the service's modes are only reachable once
            // it is bound.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // After taking the service, the shared cache file audio_cache.dat is selected and
            // Audio507546_cache.dat is handed to mergeAndDelete, before the sync pass that reads
            // the cache entries.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio507546_cache.dat");
            // Does nothing if the playlist has not arrived yet; the playlist broadcasts call
            // startCacheSync again when it does.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheController is cleared on disconnect, but cacheService is not, so it can still hold
            // the disconnected service.
            cacheController = null;
        }
    };

    /** Syncs the cache with the files once both the playlist and the cache service are here. */
    private void startCacheSync() {
        // The cache connection and both playlist broadcasts call this, so whichever of the two
        // arrives last starts the pass.
        if (playlist != null && cacheService != null) {
            cacheTask = new CacheSyncTask();
            // The task reads playlist, cacheService and audioService through this field from its
            // background thread, so it must be set before execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // Blinker
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // The blinker can tick before the view has been looked up or after onStop; without a
            // view it does nothing, so blinkVisible does not change either.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time once per second. It reposts itself only while the service
     * reports playing, and it stops when the service or seekBar is null, which onStop causes by
     * clearing seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();

                // getPosition returns -1 when there is no position; the bar is then given -1,
                // which a SeekBar clamps to its minimum, and the text is forced to 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * These preferences are shared by name and keyed on "com.rentarix.axc.AudioActivity", not on
     * this class, so repeat and shuffle modes carry over between audio activities.
     */
    private SharedPreferences getPrefs() {
        // MODE_PRIVATE keeps the file to this app.
        return getSharedPreferences("com.rentarix.axc.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the saved preference,
     * in that order. A null or empty message, as passed by the options menu, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getSavedRepeatMode can read it back with valueOf;
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.putString("REPEAT_MODE", mode.name());
                //noinspection ApplySharedPref
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the playlist, the service's playlist, the indicator and the saved
     * preference. Choosing SHUFFLE reshuffles the list each time it is selected.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled separately only when there is no playlist or
                // isSameContent says it differs from ours, so a list that matches ours is not
                // shuffled a second time.
                if (playlist == null || !serviceList.isSameContent(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key that getSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                //noinspection ApplySharedPref
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm. position is the playlist
     * position. Both values are stored so the permission callbacks can finish
     * the request later.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        // Stored before any check because the explanation dialog and the system permission prompt
        // both answer later through callbacks that only have these fields.
        pendingRequestCode = requestCode;
        pendingSoundPosition = position;

        // Check if the WRITE_EXTERNAL_STORAGE permission has been granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is reused as the permission request code so
                                // onRequestPermissionsResult can map 1, 2 or 3 to the sound type.
                                ActivityCompat.requestPermissions(Audio507546.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // showConfirmDialog gives this listener to both buttons, so any answer
                            // other than OK drops the stored request.
                            default:
                                // Forget the requested action
                                pendingRequestCode = -1;
                                pendingSoundPosition = -1;
                                break;
                        }
                    }
                };
                // Back or an outside tap cancels the dialog without a button, so the request is
                // dropped here as well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio507546.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The callback method gets the result of the request.
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    // pendingSoundPosition holds the track position passed in by
                    // onContextItemSelected.
                    setAsSound(pendingSoundPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingSoundPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingSoundPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The immediate path has finished with the request, so it is forgotten here; any other
            // requestCode value is dropped without effect.
            pendingRequestCode = -1;
            pendingSoundPosition = -1;
        }
    }


    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a copy no older
     * than ageMillis. onCreate passes 0 while track info is showing or pending and 86400000 (24
     * hours) otherwise; onRestart uses 24 hours. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long ageMillis) {
        // Call the playlist manager which will load (and possibly re-use) the cached data and
        // load/reload the default playlist it doesn't exist or is too old, and broadcast
        // the result. This receiver will receive a broadcast when the cached playlist has been
        // reloaded.
        Intent intent = new Intent("com.rentarix.axc.Audio507546.PlaylistManager.action.LOAD", null, this, Audio507546_PlaylistManager.class);
        // The same file name is used by expandPlaylist, savePlaylist and the download-and-play
        // load intent, so all of them read and write one saved playlist.
        intent.putExtra("com.rentarix.axc.PlaylistManager.extra.FILENAME", "Audio507546_playlist.json");
        intent.putExtra("com.rentarix.axc.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /**
     * Builds the share text for an item: the title, then artist, album and year in brackets with
     * empty parts left out, then the url for streams; with no title the url alone is used. For
     * title "Song", no artist, album "LP" and year "1999" the text is "Song (LP, 1999)", which is
     * then placed into R.string.listening_to.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = title;
                // The brackets are added only if at least one of the three parts is present, so a
                // bare title gets no "()".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // A stream's url follows the title after one space, so the shared text points at
                // the stream.
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Takes a lookup result for an item and posts the dialog update to the handler, so it can be
     * called from a lookup task's completion on any thread. The task and pending item are cleared
     * first, so a later save no longer records a lookup in progress.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog (id 3) before the info dialog (id 2) is shown.
                    removeDialog(3);

                    final String trackInfo;
                    // The empty result is matched by reference; an empty or null result shows just
                    // the title with no listener section.
                    if (result != null && result != LookupResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            // With a description the title line becomes the item title, a blank
                            // line, then the description; for title "Live FM" and description
                            // "Jazz" that is "Live FM", an empty line and "Jazz".
                            trackInfoTitle = item.title + newline + newline + result.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the system line separator: online or offline
                        // status, current and total listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfo = getString(result.onlineFlag != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + newline
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfo = "";
                    }

                    trackInfoShoutcast = trackInfo;
                    // Artist, album and year are emptied so sections left from an earlier lookup
                    // are hidden, since onPrepareDialog hides any empty section.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) creates the dialog the first time and calls onPrepareDialog on
                    // every showing, which copies these fields into the views.
                    showDialog(2);

                    differsFromLastBad(item.url);
                }
            };

            this.handler.post(runnable);
        }
    }

    /**
     * SHUFFLE tints the button with the active colour and keeps its current image; SEQUENTIAL, and
     * any other value through the default label placed before it, restores the shuffle image with
     * the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playback is reported and the service is serving this
        // activity's playlist, so playback of another list leaves the play button visible.
        boolean running = (playing && isPlayingCurrentPlaylist());

        // The buttons are looked up on demand, so a call made before the panel exists or after it
        // changes still finds them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (running) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (running) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false, which sends
     * onPrepareDialog to the reset path for live items.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Needs the bound cache service to map the name to a path; a null or empty name counts as
     * missing, as does any name whose file is not on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the request and asks the user to open the system screen that grants this app
     * permission to change system settings. onActivityResult handles request code 50 and resumes
     * the storage-permission step with the stored code and position.
     */
    private void requestWriteSettings(int requestCode, int position) {
        // Remember the request
        pendingRequestCode = requestCode;
        pendingSoundPosition = position;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI points the settings screen at this app rather than at
                        // a list of all apps.
                        intent.setData(Uri.parse("package:com.rentarix.axc"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Forget the requested action
                        pendingRequestCode = -1;
                        pendingSoundPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Before handing p to the service, moves p's current index to the track the service is
     * actually on, so the list highlights the playing row. Both callers have already assigned p to
     * the playlist field.
     */
    private void syncServicePlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.resetPending();

                // Nothing needs syncing when the service list already equals the playlist.
                if (!serviceList.isEqualTo(playlist)) {
                    // A service serving an unrelated playlist keeps it: the early return skips the
                    // setPlaylist call at the end.
                    if (!serviceList.isSameAs(p)) {
                        return;
                    }

                    int syncedIndex = serviceList.getCurrentIndex();

                    // The service list's own index is trusted only if its item at that index is
                    // the same track as the service's current item; otherwise the current item is
                    // looked up in p, first as an item and then by its url, giving -1 when neither
                    // matches.
                    if (syncedIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(syncedIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            syncedIndex = p.indexOf(currentItem);

                            if (syncedIndex == -1) {
                                syncedIndex = p.indexOf(currentItem.url);
                            }
                        } else {
                            syncedIndex = -1;
                        }
                    }

                    // An index of -1 or one outside p leaves p's current index unchanged.
                    if (p.isValidIndex(syncedIndex)) {
                        p.setCurrentIndex(syncedIndex);
                    }
                }

                // The player state is copied so the adapter can show the row as playing, paused or
                // stopped.
                p.playerState = audioService.getPlayerState();
            }

            // Reached also when the service has no list, so p becomes the service's list in that
            // case too.
            audioService.setPlaylist(p);
            audioService.playlistIndex = 0;
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;
        // From API 23 writing system settings needs the user's approval in system settings; below
        // that the manifest permission is enough, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    private boolean isTelephonyAvailable()
    {
        // Devices that report PHONE_TYPE_NONE cannot take a ringtone, so the ringtone entry is
        // hidden and setAsSound refuses it; a missing TelephonyManager is treated as available.
        boolean available = true;

        // Check if the APK is compatible with the hardware.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            available = false;
        }

        return available;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage makes setAsSound
        // refuse with a toast.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Marks the refresh action as busy. With the menu present the item is disabled; before
     * onCreateOptionsMenu has run there is no item, so progressRunning is set and the menu applies
     * the busy state when it is created.
     */
    private void showRefreshItem()
    {
        if (this.refreshItem != null) {
            this.refreshItem.setEnabled(false);
            this.progressRunning = false;
        }
        else {
            this.progressRunning = true;
        }
    }

    /**
     * Re-enables the refresh item if it exists and always clears the pending busy flag.
     */
    private void hideRefreshItem()
    {
        if (this.refreshItem != null) {
            this.refreshItem.setEnabled(true);
        }
        this.progressRunning = false;
    }

    /**
     * Starts the playlist manager's EXPAND action from the track resource arrays. An empty
     * playlist with the same id, modes and owner is published first through setCurrentPlaylist for
     * the manager to fill. The refresh action stays disabled until the PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast re-enables it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rentarix.axc.Audio507546.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio507546_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The id matches the one onCreate gives a directly built playlist, so both paths produce
        // lists with the same id.
        expander.id = "Audio507546/playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // This local shadows the field; the field keeps the old list until the PLAYLIST_EXPANDED
        // broadcast replaces it.
        Playlist playlist = expander.build();
        Audio507546_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.rentarix.axc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio507546_track_files);
        intent.putExtra("com.rentarix.axc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio507546_track_titles);
        intent.putExtra("com.rentarix.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio507546_track_descriptions);
        intent.putExtra("com.rentarix.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio507546_track_types);
        intent.putExtra("com.rentarix.axc.PlaylistManager.extra.FILENAME", "Audio507546_playlist.json");
        // The manager saves the expanded list itself, which is why the EXPANDED handler, unlike
        // the LOADED one, does not call savePlaylist.
        intent.putExtra("com.rentarix.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    private void refreshPlaylistView() {
        // Refresh the list if the data has changed
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its click and context-menu
            // listener; later calls only hand it the new playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio507546));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is reapplied after each refresh, so a reloaded list opens
        // where the user left it.
        restoreListPosition();

        // A play request made during loading is carried out here, but only when the service is
        // stopped or preparing, or is paused on a different list, so it never interrupts another
        // playing stream.
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                // A track has been requested while the playlist was being loaded
                boolean playlistServed = playlist.isSameAs(audioService.getPlaylist());

                // Start playing the track if no (other) track is being streamed
                if (audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        || audioService.isPreparing() || (audioService.isPaused() && !playlistServed)) {
                    // For example, with the service paused on another station the requested track
                    // starts, but with anything playing it does not.
                    playTrack(pendingTrackIndex);
                }

                // The request is cleared whether or not it was played, so a request skipped
                // because something else was playing does not return later.
                pendingTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // Start playing the first track if no (other) track is being streamed
                boolean playlistServed = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        || audioService.isPreparing() || (audioService.isPaused() && !playlistServed)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The stored name defaults to OFF, so the result is non-null whenever preferences are
     * available; valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are used only when
     * getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImageView != null) {
            // ONE_TRACK shows the repeat-one image and the other modes the plain repeat image; OFF
            // and any unlisted value share the inactive tint through the default label.
            switch (mode) {
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ScreenUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as the repeat mode, with SEQUENTIAL as the default stored under
     * "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Falls back to the playlist, the service and finally SEQUENTIAL only when getPrefs yields
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Selects the track in the playlist, hands the playlist to the service and sends it a play
     * command for that index. The item is taken from the adapter, so with no adapter, or an index
     * the adapter cannot resolve, nothing is sent.
     */
    private void playTrack(int index) {
        // Update the player panel and adapter
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            // Auto start is turned off so setting the list does not start playback by itself; the
            // PLAY intent carries the index that should play.
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rentarix.axc.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so refreshPlayerState reloads the title, because statusText may still show
            // the old track.
            titleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the panel; when bound, the panel is refreshed right
            // away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerState();
            }
        }
    }

    /**
     * The view is looked up on first use and kept, so updates made before the panel is found are
     * skipped rather than failing.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as -1 reported for a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. Checks run
     * in this order: storage mounted, playlist present, valid item, not a live stream, and for
     * ringtones a phone radio; each failure shows a long toast naming the cause.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused with a message
                    // naming the sound type.
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!isTelephonyAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Build an intent and start the service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.rentarix.axc.SetRingtoneService.AUDIO_ITEM", item);
                            // The folder path goes along so the service can locate the item's file
                            // within the playlist's folder.
                            intent.putExtra("com.rentarix.axc.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                            intent.putExtra("com.rentarix.axc.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        String soundName;

        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundName;
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play sends the playlist's current index, or 0 with no playlist, after making the
            // service's list this activity's list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.rentarix.axc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rentarix.axc.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is serving this list it moves to the previous track itself;
                // otherwise only the list's current index moves back and the rows are redrawn
                // without playing anything. isPlayingCurrentPlaylist being true also implies
                // audioService is non-null.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Same split as previous: the service skips ahead, or the list advances with
                // MANUAL as the reason and only the highlight changes.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, with a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio507546_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            // Cancelling makes the background loops stop at their next isCancelled check and keeps
            // onPostExecute from redrawing.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView is cleared so the next refreshPlayerState reloads the title, and seekBar is
        // cleared so a pending progressUpdater run stops reposting.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    /**
     * The manager takes the list from the static setCurrentPlaylist slot, so the slot is set
     * before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        // Call the playlist manager which will save the playlist.
        Intent intent = new Intent("com.rentarix.axc.Audio507546.PlaylistManager.action.SAVE", null, this, Audio507546_PlaylistManager.class);
        intent.putExtra("com.rentarix.axc.PlaylistManager.extra.FILENAME", "Audio507546_playlist.json");
        Audio507546_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio507546_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the cached playlist if it exists and is not too old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        // The scroll position and player state are saved on each pause; retainedInstance is
        // cleared here and set again by onRetainCustomNonConfigurationInstance.
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    private void startBlinking() {
        // The time is made visible when blinking starts, so the first phase begins from a visible
        // state.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio507546_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void restoreListPosition() {
        int listIndex = 0;
        // getPreferences uses a file private to this activity class, unlike getPrefs, which is
        // keyed on the shared audio activity name.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; when no row is fully visible the index is -1
            // and 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playlist's state and current index are stored beside the scroll
                        // position under "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    //noinspection ApplySharedPref
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a playlist that isSameAs this one, whether that list is
        // playing, paused or stopped.
        boolean playing = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));

        return playing;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 asks for the colour to be resolved from the toolbar theme; if the theme attribute is 0,
     * activeColor keeps its previous value. inactiveColor starts as activeColor and is then tinted
     * from the toolbar colour.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            // The default color has been passed so we need to retrieve our own
            int id = ScreenUtils.resolveThemeInt(this, R.attr.toolbar_theme);
            if (id != 0) {
                int pc = ScreenUtils.resolveThemeValue(this, id);
                primaryColor = ScreenUtils.getPrimaryColor(pc);
                this.activeColor = primaryColor;
            }
        } else {
            this.activeColor = primaryColor;
        }

        this.inactiveColor = this.activeColor;
        int id = ScreenUtils.resolveThemeInt(this, R.attr.toolbar_theme);
        if (id != 0) {
            int pc = ScreenUtils.resolveThemeValue(this, id);
            int tintedColor = ScreenUtils.getTintedColor(pc, activeColor);
            this.inactiveColor = tintedColor;
        }

        // Buttons and text get the active colour and the shuffle and repeat indicators get the
        // inactive one; updateShuffleIndicator and updateRepeatIndicator later retint the
        // indicators for the mode in force.
        ImageView targetView = (ImageView)findViewById(R.id.play);
        if (targetView != null) {
            targetView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        targetView = (ImageView)findViewById(R.id.pause);
        if (targetView != null) {
            targetView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        targetView = (ImageView)findViewById(R.id.prev);
        if (targetView != null) {
            targetView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        targetView = (ImageView)findViewById(R.id.next);
        if (targetView != null) {
            targetView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        targetView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (targetView != null) {
            targetView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        targetView = (ImageView)findViewById(R.id.indicator_repeat);
        if (targetView != null) {
            targetView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // The local titleView is reused for the total-time text.
        titleView = (TextView)findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // -1 means no toolbar colour was found, so the panel keeps its layout background; the
        // primary colour is applied in either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Clears the lookup that is being shown, before its result fills the track info fields.
     */
    void setupTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The track info fields have been filled for a new item, which is shown from its top.
     */
    void showTrackInfoDetails() {
        trackInfoScrollY = 0;
    }

    void refreshPlayerState() {
        // The bar is looked up on every call, so this also re-attaches it after onStop has cleared
        // the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched from the service only when nothing sensible is showing:
                    // no view yet, no saved text, or the no-track text. A title set by a broadcast
                    // is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 means the service does not know it, as can happen for a
                    // stream, so the total shows 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The first progress update is scheduled a second from now, and
                        // progressUpdater keeps itself going while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by this code is ignored. A
                        // drag while the service is busy with another list only changes the
                        // displayed time.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or one serving another list, the panel resets to an empty,
                // disabled state and the time blinks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio507546_activity_title);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of replacing it with the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton targetView = (ImageButton)findViewById(R.id.prev);
        if (targetView != null) {
            targetView.setOnClickListener(this);
        }

        targetView = (ImageButton)findViewById(R.id.next);
        if (targetView != null) {
            targetView.setOnClickListener(this);
        }

        targetView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (targetView != null) {
            targetView.setOnClickListener(this);
        }

        targetView = (ImageButton)findViewById(R.id.indicator_repeat);
        if (targetView != null) {
            targetView.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // The list is required: the calls below use recyclerView without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = ListeningText.getAccentColor(this);
        }

        boolean infoNeeded = false;
        // The keys here mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            infoNeeded = (this.pendingInfoItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes straight into the title view so it shows before the
            // service connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no particular track.
            this.pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is not already busy, the list's source decides what happens. With a
        // load or expansion already running, as after recreation mid-load, the result arrives by
        // broadcast; expandability is recomputed only on a fresh start, since saved state already
        // restored it.
        if (!Audio507546_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio507546_track_types, R.array.Audio507546_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // This will trigger loading the playlist from a cached file, which will trigger
                // expanding only if the file has expired or doesn't exist.
                loadPlaylist(this.showingTrackInfo || infoNeeded ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander1 = new Playlist.PlaylistExpander(this);
                expander1.id = "Audio507546/playlist_4";
                // setResources returns the expander that is configured and built from here on.
                Playlist.PlaylistExpander expander2 = expander1.setResources(this, R.array.Audio507546_track_files, R.array.Audio507546_track_titles, R.array.Audio507546_track_descriptions, R.array.Audio507546_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.ownerClassName = getClass().getName();
                this.playlist = expander2.build();

                // A directly built list is shown at once, which also handles pendingTrackIndex if
                // the service is already bound.
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio507546_track_types, R.array.Audio507546_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio507546_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Make sure the service has been started and is bound
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // bindService with BIND_AUTO_CREATE creates the service if it is not running and
            // passes this intent to onBind, not onStartCommand.
            Intent serviceIntent = new Intent("com.rentarix.axc.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.rentarix.axc.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.rentarix.axc.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the error and connection loss receiver
        if (this.audioServiceReceiver == null) {
            // The receiver gets playback state, now-playing text, position, track change and error
            // broadcasts, and ignores them while the service is serving another list.
            IntentFilter intentFilter = new IntentFilter("com.rentarix.axc.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rentarix.axc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rentarix.axc.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rentarix.axc.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rentarix.axc.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Start the ringtone update notification receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentarix.axc.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rentarix.axc.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Start the PlaylistManager notification receiver
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from the playlist manager for
            // this activity's action prefix.
            IntentFilter intentFilter = new IntentFilter("com.rentarix.axc.Audio507546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rentarix.axc.Audio507546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rentarix.axc.Audio507546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rentarix.axc.Audio507546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rentarix.axc.Audio507546.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the seek bar
        refreshPlayerState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundPosition = -1;
    }

    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        pendingInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container as onCreate once the delayed load is signalled.
        AdHelper.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or by cancelling clears the flag,
                                // so saved state no longer reopens it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                final ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog(3) creates a fresh one and runs onPrepareDialog
                        // again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView;

                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackInfoTitle = this.trackInfoTitle;
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view, and all three are
                // shown or hidden together depending on whether the field has text.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier could be clamped to the old, shorter content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.pendingInfoItem;
            if (item != null) {
                // Live streams are queried each time rather than read from a cache.
                if (item.source.isLive()) {
                    // Do not use the cache for live streams
                    if (differsFromLastBad(item.url)) {
                        this.pendingInfoItem = item;

                        ShoutcastLookupTask shoutcastLookupTask = new ShoutcastLookupTask(new TrackInfoLoadCallback(this, item));

                        infoTask = shoutcastLookupTask;
                        //noinspection unchecked,RedundantArrayCreation
                        shoutcastLookupTask.execute(new String[]{item.url});
                    } else {
                        // A stream whose url matches lastBadHtml skips the query and is handled by
                        // TrackInfoResetRunnable.
                        handler.post(new TrackInfoResetRunnable(this, item));
                    }
                } else {
                    this.pendingInfoItem = item;

                    TrackInfoListener listener = new TrackInfoShowListener(this, item);

                    if (item.isAsset()) {
                        TrackInfoAssetLoader assetLoader = new TrackInfoAssetLoader(listener);
                        this.infoTask = assetLoader;

                        try {
                            String filename = item.url;
                            String folderPath = playlist.folderPath;
                            // Asset paths are relative to the playlist folder, so folder "audio"
                            // and url "a.mp3" open "audio/a.mp3"; a null or empty folder leaves
                            // the url as it is.
                            if (folderPath != null && !("".equals(folderPath))) {
                                filename = folderPath + "/" + filename;
                            }

                            // openFd throws an IOException when the asset cannot be found or
                            // cannot be opened as a descriptor, which leads to the error path
                            // below.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                            //noinspection unchecked,RedundantArrayCreation
                            assetLoader.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Unable to get track info
                            this.infoTask = null;
                            this.pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        TrackInfoFileLoader loader = new TrackInfoFileLoader(listener);
                        this.infoTask = loader;
                        //noinspection unchecked,RedundantArrayCreation
                        loader.execute(new String[]{item.url});
                    }
                }
            } else {
                // Reaching dialog 3 without an item, for example after the pending item was
                // cleared, shows the error instead of a lookup.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem mi = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default entry; only ONE_TRACK and ALL_TRACKS pick another one.
                int miId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        miId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        miId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mi = subMenu.findItem(miId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        if (id == R.id.repeat_mode_off) {
            // The repeat choices act only when a playlist exists; without one the item is left for
            // the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle choices leave handled false, so the base class also receives these
            // items.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding so the reloaded list can return to it.
            saveListPosition();

            // Expand the playlist
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.share) {
            String text = "";

            // With a track in the service, the share text uses the service's title unless it is
            // the no-track text, and adds the url for streams; otherwise the playlist's current
            // item is used.
            if (this.audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isStream()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getListeningToText(playlist.getItem());
            }

            // If nothing could be said about the current track, the text falls back to
            // ListeningText with the accent colour.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ListeningText.getText(this, this.accentColor));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();

        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    // Without permission to write system settings the user is sent to that screen
                    // first; setSoundWithPermission then handles the storage permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, selectedIndex);
                    } else {
                        requestWriteSettings(1, selectedIndex);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, selectedIndex);
                    } else {
                        requestWriteSettings(2, selectedIndex);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, selectedIndex);
                    } else {
                        requestWriteSettings(3, selectedIndex);
                    }
                }
                break;

            case 4: // Share
                if (this.shareAllowed) {
                    Intent sendIntent;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            String text = getListeningToText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ListeningText.getText(this, this.accentColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            sendIntent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        sendIntent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        this.pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets a new request code from NotificationIds, because
                        // intents that differ only in extras would otherwise be treated as one
                        // PendingIntent and overwrite each other's extras.
                        int requestCode = NotificationIds.nextId();

                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.rentarix.axc.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.rentarix.axc.extra.TRACK_INDEX", selectedIndex);
                        intent.putExtra("com.rentarix.axc.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            // The intent carries the playlist id, the manager's action prefix, the
                            // title and a load intent for the saved playlist, so the service can
                            // play the track even if this activity is gone when the download ends.
                            intent.putExtra("com.rentarix.axc.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        intent.putExtra("com.rentarix.axc.extra.PLAYLIST_MANAGER_PREFIX", Audio507546_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.rentarix.axc.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio507546_PlaylistManager.createLoadIntent(this, "Audio507546_playlist.json");
                        intent.putExtra("com.rentarix.axc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service downloads directly and fires the play intent
                            // when done; without the binding the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.rentarix.axc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.rentarix.axc.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.rentarix.axc.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.rentarix.axc.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Queue download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // A download is queued with the bound service when there is one, or
                        // otherwise by a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.rentarix.axc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.rentarix.axc.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.rentarix.axc.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.startDownload(audioItem.url);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14: // Play
            // Groups 14 and 15 both play the selected track.
            case 15:
                playTrack(selectedIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause and stop act only when the service is serving this list and the row is
                // selectable, so they cannot interrupt another list's playback.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(selectedIndex)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(selectedIndex)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // Reset
                if (audioService != null && playlist != null) {
                    boolean adapterChanged = false;
                    // When the service is serving this list, seekTo(0) rewinds the track the
                    // service is on and the cached size for the selected row is set to 0;
                    // otherwise only the cached size is reset, and only if the cache service is
                    // bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(selectedIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getIdAt(selectedIndex), 0);
                        }
                        adapterChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getIdAt(selectedIndex), 0);
                        adapterChanged = true;
                    }

                    if (adapterChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service, or otherwise through a
                        // DELETE intent with the item's url.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.rentarix.axc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.rentarix.axc.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(audioItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Make sure, we have a playlist
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                // Set the header so that the context menu title shows the name of the selected item
                menu.setHeaderTitle(audioItem.title);

                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (isTelephonyAvailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Download entries apply only to downloadable, non-live items. Cancel needs the bound
            // cache service, and delete is offered when the service is unbound or reports the file
            // as downloaded.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                if (cacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cacheService == null || cacheService.isDownloaded(audioItem.url)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
                }
            }

            // Reset is offered only while a service reference is held, because the reset branch
            // requires one.
            if (audioService != null) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset);
            }
        }
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * statusText keeps the last title for saved state and for refreshPlayerState's check against
     * the no-track text.
     */
    private void setTrackTitle(String text) {
        // Saved for later use
        this.statusText = text;

        // Update the displayed text
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The same click listener serves both buttons, so callers tell OK from Cancel by the which
     * argument.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reacts to playback broadcasts only while the service is serving this activity's playlist;
     * broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Handle any change in the playback state
            if ("com.rentarix.axc.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.rentarix.axc.extra.STATE");
                intent.getIntExtra("com.rentarix.axc.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState; valueOf throws for a missing or unknown
                // name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    // While preparing, the pause button is shown, the time blinks and the position
                    // resets to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // Clear the now playing text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlayerState re-reads the duration and title and restarts the
                        // once-per-second progress updates.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the list shows the new state of the
                // current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            // Update the playback position
            else if ("com.rentarix.axc.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.rentarix.axc.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            // Update the now playing text
            else if ("com.rentarix.axc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.rentarix.axc.extra.NOW_PLAYING_TEXT");

                // An empty text falls back to the no-track text; a non-empty text that arrives
                // while stopped blanks the title instead, unless the no-track text is showing.
                if (text == null || text.length() == 0) {
                    // The item had no name, so we set the text to the default
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }

            // The track change needs no handling here
            else if ("com.rentarix.axc.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // Handle any streaming error reported
            else if ("com.rentarix.axc.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title, where they stay until the next title update.
                String message = intent.getStringExtra("com.rentarix.axc.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentarix.axc.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.rentarix.axc.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results to the activity: a loaded or expanded list replaces
     * the current one, a list that could not be loaded is expanded instead, and an expansion error
     * releases the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentarix.axc.Audio507546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean resetService = false;

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // Checked against the old list before it is replaced: the service is handed
                    // the new list afterwards if it had none or was serving the list being
                    // replaced.
                    resetService=  (p != null && p.isSameAs(playlist)) || p == null;
                }

                Playlist.RepeatMode repeatMode = Audio507546.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio507546.this.getShuffleMode();

                Playlist p = Audio507546_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The saved shuffle and repeat modes are applied to the new list, because the
                    // loaded list carries its own.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again straight away.
                    savePlaylist();

                    if (resetService) {
                        // resetService can only be true when audioService was non-null at the
                        // check above.
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    refreshPlayerState();

                    // As in onServiceConnected, a paused track on this list should not blink.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                            }
                        }
                    }
                }
            }

            // If not loaded, expand the playlist
            else if ("com.rentarix.axc.Audio507546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }

            // Re-apply the shuffle mode and repeat mode and update the list view
            else if ("com.rentarix.axc.Audio507546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resetService = false;

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    resetService=  (p != null && p.isSameAs(playlist)) || p == null;
                }

                Playlist.RepeatMode repeatMode = Audio507546.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio507546.this.getShuffleMode();

                Playlist p = Audio507546_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                // The refresh action is released here because expandPlaylist disabled it.
                hideRefreshItem();
            }

            else if ("com.rentarix.axc.Audio507546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            // Use the status extra to decide what to do
            else if ("com.rentarix.axc.Audio507546.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.rentarix.axc.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING changes
                    // anything, by releasing the refresh action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the progress indicator
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread to bring each playlist item's cache entry in line with the files on
     * disk and with the player. It clears keep flags and DOWNLOADED states for missing files,
     * starts queued downloads when auto-queue is on, and stops stale playing states. It returns
     * Boolean true when anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio507546 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCache = CachePreferences.isKeepCache();
                boolean autoQueue = CachePreferences.isAutoQueue();

                if (activity.audioService != null) {
                    // Without the service serving this list, no item is treated as playing, and
                    // stale playing or streaming states are set to STOPPED below.
                    boolean playlistServed = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = null;
                    if (playlistServed) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    result = false;
                    // The loop checks isCancelled on every item, so a cancel from onStop ends it
                    // at the next item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            boolean isCurrent = item.matches(currentItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A kept item keeps its flag only while keep-cache is on and its
                                // file exists; with keep-cache off, for example, each kept item
                                // loses the flag.
                                if (cacheItem.keep) {
                                    // A kept item loses its flag once its file is no longer available
                                    if (!(keepCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        // The downloaded item remains available
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // The item's file has gone missing
                                        activity.cacheService.setItemState(uri, CacheItem.DownloadState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.DownloadState state = cacheItem.state;

                                // With auto-queue on, a QUEUED entry starts downloading, but only
                                // for downloadable, non-live items.
                                if (autoQueue && state == CacheItem.DownloadState.QUEUED) {
                                    // The item may be marked for being queued for downloading
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if (state == CacheItem.DownloadState.PLAYING || state == CacheItem.DownloadState.STREAMING) {
                                    // A PLAYING or STREAMING entry is set to STOPPED unless it is
                                    // the item the service is playing from this list.
                                    if (!playlistServed || !isCurrent) {
                                        activity.cacheService.setItemState(uri, CacheItem.DownloadState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in any other
                            // state, such as stopped or preparing, through the continue.
                            if (playlistServed && isCurrent) {
                                CacheItem.DownloadState targetState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        targetState = CacheItem.DownloadState.STREAMING;
                                    }
                                    else {
                                        targetState = CacheItem.DownloadState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    targetState = CacheItem.DownloadState.PAUSED;
                                }

                                activity.cacheService.setItemState(uri, targetState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the keep flag and downloaded-file checks run; no
                    // player state is set.
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.keep) {
                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // The file is no longer available so it can't be marked for keeping
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.DownloadState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        // The downloaded item remains available
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // The item's file has gone missing
                                        activity.cacheService.setItemState(uri, CacheItem.DownloadState.NONE);
                                    }
                                }
                                // Reached only when an entry was changed, since the unchanged
                                // cases continue before it.
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected void onCancelled() {
            // Nothing to be done here
        }

        @Override
        protected void onPostExecute(Object resultObj) {
            Boolean refresh = (Boolean) resultObj;
            // The Boolean result is unboxed here; a cancelled task or a result of false leaves the
            // list as it is.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
