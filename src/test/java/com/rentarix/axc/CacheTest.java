/*
 * Robolectric tests that drive the cache service through the screen's context menu, direct start
 * commands and direct method calls, against the file server on port 8766 and the stream on port
 * 8765 that Host starts. Each test builds a fresh Host, which clears the shared singletons. The
 * test then records the short names of the cache and downloader broadcasts in heard, so assertions
 * check both the cache's state and what it announced. Most steps end with host.run(), which lets
 * services, their workers and the main looper go idle before the next check.
 */
package com.rentarix.axc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** Downloads and the audio cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Served by the file server on port 8766 from its www folder.
     */
    private static final String TRACK = "http://localhost:8766/download.mp3";
    private static final String CACHE = "com.rentarix.axc.AudioCache.";
    private Host host;
    private Audio507546 activity;
    private AudioCacheService cache;
    private List<String> heard;

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        host = new Host();
        // Host.record keeps only the text after the last dot, so the tests look for "DOWNLOADED",
        // "DOWNLOADING" and so on.
        heard = host.record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", "com.rentarix.axc.FileDownloader.broadcast.DOWNLOADING");
    }

    private void open() {
        activity = host.open();
        cache = host.service(AudioCacheService.class);
    }

    /**
     * Builds a context-menu item with the given group id and item id and hands it to the screen as
     * if the user chose it, then lets everything settle.
     */
    private void pick(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private void send(String action, String extra, String value) {
        // Calling onStartCommand directly skips Host.dispatch, and start id 1 is used on every
        // call.
        cache.onStartCommand(new Intent(CACHE + "action." + action).putExtra("com.rentarix.axc.extra." + extra, value), 0, 1);
        host.run();
    }

    @Test
    public void aQueuedDownloadLandsInTheCacheAndIsDeleted() {
        open();
        pick(12, 1);
        File file = new File(cache.getFilePath(TRACK));
        assertTrue(file.exists());
        assertEquals(CacheItem.DownloadState.DOWNLOADED, cache.getCacheItem(TRACK).state);
        assertTrue(heard.contains("DOWNLOADED"));
        // Asked for again, the cached file starts no task, so the download notification stays off
        pick(12, 1);
        assertTrue(shadowOf(cache).isForegroundStopped());

        pick(19, 1);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(TRACK));
        assertTrue(heard.contains("DELETED"));
    }

    @Test
    public void aCachedFileRemovedWhileTheScreenIsClosedIsNoLongerOffered() {
        open();
        pick(12, 1);
        host.close();
        // The file is deleted while the screen is closed. The test expects the reopened screen to
        // see that it is gone.
        assertTrue(new File(cache.getFilePath(TRACK)).delete());
        open();
        assertFalse(cache.isDownloaded(TRACK));
    }

    @Test
    public void anOldCacheFileIsMergedAndTheSavedMapLoadsBack() throws Exception {
        // Writes a map to the file name Audio507546_cache.dat. Opening the screen is expected to
        // merge its entry into the cache and delete that file.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setState("http://localhost:8766/old.mp3", CacheItem.DownloadState.QUEUED);
        old.write(host.app.getFileStreamPath("Audio507546_cache.dat"));
        open();
        assertEquals(CacheItem.DownloadState.QUEUED, cache.getCacheItem("http://localhost:8766/old.mp3").state);
        assertFalse(host.app.getFileStreamPath("Audio507546_cache.dat").exists());

        // Downloads TRACK, then saves the map to audio_cache.dat. The new Host clears the caches
        // held in memory, so the reopened screen can only find both entries by loading that file.
        send("DOWNLOAD", "FROM_URI", TRACK);
        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(heard.contains("SAVED"));
        host.close();
        host = new Host();
        open();
        assertTrue(cache.isDownloaded(TRACK));
        assertTrue(cache.containsItem("http://localhost:8766/old.mp3"));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSave() {
        open();
        heard.clear();
        // Started and dispatched but not run, so the saver's reply has not been handled yet.
        cache.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra("com.rentarix.axc.extra.FILENAME", "audio_cache.dat"), 0, 1);
        host.dispatch();
        // The saver writes the file; its reply is still on its way when the item changes
        shadowOf((Looper) ReflectionHelpers.getField(host.service(AudioCacheSaver.class), "mServiceLooper")).idle();
        Host.sleep(5);
        cache.setItemState(TRACK, CacheItem.DownloadState.QUEUED);
        host.run();
        // Only one SAVED is heard: the state change did not start a save of its own.
        assertEquals(1, heard.size());

        // With ONLY_IF_CHANGED, a second SAVED is expected, because the change came after the last
        // write.
        cache.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra("com.rentarix.axc.extra.FILENAME", "audio_cache.dat")
                .putExtra("com.rentarix.axc.extra.ONLY_IF_CHANGED", true), 0, 1);
        host.run();
        assertEquals(2, heard.size());
    }

    @Test
    public void aRunningDownloadIsCancelled() {
        open();
        String stream = "http://localhost:8765/stream";
        // waitFor polls for up to ten seconds without idling the service workers, so the download
        // is caught while it runs.
        cache.startDownload(stream);
        host.waitFor(() -> heard.contains("DOWNLOADING"));
        cache.cancelDownload(stream);
        // dispatch delivers any service intents the cancel started, before run lets everything
        // settle.
        host.dispatch();
        host.run();
        assertEquals(CacheItem.DownloadState.CANCELLED, cache.getCacheItem(stream).state);
        assertFalse(new File(cache.getFilePath(stream)).exists());
    }

    @Test
    public void anHtmlReplyIsRefused() {
        open();
        String page = "http://localhost:8766/page.html";
        // The test expects the cache to refuse an HTML reply, mark it ERROR and keep no file.
        send("DOWNLOAD", "FROM_URI", page);
        assertEquals(CacheItem.DownloadState.ERROR, cache.getCacheItem(page).state);
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertTrue(heard.contains("ERROR"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        open();
        // The track is expected to play from the cached file, so isStreaming must be false.
        pick(11, 1);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Evening Tone", player.getTrackTitle());
        assertFalse(player.isStreaming());
    }
}
