/*
 * Opens the first descriptor's stream in the background step and parses its ID3v2 tag with
 * TrackInfo.read, then hands the result to the listener in onPostExecute. Any IOException,
 * including a file shorter than the 10-byte header, gives null, the same as a track without tags.
 */
package com.rentarix.axc;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset track.
 */
class TrackInfoAssetLoader extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    TrackInfoAssetLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        try (InputStream in = descriptors[0].createInputStream()) {
            return TrackInfo.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
