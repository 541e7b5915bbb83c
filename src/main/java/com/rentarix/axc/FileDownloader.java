/*
 * Runs each download request in turn on the IntentService worker thread, writing the reply to
 * TO_PATH plus ".part" and renaming it to TO_PATH only when complete. Cancel requests are taken in
 * onStartCommand on the main thread and recorded in cancels by URI and time, which the worker
 * checks before the request starts and before writing each buffer. Every outcome goes out as a
 * local broadcast built by reply, carrying all the request's extras so receivers can match it to
 * their request. The cancel mark of a URI is cleared once a request for it has been handled.
 */
package com.rentarix.axc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time (FROM_URI to TO_PATH) and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR by local broadcast, each with the request's FROM_URI and
 * AUDIO_CACHE_FILENAME. A reply whose type is in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL
 * action stops the download of FROM_URI requested before it, whether it runs or waits.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.rentarix.axc.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.rentarix.axc.FileDownloader.broadcast.";
    private static final String EXTRA = "com.rentarix.axc.extra.";

    /** The time of the last cancel of each URI. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach the download that the worker thread is running, so it is taken here
        // on the main thread rather than queued behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP counts as made now, so it stops every request for that
            // URI stamped earlier or at the same time.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // Cancels are passed on too, so the worker thread also receives them; onHandleIntent skips
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // Requests without TIMESTAMP count as 0, so any recorded cancel for their URI applies to
        // them.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        File target = new File(path);
        File part = new File(path + ".part");
        try {
            if (isCancelled(uri, timestamp)) {
                send(reply(intent, "CANCELLED"));
                return;
            }
            // An existing target counts as already downloaded and is reported DOWNLOADED without
            // fetching, unless OVERWRITE is set.
            if (!target.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                send(reply(intent, "DOWNLOADING"));
                if (!fetch(intent, uri, part, timestamp)) {
                    // A cancelled download leaves no partial file behind.
                    part.delete();
                    send(reply(intent, "CANCELLED"));
                    return;
                }
                // Only a full copy is renamed into place, so TO_PATH does not receive a partial
                // download.
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to write " + path);
                }
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            part.delete();
            Intent error = reply(intent, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            // Runs for every outcome, so the URI's cancel mark lasts only until one of its
            // requests has been handled.
            cancels.remove(uri);
        }
    }

    /** Copies the reply into part; false when cancelled. */
    private boolean fetch(Intent request, String uri, File part, long timestamp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Drops parameters and case before comparing: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so the refused list must hold lower-case types.
                String mimeType = type.split(";")[0].trim().toLowerCase();
                if (refused.contains(mimeType)) {
                    throw new IOException("Unacceptable type " + mimeType + " for " + uri);
                }
            }
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per buffer, so a cancel takes effect within one read of up to
                    // 16384 bytes; the data of that read is not written.
                    if (isCancelled(uri, timestamp)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast per buffer, with the bytes written so far.
                    Intent progress = reply(request, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(progress);
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancels.get(uri);
        // A cancel counts only if made at or after the request's time: a request at 1000 with a
        // cancel at 1500 is cancelled, a request at 2000 is not.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * The reply name with the request's extras (FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT,
     * AUDIO_CACHE_FILENAME, ...).
     */
    private static Intent reply(Intent request, String name) {
        Intent reply = new Intent(BROADCAST_PREFIX + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
