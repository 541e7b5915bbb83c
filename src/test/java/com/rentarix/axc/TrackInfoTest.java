/*
 * Checks the track-info dialog for the three rows by picking context-menu group 6 and reading the
 * dialog's text views. Row 0 is a tagged asset, row 1 an untagged file and row 2 the live stream.
 * The share test depends on trackInfo running first, since the share text carries the tags that
 * track info read. Failures are provoked by changing an item's url in the adapter. A missing asset
 * must give a toast, and an unreachable stream must be recorded in lastBadHtml and not contacted
 * again; a throwaway socket that counts connections serves it.
 */
package com.rentarix.axc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info for a live stream, an asset and a file, its failures, and sharing its tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Audio507546 activity;

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        host = new Host();
        activity = host.open();
    }

    private AudioItem item(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** Picks "Track info" in the row's context menu and returns the text views of dialog 2. */
    private Dialog trackInfo(int row) {
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        host.run();
        // getLatestDialog is whichever dialog was shown last, so when track info fails it may be
        // an earlier dialog or null.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as empty, so asserting "" covers a field that is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void aStreamShowsItsServersStatus() throws Exception {
        try (InputStream listener = new URL("http://localhost:8765/stream").openStream()) {
            // Reading a byte keeps one listener connected while the dialog asks the server, hence
            // "Current listeners: 1".
            listener.read();
            Dialog dialog = trackInfo(2);
            assertEquals("Local Radio\n\nLocal Band - Morning Tone", text(dialog, R.id.title_text));
            String status = text(dialog, R.id.shoutcast_text);
            assertTrue(status, status.startsWith("Stream is online\nCurrent listeners: 1 "));
            assertTrue(status, status.endsWith("Bitrate: 32 kbps"));
        }
    }

    @Test
    public void anAssetShowsItsTags() {
        Dialog dialog = trackInfo(0);
        assertEquals("Local Band", text(dialog, R.id.artist_text));
        assertEquals("Test Album", text(dialog, R.id.album_text));
        assertEquals("2021", text(dialog, R.id.year_text));
    }

    @Test
    public void shareFromTheContextMenuCarriesTheTagsThatTrackInfoRead() {
        trackInfo(0);
        RoboMenuItem share = new RoboMenuItem(0);
        // Group 4 is Share, here for row 0.
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Morning Tone (Local Band, Test Album, 2021)", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFileWithoutTagsShowsItsTitleAndDescription() {
        Dialog dialog = trackInfo(1);
        assertEquals("Evening Tone", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.artist_text));
        assertEquals("A tone to download and keep", text(dialog, R.id.description_text));
    }

    @Test
    public void anUnreadableAssetGivesTheFailureToast() {
        item(0).url = "missing.mp3";
        trackInfo(0);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableStreamIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 picks a free port. Each connection is accepted, counted and closed at once, and
        // closing the server at the end makes accept throw, which ends the thread.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread thread = new Thread(() -> {
                while (true) {
                    try (Socket socket = server.accept()) {
                        asked.incrementAndGet();
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            thread.start();
            item(2).url = "http://localhost:" + server.getLocalPort() + "/stream";
            assertEquals("Local Radio", text(trackInfo(2), R.id.title_text));
            // The failed URL is remembered, so the second open below must make no new connection.
            assertEquals(item(2).url, activity.lastBadHtml);
            int times = asked.get();
            assertEquals("Local Radio", text(trackInfo(2), R.id.title_text));
            assertEquals(times, asked.get());
        }
    }
}
