package com.rentarix.axc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of a track file given by URL (http, https or file) or by path.
 */
class TrackInfoFileLoader extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    TrackInfoFileLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        // Only the first url is read. Anything with "://" opens as a URL (http, https, file),
        // anything else as a path.
        try (InputStream in = url.contains("://") ? new URL(url).openStream() : new FileInputStream(url)) {
            return TrackInfo.read(in);
        } catch (IOException e) {
            // A read failure is reported as null, the same as a file with no tag.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
