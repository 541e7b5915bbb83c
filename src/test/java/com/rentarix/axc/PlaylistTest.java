/*
 * Checks Audio507546_PlaylistManager and Playlist. The manager is driven through the activity or
 * by intents given straight to onStartCommand, and its broadcasts are recorded in order in heard,
 * by the last part of their action names. Opening the screen with no saved file makes the manager
 * expand the resource playlist and save it, and the next open loads that file. A stale file, a
 * refresh, bad load requests and a cancel each give their own sequence of broadcasts and stored
 * status. The last tests call Playlist directly to check how advance and moveToPrevious follow the
 * repeat and shuffle modes.
 */
package com.rentarix.axc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The playlist, its manager, the list and the shuffle and repeat modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Actions and broadcasts are named PREFIX plus action. or broadcast., then the name.
     */
    private static final String PREFIX = "com.rentarix.axc.Audio507546.PlaylistManager.";
    private Host host;
    private List<String> heard;

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        host = new Host();
        heard = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @Test
    public void firstOpenExpandsAndSavesAndTheNextOpenLoadsTheFile() {
        Audio507546 activity = host.open();
        // There is no file yet, so the load fails, and the list is then expanded and saved, in
        // that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Evening Tone", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        // The .pls entry is expanded into the stream it lists
        AudioItem stream = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2);
        assertEquals("http://localhost:8765/stream", stream.url);
        assertTrue(stream.source.isLive());

        host.close();
        heard.clear();
        host.open();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
    }

    @Test
    public void aStaleFileIsExpandedAgain() {
        host.open();
        host.close();
        File file = host.app.getFileStreamPath("Audio507546_playlist.json");
        // Setting the file two days back, 172800000 ms, makes it stale, so the next open expands
        // again instead of loading it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        heard.clear();
        host.open();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Audio507546_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void refreshExpandsAgainWithTheRefreshItemBusyMeanwhile() {
        Audio507546 activity = host.open();
        heard.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Checked before host.run(): the item is disabled while the refresh is queued and enabled
        // again once it has finished.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isEnabled());
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isEnabled());
    }

    @Test
    public void anEmptyFilenameAnUnreadableFileAndACancelGiveTheirErrors() throws Exception {
        Audio507546_PlaylistManager manager = host.service(Audio507546_PlaylistManager.class);
        // Each call uses a new start id. Traced against the broadcasts asserted at the end: the
        // empty name gives ERROR, the unreadable x.json gives PLAYLIST_NOT_LOADED, the load after
        // CANCEL gives ERROR, and the expand gives ERROR.
        manager.onStartCommand(new Intent(PREFIX + "action.LOAD").putExtra(Audio507546_PlaylistManager.EXTRA_FILENAME, ""), 0, 1);
        host.run();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio507546_PlaylistManager.readStatus(host.app));

        Files.write(host.app.getFileStreamPath("x.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        manager.onStartCommand(new Intent(PREFIX + "action.LOAD").putExtra(Audio507546_PlaylistManager.EXTRA_FILENAME, "x.json"), 0, 2);
        host.run();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio507546_PlaylistManager.readStatus(host.app));

        // CANCEL is sent before the load and still marks it, so the status becomes
        // CANCELLED_LOADING rather than ERROR_LOADING.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 3);
        manager.onStartCommand(new Intent(PREFIX + "action.LOAD").putExtra(Audio507546_PlaylistManager.EXTRA_FILENAME, "x.json"), 0, 4);
        host.run();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio507546_PlaylistManager.readStatus(host.app));

        // An expand after the cancel reports the cancel once
        Audio507546_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(host.app).build());
        manager.onStartCommand(new Intent(PREFIX + "action.EXPAND"), 0, 5);
        host.run();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio507546_PlaylistManager.readStatus(host.app));
        assertEquals(Arrays.asList("ERROR", "PLAYLIST_NOT_LOADED", "ERROR", "ERROR"), heard);
    }

    @Test
    public void aPlayRequestWaitingForTheListPlaysItsExpandedTrack() {
        AudioService player = host.service(AudioService.class);
        player.onStartCommand(new Intent("com.rentarix.axc.audio.action.PLAY")
                .putExtra("com.rentarix.axc.extra.TRACK_INDEX", 2)
                .putExtra("com.rentarix.axc.extra.PLAYLIST_ID", "Audio507546/playlist_4"), 0, 1);
        // The play request came before any screen existed. Opening the screen lets the list load
        // and expand, and only then does index 2 resolve to the stream.
        host.open();
        assertTrue(player.isStreaming());
        assertEquals("http://localhost:8765/stream", player.getCurrentItem().url);
    }

    @Test
    public void shuffleAndRepeatModesAreSavedAndReadBack() {
        Audio507546 activity = host.open();
        // One click on the repeat indicator gives single-track repeat, as the reopened menu shows.
        activity.findViewById(R.id.indicator_repeat).performClick();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);

        Audio507546 reopened = host.open();
        Menu menu = shadowOf(reopened).getOptionsMenu();
        // Called by hand so the menu's checked states are set from the saved modes.
        reopened.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = new Playlist.PlaylistExpander(host.app).setResources(host.app, R.array.Audio507546_track_files,
                R.array.Audio507546_track_titles, R.array.Audio507546_track_descriptions, R.array.Audio507546_track_types).build();
        playlist.setCurrentIndex(2);
        // Index 2 is the last of three, so with repeat off a track end has nowhere to go and
        // advance gives false.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2; ALL_TRACKS below wraps 2 to 0, and moveToPrevious wraps 0 back
        // to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 3; i++) {
            // Three manual advances in a shuffled order of three must visit each index once for
            // every entry of seen to be true.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            seen[playlist.getCurrentIndex()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
