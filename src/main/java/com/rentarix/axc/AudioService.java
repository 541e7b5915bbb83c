/*
 * Drives one MediaPlayer at a time for the track the playlist points at. play releases any earlier
 * player and builds a new one from an asset, a downloaded copy in the shared cache or the URL. It
 * then prepares the player asynchronously, and onPrepared starts it unless a pause arrived
 * meanwhile. Every state change is mirrored into the playlist and broadcast. A play request for a
 * playlist the service does not hold is parked in Playlist's static pending fields. The static
 * instance then lets takePending carry it out once that playlist is loaded or expanded.
 */
package com.rentarix.axc;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer. The screens bind to it, hand it their
 * playlist and send it the play, pause, stop, previous and next actions; it reports what it does
 * through local broadcasts (com.rentarix.axc.broadcast.*). At the end of a track it follows the
 * playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared; a pause during it switches to Paused, which
     * onPrepared respects.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    static final String ACTION_PREFIX = "com.rentarix.axc.audio.action.";
    static final String EXTRA_PREFIX = "com.rentarix.axc.extra.";
    static final String BROADCAST_PREFIX = "com.rentarix.axc.broadcast.";
    /** The cache file that the audio screens share; a downloaded track is played from it. */
    static final String SHARED_CACHE = "audio_cache.dat";

    /**
     * Set in onCreate and cleared in onDestroy, so the static callbacks reach only a live service.
     */
    private static AudioService instance;

    /** Which of the service's playlists is active; the app hands it one at a time. */
    public int playlistIndex;
    /**
     * takePending posts through this main-looper handler, so setPlaylist and play run on the main
     * thread whichever thread reports the loaded playlist.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private boolean autoStart;
    private MediaPlayer player;
    /** The playlist index of the track that the player holds. */
    private int playerIndex = -1;
    /** The player has prepared its track: it can start, and tell its position and length. */
    private boolean prepared;
    private boolean streaming;
    private PlayerState state = PlayerState.Stopped;

    /**
     * The playlist manager has loaded a playlist: a play request that waits for it is carried out.
     */
    static boolean onPlaylistLoaded(Playlist loaded) {
        return takePending(loaded);
    }

    static boolean onPlaylistExpanded(Playlist expanded) {
        return takePending(expanded);
    }

    private static boolean takePending(final Playlist p) {
        final AudioService service = instance;
        final int index = Playlist.pendingIndex;
        // Example: pending id p2 with index 3 and a loaded playlist p2 goes ahead when
        // isValidIndex(3) holds. A different id, no service or a rejected index leaves the pending
        // request in place and returns false.
        if (service == null || p == null || p.id == null || !p.id.equals(Playlist.pendingPlaylistId) || !p.isValidIndex(index)) {
            return false;
        }
        // Cleared before posting, so a later load of the same playlist does not start the track
        // again.
        Playlist.resetPending();
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.setPlaylist(p);
                // setPlaylist may already have begun the current track under auto start; play
                // releases that player and starts the pending index instead.
                service.play(index);
            }
        });
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the reference only if no newer service has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which matches none of the checks below.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track's playlist is not here yet: the request waits until the playlist
                // manager has loaded it.
                Playlist.pendingPlaylistId = playlistId;
                Playlist.pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // Without a load intent the request stays pending until some load of that playlist
                // arrives; a cancelled intent drops it, so no later load plays it.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        Playlist.resetPending();
                    }
                }
            } else if (state == PlayerState.Paused && (index == -1 || playlist == null || index == playerIndex)) {
                resume();
            } else {
                // With no index, the playlist's current index is used, raised to 0 when negative.
                play(index != -1 ? index : (playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.moveToPrevious();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // play runs only when advance reports a track to go to; otherwise playback is left as
            // it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto start set, a playlist handed over starts playing at its current track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A playlist handed over while Playing is only stored: the player keeps its track, though
        // getCurrentItem now reads from the new playlist.
        if (autoStart && playlist != null && playlist.size() > 0 && state != PlayerState.Playing) {
            play(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** Playing over the network rather than from an asset or a downloaded file. */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    public boolean hasTrack() {
        return player != null && getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getItem() : null;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    /** The play position in ms, or -1 when nothing is playing or paused. */
    public int getPosition() {
        // Also -1 while paused before preparation finished, since the player is asked only after
        // onPrepared.
        return prepared && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, or -1 while it is not known. */
    public int getDuration() {
        return prepared && (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    /**
     * Ignored unless prepared and playing or paused; the broadcast carries the requested position,
     * not one read back from the player.
     */
    public void seekTo(int position) {
        if (prepared && (isPlaying() || isPaused())) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // An index with no item has already returned above, leaving current playback running; from
        // here the earlier player is released, so at most one exists.
        releasePlayer();
        // Set before preparing, so TRACK_CHANGED receivers and getCurrentItem already see the new
        // track; it stays set even if the data source fails.
        playlist.setCurrentIndex(index);
        playerIndex = index;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            // Must precede prepareAsync: a Paused state left from the previous track would make
            // onPrepared keep the new track silent.
            setState(PlayerState.Preparing);
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
            Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title);
            broadcastManager.sendBroadcast(text);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            // Asset URLs are relative to the playlist's folder: folderPath songs and url a.mp3
            // open songs/a.mp3, while an empty or null folderPath opens a.mp3.
            String path = playlist.folderPath != null && playlist.folderPath.length() > 0 ? playlist.folderPath + "/" + item.url : item.url;
            try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            return;
        }
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(SHARED_CACHE);
        // The downloaded copy is used only when the shared cache is registered, the entry is kept
        // and the file is still on disk; anything else plays the URL.
        if (cache != null && cache.isDownloaded(item.url) && new File(cache.getFilePath(item.url)).exists()) {
            player.setDataSource(cache.getFilePath(item.url));
        } else {
            streaming = item.isStream();
            player.setDataSource(item.url);
        }
    }

    private void resume() {
        if (!prepared) {
            // Paused while it was preparing: onPrepared starts it
            setState(PlayerState.Preparing);
            return;
        }
        player.start();
        setState(PlayerState.Playing);
    }

    /** A track paused while it is preparing stays paused once it is prepared. */
    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (isPreparing()) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // Reset so position, duration and seeking wait for the next onPrepared.
            prepared = false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause during preparation keeps the prepared track from starting; a later resume starts
        // it directly.
        if (!isPaused()) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // playlist.advance with TRACK_ENDED decides whether another track follows and which one.
        // Without one, the player is released and the state becomes Stopped.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcastError("Playback error " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        // STATE_CHANGED is sent on every call, even when the state is unchanged, with PLAYER_TYPE
        // fixed at 0.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
