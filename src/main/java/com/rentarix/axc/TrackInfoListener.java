package com.rentarix.axc;

/**
 * Hears a track's tags once they are read: null when the track has none.
 */
public interface TrackInfoListener {
    /**
     * Null when the track has no ID3v2 tag with the wanted frames, or when it could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
