/*
 * Drives AudioService through the Audio507546 screen under Robolectric. A test taps a list row,
 * clicks a player button or picks an options item, and calls host.run(). It then checks the
 * service's state and the panel's views against each other. setUp starts the servers and opens the
 * screen before it fetches the service, and every test reads that same service instance, even
 * across a close and reopen. Cases that depend on time, such as a track ending or preparing,
 * advance the main looper's clock with idleFor before host.run().
 */
package com.rentarix.axc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Playing through AudioService, the player panel, repeat, shuffle and share. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio507546 activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        host = new Host();
        activity = host.open();
        service = host.service(AudioService.class);
    }

    private void tapRow(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildAt counts the rows laid out on screen, not adapter positions, so row works as a
        // list index only while every row is visible.
        list.getChildAt(row).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void aTappedRowPlaysAndThePanelFollowsTheService() {
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackAskedForByTheLaunchingIntentPlaysOnceTheListIsThere() {
        host.close();
        host.open(new Intent(host.app, Audio507546.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getTrackTitle());
    }

    @Test
    public void nextPreviousSeekAndStop() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Evening Tone", service.getTrackTitle());
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. Progress is
        // in milliseconds, so 2000 moves the service to 2000 and the panel shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Stop is an options menu item, not a panel button, so it is clicked through the
        // activity's shadow.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatOneReplaysTheTrackAndRepeatOffStopsAfterTheLast() {
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tapRow(1);
        // Advancing the clock 100 ms past the track's length lets the track end; with single
        // repeat, the same row 1 plays again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        host.run();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        // Row 2 is the last of the three rows, so with repeat off its end has no next track and
        // the service stops.
        tapRow(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void aRowTappedWhileAnotherIsPausedPlaysFromItsStart() {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Seeks without host.run(); the pause click below runs the queued work.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        click(R.id.pause);
        tapRow(1);
        assertTrue(service.isPlaying());
        // From its start, not from the paused track's 0:02
        assertTrue(String.valueOf(service.getPosition()), service.getPosition() < 1000);
    }

    @Test
    public void aPauseWhilePreparingHoldsTheTrackOnceItIsReady() {
        // Preparation now takes 1000 ms of looper time, so the track stays preparing through the
        // clicks below until the clock is advanced.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 1000));
        tapRow(1);
        assertTrue(service.isPreparing());
        click(R.id.pause);
        click(R.id.play);
        assertTrue(service.isPreparing());
        click(R.id.pause);
        // 1100 ms passes the 1000 ms preparation, and the last request made before it, pause,
        // decides the state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        host.run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleChosenBeforeReopeningShufflesThePlayOrder() {
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // In list order Next goes from row 0 to row 1 every time; a new shuffled order on each
        // reopening also goes to row 2, at some point in twenty
        Set<Integer> afterRow0 = new HashSet<>();
        for (int i = 0; i < 20 && afterRow0.size() < 2; i++) {
            host.close();
            // activity is replaced so tapRow and click act on the reopened screen, while service
            // stays the same instance.
            activity = host.open();
            tapRow(0);
            click(R.id.next);
            afterRow0.add(service.getPlaylist().getCurrentIndex());
        }
        assertEquals(2, afterRow0.size());
    }

    @Test
    public void shareFromTheOptionsMenuSendsThePlayingStream() {
        tapRow(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Row 2 is the live stream titled Local Radio, and the share text is that title followed
        // by its URL.
        assertEquals("Listening to Local Radio http://localhost:8765/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
